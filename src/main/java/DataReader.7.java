/*
 * Draws a selection menu and several info screens on a fixed 208-pixel-wide layout, and turns key
 * input into menu state. handleKeys moves a highlighted entry through a list of 10 or 11 entries
 * shown eight at a time, and records confirmed picks into slots. drawEntries and drawChoiceList
 * paint the same static state that handleKeys changes, so the order is handle then draw. The flag
 * needsRedraw2 guards the costly panel drawing, and each draw method that uses it clears it
 * afterwards. The remaining methods fill and draw a score table, scrolling labels and option rows.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DataReader extends Canvas implements Runnable {
    private static int salt = 9650972;
    private static int[] salt2 = {50, 30, 24, 58, 43};
    private static int[] bannerIds = {269, 279};
    private static int[] iconIds = {271, 283};
    private static int[] labelIds = {272, 284};
    private static String[] labelTexts;
    private static byte[] dataBlob;
    private static short[] levelValues;
    private static byte[] byteBlob;
    private static String[] altLabels = null;
    static byte[][] baseScores;
    private static String[] labels;
    static Graphics screenGraphics;
    private static AnimationCursor boardSprite;
    private static AnimationCursor gfxB;
    private static AnimationCursor bottomPane;
    private static boolean gameOver;
    static FrameSource smallFont;
    static FrameSource activeLayer;
    static FrameSource backdrop;
    private static FrameSource accentFont;
    static FrameSource backdropSprite;
    static FrameSource iconSheet;
    private static FrameSource backgroundSprite2;
    static GameScreen gameData;
    static int[] partyState;
    static int[] busyFlags;
    public static int gameMode;
    public static int lives;
    public static int prevCellId;
    public static int nextCellId;
    private static int[] keyCounts;
    private static final Random random;
    private static boolean paused;
    private static int[] keyRepeat;
    private static int pendingAction;
    static int keyState3;
    static String[][] levelStrings;
    private static int bonusProgress;
    static boolean introShown;
    private static int effectTimer;
    private static int cursorRow;
    private static int attack;
    private static int colIndex;
    private static int currentMap;
    private static int mpValue;
    private static int currentScore;
    private static int focusIndex2;
    private static int dragSlot;
    static int currentFrame;
    private static byte[] bonusTable;
    private static int animFrame;
    private static int itemCount;
    private static AnimationCursor selectorLeft;
    private static AnimationCursor selectorRight;
    private static AnimationCursor buttonGfxA;
    private static AnimationCursor buttonGfxB;
    private static AnimationCursor counterGfx;
    /**
     * Index of the highlighted list entry; handleKeys keeps it between 0 and the entry count minus
     * one.
     */
    private static int bossHp;
    /**
     * Index of the first entry in the eight-row visible window. handleKeys moves it so that bossHp
     * stays in bossMp..bossMp+7.
     */
    private static int bossMp;
    private static int[] bossSlots;
    private static int bossTimer;
    private static boolean needsRedraw2;
    private static int[] levelChoices;
    private static int[] menuSource;
    private static String[][] choiceLabels;
    /**
     * Number of slots already confirmed, from 0 to 4; drawEntries stops drawing once it reaches 4.
     */
    private static int menuCursor;
    /**
     * Confirmed entry for each slot, with -1 meaning the slot is empty.
     */
    private static int[] defaultScreenArgs;
    /**
     * Current x position of each scrolling label column, or 416 when the column must restart from
     * its start x.
     */
    private static int[] menuSizes;
    static String[][] menuItems;
    private static int[][] menuGrid;
    static FrameSource endLayer;

    /**
     * Draws the slot panels, the visible list window with markers for picked entries, the
     * highlight cursor and the scroll arrows.
     */
    private static void drawEntries() {
        if (menuCursor >= 4) {
            return;
        }

        int selected = bossHp;
        if (needsRedraw2) {
            drawDialog(getString(1, 30), 2, 1);

            // Picks the prompt string from mode and progress; in active mode with two slots filled
            // (menuCursor 2) it is 33, and with one filled it is 32.
            int textId = 31;
            if (!isActive() && menuCursor == 1) {
                textId = 33;
            } else if (isActive() && menuCursor == 1) {
                textId = 32;
            } else if (isActive() && menuCursor > 1) {
                textId = 33;
            }

            backdrop.paintSequence(screenGraphics, 0, 0, 26, 0);
            smallFont.drawStringAt(getString(1, textId), 104, 31, 1);
            if (!isActive()) {
                drawPartyMenu(86, 92);
                if (defaultScreenArgs[0] != -1) {
                    drawPortraits(86, 92, baseScores[selected],
                            defaultScreenArgs[0] == selected ? null : baseScores[defaultScreenArgs[0]]);
                }
                drawPortraits(86, 92, baseScores[selected], null);
            }
            needsRedraw2 = false;
        }

        // Draws every filled slot plus the one being chosen now; an empty slot previews the
        // highlighted entry instead of its -1.
        for (int row = 0; row <= menuCursor; row++) {
            if (row == 0) {
                boardSprite.source.setCurrentModule(0);
                drawSlot(boardSprite, defaultScreenArgs[row] == -1 ? selected : defaultScreenArgs[row], isActive() ? 71 : 45, isActive() ? 48 : 49,
                        !isActive(), false, true);
            } else if (row == 1) {
                if (isActive()) {
                    drawSlot(gfxB, defaultScreenArgs[row] == -1 ? selected : defaultScreenArgs[row], 98, 64, false, true, true);
                } else {
                    gfxB.source.setCurrentModule(1);
                    drawSlot(gfxB, defaultScreenArgs[row] == -1 ? selected : defaultScreenArgs[row], 45, 152, true, true, true);
                }
            } else if (row == 2) {
                drawSlot(null, defaultScreenArgs[row] == -1 ? selected : defaultScreenArgs[row], 71, 124, false, true, true);
            } else if (row == 3) {
                drawSlot(null, defaultScreenArgs[row] == -1 ? selected : defaultScreenArgs[row], 98, 140, false, true, true);
            }
        }

        iconSheet.setCurrentModule(1);
        // List rows sit 16 pixels apart from y 55, so window row i is at 55 + (i << 4). Picked or
        // highlighted entries are left out here so they can be drawn later with their markers.
        for (int index = 0; index < 8; index++) {
            if (!containsValue(index + bossMp, defaultScreenArgs) && bossHp != index + bossMp) {
                iconSheet.paintSequence(screenGraphics, index + bossMp, 6, 55 + (index << 4), 0);
            }
        }

        iconSheet.setCurrentModule(0);
        for (int index = 0; index < defaultScreenArgs.length; index++) {
            // Converts the stored pick to a window row; picks scrolled out of view (row below 0 or
            // at 8 and above) get no marker.
            int position = defaultScreenArgs[index] - bossMp;
            if (position < 0 || position >= 8) {
                continue;
            }
            // The first slot, and in active mode the second, get marker sequence 9; all other
            // slots get 11.
            if (index == 0 || (isActive() && index == 1)) {
                accentFont.paintSequence(screenGraphics, 9, 5, 54 + (position << 4), 0);
            } else {
                accentFont.paintSequence(screenGraphics, 11, 5, 54 + (position << 4), 0);
            }
            iconSheet.paintSequence(screenGraphics, defaultScreenArgs[index], 6, 55 + (position << 4), 0);
        }

        // Additive operators bind tighter than shift, so this is (bossHp - bossMp) << 4; with
        // bossHp 9 and bossMp 2 the y is 55 + 112 = 167. Drawn last so it sits on top of the
        // markers.
        iconSheet.paintSequence(screenGraphics, selected, 6, 55 + (bossHp - bossMp << 4), 0);
        if (menuCursor == 0 || (menuCursor == 1 && isActive())) {
            selectorLeft.advance(5, 54 + (bossHp - bossMp << 4));
        } else {
            selectorRight.advance(5, 54 + (bossHp - bossMp << 4));
        }

        // Up arrow appears only when the window has scrolled past entry 0.
        if (bossMp > 0) {
            accentFont.paintSequence(screenGraphics, 5, 32, 50, 0);
        }
        // Down arrow appears while entries remain below the window: with 11 entries and bossMp 2,
        // 10 < 11 shows it, and with bossMp 3 it is hidden.
        if (bossMp + 8 < 10 + (introShown ? 1 : 0)) {
            accentFont.paintSequence(screenGraphics, 6, 32, 188, 0);
        }
    }

    /**
     * Draws one entry card: frame, name, type label with its icon, two value lines and the alt
     * label, plus an optional animated panel.
     */
    private static void drawSlot(AnimationCursor panel, int index, int x, int y, boolean withIcon, boolean framed, boolean extra) {
        // Layout choice: framed puts the icon to the right of the text by the width of sequence 4;
        // icon-only shifts the text right by the width of sequence 3; with neither, both start at
        // x.
        int iconX = x;
        int textX = x + accentFont.getRight(3);
        if (withIcon || framed) {
            if (framed) {
                iconX = x + accentFont.getRight(4);
                textX = x;
            }
        } else {
            textX = x;
        }

        if (framed) {
            accentFont.paintSequence(screenGraphics, 16, textX, y, 0);
            if (withIcon) {
                accentFont.paintSequence(screenGraphics, 17, iconX, y, 0);
            }
        } else {
            accentFont.paintSequence(screenGraphics, 1, iconX, y, 0);
        }

        accentFont.paintSequence(screenGraphics, 4, textX, y, 0);
        activeLayer.setCurrentModule(0);
        // Entry names are strings 56 onward in table 1, so entry 3 uses string 59; dataBlob gives
        // the type index for the label and its icon.
        activeLayer.drawText(screenGraphics, getString(1, index + 56).toUpperCase(), textX + 1, y + 1, 20);
        activeLayer.setCurrentModule(1);
        activeLayer.drawText(screenGraphics, labelTexts[dataBlob[index]].toUpperCase(), textX + 1, y + 10, 20);
        activeLayer.drawText(screenGraphics, getString(1, 245).toUpperCase(), textX + 1, y + 17, 20);
        activeLayer.drawText(screenGraphics, getString(1, 246).toUpperCase(), textX + 1, y + 25, 20);
        activeLayer.setCurrentModule(1);
        iconSheet.paintSequence(screenGraphics, 22 + dataBlob[index], textX + 52, y + 9, 0);

        // Each value starts after the measured width of its caption, so it keeps its place
        // whatever the caption length.
        activeLayer.drawText(screenGraphics, new StringBuffer().append(levelValues[index]).append(" ").append(getString(0, 28)).toString().toUpperCase(), textX + activeLayer.getFittedWidth(getString(1, 245)) + 1 + 1, y + 17, 20);
        activeLayer.drawText(screenGraphics, new StringBuffer().append(byteBlob[index]).append(" ").append(getString(0, 29)).toString().toUpperCase(), textX + activeLayer.getFittedWidth(getString(1, 246).toUpperCase()) + 1 + 3, y + 25, 20);
        activeLayer.drawText(screenGraphics, altLabels[index].toUpperCase(), textX + (accentFont.getRight(4) >> 1), y + 33, 17);

        if (withIcon) {
            drawIcon(panel, iconX, y);
            // Image loading follows the draw and only runs when a panel is drawn.
            loadIconImage(panel);
        }
    }

    /**
     * Compact card with only the name and alt label; nothing is drawn when visible is false.
     */
    private static void drawSmallSlot(int index, int x, int y, boolean visible) {
        if (visible) {
            accentFont.paintSequence(screenGraphics, 14, x, y, 0);
            activeLayer.setCurrentModule(0);
            activeLayer.drawText(screenGraphics, getString(1, index + 56).toUpperCase(), x + 4, y + 1, 20);
            activeLayer.setCurrentModule(1);
            activeLayer.setCurrentModule(1);
            activeLayer.drawText(screenGraphics, altLabels[index].toUpperCase(), x + (accentFont.getRight(4) >> 1), y + 13, 17);
        }
    }

    /**
     * Fills the array with -1, the empty-slot marker read by drawEntries and handleKeys; the first
     * argument is not read.
     */
    private static void clearArray(int ignored, int[] array) {
        for (int index = 0; index < array.length; index++) {
            array[index] = -1;
        }
    }

    /**
     * Linear search; an empty array always yields false.
     */
    private static boolean containsValue(int value, int[] values) {
        for (int index = 0; index < values.length; index++) {
            if (value == values[index]) {
                return true;
            }
        }
        return false;
    }

    // Moves past taken entries (and entry 10 after the first pick), turning around at either end.
    private static int nextFreeIndex(int index, int start, int limit, int[] taken, boolean descending) {
        while (containsValue(index, taken) || (menuCursor != 0 && index == 10)) {
            if (descending) {
                if (--index < 0) {
                    index = 0;
                    descending = false;
                }
                continue;
            }

            if (++index >= limit) {
                index = limit - 1;
                descending = true;
            }
        }
        return index;
    }

    /**
     * Handles one key state per call; the first matching mask group wins, and each branch returns
     * or ends the handling.
     */
    private static void handleKeys() {
        // Moves the highlight back one entry, clamps at 0 and skips taken entries downward. If it
        // leaves the window, the window top follows: bossHp 3 with bossMp 3 becomes 2 and 2.
        if ((keyState3 & 0x4004) != 0) {
            if (--bossHp < 0) {
                bossHp = 0;
            }
            bossHp = nextFreeIndex(bossHp, 0, 10 + (introShown ? 1 : 0), defaultScreenArgs, true);
            if (bossHp < bossMp) {
                bossMp = bossHp;
            }
            backgroundSprite2.setPalette(buildScreenArgs(bossHp), menuCursor, null);
            return;
        }

        // Moves forward, clamped to the last entry (9, or 10 once introShown is set). The window
        // scrolls by one when the highlight reaches bossMp + 8.
        if ((keyState3 & 0x8100) != 0) {
            if (++bossHp > 10 + (introShown ? 1 : 0) - 1) {
                bossHp = 10 + (introShown ? 1 : 0) - 1;
            }
            bossHp = nextFreeIndex(bossHp, 0, 10 + (introShown ? 1 : 0), defaultScreenArgs, false);
            if (bossHp >= 8 + bossMp) {
                ++bossMp;
            }
            backgroundSprite2.setPalette(buildScreenArgs(bossHp), menuCursor, null);
            return;
        }

        // Leaves the screen: pops the pushed state and value, reloads icons and clears all picks.
        if ((keyState3 & 0x20000) != 0) {
            popState();
            popValue();
            initIcons();
            resetSelection();
            return;
        }

        // Confirms the highlighted entry into the current slot, then moves the highlight to the
        // next free entry for the following slot.
        if ((keyState3 & 0x50020) != 0) {
            defaultScreenArgs[menuCursor] = bossHp;
            if (++bossHp > 10 + (introShown ? 1 : 0) - 1) {
                bossHp = 10 + (introShown ? 1 : 0) - 1;
            }
            bossHp = nextFreeIndex(bossHp, 0, 10 + (introShown ? 1 : 0), defaultScreenArgs, false);
            if (bossHp >= 8 + bossMp) {
                ++bossMp;
            }
            // For action 54 a round starts straight away from an 11-byte row of bonusTable at
            // currentFrame. Byte 3 or 4, chosen by mode, sets the round, and bytes 1, 2 and 0 go
            // into partyState.
            if (keyRepeat[pendingAction] == 54) {
                dragSlot = -1;
                initRound(bonusTable[currentFrame * 11 + (isActive() ? 4 : 3)]);
                assignTeams(getSlotCount(getRoundOffset()), defaultScreenArgs[0], -1);
                partyState[1] = 1;
                partyState[2] = bonusTable[currentFrame * 11 + 1];
                partyState[3] = bonusTable[currentFrame * 11 + 2];
                partyState[4] = bonusTable[currentFrame * 11];
                finishRound(true);
            }

            // Inactive mode is finished after two picks (confirming at menuCursor 1) and active
            // mode after four (menuCursor 3); the picks are then copied into the public globals
            // before the state change.
            if (!isActive() && menuCursor > 0) {
                gameMode = defaultScreenArgs[0];
                lives = defaultScreenArgs[1];
                pushState(10);
                pushValue(12);
            } else if (menuCursor > 2) {
                gameMode = defaultScreenArgs[0];
                prevCellId = defaultScreenArgs[1];
                lives = defaultScreenArgs[2];
                nextCellId = defaultScreenArgs[3];
                pushState(10);
                pushValue(12);
            }
            keyCounts[menuCursor] = bossHp;
            // The palette is only updated while slots remain, so it is never asked for slot index
            // 4.
            if (++menuCursor < 4) {
                backgroundSprite2.setPalette(buildScreenArgs(bossHp), menuCursor, null);
            }
        }
    }

    /**
     * Empties all slots and puts the highlight and the window back at entry 0.
     */
    private static void resetSelection() {
        clearArray(-1, defaultScreenArgs);
        menuCursor = 0;
        bossHp = 0;
        bossMp = 0;
    }

    /**
     * Shows the confirmed picks with the option rows; when bossTimer is 40 only a single title box
     * is drawn.
     */
    private static void drawChoiceList() {
        if (bossTimer == 40) {
            String text = getString(0, bossSlots[0]);
            drawDialog(null, 6, 5);
            drawTitleBox(text, 112, -1, -1, 95);
            return;
        }

        if (needsRedraw2) {
            drawDialog(getString(1, 249), 2, 1);
            int y = 111;
            for (int index = 0; index < bossSlots.length; index++) {
                // Rows are 17 pixels apart from y 111. choiceLabels may be shorter than bossSlots,
                // and the extra rows then get null.
                drawOptionRow(bossSlots[index], index < choiceLabels.length ? choiceLabels[index] : null, 15, y, 191, menuSource[index], levelChoices[index], false, true);
                y += 17;
            }
        }

        // Inactive mode shows the two picks gameMode and lives; active mode shows all four in a
        // two-by-two grid.
        if (!isActive()) {
            bottomPane.step(screenGraphics, 104, 57);
            accentFont.paintSequence(screenGraphics, 1, 6, 39, 0);
            boardSprite.source.setCurrentModule(0);
            drawIcon(boardSprite, 11, 39);
            loadIconImage(boardSprite);
            iconSheet.paintSequence(screenGraphics, gameMode, 65, 34, 0);
            accentFont.paintSequence(screenGraphics, 17, 145, 39, 0);
            accentFont.paintSequence(screenGraphics, 16, 145, 39, 0);
            gfxB.source.setCurrentModule(1);
            drawIcon(gfxB, 150, 39);
            loadIconImage(gfxB);
            iconSheet.paintSequence(screenGraphics, lives, 104, 66, 0);
            if (needsRedraw2) {
                drawSmallSlot(gameMode, 6, 87, paused);
                drawSmallSlot(lives, 112, 87, paused);
                needsRedraw2 = false;
            }
            return;
        }

        bottomPane.step(screenGraphics, 104, 100);
        if (needsRedraw2) {
            drawSmallSlot(gameMode, 3, 48, paused);
            drawSmallSlot(prevCellId, 3, 72, paused);
            drawSmallSlot(lives, 90, 48, paused);
            drawSmallSlot(nextCellId, 90, 72, paused);
            needsRedraw2 = false;
        }
    }

    // 416 marks a column whose scroll start has not been set yet.
    private static void resetColumns() {
        menuSizes[0] = 416;
        menuSizes[1] = 416;
    }

    /**
     * Delegates with limit 0, step 4 and column 0, so only font, text, startX and y take effect.
     */
    private static boolean drawLabelCell(FrameSource font, String text, int startX, int y, int spare, int step) {
        return drawLabelCell(font, text, startX, y, 0, 4, 0);
    }

    // Scrolls the text left by step each call; returns true once it has passed limitX.
    private static boolean drawLabelCell(FrameSource font, String text, int startX, int y, int limitX, int step, int column) {
        String upper = text.toUpperCase();
        // The first call after a reset places the text at startX; with startX 208 and step 4, it
        // is drawn at 208, 204, 200 and so on.
        if (menuSizes[column] == 416) {
            menuSizes[column] = startX;
        }
        font.drawText(screenGraphics, upper, menuSizes[column], y, 20);
        menuSizes[column] -= step;
        // Once the right edge passes limitX, the column goes back to the sentinel so the next call
        // starts over at startX.
        if (menuSizes[column] + font.getFittedWidth(upper) < limitX) {
            menuSizes[column] = 416;
            return true;
        }
        return false;
    }

    /**
     * Draws nothing while backdropSprite is null. The animated cursor is created on first use and
     * then reused, so its frame carries over between calls.
     */
    private static void drawCursorAt(int x, int y, boolean useMotion) {
        if (backdropSprite != null) {
            if (useMotion) {
                if (counterGfx == null) {
                    counterGfx = new AnimationCursor(backdropSprite, 5, 0);
                }
                counterGfx.advance(x, y);
            } else {
                backdropSprite.paintSequence(screenGraphics, 37, x, y, 0);
            }
        }
    }

    private static void drawStageInfo() {
        drawDialog(getString(0, 26), 2, -1);
        fillRectColor(0, 0, 28, 208, 167);
        fillRectColor(7615260, 29, 35, 150, 39);
        activeLayer.drawWrapped(screenGraphics, getString(0, 36 + animFrame), 104, 54, 3, 150);

        // Maps page to layout: animFrame 0 gives 0, 1 and 2 give 1, and 3 gives 2. Any other
        // result keeps all positions at 0.
        int mapIndex = animFrame >= 2 ? animFrame - 1 : animFrame;
        int rowTop = 76;
        int boxBottom = 112;
        int boxWidth = 88;
        int boxTop = 76;
        int boxLeft = 60;
        screenGraphics.setColor(7615260);
        screenGraphics.drawRect(60, boxTop, 88, 112);
        screenGraphics.drawRect(70, boxTop, 68, 112);
        screenGraphics.drawRect(70, boxTop + 24, 68, 64);
        screenGraphics.drawLine(104, boxTop + 24, 104, boxTop + 112 - 24);
        screenGraphics.drawLine(60, boxTop + 56, 148, boxTop + 56);

        int argX = 0;
        int argY = 0;
        int dotX = 0;
        int dotY = 0;
        switch (mapIndex) {
            case 0:
                argX = 104;
                argY = 160;
                dotX = 104;
                dotY = 160;
                break;
            case 1:
                argX = 104;
                argY = 104;
                dotX = 104;
                dotY = 177;
                break;
            case 2:
                argX = 87;
                argY = 116;
                dotX = 123;
                dotY = 184;
                break;
        }

        drawMenuButtons(argX, argY, mapIndex, -1, 0, 0, 0, true);
        screenGraphics.setColor(16755989);
        screenGraphics.fillArc(dotX - 8, dotY - 8, 16, 16, 0, 360);
        smallFont.drawText(screenGraphics, getString(0, 12), dotX, dotY, 3);
        smallFont.setCurrentModule(2);
        // Page counter such as 2/4, from the zero-based animFrame and the total itemCount.
        smallFont.drawText(screenGraphics, new StringBuffer().append(animFrame + 1).append("/").append(itemCount).toString(), 177, 147, 0);
        smallFont.setCurrentModule(0);
        buttonGfxA.advance(39, 109);
        buttonGfxB.advance(169, 109);
    }

    private static void drawSummaryPanel() {
        drawDialog(getString(0, 70), 2, -1);
        drawColorRect(screenGraphics, 7615260, 11, 63, 189, 107);
        smallFont.setCurrentModule(0);
        // Spacing on the shared font is raised for this text and lowered again after, so later
        // text keeps its spacing.
        smallFont.setSpacing(smallFont.getSpacing() + 1);
        smallFont.drawWrapped(screenGraphics, getString(0, 71), 104, 66, 17, 146);
        smallFont.drawTextBlock(screenGraphics, getString(0, 72), 31, 97, 0);
        smallFont.setSpacing(smallFont.getSpacing() - 1);
    }

    /**
     * Fills menuGrid with five stat rows; column 0 comes from the false-side queries and column 1
     * from the true side.
     */
    private static void updateStatTable() {
        if (GameScreen.twoPlayers) {
            String prefix = new StringBuffer().append(getString(0, 14)).append(" ").toString();
            menuItems[0][0] = new StringBuffer().append(prefix).append(getString(0, 12)).toString();
            menuItems[0][1] = new StringBuffer().append(prefix).append(getString(0, 11)).toString();
        } else {
            menuItems[0][0] = GameScreen.playerA.getName();
            menuItems[0][1] = GameScreen.playerB.getName();
        }

        menuGrid[0][0] = GameScreen.sumLaneScore(false);
        menuGrid[0][1] = GameScreen.sumLaneScore(true);
        if (GameScreen.statCounts[0][0] != 0) {
            // Integer percentage of statCounts row 1 against row 0, guarded against a zero count:
            // 7 of 20 gives 35, and 0 of 0 gives 0.
            menuGrid[1][0] = 100 * GameScreen.statCounts[1][0] / GameScreen.statCounts[0][0];
        } else {
            menuGrid[1][0] = 0;
        }
        if (GameScreen.statCounts[0][1] != 0) {
            menuGrid[1][1] = 100 * GameScreen.statCounts[1][1] / GameScreen.statCounts[0][1];
        } else {
            menuGrid[1][1] = 0;
        }

        menuGrid[2][0] = GameScreen.statCounts[2][0] + GameScreen.statCounts[6][0];
        menuGrid[2][1] = GameScreen.statCounts[2][1] + GameScreen.statCounts[6][1];
        menuGrid[3][0] = GameScreen.statCounts[8][0];
        menuGrid[3][1] = GameScreen.statCounts[8][1];
        menuGrid[4][0] = GameScreen.sumRoundScore(false);
        menuGrid[4][1] = GameScreen.sumRoundScore(true);
    }

    /**
     * Draws one stat row with its label on one side of a 23-pixel colour box that holds the value;
     * a negative value shows as "-".
     */
    private static void drawStatLine(String label, int value, int color, int y, boolean wide) {
        String valueText = String.valueOf(value);
        if (value < 0) {
            valueText = "-";
        }

        int labelWidth = endLayer.getRight(0);
        endLayer.setCurrentModule(1);
        // Wide rows put the frame at x 132 and the label to its right; narrow rows right-align the
        // frame so it ends at x 75 and put the label left of the box.
        if (wide) {
            endLayer.paintSequence(screenGraphics, 0, 132, y, 0);
        } else {
            endLayer.paintSequence(screenGraphics, 0, 75 - labelWidth, y, 0);
        }

        int height = endLayer.getBottom(0);
        if (wide) {
            drawColorRect(screenGraphics, color, 109, y, 23, height);
        } else {
            drawColorRect(screenGraphics, color, 76, y, 23, height);
        }

        if (wide) {
            activeLayer.drawText(screenGraphics, label, 134, y + (height >> 1), 6);
            // When the colour is 16777215, the value uses font module 2; module 0 is restored
            // afterwards in both branches.
            if (color == 16777215) {
                activeLayer.setCurrentModule(2);
            }
            activeLayer.drawText(screenGraphics, valueText, 121, y + (height >> 1), 3);
            activeLayer.setCurrentModule(0);
        } else {
            activeLayer.drawText(screenGraphics, label, 74, y + (height >> 1), 10);
            if (color == 16777215) {
                activeLayer.setCurrentModule(2);
            }
            activeLayer.drawText(screenGraphics, valueText, 87, y + (height >> 1), 3);
            activeLayer.setCurrentModule(0);
        }
    }

    /**
     * Value -2 draws only centred text. Value -1 replaces the number with string 18 or 19, picked
     * by busyFlags[0], and draws the label in smallFont. Any other value is printed as a number.
     */
    private static void drawRow(int x, int y, int width, int height, String text, boolean selected, int value) {
        if (selected) {
            endLayer.setCurrentModule(2);
            endLayer.paintSequence(screenGraphics, 0, x, y, 0);
            endLayer.paintSequence(screenGraphics, 1, x, y, 0);
            smallFont.setCurrentModule(0);
        } else {
            endLayer.setCurrentModule(1);
            endLayer.paintSequence(screenGraphics, 0, x, y, 0);
            smallFont.setCurrentModule(1);
        }

        int centerX = x + width / 2;
        int centerY = y + height / 2;
        if (value == -2) {
            smallFont.drawText(screenGraphics, text, centerX, centerY, 3);
            return;
        }

        int textX = x + 18;
        drawPanePair(boardSprite, gfxB, x + 65 + 4, y + 1 + 5, 31, selected);
        int valueX = x + 65 + 19;
        int valueY = centerY;
        int labelId = busyFlags[0] == 0 ? 18 : 19;
        String valueText = String.valueOf(value);
        if (value == -1) {
            valueText = getString(0, labelId);
        }
        activeLayer.setCurrentModule(0);
        activeLayer.drawText(screenGraphics, valueText, valueX, valueY, 3);
        if (value == -1) {
            smallFont.drawText(screenGraphics, text, textX, centerY, 6);
        } else {
            activeLayer.drawText(screenGraphics, text, textX, centerY, 6);
        }
    }

    /**
     * Stacks rows one pixel apart and centres them: subtraction binds before the shift, so with
     * width 180, left is (208 - 180) >> 1 = 14.
     */
    private static void drawOptionList(int x, int y, int set) {
        if (bossSlots == null || bossSlots.length == 0) {
            return;
        }

        int width = endLayer.getRight(0);
        int height = endLayer.getBottom(0);
        int step = height + 1;
        int left = 208 - width >> 1;
        for (int row = 0; row < bossSlots.length; row++) {
            int id = bossSlots[row];
            // The row at index bossHp is highlighted. Entry id 3 gets the -1 value form and all
            // other rows are text only.
            drawRow(left, y + step * row, width, height, getString(set, id), bossHp == row, id == 3 ? -1 : -2);
        }
    }
}
