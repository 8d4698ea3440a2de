/*
 * Drives one emulator boot through the menu cases in name order, which the a to f prefixes set,
 * reading GameScreen's private statics by reflection through get and call and checking them along
 * with screen pixels. open finds an entry by its text id in menuItems, select moves the hover with
 * DOWN until hoverIndex matches, and back presses the right soft key and waits for a state, adding
 * menuIdle when that state is the main menu. The cases share the sound mode and the save record,
 * so their order matters: the first leaves music mode on for the last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's Options (sound modes, Autosave, Delete saved data), Help and About, then the
 * pause menu's sound toggle, played through one boot with the sound question answered Yes
 * (sound mode SFX). Each menu case starts and ends on the idle main menu; the last one goes into
 * level 0. The silent placeholder sounds never end in MicroEmulator, so a channel that is
 * active is one the game asked to play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuEntriesTest {

    /**
     * Text ids of main-menu entries, matched by open against menuItems; CONTINUE takes PLAY's
     * place at index 0 while a level is saved, as the delete case checks.
     */
    private static final int OPTIONS = 30, HELP = 31, ABOUT = 37, PLAY = 150, CONTINUE = 54;

    /** Font palettes (GameData): 1 the hovered entry, 2 a greyed one. */
    private static final int HOVERED = 0xffe040, GREYED = 0x909090;

    /**
     * One MIDlet for the whole class, started once in boot and ended in stop, so each case sees
     * the settings and saves the earlier ones left.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void boot() throws Exception {
        midlet = Emu.start();
        Emu.toMainMenu(midlet);
        menuIdle();
    }

    /** A menu case that failed half-way goes back to the main menu, so the next starts there. */
    @After
    public void backToTheMenu() throws Exception {
        // The pause menu (state 5) and states from 18 up, which the last case reaches in level 0,
        // are left as they are; this hook only backs out of menu screens.
        if (GameScreen.currentState == 5 || GameScreen.currentState >= 18) {
            return;
        }
        // At most six presses: KEY_5 while a dialog is shown, the right soft key otherwise, each
        // followed by 500 ms so the state can change before it is read again.
        for (int i = 0; i < 6 && GameScreen.currentState != 4; i++) {
            key(((Boolean) get("dialogShown")).booleanValue() ? Emu.KEY_5 : Emu.SOFT_RIGHT);
            Thread.sleep(500);
        }
        menuIdle();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(midlet);
    }

    @Test
    public void aSoundCyclesSfxMusicOffFromTheMainMenuAndTheChannelsFollow() throws Exception {
        // Channel 0 is read as the music channel and channel 1 as the effects channel throughout
        // these cases.
        assertTrue("the title music", Layer.isActive(0));
        open(OPTIONS, 7);
        assertFalse("the options stop the music", Layer.isActive(0));
        // Row 2 holds the sound mode; each FIRE on it steps the label, and its picture, not a
        // field, is what tells the modes apart.
        select(2);
        BufferedImage sfx = row(2);
        key(Emu.FIRE);
        BufferedImage music = changed(2, sfx);
        assertTrue("music mode resumes the music", Layer.isActive(0));
        key(Emu.FIRE);
        BufferedImage off = changed(2, music);
        assertFalse("sound off stops the music", Layer.isActive(0));
        // Sounds never end in the emulator, so channel 1 is cleared first; otherwise an earlier
        // effect would still count as active after the DOWN press.
        Layer.stopAllChannels(1);
        key(Emu.DOWN);
        assertFalse("no effect with sound off", Layer.isActive(1));
        key(Emu.FIRE);
        // changed waits until row 2 differs from the off picture, then same compares it pixel for
        // pixel with the first SFX picture.
        assertTrue("SFX again", same(changed(2, off), sfx));
        assertTrue("the confirm effect plays again", Layer.isActive(1));
        assertFalse(same(off, sfx) || same(off, music) || same(music, sfx));
        // width counts the columns holding hovered-colour pixels, so it measures the hovered
        // label's extent.
        assertTrue("MUSIC is the longest label", width(music) > width(sfx) && width(music) > width(off));
        // Music mode again, for the pause menu's toggle in the last case.
        key(Emu.FIRE);
        assertTrue(same(changed(2, sfx), music));
        back(4);
    }

    @Test
    public void bAutosaveSetsOnOrOffInTheSaveRecord() throws Exception {
        open(OPTIONS, 7);
        select(1);
        key(Emu.FIRE);
        // State 9 is the autosave submenu, opening with entry 1 hovered; entry 0 is Off and entry
        // 1 On, as byte 8 of record 1 then shows.
        Emu.waitFor("the autosave menu", 3000, Emu.state(9));
        assertEquals("On is hovered", 1, get("hoverIndex"));
        select(0);
        key(Emu.FIRE);
        Emu.waitFor("back to the options", 3000, Emu.state(7));
        assertEquals("Off stored", 0, record()[8]);
        key(Emu.FIRE);
        Emu.waitFor("the autosave menu", 3000, Emu.state(9));
        select(1);
        key(Emu.FIRE);
        Emu.waitFor("back to the options", 3000, Emu.state(7));
        assertEquals("On stored", 1, record()[8]);
        back(4);
    }

    @Test
    public void cDeleteSavedDataAsksDeletesGreysItselfAndTheMenuOffersPlay() throws Exception {
        // Level 0 saved as the pause menu's quit saves it.
        Field level = GameScreen.class.getDeclaredField("level");
        level.setAccessible(true);
        level.setInt(null, 0);
        call("saveAll");
        open(OPTIONS, 7);
        // With a save present, Delete in row 0 is the hovered entry when the options open; after
        // deleting, the same row turns grey.
        assertEquals("Delete is active with a save", 0, get("hoverIndex"));
        back(4);
        assertEquals(CONTINUE, menuItem(0));
        // Hovered pixel count of entry 0 while it reads Continue, kept to compare with Play's once
        // the save is gone.
        int continueWidth = hoveredPixels(Emu.screen(midlet), 0);

        open(OPTIONS, 7);
        key(Emu.FIRE);
        Emu.waitFor("the question", 3000, dialog(49));
        // UP then FIRE answers the question with Yes; dialog(-1) then waits for the message that
        // follows it.
        key(Emu.UP);
        key(Emu.FIRE);
        Emu.waitFor("the message", 3000, dialog(-1));
        // call boxes 50 as an Integer, which invoke unboxes for getString's parameter; the message
        // must equal that string.
        assertEquals(call("getString", 50), get("dialogText"));
        byte[] record = record();
        assertEquals("record 1 stays the settings record", 153, record.length);
        assertEquals("no saved level", -1, record[11]);
        key(Emu.FIRE);
        Emu.waitFor("the message closes", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) get("dialogShown")).booleanValue();
            }
        });
        // More than 20 grey pixels in row 0's 320 by 30 area count as the greyed Delete label.
        assertTrue("Delete greyed", count(row(0), 0, 0, 320, 30, GREYED) > 20);
        back(4);
        assertEquals(PLAY, menuItem(0));
        // Same place on the arc, fewer hovered pixels than Continue had: the shorter label is
        // shown.
        assertTrue("Play is shorter than Continue", hoveredPixels(Emu.screen(midlet), 0) < continueWidth);
    }

    @Test
    public void dHelpFlipsEveryPageWithWrapAndShowsItsNumber() throws Exception {
        // State 6 is the help screen; helpPage counts from 0 and wraps both ways, so LEFT from 0
        // gives 23 and RIGHT from 23 gives 0 again.
        open(HELP, 6);
        BufferedImage first = pageNumber();
        key(Emu.LEFT);
        assertEquals("left from the first page wraps to the last", 23, get("helpPage"));
        BufferedImage last = pageNumber();
        key(Emu.RIGHT);
        // The page number is compared as a black and white picture, since its text is drawn, not
        // stored.
        assertTrue(same(pageNumber(), first));
        key(Emu.RIGHT);
        assertEquals(1, get("helpPage"));
        BufferedImage second = pageNumber();
        assertFalse(same(first, last) || same(first, second) || same(second, last));
        // The text of page 1 must equal the string whose id is at index 4 of codeGroups[13].
        short[] pages = ConstantTables.codeGroups[13];
        assertEquals("the page's text", call("getString", pages[4]), get("currentDialogText"));
        back(4);
    }

    @Test
    public void eAboutShowsTheVersionAndScrollsByItself() throws Exception {
        // State 12 is About; its pageText must contain the MIDlet-Version attribute of the
        // application descriptor.
        open(ABOUT, 12);
        String text = (String) get("pageText");
        String version = midlet.getAppProperty("MIDlet-Version");
        assertTrue(text, version != null && text.indexOf("Version " + version) >= 0);
        Thread.sleep(500);
        // The same 280 by 162 region is grabbed twice, a second apart, with no key pressed; a
        // difference shows the text scrolled by itself.
        BufferedImage before = Emu.screen(midlet).getSubimage(20, 50, 280, 162);
        Thread.sleep(1000);
        assertFalse("the text moved", same(Emu.screen(midlet).getSubimage(20, 50, 280, 162), before));
        back(4);
    }

    @Test
    public void fSoundTogglesFromThePauseMenuAndTheLevelMusicFollows() throws Exception {
        // Play leads to state 18, and pressUntil then brings the level to state 19 within 40
        // seconds.
        open(PLAY, 18);
        Emu.pressUntil(midlet, 19, 40000);
        Thread.sleep(500);
        key(Emu.SOFT_LEFT);
        Emu.waitFor("the pause menu", 3000, Emu.state(5));
        Thread.sleep(300);
        open(OPTIONS, 7);
        // In the options opened from the pause menu, row 1 is the sound toggle, showing ON or OFF.
        select(1);
        BufferedImage on = row(1);
        // Channel 1 is cleared so the checks after FIRE show that turning sound off played no
        // effect.
        Layer.stopAllChannels(1);
        key(Emu.FIRE);
        BufferedImage off = changed(1, on);
        assertFalse("no music", Layer.isActive(0));
        assertFalse("no confirm effect", Layer.isActive(1));
        // queueSound lets no sound through for 10 frames after the last one.
        Thread.sleep(700);
        key(Emu.FIRE);
        assertTrue("ON again", same(changed(1, off), on));
        assertTrue("the level's music", Layer.isActive(0));
        // Back to the pause menu, then to play; the class ends inside the level, which
        // backToTheMenu leaves alone.
        back(5);
        back(19);
    }

    // ---- helpers ----

    private static void key(int code) throws InterruptedException {
        Emu.press(midlet, code);
        Thread.sleep(250);
    }

    private static Emu.Condition dialog(final int type) {
        return new Emu.Condition() {
            public boolean holds() throws Exception {
                // get widens dialogType to Integer, so comparing it with Integer.valueOf(type)
                // works whatever its declared type.
                return ((Boolean) get("dialogShown")).booleanValue() && get("dialogType").equals(Integer.valueOf(type));
            }
        };
    }

    /** Waits for the main menu with its entries scrolled in. */
    private static void menuIdle() throws Exception {
        Emu.waitFor("the idle main menu", 8000, new Emu.Condition() {
            public boolean holds() throws Exception {
                // Both must hold at the same check; the 200 ms after it let the menu be drawn
                // before any screenshot.
                return GameScreen.currentState == 4 && get("subState").equals(Integer.valueOf(0));
            }
        });
        Thread.sleep(200);
    }

    /** From the idle main menu, picks the entry with text id item and waits for state. */
    private static void open(int item, int state) throws Exception {
        int index = 0;
        // The entry's index, not its text id, is what select moves the hover to.
        while (menuItem(index) != item) {
            index++;
        }
        select(index);
        key(Emu.FIRE);
        Emu.waitFor("state " + state, 5000, Emu.state(state));
        Thread.sleep(300);
    }

    private static void back(int state) throws Exception {
        key(Emu.SOFT_RIGHT);
        Emu.waitFor("back in state " + state, 3000, Emu.state(state));
        // Only the main menu needs menuIdle; other states are taken as ready once reached.
        if (state == 4) {
            menuIdle();
        }
    }

    /** Moves the hover down (wrapping) to the entry. */
    private static void select(int index) throws Exception {
        // At most ten DOWN presses; since the hover wraps, any entry of a shorter list is reached,
        // and the assertion fails otherwise.
        for (int i = 0; i < 10 && !get("hoverIndex").equals(Integer.valueOf(index)); i++) {
            key(Emu.DOWN);
        }
        assertEquals("hovered", index, get("hoverIndex"));
    }

    private static int menuItem(int index) throws Exception {
        return ((short[]) get("menuItems"))[index];
    }

    /** Entry row i of the options (rows from y 100, 46 apart). */
    private static BufferedImage row(int i) throws Exception {
        // Rows are 30 pixels tall from y 85, one every 46 pixels, so row 1 starts at 131 and row 2
        // at 177.
        return Emu.screen(midlet).getSubimage(0, 85 + 46 * i, 320, 30);
    }

    private static BufferedImage changed(final int i, final BufferedImage before) throws Exception {
        // A one-element array carries the last grabbed row out of the anonymous condition, which
        // can only capture effectively final locals.
        final BufferedImage[] now = new BufferedImage[1];
        Emu.waitFor("the label changes", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                now[0] = row(i);
                return !same(now[0], before);
            }
        });
        return now[0];
    }

    /** The white digits under the page. */
    private static BufferedImage pageNumber() throws Exception {
        Thread.sleep(200);
        // The 22 by 24 area at 149,208 is turned into pure white or black, so only the white
        // digits decide the comparison.
        BufferedImage number = Emu.screen(midlet).getSubimage(149, 208, 22, 24);
        for (int y = 0; y < number.getHeight(); y++) {
            for (int x = 0; x < number.getWidth(); x++) {
                number.setRGB(x, y, (number.getRGB(x, y) & 0xffffff) == 0xffffff ? -1 : 0);
            }
        }
        return number;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        // Compares every ARGB pixel; images of different sizes give arrays of different lengths
        // and never match.
        return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
                b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
    }

    /** Columns holding hovered text. */
    private static int width(BufferedImage image) {
        int columns = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            // Columns with no hovered pixel, such as gaps between letters, add nothing to the
            // result.
            if (count(image, x, 0, 1, image.getHeight(), HOVERED) > 0) {
                columns++;
            }
        }
        return columns;
    }

    private static int count(BufferedImage image, int x0, int y0, int w, int h, int colour) {
        int count = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                // The alpha byte is masked off, so colours compare as 24-bit RGB.
                if ((image.getRGB(x, y) & 0xffffff) == colour) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Hovered text pixels of main-menu entry i, right-aligned on the arc (as in BootTest). */
    private static int hoveredPixels(BufferedImage screen, int i) {
        // The entry's anchor is computed with arc offset -26 + 16 * i, so entry 0 uses -26 and
        // entry 1 uses -10.
        int x = GameScreen.scaleX(180, -26 + 16 * i, 130);
        int y = GameScreen.scaleY(120, -26 + 16 * i, 130);
        // The box is 17 rows high from y - 8 and runs from 100 pixels left of x to at most 2 right
        // of it, never past the 320-pixel edge.
        return count(screen, x - 100, y - 8, 100 + Math.min(2, 320 - x), 17, HOVERED);
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("WWG", false);
        try {
            byte[] record = store.getRecord(1);
            // A null record becomes an empty array, and finally closes the store even when
            // getRecord throws.
            return record == null ? new byte[0] : record;
        } finally {
            store.closeRecordStore();
        }
    }

    private static Object get(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        // Every numeric field is widened to Integer, so assertEquals against int literals works
        // for byte, short and int fields alike.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value;
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            // Takes the first declared method with that name and argument count; invoke with a
            // null receiver calls it as a static method.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
