package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.SpriteBase;

/**
 * Draws the shop's dialogs. Most layout values live in fields and persist between paints, so a
 * case that assigns boxY, boxWidth or messageCount also changes what later paints and later cases
 * see.
 */
public final class ItemShopScreen {
    // ---- colour / item data ----
    public static int textColor = 0x29FFF0;
    /**
     * A row whose column 0 is negative counts as an empty slot and is skipped by findRowById.
     */
    public static int[][] inventory;
    // ---- inventory column indexes ----
    private static int idColumn;
    private static int valueColumn;
    private static int itemExpIndex;
    // ---- display tables ----
    private static final String[] attributeNames;
    private static final String[] menuItems;
    private static final String[] enchantActions;
    private static final String[] buttonLabels;
    private static String[] messages;
    private static final String[] tipTexts;

    // ---- screen position ----
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int cursorIndex;
    private int categoryId;
    private int queueTail;
    private int pageIndex;
    public SpriteBase font;
    private int buyPrice;
    private int actionType;
    private int[] cardSlots;
    private int goodsIndex;
    private int categoryIndex;
    private int currentSlot;
    private int effectCount;
    private int buttonIndex;
    private int taskTextWrapped;
    private int abandonTextWrapped;
    private int buyIndex;
    private int filledCount;
    private int panelX;
    private int panelY;
    private int frameCount;
    private int frameDelay;
    private String buffText;
    private int blinkPhase;
    private int arrowTipX;
    private int arrowLeftX;
    private int arrowRightX;
    private int arrowTopY;
    private int arrowBottomY;
    private int[] costs;
    private int[] attackValues;
    private int messageCount;
    private String debuffText2;
    private int altFocusIndex;
    private StringBuffer tipBody;
    private String[] descLines;
    private int selectedMenu;
    private int listScrollStep;
    private int comboTimer;
    private StringBuffer comboBuffer;
    private boolean inputLocked;
    private int bobOffset;
    private int queueHead;
    private int messageX;
    private String detailText;
    private int detailX;
    private boolean active2;
    private boolean active;
    private String[] wrappedLines;
    private int currentSubMenu;
    private int[][] effectGrid;
    private int colIndex;
    private int messageId;
    private int flashCount;
    private int textWidth;
    private int goodsNameIndex;
    public int status;
    public int index;
    private GameScreen game;
    private GameDataTable itemData;

    /**
     * The x, y, width and height arguments are not used; the frame and text positions are fixed on
     * the 320x240 screen.
     */
    private void paintDestinations(Graphics g, int x, int y, int width, int height) {
        drawFrame(g, 85, 22, 150, 185);

        if (!inputLocked) {
            game.uiSheet.draw2(g, 88, 202 - game.uiSheet.getFrameY(27) - 3 + 4, 27);
            game.uiSheet.draw2(g, 235 - game.uiSheet.getFrameX(26) - 2, 206 - game.uiSheet.getFrameY(26) - 3, 26);
        }

        // The clip is reset to the full 320x240 screen before the text so that no clip set earlier
        // cuts it off.
        g.setClip(0, 0, 320, 240);
        g.setColor(textColor);
        g.drawString("你要去哪？", 160, 37, 17);
        // Each row's y comes from i, so a slot holding a negative value leaves a blank row instead
        // of closing the gap.
        for (int i = 0; i < filledCount; i++) {
            if (i == buyIndex) {
                g.setColor(0x3DED8C);
            } else {
                g.setColor(textColor);
            }
            // A non-negative slot value is used directly as an index into GameScreen.levelNames,
            // so it must be below that array's length.
            if (cardSlots[i] >= 0) {
                g.drawString(GameScreen.levelNames[cardSlots[i]], 160, GameView.fontHeight * i + 62, 17);
            }
        }

        drawMoney(g, 160, 152);
    }

