import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map view of the place level 0's sign marks, until the place is reached (a marked place keeps
 * the player from travelling), then the shop's stalls in level 0 of GameData, then travel from
 * level 1 back to level 0, through one start of the emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapShopTravelTest {

    /** Ink of the map view's picture ("/4" entry 17). */
    private static final int MAP = 0x607040;

    private static MIDlet midlet;

    /** Level 0, from Play in the main menu. */
    @BeforeClass
    public static void play() throws Exception {
        Emu.toMainMenu(midlet = Emu.start());
        Emu.play(midlet);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(midlet);
    }

    /** Presses a key and gives the game time to take it. */
    private static void key(int code) throws Exception {
        Emu.press(midlet, code);
        Thread.sleep(400);
    }

    /** Puts the player at a point of the map (pixels) and waits until the camera stands still. */
    private static void at(int x, int y) throws Exception {
        GameScreen.player.setPosition(x << 8, y << 8);
        int camera;
        do {
            camera = GameScreen.cameraX + GameScreen.cameraY;
            Thread.sleep(500);
        } while (camera != GameScreen.cameraX + GameScreen.cameraY);
    }

    /** Asks for the hovered row, answers Yes (the second choice), and gives the question. */
    private static Object buy() throws Exception {
        key(Emu.FIRE);
        Object question = Emu.field("dialogText");
        key(Emu.UP);
        key(Emu.FIRE);
        return question;
    }

    /** A big-endian int of the saved record 1. */
    private static int saved(int offset) throws Exception {
        RecordStore store = RecordStore.openRecordStore("WWG", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record, offset, 4)).readInt();
    }

    @Test
    public void shopSellsUpgradesAndSavesThem() throws Exception {
        at(80, 240);
        key(Emu.FIRE);
        assertEquals(20, GameScreen.currentState);
        assertEquals(0, GameScreen.shopMode);
        key(Emu.FIRE);
        assertEquals("Not enough money.", Emu.field("dialogText"));
        key(Emu.FIRE);
        key(Emu.SOFT_RIGHT);
        assertEquals(19, GameScreen.currentState);
        at(140, 340);
        Emu.hold(midlet, Emu.DOWN, 800);
        assertEquals(1000, CountdownTimer.money);

        at(80, 240);
        key(Emu.FIRE);
        assertEquals("Buy for $100?", buy());
        assertArrayEquals(new byte[] {1, 40, 6, 60}, Arrays.copyOf(GameScreen.bonusValues, 4));
        assertEquals(900, saved(14));
        assertEquals("Upgrade for $100?", buy());
        assertEquals(2, GameScreen.bonusValues[0]);
        key(Emu.DOWN);
        key(Emu.DOWN);
        key(Emu.FIRE);
        assertEquals("Unit 3 is not available yet.", Emu.field("dialogText"));
        key(Emu.FIRE);
        key(Emu.DOWN);
        key(Emu.DOWN);
        buy();
        assertEquals(15, CountdownTimer.effects[6][0]);
        buy();
        assertEquals(10, CountdownTimer.effects[7][0]);
        key(Emu.DOWN);
        key(Emu.DOWN);
        buy();
        assertEquals(20, CountdownTimer.effects[2][0]);
        assertEquals(500, saved(14));
        assertEquals(2 << 24 | 40 << 16 | 6 << 8 | 60, saved(18));
        assertEquals(20 << 16, saved(110));
        assertEquals(15 << 16, saved(126));
        assertEquals(10 << 16, saved(130));

        key(Emu.SOFT_LEFT);
        assertEquals(5, GameScreen.currentState);
        key(Emu.FIRE);
        assertEquals(20, GameScreen.currentState);
        key(Emu.SOFT_RIGHT);
        assertEquals(19, GameScreen.currentState);

        // The other stall sells variants; buying one plays its scene, a dialogue of its name.
        at(80, 310);
        key(Emu.FIRE);
        assertEquals(1, GameScreen.shopMode);
        key(Emu.DOWN);
        buy();
        assertEquals(19, GameScreen.currentState);
        assertEquals(400, CountdownTimer.money);
        Emu.waitFor("the variant's dialogue", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen == 1 && ((Integer) Emu.field("overlayParam")).intValue() == 160;
            }
        });
        Emu.waitFor("the dialogue closed", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                if (GameScreen.currentScreen == 0) {
                    return true;
                }
                key(Emu.FIRE);
                return false;
            }
        });
    }

    @Test
    public void travelTakesThePlayerToALevelSavedBefore() throws Exception {
        at(300, 600);
        GameScreen.tickCount = 60 * 16 - 1;
        Emu.waitFor("the autosave of level 0", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return saved(46) >> 24 == 1;
            }
        });
        at(1500, 600);
        Emu.hold(midlet, Emu.RIGHT, 1500);
        Emu.waitFor("the exit to level 1", 5000, Emu.state(18));
        Emu.pressUntil(midlet, 19, 20000);
        Emu.waitFor("the walk to the entry point", 5000, new Emu.Condition() {
            public boolean holds() {
                return !GameScreen.player.moving;
            }
        });
        at(80, 240);
        // The level's tasks are held: the first press gives them up, the second opens travel.
        key(Emu.FIRE);
        assertArrayEquals(new Item[4], GameScreen.entities);
        key(Emu.FIRE);
        assertEquals(23, GameScreen.currentState);
        assertArrayEquals(new short[] {138}, (short[]) Emu.field("visibleItems"));
        assertEquals(100, ((Integer) Emu.field("itemCost")).intValue());
        key(Emu.FIRE);
        assertEquals("Travel to Level 1?", Emu.field("dialogText"));
        key(Emu.UP);
        key(Emu.FIRE);
        assertEquals(18, GameScreen.currentState);
        assertEquals(300, CountdownTimer.money);
        assertEquals(300, saved(14));
        Emu.pressUntil(midlet, 19, 20000);
        assertEquals(0, GameScreen.level);
    }

    @Test
    public void aViewShowsThePlaceTheLevelMarkedUntilItIsReached() throws Exception {
        Emu.waitFor("the level's scene", 10000, GameScreen::isScriptDone);
        key(Emu.SOFT_LEFT);
        assertTrue("MAP greyed", (((int[]) Emu.field("flags"))[2] & 0x2000) != 0);
        key(Emu.SOFT_RIGHT);
        at(80, 170);
        key(Emu.FIRE);
        Emu.waitFor("the map view", 3000, new Emu.Condition() {
            public boolean holds() {
                return GameScreen.currentScreen == 17;
            }
        });
        assertArrayEquals(new int[] {420, 0, 403, 0}, GameScreen.roomTable[0]);
        Thread.sleep(300);
        BufferedImage screen = Emu.screen(midlet);
        assertEquals(MAP, screen.getRGB(20, 20) & 0xffffff);
        assertTrue("the marker", (screen.getRGB(160, 120) & 0xffffff) != MAP);
        key(Emu.SOFT_RIGHT);
        assertEquals(21, GameScreen.currentState);
        assertEquals(191, ((short[]) Emu.field("menuItems"))[0]);
        int saved = ((Integer) Emu.field("savedCameraY")).intValue();
        assertTrue("camera back", Math.abs(GameScreen.cameraY - saved) < 2 << 8);

        key(Emu.SOFT_RIGHT);
        assertEquals(5, GameScreen.currentState);
        mapList();
        assertEquals(21, GameScreen.currentState);
        key(Emu.FIRE);
        Thread.sleep(500);
        assertEquals(19, GameScreen.currentState);
        assertEquals(17, GameScreen.currentScreen);
        key(Emu.SOFT_RIGHT);
        key(Emu.SOFT_RIGHT);
        key(Emu.FIRE);
        assertEquals(19, GameScreen.currentState);
        int x = GameScreen.cameraX;
        Emu.hold(midlet, Emu.RIGHT, 1500);
        assertTrue("the camera follows", GameScreen.cameraX > x);

        // At the place, its scene ends the mark (scene 0): travel opens in level 1 (the next case).
        at(530, 500);
        key(Emu.FIRE);
        assertEquals(0, GameScreen.roomTable[0][0]);
        // The map still lists the place; it plays scene 0, and the camera follows the player.
        key(Emu.SOFT_LEFT);
        mapList();
        key(Emu.FIRE);
        Thread.sleep(500);
        x = GameScreen.cameraX;
        Emu.hold(midlet, Emu.RIGHT, 1500);
        assertTrue("the camera follows again", GameScreen.cameraX > x);
    }

    /** From the pause menu, its MAP entry (text 59): the list of the level's places. */
    private static void mapList() throws Exception {
        while (((short[]) Emu.field("menuItems"))[((Integer) Emu.field("hoverIndex")).intValue()] != 59) {
            key(Emu.DOWN);
        }
        key(Emu.FIRE);
    }
}
