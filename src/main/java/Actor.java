import javax.microedition.lcdui.Graphics;

/**
 * An object with behaviour (types 5, 7, 11, 12, 13, 16, 19, 21, 22, 26-28, 30-33, 35, 37, 38,
 * 100-102, 104, 1001): it moves, animates, takes hits, follows targets and is picked up.
 *
 * Values: 0 sprite index, 1 variant, 2 and 3 least and most damage of its hits, 4 kind, 5 health
 * (type 33: money it gives; type 35: amount), 6 group, 7 id of a linked object, 9 chance to hit
 * and 10 chance of a strong hit in percent, 11 count, 12 strength of a strong hit in percent, 13
 * speed in pixels per frame (2 when 0), 16 team (0 = the player's side).
 *
 * Type 101 is a hit on its way: value 2 is its damage and value 5 the roll, 2 meaning a miss.
 * Types 33 and 35 are picked up when the player touches them.
 */
public class Actor extends Tile {

    int health;
    int maxHealth;
    int amount;

    /**
     * Current speed in 8.8 fixed point per frame, 0 while standing.
     */
    int speed;

    /**
     * Heading in degrees, 0 = right, 90 = down.
     */
    int heading;

    /**
     * 0 faces right, 1 faces left.
     */
    int direction;
    int targetX;
    int targetY;
    boolean moving;
    int action;
    int waitTime;
    boolean invincible;

    /**
     * Object followed or aimed at, and the offset kept from it.
     */
    Layer2 target;
    private int followX;
    private int followY;
    boolean following;

    /**
     * The actor that sent a hit (type 101), or the character that drives the actor (a vehicle,
     * type 5).
     */
    Actor source;

    /**
     * The scripted event this actor belongs to.
     */
    Item item;
    Actor next;
    Tile home;
    int homeX;
    int homeY;
    int scale;
    Object script;
    Object userData;

    /**
     * The controller that picks the hint icon; -1 from getKind means none.
     */
    Tile brain;

    /**
     * Point on the screen where the actor's icon is shown: above the actor, where highlights
     * follow it, or in the HUD's stage counter.
     */
    Layer2 anchor = new Layer2();

    /**
     * Pickups collected in the level and the number the level asks for.
     */
    static int collected;
    static int collectGoal;

    /**
     * Object a command is given to, null when none.
     */
    static Layer2 commandTarget;

    /**
     * Characters beaten in the level, and characters placed.
     */
    static int count;
    static int total;

    /**
     * Marker animations set up when a level loads: enemyLayer marks characters, itemLayer the
     * other objects.
     */
    static Layer heroLayer;
    static Layer enemyLayer;
    static Layer itemLayer;
    static int moveCount;
    static int stepCount;

    /**
     * Position saved with the level state.
     */
    static short savedX;
    static short savedY;
    static Object selected;

    void applyData() {
        depth = 0;
        groupId = value(6, 0);
        maxHealth = value(5, 0);
        health = maxHealth;
    }

    /**
     * A pickup's icon, which its popup shows, is animation value 1 of the interface sheet.
     */
    void initialize() {
        super.initialize();
        if (this instanceof Assets && value(16, 0) != 0) {
            total++;
        }
        if ((type == 33 || type == 35) && GameScreen.spriteBanks != null && GameScreen.spriteBanks[1] != null
                && GameScreen.spriteBanks[1][4] != null) {
            icon = new Layer(GameScreen.spriteBanks[1][4], 0, 0);
            icon.setAnimation(value(1, 0), -1);
        }
    }

    boolean isSolid() {
        return false;
    }

    void reset() {
        super.reset();
        health = maxHealth;
        speed = 0;
        moving = false;
        following = false;
        target = null;
        waitTime = 0;
    }

    /**
     * Plays the given animation of the sprite; the scripts call it again after changing flags 1 and 2.
     */
    void applyAnimation(int animation) {
        action = animation;
        setAnimation(animation, -1);
    }

    void setAction(int action) {
        applyAnimation(action);
    }

    void show() {
        super.show();
        GameScreen.registerActiveActor(this);
    }

    boolean isEnabled() {
        return !hasFlag(0x800);
    }

    boolean isBusy() {
        return moving || waitTime > 0;
    }

    void setMoving(boolean moving) {
        this.moving = moving;
        if (!moving) {
            speed = 0;
        }
    }

    void setSelected(boolean selected) {
        if (selected) {
            CountdownTimer.selectedActor = this;
        } else if (CountdownTimer.selectedActor == this) {
            CountdownTimer.selectedActor = null;
        }
    }

