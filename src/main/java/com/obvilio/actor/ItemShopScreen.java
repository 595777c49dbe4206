package com.obvilio.actor;

/**
 * Declared final, so this class cannot be subclassed. Its tables are static and therefore shared
 * by every instance.
 */
public final class ItemShopScreen {

    /**
     * Eight packed int colors. Entries 0 and 5 are equal, and so are entries 3 and 6.
     */
    private static final int[] colorPalette = {
        11974326, 58918, 2910207, 12866303,
        16460544, 11974326, 12866303, 10719302
    };

    /**
     * Public, static and mutable, so any class can change this color for all instances.
     */
    public static int textColor = 2752496;
    /**
     * Thirty rows of ten columns. The ten static column indices below run 0 through 9, so each one
     * addresses exactly one column of a row.
     */
    public static int[][] slotGrid = new int[30][10];

    /**
     * These indices are static and not final, so changing one moves that column for every
     * instance. Any value outside 0..9 would index past the ten columns of slotGrid.
     */
    private static int tabZero = 0;
    private static int idColumn = 1;
    private static int colFirst = 2;
    private static int colSecond = 3;
    private static int bonusColumn = 4;
    private static int attackColumn = 5;
    private static int costColumn = 6;
    private static int lastTouchY = 7;
    private static int valueColumn = 8;
    private static int itemExpIndex = 9;

    private static final String[] attributeNames = {
        "攻击力+", "防御力+", "魔法+", "生命+",
        "@1附魔生命+", "@1附魔魔法+", "@1附魔防御+",
        "@1附魔攻击+", "@1附魔闪避+", "@1附魔爆击+"
    };
    
    /**
     * Two prefixes, indexed 0 and 1.
     */
    private static final String[] labelPrefixes = {"@3", "@6"};
    private static final String[] mainMenuItems = {"查看", "装备", "分解", "丢弃", "取消"};
    /**
     * equipEnabled, secondarySlotCodes and itemEnabled each hold one value per entry of
     * mainMenuItems, 0 or -1. All four arrays must keep the same length of five.
     */
    private static final int[] equipEnabled = {0, -1, -1, 0, 0};
    private static final int[] secondarySlotCodes = {0, -1, -1, -1, 0};
    private static final int[] itemEnabled = {0, 0, -1, -1, 0};
    private static final String[] menuItems = {"查看", "卸下", "取消"};
    
    private static final String[] itemNames = {"火云套装", "冰魄套装", "风雷套装"};
    private static final String[] actionMenuItems = {"查看", "设置", "丢弃", "取消"};
    private static final String[] enchantActions = {"查看", "附魔", "取消"};
    private static final String[] buttonLabels = {"购买", "出售"};

	/**
	 * Static and not final, so a change here applies to every instance. This is separate from the
	 * instance field rowHeight2.
	 */
	private static int rowHeight = 2;
	private static int headerOffset = 28;
	 
    private static final String[] detailActions = {"查看详情", "放弃任务"};
    
    private static final String[] skillDescriptions = {
        "每点体质增加10点生命。每升2级获得1点技能点，可以到村镇内找技能师升级招式。",
        "每点力量增加3点攻击。每升2级获得1点技能点，可以到村镇内找技能师升级招式。",
        "每点敏捷增加4点防御。每升2级获得1点技能点，可以到村镇内找技能师升级招式。",
        "每点悟性增加12点法力。每升2级获得1点技能点，可以到村镇内找技能师升级招式。"
    };
    
    /**
     * Thirty-five entries. Unlike the other string tables this one is not final, so entries can be
     * replaced at runtime.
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

    private static final String[] tipTexts = {
        "恭喜升级！请加点",
        "请浏览任务详情",
        "请装备"
    };
    
    /**
     * Eight entries, all -1.
     */
    private static final int[] EMPTY_INTS = {-1, -1, -1, -1, -1, -1, -1, -1};
    
