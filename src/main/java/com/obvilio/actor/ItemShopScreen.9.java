package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.SpriteBase;
import com.obvilio.render.IrisTransition;

public final class ItemShopScreen {
    public static int textColor = 2752496;
    public static int[][] inventory;
    private static int colFirst;
    private static int colSecond;
    private static int bonusColumn;
    private static int attackColumn;
    private static final String[] skillDescriptions;
    public int selectedSlot;
    private int gridCols;
    private int gridRows;
    private int categoryIndex;
    private int altFocusIndex;
    private int panelHeight;
    private int panelWidth;
    private int textX;
    private int detailTop;
    private int detailPageCount;
    private int scrollStep;
    private int blinkTimer;
    private int cellHeight;
    private int drawState;
    private int textWidth;
    public int count;
    private int expiryTime;
    private int cooldownTime;
    private String detailTitle;
    private String[] wrappedLines;
    private SpriteBase spriteSheet;
    private boolean inputLocked;
    private int goodsIndex;
    private boolean blinkOn;
    private byte blinkTicks;
    private String itemName;
    private int alignMode;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int messageHeight;
    public int frameIndex2;
    private boolean isBlocked;
    private int alertType = 0;
    public int[][] craftSlots;
    private int gridLeft;
    private int bonusA;
    private int pageIndex2;
    public int allocFirst;
    public int allocSecond;
    public int agilityPoints;
    public int allocFourth;
    private int[][] effectGrid;
    private int buyTotal;
    private int[] chargeTable;
    private int initState;
    private int chargeStep;
    private int[] iconIds;
    private int[] statValues;
    public int[] equippedSlots;
    public int[][] cardTable;
    public int boostAmount;
    private GameScreen game;
    private GameDataTable itemData;

