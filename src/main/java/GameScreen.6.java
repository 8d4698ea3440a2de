import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All game-screen state is static. Each run*State method drives one menu screen through set-up,
 * update, draw and release steps.
 */
public final class GameScreen extends GameBase implements Callback {
    static int level;
    static int activeSlot = -1;
    static int lastState = -1;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    private static TextRenderer[] hudSprites;
    public static Layer2[] sprites;
    private static int animTick;
    private static Tile[] bgSprites;
    public static Layer2[] sprites2;
    public static Actor[] actorsB;
    public static Layer2[] bgLayers;
    public static int bgCount;
    static CountdownTimer player;
    private static int cellCols;
    private static int nextScene;
    static int selectedIndex;
    private static int activeIndex;
    private static int outroTimer;
    private static int flashTicks;
    static int coins;
    private static Layer currentMap;
    private static Vector actorsB2;
    private static Vector actorsC;
    private static Vector actorsI;
    static boolean autoSave2;
    static Vector actionList;
    private static boolean active;
    static boolean hardMode;
    static int dialogTotal;
    static int dialogIndex;
    static boolean busy;
    static int chosenIndex;
    private static int lastSelected;
    private static int pendingEventId;
    static int checkpoint;
    static Layer backgroundMap;
    private static boolean needsRedraw;
    private static boolean afterTrade;
    private static boolean actionPending;
    private static int dialogState;
    private static int dialogType;
    private static String dialogText;
    private static int actionMode;
    private static boolean flagH;
    private static int textWidth;
    private static short[] mapData;
    private static boolean flagI;
    private static int actionStep;
    private static int actionResult;
    private static int activeSprite2;
    private static int lastIndex2;
    private static int hoverIndex;
    private static int[] flags;
    private static short[] menuItems;
    private static int scrollOffset;
    private static int scrollPos;
    private static int scrollVel;
    private static Layer leftBar;
    private static Layer bottomBar;
    private static boolean flagJ;
    private static String titleText;
    private static short[] revealSteps;
    private static int activeTextIndex;
    private static boolean dialogOpen;
    private static char[] charBuffer;
    private static boolean hasReward;
    private static boolean fadingIn;
    private static boolean bossMode;
    private static boolean resultFlag;
    private static boolean flagS;
    private static int pendingMenu;
    private static int menuId;
    private static int subState;
    private static int subSubState;
    private static int nextAction;
    private static Layer subPanel;
    private static Layer infoPanel;
    private static Layer mainPanel;
    private static boolean flagW;
    private static int endingMode;
    private static short levelIndex;
    private static int[] itemCounts;
    private static String footerText;
    private static int lastMode;
    private static boolean autoSave;
    private static PagedTextView dialogBox;
    private static boolean flagAC;
    private static boolean debugOverlay;
    private static int[][] cheatKeys;
    private static int[] keyProgress;
    private static String[] cheatNames;
    private static int[] cheatStates;
    private static int debugCursor;
    private static String[] debugLabels;
    private static long[] frameTimesA;
    private static long[] frameTimesB;
    private static long profileStart;
    private static long frameCounter2;
    private static boolean resetLog;
    private static int activeIndex2;
    private static short[] itemDurations;
    private static boolean helpShown;
    private static boolean autoAttack;
    static int currentScreen;
    private static int bonusTimer2;
    private static int lastSpriteX;
    static int[][] roomTable;

