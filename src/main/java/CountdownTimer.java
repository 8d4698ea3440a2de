import javax.microedition.lcdui.Graphics;

/**
 * The player (type 2), moved by the direction keys; the action key hits the nearest character
 * of another team. It rides its linked actor when it has one. Besides, it keeps what belongs to
 * the whole game: the money, the companion, the timer the scripts start and the flags that hold
 * the player.
 *
 * Values as Actor, plus 7 id of the companion and 14 the bits of the items the player owns; the
 * record must carry values, and applyData makes room up to value 14.
 */
public class CountdownTimer extends Assets {

    static int money;

    /**
     * The player's companion, the object of value 7, found on first use.
     */
    static Actor companion;

    /**
     * When an enemy last showed its alert blip (ms), -1 when the music has answered it.
     */
    static long startTime = -1L;

    /**
     * A scripted action holds the player.
     */
    static boolean busy;
    static boolean visible = true;
    static boolean overlayActive;
    static boolean popupShown;
    static int savedHealth;
    static int messageCount;
    static int pendingReward;
    static short[] savedHealthData;
    static Layer2 activeUnit;
    static Layer2 lastPickup;
    static Actor selectedActor;
    static Object pending;

    /**
     * The actor a command or a dialog is about.
     */
    static Actor actionTarget;

    /**
     * The actor the player rides; the direction keys move it instead of the player.
     */
    Actor linkedActor;
    Actor heroRef;
    Object heldItem;
    Object queuedAction;
    Object pendingTable;
    Layer2 groupReference;
    short[][] route;
    int routeIndex;
    int variant;

    /**
     * Per effect: its level and a bonus on top of it, at most 200 together; saved at offset 102
     * of the settings.
     */
    static short[][] effects = new short[9][2];
    boolean ready = true;

    /**
     * The player of the scene being read becomes GameScreen's player and the camera's focus,
     * and the counts of the level start again.
     */
    CountdownTimer() {
        GameScreen.player = this;
        GameScreen.focus = this;
        count = 0;
        total = 0;
        collected = 0;
    }

    void applyData() {
        super.applyData();
        if (attributes.length < 15) {
            short[] values = new short[15];
            System.arraycopy(attributes, 0, values, 0, attributes.length);
            attributes = values;
        }
    }

    /**
     * The player is in play from the start of the level, whatever area is in view.
     */
    void initialize() {
        super.initialize();
        show();
    }

    void setVisible(boolean visible) {
        if (visible) {
            show();
        }
    }

    /**
     * Before a level starts: the player is new, but the actors the statics hold belong to the
     * last level.
     */
    void clear() {
        actionTarget = null;
        companion = null;
    }

    void reset() {
        super.reset();
        ready = true;
    }

    /**
     * The restore comes after reset, and the player keeps the health reset gave it: a save made
     * in a fight does not bring a beaten player back with the little health it had then.
     */
    void read(ByteStream stream) {
        int fresh = health;
        super.read(stream);
        health = fresh;
    }

    /**
     * The player gets on the actor: the direction keys drive it from now on.
     */
    void attach(Actor actor) {
        super.attach(actor);
        actor.setMoving(false);
        linkedActor = actor;
    }

    void detach() {
        linkedActor = null;
        super.detach();
    }

    /**
     * The player is drawn from the hero's sheet with its skins, bank 2 entry 0 ("/8"): the scene
     * loader loads no bank 0 sprite for an object of kind 2.
     */
    TextRenderer sheet() {
        return GameScreen.spriteBanks == null ? null : GameScreen.spriteBanks[2][0];
    }

    /**
     * A beaten player opens the failed result; the level starts over when it closes.
     */
    void die() {
        super.die();
        GameScreen.restartLevel(0);
    }

    boolean isAlive() {
        return health > 0;
    }

    void setReady(boolean ready) {
        this.ready = ready;
        if (ready) {
            setMoving(false);
        }
    }

    void approach(Layer2 layer) {
        moveTo(layer.posX, layer.posY);
    }

    /**
     * Distance to a point, 8.8 fixed point.
     */
    int distanceTo(int x, int y) {
        return GameScreen.approxDistance(x - posX, y - posY);
    }

    int flagIndex() {
        return 14;
    }

    void addItem(int item) {
        attributes[flagIndex()] |= 1 << item;
        // Units 2 to 5 go up one upgrade level with each purchase.
        if (item >= 2 && item < 6) {
            GameScreen.bonusValues[4 * (item - 2)]++;
        }
    }

