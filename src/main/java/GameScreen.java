import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Callback {
    private static boolean paused2;
    static int currentTrack = -1;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    private static TextRenderer[] hudSprites;
    private static boolean[][] dirtyFlags;
    public static Layer2[] sprites;
    private static int minY;
    public static int layerCount;
    private static Tile[] bgSprites;
    private static int extraObjectCount;
    public static Layer2[] barrierObjects;
    public static int barrierCount;
    private static Layer2[] fieldTiles;
    private static int animFrame;
    public static Item[] animations;
    public static int animationCount;
    private static Layer2[] sprites2;
    private static int mode3;
    public static Layer2[] actorObjects;
    public static int actorCount;
    public static Actor[] actorsB;
    public static int actorBCount;
    public static Actor[] buttonBank;
    public static int buttonCount;
    private static Frame[] effectArray;
    private static int effectCount;
    private static Layer2[] itemsList;
    private static int itemsCount;
    private static Layer2[] bgLayers;
    private static int bgCount;
    public static Layer2[] exitObjects;
    public static int exitCount;
    private static Tile[] tileBank;
    private static int tileBankCount;
    private static int auxCounter;
    static int globalCounter;
    private static Layer currentLayer;
    private static Vector actorVector;
    private static Vector actorsB2;
    private static Vector actorsC;
    private static Vector actorsD;
    private static Vector actorsE;
    private static Vector actorsF;
    private static Vector actorsG;
    private static Vector actorsH;
    private static Vector hasSavedGame;
    private static Vector actorsI;
    private static Vector actorsJ;
    private static Vector actorsK;
    private static Actor focusObject;
    private static Actor currentUnit;
    private static Actor backgroundRef;
    private static Actor bankSprite;
    private static Actor cameraTarget;
    private static Tile blipSprite;
    private static Actor cursorSprite;
    static boolean screenDirty;
    static Layer activeLayer;
    private static boolean forceReload;
    private static String currentPath;
    private static boolean afterTrade;
    private static boolean actionPending;
    private static int dialogState;
    private static int dialogType;
    private static String dialogText;
    private static int menuSound;
    private static boolean scrollActive;
    private static int textWidth;
    private static int defaultChoice;
    private static short[] mapData;
    private static int actionStep;
    private static boolean refreshObjects;
    private static int tapTimer;
    private static int scrollTimer;
    private static int sctollTimer;
    private static int activeSprite2;
    private static byte[] resourceFlags;
    private static int magicState;
    private static int blinkTimer;
    private static int fadeTimer;
    private static int cursorX;
    private static int altFocusIndex;
    static int currentState;
    private static int nextState;
    private static int lastState;
    private static boolean changeScreen;
    private static int activeIndex2;
    private static short[] itemDurations;
    private static short[] costTable;
    private static short[][][] layerData;
    private static Layer2[][] layerObjects;
    private static short[][][] layerSlots;
    private static int[][][][] jumpTable;
    private static ByteStream byteReader;
    private static Layer2 skinData;
    static Layer2[] startObjects;
    private static int startObjectCount;
    static int currentScreen;
    static Actor focusedItem;
    private static Actor leftItem;
    private static Actor rightItem;
    static Actor bottomItem;
    static Layer2 cameraFollow;
    private static byte[] slotGroups;

    /**
     * Order per frame: apply a pending state change (event 1), then input and dialog, then update
     * (2), then draw (3). Event 4 fires only if another change was requested during this frame.
     */
    public final void update() {
        if (changeScreen) {
            int temp = nextState;
            changeScreen = false;
            lastState = currentState;
            currentState = temp;
            nextState = -1;
            cursorX = -1;
            altFocusIndex = -1;
            handleEvent(1);
        }
        if (afterTrade) {
            // Any input resets the highlighted choice: state 2 starts on the first choice, every
            // other state on the second.
            if (GameBase.hasInput) {
                if (currentState == 2) {
                    menuSound = 1;
                } else {
                    menuSound = 0;
                }
            }
            int key = GameBase.getKeyCode();
            // Keys 8 and 14 come from keypad '2' and '8', and keys 1 and 2 from 't' and 'b' (see
            // onEnter). Each press flips the highlight between the two choices.
            if (dialogState == 1 && (key == 2 || key == 14
                    || key == 1 || key == 8)) {
                menuSound = (menuSound + 1) % 2;
                refreshObjects = true;
                playSound(1, 46, false);
            }
            // && binds tighter than ||, so only key 18 needs a highlighted button (cursorX != -1).
            // Keys 5 and 11 confirm in any case.
            if (key == 5 || key == 11 || key == 18 && cursorX != -1) {
                cursorX = -1;
                actionStep = 3;
                actionPending = true;
                if (menuSound == 0) {
                    playSound(1, 45, false);
                } else {
                    if (currentState == 20 && dialogState == 1) {
                        playSound(1, 49, false);
                    } else if (nextState != 18 && dialogType != 57) {
                        playSound(1, 47, false);
                    }
                }
            }
            // Auto-dismiss: a plain message outside state 20 closes once fully open for more than
            // 2000 ms. sctollTimer is reset when the opening slide ends.
            if (dialogState == 0 && currentState != 20 && scrollTimer == 300) {
                if (sctollTimer > 2000) {
                    actionStep = 3;
                    actionPending = true;
                }
            }
            if ((scrollActive && key == 19) && altFocusIndex != -1) {
                altFocusIndex = -1;
                menuSound = defaultChoice;
                actionPending = true;
                actionStep = 3;
                menuSound = 2;
                playSound(1, 45, false);
            }
            // tapTimer sign is the slide state: positive opens (scrollTimer rises to 300 ms),
            // negative closes (falls to 0), 0 is idle. A requested action while idle starts the
            // close.
            if (actionStep != 0 && tapTimer == 0) {
                tapTimer = -1;
            }
            sctollTimer += GameBase.frameTime;
            if (tapTimer > 0) {
                scrollTimer += GameBase.frameTime;
                refreshObjects = true;
                if (scrollTimer > 300) {
                    scrollTimer = 300;
                    tapTimer = 0;
                    sctollTimer = 0;
                }
            } else if (tapTimer < 0) {
                scrollTimer -= GameBase.frameTime;
                refreshObjects = true;
                if (scrollTimer <= 0) {
                    scrollTimer = 0;
                    tapTimer = 0;
                    // When the close finishes, actionStep decides the outcome: 2 reopens the
                    // dialog and 3 dismisses it. Any other value just leaves it closed-and-shown.
                    if (actionStep == 2) {
                        afterTrade = true;
                        tapTimer = 1;
                    } else if (actionStep == 3) {
                        afterTrade = false;
                        tapTimer = 1;
                    }
                    actionStep = 0;
                }
            }
            // Once the dialog is gone, the game update runs in this same frame. While the dialog
            // is up, handleEvent(2) is never called, so the game logic stands still.
            if (!afterTrade) {
                GameBase.flushScreen();
                handleEvent(2);
            }
        } else {
            handleEvent(2);
        }
        if (afterTrade) {
            // The dialog is redrawn only when something changed or input arrived, not on every
            // frame.
            if (refreshObjects || GameBase.hasInput) {
                handleEvent(3);
                int h2 = Callback.viewCenterY;
                int dialogH = 30;
                int padding = 16;

                // States 20 and 23 use a fixed layout: text wrapped at 210 px and centred at y
                // 200. textWidth is the char width times the first entry of the measure result.
                // For example, 12 px × 3 gives 36.
                if (currentState == 20
                        || (currentState == 23 && dialogState == 0)) {
                    h2 = 200;
                    dialogH = 20;
                    padding = 5;

                    mapData = measureText(
                            fonts[activeSprite2], dialogText,
                            210);
                    fonts[activeSprite2].setText(dialogText);
                    textWidth = TextRenderer.getCharWidth()
                            * mapData[0];
                }
                // dialogW is the box height: text plus padding above and below. With textWidth 36
                // it is 36 + 32 = 68 at padding 16, or 36 + 10 = 46 at padding 5.
                int dialogW = textWidth + (padding << 1);
                if (dialogState == 0) {
                    if (currentState == 20
                            || currentState == 23) {
                        hudSprites[1].drawFrame(GameBase.graphics, 20, 0, 0, 0);
                        fonts[activeSprite2].drawText(
                                GameBase.graphics, dialogText,
                                mapData, GameBase.getViewWidth() >> 1,
                                h2, 0, mapData[0], 3);
                    } else {
                        GameBase.setColor(0x800000FF);
                        GameBase.fillRectangle(GameBase.graphics, Callback.viewCenterX,
                                Callback.viewCenterY - (dialogW >> 1), Callback.viewWidth, dialogW);
                        GameBase.setStrokeColor(-1);
                        GameBase.drawRectOutline(Callback.viewCenterX,
                                Callback.viewCenterY - (dialogW >> 1), Callback.viewWidth, dialogW);
                        mapData = measureText(
                                fonts[activeSprite2], dialogText,
                                Callback.viewWidth - 40);
                        fonts[activeSprite2].drawText(
                                GameBase.graphics, dialogText,
                                mapData, GameBase.getViewWidth() >> 1,
                                h2, 0, mapData[0], 3);
                    }
                } else if (dialogState == 1) {
                    // The choice box adds two rows of dialogH + 2. For example, 68 + 32 × 2 = 132.
                    int dh = dialogW + (dialogH + 2) * 2;
                    if (currentState != 20) {
                        activeSprite2 = 1;
                        fonts[activeSprite2].setMode(0);
                    } else {
                        activeSprite2 = 0;
                        fonts[activeSprite2].setMode(0);
                    }
                    mapData = measureText(
                            fonts[activeSprite2], dialogText,
                            Callback.viewWidth - 40);
                    if (currentState == 20) {
                        hudSprites[1].drawFrame(GameBase.graphics, 20, 0, 0, 0);
                    } else if (hudSprites[5] != null) {
                        runCommand(GameBase.graphics, ConstantTables.screenScripts[27][5]);
                    } else {
                        runCommand(GameBase.graphics, ConstantTables.screenScripts[27][0]);
                    }
                    // Text centre: the box top plus the padding plus half the text height, raised
                    // 5 px. With h2 120, dh 132, padding 16 and textWidth 36: 120 − 66 + 16 + 18 −
                    // 5 = 83.
                    int dialogY1 = h2 - (dh >> 1) + padding
                            + (textWidth >> 1) - 5;
                    fonts[activeSprite2].drawText(
                            GameBase.graphics, dialogText,
                            mapData, GameBase.getViewWidth() >> 1,
                            dialogY1, 0, mapData[0], 3);
                    // + binds tighter than >>, so (dialogH + 2 >> 1) is 16 for dialogH 30. For
                    // example, 83 + (18 + 16 + 16 − 25) = 108, then +30 gives 138 outside state
                    // 20.
                    int dialogY2 = dialogY1
                            + ((textWidth >> 1) + padding + (dialogH + 2 >> 1)
                                    - 25);
                    fonts[activeSprite2].setText(getString(6));
                    if (currentState == 20) {
                        dialogY2 += 25;
                    } else {
                        dialogY2 += 30;
                    }
                    // selection marker beside the highlighted choice
                    hudSprites[1].drawFrame(GameBase.graphics, 0x1e, 160,
                            dialogY2 + (menuSound == 1 ? 0 : dialogH + 2), 0);
                    fonts[1].setMode(menuSound == 1
                           ? 1 : 0);
                    fonts[1].drawText(GameBase.graphics,
                            getString(6), GameBase.getViewWidth() >> 1,
                            dialogY2, 0x03);
                    fonts[1].setMode(menuSound == 0
                            ? 1 : 0);
                    fonts[1].drawText(GameBase.graphics,
                            getString(7), GameBase.getViewWidth() >> 1,
                            dialogY2 + (dialogH + 2), 0x03);
                }
                refreshObjects = false;
            }
        } else {
            handleEvent(3);
        }
        drawButtons(cursorX, altFocusIndex);
        // These counters drop by one every frame with no floor, so they go below zero unless
        // reloaded.
        magicState--;
        blinkTimer--;
        fadeTimer--;
        Layer.tickLayers();
        if (changeScreen) {
            handleEvent(4);
        }
        // Input while no dialog is open leaves state 20, or state 19 unless currentScreen is 17 or
        // 21, for state 5.
        if (GameBase.hasInput
                && ((19 == currentState
                        && (currentScreen != 17 && currentScreen != 21))
                        || 20 == currentState) && !afterTrade) {
            enterState(5);
        }
    }

    public final void onEnter() {
        super.onEnter();
        // Codes 50–56 are ASCII '2', '4', '6', '8' and '5'. The true group binds letter keys ('t',
        // 'b', 'f', 'h', 'g', …) to the same key codes that update tests.
        GameBase.bindKey(false, 50, 8);
        GameBase.bindKey(false, 52, 10);
        GameBase.bindKey(false, 54, 12);
        GameBase.bindKey(false, 56, 14);
        GameBase.bindKey(false, 53, 11);
        GameBase.bindKey(true, 116, 1);
        GameBase.bindKey(true, 98, 2);
        GameBase.bindKey(true, 102, 0x03);
        GameBase.bindKey(true, 104, 0x04);
        GameBase.bindKey(true, 103, 5);
        GameBase.bindKey(true, 117, 0x10);
        GameBase.bindKey(true, 106, 0x11);
        GameBase.bindKey(true, 109, 0x06);
        GameBase.bindKey(true, 114, 7);
        GameBase.bindKey(true, 121, 9);
        GameBase.bindKey(true, 118, 13);
        GameBase.bindKey(true, 110, 15);
        // No state change may be pending before state 1 is entered.
        nextState = -1;
        lastState = -1;
        enterState(1);
        reprocessTables();
    }

    protected final void onPause() {
        try {
            // An exception from loadSettings is ignored so that pausing always goes on. -1, the
            // initial value, marks that no track is known.
            if (!Layer.loadSettings(0))
                currentTrack = -1;
        } catch (Exception ex) {
        }
        super.onPause();
        Layer.flushSettings();
        // The dialog selection goes back to its default, as on input in update.
        if (currentState == 2) {
            menuSound = 1;
        } else {
            menuSound = 0;
        }
        Device.setSuspended(true);
        GameBase.flushScreen();
    }

    protected final void onResume() {
        super.onResume();
        refreshObjects = true;
        // && binds tighter than ||. Music restarts whenever a dialog is open, and otherwise only
        // outside states 17–20.
        if (19 != currentState && 20 != currentState && 18 != currentState
                && 17 != currentState || afterTrade) {
            playMusic(currentTrack, false);
        }
        Device.setSuspended(false);
        GameBase.flushScreen();
    }

    private static void reprocessTables() {
        int count;
        // Bank sizes 33, 23 and 2 belong to paths "/6", "/4" and "/8", which are groups 0–2 in
        // loadSprite.
        spriteBanks = new TextRenderer[3][];
        dirtyFlags = new boolean[3][];
        for (int j = 0; j < spriteBanks.length; j++) {
            switch (j) {
                default:
                    count = 0;
                    break;
                case 0:
                    count = 33;
                    break;
                case 1:
                    count = 23;
                    break;
                case 2:
                    count = 2;
                    break;
            }
            spriteBanks[j] = new TextRenderer[count];
            dirtyFlags[j] = new boolean[count];
        }
        // 60 matches the slot loop in markSlotsUsed.
        resourceFlags = new byte[60];
        GameBase.setEncoding("UTF-8");
        Device.init(GloftWWGU.title,
                GloftWWGU.version, 320, 240);
        try {
            initData(false);
        } catch (Exception e2) {
        }

    }

    /**
     * currentPath decides which bank loadSprite caches into. With no path set, nothing is cached.
     */
    private static void setPath(String path) {
        currentPath = path;
        GameBase.openResource(path);
    }

    private static void clearPath() {
        currentPath = null;
        GameBase.resetLoader();
    }

    private static void clearCacheEntry(int tgtIndex, int index) {
        spriteBanks[tgtIndex][index] = null;
    }

    private static TextRenderer loadSprite(int index) {
        byte[] data;
        TextRenderer temp;

        // For example, "/4" gives group 1. Any other path gives -1, which is used only when
        // isBlockingItem(group) is true.
        int group = "/6".equals(currentPath) ? 0
                : "/4".equals(currentPath) ? 1
                        : "/8".equals(currentPath) ? 2 : -1;
        // A cached sprite is returned as is unless forceReload is set. Then the same object is
        // reloaded in place, so every holder of the reference sees the new data.
        temp = isBlockingItem(group) ? spriteBanks[group][index] : null;
        if (temp == null)
            temp = new TextRenderer();
        else if (!forceReload)
            return temp;

        data = GameBase.readResource(index);
        // Nothing is cached when null is returned, because the index is negative or the resource
        // is empty.
        if (index < 0)
            return null;
        else if (data.length == 0)
            return null;
        temp.load(data, 0);

        switch (group) {
            default:
                break;
            case 0:
                switch (index) {
                    default:
                        break;
                    case 9:
                        temp.setPalette(0, 127);
                        break;
                }
                break;
            case 1:
                switch (index) {
                    case 10:
                        temp.setMirror(0);
                        break;
                    case 20:
                        temp.setMirror(0);
                        // configureSprite with index2 0 links no frames and only applies the table
                        // check.
                        configureSprite(temp, 0, "/4", 20);
                        break;
                    case 22:
                        temp.setMirror(0);
                        break;
                }
                break;
        }
        int val = findTableValue(index, currentPath);
        if ((val != -1) && (val != 0)) {
            // The low 4 bits give how many leading frames to reset. For example, a value of 0x13
            // resets frames 0–2, capped at frameCount.
            int frames = val & 15;
            for (int i = 0; i < frames && i < temp.frameCount; i++) {
                temp.setFrame(i, 0, -1, -1);
            }
            if (((frames & 32) == 0)
                    && (((frames & 64) != 0) || (frames == temp.frameCount))) {
                temp.finish();
            }
        }
        if (isBlockingItem(group))
            spriteBanks[group][index] = temp;
        return temp;
    }

    /**
     * Both parameters are ignored: it always reads resource 1 of the open path. Any failure gives
     * null.
     */
    private static Image loadLogo(int index, boolean forceLoad) {
        Image image = null;
        try {
            byte[] data = GameBase.readResource(1);
            image = GameBase.createImage(data, 0, data.length);
        } catch (Throwable t) {
        }
        return image;
    }

    private static void configureSprite(TextRenderer gfxset, int index2, String type, int resID) {
        // A null sprite or negative index does nothing. An index of 0 skips the linking.
        if (gfxset == null || index2 < 0) {

        } else {
            if (index2 > 0)
                gfxset.linkFrames(index2, 0);
            if (findTableValue(resID, type) > 0) {
                gfxset.setFrame(0, 0, -1, -1);
                gfxset.finish();
            }
        }
    }

    private static void unlinkSprite(TextRenderer sprite, int index) {
        if (sprite == null || index < 0) {

        } else {
            // Links frame index to every other frame. It then searches all banks (58 entries) to
            // find which path and slot the sprite was cached under.
            for (int j = 0; j < sprite.frameCount; j++)
                if (j != index)
                    sprite.linkFrames(index, j);
            for (int x = 0; x < spriteBanks.length; ++x) {
                for (int y = 0; y < spriteBanks[x].length; ++y) {
                    if (sprite == spriteBanks[x][y]) {
                        String path = x == 0 ? "/6"
                                : x == 1 ? "/4"
                                        : x == 2 ? "/8" : null;
                        int index2 = findTableValue(y, path);
                        if (index2 > 0) {
                            sprite.setFrame(0, 0, -1, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Slots whose group equals val are flagged 1 only if not already cached. All of them are
     * updated. An exception stops the rest of the loop without any report.
     */
    private static void markSlotsUsed(int val) {
        try {
            for (int index = 0; index < 60; index++) {
                if (slotGroups[index] == val) {
                    int index2 = index;
                    if (!Layer.isCached(index2))
                        resourceFlags[index] = (byte) 1;
                    updateSlot(index2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resource 0 of "/10" is read before the path is cleared, so no later load caches into a bank
     * by mistake. Unlisted types are dropped, and single-reference types keep the last one read.
     */
    private static void loadStartScene() {
        setPath("/10");
        clearActorLists();
        startObjects = new Layer2[20];
        startObjectCount = 0;
        byte[] data = GameBase.readResource(0);
        currentPath = null;
        GameBase.resetLoader();
        ByteStream stream = new ByteStream(data, false);
        while (!stream.isAtEnd()) {
            Layer2 obj;
            switch ((obj = readSprite(stream)).type) {
                case 5:
                    actorVector.addElement(obj);
                    break;
                case 8:
                    blipSprite = (Tile) obj;
                    break;
                case 9:
                    actorsH.addElement(obj);
                    break;
                case 11:
                    focusObject = (Actor) obj;
                    break;
                case 12:
                    actorsG.addElement(obj);
                    break;
                case 13:
                    actorsC.addElement(obj);
                    break;
                case 18:
                    actorsD.addElement(obj);
                    break;
                case 19:
                    cameraTarget = (Actor) obj;
                    break;
                case 20:
                    actorsF.addElement(obj);
                    break;
                case 21:
                    actorsE.addElement(obj);
                    break;
                case 26:
                    actorsK.addElement(obj);
                    break;
                case 27:
                    backgroundRef = (Actor) obj;
                    break;
                case 28:
                    hasSavedGame.addElement(obj);
                    break;
                case 32:
                    bankSprite = (Actor) obj;
                    break;
                case 33:
                    actorsI.addElement(obj);
                    break;
                case 37:
                    cursorSprite = (Actor) obj;
                    break;
                case 100:
                    actorsB2.addElement(obj);
                    break;
                case 102:
                    currentUnit = (Actor) obj;
                    break;
                case 104:
                    actorsJ.addElement(obj);
                    break;
                case 106:
                    skinData = obj;
                    break;
                case 107:
                    // More than 20 entries of type 107 overflow this array and throw.
                    startObjects[startObjectCount++] = obj;
                    break;
            }
        }
    }

    /**
     * The caller must open the path, because resource 0 is read from whatever is current. Every
     * array here has a fixed capacity, and going past it throws.
     */
    private static void loadSceneData() {
        effectArray = new Frame[100];
        effectCount = 0;
        tileBank = new Tile[100];
        tileBankCount = 0;
        actorObjects = new Layer2[400];
        actorCount = 0;
        actorsB = new Actor[250];
        actorBCount = 0;
        buttonBank = new Actor[250];
        barrierObjects = new Layer2[50];
        barrierCount = 0;
        sprites = new Layer2[2000];
        layerCount = 0;
        bgSprites = new Tile[3200];
        extraObjectCount = 0;
        animations = new Item[200];
        animationCount = 0;
        sprites2 = new Layer2[20];
        mode3 = 0;
        fieldTiles = new Layer2[500];
        animFrame = 0;
        itemsList = new Layer2[50];
        itemsCount = 0;
        bgLayers = new Layer2[10];
        bgCount = 0;
        exitObjects = new Layer2[50];
        exitCount = 0;
        // Bank-0 needs are rebuilt here. loadActorSprite only loads indices flagged below.
        boolean[] flags = dirtyFlags[0];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        byte[] data = GameBase.readResource(0);
        currentPath = null;
        GameBase.resetLoader();

        ByteStream stream = new ByteStream(data, false);
        while (!stream.isAtEnd()) {
            Layer2 obj = readSprite(stream);

            switch (obj.type) {
                case 4:
                    barrierObjects[barrierCount++] = obj;
                    break;
                case 14:
                    // Type 14 falls through into default, so effects are also added to sprites, or
                    // to bgSprites when solid.
                    effectArray[effectCount++] = (Frame) obj;
                default:
                    if (obj instanceof Tile) {
                        Tile s = (Tile) obj;
                        if (s.getKind() != 2 && s.getIndex() >= 0)
                            flags[s.getIndex()] = true;
                        if (s.isSolid()) {
                            bgSprites[extraObjectCount++] = s;
                            // continue also skips the type 19 and type 6 checks below for solid
                            // tiles.
                            continue;
                        }
                    }
                    sprites[layerCount++] = obj;
                    break;
                case 15:
                    fieldTiles[animFrame++] = obj;
                    break;
                case 50:
                    obj.initialize();
                    animations[animationCount++] = (Item) obj;
                    break;
                case 103:
                    sprites2[mode3++] = obj;
                    if (obj.attributes[1] == 1) {

                    }
                    break;
                case 108:
                    itemsList[itemsCount++] = obj;
                    if (obj.attributes[0] == 4)
                        exitObjects[exitCount++] = obj;
                    break;
                case 109:
                    bgLayers[bgCount++] = obj;
                    break;
            }
            // Runs after the switch, so these objects are also stored in the lists above.
            if (obj.type == 19) {
                switch (obj.attributes[5]) {
                    case 1:
                        focusedItem = (Actor) obj;
                        break;
                    case 2:
                        leftItem = (Actor) obj;
                        break;
                    case 3:
                        rightItem = (Actor) obj;
                        break;
                    case 4:
                        bottomItem = (Actor) obj;
                        bottomItem.setFlags(0x10000000);
                        break;
                }
            } else if (obj.type == 6) {
                switch (obj.attributes[7]) {
                    case 7:
                        cameraFollow = obj;
                        break;
                }
            }
        }

        if (animationCount > 0)
            sortSpritesRange(animations, 0, animationCount);
        if (animFrame > 0)
            sortSpritesRange(fieldTiles, 0, animFrame);
        if (itemsCount > 0)
            sortSpritesRange(itemsList, 0, itemsCount);
        if (bgCount > 0)
            sortSpritesRange(bgLayers, 0, bgCount);
        // layerCount must be at least 1 here, or the next line reads index -1.
        sortSpritesRange(sprites, 0, layerCount);
        // For example, 5 objects whose last id is 44 give minY 40.
        minY = sprites[layerCount - 1].id - layerCount + 1;
    }

    private static void loadActorSprite(int index) {
        boolean[] flags = dirtyFlags[0];
        new StringBuffer().append("ACTOR_SPRITES: ").append(index);
        if (flags[index]) {
            // The result always goes into bank 0, whatever path is open.
            if (forceReload || spriteBanks[0][index] == null) {
                spriteBanks[0][index] = loadSprite(index);
            }

        }
    }

    /**
     * j must not exceed the number of filled entries, or a null object is initialised.
     */
    private static void updateObjects(Layer2[] objects, int j) {
        Layer2 obj;
        for (int i = 0; i < j; ++i) {
            obj = objects[i];
            obj.initialize();
        }
    }

    /**
     * Format: one unsigned byte gives the cent count. Each cent has a 2-byte duration, a 1-byte
     * layer count and a 2-byte id that is read only to move past it. Then come its layers, and
     * each layer ends with its slot list.
     */
    private static void loadLayers() {
        byte[] data = GameBase.readResource(1);
        activeIndex2 = -1;
        byteReader = new ByteStream(data, false);
        int cent = byteReader.readUnsignedByte();
        itemDurations = new short[cent];
        costTable = new short[cent];
        layerData = new short[cent][][];
        layerSlots = new short[cent][][];
        jumpTable = new int[cent][][][];
        layerObjects = new Layer2[cent][];
        for (int centIndex = 0; centIndex < cent; centIndex++) {
            itemDurations[centIndex] = (short) byteReader.readInt(2);
            int layers = byteReader.readUnsignedByte();
            short objectID = (short) byteReader.readInt(2);
            layerData[centIndex] = new short[layers][5];
            layerSlots[centIndex] = new short[layers][];
            jumpTable[centIndex] = new int[layers][][];
            layerObjects[centIndex] = new Layer2[layers];
            for (int layer = 0; layer < layers; layer++) {
                layerData[centIndex][layer][0] = (short) byteReader.readUnsignedByte();
                layerData[centIndex][layer][1] = (short) byteReader.readUnsignedByte();
                switch (layerData[centIndex][layer][0]) {
                    default:
                        break;
                    case 2:
                        layerData[centIndex][layer][2] = (short) byteReader.readInt(2);
                        // getSpriteAt resolves a scene object, so loadSceneData must run before
                        // this for type-2 layers.
                        layerObjects[centIndex][layer] = getSpriteAt(layerData[centIndex][layer][2]);
                        break;
                    case 3:
                        layerData[centIndex][layer][3] = (short) byteReader.readInt(2);
                        break;
                }
                // readInt(2) is narrowed to short, so values above 32767 come out negative. A
                // negative slot count makes the array allocation throw.
                short slots = (short) byteReader.readInt(2);
                layerSlots[centIndex][layer] = new short[slots];
                jumpTable[centIndex][layer] = new int[slots][];
                for (int slot = 0; slot < slots; slot++) {
                    short slot2 = (short) byteReader.readInt(2);
                    layerSlots[centIndex][layer][slot] = slot2;
                    // Index 4 starts at 0 and keeps the largest slot id seen, so negative ids
                    // never lower it.
                    if (slot2 > layerData[centIndex][layer][4]) 
                        layerData[centIndex][layer][4] = slot2;
                    int size = byteReader.readUnsignedByte();

                    jumpTable[centIndex][layer][slot] = new int[size];
                    for (int entra = 0; entra < size; entra++) {
                        // Records the stream offset of each opcode, not a copy of it. byteReader
                        // is kept in a static field so these offsets can be used to run the
                        // entries later.
                        jumpTable[centIndex][layer][slot][entra] = byteReader.position;
                        int opcode = byteReader.readUnsignedByte();
                        // operand bytes to skip for each opcode
                        int bytes = 0;
                        switch (opcode) {
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 31:
                            case 34:
                            case 38:
                            case 41:
                            case 43:
                            case 44:
                            case 212:
                                bytes = 4;
                                break;
                            case 13:
                            case 101:
                            case 120:
                                bytes = 5;
                                break;
                            case 22:
                            case 32:
                            case 37:
                            case 42:
                                bytes = 2;
                                break;
                            case 35:
                            case 39:
                                bytes = 6;
                                break;
                            case 36:
                                bytes = 0x08;
                                break;
                            case 102:
                            case 112:
                            case 134:
                            case 135:
                            case 201:
                                bytes = 5;
                                break;
                            case 103:
                            case 104:
                            case 105:
                            case 106:
                            case 107:
                            case 111:
                            case 121:
                            case 128:
                            case 139:
                            case 210:
                            case 214:
                                bytes = 3;
                                break;
                            case 108:
                                bytes = 0x08;
                                break;
                            case 109:
                            case 110:
                            case 124:
                            case 125:
                            case 129:
                            case 133:
                            case 137:
                            case 143:
                            case 202:
                            case 204:
                            case 205:
                            case 207:
                            case 209:
                            case 211:
                                bytes = 2;
                                break;
                            case 122:
                            case 132:
                            case 141:
                            case 142:
                            case 144:
                            case 146:
                            case 148:
                            case 149:
                            case 150:
                            case 152:
                            case 153:
                            case 154:
                            case 200:
                            case 203:
                            case 206:
                            case 208:
                            case 213:
                            case 216:
                            case 217:
                                bytes = 1;
                                break;
                            case 123:
                            case 130:
                            case 136:
                            case 140:
                            case 147:
                                bytes = 0x04;
                                break;
                        }
                        // An opcode missing from the table above skips 0 bytes. If such an opcode
                        // really has operands, every later entry, slot and cent is read out of
                        // step.
                        byteReader.skip(bytes);
                    }
                }
                // costTable ends up holding the largest slot id over all layers of the cent, and
                // never less than 0.
                if (layerData[centIndex][layer][4] > costTable[centIndex]) 
                    costTable[centIndex] = layerData[centIndex][layer][4];
            }
        }
    }

}
