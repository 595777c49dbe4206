/*
 * Runs the game scene as a state machine on screenState: update and render switch on it, the
 * soft-key handlers move between states, and StageManager runs play once a level is built.
 * Start-up advances one onLoadStep per call, then offers the saved game or starts a new one; both
 * end in loadLevel, after which update builds the stage on its next frame. save and loadGame walk
 * the same RecordData offsets in the same order, so the layout must change in both together. Much
 * of the state is static and shared with StageManager, the actors and the item panel.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.splash.SplashScreen;
import com.obvilio.engine.GameScene;
import com.obvilio.engine.GameView;
import com.obvilio.engine.SpriteBase;
import com.obvilio.render.IrisTransition;
import com.obvilio.render.RecordData;
import com.obvilio.render.ResourceLoader;

/**
 * The game's scene: start-up loading, the new or saved game, level loads, play through
 * StageManager, the menu of item panel pages, saving, game over, sound and cheats.
 * screenState: 0 loading, 1 continue or new game, 2 level load, 5 play, 8 game over, 22 menu,
 * 23 an item panel page, 24 save prompt; 3, 4 and 29 are play states StageManager and the actors
 * read.
 */
public final class GameScreen implements GameScene
{
    /** The map id; the level script is /res/script<n>.bin. */
    public static int currentLevel;
    /** Arena lock: 1 keeps the actors inside the view. */
    public static int arenaLock;
    /** Second lock mode, cleared when an actor leaves. */
    public static int viewLock;
    /** The level whose sprite sheets are loaded. */
    public static int loadedLevel = -1;
    /** Set by a new game: level 17 then opens its dialog once. */
    public static boolean introPending;
    /** Frames left for the posted message shown now. */
    public static int messageTimer;
    /** Height of the dialog box at the bottom of the screen. */
    public static int dialogBoxHeight = 60;
    public static int pendingExp;
    /** The task slot just filled or finished. */
    public static int taskSlot;
    /**
     * 1 makes drawStatusStrip draw the stage's task HUD; kept in header byte 15 of the save.
     */
    public static int taskHudShown;
    /** Base dodge roll. */
    public static int dodgeRate = 50;
    /** Learned skill ids, -1 free. */
    public static int[] learnedSkills = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Flipped by the menu's sound entry; initSound plays or stops the music on it.
     */
    public static boolean soundOn;
    /** Volume in steps of 20. */
    public static int soundLevel = 4;
    /** Attribute points. */
    public static int attributePoints;
    /** Skill points. */
    public static int skillPoints;
    public static int comboKillRate = 1000;
    /**
     * The level applyPurchase sends the hero to.
     */
    public static int teleportLevel;
    /** Map names, indexed by map id. */
    public static String[] mapNames = new String[23];
    public static int firstSlotIcon = 50;
    public static int secondSlotIcon = 51;
    public static int thirdSlotIcon = 52;
    public static int fourthSlotIcon = 53;
    public static int fifthSlotIcon = 54;
    public static int sixthSlotIcon = 55;
    public static int seventhSlotIcon = 56;
    public static int eighthSlotIcon = 57;
    public static int iconBonus = 28;
    public static int iconQuit = 29;
    public static int iconMenu = 30;
    public static int iconSound = 31;
    /**
     * Menu entries in cursor order: 0 to 4 open the item panel page of the same index, 5 toggles
     * the sound and 6 quits, as choose decides.
     */
    private static final String[] menuNames = {"\u80cc\u5305", "\u62db\u5f0f", "\u4efb\u52a1", "\u5c5e\u6027", "\u5730\u56fe", "\u97f3\u6548", "\u9000\u51fa\u6e38\u620f"};

    static {
        // Each map name is a fixed prefix followed by its map id, e.g. id 7 gets the prefix and
        // "7".
        for (int i = 0; i < mapNames.length; i++) {
            mapNames[i] = "\u573a\u666f" + i;
        }
    }