    boolean hasItem(int item) {
        return (value(flagIndex(), 0) & 1 << item) != 0;
    }

    int effectLevel(int effect) {
        if (effects[effect] == null) {
            return 0;
        }
        return effects[effect][0] + effects[effect][1];
    }

    void addEffect(int effect, int amount) {
        if (effects[effect] == null) {
            effects[effect] = new short[2];
        }
        effects[effect][0] = (short) Math.min(200 - effects[effect][1], effects[effect][0] + amount);
    }

    boolean hasSlot(int index) {
        return attributes != null && index < attributes.length;
    }

    int getValue(int index) {
        return value(index, 0);
    }

    void addValue(int index, int amount) {
        attributes[index] += amount;
    }

    /**
     * Takes the keys: the player (or the actor it rides) walks where the direction keys point,
     * and the action key hits the nearest character of another team that stands next to it, or
     * else gets off the ridden actor, or acts on the nearest actor next to it (gets on it when
     * it is the called companion), or else calls the companion.
     */
    void think() {
        if (hasFlag(8) || health <= 0) {
            return;
        }
        // The walk to the side of the commanded actor is over: the player gets on.
        if (Actor.commandTarget instanceof Actor && !moving) {
            attach((Actor) Actor.commandTarget);
            Actor.commandTarget = null;
            GameScreen.inputBlocked = false;
        }
        Actor mover = linkedActor != null ? linkedActor : this;
        if (frozen || busy || !ready || moving) {
            if (mover != this) {
                setPosition(mover.posX, mover.posY);
            }
            return;
        }
        int angle = GameScreen.getDirectionAngle(heading);
        if (angle >= 0) {
            int step = value(13, 0);
            step = (step > 0 ? step : 3) << 8;
            int x = GameScreen.scaleX(mover.posX, angle, step);
            int y = GameScreen.scaleY(mover.posY, angle, step);
            mover.heading = heading = angle;
            if (x != mover.posX) {
                mover.direction = direction = directionTo(mover.posX, x);
            }
            if (isBlockedAt(x, y)) {
                mover.speed = speed = 0;
            } else {
                mover.speed = speed = step;
                mover.setPosition(x, y);
            }
        } else {
            mover.speed = speed = 0;
        }
        if (mover != this) {
            setPosition(mover.posX, mover.posY);
        }
        if (GameScreen.isActionPressed()) {
            Assets enemy = nearestEnemy(40);
            if (enemy != null) {
                GameScreen.createHitEffect(this, 0, 0, enemy);
            } else if (linkedActor != null) {
                detach();
                GameScreen.setFocus(this, false, 0);
            } else if ((actionTarget = nearestActor()) == GameScreen.focusTarget && actionTarget != null) {
                Actor.commandTarget = actionTarget;
                GameScreen.updateFocus(this, actionTarget);
            } else if (actionTarget != null) {
                actionTarget.trigger(this, 31, 0, 0, 0);
            } else {
                GameScreen.updateFocus(this, null);
            }
        }
    }

    private Actor nearestActor() {
        Actor nearest = null;
        for (int i = 0; i < GameScreen.activeActorCount; i++) {
            Actor actor = GameScreen.activeActors[i];
            if (actor != this && !actor.hasFlag(8)
                    && GameScreen.approxDistance(actor.posX - posX, actor.posY - posY) <= 40 << 8
                    && (nearest == null || prefers(actor, nearest))) {
                nearest = actor;
            }
        }
        return nearest;
    }

    /**
     * The nearest character of another team within reach pixels: 40 for a hit, 100 for one that
     * has the player in sight and closes in.
     */
    Assets nearestEnemy(int reach) {
        Assets nearest = null;
        for (int i = 0; i < GameScreen.activeActorCount; i++) {
            Layer2 layer = GameScreen.activeActors[i];
            if (layer instanceof Assets && layer != this && !layer.hasFlag(8)
                    && ((Assets) layer).getTeam() != 0 && ((Assets) layer).health > 0
                    && GameScreen.approxDistance(layer.posX - posX, layer.posY - posY) <= reach << 8
                    && (nearest == null || prefers(layer, nearest))) {
                nearest = (Assets) layer;
            }
        }
        return nearest;
    }

    /**
     * The player is drawn with the other objects, in depth order, while visible.
     */
    void draw(Graphics graphics) {
        if (visible) {
            super.draw(graphics);
        }
    }
}
