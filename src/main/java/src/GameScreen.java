import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Callback {
    private static int frameCounter;
    static int level;
    private static boolean dimScreen;
    static int tickCount = -1;
    private static int pendingAction = 0;
    private static Layer resultAnim;
    private static int resultTimer = 0;
    static int lastState = -1;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    private static TextRenderer[] hudSprites;
    public static Layer2[] sprites;
    public static int spriteCount;
    private static Tile[] tiles;
    public static Layer2[] areas;
    public static int areaCount;
    private static Layer2[] fieldTiles;
    private static int animFrame;
    public static Item[] items;
    public static int itemCount;
    public static Layer2[] activeSprites;
    public static int activeSpriteCount;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] visibleActors;
    public static int visibleActorCount;
    private static Frame[] frames;
    private static int frameObjectCount;
    private static Layer2[] exitObjects;
    private static int exitCount;
    public static Layer2[] bgLayers;
    public static int bgCount;
    private static int drawQueueSize;
    public static Vector messages;
    public static Vector spawnedActors;
    public static Vector areaObjects;
    static CountdownTimer player;
    private static int mapCol;
    private static int chargeCounter;
    private static int comboCounter;
    private static int hudGroup;
    static int selectedIndex;
    private static int overlayGroup;
    private static int messageTimer;
    private static int bonusTicks;
    private static int bonusValue;
    private static int flashTicks;
    static int bannerTicks;
    private static Layer messageAnim;
    private static int hintIconFrame;
    private static Layer hintIcon;
    private static Vector actorQueue;
    private static Vector removedActors;
    private static Vector pendingItems;
    private static Actor cameraTarget;
    private static Tile blipSprite;
    static boolean autoSaveEnabled;
    static Item[] entities;
    static Vector actionList;
    private static int animTimer;
    private static boolean restoreRequested;
    static boolean spawnEnabled;
    static boolean spawnReady;
    public static int[] viewRect;
    public static int[] areaFilter;
    static int dialogTotal;
    static int dialogIndex;
    static boolean saveRequested;
    static boolean refreshRequested;
    public static Layer2 currentArea;
    private static int popupTicks;
    private static int popupFrame;
    static int stageId;
    private static int lastIndex;
    private static int splashTimer;
    private static int currentPoints;
    private static int bestPoints;
    private static int lastPoints;
    static int lastMoney;
    private static Layer splashAnim;
    private static Actor highlightActor;
    private static Layer highlightAnim;
    private static int highlightFrame;
    private static int highlightTicks;
    private static int countdownTicks;
    static Layer bannerAnim;
    static boolean cursorLocked;
    private static boolean loadingActive;
    private static boolean notEnoughMoney;
    private static boolean actionPending;
    private static boolean flagH;
    private static boolean flagI;
    private static int choiceIndex;
    private static boolean flagJ;
    private static int[][] cellTable;
    private static String firstOptionLabel;
    private static String secondOptionLabel;
    static int dialogMode;
    static Overlay dialogTarget;
    private static char[] charBuffer;
    private static int lineIndex;
    private static boolean flagN;
    private static int fadeMode;
    private static int fadeColor;
    private static int fadeAmount;
    private static int fadeValue;
    private static boolean fadingOut;
    private static boolean fadingIn;
    private static boolean flagQ;
    private static int blinkCounter;
    private static boolean blinking;
    private static int updatePeriod;
    private static int periodCounter;
    private static boolean throttled;
    private static boolean stepFrame;
    private static int pendingEvent;
    private static int eventStage;
    static int currentState;
    private static boolean flagU;
    private static boolean flagW;
    private static short shortParam;
    public static boolean cheatFlagA;
    private static boolean cheatInvincible;
    private static boolean cheatShowGrid;
    public static boolean cheatFlagB;
    private static boolean cheatSave;
    public static boolean cheatFlagC;
    private static boolean cheatAdvance;
    public static boolean cheatWarp;
    private static boolean cheatFlagD;
    private static boolean cheatProfiler;
    private static boolean cheatMoney;
    private static boolean cheatLastLevel;
    private static boolean cheatsEnabled;
    private static String[] cheatNames;
    private static int[] cheatStates;
    private static int debugCursor;
    private static long[] frameTimesA;
    private static long[] frameTimesB;
    private static long profileTotal;
    private static boolean resetProfile;
    private static int[] levelStartStages;
    private static String[][] stageList;
    private static byte[] mapData;
    private static int resumeIndex;
    private static boolean cutsceneActive;
    private static int[] optionScenes;
    private static boolean closeRequested;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int[] gridPoints;
    private static int effectType;
    private static int effectX;
    private static int effectY;
    private static int effectColor;
    private static int defaultEffectColor;
    private static Layer popupAnim;
    private static int popupStep;
    static boolean hintBlink;
    static int hintTimer;
    /**
     * Reload value for blinkCounter once it reaches 0.
     */
    static final int blinkReset;
    private static Layer ammoIcon;
    private static int bonusTextY;
    static int overlayState;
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
    static Actor shopActor;
    private static int idleTicks;
    private static int delayTicks;
    private static int aimPhase;
    static int aimTimer;
    static int shotsLeft;
    static int targetHealth;
    static Actor aimCursor;
    private static TextRenderer targetSheet;
    private static int[][] shotMarks;
    private static int pendingScene;
    private static int savedCameraX;
    private static int savedCameraY;
    /**
     * Scales the fee: each unit costs 100 money.
     */
    static int feeMultiplier;

    // Runs the handler of the current state; in state 19 phase 2 updates the game and phase 3 paints it.
    private static void handleState(int phase) {
        switch (currentState) {
            case 1:
                handleState1(phase);
                return;
            case 2:
                handleState2(phase);
                return;
            case 3:
                handleState3(phase);
                return;
            case 4:
                handleState4(phase);
                return;
            case 5:
                handleState5(phase);
                return;
            case 6:
                handleState6(phase);
                return;
            case 7:
                handleState7(phase);
                return;
            case 8:
                handleState8(phase);
                return;
            case 9:
                handleState9(phase);
                return;
            case 10:
                handleState10(phase);
                return;
            case 12:
                handleState12(phase);
                return;
            case 17:
                handleState17(phase);
                return;
            case 18:
                handleState18(phase);
                return;
            case 19:
                {
                    // Phase 1 initialises the game, phase 2 updates one frame and phase 3 paints
                    // it.
                    int phaseCopy = phase;
                    switch (phase) {
                        case 1:
                            initGame();
                            break;
                        case 2:
                            {
                                // Key 18 triggers event 5 only while an event is pending.
                                if (isKeyDown(18) && pendingEvent != -1) {
                                    triggerEvent(5);
                                }
                                // Close is requested only in event stage 5 during a cutscene. The
                                // timer start time is set to -1 at the same moment.
                                if (isKeyDown(19) && eventStage == 5 && cutsceneActive) {
                                    closeRequested = true;
                                    CountdownTimer.startTime = -1L;
                                }
                                // While resetProfile is set, frameTimesA is reallocated on every
                                // update.
                                if (resetProfile) {
                                    frameTimesA = new long[8];
                                }
                                Overlay.activeCount = 0;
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
                                if ((17 == overlayState && !fadingOut ? 1 : 0) != 0) {
                                    GameBase.cancelTransition();
                                }
                                GameBase.selectBuffer(GameBase.backBuffer);
                                Tile.animateAll();
                                // alertActive is set by the first active type-20 actor without
                                // flag 8. It is set false only after a full scan, which includes
                                // an empty actor list.
                                int actorIndex = 0;
                                while (true) {
                                    if (actorIndex >= actorCount) {
                                        Overlay.alertActive = false;
                                        break;
                                    }
                                    if (actors[actorIndex].type == 20 && !actors[actorIndex].hasFlag(8)
                                            && actors[actorIndex].isActive()) {
                                        Overlay.alertActive = true;
                                        break;
                                    }
                                    actorIndex++;
                                }
                                // Waits for isIdle before changing scene. The camera is saved
                                // first so that leaving overlay 17 with key 19 can restore it.
                                if (pendingScene != -1 && isIdle()) {
                                    changeScene(pendingScene);
                                    pendingScene = -1;
                                    int x = cameraX;
                                    int y = cameraY;
                                    int xCopy = x;
                                    savedCameraX = x;
                                    savedCameraY = y;
                                    cameraMode = 3;
                                }
                                if (closeRequested && !isBusy()) {
                                    openOverlay(0, 0, 0);
                                }
                                // Passing 0 to openOverlay requests the state this method treats
                                // as no overlay.
                                if (overlayState != 0) {
                                    overlaySwitch: switch (overlayState) {
                                        case 1:
                                        case 5:
                                            updateHud();
                                            updateOverlayInput();
                                            if (isOverlayDone()) {
                                                bannerAnim.setAnimation(-1, -1);
                                                openOverlay(0, 0, 0);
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
                                            openOverlay(0, 0, 0);
                                            break;
                                        case 3:
                                            // Slides by 5 pixels per frame until 160. For example,
                                            // starting at 0 takes 32 frames.
                                            if (overlayPos < 160) {
                                                overlayPos += 5;
                                                break;
                                            }
                                            openOverlay(0, 0, 0);
                                            break;
                                        case 4:
                                            if (isOverlayDone()) {
                                                // Key 11 activates overlayItem. Key 19 also closes
                                                // the overlay, but only when overlayParam is 1.
                                                if (isKeyPressed(11)) {
                                                    Item.activate(-1, overlayItem);
                                                    openOverlay(0, 0, 0);
                                                } else if (overlayParam == 1 && isKeyPressed(19)) {
                                                    openOverlay(0, 0, 0);
                                                }
                                            }
                                            updateOverlayInput();
                                            break;
                                        case 7:
                                            if (isOverlayDone() && isKeyPressed(11)) {
                                                Actor target;
                                                (target = CountdownTimer.target).setMode(-2);
                                                Item targetItem;
                                                if ((targetItem = target.item) != null
                                                        && (targetItem.params[1] == 1 || targetItem.params[1] == 24)) {
                                                    targetItem.useOn(target);
                                                }
                                                openOverlay(0, 0, 0);
                                            }
                                            updateOverlayInput();
                                            break;
                                        case 8:
                                            if (actionPending) {
                                                setSoftkeys(-2, -1);
                                            }
                                            // Moving is clamped, not wrapped: up selects 0 and
                                            // down selects 1.
                                            if (isKeyPressed(8)) {
                                                playSound(46);
                                                if (choiceIndex == 1) {
                                                    choiceIndex--;
                                                }
                                            }
                                            if (isKeyPressed(14)) {
                                                playSound(46);
                                                if (choiceIndex == 0) {
                                                    choiceIndex++;
                                                }
                                            }
                                            // Falls through only on key 11, or on key 18 while not
                                            // idle.
                                            if (!isKeyPressed(11) && (isIdle() || !isKeyPressed(18))) {
                                                break;
                                            }
                                            playSound(47);
                                            if (optionScenes != null) {
                                                changeScene(optionScenes[choiceIndex]);
                                            }
                                            if (dialogMode == 1 && shopActor != null && !shopActor.hasFlag(8)) {
                                                if (choiceIndex != 0) {
                                                    for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                        if (entities[entityIndex] != null
                                                                && entities[entityIndex].params[1] == 25) {
                                                            entities[entityIndex].sendEvent(1009);
                                                            if (shopActor != null) {
                                                                shopActor.setFlag(8);
                                                            }
                                                            // Leaves the whole overlay switch. The overlay stays
                                                            // open and player does not get event 18 on this
                                                            // path.
                                                            break overlaySwitch;
                                                        }
                                                    }
                                                    openOverlay(0, 0, 0);
                                                    if (shopActor != null) {
                                                        shopActor.setFlag(8);
                                                    }
                                                } else if (CountdownTimer.money > feeMultiplier * 100) {
                                                    CountdownTimer.money -= feeMultiplier * 100;
                                                    onFeePaid();
                                                    choiceIndex = 0;
                                                    for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                        if (entities[entityIndex] != null) {
                                                            entities[entityIndex].sendEvent(1019);
                                                        }
                                                    }
                                                    openOverlay(12, 0, 0);
                                                    if (shopActor != null) {
                                                        shopActor.setFlag(8);
                                                    }
                                                } else {
                                                    showMessage(165);
                                                    notEnoughMoney = true;
                                                    setSoftkeys(-1, 2);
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
                                                        CountdownTimer.startDefault();
                                                    }
                                                    effectColor = defaultEffectColor;
                                                    effectX = 120;
                                                    effectY = 80;
                                                    effectType = 5;
                                                } else {
                                                    if (dialogTarget.item != null) {
                                                        dialogTarget.item.sendEvent(1009);
                                                    }
                                                    despawn(dialogTarget, 8, true);
                                                }
                                                dialogMode = 0;
                                                openOverlay(12, 0, 0);
                                                dialogTarget = null;
                                            }
                                            // Sent after every confirmed choice that did not leave
                                            // through the labelled break.
                                            player.sendEvent(18);
                                            break;
                                        case 9:
                                            if (!isKeyPressed(19) && !isKeyPressed(16)) {
                                                if (cheatsEnabled) {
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
                                                            openOverlay(22, 0, 0);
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
                                                                if ((stageItem = Item.get(stage)) != null) {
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
                                                                switchState(19, level);
                                                            } else {
                                                                for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                                    Item.release(entities[entityIndex]);
                                                                }
                                                                Item.activate(-1, 658);
                                                                Item stageItem;
                                                                if ((stageItem = Item.get(658)) != null) {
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
                                                            frameTimesA = new long[8];
                                                            frameTimesB = new long[8];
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
                                            openOverlay(0, 0, 0);
                                            break;
                                        case 10:
                                            {
                                                if (!isKeyPressed(11) && !isKeyPressed(18)) {
                                                    break;
                                                }
                                                // The overlay found by overlayParam is removed from
                                                // Overlay.instances; selectedIndex -1 leaves nothing
                                                // selected.
                                                Overlay entity = (Overlay) findById(overlayParam);
                                                selectedIndex = -1;
                                                entity.setTarget(-1, -1);
                                                Overlay.instances.removeElement(entity);
                                                openOverlay(0, 0, 0);
                                                break;
                                            }
                                        case 11:
                                            // Overlays 11 and 12 close on the first update after
                                            // their fade has ended.
                                            if (!fadingIn) {
                                                openOverlay(0, 0, 0);
                                            }
                                            break;
                                        case 12:
                                            if (!fadingOut) {
                                                openOverlay(0, 0, 0);
                                            }
                                            break;
                                        case 13:
                                            // Stays open while cameraMode is 6.
                                            if (cameraMode != 6) {
                                                openOverlay(0, 0, 0);
                                            }
                                            break;
                                        case 14:
                                            switch (aimPhase) {
                                                case 0:
                                                    // Health at or below zero wins before the timer or
                                                    // shots are checked, so a last-shot kill counts as a
                                                    // win.
                                                    if (targetHealth <= 0) {
                                                        finishAiming(1);
                                                    } else if (aimTimer-- <= 0 || shotsLeft <= 0) {
                                                        playSound(43);
                                                        finishAiming(-1);
                                                    }
                                                    if (aimPhase != -1) {
                                                        updateAimCursor();
                                                        // The cursor shows at full scale only over the
                                                        // target.
                                                        aimCursor.scale = isAimOnTarget() ? 100 : 85;
                                                        if (isKeyPressed(11)) {
                                                            // shotsLeft counts down, so the shot index grows
                                                            // from 0. Starting from 6 shots, the indices run 0
                                                            // to 5, which needs at least 6 rows in shotMarks.
                                                            int shot = 6 - shotsLeft;
                                                            // Actor positions are fixed point with 8 fraction
                                                            // bits; shifting by 8 gives whole pixels.
                                                            shotMarks[shot][0] = aimCursor.posX >> 8;
                                                            shotMarks[shot][1] = aimCursor.posY >> 8;
                                                            TextRenderer sheet = targetSheet;
                                                            int frame = targetSheet.frameIndex(0, 0);
                                                            int offsetX = shotMarks[shot][0] - 180;
                                                            int offsetY = shotMarks[shot][1] - 146;
                                                            int spare = 0;
                                                            // Draws the target pixel under the shot into a 1x1 image to tell a hit from a miss.
                                                            Image image;
                                                            sheet.drawFrame((image = Image.createImage(1, 1)).getGraphics(), frame,
                                                                    -offsetX, -offsetY, 0);
                                                            int[] pixels = TextRenderer.pixels;
                                                            GameBase.getRGB(image, pixels, 0, 1, 0, 0, 1, 1);
                                                            int pixel = pixels[0];
                                                            // A shot costs 30 when isAimOnTarget is true, 10
                                                            // when the sampled pixel is anything but white, and
                                                            // 0 otherwise. Math.max keeps targetHealth from
                                                            // going below 0. For example, 50 becomes 20, then
                                                            // 10, and a miss leaves 10.
                                                            targetHealth = Math.max(0, targetHealth - (isAimOnTarget() ? 30 : pixel == -1 ? 0 : 10));
                                                            shotsLeft--;
                                                            playSound(50);
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    finishAiming(-1);
                                                    openOverlay(0, 0, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (aimPhase == -1) {}
                                            break;
                                        case 17:
                                            if (isKeyPressed(19)) {
                                                triggerEvent(21);
                                                // Restores the camera position saved when the
                                                // pending scene was applied.
                                                cameraX = savedCameraX;
                                                cameraY = savedCameraY;
                                                restoreRequested = true;
                                                openOverlay(0, 0, 0);
                                            }
                                            break;
                                        case 18:
                                            // Pre-increment closes the splash on the 53rd update
                                            // and resets the timer for the next use.
                                            if (++splashTimer > 52) {
                                                splashAnim = null;
                                                openOverlay(0, 0, 0);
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
                                                    openOverlay(0, 0, 0);
                                                    countdownTicks = 0;
                                                }
                                                break;
                                            }
                                            splashAnim.advance(1);
                                            if (frameCount(splashAnim) == countdownTicks) {
                                                splashAnim = null;
                                                openOverlay(0, 0, 0);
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
                                                openOverlay(0, 0, 0);
                                                finishResult();
                                            }
                                            // finishResult runs every frame once fadingIn is
                                            // false, in addition to the call when the overlay
                                            // closes.
                                            if (!fadingIn) {
                                                finishResult();
                                            }
                                            break;
                                        case 21:
                                            // Loads the level one step per frame while the progress bar is shown.
                                            switch (overlayPos) {
                                                case 33:
                                                    loadLevelData();
                                                    loadLevelExtras();
                                                    break;
                                                case 34:
                                                    loadSprites();
                                                    break;
                                                case 35:
                                                    for (int bank = 0; bank < 2; bank++) {
                                                        Layer.loadBank(bank);
                                                    }
                                                    break;
                                                case 36:
                                                    loadingActive = false;
                                                    openOverlay(0, 0, 0);
                                                    setSoftkeys(-2, -1);
                                                    break;
                                                default:
                                                    if (overlayPos < 33) {
                                                        int step = overlayPos;
                                                        int chunk = step;
                                                        int stepCopy = step;
                                                        int needsLoad;
                                                        switch (step) {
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
                                                            loadChunk(chunk);
                                                        }
                                                    }
                                                    break;
                                            }
                                            overlayPos++;
                                            break;
                                        case 22:
                                            if (!isKeyPressed(19) && !isKeyPressed(16)) {
                                                if (cheatsEnabled) {
                                                    if (isKeyPressed(11)) {
                                                        openOverlay(0, 0, 0);
                                                        // Every slot is emptied, and loaded entities are
                                                        // started first. The stage then gets event 1001 and
                                                        // the game is saved before state 19 restarts at
                                                        // level 0.
                                                        for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                                            if (Item.isLoaded(entities[entityIndex])) {
                                                                entities[entityIndex].start();
                                                            }
                                                            entities[entityIndex] = null;
                                                        }
                                                        lastIndex = -1;
                                                        Item stageItem;
                                                        (stageItem = Item.get(stageId = Integer.parseInt(stageList[debugCursor][1]))).sendEvent(1001);
                                                        saveGame();
                                                        switchState(19, 0);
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
                                            openOverlay(0, 0, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    // In map view, loading and result states, this break leaves
                                    // the phase switch. Cheat keys, area visibility, actor, camera
                                    // and physics updates, spawning, timers, saving and tickCount
                                    // are all skipped for that frame.
                                    if (overlayState == 17 || overlayState == 21 || overlayState == 20) {
                                        break;
                                    }
                                }
                                // Key 16 opens the cheat menu over any state that reaches this
                                // point.
                                if (cheatsEnabled && isKeyDown(16)) {
                                    openOverlay(9, 0, 0);
                                }
                                if (cheatsEnabled && isKeyDown(17)) {
                                    Item lastEntity = null;
                                    for (int entityIndex = 0; entityIndex < entities.length; entityIndex++) {
                                        if (entities[entityIndex] != null && entityIndex != 2) {
                                            lastEntity = entities[entityIndex];
                                        }
                                    }
                                    // Key 17 acts on the last non-null entity, skipping slot 2.
                                    // The branch is chosen by params[1] and the link and
                                    // destination fields, tried in this order.
                                    if (lastEntity != null && 18 == lastEntity.params[1]) {
                                        // Zero health makes aiming case 0 call finishAiming(1) on
                                        // the next update.
                                        targetHealth = 0;
                                        aimPhase = 0;
                                    } else if (lastEntity != null && 20 == lastEntity.params[1]) {
                                        lastEntity.sendEvent(1007);
                                    } else if (lastEntity != null && lastEntity.params[24] > 0
                                            && Item.lookup(lastEntity.params[24]) != null
                                            && 19 != lastEntity.params[1]) {
                                        Layer2 linked = (Actor) findById(lastEntity.params[24]);
                                        if (10 == lastEntity.params[1]) {
                                            linked.trigger(player, 31, 0, 0, 0);
                                        }
                                    } else if (lastEntity != null && lastEntity.params[12] > 0) {
                                        Layer2 destination = (Actor) findById(lastEntity.params[12]);
                                        player.setPosition(destination.posX, destination.posY);
                                        centerCamera();
                                        updateCamera();
                                        lastEntity.enter();
                                    } else if (lastEntity != null && lastEntity.params[13] > 0
                                            && (4 != lastEntity.params[1] || lastEntity.progressCount >= lastEntity.params[11])) {
                                        if (19 == lastEntity.params[1]) {
                                            player.linkedActor = (Actor) findById(lastEntity.params[24]);
                                        }
                                        Layer2 destination = (Actor) findById(lastEntity.params[13]);
                                        player.setPosition(destination.posX, destination.posY);
                                        centerCamera();
                                        updateCamera();
                                        lastEntity.finish();
                                    } else if (lastEntity != null && 4 == lastEntity.params[1]) {
                                        lastEntity.progressCount = lastEntity.params[11];
                                        lastEntity.complete();
                                    } else {
                                        Layer2 stageEntry = null;
                                        if (actionList.size() > 0) {
                                            int entryIndex = 0;
                                            for (; entryIndex < actionList.size()
                                                    && (stageEntry = (Item) actionList.elementAt(entryIndex)).params[22] != 0; stageEntry = null, entryIndex++) {}
                                            if (stageEntry == null) {
                                                stageEntry = (Item) actionList.elementAt(0);
                                            }
                                        }
                                        Layer2 entryPoint;
                                        if (stageEntry != null && (entryPoint = (Actor) findById(stageEntry.params[5])) != null) {
                                            // 12800 in 8-bit fixed point is 50 pixels below the
                                            // entry point.
                                            player.setPosition(entryPoint.posX, entryPoint.posY + 12800);
                                            centerCamera();
                                            updateCamera();
                                        }
                                    }
                                }
                                sampleProfile();
                                // tickCount starts at -1, so the first full update makes it 0.
                                tickCount++;
                                areaObjects.removeAllElements();
                                for (int areaIndex = 0; areaIndex < areaCount; areaIndex++) {
                                    Layer2 area;
                                    int[] bounds;
                                    if (isInView(bounds = (area = areas[areaIndex]).bounds)) {
                                        // 0x400 acts as the shown marker. An area is shown only
                                        // while the bit is clear and hidden only while it is set,
                                        // so each change runs once rather than every frame.
                                        if ((area.flags & 0x400) == 0) {
                                            area.show();
                                            for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
                                                Layer2 sprite;
                                                // Only sprites inside the area bounds and with none
                                                // of the 0x102c00 bits set are shown. Sprites hidden
                                                // on leaving are filtered by 0x10102000 instead.
                                                if (((sprite = sprites[spriteIndex]).flags & 0x102c00) == 0
                                                        && contains(sprite.posX, sprite.posY, bounds)) {
                                                    sprite.show();
                                                }
                                            }
                                        }
                                        // currentArea ends up as the last in-view area in array
                                        // order. Leaving an area clears it only if that area was
                                        // the current one.
                                        currentArea = area;
                                        ((Frame) area).collect(areaObjects, areaFilter);
                                    } else if ((area.flags & 0x400) != 0) {
                                        area.setVisible(false);
                                        if (currentArea == area) {
                                            currentArea = null;
                                        }
                                        for (int spriteIndex = 0; spriteIndex < activeSpriteCount; spriteIndex++) {
                                            Layer2 sprite;
                                            if (((sprite = activeSprites[spriteIndex]).flags & 0x10102000) == 0
                                                    && contains(sprite.posX, sprite.posY, bounds)) {
                                                sprite.setVisible(false);
                                            }
                                        }
                                    }
                                }
                                // Walks backwards because removeFrom compacts the array. Going
                                // forwards would skip the element that moves into a freed slot.
                                // Any sprite whose 0x2c00 bits are not exactly 0x400 is dropped
                                // from both activeSprites and actors.
                                for (int spriteIndex = activeSpriteCount - 1; spriteIndex >= 0; spriteIndex--) {
                                    Layer2 sprite;
                                    if (((sprite = activeSprites[spriteIndex]).flags & 0x2c00) != 1024) {
                                        Layer2 removed = sprite;
                                        activeSpriteCount = removeFrom(activeSprites, activeSpriteCount, removed);
                                        actorCount = removeFrom(actors, actorCount, removed);
                                    }
                                }
                                visibleActorCount = 0;
                                for (int index = 0; index < actorCount; index++) {
                                    Actor actor;
                                    // Actors flagged 0x10000000 are always listed. Others must be
                                    // enabled, not in state 7, without flag 8, and inside
                                    // viewRect. visibleActors needs room for actorCount entries.
                                    if ((actor = actors[index]).hasFlag(268435456)
                                            || actor.isEnabled() && actor.state != 7 && !actor.hasFlag(8)
                                            && contains(actor.posX, actor.posY, viewRect)) {
                                        visibleActors[visibleActorCount++] = actor;
                                    }
                                }
                                Frame.visibleCount = 0;
                                Frame.markerCount = 0;
                                String frameNames = "";
                                for (int frameIndex = 0; frameIndex < frameObjectCount; frameIndex++) {
                                    if (frames[frameIndex].hasFlag(1024)) {
                                        for (int childIndex = frames[frameIndex].childCount - 1; childIndex >= 0; childIndex--) {
                                            Layer2 child;
                                            if ((child = (Actor) frames[frameIndex].children[childIndex]).hasFlag(1024)
                                                    && intersects(child.bounds, viewRect)) {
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
                                markProfile(6);
                                sampleProfile();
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
                                // Actors move only while no overlay is open. Projectiles and
                                // physics still step whenever stepFrame is set.
                                if (stepFrame && overlayState == 0) {
                                    updateActors();
                                }
                                if (stepFrame) {
                                    updateProjectiles();
                                }
                                markProfile(5);
                                sampleProfile();
                                Frame.updateAll();
                                if (overlayState != 1) {
                                    updateCamera();
                                }
                                markProfile(7);
                                sampleProfile();
                                updateEffects();
                                markProfile(2);
                                sampleProfile();
                                if (stepFrame) {
                                    updatePhysics();
                                }
                                markProfile(0);
                                sampleProfile();
                                int size;
                                Layer2 spawnPoint;
                                // At most one spawned actor exists at a time: a new one appears
                                // only while the list is empty and a spawn point is found. Its
                                // home is set to the spawn point.
                                if (spawnEnabled && spawnReady && (size = spawnedActors.size()) < 1
                                        && (spawnPoint = findSpawnPoint()) != null) {
                                    Overlay entity = (Overlay) register((Layer2) createEntity(20, 2));
                                    Actor spawned;
                                    (spawned = createActor(1)).homeX = spawnPoint.posX;
                                    spawned.homeY = spawnPoint.posY;
                                    spawned.setPosition(spawnPoint.posX, spawnPoint.posY);
                                    entity.attach(spawned);
                                    spawnedActors.addElement(spawned);
                                }
                                // The delay counts down only while selectedIndex is 14 and fires
                                // once, when it reaches 0.
                                if (delayTicks > 0 && selectedIndex == 14 && --delayTicks == 0) {
                                    onDelayElapsed();
                                }
                                updateTimers();
                                markProfile(4);
                                if (isIdle()) {
                                    // A save is skipped while the player's health is 0 or less.
                                    // saveRequested stays set, so the save is retried on a later
                                    // idle frame.
                                    if (saveRequested && ((Actor) player).health > 0) {
                                        saveRequested = false;
                                        saveGame();
                                    }
                                    if (refreshRequested) {
                                        refreshRequested = false;
                                        refreshView();
                                    }
                                    // Points and money are snapshotted only on idle frames.
                                    lastPoints = currentPoints;
                                    lastMoney = CountdownTimer.money;
                                }
                                // Autosave runs only with no overlay open and resumeIndex at -1.
                                if (overlayState == 0 && resumeIndex == -1) {
                                    autoSave();
                                }
                                return;
                            }
                        case 3:
                            {
                                Graphics screen;
                                Graphics graphics = screen = GameBase.graphics;
                                if (overlayState == 21) {
                                    Graphics loadingGraphics = graphics;
                                    // -16777216 and -65536 are opaque black and opaque red in
                                    // ARGB.
                                    clearScreen(graphics, -16777216);
                                    fonts[1].setPalette(0);
                                    fonts[1].drawString(loadingGraphics, getText(14), 4, 195, 36);
                                    // The bar is overlayPos * 320 / 37 wide. For example, step 18
                                    // gives 155 pixels and the final step 36 gives 311.
                                    fillColored(loadingGraphics, -65536, 0, 200, overlayPos * 320 / 37, 10);
                                    break;
                                }
                                Graphics sceneGraphics = graphics;
                                Layer.drawLayers(graphics, 0);
                                // Everything after the layers is clipped to the 320 by 240 screen.
                                GameBase.setClip(graphics, 0, 0, 320, 240);
                                if (cheatShowGrid) {
                                    Graphics gridGraphics = graphics;
                                    drawGrid(graphics, 2, gridPoints);
                                }
                                sampleProfile();
                                drawWorld(graphics);
                                markProfile(1);
                                sampleProfile();
                                player.render(graphics);
                                Overlay.drawAll(graphics);
                                if (highlightTicks > 0) {
                                    if (highlightActor != null) {
                                        // The first frame only creates the highlight; later frames
                                        // follow the actor's anchor. The ticks still run out when
                                        // there is no actor, and reaching 0 clears both fields.
                                        if (highlightAnim == null) {
                                            (highlightAnim = new Layer(spriteBanks[1][4], 0, 0)).setAnimation(highlightFrame, -1);
                                        } else {
                                            highlightAnim.setLocation(highlightActor.anchor.x, highlightActor.anchor.y);
                                            highlightAnim.advance(1);
                                            highlightAnim.paint();
                                        }
                                    }
                                    if (--highlightTicks == 0) {
                                        highlightAnim = null;
                                        highlightActor = null;
                                    }
                                }
                                drawActors(graphics);
                                // The HUD is hidden during cutscenes, map view and results. Level
                                // 6 draws the battle HUD instead.
                                if (!cutsceneActive && 17 != overlayState && 20 != overlayState) {
                                    Graphics hudGraphics = graphics;
                                    if (level != 6) {
                                        // The base command group needs no selection, no running
                                        // message and no choice dialog.
                                        if (selectedIndex == -1 && messageTimer <= 0 && overlayState != 8) {
                                            drawCommandGroup(hudGraphics, hudGroup);
                                        }
                                        if (overlayState != 1) {
                                            drawCommandGroup(hudGraphics, selectedIndex);
                                        }
                                        if (overlayState != 14) {
                                            drawTimerBar(hudGraphics);
                                        }
                                        Actor stageActor;
                                        if ((stageActor = findStageActor()) != null && Item.currentStage != null) {
                                            // A non-zero layout offset moves the stage counter 20
                                            // pixels down, from 28 to 48 for the icon and 18 to 38
                                            // for the text.
                                            if (Frame.layoutOffset() != 0) {
                                                Item.hudIcon.anchor.place(185, 48);
                                            } else {
                                                Item.hudIcon.anchor.place(185, 28);
                                            }
                                            Item.hudIcon.drawHud(hudGraphics);
                                            String countText = new StringBuffer().append("").append(Item.currentStage.count).toString();
                                            // Drawn as count over target, for example "3/10".
                                            String stageText = new StringBuffer().append(countText).append("/")
                                                    .append(Item.currentStage.params[9]).toString();
                                            if (hintTimer > 0) {
                                                hintTimer--;
                                            }
                                            if (hintBlink) {
                                                int blinkPhase = hintTimer / (Callback.FRAME_RATE / 2) % 2;
                                            }
                                            setTextStyle(0, 0);
                                            if (Frame.layoutOffset() != 0) {
                                                drawText(0, stageText, 220, 38, 1);
                                            } else {
                                                drawText(0, stageText, 220, 18, 1);
                                            }
                                        }
                                        Layer2 selected;
                                        // The remaining count shows only for kind-2 items with
                                        // params[4] above 0 and params[1] other than 22. For
                                        // example, params[4] 5 with 2 used shows " 3".
                                        if ((selected = findSelectedActor()) != null && ((Actor) selected).item != null
                                                && ((Actor) selected).item.params[1] != 22
                                                && ((Actor) selected).item.params[4] > 0) {
                                            Item selectedItem;
                                            if ((selectedItem = ((Actor) selected).item).kind == 2) {
                                                if (ammoIcon == null) {
                                                    (ammoIcon = new Layer(spriteBanks[1][9], 0, 0)).setAnimation(12, -1);
                                                    ammoIcon.setLocation(275, 17);
                                                }
                                                if (ammoIcon != null) {
                                                    Frame.layoutOffset();
                                                    ammoIcon.setLocation(275, 17);
                                                    ammoIcon.advance(1);
                                                    ammoIcon.paint();
                                                }
                                                int remaining = selectedItem.params[4] - selectedItem.usedCount();
                                                String remainingText = new StringBuffer().append(" ").append(remaining).toString();
                                                if (Frame.layoutOffset() != 0) {
                                                    drawText(0, remainingText, 298, 6, 1);
                                                } else {
                                                    drawText(0, remainingText, 298, 6, 1);
                                                }
                                            } else {
                                                // Dropped for other kinds so the icon is recreated
                                                // with its start frame when a kind-2 item is
                                                // selected again.
                                                ammoIcon = null;
                                            }
                                        }
                                    } else {
                                        drawCommandGroup(hudGraphics, 4);
                                        drawBattleHud();
                                    }
                                }
                                if (popupTicks > 0) {
                                    // The popup is created at 160, 105 on its first frame and
                                    // advances until its last frame, then holds there. When the
                                    // ticks run out, popupShown is cleared.
                                    if (popupAnim == null) {
                                        (popupAnim = new Layer(hudSprites[1], 0, 0)).setAnimation(popupFrame, -1);
                                        popupAnim.setLocation(160, 105);
                                        popupStep = 0;
                                    } else if (popupStep < frameCount(popupAnim)) {
                                        popupAnim.advance(1);
                                        popupStep++;
                                    }
                                    if (--popupTicks == 0) {
                                        popupAnim = null;
                                        CountdownTimer.popupShown = false;
                                    }
                                }
                                if (8 != overlayState) {
                                    updatePopups();
                                }
                                // Messages wait while a popup is showing.
                                if (messageTimer > 0 && popupTicks <= 0) {
                                    if (messageAnim.getFrame() <= 5) {
                                        playMusic(6, false);
                                    }
                                    messageAnim.paint();
                                    messageAnim.advance(1);
                                    setTextStyle(0, 0);
                                    // The text appears only after the timer has dropped more than
                                    // 21 below MESSAGE_TIME, leaving the opening frames of the
                                    // animation without text.
                                    if (messageTimer < Callback.MESSAGE_TIME - 21) {
                                        short[] lines = wrapText(fonts[0], getText(messageTextId), 290);
                                        fonts[0].drawLines(GameBase.graphics, getText(messageTextId), lines, 160, 190, 0, lines[0], 1, -1);
                                    }
                                    // The end of a message starts the bonus payout with the
                                    // current pending bonus.
                                    if (--messageTimer <= 0) {
                                        bonusTicks = Callback.BONUS_STEPS;
                                        bonusValue = Item.pendingBonus;
                                        messageAnim.setAnimation(-1, -1);
                                    }
                                    if (!Item.bonusLabel.equals("")) {
                                        drawText(0, Item.bonusLabel, 160, bonusTextY, 1);
                                    }
                                }
                                // Plays once, on the first payout frame.
                                if (bonusTicks == Callback.BONUS_STEPS) {
                                    playSound(49);
                                }
                                // Counts the pending bonus into the money over several frames.
                                if (bonusTicks > 0 && (bonusValue / Callback.BONUS_STEPS != 0 || bonusValue % Callback.BONUS_STEPS != 0)) {
                                    if (bonusValue != 0) {
                                        fonts[1].setPalette(0);
                                        fonts[1].drawString(GameBase.graphics,
                                                new StringBuffer().append("+ ").append(getText(116)).append(formatNumber(bonusValue))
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
                                    if ((text = getText(flashTextId)) == null) {
                                        flashTicks = 0;
                                    } else {
                                        short[] lines = wrapText(fonts[1], text, 310);
                                        fonts[1].measure(text);
                                        int textWidth = 320 * (lines[0] - 1) + lines[lineIndex * lines[0]];
                                        int lineHeight = fonts[1].lineGap() + fonts[1].fontHeight();
                                        int iconWidth = 0;
                                        if (hintIconFrame != -1) {
                                            int frame = spriteBanks[1][4].frameIndex(hintIconFrame, 0);
                                            iconWidth = spriteBanks[1][4].frameWidth(frame);
                                            textWidth += iconWidth;
                                        }
                                        // Height is one line per 320-pixel row plus 5. For
                                        // example, lineHeight 14 and textWidth 500 give 1 + 499 /
                                        // 320 = 2 rows, so 33 pixels.
                                        int boxHeight = lineHeight * (1 + (textWidth - 1) / 320) + 5;
                                        setFillColor(-10141898);
                                        fillArea(GameBase.graphics, 0, 70, 320, boxHeight);
                                        GameBase.graphics.setColor(16761683);
                                        GameBase.fillRect(GameBase.graphics, 0, 70, 320, 1);
                                        GameBase.fillRect(GameBase.graphics, 0, boxHeight + 70, 320, 1);
                                        setTextStyle(1, 0);
                                        if (boxHeight / lineHeight > 1) {
                                            fonts[1].drawBlock(GameBase.graphics, text, lines, 160,
                                                    70 + boxHeight / 2 + fonts[1].fontHeight() / 2, 0, 999, 3);
                                        } else {
                                            // A single line is shifted left by half the icon width
                                            // so the icon fits after it.
                                            fonts[1].drawBlock(GameBase.graphics, text, lines, 160 - iconWidth / 2,
                                                    70 + boxHeight / 2 + fonts[1].fontHeight() / 2, 0, 999, 3);
                                        }
                                        if (hintIcon == null) {
                                            hintIcon = new Layer(spriteBanks[1][4], 120, 70 + boxHeight / 2);
                                        }
                                        if (hintIconFrame != -1) {
                                            hintIcon.setAnimation(hintIconFrame, -1);
                                            if (boxHeight / lineHeight > 1) {
                                                hintIcon.setLocation((textWidth + iconWidth) % 320, boxHeight + 70 - lineHeight / 2);
                                            } else {
                                                hintIcon.setLocation(160 + textWidth / 2 - iconWidth + 2, 70 + boxHeight / 2);
                                            }
                                            hintIcon.advance(1);
                                            hintIcon.paint();
                                        }
                                    }
                                } else {
                                    drawIdleHud();
                                }
                                Graphics fadeGraphics = graphics;
                                Graphics dimGraphics = graphics;
                                if (dimScreen) {
                                    setFillColor(1722465194);
                                    fillArea(dimGraphics, 0, 0, 320, 240);
                                }
                                Graphics transitionGraphics = fadeGraphics;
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
                                            if (14 != overlayState) {
                                                setSoftkeys(-2, 5);
                                            } else {
                                                setSoftkeys(-2, -1);
                                            }
                                        }
                                        break;
                                    case 11:
                                        if (fadeAmount >= 20) {
                                            if (14 == overlayState) {
                                                setSoftkeys(-2, -1);
                                                break;
                                            }
                                            setSoftkeys(-2, 5);
                                        }
                                        break;
                                    case 12:
                                        // Fading out shrinks the band to 0 and returns to mode 0.
                                        // Map view keeps its softkeys.
                                        if ((fadeAmount -= 4) <= 0) {
                                            fadeAmount = 0;
                                            fadeMode = 0;
                                            if (overlayState != 17) {
                                                setSoftkeys(-2, -1);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (fadeMode) {
                                    case 10:
                                    case 12:
                                        transitionGraphics.setColor(fadeColor);
                                        // The band grows up from the bottom edge.
                                        GameBase.fillRect(transitionGraphics, 0, 240 - fadeAmount, 320, fadeAmount);
                                        break;
                                    case 11:
                                        GameBase.repaintArea(0, 0, 320, 240);
                                        GameBase.setPenColor(0);
                                        // Mode 11 blacks out the top 14 and bottom 20 buffer rows.
                                        GameBase.fillBuffer(0, 0, 320, 14);
                                        GameBase.fillBuffer(0, 220, 320, 20);
                                        break;
                                    default:
                                        break;
                                }
                                drawTransition(fadeGraphics);
                                if (overlayState != 0) {
                                    Graphics overlayGraphics = graphics;
                                    switch (overlayState) {
                                        case 1:
                                            if (bannerTicks > 0) {
                                                bannerAnim.paint();
                                                bannerAnim.advance(1);
                                            }
                                            drawCommandGroup(overlayGraphics, selectedIndex);
                                            break;
                                        case 2:
                                        case 3:
                                            drawSlide(overlayGraphics);
                                            break;
                                        case 4:
                                            drawCommandGroup(overlayGraphics, 6);
                                            break;
                                        case 5:
                                            drawCommandGroup(overlayGraphics, 8);
                                            break;
                                        case 7:
                                            drawCommandGroup(overlayGraphics, 10);
                                            break;
                                        case 8:
                                            {
                                                drawPanel(overlayGraphics, GameTables.values[27][4]);
                                                if (dialogMode == 1) {
                                                    fonts[0].setPalette(0);
                                                    // The fee shown is feeMultiplier * 100; for example,
                                                    // 3 shows "$300".
                                                    String prompt = new StringBuffer().append(getText(168)).append(" $")
                                                            .append(formatNumber(feeMultiplier * 100)).append(" ").append(getText(169))
                                                            .toString();
                                                    short[] lines = wrapText(fonts[0], prompt, 200);
                                                    fonts[0].drawLines(overlayGraphics, prompt, lines, 160, 90, 0, lines[0], 3, -1);
                                                } else if (dialogMode == 2) {
                                                    fonts[0].setPalette(0);
                                                    String prompt = getText(175);
                                                    short[] lines = wrapText(fonts[0], prompt, 200);
                                                    fonts[0].drawLines(overlayGraphics, prompt, lines, 160, 90, 0, lines[0], 3, -1);
                                                }
                                                fonts[1].measure(firstOptionLabel);
                                                int firstWidth = TextRenderer.lastWidth();
                                                fonts[1].measure(secondOptionLabel);
                                                int secondWidth = TextRenderer.lastWidth();
                                                int arrowWidth = hudSprites[1].frameWidth(9);
                                                // The arrows flank the chosen label at 160 plus or
                                                // minus half its width and one arrow width. An
                                                // offset of 30 puts them on the second row, at 150.
                                                int arrowOffset = 30;
                                                if (choiceIndex == 0) {
                                                    fonts[1].setPalette(1);
                                                } else {
                                                    fonts[1].setPalette(0);
                                                }
                                                fonts[1].drawString(overlayGraphics, firstOptionLabel, 160, 120, 3);
                                                if (choiceIndex == 0) {
                                                    fonts[1].setPalette(0);
                                                } else {
                                                    fonts[1].setPalette(1);
                                                }
                                                fonts[1].drawString(overlayGraphics, secondOptionLabel, 160, 150, 3);
                                                if (choiceIndex == 0) {
                                                    arrowOffset = 0;
                                                }
                                                if (choiceIndex == 0) {
                                                    hudSprites[1].drawFrame(overlayGraphics, 9, 160 - firstWidth / 2 - arrowWidth, arrowOffset + 120, 0);
                                                    hudSprites[1].drawFrame(overlayGraphics, 9, 160 + firstWidth / 2 + arrowWidth, arrowOffset + 120, 0);
                                                    break;
                                                }
                                                hudSprites[1].drawFrame(overlayGraphics, 9, 160 - secondWidth / 2 - arrowWidth, arrowOffset + 120, 0);
                                                hudSprites[1].drawFrame(overlayGraphics, 9, 160 + secondWidth / 2 + arrowWidth, arrowOffset + 120, 0);
                                                break;
                                            }
                                        case 9:
                                            drawCheatMenu(overlayGraphics);
                                            break;
                                        case 11:
                                            drawResult(overlayGraphics);
                                            break;
                                        case 12:
                                            // Clearing fadingOut while painting lets the next
                                            // update close overlay 12.
                                            fadeValue = 0;
                                            fadingOut = false;
                                            drawTransition(overlayGraphics);
                                            break;
                                        case 14:
                                            drawAiming(overlayGraphics);
                                            break;
                                        case 17:
                                            drawMapView(overlayGraphics);
                                            break;
                                        case 18:
                                            {
                                                GameBase.setClip(overlayGraphics, 0, 0, 320, 240);
                                                overlayGraphics.setColor(0);
                                                GameBase.fillRect(overlayGraphics, 0, 0, 320, 240);
                                                GameBase.setPenColor(0);
                                                GameBase.fillBuffer(0, 0, 320, 240);
                                                int iconWidth = hudSprites[1].frameWidth(11);
                                                int iconHeight = hudSprites[1].frameHeight(11);
                                                hudSprites[1].drawFrame(overlayGraphics, 11, 160 - iconWidth / 2, 120 - iconHeight / 2, 0);
                                                setTextStyle(1, 0);
                                                short[] lines = wrapText(fonts[1], getText(splashTextId), 200);
                                                fonts[1].drawLines(overlayGraphics, getText(splashTextId), lines, 160, 138, 0, lines[0], 17, -1);
                                                drawText(1, new StringBuffer().append(getText(107)).append(" ").append(currentPoints)
                                                        .toString(), 160, 118, 3);
                                                setTextStyle(1, 1);
                                                drawText(1, new StringBuffer().append(getText(109)).append(" ").append(bestPoints)
                                                        .toString(), 160, 91, 3);
                                                break;
                                            }
                                        case 19:
                                            if (overlayParam != 16) {
                                                if (splashAnim != null) {
                                                    splashAnim.setLocation(160, 95);
                                                    if (splashAnim.getSheet() == spriteBanks[1][16]) {
                                                        // The countdown sheet plays a sound on frames 1, 4,
                                                        // 7 and 10.
                                                        switch (splashAnim.getFrame()) {
                                                            case 1:
                                                                playSound(33);
                                                                break;
                                                            case 4:
                                                                playSound(32);
                                                                break;
                                                            case 7:
                                                                playSound(31);
                                                                break;
                                                            case 10:
                                                                playSound(34);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    splashAnim.paint();
                                                }
                                                break;
                                            }
                                            GameBase.setPenColor(0);
                                            GameBase.fillRect(overlayGraphics, 0, 105, 320, 30);
                                            drawText(1, "1 2 3 GO", 160, 120, 3);
                                            break;
                                        case 20:
                                            drawResult(overlayGraphics);
                                            if (!fadingIn) {
                                                drawCommandGroup(overlayGraphics, 23);
                                                if (resultAnim == null) {
                                                    resultAnim = new Layer(spriteBanks[1][21], 120, 120);
                                                }
                                                resultAnim.setLocation(160, 120);
                                                if (player.state == 7) {
                                                    // Toggling playResultSound plays the result music
                                                    // once. A player in state 7 gets music 13 and
                                                    // animation 0, and any other state gets music 7 and
                                                    // animation 1.
                                                    if (playResultSound) {
                                                        playMusic(13, false);
                                                        playResultSound = !playResultSound;
                                                    }
                                                    resultAnim.setAnimation(0, -1);
                                                } else {
                                                    if (playResultSound) {
                                                        playMusic(7, false);
                                                        playResultSound = !playResultSound;
                                                    }
                                                    resultAnim.setAnimation(1, -1);
                                                }
                                                resultAnim.advance(1);
                                                resultAnim.paint();
                                            }
                                            break;
                                        case 22:
                                            drawStageList(overlayGraphics);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The later layers are drawn last so they cover the scene, HUD and
                                // overlays.
                                drawTopLayer();
                                if (selectedIndex == -1 && messageTimer <= 0) {
                                    drawCommandGroup(graphics, overlayGroup);
                                }
                                if (blinking) {
                                    drawBlink(graphics);
                                }
                                drawSoftkeys();
                                drawCursorLayer();
                                markProfile(3);
                                if (cheatProfiler) {
                                    drawProfiler(graphics);
                                }
                                drawFinal(graphics);
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 20:
                handleState20(phase);
                return;
            case 21:
                handleState21(phase);
                return;
            case 22:
                handleState22(phase);
                return;
            case 23:
                handleState23(phase);
                return;
            case 24:
                handleState24(phase);
                break;
            default:
                break;
        }
    }
}
