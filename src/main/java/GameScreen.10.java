import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Callback {
	private static int auxCounter = 0;
	public static Sprite[] fonts = new Sprite[2];
	public static Sprite[][] spriteBanks;
	private static int storedLeft;
	private static int storedTop;
	private static int storedRight;
	private static int storedBottom;
	public static Entity[] sprites2;
	public static int actorCount;
	public static Actor[] actorsB;
	public static int actorBCount;
	private static int storedCount;
	private static int storedIndex;
	private static int storedTimer;
	public static Entity[] bgLayers;
	private static Effect[] effects;
	private static int storedMode;
	static Player player;
	private static int storedFrame;
	private static int mapWidth;
	private static int mapHeight;
	private static SpriteAnimator mainAnimator;
	private static boolean overlayActive;
	private static int overlayColor;
	public static int[] blockedIds;
	public static int[] clipBufA;
	static boolean needsRedraw;
	static boolean needsReload;
	private static Image cachedImage;
	private static SpriteAnimator secondaryAnimator;
	private static Dialog dialog;
	private static Image[] cachedImages;
	private static boolean initialized;
	private static String pendingText;
	static Npc activeNpc;
	private static int followMode;
	public static int cameraMode;
	private static int modeTicks;
	private static int scrollLimit;
	private static int scrollDivisor;
	private static int leadX;
	private static int leadY;
	private static boolean lookAhead;
	public static int cameraX;
	public static int cameraY;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static boolean snapCamera;
	private static int targetX;
	private static int targetY;
	private static int velX;
	private static int velY;
	private static int cameraMinX;
	private static int cameraMaxX;
	private static int cameraMinY;
	private static int cameraMaxY;
	private static int waiting;
	private static int easeTimer;
	private static int dirX;
	private static int dirY;
	private static int dirXTicks;
	private static int dirYTicks;
	public static int[] viewRect;
	public static Actor focus;
	private static Actor prevFocus;
	public static int baseY;
	private static int baseX;
	static int moveTicks;
	static boolean restricted;
	static SkinSprite cachedResource;
	private static Entity skinData;
	private static Sprite[][] heroSkins;
	private static int menuTimerB;
	private static int coinState;
	private static int menuX;
	private static int menuY;
	private static int coinX;
	private static int coinY;
	private static int menuBaseY;
	private static int coinDelay;
	private static SpriteAnimator popupLabel;
	private static String bannerText;
	private static String coinText;
	private static int popupDuration;
	private static int menuSpacing;
	private static int labelWidth;
	private static int labelHeight;
	private static int popupTargetY;
	private static int coinTargetY;
	static int currentScreen;
	private static Npc hero;
	private static boolean hidden;

	private static int removeEntity(Entity[] list, int count, Entity entity) {
		int index;
		if ((index = indexOf(list, count, entity)) != -1) {
			count = removeAt(list, count, index);
		}
		return count;
	}

	// Removes by moving the last element into the freed slot.
	static int removeAt(Entity[] list, int count, int index) {
		if (count > 0 && index < count) {
			--count;
			list[index] = list[count];
		}
		return count;
	}

	static int indexOf(Entity[] list, int count, Entity entity) {
		for (int i = 0; i < count; i++) {
			if (list[i] == entity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Capacity is not checked, so the array must have room for one more entry.
	 */
	static int addUnique(Entity[] list, int count, Entity entity) {
		if (indexOf(list, count, entity) == -1) {
			list[count++] = entity;
		}
		return count;
	}

	/**
	 * Returns 0 so the caller can store it as the new count.
	 */
	static int clearEntities(Entity[] list, int count) {
		for (int i = 0; i < count; ++i) {
			list[i] = null;
		}
		return 0;
	}

	static void registerEntity(Entity entity) {
		actorCount = addUnique(sprites2, actorCount, entity);
	}

	static boolean isRegistered(Entity entity) {
		return indexOf(sprites2, actorCount, entity) != -1;
	}

	static void registerActorB(Entity entity) {
		actorBCount = addUnique(actorsB, actorBCount, entity);
	}

	private static void setPaused(boolean reactivate) {
		// Freezing is only switched on here. On reactivation only active type 5 actors get flag 8
		// back.
		for (int i = actorCount - 1; i >= 0; --i) {
			Entity entity;
			if ((entity = sprites2[i]).hasFlag(16384)) {
				boolean freeze;
				switch (entity.type) {
					case 5:
					case 8:
					case 11:
					case 23:
					case 24:
					case 26:
					case 27:
					case 32:
					case 33:
					case 37:
					case 101:
					case 1001:
						freeze = true;
						break;
					default:
						freeze = entity instanceof Npc;
						break;
				}

				if (freeze) {
					sprites2[i].setFrozen(true);
				}
			} else if (reactivate) {
				switch (entity.type) {
					case 5:
						if (((Actor) sprites2[i]).isActive()) {
							setActorFlag(sprites2[i], 8, true);
						}
						break;
					default:
						break;
				}
			}
		}

	}

	static void setFocus(Actor newFocus, boolean snap, int unused) {
		// A null focus restores the previous focus. Passing the current focus leaves snap and
		// waiting unchanged, and the player is the fallback.
		if (newFocus == null) {
			focus = prevFocus;
			snapCamera = snap;
			waiting = 0;
		} else if (newFocus != focus) {
			prevFocus = focus;
			focus = newFocus;
			snapCamera = snap;
			waiting = 0;
		}

		if (focus == null) {
			focus = player;
		}

		easeTimer = 2;
		refreshFocus();
	}

	static void refreshFocus() {
		// Modes 3 and 5 keep their mode whatever the focus.
		if (cameraMode == 3 || cameraMode == 5) {
			return;
		}

		int mode = 0;
		if (focus.type == 5) {
			mode = 1;
		}

		// An Npc's own camera mode overrides the type-5 choice.
		if (focus instanceof Npc) {
			mode = ((Npc) focus).getCameraMode();
		}

		setCameraMode(mode);
	}

	// Alternates a vertical offset on every call while a sway amount is set.
	private static void toggleSway() {
		// With baseX 2, the first call moves cameraY by -512, the next by nothing and the third by
		// +512, so the view returns every four calls.
		if (baseX != 0) {
			if (baseY == 0) {
				baseX = -baseX;
				baseY = baseX << 8;
			} else {
				baseY = 0;
			}

			cameraY += baseY;
		}
	}

	private static void resetCamera() {
		baseX = 0;
		snapCamera = true;
		cameraMode = 0;
		scrollLimit = 3840;
		// The camera stops 5 px short of the far map edges. A 1000 px wide map gives a largest
		// left edge of 675 px.
		int maxX = mapWidth - 320 - 5;
		int maxY = mapHeight - 240 - 5;

		cameraMinX = 0 << 8;
		cameraMinY = 0 << 8;
		cameraMaxX = maxX << 8;
		cameraMaxY = maxY << 8;
		cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
		cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
		updatePhysics();
	}

	private static void updateCamera() {
		// While waiting counts down, velocity is not recomputed, so the last velocity keeps moving
		// the camera. Reaching zero starts a 100-tick eased follow.
		if (waiting > 0) {
			--waiting;
			if (waiting <= 0) {
				easeTimer = 100;
				followMode = 1;
			} else {
				followMode = 0;
			}
		} else {
			int distX = targetX - cameraX;
			int distY = targetY - cameraY;
			switch (cameraMode) {
				case 5:
				case 6:
				case 7:
					// These modes close 30% of the remaining gap per tick.
					velX = distX * 30 / 100;
					velY = distY * 30 / 100;
					break;
				default:
					if (followMode == 1) {
						velX = computeParabola(distX, 12800);
						velY = computeParabola(distY, 12800);
					} else if (followMode == 0) {
						velX = computeScrollX(distX, scrollLimit, scrollDivisor);
						velY = computeScrollX(distY, scrollLimit, scrollDivisor);
					}
					break;
			}
		}

		if (easeTimer > 0) {
			--easeTimer;
			// When the ease runs out, the camera stops and holds for 30 ticks.
			if (easeTimer <= 0) {
				velY = 0;
				velX = 0;
				waiting = 30;
			}
		}

		cameraX += velX;
		cameraY += velY;

		// Keep the focus inside a margin of the visible area.
		int focusX = focus.posX;
		int focusY = focus.posY;
		// Positions are fixed point with 8 fraction bits: 10240 is 40 px and 81920 the 320 px view
		// width, so the focus stays at least 40 px from either side.
		if (cameraX > focusX - 10240) {
			cameraX = focusX - 10240;
		} else if (cameraX + 81920 < focusX + 10240) {
			cameraX = focusX + 10240 - 81920;
		}

		// The focus stays at least 60 px (15360) below the top edge. Once this clamp applies the
		// bottom check cannot, so returning skips nothing.
		if (cameraY > focusY - 15360) {
			cameraY = focusY - 15360;
			return;
		}

		// 61440 is the 240 px view height and 7680 a 30 px bottom margin.
		if (cameraY + 61440 < focusY + 7680) {
			cameraY = focusY + 7680 - 61440;
		}

	}

	private static int computeScrollX(int distance, int limit, int divisor) {
		// With divisor 25, a 2560 (10 px) gap becomes 102 before computeOffset gets the limit.
		distance /= divisor;
		return computeOffset(distance, limit);
	}

	private static int computeParabola(int distance, int limit) {
		// easeTimer is the divisor and must be nonzero here. With easeTimer 100, a distance of
		// 5120 (20 px) gives a step of 51; at easeTimer 1 the step is the whole distance.
		int step = distance / easeTimer;
		if (Math.abs(distance) <= Math.abs(step)) {
			step = distance;
		}
		return computeOffset(step, 12800);
	}

	private static void setCamTarget(int newX, int newY) {
		targetX = newX;
		cameraX = newX;
		targetY = newY;
		cameraY = newY;
		snapCamera = false;
		velX = 0;
		velY = 0;
	}

	static void setCameraMode(int mode) {
		// Bit 536870912 on the player marks mode 5. It is cleared on leaving mode 5 and whenever
		// the vehicle takes focus.
		if (mode == 5) {
			player.setFlag(536870912);
		} else if (cameraMode == 5) {
			player.clearFlag(536870912);
		}

		// A player in a vehicle hands focus to the vehicle and forces mode 1, whatever mode was
		// asked for.
		if (focus == player && player.vehicle != null) {
			focus = player.vehicle;
			cameraMode = 1;
			player.clearFlag(536870912);
		} else {
			cameraMode = mode;
		}

		// easeTimer is reassigned to 2 after this switch, so every mode change starts a 2-tick
		// ease with modeTicks at zero.
		switch (cameraMode) {
			case 1:
				leadX = 64000;
				leadY = 64000;
				break;
			case 4:
			case 5:
				waiting = 0;
				easeTimer = 100;
				break;
			default:
				leadX = 64000;
				leadY = 64000;
				break;
		}

		easeTimer = 2;
		modeTicks = 0;
	}

	private static boolean canMove() {
		// False in player states 8 and 9, or when restricted and not in a vehicle. A refusal also
		// cancels any wait and restarts the short ease.
		if (player.getState() != 8 && player.getState() != 9 && (!restricted || player.vehicle != null)) {
			return true;
		} else {
			waiting = 0;
			easeTimer = 2;
			return false;
		}
	}

	private static void updatePhysics() {
		switch (cameraMode) {
			case 0: {
				if (player.vehicle != null) {
					setCameraMode(1);
					return;
				}

				scrollLimit = 3840;
				scrollDivisor = 25;
				boolean moving = focus.speed != 0;
				boolean settled;
				if (cameraMode != 3 && cameraMode != 6 && cameraMode != 7) {
					// Look-ahead starts only after 5 consecutive moving ticks. Any stop resets the
					// count.
					if (focus.speed != 0) {
						settled = ++moveTicks >= 5;
					} else {
						moveTicks = 0;
						settled = false;
					}
				} else {
					settled = true;
				}

				if (settled && canMove()) {
					lookAhead = true;
					waiting = 0;
					easeTimer = 2;
					followMode = 0;
				} else if (moving && canMove()) {
					waiting = 30;
					cameraX += dirX * player.speed;
					cameraY += dirY * player.speed;
					followMode = 0;
				} else {
					lookAhead = false;
				}

				updateTarget();
				if (snapCamera) {
					setCamTarget(targetX, targetY);
					break;
				}

				updateCamera();
				toggleSway();
				break;
			}
			case 1: {
				if (player.vehicle == null) {
					cameraMode = 0;
					return;
				}

				scrollDivisor = 15;
				scrollLimit = 12800;
				boolean moving = player.vehicle.speed != 0;
				// speed >> 8 is whole pixels per tick. At 6 or more the camera leads the vehicle;
				// below that it is pushed along.
				if (moving && player.vehicle.speed >> 8 >= 6 && canMove()) {
					lookAhead = true;
					waiting = 0;
					easeTimer = 2;
					followMode = 0;
				} else if (player.vehicle.speed >> 8 < 6 && canMove()) {
					lookAhead = false;
					cameraX += dirX * player.vehicle.speed;
					cameraY += dirY * player.vehicle.speed;
					waiting = 0;
					easeTimer = 2;
					followMode = 0;
				} else {
					lookAhead = false;
				}

				updateTarget();
				if (snapCamera) {
					setCamTarget(targetX, targetY);
					break;
				}

				updateCamera();
				toggleSway();
				break;
			}
			case 2:
				waiting = 0;
				scrollLimit = 12800;
				scrollDivisor = 15;
				easeTimer = 2;
				followMode = 0;
				updateTarget();
				updateCamera();
				break;
			case 4:
				easeTimer = 2;
				updateCamera();
				if (focus.speed != 0 || velX == 0 && velY == 0) {
					refreshFocus();
				}
				break;
			case 5:
				// Mode 5 lasts one tick, then returns to mode 0 behind a 10-tick wait.
				waiting = 10;
				setCameraMode(0);
				break;
			case 6:
			case 7:
				if (currentScreen != 1) {
					waiting = 0;
					easeTimer = 2;
					updateTarget();
					updateCamera();
					// Mode 6 becomes 7 within 50 px of the target and is updated again in the same
					// tick.
					if (cameraMode == 6 && distance(targetX - cameraX >> 8, targetY - cameraY >> 8) <= 50) {
						setCameraMode(7);
						updateTarget();
						updateCamera();
					}
				}
				break;
			case 8:
				waiting = 0;
				easeTimer = 2;
				followMode = 0;
				updateTarget();
				updateCamera();
				// Mode 8 hands over to mode 9 once the camera is within 3 px of the map origin.
				if (cameraX >> 8 < 3 && cameraY >> 8 < 3) {
					setCameraMode(9);
				}
				break;
			case 9:
				if (focus.speed != 0) {
					refreshFocus();
				}
				break;
			case 10:
				cameraX += dirX * player.speed;
				cameraY += dirY * player.speed;
				break;
			default:
				break;
		}

		// Clamping runs after every mode, so no branch can scroll past the limits set in
		// resetCamera.
		cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
		cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		// 81664 and 61184 are 319 and 239 px, so the rect holds the inclusive corners of the
		// 320x240 view.
		viewRect[2] = cameraX + 81664;
		viewRect[3] = cameraY + 61184;
		System.arraycopy(viewRect, 0, blockedIds, 0, 4);
		// 40960 and 81920 are 160 px and 320 px margins for the two wider rects.
		expandRect(blockedIds, 40960, 40960);
		System.arraycopy(viewRect, 0, clipBufA, 0, 4);
		expandRect(clipBufA, 81920, 81920);
		++modeTicks;
	}

	/**
	 * Both positions are cut to whole pixels before subtracting. Points on the box edges count as
	 * outside.
	 */
	static boolean isPlayerInBox() {
		int screenX = (player.posX >> 8) - (cameraX >> 8);
		int screenY = (player.posY >> 8) - (cameraY >> 8);
		return screenX > boxX && screenX < boxX + boxWidth && screenY > boxY && screenY < boxY + boxHeight;
	}

	private static void updateTarget() {
		if (focus == null) {
			return;
		}

		switch (cameraMode) {
			case 0:
			case 1:
			case 5: {
				int aheadX = leadX;
				int aheadY = leadY;
				int direction = GameBase.directionIndex(focus.heading);
				int flags = 3;
				int signX;
				// dirX keeps the sign of the heading's x step, and dirXTicks restarts whenever
				// that sign changes.
				if ((signX = GameBase.stepX(direction) == 0 ? 0 : (GameBase.stepX(direction) < 0 ? -1 : 1)) == dirX) {
					if ((dirXTicks += GameBase.frameStep) > 2) {
						flags = 2;
					}
				} else {
					dirXTicks = 0;
					dirX = signX;
				}

				int signY;
				if ((signY = GameBase.stepY(direction) == 0 ? 0 : (GameBase.stepY(direction) < 0 ? -1 : 1)) == dirY) {
					if ((dirYTicks += GameBase.frameStep) > 2) {
						flags &= ~2;
					}
				} else {
					dirYTicks = 0;
					dirY = signY;
				}

				// Holding an item cuts the 250 px lead to 190 px across and 230 px down. Diagonal
				// movement uses 230 px on both axes.
				if (player.heldItem != null) {
					aheadX -= 15360;
					aheadY -= 5120;
				} else if (Math.abs(dirX) == 1 && Math.abs(dirY) == 1) {
					aheadX = 58880;
					aheadY = 58880;
				}

				// No lead on an axis the heading does not move along.
				if (dirX == 0) {
					aheadX = 0;
				}

				if (dirY == 0) {
					aheadY = 0;
				}

				if (lookAhead) {
					targetX = focus.aheadX(aheadX);
					targetY = focus.aheadY(aheadY);
				} else {
					targetX = focus.posX;
					targetY = focus.posY;
				}
				break;
			}
			case 2:
			case 8:
				if (player.vehicle == null && player != null && player.target != null) {
					// + binds before >>, so this is the midpoint of player and target.
					targetX = player.posX + player.target.posX >> 1;
					targetY = player.posY + player.target.posY >> 1;
				} else {
					targetX = focus.aheadX(25600);
					targetY = focus.aheadY(25600);
				}
				break;
			case 6:
			case 7:
				targetX = focus.posX;
				targetY = focus.posY;
				break;
			default:
				break;
		}

		// Targets are stored as the top-left corner of the view.
		targetX -= 40960;
		targetY -= 30720;
	}

	static boolean isPointVisible(int x, int y) {
		return containsPoint(x, y, viewRect);
	}

	static boolean isRectVisible(int[] rect) {
		return intersects(rect, viewRect);
	}

	private static void initHeroSkins() {
		if (heroSkins == null) {
			short[] counts = skinData.params;
			heroSkins = new Sprite[19][];

			// Built once: set i gets skinData.params[i] slots, 19 sets in all.
			for (int i = 0; i < 19; ++i) {
				short count = counts[i];
				heroSkins[i] = new Sprite[count];
			}

		}
	}

	private static void loadHeroSkin(int skinIndex) {
		(new StringBuffer()).append("HERO_SKIN_SPRITES: ").append(skinIndex);
		int index = 0;

		// skinIndex counts slots across sets in order. With sets of 3 and 4, index 4 is set 1 slot
		// 1. It loads sprite skinIndex + 1, and an index past the last slot loads nothing.
		for (int set = 0; set < heroSkins.length; ++set) {
			for (int slot = 0; slot < heroSkins[set].length; ++slot) {
				if (index == skinIndex) {
					heroSkins[set][slot] = loadSprite(skinIndex + 1);
					return;
				}

				++index;
			}
		}

	}

	private static void applyHeroSkins() {
		if (cachedResource == null) {
			(cachedResource = new SkinSprite()).load(GameBase.openResource(0), 0);
		}

		SkinSprite skin = cachedResource;
		skin.skinSets = heroSkins;
		skin.skinSetCount = skin.skinSets.length;
		skin.skinSelection = new byte[skin.skinSetCount];
		skin.skinVariants = new byte[skin.skinSetCount];
		// The extra last entry holds frameCount, so group g spans groupStarts[g] up to
		// groupStarts[g + 1]. Frame group numbers must be below skinSetCount.
		skin.groupStarts = new int[skin.skinSetCount + 1];
		int[] groupStarts = skin.groupStarts;
		Sprite sprite = skin;
		// Record the first frame of each frame group.
		byte group = -1;
		for (int frame = 0; frame < sprite.frameCount; frame++) {
			if (sprite.frameOffset(frame) == 0 && group != sprite.frameGroups[frame]) {
				group = sprite.frameGroups[frame];
				if (groupStarts != null) {
					groupStarts[group] = frame;
				}
			}
		}

		if (groupStarts != null) {
			groupStarts[groupStarts.length - 1] = sprite.frameCount;
		}

		spriteBanks[2][0] = cachedResource;
	}

	static void showCoinText() {
		coinState = 6;
		coinDelay = menuSpacing;
		coinX = 120;
		coinY = 80;
		coinTargetY = 220;
		int val = Reward.pending;
		coinText = (new StringBuffer()).append("+").append(getString(116)).append(GameBase.formatNumber(val, 0)).toString();
	}

	static void startPopup() {
		// The pending reward is credited at once, before the popup shows it.
		if (Reward.pending > 0) {
			Player.money += Reward.pending;
			Reward.pending = 0;
		}

		menuTimerB = 1;
		menuBaseY = popupDuration;
		menuX = 0;
		menuY = 0;
		if (popupLabel == null) {
			popupLabel = new SpriteAnimator(spriteBanks[1][4], 0, 0);
		}

		int idx = Player.lastPickup.icon.getFrame();
		labelWidth = 35 + spriteBanks[1][4].getFrameWidth(idx);
		labelHeight = 4 + spriteBanks[1][4].getFrameHeight(idx);
		popupLabel.setAnimation(Player.lastPickup.icon.getAnimation(), -1);
		if (Player.lastPickup.type == 33) {
			bannerText = (new StringBuffer()).append("+ ").append(Player.lastPickup.params[5]).toString();
		}

		if (Player.lastPickup.type == 35) {
			// Kinds 0-4 and 5-6 only set the banner and keep the slide-in state. Kind 7 shows a
			// collected / goal counter instead.
			switch (Player.lastPickup.params[4]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					bannerText = "+ 10";
					return;
				case 5:
				case 6:
					bannerText = "+ 1";
					return;
				case 7:
					menuBaseY = menuSpacing;
					Actor.collectGoal = Player.lastPickup.params[5];
					bannerText = (new StringBuffer()).append(Actor.collected).append(" / ").append(Player.lastPickup.params[5]).toString();
					menuX = 120;
					menuY = 80;
					menuTimerB = 4;
					popupTargetY = 220;
					break;
				default:
					break;
			}
		}

	}

	private static void updateCoinPopup() {
		fonts[0].setPalette(0);
		switch (coinState) {
			case 1:
				if (coinX < labelWidth) {
					coinX += 4;
				} else {
					coinState = 2;
					coinX = labelWidth;
				}
				break;
			case 2:
				// The post-decrement holds state 2 for coinDelay + 2 ticks, one more than the
				// pre-decremented states.
				if (coinDelay-- < 0) {
					coinState = 3;
					coinDelay = popupDuration;
				}
				break;
			case 3:
				if (coinX > 0) {
					coinX -= 4;
				} else {
					coinState = 0;
					coinX = 0;
				}
				break;
			case 4:
				if (--coinDelay < 0) {
					coinState = 0;
					Player.pendingReward = 0;
				} else {
					// Text rises while more than three fifths of the delay remains. With
					// menuSpacing 50 that is the first 19 ticks.
					if (coinDelay > menuSpacing / 5 * 3 && coinTargetY > coinY) {
						--coinTargetY;
					}

					// This branch runs only when pendingReward is zero, since a nonzero multiple
					// of menuSpacing cannot divide to zero. Otherwise one unit moves per tick plus
					// pendingReward / menuSpacing. menuSpacing must be nonzero.
					if (Player.pendingReward % menuSpacing == 0 && Player.pendingReward / menuSpacing == 0) {
						Player.money += Player.pendingReward / menuSpacing;
					} else {
						++Player.money;
						--Player.pendingReward;
						Player.money += Player.pendingReward / menuSpacing;
					}

					spriteBanks[1][4].drawFrame(GameBase.graphics, 299, 120, 60, 0);
				}
				break;
			case 5:
				if (--coinDelay < 0) {
					coinState = 0;
				}
				break;
			case 6:
				if (--coinDelay < 0) {
					coinState = 0;
				} else {
					if (coinDelay > menuSpacing / 5 * 3 && coinTargetY > coinY) {
						--coinTargetY;
					}

					// As in state 4, this branch is taken only when Reward.pending is zero.
					if (Reward.pending % menuSpacing == 0 && Reward.pending / menuSpacing == 0) {
						Player.money += Reward.pending / menuSpacing;
					} else {
						++Player.money;
						--Reward.pending;
						Player.money += Reward.pending / menuSpacing;
					}
				}
				break;
			default:
				return;
		}

		if (coinState == 0) {
			return;
		} else {
			GameBase.graphics.setColor(14974000);
			if (coinState == 4) {
				fonts[0].drawString(GameBase.graphics, coinText, coinX, coinY, 1);
				fonts[0].drawString(GameBase.graphics, "+ $100", coinX, coinTargetY, 1);
			} else if (coinState == 6) {
				fonts[0].drawString(GameBase.graphics, coinText, coinX, coinTargetY, 1);
			} else if (coinState == 5) {
				fonts[0].drawString(GameBase.graphics, "- $10", coinX, coinY, 1);
			} else {
				// The slide states draw a bar coinX wide, with the icon labelWidth left of its
				// right edge.
				GameBase.graphics.fillRect(0, 120, coinX, labelHeight);
				fonts[0].drawString(GameBase.graphics, coinText, coinX - 2, 120 + labelHeight / 2, 10);
				popupLabel.setPosition(coinX - labelWidth, 120 + labelHeight / 2);
				popupLabel.update();
				popupLabel.draw();
			}
		}
	}

	private static void updateTextPopup() {
		fonts[0].setPalette(0);
		switch (menuTimerB) {
			case 1:
				if (menuX < labelWidth) {
					menuX += 4;
				} else {
					menuTimerB = 2;
					menuX = labelWidth;
				}
				break;
			case 2:
				if (menuBaseY-- < 0) {
					menuTimerB = 3;
					menuBaseY = popupDuration;
				}
				break;
			case 3:
				if (menuX > 0) {
					menuX -= 4;
				} else {
					menuTimerB = 0;
					menuX = 0;
				}
				break;
			case 4:
				if (--menuBaseY < 0) {
					menuTimerB = 0;
					Player.pendingReward = 0;
				} else {
					if (menuBaseY > menuSpacing / 5 * 3 && popupTargetY > menuY) {
						--popupTargetY;
					}

					if (Player.pendingReward % menuSpacing == 0 && Player.pendingReward / menuSpacing == 0) {
						Player.money += Player.pendingReward / menuSpacing;
					} else {
						++Player.money;
						--Player.pendingReward;
						Player.money += Player.pendingReward / menuSpacing;
					}

					spriteBanks[1][4].drawFrame(GameBase.graphics, 299, 160, 80, 0);
				}
				break;
			case 5:
				if (--menuBaseY < 0) {
					menuTimerB = 0;
				}
				break;
			case 6:
				if (--menuBaseY < 0) {
					menuTimerB = 0;
				} else {
					if (menuBaseY > menuSpacing / 5 * 3 && popupTargetY > menuY) {
						--popupTargetY;
					}

					if (Reward.pending % menuSpacing == 0 && Reward.pending / menuSpacing == 0) {
						Player.money += Reward.pending / menuSpacing;
					} else {
						++Player.money;
						--Reward.pending;
						Player.money += Reward.pending / menuSpacing;
					}
				}
				break;
			default:
				return;
		}

		if (menuTimerB == 0) {
			return;
		} else {
			GameBase.graphics.setColor(14974000);
			if (menuTimerB == 4) {
				fonts[0].drawString(GameBase.graphics, bannerText, menuX, menuY, 1);
				fonts[0].drawString(GameBase.graphics, "+ $100", menuX, popupTargetY, 1);
			} else if (menuTimerB == 6) {
				fonts[0].drawString(GameBase.graphics, bannerText, menuX, popupTargetY, 1);
			} else if (menuTimerB == 5) {
				fonts[0].drawString(GameBase.graphics, "- $10", menuX, menuY, 1);
			} else {
				GameBase.fillRect(GameBase.graphics, 0, 120, menuX, labelHeight);
				fonts[0].drawString(GameBase.graphics, bannerText, menuX - 2, 120 + labelHeight / 2, 10);
				popupLabel.setPosition(menuX - labelWidth, 120 + labelHeight / 2);
				popupLabel.advance(1);
				popupLabel.draw();
			}
		}
	}

	private static void paintOverlay() {
		// Skipped on screen 18 or while hidden. Colour 0 covers everything; any other colour
		// redraws hero and player above the fill.
		if (overlayActive && 18 != currentScreen && !hidden) {
			GameBase.setClip(GameBase.graphics, 0, 0, 320, 240);
			GameBase.graphics.setColor(overlayColor);
			GameBase.fillRect(GameBase.graphics, 0, 0, 320, 240);
			if (overlayColor != 0) {
				if (hero instanceof Npc) {
					hero.draw(GameBase.graphics);
				}

				player.draw(GameBase.graphics);
			}

		}
	}
}
