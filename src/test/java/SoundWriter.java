/**
 * Builds the sound packs as Layer reads them: "/28" has one entry per sound slot (slot i is sound
 * id i, 60 slots), "/1" the slots 0 and 1 that GameBase.loadSoundPack("/1", 0, 1) loads before
 * the others. Each entry is a whole sound file; Layer takes one starting with "MThd" as MIDI
 * and anything else as WAV. The placeholders are silent MIDI files.
 */
public final class SoundWriter {

    private SoundWriter() {
    }

    /**
     * A MIDI file (format 0, one track, 96 ticks a beat) holding only an end of track after one
     * beat: half a second of silence at the default tempo.
     */
    public static byte[] silentMidi() {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0,
        };
    }

    /**
     * A pack of count silent sounds.
     */
    public static byte[] silentPack(int count) {
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            entries[i] = silentMidi();
        }
        return PackWriter.pack(entries);
    }
}
