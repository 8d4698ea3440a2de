import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen. All its state is kept in static fields, so only one screen exists at a time.
 * It also holds an interpreter for the drawing scripts in ConstantTables.screenScripts. All
 * coordinates assume a 320 by 240 screen.
 *
 * Each state's handler (the update*, run*State and handle*Event methods) takes an event code:
 * 1 sets up, 2 reads input and advances one tick, 3 paints, and 4 releases resources; the portal
 * uses event 4 to clear resumePortal.
 */
public final class GameScreen extends GameBase implements Callback {
    static int[] levelCounts = new int[4];
   private static int musicEnabled = 0;
   private static int frameCounter = 0;
    private static boolean showHiddenTiles;
   static int level = 0;
    private static boolean dimScreen;
    static int tickCount = -1;
    private static int pendingAction = 0;
    private static Layer resultAnim;
    private static int resultTimer = 0;
    static int currentTrack = -1;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    private static int[] cachedPoint = new int[2];
    private static TextRenderer[] hudSprites;
    private static int[] touchBounds = new int[4];
    private static boolean[][] dirtyFlags;
    public static Layer2[] sprites;
    private static int animTick;
    public static int layerCount;
    private static Tile[] bgSprites;
    private static int extraObjectCount;
    public static Layer2[] activationAreas;
    public static int activationAreaCount;
    private static Layer2[] fieldTiles;
    private static int fieldTileCount;
    public static Item[] items;
    public static int itemCount;
    private static Layer2[] effectObjects;
    private static int effectObjectCount;
    public static Layer2[] activeSprites;
    public static int activeSpriteCount;
    public static Actor[] activeActors;
    public static int activeActorCount;
    public static Actor[] nearbyActors;
    public static int nearbyActorCount;
    private static Frame[] frames;
   private static Vector pendingEvents = new Vector();
    private static int frameCount;
    public static Vector bgSpritesInView = new Vector();
    private static Layer2[] itemsList;
    private static int itemsCount;
    private static Layer2[] exitObjects;
    private static int exitCount;
    public static Layer2[] bgLayers; 
    public static int bgCount;
    private static Tile[] drawQueue;
    private static int drawQueueSize;
    public static Vector itemOwners = new Vector();
    public static Vector spawnedActors = new Vector();
    public static Vector areaObjects = new Vector();
   static CountdownTimer player;
    private static int chargeCounter;
    private static int mapCol;
	private static int mapWidth;
	private static int mapHeight;
	private static boolean overlayActive;
	private static int overlayColor;
    private static int cellCols;
    // Script 4 is the HUD of plain play; closing an overlay sets it again.
    private static int hudGroup = 4;
    private static int mapRows;
    static int dialogBoxGroup = -1;
    private static int overlayGroup = -1;
    private static int messageTimer;
	private static int bonusTicks;
	private static int bonusValue;
    private static int focusIndex;
    private static int flashTicks;
    static int speakerNameId;
	private static int speakerNameFlag;
    static int bannerTicks;
    static int team;
    private static Layer hudImage;
    private static int hintIconFrame;
    private static int eventStep;
    private static Layer hintIcon;
    private static Vector type5Templates = new Vector();
    private static Vector type100Templates = new Vector();
    private static Vector type13Templates = new Vector();
    private static Vector type18Templates = new Vector();
    private static Vector type21Templates = new Vector();
    private static Vector type20Templates = new Vector();
    private static Vector type12Templates = new Vector();
    private static Vector type9Templates = new Vector();
    private static Vector type28Templates = new Vector();
    private static Vector type33Templates = new Vector();
    private static Vector type104Templates = new Vector();
	private static boolean			animEnabled;
    private static Vector type26Templates = new Vector();
    private static Actor focusObject;
    private static Actor type102Template;
    private static Actor backgroundRef;
    private static Actor bankSprite;
    private static Actor type19Template;
    private static Tile blipSprite;
    static boolean autoSaveEnabled;
    private static Actor cursorSprite;
    static Item[] entities = new Item[4];
    static Vector actionList = new Vector();
    private static boolean active;
    private static boolean fadeComplete;
	static boolean pendingRelease;
    static Actor activeDialog;
	private static int				animStep;
    private static boolean restoreRequested;
   static boolean hardMode;
	static boolean					autoBattle;
   static boolean fastMode;
    private static boolean confirmed;
    static Actor chainHead;
    static int chainLength;
    public static int[] nearViewRect = new int[4];
    public static int[] farViewRect = new int[4];
    static boolean saveRequested;
    static boolean refreshRequested;
    public static Layer2 currentArea;
    private static int popupTicks;
    private static int popupFrame;
	private static int				fadeDuration;
	private static int				fadeStep;
    static int chainIndex;
    static boolean chainLoop;
    static boolean itemsChanged;
    public static Layer2 focusObject2;
   static int triggerItemId;
   private static int triggerLevel;
    private static int splashTimer;
   private static int nextLevel;
   private static int arrivalSpriteId;
	private static boolean			hideHud;
    private static int currentPoints;
    private static int bestPoints;
    private static int lastPoints;
   static int checkpoint;
    private static int selectedIndex2;
    private static int selectedMode;
    private static int selectedOption;
    private static Layer splashAnim;
    private static Actor highlightActor;
    private static Layer highlightSprite;
    private static int highlightFrame;
    private static int highlightTicks;
    private static int countdownTicks;
   private static int areaId;
    private static boolean pendingSkip;
    private static String resourcePath;
    private static int pendingChoice = -1;
    private static int currentChoice;
   private static Layer2 swapTemp;
    private static Tile activeUnit;
   static Layer focusArrow;
    private static boolean needsRedraw;
	static boolean					cursorLocked;
	static boolean					autoScroll;
	private static int				pendingGold;
    static boolean firstFrame;
    private static boolean forceReload;
    private static int scrollStep;
    private static int rowCount;
    private static int textPos2;
    private static int textDelay;
    private static int columnCount;
    static boolean effectPending;
    private static String currentPath;
    private static boolean dialogShown;
    private static boolean actionPending;
    private static int dialogState;
    private static int dialogType;
    private static String dialogText;
    private static int  actionMode;
    private static boolean backAllowed;   
    private static int dialogTextHeight;
    private static int defaultChoice;
    private static short[] dialogLayout;
    private static boolean popupOpened;   
    private static int stepCount;
    private static int animIndex;
    private static int menuKind;
    private static int actionStep;
    private static int actionResult;
    private static boolean resumeSaved;
    private static int choiceIndex;
   /**
    * Record 1: the settings, up to the short at 151.
    */
   private static byte[] saveBuffer = new byte[153];
    private static boolean dialogDirty;
    private static int slideDirection;
    private static int scrollTimer;
    private static int shownTime;
    private static int popupFont;
    private static int menuItemCount;
	private static int hoverIndex = 0;
    private static int[] flags;
    private static short[] menuItems;
    private static int rowHeight;  
    private static int windowHeight;
    private static int windowRows;
    private static int scrollOffset;    
    private static int scrollPos;
    private static int scrollVel;
    private static Image itemIcon;
    private static int windowStart;
    private static Layer leftBar;
    private static Layer rightBar;
    private static Layer bottomBar;
   private static boolean loadFailed;
    private static String firstOptionLabel;
    private static String secondOptionLabel;
    static int dialogMode;
    static Assets dialogTarget;
   private static int bonus;
   private static int lives;
   private static ByteStream saveStream;
   private static int[][] cacheSlots;
   private static Image[] cachedImages;
	private static int followMode;
   private static int cacheIndex = -1;
   private static String pageText;
    private static short[] currentDialogSlice;
    private static int scriptFont;
    private static String infoLine1;
    private static String infoLine2;
    private static int textPos;
    private static int textRendersDelay;
    private static short[] tipLines;
    private static int textPalette;
    private static int batchSize;
   private static short[] revealSteps;
	private static String			mapLabel;
   private static int textFont;
   private static int linesPerPage;
   private static int pageStartLine;
   private static int revealTo;
   private static int revealedChars;
   private static int revealTotal;
   private static boolean typewriter;
   private static int revealTicks;
   private static boolean revealDone;
   private static int wrapWidth;
    /**
     * A space right before one of these marks does not break a line.
     */
    private static char[] noBreakMarks = {'!', '?', ':', ';'};
    /**
     * A layout keeps two values per line, so the width of its last line is at valuesPerLine times
     * its line count; a wrapped text is as wide as its full rows and that line.
     */
    private static int valuesPerLine = 2;
    private static int bonus2;
    private static boolean keepPanel;
    private static boolean skipping;
    private static int lastChoice;
    public static boolean inputBlocked;
    private static boolean markersShown;
    private static byte[] resourceFlags;
    private static boolean sfxOn;    
    private static boolean musicOn; 
    private static int fadeMode;
    private static int bandColor;
    private static int fadeAmount;
    private static int fadeAlpha;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static int fadeColor;
    private static boolean stopDraw;
    private static int blinkCounter;
    private static boolean blinking;
    private static int updatePeriod;
    private static int periodCounter;
    private static boolean fadeHoldPending;
    private static boolean throttled;
    private static boolean stepFrame;
    private static int returnScene;
    private static boolean flagR;
    private static boolean flagS;
    private static int magicState;
    private static int soundCooldown;
    private static int fadeTimer;
    private static int leftKeyLabel;
    private static int rightKeyLabel;
    static int currentState;
    /**
     * counters[0]: the logo stays until the frame counter passes it, two seconds.
     */
    private static int[] counters = {2 * Callback.FRAME_RATE};
    private static int introFrame;
    private static Layer logoAnimation;
    private static int phase;
    private static int introTicks;
    private static int pendingLevel;
    private static int prevState;
    private static int mode;
    private static int subStep;
    private static int subStepMax;
    private static int tipIndex;
    private static int nextState;
    private static int lastState;
    private static int subState;
    private static int subSubState;
    private static int nextAction;
    private static boolean changeScreen;
    private static Layer subPanel;
    private static Layer infoPanel;
    private static Layer mainPanel;
    private static boolean resumePortal;
    private static int endingMode = 19;
    private static short helpPage;
    public static boolean cheatFlagA;
    private static boolean cheatInvincible;
    private static boolean cheatShowGrid;
    public static boolean cheatFlagB;
    private static boolean cheatSave;
    public static boolean cheatFlagC;
    private static boolean cheatAdvance;
    public static boolean cheatWarp;
    private static boolean cheatFlagD;
    private static int scrollOffset2;
    private static boolean cheatProfiler;
    private static boolean cheatMoney;
    /**
     * Scroll offset of each of the 24 help pages.
     */
    private static int[] itemOffsets = new int[24];
    private static boolean cheatLastLevel;
    private static String currentDialogText;
    private static boolean inBattle;
    private static int lastMode;
    private static byte soundMode;
    private static boolean soundLoadPending;
    private static boolean stageCleared;
    private static PagedTextView dialogBox;
    private static boolean showFps;
    private static boolean debugOverlay;
    /**
     * No key sequence is known, so none completes and the cheats stay off.
     */
    private static int[][] cheatKeys = new int[0][];
    private static int[] keyProgress;
    private static String[] cheatNames;
    private static int[] cheatStates;
    private static int debugCursor;
    private static String[] debugLabels;
    private static long[] profileTimes;
    private static long[] profileMaxTimes;
    private static long profileTotal;
   private static boolean translucentFill;
   /**
    * Record 2 + level: the saved state of a level.
    */
   private static byte[] recordBuffer = new byte[8192];
    private static long profileStart;
    private static long profileFrames;
    private static boolean resetProfile;
    private static int[] levelStartStages;
    private static String[][] stageList;
   private static ByteStream recordWriter;
    private static boolean loading;
    static TextRenderer[] tileSheets;
    private static int alphaValue;
    private static byte[] tileAttributes;
    private static int activeSceneIndex;
    private static short[] sceneIds;
    private static int resumeIndex = -1;
    private static int[] optionScenes;
    private static boolean saving;
    private static boolean closeRequested;
	public static int cameraMode;
	private static int modeTicks;
	private static int scrollLimit;
	private static int scrollDivisor;
	private static int leadX;
	private static int leadY;
	private static boolean lookAhead;
    private static boolean screenPending;
	private static int				activeTime;
    private static short[] sceneLengths;
    private static short[][][] layerData;
    private static Layer2[][] layerObjects;
    private static short[][][] layerSlots;
    private static int[][][][] jumpTable;
    private static ByteStream byteReader;
    private static int[] layerVelX;
    private static int[] layerVelY;
    private static boolean[] layerActive;
    private static boolean gameCompleted;
    static int homeScene;
    private static boolean skippingScript;
    static boolean catchUp;
    static boolean started;
    static int repeatCount;
    private static int repeatIndex;
    static int repeatThreshold;
    private static boolean scriptRunning;
	private static boolean			hasPlayerTarget;
    public static Actor focusTarget;
    public static int cameraX;
    public static int cameraY;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static boolean snapCamera;
	private static int targetX;
	private static int targetY;
	private static int velX;
	private static int velY;
	private static int cameraMinX;
	private static int cameraMaxX;
	private static int cameraMinY;
	private static int cameraMaxY;
	private static int waiting;
	private static int easeTimer;
	private static int dirX;
	private static int dirY;
	private static int dirXTicks;
	private static int dirYTicks;
    public static int[] viewRect = new int[4];
	public static Actor focus;
	private static Actor prevFocus;
    private static int effectType;
    private static int effectX;
    private static int effectY;
    private static int cursorMode;
    private static int effectColor;
    private static int defaultEffectColor;
    private static Layer popupAnim;
    private static int popupStep;
    static boolean hintBlink;
    static int hintTimer;
	public static int				baseX;
	public static int				baseY;
	private static int swayAmount;
	static int moveTicks;
	static boolean restricted;
	static SkinSprite cachedResource;
	private static int				lastTimer;
    private static Layer2 skinData;
	private static TextRenderer[][] heroSkins;
	private static int popupState;
	private static int coinState;
	private static int popupX;
	private static int popupY;
	private static int coinX;
	private static int coinY;
    private static int targetMode;
	private static int popupDelay;
	private static int coinDelay;
	private static Layer popupIcon;
    /**
     * Reload value for blinkCounter once it reaches 0.
     */
    static final int blinkReset = 8;
	private static String bannerText;
    static Layer routeStepIcon;
    private static Layer ammoIcon;
    private static int bonusTextY;
	private static String coinText;
	private static int popupDuration;
    static Layer2[] startObjects;
	private static int bonusSteps = Callback.BONUS_STEPS;
    private static int savedDifficulty;
    private static int startObjectCount;
	private static int labelWidth;
	private static int labelHeight;
    private static Layer mapOverlaySprite;
	private static int popupRiseY;
	private static int coinRiseY;
    static int currentScreen;
    private static int objectiveTextId;
    private static int overlayParam;
    private static int overlayItem;
    /**
     * Used as the slide offset for overlays 2 and 3, and as the load step counter for overlay 21.
     */
    private static int overlayPos;
    private static boolean playResultSound;
    private static int splashTextId;
    private static int flashTextId;
    private static int messageTextId;
    private static TextRenderer minimapSheet;
    private static int minimapWidth;
    private static int minimapHeight;
    private static int minimapScaleX;
    private static int minimapScaleY;
    private static int colorValue;
    static Actor focusedItem;
    private static Actor leftItem;
    private static Actor rightItem;
    static Actor bottomItem;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufWidth;
    private static int bufHeight;
    private static int minimapViewW;
    private static int minimapViewH;
    private static int stepW;
    private static int stepH;
    private static int firstDrawnCol;
    private static int lastDrawnCol;
    private static int firstDrawnRow;
    private static int lastDrawnRow;
    private static int minimapViewX;
    private static int minimapViewY;
	/**
	 * The off-screen arrows: addArrow fills at most 15 slots.
	 */
	private static Layer[] arrowLayers = new Layer[15];
	private static int[] arrowX = new int[15],
	        arrowY = new int[15],
	        arrowTargetX = new int[15],
	        arrowTargetY = new int[15];
	private static byte[] arrowKinds = new byte[15];
    private static int levelTimer;
	private static int[] arrowLabelAnchors = new int[15];
	private static boolean[] arrowHidden = new boolean[15];
    private static int idleTicks;
   private static int slotCount = 16;
    private static int delayTicks;
    private static int aimPhase;
	private static int gameType;
	static int aimClock;
    static int shotsLeft;
    static int targetHealth;
	static Actor aimSprite;
	static int[] aimBounds = new int[4];
    private static TextRenderer targetSheet;
	private static int[] blockPoints;
    private static int[][] shotMarks;
	private static Assets[] unitSprites;
	private static Assets hero;
	private static int[] positionTable = {40, 100, 40, 150, 40, 200, 100, 230, 150, 230, 200, 230, 250, 230, 300, 230, 290, 110, 290, 160};
    // Row 0 names no level (column 3) until a script marks a place.
    static int[][] roomTable = {{0, 0, 0, -1}};
	private static boolean hidden;
    private static int slotIndex;
	private static boolean comboNoticePending;
    private static int awaitedKeyAction;
    private static boolean actionDone;
	private static int				soundVariant;
    private static int pendingItemId;
	private static int arrowCount;
	private static Assets			focusActor;
	private static int				focusBoost;
	private static Layer leftHandler,
	        rightHandler;
    static Layer2 cameraFollow;
    private static Layer primaryEffect;
    private static Layer secondaryEffect;
    private static int targetFilter;
    private static int aimRoundArg;
	private static boolean			cancelled;
	static int						comboStep;
	private static int maxTicks;
	private static int phaseOverride;
	/**
	 * First combo count of steps 1 to 5, as advanceCombo counts them.
	 */
	private static int[]			comboLimits = {1, 2, 4, 7, 10};
	/**
	 * Prices of mode 0: the id, then the price at each upgrade level (rows 0 to 5) or the one
	 * price. No price list comes with the code, so every price is the fee unit of 100.
	 */
	private static int[][] upgradePrices = {
		{0, 100, 100, 100, 100}, {1, 100, 100, 100, 100}, {2, 100, 100, 100, 100},
		{3, 100, 100, 100, 100}, {4, 100, 100, 100, 100}, {5, 100, 100, 100, 100},
		{6, 100}, {7, 100}, {8, 100}, {9, 100}, {10, 100}, {11, 100}
	};
   /**
    * Four bytes for each of the shop entries 2 to 5: the level, then the three bar values.
    */
   static byte[] bonusValues = new byte[16];
	private static int costColumn = 1;
	/**
	 * Prices of mode 1: the id and the price, 100 like upgradePrices.
	 */
	private static int[][] altCostTable = {{0, 100}, {1, 100}, {2, 100}};
	public static int shopMode = 0;
   private static int upgradeUnlocks;
   private static int variantUnlocks;
	private static int firstShownRow;
	private static int selectedRow;
	private static int previewSpeed;
	private static int previewDistance;
    private static int pendingScene = -1;
	static boolean variantBought;
	private static Layer previewSprite;
    /**
     * The travel destinations are the three codes of codeGroups[16].
     */
    private static byte destinationCount = 3;
    private static short[] allItems = new short[3];
    private static short[] visibleItems;
    private static short visibleCount;
    private static int itemCost;
    private static byte[][] pack3SpriteFlags;
    private static byte[][] pack30SpriteFlags;
    private static byte[][] pack29SpriteFlags;
    private static byte[][] pack9SpriteFlags;
    private static byte[][] pack4SpriteFlags;
    private static byte[][] pack6SpriteFlags;
    static int timerMode;
    private static int savedCameraX;
    private static byte[][] pack8SpriteFlags;
    private static int timerMax;
    private static int transitionId;
    /**
     * Group of each sound slot. All are in group 0, which markSlotsUsed(0) loads at start.
     */
    private static byte[] slotGroups = new byte[60];
    private static int savedCameraY;
    private static int timerLeft;
    /**
     * Scales the fee: each unit costs 100 money.
     */
    static int feeMultiplier = 1;

    /**
     * Order per frame: apply a pending state change (event 1), then input and dialog, then update
     * (2), then draw (3). Event 4 fires only if another change was requested during this frame.
     */
    public final void update() {
        if (changeScreen) {
            int newState = nextState;
            changeScreen = false;
            lastState = currentState;
            currentState = newState;
            nextState = -1;
            leftKeyLabel = -1;
            rightKeyLabel = -1;
            handleState(1);
        }
        if (dialogShown) {
            // Showing the screen again resets the highlighted choice: state 2 starts on the first
            // choice, every other state on the second.
            if (GameBase.justShown) {
                if (currentState == 2) {
                    actionMode = 1;
                } else {
                    actionMode = 0;
                }
            }
            int key = GameBase.getLastKey();
            // Keys 8 and 14 come from keypad '2' and '8', and keys 1 and 2 from 't' and 'b' (see
            // onEnter). Each press flips the highlight between the two choices.
            if (dialogState == 1 && (key == 2 || key == 14
                    || key == 1 || key == 8)) {
                actionMode = (actionMode + 1) % 2;
                dialogDirty = true;
                queueSound(1, 46, false);
            }
            // && binds tighter than ||, so only key 18 needs a highlighted button (leftKeyLabel != -1).
            // Keys 5 and 11 confirm in any case.
            if (key == 5 || key == 11 || key == 18 && leftKeyLabel != -1) {
                leftKeyLabel = -1;
                actionStep = 3;
                actionPending = true;
                if (actionMode == 0) {
                    queueSound(1, 45, false);
                } else {
                    if (currentState == 20 && dialogState == 1) {
                        queueSound(1, 49, false);
                    } else if (nextState != 18 && dialogType != 57) {
                        queueSound(1, 47, false);
                    }
                }
            }
            // Auto-dismiss: a plain message outside state 20 closes once fully open for more than
            // 2000 ms. shownTime is reset when the opening slide ends.
            if (dialogState == 0 && currentState != 20 && scrollTimer == 300) {
                if (shownTime > 2000) {
                    actionStep = 3;
                    actionPending = true;
                }
            }
            if ((backAllowed && key == 19) && rightKeyLabel != -1) {
                rightKeyLabel = -1;
                actionMode = defaultChoice;
                actionPending = true;
                actionStep = 3;
                actionMode = 2;
                queueSound(1, 45, false);
            }
            // slideDirection sign is the slide state: positive opens (scrollTimer rises to 300 ms),
            // negative closes (falls to 0), 0 is idle. A requested action while idle starts the
            // close.
            if (actionStep != 0 && slideDirection == 0) {
                slideDirection = -1;
            }
            shownTime += GameBase.frameTime;
            if (slideDirection > 0) {
                scrollTimer += GameBase.frameTime;
                dialogDirty = true;
                if (scrollTimer > 300) {
                    scrollTimer = 300;
                    slideDirection = 0;
                    shownTime = 0;
                }
            } else if (slideDirection < 0) {
                scrollTimer -= GameBase.frameTime;
                dialogDirty = true;
                if (scrollTimer <= 0) {
                    scrollTimer = 0;
                    slideDirection = 0;
                    // When the close finishes, actionStep decides the outcome: 2 reopens the
                    // dialog and 3 dismisses it. Any other value just leaves it closed-and-shown.
                    if (actionStep == 2) {
                        dialogShown = true;
                        slideDirection = 1;
                    } else if (actionStep == 3) {
                        dialogShown = false;
                        slideDirection = 1;
                    }
                    actionStep = 0;
                }
            }
            // Once the dialog is gone, the game update runs in this same frame. While the dialog
            // is up, handleState(2) is never called, so the game logic stands still.
            if (!dialogShown) {
                GameBase.requestRepaint();
                handleState(2);
            }
        } else {
            handleState(2);
        }
        if (dialogShown) {
            // The dialog is redrawn only when something changed or the screen was just shown again,
            // not on every frame.
            if (dialogDirty || GameBase.justShown) {
                handleState(3);
                int boxCenterY = Callback.viewCenterY;
                int choiceHeight = 30;
                int padding = 16;

                // States 20 and 23 use a fixed layout: text wrapped at 210 px and centred at y
                // 200. dialogTextHeight is the line height times the first entry of the measure result.
                // For example, 12 px × 3 gives 36.
                if (currentState == 20
                        || (currentState == 23 && dialogState == 0)) {
                    boxCenterY = 200;
                    choiceHeight = 20;
                    padding = 5;

                    dialogLayout = measureText(
                            fonts[popupFont], dialogText,
                            210);
                    fonts[popupFont].measure(dialogText);
                    dialogTextHeight = TextRenderer.lineHeight()
                            * dialogLayout[0];
                }
                // textBoxHeight is the box height: text plus padding above and below. With dialogTextHeight 36
                // it is 36 + 32 = 68 at padding 16, or 36 + 10 = 46 at padding 5.
                int textBoxHeight = dialogTextHeight + (padding << 1);
                if (dialogState == 0) {
                    if (currentState == 20
                            || currentState == 23) {
                        hudSprites[1].drawFrame(GameBase.graphics, 20, 0, 0, 0);
                        fonts[popupFont].drawLines(
                                GameBase.graphics, dialogText,
                                dialogLayout, GameBase.getViewWidth() >> 1,
                                boxCenterY, 0, dialogLayout[0], 3);
                    } else {
                        GameBase.setColor(0x800000FF);
                        GameBase.fillTranslucent(GameBase.graphics, Callback.messageBoxLeft,
                                Callback.viewCenterY - (textBoxHeight >> 1), Callback.SCREEN_WIDTH, textBoxHeight);
                        GameBase.setColor(-1);
                        GameBase.drawRectOutline(Callback.messageBoxLeft,
                                Callback.viewCenterY - (textBoxHeight >> 1), Callback.SCREEN_WIDTH, textBoxHeight);
                        dialogLayout = measureText(
                                fonts[popupFont], dialogText,
                                Callback.SCREEN_WIDTH - 40);
                        fonts[popupFont].drawLines(
                                GameBase.graphics, dialogText,
                                dialogLayout, GameBase.getViewWidth() >> 1,
                                boxCenterY, 0, dialogLayout[0], 3);
                    }
                } else if (dialogState == 1) {
                    // The choice box adds two rows of choiceHeight + 2. For example, 68 + 32 × 2 = 132.
                    int dh = textBoxHeight + (choiceHeight + 2) * 2;
                    if (currentState != 20) {
                        popupFont = 1;
                        fonts[popupFont].setPalette(0);
                    } else {
                        popupFont = 0;
                        fonts[popupFont].setPalette(0);
                    }
                    dialogLayout = measureText(
                            fonts[popupFont], dialogText,
                            Callback.SCREEN_WIDTH - 40);
                    if (currentState == 20) {
                        hudSprites[1].drawFrame(GameBase.graphics, 20, 0, 0, 0);
                    } else if (hudSprites[5] != null) {
                        executeCommand(GameBase.graphics, ConstantTables.screenScripts[27][5]);
                    } else {
                        executeCommand(GameBase.graphics, ConstantTables.screenScripts[27][0]);
                    }
                    // Text centre: the box top plus the padding plus half the text height, raised
                    // 5 px. With boxCenterY 120, dh 132, padding 16 and dialogTextHeight 36: 120 − 66 + 16 + 18 −
                    // 5 = 83.
                    int textY = boxCenterY - (dh >> 1) + padding
                            + (dialogTextHeight >> 1) - 5;
                    fonts[popupFont].drawLines(
                            GameBase.graphics, dialogText,
                            dialogLayout, GameBase.getViewWidth() >> 1,
                            textY, 0, dialogLayout[0], 3);
                    // + binds tighter than >>, so (choiceHeight + 2 >> 1) is 16 for choiceHeight 30. For
                    // example, 83 + (18 + 16 + 16 − 25) = 108, then +30 gives 138 outside state
                    // 20.
                    int choiceY = textY
                            + ((dialogTextHeight >> 1) + padding + (choiceHeight + 2 >> 1)
                                    - 25);
                    fonts[popupFont].measure(getString(6));
                    if (currentState == 20) {
                        choiceY += 25;
                    } else {
                        choiceY += 30;
                    }
                    // selection marker beside the highlighted choice
                    hudSprites[1].drawFrame(GameBase.graphics, 0x1e, 160,
                            choiceY + (actionMode == 1 ? 0 : choiceHeight + 2), 0);
                    fonts[1].setPalette(actionMode == 1
                           ? 1 : 0);
                    fonts[1].drawText(GameBase.graphics,
                            getString(6), GameBase.getViewWidth() >> 1,
                            choiceY, 0x03);
                    fonts[1].setPalette(actionMode == 0
                            ? 1 : 0);
                    fonts[1].drawText(GameBase.graphics,
                            getString(7), GameBase.getViewWidth() >> 1,
                            choiceY + (choiceHeight + 2), 0x03);
                }
                dialogDirty = false;
            }
        } else {
            handleState(3);
        }
        // A screen may leave its clip set; the soft keys lie outside most clips.
        resetClip(GameBase.graphics);
        drawSoftKeys(leftKeyLabel, rightKeyLabel);
        // These counters drop by one every frame with no floor, so they go below zero unless
        // reloaded.
        magicState--;
        soundCooldown--;
        fadeTimer--;
        Layer.tickLayers();
        if (changeScreen) {
            handleState(4);
        }
        // Showing the screen again while no dialog is open leaves state 20, or state 19 unless
        // currentScreen is 17 or 21, for state 5.
        if (GameBase.justShown
                && ((19 == currentState
                        && (currentScreen != 17 && currentScreen != 21))
                        || 20 == currentState) && !dialogShown) {
            requestState(5);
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
        requestState(1);
        reprocessTables();
    }

    protected final void onPause() {
        try {
            // An exception from isActive is ignored so that pausing always goes on. -1, the
            // initial value, marks that no track is known.
            if (!Layer.isActive(0))
                currentTrack = -1;
        } catch (Exception ex) {
        }
        super.onPause();
        Layer.stopAllChannels(0);
        // The dialog selection goes back to its default, as on input in update.
        if (currentState == 2) {
            actionMode = 1;
        } else {
            actionMode = 0;
        }
        Device.setSuspended(true);
        GameBase.requestRepaint();
    }

    protected final void onResume() {
        super.onResume();
        dialogDirty = true;
        // && binds tighter than ||. Music restarts whenever a dialog is open, and otherwise only
        // outside states 17–20.
        if (19 != currentState && 20 != currentState && 18 != currentState
                && 17 != currentState || dialogShown) {
            playTrack(currentTrack, false);
        }
        Device.setSuspended(false);
        GameBase.requestRepaint();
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
        Device.init(Program.title,
                Program.version, Callback.SCREEN_WIDTH, 240);
        try {
            loadRecords(false);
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
        TextRenderer loadedSprite;

        // For example, "/4" gives group 1. Any other path gives -1, which is used only when
        // isCachedGroup(group) is true.
        int group = "/6".equals(currentPath) ? 0
                : "/4".equals(currentPath) ? 1
                        : "/8".equals(currentPath) ? 2 : -1;
        // A cached sprite is returned as is unless forceReload is set. Then the same object is
        // reloaded in place, so every holder of the reference sees the new data.
        loadedSprite = isCachedGroup(group) ? spriteBanks[group][index] : null;
        if (loadedSprite == null)
            loadedSprite = new TextRenderer();
        else if (!forceReload)
            return loadedSprite;

        data = GameBase.readResource(index);
        // Nothing is cached when null is returned, because the index is negative or the resource
        // is empty.
        if (index < 0)
            return null;
        else if (data.length == 0)
            return null;
        loadedSprite.load(data, 0);

        switch (group) {
            default:
                break;
            case 0:
                switch (index) {
                    default:
                        break;
                    case 9:
                        loadedSprite.setPaletteAlpha(0, 127);
                        break;
                }
                break;
            case 1:
                switch (index) {
                    case 10:
                        loadedSprite.setMirror(0);
                        break;
                    case 20:
                        loadedSprite.setMirror(0);
                        // configureSprite with sourceFrame 0 links no frames and only applies the table
                        // check.
                        configureSprite(loadedSprite, 0, "/4", 20);
                        break;
                    case 22:
                        loadedSprite.setMirror(0);
                        break;
                }
                break;
        }
        int tableValue = findTableValue(index, currentPath);
        if ((tableValue != -1) && (tableValue != 0)) {
            // The low 4 bits give how many leading frames to reset. For example, a value of 0x13
            // resets frames 0–2, capped at frameCount.
            int frames = tableValue & 15;
            for (int i = 0; i < frames && i < loadedSprite.frameCount; i++) {
                loadedSprite.setFrame(i, 0, -1, -1);
            }
            if (((tableValue & 32) == 0)
                    && (((tableValue & 64) != 0) || (frames == loadedSprite.frameCount))) {
                loadedSprite.finish();
            }
        }
        if (isCachedGroup(group))
            spriteBanks[group][index] = loadedSprite;
        return loadedSprite;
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

    private static void configureSprite(TextRenderer gfxset, int sourceFrame, String path, int resID) {
        // A null sprite or negative index does nothing. An index of 0 skips the linking.
        if (gfxset == null || sourceFrame < 0) {

        } else {
            if (sourceFrame > 0)
                gfxset.linkFrames(sourceFrame, 0);
            if (findTableValue(resID, path) > 0) {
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
                        if (findTableValue(y, path) > 0) {
                            sprite.setFrame(0, 0, -1, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Slots of the given group are flagged 1 only if not already cached. All of them are
     * updated. An exception stops the rest of the loop without any report.
     */
    private static void markSlotsUsed(int group) {
        try {
            for (int index = 0; index < 60; index++) {
                if (slotGroups[index] == group) {
                    if (!Layer.isLoaded(index))
                        resourceFlags[index] = 1;
                    updateSlot(index);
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
        clearLists();
        startObjects = new Layer2[20];
        startObjectCount = 0;
        byte[] data = GameBase.readResource(0);
        currentPath = null;
        GameBase.resetLoader();
        ByteStream stream = new ByteStream(data, false);
        while (!stream.isAtEnd()) {
            Layer2 sceneObject;
            switch ((sceneObject = readSprite(stream)).type) {
                case 5:
                    type5Templates.addElement(sceneObject);
                    break;
                case 8:
                    blipSprite = (Tile) sceneObject;
                    break;
                case 9:
                    type9Templates.addElement(sceneObject);
                    break;
                case 11:
                    focusObject = (Actor) sceneObject;
                    break;
                case 12:
                    type12Templates.addElement(sceneObject);
                    break;
                case 13:
                    type13Templates.addElement(sceneObject);
                    break;
                case 18:
                    type18Templates.addElement(sceneObject);
                    break;
                case 19:
                    type19Template = (Actor) sceneObject;
                    break;
                case 20:
                    type20Templates.addElement(sceneObject);
                    break;
                case 21:
                    type21Templates.addElement(sceneObject);
                    break;
                case 26:
                    type26Templates.addElement(sceneObject);
                    break;
                case 27:
                    backgroundRef = (Actor) sceneObject;
                    break;
                case 28:
                    type28Templates.addElement(sceneObject);
                    break;
                case 32:
                    bankSprite = (Actor) sceneObject;
                    break;
                case 33:
                    type33Templates.addElement(sceneObject);
                    break;
                case 37:
                    cursorSprite = (Actor) sceneObject;
                    break;
                case 100:
                    type100Templates.addElement(sceneObject);
                    break;
                case 102:
                    type102Template = (Actor) sceneObject;
                    break;
                case 104:
                    type104Templates.addElement(sceneObject);
                    break;
                case 106:
                    skinData = sceneObject;
                    break;
                case 107:
                    // More than 20 entries of type 107 overflow this array and throw.
                    startObjects[startObjectCount++] = sceneObject;
                    break;
            }
        }
    }

    /**
     * The caller must open the path, because resource 0 is read from whatever is current. Every
     * array here has a fixed capacity, and going past it throws.
     */
    private static void loadSceneData() {
        frames = new Frame[100];
        frameCount = 0;
        drawQueue = new Tile[100];
        drawQueueSize = 0;
        activeSprites = new Layer2[400];
        activeSpriteCount = 0;
        activeActors = new Actor[250];
        activeActorCount = 0;
        nearbyActors = new Actor[250];
        activationAreas = new Layer2[50];
        activationAreaCount = 0;
        sprites = new Layer2[2000];
        layerCount = 0;
        bgSprites = new Tile[3200];
        extraObjectCount = 0;
        items = new Item[200];
        itemCount = 0;
        effectObjects = new Layer2[20];
        effectObjectCount = 0;
        fieldTiles = new Layer2[500];
        fieldTileCount = 0;
        itemsList = new Layer2[50];
        itemsCount = 0;
        exitObjects = new Layer2[10];
        exitCount = 0;
        bgLayers = new Layer2[50];
        bgCount = 0;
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
            Layer2 sceneObject = readSprite(stream);

            switch (sceneObject.type) {
                case 4:
                    activationAreas[activationAreaCount++] = sceneObject;
                    break;
                case 14:
                    // Type 14 falls through into default, so effects are also added to sprites, or
                    // to bgSprites when solid.
                    frames[frameCount++] = (Frame) sceneObject;
                default:
                    if (sceneObject instanceof Tile) {
                        Tile tile = (Tile) sceneObject;
                        if (tile.getKind() != 2 && tile.getIndex() >= 0)
                            flags[tile.getIndex()] = true;
                        if (tile.isSolid()) {
                            bgSprites[extraObjectCount++] = tile;
                            // continue also skips the type 19 and type 6 checks below for solid
                            // tiles.
                            continue;
                        }
                    }
                    sprites[layerCount++] = sceneObject;
                    break;
                case 15:
                    fieldTiles[fieldTileCount++] = sceneObject;
                    break;
                case 50:
                    sceneObject.initialize();
                    items[itemCount++] = (Item) sceneObject;
                    break;
                case 103:
                    effectObjects[effectObjectCount++] = sceneObject;
                    if (sceneObject.attributes[1] == 1) {

                    }
                    break;
                case 108:
                    itemsList[itemsCount++] = sceneObject;
                    if (sceneObject.attributes[0] == 4)
                        bgLayers[bgCount++] = sceneObject;
                    break;
                case 109:
                    exitObjects[exitCount++] = sceneObject;
                    break;
            }
            // Runs after the switch, so these objects are also stored in the lists above.
            if (sceneObject.type == 19) {
                switch (sceneObject.attributes[5]) {
                    case 1:
                        focusedItem = (Actor) sceneObject;
                        break;
                    case 2:
                        leftItem = (Actor) sceneObject;
                        break;
                    case 3:
                        rightItem = (Actor) sceneObject;
                        break;
                    case 4:
                        bottomItem = (Actor) sceneObject;
                        bottomItem.setFlag(0x10000000);
                        break;
                }
            } else if (sceneObject.type == 6) {
                switch (sceneObject.attributes[7]) {
                    case 7:
                        cameraFollow = sceneObject;
                        break;
                }
            }
        }

        if (itemCount > 0)
            sortSpritesRange(items, 0, itemCount);
        if (fieldTileCount > 0)
            sortSpritesRange(fieldTiles, 0, fieldTileCount);
        if (itemsCount > 0)
            sortSpritesRange(itemsList, 0, itemsCount);
        if (exitCount > 0)
            sortSpritesRange(exitObjects, 0, exitCount);
        // layerCount must be at least 1 here, or the next line reads index -1.
        sortSpritesRange(sprites, 0, layerCount);
        // For example, 5 objects whose last id is 44 give animTick 40.
        animTick = sprites[layerCount - 1].id - layerCount + 1;
    }

    private static void loadActorSprite(int index) {
        boolean[] flags = dirtyFlags[0];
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
    private static void updateObjects(Layer2[] objects, int count) {
        for (int i = 0; i < count; ++i) {
            objects[i].initialize();
        }
    }

    /**
     * Format: one unsigned byte gives the scene count. Each scene has a 2-byte id, a 1-byte layer
     * count and a 2-byte value that is read only to move past it. Then come its layers, and
     * each layer ends with its slot list.
     */
    private static void loadLayers() {
        byte[] data = GameBase.readResource(1);
        activeSceneIndex = -1;
        byteReader = new ByteStream(data, false);
        int sceneCount = byteReader.readUnsignedByte();
        sceneIds = new short[sceneCount];
        sceneLengths = new short[sceneCount];
        layerData = new short[sceneCount][][];
        layerSlots = new short[sceneCount][][];
        jumpTable = new int[sceneCount][][][];
        layerObjects = new Layer2[sceneCount][];
        for (int sceneIndex = 0; sceneIndex < sceneCount; sceneIndex++) {
            sceneIds[sceneIndex] = (short) byteReader.readInt(2);
            int layers = byteReader.readUnsignedByte();
            short objectID = (short) byteReader.readInt(2);
            layerData[sceneIndex] = new short[layers][5];
            layerSlots[sceneIndex] = new short[layers][];
            jumpTable[sceneIndex] = new int[layers][][];
            layerObjects[sceneIndex] = new Layer2[layers];
            for (int layer = 0; layer < layers; layer++) {
                layerData[sceneIndex][layer][0] = (short) byteReader.readUnsignedByte();
                layerData[sceneIndex][layer][1] = (short) byteReader.readUnsignedByte();
                switch (layerData[sceneIndex][layer][0]) {
                    default:
                        break;
                    case 2:
                        layerData[sceneIndex][layer][2] = (short) byteReader.readInt(2);
                        // getSpriteAt resolves a scene object, so loadSceneData must run before
                        // this for type-2 layers.
                        layerObjects[sceneIndex][layer] = getSpriteAt(layerData[sceneIndex][layer][2]);
                        break;
                    case 3:
                        layerData[sceneIndex][layer][3] = (short) byteReader.readInt(2);
                        break;
                }
                // readInt(2) is narrowed to short, so values above 32767 come out negative. A
                // negative slot count makes the array allocation throw.
                short slots = (short) byteReader.readInt(2);
                layerSlots[sceneIndex][layer] = new short[slots];
                jumpTable[sceneIndex][layer] = new int[slots][];
                for (int slot = 0; slot < slots; slot++) {
                    short keyTime = (short) byteReader.readInt(2);
                    layerSlots[sceneIndex][layer][slot] = keyTime;
                    // Index 4 starts at 0 and keeps the largest key time seen, so negative times
                    // never lower it.
                    if (keyTime > layerData[sceneIndex][layer][4]) 
                        layerData[sceneIndex][layer][4] = keyTime;
                    int size = byteReader.readUnsignedByte();

                    jumpTable[sceneIndex][layer][slot] = new int[size];
                    for (int command = 0; command < size; command++) {
                        // Records the stream offset of each opcode, not a copy of it. byteReader
                        // is kept in a static field so these offsets can be used to run the
                        // entries later.
                        jumpTable[sceneIndex][layer][slot][command] = byteReader.position;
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
                        // really has operands, every later entry, slot and scene is read out of
                        // step.
                        byteReader.skip(bytes);
                    }
                }
                // sceneLengths ends up holding the largest end time over all layers of the scene, and
                // never less than 0.
                if (layerData[sceneIndex][layer][4] > sceneLengths[sceneIndex]) 
                    sceneLengths[sceneIndex] = layerData[sceneIndex][layer][4];
            }
        }
    }

    private static void applyFontColor(TextRenderer sprite, int index, int colorCode) {
        if (sprite != null) {
            sprite.setColor(index, GameBase.colorFor(colorCode));
        }
    }

    private static void openDialog(int type) {
        popupFont   = 1;
        dialogState = 0;
        dialogType  = type;
        dialogText   = getString(type);
        // Wrapping at SCREEN_WIDTH - 40 leaves a 20-pixel margin on each side.
        dialogLayout  = measureText(fonts[popupFont], dialogText, Callback.SCREEN_WIDTH - 40);
        fonts[popupFont].measure(dialogText);
        // The text area's height is the line count from measureText times the line height.
        dialogTextHeight    = TextRenderer.lineHeight() * dialogLayout[0];
        popupOpened  = true;
        actionMode   = 2;
    }

    private static void openDialogById(int type, int initialChoice, boolean allowBack) {
        // openTextDialog resets dialogType to -1, so the id has to be stored after that call.
        openTextDialog(getString(type), initialChoice, allowBack);
        dialogType = type;
    }

    private static void openTextDialog(String text, int initialChoice, boolean allowBack) {
        dialogState    = 1;
        backAllowed   = allowBack;
        dialogType     = -1;
        dialogText     = text;
        actionMode     = initialChoice;
        defaultChoice  = initialChoice;
        // Dialogs use font 1 in state 2 and font 0 everywhere else.
        if (currentState == 2)
            popupFont = 1;
        else
            popupFont = 0;
        dialogLayout  = measureText(fonts[popupFont], dialogText, Callback.SCREEN_WIDTH - 40);
        fonts[popupFont].measure(dialogText);
        dialogTextHeight    = TextRenderer.lineHeight() * dialogLayout[0];
        popupOpened  = true;
    }

    private static void openMenu(int kind, int fontIndex, boolean custom, short[] items) {
        popupFont   = fontIndex;
        menuKind = kind;
        if (!custom) {
            menuItems = ConstantTables.codeGroups[menuKind];
        } else {
            menuItems = items;
        }
        // Item flags are rebuilt on every open, so enabled states do not carry over between menus.
        flags  = new int[menuItems.length];
        menuItemCount = menuItems.length;
        windowStart    = 0;
        stepCount = 1;
        animIndex    = 0;
        popupOpened   = true;
        hoverIndex     = 0;
        switch (menuKind) {
            case 0:
            case 1:
            case 2:
            	// Shows at most 4 rows at once. Larger menus scroll and get the arrow layers.
            	windowRows = 4 < menuItemCount? 4 : menuItemCount;
            	rowHeight = 32;
            	if (level > 0) {
                    // Without custom items, menuItems is the ConstantTables array itself. This
                    // write stays in the table for every later open of that menu.
                    menuItems[0] = 54;
                }
            break;
            case 3:
            	rowHeight = 28;
            	windowRows = 4 < menuItemCount? 4 : menuItemCount;
            	break;
            case 4:
            case 5:
            	rowHeight = 46;
            	windowRows = menuItemCount;
            	break;
            case 14:
                windowRows = menuItemCount;
                rowHeight = 32;
                break;
            case 6:
                rowHeight = 32;
                windowRows = menuItemCount;
                break;
            case 7:
                windowRows = menuItemCount;
                rowHeight = 32;
                break;
            case 8:
                windowRows = menuItemCount;
                rowHeight = 32;
                break;
            case 9:
                rowHeight = 32;
                // This menu shows at most 3 rows.
                windowRows = 3 < menuItemCount? 3 : menuItemCount;
                break;
            case 16:
            	rowHeight = 32;
            	windowRows = menuItemCount;
            	break;
            case 17:
            	windowRows = menuItemCount;
            	rowHeight = 32;
            	break;
            default: break;
        }
        // Scroll arrows are only needed when not all items fit
        if (windowRows < menuItemCount && leftBar == null) {
            // The arrow layers are created once and reused by later menus. drawMenu depends on
            // them existing whenever windowRows < menuItemCount.
            leftBar = new Layer(hudSprites[1], 0, 0);
            leftBar.setAnimation(1, -1);
            bottomBar = new Layer(hudSprites[1], 0, 0);
            bottomBar.setAnimation(3, -1);
        }
    }

    private static boolean isActive(int index) {
        // Bit 8192 set means the item is drawn greyed out (mode 2) but still shown.
        if ((flags[index] & 8192) == 0) return true;
        return false;
    }

    private static boolean isSelectable(int index) {
        // Bit 8 set hides the item entirely and makes it unreachable by navigation.
        if ((flags[index] & 8) == 0) return true;
        return false;
    }

    /**
     * clear=true removes the bit and clear=false sets it. Afterwards hover moves to the first item
     * that is both selectable and active; if there is none, the clamp leaves it on the last item.
     */
    private static void setItemFlag(int index, int bit, boolean clear) {
        if (clear) {
            flags[index] &= ~bit;
        } else {
            flags[index] |= bit;
        }
        hoverIndex = 0;
        // The loop counter only caps the scan at menuItemCount steps. The index that advances is
        // hoverIndex, so it never reaches past menuItemCount.
        for (int i = 0; i < menuItemCount; ++i) {
            if (!isSelectable(hoverIndex) || !isActive(hoverIndex)) {
                ++hoverIndex;
            }
        }
        hoverIndex = clamp(hoverIndex, 0, menuItemCount - 1);
    }

    private static int indexOfItem(int item) {
        for (int i = 0; i < menuItemCount; ++i) {
            if (item == menuItems[i]) return i;
        }
        return -1;
    }

    private static void setItemEnabled(int item, boolean enabled) {
        int index;
        if ((index = indexOfItem(item)) < 0) return;
        // The 8192 bit marks an item inactive, so enabling it clears the bit. Items not present in
        // the menu are ignored.
        setItemFlag(index, 8192, enabled);
    }

    private static void navigateMenu() {
        int previousHover = hoverIndex;
        if (!isKeyPressed(11) && !isKeyPressed(18)) {
            if (isKeyPressed(8)) {
            	queueSound(1, 46, false);
                hoverIndex--;
                for (; hoverIndex > 0; --hoverIndex) {
                    if (!isSelectable(hoverIndex) || !isActive(hoverIndex)) continue;
                    break;
                }
                // Wrap only happens when hover was already 0. The view then jumps to the last full
                // page.
                if (hoverIndex < 0) {
                    hoverIndex = menuItemCount - 1;
                    windowStart = menuItemCount - windowRows;
                }
                while (hoverIndex < windowStart) {
                    --windowStart;
                }
            } else if (isKeyPressed(14)) {
            	queueSound(1, 46, false);
                hoverIndex++;
                for (; hoverIndex < menuItemCount - 1; hoverIndex++) {
                    if (!isSelectable(hoverIndex) || !isActive(hoverIndex)) continue;
                    break;
                }
                // Moving down past the last row wraps to the top and resets the view to the first
                // page.
                if (hoverIndex > menuItemCount - 1) {
                    hoverIndex = 0;
                    windowStart = 0;
                }
                while (hoverIndex > windowStart + windowRows - 1) {
                    ++windowStart;
                }
            }
        } else {
            confirmSelection();
            if (sfxOn || musicOn) {
                if (nextState != 18) queueSound(1, 47, false);
            }
        }
        // A landing row that is unselectable or inactive is rejected, and hover stays where it was
        // before the key press.
        if (!isSelectable(hoverIndex = clamp(hoverIndex, 0, menuItemCount - 1)) || !isActive(hoverIndex)) 
            hoverIndex = previousHover;
        // windowHeight sums rowHeight over selectable rows in the visible window. Unselectable rows
        // take no height.
        windowHeight = 0;
        int endIndex = menuItemCount;
        int startIndex;
        // The window is windowRows rows ending at hover, pinned at both ends. With 6 items and
        // windowRows 4: hover 0-2 shows 0..3, hover 4 shows 1..4, hover 5 shows 2..5.
        if (hoverIndex < windowRows - 1) {
            startIndex = 0;
            endIndex   = windowRows;
        } else if (hoverIndex == menuItemCount - 1) {
            startIndex = menuItemCount - windowRows;
        } else {
            startIndex = hoverIndex - windowRows + 1;
            endIndex   = hoverIndex + 1;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            if (isSelectable(i)) windowHeight += rowHeight;
        }
    }

    private static void drawMenu(Graphics graphics, int titleStyle, int titleY, int titleId) {
        if (hudSprites[0] != null && hudSprites[5] != null) {
            hudSprites[0].drawFrame(graphics, 0, 0, 0, 0);
            hudSprites[5].drawFrame(graphics, 1, 19, 10, 0);
        } else {
        	graphics.setColor(0);
            GameBase.fillRect(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
            hudSprites[1].drawFrame(graphics, 5, 19, 10, 0);
        }
        if (titleId != -1) {
            setFontPalette(1, titleStyle);
            drawLocalizedText(1, titleId, 160, titleY, 3);
        }
        int top;
        if (titleId == -1) {
            top = 81;
        } else {
            top = titleY + 35;
        }
        if (windowRows < menuItemCount) {
            leftBar.setAnimation(1, -1);
            // With top 81, rowHeight 32 and windowRows 4, the up arrow is drawn at y 65 and the
            // down arrow at y 194.
            leftBar.setPosition(160, top - rowHeight + 16);
            leftBar.advance(1);
            leftBar.paint();
            bottomBar.setAnimation(3, -1);
            bottomBar.setPosition(160, top + rowHeight * windowRows - 15);
            bottomBar.advance(1);
            bottomBar.paint();
        }
        int rowY = top;
        switch (menuKind) {
        default:
            popupFont = 1;
            int end = windowStart + windowRows;
            for (int i = windowStart; i < end; ++i) {
                if (hoverIndex > windowRows - 1 && i == windowStart) {
                    if (isSelectable(i)) {
                        if (hoverIndex == i) {
                            hudSprites[1].drawFrame(graphics, 30, 160, rowY, 0);
                        }
                        int mode = isActive(i)? 0 : 2;
                        if (hoverIndex == i) {
                             mode = 1;
                        }
                        setFontPalette(popupFont, mode);
                        drawLocalizedText(popupFont, menuItems[i], 160, rowY, 3);
                        rowY += rowHeight;
                    }
                } else if (isSelectable(i)) {
                    if (hoverIndex == i) {
                        hudSprites[1].setPalette(9);
                        hudSprites[1].drawFrame(graphics, 30, 160, rowY, 0);
                    }
                    int mode = isActive(i)? 0 : 2;
                    if (hoverIndex == i) mode = 1;
                    if (menuItems[i] == 26) {
                        mode = 4;
                        Device.drawImage(graphics, itemIcon, 270, rowY, 10);
                    }
                    setFontPalette(popupFont, mode);
                    String label = getString(menuItems[i]).toUpperCase();
                    // Item 10 shows the current sound state as a suffix, using the same flags that
                    // confirmSelection cycles.
                    if (menuItems[i] == 10) {
                        if (lastMode == 4) {
                            if (sfxOn) {
                                label = new StringBuffer().append(label).append(": SFX").toString();
                            } else if (musicOn) {
                                label = new StringBuffer().append(label).append(": ").append(getString(11)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(": ").append(getString(13)).toString();
                            }
                        } else if ((soundMode == 1 && sfxOn) || (soundMode == 2 && musicOn) || (soundMode == 0 && sfxOn)) {
                            label = new StringBuffer().append(label).append(": ").append(getString(12)).toString();
                        } else {
                            label = new StringBuffer().append(label).append(": ").append(getString(13)).toString();
                        }
                    }
                    drawString(popupFont, label, 160, rowY, 3);
                    setFontPalette(popupFont, 0);
                    rowY += rowHeight;
                }
            }
            // The count / total line is drawn only in state 5, and only once Actor.count is
            // positive.
            if (Actor.count > 0 && currentState == 5) {
                spriteBanks[1][4].drawFrame(graphics, 299, 140, 225, 0);
                String counter = new StringBuffer().append(Actor.count).append(" / ").append(Actor.total).toString();
                fonts[1].drawText(graphics, counter, 160, 225, 6);
            }
            break;
        }
    }

    private static void confirmSelection() {
        switch (menuKind) {
        case 0:
        case 1:
        case 2:
            setSubState(3);
            break;
        case 3: {
            switch (menuItems[hoverIndex]) {
            case 22:
                openDialogById(57, 0, true);
                dialogShown = true;
                setSoftKeys(0, 2);
                break;
            case 30:
                requestState(7);
                break;
            case 31:
                requestState(6);
                break;
            case 39:
                openDialogById(17, 0, true);
                dialogShown = true;
                setSoftKeys(0, 2);
                break;
            case 52:
                requestState(22);
                break;
            case 55:
                if (endingMode == 20) {
                    requestState(20);
                } else if (endingMode == 19) {
                    requestState(19);
                }
                break;
            case 56:
                break;
            case 59:
                requestState(21);
                break;
            }
            break;
        }
        case 4:
        case 5: {
            switch (menuItems[hoverIndex]) {
            case 10:
            	// In mode 4 each press cycles three states: sfxOn (soundMode 1), then musicOn (soundMode
            	// 2), then neither (soundMode 0, channel 0 stopped), then back to sfxOn.
            	if (lastMode == 4) {
                    if (sfxOn) {
                        sfxOn = false;
                        musicOn = true;
                        soundMode = 2;
                    } else {
                        if (musicOn) {
                            sfxOn = false;
                            musicOn = false;
                            soundMode = 0;
                            Layer.stopChannel(0);
                        } else if (!musicOn && !sfxOn) {
                            sfxOn = true;
                            musicOn = false;
                            soundMode = 1;
                        }
                    }
                } else {
                    // In other modes the press toggles only the flag selected by soundMode. Channel 0
                    // stops once both flags are off.
                    switch (soundMode) {
                    case 0:
                    case 1:
                        sfxOn = !sfxOn;
                        break;
                    case 2:
                        musicOn = !musicOn;
                        break;
                    }
                    if (!sfxOn && !musicOn) {
                        Layer.stopChannel(0);
                    }
                }
                // Turning musicOn on resumes channel 0, which entering from the main menu stopped,
                // if lastState is 4, otherwise it starts the level's track. Setting currentTrack to
                // -1 forces it to be treated as new. This runs in state 7, the only one that opens
                // these menus.
                if (musicOn) {
                    if (lastState == 4) {
                        Layer.resumeChannel(0);
                    } else {
                        switch (level) {
                        case 0:
                            playTrack(19, false);
                            break;
                        case 1:
                            playTrack(14, false);
                            break;
                        default:
                            playTrack(24, false);
                            break;
                        }
                        currentTrack = -1;
                    }
                }
                break;
            case 34:
                requestState(9);
                break;
            case 48:
                openDialogById(49, 0, true);
                setSoftKeys(0, 2);
                dialogShown = true;
                break;
            }
            break;
        }
        case 6: {
            // Row 1 locks and any other row unlocks. Both paths then start mode 3.
            if (hoverIndex == 1) {
                setSoundEnabled(true);
            } else {
                setSoundEnabled(false);
            }
            startMode(3, -1);
            break;
        }
        case 7: {
            switch (menuItems[hoverIndex]) {
            case 12:
                sfxOn = true;
                queueSound(1, 47, false);
                break;
            case 13:
                Layer.stopAllChannels(0);
                sfxOn = false;
                break;
            }
            requestState(7);
            break;
        }
        case 8: {
            switch (menuItems[hoverIndex]) {
            case 35: 
            	autoSaveEnabled = true;
                break;
            case 36: 
            	autoSaveEnabled = false;
                break;
            }
            saveSettings();
            writeRecordStore(true);
            requestState(7);
            break;
        }
        case 9: {
            // Item ids map to levels by subtracting 138, so item 139 gives level 1.
            level = menuItems[hoverIndex] - 138;
            startMode(19, -1);
            break;
        }
        case 14: {
            slotIndex = hoverIndex;
            pendingScene = roomTable[hoverIndex][0];
            requestState(19);
            break;
        }
        case 16: {
            // When funds are short a fixed dialog opens with no cursor. Otherwise the player is
            // asked to confirm buying the hovered item.
            if (CountdownTimer.money < itemCost) {
                openDialog(165);
                setSoftKeys(0, -1);
                dialogShown = true;
            } else {
                openTextDialog(new StringBuffer()
                        .append(getString(215)).append(" ")
                        .append(getString(visibleItems[hoverIndex])).append("?")
                        .toString(), 0, true);
                setSoftKeys(0, 2);
                dialogShown = true;
            }
            break;
        }
        default: break;
        }
    }

    private static void drawMenuItems(Graphics graphics, int x, int y, int startAngle, int arcRadius, int anchor, int style) {
        int angle = startAngle;
        int chunkEnd = menuItemCount;
        int start;
        // Same window rule as navigateMenu, so the arc shows the rows that the hover logic counts.
        if (hoverIndex < windowRows - 1) {
            start = 0;
            chunkEnd = windowRows;
        } else if (hoverIndex == menuItemCount - 1) {
            start = menuItemCount - windowRows;
        } else {
            start = hoverIndex - windowRows + 1;
            chunkEnd = hoverIndex + 1;
        }
        // Items are laid out on an arc around (180, 120) with radius 130
        for (int i = start; i < chunkEnd; i++) {
            int textX = scaleX(180, angle, 130);
            int textY = scaleY(120, angle, 130);

            if (isSelectable(i)) {
                switch (style) {
                case 0: {
                    int mode = isActive(i) ? 0 : 2;
                    if (hoverIndex == i) {
                        mode = 1;
                        textX += scrollOffset;
                    } else if (menuItems[i] == 26 || menuItems[i] == 151) mode = 4;
                    // Items 26 and 151 use mode 4, or 5 when hovered. Only 26 also draws itemIcon
                    // just left of its text.
                    if (menuItems[i] == 26 || menuItems[i] == 151) {
                        mode = 4;
                        if (hoverIndex == i)
                            mode = 5;
                        if (menuItems[i] == 26) {
                            fonts[popupFont].measure(getString(menuItems[i]));
                            Device.drawImage(graphics, itemIcon, textX
                                    - TextRenderer.lastWidth - 5, textY,
                                    10);
                        }
                    }
                    setFontPalette(popupFont, mode);
                    drawLocalizedText(popupFont, menuItems[i], textX, textY,
                            10);
                    break;
                }
                case 1: 
                    if (hoverIndex == i) {
                        fonts[popupFont].measure(getString(menuItems[i]));
                        // measure comes first, so lastWidth measures this label and the panel is
                        // centered on it.
                        Tile.draw(infoPanel, textX - (TextRenderer.lastWidth >> 1), textY);
                    }
                    break;
                case 2: 
                    if (hoverIndex == i) {
                    	Tile.draw(subPanel, 160, textY);
                    }
                    break;
                }
            }
            angle += 16;
        }
    }

    /**
     * Draws the entries before and after the window of drawMenuItems on the same arc, 16 degrees
     * apart, so the wheel goes on past the window. The caller's clip cuts it off at 30 and 210.
     */
    private static void drawMenuEntries(Graphics graphics) {
        int start;
        // Same window rule as drawMenuItems.
        if (hoverIndex < windowRows - 1) {
            start = 0;
        } else if (hoverIndex == menuItemCount - 1) {
            start = menuItemCount - windowRows;
        } else {
            start = hoverIndex - windowRows + 1;
        }
        int angle = (scrollPos >> 8) - 16 * start;
        for (int i = 0; i < menuItemCount; i++, angle += 16) {
            if ((i < start || i >= start + windowRows) && isSelectable(i)) {
                setFontPalette(popupFont, isActive(i) ? 0 : 2);
                drawLocalizedText(popupFont, menuItems[i], scaleX(180, angle, 130), scaleY(120, angle, 130),
                        10);
            }
        }
    }

    // Maps a key code onto its alternate key code
    private static int remapKey(int key) {
        switch (key) {
        case 8:
            return 1;
        case 10:
            return 3;
        case 11:
            return 5;
        case 12:
            return 4;
        case 14:
            return 2;
        }
        return key;
    }

    static int getDirectionAngle(int refAngle) {
        // Returns -1 when no direction key is held. A horizontal key alone gives 180 or 0, and key
        // 8 or 14 turns that into a diagonal or into 270 or 90.
        int angle = -1;
        if (isKeyDown(10)) {
            angle = 180;
        } else if (isKeyDown(12)) {
            angle = 0;
        }
        if (isKeyDown(8)) {
            if (angle == 180) {
                angle = 225;
            } else if (angle == 0) {
                angle = 315;
            } else {
                angle = 270;
            }
        } else if (isKeyDown(14)) {
            if (angle == 180) {
                angle = 135;
            } else if (angle == 0) {
                angle = 45;
            } else {
                angle = 90;
            }
        }
        // Dedicated diagonal keys override whatever the other keys combined to.
        if (isKeyDown(7)) {
            angle = 225;
        } else if (isKeyDown(9)) {
            angle = 315;
        } else if (isKeyDown(13)) {
            angle = 135;
        } else if (isKeyDown(15)) {
            angle = 45;
        }
        return angle;
    }

    static int getDirectionMask() {
        int mask = 0;
        if (isKeyDown(14)) {
            mask = 4;
        }
        if (isKeyDown(10)) {
            mask |= 16;
        } else if (isKeyDown(12)) {
            mask |= 1;
        }
        return mask;
    }

    static boolean isActionPressed() {
        return isKeyPressed(GameBase.actionKey);
    }

    static boolean isHeldFor(int duration) {
        return isHeldSince(GameBase.actionKey, duration);
    }

    static boolean isHeldSince(int key, int duration) {
        // While CountdownTimer reports blocked, no hold ever registers.
        if (CountdownTimer.isBlocked())
            return false;
        // key -1 means no key is bound. The hold time is measured from the single shared
        // keyPressTime, which resetTimer restarts.
        if (key != -1 && GameBase.isKeyHeld(key)
                && System.currentTimeMillis() - GameBase.keyPressTime >= duration) {
            return true;
        }
        return false;
    }

    static void resetTimer() {
        GameBase.keyPressTime = System.currentTimeMillis();
    }

    static boolean isKeyDown(int key) {
        // A key also counts as down when its alternate code from remapKey is held.
        if (!GameBase.isKeyHeld(key) && !GameBase.isKeyHeld(remapKey(key))) {
            return false;
        }
        return true;
    }

    static boolean isKeyPressed(int key) {
        if (!GameBase.wasKeyPressed(key) && !GameBase.wasKeyPressed(remapKey(key))) {
            return false;
        }
        return true;
    }

    public static boolean isPressed(int key) {
        return GameBase.wasKeyPressed(key);
    }

    static int scaleY(int base, int value, int factor) {
        // Multiplying before dividing by trigScale keeps precision in integer math. The angle is
        // first converted to the table's units.
        return base + factor * GameBase.sin(GameBase.toTableAngle(value)) / GameBase.trigScale;
    }

    static int scaleX(int base, int value, int factor) {
        return base + factor * GameBase.cos(GameBase.toTableAngle(value)) / GameBase.trigScale;
    }

    static boolean intersects(int[] a, int[] b) {
        // Rects are {left, top, right, bottom} with inclusive edges. Rects that only touch count
        // as intersecting.
        if (a[0] > b[2])
            return false;
        if (a[2] < b[0])
            return false;
        if (a[1] > b[3])
            return false;
        if (a[3] < b[1])
            return false;
        return true;
    }

    static boolean containsPoint(int x, int y, int[] rect) {
        // Inclusive on all four edges, with the same {left, top, right, bottom} layout as
        // intersects.
        if (x < rect[0])
            return false;
        if (x > rect[2])
            return false;
        if (y < rect[1])
            return false;
        if (y > rect[3])
            return false;
        return true;
    }

    // Fast integer approximation of sqrt(a * a + b * b)
    public static int approxDistance(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int small;
        int large;
        if (a < b) {
            small = a;
            large = b;
        } else {
            small = b;
            large = a;
        }
        // Approximates sqrt(a*a + b*b) as (246*large + 102*small) / 256, about 0.96*large +
        // 0.40*small. The shift binds after all the additions, so the whole sum is divided. For
        // a=3, b=4: (984 + 306) >> 8 = 5.
        return (large << 8) - (large << 3) - (large << 1)
                + (small << 6) + (small << 5) + (small << 2)
                + (small << 1) >> 8;
    }

    public static int clamp(int value, int min, int max) {
        // Raises to min first, then lowers to max, so max wins when min > max.
        return Math.min(Math.max(value, min), max);
    }

    static int wrapValue(int value, int min, int max) {
        int span = max - min;
        // Maps value into [min, max) by whole spans. With min 0 and max 360, -30 gives 330 and 725
        // gives 5. The span must be positive; with max <= min these loops never exit.
        while (value < min) {
            value += span;
        }
        while (value >= max) {
            value -= span;
        }
        return value;
    }

    static Layer2 findLayer(Layer2[] layers, int count, int key) {
        // Needs layers[0..count-1] sorted by id. A count of 0 returns null.
        return searchLayer(layers, 0, count - 1, key);
    }

    private static Layer2 searchLayer(Layer2[] layers, int low, int high, int key) {
        // Bisection over layers sorted by ascending id. It probes the top index first, and
        // returns null when the key is absent or count is 0 (high is -1).
        int mid = high;
        while (low <= high) {
            int rank;
            if ((rank = layers[mid].id) > key) {
                high = mid;
            } else {
                if (rank >= key) {
                    return layers[mid];
                }
                low = mid;
            }
            // The bounds move to mid rather than mid±1, so the loop stops once the midpoint
            // repeats. Without this check it would spin on a two-element range.
            int next = (low + high) / 2;
            if (mid == next) {
                break;
            }
            mid = next;
        }
        return null;
    }

    static void requestState(int state) {
        // This only records the target; the switch happens later, driven by changeScreen. Asking for the
        // current state does nothing, and entering state 4 starts track 0 right away.
        if (currentState != state) {
            nextState = state;
            changeScreen = true;
            if (nextState == 4) {
                playTrack(0, false);
            }
        }
    }

    static void expandRect(int[] rect, int amount) {
        expandRect(rect, amount, amount);
    }

    static void expandRect(int[] rect, int dx, int dy) {
        // A negative amount shrinks the rect instead of growing it.
        rect[0] -= dx;
        rect[1] -= dy;
        rect[2] += dx;
        rect[3] += dy;
    }

    static void restartLevel(int arg) {
        resetMenu();
        if (currentScreen != 20) {
            resultTimer = 0;
            setSoftKeys(-2, -1);
            selectSubScreen(0);
        }
        // Records the pending action before resetWorld and the transition run.
        pendingAction  = 1;
        resetWorld();
        setScreenState(20, 0, 0);
        playResultSound = true;
        GameBase.requestRepaint();
    }

    // The sub-state of the open overlay; overlay 8 holds the countdown while it is 1.
    private static void selectSubScreen(int subScreen) {
        dialogMode = subScreen;
    }

    /**
     * The level starts over: the world stands still under the result overlay, and its objects go
     * back to their state at load. Closing the overlay with pendingAction 1 lets it move again.
     */
    private static void resetWorld() {
        setPaused(true);
        resetStageState();
    }

    public static boolean segmentIntersectsRect(int[] rect, int x1, int y1, int x2, int y2) {
        int[] local;
        (local = new int[4])[0] = rect[0];
        local[1] = rect[1];
        local[2] = rect[2];
        local[3] = rect[3];
        // Both endpoints beyond the same edge means no hit, and the cross products are skipped.
        if ((x1 < local[0] && x2 < local[0]) || (x1 > local[2] && x2 > local[2])
                || (y1 < local[1] && y2 < local[1])
                || (y1 > local[3] && y2 > local[3])) {
            return false;
        }
        // rect is copied first, so the caller's array is not shifted to the segment's origin.
        local[0] -= x1;
        local[1] -= y1;
        local[2] -= x1;
        local[3] -= y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The segment misses the rect if all four corners lie on the same side of its line
        int crossTopLeft = dx * -local[1] + dy * local[0];
        int crossBottomLeft = dx * -local[3] + dy * local[0];
        int crossTopRight = dx * -local[1] + dy * local[2];
        int crossBottomRight = dx * -local[3] + dy * local[2];
        // A corner with a zero cross product lies on the line and counts as a hit.
        if ((crossTopLeft < 0 && crossBottomLeft < 0 && crossTopRight < 0 && crossBottomRight < 0)
                || (crossTopLeft > 0 && crossBottomLeft > 0 && crossTopRight > 0 && crossBottomRight > 0)) {
            return false;
        }
        return true;
    }

    static void shuffle(Object[] items) {
        // Only the first half of the positions are picked to swap, so a shuffle touches at most
        // length/2 pairs. Arrays of length 0 or 1 are left unchanged.
        int half = items.length >> 1;
        for (int i = 0; i < half; i++) {
            int j = GameBase.randomInt(0, items.length);
            Object temp = items[i];
            items[i] = items[j];
            items[j] = temp;
        }
    }

    private static int clampSymmetric(int value, int limit) {
        // Limits value to [-limit, limit]. limit is expected to be non-negative.
        if (value > limit) {
            value = limit;
        } else if (value < -limit) {
            value = -limit;
        }
        return value;
    }

    private static int animationDuration(Layer layer) {
        return getAnimationDuration(layer.getSheet(), layer.getAnimation());
    }

   /**
    * Sums the durations of every frame in the given animation; a null font counts as 0.
    */
   static int getAnimationDuration(TextRenderer sheet, int animation) {
      if (sheet == null) {
         return 0;
      }

      int count = 0;
      int frames = sheet.getSequenceLength(animation);

      for (int i = 0; i < frames; i++) {
         count += sheet.getFrameDuration(animation, i);
      }

      return count;
   }

   /**
    * Each round adds start to a running value and then lowers start by 1200, until the value is no
    * longer positive. The result is the round count plus one. Example: limit 1000, start -500
    * gives 500, then -1200, so 3. A limit of 0 or less returns 1.
    */
   static int countRounds(int limit, int start, int step) {
      int rounds = 1;

      for (int i = limit; i > 0; rounds++) {
         i += start;
         start -= 1200;
      }

      return rounds;
   }

   /**
    * Orders the range so that elements for which isFartherThan holds come first. It recurses on
    * the left part and loops on the right part. swapTemp is a shared static, so two sorts must
    * never run at once.
    */
   private static void quickSort(Layer2[] layers, int start, int end) {
      int right;
      for (int left = start; left < end; left = right + 1) {
         right = left;

         for (int i = left + 1; i <= end; i++) {
            // Moves elements farther than the pivot at layers[left] in front of it. The final swap
            // below puts the pivot at the boundary.
            if (isFartherThan(layers[i], layers[left])) {
               swapTemp = layers[++right];
               layers[right] = layers[i];
               layers[i] = swapTemp;
            }
         }

         swapTemp = layers[right];
         layers[right] = layers[left];
         layers[left] = swapTemp;
         quickSort(layers, left, right - 1);
      }
   }

   /**
    * Each accessor first moves the shared stream to an absolute offset in saveBuffer, so calls can
    * come in any order. Reads are cast back to signed values, so -1 stored as a byte or short
    * reads back as -1.
    */
   private static byte readByteAt(int position) {
      saveStream.position = position;
      return (byte)saveStream.readUnsignedByte();
   }

   private static short readShortAt(int position) {
      saveStream.position = position;
      return (short)saveStream.readInt(2);
   }

   private static int readIntAt(int position) {
      saveStream.position = position;
      return saveStream.readInt(4);
   }

   private static void writeByteAt(int position, byte value) {
      saveStream.position = position;
      saveStream.writeByte(value);
   }

   private static void writeShortAt(int position, short value) {
      saveStream.position = position;
      saveStream.writeInt(value, 2);
   }

   private static void writeIntAt(int position, int value) {
      saveStream.position = position;
      saveStream.writeInt(value, 4);
   }

   /**
    * Writes the elements row by row with no length header. The reader must know the dimensions,
    * and any other object type writes nothing.
    */
   private static void writeArrayAt(int position, Object array) {
      if (array != null) {
         saveStream.position = position;
         if (array instanceof byte[]) {
            byte[] bytes = (byte[])array;

            for (int i = 0; i < bytes.length; i++) {
               saveStream.writeByte(bytes[i]);
            }
         } else if (array instanceof short[]) {
            short[] shorts = (short[])array;

            for (int i = 0; i < shorts.length; i++) {
               saveStream.writeInt(shorts[i], 2);
            }
         } else if (array instanceof int[]) {
            int[] ints = (int[])array;

            for (int i = 0; i < ints.length; i++) {
               saveStream.writeInt(ints[i], 4);
            }
         } else if (array instanceof byte[][]) {
            byte[][] bytes = (byte[][])array;

            for (int i = 0; i < bytes.length; i++) {
               for (int j = 0; j < bytes[i].length; j++) {
                  saveStream.writeByte(bytes[i][j]);
               }
            }
         } else if (array instanceof short[][]) {
            short[][] shorts = (short[][])array;

            for (int i = 0; i < shorts.length; i++) {
               for (int j = 0; j < shorts[i].length; j++) {
                  saveStream.writeInt(shorts[i][j], 2);
               }
            }
         } else if (array instanceof int[][]) {
            int[][] ints = (int[][])array;

            for (int ix = 0; ix < ints.length; ix++) {
               for (int jx = 0; jx < ints[ix].length; jx++) {
                  saveStream.writeInt(ints[ix][jx], 4);
               }
            }
         }
      }
   }

   /**
    * Mode 0..2 reads a flat byte, short or int array of x elements. Mode 3..5 reads an x by index
    * array of the same types. Any other mode returns null.
    */
   private static Object readArrayAt(int byteOffset, int mode, int outerLength, int innerLength) {
      saveStream.position = byteOffset;
      switch (mode) {
         case 0: {
            byte[] bytes = new byte[outerLength];

            for (int i = 0; i < bytes.length; i++) {
               bytes[i] = (byte)saveStream.readUnsignedByte();
            }

            return bytes;
         }
         case 1: {
            short[] shorts = new short[outerLength];

            for (int i = 0; i < shorts.length; i++) {
               shorts[i] = (short)saveStream.readInt(2);
            }

            return shorts;
         }
         case 2: {
            int[] ints = new int[outerLength];

            for (int i = 0; i < ints.length; i++) {
               ints[i] = saveStream.readInt(4);
            }

            return ints;
         }
         case 3: {
            byte[][] bytes = new byte[outerLength][innerLength];

            for (int i = 0; i < bytes.length; i++) {
               for (int j = 0; j < bytes[i].length; j++) {
                  bytes[i][j] = (byte)saveStream.readUnsignedByte();
               }
            }

            return bytes;
         }
         case 4: {
            short[][] shorts = new short[outerLength][innerLength];

            for (int i = 0; i < shorts.length; i++) {
               for (int j = 0; j < shorts[i].length; j++) {
                  shorts[i][j] = (short)saveStream.readInt(2);
               }
            }

            return shorts;
         }
         case 5: {
            int[][] ints = new int[outerLength][innerLength];

            for (int ix = 0; ix < ints.length; ix++) {
               for (int jx = 0; jx < ints[ix].length; jx++) {
                  ints[ix][jx] = saveStream.readInt(4);
               }
            }

            return ints;
         }
         default:
            return null;
      }
   }

   /**
    * Save layout offsets: 0/1 musicOn and sfxOn, 2 lives, 7 music, 8 autoSaveEnabled, 9 frameCounter, 11 level,
    * 12 bonus, 13 areaId, 14 checkpoint (int), 18.. bonusValues, 38 and 42 ints, 46..53 cleared
    * bytes, 56 guide actor values, 100 event queue, 102 player table, 140..151 shorts and flags.
    */
   private static void resetDefaults(boolean full) {
      saveBuffer[3] = 1;
      saveBuffer[4] = 1;
      if (full) {
         saveBuffer[7] = 1;
         musicEnabled = 1;
         saveBuffer[9] = 0;
         frameCounter = 0;
         saveBuffer[14] = 0;
         CountdownTimer.messageCount = 0;
         saveBuffer[38] = 0;
         upgradeUnlocks = 0;
         saveBuffer[42] = 0;
         variantUnlocks = 0;

         for (int i = 0; i < bonusValues.length; i++) {
            bonusValues[i] = saveBuffer[i + 18] = 0;
         }
      }

      autoSaveEnabled = true;
      saveBuffer[8] = 1;
      saveBuffer[11] = -1;
      level = -1;
      areaId = 0;
      saveBuffer[10] = 1;
      bonus = 0;
      triggerItemId = -1;
      triggerLevel = -1;
      nextLevel = -1;
      arrivalSpriteId = -1;
      // Writes the -1 indices to offsets 143..150 without touching the record store.
      storeShortSettings(false);
      writeByteAt(13, (byte)areaId);

      for (int i = 0; i < 8; i++) {
         writeByteAt(i + 46, (byte)0);
      }

      // 22 shorts zero bytes 56..99, the block the guide actor's values are saved into.
      writeArrayAt(56, new short[22]);
      CountdownTimer.savedHealthData = Assets.loadTable(0);
      // The player table starts at 102, so the player's saved health here has two bytes of room.
      writeArrayAt(100, CountdownTimer.savedHealthData);
      CountdownTimer.effects = new short[9][2];
      writeArrayAt(102, CountdownTimer.effects);
      writeShortAt(140, (short)0);
      writeByteAt(142, (byte)0);
      writeIntAt(14, 0);
      writeIntAt(38, 0);
      writeIntAt(42, 0);
      writeShortAt(151, (short)-1);
   }

   private static void saveSettings() {
      // Values are cast to byte, so anything above 127 reads back negative.
      writeByteAt(2, (byte)lives);
      writeByteAt(7, (byte)musicEnabled);
      writeByteAt(9, (byte)frameCounter);
      writeByteAt(11, (byte)level);
      writeByteAt(12, (byte)bonus);
      writeByteAt(8, (byte)(autoSaveEnabled ? 1 : 0));
   }

   /**
    * Both streams are created here, so this must run before any readXAt or writeXAt helper. With
    * slot true it only loads record 2 + level into recordBuffer and leaves the settings unparsed.
    */
   private static void loadRecords(boolean levelRecordOnly) {
      if (saveStream == null) {
         saveStream = new ByteStream(saveBuffer);
      }

      if (recordWriter == null) {
         recordWriter = new ByteStream(recordBuffer);
      }

      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("WWG", true);
         if (store.getNumRecords() > 0) {
            loadFailed = false;
            if (levelRecordOnly) {
               store.getRecord(2 + level, recordBuffer, 0);
            } else {
               store.getRecord(1, saveBuffer, 0);
               loadFailed = false;
            }
         } else {
            resetDefaults(true);
            store.addRecord(saveBuffer, 0, saveBuffer.length);
         }

         store.closeRecordStore();
         if (levelRecordOnly) {
            return;
         }

         lives = readByteAt(2);
         musicEnabled = readByteAt(7);
         frameCounter = readByteAt(9);
         level = readByteAt(11);
         areaId = readByteAt(13);
         bonus = readByteAt(12);
         autoSaveEnabled = readByteAt(8) == 1;
         triggerItemId = readShortAt(143);
         triggerLevel = readShortAt(145);
         nextLevel = readShortAt(147);
         arrivalSpriteId = readShortAt(149);
         // The level to resume prefers nextLevel, then triggerLevel, and falls back to the stored
         // level byte.
         if (nextLevel == -1) {
            if (triggerLevel != -1) {
               level = triggerLevel;
            }
         } else {
            level = nextLevel;
         }
      } catch (Exception e) {
         // A level record that can't be read leaves the settings as they are.
         if (!levelRecordOnly) {
            loadFailed = true;
            resetDefaults(true);
         }
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Settings and game state go into saveBuffer first, and only then is record 1 written.
    */
   private static void saveAll() {
      saveSettings();
      storeGameState();
      writeRecordStore(true);
   }

   private static void storeShortSettings(boolean write) {
      writeShortAt(143, (short)triggerItemId);
      writeShortAt(145, (short)triggerLevel);
      writeShortAt(147, (short)nextLevel);
      writeShortAt(149, (short)arrivalSpriteId);
      if (write) {
         writeRecordStore(true);
      }
   }

   /**
    * Record 1 is always overwritten. With it false, copies of saveBuffer are appended until record
    * id 2 + level exists. Only the bytes recordWriter has reached are then written there. Store
    * errors are ignored.
    */
   private static void writeRecordStore(boolean settingsOnly) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("WWG", true);
         int numRecords = store.getNumRecords();
         int slot = 2 + level;
         store.setRecord(1, saveBuffer, 0, saveBuffer.length);
         if (!settingsOnly) {
            for (int i = numRecords; i < slot; i++) {
               store.addRecord(saveBuffer, 0, saveBuffer.length);
            }

            store.setRecord(slot, recordBuffer, 0, recordWriter.position);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   private static void resetAndSave(boolean settingsOnly) {
      resetDefaults(true);
      saveSettings();
      // The callers pass true, so only record 1 is written: after the reset level is -1, and the
      // level record 2 + level would overwrite record 1 with the level buffer.
      writeRecordStore(settingsOnly);
   }

   static void storeGameState() {
      if (player == null) {
         return;
      }

      if (CountdownTimer.companion == null) {
         CountdownTimer.companion = (Actor)getSpriteAt(player.attributes[7]);
      }

      if (CountdownTimer.companion != null) {
         // Element 17 is saved as 0 and put back right after, so the live actor keeps its value.
         short layerOrder = CountdownTimer.companion.attributes[17];
         CountdownTimer.companion.attributes[17] = 0;
         writeArrayAt(56, CountdownTimer.companion.attributes);
         CountdownTimer.companion.attributes[17] = layerOrder;
      }

      CountdownTimer.savedHealthData = new short[] {player.attributes[5]};
      writeArrayAt(100, CountdownTimer.savedHealthData);
      // Created on demand so that all 36 bytes at offset 102 are always written.
      if (player.effects == null) {
         player.effects = new short[9][2];
      }

      writeArrayAt(102, player.effects);
      writeByteAt(142, (byte)(hardMode ? 1 : 0));
      writeShortAt(140, (short)(fastMode ? 1 : 0));
      writeIntAt(14, checkpoint);
      writeIntAt(38, upgradeUnlocks);
      writeIntAt(42, variantUnlocks);
      writeShortAt(151, (short)Assets.lastSeed);

      // Only slotCount entries are saved, while resetDefaults clears all of bonusValues.
      for (int i = 0; i < slotCount; i++) {
         writeByteAt(i + 18, bonusValues[i]);
      }
   }

   /**
    * In translucentFill mode the color becomes a cached 32x32 RGB tile. cacheSlots[i][1] holds a slot's
    * color and cacheSlots[i][0] its remaining lifetime. A lifetime of 0 marks the slot as free.
    * createRGBImage is asked to process alpha, so the color's top byte is its opacity.
    */
   private static void setFillColor(int color) {
      if (translucentFill) {
         if (cacheIndex == -1) {
            cachedImages = new Image[4];
            cacheSlots = new int[4][2];
            cacheIndex = 0;
         }

         // reuse a cached 32x32 tile of this color, or pick a free/last slot
         for (cacheIndex = 0; cacheIndex < cacheSlots.length && cacheSlots[cacheIndex][1] != color && cacheIndex != cacheSlots.length - 1 && cacheSlots[cacheIndex][0] != 0; cacheIndex++) {
         }

         if (cacheSlots[cacheIndex][1] != color || cachedImages[cacheIndex] == null) {
            // 32 * 32 = 1024 pixels.
            int[] pixels = new int[1024];

            for (int i = 0; i < pixels.length; i++) {
               pixels[i] = color;
            }

            cachedImages[cacheIndex] = Image.createRGBImage(pixels, 32, 32, true);
            cacheSlots[cacheIndex][1] = color;
         }

         // Keeps this tile alive for 4 fillColorArea calls before its slot may be reused.
         cacheSlots[cacheIndex][0] = 4;
      } else {
         GameBase.graphics.setColor(color);
      }
   }

   /**
    * Uses the tile chosen by the last setFillColor call. Example: width 100 draws 4 tiles
    * (128 px), clipped to the 100 px rectangle. Negative sizes draw nothing and age no tiles.
    */
   private static void fillColorArea(Graphics g, int x, int y, int width, int height) {
      if (translucentFill) {
         if (width < 0 || height < 0) {
            return;
         }

         for (int i = 0; i < cacheSlots.length; i++) {
            if (cacheSlots[i][0] > 0) {
               cacheSlots[i][0]--;
            }
         }

         setClip(g, x, y, width, height);
         int columns = width / 32 + 1;
         int rows = height / 32 + 1;
         int tileY = y;

         for (int row = 0; row < rows; tileY += 32) {
            int tileX = x;

            for (int i = 0; i < columns; tileX += 32) {
               drawImage(g, cachedImages[cacheIndex], tileX, tileY, Graphics.TOP | Graphics.LEFT);
               i++;
            }

            row++;
         }

         resetClip(g);
      } else {
         fillArea(x, y, width, height);
      }
   }

   static void setFontPalette(int fontIndex, int palette) {
      fonts[fontIndex].setPalette(palette);
   }

   private static void drawLocalizedText(int fontIndex, int textId, int x, int y, int layout) {
      // Screen 14 wraps text at 100 px. Multi-line text is raised 5 px.
      if (currentScreen == 14) {
         String text = getString(textId);
         short[] data = measureText(fonts[fontIndex], text, 100);
         if (data[0] > 1) {
            y -= 5;
         }

         fonts[fontIndex].drawLines(GameBase.graphics, text, data, x, y, 0, data[0], layout);
      } else {
         drawString(fontIndex, getString(textId), x, y, layout);
      }
   }

   static void drawString(int fontIndex, String text, int x, int y, int layout) {
      fonts[fontIndex].drawText(GameBase.graphics, text, x, y, layout);
   }

   /**
    * Splits the text into pages of at most maxHeight / lineHeight lines. Example: maxHeight 60 and
    * lineHeight 15 give 4 lines per page. A null string marks the dialog as finished at once.
    */
   private static void beginTextReveal(int page, int textId, int maxWidth, int maxHeight, boolean immediate) {
      textFont = 0;
      TextRenderer font = fonts[textFont];
      pageText = getString(textId);
      if (pageText == null) {
         revealDone = true;
      } else {
         revealSteps = measureText(font, pageText, maxWidth);
         wrapWidth = maxWidth;
         int lineHeight = font.getSpacing() + font.getHeight();
         pageStartLine = 0;
         linesPerPage = Math.min(revealSteps[0], maxHeight / lineHeight);
         revealTo = pageStartLine + linesPerPage;
         typewriter = immediate;
         // With immediate set, the page is typed out character by character. Otherwise revealedChars
         // is -1 and the page appears whole.
         if (immediate) {
            computeRevealStep();
         } else {
            revealedChars = -1;
         }

         revealDone = false;
      }
   }

   static void updateTextReveal() {
      if (!revealDone) {
         if (typewriter) {
            if (revealedChars < revealTotal) {
               // Revealed characters grow as revealTicks * 30 / frameTime. Example: with a
               // frameTime of 60, 10 ticks reveal 5 characters.
               revealedChars = Math.min(revealTotal, (++revealTicks * 30) / frameTime);
            }

            // The first press completes the page. A press on a complete page moves to the next
            // one.
            if (isKeyPressed(11)) {
               queueSound(1, 46, false);
               if (revealedChars < revealTotal) {
                  revealedChars = revealTotal;
               } else {
                  advanceReveal();
               }
            }
         } else if (isKeyPressed(11)) {
            advanceReveal();
         }
      }
   }

   private static void advanceReveal() {
      short stopAt = revealSteps[0];
      // After the last line's page, the dialog is closed. Otherwise the next page starts where
      // this one ended.
      if (revealTo >= stopAt) {
         revealDone = true;
      } else {
         pageStartLine = revealTo;
         revealTo = Math.min(revealTo + linesPerPage, stopAt);
         if (typewriter) {
            computeRevealStep();
         }
      }
   }

   private static void computeRevealStep() {
      revealedChars = 0;
      revealTicks = 0;
      // The page's character count is the end offset of its last line minus that of the line
      // before it.
      revealTotal = getRevealEnd(revealTo) - getRevealEnd(pageStartLine);
   }

   private static int getRevealEnd(int line) {
      if (line < 1) {
         return 0;
      }

      return revealSteps[((line - 1) << 1) + 1];
   }

   static boolean isRevealDone() {
      return revealDone;
   }

   static void clearTextState() {
      dialogBoxGroup = -1;
      revealSteps = null;
      speakerNameId = -1;
   }

   // ids 1000..1999 map to 0..999, ids from 2000 on map past entry 218
   static String getString(int id) {
      int stringIndex = id;
      if (id >= 1000) {
         if (id < 2000) {
            stringIndex = id - 1000;
         } else {
            stringIndex = 218 + id % 1000;
         }
      }

      if (stringIndex < 0) {
         return null;
      } else {
         String result;
         try {
            result = loadString(stringIndex);
         } catch (Exception e) {
            result = new StringBuffer().append("index ").append(id).toString();
         }

         return result;
      }
   }

   private static boolean isSeparator(char ch) {
      for (int i = 0; i < noBreakMarks.length; i++) {
         if (ch == noBreakMarks[i]) {
            return true;
         }
      }

      return false;
   }

   static short[] measureText(TextRenderer font, String text, int maxWidth) {
      int textLength = text.length();
      StringBuffer buffer = new StringBuffer(text);

      // A space right before a character listed in noBreakMarks becomes '%' before layout.
      // noBreakMarks must be set before any text is measured.
      for (int i = 0; i + 1 < textLength; i++) {
         if (buffer.charAt(i) == ' ' && isSeparator(buffer.charAt(i + 1))) {
            buffer.setCharAt(i, '%');
         }
      }

      return font.wrapText(buffer.toString(), maxWidth, 0);
   }

   private static String getFormattedString(int id) {
      return formatString(id, 0);
   }

   /**
    * Text id with every three-character placeholder ('%', any character, a digit) replaced by
    * value, the way runDialogState puts the version into text 110. A '%' without a digit two
    * places on stays in the text.
    */
   private static String formatString(int id, int value) {
      String text = getString(id);
      StringBuffer result = new StringBuffer();
      int start = 0;
      int pos = text.indexOf('%');
      while (pos >= 0 && pos + 2 < text.length()) {
         char digit = text.charAt(pos + 2);
         if (digit >= '0' && digit <= '9') {
            result.append(text.substring(start, pos)).append(value);
            start = pos + 3;
            pos = text.indexOf('%', start);
         } else {
            pos = text.indexOf('%', pos + 1);
         }
      }

      return result.append(text.substring(start)).toString();
   }

   /**
    * Returns true once slot i needs no more work. Bits 1 and 4 ask for a load, and bits 2 and 8
    * ask for an unload. A successful load clears bit 1. The load attempt itself still returns
    * false, so the caller checks again. An unload counts as done even if it fails, and other
    * nonzero flags return false.
    */
   private static boolean updateSlot(int slot) {
      boolean busy = false;
      if (resourceFlags[slot] == 0) {
         return true;
      } else if ((resourceFlags[slot] & 5) != 0) {
         if (Layer.isLoaded(slot)) {
            return true;
         } else {
            try {
               Layer.load("/28", slot);
               resourceFlags[slot] &= -2;
            } catch (Exception e) {
            }

            return false;
         }
      } else if ((resourceFlags[slot] & 10) != 0) {
         if (!Layer.isLoaded(slot)) {
            return true;
         } else {
            try {
               Layer.unload(slot);
            } catch (Exception e) {
            }

            return true;
         }
      } else {
         return busy;
      }
   }

   /**
    * slotGroups must be at least as long as resourceFlags. Unload errors are ignored.
    */
   private static void releaseSlots(int group) {
      for (int i = 0; i < resourceFlags.length; i++) {
         if (slotGroups[i] == group && Layer.isLoaded(i)) {
            try {
               Layer.unload(i);
            } catch (Exception e) {
            }
         }
      }
   }

   public static void playChannelOne(int id) {
      queueSound(1, id, false);
   }

   public static void playChannelTwo(int id) {
      queueSound(2, id, false);
   }

   public static void playChannelThree(int id) {
      queueSound(3, id, false);
   }

   public static void playTrack(int track, boolean loop) {
      if (track != -1) {
         queueSound(0, track, loop);
         currentTrack = track;
      }
   }

   /**
    * Sound only plays while musicOn or sfxOn is set. The sfxOn rules only apply when musicOn
    * is false.
    */
   public static void queueSound(int channel, int track, boolean loop) {
      if (musicOn || sfxOn) {
         if (musicOn) {
            // Under musicOn, effect channels may only play tracks 45, 46, 47 and 11, and several
            // tracks are swapped for shared ones.
            if (channel != 0 && track != 45 && track != 46 && track != 47 && track != 11) {
               return;
            }

            if (track == 19 || track == 24) {
               track = 14;
            }

            if (track == 4 || track == 3) {
               track = 2;
            }

            if (track == 12 || track == 10 || track == 11 || track == 9) {
               track = 8;
            }
         } else if (sfxOn) {
            if (track == 11 || track == 10 || track == 9 || track == 12 || track == 1) {
               loop = false;
            }

            if (track == 8) {
               track = 9;
            }
         }

         // For 10 frames after any played sound, only tracks 52..54, 43 and 1 get through.
         if (soundCooldown > 0 && (!(track >= 52 && track <= 54 ? true : track == 43) && track != 1)) {
            return;
         }

         soundCooldown = 10;
         if (channel == 0) {
            // Only looping music under musicOn with a nonzero track passes 0 instead of 1 as the
            // third play argument.
            if (loop && musicOn && track != 0) {
               Layer.play(0, track, 0, 100, 0);
            } else {
               Layer.play(0, track, 1, 100, 0);
            }
         } else {
            Layer.play(0, track, 1, 100, 1);
         }
      }
   }

   public static void stopSoundChannel(int channel) {
      Layer.stopChannel(channel);
   }

   public static void stopMusic() {
      Layer.stopChannel(0);
   }

   private static void setSoundEnabled(boolean on) {
      musicOn = on;
      sfxOn = on;
      // Flags are written to bytes 0 and 1 of saveBuffer only. They reach the record store on the
      // next write.
      writeByteAt(1, (byte)(sfxOn ? 1 : 0));
      writeByteAt(0, (byte)(musicOn ? 1 : 0));
      if (!musicOn) {
         Layer.stopChannel(0);
      }

      if (!sfxOn) {
         Layer.stopChannel(1);
         Layer.stopChannel(2);
         Layer.stopChannel(3);
      }
   }

   private static void updateMusicChoice() {
      // Runs only in state 19 outside screen 21. Under musicOn, a pending player table picks track
      // 1, and a last message with x 9 picks track 2.
      if (19 != currentState || currentScreen == 21) {
         return;
      }

      int choice = -1;
      if (player.pendingTable == null || !musicOn) {
         if (itemOwners.size() <= 0 || ((Actor)itemOwners.elementAt(itemOwners.size() - 1)).posX != 9 || !musicOn) {
            if (currentScreen == 1 || CountdownTimer.startTime == -1L) {
               return;
            }

            int track;
            switch (level) {
               case 0:
                  track = 19;
                  break;
               case 1:
                  track = 14;
                  break;
               default:
                  track = 24;
            }

            // Without musicOn, a level track plays only with sfxOn, 7 s after the last blip. It
            // adds 1 plus randomInt(0, 3) and clears startTime, so each blip triggers at most one
            // track.
            if (!musicOn) {
               if (sfxOn && System.currentTimeMillis() - CountdownTimer.startTime >= 7000L && CountdownTimer.startTime != -1L) {
                  track += 1 + randomInt(0, 3);
                  CountdownTimer.startTime = -1L;
               } else {
                  track = -1;
               }
            }

            choice = track;
         } else {
            choice = 2;
         }
      } else {
         choice = 1;
         if (currentTrack != 1) {
            Layer.stopChannel(0);
         }
      }

      try {
         // Never interrupts a track already playing on channel 0.
         if (choice != -1 && !isPlaying(0)) {
            playTrack(choice, false);
         }
      } catch (Exception e) {
      }
   }

   private static boolean isPlaying(int channel) {
      try {
         return Layer.isActive(0);
      } catch (Exception e) {
         return false;
      }
   }

   private static void fillScreen(Graphics g, int color) {
      // Covers a fixed 320x240 area.
      fillRect(g, color, 0, 0, Callback.SCREEN_WIDTH, 240);
   }

   private static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
      g.setColor(color);
      fillRect(g, x, y, width, height);
   }

    private static void applyModeCommand(int command) {
        switch (command) {
            case 0:
                flagR = false;
                flagS = false;
                break;
            case 1:
                fadeMode = 10;
                return;
            case 2:
                fadeMode = 12;
                return;
            case 3:
                dimScreen = true;
                return;
            case 4:
                dimScreen = false;
                return;
            case 5:
                fadeMode = 0;
                return;
            case 6:
                flagS = true;
                return;
            case 7:
                flagR = true;
                // Stores the current homeScene as the scene to return to.
                returnScene = homeScene;
                return;
            // Other commands are ignored.
            default:
                break;
        }
    }

    private static void startFadeIn(int colorMode) {
        fadeAlpha = 255;
        fadingIn = true;
        fadeComplete = false;
        fadeHoldPending = false;
        // Masking off the alpha byte leaves 0x000000 for mode 0 and 0xFFFFFF for any other mode.
        fadeColor = (colorMode == 0 ? -16777216 : -1) & 0xffffff;
    }

    private static void drawFadeIn(Graphics graphics) {
        if (fadingIn) {
            // In the listed states the black cover is skipped, but fadeAlpha still counts down.
            if (lastState != 5 && lastState != 20 && transitionId == -1 && fadeMode != 11 && level != 4) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Callback.SCREEN_WIDTH, 240);
            }
            if ((fadeAlpha -= Callback.FADE_STEP) <= 0) {
                fadeAlpha = 0;
                fadingIn = false;
            }
        }
    }

    private static void startFadeOut(int colorMode) {
        fadeAlpha = 0;
        fadingOut = true;
        fadeColor = (colorMode == 0 ? -16777216 : -1) & 0xffffff;
    }

    private static void drawFadeOut(Graphics graphics) {
        if (fadingOut) {
            GameBase.setBlendColor(graphics, 0);
            GameBase.fillBlendRect(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
            if ((fadeAlpha += Callback.FADE_STEP) >= 255) {
                fadeAlpha = 255;
                fadingOut = false;
                // fadeComplete is raised only when a hold was requested before the fade-out
                // finished. startFadeIn clears both flags.
                if (fadeHoldPending) {
                    fadeComplete = true;
                    fadeHoldPending = false;
                }
            }
        }
    }

    // Paints whichever fade runs: the fade-in cover, then the fade-out blend.
    private static void drawTransition(Graphics graphics) {
        drawFadeIn(graphics);
        drawFadeOut(graphics);
    }

    /**
     * fadeAlpha is left as it is; the next start call sets it again.
     */
    private static void stopFades() {
        fadingOut = false;
        fadingIn = false;
        fadeComplete = false;
    }

    // Coordinates are fixed point (8 fractional bits); the line is drawn as repeated dot frames.
    static void drawDottedLine(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        int frame = 38;
        if (Math.abs(deltaY) > Math.abs(deltaX)) {
            frame = 39;
        }
        TextRenderer sprite = spriteBanks[1][4];
        // The +1 keeps at least one step, so stepX and stepY never divide by zero, even when both
        // points coincide. For example, a 100 pixel horizontal line with 8 pixel wide dots gives
        // 12 + 1 = 13 dots.
        int steps = Math.max(Math.abs(deltaX >> 8) / sprite.getFrameWidth(frame),
                Math.abs(deltaY >> 8) / sprite.getFrameHeight(frame)) + 1;
        int stepX = deltaX / steps;
        int stepY = deltaY / steps;
        // The step is truncated and the last dot sits one step before the end, so the final dot
        // can land short of toX, toY.
        for (int i = 1; i <= steps; i++) {
            sprite.drawFrame(graphics, frame, fromX >> 8, fromY >> 8, 0);
            fromX += stepX;
            fromY += stepY;
        }
    }

    private static void drawGrayscale(Graphics graphics) {
        // Without screen read-back, the frame is left in colour.
        if (!GameBase.canReadScreen()) {
            return;
        }
        // One int for each pixel of the 320 by 240 screen.
        int[] pixels = new int[76800];
        GameBase.getRGB(GameBase.getScreenImage(), pixels, 0, Callback.SCREEN_WIDTH, 0, 0, Callback.SCREEN_WIDTH, 240);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Weights the channels 30/59/11 percent, and adding 50 rounds to the nearest value.
            // Pure red 255 gives (7650 + 50) / 100 = 77.
            int gray = (((pixel >> 16 & 0xff) * 30 + (pixel >> 8 & 0xff) * 59 + (pixel & 0xff) * 11 + 50) / 100)
                    & 0xff;
            // Keeps the alpha byte and sets all three colour channels to the gray value.
            pixels[i] = pixel & ~0xffffff | (gray << 16 | gray << 8 | gray);
        }
        graphics.drawRGB(pixels, 0, Callback.SCREEN_WIDTH, 0, 0, Callback.SCREEN_WIDTH, 240, false);
    }

    static void paintLayer(Layer layer) {
        layer.paint();
    }

    static void resetClip(Graphics graphics) {
        GameBase.setClip(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
    }

    private static void blinkPrompt() {
        // Bit 0x200 flips every 512 ms, so the prompt shows for 512 ms and is hidden for 512 ms.
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            setFontPalette(1, 1);
            if (currentState == 18) {
                drawLocalizedText(1, 16, 160, 215, 3);
                return;
            }
            drawLocalizedText(1, 16, 160, 120, 3);
        }
    }

    /**
     * Opcode 10: the key prompt (text 16) at the given point, where blinkPrompt draws it. The
     * script itself decides when it shows.
     */
    private static void drawKeyPrompt(Graphics graphics, short x, short y, short anchor) {
        fonts[1].drawText(graphics, getString(16), x, y, anchor);
    }

    // Opcode 3: ends the running scene script as abortScript does. With none running it does
    // nothing.
    private static void handleScriptEnd() {
        if (activeSceneIndex != -1) {
            abortScript();
        }
    }

    /**
     * Opcode 23, after the health bar: the player's health as a number right of the bar. Only
     * script 2 uses the opcode, with the bar at 4, 152, so the number goes to 72, 154.
     */
    private static void drawPlayerPanel() {
        setFontPalette(0, 0);
        drawString(0, new StringBuffer().append(player.health).append("/").append(player.maxHealth)
                .toString(), 72, 154, 6);
    }

    // Executes one screen script command; element 0 is the opcode, the rest are its arguments.
    private static void executeCommand(Graphics graphics, short[] command) {
        // A null entry in a script is skipped.
        if (command == null) {
            return;
        }
        // Opcodes 14, 27, 28 and 31 do nothing, and unknown opcodes are ignored.
        switch (command[0]) {
            case 0:
                runScreenScript(graphics, command[1]);
                return;
            // Same as opcode 0, but the clip is reset to the full screen afterwards so that clips
            // set by the nested script do not carry over.
            case 1:
                runScreenScript(graphics, command[1]);
                resetClip(graphics);
                return;
            case 2:
                drawLocalizedText(command[1], command[2], command[3], command[4], command[5]);
                return;
            case 3:
                handleScriptEnd();
                return;
            case 4: {
                int x = command[1];
                int y = command[2];
                int anchor = command[3];
                if (pageText != null) {
                    fonts[scriptFont].setPalette(0);
                    currentDialogSlice = measureText(fonts[scriptFont], pageText, wrapWidth);
                    // A backslash followed by a digit selects the text colour; find the last one before this page.
                    int colorMark = pageText.indexOf('\\');
                    if (pageStartLine > 0) {
                        // Entry batchSize * pageStartLine - 1 bounds the pages before this
                        // one. Only colour marks before it are considered.
                        if (colorMark != -1 && colorMark < currentDialogSlice[batchSize * pageStartLine - 1]) {
                            // Subtracting 48 turns the digit after the backslash into a palette
                            // number, so '3' selects palette 3.
                            textPalette = pageText.charAt(colorMark + 1) - 48;
                            for (; pageText.indexOf('\\', colorMark + 1) != -1
                                    && pageText.indexOf('\\', colorMark + 1) < currentDialogSlice[batchSize
                                            * pageStartLine - 1]; colorMark = pageText.indexOf('\\',
                                            colorMark + 1)) {}
                        }
                        if (colorMark != -1 && colorMark <= currentDialogSlice[batchSize * pageStartLine - 1]) {
                            textPalette = pageText.charAt(colorMark + 1) - 48;
                        }
                    } else {
                        // On the first page no earlier mark applies, so palette 0 set above stays
                        // in effect.
                        textPalette = -1;
                    }
                    if (textPalette != -1) {
                        fonts[scriptFont].setPalette(textPalette);
                    }
                    fonts[scriptFont].drawLines(GameBase.graphics, pageText, currentDialogSlice, x, y,
                            pageStartLine, linesPerPage, anchor, revealedChars);
                }
                return;
            }
            case 5:
                setFontPalette(command[1], command[2]);
                return;
            case 6:
                // A 24-bit colour does not fit in a short, so the script splits it into an upper
                // part and the low 16 bits. For example, 0x12 and 0x3456 give 0x123456. The low
                // part is read unsigned, as a short holds 0x8000 and above as negative.
                graphics.setColor(command[1] << 16 | command[2] & 0xFFFF);
                return;
            case 7:
                GameBase.fillBlendRect(graphics, command[1], command[2], command[3], command[4]);
                return;
            case 8:
                setFillColor(command[1] << 16 | command[2] & 0xFFFF);
                return;
            case 9:
                fillColorArea(graphics, command[1], command[2], command[3], command[4]);
                return;
            case 10:
                drawKeyPrompt(graphics, command[1], command[2], command[3]);
                return;
            case 11: {
                short frame = command[3];
                if (frame != -1) {
                    // A frame of -1 draws nothing. A bank of -1 takes the sprite from hudSprites
                    // instead of spriteBanks.
                    if (command[1] != -1) {
                        spriteBanks[command[1]][command[2]].drawFrame(graphics, frame, command[4], command[5],
                                command[6]);
                        return;
                    }
                    hudSprites[command[2]].drawFrame(graphics, frame, command[4], command[5], command[6]);
                    return;
                }
                break;
            }
            case 12: {
                TextRenderer sprite;
                if (command[1] != -1) {
                    sprite = spriteBanks[command[1]][command[2]];
                } else {
                    sprite = hudSprites[1];
                }
                short animation = command[3];
                // Pick the animation frame that the global frame counter falls into.
                int frame;
                if (sprite == null) {
                    frame = 0;
                } else {
                    // Picks the first frame whose running duration reaches the time within the
                    // cycle. With durations 3, 3, 4 and time 5, the sum reaches 6 at index 1, so
                    // frame 1 is drawn.
                    int time = GameBase.frameCounter % getAnimationDuration(sprite, animation);
                    int elapsed = 0;
                    int index = 0;
                    int length = sprite.getSequenceLength(animation);
                    for (; index < length && (elapsed += sprite.getFrameDuration(animation, index)) < time; index++) {}
                    frame = index;
                }
                // An empty bank slot draws nothing.
                if (sprite != null) {
                    sprite.drawAnimationFrame(graphics, animation, frame, command[4], command[5], command[6]);
                }
                return;
            }
            case 13:
                drawSoftKeys(command[1], command[2]);
                return;
            case 14:
                return;
            case 15: {
                int x = command[1];
                int y = command[2];
                GameBase.setScreenClip(0, 35, Callback.SCREEN_WIDTH, 170);
                int anchor = 3;
                short[] lines;
                // Long texts scroll upwards and start over once they have left the view.
                if ((lines = measureText(fonts[scriptFont], currentDialogText, 296))[0] > 11) {
                    int textHeight = lines[0] * 15;
                    itemOffsets[helpPage]--;
                    anchor = 17;
                    // The offset drops one pixel per frame and jumps back to 85 once the text has
                    // passed above the clip. With 20 lines, textHeight is 300 and the reset comes
                    // at -385.
                    if (itemOffsets[helpPage] <= -(textHeight - 35 + 120)) {
                        itemOffsets[helpPage] = 85;
                    }
                } else {
                    itemOffsets[helpPage] = 0;
                }
                // Pages 14 to 20 use fixed icon and text layouts instead of scrolling text.
                if (helpPage >= 14 && helpPage <= 20) {
                    int iconHeight = spriteBanks[1][4].getFrameHeight(303);
                    int textY = iconHeight + 40;
                    if (helpPage >= 18 && helpPage <= 20) {
                        iconHeight = spriteBanks[1][4].getFrameHeight(300);
                        // Pages 18 to 20 have a single icon at y 90, so the text starts below the
                        // middle of that icon.
                        textY = 90 + iconHeight / 2;
                    }
                    switch (helpPage) {
                        case 14: {
                            spriteBanks[1][4].drawFrame(graphics, 303, 160, 40, 0);
                            String text = getString(94);
                            short[] textLines = measureText(fonts[scriptFont], text, 296);
                            fonts[scriptFont].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            // The second icon goes 18 pixels per line of the first text further
                            // down. Its text starts the icon's height lower.
                            int nextY = textY + textLines[0] * 18;
                            String secondText = getString(96);
                            spriteBanks[1][4].drawFrame(graphics, 310, 160, nextY, 0);
                            short[] secondLines = measureText(fonts[scriptFont], secondText, 296);
                            fonts[scriptFont].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 15: {
                            spriteBanks[1][4].drawFrame(graphics, 42, 160, 40, 0);
                            String text = getString(90);
                            short[] textLines = measureText(fonts[scriptFont], text, 296);
                            fonts[scriptFont].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            int nextY = textY + textLines[0] * 18;
                            spriteBanks[1][4].drawFrame(graphics, 40, 160, nextY, 0);
                            String secondText = getString(92);
                            short[] secondLines = measureText(fonts[scriptFont], secondText, 296);
                            fonts[scriptFont].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 16: {
                            spriteBanks[1][4].drawFrame(graphics, 41, 160, 40, 0);
                            String text = getString(91);
                            short[] textLines = measureText(fonts[scriptFont], text, 296);
                            fonts[scriptFont].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            int nextY = textY + textLines[0] * 18;
                            spriteBanks[1][4].drawFrame(graphics, 324, 160, nextY, 0);
                            String secondText = getString(93);
                            short[] secondLines = measureText(fonts[scriptFont], secondText, 296);
                            fonts[scriptFont].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 17: {
                            spriteBanks[1][4].drawFrame(graphics, 11, 160, 40, 0);
                            String text = getString(97);
                            short[] textLines = measureText(fonts[scriptFont], text, 296);
                            fonts[scriptFont].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            int nextY = textY + textLines[0] * 18;
                            String secondText = getString(95);
                            spriteBanks[1][4].drawFrame(graphics, 311, 160, nextY, 0);
                            short[] secondLines = measureText(fonts[scriptFont], secondText, 296);
                            fonts[scriptFont].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 18: {
                            spriteBanks[1][4].drawFrame(graphics, 312, 160, 90, 0);
                            String text = getString(101);
                            short[] textLines = measureText(fonts[scriptFont], text, 296);
                            fonts[scriptFont].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            break;
                        }
                        case 19: {
                            scrollOffset2 = 0;
                            spriteBanks[1][4].drawFrame(graphics, 321, 160, 90, 0);
                            String text = getString(100);
                            short[] textLines = measureText(fonts[scriptFont], text, 296);
                            fonts[scriptFont].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            break;
                        }
                        case 20: {
                            scrollOffset2 = 0;
                            spriteBanks[1][4].drawFrame(graphics, 320, 160, 90, 0);
                            String text = getString(102);
                            short[] textLines = measureText(fonts[scriptFont], text, 296);
                            fonts[scriptFont].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    fonts[scriptFont].drawLines(graphics, currentDialogText, lines, x, y + itemOffsets[helpPage], 0,
                            50, anchor);
                }
                // The full-screen clip is restored before the page number, which lies outside the
                // text area.
                GameBase.setScreenClip(0, 0, Callback.SCREEN_WIDTH, 240);
                // The page number is shown 1-based.
                String pageNumber = new StringBuffer().append("").append(helpPage + 1).toString();
                fonts[scriptFont].drawText(graphics, pageNumber, 160, 220, 3);
                // Both bars are created once and reused. Their position and sequence are set every
                // frame.
                if (leftBar == null || rightBar == null) {
                    leftBar = new Layer(hudSprites[1], 0, 0);
                    rightBar = new Layer(hudSprites[1], 0, 0);
                }
                leftBar.setAnimation(20, -1);
                leftBar.setPosition(140, 220);
                rightBar.setAnimation(19, -1);
                rightBar.setPosition(180, 220);
                leftBar.update();
                leftBar.paint();
                rightBar.update();
                rightBar.paint();
                return;
            }
            case 16: {
                // menuItems holds two entries per page, and the first of the pair is read here.
                // Page 2, for example, reads entry 5.
                String text = getString(menuItems[1 + (helpPage << 1)]);
                TextRenderer font = fonts[command[1]];
                fonts[1].drawLines(GameBase.graphics, text, font.wrapText(text, 320, 0), command[3], command[4], 0,
                        999, command[5]);
                return;
            }
            case 17:
                dialogBox.paint(graphics);
                return;
            case 19: {
                int width = command[1];
                int height = command[2];
                if (level != 6) {
                    // Minimap centred on the player, kept inside the map bounds.
                    int left = clamp((cameraX >> 8) / minimapScaleX - (width >> 1), 0, minimapWidth - width);
                    int top = clamp((cameraY >> 8) / minimapScaleY - (height >> 1), 0, minimapHeight - height);
                    resetClip(graphics);
                    scrollMinimap(left, top);
                    // srcX to wrapX is the visible span in the wrapping image. When wrapX is not
                    // greater than srcX, the span crosses the image's right edge and is drawn in
                    // two parts. The same applies vertically.
                    int srcX = minimapViewX % bufWidth;
                    int srcY = minimapViewY % bufHeight;
                    int wrapX = (minimapViewX + minimapViewW) % bufWidth;
                    int wrapY = (minimapViewY + minimapViewH) % bufHeight;
                    // The minimap image wraps around, so the view may need up to four pieces.
                    if (wrapX > srcX) {
                        if (wrapY > srcY) {
                            graphics.drawRegion(bufferImage, srcX, srcY, minimapViewW, minimapViewH, 0, 4, 160, 0);
                        } else {
                            graphics.drawRegion(bufferImage, srcX, srcY, minimapViewW, minimapViewH - wrapY, 0, 4, 160,
                                    0);
                            graphics.drawRegion(bufferImage, srcX, 0, minimapViewW, wrapY, 0, 4,
                                    160 + minimapViewH - wrapY, 0);
                        }
                    } else if (wrapY > srcY) {
                        graphics.drawRegion(bufferImage, srcX, srcY, minimapViewW - wrapX, minimapViewH, 0, 4, 160, 0);
                        graphics.drawRegion(bufferImage, 0, srcY, wrapX, minimapViewH, 0, 4 + minimapViewW - wrapX, 160,
                                0);
                    } else {
                        graphics.drawRegion(bufferImage, srcX, srcY, minimapViewW - wrapX, minimapViewH - wrapY, 0, 4,
                                160, 0);
                        graphics.drawRegion(bufferImage, srcX, 0, minimapViewW - wrapX, wrapY, 0, 4,
                                160 + minimapViewH - wrapY, 0);
                        graphics.drawRegion(bufferImage, 0, srcY, wrapX, minimapViewH - wrapY, 0,
                                4 + minimapViewW - wrapX, 160, 0);
                        graphics.drawRegion(bufferImage, 0, 0, wrapX, wrapY, 0, 4 + minimapViewW - wrapX,
                                160 + minimapViewH - wrapY, 0);
                    }
                    // Map content and marker are limited to the box at (4, 160). The clip then
                    // grows by 3 pixels on every side so that frame 22 can surround the box.
                    GameBase.setClip(graphics, 4, 160, width, height);
                    int markerOffsetX = 0;
                    int markerOffsetY = 0;
                    if (level == 7) {
                        markerOffsetX = 1;
                        markerOffsetY = -6;
                    }
                    // While the timer runs, the character marker blinks.
                    if (!(levelTimer > 0 && levelTimer-- % Callback.BLINK_PERIOD <= Callback.BLINK_PERIOD >> 1)) {
                        drawObjects(graphics, left + markerOffsetX, top + markerOffsetY, width, height);
                    }
                    GameBase.setClip(graphics, 1, 157, width + 6, height + 6);
                    spriteBanks[1][4].drawFrame(graphics, 22, 4, 160, 0);
                }
                return;
            }
            case 20: {
                int x = command[1];
                int y = command[2];
                int anchor = command[3];
                int lineGap = command[4];
                setFontPalette(scriptFont, 0);
                drawString(scriptFont, infoLine1, x, y, anchor);
                setFontPalette(scriptFont, 0);
                drawString(scriptFont, infoLine2, x, y + lineGap, anchor);
                return;
            }
            case 21: {
                // Region name banner: scrolls in, pauses centred, then scrolls out.
                int y = command[1];
                int anchor = command[2];
                scriptFont = 0;
                // measure runs first because the position checks below read
                // TextRenderer.lastWidth.
                fonts[scriptFont].measure(mapLabel);
                if (textRendersDelay > 0) {
                    // The countdown ends at -1 rather than 0, so the pause branch below cannot
                    // start a second time while the banner scrolls out.
                    textRendersDelay = --textRendersDelay == 0 ? -1 : textRendersDelay;
                    drawString(scriptFont, mapLabel, textPos, y, anchor);
                    break;
                }
                // The pause starts once the left edge passes the centred position and then holds
                // for 40 frames. For example, a 120 pixel wide name pauses once x drops below 100.
                if (textPos < (Callback.SCREEN_WIDTH - TextRenderer.lastWidth) / 2 && textRendersDelay > -1) {
                    textRendersDelay = 40;
                    drawString(scriptFont, mapLabel, textPos, y, anchor);
                    break;
                }
                if (textPos > -TextRenderer.lastWidth) {
                    // Moves the banner 6 pixels left per frame, because 1536 is 6 in 8-bit fixed
                    // point. A banner at x 100 is at 94 on the next frame.
                    textPos = ((textPos << 8) - 1536) >> 8;
                    drawString(scriptFont, mapLabel, textPos, y, anchor);
                    break;
                }
                // Once the banner is fully off the left edge, its state returns to idle. The
                // shared announced name is cleared only if it is still the one just shown.
                textPos = 0;
                textRendersDelay = 0;
                overlayGroup = -1;
                if (mapLabel.equals(Item.announcedName)) {
                    Item.announcedName = "";
                }
                return;
            }
            case 23: {
                int x = command[1];
                int y = command[2];
                // Scales health to the 64 pixel bar, so health 30 of maxHealth 120 gives 16
                // pixels. maxHealth must not be zero.
                int barWidth = (player.health << 6) / player.maxHealth;
                // The order matters: the full-width backing is drawn first, then the fill, then
                // sprite frame 23 on top.
                fillRect(GameBase.graphics, -31612, x, y, 64, 4);
                fillRect(GameBase.graphics, -6422525, x, y, barWidth, 4);
                spriteBanks[1][4].drawFrame(GameBase.graphics, 23, x, y, 0);
                drawPlayerPanel();
                return;
            }
            case 25:
                // A speakerNameId of -1 hides the display; any other value is used as a string id.
                if (speakerNameId != -1) {
                    setFontPalette(1, 1);
                    drawString(1, getString(speakerNameId), command[1], command[2], command[3]);
                    return;
                }
                break;
            case 26:
                // The clip is one text line high around the y that blinkPrompt uses: 215 on screen
                // 18 and 120 otherwise. The two must change together.
                if (currentState == 18) {
                    graphics.setClip(0, 215 - TextRenderer.lineHeight() / 2, Callback.SCREEN_WIDTH, TextRenderer.lineHeight());
                } else {
                    graphics.setClip(0, 120 - TextRenderer.lineHeight() / 2, Callback.SCREEN_WIDTH, TextRenderer.lineHeight());
                }
                blinkPrompt();
                return;
            case 27:
                return;
            case 28:
                return;
            case 29:
                GameBase.setClip(graphics, command[1], command[2], command[3], command[4]);
                return;
            case 30:
                graphics.setClip(0, 0, Callback.SCREEN_WIDTH, 240);
                break;
            case 31:
                return;
            case 32:
                hudSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                return;
            default:
                break;
        }
    }

    private static void runScreenScript(Graphics graphics, int scriptId) {
        // A negative id means no script.
        if (scriptId < 0) {
            return;
        }
        short[][] script = ConstantTables.screenScripts[scriptId];
        for (int i = 0; i < script.length; i++) {
            executeCommand(graphics, script[i]);
        }
    }

    static void setScriptValue(int scriptId, int commandIndex, int slot, int value) {
        // Writes into the shared script table, so every later run of that script sees the change.
        // The value is truncated to a short.
        ConstantTables.screenScripts[scriptId][commandIndex][slot] = (short) value;
    }

    private static void setSoftKeys(int leftLabel, int rightLabel) {
        leftKeyLabel = leftLabel;
        rightKeyLabel = rightLabel;
    }

    // Draws the soft key labels: -1 hides a key, other values select an icon or a text id.
    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        // For the left key, -2 and 0 select icon frames 29 and 6. Other values are text ids.
        if (leftLabel != -1) {
            if (leftLabel == -2) {
                hudSprites[1].drawFrame(GameBase.graphics, 29, 1, 240, 0);
            } else if (leftLabel == 0) {
                hudSprites[1].drawFrame(GameBase.graphics, 6, 1, 240, 0);
            } else {
                setFontPalette(1, 1);
                drawLocalizedText(1, leftLabel, 3, 220, 20);
            }
        }
        if (rightLabel != -1) {
            if (rightLabel == 2) {
                // Label 2 is drawn as an icon, except while a dialog is shown and dialogState is 0,
                // when it is hidden.
                if (!dialogShown || dialogShown && dialogState != 0) {
                    hudSprites[1].drawFrame(GameBase.graphics, 7, 319, 240, 0);
                    return;
                }
            } else {
                // Label 5 stays hidden until the game is completed, except in battle on any screen
                // other than 14.
                if (!gameCompleted && rightLabel == 5 && (14 == currentScreen || !inBattle)) {
                    return;
                }
                setFontPalette(1, 1);
                drawLocalizedText(1, rightLabel, 317, 220, 24);
            }
        }
    }

    private static void updateLogo(int event) {
        switch (event) {
            case 1: {
                introFrame = 0;
                // Each resource group is opened with setPath and closed by clearing currentPath
                // and calling resetLoader. Keep these pairs together when moving loads.
                setPath("/4");
                TextRenderer logoSprite = loadSprite(0);
                currentPath = null;
                GameBase.resetLoader();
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
                GameBase.resetLoader();
                setPath("/5");
                itemIcon = loadLogo(1, false);
                currentPath = null;
                GameBase.resetLoader();
                subStep = 0;
                return;
            }
            case 2:
                logoAnimation.advance(1);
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
                if (GameBase.frameCounter > counters[0]) {
                    // A level of -1 leaves level unchanged, because resetScene only copies
                    // pendingLevel when it is not -1.
                    startMode(2, -1);
                }
                return;
            case 3:
                fillScreen(GameBase.graphics, 0xff000000);
                logoAnimation.paint();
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
                openDialogById(9, 1, false);
                dialogShown = true;
                actionStep = 1;
                actionResult = 0;
                setSoftKeys(0, -1);
                break;
            case 2:
                if (actionPending) {
                    actionPending = false;
                    if (dialogType == 9) {
                        if (actionMode == 1) {
                            soundMode = 1;
                            sfxOn = true;
                            // Only the first dialog option (actionMode 1) turns music on. Any
                            // other answer turns both music and sound off and sets soundMode to 0.
                            queueSound(1, 47, false);
                            playTrack(0, false);
                        } else {
                            sfxOn = false;
                            musicOn = false;
                            soundMode = 0;
                        }
                    }
                }
                requestState(3);
                return;
            case 3: {
                hudSprites[0].drawFrame(GameBase.graphics, 0, 0, 0, 0);
                return;
            }
            default:
                break;
        }
    }

    private static void runStartupLoadStep(int step) {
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
                GameBase.resetLoader();
                return;
            case 2:
                GameBase.openResource("/0");
                try {
                    // Failure to apply the delay and rate settings is ignored, so loadRecords
                    // still runs.
                    Layer.setDelay(60);
                    Layer.setMasterVolume(100);
                } catch (Exception ignored) {
                    // settings are optional
                }
                markSlotsUsed(0);
                break;
            case 62:
                break;
            case 63:
                loadStartScene();
                return;
            case 64:
                setPath("/8");
                initHeroSkins();
                return;
            case 89:
                applyHeroSkins();
                currentPath = null;
                GameBase.resetLoader();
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
        hudSprites = new TextRenderer[6];
        for (int i = 0; i < 6; i++) {
            hudSprites[i] = null;
        }
    }

    private static void loadLoadingSprites() {
        setPath("/9");
        for (int i = 0; i < 6; i++) {
            hudSprites[i] = loadSprite(i);
        }
        GameBase.resetLoader();
    }

    private static void updatePhase(int event) {
        switch (event) {
            case 1:
                viewRect[1] = 0;
                viewRect[0] = 0;
                // The view rectangle is in fixed point with 10 fractional bits, so 80 << 10 is
                // 81920. The first four entries are then copied to nearViewRect.
                viewRect[2] = 80 << 10;
                viewRect[3] = 60 << 10;
                System.arraycopy(viewRect, 0, nearViewRect, 0, 4);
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
                        if (isKeyPressed(11)) {
                            requestState(4);
                        }
                        break;
                    case 1:
                        setPath("/6");
                        loadSprite(32);
                        currentPath = null;
                        GameBase.resetLoader();
                        setPath("/19");
                        loadSceneData();
                        updateObjects(sprites, layerCount);
                        // loadSceneData has closed the pack; the scripts are its entry 1.
                        setPath("/19");
                        loadLayers();
                        currentPath = null;
                        GameBase.resetLoader();
                        setPhase(2);
                        break;
                    case 2:
                        playTrack(0, false);
                        // Pending events move the phase on to 3 before this tick's frame update,
                        // so no frame is advanced in that tick.
                        if (isScriptDone()) {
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
                Graphics gc = GameBase.graphics;
                hudSprites[0].drawFrame(gc, 0, 0, 0, 0);
                switch (phase) {
                    case 0:
                        // Bit 1024 of the millisecond clock flips about every 1.024 seconds, which
                        // makes the prompt blink.
                        if ((System.currentTimeMillis() & 1024L) != 0L) {
                            runScreenScript(gc, 24);
                        }
                        break;
                    case 1:
                        fillScreen(gc, 0xff000000);
                        break;
                    case 2:
                        // translucentFill is on only while the cover is drawn and is
                        // reset before the other sprites.
                        translucentFill = true;
                        // fadeAlpha goes into the top byte as alpha. After setPhase(2) this is
                        // 0xe5 over black, giving 0xe5000000.
                        setFillColor((fadeAlpha << 24) | (fadeColor & 0xffffff));
                        fillColorArea(gc, 0, 0, Callback.SCREEN_WIDTH, 240);
                        translucentFill = false;
                        drawSprites(gc);
                        break;
                    case 3:
                        translucentFill = true;
                        setFillColor((fadeAlpha << 24) | (fadeColor & 0xffffff));
                        fillColorArea(gc, 0, 0, Callback.SCREEN_WIDTH, 240);
                        translucentFill = false;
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
                startScene(38);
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
                        runStartupLoadStep(subStep);
                        break;

                    case 3:
                    case 4:
                        switch (subStep) {
                            case 1:
                                // Mode 19 drops hudSprites[0] on entry and releases [5] on every
                                // tick, so modes 3 and 4 reload them when they are missing.
                                if (hudSprites[0] == null) {
                                    setPath("/9");
                                    hudSprites[0] = loadSprite(0);
                                    currentPath = null;
                                    GameBase.resetLoader();
                                }
                                break;
                            default:
                                break;
                        }
                        if (hudSprites[5] == null) {
                            setPath("/9");
                            hudSprites[5] = loadSprite(5);
                            GameBase.resetLoader();
                        }
                        break;

                    case 19:
                        if (hudSprites[5] != null) {
                            hudSprites[5] = null;
                        }
                        switch (subStep) {
                            case 1:
                                GameBase.loadSceneTexts("/2", 0, 1 + level);
                                break;

                            case 2:
                                GameBase.clearInput();
                                break;

                            case 3:
                                loadStartScene();
                                break;

                            case 4: {
                                // The path opened here stays open through step 5 and is only
                                // closed in step 6, so those three steps must stay in this order.
                                setPath("/4");
                                boolean[] flags = dirtyFlags[1];
                                for (int i = 0; i < flags.length; i++) {
                                    flags[i] = i > 3;
                                }
                                break;
                            }

                            case 6:
                                currentPath = null;
                                GameBase.resetLoader();
                                break;

                            case 7:
                                loadTileset();
                                break;

                            case 8:
                                Layer.setBounds(Callback.SCREEN_WIDTH, 240, 20, 20);
                                cameraY = 0;
                                cameraX = 0;
                                setPath(ConstantTables.levelMapPacks[level]);
                                for (int layer = 0; layer < 1; layer++) {
                                    byte[] tileData = GameBase.readResource(1);
                                    // In a special round every tile value of -1 is replaced by 100
                                    // before the layer is built.
                                    if (isSpecialRound()) {
                                        for (int i = 0; i < tileData.length; i++) {
                                            if (tileData[i] == -1) {
                                                tileData[i] = 100;
                                            }
                                        }
                                    }
                                    Layer.createLayer(0, GameBase.readResource(0), tileData, null, tileSheets[0], 0, 16, 0, 0);
                                }
                                tileAttributes = GameBase.readResource(6);
                                currentPath = null;
                                GameBase.resetLoader();
                                mapCol = 0;
                                chargeCounter = 0;
                                mapWidth = Layer.getLayerWidth(0);
                                mapHeight = Layer.getLayerHeight(0);
                                // mapWidth and mapHeight take the layer's size in pixels here.
                                // Dividing by 20, the tile size passed to setBounds, gives the
                                // column and row counts: 200 pixels give 10.
                                cellCols = mapWidth / 20;
                                mapRows = mapHeight / 20;
                                // alphaValue is only set outside special rounds; in a special
                                // round it keeps whatever value it already had.
                                if (!isSpecialRound()) {
                                    alphaValue = 255;
                                }
                                break;

                            case 9:
                                setPath(ConstantTables.levelScenePacks[level]);
                                loadSceneData();
                                break;

                            case 10:
                                dirtyFlags[0][9] = true;
                                setPath("/6");
                                break;

                            case 44:
                                currentPath = null;
                                GameBase.resetLoader();
                                configureLevelSprites();
                                setPath("/7");

                                applyFontColor(spriteBanks[0][12], 0, 0);
                                applyFontColor(spriteBanks[0][2], 0, 1);
                                applyFontColor(spriteBanks[0][2], 1, 2);
                                applyFontColor(spriteBanks[0][2], 2, 3);

                                currentPath = null;
                                GameBase.resetLoader();
                                break;

                            case 45:
                                setPath(ConstantTables.levelScenePacks[level]);
                                loadLayers();
                                currentPath = null;
                                GameBase.resetLoader();
                                break;

                            case 46: {
                                setPath("/30");

                                minimapSheet = loadSprite(level);
                                minimapWidth = minimapSheet.getFrameWidth(0) + minimapSheet.getOffsetX(0);
                                minimapHeight = minimapSheet.getFrameHeight(0) + minimapSheet.getOffsetY(0);

                                minimapScaleY = 40;
                                minimapScaleX = 40;
                                minimapViewW = 64;
                                minimapViewH = 64;
                                stepH = 10;
                                stepW = 10;
                                firstDrawnCol = -1;
                                lastDrawnCol = -1;
                                firstDrawnRow = -1;
                                lastDrawnRow = -1;
                                minimapViewX = 0;
                                minimapViewY = 0;

                                // round the buffer up to a multiple of the step, plus one step
                                int widthRemainder = minimapViewW % stepW;
                                // Rounds the buffer up to the next multiple of the step and adds
                                // one more step. With minimapViewW 64 and stepW 10: 64 % 10 = 4, so 64 -
                                // 4 + 2 * 10 = 80. A size that is already a multiple, such as 60,
                                // gives 60 + 10 = 70.
                                bufWidth = minimapViewW - widthRemainder + (1 + (widthRemainder != 0 ? 1 : 0)) * stepW;
                                int heightRemainder = minimapViewH % stepH;
                                bufHeight = minimapViewH - heightRemainder + (1 + (heightRemainder != 0 ? 1 : 0)) * stepH;

                                if (bufferImage == null) {
                                    bufferImage = Image.createImage(bufWidth, bufHeight);
                                }
                                bufferGraphics = bufferImage.getGraphics();

                                currentPath = null;
                                GameBase.resetLoader();
                                break;
                            }

                            case 47:
                                setPath("/8");
                                initHeroSkins();
                                break;

                            case 49:
                                applyHeroSkins();
                                currentPath = null;
                                GameBase.resetLoader();
                                break;

                            case 50:
                                updateObjects(sprites, layerCount);
                                updateObjects(activationAreas, activationAreaCount);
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

                                focusArrow = new Layer(spriteBanks[1][4], 0, 0);
                                hudImage = new Layer(spriteBanks[1][8], 0, 0);

                                setPath("/31");
                                Assets.indexTable = (int[]) GameBase.loadData(0);
                                Assets.colorTable = (int[]) GameBase.loadData(1);
                                currentPath = null;
                                GameBase.resetLoader();
                                break;

                            case 52:
                                // Frame layers are recreated with room for 30 entries and the
                                // count restarts at zero on every stage load.
                                Frame.layers = new Layer2[30];
                                Frame.layerCount = 0;
                                resultTimer = 0;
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
                                // step 4 is true, so sprites 0 to 3 stay null. dirtyFlags[1] must
                                // have at least 23 entries.
                                if (subStep >= 5 && subStep < 6) {
                                    for (int s = 0; s < 23; s++) {
                                        boolean[] flags = dirtyFlags[1];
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
                // steps 0 through subStepMax each run once. Mode 2 leaves without the isKeyPressed(11)
                // check; the other modes wait at the last step until it passes.
                if (subStep >= subStepMax) {
                    if (isKeyPressed(11) || mode == 2) {
                        requestState(mode);
                    }
                } else {
                    subStep++;
                }

                // Progress is scaled to the 320 pixel width. With subStepMax 53 and subStep 26
                // this gives 26 * 320 / 53 = 156.
                setScriptValue(0, 7, 3, subStep * Callback.SCREEN_WIDTH / subStepMax);
                return;

            case 3: {
                Graphics g = GameBase.graphics;

                if (mode != 2) {
                    g.setColor(0);
                    GameBase.fillArea(0, 0, Callback.SCREEN_WIDTH, 240);

                    int frameWidth = hudSprites[1].getFrameWidth(24);
                    int frameHeight = hudSprites[1].getFrameHeight(24);
                    // Frame 24 is centred horizontally and raised 20 pixels above the screen
                    // centre. The tip text is wrapped 20 pixels narrower than the frame.
                    hudSprites[1].drawFrame(GameBase.graphics, 24, 160 - frameWidth / 2, 120 - frameHeight / 2 - 20, 0);

                    // Tip texts sit at even offsets from 2 in row 13, so tipIndex 3 reads entry 2
                    // + 6 = 8.
                    pageText = getString(ConstantTables.codeGroups[13][2 + (tipIndex << 1)]);
                    tipLines = measureText(fonts[0], pageText, frameWidth - 20);
                    fonts[0].setPalette(0);
                    fonts[0].drawLines(GameBase.graphics, pageText, tipLines, 160, 100, 0, 50, 3);

                    if (subStep < subStepMax) {
                        fonts[1].setPalette(0);
                        fonts[1].drawText(g, getString(14), 4, 228, 36);
                    }

                    g.setColor(0xff0000);
                    // The clip width follows the same progress scale as the bar drawn during the
                    // update, so the red strip grows from the left as steps complete.
                    g.setClip(0, 0, Callback.SCREEN_WIDTH * subStep / subStepMax, 240);
                    GameBase.fillArea(0, 228, Callback.SCREEN_WIDTH, 10);
                    GameBase.drawFrame(g, 0, 0, Callback.SCREEN_WIDTH, 240);
                } else {
                    // Mode 2 paints only command group 0, with no tip, progress bar or prompt.
                    runScreenScript(g, 0);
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
                resetMenu();
                releaseLevel();
                break;

            default:
                break;
        }

        switch (mode) {
            case 19:
                hudSprites[0] = null;
                break;
            default:
                break;
        }

        // tipIndex is drawn for each loading screen, and again until it differs from 1, so tip 1
        // never reaches the loading screen.
        do {
            tipIndex = GameBase.randomInt(0, 23);
        } while (tipIndex == 1);
    }

    private static void startMode(int newMode, int newLevel) {
        // prevState is recorded before the switch, so resetScene can release or reset what the
        // previous state used.
        prevState = currentState;
        mode = newMode;
        pendingLevel = newLevel;

        // The default of 20 steps applies to every mode except 2, which runs 91 steps, and 19,
        // which runs 53. subStep restarts at 0 for each mode.
        subStepMax = 20;
        areaId = readByteAt(13);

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

        // The sound load reads slot group 2 when soundMode is 2 and group 1 otherwise. The flag is cleared
        // so this happens only once.
        if (soundLoadPending) {
            if (soundMode == 2) {
                markSlotsUsed(2);
            } else {
                markSlotsUsed(1);
            }
            soundLoadPending = false;
        }

        // Entering mode 4 releases the sound slot group that was loaded.
        if (mode == 4) {
            if (soundMode == 2) {
                releaseSlots(2);
            } else {
                releaseSlots(1);
            }
        }

        // Every mode change goes through state 18 first. The loading steps then run against the
        // mode, subStep and subStepMax set above.
        requestState(18);
    }

    /**
     * stateId 1 sets up the screen, 2 runs once per tick, 3 draws and 4 releases. The other
     * run*State methods follow the same steps.
     */
    private static void runMainMenuState(int stateId) {
        outer: switch (stateId) {
            case 1:
                if (Device.isPaused()) {
                    openMenu(2, 1, false, null);
                } else if (Device.isConnected()) {
                    openMenu(1, 1, false, null);
                } else {
                    openMenu(0, 1, false, null);
                }
                // The panels are built on first entry and after clearPanels has nulled them;
                // otherwise the existing panels are reused.
                if (mainPanel == null) {
                    mainPanel = new Layer(hudSprites[0], 0, 0);
                    subPanel = new Layer(hudSprites[0], 0, 0);
                    infoPanel = new Layer(spriteBanks[1][22], 0, 0);
                }
                leftBar.setAnimation(1, -1);
                bottomBar.setAnimation(3, -1);
                setSubState(1);
                // The first menu entry becomes action 54, which starts mode 19 at the current
                // level, when loadFailed is clear and byte 11 is not -1. Otherwise it becomes action
                // 150, which starts mode 19 at level 0 and requests a redraw. Action 24 below uses
                // the same test.
                if (!loadFailed && readByteAt(11) != -1) {
                    menuItems[0] = 54;
                } else {
                    menuItems[0] = 150;
                }
                GameBase.requestRepaint();
                break;
            case 2: {
                // advance each cheat key sequence; a wrong key restarts it
                int fired = -1;
                // Each cheat sequence keeps its own position in keyProgress. A position advances
                // only while the next expected key is down, and goes back to 0 when some other key
                // is polled. Ticks with no key keep the progress. On completion the position wraps
                // to 0, so keyProgress[i] always stays a valid index into cheatKeys[i].
                for (int i = 0; i < cheatKeys.length; i++) {
                    if (GameBase.isKeyHeld(cheatKeys[i][keyProgress[i]])) {
                        keyProgress[i]++;
                        if (keyProgress[i] >= cheatKeys[i].length) {
                            fired = i;
                            keyProgress[i] = 0;
                        }
                    } else if (GameBase.getLastKey() != -1) {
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
                    // result and setting the step to 1. A confirmed dialog 17 ends the game. A
                    // confirmed dialog 20 resets, saves and starts mode 19 at level 0.
                    actionPending = false;
                    actionResult = 0;
                    actionStep = 1;
                    if (dialogType != 17 || actionMode != 1) {
                        if (dialogType == 20 && actionMode == 1) {
                            resetAndSave(true);
                            soundLoadPending = true;
                            startMode(19, 0);
                        }
                        break;
                    }
                    GameBase.requestExit();
                } else {
                    switch (subState) {
                        case 0:
                            navigateMenu();
                            break;
                        case 1:
                            if (mainPanel.isDone()) {
                                setSoftKeys(0, -1);
                                setSubState(2);
                            }
                            break;
                        case 2: {
                            // ease the scroll position towards its target
                            int step = -6656 - scrollPos;
                            int vel = scrollVel;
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
                                        switch (nextAction) {
                                            case 23:
                                                soundLoadPending = true;
                                                requestState(10);
                                                break;
                                            case 24:
                                                if (!loadFailed && readByteAt(11) != -1) {
                                                    openDialogById(20, 0, true);
                                                    setSoftKeys(0, 2);
                                                    dialogShown = true;
                                                    break;
                                                }
                                                soundLoadPending = true;
                                                startMode(19, 0);
                                                break;
                                            case 26:
                                                resumePortal = false;
                                                requestState(17);
                                                break;
                                            case 30:
                                                requestState(7);
                                                break;
                                            case 31:
                                                requestState(6);
                                                break;
                                            case 37:
                                                requestState(12);
                                                break;
                                            case 39:
                                                openDialogById(17, 0, true);
                                                setSoftKeys(0, 2);
                                                dialogShown = true;
                                                break;
                                            case 54:
                                                soundLoadPending = true;
                                                startMode(19, level);
                                                break;
                                            case 150:
                                                soundLoadPending = true;
                                                startMode(19, 0);
                                                needsRedraw = true;
                                                break;
                                            case 151:
                                                resumePortal = true;
                                                requestState(17);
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
                Graphics screen = GameBase.graphics;
                Tile.draw(mainPanel, 0, 0);
                int visible = 1;
                switch (subState) {
                    case 0:
                        // scrollPos >> 8 turns the fixed-point position into pixels.
                        drawMenuItems(screen, 180, 120, scrollPos >> 8, 130, 10, 1);
                        break;
                    case 1:
                        visible = 0;
                        break;
                    case 3:
                        drawMenuItems(screen, 180, 120, scrollPos >> 8, 130, 10, 2);
                        break;
                    default:
                        break;
                }
                // visible is 0 only in subState 1, which hides the meter and entries while
                // mainPanel plays. The clip keeps them between y 30 and 210.
                if (visible != 0) {
                    screen.setClip(0, 30, Callback.SCREEN_WIDTH, 180);
                    drawMenuItems(screen, 180, 120, scrollPos >> 8, 130, 10, 0);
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
                        store.closeRecordStore();
                        break;
                    } catch (Exception ex) {
                    }
                }
            }
                break;
            case 4:
                // The panels are released only when the next menu is 18. Other menu changes keep
                // them, so step 1 reuses them.
                if (nextState == 18) {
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
                leftBar.setAnimation(1, -1);
                bottomBar.setAnimation(3, -1);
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
                // subSubState 0 of runMainMenuState, after the subPanel animation has played.
                nextAction = menuItems[hoverIndex];
                subPanel.play(2, 1, true);
                break;
            default:
                break;
        }
        // Only idle state 0 shows cursor 0; every other state hides it with -1.
        if (state == 0) {
            setSoftKeys(0, -1);
        } else {
            setSoftKeys(-1, -1);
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
                // The activeSceneIndex > -1 guard keeps -1 from being used as an index into
                // sceneIds.
                if (activeSceneIndex > -1 && !isScriptDone() && sceneIds[activeSceneIndex] == 1256) {
                    saveState();
                }
                CountdownTimer.startTime = -1L;
                if (lastState == 20) {
                    endingMode = 20;
                } else if (lastState == 19) {
                    endingMode = 19;
                    currentTrack = -1;
                }
                // Menus 6, 7, 21 and 22 skip Layer.stopChannel(0).
                if (lastState != 6 && lastState != 7 && lastState != 21 && lastState != 22) {
                    Layer.stopChannel(0);
                }
                openMenu(3, 1, false, null);
                int found;
                outer:
                {
                    // found is 1 only when events are pending and some roomTable row holds the
                    // current level in column 3.
                    if (isScriptDone()) {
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
                // objectiveTextId above zero restores entry 52 from 16436; otherwise entries holding
                // 52 are flagged with 8192.
                if (objectiveTextId <= 0) {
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
                setSoftKeys(0, 2);
                if (lastState == 20 && dialogShown) {
                    dialogShown = false;
                }
            }
            break;
            case 2:
                if (actionPending) {
                    actionPending = false;
                    actionResult = 0;
                    actionStep = 1;
                    int found = 0;
                    // A confirmed dialog 17 ends the game and runs saveAll first. A pending save
                    // with a positive player health is then cleared and the state saved. A
                    // confirmed dialog 57 starts mode 4. Any other result only restores the
                    // cursor.
                    if (dialogType == 17 && actionMode == 1) {
                        GameBase.requestExit();
                        found = 1;
                    } else if (dialogType == 57 && actionMode == 1) {
                        startMode(4, -1);
                        break;
                    }
                    if (found != 0) {
                        saveAll();
                        if (saveRequested && player.health > 0) {
                            saveRequested = false;
                            saveState();
                            break;
                        }
                        break;
                    }
                    setSoftKeys(0, 2);
                    break;
                }
                navigateMenu();
                if (isKeyPressed(18)) {
                    confirmSelection();
                }
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    // Back returns to menu 20 or 19 only when endingMode names one of them; for
                    // any other value only the sound plays.
                    if (endingMode == 20) {
                        requestState(20);
                        break;
                    }
                    if (endingMode == 19) {
                        requestState(19);
                        break;
                    }
                }
                break;
            case 3: {
                Graphics screen;
                drawMenu(screen = GameBase.graphics, 0, 80, -1);
                fonts[1].setPalette(0);
                fonts[1].drawText(screen, getString(51), 160, 10, 17);
                runScreenScript(screen, 3);
            }
            break;
            case 4:
                GameBase.resetFrameClock();
                hoverIndex = 0;
                break;
            default:
                break;
        }
    }

    private static void runHelpState(int step) {
        switch (step) {
            case 1:
                // menuItems now refers to the shared table itself, so any later write through
                // menuItems changes ConstantTables.codeGroups[13].
                menuItems = ConstantTables.codeGroups[13];
                // This counts the id pairs after the first entry; with 49 entries it is (49 - 1)
                // >> 1 = 24.
                menuItemCount = (menuItems.length - 1) >> 1;
                helpPage = 0;
                showHelpPage(0, menuItems[2 + (helpPage << 1)]);
                setSoftKeys(-1, 2);
                break;
            case 2:
                if (lastState == 4) {
                    playTrack(0, false);
                }
                if (isKeyPressed(10) || isKeyPressed(3)) {
                    queueSound(1, 46, false);
                    // helpPage wraps within 0..23 in both directions. The text id is read from
                    // menuItems[2 + 2*helpPage], so helpPage 5 reads entry 12. The table
                    // therefore needs at least 49 entries and itemOffsets at least 24.
                    helpPage = (short) (helpPage - 1);
                    if (helpPage < 0) {
                        helpPage = 23;
                    }
                    showHelpPage(0, menuItems[2 + (helpPage << 1)]);
                }
                if (isKeyPressed(12) || isKeyPressed(4)) {
                    queueSound(1, 46, false);
                    helpPage = (short) (helpPage + 1);
                    if (helpPage >= 24) {
                        helpPage = 0;
                    }
                    showHelpPage(0, menuItems[2 + (helpPage << 1)]);
                }
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    if (lastState == 4) {
                        requestState(4);
                        break;
                    }
                    requestState(5);
                    break;
                }
                break;
            case 3: {
                Graphics screen;
                runScreenScript(screen = GameBase.graphics, 23);
                runScreenScript(screen, 5);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The first parameter is ignored. Text always goes to font 0, and the scroll offset of the
     * current helpPage is reset to 0.
     */
    private static void showHelpPage(int unused, int id) {
        textFont = 0;
        currentDialogText = getString(id);
        fonts[textFont].setPalette(0);
        fonts[textFont].measure(currentDialogText);
        itemOffsets[helpPage] = 0;
    }

    private static void runOptionsState(int step) {
        switch (step) {
            case 1:
                if (lastState == 4 || lastState == 5) {
                    // lastMode keeps the last of menus 4 or 5, so entering from any other menu
                    // reuses the previous scene and back target.
                    lastMode = lastState;
                }
                if (lastMode == 4) {
                    openMenu(4, 1, false, null);
                } else {
                    openMenu(5, 1, false, null);
                }
                setSoftKeys(0, 2);
                if (lastMode == 4) {
                    // When the test fails, entry 0 gets bit 8192 and the hover moves to entry 1.
                    if (!loadFailed && readByteAt(11) != -1) {
                        flags[0] &= -8193;
                    } else {
                        flags[0] |= 8192;
                        hoverIndex = 1;
                    }
                }
                if (lastMode == 4) {
                    Layer.stopChannel(0);
                }
                break;
            case 2:
                setSoftKeys(0, 2);
                if (actionPending) {
                    actionPending = false;
                    actionResult = 0;
                    actionStep = 1;
                    // A confirmed dialog 49 resets and saves, then opens string 50 in font 1,
                    // wrapped to SCREEN_WIDTH - 40. dialogTextHeight is the line height times dialogLayout[0].
                    // Entry 0 is then flagged and the hover moves to 1, as in step 1 when the test
                    // fails.
                    if (dialogType == 49 && actionMode == 1) {
                        resetAndSave(true);
                        String text = getString(50);
                        popupFont = 1;
                        dialogState = 0;
                        dialogType = -1;
                        dialogText = text;
                        dialogLayout = measureText(fonts[popupFont], dialogText, Callback.SCREEN_WIDTH - 40);
                        fonts[popupFont].measure(dialogText);
                        dialogTextHeight = TextRenderer.lineHeight() * dialogLayout[0];
                        popupOpened = true;
                        actionMode = 2;
                        dialogShown = true;
                        flags[0] |= 8192;
                        hoverIndex = 1;
                    }
                    setSoftKeys(0, -1);
                    break;
                }
                navigateMenu();
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    if (lastMode == 4) {
                        requestState(4);
                        break;
                    }
                    requestState(5);
                    break;
                }
                break;
            case 3: {
                Graphics screen;
                drawMenu(screen = GameBase.graphics, 4, 65, 30);
                runScreenScript(screen, 3);
            }
            break;
            default:
                break;
        }
    }

    private static void runSoundState(int step) {
        switch (step) {
            case 1: {
                openMenu(7, 1, false, null);
                if (sfxOn) {
                    hoverIndex = 1;
                }
                setSoftKeys(-1, 2);
            }
            break;
            case 2:
                navigateMenu();
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    requestState(7);
                    break;
                }
                break;
            case 3: {
                drawMenu(GameBase.graphics, 0, 90, 10);
            }
            break;
            default:
                break;
        }
    }

    private static void runSaveState(int step) {
        switch (step) {
            case 1: {
                openMenu(8, 1, false, null);
                setSoftKeys(0, 2);
                if (autoSaveEnabled) {
                    hoverIndex = 1;
                }
            }
            break;
            case 2:
                navigateMenu();
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    requestState(7);
                    break;
                }
                break;
            case 3: {
                Graphics screen;
                drawMenu(screen = GameBase.graphics, 0, 64, 34);
                runScreenScript(screen, 3);
            }
            break;
            default:
                break;
        }
    }

    private static void runLevelSelectState(int step) {
        switch (step) {
            case 1: {
                openMenu(9, 1, false, null);
                setSoftKeys(0, 2);
                // For ids 138 to 140, frame 8 is set only on actors that are found, but all three
                // ids are marked active.
                for (int i = 0; i < 3; i++) {
                    int id = i + 138;
                    int index;
                    if ((index = indexOfItem(id)) >= 0) {
                        setItemFlag(index, 8, true);
                    }
                    setItemEnabled(i + 138, true);
                }
            }
            break;
            case 2:
                navigateMenu();
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    requestState(4);
                    break;
                }
                break;
            case 3: {
                drawMenu(GameBase.graphics, 4, 64, 107);
                runScreenScript(GameBase.graphics, 3);
            }
            break;
            case 4:
                if (nextState == 18) {
                    clearPanels();
                }
                break;
            default:
                break;
        }
    }

    // No key wait of a script (op 135) is left over from before; the next op 135 sets one up.
    private static void cancelPendingItem() {
        awaitedKeyAction = -1;
        pendingItemId = -1;
    }

    private static void enterState() {
        switch (lastState) {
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
                loadFailed = false;
                nextLevel = -1;
                // The pending event is used once. The player, or the actor linked to it when there
                // is one, moves to that sprite's position. The id goes back to -1 even when no
                // sprite is found.
                if (arrivalSpriteId != -1) {
                    Layer2 sprite;
                    if ((sprite = getSpriteAt(arrivalSpriteId)) != null) {
                        (player.linkedActor == null ? player : player.linkedActor).moveTo(sprite.posX, sprite.posY);
                    }
                    arrivalSpriteId = -1;
                }
                // The save buffer takes the used indices too, so a later save resumes here.
                storeShortSettings(false);
                cancelPendingItem();
                resetCamera();
                timerMode = 0;
                revealDone = true;
                flashTicks = 0;
                updateMusicChoice();
            }
            break;
            default:
                break;
        }
        messageTimer = 0;
        skippingScript = false;
        setSoftKeys(-2, -1);
        // When no scene is pending, the screen fades out and active is left as it was.
        if (pendingScene <= 0) {
            startFadeOut(0);
            return;
        }
        active = true;
    }

    // The measured text (revealSteps) starts again on its first page, shown whole.
    private static void resetPaging() {
        pageStartLine = 0;
        revealTo = linesPerPage;
        revealedChars = -1;
    }

    private static void runDialogState(int step) {
        switch (step) {
            case 1: {
                String text = getString(110);
                pageText = text;
                String version = GameBase.midlet.getAppProperty("MIDlet-Version");
                String[] args = {version};
                String result = "";
                // replace each three-character '%' placeholder, whose last character is an argument index
                String finalText;
                // Text without any '%' is used unchanged.
                if (text.indexOf('%') < 0) {
                    finalText = text;
                } else {
                    int start = 0;
                    int pos = 0;
                    int digit;
                    do {
                        // A placeholder is three characters: '%', any character, then a digit that
                        // indexes args. With args[0] = "X", "A%s0B" becomes "AXB". A '%' without a
                        // digit in the third place stays in the text, because start does not move
                        // past it.
                        if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
                            if ((digit = text.charAt(pos + 2) - 48) >= 0 && digit <= 9) {
                                String head = new StringBuffer().append(result).append(text.substring(start, pos)).toString();
                                result = new StringBuffer().append(head).append(args[digit]).toString();
                                pos = start = pos + 3;
                            } else {
                                pos++;
                            }
                        } else {
                            // After the last placeholder, the rest of the text from start is
                            // appended, and pos = -1 ends the loop.
                            result = new StringBuffer().append(result).append(text.substring(start)).toString();
                            pos = -1;
                        }
                    } while (pos >= 0);
                    finalText = result;
                }
                pageText = finalText;
                if (gameCompleted) {
                    setSoftKeys(-1, 5);
                } else {
                    setSoftKeys(-1, 2);
                }
                textFont = 0;
                fonts[textFont].measure(pageText);
                revealSteps = measureText(fonts[textFont], pageText, Callback.panelWidth);
                if (gameCompleted) {
                    resetMenu();
                    resetPaging();
                }
                if (dialogBox == null) {
                    dialogBox = new PagedTextView();
                }
                // The box is Callback.panelWidth wide and centred on the 320-pixel screen by
                // (320 - width) / 2.
                dialogBox.init(pageText, (Callback.SCREEN_WIDTH - Callback.panelWidth) / 2, 50, 18, Callback.panelWidth, Callback.panelHeight, fonts[textFont], true, false);
            }
            break;
            case 2:
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    // With the game completed, back goes to menu 24 when the portal is there. Otherwise it
                    // clears gameCompleted and starts mode 4 directly.
                    if (gameCompleted) {
                        if (Device.hasPortal()) {
                            requestState(24);
                        } else {
                            gameCompleted = false;
                            startMode(4, -1);
                        }
                    } else {
                        requestState(4);
                    }
                }
                // The scroll value is 1 when isHeldSince(8, 0) or isHeldSince(1, 0) holds, 5 when
                // isHeldSince(14, 0) or isHeldSince(2, 0) holds, and 3 otherwise. The first test wins.
                int pick = 3;
                if (isHeldSince(8, 0) || isHeldSince(1, 0)) {
                    pick = 1;
                } else if (isHeldSince(14, 0) || isHeldSince(2, 0)) {
                    pick = 5;
                }
                dialogBox.scroll(pick);
                break;
            case 3: {
                Graphics screen;
                (screen = GameBase.graphics).setColor(0);
                GameBase.fillArea(0, 0, Callback.SCREEN_WIDTH, 240);
                runScreenScript(screen, 9);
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
                spriteBanks[1][4].drawFrame(graphics, spriteBanks[1][4].frameOf(62, 0), 20, y + 5, 0);
            }
            y += 20;
        }
    }

    private static void startProfileTimer() {
        profileStart = System.currentTimeMillis();
    }

    private static void recordProfile(int slot) {
        // Times are added only while resetProfile is true, which drawProfile sets on every 10th frame.
        // profileStart moves to now, so consecutive slots measure back-to-back intervals.
        if (resetProfile) {
            long now = System.currentTimeMillis();
            profileTimes[slot] += now - profileStart;
            profileStart = now;
        }
    }

    private static void drawProfile(Graphics graphics) {
        for (int i = 0; i < 8; i++) {
            // profileMaxTimes keeps the largest value seen for each slot. Both loops assume 8 slots in
            // profileTimes, profileMaxTimes and debugLabels.
            profileMaxTimes[i] = Math.max(profileMaxTimes[i], profileTimes[i]);
        }
        // This is true on the 10th, 20th, 30th call and so on.
        resetProfile = (profileFrames += 1L) % 10L == 0L;
        int y = 20;
        graphics.setColor(0);
        graphics.fillRect(0, 20, Callback.SCREEN_WIDTH, 135);
        graphics.setColor(16777215);
        for (int i = 0; i < 8; i++) {
            graphics.drawString(new StringBuffer().append("MAX: ").append(profileMaxTimes[i]).append(", ").append(debugLabels[i]).append(profileTimes[i]).toString(), 0, y, 0);
            y += 15;
        }
        drawString(0, new StringBuffer().append("MSG: ").append((String) null).toString(), 0, y, 0);
    }

    private static void drawFpsCounter(Graphics graphics) {
        if (showFps) {
            setFontPalette(0, 3);
            fillRect(graphics, -16777216, 0, 0, 45, 15);
            fillRect(graphics, -16777216, 220, 0, 100, 15);
            graphics.setColor(16777215);
            // Math.max keeps a zero delay from dividing by zero; a delay of 40 ms shows 25 FPS.
            int fps = 1000 / Math.max(GameBase.frameTime, 1);
            graphics.drawString(new StringBuffer().append("FPS: ").append(fps).toString(), 0, 0, 20);
        }
    }

    private static void drawIdLabels(Graphics g) {
        if (!debugOverlay) return;
        fillScreen(g, 0xFF000000);
        int y = 10;
        for (int i = 0; i < stageList.length; i++) {
            drawString(0, stageList[i][0] + " ID: " + stageList[i][1], 30, y, 0);
            // The cursor marker is drawn 5 px below the top of the selected row, and rows are 20
            // px apart.
            if (i == debugCursor) spriteBanks[1][4].drawFrame(g, spriteBanks[1][4].frameOf(62, 0), 20, y + 5, 0);
            y += 20;
        }
    }

    /**
     * The objects and items of the stage go back to their state at load, before a saved state is
     * read over them.
     */
    private static void resetStageState() {
        updateObjects(sprites, layerCount);
        updateObjects(items, itemCount);
    }

    private static boolean loadState() {
        short[] stats;
        if ((stats = (short[]) readArrayAt(56, 1, 22, 0)) != null && stats[2] != 0) {
            if (CountdownTimer.companion == null)
                CountdownTimer.companion = (Actor) getSpriteAt(player.attributes[7]);
            // Saved stats are applied only if the saved record has a nonzero stats[2] and the live
            // companion has a positive attributes[11].
            if (CountdownTimer.companion != null && CountdownTimer.companion.attributes[11] > 0) {
                System.arraycopy(stats, 0, CountdownTimer.companion.attributes, 0, stats.length);
                if (player != null && player.heroRef == CountdownTimer.companion) {
                    CountdownTimer.companion.attributes[17] = 2;
                }
            }
        }
        CountdownTimer.savedHealth = readShortAt(100);
        CountdownTimer.effects = (short[][]) readArrayAt(102, 4, 9, 2);
        hardMode = readByteAt(142) == 1;
        fastMode = readShortAt(140) == 1;
        CountdownTimer.money = checkpoint = readIntAt(14);
        upgradeUnlocks = readIntAt(38);
        variantUnlocks = readIntAt(42);
        Assets.lastSeed = readShortAt(151);
        for (int i = 0; i < slotCount; i++)
            bonusValues[i] = readByteAt(i + 18);
        player.reset();
        // Byte 46+level is set to 1 only by saveState, so a level that was never saved falls back
        // to zeroed difficulty and kills.
        if (readByteAt(46 + level) != 1) { // no saved progress for this level
            currentPoints = 0;
            lastPoints = 0;
            return false;
        }
        if (loading) return false;
        // saveState returns early while this is set, so a restore in progress cannot overwrite the
        // record it is reading.
        loading = true; // blocks saving while the state is restored
        try {
            loadRecords(true);
        } catch (Exception ignored) {}
        setPaused(true);

        resetStageState();

        activeSpriteCount = 0;
        activeActorCount = 0;
        nearbyActorCount = 0;
        itemOwners.removeAllElements();

        actionList.removeAllElements();

        for (int i = 0; i < activationAreaCount; i++) {
            activationAreas[i].setVisible(false);
        }
        recordWriter.position = 0;

        // Fields are read back in exactly the order saveState writes them, each as a signed 2-byte
        // value, so any change to one method must be mirrored in the other.
        Actor.savedX = (short) recordWriter.readInt(2);
        Actor.savedY = (short) recordWriter.readInt(2);
        savedDifficulty = (short) recordWriter.readInt(2);
        currentPoints = lastPoints = (short) recordWriter.readInt(2);
        Item.savedCount = (short) recordWriter.readInt(2);
        for (int i = 0, dataSize = (short) recordWriter.readInt(2); i < dataSize; i++) {
            Layer2 entry = getSpriteAt((short) recordWriter.readInt(2));
            if (entry != null) {
                entry.read(recordWriter);
            }
        }
        for (int i = 0, dataSize = (short) recordWriter.readInt(2); i < dataSize; i++) {
            Item entry = Item.findItem((short) recordWriter.readInt(2));
            if (entry != null) {
                entry.read(recordWriter);
            }
        }
        actionList.removeAllElements();
        for (int i = 0, dataSize = (short) recordWriter.readInt(2); i < dataSize; i++) {
            activateItem((short) recordWriter.readInt(2));
        }
        boolean found = false;
        // Four entity ids are always stored, with -1 for an empty slot. Only the first resolved
        // item whose attributes[22] is not 2 is put into state 1001.
        for (int i = 0; i < 4; i++) {
            entities[i] = null;
            Item entry = Item.findItem((short) recordWriter.readInt(2));
            if (!found && entry != null && entry.attributes[22] != 2) {
                found = true;
                entry.setState(1001);
            }
        }

        if (currentState != 18) {
            requestState(19);
            changeArea(readByteAt(13));
        }
        Actor[] actorList = activeActors;
        int count = activeActorCount;
        int[] bounds = player.bounds;
        for (int i = 0; i < count; i++) {
            Actor overlay;
            // Kind-5 actors overlapping the player's bounds are attached to the player after the
            // restore.
            if ((overlay = actorList[i]) != player && overlay.type == 5 && intersects(bounds, overlay.bounds)) {
                player.attach(overlay);
            }
        }
        loading = false;
        resetCamera();
        return true;
    }

    private static void saveState() {
        if (loading) return;
        saveSettings();
        storeGameState();
        // Writing restarts at offset 0, so each save replaces the previous record from the
        // beginning.
        recordWriter.position = 0;
        recordWriter.writeInt(Actor.savedX, 2);
        recordWriter.writeInt(Actor.savedY, 2);
        recordWriter.writeInt((short) savedDifficulty, 2);
        recordWriter.writeInt((short) lastPoints, 2);
        recordWriter.writeInt(Item.savedCount, 2);
        int count = 0;
        for (int i = 0; i < layerCount; i++)
            if (sprites[i].isActive()) count++;
        recordWriter.writeInt((short) count, 2);
        for (int i = 0; i < layerCount; i++) {
            Layer2 entry;
            if ((entry = sprites[i]).isActive()) {
                recordWriter.writeInt((short) entry.id, 2);
                entry.write(recordWriter);
            }
        }
        recordWriter.writeInt((short) itemCount, 2);
        for (int i = 0; i < itemCount; i++) {
            Item entry = items[i];
            recordWriter.writeInt((short) entry.id, 2);
            entry.write(recordWriter);
        }
        int size = actionList.size();
        recordWriter.writeInt((short) size, 2);
        for (int i = 0; i < size; i++)
            recordWriter.writeInt((short) ((Layer2) actionList.elementAt(i)).id, 2);
        for (int i = 0; i < 4; i++)
            recordWriter.writeInt((short) (entities[i] != null ? entities[i].id : -1), 2);
        // This marks the level as having saved progress, and byte 13 stores the area, which
        // startMode reads back.
        writeByteAt(46 + level, (byte) 1);
        writeByteAt(13, (byte) areaId);
        writeRecordStore(false);
    }

    private static void loadTileset() {
        int[] pair = ConstantTables.pairIndices[level];
        setPath("/29");
        if (tileSheets == null)
            tileSheets = new TextRenderer[3];
        for (int i = 0; i < 1; i++) {
            if (tileSheets[0] == null)
                tileSheets[0] = loadSprite(pair[0]);
            else tileSheets[0].load(GameBase.readResource(pair[0]), 0);
            TextRenderer renderer = tileSheets[0];
            switch (level) {
                case 4:  configureSprite(renderer, areaId == 1 ? 1 : 0, "/29", pair[0]); break;
                default: configureSprite(renderer, 0, "/29", pair[0]); break;
            }
        }
        resourcePath = null;
        GameBase.resetLoader();
    }

    private static void refreshVisibleGroups() {
        for (int i = 0; i < 1; i++) {
            Layer.scrollTo(0, cameraX >> 8, cameraY >> 8);
            Layer.refresh(0);
        }
        // The queue is rebuilt from scratch so tiles that left the area are not processed again.
        bgSpritesInView.removeAllElements();
        System.arraycopy(viewRect, 0, touchBounds, 0, touchBounds.length);
        // 5120 is 20 px in fixed point, so the touch area is widened by one tile before background
        // tiles are tested.
        expandRect(touchBounds, 5120, 5120);
        for (int i = 0; i < extraObjectCount; i++) {
            Tile bgTile;
            // Tiles with flag 8 set are never queued.
            if (!(bgTile = bgSprites[i]).hasFlag(8) && intersects(touchBounds, bgTile.bounds)) {
                bgTile.refresh();
                bgSpritesInView.addElement(bgTile);
            }
        }
    }

    private static void drawTileCounts(Graphics g, int i, int[] bounds) {
        int tileSize = 20;
        int startTX = (bounds[0] >> 8) / tileSize;
        int startTY = (bounds[1] >> 8) / tileSize;
        int endTX = (bounds[2] >> 8) / tileSize;
        int endTY = (bounds[3] >> 8) / tileSize;
        for (int y = startTY; y <= endTY; y++) {
            for (int x = startTX; x <= endTX; x++) {
                int tileValue;
                // Byte 0xFF is shown as-is. Other values show their high nibble, so 0x35 draws 3,
                // and a zero high nibble draws the low nibble instead.
                byte count = (byte) ((tileValue = tileValueAt(x, y)) == 0xFF ? tileValue : (tileValue & 0xFF) >> 4);
                if (count != 0) {
                    GameBase.setColor(0x0FFF0000);
                    GameBase.drawFrame(g, x * tileSize - (cameraX >> 8), y * tileSize - (cameraY >> 8), tileSize, tileSize);
                    drawString(0, String.valueOf(count), x * tileSize + tileSize / 2 - (cameraX >> 8), y * tileSize + tileSize / 2 - (cameraY >> 8), 3);
                } else {
                    setFontPalette(0, (byte) (tileValue == 0xFF ? tileValue : (tileValue & 0xFF) >> 4));
                    drawString(0, String.valueOf((byte) (tileValue == 0xFF ? tileValue : tileValue & 0x0F)), x * tileSize + tileSize / 2 - (cameraX >> 8), y * tileSize + tileSize / 2 - (cameraY >> 8), 3);
                }
            }
        }
    }

    static void markTiles(int[] bounds, int maskType) {
        int tileSizeX = 20;
        int tileSizeY = 20;
        // Bounds are fixed point; >> 8 gives pixels and /20 gives the tile. For example, 12800 is
        // 50 px, which is tile 2.
        int startTX = (bounds[0] >> 8) / tileSizeX;
        int startTY = (bounds[1] >> 8) / tileSizeY;
        int endTX = (bounds[2] >> 8) / tileSizeX;
        int endTY = (bounds[3] >> 8) / tileSizeY;
        int targetTile = -1, placeTile = -1, altTile = -1;
        switch (level) {
            case 0: targetTile = 0x19; placeTile = 0xF6; altTile = 0xFB; break;
            case 3: case 5: case 6: case 7: targetTile = 0x63; placeTile = 0xF5; altTile = 0xF6; break;
            default: break;
        }
        for (int y = startTY; y <= endTY; y++)
            for (int x = startTX; x <= endTX; x++) {
                int tile = Layer.getTile(0, x, y);
                // Type 8 turns target tiles into the place tile and type 9 into the alternate;
                // type 4 turns both back into the target tile.
                if (maskType == 4) {
                    // getTile takes tile coordinates, while setTile is given pixel coordinates.
                    if (tile == placeTile || tile == altTile) Layer.setTile(0, x * tileSizeX, y * tileSizeY, targetTile, -1);
                } else if (maskType == 8) {
                    if (tile == targetTile) Layer.setTile(0, x * tileSizeX, y * tileSizeY, placeTile, -1);
                } else if (maskType == 9) {
                    if (tile == targetTile) Layer.setTile(0, x * tileSizeX, y * tileSizeY, altTile, -1);
                }
            }
    }

    static int tileValueAt(int x, int y) {
        if (x >= 0 && x < cellCols && y >= 0 && y < mapRows) {
            int idx;
            // A tile whose index has low byte 0xFF reports attribute 0x08 rather than indexing the
            // attribute table.
            if (((idx = Layer.getTile(0, x, y)) & 0xFF) == 0xFF) return 0x08;
            return tileAttributes[idx] & 0xFF;
        }
        // 0xFE marks any coordinate outside the map, so callers can tell it apart from attribute
        // bytes of in-map tiles.
        return 0xFE; // outside the map
    }

    static int tileBlockFlagsAt(int x, int y) {
        // The cast turns 0xFF into -1; every other value yields its low nibble, 0 to 15.
        return (byte) (tileValueAt(x, y) == 0xFF ? tileValueAt(x, y) : tileValueAt(x, y) & 0x0F);
    }

    static int tileAt(int layer, int x, int y) {
        if (x >= 0 && x < cellCols && y >= 0 && y < mapRows) return Layer.getTile(layer, x, y);
        return 0xFE;
    }

    private static void clearSceneScripts() {
        // -1 means no scene is selected.
        activeSceneIndex = -1;
        sceneIds = null;
        layerData = null;
        layerObjects = null;
        layerSlots = null;
        jumpTable = null;
        byteReader = null;
        layerVelX = null;
        layerVelY = null;
    }

    // Finds the next move command of a scene layer and sets its per-tick velocity toward the target.
    private static void computeLayerVelocity(int layer, int mode, int keyIndex) {
        short[] times = layerSlots[activeSceneIndex][layer];
        int next = keyIndex + 1;
        int found = 0;
        while (found == 0 && next < times.length) {
            // Duration is always measured between two consecutive key times, because keyIndex
            // advances along with next.
            int duration = times[next] - times[keyIndex];
            int[] offsets = jumpTable[activeSceneIndex][layer][next];
            int k = 0;
            while (k < offsets.length) {
                byteReader.position = offsets[k];
                int moves;
                switch (byteReader.readUnsignedByte()) {
                    // Only opcodes 11, 12 and 21 carry a target as two signed 2-byte coordinates.
                    // Any other opcode is skipped and the next offset of the same key is tried.
                    case 11:
                    case 12:
                    case 21:
                        moves = 1;
                        break;
                    default:
                        moves = 0;
                        break;
                }
                if (moves == 0) {
                    k++;
                    continue;
                }
                int targetX = (short) byteReader.readInt(2);
                int targetY = (short) byteReader.readInt(2);
                int startX = 0;
                int startY = 0;
                // Mode 1 moves relative to the camera and mode 2 relative to the layer's object;
                // both take targets in pixels and shift them to fixed point. Any other mode keeps
                // start 0 and the raw target.
                switch (mode) {
                    case 1:
                        startX = cameraX;
                        startY = cameraY;
                        targetX <<= 8;
                        targetY <<= 8;
                        break;
                    case 2:
                        targetX <<= 8;
                        targetY <<= 8;
                        startX = layerObjects[activeSceneIndex][layer].posX;
                        startY = layerObjects[activeSceneIndex][layer].posY;
                        break;
                    default:
                        break;
                }
                // Positions are fixed point with 8 fractional bits, so this is a per-tick step.
                // For example, a target of 100 px becomes 25600; from a start of 12800 over a
                // duration of 10 ticks the step is 1280, which is 5 px per tick.
                layerVelX[layer] = (targetX - startX) / duration;
                layerVelY[layer] = (targetY - startY) / duration;
                found = 1;
                break;
            }
            keyIndex = next++;
        }
        // With no later move command the layer stops instead of keeping its old velocity.
        if (found == 0) {
            layerVelY[layer] = 0;
            layerVelX[layer] = 0;
        }
    }

    public static void startScene(int sceneId) {
        CountdownTimer.startTime = -1L;
        // Only calls after the first reset the event timer and step.
        if (started) {
            flashTicks = 0;
            eventStep = 0;
        } else {
            started = true;
        }
        playScene(sceneId, true);
    }

    public static void playScene(int sceneId, boolean showLetterbox) {
        skippingScript = false;
        short[] ids = sceneIds;
        int index = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == sceneId) {
                index = i;
                break;
            }
        }
        // An unknown scene id leaves the current scene untouched.
        if (index < 0) {
            return;
        }
        // An unfinished script is ended before switching, so two scenes never run at once.
        if (!isScriptDone()) {
            activeTime++;
            endScript();
        }
        activeSceneIndex = index;
        activeTime = 0;
        int length;
        layerVelX = new int[length = layerData[activeSceneIndex].length];
        layerVelY = new int[length];
        layerActive = new boolean[length];
        for (int i = 0; i < length; i++) {
            short[] data = layerData[activeSceneIndex][i];
            // A layer is active only if its type is nonzero and bit 0 of its flags is set.
            layerActive[i] = data[0] != 0 && (data[1] & 1) != 0;
            if (data[0] == 1) {
                cameraMode = 3;
            } else if (data[0] == 2) {
                layerObjects[activeSceneIndex][i].setState(12);
            }
        }
        // When asked for, a scene longer than one tick opens the letterbox bars; endScript closes
        // them again.
        if (screenPending = showLetterbox && sceneLengths[activeSceneIndex] > 1) {
            applyModeCommand(1);
        }
        // A pending skip is consumed here; updateFrame then ends the script on the next frame.
        if (pendingSkip) {
            pendingSkip = false;
            skippingScript = true;
        }
    }

    private static void updateFrame() {
        if (!isScriptDone()) {
            if (skippingScript) {
                endScript();
            } else if (catchUp && repeatThreshold <= activeTime) {
                catchUp = false;
                repeatIndex = 0;
                // The pre-increment runs the script repeatCount - 1 times; for example, 4 gives 3
                // runs.
                while (++repeatIndex < repeatCount) {
                    runScript();
                }
                catchUp = false;
            } else {
                runScript();
            }
        }
        if (awaitedKeyAction != -1 && !actionDone) {
            int action = 0;
            switch (awaitedKeyAction) {
                // Only pending action 32 maps to a nonzero action; every other value waits on
                // action 0.
                case 32: action = 11; break;
                default: break;
            }
            if (isKeyPressed(action)) {
                actionDone = true;
                awaitedKeyAction = -1;
                releasePlayer();
                Item target = null;
                if (pendingItemId != -1) target = Item.findItem(pendingItemId);
                // actionDone is already true here, so the item enters state 1007 whenever it was
                // found.
                if (actionDone && target != null) target.setState(1007);
            }
        }
        // Cleared every frame so a skip affects only one update.
        skippingScript = false;
    }

	/**
	 * Runs one tick of the active script set (activeSceneIndex). Each object checks for a key frame at
	 * exactly activeTime and runs its commands. Objects without one take their per-tick motion
	 * step. All objects see the same tick, and activeTime advances once at the end.
	 */
	private static void runScript() {

		for (int objectIndex = 0; objectIndex < layerData[activeSceneIndex].length; objectIndex++) {

			// Element 0 is the object's motion kind. The no-key-frame branch uses it: 1 moves the
			// camera, 2 moves the object itself.
			short motionKind = layerData[activeSceneIndex][objectIndex][0];

			// Binary search for the key frame that starts exactly at the current time
			short[] slotTimes = layerSlots[activeSceneIndex][objectIndex];

			// Slot times must be ascending. An empty array gives high = -1, so the loop falls
			// straight through to "no key frame".
			int low = 0;
			int high = slotTimes.length - 1;
			int probe = high;
			int slotIdx;
			for (;;) {

				if (low <= high) {
					short probedTick = slotTimes[probe];
					if (probedTick > activeTime) {
						high = probe;
					} else {
						if (probedTick >= activeTime) {
							slotIdx = probe;
							break;
						}

						low = probe;
					}

					int mid = (low + high) / 2;
					// The search stops once the midpoint repeats the last probe, which also ends
					// it when the range has shrunk to two neighbours. For times {0, 5, 10} and
					// activeTime 0, it probes index 2, then 1, then 0, and finds 0.
					if (probe != mid) {
						probe = mid;
						continue;
					}
				}

				// A slot time that lies between entries, or no slot times at all, means no
				// commands run on this tick.
				slotIdx = -1;
				break;
			}

			if (slotIdx >= 0) {
				int[] jumps = jumpTable[activeSceneIndex][objectIndex][slotIdx];

				int operand;
				int target;
				Layer2 layer;
				Actor actor;
				Assets assets;

				// Run the script commands attached to this key frame
				for (int m = 0; m < jumps.length; m++) {
					int pos = jumps[m];
					// Commands act on the object that owns the key frame, unless they name another
					// sprite by id.
					target = objectIndex;

					// Position is reset from the jump table before each command. A command that
					// reads fewer operands than it stores therefore cannot shift the next one.
					byteReader.position = pos;

					switch (byteReader.readUnsignedByte()) {
					case 11:
						// Coordinates are signed 16-bit values with 8 fractional bits added by the
						// shift. For example, 100 becomes 25600 and -1 becomes -256.
						cameraX = (short) byteReader.readInt(2) << 8;
						cameraY = (short) byteReader.readInt(2) << 8;

						cameraMode = 3;
						break;
					case 12:
						// Subtraction binds tighter than the shift, so 200 gives (200 - 160) << 8
						// = 10240.
						cameraX = (short) byteReader.readInt(2) - 160 << 8;
						cameraY = (short) byteReader.readInt(2) - 160 << 8;
						break;
					case 13: {
						int objIdx = byteReader.readUnsignedByte();

						layer = layerObjects[activeSceneIndex][objIdx];
						if (layer instanceof Actor) {
							setFocus((Actor) layer, false, 0);
							setCameraMode(6);
						}

						byteReader.skip(4);
					}
						break;
					case 21:
						if (focusActor != null && !cancelled && focusActor == layerObjects[activeSceneIndex][target]) {
							focusBoost += 1;
							// Java evaluates arguments left to right, so X is read before Y. Keep
							// both reads inside one call in this order.
							layerObjects[activeSceneIndex][target].setPosition(
									baseX + (((short) byteReader.readInt(2) << 8) + 0 * focusBoost),
									baseY + (((short) byteReader.readInt(2) << 8) + 0 * focusBoost));
						} else {
							layerObjects[activeSceneIndex][target].setPosition(baseX + ((short) byteReader.readInt(2) << 8),
									baseY + ((short) byteReader.readInt(2) << 8));
						}
						break;
					case 22: {
						layer = layerObjects[activeSceneIndex][target];
						short animationId = (short) byteReader.readInt(2);
						if (layer instanceof Tile) {
							Tile tile = (Tile) layer;
							tile.setAnimation(animationId, -1);
							tile.refresh();
						}
					}
						break;
					case 23: {
						int setMask = byteReader.readInt(4);

						if (layerObjects[activeSceneIndex][target] instanceof Actor) {
							actor = (Actor) layerObjects[activeSceneIndex][target];

							if ((setMask & 0x800000) != 0) {
								// Mask bit 0x800000 maps to actor flag 8, bit 1 to flag 1 and bit
								// 16 to flag 2. Command 24 clears the same set, and the current
								// animation is re-applied after each flag change.
								setObjectFlag(actor, 8, true);
							}

							if ((setMask & 1) != 0) {
								actor.setFlag(1);
								actor.applyAnimation(actor.animation.getAnimation());
							}

							if ((setMask & 16) != 0) {
								actor.setFlag(2);
								actor.applyAnimation(actor.animation.getAnimation());
							}
						}
					}
						break;
					case 24: {
						int clearMask = byteReader.readInt(4);

						if (layerObjects[activeSceneIndex][target] instanceof Actor) {
							actor = (Actor) layerObjects[activeSceneIndex][target];

							if ((clearMask & 0x800000) != 0) {
								setObjectFlag(actor, 8, false);
							}

							if ((clearMask & 1) != 0) {
								actor.removeFlag(1);
								actor.applyAnimation(actor.animation.getAnimation());
							}

							if ((clearMask & 16) != 0) {
								actor.removeFlag(2);
								actor.applyAnimation(actor.animation.getAnimation());
							}
						}
					}
						break;
					case 31:
						byteReader.skip(4);
						break;
					case 32:
						byteReader.skip(2);
						break;
					case 34:
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 35:
						byteReader.readInt(2);
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 36:
						byteReader.readInt(2);
						byteReader.readInt(2);
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 37:
						setCursorMode((short) byteReader.readInt(2), 0);
						break;
					case 38:
						// As with setPosition, the first read is X and the second is Y.
						setCursorMode((short) byteReader.readInt(2), (short) byteReader.readInt(2));
						break;
					case 39: {
						short zoomX = (short) byteReader.readInt(2);
						short zoomY = (short) byteReader.readInt(2);
						byteReader.readInt(2);
						setCursorMode(zoomX, zoomY);
					}
						break;
					case 41:
						byteReader.skip(4);
						break;
					case 42:
						byteReader.skip(2);
						break;
					case 43:
						byteReader.skip(4);
						break;
					case 44:
						byteReader.skip(4);
						break;
					case 101:
						setScreenState(byteReader.readUnsignedByte(), (short) byteReader.readInt(2),
								(short) byteReader.readInt(2));
						break;
					case 102: {
						short dialogId = (short) byteReader.readInt(2);

						speakerNameId = (short) byteReader.readInt(2);
						speakerNameFlag = byteReader.readUnsignedByte();

						// A zero flag byte overrides the value just read and stores -1 in speakerNameId.
						if (speakerNameFlag == 0) {
							speakerNameId = -1;
						}

						setScreenState(1, dialogId, 0);

						if (skippingScript) {
							break;
						}

						// Tracks 9 to 12 are replayed as they stand. Otherwise, when object 0 has
						// more than one key frame, the tick parity picks 9 or 10. The music is
						// skipped entirely while skippingScript is set.
						if (currentTrack >= 9 && currentTrack <= 12) {
							playTrack(currentTrack, false);
						} else if (layerSlots[activeSceneIndex][0].length > 1) {
							playTrack(9 + GameBase.frameCounter % 2, false);
						}
					}
						break;
					case 103:
						triggerItemId = (short) byteReader.readInt(2);
						triggerLevel = (byte) byteReader.readUnsignedByte();
						break;
					case 104: {
						short itemId = (short) byteReader.readInt(2);
						byteReader.readUnsignedByte();

						activateItem(itemId);
					}
						break;
					case 105:
						Item.activate(byteReader.readUnsignedByte(), (short) byteReader.readInt(2));
						break;
					case 106: {
						short hideSpriteId = (short) byteReader.readInt(2);

						setObjectFlagById(hideSpriteId, 8, byteReader.readUnsignedByte() == 1);
					}
						break;
					case 107: {
						short flagSpriteId = (short) byteReader.readInt(2);

						setObjectFlagById(flagSpriteId, 8192, byteReader.readUnsignedByte() == 1);
					}
						break;
					case 108: {
						optionScenes = null;
						optionScenes = new int[2];

						short fromId = (short) byteReader.readInt(2);
						// The two stored values sit between the ids in the stream, so the four
						// reads must stay in this order.
						optionScenes[0] = (short) byteReader.readInt(2);
						short toId = (short) byteReader.readInt(2);
						optionScenes[1] = (short) byteReader.readInt(2);

						setScreenState(8, fromId, toId);
					}
						break;
					case 109: {

						String labelText = getString((short) byteReader.readInt(2));

						setFontPalette(1, 1);

						mapLabel = labelText;
						textFont = 1;
						// measure must come before the textPos line, which reads
						// TextRenderer.lastWidth for the new label.
						fonts[textFont].measure(labelText);

						textPos = Callback.SCREEN_WIDTH + TextRenderer.lastWidth;
						overlayGroup = 12;
					}
						break;
					case 110:
						startDialog((short) byteReader.readInt(2), true);
						break;
					case 111: {
						short spriteId = (short) byteReader.readInt(2);
						int value = byteReader.readUnsignedByte();
						if ((layer = getSpriteAt(spriteId)) instanceof Assets && layer.type == 9) {
							layer.attributes[11] = (short) value;
						}
					}
						break;
					case 112: {
						short spriteId = (short) byteReader.readInt(2);
						int chainCommand = byteReader.readUnsignedByte();
						int linkCount = byteReader.readUnsignedByte();
						int loopMode = byteReader.readUnsignedByte();
						startChain(getSpriteAt(spriteId), chainCommand, linkCount, loopMode);
					}
						break;
					case 120: {
						int state = byteReader.readUnsignedByte();
						byteReader.readInt(2);
						byteReader.readInt(2);
						applyModeCommand(state);
					}
						break;
					case 121:
						animEnabled = byteReader.readUnsignedByte() == 1;
						// The stored value 0 stays 0, 1 becomes -1, and any other value is kept as
						// read.
						switch (animStep = (short) byteReader.readInt(2)) {
						default:
							break;
						case 0:
							animStep = 0;
							break;
						case 1:
							animStep = -1;
							break;
						}
						break;
					case 122:
						timerMode = byteReader.readUnsignedByte();

						if (timerMode != 1) {
							break;
						}

						// Starting the timer always resets it to 90. Stopping it leaves timerLeft
						// as it was.
						timerLeft = timerMax = 90;
						break;
					case 123: {
						short unitId = (short) byteReader.readInt(2);

						if ((assets = (Assets) getSpriteAt(unitId)) != null) {
							assets.counter = 0;
						}

						setScreenState(10, unitId, (short) byteReader.readInt(2));
					}
						break;
					case 125: {
						int track = byteReader.readUnsignedByte();
						if (skippingScript) {
							break;
						}

						// Ids below 29 go to playTrack. Higher ids are queued as a sound on
						// channel 1 with the same loop flag.
						if (track < 29) {
							playTrack(track, byteReader.readUnsignedByte() == 1);
							break;
						}

						queueSound(1, track, byteReader.readUnsignedByte() == 1);
					}
						break;
					case 126:
						saveRequested = true;
						break;
					case 127:
						CountdownTimer.visible = !CountdownTimer.visible;
						break;
					case 128:
						nextLevel = (byte) byteReader.readUnsignedByte();
						arrivalSpriteId = (short) byteReader.readInt(2);

						setFlashHint(0, 0);
						break;
					case 129:
						byteReader.readInt(2);
						break;
					case 130:
						fadeStep = byteReader.readUnsignedByte();
						fadeDuration = byteReader.readUnsignedByte();

						byteReader.readInt(2);

						CountdownTimer.visible = true;
						break;
					case 131:
						setAimPhase(0);
						break;
					case 132:
						setScreenState(14, byteReader.readUnsignedByte(), 0);
						playTrack(4, false);
						break;
					case 133:
						objectiveTextId = (short) byteReader.readInt(2);
						break;
					case 134:

						slotIndex = byteReader.readUnsignedByte();

						// Row slotIndex keeps its column 1. Columns 0 and 2 come from the stream,
						// and column 3 records the current level.
						roomTable[slotIndex][0] = (short) byteReader.readInt(2);
						roomTable[slotIndex][2] = (short) byteReader.readInt(2);
						roomTable[slotIndex][3] = level;

						pendingScene = roomTable[slotIndex][0];
						break;
					case 135:

						awaitedKeyAction = (short) byteReader.readInt(2);
						pendingItemId = (short) byteReader.readInt(2);
						byteReader.readUnsignedByte();

						// Command 135 clears actionDone. The next 136 therefore takes the 1009
						// branch unless actionDone is set in between, and every 136 leaves
						// actionDone true.
						actionDone = false;
						break;
					case 136: {

						soundVariant = (short) byteReader.readInt(2);
						byteReader.readInt(2);

						Item pendingItem = Item.findItem(pendingItemId);
						awaitedKeyAction = -1;

						if (actionDone) {
							releasePlayer();
							if (soundVariant != 0) {
								playChannelTwo(soundVariant);
							}
							if (pendingItem != null) {
								pendingItem.sendEvent(1007);
							}
						} else {
							releasePlayer();
							if (pendingItem != null) {
								pendingItem.sendEvent(1009);
							}
						}

						actionDone = true;
					}
						break;
					case 137:
						byteReader.readUnsignedByte();
						byteReader.readUnsignedByte();
						// Only kind 5 actors whose driver is not an Assets are touched. Those with
						// flag 16384 are destroyed, and active ones get actor flag 8.
						for (int actorIndex = activeSpriteCount - 1; actorIndex >= 0; actorIndex--) {

							Layer2 entity = activeSprites[actorIndex];
							switch (entity.type) {
							case 5:
								if (!(((Actor) entity).source instanceof Assets)) {
									if (entity.hasFlag(16384)) {
										activeSprites[actorIndex].setDestroyed(true);
									} else if (((Actor) activeSprites[actorIndex]).isActive()) {
										setObjectFlag(activeSprites[actorIndex], 8, true);
									}

								}
								break;
							default:
								break;
							}
						}

						player.sendEvent(1002);
						break;
					case 138:
						hideHud = !hideHud;
						break;
					case 139:
						// The second argument is a raw byte taken straight from the data, so it is
						// signed, unlike readUnsignedByte.
						setFlashHint((short) byteReader.readInt(2), byteReader.data[byteReader.position++]);
						break;
					case 140:
						if (!skippingScript) {
							playTrack(5, false);
						}

						setScreenState(18, (short) byteReader.readInt(2), 0);
						// Tops value 2 up to at least 15. For example, 9 gets 6 added and 20 is
						// left alone.
						if (player.hasSlot(2) && player.getValue(2) < 15) {
							player.addValue(2, 15 - player.getValue(2));
						}

						if (byteReader.readUnsignedByte() == 1) {
							currentPoints = currentPoints + 1;
						}

						bestPoints = byteReader.readUnsignedByte();
						break;
					case 141:
						changeArea(byteReader.readUnsignedByte());
						break;
					case 142:
						fastMode = byteReader.readUnsignedByte() == 1;
						comboNoticePending = fastMode;
						break;
					case 143:
						startDialog((short) byteReader.readInt(2), false);
						break;
					case 144:
						comboStep = byteReader.readUnsignedByte();
						// Step 0 clears the combo level. Step n uses comboLimits[n - 1] - 1, so n
						// must not exceed comboLimits.length.
						if (comboStep == 0)
							Assets.comboCount = 0;
						else
							Assets.comboCount = comboLimits[comboStep - 1] - 1;
						break;
					case 145:
						cursorLocked = !cursorLocked;
						break;
					case 146:
						autoScroll = byteReader.readUnsignedByte() == 1;
						break;
					case 147:
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 148:
						hardMode = byteReader.readUnsignedByte() == 1;
						break;
					case 149:
						lastTimer = byteReader.readUnsignedByte();
						break;
					case 150:
						// A 1 moves the current gold into pendingGold and zeroes it. Any other
						// value adds it back, records the total as checkpoint and saves. For
						// example, 40 banked plus 10 earned restores to 50.
						if (byteReader.readUnsignedByte() == 1) {
							pendingGold = CountdownTimer.money;
							CountdownTimer.money = 0;
						} else {
							CountdownTimer.money += pendingGold;
							pendingGold = 0;
							checkpoint = CountdownTimer.money;
							saveAll();
						}
						break;
					case 151:
						gameCompleted = true;

						triggerItemId = -1;
						triggerLevel = -1;
						nextLevel = -1;
						arrivalSpriteId = -1;

						storeShortSettings(true);
						requestState(12);
						break;
					case 152:
						autoBattle = byteReader.readUnsignedByte() == 1;
						break;
					case 153:
						hasPlayerTarget = byteReader.readUnsignedByte() == 1;
						break;
					case 154:
						currentPoints += byteReader.readUnsignedByte();
						break;
					case 200:
						layer = layerObjects[activeSceneIndex][target];
						operand = byteReader.readUnsignedByte();

						if (layer instanceof Assets) {
							((Assets) layer).setBehavior(operand, true);
						}
						break;
					case 201:
						Assets.applyPath(layerObjects[activeSceneIndex][target], (short) byteReader.readInt(2),
								byteReader.readUnsignedByte(), (short) byteReader.readInt(2));
						break;
					case 202:
						if (layerObjects[activeSceneIndex][target] instanceof Actor)
							((Actor) layerObjects[activeSceneIndex][target]).setTarget((short) byteReader.readInt(2));
						break;
					case 203:
						if (layerObjects[activeSceneIndex][target] instanceof Actor)
							((Actor) layerObjects[activeSceneIndex][target]).setAction(byteReader.readUnsignedByte());
						break;
					case 204: {
						layer = layerObjects[activeSceneIndex][target];
						short spriteId = (short) byteReader.readInt(2);
						if (layer instanceof Assets && (actor = (Actor) getSpriteAt(spriteId)) != null && actor.type == 5) {
							((Assets) layer).follow(actor, 0, 0);
						}
					}
						break;
					case 205: {
						layer = layerObjects[activeSceneIndex][target];
						short wait = (short) byteReader.readInt(2);
						if (layer instanceof Actor) {
							((Actor) layer).waitTime = wait;
						}
					}
						break;
					case 206: {
						byte direction = (byte) byteReader.readUnsignedByte();

						layer = layerObjects[activeSceneIndex][target];
						if (layer instanceof Assets) {
							((Assets) layer).setFacing(direction);
						}
					}
						break;
					case 207: {
						layer = layerObjects[activeSceneIndex][target];
						short itemId = (short) byteReader.readInt(2);
						Item item;
						if (layer instanceof Actor && Item.isValid(item = Item.findItem(itemId))) {
							item.assignTo(itemOwners, layer);
						}
					}
						break;
					case 208:
						setHighlight(layerObjects[activeSceneIndex][target], byteReader.readUnsignedByte());
						break;
					case 209: {
						int bit = byteReader.readUnsignedByte();
						if (bit >= 0) {
							layer = layerObjects[activeSceneIndex][target];
							operand = byteReader.readUnsignedByte();

							setObjectFlag(layer, 1 << bit, operand == 1);
						}
					}
						break;
					case 210:
						byteReader.readInt(2);

						byteReader.readUnsignedByte();
						cancelled = true;
						if ((assets = (Assets) layerObjects[activeSceneIndex][target]) != null)
							focusActor = assets;

						break;
					case 211: {
						layer = layerObjects[activeSceneIndex][target];
						short value = (short) byteReader.readInt(2);
						if (layer instanceof Actor && layer.type == 5) {
							((Actor) layer).attributes[11] = value;
						}
					}
						break;
					case 212:
						highlightActor = (Actor) layerObjects[activeSceneIndex][target];
						highlightFrame = (short) byteReader.readInt(2);
						highlightTicks = (short) byteReader.readInt(2);
						break;
					case 213:
						layer = layerObjects[activeSceneIndex][target];
						operand = (byte) byteReader.readUnsignedByte();
						switch (operand) {
						default:
							break;
						case -1:
							Tile.clearGroup(layer.groupId);
							layer.removeFlag(134217728);
							break;
						case 0:
							Tile.clearGroup(layer.groupId);
							layer.setFlag(134217728);
							break;
						case 1:
							Tile.setGroupMode(layer.groupId, 1);
							break;
						case 2:
							Tile.setGroupMode(layer.groupId, 2);
							break;
						}
						break;
					case 214: {
						layer = layerObjects[activeSceneIndex][target];
						short spriteId = (short) byteReader.readInt(2);
						int mode = byteReader.readUnsignedByte();
						if (layer instanceof Assets) {
							Assets owner = (Assets) layer;
							Layer2 other;
							if ((other = getSpriteAt(spriteId)) instanceof Assets) {
								if (mode == 1) {
									owner.attach((Assets) other);
									break;
								}
								owner.detach();
							}
						}
					}
						break;
					case 215:
						layer = layerObjects[activeSceneIndex][target];
						if (layer instanceof Assets) {
							((Assets) layer).stop();
						}
						break;
					case 216:
						if (byteReader.readUnsignedByte() == 1)
							CountdownTimer.frozen = true;
						else
							CountdownTimer.frozen = false;
						break;
					case 217:
						if (byteReader.readUnsignedByte() == 0)
							Item.enabled = false;
						else
							Item.enabled = true;
						break;
					case 218:
						layer = layerObjects[activeSceneIndex][target];
						if (layer instanceof Actor) {
							((Actor) layer).reset();
						}
						break;
					default:
						break;
					}
				}

				// After the key frame's commands, objects with active tracks compute the steps for
				// the segment that starts at this slot.
				if (layerActive[objectIndex]) {
					computeLayerVelocity(objectIndex, motionKind, slotIdx);
				}
			} else if (layerActive[objectIndex] && activeTime < layerData[activeSceneIndex][objectIndex][4]) {
				// Between key frames, an active object moves by its precomputed step until the
				// track's end time in element 4. Kind 1 moves the camera and kind 2 moves the
				// object.
				switch (motionKind) {
				case 1:
					cameraX += layerVelX[objectIndex];
					cameraY += layerVelY[objectIndex];
					break;
				case 2: {
					Layer2 layer = layerObjects[activeSceneIndex][objectIndex];
					layer.setPosition(layer.posX + layerVelX[objectIndex], layer.posY + layerVelY[objectIndex]);

					// Only Tiles with flag 64 and an effect restart that effect on every motion
					// step.
					if (layer instanceof Tile && layer.hasFlag(64) && ((Tile) layer).effect != null) {

						((Tile) layer).effect.start(1);
					}
				}
					break;
				default:
					break;
				}
			}

			// A command can end the script by setting activeSceneIndex to -1. Returning here stops the
			// next object from indexing layerData with -1 and leaves activeTime unchanged.
			if (activeSceneIndex == -1) {
				return;
			}
		}

		// Time advances only after every object has handled this tick, so all objects match key
		// frames against the same value.
		activeTime++;

		if (isScriptDone()) {
			endScript();
		}
	}

    // Runs the closing commands of the active script and restores the play state.
    private static void endScript() {
        for (int i = 0; i < layerData[activeSceneIndex].length; ++i) {
            final short[] command = layerData[activeSceneIndex][i];
            // layerObjects is indexed in step with layerData. Commands other than 1 and 2 are
            // ignored here.
            switch (command[0]) {
                case 1: {
                    setFocus(player, false, 0);
                    setCameraMode(5);
                    break;
                }
                case 2: {
                    layerObjects[activeSceneIndex][i].sendEvent(13);
                    break;
                }
            }
        }
        // This is cleared before the rest of the cleanup, so isScriptDone reports true from here
        // on.
        activeSceneIndex = -1;
        if (screenPending) {
            applyModeCommand(2);
            screenPending = false;
        }
        if (effectPending) {
            effectPending = false;
            clearEffects();
        }
        if (triggerLevel > 0) {
            mapOverlaySprite = null;
            CountdownTimer.overlayActive = false;
            triggerLevel = 0;
        }
        baseY = 0;
        baseX = 0;
        focusActor = null;
        focusBoost = 0;
        cancelled = false;
        // In state 19, a choice queued by the script is entered next. If none is queued,
        // pickNextChoice may supply one; otherwise currentChoice is cleared.
        if (currentState == 19) {
            if (nextLevel != -1 || pendingChoice != -1) {
                storeShortSettings(true);
            }
            if (pendingChoice == -1) {
                pickNextChoice();
            }
            if (pendingChoice != -1) {
                startMode(19, pendingChoice);
                pendingChoice = -1;
            }
            else {
                currentChoice = -1;
            }
        }
        CountdownTimer.startTime = -1L;
        if (player.queuedAction != null) {
            queueSound(0, 1, false);
        }
    }

    public static boolean isScriptDone() {
        // The script counts as done when none is active (-1) or when activeTime has passed the
        // step count in sceneLengths.
        if (activeSceneIndex >= 0 && activeTime <= sceneLengths[activeSceneIndex]) {
            return false;
        }
        return true;
    }

    private static boolean isOverlayScreen() {
        if (currentScreen != 8 && currentScreen != 14 && currentScreen != 21 && currentScreen != 17) {
            return false;
        }
        return true;
    }

    public static void skipScript() {
        while (!isScriptDone()) {
            runScript();
            // Opening an overlay screen (8, 14, 17, 21) stops the skip. scriptRunning stays set
            // and the view is not reset.
            if (isOverlayScreen()) {
                return;
            }
        }
        scriptRunning = false;
        Assets.resetAll();
        if (!isOverlayScreen()) {
            setScreenState(0, 0, 0);
            overlayGroup = -1;
            clearTextState();
            resumeInput();
        }
    }

    private static void abortScript() {
        // This ends the active script without stepping its remaining commands, then resets the
        // view as skipScript does.
        endScript();
        Assets.resetAll();
        if (!isOverlayScreen()) {
            setScreenState(0, 0, 0);
            overlayGroup = -1;
            clearTextState();
            resumeInput();
        }
    }

    // With no level queued, the level that script op 128 named (nextLevel) is entered next.
    private static void pickNextChoice() {
        pendingChoice = nextLevel;
    }

    // updateFocus blocks the input while the player walks to a command target.
    private static void resumeInput() {
        inputBlocked = false;
    }

    private static Layer2 readSprite(ByteStream stream) {
        // Record layout is a type byte, three 2-byte values, a count byte (0 to 255), then that
        // many 2-byte values. A count of 0 leaves data null, so applyData is skipped.
        int type = stream.readUnsignedByte();
        short spriteId = (short)stream.readInt(2);
        short spriteX = (short)stream.readInt(2);
        short spriteY = (short)stream.readInt(2);
        short[] data = null;
        int count = stream.readUnsignedByte();
        if (count > 0) {
            data = new short[count];
            for (int index = 0; index < count; ++index) {
                data[index] = (short)stream.readInt(2);
            }
        }
        // The three 2-byte values are passed to createSprite as id, x and y, in that order.
        return createSprite(type, spriteId, spriteX, spriteY, data, false);
    }

    private static Layer2 createSprite(final int type, final int id, final int x, final int y, final short[] data, final boolean spawned) {
        Layer2 sprite = null;
        switch (type) {
            case 3:
            case 9:
            case 18:
            case 20:
            case 34: {
                sprite = new Assets();
                break;
            }
            case 2: {
                sprite = new CountdownTimer();
                break;
            }
            case 4:
            case 14:
            case 25: {
                sprite = new Frame();
                break;
            }
            case 1:
            case 8:
            case 29:
            case 36: {
                sprite = new Tile();
                break;
            }
            case 5:
            case 7:
            case 11:
            case 12:
            case 13:
            case 16:
            case 19:
            case 21:
            case 22:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 37:
            case 38:
            case 100:
            case 101:
            case 102:
            case 104:
            case 1001: {
                sprite = new Actor();
                break;
            }
            case 50: {
                sprite = new Item();
                break;
            }
            default: {
                sprite = new Layer2();
                break;
            }
        }
        sprite.type = type;
        sprite.id = id;
        // Positions are kept in 8-bit fixed point, so 18 becomes 4608.
        sprite.posX = x << 8;
        sprite.posY = y << 8;
        sprite.attributes = data;
        sprite.flags = 0;
        // Only sprites that carry a data array run applyData.
        if (data != null) {
            sprite.applyData();
        }
        return sprite;
    }

    private static Layer2 spawnSprite(final int type, final int x, final int y, final short[] data) {
        final Layer2 sprite = createSprite(type, 0, x, y, data, true);
        // The id records the slot at spawn time, and getSpriteAt relies on this to bound its
        // search.
        sprite.id = animTick + layerCount;
        // sprites must have a free slot at layerCount, because layerCount is used as the index
        // directly.
        sprites[layerCount++] = sprite;
        // Every spawned sprite gets these flags on top of whatever applyData set.
        sprite.flags |= 0x104000;
        if (sprite instanceof Actor) {
            ((Actor)sprite).reset();
            ((Actor)sprite).initialize();
            ((Actor)sprite).refresh();
            ((Actor)sprite).setAction(0);
        }
        return sprite;
    }

    public static Actor createTemplateSprite(final Assets assets, final int keyValue) {
        if (keyValue == -1) {
            return null;
        }
        final Actor actor = getSpriteByTemplate(keyValue);
        if (actor != null) {
            actor.attachTo(assets);
            if (assets instanceof CountdownTimer) {
                // When attached to the player class, the clone's attributes[8] is zeroed.
                actor.attributes[8] = 0;
            }
        }
        return actor;
    }

    public static Actor createEntitySprite(final Assets assets, final int keyValue) {
        if (keyValue == -1) {
            return null;
        }
        final Actor actor = (Actor)cloneSprite(findPooledSprite(104, keyValue));
        if (actor != null) {
            actor.attachTo(assets);
        }
        return actor;
    }

    public static Actor createHitEffect(final Actor actor, final int offX, final int offY, final Actor aimTarget) {
        final short[] data = new short[6];
        data[1] = actor.attributes[11];
        data[2] = (short)GameBase.randomInt(actor.attributes[2], actor.attributes[3]);
        int hitResult = 0;
        // There are two percentage rolls. Passing attributes[9] and then attributes[10] gives
        // result 1, and the value is scaled by attributes[12] percent (40 at 150 becomes 60).
        // Failing attributes[9] gives result 2, and anything else gives 0. The result is stored in
        // attributes[5].
        if (GameBase.randomInt(0, 100) < actor.attributes[9]) {
            if (GameBase.randomInt(0, 100) < actor.attributes[10]) {
                hitResult = 1;
                data[2] = (short)(data[2] * actor.attributes[12] / 100);
            }
        }
        else {
            hitResult = 2;
        }
        data[5] = (short)hitResult;
        final Actor effect = (Actor)spawnSprite(101, actor.posX >> 8, actor.posY >> 8, data);
        effect.aimAt(aimTarget, offX, offY);
        effect.source = actor;
        if (effect.getTarget() instanceof Assets && effect.getTarget().type == 20 && comboStep == 5) {
            // createSprite stores this same array as effect's attributes, so this late scaling
            // reaches effect.attributes[2] after aimAt has already picked the target. Integer
            // division truncates, so 45 becomes 49.
            data[2] = (short)(data[2] * 110 / 100);
        }
        if (actor.attributes[1] == 3) {
            effect.setFlag(8);
        }
        return effect;
    }

    public static Actor createCopyEffect(final Actor actor, final int offX, final int offY, final Actor target) {
        final short[] data = new short[6];
        data[2] = actor.attributes[2];
        // Negative positions are mirrored to positive before being converted to whole units.
        final Actor effect = (Actor)spawnSprite(101, (actor.posX < 0) ? (-actor.posX >> 8) : (actor.posX >> 8), (actor.posY < 0) ? (-actor.posY >> 8) : (actor.posY >> 8), data);
        effect.follow(target, 0, 0);
        effect.source = actor;
        return effect;
    }

    public static Actor spawnTemplateAt(final int kind, final int x, final int y) {
        final Actor sprite = spawnTemplate(kind);
        if (sprite != null) {
            sprite.setPosition(x, y);
        }
        return sprite;
    }

    public static Actor spawnTemplate(final int kind) {
        Actor actor = null;
        switch (kind) {
            case 1: {
                actor = findPooledSprite(9, 0);
                break;
            }
            case 2: {
                actor = focusObject;
                break;
            }
            case 7: {
                actor = findPooledSprite(5, 1);
                break;
            }
            case 5: {
                actor = findPooledSprite(20, 0);
                break;
            }
            case 13: {
                actor = findPooledSprite(9, 1);
                break;
            }
            case 16: {
                actor = findPooledSprite(9, 10);
                break;
            }
            case 12: {
                final Assets assets = (Assets)cloneSprite(findPooledSprite(9, 8));
                final Actor pooledEmptySprite = getPooledEmptySprite(1);
                assets.attach(pooledEmptySprite);
                if ((Actor)getSpriteAt(assets.attributes[15]) != null) {
                    pooledEmptySprite.link(getSpriteAt(assets.attributes[15]), 25, 0, 0, 0);
                }
                // This case returns the equipped sprite directly, while every other case clones a
                // pool entry below. attributes[15] of the cloned template is looked up as a sprite
                // id to link to.
                return pooledEmptySprite;
            }
            case 14: {
                actor = findPooledSprite(20, 3);
                break;
            }
        }
        if (actor != null) {
            return (Actor)cloneSprite(actor);
        }
        return null;
    }

    public static int spriteClassFor(final int kind) {
        switch (kind) {
            case 1:
            case 12:
                return 9;
            case 2:
                return 11;
            case 7:
                return 5;
            case 5:
                return 20;
            default:
                return -1;
        }
    }

    public static Layer2 cloneSprite(final Layer2 original) {
        if (original == null) {
            return null;
        }
        // The template's data is copied so the clone can change it without altering the pooled
        // template, which must therefore have non-null data. spawnSprite supplies position 0,0 and
        // a fresh id, so callers place the clone themselves.
        final short[] attributesCopy = new short[original.attributes.length];
        System.arraycopy(original.attributes, 0, attributesCopy, 0, attributesCopy.length);
        return spawnSprite(original.type, 0, 0, attributesCopy);
    }

    public static Actor createTargetSprite(final Actor actor) {
        final Actor cursor = (Actor)cloneSprite(cursorSprite);
        cursor.setPosition(actor.posX, actor.posY - 5);
        cursor.setFlag(Integer.MIN_VALUE);
        return cursor;
    }

    public static Tile createBlipSprite(final Actor actor) {
        final Tile tile = (Tile)cloneSprite(blipSprite);
        tile.reset();
        tile.setAnimation(actor instanceof Assets ? 2 : 37, -1);
        tile.setPosition(actor.posX, actor.posY - 10);
        tile.setFlag(Integer.MIN_VALUE);
        return tile;
    }

    public static Actor findPooledSprite(final int poolClass, final int keyValue) {
        Vector templates = null;
        int keyIndex = -1;
        switch (poolClass) {
            case 9: {
                templates = type9Templates;
                keyIndex = 11;
                break;
            }
            case 12: {
                templates = type12Templates;
                keyIndex = 11;
                break;
            }
            case 13: {
                templates = type13Templates;
                keyIndex = 3;
                break;
            }
            case 100: {
                templates = type100Templates;
                keyIndex = 1;
                break;
            }
            case 5: {
                templates = type5Templates;
                keyIndex = 4;
                break;
            }
            case 104: {
                templates = type104Templates;
                keyIndex = 1;
                break;
            }
            case 21: {
                templates = type21Templates;
                break;
            }
            case 33: {
                templates = type33Templates;
                keyIndex = 4;
                break;
            }
            case 26: {
                templates = type26Templates;
                keyIndex = 6;
                break;
            }
            case 20: {
                templates = type20Templates;
                keyIndex = 15;
                break;
            }
            case 18: {
                templates = type18Templates;
                keyIndex = 5;
                break;
            }
            case 28: {
                templates = type28Templates;
                keyIndex = 6;
                break;
            }
        }
        if (templates == null) {
            return null;
        }
        for (int i = 0; i < templates.size(); ++i) {
            final Actor actor = (Actor)templates.elementAt(i);
            // Each pool class is matched on its own data index. Class 21 has no key index, so it
            // returns its first entry. The first match wins, and an unknown class returns null.
            if (keyIndex == -1 || actor.attributes[keyIndex] == keyValue) {
                return actor;
            }
        }
        return null;
    }

    public static Actor getPooledSprite(final int keyValue) {
        return (Actor)cloneSprite(findPooledSprite(12, keyValue));
    }

    public static Actor getFocusSprite() {
        return (Actor)cloneSprite(backgroundRef);
    }

    public static Actor getBankSprite() {
        return (Actor)cloneSprite(bankSprite);
    }

    public static Actor getGateSprite() {
        return (Actor)cloneSprite(type19Template);
    }

    public static Actor createSpriteFromTemplate(final Actor actor) {
        if (actor == null) {
            return null;
        }
        int keyValue = 0;
        // Type 32 selects key 3 and type 26 selects key 1 with no sound. Every other type selects
        // key 0. Keys 0 and 3 also toggle sway.
        switch (actor.type) {
            case 32: {
                keyValue = 3;
                queueSound(1, 35, false);
                break;
            }
            case 26: {
                keyValue = 1;
                break;
            }
            default: {
                queueSound(1, 35, false);
                break;
            }
        }
        if (keyValue == 0 || keyValue == 3) {
            toggleSway();
        }
        final Actor copy = (Actor)cloneSprite(findPooledSprite(26, keyValue));
        // userData comes from the original's userData for type 26 and from its source otherwise.
        copy.source = actor;
        if (actor.type == 26) {
            copy.userData = actor.userData;
        }
        else {
            copy.userData = actor.source;
        }
        copy.setPosition(actor.posX, actor.posY);
        switch (actor.type) {
            case 28: {
                copy.attributes[4] = actor.attributes[4];
                copy.attributes[5] = actor.attributes[5];
                break;
            }
            case 27:
            case 32: {
                copy.attributes[4] = actor.attributes[4];
                copy.attributes[5] = actor.attributes[5];
                break;
            }
        }
        return copy;
    }

    public static Actor getInventorySprite() {
        return (Actor)cloneSprite(type102Template);
    }

    public static Actor getPooledEmptySprite(final int unused) {
        return (Actor)cloneSprite(findPooledSprite(5, 1));
    }

    public static Actor createMonsterSprite(final Tile tile, final int keyValue) {
        final Actor actor = (Actor)cloneSprite(findPooledSprite(33, keyValue));
        actor.setPosition(tile.posX, tile.posY + 1);
        actor.depth = tile.depth;
        return actor;
    }

    public static Actor getSpriteByTemplate(final int keyValue) {
        return (Actor)cloneSprite(findPooledSprite(100, keyValue));
    }

    public static void restoreSpriteState(final Actor actor) {
        Layer2 chosen = null;
        for (int i = 0; i < type13Templates.size(); ++i) {
            final Actor candidate = (Actor)type13Templates.elementAt(i);
            if (candidate.getKind() == actor.getKind()) {
                // The loop does not stop at a match, so the last matching template wins. Its data
                // is copied over the actor's, so the actor's array must be at least as long.
                // health and maxHealth are both reset to attributes[5].
                if (candidate.attributes[3] == actor.attributes[3]) {
                    chosen = candidate;
                }
            }
        }
        if (chosen != null) {
            System.arraycopy(chosen.attributes, 0, actor.attributes, 0, chosen.attributes.length);
            actor.health = actor.maxHealth = actor.attributes[5];
        }
    }

    public static Actor createItemSprite(final int unused, final int x, final int y, final int n4, final int n5, final Object userData) {
        // This always builds kind 1, with attributes[1] set to 1 and n4 and n5 placed in
        // attributes[2] and attributes[3]. The call in updateFocus yields attributes 1, 4 and 21.
        return createItemSpriteWithType(1, x, y, 1, n4, n5, userData);
    }

    public static Actor createItemSpriteWithType(final int kind, final int x, final int y, final int n4, final int n5, final int n6, final Object userData) {
        final short[] data = new short[7];
        data[4] = (short)kind;
        if (kind == 1) {
            data[1] = (short)n4;
            data[2] = (short)n5;
            data[3] = (short)n6;
        }
        // Coordinates arrive in fixed point and spawnSprite shifts them back up, so the low 8 bits
        // are dropped: 4736 comes back as 4608.
        final Actor actor = (Actor)spawnSprite(1001, x >> 8, y >> 8, data);
        actor.userData = userData;
        return actor;
    }

    public static Layer2 getSpriteAt(final int spriteId) {
        // An id of zero or below is treated as no sprite.
        if (spriteId <= 0) {
            return null;
        }
        // Ids are handed out in spawnSprite as animTick plus the slot index, and removeSprite only
        // shifts later entries down. The search is therefore narrowed to slots spriteId - animTick - 1
        // through spriteId, capped at the last slot. With animTick 10, spriteId 25 and layerCount 30 it covers
        // slots 14 to 25.
        return searchLayer(sprites, Math.max(0, spriteId - animTick - 1), Math.min(layerCount - 1, spriteId), spriteId);
    }

    private static boolean isCachedGroup(final int group) {
        // Only groups -1 and 2 are not cached.
        switch (group) {
            case -1:
            case 2: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private static void sortSpritesRange(final Layer2[] layers, final int start, final int length) {
        // length is a count, converted here to an inclusive end. Start 3 with count 4 sorts slots 3 to
        // 6, and a count of 0 or 1 sorts nothing.
        quickSortById(layers, start, start + length - 1);
    }

    // Quicksorts layers[low..high] by id.
    private static void quickSortById(final Layer2[] layers, int low, final int high) {
        // The first element is the pivot and smaller ids are swapped to its left. The left part
        // recurses and the right part is handled by continuing the loop. Because the shared
        // swapTemp is used, calls must not overlap, and every entry in the range must be non-null.
        while (low < high) {
            int pivotIndex = low;
            for (int i = low + 1; i <= high; ++i) {
                if (layers[i].id < layers[low].id) {
                    ++pivotIndex;
                    swapTemp = layers[pivotIndex];
                    layers[pivotIndex] = layers[i];
                    layers[i] = swapTemp;
                }
            }
            swapTemp = layers[pivotIndex];
            layers[pivotIndex] = layers[low];
            layers[low] = swapTemp;
            quickSortById(layers, low, pivotIndex - 1);
            low = pivotIndex + 1;
        }
    }

    public static Vector spritesInRect(final int[] rect) {
        final Vector found = new Vector(10);
        for (int i = 0; i < fieldTileCount; ++i) {
            if (containsPoint(fieldTiles[i].posX, fieldTiles[i].posY, rect)) {
                found.addElement(fieldTiles[i]);
            }
        }
        return found;
    }

    public static Layer2 getTile(final int id) {
        return findLayer(fieldTiles, fieldTileCount, id);
    }

    public static Layer2 nearestSprite(final Vector candidates, final int unused, final Actor actor) {
        if (candidates == null) {
            return null;
        }
        Layer2 best = null;
        for (int i = 0; i < candidates.size(); ++i) {
            final Layer2 candidate = (Layer2)candidates.elementAt(i);
            // Candidates must match team mask 0 in attributes[2] and must not stand on solid tiles.
            // actor.prefers decides between two, and the earlier one stays when it returns false.
            if (Layer2.matches(candidate.attributes[2], Assets.teamMask(0)) && !Actor.isBlockedAt(candidate.posX, candidate.posY)) {
                if (best == null) {
                    best = candidate;
                }
                else if (actor.prefers(candidate, best)) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    public static Layer2 findTileById(final int spriteId) {
        for (int i = 0, count = GameScreen.nearbyActorCount; i < count; ++i) {
            if (nearbyActors[i].id == spriteId) {
                return nearbyActors[i];
            }
        }
        return null;
    }

    public static Vector spritesAt(final int unused, final Actor actor) {
        final Vector found = new Vector();
        touchBounds[2] = (touchBounds[0] = actor.posX);
        touchBounds[3] = (touchBounds[1] = actor.posY);
        // The box starts as the actor's point and grows by 5120 fixed-point units, which is 20
        // after the 8-bit shift.
        expandRect(touchBounds, 5120, 5120);
        for (int i = 0, count = GameScreen.nearbyActorCount; i < count; ++i) {
            final Actor other = nearbyActors[i];
            if (other.type == 13 && intersects(touchBounds, other.bounds)) {
                found.addElement(other);
            }
        }
        return found;
    }

    public static int[] findWalkablePoint(final Actor actor) {
        final int[][] steps;
        shuffle(steps = Assets.directions);
        for (int i = 0; i < steps.length; ++i) {
            // Each direction is tried 280 units away, which is 71680 in fixed point along x for
            // direction 1,0.
            if (actor.findFreeSpot(actor.posX + (280 * steps[i][0] << 8), actor.posY + (280 * steps[i][1] << 8), 0, cachedPoint)) {
                // The shared cachedPoint is returned, so callers must copy it before the next
                // call.
                return cachedPoint;
            }
        }
        return null;
    }

    public static void updateFocus(final Assets assets, Actor actor) {
        // Nothing happens unless hardMode is set or a command target exists.
        if (hardMode || Actor.commandTarget != null) {
            focusTarget = null;
            if ((actor == null || actor.attributes[4] != 2) && hasPlayerTarget
                    && (actor == null || actor != null && actor.attributes[4] == 2
                            || actor != null && (actor.hasFlag(8) || !actor.hasFlag(1024))))
            {
                Actor found = null;
                for (int i = 0; i < activeActorCount; ++i) {
                    final Actor candidate = activeActors[i];
                    // This takes the first type-5 actor with flag 1024 that is inside nearViewRect,
                    // has attributes[4] of 1, has no source and lacks flag 8.
                    if (candidate.type == 5 && candidate.hasFlag(1024) && containsPoint(candidate.posX, candidate.posY, nearViewRect) && candidate.attributes[4] == 1 && candidate.source == null && !candidate.hasFlag(8)) {
                        found = candidate;
                        break;
                    }
                }
                if (found == null) {
                    if (CountdownTimer.companion == null) {
                        // The companion is cached on first use from the id held in the player's
                        // attributes[7].
                        CountdownTimer.companion = (Actor)getSpriteAt(player.attributes[7]);
                    }
                    if (CountdownTimer.companion != null) {
                        // A companion whose attributes[11] is 0 or below is replaced by a fresh
                        // empty sprite.
                        if (CountdownTimer.companion == null || CountdownTimer.companion.attributes[11] <= 0) {
                            actor = getPooledEmptySprite(1);
                        }
                        else {
                            actor = CountdownTimer.companion;
                        }
                        actor.refresh();
                        setObjectFlag(actor, 8, false);
                        final int[] walkablePoint;
                        if ((walkablePoint = findWalkablePoint(assets)) != null) {
                            actor.setPosition(walkablePoint[0], walkablePoint[1]);
                        }
                    }
                    else {
                        actor = getPooledEmptySprite(1);
                    }
                }
                else {
                    actor = found;
                }
                // The sound and item marker only happen when the focus owner is the player class.
                if (assets instanceof CountdownTimer) {
                    queueSound(1, 56, false);
                    createItemSprite(1, assets.posX, assets.posY, 4, 21, player);
                }
            }
            if (actor == null) {
                return;
            }
            focusTarget = actor;
            final int[] current = actor.getRect();
            // The actor is moved next to assets only if it is off the viewRect area and is
            // not the companion.
            if (!intersects(current, viewRect) && CountdownTimer.companion != actor) {
                final int[] freeSpot;
                if ((freeSpot = findWalkablePoint(assets)) != null) {
                    actor.setPosition(freeSpot[0], freeSpot[1]);
                }
            }
            // Without a command target, the chosen actor walks to assets. With one, the player
            // walks to the actor's slot 4 or 5 (or approaches the target if that slot is null),
            // and input is blocked.
            if (Actor.commandTarget == null) {
                actor.attributes[17] = 1;
                actor.attributes[19] = 4;
                actor.moveTo(assets.posX, assets.posY);
            }
            else {
                int[] slotPoint = null;
                if (actor.isFacing(assets)) {
                    slotPoint = actor.getSlot(4);
                }
                else {
                    slotPoint = actor.getSlot(5);
                }
                if (actor.source != null) {
                    actor.sendEvent(1003);
                }
                if (slotPoint != null) {
                    player.moveTo(slotPoint[0], slotPoint[1]);
                }
                else {
                    player.approach(Actor.commandTarget);
                }
                inputBlocked = true;
                queueSound(0, 1, false);
            }
            if (actor != null) {
                actor.direction = Actor.directionTo(actor.posX, actor.targetX);
            }
        }
    }

    public static Layer2 getMonster(final int id) {
        return findLayer(exitObjects, exitCount, id);
    }

    public static Layer2 getNpc(final int id) {
        return findLayer(itemsList, itemsCount, id);
    }

    public static boolean isPlayerAlive() {
        return player.isAlive();
    }

    public static void removeSprite(final Layer2 sprite) {
        int i = layerCount;
        // Matching from the end, the later entries shift down by one, so their relative order, and
        // with it the id order, is kept.
        while (--i >= 0) {
            if (sprites[i] == sprite) {
                for (int j = i; j < layerCount - 1; ++j) {
                    sprites[j] = sprites[j + 1];
                }
                --layerCount;
                return;
            }
        }
    }

    static boolean isFartherThan(final Layer2 layer, final Layer2 other) {
        // This is true when other is deeper, or when both have equal depth and other has the
        // greater posY.
        return other.depth > layer.depth || (other.depth == layer.depth && other.posY > layer.posY);
    }

    private static void collectDrawable() {
        drawQueueSize = 0;
        for (int i = 0; i < layerCount; ++i) {
            if (sprites[i] instanceof Tile) {
                final Tile tile;
                // Flag 8 always hides a tile, and flag 32768 draws it without culling. Otherwise
                // the tile needs an animation and must overlap both nearViewRect and viewRect.
                // Flag 131072 hides it unless showHiddenTiles is set.
                if (!(tile = (Tile)sprites[i]).hasFlag(8) && (tile.hasFlag(32768) || (tile.animation != null && intersects(tile.bounds, nearViewRect) && intersects(tile.getRect(), viewRect) && (showHiddenTiles || !tile.hasFlag(131072))))) {
                    drawQueue[drawQueueSize++] = tile;
                    // prepareDraw runs only for queued tiles, so culled actors skip it.
                    if (tile instanceof Assets || (tile.type == 5 && currentState != 3)) {
                        ((Actor)tile).prepareDraw();
                    }
                }
            }
        }
        quickSort(drawQueue, 0, drawQueueSize - 1);
    }

    private static void drawSprites(final Graphics graphics) {
        final boolean showMarkers = markersShown && !Tile.isFrozen();
        for (int i = 0; i < drawQueueSize; ++i) {
            final Tile tile = drawQueue[i];
            tile.draw(graphics);
            // Markers are drawn only for flag 1024, and only while busy and not frozen.
            if (showMarkers && tile.hasFlag(1024)) {
                tile.drawMarker();
            }
        }
    }

    // Queues the objects in view, sorted by depth, and draws them.
    private static void drawWorld(final Graphics graphics) {
        collectDrawable();
        drawSprites(graphics);
    }

    private static void updateSpriteStates() {
        // A frozen state stops all thinking and ticking, not just drawing.
        if (Tile.isFrozen()) {
            return;
        }
        for (int i = 0; i < activeSpriteCount; ++i) {
            final Layer2 entity;
            // Flag 536870912 excludes a sprite and flag 1024 is required. think runs before tick.
            if (!(entity = activeSprites[i]).hasFlag(536870912) && entity.hasFlag(1024)) {
                if (entity instanceof Actor) {
                    ((Actor)entity).think();
                }
                entity.tick();
            }
        }
    }

    /**
     * Hits on their way (type 101) keep flying while an overlay holds the other actors. With no
     * overlay open, updateSpriteStates has already moved them this frame.
     */
    private static void updateProjectiles() {
        if (currentScreen == 0 || Tile.isFrozen()) {
            return;
        }
        for (int i = 0; i < activeSpriteCount; ++i) {
            final Layer2 entity;
            if ((entity = activeSprites[i]).type == 101 && entity.hasFlag(1024)) {
                ((Actor)entity).think();
                entity.tick();
            }
        }
    }

	private static int removeEntity(Layer2[] list, int count, Layer2 entity) {
		int index;
		if ((index = indexOf(list, count, entity)) != -1) {
			count = removeAt(list, count, index);
		}
		return count;
	}

	// Removes by moving the last element into the freed slot.
	static int removeAt(Layer2[] list, int count, int index) {
		if (count > 0 && index < count) {
			--count;
			list[index] = list[count];
		}
		return count;
	}

	static int indexOf(Layer2[] list, int count, Layer2 entity) {
		for (int i = 0; i < count; i++) {
			if (list[i] == entity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Capacity is not checked, so the array must have room for one more entry.
	 */
	static int addUnique(Layer2[] list, int count, Layer2 entity) {
		if (indexOf(list, count, entity) == -1) {
			list[count++] = entity;
		}
		return count;
	}

	/**
	 * Returns 0 so the caller can store it as the new count.
	 */
	static int clearEntities(Layer2[] list, int count) {
		for (int i = 0; i < count; ++i) {
			list[i] = null;
		}
		return 0;
	}

	static void registerEntity(Layer2 entity) {
		activeSpriteCount = addUnique(activeSprites, activeSpriteCount, entity);
	}

	static boolean isRegistered(Layer2 entity) {
		return indexOf(activeSprites, activeSpriteCount, entity) != -1;
	}

	static void registerActiveActor(Layer2 entity) {
		activeActorCount = addUnique(activeActors, activeActorCount, entity);
	}

	private static void setPaused(boolean reactivate) {
		// Freezing is only switched on here. On reactivation only active type 5 actors get flag 8
		// back.
		for (int i = activeSpriteCount - 1; i >= 0; --i) {
			Layer2 entity;
			if ((entity = activeSprites[i]).hasFlag(16384)) {
				boolean freeze;
				switch (entity.type) {
					case 5:
					case 8:
					case 11:
					case 23:
					case 24:
					case 26:
					case 27:
					case 32:
					case 33:
					case 37:
					case 101:
					case 1001:
						freeze = true;
						break;
					default:
						freeze = entity instanceof Assets;
						break;
				}

				if (freeze) {
					activeSprites[i].setFrozen(true);
				}
			} else if (reactivate) {
				switch (entity.type) {
					case 5:
						if (((Actor) activeSprites[i]).isActive()) {
							setObjectFlag(activeSprites[i], 8, true);
						}
						break;
					default:
						break;
				}
			}
		}

	}

	static void setFocus(Actor newFocus, boolean snap, int unused) {
		// A null focus restores the previous focus. Passing the current focus leaves snap and
		// waiting unchanged, and the player is the fallback.
		if (newFocus == null) {
			focus = prevFocus;
			snapCamera = snap;
			waiting = 0;
		} else if (newFocus != focus) {
			prevFocus = focus;
			focus = newFocus;
			snapCamera = snap;
			waiting = 0;
		}

		if (focus == null) {
			focus = player;
		}

		easeTimer = 2;
		refreshFocus();
	}

	static void refreshFocus() {
		// Modes 3 and 5 keep their mode whatever the focus.
		if (cameraMode == 3 || cameraMode == 5) {
			return;
		}

		int mode = 0;
		if (focus.type == 5) {
			mode = 1;
		}

		// An Assets's own camera mode overrides the type-5 choice.
		if (focus instanceof Assets) {
			mode = ((Assets) focus).getCameraMode();
		}

		setCameraMode(mode);
	}

	// Alternates a vertical offset on every call while a sway amount is set.
	private static void toggleSway() {
		// With swayAmount 2, the first call moves cameraY by -512, the next by nothing and the third by
		// +512, so the view returns every four calls.
		if (swayAmount != 0) {
			if (baseY == 0) {
				swayAmount = -swayAmount;
				baseY = swayAmount << 8;
			} else {
				baseY = 0;
			}

			cameraY += baseY;
		}
	}

	private static void resetCamera() {
		swayAmount = 0;
		snapCamera = true;
		cameraMode = 0;
		scrollLimit = 3840;
		// The camera stops 5 px short of the far map edges. A 1000 px wide map gives a largest
		// left edge of 675 px.
		int maxX = mapWidth - Callback.SCREEN_WIDTH - 5;
		int maxY = mapHeight - 240 - 5;

		cameraMinX = 0 << 8;
		cameraMinY = 0 << 8;
		cameraMaxX = maxX << 8;
		cameraMaxY = maxY << 8;
		cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
		cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
		refreshRequested = true;
		updateCameraView();
	}

	private static void updateCamera() {
		// While waiting counts down, velocity is not recomputed, so the last velocity keeps moving
		// the camera. Reaching zero starts a 100-tick eased follow.
		if (waiting > 0) {
			--waiting;
			if (waiting <= 0) {
				easeTimer = 100;
				followMode = 1;
			} else {
				followMode = 0;
			}
		} else {
			int distX = targetX - cameraX;
			int distY = targetY - cameraY;
			switch (cameraMode) {
				case 5:
				case 6:
				case 7:
					// These modes close 30% of the remaining gap per tick.
					velX = distX * 30 / 100;
					velY = distY * 30 / 100;
					break;
				default:
					if (followMode == 1) {
						velX = computeEaseStep(distX, 12800);
						velY = computeEaseStep(distY, 12800);
					} else if (followMode == 0) {
						velX = computeScrollStep(distX, scrollLimit, scrollDivisor);
						velY = computeScrollStep(distY, scrollLimit, scrollDivisor);
					}
					break;
			}
		}

		if (easeTimer > 0) {
			--easeTimer;
			// When the ease runs out, the camera stops and holds for 30 ticks.
			if (easeTimer <= 0) {
				velY = 0;
				velX = 0;
				waiting = 30;
			}
		}

		cameraX += velX;
		cameraY += velY;

		// Keep the focus inside a margin of the visible area.
		int focusX = focus.posX;
		int focusY = focus.posY;
		// Positions are fixed point with 8 fraction bits: 10240 is 40 px and 81920 the 320 px view
		// width, so the focus stays at least 40 px from either side.
		if (cameraX > focusX - 10240) {
			cameraX = focusX - 10240;
		} else if (cameraX + 81920 < focusX + 10240) {
			cameraX = focusX + 10240 - 81920;
		}

		// The focus stays at least 60 px (15360) below the top edge. Once this clamp applies the
		// bottom check cannot, so returning skips nothing.
		if (cameraY > focusY - 15360) {
			cameraY = focusY - 15360;
			return;
		}

		// 61440 is the 240 px view height and 7680 a 30 px bottom margin.
		if (cameraY + 61440 < focusY + 7680) {
			cameraY = focusY + 7680 - 61440;
		}

	}

	private static int computeScrollStep(int distance, int limit, int divisor) {
		// With divisor 25, a 2560 (10 px) gap becomes 102 before clampSymmetric applies the limit.
		distance /= divisor;
		return clampSymmetric(distance, limit);
	}

	private static int computeEaseStep(int distance, int limit) {
		// easeTimer is the divisor and must be nonzero here. With easeTimer 100, a distance of
		// 5120 (20 px) gives a step of 51; at easeTimer 1 the step is the whole distance.
		int step = distance / easeTimer;
		if (Math.abs(distance) <= Math.abs(step)) {
			step = distance;
		}
		return clampSymmetric(step, 12800);
	}

	private static void setCamTarget(int newX, int newY) {
		targetX = newX;
		cameraX = newX;
		targetY = newY;
		cameraY = newY;
		snapCamera = false;
		velX = 0;
		velY = 0;
	}

	static void setCameraMode(int mode) {
		// Bit 536870912 on the player marks mode 5. It is cleared on leaving mode 5 and whenever
		// the vehicle takes focus.
		if (mode == 5) {
			player.setFlag(536870912);
		} else if (cameraMode == 5) {
			player.removeFlag(536870912);
		}

		// A player in a vehicle hands focus to the vehicle and forces mode 1, whatever mode was
		// asked for.
		if (focus == player && player.linkedActor != null) {
			focus = player.linkedActor;
			cameraMode = 1;
			player.removeFlag(536870912);
		} else {
			cameraMode = mode;
		}

		// easeTimer is reassigned to 2 after this switch, so every mode change starts a 2-tick
		// ease with modeTicks at zero.
		switch (cameraMode) {
			case 1:
				leadX = 64000;
				leadY = 64000;
				break;
			case 4:
			case 5:
				waiting = 0;
				easeTimer = 100;
				break;
			default:
				leadX = 64000;
				leadY = 64000;
				break;
		}

		easeTimer = 2;
		modeTicks = 0;
	}

	private static boolean canMove() {
		// False in player states 8 and 9, or when restricted and not in a vehicle. A refusal also
		// cancels any wait and restarts the short ease.
		if (player.state != 8 && player.state != 9 && (!restricted || player.linkedActor != null)) {
			return true;
		} else {
			waiting = 0;
			easeTimer = 2;
			return false;
		}
	}

	private static void updateCameraView() {
		switch (cameraMode) {
			case 0: {
				if (player.linkedActor != null) {
					setCameraMode(1);
					return;
				}

				scrollLimit = 3840;
				scrollDivisor = 25;
				boolean moving = focus.speed != 0;
				boolean settled;
				if (cameraMode != 3 && cameraMode != 6 && cameraMode != 7) {
					// Look-ahead starts only after 5 consecutive moving ticks. Any stop resets the
					// count.
					if (focus.speed != 0) {
						settled = ++moveTicks >= 5;
					} else {
						moveTicks = 0;
						settled = false;
					}
				} else {
					settled = true;
				}

				if (settled && canMove()) {
					lookAhead = true;
					waiting = 0;
					easeTimer = 2;
					followMode = 0;
				} else if (moving && canMove()) {
					waiting = 30;
					cameraX += dirX * player.speed;
					cameraY += dirY * player.speed;
					followMode = 0;
				} else {
					lookAhead = false;
				}

				updateTarget();
				if (snapCamera) {
					setCamTarget(targetX, targetY);
					break;
				}

				updateCamera();
				toggleSway();
				break;
			}
			case 1: {
				if (player.linkedActor == null) {
					cameraMode = 0;
					return;
				}

				scrollDivisor = 15;
				scrollLimit = 12800;
				boolean moving = player.linkedActor.speed != 0;
				// speed >> 8 is whole pixels per tick. At 6 or more the camera leads the vehicle;
				// below that it is pushed along.
				if (moving && player.linkedActor.speed >> 8 >= 6 && canMove()) {
					lookAhead = true;
					waiting = 0;
					easeTimer = 2;
					followMode = 0;
				} else if (player.linkedActor.speed >> 8 < 6 && canMove()) {
					lookAhead = false;
					cameraX += dirX * player.linkedActor.speed;
					cameraY += dirY * player.linkedActor.speed;
					waiting = 0;
					easeTimer = 2;
					followMode = 0;
				} else {
					lookAhead = false;
				}

				updateTarget();
				if (snapCamera) {
					setCamTarget(targetX, targetY);
					break;
				}

				updateCamera();
				toggleSway();
				break;
			}
			case 2:
				waiting = 0;
				scrollLimit = 12800;
				scrollDivisor = 15;
				easeTimer = 2;
				followMode = 0;
				updateTarget();
				updateCamera();
				break;
			case 4:
				easeTimer = 2;
				updateCamera();
				if (focus.speed != 0 || velX == 0 && velY == 0) {
					refreshFocus();
				}
				break;
			case 5:
				// Mode 5 lasts one tick, then returns to mode 0 behind a 10-tick wait.
				waiting = 10;
				setCameraMode(0);
				break;
			case 6:
			case 7:
				if (currentScreen != 1) {
					waiting = 0;
					easeTimer = 2;
					updateTarget();
					updateCamera();
					// Mode 6 becomes 7 within 50 px of the target and is updated again in the same
					// tick.
					if (cameraMode == 6 && approxDistance(targetX - cameraX >> 8, targetY - cameraY >> 8) <= 50) {
						setCameraMode(7);
						updateTarget();
						updateCamera();
					}
				}
				break;
			case 8:
				waiting = 0;
				easeTimer = 2;
				followMode = 0;
				updateTarget();
				updateCamera();
				// Mode 8 hands over to mode 9 once the camera is within 3 px of the map origin.
				if (cameraX >> 8 < 3 && cameraY >> 8 < 3) {
					setCameraMode(9);
				}
				break;
			case 9:
				if (focus.speed != 0) {
					refreshFocus();
				}
				break;
			case 10:
				cameraX += dirX * player.speed;
				cameraY += dirY * player.speed;
				break;
			default:
				break;
		}

		// Clamping runs after every mode, so no branch can scroll past the limits set in
		// resetCamera.
		cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
		cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
		// A view that moved has the map and the background objects near it drawn again on the
		// next idle frame.
		if (viewRect[0] != cameraX || viewRect[1] != cameraY) {
			refreshRequested = true;
		}
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		// 81664 and 61184 are 319 and 239 px, so the rect holds the inclusive corners of the
		// 320x240 view.
		viewRect[2] = cameraX + 81664;
		viewRect[3] = cameraY + 61184;
		System.arraycopy(viewRect, 0, nearViewRect, 0, 4);
		// 40960 and 81920 are 160 px and 320 px margins for the two wider rects.
		expandRect(nearViewRect, 40960, 40960);
		System.arraycopy(viewRect, 0, farViewRect, 0, 4);
		expandRect(farViewRect, 81920, 81920);
		++modeTicks;
	}

	/**
	 * Both positions are cut to whole pixels before subtracting. Points on the box edges count as
	 * outside.
	 */
	static boolean isPlayerInBox() {
		int screenX = (player.posX >> 8) - (cameraX >> 8);
		int screenY = (player.posY >> 8) - (cameraY >> 8);
		return screenX > boxX && screenX < boxX + boxWidth && screenY > boxY && screenY < boxY + boxHeight;
	}

	private static void updateTarget() {
		if (focus == null) {
			return;
		}

		switch (cameraMode) {
			case 0:
			case 1:
			case 5: {
				int aheadX = leadX;
				int aheadY = leadY;
				int direction = GameBase.directionIndex(focus.heading);
				int flags = 3;
				int signX;
				// dirX keeps the sign of the heading's x step, and dirXTicks restarts whenever
				// that sign changes.
				if ((signX = GameBase.stepX(direction) == 0 ? 0 : (GameBase.stepX(direction) < 0 ? -1 : 1)) == dirX) {
					if ((dirXTicks += GameBase.frameStep) > 2) {
						flags = 2;
					}
				} else {
					dirXTicks = 0;
					dirX = signX;
				}

				int signY;
				if ((signY = GameBase.stepY(direction) == 0 ? 0 : (GameBase.stepY(direction) < 0 ? -1 : 1)) == dirY) {
					if ((dirYTicks += GameBase.frameStep) > 2) {
						flags &= ~2;
					}
				} else {
					dirYTicks = 0;
					dirY = signY;
				}

				// Holding an item cuts the 250 px lead to 190 px across and 230 px down. Diagonal
				// movement uses 230 px on both axes.
				if (player.heldItem != null) {
					aheadX -= 15360;
					aheadY -= 5120;
				} else if (Math.abs(dirX) == 1 && Math.abs(dirY) == 1) {
					aheadX = 58880;
					aheadY = 58880;
				}

				// No lead on an axis the heading does not move along.
				if (dirX == 0) {
					aheadX = 0;
				}

				if (dirY == 0) {
					aheadY = 0;
				}

				if (lookAhead) {
					targetX = focus.aheadX(aheadX);
					targetY = focus.aheadY(aheadY);
				} else {
					targetX = focus.posX;
					targetY = focus.posY;
				}
				break;
			}
			case 2:
			case 8:
				if (player.linkedActor == null && player != null && player.actionTarget != null) {
					// + binds before >>, so this is the midpoint of player and target.
					targetX = player.posX + player.actionTarget.posX >> 1;
					targetY = player.posY + player.actionTarget.posY >> 1;
				} else {
					targetX = focus.aheadX(25600);
					targetY = focus.aheadY(25600);
				}
				break;
			case 6:
			case 7:
				targetX = focus.posX;
				targetY = focus.posY;
				break;
			default:
				break;
		}

		// Targets are stored as the top-left corner of the view.
		targetX -= 40960;
		targetY -= 30720;
	}

	static boolean isPointVisible(int x, int y) {
		return containsPoint(x, y, viewRect);
	}

	static boolean isRectVisible(int[] rect) {
		return intersects(rect, viewRect);
	}

	private static void initHeroSkins() {
		if (heroSkins == null) {
			short[] counts = skinData.attributes;
			heroSkins = new TextRenderer[19][];

			// Built once: set i gets skinData.attributes[i] slots, 19 sets in all.
			for (int i = 0; i < 19; ++i) {
				heroSkins[i] = new TextRenderer[counts[i]];
			}

		}
	}

	private static void loadHeroSkin(int skinIndex) {
		int index = 0;

		// skinIndex counts slots across sets in order. With sets of 3 and 4, index 4 is set 1 slot
		// 1. It loads sprite skinIndex + 1, and an index past the last slot loads nothing.
		for (int set = 0; set < heroSkins.length; ++set) {
			for (int slot = 0; slot < heroSkins[set].length; ++slot) {
				if (index == skinIndex) {
					heroSkins[set][slot] = loadSprite(skinIndex + 1);
					return;
				}

				++index;
			}
		}

	}

	private static void applyHeroSkins() {
		if (cachedResource == null) {
			(cachedResource = new SkinSprite()).load(GameBase.readResource(0), 0);
		}

		SkinSprite skin = cachedResource;
		skin.skinSets = heroSkins;
		skin.skinSetCount = skin.skinSets.length;
		skin.skinSelection = new byte[skin.skinSetCount];
		skin.skinVariants = new byte[skin.skinSetCount];
		// The extra last entry holds frameCount, so group g spans groupStarts[g] up to
		// groupStarts[g + 1]. Frame group numbers must be below skinSetCount.
		skin.groupStarts = new int[skin.skinSetCount + 1];
		int[] groupStarts = skin.groupStarts;
		// Record the first frame of each frame group.
		byte group = -1;
		for (int frame = 0; frame < skin.frameCount; frame++) {
			if (skin.frameOffset(frame) == 0 && group != skin.frameGroups[frame]) {
				group = skin.frameGroups[frame];
				if (groupStarts != null) {
					groupStarts[group] = frame;
				}
			}
		}

		if (groupStarts != null) {
			groupStarts[groupStarts.length - 1] = skin.frameCount;
		}

		spriteBanks[2][0] = cachedResource;
	}

	static void showCoinText() {
		coinState = 6;
		coinDelay = bonusSteps;
		coinX = 120;
		coinY = 80;
		coinRiseY = 220;
		int amount = Item.pendingBonus;
		coinText = (new StringBuffer()).append("+").append(getString(116)).append(GameBase.formatNumber(amount, 0)).toString();
	}

	static void startPopup() {
		// The pending reward is credited at once, before the popup shows it.
		if (Item.pendingBonus > 0) {
			CountdownTimer.money += Item.pendingBonus;
			Item.pendingBonus = 0;
		}

		popupState = 1;
		popupDelay = popupDuration;
		popupX = 0;
		popupY = 0;
		if (popupIcon == null) {
			popupIcon = new Layer(spriteBanks[1][4], 0, 0);
		}

		int idx = CountdownTimer.lastPickup.icon.getFrame();
		labelWidth = 35 + spriteBanks[1][4].getFrameWidth(idx);
		labelHeight = 4 + spriteBanks[1][4].getFrameHeight(idx);
		popupIcon.setAnimation(CountdownTimer.lastPickup.icon.getAnimation(), -1);
		if (CountdownTimer.lastPickup.type == 33) {
			bannerText = (new StringBuffer()).append("+ ").append(CountdownTimer.lastPickup.attributes[5]).toString();
		}

		if (CountdownTimer.lastPickup.type == 35) {
			// Kinds 0-4 and 5-6 only set the banner and keep the slide-in state. Kind 7 shows a
			// collected / goal counter instead.
			switch (CountdownTimer.lastPickup.attributes[4]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					bannerText = "+ 10";
					return;
				case 5:
				case 6:
					bannerText = "+ 1";
					return;
				case 7:
					popupDelay = bonusSteps;
					Actor.collectGoal = CountdownTimer.lastPickup.attributes[5];
					bannerText = (new StringBuffer()).append(Actor.collected).append(" / ").append(CountdownTimer.lastPickup.attributes[5]).toString();
					popupX = 120;
					popupY = 80;
					popupState = 4;
					popupRiseY = 220;
					break;
				default:
					break;
			}
		}

	}

	private static void updateCoinPopup() {
		fonts[0].setPalette(0);
		switch (coinState) {
			case 1:
				if (coinX < labelWidth) {
					coinX += 4;
				} else {
					coinState = 2;
					coinX = labelWidth;
				}
				break;
			case 2:
				// The post-decrement holds state 2 for coinDelay + 2 ticks, one more than the
				// pre-decremented states.
				if (coinDelay-- < 0) {
					coinState = 3;
					coinDelay = popupDuration;
				}
				break;
			case 3:
				if (coinX > 0) {
					coinX -= 4;
				} else {
					coinState = 0;
					coinX = 0;
				}
				break;
			case 4:
				if (--coinDelay < 0) {
					coinState = 0;
					CountdownTimer.pendingReward = 0;
				} else {
					// Text rises while more than three fifths of the delay remains. With
					// bonusSteps 10 that is the first 3 ticks.
					if (coinDelay > bonusSteps / 5 * 3 && coinRiseY > coinY) {
						--coinRiseY;
					}

					// This branch runs only when pendingReward is zero, since a nonzero multiple
					// of bonusSteps cannot divide to zero. Otherwise one unit moves per tick plus
					// pendingReward / bonusSteps. bonusSteps must be nonzero.
					if (CountdownTimer.pendingReward % bonusSteps == 0 && CountdownTimer.pendingReward / bonusSteps == 0) {
						CountdownTimer.money += CountdownTimer.pendingReward / bonusSteps;
					} else {
						++CountdownTimer.money;
						--CountdownTimer.pendingReward;
						CountdownTimer.money += CountdownTimer.pendingReward / bonusSteps;
					}

					spriteBanks[1][4].drawFrame(GameBase.graphics, 299, 120, 60, 0);
				}
				break;
			case 5:
				if (--coinDelay < 0) {
					coinState = 0;
				}
				break;
			case 6:
				if (--coinDelay < 0) {
					coinState = 0;
					// The shares of the last bonusSteps ticks have paid the whole bonus.
					Item.pendingBonus = 0;
				} else {
					if (coinDelay > bonusSteps / 5 * 3 && coinRiseY > coinY) {
						--coinRiseY;
					}

					// As in state 4, this branch is taken only when Item.pendingBonus is zero.
					if (Item.pendingBonus % bonusSteps == 0 && Item.pendingBonus / bonusSteps == 0) {
						CountdownTimer.money += Item.pendingBonus / bonusSteps;
					} else {
						++CountdownTimer.money;
						--Item.pendingBonus;
						CountdownTimer.money += Item.pendingBonus / bonusSteps;
					}
				}
				break;
			default:
				return;
		}

		if (coinState == 0) {
			return;
		} else {
			GameBase.graphics.setColor(14974000);
			if (coinState == 4) {
				fonts[0].drawText(GameBase.graphics, coinText, coinX, coinY, 1);
				fonts[0].drawText(GameBase.graphics, "+ $100", coinX, coinRiseY, 1);
			} else if (coinState == 6) {
				fonts[0].drawText(GameBase.graphics, coinText, coinX, coinRiseY, 1);
			} else if (coinState == 5) {
				fonts[0].drawText(GameBase.graphics, "- $10", coinX, coinY, 1);
			} else {
				// The slide states draw a bar coinX wide, with the icon labelWidth left of its
				// right edge.
				GameBase.graphics.fillRect(0, 120, coinX, labelHeight);
				fonts[0].drawText(GameBase.graphics, coinText, coinX - 2, 120 + labelHeight / 2, 10);
				popupIcon.setPosition(coinX - labelWidth, 120 + labelHeight / 2);
				popupIcon.update();
				popupIcon.paint();
			}
		}
	}

	private static void updateTextPopup() {
		fonts[0].setPalette(0);
		switch (popupState) {
			case 1:
				if (popupX < labelWidth) {
					popupX += 4;
				} else {
					popupState = 2;
					popupX = labelWidth;
				}
				break;
			case 2:
				if (popupDelay-- < 0) {
					popupState = 3;
					popupDelay = popupDuration;
				}
				break;
			case 3:
				if (popupX > 0) {
					popupX -= 4;
				} else {
					popupState = 0;
					popupX = 0;
				}
				break;
			case 4:
				if (--popupDelay < 0) {
					popupState = 0;
					CountdownTimer.pendingReward = 0;
				} else {
					if (popupDelay > bonusSteps / 5 * 3 && popupRiseY > popupY) {
						--popupRiseY;
					}

					if (CountdownTimer.pendingReward % bonusSteps == 0 && CountdownTimer.pendingReward / bonusSteps == 0) {
						CountdownTimer.money += CountdownTimer.pendingReward / bonusSteps;
					} else {
						++CountdownTimer.money;
						--CountdownTimer.pendingReward;
						CountdownTimer.money += CountdownTimer.pendingReward / bonusSteps;
					}

					spriteBanks[1][4].drawFrame(GameBase.graphics, 299, 160, 80, 0);
				}
				break;
			case 5:
				if (--popupDelay < 0) {
					popupState = 0;
				}
				break;
			case 6:
				if (--popupDelay < 0) {
					popupState = 0;
					Item.pendingBonus = 0;
				} else {
					if (popupDelay > bonusSteps / 5 * 3 && popupRiseY > popupY) {
						--popupRiseY;
					}

					if (Item.pendingBonus % bonusSteps == 0 && Item.pendingBonus / bonusSteps == 0) {
						CountdownTimer.money += Item.pendingBonus / bonusSteps;
					} else {
						++CountdownTimer.money;
						--Item.pendingBonus;
						CountdownTimer.money += Item.pendingBonus / bonusSteps;
					}
				}
				break;
			default:
				return;
		}

		if (popupState == 0) {
			return;
		} else {
			GameBase.graphics.setColor(14974000);
			if (popupState == 4) {
				fonts[0].drawText(GameBase.graphics, bannerText, popupX, popupY, 1);
				fonts[0].drawText(GameBase.graphics, "+ $100", popupX, popupRiseY, 1);
			} else if (popupState == 6) {
				fonts[0].drawText(GameBase.graphics, bannerText, popupX, popupRiseY, 1);
			} else if (popupState == 5) {
				fonts[0].drawText(GameBase.graphics, "- $10", popupX, popupY, 1);
			} else {
				GameBase.fillRect(GameBase.graphics, 0, 120, popupX, labelHeight);
				fonts[0].drawText(GameBase.graphics, bannerText, popupX - 2, 120 + labelHeight / 2, 10);
				popupIcon.setPosition(popupX - labelWidth, 120 + labelHeight / 2);
				popupIcon.advance(1);
				popupIcon.paint();
			}
		}
	}

	// Steps and draws the coin popup and the pickup popup.
	private static void updatePopups() {
		updateCoinPopup();
		updateTextPopup();
	}

	private static void paintOverlay() {
		// Skipped on screen 18 or while hidden. Colour 0 covers everything; any other colour
		// redraws hero and player above the fill.
		if (overlayActive && 18 != currentScreen && !hidden) {
			GameBase.setClip(GameBase.graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
			GameBase.graphics.setColor(overlayColor);
			GameBase.fillRect(GameBase.graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
			if (overlayColor != 0) {
				if (hero instanceof Assets) {
					hero.draw(GameBase.graphics);
				}

				player.draw(GameBase.graphics);
			}

		}
	}

    /**
     * Whichever effect is chosen gets moved, updated and set to state 1. If it is null, nothing
     * happens.
     */
    static void playEffect(int x, int y, boolean primary) {
        if (primary) {
            if (primaryEffect != null) {
                primaryEffect.setPosition(x, y);
                primaryEffect.update();
                primaryEffect.setState(1);
                return;
            }
        } else if (secondaryEffect != null) {
            secondaryEffect.setPosition(x, y);
            secondaryEffect.update();
            secondaryEffect.setState(1);
        }
    }

    private static void drawTimer(Graphics graphics) {
        if (Mission.getCount() != 0) {
            // Only timer mode 1 counts down.
            if (timerMode > 0 && timerMode <= 1) {
                // The countdown holds while units are frozen, a tile reports blocked, or screen
                // state 8 is in sub-state 1.
                if (!Assets.frozen && !Tile.isBlocked() && !(currentScreen == 8 && dialogMode == 1)) {
                    timerLeft--;
                }
                // onTimeout fires on the frame the counter reaches exactly zero.
                if (timerLeft == 0) {
                    onTimeout();
                }
                spriteBanks[1][4].drawFrame(graphics, 260, 244, 25, 0);
                // bar colour depends on the remaining third of the time
                if (timerLeft > (timerMax << 1) / 3) {
                    graphics.setColor(16718349);
                } else if (timerLeft > timerMax / 3) {
                    graphics.setColor(15393549);
                } else {
                    graphics.setColor(8322829);
                }
                // The bar is at most 60 pixels wide. For example, 150 of 300 left gives a 30 pixel
                // bar.
                GameBase.fillRect(graphics, 245, 26, timerLeft * 60 / timerMax, 2);
            }
            spriteBanks[1][4].drawFrame(graphics, 0, 233, 10, 0);
            for (int i = 0; i < Mission.getCount(); i++) {
                spriteBanks[1][4].drawFrame(graphics, 1, 246 + i * 14, 4, 0);
            }
        }
        drawAmountLabel(CountdownTimer.money, 10, -7);
        setFontPalette(1, 0);
    }

    /**
     * Time is up: the player is asked to keep trying or give up the task of the character the
     * player last acted on, and a talk still open ends first, as its last page would; with no
     * such character the player is beaten, as when the player's own countdown runs out.
     */
    private static void onTimeout() {
        if (CountdownTimer.actionTarget instanceof Assets) {
            focusArrow.setAnimation(-1, -1);
            clearTextState();
            optionScenes = null;
            dialogMode = 2;
            dialogTarget = (Assets) CountdownTimer.actionTarget;
            setScreenState(8, 6, 7);
        } else {
            player.hit(player.health);
        }
    }

    /**
     * Slot 2 is skipped here and in mainOwner. Only partnerOwner reads it.
     */
    private static Actor firstActor() {
        for (int i = 0; i < entities.length; i++) {
            if (i != 2 && entities[i] != null) {
                return entities[i].getActor();
            }
        }
        return null;
    }

    private static void drawRouteInfo() {
        if (8 == currentScreen) {
            return;
        }
        // Route indexes 0 and 1 show nothing. Indexes 7 and 8 show the amount against a fixed 200.
        // All other indexes show the amount with a step icon.
        if (player.route != null && 0 != player.routeIndex && 1 != player.routeIndex) {
            if (8 != player.routeIndex && 7 != player.routeIndex) {
                String text = GameBase.formatNumber(player.amount, 0);
                fonts[0].setPalette(0);
                drawString(0, text, 318, 234, 40);
                if (routeStepIcon == null) {
                    (routeStepIcon = new Layer(spriteBanks[1][4], 0, 0)).setAnimation(93, -1);
                }
                // Steps 1 to 6 select animations 88 to 93, so step 3 selects 90. Steps 8, 10 and
                // 12 select 129, 128 and 127. Any other step keeps the current animation.
                short step = player.route[player.routeIndex][1];
                // The animation is only switched once the previous one has finished or the layer
                // is in state 1.
                if (routeStepIcon.isDone() || routeStepIcon.getState() == 1) {
                    switch (step) {
                        case 8:
                            routeStepIcon.setAnimation(129, -1);
                            break;
                        case 10:
                            routeStepIcon.setAnimation(128, -1);
                            break;
                        case 12:
                            routeStepIcon.setAnimation(127, -1);
                            break;
                        default:
                            break;
                    }
                    if (step > 0 && step <= 6) {
                        routeStepIcon.setAnimation(step + 88 - 1, -1);
                    }
                    routeStepIcon.setPosition(255, 230);
                }
                routeStepIcon.setState(1);
                if (step != 0 || routeStepIcon.getState() != 1) {
                    routeStepIcon.update();
                }
                return;
            }
            String text = GameBase.formatNumber(player.amount, 0) + " / " + GameBase.formatNumber(200, 0);
            fonts[0].setPalette(0);
            drawString(0, text, 290, 222, 1);
        }
    }

    private static void drawHint() {
        Item first = null;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                first = entities[i];
                break;
            }
        }
        if (first != null && first.isActive() && canShowHint()) {
            String text = getString(216);
            short[] lines = measureText(fonts[1], text, 310);
            fonts[1].measure(text);
            int width = 320 * (lines[0] - 1) + lines[valuesPerLine * lines[0]];
            int lineHeight = fonts[1].getSpacing() + fonts[1].getHeight();
            // The wrapped width is turned into a row count of 320 pixels each. A width of 500
            // gives 1 + 499/320 = 2 rows, so the height is twice the line height plus 5.
            int height = lineHeight * (1 + (width - 1) / 320) + 5;
            setColor(-10141898);
            fillTranslucent(GameBase.graphics, 0, 70, Callback.SCREEN_WIDTH, height);
            GameBase.graphics.setColor(16761683);
            GameBase.fillRect(GameBase.graphics, 0, 69, Callback.SCREEN_WIDTH, 1);
            GameBase.fillRect(GameBase.graphics, 0, height + 70, Callback.SCREEN_WIDTH, 1);
            setFontPalette(1, 0);
            // Text is centred vertically inside the box, which starts at y 70.
            fonts[1].drawLines(GameBase.graphics, text, lines, 160, 70 + height / 2 + fonts[1].getHeight() / 2, 0, 999, 3);
        }
    }

    /**
     * The item hint waits for quiet play: no overlay, no running script and no key pressed for
     * five seconds.
     */
    private static boolean canShowHint() {
        return currentScreen == 0 && isScriptDone()
                && System.currentTimeMillis() - GameBase.keyPressTime >= 5000L;
    }

    private static void resetMenu() {
        pendingAction = 0;
        selectedIndex2 = -1;
        selectedMode = 0;
        selectedOption = 0;
        setScreenState(0, 0, 0);
        clearInput();
        resetView();
    }

    // Back to plain play: no banner script runs over the view.
    private static void resetView() {
        overlayGroup = -1;
    }

    /**
     * Clears all per-level state so the next level starts from scratch. Ids such as flashTextId and
     * targetMode use -1 for none.
     */
    private static void releaseLevel() {
        Item.cursor = 0;
        Assets.resetAll();
        skipping = false;
        focusTarget = null;
        saving = false;
        firstFrame = true;
        Actor.moveCount = 0;
        Actor.stepCount = 0;
        bonus2 = 0;
        Actor.selected = null;
        CountdownTimer.pending = null;
        currentScreen = 0;
        focusedItem = null;
        minimapSheet = null;
        Assets.activeId = 0;
        timerMode = 0;
        Mission.progress = 0;
        activeDialog = null;
        highlightActor = null;
        activeUnit = null;
        primaryEffect = null;
        secondaryEffect = null;
        routeStepIcon = null;
        bannerText = null;
        popupIcon = null;
        routeStepIcon = null;
        hintIcon = null;
        resultAnim = null;
        chainHead = null;
        Item.count = 0;
        Item.locked = false;
        Item.current = null;
        Item.previous = null;
        flashTextId = -1;
        targetMode = -1;
        targetFilter = -1;
        focusIndex = -1;
        selectedMode = 0;
        levelCounts[3] = 0;
        levelCounts[2] = 0;
        levelCounts[1] = 0;
        levelCounts[0] = 0;
        // The shared vectors are emptied, not dropped, so they must already exist before this
        // runs.
        pendingEvents.removeAllElements();
        bgSpritesInView.removeAllElements();
        areaObjects.removeAllElements();
        spawnedActors.removeAllElements();
        itemOwners.removeAllElements();
        actionList.removeAllElements();
        clearLists();
        Mission.current = null;
        sprites = null;
        bgSprites = null;
        activationAreas = null;
        fieldTiles = null;
        items = null;
        effectObjects = null;
        frames = null;
        itemsList = null;
        exitObjects = null;
        bgLayers = null;
        focusObject2 = null;
        prevFocus = null;
        drawQueue = null;
        activeSprites = null;
        activeActors = null;
        nearbyActors = null;
        blipSprite = null;
        cursorSprite = null;
        prevFocus = null;
        focus = null;
        hudImage = null;
        splashAnim = null;
        highlightSprite = null;
        focusArrow = null;
        player = null;
        leftItem = null;
        rightItem = null;
        cameraFollow = null;
        bottomItem = null;
        if (entities != null) {
            for (int i = 0; i < 4; i++) {
                entities[i] = null;
            }
        }
        swapTemp = null;
        Assets.clearAll();
        CountdownTimer.pending = null;
        clearEffects();
        for (int i = 0; i < 1; i++) {
            tileSheets[0] = null;
            Layer.clearLayer(0);
        }
        tileSheets = null;
        tileAttributes = null;
        if (spriteBanks != null) {
            for (int i = 0; i < spriteBanks[0].length; i++) {
                // entry 2 of bank 0 is kept loaded
                if (i != 2) {
                    clearCacheEntry(0, i);
                }
            }
        }
        TextRenderer[] bank = spriteBanks[2];
        cachedResource = null;
        bank[0] = null;
    }

    private static void clearLists() {
        type5Templates.removeAllElements();
        type13Templates.removeAllElements();
        type100Templates.removeAllElements();
        type104Templates.removeAllElements();
        type21Templates.removeAllElements();
        type18Templates.removeAllElements();
        type20Templates.removeAllElements();
        type12Templates.removeAllElements();
        type9Templates.removeAllElements();
        type28Templates.removeAllElements();
        type26Templates.removeAllElements();
        type33Templates.removeAllElements();
        focusObject = null;
        type102Template = null;
        bankSprite = null;
        backgroundRef = null;
        type19Template = null;
        clearEffects();
    }

    // Stops the screen effect and its blinking.
    private static void clearEffects() {
        effectType = 0;
        blinking = false;
    }

    public static void setScreenState(int state, int argA, int argB) {
        currentScreen = state;
        overlayParam = argA;
        overlayItem = argB;
        overlayPos = 0;
        // Every state change resets transition to 0. State 2 then sets it to 160, which drawIris
        // uses as the starting radius.
        switch (currentScreen) {
            case 0:
                GameBase.resetFrameClock();
                clearInput();
                hudGroup = 4;
                switch (pendingAction) {
                    case 1:
                        setPaused(false);
                        // The encounters were not there at load, and setPaused froze them: they
                        // go, so new ones come again.
                        for (int i = 0; i < spawnedActors.size(); i++) {
                            Actor vehicle = (Actor) spawnedActors.elementAt(i);
                            if (vehicle.source != null) {
                                vehicle.source.setDestroyed(true);
                            }
                            vehicle.setDestroyed(true);
                        }
                        spawnedActors.removeAllElements();
                        if (!loadState()) {
                            updateObjects(sprites, layerCount);
                            return;
                        }
                        break;
                    case 2:
                        {
                            startMode(4, -1);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 1:
                confirmed = false;
                player.setAction(18);
                activeUnit = null;
                // On the player's turn the player is the active unit. Otherwise it is the first
                // field Assets on the current team, and only then is the selection updated.
                if (isPlayerTurn()) {
                    activeUnit = player;
                }
                if (activeUnit == null) {
                    for (int i = 0; i < drawQueueSize; i++) {
                        Assets unit;
                        if (drawQueue[i] instanceof Assets && (unit = (Assets) drawQueue[i]).getTeam() == team) {
                            activeUnit = unit;
                        }
                        if (activeUnit != null) {
                            break;
                        }
                    }
                    updateSelection();
                }
                beginTextReveal(0, overlayParam, 270, 60, true);
                dialogBoxGroup = isPlayerTurn() ? 15 : 14;
                return;
            case 2:
                overlayPos = 160;
                return;
            // State 4 zeroes overlayParam and then falls through to show the same message as state 5.
            case 4:
                overlayParam = 0;
            case 5:
                beginTextReveal(0, overlayItem, 240, 160, true);
                return;
            case 7:
                {
                    Actor selected;
                    if ((selected = CountdownTimer.selectedActor) != null) {
                        setScriptValue(10, 4, 3, selected.home.getIndex());
                        selected.setSelected(false);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    setFontPalette(1, 1);
                    firstOptionLabel = getString(overlayParam);
                    secondOptionLabel = getString(overlayItem);
                    textPos2 = 0;
                    return;
                }
            case 9:
                cheatStates[0] = cheatMoney ? 1 : 0;
                cheatStates[1] = cheatFlagA ? 1 : 0;
                cheatStates[2] = cheatInvincible ? 1 : 0;
                cheatStates[3] = cheatShowGrid ? 1 : 0;
                cheatStates[4] = cheatFlagB ? 1 : 0;
                cheatStates[5] = cheatSave ? 1 : 0;
                cheatStates[6] = cheatFlagC ? 1 : 0;
                cheatStates[7] = cheatAdvance ? 1 : 0;
                cheatStates[8] = cheatWarp ? 1 : 0;
                cheatStates[9] = cheatFlagD ? 1 : 0;
                cheatStates[10] = cheatProfiler ? 1 : 0;
                // Option 11 is always shown as 0. cheatStates needs at least 13 entries.
                cheatStates[11] = 0;
                cheatStates[12] = cheatLastLevel ? 1 : 0;
                debugCursor = 0;
                return;
            case 10:
                ((Assets) getSpriteAt(overlayParam)).command(overlayItem, 10);
                return;
            case 11:
                startFadeOut(overlayItem);
                // The panel is kept open only when argA is 1.
                if (argA == 1) {
                    keepPanel = true;
                    return;
                }
                break;
            case 12:
                startFadeIn(overlayItem);
                return;
            case 14:
                aimRoundArg = overlayParam;
                setAimPhase(0);
                return;
            case 16:
                if (pendingScene != 0) {
                    hudGroup = 21;
                    textPos2 = 0;
                    columnCount = 2;
                    rowCount = 2;
                    scrollStep = 1;
                    textDelay = 10;
                }
                return;
            case 17:
                // Both coordinates are shifted left by 8, so 3 becomes 768.
                cameraX = argA << 8;
                cameraY = argB << 8;
                setSoftKeys(-1, 2);
                return;
            case 20:
                resultTimer = 0;
                playResultSound = true;
                return;
            case 18:
                splashAnim = null;
                splashTextId = overlayParam;
                beginTextReveal(0, splashTextId, 240, 160, false);
                return;
            case 19:
                splashAnim = null;
                // overlayParam 16 means no popup. Any other value picks the sprite bank, and
                // overlayItem picks the animation.
                if (overlayParam != 16) {
                    (splashAnim = new Layer(spriteBanks[1][overlayParam], 0, 0)).setAnimation(overlayItem, -1);
                    splashAnim.setPosition(160, 120);
                    return;
                }
                break;
            case 21:
                lastChoice = -1;
                overlayPos = 0;
                setPath("/6");
                forceReload = true;
                overlayParam = 36;
                skipping = false;
                setSoftKeys(-1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * True when the team on turn is the player's.
     */
    private static boolean isPlayerTurn() {
        return team == player.getTeam();
    }

    /**
     * The unit of the other team that has the turn is selected: the arrow is placed over it and
     * shows for MESSAGE_TIME frames.
     */
    private static void updateSelection() {
        bannerTicks = Callback.MESSAGE_TIME;
        updateFocusArrow();
    }

    // Iris transition: everything outside a circle of the current radius is painted black.
    private static void drawIris(Graphics graphics) {
        int centerX;
        int centerY;
        if (overlayParam > 0) {
            Layer2 target;
            centerX = ((target = getSpriteAt(overlayParam)).posX >> 8) - cameraX;
            centerY = (target.posY >> 8) - cameraY;
        } else {
            centerX = 160;
            centerY = 120;
        }
        // A negative transition is clamped to zero. With radius zero no rings are drawn and the
        // rectangles below cover the whole screen.
        int radius = Math.max(overlayPos, 0);
        // This is about 0.59 of the radius, so radius 100 gives 58. The four triangles fill the
        // square's corners next to the circle.
        int corner = radius * 150 >> 8;
        graphics.setColor(-16777216);
        // Rings run from the radius out to about 1.08 times it, so radius 100 draws rings 100 to
        // 107 here and up to 108 in the next two loops.
        for (int ring = radius; ring < radius * 277 >> 8; ring++) {
            graphics.drawArc(centerX - ring, centerY - ring, ring * 2, ring * 2, 0, 360);
        }
        // The rings are drawn again one pixel left and then one pixel right so the gaps between
        // neighbouring arcs get filled.
        for (int ring = radius; ring <= radius * 277 >> 8; ring++) {
            graphics.drawArc(centerX - ring - 1, centerY - ring, ring * 2, ring * 2, 0, 360);
        }
        for (int ring = radius; ring <= radius * 277 >> 8; ring++) {
            graphics.drawArc(centerX - ring + 1, centerY - ring, ring * 2, ring * 2, 0, 360);
        }
        graphics.fillTriangle(centerX + radius - corner, centerY - radius, centerX + radius, centerY - radius, centerX + radius, centerY - radius + corner);
        graphics.fillTriangle(centerX + radius - corner, centerY + radius, centerX + radius, centerY + radius, centerX + radius, centerY + radius - corner);
        graphics.fillTriangle(centerX - radius + corner, centerY + radius, centerX - radius, centerY + radius, centerX - radius, centerY + radius - corner);
        graphics.fillTriangle(centerX - radius + corner, centerY - radius, centerX - radius, centerY - radius, centerX - radius, centerY - radius + corner);
        // These four rectangles black out everything outside the circle's bounding square.
        // Overlapping or oversized widths are harmless overdraw.
        if (centerY - radius > 0) {
            GameBase.fillRect(graphics, 0, 0, Callback.SCREEN_WIDTH, centerY - radius);
        }
        if (centerX - radius > 0) {
            GameBase.fillRect(graphics, 0, 0, centerX - radius, 240);
        }
        if (Callback.SCREEN_WIDTH - centerX + radius > 0) {
            GameBase.fillRect(graphics, centerX + radius, 0, Callback.SCREEN_WIDTH - centerX + radius, 240);
        }
        if (240 - centerY + radius > 0) {
            GameBase.fillRect(graphics, 0, centerY + radius, Callback.SCREEN_WIDTH, 240 - centerY + radius);
        }
    }

    private static void setCursorMode(int kind, int mode) {
        // Only kind 2 changes the cursor mode. Other kinds are ignored.
        switch (kind) {
            case 2:
                cursorMode = mode;
                break;
            default:
                break;
        }
    }

    static void setObjectFlagById(int id, int flagBit, boolean on) {
        setObjectFlag(getSpriteAt(id), flagBit, on);
    }

    static void setObjectFlag(Layer2 object, int flagBit, boolean on) {
        // A missing object is ignored, so setObjectFlagById accepts ids that do not resolve.
        if (object == null) {
            return;
        }
        object.applyFlag(flagBit, on);
    }

    private static void startDialog(int id, boolean first) {
        messageTextId = id;
        beginTextReveal(0, messageTextId, 240, 160, false);
        messageTimer = Callback.MESSAGE_TIME;
        // The first dialog uses fade animation 0, and any later dialog uses animation 1.
        if (first) {
            hudImage.play(0, 1, true);
        } else {
            hudImage.play(1, 1, true);
        }
        hudImage.setPosition(160, 120);
        Layer.stopChannel(0);
        playTrack(6, false);
    }

    /**
     * Only Actors of type 22 can start a chain. chainLoop is set even when the command is 1, which
     * stops the chain.
     */
    static void startChain(Layer2 object, int command, int length, int mode) {
        if (object instanceof Actor && object.type == 22) {
            Actor actor = (Actor) object;
            chainLoop = mode == 1;
            if (command == 1) {
                stopChain();
                return;
            }
            chainHead = actor;
            chainIndex = 0;
            // If no positive length is given, the length is counted by walking the next links from
            // the head.
            if (length > 0) {
                chainLength = length;
            } else {
                for (; actor != null; actor = actor.next) {
                    chainLength++;
                }
            }
            chainHead.waitTime = 1000;
        }
    }

    /**
     * Flags every actor in the chain and stops it moving, then clears all chain state.
     */
    static void stopChain() {
        for (Actor actor = chainHead; actor != null; actor = actor.next) {
            actor.setFlag(8);
            actor.setMoving(false);
        }
        chainIndex = 0;
        chainLength = 0;
        activeDialog = null;
        chainHead = null;
    }

    private static void firePendingTrigger() {
        // With operator precedence this fires in two cases: a trigger is pending and no level is
        // set for it, or its level equals level. Both fields then go back to -1.
        if (triggerItemId != -1 && triggerLevel == -1 || triggerLevel == level) {
            Item.activate(-1, triggerItemId);
            triggerItemId = -1;
            triggerLevel = -1;
        }
    }

    static void setHighlight(Layer2 object, int value) {
        // Objects that are not Units are ignored. Only value 1 turns the highlight on.
        if (object instanceof Assets) {
            ((Assets) object).setHighlighted(value == 1);
        }
    }

    private static void activateItem(int id) {
        Item item;
        // Only available items in state -1, 1 or 6 are activated, and states 1 and 6 are reset to
        // -1.
        if ((item = Item.findItem(id)) != null && item.isAvailable() && (item.state == -1 || item.state == 1 || item.state == 6)) {
            if (item.state == 6 || item.state == 1) {
                item.state = -1;
            }
            // Items already in the list are ignored, so itemsChanged is set only for a new entry.
            if (!actionList.contains(item)) {
                actionList.addElement(item);
                Layer2 object;
                if ((object = getSpriteAt(item.attributes[5])) != null) {
                    // The object linked by attributes[5] is flagged and disabled while the item is
                    // active.
                    object.setFlag(268435456);
                    object.setEnabled(false);
                }
                itemsChanged = true;
            }
        }
    }

    private static void setFlashHint(int id, int param) {
        // Zero or negative ids clear the event.
        if (id <= 0) {
            flashTextId = -1;
            return;
        }
        flashTicks = Callback.MESSAGE_TIME;
        flashTextId = id;
        hintIconFrame = param;
        if (id == 6084) {
            queueSound(1, 52, false);
        }
    }

    private static void changeArea(int area) {
        // Re-entering the current area does nothing. Otherwise screen state 21 is entered and
        // layer 0 is refreshed.
        if (area == areaId) {
            return;
        }
        areaId = area;
        setScreenState(21, 0, 0);
        Layer.refresh(0);
    }

    private static void releasePlayer() {
        CountdownTimer.busy = false;
        Item.locked = false;
        player.setReady(true);
        player.actionTarget = null;
    }

    static void finishItems(boolean force) {
        // Unless forced, items are not finished while a chain is still running.
        if (!force && chainHead != null && chainIndex < chainLength) {
            return;
        }
        Item[] list = entities;
        for (int i = 0; i < list.length; i++) {
            if (Item.isValid(list[i])) {
                list[i].finish();
            }
        }
    }

    private static void drawObjects(Graphics graphics, int x, int y, int width, int height) {
        Layer2 owner = mainOwner();
        // The focused item is only drawn while a timer mode is active. Once it is no longer busy,
        // its flag 8 is cleared so it shows again.
        if (timerMode > 0 && focusedItem != null && !focusedItem.hasFlag(8)) {
            drawSpriteHint(graphics, focusedItem, x, y, width, height, owner);
        }
        if (focusedItem != null && focusedItem.hasFlag(8) && !focusedItem.isBusy() && timerMode > 0) {
            focusedItem.removeFlag(8);
        }
        if (leftItem != null && !leftItem.hasFlag(8)) {
            drawSpriteHint(graphics, leftItem, x, y, width, height, owner);
        }
        if (rightItem != null && !rightItem.hasFlag(8)) {
            drawSpriteHint(graphics, rightItem, x, y, width, height, owner);
        }
        if (bottomItem != null && !bottomItem.hasFlag(8)) {
            drawSpriteHint(graphics, bottomItem, x, y, width, height, owner);
        }
        for (int i = 0; i < itemOwners.size(); i++) {
            Layer2 object;
            // Because of operator precedence, the four item slots are drawn here whatever their
            // flags. This may draw them a second time. Any other object with flag 65536 and
            // without flag 8 is cast to Actor before its type is checked, so such objects must be
            // Actors.
            if ((object = (Layer2) itemOwners.elementAt(i)).hasFlag(65536) && !object.hasFlag(8)
                    && (((Actor) object).script != null || object.type != 3 && object.type != 19) || object == focusedItem
                    || object == leftItem || object == rightItem || object == bottomItem) {
                drawSpriteHint(graphics, object, x, y, width, height, owner);
            }
        }
        // The player is drawn last so it lands on top of everything else.
        drawSpriteHint(graphics, player, x, y, width, height, owner);
    }

    private static boolean hasReadyItem() {
        for (int i = 0; i < itemCount; i++) {
            Item item;
            // An item counts as ready when its attributes[22] is 0, 1 or 3 and its state is 1.
            if (((item = items[i]).attributes[22] == 1 || item.attributes[22] == 3 || item.attributes[22] == 0) && item.state == 1) {
                return true;
            }
        }
        return false;
    }

    static Layer2 mainOwner() {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && i != 2) {
                return entities[i].owner;
            }
        }
        return null;
    }

    static Layer2 partnerOwner() {
        if (entities[2] != null) {
            return entities[2].owner;
        }
        return null;
    }

	/**
	 * Draws a hint icon for one sprite inside a minimap-like span of spanWidth by spanHeight; the
	 * checks run in order and the first match picks the frame. The focused, right, left and bottom
	 * items take fixed frames before any attribute test.
	 */
	private static void drawSpriteHint(Graphics graphics,
			Layer2 sprite,
			int offX,
			int offY,
			int spanWidth,
			int spanHeight,
			Layer2 owner) {
		int tileX,
		        tileY;

		tileX = sprite.posX / minimapScaleX;
		tileY = sprite.posY / minimapScaleY;

		int frame = -1;
		Item item = null;

		if (sprite == focusedItem)
			frame = 40;
		else if (sprite == rightItem)
			frame = 42;
		else if (sprite == leftItem)
			frame = 41;
		else if (sprite == bottomItem)
			frame = 324;
		else if ((item = ((Actor) sprite).item) != null
				&& item.attributes[22] == 2) {
			frame = spriteBanks[1][4].frameOf(111, 0);
			addArrow(72, (Actor) sprite, item);
		} else if (sprite.type == 22) {
			frame = spriteBanks[1][4].frameOf(108, 0);
			addArrow(123, (Actor) sprite, item);
		} else if (sprite.type == 2)
			frame = 12;
		else if (item != null && item.attributes[1] == 22 && sprite.type == 5) {
			if (player.groupReference != null
					&& sprite.groupId != player.groupReference.groupId)
				frame = spriteBanks[1][4].frameOf(110, 0);
		} else if (item != null && item.attributes[1] == 23) {
			if (sprite.type == 9) {
				if (((Assets) sprite).state != 7
						&& ((Assets) sprite).state != 17) {
					if (item.attributes[24] == sprite.groupId)
						frame = spriteBanks[1][4].frameOf(138, 0);
					else {
						frame = spriteBanks[1][4].frameOf(110, 0);
					}
				}
			} else if (sprite.type == 19) {
				int kind =
				        -1;
				// The kind comes from the brain when it has one, and from attributes[3] when there
				// is no brain or it reports -1.
				if (((Actor) sprite).brain != null)
					kind = ((Actor) sprite).brain.getKind();
				if (kind == -1)
					kind = sprite.attributes[3];

				switch (kind) {
					case 57:
						frame = spriteBanks[1][4].frameOf(106, 0);
						break;
					case 112:
						frame = spriteBanks[1][4].frameOf(101, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 113:
						frame = spriteBanks[1][4].frameOf(102, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 114:
						frame = spriteBanks[1][4].frameOf(103, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 115:
					case 116:
					case 117:
					case 118:
						frame = spriteBanks[1][4].frameOf(108, 0);
						addArrow(123, (Actor) sprite, item);
						break;
					default:
						break;
				}
			}
		} else if (item != null && (activeDialog == null
				|| activeDialog.hasFlag(8))) {
			if (sprite.type == 9) {
				if (((Assets) sprite).state != 7
						&& ((Assets) sprite).state != 17) {
					if (item.attributes[24] == sprite.groupId)
						frame = spriteBanks[1][4].frameOf(138, 0);
					else {
						frame = spriteBanks[1][4].frameOf(110, 0);
					}
					addArrow(64, (Actor) sprite, item);
				}
			} else if (sprite.type == 7) {
				frame = spriteBanks[1][4].frameOf(109, 0);
				addArrow(68, (Actor) sprite, item);
			} else if (sprite.type == 19) {
				int kind =
				        -1;
				if (((Actor) sprite).brain != null)
					kind = ((Actor) sprite).brain.getKind();
				if (kind == -1)
					kind = sprite.attributes[3];

				switch (kind) {
					case 57:
						frame = spriteBanks[1][4].frameOf(106, 0);
						break;
					case 112:
						frame = spriteBanks[1][4].frameOf(101, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 113:
						frame = spriteBanks[1][4].frameOf(102, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 114:
						frame = spriteBanks[1][4].frameOf(103, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 115:
					case 116:
					case 117:
					case 118:
						frame = spriteBanks[1][4].frameOf(108, 0);
						addArrow(123, (Actor) sprite, item);
						break;
					default:
						break;
				}
			} else {
				frame = spriteBanks[1][4].frameOf(108, 0);
				if (item.attributes[1] == 19)
					addArrow(123, (Actor) sprite, item);
			}
		}

		// A frame of -1 means no case matched, so this sprite gets no hint.
		if (frame == -1)
			return;

		// Positions are fixed point with 8 fractional bits. 8192 is 32 pixels, and the origin is
		// clamped to [0, (minimapWidth - 64) << 8].
		final int startx = clamp(cameraX / minimapScaleX - 8192, 0,
				((minimapWidth - 64) << 8));
		final int starty = clamp(cameraY / minimapScaleY - 8192, 0,
				((minimapHeight - 64) << 8));

		final int dx = scaleOf(spanWidth);
		final int dy = scaleOf(spanHeight);

		final int px = startx + dx / 2;
		final int py = starty + dy / 2;

		int drawX = 0, drawY = 0;
		boolean pinned = false;

		// pin the hint to the edge of the span that the line to the sprite crosses
		if (segmentsCross(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8), (starty >> 8), (startx >> 8),
				(starty >> 8) + spanHeight - 1) == 1) {
			drawX = 1;
			drawY = baseY - (((starty) >> 8));
			pinned = true;
		} else if (segmentsCross(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8), (starty >> 8) + spanHeight - 1,
				(startx >> 8) + spanWidth, (starty >> 8) + spanHeight - 1) == 1) {
			drawX = baseX - (((startx) >> 8));
			drawY = baseY - (((starty) >> 8));
			pinned = true;
		} else if (segmentsCross(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8) + spanWidth, (starty >> 8),
				(startx >> 8) + spanWidth,
				(starty >> 8) + spanHeight - 1) == 1) {
			drawX = baseX - (((startx) >> 8)) - 1;
			drawY = baseY - (((starty) >> 8));
			pinned = true;
		} else if (segmentsCross(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8), (starty >> 8), (startx >> 8) + spanWidth,
				(starty >> 8)) == 1) {
			drawX = baseX - (((startx) >> 8));
			drawY = baseY - (((starty) >> 8)) + 3;
			pinned = true;
		}

		// When no span edge is crossed, the hint is drawn at the sprite's own scaled position
		// instead.
		TextRenderer bank = spriteBanks[1][4];

		if (pinned)
			bank.drawFrame(graphics, frame,
					(drawX + 4) + ((startx) >> 8) - offX,
					(drawY + 160) + ((starty) >> 8) - offY, 0);
		else
			bank.drawFrame(graphics, frame,
					4 + (sprite.posX >> 8) / minimapScaleX - offX,
					160 + (sprite.posY >> 8) / minimapScaleY - offY, 0);

	}

	// A span of the minimap in pixels, in the 8.8 fixed point of startx and starty.
	private static int scaleOf(int span) {
		return span << 8;
	}

	/**
	 * Returns 1 when segment (x1, y1)-(x2, y2) crosses segment (x3, y3)-(x4, y4), ends included,
	 * and leaves the crossing point in baseX and baseY, where the callers read it. Parallel
	 * segments never cross.
	 */
	private static int segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long dx = x2 - x1;
		long dy = y2 - y1;
		long ex = x4 - x3;
		long ey = y4 - y3;
		long d = dx * ey - dy * ex;
		if (d == 0) {
			return 0;
		}
		// t places the crossing on the first segment and u on the second, both as a fraction of d.
		long t = (x3 - x1) * ey - (y3 - y1) * ex;
		long u = (x3 - x1) * dy - (y3 - y1) * dx;
		if (d < 0) {
			d = -d;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > d || u < 0 || u > d) {
			return 0;
		}
		baseX = (int) (x1 + dx * t / d);
		baseY = (int) (y1 + dy * t / d);
		return 1;
	}

	/**
	 * firstDrawnCol, lastDrawnCol, firstDrawnRow and lastDrawnRow hold the columns and rows drawn
	 * so far. Only newly exposed columns and rows are redrawn. For example, with stepW 16,
	 * minimapViewW 176 and xa 40, the columns run from 2 to (40 + 175) / 16 = 13.
	 */
	private static void scrollMinimap(int xa, int ya) {
		minimapViewX = xa > 0 ? xa : 0;
		minimapViewY = ya > 0 ? ya : 0;
		int firstCol = (xa > 0 ? xa : 0) / stepW;
		int lastCol = ((xa > 0 ? xa : 0) + minimapViewW - 1) / stepW;
		int firstRow = (ya > 0 ? ya : 0) / stepH;
		int lastRow = ((ya > 0 ? ya : 0) + minimapViewH - 1) / stepH;
		// If the new range shares no cell with the old one, the cursor is reset so the whole range
		// counts as new.
		if (firstDrawnCol > lastCol || lastDrawnCol < firstCol || firstDrawnRow > lastRow
				|| lastDrawnRow < firstRow) {
			firstDrawnCol = -1;
			lastDrawnCol = -1;
			firstDrawnRow = -1;
			lastDrawnRow = -1;
		}
		if (firstCol < firstDrawnCol) {
			for (int col = firstCol; col < firstDrawnCol; col++) {
				redrawColumn(col, firstRow, lastRow);
			}
		} else if (lastCol > lastDrawnCol) {
			for (int col = lastDrawnCol + 1; col <= lastCol; col++) {
				redrawColumn(col, firstRow, lastRow);
			}
		}
		if (firstRow < firstDrawnRow) {
			for (int row = firstRow; row < firstDrawnRow; row++) {
				redrawRow(row, firstCol, lastCol);
			}
		} else if (lastRow > lastDrawnRow) {
			for (int row = lastDrawnRow + 1; row <= lastRow; row++) {
				redrawRow(row, firstCol, lastCol);
			}
		}
		firstDrawnCol = firstCol;
		lastDrawnCol = lastCol;
		firstDrawnRow = firstRow;
		lastDrawnRow = lastRow;
	}

	/**
	 * The buffer wraps in both directions. A span that runs past the right edge is drawn in two
	 * pieces. For example, with bufWidth 256, columns 224..272 become 224..256 and 0..32, and the
	 * second piece starts at map x 256.
	 */
	private static void redrawRow(int row, int firstCol, int lastCol) {
		row *= stepH;
		firstCol *= stepW;
		lastCol *= stepW;
		int bufY = row % bufHeight;
		int startX = firstCol % bufWidth;
		int endX = lastCol % bufWidth;
		// Equal start and end also take the split path below.
		if (startX < endX) {
			drawMapTile(bufferGraphics, startX, bufY, endX - startX + stepW, stepH, firstCol,
					row);
			return;
		} else {
			drawMapTile(bufferGraphics, startX, bufY, bufWidth - startX, stepH, firstCol,
					row);
			drawMapTile(bufferGraphics, 0, bufY, endX + stepW, stepH, firstCol
					+ bufWidth - startX, row);
			return;
		}
	}

	private static void redrawColumn(int col, int firstRow, int lastRow) {
		col *= stepW;
		firstRow *= stepH;
		lastRow *= stepH;
		int bufX = col % bufWidth;
		int startY = firstRow % bufHeight;
		int endY = lastRow % bufHeight;
		if (startY < endY) {
			drawMapTile(bufferGraphics, bufX, startY, stepW, endY - startY + stepH, col,
					firstRow);
			return;
		} else {
			drawMapTile(bufferGraphics, bufX, startY, stepW, bufHeight - startY, col,
					firstRow);
			drawMapTile(bufferGraphics, bufX, 0, stepW, endY + stepH, col, firstRow
					+ bufHeight - startY);
			return;
		}
	}

	private static void drawMapTile(Graphics graphics, int clipX, int clipY,
			int clipW, int clipH, int mapX, int mapY) {
		// The cell is filled with colorValue before the map image is drawn, so areas the image
		// leaves uncovered are not left stale.
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.setColor(colorValue);
		graphics.fillRect(clipX, clipY, clipW, clipH);
		int yShift = 0;
		// On level 7 the map image is drawn 7 pixels lower.
		if (level == 7)
			yShift = -7;
		minimapSheet.drawFrame(graphics, 0, -(mapX / bufWidth) * bufWidth,
				-(mapY / bufHeight) * bufHeight - yShift, 0);
	}

	/**
	 * Records one off-screen target in the next of at most 15 slots. The counter advances even
	 * when no edge is found, and that slot's layer is then null.
	 */
	private static void addArrow(int iconBase, Actor actor, Item item) {

		if (arrowCount < 0 || arrowCount >= 15
				|| actor == null)
			return;

		short kind = -1;
		short typeId = -1;

		if (item != null) {
			kind = item.attributes[22];
			typeId = item.attributes[1];
		}

		// Type 9 actors get no arrow for item types 0, 1 or 21.
		if ((typeId == 1 || typeId == 0
				|| typeId == 21)
				&& (actor instanceof Actor && actor.type == 9))
			return;

		// only one arrow per kind
		for (int slot = 0; slot < arrowCount; slot++)
			if (arrowKinds[slot] == (byte) kind
					&& (typeId != 1 && typeId != 0
							&& typeId != 21))
				return;

		// While a slot is active, only kinds 0 and 1 are accepted.
		if (hasReadyItem() && kind != 0 && kind != 1)
			return;


		arrowTargetX[arrowCount] = actor.posX;
		arrowTargetY[arrowCount] = actor.posY;
		arrowKinds[arrowCount] = (byte) kind;

		// The probe point starts 160 pixels right of the camera, in 1/256-pixel units like the
		// target.
		int probeX = cameraX + (Callback.SCREEN_WIDTH << 8) / 2;
		int probeY = cameraY + 24448;
		int px = 0, py = 0, dir = -1;

		// find the screen edge crossed by the line from the view centre to the target
		if (segmentsCross(probeX >> 8, probeY >> 8, actor.posX >> 8,
				actor.posY >> 8, (cameraX >> 8) + 10, (cameraY >> 8) + 38,
				(cameraX >> 8) + 10, (cameraY >> 8)
						+ getViewHeight() - 36) == 1) {

			px = 1;
			// Negative camera values are shifted as magnitudes, so they round toward zero rather
			// than toward minus infinity.
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			// The values below are the label anchor bits for drawArrowLabels: 6 puts the
			// label right of the arrow, 10 left, 17 below and 33 above.
			arrowLabelAnchors[arrowCount] = 6;
			dir = 3;
			if (py > 220)
				px = 70;
		} else if (segmentsCross(probeX >> 8, probeY >> 8, actor.posX >> 8,
				actor.posY >> 8, (cameraX >> 8) + 10, (cameraY >> 8)
						+ getViewHeight()
						- 36, (cameraX >> 8) + getViewWidth() - 10, (cameraY >> 8)
						+ getViewHeight() - 36) == 1) {

			px = baseX - ((cameraX < 0 ? -(-cameraX >> 8) : cameraX >> 8));
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			dir = 0;
			arrowLabelAnchors[arrowCount] = 33;
			if (px < 78)
				py = 225;
		} else if (segmentsCross(probeX >> 8, probeY >> 8, actor.posX >> 8,
				actor.posY >> 8, (cameraX >> 8) + Callback.SCREEN_WIDTH - 10, (cameraY >> 8) + 38,
				(cameraX >> 8) + Callback.SCREEN_WIDTH - 10,
				(cameraY >> 8) + 240 - 36) == 1) {

			px = baseX
					- ((cameraX < 0 ? -(-cameraX >> 8) : cameraX >> 8)) - 1;
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			dir = 2;
			arrowLabelAnchors[arrowCount] = 10;
		} else if (segmentsCross(probeX >> 8, probeY >> 8, actor.posX >> 8,
				actor.posY >> 8, (cameraX >> 8) + 10, (cameraY >> 8) + 38,
				(cameraX >> 8) + getViewWidth() - 10,
				(cameraY >> 8) + 38) == 1) {
			px = baseX - ((cameraX < 0 ? -(-cameraX >> 8) : cameraX >> 8));
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			dir = 1;
			arrowLabelAnchors[arrowCount] = 17;
		}

		if (dir > -1) {
			if (arrowLayers[arrowCount] == null)
				arrowLayers[arrowCount] = new Layer(spriteBanks[1][4], 0, 0);
			arrowLayers[arrowCount].setAnimation(iconBase + dir, -1);
			arrowLayers[arrowCount].setPosition(px, py);
			arrowX[arrowCount] = px;
			arrowY[arrowCount] = py;
		} else {
			// A null layer here ends the label pass in drawArrowLabels, so later slots are not
			// labelled.
			arrowLayers[arrowCount] = null;
		}

		Tile target = actor;

		if (activeDialog != null && !activeDialog.hasFlag(8))
			target = activeDialog;

		if (target instanceof Actor) {
			// arrowHidden is set when the target's cells are not clear of viewRect. Labels
			// are drawn only for such slots.
			if (!intersects(target.getRect(),
					viewRect)) {
				arrowHidden[arrowCount] = true;
			} else {
				if (kind == 0 || kind == 1) {
					if (leftHandler == null)
						leftHandler = new Layer(spriteBanks[1][6], 0, 0);
					leftHandler.setPosition(0 - cameraX >> 8, 0
							- cameraY >> 8);
					leftHandler.setAnimation(6, -1);
				} else {
					if (rightHandler == null)
						rightHandler = new Layer(spriteBanks[1][6], 0, 0);
					rightHandler
							.setPosition(0 - cameraX >> 8, 0 - cameraY >> 8);
					rightHandler.setAnimation(6, -1);
				}
				arrowHidden[arrowCount] = false;
			}
		}

		arrowCount++;
	}

	private static void drawArrowLabels() {
		// The pass stops at the first slot without a layer.
		for (int index = 0; index < arrowCount; index++) {
			if (arrowLayers[index] == null)
				break;
			if (arrowHidden[index]) {
				arrowLayers[index].setAnimSpeed(1);
				arrowLayers[index].update();
				arrowLayers[index].paint();
				if ((entities[0] == null || entities[0].attributes[1] != 1)
						&& !hasReadyItem()) {
					Layer arrow = arrowLayers[index];
					int x = arrowX[index];
					int y = arrowY[index];
					int tx = arrowTargetX[index];
					int ty = arrowTargetY[index];
					int flags = arrowLabelAnchors[index];

					// distance to the target in tenths of a metre
					int distance = player.distanceTo(tx, ty) / 2 >> 8;

					if (arrow != null) {
						TextRenderer bank = arrow.getSheet();
						int frameIndex = bank
								.frameOf(arrow.getAnimation(), arrow.currentFrame());
						int gapY = 4 + bank.getFrameHeight(frameIndex);
						int gapX = 4 + bank.getFrameWidth(frameIndex);

						fonts[0].setPalette(0);

						String distanceText;

						if (distance > 500)
							distanceText = getString(190);
						else
							distanceText = "" + formatNumber(distance / 10, 0) + "."
									+ formatNumber(distance % 10, 0) + " m";

						fonts[0].measure(distanceText);

						int labelWidth = 2 + TextRenderer.lastWidth;
						// The anchor bits pick the side. 4 puts the label right of the arrow, 8
						// left, 0x10 below, and anything else above.
						if ((flags & 4) != 0)
							fonts[0].drawText(GameBase.graphics, distanceText, x
									+ gapX, y, flags);
						else if ((flags & 8) != 0)
							fonts[0].drawText(GameBase.graphics, distanceText, x - gapX,
									y, flags);
						else if ((flags & 0x10) != 0) {
							// The x position is clamped so a centred label stays within the
							// 320-pixel screen.
							int clamped = Math.min(Math.max(x, labelWidth / 2), Callback.SCREEN_WIDTH - labelWidth / 2);
							fonts[0].drawText(
									GameBase.graphics,
									distanceText,
									clamped < labelWidth / 2 ? Callback.SCREEN_WIDTH - labelWidth / 2 : clamped > Callback.SCREEN_WIDTH
											- labelWidth / 2 ? labelWidth / 2 : clamped, y
											+ gapY, flags);
						} else {
							int clamped =
									Math.min(Math.max(x, labelWidth / 2),
											Callback.SCREEN_WIDTH - labelWidth / 2);
							fonts[0].drawText(GameBase.graphics, distanceText, clamped, y
									- gapY, flags);
						}
					}
				}
			}
		}
		// The arrows are laid out again on the next pass.
		arrowCount = 0;
	}

	/**
	 * Returns the first kind-3 area object without flag 8192 that lies outside the view, or
	 * null if there is none.
	 */
	private static Layer2 findSpawnPoint() {
		for (int index = 0; index < areaObjects.size(); index++) {
			Layer2 sprite = (Layer2) areaObjects.elementAt(index);
			if (sprite.hasKind(3)
					&& !sprite.hasFlag(8192))
				if (!containsPoint(sprite.posX, sprite.posY,
						viewRect))
					return sprite;
		}

		return null;
	}

	/**
	 * The cloned asset and a pooled empty actor are placed at the same point before they are
	 * attached.
	 */
	public static Assets createAssets(int x, int y) {
		Assets assets = (Assets) cloneSprite(findPooledSprite(20, 4));
		Actor actor = getPooledEmptySprite(1);
		assets.setPosition(x, y);
		actor.setPosition(x, y);
		assets.attach(actor);
		return assets;
	}

	private static void handleShopEvent(int event) {
		int itemIndex;
		switch (event) {
		case 1:
			setSoftKeys(-2, 2);
			prepareUnitSlots();
			firstShownRow = selectedRow = 0;

			if (shopMode == 1) {
				if (null == previewSprite) {
					previewSprite = new Layer(spriteBanks[0][2], 120, 240);
				}
				previewSprite.setAnimation(16, -1);
				previewSprite.setPosition(120 + 30, 120 + 50);
			}
			break;

		case 2:
			if (actionPending) {
				actionPending = false;
				actionStep = 1;
				actionResult = 0;
				if (actionMode == 1) {
					// In mode 0 an index of 0 means nothing was found, because findCurrentSlot
					// returns 0 when no row matches, so only mode 1 may buy slot 0.
					if ((itemIndex = findCurrentSlot()) > 0 || shopMode != 0) {
						// The price is taken from the coins first, and checkpoint then holds the
						// new balance.
						checkpoint = CountdownTimer.money -= getCost(shopMode, itemIndex);
						switch (shopMode) {
						default:
							break;
						case 0:
							if (itemIndex < 6) {
								player.addItem(itemIndex);
							} else {
								switch (itemIndex) {
								case 6:
									player.attributes[player.flagIndex()] |= 1 << itemIndex;
									if (null == player.effects[itemIndex]) {
										player.effects[itemIndex] = new short[2];
										player.effects[itemIndex][0] = 0;
										player.effects[itemIndex][1] = 0;
									}
									player.effects[itemIndex][0] += 15;
									// This cap keeps effects[i][0] + effects[i][1] at or under
									// 200: with [1] = 190 and [0] = 5, adding 15 gives 20, which
									// is cut to 10.
									player.effects[itemIndex][0] = (short) GameBase.min(200 - player.effects[itemIndex][1],
											player.effects[itemIndex][0]);

									break;
								case 7:
								case 8:
									player.attributes[player.flagIndex()] |= 1 << itemIndex;
									if (null == player.effects[itemIndex]) {
										player.effects[itemIndex] = new short[2];
										player.effects[itemIndex][0] = 0;
										player.effects[itemIndex][1] = 0;
									}
									player.effects[itemIndex][0] += 10;
									player.effects[itemIndex][0] = (short) GameBase.min(200 - player.effects[itemIndex][1],
											player.effects[itemIndex][0]);

									break;
								case 9:
								case 10:
								case 11:
									// items 9..11 raise effects 2..4; variant 5 maps item 9 to effect 5
									int effect = itemIndex - 7;
									if (player.variant == 5 && itemIndex == 9) {
										effect = 5;
									}
									if (null == player.effects[effect]) {
										player.effects[effect] = new short[2];
										player.effects[effect][0] = 0;
										player.effects[effect][1] = 0;
									}
									player.addEffect(effect, 20);

									break;
								default:
									break;
								}
							}
							break;

						case 1:
							variantBought = true;
							Layer2 selected;
							if (null != (selected = getSpriteAt(Layer2.selectedId)))
								startScene(selected.attributes[6] + itemIndex);
							break;
						}
						if (!canUse(shopMode, itemIndex)) {
							// A purchase can take the item off the list. If the selection now
							// points past the end, it goes back to the top.
							while (selectedRow >= countSlots(shopMode) && selectedRow > 0) {
								firstShownRow = selectedRow = 0;
							}
						}
					}
					storeGameState();
					writeRecordStore(true);
					if (shopMode == 1) requestState(19);
				}
			} else {
				setSoftKeys(-2, 2);
				if (isKeyPressed(18)) {
					if (leftKeyLabel != -1) {
						requestState(5);
					}
				} else {

					if (isKeyPressed(19)) {
						queueSound(1, 45, false);
						requestState(19);
					}
					if (isKeyPressed(11)) {
						
						queueSound(1, 47, false);
						itemIndex = findCurrentSlot();
						if (itemIndex <= 0 && shopMode == 0) {
							return;
						}
						if (!isUnlocked(shopMode, itemIndex)) {
							switch (itemIndex) {
							case 4:
								openDialog(213);
								break;
							case 5:
								openDialog(214);
								break;
							}

							dialogShown = true;
							setSoftKeys(0, -1);
						} else if (CountdownTimer.money < getCost(shopMode, itemIndex)) {
							openDialog(165);
							setSoftKeys(0, -1);
							dialogShown = true;
						} else {
							if (shopMode == 1 && CountdownTimer.activeUnit != null) {
								// In mode 1 the row that equals the active unit's attributes[20]
								// is refused, and the break leaves the key handler.
								if (CountdownTimer.activeUnit.attributes[20] == 0
										&& selectedRow == 0) {
									openDialog(210);
									setSoftKeys(0, 2);
									dialogShown = true;
									break;
								} else if (CountdownTimer.activeUnit.attributes[20] == 1
										&& selectedRow == 1) {
									openDialog(210);
									setSoftKeys(0, 2);
									dialogShown = true;
									break;
								} else if (CountdownTimer.activeUnit.attributes[20] == 2
										&& selectedRow == 2) {
									openDialog(210);
									setSoftKeys(0, 2);
									dialogShown = true;
									break;
								}
							}
							// confirmation question with the price
							String msg;
							// An item the player already owns gets a different opening phrase in
							// the question, and both forms end with the price.
							if (player.hasItem(findCurrentSlot()) && shopMode == 0 && itemIndex < 6)
								msg = getString(152) +
										" " + getString(154) + " " +
										getString(116) +
										GameBase.formatNumber(getCost(shopMode, findCurrentSlot()), 0) + "?";
							else {
								msg = getString(153) +
										" " + getString(154) + " " +
										getString(116) +
										GameBase.formatNumber(getCost(shopMode, findCurrentSlot()), 0) + "?";
							}

							openTextDialog(msg, 0, true);
							dialogShown = true;
							setSoftKeys(0, 2);

						}
					}
					if (isKeyPressed(8) || isKeyPressed(1)) {
						queueSound(1, 46, false);
						selectedRow--;
						if (firstShownRow > selectedRow)
							firstShownRow--;
						// Only moving up from row 0 reaches this branch. It wraps to the last row
						// and shows the last four rows: with 7 slots, firstShownRow becomes 3 and
						// selectedRow 6.
						if (firstShownRow < 0) {
							firstShownRow = countSlots(shopMode) - 4;
							if (firstShownRow < 0) firstShownRow = 0;

							selectedRow = countSlots(shopMode) - 1;

						}
					} else if (isKeyPressed(14) || isKeyPressed(2)) {
						queueSound(1, 46, false);
						selectedRow++;
						if (selectedRow >= countSlots(shopMode)) {
							firstShownRow = selectedRow = 0;
						}

						// Four rows are visible at a time, so the window scrolls once the
						// selection reaches firstShownRow + 4.
						if (selectedRow >= firstShownRow + 4) {
							firstShownRow++;

						}
					}
				}

			}
			break;
		case 3:
			runScreenScript(GameBase.graphics, 23);
			switch (shopMode) {
			case 0:
				hudSprites[1].drawFrame(GameBase.graphics, 3, 0, 0, 0);
				drawUpgradeList();
				break;
			case 1:
				hudSprites[1].drawFrame(GameBase.graphics, 4, 0, 0, 0);
				if (GameBase.keyReleased) previewSpeed = 0;
				// previewDistance counts up in steps of previewSpeed and wraps past 190, and releasing a key
				// stops it.
				if ((previewDistance += previewSpeed) > 190) previewDistance = 0;

				drawSelectionList();
				break;
			default:
				break;
			}
			drawAmountLabel(CountdownTimer.money, 10, -7);
			break;
		case 4:
			storeGameState();
			writeRecordStore(true);
			GameBase.resetFrameClock();
			break;
		}
	}

	private static void layoutHud() {
		// The bar is split between two tiles that always add up to 215: a budget of 100 gives 103
		// and 112, the same values set up in setAimPhase.
		int x = targetHealth * 103 / 100;
		setScriptValue(18, 8, 1, 215 - x);
		setScriptValue(18, 8, 3, x);
		// With the starting shotsLeft of 6 this gives 2, which matches the tile set at scene
		// start.
		setScriptValue(18, 11, 3, 8 - shotsLeft);
		
		aimSprite.steerCursor();
	}

	private static void setAimPhase(int scene) {
		switch (scene) {
		case 0:
			// The scene is built only after a teardown (-1) or on first use, so calling
			// setAimPhase(0) again keeps the current state.
			if (aimPhase == -1 || targetSheet == null) {
				for (int i = 0; i < entities.length; i++) {
					if (entities[i] != null && entities[i].attributes[1] == 18) {
						hero = (Assets) getSpriteAt(entities[i].attributes[24]);
					}
				}
				targetSheet = spriteBanks[1][9];
				int frame = targetSheet.frameOf(0, 0);
				targetSheet.computeBounds(aimBounds, frame, 170, 146, 3);
				expandRect(aimBounds, 40, 40);
				aimBounds[2] -= 30;
				aimBounds[3] -= 70;
				blockPoints = targetSheet.getPoints(frame);

				aimClock = Callback.START_TIME;
				shotsLeft = 6;
				
				targetHealth = 100;
				
				aimSprite = getPooledSprite(5);
				// Positions are in 8.8 fixed point, so 180 << 8 is pixel 180.
				aimSprite.setPosition(180 << 8, 196 << 8);
				// The grid has one row per possible enemy. drawMarkers reads 6 - shotsLeft rows,
				// so shotsLeft must stay between 0 and 6.
				shotMarks = new int[2*3][2];

				int pads = -1;
				if (hero != null) {
					int attributeIndex;
					switch(hero.type) {
					case 9:attributeIndex = 18;break;
					case 34:attributeIndex = 10;break;
					default: attributeIndex = 11;
					}
					pads = hero.attributes[attributeIndex];
				}
				if (pads != -1) setScriptValue(18, 13, 2, pads);

				setScriptValue(18, 8, 1, 112);
				setScriptValue(18, 8, 3, 103);

				setScriptValue(18, 11, 3, 2);
				Frame.select(18);
				
				layoutHud();
				
				hudGroup = 18;
			}

			if (currentScreen == 14 && isTimedMode() && unitSprites == null) {
				unitSprites = new Assets[10];
				for (int i = 0; i < 10; i++) {
					int template = GameBase.randomInt(0, 5);
					// Results 5 and 2 are turned into 1, so only templates 0, 1, 3 and 4 are made,
					// and 1 comes up more often.
					if (template == 5) template = 1;
					if (template == 2) template = 1;
					unitSprites[i] = (Assets) Frame.create(template);
					
					// Slots 0-2 face 0, slots 3-7 face 270 and slots 8-9 face 180, and applyAngle
					// must run after the angle is set.
					if (i < 3)
						unitSprites[i].angle = 0;
					else if (i < 8)
						unitSprites[i].angle = 270;
					else
						unitSprites[i].angle = 180;
					unitSprites[i].applyAngle();
					// 536870912 is bit 29.
					setObjectFlag(unitSprites[i], 536870912, true);
					setObjectFlag(unitSprites[i], 8, false);
				}
			}
			break;
		case -1:
			aimSprite.setDestroyed(true);
			aimSprite = null;
			targetSheet = null;
			
			hudGroup = 4;

			resetMenu();
			for (int i = 0; i < entities.length; i++) {
				if (entities[i] != null) {
					if (entities[i].attributes[1] == 18)
						entities[i].detach();
				}
			}
			if (isTimedMode()) {
				for (int i = 0; i < 10; i++) {
					unitSprites[i].dispose(-2);
				}
				unitSprites = null;
			}
		}
		aimPhase = scene;
	}

	private static boolean isAimOverTarget() {
		// blockPoints holds x,y pairs, and the length - 1 bound skips a trailing odd value.
		for (int i = 0; i < blockPoints.length - 1; i += 2) {
			if (aimSprite.collides(((180 + blockPoints[i]) << 8), ((146 + blockPoints[i + 1]) << 8), 1))
				return true;
		}
		return false;
	}

	private static void drawMarkers(Graphics g) {
		for (int i = 0; i < 6 - shotsLeft; i++) {
			targetSheet.drawFrame(g, 0, shotMarks[i][0], shotMarks[i][1], 0);
		}

	}

	private static void drawAimingScene(Graphics g) {
		switch (aimPhase) {
		case 0:
			runScreenScript(g, 18);
			drawMarkers(g);

			if (isTimedMode()) {
				for (int i = 0; i < 10; i++) {
					// Slot 6 is placed but never drawn in this scene.
					if (i == 3 + 3) continue;
					unitSprites[i].posX = (positionTable[i << 1] << 8);
					unitSprites[i].posY = (positionTable[(i << 1) + 1] << 8);
					unitSprites[i].draw(g);
				}
			}
			aimSprite.draw(g);
			// The low two digits hold the seconds and are zero-padded: a remainder of 5 prints as
			// ":05".
			int time = aimClock % Callback.TIME_DIVISOR;
			fonts[0].setPalette(0);
			// seconds part is zero-padded to two digits
			if (time < 10)
				fonts[0].drawText(g, aimClock / Callback.TIME_DIVISOR + ":0"
						+ aimClock % Callback.TIME_DIVISOR, 44, 220, 0);
			else
				fonts[0].drawText(g, aimClock / Callback.TIME_DIVISOR + ":" + aimClock
						% Callback.TIME_DIVISOR, 44, 220, 0);
			break;

		case 1:
			drawMarkers(g);
			if (isTimedMode()) {
				for (int i = 0; i < 10; i++) {
					// In scene 1 the units are only moved by the camera offset and are not drawn.
					unitSprites[i].posX = (positionTable[i << 1] << 8) + cameraX;
					unitSprites[i].posY = (positionTable[(i << 1) + 1] << 8) + cameraY;
				}

			}
		}
	}

	private static boolean isTimedMode() {
		return gameType != 1;
	}

	private static void handleMapEvent(int phase) {
		switch (phase) {
		case 1:
			int room = 14;
			openMenu(room, 1, false, null);
			int firstMatch = -1;
			// Entries for other levels are marked with 0x2000, and hoverIndex gets the first
			// matching entry, or -1 if none match.
			for (int i = 0; i < roomTable.length; i++) {
				if (roomTable[i][3] == level) {
					loadRoomEntry(ConstantTables.screenScripts[room][i], false);
					if (firstMatch == -1)
						firstMatch = i;
				} else
					flags[i] |= 0x2000;
			}
			hoverIndex = firstMatch;
			setSoftKeys(-1, 2);
			hidden = true;
			break;
		case 2:
			navigateMenu();
			if (isKeyPressed(18) && leftKeyLabel == 0) {
				confirmSelection();
			}
			if (isKeyPressed(19) && rightKeyLabel == 2) {
				requestState(5);
				hidden = false;
			}
			break;
		case 3:
			Graphics g = GameBase.graphics;
			drawMenu(g, 0, 80, 59);
			runScreenScript(g, 3);
			break;
		}
	}

	// A place of this level is listed: the item of its entry stays enabled, or is greyed when
	// asked.
	private static void loadRoomEntry(short[] entry, boolean greyed) {
		setItemEnabled(entry[0], !greyed);
	}

	private static void drawTarget(Graphics g) {
		// A negative slot is clamped so that the roomTable lookup stays in range.
		if (slotIndex < 0) slotIndex = 0;
		spriteBanks[1][17].drawFrame(g, 1, 0, 0, 0);

		Layer2 targetItem;
		if (null != (targetItem = getSpriteAt(roomTable[slotIndex][2]))) {
			if (targetItem instanceof Actor) {
				hudSprites[1].drawFrame(g, 7, 319, 240, 0);
				// Subtraction binds tighter than the shift, so this is (posX - cameraX) >> 8, a
				// screen pixel.
				spriteBanks[1][9].drawFrame(g, 0, targetItem.posX - cameraX >> 8, targetItem.posY
						- cameraY >> 8, 0);
			}
		}
	}

	private static void releaseHoldUnits() {
		if (pendingRelease && isScriptDone()) {

			// The flag is cleared only once entities 0, 1 and 3 are all empty. Until then the
			// release is tried again on every call.
			if (entities[0] == null && entities[1] == null && entities[3] == null) {
				for (int i = 0; i < actionList.size(); i++) {
					Item item = (Item) actionList.elementAt(i);
					// Only held items in state 6 whose attributes[22] is 0, 1 or 3 are released.
					if (item.state == 6) {
						if (item.attributes[22] == 3 || item.attributes[22] == 1
								|| item.attributes[22] == 0) {
							item.state = -1;
						}
					}
				}
				pendingRelease = false;
			}
		}
	}

	static void resetCombo() {
		comboStep = 0;
		Assets.comboCount = 0;
		Frame.counter = 0;
		Frame.select(20);
		if (focusedItem != null) {
			focusedItem.setState(8);
		}
	}

	static void decrementCombo() {
		if (comboStep > 0) {
			comboStep--;
			
			// The count drops to just below the limit of the new step, so the next advanceCombo
			// moves it up again.
			Assets.comboCount = comboLimits[comboStep] - 1;
			if (comboStep <= 1 && comboStep > 0) phaseOverride = maxTicks;
			if (comboStep == 0) resetCombo();
			if (focusedItem != null) {
				focusedItem.setState(8);
			}
		}

	}

	static void advanceCombo() {
		// Once the count passes 12 the combo stops: a call at 12 takes it to 13, step 5 stays, and
		// later calls return early.
		if (Assets.comboCount > 12 || !fastMode)
			return;
		// A one-shot notice shown on the first advance after comboNoticePending is set.
		if (comboNoticePending) {
			comboNoticePending = false;
			setScreenState(1, 189, 0);
		}

		// Count to step: 1 gives 1, 2-3 give 2, 4-6 give 3, 7-9 give 4 and 10-12 give 5.
		if (++Assets.comboCount == 1)
			comboStep = 1;
		else if (Assets.comboCount > 1 && Assets.comboCount <= 3)
			comboStep = 2;
		else if (Assets.comboCount > 3 && Assets.comboCount <= 6)
			comboStep = 3;
		else if (Assets.comboCount > 6 && Assets.comboCount <= 9)
			comboStep = 4;
		else if (Assets.comboCount > 9 && Assets.comboCount <= 12)
			comboStep = 5;
	
		if (comboStep <= 1) phaseOverride = maxTicks;


	}

	private static void configureLevelSprites() {
		switch (level) {
		default:
			if (isSpecialRound()) {
				unlinkSprite(spriteBanks[0][19], 1);
				unlinkSprite(spriteBanks[0][23], 1);
			}	
			break;
		case 0:
		case 1:
			configureSprite(spriteBanks[0][23], 0, "/6", 23);
			configureSprite(spriteBanks[0][19], 0, "/6", 19);
			configureSprite(spriteBanks[0][29], 0, "/6", 29);
			configureSprite(spriteBanks[0][21], 0, "/6", 21);
			configureSprite(spriteBanks[0][24], 0, "/6", 24);
			break;			
		case 2:
			unlinkSprite(spriteBanks[0][26], 2);
			break;
		case 4:
			if (areaId == 1) {
				unlinkSprite(spriteBanks[0][17], 1);
				unlinkSprite(spriteBanks[0][10], 1);
				unlinkSprite(spriteBanks[0][1], 2);
				unlinkSprite(spriteBanks[0][19], 2);
				unlinkSprite(spriteBanks[0][20], 1);
				unlinkSprite(spriteBanks[0][23], 2);
				unlinkSprite(spriteBanks[0][25], 1);
				
				unlinkSprite(spriteBanks[0][3], 3);
				unlinkSprite(spriteBanks[0][29], 1);
				unlinkSprite(spriteBanks[0][26], 1);			
				unlinkSprite(spriteBanks[0][21], 2);
				unlinkSprite(spriteBanks[0][27], 1);
				unlinkSprite(spriteBanks[0][28], 1);
				
				unlinkSprite(spriteBanks[0][18], 1);
				unlinkSprite(spriteBanks[0][24], 1);
				unlinkSprite(spriteBanks[0][22], 1);
			}						
		}
	}

	private static boolean isSpecialRound() {
		return level == 5 || level == 7 || level == 3 || level == 6;
	}

	private static void prepareUnitSlots() {
		setUnlockFlag(0, 8);
		setUnlockFlag(0, 7);
		setUnlockFlag(0, 6);
		setUnlockFlag(0, 3);
		setUnlockFlag(0, 2);
		setUnlockFlag(0, 9);
		setUnlockFlag(0, 10);
		setUnlockFlag(0, 11);
		// 7 unlocks mode 1 slots 0, 1 and 2 (bits 0-2).
		variantUnlocks = 7;
		
		switch (level) {
		case 1:
			setUnlockFlag(0, 4);
			// falls through
		case 0:
			setUnlockFlag(0, 3);
			break;
		}
		// remember the stats of units whose upgrade level is still zero
		for (int i = 2; i < 6; i++) {
			if (0 < bonusValues[4 *(i - 2)]) continue;
			Layer2 template;
			if (null != (template = getSpriteByTemplate(i))) {
				bonusValues[4 *(i - 2) + 1] = (byte) template.attributes[2];
				bonusValues[4 *(i - 2) + 2] = (byte) template.attributes[5];
				bonusValues[4 *(i - 2) + 3] = (byte) template.attributes[9];
			}
		}
	} 

	private static boolean isUnlocked(int mode, int item) {
		switch (mode) {
		case 0:
			return Layer2.hasFlag(upgradeUnlocks, 1 << item);
		case 1:
			return Layer2.hasFlag(variantUnlocks, 1 << item);
		default:
			return false;
		}
	}

	public static void setUnlockFlag(int mode, int itemIndex) {
		upgradeUnlocks |= 1 << itemIndex;
	}

	/** can I use this item yet? */
	private static boolean canUse(int mode, int itemIndex) {
		switch(mode) {
		case 1:
			return true;
		case 0:
			switch (itemIndex) {
			case 0:
			case 1:
				return false;	
			case 2:
			case 3:
			case 4:
			case 5:
				return bonusValues[(itemIndex - 2) * 4] < 3;
				
			case 6:
				if (!player.hasItem(itemIndex))
					return true;
				return false;
			case 7:
			case 8:
				if (player.effects[itemIndex] == null)
					return true;
				if (player.effectLevel(itemIndex) < 200)
					return true;
				return false;
			case 9:
			case 10:
			case 11:
				if (player.hasItem(itemIndex - 7)) {
					if (player.effects[itemIndex - 7] == null)
						return true;
					int value = player.effectLevel(itemIndex - 7);
					// With variant 5 the level of effect 2 is effects[2][0] plus effects[5][1].
					if (player.variant == 5 && itemIndex - 7 == 2) {
						value = player.effects[2][0]
								+ player.effects[5][1];
					}
					if (value < 200)
						return true;
				}
				return false;
			}
			break;
		}
		return false;
	}

	/**
	 * This must list items in the same order as findCurrentSlot, or the rows would point at the
	 * wrong items.
	 */
	private static int countSlots(int listMode) {
		int counted = 0;
		switch (listMode) {
		case 1:
			return 3;
		case 0:
			for (int i = 0; i < 12; i++) {
				if (canUse(listMode, i))
					counted++;
			}
			break;
		}
	
		return counted;
	}

	private static int getCost(int mode, int id) {
		int i = 0;
		switch(mode){
		case 0:
			while (i < upgradePrices.length) {
				if (upgradePrices[i][0] == id) {
					// The first six rows are priced by upgrade level: level 2 reads column 3.
					// Later rows have one fixed price, and an id with no row costs 0.
					if (i < 6)
						return upgradePrices[i][bonusValues[4*(id - 2)] + 1];
					else
						return upgradePrices[i][1];
				}
				i++;
			}
		default:break;
		case 1:
			while (i < altCostTable.length) {
				if (altCostTable[i][0] == id)
					return altCostTable[i][costColumn];
				i++;
			}
		}
		return 0;
	}

	/**
	 * This maps the visible row back to an item index by counting only usable items. It returns 0
	 * when the row is past the end.
	 */
	private static int findCurrentSlot() {
		int count = 12;
		if (1 == shopMode) count = 3;

		int slot = -1;
		for (int i = 0; i < count; i++) {
			if (canUse(shopMode, i)) {
				slot += 1;
				if (slot == selectedRow)
					return i;
			}
		}

		return 0;
	}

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
        if (countSlots(shopMode) > 4) {
            if (leftBar == null) {
                leftBar = new Layer(hudSprites[1], 0, 0);
                bottomBar = new Layer(hudSprites[1], 0, 0);
            }
            leftBar.setAnimation(1, -1);
            bottomBar.setAnimation(3, -1);
            leftBar.setPosition(260, 15);
            bottomBar.setPosition(260, 158);
            leftBar.advance(1);
            leftBar.paint();
            bottomBar.advance(1);
            bottomBar.paint();
        }
        // Only entries that pass canUse take a row. Four rows from firstShownRow are shown, 33 pixels
        // apart, and the method returns once a fifth would be reached. Entries 0 to 8 use frame
        // 112 + i and string 177 + i, while entries 9 to 11 use frames 54, 61 and 68.
        for (int i = 0; i < 12; i++) {
            if (canUse(shopMode, i)) {
                row++;
                if (row >= firstShownRow) {
                    if (row >= firstShownRow + 4) {
                        return;
                    }
                    if (row == selectedRow) {
                        fonts[0].setPalette(1);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    if (i < 9) {
                        int width = spriteBanks[1][4].getFrameWidth(i + 112);
                        // Frame 7 is drawn 6 pixels left of where the others go.
                        if (i == 7) {
                            spriteBanks[1][4].drawFrame(GameBase.graphics, i + 112, 50 + width / 2 - 6, 47 + (row - firstShownRow) * 33 + 10, 0);
                        } else {
                            spriteBanks[1][4].drawFrame(GameBase.graphics, i + 112, 50 + width / 2, 47 + (row - firstShownRow) * 33 + 10, 0);
                        }
                        fonts[0].drawText(GameBase.graphics, getString(i + 177), 190, 42 + (row - firstShownRow) * 33 + 5, 10);
                        if (i > 6) {
                            // Entries 7 and 8 are labelled in tens, and entries 9 to 11 in
                            // twenties.
                            fonts[0].drawText(GameBase.graphics, "X 10", 58, 47 + (row - firstShownRow) * 33, 6);
                        }
                    } else {
                        spriteBanks[1][4].getFrameWidth(54 + (i - 9) * 7);
                        spriteBanks[1][4].getFrameHeight(54 + (i - 9) * 7);
                        spriteBanks[1][4].drawFrame(GameBase.graphics, 54 + (i - 9) * 7, 35, 47 + (row - firstShownRow) * 33 - 10, 0);
                        fonts[0].drawText(GameBase.graphics, "X 20", 58, 47 + (row - firstShownRow) * 33, 6);
                        fonts[0].drawText(GameBase.graphics, getString(158), 190, 42 + (row - firstShownRow) * 33 + 5, 10);
                    }
                    String label;
                    // Only the first six entries can show the locked text; the rest always show a
                    // price.
                    if (!isUnlocked(0, i) && i < 6) {
                        label = getString(45);
                    } else {
                        label = new StringBuffer().append(getString(116)).append(GameBase.formatNumber(getCost(shopMode, i), 0)).toString();
                    }
                    fonts[0].drawText(GameBase.graphics, label, 280, 42 + (row - firstShownRow) * 33 + 5, 10);
                    if (row == selectedRow) {
                        if (i < 9) {
                            int height = spriteBanks[1][4].getFrameHeight(i + 112);
                            spriteBanks[1][4].drawFrame(GameBase.graphics, i + 112, 77, 210, 0);
                            fonts[0].setPalette(0);
                            for (int bar = 0; bar < 3; bar++) {
                                fonts[0].drawText(GameBase.graphics, getString(bar + 155), 195, 183 + bar * 17, 10);
                                int barWidth = spriteBanks[1][4].getFrameWidth(94);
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
                                GameBase.graphics.setClip(0, 0, Callback.SCREEN_WIDTH, 240);
                            }
                        } else {
                            int height = spriteBanks[1][4].getFrameHeight(54 + (i - 9) * 7);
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
            if (canUse(shopMode, i)) {
                row++;
                if (row >= firstShownRow) {
                    if (row >= firstShownRow + 4) {
                        break;
                    }
                    if (row == selectedRow) {
                        // The selector frame is drawn on both sides of the measured label width.
                        int x = 83 - hudSprites[1].getFrameWidth(9) / 2 - 1;
                        int y = 30 + row * 25;
                        hudSprites[1].drawFrame(GameBase.graphics, 9, x - 2, y, 0);
                        fonts[0].measure(getString(i + 159));
                        int tw = TextRenderer.lastWidth;
                        hudSprites[1].drawFrame(GameBase.graphics, 9, x + tw + hudSprites[1].getFrameWidth(9), y, 0);
                        fonts[0].setPalette(1);
                        if (i == 0) {
                            previewSprite.setAnimation(24, -1);
                            previewSprite.getSheet().setPalette(0);
                            // previewSpeed depends on the selected entry: 4, 6 or 8.
                            previewSpeed = 4;
                        } else if (i == 1) {
                            previewSprite.setAnimation(16, -1);
                            previewSprite.getSheet().setPalette(1);
                            previewSpeed = 6;
                        } else {
                            previewSprite.setAnimation(8, -1);
                            previewSprite.getSheet().setPalette(2);
                            previewSpeed = 8;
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
            previewSprite.setPosition(-100, -100);
        }
        // The animation advances only while unpaused, but it is still painted every frame.
        if (!GameBase.paused) {
            previewSprite.advance(1);
        }
        previewSprite.paint();
    }

    private static void drawAmountLabel(int amount, int y, int h) {
        setFontPalette(0, 4);
        StringBuffer buffer = new StringBuffer().append(getString(116));
        drawString(0, buffer.append(GameBase.formatNumber(amount, 0)).toString(), 25, 3, 0);
    }

    private static void handleObjectiveEvent(int event) {
        switch (event) {
            case 1:
                openMenu(15, 1, false, null);
                setSoftKeys(-1, 2);
                break;
            case 2:
                // Key 19 leaves only when rightKeyLabel is 2.
                if (isKeyPressed(19) && rightKeyLabel == 2) {
                    queueSound(1, 45, false);
                    requestState(5);
                }
                return;
            case 3:
                Graphics g = GameBase.graphics;
                runScreenScript(g, 23);
                hudSprites[1].drawFrame(g, 5, 19, 10, 0);
                fonts[1].setPalette(0);
                fonts[1].drawText(g, getString(52), 160, 92, 3);
                fonts[0].setPalette(0);
                // The wrap data is kept in revealSteps and recomputed on each paint for a
                // 140-pixel width.
                revealSteps = measureText(fonts[0], getString(objectiveTextId), 140);
                fonts[0].drawLines(g, getString(objectiveTextId), revealSteps, 160, 112, 0, 100, 17, 100);
                break;
        }
    }

    private static void updateFocusArrow() {
        if (activeUnit != null) {
            focusArrow.setAnimation(1, -1);
            int offsetY = 0;
            if (activeUnit instanceof Assets && ((Assets) activeUnit).mount != null) {
                // Raises the arrow 15 pixels when the actor rides a vehicle, since 3840 / 256 = 15
                // in 8-bit fixed point.
                offsetY = -3840;
            }
            // positions are fixed-point with 8 fractional bits
            focusArrow.setPosition(activeUnit.posX - cameraX >> 8, activeUnit.posY + offsetY - cameraY >> 8);
        }
    }

    // Overlays 1 and 5: while its ticks last, the arrow follows the unit on turn.
    private static void updateHud() {
        if (bannerTicks > 0) {
            bannerTicks--;
            updateFocusArrow();
        }
    }

    /**
     * Only these six exact speaker name ids count. Any other value, including larger ones, returns
     * false.
     */
    private static boolean isSpecialStage() {
        switch (speakerNameId) {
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

    private static void handleWarpEvent(int event) {
        switch (event) {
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
                        int target = level;
                        // Only codes 138, 139 and 142 change the target level, to 0, 1 and 4. Any
                        // other code keeps the current level.
                        switch (visibleItems[hoverIndex]) {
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
                        storeGameState();
                        // Saving after the deduction makes the spent money persist together with
                        // the level change.
                        writeRecordStore(true);
                    }
                    setSoftKeys(0, 2);
                    break;
                }
                navigateMenu();
                if (isKeyPressed(19)) {
                    queueSound(1, 45, false);
                    requestState(19);
                }
                return;
            case 3:
                Graphics g = GameBase.graphics;
                g.setColor(0);
                GameBase.fillRect(g, 0, 0, Callback.SCREEN_WIDTH, 240);
                hudSprites[1].drawFrame(g, 32, 4, 5, 0);
                fonts[0].setPalette(0);
                short[] lines = fonts[0].wrapText(getString(209), 280, 240);
                fonts[0].drawLines(g, getString(209), lines, 160, 50, 0, 10, 3);
                // The listing stops at the array end or at the first zero code.
                for (int i = 0; i < visibleItems.length && visibleItems[i] != 0; i++) {
                    if (hoverIndex == i) {
                        fonts[0].measure(getString(visibleItems[i]));
                        hudSprites[1].getFrameWidth(9);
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
                            // Rows other than these three keep a price of 100.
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
        // Copies destinationCount codes, but the filter then walks all of allItems, so allItems must be
        // at least destinationCount long.
        System.arraycopy(ConstantTables.codeGroups[16], 0, allItems, 0, destinationCount);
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
        setSoftKeys(0, 2);
    }

    private static void handlePortalEvent(int event) {
        switch (event) {
            case 1:
                Layer.stopAllChannels(0);
                // resumePortal chooses between resuming the existing view and showing string 14 afresh.
                // Event 4 clears it.
                if (resumePortal) {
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
                    // When gameCompleted is set, completion goes through startMode(4) and clears the
                    // flag; otherwise it uses requestState(4).
                    if (gameCompleted) {
                        gameCompleted = false;
                        startMode(4, -1);
                        break;
                    } else {
                        requestState(4);
                    }
                }
                return;
            case 3:
                Device.paint(GameBase.graphics);
                return;
            case 4:
                resumePortal = false;
                break;
        }
    }

    private static void handlePortalPromptEvent(int event) {
        switch (event) {
            case 1:
                Layer.stopAllChannels(0);
                setSoftKeys(0, -1);
                break;
            case 2:
                // Any of keys 18, 11 or 5 moves to state 17.
                if (isKeyPressed(18)) {
                    requestState(17);
                } else if (isKeyPressed(11)) {
                    requestState(17);
                } else if (isKeyPressed(5)) {
                    requestState(17);
                }
                return;
            case 3:
                GameBase.setColor(0);
                GameBase.fillArea(0, 0, Callback.SCREEN_WIDTH, 240);
                setFontPalette(1, 1);
                String title = getString(124).toUpperCase();
                short[] lines = measureText(fonts[1], title, 300);
                fonts[1].drawLines(GameBase.graphics, title, lines, 160, 120, 0, lines[0], 3, -1);
                break;
        }
    }

    // returns the value paired with id in the table for the given resource, or -1
    private static int findTableValue(int id, String file) {
        byte[][] table = null;
        // Unknown resource names return -1 without a search.
        if (file.equals("/3")) {
            table = pack3SpriteFlags;
        } else if (file.equals("/4")) {
            table = pack4SpriteFlags;
        } else if (file.equals("/6")) {
            table = pack6SpriteFlags;
        } else if (file.equals("/8")) {
            table = pack8SpriteFlags;
        } else if (file.equals("/9")) {
            table = pack9SpriteFlags;
        } else if (file.equals("/29")) {
            table = pack29SpriteFlags;
        } else if (file.equals("/30")) {
            table = pack30SpriteFlags;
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

    /**
     * Moves the game on by steps levels (the cheat "advance" passes 1) and starts the level
     * reached. Past the last level nothing happens.
     */
    private static void advanceChapter(int steps) {
        if (level + steps < ConstantTables.levelScenePacks.length) {
            level += steps;
            startMode(19, level);
        }
    }

    /**
     * With the autosave option on, a save is asked for after every minute of play, but not while
     * an enemy has the player in sight: a beaten player starts over from the save. The save
     * itself waits for an idle frame, like any other.
     */
    private static void autoSave() {
        if (autoSaveEnabled && tickCount > 0 && tickCount % (60 * Callback.FRAME_RATE) == 0
                && player.nearestEnemy(100) == null) {
            saveRequested = true;
        }
    }

    // Draws the icon each listed actor carries above it.
    private static void drawActors(Graphics graphics) {
        for (int i = 0; i < nearbyActorCount; i++) {
            nearbyActors[i].drawHud(graphics);
        }
    }

    /**
     * The screen is dimmed in the effect colour during the first half of each blink cycle.
     */
    private static void drawBlink(Graphics graphics) {
        if (blinkCounter > blinkReset / 2) {
            GameBase.setBlendColor(graphics, effectColor);
            GameBase.fillBlendRect(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
        }
    }

    /**
     * The result panel: the points of the level under the best points, placed as the score
     * splash (overlay 18) places them.
     */
    private static void drawResult(Graphics graphics) {
        setFontPalette(1, 0);
        drawString(1, new StringBuffer().append(getString(107)).append(" ").append(currentPoints)
                .toString(), 160, 118, 3);
        setFontPalette(1, 1);
        drawString(1, new StringBuffer().append(getString(109)).append(" ").append(bestPoints)
                .toString(), 160, 91, 3);
    }

    /**
     * A won result ends the items of the mission slots. A beaten player (state 7) or a retry
     * (pendingAction 1, which restartLevel sets) ends none. It runs on every frame of the result,
     * and an item that has ended does not end again.
     */
    private static void finishResult() {
        if (pendingAction != 1 && player.state != 7) {
            finishItems(false);
        }
    }

    // Busy while a scripted action holds the player.
    private static boolean isBusy() {
        return CountdownTimer.busy;
    }

    /**
     * Overlay 21, once the bank-0 sprites of the new area are in: "/6" is closed and the tile
     * sprites are read again for the area (level 4 has a set for each).
     */
    private static void loadLevelData() {
        clearPath();
        loadTileset();
    }

    // Overlay 21: objects whose sprite came in with the reload get their animation.
    private static void loadSprites() {
        for (int i = 0; i < layerCount; i++) {
            if (sprites[i] instanceof Tile) {
                ((Tile) sprites[i]).createAnimation();
            }
        }
        for (int i = 0; i < extraObjectCount; i++) {
            bgSprites[i].createAnimation();
        }
    }

    // Each fee paid makes the next one 100 higher.
    private static void onFeePaid() {
        feeMultiplier++;
    }

    /**
     * A started effect (effectType above 0) blinks the screen effectType times. The blink
     * counter is reloaded at the start of the next update, so a cycle ends on the frame it reads
     * 0 here.
     */
    private static void updateEffects() {
        if (effectType > 0 && !blinking) {
            blinking = true;
            blinkCounter = blinkReset;
        } else if (blinking && blinkCounter == 0 && --effectType <= 0) {
            effectType = 0;
            blinking = false;
        }
    }

    // Runs the handler of the current state; in state 19 phase 2 updates the game and phase 3 paints it.
    private static void handleState(int phase) {
        switch (currentState) {
            case 1:
                updateLogo(phase);
                return;
            case 2:
                updateSoundMenu(phase);
                return;
            case 3:
                updatePhase(phase);
                return;
            case 4:
                runMainMenuState(phase);
                return;
            case 5:
                runMenuState(phase);
                return;
            case 6:
                runHelpState(phase);
                return;
            case 7:
                runOptionsState(phase);
                return;
            case 8:
                runSoundState(phase);
                return;
            case 9:
                runSaveState(phase);
                return;
            case 10:
                runLevelSelectState(phase);
                return;
            case 12:
                runDialogState(phase);
                return;
            case 17:
                handlePortalEvent(phase);
                return;
            case 18:
                updateScene(phase);
                return;
            case 19:
                {
                    // Phase 1 initialises the game, phase 2 updates one frame and phase 3 paints
                    // it.
                    switch (phase) {
                        case 1:
                            enterState();
                            break;
                        case 2:
                            {
                                // Key 18 asks for state 5 only while its soft key is labelled.
                                if (isKeyDown(18) && leftKeyLabel != -1) {
                                    requestState(5);
                                }
                                // A skip is requested only while the right soft key shows label 5
                                // during a letterboxed scene. The timer start time is set to -1 at
                                // the same moment.
                                if (isKeyDown(19) && rightKeyLabel == 5 && screenPending) {
                                    closeRequested = true;
                                    CountdownTimer.startTime = -1L;
                                }
                                // While resetProfile is set, profileTimes is reallocated on every
                                // update.
                                if (resetProfile) {
                                    profileTimes = new long[8];
                                }
                                Assets.activeCount = 0;
                                idleTicks = 0;
                                // Cleared each frame; the throttle check further down decides
                                // whether this frame steps.
                                stepFrame = false;
                                // blinkCounter counts down to 0 and then reloads blinkReset.
                                // Negative values are left unchanged.
                                if (blinking) {
                                    if (blinkCounter > 0) {
                                        blinkCounter--;
                                    } else if (blinkCounter == 0) {
                                        blinkCounter = blinkReset;
                                    }
                                }
                                // While overlay 17 is open and no fade-out runs, any transition is
                                // cancelled every frame.
                                if ((17 == currentScreen && !fadingIn ? 1 : 0) != 0) {
                                    stopFades();
                                }
                                // alertActive is set by the first active type-20 actor without
                                // flag 8. It is set false only after a full scan, which includes
                                // an empty actor list.
                                int actorIndex = 0;
                                while (true) {
                                    if (actorIndex >= activeActorCount) {
                                        Assets.alertActive = false;
                                        break;
                                    }
                                    if (activeActors[actorIndex].type == 20 && !activeActors[actorIndex].hasFlag(8)
                                            && activeActors[actorIndex].isActive()) {
                                        Assets.alertActive = true;
                                        break;
                                    }
                                    actorIndex++;
                                }
                                // Waits for isScriptDone before changing scene. The camera is saved
                                // first so that leaving overlay 17 with key 19 can restore it.
                                if (pendingScene != -1 && isScriptDone()) {
                                    startScene(pendingScene);
                                    pendingScene = -1;
                                    savedCameraX = cameraX;
                                    savedCameraY = cameraY;
                                    cameraMode = 3;
                                }
                                if (closeRequested && !isBusy()) {
                                    closeRequested = false;
                                    skipScript();
                                }
                                // Passing 0 to setScreenState requests the state this method treats
                                // as no overlay.
                                if (currentScreen != 0) {
                                    overlaySwitch: switch (currentScreen) {
                                        case 1:
                                        case 5:
                                            updateHud();
                                            updateTextReveal();
                                            if (isRevealDone()) {
                                                focusArrow.setAnimation(-1, -1);
                                                clearTextState();
                                                setScreenState(0, 0, 0);
                                            }
                                            GameBase.requestRepaint();
                                            break;
                                        case 2:
                                            // Slides by 5 pixels per frame until -40. For example,
                                            // starting at 0 takes 8 frames.
                                            if (overlayPos > -40) {
                                                overlayPos -= 5;
                                                break;
                                            }
                                            setScreenState(0, 0, 0);
                                            break;
                                        case 3:
                                            // Slides by 5 pixels per frame until 160. For example,
                                            // starting at 0 takes 32 frames.
                                            if (overlayPos < 160) {
                                                overlayPos += 5;
                                                break;
                                            }
                                            setScreenState(0, 0, 0);
                                            break;
                                        case 4:
                                            if (isRevealDone()) {
                                                // Key 11 activates overlayItem. Key 19 also closes
                                                // the overlay, but only when overlayParam is 1.
                                                if (isKeyPressed(11)) {
                                                    Item.activate(-1, overlayItem);
                                                    setScreenState(0, 0, 0);
                                                } else if (overlayParam == 1 && isKeyPressed(19)) {
                                                    setScreenState(0, 0, 0);
                                                }
                                            }
                                            updateTextReveal();
                                            break;
                                        case 7:
                                            if (isRevealDone() && isKeyPressed(11)) {
                                                Actor target;
                                                (target = CountdownTimer.actionTarget).setAction(-2);
                                                Item targetItem;
                                                if ((targetItem = target.item) != null
                                                        && (targetItem.attributes[1] == 1 || targetItem.attributes[1] == 24)) {
                                                    targetItem.useOn(target);
                                                }
                                                setScreenState(0, 0, 0);
                                            }
                                            updateTextReveal();
                                            break;
                                        case 8:
                                            if (actionPending) {
                                                setSoftKeys(-2, -1);
                                            }
                                            // Moving is clamped, not wrapped: up selects 0 and
                                            // down selects 1.
                                            if (isKeyPressed(8)) {
                                                playChannelOne(46);
                                                if (choiceIndex == 1) {
                                                    choiceIndex--;
                                                }
                                            }
                                            if (isKeyPressed(14)) {
                                                playChannelOne(46);
                                                if (choiceIndex == 0) {
                                                    choiceIndex++;
                                                }
                                            }
                                            // Falls through only on key 11, or on key 18 while not
                                            // idle.
                                            if (!isKeyPressed(11) && (isScriptDone() || !isKeyPressed(18))) {
                                                break;
                                            }
                                            playChannelOne(47);
                                            if (optionScenes != null) {
                                                startScene(optionScenes[choiceIndex]);
                                            }
                                            if (dialogMode == 1 && focusedItem != null && !focusedItem.hasFlag(8)) {
                                                if (choiceIndex != 0) {
                                                    for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                        if (entities[entityIndex] != null
                                                                && entities[entityIndex].attributes[1] == 25) {
                                                            entities[entityIndex].sendEvent(1009);
                                                            if (focusedItem != null) {
                                                                focusedItem.setFlag(8);
                                                            }
                                                            // Leaves the whole overlay switch. The overlay stays
                                                            // open and player does not get event 18 on this
                                                            // path.
                                                            break overlaySwitch;
                                                        }
                                                    }
                                                    setScreenState(0, 0, 0);
                                                    if (focusedItem != null) {
                                                        focusedItem.setFlag(8);
                                                    }
                                                } else if (CountdownTimer.money >= feeMultiplier * 100) {
                                                    CountdownTimer.money -= feeMultiplier * 100;
                                                    onFeePaid();
                                                    choiceIndex = 0;
                                                    for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                        if (entities[entityIndex] != null) {
                                                            entities[entityIndex].sendEvent(1019);
                                                        }
                                                    }
                                                    setScreenState(12, 0, 0);
                                                    if (focusedItem != null) {
                                                        focusedItem.setFlag(8);
                                                    }
                                                } else {
                                                    openDialog(165);
                                                    dialogShown = true;
                                                    setSoftKeys(-1, 2);
                                                }
                                            } else if (dialogMode == 2 && dialogTarget != null) {
                                                // Choice 0 resumes the target's item, or the default
                                                // timer when it has none, and starts effect 5 at
                                                // 120, 80. Any other choice sends 1009 and despawns
                                                // the target.
                                                if (choiceIndex == 0) {
                                                    if (dialogTarget.item != null) {
                                                        dialogTarget.item.resume();
                                                    } else {
                                                        timerMode = 1;
                                                    }
                                                    effectColor = defaultEffectColor;
                                                    effectX = 120;
                                                    effectY = 80;
                                                    effectType = 5;
                                                } else {
                                                    if (dialogTarget.item != null) {
                                                        dialogTarget.item.sendEvent(1009);
                                                    }
                                                    setObjectFlag(dialogTarget, 8, true);
                                                }
                                                dialogMode = 0;
                                                setScreenState(12, 0, 0);
                                                dialogTarget = null;
                                            } else {
                                                // A plain choice closes, so the chosen scene runs.
                                                setScreenState(0, 0, 0);
                                            }
                                            // Sent after every confirmed choice that did not leave
                                            // through the labelled break.
                                            player.sendEvent(18);
                                            break;
                                        case 9:
                                            if (!isKeyPressed(19) && !isKeyPressed(16)) {
                                                if (debugOverlay) {
                                                    int changed = 0;
                                                    if (isKeyPressed(11)) {
                                                        // Captured before the copy, so event 2002 is sent
                                                        // only when invincibility is actually switched off.
                                                        boolean wasInvincible = cheatInvincible;
                                                        // Reads indices 0 to 12, so cheatStates needs at
                                                        // least 13 entries. Index 11 is not a flag; it is a
                                                        // one-shot profiler reset handled below.
                                                        cheatMoney = cheatStates[0] != 0;
                                                        cheatFlagA = cheatStates[1] != 0;
                                                        cheatInvincible = cheatStates[2] != 0;
                                                        cheatShowGrid = cheatStates[3] != 0;
                                                        cheatFlagB = cheatStates[4] != 0;
                                                        cheatSave = cheatStates[5] != 0;
                                                        cheatFlagC = cheatStates[6] != 0;
                                                        cheatAdvance = cheatStates[7] != 0;
                                                        cheatWarp = cheatStates[8] != 0;
                                                        cheatFlagD = cheatStates[9] != 0;
                                                        cheatProfiler = cheatStates[10] != 0;
                                                        cheatLastLevel = cheatStates[12] != 0;
                                                        if (cheatAdvance) {
                                                            advanceChapter(1);
                                                            cheatAdvance = false;
                                                        }
                                                        if (cheatAdvance) {
                                                            setScreenState(22, 0, 0);
                                                            debugCursor = 0;
                                                            cheatAdvance = false;
                                                        }
                                                        if (cheatSave) {
                                                            cheatSave = false;
                                                            saveRequested = true;
                                                        }
                                                        if (cheatWarp) {
                                                            // levelStartStages is indexed by level, so it needs
                                                            // an entry for each level up to 3. All entities are
                                                            // released before the stage item is activated and
                                                            // started.
                                                            if (level <= 3) {
                                                                for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                                    Item.release(entities[entityIndex]);
                                                                }
                                                                int stage = levelStartStages[level];
                                                                Item.activate(-1, stage);
                                                                Item stageItem;
                                                                if ((stageItem = Item.findItem(stage)) != null) {
                                                                    stageItem.start();
                                                                }
                                                            }
                                                            cheatWarp = false;
                                                        }
                                                        if (cheatLastLevel) {
                                                            // Below the last level this restarts state 19 at
                                                            // level 3. On level 3 it restarts stage item 658 in
                                                            // place.
                                                            if (level != 3) {
                                                                level = 3;
                                                                startMode(19, level);
                                                            } else {
                                                                for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                                    Item.release(entities[entityIndex]);
                                                                }
                                                                Item.activate(-1, 658);
                                                                Item stageItem;
                                                                if ((stageItem = Item.findItem(658)) != null) {
                                                                    stageItem.start();
                                                                }
                                                            }
                                                            cheatLastLevel = false;
                                                        }
                                                        if (cheatMoney) {
                                                            cheatMoney = false;
                                                            CountdownTimer.money += 10000;
                                                        }
                                                        if (cheatInvincible) {
                                                            player.sendEvent(2001);
                                                        } else if (wasInvincible) {
                                                            player.sendEvent(2002);
                                                        }
                                                        if (cheatStates[11] != 0) {
                                                            profileTimes = new long[8];
                                                            profileMaxTimes = new long[8];
                                                            profileTotal = 0L;
                                                            cheatStates[11] = 0;
                                                        }
                                                    } else if (isKeyPressed(8)) {
                                                        // Wraps the cursor within cheatNames. For example,
                                                        // with 13 names, moving up from 0 gives (-1 + 13) %
                                                        // 13 = 12.
                                                        debugCursor = (--debugCursor + cheatNames.length) % cheatNames.length;
                                                    } else if (isKeyPressed(14)) {
                                                        debugCursor = (++debugCursor + cheatNames.length) % cheatNames.length;
                                                    } else if (isKeyPressed(12)) {
                                                        cheatStates[debugCursor]--;
                                                        changed = 1;
                                                    } else if (isKeyPressed(10)) {
                                                        cheatStates[debugCursor]++;
                                                        changed = 1;
                                                    }
                                                    if (changed != 0) {
                                                        // Keeps each toggle at 0 or 1: -1 becomes 1 and 2
                                                        // becomes 0. Toggles take effect only when key 11
                                                        // copies them into the flags.
                                                        cheatStates[debugCursor] = (cheatStates[debugCursor] + 2) % 2;
                                                        GameBase.requestRepaint();
                                                    }
                                                }
                                                break;
                                            }
                                            setScreenState(0, 0, 0);
                                            break;
                                        case 10:
                                            {
                                                if (!isKeyPressed(11) && !isKeyPressed(18)) {
                                                    break;
                                                }
                                                // The overlay found by overlayParam is removed from
                                                // Assets.instances; dialogBoxGroup -1 leaves nothing
                                                // selected.
                                                Assets entity = (Assets) getSpriteAt(overlayParam);
                                                dialogBoxGroup = -1;
                                                entity.setTarget(-1, -1);
                                                Assets.instances.removeElement(entity);
                                                setScreenState(0, 0, 0);
                                                break;
                                            }
                                        case 11:
                                            // Overlays 11 and 12 close on the first update after
                                            // their fade has ended.
                                            if (!fadingOut) {
                                                setScreenState(0, 0, 0);
                                            }
                                            break;
                                        case 12:
                                            if (!fadingIn) {
                                                setScreenState(0, 0, 0);
                                            }
                                            break;
                                        case 13:
                                            // Stays open while cameraMode is 6.
                                            if (cameraMode != 6) {
                                                setScreenState(0, 0, 0);
                                            }
                                            break;
                                        case 14:
                                            switch (aimPhase) {
                                                case 0:
                                                    // Health at or below zero wins before the timer or
                                                    // shots are checked, so a last-shot kill counts as a
                                                    // win.
                                                    if (targetHealth <= 0) {
                                                        setAimPhase(1);
                                                    } else if (aimClock-- <= 0 || shotsLeft <= 0) {
                                                        playChannelOne(43);
                                                        setAimPhase(-1);
                                                        setScreenState(0, 0, 0);
                                                    }
                                                    if (aimPhase != -1) {
                                                        layoutHud();
                                                        // The cursor shows at full scale only over the
                                                        // target.
                                                        aimSprite.scale = isAimOverTarget() ? 100 : 85;
                                                        if (isKeyPressed(11)) {
                                                            // shotsLeft counts down, so the shot index grows
                                                            // from 0. Starting from 6 shots, the indices run 0
                                                            // to 5, which needs at least 6 rows in shotMarks.
                                                            int shot = 6 - shotsLeft;
                                                            // Actor positions are fixed point with 8 fraction
                                                            // bits; shifting by 8 gives whole pixels.
                                                            shotMarks[shot][0] = aimSprite.posX >> 8;
                                                            shotMarks[shot][1] = aimSprite.posY >> 8;
                                                            int frame = targetSheet.frameOf(0, 0);
                                                            int offsetX = shotMarks[shot][0] - 180;
                                                            int offsetY = shotMarks[shot][1] - 146;
                                                            // Draws the target pixel under the shot into a 1x1 image to tell a hit from a miss.
                                                            Image image;
                                                            targetSheet.drawFrame((image = Image.createImage(1, 1)).getGraphics(), frame,
                                                                    -offsetX, -offsetY, 0);
                                                            GameBase.getRGB(image, TextRenderer.pixels, 0, 1, 0, 0, 1, 1);
                                                            int pixel = TextRenderer.pixels[0];
                                                            // A shot costs 30 when isAimOverTarget is true, 10
                                                            // when the sampled pixel is anything but white, and
                                                            // 0 otherwise. Math.max keeps targetHealth from
                                                            // going below 0. For example, 50 becomes 20, then
                                                            // 10, and a miss leaves 10.
                                                            targetHealth = Math.max(0, targetHealth - (isAimOverTarget() ? 30 : pixel == -1 ? 0 : 10));
                                                            shotsLeft--;
                                                            playChannelOne(50);
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    setAimPhase(-1);
                                                    setScreenState(0, 0, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (aimPhase == -1) {}
                                            break;
                                        case 17:
                                            if (isKeyPressed(19)) {
                                                requestState(21);
                                                // Restores the camera position saved when the
                                                // pending scene was applied.
                                                cameraX = savedCameraX;
                                                cameraY = savedCameraY;
                                                restoreRequested = true;
                                                setScreenState(0, 0, 0);
                                            }
                                            break;
                                        case 18:
                                            // Pre-increment closes the splash on the 53rd update
                                            // and resets the timer for the next use.
                                            if (++splashTimer > 52) {
                                                splashAnim = null;
                                                setScreenState(0, 0, 0);
                                                splashTimer = 0;
                                            }
                                            break;
                                        case 19:
                                            countdownTicks++;
                                            // Parameter 16 is a fixed 60-tick countdown drawn as
                                            // text. Otherwise the splash ends when the tick count
                                            // equals the animation frame count.
                                            if (overlayParam == 16) {
                                                if (countdownTicks >= 60) {
                                                    splashAnim = null;
                                                    setScreenState(0, 0, 0);
                                                    countdownTicks = 0;
                                                }
                                                break;
                                            }
                                            splashAnim.advance(1);
                                            if (animationDuration(splashAnim) == countdownTicks) {
                                                splashAnim = null;
                                                setScreenState(0, 0, 0);
                                                countdownTicks = 0;
                                            }
                                            break;
                                        case 20:
                                            resultTimer++;
                                            // Closes after 2 * FRAME_RATE frames when player is in
                                            // state 17, otherwise after 4 * FRAME_RATE. For
                                            // example, at 20 frames per second these are 40 and 80
                                            // frames.
                                            if (player.state == 17 && resultTimer > 2 * Callback.FRAME_RATE
                                                    || resultTimer > 4 * Callback.FRAME_RATE) {
                                                setScreenState(0, 0, 0);
                                                finishResult();
                                            }
                                            // finishResult runs every frame once fadingOut is
                                            // false, in addition to the call when the overlay
                                            // closes.
                                            if (!fadingOut) {
                                                finishResult();
                                            }
                                            // Once the result has closed, the retry is done.
                                            if (currentScreen != 20) {
                                                pendingAction = 0;
                                            }
                                            break;
                                        case 21:
                                            // Loads the level one step per frame while the progress bar is shown.
                                            switch (overlayPos) {
                                                case 33:
                                                    loadLevelData();
                                                    configureLevelSprites();
                                                    break;
                                                case 34:
                                                    loadSprites();
                                                    break;
                                                case 35:
                                                    for (int bank = 0; bank < 2; bank++) {
                                                        Layer.refresh(bank);
                                                    }
                                                    break;
                                                case 36:
                                                    forceReload = false;
                                                    setScreenState(0, 0, 0);
                                                    setSoftKeys(-2, -1);
                                                    break;
                                                default:
                                                    if (overlayPos < 33) {
                                                        int needsLoad;
                                                        switch (overlayPos) {
                                                            case 1:
                                                            case 3:
                                                            case 10:
                                                            case 18:
                                                            case 19:
                                                            case 20:
                                                            case 21:
                                                            case 22:
                                                            case 23:
                                                            case 24:
                                                            case 25:
                                                            case 26:
                                                            case 27:
                                                            case 28:
                                                            case 29:
                                                                needsLoad = 1;
                                                                break;
                                                            default:
                                                                needsLoad = 0;
                                                                break;
                                                        }
                                                        if (needsLoad != 0) {
                                                            loadActorSprite(overlayPos);
                                                        }
                                                    }
                                                    break;
                                            }
                                            overlayPos++;
                                            break;
                                        case 22:
                                            if (!isKeyPressed(19) && !isKeyPressed(16)) {
                                                if (debugOverlay) {
                                                    if (isKeyPressed(11)) {
                                                        setScreenState(0, 0, 0);
                                                        // Every slot is emptied, and loaded entities are
                                                        // started first. The stage then gets event 1001 and
                                                        // the game is saved before state 19 restarts at
                                                        // level 0.
                                                        for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                            if (Item.isValid(entities[entityIndex])) {
                                                                entities[entityIndex].start();
                                                            }
                                                            entities[entityIndex] = null;
                                                        }
                                                        triggerLevel = -1;
                                                        Item stageItem;
                                                        (stageItem = Item.findItem(triggerItemId = Integer.parseInt(stageList[debugCursor][1]))).sendEvent(1001);
                                                        saveState();
                                                        startMode(19, 0);
                                                    } else if (isKeyPressed(8)) {
                                                        // The cursor wraps by cheatNames.length, so
                                                        // stageList must have at least that many rows.
                                                        debugCursor = (--debugCursor + cheatNames.length) % cheatNames.length;
                                                    } else if (isKeyPressed(14)) {
                                                        debugCursor = (++debugCursor + cheatNames.length) % cheatNames.length;
                                                    }
                                                    GameBase.requestRepaint();
                                                }
                                                break;
                                            }
                                            setScreenState(0, 0, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    // In map view, loading and result states, this break leaves
                                    // the phase switch. Cheat keys, area visibility, actor, camera
                                    // and physics updates, spawning, timers, saving and tickCount
                                    // are all skipped for that frame.
                                    if (currentScreen == 17 || currentScreen == 21 || currentScreen == 20) {
                                        break;
                                    }
                                }
                                // Key 16 opens the cheat menu over any state that reaches this
                                // point.
                                if (debugOverlay && isKeyDown(16)) {
                                    setScreenState(9, 0, 0);
                                }
                                if (debugOverlay && isKeyDown(17)) {
                                    Item lastEntity = null;
                                    for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                        if (entities[entityIndex] != null && entityIndex != 2) {
                                            lastEntity = entities[entityIndex];
                                        }
                                    }
                                    // Key 17 acts on the last non-null entity, skipping slot 2.
                                    // The branch is chosen by attributes[1] and the link and
                                    // destination fields, tried in this order.
                                    if (lastEntity != null && 18 == lastEntity.attributes[1]) {
                                        // Zero health makes aiming case 0 call setAimPhase(1) on
                                        // the next update.
                                        targetHealth = 0;
                                        aimPhase = 0;
                                    } else if (lastEntity != null && 20 == lastEntity.attributes[1]) {
                                        lastEntity.sendEvent(1007);
                                    } else if (lastEntity != null && lastEntity.attributes[24] > 0
                                            && Item.findItem(lastEntity.attributes[24]) != null
                                            && 19 != lastEntity.attributes[1]) {
                                        Layer2 linked = (Actor) getSpriteAt(lastEntity.attributes[24]);
                                        if (10 == lastEntity.attributes[1]) {
                                            linked.trigger(player, 31, 0, 0, 0);
                                        }
                                    } else if (lastEntity != null && lastEntity.attributes[12] > 0) {
                                        Layer2 destination = (Actor) getSpriteAt(lastEntity.attributes[12]);
                                        player.setPosition(destination.posX, destination.posY);
                                        resetCamera();
                                        updateCamera();
                                        lastEntity.enter();
                                    } else if (lastEntity != null && lastEntity.attributes[13] > 0
                                            && (4 != lastEntity.attributes[1] || lastEntity.progressCount >= lastEntity.attributes[11])) {
                                        if (19 == lastEntity.attributes[1]) {
                                            player.linkedActor = (Actor) getSpriteAt(lastEntity.attributes[24]);
                                        }
                                        Layer2 destination = (Actor) getSpriteAt(lastEntity.attributes[13]);
                                        player.setPosition(destination.posX, destination.posY);
                                        resetCamera();
                                        updateCamera();
                                        lastEntity.finish();
                                    } else if (lastEntity != null && 4 == lastEntity.attributes[1]) {
                                        lastEntity.progressCount = lastEntity.attributes[11];
                                        lastEntity.finish();
                                    } else {
                                        Layer2 stageEntry = null;
                                        if (actionList.size() > 0) {
                                            int entryIndex = 0;
                                            for (; entryIndex < actionList.size()
                                                    && (stageEntry = (Item) actionList.elementAt(entryIndex)).attributes[22] != 0; stageEntry = null, entryIndex++) {}
                                            if (stageEntry == null) {
                                                stageEntry = (Item) actionList.elementAt(0);
                                            }
                                        }
                                        Layer2 entryPoint;
                                        if (stageEntry != null && (entryPoint = (Actor) getSpriteAt(stageEntry.attributes[5])) != null) {
                                            // 12800 in 8-bit fixed point is 50 pixels below the
                                            // entry point.
                                            player.setPosition(entryPoint.posX, entryPoint.posY + 12800);
                                            resetCamera();
                                            updateCamera();
                                        }
                                    }
                                }
                                startProfileTimer();
                                // tickCount starts at -1, so the first full update makes it 0.
                                tickCount++;
                                areaObjects.removeAllElements();
                                for (int areaIndex = 0; areaIndex < activationAreaCount; areaIndex++) {
                                    Layer2 area;
                                    int[] bounds;
                                    if (isRectVisible(bounds = (area = activationAreas[areaIndex]).bounds)) {
                                        // 0x400 acts as the shown marker. An area is shown only
                                        // while the bit is clear and hidden only while it is set,
                                        // so each change runs once rather than every frame.
                                        if ((area.flags & 0x400) == 0) {
                                            area.show();
                                            for (int spriteIndex = 0; spriteIndex < layerCount; spriteIndex++) {
                                                Layer2 sprite;
                                                // Only sprites inside the area bounds and with none
                                                // of the 0x102c00 bits set are shown. Sprites hidden
                                                // on leaving are filtered by 0x10102000 instead.
                                                if (((sprite = sprites[spriteIndex]).flags & 0x102c00) == 0
                                                        && containsPoint(sprite.posX, sprite.posY, bounds)) {
                                                    sprite.show();
                                                }
                                            }
                                        }
                                        // currentArea ends up as the last in-view area in array
                                        // order. Leaving an area clears it only if that area was
                                        // the current one.
                                        currentArea = area;
                                        ((Frame) area).collect(areaObjects, farViewRect);
                                    } else if ((area.flags & 0x400) != 0) {
                                        area.setVisible(false);
                                        if (currentArea == area) {
                                            currentArea = null;
                                        }
                                        for (int spriteIndex = 0; spriteIndex < activeSpriteCount; spriteIndex++) {
                                            Layer2 sprite;
                                            if (((sprite = activeSprites[spriteIndex]).flags & 0x10102000) == 0
                                                    && containsPoint(sprite.posX, sprite.posY, bounds)) {
                                                sprite.setVisible(false);
                                            }
                                        }
                                    }
                                }
                                // Walks backwards because removeEntity compacts the array. Going
                                // forwards would skip the element that moves into a freed slot.
                                // Any sprite whose 0x2c00 bits are not exactly 0x400 is dropped
                                // from both activeSprites and activeActors.
                                for (int spriteIndex = activeSpriteCount - 1; spriteIndex >= 0; spriteIndex--) {
                                    Layer2 sprite;
                                    if (((sprite = activeSprites[spriteIndex]).flags & 0x2c00) != 1024) {
                                        activeSpriteCount = removeEntity(activeSprites, activeSpriteCount, sprite);
                                        activeActorCount = removeEntity(activeActors, activeActorCount, sprite);
                                    }
                                }
                                nearbyActorCount = 0;
                                for (int index = 0; index < activeActorCount; index++) {
                                    Actor actor;
                                    // Actors flagged 0x10000000 are always listed. Others must be
                                    // enabled, not in state 7, without flag 8, and inside
                                    // nearViewRect. nearbyActors needs room for activeActorCount entries.
                                    if ((actor = activeActors[index]).hasFlag(268435456)
                                            || actor.isEnabled() && actor.state != 7 && !actor.hasFlag(8)
                                            && containsPoint(actor.posX, actor.posY, nearViewRect)) {
                                        nearbyActors[nearbyActorCount++] = actor;
                                    }
                                }
                                Frame.visibleCount = 0;
                                Frame.markerCount = 0;
                                String frameNames = "";
                                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                                    if (frames[frameIndex].hasFlag(1024)) {
                                        for (int childIndex = frames[frameIndex].childCount - 1; childIndex >= 0; childIndex--) {
                                            Layer2 child;
                                            if ((child = (Actor) frames[frameIndex].children[childIndex]).hasFlag(1024)
                                                    && intersects(child.bounds, nearViewRect)) {
                                                Frame.visibleCount++;
                                                if (child.type == 5) {
                                                    Frame.markerCount++;
                                                }
                                            }
                                        }
                                        frameNames = new StringBuffer().append(frameNames).append(frames[frameIndex].name)
                                                .append(", ").toString();
                                    }
                                }
                                recordProfile(6);
                                startProfileTimer();
                                if (throttled) {
                                    periodCounter++;
                                }
                                // When not throttled, every frame steps. When throttled, a step
                                // happens once every updatePeriod * 2 frames; for example,
                                // updatePeriod 3 steps every 6th frame. The counter is tested for
                                // equality, so it must be reset here each time it reaches the
                                // period.
                                if (!throttled || periodCounter == updatePeriod << 1 && !stepFrame) {
                                    stepFrame = true;
                                    periodCounter = 0;
                                }
                                // Actors move only while no overlay is open. Projectiles still
                                // step whenever stepFrame is set; the camera follows its mode on
                                // every frame but under the dialogue.
                                if (stepFrame && currentScreen == 0) {
                                    updateSpriteStates();
                                }
                                if (stepFrame) {
                                    updateProjectiles();
                                }
                                recordProfile(5);
                                startProfileTimer();
                                Frame.updateAll();
                                if (currentScreen != 1) {
                                    updateCameraView();
                                }
                                recordProfile(7);
                                startProfileTimer();
                                updateEffects();
                                recordProfile(2);
                                startProfileTimer();
                                recordProfile(0);
                                startProfileTimer();
                                int size;
                                Layer2 spawnPoint;
                                // At most one spawned actor exists at a time: a new one appears
                                // only while the list is empty and a spawn point is found. Its
                                // home is set to the spawn point.
                                if (autoBattle && fastMode && (size = spawnedActors.size()) < 1
                                        && (spawnPoint = findSpawnPoint()) != null) {
                                    Assets entity = (Assets) cloneSprite(findPooledSprite(20, 2));
                                    Actor spawned;
                                    (spawned = getPooledEmptySprite(1)).homeX = spawnPoint.posX;
                                    spawned.homeY = spawnPoint.posY;
                                    spawned.setPosition(spawnPoint.posX, spawnPoint.posY);
                                    entity.attach(spawned);
                                    spawnedActors.addElement(spawned);
                                }
                                // The delay counts down only while dialogBoxGroup is 14 and fires
                                // once, when it reaches 0.
                                if (delayTicks > 0 && dialogBoxGroup == 14 && --delayTicks == 0) {
                                    clearTextState();
                                }
                                firePendingTrigger();
                                // The level's scene steps while no overlay holds it, as the
                                // dialogue pauses it.
                                if (currentScreen == 0) {
                                    updateFrame();
                                }
                                recordProfile(4);
                                if (isScriptDone()) {
                                    // A save is skipped while the player's health is 0 or less.
                                    // saveRequested stays set, so the save is retried on a later
                                    // idle frame.
                                    if (saveRequested && player.health > 0) {
                                        saveRequested = false;
                                        saveState();
                                    }
                                    if (refreshRequested) {
                                        refreshRequested = false;
                                        refreshVisibleGroups();
                                    }
                                    // Points and money are snapshotted only on idle frames.
                                    lastPoints = currentPoints;
                                    checkpoint = CountdownTimer.money;
                                }
                                // Autosave runs only with no overlay open and resumeIndex at -1.
                                if (currentScreen == 0 && resumeIndex == -1) {
                                    autoSave();
                                }
                                return;
                            }
                        case 3:
                            {
                                Graphics graphics = GameBase.graphics;
                                if (currentScreen == 21) {
                                    // -16777216 and -65536 are opaque black and opaque red in
                                    // ARGB.
                                    fillScreen(graphics, -16777216);
                                    fonts[1].setPalette(0);
                                    fonts[1].drawText(graphics, getString(14), 4, 195, 36);
                                    // The bar is overlayPos * 320 / 37 wide. For example, step 18
                                    // gives 155 pixels and the final step 36 gives 311.
                                    fillRect(graphics, -65536, 0, 200, overlayPos * Callback.SCREEN_WIDTH / 37, 10);
                                    break;
                                }
                                Layer.drawLayers(graphics, 0);
                                // Everything after the layers is clipped to the 320 by 240 screen.
                                GameBase.setClip(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
                                // The background objects near the view go on the map, under the
                                // other objects.
                                GameBase.selectBuffer(GameBase.backBuffer);
                                Tile.animateAll();
                                if (cheatShowGrid) {
                                    drawTileCounts(graphics, 2, viewRect);
                                }
                                startProfileTimer();
                                drawWorld(graphics);
                                recordProfile(1);
                                startProfileTimer();
                                Assets.drawAll(graphics);
                                if (highlightTicks > 0) {
                                    if (highlightActor != null) {
                                        // The first frame only creates the highlight; later frames
                                        // follow the actor's anchor. The ticks still run out when
                                        // there is no actor, and reaching 0 clears both fields.
                                        if (highlightSprite == null) {
                                            (highlightSprite = new Layer(spriteBanks[1][4], 0, 0)).setAnimation(highlightFrame, -1);
                                        } else {
                                            highlightSprite.setPosition(highlightActor.anchor.posX, highlightActor.anchor.posY);
                                            highlightSprite.advance(1);
                                            highlightSprite.paint();
                                        }
                                    }
                                    if (--highlightTicks == 0) {
                                        highlightSprite = null;
                                        highlightActor = null;
                                    }
                                }
                                drawActors(graphics);
                                // The HUD is hidden during cutscenes, map view and results. Level
                                // 6 draws the battle HUD instead.
                                if (!screenPending && 17 != currentScreen && 20 != currentScreen) {
                                    if (level != 6) {
                                        // The base command group needs no selection, no running
                                        // message and no choice dialog.
                                        if (dialogBoxGroup == -1 && messageTimer <= 0 && currentScreen != 8) {
                                            runScreenScript(graphics, hudGroup);
                                        }
                                        if (currentScreen != 1) {
                                            runScreenScript(graphics, dialogBoxGroup);
                                        }
                                        if (currentScreen != 14) {
                                            drawTimer(graphics);
                                        }
                                        Actor stageActor;
                                        if ((stageActor = firstActor()) != null && Item.currentStage != null) {
                                            // A non-zero layout offset moves the stage counter 20
                                            // pixels down, from 28 to 48 for the icon and 18 to 38
                                            // for the text.
                                            if (Frame.layoutOffset() != 0) {
                                                Item.hudIcon.anchor.setPosition(185, 48);
                                            } else {
                                                Item.hudIcon.anchor.setPosition(185, 28);
                                            }
                                            Item.hudIcon.drawHud(graphics);
                                            String countText = new StringBuffer().append("").append(Item.currentStage.progressCount).toString();
                                            // Drawn as count over target, for example "3/10".
                                            String stageText = new StringBuffer().append(countText).append("/")
                                                    .append(Item.currentStage.attributes[9]).toString();
                                            if (hintTimer > 0) {
                                                hintTimer--;
                                            }
                                            setFontPalette(0, 0);
                                            if (Frame.layoutOffset() != 0) {
                                                drawString(0, stageText, 220, 38, 1);
                                            } else {
                                                drawString(0, stageText, 220, 18, 1);
                                            }
                                        }
                                        Layer2 selected;
                                        // The remaining count shows only for kind-2 items with
                                        // attributes[4] above 0 and attributes[1] other than 22.
                                        // For example, attributes[4] 5 with 2 used shows " 3".
                                        if ((selected = mainOwner()) != null && ((Actor) selected).item != null
                                                && ((Actor) selected).item.attributes[1] != 22
                                                && ((Actor) selected).item.attributes[4] > 0) {
                                            Item selectedItem;
                                            if ((selectedItem = ((Actor) selected).item).itemClass == 2) {
                                                if (ammoIcon == null) {
                                                    (ammoIcon = new Layer(spriteBanks[1][9], 0, 0)).setAnimation(12, -1);
                                                    ammoIcon.setPosition(275, 17);
                                                }
                                                if (ammoIcon != null) {
                                                    Frame.layoutOffset();
                                                    ammoIcon.setPosition(275, 17);
                                                    ammoIcon.advance(1);
                                                    ammoIcon.paint();
                                                }
                                                int remaining = selectedItem.attributes[4] - selectedItem.usedCount();
                                                String remainingText = new StringBuffer().append(" ").append(remaining).toString();
                                                if (Frame.layoutOffset() != 0) {
                                                    drawString(0, remainingText, 298, 6, 1);
                                                } else {
                                                    drawString(0, remainingText, 298, 6, 1);
                                                }
                                            } else {
                                                // Dropped for other kinds so the icon is recreated
                                                // with its start frame when a kind-2 item is
                                                // selected again.
                                                ammoIcon = null;
                                            }
                                        }
                                    } else {
                                        runScreenScript(graphics, 4);
                                        drawRouteInfo();
                                    }
                                }
                                if (popupTicks > 0) {
                                    // The popup is created at 160, 105 on its first frame and
                                    // advances until its last frame, then holds there. When the
                                    // ticks run out, popupShown is cleared.
                                    if (popupAnim == null) {
                                        (popupAnim = new Layer(hudSprites[1], 0, 0)).setAnimation(popupFrame, -1);
                                        popupAnim.setPosition(160, 105);
                                        popupStep = 0;
                                    } else if (popupStep < animationDuration(popupAnim)) {
                                        popupAnim.advance(1);
                                        popupStep++;
                                    }
                                    if (--popupTicks == 0) {
                                        popupAnim = null;
                                        CountdownTimer.popupShown = false;
                                    }
                                }
                                if (8 != currentScreen) {
                                    updatePopups();
                                }
                                // Messages wait while a popup is showing.
                                if (messageTimer > 0 && popupTicks <= 0) {
                                    if (hudImage.getFrame() <= 5) {
                                        playTrack(6, false);
                                    }
                                    hudImage.paint();
                                    hudImage.advance(1);
                                    setFontPalette(0, 0);
                                    // The text appears only after the timer has dropped more than
                                    // 21 below MESSAGE_TIME, leaving the opening frames of the
                                    // animation without text.
                                    if (messageTimer < Callback.MESSAGE_TIME - 21) {
                                        short[] lines = measureText(fonts[0], getString(messageTextId), 290);
                                        fonts[0].drawLines(GameBase.graphics, getString(messageTextId), lines, 160, 190, 0, lines[0], 1, -1);
                                    }
                                    // The end of a message starts the bonus payout with the
                                    // current pending bonus.
                                    if (--messageTimer <= 0) {
                                        bonusTicks = Callback.BONUS_STEPS;
                                        bonusValue = Item.pendingBonus;
                                        hudImage.setAnimation(-1, -1);
                                    }
                                    if (!Item.bonusLabel.equals("")) {
                                        drawString(0, Item.bonusLabel, 160, bonusTextY, 1);
                                    }
                                }
                                // Plays once, on the first payout frame.
                                if (bonusTicks == Callback.BONUS_STEPS) {
                                    playChannelOne(49);
                                }
                                // Counts the pending bonus into the money over several frames.
                                if (bonusTicks > 0 && (bonusValue / Callback.BONUS_STEPS != 0 || bonusValue % Callback.BONUS_STEPS != 0)) {
                                    if (bonusValue != 0) {
                                        fonts[1].setPalette(0);
                                        fonts[1].drawText(GameBase.graphics,
                                                new StringBuffer().append("+ ").append(getString(116)).append(formatNumber(bonusValue, 0))
                                                .toString(), 160, bonusTextY, 3);
                                    }
                                    // The bonus label rises 4 pixels per frame from 190.
                                    bonusTextY = GameBase.limit(bonusTextY -= 4, 160);
                                    if (Item.pendingBonus % Callback.BONUS_STEPS != 0) {
                                        CountdownTimer.money++;
                                        Item.pendingBonus--;
                                    }
                                    // pendingBonus is not reduced by this share, so the same
                                    // amount is added again every frame until bonusTicks runs out
                                    // and pendingBonus is cleared.
                                    CountdownTimer.money += Item.pendingBonus / Callback.BONUS_STEPS;
                                    if (--bonusTicks == 0) {
                                        Item.pendingBonus = 0;
                                    }
                                } else {
                                    // The next bonus starts again from 190.
                                    bonusValue = 0;
                                    bonusTicks = 0;
                                    bonusTextY = 190;
                                }
                                if (flashTicks > 0 && messageTimer <= 0) {
                                    flashTicks--;
                                    String text;
                                    // A missing text ends the hint at once.
                                    if ((text = getString(flashTextId)) == null) {
                                        flashTicks = 0;
                                    } else {
                                        short[] lines = measureText(fonts[1], text, 310);
                                        fonts[1].measure(text);
                                        int textWidth = 320 * (lines[0] - 1) + lines[valuesPerLine * lines[0]];
                                        int lineHeight = fonts[1].getSpacing() + fonts[1].getHeight();
                                        int iconWidth = 0;
                                        if (hintIconFrame != -1) {
                                            int frame = spriteBanks[1][4].frameOf(hintIconFrame, 0);
                                            iconWidth = spriteBanks[1][4].getFrameWidth(frame);
                                            textWidth += iconWidth;
                                        }
                                        // Height is one line per 320-pixel row plus 5. For
                                        // example, lineHeight 14 and dialogTextHeight 500 give 1 + 499 /
                                        // 320 = 2 rows, so 33 pixels.
                                        int boxHeight = lineHeight * (1 + (textWidth - 1) / 320) + 5;
                                        setColor(-10141898);
                                        fillTranslucent(GameBase.graphics, 0, 70, Callback.SCREEN_WIDTH, boxHeight);
                                        GameBase.graphics.setColor(16761683);
                                        GameBase.fillRect(GameBase.graphics, 0, 70, Callback.SCREEN_WIDTH, 1);
                                        GameBase.fillRect(GameBase.graphics, 0, boxHeight + 70, Callback.SCREEN_WIDTH, 1);
                                        setFontPalette(1, 0);
                                        if (boxHeight / lineHeight > 1) {
                                            fonts[1].drawLines(GameBase.graphics, text, lines, 160,
                                                    70 + boxHeight / 2 + fonts[1].getHeight() / 2, 0, 999, 3);
                                        } else {
                                            // A single line is shifted left by half the icon width
                                            // so the icon fits after it.
                                            fonts[1].drawLines(GameBase.graphics, text, lines, 160 - iconWidth / 2,
                                                    70 + boxHeight / 2 + fonts[1].getHeight() / 2, 0, 999, 3);
                                        }
                                        if (hintIcon == null) {
                                            hintIcon = new Layer(spriteBanks[1][4], 120, 70 + boxHeight / 2);
                                        }
                                        if (hintIconFrame != -1) {
                                            hintIcon.setAnimation(hintIconFrame, -1);
                                            if (boxHeight / lineHeight > 1) {
                                                hintIcon.setPosition((textWidth + iconWidth) % 320, boxHeight + 70 - lineHeight / 2);
                                            } else {
                                                hintIcon.setPosition(160 + textWidth / 2 - iconWidth + 2, 70 + boxHeight / 2);
                                            }
                                            hintIcon.advance(1);
                                            hintIcon.paint();
                                        }
                                    }
                                } else {
                                    drawHint();
                                }
                                if (dimScreen) {
                                    setColor(1722465194);
                                    fillTranslucent(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
                                }
                                switch (fadeMode) {
                                    case 0:
                                        fadeAmount = 0;
                                        break;
                                    case 10:
                                        // Fading in grows the band by 4 pixels per frame up to 20,
                                        // which takes 5 frames, then holds in mode 11. The aiming
                                        // overlay keeps the right softkey hidden.
                                        if ((fadeAmount += 4) >= 20) {
                                            fadeAmount = 20;
                                            fadeMode = 11;
                                            if (14 != currentScreen) {
                                                setSoftKeys(-2, 5);
                                            } else {
                                                setSoftKeys(-2, -1);
                                            }
                                        }
                                        break;
                                    case 11:
                                        if (fadeAmount >= 20) {
                                            if (14 == currentScreen) {
                                                setSoftKeys(-2, -1);
                                                break;
                                            }
                                            setSoftKeys(-2, 5);
                                        }
                                        break;
                                    case 12:
                                        // Fading out shrinks the band to 0 and returns to mode 0.
                                        // Map view keeps its softkeys.
                                        if ((fadeAmount -= 4) <= 0) {
                                            fadeAmount = 0;
                                            fadeMode = 0;
                                            if (currentScreen != 17) {
                                                setSoftKeys(-2, -1);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (fadeMode) {
                                    case 10:
                                    case 12:
                                        graphics.setColor(bandColor);
                                        // The band grows up from the bottom edge.
                                        GameBase.fillRect(graphics, 0, 240 - fadeAmount, Callback.SCREEN_WIDTH, fadeAmount);
                                        break;
                                    case 11:
                                        GameBase.repaintArea(0, 0, Callback.SCREEN_WIDTH, 240);
                                        GameBase.setColor(0);
                                        // Mode 11 blacks out the top 14 and bottom 20 buffer rows.
                                        GameBase.fillArea(0, 0, Callback.SCREEN_WIDTH, 14);
                                        GameBase.fillArea(0, 220, Callback.SCREEN_WIDTH, 20);
                                        break;
                                    default:
                                        break;
                                }
                                drawTransition(graphics);
                                if (currentScreen != 0) {
                                    switch (currentScreen) {
                                        case 1:
                                            if (bannerTicks > 0) {
                                                focusArrow.paint();
                                                focusArrow.advance(1);
                                            }
                                            runScreenScript(graphics, dialogBoxGroup);
                                            break;
                                        case 2:
                                        case 3:
                                            drawIris(graphics);
                                            break;
                                        case 4:
                                            runScreenScript(graphics, 6);
                                            break;
                                        case 5:
                                            runScreenScript(graphics, 8);
                                            break;
                                        case 7:
                                            runScreenScript(graphics, 10);
                                            break;
                                        case 8:
                                            {
                                                executeCommand(graphics, ConstantTables.screenScripts[27][4]);
                                                if (dialogMode == 1) {
                                                    fonts[0].setPalette(0);
                                                    // The fee shown is feeMultiplier * 100; for example,
                                                    // 3 shows "$300".
                                                    String prompt = new StringBuffer().append(getString(168)).append(" $")
                                                            .append(formatNumber(feeMultiplier * 100, 0)).append(" ").append(getString(169))
                                                            .toString();
                                                    short[] lines = measureText(fonts[0], prompt, 200);
                                                    fonts[0].drawLines(graphics, prompt, lines, 160, 90, 0, lines[0], 3, -1);
                                                } else if (dialogMode == 2) {
                                                    fonts[0].setPalette(0);
                                                    String prompt = getString(175);
                                                    short[] lines = measureText(fonts[0], prompt, 200);
                                                    fonts[0].drawLines(graphics, prompt, lines, 160, 90, 0, lines[0], 3, -1);
                                                }
                                                fonts[1].measure(firstOptionLabel);
                                                int firstWidth = TextRenderer.lastWidth;
                                                fonts[1].measure(secondOptionLabel);
                                                int secondWidth = TextRenderer.lastWidth;
                                                int arrowWidth = hudSprites[1].getFrameWidth(9);
                                                // The arrows flank the chosen label at 160 plus or
                                                // minus half its width and one arrow width. An
                                                // offset of 30 puts them on the second row, at 150.
                                                int arrowOffset = 30;
                                                if (choiceIndex == 0) {
                                                    fonts[1].setPalette(1);
                                                } else {
                                                    fonts[1].setPalette(0);
                                                }
                                                fonts[1].drawText(graphics, firstOptionLabel, 160, 120, 3);
                                                if (choiceIndex == 0) {
                                                    fonts[1].setPalette(0);
                                                } else {
                                                    fonts[1].setPalette(1);
                                                }
                                                fonts[1].drawText(graphics, secondOptionLabel, 160, 150, 3);
                                                if (choiceIndex == 0) {
                                                    arrowOffset = 0;
                                                }
                                                if (choiceIndex == 0) {
                                                    hudSprites[1].drawFrame(graphics, 9, 160 - firstWidth / 2 - arrowWidth, arrowOffset + 120, 0);
                                                    hudSprites[1].drawFrame(graphics, 9, 160 + firstWidth / 2 + arrowWidth, arrowOffset + 120, 0);
                                                    break;
                                                }
                                                hudSprites[1].drawFrame(graphics, 9, 160 - secondWidth / 2 - arrowWidth, arrowOffset + 120, 0);
                                                hudSprites[1].drawFrame(graphics, 9, 160 + secondWidth / 2 + arrowWidth, arrowOffset + 120, 0);
                                                break;
                                            }
                                        case 9:
                                            drawDebugOverlay(graphics);
                                            break;
                                        case 11:
                                            drawResult(graphics);
                                            break;
                                        case 12:
                                            // Clearing fadingIn while painting lets the next
                                            // update close overlay 12.
                                            fadeAlpha = 0;
                                            fadingIn = false;
                                            drawTransition(graphics);
                                            break;
                                        case 14:
                                            drawAimingScene(graphics);
                                            break;
                                        case 17:
                                            drawTarget(graphics);
                                            break;
                                        case 18:
                                            {
                                                GameBase.setClip(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
                                                graphics.setColor(0);
                                                GameBase.fillRect(graphics, 0, 0, Callback.SCREEN_WIDTH, 240);
                                                GameBase.setColor(0);
                                                GameBase.fillArea(0, 0, Callback.SCREEN_WIDTH, 240);
                                                int iconWidth = hudSprites[1].getFrameWidth(11);
                                                int iconHeight = hudSprites[1].getFrameHeight(11);
                                                hudSprites[1].drawFrame(graphics, 11, 160 - iconWidth / 2, 120 - iconHeight / 2, 0);
                                                setFontPalette(1, 0);
                                                short[] lines = measureText(fonts[1], getString(splashTextId), 200);
                                                fonts[1].drawLines(graphics, getString(splashTextId), lines, 160, 138, 0, lines[0], 17, -1);
                                                drawString(1, new StringBuffer().append(getString(107)).append(" ").append(currentPoints)
                                                        .toString(), 160, 118, 3);
                                                setFontPalette(1, 1);
                                                drawString(1, new StringBuffer().append(getString(109)).append(" ").append(bestPoints)
                                                        .toString(), 160, 91, 3);
                                                break;
                                            }
                                        case 19:
                                            if (overlayParam != 16) {
                                                if (splashAnim != null) {
                                                    splashAnim.setPosition(160, 95);
                                                    if (splashAnim.getSheet() == spriteBanks[1][16]) {
                                                        // The countdown sheet plays a sound on frames 1, 4,
                                                        // 7 and 10.
                                                        switch (splashAnim.getFrame()) {
                                                            case 1:
                                                                playChannelOne(33);
                                                                break;
                                                            case 4:
                                                                playChannelOne(32);
                                                                break;
                                                            case 7:
                                                                playChannelOne(31);
                                                                break;
                                                            case 10:
                                                                playChannelOne(34);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    splashAnim.paint();
                                                }
                                                break;
                                            }
                                            GameBase.setColor(0);
                                            GameBase.fillRect(graphics, 0, 105, Callback.SCREEN_WIDTH, 30);
                                            drawString(1, "1 2 3 GO", 160, 120, 3);
                                            break;
                                        case 20:
                                            drawResult(graphics);
                                            if (!fadingOut) {
                                                runScreenScript(graphics, 23);
                                                if (resultAnim == null) {
                                                    resultAnim = new Layer(spriteBanks[1][21], 120, 120);
                                                }
                                                resultAnim.setPosition(160, 120);
                                                if (player.state == 7) {
                                                    // Toggling playResultSound plays the result music
                                                    // once. A player in state 7 gets music 13 and
                                                    // animation 0, and any other state gets music 7 and
                                                    // animation 1.
                                                    if (playResultSound) {
                                                        playTrack(13, false);
                                                        playResultSound = !playResultSound;
                                                    }
                                                    resultAnim.setAnimation(0, -1);
                                                } else {
                                                    if (playResultSound) {
                                                        playTrack(7, false);
                                                        playResultSound = !playResultSound;
                                                    }
                                                    resultAnim.setAnimation(1, -1);
                                                }
                                                resultAnim.advance(1);
                                                resultAnim.paint();
                                            }
                                            break;
                                        case 22:
                                            drawIdLabels(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The later layers are drawn last so they cover the scene, HUD and
                                // overlays.
                                paintOverlay();
                                if (dialogBoxGroup == -1 && messageTimer <= 0) {
                                    runScreenScript(graphics, overlayGroup);
                                }
                                if (blinking) {
                                    drawBlink(graphics);
                                }
                                drawSoftKeys(leftKeyLabel, rightKeyLabel);
                                drawArrowLabels();
                                recordProfile(3);
                                if (cheatProfiler) {
                                    drawProfile(graphics);
                                }
                                drawFpsCounter(graphics);
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 20:
                handleShopEvent(phase);
                return;
            case 21:
                handleMapEvent(phase);
                return;
            case 22:
                handleObjectiveEvent(phase);
                return;
            case 23:
                handleWarpEvent(phase);
                return;
            case 24:
                handlePortalPromptEvent(phase);
                break;
            default:
                break;
        }
    }
}
