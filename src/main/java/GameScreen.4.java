import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state kept in static fields, plus an interpreter for the drawing scripts in
 * ConstantTables.screenScripts. All coordinates assume a 320 by 240 screen.
 */
public final class GameScreen extends GameBase implements Callback {
    static int[] counters = new int[4];
    static int level;
    private static boolean altMode;
    static int selectedIndex = -1;
    private static Layer auxLayer;
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;
    private static TextRenderer[] hudSprites;
    public static Actor[] actors;
    public static Item[] items;
    public static Unit[] units;
    private static DialogBox[] dialogs;
    public static Vector eventQueue;
    static PlayerUnit player;
    private static int panelValue;
    private static int itemIndex;
    static int coins;
    private static Layer mainLayer;
    private static Vector pendingList;
    private static Vector waitingList;
    static Vector drawQueue;
    private static boolean fadeComplete;
    static boolean active;
    private static boolean afterTrade;
    private static int dialogState;
    private static short[] levelTextIds;
    private static Layer leftBar;
    private static Layer rightBar;
    private static boolean locked;
    private static String titleText;
    private static String currentRegionName;
    private static short[] currentDialogSlice;
    private static int baseIndex;
    private static int currentFontIndex;
    private static int currentDialogIndex;
    private static int dialogStyle;
    private static boolean optionFlag;
    private static String infoLine1;
    private static String infoLine2;
    private static int textPos;
    private static int textRendersDelay;
    private static int fontWidth;
    private static int fontColorF;
    private static int batchSize;
    private static int screenMode;
    private static int fadeAlpha;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static int fadeColor;
    private static boolean fadeHoldPending;
    private static int returnScene;
    private static boolean flagR;
    private static boolean flagS;
    private static int markerX;
    private static int markerY;
    static int screenId;
    private static int gameState;
    private static short levelIndex;
    private static int scrollOffset;
    private static int[] itemOffsets;
    private static String currentDialogText;
    private static PagedTextView currentDialog;
    private static boolean inBattle;
    private static boolean helpShown;
    public static int playerX;
    public static int playerY;
    static int homeScene;
    static int currentScreen;
    private static int mapTilesWide;
    private static int mapTilesHigh;
    private static int tileW;
    private static int tileH;
    private static int levelTimer;
    private static Image minimapImage;
    private static int minimapWidth;
    private static int minimapHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int transitionId;

    private static void applyModeCommand(int command) {
        switch (command) {
            case 0:
                flagR = false;
                flagS = false;
                break;
            case 1:
                screenMode = 10;
                return;
            case 2:
                screenMode = 12;
                return;
            case 3:
                altMode = true;
                return;
            case 4:
                altMode = false;
                return;
            case 5:
                screenMode = 0;
                return;
            case 6:
                flagS = true;
                return;
            case 7:
                flagR = true;
                // Stores the current homeScene as the scene to return to.
                returnScene = homeScene;
                return;
            // Other commands are ignored.
            default:
                break;
        }
    }

    private static void startFadeIn(int colorMode) {
        fadeAlpha = 255;
        fadingIn = true;
        fadeComplete = false;
        fadeHoldPending = false;
        // Masking off the alpha byte leaves 0x000000 for mode 0 and 0xFFFFFF for any other mode.
        fadeColor = (colorMode == 0 ? -16777216 : -1) & 0xffffff;
    }

