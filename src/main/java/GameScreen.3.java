import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameBase implements Callback {
   static int[] levelCounts = new int[4];
   private static int musicEnabled = 0;
   private static int frameCounter = 0;
   static int level = 0;
   static int lastState = -1;
   public static TextRenderer[] fonts = new TextRenderer[2];
   public static TextRenderer[][] spriteBanks;
   private static boolean[][] dirtyFlags;
   public static Layer2[] sprites;
   private static Tile[] bgSprites;
   private static Layer2[] fieldTiles;
   public static Actor[] actorsB;
   private static Vector pendingEvents;
   private static Layer2[] itemsList;
   public static Layer2[] bgLayers;
   public static Vector messages;
   static CountdownTimer player;
   static int selectedIndex;
   static int coins;
   private static Layer currentMap;
   private static Vector actorVector;
   private static Vector actorsE;
   private static Vector actorsF;
   private static Vector actorsI;
   private static Vector actorsJ;
   private static Actor currentUnit;
   static boolean autoSave2;
   static boolean hardMode;
   static boolean fastMode;
   static int dialogIndex;
   static int chosenIndex;
   private static int lastIndex;
   private static int lastSelected;
   private static int pendingEventId;
   static int checkpoint;
   private static int bankIndex;
   private static Layer2 swapTemp;
   static Layer backgroundMap;
   private static boolean flagH;
   private static boolean flagI;
   private static byte[] saveBuffer;
   private static boolean flagJ;
   private static int bonus;
   private static int lives;
   private static ByteStream bitWriter;
   private static int[][] gridCells;
   private static Image[] cachedImages;
   private static int cacheIndex;
   private static String titleText;
   private static short[] revealSteps;
   private static int activeTextIndex;
   private static int lineWidth;
   private static int columnCount2;
   private static int revealTo;
   private static int lineSpacing;
   private static int revealTotal;
   private static boolean isFadeIn;
   private static int revealTicks;
   private static boolean dialogOpen;
   private static int revealCharCount;
   private static char[] charBuffer;
   private static byte[] resourceFlags;
   private static boolean hasReward;
   private static boolean flagN;
   private static int blinkTimer;
   static int currentState;
   private static boolean dirtyFlag;
   private static byte[] recordBuffer;
   private static ByteStream recordWriter;
   static int currentScreen;
   private static int slotCount;
   static byte[] bonusValues;
   private static int bonusA;
   private static int bonusB;
   private static byte[] slotGroups;

   /**
    * Sums the durations of every frame in the given animation; a null font counts as 0.
    */
   static int getFrameCount(TextRenderer font, int frame) {
      if (font == null) {
         return 0;
      }

      int count = 0;
      int frames = font.getFrameTotal(frame);

      for (int i = 0; i < frames; i++) {
         count += font.getFrameDuration(frame, i);
      }

      return count;
   }

   /**
    * Each round adds start to a running value and then lowers start by 1200, until the value is no
    * longer positive. The result is the round count plus one. Example: limit 1000, start -500
    * gives 500, then -1200, so 3. A limit of 0 or less returns 1.
    */
   static int countRounds(int limit, int start, int step) {
      int rounds = 1;

      for (int i = limit; i > 0; rounds++) {
         i += start;
         start -= 1200;
      }

      return rounds;
   }

   /**
    * Orders the range so that elements for which isFartherThan holds come first. It recurses on
    * the left part and loops on the right part. swapTemp is a shared static, so two sorts must
    * never run at once.
    */
   private static void quickSort(Layer2[] array, int start, int end) {
      int right;
      for (int left = start; left < end; left = right + 1) {
         right = left;

         for (int i = left + 1; i <= end; i++) {
            // Moves elements farther than the pivot at array[left] in front of it. The final swap
            // below puts the pivot at the boundary.
            if (isFartherThan(array[i], array[left])) {
               swapTemp = array[++right];
               array[right] = array[i];
               array[i] = swapTemp;
            }
         }

         swapTemp = array[right];
         array[right] = array[left];
         array[left] = swapTemp;
         quickSort(array, left, right - 1);
      }
   }

   /**
    * Each accessor first moves the shared stream to an absolute offset in saveBuffer, so calls can
    * come in any order. Reads are cast back to signed values, so -1 stored as a byte or short
    * reads back as -1.
    */
   private static byte readByteAt(int position) {
      bitWriter.position = position;
      return (byte)bitWriter.readUnsignedByte();
   }

   private static short readShortAt(int position) {
      bitWriter.position = position;
      return (short)bitWriter.readInt(2);
   }

   private static int readIntAt(int position) {
      bitWriter.position = position;
      return bitWriter.readInt(4);
   }

   private static void writeByteAt(int position, byte value) {
      bitWriter.position = position;
      bitWriter.writeByte(value);
   }

   private static void writeShortAt(int position, short value) {
      bitWriter.position = position;
      bitWriter.writeInt(value, 2);
   }

   private static void writeIntAt(int position, int value) {
      bitWriter.position = position;
      bitWriter.writeInt(value, 4);
   }

   /**
    * Writes the elements row by row with no length header. The reader must know the dimensions,
    * and any other object type writes nothing.
    */
   private static void writeArrayAt(int position, Object array) {
      if (array != null) {
         bitWriter.position = position;
         if (array instanceof byte[]) {
            byte[] bytes = (byte[])((byte[])array);

            for (int i = 0; i < bytes.length; i++) {
               bitWriter.writeByte(bytes[i]);
            }
         } else if (array instanceof short[]) {
            short[] shorts = (short[])((short[])array);

            for (int i = 0; i < shorts.length; i++) {
               bitWriter.writeInt(shorts[i], 2);
            }
         } else if (array instanceof int[]) {
            int[] ints = (int[])((int[])array);

            for (int i = 0; i < ints.length; i++) {
               bitWriter.writeInt(ints[i], 4);
            }
         } else if (array instanceof byte[][]) {
            byte[][] bytes = (byte[][])((byte[][])array);

            for (int i = 0; i < bytes.length; i++) {
               for (int j = 0; j < bytes[i].length; j++) {
                  bitWriter.writeByte(bytes[i][j]);
               }
            }
         } else if (array instanceof short[][]) {
            short[][] shorts = (short[][])((short[][])array);

            for (int i = 0; i < shorts.length; i++) {
               for (int j = 0; j < shorts[i].length; j++) {
                  bitWriter.writeInt(shorts[i][j], 2);
               }
            }
         } else if (array instanceof int[][]) {
            int[][] ints = (int[][])((int[][])array);

            for (int ix = 0; ix < ints.length; ix++) {
               for (int jx = 0; jx < ints[ix].length; jx++) {
                  bitWriter.writeInt(ints[ix][jx], 4);
               }
            }
         }
      }
   }

   /**
    * Mode 0..2 reads a flat byte, short or int array of x elements. Mode 3..5 reads an x by index
    * array of the same types. Any other mode returns null.
    */
   private static Object readArrayAt(int byteOffset, int mode, int x, int index) {
      bitWriter.position = byteOffset;
      switch (mode) {
         case 0: {
            byte[] bytes = new byte[x];

            for (int i = 0; i < bytes.length; i++) {
               bytes[i] = (byte)bitWriter.readUnsignedByte();
            }

            return bytes;
         }
         case 1: {
            short[] shorts = new short[x];

            for (int i = 0; i < shorts.length; i++) {
               shorts[i] = (short)bitWriter.readInt(2);
            }

            return shorts;
         }
         case 2: {
            int[] ints = new int[x];

            for (int i = 0; i < ints.length; i++) {
               ints[i] = bitWriter.readInt(4);
            }

            return ints;
         }
         case 3: {
            byte[][] bytes = new byte[x][index];

            for (int i = 0; i < bytes.length; i++) {
               for (int j = 0; j < bytes[i].length; j++) {
                  bytes[i][j] = (byte)bitWriter.readUnsignedByte();
               }
            }

            return bytes;
         }
         case 4: {
            short[][] shorts = new short[x][index];

            for (int i = 0; i < shorts.length; i++) {
               for (int j = 0; j < shorts[i].length; j++) {
                  shorts[i][j] = (short)bitWriter.readInt(2);
               }
            }

            return shorts;
         }
         case 5: {
            int[][] ints = new int[x][index];

            for (int ix = 0; ix < ints.length; ix++) {
               for (int jx = 0; jx < ints[ix].length; jx++) {
                  ints[ix][jx] = bitWriter.readInt(4);
               }
            }

            return ints;
         }
         default:
            return null;
      }
   }

   /**
    * Save layout offsets: 0/1 lock flags, 2 lives, 7 music, 8 autoSave2, 9 frameCounter, 11 level,
    * 12 bonus, 13 bankIndex, 14 checkpoint (int), 18.. bonusValues, 38 and 42 ints, 46..53 cleared
    * bytes, 56 guide actor values, 100 event queue, 102 player table, 140..151 shorts and flags.
    */
   private static void resetDefaults(boolean full) {
      saveBuffer[3] = 1;
      saveBuffer[4] = 1;
      if (full) {
         saveBuffer[7] = 1;
         musicEnabled = 1;
         saveBuffer[9] = 0;
         frameCounter = 0;
         saveBuffer[14] = 0;
         CountdownTimer.messageCount = 0;
         saveBuffer[38] = 0;
         bonusA = 0;
         saveBuffer[42] = 0;
         bonusB = 0;

         for (int i = 0; i < bonusValues.length; i++) {
            bonusValues[i] = saveBuffer[i + 18] = 0;
         }
      }

      autoSave2 = true;
      saveBuffer[8] = 1;
      saveBuffer[11] = -1;
      level = -1;
      bankIndex = 0;
      saveBuffer[10] = 1;
      bonus = 0;
      chosenIndex = -1;
      lastIndex = -1;
      lastSelected = -1;
      pendingEventId = -1;
      // Writes the -1 indices to offsets 143..150 without touching the record store.
      storeShortSettings(false);
      writeByteAt(13, (byte)bankIndex);

      for (int i = 0; i < 8; i++) {
         writeByteAt(i + 46, (byte)0);
      }

      // 22 shorts zero bytes 56..99, the block the guide actor's values are saved into.
      writeArrayAt(56, new short[22]);
      CountdownTimer.eventQueueData = Assets.loadTable(0);
      // The player table starts at 102, so the event queue data here has two bytes of room.
      writeArrayAt(100, CountdownTimer.eventQueueData);
      CountdownTimer.playerTable = new short[9][2];
      writeArrayAt(102, CountdownTimer.playerTable);
      writeShortAt(140, (short)0);
      writeByteAt(142, (byte)0);
      writeIntAt(14, 0);
      writeIntAt(38, 0);
      writeIntAt(42, 0);
      writeShortAt(151, (short)-1);
   }

   private static void saveSettings() {
      // Values are cast to byte, so anything above 127 reads back negative.
      writeByteAt(2, (byte)lives);
      writeByteAt(7, (byte)musicEnabled);
      writeByteAt(9, (byte)frameCounter);
      writeByteAt(11, (byte)level);
      writeByteAt(12, (byte)bonus);
      writeByteAt(8, (byte)(autoSave2 ? 1 : 0));
   }

   /**
    * Both streams are created here, so this must run before any readXAt or writeXAt helper. With
    * slot true it only loads record 2 + level into recordBuffer and leaves the settings unparsed.
    */
   private static void loadRecords(boolean slot) {
      if (bitWriter == null) {
         bitWriter = new ByteStream(saveBuffer);
      }

      if (recordWriter == null) {
         recordWriter = new ByteStream(recordBuffer);
      }

      try {
         RecordStore store = RecordStore.openRecordStore("WWG", true);
         if (store.getNumRecords() > 0) {
            flagJ = false;
            if (slot) {
               store.getRecord(2 + level, recordBuffer, 0);
            } else {
               store.getRecord(1, saveBuffer, 0);
               flagJ = false;
            }
         } else {
            resetDefaults(true);
            store.addRecord(saveBuffer, 0, saveBuffer.length);
         }

         store.closeRecordStore();
         if (slot) {
            return;
         }

         lives = readByteAt(2);
         musicEnabled = readByteAt(7);
         frameCounter = readByteAt(9);
         level = readByteAt(11);
         bankIndex = readByteAt(13);
         bonus = readByteAt(12);
         autoSave2 = readByteAt(8) == 1;
         chosenIndex = readShortAt(143);
         lastIndex = readShortAt(145);
         lastSelected = readShortAt(147);
         pendingEventId = readShortAt(149);
         // The level to resume prefers lastSelected, then lastIndex, and falls back to the stored
         // level byte.
         if (lastSelected == -1) {
            if (lastIndex != -1) {
               level = lastIndex;
            }
         } else {
            level = lastSelected;
         }
      } catch (Exception e) {
         flagJ = true;
         resetDefaults(true);
      }
   }

   /**
    * Settings and game state go into saveBuffer first, and only then is record 1 written.
    */
   private static void saveAll() {
      saveSettings();
      restoreFromState();
      writeRecordStore(true);
   }

   private static void storeShortSettings(boolean write) {
      writeShortAt(143, (short)chosenIndex);
      writeShortAt(145, (short)lastIndex);
      writeShortAt(147, (short)lastSelected);
      writeShortAt(149, (short)pendingEventId);
      if (write) {
         writeRecordStore(true);
      }
   }

   /**
    * Record 1 is always overwritten. With it false, copies of saveBuffer are appended until record
    * id 2 + level exists. Only the bytes recordWriter has reached are then written there. Store
    * errors are ignored.
    */
   private static void writeRecordStore(boolean it) {
      try {
         RecordStore store = RecordStore.openRecordStore("WWG", true);
         int numRecords = store.getNumRecords();
         int slot = 2 + level;
         store.setRecord(1, saveBuffer, 0, saveBuffer.length);
         if (!it) {
            for (int i = numRecords; i < slot; i++) {
               store.addRecord(saveBuffer, 0, saveBuffer.length);
            }

            store.setRecord(slot, recordBuffer, 0, recordWriter.position);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   private static void resetAndSave(boolean slot) {
      resetDefaults(true);
      saveSettings();
      writeRecordStore(false);
   }

   static void restoreFromState() {
      if (player == null) {
         return;
      }

      if (CountdownTimer.guideActor == null) {
         CountdownTimer.guideActor = (Actor)getSpriteAt(player.values[7]);
      }

      if (CountdownTimer.guideActor != null) {
         // Element 17 is saved as 0 and put back right after, so the live actor keeps its value.
         short layerOrder = CountdownTimer.guideActor.values[17];
         CountdownTimer.guideActor.values[17] = 0;
         writeArrayAt(56, CountdownTimer.guideActor.values);
         CountdownTimer.guideActor.values[17] = layerOrder;
      }

      CountdownTimer.eventQueueData = (short[])player.values[5];
      writeArrayAt(100, CountdownTimer.eventQueueData);
      // Created on demand so that all 36 bytes at offset 102 are always written.
      if (player.savedTable == null) {
         player.savedTable = new short[9][2];
      }

      writeArrayAt(102, player.savedTable);
      writeByteAt(142, (byte)(hardMode ? 1 : 0));
      writeShortAt(140, (short)(fastMode ? 1 : 0));
      writeIntAt(14, checkpoint);
      writeIntAt(38, bonusA);
      writeIntAt(42, bonusB);
      writeShortAt(151, (short)Assets.lastSeed);

      // Only slotCount entries are saved, while resetDefaults clears all of bonusValues.
      for (int i = 0; i < slotCount; i++) {
         writeByteAt(i + 18, bonusValues[i]);
      }
   }

   /**
    * In dirtyFlag mode the color becomes a cached 32x32 RGB tile. gridCells[i][1] holds a slot's
    * color and gridCells[i][0] its remaining lifetime. A lifetime of 0 marks the slot as free.
    * createRGBImage is asked to process alpha, so the color's top byte is its opacity.
    */
   private static void setBackgroundColor(int color) {
      if (dirtyFlag) {
         if (cacheIndex == -1) {
            cachedImages = new Image[4];
            gridCells = new int[4][2];
            cacheIndex = 0;
         }

         // reuse a cached 32x32 tile of this color, or pick a free/last slot
         for (cacheIndex = 0; cacheIndex < gridCells.length && gridCells[cacheIndex][1] != color && cacheIndex != gridCells.length - 1 && gridCells[cacheIndex][0] != 0; cacheIndex++) {
         }

         if (gridCells[cacheIndex][1] != color || cachedImages[cacheIndex] == null) {
            // 32 * 32 = 1024 pixels.
            int[] pixels = new int[1024];

            for (int i = 0; i < pixels.length; i++) {
               pixels[i] = color;
            }

            cachedImages[cacheIndex] = Image.createRGBImage(pixels, 32, 32, true);
            gridCells[cacheIndex][1] = color;
         }

         // Keeps this tile alive for 4 drawSprite calls before its slot may be reused.
         gridCells[cacheIndex][0] = 4;
      } else {
         screen.setColor(color);
      }
   }

   /**
    * Uses the tile chosen by the last setBackgroundColor call. Example: width 100 draws 4 tiles
    * (128 px), clipped to the 100 px rectangle. Negative sizes draw nothing and age no tiles.
    */
   private static void drawSprite(Graphics g, int x, int y, int width, int height) {
      if (dirtyFlag) {
         if (width < 0 || height < 0) {
            return;
         }

         for (int i = 0; i < gridCells.length; i++) {
            if (gridCells[i][0] > 0) {
               gridCells[i][0]--;
            }
         }

         clipRect(g, x, y, width, height);
         int horizonal = width / 32 + 1;
         int vertical = height / 32 + 1;
         int py = y;

         for (int px = 0; px < vertical; py += 32) {
            int px2 = x;

            for (int i = 0; i < horizonal; px2 += 32) {
               drawImage(g, cachedImages[cacheIndex], px2, py, Graphics.TOP | Graphics.LEFT);
               i++;
            }

            px++;
         }

         resetClip(g);
      } else {
         fillArea(x, y, width, height);
      }
   }

   static void setAnimation(int screenIndex, int animation) {
      fonts[screenIndex].setFrame(animation);
   }

   private static void drawLocalizedText(int screenIndex, int textId, int x, int y, int layout) {
      // Screen 14 wraps text at 100 px. Multi-line text is raised 5 px.
      if (currentScreen == 14) {
         String text = getString(textId);
         short[] data = measureText(fonts[screenIndex], text, 100);
         if (data[0] > 1) {
            y -= 5;
         }

         fonts[screenIndex].drawTextWrapped(screen, text, data, x, y, 0, data[0], layout);
      } else {
         drawString(screenIndex, getString(textId), x, y, layout);
      }
   }

   static void drawString(int screenIndex, String text, int x, int y, int layout) {
      fonts[screenIndex].drawText(screen, text, x, y, layout);
   }

   /**
    * Splits the text into pages of at most maxHeight / lineHeight lines. Example: maxHeight 60 and
    * lineHeight 15 give 4 lines per page. A null string marks the dialog as finished at once.
    */
   private static void beginTextReveal(int page, int textId, int maxWidth, int maxHeight, boolean immediate) {
      activeTextIndex = 0;
      TextRenderer font = fonts[activeTextIndex];
      titleText = getString(textId);
      if (titleText == null) {
         dialogOpen = true;
      } else {
         revealSteps = measureText(font, titleText, maxWidth);
         revealCharCount = maxWidth;
         int lineHeight = font.getCharWidth() + font.getLineHeight();
         columnCount2 = 0;
         lineWidth = Math.min(revealSteps[0], maxHeight / lineHeight);
         revealTo = columnCount2 + lineWidth;
         isFadeIn = immediate;
         // With immediate set, the page is typed out character by character. Otherwise lineSpacing
         // is -1 and the page appears whole.
         if (immediate) {
            computeRevealStep();
         } else {
            lineSpacing = -1;
         }

         dialogOpen = false;
      }
   }

   static void nextMessage() {
      if (!dialogOpen) {
         if (isFadeIn) {
            if (lineSpacing < revealTotal) {
               // Revealed characters grow as revealTicks * 30 / frameDelay. Example: with a
               // frameDelay of 60, 10 ticks reveal 5 characters.
               lineSpacing = Math.min(revealTotal, (++revealTicks * 30) / frameDelay);
            }

            // The first press completes the page. A press on a complete page moves to the next
            // one.
            if (isKeyPressed(11)) {
               queueSound(1, 46, false);
               if (lineSpacing < revealTotal) {
                  lineSpacing = revealTotal;
               } else {
                  advanceReveal();
               }
            }
         } else if (isKeyPressed(11)) {
            advanceReveal();
         }
      }
   }

   private static void advanceReveal() {
      short stopAt = revealSteps[0];
      // After the last line's page, the dialog is closed. Otherwise the next page starts where
      // this one ended.
      if (revealTo >= stopAt) {
         dialogOpen = true;
      } else {
         columnCount2 = revealTo;
         revealTo = Math.min(revealTo + lineWidth, stopAt);
         if (isFadeIn) {
            computeRevealStep();
         }
      }
   }

   private static void computeRevealStep() {
      lineSpacing = 0;
      revealTicks = 0;
      // The page's character count is the end offset of its last line minus that of the line
      // before it.
      revealTotal = getRevealEnd(revealTo) - getRevealEnd(columnCount2);
   }

   private static int getRevealEnd(int i) {
      if (i < 1) {
         return 0;
      }

      return revealSteps[((i - 1) << 1) + 1];
   }

   static boolean isRevealDone() {
      return dialogOpen;
   }

   static void clearTextState() {
      selectedIndex = -1;
      revealSteps = null;
      coins = -1;
   }

   // ids 1000..1999 map to 0..999, ids from 2000 on map past entry 218
   static String getString(int id) {
      int id2 = id;
      if (id >= 1000) {
         if (id < 2000) {
            id2 = id - 1000;
         } else {
            id2 = 218 + id % 1000;
         }
      }

      if (id2 < 0) {
         return null;
      } else {
         String result;
         try {
            result = loadString(id2);
         } catch (Exception e) {
            result = new StringBuffer().append("index ").append(id).toString();
         }

         return result;
      }
   }

   private static boolean isSeparator(char ch) {
      for (int i = 0; i < charBuffer.length; i++) {
         if (ch == charBuffer[i]) {
            return true;
         }
      }

      return false;
   }

   static short[] measureText(TextRenderer font, String text, int maxWidth) {
      String data = text;
      int n = text.length();
      StringBuffer buffer = new StringBuffer(data);

      // A space right before a character listed in charBuffer becomes '%' before layout.
      // charBuffer must be set before any text is measured.
      for (int i = 0; i + 1 < n; i++) {
         if (buffer.charAt(i) == ' ' && isSeparator(buffer.charAt(i + 1))) {
            buffer.setCharAt(i, '%');
         }
      }

      return font.layout(buffer.toString(), maxWidth, 0);
   }

   private static String getFormattedString(int id) {
      return formatString(id, 0);
   }

   /**
    * Returns true once slot i needs no more work. Bits 1 and 4 ask for a load, and bits 2 and 8
    * ask for an unload. A successful load clears bit 1. The load attempt itself still returns
    * false, so the caller checks again. An unload counts as done even if it fails, and other
    * nonzero flags return false.
    */
   private static boolean updateSlot(int i) {
      boolean busy = false;
      if (resourceFlags[i] == 0) {
         return true;
      } else if ((resourceFlags[i] & 5) != 0) {
         if (Layer.isLoaded(i)) {
            return true;
         } else {
            try {
               Layer.load("/28", i);
               resourceFlags[i] &= -2;
            } catch (Exception e) {
            }

            return false;
         }
      } else if ((resourceFlags[i] & 10) != 0) {
         if (!Layer.isLoaded(i)) {
            return true;
         } else {
            try {
               Layer.unload(i);
            } catch (Exception e) {
            }

            return true;
         }
      } else {
         return busy;
      }
   }

   /**
    * slotGroups must be at least as long as resourceFlags. Unload errors are ignored.
    */
   private static void releaseSlots(int group) {
      for (int i = 0; i < resourceFlags.length; i++) {
         if (slotGroups[i] == group && Layer.isLoaded(i)) {
            try {
               Layer.unload(i);
            } catch (Exception e) {
            }
         }
      }
   }

   public static void playChannelOne(int id) {
      queueSound(1, id, false);
   }

   public static void playChannelTwo(int id) {
      queueSound(2, id, false);
   }

   public static void playChannelThree(int id) {
      queueSound(3, id, false);
   }

   public static void playTrack(int track, boolean loop) {
      if (track != -1) {
         queueSound(0, track, loop);
         lastState = track;
      }
   }

   /**
    * Sound only plays while flagN or hasReward is set. The hasReward rules only apply when flagN
    * is false.
    */
   public static void queueSound(int channel, int track, boolean loop) {
      if (flagN || hasReward) {
         if (flagN) {
            // Under flagN, effect channels may only play tracks 45, 46, 47 and 11, and several
            // tracks are swapped for shared ones.
            if (channel != 0 && track != 45 && track != 46 && track != 47 && track != 11) {
               return;
            }

            if (track == 19 || track == 24) {
               track = 14;
            }

            if (track == 4 || track == 3) {
               track = 2;
            }

            if (track == 12 || track == 10 || track == 11 || track == 9) {
               track = 8;
            }
         } else if (hasReward) {
            if (track == 11 || track == 10 || track == 9 || track == 12 || track == 1) {
               loop = false;
            }

            if (track == 8) {
               track = 9;
            }
         }

         // For 10 sounds after any played sound, only tracks 52..54, 43 and 1 get through.
         if (blinkTimer > 0 && (!(track >= 52 && track <= 54 ? true : track == 43) && track != 1)) {
            return;
         }

         blinkTimer = 10;
         if (channel == 0) {
            // Only looping music under flagN with a nonzero track passes 0 instead of 1 as the
            // third play argument.
            if (loop && flagN && track != 0) {
               Layer.play(0, track, 0, 100, 0);
            } else {
               Layer.play(0, track, 1, 100, 0);
            }
         } else {
            Layer.play(0, track, 1, 100, 1);
         }
      }
   }

   public static void setVolume(int volume) {
      Layer.setVolume(volume);
   }

   public static void stopAll() {
      int channel = 0;
      Layer.setVolume(0);
   }

   private static void setLocked(boolean on) {
      flagN = on;
      hasReward = on;
      // Flags are written to bytes 0 and 1 of saveBuffer only. They reach the record store on the
      // next write.
      writeByteAt(1, (byte)(hasReward ? 1 : 0));
      writeByteAt(0, (byte)(flagN ? 1 : 0));
      if (!flagN) {
         int channel = 0;
         Layer.setVolume(0);
      }

      if (!hasReward) {
         int channel = 1;
         Layer.setVolume(1);
         channel = 2;
         Layer.setVolume(2);
         channel = 3;
         Layer.setVolume(3);
      }
   }

   private static void updateMusicChoice() {
      // Runs only in state 19 outside screen 21. Under flagN, a pending player table picks track
      // 1, and a last message with x 9 picks track 2.
      if (19 != currentState || currentScreen == 21) {
         return;
      }

      int choice = -1;
      if (player.pendingTable == null || !flagN) {
         if (messages.size() <= 0 || ((Actor)messages.elementAt(messages.size() - 1)).x != 9 || !flagN) {
            if (currentScreen == 1 || CountdownTimer.blipTime == -1L) {
               return;
            }

            int track;
            switch (level) {
               case 0:
                  track = 19;
                  break;
               case 1:
                  track = 14;
                  break;
               default:
                  track = 24;
            }

            // Without flagN, a level track plays only with hasReward, 7 s after the last blip. It
            // adds 1 plus randomInt(0, 3) and clears blipTime, so each blip triggers at most one
            // track.
            if (!flagN) {
               if (hasReward && System.currentTimeMillis() - CountdownTimer.blipTime >= 7000L && CountdownTimer.blipTime != -1L) {
                  track += 1 + randomInt(0, 3);
                  CountdownTimer.blipTime = -1L;
               } else {
                  track = -1;
               }
            }

            choice = track;
         } else {
            choice = 2;
         }
      } else {
         choice = 1;
         if (lastState != 1) {
            int channel = 0;
            Layer.setVolume(0);
         }
      }

      try {
         // Never interrupts a track already playing on channel 0.
         if (choice != -1 && !isPlaying(0)) {
            playTrack(choice, false);
         }
      } catch (Exception e) {
      }
   }

   private static boolean isPlaying(int channel) {
      try {
         return Layer.isActive(0);
      } catch (Exception e) {
         return false;
      }
   }

   private static void fillScreen(Graphics g, int color) {
      // Covers a fixed 320x240 area.
      fillRect(g, color, 0, 0, 320, 240);
   }

   private static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
      g.setColor(color);
      fillRectangle(g, x, y, width, height);
   }
}