    public final void renderPlacement(Graphics screen) {
        switch (alertType) {
        case 0:
            pageIndex2 = 0;
            resetSelection();
            initLayout(45, 200);
            altFocusIndex = -1;
            // When arriving by transition 1, focus jumps to the cell whose sell item equals
            // pendingArg; if none matches, categoryIndex keeps the value it already had.
            if (game.transition == 1) {
                for (int i = 0; i < inventory.length; i++) {
                    if (game.pendingArg == getSellItem(i)) {
                        categoryIndex = i;
                        break;
                    }
                }
            } else {
                categoryIndex = 0;
            }
            drawState = 0;
            alertType++;
        // Case 0 has no break on purpose: the frame that sets up the layout also draws and reads
        // input through case 1.
        case 1:
            game.sceneManager.drawLayer(screen);
            game.sceneManager.drawSprites(screen);
            game.drawWorld(screen);
            screen.setClip(0, 0, 320, 240);
            for (int tile = 0; tile < 16; tile++) {
                screen.drawImage(game.tileBackground, 0, tile * 20, 0);
            }
            game.drawWindow(screen, 37, 0, 246, 230);
            game.uiSheet.draw2(screen, (75 - spriteSheet.getFrameX(35) / 2 - game.uiSheet.getFrameX(16)), 160, 16);
            drawMoney(screen, 75, 164);
            drawPanel(screen, 56, 12, 67, 144);
            int rowStep = spriteSheet.getFrameY(30) + 5;
            int iconW = spriteSheet.getFrameX(30);
            int rowGap = spriteSheet.getFrameY(10) + 8;
            int tickW = game.uiSheet.getFrameX(7);
            spriteSheet.draw2(screen, 89 - iconW / 2, 22, 30);
            IrisTransition.drawDigits(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep, getSpiritTotal(), false, 10);
            // Each stat block k sits rowStep + rowGap below the one before; the separator is drawn
            // 5 pixels above the next icon.
            game.uiSheet.draw2(screen, 89 - tickW / 2, 22 + rowStep + rowGap - 5, 7);
            spriteSheet.draw2(screen, 89 - iconW / 2, 22 + rowStep + rowGap, 31);
            IrisTransition.drawDigits(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep * 2 + rowGap, getAttackTotal(),
                    false, 10);
            game.uiSheet.draw2(screen, 89 - tickW / 2, 22 + rowStep * 2 + rowGap * 2 - 5, 7);
            spriteSheet.draw2(screen, 89 - iconW / 2, 22 + rowStep * 2 + rowGap * 2, 32);
            IrisTransition.drawDigits(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep * 3 + rowGap * 2,
                    getAgilityTotal(), false, 10);
            game.uiSheet.draw2(screen, 89 - tickW / 2, 22 + rowStep * 3 + rowGap * 3 - 5, 7);
            spriteSheet.draw2(screen, 89 - iconW / 2, 22 + rowStep * 3 + rowGap * 3, 33);
            IrisTransition.drawDigits(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep * 4 + rowGap * 3,
                    getGemTotal(), false, 10);
            drawCraftGrid(screen, 135, 140, gridCols, gridRows, 18, 18, categoryIndex);
            game.uiSheet.draw2(screen, 165, 34, 25);
            game.uiSheet.draw2(screen, 130, 34 - game.uiSheet.getFrameY(21), 21);
            spriteSheet.draw2(screen, 132 + game.uiSheet.getFrameX(21), 34 - game.uiSheet.getFrameY(21), 34);
            int valueX = 132 + game.uiSheet.getFrameX(21) + 4;
            int iconX = valueX + spriteSheet.getFrameX(34);
            int tabY = 34 - game.uiSheet.getFrameY(14);
            game.uiSheet.draw2(screen, iconX, tabY, 14);
            for (int slot = 0; slot < 4; slot++) {
                drawSlotIcon(screen, 181, (cellHeight + 2) * slot + 69, slot);
                if (altFocusIndex == slot) {
                    screen.setColor(16711373);
                    screen.fillRect(182, (cellHeight + 2) * slot + 69, 16, 16);
                }
                screen.setColor(16777215);
            }
            for (int slot = 4; slot < craftSlots.length; slot++) {
                // Tab slots 4 onward sit 21 pixels apart starting 3 pixels right of iconX; slot 5
                // lands at iconX + 24. The highlight is 2 pixels larger on each side.
                drawSlotIcon(screen, (slot - 4 + 1) * 3 + iconX + (slot - 4) * 18, tabY + 3, slot);
                if (altFocusIndex == slot) {
                    screen.setColor(16711373);
                    screen.fillRect((slot - 4 + 1) * 3 + iconX + (slot - 4) * 18 - 2, tabY + 3 - 2, 19, 19);
                }
                screen.setColor(16777215);
            }
            drawSlotDetail(screen, 142, 113, 0);
            drawSlotDetail(screen, 227, 113, 1);
            screen.setClip(0, 0, 320, 240);
            game.uiSheet.draw2(screen, 317 - game.uiSheet.getFrameX(23), 239 - game.uiSheet.getFrameY(23), 23);
            // Shift binds looser than minus, so the x is (320 - panelWidth) / 2 and the panel sits
            // centred; a panelWidth of 200 gives x = 60.
            drawPanel(screen, 320 - panelWidth >> 1,
                    240 - panelHeight - 10, panelWidth, panelHeight);
            int pending = -1;
            // gridLeft and bonusA hold the index whose text was last built (-1 for none); text is
            // rebuilt only when the focused index differs from it.
            if (categoryIndex == -1 && gridLeft == -1) {
                if ((bonusA != -1 || altFocusIndex != -1) && bonusA != altFocusIndex) {
                    pending = altFocusIndex;
                    buildTooltip2(pending, 1);
                }
            } else if (categoryIndex != gridLeft) {
                pending = categoryIndex;
                buildTooltip2(pending, 0);
            }
            if (pending != -1) {
                initLayout(45, 200);
                // Fallback text for a slot with no title.
                if (detailTitle == null) {
                    detailTitle = "\u672a\u653e\u7f6e\u9053\u5177";
                }
                wrappedLines = wrapTextWidth(detailTitle, screen.getFont(), panelWidth - 10);
                refreshItemList();
                if (wrappedLines != null) {
                    textX = 160 - textWidth / 2;
                }
            }
            if (drawWrappedText(screen, wrappedLines, textX, count, panelWidth, panelHeight - 10, 0, detailTop, true,
                    0, null, 11974326)) {
                count = detailTop;
                frameIndex2 = 0;
            } else if (wrappedLines.length > detailPageCount && frameIndex2++ > 10) {
                count -= scrollStep;
            }
            if (gridLeft == -1 && categoryIndex != -1) {
                gridLeft = categoryIndex;
            }
            if (bonusA == -1 && altFocusIndex != -1) {
                bonusA = altFocusIndex;
            }
            paintDialog(screen);
            // A locked dialog takes the input before the transition check; renderEquipList checks
            // the transition first.
            if (inputLocked) {
                handleKeyEvent();
                break;
            }
            if (game.transition == 1) {
                open(19, false, 0);
                game.transition = 0;
                break;
            }
            if (altFocusIndex == -1) {
                // gridLeft is copied from categoryIndex before the key is applied, so after a move
                // the two differ on the next frame and the tooltip block above rebuilds once.
                if (gridLeft != -1) {
                    gridLeft = categoryIndex;
                }
                switch (game.canvas.getLastKey()) {
                case 1:
                    // Grid cells run 0 to 29; moves that would leave that range are dropped,
                    // except the upward move above.
                    categoryIndex = categoryIndex - 1 < 0 ? categoryIndex : categoryIndex - 1;
                    break;
                case 2:
                    categoryIndex = categoryIndex + 1 > 29 ? categoryIndex : categoryIndex + 1;
                    break;
                case 4:
                    // Moving up off the top grid row leaves the grid and puts focus on side slot
                    // 3, the bottom of the vertical column.
                    categoryIndex = categoryIndex - gridCols < 0 ? -1 : categoryIndex - gridCols;
                    if (categoryIndex == -1) {
                        gridLeft = -1;
                        altFocusIndex = 3;
                    }
                    break;
                case 8:
                    categoryIndex = categoryIndex + gridCols > 29 ? categoryIndex : categoryIndex + gridCols;
                    break;
                case 16:
                    // -1 means the cell holds nothing, so the confirm key does nothing there;
                    // equip type 5 opens mode 3, any other type mode 0.
                    if (getSellItem(categoryIndex) != -1) {
                        if (itemData.getEquipType(getSellItem(categoryIndex)) == 5) {
                            open(3, true, 0);
                        } else {
                            open(0, true, 0);
                        }
                    }
                    break;
                case 131072:
                    closeMenu();
                    break;
                }
                // Cells from gridCols * gridRows on belong to the second page.
                if (categoryIndex >= gridCols * gridRows) {
                    pageIndex2 = 1;
                } else {
                    pageIndex2 = 0;
                }
                game.canvas.clearLastKey();
            } else {
                if (bonusA != -1) {
                    bonusA = altFocusIndex;
                }
                switch (game.canvas.getLastKey()) {
                case 1:
                    // Sideways keys act only on the tab row and clamp to slots 4 to 7 without
                    // wrapping.
                    if (altFocusIndex >= 4) {
                        altFocusIndex = altFocusIndex - 1 < 4 ? 4 : altFocusIndex - 1;
                    }
                    break;
                case 2:
                    if (altFocusIndex >= 4) {
                        altFocusIndex = altFocusIndex + 1 > 7 ? 7 : altFocusIndex + 1;
                    }
                    break;
                case 4:
                    if (altFocusIndex >= 0 && altFocusIndex < 4) {
                        // Moving up from side slot 0 goes to the first tab slot, 4.
                        altFocusIndex = altFocusIndex - 1 < 0 ? 4 : altFocusIndex - 1;
                    }
                    break;
                case 8:
                    if (altFocusIndex >= 0 && altFocusIndex < 4) {
                        // Moving down past side slot 3 hands focus back to the grid at cell 2 and
                        // clears bonusA so the grid text is rebuilt.
                        altFocusIndex = altFocusIndex + 1 > 3 ? -1 : altFocusIndex + 1;
                        if (altFocusIndex == -1) {
                            bonusA = -1;
                            categoryIndex = 2;
                        }
                    } else {
                        altFocusIndex = 0;
                    }
                    break;
                case 16:
                    if (getBagItem(altFocusIndex) != -1) {
                        open(2, true, 0);
                    }
                    break;
                case 131072:
                    closeMenu();
                    break;
                }
                game.canvas.clearLastKey();
            }
        default:
            break;
        }
    }

