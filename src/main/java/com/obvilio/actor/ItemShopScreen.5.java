package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameFont;
import com.obvilio.engine.SpriteBase;
import com.obvilio.engine.GameView;

// This file holds one section of the ItemShopScreen class: the input handling and drawing for the
// menus, loadout slots and shop screens. The members below are declared in other sections of the
// class and are used here:
//   private static int getSellItem(int index)
//   private int getScriptParam(int index, int which)
//   private boolean checkCondition(int first, int second)
//   private void open(int screen, boolean flag, int message)
//   private void setCraftMode(boolean on)
//   private void drawFrame(Graphics gfx, int x, int y, int w, int h)
//   private void drawCard(Graphics gfx, int x, int y, int w, int h, int extra)
//   public static int sumCountByType(int type)
//   private boolean removeEntry(int index)
//   private boolean cannotAfford(int index)
//   private void refreshCount(int index)
//   private void selectIndex(int index)
//   private int findEmptySlot(int index)
//   private static int bonusFor(int index)
//   private void resetState()
//   private int totalSlotWeight()
//   private static String lookupName(int index)
//   public final void restoreSnapshot()
//   public final int[] parseMarkup()
//   public final int findSlotIndex(int id)
//   public final void consumeItem(int type, int amount)
//   public final void showMessage(String text, int time)
public final class ItemShopScreen {
    public static int textColor = 2752496;
    // 你的装备体系，物品表中的id
    public static int[][] equipTable;
    private static int idColumn;
    private static int costColumn;
    private static int valueColumn;
    private static int itemExpIndex;
    private static final String[] mainMenuItems;
    private static final int[] equipEnabled;
    private static final int[] secondarySlotCodes;
    private static final int[] itemEnabled;
    private static final String[] enchantActions;
    private static final String[] actionMenuItems;
    private static int rowHeight;
    private static final String[] detailActions;
    // 各个菜单的描述
    private static String[] messages;
    private static final int[][] menuOptions;
    private static final String[] hintMessages;
    private int pulseFrame;
    private int screenId;
    private int scrollOffset;
    private int listOffset;
    public int selectedSlot;
    private int categoryIndex;
    private int animTick;
    private int panelHeight;
    private int panelWidth;
    private int textX;
    private int detailTop;
    private int totalDescPages;
    private int scrollStep;
    private int iconOffsetX;
    private int iconOffsetY;
    private int drawState;
    private int selectedIndex;
    private int spareSlots;
    private int enchantCursor;
    private int cursorIndex;
    private int actionCursor;
    private int flashCount;
    private int textWidth;
    private int cardWidth;
    private int cardY;
    private int cardHeight;
    private int anchorX;
    private int anchorY;
    public SpriteBase iconSheet;
    private int cardX;
    public int count;
    private int detailCursor;
    private boolean pulseReverse;
    private String detailTitle;
    private String[] wrappedLines;
    private int[] markup;
    private String detailText;
    private String[] descLines;
    private int[] altMarkup;
    private SpriteBase spriteSheet;
    private boolean altLayout;
    private int[] attackValues;
    private int[] costs;
    private int alignMode;
    private int shopScroll;
    private int shopCursor;
    private boolean closeRequested;
    private int currentMenu;
    private int menuArg;
    private int menuFlags;
    private int menuCursor;
    // 状态：描点
    private boolean editing;
    private int editMode;
    private int animFrame;
    public int frameIndex2;
    private int readyTimer;
    private int scriptPos;
    private int scriptStep;
    private boolean inChange;
    private int[][] activeTable;
    private int alertType = 0;
    // 个人物品表
    public int[][] craftSlots;
    private int pageIndex;
    public int allocFirst;
    public int allocSecond;
    public int allocThird;
    private int firstVisibleSlot;
    // 标题
    private StringBuffer titleBuffer;
    // 底部
    private StringBuffer footerBuffer;
    public int[][] inventorySlots;
    private int frameIndex;
    private int cellHeight;
    private int baseY;
    public int slotCount;
    public int[] equippedSlots;
    public int[] bonusSlots;
    private int activeRow;
    // 套招表
    public int[][] cardTable;
    private int[] shopItems;
    // 零时套招存放
    private int[] costTable;
    private GameScreen game;
    private GameDataTable itemData;

