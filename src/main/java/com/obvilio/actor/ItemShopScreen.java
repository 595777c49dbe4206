package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.SpriteBase;
import com.obvilio.render.IrisTransition;
import com.obvilio.render.ResourceLoader;
import javax.microedition.lcdui.Font;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import java.io.IOException;

public final class ItemShopScreen {

    private static final int[] colorPalette = {
        11974326, 58918, 2910207, 12866303,
        16460544, 11974326, 12866303, 10719302
    };

    /**
     * Default colour for most text on these screens. It is public and static, so every instance
     * and any other class share one value.
     */
    public static int textColor = 2752496;
    /**
     * Thirty rows of ten columns. Column 0 holds the count; the final column indices below run 1
     * through 9, so each one addresses exactly one other column of a row.
     */
    public static int[][] inventory = new int[30][10];
    /**
     * These column numbers hold for every item row here: inventory, equipment, quickSlots and
     * shopGoods. Column 1 is the id, so System.arraycopy from index 1 with length 9 moves a whole
     * item between grids and leaves the target's count alone. fillEntry writes -1 into columns 6,
     * 7 and 8, and the two-argument addItem fills 8 and 9.
     */
    private static final int idColumn = 1;
    private static final int attackColumn = 2;
    private static final int defenseColumn = 3;
    private static final int magicColumn = 4;
    private static final int lifeColumn = 5;
    private static final int costColumn = 6;
    private static final int dodgeColumn = 7;
    private static final int enchantIdColumn = 8;
    private static final int enchantValueColumn = 9;

    private static final String[] attributeNames = {
        "攻击力+", "防御力+", "魔法+", "生命+",
        "@1附魔生命+", "@1附魔魔法+", "@1附魔防御+",
        "@1附魔攻击+", "@1附魔闪避+", "@1附魔爆击+"
    };
    
    /**
     * Markup prefixes for set text. Entry 0 colours the set header, and also the bonus lines when
     * all four pieces are worn. Entry 1 colours the bonus lines otherwise.
     */
    private static final String[] labelPrefixes = {"@3", "@6"};
    /**
     * Entries of the bag item menu, dialog 0. Their order matches itemMenuCursor in
     * handleKeyEvent: 0 opens the detail page, 1 equips, 2 asks message 1, 3 asks message 3 and 4
     * closes the menu.
     */
    private static final String[] mainMenuItems = {"查看", "装备", "分解", "丢弃", "取消"};
    /**
     * Visibility masks parallel to mainMenuItems, where -1 hides an entry. drawMenuList and
     * handleKeyEvent pick equipEnabled for slot types 24 and 25, secondarySlotCodes for 26 and
     * itemEnabled for 28. Entry 0 is 0 in every mask, so the skip loops in prevVisibleItem and
     * nextVisibleItem always find a visible entry and end.
     */
    private static final int[] equipEnabled = {0, -1, -1, 0, 0};
    private static final int[] secondarySlotCodes = {0, -1, -1, -1, 0};
    private static final int[] itemEnabled = {0, 0, -1, -1, 0};
    /**
     * Entries of dialog 2, the menu for a worn item: 0 opens the detail page, 1 moves the item
     * back to the bag with transferItem, and 2 closes.
     */
    private static final String[] menuItems = {"查看", "卸下", "取消"};
    
    /**
     * Indexed by the result of getSetIndex, 0 to 2, in the same order as setPieces and
     * setPieceCounts.
     */
    private static final String[] setNames = {"火云套装", "冰魄套装", "风雷套装"};
    /**
     * Entries of dialog 3, the menu for equip type 5 items. Entry 1 copies the item into its quick
     * slot with loadItemRow, and entry 2 asks message 3 before discarding.
     */
    private static final String[] actionMenuItems = {"查看", "设置", "丢弃", "取消"};
    /**
     * Entries of dialog 4 on the enchant screen: 0 shows details, 1 lists the item's enchantments,
     * 2 closes.
     */
    private static final String[] enchantActions = {"查看", "附魔", "取消"};
    /**
     * The two choices of dialog 10. buttonIndex 0 sets confirmSelection to 1 and shows the goods
     * list. buttonIndex 1 sets it to 2 and shows the sell grid.
     */
    private static final String[] buttonLabels = {"购买", "出售"};

	/**
	 * Gap between grid rows in the layout sums. With cellH 22 and baseY 45, baseY + (rowHeight +
	 * cellH) * 3 + 10 is 45 + 72 + 10 = 127, the text top that resetMenuLayout and resetCursor
	 * use.
	 */
	private static int rowHeight = 2;
	/**
	 * Distance from panelY down to the first list row. baseY = panelY + headerOffset + 8, which is
	 * 9 + 28 + 8 = 45 with the constructor's sizes.
	 */
	private static int headerOffset = 28;
	 
    /**
     * Choices of dialog 12 for a task. taskActionCursor 0 opens the detail page 15, and 1 asks to
     * abandon the task on page 14.
     */
    private static final String[] detailActions = {"查看详情", "放弃任务"};
    
    /**
     * Shown under the attribute rows in renderStatScreen and indexed by statCursor. Each entry
     * states a per-point gain that matches the multipliers in getLifeTotal (10), getAttackTotal
     * (3), getDefenseTotal (4) and getMagicTotal (12), so changing a multiplier means changing its
     * text too.
     */
    private static final String[] skillDescriptions = {
        "每点体质增加10点生命。每升2级获得1点技能点，可以到村镇内找技能师升级招式。",
        "每点力量增加3点攻击。每升2级获得1点技能点，可以到村镇内找技能师升级招式。",
        "每点敏捷增加4点防御。每升2级获得1点技能点，可以到村镇内找技能师升级招式。",
        "每点悟性增加12点法力。每升2级获得1点技能点，可以到村镇内找技能师升级招式。"
    };
    
    /**
     * Indexed by the third argument of open for dialogs 9 and 19. The array is not final: entry 6
     * is replaced at run time with a result line before open(9, false, 6) shows it. drawCard adds
     * the left button only for the indexes it lists, and case 9 of handleKeyEvent switches on
     * these same indexes.
     */
    private static String[] messages = {
        "此物品不可装备！", "确定要分解此装备吗？", "特殊装备不可分解！", 
        "确定要丢弃吗？", "特殊物品不能丢弃！", "背包已满！", "", 
        "杀戮值不足，不能放置！", "卸下此招式吗？", "请按顺序编辑",
        "杀戮值不足，不能插入！", "招式栏已满，不能插入！", "技能不能为空！",
        "不可对此物品附魔！", "是否覆盖已有附魔？", "附魔成功！", "金钱不足！", 
        "购买成功！", "主线任务不可放弃！", "此格尚未开启！", "要替换我的大招吗？",
        "卸下此套招吗？", "剩余技能点数不足！", "前一级招式尚未习得！", "尚未习得此招式！",
        "无需升级！", "保存我的大招？", "人物等级不够", "保存当前套招？", "出售成功！"
        , "特殊物品不可出售", "任务提示已开启", "任务提示已关闭", "附魔类型不符合！", "背包空位不足！"
    };

    /**
     * Lines for the tip pop-up, dialog 19. game.tipMode must stay below 3 to index them.
     */
    private static final String[] tipTexts = {
        "恭喜升级！请加点",
        "请浏览任务详情",
        "请装备"
    };
    
    /**
     * Returned by getSelectedData and getSelectedPeer when the selected equip slot is empty. Every
     * such call returns this one array, so a write through the returned reference changes what
     * later calls see.
     */
    private static final int[] EMPTY_SLOT_DATA = {-1, -1, -1, -1, -1, -1, -1, -1};
    
    /**
     * Marker offsets on the world map image, added to its top-left corner (57, 23) in drawMap.
     * Index i is drawn only when visitedMaps[i] is 1, and indexes 14 and 17 are always skipped.
     */
    private static final int[][] mapMarkers = {
        {186, 137}, {178, 100}, {157, 67}, {114, 66}, {87, 82}, 
        {115, 140}, {28, 91}, {44, 130}, {72, 8}, {188, 51}, 
        {131, 31}, {30, 40}, {79, 53}, {172, 87}, {0, 0}, 
        {108, 17}, {188, 15}, {0, 0}, {143, 128}, {131, 107}, 
        {83, 119}, {37, 139}, {57, 73}
    };
    
    /**
     * Twenty-three {x, y} pairs, the same count as mapMarkers. Entries 14 and 17 are identical,
     * and several y values are negative.
     */
    private static final int[][] mapCursorPositions = {
        {202, 83}, {221, 56}, {171, 17}, {142, 49}, {84, 56}, 
        {113, 100}, {44, 35}, {67, 81}, {79, -27}, {198, 3}, 
        {166, -22}, {52, -9}, {92, 4}, {211, 38}, {37, -30}, 
        {131, -25}, {195, -26}, {37, -30}, {176, 83}, {135, 76}, 
        {103, 73}, {84, 102}, {73, 26}
    };
    
    /**
     * Labels of the option menu. menuOptions picks which of them appear, and in what order.
     */
    private static final String[] menuLabels = {
        "设置为", "设置为", "离开", "编辑", "清空", "设置", "插入", "删除"
    };
    
    /**
     * One row per option menu (currentMenu 0 to 2), each listing menuLabels indexes. A position in
     * the row is the menuCursor value that handleOptionMenuInput switches on. For example, row 1
     * position 3 is label 4, and choosing it clears the active card row.
     */
    private static final int[][] menuOptions = {
        {0, 1, 2}, {0, 1, 3, 4, 2}, {5, 6, 7, 2}
    };
    /**
     * Per-level split column for the local map, in 16-pixel tiles, indexed by
     * GameScreen.currentLevel. drawMap limits horizontal scrolling to the side of the split the
     * hero stands on. For entry 80 the split is at 1280 px, so a hero left of it scrolls over 0 to
     * 1264. A -1 entry never puts a hero with a non-negative x on the left, giving limits of -16
     * to the map width.
     */
    private static final int[] mapSplitColumns = {
        80, -1, 254, 246, 256, -1, 275, 207, -1, -1, -1, -1, -1
    };

    /**
     * Tutorial hints. currentHintIndex takes the third number of the current script row, or 9 when
     * the row has none, and script rows of type 6 show the entry named by their value.
     */
    private static final String[] hintMessages = {
        "请从<我的大招>开始<编辑>。", "先进行<编辑>吧。", "请从第一格开始<设置>。",
        "请先选择<设置>。", "先编一招<奔雷掌>吧。", "套招编辑完成，请按右软键返回并保存套招。",
        "虽然有些简单，但还是先保存下来吧。", "套招已经编好了，设置为<蓝色套招>后就能在游戏中使用了。",
        "土地都等得不耐烦了，快按右软键返回游戏，给土地看看你的<奔雷掌>吧。", "请按提示操作！",
        "请从<我的大招>开始<编辑>。", "编一个单招很简单吧，现在再试试<设置><杀猪刀>到套招里吧！",
        "请选择<我的大招>。", "第二格还空着呢，去第二格<设置>吧！",
        "恭喜你领悟了千年来无人参透的神技<一斩封神>，设置在<红色套招>位置即可在游戏中使用！",
        "这里已经有一招了，还是设置在<红色套招>位置吧。", "套招编辑完成，可以按右软键返回游戏试试了。",
        "<杀猪刀>还没用过呢，试试看吧！", "请从第二格开始<设置>。", "请从第三格开始<设置>。", "编一招<杀猪刀>吧。",
        "编一招<奔雷掌>吧。", "编一招<三昧火>吧。",
        "恭喜你领悟了千年来无人参透的神技<烈火燎原>，设置在<红色套招>位置即可在游戏中使用！"
    };

    /**
     * Cursor of the open option menu, clamped to its entries. Script condition type 1 compares
     * against it.
     */
    private int menuCursor;
    /**
     * First line shown on the paged detail boxes (dialogs 1, 6, 7 and 15). Each key moves it by
     * listScrollStep.
     */
    public int pageIndex;
    private int slotRow;
    private int textWidth;
    private int cursorX;
    private int cursorY;
    private int editCursor;
    /**
     * Read by applyEnchant: while it is 0, enchanting a row that already has an enchantment stops
     * at message 14. handleKeyEvent sets it to 1 when message 14 is confirmed, and a successful
     * applyEnchant sets it to 0.
     */
    private int overwriteConfirmed;
    /**
     * State of the shop chooser: 0 while dialog 10 is shown, 1 after choosing buy and 2 after
     * choosing sell. drawShopScreen branches on it.
     */
    private int confirmSelection;
    private int buttonIndex;
    private int buttonPanelWidth;
    private int buttonPanelHeight;
    private int dialogWidth;
    private int dialogHeight;
    private int cellW;
    private int cellH;
    private int panelX;
    private int panelY;
    private int rowHeight2;
    private int itemCount;
    private int equippedMenuCursor;
    private int textScrollY;
    private int statCursor;
    private int statRowHeight;
    private int initState;
    private int textTop;
    private int textBoxWidth;
    private int taskActionCursor;
    private int taskHintsOff;
    public com.obvilio.engine.SpriteBase iconSheet;
    private int taskDetailWrapped;
    private int buyTextWrapped;
    public int mode;
    private int comboCount;
    private int sellQuantity;
    private int arrowTipX;
    private int arrowRightX;
    private int blinkPhase;
    private int buyQuantity;
    private int sellQuantityMax;
    /**
     * While false, handleKeyEvent ignores keys. It is false while an animated box opens or closes,
     * and becomes true once drawByState reaches its full-size step.
     */
    private boolean active;
    private boolean dismissing;
    private boolean animatedDialog;
    /**
     * Index into messages for dialogs 9 and 19. It also selects the response branch in case 9 of
     * handleKeyEvent.
     */
    private int messageIndex;
    private String detailTitle;
    private String[] wrappedLines;
    /**
     * Colour spans from parseMarkup, five numbers per span. drawWrappedText reads this table when
     * tableSelect is 0.
     */
    private int[] markupTable;
    private String detailText;
    private String[] descLines;
    /**
     * Spans for the detail boxes, which drawWrappedText reads for any tableSelect other than 0.
     * This lets a box's text and the page text behind it keep separate spans.
     */
    private int[] altMarkupTable;
    private com.obvilio.engine.SpriteBase spriteSheet;
    private com.obvilio.engine.SpriteBase iconSprite;
    /**
     * First card row of the six drawn in render's list. render keeps activeRow within listOffset
     * to listOffset + 5.
     */
    private int listOffset;
    /**
     * Card row that render shows or edits, or -1 while focus is on the header above the list.
     */
    private int activeRow;
    private int blinkCounter;
    /**
     * Screen row (0 to 5) of the card list cursor, or -1 when the header is focused.
     */
    private int listCursorRow;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int teleportCursor;
    private boolean editing;
    /**
     * Index into GameScreen.learnedSkills under the skill strip cursor, or -1 when the strip is
     * not focused.
     */
    public int selectedIndex;
    /**
     * Only these two buffers and screenStep are initialized here. Every other reference field
     * starts null and every int starts 0, so the arrays, grids and buffers must be assigned before
     * first use.
     */
    private StringBuffer wrapBuffer = new StringBuffer("");
    private StringBuffer markupBuffer = new StringBuffer("");
    /**
     * Shared by every screen method. setCategory, closeMenu and the map toggle set it back to 0,
     * so the next call re-runs that screen's setup.
     */
    private int screenStep = 0;
    private StringBuffer tipBody;
    private StringBuffer tempBuffer;
    private StringBuffer charBuffer;
    private StringBuffer titleBuffer;
    private StringBuffer footerBuffer;
    private int enchantCursor;
    private int sellTextWrapped;
    private GameScreen game;
    private GameDataTable itemData;

    /**
     * Animation step of the pop-up in drawByState. Steps 0 and 1 draw a card at one third and two
     * thirds of full size, step 2 draws it full, and -1 closes the dialog.
     */
    private int dialogAnimStep;
    /**
     * Which pop-up paintDialog draws and handleKeyEvent serves. It is set by open.
     */
    private int dialogId;
    private int listScrollStep;
    private int itemMenuCursor;
    private int panelHeight;
    private int panelWidth;
    private int textX;
    private int detailTop;
    private int detailPageCount;
    private int scrollStep;
    private int actionMenuCursor;
    private int enchantActionCursor;
    /**
     * Set by setCategory. Value 3 marks the enchant screen: open places boxes lower, goBack
     * returns to dialog 4, and paintDialog builds the enchant texts.
     */
    private int categoryId;
    private boolean dialogOpen;
    private boolean gathering;
    public int scrollDelay;
    /**
     * Row of activeTutorialSteps being checked. advanceStep moves it forward by scriptStep after a
     * pass.
     */
    private int scriptPos;
    /**
     * How many rows a passed condition uses up: 1 for a single row, and value + 1 for a type 3
     * group.
     */
    private int scriptStep;
    /**
     * Script rows of the running session, each {type, value} or {type, value, hint}. It is null
     * outside a session.
     */
    private int[][] activeTutorialSteps;
    /**
     * Eight worn-item rows in the inventory column layout. Rows 0 to 3 take equip types 0 to 3 and
     * count toward the stat totals. Rows 4 to 7 take type 6 accessories.
     */
    public int[][] equipment;
    /**
     * Bag index whose tooltip was last built, or -1. tooltipEquipSlot does the same for equipment.
     * resetSelection sets both to -1 so renderBagScreen rebuilds the text.
     */
    private int tooltipBagSlot;
    private int tooltipEquipSlot;
    private int gridPage;
    /**
     * Attribute points. The totals add 10 life per constitution point, 3 attack per strength
     * point, 4 defense per agility point and 12 magic per wisdom point.
     */
    public int constitutionPoints;
    public int strengthPoints;
    public int agilityPoints;
    public int wisdomPoints;
    /**
     * Per set, the item ids whose negative stats are listed as the set bonus lines in the
     * tooltips.
     */
    private int[][] setPieces;
    /**
     * Per set, {set index, pieces worn}. addSetPiece and removeSetPiece change column 1, and a
     * count of 4 makes findCompleteSet report that set.
     */
    private int[][] setPieceCounts;
    private int firstVisibleSlot;
    private int phase;
    /**
     * Two quick-use rows in the inventory layout: row 0 for ids 106 to 108 and row 1 for ids 109
     * to 111. Column 0 holds the bag-wide total of that id, not the count of one stack.
     */
    public int[][] quickSlots;
    /**
     * Cooldown ticks per potion id, three entries per row. Row 0 is indexed by id - 106 and row 1
     * by id - 109.
     */
    private int[][] cooldowns;
    /**
     * Fifteen rows filled by loadGrid: item or skill ids in column 1, count 1 in column 0, and for
     * goods also the four stats.
     */
    private int[][] shopGoods;
    private int baseY;
    private int healValue;
    /**
     * Set to 1 while a shop action dialog is open, so the list or grid ignores keys. The dialog's
     * close paths set it back to 0.
     */
    private int actionDone;
    private String dialogText;
    private String debuffText;
    private StringBuffer sellTextBuffer;
    private int taskTextWrapped;
    private int[] marqueeX;
    private int abandonTextWrapped;
    private int[] iconIds;
    private int[] statValues;
    /**
     * Number of usable card slots, from 2 up to 8. Slots at or past it are drawn locked, and
     * editCursor cannot reach them.
     */
    public int slotCount;
    /**
     * The two equip slots for cards, each holding a cardTable row or -1. selectedSlot picks which
     * one is in use.
     */
    public int[] equippedSlots;
    /**
     * One element: the cardTable row treated as the custom combo, which getCardIcon always shows
     * as icon 11.
     */
    public int[] customComboRow;
    /**
     * Eleven card rows. Columns 0 to 7 hold skill ids or -1, column 8 holds the card type (-1
     * empty, -2 the custom combo), and column 9 holds its kill count.
     */
    public int[][] cardTable;
    private int[] selectedData;
    private int[] peerData;
    private boolean dirty;
    private int cardIndex;
    private int cardOffset;
    private int cardTick;
    private int healAmount;
    private int manaAmount;
    public int boostAmount;
    private int healFrame;
    private int manaFrame;
    private boolean hintShown;
    private int hintTick;
    private boolean confirmed;
    private int burnTimer;
    private boolean canBuy;
    private int buyTick;
    private boolean canSell;
    private int sellTick;
    /**
     * Map indexes offered by the teleport menu. A negative entry ends the list.
     */
    private int[] teleportLevels;
    public int[] visitedMaps;
    /**
     * First eight columns of the card row as they were when editing began. hasLoadoutChanged
     * compares against it, and restoreLoadoutMenu copies it back.
     */
    private int[] editBackup;
    private int killCount;
    /**
     * Hold learnedSkills, equippedSlots and cardTable from startSession while a tutorial uses its
     * own layout. restoreSnapshot puts them back.
     */
    private int[] savedSkills;
    private int[] savedEquippedSlots;
    private int[][] savedCardTable;
    private int[][] tutorialSteps;
    private int[][] secondTutorialSteps;

	private int list1Index;

	private int firstIndex;

	private int secondIndex;

	private int currentGroup;

	private int startX;

	private int startY;

	private int cellWidth;

	private int cellHeight;

	private int drawState;

	/**
	 * Kill value left for the active card row, 40 minus totalSlotWeight. render recomputes it on
	 * every call, and cannotAfford tests against it.
	 */
	private int killValueLeft;

	private int pulseTimer;

	/**
	 * True from closeDialog(true) until drawByState reaches step -1. It makes the box animation
	 * run backwards.
	 */
	private boolean dialogClosing;

	/**
	 * True while focus is on the header above the card list. It is set by setReady.
	 */
	private boolean ready;

	/**
	 * A value of 0 makes render rebuild the detail text on its next call. render then sets it to
	 * 1, after which that call and later ones only draw.
	 */
	private int animFrame;

	private int progressPct;

	public int equipCount;

    public int skillCooldown;
    private int menuIndex;
    private int openMode;
    private int menuPage;
    public int selectedSlot;
    private int gridCols;
    private int gridRows;
    private int enchantGridCursor;
    private int teleportCount;
    private int pendingValue;
    private Sprite effectSprite;
    public int itemIndex;
    private boolean messageShown;
    /**
     * Whether startSession saved the card layout. restoreSnapshot restores only in that case.
     */
    private boolean takeSnapshot;
    private int savedSlotCount;
    private boolean tutorialActive;
    private int pageCount;
    private boolean healActive;
    private int healStep;
    private boolean manaActive;
    private int manaStep;
    private boolean switchFlash;
    private int switchStep;
    private int switchTimer;
    private int scrollOffset;
    private int bagCursor;
    private int spareSlots;
    private int enchantOptionIndex;
    private int cardY;
    private int cardX;
    /**
     * Enchantments for the item under the enchant cursor, from getSlotBonuses. An entry with 1 in
     * bits 16 to 19 can be applied and holds its id in the low 16 bits. Other entries are drawn
     * greyed, and applyEnchant refuses them with message 33.
     */
    private int[] enchantOptions;
    private int[] missingMaterials;
    /**
     * 0 for the goods shop. Any other value makes loadGrid skip the stats, and makes the list and
     * confirm dialogs deal in skills.
     */
    private int shopMode;
    private int shopScroll;
    private boolean optionMenuOpen;
    private int currentMenu;
    private int optionMenuX;
    private int optionMenuY;
    /**
     * 0 moves the slot cursor, 1 while option menu 2 is open, 2 replaces a slot from the skill
     * strip, and 3 fills a slot just opened by insert.
     */
    private int editMode;
    private int tutorialMode;
    public int allocThird;
    private static int gradeColumn;
    private static int typeColumn;
    private int listBottom;
    private int equipCursor;
    private int taskIndex;
    private int currentSlot;             // 当前槽位
    private int purchasedFlag;           // 购买标记
    private int resultFlag;
    private int animCounter;
    private int animPhase;
    private int buyQuantityMax;
    private int arrowLeftX;
    private int arrowTopY;
    private int arrowBottomY;
    private int textBoxHeight;
    private String dialogQuestion;
    private int messageX;
    private int detailX;
    public int status;
    public int index;
    private static int lastTouchX;
    private int frameIndex1;
    private int allocTimes;
    private int skillStripX;
    private int skillStripY;
    private int frameY;
    private int slotPanelX;
    private int slotPanelY;
    private int slotPanelWidth;
    private int slotPanelHeight;
    private int detailMaxScroll;
    private StringBuffer detailBuffer;
    private int messageY;
    private int messageWidth;
    private int messageHeight;
    public int count2;
    public int bonusItem;
    public int bonusCount;
    private int blinkTimer;
    private boolean blinkOn;
    private byte blinkTicks;
    private String taskName;
	/**
	 * 0 draws the world map and 1 the local map. Key 128 in drawMap switches between them.
	 */
	public int mapMode;
	private int menuState;
	private int tick;
	private int sellStep;
	private int equipStep;
	private int mapScrollX;
	private int mapScrollY;
	/**
	 * Right shift from map pixels to view pixels on the local map. At 2 the map is shown at a
	 * quarter of its size.
	 */
	private int mapScale;
	private int mapViewWidth;
	private int mapViewHeight;
	private int mapViewX;
	private int mapViewY;
	private int mapScrollSpeed;
	private int mapMinX;
	private int mapMaxX;
	private int mapMinY;
	private int mapMaxY;
	private int forceRefresh;
	private int blinkTick;
	private int bannerPhase;
	private int bannerTimer;
	private int hitX;
	private int hitY;
	private int lastCursor;
	private int pageScroll;
	private int sellStackCount;
	private int confirmKind;
	public int[] switchStates;
	private boolean bannerVisible;
	private int bannerFrame;
	private int bannerAnim;
	private int bannerY;
	public int amount;
	private boolean hitEffectActive;
	private int hitFrame;
	private boolean castEffectActive;
	private int castFrame;
	private boolean auraEffectActive;
	private int auraFrame;
	private boolean sweepActive;
	private int sweepFrame;
	private int sweepX;


