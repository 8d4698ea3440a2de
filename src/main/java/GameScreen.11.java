import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Callback {
    static int[] counters = new int[4];
    static int currentTick;
    static int selectedSlot = -1;
    private static int pendingAction = 0;
    private static Layer menuHandler;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    public static Layer2[] objects;
    private static int drawCount;
    public static int objectCount;
    private static Tile[] tiles;
    private static int tileCount;
    public static Layer2[] backgroundObjects;
    private static Layer2[] foregroundObjects;
    public static Item[] items;
    public static int itemCount;
    private static Layer2[] effectObjects;
    public static Layer2[] markers;
    public static Actor[] actors;
    public static Actor[] spawnedActors;
    private static Mission[] missions;
    private static Vector pendingEvents;
    public static Vector messages;
    private static Layer2[] decorations;
    private static Layer2[] overlays;
    public static Layer2[] pickups;
    private static Tile[] fieldTiles;
    private static int fieldTileCount;
    public static Vector visibleObjects;
    public static Vector removedObjects;
    public static Vector spawnQueue;
    static Player player;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int cursorX;
    private static int cursorY;
    private static int menuState;
    static int hintId;
    private static int scrollOffset;
    private static int dialogTimer;
    private static int focusIndex;
    private static int eventTimer;
    static int team;
    private static Layer fadeLayer;
    private static int eventParam;
    private static Layer effectLayer;
    private static Vector candidates;
    private static Vector neighbors;
    private static Vector reachable;
    private static Vector visited;
    private static Vector attackable;
    private static Vector movable;
    private static Vector selectable;
    private static Vector blocked;
    private static Vector waiting;
    private static Vector finished;
    private static Vector queued;
    private static Vector expired;
    private static Actor nearestActor;
    private static Actor selectedActor;
    private static Actor hoveredActor;
    private static Actor lastActor;
    private static Actor pendingActor;
    private static Tile selectedTile;
    private static Actor cursorActor;
    static Item[] slots;
    static Vector activeItems;
    static Actor currentActor;
    private static int animTimer;
    private static boolean confirmed;
    static Actor chainHead;
    static int chainLength;
    static int chainIndex;
    static boolean chainLoop;
    static boolean itemsChanged;
    public static Layer2 focusObject;
    static int pendingTrigger;
    private static int triggerTick;
    private static int selectedIndex;
    private static int selectedMode;
    private static int selectedOption;
    private static Layer popupLayer;
    private static Actor popupActor;
    private static Layer highlightLayer;
    private static int areaId;
    private static Layer2 dragObject;
    private static Tile activeUnit;
    static Layer markerLayer;
    static boolean firstFrame;
    private static boolean ending;
    private static int scrollStep;
    private static int rowCount;
    private static int textPos;
    private static int textDelay;
    private static int columnCount;
    private static boolean redraw;
    private static String titleText;
    private static String bodyText;
    static int subState;
    private static char[] textBuffer;
    private static int lineIndex;
    private static boolean soundOn;
    private static int bonus;
    private static boolean autoEnd;
    private static boolean keepPanel;
    private static boolean skipping;
    private static int lastChoice;
    private static boolean shaking;
    private static short levelIndex;
    public static boolean vibrate;
    private static boolean hintsOn;
    private static boolean gridOn;
    public static boolean autoAimOn;
    private static boolean fastMoveOn;
    public static boolean autoEndOn;
    private static boolean confirmOn;
    public static boolean cameraFollowOn;
    private static boolean damageNumbersOn;
    private static boolean subtitlesOn;
    private static boolean musicOn;
    private static boolean tutorialOn;
    private static int[] optionValues;
    private static int optionCursor;
    static TextRenderer[] loadedBanks;
    private static byte[] mapData;
    private static boolean saving;
    private static short[] costTable;
    public static Actor focusTarget;
    public static int cameraX;
    public static int cameraY;
    public static Actor focus;
    private static Actor prevFocus;
    private static int cursorMode;
    static Scene scene;
    private static int targetMode;
    private static Layer bannerLayer;
    private static String bannerText;
    static Layer commandHandler;
    static int screenState;
    private static int argumentA;
    private static int argumentB;
    private static int transition;
    private static int messageId;
    private static int eventId;
    private static int dialogId;
    private static TextRenderer activeSprite;
    static Actor focusedItem;
    private static Actor leftItem;
    private static Actor rightItem;
    static Actor bottomItem;
    static Layer2 cameraFollow;
    private static Layer primaryEffect;
    private static Layer secondaryEffect;
    private static int targetFilter;
    private static int cameraMode;
    private static int pendingScene;
    static int timerMode;
    private static int timerMax;
    private static int timerLeft;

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
                if (!Unit.frozen && !Tile.isBlocked() && !(screenState == 8 && subState == 1)) {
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
        drawIcons(Player.icons, 10, -7);
        setOverlay(1, 0);
    }

    /**
     * Slot 2 is skipped here and in mainOwner. Only partnerOwner reads it.
     */
    private static Actor firstActor() {
        for (int i = 0; i < slots.length; i++) {
            if (i != 2 && slots[i] != null) {
                return slots[i].getActor();
            }
        }
        return null;
    }

    private static void drawRouteInfo() {
        if (8 == screenState) {
            return;
        }
        // Route indexes 0 and 1 show nothing. Indexes 7 and 8 show the amount against a fixed 200.
        // All other indexes show the amount with a step icon.
        if (player.route != null && 0 != player.routeIndex && 1 != player.routeIndex) {
            if (8 != player.routeIndex && 7 != player.routeIndex) {
                String text = GameBase.formatNumber(player.getAmount(), 0);
                fonts[0].setStyle(0);
                drawText(0, text, 318, 234, 40);
                if (commandHandler == null) {
                    (commandHandler = new Layer(spriteBanks[1][4], 0, 0)).setAnimation(93, -1);
                }
                // Steps 1 to 6 select animations 88 to 93, so step 3 selects 90. Steps 8, 10 and
                // 12 select 129, 128 and 127. Any other step keeps the current animation.
                short step = player.route[player.routeIndex][1];
                // The animation is only switched once the previous one has finished or the layer
                // is in state 1.
                if (commandHandler.isFinished() || commandHandler.getState() == 1) {
                    switch (step) {
                        case 8:
                            commandHandler.setAnimation(129, -1);
                            break;
                        case 10:
                            commandHandler.setAnimation(128, -1);
                            break;
                        case 12:
                            commandHandler.setAnimation(127, -1);
                            break;
                        default:
                            break;
                    }
                    if (step > 0 && step <= 6) {
                        commandHandler.setAnimation(step + 88 - 1, -1);
                    }
                    commandHandler.setPosition(255, 230);
                }
                commandHandler.setState(1);
                if (step != 0 || commandHandler.getState() != 1) {
                    commandHandler.update();
                }
                return;
            }
            int limit = 200;
            String text = GameBase.formatNumber(player.getAmount(), 0) + " / " + GameBase.formatNumber(limit, 0);
            fonts[0].setStyle(0);
            drawText(0, text, 290, 222, 1);
        }
    }

    private static void drawHint() {
        Item first = null;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                first = slots[i];
                break;
            }
        }
        if (first != null && first.isActive() && canShowHint()) {
            String text = getText(216);
            short[] lines = wrapText(fonts[1], text, 310);
            fonts[1].prepare(text);
            int width = 320 * (lines[0] - 1) + lines[lineIndex * lines[0]];
            int lineHeight = fonts[1].getSpacing() + fonts[1].getHeight();
            // The wrapped width is turned into a row count of 320 pixels each. A width of 500
            // gives 1 + 499/320 = 2 rows, so the height is twice the line height plus 5.
            int height = lineHeight * (1 + (width - 1) / 320) + 5;
            setFillColor(-10141898);
            fillTranslucent(GameBase.screenGraphics, 0, 70, 320, height);
            GameBase.screenGraphics.setColor(16761683);
            GameBase.fillRect(GameBase.screenGraphics, 0, 69, 320, 1);
            GameBase.fillRect(GameBase.screenGraphics, 0, height + 70, 320, 1);
            setOverlay(1, 0);
            // Text is centred vertically inside the box, which starts at y 70.
            fonts[1].drawWrapped(GameBase.screenGraphics, text, lines, 160, 70 + height / 2 + fonts[1].getHeight() / 2, 0, 999, 3);
        }
    }

    private static void resetMenu() {
        pendingAction = 0;
        selectedIndex = -1;
        selectedMode = 0;
        selectedOption = 0;
        setScreenState(0, 0, 0);
        clearInput();
        resetView();
    }

    /**
     * Clears all per-level state so the next level starts from scratch. Ids such as eventId and
     * targetMode use -1 for none.
     */
    private static void releaseLevel() {
        Item.cursor = 0;
        Unit.resetAll();
        skipping = false;
        focusTarget = null;
        saving = false;
        firstFrame = true;
        Actor.moveCount = 0;
        Actor.stepCount = 0;
        bonus = 0;
        Actor.selected = null;
        Player.pending = null;
        screenState = 0;
        focusedItem = null;
        activeSprite = null;
        Unit.activeId = 0;
        timerMode = 0;
        Mission.progress = 0;
        currentActor = null;
        popupActor = null;
        activeUnit = null;
        primaryEffect = null;
        secondaryEffect = null;
        commandHandler = null;
        bannerText = null;
        bannerLayer = null;
        commandHandler = null;
        effectLayer = null;
        menuHandler = null;
        chainHead = null;
        Item.count = 0;
        Item.locked = false;
        Item.current = null;
        Item.previous = null;
        eventId = -1;
        targetMode = -1;
        targetFilter = -1;
        focusIndex = -1;
        selectedMode = 0;
        counters[3] = 0;
        counters[2] = 0;
        counters[1] = 0;
        counters[0] = 0;
        // The shared vectors are emptied, not dropped, so they must already exist before this
        // runs.
        pendingEvents.removeAllElements();
        messages.removeAllElements();
        spawnQueue.removeAllElements();
        removedObjects.removeAllElements();
        visibleObjects.removeAllElements();
        activeItems.removeAllElements();
        clearLists();
        Mission.current = null;
        objects = null;
        tiles = null;
        backgroundObjects = null;
        foregroundObjects = null;
        items = null;
        effectObjects = null;
        missions = null;
        decorations = null;
        overlays = null;
        pickups = null;
        focusObject = null;
        prevFocus = null;
        fieldTiles = null;
        markers = null;
        actors = null;
        spawnedActors = null;
        selectedTile = null;
        cursorActor = null;
        prevFocus = null;
        focus = null;
        fadeLayer = null;
        popupLayer = null;
        highlightLayer = null;
        markerLayer = null;
        player = null;
        leftItem = null;
        rightItem = null;
        cameraFollow = null;
        bottomItem = null;
        if (slots != null) {
            for (int i = 0; i < 4; i++) {
                slots[i] = null;
            }
        }
        dragObject = null;
        Unit.clearAll();
        Player.pending = null;
        clearEffects();
        for (int i = 0; i < 1; i++) {
            loadedBanks[0] = null;
            Layer.release(0);
        }
        loadedBanks = null;
        mapData = null;
        if (spriteBanks != null) {
            for (int i = 0; i < spriteBanks[0].length; i++) {
                // bank 2 is kept loaded
                if (i != 2) {
                    releaseSprites(0, i);
                }
            }
        }
        TextRenderer[] bank = spriteBanks[2];
        scene = null;
        bank[0] = null;
    }

    private static void clearLists() {
        candidates.removeAllElements();
        reachable.removeAllElements();
        neighbors.removeAllElements();
        queued.removeAllElements();
        attackable.removeAllElements();
        visited.removeAllElements();
        movable.removeAllElements();
        selectable.removeAllElements();
        blocked.removeAllElements();
        waiting.removeAllElements();
        expired.removeAllElements();
        finished.removeAllElements();
        nearestActor = null;
        selectedActor = null;
        lastActor = null;
        hoveredActor = null;
        pendingActor = null;
        clearEffects();
    }

    public static void setScreenState(int state, int argA, int argB) {
        screenState = state;
        argumentA = argA;
        argumentB = argB;
        transition = 0;
        // Every state change resets transition to 0. State 2 then sets it to 160, which drawIris
        // uses as the starting radius.
        switch (screenState) {
            case 0:
                GameBase.resetState();
                clearInput();
                menuState = 4;
                switch (pendingAction) {
                    case 1:
                        setPaused(false);
                        if (!isLoaded()) {
                            initObjects(objects, objectCount);
                            return;
                        }
                        break;
                    case 2:
                        {
                            int phase = 4;
                            startTransition(phase, -1);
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
                // field Unit on the current team, and only then is the selection updated.
                if (isPlayerTurn()) {
                    activeUnit = player;
                }
                if (activeUnit == null) {
                    for (int i = 0; i < fieldTileCount; i++) {
                        Unit unit;
                        if (fieldTiles[i] instanceof Unit && (unit = (Unit) fieldTiles[i]).getTeam() == team) {
                            activeUnit = unit;
                        }
                        if (activeUnit != null) {
                            break;
                        }
                    }
                    updateSelection();
                }
                showMessage(0, argumentA, 270, 60, true);
                hintId = isPlayerTurn() ? 15 : 14;
                return;
            case 2:
                transition = 160;
                return;
            // State 4 zeroes argumentA and then falls through to show the same message as state 5.
            case 4:
                argumentA = 0;
            case 5:
                showMessage(0, argumentB, 240, 160, true);
                return;
            case 7:
                {
                    Actor selected;
                    if ((selected = Player.selectedActor) != null) {
                        queueCommand(10, 4, 3, selected.home.getIndex());
                        selected.setSelected(false);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    int titleId = argumentA;
                    int bodyId = argumentB;
                    setOverlay(1, 1);
                    titleText = getText(titleId);
                    bodyText = getText(bodyId);
                    textPos = 0;
                    return;
                }
            case 9:
                optionValues[0] = musicOn ? 1 : 0;
                optionValues[1] = vibrate ? 1 : 0;
                optionValues[2] = hintsOn ? 1 : 0;
                optionValues[3] = gridOn ? 1 : 0;
                optionValues[4] = autoAimOn ? 1 : 0;
                optionValues[5] = fastMoveOn ? 1 : 0;
                optionValues[6] = autoEndOn ? 1 : 0;
                optionValues[7] = confirmOn ? 1 : 0;
                optionValues[8] = cameraFollowOn ? 1 : 0;
                optionValues[9] = damageNumbersOn ? 1 : 0;
                optionValues[10] = subtitlesOn ? 1 : 0;
                // Option 11 is always shown as 0. optionValues needs at least 13 entries.
                optionValues[11] = 0;
                optionValues[12] = tutorialOn ? 1 : 0;
                optionCursor = 0;
                return;
            case 10:
                ((Unit) findObject(argumentA)).command(argumentB, 10);
                return;
            case 11:
                openPanel(argumentB);
                // The panel is kept open only when argA is 1.
                if (argA == 1) {
                    keepPanel = true;
                    return;
                }
                break;
            case 12:
                openList(argumentB);
                return;
            case 14:
                cameraMode = argumentA;
                initCamera(0);
                return;
            case 16:
                if (pendingScene != 0) {
                    menuState = 21;
                    textPos = 0;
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
                setPhase(-1, 2);
                return;
            case 18:
                popupLayer = null;
                messageId = argumentA;
                showMessage(0, messageId, 240, 160, false);
                return;
            case 19:
                popupLayer = null;
                // argumentA 16 means no popup. Any other value picks the sprite bank, and
                // argumentB picks the animation.
                if (argumentA != 16) {
                    (popupLayer = new Layer(spriteBanks[1][argumentA], 0, 0)).setAnimation(argumentB, -1);
                    popupLayer.setPosition(160, 120);
                    return;
                }
                break;
            case 21:
                lastChoice = -1;
                transition = 0;
                loadResource("/6");
                ending = true;
                argumentA = 36;
                skipping = false;
                setPhase(-1, -1);
                break;
            default:
                break;
        }
    }

    // Iris transition: everything outside a circle of the current radius is painted black.
    private static void drawIris(Graphics graphics) {
        int centerX;
        int centerY;
        if (argumentA > 0) {
            Layer2 target;
            centerX = ((target = findObject(argumentA)).posX >> 8) - cameraX;
            centerY = (target.posY >> 8) - cameraY;
        } else {
            centerX = 160;
            centerY = 120;
        }
        // A negative transition is clamped to zero. With radius zero no rings are drawn and the
        // rectangles below cover the whole screen.
        int radius = Math.max(transition, 0);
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
            GameBase.fillRect(graphics, 0, 0, 320, centerY - radius);
        }
        if (centerX - radius > 0) {
            GameBase.fillRect(graphics, 0, 0, centerX - radius, 240);
        }
        if (320 - centerX + radius > 0) {
            GameBase.fillRect(graphics, centerX + radius, 0, 320 - centerX + radius, 240);
        }
        if (240 - centerY + radius > 0) {
            GameBase.fillRect(graphics, 0, centerY + radius, 320, 240 - centerY + radius);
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

    static void performOn(int id, int action, boolean flag) {
        perform(findObject(id), action, flag);
    }

    static void perform(Layer2 object, int action, boolean flag) {
        // A missing object is ignored, so performOn accepts ids that do not resolve.
        if (object == null) {
            return;
        }
        object.applyAction(action, flag);
    }

    private static void startDialog(int id, boolean first) {
        dialogId = id;
        showMessage(0, dialogId, 240, 160, false);
        dialogTimer = Callback.DURATION;
        // The first dialog uses fade animation 0, and any later dialog uses animation 1.
        if (first) {
            fadeLayer.selectAnimation(0, 1, true);
        } else {
            fadeLayer.selectAnimation(1, 1, true);
        }
        fadeLayer.setPosition(160, 120);
        Layer.clear(0);
        showTip(6, false);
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
            chainHead.setDelay(1000);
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
        currentActor = null;
        chainHead = null;
    }

    private static void firePendingTrigger() {
        // With operator precedence this fires in two cases: a trigger is pending and no tick is
        // scheduled, or the scheduled tick equals currentTick. Both fields then go back to -1.
        if (pendingTrigger != -1 && triggerTick == -1 || triggerTick == currentTick) {
            Item.trigger(-1, pendingTrigger);
            pendingTrigger = -1;
            triggerTick = -1;
        }
    }

    static void setHighlight(Layer2 object, int value) {
        // Objects that are not Units are ignored. Only value 1 turns the highlight on.
        if (object instanceof Unit) {
            ((Unit) object).setHighlighted(value == 1);
        }
    }

    private static void activateItem(int id) {
        Item item;
        // Only available items in state -1, 1 or 6 are activated, and states 1 and 6 are reset to
        // -1.
        if ((item = Item.get(id)) != null && item.isAvailable() && (item.state == -1 || item.state == 1 || item.state == 6)) {
            if (item.state == 6 || item.state == 1) {
                item.state = -1;
            }
            // Items already in the list are ignored, so itemsChanged is set only for a new entry.
            if (!activeItems.contains(item)) {
                activeItems.addElement(item);
                Layer2 object;
                if ((object = findObject(item.data[5])) != null) {
                    // The object linked by data[5] is flagged and disabled while the item is
                    // active.
                    object.setFlag(268435456);
                    object.setEnabled(false);
                }
                itemsChanged = true;
            }
        }
    }

    private static void setEvent(int id, int param) {
        // Zero or negative ids clear the event.
        if (id <= 0) {
            eventId = -1;
            return;
        }
        eventTimer = Callback.DURATION;
        eventId = id;
        eventParam = param;
        if (id == 6084) {
            triggerEvent(1, 52, false);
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
        Player.busy = false;
        Item.locked = false;
        player.setReady(true);
        player.target = null;
    }

    static void finishItems(boolean force) {
        // Unless forced, items are not finished while a chain is still running.
        if (!force && chainHead != null && chainIndex < chainLength) {
            return;
        }
        Item[] list = slots;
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
            drawObject(graphics, focusedItem, x, y, width, height, owner);
        }
        if (focusedItem != null && focusedItem.hasFlag(8) && !focusedItem.isBusy() && timerMode > 0) {
            focusedItem.clearFlag(8);
        }
        if (leftItem != null && !leftItem.hasFlag(8)) {
            drawObject(graphics, leftItem, x, y, width, height, owner);
        }
        if (rightItem != null && !rightItem.hasFlag(8)) {
            drawObject(graphics, rightItem, x, y, width, height, owner);
        }
        if (bottomItem != null && !bottomItem.hasFlag(8)) {
            drawObject(graphics, bottomItem, x, y, width, height, owner);
        }
        for (int i = 0; i < visibleObjects.size(); i++) {
            Layer2 object;
            // Because of operator precedence, the four item slots are drawn here whatever their
            // flags. This may draw them a second time. Any other object with flag 65536 and
            // without flag 8 is cast to Actor before its type is checked, so such objects must be
            // Actors.
            if ((object = (Layer2) visibleObjects.elementAt(i)).hasFlag(65536) && !object.hasFlag(8)
                    && (((Actor) object).script != null || object.type != 3 && object.type != 19) || object == focusedItem
                    || object == leftItem || object == rightItem || object == bottomItem) {
                drawObject(graphics, object, x, y, width, height, owner);
            }
        }
        // The player is drawn last so it lands on top of everything else.
        drawObject(graphics, player, x, y, width, height, owner);
    }

    private static boolean hasReadyItem() {
        for (int i = 0; i < itemCount; i++) {
            Item item;
            // An item counts as ready when its data[22] is 0, 1 or 3 and its state is 1.
            if (((item = items[i]).data[22] == 1 || item.data[22] == 3 || item.data[22] == 0) && item.state == 1) {
                return true;
            }
        }
        return false;
    }

    static Layer2 mainOwner() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && i != 2) {
                return slots[i].owner;
            }
        }
        return null;
    }

    static Layer2 partnerOwner() {
        if (slots[2] != null) {
            return slots[2].owner;
        }
        return null;
    }
}