    public final void loadGrid(int[] values, int mode) {
        int row = 0;
        alignMode = mode;
        // Rows past values.length keep their old contents, and extra values are ignored; column 0
        // is set to 1 on every row that is filled.
        for (int r = 0; r < values.length && r < effectGrid.length; r++) {
            effectGrid[r][1] = values[r];
            effectGrid[r][0] = 1;
        }
        // In mode 0 the four attribute columns are looked up for every row with a positive id in
        // column 1, including rows left over from an earlier load.
        if (mode == 0) {
            for (; row < effectGrid.length; row++) {
                if (effectGrid[row][1] > 0) {
                    effectGrid[row][colFirst] = itemData.getAttrW(effectGrid[row][1]);
                    effectGrid[row][colSecond] = itemData.getAttrX(effectGrid[row][1]);
                    effectGrid[row][bonusColumn] = itemData.getAttrY(effectGrid[row][1]);
                    effectGrid[row][attackColumn] = itemData.getAttrZ(effectGrid[row][1]);
                }
            }
        }
    }

    public final boolean isItemReady() {
        boolean ready = false;
        // Never ready in view mode 1, with no slot selected, or with an empty slot; column 8 of
        // the card row selects the rule.
        if (game.viewMode != 1 && selectedSlot != -1 && equippedSlots[selectedSlot] != -1) {
            int slotType = cardTable[equippedSlots[selectedSlot]][8];
            int activeValue = getActiveSlotValue();
            // Types 0 to 3 all need an active value of at least 10; any other type is never ready.
            switch (slotType) {
            case 0:
                if (activeValue >= 10) {
                    ready = true;
                }
                break;
            case 1:
                if (activeValue >= 10) {
                    ready = true;
                }
                break;
            case 2:
            case 3:
                if (activeValue >= 10) {
                    ready = true;
                }
                break;
            }
        }
        return ready;
    }