    /**
     * 返回界面恢复全局菜单项
     */
    private void restoreLoadoutMenu(int menu) {
        System.arraycopy(costTable, 0, cardTable[0], 0, 8);
        setEditing(false);
        openMenu(menu, 127, 38);
    }

    /**
     * When altLayout is set, screens 1, 6, 7, 11 and 15 parse into altMarkup. All other screens
     * refresh markup.
     */
    private void refreshMarkup() {
        if (altLayout && (screenId == 1 || screenId == 6 || screenId == 7 || screenId == 11 || screenId == 15)) {
            altMarkup = null;
            altMarkup = parseMarkup();
        } else {
            markup = null;
            markup = parseMarkup();
        }
    }

    /**
     * 展示详情
     */
    private void showItemInfo(int id) {
        if (id != -1) {
            this.titleBuffer.delete(0, this.titleBuffer.length());
            this.footerBuffer.delete(0, this.footerBuffer.length());
            this.titleBuffer.append(this.itemData.getSkillName(id));
            this.footerBuffer.append("杀戮值：").append(this.itemData.getCooldown(id));
            this.detailTitle = (new StringBuffer(this.itemData.getSkillDesc(id))).toString();
        } else {
            this.titleBuffer.delete(0, this.titleBuffer.length());
            this.footerBuffer.delete(0, this.footerBuffer.length());
            if (this.editing) {
                this.detailTitle = "自定义套招正在设置中";
            } else {
                this.detailTitle = "此格为空";
            }
        }
    }

    private void handleMainMenuInput() {
        switch (this.game.canvas.getLastKey()) {
            // Keys 4 and 8 move the cursor with wraparound, and 16 or 65536 confirm.
            case 4:
                this.actionCursor = this.actionCursor - 1 < 0 ? actionMenuItems.length - 1 : this.actionCursor - 1;
                break;
            case 8:
                this.actionCursor = this.actionCursor + 1 <= actionMenuItems.length - 1 ? this.actionCursor + 1 : 0;
                break;
            case 16:
            case 65536:
                switch (this.actionCursor) {
                    case 0:
                        this.open(1, false, 0);
                        break;
                    case 1:
                        setCraftMode(false);
                        // flashCount becomes the index of the first buyable entry, or -1 if there
                        // is none. A null bonus list shows message 13 instead of opening screen 5.
                        this.attackValues = this.itemData.getSlotBonuses(equipTable[cursorIndex][idColumn]);
                        if (this.attackValues != null) {
                            this.flashCount = -1;
                            for (int b = 0; b < this.attackValues.length; ++b) {
                                if ((this.attackValues[b] & 0xF0000) == 0x10000) {
                                    this.flashCount = b;
                                    break;
                                }
                            }
                            this.open(5, false, 0);
                            break;
                        }
                        this.open(9, false, 13);
                        break;
                    case 2:
                        setCraftMode(false);
                        break;
                    default:
                        break;
                }
                break;
            case 131072:
                setCraftMode(false);
                break;
            default:
                break;
        }
        this.game.canvas.clearLastKey();
    }