    /**
     * Twenty-three {x, y} pairs. Entries 14 and 17 are both {0, 0}.
     */
    private static final int[][] coordPairs = {
        {186, 137}, {178, 100}, {157, 67}, {114, 66}, {87, 82}, 
        {115, 140}, {28, 91}, {44, 130}, {72, 8}, {188, 51}, 
        {131, 31}, {30, 40}, {79, 53}, {172, 87}, {0, 0}, 
        {108, 17}, {188, 15}, {0, 0}, {143, 128}, {131, 107}, 
        {83, 119}, {37, 139}, {57, 73}
    };
    
    /**
     * Twenty-three {x, y} pairs, the same count as coordPairs. Entries 14 and 17 are identical,
     * and several y values are negative.
     */
    private static final int[][] cursorOffsets = {
        {202, 83}, {221, 56}, {171, 17}, {142, 49}, {84, 56}, 
        {113, 100}, {44, 35}, {67, 81}, {79, -27}, {198, 3}, 
        {166, -22}, {52, -9}, {92, 4}, {211, 38}, {37, -30}, 
        {131, -25}, {195, -26}, {37, -30}, {176, 83}, {135, 76}, 
        {103, 73}, {84, 102}, {73, 26}
    };
    
    private static final String[] menuLabels = {
        "设置为", "设置为", "离开", "编辑", "清空", "设置", "插入", "删除"
    };
    
    /**
     * Every value here lies in 0..7, which is the index range of the eight-entry menuLabels. A
     * value of 8 or more would fall outside that array.
     */
    private static final int[][] comboSequences = {
        {0, 1, 2}, {0, 1, 3, 4, 2}, {5, 6, 7, 2}
    };
    /**
     * Thirteen entries, with -1 appearing at positions 1, 5 and 8 through 12.
     */
    private static final int[] layoutValues = {
        80, -1, 254, 246, 256, -1, 275, 207, -1, -1, -1, -1, -1
    };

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

