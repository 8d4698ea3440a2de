import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Callback {

    public static TextRenderer[] fonts = new TextRenderer[2];
    public static TextRenderer[][] spriteBanks;

    private static int[] cachedPoint = new int[2];
    private static int[] touchBounds = new int[4];

    public static Layer2[] sprites;
    
    private static Tile[] bgSprites;  
    
    public static Layer2[] bgLayers; 

    public static Vector messages;
    
    static int selectedIndex;
    private static int activeIndex;
    static int coins;
    
    private static Layer currentMap;
    
    private static Vector actorsC;
    
    private static Vector actorsD;
    
    static boolean autoSave2;
    
    static Vector actionList;
    
    static int dialogTotal;
    
    static int dialogIndex;
    
    static boolean busy; 
    
    private static boolean afterTrade;

    private static int  dialogState;
    
    private static int  dialogType;
    
    private static String dialogText;
    
    private static int  actionMode;
    
    private static boolean flagH;   
    
    private static int  textWidth;
    
    private static int  savedSelection;
    
    private static short[] mapData;
    
    private static boolean flagI;   
    private static int stepCount;
    
    private static int animIndex;
    
    private static int pendingAction = 0;
    
    private static int menuKind;
    private static int activeSprite2;
    private static int lastIndex2;
    private static int hoverIndex;
    private static int[] flags;
    private static short[] menuItems;
    private static int rowHeight;  
    private static int stepCount2;
    private static int stepLimit;
    private static int scrollOffset;    
    private static Image bgImage;
    private static int highlightIndex;
    private static Layer leftBar;
    private static Layer bottomBar;
    private static char[] charBuffer;
    private static boolean hasReward;    
    
    private static boolean flagN; 
    static int currentState;
    private static int menuId;
    private static int pendingMenu;
    private static boolean flagU;   
    private static Layer subPanel;
    private static Layer infoPanel;
    
    private static int endingMode, lastMode;
    
    private static byte mode2;
    
    static int currentScreen;
    
    private static boolean blinkOn2; 
    private static int lastSpriteX;
    
    static int[][] roomTable;
    private static int slotIndex;
    
    private static short[] visibleItems;
    
    private static int itemCost;
    
    private static void applyFontColor(TextRenderer text, int index, int colorCode) {
        if (text != null) {
            text.setColor(index, GameBase.colorFor(colorCode));
        }
    }

    private static void openDialog(int type) {
        activeSprite2   = 1;
        dialogState = 0;
        dialogType  = type;
        dialogText   = getString(type);
        // Wrapping at SCREEN_WIDTH - 40 leaves a 20-pixel margin on each side.
        mapData  = measureText(fonts[activeSprite2], dialogText, Callback.SCREEN_WIDTH - 40);
        fonts[activeSprite2].setText(dialogText);
        // The text area's height is the line count from measureText times the line height.
        textWidth    = TextRenderer.lineHeight() * mapData[0];
        flagI  = true;
        actionMode   = 2;
    }

    private static void openDialogById(int type, int y, boolean wrap) {
        // openTextDialog resets dialogType to -1, so the id has to be stored after that call.
        openTextDialog(getString(type), y, wrap);
        dialogType = type;
    }

    private static void openTextDialog(String text, int mode, boolean wrap) {
        dialogState    = 1;
        flagH   = wrap;
        dialogType     = -1;
        dialogText     = text;
        actionMode     = mode;
        savedSelection  = mode;
        // Dialogs use font 1 in state 2 and font 0 everywhere else.
        if (currentState == 2)
            activeSprite2 = 1;
        else
            activeSprite2 = 0;
        mapData  = measureText(fonts[activeSprite2], dialogText, Callback.SCREEN_WIDTH - 40);
        fonts[activeSprite2].setText(dialogText);
        textWidth    = TextRenderer.lineHeight() * mapData[0];
        flagI  = true;
    }
      
    private static void openMenu(int kind, int spriteIndex, boolean custom, short[] items) {
        activeSprite2   = spriteIndex;
        menuKind = kind;
        if (!custom) {
            menuItems = ConstantTables.menuLists[menuKind];
        } else {
            menuItems = items;
        }
        // Item flags are rebuilt on every open, so enabled states do not carry over between menus.
        flags  = new int[menuItems.length];
        lastIndex2 = menuItems.length;
        highlightIndex    = 0;
        stepCount = 1;
        animIndex    = 0;
        flagI   = true;
        hoverIndex     = 0;
        switch (menuKind) {
            case 0:
            case 1:
            case 2:
            	// Shows at most 4 rows at once. Larger menus scroll and get the arrow layers.
            	stepLimit = 4 < lastIndex2? 4 : lastIndex2;
            	rowHeight = 32;
            	if (level > 0) {
                    // Without custom items, menuItems is the ConstantTables array itself. This
                    // write stays in the table for every later open of that menu.
                    menuItems[0] = 54;
                }
            break;
            case 3:
            	rowHeight = 28;
            	stepLimit = 4 < lastIndex2? 4 : lastIndex2;
            	break;
            case 4:
            case 5:
            	rowHeight = 46;
            	stepLimit = lastIndex2;
            case 14:
                stepLimit = lastIndex2;
                rowHeight = 32;
                break;
            case 6:
                rowHeight = 32;
                stepLimit = lastIndex2;
                break;
            case 7:
                stepLimit = lastIndex2;
                rowHeight = 32;
                break;
            case 8:
                stepLimit = lastIndex2;
                rowHeight = 32;
                break;
            case 9:
                rowHeight = 32;
                // This menu shows at most 3 rows.
                stepLimit = 3 < lastIndex2? 3 : lastIndex2;
                break;
            case 16:
            	rowHeight = 32;
            	stepLimit = lastIndex2;
            	break;
            case 17:
            	stepLimit = lastIndex2;
            	rowHeight = 32;
            	break;
            default: break;
        }
        // Scroll arrows are only needed when not all items fit
        if (stepLimit < lastIndex2 && leftBar == null) {
            // The arrow layers are created once and reused by later menus. drawMenu depends on
            // them existing whenever stepLimit < lastIndex2.
            leftBar = new Layer(hudSprites[1], 0, 0);
            leftBar.setSequence(1, -1);
            bottomBar = new Layer(hudSprites[1], 0, 0);
            bottomBar.setSequence(3, -1);
        }
    }
    private static boolean isActive(int index) {
        // Bit 8192 set means the item is drawn greyed out (mode 2) but still shown.
        if ((flags[index] & 8192) == 0) return true;
        return false;
    }
    private static boolean isSelectable(int index) {
        // Bit 8 set hides the item entirely and makes it unreachable by navigation.
        if ((flags[index] & 8) == 0) return true;
        return false;
    }
    
    /**
     * clear=true removes the bit and clear=false sets it. Afterwards hover moves to the first item
     * that is both selectable and active; if there is none, the clamp leaves it on the last item.
     */
    private static void setItemFlag(int index, int bit, boolean clear) {
        if (clear) {
            flags[index] &= ~bit;
        } else {
            flags[index] |= bit;
        }
        hoverIndex = 0;
        // The loop counter only caps the scan at lastIndex2 steps. The index that advances is
        // hoverIndex, so it never reaches past lastIndex2.
        for (int i = 0; i < lastIndex2; ++i) {
            if (!isSelectable(hoverIndex) || !isActive(hoverIndex)) {
                ++hoverIndex;
            }
        }
        hoverIndex = clamp(hoverIndex, 0, lastIndex2 - 1);
    }
    
    private static int indexOfItem(int item) {
        for (int i = 0; i < lastIndex2; ++i) {
            if (item == menuItems[i]) return i;
        }
        return -1;
    }
    
    private static void setItemEnabled(int item, boolean enabled) {
        int index;
        if ((index = indexOfItem(item)) < 0) return;
        // The 8192 bit marks an item inactive, so enabling it clears the bit. Items not present in
        // the menu are ignored.
        setItemFlag(index, 8192, enabled);
    }

    private static void navigateMenu() {
        int previousHover = hoverIndex;
        if (!isKeyPressed(11) && !isKeyPressed(18)) {
            if (isKeyPressed(8)) {
            	queueSound(1, 46, false);
                hoverIndex--;
                for (; hoverIndex > 0; --hoverIndex) {
                    if (!isSelectable(hoverIndex) || !isActive(hoverIndex)) continue;
                    break;
                }
                // Wrap only happens when hover was already 0. The view then jumps to the last full
                // page.
                if (hoverIndex < 0) {
                    hoverIndex = lastIndex2 - 1;
                    highlightIndex = lastIndex2 - stepLimit;
                }
                while (hoverIndex < highlightIndex) {
                    --highlightIndex;
                }
            } else if (isKeyPressed(14)) {
            	queueSound(1, 46, false);
                hoverIndex++;
                for (; hoverIndex < lastIndex2 - 1; hoverIndex++) {
                    if (!isSelectable(hoverIndex) || !isActive(hoverIndex)) continue;
                    break;
                }
                // Moving down past the last row wraps to the top and resets the view to the first
                // page.
                if (hoverIndex > lastIndex2 - 1) {
                    hoverIndex = 0;
                    highlightIndex = 0;
                }
                while (hoverIndex > highlightIndex + stepLimit - 1) {
                    ++highlightIndex;
                }
            }
        } else {
            confirmSelection();
            if (hasReward || flagN) {
                if (menuId != 18) queueSound(1, 47, false);
            }
        }
        // A landing row that is unselectable or inactive is rejected, and hover stays where it was
        // before the key press.
        if (!isSelectable(hoverIndex = clamp(hoverIndex, 0, lastIndex2 - 1)) || !isActive(hoverIndex)) 
            hoverIndex = previousHover;
        // stepCount2 sums rowHeight over selectable rows in the visible window. Unselectable rows
        // take no height.
        stepCount2 = 0;
        int endIndex = lastIndex2;
        int startIndex;
        // The window is stepLimit rows ending at hover, pinned at both ends. With 6 items and
        // stepLimit 4: hover 0-2 shows 0..3, hover 4 shows 1..4, hover 5 shows 2..5.
        if (hoverIndex < stepLimit - 1) {
            startIndex = 0;
            endIndex   = stepLimit;
        } else if (hoverIndex == lastIndex2 - 1) {
            startIndex = lastIndex2 - stepLimit;
        } else {
            startIndex = hoverIndex - stepLimit + 1;
            endIndex   = hoverIndex + 1;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            if (isSelectable(i)) stepCount2 += rowHeight;
        }
    }
    private static void drawMenu(Graphics graphics, int titleStyle, int titleY, int titleId) {
        if (hudSprites[0] != null && hudSprites[5] != null) {
            hudSprites[0].drawFrame(graphics, 0, 0, 0, 0);
            hudSprites[5].drawFrame(graphics, 1, 19, 10, 0);
        } else {
        	graphics.setColor(0);
            GameBase.fillRect(graphics, 0, 0, 320, 240);
            hudSprites[1].drawFrame(graphics, 5, 19, 10, 0);
        }
        if (titleId != -1) {
            setAnimation(1, titleStyle);
            drawLocalizedText(1, titleId, 160, titleY, 3);
        }
        int top;
        if (titleId == -1) {
            top = 81;
        } else {
            top = titleY + 35;
        }
        if (stepLimit < lastIndex2) {
            leftBar.setSequence(1, -1);
            // With top 81, rowHeight 32 and stepLimit 4, the up arrow is drawn at y 65 and the
            // down arrow at y 194.
            leftBar.setPosition(160, top - rowHeight + 16);
            leftBar.setMode(1);
            leftBar.draw();
            bottomBar.setSequence(3, -1);
            bottomBar.setPosition(160, top + rowHeight * stepLimit - 15);
            bottomBar.setMode(1);
            bottomBar.draw();
        }
        int rowY = top;
        switch (menuKind) {
        default:
            activeSprite2 = 1;
            int end = highlightIndex + stepLimit;
            for (int i = highlightIndex; i < end; ++i) {
                if (hoverIndex > stepLimit - 1 && i == highlightIndex) {
                    if (isSelectable(i)) {
                        if (hoverIndex == i) {
                            hudSprites[1].drawFrame(graphics, 30, 160, rowY, 0);
                        }
                        int mode = isActive(i)? 0 : 2;
                        if (hoverIndex == i) {
                             mode = 1;
                        }
                        setAnimation(activeSprite2, mode);
                        drawLocalizedText(activeSprite2, menuItems[i], 160, rowY, 3);
                        rowY += rowHeight;
                    }
                } else if (isSelectable(i)) {
                    if (hoverIndex == i) {
                        hudSprites[1].setFrame(9);
                        hudSprites[1].drawFrame(graphics, 30, 160, rowY, 0);
                    }
                    int mode = isActive(i)? 0 : 2;
                    if (hoverIndex == i) mode = 1;
                    if (menuItems[i] == 26) {
                        mode = 4;
                        Device.drawImage(graphics, bgImage, 270, rowY, 10);
                    }
                    setAnimation(activeSprite2, mode);
                    String label = getString(menuItems[i]).toUpperCase();
                    // Item 10 shows the current sound state as a suffix, using the same flags that
                    // confirmSelection cycles.
                    if (menuItems[i] == 10) {
                        if (lastMode == 4) {
                            if (hasReward) {
                                label = new StringBuffer().append(label).append(": SFX").toString();
                            } else if (flagN) {
                                label = new StringBuffer().append(label).append(": ").append(getString(11)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(": ").append(getString(13)).toString();
                            }
                        } else if ((mode2 == 1 && hasReward) || (mode2 == 2 && flagN) || (mode2 == 0 && hasReward)) {
                            label = new StringBuffer().append(label).append(": ").append(getString(12)).toString();
                        } else {
                            label = new StringBuffer().append(label).append(": ").append(getString(13)).toString();
                        }
                    }
                    drawString(activeSprite2, label, 160, rowY, 3);
                    setAnimation(activeSprite2, 0);
                    rowY += rowHeight;
                }
            }
            // The count / total line is drawn only in state 5, and only once Actor.count is
            // positive.
            if (Actor.count > 0 && currentState == 5) {
                spriteBanks[1][4].drawFrame(graphics, 299, 140, 225, 0);
                String counter = new StringBuffer().append(Actor.count).append(" / ").append(Actor.total).toString();
                fonts[1].drawText(graphics, counter, 160, 225, 6);
            }
            break;
        }
    }

    private static void confirmSelection() {
        switch (menuKind) {
        case 0:
        case 1:
        case 2:
            openMenuItem(3);
            break;
        case 3: {
            int selected = hoverIndex;
            switch (menuItems[selected]) {
            case 22:
                openDialogById(57, 0, true);
                afterTrade = true;
                setCursor(0, 2);
                break;
            case 30:
                requestState(7);
                break;
            case 31:
                requestState(6);
                break;
            case 39:
                openDialogById(17, 0, true);
                afterTrade = true;
                setCursor(0, 2);
                break;
            case 52:
                requestState(22);
                break;
            case 55:
                if (endingMode == 20) {
                    requestState(20);
                } else if (endingMode == 19) {
                    requestState(19);
                }
                break;
            case 56:
                break;
            case 59:
                requestState(21);
                break;
            }
            break;
        }
        case 4:
        case 5: {
            int selected = hoverIndex;
            switch (menuItems[selected]) {
            case 10:
            	// In mode 4 each press cycles three states: hasReward (mode2 1), then flagN (mode2
            	// 2), then neither (mode2 0, channel 0 stopped), then back to hasReward.
            	if (lastMode == 4) {
                    if (hasReward) {
                        hasReward = false;
                        flagN = true;
                        mode2 = 2;
                    } else {
                        if (flagN) {
                            hasReward = false;
                            flagN = false;
                            mode2 = 0;
                            Layer.stopChannel(0);
                        } else if (!flagN && !hasReward) {
                            hasReward = true;
                            flagN = false;
                            mode2 = 1;
                        }
                    }
                } else {
                    // In other modes the press toggles only the flag selected by mode2. Channel 0
                    // stops once both flags are off.
                    switch (mode2) {
                    case 0:
                    case 1:
                        hasReward = !hasReward;
                        break;
                    case 2:
                        flagN = !flagN;
                        break;
                    }
                    if (!hasReward && !flagN) {
                        Layer.stopChannel(0);
                    }
                }
                // Turning flagN on during state 4 resumes channel 0 if pendingMenu is 4, otherwise
                // it starts the level's track. Setting lastState to -1 forces it to be treated as
                // new.
                if (flagN && currentState == 4) {
                    if (pendingMenu == 4) {
                        Layer.resumeChannel(0);
                    } else {
                        switch (level) {
                        case 0:
                            playTrack(19, false);
                            break;
                        case 1:
                            playTrack(14, false);
                            break;
                        default:
                            playTrack(24, false);
                            break;
                        }
                        lastState = -1;
                    }
                }
                break;
            case 34:
                requestState(9);
                break;
            case 48:
                openDialogById(49, 0, true);
                setCursor(0, 2);
                afterTrade = true;
                break;
            }
            break;
        }
        case 6: {
            int selected;
            // Row 1 locks and any other row unlocks. Both paths then start mode 3.
            if ((selected = hoverIndex) == 1) {
                setLocked(true);
            } else {
                setLocked(false);
            }
            startMode(3, -1);
            break;
        }
        case 7: {
            int selected = hoverIndex;
            switch (menuItems[selected]) {
            case 12:
                hasReward = true;
                queueSound(1, 47, false);
                break;
            case 13:
                Layer.stopAllChannels(0);
                hasReward = false;
                break;
            }
            requestState(7);
            break;
        }
        case 8: {
            int selected = hoverIndex;
            switch (menuItems[selected]) {
            case 35: 
            	autoSave2 = true;
                break;
            case 36: 
            	autoSave2 = false;
                break;
            }
            saveSettings();
            writeRecordStore(true);
            requestState(7);
            break;
        }
        case 9: {
            int selected = hoverIndex;
            // Item ids map to levels by subtracting 138, so item 139 gives level 1.
            level = menuItems[selected] - 138;
            startMode(19, -1);
            break;
        }
        case 14: {
            int selected;
            slotIndex = (selected = hoverIndex);
            lastSpriteX = roomTable[selected][0];
            requestState(19);
            break;
        }
        case 16: {
            // When funds are short a fixed dialog opens with no cursor. Otherwise the player is
            // asked to confirm buying the hovered item.
            if (CountdownTimer.funds < itemCost) {
                openDialog(165);
                setCursor(0, -1);
                afterTrade = true;
            } else {
                openTextDialog(new StringBuffer()
                        .append(getString(215)).append(" ")
                        .append(getString(visibleItems[hoverIndex])).append("?")
                        .toString(), 0, true);
                setCursor(0, 2);
                afterTrade = true;
            }
            break;
        }
        default: break;
        }
    }

    private static void drawMenuItems(Graphics graphics, int x, int y, int startAngle, int width, int height, int style) {
        int angle = startAngle;
        int chunkEnd = lastIndex2;
        int start;
        // Same window rule as navigateMenu, so the arc shows the rows that the hover logic counts.
        if (hoverIndex < stepLimit - 1) {
            start = 0;
            chunkEnd = stepLimit;
        } else if (hoverIndex == lastIndex2 - 1) {
            start = lastIndex2 - stepLimit;
        } else {
            start = hoverIndex - stepLimit + 1;
            chunkEnd = hoverIndex + 1;
        }
        // Items are laid out on an arc around (180, 120) with radius 130
        for (int i = start; i < chunkEnd; i++) {
            int textX = scaleX(180, angle, 130);
            int textY = scaleY(120, angle, 130);

            if (isSelectable(i)) {
                switch (style) {
                case 0: {
                    int mode = isActive(i) ? 0 : 2;
                    if (hoverIndex == i) {
                        mode = 1;
                        textX += scrollOffset;
                    } else if (menuItems[i] == 26 || menuItems[i] == 151) mode = 4;
                    // Items 26 and 151 use mode 4, or 5 when hovered. Only 26 also draws bgImage
                    // just left of its text.
                    if (menuItems[i] == 26 || menuItems[i] == 151) {
                        mode = 4;
                        if (hoverIndex == i)
                            mode = 5;
                        if (menuItems[i] == 26) {
                            fonts[activeSprite2].setText(getString(menuItems[i]));
                            Device.drawImage(graphics, bgImage, textX
                                    - TextRenderer.textWidth() - 5, textY,
                                    10);
                        }
                    }
                    setAnimation(activeSprite2, mode);
                    drawLocalizedText(activeSprite2, menuItems[i], textX, textY,
                            10);
                    break;
                }
                case 1: 
                    if (hoverIndex == i) {
                        fonts[activeSprite2].setText(getString(menuItems[i]));
                        // setText comes first, so lastWidth measures this label and the panel is
                        // centered on it.
                        Tile.drawAt(infoPanel, textX - (TextRenderer.lastWidth >> 1), textY);
                    }
                    break;
                case 2: 
                    if (hoverIndex == i) {
                    	Tile.drawAt(subPanel, 160, textY);
                    }
                    break;
                }
            }
            angle += 16;
        }
    }

    // Maps a key code onto its alternate key code
    private static int remapKey(int key) {
        switch (key) {
        case 8:
            return 1;
        case 10:
            return 3;
        case 11:
            return 5;
        case 12:
            return 4;
        case 14:
            return 2;
        }
        return key;
    }

    static int getDirectionAngle(int refAngle) {
        // Returns -1 when no direction key is held. A horizontal key alone gives 180 or 0, and key
        // 8 or 14 turns that into a diagonal or into 270 or 90.
        int angle = -1;
        if (isKeyDown(10)) {
            angle = 180;
        } else if (isKeyDown(12)) {
            angle = 0;
        }
        if (isKeyDown(8)) {
            if (angle == 180) {
                angle = 225;
            } else if (angle == 0) {
                angle = 315;
            } else {
                angle = 270;
            }
        } else if (isKeyDown(14)) {
            if (angle == 180) {
                angle = 135;
            } else if (angle == 0) {
                angle = 45;
            } else {
                angle = 90;
            }
        }
        // Dedicated diagonal keys override whatever the other keys combined to.
        if (isKeyDown(7)) {
            angle = 225;
        } else if (isKeyDown(9)) {
            angle = 315;
        } else if (isKeyDown(13)) {
            angle = 135;
        } else if (isKeyDown(15)) {
            angle = 45;
        }
        return angle;
    }

    static int getDirectionMask() {
        int mask = 0;
        if (isKeyDown(14)) {
            mask = 4;
        }
        if (isKeyDown(10)) {
            mask |= 16;
        } else if (isKeyDown(12)) {
            mask |= 1;
        }
        return mask;
    }

    static boolean isActionPressed() {
        return isKeyPressed(GameBase.actionKey);
    }

    static boolean isHeldFor(int duration) {
        return isHeldSince(GameBase.actionKey, duration);
    }

    static boolean isHeldSince(int key, int duration) {
        // While CountdownTimer reports blocked, no hold ever registers.
        if (CountdownTimer.isBlocked())
            return false;
        // key -1 means no key is bound. The hold time is measured from the single shared
        // keyPressTime, which resetTimer restarts.
        if (key != -1 && GameBase.isKeyHeld(key)
                && System.currentTimeMillis() - GameBase.keyPressTime >= duration) {
            return true;
        }
        return false;
    }

    static void resetTimer() {
        GameBase.keyPressTime = System.currentTimeMillis();
    }

    static boolean isKeyDown(int key) {
        // A key also counts as down when its alternate code from remapKey is held.
        if (!GameBase.isKeyHeld(key) && !GameBase.isKeyHeld(remapKey(key))) {
            return false;
        }
        return true;
    }

    static boolean isKeyPressed(int d) {
        if (!GameBase.wasKeyPressed(d) && !GameBase.wasKeyPressed(remapKey(d))) {
            return false;
        }
        return true;
    }

    public static boolean isPressed(int key) {
        return GameBase.wasKeyPressed(key);
    }

    static int scaleY(int base, int value, int factor) {
        int scaled = GameBase.toTableAngle(value);
        // Multiplying before dividing by trigScale keeps precision in integer math. The angle is
        // first converted to the table's units.
        return base + factor * GameBase.sin(scaled) / GameBase.trigScale;
    }

    static int scaleX(int base, int value, int factor) {
        int scaled = GameBase.toTableAngle(value);
        return base + factor * GameBase.cos(scaled) / GameBase.trigScale;
    }

    static boolean intersects(int[] a, int[] b) {
        // Rects are {left, top, right, bottom} with inclusive edges. Rects that only touch count
        // as intersecting.
        if (a[0] > b[2])
            return false;
        if (a[2] < b[0])
            return false;
        if (a[1] > b[3])
            return false;
        if (a[3] < b[1])
            return false;
        return true;
    }

    static boolean containsPoint(int x, int y, int[] rect) {
        // Inclusive on all four edges, with the same {left, top, right, bottom} layout as
        // intersects.
        if (x < rect[0])
            return false;
        if (x > rect[2])
            return false;
        if (y < rect[1])
            return false;
        if (y > rect[3])
            return false;
        return true;
    }

    // Fast integer approximation of sqrt(a * a + b * b)
    public static int approxDistance(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int small;
        int large;
        if (a < b) {
            small = a;
            large = b;
        } else {
            small = b;
            large = a;
        }
        // Approximates sqrt(a*a + b*b) as (246*large + 102*small) / 256, about 0.96*large +
        // 0.40*small. The shift binds after all the additions, so the whole sum is divided. For
        // a=3, b=4: (984 + 306) >> 8 = 5.
        return (large << 8) - (large << 3) - (large << 1)
                + (small << 6) + (small << 5) + (small << 2)
                + (small << 1) >> 8;
    }
    public static int clamp(int value, int min, int max) {
        int upper;
        int lower;
        // Raises to min first, then lowers to max, so max wins when min > max.
        return lower = Math.min(upper = Math.max(value, min), max);
    }
    
    static int wrapValue(int value, int min, int max) {
        int span = max - min;
        // Maps value into [min, max) by whole spans. With min 0 and max 360, -30 gives 330 and 725
        // gives 5. The span must be positive; with max <= min these loops never exit.
        while (value < min) {
            value += span;
        }
        while (value >= max) {
            value -= span;
        }
        return value;
    }
    static Layer2 findLayer(Layer2[] layers, int count, int key) {
        // Needs layers[0..count-1] sorted by order. A count of 0 returns null.
        return searchLayer(layers, 0, count - 1, key);
    }

    private static Layer2 searchLayer(Layer2[] layers, int low, int high, int key) {
        // Bisection over layers sorted by ascending order. It probes the top index first, and
        // returns null when the key is absent or count is 0 (high is -1).
        int mid = high;
        while (low <= high) {
            int rank;
            if ((rank = layers[mid].order) > key) {
                high = mid;
            } else {
                if (rank >= key) {
                    return layers[mid];
                }
                low = mid;
            }
            // The bounds move to mid rather than mid±1, so the loop stops once the midpoint
            // repeats. Without this check it would spin on a two-element range.
            int next = (low + high) / 2;
            if (mid == next) {
                break;
            }
            mid = next;
        }
        return null;
    }
    
    static void requestState(int state) {
        // This only records the target; the switch happens later, driven by flagU. Asking for the
        // current state does nothing, and entering state 4 starts track 0 right away.
        if (currentState != state) {
            menuId = state;
            flagU = true;
            if (menuId == 4) {
                playTrack(0, false);
            }
        }
    }

    static void expandRect(int[] rect, int amount) {
        expandRect(rect, amount, amount);
    }

    static void expandRect(int[] rect, int dx, int dy) {
        // A negative amount shrinks the rect instead of growing it.
        rect[0] -= dx;
        rect[1] -= dy;
        rect[2] += dx;
        rect[3] += dy;
    }
    
    static void restartLevel(int arg) {
        resetCursor();
        if (currentScreen != 20) {
            columnCount = 0;
            setCursor(-2, -1);
            selectSubScreen(0);
        }
        // Records the pending action before resetWorld and the transition run.
        pendingAction  = 1;
        resetWorld();
        startTransition(20, 0, 0);
        blinkOn2 = true;
        refreshScreen();
    }
    
    public static boolean segmentIntersectsRect(int[] rect, int x1, int y1, int x2, int y2) {
        int[] local;
        (local = new int[4])[0] = rect[0];
        local[1] = rect[1];
        local[2] = rect[2];
        local[3] = rect[3];
        // Both endpoints beyond the same edge means no hit, and the cross products are skipped.
        if ((x1 < local[0] && x2 < local[0]) || (x1 > local[2] && x2 > local[2])
                || (y1 < local[1] && y2 < local[1])
                || (y1 > local[3] && y2 > local[3])) {
            return false;
        }
        // rect is copied first, so the caller's array is not shifted to the segment's origin.
        local[0] -= x1;
        local[1] -= y1;
        local[2] -= x1;
        local[3] -= y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The segment misses the rect if all four corners lie on the same side of its line
        int c1 = dx * -local[1] + dy * local[0];
        int c2 = dx * -local[3] + dy * local[0];
        int c3 = dx * -local[1] + dy * local[2];
        int c4 = dx * -local[3] + dy * local[2];
        // A corner with a zero cross product lies on the line and counts as a hit.
        if ((c1 < 0 && c2 < 0 && c3 < 0 && c4 < 0)
                || (c1 > 0 && c2 > 0 && c3 > 0 && c4 > 0)) {
            return false;
        }
        return true;
    }
    
    static void shuffle(Object[] items) {
        // Only the first half of the positions are picked to swap, so a shuffle touches at most
        // length/2 pairs. Arrays of length 0 or 1 are left unchanged.
        int half = items.length >> 1;
        for (int i = 0; i < half; i++) {
            int j = GameBase.randomInt(0, items.length);
            Object temp = items[i];
            items[i] = items[j];
            items[j] = temp;
        }
    }
    
    private static int clampSymmetric(int value, int limit) {
        // Limits value to [-limit, limit]. limit is expected to be non-negative.
        if (value > limit) {
            value = limit;
        } else if (value < -limit) {
            value = -limit;
        }
        return value;
    }
    
    private static int levelCountFor(Layer layer) {
        return countLevels(layer.kind, layer.currentFrame());
    }
    
    static int[] levelCounts = new int[4];
    
    static int level;
    
    static int activeSlot = -1;
    private static int columnCount = 0;
    static int lastState = -1;
    
    private static TextRenderer[] hudSprites;
}
