import java.util.Vector;

/**
 * An area (types 4, 14, 25) of width value 0 and height value 1 in pixels, whose top left corner
 * is the record's position. While shown it keeps the actors standing inside it as its children.
 * The statics also make characters from the template pool that select chooses.
 */
public class Frame extends Layer2 {

    Layer2[] children = new Layer2[0];
    int childCount;
    String name = "";

    /**
     * The player stood inside at the last gather.
     */
    boolean holdsPlayer;

    /**
     * Areas shown since the level started; updateAll refreshes their children.
     */
    static Layer2[] layers;
    static int layerCount;
    static int visibleCount;
    static int markerCount;

    /**
     * Pool type create takes templates from.
     */
    private static int poolType;
    static int counter;

    void updateBounds() {
        bounds[0] = posX;
        bounds[1] = posY;
        bounds[2] = posX + (value(0, 0) << 8);
        bounds[3] = posY + (value(1, 0) << 8);
    }

    void show() {
        super.show();
        if (layers != null && layerCount < layers.length) {
            for (int i = 0; i < layerCount; i++) {
                if (layers[i] == this) {
                    return;
                }
            }
            layers[layerCount++] = this;
        }
    }

    /**
     * Lists the actors of the scene that stand inside the area. The player walking in plays the
     * scene of the area's id, when no scene runs.
     */
    void gather() {
        Layer2[] sprites = GameScreen.sprites;
        if (children.length < GameScreen.layerCount) {
            children = new Layer2[GameScreen.layerCount];
        }
        childCount = 0;
        boolean entered = false;
        for (int i = 0; i < GameScreen.layerCount; i++) {
            Layer2 layer = sprites[i];
            if (layer instanceof Actor && GameScreen.containsPoint(layer.posX, layer.posY, bounds)) {
                children[childCount++] = layer;
                entered |= layer == GameScreen.player;
            }
        }
        if (entered && !holdsPlayer && GameScreen.isScriptDone()) {
            GameScreen.startScene(id);
        }
        holdsPlayer = entered;
    }

    /**
     * Adds the children in play that stand inside the rect (GameScreen passes the view with a
     * margin round it).
     */
    void collect(Vector list, int[] rect) {
        for (int i = 0; i < childCount; i++) {
            Layer2 child = children[i];
            if (!child.hasFlag(8) && !list.contains(child)
                    && GameScreen.containsPoint(child.posX, child.posY, rect)) {
                list.addElement(child);
            }
        }
    }

    static void updateAll() {
        for (int i = 0; i < layerCount; i++) {
            if (layers[i].hasFlag(0x400)) {
                ((Frame) layers[i]).gather();
            }
        }
    }

    static void select(int type) {
        poolType = type;
    }

    /**
     * A copy of the template of the selected pool whose key is the given value.
     */
    static Layer2 create(int key) {
        return GameScreen.cloneSprite(GameScreen.findPooledSprite(poolType, key));
    }

    /**
     * The HUD rows move 20 pixels down while an area of type 25 is shown.
     */
    static int layoutOffset() {
        for (int i = 0; i < layerCount; i++) {
            if (layers[i].type == 25 && layers[i].hasFlag(0x400)) {
                return 20;
            }
        }
        return 0;
    }
}
