import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data packs into the directory given as the argument (src/main/resources):
 * the texts from data/texts, fonts drawn from a sans-serif font of this machine, blank one-colour
 * sheets of the sizes the code draws and tests, the templates and title scene, silent sounds.
 * Run from the project's directory after mvn test-compile:
 * java -cp target/test-classes GameData src/main/resources
 */
public final class GameData {

    private GameData() {
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        byte[] none = new byte[0];
        write(dir, "0", PackWriter.pack());
        write(dir, "1", SoundWriter.silentPack(2));
        write(dir, "2", texts(new File("data/texts")));
        write(dir, "3", fonts());
        write(dir, "4", interfaceSprites());
        write(dir, "5", PackWriter.pack(none, icon()));
        // "/6" the actors' sheets: entry 0 the effects (shots, markers, blips), 3 the crates, 4 the door, 5 the character to talk to,
        // 6 the targets, 9 (loaded with every level) and 32, which the title loads; the others
        // are empty.
        byte[][] actors = new byte[33][];
        for (int i = 0; i < 32; i++) {
            actors[i] = none;
        }
        actors[0] = sheet(0xffff00, 0, 0, new int[][] {{0, 6, 6, -3, -6}, {1, 10, 10, -5, -10}}, 38,
                new int[][] {{2, 1, 4}, {37, 1, 4}});
        actors[3] = sheet(0x806040, 0, 0, new int[][] {{0, 20, 20, -10, -20}}, 1, new int[0][]);
        actors[4] = sheet(0x402010, 0, 0, new int[][] {{0, 40, 80, -20, -80}}, 1, new int[0][]);
        actors[5] = sheet(0xe0a0e0, 0, 0, new int[][] {{0, 14, 22, -7, -22}}, 1, new int[0][]);
        actors[6] = sheet(0xe0e000, 0, 0, new int[][] {{0, 16, 16, -8, -16}}, 1, new int[0][]);
        actors[9] = sheet(0x808080, 8, 8, new int[0][], 1, new int[0][]);
        // 10 the characters of level 0's scenes (animation 1 another pose), 11 their coin.
        actors[10] = sheet(0x3050d0, 0, 0, new int[][] {{0, 16, 24, -8, -24}, {1, 24, 16, -12, -16}}, 2,
                new int[0][]);
        actors[11] = sheet(0xe0c020, 0, 0, new int[][] {{0, 12, 12, -6, -12}}, 1, new int[0][]);
        actors[32] = sheet(0x808080, 8, 8, new int[0][], 1, new int[0][]);
        write(dir, "6", PackWriter.pack(actors));
        write(dir, "7", PackWriter.pack());
        write(dir, "8", PackWriter.pack(heroSkin()));
        write(dir, "9", hudSprites());
        // "/10" the templates: the hero's 19 skin sets, all empty (no skin sprites beside "/8"
        // entry 0).
        ObjectWriter templates = new ObjectWriter().add(106, 1, 0, 0, new int[19]);
        write(dir, "10", PackWriter.pack(templates.toBytes()));
        // The title: the player (drawn from "/8"), and scene 38 with one idle track whose only key
        // is at tick 40, so the intro lasts 40 ticks and ends (u8 scenes 1, s16 id 38, u8 tracks
        // 1, s16 0; track kind 0, flags 0, s16 keys 1; key s16 time 40, u8 commands 0).
        byte[] scene = {1, 38, 0, 1, 0, 0, 0, 0, 1, 0, 40, 0, 0};
        write(dir, "19", PackWriter.pack(new ObjectWriter().add(2, 1, 160, 120, -1).toBytes(), scene));
        write(dir, "28", SoundWriter.silentPack(60));
        levels(dir);
    }

