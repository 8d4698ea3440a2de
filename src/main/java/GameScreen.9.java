import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Callback {
    private static int frameCounter;
    private static int stepCount;
    private static boolean paused2;
    private static int columnCount = 0;
    private static int rowCount = 0;
    public static TextRenderer[] fonts = new TextRenderer[2];
    private static int[] cachedPoint = new int[2];
    private static int[] touchBounds = new int[4];
    public static Layer2[] sprites;
    private static int animTick;
    public static int layerCount;
    public static Layer2[] barrierObjects;
    private static Layer2[] fieldTiles;
    private static int animFrame;
    public static Layer2[] sprites2;
    public static int actorCount;
    public static Actor[] actorsB;
    public static int actorBCount;
    public static Actor[] buttonBank;
    public static int mode3;
    public static Vector eventQueue;
    private static Layer2[] itemsList;
    private static int minY;
    private static Layer2[] exitObjects;
    private static int exitCount;
    public static Layer2[] bgLayers;
    private static Tile[] drawQueue;
    private static int drawQueueSize;
    public static Vector activeList;
    static CountdownTimer player;
    private static int cursorIndex;
    private static int hoverIndex;
    private static Layer hudImage;
    private static Layer overlayLayer;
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
    static boolean autoBattle;
    static Actor activeDialog;
    static boolean hardMode;
    static boolean eventFlag;
    static boolean stageFlag;
    public static int[] clipBufA;
    public static int[] blockedIds;
    static boolean paused;
    static boolean dialogFlag;
    public static Layer2 focusSprite;
    private static int lastIndex;
    private static int lastSelected;
    private static int pendingChoice;
    private static int currentChoice;
    private static Layer2 swapTemp;
    static Layer backgroundMap;
    static boolean sceneReady;
    static boolean effectPending;
    private static String currentPath;
    private static short[] mapData;
    private static boolean scriptLoaded;
    private static String mapLabel;
    private static char[] charBuffer;
    public static boolean inputBlocked;
    private static boolean busy;
    static int currentState;
    private static boolean skipFlag;
    private static boolean autoFlag;
    private static int[][] cheatKeys;
    private static int activeIndex2;
    private static boolean screenPending;
    private static int scriptStep;
    private static short[] costTable;
    private static short[][][] layerData;
    private static Layer2[][] layerObjects;
    private static boolean scriptRunning;
    private static boolean hasPlayerTarget;
    public static Actor focusTarget;
    public static int[] blockedPoints;
    public static int baseX;
    public static int baseY;
    private static Layer mapOverlaySprite;
    static int currentScreen;
    private static Assets focusActor2;
    private static int focusBoost;
    private static boolean cancelled;
    static int comboStep;

    // Runs the closing commands of the active script and restores the play state.
    private static void endScript() {
        for (int i = 0; i < layerData[activeIndex2].length; ++i) {
            final short[] command = layerData[activeIndex2][i];
            // layerObjects is indexed in step with layerData. Commands other than 1 and 2 are
            // ignored here.
            switch (command[0]) {
                case 1: {
                    setControl(player, false, 0);
                    changeMode(5);
                    break;
                }
                case 2: {
                    layerObjects[activeIndex2][i].sendEvent(13);
                    break;
                }
            }
        }
        // This is cleared before the rest of the cleanup, so isScriptDone reports true from here
        // on.
        activeIndex2 = -1;
        if (screenPending) {
            switchView(2);
            screenPending = false;
        }
        if (effectPending) {
            effectPending = false;
            setEffect(false);
        }
        if (lastIndex > 0) {
            mapOverlaySprite = null;
            CountdownTimer.overlayActive = false;
            lastIndex = 0;
        }
        baseY = 0;
        baseX = 0;
        focusActor2 = null;
        focusBoost = 0;
        cancelled = false;
        // In state 19, a choice queued by the script is entered next. If none is queued,
        // pickNextChoice may supply one; otherwise currentChoice is cleared.
        if (currentState == 19) {
            if (lastSelected != -1 || pendingChoice != -1) {
                refreshSelection(true);
            }
            if (pendingChoice == -1) {
                pickNextChoice();
            }
            if (pendingChoice != -1) {
                enterState(19, pendingChoice);
                pendingChoice = -1;
            }
            else {
                currentChoice = -1;
            }
        }
        CountdownTimer.timerStart = -1L;
        if (player.queuedAction != null) {
            queueSound(0, 1, false);
        }
    }

    public static boolean isScriptDone() {
        // The script counts as done when none is active (-1) or when scriptStep has passed the
        // step count in costTable.
        if (activeIndex2 >= 0 && scriptStep <= costTable[activeIndex2]) {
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
            stepScript();
            // Opening an overlay screen (8, 14, 17, 21) stops the skip. scriptRunning stays set
            // and the view is not reset.
            if (isOverlayScreen()) {
                return;
            }
        }
        scriptRunning = false;
        Assets.resetAll();
        if (!isOverlayScreen()) {
            resetView(0, 0, 0);
            hoverIndex = -1;
            refreshHud();
            resumeInput();
        }
    }

    private static void abortScript() {
        // This ends the active script without stepping its remaining commands, then resets the
        // view as skipScript does.
        endScript();
        Assets.resetAll();
        if (!isOverlayScreen()) {
            resetView(0, 0, 0);
            hoverIndex = -1;
            refreshHud();
            resumeInput();
        }
    }

    private static Layer2 readSprite(ByteStream stream) {
        // Record layout is a type byte, three 2-byte values, a count byte (0 to 255), then that
        // many 2-byte values. A count of 0 leaves data null, so applyData is skipped.
        int type = stream.readUnsignedByte();
        short x = (short)stream.readInt(2);
        short y = (short)stream.readInt(2);
        short z = (short)stream.readInt(2);
        short[] data = null;
        int count = stream.readUnsignedByte();
        if (count > 0) {
            data = new short[count];
            for (int index = 0; index < count; ++index) {
                data[index] = (short)stream.readInt(2);
            }
        }
        // The three 2-byte values are passed to createSprite as id, x and y, in that order.
        return createSprite(type, x, y, z, data, false);
    }

    private static Layer2 createSprite(final int type, final int id, final int x, final int y, final short[] data, final boolean spawned) {
        Layer2 layer2 = null;
        switch (type) {
            case 3:
            case 9:
            case 18:
            case 20:
            case 34: {
                layer2 = new Assets();
                break;
            }
            case 2: {
                layer2 = new CountdownTimer();
                break;
            }
            case 4:
            case 14:
            case 25: {
                layer2 = new Frame();
                break;
            }
            case 1:
            case 8:
            case 29:
            case 36: {
                layer2 = new Tile();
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
                layer2 = new Actor();
                break;
            }
            case 50: {
                layer2 = new Item();
                break;
            }
            default: {
                layer2 = new Layer2();
                break;
            }
        }
        layer2.type = type;
        layer2.id = id;
        // Positions are kept in 8-bit fixed point, so 18 becomes 4608.
        layer2.posX = x << 8;
        layer2.posY = y << 8;
        layer2.data = data;
        layer2.flags = 0;
        // Only sprites that carry a data array run applyData.
        if (data != null) {
            layer2.applyData();
        }
        return layer2;
    }

    private static Layer2 spawnSprite(final int n, final int n2, final int n3, final short[] array) {
        final Layer2 sprite = createSprite(n, 0, n2, n3, array, true);
        // The id records the slot at spawn time, and getSpriteAt relies on this to bound its
        // search.
        sprite.id = animTick + layerCount;
        // sprites must have a free slot at layerCount, because layerCount is used as the index
        // directly.
        sprites[layerCount++] = sprite;
        final Layer2 layer2 = sprite;
        // Every spawned sprite gets these flags on top of whatever applyData set.
        layer2.flags |= 0x104000;
        if (layer2 instanceof Actor) {
            ((Actor)sprite).reset();
            ((Actor)sprite).initialize();
            ((Actor)sprite).refresh();
            ((Actor)sprite).setAction(0);
        }
        return sprite;
    }

    public static Actor createTemplateSprite(final Assets assets, final int n) {
        if (n == -1) {
            return null;
        }
        final Actor actor = getSpriteByTemplate(n);
        if (actor != null) {
            actor.attachTo(assets);
            if (assets instanceof CountdownTimer) {
                // When attached to the player class, the clone's data[8] is zeroed.
                actor.data[8] = 0;
            }
        }
        return actor;
    }

    public static Actor createEntitySprite(final Assets assets, final int n) {
        if (n == -1) {
            return null;
        }
        final Actor actor = (Actor)cloneSprite(findPooledSprite(104, n));
        if (actor != null) {
            actor.attachTo(assets);
        }
        return actor;
    }

    public static Actor createHitEffect(final Actor actor, final int n, final int n2, final Actor actor2) {
        final short[] array = new short[6];
        array[1] = actor.data[11];
        array[2] = (short)GameBase.randomRange(actor.data[2], actor.data[3]);
        int n3 = 0;
        // There are two percentage rolls. Passing data[9] and then data[10] gives result 1, and
        // the value is scaled by data[12] percent (40 at 150 becomes 60). Failing data[9] gives
        // result 2, and anything else gives 0. The result is stored in data[5].
        if (GameBase.randomRange(0, 100) < actor.data[9]) {
            if (GameBase.randomRange(0, 100) < actor.data[10]) {
                n3 = 1;
                array[2] = (short)(array[2] * actor.data[12] / 100);
            }
        }
        else {
            n3 = 2;
        }
        array[5] = (short)n3;
        final Actor actor3 = (Actor)spawnSprite(101, actor.posX >> 8, actor.posY >> 8, array);
        actor3.aimAt(actor2, n, n2);
        actor3.source = actor;
        if (actor3.getTarget() instanceof Assets && actor3.getTarget().type == 20 && comboStep == 5) {
            // createSprite stores this same array as actor3's data, so this late scaling reaches
            // actor3.data[2] after aimAt has already picked the target. Integer division
            // truncates, so 45 becomes 49.
            array[2] = (short)(array[2] * 110 / 100);
        }
        if (actor.data[1] == 3) {
            actor3.setFlag(8);
        }
        return actor3;
    }

    public static Actor createCopyEffect(final Actor actor, final int n, final int n2, final Actor actor2) {
        final short[] array = new short[6];
        array[2] = (short)actor.data[2];
        // Negative positions are mirrored to positive before being converted to whole units.
        final Actor actor3 = (Actor)spawnSprite(101, (actor.posX < 0) ? (-actor.posX >> 8) : (actor.posX >> 8), (actor.posY < 0) ? (-actor.posY >> 8) : (actor.posY >> 8), array);
        actor3.follow(actor2, 0, 0);
        actor3.source = actor;
        return actor3;
    }

    public static Actor addToSprite(final int n, final int n2, final int n3) {
        final Actor findSprite = findSprite(n);
        if (findSprite != null) {
            findSprite.setPosition(n2, n3);
        }
        return findSprite;
    }

    public static Actor findSprite(final int n) {
        Actor actor = null;
        switch (n) {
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
                assets.equip(pooledEmptySprite);
                if ((Actor)getSpriteAt(assets.data[15]) != null) {
                    pooledEmptySprite.link(getSpriteAt(assets.data[15]), 25, 0, 0, 0);
                }
                // This case returns the equipped sprite directly, while every other case clones a
                // pool entry below. data[15] of the cloned template is looked up as a sprite id to
                // link to.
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

    public static int spriteClassFor(final int n) {
        switch (n) {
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

    public static Layer2 cloneSprite(final Layer2 layer2) {
        if (layer2 == null) {
            return null;
        }
        // The template's data is copied so the clone can change it without altering the pooled
        // template, which must therefore have non-null data. spawnSprite supplies position 0,0 and
        // a fresh id, so callers place the clone themselves.
        final short[] array = new short[layer2.data.length];
        System.arraycopy(layer2.data, 0, array, 0, array.length);
        return spawnSprite(layer2.type, 0, 0, array);
    }

    public static Actor createTargetSprite(final Actor actor) {
        final Actor actor2 = (Actor)cloneSprite(cursorSprite);
        actor2.setPosition(actor.posX, actor.posY - 5);
        actor2.setFlag(Integer.MIN_VALUE);
        return actor2;
    }

    public static Tile createBlipSprite(final Actor actor) {
        final Tile tile = (Tile)cloneSprite(blipSprite);
        tile.reset();
        tile.setAnimation(actor instanceof Assets ? 2 : 37, -1);
        tile.setPosition(actor.posX, actor.posY - 10);
        tile.setFlag(Integer.MIN_VALUE);
        return tile;
    }

    public static Actor findPooledSprite(final int n, final int n2) {
        Vector vector2 = null;
        int n3 = -1;
        switch (n) {
            case 9: {
                vector2 = actorsH;
                n3 = 11;
                break;
            }
            case 12: {
                vector2 = actorsG;
                n3 = 11;
                break;
            }
            case 13: {
                vector2 = actorsC;
                n3 = 3;
                break;
            }
            case 100: {
                vector2 = actorsB2;
                n3 = 1;
                break;
            }
            case 5: {
                vector2 = actorVector;
                n3 = 4;
                break;
            }
            case 104: {
                vector2 = actorsJ;
                n3 = 1;
                break;
            }
            case 21: {
                vector2 = actorsE;
                break;
            }
            case 33: {
                vector2 = actorsI;
                n3 = 4;
                break;
            }
            case 26: {
                vector2 = actorsK;
                n3 = 6;
                break;
            }
            case 20: {
                vector2 = actorsF;
                n3 = 15;
                break;
            }
            case 18: {
                vector2 = actorsD;
                n3 = 5;
                break;
            }
            case 28: {
                vector2 = hasSavedGame;
                n3 = 6;
                break;
            }
        }
        if (vector2 == null) {
            return null;
        }
        for (int i = 0; i < vector2.size(); ++i) {
            final Actor actor = (Actor)vector2.elementAt(i);
            // Each pool class is matched on its own data index. Class 21 has no key index, so it
            // returns its first entry. The first match wins, and an unknown class returns null.
            if (n3 == -1 || actor.data[n3] == n2) {
                return actor;
            }
        }
        return null;
    }

    public static Actor getPooledSprite(final int n) {
        return (Actor)cloneSprite(findPooledSprite(12, n));
    }

    public static Actor getFocusSprite() {
        return (Actor)cloneSprite(backgroundRef);
    }

    public static Actor getBankSprite() {
        return (Actor)cloneSprite(bankSprite);
    }

    public static Actor getGateSprite() {
        return (Actor)cloneSprite(cameraTarget);
    }

    public static Actor createSpriteFromTemplate(final Actor actor) {
        if (actor == null) {
            return null;
        }
        int n = 0;
        // Type 32 selects key 3 and type 26 selects key 1 with no sound. Every other type selects
        // key 0. Keys 0 and 3 also toggle sway.
        switch (actor.type) {
            case 32: {
                n = 3;
                queueSound(1, 35, false);
                break;
            }
            case 26: {
                n = 1;
                break;
            }
            default: {
                queueSound(1, 35, false);
                break;
            }
        }
        if (n == 0 || n == 3) {
            toggleSway();
        }
        final Actor actor2 = (Actor)cloneSprite(findPooledSprite(26, n));
        // userData comes from the original's userData for type 26 and from its source otherwise.
        actor2.source = actor;
        if (actor.type == 26) {
            actor2.userData = actor.userData;
        }
        else {
            actor2.userData = actor.source;
        }
        actor2.setPosition(actor.posX, actor.posY);
        switch (actor.type) {
            case 28: {
                actor2.data[4] = actor.data[4];
                actor2.data[5] = actor.data[5];
                break;
            }
            case 27:
            case 32: {
                actor2.data[4] = actor.data[4];
                actor2.data[5] = actor.data[5];
                break;
            }
        }
        return actor2;
    }

    public static Actor getInventorySprite() {
        return (Actor)cloneSprite(currentUnit);
    }

    public static Actor getPooledEmptySprite(final int n) {
        return (Actor)cloneSprite(findPooledSprite(5, 1));
    }

    public static Actor createMonsterSprite(final Tile tile, final int n) {
        final Actor actor = (Actor)cloneSprite(findPooledSprite(33, n));
        actor.setPosition(tile.posX, tile.posY + 1);
        actor.depth = tile.depth;
        return actor;
    }

    public static Actor getSpriteByTemplate(final int n) {
        return (Actor)cloneSprite(findPooledSprite(100, n));
    }

    public static void restoreSpriteState(final Actor actor) {
        Layer2 layer2 = null;
        for (int i = 0; i < actorsC.size(); ++i) {
            final Actor actor2 = (Actor)actorsC.elementAt(i);
            if (actor2.getKind() == actor.getKind()) {
                final Actor actor3 = actor2;
                // The loop does not stop at a match, so the last matching template wins. Its data
                // is copied over the actor's, so the actor's array must be at least as long.
                // health and maxHealth are both reset to data[5].
                if (actor3.data[3] == actor.data[3]) {
                    layer2 = actor3;
                }
            }
        }
        if (layer2 != null) {
            System.arraycopy(layer2.data, 0, actor.data, 0, layer2.data.length);
            actor.health = actor.maxHealth = actor.data[5];
        }
    }

    public static Actor createItemSprite(final int n, final int n2, final int n3, final int n4, final int n5, final Object userData) {
        // This always builds kind 1, with data[1] set to 1 and n4 and n5 placed in data[2] and
        // data[3]. The call in updateFocus yields data 1, 4 and 21.
        return createItemSpriteWithType(1, n2, n3, 1, n4, n5, userData);
    }

    public static Actor createItemSpriteWithType(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Object userData) {
        final short[] array = new short[7];
        array[4] = (short)n;
        if (n == 1) {
            array[1] = (short)n4;
            array[2] = (short)n5;
            array[3] = (short)n6;
        }
        // Coordinates arrive in fixed point and spawnSprite shifts them back up, so the low 8 bits
        // are dropped: 4736 comes back as 4608.
        final Actor actor = (Actor)spawnSprite(1001, n2 >> 8, n3 >> 8, array);
        actor.userData = userData;
        return actor;
    }

    public static Layer2 getSpriteAt(final int n) {
        // An id of zero or below is treated as no sprite.
        if (n <= 0) {
            return null;
        }
        // Ids are handed out in spawnSprite as animTick plus the slot index, and removeSprite only
        // shifts later entries down. The search is therefore narrowed to slots n - animTick - 1
        // through n, capped at the last slot. With animTick 10, n 25 and layerCount 30 it covers
        // slots 14 to 25.
        return findById(sprites, Math.max(0, n - animTick - 1), Math.min(layerCount - 1, n), n);
    }

    private static boolean isBlockingItem(final int n) {
        // Only -1 and 2 are non-blocking.
        switch (n) {
            case -1:
            case 2: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private static void sortSpritesRange(final Layer2[] array, final int n, final int n2) {
        // n2 is a count, converted here to an inclusive end. Start 3 with count 4 sorts slots 3 to
        // 6, and a count of 0 or 1 sorts nothing.
        loadLayer(array, n, n + n2 - 1);
    }

    // Quicksorts array[n..n2] by id.
    private static void loadLayer(final Layer2[] array, int n, final int n2) {
        // The first element is the pivot and smaller ids are swapped to its left. The left part
        // recurses and the right part is handled by continuing the loop. Because the shared
        // swapTemp is used, calls must not overlap, and every entry in the range must be non-null.
        while (n < n2) {
            int n3 = n;
            for (int i = n + 1; i <= n2; ++i) {
                if (array[i].id < array[n].id) {
                    ++n3;
                    swapTemp = array[n3];
                    array[n3] = array[i];
                    array[i] = swapTemp;
                }
            }
            swapTemp = array[n3];
            array[n3] = array[n];
            array[n] = swapTemp;
            loadLayer(array, n, n3 - 1);
            n = n3 + 1;
        }
    }

    public static Vector spritesInRect(final int[] array) {
        final Vector vector = new Vector(10);
        for (int i = 0; i < animFrame; ++i) {
            if (isInside(fieldTiles[i].posX, fieldTiles[i].posY, array)) {
                vector.addElement(fieldTiles[i]);
            }
        }
        return vector;
    }

    public static Layer2 getTile(final int n) {
        return findInList(fieldTiles, animFrame, n);
    }

    public static Layer2 nearestSprite(final Vector vector, final int n, final Actor actor) {
        if (vector == null) {
            return null;
        }
        Layer2 layer2 = null;
        for (int i = 0; i < vector.size(); ++i) {
            final Layer2 layer3 = (Layer2)vector.elementAt(i);
            // Candidates must match team mask 0 in data[2] and must not stand on solid tiles.
            // actor.prefers decides between two, and the earlier one stays when it returns false.
            if (Layer2.matches(layer3.data[2], Assets.teamMask(0)) && !isSolidTile(layer3.posX, layer3.posY)) {
                if (layer2 == null) {
                    layer2 = layer3;
                }
                else if (actor.prefers(layer3, layer2)) {
                    layer2 = layer3;
                }
            }
        }
        return layer2;
    }

    public static Layer2 findTileById(final int n) {
        final Actor[] array = buttonBank;
        for (int i = 0, mode3 = GameScreen.mode3; i < mode3; ++i) {
            if (array[i].id == n) {
                return array[i];
            }
        }
        return null;
    }

    public static Vector spritesAt(final int n, final Actor actor) {
        final Actor[] array = buttonBank;
        final Vector vector = new Vector();
        touchBounds[2] = (touchBounds[0] = actor.posX);
        touchBounds[3] = (touchBounds[1] = actor.posY);
        // The box starts as the actor's point and grows by 5120 fixed-point units, which is 20
        // after the 8-bit shift.
        inflate(touchBounds, 5120, 5120);
        for (int i = 0, mode3 = GameScreen.mode3; i < mode3; ++i) {
            final Actor actor2 = array[i];
            if (actor2.type == 13 && intersects(touchBounds, actor2.bounds)) {
                vector.addElement(actor2);
            }
        }
        return vector;
    }

    public static int[] findWalkablePoint(final Actor actor) {
        final int[][] array;
        prepareOffsets(array = Assets.directions);
        for (int i = 0; i < array.length; ++i) {
            // Each direction is tried 280 units away, which is 71680 in fixed point along x for
            // direction 1,0.
            if (actor.findFreeSpot(actor.posX + (280 * array[i][0] << 8), actor.posY + (280 * array[i][1] << 8), 0, cachedPoint)) {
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
            if ((actor == null || actor.data[4] != 2) && hasPlayerTarget
                    && (actor == null || actor != null && actor.data[4] == 2
                            || actor != null && (actor.hasFlag(8) || !actor.hasFlag(1024))))
            {
                Actor actor2 = null;
                for (int i = 0; i < actorBCount; ++i) {
                    final Actor actor3 = actorsB[i];
                    // This takes the first type-5 actor with flag 1024 that is inside clipBufA,
                    // has data[4] of 1, has no source and lacks flag 8.
                    if (actor3.type == 5 && actor3.hasFlag(1024) && isInside(actor3.posX, actor3.posY, clipBufA) && actor3.data[4] == 1 && actor3.source == null && !actor3.hasFlag(8)) {
                        actor2 = actor3;
                        break;
                    }
                }
                if (actor2 == null) {
                    if (CountdownTimer.companion == null) {
                        // The companion is cached on first use from the id held in the player's
                        // data[7].
                        CountdownTimer.companion = (Actor)getSpriteAt(player.data[7]);
                    }
                    if (CountdownTimer.companion != null) {
                        // A companion whose data[11] is 0 or below is replaced by a fresh empty
                        // sprite.
                        if (CountdownTimer.companion == null || CountdownTimer.companion.data[11] <= 0) {
                            actor = getPooledEmptySprite(1);
                        }
                        else {
                            actor = CountdownTimer.companion;
                        }
                        actor.refresh();
                        setActorFlag(actor, 8, false);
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
                    actor = actor2;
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
            // The actor is moved next to assets only if it is off the blockedPoints area and is
            // not the companion.
            if (!intersects(current, blockedPoints) && CountdownTimer.companion != actor) {
                final int[] walkablePoint2;
                if ((walkablePoint2 = findWalkablePoint(assets)) != null) {
                    actor.setPosition(walkablePoint2[0], walkablePoint2[1]);
                }
            }
            // Without a command target, the chosen actor walks to assets. With one, the player
            // walks to the actor's slot 4 or 5 (or approaches the target if that slot is null),
            // and input is blocked.
            if (Actor.commandTarget == null) {
                actor.data[17] = 1;
                actor.data[19] = 4;
                actor.moveTo(assets.posX, assets.posY);
            }
            else {
                int[] array3 = null;
                if (actor.isFacing(assets)) {
                    array3 = actor.getSlot(4);
                }
                else {
                    array3 = actor.getSlot(5);
                }
                if (actor.source != null) {
                    actor.sendEvent(1003);
                }
                if (array3 != null) {
                    player.walkTo(array3[0], array3[1]);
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

    public static Layer2 getMonster(final int n) {
        return findInList(exitObjects, exitCount, n);
    }

    public static Layer2 getNpc(final int n) {
        return findInList(itemsList, minY, n);
    }

    public static boolean isPlayerAlive() {
        return player.isAlive();
    }

    public static void removeSprite(final Layer2 layer2) {
        int i = layerCount;
        // Matching from the end, the later entries shift down by one, so their relative order, and
        // with it the id order, is kept.
        while (--i > 0) {
            if (sprites[i] == layer2) {
                for (int j = i; j < layerCount - 1; ++j) {
                    sprites[j] = sprites[j + 1];
                }
                --layerCount;
                return;
            }
        }
    }

    static boolean isFartherThan(final Layer2 layer2, final Layer2 layer3) {
        // This is true when layer3 is deeper, or when both have equal depth and layer3 has the
        // greater posY.
        return layer3.depth > layer2.depth || (layer3.depth == layer2.depth && layer3.posY > layer2.posY);
    }

    private static void collectDrawable() {
        drawQueueSize = 0;
        for (int i = 0; i < layerCount; ++i) {
            if (sprites[i] instanceof Tile) {
                final Tile tile;
                // Flag 8 always hides a tile, and flag 32768 draws it without culling. Otherwise
                // the tile needs an animation and must overlap both clipBufA and blockedPoints.
                // Flag 131072 hides it unless paused2 is set.
                if (!(tile = (Tile)sprites[i]).hasFlag(8) && (tile.hasFlag(32768) || (tile.animation != null && intersects(tile.bounds, clipBufA) && intersects(tile.getRect(), blockedPoints) && (paused2 || !tile.hasFlag(131072))))) {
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
        final boolean b = busy && !Tile.isFrozen();
        for (int i = 0; i < drawQueueSize; ++i) {
            final Tile tile = drawQueue[i];
            tile.draw(graphics);
            // Markers are drawn only for flag 1024, and only while busy and not frozen.
            if (b && tile.hasFlag(1024)) {
                tile.drawMarker();
            }
        }
    }

    private static void updateSpriteStates() {
        // A frozen state stops all thinking and ticking, not just drawing.
        if (Tile.isFrozen()) {
            return;
        }
        for (int i = 0; i < actorCount; ++i) {
            final Layer2 layer2;
            // Flag 536870912 excludes a sprite and flag 1024 is required. think runs before tick.
            if (!(layer2 = sprites2[i]).hasFlag(536870912) && layer2.hasFlag(1024)) {
                if (layer2 instanceof Actor) {
                    ((Actor)layer2).think();
                }
                layer2.tick();
            }
        }
    }

}
