import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one screen is active at a time. Each update method takes an event
 * code: 1 sets up, 2 advances one tick, 3 paints, and 4 releases resources.
 */
public final class GameScreen extends GameBase implements Callback {
    private static int auxCounter;
    static int level;
    private static boolean redraw;
    private static int spawnIndex = 0;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    private static TextRenderer[] introSprites;
    private static boolean[][] spriteFlags;
    public static Layer2[] sprites;
    public static int layerCount;
    private static Tile[] bgSprites;
    private static int extraObjectCount;
    public static Layer2[] barrierObjects;
    public static int barrierCount;
    public static int animationCount;
    public static Layer2[] sprites2;
    public static int actorCount;
    public static int enemyCount;
    private static Frame[] frames;
    private static int frameCount;
    private static int activeFrame;
    public static Layer2[] effects;
    public static int effectCount;
    static CountdownTimer player;
    private static int chargeCounter;
    private static int mapCol;
    private static int comboCounter;
    private static int lastInput;
    private static int cellCols;
    private static int targetCellX;
    static int selectedIndex;
    private static int selectedBuff;
    private static int menuCursor;
    private static Layer hudImage;
    private static Layer remotesLayer;
    private static Vector spawnQueue;
    private static Vector removeQueue;
    private static Actor focusObject;
    static Vector actionList;
    public static int[] clipBufA;
    static boolean busy;
    private static Layer highlightSprite;
    private static int savedOption;
    static Layer backgroundMap;
    private static String currentPath;
    private static boolean dialogVisible;
    private static boolean dialogAnswered;
    private static int dialogType;
    private static int actionMode;
    private static int actionStep;
    private static int actionResult;
    private static Image logoImage;
    private static boolean resumeSaved;
    private static String titleText;
    private static short[] titleLines;
    private static boolean pauseRequested;
    private static boolean exitRequested;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static int fadeAlpha;
    private static boolean blinkOn;
    private static int fadeColor;
    private static boolean stopDraw;
    static int currentState;
    private static int[] counters;
    private static int introFrame;
    private static Layer logoAnimation;
    private static int phase;
    private static int introTicks;
    private static boolean titleHover;
    private static boolean inputLocked;
    private static int pendingLevel;
    private static int prevState;
    private static int mode;
    private static int subStep;
    private static int subStepMax;
    private static int tipIndex;
    private static byte mode2;
    private static boolean autoSave;
    private static boolean stageCleared;
    static TextRenderer[] fontSlots;
    private static int alphaValue;
    private static byte[] mapData2;
    public static int cameraX;
    public static int cameraY;
    public static int[] viewRect;
    private static TextRenderer activeSprite;
    private static int anchorX;
    private static int anchorY;
    private static int sizeX;
    private static int sizeY;
    private static int colorValue;
    static Actor bottomItem;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufWidth;
    private static int bufHeight;
    private static int tileW;
    private static int tileH;
    private static int stepW;
    private static int stepH;
    private static int cursorA;
    private static int cursorB;
    private static int cursorC;
    private static int cursorD;
    private static int offsetX;
    private static int offsetY;

    private static void updateLogo(int event) {
        switch (event) {
            case 1: {
                introFrame = 0;
                // Each resource group is opened with setPath and closed by clearing currentPath
                // and calling commitFrame. Keep these pairs together when moving loads.
                setPath("/4");
                TextRenderer logoSprite = loadSprite(0);
                currentPath = null;
                GameBase.commitFrame();
                logoAnimation = new Layer(logoSprite, 160, 120);
                logoAnimation.setAnimation(0, -1);
                loadIntroPack();
                GameBase.loadPack("/2", 0);
                setPath("/3");
                fonts[0] = loadSprite(0);
                fonts[1] = loadSprite(1);
                fonts[0].setPalette(0);
                short[] charWidths = (short[]) GameBase.loadData(3);
                fonts[0].setCharWidths(charWidths);
                fonts[1].setCharWidths(charWidths);
                currentPath = null;
                GameBase.commitFrame();
                setPath("/5");
                logoImage = loadImage(1, false);
                currentPath = null;
                GameBase.commitFrame();
                subStep = 0;
                return;
            }
            case 2:
                logoAnimation.update(1);
                // The switch tests the value before the increment. The first tick (subStep 0)
                // loads nothing, the second clears the loading sprites and the third loads them,
                // so clearing always comes first.
                switch (subStep++) {
                    case 1:
                        clearLoadingSprites();
                        break;
                    case 2:
                        loadLoadingSprites();
                        break;
                    default:
                        break;
                }
                if (GameBase.ticks > counters[0]) {
                    // A level of -1 leaves level unchanged, because resetScene only copies
                    // pendingLevel when it is not -1.
                    startMode(2, -1);
                }
                return;
            case 3:
                fillScreen(GameBase.screenGraphics, 0xff000000);
                logoAnimation.draw();
                return;
            case 4:
                logoAnimation = null;
                // Leaving the logo releases cache entries 0 and 1 of group 1; the logo layer is
                // dropped as well.
                clearCacheEntry(1, 0);
                clearCacheEntry(1, 1);
                break;
            default:
                break;
        }
    }

