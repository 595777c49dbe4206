package com.obvilio.actor;

/**
 * 道具/技能菜单的按键处理与辅助方法。
 */
public final class ItemShopScreen {

    /**
     * Column 0 holds the stack count. A row whose columns are all 0 is a free row.
     */
    public static int[][] inventory;      // 道具库存
    private static int idColumn;          // 道具ID所在列
    private static int costColumn;
    private static int valueColumn;
    private static int gradeColumn;
    private static int typeColumn;
    private static final String[] mainMenuItems;
    private static final int[] equipEnabled;
    private static final int[] secondarySlotCodes;
    private static final int[] itemEnabled;
    private static final String[] menuItems;
    private static final String[] actionMenuItems;
    private static String[] messages;       // 提示消息文本
    private static final String[] hintMessages;
    private int currentSubMenu;       // 当前子菜单
    private int pageIndex;            // 详情页索引
    private int listScrollStep;       // 列表滚动步长
    private int listTop;
    private int listBottom;
    private int categoryIndex;        // 当前选中的库存格
    private int altFocusIndex;
    private int animTick;             // 主菜单光标
    private int gridLeft;
    private int boxY;
    private int detailTop;
    private int textX;
    private int panelWidth;
    private int actionMenuIndex;
    private int entryMode;
    private int categoryId;
    private int markedIndex;
    private int purchaseDone;
    private int buttonIndex;
    private int selectedMenu;
    public  int count;
    private int confirmToggle;
    private int pendingQuantity;
    private int buyPrice;
    private boolean active;          // 主界面激活
    private int messageIndex;         // 当前提示消息编号
    private String detailTitle;
    private String detailText;      // 详情面板文本
    private String[] descLines;        // 详情文本逐行拆分
    private int goodsIndex;
    private int[] attackValues;
    private int currentSlot;             // 当前槽位
    private int anchorY;
    private int purchasedFlag;           // 购买标记
    private int resultFlag;
    private int animCounter;
    private int animPhase;
    public int frameIndex2;
    private int alertType = 0;
    /**
     * Column 0 is 1 when the slot is occupied. Columns 1..9 hold a copy of the inventory row.
     */
    public  int[][] craftSlots;
    private int itemExpIndex;
    private int lastTouchY;
    private int[][] itemLevels;
    private int confirmSelection;
    private int[][] effectGrid;
    private int actionDone;
    private int comboPenalty;
    private int comboCount;
    private int buyQuantity;
    private int buyQuantityMax;
    private int buyTotal;
    private int maxCharge;
    private int chargeStep;
    private int abandonReady;
    public  int[] bonusSlots;
    private int activeRow;
    /**
     * Columns 0..7 hold skill ids, and column 8 holds the linked id read by getLinkedSlot. -1
     * marks an empty entry.
     */
    public  int[][] cardTable;
    private boolean dirty;            // 重绘标志
    private int cardIndex;
    private int cardOffset;
    private int cardTick;
    private GameScreen game;
    private GameDataTable itemData;

