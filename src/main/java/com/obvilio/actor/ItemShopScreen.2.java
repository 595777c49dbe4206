package com.obvilio.actor;
import javax.microedition.lcdui.Graphics;

public final class ItemShopScreen {

    private static final int[] colorPalette = {
        11974326, 58918, 2910207, 12866303,
        16460544, 11974326, 12866303, 10719302
    };

    public static int[][] inventory;

    private static int colFirst;
    private static int attackColumn;
    private static int valueColumn;
    private static int itemExpIndex;

    private static final String[] attributeNames;
    private static final String[] labelPrefixes;
    private static final String[] itemNames;
    private static int headerOffset;

    private static String[] messages;
    private static final String[] hintMessages;

    private int craftState;
    private int colIndex;
    private int pageIndex;
    private int listScrollStep;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int animTick;
    private int panelHeight;
    private int panelWidth;
    private int textX;
    private int detailTop;
    private int detailPageCount;
    private int scrollStep;
    private int selectedIndex;
    private int actionMenuCursor;
    private int bobOffset;
    private int categoryId;
    private int textWidth;
    private int anchorX;
    private int itemCount;
    private int selectedMenu;
    public int count;
    private boolean active;
    private boolean dismissing;
    private boolean active2;
    private int currentSubMenu;
    private String detailTitle;
    private String[] wrappedLines;
    private String detailText;
    private boolean inputLocked;
    private int pointsGained;
    private int skillLevel;
    private int skillMax;
    private int talentRank;
    private boolean gathering;
    private int menuCursor;
    public int frameIndex2;
    private int scriptPos;
    private int scriptStep;
    private int[][] activeTable;
    private int alertType = 0;
    public int[][] craftSlots;
    private StringBuffer tipBody;
    private StringBuffer tempBuffer;
    private StringBuffer charBuffer;
    private int gridLeft;
    private int bonusA;
    private int pageIndex2;
    public int allocFirst;
    public int allocSecond;
    public int agilityPoints;
    public int allocFourth;
    private int[][] slotLayout;
    private int[][] itemLevels;
    private int firstVisibleSlot;
    private int phase;
    private StringBuffer titleBuffer;
    private StringBuffer footerBuffer;
    public int[][] equipRows;
    private int[][] highlightGrid;
    private int confirmSelection;
    private int frameCount;
    private int frameDelay;
    private int frameIndex;
    private int[][] effectGrid;
    private int effectCount;
    private int effectTimer;
    private int cellW;
    private int cellH;
    private int panelX;
    private int panelY;
    private int baseY;
    private int healValue;
    private int actionDone;
    private String buffText;
    private String debuffText;
    private int comboCount;
    private StringBuffer comboBuffer;
    private int comboTimer;
    private int blinkPhase;
    private int actionType;
    private int comboPenalty;
    private int buyTotal;
    private int[] chargeTable;
    private int initState;
    private int maxCharge;
    private int chargeStep;
    private int abandonReady;
    private int[] iconIds;
    private int[] statValues;
    public int slotCount;
    public int[] equippedSlots;
    public int[] bonusSlots;
    private int activeRow;
    private int blinkCounter;
    public int[][] cardTable;
    private int[] selectedData;
    private int[] priceTable;
    private boolean dirty;
    private int cardIndex;
    private int cardOffset;
    private int cardTick;
    private int blockCount;
    private int cardFlag;
    public int boostAmount;
    private int healFrame;
    private int agilityValue;
    private boolean hintShown;
    private int hintTick;
    private boolean confirmed;
    private int burnTimer;
    private boolean canBuy;
    private int buyTick;
    private boolean canSell;
    private int sellTick;
    private int rowHeight2;
    private int[] cardSlots;
    public int[] effectValues;
    private int[] costTable;
    private int costCount;
    private int[] dropTable;
    private int[] dropWeights;
    private int[][] dropGrid;
    private int[][] lootGrid;
    private int[][] rewardGrid;

    private GameScreen game;
    private GameDataTable itemData;

