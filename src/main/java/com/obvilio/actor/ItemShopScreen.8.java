package com.obvilio.actor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;

public final class ItemShopScreen {

    public static int textColor = 2752496;
    public static int[][] inventory;

    // ── Column indices into item rows ────────────────────────────────────────
    private static int idColumn;
    private static int colFirst;
    private static int colSecond;
    private static int magicColumn;
    private static int nameColumn;
    private static int spareColumn;
    private static int resistColumn;
    private static int levelColumn;
    private static int reserveColumn;
    private static final int[] EMPTY_SLOT_DATA;

    public int animTimer;
    private int menuIndex;
    private int openMode;
    private int menuPage;
    private int menuCursor;
    public int selectedSlot;
    private int gridCols;
    private int gridRows;
    private int listTop;
    private int listOffset;
    private int listCount;
    private int cursorX;
    private int cursorY;
    private int cursorIndex;
    private int bobOffset;
    private int category;
    private int textWidth;
    private boolean dialogOpen;
    private int filledCount;
    private int pendingValue;
    private Sprite effectSprite;
    public int itemIndex;
    private boolean pending;
    private boolean snapshotSaved;
    private int readyCount;
    private boolean previewActive;
    private int[][] previewData;
    private StringBuffer nameBuffer = new StringBuffer("");
    // Markup positions collected while wrapping text
    private StringBuffer descBuffer = new StringBuffer("");
    private int alertType = 0;
    public int[][] craftSlots;
    private int pageCount;
    private int pageIndex;
    public int allocFirst;
    public int allocSecond;
    public int agilityPoints;
    public int allocFourth;
    public int[][] equipRows;
    private int[][] equipState;
    private int[][] slotLinks;
    public int slotCount;
    public int[] equippedSlots;
    public int[][] cardTable;
    private int[] selectedData;
    private int[] priceTable;
    private int blockCount;
    private int cardFlag;
    public int boostAmount;
    private int healFrame;
    private int agilityValue;
    private boolean healActive;
    private int healStep;
    private boolean manaActive;
    private int manaStep;
    private boolean switchFlash;
    private int switchStep;
    private int switchTimer;
    private int[] cardSlots;
    private int[] savedEquipOrder;
    private int[] savedSlots;
    private int[][] savedCards;
    private GameScreen game;
    private ItemData itemData;

    // ── Create / reset for new game ───────────────────────────────────────────
    public final void initMenu() {
        if (game.helpFlagB == 1) {
            GameScreen.equipSlots = new int[]{0, 2, 3, 11, 6, 12, 7, 5, 10, 8, 9};
            slotCount = 8;
        }
        game.creditPoints = 60000;
        addItem(112);
        addItem(112+12);
        addItem(112+11);
        addItem(112+7);
        itemData.setEntry(0, 8);
        allocFirst = 10000;
        allocSecond = 2;
        allocFourth = 400;
        // Each call fills one free card slot. When findEmptySlot returns -1, the call returns
        // false and the shown code changes nothing.
        installItem(0);
        installItem(1);
        installItem(2);
        installItem(3);
        installItem(4);
        installItem(5);
        installItem(6);
        installItem(7);
        installItem(8);
        installItem(9);
        installItem(0);
        installItem(1);
        installItem(2);
        installItem(3);
        installItem(4);
        installItem(5);
        installItem(6);
        installItem(7);
        installItem(8);
        installItem(9);
        if (game.helpFlagC == 1) {
            installItem(0);
            installItem(1);
            installItem(2);
            installItem(3);
            installItem(4);
            installItem(5);
            installItem(6);
            installItem(7);
            installItem(8);
            installItem(9);
        }
    }

    // ── Clear all item tables ─────────────────────────────────────────────────
    public final void clearAll() {
        for (int i = 0; i < inventory.length; i++)
            for (int j = 0; j < inventory[i].length; j++)
                inventory[i][j] = 0;
        for (int i = 0; i < this.craftSlots.length; i++)
            for (int j = 0; j < this.craftSlots[i].length; j++)
                this.craftSlots[i][j] = 0;
        for (int i = 0; i < this.equipRows.length; i++)
            for (int j = 0; j < this.equipRows[i].length; j++)
                this.equipRows[i][j] = 0;
        // Links reset to -1, while the other tables reset to 0.
        for (int i = 0; i < this.slotLinks.length; i++)
            for (int j = 0; j < this.slotLinks[i].length; j++)
                this.slotLinks[i][j] = -1;
        resetCards();
        resetCounters();
    }