    public int screenX;
    public int screenY;
    private int menuCursor;
    private int menuTop;
    private int menuCount;
    private int menuScroll;
    private int subCursor;
    private int subTop;
    private int subCount;
    private int subScroll;
    public int pageIndex;
    private int listCursor;
    private int listTop;
    private int listCount;
    private int listScroll;
    private int tabIndex;
    private int slotCursor;
    private int slotRow;
    private int textWidth;
    private int cursorX;
    private int dialogTop;
    private int cursorY;
    private int anchorX;
    private int anchorY;
    private int confirmSelection;
    private int buttonIndex;
    private int frameCount;
    private int frameDelay;
    private int frameIndex;
    private int effectCount;
    private int effectTimer;
    private int cellW;
    private int cellH;
    private int panelX;
    private int panelY;
    private int rowHeight2;
    private int itemCount;
    private int selectedMenu;
    private int dialogLeft;
    private int count;
    private int expiryTime;
    private int cooldownTime;
    private int initState;
    private int queueSize;
    private int queueHead;
    private int queueTail;
    private int confirmToggle;
    private int maxCharge;
    public com.obvilio.engine.SpriteBase font;
    private int chargeStep;
    private int pendingQuantity;
    public int mode;
    private int comboCount;
    private int comboTimer;
    private int arrowTipX;
    private int idColumnInstance;
    private int arrowRightX;
    private int blinkPhase;
    private int colFirstInstance;
    private int colSecondInstance;
    private int bonusColumnInstance;
    private int actionType;
    private int comboPenalty;
    private boolean active;
    private boolean dismissing;
    private boolean active2;
    private int currentSubMenu;
    private String detailTitle;
    private String[] wrappedLines;
    private int[] comboTable;
    private String detailText;
    private String[] descLines;
    private int[] altComboTable;
    private com.obvilio.engine.SpriteBase spriteSheet;
    private com.obvilio.engine.SpriteBase iconSprite;
    private int listOffset;
    private int activeRow;
    private int blinkCounter;
    private int lineHeight;
    private boolean confirmVisible;
    private int columnWidth;
    private boolean tipVisible;
    private byte tutorialStep;
    private String tipText;
    private int columnGap;
    private int scrollX;
    private int scrollY;
    private int scrollMaxX;
    private int scrollMaxY;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int arrowX;
    private int arrowY;
    private boolean scrollEnabled;
    private int[] slotIds;
    private int[] slotCounts;
    private int shopCursor;
    private int shopTop;
    private int priceX;
    private int priceY;
    private int priceWidth;
    private int priceHeight;
    private int mapCursor;
    private int mapTarget;
    private int mapPointCount;
    private boolean mapOpen;
    private int editCursor;
    private int editTop;
    private int editCount;
    private int editScroll;
    private boolean editing;
    private int editSlot;
    private int editColumn;
    private int editRow;
    private StringBuffer editBuffer;
    private int hintIndex;
    private int hintX;
    private int hintY;
    private int hintTimer;
    private int questCursor;
    private int questTop;
    private com.obvilio.engine.Animation animation;
    private int animX;
    private int animY;
    public int selectedIndex;
    private boolean confirmOpen;
    private boolean messageOpen;
    private int messageIndex;
    private int messageTimer;
    private int tutorialIndex;
    private int tutorialTimer;
    private boolean tutorialActive;
    private int[][] tutorialSteps;
    /**
     * Only these two buffers and alertType are initialized here. Every other reference field
     * starts null and every int starts 0, so the arrays, grids and buffers must be assigned before
     * first use.
     */
    private StringBuffer nameBuffer = new StringBuffer("");
    private StringBuffer descBuffer = new StringBuffer("");
    private int alertType = 0;
    public int[][] itemTable;
    private StringBuffer tipBody;
    private StringBuffer tempBuffer;
    private StringBuffer charBuffer;
    private int displayValue;
    private int displayBonus;
    private int displayTotal;
    public int money;
    public int skillPoints;
    public int attributePoints;
    public int killValue;
    private int[][] upperGrid;
    private int[][] lowerGrid;
    private int gridCursor;
    private int gridTop;
    private StringBuffer titleBuffer;
    private StringBuffer footerBuffer;
    public int[][] skillTable;
    private int[][] comboGrid;
    private int comboCursor;
    private int comboRow;
    private int comboColumn;
    private int comboLength;
    private int[][] suitGrid;
    private int suitCursor;
    private int suitIndex;
    private int suitCount;
    private int suitX;
    private int suitY;
    private int suitWidth;
    private int suitHeight;
    private int suitTop;
    private int suitScroll;
    private String promptTitle;
    private String promptText;
    private int promptType;
    private StringBuffer promptBuffer;
    private int promptTimer;
    private int promptX;
    private int promptY;
    private int promptWidth;
    private int promptHeight;
    private int[] enchantSlots;
    private int enchantCursor;
    private int enchantTarget;
    private int enchantType;
    private int enchantCost;
    private int[] questIds;
    private int[] questStates;
    public int questCount;
    public int[] equipSlots;
    public int[] equipBonuses;
    private int equipCursor;
    private int equipTop;
    public int[][] bagItems;
    private int[] bagCounts;
    private int[] bagFlags;
    private boolean bagFull;
    private int bagCursor;
    private int bagTop;
    private int bagScroll;
    private int bagColumns;
    private int bagRows;
    public int bagSize;
    private int sellCursor;
    private int sellTop;
    private boolean selling;
    private int sellPrice;
    private boolean buying;
    private int buyPrice;
    private boolean tradeConfirmed;
    private int tradeCount;
    private boolean tradeDone;
    private int tradeItem;
    private int tradeTotal;
    private int[] tradeSlots;
    public int[] shortcutSlots;
    private int[] shortcutIcons;
    private int shortcutCursor;
    private int[] levelUpValues;
    private int[] levelUpDeltas;
    private int[][] menuLayout;
    private int[][] panelLayout;
    private int[][] cursorLayout;
    private GameScreen game;
    private GameDataTable dataTable;
}
