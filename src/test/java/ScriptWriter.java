import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a level's scenes ("/11".."/18" entry 1, "/19" entry 1) as GameScreen.loadLayers reads
 * them (little-endian): u8 scene count; per scene s16 id, u8 track count, s16 (not read); per
 * track u8 kind (1 camera, 2 object, 3 value), u8 flags (bit 0: move between keys), s16 object
 * id for kind 2 or s16 value for kind 3, s16 key count; per key s16 time, u8 command count, then
 * each command: u8 opcode and its operands, as runScript reads them.
 * <pre>
 * byte[] scenes = new ScriptWriter()
 *         .scene(100).track(0, 0)
 *         .key(0).op(109).s16(2000)        // the area banner, level text 0
 *         .key(40)                         // the scene ends at tick 40
 *         .toBytes();
 * </pre>
 */
public final class ScriptWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<List<List<byte[]>>> scenes = new ArrayList<List<List<byte[]>>>();
    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<List<byte[]>> heads = new ArrayList<List<byte[]>>();
    private List<byte[]> keys;
    private ByteArrayOutputStream key;

    public ScriptWriter scene(int id) {
        ids.add(id);
        scenes.add(new ArrayList<List<byte[]>>());
        heads.add(new ArrayList<byte[]>());
        return this;
    }

    /** A track of kind 0 (idle) or 1 (camera). */
    public ScriptWriter track(int kind, int flags) {
        return track(kind, flags, -1);
    }

    /** A track of kind 2 (the object of that id) or 3 (a value), or any other with value -1. */
    public ScriptWriter track(int kind, int flags, int value) {
        closeKey();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(kind);
        head.write(flags);
        if (kind == 2 || kind == 3) {
            put(head, value, 2);
        }
        heads.get(heads.size() - 1).add(head.toByteArray());
        scenes.get(scenes.size() - 1).add(keys = new ArrayList<byte[]>());
        return this;
    }

    /** A key at the given tick; the commands after it until the next key belong to it. */
    public ScriptWriter key(int time) {
        closeKey();
        key = new ByteArrayOutputStream();
        put(key, time, 2);
        key.write(0);
        return this;
    }

    /** A command; its operands follow with u8, s16 and s32. */
    public ScriptWriter op(int opcode) {
        byte[] bytes = key.toByteArray();
        bytes[2]++;
        key.reset();
        key.write(bytes, 0, bytes.length);
        key.write(opcode);
        return this;
    }

    public ScriptWriter u8(int value) {
        key.write(value);
        return this;
    }

    public ScriptWriter s16(int value) {
        put(key, value, 2);
        return this;
    }

    public ScriptWriter s32(int value) {
        put(key, value, 4);
        return this;
    }

    public byte[] toBytes() {
        closeKey();
        out.reset();
        out.write(scenes.size());
        for (int s = 0; s < scenes.size(); s++) {
            put(out, ids.get(s), 2);
            out.write(scenes.get(s).size());
            put(out, 0, 2);
            for (int t = 0; t < scenes.get(s).size(); t++) {
                byte[] head = heads.get(s).get(t);
                out.write(head, 0, head.length);
                List<byte[]> track = scenes.get(s).get(t);
                put(out, track.size(), 2);
                for (byte[] bytes : track) {
                    out.write(bytes, 0, bytes.length);
                }
            }
        }
        return out.toByteArray();
    }

    private void closeKey() {
        if (key != null) {
            keys.add(key.toByteArray());
            key = null;
        }
    }

    private static void put(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
