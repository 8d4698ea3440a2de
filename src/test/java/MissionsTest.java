/*
 * Plays level 0's mission and then the later levels on one emulator start, in the a to d order the
 * name prefixes set, so each case begins where the previous one left the game. at moves the player
 * by setting fixed-point coordinates, and beat stands the player beside a target pressing FIRE
 * until the target has flag 8. Checks read GameScreen, Item and CountdownTimer statics directly or
 * through Emu.field, and screen pixels by colour. The retry depends on the save made as the
 * mission started, and the checkpoint case reads the money saved in record 1 after the earlier
 * cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0's mission of GameData (near 1000, 1000), its money, its results and the end of the game
 * in level 4, through one start of the emulator: the mission, then the results, whose retry goes
 * back to the level's save made as the mission started, then the checkpoint's restore by
 * Continue, then the way from area 1 of level 0 through levels 1 and 4 to the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionsTest {

    private static MIDlet midlet;
    /**
     * 24-bit colours the pixel counts look for: white text, the yellow prompt text and the score
     * splash's panel.
     */
    private static final int TEXT = 0xffffff, YELLOW = 0xffe040, PANEL = 0xa06020;

    @BeforeClass
    public static void playLevel0() throws Exception {
        midlet = Emu.start();
        Emu.toMainMenu(midlet);
        Emu.play(midlet);
        // Autosave off, as the options set it: the level's save is the one the mission makes.
        Field autoSave = GameScreen.class.getDeclaredField("autoSaveEnabled");
        autoSave.setAccessible(true);
        autoSave.setBoolean(null, false);
        Emu.waitFor("the level's scene", 10000, GameScreen::isScriptDone);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(midlet);
    }

    @Test
    public void aMissionSetsItsObjectiveCountsAndPaysItsBonus() throws Exception {
        at(930, 1000);
        Emu.hold(midlet, Emu.LEFT, 600);
        assertEquals("+ 25", Emu.field("bannerText"));
        // The second walk shows the 1 / 3 count and a coin popup whose $100 is added over time, so
        // money is waited for: 25 plus 100 makes 125.
        at(930, 1120);
        Emu.hold(midlet, Emu.LEFT, 600);
        assertEquals("1 / 3", Emu.field("bannerText"));
        Emu.waitFor("the coin popup's + $100 counted in", 3000, () -> CountdownTimer.money == 125);

        at(975, 1000);
        Emu.press(midlet, Emu.FIRE);
        // FIRE beside the giver at 975,1000 puts item 350 in entities slot 0 and lists it; sprite
        // 300 then carries flags 8 and 0x2000.
        Emu.waitFor("the mission in slot 0", 3000, () -> GameScreen.entities[0] == Item.findItem(350));
        Item mission = Item.findItem(350);
        assertTrue("listed", GameScreen.actionList.contains(mission));
        Layer2 giver = GameScreen.getSpriteAt(300);
        assertTrue("the giver gone", giver.hasFlag(8) && giver.hasFlag(0x2000));
        // SOFT_LEFT, DOWN and FIRE open state 22, whose text is recognised by more than 100 white
        // pixels.
        keys(Emu.SOFT_LEFT, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the objective and its text", 3000, () -> GameScreen.currentState == 22
                && count(Emu.screen(midlet), 60, 105, 200, 25, TEXT) > 100);
        keys(Emu.SOFT_RIGHT, Emu.SOFT_RIGHT);
        Emu.waitFor("play", 3000, Emu.state(19));

        assertEquals(mission, Item.currentStage);
        // The counter's pixels before the first hit, to see the HUD redrawn once progress rises.
        int[] counter = counter();
        beat(1000);
        assertEquals(1, mission.progressCount);
        assertFalse("the counter shows 1/2", Arrays.equals(counter, counter()));
        beat(1080);
        // After the second target the mission reaches state 1007 and keeps its 250 in pendingBonus
        // until it is paid.
        Emu.waitFor("the mission ended", 10000, () -> GameScreen.currentScreen == 0 && mission.state == 1007);
        assertEquals(250, Item.pendingBonus);

        at(1025, 1080);
        Emu.press(midlet, Emu.FIRE);
        // FIRE at 1025,1080 starts the payout: track 6 with the message, then bonusTicks counts
        // the bonus into money, 125 plus 250 making 375.
        Emu.waitFor("the message and its jingle", 3000, () -> GameScreen.currentTrack == 6
                && (Integer) Emu.field("messageTimer") > 0);
        Emu.waitFor("the payout", 6000, () -> (Integer) Emu.field("bonusTicks") > 0);
        Emu.save(Emu.screen(midlet), "target/screens/bonus.png");
        Emu.waitFor("+ $250 counted in", 3000, () -> CountdownTimer.money == 375 && Item.pendingBonus == 0);
        // Screen 18 with track 5 and the panel colour at 110,100 marks the score splash.
        Emu.waitFor("the score splash and its panel", 6000, () -> GameScreen.currentScreen == 18
                && GameScreen.currentTrack == 5 && (Emu.screen(midlet).getRGB(110, 100) & 0xffffff) == PANEL);
        assertEquals(2008, Emu.field("splashTextId"));
    }

    @Test
    public void bDeathAndTheMissionsEndOpenTheResultRetryRestarts() throws Exception {
        beat(1000);
        // hit(1000) puts the player in state 7, which opens the failed result on screen 20 with
        // track 13.
        GameScreen.player.hit(1000);
        Emu.waitFor("the failed result", 3000, () -> GameScreen.currentScreen == 20 && GameScreen.currentTrack == 13);
        assertEquals(7, GameScreen.player.state);
        // The overlay closes before the level's state is back; the retry is done once
        // pendingAction is 0 again.
        Emu.waitFor("the retry", 8000, () -> GameScreen.currentScreen == 0 && (Integer) Emu.field("pendingAction") == 0);
        // The retry reloads the save made as the mission began: health 100, target 302 standing,
        // the mission at state 1001 with no progress, again in slot 0.
        assertEquals(100, GameScreen.player.health);
        assertFalse("the target back", GameScreen.getSpriteAt(302).hasFlag(8));
        assertEquals("the mission as saved", 1001, Item.findItem(350).state);
        assertEquals(0, Item.findItem(350).progressCount);
        assertEquals(Item.findItem(350), GameScreen.entities[0]);

        beat(1000);
        beat(1080);
        // Track 7 marks the won result, as track 13 marked the failed one.
        Emu.waitFor("the won result", 3000, () -> GameScreen.currentScreen == 20 && GameScreen.currentTrack == 7);
        Emu.waitFor("play goes on", 8000, () -> GameScreen.currentScreen == 0);
        assertEquals(1007, Item.findItem(350).state);
        assertEquals(0, Emu.field("pendingAction"));
    }

    @Test
    public void cMoneyCheckpointIsSavedAndRestored() throws Exception {
        byte[] record = record1();
        // Bytes 14 to 17 hold money big-endian; only the top byte keeps its sign, the rest are
        // masked to 0..255, and 375 is 0x177.
        assertEquals(375, (record[14] << 24) | (record[15] & 0xff) << 16 | (record[16] & 0xff) << 8 | record[17] & 0xff);
        Emu.waitFor("play", 6000, () -> GameScreen.currentScreen == 0);
        // Money changes only in memory here; the keys pick an entry of the pause menu and answer
        // its question with UP then FIRE, and Continue must bring back the saved 375.
        CountdownTimer.money = 7;
        keys(Emu.SOFT_LEFT, Emu.UP, Emu.UP, Emu.FIRE, Emu.UP, Emu.FIRE);
        Emu.pressUntil(midlet, 4, 20000);
        Thread.sleep(1000);
        Emu.play(midlet);
        assertEquals(375, CountdownTimer.money);
    }

    @Test
    public void dTheLastLevelsExitEndsTheGame() throws Exception {
        // Across the strip into area 1 and saved there: the next levels load in area 1.
        at(780, 600);
        Emu.hold(midlet, Emu.RIGHT, 800);
        Emu.waitFor("area 1", 3000, () -> (Integer) Emu.field("areaId") == 1);
        // The wait takes saveRequested going false again as the save being done.
        GameScreen.saveRequested = true;
        Emu.waitFor("the save", 3000, () -> !GameScreen.saveRequested);
        // Each pair is an exit walked through to the right, from level 0 to 1 and then from 1 to
        // 4; each new level starts the player at 150,150.
        for (int[] exit : new int[][] {{1480, 600}, {1080, 500}}) {
            Emu.waitFor("the player standing", 5000, () -> !GameScreen.player.moving);
            at(exit[0], exit[1]);
            Emu.hold(midlet, Emu.RIGHT, 1500);
            // The failure message gives the player's pixel position, shifted back from fixed
            // point.
            Emu.waitFor("the next level, from " + (GameScreen.player.posX >> 8) + "," + (GameScreen.player.posY >> 8),
                    3000, Emu.state(18));
            Emu.pressUntil(midlet, 19, 20000);
            Emu.waitFor("at the entry point", 10000, () -> GameScreen.player.posX == 150 << 8
                    && GameScreen.player.posY == 150 << 8 && !GameScreen.player.moving);
        }
        assertEquals(4, GameScreen.level);
        assertEquals(1, Emu.field("areaId"));
        // Walking right from 1280,450 in level 4 leads to the credits, state 12, with
        // gameCompleted set.
        at(1280, 450);
        Emu.hold(midlet, Emu.RIGHT, 1500);
        Emu.waitFor("the credits", 3000, () -> GameScreen.currentState == 12 && (Boolean) Emu.field("gameCompleted"));
        byte[] record = record1();
        // Eight bytes, 143 through 150, must each read -1 once the game is completed.
        for (int i = 143; i < 151; i++) {
            assertEquals("resume index byte " + i, -1, record[i]);
        }
        Emu.waitFor("the credits' text", 3000, () -> count(Emu.screen(midlet), 20, 120, 280, 100, TEXT) > 100);
        Emu.press(midlet, Emu.SOFT_RIGHT);
        Emu.waitFor("the prompt", 3000, () -> GameScreen.currentState == 24
                && count(Emu.screen(midlet), 20, 110, 280, 20, YELLOW) > 100);
        Emu.press(midlet, Emu.FIRE);
        Emu.waitFor("the portal", 3000, Emu.state(17));
        // The condition presses SOFT_RIGHT itself each time it is checked, so the key repeats
        // every 300 ms until state 18.
        Emu.waitFor("the portal left", 5000, () -> {
            Emu.press(midlet, Emu.SOFT_RIGHT);
            Thread.sleep(300);
            return GameScreen.currentState == 18;
        });
        Emu.pressUntil(midlet, 4, 20000);
        // Back at the main menu, gameCompleted is clear again.
        assertFalse((Boolean) Emu.field("gameCompleted"));
    }

    /** Puts the player at a point of the map (pixels). */
    private static void at(int x, int y) throws InterruptedException {
        // Coordinates are fixed point with 8 fraction bits, so 930 pixels is 930 << 8, 238080.
        GameScreen.player.setPosition(x << 8, y << 8);
        Thread.sleep(500);
    }

    /** Hits the target at 1100, y with the action key until it falls. */
    private static void beat(int y) throws Exception {
        at(1075, y);
        // y 1000 picks sprite 302 and any other y picks 303; the player stands 25 pixels left of
        // the target.
        Layer2 target = GameScreen.getSpriteAt(y == 1000 ? 302 : 303);
        Emu.waitFor("the target beaten", 5000, () -> {
            Emu.press(midlet, Emu.FIRE);
            Thread.sleep(300);
            return target.hasFlag(8);
        });
    }

    private static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            Emu.press(midlet, code);
            Thread.sleep(500);
        }
    }

    /** The HUD's stage counter. */
    private static int[] counter() throws Exception {
        // A 45 by 22 block from 200,8, compared as a whole and not read as a number.
        return Emu.screen(midlet).getRGB(200, 8, 45, 22, null, 0, 45);
    }

    private static long count(BufferedImage screen, int x, int y, int w, int h, int colour) {
        // Counts pixels whose RGB, with alpha masked off, equals the colour; Stream.count returns
        // a long.
        return Arrays.stream(screen.getRGB(x, y, w, h, null, 0, w)).filter(p -> (p & 0xffffff) == colour).count();
    }

    private static byte[] record1() throws Exception {
        // false opens only an existing store; record 1 is returned as read.
        RecordStore store = RecordStore.openRecordStore("WWG", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
