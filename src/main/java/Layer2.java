/**
 * An object of a scene, read from an object record: a type byte, then id, x and y, then its
 * values. The position is kept in 8.8 fixed point. Tile adds drawing, Actor behaviour, Assets the
 * characters, CountdownTimer the player, Frame the areas and Item the scripted events.
 *
 * Flag bits used by every object: 8 out of play (hidden), 0x200 shown at least once, 0x400
 * shown (listed as active), 0x800 disabled, 0x4000 spawned by the code, 0x100000 spawned (never
 * saved), 536870912 frozen (skipped by the think and tick pass).
 */
public class Layer2 {

    int type;
    int id;
    int posX;
    int posY;
    int flags;

    /**
     * The values of the record, null when the record has none.
     */
    short[] attributes;
    int state;
    int depth;

    /**
     * {left, top, right, bottom} in 8.8 fixed point. A plain object is a point.
     */
    int[] bounds = new int[4];
    Layer2 owner;
    int groupId;

    /**
     * The icon of the object, for instance in the popup that announces a pickup.
     */
    Layer icon;

    /**
     * Id of the object the shop and item menus act on.
     */
    static int selectedId;

    /**
     * Value index of the record, or the fallback when the record is shorter.
     */
    int value(int index, int fallback) {
        if (attributes == null || index >= attributes.length) {
            return fallback;
        }
        return attributes[index];
    }

    /**
     * Takes the fields from the record's values. A plain object keeps its values as they are.
     */
    void applyData() {
    }

    /**
     * Runs once the whole scene is read and its sprites are loaded.
     */
    void initialize() {
        updateBounds();
    }

    void updateBounds() {
        bounds[0] = bounds[2] = posX;
        bounds[1] = bounds[3] = posY;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    void setFlag(int flag) {
        flags |= flag;
    }

    void removeFlag(int flag) {
        flags &= ~flag;
    }

    /**
     * Sets or clears a flag bit; the scripts hide and show objects this way (bit 8).
     */
    void applyFlag(int flag, boolean on) {
        if (on) {
            setFlag(flag);
        } else {
            removeFlag(flag);
        }
    }

    /**
     * True when a team mask holds a team bit of the other mask.
     */
    static boolean matches(int mask, int teamMask) {
        return (mask & teamMask) != 0;
    }

    boolean hasKind(int kind) {
        return type == kind;
    }

    /**
     * An object counts as active once it has been shown; objects the code spawned are left out,
     * so a saved level holds only objects of the scene data.
     */
    boolean isActive() {
        return hasFlag(0x200) && !hasFlag(0x100000);
    }

    /**
     * Puts the object in play: it is listed as an active sprite, and an Actor also as an active
     * actor, so it thinks, ticks and is drawn.
     */
    void show() {
        setFlag(0x600);
        GameScreen.registerEntity(this);
    }

    /**
     * Hiding only clears the shown bit. GameScreen drops the object from its active lists on the
     * next frame.
     */
    void setVisible(boolean visible) {
        if (visible) {
            show();
        } else {
            removeFlag(0x400);
        }
    }

    void setEnabled(boolean enabled) {
        applyFlag(0x800, !enabled);
    }

    void setFrozen(boolean frozen) {
        applyFlag(536870912, frozen);
    }

    /**
     * Takes the object out of the scene for good.
     */
    void setDestroyed(boolean destroyed) {
        if (destroyed) {
            setFlag(8);
            removeFlag(0x400);
            detach();
            GameScreen.removeSprite(this);
        }
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
        updateBounds();
    }

    void setState(int state) {
        this.state = state;
    }

    void detach() {
        owner = null;
    }

    /**
     * Objects without behaviour ignore events.
     */
    void sendEvent(int event) {
    }

    /**
     * The player acts on the object: the first value is the event it receives.
     */
    void trigger(CountdownTimer player, int event, int a, int b, int c) {
        // Event 31, the action key: the scene of the object's id plays, when no scene runs. The
        // keeper's scene asks for the fee; the choices of any other are plain. An object the code
        // spawned has no scene: its id only counts its slot, and may be any scene's id.
        if (event == 31 && !hasFlag(0x4000) && GameScreen.isScriptDone()) {
            GameScreen.dialogMode = this == GameScreen.focusedItem ? 1 : 0;
            GameScreen.startScene(id);
        }
        sendEvent(event);
    }

    /**
     * The per-frame step after think; a plain object has none.
     */
    void tick() {
    }

    /**
     * Saved state: x and y in pixels, the flags and the state.
     */
    void write(ByteStream stream) {
        stream.writeInt(posX >> 8, 2);
        stream.writeInt(posY >> 8, 2);
        stream.writeInt(flags, 4);
        stream.writeInt(state, 2);
    }

    /**
     * The shown bit is not restored: the restored level lists no object, and an area shows its
     * objects again when it comes into view.
     */
    void read(ByteStream stream) {
        int x = (short) stream.readInt(2) << 8;
        int y = (short) stream.readInt(2) << 8;
        flags = stream.readInt(4) & ~0x400;
        state = (short) stream.readInt(2);
        setPosition(x, y);
    }
}
