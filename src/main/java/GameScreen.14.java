import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one screen exists at a time. In the handle*Event methods, event 1
 * sets up, event 2 reads input each frame and event 3 draws; the store also uses event 4 to clear
 * flagW.
 */
public final class GameScreen extends GameBase implements Callback {
    static int level;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    private static TextRenderer[] hudSprites;
    public static Layer2[] sprites;
    private static Layer2[] fieldTiles;
    public static Vector messages;
    static int coins;
    private static int cooldown;
    private static Layer currentMap;
    private static Vector hasSavedGame;
    private static Actor cursorSprite;
    static Item[] entities;
    static Vector actionList;
    private static int animFrame2;
    private static int animTimer;
    private static int animStep;
    static boolean busy;
    static int checkpoint;
    private static Layer confirmHandler;
    private static Tile focusActor;
    static Layer backgroundMap;
    private static boolean actionPending;
    private static int actionMode;
    private static int actionStep;
    private static int actionResult;
    private static int hoverIndex;
    private static Layer leftBar;
    private static Layer bottomBar;
    private static String titleText;
    private static short[] revealSteps;
    private static boolean bossMode;
    private static boolean extraFlag;
    private static boolean flagS;
    private static boolean flagT;
    private static int altFocusIndex;
    private static Layer screenLayer;
    private static boolean flagW;
    private static short[] itemDurations;
    private static short[] costTable;
    private static boolean helpShown;
    public static int cameraX;
    public static int cameraY;
    private static int bonusTimer2;
    static int[][] roomTable;
    static byte[] bonusValues;
    private static int[][] altCostTable;
    public static int gameMode;
    private static int cursorRow;
    private static int selectedRow;
    private static int shakeX;
    private static Layer helpSprite;
    private static byte itemCount;
    private static short[] allItems;
    private static short[] visibleItems;
    private static short visibleCount;
    private static int itemCost;
    private static byte[][] tableThree;
    private static byte[][] tableThirty;
    private static byte[][] tableTwentyNine;
    private static byte[][] tableNine;
    private static byte[][] tableFour;
    private static byte[][] tableSix;
    private static byte[][] tableEight;

