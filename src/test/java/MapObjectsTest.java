/*
 * Tests how map objects load and play by writing object records into a packed file in the test
 * classes' directory, then running GameScreen's private loaders and frame pass through reflection.
 * A test builds records with ObjectWriter; writePack packs and writes them, loadScene opens the
 * pack and runs loadSceneData then updateObjects, and frames runs updateSpriteStates once per game
 * frame. reprocessTables runs before every test, and afterwards the last written file is deleted
 * and the loader reset. Tests that need templates first write "/10" and call loadStartScene before
 * loading their scene.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map objects as GameScreen's own loaders read them from object records that ObjectWriter
 * builds into a pack next to the test classes, and the rules of play they carry.
 */
public class MapObjectsTest {

    /**
     * The leading slash is stripped in writePack, which turns the rest into a file name under the
     * test classes' location.
     */
    private static final String SCENE = "/objects-test-scene";
    /**
     * Holds only the most recent file written, so a test that writes two packs must delete the
     * earlier one itself, as playerAndEnemy does.
     */
    private File written;

    /**
     * The program's start-up: the sprite banks and their load flags.
     */
    @Before
    public void startUp() throws Exception {
        call("reprocessTables");
    }

    @After
    public void deletePack() {
        // Stays null when a test fails before writing any pack.
        if (written != null) {
            written.delete();
        }
        GameBase.resetLoader();
    }