    /**
     * Walks to a point (8.8 fixed point), stopping at blocked tiles.
     */
    void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        moving = true;
    }

    /**
     * Keeps moving to an object, at an offset from it.
     */
    void follow(Layer2 layer, int x, int y) {
        target = layer;
        followX = x;
        followY = y;
        following = layer != null;
    }

    /**
     * Aims a hit at an actor, at an offset from it.
     */
    void aimAt(Actor actor, int x, int y) {
        follow(actor, x, y);
    }

    /**
     * Follows an object at an offset in pixels.
     */
    void link(Layer2 layer, int action, int x, int y, int unused) {
        follow(layer, x << 8, y << 8);
    }

    Layer2 getTarget() {
        return target;
    }

    void setTarget(short id) {
        follow(GameScreen.getSpriteAt(id), 0, 0);
    }

    void attachTo(Assets assets) {
        assets.attach(this);
    }

    int aheadX(int distance) {
        return GameScreen.scaleX(posX, heading, distance);
    }

    int aheadY(int distance) {
        return GameScreen.scaleY(posY, heading, distance);
    }

    /**
     * 1 when the second x lies left of the first, else 0.
     */
    static int directionTo(int fromX, int toX) {
        return toX < fromX ? 1 : 0;
    }

    boolean isFacing(Assets assets) {
        return direction == directionTo(posX, assets.posX);
    }

    /**
     * Place next to the actor: slot 4 in front of it, slot 5 behind it; null when blocked.
     */
    int[] getSlot(int slot) {
        int side = (slot == 4) == (direction == 0) ? 1 : -1;
        int[] point = new int[] { posX + side * (width() + 8 << 8), posY };
        if (isBlockedAt(point[0], point[1])) {
            return null;
        }
        return point;
    }

    /**
     * The nearer of two objects.
     */
    boolean prefers(Layer2 first, Layer2 second) {
        return GameScreen.approxDistance(first.posX - posX, first.posY - posY)
                < GameScreen.approxDistance(second.posX - posX, second.posY - posY);
    }

    /**
     * Finds a free point at (x, y) or next to it, up to range pixels away in steps of a tile.
     */
    boolean findFreeSpot(int x, int y, int range, int[] point) {
        for (int r = 0; r <= range; r += 20) {
            for (int i = -1; i <= 1; i++) {
                for (int j = -1; j <= 1; j++) {
                    int px = x + (i * r << 8);
                    int py = y + (j * r << 8);
                    if (!isBlockedAt(px, py)) {
                        point[0] = px;
                        point[1] = py;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A tile of the map blocks the point (8.8 fixed point).
     */
    static boolean isBlockedAt(int x, int y) {
        return GameScreen.tileBlockFlagsAt((x >> 8) / 20, (y >> 8) / 20) != 0;
    }

    /**
     * True when the point lies within range pixels of the actor's bounds.
     */
    boolean collides(int x, int y, int range) {
        int r = range << 8;
        return x >= bounds[0] - r && x <= bounds[2] + r && y >= bounds[1] - r && y <= bounds[3] + r;
    }

    /**
     * The aiming cursor: the direction keys steer it 4 pixels a frame inside
     * GameScreen.mapOffsets (screen pixels).
     */
    void steerCursor() {
        int angle = GameScreen.getDirectionAngle(heading);
        if (angle >= 0) {
            int[] rect = GameScreen.aimBounds;
            int x = GameScreen.scaleX(posX, angle, 4 << 8);
            int y = GameScreen.scaleY(posY, angle, 4 << 8);
            posX = Math.max(rect[0] << 8, Math.min(rect[2] << 8, x));
            posY = Math.max(rect[1] << 8, Math.min(rect[3] << 8, y));
        }
        updateBounds();
    }

    /**
     * Places the icon above the actor before it is drawn.
     */
    void prepareDraw() {
        anchor.setPosition((posX - GameScreen.cameraX) >> 8, (bounds[1] - GameScreen.cameraY) >> 8);
    }

    /**
     * Draws the icon at the anchor.
     */
    void drawHud(Graphics graphics) {
        if (icon != null) {
            icon.setPosition(anchor.posX, anchor.posY);
            icon.update();
            icon.paint();
        }
    }

    /**
     * Events: 13 the script has let the actor go, 1003 stop, 2001 and 2002 switch
     * invincibility on and off.
     */
    void sendEvent(int event) {
        switch (event) {
            case 13:
                setAction(0);
                break;
            case 1003:
                setMoving(false);
                following = false;
                break;
            case 2001:
                invincible = true;
                break;
            case 2002:
                invincible = false;
                break;
            default:
                break;
        }
    }

    /**
     * The action key on a stall (type 30) opens the screen its kind, value 4, names: 20 the shop
     * in the mode of value 1, or 23 travel while the player may leave the level.
     */
    void trigger(CountdownTimer player, int event, int a, int b, int c) {
        int kind = value(4, 0);
        if (event == 31 && type == 30 && (kind == 20 || kind == 23 && GameScreen.isNextAvailable())) {
            selectedId = id;
            GameScreen.shopMode = value(1, 0);
            GameScreen.requestState(kind);
            return;
        }
        super.trigger(player, event, a, b, c);
    }

    /**
     * A hit lowers health; at zero the actor is beaten.
     */
    void hit(int damage) {
        if (invincible || health <= 0) {
            return;
        }
        health -= damage;
        if (health <= 0) {
            health = 0;
            die();
        }
    }

    /**
     * A beaten actor leaves play (state 7, flag 8) and counts for its scripted event. A beaten
     * encounter leaves the list of spawned actors, so the next one can come.
     */
    void die() {
        state = 7;
        setFlag(8);
        setMoving(false);
        if (this instanceof Assets) {
            GameScreen.spawnedActors.removeElement(((Assets) this).mount);
        }
        if (this instanceof Assets && value(16, 0) != 0) {
            count++;
        }
        if (item != null) {
            item.addProgress();
        }
    }

    /**
     * The player takes the pickup: money goes to the player at once, and the popup shows it
     * when the pickup has an icon; a collectible's reward of 100 is counted in by its popup.
     */
    void pickUp() {
        switch (type) {
            case 33:
                CountdownTimer.money += value(5, 0);
                break;
            case 35:
                switch (value(4, 0)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        CountdownTimer.money += 10;
                        break;
                    case 7:
                        collected++;
                        CountdownTimer.pendingReward += 100;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        CountdownTimer.lastPickup = this;
        state = 7;
        setFlag(8);
        if (icon != null) {
            GameScreen.startPopup();
        }
    }

    /**
     * Decides what to do this frame: pickups check the player, and a followed object (the
     * target of a hit, hidden or not) gives the point to move to.
     */
    void think() {
        if (waitTime > 0) {
            waitTime--;
            return;
        }
        CountdownTimer player = GameScreen.player;
        if ((type == 33 || type == 35) && !hasFlag(8) && player != null && !player.hasFlag(8)
                && GameScreen.intersects(bounds, player.bounds)) {
            pickUp();
            return;
        }
        if (following && target != null) {
            targetX = target.posX + followX;
            targetY = target.posY + followY;
            moving = true;
        }
    }

    /**
     * Moves one step toward the point moveTo gave and advances the animation.
     */
    void tick() {
        if (moving) {
            int dx = targetX - posX;
            int dy = targetY - posY;
            int distance = GameScreen.approxDistance(dx, dy);
            int step = value(13, 0);
            step = (step > 0 ? step : 2) << 8;
            if (type == 101) {
                step = 6 << 8;
            }
            if (distance <= step) {
                arrive();
            } else {
                int x = posX + dx * (step >> 4) / (distance >> 4);
                int y = posY + dy * (step >> 4) / (distance >> 4);
                if (dx != 0) {
                    direction = directionTo(posX, x);
                }
                heading = angleOf(dx, dy);
                if (type != 101 && isBlockedAt(x, y)) {
                    setMoving(false);
                } else {
                    speed = step;
                    setPosition(x, y);
                }
            }
        }
        super.tick();
    }

    private void arrive() {
        setPosition(targetX, targetY);
        if (!following) {
            setMoving(false);
        }
        if (type == 101) {
            // A hit lands on its target unless its roll missed, then disappears. The target is
            // marked; the player's hits step the combo up and its misses step it down.
            if (target instanceof Actor && value(5, 0) != 2) {
                ((Actor) target).hit(value(2, 0));
                GameScreen.createTargetSprite((Actor) target);
                if (source == GameScreen.player) {
                    GameScreen.advanceCombo();
                }
            } else if (source == GameScreen.player) {
                GameScreen.decrementCombo();
            }
            setDestroyed(true);
        }
    }

    /**
     * The nearest of the eight headings (degrees) for a step.
     */
    static int angleOf(int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        int angle;
        if (ay * 2 < ax) {
            angle = dx < 0 ? 180 : 0;
        } else if (ax * 2 < ay) {
            angle = dy < 0 ? 270 : 90;
        } else if (dx < 0) {
            angle = dy < 0 ? 225 : 135;
        } else {
            angle = dy < 0 ? 315 : 45;
        }
        return angle;
    }

    /**
     * Saved state: as Layer2, then health and the id of the item it is a target of (-1 for
     * none), which takes it back as its target.
     */
    void write(ByteStream stream) {
        super.write(stream);
        stream.writeInt(health, 2);
        stream.writeInt(item == null ? -1 : item.id, 2);
    }

    void read(ByteStream stream) {
        super.read(stream);
        health = (short) stream.readInt(2);
        Item savedItem = Item.findItem((short) stream.readInt(2));
        if (savedItem != null) {
            savedItem.assignTo(GameScreen.itemOwners, this);
        }
    }
}