    private static void loadIntroPack() {
        try {
            // The sound pack is optional; any failure while loading it is ignored and the intro
            // continues.
            GameBase.loadSoundPack("/1", 0, 1);
        } catch (Exception ignored) {
            // the pack is optional
        }
    }

    private static void updateSoundMenu(int event) {
        switch (event) {
            case 1:
                openDialog(9, 1, false);
                dialogVisible = true;
                actionStep = 1;
                actionResult = 0;
                setMenu(0, -1);
                break;
            case 2:
                if (dialogAnswered) {
                    dialogAnswered = false;
                    if (dialogType == 9) {
                        if (actionMode == 1) {
                            mode2 = 1;
                            musicEnabled = true;
                            // Only the first dialog option (actionMode 1) turns music on. Any
                            // other answer turns both music and sound off and sets mode2 to 0.
                            enableSound(1, 47, false);
                            playTrack(0, false);
                        } else {
                            musicEnabled = false;
                            soundEnabled = false;
                            mode2 = 0;
                        }
                    }
                }
                nextState(3);
                return;
            case 3: {
                Graphics gc = GameBase.screenGraphics;
                introSprites[0].drawFrame(gc, 0, 0, 0, 0);
                return;
            }
            default:
                break;
        }
    }

    private static void runGameScene(int step) {
        switch (step) {
            case 0:
                clearLoadingSprites();
                return;
            case 1:
                loadLoadingSprites();
                setPath("/4");
                loadSprite(4);
                loadSprite(22);
                currentPath = null;
                GameBase.commitFrame();
                return;
            case 2:
                GameBase.openResource("/0");
                try {
                    // Failure to apply the delay and rate settings is ignored, so loadRecords
                    // still runs.
                    Layer.setDelay(60);
                    Layer.setRate(100);
                } catch (Exception ignored) {
                    // settings are optional
                }
                loadRecords(0);
                break;
            case 62:
                break;
            case 63:
                initScene();
                return;
            case 64:
                setPath("/8");
                initHeroSkins();
                return;
            case 89:
                initTerrain();
                currentPath = null;
                GameBase.commitFrame();
                return;
            default:
                // The default branch covers every step without its own case. Steps 65 to 88 load
                // hero skins 0 to 23, one per tick, and all other unlisted steps up to subStepMax
                // 91 do nothing.
                if (subStep >= 65 && subStep < 89) {
                    loadHeroSkin(subStep - 65);
                }
                return;
        }
    }

    private static void clearLoadingSprites() {
        // Replaces the array with six null slots, so loadLoadingSprites and the null checks in
        // updateScene see an empty set.
        introSprites = new TextRenderer[6];
        for (int i = 0; i < 6; i++) {
            introSprites[i] = null;
        }
    }

    private static void loadLoadingSprites() {
        setPath("/9");
        for (int i = 0; i < 6; i++) {
            introSprites[i] = loadSprite(i);
        }
        GameBase.commitFrame();
    }

