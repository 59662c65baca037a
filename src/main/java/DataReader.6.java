/*
 * Runs a menu system on a Canvas. Static tables map each menu id to an array of text ids; openMenu
 * installs one as the current list, paintMenu draws it, and updateMenu reads the shared key
 * bitmask to move the selection and carry out actions. openMenu and updateMenu write the shared
 * state (menuId, menuItems, selectedIndex, scrollOffset, needsRedraw, pressCountdown) and
 * paintMenu reads it, so an update must run before the paint that shows it. All drawing goes
 * through screenGraphics and the FrameSource fonts and sprites, which must be set before any
 * paint. Menus 1 and 2 repaint their whole body only while needsRedraw is set; on other frames
 * they repaint only small clipped areas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static state and static methods, so every menu shares one selection, one scroll
 * position and one set of redraw flags.
 */
public final class DataReader extends Canvas implements Runnable {
    private static int panelColor = 9650972;
    private static int[] presetValues = {50, 30, 24, 58, 43};
    /**
     * Each two-entry table holds the text ids for one of menus 13 to 19. getMenuItems returns the
     * array itself, not a copy, so any write through menuItems changes the table.
     */
    private static int[] menu13Items = {267, 275};
    private static int[] menu14Items = {268, 277};
    private static int[] menu15Items = {269, 279};
    private static int[] menu16Items = {270, 281};
    private static int[] menu17Items = {271, 283};
    private static int[] menu18Items = {272, 284};
    private static int[] menu19Items = {273, 287};
    /**
     * Left null here. paintMenu indexes it through entryOrder[entryIndex] when it draws the
     * saved-game summary for any slot other than 3, so it must be filled before that screen is
     * shown.
     */
    private static String[] entryNames = null;
    static byte[][] resourceData;
    private static String[] strings;
    static Graphics screenGraphics;
    private static AnimationCursor portrait;
    private static AnimationCursor portrait2;
    private static AnimationCursor portrait3;
    private static AnimationCursor portrait4;
    private static Thread thread;
    static FrameSource smallFont;
    private static FrameSource menuFont;
    static FrameSource mainFont;
    private static FrameSource effectsSprite;
    static FrameSource menuSprite;
    private static FrameSource hudSprite;
    static FrameSource interfaceSprite;
    static FrameSource arrowSprite;
    private static FrameSource paletteSprite;
    static GameScreen gameData;
    /**
     * For each row of menu 2, the index of the chosen label in optionLabels[row]. updateMenu wraps
     * it within that row's label count, and a value of 0 in row 0 stops the sound.
     */
    static int[] optionValues;
    public static int firstPick;
    public static int secondPick;
    private static int[] slotIds;
    private static final Random random;
    static int frameCounter;
    private static int pendingState;
    private static boolean blinkEnabled;
    private static boolean showIntro;
    private static boolean resumed;
    /**
     * Key bitmask read by updateMenu. Each menu tests groups of bits, such as 0x4004 to step back
     * and 0x8100 to step forward, so one press can match any bit in a group.
     */
    static int keys;
    private static int loadStep;
    private static int loadTotal;
    private static int lastKey;
    private static int keyRepeat;
    private static int previousState;
    private static int nextState;
    private static int transitionTimer;
    private static int messageTimer;
    private static int savedLevel;
    static boolean gameStarted;
    private static String playerName;
    private static int bestScore;
    private static int currentScore;
    private static int savedScore;
    private static int bonusScore;
    private static int entryIndex;
    private static int[] entryOrder;
    private static int roundIndex;
    private static int lastRound;
    private static int[] menu0Items;
    private static int[] menu1TouchItems;
    private static int[] menu1Items;
    private static int[] menu2Items;
    private static int[] menu3Items;
    private static int[] menu4Items;
    private static int[] menu6Items;
    private static int[] menu5Items;
    private static int[] menu7Items;
    private static int[] menu11Items;
    private static int[] menu12Items;
    private static int[] menu21Items;
    private static int[] menu23Items;
    private static int[] menu24Items;
    private static int[] menu29Items;
    private static int[] menu25Items;
    private static int[] menu20Items;
    private static int[] menu28Items;
    private static int[] menu30Items;
    private static int[] menu60Items;
    private static int[] menu31Items;
    private static int[] menu32Items;
    private static int[] menu34Items;
    private static int[] menu35Items;
    private static int[] menu40Items;
    private static int[] menu100Items;
    private static AnimationCursor upArrow;
    private static AnimationCursor downArrow;
    private static AnimationCursor boxLeft;
    private static AnimationCursor boxRight;
    /**
     * Absolute index into menuItems, not a screen row. In menu 1 the on-screen row is
     * selectedIndex minus scrollOffset.
     */
    private static int selectedIndex;
    /**
     * First item shown in menu 1, which shows six rows at a time. It stays between 0 and
     * menuItems.length minus 6.
     */
    private static int scrollOffset;
    private static int[] menuItems;
    private static int menuId;
    /**
     * When true, the next paint of menu 1, 2 or 11 repaints the whole panel. Each of those paths
     * clears it again after drawing.
     */
    private static boolean needsRedraw;
    /**
     * Text id of the last item taken from menu 1. Menus 11 and 60 use it to choose slot 6 when it
     * equals 6, and slot 3 otherwise.
     */
    static int selectedAction;
    /**
     * Screen row and position of the 247 entry, saved during a full repaint so later frames can
     * redraw only its blinking marker.
     */
    private static int blinkRow;
    private static int blinkX;
    private static int blinkY;
    // -1 when idle, otherwise counts down the press animation of the selected item
    private static int pressCountdown;
    /**
     * Label sets for the rows of menu 2. A row at or past its length is drawn with no value box.
     */
    private static String[][] optionLabels;
    /**
     * Used by paintSettingsMenu: the chosen index per row, the minimum value-box width per row,
     * and the label sets per row.
     */
    private static int[] settingValues;
    private static int[] settingWidths;
    private static String[][] settingLabels;
    /**
     * Whether the slot chosen in menu 11 holds a save. It decides the right soft key, the summary
     * panel, and whether the continue row does anything.
     */
    private static boolean hasSavedGame;