    /**
     * Levels 0, 1 and 4: per level n "/1(1+n)" its objects (entry 0) and scenes (entry 1),
     * "/2n" its map; "/29" the tilesets (entry 0 for levels 0 and 4, entry 2 for level 1),
     * "/30" entry n its minimap, "/31" the two tables every level loads.
     * <p>
     * A map is cols by rows tiles: tile 0 floor, tile 1 wall (blocked: low attribute nibble 1),
     * walls round the edge and a block of four at tiles 9 and 10. The objects, in every level:
     * the area over the whole map (type 4, id 1: its scene plays as the level starts), the player
     * (type 2, drawn from "/8") at 100, 100 with health 100, two crates (type 1, sprite 3,
     * solid), a character to talk to (type 7, id 5: the action key plays its scene), two targets
     * of the objective (type 7, ids 6 and 7, sprite 6) that the HUD's arrows point at, the point
     * the level is entered at (id 8), a mark in the wall (id 9) that shows the effects' sheet, the exit (type 14, id 20, at the right edge: its scene
     * loads the next level) beside its door (id 21, sprite 4), and the objective (item 60: reach
     * 3, its HUD counter with the icon of target 6) and one more target class (item 61).
     * Level 0 also has a strip (type 14, id 22) whose scene changes the area.
     */
    static void levels(File dir) throws IOException {
        boolean[][] inked = new boolean[20][40];
        for (int y = 0; y < 20; y++) {
            for (int x = 20; x < 40; x++) {
                inked[y][x] = true;
            }
        }
        byte[] green = MapWriter.tileset(40, 20, 0xff4a7a30, 0xff707070, inked);
        byte[] sand = MapWriter.tileset(40, 20, 0xffb09050, 0xff707070, inked);
        write(dir, "29", PackWriter.pack(green, new byte[0], sand));
        byte[][] minimaps = new byte[8][];
        for (int i = 0; i < 8; i++) {
            minimaps[i] = sheet(0x204060, 0, 0, new int[][] {{0, 64, 64}}, 1, new int[0][]);
        }
        write(dir, "30", PackWriter.pack(minimaps));
        write(dir, "31", PackWriter.pack(PackWriter.ints(0), PackWriter.ints(0)));
        level(dir, 0, 80, 60, 1, true);
        level(dir, 1, 60, 50, 4, false);
        level(dir, 4, 70, 45, 0, false);
    }

    static void level(File dir, int n, int cols, int rows, int next, boolean strip) throws IOException {
        byte[] cells = new byte[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                boolean wall = x == 0 || y == 0 || x == cols - 1 || y == rows - 1
                        || (x == 9 || x == 10) && (y == 9 || y == 10);
                cells[y * cols + x] = (byte) (wall ? 1 : 0);
            }
        }
        byte[] attributes = new byte[256];
        attributes[1] = 1;
        write(dir, String.valueOf(20 + n), MapWriter.pack(cols, rows, cells, attributes));
        int width = cols * 20;
        int height = rows * 20;
        ObjectWriter objects = new ObjectWriter()
                .add(4, 1, 0, 0, width, height)
                .add(2, 2, 100, 100, -1, 0, 0, 16, 24, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                .add(1, 3, 260, 100, 3, 0, 1, 20, 20)
                .add(1, 4, 100, 300, 3, 0, 1, 20, 20)
                .add(7, 5, 160, 110, 5, 0, 0, 0, 0, 10)
                .add(7, 6, width - 100, height - 100, 6, 0, 0, 0, 0, 10)
                .add(7, 7, 700, 150, 6, 0, 0, 0, 0, 10)
                .add(40, 8, 150, 150)
                .add(1, 9, 10, height - 10, 0, 0, 1, 6, 6)
                .add(14, 20, width - 80, height / 2 - 40, 60, 80)
                .add(1, 21, width - 40, height / 2 + 40, 4, 0, 0, 40, 80)
                .add(50, 60, 0, 0, item(4, 3, 0, 6))
                .add(50, 61, 0, 0, item(4, 0, 3, 7));
        // Scene 1, as the level starts: a camera track, so the camera follows the player again
        // when it ends; the objective in mission slot 1 and the other class in slot 3 (op 105),
        // each given to its target and the target marked (ops 207, 209 bit 16).
        // Scene 5: the character's words (op 102). Scene 20: the next level, entered at point 8
        // (op 128). Scene 22: area 1 (op 141).
        ScriptWriter scenes = new ScriptWriter()
                .scene(1).track(1, 0).key(0)
                .track(0, 0).key(0).op(105).u8(1).s16(60).op(105).u8(3).s16(61)
                .track(2, 0, 6).key(0).op(207).s16(60).op(209).u8(16).u8(1)
                .track(2, 0, 7).key(0).op(207).s16(61).op(209).u8(16).u8(1)
                .scene(5).track(0, 0).key(0).op(102).s16(2003).s16(2002).u8(1)
                .scene(20).track(0, 0).key(0).op(128).u8(next).s16(8);
        if (strip) {
            objects.add(14, 22, width / 2, 20, 40, height - 40);
            scenes.scene(22).track(0, 0).key(0).op(141).u8(1);
        }
        if (n == 0) { talk(objects, scenes); }
        write(dir, String.valueOf(11 + n), PackWriter.pack(objects.toBytes(), scenes.toBytes()));
    }

