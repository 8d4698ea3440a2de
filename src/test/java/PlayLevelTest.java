/*
 * Drives level 0 of GameData through one emulator start shared by all tests, which run in name
 * order. Each test moves the player with place, which waits for the camera to settle, then presses
 * or holds keys and checks game fields or screen pixels. The exit test loads level 1, so its name
 * sorts it last. count tallies pixels of one colour in a rectangle clipped to the 320 by 240
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in level 0 of GameData (80 by 60 tiles), through one start of the emulator: walking,
 * the action key, the camera, the HUD, the edge arrows, the area strip and the exit, which loads
 * level 1 and so comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {

    /** Colours of GameData: the hero ("/8"), the character to talk to, the interface sheet. */
    private static final int HERO = 0xc0c0c0, TALKER = 0xe0a0e0, INTERFACE = 0x40a0a0, TEXT = 0xffffff;

    /**
     * Set once in play and stopped in stop; every test acts on this one running game.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void play() throws Exception {
        midlet = Emu.start();
        Emu.toMainMenu(midlet);
        Emu.play(midlet);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(midlet);
    }

    /** Puts the player at a point of the map (pixels) and waits until the camera has settled. */
    private static void place(int x, int y) throws Exception {
        // Positions are stored in 1/256 pixel units, so a pixel x of 140 becomes 140 << 8 = 35840.
        GameScreen.player.setPosition(x << 8, y << 8);
        // The camera counts as settled when its position is unchanged across a 400 ms pause.
        Emu.waitFor("the camera settled", 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                int x = GameScreen.cameraX;
                int y = GameScreen.cameraY;
                Thread.sleep(400);
                return x == GameScreen.cameraX && y == GameScreen.cameraY;
            }
        });
    }

    @Test
    public void actionKeyTalksToTheCharacterNextToIt() throws Exception {
        // At 140, 110 the action key opens the dialogue, shown as currentScreen 1.
        place(140, 110);
        Emu.press(midlet, Emu.FIRE);
        Emu.waitFor("the dialogue", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen == 1;
            }
        });
        place(100, 110);
        Emu.press(midlet, Emu.FIRE);
        Emu.waitFor("the page typed out", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                // The page is fully typed out once revealedChars reaches revealTotal while
                // revealDone is still false.
                return !((Boolean) Emu.field("revealDone")).booleanValue() && ((Integer) Emu.field("revealedChars"))
                        .intValue() == ((Integer) Emu.field("revealTotal")).intValue();
            }
        });
        Emu.press(midlet, Emu.FIRE);
        // Screen 0 with no dialogue box group (-1) means play has resumed and the HUD is showing
        // again.
        Emu.waitFor("the dialogue closed and the HUD back", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen == 0 && GameScreen.dialogBoxGroup == -1;
            }
        });
        // Away from the character, the action key does nothing.
        Emu.press(midlet, Emu.FIRE);
        // Gives the game time to handle the key before checking that no dialogue opened.
        Thread.sleep(500);
        assertEquals(0, GameScreen.currentScreen);
    }

    @Test
    public void areaStripShowsItsLoadingBar() throws Exception {
        place(780, 300);
        Emu.hold(midlet, Emu.RIGHT, 700);
        Emu.waitFor("the area's loading bar", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                // Screen 21 together with red at pixel 2, 205 marks the area's loading bar.
                return GameScreen.currentScreen == 21 && (Emu.screen(midlet).getRGB(2, 205) & 0xffffff) == 0xff0000;
            }
        });
        Emu.waitFor("play again", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen == 0;
            }
        });
        // After the strip has loaded, the area id is 1.
        assertEquals(1, ((Integer) Emu.field("areaId")).intValue());
    }

    @Test
    public void cameraLeadsThePlayerAndStopsAtTheMapEdge() throws Exception {
        place(300, 600);
        int before = GameScreen.cameraX;
        Emu.hold(midlet, Emu.RIGHT, 2000);
        // Subtraction binds before >>, so this is the player's screen x in pixels; below 160, the
        // middle of the 320-pixel screen, means the camera is ahead of the player.
        int x = GameScreen.player.posX - GameScreen.cameraX >> 8;
        assertTrue("the camera leads: player at " + x + " on the screen", GameScreen.cameraX > before && x < 160);
        place(1500, 300);
        // Held at the player's margin, the camera eases to the edge once its wait is over.
        Emu.waitFor("the camera at the map's edge", 10000, new Emu.Condition() {
            public boolean holds() {
                // Parsed as (1600 - 325) << 8, so the camera stops at x 1275 pixels in the
                // 1600-pixel-wide map.
                return GameScreen.cameraX == 1600 - 325 << 8;
            }
        });
        // The stop matches the camera's own right limit.
        assertEquals(GameScreen.cameraX, ((Integer) Emu.field("cameraMaxX")).intValue());
    }

    @Test
    public void directionKeysWalkEightWaysAndWallsStopThem() throws Exception {
        // Each row gives a key and the expected signs of the x and y change after holding it, so
        // '7' should decrease x and increase y.
        int[][] keys = {{'1', -1, -1}, {'3', 1, -1}, {'7', -1, 1}, {'9', 1, 1}, {'2', 0, -1}, {'6', 1, 0}};
        for (int i = 0; i < keys.length; i++) {
            place(600, 600);
            Emu.hold(midlet, keys[i][0], 500);
            int dx = Integer.signum(GameScreen.player.posX - (600 << 8));
            int dy = Integer.signum(GameScreen.player.posY - (600 << 8));
            assertEquals("key " + (char) keys[i][0], keys[i][1] + "," + keys[i][2], dx + "," + dy);
        }
        place(40, 300);
        Emu.hold(midlet, Emu.LEFT, 1000);
        // Held left from x 40 for a second, the player stays at pixel 20 or more.
        assertTrue("stopped at the wall", GameScreen.player.posX >> 8 >= 20);
    }

    @Test
    public void edgeArrowsPointAtTargetsOffScreen() throws Exception {
        place(100, 100);
        Layer arrow = ((Layer[]) Emu.field("arrowLayers"))[0];
        assertNotNull(arrow);
        int x = ((int[]) Emu.field("arrowX"))[0];
        int y = ((int[]) Emu.field("arrowY"))[0];
        BufferedImage screen = Emu.screen(midlet);
        assertEquals("the arrow at " + x + ", " + y, INTERFACE, screen.getRGB(x, y) & 0xffffff);
        // More than 20 white pixels within 80 by 30 pixels of the arrow are taken as its distance
        // label.
        assertTrue("its distance", count(screen, x - 80, y - 30, x + 80, y + 30, TEXT) > 20);
    }

    @Test
    public void hudShowsHealthMinimapCounterAndMoney() throws Exception {
        place(1000, 800);
        BufferedImage screen = Emu.screen(midlet);
        assertEquals("health", 0x9e0003, screen.getRGB(30, 153) & 0xffffff);
        assertTrue("health as a number", count(screen, 72, 146, 130, 162, TEXT) > 20);
        assertEquals("the minimap", 0x204060, screen.getRGB(50, 215) & 0xffffff);
        // The minimap maps map pixels at 1/40 from 4, 160, so the player at 1000, 800 lands on 29,
        // 180.
        assertEquals("the player on the minimap", INTERFACE, screen.getRGB(4 + 1000 / 40, 160 + 800 / 40) & 0xffffff);
        // At this point the current objective stage has id 60.
        assertEquals("the objective", 60, Item.currentStage.id);
        assertTrue("its counter", count(screen, 205, 8, 245, 30, TEXT) > 10);
        assertTrue("the money", count(screen, 20, 0, 60, 16, 0x80ff80) > 10);
    }

    @Test
    public void playerIsDrawnOnceInDepthOrder() throws Exception {
        // Just above the character to talk to, which stands lower and so is drawn over it.
        place(160, 105);
        // The screen spot of map point 160, 100, five pixels above the placed y of 105, in the row
        // checked below.
        int x = 160 - (GameScreen.cameraX >> 8);
        int y = 100 - (GameScreen.cameraY >> 8);
        BufferedImage screen = Emu.screen(midlet);
        // The player, 2 pixels wider, shows only beside the character.
        assertEquals(14, count(screen, x - 12, y, x + 12, y + 1, TALKER));
        assertEquals(2, count(screen, x - 12, y, x + 12, y + 1, HERO));
    }

    @Test
    public void walkingIntoTheExitLoadsTheNextLevel() throws Exception {
        place(1480, 600);
        Emu.hold(midlet, Emu.RIGHT, 1500);
        // State 18 is the loading screen; the level number has already moved to 1.
        Emu.waitFor("the loading screen", 3000, Emu.state(18));
        assertEquals(1, GameScreen.level);
        // Keeps pressing until state 19, play, and then the player stands at level 1's entry
        // point, 150, 150.
        Emu.pressUntil(midlet, 19, 20000);
        Emu.waitFor("at the entry point", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.player.posX == 150 << 8 && GameScreen.player.posY == 150 << 8;
            }
        });
    }

    private static int count(BufferedImage screen, int x0, int y0, int x1, int y1, int colour) {
        int count = 0;
        // Clipping the bounds keeps getRGB inside the image, so a rectangle around an arrow near
        // the edge does not throw.
        for (int y = Math.max(0, y0); y < Math.min(240, y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(320, x1); x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == colour) {
                    count++;
                }
            }
        }
        return count;
    }
}