    public GameView canvas;
    public StageManager sceneManager;
    public ItemShopScreen itemPanel;
    public GameDataTable questData;
    public DropTable dropTable;
    /** One-shot triggers fired in this level; 0 is free. */
    public int[] firedTriggers = new int[30];
    /** Spawn ids of the map sprites removed in this level; 0 is free. */
    public int[] removedSpawns = new int[30];
    public SpriteBase comboImage;
    public SpriteBase effectSheet;
    public SpriteBase iconSheet;
    /** The item panel's parts. */
    public SpriteBase uiSheet;
    public SpriteBase titleSprite;
    public Image bgImage;
    /** A 320x20 strip that covers the screen behind the item panel. */
    public Image tileBackground;
    public Image worldMapImage;
    public Image hpBarBack;
    public int screenState;
    /** The tip shown when a page is opened for the player: 0 level-up, 1 tasks, 2 equip tipItem. */
    public int tipMode;
    /** Set when a page was opened by the game: closing it resumes play. */
    public boolean pageOpenedByGame;
    /** Set when the page open now was opened from play: closing it resumes play. */
    private boolean pageFromPlay;
    /** Frames the menu waits before it opens the page of tipMode. */
    public int pageDelay;
    /** 1 makes the page opened next show its tip. */
    public int tipPending;
    public int mode;
    public int shakeCount = 5;
    /**
     * update sets these when CheatCode matches code 0, 1 or 2; newGame hands out the cheat kit
     * when either of the last two is set.
     */
    public int cheatRefill;
    public int cheatAllSkills;
    public int cheatMoreCombos;
    /**
     * Outcome flags of openKeyChest; prepareStage clears both for every new stage.
     */
    public int chestOpened;
    public int chestRefused;
    /**
     * Three equipment ids, saved in header bytes 16 to 18; they start at -1.
     */
    public int[] equipList = {-1, -1, -1};
    public int removedSpawnA;
    public int removedSpawnB;
    /** The money. */
    public int money;
    public int popupReturn;
    public int popupState;
    public int popupTimer;
    public int viewMode;
    public int tipItem;
    /**
     * The "save" record, opened on the last start-up step and again by loadGame; every read and
     * write of the game goes through it.
     */
    private RecordData record;
    /**
     * Start-up step counter; onLoadStep does work up to 30 and render draws the loading bar as
     * loadCount/31 of 200 pixels.
     */
    private int loadCount;
    /**
     * Set only by startLevelChange; until it is set, play never reloads the level even when
     * eventCode reads 16.
     */
    private boolean levelChange;
    /**
     * The item panel page drawn in state 23: 0 to 3 their own screens, any other value the map.
     */
    private int page;
    /**
     * Menu entry under the cursor, an index into menuNames.
     */
    private int cursor;
    /**
     * Queue of posted messages, oldest first; messages[0] is the one on screen and messageCount
     * counts the queued entries.
     */
    private String[] messages = new String[4];
    private int messageCount;

    public GameScreen(final GameView canvas) {
        this.canvas = canvas;
    }

    public static int leftSoftKey() {
        return 65536;
    }

    public static int rightSoftKey() {
        return 131072;
    }

    /** Text x-margin in the dialog box, right of the portrait. */
    public static int getDialogTextX() {
        return 60;
    }

    /** Half the height of the dialog text. */
    public static int getDialogTextHalfHeight() {
        return 24;
    }