    /**
     * Draws the twelve-entry upgrade list, with a detail panel for the selected row.
     */
    private static void drawUpgradeList() {
        fonts[0].setPalette(0);
        fonts[0].drawText(GameBase.graphics, getString(193), 70, 23, 3);
        fonts[0].drawText(GameBase.graphics, getString(194), 263, 23, 3);
        int row = -1;
        // The scroll markers appear only when the mode has more than four slots. They are created
        // once and then reused.
        if (countSlots(gameMode) > 4) {
            if (leftBar == null) {
                leftBar = new Layer(hudSprites[1], 0, 0);
                bottomBar = new Layer(hudSprites[1], 0, 0);
            }
            leftBar.setSequence(1, -1);
            bottomBar.setSequence(3, -1);
            leftBar.setPosition(260, 15);
            bottomBar.setPosition(260, 158);
            leftBar.tick(1);
            leftBar.paint();
            bottomBar.tick(1);
            bottomBar.paint();
        }
        // Only entries that pass canUse take a row. Four rows from cursorRow are shown, 33 pixels
        // apart, and the method returns once a fifth would be reached. Entries 0 to 8 use frame
        // 112 + i and string 177 + i, while entries 9 to 11 use frames 54, 61 and 68.
        for (int i = 0; i < 12; i++) {
            if (canUse(gameMode, i)) {
                row++;
                if (row >= cursorRow) {
                    if (row >= cursorRow + 4) {
                        return;
                    }
                    if (row == selectedRow) {
                        fonts[0].setPalette(1);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    if (i < 9) {
                        int width = spriteBanks[1][4].frameWidth(i + 112);
                        // Frame 7 is drawn 6 pixels left of where the others go.
                        if (i == 7) {
                            spriteBanks[1][4].drawFrame(GameBase.graphics, i + 112, 50 + width / 2 - 6, 47 + (row - cursorRow) * 33 + 10, 0);
                        } else {
                            spriteBanks[1][4].drawFrame(GameBase.graphics, i + 112, 50 + width / 2, 47 + (row - cursorRow) * 33 + 10, 0);
                        }
                        fonts[0].drawText(GameBase.graphics, getString(i + 177), 190, 42 + (row - cursorRow) * 33 + 5, 10);
                        if (i > 6) {
                            // Entries 7 and 8 are labelled in tens, and entries 9 to 11 in
                            // twenties.
                            fonts[0].drawText(GameBase.graphics, "X 10", 58, 47 + (row - cursorRow) * 33, 6);
                        }
                    } else {
                        spriteBanks[1][4].frameWidth(54 + (i - 9) * 7);
                        spriteBanks[1][4].frameHeight(54 + (i - 9) * 7);
                        spriteBanks[1][4].drawFrame(GameBase.graphics, 54 + (i - 9) * 7, 35, 47 + (row - cursorRow) * 33 - 10, 0);
                        fonts[0].drawText(GameBase.graphics, "X 20", 58, 47 + (row - cursorRow) * 33, 6);
                        fonts[0].drawText(GameBase.graphics, getString(158), 190, 42 + (row - cursorRow) * 33 + 5, 10);
                    }
                    String label;
                    // Only the first six entries can show the locked text; the rest always show a
                    // price.
                    if (!isUnlocked(0, i) && i < 6) {
                        label = getString(45);
                    } else {
                        label = new StringBuffer().append(getString(116)).append(GameBase.formatNumber(getCost(gameMode, i), 0)).toString();
                    }
                    fonts[0].drawText(GameBase.graphics, label, 280, 42 + (row - cursorRow) * 33 + 5, 10);
                    if (row == selectedRow) {
                        if (i < 9) {
                            int height = spriteBanks[1][4].frameHeight(i + 112);
                            spriteBanks[1][4].drawFrame(GameBase.graphics, i + 112, 77, 210, 0);
                            fonts[0].setPalette(0);
                            for (int bar = 0; bar < 3; bar++) {
                                fonts[0].drawText(GameBase.graphics, getString(bar + 155), 195, 183 + bar * 17, 10);
                                int barWidth = spriteBanks[1][4].frameWidth(94);
                                spriteBanks[1][4].drawFrame(GameBase.graphics, 94, 200, 181 + bar * 17, 0);
                                // the clip width sets how much of the filled bar is shown
                                if (i == 6) {
                                    if (bar == 1) {
                                        // For entry 6 only the middle bar is partly filled
                                        // (12/16); its other two bars draw in full.
                                        GameBase.graphics.setClip(200, 0, barWidth * 12 / 16, 320);
                                    }
                                } else if (i < 6) {
                                    if (bonusValues[4 * (i - 2)] > 0) {
                                        fonts[0].drawText(GameBase.graphics, new StringBuffer().append(getString(212)).append(" ").append(bonusValues[4 * (i - 2)]).toString(), 50, 210 + height / 2, 1);
                                    }
                                    if (bar == 1) {
                                        // bonusValues holds four bytes per entry: a level shown as
                                        // a label, then the three bar values. Bar 1 is out of 16
                                        // and the others are out of 100. A value of 8 on a
                                        // 40-pixel bar clips to 8 * 40 / 16 = 20 pixels.
                                        GameBase.graphics.setClip(200, 0, bonusValues[4 * (i - 2) + bar + 1] * barWidth / 16, 320);
                                    } else {
                                        GameBase.graphics.setClip(200, 0, bonusValues[4 * (i - 2) + bar + 1] * barWidth / 100, 320);
                                    }
                                } else {
                                    switch (i) {
                                        case 7:
                                            if (bar == 1) {
                                                GameBase.graphics.setClip(200, 0, barWidth * 4 / 16, 320);
                                            } else if (bar == 2) {
                                                GameBase.graphics.setClip(200, 0, barWidth * 75 / 100, 320);
                                            } else {
                                                // 120 / 120 fills the bar completely.
                                                GameBase.graphics.setClip(200, 0, barWidth * 120 / 120, 320);
                                            }
                                            break;
                                        case 8:
                                            if (bar == 1) {
                                                GameBase.graphics.setClip(200, 0, barWidth * 3 / 16, 320);
                                            } else if (bar == 2) {
                                                GameBase.graphics.setClip(200, 0, barWidth * 55 / 100, 320);
                                            } else {
                                                GameBase.graphics.setClip(200, 0, barWidth * 40 / 120, 320);
                                            }
                                            break;
                                    }
                                }
                                // Frame 95 is the filled bar drawn over the empty frame 94, so
                                // only the clipped part of it shows.
                                spriteBanks[1][4].drawFrame(GameBase.graphics, 95, 200, 181 + bar * 17, 0);
                                // Restoring the full 320 x 240 clip after each bar keeps the next
                                // bar and later drawing from being cut off.
                                GameBase.graphics.setClip(0, 0, 320, 240);
                            }
                        } else {
                            int height = spriteBanks[1][4].frameHeight(54 + (i - 9) * 7);
                            spriteBanks[1][4].drawFrame(GameBase.graphics, 54 + (i - 9) * 7, 100, 193 - height / 2, 0);
                            spriteBanks[1][4].drawFrame(GameBase.graphics, 336, 160, 193, 0);
                            switch (i) {
                                case 9:
                                    spriteBanks[1][4].drawFrame(GameBase.graphics, 114, 220, 204, 0);
                                    spriteBanks[1][4].drawFrame(GameBase.graphics, 117, 250, 204, 0);
                                    break;
                                case 10:
                                    spriteBanks[1][4].drawFrame(GameBase.graphics, 115, 235, 204, 0);
                                    break;
                                case 11:
                                    spriteBanks[1][4].drawFrame(GameBase.graphics, 116, 235, 204, 0);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the three-entry list at 25 pixels per row, each entry with its price from
     * altCostTable.
     */
    private static void drawSelectionList() {
        int row = -1;
        for (int i = 0; i < 3; i++) {
            if (canUse(gameMode, i)) {
                row++;
                if (row >= cursorRow) {
                    if (row >= cursorRow + 4) {
                        break;
                    }
                    if (row == selectedRow) {
                        // The selector frame is drawn on both sides of the measured label width.
                        int x = 83 - hudSprites[1].frameWidth(9) / 2 - 1;
                        int y = 30 + row * 25;
                        hudSprites[1].drawFrame(GameBase.graphics, 9, x - 2, y, 0);
                        fonts[0].measure(getString(i + 159));
                        int tw = TextRenderer.lastWidth();
                        hudSprites[1].drawFrame(GameBase.graphics, 9, x + tw + hudSprites[1].frameWidth(9), y, 0);
                        fonts[0].setPalette(1);
                        if (i == 0) {
                            helpSprite.setSequence(24, -1);
                            helpSprite.getSprites().setPalette(0);
                            // shakeX depends on the selected entry: 4, 6 or 8.
                            shakeX = 4;
                        } else if (i == 1) {
                            helpSprite.setSequence(16, -1);
                            helpSprite.getSprites().setPalette(1);
                            shakeX = 6;
                        } else {
                            helpSprite.setSequence(8, -1);
                            helpSprite.getSprites().setPalette(2);
                            shakeX = 8;
                        }
                        spriteBanks[1][4].drawFrame(GameBase.graphics, i + 97, 160, 210, 0);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    fonts[0].drawText(GameBase.graphics, getString(i + 159), 83, 30 + row * 25, 6);
                    fonts[0].drawText(GameBase.graphics, new StringBuffer().append("$").append(altCostTable[i][1]).toString(), 202, 30 + row * 25, 6);
                }
            }
        }
        // With no usable entry, the help sprite is parked off-screen rather than left where it
        // was.
        if (row < 0) {
            helpSprite.setPosition(-100, -100);
        }
        // The animation advances only while unpaused, but it is still painted every frame.
        if (!GameBase.paused) {
            helpSprite.tick(1);
        }
        helpSprite.paint();
    }

    private static void drawAmountLabel(int amount, int y, int h) {
        setAnimation(0, 4);
        StringBuffer buffer = new StringBuffer().append(getString(116));
        drawString(0, buffer.append(GameBase.formatNumber(amount, 0)).toString(), 25, 3, 0);
    }

    private static void handleScreenEvent(int ev) {
        switch (ev) {
            case 1:
                openMenu(15, 1, false, null);
                setCursor(-1, 2);
                break;
            case 2:
                // Key 19 leaves only when altFocusIndex is 2.
                if (isKeyPressed(19) && altFocusIndex == 2) {
                    queueSound(1, 45, false);
                    changeState(5);
                }
                return;
            case 3:
                Graphics g = GameBase.graphics;
                runCommandGroup(g, 23);
                hudSprites[1].drawFrame(g, 5, 19, 10, 0);
                fonts[1].setPalette(0);
                fonts[1].drawText(g, getString(52), 160, 92, 3);
                fonts[0].setPalette(0);
                // The wrap data is kept in revealSteps and recomputed on each paint for a
                // 140-pixel width.
                revealSteps = measureText(fonts[0], getString(bonusTimer2), 140);
                fonts[0].drawWrappedText(g, getString(bonusTimer2), revealSteps, 160, 112, 0, 100, 17, 100);
                break;
        }
    }

    private static void updateFocusArrow() {
        if (focusActor != null) {
            backgroundMap.setSequence(1, -1);
            int offsetY = 0;
            if (focusActor instanceof Assets && ((Assets) focusActor).rider != null) {
                // Raises the arrow 15 pixels when the actor carries a rider, since 3840 / 256 = 15
                // in 8-bit fixed point.
                offsetY = -3840;
            }
            // positions are fixed-point with 8 fractional bits
            backgroundMap.setPosition(focusActor.x - cameraX >> 8, focusActor.y + offsetY - cameraY >> 8);
        }
    }

    /**
     * Only these six exact coin totals count. Any other value, including larger ones, returns
     * false.
     */
    private static boolean isSpecialStage() {
        switch (coins) {
            case 2010:
            case 3006:
            case 4009:
            case 5000:
            case 6010:
            case 7010:
                return true;
        }
        return false;
    }

    /**
     * Returns true only when every entity slot is empty, roomTable[0][0] is 0, and some level from
     * 0 to 4, other than 3 and the current one, has its flag byte set to 1.
     */
    static boolean isNextAvailable() {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                return false;
            }
        }
        if (roomTable[0][0] != 0) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (i != 3 && readByteAt(i + 46) == 1 && i != level) {
                return true;
            }
        }
        return false;
    }

    private static void handleWarpEvent(int ev) {
        switch (ev) {
            case 1:
                buildVisibleItems();
                break;
            case 2:
                // The confirmation is consumed once: the flags are reset before acting, so it runs
                // only on the frame it was raised.
                if (actionPending) {
                    actionPending = false;
                    actionResult = 0;
                    actionStep = 1;
                    if (actionMode == 1) {
                        int index = hoverIndex;
                        int target = level;
                        // Only codes 138, 139 and 142 change the target level, to 0, 1 and 4. Any
                        // other code keeps the current level.
                        switch (visibleItems[index]) {
                            case 138:
                                target = 0;
                                break;
                            case 139:
                                target = 1;
                                break;
                            case 142:
                                target = 4;
                                break;
                        }
                        startMode(19, target);
                        // The price charged is itemCost, which only the paint pass (event 3) sets,
                        // for the hovered row. A paint must therefore run after the cursor moves
                        // and before a confirm. The new balance is also kept as checkpoint.
                        checkpoint = CountdownTimer.money -= itemCost;
                        restoreFromState();
                        // Saving after the deduction makes the spent money persist together with
                        // the level change.
                        writeRecordStore(true);
                    }
                    setCursor(0, 2);
                    break;
                }
                handleMenuInput();
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    changeState(19);
                }
                return;
            case 3:
                Graphics g = GameBase.graphics;
                g.setColor(0);
                GameBase.fillRect(g, 0, 0, 320, 240);
                hudSprites[1].drawFrame(g, 32, 4, 5, 0);
                fonts[0].setPalette(0);
                short[] lines = fonts[0].wrapText(getString(209), 280, 240);
                fonts[0].drawTextBlock(g, getString(209), lines, 160, 50, 0, 10, 3);
                // The listing stops at the array end or at the first zero code.
                for (int i = 0; i < visibleItems.length && visibleItems[i] != 0; i++) {
                    if (hoverIndex == i) {
                        fonts[0].measure(getString(visibleItems[i]));
                        hudSprites[1].frameWidth(9);
                        fonts[0].setPalette(1);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    int price = 100;
                    switch (visibleItems[i]) {
                        case 138:
                            // The price is 100 per level of distance. From level 3, code 138 costs
                            // 300 and code 139 costs 200.
                            price = 100 * level;
                            break;
                        case 139:
                            price = 100 * GameBase.abs(level - 1);
                            break;
                        case 142:
                            price = 100 * GameBase.abs(level - 4);
                            break;
                        default:
                            // Rows other than these three keep a price of 100. itemCost is set to
                            // 100 here even for rows that aren't hovered, and is then replaced
                            // when the hovered row is drawn.
                            itemCost = 100;
                            break;
                    }
                    if (hoverIndex == i) {
                        itemCost = price;
                    }
                    fonts[0].drawText(g, getString(visibleItems[i]), 110, 105 + i * 40, 3);
                    TextRenderer font = fonts[0];
                    StringBuffer buffer = new StringBuffer().append(getString(116));
                    font.drawText(g, buffer.append(GameBase.formatNumber(price, 0)).toString(), 235, 105 + i * 40, 3);
                }
                break;
        }
    }

    private static void buildVisibleItems() {
        visibleCount = 0;
        // Copies itemCount codes, but the filter then walks all of allItems, so allItems must be
        // at least itemCount long.
        System.arraycopy(ConstantTables.codeGroups[16], 0, allItems, 0, itemCount);
        short first = ConstantTables.codeGroups[16][0];
        for (int i = 0; i < allItems.length; i++) {
            // Byte 46 + offset is the per-level flag that isNextAvailable also reads. Entries
            // whose flag isn't 1, or that lead to the current level, are zeroed, so 0 cannot serve
            // as an item code.
            if (readByteAt(46 + allItems[i] - first) == 1 && allItems[i] - first != level) {
                visibleCount++;
            } else {
                allItems[i] = 0;
            }
        }
        // The first pass only counts, so the array is sized exactly. The second pass copies the
        // remaining codes in order.
        visibleItems = new short[visibleCount];
        visibleCount = 0;
        for (int i = 0; i < allItems.length; i++) {
            if (allItems[i] != 0) {
                visibleItems[visibleCount++] = allItems[i];
            }
        }
        openMenu(16, 0, true, visibleItems);
        setCursor(0, 2);
    }

    private static void handleStoreEvent(int ev) {
        switch (ev) {
            case 1:
                Layer.clearAll(0);
                // flagW chooses between resuming the existing view and showing string 14 afresh.
                // Event 4 clears it.
                if (flagW) {
                    Device.resume();
                    break;
                } else {
                    Device.show(getString(14), 0);
                    return;
                }
            case 2:
                int keyCode;
                // Several raw keys collapse onto one code, and unlisted keys pass 0.
                switch (GameBase.getLastKey()) {
                    case 1:
                    case 8:
                        keyCode = 21;
                        break;
                    case 2:
                    case 14:
                        keyCode = 32;
                        break;
                    case 3:
                    case 10:
                        keyCode = 23;
                        break;
                    case 4:
                    case 12:
                        keyCode = 24;
                        break;
                    case 5:
                    case 11:
                    case 18:
                        keyCode = 25;
                        break;
                    case 19:
                        keyCode = 26;
                        break;
                    default:
                        keyCode = 0;
                        break;
                }
                if (Device.handleKey(keyCode)) {
                    // When helpShown is set, completion goes through startMode(4) and clears the
                    // flag; otherwise it uses changeState(4).
                    if (helpShown) {
                        helpShown = false;
                        startMode(4, -1);
                        break;
                    } else {
                        changeState(4);
                    }
                }
                return;
            case 3:
                Device.paint(GameBase.graphics);
                return;
            case 4:
                flagW = false;
                break;
        }
    }

    private static void handleHelpEvent(int ev) {
        switch (ev) {
            case 1:
                Layer.clearAll(0);
                setCursor(0, -1);
                break;
            case 2:
                // Any of keys 18, 11 or 5 moves to state 17.
                if (isKeyPressed(18)) {
                    changeState(17);
                } else if (isKeyPressed(11)) {
                    changeState(17);
                } else if (isKeyPressed(5)) {
                    changeState(17);
                }
                return;
            case 3:
                GameBase.setFillColor(0);
                GameBase.fillArea(0, 0, 320, 240);
                setAnimation(1, 1);
                String title = getString(124).toUpperCase();
                short[] lines = measureText(fonts[1], title, 300);
                fonts[1].drawWrappedText(GameBase.graphics, title, lines, 160, 120, 0, lines[0], 3, -1);
                break;
        }
    }

    // returns the value paired with id in the table for the given resource, or -1
    private static int findTableValue(int id, String file) {
        byte[][] table = null;
        // Unknown resource names return -1 without a search.
        if (file.equals("/3")) {
            table = tableThree;
        } else if (file.equals("/4")) {
            table = tableFour;
        } else if (file.equals("/6")) {
            table = tableSix;
        } else if (file.equals("/8")) {
            table = tableEight;
        } else if (file.equals("/9")) {
            table = tableNine;
        } else if (file.equals("/29")) {
            table = tableTwentyNine;
        } else if (file.equals("/30")) {
            table = tableThirty;
        }
        if (table == null) return -1;
        for (int i = 0; i < table.length; i++) {
            // The first row with a matching id wins. Ids are compared against signed bytes, so ids
            // outside -128 to 127 never match, and a stored -1 reads the same as not found.
            if (table[i][0] == id) {
                return table[i][1];
            }
        }
        return -1;
    }
}
