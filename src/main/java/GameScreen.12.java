import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Callback {
	static int level;
	public static TextRenderer[] fonts = new TextRenderer[2];
	public static TextRenderer[][] spriteBanks;
	public static Vector messages2;

	static CountdownTimer player;

	private static int outroTimer;
	private static Layer currentMap;
	private static Actor bankSprite;
	static boolean autoSave2;
	static Item[] entities;
	static Actor activeDialog;
	static boolean hardMode;
	private static Layer2 swapTemp;
	private static int[][] gridCells;
	private static byte mode2;
	private static byte[] recordBuffer;
	public static int cameraX,
	        cameraY;
	public static int[] blockedPoints;

	private static TextRenderer activeSprite;
	private static int anchorX,
	        anchorY,
	        sizeX,
	        sizeY,
	        colorValue;
	static Actor focusedItem;
	private static Actor leftItem,
	        rightItem;
	static Actor bottomItem;
	private static Graphics bufferGraphics;
	private static int bufWidth,
	        bufHeight,
	        tileW,
	        tileH,
	        stepW,
	        stepH,
	        cursorA,
	        cursorB,
	        cursorC,
	        cursorD,
	        offsetX,
	        offsetY;
	private static Layer[] arrowLayers;
	private static int[] arrowX,
	        arrowY,
	        targetX,
	        targetY;
	private static byte[] arrowFlags;
	private static int[] arrowFrames;
	private static boolean[] arrowHidden;
	private static int actionCounter;
	private static Layer leftHandler,
	        rightHandler;

	/**
	 * Draws a hint icon for one sprite inside a minimap-like span of spanWidth by spanHeight; the
	 * checks run in order and the first match picks the frame. The focused, right, left and bottom
	 * items take fixed frames before any attribute test.
	 */
	private static void drawSpriteHint(Graphics graphics,
			Layer2 sprite,
			int offX,
			int offY,
			int spanWidth,
			int spanHeight,
			Layer2 targetFilter) {
		int tileX,
		        tileY;

		tileX = sprite.posX / sizeX;
		tileY = sprite.posY / sizeY;

		int frame = -1;
		Item item = null;

		if (sprite == focusedItem)
			frame = 40;
		else if (sprite == rightItem)
			frame = 42;
		else if (sprite == leftItem)
			frame = 41;
		else if (sprite == bottomItem)
			frame = 324;
		else if ((item = ((Actor) sprite).item) != null
				&& item.attrs[22] == 2) {
			frame = spriteBanks[1][4].frameOf(111, 0);
			addArrow(72, (Actor) sprite, item);
		} else if (sprite.typeId == 22) {
			frame = spriteBanks[1][4].frameOf(108, 0);
			addArrow(123, (Actor) sprite, item);
		} else if (sprite.typeId == 2)
			frame = 12;
		else if (item != null && item.attrs[1] == 22 && sprite.typeId == 5) {
			if (player.actorsD != null
					&& sprite.group != player.actorsD.group)
				frame = spriteBanks[1][4].frameOf(110, 0);
		} else if (item != null && item.attrs[1] == 23) {
			if (sprite.typeId == 9) {
				if (((Assets) sprite).state != 7
						&& ((Assets) sprite).state != 17) {
					if (item.attrs[24] == sprite.group)
						frame = spriteBanks[1][4].frameOf(138, 0);
					else {
						frame = spriteBanks[1][4].frameOf(110, 0);
					}
				}
			} else if (sprite.typeId == 19) {
				int kind =
				        -1;
				// The kind comes from the brain when it has one, and from attrs[3] when there is
				// no brain or it reports -1.
				if (((Actor) sprite).brain != null)
					kind = ((Actor) sprite).brain.getKind();
				if (kind == -1)
					kind = sprite.attrs[3];

				switch (kind) {
					case 57:
						frame = spriteBanks[1][4].frameOf(106, 0);
						break;
					case 112:
						frame = spriteBanks[1][4].frameOf(101, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 113:
						frame = spriteBanks[1][4].frameOf(102, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 114:
						frame = spriteBanks[1][4].frameOf(103, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 115:
					case 116:
					case 117:
					case 118:
						frame = spriteBanks[1][4].frameOf(108, 0);
						addArrow(123, (Actor) sprite, item);
						break;
					default:
						break;
				}
			}
		} else if (item != null && (activeDialog == null
				|| activeDialog.hasFlag(8))) {
			if (sprite.typeId == 9) {
				if (((Assets) sprite).state != 7
						&& ((Assets) sprite).state != 17) {
					if (item.attrs[24] == sprite.group)
						frame = spriteBanks[1][4].frameOf(138, 0);
					else {
						frame = spriteBanks[1][4].frameOf(110, 0);
					}
					addArrow(64, (Actor) sprite, item);
				}
			} else if (sprite.typeId == 7) {
				frame = spriteBanks[1][4].frameOf(109, 0);
				addArrow(68, (Actor) sprite, item);
			} else if (sprite.typeId == 19) {
				int kind =
				        -1;
				if (((Actor) sprite).brain != null)
					kind = ((Actor) sprite).brain.getKind();
				if (kind == -1)
					kind = sprite.attrs[3];

				switch (kind) {
					case 57:
						frame = spriteBanks[1][4].frameOf(106, 0);
						break;
					case 112:
						frame = spriteBanks[1][4].frameOf(101, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 113:
						frame = spriteBanks[1][4].frameOf(102, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 114:
						frame = spriteBanks[1][4].frameOf(103, 0);
						addArrow(119, (Actor) sprite, item);
						break;
					case 115:
					case 116:
					case 117:
					case 118:
						frame = spriteBanks[1][4].frameOf(108, 0);
						addArrow(123, (Actor) sprite, item);
						break;
					default:
						break;
				}
			} else {
				frame = spriteBanks[1][4].frameOf(108, 0);
				if (item.attrs[1] == 19)
					addArrow(123, (Actor) sprite, item);
			}
		}

		// A frame of -1 means no case matched, so this sprite gets no hint.
		if (frame == -1)
			return;

		// Positions are fixed point with 8 fractional bits. 8192 is 32 pixels, and the origin is
		// clamped to [0, (anchorX - 64) << 8].
		final int startx = clamp(cameraX / sizeX - 8192, 0,
				((anchorX - 64) << 8));
		final int starty = clamp(cameraY / sizeY - 8192, 0,
				((anchorY - 64) << 8));

		final int dx = scaleOf(spanWidth);
		final int dy = scaleOf(spanHeight);

		final int px = startx + dx / 2;
		final int py = starty + dy / 2;

		int drawX = 0, drawY = 0;
		boolean flag = false;

		// pin the hint to the edge of the span that the line to the sprite crosses
		if (segmentBlocked(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8), (starty >> 8), (startx >> 8),
				(starty >> 8) + spanHeight - 1) == 1) {
			drawX = 1;
			drawY = baseY - (((starty) >> 8));
			flag = true;
		} else if (segmentBlocked(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8), (starty >> 8) + spanHeight - 1,
				(startx >> 8) + spanWidth, (starty >> 8) + spanHeight - 1) == 1) {
			drawX = baseX - (((startx) >> 8));
			drawY = baseY - (((starty) >> 8));
			flag = true;
		} else if (segmentBlocked(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8) + spanWidth, (starty >> 8),
				(startx >> 8) + spanWidth,
				(starty >> 8) + spanHeight - 1) == 1) {
			drawX = baseX - (((startx) >> 8)) - 1;
			drawY = baseY - (((starty) >> 8));
			flag = true;
		} else if (segmentBlocked(px >> 8, py >> 8, tileX >> 8, tileY >> 8,
				(startx >> 8), (starty >> 8), (startx >> 8) + spanWidth,
				(starty >> 8)) == 1) {
			drawX = baseX - (((startx) >> 8));
			drawY = baseY - (((starty) >> 8)) + 3;
			flag = true;
		}

		// When no span edge is crossed, the hint is drawn at the sprite's own scaled position
		// instead.
		TextRenderer bank = spriteBanks[1][4];

		if (flag)
			bank.draw(graphics, frame,
					(drawX + 4) + ((startx) >> 8) - offX,
					(drawY + 160) + ((starty) >> 8) - offY, 0);
		else
			bank.draw(graphics, frame,
					4 + (sprite.posX >> 8) / sizeX - offX,
					160 + (sprite.posY >> 8) / sizeY - offY, 0);

	}

	/**
	 * cursorA..cursorD hold the first and last visible column and row. Only newly exposed columns
	 * and rows are redrawn. For example, with stepW 16, tileW 176 and xa 40, the columns run from
	 * 2 to (40 + 175) / 16 = 13.
	 */
	private static void moveCursor(int xa, int ya) {
		offsetX = xa > 0 ? xa : 0;
		offsetY = ya > 0 ? ya : 0;
		int firstCol = (xa > 0 ? xa : 0) / stepW;
		int lastCol = ((xa > 0 ? xa : 0) + tileW - 1) / stepW;
		int firstRow = (ya > 0 ? ya : 0) / stepH;
		int lastRow = ((ya > 0 ? ya : 0) + tileH - 1) / stepH;
		// If the new range shares no cell with the old one, the cursor is reset so the whole range
		// counts as new.
		if (cursorA > lastCol || cursorB < firstCol || cursorC > lastRow
				|| cursorD < firstRow) {
			cursorA = -1;
			cursorB = -1;
			cursorC = -1;
			cursorD = -1;
		}
		if (firstCol < cursorA) {
			for (int col = firstCol; col < cursorA; col++) {
				redrawColumn(col, firstRow, lastRow);
			}
		} else if (lastCol > cursorB) {
			for (int col = cursorB + 1; col <= lastCol; col++) {
				redrawColumn(col, firstRow, lastRow);
			}
		}
		if (firstRow < cursorC) {
			for (int row = firstRow; row < cursorC; row++) {
				redrawRow(row, firstCol, lastCol);
			}
		} else if (lastRow > cursorD) {
			for (int row = cursorD + 1; row <= lastRow; row++) {
				redrawRow(row, firstCol, lastCol);
			}
		}
		cursorA = firstCol;
		cursorB = lastCol;
		cursorC = firstRow;
		cursorD = lastRow;
	}

	/**
	 * The buffer wraps in both directions. A span that runs past the right edge is drawn in two
	 * pieces. For example, with bufWidth 256, columns 224..272 become 224..256 and 0..32, and the
	 * second piece starts at map x 256.
	 */
	private static void redrawRow(int row, int firstCol, int lastCol) {
		row *= stepH;
		firstCol *= stepW;
		lastCol *= stepW;
		int bufY = row % bufHeight;
		int startX = firstCol % bufWidth;
		int endX = lastCol % bufWidth;
		// Equal start and end also take the split path below.
		if (startX < endX) {
			drawMapTile(bufferGraphics, startX, bufY, endX - startX + stepW, stepH, firstCol,
					row);
			return;
		} else {
			drawMapTile(bufferGraphics, startX, bufY, bufWidth - startX, stepH, firstCol,
					row);
			drawMapTile(bufferGraphics, 0, bufY, endX + stepW, stepH, firstCol
					+ bufWidth - startX, row);
			return;
		}
	}

	private static void redrawColumn(int col, int firstRow, int lastRow) {
		col *= stepW;
		firstRow *= stepH;
		lastRow *= stepH;
		int bufX = col % bufWidth;
		int startY = firstRow % bufHeight;
		int endY = lastRow % bufHeight;
		if (startY < endY) {
			drawMapTile(bufferGraphics, bufX, startY, stepW, endY - startY + stepH, col,
					firstRow);
			return;
		} else {
			drawMapTile(bufferGraphics, bufX, startY, stepW, bufHeight - startY, col,
					firstRow);
			drawMapTile(bufferGraphics, bufX, 0, stepW, endY + stepH, col, firstRow
					+ bufHeight - startY);
			return;
		}
	}

	private static void drawMapTile(Graphics graphics, int clipX, int clipY,
			int clipW, int clipH, int mapX, int mapY) {
		// The cell is filled with colorValue before the map image is drawn, so areas the image
		// leaves uncovered are not left stale.
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.setColor(colorValue);
		graphics.fillRect(clipX, clipY, clipW, clipH);
		int yShift = 0;
		// On level 7 the map image is drawn 7 pixels lower.
		if (level == 7)
			yShift = -7;
		activeSprite.draw(graphics, 0, -(mapX / bufWidth) * bufWidth,
				-(mapY / bufHeight) * bufHeight - yShift, 0);
	}

	/**
	 * Records one off-screen target in the next of at most 15 slots. The counter advances even
	 * when no edge is found, and that slot's layer is then null.
	 */
	private static void addArrow(int iconBase, Actor actor, Item item) {

		if (actionCounter < 0 || actionCounter >= 15
				|| actor == null)
			return;

		short kind = -1;
		short typeId = -1;

		if (item != null) {
			kind = item.attrs[22];
			typeId = item.attrs[1];
		}

		// Type 9 actors get no arrow for item types 0, 1 or 21.
		if ((typeId == 1 || typeId == 0
				|| typeId == 21)
				&& (actor instanceof Actor && actor.typeId == 9))
			return;

		// only one arrow per kind
		for (int slot = 0; slot < actionCounter; slot++)
			if (arrowFlags[slot] == (byte) kind
					&& (typeId != 1 && typeId != 0
							&& typeId != 21))
				return;

		// While a slot is active, only kinds 0 and 1 are accepted.
		if (hasActiveSlot() && kind != 0 && kind != 1)
			return;

		int spriteX = actor.posX;
		int spriteY = actor.posY;

		targetX[actionCounter] = actor.posX;
		targetY[actionCounter] = actor.posY;
		arrowFlags[actionCounter] = (byte) kind;

		// The probe point starts 160 pixels right of the camera, in 1/256-pixel units like the
		// target.
		int probeX = cameraX + (320 << 8) / 2;
		int probeY = cameraY + 24448;
		int px = 0, py = 0, dir = -1;

		// find the screen edge crossed by the line from the view centre to the target
		if (segmentBlocked(probeX >> 8, probeY >> 8, spriteX >> 8,
				spriteY >> 8, (cameraX >> 8) + 10, (cameraY >> 8) + 38,
				(cameraX >> 8) + 10, (cameraY >> 8)
						+ viewHeight() - 36) == 1) {

			px = 1;
			// Negative camera values are shifted as magnitudes, so they round toward zero rather
			// than toward minus infinity.
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			// The frame values below double as label anchor bits for drawArrowLabels: 6 puts the
			// label right of the arrow, 10 left, 17 below and 33 above.
			arrowFrames[actionCounter] = 6;
			dir = 3;
			if (py > 220)
				px = 70;
		} else if (segmentBlocked(probeX >> 8, probeY >> 8, spriteX >> 8,
				spriteY >> 8, (cameraX >> 8) + 10, (cameraY >> 8)
						+ viewHeight()
						- 36, (cameraX >> 8) + viewWidth() - 10, (cameraY >> 8)
						+ viewHeight() - 36) == 1) {

			px = baseX - ((cameraX < 0 ? -(-cameraX >> 8) : cameraX >> 8));
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			dir = 0;
			arrowFrames[actionCounter] = 33;
			if (px < 78)
				py = 225;
		} else if (segmentBlocked(probeX >> 8, probeY >> 8, spriteX >> 8,
				spriteY >> 8, (cameraX >> 8) + 320 - 10, (cameraY >> 8) + 38,
				(cameraX >> 8) + 320 - 10,
				(cameraY >> 8) + 240 - 36) == 1) {

			px = baseX
					- ((cameraX < 0 ? -(-cameraX >> 8) : cameraX >> 8)) - 1;
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			dir = 2;
			arrowFrames[actionCounter] = 10;
		} else if (segmentBlocked(probeX >> 8, probeY >> 8, spriteX >> 8,
				spriteY >> 8, (cameraX >> 8) + 10, (cameraY >> 8) + 38,
				(cameraX >> 8) + viewWidth() - 10,
				(cameraY >> 8) + 38) == 1) {
			px = baseX - ((cameraX < 0 ? -(-cameraX >> 8) : cameraX >> 8));
			py = baseY - ((cameraY < 0 ? -(-cameraY >> 8) : cameraY >> 8));
			dir = 1;
			arrowFrames[actionCounter] = 17;
		}

		if (dir > -1) {
			if (arrowLayers[actionCounter] == null)
				arrowLayers[actionCounter] = new Layer(spriteBanks[1][4], 0, 0);
			arrowLayers[actionCounter].setFrame(iconBase + dir, -1);
			arrowLayers[actionCounter].setPosition(px, py);
			arrowX[actionCounter] = px;
			arrowY[actionCounter] = py;
		} else {
			// A null layer here ends the label pass in drawArrowLabels, so later slots are not
			// labelled.
			arrowLayers[actionCounter] = null;
		}

		Tile target = actor;

		if (activeDialog != null && !activeDialog.hasFlag(8))
			target = activeDialog;

		if (target instanceof Actor) {
			// arrowHidden is set when the target's cells are not clear of blockedPoints. Labels
			// are drawn only for such slots.
			if (!isPathClear(target.getCells(),
					blockedPoints)) {
				arrowHidden[actionCounter] = true;
			} else {
				if (kind == 0 || kind == 1) {
					if (leftHandler == null)
						leftHandler = new Layer(spriteBanks[1][6], 0, 0);
					leftHandler.setPosition(0 - cameraX >> 8, 0
							- cameraY >> 8);
					leftHandler.setFrame(6, -1);
				} else {
					if (rightHandler == null)
						rightHandler = new Layer(spriteBanks[1][6], 0, 0);
					rightHandler
							.setPosition(0 - cameraX >> 8, 0 - cameraY >> 8);
					rightHandler.setFrame(6, -1);
				}
				arrowHidden[actionCounter] = false;
			}
		}

		actionCounter++;
	}

	private static void drawArrowLabels() {
		// The pass stops at the first slot without a layer.
		for (int index = 0; index < actionCounter; index++) {
			if (arrowLayers[index] == null)
				break;
			if (arrowHidden[index]) {
				arrowLayers[index].setAnimSpeed(1);
				arrowLayers[index].update();
				if ((entities[0] == null || entities[0].attrs[1] != 1)
						&& !hasActiveSlot()) {
					Layer arrow = arrowLayers[index];
					int x = arrowX[index];
					int y = arrowY[index];
					int tx = targetX[index];
					int ty = targetY[index];
					int flags = arrowFrames[index];

					// distance to the target in tenths of a metre
					int distance = player.computeTrackSteps(tx, ty) / 2 >> 8;

					if (arrow != null) {
						TextRenderer bank = arrow.getFont();
						int frameIndex = bank
								.frameOf(arrow.getX(), arrow.getY());
						int gapY = 4 + bank.frameWidth(frameIndex);
						int gapX = 4 + bank.frameHeight(frameIndex);

						fonts[0].setAnchor(0);

						String s1;

						if (distance > 500)
							s1 = getString2(190);
						else
							s1 = "" + formatNumber(distance / 10, 0) + "."
									+ formatNumber(distance % 10, 0) + " m";

						fonts[0].setText(s1);

						int labelWidth = 2 + TextRenderer.lineSpacing();
						// The anchor bits pick the side. 4 puts the label right of the arrow, 8
						// left, 0x10 below, and anything else above.
						if ((flags & 4) != 0)
							fonts[0].drawText(screenGraphics, s1, x
									+ gapX, y, flags);
						else if ((flags & 8) != 0)
							fonts[0].drawText(screenGraphics, s1, x - gapX,
									y, flags);
						else if ((flags & 0x10) != 0) {
							// The x position is clamped so a centred label stays within the
							// 320-pixel screen.
							int clamped = Math.min(Math.max(x, labelWidth / 2), 320 - labelWidth / 2);
							fonts[0].drawText(
									screenGraphics,
									s1,
									clamped < labelWidth / 2 ? 320 - labelWidth / 2 : clamped > 320
											- labelWidth / 2 ? labelWidth / 2 : clamped, y
											+ gapY, flags);
						} else {
							int clamped =
									Math.min(Math.max(x, labelWidth / 2),
											320 - labelWidth / 2);
							fonts[0].drawText(screenGraphics, s1, clamped, y
									- gapY, flags);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first kind-3 message without flag 8192 whose position is not a blocked point, or
	 * null if there is none.
	 */
	private static Layer2 findFreeMessage() {
		for (int index = 0; index < messages2.size(); index++) {
			Layer2 sprite = (Layer2) messages2.elementAt(index);
			if (sprite.hasKind(3)
					&& !sprite.hasFlag(8192))
				if (!isPointBlocked(sprite.posX, sprite.posY,
						blockedPoints))
					return sprite;
		}

		return null;
	}

	/**
	 * The cloned asset and a pooled empty actor are placed at the same point before they are
	 * attached.
	 */
	public static Assets createAssets(int x, int y) {
		Assets assets = (Assets) cloneSprite((Layer2) findPooledSprite(20, 4));
		Actor actor = getPooledEmptySprite(1);
		assets.setPosition(x, y);
		actor.setPosition(x, y);
		assets.attach(actor);
		return assets;
	}

}
