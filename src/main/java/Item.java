import java.util.Vector;

/**
 * A scripted event or quest (type 50). Items are found by id among the items of the level that
 * GameScreen keeps (items, sorted by id).
 *
 * Values: 1 kind (1, 4, 10, 18-25), 2 money paid when it succeeds, 4 uses, 5 id of its entry
 * object, 9 target count shown in the HUD, 11 progress it needs, 12 and 13 ids of the points the
 * player is moved to when it starts and when it ends, 22 class (0-3), 24 id of its linked object.
 *
 * States: -1 waiting, 1001 running, 1007 done, 1009 given up.
 */
public class Item extends Layer2 {

    /**
     * Class of the item, value 22.
     */
    int itemClass;

    /**
     * Targets reached or uses made.
     */
    int progressCount;

    /**
     * Money to be counted into the player's money, and the label shown with it.
     */
    static int pendingBonus;
    static String bonusLabel = "";
    static String announcedName = "";
    static Item current;
    static Item previous;
    static Item currentStage;
    static Actor hudIcon;
    static short savedCount;

    /**
     * Cleared by the scripts to stop items from starting.
     */
    static boolean enabled = true;
    static boolean locked;
    static int count;
    static int cursor;

    void applyData() {
        itemClass = value(22, 0);
    }

    void initialize() {
        state = -1;
        progressCount = 0;
    }

    static Item findItem(int id) {
        return (Item) GameScreen.findLayer(GameScreen.items, GameScreen.itemCount, id);
    }

    /**
     * An item of the level now played.
     */
    static boolean isValid(Item item) {
        return item != null && findItem(item.id) == item;
    }

    /**
     * Starts the item with the given id in a slot of GameScreen.entities, the first free one
     * for -1.
     */
    static void activate(int slot, int id) {
        Item item = findItem(id);
        if (item == null || !item.isAvailable()) {
            return;
        }
        Item[] slots = GameScreen.entities;
        if (slot < 0) {
            for (int i = 0; i < slots.length && slot < 0; i++) {
                if (slots[i] == null || slots[i] == item) {
                    slot = i;
                }
            }
        }
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = item;
        }
        item.start();
    }

    /**
     * Takes the item out of its slot; it waits to be started again.
     */
    static void release(Item item) {
        if (item == null) {
            return;
        }
        Item[] slots = GameScreen.entities;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == item) {
                slots[i] = null;
            }
        }
        item.state = -1;
        if (currentStage == item) {
            currentStage = null;
        }
    }

    boolean isAvailable() {
        return enabled && !locked && !hasFlag(8);
    }

    boolean isActive() {
        return state == 1001;
    }

    void start() {
        sendEvent(1001);
    }

    void resume() {
        state = 1001;
    }

    /**
     * The player has reached the entry point.
     */
    void enter() {
        state = 1001;
    }

    void finish() {
        sendEvent(1007);
    }

    /**
     * Events: 1001 starts the item, 1007 ends it with success, 1009 gives it up.
     */
    void sendEvent(int event) {
        switch (event) {
            case 1001:
                state = 1001;
                // An item with a target count shows its count in the HUD, with the icon of its
                // linked actor.
                Actor actor = getActor();
                if (value(9, 0) > 0 && actor != null) {
                    hudIcon = actor;
                    currentStage = this;
                }
                break;
            case 1007:
                if (state != 1007) {
                    state = 1007;
                    pendingBonus += value(2, 0);
                    savedCount++;
                    if (currentStage == this) {
                        currentStage = null;
                    }
                }
                break;
            case 1009:
                release(this);
                break;
            default:
                break;
        }
    }

    /**
     * One more target reached; the item succeeds once it has the progress it needs, a mission
     * reached in play through the result.
     */
    void addProgress() {
        progressCount++;
        if (progressCount >= value(11, 1)) {
            if (inSlot() && GameScreen.currentScreen == 0) {
                GameScreen.setScreenState(20, 0, 0);
            } else {
                finish();
            }
        }
    }

    /**
     * The item stands in one of GameScreen's mission slots.
     */
    private boolean inSlot() {
        for (int i = 0; i < GameScreen.entities.length; i++) {
            if (GameScreen.entities[i] == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * States set from outside: 1001 puts the item back into a slot and starts it, unless it has
     * ended; 1007 ends it with success.
     */
    void setState(int state) {
        if (state == 1001) {
            if (this.state != 1007) {
                activate(-1, id);
            }
        } else if (state == 1007) {
            sendEvent(1007);
        } else {
            super.setState(state);
        }
    }

    /**
     * The item is used on an actor.
     */
    void useOn(Actor actor) {
        addProgress();
    }

    int usedCount() {
        return progressCount;
    }

    Actor getActor() {
        Layer2 layer = GameScreen.getSpriteAt(value(24, 0));
        return layer instanceof Actor ? (Actor) layer : null;
    }

    /**
     * The item belongs to the object from now on; the object joins the list of marked objects.
     */
    void assignTo(Vector list, Layer2 layer) {
        owner = layer;
        if (layer instanceof Actor) {
            ((Actor) layer).item = this;
        }
        if (!list.contains(layer)) {
            list.addElement(layer);
        }
    }

    /**
     * The aiming scene is torn down: a running aiming item (kind 18) succeeds when the target's
     * strength went down to 0, else it is given up.
     */
    void detach() {
        if (value(1, 0) == 18 && state == 1001) {
            if (GameScreen.targetHealth <= 0) {
                finish();
            } else {
                sendEvent(1009);
            }
        }
        if (owner instanceof Actor && ((Actor) owner).item == this) {
            ((Actor) owner).item = null;
        }
        super.detach();
    }

    /**
     * Saved state: state, progress and flags.
     */
    void write(ByteStream stream) {
        stream.writeInt(state, 2);
        stream.writeInt(progressCount, 2);
        stream.writeInt(flags, 4);
    }

    void read(ByteStream stream) {
        state = (short) stream.readInt(2);
        progressCount = (short) stream.readInt(2);
        flags = stream.readInt(4);
    }
}