    public final void tick() {
        allocFirst++;
        allocSecond++;
        agilityPoints++;
        allocFourth++;
        // Each call adds one to every allocation and 3 points to the pool that the stat screen
        // spends from.
        GameScreen.difficulty += 3;
        if (Player2.getLevel() % 2 == 0) {
            GameScreen.extraCounter++;
        }
        GameSession.getPlayer().health = getSpiritTotal();
        GameSession.getPlayer().maxEnergy = getGemTotal();
        // maxHealth may not exceed the new health value, and energy is clamped to the new
        // maxEnergy.
        if (GameSession.getPlayer().maxHealth > GameSession.getPlayer().health) {
            GameSession.getPlayer().maxHealth = GameSession.getPlayer().health;
        }
        if (GameSession.getPlayer().energy > GameSession.getPlayer().maxEnergy) {
            GameSession.getPlayer().energy = GameSession.getPlayer().maxEnergy;
        }
    }

    public final void showMessage(String text, int delay) {
        messageWidth = 200;
        wrappedLines = null;
        wrappedLines = wrapTextWidth(text, game.getCanvas().snapshot, 190);
        // One extra line of height beyond the text plus 10 pixels; two lines with a fontHeight of
        // 12 give 46.
        messageHeight = (wrappedLines.length + 1) * GameView.fontHeight + 10;
        // Centres the box on the 320-pixel screen from the width of the wrapped text.
        messageX = 160 - textWidth / 2;
        messageWidth = textWidth + 10;
        messageY = 45;
        isBlocked = true;
    }

