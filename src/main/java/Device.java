// Device traits: this keypad phone has no touch screen.
public class Device {
    static boolean isTouch;
}