    // 购买物品
    private void buyItem() {
        int item = this.attackValues[this.flashCount];
        if ((0xF0000 & item) == 0x10000) {
            int itemId = 0xFFFF & item;
            int gradeCount = this.itemData.getItemGrade(itemId);
            // 每种材料还缺少的数量
            this.costs = new int[gradeCount];
            for (int k = 0; k < gradeCount; ++k) {
                int packParam = this.itemData.getCostAt(itemId, k);
                int slot = packParam / 100;
                int amount = packParam - slot * 100;
                // 目前拥有的数量
                int owned = sumCountByType(slot);

                if (amount > owned) {
                    this.costs[k] = amount - owned;
                } else {
                    this.costs[k] = 0;
                }
            }

            // 材料不够则不允许购买
            byte effectFlage = 0;
            for (int k = 0; k < this.costs.length; ++k) {
                if (this.costs[k] != 0) {
                    effectFlage = 1;
                    break;
                }
            }
            // The checks run in a fixed order: score first, then an occupied target row. The
            // occupied check only applies while anchorY is 0.
            if (effectFlage == 0) {
                if (this.game.score < this.itemData.getItemValue(itemId)) {
                    open(9, false, 16);

                } else if (equipTable[this.cursorIndex][valueColumn] != -1 && this.anchorY == 0) {
                    open(9, false, 14);

                } else {
                    int slotRow = this.cursorIndex;
                    if (getSellItem(slotRow) != -1) {
                        equipTable[slotRow][valueColumn] = itemId;
                        equipTable[slotRow][itemExpIndex] = this.itemData.getItemPower(itemId);
                    }
                    this.game.score -= this.itemData.getItemValue(itemId);

                    // 扣除所需材料
                    for (int k = 0; k < this.costs.length; ++k) {
                        int packParam = this.itemData.getCostAt(itemId, k);
                        int slot = packParam / 100;
                        this.consumeItem(slot, packParam - slot * 100);
                    }
                    open(9, false, 15);
                    this.anchorY = 0;
                }
            } else {
                open(7, false, 0);
            }

        } else {
            open(9, false, 33);
        }
        // The cached description is cleared on every outcome so that it gets rebuilt.
        this.descLines = null;
        this.detailText = null;
    }

    // 重置菜單位置
    private void resetMenuLayout() {
        this.pageIndex = 0;
        this.frameIndex = -1;

        this.panelHeight = 80;
        this.panelWidth = 120;
        // The shift binds looser than the subtraction, so with width 120 this is (200 >> 1) + 3 =
        // 103.
        this.textX = (320 - this.panelWidth >> 1) + 3;
        this.detailTop = this.baseY + (rowHeight + this.cellHeight) * 3 + 10;

        this.count = this.baseY + (rowHeight + this.cellHeight) * 3 + 10;
        this.totalDescPages = 0;
        this.frameIndex2 = 0;
        this.scrollStep = 2;
        this.wrappedLines = null;
        this.categoryIndex = 0;
        this.drawState = 0;
    }

    // 重置光標
    private void resetCursor() {
        this.count = this.baseY + (rowHeight + this.cellHeight) * 3 + 10;
        this.frameIndex2 = 0;
    }

    /**
     * The dialog and event code are cleared before closing.
     */
    private void exitToMainMenu() {
        this.game.sceneManager.dialog = null;
        StageManager.eventCode = 0;
        closeMenu();
        setCraftMode(false);
    }

    /**
     * Without a pending redraw, this returns to level select unless screenState is 5. With one,
     * the game resumes. Both paths reset alertType, craft mode and the state first.
     */
    private void closeMenu() {
        if (!this.game.isNeedRedraw()) {
            this.alertType = 0;
            setCraftMode(false);
            resetState();
            if (this.game.screenState != 5) {
                this.game.enterLevelSelect();
            }
        } else {
            this.alertType = 0;
            setCraftMode(false);
            resetState();
            this.game.resumeGame();
        }
    }

    /**
     * 重置状态
     */
    private void resetSlotState() {
        this.bonusSlots[0] = 0;
        this.cardTable[0][8] = -2;
        this.cardTable[0][9] = 0;
    }

    private void drawInventorySlot(Graphics gfx, int x, int y, int slot) {
        refreshCount(slot);
        // A slot with a count of 0 asks for frame -1, so only the background is drawn. The clip is
        // reset afterwards for the callers that follow.
        int frame = this.itemData.getIconFrame(inventorySlots[slot][0] > 0 ? inventorySlots[slot][idColumn] : -1);
        this.game.uiSheet.draw2(gfx, x, 113, 15);
        if (frame != -1) {
            iconSheet.draw2(gfx, x + 3, 116, frame);
            GameView.drawNumber(gfx, spriteSheet, iconOffsetX + x + 3, iconOffsetY + 113 - 3, inventorySlots[slot][0], false, 20);
        }
        gfx.setClip(0, 0, 320, 240);
    }

    /**
     * Centres the card in the given area. pulseFrame counts up or down depending on pulseReverse.
     */
    private void drawPulsingCard(Graphics gfx, int x, int y, int w, int h) {
        cardX = (w >> 1) + x - (cardWidth >> 1);
        cardY = (h >> 1) + y - (cardHeight >> 1);
        drawCard(gfx, cardX, cardY, cardWidth, cardHeight, -1);
        if (!pulseReverse) {
            pulseFrame++;
        } else {
            pulseFrame--;
        }
    }

