import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Callback 
{
	private static int secondaryCooldown;
	static int level;
	static int activeSlot = -1;
	public static TextRenderer[] fonts = new TextRenderer[2];
	public static TextRenderer[][] spriteBanks;
	private static TextRenderer[] hudSprites;
	private static Layer2[] fieldTiles;
	public static int animationCount;
	private static Layer2[] enemyTypes;
	public static Layer2[] sprites2;
	public static int mode3;
	private static Frame[] effectArray;
	public static int bgCount;
	public static Vector messages;
	static CountdownTimer player;
	private static int nextScene;
	private static int bonusTicks;
	private static int bonusValue;
	private static int flashTicks;
	static int difficulty;
	private static int cooldown;
	private static int mouseAUX = 0;
	private static Layer currentMap;
	private static Vector actorVector;
	private static Vector actorsG;
	private static Vector actorsH;
	private static Vector actorsI;
	private static Vector actorsJ;
	private static Actor cameraTarget;
	private static Actor cursorSprite;
	static Item[] entities;
	static Vector actionList;
	static boolean pendingRelease;
	private static int animFrame2;
	static boolean hardMode;
	static boolean autoBattle;
	static boolean fastMode;
	static int dialogTotal;
	static boolean dialogFlag;
	static int checkpoint;
	private static Layer highlightSprite;
	private static int bankIndex;
	static Layer backgroundMap;
	private static boolean afterTrade;
	private static boolean actionPending;
	private static int actionMode;
	private static int actionStep;
	private static int actionResult;
	private static int hoverIndex = 0;
	private static int[] flags;
	private static String titleText;
	private static char[] charBuffer;
	private static boolean flagN;
	private static boolean fadingOut;
	private static boolean fadingIn;
	private static int cursorX;
	private static int altFocusIndex;
	private static Layer screenLayer;
	private static String footerText;
	private static short[] itemDurations;
	private static short[] costTable;
	public static int cameraX;
	public static int cameraY;
	static int currentScreen;
	static Actor focusedItem;
	private static int pendingX;
	private static int gameType;
	static int elapsedSeconds;
	static int enemyCount;
	static int remainingBudget;
	static Actor aimSprite;
	static int[] mapOffsets;
	private static TextRenderer mapRenderer;
	private static int[] blockPoints;
	private static int[][] clickGrid;
	private static Assets[] unitSprites;
	private static Assets hero;
	private static int[] positionTable;
	static int[][] roomTable;
	private static boolean hidden;
	private static int slotIndex;
	private static boolean pendingSound;
	static int comboStep;
	private static int maxTicks;
	private static int phaseOverride;
	private static int[] comboLimits;
	private static int[][] costTable2;
	static byte[] bonusValues;
	private static int costColumn;
	private static int[][] altCostTable;
	public static int gameMode = 0;
	private static int bonusA;
	private static int bonusB;
	private static int cursorRow;
	private static int selectedRow;
	private static int shakeX;
	private static int shakeY;
	static boolean inBattle2;
	private static Layer helpSprite;

	private static void handleKeyAction(int key) {
		int itemIndex;
		switch (key) {
		case 1:
			setCursor(-2, 2);
			prepareUnitSlots();
			cursorRow = selectedRow = 0;

			if (gameMode == 1) {
				if (null == helpSprite) {
					helpSprite = new Layer(spriteBanks[0][2], 120, 240);
				}
				helpSprite.configure(16, -1);
				helpSprite.moveTo(120 + 30, 120 + 50);
			}
			break;

		case 2:
			if (actionPending) {
				actionPending = false;
				actionStep = 1;
				actionResult = 0;
				if (actionMode == 1) {
					// In mode 0 an index of 0 means nothing was found, because findCurrentSlot
					// returns 0 when no row matches, so only mode 1 may buy slot 0.
					if ((itemIndex = findCurrentSlot()) > 0 || gameMode != 0) {
						// The price is taken from the coins first, and checkpoint then holds the
						// new balance.
						checkpoint = CountdownTimer.coins -= getCost(gameMode, itemIndex);
						switch (gameMode) {
						default:
							break;
						case 0:
							if (itemIndex < 6) {
								player.addItem(itemIndex);
							} else {
								switch (itemIndex) {
								case 6:
									player.attributes[player.flagIndex()] |= 1 << itemIndex;
									if (null == player.effects[itemIndex]) {
										player.effects[itemIndex] = new short[2];
										player.effects[itemIndex][0] = 0;
										player.effects[itemIndex][1] = 0;
									}
									player.effects[itemIndex][0] += 15;
									// This cap keeps effects[i][0] + effects[i][1] at or under
									// 200: with [1] = 190 and [0] = 5, adding 15 gives 20, which
									// is cut to 10.
									player.effects[itemIndex][0] = (short) GameBase.min(200 - player.effects[itemIndex][1],
											player.effects[itemIndex][0]);

									break;
								case 7:
								case 8:
									player.attributes[player.flagIndex()] |= 1 << itemIndex;
									if (null == player.effects[itemIndex]) {
										player.effects[itemIndex] = new short[2];
										player.effects[itemIndex][0] = 0;
										player.effects[itemIndex][1] = 0;
									}
									player.effects[itemIndex][0] += 10;
									player.effects[itemIndex][0] = (short) GameBase.min(200 - player.effects[itemIndex][1],
											player.effects[itemIndex][0]);

									break;
								case 9:
								case 10:
								case 11:
									// items 9..11 raise effects 2..4; variant 5 maps item 9 to effect 5
									int effect = itemIndex - 7;
									if (player.variant == 5 && itemIndex == 9) {
										effect = 5;
									}
									if (null == player.effects[effect]) {
										player.effects[effect] = new short[2];
										player.effects[effect][0] = 0;
										player.effects[effect][1] = 0;
									}
									player.addEffect(effect, 20);

									break;
								default:
									break;
								}
							}
							break;

						case 1:
							inBattle2 = true;
							Layer2 ll;
							if (null != (ll = getSpriteAt(Layer2.selectedId)))
								startTrack(ll.attributes[6] + itemIndex);
							break;
						}
						boolean got = canUse(gameMode, itemIndex);
						if (!got) {
							// A purchase can take the item off the list. If the selection now
							// points past the end, it goes back to the top.
							while (selectedRow >= countSlots(gameMode) && selectedRow > 0) {
								cursorRow = selectedRow = 0;
							}
						}
					}
					restoreFromState();
					writeRecordStore(true);
					if (gameMode == 1) playSound(19);
				}
			} else {
				setCursor(-2, 2);
				if (isHeld(18)) {
					if (cursorX != -1) {
						playSound(5);
					}
				} else {

					if (isHeld(19)) {
						queueSound(1, 45, false);
						playSound(19);
					}
					if (isHeld(11)) {
						
						queueSound(1, 47, false);
						itemIndex = findCurrentSlot();
						if (itemIndex <= 0 && gameMode == 0) {
							return;
						}
						if (!isUnlocked(gameMode, itemIndex)) {
							switch (itemIndex) {
							case 4:
								showNotice(213);
								break;
							case 5:
								showNotice(214);
								break;
							}

							afterTrade = true;
							setCursor(0, -1);
						} else if (CountdownTimer.coins < getCost(gameMode, itemIndex)) {
							showNotice(165);
							setCursor(0, -1);
							afterTrade = true;
						} else {
							if (gameMode == 1 && CountdownTimer.activeUnit != null) {
								// In mode 1 the row that equals the active unit's attributes[20]
								// is refused, and the break leaves the key handler.
								if (CountdownTimer.activeUnit.attributes[20] == 0
										&& selectedRow == 0) {
									showNotice(210);
									setCursor(0, 2);
									afterTrade = true;
									break;
								} else if (CountdownTimer.activeUnit.attributes[20] == 1
										&& selectedRow == 1) {
									showNotice(210);
									setCursor(0, 2);
									afterTrade = true;
									break;
								} else if (CountdownTimer.activeUnit.attributes[20] == 2
										&& selectedRow == 2) {
									showNotice(210);
									setCursor(0, 2);
									afterTrade = true;
									break;
								}
							}
							// confirmation question with the price
							String msg;
							// An item the player already owns gets a different opening phrase in
							// the question, and both forms end with the price.
							if (player.hasItem(findCurrentSlot()) && gameMode == 0 && itemIndex < 6)
								msg = getString(152) +
										" " + getString(154) + " " +
										getString(116) +
										GameBase.formatNumber(getCost(gameMode, findCurrentSlot()), 0) + "?";
							else {
								msg = getString(153) +
										" " + getString(154) + " " +
										getString(116) +
										GameBase.formatNumber(getCost(gameMode, findCurrentSlot()), 0) + "?";
							}

							showText(msg, 0, true);
							afterTrade = true;
							setCursor(0, 2);

						}
					}
					if (isHeld(8) || isHeld(1)) {
						queueSound(1, 46, false);
						selectedRow--;
						if (cursorRow > selectedRow)
							cursorRow--;
						// Only moving up from row 0 reaches this branch. It wraps to the last row
						// and shows the last four rows: with 7 slots, cursorRow becomes 3 and
						// selectedRow 6.
						if (cursorRow < 0) {
							cursorRow = countSlots(gameMode) - 4;
							if (cursorRow < 0) cursorRow = 0;

							selectedRow = countSlots(gameMode) - 1;

						}
					} else if (isHeld(14) || isHeld(2)) {
						queueSound(1, 46, false);
						selectedRow++;
						int rowCount = countSlots(gameMode);
						if (selectedRow >= rowCount) {
							cursorRow = selectedRow = 0;
						}

						// Four rows are visible at a time, so the window scrolls once the
						// selection reaches cursorRow + 4.
						if (selectedRow >= cursorRow + 4) {
							cursorRow++;

						}
					}
				}

			}
			break;
		case 3:
			runCommandGroup(GameBase.graphics, 23);
			switch (gameMode) {
			case 0:
				hudSprites[1].drawFrame(GameBase.graphics, 3, 0, 0, 0);
				drawItemList();
				break;
			case 1:
				hudSprites[1].drawFrame(GameBase.graphics, 4, 0, 0, 0);
				if (GameBase.keyReleased) shakeX = 0;
				// shakeY counts up in steps of shakeX and wraps past 190, and releasing a key
				// stops it.
				if ((shakeY += shakeX) > 190) shakeY = 0;

				drawSelectionList();
				break;
			default:
				break;
			}
			drawAmountLabel(CountdownTimer.coins, 10, -7);
			break;
		case 4:
			restoreFromState();
			writeRecordStore(true);
			GameBase.refresh();
			break;
		}
	}

	private static void layoutHud() {
		// The bar is split between two tiles that always add up to 215: a budget of 100 gives 103
		// and 112, the same values set up in setScene.
		int x = remainingBudget * 103 / 100;
		setTileCode(18, 8, 1, 215 - x);
		setTileCode(18, 8, 3, x);
		// With the starting enemyCount of 6 this gives 2, which matches the tile set at scene
		// start.
		setTileCode(18, 11, 3, 8 - enemyCount);
		
		aimSprite.updateLayout();
	}

	private static void setScene(int scene) {
		switch (scene) {
		case 0:
			// The scene is built only after a teardown (-1) or on first use, so calling
			// setScene(0) again keeps the current state.
			if (pendingX == -1 || mapRenderer == null) {
				for (int i = 0; i < entities.length; i++) {
					if (entities[i] != null && entities[i].attributes[1] == 18) {
						hero = (Assets) getSpriteAt(entities[i].attributes[24]);
					}
				}
				mapRenderer = spriteBanks[1][9];
				int img = mapRenderer.getFrame(0, 0);
				mapRenderer.computeBounds(mapOffsets, img, 170, 146, 3);
				fillArea(mapOffsets, 40, 40);
				int[] offsets = mapOffsets;
				offsets[2] -= 30;
				offsets[3] -= 70;
				blockPoints = mapRenderer.getPoints(img);

				elapsedSeconds = Callback.START_TIME;
				enemyCount = 6;
				
				remainingBudget = 100;
				
				aimSprite = getPooledSprite(5);
				// Positions are in 8.8 fixed point, so 180 << 8 is pixel 180.
				aimSprite.setPosition(180 << 8, 196 << 8);
				// The grid has one row per possible enemy. drawMarkers reads 6 - enemyCount rows,
				// so enemyCount must stay between 0 and 6.
				clickGrid = new int[2*3][2];

				int pads = -1;
				if (hero != null) {
					int iid;
					switch(hero.kind) {
					case 9:iid = 18;break;
					case 34:iid = 10;break;
					default: iid = 11;
					}
					pads = hero.attributes[iid];
				}
				if (pads != -1) setTileCode(18, 13, 2, pads);

				setTileCode(18, 8, 1, 112);
				setTileCode(18, 8, 3, 103);

				setTileCode(18, 11, 3, 2);
				Frame.select(18);
				
				layoutHud();
				
				nextScene = 18;
			}

			if (currentScreen == 14 && isTimedMode()) {
				unitSprites = new Assets[10];
				for (int i = 0; i < 10; i++) {
					int itm = GameBase.randomInt(0, 5);
					// Results 5 and 2 are turned into 1, so only templates 0, 1, 3 and 4 are made,
					// and 1 comes up more often.
					if (itm == 5) itm = 1;
					if (itm == 2) itm = 1;
					unitSprites[i] = (Assets) Frame.create(itm);
					
					// Slots 0-2 face 0, slots 3-7 face 270 and slots 8-9 face 180, and applyAngle
					// must run after the angle is set.
					if (i < 3)
						unitSprites[i].angle = 0;
					else if (i < 8)
						unitSprites[i].angle = 270;
					else
						unitSprites[i].angle = 180;
					unitSprites[i].applyAngle();
					// 536870912 is bit 29.
					setActorFlag(unitSprites[i], 536870912, true);
					setActorFlag(unitSprites[i], 8, false);
				}
			}
			break;
		case -1:
			aimSprite.destroy(true);
			aimSprite = null;
			mapRenderer = null;
			
			nextScene = 4;

			resetRoom();
			for (int i = 0; i < entities.length; i++) {
				if (entities[i] != null) {
					if (entities[i].attributes[1] == 18)
						entities[i].detach();
				}
			}
			if (isTimedMode()) {
				for (int i = 0; i < 10; i++) {
					unitSprites[i].dispose(-2);
				}
				unitSprites = null;
			}
		}
		pendingX = scene;
	}

	private static boolean isBlockedAt() {
		// blockPoints holds x,y pairs, and the length - 1 bound skips a trailing odd value.
		for (int i = 0; i < blockPoints.length - 1; i += 2) {
			if (aimSprite.collides(((180 + blockPoints[i]) << 8), ((146 + blockPoints[i + 1]) << 8), 1))
				return true;
		}
		return false;
	}

	private static void drawMarkers(Graphics g) {
		for (int i = 0; i < 6 - enemyCount; i++) {
			mapRenderer.drawFrame(g, 0, clickGrid[i][0], clickGrid[i][1], 0);
		}

	}

	private static void drawCursor(Graphics g) {
		switch (pendingX) {
		case 0:
			runCommandGroup(g, 18);
			drawMarkers(g);

			if (isTimedMode()) {
				for (int i = 0; i < 10; i++) {
					// Slot 6 is placed but never drawn in this scene.
					if (i == 3 + 3) continue;
					unitSprites[i].posX = (positionTable[i << 1] << 8);
					unitSprites[i].posY = (positionTable[(i << 1) + 1] << 8);
					unitSprites[i].draw(g);
				}
			}
			aimSprite.draw(g);
			// The low two digits hold the seconds and are zero-padded: a remainder of 5 prints as
			// ":05".
			int time = elapsedSeconds % 100;
			fonts[0].setStyle(0);
			// seconds part is zero-padded to two digits
			if (time < 10)
				fonts[0].drawString(g, elapsedSeconds / Callback.TIME_DIVISOR + ":0"
						+ elapsedSeconds % 100, 44, 220, 0);
			else
				fonts[0].drawString(g, elapsedSeconds / Callback.TIME_DIVISOR + ":" + elapsedSeconds
						% 100, 44, 220, 0);
			break;

		case 1:
			drawMarkers(g);
			if (isTimedMode()) {
				for (int i = 0; i < 10; i++) {
					// In scene 1 the units are only moved by the camera offset and are not drawn.
					unitSprites[i].posX = (positionTable[i << 1] << 8) + cameraX;
					unitSprites[i].posY = (positionTable[(i << 1) + 1] << 8) + cameraY;
				}

			}
		}
	}

	private static boolean isTimedMode() {
		return gameType != 1;
	}

	private static void onPhase(int phase) {
		switch (phase) {
		case 1:
			int room = 14;
			setupRoom(room, 1, false, null);
			int last = -1;
			// Entries for other levels are marked with 0x2000, and hoverIndex gets the first
			// matching entry, or -1 if none match.
			for (int i = 0; i < roomTable.length; i++) {
				if (roomTable[i][3] == level) {
					loadRoomEntry(RoomData.entries[room][i], false);
					if (last == -1)
						last = i;
				} else
					flags[i] |= 0x2000;
			}
			hoverIndex = last;
			setCursor(-1, 2);
			hidden = true;
			break;
		case 2:
			updateTimers();
			if (isHeld(18) && cursorX == 0) {
				applySelection();
			}
			if (isHeld(19) && altFocusIndex == 2) {
				playSound(5);
				hidden = false;
			}
			break;
		case 3:
			Graphics g = GameBase.graphics;
			drawPanel(g, 0, 80, 59);
			runCommandGroup(g, 3);
			break;
		}
	}

	private static void drawTarget(Graphics g) {
		// A negative slot is clamped so that the roomTable lookup stays in range.
		if (slotIndex < 0) slotIndex = 0;
		spriteBanks[1][17].drawFrame(g, 1, 0, 0, 0);

		Layer2 targetItem;
		if (null != (targetItem = getSpriteAt(roomTable[slotIndex][2]))) {
			if (targetItem instanceof Actor) {
				hudSprites[1].drawFrame(g, 7, 319, 240, 0);
				// Subtraction binds tighter than the shift, so this is (posX - cameraX) >> 8, a
				// screen pixel.
				spriteBanks[1][9].drawFrame(g, 0, targetItem.posX - cameraX >> 8, targetItem.posY
						- cameraY >> 8, 0);
			}
		}
	}

	private static void releaseHoldUnits() {
		if (pendingRelease && hasPendingEvents()) {

			// The flag is cleared only once entities 0, 1 and 3 are all empty. Until then the
			// release is tried again on every call.
			if (entities[0] == null && entities[1] == null && entities[3] == null) {
				for (int i = 0; i < actionList.size(); i++) {
					Item item = (Item) actionList.elementAt(i);
					// Only held items in state 6 whose attributes[22] is 0, 1 or 3 are released.
					if (item.state == 6) {
						if (item.attributes[22] == 3 || item.attributes[22] == 1
								|| item.attributes[22] == 0) {
							item.state = -1;
						}
					}
				}
				pendingRelease = false;
			}
		}
	}

	static void resetCombo() {
		comboStep = 0;
		Assets.comboCount = 0;
		Frame.counter = 0;
		Frame.select(20);
		if (focusedItem != null) {
			focusedItem.setState(8);
		}
	}

	static void decrementCombo() {
		if (comboStep > 0) {
			comboStep--;
			
			// The count drops to just below the limit of the new step, so the next advanceCombo
			// moves it up again.
			Assets.comboCount = comboLimits[comboStep] - 1;
			if (comboStep <= 1 && comboStep > 0) phaseOverride = maxTicks;
			if (comboStep == 0) resetCombo();
			if (focusedItem != null) {
				focusedItem.setState(8);
			}
		}

	}

	static void advanceCombo() {
		// Once the count passes 12 the combo stops: a call at 12 takes it to 13, step 5 stays, and
		// later calls return early.
		if (Assets.comboCount > 12 || !fastMode)
			return;
		// A one-shot notice shown on the first advance after pendingSound is set.
		if (pendingSound) {
			pendingSound = false;
			setScreenState(1, 189, 0);
		}

		// Count to step: 1 gives 1, 2-3 give 2, 4-6 give 3, 7-9 give 4 and 10-12 give 5.
		if (++Assets.comboCount == 1)
			comboStep = 1;
		else if (Assets.comboCount > 1 && Assets.comboCount <= 3)
			comboStep = 2;
		else if (Assets.comboCount > 3 && Assets.comboCount <= 6)
			comboStep = 3;
		else if (Assets.comboCount > 6 && Assets.comboCount <= 9)
			comboStep = 4;
		else if (Assets.comboCount > 9 && Assets.comboCount <= 12)
			comboStep = 5;
	
		if (comboStep <= 1) phaseOverride = maxTicks;


	}

	private static void addMenuItems() {
		switch (level) {
		default:
			if (isSpecialRound()) {
				unlinkSprite(spriteBanks[0][19], 1);
				unlinkSprite(spriteBanks[0][23], 1);
			}	
			break;
		case 0:
		case 1:
			configureSprite(spriteBanks[0][23], 0, "/6", 23);
			configureSprite(spriteBanks[0][19], 0, "/6", 19);
			configureSprite(spriteBanks[0][29], 0, "/6", 29);
			configureSprite(spriteBanks[0][21], 0, "/6", 21);
			configureSprite(spriteBanks[0][24], 0, "/6", 24);
			break;			
		case 2:
			unlinkSprite(spriteBanks[0][26], 2);
			break;
		case 4:
			if (bankIndex == 1) {
				unlinkSprite(spriteBanks[0][17], 1);
				unlinkSprite(spriteBanks[0][10], 1);
				unlinkSprite(spriteBanks[0][1], 2);
				unlinkSprite(spriteBanks[0][19], 2);
				unlinkSprite(spriteBanks[0][20], 1);
				unlinkSprite(spriteBanks[0][23], 2);
				unlinkSprite(spriteBanks[0][25], 1);
				
				unlinkSprite(spriteBanks[0][3], 3);
				unlinkSprite(spriteBanks[0][29], 1);
				unlinkSprite(spriteBanks[0][26], 1);			
				unlinkSprite(spriteBanks[0][21], 2);
				unlinkSprite(spriteBanks[0][27], 1);
				unlinkSprite(spriteBanks[0][28], 1);
				
				unlinkSprite(spriteBanks[0][18], 1);
				unlinkSprite(spriteBanks[0][24], 1);
				unlinkSprite(spriteBanks[0][22], 1);
			}						
		}
	}

	private static boolean isSpecialRound() {
		return level == 5 || level == 7 || level == 3 || level == 6;
	}

	private static void prepareUnitSlots() {
		setUnlockFlag(0, 8);
		setUnlockFlag(0, 7);
		setUnlockFlag(0, 6);
		setUnlockFlag(0, 3);
		setUnlockFlag(0, 2);
		setUnlockFlag(0, 9);
		setUnlockFlag(0, 10);
		setUnlockFlag(0, 11);
		// 7 unlocks mode 1 slots 0, 1 and 2 (bits 0-2).
		bonusB = 7;
		
		switch (level) {
		case 1:
			setUnlockFlag(0, 4);
			// falls through
		case 0:
			setUnlockFlag(0, 3);
			break;
		}
		// remember the stats of units whose upgrade level is still zero
		for (int i = 2; i < 6; i++) {
			if (0 < bonusValues[4 *(i - 2)]) continue;
			Layer2 ll;
			if (null != (ll = getSpriteByTemplate(i))) {
				bonusValues[4 *(i - 2) + 1] = (byte) ll.attributes[2];
				bonusValues[4 *(i - 2) + 2] = (byte) ll.attributes[5];
				bonusValues[4 *(i - 2) + 3] = (byte) ll.attributes[9];
			}
		}
	} 

	private static boolean isUnlocked(int mode, int item) {
		switch (mode) {
		case 0:
			return Layer2.hasFlag(bonusA, 1 << item);
		case 1:
			return Layer2.hasFlag(bonusB, 1 << item);
		default:
			return false;
		}
	}
	 
	public static void setUnlockFlag(int mode, int itemIndex) {
		bonusA |= 1 << itemIndex;
	}

	/** can I use this item yet? */
	private static boolean canUse(int mode, int i) {
		switch(mode) {
		case 1:
			return true;
		case 0:
			switch (i) {
			case 0:
			case 1:
				return false;	
			case 2:
			case 3:
			case 4:
			case 5:
				return bonusValues[(i - 2) * 4] < 3;
				
			case 6:
				if (!player.hasItem(i))
					return true;
				return false;
			case 7:
			case 8:
				if (player.effects[i] == null)
					return true;
				if (player.effectLevel(i) < 200)
					return true;
				return false;
			case 9:
			case 10:
			case 11:
				if (player.hasItem(i - 7)) {
					if (player.effects[i - 7] == null)
						return true;
					int value = player.effectLevel(i - 7);
					// With variant 5 the level of effect 2 is effects[2][0] plus effects[5][1].
					if (player.variant == 5 && i - 7 == 2) {
						value = player.effects[2][0]
								+ player.effects[5][1];
					}
					if (value < 200)
						return true;
				}
				return false;
			}
			break;
		}
		return false;
	}

	/**
	 * This must list items in the same order as findCurrentSlot, or the rows would point at the
	 * wrong items.
	 */
	private static int countSlots(int mode1) {
		int counted = 0;
		switch (mode1) {
		case 1:
			return 3;
		case 0:
			for (int i = 0; i < 12; i++) {
				if (canUse(mode1, i))
					counted++;
			}
			break;
		}
	
		return counted;
	}

	private static int getCost(int mode, int id) {
		int i = 0;
		switch(mode){
		case 0:
			while (i < costTable2.length) {
				if (costTable2[i][0] == id) {
					// The first six rows are priced by upgrade level: level 2 reads column 3.
					// Later rows have one fixed price, and an id with no row costs 0.
					if (i < 6)
						return costTable2[i][bonusValues[4*(id - 2)] + 1];
					else
						return costTable2[i][1];
				}
				i++;
			}
		default:break;
		case 1:
			while (i < altCostTable.length) {
				if (altCostTable[i][0] == id)
					return altCostTable[i][costColumn];
				i++;
			}
		}
		return 0;
	}

	/**
	 * This maps the visible row back to an item index by counting only usable items. It returns 0
	 * when the row is past the end.
	 */
	private static int findCurrentSlot() {
		int count = 12;
		if (1 == gameMode) count = 3;

		int slot = -1;
		for (int i = 0; i < count; i++) {
			if (canUse(gameMode, i)) {
				slot += 1;
				if (slot == selectedRow)
					return i;
			}
		}

		return 0;
	}
}