    public final void renderEquipList(Graphics screen) {
        switch (alertType) {
        // Unlike the other screens, this case breaks, so the first frame only sets up and draws
        // nothing.
        case 0:
            // One-time font measurement, guarded by initState so reopening does not repeat it.
            if (initState == 0) {
                cooldownTime = screen.getFont().getHeight();
                screen.getFont().substringWidth("\u6211", 0, 1);
                initState = 1;
                expiryTime = 0;
            }
            buyTotal = 0;
            // Every name marquee restarts at x 72 when the screen opens.
            for (int i = 0; i < chargeTable.length; i++) {
                chargeTable[i] = 72;
            }
            initLayout(70, 276);
            alertType++;
            break;
        case 1:
            if (initState == 0) {
                cooldownTime = screen.getFont().getHeight();
                screen.getFont().substringWidth("\u6211", 0, 1);
                initState = 1;
                frameIndex2 = 0;
            }
            game.drawWindow(screen, 0, 0, 320, 215);
            drawPanel(screen, 17, 12, 286, 123);
            spriteSheet.draw2(screen, 31, 40 - spriteSheet.getFrameY(43), 43);
            spriteSheet.draw2(screen, 31, 72 - spriteSheet.getFrameY(42), 42);
            screen.setColor(textColor);
            for (int i = 0; i < GameDataTable.getEquippedSlots().length; i++) {
                // No divider after the last row; rows are 32 pixels apart.
                if (i != 3) {
                    game.uiSheet.draw2(screen, (320 - game.uiSheet.getFrameX(5)) / 2, (i << 5) + 42, 5);
                }
                if (GameDataTable.getEquipped(i) != -1) {
                    // The clip starts at x 72, the same x each marquee starts from.
                    screen.setClip(72, 0, 130, 320);
                    itemName = itemData.getTaskDesc(i);
                    int textW = screen.getFont().stringWidth(itemName);
                    screen.drawString(itemName, chargeTable[i], (i << 5) + 40, 36);
                    if (textW > 130) {
                        chargeTable[i] -= 2;
                        // A name wider than the 130-pixel clip slides left 2 pixels a frame and
                        // restarts at 72 once fully gone; a 200-pixel name restarts after 137
                        // frames.
                        if (textW + chargeTable[i] < 0) {
                            chargeTable[i] = 72;
                        }
                    }
                }
                if (i == goodsIndex) {
                    if (blinkOn) {
                        game.uiSheet.drawFrame(screen, 275, (i << 5) + 25, GameScreen.iconQuit, 0);
                        // After a reset to 2 each blink phase lasts three frames: the count goes
                        // 1, 0, -1, then flips.
                        if (--blinkTicks < 0) {
                            blinkOn = false;
                            blinkTicks = 2;
                        }
                    } else {
                        game.uiSheet.drawFrame(screen, 275, (i << 5) + 25, GameScreen.iconBonus, 0);
                        if (--blinkTicks < 0) {
                            blinkOn = true;
                            blinkTicks = 2;
                        }
                    }
                }
            }
            drawPanel(screen, 17, 141, 286, 70);
            if (GameDataTable.getEquipped(goodsIndex) != -1) {
                // buyTotal works as a flag so the description is wrapped once per selection;
                // moving the selection clears it.
                if (buyTotal == 0) {
                    wrappedLines = wrapTextWidth(itemData.getItemName(goodsIndex), screen.getFont(), 276);
                    refreshItemList();
                    textX = 160 - textWidth / 2;
                    buyTotal = 1;
                }
                if (drawWrappedText(screen, wrappedLines, textX, count - 20, panelWidth, panelHeight - 10, 0,
                        detailTop - 20, true, 0, null, textColor)) {
                    // Scrolling restarts 5 pixels below the top of the lower panel; the draw above
                    // offsets both count and detailTop by 20.
                    count = 240 - panelHeight - 10 + 5;
                    frameIndex2 = 0;
                } else if (wrappedLines.length > detailPageCount && frameIndex2++ > 10) {
                    count -= scrollStep;
                }
            }
            paintDialog(screen);
            if (game.transition == 1) {
                open(19, false, 0);
                game.transition = 0;
                break;
            }
            if (inputLocked) {
                handleKeyEvent();
                break;
            }
            switch (game.canvas.getLastKey()) {
            case 4:
                // The selection wraps around rows 0 to 3 in both directions.
                goodsIndex--;
                if (goodsIndex < 0) {
                    goodsIndex = 3;
                }
                buyTotal = 0;
                initLayout(70, 276);
                break;
            case 8:
                goodsIndex++;
                if (goodsIndex >= 4) {
                    goodsIndex = 0;
                }
                buyTotal = 0;
                initLayout(70, 276);
                break;
            case 16:
                if (GameDataTable.getEquipped(goodsIndex) != -1) {
                    open(15, false, 0);
                    chargeStep = 0;
                }
                break;
            case 131072:
                closeMenu();
                goodsIndex = 0;
                // Clearing initState makes the next opening measure the font again.
                initState = 0;
                break;
            }
            game.canvas.clearLastKey();
        default:
            break;
        }
    }