    private static void drawFadeIn(Graphics graphics) {
        if (fadingIn) {
            // In the listed states the black cover is skipped, but fadeAlpha still counts down.
            if (gameState != 5 && gameState != 20 && transitionId == -1 && screenMode != 11 && level != 4) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
            }
            if ((fadeAlpha -= Callback.FADE_STEP) <= 0) {
                fadeAlpha = 0;
                fadingIn = false;
            }
        }
    }

    private static void startFadeOut(int colorMode) {
        fadeAlpha = 0;
        fadingOut = true;
        fadeColor = (colorMode == 0 ? -16777216 : -1) & 0xffffff;
    }

    private static void drawFadeOut(Graphics graphics) {
        if (fadingOut) {
            GameBase.setBlendColor(graphics, 0);
            GameBase.fillBlendRect(graphics, 0, 0, 320, 240);
            if ((fadeAlpha += Callback.FADE_STEP) >= 255) {
                fadeAlpha = 255;
                fadingOut = false;
                // fadeComplete is raised only when a hold was requested before the fade-out
                // finished. startFadeIn clears both flags.
                if (fadeHoldPending) {
                    fadeComplete = true;
                    fadeHoldPending = false;
                }
            }
        }
    }

    /**
     * fadeAlpha is left as it is; the next start call sets it again.
     */
    private static void stopFades() {
        fadingOut = false;
        fadingIn = false;
        fadeComplete = false;
    }

    // Coordinates are fixed point (8 fractional bits); the line is drawn as repeated dot frames.
    static void drawDottedLine(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        int frame = 38;
        if (Math.abs(deltaY) > Math.abs(deltaX)) {
            frame = 39;
        }
        TextRenderer sprite = spriteBanks[1][4];
        // The +1 keeps at least one step, so stepX and stepY never divide by zero, even when both
        // points coincide. For example, a 100 pixel horizontal line with 8 pixel wide dots gives
        // 12 + 1 = 13 dots.
        int steps = Math.max(Math.abs(deltaX >> 8) / sprite.getFrameWidth(frame),
                Math.abs(deltaY >> 8) / sprite.getFrameHeight(frame)) + 1;
        int stepX = deltaX / steps;
        int stepY = deltaY / steps;
        // The step is truncated and the last dot sits one step before the end, so the final dot
        // can land short of toX, toY.
        for (int i = 1; i <= steps; i++) {
            sprite.drawFrame(graphics, frame, fromX >> 8, fromY >> 8, 0);
            fromX += stepX;
            fromY += stepY;
        }
    }

    private static void drawGrayscale(Graphics graphics) {
        // Without screen read-back, the frame is left in colour.
        if (!GameBase.canReadScreen()) {
            return;
        }
        // One int for each pixel of the 320 by 240 screen.
        int[] pixels = new int[76800];
        GameBase.readRgb(GameBase.getScreenImage(), pixels, 0, 320, 0, 0, 320, 240);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Weights the channels 30/59/11 percent, and adding 50 rounds to the nearest value.
            // Pure red 255 gives (7650 + 50) / 100 = 77.
            int gray = (((pixel >> 16 & 0xff) * 30 + (pixel >> 8 & 0xff) * 59 + (pixel & 0xff) * 11 + 50) / 100)
                    & 0xff;
            // Keeps the alpha byte and sets all three colour channels to the gray value.
            pixels[i] = pixel & ~0xffffff | (gray << 16 | gray << 8 | gray);
        }
        graphics.drawRGB(pixels, 0, 320, 0, 0, 320, 240, false);
    }

    static void paintLayer(Layer layer) {
        layer.paint();
    }

    static void resetClip(Graphics graphics) {
        GameBase.clipRect(graphics, 0, 0, 320, 240);
    }

    private static void blinkPrompt() {
        // Bit 0x200 flips every 512 ms, so the prompt shows for 512 ms and is hidden for 512 ms.
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            setAnimation(1, 1);
            if (screenId == 18) {
                drawLocalizedText(1, 16, 160, 215, 3);
                return;
            }
            drawLocalizedText(1, 16, 160, 120, 3);
        }
    }

    // Executes one screen script command; element 0 is the opcode, the rest are its arguments.
    private static void executeCommand(Graphics graphics, short[] command) {
        // A null entry in a script is skipped.
        if (command == null) {
            return;
        }
        // Opcodes 14, 27, 28 and 31 do nothing, and unknown opcodes are ignored.
        switch (command[0]) {
            case 0:
                runScript(graphics, command[1]);
                return;
            // Same as opcode 0, but the clip is reset to the full screen afterwards so that clips
            // set by the nested script do not carry over.
            case 1:
                runScript(graphics, command[1]);
                resetClip(graphics);
                return;
            case 2:
                drawLocalizedText(command[1], command[2], command[3], command[4], command[5]);
                return;
            case 3:
                handleScriptEnd();
                return;
            case 4: {
                int x = command[1];
                int y = command[2];
                int anchor = command[3];
                if (titleText != null) {
                    fonts[baseIndex].setPalette(0);
                    currentDialogSlice = wrapText(fonts[baseIndex], titleText, fontWidth);
                    // A backslash followed by a digit selects the text colour; find the last one before this page.
                    int colorMark = titleText.indexOf('\\');
                    if (currentDialogIndex > 0) {
                        // Entry batchSize * currentDialogIndex - 1 bounds the pages before this
                        // one. Only colour marks before it are considered.
                        if (colorMark != -1 && colorMark < currentDialogSlice[batchSize * currentDialogIndex - 1]) {
                            // Subtracting 48 turns the digit after the backslash into a palette
                            // number, so '3' selects palette 3.
                            fontColorF = titleText.charAt(colorMark + 1) - 48;
                            for (; titleText.indexOf('\\', colorMark + 1) != -1
                                    && titleText.indexOf('\\', colorMark + 1) < currentDialogSlice[batchSize
                                            * currentDialogIndex - 1]; colorMark = titleText.indexOf('\\',
                                            colorMark + 1)) {}
                        }
                        if (colorMark != -1 && colorMark <= currentDialogSlice[batchSize * currentDialogIndex - 1]) {
                            fontColorF = titleText.charAt(colorMark + 1) - 48;
                        }
                    } else {
                        // On the first page no earlier mark applies, so palette 0 set above stays
                        // in effect.
                        fontColorF = -1;
                    }
                    if (fontColorF != -1) {
                        fonts[baseIndex].setPalette(fontColorF);
                    }
                    fonts[baseIndex].drawPage(GameBase.mainGraphics, titleText, currentDialogSlice, x, y,
                            currentDialogIndex, currentFontIndex, anchor, dialogStyle);
                }
                return;
            }
            case 5:
                setAnimation(command[1], command[2]);
                return;
            case 6:
                // A 24-bit colour does not fit in a short, so the script splits it into an upper
                // part and the low 16 bits. For example, 0x12 and 0x3456 give 0x123456.
                graphics.setColor(command[1] << 16 | command[2]);
                return;
            case 7:
                GameBase.fillBlendRect(graphics, command[1], command[2], command[3], command[4]);
                return;
            case 8:
                setBackgroundColor(command[1] << 16 | command[2]);
                return;
            case 9:
                drawSprite(graphics, command[1], command[2], command[3], command[4]);
                return;
            case 10:
                drawTileRow(graphics, command[1], command[2], command[3]);
                return;
            case 11: {
                short frame = command[3];
                if (frame != -1) {
                    // A frame of -1 draws nothing. A bank of -1 takes the sprite from hudSprites
                    // instead of spriteBanks.
                    if (command[1] != -1) {
                        spriteBanks[command[1]][command[2]].drawFrame(graphics, frame, command[4], command[5],
                                command[6]);
                        return;
                    }
                    hudSprites[command[2]].drawFrame(graphics, frame, command[4], command[5], command[6]);
                    return;
                }
                break;
            }
            case 12: {
                TextRenderer sprite;
                if (command[1] != -1) {
                    sprite = spriteBanks[command[1]][command[2]];
                } else {
                    sprite = hudSprites[1];
                }
                short animation = command[3];
                // Pick the animation frame that the global frame counter falls into.
                int frame;
                if (sprite == null) {
                    frame = 0;
                } else {
                    // Picks the first frame whose running duration reaches the time within the
                    // cycle. With durations 3, 3, 4 and time 5, the sum reaches 6 at index 1, so
                    // frame 1 is drawn.
                    int time = GameBase.frameCounter % getFrameCount(sprite, animation);
                    int elapsed = 0;
                    int index = 0;
                    int length = sprite.getSequenceLength(animation);
                    for (; index < length && (elapsed += sprite.getFrameDuration(animation, index)) < time; index++) {}
                    frame = index;
                }
                sprite.drawAnimationFrame(graphics, animation, frame, command[4], command[5], command[6]);
                return;
            }
            case 13:
                setButtons(command[1], command[2]);
                return;
            case 14:
                return;
            case 15: {
                int x = command[1];
                int y = command[2];
                GameBase.setScreenClip(0, 35, 320, 170);
                int anchor = 3;
                short[] lines;
                // Long texts scroll upwards and start over once they have left the view.
                if ((lines = wrapText(fonts[baseIndex], currentDialogText, 296))[0] > 11) {
                    int textHeight = lines[0] * 15;
                    itemOffsets[levelIndex]--;
                    anchor = 17;
                    // The offset drops one pixel per frame and jumps back to 85 once the text has
                    // passed above the clip. With 20 lines, textHeight is 300 and the reset comes
                    // at -385.
                    if (itemOffsets[levelIndex] <= -(textHeight - 35 + 120)) {
                        itemOffsets[levelIndex] = 85;
                    }
                } else {
                    itemOffsets[levelIndex] = 0;
                }
                // Pages 14 to 20 use fixed icon and text layouts instead of scrolling text.
                if (levelIndex >= 14 && levelIndex <= 20) {
                    int iconHeight = spriteBanks[1][4].getFrameHeight(303);
                    int textY = iconHeight + 40;
                    if (levelIndex >= 18 && levelIndex <= 20) {
                        iconHeight = spriteBanks[1][4].getFrameHeight(300);
                        // Pages 18 to 20 have a single icon at y 90, so the text starts below the
                        // middle of that icon.
                        textY = 90 + iconHeight / 2;
                    }
                    switch (levelIndex) {
                        case 14: {
                            spriteBanks[1][4].drawFrame(graphics, 303, 160, 40, 0);
                            String text = getString(94);
                            short[] textLines = wrapText(fonts[baseIndex], text, 296);
                            fonts[baseIndex].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            // The second icon goes 18 pixels per line of the first text further
                            // down. Its text starts the icon's height lower.
                            int nextY = textY + textLines[0] * 18;
                            String secondText = getString(96);
                            spriteBanks[1][4].drawFrame(graphics, 310, 160, nextY, 0);
                            short[] secondLines = wrapText(fonts[baseIndex], secondText, 296);
                            fonts[baseIndex].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 15: {
                            spriteBanks[1][4].drawFrame(graphics, 42, 160, 40, 0);
                            String text = getString(90);
                            short[] textLines = wrapText(fonts[baseIndex], text, 296);
                            fonts[baseIndex].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            int nextY = textY + textLines[0] * 18;
                            spriteBanks[1][4].drawFrame(graphics, 40, 160, nextY, 0);
                            String secondText = getString(92);
                            short[] secondLines = wrapText(fonts[baseIndex], secondText, 296);
                            fonts[baseIndex].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 16: {
                            spriteBanks[1][4].drawFrame(graphics, 41, 160, 40, 0);
                            String text = getString(91);
                            short[] textLines = wrapText(fonts[baseIndex], text, 296);
                            fonts[baseIndex].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            int nextY = textY + textLines[0] * 18;
                            spriteBanks[1][4].drawFrame(graphics, 324, 160, nextY, 0);
                            String secondText = getString(93);
                            short[] secondLines = wrapText(fonts[baseIndex], secondText, 296);
                            fonts[baseIndex].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 17: {
                            spriteBanks[1][4].drawFrame(graphics, 11, 160, 40, 0);
                            String text = getString(97);
                            short[] textLines = wrapText(fonts[baseIndex], text, 296);
                            fonts[baseIndex].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            int nextY = textY + textLines[0] * 18;
                            String secondText = getString(95);
                            spriteBanks[1][4].drawFrame(graphics, 311, 160, nextY, 0);
                            short[] secondLines = wrapText(fonts[baseIndex], secondText, 296);
                            fonts[baseIndex].drawLines(graphics, secondText, secondLines, x, nextY + iconHeight, 0,
                                    50, 1);
                            break;
                        }
                        case 18: {
                            spriteBanks[1][4].drawFrame(graphics, 312, 160, 90, 0);
                            String text = getString(101);
                            short[] textLines = wrapText(fonts[baseIndex], text, 296);
                            fonts[baseIndex].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            break;
                        }
                        case 19: {
                            scrollOffset = 0;
                            spriteBanks[1][4].drawFrame(graphics, 321, 160, 90, 0);
                            String text = getString(100);
                            short[] textLines = wrapText(fonts[baseIndex], text, 296);
                            fonts[baseIndex].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            break;
                        }
                        case 20: {
                            scrollOffset = 0;
                            spriteBanks[1][4].drawFrame(graphics, 320, 160, 90, 0);
                            String text = getString(102);
                            short[] textLines = wrapText(fonts[baseIndex], text, 296);
                            fonts[baseIndex].drawLines(graphics, text, textLines, x, textY, 0, 50, 1);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    fonts[baseIndex].drawLines(graphics, currentDialogText, lines, x, y + itemOffsets[levelIndex], 0,
                            50, anchor);
                }
                // The full-screen clip is restored before the page number, which lies outside the
                // text area.
                GameBase.setScreenClip(0, 0, 320, 240);
                // The page number is shown 1-based.
                String pageNumber = new StringBuffer().append("").append(levelIndex + 1).toString();
                fonts[baseIndex].drawText(graphics, pageNumber, 160, 220, 3);
                // Both bars are created once and reused. Their position and sequence are set every
                // frame.
                if (leftBar == null || rightBar == null) {
                    leftBar = new Layer(hudSprites[1], 0, 0);
                    rightBar = new Layer(hudSprites[1], 0, 0);
                }
                leftBar.setSequence(20, -1);
                leftBar.setPosition(140, 220);
                rightBar.setSequence(19, -1);
                rightBar.setPosition(180, 220);
                leftBar.update();
                leftBar.paint();
                rightBar.update();
                rightBar.paint();
                return;
            }
            case 16: {
                // levelTextIds holds two entries per level, and the second one is read here. Level
                // 2, for example, reads entry 5.
                String text = getString(levelTextIds[1 + (levelIndex << 1)]);
                TextRenderer font = fonts[command[1]];
                fonts[1].drawBlock(GameBase.mainGraphics, font.splitLines(text, 320), command[3], command[4],
                        command[5]);
                return;
            }
            case 17:
                currentDialog.paint(graphics);
                return;
            case 19: {
                int width = command[1];
                int height = command[2];
                if (level != 6) {
                    // Minimap centred on the player, kept inside the map bounds.
                    int left = clamp((playerX >> 8) / tileW - (width >> 1), 0, mapTilesWide - width);
                    int top = clamp((playerY >> 8) / tileH - (height >> 1), 0, mapTilesHigh - height);
                    resetClip(graphics);
                    moveCursor(left, top);
                    // srcX to wrapX is the visible span in the wrapping image. When wrapX is not
                    // greater than srcX, the span crosses the image's right edge and is drawn in
                    // two parts. The same applies vertically.
                    int srcX = scrollX % minimapWidth;
                    int srcY = scrollY % minimapHeight;
                    int wrapX = (scrollX + viewWidth) % minimapWidth;
                    int wrapY = (scrollY + viewHeight) % minimapHeight;
                    // The minimap image wraps around, so the view may need up to four pieces.
                    if (wrapX > srcX) {
                        if (wrapY > srcY) {
                            graphics.drawRegion(minimapImage, srcX, srcY, viewWidth, viewHeight, 0, 4, 160, 0);
                        } else {
                            graphics.drawRegion(minimapImage, srcX, srcY, viewWidth, viewHeight - wrapY, 0, 4, 160,
                                    0);
                            graphics.drawRegion(minimapImage, srcX, 0, viewWidth, wrapY, 0, 4,
                                    160 + viewHeight - wrapY, 0);
                        }
                    } else if (wrapY > srcY) {
                        graphics.drawRegion(minimapImage, srcX, srcY, viewWidth - wrapX, viewHeight, 0, 4, 160, 0);
                        graphics.drawRegion(minimapImage, 0, srcY, wrapX, viewHeight, 0, 4 + viewWidth - wrapX, 160,
                                0);
                    } else {
                        graphics.drawRegion(minimapImage, srcX, srcY, viewWidth - wrapX, viewHeight - wrapY, 0, 4,
                                160, 0);
                        graphics.drawRegion(minimapImage, srcX, 0, viewWidth - wrapX, wrapY, 0, 4,
                                160 + viewHeight - wrapY, 0);
                        graphics.drawRegion(minimapImage, 0, srcY, wrapX, viewHeight - wrapY, 0,
                                4 + viewWidth - wrapX, 160, 0);
                        graphics.drawRegion(minimapImage, 0, 0, wrapX, wrapY, 0, 4 + viewWidth - wrapX,
                                160 + viewHeight - wrapY, 0);
                    }
                    // Map content and marker are limited to the box at (4, 160). The clip then
                    // grows by 3 pixels on every side so that frame 22 can surround the box.
                    GameBase.clipRect(graphics, 4, 160, width, height);
                    int offsetX = 0;
                    int offsetY = 0;
                    if (level == 7) {
                        offsetX = 1;
                        offsetY = -6;
                    }
                    // While the timer runs, the character marker blinks.
                    if (!(levelTimer > 0 && levelTimer-- % Callback.BLINK_PERIOD <= Callback.BLINK_PERIOD >> 1)) {
                        drawCharacter(graphics, left + offsetX, top + offsetY, width, height);
                    }
                    GameBase.clipRect(graphics, 1, 157, width + 6, height + 6);
                    spriteBanks[1][4].drawFrame(graphics, 22, 4, 160, 0);
                }
                return;
            }
            case 20: {
                int x = command[1];
                int y = command[2];
                int anchor = command[3];
                int lineGap = command[4];
                setAnimation(baseIndex, 0);
                drawString(baseIndex, infoLine1, x, y, anchor);
                setAnimation(baseIndex, 0);
                drawString(baseIndex, infoLine2, x, y + lineGap, anchor);
                return;
            }
            case 21: {
                // Region name banner: scrolls in, pauses centred, then scrolls out.
                int y = command[1];
                int anchor = command[2];
                baseIndex = 0;
                // measure runs first because the position checks below read
                // TextRenderer.lastWidth.
                fonts[baseIndex].measure(currentRegionName);
                if (textRendersDelay > 0) {
                    // The countdown ends at -1 rather than 0, so the pause branch below cannot
                    // start a second time while the banner scrolls out.
                    textRendersDelay = --textRendersDelay == 0 ? -1 : textRendersDelay;
                    drawString(baseIndex, currentRegionName, textPos, y, anchor);
                    break;
                }
                // The pause starts once the left edge passes the centred position and then holds
                // for 40 frames. For example, a 120 pixel wide name pauses once x drops below 100.
                if (textPos < (320 - TextRenderer.lastWidth) / 2 && textRendersDelay > -1) {
                    textRendersDelay = 40;
                    drawString(baseIndex, currentRegionName, textPos, y, anchor);
                    break;
                }
                if (textPos > -TextRenderer.lastWidth) {
                    // Moves the banner 6 pixels left per frame, because 1536 is 6 in 8-bit fixed
                    // point. A banner at x 100 is at 94 on the next frame.
                    textPos = ((textPos << 8) - 1536) >> 8;
                    drawString(baseIndex, currentRegionName, textPos, y, anchor);
                    break;
                }
                // Once the banner is fully off the left edge, its state returns to idle. The
                // shared announced name is cleared only if it is still the one just shown.
                textPos = 0;
                textRendersDelay = 0;
                itemIndex = -1;
                if (currentRegionName.equals(Item.announcedName)) {
                    Item.announcedName = "";
                }
                return;
            }
            case 23: {
                Unit unit = player;
                int x = command[1];
                int y = command[2];
                // Scales current to the 64 pixel bar, so current 30 of maximum 120 gives 16
                // pixels. maximum must not be zero.
                int barWidth = (unit.current << 6) / unit.maximum;
                // The order matters: the full-width backing is drawn first, then the fill, then
                // sprite frame 23 on top.
                drawBar(GameBase.mainGraphics, -31612, x, y, 64, 4);
                drawBar(GameBase.mainGraphics, -6422525, x, y, barWidth, 4);
                spriteBanks[1][4].drawFrame(GameBase.mainGraphics, 23, x, y, 0);
                drawPlayerPanel();
                return;
            }
            case 25:
                // A coins value of -1 hides the display; any other value is used as a string id.
                if (coins != -1) {
                    setAnimation(1, 1);
                    drawString(1, getString(coins), command[1], command[2], command[3]);
                    return;
                }
                break;
            case 26:
                // The clip is one text line high around the y that blinkPrompt uses: 215 on screen
                // 18 and 120 otherwise. The two must change together.
                if (screenId == 18) {
                    graphics.setClip(0, 215 - TextRenderer.getLineHeight() / 2, 320, TextRenderer.getLineHeight());
                } else {
                    graphics.setClip(0, 120 - TextRenderer.getLineHeight() / 2, 320, TextRenderer.getLineHeight());
                }
                blinkPrompt();
                return;
            case 27:
                return;
            case 28:
                return;
            case 29:
                GameBase.clipRect(graphics, command[1], command[2], command[3], command[4]);
                return;
            case 30:
                graphics.setClip(0, 0, 320, 240);
                break;
            case 31:
                return;
            case 32:
                hudSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                return;
            default:
                break;
        }
    }

    private static void runScript(Graphics graphics, int scriptId) {
        // A negative id means no script.
        if (scriptId < 0) {
            return;
        }
        short[][] script = ConstantTables.screenScripts[scriptId];
        for (int i = 0; i < script.length; i++) {
            executeCommand(graphics, script[i]);
        }
    }

    static void setTileCode(int scriptId, int commandIndex, int slot, int value) {
        // Writes into the shared script table, so every later run of that script sees the change.
        // The value is truncated to a short.
        ConstantTables.screenScripts[scriptId][commandIndex][slot] = (short) value;
    }

    private static void setMarker(int x, int y) {
        markerX = x;
        markerY = y;
    }

    // Draws the soft key labels: -1 hides a key, other values select an icon or a text id.
    private static void setButtons(int leftLabel, int rightLabel) {
        // For the left key, -2 and 0 select icon frames 29 and 6. Other values are text ids.
        if (leftLabel != -1) {
            if (leftLabel == -2) {
                hudSprites[1].drawFrame(GameBase.mainGraphics, 29, 1, 240, 0);
            } else if (leftLabel == 0) {
                hudSprites[1].drawFrame(GameBase.mainGraphics, 6, 1, 240, 0);
            } else {
                setAnimation(1, 1);
                drawLocalizedText(1, leftLabel, 3, 220, 20);
            }
        }
        if (rightLabel != -1) {
            if (rightLabel == 2) {
                // Label 2 is drawn as an icon, except right after a trade while dialogState is 0,
                // when it is hidden.
                if (!afterTrade || afterTrade && dialogState != 0) {
                    hudSprites[1].drawFrame(GameBase.mainGraphics, 7, 319, 240, 0);
                    return;
                }
            } else {
                // Label 5 stays hidden until help has been shown, except in battle on any screen
                // other than 14.
                if (!helpShown && rightLabel == 5 && (14 == currentScreen || !inBattle)) {
                    return;
                }
                setAnimation(1, 1);
                drawLocalizedText(1, rightLabel, 317, 220, 24);
            }
        }
    }
}
