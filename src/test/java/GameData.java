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
        // Frame 3 of the crates is their look in level 4's area 1, linked over the others.
        actors[3] = sheet(0x806040, 0, 0, new int[][] {{0, 20, 20, -10, -20}, {3, 20, 20, -10, -20}}, 1,
                new int[0][]);
        actors[4] = sheet(0x402010, 0, 0, new int[][] {{0, 40, 80, -20, -80}}, 1, new int[0][]);
        actors[5] = sheet(0xe0a0e0, 0, 0, new int[][] {{0, 14, 22, -7, -22}}, 1, new int[0][]);
        actors[6] = sheet(0xe0e000, 0, 0, new int[][] {{0, 16, 16, -8, -16}}, 1, new int[0][]);
        // 7 the enemies, 8 the companion and the vehicles.
        actors[7] = sheet(0xe02020, 0, 0, new int[][] {{0, 16, 24, -8, -24}}, 1, new int[0][]);
        actors[8] = sheet(0x2040e0, 0, 0, new int[][] {{0, 24, 16, -12, -16}}, 1, new int[0][]);
        actors[9] = sheet(0x808080, 8, 8, new int[0][], 1, new int[0][]);
        // 2 the shop's variants, in three palettes (its stall and the preview, animations 8,
        // 16 and 24); 14 the stalls and pickups, 15 the travel stall, the sign and the place.
        SpriteWriter variants = new SpriteWriter(0xc02020, 0x20c020, 0x2020c0);
        variants.frame(20, 20, -10, -20);
        for (int a = 0; a < 25; a++) {
            variants.animation(0, 4);
        }
        actors[2] = variants.toBytes();
        actors[14] = sheet(0xd08020, 0, 0, new int[][] {{0, 20, 20, -10, -20}}, 1, new int[0][]);
        actors[15] = sheet(0x2080d0, 0, 0, new int[][] {{0, 12, 20, -6, -20}}, 1, new int[0][]);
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
        // The alert blip (type 8) and the hit marker (37) from the effects' sheet; the aiming
        // cursor (12, value 11 = 5) and its figures (18, value 5 = 0, 1, 3, 4); the random
        // encounter (20, value 15 = 2) and the vehicle or fresh companion (5, value 4 = 1).
        templates.add(8, 200, 0, 0, 0, 0, 0, 10, 10).add(37, 201, 0, 0, 0, 0, 0, 6, 6);
        templates.add(12, 202, 0, 0, 9, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 5);
        templates.add(18, 203, 0, 0, 9, 0, 0, 8, 8, 0).add(18, 204, 0, 0, 9, 0, 0, 8, 8, 1)
                .add(18, 205, 0, 0, 9, 0, 0, 8, 8, 3).add(18, 206, 0, 0, 9, 0, 0, 8, 8, 4);
        templates.add(20, 207, 0, 0, 7, 0, 2, 5, 0, 60, 0, 0, 0, 80, 0, 0, 100, 1, 0, 2, 1);
        templates.add(5, 208, 0, 0, VEHICLE);
        // The shop's units 2 to 5 (type 100, keyed on value 1): attack (value 2), health (5, of
        // 16) and accuracy (9).
        for (int u = 2; u < 6; u++) {
            templates.add(100, 430 + u, 0, 0, -1, u, 20 * u, 0, 0, 2 + 2 * u, 0, 0, 0, 40 + 10 * u);
        }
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
     * "/2n" its map; "/29" the tilesets (entry 0 for levels 0 and 4, with a set for level 4's
     * area 1, entry 2 for level 1),
     * "/30" entry n its minimap, "/31" the two tables every level loads.
     * <p>
     * A map is cols by rows tiles: tile 0 floor, tile 1 wall (blocked: low attribute nibble 1),
     * walls round the edge and a block of four at tiles 9 and 10. The objects, in every level:
     * the area over the whole map (type 4, id 1: its scene plays as the level starts), the player
     * (type 2, drawn from "/8") at 100, 100 with health 100, hits of 16 (24 at the strong hit,
     * one in four) and companion 202, two crates (type 1, sprite 3,
     * solid), a character to talk to (type 7, id 5: the action key plays its scene), two targets
     * of the objective (type 7, ids 6 and 7, sprite 6) that the HUD's arrows point at, the point
     * the level is entered at (id 8), a mark in the wall (id 9) that shows the effects' sheet, the exit (type 14, id 20, at the right edge: its scene
     * loads the next level, or ends the game in level 4) beside its door (id 21, sprite 4), and the objective (item 60: reach
     * 3, its HUD counter with the icon of target 6) and one more target class (item 61).
     * Level 0 also has a strip (type 14, id 22) whose scene changes the area, lets the player
     * call the companion (op 153 in scene 1) and has combat's objects.
     */
    static void levels(File dir) throws IOException {
        boolean[][] inked = new boolean[20][40];
        for (int y = 0; y < 20; y++) {
            for (int x = 20; x < 40; x++) {
                inked[y][x] = true;
            }
        }
        byte[] green = MapWriter.tileset(40, 20, 0xff4a7a30, 0xff707070, inked, 2);
        byte[] sand = MapWriter.tileset(40, 20, 0xffb09050, 0xff707070, inked, 1);
        write(dir, "29", PackWriter.pack(green, new byte[0], sand));
        byte[][] minimaps = new byte[8][];
        for (int i = 0; i < 8; i++) {
            minimaps[i] = sheet(0x204060, 0, 0, new int[][] {{0, 64, 64}}, 1, new int[0][]);
        }
        write(dir, "30", PackWriter.pack(minimaps));
        write(dir, "31", PackWriter.pack(PackWriter.ints(0), PackWriter.ints(0)));
        level(dir, 0, 80, 60, 1, true);
        level(dir, 1, 60, 50, 4, false);
        level(dir, 4, 70, 45, -1, false);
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
                .add(2, 2, 100, 100, -1, 0, 16, 17, 24, 100, 0, 202, 0, 100, 25, 0, 150, 0, 0, 0)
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
        // (op 128), or in level 4 the end of the game (op 151). Scene 22: area 1 (op 141).
        ScriptWriter scenes = new ScriptWriter()
                .scene(1).track(1, 0).key(0)
                .track(0, 0).key(0).op(105).u8(1).s16(60).op(105).u8(3).s16(61)
                .op(153).u8(n == 0 ? 1 : 0)
                .track(2, 0, 6).key(0).op(207).s16(60).op(209).u8(16).u8(1)
                .track(2, 0, 7).key(0).op(207).s16(61).op(209).u8(16).u8(1)
                .scene(5).track(0, 0).key(0).op(102).s16(2003).s16(2002).u8(1)
                .scene(20).track(0, 0).key(0);
        if (next < 0) {
            scenes.op(151);
        } else {
            scenes.op(128).u8(next).s16(8);
        }
        if (strip) {
            objects.add(14, 22, width / 2, 20, 40, height - 40);
            scenes.scene(22).track(0, 0).key(0).op(141).u8(1);
        }
        if (n == 0) {
            combat(objects, scenes);
            missions(objects, scenes);
            talk(objects, scenes);
        }
        mapShopTravel(n, objects, scenes);
        write(dir, String.valueOf(11 + n), PackWriter.pack(objects.toBytes(), scenes.toBytes()));
    }

    /** The values of a vehicle or companion (type 5): sprite 8, kind 1, speed 4. */
    static final int[] VEHICLE = {8, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 1, 0, 4, 0, 0, 0, 0, 0, 0};

    /**
     * Level 0's fights and mini-games. The companion (id 202, the player's value 7) waits at
     * 450, 550; the action key away from any actor calls it, beside it gets on it, on it gets
     * off. Walking into the fight zone (type 14, id 203, the lower left) switches on random
     * encounters (op 152), which appear at the spawn point (type 3, id 204), and the combo
     * from step 0 (ops 142 and 144). In the zone two enemies (type 20, team 1, sprite 7): 201
     * with health 100 and 209 with 300; both hit 2 to 4 at 80 percent. The action key at the
     * stand (id 206, top left, where the camera rests at 0, 0) starts the aiming item 205 (kind
     * 18, its target the enemy 201) in slot 0 and opens the aiming round (ops 105, 132); at the
     * post (id 208) it starts the timed item 207 in slot 2 and the timer (ops 105, 122).
     */
    static void combat(ObjectWriter objects, ScriptWriter scenes) {
        int[] enemy = {7, 0, 2, 5, 0, 100, 0, 0, 0, 80, 0, 2002, 100, 1, 0, 0, 1};
        objects.add(20, 201, 300, 1000, enemy).add(5, 202, 450, 550, VEHICLE)
                .add(14, 203, 60, 860, 700, 280).add(3, 204, 100, 1120, -1)
                .add(50, 205, 0, 0, item(18, 0, 0, 201)).add(7, 206, 40, 40, 9, 0, 0, 0, 0, 10)
                .add(50, 207, 0, 0, item(1, 0, 0, 0)).add(7, 208, 500, 300, 9, 0, 0, 0, 0, 10);
        enemy[5] = 300;
        objects.add(20, 209, 600, 1000, enemy);
        scenes.scene(203).track(0, 0).key(0).op(152).u8(1).op(142).u8(1).op(144).u8(0)
                .scene(206).track(0, 0).key(0).op(105).u8(0).s16(205).op(132).u8(0)
                .scene(208).track(0, 0).key(0).op(105).u8(2).s16(207).op(122).u8(1);
    }

    /**
     * The map view, the shop and travel. In every level a pickup of $1000 (type 33, id 404). In
     * level 0 a sign (id 405) whose scene marks a place (op 134: object 403, whose scene 420 shows
     * it in the map view, op 101 overlay 17, camera 340, 380; the action key at the place plays
     * scene 403, whose op 134 with scene 0 ends the mark, and scene 0, which the map list then
     * plays for the place, gives the camera back to the player), and the shop's stalls (type 30,
     * value 4 kind 20, value 1 the mode): 400, and 401 whose three variants play scenes 410 to
     * 412 (value 6), each the variant's name in a dialogue. In levels 1 and 4 the travel stall
     * (kind 23, id 402). Travel waits until no task is held: the stall's scene gives up the
     * level's (op 135 then 136, items 60 and 61).
     */
    static void mapShopTravel(int n, ObjectWriter objects, ScriptWriter scenes) {
        objects.add(33, 404, 140, 380, 14, 0, 0, 20, 20, 1000);
        if (n == 0) {
            objects.add(7, 405, 50, 170, 15, 0, 0, 12, 20)
                    .add(7, 403, 500, 500, 15, 0, 0, 12, 20)
                    .add(30, 400, 50, 240, 14, 0, 0, 20, 20)
                    .add(30, 401, 50, 310, 2, 1, 0, 20, 20, 0, 410);
            scenes.scene(405).track(0, 0).key(0).op(134).u8(0).s16(420).s16(403)
                    .scene(403).track(0, 0).key(0).op(134).u8(0).s16(0).s16(0)
                    .scene(0).track(1, 0).key(0)
                    .scene(420).track(1, 0).key(0).track(0, 0).key(0).op(101).u8(17).s16(340).s16(380);
            for (int v = 0; v < 3; v++) {
                scenes.scene(410 + v).track(0, 0).key(0).op(102).s16(159 + v).s16(2002).u8(1);
            }
        } else {
            objects.add(30, 402, 50, 240, 15, 0, 0, 20, 23);
            scenes.scene(402).track(0, 0).key(0).op(135).s16(0).s16(60).u8(0).op(136).s16(0).s16(0)
                    .op(135).s16(0).s16(61).u8(0).op(136).s16(0).s16(0);
        }
    }

    /**
     * Level 0's mission, near 1000, 1000: a character hands it out (id 300), another takes the
     * report (301), two targets of another team (302, 303, health 1), a coin of 25 (304), a
     * collectible of kind 7 with a goal of 3 (305) and the mission (item 350: kind 4, bonus 250,
     * entry object 300, 2 targets, the counter with the icon of 302).
     * Scene 300: the objective (op 133), the mission listed and in slot 0 (ops 104, 105), the
     * character out of play for good (ops 106, 107), the level saved (op 126), both targets
     * given to the mission (op 207). Scene 301: a message (op 110), whose end pays what is
     * pending; then the money checkpoint (op 150) and the score splash (op 140).
     */
    static void missions(ObjectWriter objects, ScriptWriter scenes) {
        int[] mission = item(4, 2, 0, 302);
        mission[2] = 250;
        mission[5] = 300;
        objects.add(7, 300, 1000, 1000, 5, 0, 0, 0, 0, 10)
                .add(7, 301, 1000, 1080, 5, 0, 0, 0, 0, 10)
                .add(3, 302, 1100, 1000, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)
                .add(3, 303, 1100, 1080, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)
                .add(33, 304, 900, 1000, 3, 0, 0, 0, 0, 25)
                .add(35, 305, 900, 1120, 3, 0, 0, 0, 7, 3)
                .add(50, 350, 0, 0, mission);
        scenes.scene(300).track(0, 0).key(0).op(133).s16(2001).op(104).s16(350).u8(0).op(105).u8(0).s16(350)
                .op(106).s16(300).u8(1).op(107).s16(300).u8(1).op(126)
                .track(2, 0, 302).key(0).op(207).s16(350)
                .track(2, 0, 303).key(0).op(207).s16(350)
                .scene(301).track(0, 0).key(0).op(110).s16(2004)
                .key(100).op(150).u8(0).op(140).s16(2008).u8(1).u8(5);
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
     * "/4": 0 the logo, 4 the interface sheet (337 frames, 139 animations), 17 the map view, 22
     * the panel behind the hovered main menu entry, the others 32 frames and 32 animations.
     */
    static byte[] interfaceSprites() {
        byte[][] entries = new byte[23][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = sheet(0x40a0a0, 12, 12, new int[0][], 32, new int[0][]);
        }
        entries[0] = sheet(0xd0a040, 200, 60, new int[0][], 1, new int[0][]);
        entries[4] = sheet(0x40a0a0, 12, 12, new int[][] {{336, 12, 12}}, 139, new int[0][]);
        // 9 the aiming target: frame 0 60 by 60 round its one point (a shot there is on target),
        // frames 1-31 12 by 12.
        SpriteWriter target = new SpriteWriter(0xc03030);
        target.frame(60, 60, -30, -30, 0, 0, 0);
        for (int f = 1; f < 32; f++) {
            target.frame(12, 12, -6, -6);
        }
        for (int a = 0; a < 32; a++) {
            target.animation(a, 4);
        }
        entries[9] = target.toBytes();
        // 17 frame 1: the map view's picture, the whole screen.
        entries[17] = sheet(0x607040, 12, 12, new int[][] {{1, 320, 240, 0, 0}}, 32, new int[0][]);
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