    public final void renderStatScreen(Graphics screen) {
        switch (alertType) {
        case 0:
            if (initState == 0) {
                // Here row spacing comes from the height of sprite frame 31 rather than the font.
                cooldownTime = spriteSheet.getFrameY(31);
                screen.getFont().substringWidth("\u6211", 0, 1);
                initState = 1;
                expiryTime = 0;
            }
            alertType++;
        // Falls through from case 0 so the first frame both initialises and draws.
        case 1:
            game.sceneManager.drawLayer(screen);
            game.sceneManager.drawSprites(screen);
            game.drawWorld(screen);
            screen.setClip(0, 0, 320, 240);
            for (int tile = 0; tile < 16; tile++) {
                screen.drawImage(game.tileBackground, 0, tile * 20, 0);
            }
            game.drawWindow(screen, 37, 0, 246, 215);
            // Entries 0 to 3 are the totals shown in the left column, 4 to 7 the allocations on
            // the right.
            statValues[0] = getSpiritTotal();
            statValues[1] = getAttackTotal();
            statValues[2] = getAgilityTotal();
            statValues[3] = getGemTotal();
            statValues[4] = allocFirst;
            statValues[5] = allocSecond;
            statValues[6] = agilityPoints;
            statValues[7] = allocFourth;
            drawPanel(screen, 55, 8, 210, 105);
            spriteSheet.draw2(screen, 108, 118, 40);
            spriteSheet.draw2(screen, 108, 135, 41);
            int width1 = IrisTransition.digitWidth(spriteSheet, GameScreen.difficulty, 10, 1);
            IrisTransition.drawDigits(screen, spriteSheet,
                    108 + spriteSheet.getFrameX(40) + 12 + width1, 117 + spriteSheet.getFrameY(40)
                            - spriteSheet.getFrameY(10),
                    GameScreen.difficulty, false, 10);
            int width3 = IrisTransition.digitWidth(spriteSheet, GameScreen.extraCounter, 10, 1);
            IrisTransition.drawDigits(screen, spriteSheet,
                    108 + spriteSheet.getFrameX(41) + 12 + width3, 134 + spriteSheet.getFrameY(41)
                            - spriteSheet.getFrameY(10),
                    GameScreen.extraCounter, false, 10);
            for (int i = 0; i < 4; i++) {
                if (i != 3) {
                    game.uiSheet.draw2(screen, (320 - game.uiSheet.getFrameX(5)) / 2, (cooldownTime + 13) * i + 21
                            + cooldownTime + 6, 5);
                }
                spriteSheet.drawFrame(screen, 70, (cooldownTime + 13) * i + 21, iconIds[i], 0);
                int width5 = IrisTransition.digitWidth(spriteSheet, statValues[i], 10, 1);
                IrisTransition.drawDigits(screen, spriteSheet,
                        70 + spriteSheet.getFrameX(iconIds[i]) + 17 + width5,
                        20 + spriteSheet.getFrameY(iconIds[i]) + (cooldownTime + 13) * i
                                - spriteSheet.getFrameY(10),
                        statValues[i], false, 10);
                spriteSheet.drawFrame(screen, 162, (cooldownTime + 13) * i + 21, iconIds[i + 4], 0);
                int width7 = IrisTransition.digitWidth(spriteSheet, statValues[i + 4], 10, 1);
                IrisTransition.drawDigits(screen, spriteSheet,
                        162 + spriteSheet.getFrameX(iconIds[i + 4]) + 17 + width7,
                        20 + spriteSheet.getFrameY(iconIds[i + 4]) + (cooldownTime + 13) * i
                                - spriteSheet.getFrameY(10),
                        statValues[i + 4], false, 10);
                // The pressed icon shows only on the frame the confirm key is held, because the
                // key is read before clearLastKey below.
                if (game.canvas.getLastKey() == 16 && GameScreen.difficulty >= 0 && i == expiryTime) {
                    game.uiSheet.drawFrame(screen, 238, (cooldownTime + 13) * expiryTime + 21, GameScreen.iconSound, 0);
                } else {
                    game.uiSheet.draw2(screen, 238, (cooldownTime + 13) * i + 21, GameScreen.iconMenu);
                }
            }
            screen.setClip(0, 0, 320, 240);
            screen.setColor(16711373);
            screen.fillRect(237, (cooldownTime + 13) * expiryTime + 20, 14, 13);
            drawPanel(screen, 54, 150, 212, 64);
            refreshItemList();
            screen.setClip(0, 0, 320, 240);
            // The description is wrapped again every frame from the selected row's text.
            wrappedLines = wrapTextWidth(skillDescriptions[expiryTime], screen.getFont(), 192);
            if (drawWrappedText(screen, wrappedLines, 64, count, 192, 54, 0, 155, true, 0, null, textColor)) {
                count = 155;
                frameIndex2 = 0;
            } else if (wrappedLines.length > 3 && frameIndex2++ > 10) {
                count -= 2;
            }
            paintDialog(screen);
            if (game.transition == 1) {
                open(19, false, 0);
                game.transition = 0;
                break;
            }
            if (inputLocked) {
                handleKeyEvent();
                break;
            }
            switch (game.canvas.getLastKey()) {
            case 4:
                expiryTime--;
                if (expiryTime < 0) {
                    expiryTime = 3;
                }
                // Changing rows restarts the description at the top of the panel.
                frameIndex2 = 0;
                count = 155;
                break;
            case 8:
                expiryTime++;
                if (expiryTime == 4) {
                    expiryTime = 0;
                }
                frameIndex2 = 0;
                count = 155;
                break;
            case 16:
                switch (expiryTime) {
                case 0:
                    // A point is moved only while the pool is above 0, so it never goes negative.
                    if (GameScreen.difficulty > 0) {
                        allocFirst++;
                        GameScreen.difficulty--;
                    }
                    break;
                case 1:
                    if (GameScreen.difficulty > 0) {
                        allocSecond++;
                        GameScreen.difficulty--;
                    }
                    break;
                case 2:
                    if (GameScreen.difficulty > 0) {
                        agilityPoints++;
                        GameScreen.difficulty--;
                    }
                    break;
                case 3:
                    if (GameScreen.difficulty > 0) {
                        allocFourth++;
                        GameScreen.difficulty--;
                    }
                    break;
                }
                break;
            case 131072:
                closeMenu();
                expiryTime = 0;
                // Closing puts the selection back on row 0 for the next opening.
                game.needRedraw = false;
                break;
            }
            game.canvas.clearLastKey();
        default:
            break;
        }
    }

}