    // Returns the text ids of the items shown in the given menu.
    private static int[] getMenuItems(int menu) {
        int[] items = null;
        // Some menus share a table: 7 and 10, 4 and 22, 23 and 50. Menus 26, 27 and any id not
        // listed get null, so code must not read menuItems for them.
        switch (menu) {
            case 0:
                items = menu0Items;
                break;
            case 1:
                // Menu 1 has a separate item list for touch devices. The hint logic in paintMenu
                // also changes on touch.
                if (Device.isTouch) {
                    items = menu1TouchItems;
                    break;
                }
                items = menu1Items;
                break;
            case 2:
                items = menu2Items;
                break;
            case 3:
                items = menu3Items;
                break;
            case 4:
                items = menu4Items;
                break;
            case 5:
                items = menu5Items;
                break;
            case 6:
                items = menu6Items;
                break;
            case 7:
                items = menu7Items;
                break;
            case 10:
                items = menu7Items;
                break;
            case 11:
                items = menu11Items;
                break;
            case 12:
                items = menu12Items;
                break;
            case 13:
                items = menu13Items;
                break;
            case 14:
                items = menu14Items;
                break;
            case 15:
                items = menu15Items;
                break;
            case 16:
                items = menu16Items;
                break;
            case 17:
                items = menu17Items;
                break;
            case 18:
                items = menu18Items;
                break;
            case 19:
                items = menu19Items;
                break;
            case 20:
                items = menu20Items;
                break;
            case 21:
                items = menu21Items;
                break;
            case 22:
                items = menu4Items;
                break;
            case 23:
                items = menu23Items;
                break;
            case 24:
                items = menu24Items;
                break;
            case 25:
                items = menu25Items;
                break;
            case 26:
                // Menus 26 and 27 draw through paintAbout and paintHelp and handle input through
                // updateTextScreen, so they need no item list.
                items = null;
                break;
            case 27:
                items = null;
                break;
            case 28:
                items = menu28Items;
                break;
            case 29:
                items = menu29Items;
                break;
            case 30:
                items = menu30Items;
                break;
            case 31:
                items = menu31Items;
                break;
            case 32:
                items = menu32Items;
                break;
            case 34:
                items = menu34Items;
                break;
            case 35:
                items = menu35Items;
                break;
            case 40:
                items = menu40Items;
                break;
            case 50:
                items = menu23Items;
                break;
            case 60:
                items = menu60Items;
                break;
            case 100:
                items = menu100Items;
                break;
            default:
                break;
        }
        return items;
    }

