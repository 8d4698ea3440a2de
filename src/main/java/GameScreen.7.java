import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Callback {
    private static int levelSkipThreshold;
    static int level;
    public static TextRenderer[][] spriteBanks;
    private static TextRenderer[] hudSprites;
    private static boolean[][] cellFlags;
    private static int[] touchBounds = new int[4];
    public static Layer2[] sprites;
    private static int spriteCount;
    public static int layerCount;
    private static Tile[] bgSprites;
    private static int bgSpriteCount;
    public static Layer2[] sprites2;
    public static int layerCapacity;
    private static Layer2[] spareLayers;
    public static Item[] items;
    public static int itemCapacity;
    public static Layer2[] barrierObjects;
    public static int barrierCount;
    public static Actor[] actors;
    public static int actorCount;
    public static int mode3;
    public static Vector eventQueue;
    public static Layer2[] bgLayers;
    public static Vector messages;
    static CountdownTimer player;
    private static int tileLayerCount;
    private static int mapCols;
    private static int mapRows;
    private static int eventTimer;
    private static int eventStep;
    private static Layer mainLayer;
    private static Vector updateList;
    private static Vector drawList;
    private static Vector removeList;
    private static Actor focusActor;
    static Item[] entities;
    static Vector actionList;
    static boolean hardMode;
    static boolean fastMode;
    static int pendingAction;
    private static int difficulty;
    private static int lastKills;
    static int checkpoint;
    private static Layer overlayLayer;
    private static int mapIndex;
    static Layer effectLayer;
    private static boolean pendingSkip;
    private static String resourcePath;
    private static boolean inBattle;
    private static boolean dirtyFlag;
    private static boolean paused;
    private static boolean menuVisible;
    static int currentState;
    private static boolean soundEnabled;
    private static boolean hintShown;
    private static boolean inputBlocked;
    private static boolean shaking;
    private static boolean debugOverlay;
    private static int debugCursor;
    private static String[][] labels;
    private static ByteStream recordWriter;
    private static boolean loading;
    static TextRenderer[] fontSlots;
    private static byte[] tileAttributes;
    private static int activeIndex2;
    private static boolean repeatScene;
    private static int repeatCount;
    private static short[] sceneIds;
    private static short[] sceneRepeats;
    private static short[][][] layerData;
    private static Layer2[][] layerObjects;
    private static short[][][] layerSlots;
    private static int[][][][] jumpTable;
    private static ByteStream byteReader;
    private static int[] offsetX2;
    private static int[] offsetY2;
    private static boolean[] active2;
    private static boolean autoAttack;
    static boolean catchUp;
    static boolean started;
    static int repeatCount2;
    private static int repeatIndex;
    static int repeatThreshold2;
    public static int sceneMode;
    public static int cameraX;
    public static int cameraY;
    public static int[] cameraTracks;
    private static int savedDifficulty;
    private static int pendingAction2;
    private static boolean actionDone;
    private static int pendingItemId;
    private static int bonusCount;
    static byte[] bonusValues;
    private static int bonusA;
    private static int bonusB;

    private static void drawIdLabels(Graphics g) {
        if (!debugOverlay) return;
        fillScreen(g, 0xFF000000);
        int y = 10;
        for (int i = 0; i < labels.length; i++) {
            drawString(0, labels[i][0] + " ID: " + labels[i][1], 30, y, 0);
            // The cursor marker is drawn 5 px below the top of the selected row, and rows are 20
            // px apart.
            if (i == debugCursor) spriteBanks[1][4].draw(g, spriteBanks[1][4].measure(62, 0), 20, y + 5, 0);
            y += 20;
        }
    }

    private static boolean loadState() {
        short[] stats;
        if ((stats = (short[]) readArrayAt(56, 1, 22, 0)) != null && stats[2] != 0) {
            if (CountdownTimer.hero == null)
                CountdownTimer.hero = (Actor) getSpriteAt(player.stats[7]);
            // Saved hero stats are applied only if the saved record has a nonzero stats[2] and the
            // live hero has a positive stats[11].
            if (CountdownTimer.hero != null && CountdownTimer.hero.stats[11] > 0) {
                System.arraycopy(stats, 0, CountdownTimer.hero.stats, 0, stats.length);
                if (player != null && player.heroRef == CountdownTimer.hero) {
                    CountdownTimer.hero.stats[17] = 2;
                }
            }
        }
        CountdownTimer.levelBase = readShortAt(100);
        CountdownTimer.heroTable = (short[][]) readArrayAt(102, 4, 9, 2);
        hardMode = readByteAt(142) == 1;
        fastMode = readShortAt(140) == 1;
        CountdownTimer.partyCount = checkpoint = readIntAt(14);
        bonusA = readIntAt(38);
        bonusB = readIntAt(42);
        Assets.assetFlag = readShortAt(151);
        for (int i = 0; i < bonusCount; i++)
            bonusValues[i] = readByteAt(i + 18);
        player.reset();
        // Byte 46+level is set to 1 only by saveState, so a level that was never saved falls back
        // to zeroed difficulty and kills.
        if (readByteAt(46 + level) != 1) { // no saved progress for this level
            difficulty = 0;
            lastKills = 0;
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

        barrierCount = 0;
        actorCount = 0;
        mode3 = 0;
        messages.removeAllElements();

        actionList.removeAllElements();

        for (int i = 0; i < layerCapacity; i++) {
            sprites2[i].setVisible(false);
        }
        recordWriter.position = 0;

        // Fields are read back in exactly the order saveState writes them, each as a signed 2-byte
        // value, so any change to one method must be mirrored in the other.
        Actor.savedX = (short) recordWriter.readInt(2);
        Actor.savedY = (short) recordWriter.readInt(2);
        savedDifficulty = (short) recordWriter.readInt(2);
        difficulty = lastKills = (short) recordWriter.readInt(2);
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
            queueItemById((short) recordWriter.readInt(2));
        }
        boolean found = false;
        // Four entity ids are always stored, with -1 for an empty slot. Only the first resolved
        // item whose stats[22] is not 2 is put into state 1001.
        for (int i = 0; i < 4; i++) {
            entities[i] = null;
            Item entry = Item.findItem((short) recordWriter.readInt(2));
            if (!found && entry != null && entry.stats[22] != 2) {
                found = true;
                entry.setState(1001);
            }
        }

        if (currentState != 18) {
            applyStage(19);
            changeMode(readByteAt(13));
        }
        Actor[] actorList = actors;
        int count = actorCount;
        int[] bounds = player.bounds;
        for (int i = 0; i < count; i++) {
            Actor overlay;
            // Kind-5 actors overlapping the player's bounds are attached to the player after the
            // restore.
            if ((overlay = actorList[i]) != player && overlay.kind == 5 && overlaps(bounds, overlay.bounds)) {
                player.adopt(overlay);
            }
        }
        loading = false;
        resetCamera();
        return true;
    }

    private static void saveState() {
        if (loading) return;
        prepareSave();
        restoreFromState();
        // Writing restarts at offset 0, so each save replaces the previous record from the
        // beginning.
        recordWriter.position = 0;
        recordWriter.writeInt((short) Actor.savedX, 2);
        recordWriter.writeInt((short) Actor.savedY, 2);
        recordWriter.writeInt((short) savedDifficulty, 2);
        recordWriter.writeInt((short) lastKills, 2);
        recordWriter.writeInt((short) Item.savedCount, 2);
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
        recordWriter.writeInt((short) itemCapacity, 2);
        for (int i = 0; i < itemCapacity; i++) {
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
        // This marks the level as having saved progress, and byte 13 stores the map index that
        // loadState passes to changeMode.
        writeByteAt(46 + level, (byte) 1);
        writeByteAt(13, (byte) mapIndex);
        writeRecordStore(false);
    }

    private static void reloadHeroViews() {
        int[] pair = GameTables.levelSprites[level];
        setPath("/29");
        if (fontSlots == null)
            fontSlots = new TextRenderer[3];
        for (int i = 0; i < 1; i++) {
            if (fontSlots[0] == null)
                fontSlots[0] = loadSprite(pair[0]);
            else fontSlots[0].setFrame(GameBase.readFrame(pair[0]), 0);
            TextRenderer renderer = fontSlots[0];
            switch (level) {
                case 4:  configureSprite(renderer, mapIndex == 1 ? 1 : 0, "/29", pair[0]); break;
                default: configureSprite(renderer, 0, "/29", pair[0]); break;
            }
        }
        resourcePath = null;
        GameBase.finishLoad();
    }

    private static void refreshVisibleGroups() {
        for (int i = 0; i < 1; i++) {
            Layer.scrollTo(0, cameraX >> 8, cameraY >> 8);
            Layer.refresh(0);
        }
        // The queue is rebuilt from scratch so tiles that left the area are not processed again.
        eventQueue.removeAllElements();
        System.arraycopy(cameraTracks, 0, touchBounds, 0, touchBounds.length);
        // 5120 is 20 px in fixed point, so the touch area is widened by one tile before background
        // tiles are tested.
        applyBounds(touchBounds, 5120, 5120);
        for (int i = 0; i < bgSpriteCount; i++) {
            Tile obj;
            // Tiles with flag 8 set are never queued.
            if (!(obj = bgSprites[i]).hasFlag(8) && overlaps(touchBounds, obj.bounds)) {
                obj.markDirty();
                eventQueue.addElement(obj);
            }
        }
    }

    private static void drawTileCounts(Graphics g, int i, int[] bounds) {
        int ts = 20;
        int startTX = (bounds[0] >> 8) / ts;
        int startTY = (bounds[1] >> 8) / ts;
        int endTX = (bounds[2] >> 8) / ts;
        int endTY = (bounds[3] >> 8) / ts;
        for (int y = startTY; y <= endTY; y++) {
            for (int x = startTX; x <= endTX; x++) {
                int val;
                // Byte 0xFF is shown as-is. Other values show their high nibble, so 0x35 draws 3,
                // and a zero high nibble draws the low nibble instead.
                byte count = (byte) ((val = tileValueAt(x, y)) == 0xFF ? val : (val & 0xFF) >> 4);
                if (count != 0) {
                    GameBase.setColor(0x0FFF0000);
                    GameBase.drawFrame(g, x * ts - (cameraX >> 8), y * ts - (cameraY >> 8), ts, ts);
                    drawString(0, String.valueOf(count), x * ts + ts / 2 - (cameraX >> 8), y * ts + ts / 2 - (cameraY >> 8), 3);
                } else {
                    setAnimation(0, (byte) (val == 0xFF ? val : (val & 0xFF) >> 4));
                    drawString(0, String.valueOf((byte) (val == 0xFF ? val : val & 0x0F)), x * ts + ts / 2 - (cameraX >> 8), y * ts + ts / 2 - (cameraY >> 8), 3);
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
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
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

    static int tileNibbleOr0xFF(int x, int y) {
        // The cast turns 0xFF into -1; every other value yields its low nibble, 0 to 15.
        return (byte) (tileValueAt(x, y) == 0xFF ? tileValueAt(x, y) : tileValueAt(x, y) & 0x0F);
    }

    static int tileAt(int pass, int x, int y) {
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) return Layer.getTile(pass, x, y);
        return 0xFE;
    }

    private static void resetScene() {
        // -1 means no scene is selected.
        activeIndex2 = -1;
        sceneIds = null;
        layerData = null;
        layerObjects = null;
        layerSlots = null;
        jumpTable = null;
        byteReader = null;
        offsetX2 = null;
        offsetY2 = null;
    }

    // Finds the next move command of a scene layer and sets its per-tick velocity toward the target.
    private static void computeLayerVelocity(int layer, int mode, int keyIndex) {
        short[] times = layerSlots[activeIndex2][layer];
        int next = keyIndex + 1;
        int found = 0;
        while (found == 0 && next < times.length) {
            // Duration is always measured between two consecutive key times, because keyIndex
            // advances along with next.
            int duration = times[next] - times[keyIndex];
            int[] offsets = jumpTable[activeIndex2][layer][next];
            int k = 0;
            while (k < offsets.length) {
                byteReader.position = offsets[k];
                int moves;
                switch (byteReader.readOp()) {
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
                        startX = layerObjects[activeIndex2][layer].posX;
                        startY = layerObjects[activeIndex2][layer].posY;
                        break;
                    default:
                        break;
                }
                // Positions are fixed point with 8 fractional bits, so this is a per-tick step.
                // For example, a target of 100 px becomes 25600; from a start of 12800 over a
                // duration of 10 ticks the step is 1280, which is 5 px per tick.
                offsetX2[layer] = (targetX - startX) / duration;
                offsetY2[layer] = (targetY - startY) / duration;
                found = 1;
                break;
            }
            keyIndex = next++;
        }
        // With no later move command the layer stops instead of keeping its old velocity.
        if (found == 0) {
            offsetY2[layer] = 0;
            offsetX2[layer] = 0;
        }
    }

    public static void startScene(int sceneId) {
        CountdownTimer.lastTick = -1L;
        // Only calls after the first reset the event timer and step.
        if (started) {
            eventTimer = 0;
            eventStep = 0;
        } else {
            started = true;
        }
        playScene(sceneId, true);
    }

    public static void playScene(int sceneId, boolean loop) {
        autoAttack = false;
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
            repeatCount++;
            endScript();
        }
        activeIndex2 = index;
        repeatCount = 0;
        int length;
        offsetX2 = new int[length = layerData[activeIndex2].length];
        offsetY2 = new int[length];
        active2 = new boolean[length];
        for (int i = 0; i < length; i++) {
            short[] data = layerData[activeIndex2][i];
            // A layer is active only if its type is nonzero and bit 0 of its flags is set.
            active2[i] = data[0] != 0 && (data[1] & 1) != 0;
            if (data[0] == 1) {
                sceneMode = 3;
            } else if (data[0] == 2) {
                layerObjects[activeIndex2][i].setState(12);
            }
        }
        // Looping starts only when requested and the scene repeats more than once.
        if (repeatScene = loop && sceneRepeats[activeIndex2] > 1) {
            beginLoop(1);
        }
        // A pending skip is consumed here; updateFrame then ends the script on the next frame.
        if (pendingSkip) {
            pendingSkip = false;
            autoAttack = true;
        }
    }

    private static void updateFrame() {
        if (!isScriptDone()) {
            if (autoAttack) {
                endScript();
            } else if (catchUp && repeatThreshold2 <= repeatCount) {
                catchUp = false;
                repeatIndex = 0;
                // The pre-increment runs the script repeatCount2 - 1 times; for example, 4 gives 3
                // runs.
                while (++repeatIndex < repeatCount2) {
                    runScript();
                }
                catchUp = false;
            } else {
                runScript();
            }
        }
        if (pendingAction2 != -1 && !actionDone) {
            int action = 0;
            switch (pendingAction2) {
                // Only pending action 32 maps to a nonzero action; every other value waits on
                // action 0.
                case 32: action = 11; break;
                default: break;
            }
            if (isActionReady(action)) {
                actionDone = true;
                pendingAction2 = -1;
                resetAndProcess();
                Item target = null;
                if (pendingItemId != -1) target = Item.findItem(pendingItemId);
                // actionDone is already true here, so the item enters state 1007 whenever it was
                // found.
                if (actionDone && target != null) target.setState(1007);
            }
        }
        // Cleared every frame so a skip affects only one update.
        autoAttack = false;
    }
}
