/*
 * Base class for fighting enemies. It turns incoming hits into knockback, hurt animations and lost
 * hit points, and on defeat it pays out experience and spawns item drops. processHit drives a hit
 * through updateHitState, reactToHit and countHit. reactToHit either reads hitReactionTable, when
 * a card is selected on the item panel, or falls back to rules keyed on the hit code; setMotion
 * then applies knockVelocityTable. applyDamage fills the fields for the floating damage numbers,
 * which renderExtra draws and moves over later frames through drawStep. Many rules switch on
 * typeId together with subState or stateIndex, so a new enemy type may need cases in several
 * methods.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.TileMap;
import com.obvilio.render.ResourceLoader;

// 带有战斗能力的敌人基类
public abstract class FighterBase extends Actor {

	public static int defeatBlinkTicks = 10;

	/**
	 * Second floating number. applyDamage sets it and renderExtra draws it only when it is
	 * nonzero.
	 */
	private int secondDamage;
	// 状态与取消标志
	public int hitState = 0;
	/**
	 * With the value 3, countHit reports a knockdown on the fourth counted hit of codes 1, 4 or
	 * 13.
	 */
	private int maxHits = 3; // 最大连击次数

	protected boolean skipUpdate = false;

	public FighterBase(int typeId, Sprite spr) {
		super(typeId, spr);
	}

	/**
	 * reset and load set this to 2. A spawn flag of 1 or a call to beginRecovery raises it to 3.
	 */
	protected int attackLoops; // 每次攻击的动画循环次数
	/**
	 * 0 makes the next renderExtra set up a new floating number, and 1 means the number is rising.
	 * applyDamage puts it back to 0 for every new hit.
	 */
	private int drawStep; // 当前绘制步骤

	protected int walkSpeed;

	/**
	 * Overwritten on each call to dropLoot or spawnDefeatDrops. spawnDefeatDrops masks flagged
	 * entries in place.
	 */
	private int[] dropIds; // 掉落物ID数组
	/**
	 * Both are recomputed on each table-driven hit in reactToHit. Hit code 6 pins them to row 4,
	 * column 0.
	 */
	private int reactionRow; // 当前行索引
	private int reactionCol; // 当前列索引
	/**
	 * Field [1] of the chosen table entry. It picks the hurt animation in reactToHit, and values
	 * with no case there play nothing.
	 */
	private int hurtType; // 伤害类型
	/**
	 * drawEffect advances this once per drawn frame, and isEffectReady is true while it is at most
	 * 1.
	 */
	private int effectFrame; // 特效当前帧
	/**
	 * Holds the real typeId while applyDamage swaps in 38 or 39 to look up defense. It is restored
	 * before the damage is computed.
	 */
	private int savedTypeId; // 计算伤害时暂存的类型
	/**
	 * Rows are chosen by reactionRow and columns by reactionCol. Rows have different lengths, so a column
	 * must be below its row's length. Field [5] indexes knockVelocityTable and must be 0..5.
	 */
	private static int[][][] hitReactionTable = {
			{ { 3, -1, 0, 0, 0, 0 }, { 3, 1, 5, 5, 0, 4 } },

			{ { 4, 1, 5, 0, 0, 0 }, { 3, -1, 5, 0, 0, 0 },
					{ 4, 1, 5, 0, 0, 0 } },
			{ { 3, 1, 0, 0, 0, 0 }, { 4, 1, 0, 0, 0, 0 },
					{ 3, -1, 0, 0, 0, 0 }, { 3, -1, 0, 0, 0, 0 } },
			{ { 4, 1, 0, 0, 0, 0 }, { 3, -1, 0, 0, 0, 0 },
					{ 9, 2, 0, 0, 0, 0 }, { 3, 1, 0, 0, 0, 2 } },
			{ { 3, 1, 0, 0, 0, 0 }, { 4, -1, 0, 0, 0, 0 },
					{ 3, 1, 0, 0, 0, 0 }, { 6, -1, 0, 0, 0, 0 },
					{ 9, 2, 0, 0, 0, 0 } },
			{ { 3, 1, 0, 0, 0, 0 }, { 3, -1, 0, 0, 0, 0 },
					{ 3, 1, 0, 0, 0, 0 }, { 3, -3, 0, 0, 0, 0 }, },
			{ { 3, 1, 0, 0, 0, 0 }, { 3, -1, 0, 0, -8, 0 },
					{ 4, 1, 0, 0, -4, 0 }, { 3, -1, 0, 0, -6, 0 },
					{ 3, 1, 0, 0, 0, 2 }, },

			{ { 4, -1, 0, 0, 0, 0 }, { 3, 1, 0, 0, 0, 0 },
					{ 3, 1, 0, 0, 0, 0 }, { 3, -1, 0, 0, 0, 0 },
					{ 3, 1, 0, 3, 0, 0 } },

			{ { 3, -1, 0, 0, 0, 0 }, { 3, 1, 0, 0, 0, 0 },
					{ 3, -1, 0, 0, 0, 0 }, { 3, 1, 0, 0, 0, 3 },
					{ 9, 2, 0, 0, 0, 0 }, { 3, 1, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } },

			{ { 15, -1, 0, 0, 0, 0 }, { 3, 1, 0, 0, 0, 0 },
					{ 4, -1, 0, 0, 0, 0 }, { 3, 1, 0, 1, 0, 0 },
					{ 3, -1, 0, 0, 0, 0 }, { 3, -1, 0, 0, -8, 0 },
					{ 3, 1, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0, 0 } } };

	// 每项: [0] 停顿帧数 [1] 受击动画类型 [3] 水平速度 [4] 垂直速度 [5] 击飞方式
	protected int dropTableIndex;

	/**
	 * countHit raises this for hit codes 1, 4 and 13. reactToHit uses the values 0 to 2 to
	 * alternate the hurt animations.
	 */
	protected int hitCount; // 被击计数

	/**
	 * While positive, isHittable returns false for each listed type except 76.
	 */
	protected int cooldown;
	/**
	 * applyDamage clears this on every hit.
	 */
	protected int guardTimer;

	// 击飞速度 {水平, 垂直}
	private static int[][] knockVelocityTable = { { 0, 0 }, { 13, -12 },
			{ 12, 12 }, { 2, 0 }, { 0, 0 }, { 8, -10 } };
	// 悬浮伤害数字状态
	private int floatX; // 浮动数字横坐标

	/**
	 * Horizontal drift of the second number. It moves 4 px per rising tick, to the right, or to
	 * the left when floatLeft is set.
	 */
	private int floatShift; // 漂移量
	/**
	 * Grows by 4 on each rising tick. The numbers are hidden once it reaches 20.
	 */
	private int floatY; // 向上飘的距离
	/**
	 * Passed as the last argument to drawNumber for the main number: 5 for boosted hits and 3
	 * otherwise.
	 */
	private int floatFrames; // 字体参数
	private int mainDamage; // 主伤害数值
	/**
	 * 24 for boosted hits and 0 otherwise. The second number always uses style 10.
	 */
	private int floatStyle; // 字体样式代码
	/**
	 * Fixed-point y of the hitbox top plus ResourceLoader.random(5), so stacked numbers do not
	 * line up exactly.
	 */
	private int floatBaseY; // 基准高度
	/**
	 * Per-type state that isHittable, isDefeated, isCorrectState, beginAttack and the wall
	 * handlers check.
	 */
	protected int subState; // 子状态

	/**
	 * applyDamage sets this, and renderExtra clears it when the number has risen 20 px.
	 */
	protected boolean damageShowing; // 显示伤害标志
	private boolean floatLeft; // 向左飘动标志
	protected boolean effectActive; // 特效激活标志
	/**
	 * tryLatchAction sets this at most once. reset and load clear it.
	 */
	protected boolean actionLatched; // 动作锁定标志
	/**
	 * Counts grounded hits that are not of damage type 2 in updateHitState. It reaches 6 on the
	 * hit that finally sets hitState.
	 */
	protected int groundHitCount; // 地面受击计数
	/**
	 * applySpawnStats sets this from its variant argument, and reset clears it.
	 */
	protected int motionStep;

	protected boolean canBeHit() { // 是否可被攻击
		return true;
	}

	public void onStruck() { // 受到主角攻击
	}

	protected boolean isInvulnerable() { // skips the hero's strike
		return false;
	}

	protected void activate() { // wakes the fighter (StageManager trigger 6)
	}

	// 处于以下受限状态时返回 false
	protected boolean isHittable() {
		// Each listed type is unhittable while its own stateIndex or subState values are active or
		// while cooldown is positive. Type 76 depends only on subState being 0, and unlisted types
		// are always hittable.
		boolean result = false;
		switch (typeId) {
		case 21:
		case 22:
		case 30:
			if (subState == 7 || subState == 14 || cooldown > 0) {
				return result;
			}
			break;
		case 31:
		case 44:
		case 45:
			if (stateIndex == 10 || subState == 7 || cooldown > 0) {
				return result;
			}
			break;
		case 32:
			if (stateIndex == 11 || cooldown > 0) {
				return result;
			}
			break;
		case 33:
		case 40:
		case 41:
			if (subState == 7 || subState == 15 || stateIndex == 12
							|| cooldown > 0) {
				return result;
			}
			break;
		case 34:
			if (stateIndex == 10 || cooldown > 0) {
				return result;
			}
			break;
		case 35:
			if (stateIndex == 13 || cooldown > 0) {
				return result;
			}
			break;
		case 36:
			if (stateIndex == 11 || cooldown > 0) {
				return result;
			}
			break;
		case 37:
			if (stateIndex == 8 || cooldown > 0) {
				return result;
			}
			break;
		case 47:
			if (stateIndex == 7 || cooldown > 0) {
				return result;
			}
			break;
		case 49:
			if (stateIndex == 7 || cooldown > 0) {
				return result;
			}
			break;
		case 76:
			if (subState != 0) {
				return result;
			}
			break;
		default:
			break;
		}

		return true;
	}

	protected boolean canJump() { // 是否可跳跃
		return false;
	}

	@Override
	public void reset() {
		super.reset();
		motionStep = 0;
		summonedBy = 0;
		actionLatched = false;
		enemyLevel = 1;
		attackLoops = 2;
		kind = 0;
		dropTableIndex = -1;
	}

	protected abstract void attack(int attackType, int targetX, int targetY, int strength); // 攻击方法

	/**
	 * Unlike playAnimation, this calls setState only when the flagged code differs from stateCode,
	 * so a running animation is not restarted. For example, action 4 while mirrored becomes
	 * 0x80000004.
	 */
	protected final void setAction(int action, boolean facePlayer) { // 设置动作
		if (facePlayer) {
			mirrored = StageManager.getPlayer().posX < posX; // 根据主角位置决定翻转
		}

		if (!mirrored) { // 状态码不同才切换 防止重复切换
			if (stateCode != action) {
				setState(action);
			}
		} else if (stateCode != (action | 0x80000000)) { // 最高位表示翻转动作
			setState(action | 0x80000000);
		}

	}

	public void launch(boolean fromLeft, int speedX, int speedY) {
	}

	@Override
	public boolean load(byte[] data) { // 读取敌人数据 第10个字节为出生标志
		// data must have at least 11 bytes for enemy types. A spawn flag of 1 gives the same kind
		// and attackLoops as beginRecovery.
		super.load(data);
		// The defaults are set after super.load, so the spawn flag check below can override kind
		// and attackLoops. For non-enemy types, spawnFlag is not read from data here.
		summonedBy = 0;
		enemyLevel = 1;
		dropTableIndex = -1;
		kind = 0;
		attackLoops = 2;
		actionLatched = false;
		if (isEnemyType(this))
			spawnFlag = data[10];
		if (spawnFlag == 1) {
			kind = 1;
			attackLoops = 3;
		}
		return true;

	}

	/**
	 * Returns true only on the call that moves hitState from 0 to 1. Airborne hits or damage type
	 * 2 do this at once. Grounded hits return false on counts 1 to 5 and switch on the sixth.
	 * While hitState is 1 every call returns false until countHit clears it.
	 */
	public final boolean updateHitState(int damageType) { // 更新状态
		boolean isHitApplied = true;
		if (hitState == 0) {
			if (damageType != 2 && velY == 0) {
				if (++groundHitCount > 5) { // 超过5次后进入被击状态
					hitState = 1;
				} else {
					isHitApplied = false;
				}
			} else {
				hitState = 1;
				groundHitCount = 0;
			}

		} else {
			isHitApplied = false;
		}

		return isHitApplied;
	}

	/**
	 * A positive input moves the fighter the way it faces. For example, 2048 while mirrored gives
	 * velX -2048.
	 */
	protected final void setSpeedX(int inputSpeedX) { // 设置水平速度
		if (!mirrored) {
			velX = inputSpeedX;
		} else {
			velX = -inputSpeedX;
		}

	}

	/**
	 * For codes 1, 4 and 13 it returns true on the hit that pushes hitCount past maxHits, and
	 * clears all three counters. Earlier hits leave hitState at 1 and return false. Any other code
	 * clears hitState and hitCount, keeps groundHitCount and returns false.
	 */
	public final boolean countHit(int hitCode) { // 计数被击
		boolean isDown = true;
		if (hitCode == 4 || hitCode == 1 || hitCode == 13) {
			if (++hitCount > maxHits) {// 状态码1 4 13 且计数大于阈值 状态设0 计数清0
				hitState = 0;
				hitCount = 0;
				groundHitCount = 0;
				return isDown;
			}
		} else { // 否则状态0 计数清0
			hitState = 0;
			hitCount = 0;
		}

		return false;
	}

	protected void onStall() {
	}

	protected final boolean isNearPlayer(int rangeThreshold) { // 是否靠近玩家
		// Compares raw posX values, so the threshold must be in the same fixed-point units as
		// posX, not in pixels.
		return Math.abs(StageManager.getPlayer().posX - posX) < rangeThreshold;
	}

	public final void reactToHit(int hitCode) {
		// keepSliding is cleared first so that only a setMotion mode of 3 or 4 in this hit turns
		// it back on.
		keepSliding = false;
		if (stage.mode != 1
						&& (world.getGame().itemPanel.getSelectedCardType() >= 0)) {
			if (hitCode != 6) {
				reactionRow = world.getGame().itemPanel.getSelectedCardType(); // 获取物品面板状态
				reactionCol = StageManager.getPlayer().getSequenceIndex(); // 获取主角序列索引
			} else {
				reactionRow = 4; // 设置为第4行
				reactionCol = 0; // 设置为第0列
			}
			// Table stall frames apply only while the player has a current action; otherwise the
			// stall is 3.
			if (StageManager.getPlayer().currentAction() != -1) {
				setWaitTime(getStallFrames(reactionRow, reactionCol));
			} else {
				setWaitTime(3);
			}

			// getSelectedCardType() is at least 0 in this branch, but reactionCol can still be -1. In that
			// case every table lookup below falls back to 0.
			hurtType = reactionRow != -1 && reactionCol != -1 ? hitReactionTable[reactionRow][reactionCol][1]
							: 0;
			System.out.println("NO_taozhao" + reactionRow + " NO_POS " + reactionCol
							+ " taozhao stay "
							+ getStallFrames(reactionRow, reactionCol)
							+ "  enemyHurt type " + hurtType);
			switch (hurtType) {
			case -3:
				chooseAnimation(4, 5);
				break;
			case -1:
				playAnimation(4, true);
				break;
			case 0:
				playAnimation(0, true);
				break;
			case 1:
				playAnimation(5, true);
				break;
			case 2:
				playAnimation(6, true);
				break;
			case 3:
				chooseAnimation(5, 4);
				break;
			}

			// Field [4] is shifted by 10. For example, -8 gives velY -8192, an upward pop.
			velY = reactionRow != -1 && reactionCol != -1 ? hitReactionTable[reactionRow][reactionCol][4] << 10
							: 0;
			// getKnockSpeedX is never negative, so an unmirrored fighter gets negative velX. For
			// example, [3]=3 gives -3072.
			if (!mirrored) {
				velX = -getKnockSpeedX(reactionRow, reactionCol);
			} else {
				velX = getKnockSpeedX(reactionRow, reactionCol);
			}

			// Field [5] picks the setMotion mode, always with animation 8. This may overwrite the
			// velocities set just above.
			setMotion(reactionRow != -1 && reactionCol != -1 ? hitReactionTable[reactionRow][reactionCol][5]
							: 0, 8);
		} else {
			// Only fighters already in the air are pushed up. Grounded ones keep velY 0 in this
			// fallback path.
			if (velY != 0) {
				velY = -8192;
			}

			switch (hitCode) {
			case 1:
			case 4:
			case 13:
				// For codes 1, 4 and 13, the two hurt animations alternate as hitCount goes 0, 1,
				// 2. The sixth grounded hit counted by groundHitCount forces animation 4 first.
				if (groundHitCount == 6 && hitCount == 0) {
					chooseAnimation(4, 5);
					groundHitCount = 0;
				} else {
					if (hitCount == 0 && groundHitCount == 0) {
						chooseAnimation(5, 4);
					} else if (hitCount == 1 && groundHitCount == 0) {
						chooseAnimation(4, 5);
					} else if (hitCount == 2 && groundHitCount == 0) {
						chooseAnimation(5, 4);
					}
				}

				// A fighter with no hit points left is launched with mode 1 and animation 5.
				if (hitPoints <= 0) {
					setMotion(1, 5);
				}
				break;
			case 6:
				// Hit code 6 gives an airborne fighter a smaller upward push than the -8192 set
				// above.
				if (velY != 0) {
					velY = -4096;
				}

				chooseAnimation(4, 5);
				break;
			default:
				chooseAnimation(4, 5);
			}

			setWaitTime(6);
		}

	}

	/**
	 * Plays action1 unless it is already the current state, and otherwise plays action2, so
	 * repeated hits alternate. For example, with stateIndex 4, the call (4, 5) plays 5.
	 */
	private void chooseAnimation(int action1, int action2) { // 切换动画选择
		if (stateIndex != action1) {
			playAnimation(action1, true);
		} else if (stateIndex != action2) {
			playAnimation(action2, true);
		}

	}

	private static int getStallFrames(int row, int col) { // 获取停顿帧数
		// Field [0] of the entry. It is 0 when either index is -1.
		return row != -1 && col != -1 ? hitReactionTable[row][col][0] : 0;
	}

	private static int getKnockSpeedX(int row, int col) { // 获取水平速度
		// Field [3] shifted by 10. For example, 3 gives 3072, and -1 for either index gives 0.
		return row != -1 && col != -1 ? hitReactionTable[row][col][3] << 10 : 0;
	}

	protected void onAttackStart() { // 攻击起手
	}

	public void onActionBegin() { // 动作开始
	}

	/**
	 * Runs only once, guarded by rewardGiven. The reward is (3h³+640h)/(10h+500)+20 with h = enemyLevel.
	 * For example, h=10 gives 9400/600 = 15, so 15+20 = 35, plus the type bonus.
	 */
	protected final void grantReward() { // 发放奖励并生成掉落物
		int saveValue = 0;
		if (!rewardGiven) {
			int reward = (enemyLevel * 3 * enemyLevel * enemyLevel + (enemyLevel * 640))
							/ (enemyLevel * 10 + 500) + 20;
			switch (typeId) {
			case 32:
				saveValue = 20;
				break;
			case 36:
				saveValue = 12;
				break;
			case 40:
				saveValue = 13;
				break;
			case 41:
				saveValue = 25;
				break;
			default:
				break;
			}
			// The type bonus is added to the level formula. For example, type 41 at enemyLevel 10
			// gets 25+35 = 60.
			world.addKillExp(saveValue + reward);
			lootComboMax = world.getCombo();
			spawnDefeatDrops(dropTableIndex, lootComboMax);
			// Sets the combo window so that updateComboDropFlag counts only combos above the one
			// at defeat.
			lastPeakCombo = lootComboMax;
			lootComboMin = lootComboMax + 1;
			rewardGiven = true;
		}

	}

	protected final void updateComboDropFlag() {
		// The drop check runs only when peakCombo has risen past the last seen value. lootComboMin then
		// moves just past the checked range.
		if (lastPeakCombo != world.peakCombo && world.peakCombo > lastPeakCombo) {
			if (world.getGame().dropTable.hasDrop(typeId, lootComboMin, lastPeakCombo, -1)) {
				world.comboDropReached = true;
				lootComboMin = lastPeakCombo + 1;
			} else {
				world.comboDropReached = false;
			}
		}

		// Always synced, even when peakCombo falls, so the next rise is measured from the current
		// value.
		lastPeakCombo = world.peakCombo;
	}

	protected void setSubState(int state) { // 设置子状态
		if (subState != state) {
			subState = state;
		}
		// subStep is cleared even when the substate does not change.
		subStep = 0;
	}

	protected void applyKnockback(int speedX) { // 应用击退
		// Grounded fighters pause, take speedX only if not already moving, and pop up by -5120
		// unless atRest or of type 36. Airborne fighters take speedX and pause only when velX is
		// 0.
		if (isHittable() && typeId != 26) {
			if (velY == 0) {// 地面
				paused = true;
				if (velX == 0) {
					velX = speedX;
				}

				if (!atRest && typeId != 36) {
					velY = -5120; // 带有上抛效果的击中
				}
			} else if (velX == 0) {
				velX = speedX;
				paused = true;
			}
		}

	}

	protected boolean onTileHit(int tile) { // 默认返回
		return false;
	}

	/**
	 * Always calls setState, even for the current action, so the animation restarts.
	 */
	protected final void playAnimation(int action, boolean facePlayer) { // 播放指定动画
		if (facePlayer) {
			mirrored = StageManager.getPlayer().posX < posX; // 根据主角位置决定翻转
		}

		if (!mirrored) {
			setState(action);
		} else {
			setState(action | 0x80000000); // 翻转
		}

	}

	@Override
	protected final void renderExtra(Graphics g, int cameraX, int cameraY) {
		// Fixed-point y of the hitbox top, hitTop being in pixels.
		int spriteY = posY + (hitTop << 10);
		if (!isCollidable(this)) {
		} else if (!damageShowing) {
		} else {
			// Case 0 falls through into case 1, so the number is drawn on the same frame it is set
			// up.
			switch (drawStep) {
			case 0:
				floatLeft = StageManager.getPlayer().mirrored; // 飘动方向跟随主角朝向
				if (floatLeft) {
					floatX = posX + (hitRight << 10);
				} else {
					floatX = posX + (hitLeft << 10);
				}

				// Starts at the hitbox edge picked by floatLeft: hitRight when the player is
				// mirrored, hitLeft otherwise.
				floatBaseY = spriteY + ResourceLoader.random(5);
				floatY = 0;
				floatShift = 0;
				if (attackReady) {
					floatStyle = 24;
					floatFrames = 5;
				} else {
					floatStyle = 0;
					floatFrames = 3;
				}

				if (floatLeft) {
					floatX -= 5;
				}

				++drawStep;
			case 1:
				// Positions are converted from fixed point to pixels, moved by the camera and
				// raised by floatY. The returned width places the second number.
				int width = GameScreen.drawNumber(g, world.getGame().effectSheet,
								(floatX >> 10) - cameraX, (floatBaseY >> 10)
								- cameraY - floatY, mainDamage, floatStyle, floatLeft,floatFrames);
				if (secondDamage != 0) {
					int secondX;
					if (!floatLeft) {
						// The second number sits half the main width plus 5 px beside the main
						// number and 10 px below it. floatShift moves it further apart over time.
						secondX = width >> 1;
						secondX += (floatX >> 10) - cameraX + 5;
						GameScreen.drawNumber(g, world.getGame().effectSheet, floatShift
										+ secondX, (floatBaseY >> 10)
										- cameraY - floatY + 10, secondDamage, 10,
										floatLeft, 0);
						if (stage.shakeCount == 5) {
							floatShift += 4;
						}
					} else {
						secondX = (floatX >> 10) - cameraX;
						secondX -= width >> 1;
						secondX -= 5;
						GameScreen.drawNumber(g, world.getGame().effectSheet, floatShift
										+ secondX, (floatBaseY >> 10)
										- cameraY - floatY + 10, secondDamage, 10,
										floatLeft, 0);
						if (stage.shakeCount == 5) {
							floatShift -= 4;
						}
					}
				}

				// The numbers rise only on frames where shakeCount is 5. After five such frames
				// floatY reaches 20, and the display ends with drawStep back at 0.
				if (stage.shakeCount == 5) {
					floatY += 4;
				}

				if (stage.shakeCount == 5 && floatY >= 20) {
					damageShowing = false;
					drawStep = 0;
				}
				break;
			default:
				return;
			}

		}
	}

	protected final void checkScreenBounds() { // 离开屏幕时释放自身
		// Only the horizontal bounds are tested. hitLeft and hitRight are pixel offsets added
		// after the conversion.
		int spriteX = (posX >> 10) - (world.getView().scrollX >> 10);
		// The view is 320 px wide. posX and scrollX are fixed-point and converted to pixels
		// first.
		if (spriteX + hitRight < 0 || spriteX + hitLeft > 320) {
			releaseSlot();
		}

	}

	protected final boolean isOffScreen() { // 是否离开屏幕
		// True unless the hitbox overlaps the 320x240 view on both axes.
		boolean flag = true;
		int spriteX = (posX >> 10) - (world.getView().scrollX >> 10);
		if (spriteX + hitRight >= 0 && spriteX + hitLeft <= 320) {
			int spriteY = (posY >> 10) - (world.getView().scrollY >> 10);
			if (spriteY + hitBottom >= 0 && spriteY + hitTop <= 240) {
				flag = false;
			}
		}

		return flag;
	}

	protected final int getScreenSide() { // 获取所在屏幕半边
		int spriteX = (posX >> 10) - (world.getView().scrollX >> 10);
		// Returns 1 when the hitbox's left edge is past 160 px, the middle of the view, and 0
		// otherwise.
		return spriteX + hitLeft > 160 ? 1 : 0;
	}

	protected final boolean isNearVertical() { // 是否与主角纵向接近
		// The absolute fixed-point gap is shifted to pixels and must be under 16.
		return Math.abs(StageManager.getPlayer().posY - posY) >> 10 < 16;
	}

	protected boolean isDefeated() { // 是否已被击败
		// Types 21, 22, 30, 33, 40 and 41 count as defeated in subState 12 or at 0 hit points. The
		// other listed types need only their defeat subState. Type 62 and unlisted types never
		// count as defeated.
		boolean canUse = true;
		switch (typeId) {
		case 21:
		case 22:
		case 30:
		case 33:
		case 40:
		case 41:
			if (subState != 12 && hitPoints > 0) {
				canUse = false;
			}
			break;
		case 26:
			if (subState != 3) {
				canUse = false;
			}
			break;
		case 31:
		case 44:
		case 45:
			if (subState != 6) {
				canUse = false;
			}
			break;
		case 32:
			if (subState != 6) {
				canUse = false;
			}
			break;
		case 34:
			if (subState != 6) {
				canUse = false;
			}
			break;
		case 35:
			if (subState != 6) {
				canUse = false;
			}
			break;
		case 36:
			if (subState != 10) {
				canUse = false;
			}
			break;
		case 37:
			if (subState != 6) {
				canUse = false;
			}
			break;
		case 38:
			if (subState != 10) {
				canUse = false;
			}
			break;
		case 39:
			if (subState != 18 && subState != 10) {
				canUse = false;
			}
			break;
		case 47:
			if (subState != 6) {
				canUse = false;
			}
			break;
		case 48:
			if (subState != 18) {
				canUse = false;
			}
			break;
		case 49:
			if (subState != 6) {
				canUse = false;
			}
			break;
		case 62:
			canUse = false;
			break;
		default:
			canUse = false;
			break;
		}
		return canUse;
	}

	protected void beginAttack() { // 开始攻击
		// Each listed type sets its hurt state into stateFlags unless already in it, then its
		// substate. Types 33, 40 and 41 with 0 hit points wait 6 frames instead. velY is cleared
		// in every case that passes the guard.
		if (isHittable() && hitPoints >= 0) {
			switch (typeId) {
			case 21:
			case 22:
			case 30:
				if (stateIndex != 9) {
					setState(stateFlags | 8);
				}

				setSubState(3);
				break;
			case 31:
				if (stateIndex != 6) {
					setState(stateFlags | 4);
				}

				setSubState(4);
				break;
			case 32:
				if (stateIndex != 6) {
					setState(stateFlags | 3);
				}

				setSubState(4);
				break;
			case 33:
			case 40:
			case 41:
				if (stateIndex != 6) {
					setState(stateFlags | 4);
				}

				if (hitPoints > 0) {
					setSubState(3);
					break;
				}
				setWaitTime(6);
				break;
			case 34:
				if (stateIndex != 6) {
					setState(stateFlags | 3);
				}

				setSubState(4);
				break;
			case 35:
				if (stateIndex != 6) {
					setState(stateFlags | 4);
				}

				setSubState(4);
				break;
			case 37:
				if (stateIndex != 5) {
					setState(stateFlags | 4);
				}

				setSubState(4);
				break;
			case 47:
				if (stateIndex != 6) {
					setState(stateFlags | 3);
				}

				setSubState(4);
				break;
			case 49:
				if (stateIndex != 6) {
					setState(stateFlags | 3);
				}

				setSubState(4);
				break;
			default:
				break;
			}

			velY = 0;
		}

	}

	public boolean isCorrectState() { // 是否正确状态
		// True when subState equals the type's attack substate, which is 3 for unlisted types.
		boolean correct = true;
		switch (typeId) {
		case 31:
		case 44:
		case 45:
			if (subState != 4) {
				correct = false;
			}
			break;
		case 32:
			if (subState != 4) {
				correct = false;
			}
			break;
		case 33:
		case 40:
		case 41:
			if (subState != 3 && subState != 13) {
				correct = false;
			}
			break;
		case 34:
			if (subState != 4) {
				correct = false;
			}
			break;
		case 35:
			if (subState != 4) {
				correct = false;
			}
			break;
		case 36:
			if (subState != 9) {
				correct = false;
			}
			break;
		case 37:
			if (subState != 4) {
				correct = false;
			}
			break;
		case 47:
			if (subState != 4) {
				correct = false;
			}
			break;
		case 49:
			if (subState != 4) {
				correct = false;
			}
			break;
		default:
			if (subState != 3) {
				correct = false;
			}
			break;
		}
		return correct;
	}

	protected boolean canInterrupt() { // 是否可被打断
		return true;
	}

	protected boolean canFlinch() {
		return true;
	}

	protected final void startEffect() { // 开始特效
		effectFrame = 0;
		effectActive = true;
	}

	protected final void stopEffect() { // 停止特效
		effectActive = false;
		effectFrame = 0;
	}

	protected final boolean tryCounterAttack() { // 尝试反击
		boolean counterTriggered = false;
		// Never runs in mode 2 or on a fighter with no hit points.
		if (stage.mode != 2 && hitPoints > 0) {
			int roll = ResourceLoader.random(100);
			int chance;
			switch (typeId) {
			case 32:
				chance = 20;
				break;
			case 33:
				chance = 5;
				break;
			case 40:
				chance = 15;
				break;
			case 41:
				chance = 25;
				break;
			default:
				chance = 0;
				break;
			}
			// 概率随玩家等级降低
			if (roll < chance - (Hero.getLevel() + 1) / 10) {
				onAttackStart();
				counterTriggered = true;
			}

		}

		return counterTriggered;
	}

	protected final boolean tryLatchAction() { // 尝试锁定动作
		boolean result = true;
		// Succeeds at most once per life, and only for kind 1.
		if (actionLatched || kind != 1) {
			result = false;
		} else {
			actionLatched = true;
		}
		return result;
	}

	protected final void scanTiles() { // 检查移动方向上的地块
		TileMap map = world.getTileMap();
		int gridWidth = world.getTileMap().cellWidth;
		int cellX = 0;
		int nextX = 0;
		int endX = 0;
		int nextY = 0;
		if (velX < 0) {
			// + binds tighter than >>, so these give the next position in pixels, and hitLeft or
			// hitRight moves to the leading edge.
			nextX = posX + velX >> 10;
			cellX = nextX + hitLeft;
			endX = (posX + velX >> 10) + hitLeft;
		} else if (velX > 0) {
			nextX = posX + velX >> 10;
			cellX = nextX + hitRight;
			endX = (posX + velX >> 10) + hitRight;
		} else {
			// A still fighter probes nothing, even if it is moving vertically.
			return;
		}

		nextY = posY + velY >> 10;

		// cellX and endX start equal, so a single cell at the leading edge is probed.
		for (; cellX <= endX; cellX += gridWidth) {
			int tile = map.getCell(cellX, nextY);
			// onTileHit's result is ignored, and subclasses react inside it.
			onTileHit(tile);
		}

	}

	protected final boolean isEffectReady() {
		// True when no effect is running or it has drawn at most one frame.
		return effectFrame <= 1 || !effectActive;
	}

	public final void beginRecovery() {
		// Gives the same values as a spawn flag of 1 in load, then lets the subclass react.
		attackLoops = 3;
		kind = 1;
		onActionBegin();
	}

	protected final boolean dropLoot(int tableIndex, int minCombo,
					int maxCombo) { // 掉落物品

		boolean dropped = false;
		// Does nothing unless the range is non-empty.
		if (minCombo < maxCombo) {
			dropIds = world.getGame().dropTable.rollDrops(typeId, minCombo,
							maxCombo, tableIndex);
			if (dropIds.length != 0) {
				int slot = 0;

				for (int i = 0; i < dropIds.length; ++i) {
					// A lone drop starts at a random slot so that its throw direction varies. -2
					// entries are skipped without using up a slot.
					if (dropIds.length == 1) {
						slot = ResourceLoader.random(4);
					}

					System.out.println("2次掉落的ID是 " + dropIds[i]);
					if (dropIds[i] != -2) { // -2 表示无掉落
						spawnDrop(dropIds[i], false, slot, false);
						++slot;
					}
				}

				// True whenever the list is non-empty, even if every entry was -2.
				dropped = true;
			}
		}

		return dropped;
	}

	private boolean spawnDrop(int itemId, boolean attributeFlag,
					int slot, boolean fromDefeat) { // 生成掉落物
		boolean spawned = true;
		// Type 76 throws each child with a fixed velocity per slot and mirrors x when mirrored.
		// Other types place the child at a random spot inside the hitbox and toss it only on
		// defeat. The result is always true.
		switch (typeId) {
		case 76: {
			ChasingEnemy child = (ChasingEnemy) world.spawnSprite(84, -1);
			if (child != null) {
				child.enterState(posX, posY, itemId, attributeFlag, posX);
				switch (slot) { // 按序号向不同方向抛出
				case 0:
					child.velY = -16384;
					if (!mirrored) {
						child.velX = 3200;
					} else {
						child.velX = -3200;
					}
					break;
				case 1:
					child.velY = -16384;
					if (!mirrored) {
						child.velX = 5760;
					} else {
						child.velX = -5760;
					}
					break;
				case 2:
					child.velY = -16384;
					if (!mirrored) {
						child.velX = -3840;
					} else {
						child.velX = 3840;
					}
					break;
				case 3:
					child.velY = -16384;
					if (!mirrored) {
						child.velX = 8320;
					} else {
						child.velX = -8320;
					}
					break;
				default: // 随机偏移量
					child.velY = -16384;
					int rand = ResourceLoader.random(40) + 20;
					if (!mirrored) {
						// For example, rand 40 gives (40<<10)/8 = 5120.
						child.velX = (rand << 10) / 8;
					} else {
						child.velX = -(rand << 10) / 8;
					}
					break;
				}
			}
			break;
		}
		default: {
			if (itemId != -2) {
				ChasingEnemy child = (ChasingEnemy) world.spawnSprite(84, -1);
				if (child != null) {
					if (mirrored) {
						child.enterState(
										(ResourceLoader.random(hitRight - 8) << 10) + posX,
										posY,
										itemId, attributeFlag, posX);
						if (fromDefeat) {
							child.velX = 2048;
							child.velY = -16384;
						}
					} else {
						// The offset stays inside the left half of the hitbox, since hitLeft is
						// negative here.
						int offset = ResourceLoader.random(-hitLeft - 8);
						child.enterState(
										posX - (offset << 10),
										posY,
										itemId, attributeFlag, posX);
						if (fromDefeat) {
							child.velX = -2048;
							child.velY = -16384;
						}
					}
				}
			}
			break;
		}
		}
		return spawned;
	}

	protected final boolean drawEffect(Graphics g, int cameraX,
					int cameraY) {
		boolean drawn = false;
		if (effectActive) {
			int drawX = (posX >> 10) - cameraX;
			int drawY = (posY >> 10) - cameraY;
			// Draws one frame per call.
			Sprite.get(80).drawFrame(g, drawX, drawY, 28, effectFrame, 0); // 特效图集80 第28组
			effectFrame++;
			// The effect ends after the last part of group 28 has been drawn.
			if (effectFrame >= Sprite.get(80).getPartCount(28)) {
				effectActive = false;
			}
			drawn = true;
		}

		return drawn;
	}

	/**
	 * With hitKind 1 the result of updateHitState is ignored. In the default path, reactToHit
	 * can run twice in one hit: once from the result and again while hitState is 1.
	 */
	protected final void processHit(int hitKind, int knockSpeed, int attackCode, int extra) {
		switch (hitKind) {
		case 1:
			updateHitState(attackCode);
			reactToHit(attackCode);
			break;

		default:
			// Fallback path: a hit that updateHitState does not apply only nudges the fighter with
			// knockSpeed, animation 3 and a 3-frame wait.
			startCooldown(20);
			if (updateHitState(attackCode)) {
				reactToHit(attackCode);
			} else {
				velX = knockSpeed;
				playAnimation(3, true);
				setWaitTime(3);
			}

			if (hitState == 1) {
				reactToHit(attackCode);
				if (countHit(attackCode)) {
					// Set directly, not through setSubState, so subStep is kept. The knockdown
					// then launches the fighter with mode 5 and animation 8.
					subState = 11;
					setMotion(5, 8);
				}
			}
			break;
		}
	}

	protected final boolean frameHitsPlayer(int state, int frameIndex,
					int hitboxShrink) {
		// The part's edges are pixel offsets from the position. When mirrored, left and right are
		// swapped and negated.
		short part = sprite.getFramePart(state, frameIndex);
		byte startEdge = sprite.groupTop[part];
		int top = (posY >> 10) + startEdge;
		byte endEdge = sprite.groupBottom[part];
		int bottom = (posY >> 10) + endEdge;
		int left;
		int right;
		if (mirrored) {
			startEdge = sprite.groupRight[part];
			// hitboxShrink trims the left edge when mirrored and the right edge otherwise.
			left = (posX >> 10) + -startEdge + hitboxShrink;
			endEdge = sprite.groupLeft[part];
			right = (posX >> 10) + -endEdge;
		} else {
			startEdge = sprite.groupLeft[part];
			left = (posX >> 10) + startEdge;
			endEdge = sprite.groupRight[part];
			right = (posX >> 10) + endEdge - hitboxShrink;
		}

		return StageManager.getPlayer().overlapsRect(left, top, right, bottom);

	}

	protected void applySpawnStats(int level, int dropTable, int variant) {
		// level and dropTable are not used here.
		gravity = fallAccel;
		motionStep = variant;
	}

	protected final void applyDamage(int rawDamage, int forceValue) { // 应用伤害
		keepSliding = false;
		guardTimer = 0;
		// Bits 16 to 19 equal to 1 mark a boosted hit, and the low 16 bits hold the raw damage.
		// For example, 0x10000|200 deals from a raw 300.
		int boostedHit = (rawDamage & 983040) == 65536 ? 1 : 0;
		if (boostedHit != 0) {// 带强化标记的攻击 伤害提高一半
			attackReady = true;
			rawDamage = rawDamage & '\uffff';
			rawDamage = rawDamage * 3 >> 1;
		} else {
			attackReady = false;
			rawDamage &= 65535;
		}
		// 按特殊形态临时替换类型计算防御
		if (summonedBy == 1) {
			savedTypeId = typeId;
			typeId = 38;
		} else if (summonedBy == 2) {
			savedTypeId = typeId;
			typeId = 39;
		} else {
			savedTypeId = typeId;
		}
		int defense = enemyLevel * 6;

		// 各类型的额外防御
		int typeDefense;
		switch (typeId) {
		case 21:
			typeDefense = 250;
			break;
		case 22:
			typeDefense = 423;
			break;
		case 30:
			typeDefense = 556;
			break;
		case 38:
			typeDefense = 421;
			break;
		case 39:
			typeDefense = 830;
			break;
		case 48:
			// Type 48 has lower defense when GameScreen.currentLevel is 2.
			typeDefense = GameScreen.currentLevel == 2 ? 90 : 360;
			break;
		default:
			typeDefense = 0;
			break;
		}

		// Defense is enemyLevel*6 plus the per-type bonus. For example, type 21 with enemyLevel 10 has
		// 60+250=310 defense, so a raw 400 deals 90 and a raw 300 deals the floor of 1.
		int totalDefense = typeDefense + defense; // 总防御
		// Restored before any damage is applied, so only the defense lookup sees the swapped type.
		typeId = savedTypeId;
		int actualDamage;
		if (rawDamage - totalDefense <= 0) { // 至少造成1点伤害
			actualDamage = 1;
		} else {
			actualDamage = rawDamage - totalDefense;
		}

		// Hit points drop only while at least 0, then are clamped so they never go negative.
		if (hitPoints >= 0) {
			hitPoints -= actualDamage + forceValue;
			world.showHealthBar(maxHitPoints, hitPoints);
		}

		if (hitPoints < 0) {
			hitPoints = 0;
		}

		// Accumulates the full amount, even past 0 hit points.
		damageTaken += actualDamage + forceValue;
		damageShowing = true;
		drawStep = 0;
		// When forceValue is positive, the total is split into two numbers: a third is shown as
		// the main number and the rest as the second. For example, 90+30 gives 40 and 80.
		// Otherwise secondDamage is forceValue itself, and renderExtra draws the second number
		// only when it is nonzero.
		if (forceValue > 0) {
			mainDamage = (actualDamage + forceValue) / 3;
			secondDamage = actualDamage + forceValue - mainDamage;
		} else {
			mainDamage = actualDamage;
			secondDamage = forceValue;
		}

	}

	protected void onUpdate() {
	}

	/**
	 * For example, enemyLevel 5 gives 175+base.
	 */
	protected final int calcHitPoints(int base) {
		return enemyLevel * 7 * enemyLevel + base;
	}

	@Override
	protected void onHitRightWall() { // 撞到右侧墙
		// Types 21, 22 and 30 in subState 7 switch to 10 and stop. The others call onStall except
		// in listed substates, where they only stop.
		switch (typeId) {
		case 21:
		case 22:
		case 30:
			if (subState == 7) {
				setSubState(10);
				velX = 0;
			}
			break;
		case 31:
		case 44:
		case 45:
			if (subState == 3) {
				velX = 0;
			} else {
				onStall();
			}
			break;
		case 32:
		case 34:
		case 36:
		case 37:
			onStall();
			break;
		case 35:
			if (subState != 7 && subState != 3) {
				onStall();
			} else {
				velX = 0;
			}
			break;
		case 47:
			if (subState == 7) {
				velX = 0;
			} else {
				onStall();
			}
			break;
		case 49:
			if (subState == 8) {
				velX = 0;
			} else {
				onStall();
			}
			break;
		default:
			break;
		}

	}

	protected final int calcAttackPower(int base) {
		// Uses integer halving. For example, enemyLevel 5 gives 12+40+30 = 82+base.
		return enemyLevel * enemyLevel / 2 + enemyLevel * 8 + 30 + base;
	}

	@Override
	protected void onHitLeftWall() { // 撞到左侧墙
		// Same per-type rules as onHitRightWall.
		switch (typeId) {
		case 21:
		case 22:
		case 30:
			if (subState == 7) {
				setSubState(10);
				velX = 0;
			}
			break;
		case 31:
		case 44:
		case 45:
			if (subState == 3) {
				velX = 0;
			} else {
				onStall();
			}
			break;
		case 32:
		case 34:
		case 36:
		case 37:
			onStall();
			break;
		case 35:
			if (subState != 7 && subState != 3) {
				onStall();
			} else {
				velX = 0;
			}
			break;
		case 47:
			velX = 0;
			if (subState == 7) {
				velX = 0;
			} else {
				onStall();
			}
			break;
		case 49:
			if (subState == 8) {
				velX = 0;
			} else {
				onStall();
			}
			break;
		default:
			break;
		}
	}

	protected final void spawnDefeatDrops(int tableIndex, int combo) {
		// 生成死亡掉落物
		dropIds = world.getGame().dropTable.buildDropList(typeId, combo, tableIndex);
		world.getGame().checkTaskCompletion(typeId); // 检查任务完成进度
		int slot = 0;

		for (int i = 0; i < dropIds.length; ++i) {
			// IDs flagged with 0x10000 are mapped through filterTaskItem. Results of -1 and -2 spawn
			// nothing and do not use up a slot.
			if ((dropIds[i] & 983040) == 65536) { // 带标记的ID需要查找物品槽
				dropIds[i] &= '\uffff';
				int curItemId = world.getGame().filterTaskItem(dropIds[i]); // 查找物品槽
				if (curItemId != -1) {
					System.out.println("掉落的ID是 " + curItemId);
					if (curItemId != -2) { // -2 表示无掉落
						spawnDrop(curItemId, true, slot, true);
						++slot;
					}
				}
			} else {
				System.out.println("掉落的ID是 " + dropIds[i]);

				if (dropIds[i] != -2) {
					spawnDrop(dropIds[i], false, slot, true);
					++slot;
				}
			}
		}

	}

	/**
	 * Mode 0 does nothing. Modes 3 and 4 set keepSliding instead of playing animId. Mode 4 leaves the
	 * velocity untouched. For example, mode 1 gives velX ±13312 and velY -12288.
	 */
	protected final void setMotion(int modeId, int animId) { // 设置击飞方式
		if (modeId != 0) {
			if (modeId == 3 || modeId == 4) {
				keepSliding = true;
			} else {
				playAnimation(animId, false);
			}

			if (modeId <= 3 || modeId == 5) {
				if (mirrored) {
					// Mirrored fighters get positive velX. For example, mode 5 unmirrored gives
					// velX -8192 and velY -10240.
					velX = knockVelocityTable[modeId][0] << 10;
				} else {
					velX = -knockVelocityTable[modeId][0] << 10;
				}

				velY = knockVelocityTable[modeId][1] << 10;
			}
		}

	}
}