    /**
     * Level 0's scenes and talk, right of the strip (sheet 10, team 0). Walking into the area
     * 100 plays the cutscene 100: the letterbox, the banner, the camera panning and the
     * character 101 walking to its other pose, the iris closing and opening, a line and the hint
     * band. The action key plays the scene of the character next to the player: 101 a talk of
     * two pages (text 2009), then the hint band; the keeper 102 (type 19, value 5 = 1) a line
     * and the fee question, with $150 (103) beside it; 104 (type 20) a line and a choice whose
     * answers play scene 107 (the prompt to take item 166, text 166) or 108 (the marker over
     * 104); 105 (type 3) takes item 166 (use it on the target); 106 (type 3) gives task 110 and
     * starts the timer, at whose end the player is asked to keep trying or give up.
     */
    static void talk(ObjectWriter objects, ScriptWriter scenes) {
        int[] npc = new int[17];
        npc[0] = 10;
        npc[5] = 10;
        int[] parcel = item(1, 1, 0, 0);
        parcel[2] = 50;
        objects.add(14, 100, 1000, 160, 40, 80).add(7, 101, 1100, 300, npc)
                .add(19, 102, 1200, 200, 10, 0, 0, 0, 0, 1).add(33, 103, 1260, 200, 11, 0, 0, 12, 12, 150)
                .add(20, 104, 1100, 420, npc).add(3, 105, 1300, 420, npc).add(3, 106, 1400, 300, npc)
                .add(50, 110, 0, 0, item(4, 0, 0, 106)).add(50, 166, 0, 0, parcel);
        scenes.scene(100).track(1, 1).key(0).op(11).s16(880).s16(60).key(30).op(11).s16(940).s16(100).key(60)
                .track(2, 1, 101).key(0).op(21).s16(1100).s16(300).key(30).op(21).s16(1120).s16(220).op(22).s16(1)
                .key(60)
                .track(0, 0).key(0).op(109).s16(2000).key(40).op(101).u8(2).s16(0).s16(0)
                .key(41).op(101).u8(3).s16(0).s16(0).key(50).op(102).s16(2003).s16(2002).u8(1)
                .key(60).op(139).s16(2005).u8(41)
                .scene(101).track(0, 0).key(0).op(102).s16(2009).s16(2002).u8(1).key(1).op(139).s16(2005).u8(41)
                .scene(102).track(0, 0).key(0).op(102).s16(2003).s16(2002).u8(1)
                .key(1).op(108).s16(6).s16(-1).s16(7).s16(-1)
                .scene(104).track(0, 0).key(0).op(102).s16(2003).s16(2002).u8(1)
                .key(1).op(108).s16(2006).s16(107).s16(2007).s16(108)
                .scene(107).track(0, 0).key(0).op(101).u8(4).s16(0).s16(166)
                .scene(108).track(0, 0).key(0).op(123).s16(104).s16(0)
                .scene(105).track(2, 0, 105).key(0).op(207).s16(166).op(101).u8(7).s16(0).s16(0)
                .scene(106).track(0, 0).key(0).op(102).s16(2004).s16(2002).u8(1).op(122).u8(1)
                .track(2, 0, 106).key(0).op(207).s16(110);
    }