    /**
     * 描点界面，设置
     */
    private void setEditing(boolean editing) {
        this.editing = editing;
        this.editMode = 0;
        this.animFrame = 0;
        // 进入描点状态，则将套招数据写入零时套招
        if (editing) {
            System.arraycopy(this.cardTable[activeRow], 0, this.costTable, 0, 8);
            this.anchorX = 0;
            this.firstVisibleSlot = 0;
            this.selectedIndex = 0;
        } else {
            // 退出则重置描点状态
            this.anchorX = 0;
            this.firstVisibleSlot = 0;
            this.selectedIndex = -1;
        }
    }

    /**
     * 前一个有效选项
     */
    private void prevVisibleItem(int[] visible) {
        --this.animTick;
        if (this.animTick < 0) {
            this.animTick = mainMenuItems.length - 1;
        }

        while (visible[this.animTick] == -1) {
            --this.animTick;
            if (this.animTick < 0) {
                this.animTick = mainMenuItems.length - 1;
            }
        }
    }

    /**
     * Returns 0 in view mode 1 or when no slot is selected.
     */
    private int getActiveSlotValue() {
        int value = 0;
        if (this.game.viewMode != 1 && this.selectedSlot != -1) {
            value = this.cardTable[this.equippedSlots[this.selectedSlot]][9];
        }

        return value;
    }

    private void handleStageShopInput() {
        switch (this.game.canvas.getLastKey()) {
            case 16:
            case 65536:
                // The price is checked before the dialog is closed. Score is deducted while
                // shopItems[shopCursor] still holds the bought entry, so the clearing loop must
                // stay after it.
                if (this.game.score >= bonusFor(shopItems[shopCursor])) {
                    this.game.sceneManager.dialog = null;
                    StageManager.eventCode = 0;
                    closeMenu();
                    GameScreen.purchasedItem = shopItems[shopCursor];
                    this.game.applyPurchase();
                    this.game.score -= bonusFor(shopItems[shopCursor]);
                    for (int k = 0; k < shopItems.length; k++) {
                        shopItems[k] = 0;
                    }
                    shopScroll = 0;
                    shopCursor = 0;
                    break;
                }
                alertType = 1;
                open(9, false, 16);
                break;
            case 131072:
                // Key 131072 only sets alertType to 1 and leaves the shop open.
                alertType = 1;
                break;
            default:
                break;
        }
        this.game.canvas.clearLastKey();
    }

