/*
 * Drawing and input routines for several menu screens on a 208 by 208 canvas: character
 * customization, a scrolling item map, a status and profile screen, and an animated stat meter.
 * Each screen has a paint method that draws into the shared screenGraphics and an update or key
 * method that reads the keysPressed bitmask. screenState picks a sub-state such as a confirmation
 * dialog, and changeScreen and setScreenState move between screens. Items are ten-short records in
 * itemTable indexed by item id, and pageItems lists the ids each page offers. Stats are stored as
 * raw values in targetStats and turned into levels 1 to 5 through statThresholds, while
 * displayedStats and meterValue ease toward their targets each tick.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int checkValue = 9650972;
    private static int[] baseStats = {50, 30, 24, 58, 43};
    private static int[] optionCodesB = {268, 277};
    private static int[] optionCodesA = {272, 284};
    private static String[] classNames;
    private static String[] cachedLabels = null;
    private static String[] altLabels = null;
    static byte[][] frameData;
    private static String[] labels;
    private static byte[][] presetStats;
    static Graphics screenGraphics;
    static int[] basePalette;
    static int[] bandHeights;
    static int[] bandOffsets;
    private static Animation characterPreview;
    private static Animation profilePreview;
    private static Thread gameThread;
    static SpriteSheet titleFont;
    static SpriteSheet textFont;
    static SpriteSheet headerSheet;
    private static SpriteSheet panelSheet;
    static SpriteSheet uiSheet;
    static SpriteSheet iconSheet;
    private static SpriteSheet characterSheet;
    static GameData gameData;
    private static int animTick;
    private static byte[] poolFlags;
    private static InputStream resourceStream;
    private static int currentMode;
    private static int itemIndex;
    private static int hintCount;
    private static int[] classOrder;
    /**
     * Bitmask of keys for the current tick; handlers test it against masks such as 0x50020 and
     * 0x20000, and a mask is only acted on if one of its bits is set.
     */
    static int keysPressed;
    private static int eventFlags;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int levelCap;
    private static int bonusTotal;
    private static int gridMargin;
    private static int bonusProgress;
    private static int[][] colorOptions;
    /**
     * Per customizable part, the index of the chosen entry in colorOptions[part]; colorSlots and
     * summaryColorSlots decide which parts the rows of each screen show.
     */
    private static byte[] colorChoices;
    private static int[] colorSlots;
    private static int[] summaryColorSlots;
    private static int[] itemOrder;
    /**
     * Per page, the item ids it offers, sorted by map x; selectedItem is a position in the current
     * page's array, not an item id.
     */
    private static byte[][] pageItems;
    /**
     * Ten shorts per item id: [0] name text id, [1] and [2] map frame when the item is off or on
     * the current page, [3] cursor animation id, [4] and [5] map x and y, [6] description text id.
     */
    private static short[] itemTable;
    private static short[] classItemData;
    private static int roundNumber;
    private static int currentPage;
    private static int selectedItem;
    private static String playerName;
    private static byte classId;
    private static byte presetId;
    private static int columnLayout;
    private static int meterValue;
    /**
     * Raw value of each of the five stats; displayedStats trails these values so the chart can
     * animate toward them.
     */
    private static int[] targetStats;
    private static int[] displayedStats;
    /**
     * Five ascending raw values; statThresholds[i] is where level i + 1 begins.
     */
    private static short[] statThresholds;
    private static byte[] statSummary;
    /**
     * One row per customization menu row: [0] is the current choice and [1] the number of choices;
     * row 0 is a position in classOrder and row 1 a preset id.
     */
    private static byte[][] optionSelections;
    private static SpriteSheet mapSheet;
    private static Animation selectionCursor;
    /**
     * Screen position of the map's top-left corner; mapX can drift by whole map widths because the
     * map is drawn wrapped.
     */
    private static int mapX;
    private static int mapY;
    /**
     * Part of the meter change still to be applied, while meterDeltaTotal keeps the whole change
     * so updateMeter can size its steps.
     */
    private static int meterDelta;
    private static int meterDeltaTotal;
    private static Animation leftArrow;
    private static Animation rightArrow;
    private static int menuIndex;
    private static int[] menuTextIds;
    private static int screenState;
    /**
     * Set when the whole screen must be repainted; paintMap clears it after drawing the lower
     * panel, so later frames only repaint the map area and the description line.
     */
    private static boolean fullRedraw;

    /**
     * Paints either the confirmation dialog (state 30) or the form: preview, name strip, a chart
     * of the highlighted preset's levels, nine option rows and a hint line at the bottom.
     */
    private static void paintCustomize() {
        if (screenState == 30) {
            String message = getText(1, menuTextIds[0]);
            drawScreenFrame(null, 6, 5);
            showMessageBox(message, 91, -1, -1, -1);
            return;
        }
        String title = getText(1, 220);
        drawScreenFrame(title, 2, 1);
        panelSheet.drawFrame(screenGraphics, 3, 18, 32, 0);
        drawAnimation(characterPreview, 23, 34);
        fillBox(screenGraphics, 13187863, 5, 75, 68, 8);
        textFont.drawString(screenGraphics, playerName.toUpperCase(), 39, 79, 3);
        drawChartBackground(93, 35);
        // The chart shows the preset that is being browsed, not the player's own stats, so it
        // changes as row 0 is cycled.
        drawChart(93, 35, presetStats[optionSelections[1][0]], null);
        // Rows are 9 px apart starting at y 98; for example, row 3 fills from y 125 and its arrows
        // sit 3 px lower at y 128.
        for (int row = 0; row < 9; row++) {
            // The highlighted row gets the animated arrows, and every other row gets the static
            // icon frames 42 and 44 in the same places.
            if (menuIndex == row && screenState != 30) {
                fillBox(screenGraphics, 201391872, 24, 98 + row * 9, 160, 8);
                leftArrow.drawAt(89, 101 + row * 9);
                rightArrow.drawAt(154, 101 + row * 9);
            } else {
                fillBox(screenGraphics, 13187863, 24, 98 + row * 9, 160, 8);
                iconSheet.drawFrame(screenGraphics, 42, 89, 101 + row * 9, 0);
                iconSheet.drawFrame(screenGraphics, 44, 154, 101 + row * 9, 0);
            }
            if (row == 0) {
                textFont.drawString(screenGraphics, getText(1, 307).toUpperCase(), 29, 98 + row * 9 + 4, 6);
                // Preset names are consecutive text ids from 146, so preset 2 shows text 148.
                textFont.drawString(screenGraphics, getText(1, 146 + optionSelections[1][0]).toUpperCase(), 116, 102, 3);
            } else if (row == 1) {
                textFont.drawString(screenGraphics, getText(1, 308).toUpperCase(), 29, 98 + row * 9 + 4, 6);
                // classOrder turns the selection position into a class id, which indexes both
                // classNames and the icon frame 22 + id.
                textFont.drawString(screenGraphics, classNames[classOrder[optionSelections[0][0]]].toUpperCase(), 97,
                        98 + row * 9 + 4, 6);
                iconSheet.drawFrame(screenGraphics, 22 + classOrder[optionSelections[0][0]], 121, 107, 0);
            } else {
                // rows 2..8 show a color swatch for one customizable part
                int part = colorSlots[row - 2];
                // Row 4, for example, reads part colorSlots[2] and fills its swatch with that
                // part's chosen colour.
                int color = colorOptions[part][colorChoices[part]];
                fillBox(screenGraphics, color, 99, 100 + row * 9, 42, 3);
                textFont.drawString(screenGraphics, getText(1, 150 + (row - 2)).toUpperCase(), 29, 98 + row * 9 + 4, 6);
            }
        }
        fillBox(screenGraphics, 9313799, 0, 185, 208, 8);
        // Hint text ids run from 296 to 304 for menuIndex 0 to 8.
        drawTextLine(textFont, getText(1, 296 + menuIndex), 208, 186, 0, 4);
    }

    /**
     * Handles keys for the customization form and its confirmation dialog; a confirm in the form
     * opens the dialog, and a confirm in the dialog commits the preset, class and colours and
     * moves to screen 99.
     */
    private static void handleCustomizeKeys() {
        if (screenState == 30) {
            // In the dialog, mask 0x20000 only closes it and returns to the form.
            if ((keysPressed & 0x20000) != 0) {
                closeConfirmation();
                return;
            }
            if ((keysPressed & 0x50020) != 0) {
                System.arraycopy(presetStats[optionSelections[1][0]], 0, currentStatLevels(), 0, 5);
                presetId = optionSelections[1][0];
                for (int i = 0; i < 5; i++) {
                    // Preset levels are 1-based, so level L stores statThresholds[L - 1], which
                    // statLevelFor maps back to L; copying it into displayedStats as well skips
                    // the rising animation.
                    targetStats[i] = statThresholds[presetStats[presetId][i] - 1];
                    displayedStats[i] = targetStats[i];
                }
                cachedLabels[11] = playerName;
                altLabels[11] = getText(1, 146 + optionSelections[1][0]);
                // Later screens index classNames, the class icons and classItemData by this id.
                classId = (byte) classOrder[optionSelections[0][0]];
                applyCharacter();
                changeScreen(99);
                return;
            }
        } else {
            // menu rows 0 and 1 map to option rows 1 and 0
            int optionRow = menuIndex;
            // For rows 2 to 8, optionRow equals menuIndex, so optionSelections needs at least nine
            // rows.
            if (menuIndex == 0) {
                optionRow = 1;
            } else if (menuIndex == 1) {
                optionRow = 0;
            }
            if ((keysPressed & 0x4004) != 0) {
                // Moving the highlight stops at rows 0 and 8 rather than wrapping.
                if (--menuIndex < 0) {
                    menuIndex = 0;
                }
                onSelectionChanged();
                return;
            }
            if ((keysPressed & 0x8100) != 0) {
                if (++menuIndex >= 8) {
                    menuIndex = 8;
                }
                onSelectionChanged();
                return;
            }
            if ((keysPressed & 0x1010) != 0) {
                // Stepping below 0 wraps to count - 1; with four choices, 0 becomes 3.
                if (optionSelections[optionRow][0] > 0) {
                    optionSelections[optionRow][0]--;
                } else {
                    optionSelections[optionRow][0] = (byte) (optionSelections[optionRow][1] - 1);
                }
                // On colour rows the part's colour choice also cycles, going back to 0 after the
                // last entry of colorOptions[part].
                if (menuIndex >= 2 && menuIndex <= 8) {
                    int part = colorSlots[menuIndex - 2];
                    int length = colorOptions[part].length;
                    if (colorChoices[part] < length - 1) {
                        colorChoices[part]++;
                    } else {
                        colorChoices[part] = 0;
                    }
                    // The palette is rebuilt from basePalette and every current choice, then
                    // applied to the preview sprite so the next paint shows it.
                    int[] palette = buildPalette(basePalette, colorChoices);
                    characterPreview.sprite.recolor(palette, 0, null);
                    return;
                }
            } else if ((keysPressed & 0x2040) != 0) {
                // Stepping past count - 1 wraps back to 0.
                if (optionSelections[optionRow][0] < optionSelections[optionRow][1] - 1) {
                    optionSelections[optionRow][0]++;
                } else {
                    optionSelections[optionRow][0] = 0;
                }
                if (menuIndex >= 2 && menuIndex <= 8) {
                    int part = colorSlots[menuIndex - 2];
                    int length = colorOptions[part].length;
                    // Here the colour choice steps the other way, wrapping from 0 to length - 1.
                    if (colorChoices[part] > 0) {
                        colorChoices[part]--;
                    } else {
                        colorChoices[part] = (byte) (length - 1);
                    }
                    int[] palette = buildPalette(basePalette, colorChoices);
                    characterPreview.sprite.recolor(palette, 0, null);
                    return;
                }
            } else {
                // Back and confirm are only checked when neither horizontal mask was pressed this
                // tick.
                if ((keysPressed & 0x20000) != 0) {
                    leaveCustomize();
                    return;
                }
                if ((keysPressed & 0x50020) != 0) {
                    // State 30 shows the dialog, and the next confirm is handled by the first
                    // branch above.
                    setScreenState(30);
                }
            }
        }
    }

    /**
     * Paints the map screen: only a message box in state 32, the map with a dialog on top in state
     * 35, and otherwise the map, item name bar, player panel and description.
     */
    private static void paintMap() {
        if (screenState == 32) {
            drawScreenFrame(null, 6, 5);
            String message = getText(1, menuTextIds[0]);
            showMessageBox(message, -1, 19, -1, -1);
            return;
        }
        if (screenState == 35) {
            // In state 35 the background and title are only redrawn on a full redraw, so the
            // previous frame stays behind the dialog.
            if (fullRedraw) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 208, 208);
                drawTitleBar(getText(1, 312), 2, -1, null);
            }
        } else {
            // After the first full paint, clipping to the top 107 rows keeps the clear from
            // erasing the player panel drawn below.
            if (fullRedraw) {
                screenGraphics.setClip(0, 0, 208, 208);
            } else {
                screenGraphics.setClip(0, 0, 208, 107);
            }
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 208, 208);
            drawTitleBar(getText(1, 312), 2, 1, null);
        }
        // The map viewport runs from y 27 to y 107, 80 px high.
        screenGraphics.setClip(0, 27, 208, 80);
        // the map wraps horizontally, so a second copy is drawn beside it
        int mapWidth = mapSheet.getFrameWidth(0);
        // With a map 400 wide and mapX at -50, the second copy is drawn at 350, so it fills the
        // right side of the screen.
        if (mapX >= 0) {
            drawMap(mapX - mapWidth, mapY);
        } else {
            drawMap(mapX + mapWidth, mapY);
        }
        drawMap(mapX, mapY);
        screenGraphics.setClip(0, 0, 208, 208);
        int headerHeight = headerSheet.getFrameHeight(20);
        new StringBuffer().append(getText(1, 310)).append(" ").append(currentPage + 1).toString();
        // The header's palette is saved and restored so other drawing with headerSheet keeps its
        // own palette.
        int oldPalette = headerSheet.getPalette();
        headerSheet.setPalette(3);
        int headerWidth = headerSheet.getFrameWidth(20);
        headerSheet.drawFrame(screenGraphics, 20, 0, 27, 0);
        // The page label is centred on the header frame and shows the page number counting from 1.
        titleFont.drawString(screenGraphics,
                new StringBuffer().append(getText(1, 310)).append(" ").append(currentPage + 1).toString(),
                0 + headerWidth / 2, 27 + headerHeight / 2, 3);
        headerSheet.setPalette(oldPalette);
        uiSheet.drawFrame(screenGraphics, 11, 0, 107, 0);
        byte item = pageItems[currentPage][selectedItem];
        String itemName = getText(1, itemTable[item * 10]);
        // For items 23 to 27 the shown level is the stored upgrade level plus one, capped at 5; a
        // stored 2 shows level 3.
        if (item >= 23 && item <= 27) {
            int level = Inventory.upgradeLevels[item - 23] + 1;
            if (item == 23 && level > 5) {
                level = 5;
            } else if (item == 24 && level > 5) {
                level = 5;
            } else if (item == 25 && level > 5) {
                level = 5;
            } else if (item == 26 && level > 5) {
                level = 5;
            } else if (item == 27 && level > 5) {
                level = 5;
            }
            itemName = new StringBuffer().append(itemName).append(" ").append(getText(1, 23)).append(" ").append(level)
                    .toString();
        }
        int barHeight = uiSheet.getFrameHeight(11);
        textFont.setPalette(0);
        uiSheet.drawFrame(screenGraphics, 11, 0, 107, 0);
        // The clip keeps a long name inside x 21 to 187 of the bar.
        screenGraphics.setClip(21, 107, 166, barHeight);
        drawTextLine(textFont, itemName, 104, 107 + barHeight / 2 - 1, 0, 4);
        screenGraphics.setClip(0, 0, 208, 208);
        // Drawn once per full redraw and then kept, because later frames clip their clearing to
        // the area above y 107.
        if (fullRedraw) {
            drawOutlineBox(screenGraphics, 13187863, 3, 148, 64, 27);
            for (int i = 0; i < 3; i++) {
                fillBox(screenGraphics, 13187863, 5, 150 + i * 8, 60, 7);
            }
            textFont.drawString(screenGraphics, playerName.toUpperCase(), 35, 151, 17);
            textFont.drawString(screenGraphics, classNames[classId].toUpperCase(), 8, 159, 0);
            iconSheet.setPalette(0);
            textFont.drawString(screenGraphics, classNames[classId].toUpperCase(), 8, 159, 0);
            iconSheet.drawFrame(screenGraphics, 22 + classId, 55, 157, 0);
            textFont.drawString(screenGraphics, getText(1, 139).toUpperCase(), 8, 167, 0);
            // The meter is shown as toDisplayValue(meterValue) out of 200.
            textFont.drawString(screenGraphics,
                    new StringBuffer().append(String.valueOf(toDisplayValue(meterValue))).append("/").append(200)
                            .toString().toUpperCase(),
                    64, 167, 24);
            drawChartBackground(90, 128);
            drawChart(90, 128, currentStatLevels(), null);
            fullRedraw = false;
        }
        String description = getText(1, itemTable[pageItems[currentPage][selectedItem] * 10 + 6]);
        // (lineHeight - 9) >> 1 centres the 9 px strip on the text line; a line height of 11 puts
        // it at y 189.
        fillBox(screenGraphics, 9313799, 0, 188 + (textFont.getLineHeight() - 9 >> 1), 208, 9);
        drawWrappedText(textFont, description, 208, 188, 0, 4, 1);
        // The dialog is painted last so it lies over the map.
        if (screenState == 35) {
            String message = getText(1, menuTextIds[0]);
            showMessageBox(message, 44, -1, -1, -1);
        }
    }

    /**
     * Runs once per tick: moves the selection on the page, eases the map toward the selected item,
     * clamps it vertically and keeps the cursor animation in step with the item.
     */
    private static void updateMap() {
        int mapWidth = mapSheet.getFrameWidth(0);
        int mapHeight = mapSheet.getFrameHeight(0);
        byte item = pageItems[currentPage][selectedItem];
        // This target puts the selected item at x 104, the middle of the screen, and at y 67, the
        // middle of the viewport.
        int targetX = -itemTable[item * 10 + 4] + 104;
        int targetY = -itemTable[item * 10 + 5] + 27 + 40;
        // Steps to the previous position on the page, wrapping to the last and skipping hidden
        // items; the page must hold at least one visible item or the loop never ends.
        if ((keysPressed & 0x5014) != 0) {
            do {
                if (--selectedItem < 0) {
                    selectedItem = pageItems[currentPage].length - 1;
                }
            } while (isItemHidden(pageItems[currentPage][selectedItem]));
            item = pageItems[currentPage][selectedItem];
            targetX = -itemTable[item * 10 + 4] + 104;
            targetY = -itemTable[item * 10 + 5] + 27 + 40;
            // A wrap puts the target on the far side of the map, and shifting mapX by one map
            // width gives the same picture, so the scroll crosses the seam the short way. With
            // width 400 and items at x 20 and 380, mapX 84 becomes -316 and then scrolls 40 px to
            // -276.
            if (targetX < mapX) {
                mapX -= mapWidth;
            }
            onSelectionChanged();
        } else if ((keysPressed & 0xa140) != 0) {
            do {
                if (++selectedItem > pageItems[currentPage].length - 1) {
                    selectedItem = 0;
                }
            } while (isItemHidden(pageItems[currentPage][selectedItem]));
            item = pageItems[currentPage][selectedItem];
            targetX = -itemTable[item * 10 + 4] + 104;
            targetY = -itemTable[item * 10 + 5] + 27 + 40;
            // This is the same seam shift for stepping forward past the last item.
            if (targetX > mapX) {
                mapX += mapWidth;
            }
            onSelectionChanged();
        }
        // scroll a seventh of the way to the target, at least one pixel
        int stepX = (targetX - mapX) / 7;
        // A distance of 20 moves 2 px and a distance of 5 moves 1 px, so the map always lands
        // exactly on the target.
        if (stepX == 0) {
            stepX = targetX - mapX > 0 ? 1 : targetX - mapX == 0 ? 0 : -1;
        }
        mapX += stepX;
        int stepY = (targetY - mapY) / 7;
        if (stepY == 0) {
            stepY = targetY - mapY > 0 ? 1 : targetY - mapY == 0 ? 0 : -1;
        }
        mapY += stepY;
        // Keeps the map covering the viewport: its top no lower than y 27 and its bottom no higher
        // than y 107. No horizontal clamp is needed because the map wraps.
        if (mapY > 27) {
            mapY = 27;
        } else if (mapY + mapHeight < 107) {
            mapY = 107 - mapHeight;
        }
        // The cursor animation is only restarted when the item's field 3 differs, so an unchanged
        // animation keeps running.
        if (selectionCursor.animationId != itemTable[item * 10 + 3]) {
            selectionCursor.setAnimation(uiSheet, itemTable[item * 10 + 3], 0);
        }
        selectionCursor.update(null, 0, 0);
    }

    /**
     * Draws one copy of the map at x, y together with every visible item, then the cursor on the
     * selected item.
     */
    private static void drawMap(int x, int y) {
        mapSheet.drawFrame(screenGraphics, 0, x, y, 0);
        for (int item = 0; item < itemOrder.length; item++) {
            // index is the item's position on the current page, or -1 when the page lacks it,
            // which also picks frame field 2 or field 1.
            int index = indexOfValue(pageItems[currentPage], item);
            if (!isItemHidden(item)) {
                short frame = itemTable[item * 10 + (index >= 0 ? 2 : 1)];
                short itemX = itemTable[item * 10 + 4];
                short itemY = itemTable[item * 10 + 5];
                if (currentPage < 5 && index >= 23 && index <= 27 && index - 23 == currentPage) {
                    uiSheet.drawFrame(screenGraphics, 82, itemX + x, itemY + y, 0);
                }
                // The item at the selected position is skipped because the cursor drawn below
                // paints that spot.
                if (index != selectedItem) {
                    uiSheet.drawFrame(screenGraphics, frame, itemX + x, itemY + y, 0);
                }
            }
        }
        short selectedX = itemTable[pageItems[currentPage][selectedItem] * 10 + 4];
        short selectedY = itemTable[pageItems[currentPage][selectedItem] * 10 + 5];
        selectionCursor.paint(screenGraphics, selectedX + x, selectedY + y);
        byte selected = pageItems[currentPage][selectedItem];
        // For the selected item, frame 82 is drawn over the cursor rather than under it.
        if (currentPage < 5 && selected >= 23 && selected <= 27 && selected - 23 == currentPage) {
            uiSheet.drawFrame(screenGraphics, 82, selectedX + x, selectedY + y, 0);
        }
    }

    /**
     * Item 28's record starts at 280, so 284 and 285 are its x and y; classItemData holds two
     * shorts per class, and class 2 reads entries 4 and 5.
     */
    private static void applyClassItemPosition() {
        itemTable[284] = classItemData[classId << 1];
        itemTable[285] = classItemData[(classId << 1) + 1];
    }

    /**
     * Insertion-sorts itemOrder and each page list by map x, keeping ties in their old order, so
     * previous and next follow the map from left to right. It reads field 4, so it must run again
     * after positions change, for example after applyClassItemPosition moves item 28.
     */
    private static void sortItemsByX() {
        // insertion sort by the item's x position
        for (int i = 0; i < itemOrder.length; i++) {
            for (int j = i; j > 0 && itemTable[itemOrder[j - 1] * 10 + 4] > itemTable[itemOrder[j] * 10 + 4]; j--) {
                swap(itemOrder, j, j - 1);
            }
        }
        // Each page array is sorted in place with the same rule.
        for (int page = 0; page < pageItems.length; page++) {
            byte[] items = pageItems[page];
            for (int i = 0; i < items.length; i++) {
                for (int j = i; j > 0 && itemTable[items[j - 1] * 10 + 4] > itemTable[items[j] * 10 + 4]; j--) {
                    swapElements(items, j, j - 1);
                }
            }
        }
    }

    /**
     * Returns the page position of the first visible item with an id below 23, otherwise the
     * position of item 28, and 0 if neither is found.
     */
    private static int findDefaultItem() {
        int found = -1;
        for (int i = 0; i < pageItems[currentPage].length; i++) {
            if (pageItems[currentPage][i] < 23 && !isItemHidden(pageItems[currentPage][i])) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            for (int i = 0; i < pageItems[currentPage].length; i++) {
                if (pageItems[currentPage][i] == 28) {
                    return i;
                }
            }
            return 0;
        }
        return found;
    }

    /**
     * Paints the status screen: in state 31 the buttons and seven info rows, in state 34 the
     * profile with colour rows, and otherwise a message box.
     */
    private static void paintStatus() {
        if (screenState == 31) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 208, 208);
            drawTitleBar(getText(1, 309), 2, 1, null);
            int buttonWidth = uiSheet.getFrameWidth(7);
            int buttonHeight = uiSheet.getFrameHeight(7);
            // The buttons are centred: a button 120 wide gives x (208 - 120) >> 1 = 44.
            int buttonX = 208 - buttonWidth >> 1;
            // Every menuTextIds entry gets a button, but only the first two get labels.
            for (int i = 0; i < menuTextIds.length; i++) {
                drawButton(buttonX, 47 + (buttonHeight + 1) * i, i == menuIndex && screenState == 31);
            }
            textFont.drawText(getText(1, menuTextIds[0]), buttonX + (buttonWidth >> 1), 47 + (buttonHeight >> 1), 3);
            textFont.drawText(getText(1, menuTextIds[1]), buttonX + (buttonWidth >> 1),
                    47 + (buttonHeight >> 1) + 1 + buttonHeight, 3);
            // Seven rows 10 px apart from y 104; rows 1 to 6 use label ids 228 to 233, and row 0
            // shows only the name.
            for (int row = 0; row < 7; row++) {
                fillBox(screenGraphics, 13187863, 37, 104 + row * 10, 139, 9);
                String value = "";
                switch (row) {
                    case 1:
                        value = new StringBuffer().append(String.valueOf(toDisplayValue(meterValue))).append("/")
                                .append(200).toString();
                        break;
                    case 2:
                        value = String.valueOf(statSummary[0]);
                        break;
                    case 3:
                        value = String.valueOf(statSummary[1]);
                        break;
                    // Row 4 shows a range from statSummary[2] to statSummary[3].
                    case 4:
                        value = new StringBuffer().append(statSummary[2]).append(" - ").append(statSummary[3])
                                .toString();
                        break;
                    case 5:
                        value = String.valueOf(statSummary[4]);
                        break;
                    case 6:
                        value = String.valueOf(statSummary[5]);
                        break;
                    default:
                        break;
                }
                if (row != 0) {
                    textFont.drawString(screenGraphics,
                            new StringBuffer().append(getText(1, row + 228 - 1)).append(" ").append(value).toString(),
                            40, 104 + row * 10 + 2, 0);
                } else {
                    textFont.drawString(screenGraphics, playerName, 40, 106, 0);
                }
            }
            // The preview animation is reset to animation 0 on every paint of this state.
            characterPreview.setAnimation(characterSheet, 0, 0);
            return;
        }
        // Colour rows sit 9 px apart from y 119, and row n is labelled by menuTextIds[n], so that
        // array needs an entry for every summaryColorSlots entry.
        if (screenState == 34) {
            drawScreenFrame(getText(1, 309), 2, -1);
            panelSheet.drawFrame(screenGraphics, 3, 25, 65, 0);
            drawAnimation(profilePreview, 21, 68);
            characterPreview.setAnimation(characterSheet, 0, 0);
            drawPlayerPanel(75, 70);
            for (int row = 0; row < summaryColorSlots.length; row++) {
                if (menuIndex == row) {
                    fillBox(screenGraphics, 201391872, 24, 119 + row * 9, 160, 8);
                    leftArrow.drawAt(89, 122 + row * 9);
                    rightArrow.drawAt(154, 122 + row * 9);
                } else {
                    fillBox(screenGraphics, 13187863, 24, 119 + row * 9, 160, 8);
                    iconSheet.drawFrame(screenGraphics, 42, 89, 122 + row * 9, 0);
                    iconSheet.drawFrame(screenGraphics, 44, 154, 122 + row * 9, 0);
                }
                int part = summaryColorSlots[row];
                int color = colorOptions[part][colorChoices[part]];
                fillBox(screenGraphics, color, 99, 121 + row * 9, 42, 3);
                int textId = menuTextIds[row];
                textFont.drawString(screenGraphics, getText(1, textId), 30, 119 + row * 9 + 4, 6);
            }
        } else {
            // Any other state shows menuTextIds[0] in a message box.
            drawScreenFrame(null, 6, 5);
            String message = getText(1, menuTextIds[0]);
            showMessageBox(message, -1, 19, -1, -1);
        }
    }

    /**
     * Draws the player's name, class with its icon, and a page count into a boxed panel at fixed
     * positions.
     */
    private static void drawPlayerPanel(int x, int y) {
        drawOutlineBox(screenGraphics, 13187863, 75, 70, 59, 27);
        for (int i = 0; i < 3; i++) {
            fillBox(screenGraphics, 13187863, 77, 72 + i * 8, 55, 7);
        }
        textFont.drawString(screenGraphics, playerName, 102, 75, 3);
        textFont.drawString(screenGraphics, classNames[classId], 81, 83, 6);
        iconSheet.setPalette(0);
        iconSheet.drawFrame(screenGraphics, 22 + classId, 120, 79, 0);
        textFont.drawString(screenGraphics, getText(1, 310), 81, 91, 6);
        // Pages count across rounds at 52 per round, so page index 3 in round 1 shows 56.
        textFont.drawString(screenGraphics, String.valueOf(currentPage + 1 + 52 * roundNumber), 120, 91, 10);
    }

    /**
     * Maps a raw stat to its level using the ascending statThresholds: -1 below the first, i + 1
     * for values from threshold i up to threshold i + 1, and 5 at or above the last. A value equal
     * to statThresholds[2] gives 3.
     */
    private static int statLevelFor(int value) {
        if (value < statThresholds[0]) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (value >= statThresholds[i] && value < statThresholds[i + 1]) {
                return i + 1;
            }
        }
        return 5;
    }

    /**
     * Builds a new array of levels from targetStats on each call, and the stats themselves stay in
     * targetStats.
     */
    static byte[] currentStatLevels() {
        byte[] levels = new byte[5];
        for (int i = 0; i < 5; i++) {
            levels[i] = (byte) statLevelFor(targetStats[i]);
        }
        return levels;
    }

    /**
     * Bounds the pending change so meterValue + meterDelta stays between fromDisplayValue(200) and
     * fromDisplayValue(1), with the first branch using fromDisplayValue(1) as the upper raw bound.
     * It then caps each target stat at statThresholds[4], where level 5 begins.
     */
    private static void clampMeter() {
        if (meterValue + meterDelta > fromDisplayValue(1)) {
            meterDelta = fromDisplayValue(1) - meterValue;
        } else if (meterValue + meterDelta < fromDisplayValue(200)) {
            meterDelta = fromDisplayValue(200) - meterValue;
        }
        // Recorded after clamping so updateMeter sizes its steps from the change that will
        // actually happen.
        meterDeltaTotal = meterDelta;
        for (int i = 0; i < labels.length; i++) {
            if (targetStats[i] > statThresholds[4]) {
                targetStats[i] = statThresholds[4];
            }
        }
    }

    /**
     * Runs once per tick: moves meterValue toward meterValue + meterDelta, raises the displayed
     * stats toward their targets, and leaves to screen 99 on confirm once everything has settled.
     */
    private static void updateMeter() {
        int decreasing = meterDeltaTotal < 0 ? 1 : 0;
        if (meterDelta != 0) {
            // move the meter a twentieth of the total change per tick
            int step = meterDeltaTotal / 20;
            // A total of 50 steps 2 per tick, and a total of -10 gives 0, so the step becomes -1.
            if (step == 0) {
                step = decreasing != 0 ? -1 : 1;
            }
            // The last step applies the exact remainder so the meter never overshoots; with 1 left
            // and a step of 2, the meter ends on the target.
            if (decreasing == 0 && meterDelta - step <= 0 || decreasing != 0 && meterDelta - step >= 0) {
                meterValue += meterDelta;
                meterDelta = 0;
            } else {
                meterValue += step;
                meterDelta -= step;
            }
        } else {
            // Settled is judged before this tick's increments below, so a stat that reaches its
            // target this tick only counts from the next tick.
            int settled = 1;
            for (int i = 0; i < 5; i++) {
                if (displayedStats[i] != targetStats[i]) {
                    settled = 0;
                }
            }
            if (settled != 0 && (keysPressed & 0x50020) != 0) {
                changeScreen(99);
            }
        }
        for (int i = 0; i < 5; i++) {
            // Displayed stats rise by 3 per tick and snap to the target when within 3 or above it;
            // 10 heading for 15 goes to 13, then to 15.
            if (displayedStats[i] + 3 >= targetStats[i]) {
                displayedStats[i] = targetStats[i];
            } else {
                displayedStats[i] += 3;
            }
        }
    }
}