    private static void updatePhase(int event) {
        switch (event) {
            case 1:
                viewRect[1] = 0;
                viewRect[0] = 0;
                // The view rectangle is in fixed point with 10 fractional bits, so 80 << 10 is
                // 81920. The first four entries are then copied to clipBufA.
                viewRect[2] = 80 << 10;
                viewRect[3] = 60 << 10;
                System.arraycopy(viewRect, 0, clipBufA, 0, 4);
                setPhase(1);
                break;

            case 2:
                switch (phase) {
                    case 0:
                        // The track is started on at most ten ticks of phase 0.
                        if (introTicks < 10) {
                            playTrack(0, false);
                            introTicks++;
                        }
                        if (isReady(11)) {
                            nextState(4);
                        }
                        break;
                    case 1:
                        setPath("/6");
                        loadSprite(32);
                        currentPath = null;
                        GameBase.commitFrame();
                        setPath("/19");
                        loadSceneData();
                        updateObjects(sprites, layerCount);
                        loadLayers();
                        currentPath = null;
                        GameBase.commitFrame();
                        setPhase(2);
                        break;
                    case 2:
                        playTrack(0, false);
                        // Pending events move the phase on to 3 before this tick's frame update,
                        // so no frame is advanced in that tick.
                        if (hasPendingEvents()) {
                            setPhase(3);
                            break;
                        }
                        updateFrame();
                        collectDrawable();
                        break;
                    case 3:
                        setPhase(0);
                        break;
                    default:
                        break;
                }
                break;

            case 3: {
                Graphics gc = GameBase.screenGraphics;
                introSprites[0].drawFrame(gc, 0, 0, 0, 0);
                switch (phase) {
                    case 0:
                        // Bit 1024 of the millisecond clock flips about every 1.024 seconds, which
                        // makes the prompt blink.
                        if ((System.currentTimeMillis() & 1024L) != 0L) {
                            runCommandGroup(gc, 24);
                        }
                        break;
                    case 1:
                        fillScreen(gc, 0xff000000);
                        break;
                    case 2:
                        // titleHover is true only while the background sprite is drawn and is
                        // reset before the other sprites.
                        titleHover = true;
                        // fadeAlpha goes into the top byte as alpha. After setPhase(2) this is
                        // 0xe5 over black, giving 0xe5000000.
                        setBackgroundColor((fadeAlpha << 24) | (fadeColor & 0xffffff));
                        drawSprite(gc, 0, 0, 320, 240);
                        titleHover = false;
                        drawSprites(gc);
                        break;
                    case 3:
                        titleHover = true;
                        setBackgroundColor((fadeAlpha << 24) | (fadeColor & 0xffffff));
                        drawSprite(gc, 0, 0, 320, 240);
                        titleHover = false;
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void setPhase(int newPhase) {
        switch (newPhase) {
            case 2:
                stopDraw = true;
                player.reset();
                fadeColor = 0xff000000;
                fadeAlpha = 0xe5;
                startTrack(38);
                break;
            default:
                break;
        }
        // The phase is assigned after the phase 2 setup, so that setup runs with the old phase
        // still in place.
        phase = newPhase;
    }

    private static void updateScene(int event) {
        switch (event) {
            case 1:
                resetScene();
                break;

            case 2:
                switch (mode) {
                    case 2:
                        runGameScene(subStep);
                        break;

                    case 3:
                    case 4:
                        switch (subStep) {
                            case 1:
                                // Mode 19 drops introSprites[0] on entry and releases [5] on every
                                // tick, so modes 3 and 4 reload them when they are missing.
                                if (introSprites[0] == null) {
                                    setPath("/9");
                                    introSprites[0] = loadSprite(0);
                                    currentPath = null;
                                    GameBase.commitFrame();
                                }
                                break;
                            default:
                                break;
                        }
                        if (introSprites[5] == null) {
                            setPath("/9");
                            introSprites[5] = loadSprite(5);
                            GameBase.commitFrame();
                        }
                        break;

                    case 19:
                        if (introSprites[5] != null) {
                            introSprites[5] = null;
                        }
                        switch (subStep) {
                            case 1:
                                GameBase.openScene("/2", 0, 1 + level);
                                break;

                            case 2:
                                GameBase.clearInput();
                                break;

                            case 3:
                                initScene();
                                break;

                            case 4: {
                                // The path opened here stays open through step 5 and is only
                                // closed in step 6, so those three steps must stay in this order.
                                setPath("/4");
                                boolean[] flags = spriteFlags[1];
                                for (int i = 0; i < flags.length; i++) {
                                    flags[i] = i > 3;
                                }
                                break;
                            }

                            case 6:
                                currentPath = null;
                                GameBase.commitFrame();
                                break;

                            case 7:
                                prepareMap();
                                break;

                            case 8:
                                Layer.setBounds(320, 240, 20, 20);
                                cameraY = 0;
                                cameraX = 0;
                                setPath(LevelData.resourceSuffixes[level]);
                                for (int layer = 0; layer < 1; layer++) {
                                    byte[] tileData = GameBase.readBytes(1);
                                    // In a special round every tile value of -1 is replaced by 100
                                    // before the layer is built.
                                    if (isSpecialRound()) {
                                        for (int i = 0; i < tileData.length; i++) {
                                            if (tileData[i] == -1) {
                                                tileData[i] = 100;
                                            }
                                        }
                                    }
                                    Layer.createLayer(0, GameBase.readBytes(0), tileData, null, fontSlots[0], 0, 16, 0, 0);
                                }
                                mapData2 = GameBase.readBytes(6);
                                currentPath = null;
                                GameBase.commitFrame();
                                mapCol = 0;
                                chargeCounter = 0;
                                comboCounter = Layer.getCols(0);
                                lastInput = Layer.getRows(0);
                                // comboCounter and lastInput take the layer's column and row
                                // counts here. Dividing by 20 matches the 20 by 20 size passed to
                                // setBounds: 200 columns give 10.
                                cellCols = comboCounter / 20;
                                targetCellX = lastInput / 20;
                                // alphaValue is only set outside special rounds; in a special
                                // round it keeps whatever value it already had.
                                if (!isSpecialRound()) {
                                    alphaValue = 255;
                                }
                                break;

                            case 9:
                                setPath(LevelData.resourcePrefixes[level]);
                                loadSceneData();
                                break;

                            case 10:
                                spriteFlags[0][9] = true;
                                setPath("/6");
                                break;

                            case 44:
                                currentPath = null;
                                GameBase.commitFrame();
                                addMenuItems();
                                setPath("/7");

                                renderCell(spriteBanks[0][12], 0, 0);
                                renderCell(spriteBanks[0][2], 0, 1);
                                renderCell(spriteBanks[0][2], 1, 2);
                                renderCell(spriteBanks[0][2], 2, 3);

                                currentPath = null;
                                GameBase.commitFrame();
                                break;

                            case 45:
                                setPath(LevelData.resourcePrefixes[level]);
                                loadLayers();
                                currentPath = null;
                                GameBase.commitFrame();
                                break;

                            case 46: {
                                setPath("/30");

                                activeSprite = loadSprite(level);
                                anchorX = activeSprite.getFrameWidth(0) + activeSprite.getOffsetX(0);
                                anchorY = activeSprite.getFrameHeight(0) + activeSprite.getOffsetY(0);

                                sizeY = 40;
                                sizeX = 40;
                                tileW = 64;
                                tileH = 64;
                                stepH = 10;
                                stepW = 10;
                                cursorA = -1;
                                cursorB = -1;
                                cursorC = -1;
                                cursorD = -1;
                                offsetX = 0;
                                offsetY = 0;

                                // round the buffer up to a multiple of the step, plus one step
                                int i4 = tileW % stepW;
                                // Rounds the buffer up to the next multiple of the step and adds
                                // one more step. With tileW 64 and stepW 10: 64 % 10 = 4, so 64 -
                                // 4 + 2 * 10 = 80. A size that is already a multiple, such as 60,
                                // gives 60 + 10 = 70.
                                bufWidth = tileW - i4 + (1 + (i4 != 0 ? 1 : 0)) * stepW;
                                int i5 = tileH % stepH;
                                bufHeight = tileH - i5 + (1 + (i5 != 0 ? 1 : 0)) * stepH;

                                if (bufferImage == null) {
                                    bufferImage = Image.createImage(bufWidth, bufHeight);
                                }
                                bufferGraphics = bufferImage.getGraphics();

                                currentPath = null;
                                GameBase.commitFrame();
                                break;
                            }

                            case 47:
                                setPath("/8");
                                initHeroSkins();
                                break;

                            case 49:
                                initTerrain();
                                currentPath = null;
                                GameBase.commitFrame();
                                break;

                            case 50:
                                updateObjects(sprites, layerCount);
                                updateObjects(barrierObjects, barrierCount);
                                updateObjects(bgSprites, extraObjectCount);
                                // The guard keeps quickSort from being called with an upper bound
                                // of -1 when there are no extra objects.
                                if (extraObjectCount > 0) {
                                    quickSort(bgSprites, 0, extraObjectCount - 1);
                                }
                                break;

                            case 51:
                                Actor.heroLayer = new Layer(spriteBanks[1][6], 0, 0);
                                Actor.heroLayer.setAnimation(1, -1);

                                Actor.enemyLayer = new Layer(spriteBanks[1][6], 0, 0);
                                Actor.enemyLayer.setAnimation(28, -1);

                                new Layer(spriteBanks[0][13], 0, 0);
                                Actor.itemLayer = new Layer(spriteBanks[0][19], 0, 0);

                                if (spriteBanks[0][19] != null) {
                                    Actor.itemLayer = new Layer(spriteBanks[0][19], 0, 0);
                                    if (Actor.itemLayer != null) {
                                        Actor.itemLayer.setAnimation(0, -1);
                                    }
                                }

                                backgroundMap = new Layer(spriteBanks[1][4], 0, 0);
                                hudImage = new Layer(spriteBanks[1][8], 0, 0);

                                setPath("/31");
                                Assets.indexTable = (int[]) GameBase.loadData(0);
                                Assets.colorTable = (int[]) GameBase.loadData(1);
                                currentPath = null;
                                GameBase.commitFrame();
                                break;

                            case 52:
                                // Frame layers are recreated with room for 30 entries and the
                                // count restarts at zero on every stage load.
                                Frame.layers = new Layer2[30];
                                Frame.layerCount = 0;
                                spawnIndex = 0;
                                stageCleared = false;

                                player.clear();

                                // resumeSaved picks between resetting the stage and loading the
                                // stored state.
                                if (resumeSaved) {
                                    resetStageState();
                                } else {
                                    loadState();
                                }

                                if (bottomItem != null) {
                                    bottomItem.reset();
                                }
                                break;

                            default:
                                // Step 5 loads interface sprites 0 to 22 where the flag set in
                                // step 4 is true, so sprites 0 to 3 stay null. spriteFlags[1] must
                                // have at least 23 entries.
                                if (subStep >= 5 && subStep < 6) {
                                    for (int s = 0; s < 23; s++) {
                                        boolean[] flags = spriteFlags[1];
                                        new StringBuffer().append("INTERFACE_SPRITES: ").append(s);
                                        if (flags[s]) {
                                            spriteBanks[1][s] = loadSprite(s);
                                        } else {
                                            spriteBanks[1][s] = null;
                                        }
                                    }
                                    break;
                                }
                                // Steps 11 to 43 load actor sprites 0 to 32, one per tick.
                                if (subStep >= 11 && subStep < 44) {
                                    loadActorSprite(subStep - 11);
                                    break;
                                }
                                // Unlike mode 2, which loads one hero skin per step, mode 19 loads
                                // all 24 skins in the single step 48.
                                if (subStep >= 48 && subStep < 49) {
                                    for (int s = 0; s < 24; s++) {
                                        loadHeroSkin(s);
                                    }
                                }
                                break;
                        }
                        break;

                    default:
                        break;
                }

                // Each tick runs the step for the current subStep and only then advances it, so
                // steps 0 through subStepMax each run once. Mode 2 leaves without the isReady(11)
                // check; the other modes wait at the last step until it passes.
                if (subStep >= subStepMax) {
                    if (isReady(11) || mode == 2) {
                        nextState(mode);
                    }
                } else {
                    subStep++;
                }

                // Progress is scaled to the 320 pixel width. With subStepMax 53 and subStep 26
                // this gives 26 * 320 / 53 = 156.
                drawSpriteTileCode(0, 7, 3, subStep * 320 / subStepMax);
                return;

            case 3: {
                Graphics g = GameBase.screenGraphics;

                if (mode != 2) {
                    g.setColor(0);
                    GameBase.fillArea(0, 0, 320, 240);

                    int frameWidth = introSprites[1].getFrameWidth(24);
                    int frameHeight = introSprites[1].getFrameHeight(24);
                    // Frame 24 is centred horizontally and raised 20 pixels above the screen
                    // centre. The tip text is wrapped 20 pixels narrower than the frame.
                    introSprites[1].drawFrame(GameBase.screenGraphics, 24, 160 - frameWidth / 2, 120 - frameHeight / 2 - 20, 0);

                    // Tip texts sit at even offsets from 2 in row 13, so tipIndex 3 reads entry 2
                    // + 6 = 8.
                    titleText = getString(LevelData.textIds[13][2 + (tipIndex << 1)]);
                    titleLines = measureText(fonts[0], titleText, frameWidth - 20);
                    fonts[0].setPalette(0);
                    fonts[0].drawWrapped(GameBase.screenGraphics, titleText, titleLines, 160, 100, 0, 50, 3);

                    if (subStep < subStepMax) {
                        fonts[1].setPalette(0);
                        fonts[1].drawString(g, getString(14), 4, 228, 36);
                    }

                    g.setColor(0xff0000);
                    // The clip width follows the same progress scale as the bar drawn during the
                    // update, so the red strip grows from the left as steps complete.
                    g.setClip(0, 0, 320 * subStep / subStepMax, 240);
                    GameBase.fillArea(0, 228, 320, 10);
                    GameBase.drawFrame(g, 0, 0, 320, 240);
                } else {
                    // Mode 2 paints only command group 0, with no tip, progress bar or prompt.
                    runCommandGroup(g, 0);
                }

                if (subStep >= subStepMax && mode != 2) {
                    blinkPrompt();
                }
                return;
            }

            default:
                break;
        }
    }

    private static void resetScene() {
        Layer.clearLayer(0);
        if (pendingLevel != -1) {
            level = pendingLevel;
        }
        // Only levels 0, 1 and 4 get their own colour; every other level uses black.
        switch (level) {
            case 0:
                colorValue = 0x789600;
                break;
            case 1:
                colorValue = 0x9f4b00;
                break;
            case 4:
                colorValue = 0x003300;
                break;
            default:
                colorValue = 0x000000;
                break;
        }

        switch (prevState) {
            // Coming from state 1 releases cache entry 0 of group 1. States 5, 19 and 23 reset the
            // cursor and the game.
            case 1:
                clearCacheEntry(1, 0);
                break;

            case 5:
            case 19:
            case 23:
                resetCursor();
                resetGame();
                break;

            default:
                break;
        }

        switch (mode) {
            case 19:
                introSprites[0] = null;
                break;
            default:
                break;
        }

        // tipIndex is drawn again until it differs from 1, so tip 1 never reaches the loading
        // screen. The loop only ends when pollKey returns something else.
        while (tipIndex == 1) {
            tipIndex = GameBase.pollKey(0, 23);
        }
    }

    private static void startMode(int next, int param) {
        // prevState is recorded before the switch, so resetScene can release or reset what the
        // previous state used.
        prevState = currentState;
        mode = next;
        pendingLevel = param;

        // The default of 20 steps applies to every mode except 2, which runs 91 steps, and 19,
        // which runs 53. subStep restarts at 0 for each mode.
        subStepMax = 20;
        savedOption = readSetting(13);

        switch (mode) {
            case 2:
                subStepMax = 91;
                break;

            case 19:
                subStepMax = 53;
                break;

            default:
                break;
        }

        subStep = 0;

        // The autosave load reads slot 2 when mode2 is 2 and slot 1 otherwise. The flag is cleared
        // so this happens only once.
        if (autoSave) {
            if (mode2 == 2) {
                loadRecords(2);
            } else {
                loadRecords(1);
            }
            autoSave = false;
        }

        // Entering mode 4 stores records to the same slot choice used for loading.
        if (mode == 4) {
            if (mode2 == 2) {
                storeRecords(2);
            } else {
                storeRecords(1);
            }
        }

        // Every mode change goes through state 18 first. The loading steps then run against the
        // mode, subStep and subStepMax set above.
        nextState(18);
    }
}
