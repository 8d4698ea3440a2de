import java.util.Vector;

/**
 * Screen-level game state lives in static fields, so there is a single shared instance of every
 * value below.
 */
public final class GameScreen extends GameBase implements Callback {

	private static int				difficulty2;
	static int						level;

	static int						lastState				= -1;

	public static TextRenderer[]	fonts					= new TextRenderer[2];

	public static Layer2[]			sprites;
	private static Tile[]			bgSprites;

	public static Layer2[]			sprites2;

	public static int				actorCount;

	public static Layer2[]			bgLayers;
	public static Vector			messages;
	static CountdownTimer			player;

	private static int				activeIndex;

	static int						coins;

	private static int				lastOffsetX;

	private static Layer			currentMap;
	private static Vector			actorsJ;

	private static boolean			animEnabled;
	private static int				animStep;

	static boolean					hardMode;

	static boolean					autoBattle;
	static boolean					fastMode;
	static boolean					busy;
	static boolean					paused;

	private static int				fadeDuration;
	private static int				fadeStep;

	static int						chosenIndex;
	private static int				lastIndex;
	private static int				lastSelected;
	private static int				pendingEventId;
	private static boolean			hideHud;
	private static int				difficulty3;

	private static int				deathCount;
	static int						checkpoint;

	private static Actor			confirmDialog;
	private static Layer			highlightSprite;
	private static int				focusX;
	private static int				focusY;

	static Layer					backgroundMap;
	static boolean					cursorLocked;
	static boolean					autoScroll;

	private static int				pendingGold;

	private static String			mapLabel;

	private static int				activeTextIndex;

	private static boolean			dialogOpen;

	private static int				scrollX;
	private static char[]			charBuffer;

	private static boolean			hasReward;

	private static boolean			fadingOut;

	private static boolean			autoSave;

	private static boolean			frameFinished;

	private static int				activeIndex2;
	private static int				activeTime;
	private static short[][][]		layerData;
	private static Layer2[][]		layerObjects;
	private static short[][][]		layerSlots;
	private static int[][][][]		jumpTable;
	private static ByteStream		byteReader;
	private static int[]			offsetX2;
	private static int[]			offsetY2;

	private static boolean[]		active2;

	private static boolean			helpShown;
	private static int[]			fromPos;

	private static boolean			autoAttack;
	private static boolean			hasPlayerTarget;
	public static int				lockFrames;

	public static int				cameraX;
	public static int				cameraY;

	public static int				baseX;
	public static int				baseY;

	private static int				lastTimer;
	private static int				blinkTimer2;
	private static int				lastSpriteX;

	static int[][]					roomTable;

	private static int				slotIndex;

	private static int				pendingAction2;

	private static boolean			actionDone;

	private static int				soundVariant;

	private static int				pendingItemId;

	private static Assets			focusActor2;
	private static int				focusBoost;

	private static boolean			cancelled;

	static int						comboStep;
	private static int[]			comboLimits;

