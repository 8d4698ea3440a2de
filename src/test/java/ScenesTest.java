import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scenes and talk of level 0 (GameData.talk), through one start of the emulator: the
 * cutscene of area 100, the talk of character 101, the choices of 102, 104 and 106, the prompts
 * of 104 and 105 and the hint band.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenesTest {

    /** Colours: the dialogue box and the hint band over the floor, the band's edge, the name, the interface sheet. */
    private static final int BOX = 0x653f36, EDGE = 0xffc353, NAME = 0xffe040, INTERFACE = 0x40a0a0, TEXT = 0xffffff;

    private static MIDlet midlet;

    @BeforeClass
    public static void play() throws Exception {
        Emu.toMainMenu(midlet = Emu.start());
        Emu.play(midlet);
    }

    @Test
    public void choicesBranchTakeTheFeeOrRefuseAndAskToKeepTrying() throws Exception {
        // A plain choice: the keys move the selection, 5 plays the chosen answer's scene.
        talkTo(104);
        pressUntil("the choice", 8);
        Emu.press(midlet, Emu.DOWN);
        Thread.sleep(200);
        assertEquals(1, get("choiceIndex"));
        Emu.press(midlet, Emu.UP);
        Thread.sleep(200);
        assertEquals(0, get("choiceIndex"));
        Emu.press(midlet, Emu.KEY_5);
        waitFor("the first answer's scene", 4);
        pressUntil("play", 0);
        // The keeper asks for $100: refused with no money, taken once there is enough.
        choose(102, Emu.UP);
        Emu.waitFor("not enough money", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.dialogMode == 1 && is("dialogShown") && get("dialogType") == 165;
            }
        });
        Emu.waitFor("the message gone, the question still there", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return !is("dialogShown") && GameScreen.currentScreen == 8;
            }
        });
        // As the $150 beside the keeper gives.
        CountdownTimer.money = 150;
        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("the fee taken", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return CountdownTimer.money == 50 && GameScreen.feeMultiplier == 2;
            }
        });
        assertTrue("the keeper gone", GameScreen.focusedItem.hasFlag(8));
        // 106's task starts the timer; at its end the player is asked to keep trying or give up,
        // and 106's line, still open, ends first: once answered, no box is left.
        talkTo(106);
        Emu.waitFor("keep trying or give up", 15000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen == 8 && GameScreen.dialogMode == 2;
            }
        });
        assertEquals("the line ended", -1, GameScreen.dialogBoxGroup);
        Emu.press(midlet, Emu.DOWN);
        Thread.sleep(200);
        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("given up", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.dialogMode == 0 && GameScreen.getSpriteAt(106).hasFlag(8);
            }
        });
        waitFor("play", 0);
        assertTrue("no box", (Emu.screen(midlet).getRGB(300, 190) & 0xffffff) != BOX);
    }

    @Test
    public void cutsceneLetterboxPanActorBannerFadeAndSkip() throws Exception {
        walkIntoTheArea();
        Emu.waitFor("the letterbox", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return get("activeSceneIndex") >= 0 && get("fadeMode") == 11;
            }
        });
        BufferedImage screen = Emu.screen(midlet);
        assertEquals(0, screen.getRGB(160, 5) & 0xffffff);
        assertEquals(0, screen.getRGB(160, 230) & 0xffffff);
        assertEquals("the banner", 12, get("overlayGroup"));
        Tile actor = (Tile) GameScreen.getSpriteAt(101);
        int x = actor.posX;
        Emu.waitFor("the pan's end", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return get("activeTime") > 30;
            }
        });
        assertEquals("the camera panned", (940 << 8) + "," + (100 << 8), GameScreen.cameraX + "," + GameScreen.cameraY);
        assertTrue("the actor walked", actor.posX != x);
        assertEquals("to its other pose", 1, actor.animation.getAnimation());
        waitFor("the iris", 2);
        waitFor("the closing line", 1);
        pressUntil("play", 0);
        Emu.waitFor("the scene over, the banner gone", 12000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return get("activeSceneIndex") == -1 && get("overlayGroup") == -1 && get("fadeMode") == 0;
            }
        });
        // Again, skipped with the right soft key.
        walkIntoTheArea();
        Emu.waitFor("the letterbox", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return get("fadeMode") == 11 && get("rightKeyLabel") == 5;
            }
        });
        Emu.press(midlet, Emu.SOFT_RIGHT);
        Emu.waitFor("skipped", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return get("activeSceneIndex") == -1 && get("overlayGroup") == -1 && get("fadeMode") == 0
                        && GameScreen.cameraMode == 0 && GameScreen.currentScreen == 0;
            }
        });
    }

    @Test
    public void dialogueNamesItsSpeakerPagesWith5AndHoldsTheGame() throws Exception {
        talkTo(101);
        waitFor("the dialogue", 1);
        assertEquals(15, GameScreen.dialogBoxGroup);
        assertEquals(2002, GameScreen.speakerNameId);
        int x = GameScreen.player.posX;
        Emu.hold(midlet, Emu.RIGHT, 500);
        assertEquals("standing still", x, GameScreen.player.posX);
        BufferedImage screen = Emu.screen(midlet);
        assertEquals("the box", BOX, screen.getRGB(300, 190) & 0xffffff);
        assertTrue("the name", count(screen, 0, 110, 160, 126, NAME) > 100);
        int pages = 0;
        for (int i = 0; i < 10 && GameScreen.currentScreen == 1; i++) {
            if (get("revealedChars") == get("revealTotal")) {
                pages++;
            }
            Emu.press(midlet, Emu.KEY_5);
            Thread.sleep(300);
        }
        assertTrue("two pages: " + pages, pages >= 2);
        assertEquals(-1, GameScreen.dialogBoxGroup);
    }

    @Test
    public void hintBandShowsItsTextAndIcon() throws Exception {
        // 101's talk ends on the hint of the level, with its icon after the text.
        talkTo(101);
        pressUntil("play", 0);
        Emu.waitFor("the hint", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return get("flashTicks") > 0;
            }
        });
        BufferedImage screen = Emu.screen(midlet);
        assertEquals(EDGE, screen.getRGB(160, 70) & 0xffffff);
        assertTrue("the text", count(screen, 60, 71, 260, 94, TEXT) > 20);
        assertTrue("the icon", count(screen, 100, 71, 260, 94, INTERFACE) > 20);
        // With the objective running and no key for five seconds, the item hint.
        Emu.waitFor("the item hint", 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                BufferedImage shown = Emu.screen(midlet);
                return (shown.getRGB(160, 69) & 0xffffff) == EDGE && count(shown, 0, 71, 320, 94, TEXT) > 40;
            }
        });
    }

    @Test
    public void promptsUseAnItemUseItOnATargetAndDismissAMarker() throws Exception {
        // 104's first answer: the prompt of item 166; 5 shows it whole, 5 takes the item.
        choose(104, Emu.UP);
        waitFor("the item prompt", 4);
        assertEquals(166, get("overlayItem"));
        assertEquals("the prompt's panel", 0x8080ff, Emu.screen(midlet).getRGB(60, 190) & 0xffffff);
        pressUntil("play", 0);
        assertEquals(1001, Item.findItem(166).state);
        // 105 takes it: the item is done and 105 goes.
        talkTo(105);
        waitFor("use it on the target", 7);
        Emu.press(midlet, Emu.KEY_5);
        // Its slot's task done, the result shows; play goes on once it has closed.
        Emu.waitFor("the item done", 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen == 0 && Item.findItem(166).state == 1007;
            }
        });
        assertEquals(-2, ((Tile) GameScreen.getSpriteAt(105)).animation.getAnimation());
        // 104's second answer: a marker over 104 until 5 dismisses it.
        choose(104, Emu.DOWN);
        waitFor("the marker", 10);
        Assets marked = (Assets) GameScreen.getSpriteAt(104);
        int x = (marked.markX - GameScreen.cameraX) >> 8;
        int y = (marked.markY - GameScreen.cameraY) >> 8;
        BufferedImage screen = Emu.screen(midlet);
        assertTrue("drawn at " + x + ", " + y, count(screen, x - 12, y - 12, x + 12, y + 12, INTERFACE) > 20);
        Emu.press(midlet, Emu.KEY_5);
        waitFor("dismissed", 0);
        assertEquals(-1, marked.markX);
    }

    /** Puts the player at a point of the map (pixels); returns once the camera stands still. */
    private static void place(int x, int y) throws Exception {
        GameScreen.player.setPosition(x << 8, y << 8);
        int camera;
        do {
            camera = GameScreen.cameraX * 31 + GameScreen.cameraY;
            Thread.sleep(400);
        } while (camera != GameScreen.cameraX * 31 + GameScreen.cameraY);
    }

    /** Walks right into area 100, which plays the cutscene. */
    private static void walkIntoTheArea() throws Exception {
        place(960, 200);
        Emu.waitFor("the cutscene", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                Emu.hold(midlet, Emu.RIGHT, 100);
                return get("activeSceneIndex") >= 0;
            }
        });
    }

    /** Stands left of the character and presses the action key. */
    private static void talkTo(int id) throws Exception {
        Layer2 character = GameScreen.getSpriteAt(id);
        place((character.posX >> 8) - 20, character.posY >> 8);
        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("its scene", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen != 0;
            }
        });
    }

    /** Talks to the character until its choice shows, then takes the answer that the key selects. */
    private static void choose(int id, int key) throws Exception {
        talkTo(id);
        pressUntil("the choice", 8);
        Emu.press(midlet, key);
        Thread.sleep(200);
        Emu.press(midlet, Emu.KEY_5);
    }

    private static void waitFor(String what, final int screen) throws Exception {
        Emu.waitFor(what, 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentScreen == screen;
            }
        });
    }

    /** Presses 5 (pages, answers) until the overlay is the given one. */
    private static void pressUntil(String what, final int screen) throws Exception {
        Emu.waitFor(what, 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                if (GameScreen.currentScreen == screen) {
                    return true;
                }
                Emu.press(midlet, Emu.KEY_5);
                Thread.sleep(300);
                return GameScreen.currentScreen == screen;
            }
        });
    }

    private static int get(String name) throws Exception {
        return ((Integer) Emu.field(name)).intValue();
    }

    private static boolean is(String name) throws Exception {
        return ((Boolean) Emu.field(name)).booleanValue();
    }

    /** The pixels of the colour in the rectangle x0, y0 to x1, y1 (within the screen). */
    private static int count(BufferedImage screen, int x0, int y0, int x1, int y1, int colour) {
        x0 = Math.max(0, x0);
        int[] pixels = screen.getRGB(x0, y0, Math.min(320, x1) - x0, y1 - y0, null, 0, Math.min(320, x1) - x0);
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            count += (pixels[i] & 0xffffff) == colour ? 1 : 0;
        }
        return count;
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(midlet);
    }
}