    public ItemShopScreen(GameScreen game) {
        // Bag rows 0 to 7 follow the same layout as inventory: count, then item id, then the stat
        // columns.
        this.craftSlots = new int[8][10];
        this.tipBody = new StringBuffer();
        this.tempBuffer = new StringBuffer();
        this.charBuffer = new StringBuffer();
        this.gridLeft = -1;
        this.bonusA = -1;
        this.pageIndex2 = 0;
        this.allocFirst = 25;
        this.allocSecond = 6;
        this.agilityPoints = 1;
        this.allocFourth = 10;
        // Each row lists the four attribute ids for one set type. Row order must match
        // getSlotType.
        this.slotLayout = new int[][]{{5, 13, 21, 29}, {6, 14, 22, 30}, {7, 15, 23, 31}};
        // Column 1 counts the pieces held for each set type, shown as x/4.
        this.itemLevels = new int[][]{{0, 0}, {1, 0}, {2, 0}};
        this.firstVisibleSlot = 0;
        this.phase = 1;
        this.titleBuffer = new StringBuffer(" ");
        this.footerBuffer = new StringBuffer(" ");
        this.equipRows = new int[2][10];
        this.highlightGrid = new int[][]{{0, 0, 0}, {0, 0, 0}};
        this.confirmSelection = 0;
        this.frameCount = 150;
        this.frameDelay = 150;
        this.frameIndex = -1;
        this.effectGrid = new int[15][10];
        this.effectCount = 150;
        this.effectTimer = 222;
        this.cellW = 22;
        this.cellH = 22;
        // Shift binds looser than subtraction, so this is (320 - 150) >> 1 = 85, which centres the
        // 150-wide panel. panelY is (240 - 222) >> 1 = 9 in the same way.
        this.panelX = 320 - this.effectCount >> 1;
        this.panelY = 240 - this.effectTimer >> 1;
        // headerOffset is read once, here; changing it later does not move baseY.
        this.baseY = this.panelY + headerOffset + 8;
        this.healValue = 0;
        this.actionDone = 0;
        this.buffText = null;
        this.debuffText = null;
        this.comboCount = 0;
        this.comboBuffer = new StringBuffer();
        this.comboTimer = 0;
        this.blinkPhase = 0;
        this.actionType = 0;
        this.comboPenalty = 9;
        this.buyTotal = 0;
        this.chargeTable = new int[4];
        this.initState = 0;
        this.maxCharge = 0;
        this.chargeStep = 0;
        this.abandonReady = 0;
        // Copies the GameScreen icon ids as they are when this object is built.
        this.iconIds = new int[]{
            GameScreen.firstSlotIcon, GameScreen.secondSlotIcon, GameScreen.thirdSlotIcon, GameScreen.fourthSlotIcon,
            GameScreen.fifthSlotIcon, GameScreen.sixthSlotIcon, GameScreen.seventhSlotIcon, GameScreen.eighthSlotIcon
        };
        this.statValues = new int[8];
        this.slotCount = 2;
        this.equippedSlots = new int[]{-1, -1};
        this.bonusSlots = new int[]{0};
        this.activeRow = -1;
        this.blinkCounter = 0;
        this.cardTable = new int[11][10];
        this.selectedData = new int[8];
        this.priceTable = new int[8];
        this.dirty = false;
        this.cardIndex = 0;
        this.cardOffset = 0;
        this.cardTick = 0;
        this.blockCount = 0;
        this.cardFlag = 0;
        this.boostAmount = 0;
        this.healFrame = 0;
        this.agilityValue = 0;
        this.hintShown = false;
        this.hintTick = 0;
        this.confirmed = false;
        this.burnTimer = 0;
        this.canBuy = false;
        this.buyTick = 0;
        this.canSell = false;
        this.sellTick = 0;
        this.rowHeight2 = 40;
        this.cardSlots = new int[5];
        this.effectValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.costTable = new int[8];
        this.costCount = 0;
        this.dropTable = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        this.dropWeights = new int[]{-1, -1};
        this.dropGrid = new int[11][10];
        // These are script tables for checkCondition. checkCondition reads only entries 0 and 1 of
        // a row, as the type and the value. For example, {3, 2, 0} requires both of the next two
        // rows to pass, and {6, 10} shows hint 10.
        this.lootGrid = new int[][]{
            {6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2},
            {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0},
            {2, 5}, {3, 2, 4}, {5, 12}, {2, 5}, {6, 5}, {2, -11, 5},
            {2, -12, 6}, {3, 2, 7}, {1, 0}, {2, 5}, {6, 11}, {6, 12},
            {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5},
            {3, 2, 13}, {4, 1}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5},
            {3, 2, 17}, {5, 0}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0},
            {6, 14}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}
        };
        this.rewardGrid = new int[][]{
            {6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2},
            {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0},
            {2, 5}, {3, 2, 20}, {5, 0}, {2, 5}, {3, 2, 18}, {4, 1},
            {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 21}, {5, 12},
            {2, 5}, {3, 2, 19}, {4, 2}, {2, 5}, {3, 2, 3}, {1, 0},
            {2, 5}, {3, 2, 22}, {5, 10}, {2, 5}, {6, 5}, {2, -11, 5},
            {7, 0}, {6, 23}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}
        };
        this.game = game;
        this.itemData = new GameDataTable(this.game);
    }

    private void appendEquipStat(int slot, int col) {
        if (itemData.getBonusOfType(craftSlots[slot][valueColumn], col) > 0) {
            // The bonus names start at index 4 of attributeNames, after the four used for getAttrW
            // to getAttrZ. The number printed is craftSlots[slot][itemExpIndex], whichever bonus
            // type matched.
            tipBody.append(attributeNames[col + 4]).append(craftSlots[slot][itemExpIndex]).append("|");
        }
    }

    public static boolean allSlotsFilled() {
        // Returns false at the first row whose count is 0 or less. An empty inventory gives true,
        // and a null inventory throws.
        boolean filled = false;
        for (int slot = 0; slot < inventory.length; slot++) {
            if (inventory[slot][0] <= 0) {
                return filled;
            }
        }
        filled = true;
        return filled;
    }

    private void appendStat(int slot, int col) {
        if (craftSlots[slot][col] > 0) {
            // Offset by 2, so colFirst must be at least 2 or this index goes negative.
            tipBody.append(attributeNames[col - 2]).append(craftSlots[slot][col]).append(" ");
            tipBody.append("&");
        }
    }

    private void appendPriceStat(int slot, int col) {
        if (effectGrid[slot][col] > 0) {
            tipBody.append(attributeNames[col - 2]).append(effectGrid[slot][col]).append(" ");
            tipBody.append("&");
        }
    }

    private void buildTooltip(int slot, int mode) {
        int itemIndex;
        switch (mode) {
            case 0:
                itemIndex = getSellItem(slot);
                break;
            case 1:
                itemIndex = getBagItem(slot);
                break;
            default:
                itemIndex = 0;
        }
        // -1 means the slot is empty and clears detailText. Modes other than 0 and 1 always
        // describe item 0.
        if (itemIndex == -1) {
            detailText = null;
        } else {
            // The buffer is shared between calls, so it is cleared before each build.
            charBuffer.delete(0, charBuffer.length());
            int group = itemData.getGroup(itemIndex);
            StringBuffer titleBuf = new StringBuffer();
            if (group != -1) {
                // The group number after '@' starts a run that the '|' after the title closes.
                // appendLevelReq uses the same form with @4.
                titleBuf.append("@").append(group);
                charBuffer.append((Object) titleBuf).append(itemData.getFumoTitle(itemIndex)).append('|');
            } else {
                charBuffer.append(itemData.getFumoTitle(itemIndex));
            }
            String text = itemData.getFumoText(itemIndex);
            // The substring starts at the full-width colon, so the colon itself is kept in this
            // text.
            int colonIndex = text.indexOf("\uff1a");
            if (colonIndex != -1) {
                charBuffer.append(text.substring(colonIndex, text.length())).append("&");
            } else {
                charBuffer.append(text).append("&");
            }
            switch (mode) {
                case 0:
                    for (int column = colFirst; column <= attackColumn; column++) {
                        if (inventory[slot][column] > 0) {
                            charBuffer.append(attributeNames[column - 2]).append(inventory[slot][column]).append("&");
                        }
                    }
                    appendDetailLevelReq(itemIndex);
                    if (inventory[slot][valueColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.maxBonusType; attrCol++) {
                            if (itemData.getBonusOfType(inventory[slot][valueColumn], attrCol) > 0) {
                                charBuffer.append(attributeNames[attrCol + 4]).append(inventory[slot][itemExpIndex]).append("|&");
                            }
                        }
                    }
                    break;
                case 1:
                    for (int column = colFirst; column <= attackColumn; column++) {
                        if (craftSlots[slot][column] > 0) {
                            charBuffer.append(attributeNames[column - 2]).append(craftSlots[slot][column]).append("&");
                        }
                    }
                    appendDetailLevelReq(itemIndex);
                    if (craftSlots[slot][valueColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.maxBonusType; attrCol++) {
                            if (itemData.getBonusOfType(craftSlots[slot][valueColumn], attrCol) > 0) {
                                charBuffer.append(attributeNames[attrCol + 4]).append(craftSlots[slot][itemExpIndex]).append("|&");
                            }
                        }
                    }
            }
            // Only item slot types that getSlotType maps to 0, 1 or 2 get this block. Negative
            // attribute values are printed negated, so they show as positive numbers. Values of 0
            // or more are not shown.
            int type = getSlotType(itemIndex);
            if (type != -1) {
                int level = itemLevels[type][1];
                String prefix = labelPrefixes[1];
                if (mode == 1) {
                    // Only the bag view shows the piece count out of 4. With all 4 pieces it also
                    // switches the prefix to labelPrefixes[0].
                    charBuffer.append(labelPrefixes[0]).append(itemNames[type]).append("(").append(level).append("/4)").append("|").append("&");
                    if (level == 4) {
                        prefix = labelPrefixes[0];
                    }
                }
                for (int j = 0; j < slotLayout[type].length; j++) {
                    int attr = slotLayout[type][j];
                    if (itemData.getAttrW(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[0]).append(-itemData.getAttrW(attr)).append("|&");
                    }
                    if (itemData.getAttrX(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[1]).append(-itemData.getAttrX(attr)).append("|&");
                    }
                    if (itemData.getAttrY(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[2]).append(-itemData.getAttrY(attr)).append("|&");
                    }
                    if (itemData.getAttrZ(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[3]).append(-itemData.getAttrZ(attr)).append("|&");
                    }
                }
            }
            detailText = charBuffer.toString();
        }
    }

    private void initLayout(int panelHeight, int panelWidth) {
        this.panelHeight = panelHeight;
        this.panelWidth = panelWidth;
        // Centres the text on a 320-wide screen with a 5 pixel inset. For example, panelWidth 200
        // gives (120 >> 1) + 5 = 65.
        this.textX = (320 - this.panelWidth >> 1) + 5;
        // The panel sits 10 pixels above the bottom of a 240-high screen and the text starts 5
        // below its top. For example, panelHeight 60 gives 175.
        this.detailTop = 240 - this.panelHeight - 10 + 5;
        this.count = this.detailTop;
        // Integer division drops any partial line. For example, (60 - 10) / 16 gives 3 lines per
        // page.
        this.detailPageCount = (this.panelHeight - 10) / com.obvilio.engine.TextRenderer.fontHeight;
        this.frameIndex2 = 0;
        this.scrollStep = 2;
        this.wrappedLines = null;
    }

    private void buildShopTooltip(int slot, int mode) {
        int itemIndex;
        switch (mode) {
            case 0:
                itemIndex = getSellItem(slot);
                break;
            case 1:
                itemIndex = getBagItem(slot);
                break;
            case 2:
                itemIndex = getPriceItem(slot);
                break;
            default:
                itemIndex = 0;
        }
        if (itemIndex == -1) {
            detailTitle = null;
        } else {
            tipBody.delete(0, tipBody.length());
            int group = itemData.getGroup(itemIndex);
            tempBuffer.delete(0, tempBuffer.length());
            if (group != -1) {
                tempBuffer.append("@").append(group);
                tipBody.append((Object) tempBuffer).append(itemData.getFumoTitle(itemIndex)).append('|');
            } else {
                tipBody.append(itemData.getFumoTitle(itemIndex));
            }
            tipBody.append("&");
            switch (mode) {
                case 0:
                    for (int column = colFirst; column <= attackColumn; column++) {
                        appendStatLine(slot, column);
                    }
                    if (itemData.getSlotValue(getSellItem(slot)) != 0) {
                        // The sell price is a tenth of the slot value, rounded down. For example,
                        // 250 gives 25, and any value from 1 to 9 shows 0. A slot value of 0 means
                        // the item cannot be sold.
                        tipBody.append("售价：").append(itemData.getSlotValue(getSellItem(slot)) / 10).append("&");
                    } else {
                        tipBody.append("该道具不能出售").append("&");
                    }
                    appendLevelReq(itemIndex);
                    if (inventory[slot][valueColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.maxBonusType; attrCol++) {
                            appendEntry(slot, attrCol);
                        }
                        tipBody.append("&");
                    }
                    break;
                case 1:
                    for (int column = colFirst; column <= attackColumn; column++) {
                        appendStat(slot, column);
                    }
                    appendLevelReq(itemIndex);
                    if (craftSlots[slot][valueColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.maxBonusType; attrCol++) {
                            appendEquipStat(slot, attrCol);
                        }
                        tipBody.append("&");
                    }
                    break;
                case 2:
                    for (int column = colFirst; column <= attackColumn; column++) {
                        appendPriceStat(slot, column);
                    }
                    // The price list shows the full slot value, not the tenth used for selling.
                    tipBody.append("价格：").append(itemData.getSlotValue(getPriceItem(slot))).append("&");
                    appendLevelReq(itemIndex);
            }
            int type = getSlotType(itemIndex);
            if (type != -1) {
                int level = itemLevels[type][1];
                String prefix = labelPrefixes[1];
                if (mode == 1) {
                    tipBody.append(labelPrefixes[0]).append(itemNames[type]).append("(").append(level).append("/4)|&");
                    if (level == 4) {
                        prefix = labelPrefixes[0];
                    }
                }
                for (int j = 0; j < slotLayout[type].length; j++) {
                    int attr = slotLayout[type][j];
                    if (itemData.getAttrW(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[0]).append(-itemData.getAttrW(attr)).append("|  ");
                    }
                    if (itemData.getAttrX(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[1]).append(-itemData.getAttrX(attr)).append("|  ");
                    }
                    if (itemData.getAttrY(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[2]).append(-itemData.getAttrY(attr)).append("|  ");
                    }
                    if (itemData.getAttrZ(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[3]).append(-itemData.getAttrZ(attr)).append("|  ");
                    }
                }
                tipBody.append("&");
            }
            String text = itemData.getFumoText(itemIndex);
            int colonIndex = text.indexOf("\uff1a");
            if (colonIndex != -1) {
                // The pre-increment skips the full-width colon. A colon at the last position
                // appends an empty string.
                tipBody.append(text.substring(++colonIndex, text.length())).append("&");
            } else {
                tipBody.append(text).append("&");
            }
            detailTitle = tipBody.toString();
        }
    }

    /**
     * Column 0 holds the count and column 1 the item id. A count of 0 or less means the slot is
     * empty and returns -1.
     */
    private static int getSellItem(int slot) {
        return inventory[slot][0] > 0 ? inventory[slot][1] : -1;
    }

    private boolean inRangeA(int first, int second) {
        // True when the range first..second overlaps skillMax..skillMax + pointsGained, with both
        // ends inclusive. For example, skillMax 10 and pointsGained 5 accept (8, 10) and (15, 20).
        return second >= skillMax && first <= skillMax + pointsGained;
    }

    private int getBagItem(int slot) {
        // Unlike getSellItem, any count other than 0 counts as filled, negative counts included.
        return craftSlots[slot][0] != 0 ? craftSlots[slot][1] : -1;
    }

    private boolean inRangeB(int first, int second) {
        // True only when first..second lies wholly inside talentRank..talentRank + skillLevel. For
        // example, talentRank 10 and skillLevel 5 accept (11, 15) but reject (9, 12).
        return first >= talentRank && second <= talentRank + skillLevel;
    }

    private int getSellCount(int slot) {
        // Returns -1 for an empty slot, never a count of 0.
        return getSellItem(slot) != -1 ? inventory[slot][0] : -1;
    }

    private int getScriptParam(int row, int col) {
        return activeTable[row][col];
    }

    // Evaluates one condition row of the active script table; type 3 checks the following rows as a group.
    private boolean checkCondition(int type, int value) {
        boolean result;
        // Every case except 7 sets scriptStep to the number of table rows it used, so the caller
        // can move scriptPos on to the next row. Group rows (type 3) use value + 1 rows: the row
        // itself plus the rows it groups.
        label1: switch (type) {
            case 1:
                scriptStep = 1;
                result = menuCursor == value;
                break;
            case 0:
                scriptStep = 1;
                result = !gathering && activeRow == value;
                break;
            case 5:
                scriptStep = 1;
                result = findSlotIndex(GameScreen.equipSlots[selectedIndex]) == value;
                break;
            case 2:
                scriptStep = 1;
                int gemTotal = game.getCanvas().getKeyStates();
                switch (value) {
                    case 5:
                        // This is an exact match on the whole key-state bitmask, not a bit test,
                        // so holding any other key at the same time makes the row fail.
                        result = gemTotal == 16;
                        break;
                    case -12:
                        result = gemTotal == 65536 || gemTotal == 16;
                        break;
                    case -11:
                        result = gemTotal == 131072;
                        break;
                    default:
                        result = false;
                }
                break;
            case 4:
                scriptStep = 1;
                result = anchorX == value;
                break;
            case 3:
                // Grouped rows are read relative to scriptPos, starting at the row just after it.
                // The first row that fails ends the whole group as false.
                for (int row = scriptPos + 1; row <= scriptPos + value; row++) {
                    if (!checkCondition(getScriptParam(row, 0), getScriptParam(row, 1))) {
                        result = false;
                        break label1;
                    }
                }
                // This has to come after the loop, because each nested checkCondition call
                // overwrites scriptStep with 1.
                scriptStep = value + 1;
                result = true;
                break;
            case 6:
                scriptStep = 1;
                // A hint row always passes and shows hintMessages[value] for 200.
                showMessage(hintMessages[value], 200);
                result = true;
                break;
            case 7:
                result = cardTable[1][8] != -1 && !inputLocked;
                break;
            default:
                result = false;
        }
        return result;
    }

    private void appendLevelReq(int slot) {
        int requiredLevel = itemData.getLevelValue(slot);
        if (requiredLevel > 0) {
            // The "+ 1" means a hero one level below the requirement already sees the plain line.
            // For example, level 9 against 10 is plain, and level 8 is shown in the @4 ... | form.
            if (Hero.getLevel() + 1 >= requiredLevel) {
                tipBody.append("需要等级：").append(requiredLevel).append("级&");
            } else {
                tipBody.append("需要等级：@4").append(requiredLevel).append("|级&");
            }
        }
    }

    private void incSlotCount(int slot) {
        // Nothing here clamps the count. Each incSlotCount must be matched by a decSlotCount for
        // the same item, or the x/4 count drifts.
        int category = getSlotType(slot);
        if (category != -1) {
            itemLevels[category][1]++;
        }
    }

    private void decSlotCount(int slot) {
        int category = getSlotType(slot);
        if (category != -1) {
            itemLevels[category][1]--;
        }
    }

    private int getSlotType(int itemId) {
        int type = -1;
        // Only these twelve slot types belong to a set. The result indexes itemLevels, slotLayout
        // and itemNames, which all have three rows, and any other type returns -1.
        switch (itemData.getSlotType(itemId)) {
            case 3:
            case 9:
            case 15:
            case 21:
                type = 0;
                break;
            case 4:
            case 10:
            case 16:
            case 22:
                type = 1;
                break;
            case 5:
            case 11:
            case 17:
            case 23:
                type = 2;
        }
        return type;
    }

    private int getPriceItem(int slot) {
        return effectGrid[slot][0] > 0 ? effectGrid[slot][1] : -1;
    }

    private void open(int mode, boolean active2, int subMenu) {
        boxWidth = 100;
        boxX = 160 - boxWidth / 2;
        // Taken from the default 100-wide box, before any mode below widens it and moves boxX.
        itemCount = boxX + 7;
        boxY = 25;
        // This runs before the mode switch, so modes 4, 9 and 19 overwrite this boxY.
        if (categoryId == 3) {
            boxY = 72;
        }
        boxHeight = 180;
        this.active2 = active2;
        switch (mode) {
            case 1:
            case 6:
            case 7:
                // The box is never narrower than font.v of the reference glyph times 7, plus 14.
                int minWidth = game.getCanvas().font.stringWidth("\u597d") * 7 + 14;
                if (boxWidth < minWidth) {
                    boxWidth = minWidth;
                }
                boxX = 160 - boxWidth / 2;
                pageIndex = 0;
                listScrollStep = 0;
                break;
            case 9:
                currentSubMenu = subMenu;
                // Sized from messages[subMenu], so subMenu must be a valid index into messages.
                boxWidth = game.getCanvas().font.stringWidth(messages[currentSubMenu]) + 30;
                boxX = 160 - boxWidth / 2;
                boxY = 100;
                boxHeight = 60;
                break;
            case 19:
                currentSubMenu = subMenu;
                boxWidth = game.getCanvas().font.stringWidth(messages[currentSubMenu]) + 30;
                boxX = 160 - boxWidth / 2;
                boxY = 100;
                boxHeight = 60;
                break;
            case 4:
                boxY = 72;
                break;
            case 15:
                pageIndex = 0;
        }
        // Input stays locked from the moment a box opens. active and active2 are always opposite
        // after this.
        inputLocked = true;
        if (this.active2) {
            active = false;
        } else {
            active = true;
        }
        dismissing = false;
        craftState = 0;
        colIndex = mode;
        animTick = 0;
        selectedMenu = 0;
        actionMenuCursor = 0;
        bobOffset = 0;
    }

    private static void setRarityColor(Graphics graphics, int index) {
        // Any index past the end of the palette falls back to the first colour.
        graphics.setColor(index < colorPalette.length ? colorPalette[index] : 11974326);
    }

    private void drawItemIcon(Graphics graphics, int x, int y, int top) {
        graphics.setClip(x, top, 15, 15);
        graphics.drawImage(game.hpBarBack, x + 1, top + 1, 0);
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        game.drawRoundBox(graphics, x, y, w, h);
    }

    private void drawCard(Graphics graphics, int x, int y, int w, int h, int kind) {
        drawFrame(graphics, x, y, w, h);
        // Frame 27 is drawn in the bottom-left corner for kinds 0 and 2, and for kind 9 only with
        // the listed sub-menus.
        if (kind == 2 || kind == 0 || kind == 9) {
            if (kind == 9) {
                if (currentSubMenu == 1 || currentSubMenu == 3 || currentSubMenu == 6 || currentSubMenu == 8 || currentSubMenu == 14 || currentSubMenu == 20 || currentSubMenu == 21 || currentSubMenu == 26 || currentSubMenu == 28) {
                    game.uiSheet.drawFrame(graphics, x + 3, y + h - game.uiSheet.getFrameHeight(27) - 3, 27);
                }
            } else {
                game.uiSheet.drawFrame(graphics, x + 3, y + h - game.uiSheet.getFrameHeight(27) - 3, 27);
            }
        }
        // Frame 26 is drawn in the bottom-right corner for kinds 0, 1, 2 and 9, except kind 9 with
        // sub-menu 6.
        if ((kind == 2 || kind == 0 || kind == 9 || kind == 1) && (kind != 9 || currentSubMenu != 6)) {
            game.uiSheet.drawFrame(graphics, x + w - game.uiSheet.getFrameWidth(26) - 2, y + h - game.uiSheet.getFrameHeight(26) - 3, 26);
        }
    }
}