    private void writePack(String path, ObjectWriter records) throws Exception {
        // The path is resolved against the code source location of the compiled test classes, so
        // "/10" becomes a file named 10 beside them.
        written = new File(new File(MapObjectsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                path.substring(1));
        FileOutputStream out = new FileOutputStream(written);
        out.write(PackWriter.pack(records.toBytes()));
        out.close();
    }

    /**
     * Only no-argument methods declared on GameScreen itself are found, and invoking with a null
     * target requires them to be static.
     */
    private static void call(String name) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    /**
     * Reads the scene as the level loader does (loadSceneData on the open pack), then sets up
     * the objects as its step 50 does.
     */
    private void loadScene(ObjectWriter records) throws Exception {
        writePack(SCENE, records);
        // The pack is opened before loadSceneData because that loader reads from the open
        // resource.
        GameBase.openResource(SCENE);
        call("loadSceneData");
        // updateObjects takes the sprite array and its count, so passing layerCount sets up each
        // loaded object.
        Method setUp = GameScreen.class.getDeclaredMethod("updateObjects", Layer2[].class, int.class);
        setUp.setAccessible(true);
        setUp.invoke(null, GameScreen.sprites, GameScreen.layerCount);
    }

    private static Layer2 object(int id) {
        return GameScreen.getSpriteAt(id);
    }

    /**
     * Runs the think and tick pass of the objects in play, as a frame of state 19 does.
     */
    private static void frames(int count) throws Exception {
        // A count of 0 runs no frame.
        for (int i = 0; i < count; i++) {
            call("updateSpriteStates");
        }
    }

    @Test
    public void eachTypeBecomesItsClassWithItsValues() throws Exception {
        // Each record is type, id, x, y, then values. Positions are shifted left 8 bits, so x 40
        // becomes 10240. For id 12 the values -1, 0, 5, 5, 0, 40 become its attributes, and its
        // health is the last of them, 40.
        loadScene(new ObjectWriter()
                .add(1, 10, 40, 50, -1, 3)
                .add(2, 11, 60, 70, -1)
                .add(3, 12, 80, 90, -1, 0, 5, 5, 0, 40)
                .add(4, 13, 0, 0, 300, 200)
                .add(5, 14, 20, 30, -1, 0, 0, 0, 1)
                .add(50, 15, 0, 0, 0, 4)
                .add(17, 16, 5, 6, 9));
        assertEquals(Tile.class, object(10).getClass());
        assertEquals(CountdownTimer.class, object(11).getClass());
        assertSame("the type 2 object is the player", GameScreen.player, object(11));
        assertEquals(Assets.class, object(12).getClass());
        assertEquals(Actor.class, object(14).getClass());
        assertEquals(Layer2.class, object(16).getClass());
        assertEquals(40 << 8, object(10).posX);
        assertEquals(50 << 8, object(10).posY);
        assertArrayEquals(new short[] {-1, 0, 5, 5, 0, 40}, object(12).attributes);
        assertEquals(40, ((Actor) object(12)).health);
        assertEquals(3, ((Tile) object(10)).baseAnimation);
        Item item = Item.findItem(15);
        assertNotNull("an item is found by its id", item);
        assertEquals(-1, item.state);
        // The type 4 record lands in activationAreas, not among the sprites; after initialize its
        // last two bounds are its fifth and sixth values, 300 and 200, shifted left 8 bits.
        Frame area = (Frame) GameScreen.activationAreas[0];
        assertEquals(13, area.id);
        area.initialize();
        assertArrayEquals(new int[] {0, 0, 300 << 8, 200 << 8}, area.bounds);
    }

    @Test
    public void templatesOfTheStartSceneGoToTheirPools() throws Exception {
        // The type 5 template is found by its type and the 7 among its values, and it keeps health
        // 12 from its last value.
        writePack("/10", new ObjectWriter()
                .add(5, 1, 0, 0, -1, 0, 0, 0, 7, 12)
                .add(106, 2, 0, 0, new int[19]));
        call("loadStartScene");
        Actor template = GameScreen.findPooledSprite(5, 7);
        assertNotNull("a type 5 template is found by its value 4", template);
        assertEquals(12, template.health);
    }

    /**
     * A scene with the player at (100, 100), who hits for 30, and a character of another team
     * with 50 health next to it; the templates of the hit marker (type 37) and the alert blip
     * (type 8).
     */
    private Assets playerAndEnemy(int hitChance) throws Exception {
        // The start-scene file is deleted right after loadStartScene so that written can hold the
        // scene pack next.
        writePack("/10", new ObjectWriter().add(8, 3, 0, 0, -1).add(37, 4, 0, 0, -1).add(106, 5, 0, 0, new int[19]));
        call("loadStartScene");
        written.delete();
        // hitChance sits among the player's values: 100 makes the hit land and 0 makes it miss, as
        // the two tests that use this method show.
        loadScene(new ObjectWriter()
                .add(2, 1, 100, 100, -1, 0, 30, 30, 0, 100, 0, 0, 0, hitChance, 0, 0, 100)
                .add(3, 2, 110, 100, -1, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
        Assets enemy = (Assets) object(2);
        GameScreen.player.show();
        enemy.show();
        return enemy;
    }

    @Test
    public void aHitLowersHealthAndKillsAtZero() throws Exception {
        Assets enemy = playerAndEnemy(100);
        // Ten frames let the hit effect play out. The player hits for 30, so 50 health drops to
        // 20, and a second hit ends at 0, with state 7 and flag 8 set.
        GameScreen.createHitEffect(GameScreen.player, 0, 0, enemy);
        frames(10);
        assertEquals(20, enemy.health);
        assertFalse(enemy.hasFlag(8));
        GameScreen.createHitEffect(GameScreen.player, 0, 0, enemy);
        frames(10);
        assertEquals(0, enemy.health);
        assertEquals("beaten", 7, enemy.state);
        assertTrue("out of play", enemy.hasFlag(8));
    }

    @Test
    public void missedAndShieldedHitsDoNoDamage() throws Exception {
        Assets enemy = playerAndEnemy(0);
        GameScreen.createHitEffect(GameScreen.player, 0, 0, enemy);
        frames(10);
        assertEquals("a missed roll", 50, enemy.health);
        // Event 2001 sent before hit(30) leaves health at 50.
        enemy.sendEvent(2001);
        enemy.hit(30);
        assertEquals("invincible", 50, enemy.health);
    }

    @Test
    public void aPickupAddsMoneyOnce() throws Exception {
        loadScene(new ObjectWriter()
                .add(2, 1, 100, 100, -1)
                .add(33, 2, 100, 100, -1, 0, 0, 0, 0, 25));
        Actor pickup = (Actor) object(2);
        GameScreen.player.show();
        pickup.show();
        // money is static, so it is read before the frames rather than taken as 0; the pickup's
        // last value, 25, is then added once.
        int money = CountdownTimer.money;
        frames(2);
        assertEquals(money + 25, CountdownTimer.money);
        assertTrue(pickup.hasFlag(8));
        assertSame(pickup, CountdownTimer.lastPickup);
    }

    @Test
    public void progressFinishesAnItemAndPaysItsBonus() throws Exception {
        loadScene(new ObjectWriter()
                .add(50, 5, 0, 0, 0, 4, 300, 0, 0, 0, 0, 0, 0, 0, 0, 2)
                .add(3, 6, 10, 10, -1, 0, 0, 0, 0, 10));
        Item item = Item.findItem(5);
        // The item record carries a bonus of 300 and a count of 2. The first hit moves it to state
        // 1001, and the second to 1007, adding 300 to pendingBonus.
        Item.enabled = true;
        item.start();
        assertTrue(item.isActive());
        int bonus = Item.pendingBonus;
        Actor target = (Actor) object(6);
        target.item = item;
        target.hit(10);
        assertEquals("one of two", 1001, item.state);
        target.reset();
        target.hit(10);
        assertEquals(1007, item.state);
        assertEquals(bonus + 300, Item.pendingBonus);
    }

    @Test
    public void anObjectSavedAndReadBackKeepsItsState() throws Exception {
        ObjectWriter scene = new ObjectWriter()
                .add(3, 7, 10, 10, -1, 0, 0, 0, 0, 40)
                .add(50, 8, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3);
        loadScene(scene);
        Assets saved = (Assets) object(7);
        saved.show();
        saved.setPosition(30 << 8, 44 << 8);
        saved.hit(15);
        Item item = Item.findItem(8);
        item.start();
        item.useOn(saved);
        // 64 bytes hold both the object and the item, which are read back in the order they were
        // written after position is set to 0.
        ByteStream stream = new ByteStream(new byte[64]);
        saved.write(stream);
        item.write(stream);

        // Loading the same records again makes new objects, so the state must come from the stream
        // and not from the old instance.
        loadScene(scene);
        Assets read = (Assets) object(7);
        assertFalse(read == saved);
        stream.position = 0;
        read.read(stream);
        Item readItem = Item.findItem(8);
        readItem.read(stream);
        assertEquals(30 << 8, read.posX);
        assertEquals(44 << 8, read.posY);
        assertEquals(25, read.health);
        assertTrue("shown before", read.isActive());
        assertFalse("listed again only when its area shows it", read.hasFlag(0x400));
        assertEquals(1001, readItem.state);
        assertEquals(1, readItem.usedCount());
    }
}
