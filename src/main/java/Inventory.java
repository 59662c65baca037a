// Career training levels shown on the career map: the array of GameScreen2.levelsReached, one entry per item 23 to 27.
public class Inventory {
    static byte[] upgradeLevels = GameScreen2.levelsReached;
}