    private void handleOptionMenuInput() {
        switch (this.game.getCanvas().getLastKey()) {
            // Unlike the main menu, this cursor stops at both ends instead of wrapping.
            case 4:
                menuCursor = menuCursor - 1 >= 0 ? menuCursor - 1 : 0;
                break;
            case 8:
                menuCursor = menuCursor + 1 >= menuOptions[currentMenu].length ? menuCursor : menuCursor + 1;
                break;
            case 16:
                // If the script step fails, the menu stays open and a hint is shown. The key is
                // cleared here because the early return skips the clear at the end.
                switch (currentMenu) {
                    case 0:
                        if (advanceStep()) {
                            switch (menuCursor) {
                                case 0:
                                    equippedSlots[0] = activeRow;
                                    break;
                                case 1:
                                    equippedSlots[1] = activeRow;
                                    break;
                                case 2:
                                    closeRequested = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(hintMessages[currentHintIndex()], 200);
                        this.game.getCanvas().clearLastKey();
                        return;
                    case 1:
                        if (advanceStep()) {
                            switch (menuCursor) {
                                case 0:
                                    equippedSlots[0] = activeRow;
                                    break;
                                case 1:
                                    equippedSlots[1] = activeRow;
                                    break;
                                case 2:
                                    setEditing(true);
                                    break;
                                case 3:
                                    for (int k = 0; k < 8; k++) {
                                        cardTable[activeRow][k] = -1;
                                    }
                                    cardTable[0][9] = 0;
                                    animFrame = 0;
                                    break;
                                case 4:
                                    closeRequested = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(hintMessages[currentHintIndex()], 200);
                        this.game.getCanvas().clearLastKey();
                        return;
                    case 2:
                        if (advanceStep()) {
                            animFrame = 0;
                            switch (menuCursor) {
                                case 0:
                                    editMode = 2;
                                    break;
                                case 1:
                                    if (spareSlots > 0) {
                                        // 在当前位置插入空格
                                        editMode = 3;
                                        // Shifts slots anchorX to slotCount - 2 right by one and
                                        // drops the last slot. With slotCount 8 and anchorX 2,
                                        // five entries move from index 2 to index 3, and index 2
                                        // becomes -1.
                                        System.arraycopy(cardTable[activeRow], anchorX, cardTable[activeRow], anchorX + 1, slotCount - 1 - anchorX);
                                        cardTable[activeRow][anchorX] = -1;
                                        break;
                                    }
                                    editMode = 0;
                                    open(9, false, 10);
                                    break;
                                case 2:
                                    removeEntry(anchorX);
                                    editMode = 0;
                                    break;
                                case 3:
                                    tryActivateCombo();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(hintMessages[currentHintIndex()], 200);
                        this.game.getCanvas().clearLastKey();
                        return;
                    default:
                        break;
                }
                closeRequested = false;
                break;
            case 131072:
                if (advanceStep()) {
                    closeRequested = false;
                    if (currentMenu == 2) {
                        editMode = 0;
                    }
                    break;
                }
                showMessage(hintMessages[currentHintIndex()], 200);
                break;
            default:
                break;
        }
        this.game.getCanvas().clearLastKey();
    }

    /**
     * Looks for the first row of Hero.comboTable whose entries match, column by column, the
     * findSlotIndex of each entry in row 0 of cardTable. The combo must also end exactly where
     * that row ends: either the row fills all eight slots (last column 7), or the next slot in row
     * 0 is -1. A longer sequence that only starts with the combo does not match.
     */
    private void tryActivateCombo() {
        int row = 0;
        boolean matched;
        rows:
        while (true) {
            if (row >= Hero.comboTable.length) {
                matched = false;
                row = -1;
                break;
            }
            int col = 0;
            while (true) {
                // A mismatch, or running past the row's length, abandons this row. The labelled
                // continue moves on to the next row and starts again from column 0.
                if (col >= Hero.comboTable[row].length || findSlotIndex(this.cardTable[0][col]) != Hero.comboTable[row][col]) {
                    row++;
                    continue rows;
                }
                if (col == Hero.comboTable[row].length - 1) {
                    if (col == 7) {
                        matched = true;
                        break;
                    }
                    if (this.cardTable[0][col + 1] == -1) {
                        matched = true;
                        break;
                    }
                }
                col++;
            }
            break;
        }
        // When a combo matches, row 0 is copied into the first empty row found for it. Column 8
        // stores the combo row and column 9 is reset. If there is no empty row, the result is
        // treated the same as no match.
        if (matched) {
            int emptySlot = this.findEmptySlot(row);
            boolean stored;
            if (emptySlot == -1) {
                stored = false;
            } else {
                System.arraycopy(this.cardTable[0], 0, this.cardTable[emptySlot], 0, 8);
                this.cardTable[emptySlot][8] = row;
                this.cardTable[emptySlot][9] = 0;
                this.selectIndex(emptySlot);
                stored = true;
            }

            if (stored) {
                String title = new StringBuffer()
                        .append("领悟 ")
                        .append(lookupName(row))
                        .toString();
                messages[6] = title;
                this.open(9, false, 6);
            } else {
                matched = false;
            }
        }

        // When nothing is stored, message 26 is shown if the loadout differs from the copy taken
        // on entry. Otherwise editing ends and menu 1 reopens.
        if (!matched) {
            if (this.hasLoadoutChanged()) {
                this.open(9, false, 26);
            } else {
                this.setEditing(false);
                this.openMenu(1, 127, 38);
            }
        }
    }

    // 返回第二个空格的位置，没有则返回 slotCount
    private int findEndOfSlots() {
        int index = 0;
        int empties = 0;
        for (; index < slotCount; index++) {
            if (cardTable[activeRow][index] == -1) {
                empties++;
            }
            if (empties == 2) {
                break;
            }
        }
        return index;
    }

    private void handleSlotListInput() {
        switch (this.game.canvas.getLastKey()) {
            case 1:
                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    animFrame = 0;
                    if (selectedIndex < firstVisibleSlot) {
                        firstVisibleSlot = selectedIndex;
                    }
                }
                break;
            case 2:
                // The list shows eight entries, firstVisibleSlot to firstVisibleSlot + 7. Moving
                // down past the bottom of that window is allowed only when the window's last entry
                // is filled. GameScreen.equipSlots must therefore hold at least firstVisibleSlot +
                // 8 entries.
                if (selectedIndex + 1 < GameScreen.equipSlots.length && (GameScreen.equipSlots[firstVisibleSlot + 7] != -1 || selectedIndex < firstVisibleSlot + 7)) {
                    selectedIndex++;
                    if (selectedIndex <= GameScreen.equipSlots.length) {
                        animFrame = 0;
                    }
                    // Scrolling onto an empty (-1) entry is undone, so the window never opens on a
                    // blank.
                    if (selectedIndex > firstVisibleSlot + 7) {
                        if (GameScreen.equipSlots[selectedIndex] == -1) {
                            selectedIndex--;
                            break;
                        }
                        firstVisibleSlot = selectedIndex - 7;
                    }
                }
                break;
            case 16:
                // Mode 2 overwrites the slot at anchorX with the picked entry.
                if (editMode == 2) {
                    if (advanceStep()) {
                        if (!cannotAfford(selectedIndex)) {
                            if (GameScreen.equipSlots[selectedIndex] != -1) {
                                cardTable[activeRow][this.anchorX] = GameScreen.equipSlots[selectedIndex];
                                editMode = 0;
                                animFrame = 0;
                                break;
                            }
                            open(9, false, 12);
                            break;
                        }
                        open(9, false, 7);
                        break;
                    }
                    showMessage(hintMessages[currentHintIndex()], 200);
                    break;
                }
                // Mode 3 fills the blank that the option menu inserted. It succeeds only while
                // that slot is still -1 and the total weight stays at or below 40. Otherwise
                // message 10 is shown.
                if (editMode == 3) {
                    if (GameScreen.equipSlots[selectedIndex] != -1) {
                        int picked = GameScreen.equipSlots[selectedIndex];
                        int slot = this.anchorX;
                        int result;
                        if (cardTable[activeRow][slot] == -1 && totalSlotWeight() + this.itemData.getCooldown(picked) <= 40) {
                            cardTable[activeRow][slot] = picked;
                            result = 0;
                        } else {
                            result = 10;
                        }
                        if (result == 0) {
                            editMode = 0;
                            animFrame = 0;
                            break;
                        }
                        open(9, false, result);
                        break;
                    }
                    open(9, false, 12);
                }
                break;
            case 131072:
                if (advanceStep()) {
                    // Backing out of mode 3 shifts the row left by one, which removes the inserted
                    // blank and undoes the insertion in handleOptionMenuInput.
                    if (editMode == 3) {
                        System.arraycopy(cardTable[activeRow], this.anchorX + 1, cardTable[activeRow], this.anchorX, slotCount - 1 - this.anchorX);
                        cardTable[activeRow][slotCount - 1] = -1;
                    }
                    editMode = 0;
                    animFrame = 0;
                    break;
                }
                showMessage(hintMessages[currentHintIndex()], 200);
                break;
            default:
                break;
        }
        this.game.canvas.clearLastKey();
    }

    /**
     * 是否改变了套招
     */
    private boolean hasLoadoutChanged() {
        // Compares every saved slot against the active row, and the first difference answers true.
        boolean changed = false;
        for (int k = 0; k < costTable.length; k++) {
            if (costTable[k] != cardTable[activeRow][k]) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * Which script positions are highlighted depends on readyTimer: positions 7 and 30 when it is
     * 1, otherwise 7, 16 and 25.
     */
    private boolean isHighlightStep() {
        boolean highlight = false;
        if (this.readyTimer == 1) {
            if (this.scriptPos == 7 || this.scriptPos == 30) {
                highlight = true;
            }
        } else if (this.scriptPos == 7 || this.scriptPos == 16 || this.scriptPos == 25) {
            highlight = true;
        }

        return highlight;
    }

    private boolean isFirstStep() {
        return this.scriptPos == 1;
    }

    /**
     * While a guided script runs (inChange), each confirmed action must satisfy the current step's
     * condition. A pass advances scriptPos by scriptStep, and moving past the table's end restores
     * the snapshot. Outside a script this always returns true.
     */
    private boolean advanceStep() {
        boolean passed = true;
        if (this.inChange) {
            passed = this.checkCondition(this.getScriptParam(this.scriptPos, 0), this.getScriptParam(this.scriptPos, 1));
            if (passed) {
                this.scriptPos += this.scriptStep;
                if (this.scriptPos >= this.activeTable.length) {
                    this.restoreSnapshot();
                }
            }
        }

        return passed;
    }

    /**
     * Script rows with fewer than three columns fall back to hint 9.
     */
    private int currentHintIndex() {
        return this.activeTable[this.scriptPos].length > 2 ? this.activeTable[this.scriptPos][2] : 9;
    }

    /**
     * 绘制菜单列表
     */
    private void drawMenuList(Graphics gfx, int x, int y) {
        gfx.setClip(0, 0, 320, 240);
        int slotType = this.itemData.getSlotType(getSellItem(this.categoryIndex));
        int row = 0;

        // Which entries show depends on the slot type. Types 24 and 25 use equipEnabled, 26 uses
        // secondarySlotCodes, 28 uses itemEnabled, and any other type shows all entries. row
        // counts only drawn entries, so hidden ones leave no gap. The highlight is compared with
        // the item index, not the row.
        for (int item = 0; item < mainMenuItems.length; ++item) {
            if (slotType != 24 && slotType != 25) {
                if (slotType == 26) {
                    if (secondarySlotCodes[item] == -1) {
                        continue;
                    }
                } else if (slotType == 28 && itemEnabled[item] == -1) {
                    continue;
                }
            } else if (equipEnabled[item] == -1) {
                continue;
            }

            if (item != this.animTick) {
                gfx.setColor(4058508);
            } else {
                gfx.setColor(16702057);
            }

            gfx.drawString(mainMenuItems[item], x, (GameFont.fontHeight + 3) * row + y, 17);
            ++row;
        }
    }

    private void drawPanel(Graphics gfx, int x, int y, int w, int h) {
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(1976620);
        gfx.fillRect(x, y, w, h);
        drawFrameBorder(gfx, x, y, w, h);
    }

    /**
     * 下一个有效选项
     */
    private void nextVisibleItem(int[] visible) {
        ++this.animTick;
        if (this.animTick > mainMenuItems.length - 1) {
            this.animTick = 0;
        }

        while (visible[this.animTick] == -1) {
            ++this.animTick;
            if (this.animTick > mainMenuItems.length - 1) {
                this.animTick = 0;
            }
        }
    }

    private void drawAttributePanel(Graphics gfx, int x, int y) {
        gfx.setClip(0, 0, 320, 240);

        for (int row = 0; row < enchantActions.length; ++row) {
            if (row != this.enchantCursor) {
                gfx.setColor(4058508);
            } else {
                gfx.setColor(16702057);
            }

            gfx.drawString(enchantActions[row], x, (GameFont.fontHeight + 3) * row + y, 17);
        }
    }

    /**
     * Frame 10's width and height inset the edge lines so they stop at the corners. Each edge is a
     * coloured line with a black line just inside it.
     */
    private void drawFrameBorder(Graphics gfx, int x, int y, int w, int h) {
        SpriteBase uiSheet = game.uiSheet;
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(9298427);
        gfx.drawLine(x, uiSheet.getFrameY(10) + y, x, y + h - uiSheet.getFrameY(10));
        gfx.drawLine(x + w - 1, uiSheet.getFrameY(10) + y, x + w - 1, y + h - uiSheet.getFrameY(10));
        gfx.drawLine(uiSheet.getFrameX(10) + x, y, x + w - uiSheet.getFrameX(10), y);
        gfx.drawLine(uiSheet.getFrameX(10) + x, y + h - 1, x + w - uiSheet.getFrameX(10), y + h - 1);
        gfx.setColor(0);
        gfx.drawLine(x + 1, uiSheet.getFrameY(10) + y, x + 1, y + h - uiSheet.getFrameY(10));
        gfx.drawLine(x + w - 2, uiSheet.getFrameY(10) + y, x + w - 2, y + h - uiSheet.getFrameY(10));
        gfx.drawLine(uiSheet.getFrameX(10) + x, y + 1, x + w - uiSheet.getFrameX(10), y + 1);
        gfx.drawLine(uiSheet.getFrameX(10) + x, y + h - 2, x + w - uiSheet.getFrameX(10), y + h - 2);
        // 四个角
        uiSheet.draw2(gfx, x, y, 10);
        uiSheet.draw2(gfx, x + w, y, -2147483638);
        uiSheet.draw2(gfx, x, y + h, 1073741834);
        uiSheet.draw2(gfx, x + w, y + h, -1073741814);
    }

    private void drawMoney(Graphics gfx, int x, int y) {
        spriteSheet.draw2(gfx, x - spriteSheet.getFrameX(35) / 2, y, 35);
        GameView.drawNumber(gfx, spriteSheet, x + 45 + 2, y + 2, game.score, false, 10);
    }

    /**
     * The frame is 5 pixels taller than h, and icons 27 and 26 sit in its bottom-left and
     * bottom-right corners.
     */
    private void drawConfirmFrame(Graphics gfx, int x, int y, int w, int h) {
        drawFrame(gfx, x, y, w, h + 5);
        game.uiSheet.draw2(gfx, x + 3, y + h - game.uiSheet.getFrameY(27) - 3 + 4, 27);
        game.uiSheet.draw2(gfx, x + w - game.uiSheet.getFrameX(26) - 2, y + h - game.uiSheet.getFrameY(26) - 3 + 4, 26);
    }

    /**
     * In mode 0 the icon ends at x. Otherwise it starts at x, and the number is shifted by frame
     * 41's width.
     */
    private void drawMoneyAligned(Graphics gfx, int x, int y) {
        if (alignMode == 0) {
            spriteSheet.draw2(gfx, x - spriteSheet.getFrameX(35), y, 35);
            GameView.drawNumber(gfx, spriteSheet, x + 40, y + 1, game.score, false, 10);
        } else {
            spriteSheet.draw2(gfx, x, y, 35);
            GameView.drawNumber(gfx, spriteSheet, spriteSheet.getFrameX(41) + x + 40, y + 1, game.score, false, 10);
        }
    }

    private void drawDetailMenu(Graphics gfx, int x, int y, int w, int h) {
        gfx.setClip(0, 0, 320, 240);
        drawFrame(gfx, x, 30, w, 180);
        gfx.setClip(0, 0, 320, 240);
        for (int row = 0; row < detailActions.length; row++) {
            if (row != detailCursor) {
                gfx.setColor(4058508);
            } else {
                gfx.setColor(16702057);
            }
            gfx.drawString(detailActions[row], (w >> 1) + x, (row - 1) * (GameFont.fontHeight + 3) + 120, 17);
        }
        game.uiSheet.draw2(gfx, x + 3, 210 - game.uiSheet.getFrameY(27) - 3, 27);
        game.uiSheet.draw2(gfx, x + w - game.uiSheet.getFrameX(26) - 2, 210 - game.uiSheet.getFrameY(26) - 3, 26);
    }

    /**
     * Gives the stored value of craftSlots[which] only when the item's tier matches. An empty id
     * (-1) gives 0.
     */
    private int getStatValue(int which, int tier, int id) {
        return id != -1 && this.itemData.getItemTier(id) == tier ? this.craftSlots[which][itemExpIndex] : 0;
    }

    private void drawDescLines(Graphics gfx, int x, int y, int w, int h) {
        drawCard(gfx, 110, 40, 100, 125, 2);
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(textColor);
        for (int line = 0; line < descLines.length; line++) {
            gfx.drawString(descLines[line], (320 - textWidth) / 2, GameFont.fontHeight * line + 60, 0);
        }
    }

    /**
     * 打开子界面
     */
    private void openMenu(int menu, int arg, int flags) {
        this.currentMenu = menu;
        this.closeRequested = true;
        this.menuArg = arg;
        this.menuFlags = flags;
        this.menuCursor = 0;
    }
}