    /**
     * stateId 1 sets up the screen, 2 runs once per tick, 3 draws and 4 releases. The other
     * run*State methods follow the same steps.
     */
    private static void runStateStep(int stateId) {
        outer: switch (stateId) {
            case 1:
                if (Device.isPaused()) {
                    final int mode = 2;
                    startScene(2, 1, false, null);
                } else if (Device.isConnected()) {
                    final int mode = 1;
                    startScene(1, 1, false, null);
                } else {
                    final int mode = 0;
                    startScene(0, 1, false, null);
                }
                // The panels are built on first entry and after clearPanels has nulled them;
                // otherwise the existing panels are reused.
                if (mainPanel == null) {
                    mainPanel = new Layer(hudSprites[0], 0, 0);
                    subPanel = new Layer(hudSprites[0], 0, 0);
                    infoPanel = new Layer(spriteBanks[1][22], 0, 0);
                }
                leftBar.setFrame(1, -1);
                bottomBar.setFrame(3, -1);
                setSubState(1);
                // The first menu entry becomes action 54, which starts mode 19 at the current
                // level, when flagJ is clear and byte 11 is not -1. Otherwise it becomes action
                // 150, which starts mode 19 at level 0 and requests a redraw. Action 24 below uses
                // the same test.
                if (!flagJ && readByteAt(11) != -1) {
                    menuItems[0] = (short) 54;
                } else {
                    menuItems[0] = (short) 150;
                }
                GameBase.flushFrame();
                break;
            case 2: {
                // advance each cheat key sequence; a wrong key restarts it
                int fired = -1;
                // Each cheat sequence keeps its own position in keyProgress. A position advances
                // only while the next expected key is down, and goes back to 0 when some other key
                // is polled. Ticks with no key keep the progress. On completion the position wraps
                // to 0, so keyProgress[i] always stays a valid index into cheatKeys[i].
                for (int i = 0; i < cheatKeys.length; i++) {
                    int key;
                    if (GameBase.isKeyDown(key = cheatKeys[i][keyProgress[i]])) {
                        keyProgress[i]++;
                        if (keyProgress[i] >= cheatKeys[i].length) {
                            fired = i;
                            keyProgress[i] = 0;
                        }
                    } else if (GameBase.pollKey() != -1) {
                        keyProgress[i] = 0;
                    }
                }
                // If several sequences complete on the same tick, the last one in array order
                // wins. Only sequence 0 has an effect, and it toggles the debug overlay.
                switch (fired) {
                    case 0:
                        debugOverlay = !debugOverlay;
                        break;
                    default:
                        break;
                }
                if (actionPending) {
                    if (!actionPending) {
                        break;
                    }
                    // This acknowledges the pending dialog by clearing the flag, zeroing the
                    // result and setting the step to 1. A confirmed dialog 17 saves the setup. A
                    // confirmed dialog 20 resets, saves and starts mode 19 at level 0.
                    actionPending = false;
                    actionResult = 0;
                    actionStep = 1;
                    if (dialogType != 17 || actionMode != 1) {
                        if (dialogType == 20 && actionMode == 1) {
                            resetAndSave(true);
                            autoSave = true;
                            startMode(19, 0);
                        }
                        break;
                    }
                    GameBase.saveSetup();
                } else {
                    switch (subState) {
                        case 0:
                            updateMenu();
                            break;
                        case 1:
                            if (mainPanel.isDone()) {
                                setCursor(0, -1);
                                setSubState(2);
                            }
                            break;
                        case 2: {
                            // ease the scroll position towards its target
                            int step = -6656 - scrollPos;
                            int vel = scrollVel;
                            int s = step;
                            scrollVel = (vel + step * 10 / 100) * 70 / 100;
                            scrollPos += scrollVel;
                            // From 5120 the first tick gives velocity (0 + -11776*10/100)*70/100 =
                            // -823 and scrollPos 4297. Integer division truncates towards zero, so
                            // velocity becomes 0 once |vel + step/10| drops below 2. That can
                            // leave scrollPos a few units away from -6656 when the menu goes idle.
                            if (scrollVel == 0) {
                                setSubState(0);
                            }
                        }
                            break;
                        case 3:
                            switch (subSubState) {
                                case 0:
                                    if (nextAction != -1) {
                                        int action;
                                        switch (action = nextAction) {
                                            case 23:
                                                autoSave = true;
                                                setPendingMenu(10);
                                                break;
                                            case 24:
                                                if (!flagJ && readByteAt(11) != -1) {
                                                    beginSetup(20, 0, true);
                                                    setCursor(0, 2);
                                                    afterTrade = true;
                                                    break;
                                                }
                                                autoSave = true;
                                                startMode(19, 0);
                                                break;
                                            case 26:
                                                flagW = false;
                                                setPendingMenu(17);
                                                break;
                                            case 30:
                                                setPendingMenu(7);
                                                break;
                                            case 31:
                                                setPendingMenu(6);
                                                break;
                                            case 37:
                                                setPendingMenu(12);
                                                break;
                                            case 39:
                                                beginSetup(17, 0, true);
                                                setCursor(0, 2);
                                                afterTrade = true;
                                                break;
                                            case 54:
                                                autoSave = true;
                                                startMode(19, level);
                                                break;
                                            case 150:
                                                autoSave = true;
                                                startMode(19, 0);
                                                needsRedraw = true;
                                                break;
                                            case 151:
                                                flagW = true;
                                                setPendingMenu(17);
                                                break;
                                            default:
                                                break;
                                        }
                                        nextAction = -1;
                                    }
                                    // subState is set directly rather than through setSubState, so
                                    // mainPanel does not restart its animation and the cursor
                                    // stays as it is. subState 1 then waits for mainPanel to
                                    // finish before the scroll-in of subState 2.
                                    subState = 1;
                                    break;
                                case 1:
                                    // break outer leaves the whole state switch, not just this
                                    // case. Once subPanel is past frame 2, scrollOffset grows by
                                    // 45 per tick until the animation ends. The tick after that
                                    // resets subSubState to 0, where the captured action is
                                    // dispatched.
                                    if (subPanel.isDone()) {
                                        subSubState = 2;
                                        // subSubState 2 only returns to 0 on the next tick, which
                                        // delays dispatch by one tick after the animation.
                                        break outer;
                                    }
                                    if (subPanel.currentFrame() > 2) {
                                        scrollOffset += 45;
                                        break outer;
                                    }
                                    break;
                                case 2:
                                    subSubState = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
                break;
            case 3: {
                Graphics screen = GameBase.screenGraphics;
                Tile.draw(mainPanel, 0, 0);
                int visible = 1;
                switch (subState) {
                    case 0:
                        // scrollPos >> 8 turns the fixed-point position into pixels.
                        drawMeter(screen, 180, 120, scrollPos >> 8, 130, 10, 1);
                        break;
                    case 1:
                        visible = 0;
                        break;
                    case 3:
                        drawMeter(screen, 180, 120, scrollPos >> 8, 130, 10, 2);
                        break;
                    default:
                        break;
                }
                // visible is 0 only in subState 1, which hides the meter and entries while
                // mainPanel plays. The clip keeps them between y 30 and 210.
                if (visible != 0) {
                    screen.setClip(0, 30, 320, 180);
                    drawMeter(screen, 180, 120, scrollPos >> 8, 130, 10, 0);
                    drawMenuEntries(screen);
                }
                if (subState == 0) {
                    Tile.draw(leftBar, 263, 48);
                    Tile.draw(bottomBar, 263, 213);
                }
                // The overlay shows the free and total size of the record store "WWG". The break
                // inside try leaves the whole switch.
                if (debugOverlay) {
                    fillRect(screen, 0, 0, 0, 150, 20);
                    try {
                        RecordStore store = RecordStore.openRecordStore("WWG", true);
                        screen.setColor(255);
                        screen.drawString(new StringBuffer().append(store.getSizeAvailable()).append("/").append(store.getSize()).toString(), 0, 0, 0);
                        break;
                    } catch (Exception ex) {
                    }
                }
            }
                break;
            case 4:
                // The panels are released only when the next menu is 18. Other menu changes keep
                // them, so step 1 reuses them.
                if (pendingMenu == 18) {
                    clearPanels();
                }
                break;
            default:
                break;
        }
    }

    private static void setSubState(int state) {
        switch (state) {
            case 1:
                mainPanel.play(3, 1, true);
                break;
            case 2:
                scrollOffset = 0;
                scrollVel = 0;
                scrollPos = 5120;
                leftBar.setFrame(1, -1);
                bottomBar.setFrame(3, -1);
                infoPanel.play(0, 1, true);
                break;
            case 3:
                // An action is captured only from the idle menu (subState 0); from any other state
                // the call returns before the cursor or subState change. subState is assigned
                // last, so this check sees the state being left.
                if (subState != 0) {
                    return;
                }
                scrollOffset = 0;
                subSubState = 1;
                // The action id comes from the hovered entry and is dispatched later, in
                // subSubState 0 of runStateStep, after the subPanel animation has played.
                nextAction = menuItems[hoverIndex];
                subPanel.play(2, 1, true);
                break;
            default:
                break;
        }
        final int flag;
        // Only idle state 0 shows cursor 0; every other state hides it with -1.
        if ((flag = state == 0 ? 1 : 0) != 0) {
            setCursor(0, -1);
        } else {
            setCursor(-1, -1);
        }
        subState = state;
    }

    private static void clearPanels() {
        if (hudSprites[0] != null) {
            hudSprites[0] = null;
        }
        if (mainPanel != null) {
            mainPanel = null;
        }
        if (subPanel != null) {
            subPanel = null;
        }
        if (infoPanel != null) {
            infoPanel = null;
        }
    }

    private static void runMenuState(int step) {
        switch (step) {
            case 1: {
                // The activeIndex2 > -1 guard keeps -1 from being used as an index into
                // itemDurations.
                if (activeIndex2 > -1 && !hasPendingEvents() && itemDurations[activeIndex2] == 1256) {
                    saveState();
                }
                CountdownTimer.lastTick = -1L;
                if (menuId == 20) {
                    endingMode = 20;
                } else if (menuId == 19) {
                    endingMode = 19;
                    lastState = -1;
                }
                // Menus 6, 7, 21 and 22 skip Layer.setVisible(0).
                if (menuId != 6 && menuId != 7 && menuId != 21 && menuId != 22) {
                    Layer.setVisible(0);
                }
                final int slot = 3;
                startScene(3, 1, false, null);
                int found;
                outer:
                {
                    // found is 1 only when events are pending and some roomTable row holds the
                    // current level in column 3.
                    if (hasPendingEvents()) {
                        for (int i = 0; i < roomTable.length; i++) {
                            if (roomTable[i][3] == level) {
                                found = 1;
                                break outer;
                            }
                        }
                    }
                    found = 0;
                }
                if (found == 0) {
                    for (int i = 0; i < menuItems.length; i++) {
                        // Ids with bit 16384 set are variants of the id without that bit: 16443 &
                        // ~16384 = 59 and 16436 & ~16384 = 52. When the condition holds, clearing
                        // the bit turns such an entry into the plain id. When it does not hold,
                        // each entry already holding the plain id gets bit 8192 in flags at the
                        // same index.
                        if (menuItems[i] == (short) 59) {
                            flags[i] |= 8192;
                        }
                    }
                } else {
                    for (int i = 0; i < menuItems.length; i++) {
                        if (menuItems[i] == (short) 16443) {
                            menuItems[i] &= -16385;
                        }
                    }
                }
                // bonusTimer2 above zero restores entry 52 from 16436; otherwise entries holding
                // 52 are flagged with 8192.
                if (bonusTimer2 <= 0) {
                    for (int i = 0; i < menuItems.length; i++) {
                        if (menuItems[i] == (short) 52) {
                            flags[i] |= 8192;
                        }
                    }
                } else {
                    for (int i = 0; i < menuItems.length; i++) {
                        if (menuItems[i] == (short) 16436) {
                            menuItems[i] &= -16385;
                        }
                    }
                }
                startFadeIn(0);
                setCursor(0, 2);
                if (menuId == 20 && afterTrade) {
                    afterTrade = false;
                }
            }
            break;
            case 2:
                if (actionPending) {
                    actionPending = false;
                    actionResult = 0;
                    actionStep = 1;
                    int found = 0;
                    // A confirmed dialog 17 saves the setup and runs processUpdates. A busy flag
                    // with a positive player amount is then cleared and the state saved. A
                    // confirmed dialog 57 starts mode 4. Any other result only restores the
                    // cursor.
                    if (dialogType == 17 && actionMode == 1) {
                        GameBase.saveSetup();
                        found = 1;
                    } else if (dialogType == 57 && actionMode == 1) {
                        final int slot = 4;
                        startMode(4, -1);
                        break;
                    }
                    if (found != 0) {
                        processUpdates();
                        if (busy && ((Actor) player).amount > 0) {
                            busy = false;
                            saveState();
                            break;
                        }
                        break;
                    }
                    setCursor(0, 2);
                    break;
                }
                updateMenu();
                if (keyPressed(18)) {
                    updateItems();
                }
                if (keyPressed(19)) {
                    queueSound(1, 45, false);
                    // Back returns to menu 20 or 19 only when endingMode names one of them; for
                    // any other value only the sound plays.
                    if (endingMode == 20) {
                        setPendingMenu(20);
                        break;
                    }
                    if (endingMode == 19) {
                        setPendingMenu(19);
                        break;
                    }
                }
                break;
            case 3: {
                Graphics screen;
                drawHeader(screen = GameBase.screenGraphics, 0, 80, -1);
                fonts[1].setStyle(0);
                fonts[1].drawText(screen, getString(51), 160, 10, 17);
                runCommandGroup(screen, 3);
            }
            break;
            case 4:
                GameBase.resetLevel();
                hoverIndex = 0;
                break;
            default:
                break;
        }
    }

    private static void runItemState(int step) {
        switch (step) {
            case 1:
                // menuItems now refers to the shared table itself, so any later write through
                // menuItems changes ConstantTables.codeGroups[13].
                menuItems = ConstantTables.codeGroups[13];
                // This counts the id pairs after the first entry; with 49 entries it is (49 - 1)
                // >> 1 = 24.
                lastIndex2 = (menuItems.length - 1) >> 1;
                levelIndex = (short) 0;
                showItemText(0, menuItems[2 + (levelIndex << 1)]);
                setCursor(-1, 2);
                break;
            case 2:
                if (menuId == 4) {
                    playTrack(0, false);
                }
                if (keyPressed(10) || keyPressed(3)) {
                    queueSound(1, 46, false);
                    // levelIndex wraps within 0..23 in both directions. The text id is read from
                    // menuItems[2 + 2*levelIndex], so levelIndex 5 reads entry 12. The table
                    // therefore needs at least 49 entries and itemCounts at least 24.
                    levelIndex = (short) (levelIndex - 1);
                    if (levelIndex < 0) {
                        levelIndex = 23;
                    }
                    showItemText(0, menuItems[2 + (levelIndex << 1)]);
                }
                if (keyPressed(12) || keyPressed(4)) {
                    queueSound(1, 46, false);
                    levelIndex = (short) (levelIndex + 1);
                    if (levelIndex >= 24) {
                        levelIndex = 0;
                    }
                    showItemText(0, menuItems[2 + (levelIndex << 1)]);
                }
                if (keyPressed(19)) {
                    queueSound(1, 45, false);
                    if (menuId == 4) {
                        setPendingMenu(4);
                        break;
                    }
                    setPendingMenu(5);
                    break;
                }
                break;
            case 3: {
                Graphics screen;
                runCommandGroup(screen = GameBase.screenGraphics, 23);
                runCommandGroup(screen, 5);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The first parameter is ignored. Text always goes to font 0, and the count for the current
     * levelIndex is reset to 0.
     */
    private static void showItemText(int unused, int id) {
        activeTextIndex = 0;
        footerText = getString(id);
        fonts[activeTextIndex].setStyle(0);
        fonts[activeTextIndex].setText(footerText);
        itemCounts[levelIndex] = 0;
    }

    private static void runModeState(int step) {
        switch (step) {
            case 1:
                if (menuId == 4 || menuId == 5) {
                    // lastMode keeps the last of menus 4 or 5, so entering from any other menu
                    // reuses the previous scene and back target.
                    lastMode = menuId;
                }
                if (lastMode == 4) {
                    final int mode = 4;
                    startScene(4, 1, false, null);
                } else {
                    final int mode = 5;
                    startScene(5, 1, false, null);
                }
                setCursor(0, 2);
                if (lastMode == 4) {
                    // When the test fails, entry 0 gets bit 8192 and the hover moves to entry 1.
                    if (!flagJ && readByteAt(11) != -1) {
                        flags[0] &= -8193;
                    } else {
                        flags[0] |= 8192;
                        hoverIndex = 1;
                    }
                }
                if (lastMode == 4) {
                    final int mode = 0;
                    Layer.setEnabled(0);
                }
                break;
            case 2:
                setCursor(0, 2);
                if (actionPending) {
                    actionPending = false;
                    actionResult = 0;
                    actionStep = 1;
                    // A confirmed dialog 49 resets and saves, then opens string 50 in font 1,
                    // wrapped to screenWidth - 40. textWidth is the line height times mapData[0].
                    // Entry 0 is then flagged and the hover moves to 1, as in step 1 when the test
                    // fails.
                    if (dialogType == 49 && actionMode == 1) {
                        resetAndSave(true);
                        String text = getString(50);
                        activeSprite2 = 1;
                        dialogState = 0;
                        dialogType = -1;
                        dialogText = text;
                        mapData = measureText(fonts[activeSprite2], dialogText, Callback.screenWidth - 40);
                        fonts[activeSprite2].setText(dialogText);
                        textWidth = TextRenderer.lineHeight() * mapData[0];
                        flagI = true;
                        actionMode = 2;
                        afterTrade = true;
                        flags[0] |= 8192;
                        hoverIndex = 1;
                    }
                    setCursor(0, -1);
                    break;
                }
                updateMenu();
                if (keyPressed(19)) {
                    queueSound(1, 45, false);
                    if (lastMode == 4) {
                        setPendingMenu(4);
                        break;
                    }
                    setPendingMenu(5);
                    break;
                }
                break;
            case 3: {
                Graphics screen;
                drawHeader(screen = GameBase.screenGraphics, 4, 65, 30);
                runCommandGroup(screen, 3);
            }
            break;
            default:
                break;
        }
    }

    private static void runLevelState(int step) {
        switch (step) {
            case 1: {
                final int mode = 7;
                startScene(7, 1, false, null);
                if (hasReward) {
                    hoverIndex = 1;
                }
                setCursor(-1, 2);
            }
            break;
            case 2:
                updateMenu();
                if (keyPressed(19)) {
                    queueSound(1, 45, false);
                    setPendingMenu(7);
                    break;
                }
                break;
            case 3: {
                Graphics screen;
                drawHeader(screen = GameBase.screenGraphics, 0, 90, 10);
            }
            break;
            default:
                break;
        }
    }

    private static void runSaveState(int step) {
        switch (step) {
            case 1: {
                final int mode = 8;
                startScene(8, 1, false, null);
                setCursor(0, 2);
                if (autoSave2) {
                    hoverIndex = 1;
                }
            }
            break;
            case 2:
                updateMenu();
                if (keyPressed(19)) {
                    queueSound(1, 45, false);
                    setPendingMenu(7);
                    break;
                }
                break;
            case 3: {
                Graphics screen;
                drawHeader(screen = GameBase.screenGraphics, 0, 64, 34);
                runCommandGroup(screen, 3);
            }
            break;
            default:
                break;
        }
    }

    private static void runTutorialState(int step) {
        switch (step) {
            case 1: {
                final int mode = 9;
                startScene(9, 1, false, null);
                setCursor(0, 2);
                // For ids 138 to 140, frame 8 is set only on actors that are found, but all three
                // ids are marked active.
                for (int i = 0; i < 3; i++) {
                    int id = i + 138;
                    int one = 1;
                    int idCopy = id;
                    int index;
                    if ((index = findActorIndex(id)) >= 0) {
                        setActorFrame(index, 8, true);
                    }
                    int slot = i;
                    int currentLevel = level;
                    setActive(i + 138, true);
                }
            }
            break;
            case 2:
                updateMenu();
                if (keyPressed(19)) {
                    queueSound(1, 45, false);
                    setPendingMenu(4);
                    break;
                }
                break;
            case 3: {
                drawHeader(GameBase.screenGraphics, 4, 64, 107);
                runCommandGroup(GameBase.screenGraphics, 3);
            }
            break;
            case 4:
                if (pendingMenu == 18) {
                    clearPanels();
                }
                break;
            default:
                break;
        }
    }

    private static void enterState() {
        switch (menuId) {
            case 5:
                if (17 == currentScreen) {
                    setScreenState(0, 0, 0);
                    break;
                }
                break;
            case 18: {
                boolean flag;
                // Levels 5 to 7 clear hardMode; every other level sets it.
                switch (level) {
                    case 5:
                    case 6:
                    case 7:
                        flag = false;
                        break;
                    default:
                        flag = true;
                        break;
                }
                hardMode = flag;
                flagJ = false;
                lastSelected = -1;
                // The pending event is used once. The player, or the actor linked to it when there
                // is one, moves to that sprite's position. The id goes back to -1 even when no
                // sprite is found.
                if (pendingEventId != -1) {
                    Layer2 sprite;
                    if ((sprite = getSpriteAt(pendingEventId)) != null) {
                        Actor actor;
                        (actor = player.linked == null ? player : player.linked).moveTo(sprite.posX, sprite.posY);
                    }
                    pendingEventId = -1;
                }
                cancelPendingItem();
                resetCamera();
                CountdownTimer.running = false;
                dialogOpen = true;
                flashTicks = 0;
                updateMusicChoice();
            }
            break;
            default:
                break;
        }
        outroTimer = 0;
        autoAttack = false;
        setCursor(-2, -1);
        // When lastSpriteX is zero or below, the screen fades out and active is left as it was.
        if (lastSpriteX <= 0) {
            startFadeOut(0);
            return;
        }
        active = true;
    }

    private static void runDialogState(int step) {
        switch (step) {
            case 1: {
                String text = getString(110);
                titleText = text;
                String version = GameBase.midlet.getAppProperty("MIDlet-Version");
                String source = text;
                String[] args = {version};
                String src = text;
                String result = "";
                int index;
                // replace each three-character '%' placeholder, whose last character is an argument index
                String finalText;
                // Text without any '%' is used unchanged.
                if ((index = src.indexOf('%')) < 0) {
                    finalText = src;
                } else {
                    int start = 0;
                    int pos = 0;
                    int digit;
                    do {
                        // A placeholder is three characters: '%', any character, then a digit that
                        // indexes args. With args[0] = "X", "A%s0B" becomes "AXB". A '%' without a
                        // digit in the third place stays in the text, because start does not move
                        // past it.
                        if ((pos = src.indexOf('%', pos)) >= 0 && pos != src.length() - 1) {
                            if ((digit = src.charAt(pos + 2) - 48) >= 0 && digit <= 9) {
                                String head = new StringBuffer().append(result).append(src.substring(start, pos)).toString();
                                result = new StringBuffer().append(head).append(args[digit]).toString();
                                pos = start = pos + 3;
                            } else {
                                pos++;
                            }
                        } else {
                            // After the last placeholder, the rest of the text from start is
                            // appended, and pos = -1 ends the loop.
                            result = new StringBuffer().append(result).append(src.substring(start)).toString();
                            pos = -1;
                        }
                    } while (pos >= 0);
                    finalText = result;
                }
                titleText = finalText;
                if (helpShown) {
                    setCursor(-1, 5);
                } else {
                    setCursor(-1, 2);
                }
                activeTextIndex = 0;
                fonts[activeTextIndex].setText(titleText);
                revealSteps = measureText(fonts[activeTextIndex], titleText, Callback.OptionsScreen);
                if (helpShown) {
                    resetCursor();
                    resetPaging();
                }
                if (dialogBox == null) {
                    dialogBox = new PagedTextView();
                }
                // The box is Callback.OptionsScreen wide and centred on the 320-pixel screen by
                // (320 - width) / 2.
                dialogBox.init(titleText, (320 - Callback.OptionsScreen) / 2, 50, 18, Callback.OptionsScreen, Callback.panelHeight, fonts[activeTextIndex], true, false);
            }
            break;
            case 2:
                if (keyPressed(19)) {
                    queueSound(1, 45, false);
                    // With help shown, back goes to menu 24 when save data exists. Otherwise it
                    // clears helpShown and starts mode 4 directly.
                    if (helpShown) {
                        if (Device.hasSaveData()) {
                            setPendingMenu(24);
                        } else {
                            helpShown = false;
                            final int slot = 4;
                            startMode(4, -1);
                        }
                    } else {
                        setPendingMenu(4);
                    }
                }
                // The scroll value is 1 when hasItem(8, 0) or hasItem(1, 0) holds, 5 when
                // hasItem(14, 0) or hasItem(2, 0) holds, and 3 otherwise. The first test wins.
                int pick = 3;
                if (hasItem(8, 0) || hasItem(1, 0)) {
                    pick = 1;
                } else if (hasItem(14, 0) || hasItem(2, 0)) {
                    pick = 5;
                }
                dialogBox.scroll(pick);
                break;
            case 3: {
                Graphics screen;
                (screen = GameBase.screenGraphics).setColor(0);
                GameBase.fillArea(0, 0, 320, 240);
                runCommandGroup(screen, 9);
            }
            break;
            case 4:
                // dialogBox is dropped here, and step 1 creates a new one on the next entry.
                dialogBox = null;
                break;
            default:
                break;
        }
    }

    private static void drawDebugOverlay(Graphics graphics) {
        if (!debugOverlay) {
            return;
        }
        fillScreen(graphics, -16777216);
        int y = 10;
        // Rows start at y 10 and step 20 per entry, and the marker glyph sits at x 20 on the
        // debugCursor row.
        for (int i = 0; i < cheatNames.length; i++) {
            drawString(0, cheatNames[i], 30, y, 0);
            drawString(0, cheatStates[i] == 0 ? "NO" : "YES", 190, y, 0);
            if (i == debugCursor) {
                spriteBanks[1][4].drawGlyph(graphics, spriteBanks[1][4].glyphIndex(62, 0), 20, y + 5, 0);
            }
            y += 20;
        }
    }

    private static void startProfileTimer() {
        profileStart = System.currentTimeMillis();
    }

    private static void recordProfile(int slot) {
        int unused = 0;
        int index = slot;
        // Times are added only while resetLog is true, which drawProfile sets on every 10th frame.
        // profileStart moves to now, so consecutive slots measure back-to-back intervals.
        if (resetLog) {
            long now = System.currentTimeMillis();
            frameTimesA[index] += now - profileStart;
            profileStart = now;
        }
    }

    private static void drawProfile(Graphics graphics) {
        for (int i = 0; i < 8; i++) {
            // frameTimesB keeps the largest value seen for each slot. Both loops assume 8 slots in
            // frameTimesA, frameTimesB and debugLabels.
            frameTimesB[i] = Math.max(frameTimesB[i], frameTimesA[i]);
        }
        // This is true on the 10th, 20th, 30th call and so on.
        resetLog = (frameCounter2 += 1L) % 10L == 0L;
        int y = 20;
        graphics.setColor(0);
        graphics.fillRect(0, 20, 320, 135);
        graphics.setColor(16777215);
        for (int i = 0; i < 8; i++) {
            graphics.drawString(new StringBuffer().append("MAX: ").append(frameTimesB[i]).append(", ").append(debugLabels[i]).append(frameTimesA[i]).toString(), 0, y, 0);
            y += 15;
        }
        drawString(0, new StringBuffer().append("MSG: ").append((String) null).toString(), 0, y, 0);
    }

    private static void drawBackground(Graphics graphics) {
        if (flagAC) {
            setAnimation(0, 3);
            fillRect(graphics, -16777216, 0, 0, 45, 15);
            fillRect(graphics, -16777216, 220, 0, 100, 15);
            graphics.setColor(16777215);
            // Math.max keeps a zero delay from dividing by zero; a delay of 40 ms shows 25 FPS.
            int fps = 1000 / Math.max(GameBase.frameDelay, 1);
            graphics.drawString(new StringBuffer().append("FPS: ").append(fps).toString(), 0, 0, 20);
        }
    }

}