    /**
     * Starts every menu at its first item with no scroll. Anything that needs a full repaint must
     * set needsRedraw itself.
     */
    private static void openMenu(int newMenuId) {
        selectedIndex = 0;
        scrollOffset = 0;
        menuId = newMenuId;
        menuItems = getMenuItems(newMenuId);
        // Only menu 1 uses the press countdown, so only opening it puts the countdown back to
        // idle.
        if (newMenuId == 1) {
            pressCountdown = -1;
        }
    }

    /**
     * Draws the current menu from menuId and menuItems. Some branches draw only what changed since
     * the last frame, so repeated calls are expected.
     */
    private static void paintMenu() {
        switch (menuId) {
            case 1:
            case 50:
                {
                    Graphics graphics = screenGraphics;
                    // Menu 50 shares this case. It shows only a message whose text id is its first
                    // item, in text table 0, and break skips the rest of the menu 1 drawing.
                    if (menuId == 50) {
                        String message = getText(0, menuItems[0]);
                        drawDialog((String) null, 6, 5);
                        drawMessage(message, -1, -1, -1, -1);
                        break;
                    }
                    // The panel, title and six rows are drawn only after a change. The blink
                    // marker, arrows and hint bar below are redrawn every frame inside small clip
                    // rectangles.
                    if (needsRedraw) {
                        drawDialog((String) null, -1, 3);
                        interfaceSprite.drawFrame(screenGraphics, 5, 0, 0, 0);
                        interfaceSprite.drawFrame(screenGraphics, 6, 0, 0, 0);
                        mainFont.setCurrentModule(0);
                        mainFont.drawTitle(screenGraphics, getText(0, 75).toUpperCase(), 69, 6, 0);
                        screenGraphics.setClip(0, 0, 208, 208);
                        // Exactly six rows are drawn, starting at scrollOffset and spaced 15
                        // pixels apart, so row 2 sits at y 91. menuItems must hold at least
                        // scrollOffset plus 6 entries.
                        for (int row = 0; row < 6; row++) {
                            int y = 61 + row * 15;
                            smallFont.getFittedWidth(getText(1, menuItems[row + scrollOffset]));
                            if (selectedIndex == row + scrollOffset) {
                                // While a press is running, the frame drawn is getAnimIndex(11)
                                // minus pressCountdown minus 1, so the drawn frame follows
                                // pressCountdown.
                                if (pressCountdown >= 0) {
                                    interfaceSprite.drawAnim(screenGraphics, 11,
                                            interfaceSprite.getAnimIndex(11) - pressCountdown - 1, 61, y);
                                    menuFont.setCurrentModule(1);
                                } else {
                                    interfaceSprite.drawFrame(screenGraphics, 3, 61, y, 0);
                                    menuFont.setCurrentModule(2);
                                }
                                menuFont.setCurrentModule(2);
                                // Item 247 is drawn in smallFont module 5 instead of menuFont.
                                // Module 1 is restored afterwards so later text is not affected.
                                if (menuItems[row + scrollOffset] == 247) {
                                    smallFont.setCurrentModule(5);
                                    smallFont.drawString(graphics, getText(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                    smallFont.setCurrentModule(1);
                                } else {
                                    menuFont.drawString(graphics, getText(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                }
                            } else {
                                if (menuItems[row + scrollOffset] == 247) {
                                    interfaceSprite.drawAnim(screenGraphics, 11, 0, 69, y);
                                } else {
                                    interfaceSprite.drawFrame(screenGraphics, 2, 69, y, 0);
                                }
                                menuFont.setCurrentModule(1);
                                if (menuItems[row + scrollOffset] == 247) {
                                    smallFont.setCurrentModule(5);
                                    smallFont.drawString(graphics, getText(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                    smallFont.setCurrentModule(1);
                                } else {
                                    menuFont.drawString(graphics, getText(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                }
                            }
                            // item 247 gets a blinking marker, remember where it is
                            if (menuItems[row + scrollOffset] == 247) {
                                blinkRow = row;
                                blinkX = 56;
                                blinkY = y + 3;
                            }
                        }
                        needsRedraw = false;
                    }
                    // blinkRow is only valid after a full repaint has seen item 247 on screen. The
                    // check against the current scroll stops the marker from being drawn over
                    // another item.
                    if (blinkEnabled && menuItems[blinkRow + scrollOffset] == 247) {
                        // The clip limits the background redraw to the marker's small area. The
                        // marker shows when frameCounter % 7 is 0 to 4 and is hidden at 5 and 6,
                        // so it blinks on a seven-frame cycle.
                        screenGraphics.setClip(blinkX - 4 - 12, blinkY, 18, 7);
                        drawDialog((String) null, -1, 3);
                        if (frameCounter % 7 < 5) {
                            interfaceSprite.drawFrame(screenGraphics, 82, blinkX - 4, blinkY, 0);
                        }
                    }
                    // The scroll arrows are redrawn every frame in their own clip strips so their
                    // animation runs without a full repaint.
                    menuSprite.setCurrentModule(0);
                    screenGraphics.setClip(117, 50, 14, 7);
                    drawDialog((String) null, -1, 3);
                    upArrow.draw(117, 50);
                    screenGraphics.setClip(117, 156, 14, 7);
                    drawDialog((String) null, -1, 3);
                    downArrow.draw(117, 156);
                    // Clears the bottom hint bar before new hint text is drawn over it.
                    screenGraphics.setClip(0, 185, 208, 8);
                    drawDialog((String) null, -1, 3);
                    drawColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
                    // The hint id depends on the selection. Index 0 gives 253 and index 1 gives
                    // 252 (the two are swapped). Index 2 gives 254. From index 3 on, non-touch
                    // devices add one more, so index 3 gives 256 on non-touch and 255 on touch.
                    int hintShift = 0;
                    if (selectedIndex >= 3 && !Device.isTouch) {
                        hintShift = 1;
                    }
                    int hintId = 252 + selectedIndex + hintShift;
                    if (selectedIndex == 0) {
                        hintId = hintShift + 253;
                    } else if (selectedIndex == 1) {
                        hintId = hintShift + 252;
                    }
                    drawBarText(mainFont, getText(1, hintId), 208, 186, 0, 4);
                    return;
                }
            case 2:
                {
                    // Rows start at y 71 and are 17 pixels apart. Without a full repaint, only the
                    // selected row is redrawn.
                    if (needsRedraw) {
                        drawDialog((String) null, 2, -1);
                        interfaceSprite.drawFrame(screenGraphics, 5, 0, 0, 0);
                        mainFont.drawTitle(screenGraphics, getText(0, 75).toUpperCase(), 69, 6, 0);
                    }
                    int y = 71;
                    for (int row = 0; row < menuItems.length; row++) {
                        if (needsRedraw || selectedIndex == row) {
                            // A row has no value set when it lies beyond optionLabels. The value
                            // box is hidden when findLockedOption returns an index of 0 or more
                            // for that row.
                            drawMenuRow(menuItems[row], row < optionLabels.length ? optionLabels[row] : null, 15, y, 191, 0,
                                    optionValues[row], selectedIndex == row, findLockedOption(null, row) >= 0);
                        }
                        y += 17;
                    }
                    needsRedraw = false;
                    drawColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
                    drawBarText(mainFont, getText(1, 257), 208, 186, 0, 4);
                    return;
                }
            case 4:
                // The help-style screen shows title text 73 and caption 95. Input for it goes
                // through updateTextScreen.
                drawDialog(getText(0, 73), 2, 3);
                drawCaption(-1, 95, 0);
                return;
            case 5:
            case 6:
                {
                    // Menu 5 uses title 16 and menu 6 uses title 23. Every row is drawn with no
                    // values and no box, so the rows act as plain buttons.
                    drawDialog(getText(1, menuId == 5 ? 16 : 23), 2, 3);
                    int y = 71;
                    for (int row = 0; row < menuItems.length; row++) {
                        boolean selected = selectedIndex == row;
                        drawMenuRow(menuItems[row], null, 15, y, 191, -1, -1, selected, true);
                        y += 17;
                    }
                    drawColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
                    return;
                }
            case 11:
            case 60:
                {
                    // Menu 60 is the overwrite confirmation. It shows the message from its first
                    // item with 91 as the second argument, then skips the slot panel.
                    if (menuId == 60) {
                        String message = getText(0, menuItems[0]);
                        drawDialog((String) null, 6, 5);
                        drawMessage(message, 91, -1, -1, -1);
                        break;
                    }
                    // Slot 6 serves the action with text id 6. Every other action uses slot 3,
                    // which also decides which records the confirmation deletes in updateMenu.
                    int slot = selectedAction == 6 ? 6 : 3;
                    if (needsRedraw) {
                        String title;
                        int leftKey;
                        int rightKey;
                        // Both rows use the same title and left key. On the second row the right
                        // key is dropped (-1) when there is no save to continue.
                        if (selectedIndex == 0) {
                            title = getText(1, 223);
                            leftKey = 2;
                            rightKey = 3;
                        } else {
                            title = getText(1, 223);
                            leftKey = 2;
                            rightKey = hasSavedGame ? 3 : -1;
                        }
                        drawDialog(title, leftKey, rightKey);
                        drawColorRect(screenGraphics, 13187863, 22, 105, 164, 50);
                        // The first row explains starting anew, with text 224 for slot 3 and 225
                        // for slot 6. The second row shows a summary of the save, or text 37 when
                        // there is none.
                        if (selectedIndex == 0) {
                            String text = slot == 3 ? getText(1, 224) : getText(1, 225);
                            setTextStyle(2);
                            mainFont.setCurrentModule(0);
                            mainFont.drawWrapped(screenGraphics, text, 104, 114, 17, 158);
                            setTextStyle(1);
                        } else {
                            FrameSource font = smallFont;
                            if (hasSavedGame) {
                                if (slot == 3) {
                                    drawPortrait(portrait, 26, 107);
                                    font.setCurrentModule(1);
                                    font.drawString(screenGraphics, playerName, 66, 113, 20);
                                    font.setCurrentModule(0);
                                    screenGraphics.setColor(10003877);
                                    screenGraphics.drawLine(64, 121, 121, 121);
                                    // The level is stored from 0, so it is shown plus one. A
                                    // savedLevel of 0 appears as level 1.
                                    String scoreLine = new StringBuffer().append(getText(1, 38)).append(" ")
                                            .append(toDisplayValue(savedScore)).toString();
                                    font.drawString(screenGraphics, scoreLine, 66, 124, 20);
                                    screenGraphics.drawLine(64, 132, 121, 132);
                                    String levelLine = new StringBuffer().append(getText(1, 39)).append(" ")
                                            .append(savedLevel + 1).toString();
                                    font.drawString(screenGraphics, levelLine, 66, 135, 20);
                                } else {
                                    int nameIndex = entryOrder[entryIndex];
                                    drawPortrait(portrait, 26, 107);
                                    font.setCurrentModule(1);
                                    font.drawString(screenGraphics, entryNames[nameIndex], 95, 119, 20);
                                    screenGraphics.setColor(10003877);
                                    screenGraphics.drawLine(93, 127, 150, 127);
                                    font.setCurrentModule(0);
                                    int roundsLeft;
                                    String roundText;
                                    // With no rounds left, text 243 is shown. With 1 to 3 left,
                                    // text 161, 160 or 159 is shown. Otherwise round is roundIndex
                                    // plus 1: rounds 1 to 4 use texts 236 to 239 followed by a
                                    // space, and later rounds use the number. Either is followed
                                    // by text 240, so roundIndex 6 gives "7" plus text 240.
                                    if ((roundsLeft = lastRound - roundIndex) == 0) {
                                        roundText = getText(1, 243);
                                    } else if (roundsLeft <= 3) {
                                        roundText = getText(1, 161 - (roundsLeft - 1));
                                    } else {
                                        int round;
                                        roundText = new StringBuffer()
                                                .append((round = roundIndex + 1) <= 4
                                                ? new StringBuffer().append(getText(1, round + 236 - 1)).append(" ")
                                                .toString() : String.valueOf(round)).append(getText(1, 240)).toString();
                                    }
                                    font.drawString(screenGraphics, roundText, 95, 130, 20);
                                }
                            } else {
                                String text = getText(1, 37);
                                mainFont.drawWrapped(screenGraphics, text.toUpperCase(), 104, 114, 17, 158);
                            }
                        }
                        needsRedraw = false;
                    }
                    int buttonWidth = interfaceSprite.getRight(7);
                    int buttonHeight = interfaceSprite.getBottom(7);
                    // Minus binds tighter than shift, so this is (208 - buttonWidth) / 2, which
                    // centres the button. A width of 100 gives x 54.
                    int buttonX = 208 - buttonWidth >> 1;
                    for (int row = 0; row < menuItems.length; row++) {
                        drawButton(buttonX, 63 + (buttonHeight + 4) * row, row == selectedIndex);
                    }
                    // Only the first two items get labels, so menus 11 and 60 need at least two
                    // entries.
                    smallFont.drawText(getText(1, menuItems[0]), 104, 63 + (buttonHeight >> 1), 3);
                    smallFont.drawText(getText(1, menuItems[1]), 104, 63 + (buttonHeight >> 1) + 4 + buttonHeight, 3);
                    return;
                }
            case 26:
                paintAbout();
                return;
            case 27:
                paintHelp();
                break;
            default:
                break;
        }
    }

    /**
     * Applies the current key bits to the current menu. Menus can change menuId, call showMenu or
     * setState, so the paint after this may draw a different menu.
     */
    private static void updateMenu() {
        switch (menuId) {
            case 1:
            case 50:
                // Menu 50 is the exit confirmation. 0x20000 goes back and 0x40000 calls exitApp.
                if (menuId == 50) {
                    if ((keys & 0x20000) != 0) {
                        closeMenu();
                        break;
                    }
                    if ((keys & 0x40000) != 0) {
                        GloftRGAR.exitApp();
                        break;
                    }
                } else if (pressCountdown < 0) {
                    // Stepping back from the first item wraps to the last and scrolls so the last
                    // six rows show. With 9 items this gives selectedIndex 8 and scrollOffset 3.
                    // Lists shorter than six would give a negative offset.
                    if ((keys & 0x4004) != 0) {
                        if (--selectedIndex < 0) {
                            scrollOffset = menuItems.length - 6;
                            selectedIndex = menuItems.length - 1;
                        } else if (selectedIndex < scrollOffset) {
                            scrollOffset--;
                        }
                        onSelectionChanged();
                        break;
                    }
                    // Stepping past the last item wraps to the top. Otherwise the view scrolls one
                    // row once the selection passes the sixth visible row: with scrollOffset 0,
                    // reaching index 6 sets it to 1.
                    if ((keys & 0x8100) != 0) {
                        if (++selectedIndex > menuItems.length - 1) {
                            selectedIndex = 0;
                            scrollOffset = 0;
                        } else if (selectedIndex >= scrollOffset + 6) {
                            scrollOffset++;
                        }
                        onSelectionChanged();
                        break;
                    }
                    // A press sets the countdown to 0, so the action is carried out on the next
                    // update rather than this one.
                    if ((keys & 0x50020) != 0) {
                        pressCountdown = 0;
                        break;
                    }
                } else if (pressCountdown == 0) {
                    // Stored before the switch so that menus 11 and 60, opened from here, can tell
                    // which slot they serve.
                    selectedAction = menuItems[selectedIndex];
                    switch (menuItems[selectedIndex]) {
                        // Items 4 and 8 start a new game after choosing two different values from
                        // randomInt(0, 9).
                        case 4:
                        case 8:
                            resetGame();
                            firstPick = randomInt(0, 9);
                            // the second pick must differ from the first
                            while ((secondPick = randomInt(0, 9)) == firstPick) {}
                            startGame();
                            break;
                        case 5:
                            clearSession();
                            showMenu(7);
                            setState(51);
                            break;
                        case 6:
                            portrait = createPortrait();
                            showMenu(11);
                            setState(53);
                            break;
                        case 7:
                            showMenu(11);
                            setState(20);
                            break;
                        case 9:
                            setState(30);
                            break;
                        case 10:
                            showMenu(12);
                            setState(10);
                            break;
                        case 11:
                            clearSession();
                            showMenu(2);
                            setState(8);
                            break;
                        case 12:
                            showMenu(4);
                            break;
                        case 13:
                            setState(9);
                            break;
                        case 14:
                            showMenu(50);
                            return;
                        case 247:
                            // pressCountdown is reset to -1 here only for item 247. The only other
                            // place that resets it is openMenu(1).
                            enterState(58);
                            pressCountdown = -1;
                            break;
                        default:
                            return;
                    }
                } else {
                    // Reached only while pressCountdown is above 0. Each update moves it one step
                    // and forces a full repaint so the press animation advances.
                    pressCountdown--;
                    needsRedraw = true;
                }
                return;
            case 2:
                // Unlike menu 1, menu 2 does not wrap its selection and stops at either end.
                if ((keys & 0x4004) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                        break;
                    }
                } else if ((keys & 0x8100) != 0) {
                    if (++selectedIndex >= menuItems.length - 1) {
                        selectedIndex = menuItems.length - 1;
                        break;
                    }
                } else if ((keys & 0x1010) != 0) {
                    int value = optionValues[selectedIndex];
                    if (--value < 0) {
                        optionValues[selectedIndex] = optionLabels[selectedIndex].length - 1;
                    } else {
                        optionValues[selectedIndex] = value;
                    }
                    // Row 0 controls music: value 0 stops sound 0, and any other value starts the
                    // music, so the change is heard at once.
                    if (selectedIndex == 0) {
                        if (optionValues[0] == 0) {
                            stopSound(0, false);
                            break;
                        }
                        playMusic();
                        break;
                    }
                } else if ((keys & 0x2040) != 0) {
                    int value = optionValues[selectedIndex];
                    value++;
                    if (value >= optionLabels[selectedIndex].length) {
                        optionValues[selectedIndex] = 0;
                    } else {
                        optionValues[selectedIndex] = value;
                    }
                    if (selectedIndex == 0) {
                        if (optionValues[0] == 0) {
                            stopSound(0, false);
                            break;
                        }
                        playMusic();
                        break;
                    }
                } else if ((keys & 0x20000) != 0) {
                    accessRecord(true, 2);
                    closeMenu();
                    refreshMenu();
                }
                return;
            case 4:
            case 26:
            case 27:
                updateTextScreen();
                break;
            case 5:
            case 6:
                if ((keys & 0x4004) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                        return;
                    }
                    break;
                }
                if ((keys & 0x8100) != 0) {
                    selectedIndex++;
                    if (menuId == 5) {
                        if (selectedIndex >= menuItems.length - 1) {
                            selectedIndex = menuItems.length - 1;
                            return;
                        }
                        break;
                    }
                    // The difficulty list can go only as far as GameScreen2.unlockedLevel. With 2,
                    // only indices 0 to 2 can be selected.
                    if (menuId == 6 && selectedIndex >= GameScreen2.unlockedLevel) {
                        selectedIndex = GameScreen2.unlockedLevel;
                        return;
                    }
                    break;
                }
                if ((keys & 0x50020) != 0) {
                    if (menuId == 5) {
                        // The mode is the item's text id minus 17, so the item with text 17 sets
                        // mode 0.
                        GameScreen2.setMode((byte) (menu5Items[selectedIndex] - 17));
                        showMenu(6);
                        setState(31);
                        return;
                    }
                    if (menuId == 6) {
                        // Difficulty is the row index itself, so the row order must match the
                        // difficulty values.
                        GameScreen2.setDifficulty((byte) selectedIndex);
                        setState(43);
                        playMusic();
                        return;
                    }
                    break;
                }
                if ((keys & 0x20000) != 0) {
                    closeMenu();
                    refreshMenu();
                    return;
                }
                break;
            case 11:
            case 60:
                {
                    int slot = selectedAction == 6 ? 6 : 3;
                    // Confirming the overwrite deletes the slot record and the records that go
                    // with it: 4 and 5 for slot 3, and 7 for slot 6.
                    if (menuId == 60) {
                        if ((keys & 0x20000) != 0) {
                            closeMenu();
                            break;
                        }
                        if ((keys & 0x50020) != 0) {
                            hasSavedGame = false;
                            deleteRecord(slot);
                            if (slot == 3) {
                                deleteRecord(4);
                                deleteRecord(5);
                            } else {
                                deleteRecord(7);
                            }
                            closeMenu();
                            // Slot 6 then starts again with a new portrait on menu 9. Slot 3
                            // starts a new game through state 21 with the intro shown.
                            if (slot != 3) {
                                portrait = createPortrait();
                                showMenu(9);
                                setState(54);
                                break;
                            }
                            gameStarted = true;
                            resumed = false;
                            showIntro = true;
                            setState(21);
                            showMenu(36);
                        }
                    } else if ((keys & 0x4004) != 0) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                            break;
                        }
                    } else if ((keys & 0x8100) != 0) {
                        if (++selectedIndex >= menuItems.length - 1) {
                            selectedIndex = menuItems.length - 1;
                            break;
                        }
                    } else if ((keys & 0x50020) != 0) {
                        // The first row starts anew. Slot 3 asks for confirmation only when a save
                        // exists; slot 6 always goes through menu 60.
                        if (selectedIndex == 0) {
                            if (slot == 3) {
                                if (hasSavedGame) {
                                    showMenu(60);
                                    break;
                                }
                                gameStarted = true;
                                showIntro = true;
                                setState(21);
                                showMenu(36);
                                break;
                            }
                            showMenu(60);
                            break;
                        }
                        // The second row does nothing when there is no save. For slot 3 it loads
                        // record 4 if present and resumes; without record 4 it enters state 99.
                        if (hasSavedGame) {
                            if (slot == 3) {
                                gameStarted = true;
                                resumed = false;
                                showIntro = true;
                                firstPick = 11;
                                if (hasRecord(4)) {
                                    accessRecord(false, 4);
                                    loadGameState();
                                    loadPlayerState();
                                    resumeGame(false);
                                    break;
                                }
                                enterState(99);
                                break;
                            }
                            continueGame(false);
                            break;
                        }
                    } else if ((keys & 0x20000) != 0) {
                        freeImages();
                        clearSaveInfo();
                        closeMenu();
                        refreshMenu();
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Draws one row: the background, a highlight when selected, the label, and optionally a value
     * with its box aligned to a right edge at x 188.
     */
    private static void drawMenuRow(int textId, String[] values, int x, int y, int width, int boxWidth, int valueIndex,
            boolean selected, boolean hideBox) {
        // An x of -1 centres the row: (208 - width) >> 1, which is 8 for width 191. The label
        // position is still based on x itself.
        int rowX = x == -1 ? 208 - width >> 1 : x;
        // Module 0 is the selected look and module 1 the normal one. Module 0 is restored at the
        // end.
        menuSprite.setCurrentModule(selected ? 0 : 1);
        menuSprite.drawFrame(screenGraphics, 11, rowX, y - 1, 0);
        if (selected) {
            menuSprite.drawFrame(screenGraphics, 12, rowX, y - 1, 0);
        }
        FrameSource font;
        (font = mainFont).setCurrentModule(0);
        String label;
        if ((label = getText(1, textId)) != null) {
            font.setCurrentModule(0);
            int labelX = x + 17;
            font.drawString(screenGraphics, label, labelX, y + 3, 20);
        }
        if (values != null) {
            int arrowWidth = arrowSprite.getRight(42);
            // The box grows to fit the value's width plus two arrows and 4 pixels. With text width
            // 40 and arrow width 6 this is 56, so a boxWidth of -1 always takes the fitted size.
            int minWidth = mainFont.getFittedWidth(values[valueIndex]) + arrowWidth * 2 + 4;
            if (boxWidth < minWidth) {
                boxWidth = minWidth;
            }
            if (!hideBox) {
                drawValueBox(boxLeft, boxRight, 188 - boxWidth, y + 5, boxWidth, selected);
            }
            mainFont.setCurrentModule(0);
            // The value text ends just inside the right arrow, at 188 minus arrowWidth minus 2, so
            // it stays clear of the arrow on that side.
            mainFont.drawString(screenGraphics, values[valueIndex].toUpperCase(), 188 - arrowWidth - 2, y + 3, 24);
        }
        menuSprite.setCurrentModule(0);
    }

    /**
     * Draws the settings list in the same layout as menu 2. Box widths come from settingWidths and
     * the chosen values from settingValues, and the hint bar shows the selected item's own text.
     */
    private static void paintSettingsMenu() {
        drawDialog(getText(1, 108), 2, 1);
        int y = 71;
        for (int row = 0; row < menuItems.length; row++) {
            drawMenuRow(menuItems[row], row < settingLabels.length ? settingLabels[row] : null, 15, y, 191,
                    settingWidths[row], settingValues[row], selectedIndex == row, findLockedOption(null, row) >= 0);
            y += 17;
        }
        drawColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
        drawBarText(mainFont, getText(1, menuItems[selectedIndex]), 208, 186, 0, 4);
    }

    /**
     * Creates four new portraits and applies palette 0 to paletteSprite. It marks all four slots
     * empty with -1, then switches to state 52. slotIds must already exist with at least four
     * entries.
     */
    private static void initPortraits() {
        portrait = createPortrait();
        portrait2 = createPortrait();
        portrait3 = createPortrait();
        portrait4 = createPortrait();
        paletteSprite.setPalette(getPalette(0), 0, null);
        for (int slot = 0; slot < 4; slot++) {
            slotIds[slot] = -1;
        }
        setState(52);
    }
}