    /**
     * Puts id in the first -1 slot unless it is already present; when the array is full the id is
     * not added. Example: {3, -1, -1} with 5 becomes {3, 5, -1}, and adding 3 again leaves it as
     * it is.
     */
    public static void addIfAbsent(final int[] slots, final int id) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == id) {
                return;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == -1) {
                slots[i] = id;
                return;
            }
        }
    }

    /**
     * A number of the digit frames from style on, centred on x when the digits overlap by frames
     * pixels, else starting at x, or ending there when left. Returns its width.
     */
    public static int drawNumber(final Graphics g, final SpriteBase sheet, final int x, final int y, final int value, final int style, final boolean left, final int frames) {
        // The width is measured with spacing 0 whatever frames is; a 30-pixel number at x 100 is
        // anchored at 115 with frames, at 100 when left and at 130 otherwise.
        final int width = IrisTransition.measureNumber(sheet, value, style, 0);
        IrisTransition.drawNumber(g, sheet, frames > 0 ? x + (width >> 1) : (left ? x : x + width), y, value, false, style);
        return width;
    }

    /** Starts or stops the music as soundOn says, at soundLevel. */
    public static void initSound() {
        if (soundOn) {
            // The volume is five steps of 20: soundLevel 4 gives 80.
            SplashScreen.soundPlayer.setVolume(soundLevel * 20);
            SplashScreen.soundPlayer.play(0, -1);
        }
        else {
            SplashScreen.soundPlayer.stop();
        }
    }

    /**
     * true restarts the music through initSound, so it plays only while soundOn is set; false
     * always stops it.
     */
    public final void pauseSound(final boolean on) {
        if (on) {
            initSound();
        }
        else {
            SplashScreen.soundPlayer.stop();
        }
    }

    /**
     * One start-up step per call, picked by loadCount: 0 builds the item panel, 1 to 10 preload
     * shared sprites, 17 to 28 hand the step number to the panel's loader, 29 loads sheets and
     * images, 30 opens the save; 11 to 16 and anything past 30 only count. An exception is printed
     * before loadCount++ runs, so the same step is tried again on the next call.
     */
    public final void onLoadStep() {
        try {
            if (this.loadCount == 0) {
                this.itemPanel = new ItemShopScreen(this);
                this.questData = this.itemPanel.getDataTable();
                StageManager.loadingStep = 2;
                CheatCode.startSequence();
            }
            else if (this.loadCount < 11) {
                StageManager.preloadSharedSprites();
            }
            else if (this.loadCount >= 17 && this.loadCount <= 28) {
                this.itemPanel.loadResource(this.loadCount);
            }
            else if (this.loadCount == 29) {
                this.effectSheet = SpriteBase.load(61, 1);
                this.comboImage = SpriteBase.load(62, 1);
                this.iconSheet = SpriteBase.load(63, 1);
                this.uiSheet = SpriteBase.load(64, 1);
                this.titleSprite = SpriteBase.load(65, 1);
                this.tileBackground = ResourceLoader.loadImage("/res/ui.bin", 0);
                this.worldMapImage = ResourceLoader.loadImage("/res/ui.bin", 1);
                this.hpBarBack = ResourceLoader.loadImage("/res/ui.bin", 2);
            }
            else if (this.loadCount == 30) {
                this.dropTable = DropTable.getInstance();
                this.record = RecordData.open("save", 0);
                // Header byte 0 is the marker save writes as 1: with it the player is asked
                // whether to continue, without it a new game starts at once.
                if (this.record.readHeader(0, 1) == 1) {
                    this.screenState = 1;
                }
                else {
                    this.newGame();
                }
            }
            this.loadCount++;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Clears the save and starts at level 17, with the cheat kit when a code was typed. */
    public final void newGame() {
        // The record is cleared before the panel and task defaults are rebuilt, so no stale saved
        // value can come back through a later load.
        this.record.resetAndSave();
        this.itemPanel.clearAll();
        this.itemPanel.setupDefaults();
        this.questData.resetAllSlots();
        for (int i = 0; i < learnedSkills.length; i++) {
            learnedSkills[i] = -1;
        }
        for (int i = 0; i < this.itemPanel.visitedMaps.length; i++) {
            this.itemPanel.visitedMaps[i] = 0;
        }
        this.money = 0;
        // Either of the two kit cheats typed during start-up gives the kit to the new game.
        if (this.cheatAllSkills == 1 || this.cheatMoreCombos == 1) {
            this.itemPanel.giveCheatKit();
        }
        // Level 0 is shown as level 1 in the status strip, which draws Hero.level + 1.
        Hero.setLevel(0);
        Hero.exp = 0;
        attributePoints = 0;
        skillPoints = 0;
        introPending = true;
        currentLevel = 17;
        this.loadLevel();
    }

    /** Reads the saved game back from the record store and loads its level. */
    public final void loadGame() {
        // Reads every field back in the layout save writes: header bytes 1 to 22, state slots 10
        // to 20 for the skills, record offsets 0 to 599 for the inventory, then the panel's parts
        // through saveParts.
        final RecordData r = this.record = RecordData.open("save", 0);
        currentLevel = r.readHeader(1, 1);
        Hero.setLevel(r.readHeader(2, 1));
        Hero.exp = r.readHeader(3, 4);
        this.money = r.readHeader(7, 4);
        attributePoints = r.readHeader(11, 2);
        skillPoints = r.readHeader(13, 2);
        taskHudShown = r.readHeader(15, 1);
        for (int i = 0; i < 3; i++) {
            this.equipList[i] = r.readHeader(16 + i, 1);
        }
        for (int i = 0; i < 4; i++) {
            GameDataTable.taskSlots[i] = r.readHeader(19 + i, 1);
        }
        for (int i = 0; i < learnedSkills.length; i++) {
            learnedSkills[i] = r.readState(10 + i, 1);
        }
        for (int i = 0; i < 300; i++) {
            // Cell i is row i/10, column i%10, two bytes at offset 2i: cell 123 is
            // inventory[12][3] at offset 246.
            ItemShopScreen.inventory[i / 10][i % 10] = r.readRecord(i << 1, 2);
        }
        this.saveParts(r, false);
        this.loadLevel();
    }

    /** Writes the game to the record store. */
    public final void save() {
        // What was done on this level since it was entered goes into the records first.
        this.sceneManager.saveFlags();
        final RecordData r = this.record;
        // The marker is what onLoadStep and the game-over screen read to offer the saved game.
        r.writeHeader(0, 1, 1);
        r.writeHeader(1, 1, currentLevel);
        r.writeHeader(2, 1, Hero.level);
        r.writeHeader(3, 4, Hero.exp);
        r.writeHeader(7, 4, this.money);
        r.writeHeader(11, 2, attributePoints);
        r.writeHeader(13, 2, skillPoints);
        r.writeHeader(15, 1, taskHudShown);
        for (int i = 0; i < 3; i++) {
            r.writeHeader(16 + i, 1, this.equipList[i]);
        }
        for (int i = 0; i < 4; i++) {
            r.writeHeader(19 + i, 1, GameDataTable.taskSlots[i]);
        }
        for (int i = 0; i < learnedSkills.length; i++) {
            // States 10 to 20 hold the 11 skills; saveParts uses states 21 to 34, so neither range
            // may grow into the other.
            r.writeState(10 + i, 1, learnedSkills[i]);
        }
        for (int i = 0; i < 300; i++) {
            r.writeRecord(i << 1, 2, ItemShopScreen.inventory[i / 10][i % 10]);
        }
        this.saveParts(r, true);
        r.save();
    }

    /**
     * Writes (save) or reads the item panel's state: timers hold the worn gear (0), the quick
     * slots (160), the combos (200, a byte each) and the task progress (310); items the stack
     * counts per item id; states 21-34 the allocated points, slot count and chosen combos; flags
     * the visited maps (0) and the tasks done (25).
     */
    private void saveParts(final RecordData r, final boolean save) {
        // One walk serves both directions, so a field added here is saved and loaded at the same
        // offset.
        final ItemShopScreen p = this.itemPanel;
        final int[][][] tables = {p.equipment, p.quickSlots, p.cardTable};
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < tables[t].length * 10; i++) {
                // Ten cells per row: equipment takes timer offsets from 0 in two-byte steps, quick
                // slots from 160, combos from 200 one byte each. They fit only while equipment has
                // at most 8 rows, quick slots at most 2 and the combo table at most 11, since task
                // progress starts at 310.
                tables[t][i / 10][i % 10] = keep(r, save, 0, t == 2 ? 200 + i : t * 160 + i * 2, t == 2 ? 1 : 2, tables[t][i / 10][i % 10]);
            }
        }
        final int[][] tasks = this.questData.taskRows;
        // Columns 1 to 3 of a task row hold its progress, column 0 the task id; i < 45 caps this
        // at 15 rows, offsets 310 to 398.
        for (int i = 0; i < tasks.length * 3 && i < 45; i++) {
            tasks[i / 3][1 + i % 3] = keep(r, save, 0, 310 + i * 2, 2, tasks[i / 3][1 + i % 3]);
        }
        final int[] counts = this.questData.equipDurability[0];
        // At most 150 stack counts, two bytes each from item offset 0.
        for (int i = 0; i < counts.length && i < 150; i++) {
            counts[i] = keep(r, save, 1, i * 2, 2, counts[i]);
        }
        p.constitutionPoints = keep(r, save, 2, 21, 2, p.constitutionPoints);
        p.strengthPoints = keep(r, save, 2, 23, 2, p.strengthPoints);
        p.agilityPoints = keep(r, save, 2, 25, 2, p.agilityPoints);
        p.wisdomPoints = keep(r, save, 2, 27, 2, p.wisdomPoints);
        p.slotCount = keep(r, save, 2, 29, 2, p.slotCount);
        p.equippedSlots[0] = keep(r, save, 2, 31, 2, p.equippedSlots[0]);
        p.equippedSlots[1] = keep(r, save, 2, 33, 2, p.equippedSlots[1]);
        // Visited maps take flag bytes from 0; more than 25 maps would run into the done flags at
        // 25.
        for (int i = 0; i < p.visitedMaps.length; i++) {
            p.visitedMaps[i] = keep(r, save, 3, i, 1, p.visitedMaps[i]);
        }
        // The done flags are the task table's extra last row.
        final int[] done = this.questData.taskData[this.questData.taskData.length - 1];
        // At most 25 done flags, flag bytes 25 to 49.
        for (int i = 0; i < done.length && i < 25; i++) {
            done[i] = keep(r, save, 3, 25 + i, 1, done[i]);
        }
    }

    /** Saving writes value to record kind (0 timers, 1 items, 2 states, 3 flags); loading reads it. */
    private static int keep(final RecordData r, final boolean save, final int kind, final int at, final int size, final int value) {
        // Loading ignores value and returns the stored one; saving writes value and returns it
        // unchanged, so the assignments in saveParts change nothing then.
        if (!save) {
            return kind == 0 ? r.readTimer(at, size) : (kind == 1 ? r.readItem(at, size) : (kind == 2 ? r.readState(at, size) : r.readFlag(at, size)));
        }
        if (kind == 0) {
            r.writeTimer(at, size, value);
        }
        else if (kind == 1) {
            r.writeItem(at, size, value);
        }
        else if (kind == 2) {
            r.writeState(at, size, value);
        }
        else {
            r.writeFlag(at, size, value);
        }
        return value;
    }

    /** Drops the current level and starts loading currentLevel, one step per frame. */
    private void loadLevel() {
        // A stage is released before the next is built; on the first load there is none yet, and
        // loadedLevel is set here instead.
        if (this.sceneManager != null) {
            this.sceneManager.release();
            this.sceneManager = null;
        }
        else {
            loadedLevel = currentLevel;
        }
        // The loop takes firedTriggers' length for both arrays, so the two must stay the same
        // size.
        for (int i = 0; i < this.firedTriggers.length; i++) {
            this.firedTriggers[i] = this.removedSpawns[i] = 0;
        }
        this.levelChange = false;
        StageManager.loadingStep = 2;
        // State 2 makes the next update call build the stage of currentLevel.
        this.screenState = 2;
    }

    /** Starts the level change to currentLevel: the closing iris, then the load. */
    public final void startLevelChange() {
        this.levelChange = true;
        // Event 15 with the closing iris centred on the hero's screen position; update calls
        // loadLevel once eventCode reads 16 while levelChange is set.
        StageManager.eventCode = 15;
        IrisTransition.start(180, StageManager.getPlayer().posX - this.canvas.scrollX, StageManager.getPlayer().posY - this.canvas.scrollY);
    }

    /** The level's sprites are placed: the locks are open and the hero's accessories act again. */
    public final void prepareStage() {
        this.itemPanel.enableAccessories();
        arenaLock = 0;
        viewLock = 0;
        this.chestOpened = 0;
        this.chestRefused = 0;
    }

    public final void update() {
        // When the shown message's timer runs out, the queue moves one left and the next message
        // gets 30 frames; the last one just ends with messageCount 0. Example: 2 queued and timer
        // 1 give timer 0, count 1, messages[1] moved to [0] and timer 30.
        if (messageTimer > 0 && --messageTimer == 0 && --this.messageCount > 0) {
            System.arraycopy(this.messages, 1, this.messages, 0, this.messageCount);
            messageTimer = 30;
        }
        // Other results of matchCheatCode change nothing.
        switch (CheatCode.matchCheatCode()) {
            case 0:
                this.cheatRefill = 1;
                break;
            case 1:
                this.cheatAllSkills = 1;
                break;
            case 2:
                this.cheatMoreCombos = 1;
                break;
        }
        switch (this.screenState) {
            // These states wait for a key or another caller, so there is nothing to step.
            case 0:
            case 1:
            case 8:
            case 23:
            case 24:
                break;
            case 2:
                // A null stage leaves screenState at 2, so the call is repeated on the next frame.
                this.sceneManager = StageManager.loadStage(this, currentLevel);
                if (this.sceneManager != null) {
                    this.itemPanel.visitedMaps[currentLevel] = 1;
                    this.sceneManager.reset();
                    this.sceneManager.resetBackdrop();
                    // Only when no event is running does the level open with the short iris and
                    // event 17; otherwise the running event is kept.
                    if (StageManager.eventCode == 0) {
                        IrisTransition.start(5, StageManager.getPlayer().posX - this.canvas.scrollX, StageManager.getPlayer().posY - this.canvas.scrollY);
                        StageManager.eventCode = 17;
                    }
                    this.screenState = 5;
                    // The level's music starts afresh: the splash's jingle, still playing, would keep it out.
                    this.pauseSound(false);
                    this.pauseSound(true);
                    // The first frame of play places the sprites before anything is drawn.
                    this.sceneManager.update();
                }
                break;
            case 22:
                this.updateMenu();
                break;
            default:
                // Every other state is play: the level is reloaded once the closing iris of a
                // level change has finished.
                if (this.levelChange && StageManager.eventCode == 16) {
                    this.loadLevel();
                }
                else {
                    this.sceneManager.update();
                }
                break;
        }
    }

    private void updateMenu() {
        if (this.pageDelay > 0) {
            // A page opened for the player: the cursor stands on it until the timer runs out.
            this.cursor = this.tipMode == 0 ? 3 : (this.tipMode == 1 ? 2 : 0);
            if (--this.pageDelay == 0) {
                this.openPage(this.cursor);
            }
            return;
        }
        switch (this.canvas.getLastKey()) {
            case 4:
                // Up with wrap: from entry 0 of 7, (0 + 6) % 7 = 6, the last entry.
                this.cursor = (this.cursor + menuNames.length - 1) % menuNames.length;
                break;
            case 8:
                this.cursor = (this.cursor + 1) % menuNames.length;
                break;
            case 1:
            case 2:
                if (this.cursor == 5) {
                    // Keys 1 and 2 lower or raise the volume, only on the sound entry and kept
                    // within 1 to 5: 5 plus 1 stays 5.
                    soundLevel = Math.max(1, Math.min(5, soundLevel + (this.canvas.getLastKey() == 1 ? -1 : 1)));
                    initSound();
                }
                break;
            case 16:
                this.choose();
                break;
            default:
                // Any other key returns before the keys are cleared, so it stays readable as the
                // last key.
                return;
        }
        this.canvas.clearLastKey();
        this.canvas.resetKeys();
    }

    private void openPage(final int page) {
        this.page = page;
        this.screenState = 23;
        this.canvas.clearLastKey();
        this.canvas.resetKeys();
    }

    public final void render(final Graphics g) {
        g.setClip(0, 0, 320, 240);
        switch (this.screenState) {
            case 0:
                try {
                    this.canvas.drawLoading(g);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.loadCount > 0) {
                    // The bar grows to 200 pixels over 31 steps: at loadCount 15 it is 15 * 200 /
                    // 31 = 96 pixels.
                    IrisTransition.fillRect(g, 60, 200, this.loadCount * 200 / 31, 6, 3348998);
                }
                break;
            case 1:
            case 2:
            case 8:
                IrisTransition.fillRect(g, 0, 0, 320, 240, 0);
                IrisTransition.drawOutlinedText(g, this.screenState == 2 ? "\u8bfb\u53d6\u4e2d..." : (this.screenState == 1 ? "\u7ee7\u7eed\u6e38\u620f\uff1f" : "\u6e38\u620f\u7ed3\u675f"), 160, 110, 0, 16777215, 17);
                if (this.screenState != 2) {
                    this.drawSoftKeys(g, this.screenState == 1 ? "\u7ee7\u7eed" : "\u8bfb\u6863", this.screenState == 1 ? "\u65b0\u6e38\u620f" : "\u9000\u51fa");
                }
                break;
            case 22:
                this.sceneManager.render(g);
                this.drawWindow(g, 100, 30, 120, menuNames.length * 20 + 16);
                for (int i = 0; i < menuNames.length; i++) {
                    // Entry 5 shows soundLevel, or 0 while the sound is off; the entry under the
                    // cursor gets its own text colour.
                    IrisTransition.drawOutlinedText(g, i == 5 ? menuNames[i] + (soundOn ? soundLevel : 0) : menuNames[i], 160, 40 + i * 20, i == this.cursor ? 16711680 : 0, 16777215, 17);
                }
                this.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
                break;
            case 23:
                switch (this.page) {
                    case 0:
                        this.itemPanel.renderBagScreen(g);
                        break;
                    case 1:
                        this.itemPanel.render(g);
                        break;
                    case 2:
                        this.itemPanel.renderTaskList(g);
                        break;
                    case 3:
                        this.itemPanel.renderStatScreen(g);
                        break;
                    // Page 4, opened from play by the right key, and any other value show the map.
                    default:
                        this.itemPanel.drawMap(g);
                        break;
                }
                break;
            case 24:
                this.sceneManager.render(g);
                this.drawRoundBox(g, 90, 90, 140, 40);
                IrisTransition.drawOutlinedText(g, "\u4fdd\u5b58\u8fdb\u5ea6\uff1f", 160, 102, 0, 16777215, 17);
                this.drawSoftKeys(g, "\u662f", "\u5426");
                break;
            default:
                this.sceneManager.render(g);
                break;
        }
    }

    public final void onLeftKey() {
        switch (this.screenState) {
            case 1:
                this.loadGame();
                break;
            case 8:
                // At game over the saved game is loaded when the marker is set, else a new game
                // starts.
                if (this.record.readHeader(0, 1) == 1) {
                    this.loadGame();
                }
                else {
                    this.newGame();
                }
                break;
            case 5:
                // While eventCode is not 0 the key is left uncleared so the running dialog or
                // panel still reads it.
                if (StageManager.eventCode != 0) {
                    // A dialog or a panel of the play screen takes the key.
                    return;
                }
                this.openMenu();
                break;
            case 22:
                // While pageDelay counts down, the menu takes no choice; the page of tipMode opens
                // by itself.
                if (this.pageDelay == 0) {
                    this.choose();
                }
                break;
            case 24:
                // The game is saved before the message is posted and play resumes.
                this.save();
                this.postMessage("\u4fdd\u5b58\u6210\u529f", 0);
                this.resumeGame();
                break;
            default:
                return;
        }
        // A handled key is cleared so it is not read again by the state just entered.
        this.canvas.clearLastKey();
        this.canvas.resetKeys();
    }

    /** The menu entry under the cursor: a page, sound on or off, or quit. */
    private void choose() {
        if (this.cursor == 5) {
            soundOn = !soundOn;
            initSound();
        }
        else if (this.cursor == 6) {
            this.canvas.midlet.requestStop();
        }
        else {
            this.openPage(this.cursor);
        }
    }

    public final void onRightKey() {
        switch (this.screenState) {
            case 1:
                this.newGame();
                break;
            case 8:
                this.canvas.midlet.requestStop();
                break;
            case 5:
                if (StageManager.eventCode != 0) {
                    return;
                }
                // pageFromPlay makes returnToMenu go straight back to play when the map closes.
                this.pageOpenedByGame = false;
                this.pageFromPlay = true;
                this.openPage(4);
                break;
            case 22:
                if (this.pageDelay == 0) {
                    this.resumeGame();
                }
                break;
            case 24:
                this.resumeGame();
                break;
            default:
                return;
        }
        this.canvas.clearLastKey();
        this.canvas.resetKeys();
    }

    private void openMenu() {
        // Only play with no event running enters the menu; pause calls this as well, so a pause
        // during a dialog stays in play.
        if (this.screenState == 5 && StageManager.eventCode == 0) {
            this.pageOpenedByGame = false;
            this.pageDelay = 0;
            this.screenState = 22;
        }
    }

    /** The MIDlet was paused: the music stops (the splash makes its player) and play waits in the menu. */
    public final void pause() {
        if (SplashScreen.soundPlayer != null) {
            this.pauseSound(false);
        }
        this.openMenu();
    }

    /** The MIDlet goes on: play that could not wait in the menu (a dialog runs) has its music again. */
    public final void resume() {
        if (this.screenState == 5) {
            this.pauseSound(true);
        }
    }

    /** Back from an item panel page to the menu, or to play when play opened it. */
    public final void returnToMenu() {
        // A page opened from play returns to play; any other returns to the menu with no delay
        // left.
        if (this.pageFromPlay) {
            this.resumeGame();
            return;
        }
        this.screenState = 22;
        this.pageDelay = 0;
    }

    /** Back from the menu or a page to play. */
    public final void resumeGame() {
        this.pageFromPlay = false;
        this.screenState = 5;
        this.pauseSound(true);
    }

    public final boolean isPageOpenedByGame() {
        return this.pageOpenedByGame;
    }

    /** Opens the page that the tip mode names; closing it resumes play. flag skips the tip. */
    public final void openTipPage(final boolean flag, final int mode) {
        this.tipMode = mode;
        // flag true sets tipPending to 0, so the page opens without its tip.
        this.tipPending = flag ? 0 : 1;
        this.pageOpenedByGame = true;
        // The menu shows for 15 update frames with the cursor forced onto the page before it
        // opens.
        this.pageDelay = 15;
        this.screenState = 22;
    }

    /** Opens the page of tip mode for the item arg. */
    public final void openTipPageFor(final int mode, final int arg) {
        this.tipItem = arg;
        this.openTipPage(false, mode);
    }

    /** The save-point NPC: asks whether to save. */
    public final void askSave() {
        this.screenState = 24;
        this.canvas.clearLastKey();
        this.canvas.resetKeys();
    }

    /** While the game is not in play, the hero's keys are dropped. */
    public final void clearInput() {
        if (this.screenState != 5) {
            this.canvas.clearLastKey();
        }
    }

    public final void postMessage(final String text, final int delay) {
        // A full queue drops messages[0], the one on screen: with 4 queued, entries 1 to 3 move
        // down and the new text goes to index 3.
        if (this.messageCount == this.messages.length) {
            System.arraycopy(this.messages, 1, this.messages, 0, --this.messageCount);
        }
        this.messages[this.messageCount++] = text;
        // Only an idle queue takes the delay; a message queued behind another gets 30 frames when
        // its turn comes, and its delay is not used.
        if (messageTimer <= 0) {
            messageTimer = 30 + delay;
        }
    }

    public final void resetMessages() {
        this.messageCount = 0;
        messageTimer = 0;
    }

    /**
     * The strip under the map, the soft keys, the hero's level, life and energy, the task lines
     * and the message shown now.
     */
    public final void drawStatusStrip(final Graphics g) {
        this.drawSoftKeys(g, "\u83dc\u5355", "\u5730\u56fe");
        final Hero hero = StageManager.getPlayer();
        // Hero.level counts from 0, so level 0 is shown as 1.
        IrisTransition.drawOutlinedText(g, "\u7b49\u7ea7" + (Hero.level + 1), 40, 238, 0, 16777215, 36);
        this.drawBar(g, 94, hero.hitPoints, hero.maxHitPoints, 12582912);
        this.drawBar(g, 190, hero.energy, hero.maxEnergy, 2121920);
        if (taskHudShown == 1) {
            this.sceneManager.drawHud(g);
        }
        if (messageTimer > 0 && this.messageCount > 0) {
            g.setClip(0, 0, 320, 240);
            IrisTransition.drawOutlinedText(g, this.messages[0], 160, 90, 0, 16776960, 17);
        }
    }

    /** A bar in the strip at x, filled for value of max, the two numbers on it. */
    private void drawBar(final Graphics g, final int x, final int value, final int max, final int color) {
        // Negative values show as 0 and the fill stops when full: 150 of 100 fills all 90 pixels,
        // 50 of 200 fills 90 * 50 / 200 = 22.
        final int shown = Math.max(0, value);
        IrisTransition.fillRect(g, x, 219, 90, 17, 4210752);
        IrisTransition.fillRect(g, x, 219, 90 * Math.min(shown, max) / max, 17, color);
        g.setClip(0, 0, 320, 240);
        IrisTransition.drawOutlinedText(g, shown + "/" + max, x + 45, 237, 0, 16777215, 33);
    }

    private void drawSoftKeys(final Graphics g, final String left, final String right) {
        IrisTransition.fillRect(g, 0, 215, 320, 25, 0);
        IrisTransition.drawOutlinedText(g, left, 4, 238, 0, 16777215, 36);
        IrisTransition.drawOutlinedText(g, right, 316, 238, 0, 16777215, 40);
    }

    /** The dialog box, light. */
    public final void drawDialogBox(final Graphics g) {
        // With the default height of 60, the box starts at y 180 and is 58 tall, 5 pixels in from
        // each side.
        this.drawWindow(g, 5, 240 - dialogBoxHeight, 310, dialogBoxHeight - 2);
    }

    /** The dialog box, dark, for white text. */
    public final void drawDarkDialogBox(final Graphics g) {
        IrisTransition.fillRect(g, 0, 240 - dialogBoxHeight, 320, dialogBoxHeight, 0);
    }

    /** A framed panel. */
    public final void drawWindow(final Graphics g, final int x, final int y, final int w, final int h) {
        IrisTransition.fillRect(g, x, y, w, h, 549758);
        g.setColor(9829886);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A see-through brown box with a light border: what is under it (the world map) shows. */
    public final void drawRoundBox(final Graphics g, final int x, final int y, final int w, final int h) {
        // A new image of w-2 by h-2 pixels is built on every call and drawn with its alpha; the
        // border lines stop two pixels short of each corner, so the corners stay open.
        final int[] pixels = new int[(w - 2) * (h - 2)];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xA0331A06;
        }
        g.setClip(0, 0, 320, 240);
        g.drawImage(Image.createRGBImage(pixels, w - 2, h - 2, true), x + 1, y + 1, 0);
        g.setColor(9829886);
        g.drawLine(x + 2, y, x + w - 3, y);
        g.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
        g.drawLine(x, y + 2, x, y + h - 3);
        g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
    }

    private int recordKey(final int kind, final int level, final int id) {
        // Packs kind from bit 14 up, level into bits 8 to 13 and the low 8 bits of id, plus 1 so
        // no key is 0, the list's end mark. Example: kind 1, level 3, id 7 gives 16384 + 768 + 7 +
        // 1 = 17160; a level above 63 or an id above 255 would share keys with others.
        return (kind << 14 | level << 8 | id & 255) + 1;
    }

    /** Whether the persistent record is there: kind 0 trigger, 1 map sprite gone, 2 pickup. */
    private boolean findRecord(final int key) {
        // Scans 350 two-byte slots at offsets 600 to 1298, just past the inventory; keys are
        // packed from the front, so the first 0 ends the search.
        for (int i = 600; i < 1300; i += 2) {
            final int v = this.record.readRecord(i, 2);
            if (v == key) {
                return true;
            }
            if (v == 0) {
                break;
            }
        }
        return false;
    }

    private void addRecord(final int key) {
        // A key already present is not stored twice; when all 350 slots are taken the key is not
        // stored.
        for (int i = 600; i < 1300; i += 2) {
            final int v = this.record.readRecord(i, 2);
            if (v == key) {
                return;
            }
            if (v == 0) {
                this.record.writeRecord(i, 2, key);
                return;
            }
        }
    }

    /** (-1, level, spawnId): the map sprite is gone; (trigger, level, -1): the trigger fired. */
    public final boolean hasRecord(final int trigger, final int level, final int spawnId) {
        // For the current level the in-memory arrays hold what happened since it was entered;
        // anything not found there is looked up among the stored keys. Example: (-1, currentLevel,
        // 12) is true as soon as removedSpawns holds 12.
        final int[] stats = trigger == -1 ? this.removedSpawns : this.firedTriggers;
        final int id = trigger == -1 ? spawnId : trigger;
        if (level == currentLevel && id != 0) {
            for (int i = 0; i < stats.length; i++) {
                if (stats[i] == id) {
                    return true;
                }
            }
        }
        return this.findRecord(this.recordKey(trigger == -1 ? 1 : 0, level, id));
    }

    /** Keeps the level's fired triggers (mode 0) or removed sprites (mode 1). */
    public final void saveRecords(final int[] triggers, final int level, final int[] sprites, final int mode) {
        // mode picks both the array and the key kind, so triggers are stored as kind 0 and sprites
        // as kind 1; zeros are free slots and skipped.
        final int[] ids = mode == 0 ? triggers : sprites;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != 0) {
                this.addRecord(this.recordKey(mode, level, ids[i]));
            }
        }
    }

    public final boolean hasPickupRecord(final int trigger) {
        // Pickups use key kind 2 on the current level, apart from triggers and removed sprites.
        return this.findRecord(this.recordKey(2, currentLevel, trigger));
    }

    public final void addPickupRecord(final int trigger) {
        this.addRecord(this.recordKey(2, currentLevel, trigger));
    }

    public final boolean addItem(final int itemId) {
        return this.itemPanel.addItem(itemId);
    }

    /** The script takes the item from the bag. */
    public final void useItem(final int itemId) {
        this.itemPanel.removeItem(itemId, 1);
    }

    /** A chest that wants a key: the key item is used up, or the chest stays shut. */
    public final void openKeyChest(final int keyItem) {
        if (this.itemPanel.getItemCount(keyItem) > 0) {
            this.itemPanel.removeItem(keyItem, 1);
            this.chestOpened = 1;
        }
        else {
            this.postMessage("\u9700\u8981\u94a5\u5319", 0);
            this.chestRefused = 1;
        }
    }

    /** Equipping an item (on) counts for the tasks that ask for it. */
    public final void applyItemEffect(final int itemId, final boolean on) {
        if (on) {
            this.checkTaskCompletion(itemId);
        }
    }

    /** A teleport bought at the shop: the level change to teleportLevel. */
    public final void applyPurchase() {
        // saveFlags runs while currentLevel still names the level being left.
        this.sceneManager.saveFlags();
        currentLevel = teleportLevel;
        this.startLevelChange();
    }

    /** An equipped accessory readies the hero's skill (key 9). */
    public final void setItemEnabled(final int itemId, final boolean enabled) {
        Hero.setSkillReady(enabled);
    }

    /** A dialog or task ended: the finished task slots are settled. */
    public final void markTaskDone() {
        for (int i = 0; i < 4; i++) {
            // With several finished slots the last one is kept in taskSlot; with none, taskSlot
            // keeps its old value.
            if (GameDataTable.getSlotTask(i) != -1 && this.questData.isSlotDone(i)) {
                taskSlot = i;
            }
        }
    }

    /** The task now in the slot starts from no progress. */
    public final void clearTaskProgress(final int slot) {
        for (int i = 0; i < this.questData.taskRows.length; i++) {
            if (this.questData.taskRows[i][0] == GameDataTable.getSlotTask(slot)) {
                // Every row of the slot's task has its three progress columns set to -1.
                this.questData.taskRows[i][1] = this.questData.taskRows[i][2] = this.questData.taskRows[i][3] = -1;
            }
        }
    }

    /** A kill of typeId counts for every task that asks for it. */
    public final void checkTaskCompletion(final int typeId) {
        // Each active slot gets at most one increment, in the column findRequirementColumn returns
        // for typeId.
        for (int i = 0; i < 4; i++) {
            if (GameDataTable.getSlotTask(i) != -1) {
                final int column = this.questData.findRequirementColumn(i, typeId);
                if (column != -1) {
                    this.questData.incrementProgress(i, column);
                }
            }
        }
    }

    /** A task item drops (its id) only while a task still asks for it, else -1. */
    public final int filterTaskItem(final int itemId) {
        for (int i = 0; i < 4; i++) {
            if (GameDataTable.getSlotTask(i) != -1 && this.questData.findRequirementColumn(i, itemId) != -1) {
                return itemId;
            }
        }
        return -1;
    }

    /** The hero's attack with a tenth of random spread. */
    public final int rollAttack() {
        final int attack = this.itemPanel.getAttackTotal();
        // The spread bound is attack / 10 + 1: an attack of 45 adds ResourceLoader.random(5).
        return attack + ResourceLoader.random(attack / 10 + 1);
    }

    /** The power of the skill the hero's chain is on (skill table column 9). */
    public final int getSkillPower(final int action) {
        return this.questData.getSkillPower(action);
    }

    /** The combo of slot 0 (key 5) or 1 (key 7). */
    public final int[] getSlotCombo(final int slot) {
        // Reading a slot's combo also leaves that slot selected on the item panel.
        this.itemPanel.selectedSlot = slot;
        return this.itemPanel.getSelectedData();
    }

    public final void setViewMode(final int key) {
        this.viewMode = key == 8192 ? 1 : 0;
    }
}