    // ── setupDefaults: seed starting inventory ───────────────────────────────
    public final void setupDefaults() {
        addItem(106);
        addItem(106);
        addItem(106);
        addItem(106);
        addItem(109);
        addItem(106);
        addItem(109);
        addItem(109);
        addItem(109);
        addItem(109);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        this.slotCount = 2;
    }

    // ── Attack / defense / magic total computation ────────────────────────────

    public final int getSpiritTotal() {
        // Only the first four craft rows count. A positive value is added. A negative value counts
        // as its absolute value when indexOfTypeFour finds a row, and as 0 otherwise, so it never
        // lowers the total.
        int bonusRow = indexOfTypeFour();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.craftSlots[i][nameColumn] > 0) ? this.craftSlots[i][nameColumn] : 0;
            result += getStatValue(i, 0, this.craftSlots[i][levelColumn]);
            if (bonusRow != -1 && this.craftSlots[i][nameColumn] < 0)
                result -= this.craftSlots[i][nameColumn];
        }
        // Each allocated point is worth 10 here. With the starting 10000 this adds 100000.
        return result + this.allocFirst * 10;
    }

    public final int getAttackTotal() {
        int bonusRow = indexOfTypeFour();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.craftSlots[i][colFirst] > 0) ? this.craftSlots[i][colFirst] : 0;
            result += getStatValue(i, ItemData.ITEM_TYPE_ATTACK, this.craftSlots[i][levelColumn]);
            if (bonusRow != -1 && this.craftSlots[i][colFirst] < 0)
                result -= this.craftSlots[i][colFirst];
        }
        return result + this.allocSecond * 3;
    }

    public final int getAgilityTotal() {
        int bonusRow = indexOfTypeFour();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.craftSlots[i][colSecond] > 0) ? this.craftSlots[i][colSecond] : 0;
            result += getStatValue(i, ItemData.ITEM_TYPE_DEFENSE, this.craftSlots[i][levelColumn]);
            if (bonusRow != -1 && this.craftSlots[i][colSecond] < 0)
                result -= this.craftSlots[i][colSecond];
        }
        // Shifting left by 2 multiplies by 4, so 3 points add 12.
        return result + (this.agilityPoints << 2);
    }

    public final int getGemTotal() {
        int bonusRow = indexOfTypeFour();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.craftSlots[i][magicColumn] > 0) ? this.craftSlots[i][magicColumn] : 0;
            result += getStatValue(i, ItemData.ITEM_TYPE_MAGIC, this.craftSlots[i][levelColumn]);
            if (bonusRow != -1 && this.craftSlots[i][magicColumn] < 0)
                result -= this.craftSlots[i][magicColumn];
        }
        return result + this.allocFourth * 12;
    }

    public final int getResistTotal() {
        int bonusRow = indexOfTypeFour();
        int result = 0;
        // The 255 to -1 rewrite is written back into craftSlots, so later reads see -1.
        for (int i = 0; i < 4; i++) {
            // 255 is stored for a negative byte value
            if (this.craftSlots[i][resistColumn] == 255)
                this.craftSlots[i][resistColumn] = -1;
            result += (this.craftSlots[i][resistColumn] > 0) ? this.craftSlots[i][resistColumn] : 0;
            result += getStatValue(i, ItemData.ITEM_TYPE_DODGE, this.craftSlots[i][levelColumn]);
            if (bonusRow != -1 && this.craftSlots[i][resistColumn] < 0)
                result -= this.craftSlots[i][resistColumn];
        }
        return result;
    }

    public final int[] getSelectedData() {
        // selectedSlot must be a valid index here. The returned array is shared and is overwritten
        // by the next call.
        if (equippedSlots[selectedSlot] != -1) {
            for (int i = 0; i < selectedData.length; i++)
                selectedData[i] = cardTable[equippedSlots[selectedSlot]][i];
            return selectedData;
        }
        return EMPTY_SLOT_DATA;
    }

    // ── Data of the other equipped card ───────────────────────────────────────
    public final int[] getSelectedPeer() {
        // Only slots 0 and 1 are paired. The copy happens only when the other slot holds a card.
        if (equippedSlots[selectedSlot] != -1) {
            if (selectedSlot == 0) {
                for (int i = 0; i < priceTable.length; i++)
                    if (equippedSlots[1] >= 0)
                        priceTable[i] = cardTable[equippedSlots[1]][i];
            } else {
                for (int i = 0; i < priceTable.length; i++)
                    if (equippedSlots[0] >= 0)
                        priceTable[i] = cardTable[equippedSlots[0]][i];
            }
            return priceTable;
        }
        return EMPTY_SLOT_DATA;
    }

    public final void clearItemSlot(int itemType) {
        itemData.reduceDurability(itemType, -1);
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][idColumn] == itemType && inventory[i][0] > 0) {
                inventory[i][0] = 0;
            }
        }
    }

    public final boolean addItem(int itemType) {
        boolean success = false;
        int emptySlot = findFreeSlot(itemType);
        if (emptySlot != -1) {
            fillEntry(inventory[emptySlot], itemType);
            inventory[emptySlot][0] += 1;

            refreshCount(groupOf(inventory[emptySlot][idColumn]));
            itemData.incrementDurability(itemType);
            success = true;
        }
        return success;
    }

    public final int getItemCount(int itemType) {
        return this.equipRows[itemType][0];
    }

    // ── Copy an inventory row into the equip row of its group ─────────────────
    public final void loadItemRow(int itemType) {
        // Ids 106–108 go to equip row 0 and 109–111 to row 1, and other ids are ignored. Columns
        // 1..9 are copied, and column 0 becomes the count summed over all rows with that id.
        switch (getSellItem(itemType)) {
            case 106:
            case 107:
            case 108:
                System.arraycopy(inventory[itemType], 1, this.equipRows[0], 1, 9);
                this.equipRows[0][0] = sumCountByType(this.equipRows[0][idColumn]);
                break;
            case 109:
            case 110:
            case 111:
                System.arraycopy(inventory[itemType], 1, this.equipRows[1], 1, 9);
                this.equipRows[1][0] = sumCountByType(this.equipRows[1][idColumn]);
                break;
        }
    }

    public final void storeItemCost(int itemSlot) {
        switch (itemSlot) {
            case 0:
                // The column is the id offset within its group, so id 110 in row 1 uses column 1.
                this.equipState[0][this.equipRows[0][idColumn] - 106] = getSlotSize(this.equipRows[0][idColumn]);
                break;
            case 1:
                this.equipState[1][this.equipRows[1][idColumn] - 109] = getSlotSize(this.equipRows[1][idColumn]);
                break;
        }
    }

    public final boolean isEquipStateEmpty(int itemSlot) {
        boolean result = true;
        switch (itemSlot) {
            case 0:
                if (this.equipState[0][this.equipRows[0][idColumn] - 106] == 0) {
                    return result;
                }
                break;
            case 1:
                if (this.equipState[1][this.equipRows[1][idColumn] - 109] == 0) {
                    return result;
                }
                break;
        }
        return false;
    }

    public final void resetAnimTimer() {
        this.animTimer = 30;
    }

    public final void tickAnim() {
        // The timer counts down and stops at 0.
        if (this.animTimer > 0) this.animTimer--;
    }

    public final void consumeItem(int itemSlot) {
        // Only the first inventory row with this id and a positive count is reduced.
        equipRows[itemSlot][0]--;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][0] > 0) {
                if (inventory[i][idColumn] == this.equipRows[itemSlot][idColumn]) {
                    inventory[i][0]--;
                    break;
                }
            }
        }
    }

    public final void setCategory(int category) {
        alertType = 0;
        this.category = category;
    }

    public final void clearPending() {
        pendingValue = 0;
        pending = false;
    }

    // ── Move selection to the next equipped slot ──────────────────────────────
    public final void selectNextSlot() {
        // This wraps around the slot list. If no other slot holds a card, the search stops after
        // one full circle and the selection stays where it was.
        int next = (selectedSlot + 1) % equippedSlots.length;
        while (equippedSlots[next] == -1) {
            next = (next + 1) % equippedSlots.length;
            if (next == selectedSlot) break;
        }
        this.switchFlash = true;
        this.switchStep = 0;
        this.switchTimer = 100;
        selectedSlot = next;
    }

    // ── Restore the saved card state ──────────────────────────────────────────
    public final void restoreSnapshot() {
        this.previewActive = false;
        this.previewData = null;
        if (this.snapshotSaved) {
            System.arraycopy(this.savedEquipOrder, 0, GameScreen.equipSlots, 0, this.savedEquipOrder.length);
            for (int i = 0; i < this.savedCards.length; i++)
                for (int j = 0; j < this.savedCards[i].length; j++)
                    this.cardTable[i][j] = this.savedCards[i][j];
            System.arraycopy(this.savedSlots, 0, this.equippedSlots, 0, this.savedSlots.length);
            this.slotCount = this.readyCount;
            return;
        }
    }

    // ── Trigger card effects for the selected card ────────────────────────────
    public final void applyEffect(int amount) {
        if (this.game.viewMode == 1 || selectedSlot == -1) return;
        // Column 8 holds the card type. Each effect is set only while it is zero, so an active
        // effect is not restarted.
        int itemType = cardTable[equippedSlots[selectedSlot]][8];
        int itemId = getActiveSlotValue();
        if (itemType == -1)
            return;

        switch (itemType) {
            case 0:
                if (itemId >= 100 && this.blockCount == 0)
                    this.blockCount = amount / 10;
                break;
            case 2:
                if (itemId >= 100 && this.cardFlag == 0)
                    this.cardFlag = 20;
                // Division binds tighter than the shift, so amount 250 gives 25 and then 50.
                if (itemId >= 1000 && this.blockCount == 0)
                    this.blockCount = amount / 10 << 1;
                break;
            case 1:
                if (itemId >= 100 && this.boostAmount == 0)
                    this.boostAmount = 50;
                break;
            case 3:
                if (itemId >= 100 && this.boostAmount == 0)
                    this.boostAmount = 10;
                if (itemId >= 1000 && this.boostAmount == 0)
                    this.boostAmount = 30;
                break;
        }
    }

    public final void advanceEnchantProgress() {
        if (this.game.viewMode == 1 || selectedSlot == -1) {
            return;
        }
        // The step is rateA / 1000 in integer division, so a rate below 1000 adds nothing.
        this.cardTable[this.equippedSlots[this.selectedSlot]][9] += GameScreen.rateA / 1000;
        // Flashes fire only when the progress equals 10, 100 or 1000 exactly. A step that jumps
        // past one of these values skips that flash.
        if (this.cardTable[this.equippedSlots[this.selectedSlot]][9] == 10)
            startFlashTimer(6);
        else if (this.cardTable[this.equippedSlots[this.selectedSlot]][9] == 100)
            startFlashTimer(7);
        else if (this.cardTable[this.equippedSlots[this.selectedSlot]][9] == 1000)
            startFlashTimer(8);
    }

    public final void applyCraftEffects() {
        for (int i = 4; i < this.craftSlots.length; i++) {
            if (this.craftSlots[i][0] != 0) {
                this.game.setItemEnabled(this.craftSlots[i][1], true);
            }
        }
    }

    // ── Copy the slot order and count the leading filled slots ────────────────
    public final void loadSlotOrder(int[] args) {
        // `args` must be at least as long as cardSlots. Leading non-negative entries are added to
        // filledCount until the first negative one.
        System.arraycopy(args, 0, this.cardSlots, 0, this.cardSlots.length);
        for (int i = 0; i < this.cardSlots.length; i++) {
            if (this.cardSlots[i] >= 0) {
                filledCount++;
            }
            if (this.cardSlots[i] < 0) {
                break;
            }
        }
    }

    // ── Parse markup records: five numbers per '@' entry ──────────────────────
    public final int[] parseMarkup() {
        // The buffer must hold only complete records written by wrapTextWidth, five '-'-terminated
        // integers after each '@'. A record without its closing break, or a code that is not a
        // digit, makes parsing throw.
        String s = this.descBuffer.toString();
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '@') ++n;
        }
        int[] args = new int[n * 5];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 5; j++) {
                // Each number is the text between two '-' signs. "@-3-0-5-0-9-" yields 3, 0, 5, 0,
                // 9.
                s = s.substring(s.indexOf("-") + 1, s.length());
                int index = s.indexOf("-");
                args[i * 5 + j] = Integer.parseInt(s.substring(0, index));
                s = s.substring(index, s.length());
            }
            // This drops the trailing '-' so the next search starts at the following '@'.
            s = s.substring(1, s.length());
        }
        return args;
    }

    // ── Word wrap; '@x' records markup, '|' and '$' record breaks, '&' ends a line
    public final String[] wrapTextWidth(String s, Font g, int width) {
        if (s != null) {
            this.nameBuffer.delete(0, this.nameBuffer.length());
            this.descBuffer.delete(0, this.descBuffer.length());
            this.textWidth = 0;
            // One wide glyph is kept back from the usable width. The glyph that first overflows
            // still ends up on the line, so a line can reach `result` plus one glyph and still fit
            // `width`. With width 200 and a 12-pixel glyph, `result` is 188 and a finished line is
            // at most about 200 wide.
            int result = width - g.stringWidth("好");
            int totalLen = s.length();
            // This only estimates the line count: total pixel width over usable width, plus one.
            // Each '&' forces an extra line, so one is added per '&'. The array is trimmed to the
            // real count at the end.
            int lineCount = g.substringWidth(s, 0, totalLen) / result + 1;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '&') ++lineCount;
            }
            String[] array = new String[lineCount];
            this.nameBuffer.append(s);
            int index = 0;
            int part = 0;
            int lineBreak = 0;
            nextLine:
            while (index <= totalLen) {
                while (true) {
                    lineEnd:
                    {
                        if (index < totalLen) {
                            // '@' must be followed by one more character, and that character is
                            // read as the markup code. Both characters are removed from the text.
                            // "@-code-line-column-" is appended, with the column counted from the
                            // start of the current line.
                            if (this.nameBuffer.toString().charAt(index) == '@') {
                                this.descBuffer.append("@").append("-").append(this.nameBuffer.toString().charAt(index + 1)).append("-").append(lineBreak)
                                        .append("-").append(index - part).append("-");
                                this.nameBuffer.delete(index, index + 2);
                                totalLen = this.nameBuffer.length();
                            }
                            // A '|' or '$' closes the record opened by the last '@' by appending
                            // "line-column-". Each record then holds five numbers, which is what
                            // parseMarkup reads. A '|' or '$' with no '@' before it breaks that
                            // pairing.
                            if (index < totalLen && (this.nameBuffer
                                    .toString().charAt(index) == '|' || this.nameBuffer.toString().charAt(index) == '|' || this.nameBuffer.toString().charAt(index) == '$')) {
                                this.descBuffer.append(lineBreak).append("-").append(index - part).append("-");
                                this.nameBuffer.delete(index, index + 1);
                                totalLen = this.nameBuffer.length();
                                // The deleted character's position now holds the next character.
                                // Stepping back makes the width step below measure it without
                                // skipping one.
                                if (index >= 0) {
                                    --index;
                                }
                            }
                            // The '&' is removed and the line is ended right where it stood. This
                            // runs even if the current line still has room.
                            if (index < totalLen && this.nameBuffer.toString().charAt(index) == '&') {
                                this.nameBuffer.delete(index, index + 1);
                                this.nameBuffer.length();
                                ++index;
                                break lineEnd;
                            }
                        }
                        // This measures index - part characters from the line start, then
                        // advances. The loop stops once that width exceeds `result` or the text
                        // runs out.
                        int width2 = g.substringWidth(this.nameBuffer.toString(), part, index - part);
                        ++index;
                        if (width2 <= result && index <= totalLen) {
                            continue;
                        }
                    }
                    // The line keeps the characters up to index - 1, including the one that
                    // overflowed `result`. The glyph margin above makes room for it.
                    array[lineBreak] = this.nameBuffer.toString().substring(part, index - 1);
                    if (this.textWidth < g.stringWidth(array[lineBreak])) {
                        this.textWidth = g.stringWidth(array[lineBreak]);
                    }
                    totalLen = this.nameBuffer.length();
                    // Once the end is passed, the remaining text was the last line, and it is
                    // counted before leaving.
                    if (index > totalLen) {
                        ++lineBreak;
                        break;
                    }
                    // Stepping back makes the next line start at the first character not yet
                    // placed.
                    --index;
                    ++lineBreak;
                    part = index;
                    continue nextLine;
                }
                break;
            }
            if (lineBreak < array.length) {
                String[] bCmp = new String[lineBreak];
                for (int i = 0; i < lineBreak; i++) {
                    bCmp[i] = array[i];
                }
                return bCmp;
            }
            return array;
        }
        return null;
    }

    // ── Word wrap at a fixed width of 260; only '&' is handled ────────────────
    public final String[] wrapTextFixed(String s, Font g, int width) {
        if (s != null) {
            this.nameBuffer.delete(0, this.nameBuffer.length());
            this.descBuffer.delete(0, this.descBuffer.length());
            this.textWidth = 0;
            // With a 12-pixel glyph, lines are cut at 248 pixels of measured text.
            int result = 260 - g.stringWidth("好");
            int totalLen = s.length();
            int lineCount = g.substringWidth(s, 0, totalLen) / result + 1;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '&') ++lineCount;
            }
            String[] array = new String[lineCount];
            this.nameBuffer.append(s);
            int index = 0;
            int lineBreak = 0;
            int part = 0;
            while (index <= totalLen) {
                int width2;
                do {
                    if (index < totalLen && index < totalLen && this.nameBuffer.toString().charAt(index) == '&') {
                        this.nameBuffer.delete(index, index + 1);
                        this.nameBuffer.length();
                        ++index;
                        break;
                    }
                    width2 = g.substringWidth(this.nameBuffer.toString(), part, index - part);
                    ++index;
                } while (width2 <= result && index <= totalLen);
                array[lineBreak] = this.nameBuffer.toString().substring(part, index - 1);
                if (this.textWidth < g.stringWidth(array[lineBreak])) {
                    this.textWidth = g.stringWidth(array[lineBreak]);
                }
                totalLen = this.nameBuffer.length();
                if (index > totalLen) {
                    ++lineBreak;
                    break;
                }
                --index;
                ++lineBreak;
                part = index;
            }
            if (lineBreak < array.length) {
                String[] bCmp = new String[lineBreak];
                for (int i = 0; i < lineBreak; i++) {
                    bCmp[i] = array[i];
                }
                return bCmp;
            }
            return array;
        }
        return null;
    }

    // ── Enchant screen: draw and handle keys ──────────────────────────────────
    public final void drawPanel(Graphics g) {
        switch (alertType) {
            case 0:
                this.pageIndex = 0;
                this.cursorIndex = 0;
                this.bobOffset = 0;
                alertType++;
            // Case 0 falls through on purpose, so the first frame resets the cursor and also
            // draws.
            case 1:
                drawFrame(g, 85, 32, 150, 180);
                if (!this.dialogOpen) {
                    this.game.uiSheet.drawFrame(g, 88, 212 - this.game.uiSheet.getFrameHeight(27) - 3, 27);
                    this.game.uiSheet.drawFrame(g, 235 - this.game.uiSheet.getFrameWidth(26) - 2, 212 - this.game.uiSheet.getFrameHeight(26) - 3, 26);
                }
                g.setClip(0, 0, 320, 240);
                g.setColor(ItemShopScreen.textColor);
                g.drawString("附魔装备", 160, 47, 17);
                drawMoney(g, 145, 162);
                // The grid is centred on the 320-pixel screen with 16 pixels per half column. For
                // 6 columns it starts at x = 160 - 48 - 20 = 92.
                drawCraftGrid(g, 160 - ((this.gridCols / 2) << 4) - 20, 80, this.gridCols, this.gridRows, 18, 18, this.cursorIndex);
                paintDialog(g);
                // While the dialog is open it takes the keys, and the grid cursor does not move.
                if (this.dialogOpen) {
                    handleKeyEvent();
                    return;
                }
                // 1 and 2 move one cell and 4 and 8 move one row. The cursor stays within 0..29,
                // the 30 inventory rows that may be picked. 16 and 65536 open the dialog only on a
                // non-empty row, and 131072 leaves the screen.
                switch (this.game.canvas.getLastKey()) {
                    case 1:
                        this.cursorIndex = this.cursorIndex - 1 < 0 ? this.cursorIndex : this.cursorIndex - 1;
                        break;
                    case 2:
                        this.cursorIndex = this.cursorIndex + 1 > 29 ? this.cursorIndex : this.cursorIndex + 1;
                        break;
                    case 4:
                        if (this.cursorIndex > this.gridCols - 1) {
                            this.cursorIndex = this.cursorIndex - this.gridCols < 0 ? 0 : this.cursorIndex - this.gridCols;
                        }
                        break;
                    case 8:
                        this.cursorIndex = this.cursorIndex + this.gridCols > 29 ? this.cursorIndex : this.cursorIndex + this.gridCols;
                        break;
                    case 16:
                    case 65536:
                        if (inventory[this.cursorIndex][0] > 0) {
                            open(4, false, 0);
                        }
                        break;
                    case 131072:
                        this.game.sceneManager.dialog = null;
                        Player.mode = 0;
                        closeMenu();
                        break;
                }
                if (this.cursorIndex >= this.gridCols * this.gridRows) {
                    this.pageIndex = 1;
                } else {
                    this.pageIndex = 0;
                }
                // Clearing the key makes one press act on only one frame.
                this.game.canvas.clearLastKey();
                break;
        }
    }

    // ── Heal and mana effects drawn at a world position ───────────────────────
    public final void drawEffects(Graphics g, int x, int y) {
        GameView canvas = this.game.getCanvas();
        // World positions have 10 fractional bits, so shifting by 10 gives pixels, e.g. 51200
        // becomes 50. The scroll offset then turns these into screen coordinates, and y is lifted
        // 25 pixels above the point.
        int cx = canvas.scrollX >> 10;
        int cy = canvas.scrollY >> 10;
        x = (x >> 10) - cx;
        y = (y >> 10) - 25 - cy;
        if (this.blockCount > 0) {
            if (this.healFrame >= this.effectSprite.getPartCount(0)) {
                this.blockCount = 0;
                this.healFrame = 0;
            } else {
                // The amount is added once, on frame 1 of the animation. Clearing blockCount at
                // the end lets applyEffect start a new heal.
                if (this.healFrame == 1) {
                    Player.getInstance().hp += this.blockCount;
                }
                this.effectSprite.drawFrame(g, x, y, 0, this.healFrame, 0);
                ++this.healFrame;
            }
        }
        if (this.cardFlag > 0) {
            if (this.agilityValue >= this.effectSprite.getPartCount(0)) {
                this.cardFlag = 0;
                this.agilityValue = 0;
            } else {
                // Mana is added once, on frame 1. Clearing cardFlag at the end lets the effect be
                // started again.
                if (this.agilityValue == 1) {
                    Player.getInstance().mp += this.cardFlag;
                }
                this.effectSprite.drawFrame(g, x, y, 1, this.agilityValue, 0);
                ++this.agilityValue;
            }
        }
    }

    public final boolean installItem(int itemType) {
        boolean flag = false;
        int idx = findEmptySlot(itemType);
        if (idx != -1) {
            System.arraycopy(Hero.comboTable[itemType], 0, this.cardTable[idx], 0, Hero.comboTable[itemType].length);
            // Column 8 takes the card type and column 9 restarts progress at 0, overwriting those
            // columns from the combo row.
            this.cardTable[idx][8] = itemType;
            this.cardTable[idx][9] = 0;
            selectIndex(idx);
            flag = true;
        }
        return flag;
    }

    // ── Raise the slot count, at most 8 ───────────────────────────────────────
    public final void bumpEnchantLevel(int effectType) {
        // The count is capped at 8, so calling this at 8 leaves it at 8.
        this.slotCount = this.slotCount + 1 > 8 ? 8 : this.slotCount + 1;
    }

    // ── Card type of the selected slot, -1 when none ──────────────────────────
    public final int getSelectedCardType() {
        return this.game.viewMode != 1 && selectedSlot != -1 && equippedSlots[selectedSlot] != -1
                ? cardTable[equippedSlots[selectedSlot]][8] == -2 ? -2 : cardTable[equippedSlots[selectedSlot]][8]
                : -1;
    }

    public final int findSlotIndex(int slot) {
        if (slot != -1) {
            // This gives the position one below the one questData reports, and -1 when the slot is
            // -1.
            return this.game.questData.indexOf(slot) - 1;
        }
        return -1;
    }

    public final void startHeal() {
        this.healActive = true;
        this.healStep = 0;
    }

    public final void startMana() {
        this.manaActive = true;
        this.manaStep = 0;
    }

    public final ItemData getMenu() {
        return this.itemData;
    }
}