    /**
     * Builds the per-instance tables and layout. Only inventory is static, so it is shared by
     * every instance.
     */
    public ItemShopScreen(GameScreen game) {
        this.equipment = new int[8][10];
        this.tipBody = new StringBuffer();
        this.tempBuffer = new StringBuffer();
        this.charBuffer = new StringBuffer();
        this.tooltipBagSlot = -1;
        this.tooltipEquipSlot = -1;
        this.gridPage = 0;
        // Starting attributes. 25 constitution gives 250 life and 10 wisdom gives 120 magic before
        // any gear.
        this.constitutionPoints = 25;
        this.strengthPoints = 6;
        this.agilityPoints = 1;
        this.wisdomPoints = 10;
        // Each row lists the four attribute ids for one set type. Row order must match
        // getSetIndex.
        this.setPieces = new int[][]{{5, 13, 21, 29}, {6, 14, 22, 30}, {7, 15, 23, 31}};
        this.setPieceCounts = new int[][]{{0, 0}, {1, 0}, {2, 0}};
        this.firstVisibleSlot = 0;
        this.phase = 1;
        this.titleBuffer = new StringBuffer(" ");
        this.footerBuffer = new StringBuffer(" ");
        this.quickSlots = new int[2][10];
        this.cooldowns = new int[][]{{0, 0, 0}, {0, 0, 0}};
        this.confirmSelection = 0;
        this.buttonPanelWidth = 150;
        this.buttonPanelHeight = 150;
        this.lastCursor = -1;
        this.shopGoods = new int[15][10];
        this.dialogWidth = 150;
        this.dialogHeight = 222;
        this.cellW = 22;
        this.cellH = 22;
        // Subtraction binds tighter than the shift, so this is (320 - 150) >> 1 = 85. panelY is
        // (240 - 222) >> 1 = 9, which centres the 150 by 222 shop panel.
        this.panelX = 320 - this.dialogWidth >> 1;
        this.panelY = 240 - this.dialogHeight >> 1;
        this.baseY = this.panelY + headerOffset + 8;
        this.healValue = 0;
        this.actionDone = 0;
        this.dialogText = null;
        this.debuffText = null;
        this.comboCount = 0;
        this.sellTextBuffer = new StringBuffer();
        this.sellQuantity = 0;
        this.blinkPhase = 0;
        this.buyQuantity = 0;
        this.sellQuantityMax = 9;
        this.buyQuantityMax = 9;
        this.taskTextWrapped = 0;
        this.marqueeX = new int[4];
        this.initState = 0;
        this.taskHintsOff = 0;
        this.taskDetailWrapped = 0;
        this.abandonTextWrapped = 0;
        // Frames for the stat screen. Entries 0 to 3 head the four total rows, and entries 4 to 7
        // head the matching attribute rows.
        this.iconIds = new int[]{
            GameScreen.firstSlotIcon, GameScreen.secondSlotIcon, GameScreen.thirdSlotIcon, GameScreen.fourthSlotIcon,
            GameScreen.fifthSlotIcon, GameScreen.sixthSlotIcon, GameScreen.seventhSlotIcon, GameScreen.eighthSlotIcon
        };
        this.statValues = new int[8];
        this.slotCount = 2;
        this.equippedSlots = new int[]{-1, -1};
        this.customComboRow = new int[]{0};
        this.switchStates = new int[1];
        this.activeRow = -1;
        this.blinkCounter = 0;
        // Eleven rows, the same count as savedCardTable and savedSkills, which startSession and
        // restoreSnapshot copy using their lengths.
        this.cardTable = new int[11][10];
        this.selectedData = new int[8];
        this.peerData = new int[8];
        this.dirty = false;
        this.cardIndex = 0;
        this.cardOffset = 0;
        this.cardTick = 0;
        this.healAmount = 0;
        this.manaAmount = 0;
        this.boostAmount = 0;
        this.healFrame = 0;
        this.manaFrame = 0;
        this.hintShown = false;
        this.hintTick = 0;
        this.confirmed = false;
        this.burnTimer = 0;
        this.canBuy = false;
        this.buyTick = 0;
        this.canSell = false;
        this.sellTick = 0;
        this.rowHeight2 = 40;
        this.teleportLevels = new int[5];
        // Twenty-five map flags. drawMap reads only the first 23, one per mapMarkers entry, and
        // draws a marker where the value is 1.
        this.visitedMaps = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.editBackup = new int[8];
        this.killCount = 0;
        this.savedSkills = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        this.savedEquippedSlots = new int[]{-1, -1};
        this.savedCardTable = new int[11][10];
        // Script for any tutorialMode other than 2, checked row by row by checkCondition. For
        // example, {3, 2, 0} needs the next two rows to hold at once, shows hint 0 if they do not,
        // and moves scriptPos on by 3 when they do.
        this.tutorialSteps = new int[][]{
            {6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2},
            {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0},
            {2, 5}, {3, 2, 4}, {5, 12}, {2, 5}, {6, 5}, {2, -11, 5},
            {2, -12, 6}, {3, 2, 7}, {1, 0}, {2, 5}, {6, 11}, {6, 12},
            {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5},
            {3, 2, 13}, {4, 1}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5},
            {3, 2, 17}, {5, 0}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0},
            {6, 14}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}
        };
        // Script used when startSession gets mode 2, in the same row format.
        this.secondTutorialSteps = new int[][]{
            {6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2},
            {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0},
            {2, 5}, {3, 2, 20}, {5, 0}, {2, 5}, {3, 2, 18}, {4, 1},
            {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 21}, {5, 12},
            {2, 5}, {3, 2, 19}, {4, 2}, {2, 5}, {3, 2, 3}, {1, 0},
            {2, 5}, {3, 2, 22}, {5, 10}, {2, 5}, {6, 5}, {2, -11, 5},
            {7, 0}, {6, 23}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}
        };
        this.game = game;
        // Created after game is assigned, because GameDataTable takes the game as its argument.
        this.itemData = new GameDataTable(this.game);
    }

    /**
     * Adds one bonus line for a worn item in buildShopTooltip. appendEntry is the version for bag
     * rows.
     */
    private void appendEquipStat(int slot, int col) {
        if (itemData.getBonusOfType(equipment[slot][enchantIdColumn], col) > 0) {
            // The bonus names start at index 4 of attributeNames, after the four used for getAttack
            // to getLife. The number printed is equipment[slot][enchantValueColumn], whichever bonus
            // type matched.
            tipBody.append(attributeNames[col + 4]).append(equipment[slot][enchantValueColumn]).append("|");
        }
    }

    /**
     * True only when every one of the 30 rows has a positive count. The shop checks it before a
     * purchase and shows message 5 when it holds.
     */
    public static boolean allSlotsFilled() {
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
        if (equipment[slot][col] > 0) {
            // Offset by 2, so attackColumn must be at least 2 or this index goes negative.
            tipBody.append(attributeNames[col - 2]).append(equipment[slot][col]).append(" ");
            tipBody.append("&");
        }
    }

    /**
     * Same as appendStat, but for a shop row. buildShopTooltip mode 2 uses it.
     */
    private void appendPriceStat(int slot, int col) {
        if (shopGoods[slot][col] > 0) {
            tipBody.append(attributeNames[col - 2]).append(shopGoods[slot][col]).append(" ");
            tipBody.append("&");
        }
    }

    /**
     * Same as appendStat, but for a bag row. buildShopTooltip mode 0 uses it.
     */
    private void appendStatLine(int slot, int col) {
        if (inventory[slot][col] > 0) {
            tipBody.append(attributeNames[col - 2]).append(inventory[slot][col]).append(" ");
            tipBody.append("&");
        }
    }

    /**
     * Builds detailText in charBuffer for the detail pages. Mode 0 reads the bag row, mode 1 the
     * equipment row, and any other mode uses item id 0 with no stat lines. An empty row gives a
     * null detailText. The result uses the markup that wrapTextWidth reads: '@' and a digit start
     * a colour, '|' ends it, and '&' ends a line.
     */
    private void buildTooltip(int slot, int mode) {
        int itemId;
        switch (mode) {
            case 0:
                itemId = getBagItem(slot);
                break;
            case 1:
                itemId = getEquippedItem(slot);
                break;
            default:
                itemId = 0;
        }
        if (itemId == -1) {
            detailText = null;
        } else {
            charBuffer.delete(0, charBuffer.length());
            int group = itemData.getGroup(itemId);
            StringBuffer titleBuf = new StringBuffer();
            // A group of -1 leaves the name uncoloured. Otherwise the name is wrapped as "@",
            // group, name, '|'; for example, group 2 puts "@2" before the name.
            if (group != -1) {
                titleBuf.append("@").append(group);
                charBuffer.append((Object) titleBuf).append(itemData.getEquipName(itemId)).append('|');
            } else {
                charBuffer.append(itemData.getEquipName(itemId));
            }
            // Only the part of the description from the full-width colon onward is kept, the colon
            // included. Without a colon the whole text is used.
            String text = itemData.getEquipText(itemId);
            int colonIndex = text.indexOf("\uff1a");
            if (colonIndex != -1) {
                charBuffer.append(text.substring(colonIndex, text.length())).append("&");
            } else {
                charBuffer.append(text).append("&");
            }
            // The stat lines list attack to life where positive, then the level requirement, then
            // one line per bonus type that the row's enchant id gives, each showing the row's
            // stored enchant value.
            switch (mode) {
                case 0:
                    for (int column = attackColumn; column <= lifeColumn; column++) {
                        if (inventory[slot][column] > 0) {
                            charBuffer.append(attributeNames[column - 2]).append(inventory[slot][column]).append("&");
                        }
                    }
                    appendLevelRequirement(itemId);
                    if (inventory[slot][enchantIdColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.ITEM_TYPE_BURST; attrCol++) {
                            if (itemData.getBonusOfType(inventory[slot][enchantIdColumn], attrCol) > 0) {
                                charBuffer.append(attributeNames[attrCol + 4]).append(inventory[slot][enchantValueColumn]).append("|&");
                            }
                        }
                    }
                    break;
                case 1:
                    for (int column = attackColumn; column <= lifeColumn; column++) {
                        if (equipment[slot][column] > 0) {
                            charBuffer.append(attributeNames[column - 2]).append(equipment[slot][column]).append("&");
                        }
                    }
                    appendLevelRequirement(itemId);
                    if (equipment[slot][enchantIdColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.ITEM_TYPE_BURST; attrCol++) {
                            if (itemData.getBonusOfType(equipment[slot][enchantIdColumn], attrCol) > 0) {
                                charBuffer.append(attributeNames[attrCol + 4]).append(equipment[slot][enchantValueColumn]).append("|&");
                            }
                        }
                    }
            }
            // Only item slot types that getSetIndex maps to 0, 1 or 2 get this block. Negative
            // attribute values are printed negated, so they show as positive numbers. Values of 0
            // or more are not shown.
            int type = getSetIndex(itemId);
            // In mode 1 the header shows the pieces worn, for example "(3/4)". The bonus lines
            // switch to the first prefix's colour only when all four are worn.
            if (type != -1) {
                int level = setPieceCounts[type][1];
                String prefix = labelPrefixes[1];
                if (mode == 1) {
                    charBuffer.append(labelPrefixes[0]).append(setNames[type]).append("(").append(level).append("/4)").append("|").append("&");
                    if (level == 4) {
                        prefix = labelPrefixes[0];
                    }
                }
                for (int j = 0; j < setPieces[type].length; j++) {
                    int attr = setPieces[type][j];
                    if (itemData.getAttack(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[0]).append(-itemData.getAttack(attr)).append("|&");
                    }
                    if (itemData.getDefense(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[1]).append(-itemData.getDefense(attr)).append("|&");
                    }
                    if (itemData.getMagic(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[2]).append(-itemData.getMagic(attr)).append("|&");
                    }
                    if (itemData.getLife(attr) < 0) {
                        charBuffer.append(prefix).append(attributeNames[3]).append(-itemData.getLife(attr)).append("|&");
                    }
                }
            }
            detailText = charBuffer.toString();
        }
    }

    /**
     * Places the lower detail panel: textX = ((320 - panelWidth) >> 1) + 5 and detailTop = 240 -
     * panelHeight - 5. For 45 by 200 that gives x 65 and top 190, and detailPageCount is the
     * number of whole lines that fit in panelHeight - 10. Clearing wrappedLines makes the caller
     * wrap again.
     */
    private void initLayout(int panelHeight, int panelWidth) {
        this.panelHeight = panelHeight;
        this.panelWidth = panelWidth;
        this.textX = (320 - this.panelWidth >> 1) + 5;
        this.detailTop = 240 - this.panelHeight - 10 + 5;
        this.textScrollY = this.detailTop;
        this.detailPageCount = (this.panelHeight - 10) / com.obvilio.engine.GameView.fontHeight;
        this.scrollDelay = 0;
        this.scrollStep = 2;
        this.wrappedLines = null;
    }

    /**
     * Builds detailTitle in tipBody for the bag and shop tooltips. Mode 0 reads a bag row, 1 an
     * equipment row, 2 a shop row, and any other mode uses id 0. The lines come in this order:
     * name, stats, price or sale line, level need, enchantments, set bonuses, then the description
     * after the full-width colon, with the colon left out.
     */
    private void buildShopTooltip(int slot, int mode) {
        int itemId;
        switch (mode) {
            case 0:
                itemId = getBagItem(slot);
                break;
            case 1:
                itemId = getEquippedItem(slot);
                break;
            case 2:
                itemId = getShopItem(slot);
                break;
            default:
                itemId = 0;
        }
        if (itemId == -1) {
            detailTitle = null;
        } else {
            tipBody.delete(0, tipBody.length());
            int group = itemData.getGroup(itemId);
            tempBuffer.delete(0, tempBuffer.length());
            if (group != -1) {
                tempBuffer.append("@").append(group);
                tipBody.append((Object) tempBuffer).append(itemData.getEquipName(itemId)).append('|');
            } else {
                tipBody.append(itemData.getEquipName(itemId));
            }
            tipBody.append("&");
            switch (mode) {
                case 0:
                    for (int column = attackColumn; column <= lifeColumn; column++) {
                        appendStatLine(slot, column);
                    }
                    // The sale price is getSlotValue / 10 in integer division, so 55 shows 5. This
                    // is the same rate that the sell confirmation uses for one item. A value of 0
                    // shows the cannot-be-sold line instead.
                    if (itemData.getSlotValue(getBagItem(slot)) != 0) {
                        tipBody.append("售价：").append(itemData.getSlotValue(getBagItem(slot)) / 10).append("&");
                    } else {
                        tipBody.append("该道具不能出售").append("&");
                    }
                    appendLevelReq(itemId);
                    if (inventory[slot][enchantIdColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.ITEM_TYPE_BURST; attrCol++) {
                            appendEntry(slot, attrCol);
                        }
                        tipBody.append("&");
                    }
                    break;
                case 1:
                    for (int column = attackColumn; column <= lifeColumn; column++) {
                        appendStat(slot, column);
                    }
                    appendLevelReq(itemId);
                    if (equipment[slot][enchantIdColumn] != -1) {
                        for (int attrCol = 0; attrCol <= GameDataTable.ITEM_TYPE_BURST; attrCol++) {
                            appendEquipStat(slot, attrCol);
                        }
                        tipBody.append("&");
                    }
                    break;
                case 2:
                    for (int column = attackColumn; column <= lifeColumn; column++) {
                        appendPriceStat(slot, column);
                    }
                    tipBody.append("价格：").append(itemData.getSlotValue(getShopItem(slot))).append("&");
                    appendLevelReq(itemId);
            }
            int type = getSetIndex(itemId);
            if (type != -1) {
                int level = setPieceCounts[type][1];
                String prefix = labelPrefixes[1];
                if (mode == 1) {
                    tipBody.append(labelPrefixes[0]).append(setNames[type]).append("(").append(level).append("/4)|&");
                    if (level == 4) {
                        prefix = labelPrefixes[0];
                    }
                }
                for (int j = 0; j < setPieces[type].length; j++) {
                    int attr = setPieces[type][j];
                    if (itemData.getAttack(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[0]).append(-itemData.getAttack(attr)).append("|  ");
                    }
                    if (itemData.getDefense(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[1]).append(-itemData.getDefense(attr)).append("|  ");
                    }
                    if (itemData.getMagic(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[2]).append(-itemData.getMagic(attr)).append("|  ");
                    }
                    if (itemData.getLife(attr) < 0) {
                        tipBody.append(prefix).append(attributeNames[3]).append(-itemData.getLife(attr)).append("|  ");
                    }
                }
                tipBody.append("&");
            }
            String text = itemData.getEquipText(itemId);
            int colonIndex = text.indexOf("\uff1a");
            if (colonIndex != -1) {
                tipBody.append(text.substring(++colonIndex, text.length())).append("&");
            } else {
                tipBody.append(text).append("&");
            }
            detailTitle = tipBody.toString();
        }
    }

    /**
     * Item id of a bag row, or -1 when its count is 0 or less; slot must be 0 to 29. Rows emptied
     * by consumeItem or clearItemSlot keep their id, so this count check is what marks them empty.
     */
    private static int getBagItem(int slot) {
        return inventory[slot][0] > 0 ? inventory[slot][1] : -1;
    }

    private boolean isInsideMapViewX(int right, int left) {
        // True when left..right lies wholly inside mapViewX..mapViewX + mapViewWidth, with both
        // ends inclusive. For example, mapViewX 10 and mapViewWidth 5 accept (15, 10) but reject (16, 12).
        return left >= mapViewX && right <= mapViewX + mapViewWidth;
    }

    private int getEquippedItem(int slot) {
        // Unlike getBagItem, any count other than 0 counts as filled, negative counts included.
        return equipment[slot][0] != 0 ? equipment[slot][1] : -1;
    }

    private boolean overlapsMapViewY(int bottom, int top) {
        // True when top..bottom overlaps mapViewY..mapViewY + mapViewHeight, with both ends
        // inclusive. For example, mapViewY 10 and mapViewHeight 5 accept (12, 9) and (20, 15).
        return bottom >= mapViewY && top <= mapViewY + mapViewHeight;
    }

    /**
     * Count of a non-empty bag row, or -1 for an empty one.
     */
    private int getBagCount(int slot) {
        return getBagItem(slot) != -1 ? inventory[slot][0] : -1;
    }

    /**
     * Only valid while a session runs, since activeTutorialSteps is null otherwise.
     */
    private int getScriptParam(int row, int col) {
        return activeTutorialSteps[row][col];
    }

    // Evaluates one condition row of the active script table; type 3 checks the following rows as a group.
    private boolean checkCondition(int type, int value) {
        // Every type except 3 and 7 sets scriptStep to 1, so advanceStep moves on one row. Type 7
        // leaves scriptStep as the previous condition set it.
        boolean result;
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
                result = findSlotIndex(GameScreen.learnedSkills[selectedIndex]) == value;
                break;
            case 2:
                scriptStep = 1;
                int key = game.canvas.getLastKey();
                // Value 5 needs key 16, -12 accepts 65536 or 16, and -11 needs 131072. Any other
                // value fails.
                switch (value) {
                    case 5:
                        result = key == 16;
                        break;
                    case -12:
                        result = key == 65536 || key == 16;
                        break;
                    case -11:
                        result = key == 131072;
                        break;
                    default:
                        result = false;
                }
                break;
            case 4:
                scriptStep = 1;
                result = editCursor == value;
                break;
            case 3:
                // Checks rows scriptPos + 1 to scriptPos + value. Each inner call sets scriptStep
                // to 1, so the assignment after the loop has to come last for the whole group to
                // be skipped. With scriptPos 4 and value 2, rows 5 and 6 are checked and scriptPos
                // becomes 7.
                for (int row = scriptPos + 1; row <= scriptPos + value; row++) {
                    if (!checkCondition(getScriptParam(row, 0), getScriptParam(row, 1))) {
                        result = false;
                        break label1;
                    }
                }
                scriptStep = value + 1;
                result = true;
                break;
            case 6:
                scriptStep = 1;
                showMessage(hintMessages[value], 200);
                result = true;
                break;
            case 7:
                // Passes once card row 1 has a type in column 8 and no dialog is open. render
                // calls advanceStep for this type on every call, so the script waits here until
                // then.
                result = cardTable[1][8] != -1 && !dialogOpen;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Adds a level line for buildShopTooltip. It is in plain colour when Hero.getLevel() + 1
     * reaches the requirement, and otherwise uses colour 4. Level 9 meets a requirement of 10;
     * level 8 does not. A requirement of 0 or less adds nothing.
     */
    private void appendLevelReq(int itemId) {
        int requiredLevel = itemData.getLevelValue(itemId);
        if (requiredLevel > 0) {
            if (Hero.getLevel() + 1 >= requiredLevel) {
                tipBody.append("需要等级：").append(requiredLevel).append("级&");
            } else {
                tipBody.append("需要等级：@4").append(requiredLevel).append("|级&");
            }
        }
    }

    private void addSetPiece(int slot) {
        // Nothing here clamps the count. Each addSetPiece must be matched by a removeSetPiece for
        // the same item, or the x/4 count drifts.
        int category = getSetIndex(slot);
        if (category != -1) {
            setPieceCounts[category][1]++;
        }
    }

    /**
     * Undoes addSetPiece. transferItem and the equip swap call it with the id that leaves the
     * equipment.
     */
    private void removeSetPiece(int slot) {
        int category = getSetIndex(slot);
        if (category != -1) {
            setPieceCounts[category][1]--;
        }
    }

    private int getSetIndex(int itemId) {
        int type = -1;
        // Only these twelve slot types belong to a set. The result indexes setPieceCounts, setPieces
        // and setNames, which all have three rows, and any other type returns -1.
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

    /**
     * Id in a shop row, or -1 when loadGrid has not filled that row (count 0).
     */
    private int getShopItem(int slot) {
        return shopGoods[slot][0] > 0 ? shopGoods[slot][1] : -1;
    }

    /**
     * Opens pop-up `dialog`. It sets the default 100 by 180 box centred on x 160 (left edge 110)
     * at y 25, or y 72 when categoryId is 3, then adjusts it per dialog, resets every menu cursor
     * and clears the close flags. message is read only by dialogs 9 and 19. Opening a dialog while
     * another is open replaces it.
     */
    private void open(int dialog, boolean animatedDialog, int message) {
        boxWidth = 100;
        boxX = 160 - boxWidth / 2;
        itemCount = boxX + 7;
        boxY = 25;
        if (categoryId == 3) {
            boxY = 72;
        }
        boxHeight = 180;
        this.animatedDialog = animatedDialog;
        switch (dialog) {
            case 1:
            case 6:
            case 7:
                // The box is never narrower than the stringWidth of the reference glyph times 7, plus 14.
                int minWidth = game.canvas.font.stringWidth("\u597d") * 7 + 14;
                if (boxWidth < minWidth) {
                    boxWidth = minWidth;
                }
                boxX = 160 - boxWidth / 2;
                pageIndex = 0;
                listScrollStep = 0;
                break;
            case 9:
                // Message boxes are 60 high at y 100 and as wide as the text plus 30. For example,
                // 120 px of text gives a 150-wide box starting at x 85.
                messageIndex = message;
                // Sized from messages[message], so message must be a valid index into messages.
                boxWidth = game.canvas.font.stringWidth(messages[messageIndex]) + 30;
                boxX = 160 - boxWidth / 2;
                boxY = 100;
                boxHeight = 60;
                break;
            case 19:
                messageIndex = message;
                // Dialog 19 starts a countdown that handleKeyEvent lowers by one per call. The box
                // closes itself when it reaches 0.
                game.popupTimer = 20;
                boxWidth = game.canvas.font.stringWidth(messages[messageIndex]) + 30;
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
        // Input stays locked from the moment a box opens. active and animatedDialog are always opposite
        // after this.
        dialogOpen = true;
        if (this.animatedDialog) {
            active = false;
        } else {
            active = true;
        }
        dismissing = false;
        dialogAnimStep = 0;
        dialogId = dialog;
        itemMenuCursor = 0;
        equippedMenuCursor = 0;
        actionMenuCursor = 0;
        enchantActionCursor = 0;
    }

    private static void setRarityColor(Graphics graphics, int index) {
        graphics.setColor(index < colorPalette.length ? colorPalette[index] : 11974326);
    }

    /**
     * Draws the hpBarBack image inside a 15-pixel clip at (x + 1, top + 1). render uses it to
     * overlay locked card slots and unaffordable skills.
     */
    private void drawUnavailableMark(Graphics graphics, int x, int y, int top) {
        graphics.setClip(x, top, 15, 15);
        graphics.drawImage(game.hpBarBack, x + 1, top + 1, 0);
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        game.drawRoundBox(graphics, x, y, w, h);
    }

    /**
     * Draws a box with its button icons. Frame 27 goes at the bottom left for kinds 0 and 2, and
     * for kind 9 only with the listed message indexes. Frame 26 goes at the bottom right for kinds
     * 0, 1, 2 and 9, except with message 6. Other kinds, including the -1 used while animating,
     * draw the bare box.
     */
    private void drawCard(Graphics graphics, int x, int y, int w, int h, int kind) {
        drawFrame(graphics, x, y, w, h);
        if (kind == 2 || kind == 0 || kind == 9) {
            if (kind == 9) {
                if (messageIndex == 1 || messageIndex == 3 || messageIndex == 6 || messageIndex == 8 || messageIndex == 14 || messageIndex == 20 || messageIndex == 21 || messageIndex == 26 || messageIndex == 28) {
                    game.uiSheet.draw(graphics, x + 3, y + h - game.uiSheet.getFrameHeight(27) - 3, 27);
                }
            } else {
                game.uiSheet.draw(graphics, x + 3, y + h - game.uiSheet.getFrameHeight(27) - 3, 27);
            }
        }
        if ((kind == 2 || kind == 0 || kind == 9 || kind == 1) && (kind != 9 || messageIndex != 6)) {
            game.uiSheet.draw(graphics, x + w - game.uiSheet.getFrameWidth(26) - 2, y + h - game.uiSheet.getFrameHeight(26) - 3, 26);
        }
    }


	/**
	 * Draws one page of the bag grid (columns × rows cells, 21 px apart) with icons, stack counts
	 * above 1, and a highlight around the cursor cell. drawState 0 falls into 1, so every call
	 * draws. The bar beside the grid gets an upper marker unless the cursor is in row 0 of the
	 * 30-slot bag, and a lower marker unless it is in row 5, which is the last row when columns is
	 * 5.
	 */
	private void drawBagGrid( Graphics g, int x, int y, int columns, int rows, int w, int h, int cursor )
	{
		switch (drawState)
		{
			case 0 :
				this.drawState++;
			case 1 :
			{
				// Cursor cell on the page. Cursor 13 with 5 columns and 2 rows is in row 13 / 5 %
				// 2 = 0, column 3.
				int cursorRow = cursor / columns % rows;
				int cursorCol = cursor % columns;
				g.setClip( 0, 0, 320, 240 );
				g.setColor( 0 );
				g.drawRect( this.game.uiSheet.getFrameWidth( 13 ) + x - 1, y, 11,
						this.game.uiSheet.getFrameHeight( 13 ) * rows - rows );
				if ( cursor / columns != 0 )
					this.game.uiSheet.draw( g, this.game.uiSheet.getFrameWidth( 13 ) + x,
							y, 0x10 | 0x4 );
				if ( cursor / columns != 5 )
					this.game.uiSheet.draw( g, this.game.uiSheet.getFrameWidth( 13 ) + x,
							this.game.uiSheet.getFrameHeight( 13 ) * rows + y - rows,
							0x40000000 | 16 | 4 );
				for ( int j = 0; j < rows; j++ )
					this.game.uiSheet.draw( g, x,
							( this.game.uiSheet.getFrameHeight( 13 ) - 1 ) * j + y, 0 | 0x4 | 0x9 );

				for ( int row = 0; row < rows; row++ )
				{
					for ( int col = 0; col < columns; col++ )
					{

						// Cells step 21 px (an 18 px icon plus a 3 px gap) from x + 3, so column 2
						// starts at x + 45.
						int cellX = ( 1 + col ) * 3 + x + col * 18;

						int cellY = ( row + 1 ) * 3 + y + row * 18;

						// slot index across all pages of the grid
						int slot = row * columns + ( this.gridPage * columns * rows + col );
						// With gridPage 1 and a 5 by 2 grid, row 0 column 0 is bag slot 10.
						int itemId = getBagItem( slot );
						int iconFrame = -1;
						if ( itemId != -1 )
							iconFrame = this.itemData.getIconFrame( itemId );
						if ( -1 != iconFrame )
						{
							int stackCount = getBagCount( slot );
							this.iconSheet.draw( g, cellX, cellY, iconFrame );
							// Single items show no number. The count is drawn at the cell's lower
							// right, using cellWidth and cellHeight from iconSheet frame 17.
							if ( stackCount > 1 )
								IrisTransition.drawNumber( g, this.spriteSheet, cellX + this.cellWidth,
										this.cellHeight + cellY - 6, stackCount, false, 0 | 16
												| 4 );
						}
						g.setClip( 0, 0, 320, 240 );
						if ( row == cursorRow && col == cursorCol )
						{
							g.setColor( 0xfefecd );
							g.drawRect( cellX - 2, cellY - 2, this.cellWidth + 3,
									this.cellHeight + 3 );
							g.setColor( 0 );
						}
					}

				}

			}
			case 2 :
		}
	}

	/**
	 * Animated closing plays drawByState's steps 2, 1 and 0, and on the fourth paint reaches -1,
	 * where dialogOpen is cleared; keys stay locked throughout. Non-animated closing clears
	 * dialogOpen at once, so paintDialog stops drawing the box on its next call.
	 */
	private void closeDialog( boolean animated )
	{
		if ( animated )
		{
			this.active = false;
			this.dialogClosing = true;
			this.animatedDialog = animated;
			this.dialogAnimStep = 2;
		}
		else
		{
			this.dialogOpen = false;
		}
	}

	// Entries are groups of five ints; returns triplets for those that touch matchValue.
	private static int[] filterEntries( int matchValue, int[] items )
	{
		int[] r = null;

		if ( items != null )
		{
			int count = items.length / 5;
			if ( count != 0 )
			{
				int outputIndex = 0;

				for ( int i = 0; i < count; i++ )
				{
					int[] combo = null;

					// The span starts on this line. Its end column is kept only when it also ends
					// here.
					if ( items[ ( i * 5 ) + 1 ] == matchValue )
					{
						if ( r == null )
							combo = new int[ 3 ];
						else
						{
							combo = new int[ r.length + 3 ];
							System.arraycopy( r, 0, combo, 0, r.length );
						}

						combo[ 3 * outputIndex ] = items[ ( i * 5 ) + 0 ];
						combo[ ( 3 * outputIndex ) + 1 ] = items[ ( i * 5 ) + 2 ];

						if ( items[ ( i * 5 ) + 3 ] == matchValue )
							combo[ 3 * outputIndex + 2 ] = items[ 5 * i + 4 ];
						else
							combo[ 3 * outputIndex + 2 ] = -1;
						outputIndex++;
					}
					else if ( items[ ( i * 5 ) + 3 ] == matchValue )
					{
						if ( r == null )
							combo = new int[ 3 ];
						else
						{
							combo = new int[ r.length + 3 ];
							System.arraycopy( r, 0, combo, 0, r.length );
						}

						// The span started on an earlier line and ends on this one, so it is drawn
						// from column 0.
						combo[ 3 * outputIndex ] = items[ 5 * i + 0 ];
						combo[ ( 3 * outputIndex ) + 1 ] = 0;
						combo[ ( 3 * outputIndex ) + 2 ] = items[ ( i * 5 ) + 4 ];
						outputIndex++;
					}
					else if ( items[ ( i * 5 ) + 1 ] < matchValue
							&& items[ ( i * 5 ) + 3 ] > matchValue )
					{

						// The whole line lies inside a span that started above it and ends below
						// it.
						if ( r == null )
							combo = new int[ 3 ];
						else
						{
							combo = new int[ r.length + 3 ];
							System.arraycopy( r, 0, combo, 0, r.length );
						}


						combo[ 3 * outputIndex ] = items[ i * 5 ];
						combo[ ( 3 * outputIndex ) + 1 ] = 0;
						combo[ ( 3 * outputIndex ) + 2 ] = -1;
						outputIndex++;
					}
					else
					{
						// No overlap, so the result so far is kept.
						combo = r;
					}

					r = combo;
				}

			}
		}

		return r;
	}

	/**
	 * Total count of itemId over all bag rows with a positive count; stacks of 9 and 3 give 12.
	 * The quick slots and the enchant material check use it.
	 */
	public static int sumCountByType( int itemId )
	{
		int totalCount = 0;

		for ( int i = 0; i < inventory.length; i++ )
		{
			if ( inventory[ i ][ idColumn ] == itemId
					&& inventory[ i ][ 0 ] > 0 )
				totalCount += inventory[ i ][ 0 ];
		}

		return totalCount;
	}

	/**
	 * Unequips equipment[equipSlot] into the bag. It returns false and changes nothing when the
	 * slot is empty or findFreeSlot finds no room. On success the stat effect and set count are
	 * removed before the row is zeroed, because both need the item id.
	 */
	private boolean transferItem( int equipSlot )
	{
		boolean isSuccess = false;

		int itemId = getEquippedItem( equipSlot );
		if ( itemId != -1 )
		{
			int destIndex = findFreeSlot( itemId );
			if ( destIndex != -1 )
			{
				// Columns 1 to 9 overwrite the target row. When findFreeSlot picked a partial
				// stack, that stack takes on the returned item's stats.
				System
						.arraycopy( this.equipment[ equipSlot ], 1,
								inventory[ destIndex ], 1, 9 );


				this.game.applyItemEffect( itemId, false );


				removeSetPiece( itemId );


				inventory[ destIndex ][ 0 ]++;


				for ( int j = 0; j < this.equipment[ equipSlot ].length; j++ )
					this.equipment[ equipSlot ][ j ] = 0;

				isSuccess = true;
			}
		}

		return isSuccess;
	}

	/**
	 * Row to receive one more itemId. Equip types 4 and 5 first join a stack holding 1 to 8.
	 * Anything else, or no such stack, takes the first row with a count of 0 or less, which is
	 * reset to 0 so the caller's increment gives 1. Returns -1 when all 30 rows are in use.
	 */
	private int findFreeSlot( int itemId )
	{
		int destIndex;
		// stackable types first look for a partly filled stack
		if ( this.itemData.getEquipType( itemId ) == 4
				|| this.itemData.getEquipType( itemId ) == 5 )
		{
			for ( int j = 0; j < inventory.length; j++ )
			{
				if ( inventory[ j ][ idColumn ] == itemId
						&& inventory[ j ][ 0 ] > 0
						&& inventory[ j ][ 0 ] < 9 )
					return j;
			}
		}

		int j = 0;
		do
		{
			if ( j >= inventory.length )
			{
				destIndex = -1;
				break;
			}

			if ( inventory[ j ][ 0 ] <= 0 )
			{
				inventory[ j ][ 0 ] = 0;
				destIndex = j;
				break;
			}

			j++;
		}
		while ( true );
		return destIndex;
	}

	/**
	 * The buildTooltip copy of appendLevelReq, which writes to charBuffer instead of tipBody.
	 */
	private void appendLevelRequirement( int itemId )
	{
		int levelValue = this.itemData.getLevelValue( itemId );
		if ( levelValue > 0 )
		{
			if ( 1 + Hero.getLevel( ) >= levelValue )
				this.charBuffer.append( "需要等级：" ).append( levelValue )
						.append( "级&" );
			else
				this.charBuffer.append( "需要等级：@4" ).append( levelValue )
						.append( "|级&" );
		}
	}

	/**
	 * Clears slot index of the active card row, lowers pulseTimer by that skill's kill value, and
	 * closes the gap by moving the empty slot towards slotCount - 1. With slotCount 4, removing
	 * index 1 from [a, b, c, d] gives [a, c, d, -1]. Returns false only for index -1.
	 */
	private boolean removeEntry( int index )
	{
		boolean isSuccess = false;

		if ( index != -1 )
		{
			this.pulseTimer -= itemData.getCooldown( this.cardTable[ this.activeRow ][ index ] );
			this.cardTable[ this.activeRow ][ index ] = -1;
			this.detailTitle = null;
			int i = index;
			for ( ; i < this.slotCount - 1; i++ )
			{
				if ( this.cardTable[ this.activeRow ][ i ] == -1
						&& i != this.slotCount - 1 )
				{
					this.cardTable[ this.activeRow ][ i ] = this.cardTable[ this.activeRow ][ 1 + i ];
					this.cardTable[ this.activeRow ][ i + 1 ] = -1;
				}
			}

			isSuccess = true;
		}

		return isSuccess;
	}

	private boolean cannotAfford( int skillIndex )
	{
		// True when the swap would leave the budget negative. For example, killValueLeft 2 plus
		// outgoing cooldown 3 minus incoming 6 gives -1.
		return this.killValueLeft + ( this.itemData.getCooldown( this.cardTable[ this.activeRow ][ this.editCursor ] ) )
				- ( this.itemData.getCooldown( GameScreen.learnedSkills[ skillIndex ] ) ) < 0;
	}

	/**
	 * Resets a quick slot's count to the bag total of its id. Rows other than 0 and 1 are left
	 * alone, so addItem's call with groupOf's -1 does nothing, and so are ids outside the two
	 * potion groups.
	 */
	private void refreshCount( int row )
	{
		if ( row == 0 || row == 1 )
		{
			int itemId = this.quickSlots[ row ][ idColumn ];
			if ( groupOf( itemId ) != -1 )
				this.quickSlots[ row ][ 0 ] = sumCountByType( itemId );
		}
	}

	/**
	 * Potion group of an id: 106 to 108 give 0, 109 to 111 give 1, and all others -1. The groups
	 * match the quickSlots rows.
	 */
	private static int groupOf( int itemId )
	{
		int groupIndex;
		switch ( itemId )
		{
			case 106 :
			case 107 :
			case 108 :
				groupIndex = 0;
				break;

			case 109 :
			case 110 :
			case 111 :
				groupIndex = 1;
				break;

			default :
				groupIndex = -1;
		}

		return groupIndex;
	}

	/**
	 * Selects card row newIndex, scrolling the six-row window downward only. With listOffset 0,
	 * index 8 sets listOffset to 3, so rows 3 to 8 show. The edit cursor, strip selection and
	 * detail text are reset.
	 */
	private void selectIndex( int newIndex )
	{
		if ( newIndex >= 6 + this.listOffset )
			this.listOffset = newIndex - 5;
		this.activeRow = newIndex;
		this.editCursor = 0;
		this.selectedIndex = -1;
		this.animFrame = 0;
	}

	/**
	 * Row where a new card of cardType can go. If any row already holds that type, -1 is returned
	 * and nothing is added. Otherwise it is the first row from 1 with -1 in column 8; row 0 is
	 * never returned.
	 */
	private int findEmptySlot( int cardType )
	{
		int index = -1;
		for ( int i = 0; i < this.cardTable.length; i++ )
			if ( this.cardTable[ i ][ 8 ] == cardType )
				return index;
		for ( index = 1; index < this.cardTable.length; index++ )
			if ( this.cardTable[ index ][ 8 ] == -1 )
				return index;
		index = -1;
		return index;
	}

	/**
	 * Checks whether the shop can upgrade to skill itemId, looking only at the first learned skill
	 * in the same slot group. 1 means that skill is exactly one tier lower and money and skill
	 * points suffice; -5 money is short; -4 no skill points; -3 already at that tier or higher; -1
	 * more than one tier lower; -2 no learned skill in the group. Money is tested before points,
	 * so -5 wins when both are short.
	 */
	private int checkSkillUpgrade( int itemId )
	{
		int slotIndex = findSlotIndex( itemId );
		int tier = getTier( itemId );
		int result = -2;
		for ( int i = 0; i < GameScreen.learnedSkills.length; i++ )
		{
			int skillSlot = findSlotIndex( GameScreen.learnedSkills[ i ] );
			if ( skillSlot != slotIndex )
				continue;
			if ( getTier( GameScreen.learnedSkills[ i ] ) == tier - 1 )
				result = game.money < itemData.getSkillPrice( itemId ) ? -5
						: GameScreen.skillPoints <= 0 ? -4 : 1;
			else if ( getTier( GameScreen.learnedSkills[ i ] ) >= tier )
				result = game.money < itemData.getSkillPrice( itemId ) ? -5
						: GameScreen.skillPoints <= 0 ? -4 : -3;
			else
				result = -1;
			break;
		}
		return result;
	}

	/**
	 * Teleporting to map 0 is free, and any other map costs 100.
	 */
	private static int teleportCost( int level )
	{
		return level == 0 ? 0 : 100;
	}

	/**
	 * Uses one item from a bag row. A stack above 1 loses one, while a single item clears the
	 * whole row to 0, id included. reduceDurability is called with the id and 1 first.
	 */
	private void consumeOne( int slot )
	{
		this.itemData.reduceDurability( inventory[ slot ][ idColumn ], 1 );
		if ( inventory[ slot ][ 0 ] > 1 )
			inventory[ slot ][ 0 ]--;
		else
			for ( int i = 0; i < inventory[ slot ].length; i++ )
				inventory[ slot ][ i ] = 0;
	}

	private void buildShortageMessage( int itemId, int[] missingMaterials )
	{
		if ( itemId == -1 )
			this.detailText = null;
		else
		{

			StringBuffer shortageText = new StringBuffer( "材料不足！&" );

			for ( int i = 0; i < missingMaterials.length; i++ )
			{
				if ( missingMaterials[ i ] != 0 )
				{
					// The id passed to getEquipName is the cost entry divided by 100, so 1203
					// gives 12.
					int materialId = this.itemData.getCostAt( itemId, i ) / 100;
					String materialName = this.itemData.getEquipName( materialId );
					int needed = missingMaterials[ i ];
					shortageText.append( materialName ).append( "  " ).append( "@4缺少|" )
							.append( needed ).append( "个&" );

					this.detailText = shortageText.toString( );
				}
			}
		}
	}

	/**
	 * Draws a worn item's icon on an 18 px dark square; empty slots draw nothing. The clip is
	 * reset to the full 320 by 240 screen either way.
	 */
	private void drawEquippedIcon( Graphics g, int x, int y, int slot )
	{
		int itemId = getEquippedItem( slot );
		int iconId = -1;
		if ( itemId != -1 )
		{
			iconId = this.itemData.getIconFrame( itemId );
		}

		if ( iconId != -1 )
		{

			g.setClip( x - 1, y - 1, 18, 18 );
			g.setColor( 0x1e292c );
			g.fillRect( x - 1, y - 1, 18, 18 );
			this.iconSheet.draw( g, x, y, iconId );
		}
		g.setClip( 0, 0, 320, 240 );
	}

	/**
	 * Draws a pop-up frame. Non-animated dialogs draw the full card on every call. Animated ones
	 * grow through steps 0 and 1 and enable input at step 2; when closing they run back down to
	 * -1, which clears dialogOpen.
	 */
	private void drawByState( Graphics g, int x, int y,
			int width, int height )
	{
		if ( !this.animatedDialog )
		{
			drawCard( g, x, y, width, height, this.list1Index );

		}
		else
		{
			switch ( this.dialogAnimStep )
			{
				case 0 :
				{
					this.cursorX = width / 3;
					this.cursorY = height / 3;
					drawPulsingCard( g, x, y, width, height );

					break;
				}
				case 1 :
				{
					this.cursorX = ( width / 3 ) << 1;
					this.cursorY = ( height / 3 ) << 1;
					drawPulsingCard( g, x, y, width, height );

					break;
				}
				case 2 :
				{
					// The first pass after closeDialog(true) drops to state 1 instead of starting
					// the animation.
					if ( !this.dialogClosing )
						this.active = true;
					else
						this.dialogAnimStep--;
					drawCard( g, x, y, width, height,
							this.list1Index );

					break;
				}
				case -1 :
				{
					this.dialogOpen = false;
					this.dialogClosing = false;

					break;

				}
			}
		}
	}

	/**
	 * With ready true, render's focus sits on the header above the card list. animFrame 0 makes
	 * render rebuild the detail text.
	 */
	private void setReady( boolean ready )
	{
		this.ready = ready;
		this.progressPct = 1;
		this.animFrame = 0;
	}

	/**
	 * Outlines a 17 px square at (x, y) in color, clipped to 18 px. The clip stays set afterwards,
	 * so later drawing must reset it.
	 */
	private static void drawBox( Graphics g, int x,
			int y, int width, int height, int color )
	{
		g.setClip( x, y, 18, 18 );
		g.setColor( color );
		g.drawRect( x, y, 17, 17 );
	}

	/**
	 * Fills a new row for item id. Stats come from itemData, and each positive one is raised by
	 * the same roll, the remainder of random(100) by 5 (for example 37 gives 2). Columns 6 to 8
	 * get -1. The count in column 0 and column 9 are left to the caller.
	 */
	private void fillEntry( int[] item, int id )
	{
		item[ idColumn ] = id;
		int factor = ResourceLoader.random( 100 ) % 5;
		item[ attackColumn ] = this.itemData.getAttack( id );
		if ( item[ attackColumn ] > 0 )
			item[ attackColumn ] += factor;

		item[ defenseColumn ] = this.itemData.getDefense( id );
		if ( item[ defenseColumn ] > 0 )
			item[ defenseColumn ] += factor;

		item[ magicColumn ] = this.itemData.getMagic( id );
		if ( item[ magicColumn ] > 0 )
			item[ magicColumn ] += factor;

		item[ lifeColumn ] = this.itemData.getLife( id );
		if ( item[ lifeColumn ] > 0 )
			item[ lifeColumn ] += factor;

		item[ enchantIdColumn ] = -1;
		item[ costColumn ] = -1;
		item[ dodgeColumn ] = -1;
	}

	/**
	 * Run when a screen closes. It drops cached text and markup so the next screen rebuilds them,
	 * then refreshes the player's limits from the current gear and attributes.
	 */
	private void resetState( )
	{
		this.descLines = null;
		this.detailText = null;
		this.altMarkupTable = null;
		this.wrappedLines = null;
		this.detailTitle = null;
		this.markupTable = null;

		StageManager.getPlayer( ).maxHitPoints = getLifeTotal( );
		StageManager.getPlayer( ).maxEnergy = getMagicTotal( );
		// The limits are recomputed first, and only then are hitPoints and energy clamped to
		// the new limits.
		if ( StageManager.getPlayer( ).hitPoints > StageManager.getPlayer( ).maxHitPoints )
			StageManager.getPlayer( ).hitPoints = StageManager.getPlayer( ).maxHitPoints;
		if ( StageManager.getPlayer( ).energy > StageManager.getPlayer( ).maxEnergy )
			StageManager.getPlayer( ).energy = StageManager.getPlayer( ).maxEnergy;
	}


    // ── Create / reset for new game ───────────────────────────────────────────
    public final void giveCheatKit() {
        if (game.cheatAllSkills == 1) {
            GameScreen.learnedSkills = new int[]{0, 2, 3, 11, 6, 12, 7, 5, 10, 8, 9};
            slotCount = 8;
        }
        game.money = 60000;
        addItem(112);
        addItem(112+12);
        addItem(112+11);
        addItem(112+7);
        itemData.setSlotTask(0, 8);
        constitutionPoints = 10000;
        strengthPoints = 2;
        wisdomPoints = 400;
        addComboCard(0);
        addComboCard(1);
        addComboCard(2);
        addComboCard(3);
        addComboCard(4);
        addComboCard(5);
        addComboCard(6);
        addComboCard(7);
        addComboCard(8);
        addComboCard(9);
        addComboCard(0);
        addComboCard(1);
        addComboCard(2);
        addComboCard(3);
        addComboCard(4);
        addComboCard(5);
        addComboCard(6);
        addComboCard(7);
        addComboCard(8);
        addComboCard(9);
        if (game.cheatMoreCombos == 1) {
            addComboCard(0);
            addComboCard(1);
            addComboCard(2);
            addComboCard(3);
            addComboCard(4);
            addComboCard(5);
            addComboCard(6);
            addComboCard(7);
            addComboCard(8);
            addComboCard(9);
        }
    }

    // ── Clear all item tables ─────────────────────────────────────────────────
    public final void clearAll() {
        for (int i = 0; i < inventory.length; i++)
            for (int j = 0; j < inventory[i].length; j++)
                inventory[i][j] = 0;
        for (int i = 0; i < this.equipment.length; i++)
            for (int j = 0; j < this.equipment[i].length; j++)
                this.equipment[i][j] = 0;
        for (int i = 0; i < this.quickSlots.length; i++)
            for (int j = 0; j < this.quickSlots[i].length; j++)
                this.quickSlots[i][j] = 0;
        for (int i = 0; i < this.cardTable.length; i++)
            for (int j = 0; j < this.cardTable[i].length; j++)
                this.cardTable[i][j] = -1;
        clearCardTable();
        resetSlotState();
    }

    // ── setupDefaults: seed starting inventory ───────────────────────────────
    public final void setupDefaults() {
        // Seeds the starting bag with five of 106, five of 109 and seven of 43. Whether copies
        // share a row depends on findFreeSlot: only equip types 4 and 5 stack, up to 9 per row.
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
        // Usable card slots go back to 2.
        this.slotCount = 2;
    }

    // ── Attack / defense / magic total computation ────────────────────────────

    public final int getLifeTotal() {
        // Only the first four equipment rows count. A positive value is added. A negative value counts
        // as its absolute value when findCompleteSet finds a row, and as 0 otherwise, so it never
        // lowers the total.
        int bonusRow = findCompleteSet();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.equipment[i][lifeColumn] > 0) ? this.equipment[i][lifeColumn] : 0;
            result += getEnchantBonus(i, 0, this.equipment[i][enchantIdColumn]);
            if (bonusRow != -1 && this.equipment[i][lifeColumn] < 0)
                result -= this.equipment[i][lifeColumn];
        }
        return result + this.constitutionPoints * 10;
    }

    /**
     * Same scheme as getLifeTotal for attack, plus 3 per strength point. Attack values 12, 8, -5
     * and 0 with strength 6 give 20 + 18 = 38, or 43 while a set is complete.
     */
    public final int getAttackTotal() {
        int bonusRow = findCompleteSet();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.equipment[i][attackColumn] > 0) ? this.equipment[i][attackColumn] : 0;
            result += getEnchantBonus(i, GameDataTable.ITEM_TYPE_ATTACK, this.equipment[i][enchantIdColumn]);
            if (bonusRow != -1 && this.equipment[i][attackColumn] < 0)
                result -= this.equipment[i][attackColumn];
        }
        return result + this.strengthPoints * 3;
    }

    /**
     * Defense adds agility times 4 through the shift by 2, so the starting agility of 1 adds 4.
     */
    public final int getDefenseTotal() {
        int bonusRow = findCompleteSet();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.equipment[i][defenseColumn] > 0) ? this.equipment[i][defenseColumn] : 0;
            result += getEnchantBonus(i, GameDataTable.ITEM_TYPE_DEFENSE, this.equipment[i][enchantIdColumn]);
            if (bonusRow != -1 && this.equipment[i][defenseColumn] < 0)
                result -= this.equipment[i][defenseColumn];
        }
        return result + (this.agilityPoints << 2);
    }

    /**
     * Magic adds 12 per wisdom point, so the starting 10 gives 120.
     */
    public final int getMagicTotal() {
        int bonusRow = findCompleteSet();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (this.equipment[i][magicColumn] > 0) ? this.equipment[i][magicColumn] : 0;
            result += getEnchantBonus(i, GameDataTable.ITEM_TYPE_MAGIC, this.equipment[i][enchantIdColumn]);
            if (bonusRow != -1 && this.equipment[i][magicColumn] < 0)
                result -= this.equipment[i][magicColumn];
        }
        return result + this.wisdomPoints * 12;
    }

    /**
     * Dodge has no attribute term. Only gear, enchantments of ITEM_TYPE_DODGE and the complete-set
     * rule count.
     */
    public final int getDodgeTotal() {
        int bonusRow = findCompleteSet();
        int result = 0;
        // The 255 to -1 rewrite is written back into equipment, so later reads see -1.
        for (int i = 0; i < 4; i++) {
            // 255 is stored for a negative byte value
            if (this.equipment[i][dodgeColumn] == 255)
                this.equipment[i][dodgeColumn] = -1;
            result += (this.equipment[i][dodgeColumn] > 0) ? this.equipment[i][dodgeColumn] : 0;
            result += getEnchantBonus(i, GameDataTable.ITEM_TYPE_DODGE, this.equipment[i][enchantIdColumn]);
            if (bonusRow != -1 && this.equipment[i][dodgeColumn] < 0)
                result -= this.equipment[i][dodgeColumn];
        }
        return result;
    }

    /**
     * Copies the first eight columns of the card in the selected equip slot into selectedData and
     * returns that array, the same one on every call. selectedSlot must be 0 or 1.
     */
    public final int[] getSelectedData() {
        if (equippedSlots[selectedSlot] != -1) {
            for (int i = 0; i < selectedData.length; i++)
                selectedData[i] = cardTable[equippedSlots[selectedSlot]][i];
            return selectedData;
        }
        return EMPTY_SLOT_DATA;
    }

    // ── Data of the other equipped card ───────────────────────────────────────
    public final int[] getSelectedPeer() {
        if (equippedSlots[selectedSlot] != -1) {
            if (selectedSlot == 0) {
                for (int i = 0; i < peerData.length; i++)
                    if (equippedSlots[1] >= 0)
                        peerData[i] = cardTable[equippedSlots[1]][i];
            } else {
                for (int i = 0; i < peerData.length; i++)
                    if (equippedSlots[0] >= 0)
                        peerData[i] = cardTable[equippedSlots[0]][i];
            }
            return peerData;
        }
        return EMPTY_SLOT_DATA;
    }

    /**
     * Zeroes the count of every bag row holding itemId and leaves ids and stats in place, so
     * getBagItem then treats those rows as empty.
     */
    public final void clearItemSlot(int itemId) {
        itemData.reduceDurability(itemId, -1);
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][idColumn] == itemId && inventory[i][0] > 0) {
                inventory[i][0] = 0;
            }
        }
    }

    /**
     * Adds one itemId to the bag, into a partial stack or a free row. fillEntry rewrites the row's
     * stats with a new roll even when a stack is joined. Returns false, with nothing changed, when
     * the bag is full.
     */
    public final boolean addItem(int itemId) {
        boolean success = false;
        int emptySlot = findFreeSlot(itemId);
        if (emptySlot != -1) {
            fillEntry(inventory[emptySlot], itemId);
            inventory[emptySlot][0] += 1;

            // groupOf gives -1 for ids outside the potion groups, and refreshCount ignores -1.
            refreshCount(groupOf(inventory[emptySlot][idColumn]));
            itemData.incrementDurability(itemId);
            success = true;
        }
        return success;
    }

    /**
     * Bag-wide total of the quick slot's id, as refreshCount or loadItemRow last stored it.
     */
    public final int getItemCount(int row) {
        return this.quickSlots[row][0];
    }

    // ── Copy an inventory row into the quick slot of its group ────────────────
    public final void loadItemRow(int slot) {
        switch (getBagItem(slot)) {
            case 106:
            case 107:
            case 108:
                System.arraycopy(inventory[slot], 1, this.quickSlots[0], 1, 9);
                this.quickSlots[0][0] = sumCountByType(this.quickSlots[0][idColumn]);
                break;
            case 109:
            case 110:
            case 111:
                System.arraycopy(inventory[slot], 1, this.quickSlots[1], 1, 9);
                this.quickSlots[1][0] = sumCountByType(this.quickSlots[1][idColumn]);
                break;
        }
    }

    /**
     * Starts the cooldown of the potion in quick slot itemSlot at getSkillValue ticks. The index
     * is the id minus the group's first id, so 108 uses entry 2, and the slot must hold an id from
     * its own group.
     */
    public final void startPotionCooldown(int itemSlot) {
        switch (itemSlot) {
            case 0:
                this.cooldowns[0][this.quickSlots[0][idColumn] - 106] = itemData.getSkillValue(this.quickSlots[0][idColumn]);
                break;
            case 1:
                this.cooldowns[1][this.quickSlots[1][idColumn] - 109] = itemData.getSkillValue(this.quickSlots[1][idColumn]);
                break;
        }
    }

    /**
     * True when the potion in quick slot itemSlot has no cooldown left. Any other slot number
     * gives false.
     */
    public final boolean isPotionReady(int itemSlot) {
        boolean result = true;
        switch (itemSlot) {
            case 0:
                if (this.cooldowns[0][this.quickSlots[0][idColumn] - 106] == 0) {
                    return result;
                }
                break;
            case 1:
                if (this.cooldowns[1][this.quickSlots[1][idColumn] - 109] == 0) {
                    return result;
                }
                break;
        }
        return false;
    }

    /**
     * Starts 30 ticks, which tickSkillCooldown counts down by one per call until 0.
     */
    public final void startSkillCooldown() {
        this.skillCooldown = 30;
    }

    public final void tickSkillCooldown() {
        if (this.skillCooldown > 0) this.skillCooldown--;
    }

    /**
     * Uses one potion from quick slot itemSlot. The slot's total drops by one, and the first bag
     * row with that id and a positive count loses one. That bag row keeps its id when it reaches
     * count 0.
     */
    public final void consumeItem(int itemSlot) {
        quickSlots[itemSlot][0]--;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][0] > 0) {
                if (inventory[i][idColumn] == this.quickSlots[itemSlot][idColumn]) {
                    inventory[i][0]--;
                    break;
                }
            }
        }
    }

    /**
     * Resets screenStep so that the next screen call runs its setup.
     */
    public final void setCategory(int categoryId) {
        screenStep = 0;
        this.categoryId = categoryId;
    }

    public final void closeMessage() {
        pendingValue = 0;
        messageShown = false;
    }

    // Called by Hero.load on every level load; no item state is reset there.
    public final void resetItems() {
    }

    // ── Move selection to the next equipped slot ──────────────────────────────
    public final void selectNextSlot() {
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
        // Ends the tutorial session in every case. The saved learnedSkills, all card rows, both
        // equip slots and slotCount are copied back only when startSession took a snapshot.
        this.tutorialActive = false;
        this.activeTutorialSteps = null;
        if (this.takeSnapshot) {
            System.arraycopy(this.savedSkills, 0, GameScreen.learnedSkills, 0, this.savedSkills.length);
            for (int i = 0; i < this.savedCardTable.length; i++)
                for (int j = 0; j < this.savedCardTable[i].length; j++)
                    this.cardTable[i][j] = this.savedCardTable[i][j];
            System.arraycopy(this.savedEquippedSlots, 0, this.equippedSlots, 0, this.savedEquippedSlots.length);
            this.slotCount = this.savedSlotCount;
            return;
        }
    }

    // ── Trigger card effects for the selected card ────────────────────────────
    public final void applyEffect(int amount) {
        // Starts a card effect from amount once the equipped card's kill count reaches a
        // threshold, but only while that effect is idle (its amount is 0); drawEffects sets it
        // back to 0 when the animation ends. Type 0 at 100 kills heals amount / 10, so 350 heals
        // 35. Type 2 gives 20 mana at 100 kills and heals 70 for 350 at 1000. Types 1 and 3 set
        // boostAmount.
        if (this.game.viewMode == 1 || selectedSlot == -1) return;
        int cardType = cardTable[equippedSlots[selectedSlot]][8];
        int kills = getSelectedKillCount();
        if (cardType == -1)
            return;

        switch (cardType) {
            case 0:
                if (kills >= 100 && this.healAmount == 0)
                    this.healAmount = amount / 10;
                break;
            case 2:
                if (kills >= 100 && this.manaAmount == 0)
                    this.manaAmount = 20;
                if (kills >= 1000 && this.healAmount == 0)
                    this.healAmount = amount / 10 << 1;
                break;
            case 1:
                if (kills >= 100 && this.boostAmount == 0)
                    this.boostAmount = 50;
                break;
            case 3:
                if (kills >= 100 && this.boostAmount == 0)
                    this.boostAmount = 10;
                if (kills >= 1000 && this.boostAmount == 0)
                    this.boostAmount = 30;
                break;
        }
    }

    public final void addComboKill() {
        if (this.game.viewMode == 1 || selectedSlot == -1 || this.equippedSlots[this.selectedSlot] == -1) {
            return;
        }
        // The step is comboKillRate / 1000 in integer division, so a rate below 1000 adds nothing.
        this.cardTable[this.equippedSlots[this.selectedSlot]][9] += GameScreen.comboKillRate / 1000;
        // The flash starts only when the count lands exactly on 10, 100 or 1000. With a step of 3,
        // the count goes from 9 to 12, and no flash starts for 10.
        if (this.cardTable[this.equippedSlots[this.selectedSlot]][9] == 10)
            startFlashTimer(6);
        else if (this.cardTable[this.equippedSlots[this.selectedSlot]][9] == 100)
            startFlashTimer(7);
        else if (this.cardTable[this.equippedSlots[this.selectedSlot]][9] == 1000)
            startFlashTimer(8);
    }

    /**
     * Re-enables each accessory in rows 4 to 7 through setItemEnabled. Rows 0 to 3 are not touched
     * here.
     */
    public final void enableAccessories() {
        for (int i = 4; i < this.equipment.length; i++) {
            if (this.equipment[i][0] != 0) {
                this.game.setItemEnabled(this.equipment[i][1], true);
            }
        }
    }

    // ── Copy the teleport levels and count the leading valid ones ─────────────
    public final void loadTeleportLevels(int[] args) {
        // `args` must be at least as long as teleportLevels. Leading non-negative entries are added to
        // teleportCount until the first negative one.
        System.arraycopy(args, 0, this.teleportLevels, 0, this.teleportLevels.length);
        for (int i = 0; i < this.teleportLevels.length; i++) {
            if (this.teleportLevels[i] >= 0) {
                teleportCount++;
            }
            if (this.teleportLevels[i] < 0) {
                break;
            }
        }
    }

    // ── Parse markup records: five numbers per '@' entry ──────────────────────
    public final int[] parseMarkup() {
        // Reads the span string that wrapTextWidth wrote. For example "@-2-0-3-0-7-" becomes {2,
        // 0, 3, 0, 7}: colour, start line, start column, end line and end column. Each '@' must
        // have been closed by a '|' or '$' so that it carries five numbers.
        String s = this.markupBuffer.toString();
        int recordCount = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '@') ++recordCount;
        }
        int[] args = new int[recordCount * 5];
        for (int i = 0; i < recordCount; i++) {
            for (int j = 0; j < 5; j++) {
                s = s.substring(s.indexOf("-") + 1, s.length());
                int index = s.indexOf("-");
                args[i * 5 + j] = Integer.parseInt(s.substring(0, index));
                s = s.substring(index, s.length());
            }
            // Drops the '@' that starts the next span.
            s = s.substring(1, s.length());
        }
        return args;
    }

    // ── Word wrap; '@x' records markup, '|' and '$' record breaks, '&' ends a line
    public final String[] wrapTextWidth(String s, Font g, int width) {
        // Splits s into lines no wider than width, removing the markup characters and recording
        // their positions in markupBuffer for parseMarkup. textWidth is left at the widest line,
        // which callers use to centre the text. A null s gives null and leaves both buffers and
        // textWidth unchanged.
        if (s != null) {
            this.wrapBuffer.delete(0, this.wrapBuffer.length());
            this.markupBuffer.delete(0, this.markupBuffer.length());
            this.textWidth = 0;
            // One wide glyph is kept back from the usable width. The glyph that first overflows
            // still ends up on the line, so a line can reach `usableWidth` plus one glyph and still fit
            // `width`. With width 200 and a 12-pixel glyph, `usableWidth` is 188 and a finished line is
            // at most about 200 wide.
            int usableWidth = width - g.stringWidth("好");
            int totalLen = s.length();
            // The array size is an estimate: total width divided by the usable width, plus one,
            // plus one per '&'. Unused entries are trimmed at the end.
            int lineCount = g.substringWidth(s, 0, totalLen) / usableWidth + 1;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '&') ++lineCount;
            }
            String[] lines = new String[lineCount];
            this.wrapBuffer.append(s);
            int index = 0;
            int lineStart = 0;
            int lineIndex = 0;
            nextLine:
            while (index <= totalLen) {
                while (true) {
                    lineEnd:
                    {
                        if (index < totalLen) {
                            // The '@' and the character after it are removed, and a span is opened
                            // with "@-", that character, the line index and the column within the
                            // line.
                            if (this.wrapBuffer.toString().charAt(index) == '@') {
                                this.markupBuffer.append("@").append("-").append(this.wrapBuffer.toString().charAt(index + 1)).append("-").append(lineIndex)
                                        .append("-").append(index - lineStart).append("-");
                                this.wrapBuffer.delete(index, index + 2);
                                totalLen = this.wrapBuffer.length();
                            }
                            // A '|' or '$' is removed and closes the open span with its line and
                            // column. index is stepped back, so the character that moved into its
                            // place is examined next.
                            if (index < totalLen && (this.wrapBuffer
                                    .toString().charAt(index) == '|' || this.wrapBuffer.toString().charAt(index) == '|' || this.wrapBuffer.toString().charAt(index) == '$')) {
                                this.markupBuffer.append(lineIndex).append("-").append(index - lineStart).append("-");
                                this.wrapBuffer.delete(index, index + 1);
                                totalLen = this.wrapBuffer.length();
                                if (index >= 0) {
                                    --index;
                                }
                            }
                            // A '&' is removed and forces a line break, so "ab&cd" gives "ab" then
                            // "cd".
                            if (index < totalLen && this.wrapBuffer.toString().charAt(index) == '&') {
                                this.wrapBuffer.delete(index, index + 1);
                                this.wrapBuffer.length();
                                ++index;
                                break lineEnd;
                            }
                        }
                        // This measures index - lineStart characters from the line start, then
                        // advances. The loop stops once that width exceeds `usableWidth` or the text
                        // runs out.
                        int lineWidth = g.substringWidth(this.wrapBuffer.toString(), lineStart, index - lineStart);
                        ++index;
                        if (lineWidth <= usableWidth && index <= totalLen) {
                            continue;
                        }
                    }
                    // The line keeps the characters up to index - 1, including the one that
                    // overflowed `usableWidth`. The glyph margin above makes room for it.
                    lines[lineIndex] = this.wrapBuffer.toString().substring(lineStart, index - 1);
                    if (this.textWidth < g.stringWidth(lines[lineIndex])) {
                        this.textWidth = g.stringWidth(lines[lineIndex]);
                    }
                    totalLen = this.wrapBuffer.length();
                    // An index past the end means the last line has been stored. Otherwise index
                    // steps back one, so the next line starts with the character that overflowed.
                    if (index > totalLen) {
                        ++lineIndex;
                        break;
                    }
                    --index;
                    ++lineIndex;
                    lineStart = index;
                    continue nextLine;
                }
                break;
            }
            // When fewer lines were used than estimated, they are copied into an array of the
            // exact size.
            if (lineIndex < lines.length) {
                String[] trimmed = new String[lineIndex];
                for (int i = 0; i < lineIndex; i++) {
                    trimmed[i] = lines[i];
                }
                return trimmed;
            }
            return lines;
        }
        return null;
    }

    // ── Word wrap at a fixed width of 260; only '&' is handled ────────────────
    public final String[] wrapTextFixed(String s, Font g, int width) {
        if (s != null) {
            this.wrapBuffer.delete(0, this.wrapBuffer.length());
            // markupBuffer is emptied and nothing is recorded in it, so a parseMarkup after this
            // call returns no spans, and '@', '|' and '$' stay in the text.
            this.markupBuffer.delete(0, this.markupBuffer.length());
            this.textWidth = 0;
            int usableWidth = 260 - g.stringWidth("好");
            int totalLen = s.length();
            int lineCount = g.substringWidth(s, 0, totalLen) / usableWidth + 1;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '&') ++lineCount;
            }
            String[] lines = new String[lineCount];
            this.wrapBuffer.append(s);
            int index = 0;
            int lineIndex = 0;
            int lineStart = 0;
            while (index <= totalLen) {
                int lineWidth;
                do {
                    if (index < totalLen && index < totalLen && this.wrapBuffer.toString().charAt(index) == '&') {
                        this.wrapBuffer.delete(index, index + 1);
                        this.wrapBuffer.length();
                        ++index;
                        break;
                    }
                    lineWidth = g.substringWidth(this.wrapBuffer.toString(), lineStart, index - lineStart);
                    ++index;
                } while (lineWidth <= usableWidth && index <= totalLen);
                lines[lineIndex] = this.wrapBuffer.toString().substring(lineStart, index - 1);
                if (this.textWidth < g.stringWidth(lines[lineIndex])) {
                    this.textWidth = g.stringWidth(lines[lineIndex]);
                }
                totalLen = this.wrapBuffer.length();
                if (index > totalLen) {
                    ++lineIndex;
                    break;
                }
                --index;
                ++lineIndex;
                lineStart = index;
            }
            if (lineIndex < lines.length) {
                String[] trimmed = new String[lineIndex];
                for (int i = 0; i < lineIndex; i++) {
                    trimmed[i] = lines[i];
                }
                return trimmed;
            }
            return lines;
        }
        return null;
    }

    // ── Enchant screen: draw and handle keys ──────────────────────────────────
    public final void drawEnchantScreen(Graphics g) {
        switch (screenStep) {
            // Step 0 resets the grid page and cursors once, then falls into step 1 on the same
            // call.
            case 0:
                this.gridPage = 0;
                this.enchantGridCursor = 0;
                this.enchantActionCursor = 0;
                screenStep++;
            case 1:
                drawFrame(g, 85, 32, 150, 180);
                if (!this.dialogOpen) {
                    this.game.uiSheet.draw(g, 88, 212 - this.game.uiSheet.getFrameHeight(27) - 3, 27);
                    this.game.uiSheet.draw(g, 235 - this.game.uiSheet.getFrameWidth(26) - 2, 212 - this.game.uiSheet.getFrameHeight(26) - 3, 26);
                }
                g.setClip(0, 0, 320, 240);
                g.setColor(ItemShopScreen.textColor);
                g.drawString("附魔装备", 160, 47, 17);
                drawMoney(g, 145, 162);
                // Grid left edge: with 5 columns, 160 - (2 << 4) - 20 = 108.
                drawBagGrid(g, 160 - ((this.gridCols / 2) << 4) - 20, 80, this.gridCols, this.gridRows, 18, 18, this.enchantGridCursor);
                paintDialog(g);
                if (this.dialogOpen) {
                    handleKeyEvent();
                    return;
                }
                // Keys 1 and 2 move one cell and keys 4 and 8 one row, always clamped to 0 to 29.
                // Confirm opens dialog 4 for a non-empty cell, and 131072 leaves the screen.
                switch (this.game.canvas.getLastKey()) {
                    case 1:
                        this.enchantGridCursor = this.enchantGridCursor - 1 < 0 ? this.enchantGridCursor : this.enchantGridCursor - 1;
                        break;
                    case 2:
                        this.enchantGridCursor = this.enchantGridCursor + 1 > 29 ? this.enchantGridCursor : this.enchantGridCursor + 1;
                        break;
                    case 4:
                        if (this.enchantGridCursor > this.gridCols - 1) {
                            this.enchantGridCursor = this.enchantGridCursor - this.gridCols < 0 ? 0 : this.enchantGridCursor - this.gridCols;
                        }
                        break;
                    case 8:
                        this.enchantGridCursor = this.enchantGridCursor + this.gridCols > 29 ? this.enchantGridCursor : this.enchantGridCursor + this.gridCols;
                        break;
                    case 16:
                    case 65536:
                        if (inventory[this.enchantGridCursor][0] > 0) {
                            open(4, false, 0);
                        }
                        break;
                    case 131072:
                        this.game.sceneManager.dialog = null;
                        StageManager.eventCode = 0;
                        closeMenu();
                        break;
                }
                // With 10 cells per page, a cursor of 10 or above shows page 1.
                if (this.enchantGridCursor >= this.gridCols * this.gridRows) {
                    this.gridPage = 1;
                } else {
                    this.gridPage = 0;
                }
                this.game.canvas.clearLastKey();
                break;
        }
    }

    // ── Heal and mana effects drawn at a world position ───────────────────────
    public final void drawEffects(Graphics g, int x, int y) {
        GameView canvas = this.game.canvas;
        // Shifting by 10 turns the fixed-point world and scroll values into pixels. The camera
        // position is then subtracted, and the effect is drawn 25 px higher.
        int cx = canvas.scrollX >> 10;
        int cy = canvas.scrollY >> 10;
        x = (x >> 10) - cx;
        y = (y >> 10) - 25 - cy;
        if (this.healAmount > 0) {
            if (this.healFrame >= this.effectSprite.getPartCount(0)) {
                this.healAmount = 0;
                this.healFrame = 0;
            } else {
                // The amount is added once, on frame 1 of the animation. Clearing healAmount at
                // the end lets applyEffect start a new heal.
                if (this.healFrame == 1) {
                    StageManager.getPlayer().hitPoints += this.healAmount;
                }
                this.effectSprite.drawFrame(g, x, y, 0, this.healFrame, 0);
                ++this.healFrame;
            }
        }
        if (this.manaAmount > 0) {
            if (this.manaFrame >= this.effectSprite.getPartCount(0)) {
                this.manaAmount = 0;
                this.manaFrame = 0;
            } else {
                // Mana is added once, on frame 1. Clearing manaAmount at the end lets the effect be
                // started again.
                if (this.manaFrame == 1) {
                    StageManager.getPlayer().energy += this.manaAmount;
                }
                this.effectSprite.drawFrame(g, x, y, 1, this.manaFrame, 0);
                ++this.manaFrame;
            }
        }
    }

    public final boolean addComboCard(int cardType) {
        boolean flag = false;
        // Stores card type cardType from Hero.comboTable in a free row with zero kills, then
        // selects that row. Returns false when findEmptySlot gives -1, because the type is already
        // held or rows 1 to 10 are full.
        int row = findEmptySlot(cardType);
        if (row != -1) {
            System.arraycopy(Hero.comboTable[cardType], 0, this.cardTable[row], 0, Hero.comboTable[cardType].length);
            this.cardTable[row][8] = cardType;
            this.cardTable[row][9] = 0;
            selectIndex(row);
            flag = true;
        }
        return flag;
    }

    // ── Raise the slot count, at most 8 ───────────────────────────────────────
    public final void addComboSlot(int effectType) {
        // Adds one card slot per call and stops at 8: 7 becomes 8, and 8 stays 8.
        this.slotCount = this.slotCount + 1 > 8 ? 8 : this.slotCount + 1;
    }

    // ── Card type of the selected slot, -1 when none ──────────────────────────
    public final int getSelectedCardType() {
        // Map view mode 1, no selected slot or an empty equip slot all give -1. Otherwise the
        // result is column 8 of the equipped row, which is -2 for the custom combo.
        return this.game.viewMode != 1 && selectedSlot != -1 && equippedSlots[selectedSlot] != -1
                ? cardTable[equippedSlots[selectedSlot]][8] == -2 ? -2 : cardTable[equippedSlots[selectedSlot]][8]
                : -1;
    }

    public final int findSlotIndex(int skillId) {
        if (skillId != -1) {
            // This gives the position one below the one questData reports, and -1 when the skill is
            // -1.
            return this.game.questData.indexOf(skillId) - 1;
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

    public final GameDataTable getDataTable() {
        return this.itemData;
    }


    /**
     * 返回界面恢复全局菜单项
     */
    private void restoreLoadoutMenu(int menu) {
        // Copies editBackup into row 0, the custom combo row. It then leaves edit mode and reopens
        // option menu `menu` at (127, 38).
        System.arraycopy(editBackup, 0, cardTable[0], 0, 8);
        setEditing(false);
        openMenu(menu, 127, 38);
    }

    /**
     * When dialogOpen is set, screens 1, 6, 7, 11 and 15 parse into altMarkupTable. All other
     * screens refresh markupTable.
     */
    private void refreshMarkup() {
        if (dialogOpen && (dialogId == 1 || dialogId == 6 || dialogId == 7 || dialogId == 11 || dialogId == 15)) {
            altMarkupTable = null;
            altMarkupTable = parseMarkup();
        } else {
            markupTable = null;
            markupTable = parseMarkup();
        }
    }

    /**
     * 展示详情
     */
    private void showSkillInfo(int skillId) {
        // For a skill, the title is its name, the footer its kill value and detailTitle its
        // description. For -1 both headers are cleared, and the text says the slot is empty, or
        // that the custom combo is being set while editing.
        if (skillId != -1) {
            this.titleBuffer.delete(0, this.titleBuffer.length());
            this.footerBuffer.delete(0, this.footerBuffer.length());
            this.titleBuffer.append(this.itemData.getSkillName(skillId));
            this.footerBuffer.append("杀戮值：").append(this.itemData.getCooldown(skillId));
            this.detailTitle = (new StringBuffer(this.itemData.getSkillDesc(skillId))).toString();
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

    private void handleEnchantActionInput() {
        // Keys for dialog 4. Confirm on entry 0 opens detail page 1. Entry 1 closes this dialog
        // and lists the item's enchantments in dialog 5, with the cursor on the first one that can
        // be applied. Entry 2 closes. Key 131072 also closes.
        switch (this.game.canvas.getLastKey()) {
            case 4:
                this.enchantActionCursor = this.enchantActionCursor - 1 < 0 ? actionMenuItems.length - 1 : this.enchantActionCursor - 1;
                break;
            case 8:
                this.enchantActionCursor = this.enchantActionCursor + 1 <= actionMenuItems.length - 1 ? this.enchantActionCursor + 1 : 0;
                break;
            case 16:
            case 65536:
                switch (this.enchantActionCursor) {
                    case 0:
                        this.open(1, false, 0);
                        break;
                    case 1:
                        closeDialog(false);
                        // enchantOptionIndex becomes the index of the first buyable entry, or -1 if there
                        // is none. A null bonus list shows message 13 instead of opening screen 5.
                        this.enchantOptions = this.itemData.getSlotBonuses(inventory[enchantGridCursor][idColumn]);
                        if (this.enchantOptions != null) {
                            this.enchantOptionIndex = -1;
                            for (int b = 0; b < this.enchantOptions.length; ++b) {
                                if ((this.enchantOptions[b] & 0xF0000) == 0x10000) {
                                    this.enchantOptionIndex = b;
                                    break;
                                }
                            }
                            this.open(5, false, 0);
                            break;
                        }
                        this.open(9, false, 13);
                        break;
                    case 2:
                        closeDialog(false);
                        break;
                    default:
                        break;
                }
                break;
            case 131072:
                closeDialog(false);
                break;
            default:
                break;
        }
        this.game.canvas.clearLastKey();
    }

    // 购买物品
    private void applyEnchant() {
        // Applies the enchantment under enchantOptionIndex to the bag row under the enchant
        // cursor. The checks run in this order: entry kind (message 33), materials (dialog 7),
        // money (16) and occupied row (14). Success writes the enchant id and power, takes the
        // money and materials, and shows message 15. Both cached texts are cleared at the end so
        // the next detail page is rebuilt.
        int option = this.enchantOptions[this.enchantOptionIndex];
        if ((0xF0000 & option) == 0x10000) {
            int enchantId = 0xFFFF & option;
            int materialCount = this.itemData.getItemGrade(enchantId);
            // 每种材料还缺少的数量
            this.missingMaterials = new int[materialCount];
            for (int k = 0; k < materialCount; ++k) {
                int costEntry = this.itemData.getCostAt(enchantId, k);
                // A cost entry is material id × 100 + amount, so 1203 asks for 3 of item 12.
                int materialId = costEntry / 100;
                int amount = costEntry - materialId * 100;
                // 目前拥有的数量
                int owned = sumCountByType(materialId);

                if (amount > owned) {
                    this.missingMaterials[k] = amount - owned;
                } else {
                    this.missingMaterials[k] = 0;
                }
            }

            // 材料不够则不允许购买
            byte materialsMissing = 0;
            for (int k = 0; k < this.missingMaterials.length; ++k) {
                if (this.missingMaterials[k] != 0) {
                    materialsMissing = 1;
                    break;
                }
            }
            // The checks run in a fixed order: money first, then an occupied target row. The
            // occupied check only applies while overwriteConfirmed is 0.
            if (materialsMissing == 0) {
                if (this.game.money < this.itemData.getItemValue(enchantId)) {
                    open(9, false, 16);

                } else if (inventory[this.enchantGridCursor][enchantIdColumn] != -1 && this.overwriteConfirmed == 0) {
                    open(9, false, 14);

                } else {
                    int slotRow = this.enchantGridCursor;
                    if (getBagItem(slotRow) != -1) {
                        inventory[slotRow][enchantIdColumn] = enchantId;
                        inventory[slotRow][enchantValueColumn] = this.itemData.getItemPower(enchantId);
                    }
                    this.game.money -= this.itemData.getItemValue(enchantId);

                    // 扣除所需材料
                    for (int k = 0; k < this.missingMaterials.length; ++k) {
                        int costEntry = this.itemData.getCostAt(enchantId, k);
                        int materialId = costEntry / 100;
                        // removeItem takes the amount from as many stacks as it needs.
                        this.removeItem(materialId, costEntry - materialId * 100);
                    }
                    open(9, false, 15);
                    this.overwriteConfirmed = 0;
                }
            } else {
                open(7, false, 0);
            }

        } else {
            open(9, false, 33);
        }
        this.descLines = null;
        this.detailText = null;
    }

    // 重置菜單位置
    private void resetMenuLayout() {
        // Layout for the sell grid: a 120 by 80 text panel with its text top at 127, the cursor on
        // cell 0, and lastCursor -1 so that the first tooltip is built.
        this.gridPage = 0;
        this.lastCursor = -1;

        this.panelHeight = 80;
        this.panelWidth = 120;
        this.textX = (320 - this.panelWidth >> 1) + 3;
        this.detailTop = this.baseY + (rowHeight + this.cellH) * 3 + 10;

        this.textScrollY = this.baseY + (rowHeight + this.cellH) * 3 + 10;
        this.detailPageCount = 0;
        this.scrollDelay = 0;
        this.scrollStep = 2;
        this.wrappedLines = null;
        this.bagCursor = 0;
        this.drawState = 0;
    }

    // 重置光標
    private void resetCursor() {
        // Restarts the detail text scroll at its top, 127 px, after the sell cursor moves.
        this.textScrollY = this.baseY + (rowHeight + this.cellH) * 3 + 10;
        this.scrollDelay = 0;
    }

    private void exitToMainMenu() {
        // Used when backing out of the shop. It clears the scene dialog and event code, then
        // leaves the page.
        this.game.sceneManager.dialog = null;
        StageManager.eventCode = 0;
        closeMenu();
        closeDialog(false);
    }

    /**
     * Unless the game opened the page, this returns to the menu unless screenState is 5. Otherwise
     * the game resumes. Both paths reset screenStep, close the dialog and reset the state first.
     */
    private void closeMenu() {
        if (!this.game.isPageOpenedByGame()) {
            this.screenStep = 0;
            closeDialog(false);
            resetState();
            if (this.game.screenState != 5) {
                this.game.returnToMenu();
            }
        } else {
            this.screenStep = 0;
            closeDialog(false);
            resetState();
            this.game.resumeGame();
        }
    }

    /**
     * 重置状态
     */
    private void resetSlotState() {
        // Marks row 0 as the custom combo (-2) with no kills.
        this.customComboRow[0] = 0;
        this.cardTable[0][8] = -2;
        this.cardTable[0][9] = 0;
    }

    private void drawQuickSlot(Graphics gfx, int x, int y, int slot) {
        // Calls refreshCount first, so the number matches the current bag totals. The frame is
        // drawn at y 113 and the icon at y 116.
        refreshCount(slot);
        int frame = this.itemData.getIconFrame(quickSlots[slot][0] > 0 ? quickSlots[slot][idColumn] : -1);
        this.game.uiSheet.draw(gfx, x, 113, 15);
        if (frame != -1) {
            iconSheet.draw(gfx, x + 3, 116, frame);
            IrisTransition.drawNumber(gfx, spriteSheet, cellWidth + x + 3, cellHeight + 113 - 3, quickSlots[slot][0], false, 20);
        }
        gfx.setClip(0, 0, 320, 240);
    }

    /**
     * Centres a cursorX x cursorY card in the given area. dialogAnimStep steps up while the card
     * opens and down while it closes.
     */
    private void drawPulsingCard(Graphics gfx, int x, int y, int w, int h) {
        cardX = (w >> 1) + x - (cursorX >> 1);
        cardY = (h >> 1) + y - (cursorY >> 1);
        drawCard(gfx, cardX, cardY, cursorX, cursorY, -1);
        if (!dialogClosing) {
            dialogAnimStep++;
        } else {
            dialogAnimStep--;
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
            System.arraycopy(this.cardTable[activeRow], 0, this.editBackup, 0, 8);
            this.editCursor = 0;
            this.firstVisibleSlot = 0;
            this.selectedIndex = 0;
        } else {
            // 退出则重置描点状态
            this.editCursor = 0;
            this.firstVisibleSlot = 0;
            this.selectedIndex = -1;
        }
    }

    /**
     * 前一个有效选项
     */
    private void prevVisibleItem(int[] visible) {
        // Moves itemMenuCursor back to the previous entry that visible does not mark -1, wrapping
        // from 0 to the last entry.
        --this.itemMenuCursor;
        if (this.itemMenuCursor < 0) {
            this.itemMenuCursor = mainMenuItems.length - 1;
        }

        while (visible[this.itemMenuCursor] == -1) {
            --this.itemMenuCursor;
            if (this.itemMenuCursor < 0) {
                this.itemMenuCursor = mainMenuItems.length - 1;
            }
        }
    }

    /**
     * Column 9 of the equipped card. Map view mode 1 or no selected slot gives 0.
     */
    private int getSelectedKillCount() {
        int value = 0;
        if (this.game.viewMode != 1 && this.selectedSlot != -1) {
            value = this.cardTable[this.equippedSlots[this.selectedSlot]][9];
        }

        return value;
    }

    private void handleTeleportInput() {
        // Keys for the teleport question in step 2. Confirm with enough money closes the page,
        // applies the purchase for the chosen map and clears the list. With too little money it
        // returns to step 1 and shows message 16.
        switch (this.game.canvas.getLastKey()) {
            case 16:
            case 65536:
                // The price is checked before the dialog is closed. Score is deducted while
                // teleportLevels[teleportCursor] still holds the bought entry, so the clearing loop must
                // stay after it.
                if (this.game.money >= teleportCost(teleportLevels[teleportCursor])) {
                    this.game.sceneManager.dialog = null;
                    StageManager.eventCode = 0;
                    closeMenu();
                    GameScreen.teleportLevel = teleportLevels[teleportCursor];
                    this.game.applyPurchase();
                    this.game.money -= teleportCost(teleportLevels[teleportCursor]);
                    for (int k = 0; k < teleportLevels.length; k++) {
                        teleportLevels[k] = 0;
                    }
                    shopScroll = 0;
                    teleportCursor = teleportCount = 0;
                    break;
                }
                screenStep = 1;
                open(9, false, 16);
                break;
            case 131072:
                // Key 131072 only sets screenStep to 1 and leaves the shop open.
                screenStep = 1;
                break;
            default:
                break;
        }
        this.game.canvas.clearLastKey();
    }

    private void handleOptionMenuInput() {
        // Keys 4 and 8 move menuCursor, clamped at both ends without wrapping. A failed script
        // step on confirm or back shows the hint and returns with the menu still open. Any other
        // confirm or back closes the menu.
        switch (this.game.canvas.getLastKey()) {
            case 4:
                menuCursor = menuCursor - 1 >= 0 ? menuCursor - 1 : 0;
                break;
            case 8:
                menuCursor = menuCursor + 1 >= menuOptions[currentMenu].length ? menuCursor : menuCursor + 1;
                break;
            case 16:
                switch (currentMenu) {
                    case 0:
                        if (advanceStep()) {
                            switch (menuCursor) {
                                case 0:
                                    // Equipping a card writes the active row into equip slot 0 or
                                    // 1. The same row can end up in both slots.
                                    equippedSlots[0] = activeRow;
                                    break;
                                case 1:
                                    equippedSlots[1] = activeRow;
                                    break;
                                case 2:
                                    optionMenuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(hintMessages[currentHintIndex()], 200);
                        this.game.canvas.clearLastKey();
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
                                    // Clear wipes the eight slots of the active row and resets the
                                    // kill count of row 0.
                                    for (int k = 0; k < 8; k++) {
                                        cardTable[activeRow][k] = -1;
                                    }
                                    cardTable[0][9] = 0;
                                    animFrame = 0;
                                    break;
                                case 4:
                                    optionMenuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(hintMessages[currentHintIndex()], 200);
                        this.game.canvas.clearLastKey();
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
                                        // Shifts slots editCursor to slotCount - 2 right by one and
                                        // drops the last slot. With slotCount 8 and editCursor 2,
                                        // five entries move from index 2 to index 3, and index 2
                                        // becomes -1.
                                        System.arraycopy(cardTable[activeRow], editCursor, cardTable[activeRow], editCursor + 1, slotCount - 1 - editCursor);
                                        cardTable[activeRow][editCursor] = -1;
                                        break;
                                    }
                                    editMode = 0;
                                    open(9, false, 10);
                                    break;
                                case 2:
                                    // Delete closes the gap with removeEntry and goes back to
                                    // cursor mode.
                                    removeEntry(editCursor);
                                    editMode = 0;
                                    break;
                                case 3:
                                    // Position 3 of menu 2 is label 2, leave, which tries to store
                                    // the edited combo.
                                    tryActivateCombo();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(hintMessages[currentHintIndex()], 200);
                        this.game.canvas.clearLastKey();
                        return;
                    default:
                        break;
                }
                optionMenuOpen = false;
                break;
            case 131072:
                if (advanceStep()) {
                    optionMenuOpen = false;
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
        this.game.canvas.clearLastKey();
    }

    private void tryActivateCombo() {
        // Looks for a combo in Hero.comboTable whose entries, compared as slot indexes, match row
        // 0 from the start, with the match ending where row 0 next holds -1 or at slot 7. A match
        // is stored as a new card of that type, and message 6 names it. If nothing is stored, a
        // changed row asks to save with message 26, and an unchanged row leaves edit mode.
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
                // A mismatch, or running past the end of the combo row, moves on to the next combo
                // row.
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
        // For [a, -1, -1, ...] this returns 2, so the edit cursor may sit on the first empty slot
        // but go no further. It returns slotCount when fewer than two slots are empty.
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
        // Keys for picking a skill from the strip while editMode is 2 or 3. Keys 1 and 2 move
        // selectedIndex, confirm puts the skill into the slot at editCursor, and back returns to
        // cursor mode.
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
                // is filled. GameScreen.learnedSkills must therefore hold at least firstVisibleSlot +
                // 8 entries.
                if (selectedIndex + 1 < GameScreen.learnedSkills.length && (GameScreen.learnedSkills[firstVisibleSlot + 7] != -1 || selectedIndex < firstVisibleSlot + 7)) {
                    selectedIndex++;
                    if (selectedIndex <= GameScreen.learnedSkills.length) {
                        animFrame = 0;
                    }
                    if (selectedIndex > firstVisibleSlot + 7) {
                        if (GameScreen.learnedSkills[selectedIndex] == -1) {
                            selectedIndex--;
                            break;
                        }
                        firstVisibleSlot = selectedIndex - 7;
                    }
                }
                break;
            case 16:
                // Mode 2 overwrites the slot at editCursor with the picked entry.
                if (editMode == 2) {
                    if (advanceStep()) {
                        if (!cannotAfford(selectedIndex)) {
                            if (GameScreen.learnedSkills[selectedIndex] != -1) {
                                cardTable[activeRow][this.editCursor] = GameScreen.learnedSkills[selectedIndex];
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
                if (editMode == 3) {
                    if (GameScreen.learnedSkills[selectedIndex] != -1) {
                        int picked = GameScreen.learnedSkills[selectedIndex];
                        int slot = this.editCursor;
                        int result;
                        // Mode 3 fills only the empty slot that insert made, and only while the
                        // row's total kill value, new skill included, stays at or below 40. A
                        // total of 35 plus 6 is refused with message 10.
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
                    if (editMode == 3) {
                        // Backing out of mode 3 undoes the insert: the later slots shift left and
                        // the last one is emptied.
                        System.arraycopy(cardTable[activeRow], this.editCursor + 1, cardTable[activeRow], this.editCursor, slotCount - 1 - this.editCursor);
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
        // Compares the active row with editBackup over the backup's length. Any difference counts
        // as a change.
        boolean changed = false;
        for (int k = 0; k < editBackup.length; k++) {
            if (editBackup[k] != cardTable[activeRow][k]) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * Which script positions are highlighted depends on tutorialMode: positions 7 and 30 when it is
     * 1, otherwise 7, 16 and 25.
     */
    private boolean isHighlightStep() {
        boolean highlight = false;
        if (this.tutorialMode == 1) {
            if (this.scriptPos == 7 || this.scriptPos == 30) {
                highlight = true;
            }
        } else if (this.scriptPos == 7 || this.scriptPos == 16 || this.scriptPos == 25) {
            highlight = true;
        }

        return highlight;
    }

    private boolean isFirstStep() {
        // True at script position 1, where render lets list moves through even when the step's
        // condition fails.
        return this.scriptPos == 1;
    }

    /**
     * While a guided script runs (tutorialActive), each confirmed action must satisfy the current step's
     * condition. A pass advances scriptPos by scriptStep, and moving past the table's end restores
     * the snapshot. Outside a script this always returns true.
     */
    private boolean advanceStep() {
        boolean passed = true;
        if (this.tutorialActive) {
            passed = this.checkCondition(this.getScriptParam(this.scriptPos, 0), this.getScriptParam(this.scriptPos, 1));
            if (passed) {
                this.scriptPos += this.scriptStep;
                if (this.scriptPos >= this.activeTutorialSteps.length) {
                    this.restoreSnapshot();
                }
            }
        }

        return passed;
    }

    private int currentHintIndex() {
        return this.activeTutorialSteps[this.scriptPos].length > 2 ? this.activeTutorialSteps[this.scriptPos][2] : 9;
    }

    /**
     * 绘制菜单列表
     */
    private void drawMenuList(Graphics gfx, int x, int y) {
        gfx.setClip(0, 0, 320, 240);
        // Rows are skipped where the mask for this slot type hides them, so the drawn order
        // matches the cursor steps in handleKeyEvent.
        int slotType = this.itemData.getSlotType(getBagItem(this.bagCursor));
        int row = 0;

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

            if (item != this.itemMenuCursor) {
                gfx.setColor(4058508);
            } else {
                gfx.setColor(16702057);
            }

            gfx.drawString(mainMenuItems[item], x, (GameView.fontHeight + 3) * row + y, 17);
            ++row;
        }
    }

    private void drawPanel(Graphics gfx, int x, int y, int w, int h) {
        // Fills the rectangle with a dark colour and draws the frame border around it. The clip is
        // reset to the full screen first.
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(1976620);
        gfx.fillRect(x, y, w, h);
        drawFrameBorder(gfx, x, y, w, h);
    }

    /**
     * 下一个有效选项
     */
    private void nextVisibleItem(int[] visible) {
        // Moves itemMenuCursor on to the next entry that visible does not mark -1, wrapping from
        // the last entry to 0.
        ++this.itemMenuCursor;
        if (this.itemMenuCursor > mainMenuItems.length - 1) {
            this.itemMenuCursor = 0;
        }

        while (visible[this.itemMenuCursor] == -1) {
            ++this.itemMenuCursor;
            if (this.itemMenuCursor > mainMenuItems.length - 1) {
                this.itemMenuCursor = 0;
            }
        }
    }

    private void drawAttributePanel(Graphics gfx, int x, int y) {
        // Lists enchantActions with the entry under enchantCursor highlighted.
        gfx.setClip(0, 0, 320, 240);

        for (int row = 0; row < enchantActions.length; ++row) {
            if (row != this.enchantCursor) {
                gfx.setColor(4058508);
            } else {
                gfx.setColor(16702057);
            }

            gfx.drawString(enchantActions[row], x, (GameView.fontHeight + 3) * row + y, 17);
        }
    }

    private void drawFrameBorder(Graphics gfx, int x, int y, int w, int h) {
        // Draws two-pixel edges, the outer in one colour and the inner in black, stopping short of
        // the corners by frame 10's size. Frame 10 is then drawn at each corner with a different
        // transform value.
        SpriteBase uiSheet = game.uiSheet;
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(9298427);
        gfx.drawLine(x, uiSheet.getFrameHeight(10) + y, x, y + h - uiSheet.getFrameHeight(10));
        gfx.drawLine(x + w - 1, uiSheet.getFrameHeight(10) + y, x + w - 1, y + h - uiSheet.getFrameHeight(10));
        gfx.drawLine(uiSheet.getFrameWidth(10) + x, y, x + w - uiSheet.getFrameWidth(10), y);
        gfx.drawLine(uiSheet.getFrameWidth(10) + x, y + h - 1, x + w - uiSheet.getFrameWidth(10), y + h - 1);
        gfx.setColor(0);
        gfx.drawLine(x + 1, uiSheet.getFrameHeight(10) + y, x + 1, y + h - uiSheet.getFrameHeight(10));
        gfx.drawLine(x + w - 2, uiSheet.getFrameHeight(10) + y, x + w - 2, y + h - uiSheet.getFrameHeight(10));
        gfx.drawLine(uiSheet.getFrameWidth(10) + x, y + 1, x + w - uiSheet.getFrameWidth(10), y + 1);
        gfx.drawLine(uiSheet.getFrameWidth(10) + x, y + h - 2, x + w - uiSheet.getFrameWidth(10), y + h - 2);
        // 四个角
        uiSheet.draw(gfx, x, y, 10);
        uiSheet.draw(gfx, x + w, y, -2147483638);
        uiSheet.draw(gfx, x, y + h, 1073741834);
        uiSheet.draw(gfx, x + w, y + h, -1073741814);
    }

    private void drawMoney(Graphics gfx, int x, int y) {
        // Money icon centred on x, with the digits starting 47 px to its right.
        spriteSheet.draw(gfx, x - spriteSheet.getFrameWidth(35) / 2, y, 35);
        IrisTransition.drawNumber(gfx, spriteSheet, x + 45 + 2, y + 2, game.money, false, 10);
    }

    private void drawConfirmFrame(Graphics gfx, int x, int y, int w, int h) {
        // The frame is 5 px taller than h, and the two button icons are moved down 4 px to match.
        drawFrame(gfx, x, y, w, h + 5);
        game.uiSheet.draw(gfx, x + 3, y + h - game.uiSheet.getFrameHeight(27) - 3 + 4, 27);
        game.uiSheet.draw(gfx, x + w - game.uiSheet.getFrameWidth(26) - 2, y + h - game.uiSheet.getFrameHeight(26) - 3 + 4, 26);
    }

    private void drawMoneyAligned(Graphics gfx, int x, int y) {
        // Goods mode places the icon left of x. Other modes place it at x and push the digits
        // right by frame 41's width.
        if (shopMode == 0) {
            spriteSheet.draw(gfx, x - spriteSheet.getFrameWidth(35), y, 35);
            IrisTransition.drawNumber(gfx, spriteSheet, x + 40, y + 1, game.money, false, 10);
        } else {
            spriteSheet.draw(gfx, x, y, 35);
            IrisTransition.drawNumber(gfx, spriteSheet, spriteSheet.getFrameWidth(41) + x + 40, y + 1, game.money, false, 10);
        }
    }

    private void drawDetailMenu(Graphics gfx, int x, int y, int w, int h) {
        gfx.setClip(0, 0, 320, 240);
        drawFrame(gfx, x, 30, w, 180);
        gfx.setClip(0, 0, 320, 240);
        for (int row = 0; row < detailActions.length; row++) {
            if (row != taskActionCursor) {
                gfx.setColor(4058508);
            } else {
                gfx.setColor(16702057);
            }
            // Anchor 17 draws each label by its top centre. The two rows sit at 120 - (fontHeight
            // + 3) and at 120.
            gfx.drawString(detailActions[row], (w >> 1) + x, (row - 1) * (GameView.fontHeight + 3) + 120, 17);
        }
        game.uiSheet.draw(gfx, x + 3, 210 - game.uiSheet.getFrameHeight(27) - 3, 27);
        game.uiSheet.draw(gfx, x + w - game.uiSheet.getFrameWidth(26) - 2, 210 - game.uiSheet.getFrameHeight(26) - 3, 26);
    }

    /**
     * Gives the stored enchantment value of equipment[slot] only when the enchantment is of
     * statType. An empty id (-1) gives 0.
     */
    private int getEnchantBonus(int slot, int statType, int enchantId) {
        return enchantId != -1 && this.itemData.getItemTier(enchantId) == statType ? this.equipment[slot][enchantValueColumn] : 0;
    }

    private void drawDescLines(Graphics gfx, int x, int y, int w, int h) {
        // Draws the teleport question box at fixed positions, with the lines centred using
        // textWidth from the last wrap.
        drawCard(gfx, 110, 40, 100, 125, 2);
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(textColor);
        for (int line = 0; line < descLines.length; line++) {
            gfx.drawString(descLines[line], (320 - textWidth) / 2, GameView.fontHeight * line + 60, 0);
        }
    }

    /**
     * 打开子界面
     */
    private void openMenu(int menu, int x, int y) {
        this.currentMenu = menu;
        this.optionMenuOpen = true;
        this.optionMenuX = x;
        this.optionMenuY = y;
        this.menuCursor = 0;
    }


    /**
     * Handles keys for the current sub-menu, and only while the screen is active. Key code 4 steps
     * back, 8 steps forward, 16 and 65536 confirm, and 131072 backs out. Every branch except the
     * popup timer calls resetKeys, so each press is handled once.
     */
    private void handleKeyEvent() {
        if (active) {
            // Each case serves the dialog named by dialogId. The key is read once, and resetKeys
            // clears it at the end of the case.
            switch (dialogId) {
                case 0:
                    {
                        int keys = game.canvas.getLastKey();
                        // The slot type of the selected bag item picks which mask limits the
                        // cursor, the same choice drawMenuList makes.
                        int slotType = itemData.getSlotType(getBagItem(this.bagCursor));
                        mainKeys: switch (keys) {
                            case 4:
                                if (slotType != 24 && slotType != 25) {
                                    if (slotType == 26) {
                                        prevVisibleItem(secondarySlotCodes);
                                        break;
                                    }
                                    if (slotType == 28) {
                                        prevVisibleItem(itemEnabled);
                                        break;
                                    }
                                    itemMenuCursor = itemMenuCursor - 1 < 0 ? mainMenuItems.length - 1 : itemMenuCursor - 1;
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
                                    // Moving forward past the last entry wraps to 0. For example, with
                                    // 5 entries, index 4 goes to 0.
                                    itemMenuCursor = itemMenuCursor + 1 <= mainMenuItems.length - 1 ? itemMenuCursor + 1 : 0;
                                    break;
                                }
                                nextVisibleItem(equipEnabled);
                                break;
                            case 16:
                            case 65536:
                                switch (itemMenuCursor) {
                                    case 0:
                                        open(1, false, 0);
                                        break mainKeys;
                                    case 1:
                                        {
                                            // Equipping needs Hero.getLevel() + 1 to reach the
                                            // item's level requirement, or message 27 is shown.
                                            int requiredLevel = itemData.getLevelValue(getBagItem(this.bagCursor));
                                            if (Hero.getLevel() + 1 < requiredLevel) {
                                                open(9, false, 27);
                                                break mainKeys;
                                            }
                                            int selected = this.bagCursor;
                                            int itemId = getBagItem(selected);
                                            // Equip types 0 to 3 go to equipment rows 0 to 3. Type
                                            // 6 takes the first accessory row with count 0, or row
                                            // 4 when all four are filled. Any other type gives -1
                                            // and message 0.
                                            int slot = itemData.getEquipType(itemId);
                                            // 按装备类型找目标格，类型6取第一个空的附加格
                                            slotSearch: switch (slot) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                    break;
                                                case 6:
                                                    for (slot = 4; slot < equipment.length; slot++) {
                                                        if (equipment[slot][0] == 0) {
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
                                                // An empty target takes a copy of the item, and one
                                                // is used up from the bag. A filled target swaps
                                                // with the bag entry: the old effects and set piece
                                                // are removed and the new ones added, and the bag
                                                // row receives the old item's columns while keeping
                                                // its own count.
                                                if (equipment[slot][0] != 1) {
                                                    System.arraycopy(inventory[selected], 1, equipment[slot], 1, 9);
                                                    game.applyItemEffect(itemId, true);
                                                    addSetPiece(itemId);
                                                    consumeOne(selected);
                                                } else {
                                                    // 已占用：与库存中的道具交换
                                                    int[] saved = new int[10];
                                                    System.arraycopy(inventory[selected], 0, saved, 0, 10);
                                                    game.applyItemEffect(getEquippedItem(slot), false);
                                                    removeSetPiece(getEquippedItem(slot));
                                                    game.applyItemEffect(itemId, true);
                                                    addSetPiece(itemId);
                                                    System.arraycopy(equipment[slot], 1, inventory[selected], 1, 9);
                                                    System.arraycopy(saved, 1, equipment[slot], 1, 9);
                                                }
                                                // Column 0 is set to 1, which is what makes
                                                // getEquippedItem see the row as worn.
                                                equipment[slot][0] = 1;
                                                equipped = 1;
                                            } else {
                                                equipped = 0;
                                            }
                                            if (equipped != 0) {
                                                // A plain break leaves only the inner switch, so a
                                                // successful equip still reaches closeDialog(true)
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
                                // Reached after a successful equip or after choosing entry 4, and
                                // the menu closes with the animation.
                                closeDialog(true);
                                break;
                            case 131072:
                                closeDialog(true);
                                break;
                            default:
                                break;
                        }
                        game.canvas.resetKeys();
                        break;
                    }
                case 1:
                case 6:
                case 7:
                    switch (game.canvas.getLastKey()) {
                        case 4:
                            // Keys 4 and 8 page the text by listScrollStep lines without passing
                            // the last line. With 5 lines per page and 12 lines, pageIndex goes 0,
                            // 5 and 10, and stays at 10.
                            pageIndex = pageIndex - listScrollStep >= 0 ? pageIndex - listScrollStep : 0;
                            break;
                        case 8:
                            pageIndex = pageIndex + listScrollStep > descLines.length - 1 ? pageIndex : pageIndex + listScrollStep;
                            break;
                        // Confirm applies the enchantment on dialog 6, closes dialog 7, and on
                        // dialog 1 goes back the same way as key 131072.
                        case 16:
                            if (dialogId == 6) {
                                applyEnchant();
                                descLines = null;
                                detailText = null;
                                break;
                            }
                            if (dialogId == 7) {
                                closeDialog(false);
                                descLines = null;
                                detailText = null;
                                break;
                            }
                            if (dialogId == 1) {
                                goBack();
                            }
                            break;
                        case 131072:
                            goBack();
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                // Dialog 2, the menu for a worn item, whose cursor wraps at both ends.
                case 2:
                    switch (game.canvas.getLastKey()) {
                        case 4:
                            equippedMenuCursor = equippedMenuCursor - 1 < 0 ? menuItems.length - 1 : equippedMenuCursor - 1;
                            break;
                        case 8:
                            equippedMenuCursor = equippedMenuCursor + 1 <= menuItems.length - 1 ? equippedMenuCursor + 1 : 0;
                            break;
                        case 16:
                        case 65536:
                            switch (equippedMenuCursor) {
                                case 0:
                                    open(1, false, 0);
                                    break;
                                case 1:
                                    // If transferItem fails, the menu stays open and message 5 is
                                    // shown.
                                    if (transferItem(equipCursor)) {
                                        closeDialog(true);
                                        resetSelection();
                                        break;
                                    }
                                    open(9, false, 5);
                                    break;
                                case 2:
                                    closeDialog(true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 131072:
                            closeDialog(true);
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                case 3:
                    actionKeys: switch (game.canvas.getLastKey()) {
                        case 4:
                            actionMenuCursor = actionMenuCursor - 1 < 0 ? actionMenuItems.length - 1 : actionMenuCursor - 1;
                            break;
                        case 8:
                            actionMenuCursor = actionMenuCursor + 1 <= actionMenuItems.length - 1 ? actionMenuCursor + 1 : 0;
                            break;
                        case 16:
                        case 65536:
                            switch (actionMenuCursor) {
                                case 0:
                                    open(1, false, 0);
                                    break actionKeys;
                                // Entry 1 assigns this item to its quick slot, and then the menu
                                // closes.
                                case 1:
                                    loadItemRow(this.bagCursor);
                                    break;
                                case 2:
                                    open(9, false, 3);
                                    break actionKeys;
                                case 3:
                                    break;
                                default:
                                    break actionKeys;
                            }
                            closeDialog(true);
                            break;
                        case 131072:
                            closeDialog(true);
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                case 4:
                    handleEnchantActionInput();
                    break;
                // Dialog 5, the enchantment list. Confirm opens dialog 6 with the effect text.
                case 5:
                    switch (game.canvas.getLastKey()) {
                        case 4:
                            // An enchantOptionIndex of -1 turns off up/down movement in this list.
                            if (enchantOptionIndex != -1) {
                                enchantOptionIndex = enchantOptionIndex - 1 < 0 ? enchantOptions.length - 1 : enchantOptionIndex - 1;
                            }
                            break;
                        case 8:
                            if (enchantOptionIndex != -1) {
                                enchantOptionIndex = enchantOptionIndex + 1 < enchantOptions.length ? enchantOptionIndex + 1 : 0;
                            }
                            break;
                        case 16:
                        case 65536:
                            open(6, false, 0);
                            break;
                        case 131072:
                            closeDialog(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                // Dialog 8 picks how many of a stack to sell. Confirm opens the sell confirmation,
                // page 17.
                case 8:
                    switch (game.canvas.getLastKey()) {
                        case 4:
                            // sellQuantity cycles through 1..sellQuantityMax. For example, with
                            // sellQuantityMax 3, code 4 moves 3 to 1 and code 8 moves 1 to 3.
                            if (this.sellQuantity < sellQuantityMax) {
                                this.sellQuantity++;
                                break;
                            }
                            this.sellQuantity = 1;
                            break;
                        case 8:
                            if (this.sellQuantity > 1) {
                                this.sellQuantity--;
                                break;
                            }
                            this.sellQuantity = sellQuantityMax;
                            break;
                        case 16:
                        case 65536:
                            // Page 17 opens only for a row whose id column is non-negative, but
                            // sellTextWrapped is cleared either way.
                            if (inventory[this.currentSlot][idColumn] >= 0) {
                                open(17, false, 0);
                            }
                            sellTextWrapped = 0;
                            break;
                        case 131072:
                            actionDone = 0;
                            closeDialog(false);
                            sellTextWrapped = 0;
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                case 9:
                    {
                        int keys = game.canvas.getLastKey();
                        switch (keys) {
                            case 16:
                            case 65536:
                                // The answer to confirm depends on the message shown. Errors about
                                // the selected item return to its menu, questions carry out their
                                // action, and plain notices close only on key 16.
                                switch (messageIndex) {
                                    case 0:
                                    case 2:
                                    case 4:
                                    case 27:
                                        if (this.bagCursor != -1) {
                                            if (itemData.getEquipType(getBagItem(this.bagCursor)) == 5) {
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
                                            // Decomposing: a getCraftResult of 0 means the item
                                            // cannot be taken apart (message 2). Otherwise one is
                                            // used up, the result is added, and message 6 shows
                                            // its name.
                                            int newItem = itemData.getCraftResult(getBagItem(this.bagCursor));
                                            if (newItem != 0) {
                                                consumeOne(this.bagCursor);
                                                resetSelection();
                                                addItem(newItem);
                                                String text = new StringBuffer().append("获得 ").append(itemData.getEquipName(newItem))
                                                        .toString();
                                                messages[6] = text;
                                                open(9, false, 6);
                                                break;
                                            }
                                            open(9, false, 2);
                                            break;
                                        }
                                    case 3:
                                        if (this.bagCursor != -1) {
                                            // Discarding equip type 6 is refused with message 4.
                                            // Otherwise one item is used up.
                                            if (itemData.getEquipType(getBagItem(this.bagCursor)) == 6) {
                                                open(9, false, 4);
                                                break;
                                            }
                                            consumeOne(this.bagCursor);
                                            resetSelection();
                                        }
                                        closeDialog(false);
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
                                        if (keys == 16) {
                                            closeDialog(false);
                                            actionDone = 0;
                                        }
                                        break;
                                    case 6:
                                        closeDialog(false);
                                        // On levels 19 and 14, closing message 6 also restores row
                                        // 0 from the backup and reopens option menu 0.
                                        if (GameScreen.currentLevel == 19 || GameScreen.currentLevel == 14) {
                                            restoreLoadoutMenu(0);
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
                                        if (keys == 16) {
                                            closeDialog(false);
                                        }
                                        break;
                                    case 8:
                                        {
                                            removeEntry(editCursor);
                                            closeDialog(false);
                                            break;
                                        }
                                    case 14:
                                        applyEnchant();
                                        overwriteConfirmed = 1;
                                        break;
                                    case 26:
                                    case 28:
                                        // When the requirements are not met, the hint shown is
                                        // picked by currentHintIndex. It must return a
                                        // valid index into hintMessages.
                                        if (advanceStep()) {
                                            closeDialog(false);
                                            setEditing(false);
                                            openMenu(1, 127, 38);
                                            cardTable[0][9] = 0;
                                            resultFlag = 0;
                                            break;
                                        }
                                        showMessage(hintMessages[currentHintIndex()], 200);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Key 131072 mostly closes the message. Message 26 checks the script
                            // step first and then restores the row, and messages not listed return
                            // to the item's menu.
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
                                        closeDialog(false);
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
                                        closeDialog(false);
                                        break;
                                    case 8:
                                    case 21:
                                        closeDialog(false);
                                        break;
                                    case 14:
                                        closeDialog(false);
                                        descLines = null;
                                        detailText = null;
                                        break;
                                    case 26:
                                        if (advanceStep()) {
                                            closeDialog(false);
                                            restoreLoadoutMenu(1);
                                            break;
                                        }
                                        showMessage(hintMessages[currentHintIndex()], 200);
                                        break;
                                    case 28:
                                        closeDialog(false);
                                        break;
                                    default:
                                        if (this.bagCursor != -1) {
                                            if (itemData.getEquipType(getBagItem(this.bagCursor)) == 5) {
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
                        game.canvas.resetKeys();
                        break;
                    }
                // Keys 4 and 8 switch between the two choices, and back leaves the shop.
                case 10:
                    switch (game.canvas.getLastKey()) {
                        case 4:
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
                            closeDialog(false);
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
                    game.canvas.resetKeys();
                    break;
                // Dialogs 11 (buy) and 17 (sell) share this confirm handling.
                case 11:
                case 17:
                    switch (game.canvas.getLastKey()) {
                        case 16:
                        case 65536:
                            // A nonzero shopMode means the list shows skills, and confirming
                            // upgrades the skill instead of trading.
                            if (shopMode == 0) {
                                // Any confirmSelection other than 1 sells the item at currentSlot.
                                // A value of 1 buys from shopGoods.
                                if (confirmSelection != 1) {
                                    // 出售
                                    game.money += itemData.getSlotValue(getBagItem(this.currentSlot)) * this.sellQuantity / 10;
                                    open(9, false, 29);
                                    // A stack above 1 loses sellQuantity items, and a single item
                                    // clears its row. With a stack of 5 and a quantity of 5, the
                                    // count becomes 0 and the row keeps its id.
                                    int slot = this.currentSlot;
                                    int amount = this.sellQuantity;
                                    itemData.reduceDurability(inventory[slot][idColumn], 1);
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
                                } else if (game.money >= itemData.getSlotValue(shopGoods[this.currentSlot][1]) * buyQuantity) {
                                    // 购买：先计算库存剩余容量
                                    int itemId = shopGoods[this.currentSlot][1];
                                    int space;
                                    // Only equip types 4 and 5 add the free room in existing
                                    // stacks of the same item. A stack holds up to 9, so each
                                    // stack with a count from 1 to 8 adds 9 minus getBagCount for
                                    // that row.
                                    if (itemData.getEquipType(itemId) == 4 || itemData.getEquipType(itemId) == 5) {
                                        space = 0;
                                        for (int row = 0; row < inventory.length; row++) {
                                            if (inventory[row][idColumn] == itemId && inventory[row][0] > 0 && inventory[row][0] < 9) {
                                                space += 9;
                                                space -= getBagCount(row);
                                            }
                                        }
                                    } else {
                                        space = 0;
                                    }
                                    // Every row with count 0 adds 9 for any item type. For
                                    // example, a stack where getBagCount is 6 plus two empty rows
                                    // gives 3 + 18 = 21 units of room.
                                    for (int row = 0; row < inventory.length; row++) {
                                        if (inventory[row][0] == 0) {
                                            space += 9;
                                        }
                                    }
                                    // The room check runs before any money is taken, so a purchase
                                    // that doesn't fit leaves the money unchanged and shows
                                    // message 34.
                                    if (space < buyQuantity) {
                                        open(9, false, 34);
                                    } else {
                                        // Money is taken for the whole quantity, then addItem runs
                                        // once per unit.
                                        game.money -= itemData.getSlotValue(shopGoods[this.currentSlot][1]) * buyQuantity;
                                        for (int unit = 0; unit < buyQuantity; unit++) {
                                            addItem(shopGoods[this.currentSlot][1]);
                                        }
                                        open(9, false, 17);
                                    }
                                } else {
                                    open(9, false, 16);
                                }
                            } else {
                                int skill = shopGoods[this.currentSlot][1];
                                // Only results -5 and 1 act. The other results leave this dialog
                                // open.
                                switch (checkSkillUpgrade(skill)) {
                                    case -5:
                                        open(9, false, 16);
                                        break;
                                    case 1:
                                        {
                                            // An upgrade costs one from skillPoints plus
                                            // getSkillPrice in money, which are the costs that
                                            // buildRequirementText shows.
                                            GameScreen.skillPoints--;
                                            game.money -= itemData.getSkillPrice(skill);
                                            int group = findSlotIndex(skill);
                                            // The first learned skill of the same group with a
                                            // lower tier is replaced, and every card slot holding
                                            // a skill of that group gets the new skill.
                                            for (int skillSlot = 0; skillSlot < GameScreen.learnedSkills.length; skillSlot++) {
                                                if (findSlotIndex(GameScreen.learnedSkills[skillSlot]) == group && getTier(GameScreen.learnedSkills[skillSlot]) < getTier(skill)) {
                                                    GameScreen.learnedSkills[skillSlot] = skill;
                                                    break;
                                                }
                                            }
                                            for (int row = 0; row < cardTable.length; row++) {
                                                for (int col = 0; col < 8; col++) {
                                                    if (findSlotIndex(cardTable[row][col]) == group) {
                                                        cardTable[row][col] = skill;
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
                            // These wrap-once flags are cleared so the next confirmation wraps its
                            // new text.
                            buyTextWrapped = 0;
                            sellTextWrapped = 0;
                            actionDone = 0;
                            break;
                        case 131072:
                            actionDone = 0;
                            buyTextWrapped = 0;
                            sellTextWrapped = 0;
                            closeDialog(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                // Dialog 12, the task actions. Back leaves the whole page.
                case 12:
                    switch (game.canvas.getLastKey()) {
                        case 4:
                            // Either direction key switches taskActionCursor between 0 and 1.
                            if (taskActionCursor != 0) {
                                taskActionCursor = 0;
                                break;
                            }
                            taskActionCursor = 1;
                            break;
                        case 8:
                            if (taskActionCursor == 1) {
                                taskActionCursor = 0;
                                break;
                            }
                            taskActionCursor = 1;
                            break;
                        case 16:
                        case 65536:
                            closeDialog(false);
                            // A toggle of 0 opens page 15. Otherwise page 14 opens only for a
                            // nonzero taskIndex, and a zero taskIndex shows message 18.
                            if (taskActionCursor == 0) {
                                open(15, false, 0);
                            } else if (taskIndex != 0) {
                                open(14, false, 0);
                                abandonTextWrapped = 0;
                            } else {
                                open(9, false, 18);
                            }
                            taskActionCursor = 0;
                            break;
                        case 131072:
                            game.sceneManager.dialog = null;
                            StageManager.eventCode = 0;
                            closeMenu();
                            screenStep = 0;
                            closeDialog(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                // Dialog 13 switches the task hints on or off.
                case 13:
                    switch (game.canvas.getLastKey()) {
                        case 16:
                        case 65536:
                            // Each confirm flips taskHintsOff between 0 and 1 and shows message 31 or
                            // 32. Both keys end by resetting and reopening page 12.
                            if (taskHintsOff == 1) {
                                open(9, false, 31);
                                taskHintsOff = 0;
                            } else {
                                open(9, false, 32);
                                taskHintsOff = 1;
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
                    game.canvas.resetKeys();
                    break;
                // Dialog 14, abandoning the current task.
                case 14:
                    switch (game.canvas.getLastKey()) {
                        case 16:
                        case 65536:
                            // Confirming moves the progress of taskIndex back by one.
                            itemData.incrementProgress(taskIndex, -1);
                            closeDialog(false);
                            break;
                        case 131072:
                            closeDialog(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                // Dialog 15, the task detail. Keys page the text, and confirm goes on to the
                // abandon question, or message 18 for task 0.
                case 15:
                    switch (game.canvas.getLastKey()) {
                        case 4:
                            pageIndex = pageIndex - listScrollStep >= 0 ? pageIndex - listScrollStep : 0;
                            break;
                        case 8:
                            pageIndex = pageIndex + listScrollStep > descLines.length - 1 ? pageIndex : pageIndex + listScrollStep;
                            break;
                        case 16:
                        case 65536:
                            if (taskIndex != 0) {
                                open(14, false, 0);
                                abandonTextWrapped = 0;
                                taskDetailWrapped = 0;
                                taskTextWrapped = 0;
                                break;
                            }
                            open(9, false, 18);
                            break;
                        case 131072:
                            taskDetailWrapped = 0;
                            pageIndex = 0;
                            closeDialog(false);
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                // Dialog 18 picks how many to buy. Confirm opens the purchase confirmation 11.
                case 18:
                    switch (game.canvas.getLastKey()) {
                        case 4:
                            // buyQuantity cycles through 1..buyQuantityMax the same way sellQuantity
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
                            // Page 11 opens only when the shopGoods entry at idColumn is
                            // non-negative, and buyTextWrapped is cleared either way.
                            if (shopGoods[this.currentSlot][idColumn] >= 0) {
                                open(11, false, 0);
                            }
                            buyTextWrapped = 0;
                            break;
                        case 131072:
                            actionDone = 0;
                            closeDialog(false);
                            buyTextWrapped = 0;
                            break;
                        default:
                            break;
                    }
                    game.canvas.resetKeys();
                    break;
                case 19:
                    // 弹窗倒计时结束后返回对应菜单
                    game.popupTimer--;
                    if (game.popupTimer == 0) {
                        closeDialog(false);
                        game.popupState = 0;
                        if (game.popupReturn == 2) {
                            if (itemData.getEquipType(getBagItem(this.bagCursor)) == 5) {
                                open(3, true, 0);
                                actionMenuCursor = 1;
                            } else {
                                open(0, true, 0);
                                itemMenuCursor = 1;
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
     * Leaving a detail page with categoryId 3 either closes the dialog (page 7) or opens page 4.
     * Otherwise it returns to page 3 for equip type 5, page 0 for other items, or page 2 when
     * nothing is selected.
     */
    private void goBack() {
        if (categoryId == 3) {
            if (dialogId == 7) {
                closeDialog(false);
            } else {
                open(4, false, 0);
            }
        } else if (bagCursor != -1) {
            if (itemData.getEquipType(getBagItem(bagCursor)) == 5) {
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
     * First set with all four pieces worn, or -1. The stat totals use it to decide whether
     * negative stats count.
     */
    private int findCompleteSet() {
        for (int set = 0; set < setPieceCounts.length; set++) {
            if (setPieceCounts[set][1] == 4) return set;
        }
        return -1;
    }

    /**
     * Sum of getCooldown over the filled slots of the active row, which is the cost checked
     * against the budget of 40. It is 0 when no row is active.
     */
    private int totalSlotWeight() {
        int totalWeight = 0;
        if (activeRow != -1) {
            for (int col = 0; col < 8; col++) {
                if (cardTable[activeRow][col] != -1) {
                    totalWeight += itemData.getCooldown(cardTable[activeRow][col]);
                }
            }
        }
        return totalWeight;
    }

    /**
     * True when no bag row has a positive count.
     */
    public static boolean isInventoryEmpty() {
        for (int cn = 0; cn < inventory.length; cn++) {
            if (inventory[cn][0] > 0) return false;
        }
        return true;
    }

    /**
     * Sets every column to -1, including column 8, so getCardIcon then returns -1 for every row
     * except the one equal to customComboRow[0].
     */
    private void clearCardTable() {
        for (int row = 0; row < cardTable.length; row++) {
            for (int col = 0; col < cardTable[row].length; col++) {
                cardTable[row][col] = -1;
            }
        }
    }

    private void buildEffectText(int enchantId) {
        if (enchantId != -1) {
            // Lists the effect, one condition line for each of the getItemGrade conditions, then
            // the money cost, as detailText for dialog 6.
            int conditionCount = itemData.getItemGrade(enchantId);
            StringBuffer sb = new StringBuffer();
            sb.append("效果：").append("&");
            sb.append(itemData.describeItemBonus(enchantId)).append("&");
            sb.append("条件：").append("&");
            for (int line = 0; line < conditionCount; line++) {
                sb.append(itemData.describeCostNeeded(enchantId, line)).append("&");
            }
            sb.append("需金钱：").append(itemData.getItemValue(enchantId));
            detailText = sb.toString();
        } else {
            detailText = null;
        }
    }

    private void buildRequirementText(int skillId) {
        StringBuffer sb = new StringBuffer(itemData.getSkillName(skillId));
        sb.append('&');
        sb.append("需要技能点数1点").append('&');
        sb.append("需要金钱：").append(itemData.getSkillPrice(skillId)).append('&');
        sb.append(itemData.getSkillDesc(skillId));
        detailTitle = sb.toString();
    }

    private static String lookupName(int comboRow) {
        return comboRow != -1 ? Hero.comboNames[comboRow] : null;
    }

    /**
     * The row equal to customComboRow[0] always maps to 11. Any other row gives its column 8, or -1
     * when that is unset.
     */
    private int getCardIcon(int row) {
        int id = -1;
        if (row == customComboRow[0]) {
            id = 11;
        } else if (cardTable[row][8] != -1) {
            id = cardTable[row][8];
        }
        return id;
    }

    private static int getTier(int skillId) {
        if (skillId == -1) return -1;
        if (skillId >= 0 && skillId <= 13) return 1;
        if (skillId >= 14 && skillId <= 26) return 2;
        if (skillId >= 27 && skillId <= 39) return 3;
        return 4;
    }

    private void resetSelection() {
        tooltipBagSlot = -1;
        tooltipEquipSlot = -1;
    }

    private void startFlashTimer(int offset) {
        dirty = true;
        cardIndex = 0;
        cardOffset = offset;
        cardTick = 95;
        animCounter = 0;
        animPhase = 0;
    }


    private void paintDestinations(Graphics g, int x, int y, int width, int height) {
        drawFrame(g, 85, 22, 150, 185);

        if (!dialogOpen) {
            game.uiSheet.draw(g, 88, 202 - game.uiSheet.getFrameHeight(27) - 3 + 4, 27);
            game.uiSheet.draw(g, 235 - game.uiSheet.getFrameWidth(26) - 2, 206 - game.uiSheet.getFrameHeight(26) - 3, 26);
        }

        g.setClip(0, 0, 320, 240);
        g.setColor(textColor);
        g.drawString("你要去哪？", 160, 37, 17);
        for (int i = 0; i < teleportCount; i++) {
            if (i == teleportCursor) {
                g.setColor(0x3DED8C);
            } else {
                g.setColor(textColor);
            }
            // A non-negative slot value is used directly as an index into GameScreen.mapNames,
            // so it must be below that array's length.
            if (teleportLevels[i] >= 0) {
                g.drawString(GameScreen.mapNames[teleportLevels[i]], 160, GameView.fontHeight * i + 62, 17);
            }
        }

        drawMoney(g, 160, 152);
    }

    /**
     * Adds a line to tipBody only when the item gives a positive bonus of this type. The name
     * comes from attributeNames at buffType + 4, so buffType 0 reads entry 4. The number is the
     * row's enchantValueColumn column, and each entry ends with '|'.
     */
    private void appendEntry(int slot, int buffType) {
        int bonus = itemData.getBonusOfType(inventory[slot][enchantIdColumn], buffType);
        if (bonus > 0) {
            tipBody.append(attributeNames[buffType + 4]).append(inventory[slot][enchantValueColumn]).append("|");
        }
    }

    public static int findRowById(int itemId) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][0] >= 0 && inventory[i][idColumn] == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Paints nothing unless dialogOpen is set. While animatedDialog is false, active is forced on, so
     * the lists in cases 0, 2 and 3 are drawn.
     */
    private void paintDialog(Graphics g) {
        if (!dialogOpen) {
            return;
        }
        if (!animatedDialog) {
            active = true;
        }
        switch (dialogId) {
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
                    if (i != equippedMenuCursor) g.setColor(0x3DED6C); else g.setColor(0xFEDA69);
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
            boxY = 35;
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            int sx = boxX + boxWidth / 2;
            int sy = boxY + GameView.fontHeight;
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < enchantActions.length; i++) {
                if (i != enchantActionCursor) g.setColor(0x3DED8C); else g.setColor(0xFEDA69);
                g.drawString(enchantActions[i], sx, sy + (GameView.fontHeight + 3) * i, 17);
            }
            break;
        }
        case 5:
            boxY = 35;
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            int sx = boxX + boxWidth / 2;
            int sy = boxY + GameView.fontHeight;
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < enchantOptions.length; i++) {
                int value = enchantOptions[i];
                // entries tagged with 0x10000 carry their id in the low 16 bits
                if ((value & 0x000F0000) == 0x00010000) {
                    int enchantId = value & 0xFFFF;
                    if (i == enchantOptionIndex) g.setColor(0xFEDA69); else g.setColor(0x3DED8C);
                    g.drawString(itemData.getFumoName(enchantId), sx, sy + (GameView.fontHeight + 3) * i, 17);
                } else {
                    if (i == enchantOptionIndex) g.setColor(0xFEDA69); else g.setColor(0x484040);
                    g.drawString(itemData.getFumoName(enchantOptions[i]), sx, sy + (GameView.fontHeight + 3) * i, 17);
                }
            }
            break;
        case 1:
        case 6:
        case 7:
            boxY = 40;
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            if (detailText == null) {
                if (categoryId == 3) {
                    if (dialogId == 6) buildEffectText(enchantOptions[enchantOptionIndex] & 0xFFFF); else if (dialogId == 7) buildShortageMessage(enchantOptions[enchantOptionIndex] & 0xFFFF, missingMaterials); else buildTooltip(enchantGridCursor, 0);
                } else if (bagCursor != -1) buildTooltip(bagCursor, 0); else buildTooltip(equipCursor, 1);
                descLines = wrapTextWidth(detailText, g.getFont(), boxWidth - 14);
                refreshMarkup();
                listScrollStep = (boxHeight - 17) / GameView.fontHeight;
                if (descLines != null) detailX = boxX + boxWidth / 2 - textWidth / 2;
            }
            drawWrappedText(g, descLines, detailX, boxY + 8, boxWidth, boxHeight - 17, pageIndex, boxY + 8, false, 1, null, 0xB6B6B6);
            break;
        case 8: {
            // The box, dialogWidth wide, is centred on the 320 px screen. For
            // example, width 200 gives left = 60.
            int left = (320 - dialogWidth) / 2;
            int width = dialogWidth;
            StringBuffer sb = new StringBuffer();
            String numStr = new StringBuffer().append("").append(sellQuantity).toString();
            arrowTipX = 168;
            arrowLeftX = 163;
            arrowRightX = 173;
            if (blinkPhase == 0) blinkPhase = 1; else blinkPhase = 0;
            if (blinkPhase == 0) { arrowTopY = 80; arrowBottomY = 80; } else { arrowTopY = 77; arrowBottomY = 83; }
            sb.append("卖出").append(" ");
            dialogText = sb.toString();
            drawFrame(g, left, 80, width, 80);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFEE7AE);
            g.fillTriangle(arrowTipX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
            g.fillTriangle(arrowTipX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 35, arrowRightX - 1, arrowBottomY + 35);
            game.uiSheet.draw(g, left + 3, 160 - game.uiSheet.getFrameHeight(27) - 3, 27);
            game.uiSheet.draw(g, left + width - game.uiSheet.getFrameWidth(26) - 2, 160 - game.uiSheet.getFrameHeight(26) - 3, 26);
            g.setClip(0, 0, 320, 240);
            g.setColor(0x3DED8C);
            if (shopMode == 0) {
                g.drawString(dialogText, 160 - 10, 95, 17);
                g.drawString("个", 160 + 20, 95, 17);
                g.setColor(0xFEDA69);
                g.drawString(numStr, 160 + 8, 95, 17);
            } else {
                g.drawString(sb.toString(), 160, 95, 17);
                g.drawString(dialogText, 160, GameView.fontHeight + 95, 17);
            }
            break;
        }
        case 9:
            drawByState(g, boxX, boxY, boxWidth, boxHeight);
            g.setClip(0, 0, 320, 240);
            g.setColor(textColor);
            g.drawString(messages[messageIndex], 160, boxY + 8, 17);
            break;
        case 10:
            paintButtons(g);
            break;
        case 11: {
            int left = (320 - dialogWidth) / 2;
            int width = dialogWidth;
            StringBuffer confirmText = new StringBuffer();
            int height;
            if (shopMode == 0) {
                textBoxHeight = 100;
                textBoxWidth = width;
                textTop = 90;
                // The total price is the slot value times buyQuantity, the count chosen in case 18.
                // For example, value 30 with count 3 gives 90.
                confirmText.append("花费").append(itemData.getSlotValue(shopGoods[currentSlot][1]) * buyQuantity).append("金币要买道具").append(itemData.getEquipName(shopGoods[currentSlot][1])).append("确定吗?");
                dialogText = confirmText.toString();
                drawFrame(g, left, 80, width, 100);
                height = 100;
            } else {
                confirmText.append("要消耗1技能点，");
                dialogText = new StringBuffer().append(itemData.getSkillPrice(getShopItem(currentSlot))).append("金币,").toString();
                dialogQuestion = "要升级吗？";
                height = GameView.fontHeight + 100;
                drawFrame(g, left, 80, width, height);
            }
            if (shopMode == 0) {
                // buyTextWrapped makes the text wrap only once. It has to be reset to 0 before a new
                // message is shown, or the old descLines stay on screen.
                if (buyTextWrapped == 0) {
                    descLines = null;
                    descLines = wrapTextWidth(dialogText, g.getFont(), textBoxWidth - 14);
                    refreshMarkup();
                    buyTextWrapped = 1;
                    pageIndex = 0;
                }
                if (descLines != null) messageX = left + width / 2 - textWidth / 2;
                listScrollStep = textBoxHeight / GameView.fontHeight - 2 + 10;
                g.setClip(0, 0, 320, 240);
                drawWrappedText(g, descLines, messageX, textTop, textBoxWidth, textBoxHeight, pageIndex, textTop, false, 1, null, textColor);
            } else {
                g.setClip(0, 0, 320, 240);
                g.setColor(0xC44100);
                g.drawString(confirmText.toString(), 160, 95, 17);
                g.drawString(dialogText, 160, GameView.fontHeight + 95, 17);
                g.drawString(dialogQuestion, 160, (GameView.fontHeight << 1) + 95, 17);
            }
            // Both button icons are bottom-aligned with the frame, whose bottom edge is at 80 +
            // height.
            game.uiSheet.draw(g, left + 3, height + 80 - game.uiSheet.getFrameHeight(27) - 3, 27);
            game.uiSheet.draw(g, left + width - game.uiSheet.getFrameWidth(26) - 2, height + 80 - game.uiSheet.getFrameHeight(26) - 3, 26);
            break;
        }
        case 12:
            drawDetailMenu(g, boxX, 30, boxWidth, 180);
            break;
        case 13:
            drawFrame(g, boxX, 30, boxWidth, 180);
            dialogText = new StringBuffer().append("开启/关闭任务提示").toString();
            game.uiSheet.draw(g, boxX + 3, 210 - game.uiSheet.getFrameHeight(27) - 3, 27);
            game.uiSheet.draw(g, boxX + boxWidth - game.uiSheet.getFrameWidth(26) - 2, 210 - game.uiSheet.getFrameHeight(26) - 3, 26);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xC44100);
            g.drawString(dialogText, 160, 45, 17);
            break;
        case 14: {
            int left = (320 - dialogWidth) / 2;
            int width = dialogWidth;
            textBoxWidth = width;
            textTop = 130;
            dialogText = new StringBuffer().append("确定放弃当前任务吗？").toString();
            // abandonTextWrapped works as the wrap-once flag for this dialog, in the same way as
            // buyTextWrapped.
            if (abandonTextWrapped == 0) {
                descLines = null;
                descLines = wrapTextWidth(dialogText, g.getFont(), textBoxWidth - 14);
                refreshMarkup();
                abandonTextWrapped = 1;
                pageIndex = 0;
            }
            if (descLines != null) messageX = left + width / 2 - textWidth / 2;
            // This uses the textBoxHeight left by the previous paint, because textBoxHeight is only
            // reassigned on the next line.
            listScrollStep = textBoxHeight / GameView.fontHeight - 2;
            int height = textBoxHeight = descLines.length * GameView.fontHeight + game.uiSheet.getFrameHeight(27) + 15;
            drawFrame(g, left, 120, width, height);
            g.setClip(0, 0, 320, 240);
            drawWrappedText(g, descLines, messageX, textTop, textBoxWidth, textBoxHeight, pageIndex, textTop, false, 0, null, textColor);
            game.uiSheet.draw(g, left + 3, height + 120 - game.uiSheet.getFrameHeight(27) - 3, 27);
            game.uiSheet.draw(g, left + width - game.uiSheet.getFrameWidth(26) - 2, height + 120 - game.uiSheet.getFrameHeight(26) - 3, 26);
            break;
        }
        case 15: {
            int minWidth = game.canvas.font.stringWidth("好") * 7 + 14;
            if (boxWidth < minWidth) boxWidth = minWidth;
            boxX = 160 - boxWidth / 2;
            int left = boxX;
            int width = boxWidth;
            drawFrame(g, left, 30, width, 180);
            textBoxHeight = 180;
            textBoxWidth = width;
            textTop = 40;
            dialogText = new StringBuffer().append(itemData.getTaskText(taskIndex)).toString();
            if (taskDetailWrapped == 0) {
                descLines = null;
                descLines = wrapTextWidth(dialogText, g.getFont(), textBoxWidth - 14);
                refreshMarkup();
                taskDetailWrapped = 1;
                pageIndex = 0;
            }
            if (wrappedLines != null) messageX = left + width / 2 - textWidth / 2;
            listScrollStep = textBoxHeight / GameView.fontHeight - 2;
            drawWrappedText(g, descLines, messageX, textTop, textBoxWidth, listScrollStep * GameView.fontHeight, pageIndex, textTop, false, 1, null, textColor);
            game.uiSheet.draw(g, left + width - game.uiSheet.getFrameWidth(26) - 2, 210 - game.uiSheet.getFrameHeight(26) - 3, 26);
            if (listScrollStep <= descLines.length - 1) {
                if (pageIndex >= listScrollStep) game.uiSheet.draw(g, 320 - game.uiSheet.getFrameWidth(32) >> 1, 30 - game.uiSheet.getFrameWidth(32), 12320);
                if (pageIndex + listScrollStep <= descLines.length - 1 || listScrollStep >= descLines.length - 1) game.uiSheet.draw(g, 320 - game.uiSheet.getFrameWidth(32) >> 1, 210, 4128);
                if (pageIndex + listScrollStep > descLines.length - 1 && pageIndex < listScrollStep) {
                    game.uiSheet.draw(g, 320 - game.uiSheet.getFrameWidth(32) >> 1, 30 - game.uiSheet.getFrameWidth(32), 12320);
                    game.uiSheet.draw(g, 320 - game.uiSheet.getFrameWidth(32) >> 1, 210, 4128);
                }
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFFFFFF);
            g.drawString("放弃", left + 3, 208, 36);
            break;
        }
        case 17: {
            int left = (320 - dialogWidth) / 2;
            int width = dialogWidth;
            sellTextBuffer.delete(0, sellTextBuffer.length());
            int height;
            if (shopMode == 0) {
                textBoxHeight = 100;
                textBoxWidth = width;
                textTop = 90;
                // The sale returns slot value × sellQuantity / 10 with integer division. For
                // example, value 25 and count 3 gives 75 / 10 = 7.
                sellTextBuffer.append("出售道具").append(itemData.getEquipName(getBagItem(currentSlot))).append("获得").append(itemData.getSlotValue(getBagItem(currentSlot)) * sellQuantity / 10).append("金币确定吗？");
                dialogText = sellTextBuffer.toString();
                drawFrame(g, left, 80, width, 100);
                height = 100;
            } else {
                sellTextBuffer.append("要消耗1技能点，");
                dialogText = "要升级吗？";
                height = GameView.fontHeight + 100;
                drawFrame(g, left, 80, width, height);
            }
            if (shopMode == 0) {
                // sellTextWrapped works here as the wrap-once flag.
                if (sellTextWrapped == 0) {
                    descLines = null;
                    descLines = wrapTextWidth(dialogText, g.getFont(), textBoxWidth - 14);
                    refreshMarkup();
                    sellTextWrapped = 1;
                    pageIndex = 0;
                }
                if (wrappedLines != null) messageX = left + width / 2 - textWidth / 2;
                listScrollStep = textBoxHeight / GameView.fontHeight - 2;
                g.setClip(0, 0, 320, 240);
                drawWrappedText(g, descLines, messageX, 90, textBoxWidth, textBoxHeight, pageIndex, textTop, false, 0, null, textColor);
            } else {
                g.setClip(0, 0, 320, 240);
                g.setColor(0xC44100);
                g.drawString(sellTextBuffer.toString(), 160, 95, 17);
                g.drawString(dialogText, 160, GameView.fontHeight + 95, 17);
            }
            game.uiSheet.draw(g, left + 3, height + 80 - game.uiSheet.getFrameHeight(27) - 3, 27);
            game.uiSheet.draw(g, left + width - game.uiSheet.getFrameWidth(26) - 2, height + 80 - game.uiSheet.getFrameHeight(26) - 3, 26);
            break;
        }
        case 18: {
            int left = (320 - dialogWidth) / 2;
            int width = dialogWidth;
            StringBuffer sb = new StringBuffer();
            String numStr = new StringBuffer().append("").append(buyQuantity).toString();
            arrowTipX = 168;
            arrowLeftX = 163;
            arrowRightX = 173;
            if (blinkPhase == 0) blinkPhase = 1; else blinkPhase = 0;
            if (blinkPhase == 0) { arrowTopY = 80; arrowBottomY = 80; } else { arrowTopY = 77; arrowBottomY = 83; }
            sb.append("购买").append(" ");
            dialogText = sb.toString();
            drawFrame(g, left, 80, width, 80);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFEE7AE);
            g.fillTriangle(arrowTipX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
            g.fillTriangle(arrowTipX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 35, arrowRightX - 1, arrowBottomY + 35);
            game.uiSheet.draw(g, left + 3, 160 - game.uiSheet.getFrameHeight(27) - 3, 27);
            game.uiSheet.draw(g, left + width - game.uiSheet.getFrameWidth(26) - 2, 160 - game.uiSheet.getFrameHeight(26) - 3, 26);
            g.setClip(0, 0, 320, 240);
            g.setColor(0x3DED8C);
            g.drawString(dialogText, 160 - 10, 95, 17);
            g.drawString("个", 160 + 20, 95, 17);
            g.setColor(0xFEDA69);
            g.drawString(numStr, 160 + 8, 95, 17);
            break;
        }
        case 19:
            drawFrame(g, boxX, boxY, boxWidth, boxHeight);
            g.setClip(0, 0, 320, 240);
            g.setColor(textColor);
            // tipTexts is indexed by game.tipMode. Only mode 2 appends the title of
            // game.tipItem.
            g.drawString(game.tipMode == 2 ? new StringBuffer().append(tipTexts[game.tipMode]).append(itemData.getEquipName(game.tipItem)).toString() : tipTexts[game.tipMode], boxX + 25, boxY + 8, 20);
            game.uiSheet.draw(g, boxX + 6, boxY + 11, 22);
            break;
        default:
            break;
        }
    }

    /**
     * buttonPanelWidth and buttonPanelHeight serve as the panel's width and height. Labels are centred
     * horizontally, and label 1 sits on the vertical centre.
     */
    private void paintButtons(Graphics g) {
        g.setClip(0, 0, 320, 240);
        drawFrame(g, panelX, panelY, buttonPanelWidth, buttonPanelHeight);
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < buttonLabels.length; i++) {
            if (i != buttonIndex) g.setColor(0x3DED8C); else g.setColor(0xFEDA69);
            g.drawString(buttonLabels[i], panelX + (buttonPanelWidth >> 1), panelY + (buttonPanelHeight >> 1) + (i - 1) * (GameView.fontHeight + 3), 17);
        }
        game.uiSheet.draw(g, panelX + 3, panelY + buttonPanelHeight - game.uiSheet.getFrameHeight(27) - 3, 27);
        game.uiSheet.draw(g, panelX + buttonPanelWidth - game.uiSheet.getFrameWidth(26) - 2, panelY + buttonPanelHeight - game.uiSheet.getFrameHeight(26) - 3, 26);
    }


    public final void render( Graphics graphics) {
      
        switch (this.screenStep) {
            default:
                break;

            case 0:
                skillStripX = 160 - game.uiSheet.getFrameWidth(11) + 2;
                skillStripY = 212;
                frameY = 140;
                editCursor = -1;
                selectedIndex = -1;
                this.activeRow = -1;
                listOffset = 0;
                this.firstVisibleSlot = 0;
                listCursorRow = -1;
                slotPanelX = 155;
                slotPanelWidth = 107;
                slotPanelY = 13;
                slotPanelHeight = 108;
                this.setReady(true); 
                this.setEditing(false);
                animFrame = 0;
                this.screenStep++;
            case 1:
                // While a message is shown, only draw it and wait for confirm or back
                if (messageShown) {
                    drawMessage(graphics, false);
                    int key = game.canvas.getLastKey();
                    if (key == 16 || key == 131072) {
                        this.closeMessage();
                        game.canvas.clearLastKey();
                    }
                    break;
                }

                game.sceneManager.drawLayer(graphics);
                game.sceneManager.drawSprites(graphics);
                game.drawStatusStrip(graphics);
                
                graphics.setClip(0, 0, 320, 240);
                for (int x = 0; x < 16; x++) {
                    graphics.drawImage(game.tileBackground, 0, x * 20, 0);
                }

                game.drawWindow(graphics, 37, 0, 246, 230);
                // killValueLeft is 40 minus the summed slot weight, e.g. a weight of 25 shows 15.
                this.killValueLeft = 40 - this.totalSlotWeight();
                int digitsWidth = IrisTransition.measureNumber(spriteSheet, this.killValueLeft, 10, 1);
                spriteSheet.draw(graphics, 106, 171, 44);
                IrisTransition.drawNumber(graphics, spriteSheet, digitsWidth + 75 + spriteSheet.getFrameWidth(44) + 37, 173, this.killValueLeft, false, 10);

                int x = 160 - game.uiSheet.getFrameWidth(11);
                game.uiSheet.draw(graphics, x, 185, 11);
                game.uiSheet.draw(graphics, x + game.uiSheet.getFrameWidth(11) - 1, 185, 12);
                int slot;
                // Eight card slots at a 17 px pitch. Slots at or past slotCount get the extra icon
                // from drawUnavailableMark.
                for (slot = 0; slot < 8; ++slot) {
                    if (this.activeRow != -1 && cardTable[this.activeRow][slot] != -1) {
                        iconSheet.draw(graphics, 160 - game.uiSheet.getFrameWidth(11) + slot * 17 + 2, 186, itemData.getRangeA(cardTable[this.activeRow][slot]));
                    }
                    if (slot >= this.slotCount) {
                        drawUnavailableMark(graphics, 160 - game.uiSheet.getFrameWidth(11) + slot * 17 + 2, 1, 187);
                    }
                    if (editing && editCursor == slot) {
                    	drawBox(graphics, 160 - game.uiSheet.getFrameWidth(11) + slot * 17 + 1, 185, 17, 17, 16711373);
                    }
                }
            
                drawPanel(graphics, 54, 13, 96, 28);
                iconSprite.drawFrame(graphics, 102 - iconSprite.getFrameWidth(10) / 2, 27 - iconSprite.getFrameHeight(10) / 2, 10, this.phase);

                // listCursorRow -1 means the cursor is above the list. blinkCounter runs 0 to 11: six
                // frames at the inner position, six shifted 2 to 3 px outward.
                if (listCursorRow == -1) {
                	blinkCounter++;
                    if (blinkCounter < 6) {
                        game.uiSheet.draw(graphics, 59, 22, 4142);
                        game.uiSheet.draw(graphics, iconSprite.getFrameWidth(10) + 74, 22, 12334);

                    } else {
                        if (blinkCounter >= 12) {
                        	blinkCounter = 0;
                        }
                        game.uiSheet.draw(graphics, 57, 22, 4142);
                        game.uiSheet.draw(graphics, iconSprite.getFrameWidth(10) + 77, 22, 12334);
                    }
                }
                if (editing || this.selectedIndex != -1) {
                    int centerX = 160 - game.uiSheet.getFrameWidth(11);
                    game.uiSheet.draw(graphics, centerX, 210, 11);
                    game.uiSheet.draw(graphics, centerX + game.uiSheet.getFrameWidth(11) - 1, 210, 12);
                    for (slot = this.firstVisibleSlot; slot < GameScreen.learnedSkills.length && slot - this.firstVisibleSlot < 8; ++slot) {
                        if (GameScreen.learnedSkills[slot] != -1) {
                            iconSheet.draw(graphics, this.skillStripX + (slot - this.firstVisibleSlot) * 17, skillStripY, itemData.getRangeA(GameScreen.learnedSkills[slot]));
                            if (editing && (this.cannotAfford(slot) || editMode == 0 || editMode == 1)) {
                                drawUnavailableMark(graphics, this.skillStripX + (slot - this.firstVisibleSlot) * 17, 1, skillStripY);
                            }
                        }
                        if (this.selectedIndex == slot && (!editing || (editMode == 2 || editMode == 3) && editing)) {
                            drawBox(graphics, this.skillStripX + (slot - this.firstVisibleSlot) * 17 - 1, skillStripY - 1, 17, 17, 16711373);
                        }
                    }
                    // The left arrow shows when the window has been scrolled. The right arrow
                    // needs more than 8 slots left after the window start and an occupied slot
                    // just past the window.
                    if (this.firstVisibleSlot > 0) {
                        game.uiSheet.draw(graphics, 160 - game.uiSheet.getFrameWidth(11) - 8, skillStripY + 7 - game.uiSheet.getFrameHeight(32) / 2, 32);
                    }
                    if (this.firstVisibleSlot < GameScreen.learnedSkills.length - 8 && GameScreen.learnedSkills[this.firstVisibleSlot + 8] != -1) {
                        game.uiSheet.draw(graphics, 160 - game.uiSheet.getFrameWidth(11) + this.frameY + 8, skillStripY + 7 - game.uiSheet.getFrameHeight(32) / 2, -2147483616);
                    }
                }
                drawPanel(graphics, 54, 47, 96, 121);

                game.uiSheet.draw(graphics, 102 - game.uiSheet.getFrameWidth(9) / 2, 50, 1073741833);
                game.uiSheet.draw(graphics, 102 - game.uiSheet.getFrameWidth(9) / 2, 165, 9);

                x = 102 - game.uiSheet.getFrameWidth(6) / 2;
                for (slot = 0; slot < 5; ++slot) {
                    game.uiSheet.draw(graphics, x, slot * 19 + 72, 6);
                }
                int iconId = -1;
                for (slot = 0; slot < 6; ++slot) {
                    if (cardTable[this.listOffset + slot][8] != -1) {
                        iconId = this.getCardIcon(this.listOffset + slot);
                        if (iconId == -1) {
                            break;
                        }
                        iconSprite.drawFrame(graphics, 102 - iconSprite.getFrameWidth(iconId) / 2, slot * 19 + 54, iconId, 1);
                    }
                }
                if (this.listCursorRow > -1) {
                	blinkCounter++;
                    if (blinkCounter < 6) {
                        game.uiSheet.draw(graphics, 59, this.listCursorRow * 19 + 59, 4142);
                        game.uiSheet.draw(graphics, iconSprite.getFrameWidth(iconId) + 74, this.listCursorRow * 19 + 59, 12334);

                    } else {
                        if (blinkCounter >= 12) {
                        	blinkCounter = 0;
                        }
                        game.uiSheet.draw(graphics, 57, this.listCursorRow * 19 + 59, 4142);
                        game.uiSheet.draw(graphics, iconSprite.getFrameWidth(iconId) + 77, this.listCursorRow * 19 + 59, 12334);
                    }
                }
                // The lower panel sits under the upper one: top = slotPanelY + slotPanelHeight + 3, e.g.
                // 13 + 108 + 3 = 124, and it is 44 px high.
                drawPanel(graphics, slotPanelX, slotPanelY + this.slotPanelHeight + 3, slotPanelWidth, 44);

                game.uiSheet.draw(graphics, slotPanelX + this.slotPanelWidth / 2 - game.uiSheet.getFrameWidth(6) / 2, slotPanelY + this.slotPanelHeight + 3 + 22 - game.uiSheet.getFrameHeight(6) / 2, 6);
                game.uiSheet.draw(graphics, slotPanelX + this.slotPanelWidth / 2 - game.uiSheet.getFrameWidth(6) / 2, slotPanelY + this.slotPanelHeight + 3 + 22 - game.uiSheet.getFrameHeight(6) / 2 - 16, 17);
                game.uiSheet.draw(graphics, slotPanelX + this.slotPanelWidth / 2 - game.uiSheet.getFrameWidth(6) / 2, slotPanelY + this.slotPanelHeight + 3 + 22 + game.uiSheet.getFrameHeight(6) / 2 + 3, 18);
                for (slot = 0; slot < 2; ++slot) {
                    if (equippedSlots[slot] != -1 && cardTable[equippedSlots[slot]][8] != -1) {
                        int cardIcon = this.getCardIcon(equippedSlots[slot]);
                        if (cardIcon == -1) {
                            break;
                        }
                        iconSprite.drawFrame(graphics, slotPanelX + this.slotPanelWidth / 2 - game.uiSheet.getFrameWidth(6) / 2 + 19, slot * 23 + (slotPanelY + this.slotPanelHeight + 5), cardIcon, 1);
                    }
                }

                // The upper panel uses slotPanelY as its top, slotPanelWidth as its width and
                // slotPanelHeight as its height: 107 by 108 at (155, 13).
                drawPanel(graphics, slotPanelX, slotPanelY, slotPanelWidth, this.slotPanelHeight);

                int modeAreaX = slotPanelX + 3;
                int modeAreaY = slotPanelY + 3;
                int modeAreaW = slotPanelWidth - 6;
                int modeAreaH = this.slotPanelHeight - 6;
                
		        switch (this.animFrame) {
		        	default:
		        		break;
                    case 0:
                    	markupTable = null;
                    	detailMaxScroll = modeAreaH - ((GameView.fontHeight << 1) + modeAreaY + 2 - modeAreaY);
                        detailPageCount = detailMaxScroll / GameView.fontHeight;
                        int lc = detailPageCount * GameView.fontHeight;
                        if (detailMaxScroll > lc) {
                        	detailMaxScroll = lc;
                        }
                        // textScrollY is the moving text y and detailTop the fixed clip top. Both start
                        // just under the two header lines.
                        textScrollY = (GameView.fontHeight << 1) + modeAreaY + 2;
                        detailTop = textScrollY;
                        this.animFrame++;
                        scrollDelay = 0;
                        scrollStep = 2;
                        wrappedLines = null;
                        if (this.ready) {
                            if (selectedIndex != -1) {
                                this.showSkillInfo(GameScreen.learnedSkills[this.selectedIndex]);
                                detailBuffer = new StringBuffer(detailTitle);

                            } else {
                                titleBuffer.delete(0, titleBuffer.length());
                                footerBuffer.delete(0, footerBuffer.length());
                                detailTitle = "\u67e5\u770b\u7ec4\u6210\u5957\u62db\u7684\u5355\u4e2a\u62db\u5f0f"; // 查看组成套招的单个招式
                                detailBuffer = new StringBuffer(detailTitle);
                            }
                        } else if (!this.editing) {
                            titleBuffer.delete(0, titleBuffer.length());
                            footerBuffer.delete(0, footerBuffer.length());
                            // The title is fixed text for the row in customComboRow[0], other fixed
                            // text when column 8 is empty, and otherwise the looked-up name.
                            titleBuffer.append(this.activeRow == this.customComboRow[0] ? "\u6211\u7684\u5927\u62db" : (cardTable[this.activeRow][8] == -1 ? "\u6b64\u4f4d\u4e3a\u7a7a\uff01" : this.lookupName(cardTable[this.activeRow][8])));
                            footerBuffer.append(cardTable[this.activeRow][9]).append("\u4eba\u65a9"); // 人斩
                            detailTitle = GameDataTable.getText(cardTable[this.activeRow][8], 0);
                            killCount = cardTable[this.activeRow][9];
                            detailBuffer = new StringBuffer(detailTitle);
                            if (killCount >= 10) {
                                detailBuffer.append('&');
                                detailBuffer.append("\u5341\u4eba\u65a9:").append('&').append(GameDataTable.getText(cardTable[this.activeRow][8], 1)).append('&');
                                if (killCount >= 100) {
                                    detailBuffer.append("\u767e\u4eba\u65a9:").append('&').append(GameDataTable.getText(cardTable[this.activeRow][8], 2)).append('&');
                                    if (killCount >= 1000) {
                                        detailBuffer.append("\u5343\u4eba\u65a9:").append('&').append(GameDataTable.getText(cardTable[this.activeRow][8], 3));
                                    }
                                }
                            }
                        } else {
                            switch (this.editMode) {
                                case 0:
                                    this.showSkillInfo(cardTable[this.activeRow][editCursor]);
                                    break;
                                case 2:
                                case 3:
                                    this.showSkillInfo(GameScreen.learnedSkills[this.selectedIndex]);
                                    this.handleSlotListInput();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The wrap width equals modeAreaW (slotPanelWidth - 6), so wrapped lines fit
                        // the clip set by drawWrappedText.
                        wrappedLines = wrapTextWidth(detailBuffer.toString(), graphics.getFont(), slotPanelWidth - 6);
                        refreshMarkup();
                    case 1:
                        graphics.setClip(0, 0, 320, 240);
                        graphics.setColor(textColor);
                        graphics.drawString(titleBuffer.toString(), modeAreaX, modeAreaY, 0);
                        graphics.drawString(footerBuffer.toString(), modeAreaX, modeAreaY + GameView.fontHeight + 1, 0);

                        // When the text has scrolled past its last line it restarts at the top and
                        // the delay restarts. Otherwise, and only if the lines exceed one page, it
                        // moves up scrollStep px per frame once scrollDelay has passed 10.
                        if (this.drawWrappedText(graphics, wrappedLines, modeAreaX, textScrollY, modeAreaW, detailMaxScroll, 0, detailTop, true, 0, null, textColor)) {
                            textScrollY = detailTop;
                            scrollDelay = 0;

                        } else if (wrappedLines.length > detailPageCount && scrollDelay++ > 10) {
                            textScrollY -= scrollStep;
                        }
                        break;
		        }

                paintOptionMenu(graphics);
                paintDialog(graphics);
                if(tutorialActive)
                {
                	if(this.getScriptParam(scriptPos, 0)==6)
                	{
                		this.advanceStep();
                	}
                	if(this.getScriptParam(scriptPos, 0)==7)
                	{
                		this.advanceStep();
                	}
                }
                if (dialogOpen) {
                    handleKeyEvent();
               } else if (optionMenuOpen) {
                   handleOptionMenuInput();
               } else if (this.ready) {
                   if (this.selectedIndex != -1) {
                       switch (game.canvas.getLastKey()) {
                           case 1:
                               if (selectedIndex - 1 >= 0) {
                            	   selectedIndex--;
                                   animFrame = 0;
                                   if (selectedIndex < this.firstVisibleSlot) {
                                       this.firstVisibleSlot = selectedIndex;
                                   }
                               }
                               break;

                           case 2:
                               if (selectedIndex + 1 < GameScreen.learnedSkills.length && (GameScreen.learnedSkills[this.firstVisibleSlot + 7] != -1 || selectedIndex < this.firstVisibleSlot + 7)) {
                            	   selectedIndex++;
                                   if (selectedIndex <= GameScreen.learnedSkills.length) {
                                       animFrame = 0;
                                   }
                                   if (selectedIndex > this.firstVisibleSlot + 7) {
                                       if (GameScreen.learnedSkills[selectedIndex] == -1) {
                                    	   selectedIndex--;
                                           break;
                                       }
                                       this.firstVisibleSlot = selectedIndex - 7;
                                   }
                               }
                               break;

                           case 131072:
                               if (this.ready) {
                            	   selectedIndex = -1;
                                   animFrame = 0;
                               }
                               break;
                       }
                       game.canvas.clearLastKey();
                   } else {
                       switch (game.canvas.getLastKey()) {
                           default:
                               break;

                           case 16:
                            	 if(this.advanceStep())
                                 {
                        		 selectedIndex = 0;
                                 this.firstVisibleSlot = 0;
                                 animFrame = 0;
                                 }
                                 else
                                     showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           case 131072:
                        	   if(this.advanceStep())
                               {
                                   closeMenu();
                               }
                               else
                                   showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           case 8:
                        	   if(this.advanceStep() || this.isFirstStep())
                               {
                        		   this.setReady(false);
                                   this.activeRow = 0;
                                   this.listOffset = 0;
                                   this.listCursorRow = 0;
                               }
                               else
                                   showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;
                       }
                       game.canvas.clearLastKey();
                   }
               } else if (!this.editing) {
                   switch (game.canvas.getLastKey()) {
                       default:
                           break;

                           case 131072:
                        	  if(this.advanceStep())
                              {
                                  closeMenu();
                              }
                              else
                                  showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                        case 16:
                            	if(this.advanceStep())
                                {
                           	 if (cardTable[this.activeRow][8] != -1) {
                                    if (cardTable[this.activeRow][8] == -2) {
                                 	 openMenu(1, 127, 38);
                                    }else{
                                     	 openMenu(0, 127, 38);
                                    }
                                 }
                                }
                                else
                                    showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           case 4:
                        	  if(this.advanceStep() || this.isFirstStep())
                              {
                                   this.activeRow--;
                                   if (this.activeRow < this.listOffset) {
                                	   this.listOffset = this.activeRow;
                                   }
                                   if (this.activeRow == -1) {
                                	   this.setReady(true);
                                       this.listOffset = 0;
                                   } else {
                                       animFrame = 0;
                                   }
                                   // listCursorRow is the cursor row within the six visible rows. It
                                   // stays 0 while the list scrolls up and reaches -1 only when
                                   // leaving the list.
                                   if (listCursorRow > -1) {
                                       if (listCursorRow == 0) {
                                           if (this.activeRow == -1) {
                                           	listCursorRow--;
                                           }
                                       } else {
                                           listCursorRow--;
                                       }
                                   }
                             }
                             else
                                  showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           case 8:
                    	   if(this.advanceStep() || this.isFirstStep())
                           {
                        	   int row = this.activeRow;
                        	   this.activeRow++;
                               if (this.activeRow >= cardTable.length) {
                             	  this.activeRow = cardTable.length - 1;
                               } else if (cardTable[this.activeRow][8] != -1) {
                                   animFrame = 0;
                               } else {
                                   this.activeRow--;
                               }
                               if (this.activeRow >= this.listOffset + 6) {
                                   this.listOffset = this.activeRow - 5;
                               }
                               // listCursorRow is capped at 5, the last visible row, stays put when
                               // the move is clamped or undone, and goes back by one when the
                               // cursor lands on an empty row.
                               if (listCursorRow < 5 && this.activeRow != row) {
                                   listCursorRow++;
                               }
                               if (cardTable[this.activeRow][8] == -1) {
                                   listCursorRow--;
                               }
                           }
                           else
                               showMessage(hintMessages[this.currentHintIndex()], 200);
                             break;
                   }
                   game.canvas.clearLastKey();

               } else {
                   int key = game.canvas.getLastKey();
                   switch (this.editMode) {
                       case 0:
                           switch (key) {
                              default:
                            	  break;
                               case 16:
                            	   if(this.advanceStep())
                                {
                                	 int endSlot = this.findEndOfSlots();

                                     if (editCursor >= endSlot) {
                                    	 open(9, false, 9);
                                     } else {
                                         editMode = 1;
                                         openMenu(2, 160, 108);
                                     }
                                }
                                	 else
                                         showMessage(hintMessages[this.currentHintIndex()], 200);
                                     break;

                                case 131072:
                                	if(this.advanceStep())
                                    {
                                        this.tryActivateCombo();
                                    }
                                    	else
                                            showMessage(hintMessages[this.currentHintIndex()], 200);
                                    break;

                                case 1:
                                	 if(this.advanceStep() || this.isHighlightStep())
                                     {
                                		 if (editCursor - 1 >= 0) {
                                              animFrame = 0;
                                          }
                                          editCursor = (editCursor - 1 < 0 ? 0 : editCursor - 1);
                                     }
                                     else
                                         showMessage(hintMessages[this.currentHintIndex()], 200);
                                     break;

                                case 2:
                                	if(this.advanceStep() || this.isHighlightStep())
                                    {
                                   	 editCursor++;
                                        if (editCursor > slotCount - 1) {
                                        	  editCursor = slotCount - 1;
                                        } else {
                                            animFrame = 0;
                                        }
                                  }
                                    else
                                        showMessage(hintMessages[this.currentHintIndex()], 200);
                                    break;
                           }
                           break;
                       case 2:
                       case 3:
                           this.handleSlotListInput();
                           break;
                       default:
                           break;
                   }
                   game.canvas.clearLastKey();
               }

                break;
        }
    }
    
    public final void drawMasterMarker(Graphics graphics, int i, int j) {
        if (equippedSlots[this.selectedSlot] != -1) {
        	 int iconId = cardTable[equippedSlots[this.selectedSlot]][8];
             if (iconId == -2) {
                 iconId = 11;
             }
             if (iconId != -1) {
                 iconSprite.draw(graphics, 130, 294, iconId);
            }
        }
    }
    
    public final void drawMessage( Graphics graphics,boolean withButtons) {
        // With withButtons set, the box grows by the height of frame 27 plus 5 px, so the two button
        // frames fit one blank line below the text.
        int extraHeight = withButtons ? game.uiSheet.getFrameHeight(27) + 5 : 0;
         game.drawRoundBox(graphics, this.messageX - 5, this.messageY - 5, this.messageWidth, this.messageHeight + extraHeight);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(textColor);
        for (int i = 0; i < this.wrappedLines.length; ++i) {
            graphics.drawString(this.wrappedLines[i],  this.messageX, this.messageY + 3 + GameView.fontHeight * i, 0);
        }
        if (withButtons) {
             game.uiSheet.draw(graphics,  this.messageX, this.messageY + 3 + (this.wrappedLines.length + 1) * GameView.fontHeight, 27);
             game.uiSheet.draw(graphics, this.messageX - 5 + this.messageWidth - game.uiSheet.getFrameWidth(27) - 5, this.messageY + 3 + (this.wrappedLines.length + 1) * GameView.fontHeight, 26);
        }
    }

    // When takeSnapshot is set, the card table and slots are backed up and a fixed slot layout is loaded
    public final void startSession(boolean takeSnapshot, int mode) {
        this.scriptPos = 0;
        this.scriptStep = 0;
        this.tutorialActive = true;
        this.takeSnapshot = takeSnapshot;
        this.tutorialMode = mode;
        // Mode 2 uses secondTutorialSteps; every other mode uses tutorialSteps.
        if (this.tutorialMode == 2) {
            activeTutorialSteps = secondTutorialSteps;
        }else{
        	 activeTutorialSteps = tutorialSteps;
        }
        if (this.takeSnapshot) {
            // savedCardTable must have no more rows than cardTable, and no row longer than the matching
            // cardTable row.
            for (int row = 0; row < savedCardTable.length; ++row) {
                for (int col = 0; col < savedCardTable[row].length; ++col) {
                    savedCardTable[row][col] = cardTable[row][col];
                }
            }
            // The old equip slots and equipped entries are saved into savedSkills and savedEquippedSlots
            // before being overwritten.
            System.arraycopy(GameScreen.learnedSkills, 0, savedSkills, 0, savedSkills.length);
            clearCardTable();
            resetSlotState();
            for (int slot = 0; slot < GameScreen.learnedSkills.length; ++slot) {
                GameScreen.learnedSkills[slot] = -1;
            }
            GameScreen.learnedSkills[0] = 12;
            GameScreen.learnedSkills[1] = 0;
            System.arraycopy(equippedSlots, 0, savedEquippedSlots, 0, savedEquippedSlots.length);
            equippedSlots[0] = -1;
            equippedSlots[1] = -1;
            // savedSlotCount keeps the slotCount from the moment of the snapshot.
            this.savedSlotCount = this.slotCount;
        }
    }

    // Draws the lines clipped to the area starting at clipTop; lines may carry colored spans from the combo tables.
    // Returns true once a scrolling text has moved past its last line.
    public final boolean drawWrappedText(Graphics graphics, String[] lines, int x, int y, int width, int height, int firstLine, int clipTop, boolean scroll, int tableSelect, int[] colorTable, int color) {
        if (lines == null) {
            return false;
        }
        if (scroll) {
            scroll = lines.length > this.detailPageCount;
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.setClip(x, clipTop, width, height);
        for (int line = firstLine; line < lines.length; ++line) {
            if (scroll && clipTop != y) {
                if ((line - firstLine + 1) * graphics.getFont().getHeight() + y < clipTop || (line - firstLine) * graphics.getFont().getHeight() + y > clipTop + height) {
                    if (line != lines.length - 1 || (line - firstLine + 1) * graphics.getFont().getHeight() + y >= clipTop) {
                        continue;
                    }
                    return true;
                }
            } else if ((line - firstLine + 1) * graphics.getFont().getHeight() > height) {
                return false;
            }
            int[] marks;
            if (colorTable == null) {
                if (tableSelect == 0) {
                    // With no colorTable given, tableSelect 0 picks markupTable and any other value
                    // picks altMarkupTable.
                    marks = filterEntries(line, markupTable);
                } else {
                    marks = filterEntries(line, altMarkupTable);
                }
            } else {
                marks = filterEntries(line, colorTable);
            }
            int start = 0;
            int offsetX = 0;
            int lineY = y + (line - firstLine) * graphics.getFont().getHeight();
            if (marks != null) {
                int markCount = marks.length / 3;
                for (int mark = 0; mark < markCount; ++mark) {
                    int markStart = marks[mark * 3 + 1];
                    int markEnd = marks[mark * 3 + 2];
                    if (markStart != 0) {
                        graphics.setColor(color);
                        graphics.drawString(lines[line].substring(start, markStart), x + offsetX, lineY, 0);
                        offsetX += graphics.getFont().stringWidth(lines[line].substring(start, markStart));
                    }
                    if (markEnd == -1) {
                        setRarityColor(graphics, marks[mark * 3]);
                        graphics.drawString(lines[line].substring(markStart, lines[line].length()), offsetX + x, lineY, 0);
                        break;
                    }
                    setRarityColor(graphics, marks[mark * 3]);
                    graphics.drawString(lines[line].substring(markStart, marks[mark * 3 + 2]), x + offsetX, lineY, 0);
                    offsetX += graphics.getFont().stringWidth(lines[line].substring(markStart, marks[mark * 3 + 2]));
                    if (mark == markCount - 1) {
                        graphics.setColor(color);
                        graphics.drawString(lines[line].substring(markEnd, lines[line].length()), graphics.getFont().stringWidth(lines[line].substring(0, markEnd)) + x, lineY, 0);
                    }
                    start = markEnd;
                }
            } else {
                graphics.setColor(color);
                graphics.drawString(lines[line], x, lineY, 0);
            }
        }
        return false;
    }


    public final void renderBagScreen(Graphics screen) {
        switch (screenStep) {
        case 0:
            gridPage = 0;
            resetSelection();
            initLayout(45, 200);
            equipCursor = -1;
            // When arriving with tipPending at 1, focus jumps to the cell whose sell item equals
            // tipItem; if none matches, bagCursor keeps the value it already had.
            if (game.tipPending == 1) {
                for (int i = 0; i < inventory.length; i++) {
                    if (game.tipItem == getBagItem(i)) {
                        bagCursor = i;
                        break;
                    }
                }
            } else {
                bagCursor = 0;
            }
            drawState = 0;
            screenStep++;
        case 1:
            game.sceneManager.drawLayer(screen);
            game.sceneManager.drawSprites(screen);
            game.drawStatusStrip(screen);
            screen.setClip(0, 0, 320, 240);
            for (int tile = 0; tile < 16; tile++) {
                screen.drawImage(game.tileBackground, 0, tile * 20, 0);
            }
            game.drawWindow(screen, 37, 0, 246, 230);
            game.uiSheet.draw(screen, (75 - spriteSheet.getFrameWidth(35) / 2 - game.uiSheet.getFrameWidth(16)), 160, 16);
            drawMoney(screen, 75, 164);
            drawPanel(screen, 56, 12, 67, 144);
            int rowStep = spriteSheet.getFrameHeight(30) + 5;
            int iconW = spriteSheet.getFrameWidth(30);
            int rowGap = spriteSheet.getFrameHeight(10) + 8;
            int tickW = game.uiSheet.getFrameWidth(7);
            spriteSheet.draw(screen, 89 - iconW / 2, 22, 30);
            IrisTransition.drawNumber(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep, getLifeTotal(), false, 10);
            game.uiSheet.draw(screen, 89 - tickW / 2, 22 + rowStep + rowGap - 5, 7);
            spriteSheet.draw(screen, 89 - iconW / 2, 22 + rowStep + rowGap, 31);
            IrisTransition.drawNumber(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep * 2 + rowGap, getAttackTotal(),
                    false, 10);
            game.uiSheet.draw(screen, 89 - tickW / 2, 22 + rowStep * 2 + rowGap * 2 - 5, 7);
            spriteSheet.draw(screen, 89 - iconW / 2, 22 + rowStep * 2 + rowGap * 2, 32);
            IrisTransition.drawNumber(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep * 3 + rowGap * 2,
                    getDefenseTotal(), false, 10);
            game.uiSheet.draw(screen, 89 - tickW / 2, 22 + rowStep * 3 + rowGap * 3 - 5, 7);
            spriteSheet.draw(screen, 89 - iconW / 2, 22 + rowStep * 3 + rowGap * 3, 33);
            IrisTransition.drawNumber(screen, spriteSheet, 89 + iconW / 2, 22 + rowStep * 4 + rowGap * 3,
                    getMagicTotal(), false, 10);
            drawBagGrid(screen, 135, 140, gridCols, gridRows, 18, 18, bagCursor);
            game.uiSheet.draw(screen, 165, 34, 25);
            game.uiSheet.draw(screen, 130, 34 - game.uiSheet.getFrameHeight(21), 21);
            spriteSheet.draw(screen, 132 + game.uiSheet.getFrameWidth(21), 34 - game.uiSheet.getFrameHeight(21), 34);
            int valueX = 132 + game.uiSheet.getFrameWidth(21) + 4;
            int iconX = valueX + spriteSheet.getFrameWidth(34);
            int tabY = 34 - game.uiSheet.getFrameHeight(14);
            game.uiSheet.draw(screen, iconX, tabY, 14);
            for (int slot = 0; slot < 4; slot++) {
                drawEquippedIcon(screen, 181, (cellHeight + 2) * slot + 69, slot);
                if (equipCursor == slot) {
                    screen.setColor(16711373);
                    screen.fillRect(182, (cellHeight + 2) * slot + 69, 16, 16);
                }
                screen.setColor(16777215);
            }
            for (int slot = 4; slot < equipment.length; slot++) {
                drawEquippedIcon(screen, (slot - 4 + 1) * 3 + iconX + (slot - 4) * 18, tabY + 3, slot);
                if (equipCursor == slot) {
                    screen.setColor(16711373);
                    screen.fillRect((slot - 4 + 1) * 3 + iconX + (slot - 4) * 18 - 2, tabY + 3 - 2, 19, 19);
                }
                screen.setColor(16777215);
            }
            drawQuickSlot(screen, 142, 113, 0);
            drawQuickSlot(screen, 227, 113, 1);
            screen.setClip(0, 0, 320, 240);
            game.uiSheet.draw(screen, 317 - game.uiSheet.getFrameWidth(23), 239 - game.uiSheet.getFrameHeight(23), 23);
            drawPanel(screen, 320 - panelWidth >> 1,
                    240 - panelHeight - 10, panelWidth, panelHeight);
            int pending = -1;
            // tooltipBagSlot and tooltipEquipSlot hold the index whose text was last built (-1 for none); text is
            // rebuilt only when the focused index differs from it.
            if (bagCursor == -1 && tooltipBagSlot == -1) {
                if ((tooltipEquipSlot != -1 || equipCursor != -1) && tooltipEquipSlot != equipCursor) {
                    pending = equipCursor;
                    buildShopTooltip(pending, 1);
                }
            } else if (bagCursor != tooltipBagSlot) {
                pending = bagCursor;
                buildShopTooltip(pending, 0);
            }
            if (pending != -1) {
                initLayout(45, 200);
                if (detailTitle == null) {
                    detailTitle = "\u672a\u653e\u7f6e\u9053\u5177";
                }
                wrappedLines = wrapTextWidth(detailTitle, screen.getFont(), panelWidth - 10);
                refreshMarkup();
                if (wrappedLines != null) {
                    textX = 160 - textWidth / 2;
                }
            }
            if (drawWrappedText(screen, wrappedLines, textX, textScrollY, panelWidth, panelHeight - 10, 0, detailTop, true,
                    0, null, 11974326)) {
                textScrollY = detailTop;
                scrollDelay = 0;
            } else if (wrappedLines.length > detailPageCount && scrollDelay++ > 10) {
                textScrollY -= scrollStep;
            }
            if (tooltipBagSlot == -1 && bagCursor != -1) {
                tooltipBagSlot = bagCursor;
            }
            if (tooltipEquipSlot == -1 && equipCursor != -1) {
                tooltipEquipSlot = equipCursor;
            }
            paintDialog(screen);
            // A locked dialog takes the input before the tipPending check; renderTaskList checks
            // tipPending first.
            if (dialogOpen) {
                handleKeyEvent();
                break;
            }
            if (game.tipPending == 1) {
                open(19, false, 0);
                game.tipPending = 0;
                break;
            }
            if (equipCursor == -1) {
                // tooltipBagSlot is copied from bagCursor before the key is applied, so after a move
                // the two differ on the next frame and the tooltip block above rebuilds once.
                if (tooltipBagSlot != -1) {
                    tooltipBagSlot = bagCursor;
                }
                switch (game.canvas.getLastKey()) {
                case 1:
                    bagCursor = bagCursor - 1 < 0 ? bagCursor : bagCursor - 1;
                    break;
                case 2:
                    bagCursor = bagCursor + 1 > 29 ? bagCursor : bagCursor + 1;
                    break;
                case 4:
                    bagCursor = bagCursor - gridCols < 0 ? -1 : bagCursor - gridCols;
                    if (bagCursor == -1) {
                        tooltipBagSlot = -1;
                        equipCursor = 3;
                    }
                    break;
                case 8:
                    bagCursor = bagCursor + gridCols > 29 ? bagCursor : bagCursor + gridCols;
                    break;
                case 16:
                    if (getBagItem(bagCursor) != -1) {
                        if (itemData.getEquipType(getBagItem(bagCursor)) == 5) {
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
                if (bagCursor >= gridCols * gridRows) {
                    gridPage = 1;
                } else {
                    gridPage = 0;
                }
                game.canvas.clearLastKey();
            } else {
                if (tooltipEquipSlot != -1) {
                    tooltipEquipSlot = equipCursor;
                }
                switch (game.canvas.getLastKey()) {
                case 1:
                    if (equipCursor >= 4) {
                        equipCursor = equipCursor - 1 < 4 ? 4 : equipCursor - 1;
                    }
                    break;
                case 2:
                    if (equipCursor >= 4) {
                        equipCursor = equipCursor + 1 > 7 ? 7 : equipCursor + 1;
                    }
                    break;
                case 4:
                    if (equipCursor >= 0 && equipCursor < 4) {
                        equipCursor = equipCursor - 1 < 0 ? 4 : equipCursor - 1;
                    }
                    break;
                case 8:
                    if (equipCursor >= 0 && equipCursor < 4) {
                        // Moving down past side slot 3 hands focus back to the grid at cell 2 and
                        // clears tooltipEquipSlot so the grid text is rebuilt.
                        equipCursor = equipCursor + 1 > 3 ? -1 : equipCursor + 1;
                        if (equipCursor == -1) {
                            tooltipEquipSlot = -1;
                            bagCursor = 2;
                        }
                    } else {
                        equipCursor = 0;
                    }
                    break;
                case 16:
                    if (getEquippedItem(equipCursor) != -1) {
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
        shopMode = mode;
        for (int r = 0; r < values.length && r < shopGoods.length; r++) {
            shopGoods[r][1] = values[r];
            shopGoods[r][0] = 1;
        }
        if (mode == 0) {
            for (; row < shopGoods.length; row++) {
                if (shopGoods[row][1] > 0) {
                    shopGoods[row][attackColumn] = itemData.getAttack(shopGoods[row][1]);
                    shopGoods[row][defenseColumn] = itemData.getDefense(shopGoods[row][1]);
                    shopGoods[row][magicColumn] = itemData.getMagic(shopGoods[row][1]);
                    shopGoods[row][lifeColumn] = itemData.getLife(shopGoods[row][1]);
                }
            }
        }
    }

    public final boolean isItemReady() {
        boolean ready = false;
        if (game.viewMode != 1 && selectedSlot != -1 && equippedSlots[selectedSlot] != -1) {
            int cardType = cardTable[equippedSlots[selectedSlot]][8];
            int kills = getSelectedKillCount();
            switch (cardType) {
            case 0:
                if (kills >= 10) {
                    ready = true;
                }
                break;
            case 1:
                if (kills >= 10) {
                    ready = true;
                }
                break;
            case 2:
            case 3:
                if (kills >= 10) {
                    ready = true;
                }
                break;
            }
        }
        return ready;
    }

    public final void onLevelUp() {
        constitutionPoints++;
        strengthPoints++;
        agilityPoints++;
        wisdomPoints++;
        GameScreen.attributePoints += 3;
        if (Hero.getLevel() % 2 == 0) {
            GameScreen.skillPoints++;
        }
        StageManager.getPlayer().maxHitPoints = getLifeTotal();
        StageManager.getPlayer().maxEnergy = getMagicTotal();
        // hitPoints may not exceed the new maxHitPoints value, and energy is clamped to the new
        // maxEnergy.
        if (StageManager.getPlayer().hitPoints > StageManager.getPlayer().maxHitPoints) {
            StageManager.getPlayer().hitPoints = StageManager.getPlayer().maxHitPoints;
        }
        if (StageManager.getPlayer().energy > StageManager.getPlayer().maxEnergy) {
            StageManager.getPlayer().energy = StageManager.getPlayer().maxEnergy;
        }
    }

    public final void showMessage(String text, int delay) {
        messageWidth = 200;
        wrappedLines = null;
        wrappedLines = wrapTextWidth(text, game.canvas.font, 190);
        messageHeight = (wrappedLines.length + 1) * GameView.fontHeight + 10;
        messageX = 160 - textWidth / 2;
        messageWidth = textWidth + 10;
        messageY = 45;
        messageShown = true;
    }

    public final void renderTaskList(Graphics screen) {
        switch (screenStep) {
        case 0:
            if (initState == 0) {
                statRowHeight = screen.getFont().getHeight();
                screen.getFont().substringWidth("\u6211", 0, 1);
                initState = 1;
                statCursor = 0;
            }
            taskTextWrapped = 0;
            for (int i = 0; i < marqueeX.length; i++) {
                marqueeX[i] = 72;
            }
            initLayout(70, 276);
            screenStep++;
            break;
        case 1:
            if (initState == 0) {
                statRowHeight = screen.getFont().getHeight();
                screen.getFont().substringWidth("\u6211", 0, 1);
                initState = 1;
                scrollDelay = 0;
            }
            game.drawWindow(screen, 0, 0, 320, 215);
            drawPanel(screen, 17, 12, 286, 123);
            spriteSheet.draw(screen, 31, 40 - spriteSheet.getFrameHeight(43), 43);
            spriteSheet.draw(screen, 31, 72 - spriteSheet.getFrameHeight(42), 42);
            screen.setColor(textColor);
            for (int i = 0; i < GameDataTable.getTaskSlots().length; i++) {
                if (i != 3) {
                    game.uiSheet.draw(screen, (320 - game.uiSheet.getFrameWidth(5)) / 2, (i << 5) + 42, 5);
                }
                if (GameDataTable.getSlotTask(i) != -1) {
                    screen.setClip(72, 0, 130, 320);
                    taskName = itemData.getTaskDesc(i);
                    int textW = screen.getFont().stringWidth(taskName);
                    screen.drawString(taskName, marqueeX[i], (i << 5) + 40, 36);
                    if (textW > 130) {
                        marqueeX[i] -= 2;
                        if (textW + marqueeX[i] < 0) {
                            marqueeX[i] = 72;
                        }
                    }
                }
                if (i == taskIndex) {
                    if (blinkOn) {
                        game.uiSheet.drawFrame(screen, 275, (i << 5) + 25, GameScreen.iconQuit, 0);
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
            if (GameDataTable.getSlotTask(taskIndex) != -1) {
                // taskTextWrapped works as a flag so the description is wrapped once per selection;
                // moving the selection clears it.
                if (taskTextWrapped == 0) {
                    wrappedLines = wrapTextWidth(itemData.getTaskText(taskIndex), screen.getFont(), 276);
                    refreshMarkup();
                    textX = 160 - textWidth / 2;
                    taskTextWrapped = 1;
                }
                if (drawWrappedText(screen, wrappedLines, textX, textScrollY - 20, panelWidth, panelHeight - 10, 0,
                        detailTop - 20, true, 0, null, textColor)) {
                    // Scrolling restarts 5 pixels below the top of the lower panel; the draw above
                    // offsets both textScrollY and detailTop by 20.
                    textScrollY = 240 - panelHeight - 10 + 5;
                    scrollDelay = 0;
                } else if (wrappedLines.length > detailPageCount && scrollDelay++ > 10) {
                    textScrollY -= scrollStep;
                }
            }
            paintDialog(screen);
            if (game.tipPending == 1) {
                open(19, false, 0);
                game.tipPending = 0;
                break;
            }
            if (dialogOpen) {
                handleKeyEvent();
                break;
            }
            switch (game.canvas.getLastKey()) {
            case 4:
                taskIndex--;
                if (taskIndex < 0) {
                    taskIndex = 3;
                }
                taskTextWrapped = 0;
                initLayout(70, 276);
                break;
            case 8:
                taskIndex++;
                if (taskIndex >= 4) {
                    taskIndex = 0;
                }
                taskTextWrapped = 0;
                initLayout(70, 276);
                break;
            case 16:
                if (GameDataTable.getSlotTask(taskIndex) != -1) {
                    open(15, false, 0);
                    taskDetailWrapped = 0;
                }
                break;
            case 131072:
                closeMenu();
                taskIndex = 0;
                initState = 0;
                break;
            }
            game.canvas.clearLastKey();
        default:
            break;
        }
    }

    public final void renderStatScreen(Graphics screen) {
        switch (screenStep) {
        case 0:
            if (initState == 0) {
                statRowHeight = spriteSheet.getFrameHeight(31);
                screen.getFont().substringWidth("\u6211", 0, 1);
                initState = 1;
                statCursor = 0;
            }
            screenStep++;
        case 1:
            game.sceneManager.drawLayer(screen);
            game.sceneManager.drawSprites(screen);
            game.drawStatusStrip(screen);
            screen.setClip(0, 0, 320, 240);
            for (int tile = 0; tile < 16; tile++) {
                screen.drawImage(game.tileBackground, 0, tile * 20, 0);
            }
            game.drawWindow(screen, 37, 0, 246, 215);
            statValues[0] = getLifeTotal();
            statValues[1] = getAttackTotal();
            statValues[2] = getDefenseTotal();
            statValues[3] = getMagicTotal();
            statValues[4] = constitutionPoints;
            statValues[5] = strengthPoints;
            statValues[6] = agilityPoints;
            statValues[7] = wisdomPoints;
            drawPanel(screen, 55, 8, 210, 105);
            spriteSheet.draw(screen, 108, 118, 40);
            spriteSheet.draw(screen, 108, 135, 41);
            int attributePointsWidth = IrisTransition.measureNumber(spriteSheet, GameScreen.attributePoints, 10, 1);
            IrisTransition.drawNumber(screen, spriteSheet,
                    108 + spriteSheet.getFrameWidth(40) + 12 + attributePointsWidth, 117 + spriteSheet.getFrameHeight(40)
                            - spriteSheet.getFrameHeight(10),
                    GameScreen.attributePoints, false, 10);
            int skillPointsWidth = IrisTransition.measureNumber(spriteSheet, GameScreen.skillPoints, 10, 1);
            IrisTransition.drawNumber(screen, spriteSheet,
                    108 + spriteSheet.getFrameWidth(41) + 12 + skillPointsWidth, 134 + spriteSheet.getFrameHeight(41)
                            - spriteSheet.getFrameHeight(10),
                    GameScreen.skillPoints, false, 10);
            for (int i = 0; i < 4; i++) {
                if (i != 3) {
                    game.uiSheet.draw(screen, (320 - game.uiSheet.getFrameWidth(5)) / 2, (statRowHeight + 13) * i + 21
                            + statRowHeight + 6, 5);
                }
                spriteSheet.drawFrame(screen, 70, (statRowHeight + 13) * i + 21, iconIds[i], 0);
                int totalWidth = IrisTransition.measureNumber(spriteSheet, statValues[i], 10, 1);
                IrisTransition.drawNumber(screen, spriteSheet,
                        70 + spriteSheet.getFrameWidth(iconIds[i]) + 17 + totalWidth,
                        20 + spriteSheet.getFrameHeight(iconIds[i]) + (statRowHeight + 13) * i
                                - spriteSheet.getFrameHeight(10),
                        statValues[i], false, 10);
                spriteSheet.drawFrame(screen, 162, (statRowHeight + 13) * i + 21, iconIds[i + 4], 0);
                int pointsWidth = IrisTransition.measureNumber(spriteSheet, statValues[i + 4], 10, 1);
                IrisTransition.drawNumber(screen, spriteSheet,
                        162 + spriteSheet.getFrameWidth(iconIds[i + 4]) + 17 + pointsWidth,
                        20 + spriteSheet.getFrameHeight(iconIds[i + 4]) + (statRowHeight + 13) * i
                                - spriteSheet.getFrameHeight(10),
                        statValues[i + 4], false, 10);
                if (game.canvas.getLastKey() == 16 && GameScreen.attributePoints >= 0 && i == statCursor) {
                    game.uiSheet.drawFrame(screen, 238, (statRowHeight + 13) * statCursor + 21, GameScreen.iconSound, 0);
                } else {
                    game.uiSheet.draw(screen, 238, (statRowHeight + 13) * i + 21, GameScreen.iconMenu);
                }
            }
            screen.setClip(0, 0, 320, 240);
            screen.setColor(16711373);
            screen.fillRect(237, (statRowHeight + 13) * statCursor + 20, 14, 13);
            drawPanel(screen, 54, 150, 212, 64);
            refreshMarkup();
            screen.setClip(0, 0, 320, 240);
            wrappedLines = wrapTextWidth(skillDescriptions[statCursor], screen.getFont(), 192);
            if (drawWrappedText(screen, wrappedLines, 64, textScrollY, 192, 54, 0, 155, true, 0, null, textColor)) {
                textScrollY = 155;
                scrollDelay = 0;
            } else if (wrappedLines.length > 3 && scrollDelay++ > 10) {
                textScrollY -= 2;
            }
            paintDialog(screen);
            if (game.tipPending == 1) {
                open(19, false, 0);
                game.tipPending = 0;
                break;
            }
            if (dialogOpen) {
                handleKeyEvent();
                break;
            }
            switch (game.canvas.getLastKey()) {
            case 4:
                statCursor--;
                if (statCursor < 0) {
                    statCursor = 3;
                }
                scrollDelay = 0;
                textScrollY = 155;
                break;
            case 8:
                statCursor++;
                if (statCursor == 4) {
                    statCursor = 0;
                }
                scrollDelay = 0;
                textScrollY = 155;
                break;
            case 16:
                switch (statCursor) {
                case 0:
                    if (GameScreen.attributePoints > 0) {
                        constitutionPoints++;
                        GameScreen.attributePoints--;
                    }
                    break;
                case 1:
                    if (GameScreen.attributePoints > 0) {
                        strengthPoints++;
                        GameScreen.attributePoints--;
                    }
                    break;
                case 2:
                    if (GameScreen.attributePoints > 0) {
                        agilityPoints++;
                        GameScreen.attributePoints--;
                    }
                    break;
                case 3:
                    if (GameScreen.attributePoints > 0) {
                        wisdomPoints++;
                        GameScreen.attributePoints--;
                    }
                    break;
                }
                break;
            case 131072:
                closeMenu();
                statCursor = 0;
                game.pageOpenedByGame = false;
                break;
            }
            game.canvas.clearLastKey();
        default:
            break;
        }
    }


	public final void drawMap(Graphics graphics) {
		mapSwitch: switch (this.mapMode) {
			// world map
			case 0:
				this.game.sceneManager.drawLayer(graphics);
				this.game.sceneManager.drawSprites(graphics);
				this.game.drawStatusStrip(graphics);
				graphics.setClip(0, 0, 320, 240);
				for (int row = 0; row < 16; row++) {
					graphics.drawImage(this.game.tileBackground, 0, row * 20, 0);
				}
				this.game.drawWindow(graphics, 37, 0, 246, 230);
				graphics.setClip(0, 0, 320, 240);
				this.game.titleSprite.draw(graphics, 160 - this.game.titleSprite.getFrameWidth(45), 5, 45);
				this.game.titleSprite.draw(graphics, 160, 5, 46);
				graphics.setClip(0, 0, 320, 240);
				graphics.drawImage(this.game.worldMapImage, 57, 23, 0);
				this.drawFrame(graphics, 57, 23, 201, 151);
				for (int map = 0; map < ItemShopScreen.mapMarkers.length; map++) {
					if (this.visitedMaps[map] == 1 && map != 14 && map != 17) {
						this.game.uiSheet.draw(graphics, ItemShopScreen.mapMarkers[map][0] + 57, ItemShopScreen.mapMarkers[map][1] + 23, 47);
					}
				}
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(ItemShopScreen.textColor);
				graphics.drawString(GameScreen.mapNames[GameScreen.currentLevel], 160, 195, 33);
				this.game.uiSheet.draw(graphics, 160 - this.game.uiSheet.getFrameWidth(5) / 2, 200, 5);
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(96941);
				graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 160, 223, 33);
				if (GameScreen.currentLevel != 14 && GameScreen.currentLevel != 17 && GameScreen.currentLevel < ItemShopScreen.mapCursorPositions.length) {
					// the cursor bobs up and down
					if (this.blinkTick < 4) {
						this.game.uiSheet.draw(graphics, ItemShopScreen.mapCursorPositions[GameScreen.currentLevel][0] + 20, ItemShopScreen.mapCursorPositions[GameScreen.currentLevel][1] + 53 + 2, 46);
					} else {
						this.game.uiSheet.draw(graphics, ItemShopScreen.mapCursorPositions[GameScreen.currentLevel][0] + 20, ItemShopScreen.mapCursorPositions[GameScreen.currentLevel][1] + 53, 46);
					}
				}
				this.blinkTick++;
				if (this.blinkTick == 8) {
					this.blinkTick = 0;
				}
				break;
			// local map
			case 1:
				{
					switch (this.screenStep) {
						case 0:
							this.game.sceneManager.drawLayer(graphics);
							this.game.sceneManager.drawSprites(graphics);
							this.game.drawStatusStrip(graphics);
							graphics.setClip(0, 0, 320, 240);
							for (int row = 0; row < 16; row++) {
								graphics.drawImage(this.game.tileBackground, 0, row * 20, 0);
							}
							this.game.drawWindow(graphics, 37, 0, 246, 230);
							graphics.setClip(0, 0, 320, 240);
							this.mapScale = 2;
							this.mapViewWidth = 200;
							this.mapViewHeight = 150;
							this.mapViewX = 57;
							this.mapViewY = 23;
							this.mapScrollX = (StageManager.getPlayer().posX >> 10) - (this.mapViewWidth >> 1 << this.mapScale) + 37;
							this.mapScrollY = (StageManager.getPlayer().posY >> 10) - (this.mapViewHeight >> 1 << this.mapScale);
							this.mapScrollSpeed = 16;
							if (GameScreen.currentLevel < ItemShopScreen.mapSplitColumns.length) {
								if (StageManager.getPlayer().posX >> 10 < ItemShopScreen.mapSplitColumns[GameScreen.currentLevel] << 4) {
									this.mapMinX = 0;
									this.mapMaxX = ItemShopScreen.mapSplitColumns[GameScreen.currentLevel] - 1 << 4;
								} else {
									this.mapMaxX = this.game.sceneManager.getTileMap().getPixelWidth();
									this.mapMinX = ItemShopScreen.mapSplitColumns[GameScreen.currentLevel] << 4;
								}
							} else {
								this.mapMinX = 0;
								this.mapMaxX = this.game.sceneManager.getTileMap().getPixelWidth();
							}
							this.mapMinY = 0;
							this.mapMaxY = this.game.sceneManager.getTileMap().getPixelHeight();
							this.screenStep++;
							break;
						case 1:
							break;
						default:
							break mapSwitch;
					}
					this.mapScrollX = Math.max(this.mapMinX - 16, this.mapScrollX);
					this.mapScrollX = Math.min(this.mapMaxX + 16 - (this.mapViewWidth << this.mapScale), this.mapScrollX);
					if (this.mapViewHeight << this.mapScale > this.mapMaxY + 16) {
						this.mapScrollY = -(this.mapViewHeight >> 1 << this.mapScale) + (this.mapMaxY >> 1);
					} else {
						this.mapScrollY = Math.min(this.mapMaxY + 16 - (this.mapViewHeight << this.mapScale), this.mapScrollY);
						this.mapScrollY = Math.max(-16, this.mapScrollY);
					}
					this.game.sceneManager.getTileMap().paint(graphics, this.mapScrollX, this.mapScrollY, this.mapViewWidth << this.mapScale, this.mapViewHeight << this.mapScale, this.mapViewX, this.mapViewY, this.mapScale);
					int heroX = (StageManager.getPlayer().posX >> 10) - this.mapScrollX >> this.mapScale;
					int markerY = (StageManager.getPlayer().posY >> 10) - this.mapScrollY >> this.mapScale;
					int heroWidth = -StageManager.getPlayer().hitLeft + StageManager.getPlayer().hitRight >> this.mapScale;
					int heroHeight = -StageManager.getPlayer().hitTop + StageManager.getPlayer().hitBottom >> this.mapScale;
					if (this.isInsideMapViewX(this.mapViewX + heroX - (heroWidth >> 1) + this.game.uiSheet.getFrameWidth(43), this.mapViewX + heroX - (heroWidth >> 1))
							&& this.overlapsMapViewY(this.mapViewY + markerY - heroHeight - 2 + this.game.uiSheet.getFrameHeight(43), this.mapViewY + markerY - heroHeight - 2)) {
						this.game.uiSheet.draw(graphics, heroX + this.mapViewX - (heroWidth >> 1), this.mapViewY + markerY - heroHeight - 2, 43);
					}
					for (int actorIndex = 0; actorIndex < StageManager.spriteDefs.length; actorIndex++) {
						byte actorType = StageManager.spriteDefs[actorIndex][0];
						if ((actorType != 51 && actorType != 51 && actorType != 53 && actorType != 61 && actorType != 85 && actorType != 65 && actorType != 57
								&& actorType != 52 && actorType != 54 && actorType != 55 && actorType != 56 && actorType != 58 && actorType != 67 && actorType != 86
								&& actorType != 60 ? 0 : 1) != 0) {
							// Each spriteDefs row holds the type in byte 0 and two-byte x and y
							// values at offsets 1 and 3. These are map pixels, shifted down to
							// minimap scale like the hero.
							int actorX = ResourceLoader.readValue(StageManager.spriteDefs[actorIndex], 1, 2) - this.mapScrollX >> this.mapScale;
							markerY = ResourceLoader.readValue(StageManager.spriteDefs[actorIndex], 3, 2) - this.mapScrollY >> this.mapScale;
							if (this.itemData.matchesTaskSlot(GameScreen.currentLevel, actorIndex, GameDataTable.getSlotTask(0))) {
								if (this.isInsideMapViewX(this.mapViewX + actorX - (heroWidth >> 1) + this.game.uiSheet.getFrameWidth(43) + 2, this.mapViewX + actorX - (heroWidth >> 1) + 2)) {
									if (this.overlapsMapViewY(this.mapViewY + markerY - heroHeight - 4, this.mapViewY + markerY - heroHeight - 4 - this.game.uiSheet.getFrameHeight(44))) {
										this.game.uiSheet.draw(graphics, this.mapViewX + actorX - (heroWidth >> 1) + 2, this.mapViewY + markerY - heroHeight - this.game.uiSheet.getFrameHeight(44) - 4, 44);
									}
									if (this.overlapsMapViewY(this.mapViewY + markerY - heroHeight - 2 + this.game.uiSheet.getFrameHeight(42), this.mapViewY + markerY - heroHeight - 2)) {
										this.game.uiSheet.draw(graphics, actorX + this.mapViewX - (heroWidth >> 1), this.mapViewY + markerY - heroHeight - 2, 42);
									}
								}
							} else if (this.itemData.searchTaskChain(GameScreen.currentLevel, actorIndex, 0)) {
								if (this.isInsideMapViewX(this.mapViewX + actorX - (heroWidth >> 1) + this.game.uiSheet.getFrameWidth(43) + 4, this.mapViewX + actorX - (heroWidth >> 1) + 4)) {
									if (this.overlapsMapViewY(this.mapViewY + markerY - heroHeight - 4, this.mapViewY + markerY - heroHeight - 4 - this.game.uiSheet.getFrameHeight(45))) {
										this.game.uiSheet.draw(graphics, this.mapViewX + actorX - (heroWidth >> 1) + 4, this.mapViewY + markerY - heroHeight - this.game.uiSheet.getFrameHeight(45) - 4, 45);
									}
									if (this.overlapsMapViewY(this.mapViewY + markerY - heroHeight - 2 + this.game.uiSheet.getFrameHeight(42), this.mapViewY + markerY - heroHeight - 2)) {
										this.game.uiSheet.draw(graphics, actorX + this.mapViewX - (heroWidth >> 1), this.mapViewY + markerY - heroHeight - 2, 42);
									}
								}
							} else if (this.isInsideMapViewX(this.mapViewX + actorX - (heroWidth >> 1) + this.game.uiSheet.getFrameWidth(43), this.mapViewX + actorX - (heroWidth >> 1))
									&& this.overlapsMapViewY(this.mapViewY + markerY - heroHeight - 2 + this.game.uiSheet.getFrameHeight(41), this.mapViewY + markerY - heroHeight - 2)) {
								this.game.uiSheet.draw(graphics, actorX + this.mapViewX - (heroWidth >> 1), this.mapViewY + markerY - heroHeight - 2, 41);
							}
						}
					}
					// mask the markers that stick out of the map view
					graphics.setColor(2569529);
					graphics.fillRect(this.mapViewX - this.game.uiSheet.getFrameWidth(43), this.mapViewY + markerY - heroHeight - 20, this.game.uiSheet.getFrameWidth(43), this.game.uiSheet.getFrameHeight(43) + 20);
					graphics.fillRect(this.mapViewX + this.mapViewWidth, markerY + this.mapViewY - heroHeight - 20, this.game.uiSheet.getFrameWidth(43), this.game.uiSheet.getFrameHeight(43) + 20);
					graphics.fillRect(this.mapViewX, this.mapViewY - this.game.uiSheet.getFrameHeight(43), this.mapViewWidth, this.game.uiSheet.getFrameHeight(43));
					graphics.fillRect(this.mapViewX, this.mapViewY + this.mapViewHeight, this.mapViewWidth, this.game.uiSheet.getFrameHeight(43));
					this.drawFrame(graphics, this.mapViewX, this.mapViewY, this.mapViewWidth + 1, this.mapViewHeight + 1);
					graphics.setClip(0, 0, 320, 240);
					graphics.setColor(2569529);
					graphics.setClip(0, 0, 320, 240);
					this.game.titleSprite.draw(graphics, 160 - this.game.titleSprite.getFrameWidth(47), 8, 47);
					this.game.titleSprite.draw(graphics, 160, 8, 46);
					graphics.setColor(ItemShopScreen.textColor);
					this.game.uiSheet.draw(graphics, 59, 179, 41);
					graphics.setClip(59, 154, 230, 100);
					graphics.drawString("\u6e38\u620f\u4eba\u7269", 69, this.game.uiSheet.getFrameHeight(41) + 159 + 23, 36);
					this.game.uiSheet.draw(graphics, 139, 179, 43);
					graphics.setClip(59, 154, 230, 100);
					graphics.drawString("\u4e3b\u89d2", 149, this.game.uiSheet.getFrameHeight(43) + 159 + 23, 36);
					this.game.uiSheet.draw(graphics, 189, 179, 42);
					graphics.setClip(59, 154, 230, 100);
					graphics.drawString("\u4efb\u52a1\u4eba\u7269", 199, this.game.uiSheet.getFrameHeight(42) + 159 + 23, 36);
					this.game.uiSheet.draw(graphics, 160 - this.game.uiSheet.getFrameWidth(5) / 2, 200, 5);
					graphics.setClip(0, 0, 320, 240);
					graphics.setColor(96941);
					graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 160, 225, 33);
					this.game.uiSheet.draw(graphics, 160 - this.game.uiSheet.getFrameWidth(5) / 2, 174, 5);
					break;
				}
			default:
				break;
		}
		switch (this.game.canvas.getLastKey()) {
			case 1:
				if (this.mapMode == 1) {
					this.mapScrollX += this.mapScrollSpeed;
				}
				break;
			case 2:
				if (this.mapMode == 1) {
					this.mapScrollX -= this.mapScrollSpeed;
				}
				break;
			case 4:
				if (this.mapMode == 1) {
					this.mapScrollY += this.mapScrollSpeed;
				}
				break;
			case 8:
				if (this.mapMode == 1) {
					this.mapScrollY -= this.mapScrollSpeed;
				}
				break;
			case 128:
				// Toggles between world and local map. Resetting screenStep makes the local map
				// re-centre on the hero each time it is entered.
				this.mapMode = (this.mapMode + 1) % 2;
				this.screenStep = 0;
				this.game.canvas.clearLastKey();
				this.game.canvas.resetKeys();
				break;
			case 65536:
				this.game.canvas.clearLastKey();
				this.game.canvas.resetKeys();
				break;
			case 131072:
				this.closeMenu();
				this.game.canvas.clearLastKey();
				this.game.canvas.resetKeys();
				break;
			default:
				break;
		}
	}

	public final void showHitEffect(int x, int y) {
		if (!this.hitEffectActive) {
			this.hitEffectActive = true;
			this.hitFrame = 0;
			this.hitX = x >> 10;
			this.hitY = y >> 10;
		}
	}

	public final void drawBanner(Graphics graphics) {
		if (this.bannerVisible) {
			this.effectSprite.drawFrame(graphics, 160, this.bannerY, this.bannerAnim, this.bannerFrame, 0);
			switch (this.bannerPhase) {
				case 0:
					this.bannerFrame++;
					if (this.bannerFrame >= this.effectSprite.getPartCount(this.bannerAnim)) {
						this.bannerPhase++;
						this.bannerFrame = this.effectSprite.getPartCount(this.bannerAnim) - 1;
					}
					break;
				case 1:
					this.bannerTimer++;
					if (this.bannerTimer >= 10) {
						this.bannerPhase++;
					}
					break;
				case 2:
					this.bannerY -= 60;
					if (this.bannerY < 0) {
						this.bannerVisible = false;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Step 0 runs once per opening. Step 1 draws each frame: either the sell grid, once
	 * confirmSelection has moved past 0 and 1, or the sub screen.
	 */
	public final void drawShopScreen(Graphics graphics) {
		switch (this.screenStep) {
			case 0:
				this.tick = 0;
				if (this.shopMode == 0) {
					this.open(10, false, 0);
					this.confirmSelection = 0;
				}
				this.pageScroll = 0;
				this.screenStep++;
				break;
			case 1:
				if (this.shopMode == 0) {
					if (this.confirmSelection != 0) {
						if (this.confirmSelection != 1) {
							switch (this.sellStep) {
								case 0:
									this.gridPage = 0;
									this.currentSlot = 0;
									this.resetMenuLayout();
									this.sellStep++;
									break;
								case 1:
									{
										this.drawPanel(graphics, panelX, panelY, this.dialogWidth, this.dialogHeight);
										graphics.setClip(0, 0, 320, 240);
										graphics.setColor(ItemShopScreen.textColor);
										graphics.drawString("\u51fa\u552e\u9053\u5177", 160, panelY + 15, 17);
										this.drawBagGrid(graphics, 160 - (this.gridCols / 2 << 4) - 22, 50, this.gridCols, this.gridRows, 18, 18, this.currentSlot);
										this.drawMoneyAligned(graphics, 152, this.panelY + this.dialogHeight - 24);
										this.drawConfirmFrame(graphics, 320 - this.panelWidth >> 1, this.baseY + (ItemShopScreen.rowHeight + this.cellH) * 3, this.panelWidth, this.panelHeight - 5);
										int selected = -1;
										if ((this.currentSlot != -1 || this.lastCursor != -1) && (this.currentSlot != this.lastCursor || this.forceRefresh == 1)) {
											selected = this.currentSlot;
											this.forceRefresh = 0;
											if (this.shopMode == 0) {
												this.buildShopTooltip(selected, 0);
											} else {
												this.buildRequirementText(this.getShopItem(selected));
											}
										}
										if (selected != -1) {
											if (ItemShopScreen.getBagItem(selected) == -1) {
												this.detailTitle = null;
											}
											if (this.detailTitle == null) {
												this.detailTitle = "";
											} else {
												this.buildShopTooltip(selected, 0);
											}
											this.wrappedLines = this.wrapTextWidth(this.detailTitle, graphics.getFont(), this.panelWidth - 6);
											this.refreshMarkup();
											if (this.wrappedLines != null) {
												this.textX = 160 - this.textWidth / 2;
											}
										}
										if (this.drawWrappedText(graphics, this.wrappedLines, this.textX, this.textScrollY, this.panelWidth, this.panelHeight - 5 - (this.detailTop - (this.baseY + (ItemShopScreen.rowHeight + this.cellH) * 3)) * 2, 0, this.detailTop, true,
												0, null, ItemShopScreen.textColor)) {
											this.textScrollY = this.baseY + (ItemShopScreen.rowHeight + this.cellH) * 3 + 10;
											this.scrollDelay = 0;
										} else if (this.wrappedLines.length > 2 && this.scrollDelay++ > 10) {
											this.textScrollY -= this.scrollStep;
										}
										if (this.lastCursor == -1 && this.currentSlot != -1) {
											this.lastCursor = this.currentSlot;
										}
										// Keys are read only when no action is pending and no
										// popup is open. actionDone is set below when an item is
										// chosen.
										if (this.actionDone == 0 && !this.dialogOpen) {
											if (this.lastCursor != -1) {
												this.lastCursor = this.currentSlot;
											}
											switch (this.game.canvas.getLastKey()) {
												case 1:
													this.currentSlot = this.currentSlot - 1 < 0 ? this.currentSlot : this.currentSlot - 1;
													if (this.currentSlot != this.lastCursor) {
														this.resetCursor();
													}
													break;
												case 2:
													this.currentSlot = this.currentSlot + 1 > 29 ? this.currentSlot : this.currentSlot + 1;
													if (this.currentSlot != this.lastCursor) {
														this.resetCursor();
													}
													break;
												case 4:
													if (this.currentSlot > this.gridCols - 1) {
														this.currentSlot = this.currentSlot - this.gridCols < 0 ? -1 : this.currentSlot - this.gridCols;
														this.resetCursor();
													}
													if (this.currentSlot == -1) {
														this.lastCursor = -1;
													}
													break;
												case 8:
													this.currentSlot = this.currentSlot + this.gridCols > 29 ? this.currentSlot : this.currentSlot + this.gridCols;
													this.resetCursor();
													break;
												case 16:
												case 65536:
													if (ItemShopScreen.getBagItem(this.currentSlot) >= 0) {
														if (this.itemData.getSlotValue(ItemShopScreen.getBagItem(this.currentSlot)) <= 0) {
															this.open(9, false, 30);
														} else {
															this.sellStackCount = this.getBagCount(this.currentSlot);
															if (this.sellStackCount != 1) {
																this.confirmKind = 1;
																this.sellQuantity = 1;
																this.sellQuantityMax = this.sellStackCount;
																this.open(8, false, 0);
															} else {
																this.confirmKind = 1;
																this.sellQuantity = 1;
																if (ItemShopScreen.inventory[this.currentSlot][ItemShopScreen.idColumn] >= 0) {
																	this.open(17, false, 0);
																}
																this.equipStep = 0;
															}
														}
														this.actionDone = 1;
													}
													break;
												case 131072:
													this.sellStep = 0;
													this.open(10, false, 0);
													this.confirmSelection = 0;
													break;
												default:
													break;
											}
											// gridCols * gridRows slots fit on a page, 5 * 2 =
											// 10 after loading, so any cursor from 10 up shows
											// page 1.
											if (this.currentSlot >= this.gridCols * this.gridRows) {
												this.gridPage = 1;
											} else {
												this.gridPage = 0;
											}
											this.game.canvas.clearLastKey();
										}
										break;
									}
								default:
									break;
							}
						} else {
							this.drawShopList(graphics);
						}
					}
				} else {
					this.drawShopList(graphics);
				}
				if (this.dialogOpen) {
					this.handleKeyEvent();
				}
				this.paintDialog(graphics);
				break;
			default:
				break;
		}
	}

	public final void drawHitEffect(Graphics graphics) {
		if (this.hitEffectActive) {
			if (this.hitFrame >= this.effectSprite.getPartCount(4)) {
				this.hitEffectActive = false;
				this.hitFrame = 0;
			} else {
				int cameraX = this.game.canvas.scrollX >> 10;
				int cameraY = this.game.canvas.scrollY >> 10;
				this.effectSprite.drawFrame(graphics, this.hitX - cameraX, this.hitY - cameraY, 4, this.hitFrame, 0);
				this.hitFrame++;
			}
		}
	}

	public final void drawHeroEffects(Graphics graphics) {
		if (this.castEffectActive) {
			if (this.castFrame >= this.effectSprite.getPartCount(2)) {
				this.castEffectActive = false;
				this.castFrame = 0;
				return;
			}
			int cameraX = this.game.canvas.scrollX >> 10;
			int cameraY = this.game.canvas.scrollY >> 10;
			this.effectSprite.drawFrame(graphics, (StageManager.getPlayer().posX >> 10) - cameraX, (StageManager.getPlayer().posY >> 10) - cameraY, 2, this.castFrame, 0);
			this.castFrame++;
		}
		if (this.auraEffectActive) {
			if (this.auraFrame >= this.effectSprite.getPartCount(3)) {
				this.auraEffectActive = false;
				this.auraFrame = 0;
			} else {
				int cameraX = this.game.canvas.scrollX >> 10;
				int cameraY = this.game.canvas.scrollY >> 10;
				this.effectSprite.drawFrame(graphics, (StageManager.getPlayer().posX >> 10) - cameraX, (StageManager.getPlayer().posY >> 10) - cameraY, 3, this.auraFrame, 0);
				this.auraFrame++;
			}
		}
	}

	public final void loadResource(int stage) throws IOException {
		switch (stage) {
			case 17:
				this.itemData.loadEquipmentData();
				break;
			case 18:
				this.itemData.loadEquipmentParams();
				break;
			case 19:
				this.itemData.loadSkillTable();
				break;
			case 20:
				this.itemData.loadSkillParams();
				break;
			case 21:
				this.itemData.loadTaskTable();
				break;
			case 22:
				this.itemData.loadTaskParams();
				break;
			case 23:
				this.itemData.loadFumoTable();
				break;
			case 24:
				this.itemData.loadFumoParams();
				break;
			case 27:
				this.iconSheet = SpriteBase.load(60, 1);
				this.effectSprite = Sprite.load(27, 1);
				break;
			case 28:
				this.spriteSheet = SpriteBase.load(44, 1);
				this.iconSprite = SpriteBase.load(45, 1);
				this.cellWidth = this.iconSheet.getFrameWidth(17);
				this.cellHeight = this.iconSheet.getFrameHeight(17);
				this.gridCols = 5;
				this.gridRows = 2;
				// Stage 28 reads cell sizes from iconSheet, which stage 27 loads, so stage 27 has to
				// run first.
				this.layoutGrid();
				break;
			default:
				break;
		}
		this.finishLoading();
	}

	public final void drawSweepEffect(Graphics graphics) {
		if (this.sweepActive) {
			this.effectSprite.drawFrame(graphics, this.sweepX, 189, 5, this.sweepFrame, 0);
			this.sweepFrame = (this.sweepFrame + 1) % this.effectSprite.getPartCount(5);
			this.sweepX += 40;
			if (this.sweepX > 320) {
				this.sweepActive = false;
			}
		}
	}

	public final void drawTeleportMenu(Graphics graphics) {
		int index = 0;
		switch (this.screenStep) {
			case 0:
				this.screenStep++;
				break;
			case 1:
				this.paintDestinations(graphics, 85, 22, 150, 180);
				this.paintDialog(graphics);
				if (!this.dialogOpen) {
					switch (this.game.canvas.getLastKey()) {
						case 4:
							if (this.teleportCount == 1) {
								this.teleportCursor = index;
								break;
							}
							this.teleportCursor = this.teleportCursor - 1 < 0 ? this.teleportCount - 1 : this.teleportCursor - 1;
							break;
						case 8:
							if (this.teleportCount == 1 || this.teleportCursor + 1 > this.teleportCount - 1) {
								this.teleportCursor = index;
								break;
							}
							index = this.teleportCursor + 1;
							this.teleportCursor = index;
							break;
						case 16:
						case 65536:
							this.screenStep = 2;
							if (this.teleportCursor == -1) {
								this.detailText = null;
							} else {
								StringBuffer buffer = new StringBuffer();
								buffer.append("\u82b1\u8d39").append(this.teleportCost(this.teleportLevels[this.teleportCursor])).append("\u4f20\u9001\u81f3")
										.append(GameScreen.mapNames[this.teleportLevels[this.teleportCursor]]).append("\u5417\uff1f");
								this.detailText = buffer.toString();
							}
							this.descLines = this.wrapTextWidth(this.detailText, this.game.canvas.font, 86);
							this.refreshMarkup();
							break;
						case 131072:
							this.game.sceneManager.dialog = null;
							StageManager.eventCode = 0;
							this.teleportCount = 0;
							this.teleportCursor = 0;
							for (int slot = 0; slot < this.teleportLevels.length; slot++) {
								this.teleportLevels[slot] = 0;
							}
							this.closeMenu();
							break;
						default:
							break;
					}
					this.game.canvas.clearLastKey();
					break;
				}
				this.handleKeyEvent();
				break;
			case 2:
				this.paintDestinations(graphics, 85, 22, 150, 180);
				this.drawDescLines(graphics, 110, 40, 100, 125);
				this.handleTeleportInput();
				break;
			default:
				break;
		}
	}

	public final int getQuickSlotItem(int slot) {
		return this.quickSlots[slot][0] > 0 ? this.quickSlots[slot][ItemShopScreen.idColumn] : -1;
	}

	public final void removeItem(int itemId, int count) {
		this.itemData.reduceDurability(itemId, count);
		for (int slot = 0; slot < ItemShopScreen.inventory.length; slot++) {
			if (ItemShopScreen.inventory[slot][ItemShopScreen.idColumn] == itemId && ItemShopScreen.inventory[slot][0] > 0) {
				if (ItemShopScreen.inventory[slot][0] >= count) {
					ItemShopScreen.inventory[slot][0] -= count;
					if (ItemShopScreen.inventory[slot][0] < 0) {
						ItemShopScreen.inventory[slot][0] = 0;
					}
					return;
				}
				// take what this stack holds and go on with the next one
				count -= ItemShopScreen.inventory[slot][0];
				ItemShopScreen.inventory[slot][0] = 0;
				if (count == 0) {
					return;
				}
			}
		}
	}

	public final int getPotionAmount(int slot) {
		int restored = 100;
		switch (this.quickSlots[slot][ItemShopScreen.idColumn]) {
			case 106:
			case 110:
				break;
			case 107:
				restored = 200;
				break;
			case 108:
				restored = 400;
				break;
			case 109:
				restored = 50;
				break;
			case 111:
				restored = 200;
				break;
			default:
				restored = 200;
				break;
		}
		return restored;
	}

	public final void setSwitch(int index, int value) {
		this.switchStates[index] = value;
	}

	public final int getCooldown(int itemId) {
		return this.cooldowns[0][itemId - 106];
	}

	public final void tickCooldowns() {
		for (int index = 0; index < 3; index++) {
			if (this.cooldowns[0][index] > 0) {
				this.cooldowns[0][index]--;
			}
			if (this.cooldowns[1][index] > 0) {
				this.cooldowns[1][index]--;
			}
		}
	}

	public final boolean addItem(int itemId, int value) {
		boolean added = false;
		int slot = this.findFreeSlot(itemId);
		if (slot != -1) {
			this.fillEntry(ItemShopScreen.inventory[slot], itemId);
			ItemShopScreen.inventory[slot][0]++;
			if (ItemShopScreen.getBagItem(slot) != -1) {
				ItemShopScreen.inventory[slot][ItemShopScreen.enchantIdColumn] = value;
				// Duration is the base duration for value plus a random bonus from
				// ResourceLoader.random(21).
				ItemShopScreen.inventory[slot][ItemShopScreen.enchantValueColumn] = this.itemData.getItemPower(value) + ResourceLoader.random(21);
			}
			this.refreshCount(this.groupOf(ItemShopScreen.inventory[slot][ItemShopScreen.idColumn]));
			this.itemData.incrementDurability(itemId);
			added = true;
		}
		return added;
	}

	public final int getSecondaryCooldown(int itemId) {
		return this.cooldowns[1][itemId - 109];
	}

    /**
     * The action menu of dialog 3, with the entry under actionMenuCursor highlighted.
     */
    private void drawOptions(Graphics g, int x, int y) {
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < actionMenuItems.length; i++) {
            if (i != actionMenuCursor) g.setColor(0x3DED8C); else g.setColor(0xFEDA69);
            g.drawString(actionMenuItems[i], x, y + (GameView.fontHeight + 3) * i, 17);
        }
    }

    /**
     * The option menu opened by openMenu, at optionMenuX, optionMenuY. Its entries are the menuLabels
     * that menuOptions lists for currentMenu.
     */
    private void paintOptionMenu(Graphics graphics) {
        if (!optionMenuOpen) {
            return;
        }
        int[] options = menuOptions[currentMenu];
        drawPanel(graphics, optionMenuX, optionMenuY, 66, (GameView.fontHeight + 3) * options.length + 10);
        graphics.setClip(0, 0, 320, 240);
        for (int i = 0; i < options.length; i++) {
            graphics.setColor(i != menuCursor ? 0x3DED8C : 0xFEDA69);
            graphics.drawString(menuLabels[options[i]], optionMenuX + 33, optionMenuY + 5 + (GameView.fontHeight + 3) * i, 17);
        }
    }

	/**
	 * The list loadGrid filled: goods in mode 0, skills otherwise. Choosing a row opens the
	 * quantity dialog 18 for goods or the confirmation 11 for a skill.
	 */
	private void drawShopList(Graphics graphics) {
		this.drawPanel(graphics, this.panelX, this.panelY, this.dialogWidth, this.dialogHeight);
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(ItemShopScreen.textColor);
		graphics.drawString(this.shopMode == 0 ? "\u8d2d\u4e70\u9053\u5177" : "\u5b66\u4e60\u6280\u80fd", 160, this.panelY + 15, 17);
		for (int row = 0; row < this.shopGoods.length && this.getShopItem(row) != -1; row++) {
			int id = this.getShopItem(row);
			graphics.setColor(row == this.currentSlot ? 0xFEDA69 : 0x3DED8C);
			graphics.drawString(this.shopMode == 0 ? this.itemData.getEquipName(id) : this.itemData.getSkillName(id), 160, this.baseY + GameView.fontHeight * row, 17);
		}
		this.drawMoneyAligned(graphics, 152, this.panelY + this.dialogHeight - 24);
		if (this.actionDone == 0 && !this.dialogOpen) {
			switch (this.game.canvas.getLastKey()) {
				case 4:
					this.currentSlot = this.currentSlot > 0 ? this.currentSlot - 1 : 0;
					break;
				case 8:
					if (this.currentSlot + 1 < this.shopGoods.length && this.getShopItem(this.currentSlot + 1) != -1) {
						this.currentSlot++;
					}
					break;
				case 16:
				case 65536:
					if (this.getShopItem(this.currentSlot) != -1) {
						this.buyQuantity = 1;
						this.open(this.shopMode == 0 ? 18 : 11, false, 0);
						this.actionDone = 1;
					}
					break;
				case 131072:
					if (this.shopMode != 0) {
						this.exitToMainMenu();
						break;
					}
					this.open(10, false, 0);
					this.confirmSelection = 0;
					break;
				default:
					break;
			}
			this.game.canvas.clearLastKey();
		}
	}

	/**
	 * Called once the cell sizes and the 5 x 2 grid are set; it does nothing.
	 */
	private void layoutGrid() {
	}

	/**
	 * Called after every loading stage; it does nothing.
	 */
	private void finishLoading() {
	}
}
