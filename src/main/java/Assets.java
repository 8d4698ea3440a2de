import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A character (types 3, 9, 18, 20, 34): it has a team (value 16, 0 = the player's side), can
 * ride another actor (the mount, a vehicle), turns to a facing or an angle and keeps a behaviour
 * that the scripts set. Type 20 characters are also listed in instances, whose target points drawAll
 * marks.
 */
public class Assets extends Actor {

    /**
     * Behaviour set by the scripts.
     */
    int behavior;
    int angle;
    int counter;
    boolean highlighted;
    private boolean alerted;

    /**
     * The actor that carries the character (a vehicle).
     */
    Actor mount;

    /**
     * Point the character marks, -1 when none.
     */
    int markX = -1;
    int markY = -1;

    /**
     * Type 20 characters of the level.
     */
    static Vector instances = new Vector();
    static int activeCount;
    static boolean alertActive;
    static int activeId;
    static int lastSeed;
    static int comboCount;
    static int[] indexTable;
    static int[] colorTable;

    /**
     * Directions tried when looking for a free point next to a character.
     */
    static int[][] directions = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

    void initialize() {
        super.initialize();
        if (type == 20 && !instances.contains(this)) {
            instances.addElement(this);
        }
    }

    int getTeam() {
        return value(16, 0);
    }

    static int teamMask(int team) {
        return 1 << team;
    }

    /**
     * The camera leads a character in a vehicle like a vehicle (mode 1).
     */
    int getCameraMode() {
        return mount != null ? 1 : 0;
    }

    /**
     * Boards the actor (a vehicle): the character goes where the actor goes from now on.
     */
    void attach(Actor actor) {
        mount = actor;
        actor.source = this;
        setPosition(actor.posX, actor.posY);
    }

    /**
     * A character in a vehicle goes with it. A character of another team than the player's
     * that has the player within 100 pixels shows the alert blip once, walks (or drives) up to
     * the player and hits it once a second when within 30 pixels.
     */
    void think() {
        if (mount != null) {
            setPosition(mount.posX, mount.posY);
        }
        CountdownTimer player = GameScreen.player;
        if (getTeam() == 0 || hasFlag(8) || health <= 0 || player == null || player.health <= 0) {
            super.think();
            return;
        }
        if (waitTime > 0) {
            waitTime--;
            return;
        }
        Actor mover = mount != null ? mount : this;
        int distance = GameScreen.approxDistance(player.posX - posX, player.posY - posY);
        if (distance > 100 << 8) {
            return;
        }
        if (!alerted) {
            alerted = true;
            GameScreen.createBlipSprite(this);
            CountdownTimer.startTime = System.currentTimeMillis();
        }
        if (distance <= 30 << 8) {
            mover.setMoving(false);
            GameScreen.createHitEffect(this, 0, 0, player);
            waitTime = Callback.FRAME_RATE;
        } else {
            mover.moveTo(player.posX, player.posY);
        }
    }

    void detach() {
        if (source instanceof Assets && ((Assets) source).mount == this) {
            ((Assets) source).mount = null;
        }
        if (mount != null) {
            mount.source = null;
            mount.setMoving(false);
            mount.target = null;
            mount = null;
        }
        super.detach();
    }

    void setBehavior(int behavior, boolean on) {
        this.behavior = on ? behavior : 0;
    }

    void setFacing(byte facing) {
        direction = facing;
    }

    /**
     * Turns to angle (degrees).
     */
    void applyAngle() {
        heading = angle;
        direction = angle > 90 && angle < 270 ? 1 : 0;
    }

    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    void setTarget(int x, int y) {
        markX = x;
        markY = y;
    }

    void stop() {
        setMoving(false);
        behavior = 0;
        target = null;
    }

    /**
     * A command: the character takes the action and holds it for the given frames, marked over
     * its head until the command is done.
     */
    void command(int action, int frames) {
        setAction(action);
        waitTime = frames;
        setTarget(posX, bounds[1]);
    }

    void dispose(int reason) {
        setDestroyed(true);
    }

    /**
     * Moves an object to the object with the given id; a speed above 0 replaces its own.
     */
    static void applyPath(Layer2 layer, short pointId, int mode, short speed) {
        Layer2 point = GameScreen.getSpriteAt(pointId);
        if (layer instanceof Actor && point != null) {
            Actor actor = (Actor) layer;
            if (speed > 0 && actor.attributes != null && actor.attributes.length > 13) {
                actor.attributes[13] = speed;
            }
            actor.moveTo(point.posX, point.posY);
        }
    }

    /**
     * Marks the target points of the type 20 characters that are in play.
     */
    static void drawAll(Graphics graphics) {
        for (int i = 0; i < instances.size(); i++) {
            Assets assets = (Assets) instances.elementAt(i);
            if (assets.hasFlag(0x400) && !assets.hasFlag(8) && assets.markX >= 0 && enemyLayer != null) {
                enemyLayer.setPosition((assets.markX - GameScreen.cameraX) >> 8, (assets.markY - GameScreen.cameraY) >> 8);
                enemyLayer.update();
                enemyLayer.paint();
            }
        }
    }

    /**
     * A table of start values; table 0 is the player's saved health, one value starting at 0.
     */
    static short[] loadTable(int index) {
        return new short[1];
    }

    /**
     * Clears what the characters keep between scripted scenes.
     */
    static void resetAll() {
        comboCount = 0;
        for (int i = 0; i < instances.size(); i++) {
            ((Assets) instances.elementAt(i)).setTarget(-1, -1);
        }
    }

    static void clearAll() {
        instances.removeAllElements();
    }
}