    /**
     * Adds a line to tipBody only when the item gives a positive bonus of this type. The name
     * comes from attributeNames at buffType + 4, so buffType 0 reads entry 4. The number is the
     * row's itemExpIndex column, and each entry ends with '|'.
     */
    private void appendEntry(int slot, int buffType) {
        int bonus = itemData.getBonusOfType(inventory[slot][valueColumn], buffType);
        if (bonus > 0) {
            tipBody.append(attributeNames[buffType + 4]).append(inventory[slot][itemExpIndex]).append("|");
        }
    }

    /**
     * Returns the first live row whose idColumn equals itemId. Returns -1 when nothing matches or
     * the table is empty.
     */
    public static int findRowById(int itemId) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][0] >= 0 && inventory[i][idColumn] == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Paints nothing unless inputLocked is set. While active2 is false, active is forced on, so
     * the lists in cases 0, 2 and 3 are drawn.
     */
    private void paintDialog(Graphics g) {
        if (!inputLocked) {
            return;
        }
        if (!active2) {
            active = true;
        }
        switch (colIndex) {
        case 0:
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            if (active) {
                drawMenuList(g, boxX + boxWidth / 2, boxY + GameView.fontHeight);
            }
            break;
        case 2:
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            if (active) {
                int sx = boxX + boxWidth / 2;
                int sy = boxY + GameView.fontHeight;
                g.setClip(0, 0, 320, 240);
                for (int i = 0; i < menuItems.length; i++) {
                    if (i != selectedMenu) g.setColor(0x3DED6C); else g.setColor(0xFEDA69);
                    g.drawString(menuItems[i], sx, sy + (GameView.fontHeight + 3) * i, 17);
                }
            }
            break;
        case 3:
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            if (active) {
                drawOptions(g, boxX + boxWidth / 2, boxY + GameView.fontHeight);
            }
            break;
        case 4: {
            // Cases 4 and 5 write boxY = 35 into the field, which moves the box for every later
            // paint too.
            boxY = 35;
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            int sx = boxX + boxWidth / 2;
            int sy = boxY + GameView.fontHeight;
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < enchantActions.length; i++) {
                if (i != bobOffset) g.setColor(0x3DED8C); else g.setColor(0xFEDA69);
                g.drawString(enchantActions[i], sx, sy + (GameView.fontHeight + 3) * i, 17);
            }
            break;
        }
        case 5:
            boxY = 35;
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            int sx2 = boxX + boxWidth / 2;
            int sy2 = boxY + GameView.fontHeight;
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < attackValues.length; i++) {
                int value = attackValues[i];
                // entries tagged with 0x10000 carry their id in the low 16 bits
                if ((value & 0x000F0000) == 0x00010000) {
                    int fumoId = value & 0xFFFF;
                    if (i == flashCount) g.setColor(0xFEDA69); else g.setColor(0x3DED8C);
                    g.drawString(itemData.getFumoName(fumoId), sx2, sy2 + (GameView.fontHeight + 3) * i, 17);
                } else {
                    // Entries without the tag are drawn grey when not focused, and the whole
                    // unmasked value is passed to getFumoName.
                    if (i == flashCount) g.setColor(0xFEDA69); else g.setColor(0x484040);
                    g.drawString(itemData.getFumoName(attackValues[i]), sx2, sy2 + (GameView.fontHeight + 3) * i, 17);
                }
            }
            break;
        case 1:
        case 6:
        case 7:
            boxY = 40;
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            // The build, wrap and centring steps run only while detailText is null. Otherwise the
            // descLines and detailX from an earlier paint are drawn again.
            if (detailText == null) {
                if (categoryId == 3) {
                    if (colIndex == 6) buildEffectText(attackValues[flashCount] & 0xFFFF); else if (colIndex == 7) buildShortageMessage(attackValues[flashCount] & 0xFFFF, costs); else buildTooltip(cursorIndex, 0);
                } else if (categoryIndex != -1) buildTooltip(categoryIndex, 0); else buildTooltip(altFocusIndex, 1);
                descLines = wrapTextWidth(detailText, g.getFont(), boxWidth - 14);
                refreshItemList();
                // Lines per page are the box height less a 17 px margin, divided by line height.
                // For example, 150 px with a 16 px font gives 133 / 16 = 8 lines.
                listScrollStep = (boxHeight - 17) / GameView.fontHeight;
                if (descLines != null) detailX = boxX + boxWidth / 2 - textWidth / 2;
            }
            drawWrappedText(g, descLines, detailX, boxY + 8, boxWidth, boxHeight - 17, pageIndex, boxY + 8, false, 1, null, 0xB6B6B6);
            break;
        case 8: {
            // effectCount is the dialog width, and the box is centred on the 320 px screen. For
            // example, width 200 gives dx = 60.
            int dx = (320 - effectCount) / 2;
            int dw = effectCount;
            StringBuffer sb = new StringBuffer();
            String numStr = new StringBuffer().append("").append(comboTimer).toString();
            arrowTipX = 168;
            arrowLeftX = 163;
            arrowRightX = 173;
            // blinkPhase flips on every paint, so the two triangles around the count alternate
            // between resting at 80 and spreading to 77/83. This makes them pulse.
            if (blinkPhase == 0) blinkPhase = 1; else blinkPhase = 0;
            if (blinkPhase == 0) { arrowTopY = 80; arrowBottomY = 80; } else { arrowTopY = 77; arrowBottomY = 83; }
            sb.append("卖出").append(" ");
            buffText = sb.toString();
            drawFrame(g, dx, 80, dw, 80);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFEE7AE);
            g.fillTriangle(arrowTipX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
            g.fillTriangle(arrowTipX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 35, arrowRightX - 1, arrowBottomY + 35);
            game.uiSheet.draw2(g, dx + 3, 160 - game.uiSheet.getFrameY(27) - 3, 27);
            game.uiSheet.draw2(g, dx + dw - game.uiSheet.getFrameX(26) - 2, 160 - game.uiSheet.getFrameY(26) - 3, 26);
            g.setClip(0, 0, 320, 240);
            g.setColor(0x3DED8C);
            if (goodsIndex == 0) {
                g.drawString(buffText, 160 - 10, 95, 17);
                g.drawString("个", 160 + 20, 95, 17);
                g.setColor(0xFEDA69);
                g.drawString(numStr, 160 + 8, 95, 17);
            } else {
                g.drawString(sb.toString(), 160, 95, 17);
                g.drawString(buffText, 160, GameView.fontHeight + 95, 17);
            }
            break;
        }
        case 9:
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            g.setClip(0, 0, 320, 240);
            g.setColor(textColor);
            g.drawString(messages[currentSubMenu], 160, boxY + 8, 17);
            break;
        case 10:
            paintButtons(g);
            break;
        case 11: {
            int sx5 = (320 - effectCount) / 2;
            int sw = effectCount;
            StringBuffer sb2 = new StringBuffer();
            int f1;
            if (goodsIndex == 0) {
                messageCount = 100;
                queueTail = sw;
                queueHead = 90;
                // The total price is the slot value times actionType, the count chosen in case 18.
                // For example, value 30 with count 3 gives 90.
                sb2.append("花费").append(itemData.getSlotValue(effectGrid[currentSlot][1]) * actionType).append("金币要买道具").append(itemData.getFumoTitle(effectGrid[currentSlot][1])).append("确定吗?");
                buffText = sb2.toString();
                drawFrame(g, sx5, 80, sw, 100);
                f1 = 100;
            } else {
                sb2.append("要消耗1技能点，");
                buffText = new StringBuffer().append(itemData.getSellCount(getPriceItem(currentSlot))).append("金币,").toString();
                debuffText2 = "要升级吗？";
                f1 = GameView.fontHeight + 100;
                drawFrame(g, sx5, 80, sw, f1);
            }
            if (goodsIndex == 0) {
                // messageId makes the text wrap only once. It has to be reset to 0 before a new
                // message is shown, or the old descLines stay on screen.
                if (messageId == 0) {
                    descLines = null;
                    descLines = wrapTextWidth(buffText, g.getFont(), queueTail - 14);
                    refreshItemList();
                    messageId = 1;
                    pageIndex = 0;
                }
                if (wrappedLines != null) messageX = sx5 + sw / 2 - textWidth / 2;
                // With a 16 px font this gives 100 / 16 - 2 + 10 = 14 lines per step.
                listScrollStep = messageCount / GameView.fontHeight - 2 + 10;
                g.setClip(0, 0, 320, 240);
                drawWrappedText(g, descLines, messageX, queueHead, queueTail, messageCount, pageIndex, queueHead, false, 1, null, textColor);
            } else {
                g.setClip(0, 0, 320, 240);
                g.setColor(0xC44100);
                g.drawString(sb2.toString(), 160, 95, 17);
                g.drawString(buffText, 160, GameView.fontHeight + 95, 17);
                g.drawString(debuffText2, 160, (GameView.fontHeight << 1) + 95, 17);
            }
            // Both button icons are bottom-aligned with the frame, whose bottom edge is at 80 +
            // f1.
            game.uiSheet.draw2(g, sx5 + 3, f1 + 80 - game.uiSheet.getFrameY(27) - 3, 27);
            game.uiSheet.draw2(g, sx5 + sw - game.uiSheet.getFrameX(26) - 2, f1 + 80 - game.uiSheet.getFrameY(26) - 3, 26);
            break;
        }
        case 12:
            drawTabs(g, boxX, 30, boxWidth, 180);
            break;
        case 13:
            drawFrame(g, boxX, 30, boxWidth, 180);
            buffText = new StringBuffer().append("开启/关闭任务提示").toString();
            game.uiSheet.draw2(g, boxX + 3, 210 - game.uiSheet.getFrameY(27) - 3, 27);
            game.uiSheet.draw2(g, boxX + boxWidth - game.uiSheet.getFrameX(26) - 2, 210 - game.uiSheet.getFrameY(26) - 3, 26);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xC44100);
            g.drawString(buffText, 160, 45, 17);
            break;
        case 14: {
            int sx6 = (320 - effectCount) / 2;
            int sw2 = effectCount;
            queueTail = sw2;
            queueHead = 130;
            buffText = new StringBuffer().append("确定放弃当前任务吗？").toString();
            // abandonTextWrapped works as the wrap-once flag for this dialog, in the same way as
            // messageId.
            if (abandonTextWrapped == 0) {
                descLines = null;
                descLines = wrapTextWidth(buffText, g.getFont(), queueTail - 14);
                refreshItemList();
                abandonTextWrapped = 1;
                pageIndex = 0;
            }
            if (descLines != null) messageX = sx6 + sw2 / 2 - textWidth / 2;
            // This uses the messageCount left by the previous paint, because messageCount is only
            // reassigned on the next line.
            listScrollStep = messageCount / GameView.fontHeight - 2;
            // The frame height fits the wrapped lines plus the icon height plus 15 px. For
            // example, 2 lines at 16 px with a 20 px icon gives 67. descLines must be non-null
            // here.
            int height = messageCount = descLines.length * GameView.fontHeight + game.uiSheet.getFrameY(27) + 15;
            drawFrame(g, sx6, 120, sw2, height);
            g.setClip(0, 0, 320, 240);
            drawWrappedText(g, descLines, messageX, queueHead, queueTail, messageCount, pageIndex, queueHead, false, 0, null, textColor);
            game.uiSheet.draw2(g, sx6 + 3, height + 120 - game.uiSheet.getFrameY(27) - 3, 27);
            game.uiSheet.draw2(g, sx6 + sw2 - game.uiSheet.getFrameX(26) - 2, height + 120 - game.uiSheet.getFrameY(26) - 3, 26);
            break;
        }
        case 15: {
            // The box is widened to at least seven widths of one wide glyph plus 14 px padding,
            // and then recentred on x = 160. The wider boxWidth stays in the field after this
            // paint.
            int minWidth = game.getCanvas().snapshot.stringWidth("好") * 7 + 14;
            if (boxWidth < minWidth) boxWidth = minWidth;
            boxX = 160 - boxWidth / 2;
            int vx = boxX;
            int vw = boxWidth;
            drawFrame(g, vx, 30, vw, 180);
            messageCount = 180;
            queueTail = vw;
            queueHead = 40;
            buffText = new StringBuffer().append(itemData.getGoodsName(goodsNameIndex)).toString();
            if (taskTextWrapped == 0) {
                descLines = null;
                descLines = wrapTextWidth(buffText, g.getFont(), queueTail - 14);
                refreshItemList();
                taskTextWrapped = 1;
                pageIndex = 0;
            }
            if (wrappedLines != null) messageX = vx + vw / 2 - textWidth / 2;
            listScrollStep = messageCount / GameView.fontHeight - 2;
            // The drawn height is a whole number of lines. For example, 180 / 16 - 2 = 9 lines per
            // page.
            drawWrappedText(g, descLines, messageX, queueHead, queueTail, listScrollStep * GameView.fontHeight, pageIndex, queueHead, false, 1, null, textColor);
            game.uiSheet.draw2(g, vx + vw - game.uiSheet.getFrameX(26) - 2, 210 - game.uiSheet.getFrameY(26) - 3, 26);
            // The scroll markers appear only when the text is longer than one page. The upper
            // marker shows once pageIndex has reached a full page, and the lower one shows while
            // lines remain below the page.
            if (listScrollStep <= descLines.length - 1) {
                if (pageIndex >= listScrollStep) game.uiSheet.draw2(g, 320 - game.uiSheet.getFrameX(32) >> 1, 30 - game.uiSheet.getFrameX(32), 12320);
                if (pageIndex + listScrollStep <= descLines.length - 1 || listScrollStep >= descLines.length - 1) game.uiSheet.draw2(g, 320 - game.uiSheet.getFrameX(32) >> 1, 210, 4128);
                if (pageIndex + listScrollStep > descLines.length - 1 && pageIndex < listScrollStep) {
                    game.uiSheet.draw2(g, 320 - game.uiSheet.getFrameX(32) >> 1, 30 - game.uiSheet.getFrameX(32), 12320);
                    game.uiSheet.draw2(g, 320 - game.uiSheet.getFrameX(32) >> 1, 210, 4128);
                }
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFFFFFF);
            g.drawString("放弃", vx + 3, 208, 36);
            break;
        }
        case 17: {
            int sx7 = (320 - effectCount) / 2;
            int sw3 = effectCount;
            comboBuffer.delete(0, comboBuffer.length());
            int f2;
            if (goodsIndex == 0) {
                messageCount = 100;
                queueTail = sw3;
                queueHead = 90;
                // The sale returns slot value × comboTimer / 10 with integer division. For
                // example, value 25 and count 3 gives 75 / 10 = 7.
                comboBuffer.append("出售道具").append(itemData.getFumoTitle(getSellItem(currentSlot))).append("获得").append(itemData.getSlotValue(getSellItem(currentSlot)) * comboTimer / 10).append("金币确定吗？");
                buffText = comboBuffer.toString();
                drawFrame(g, sx7, 80, sw3, 100);
                f2 = 100;
            } else {
                comboBuffer.append("要消耗1技能点，");
                buffText = "要升级吗？";
                f2 = GameView.fontHeight + 100;
                drawFrame(g, sx7, 80, sw3, f2);
            }
            if (goodsIndex == 0) {
                // buyPrice works here as the wrap-once flag, not as a price.
                if (buyPrice == 0) {
                    descLines = null;
                    descLines = wrapTextWidth(buffText, g.getFont(), queueTail - 14);
                    refreshItemList();
                    buyPrice = 1;
                    pageIndex = 0;
                }
                if (wrappedLines != null) messageX = sx7 + sw3 / 2 - textWidth / 2;
                listScrollStep = messageCount / GameView.fontHeight - 2;
                g.setClip(0, 0, 320, 240);
                drawWrappedText(g, descLines, messageX, 90, queueTail, messageCount, pageIndex, queueHead, false, 0, null, textColor);
            } else {
                g.setClip(0, 0, 320, 240);
                g.setColor(0xC44100);
                g.drawString(comboBuffer.toString(), 160, 95, 17);
                g.drawString(buffText, 160, GameView.fontHeight + 95, 17);
            }
            game.uiSheet.draw2(g, sx7 + 3, f2 + 80 - game.uiSheet.getFrameY(27) - 3, 27);
            game.uiSheet.draw2(g, sx7 + sw3 - game.uiSheet.getFrameX(26) - 2, f2 + 80 - game.uiSheet.getFrameY(26) - 3, 26);
            break;
        }
        case 18: {
            int dx = (320 - effectCount) / 2;
            int dw = effectCount;
            StringBuffer sb = new StringBuffer();
            String numStr = new StringBuffer().append("").append(actionType).toString();
            arrowTipX = 168;
            arrowLeftX = 163;
            arrowRightX = 173;
            if (blinkPhase == 0) blinkPhase = 1; else blinkPhase = 0;
            if (blinkPhase == 0) { arrowTopY = 80; arrowBottomY = 80; } else { arrowTopY = 77; arrowBottomY = 83; }
            sb.append("购买").append(" ");
            buffText = sb.toString();
            drawFrame(g, dx, 80, dw, 80);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFEE7AE);
            g.fillTriangle(arrowTipX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
            g.fillTriangle(arrowTipX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 35, arrowRightX - 1, arrowBottomY + 35);
            game.uiSheet.draw2(g, dx + 3, 160 - game.uiSheet.getFrameY(27) - 3, 27);
            game.uiSheet.draw2(g, dx + dw - game.uiSheet.getFrameX(26) - 2, 160 - game.uiSheet.getFrameY(26) - 3, 26);
            g.setClip(0, 0, 320, 240);
            g.setColor(0x3DED8C);
            g.drawString(buffText, 160 - 10, 95, 17);
            g.drawString("个", 160 + 20, 95, 17);
            g.setColor(0xFEDA69);
            g.drawString(numStr, 160 + 8, 95, 17);
            break;
        }
        case 19:
            drawFrame(g, boxX, boxY, boxWidth, boxHeight);
            g.setClip(0, 0, 320, 240);
            g.setColor(textColor);
            // tipTexts is indexed by game.menuMode. Only mode 2 appends the title of
            // game.pendingArg.
            g.drawString(game.menuMode == 2 ? new StringBuffer().append(tipTexts[game.menuMode]).append(itemData.getFumoTitle(game.pendingArg)).toString() : tipTexts[game.menuMode], boxX + 25, boxY + 8, 20);
            game.uiSheet.draw2(g, boxX + 6, boxY + 11, 22);
            break;
        default:
            break;
        }
    }

    /**
     * frameCount and frameDelay serve as the panel's width and height. Labels are centred
     * horizontally, and label 1 sits on the vertical centre.
     */
    private void paintButtons(Graphics g) {
        g.setClip(0, 0, 320, 240);
        drawFrame(g, panelX, panelY, frameCount, frameDelay);
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < buttonLabels.length; i++) {
            if (i != buttonIndex) g.setColor(0x3DED8C); else g.setColor(0xFEDA69);
            // The rows are offset by (i - 1) line steps. With height 60 and a 16 px font, labels
            // 0, 1 and 2 land at panelY + 11, 30 and 49.
            g.drawString(buttonLabels[i], panelX + (frameCount >> 1), panelY + (frameDelay >> 1) + (i - 1) * (GameView.fontHeight + 3), 17);
        }
        game.uiSheet.draw2(g, panelX + 3, panelY + frameDelay - game.uiSheet.getFrameY(27) - 3, 27);
        game.uiSheet.draw2(g, panelX + frameCount - game.uiSheet.getFrameX(26) - 2, panelY + frameDelay - game.uiSheet.getFrameY(26) - 3, 26);
    }
}
