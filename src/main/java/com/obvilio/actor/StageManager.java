/*
 * Runs one game level: it loads the level's data in numbered steps, keeps the global sprite table
 * and the sprite pools, advances the level each frame and draws it. Static arrays read from the
 * level stream (sprites, spriteDefs, triggerData and the per-cell trigger and spawn lists) are
 * shared by the static helpers and the single instance that loadStage builds. The map is split
 * into cells. When the camera's cell changes, updateScroll spawns the new cell's sprites from
 * pools and tells departing ones to leave. update and render both dispatch on eventCode, which
 * triggers, dialogs and transitions switch between play, dialog, door, death and message modes.
 * reset sets the focus sprite and current cell that update relies on, and release frees the level
 * again.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteBase;
import com.obvilio.engine.TileMap;
import com.obvilio.render.IrisTransition;
import com.obvilio.render.ResourceLoader;
import com.obvilio.script.ScriptRunner;

import java.io.InputStream;

public final class StageManager {
    /**
     * Level data read by loadStage. sprites, spriteDefs and spriteCount are public and static, so
     * other classes can reach the current level's actors without a reference to the instance.
     */
    private static int initialSpriteCount;
    private static int arrivalX;
    private static int arrivalY;
    private static int arrivalMode;
    /**
     * Step counter shared by preloadSharedSprites and loadStage. Each call of either reads it to
     * pick a step and then advances it by one.
     */
    public static int loadingStep;
    /**
     * Count of sprite definitions in the level, read as an unsigned byte. Indices below it in
     * sprites belong to those definitions. The 20 extra slots above it hold actors that
     * spawnSprite places without a definition index.
     */
    public static int spriteCount;
    /**
     * Frame mode read by update and render. In this code 0 is normal play, 15 to 18 walk a door
     * transition, 19 is the death iris, 20 a running dialog, 22 a key prompt from a type 12
     * trigger and 23 a scrolling message.
     */
    public static int eventCode;
    /**
     * Number of filled entries at the front of sortedSprites. updateSprites restarts it at 0 each
     * frame and addSprite appends.
     */
    private static int activeCount;
    /**
     * One flag per definition index. releaseSprite sets it for sprites that were not spawned after
     * start, and spawnSprite then refuses that index until reset clears the array.
     */
    private static boolean[] spawnBlocked;
    /**
     * One flag per trigger record. runTriggers skips a set trigger while the focus sprite stays
     * inside its rectangle, and clears it on leaving for types 3 and 11 only.
     */
    private static boolean[] triggered;
    public static Actor[] sprites;
    private static Actor[] sortedSprites;
    /**
     * Buckets that updateSprites fills from getDirState: value 1, value -1, and every other value.
     * They fix the update order: 1 first, then the others, then -1.
     */
    private static Actor[] typeOneSprites;
    private static Actor[] typeMinusOneSprites;
    private static Actor[] typeZeroSprites;
    private static byte[][] triggerData;
    public static byte[][] spriteDefs;
    /**
     * Per map cell, the trigger ids that runTriggers tests. The entry is null for a cell without
     * triggers.
     */
    private static byte[][] cellTriggerLists;
    /**
     * Per map cell, the sprite definition indices spawned when the camera enters that cell. The
     * merge walk in updateScroll needs each list sorted ascending.
     */
    private static byte[][] cellSpawnLists;
    /**
     * Definition indices that reset spawns every time, before the starting cell's own list.
     */
    private static byte[] initialSprites;
    private static boolean arrivalPending;
    /**
     * Rows of [sprite id, pool size] from the stream. Loading steps 7 to 12 build one pool of that
     * size in spriteCache for each distinct id. With 100 rows and 100 pools, both the table size
     * and every sprite id must stay below 100.
     */
    private static int spawnTableSize = 0;
    private static Actor[][] spriteCache = new Actor[100][];
    private static int[][] spawnTable = new int[100][2];
    /**
     * Holds up to 40 newly entered definition indices for one cell change.
     */
    private static byte[] newSpriteIds = new byte[40];
    private static StageManager instance = null;
    private static InputStream levelStream = null;
    /**
     * First byte of the stage header after the cell size. A value of 2 adds two skipped bytes
     * before the level id, and the value is passed to tileMap.setLevel together with that id.
     */
    private static int lastFlag = 1;
    /**
     * Names that drawTaskLine prints for monster targets. The last entry is used for any target
     * the switch there does not match.
     */
    private static final String[] monsterNames = new String[]{
            "牛魔王",
            "持枪天兵",
            "蝙蝠怪",
            "持剑虎怪",
            "玉兔",
            "哮天犬",
            "熊怪",
            "石头怪",
            "六耳猕猴",
            "二郎神",
            "持刀虎怪",
            "持斧虎怪",
            "持戈天兵",
            "持戟天兵",
            "狐狸精",
            "白骨精",
            "蜘蛛精",
            "神秘怪物"
    };

    public boolean fightRunning;
    protected int textScroll;         // 文本滚动位置
    /**
     * Grid of camera cells. cellWidth and cellHeight come from the stream, cellTotal is columns
     * times rows, and currentCell is the cell whose trigger and spawn lists are live.
     */
    private int cellTotal;
    private int cellWidth;
    private int cellHeight;
    private int currentCell;
    public boolean fighting;
    public int peakCombo;
    /**
     * Camera bound stored by a type 9 trigger for applyCameraBound, in the same shifted units as
     * the trigger bytes.
     */
    private int boundMode;
    private int boundX;
    private int boundBottom;
    private int combo;
    /**
     * Corner arrays of the two four-point polygons of the swing trail. They are null while no
     * trail runs. setSwingTrail allocates them, and the end of phase 4 in drawSwingFrame drops
     * them.
     */
    private int[] swingTopY;
    private int swingWidth;
    private int swingDepth;
    private int lastEvent;
    /**
     * Copied from a type 13 trigger into the boss actor it spawns.
     */
    private int spawnedType;
    private int spawnedLevel;
    private int spawnedFacing;
    private int spawnedDropTable;
    /**
     * Set to 1 when the type 13 boss is spawned. runTriggers spawns a boss only while it is 0.
     */
    private int bossState;
    private int gateMin;
    private int gateMax;
    private int recentCount;
    /**
     * Boss bar state drawn by render. healthBarStep 0 is the steady phase and 1 the blinking
     * phase, and healthBarTimer counts frames across both.
     */
    private int healthBarMax;
    private int healthBarValue;
    private int healthBarTimer;
    /**
     * When it is not 0, drawSprites darkens the screen. At 2 the screen is fully black and
     * drawLayer skips the map.
     */
    private int fadeState;
    private int promptKey;
    /**
     * Wave settings copied from a type 1 trigger and reused by every spawnWaveActor call of that
     * wave. liveSpawns counts the actors still to be placed or beaten, and the wave ends at 0.
     */
    private int spawnKind;
    private int liveSpawns;
    private int spawnPosY;
    private int spawnLevel;
    private int spawnDropTable;
    private int spawnIndex;
    /**
     * Task value that ends a type 13 lock. When the first slot's task equals it, update releases
     * the arena lock and the camera.
     */
    private int exitTask;
    private int messageScroll;
    private int messageStep;
    private int messageTimer;
    protected int loadStep;
    private int healthBarStep;
    public int portraitFrame;
    public int rowsPerPage;
    public boolean keyPromptActive;
    public int messageState;
    private int comboTimer;
    public String[] textRows;
    private int boostStep;
    private int boostFrames;
    private int effectX;
    private int effectY;
    private int frameCounter;
    public boolean comboDropReached;
    protected GameScreen game;
    private TileMap tileMap;
    private Actor focusSprite;
    public boolean sceneHidden;
    public boolean freeCast;
    public boolean actionDone;
    /**
     * Per wave slot, the frames left after its actor is beaten before the slot refills and is
     * freed. Each starts at 20.
     */
    private int[] spawnTimers;
    public boolean pendingExit;
    private String message;           // 待显示的提示文本
    private int[] textLines;
    protected ScriptRunner dialog;
    public GameView lockedView;
    private boolean effectActive;
    private boolean effectDone;
    private int effectType;
    private int effectTimer;
    private int effectFrame;
    private int effectOwner;
    private boolean boundPending;
    /**
     * Source of the dialog script actors. Step 13 loads one per pool entry, and openDialog takes
     * them by id.
     */
    private ActionController dialogFactory;
    private boolean comboBoosting;
    private int[] swingTopX;
    private int[] swingBottomX;
    private int[] swingBottomY;
    private boolean healthBarShown;
    private FighterBase[] spawned;
    private boolean waveRunning;
    public StringBuffer dialogText = new StringBuffer("");
    /**
     * Ring of the last 8 effect owners. runTriggers does not rearm a type 11 trigger whose id is
     * in it. reset fills it with -1 so that a trigger with id 0 is not matched by the default
     * zeros.
     */
    private int[] recentTriggers = new int[8];
    private StringBuffer textBuffer = new StringBuffer("");  // 通用拼接缓冲区
    private int swingOffset = 0;
    private int swingCount = 0;
    private int swingPhase = 0;
    private StringBuffer taskBuffer = new StringBuffer("");
    private int taskLineRow = 0;
    /**
     * Corners of the polygon that drawSprites fills during the fade.
     */
    private int[] fadeXs = new int[]{0, 240, 240, 0};
    private int[] fadeYs = new int[]{0, 0, 320, 320};
    private int fadeLevel = 0;

    /**
     * Loads the shared sprite sheets for the current step, then advances loadingStep. Steps
     * without a case, such as 10, only advance, so the counter moves by one on every call.
     */
    public static void preloadSharedSprites() {
        switch (loadingStep) {
            case 2:
                Sprite.load(0, 1);
                Sprite.load(79, 1);
                break;
            case 3:
                Sprite.load(1, 1);
                Sprite.load(28, 1);
                Sprite.load(33, 1);
                Sprite.load(40, 1);
                Sprite.load(41, 1);
                break;
            case 4:
                SpriteBase.load(45, 1);
                Sprite.load(32, 1);
                Sprite.load(2, 1);
                break;
            case 5:
                Sprite.load(3, 1);
                Sprite.load(84, 1);
                Sprite.load(76, 1);
                Sprite.load(77, 1);
                break;
            case 6:
                Sprite.load(82, 1);
                Sprite.load(80, 1);
                Sprite.load(4, 1);
                Sprite.load(5, 1);
                break;
            case 7:
                Sprite.load(10, 1);
                Sprite.load(13, 1);
                Sprite.load(9, 1);
                break;
            case 8:
                Sprite.load(12, 1);
                Sprite.load(11, 1);
                Sprite.load(7, 1);
                break;
            case 9:
                Sprite.load(14, 1);
                Sprite.load(8, 1);
                Sprite.load(6, 1);
                Sprite.load(23, 1);
                break;
            case 11:
                Sprite.load(91, 1);
                Sprite.load(16, 1);
                break;
        }
        loadingStep++;
    }

    /**
     * Loads one step per call, chosen by loadingStep, so loading can be spread over frames. Steps 2
     * to 12 return null and step 13 returns the finished instance. Step 2 is the only one that
     * builds the instance, so a new load must start with loadingStep at 2. preloadSharedSprites
     * moves the same counter.
     */
    public static StageManager loadStage(GameScreen game, int level) {
        StageManager result = null;
        try {
	        switch (loadingStep) {
	            case 2:
					// Step 2 drops any earlier instance and stream and builds a fresh manager with
					// a 320 by 215 tile map.
					instance = null;
					levelStream = null;
					instance = new StageManager();
					instance.tileMap = new TileMap(320, 215);
					instance.game = game;
					instance.dialogFactory = ActionController.getInstance(instance);
	                break;
	            case 3:
					// Opens the level's record in /res/s.bin. The stream stays open across the
					// following calls and is closed only in step 13.
					levelStream = ResourceLoader.openStream("/res/s.bin", level);
					instance.cellWidth = ResourceLoader.readShort(levelStream);
					instance.cellHeight = ResourceLoader.readShort(levelStream);
	                break;
	            case 4:
					// The byte stays in lastFlag after the call because the field is static.
					if ((lastFlag = levelStream.read()) == 2) {
						ResourceLoader.readByte(levelStream);
						ResourceLoader.readByte(levelStream);
					}
					ResourceLoader.readByte(levelStream);
					byte levelId = ResourceLoader.readByte(levelStream);
					instance.tileMap.setLevel(levelId, lastFlag);
	                break;
	            case 5:
					// Pool sizes are read as signed bytes and lifted back into 0 to 255, so a
					// stored -56 becomes 200. Sprite ids in column 0 are kept as read.
					spawnTableSize = levelStream.read();
					for (int n = 0; n < spawnTableSize; n++) {
						spawnTable[n][0] = ResourceLoader.readByte(levelStream);
						spawnTable[n][1] = ResourceLoader.readByte(levelStream);
						if (spawnTable[n][1] < 0) {
							spawnTable[n][1] += 256;
						}
					}
					byte triggerCount = ResourceLoader.readByte(levelStream);
					// The count is a signed byte, so a level holds 0 to 127 trigger records.
					triggerData = new byte[triggerCount][];
					triggered = new boolean[triggerCount];

					for (int n = 0; n < triggerCount; n++) {
						// Each trigger record is a 22-byte fixed header plus the stored extra
						// length. runTriggers reads the type at offset 0, the trigger rectangle as
						// 2-byte values at 14, 16, 18 and 20, and the type-specific parameters
						// from offset 22 on.
						int len = ResourceLoader.readByte(levelStream) + 22;
						triggerData[n] = new byte[len];
						levelStream.read(triggerData[n]);
					}

					// sprites and the four draw and bucket lists get 20 slots past the definitions
					// for actors spawned without a definition index.
					spriteCount = levelStream.read();
					sprites = new Actor[spriteCount + 20];
					sortedSprites = new Actor[spriteCount + 20];
					typeOneSprites = new Actor[spriteCount + 20];
					typeMinusOneSprites = new Actor[spriteCount + 20];
					typeZeroSprites = new Actor[spriteCount + 20];
					spriteDefs = new byte[spriteCount][];
					spawnBlocked = new boolean[spriteCount];

					for (int n = 0; n < spriteCount; n++) {
						// Each definition is its stored extra length plus a 7-byte fixed part.
						// spawnSprite reads byte 0 of it as the sprite id.
						int len = ResourceLoader.readByte(levelStream) + 7;
						spriteDefs[n] = new byte[len];
						levelStream.read(spriteDefs[n]);
					}
	                break;
	            case 6:
					// The cell count is rows times columns, counting whole cells only: a 640 by
					// 430 map cut into 320 by 215 cells gives 2 * 2 = 4.
					instance.cellTotal = instance.tileMap.getPixelHeight() / instance.cellHeight * (instance.tileMap.getPixelWidth() / instance.cellWidth);
					cellTriggerLists = new byte[instance.cellTotal][];

					for (int cell = 0; cell < instance.cellTotal; cell++) {
						// Trigger-list lengths are read as signed bytes, so only 1 to 127 allocate a
						// list. Spawn-list lengths below use read() and allow 1 to 255. Cells
						// without entries stay null, and every reader checks for null.
						byte len = ResourceLoader.readByte(levelStream);
						if (len > 0) {
							cellTriggerLists[cell] = new byte[len];
							levelStream.read(cellTriggerLists[cell]);
						}
					}

					// The initial list length is a signed byte, so the list holds 0 to 127
					// indices.
					initialSpriteCount = ResourceLoader.readByte(levelStream);
					initialSprites = new byte[initialSpriteCount];
					levelStream.read(initialSprites);

					cellSpawnLists = new byte[instance.cellTotal][];
					for (int cell = 0; cell < instance.cellTotal; cell++) {
						int len = levelStream.read();
						if (len > 0) {
							cellSpawnLists[cell] = new byte[len];
							levelStream.read(cellSpawnLists[cell]);
						}
					}
	                break;
	            case 7:
	            case 8:
	            case 9:
	            case 10:
	            case 11:
	            case 12:
					// 每步最多预载 20 种精灵
					int from = Math.min((loadingStep - 7) * 20, 100);
					// Step 7 covers rows 0 to 19, step 8 rows 20 to 39, and so on up to step 11
					// with rows 80 to 99. Step 12 gets 100 for both from and to and loads nothing.
					// The loop also stops at spawnTableSize.
					int to = Math.min((loadingStep - 6) * 20, 100);

					for (int n = from; n < to; n++) {
						if (n >= spawnTableSize) {
							break;
						}

						Sprite.load(spawnTable[n][0], 2);
						int spriteId = spawnTable[n][0];
						int count = spawnTable[n][1];

						// A pool is built only once per sprite id, so a later row with the same id
						// keeps the first size. release keeps pool 0 across levels, so that pool
						// is not rebuilt.
						if (spriteCache[spriteId] == null) {
							spriteCache[spriteId] = new Actor[count];
							for (int i = 0; i < count; i++) {
								spriteCache[spriteId][i] = Actor.createSprite(spriteId, Sprite.get(spriteId));
							}
						}
					}
	                break;
	            case 13:
					// The script file name uses GameScreen.currentLevel, not the level argument.
					instance.dialog = null;
					StringBuffer base = (new StringBuffer("/res/script")).append(GameScreen.currentLevel).append(".bin");

					for (int n = 0; n < ActionController.poolSize; n++) {
						instance.dialogFactory.loadActor(base.toString(), n);
					}

					instance.waveRunning = false;
					levelStream.close();
					levelStream = null;
					// This step advances loadingStep itself and returns directly, so the shared
					// increment after the switch is skipped.
					loadingStep++;
					instance.tileMap.reset();
					return instance;
	        }
	        loadingStep++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds both trail quads from the current position, with x and y in 10-bit fixed point and
     * sx and sy as the scroll in pixels. The top quad spans swingWidth on each side of the origin,
     * from the screen top down to originY. The bottom quad is swingDepth wider on each side.
     * drawSwingFrame adds swingOffset to these base values before it draws.
     */
    private void updateSwingPath(int x, int y, boolean facingRight, int sx, int sy) {
        int originX;
        if (!facingRight) {
            originX = (x >> 10) - sx + 3;
        } else {
            originX = (x >> 10) - sx - 3;
        }

        int originY = (y >> 10) - sy;
        this.swingTopX[0] = originX - this.swingWidth;
        this.swingTopX[1] = this.swingWidth + originX;
        this.swingTopX[2] = this.swingTopX[1];
        this.swingTopX[3] = this.swingTopX[0];
        this.swingTopY[0] = 0;
        this.swingTopY[1] = 0;
        this.swingTopY[2] = originY;
        this.swingTopY[3] = originY;
        this.swingBottomX[0] = originX - this.swingWidth - this.swingDepth;
        this.swingBottomX[1] = originX + this.swingWidth + this.swingDepth;
        this.swingBottomX[2] = this.swingBottomX[1];
        this.swingBottomX[3] = this.swingBottomX[0];
        this.swingBottomY[0] = 0;
        this.swingBottomY[1] = 0;
        this.swingBottomY[2] = originY;
        this.swingBottomY[3] = originY;

        // After two completed widenings, any phase other than 3 becomes 2, which starts the final
        // shrink.
        if (this.swingCount >= 2 && this.swingPhase != 3) {
            this.swingPhase = 2;
        }
    }

    /**
     * Prints one quest line for each requirement with a value of 1 or more. The value splits into
     * a kind and a target: 2036 gives kind 2 and target 36, which names monsterNames[2]. Kinds 2
     * and 4 name a monster, and kinds 1, 3 and 5 use getEquipName. Kinds up to 2 show progress;
     * higher kinds show the task parameter on both sides.
     */
    private void drawTaskLine(Graphics g,int slot, int column, int requirement) {
        if (game.questData.getParamAt(GameDataTable.getSlotTask(slot), column) < 1) {
            return;
        }

        // The buffer is reused for every line, so it is emptied first.
        this.taskBuffer.delete(0, this.taskBuffer.length());
		g.setClip(0, 0, 320, 240);
        int requirementValue = game.questData.getParamAt(GameDataTable.getSlotTask(slot), column);
        int kind = requirementValue / 1000;
        int target = requirementValue - kind * 1000;
        // Kinds other than 1 to 5 add no name, so their line starts with the count.
        if (kind == 2 || kind == 4) {
				String result;
	            switch(target) {
	                case 30://牛魔王
					result = monsterNames[0];
                    break;
	                case 33://持剑虎怪
					result = monsterNames[3];
                    break;
	                case 36://蝙蝠怪
					result = monsterNames[2];
	                    break;
					case 40://持刀虎怪
					result = monsterNames[10];
                    break;
                case 41://持斧虎怪
					result = monsterNames[11];
	                    break;
	                case 35://哮天犬
					result = monsterNames[5];
	                    break;
	                case 34://玉兔
					result = monsterNames[4];
	                    break;
	                case 31://持枪天兵
					result = monsterNames[1];
                    break;
                case 44://持戈天兵
					result = monsterNames[12];
                    break;
                case 45://持戟天兵
					result = monsterNames[13];
                    break;
                case 32://熊怪
					result = monsterNames[6];
	                    break;
	                case 37:// 石头怪
					result = monsterNames[7];
	                    break;
	                case 38:// 六耳猕猴
					result = monsterNames[8];
                    break;
                case 39://二郎神
					result = monsterNames[9];
                    break;
                case 47://狐狸精
					result = monsterNames[14];
                    break;
                case 48://白骨精
					result = monsterNames[15];
                    break;
                case 49://蜘蛛精
					result = monsterNames[16];
                    break;
                default:
					result = monsterNames[17];
            }
			this.taskBuffer.append(result);
        } else if (kind == 1 || kind == 3 || kind == 5) {
            this.taskBuffer.append(game.questData.getEquipName(target));
		}
		// Kinds 1 and 2 read the slot's progress for this requirement. Higher kinds print the task
		// parameter on both sides, so the line shows n/n.
		int progress = kind <= 2 ? game.questData.getProgressNext(slot, requirement) : game.questData.getTaskParam(slot, column);
        g.setColor(0xff00ff);
		g.drawString(this.taskBuffer.append(" (").append(progress).append("/").append(game.questData.getTaskParam(slot, column)).append(")").toString(), 10, taskLineRow * GameView.fontHeight + 10, 0);

        // drawHud resets the row to 0. Each printed line moves the next one down by one font
        // height from y 10.
        ++taskLineRow;
    }

    /**
     * Draws one frame of sprite sheet 16, part type, at a world position shifted by the camera
     * scroll, then advances effectFrame and wraps it at the part count of part 0. The pickup
     * effect and the key prompt share effectFrame, effectX and effectY, so with both active the
     * frame advances twice per render.
     */
    private void drawEffect(Graphics g, boolean active, int x, int y, int type) {
        if (!active) {
            return;
        }

		GameView m = game.canvas;
		int mx = m.scrollX >> 10;
		int my = m.scrollY >> 10;
		Sprite.get(16).drawFrame(g, x - mx, y - my, type, this.effectFrame, 0);

		this.effectFrame = (this.effectFrame + 1) % Sprite.get(16).getPartCount(0);
    }

    /**
     * Unlike releaseSprite, it does not block the index, so the definition can spawn again when
     * its cell is entered anew.
     */
    public static void removeSpriteAt(int id) {
        if (sprites[id] != null) {
            sprites[id].initialized = false;
            sprites[id] = null;
        }
    }

    /**
     * A request is ignored while an effect of the same type runs, so a trigger that fires again
     * does not restart the animation. x is taken as an unsigned byte and y as signed before the
     * shift by 4: bytes -56 and -1 give 3200 and -16.
     */
    private void startEffect(int x, int y, int type, int clock, int owner) {
        if ((!effectActive || effectType != type)) {
            effectActive = true;
            effectDone = false;
            effectX = (x & 255) << 4;
            effectY = y << 4;
            effectType = type;
            effectTimer = clock;
            effectFrame = 0;
            effectOwner = owner;
        }
    }

    /**
     * The entry holds only until updateSprites rebuilds the list from sprites, which starts
     * activeCount at 0 again.
     */
    public static void addSprite(Actor a) {
        sortedSprites[activeCount++] = a;
    }

    /**
     * Each new hit adds the skill's bonus. The first hit of a chain allows frameDelay + 9
     * frames before the chain drops, and later hits allow 8. The timer only runs down while no
     * attack is active.
     */
    private void updateCombo() {
        // A boost adds boostStep once per update until boostFrames runs out. With slot 2 and a
        // bonus of 5, the hit adds 5 and the next two updates add 5 each, 15 in all.
        if (this.comboBoosting) {
            if (this.boostFrames-- > 0) {
                this.combo += this.boostStep;
            } else {
                this.comboBoosting = false;
            }
        }

        if (this.fighting && getPlayer().actionId != -1 && !getPlayer().isBusy()) {
            int bonus = this.game.questData.getCooldown(getPlayer().currentAction());
            int level = getPlayer().getSlot();
            this.comboBoosting = false;
            if (level != -1) {
                this.comboBoosting = true;
            }

            // Only slots 0, 2, 4 and 6 set a boost, lasting 1 to 4 frames. Any other slot except
            // -1 sets comboBoosting with the old boostFrames, which adds nothing once the last
            // boost has ended.
            switch (level) {
                case 0:
                    this.setComboBoost(bonus, 1);
                    break;
                case 2:
                    this.setComboBoost(bonus, 2);
                    break;
                case 4:
                    this.setComboBoost(bonus, 3);
                    break;
                case 6:
                    this.setComboBoost(bonus, 4);
                    break;
            }

            // With a frameDelay of 6, the first hit of a chain sets the timer to 15.
            if (this.combo == 0) {
                this.comboTimer = getPlayer().frameDelay + 8 + 1;
            } else {
                this.comboTimer = 8;
            }
            this.combo = bonus + this.combo;
        }

        if (this.peakCombo < this.combo) {
            this.peakCombo = this.combo;
        }

        if (getPlayer().actionId == -1) {
            this.comboTimer--;
        }

        // resetCombo also clears peakCombo and fighting, so the whole chain ends when the timer
        // does.
        if (this.comboTimer < 0) {
            this.resetCombo();
        }
    }

	/**
	 * Copies every non-null sprite into the draw list and into three buckets, then updates the
	 * buckets in order. Sprites whose spawnId has a record for this level are skipped, and an
	 * enemy type moves only while its spawnFlag is 0.
	 */
	private final void updateSprites() {
        activeCount = 0;
        // While arenaLock is 1 and sprite 0 is an on-screen enemy type, nothing is updated this
        // frame and the draw list stays empty.
        if (Actor.isEnemyType(sprites[0]) && sprites[0].isInScreen() && GameScreen.arenaLock == 1) {
            return;
        }

        int zeroCount = 0;
        int minusCount = 0;
        int oneCount = 0;

        for (int n = 0; n < sprites.length; n++) {
            if (sprites[n] == null) {
                continue;
            }

            sortedSprites[activeCount++] = sprites[n];
            switch (sprites[n].getDirState()) {
                case -1:
                    typeMinusOneSprites[minusCount] = sprites[n];
                    ++minusCount;
                    break;
                case 1:
                    typeOneSprites[oneCount] = sprites[n];
                    ++oneCount;
                    break;
                default:
                    typeZeroSprites[zeroCount] = sprites[n];
                    ++zeroCount;
            }
        }

        for (int i = 0; i < oneCount; ++i) {
            if (!typeOneSprites[i].initialized) {
                continue;
            }
            if (!game.hasRecord(-1, GameScreen.currentLevel, typeOneSprites[i].spawnId)) {
                if (!Actor.isEnemyType(typeOneSprites[i]) || typeOneSprites[i].spawnFlag == 0) {
                    typeOneSprites[i].updatePhysics();
                    typeOneSprites[i].update();
                }
            }
        }

        for (int i = 0; i < zeroCount; ++i) {
            if (!typeZeroSprites[i].initialized) {
                continue;
            }
            if (!game.hasRecord(-1, GameScreen.currentLevel, typeZeroSprites[i].spawnId)) {
                if (!Actor.isEnemyType(typeZeroSprites[i]) || typeZeroSprites[i].spawnFlag == 0) {
                    typeZeroSprites[i].updatePhysics();
                    typeZeroSprites[i].update();
                }
            }
        }

        for (int i = 0; i < minusCount; ++i) {
            if (!typeMinusOneSprites[i].initialized) {
                continue;
            }
            if (!game.hasRecord(-1, GameScreen.currentLevel, typeMinusOneSprites[i].spawnId)) {
                if (!Actor.isEnemyType(typeMinusOneSprites[i]) || typeMinusOneSprites[i].spawnFlag == 0) {
                    typeMinusOneSprites[i].updatePhysics();
                    typeMinusOneSprites[i].update();
                }
            }
        }
    }

    /**
     * Maps a prompt type from 0 to 11 to one key code and tests the last key for equality, so a
     * last key with extra bits set does not match. Any other type returns false.
     */
    private boolean isKeyHeld(int type) {
		int lastKey = game.canvas.getLastKey();
		switch(type) {
			case 0:
                if (lastKey == 128) {
                    return true;
                }
                break;
            case 1:
                if (lastKey == 256) {
                    return true;
                }
                break;
            case 2:
                if (lastKey == 4) {
                    return true;
                }
                break;
            case 3:
                if (lastKey == 1024) {
                    return true;
                }
                break;
            case 4:
                if (lastKey == 1) {
                    return true;
                }
                break;
            case 5:
                if (lastKey == 16) {
                    return true;
                }
                break;
            case 6:
                if (lastKey == 2) {
                    return true;
                }
                break;
            case 7:
                if (lastKey == 8192) {
                    return true;
                }
                break;
            case 8:
                if (lastKey == 8) {
                    return true;
                }
                break;
            case 9:
                if (lastKey == 32768) {
                    return true;
                }
                break;
            case 10:
                if (lastKey == 32) {
                    return true;
                }
                break;
            case 11:
                if (lastKey == 64) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Returns null both for an empty slot and for a slot whose actor is no longer initialized.
     */
    public static Actor getActiveSprite(int id) {
        if (sprites[id] != null && sprites[id].initialized) {
            return sprites[id];
        }
        return null;
    }

    /**
     * A sprite that was present from the start is blocked from respawning until reset. One spawned
     * after start can come back when its cell is entered again.
     */
    public static void releaseSprite(int id) {
        if (sprites[id] != null) {
            sprites[id].initialized = false;
            if (!sprites[id].isSpawnedAfterStart()) {
                spawnBlocked[id] = true;
            }
            sprites[id] = null;
        }
    }

    /**
     * Needs spawnSprite to return a FighterBase for spawnKind. The spawn starts just outside the
     * left edge (-1) or right edge (1) of the 320 px view, offset by its hit width. Any other
     * direction keeps the x set by applySpawnStats.
     */
    private FighterBase spawnWaveActor(int direction) {
        FighterBase actor = (FighterBase)this.spawnSprite(this.spawnKind, -1);
        // With no free actor nothing enters, and the spawn counts as gone at once, so the wave
        // can still end.
        if (actor == null) {
            --this.liveSpawns;
            return null;
        }
        actor.applySpawnStats(this.spawnLevel, this.spawnDropTable, direction);
        actor.posY = this.spawnPosY;
        actor.setClampToView(true, true);

        // The shift binds last. With hitLeft -10 and hitRight 10 the left spawn is (20 << 10), 20
        // px left of the view. The right spawn adds (20 + 320) << 10, which is 20 px past the 320
        // px view.
        if (direction == -1) {
            actor.posX = this.game.canvas.scrollX - (-actor.hitLeft + actor.hitRight << 10);
        } else if (direction == 1) {
            actor.posX = this.game.canvas.scrollX + (-actor.hitLeft + actor.hitRight + 320 << 10);
        }

        actor.playAnimation(actor.stateIndex, true);

        return actor;
    }

	/**
	 * Moves the camera with the focus sprite, passing the map size, then compares the cell under
	 * the camera's top-left pixel with currentCell. Only on a change does it walk the spawn lists
	 * of the old and the new cell.
	 */
	private final void updateScroll() {
		this.game.canvas.updateCamera(this.focusSprite, this.tileMap.getPixelWidth(), this.tileMap.getPixelHeight());

		GameView m = this.game.canvas;
		int mx = m.scrollX >> 10;
		int my = m.scrollY >> 10;
        this.tileMap.setViewport(mx, my);

        // Cells are numbered row by row. With 320 by 215 cells on a 960 px wide map, a scroll of
        // (650, 220) is row 1, column 2, so cell 1 * 3 + 2 = 5.
        int cellIndex = (my / this.cellHeight) * (this.tileMap.getPixelWidth() / this.cellWidth) + (mx / this.cellWidth);
        if (cellIndex == currentCell) {
            return;
        }

        // 比较新旧格子的精灵列表：离开的通知离场，新出现的生成
        int buffered = 0;
        // The merge walk needs both spawn lists sorted ascending by sprite index. Ids only in
        // the old cell get onLeave, ids only in the new cell are buffered, and shared ids are left
        // alone. newSpriteIds holds at most 40 new ids, and spawning waits until the walk ends.
        int currentIdx = 0;
        int nextIdx = 0;
		// Example: old list [2, 5, 7], new list [5, 9]. 2 < 5 calls onLeave for 2, 5 matches, 7 <
		// 9 calls onLeave for 7, and the tail loop below buffers 9.
		while (cellSpawnLists[currentCell] != null && cellSpawnLists[cellIndex] != null && currentIdx < cellSpawnLists[currentCell].length && nextIdx < cellSpawnLists[cellIndex].length) {
			byte currentId = cellSpawnLists[currentCell][currentIdx];
			byte nextId = cellSpawnLists[cellIndex][nextIdx];

            if (currentId < nextId) {
				if (sprites[currentId] != null) {
					sprites[currentId].onLeave();
                }
				currentIdx++;
            } else if (currentId > nextId) {
				newSpriteIds[buffered] = cellSpawnLists[cellIndex][nextIdx];
				++buffered;
				++nextIdx;
            } else {
				++nextIdx;
				++currentIdx;
            }
        }

		// Ids left in the old list have no partner in the new one, so each gets onLeave.
		while (cellSpawnLists[currentCell] != null && currentIdx < cellSpawnLists[currentCell].length) {
			if (sprites[cellSpawnLists[currentCell][currentIdx]] != null) {
				sprites[cellSpawnLists[currentCell][currentIdx]].onLeave();
            }
			currentIdx++;
        }

		// Only this tail loop skips index 0, the slot that getPlayer reads.
		while (cellSpawnLists[cellIndex] != null && nextIdx < cellSpawnLists[cellIndex].length) {
			if (cellSpawnLists[cellIndex][nextIdx] != 0) {
				newSpriteIds[buffered] = cellSpawnLists[cellIndex][nextIdx];
				++buffered;
            }
			nextIdx++;
        }

        // spawnSprite still refuses blocked indices and sprites whose pool is fully in use, so a
        // buffered id may not appear.
        for (int i = 0; i < buffered; ++i) {
            this.spawnSprite(-1, newSpriteIds[i]);
        }

        currentCell = cellIndex;
    }

    /**
     * Runs only after setArrival. Mode 0 sets the current state again, and mode 1 sets it with the
     * top bit also set. Any other mode keeps the state and only moves the sprite.
     */
    private void applyArrival() {
        if (!arrivalPending) {
            return;
        }

        focusSprite.posX = arrivalX;
        focusSprite.posY = arrivalY;

        if (arrivalMode == 0) {
            focusSprite.setState(focusSprite.stateIndex);
        } else if (arrivalMode == 1) {
            focusSprite.setState(0x80000000 | focusSprite.stateIndex);
        }

        arrivalPending = false;
    }

    private void hideHealthBar() {
        healthBarShown = false;
        healthBarStep = 0;
        healthBarTimer = 0;
    }

    /**
     * Stops camera movement and ends the current wave. release and the end of a wave both use it.
     */
    private void unlockScreen() {
		this.game.canvas.stopMoving();
		this.waveRunning = false;
        System.out.println("我解屏幕了");
    }

    /**
     * The cast needs slot 0 to hold a Hero.
     */
    public static Hero getPlayer() {
        return (Hero)sprites[0];
    }

	/**
	 * Tests each trigger listed for the current cell against the focus sprite's rectangle. Outside
	 * it, only a set trigger matters, and that trigger may be released. Inside it, an unset
	 * trigger fires by its type byte. Types 7, 8, 9 and 10 never set triggered, so they are
	 * checked again every frame while the player stands inside, which lets 8 and 10 wait for a
	 * key.
	 */
	private final void runTriggers() {
		if (this.cellTriggerLists[this.currentCell] != null) {
			for (int i = 0; i < this.cellTriggerLists[this.currentCell].length; i++) {
				byte id = this.cellTriggerLists[this.currentCell][i];

				int rectX = ResourceLoader.readValue(this.triggerData[id], 14, 2);
				int rectY = ResourceLoader.readValue(this.triggerData[id], 16, 2);
				int rectW = ResourceLoader.readValue(this.triggerData[id], 18, 2);
				int rectH = ResourceLoader.readValue(this.triggerData[id], 20, 2);

				if (!this.focusSprite.overlapsRect(rectX, rectY, rectW, rectH)) {
					if (!this.triggered[id]) {
						continue;
					}

					// Release on leaving: type 3 reports and rearms. Type 11 rearms only if its id
					// is not in recentTriggers, and it hides the effect it owns.
					switch (ResourceLoader.readValue(this.triggerData[id], 0, 1)) {
						case 3:
							ActionController.reportMissingActor(100 + ResourceLoader.readValue(this.triggerData[id], 23, 1));
							this.triggered[id] = false;
							break;

						case 11:
						if (!this.game.hasPickupRecord(id)) {
							boolean exists = false;
							for (int n = 0; n < this.recentTriggers.length; n++) {
								if (this.recentTriggers[n] == id) {
									exists = true;
									break;
								}
							}
							if (!exists) {
								this.triggered[id] = false;
							}

							if (this.effectOwner == id) {
								this.effectActive = false;
							}
						}
						break;
					}

					continue;
				}

				if (this.triggered[id]) {
					continue;
				}

				switch (ResourceLoader.readValue(this.triggerData[id], 0, 1)) {
					// Type 1 starts an enemy wave unless this level already has a record for the
					// trigger. arenaLock is cleared even when the wave is skipped.
					case 1: {
						GameScreen.arenaLock = 0;
						if (!this.game.hasRecord(id, GameScreen.currentLevel, -1)) {
							// The trigger is marked, so the wave starts once while the player stays
							// inside. A byte 22 of 0 makes it one-shot: it is also recorded in the
							// first free firedTriggers slot, where 0 marks an empty slot.
							this.triggered[id] = true;
							if (this.triggerData[id][22] == 0) {
								for (int slot = 0; slot < this.game.firedTriggers.length; slot++) {
									if (this.game.firedTriggers[slot] == 0) {
										this.game.firedTriggers[slot] = id;
										break;
									}
								}
							}

							byte view = this.triggerData[id][23];
							GameView camera = this.game.canvas;
							if (view == 1) {
								camera.moveTo(camera.scrollX, camera.scrollY);
							} else {
								camera.panTo(0, camera.scrollX);
							}

							byte kind = this.triggerData[id][24];
							byte count = this.triggerData[id][25];
							int base = this.triggerData[id][26] & 255;
							// Bytes 26 and 27 are added as unsigned values, and spawnPosY shifts
							// the sum by 14, which is 16 px per unit in 10-bit fixed point: 100 +
							// 20 gives 120, placed 1920 px down.
							int top = (this.triggerData[id][27] & 255) + base;
							byte level = this.triggerData[id][28];
							byte dropTable = this.triggerData[id][29];

							this.spawned = null;
							this.spawnTimers = null;
							// count must be at least 2, because one actor enters from each side at
							// once. The rest come from the refill logic in update.
							this.spawned = new FighterBase[count];
							this.spawnTimers = new int[count];

							for (int t = 0; t < this.spawnTimers.length; t++) {
								this.spawnTimers[t] = 20;
							}

							this.spawnIndex = 0;
							this.spawnKind = kind;
							this.liveSpawns = count;
							this.spawnPosY = top << 14;
							this.spawnLevel = level;
							this.spawnDropTable = dropTable;
							this.waveRunning = true;

							this.spawned[this.spawnIndex++] = this.spawnWaveActor(-1);
							this.spawned[this.spawnIndex++] = this.spawnWaveActor(1);
						}
						break;
					}

					case 5:
						this.triggered[id] = true;
						break;

					// Type 6 holds the camera where it is and activates the FighterBase at the
					// definition index in byte 22, if that sprite is live.
					case 6: {
						this.triggered[id] = true;
						GameView m = this.game.canvas;
						m.moveTo(m.scrollX, m.scrollY);
						byte spriteId = this.triggerData[id][22];
						if (spriteId != -1) {
							FighterBase actor = (FighterBase)getActiveSprite(spriteId);
							if (actor != null) {
								actor.activate();
							}
						}
						break;
					}

					// Type 7 changes the stage as soon as the player overlaps it, with no key
					// needed.
					case 7:
						this.enterStage(id);
						break;

					case 8: {
						int key = this.game.canvas.getLastKey();
						// isEntryRefused returns true when entry is refused. When entry is allowed,
						// eventCode 15 runs the closing iris. update() then moves to 16, which
						// applies the arrival, then 17 for the opening iris, and 18 returns
						// to 0.
						if (getPlayer().canControl() && key == 4) {
							if (this.isEntryRefused(id, 26, 27)) {
								this.game.canvas.clearLastKey();
								this.game.canvas.resetKeys();
							} else {
								// The target is the sum of two unsigned bytes per axis, and
								// setArrival shifts it by 14.
								this.setArrival((this.triggerData[id][22] & 255) + (this.triggerData[id][23] & 255), (this.triggerData[id][24] & 255) + (this.triggerData[id][25] & 255), 0);
								this.eventCode = 15;
								this.game.canvas.clearLastKey();
								this.game.canvas.resetKeys();
								IrisTransition.start(180, getPlayer().posX - this.game.canvas.scrollX, getPlayer().posY - this.game.canvas.scrollY);
							}
						}
						break;
					}

					case 9: {
						byte mode = this.triggerData[id][22];
						int tx = (this.triggerData[id][23] & 255) + (this.triggerData[id][24] & 255);
						int ty = (this.triggerData[id][25] & 255) + (this.triggerData[id][26] & 255);
						// boundPending is cleared at the start of every update(), so applyCameraBound
						// only sees this jump until the next frame. Positions are summed bytes
						// shifted by 4: 200 + 100 gives 300 << 4 = 4800.
						this.boundPending = true;
						this.boundMode = mode;
						this.boundX = tx << 4;
						this.boundBottom = ty << 4;
						break;
					}

					// Type 10 changes the stage like type 7, but only on key code 4 while the
					// player can act. The keys are cleared after the attempt, whether or not entry
					// was refused.
					case 10:
						if (this.game.canvas.getLastKey() == 4 && getPlayer().canControl()) {
							this.enterStage(id);
							this.game.canvas.clearLastKey();
							this.game.canvas.resetKeys();
						}
						break;

					case 11: {
						this.triggered[id] = true;
						if (!this.game.hasPickupRecord(id)) {
							// With actorId -1 the trigger shows a key prompt of type kind, and
							// update records the pickup for this trigger once that key is pressed,
							// which stops it firing again. Any other actorId opens that dialog
							// instead.
							byte x = this.triggerData[id][22];
							byte y = this.triggerData[id][23];
							byte clock = this.triggerData[id][24];
							byte actorId = this.triggerData[id][25];
							byte kind = this.triggerData[id][26];
							if (actorId == -1) {
								this.startEffect(x, y, kind, clock, id);
							} else {
								// This records the owner of the current effect, not this trigger's
								// id, and the release check above compares against it.
								// recentTriggers has 8 slots, and only reset() clears recentCount, so
								// the ninth entry takes the oldest slot again.
								this.recentTriggers[this.recentCount++ % this.recentTriggers.length] = this.effectOwner;
								this.openDialog(actorId);
							}
						}
						break;
					}

					// Type 12 stops the player and shows a prompt with clock -1 under eventCode
					// 22. The timer is already below 0, so the first matching key press in update
					// ends the effect and sets eventCode back to 0.
					case 12: {
						if (!this.game.hasPickupRecord(id)) {
							byte x = this.triggerData[id][22];
							byte y = this.triggerData[id][23];
							byte kind = this.triggerData[id][24];
							getPlayer().haltIfAtRest();
							this.triggered[id] = true;
							getPlayer().velX = 0;
							this.triggered[id] = true;
							this.startEffect(x, y, kind, -1, id);
							this.eventCode = 22;
						}
						break;
					}

					case 13: {
						this.triggered[id] = true;
						// A byte 29 of 0 always applies. Otherwise it must equal the first
						// equipped value plus 1. The same byte becomes exitTask below.
						if (this.triggerData[id][29] == 0 || GameDataTable.getSlotTask(0) == this.triggerData[id][29] - 1) {

							// continue here moves on to the next trigger in the cell, not just out
							// of the switch.
							if (this.game.hasRecord(id, GameScreen.currentLevel, -1)) {
								continue;
							}

							this.lockedView = this.game.canvas;
							this.spawnedType = this.triggerData[id][22];
							this.spawnedLevel = this.triggerData[id][23];
							this.spawnedDropTable = this.triggerData[id][24];
							this.spawnedFacing = this.triggerData[id][25];
							byte spawnDelay = this.triggerData[id][26];
							// A positive byte 27 stores the trigger in the first free
							// firedTriggers slot, so saveFlags writes it out.
							if (this.triggerData[id][27] > 0) {
								for (int slot = 0; slot < this.game.firedTriggers.length; slot++) {
									if (this.game.firedTriggers[slot] == 0) {
										this.game.firedTriggers[slot] = id;
										break;
									}
								}
							}

							byte lockMode = this.triggerData[id][28];
							this.gateMin = ResourceLoader.readValue(this.triggerData[id], 14, 2);
							this.gateMax = ResourceLoader.readValue(this.triggerData[id], 18, 2);
							// The boss comes from pool 80 and appears 120 px from the player at
							// the same height. It goes on the left and mirrored when the player's
							// left edge lies between gateMin and gateMax, and on the right
							// otherwise.
							if (this.bossState == 0) {
								Missile boss = (Missile)instance.spawnSprite(80, -1);
								if (boss != null) {
									addSprite(boss);
									if ((getPlayer().posX >> 10) + getPlayer().hitLeft >= this.gateMin && (getPlayer().posX >> 10) + getPlayer().hitLeft <= this.gateMax) {
										boss.posX = getPlayer().posX - 120 * 1024;
										boss.mirrored = true;
									} else {
										boss.posX = getPlayer().posX + 120 * 1024;
										boss.mirrored = false;
									}

									boss.velX = 0;
									boss.posY = getPlayer().posY;
									boss.setState(28);
									boss.gravity = 0;
									boss.airMode = 0;
									this.bossState = 1;
								}

								// exitTask is stored even when the pool had no free actor for the
								// boss.
								if (this.triggerData[id][29] > 0) {
									this.exitTask = this.triggerData[id][29];
									this.pendingExit = true;
								}

								if (boss != null) {
									boss.removeIndex = 0;
									boss.spawnedType = this.spawnedType;
									boss.spawnedLevel = this.spawnedLevel;
									boss.spawnedDropTable = this.spawnedDropTable;
									boss.spawnedFacing = this.spawnedFacing;
									boss.spawnDelay = spawnDelay;
									boss.lockMode = lockMode;
								}
							}
						}
						break;
					}

					case 14: {
						this.triggered[id] = true;
						if (!this.game.hasRecord(id, GameScreen.currentLevel, -1)) {
							byte actorId = this.triggerData[id][22];

							for (int slot = 0; slot < this.game.firedTriggers.length; slot++) {
								if (this.game.firedTriggers[slot] == 0 && this.game.firedTriggers[slot] != id) {
									this.game.firedTriggers[slot] = id;
									break;
								}
							}

							// Trace with removedSpawns all 0, A = 4 and B = 7: at n = 0, slot 0
							// takes 4; B is not 0, so slot 1 takes 7 and the loop stops.
							this.game.removedSpawnA = this.triggerData[id][23];
							this.game.removedSpawnB = this.triggerData[id][24];

							// The loop stops one short so removedSpawns[n + 1] stays in range. removedSpawnA
							// and removedSpawnB go into the first free slots, and a zero value is
							// never stored.
							for (int n = 0; n < this.game.removedSpawns.length - 1; n++) {
								if (this.game.removedSpawns[n] == 0 && this.game.removedSpawnA > 0 && this.game.removedSpawns[n] != this.game.removedSpawnA) {
									this.game.removedSpawns[n] = this.game.removedSpawnA;
									if (this.game.removedSpawnB == 0) {
										break;
									}
								}

								if (this.game.removedSpawns[n + 1] == 0 && this.game.removedSpawnB > 0 && this.game.removedSpawns[n] != this.game.removedSpawnB) {
									this.game.removedSpawns[++n] = this.game.removedSpawnB;
									break;
								}
							}

							// With arenaLock at 1, updateSprites leaves the draw list empty while
							// sprite 0 is an on-screen enemy type.
							GameScreen.arenaLock = 1;
							instance.openDialog(actorId);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the shared draw list and writes its used length into count[0]. Entries past that
	 * length may be left from earlier frames.
	 */
	public static Actor[] getSpriteList(int[] count) {
		count[0] = activeCount;
		return sortedSprites;
	}

    private void drawCombo(Graphics g) {
	    // Shown from a chain of 3. comboDropReached draws the number 5 px higher and passes 24.
	    if (this.combo >= 3) {
	        this.game.comboImage.draw(g, 267, 10, 34);
		    if (!this.comboDropReached) {
				IrisTransition.drawNumber(g, this.game.comboImage, 267, 10, this.combo, false, 0);
	        } else {
				IrisTransition.drawNumber(g, this.game.comboImage, 267, 5, this.combo, false, 24);
	        }
	    }
	 }

    /**
     * Coordinates come in 16 px units and are stored in 10-bit fixed point: x = 20 becomes 20 <<
     * 14 = 327680, which is 320 px. applyArrival consumes the pending flag.
     */
    public static void setArrival(int x, int y, int mode) {
        arrivalX = x << 14;
        arrivalY = y << 14;
        arrivalMode = mode;
        arrivalPending = true;
    }

    /**
     * Stores the boost that updateCombo adds: amount per update, for the given number of updates.
     */
    private void setComboBoost(int amount, int frames) {
        this.boostFrames = frames;
        this.boostStep = amount;
    }

    /**
     * Frees the level's data but keeps spriteCache slot 0. Sprite sheets are released only when
     * the level differs from the last one recorded, and loadedLevel is then updated.
     */
    public final void release() {
        this.tileMap.release();
        this.tileMap = null;

        this.unlockScreen();
        this.dialogFactory.clearActors();
        this.dialogFactory = null;

        for (int n = 0; n < sprites.length; n++) {
            sprites[n] = null;
        }
        sprites = null;

        for (int n = 0; n < sortedSprites.length; n++) {
            sortedSprites[n] = null;
        }
        sortedSprites = null;

        for (int n = 0; n < typeOneSprites.length; n++) {
            typeOneSprites[n] = null;
        }
        typeOneSprites = null;

        for (int n = 0; n < typeMinusOneSprites.length; n++) {
            typeMinusOneSprites[n] = null;
        }
        typeMinusOneSprites = null;

        for (int n = 0; n < typeZeroSprites.length; n++) {
            typeZeroSprites[n] = null;
        }
        typeZeroSprites = null;

        for (int n = 0; n < spriteCache.length; n++) {
            if (n == 0 || spriteCache[n] == null) {
                continue;
            }

            for (int k = 0; k < spriteCache[n].length; k++) {
                spriteCache[n][k] = null;
            }
            spriteCache[n] = null;
        }

        for (int n = 0; n < this.cellTriggerLists.length; n++) {
            this.cellTriggerLists[n] = null;
        }
        this.cellTriggerLists = null;

        for (int n = 0; n < this.cellSpawnLists.length; n++) {
            this.cellSpawnLists[n] = null;
        }
        this.cellSpawnLists = null;

        for (int n = 0; n < spriteDefs.length; n++) {
            spriteDefs[n] = null;
        }
        spriteDefs = null;

        for (int n = 0; n < this.triggerData.length; n++) {
            this.triggerData[n] = null;
        }
        this.triggerData = null;

        this.focusSprite = null;
        triggered = null;
        spawnBlocked = null;
        this.initialSprites = null;

        if (GameScreen.loadedLevel != GameScreen.currentLevel) {
            Sprite.resetUsage();
            Sprite.releaseUnused();
        }

        GameScreen.loadedLevel = GameScreen.currentLevel;
        System.gc();
    }

	/**
	 * Takes an actor from a sprite pool in one of two ways. With index 0 or above, the actor goes
	 * into that definition's slot and loads the definition, and a negative id is read from the
	 * definition's byte 0. With index -1 and id set, it goes into the first empty slot from
	 * spriteCount upward and is reset. It returns null when both arguments are negative, the pool
	 * is missing or fully in use, the index is blocked, or no free slot remains.
	 */
	public final Actor spawnSprite(int id, int index) {
		if (id < 0 && index < 0) {
	        return null;
	    }

		if (id < 0) {
	        id = spriteDefs[index][0];
	    }

		if (spriteCache[id] == null) {
	        return null;
	    }

		Actor pooled = null;

		int n;
		// The first actor whose initialized flag is clear is free. When none is, the loop leaves n
		// at the pool length.
		for (n = 0; n < spriteCache[id].length; n++) {
			pooled = spriteCache[id][n];
			if (!pooled.initialized) {
	            break;
	        }
	    }

		if (n >= spriteCache[id].length) {
	        return null;
	    }

		if (index >= 0) {
			if (spawnBlocked[index]) {
	            return null;
	        }

			sprites[index] = pooled.attachTo(this, index);
			sprites[index].load(spriteDefs[index]);
	    } else {
	        for (int i = spriteCount; i < sprites.length; i++) {
		        if (sprites[i] == null) {
					sprites[i] = pooled.attachTo(this, i);
					sprites[i].reset();
			        return pooled;
		        }
		    }
	        return null;
	    }

		return pooled;
	}

    public final void drawLayer(Graphics g) {
	    if (this.fadeState != 2) {
			this.tileMap.drawMap(g);
        }
    }

    public final void setFocusSprite(Actor a) {
        this.focusSprite = a;
    }

    /**
     * Draws the swing trail for mode 76 only. Each call widens the stored quads by swingOffset,
     * clamps every corner so it never crosses anchorX toward the other side, fills both quads,
     * then steps the phase and rebuilds the base quads.
     */
    public final boolean drawSwingFrame(Graphics g, int x, int y, boolean facingRight, int sx, int sy, int mode) {

		g.setClip(0, 0, 320, 240);
        if (mode != 76) {
            return false;
        }

	    // Phase 4 freed the arrays and set phase 5, which the next call reports.
	    if (this.swingTopX == null && this.swingPhase != 5) {
            return false;
        }

        if (this.swingPhase == 5) {
	        this.swingPhase = 0;
	        return true;
		}

		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		int anchorX;
		if (!facingRight) {
	        anchorX = (x >> 10) - sx + 3;
        } else {
			anchorX = (x >> 10) - sx - 3;
        }

	    this.swingTopX[0] -= this.swingOffset;
	    this.swingTopX[1] += this.swingOffset;
	    this.swingTopX[2] += this.swingOffset;
	    this.swingTopX[3] -= this.swingOffset;
	    this.swingBottomX[0] -= this.swingOffset;
	    this.swingBottomX[1] += this.swingOffset;
	    this.swingBottomX[2] += this.swingOffset;
	    this.swingBottomX[3] -= this.swingOffset;

	    if (this.swingTopX[0] > anchorX) {
	        this.swingTopX[0] = anchorX;
        }

	    if (this.swingTopX[3] > anchorX) {
	        this.swingTopX[3] = anchorX;
        }

	    if (this.swingTopX[1] < anchorX) {
	        this.swingTopX[1] = anchorX;
        }

	    if (this.swingTopX[2] < anchorX) {
	        this.swingTopX[2] = anchorX;
        }

	    // Only the bottom left corner reaching the anchor starts phase 4.
	    if (this.swingBottomX[0] > anchorX) {
	        this.swingBottomX[0] = anchorX;
	        this.swingPhase = 4;
        }

	    if (this.swingBottomX[3] > anchorX) {
	        this.swingBottomX[3] = anchorX;
	    }

	    if (this.swingBottomX[1] < anchorX) {
	        this.swingBottomX[1] = anchorX;
	    }

	    if (this.swingBottomX[2] < anchorX) {
	        this.swingBottomX[2] = anchorX;
		}

		directGraphics.fillPolygon(this.swingTopX, 0, this.swingTopY, 0, this.swingTopY.length, 1348597485);
		directGraphics.fillPolygon(this.swingBottomX, 0, this.swingBottomY, 0, this.swingBottomY.length, 1348597485);
        // Phase 0 grows the offset by 4 up to 12, and phase 1 brings it back to 0. After the
        // second peak, updateSwingPath picks phase 2, which shrinks to 0, and phase 3 keeps going
        // negative. With width and depth 10 and sx equal to the scroll, the bottom left base
        // corner sits at anchor - 20 and passes anchorX once the offset reaches -24.
        switch(this.swingPhase) {
            case 0:
	            this.swingOffset += 4;
	            this.updateSwingPath(x, y, facingRight, sx, sy);
	            if (this.swingOffset >= 12) {
		            ++this.swingPhase;
		            ++this.swingCount;
		        }
                break;
            case 1:
	            this.swingOffset -= 4;
	            this.updateSwingPath(x, y, facingRight, sx, sy);
	            if (this.swingOffset <= 0) {
		            this.swingPhase = 0;
		        }
                break;
            case 2:
	            this.swingOffset -= 4;
	            this.updateSwingPath(x, y, facingRight, sx, sy);
	            if (this.swingOffset <= 0) {
		            this.swingPhase = 3;
		        }
                break;
            case 3:
	            this.swingOffset -= 4;
	            this.updateSwingPath(x, y, facingRight, sx, sy);
                break;
            // Phase 4 moves only the first two y values, the top edge of each quad, down 80 px per
            // call until they pass the bottom line.
            case 4:
	            this.swingTopY[0] += 80;
	            this.swingTopY[1] += 80;
	            this.swingBottomY[0] += 80;
	            this.swingBottomY[1] += 80;
	            if (this.swingTopY[0] > this.swingTopY[2]) {
	                this.swingPhase = 5;
	                this.swingTopX = null;
	                this.swingBottomX = null;
	                this.swingTopY = null;
	                this.swingBottomY = null;
	                this.swingCount = 0;
	                this.swingOffset = 0;
		        }
                break;
        }
        return false;
    }

    /**
     * saveFlags runs before currentLevel changes, because it saves the records under
     * GameScreen.currentLevel. Byte 22 names the new level, bytes 23 to 26 give the arrival
     * position and byte 29 the arrival mode.
     */
    public final void enterStage(int triggerId) {
        if (!(this.isEntryRefused(triggerId, 27, 28))) {
            this.saveFlags();
            GameScreen.currentLevel = triggerData[triggerId][22];
            this.game.startLevelChange();
            setArrival((triggerData[triggerId][23] & 255) + (triggerData[triggerId][24] & 255), (triggerData[triggerId][25] & 255) + (triggerData[triggerId][26] & 255), triggerData[triggerId][29]);
        }
    }

    /**
     * Experience stops growing from level 49. Below that, each kill also counts toward the item
     * panel's kill combo.
     */
    public final void addKillExp(int value) {
        if (Hero.level < 49) {
            Hero.exp += value;
            this.game.itemPanel.addComboKill();
        }
    }

    /**
     * Ignored while a prompt is already waiting. The prompt sits 20 px above the player's hit top
     * and uses the same effectX, effectY and effectFrame as the pickup effect. update clears it
     * and sets actionDone when the key of keyType is pressed.
     */
    public final void startKeyPrompt(int keyType) {
	    if (!this.keyPromptActive) {
	        this.keyPromptActive = true;
	        this.promptKey = keyType;
	        this.effectX = getPlayer().posX >> 10;
	        this.effectY = (getPlayer().posY >> 10) + getPlayer().hitTop - 20;
	        this.effectFrame = 0;
	        this.actionDone = false;
	        this.eventCode = 0;
	    }
	}

    public final void addExp(int value) {
	    if (Hero.level < 49) {
	       Hero.exp += value;
	    }
	}

    /**
     * Hook for a Missile of typeId defeated on the ground (Missile subState 13); does nothing.
     */
    public final void notifyAction(int typeId) {
    }

    public final void incCombo() {
        this.combo++;
        this.comboTimer = 8;
    }

    public final void resetCombo() {
        this.peakCombo = this.combo = 0;
        this.comboTimer = 8;
        this.fighting = false;
    }

    public final int getCombo() {
        return this.combo;
    }

    /**
     * Starts a trail at a position given in 10-bit fixed point, converted to screen pixels with
     * the current scroll. The quads start 10 px on each side of the anchor, with the bottom quad
     * 10 px wider still, and phase, count and offset restart at 0.
     */
    public final void setSwingTrail(int x, int y, boolean facingRight, int sx, int sy) {
        int anchorX;

        if (!facingRight) {
            anchorX = (x >> 10) - (this.game.canvas.scrollX >> 10) + 3;
        } else {
            anchorX = (x >> 10) - (this.game.canvas.scrollX >> 10) - 3;
        }

        int anchorY = (y >> 10) - (this.game.canvas.scrollY >> 10);
        this.swingTopX = new int[4];
        this.swingBottomX = new int[4];
        this.swingTopY = new int[4];
        this.swingBottomY = new int[4];
        this.swingWidth = 10;
        this.swingDepth = 10;
        this.swingTopX[0] = anchorX - this.swingWidth;
        this.swingTopX[1] = anchorX + this.swingWidth;
        this.swingTopX[2] = this.swingTopX[1];
        this.swingTopX[3] = this.swingTopX[0];
        this.swingTopY[0] = 0;
        this.swingTopY[1] = 0;
        this.swingTopY[2] = anchorY;
        this.swingTopY[3] = anchorY;
        this.swingBottomX[0] = anchorX - this.swingWidth - this.swingDepth;
        this.swingBottomX[1] = anchorX + this.swingWidth + this.swingDepth;
        this.swingBottomX[2] = this.swingBottomX[1];
        this.swingBottomX[3] = this.swingBottomX[0];
        this.swingBottomY[0] = 0;
        this.swingBottomY[1] = 0;
        this.swingBottomY[2] = anchorY;
        this.swingBottomY[3] = anchorY;
        this.swingPhase = 0;
        this.swingCount = 0;
        this.swingOffset = 0;
    }

    /**
     * Sorts the draw list, then draws every live sprite whose spawnId has no record for this
     * level. A second pass calls renderExtra over the same sprites, and the pickup effect and key
     * prompt come last, so they lie over all sprites.
     */
    public final void drawSprites(Graphics g) {
	    Actor[] list = sortedSprites;

        // 按层级和纵坐标排序
        int count = activeCount;
        // Selection sort: a lower actionParam draws first, and on ties the smaller posY. A at (1,
        // 50), B at (1, 30) and C at (0, 90) end up as C, B, A. A null entry is never chosen as
        // the minimum.
        for (int i = 0; i < count - 1; ++i) {
	        int k = i;
	        for (int j = i + 1; j < count; ++j) {
	            Actor x1 = list[j];
	            Actor x2 = list[k];
	            boolean drawsFirst = false;
	            if (x1 != null && x2 != null) {
	                if (x1.actionParam < x2.actionParam) {
	                    drawsFirst = true;
	                } else if (x1.actionParam <= x2.actionParam && x1.posY < x2.posY) {
	                    drawsFirst = true;
	                }
	            }

	            if (drawsFirst) {
	                k = j;
	            }
	        }

	        if (i != k) {
	            Actor m = list[i];
	            list[i] = list[k];
	            list[k] = m;
	        }
	    }

		GameView m = this.game.canvas;
		int mx = m.scrollX >> 10;
		int my = m.scrollY >> 10;
        boolean fadeStarted = false;

	    for (int i = 0; i < activeCount; ++i) {
	        if (!(sortedSprites[i].initialized) || this.game.hasRecord(-1, GameScreen.currentLevel, sortedSprites[i].spawnId)) {
	            continue;
	        }

		    // At the first sprite with actionParam above 1, a fade overlay is drawn once per
		    // frame, so those sprites appear over it. The alpha rises by 13 per frame from 0 to
		    // 247, and the next frame fills solid black and sets fadeState to 2.
		    if (sortedSprites[i].actionParam > 1 && !fadeStarted) {
		        if (this.fadeState != 0) {
					g.setClip(0, 0, 320, 240);
		            if (this.fadeLevel <= 255) {
						DirectUtils.getDirectGraphics(g).fillPolygon(this.fadeXs, 0, this.fadeYs, 0, this.fadeYs.length, (this.fadeLevel << 24) | 0);
		                this.fadeLevel += 13;
		                fadeStarted = true;
		            } else {
						fillRect(g, 0, 0, 320, 240, 0);
		                this.fadeState = 2;
		                fadeStarted = true;
		            }
	            } else {
		            fadeStarted = true;
		        }
		    }

		    sortedSprites[i].render(g, mx, my);
	    }

	    for (int i = 0; i < activeCount; ++i) {
	        if (!(sortedSprites[i].initialized) || this.game.hasRecord(-1, GameScreen.currentLevel, sortedSprites[i].spawnId)) {
	            continue;
	        }
		    sortedSprites[i].renderExtra(g, mx, my);
	    }

		this.drawEffect(g, this.effectActive, this.effectX, this.effectY, this.effectType);
		this.drawEffect(g, this.keyPromptActive, this.effectX, this.effectY, this.promptKey);
    }

    /**
     * messageState is 1 while the message runs and 2 after its last step. Code 23 lasts only while
     * a dialog is running, because update otherwise sets it back to 0.
     */
    public final void showMessage(String value) {
        this.message = null;
        this.messageState = 1;
        this.message = value;
        this.messageStep = 0;
        this.eventCode = 23;
    }

	/**
	 * Reads the required level and task from the given byte offsets, and checks the task first.
	 * The level check refuses when the hero's level plus 1 is below the requirement: a requirement
	 * of 10 refuses level 8 (9 < 10) and accepts level 9. A message is posted only while
	 * GameScreen.messageTimer is not above 0, but the refusal does not depend on it.
	 */
	public final boolean isEntryRefused(int triggerId, int levelOffset, int taskOffset) {
		byte requiredLevel = this.triggerData[triggerId][levelOffset];
		byte requiredTask = this.triggerData[triggerId][taskOffset];

		this.textBuffer.delete(0, this.textBuffer.length());

		if (GameDataTable.getSlotTask(0) < requiredTask) {
			if (GameScreen.messageTimer <= 0) {
				this.game.postMessage(this.textBuffer.append("好像还有些事没做完呢！").toString(), 0);
			}
			return true;
		}

		if (Hero.getLevel() + 1 < requiredLevel) {
			if (GameScreen.messageTimer <= 0) {
				this.textBuffer.append(requiredLevel).append("级以下不得放行。");
				this.game.postMessage(this.textBuffer.toString(), 0);
			}
			return true;
		}

		return false;
	}

    public final void resetBackdrop() {
        this.game.bgImage = TileMap.backgroundImage;
    }

    public final void clearFade() {
        this.fadeState = 0;
    }

    private static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public final void reduceCombo(int value) {
        this.comboTimer -= value;
    }

    /**
     * Draws the screen for the current eventCode. The play codes draw map, sprites, effects,
     * combo, status strip and boss bar. 4 draws the dialog box over the scene or over black, and 5
     * wraps dialogText once. 6 and 10 only advance to 7 and 11. 15, 17 and 19 draw the iris and
     * change eventCode or screenState when it finishes, and 23 runs the message steps. screenState
     * 4 overrides all of them with black.
     */
    public final void render(Graphics g) {
        if (this.eventCode != this.lastEvent) {
            this.lastEvent = this.eventCode;
        }

	    if (this.game.screenState == 4) {
			fillRect(g, 0, 0, 320, 240, 0);
	        return;
	    }

	    switch(this.eventCode) {
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        case 20:
	        case 21:
	        case 22:
	            this.drawLayer(g);
	            this.drawSprites(g);
	            this.instance.game.itemPanel.drawHitEffect(g);
	            this.instance.game.itemPanel.drawHeroEffects(g);
	            this.instance.game.itemPanel.drawEffects(g, getPlayer().posX, getPlayer().posY);
	            this.instance.game.itemPanel.drawBanner(g);
	            this.drawCombo(g);
	            this.game.drawStatusStrip(g);
	            if (this.healthBarShown) {
		            // Once healthBarValue reaches 0 the bar jumps to blinking. Otherwise it shows
		            // steadily for 40 frames first. Blinking runs from timer 40 to 50, visible on even
		            // counts, and then the shake ends.
		            if (this.healthBarValue <= 0 && this.healthBarStep == 0) {
		                this.healthBarValue = 0;
		                this.healthBarStep = 1;
		                this.healthBarTimer = 40;
		            }

			        // Bar width is healthBarValue/healthBarMax of 78 px in 10-bit fixed point. 50 of 100
			        // gives (50 << 10) / 100 = 512, times 78 = 39936, >> 10 = 39. healthBarMax must not
			        // be 0.
			        int width = (this.healthBarValue << 10) / this.healthBarMax * 78 >> 10;
					g.setClip(0, 0, 320, 240);
		            g.setColor(16777215);
			        if (this.healthBarStep == 0) {
			            g.fillRect(120, 5, 80, 3);
			            g.setColor(16711680);
			            g.fillRect(121, 6, width, 1);
			            this.healthBarTimer++;
			            if (this.healthBarTimer >= 40) {
				            this.healthBarStep++;
			            }
			        } else if (this.healthBarStep == 1) {
				        this.healthBarTimer++;
				        if (this.healthBarTimer % 2 == 0) {
				            g.fillRect(120, 5, 80, 3);
				            g.setColor(16711680);
				            g.fillRect(121, 6, width, 1);
				        }

				        if (this.healthBarTimer >= 50) {
					        this.hideHealthBar();
					    }
				    }
			    }
	            break;
	        case 4:
	            if (!this.sceneHidden) {
	                this.drawLayer(g);
	                this.drawSprites(g);
	            } else {
					fillRect(g, 0, 0, 320, 215, 0);
	            }

	            // Levels 14 and 17 use the dark box with light text while the scene shows.
	            // Otherwise the regular box is drawn with three nested rectangles around the
	            // portrait.
	            int textColor = 3348998;
	            if (GameScreen.currentLevel == 14 || GameScreen.currentLevel == 17) {
	                if (!this.sceneHidden) {
	                    this.game.drawDarkDialogBox(g);
	                    textColor = 16777215;
	                } else {
	                    this.game.drawDialogBox(g);
	                    g.setClip(0, 0, 320, 240);
	                    g.setColor(549758);
	                    g.drawRect(14, 240 - GameScreen.dialogBoxHeight + 15 - 1, this.game.iconSheet.getFrameWidth(0) + 5, this.game.iconSheet.getFrameHeight(0) + 5);
	                    g.setColor(9829886);
	                    g.drawRect(15, 240 - GameScreen.dialogBoxHeight + 15, this.game.iconSheet.getFrameWidth(0) + 3, this.game.iconSheet.getFrameHeight(0) + 3);
	                    g.setColor(0);
	                    g.drawRect(16, 240 - GameScreen.dialogBoxHeight + 15 + 1, this.game.iconSheet.getFrameWidth(0) + 1, this.game.iconSheet.getFrameHeight(0) + 1);
		            }
	            } else {
					this.game.drawDialogBox(g);
					g.setClip(0, 0, 320, 240);
	                g.setColor(549758);
	                g.drawRect(14, 240 - GameScreen.dialogBoxHeight + 15 - 1, this.game.iconSheet.getFrameWidth(0) + 5, this.game.iconSheet.getFrameHeight(0) + 5);
	                g.setColor(9829886);
	                g.drawRect(15, 240 - GameScreen.dialogBoxHeight + 15, this.game.iconSheet.getFrameWidth(0) + 3, this.game.iconSheet.getFrameHeight(0) + 3);
	                g.setColor(0);
	                g.drawRect(16, 240 - GameScreen.dialogBoxHeight + 15 + 1, this.game.iconSheet.getFrameWidth(0) + 1, this.game.iconSheet.getFrameHeight(0) + 1);
	            }

				this.game.iconSheet.drawFrame(g, 17, 240 - GameScreen.dialogBoxHeight + 15 + 2, this.portraitFrame, 0);
				g.setClip(0, 0, 320, 215);
				this.game.itemPanel.drawWrappedText(g, this.textRows, GameScreen.getDialogTextX(), 187, 253, GameScreen.getDialogTextHalfHeight() << 1, this.textScroll, 187, false, 0, this.textLines, textColor);
	            break;
	        case 5:
	            this.textRows = null;
	            this.textLines = null;
				this.textRows = this.game.itemPanel.wrapTextWidth(this.dialogText.toString(), g.getFont(), 253);
				// Rows per page fit 48 px of text height: a 16 px font gives 3.
				this.rowsPerPage = 48 / g.getFont().getHeight();
				this.textLines = this.game.itemPanel.parseMarkup();
				this.instance.textScroll = 0;
	            this.game.canvas.resetKeys();
	            break;
	        case 6:
	            this.eventCode = 7;
	            break;
	        case 7:
	            g.setColor(0);
	            g.fillRect(0, 0, 320, 240);
	            break;
	        case 9:
	            if (!this.sceneHidden) {
		            this.drawLayer(g);
		            this.drawSprites(g);
					this.game.drawStatusStrip(g);
		        } else {
					fillRect(g, 0, 0, 320, 240, 0);
		        }
	            break;
	        case 10:
	            this.eventCode = 11;
	            break;
	        case 12:
		        this.drawLayer(g);
		        this.drawSprites(g);
				this.game.drawStatusStrip(g);
				this.game.itemPanel.drawShopScreen(g);
	            break;
	        case 13:
		        this.drawLayer(g);
		        this.drawSprites(g);
				this.game.drawStatusStrip(g);
				this.game.itemPanel.drawTeleportMenu(g);
	            break;
	        case 14:
		        this.drawLayer(g);
		        this.drawSprites(g);
				this.game.drawStatusStrip(g);
				this.game.itemPanel.drawEnchantScreen(g);
	            break;
	        case 15:
		        this.drawLayer(g);
		        this.drawSprites(g);
		        this.drawCombo(g);
				this.game.drawStatusStrip(g);
				// shrink returns true when the closing iris ends, and update then applies the
				// arrival in state 16.
				if (IrisTransition.shrink(g)) {
					this.eventCode = 16;
		        }
	            break;
	        case 17:
		        this.drawLayer(g);
		        this.drawSprites(g);
		        this.drawCombo(g);
				this.game.drawStatusStrip(g);
				if (IrisTransition.expand(g)) {
					this.eventCode = 18;
		        }
	            break;
	        case 19:
		        this.drawLayer(g);
		        this.drawSprites(g);
		        this.drawCombo(g);
				this.game.drawStatusStrip(g);
				// When the death iris ends, screenState moves to 8, the arena lock is cleared and
				// pauseSound is called with false.
				if (IrisTransition.shrink(g)) {
					this.game.screenState = 8;
					GameScreen.arenaLock = 0;
					this.game.pauseSound(false);
		        }
	            break;
	        case 23:
	            switch(this.messageStep) {
	                case 0:
						g.setClip(0, 0, 320, 240);
						// Step 0 splits the text once. Step 1 scrolls it up 2 px per frame for 60
						// frames. Step 2 waits 20 frames and then sets messageState to 2.
						this.textRows = this.game.itemPanel.wrapTextWidth(this.message.toString(), g.getFont(), 300);
						this.textLines = this.game.itemPanel.parseMarkup();
			            this.messageTimer = 20;
			            this.messageScroll = 0;
	                    this.messageStep++;
	                    break;
	                case 1:
						fillRect(g, 0, 0, 320, 240, 0);
						this.game.itemPanel.drawWrappedText(g, this.textRows, 10, 187 - this.messageScroll, 310, 240, 0, 0, false, 0, this.textLines, 16777215);
			            this.messageScroll += 2;
			            if (this.messageScroll >= 120) {
				            this.messageStep++;
				        }
	                    break;
	                case 2:
			            // The timer is tested for exactly 0, so messageState is set once. Later
			            // frames take it below 0 and leave messageState at 2.
			            this.messageTimer--;
			            if (this.messageTimer == 0) {
				            this.messageState = 2;
				        }
	                    break;
	            }
	            break;
	        default:
	            break;
	    }
    }

    public final GameScreen getGame() {
        return this.game;
    }

	public final TileMap getTileMap() {
	    return this.tileMap;
	}

    public final GameView getView() {
        return this.game.canvas;
    }

    public final Actor getFocusSprite() {
        return this.focusSprite;
    }

    /**
     * Restarts the line row and prints up to three requirement lines for each task slot that holds
     * a task. drawTaskLine skips columns whose value is below 1.
     */
    public final void drawHud(Graphics g) {
        taskLineRow = 0;
        for (int n = 0; n < GameDataTable.getTaskSlots().length; n++) {
            if (GameDataTable.getSlotTask(n) != -1) {
                this.drawTaskLine(g, n, GameDataTable.KIND_REQ_A, 1);
                this.drawTaskLine(g, n, GameDataTable.KIND_REQ_B, 2);
                this.drawTaskLine(g, n, GameDataTable.KIND_REQ_C, 3);
	        }
	     }
	 }

    /**
     * dialogId -1 only drops the current dialog and leaves eventCode alone. Any other id sets
     * eventCode to 20, and update then runs the dialog every frame until execute returns true and
     * marks the task done.
     */
    public final void openDialog(int dialogId) {
        if (dialogId != -1) {
            this.dialog = null;
			this.dialog = this.dialogFactory.getActor(dialogId);
            this.eventCode = 20;
	    } else {
	        this.dialog = null;
	    }
    }

    /**
     * Restarts the bar in its steady phase with a new value.
     */
    public final void showHealthBar(int max, int value) {
        this.healthBarShown = true;
        this.healthBarMax = max;
        this.healthBarValue = value;
        this.healthBarStep = 0;
        this.healthBarTimer = 0;
    }

	/**
	 * Advances one frame. The pickup effect and key prompt react to input first. Then the running
	 * dialog executes, or without one the eventCode is cut back. Last, the eventCode switch
	 * decides which of triggers, sprites, camera, waves, combo and cooldowns run.
	 */
	public final void update() {
        ++this.frameCounter;
	    int i;

	    // A pickup effect waits for the key of its type, then records the pickup and adds its
	    // owner to recentTriggers. With a negative timer it ends at once and sets eventCode to 0.
	    // Otherwise later frames count the timer down: a clock of 3 ends it after five more
	    // updates, without touching eventCode.
	    if (this.effectActive) {
			if (!this.effectDone) {
		        if (this.isKeyHeld(this.effectType)) {
			        this.effectDone = true;
			        this.game.addPickupRecord(this.effectOwner);
			        this.recentTriggers[this.recentCount++ % this.recentTriggers.length] = this.effectOwner;
			    }

		        if (this.effectDone && this.effectTimer < 0) {
			        this.effectActive = false;
			        this.eventCode = 0;
			    }

		    } else if (this.effectTimer-- < 0) {
		        this.effectActive = false;
		    }
	    }

	    // Cleared every frame. runTriggers sets it again while the player stays in a type 9 trigger.
	    this.boundPending = false;

	    if (this.dialog != null) {
	        if (this.dialog.execute()) {
		        this.dialog = null;
		        this.game.markTaskDone();
		    }
	    } else {
	        // Without a dialog, screenState is forced to 5, and only eventCodes 0, 15 to 19, 21
	        // and 22 remain. Dialog, menu and message codes drop back to 0.
	        if (this.game.screenState != 5) {
		        this.game.screenState = 5;
	        }

	        if (this.eventCode != 0 && this.eventCode != 16 && this.eventCode != 15 && this.eventCode != 17 && this.eventCode != 18 && this.eventCode != 19 && this.eventCode != 21 && this.eventCode != 22) {
		        this.eventCode = 0;
		    }
	    }

	    // While a prompt waits, any other key is cleared each frame, so it does not carry into
	    // later frames.
	    if (this.keyPromptActive) {
	        if (this.isKeyHeld(this.promptKey)) {
		        this.keyPromptActive = false;
		        this.actionDone = true;
	        } else {
				this.game.canvas.clearLastKey();
	            this.game.canvas.resetKeys();
			}
	    }

	    switch(this.eventCode) {
	        case 0:
	        case 21:
	        case 22:
				this.runTriggers();
				this.updateSprites();
				this.updateScroll();
	            if (this.waveRunning) {
	                // Once every spawn is placed, drop each one whose isDefeated is true, and end
	                // the wave when liveSpawns reaches 0.
	                if (this.spawnIndex >= this.spawned.length) {
	                    for (i = 0; i < this.spawned.length; i++) {
		                    if (this.spawned[i] != null && this.spawned[i].isDefeated()) {
								this.spawned[i] = null;
								this.liveSpawns--;
		                    }
	                    }

		                if (this.liveSpawns == 0) {
		                    this.unlockScreen();
	                    }
	                } else {
                    // Before every spawn is placed, the slot of each beaten actor waits 20 frames.
                    // It then adds one new actor on its motionStep side, sometimes a second from
                    // the opposite side, and frees the slot. A wave of 5 starts with 2 and fills
                    // to 5 this way. Only slots placed before this frame are checked.
                    i = this.spawnIndex;

                    for (int n = 0; n < i; n++) {
	                    if (this.spawned[n] != null && this.spawned[n].isDefeated()) {
		                    --this.spawnTimers[n];
		                    if (this.spawnTimers[n] == 0) {
			                    if (this.spawnIndex < this.spawned.length) {
	                                if (ResourceLoader.random(2) == 0) {
					                    this.spawned[this.spawnIndex++] = this.spawnWaveActor(this.spawned[n].motionStep);
	                            } else {
					                    this.spawned[this.spawnIndex++] = this.spawnWaveActor(this.spawned[n].motionStep);
	                                if (this.spawnIndex < this.spawned.length) {
					                    this.spawned[this.spawnIndex++] = this.spawnWaveActor(-this.spawned[n].motionStep);
	                                }
	                            }
			                }

				            this.spawned[n] = null;
				            --this.liveSpawns;
	                        }
	                    }
	                }
	            }
	            }

				this.updateCombo();

				if (this.pendingExit && this.exitTask != 0 && GameDataTable.getSlotTask(0) == this.exitTask) {
				    this.pendingExit = false;
				    GameScreen.arenaLock = 0;
					this.game.canvas.stopMoving();
				    getPlayer().setClampToView(false);
				}

			    // Cooldowns tick only in codes 0, 21 and 22, so they pause during dialogs, menus
			    // and transitions.
			    this.game.itemPanel.tickCooldowns();
			    this.game.itemPanel.tickSkillCooldown();
	            break;

	        // These codes keep the world moving but run no waves, combo or cooldowns.
	        case 4:
	        case 9:
	        case 15:
	        case 17:
	        case 19:
	        case 20:
	        case 24:
		        this.runTriggers();
		        this.updateSprites();
		        this.updateScroll();
	            break;
	        // These codes keep triggers and the camera running but freeze all sprites.
	        case 5:
	        case 6:
	        case 7:
	        case 8:
		        this.runTriggers();
		        this.updateScroll();
	            break;
	        case 16:
			    // Moves the focus sprite to the stored target and centres the camera on it.
			    // updateScroll runs before runTriggers so triggers see the new cell. Then the
			    // opening iris starts and eventCode moves to 17.
			    this.applyArrival();
				this.game.canvas.scrollX = this.focusSprite.getCenterX(this.game.canvas.screenWidthFixed);
				this.game.canvas.scrollY = this.focusSprite.getBottomY(this.game.canvas.screenHeightFixed);
		        this.tileMap.reset();
		        this.updateScroll();
			    this.runTriggers();
			    this.updateSprites();
			    this.updateScroll();
			    this.updateCombo();
				IrisTransition.start(5, getPlayer().posX - this.game.canvas.scrollX, getPlayer().posY - this.game.canvas.scrollY);
		        this.eventCode = 17;
	            break;
	        case 18:
		        this.eventCode = 0;
	            break;
	    }
	}

    /**
     * Restarts the loaded level: clears per-run state, frees every pooled actor and empties the
     * sprite lists. It then spawns the initial and starting-cell sprites, places the player and
     * the camera, and for levels 14 and 17 can open dialog 0. game.prepareStage runs after
     * sprites[0] exists and before the arrival is applied.
     */
    public final void reset() {
	    this.eventCode = 0;
	    this.sceneHidden = false;
	    this.comboDropReached = false;
	    this.fadeState = 0;
		this.game.resetMessages();
	    this.hideHealthBar();

	    for (int n = 0; n < this.recentTriggers.length; n++) {
			this.recentTriggers[n] = -1;
	    }

	    this.recentCount = 0;
		this.keyPromptActive = false;
		this.effectActive = false;

	    // Marking every pooled actor as not initialized, pool 0 included, lets spawnSprite hand
	    // them out again.
	    for (int n = 0; n < spriteCache.length; n++) {
	        for (int x = 0; spriteCache[n] != null && x < spriteCache[n].length; x++) {
	            spriteCache[n][x].initialized = false;
	        }
	    }

	    for (int n = 0; n < spawnBlocked.length; n++) {
	        spawnBlocked[n] = false;
	    }

	    for (int n = 0; n < triggered.length; n++) {
	        triggered[n] = false;
	    }

	    for (int n = 0; n < sprites.length; n++) {
	        sprites[n] = null;
	    }

	    for (int n = 0; n < typeOneSprites.length; n++) {
		    typeOneSprites[n] = null;
		    typeMinusOneSprites[n] = null;
		    typeZeroSprites[n] = null;
		}

	    for (int n = 0; n < sortedSprites.length; ++n) {
	        sortedSprites[n] = null;
	    }

	    for (int n = 0; n < this.initialSprites.length; n++) {
	        this.spawnSprite(-1, this.initialSprites[n]);
	    }

		// The focus sprite must be set before applyArrival, which moves it. The camera snaps to
		// sprites[0] afterwards, so it starts at the arrival point.
		this.focusSprite = sprites[0];
		this.game.prepareStage();
	    this.applyArrival();
	    GameView m = this.game.canvas;
		m.snapCameraTo(sprites[0], this.tileMap.getPixelWidth(), this.tileMap.getPixelHeight());
		int viewX = m.scrollX >> 10;
		int viewY = m.scrollY >> 10;
     	this.tileMap.setViewport(viewX, viewY);
		int cell = (viewY / this.cellHeight) * (this.tileMap.getPixelWidth() / this.cellWidth) + viewX / this.cellWidth;

		int p = 0;
		// Spawns the starting cell's spawn list directly. currentCell is set afterwards, so
		// updateScroll only diffs later moves.
		while (this.cellSpawnLists[cell] != null && (p < this.cellSpawnLists[cell].length)) {
	        this.spawnSprite(-1, this.cellSpawnLists[cell][p]);
			p++;
	    }

		if (this.dialog != null) {
			this.dialog.reset();
	    }

	    this.currentCell = cell;
		this.loadStep = 0;
		this.fightRunning = false;
		this.resetCombo();

	    // Level 17 opens dialog 0 once per introPending. Level 14 opens it on every reset.
	    if (GameScreen.introPending && GameScreen.currentLevel == 17) {
			GameScreen.introPending = false;
	        this.openDialog(0);
	        this.eventCode = 20;
	    }

		if (GameScreen.currentLevel == 14) {
	        this.openDialog(0);
	        this.eventCode = 20;
	    }
	}

    /**
     * Saves firedTriggers and removedSpawns for the current level twice, with a last argument of 0
     * and then 1. It then zeroes both arrays, since the fill loops in runTriggers treat 0 as an
     * empty slot.
     */
    public final void saveFlags() {
	    this.game.saveRecords(this.game.firedTriggers, GameScreen.currentLevel, this.game.removedSpawns, 0);
	    this.game.saveRecords(this.game.firedTriggers, GameScreen.currentLevel, this.game.removedSpawns, 1);
	    for (int n = 0; n < this.game.firedTriggers.length; n++) {
	        this.game.firedTriggers[n] = 0;
	    }

	    for (int n = 0; n < this.game.removedSpawns.length; n++) {
	        this.game.removedSpawns[n] = 0;
	    }
	}

    /**
     * Starts the death iris once. Further calls while eventCode is 19 do nothing, and render
     * finishes the transition.
     */
    public final void startDeath() {
	    if (this.eventCode != 19) {
	        this.eventCode = 19;
			IrisTransition.start(180, getPlayer().posX - this.game.canvas.scrollX, getPlayer().posY - this.game.canvas.scrollY);
	    }
	}

    /**
     * Has an effect only in a frame in which runTriggers found the player inside a type 9 trigger.
     */
    public final void applyCameraBound() {
        if (this.boundPending) {
	        this.game.canvas.clampCamera(boundMode, boundX, boundBottom);
        }
    }
}