    /**
     * Handles keys for the current sub-menu, and only while the screen is active. Key code 4 steps
     * back, 8 steps forward, 16 and 65536 confirm, and 131072 backs out. Every branch except the
     * popup timer calls flushKeys, so each press is handled once.
     */
    private void handleKeyEvent() {
        int tmp = 0;
        if (active) {
            switch (currentSubMenu) {
                case 0:
                    {
                        int keys = game.canvas.getPressedKeys();
                        int slotType = itemData.getSlotType(getSellItem(this.categoryIndex));
                        mainKeys: switch (keys) {
                            case 4:
                                // Slot types 24 and 25 move through equipEnabled, 26 through
                                // secondarySlotCodes, and 28 through itemEnabled. Every other type
                                // moves the main menu cursor.
                                if (slotType != 24 && slotType != 25) {
                                    if (slotType == 26) {
                                        prevVisibleItem(secondarySlotCodes);
                                        break;
                                    }
                                    if (slotType == 28) {
                                        prevVisibleItem(itemEnabled);
                                        break;
                                    }
                                    // Moving back from 0 wraps to the last entry.
                                    animTick = animTick - 1 < 0 ? mainMenuItems.length - 1 : animTick - 1;
                                    break;
                                }
                                prevVisibleItem(equipEnabled);
                                break;
                            case 8:
                                if (slotType != 24 && slotType != 25) {
                                    if (slotType == 26) {
                                        nextVisibleItem(secondarySlotCodes);
                                        break;
                                    }
                                    if (slotType == 28) {
                                        nextVisibleItem(itemEnabled);
                                        break;
                                    }
                                    // Moving forward past the last entry wraps to 0, since tmp is
                                    // 0. For example, with 5 entries, index 4 goes to 0.
                                    animTick = animTick + 1 <= mainMenuItems.length - 1 ? animTick + 1 : tmp;
                                    break;
                                }
                                nextVisibleItem(equipEnabled);
                                break;
                            case 16:
                            case 65536:
                                switch (animTick) {
                                    case 0:
                                        open(1, false, 0);
                                        break mainKeys;
                                    case 1:
                                        {
                                            int itemCost = itemData.getCostAt(getSellItem(this.categoryIndex));
                                            // Equipping needs currentLevel() + 1 to be at least
                                            // the item cost. For example, level 4 with cost 6
                                            // gives 5 < 6, so message 27 is shown and nothing is
                                            // equipped.
                                            if (Player2.currentLevel() + 1 < itemCost) {
                                                open(9, false, 27);
                                                break mainKeys;
                                            }
                                            int selected = this.categoryIndex;
                                            int itemId = getSellItem(selected);
                                            int slot = itemData.getEquipType(itemId);
                                            // 按装备类型找目标格，类型6取第一个空的附加格
                                            slotSearch: switch (slot) {
                                                // Equip types 0 to 3 use their own value as the slot
                                                // index. Any type other than 0 to 3 or 6 sets slot
                                                // to -1, and message 0 is shown.
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                    break;
                                                case 6:
                                                    // Equip type 6 takes the first slot from index 4 on
                                                    // whose flag is 0. If none is free it falls back to
                                                    // slot 4, which then goes through the swap path.
                                                    for (slot = 4; slot < craftSlots.length; slot++) {
                                                        if (craftSlots[slot][0] == 0) {
                                                            break slotSearch;
                                                        }
                                                    }
                                                    slot = 4;
                                                    break;
                                                default:
                                                    slot = -1;
                                                    break;
                                            }
                                            int equipped;
                                            if (slot != -1) {
                                                if (craftSlots[slot][0] != 1) {
                                                    System.arraycopy(inventory[selected], 1, craftSlots[slot], 1, 9);
                                                    game.applyItemEffect(itemId, true);
                                                    incSlotCount(itemId);
                                                    consumeOne(selected);
                                                } else {
                                                    // 已占用：与库存中的道具交换
                                                    int[] saved = new int[10];
                                                    System.arraycopy(inventory[selected], 0, saved, 0, 10);
                                                    game.applyItemEffect(getBagItem(slot), false);
                                                    decSlotCount(getBagItem(slot));
                                                    game.applyItemEffect(itemId, true);
                                                    incSlotCount(itemId);
                                                    System.arraycopy(craftSlots[slot], 1, inventory[selected], 1, 9);
                                                    System.arraycopy(saved, 1, craftSlots[slot], 1, 9);
                                                }
                                                craftSlots[slot][0] = 1;
                                                equipped = 1;
                                            } else {
                                                equipped = 0;
                                            }
                                            if (equipped != 0) {
                                                // A plain break leaves only the inner switch, so a
                                                // successful equip still reaches setCraftMode(true)
                                                // below. Cases that break mainKeys skip it.
                                                resetSelection();
                                                break;
                                            }
                                            open(9, false, 0);
                                            break mainKeys;
                                        }
                                    case 2:
                                        open(9, false, 1);
                                        break mainKeys;
                                    case 3:
                                        open(9, false, 3);
                                        break mainKeys;
                                    case 4:
                                        break;
                                    default:
                                        break mainKeys;
                                }
                                setCraftMode(true);
                                break;
                            case 131072:
                                setCraftMode(true);
                                break;
                            default:
                                break;
                        }
                        game.canvas.flushKeys();
                        break;
                    }
                case 1:
                case 6:
                case 7:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            // Paging back stops at 0 instead of wrapping.
                            pageIndex = pageIndex - listScrollStep >= 0 ? pageIndex - listScrollStep : tmp;
                            break;
                        case 8:
                            // Paging forward does nothing if the step would pass the last line.
                            pageIndex = pageIndex + listScrollStep > descLines.length - 1 ? pageIndex : pageIndex + listScrollStep;
                            break;
                        case 16:
                            if (currentSubMenu == 6) {
                                buyItem();
                                // The cached detail text is dropped whenever the detail page is
                                // left.
                                descLines = null;
                                detailText = null;
                                break;
                            }
                            if (currentSubMenu == 7) {
                                setCraftMode(false);
                                descLines = null;
                                detailText = null;
                                break;
                            }
                            if (currentSubMenu == 1) {
                                goBack();
                            }
                            break;
                        case 131072:
                            goBack();
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 2:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            selectedMenu = selectedMenu - 1 < 0 ? menuItems.length - 1 : selectedMenu - 1;
                            break;
                        case 8:
                            selectedMenu = selectedMenu + 1 <= menuItems.length - 1 ? selectedMenu + 1 : tmp;
                            break;
                        case 16:
                        case 65536:
                            switch (selectedMenu) {
                                case 0:
                                    open(1, false, 0);
                                    break;
                                case 1:
                                    // If tryEquip fails, the menu stays open and message 5 is
                                    // shown.
                                    if (tryEquip(altFocusIndex)) {
                                        setCraftMode(true);
                                        resetSelection();
                                        break;
                                    }
                                    open(9, false, 5);
                                    break;
                                case 2:
                                    setCraftMode(true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 131072:
                            setCraftMode(true);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 3:
                    actionKeys: switch (game.canvas.getPressedKeys()) {
                        case 4:
                            actionMenuIndex = actionMenuIndex - 1 < 0 ? actionMenuItems.length - 1 : actionMenuIndex - 1;
                            break;
                        case 8:
                            actionMenuIndex = actionMenuIndex + 1 <= actionMenuItems.length - 1 ? actionMenuIndex + 1 : tmp;
                            break;
                        case 16:
                        case 65536:
                            switch (actionMenuIndex) {
                                case 0:
                                    open(1, false, 0);
                                    break actionKeys;
                                case 1:
                                    useItem(this.categoryIndex);
                                    break;
                                case 2:
                                    open(9, false, 3);
                                    break actionKeys;
                                case 3:
                                    break;
                                default:
                                    break actionKeys;
                            }
                            setCraftMode(true);
                            break;
                        case 131072:
                            setCraftMode(true);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 4:
                    processStatusMenu();
                    break;
                case 5:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            // A categoryId of -1 turns off up/down movement in this list.
                            if (categoryId != -1) {
                                categoryId = categoryId - 1 < 0 ? attackValues.length - 1 : categoryId - 1;
                            }
                            break;
                        case 8:
                            if (categoryId != -1) {
                                categoryId = categoryId + 1 < attackValues.length ? categoryId + 1 : tmp;
                            }
                            break;
                        case 16:
                        case 65536:
                            open(6, false, 0);
                            break;
                        case 131072:
                            setCraftMode(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 8:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            // comboCount cycles through 1..comboPenalty. For example, with
                            // comboPenalty 3, code 4 moves 3 to 1 and code 8 moves 1 to 3.
                            if (this.comboCount < comboPenalty) {
                                this.comboCount++;
                                break;
                            }
                            this.comboCount = 1;
                            break;
                        case 8:
                            if (this.comboCount > 1) {
                                this.comboCount--;
                                break;
                            }
                            this.comboCount = comboPenalty;
                            break;
                        case 16:
                        case 65536:
                            // Page 17 opens only for a row whose id column is non-negative, but
                            // buyPrice is cleared either way.
                            if (inventory[this.currentSlot][idColumn] >= 0) {
                                open(17, false, 0);
                            }
                            buyPrice = 0;
                            break;
                        case 131072:
                            actionDone = 0;
                            setCraftMode(false);
                            buyPrice = 0;
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 9:
                    {
                        int keys = game.canvas.getPressedKeys();
                        switch (keys) {
                            case 16:
                            case 65536:
                                // The current message number decides what happens after the
                                // message box closes.
                                switch (messageIndex) {
                                    case 0:
                                    case 2:
                                    case 4:
                                    case 27:
                                        if (this.categoryIndex != -1) {
                                            if (itemData.getEquipType(getSellItem(this.categoryIndex)) == 5) {
                                                open(3, false, 0);
                                                break;
                                            }
                                            open(0, false, 0);
                                            break;
                                        }
                                        open(2, false, 0);
                                        break;
                                    case 1:
                                        {
                                            int newItem = itemData.synthesize(getSellItem(this.categoryIndex));
                                            // A result of 0 means the synthesis failed. In that
                                            // case nothing is consumed and message 2 is shown.
                                            if (newItem != 0) {
                                                consumeOne(this.categoryIndex);
                                                resetSelection();
                                                addItem(newItem);
                                                String text = new StringBuffer().append("获得 ").append(itemData.getItemName(newItem))
                                                        .toString();
                                                messages[6] = text;
                                                open(9, false, 6);
                                                break;
                                            }
                                            open(9, false, 2);
                                            break;
                                        }
                                    case 3:
                                        if (this.categoryIndex != -1) {
                                            // Items with equip type 6 are never consumed here.
                                            // Message 4 is shown instead.
                                            if (itemData.getEquipType(getSellItem(this.categoryIndex)) == 6) {
                                                open(9, false, 4);
                                                break;
                                            }
                                            consumeOne(this.categoryIndex);
                                            resetSelection();
                                        }
                                        setCraftMode(false);
                                        break;
                                    case 5:
                                    case 16:
                                    case 17:
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 29:
                                    case 30:
                                    case 33:
                                        // These messages close only on key code 16. Code 65536
                                        // reaches this case but leaves the box open.
                                        if (keys == 16) {
                                            setCraftMode(false);
                                            actionDone = 0;
                                        }
                                        break;
                                    case 6:
                                        setCraftMode(false);
                                        // Closing message 6 ends the event only on stages 19 and
                                        // 14.
                                        if (game.stageId == 19 || game.stageId == 14) {
                                            finishEvent(0);
                                        }
                                        actionDone = 0;
                                        break;
                                    case 7:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 15:
                                    case 18:
                                    case 19:
                                        // As above, only code 16 closes these messages.
                                        if (keys == 16) {
                                            setCraftMode(false);
                                        }
                                        break;
                                    case 8:
                                        {
                                            commitSelection(markedIndex);
                                            setCraftMode(false);
                                            break;
                                        }
                                    case 14:
                                        buyItem();
                                        purchaseDone = 1;
                                        break;
                                    case 26:
                                    case 28:
                                        // When the requirements are not met, the hint shown is
                                        // picked by missingRequirementIndex. It must return a
                                        // valid index into hintMessages.
                                        if (requirementsMet()) {
                                            setCraftMode(false);
                                            setOverlay(false);
                                            startTransition(1, 127, 38);
                                            // Column 9 of cardTable row 0 is cleared only on this
                                            // path.
                                            cardTable[0][9] = 0;
                                            resultFlag = 0;
                                            break;
                                        }
                                        showHint(hintMessages[missingRequirementIndex()], 200);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 131072:
                                switch (messageIndex) {
                                    case 5:
                                    case 16:
                                    case 17:
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 29:
                                    case 30:
                                    case 33:
                                    case 34:
                                        setCraftMode(false);
                                        actionDone = 0;
                                        break;
                                    case 6:
                                        break;
                                    case 7:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 15:
                                    case 18:
                                    case 19:
                                    case 20:
                                    case 31:
                                    case 32:
                                        setCraftMode(false);
                                        break;
                                    case 8:
                                    case 21:
                                        setCraftMode(false);
                                        break;
                                    case 14:
                                        setCraftMode(false);
                                        descLines = null;
                                        detailText = null;
                                        break;
                                    case 26:
                                        if (requirementsMet()) {
                                            setCraftMode(false);
                                            finishEvent(1);
                                            break;
                                        }
                                        showHint(hintMessages[missingRequirementIndex()], 200);
                                        break;
                                    case 28:
                                        setCraftMode(false);
                                        break;
                                    default:
                                        // Backing out of any unlisted message returns to the menu
                                        // that matches the selected item, the same way goBack
                                        // does.
                                        if (this.categoryIndex != -1) {
                                            if (itemData.getEquipType(getSellItem(this.categoryIndex)) == 5) {
                                                open(3, false, 0);
                                                break;
                                            }
                                            open(0, false, 0);
                                            break;
                                        }
                                        open(2, false, 0);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        game.canvas.flushKeys();
                        break;
                    }
                case 10:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            // Both direction keys switch buttonIndex between 0 and 1.
                            if (buttonIndex == 0) {
                                buttonIndex = 1;
                                break;
                            }
                            buttonIndex = 0;
                            break;
                        case 8:
                            if (buttonIndex == 0) {
                                buttonIndex = 1;
                                break;
                            }
                            buttonIndex = 0;
                            break;
                        case 16:
                        case 65536:
                            setCraftMode(false);
                            if (buttonIndex == 0) {
                                confirmSelection = 1;
                                break;
                            }
                            confirmSelection = 2;
                            break;
                        case 131072:
                            exitToMainMenu();
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 11:
                case 17:
                    switch (game.canvas.getPressedKeys()) {
                        case 16:
                        case 65536:
                            // A nonzero anchorY means the list shows skills, and confirming
                            // upgrades the skill instead of trading.
                            if (anchorY == 0) {
                                // Any confirmSelection other than 1 sells the item at currentSlot.
                                // A value of 1 buys from effectGrid.
                                if (confirmSelection != 1) {
                                    // 出售
                                    game.score += itemData.getSlotValue(getSellItem(this.currentSlot)) * this.comboCount / 10;
                                    open(9, false, 29);
                                    int slot = this.currentSlot;
                                    int amount = this.comboCount;
                                    // reduceDurability is always called with 1, whatever amount is
                                    // sold.
                                    itemData.reduceDurability(inventory[slot][idColumn], 1);
                                    // A row with a count above 1 only loses the sold amount. A row
                                    // with a count of 1 or less has every column zeroed, which
                                    // frees the whole row.
                                    if (inventory[slot][0] > 1) {
                                        inventory[slot][0] -= amount;
                                    } else {
                                        for (int column = 0; column < inventory[slot].length; column++) {
                                            inventory[slot][column] = 0;
                                        }
                                    }
                                    purchasedFlag = 1;
                                } else if (allSlotsFilled()) {
                                    open(9, false, 5);
                                } else if (game.score >= itemData.getSlotValue(effectGrid[this.currentSlot][1]) * buyQuantity) {
                                    // 购买：先计算库存剩余容量
                                    int itemId = effectGrid[this.currentSlot][1];
                                    int space;
                                    // Only equip types 4 and 5 add the free room in existing
                                    // stacks of the same item. A stack holds up to 9, so each
                                    // stack with a count from 1 to 8 adds 9 minus getSellCount for
                                    // that row.
                                    if (itemData.getEquipType(itemId) == 4 || itemData.getEquipType(itemId) == 5) {
                                        space = 0;
                                        for (int cn = 0; cn < inventory.length; cn++) {
                                            if (inventory[cn][idColumn] == itemId && inventory[cn][0] > 0 && inventory[cn][0] < 9) {
                                                space += 9;
                                                space -= getSellCount(cn);
                                            }
                                        }
                                    } else {
                                        space = 0;
                                    }
                                    // Every row with count 0 adds 9 for any item type. For
                                    // example, a stack where getSellCount is 6 plus two empty rows
                                    // gives 3 + 18 = 21 units of room.
                                    for (int cn = 0; cn < inventory.length; cn++) {
                                        if (inventory[cn][0] == 0) {
                                            space += 9;
                                        }
                                    }
                                    // The room check runs before any money is taken, so a purchase
                                    // that doesn't fit leaves the score unchanged and shows
                                    // message 34.
                                    if (space < buyQuantity) {
                                        open(9, false, 34);
                                    } else {
                                        // The total price is value times buyQuantity. For example,
                                        // 40 each for 3 units is 120, deducted once, and then
                                        // addItem runs once per unit.
                                        game.score -= itemData.getSlotValue(effectGrid[this.currentSlot][1]) * buyQuantity;
                                        for (int cn = 0; cn < buyQuantity; cn++) {
                                            addItem(effectGrid[this.currentSlot][1]);
                                        }
                                        open(9, false, 17);
                                    }
                                } else {
                                    open(9, false, 16);
                                }
                            } else {
                                int skill = effectGrid[this.currentSlot][1];
                                // A result of -5 reuses message 16, the not-enough-money message.
                                // Results other than -5 and 1 change nothing, but the pending
                                // values below are still cleared.
                                switch (checkCraftStatus(skill)) {
                                    case -5:
                                        open(9, false, 16);
                                        break;
                                    case 1:
                                        {
                                            // An upgrade costs one from extraCounter plus
                                            // getSkillMaxC in score, which are the costs that
                                            // buildRequirementText shows.
                                            GameScreen.extraCounter--;
                                            game.score -= itemData.getSkillMaxC(skill);
                                            int group = findSlotIndex(skill);
                                            // Only the first equipped slot in the same group with
                                            // a lower tier is replaced. The loop stops after that
                                            // slot.
                                            for (int cc = 0; cc < GameScreen.equipSlots.length; cc++) {
                                                if (findSlotIndex(GameScreen.equipSlots[cc]) == group && getTier(GameScreen.equipSlots[cc]) < getTier(skill)) {
                                                    GameScreen.equipSlots[cc] = skill;
                                                    break;
                                                }
                                            }
                                            // Every one of columns 0..7 in every cardTable row
                                            // that belongs to the group is replaced. Column 8
                                            // holds the linked id and is not touched.
                                            for (int cx = 0; cx < cardTable.length; cx++) {
                                                for (int cxx = 0; cxx < 8; cxx++) {
                                                    if (findSlotIndex(cardTable[cx][cxx]) == group) {
                                                        cardTable[cx][cxx] = skill;
                                                    }
                                                }
                                            }
                                            messages[6] = "升级到" + itemData.getSkillName(skill);
                                            open(9, false, 6);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            // These values are cleared after every confirm, whichever branch ran.
                            pendingQuantity = 0;
                            buyPrice = 0;
                            actionDone = 0;
                            break;
                        case 131072:
                            actionDone = 0;
                            pendingQuantity = 0;
                            buyPrice = 0;
                            setCraftMode(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 12:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            // Either direction key switches confirmToggle between 0 and 1.
                            if (confirmToggle != 0) {
                                confirmToggle = 0;
                                break;
                            }
                            confirmToggle = 1;
                            break;
                        case 8:
                            if (confirmToggle == 1) {
                                confirmToggle = 0;
                                break;
                            }
                            confirmToggle = 1;
                            break;
                        case 16:
                        case 65536:
                            setCraftMode(false);
                            // A toggle of 0 opens page 15. Otherwise page 14 opens only for a
                            // nonzero goodsIndex, and a zero goodsIndex shows message 18.
                            if (confirmToggle == 0) {
                                open(15, false, 0);
                            } else if (goodsIndex != 0) {
                                open(14, false, 0);
                                abandonReady = 0;
                            } else {
                                open(9, false, 18);
                            }
                            confirmToggle = 0;
                            break;
                        case 131072:
                            // Backing out also clears the dialog and the session event before the
                            // menu closes.
                            game.sceneManager.dialog = null;
                            GameSession.sessionEvent = 0;
                            closeMenu();
                            alertType = 0;
                            setCraftMode(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 13:
                    switch (game.canvas.getPressedKeys()) {
                        case 16:
                        case 65536:
                            // Each confirm flips maxCharge between 0 and 1 and shows message 31 or
                            // 32. Both keys end by resetting and reopening page 12.
                            if (maxCharge == 1) {
                                open(9, false, 31);
                                maxCharge = 0;
                            } else {
                                open(9, false, 32);
                                maxCharge = 1;
                            }
                            resetState();
                            open(12, false, 0);
                            break;
                        case 131072:
                            resetState();
                            open(12, false, 0);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 14:
                    switch (game.canvas.getPressedKeys()) {
                        case 16:
                        case 65536:
                            // Confirming moves the progress of goodsIndex back by one.
                            itemData.incrementProgress(goodsIndex, -1);
                            setCraftMode(false);
                            break;
                        case 131072:
                            setCraftMode(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 15:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            pageIndex = pageIndex - listScrollStep >= 0 ? pageIndex - listScrollStep : tmp;
                            break;
                        case 8:
                            pageIndex = pageIndex + listScrollStep > descLines.length - 1 ? pageIndex : pageIndex + listScrollStep;
                            break;
                        case 16:
                        case 65536:
                            if (goodsIndex != 0) {
                                open(14, false, 0);
                                abandonReady = 0;
                                chargeStep = 0;
                                buyTotal = 0;
                                break;
                            }
                            open(9, false, 18);
                            break;
                        case 131072:
                            chargeStep = 0;
                            pageIndex = 0;
                            setCraftMode(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 18:
                    switch (game.canvas.getPressedKeys()) {
                        case 4:
                            // buyQuantity cycles through 1..buyQuantityMax the same way comboCount
                            // does.
                            if (buyQuantity < buyQuantityMax) {
                                buyQuantity++;
                                break;
                            }
                            buyQuantity = 1;
                            break;
                        case 8:
                            if (buyQuantity > 1) {
                                buyQuantity--;
                                break;
                            }
                            buyQuantity = buyQuantityMax;
                            break;
                        case 16:
                        case 65536:
                            // Page 11 opens only when the effectGrid entry at idColumn is
                            // non-negative, and pendingQuantity is cleared either way.
                            if (effectGrid[this.currentSlot][idColumn] >= 0) {
                                open(11, false, 0);
                            }
                            pendingQuantity = 0;
                            break;
                        case 131072:
                            actionDone = 0;
                            setCraftMode(false);
                            pendingQuantity = 0;
                            break;
                        default:
                            break;
                    }
                    game.canvas.flushKeys();
                    break;
                case 19:
                    // 弹窗倒计时结束后返回对应菜单
                    game.popupTimer--;
                    if (game.popupTimer == 0) {
                        setCraftMode(false);
                        game.popupState = 0;
                        // A return code of 2 reopens the menu the item came from. The cursor is
                        // put back on the entry just used: entry 1 in the action menu, or entry 1
                        // in the main menu.
                        if (game.popupReturn == 2) {
                            if (itemData.getEquipType(getSellItem(this.categoryIndex)) == 5) {
                                open(3, true, 0);
                                actionMenuIndex = 1;
                            } else {
                                open(0, true, 0);
                                animTick = 1;
                            }
                            game.popupReturn = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leaving a detail page with entryMode 3 either leaves craft mode (page 7) or opens page 4.
     * Otherwise it returns to page 3 for equip type 5, page 0 for other items, or page 2 when
     * nothing is selected.
     */
    private void goBack() {
        if (entryMode == 3) {
            if (currentSubMenu == 7) {
                setCraftMode(false);
            } else {
                open(4, false, 0);
            }
        } else if (categoryIndex != -1) {
            if (itemData.getEquipType(getSellItem(categoryIndex)) == 5) {
                open(3, false, 0);
            } else {
                open(0, false, 0);
            }
        } else {
            open(2, false, 0);
        }
        descLines = null;
        detailText = null;
    }

    /**
     * Returns the first row whose column 1 is 4, or -1 if no row has it.
     */
    private int indexOfTypeFour() {
        for (int cn = 0; cn < itemLevels.length; cn++) {
            if (itemLevels[cn][1] == 4) return cn;
        }
        return -1;
    }

    /**
     * Adds the cooldowns of columns 0..7 of the active row, skipping -1 entries. Column 8 is not
     * counted, and the result is 0 when activeRow is -1.
     */
    private int totalSlotWeight() {
        int totalResist = 0;
        if (activeRow != -1) {
            for (int cn = 0; cn < 8; cn++) {
                if (cardTable[activeRow][cn] != -1) {
                    totalResist += itemData.getCooldown(cardTable[activeRow][cn]);
                }
            }
        }
        return totalResist;
    }

    /**
     * Column 0 of each row is the stack count, so the inventory is empty when no row has a
     * positive count.
     */
    public static boolean isInventoryEmpty() {
        for (int cn = 0; cn < inventory.length; cn++) {
            if (inventory[cn][0] > 0) return false;
        }
        return true;
    }

    /**
     * Sets every column to -1, including column 8, so getLinkedSlot then returns -1 for every row
     * except the one equal to bonusSlots[0].
     */
    private void clearSlotLinks() {
        for (int cx = 0; cx < cardTable.length; cx++) {
            for (int cxx = 0; cxx < cardTable[cx].length; cxx++) {
                cardTable[cx][cxx] = -1;
            }
        }
    }

    /**
     * Each section ends with '&' as its separator. The number of condition lines comes from
     * getItemGrade, and an id of -1 clears the text.
     */
    private void buildEffectText(int sctype) {
        if (sctype != -1) {
            int conditionCount = itemData.getItemGrade(sctype);
            StringBuffer sb = new StringBuffer();
            sb.append("效果：").append("&");
            sb.append(itemData.describeItemBonus(sctype)).append("&");
            sb.append("条件：").append("&");
            for (int cn = 0; cn < conditionCount; cn++) {
                sb.append(itemData.describeCostNeeded(sctype, cn)).append("&");
            }
            sb.append("需金钱：").append(itemData.getItemValue(sctype));
            detailText = sb.toString();
        } else {
            detailText = null;
        }
    }

    private void buildRequirementText(int typear) {
        StringBuffer sb = new StringBuffer(itemData.getSkillName(typear));
        sb.append('&');
        sb.append("需要技能点数1点").append('&');
        sb.append("需要金钱：").append(itemData.getSkillMaxC(typear)).append('&');
        sb.append(itemData.getSkillDesc(typear));
        detailTitle = sb.toString();
    }

    /**
     * An index of -1 gives null instead of reading the array.
     */
    private static String lookupName(int i) {
        return i != -1 ? Player2.skillTitles[i] : null;
    }

    /**
     * The row equal to bonusSlots[0] always maps to 11. Any other row gives its column 8, or -1
     * when that is unset.
     */
    private int getLinkedSlot(int slot) {
        int id = -1;
        if (slot == bonusSlots[0]) {
            id = 11;
        } else if (cardTable[slot][8] != -1) {
            id = cardTable[slot][8];
        }
        return id;
    }

    /**
     * Ids 0..13 are tier 1 (14 ids), 14..26 tier 2, and 27..39 tier 3. For example, 20 is tier 2.
     * Any other value except -1, including other negatives, is tier 4.
     */
    private static int getTier(int slotType) {
        if (slotType == -1) return -1;
        if (slotType >= 0 && slotType <= 13) return 1;
        if (slotType >= 14 && slotType <= 26) return 2;
        if (slotType >= 27 && slotType <= 39) return 3;
        return 4;
    }

    /**
     * The value -1 means no item is selected.
     */
    private void resetSelection() {
        itemExpIndex = -1;
        lastTouchY = -1;
    }

    /**
     * Restarts the flash animation at tick 95 with the given card offset and marks the screen for
     * redraw.
     */
    private void startFlashTimer(int offset) {
        dirty = true;
        cardIndex = 0;
        cardOffset = offset;
        cardTick = 95;
        animCounter = 0;
        animPhase = 0;
    }
}
