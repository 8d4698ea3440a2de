import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A drawn, animated object (types 1, 8, 29, 36). Values: 0 sprite index in bank 0 (-1 for none),
 * 1 animation, 2 solid (1 = part of the background, drawn near the view only), 3 width and 4
 * height in pixels (16 when 0), 5 depth, 6 group.
 *
 * The position is the bottom centre of the object.
 */
public class Tile extends Layer2 {

    /**
     * The animation of the object's sprite, null while the sprite is not loaded.
     */
    Layer animation;

    /**
     * An effect object, started again on each scripted motion step of a Tile with flag 64.
     */
    Tile effect;

    /**
     * Animation the object shows while its group is in mode 0.
     */
    int baseAnimation;

    /**
     * Set by the scripts: while true no object thinks or ticks.
     */
    static boolean frozen;

    /**
     * Mode of each object group (Integer group id to Integer mode); a group in mode n shows
     * animation baseAnimation + n.
     */
    private static Hashtable groupModes = new Hashtable();
    private int shownMode;

    void applyData() {
        baseAnimation = value(1, 0);
        depth = value(5, 0);
        groupId = value(6, 0);
    }

    void initialize() {
        createAnimation();
        updateBounds();
    }

    /**
     * Creates the animation once the object's sheet (sheet()) is loaded.
     */
    void createAnimation() {
        TextRenderer sheet = sheet();
        if (animation == null && sheet != null) {
            animation = new Layer(sheet, 0, 0);
            animation.setAnimation(baseAnimation + shownMode, -1);
        }
    }

    /**
     * The sprite of value 0 in bank 0, null while it is not loaded.
     */
    TextRenderer sheet() {
        int index = getIndex();
        if (index >= 0 && GameScreen.spriteBanks != null && GameScreen.spriteBanks[0] != null
                && index < GameScreen.spriteBanks[0].length) {
            return GameScreen.spriteBanks[0][index];
        }
        return null;
    }

    int width() {
        int width = value(3, 0);
        return width > 0 ? width : 16;
    }

    int height() {
        int height = value(4, 0);
        return height > 0 ? height : 16;
    }

    void updateBounds() {
        int half = width() << 7;
        bounds[0] = posX - half;
        bounds[2] = posX + half;
        bounds[1] = posY - (height() << 8);
        bounds[3] = posY;
    }

    int[] getRect() {
        return bounds;
    }

    /**
     * Sprite index in bank 0 ("/6"), -1 for none. loadSceneData loads the sprites of these
     * indices.
     */
    int getIndex() {
        return value(0, -1);
    }

    int getKind() {
        return type;
    }

    boolean isSolid() {
        return value(2, 0) == 1;
    }

    void setAnimation(int animation, int loops) {
        baseAnimation = animation;
        createAnimation();
        if (this.animation != null) {
            this.animation.setAnimation(animation + shownMode, loops);
        }
    }

    /**
     * Plays the animation from its start, loops times.
     */
    void start(int loops) {
        if (animation != null) {
            animation.play(baseAnimation + shownMode, loops, true);
        }
    }

    /**
     * Brings the bounds up to date after a change of place or animation.
     */
    void refresh() {
        updateBounds();
    }

    /**
     * Back to the start of play. An object the code has just spawned is put in play at once.
     */
    void reset() {
        removeFlag(8);
        state = 0;
        setAnimation(baseAnimation, -1);
        if (hasFlag(0x100000)) {
            show();
        }
    }

    /**
     * Follows the mode of the object's group and advances the animation.
     */
    void tick() {
        // An effect the code made (flag bit 31: hit marker, alert blip; type 1001: the marker of
        // a call) leaves after a second.
        if ((hasFlag(Integer.MIN_VALUE) || type == 1001) && ++state > Callback.FRAME_RATE) {
            setDestroyed(true);
            return;
        }
        Integer mode = (Integer) groupModes.get(new Integer(groupId));
        int wanted = mode == null ? 0 : mode.intValue();
        if (wanted != shownMode) {
            shownMode = wanted;
            setAnimation(baseAnimation, -1);
        }
        if (animation != null) {
            animation.update();
        }
    }

    /**
     * Draws the animation at the object's place on the screen.
     */
    void draw(Graphics graphics) {
        if (animation != null && !hasFlag(8)) {
            animation.setPosition((posX - GameScreen.cameraX) >> 8, (posY - GameScreen.cameraY) >> 8);
            animation.paint();
        }
    }

    /**
     * Draws the marker above the object: the enemy marker for characters, the item marker for
     * anything else.
     */
    void drawMarker() {
        Layer marker = this instanceof Assets ? Actor.enemyLayer : Actor.itemLayer;
        if (marker != null) {
            marker.setPosition((posX - GameScreen.cameraX) >> 8, ((bounds[1] - GameScreen.cameraY) >> 8) - 4);
            marker.update();
            marker.paint();
        }
    }

    /**
     * Draws an animation at a screen position.
     */
    static void draw(Layer layer, int x, int y) {
        layer.setPosition(x, y);
        layer.update();
        layer.paint();
    }

    /**
     * Animates and draws the background objects near the view, which GameScreen queues in
     * bgSpritesInView; the sprite pass draws only the other objects.
     */
    static void animateAll() {
        if (GameScreen.bgSpritesInView == null) {
            return;
        }
        for (int i = 0; i < GameScreen.bgSpritesInView.size(); i++) {
            Tile tile = (Tile) GameScreen.bgSpritesInView.elementAt(i);
            tile.tick();
            tile.draw(GameBase.graphics);
        }
    }

    static boolean isFrozen() {
        return frozen;
    }

    /**
     * The player is held by a scripted action.
     */
    static boolean isBlocked() {
        return CountdownTimer.busy;
    }

    static void clearGroup(int group) {
        groupModes.remove(new Integer(group));
    }

    static void setGroupMode(int group, int mode) {
        groupModes.put(new Integer(group), new Integer(mode));
    }
}