	/**
	 * Runs one tick of the active script set (activeIndex2). Each object checks for a key frame at
	 * exactly activeTime and runs its commands. Objects without one take their per-tick motion
	 * step. All objects see the same tick, and activeTime advances once at the end.
	 */
	private static void runScript() {

		for (int frameIdx = 0; frameIdx < layerData[activeIndex2].length; frameIdx++) {
			int objectIndex = frameIdx;

			// Element 0 is the object's motion kind. The no-key-frame branch uses it: 1 moves the
			// camera, 2 moves the object itself.
			short baseFlag = layerData[activeIndex2][objectIndex][0];

			// Binary search for the key frame that starts exactly at the current time
			int situation = activeTime;
			short[] slotTimes = layerSlots[activeIndex2][objectIndex];

			// Slot times must be ascending. An empty array gives high = -1, so the loop falls
			// straight through to "no key frame".
			int low = 0;
			int high = slotTimes.length - 1;
			int probe = high;
			int slotIdx;
			for (;;) {

				if (low <= high) {
					short probedTick = slotTimes[probe];
					if (probedTick > situation) {
						high = probe;
					} else {
						if (probedTick >= situation) {
							slotIdx = probe;
							break;
						}

						low = probe;
					}

					int mid = (low + high) / 2;
					// The search stops once the midpoint repeats the last probe, which also ends
					// it when the range has shrunk to two neighbours. For times {0, 5, 10} and
					// activeTime 0, it probes index 2, then 1, then 0, and finds 0.
					if (probe != mid) {
						probe = mid;
						continue;
					}
				}

				// A slot time that lies between entries, or no slot times at all, means no
				// commands run on this tick.
				slotIdx = -1;
				break;
			}

			if (slotIdx >= 0) {
				int[] jumps = jumpTable[activeIndex2][objectIndex][slotIdx];

				int t;
				int target;
				Layer2 layer;
				Actor actor;
				Assets assets;

				// Run the script commands attached to this key frame
				for (int m = 0; m < jumps.length; m++) {
					int pos = jumps[m];
					// Commands act on the object that owns the key frame, unless they name another
					// sprite by id.
					target = objectIndex;

					// Position is reset from the jump table before each command. A command that
					// reads fewer operands than it stores therefore cannot shift the next one.
					byteReader.position = pos;

					switch (byteReader.readUnsignedByte()) {
					case 11:
						// Coordinates are signed 16-bit values with 8 fractional bits added by the
						// shift. For example, 100 becomes 25600 and -1 becomes -256.
						cameraX = (short) byteReader.readInt(2) << 8;
						cameraY = (short) byteReader.readInt(2) << 8;

						lockFrames = 3;
						break;
					case 12:
						// Subtraction binds tighter than the shift, so 200 gives (200 - 160) << 8
						// = 10240.
						cameraX = (short) byteReader.readInt(2) - 160 << 8;
						cameraY = (short) byteReader.readInt(2) - 160 << 8;
						break;
					case 13: {
						int objIdx = byteReader.readUnsignedByte();

						layer = layerObjects[activeIndex2][objIdx];
						if (layer instanceof Actor) {
							setFocus((Actor) layer, false, 0);
							setMode(6);
						}

						byteReader.skip(4);
					}
						break;
					case 21:
						if (focusActor2 != null && !cancelled && focusActor2 == layerObjects[activeIndex2][target]) {
							focusBoost += 1;
							// Java evaluates arguments left to right, so X is read before Y. Keep
							// both reads inside one call in this order.
							layerObjects[activeIndex2][target].setPosition(
									baseX + (((short) byteReader.readInt(2) << 8) + 0 * focusBoost),
									baseY + (((short) byteReader.readInt(2) << 8) + 0 * focusBoost));
						} else {
							layerObjects[activeIndex2][target].setPosition(baseX + ((short) byteReader.readInt(2) << 8),
									baseY + ((short) byteReader.readInt(2) << 8));
						}
						break;
					case 22: {
						layer = layerObjects[activeIndex2][target];
						short v = (short) byteReader.readInt(2);
						if (layer instanceof Tile) {
							Tile tile = (Tile) layer;
							tile.setFrame(v, -1);
							tile.refresh();
						}
					}
						break;
					case 23: {
						int m2 = byteReader.readInt(4);

						if (layerObjects[activeIndex2][target] instanceof Actor) {
							actor = (Actor) layerObjects[activeIndex2][target];

							if ((m2 & 0x800000) != 0) {
								// Mask bit 0x800000 maps to actor flag 8, bit 1 to flag 1 and bit
								// 16 to flag 2. Command 24 clears the same set, and the current
								// animation is re-applied after each flag change.
								setActorFlag(actor, 8, true);
							}

							if ((m2 & 1) != 0) {
								actor.addFlag(1);
								actor.applyAnimation(actor.animator.currentId());
							}

							if ((m2 & 16) != 0) {
								actor.addFlag(2);
								actor.applyAnimation(actor.animator.currentId());
							}
						}
					}
						break;
					case 24: {
						int m2 = byteReader.readInt(4);

						if (layerObjects[activeIndex2][target] instanceof Actor) {
							actor = (Actor) layerObjects[activeIndex2][target];

							if ((m2 & 0x800000) != 0) {
								setActorFlag(actor, 8, false);
							}

							if ((m2 & 1) != 0) {
								actor.removeFlag(1);
								actor.applyAnimation(actor.animator.currentId());
							}

							if ((m2 & 16) != 0) {
								actor.removeFlag(2);
								actor.applyAnimation(actor.animator.currentId());
							}
						}
					}
						break;
					case 31:
						byteReader.skip(4);
						break;
					case 32:
						byteReader.skip(2);
						break;
					case 34:
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 35:
						byteReader.readInt(2);
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 36:
						byteReader.readInt(2);
						byteReader.readInt(2);
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 37:
						setZoom((short) byteReader.readInt(2), 0);
						break;
					case 38:
						// As with setPosition, the first read is X and the second is Y.
						setZoom((short) byteReader.readInt(2), (short) byteReader.readInt(2));
						break;
					case 39: {
						short zoomX = (short) byteReader.readInt(2);
						short zoomY = (short) byteReader.readInt(2);
						byteReader.readInt(2);
						setZoom(zoomX, zoomY);
					}
						break;
					case 41:
						byteReader.skip(4);
						break;
					case 42:
						byteReader.skip(2);
						break;
					case 43:
						byteReader.skip(4);
						break;
					case 44:
						byteReader.skip(4);
						break;
					case 101:
						setScreenState(byteReader.readUnsignedByte(), (short) byteReader.readInt(2),
								(short) byteReader.readInt(2));
						break;
					case 102: {
						short dialogId = (short) byteReader.readInt(2);

						coins = (short) byteReader.readInt(2);
						lastOffsetX = byteReader.readUnsignedByte();

						// A zero flag byte overrides the value just read and stores -1 in coins.
						if (lastOffsetX == 0) {
							coins = -1;
						}

						setScreenState(1, dialogId, 0);

						new StringBuffer().append("[PAUSE_DIALOG] ").append(dialogId);
						if (autoAttack) {
							break;
						}

						// Tracks 9 to 12 are replayed as they stand. Otherwise, when object 0 has
						// more than one key frame, the tick parity picks 9 or 10. The music is
						// skipped entirely while autoAttack is set.
						if (lastState >= 9 && lastState <= 12) {
							playTrack(lastState, false);
						} else if (layerSlots[activeIndex2][0].length > 1) {
							playTrack(9 + GameBase.tickCount % 2, false);
						}
					}
						break;
					case 103:
						chosenIndex = (short) byteReader.readInt(2);
						lastIndex = (byte) byteReader.readUnsignedByte();
						break;
					case 104: {
						short itemId = (short) byteReader.readInt(2);
						byteReader.readUnsignedByte();

						queueItemById(itemId);
					}
						break;
					case 105:
						Item.setCount(byteReader.readUnsignedByte(), (short) byteReader.readInt(2));
						break;
					case 106: {
						short j2 = (short) byteReader.readInt(2);

						dispatchToSlot(j2, 8, byteReader.readUnsignedByte() == 1);
					}
						break;
					case 107: {
						short j3 = (short) byteReader.readInt(2);

						dispatchToSlot(j3, 8192, byteReader.readUnsignedByte() == 1);
					}
						break;
					case 108: {
						fromPos = null;
						fromPos = new int[2];

						short fromId = (short) byteReader.readInt(2);
						// The two stored values sit between the ids in the stream, so the four
						// reads must stay in this order.
						fromPos[0] = (short) byteReader.readInt(2);
						short toId = (short) byteReader.readInt(2);
						fromPos[1] = (short) byteReader.readInt(2);

						setScreenState(8, fromId, toId);
					}
						break;
					case 109: {

						String j4 = getString((short) byteReader.readInt(2));

						setAnimation(1, 1);

						mapLabel = j4;
						activeTextIndex = 1;
						// setText must come before the scrollX line, which reads
						// TextRenderer.textWidth for the new label.
						fonts[activeTextIndex].setText(j4);

						scrollX = 320 + TextRenderer.textWidth;
						activeIndex = 12;
					}
						break;
					case 110:
						enterScreen((short) byteReader.readInt(2), true);
						break;
					case 111: {
						short spriteId = (short) byteReader.readInt(2);
						int value = byteReader.readUnsignedByte();
						if ((layer = getSpriteAt(spriteId)) instanceof Assets && layer.kind == 9) {
							layer.params[11] = (short) value;
						}
					}
						break;
					case 112: {
						short spriteId = (short) byteReader.readInt(2);
						int first = byteReader.readUnsignedByte();
						int second = byteReader.readUnsignedByte();
						int third = byteReader.readUnsignedByte();
						enterDialog(getSpriteAt(spriteId), first, second, third);
					}
						break;
					case 120: {
						int state = byteReader.readUnsignedByte();
						byteReader.readInt(2);
						byteReader.readInt(2);
						applyState(state);
					}
						break;
					case 121:
						animEnabled = byteReader.readUnsignedByte() == 1;
						// The stored value 0 stays 0, 1 becomes -1, and any other value is kept as
						// read.
						switch (animStep = (short) byteReader.readInt(2)) {
						default:
							break;
						case 0:
							animStep = 0;
							break;
						case 1:
							animStep = -1;
							break;
						}
						break;
					case 122:
						CountdownTimer.running = byteReader.readUnsignedByte() == 1;

						if (!CountdownTimer.running) {
							break;
						}

						// Starting the timer always resets it to 90. Stopping it leaves timeLeft
						// as it was.
						CountdownTimer.timeLeft = 90;
						break;
					case 123: {
						short j5 = (short) byteReader.readInt(2);

						if ((assets = (Assets) getSpriteAt(j5)) != null) {
							assets.counter = 0;
						}

						setScreenState(10, j5, (short) byteReader.readInt(2));
					}
						break;
					case 125: {
						int track = byteReader.readUnsignedByte();
						if (autoAttack) {
							break;
						}

						// Ids below 29 go to playTrack. Higher ids are queued as a sound on
						// channel 1 with the same loop flag.
						if (track < 29) {
							playTrack(track, byteReader.readUnsignedByte() == 1);
							break;
						}

						queueSound(1, track, byteReader.readUnsignedByte() == 1);
					}
						break;
					case 126:
						busy = true;
						break;
					case 127:
						CountdownTimer.visible = !CountdownTimer.visible;
						break;
					case 128:
						lastSelected = (byte) byteReader.readUnsignedByte();
						pendingEventId = (short) byteReader.readInt(2);

						scheduleLock(0, 0);
						break;
					case 129:
						byteReader.readInt(2);
						break;
					case 130:
						fadeStep = byteReader.readUnsignedByte();
						fadeDuration = byteReader.readUnsignedByte();

						byteReader.readInt(2);

						CountdownTimer.visible = true;
						break;
					case 131:
						setScene(0);
						break;
					case 132:
						setScreenState(14, byteReader.readUnsignedByte(), 0);
						playTrack(4, false);
						break;
					case 133:
						blinkTimer2 = (short) byteReader.readInt(2);
						break;
					case 134:

						slotIndex = byteReader.readUnsignedByte();

						// Row slotIndex keeps its column 1. Columns 0 and 2 come from the stream,
						// and column 3 records the current level.
						roomTable[slotIndex][0] = (short) byteReader.readInt(2);
						roomTable[slotIndex][2] = (short) byteReader.readInt(2);
						roomTable[slotIndex][3] = level;

						lastSpriteX = roomTable[slotIndex][0];
						break;
					case 135:

						pendingAction2 = (short) byteReader.readInt(2);
						pendingItemId = (short) byteReader.readInt(2);
						byteReader.readUnsignedByte();

						// Command 135 clears actionDone. The next 136 therefore takes the 1009
						// branch unless actionDone is set in between, and every 136 leaves
						// actionDone true.
						actionDone = false;
						break;
					case 136: {

						soundVariant = (short) byteReader.readInt(2);
						byteReader.readInt(2);

						Item item1 = Item.get(pendingItemId);
						pendingAction2 = -1;

						if (actionDone) {
							resetAndProcess();
							if (soundVariant != 0) {
								startTrack(soundVariant);
							}
							if (item1 != null) {
								item1.trigger(1007);
							}
						} else {
							resetAndProcess();
							if (item1 != null) {
								item1.trigger(1009);
							}
						}

						actionDone = true;
					}
						break;
					case 137:
						byteReader.readUnsignedByte();
						byteReader.readUnsignedByte();
						// Only kind 5 actors whose owner is not an Assets are touched. Those with
						// flag 16384 are destroyed, and active ones get actor flag 8.
						for (int j1 = actorCount - 1; j1 >= 0; j1--) {

							Layer2 sprite_j = sprites2[j1];
							switch (sprite_j.kind) {
							case 5:
								if (!(((Actor) sprite_j).owner instanceof Assets)) {
									if (sprite_j.hasFlag(16384)) {
										sprites2[j1].setDestroyed(true);
									} else if (((Actor) sprites2[j1]).isActive()) {
										setActorFlag(sprites2[j1], 8, true);
									}

								}
								break;
							default:
								break;
							}
						}

						player.signal(1002);
						break;
					case 138:
						hideHud = !hideHud;
						break;
					case 139:
						// The second argument is a raw byte taken straight from the data, so it is
						// signed, unlike readUnsignedByte.
						scheduleLock((short) byteReader.readInt(2), byteReader.data[byteReader.position++]);
						break;
					case 140:
						if (!autoAttack) {
							playTrack(5, false);
						}

						setScreenState(18, (short) byteReader.readInt(2), 0);
						// Tops value 2 up to at least 15. For example, 9 gets 6 added and 20 is
						// left alone.
						if (player.hasSlot(2) && player.getValue(2) < 15) {
							player.addValue(2, 15 - player.getValue(2));
						}

						if (byteReader.readUnsignedByte() == 1) {
							difficulty3 = difficulty3 + 1;
						}

						deathCount = byteReader.readUnsignedByte();
						break;
					case 141:
						changeMode(byteReader.readUnsignedByte());
						break;
					case 142:
						fastMode = byteReader.readUnsignedByte() == 1;
						break;
					case 143:
						enterScreen((short) byteReader.readInt(2), false);
						break;
					case 144:
						comboStep = byteReader.readUnsignedByte();
						// Step 0 clears the combo level. Step n uses comboLimits[n - 1] - 1, so n
						// must not exceed comboLimits.length.
						if (comboStep == 0)
							Assets.comboLevel = 0;
						else
							Assets.comboLevel = comboLimits[comboStep - 1] - 1;
						break;
					case 145:
						cursorLocked = !cursorLocked;
						break;
					case 146:
						autoScroll = byteReader.readUnsignedByte() == 1;
						break;
					case 147:
						byteReader.readInt(2);
						byteReader.readInt(2);
						break;
					case 148:
						hardMode = byteReader.readUnsignedByte() == 1;
						break;
					case 149:
						lastTimer = byteReader.readUnsignedByte();
						break;
					case 150:
						// A 1 moves the current gold into pendingGold and zeroes it. Any other
						// value adds it back, records the total as checkpoint and saves. For
						// example, 40 banked plus 10 earned restores to 50.
						if (byteReader.readUnsignedByte() == 1) {
							pendingGold = CountdownTimer.gold;
							CountdownTimer.gold = 0;
						} else {
							CountdownTimer.gold += pendingGold;
							pendingGold = 0;
							checkpoint = CountdownTimer.gold;
							saveAll();
						}
						break;
					case 151:
						helpShown = true;

						chosenIndex = -1;
						lastIndex = -1;
						lastSelected = -1;
						pendingEventId = -1;

						storeShortSettings(true);
						resetChannel(12);
						break;
					case 152:
						autoBattle = byteReader.readUnsignedByte() == 1;
						break;
					case 153:
						hasPlayerTarget = byteReader.readUnsignedByte() == 1;
						break;
					case 154:
						difficulty3 += byteReader.readUnsignedByte();
						break;
					case 200:
						layer = layerObjects[activeIndex2][target];
						t = byteReader.readUnsignedByte();

						if (layer instanceof Assets) {
							((Assets) layer).setBehavior(t, true);
						}
						break;
					case 201:
						Assets.applyPath(layerObjects[activeIndex2][target], (short) byteReader.readInt(2),
								byteReader.readUnsignedByte(), (short) byteReader.readInt(2));
						break;
					case 202:
						if (layerObjects[activeIndex2][target] instanceof Actor)
							((Actor) layerObjects[activeIndex2][target]).setTarget((short) byteReader.readInt(2));
						break;
					case 203:
						if (layerObjects[activeIndex2][target] instanceof Actor)
							((Actor) layerObjects[activeIndex2][target]).setStance(byteReader.readUnsignedByte());
						break;
					case 204: {
						layer = layerObjects[activeIndex2][target];
						short spriteId = (short) byteReader.readInt(2);
						if (layer instanceof Assets && (actor = (Actor) getSpriteAt(spriteId)) != null && actor.kind == 5) {
							((Assets) layer).follow(actor);
						}
					}
						break;
					case 205: {
						layer = layerObjects[activeIndex2][target];
						short wait = (short) byteReader.readInt(2);
						if (layer instanceof Actor) {
							((Actor) layer).waitTime = wait;
						}
					}
						break;
					case 206: {
						byte direction = (byte) byteReader.readUnsignedByte();

						layer = layerObjects[activeIndex2][target];
						if (layer instanceof Assets) {
							((Assets) layer).setFacing(direction);
						}
					}
						break;
					case 207: {
						layer = layerObjects[activeIndex2][target];
						short itemId = (short) byteReader.readInt(2);
						Item item;
						if (layer instanceof Actor && Item.isValid(item = Item.get(itemId))) {
							item.spawn(messages, layer);
						}
					}
						break;
					case 208:
						setMenuState(layerObjects[activeIndex2][target], byteReader.readUnsignedByte());
						break;
					case 209: {
						int bit = byteReader.readUnsignedByte();
						if (bit >= 0) {
							layer = layerObjects[activeIndex2][target];
							t = byteReader.readUnsignedByte();

							setActorFlag(layer, 1 << bit, t == 1);
						}
					}
						break;
					case 210:
						byteReader.readInt(2);

						byteReader.readUnsignedByte();
						cancelled = true;
						if ((assets = (Assets) layerObjects[activeIndex2][target]) != null)
							focusActor2 = assets;

						break;
					case 211: {
						layer = layerObjects[activeIndex2][target];
						short value = (short) byteReader.readInt(2);
						if (layer instanceof Actor && layer.kind == 5) {
							((Actor) layer).params[11] = value;
						}
					}
						break;
					case 212:
						confirmDialog = (Actor) layerObjects[activeIndex2][target];
						focusX = (short) byteReader.readInt(2);
						focusY = (short) byteReader.readInt(2);
						break;
					case 213:
						layer = layerObjects[activeIndex2][target];
						t = byteReader.readUnsignedByte();
						switch (t) {
						default:
							break;
						case -1:
							Tile.clearGroup(layer.groupId);
							layer.removeFlag(134217728);
							break;
						case 0:
							Tile.clearGroup(layer.groupId);
							layer.addFlag(134217728);
							break;
						case 1:
							Tile.setGroupMode(layer.groupId, 1);
							break;
						case 2:
							Tile.setGroupMode(layer.groupId, 2);
							break;
						}
						break;
					case 214: {
						layer = layerObjects[activeIndex2][target];
						short spriteId = (short) byteReader.readInt(2);
						int mode = byteReader.readUnsignedByte();
						if (layer instanceof Assets) {
							Assets owner = (Assets) layer;
							Layer2 other;
							if ((other = getSpriteAt(spriteId)) instanceof Assets) {
								if (mode == 1) {
									owner.attach((Assets) other);
									break;
								}
								owner.detach();
							}
						}
					}
						break;
					case 215:
						layer = layerObjects[activeIndex2][target];
						if (layer instanceof Assets) {
							((Assets) layer).stop();
						}
						break;
					case 216:
						if (byteReader.readUnsignedByte() == 1)
							CountdownTimer.frozen = true;
						else
							CountdownTimer.frozen = false;
						break;
					case 217:
						if (byteReader.readUnsignedByte() == 0)
							Item.enabled = false;
						else
							Item.enabled = true;
						break;
					case 218:
						layer = layerObjects[activeIndex2][target];
						if (layer instanceof Actor) {
							((Actor) layer).reset();
						}
						break;
					default:
						break;
					}
				}

				// After the key frame's commands, objects with active tracks compute the steps for
				// the segment that starts at this slot.
				if (active2[objectIndex]) {
					computeTrackSteps(objectIndex, baseFlag, slotIdx);
				}
			} else if (active2[objectIndex] && activeTime < layerData[activeIndex2][objectIndex][4]) {
				// Between key frames, an active object moves by its precomputed step until the
				// track's end time in element 4. Kind 1 moves the camera and kind 2 moves the
				// object.
				short value = baseFlag;
				int objIdx = objectIndex;
				switch (value) {
				case 1:
					cameraX += offsetX2[objIdx];
					cameraY += offsetY2[objIdx];
					break;
				case 2: {
					Layer2 layer = layerObjects[activeIndex2][objIdx];
					layer.setPosition(layer.posX + offsetX2[objIdx], layer.posY + offsetY2[objIdx]);

					// Only Tiles with flag 64 and an effect restart that effect on every motion
					// step.
					if (layer instanceof Tile && layer.hasFlag(64) && ((Tile) layer).effect != null) {

						((Tile) layer).effect.start(1);
					}
				}
					break;
				default:
					break;
				}
			}

			// A command can end the script by setting activeIndex2 to -1. Returning here stops the
			// next object from indexing layerData with -1 and leaves activeTime unchanged.
			if (activeIndex2 == -1) {
				return;
			}
		}

		// Time advances only after every object has handled this tick, so all objects match key
		// frames against the same value.
		activeTime++;

		if (hasPendingEvents()) {
			finishFrame();
		}
	}
}