    /**
     * The 25 values of an item (type 50): kind, target count (also the progress it needs),
     * class and the id of its linked object.
     */
    static int[] item(int kind, int target, int group, int linked) {
        int[] values = new int[25];
        values[1] = kind;
        values[9] = target;
        values[11] = target;
        values[22] = group;
        values[24] = linked;
        return values;
    }

    /**
     * "/2": entry 0 common.txt (218 texts), entry 1 + n level n's texts. A line is id, tab, text;
     * "\n" in a text is a line break.
     */
    static byte[] texts(File dir) throws IOException {
        byte[][] chunks = new byte[9][];
        for (int i = 0; i < chunks.length; i++) {
            File file = new File(dir, i == 0 ? "common.txt" : "level" + (i - 1) + ".txt");
            List<String> texts = new ArrayList<String>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (Integer.parseInt(line.substring(0, tab)) != texts.size()) {
                    throw new IOException(file + ": ids must run from 0 with none missing: " + line);
                }
                texts.add(line.substring(tab + 1).replace("\\n", "\n"));
            }
            if (i == 0 && texts.size() != 218) {
                throw new IOException(file + ": " + texts.size() + " texts, not 218");
            }
            chunks[i] = PackWriter.texts(texts.toArray(new String[0]));
        }
        return PackWriter.pack(chunks);
    }

    /**
     * "/3": entries 0 and 1 the fonts, with one palette per text mode 0-5 (normal, highlighted,
     * greyed, blue, green, orange); entry 2 unused; entry 3 the char widths both fonts share.
     */
    static byte[] fonts() {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        byte[] glyphs = SpriteWriter.font(font, SpriteWriter.LATIN, 3,
                0xffffff, 0xffe040, 0x909090, 0x80c0ff, 0x80ff80, 0xffa040);
        return PackWriter.pack(glyphs, glyphs, new byte[0],
                PackWriter.shorts(SpriteWriter.charWidths(font, SpriteWriter.LATIN)));
    }

    /**
     * "/4": 0 the logo, 4 the interface sheet (337 frames, 139 animations), 22 the panel behind
     * the hovered main menu entry, the others 32 frames and 32 animations.
     */
    static byte[] interfaceSprites() {
        byte[][] entries = new byte[23][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = sheet(0x40a0a0, 12, 12, new int[0][], 32, new int[0][]);
        }
        entries[0] = sheet(0xd0a040, 200, 60, new int[0][], 1, new int[0][]);
        entries[4] = sheet(0x40a0a0, 12, 12, new int[][] {{336, 12, 12}}, 139, new int[0][]);
        entries[22] = sheet(0x3060c0, 0, 0, new int[][] {{0, 30, 20, -15, -10}, {1, 60, 20, -30, -10},
            {2, 90, 20, -45, -10}}, 1,
                new int[][] {{0, 0, 2, 1, 2, 2, 2}});
        return PackWriter.pack(entries);
    }

    /**
     * "/9": 0 the title picture (frame 0, the whole screen) and the menu's panels (animation 3
     * ends on the whole screen, animation 2 is the bar over a confirmed entry); 1 the interface:
     * soft key icons (6 OK, 7 back, 29 menu), dialogs and screens (3, 4, 20 the whole screen; 24
     * the loading panel), the choice marker 30, arrows (9; animations 1 and 3 up and down, 19 and 20); 3 and 5 the
     * dialog boxes; 2 and 4 are not read.
     */
    static byte[] hudSprites() {
        byte[] title = sheet(0x283c70, 0, 0, new int[][] {
            {0, 320, 240}, {1, 320, 80, 0, 80}, {2, 320, 160, 0, 40},
            {3, 60, 24, -30, -12}, {4, 160, 24, -80, -12}, {5, 300, 24, -150, -12}}, 4, new int[][] {
                {2, 3, 2, 4, 2, 5, 2, 5, 2, 5, 2},
                {3, 1, 2, 2, 2, 0, 1}});
        byte[] hud = sheet(0xa06020, 12, 12, new int[][] {
            {1, 240, 150}, {3, 320, 240}, {4, 320, 240}, {5, 282, 22},
            {6, 24, 18, 0, -18}, {7, 24, 18, -24, -18}, {9, 8, 12, 0, -6}, {11, 120, 60},
            {20, 320, 240}, {24, 240, 100}, {29, 24, 18, 0, -18}, {30, 110, 22, -55, -11}, {32, 24, 24},
            {33, 12, 8, -6, -8}, {34, 12, 8, -6, -12}},
            26, new int[][] {
                {1, 33, 4}, {3, 34, 4}, {19, 9, 4}, {20, 9, 4}, {24, 10, 4}, {25, 10, 4}});
        byte[] box = sheet(0x305030, 12, 12, new int[][] {{0, 280, 150, -140, 0}, {1, 282, 22}, {5, 294, 150}},
                6, new int[0][]);
        return PackWriter.pack(title, hud, new byte[0], box, new byte[0], box);
    }

    /**
     * "/8": entry 0 the hero's sheet, one frame in each of the 19 skin groups; frame 0, which
     * the player shows, 16 by 24 standing on its point.
     */
    static byte[] heroSkin() {
        SpriteWriter writer = new SpriteWriter(0xc0c0c0);
        writer.frame(16, 24, -8, -24, 0);
        for (int group = 1; group < 19; group++) {
            writer.frame(8, 8, -4, -8, group);
        }
        // The actions the code sets (0 to 18, 18 while the player talks) all show frame 0.
        for (int action = 0; action < 19; action++) {
            writer.animation(0, 4);
        }
        return writer.toBytes();
    }

    /**
     * A blank sheet in ink: frame i is {i, width, height, offsetX, offsetY} from sizes (offset
     * 0, 0 when left out) or width by height centred; animation a shows frame a (frame 0 past the
     * last frame) for 4 game frames, or {a, frame, duration, ...} from steps.
     */
    static byte[] sheet(int ink, int width, int height, int[][] sizes, int animationCount, int[][] steps) {
        SpriteWriter writer = new SpriteWriter(ink);
        int frames = 0;
        for (int[] size : sizes) {
            frames = Math.max(frames, size[0] + 1);
        }
        frames = Math.max(frames, width > 0 ? animationCount : 0);
        for (int f = 0; f < frames; f++) {
            int[] size = {f, width, height, -width / 2, -height / 2};
            for (int[] listed : sizes) {
                if (listed[0] == f) {
                    size = listed.length > 3 ? listed : new int[] {f, listed[1], listed[2], 0, 0};
                }
            }
            writer.frame(size[1], size[2], size[3], size[4]);
        }
        for (int a = 0; a < animationCount; a++) {
            int[] pairs = {a < frames ? a : 0, 4};
            for (int[] listed : steps) {
                if (listed[0] == a) {
                    pairs = Arrays.copyOfRange(listed, 1, listed.length);
                }
            }
            writer.animation(pairs);
        }
        return writer.toBytes();
    }

    /**
     * "/5" entry 1: the 16 by 16 icon beside the games portal entry of the main menu, as a PNG.
     */
    static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, 0x40c040);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void write(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
