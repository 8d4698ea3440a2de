/*
 * Writes a six-entry pack into the test classes folder before the tests and deletes it after them.
 * One test opens the pack, reads raw entries and typed arrays by index, closes it and tries a
 * missing pack. The other loads the pack's text chunks: entry 4 as the common texts, then entry
 * 5's scene texts after them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameBase's pack reader on a small pack written by PackWriter next to the test classes, where
 * getResourceAsStream finds it as "/engine-test-pack".
 */
public class PackReaderTest {

    private static final String PATH = "/engine-test-pack";
    private static File file;

    @BeforeClass
    public static void writePack() throws Exception {
        // Entries 0 to 5: three raw bytes, an empty entry, a short array, an int array, a chunk of
        // three texts and a chunk of one.
        byte[] pack = PackWriter.pack(
                new byte[] {1, 2, 3},
                new byte[0],
                PackWriter.shorts((short) 5, (short) -2, (short) 300),
                PackWriter.ints(70000, -1),
                PackWriter.texts("Yes", "No", "Caf\u00e9"),
                PackWriter.texts("level text"));
        // The folder the test classes load from; dropping the leading slash gives the file name
        // that the resource path "/engine-test-pack" finds there.
        file = new File(new File(PackReaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                PATH.substring(1));
        FileOutputStream out = new FileOutputStream(file);
        out.write(pack);
        out.close();
    }

    @AfterClass
    public static void deletePack() {
        file.delete();
    }

    @Test
    public void entriesAndTypedArraysOfTheOpenPack() {
        GameBase.openResource(PATH);
        assertArrayEquals(new byte[] {1, 2, 3}, GameBase.readResource(0));
        assertEquals(0, GameBase.readResource(1).length);
        assertNull("a negative index gives null", GameBase.readResource(-1));
        // The pack has six entries, 0 to 5, so index 7 lies past its end.
        assertNull("an index past the end gives null", GameBase.readResource(7));
        assertArrayEquals(new short[] {5, -2, 300}, (short[]) GameBase.loadData(2));
        assertArrayEquals(new int[] {70000, -1}, (int[]) GameBase.loadData(3));
        GameBase.resetLoader();
        assertNull("nothing is read once the pack is closed", GameBase.readResource(0));
        GameBase.openResource("/no-such-pack");
        assertNull(GameBase.readResource(0));
    }

    @Test
    public void sceneTextsFollowTheCommonOnes() {
        GameBase.setEncoding("UTF-8");
        GameBase.loadPack(PATH, 4);
        assertEquals("No", GameBase.loadString(1));
        assertEquals("Caf\u00e9", GameBase.loadString(2));
        // The common texts keep indices 0 to 2, and entry 5's single text follows them at index 3.
        GameBase.loadSceneTexts(PATH, 4, 5);
        assertEquals("Yes", GameBase.loadString(0));
        assertEquals("level text", GameBase.loadString(3));
    }
}
