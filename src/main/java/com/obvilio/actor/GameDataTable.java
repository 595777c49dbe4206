/*
 * Loads the equipment, skill, task and Fumo.list tables from binary resources into column-major
 * arrays, and answers stat, text and cost lookups from them. It also tracks task progress. The
 * four static taskSlots hold active task ids, taskRows counts collected items per requirement, and
 * an extra taskData column marks each task done. Completion starts in startTask, setSlotTask or
 * moveToNextTask, which call completeTaskIfDone; on a done task that calls advanceSlot, which
 * grants drops, loads the experience reward and moves the slot to the successor task, which is
 * checked again. The task methods need loadTaskTable to have run first, and text lookups need the
 * matching .param loader.
 */
package com.obvilio.actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class GameDataTable 
{
	/**
	 * Column type codes from the file headers. In .list files, a column of type 1 or 3 is read as
	 * a short and a column of any other type as a string. In .param files, 3 marks a string list
	 * and 19 an int list. KIND_ID columns also get a tag in the ids arrays.
	 */
	private static int KIND_STRING_A = 1;
	private static int KIND_ID = 2;
	private static int KIND_STRING_LIST = 3;
	private static int KIND_INT_LIST = 19;
	/**
	 * These are OR'd with a running count into the per-column index tables. For example, the
	 * second int-list column of a .param file gets 61440 | 1 = 61441, and the first string-list
	 * column gets 3840 | 0 = 3840.
	 */
	private static int MASK_HIGH = 61440;
	private static int MASK_MID = 3840;
	private static int ZERO_KIND = 0;
	/**
	 * The PARAM_* values are column indices into equipStats, which is read from Zhuangbei.list, so
	 * each getter reads equipStats[column][equipment row].
	 */
	private static int PARAM_NAME_INDEX = 1;
	private static int PARAM_TEXT_INDEX = 2;
	private static int PARAM_LEVEL_INDEX = 3;
	private static int PARAM_SLOT_INDEX = 4;
	private static int PARAM_ATTACK_INDEX = 5;
	private static int PARAM_DEFENSE_INDEX = 6;
	private static int PARAM_LIFE_INDEX = 7;
	private static int PARAM_MAGIC_INDEX = 9;
	private static int PARAM_ICON_INDEX = 10;
	private static int PARAM_TYPE_ID_INDEX = 11;
	private static int PARAM_STAT_INDEX = 12;
	private static int PARAM_CRAFT_INDEX = 13;
	private static int KIND_ZERO = 0;
	/**
	 * The SKILL_* values are column indices into skillStats, which is read from jineng.list and
	 * indexed [column][skill id].
	 */
	private static int SKILL_NAME_INDEX = 1;
	private static int SKILL_DESC_INDEX = 2;
	private static int SKILL_COST_INDEX = 3;
	private static int SKILL_MAX_INDEX = 4;
	private static int SKILL_RANGE_INDEX = 5;
	private static int SKILL_CHARGE_INDEX = 6;
	private static int SKILL_COOLDOWN_INDEX = 8;
	private static int SKILL_POWER_INDEX = 9;
	private static int SKILL_MAX_C_INDEX = 10;
	private static int SKILL_PRICE_INDEX = 11;
	private static int SKILL_ZERO = 0;
	/**
	 * Row of skillCharges that is read and written by getCounter, clearCounter and zeroCounter.
	 */
	public static int COUNTER_KIND = 2;
	/**
	 * Each of the four slots holds a task id, which is a row of taskData, or -1 when it is empty.
	 * The array is static, so all instances share it, and the static block starts every slot at
	 * -1.
	 */
	public static int[] taskSlots;
	/**
	 * These are the taskData columns of Renwu.list. KIND_REQ_A, B and C hold requirement codes
	 * packed as kind * 1000 + id. The column just after each one (TASK_KIND_A, B, C) holds the
	 * count that requirement needs.
	 */
	private static int TASK_TITLE_INDEX = 1;
	private static int TASK_DESC_INDEX = 2;
	private static int TASK_FLAG_INDEX = 3;
	private static int TASK_REPORT_LEVEL_INDEX = 4;
	private static int TASK_REPORT_NPC_INDEX = 5;
	public static int KIND_REQ_A = 6;
	private static int TASK_KIND_A = 7;
	private static int TASK_NEXT_INDEX = 8;
	private static int TASK_PARENT_INDEX = 9;
	private static int TASK_DIALOG_INDEX = 10;
	private static int TASK_KEY_A_INDEX = 11;
	private static int TASK_KEY_B_INDEX = 12;
	private static int TASK_REWARD_INDEX = 13;
	public static int KIND_REQ_B = 14;
	private static int TASK_KIND_B = 15;
	public static int KIND_REQ_C = 16;
	private static int TASK_KIND_C = 17;
	private static int TASK_DONE_INDEX = 18;
	/**
	 * Width of a taskRows row: the task id followed by three progress counters, one per
	 * requirement.
	 */
	private static int TASK_COLUMNS = 4;
	/**
	 * The ITEM_* values are column indices into itemStats, which is read from Fumo.list.
	 */
	private static int ITEM_KIND_INDEX = 1;
	private static int ITEM_SET_INDEX = 3;
	private static int ITEM_VALUE_INDEX = 4;
	private static int ITEM_GRADE_INDEX = 5;
	private static int ITEM_COST_A_INDEX = 6;
	private static int ITEM_COST_B_INDEX = 7;
	private static int ITEM_COST_C_INDEX = 8;
	private static int ITEM_COST_D_INDEX = 9;
	private static int ITEM_BONUS_INDEX = 10;
	/**
	 * Values of the thousands digit of the ITEM_GRADE column. describeItemBonus compares against
	 * them, and getBonusOfType takes one as typeIndex.
	 */
	public static int ITEM_TYPE_BURST = 5;
	public static int ITEM_TYPE_ATTACK = 3;
	public static int ITEM_TYPE_DEFENSE = 2;
	public static int ITEM_TYPE_DODGE = 4;
	public static int ITEM_TYPE_BLOOD = 0;
	public static int ITEM_TYPE_MAGIC = 1;
	/**
	 * Pools chosen by getText's poolSelector. Each holds 11 entries, and index -2 selects entry
	 * 10.
	 */
	private static String[] skillTexts = new String[] { "\u529b\u5288\u534e\u5c71\uff0c\u626d\u52a8\u4e7e\u5764\u7684\u76d6\u4e16\u5200\u6cd5", "\u4ee5\u718a\u70c8\u706b\u5954\u6d8c\u51b2\u51fa\uff0c\u71c3\u5c3d\u5929\u5730\u4e07\u7269", "\u620f\u800d\u654c\u4eba\u7684\u540c\u65f6\u7ed9\u4e88\u654c\u4eba\u81f4\u547d\u7684\u653b\u51fb", "\u6b64\u62db\u4e00\u51fa\uff0c\u5730\u88c2\u5929\u60ca\uff0c\u4e07\u7269\u8363\u67af", "\u96f7\u795e\u821e\u9524\uff0c\u594b\u7136\u51fa\u6218\u6240\u4f7f\u51fa\u7684\u5a01\u731b\u62db\u6570", "\u632f\u64bc\u5929\u5730\uff0c\u767e\u517d\u98a4\u6817\u7684\u6050\u6016\u62db\u6570", "\u771f\u9f99\u821e\u4e8e\u4e5d\u5929\uff0c\u6c14\u9b44\u4e07\u5343\u7684\u62db\u6570", "\u7834\u6cd5\u91d1\u9f99\u53e3\u5410\u7075\u73e0\uff0c\u4e2d\u8005\u7686\u4f11", "\u4f20\u8bf4\u4e2d\u6405\u52a8\u5929\u5730\uff0c\u8361\u5e73\u4e09\u754c\u7684\u62db\u6570", "\u4ee5\u4e00\u8154\u70ed\u8840\u6d12\u6e85\u8f69\u8f95\u7684\u60e8\u70c8\u62db\u5f0f", "\u5510\u50e7\u96c6\u4f17\u5bb6\u4e4b\u957f\uff0c\u5185\u5916\u517c\u4fee\uff0c\u81ea\u521b\u51fa\u7684\u5927\u62db" };
	private static String[] equipTexts = new String[] { "\u89e6\u53d1\u62db\u5f0f\uff1a\u5200\u80cc\u6311", "\u89e6\u53d1\u62db\u5f0f\uff1a\u55b7\u706b\u9f99", "\u89e6\u53d1\u62db\u5f0f\uff1a\u540e\u6247", "\u5438\u884010%", "\u89e6\u53d1\u62db\u5f0f\uff1a\u4e09\u8fde\u7838", "\u89e6\u53d1\u62db\u5f0f\uff1a\u7529\u8c61\u51fb", "\u56de\u9b5430\u70b9", "\u9644\u52a0\u4f24\u5bb320\u70b9", "\u66b4\u51fb100%", "\u5438\u884020%", "\u56de\u9b5410\u70b9" };
	private static String[] equipTextsB = new String[] { "\u5438\u884010%", "\u9644\u52a0\u4f24\u5bb350\u70b9", "\u5438\u884050\u70b9", "\u56de\u9b5430\u70b9", "\u56de\u9b5420\u70b9", "\u56de\u9b5420\u70b9", "\u9644\u52a0\u4f24\u5bb370\u70b9", "\u5438\u884010%", "\u9644\u52a0\u4f24\u5bb350\u70b9", "\u66b4\u51fb100%", "\u5438\u88401%" };
	private static String[] equipTextsC = new String[] { "\u66b4\u51fb\u7387100%", "\u66b4\u51fb\u7387100%", "\u56de\u9b54100\u70b9", "\u66b4\u51fb\u7387100%", "\u5438\u884020%", "\u9644\u52a0\u4f24\u5bb330\u70b9", "\u5438\u884020%", "\u66b4\u51fb\u7387100%", "\u56de\u9b54100\u70b9", "\u56de\u9b54100\u70b9", "\u66b4\u51fb100%" };
	/**
	 * Column-major: equipStats[column][row], filled by loadEquipmentData.
	 */
	private int[][] equipStats;
	private int[][] equipParams;
	private String[][] equipParamStrings;
	private String[][] equipNames;
	private int[] equipIds;
	/**
	 * Sized [2][rowCount]. The durability methods here change only row 0, and only for equipment
	 * whose getEquipType is 4 or 5.
	 */
	public int[][] equipDurability;
	private int[][] skillStats;
	private int[][] skillParams;
	private String[][] skillStrings;
	/**
	 * For each column of a .param header, this holds -1 or a MASK tag carrying the column's
	 * position in the string or int arrays.
	 */
	private int[] equipIndex;
	/**
	 * One row per tracked task: [task id, progress A, progress B, progress C]. Progress is stored
	 * as count minus one, so -1 means nothing has been collected.
	 */
	public int[][] taskRows;
	private int[][] itemStats;
	private String[][] fumoStrings;
	private int[][] fumoParams;
	private int[] fumoIndex;
	private String[][] fumoNames;
	private int[] fumoIds;
	/**
	 * Start of the six-entry window of itemStats that getSlotBonuses reads. setLevelBase sets it
	 * to 0, 6 or 12.
	 */
	private int slotOffset;
	private int[] skillIndex;
	private String[][] skillNames;
	private int[] skillIds;
	/**
	 * Sized [3][skill count] and all zero after loading. Row 0 holds the current charges and row
	 * COUNTER_KIND holds the counter.
	 */
	public int[][] skillCharges;
	/**
	 * Indexed [column][task id]. It has one more column than the file, so TASK_DONE_INDEX can hold
	 * 1 (done) or -1 for each task.
	 */
	public int[][] taskData;
	private String[][] taskStrings;
	private int[][] taskParams;
	private int[] taskIndex;
	private String[][] taskNames;
	private int[] taskIds;
	private GameScreen game;

	static {
		GameDataTable.taskSlots = new int[] { -1, -1, -1, -1 };
	}

	public GameDataTable(final GameScreen game) {
		this.game = game;
	}

	public static boolean isAvailable() {
		return ItemShopScreen.allSlotsFilled();
	}

	/**
	 * Linear search on column 0. It returns -1 for a task that has no row, meaning its first
	 * requirement code is outside 1..2999.
	 */
	private int findTaskRow(final int id) {
		for (int i = 0; i < this.taskRows.length; ++i) {
			if (this.taskRows[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rewards from held items are applied first, so a task can finish the moment it is equipped.
	 * advanceSlot must run before the messages because it loads GameScreen.pendingExp from the
	 * finished task's reward column.
	 */
	private boolean completeTaskIfDone(final int slot) {
		boolean taskWasDone = true;
		// For each kind-1 requirement, this adds the count of matching items already held to that
		// requirement's progress, in the order A, B, C.
		this.applyReward(slot, GameDataTable.KIND_REQ_A);
		this.applyReward(slot, GameDataTable.KIND_REQ_B);
		this.applyReward(slot, GameDataTable.KIND_REQ_C);
		// The done flag is set to 1 by applyReward or incrementProgress once all three
		// requirements are met.
		if (this.taskData[GameDataTable.TASK_DONE_INDEX][GameDataTable.taskSlots[slot]] == 1) {
			this.advanceSlot(slot);
			this.game.postMessage("\u4efb\u52a1\u5b8c\u6210", 0);
			this.game.postMessage(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c ").append(GameScreen.pendingExp).toString(), 0);
			this.game.sceneManager.addExp(GameScreen.pendingExp);
			// This is cleared after being added, so the next reward starts from zero.
			GameScreen.pendingExp = 0;
			this.game.markTaskDone();
		}
		else {
			taskWasDone = false;
		}
		return taskWasDone;
	}

	/**
	 * Replaces the slot's task with its successor and clears that task's done flag. It then checks
	 * completion at once. Through completeTaskIfDone and advanceSlot this can finish and advance
	 * several tasks in one call.
	 */
	private void moveToNextTask(final int slot) {
		// The HUD flag is turned on by the first task start or advance, and it stays on until
		// resetAllSlots clears it.
		if (GameScreen.taskHudShown == 0) {
			GameScreen.taskHudShown = 1;
		}
		// TASK_NEXT_INDEX holds the successor task id. advanceSlot calls here only after checking
		// that it is not -1, or after setting the slot to task 0.
		GameDataTable.taskSlots[slot] = this.taskData[GameDataTable.TASK_NEXT_INDEX][GameDataTable.taskSlots[slot]];
		this.game.clearTaskProgress(slot);
		this.taskData[GameDataTable.TASK_DONE_INDEX][GameDataTable.taskSlots[slot]] = -1;
		this.completeTaskIfDone(slot);
	}

	public static int getSlotTask(final int slotIndex) {
		return GameDataTable.taskSlots[slotIndex];
	}

	public static boolean isEmptySlot(final int slotIndex) {
		return GameDataTable.taskSlots[slotIndex] == -1;
	}

	/**
	 * Maps requirement 1, 2, 3 to the count columns 7, 15, 17. The code column sits one before
	 * each. Any other input gives -1, so callers pass only 1..3.
	 */
	private static int progressKind(final int requirementKind) {
		int result = -1;
		switch (requirementKind) {
		case 1: {
			result = GameDataTable.TASK_KIND_A;
			break;
		}
		case 2: {
			result = GameDataTable.TASK_KIND_B;
			break;
		}
		case 3: {
			result = GameDataTable.TASK_KIND_C;
			break;
		}
		}
		return result;
	}

	private int getReportLevel(final int slot) {
		return this.taskData[GameDataTable.TASK_REPORT_LEVEL_INDEX][slot];
	}

	private int getReportNpc(final int slot) {
		return this.taskData[GameDataTable.TASK_REPORT_NPC_INDEX][slot];
	}

	/**
	 * requirementKind is a code column (KIND_REQ_A/B/C). A code of 1024 gives kind 1 and id 24, so
	 * ItemShopScreen.sumCountByType(24) is added to whichever progress column
	 * findRequirementColumn picks. Other kinds are left alone.
	 */
	private void applyReward(final int slotIndex, final int requirementKind) {
		final int requirement = this.taskData[requirementKind][GameDataTable.taskSlots[slotIndex]];
		final int kind = requirement / 1000;
		final int typeId = requirement - kind * 1000;
		if (kind == 1) {
			final int count = ItemShopScreen.sumCountByType(typeId);
			if (count >= 0) {
				final int column = this.findRequirementColumn(slotIndex, typeId);
				if (column != -1) {
					final int taskRow = this.findTaskRow(GameDataTable.taskSlots[slotIndex]);
					// Because progress is stored as count minus one, stored -1 plus 3 held items
					// gives 2, which reads as 3 collected.
					this.taskRows[taskRow][column] += count;
					// The non-short-circuit & runs all three checks, so every requirement gets
					// clamped to its needed count, not only the first one that fails.
					if ((this.checkTaskRequirement(taskRow, 1) & this.checkTaskRequirement(taskRow, 2)) & this.checkTaskRequirement(taskRow, 3)) {
						this.taskData[GameDataTable.TASK_DONE_INDEX][GameDataTable.taskSlots[slotIndex]] = 1;
					}
				}
			}
		}
	}

	/**
	 * Only kind-3 codes give a drop: 3005 calls itemPanel.addItem(5). Codes of kinds 1 and 2 do
	 * nothing here.
	 */
	private void applyBonusDrop(final int slotIndex, final int requirementKind) {
		final int requirement = this.taskData[requirementKind][GameDataTable.taskSlots[slotIndex]];
		final int kind = requirement / 1000;
		final int dropIndex = requirement - kind * 1000;
		if (kind == 3) {
			this.game.itemPanel.addItem(dropIndex);
		}
	}

	/**
	 * Walks every task in id order, resetting each done flag to -1. Each task whose first code is
	 * in 1..2999 gets the next row with its id and progress -1. rowCount must equal the number of
	 * such tasks, as counted by loadTaskTable.
	 */
	private void initTaskRows(final int rowCount) {
		this.taskRows = new int[rowCount][GameDataTable.TASK_COLUMNS];
		int nextRow = 0;
		for (int i = 0; i < this.taskData[GameDataTable.KIND_REQ_A].length; ++i) {
			final int req = this.getParamAt(i, GameDataTable.KIND_REQ_A);
			this.taskData[GameDataTable.TASK_DONE_INDEX][i] = -1;
			if (req > 0 && req <= 2999) {
				this.taskRows[nextRow][0] = i;
				this.taskRows[nextRow][1] = -1;
				this.taskRows[nextRow][2] = -1;
				this.taskRows[nextRow][3] = -1;
				++nextRow;
			}
		}
	}

	/**
	 * Met when the code is above 2999 or the needed count is 0 or less; otherwise met when stored
	 * progress + 1 reaches the count. With 5 needed, stored 3 gives 4 < 5 and false, while stored
	 * 6 is clamped to 4 and gives true. The clamp is a side effect.
	 */
	private boolean checkTaskRequirement(final int rowIndex, final int requirementKind) {
		boolean result = true;
		final int requiredCount = this.taskData[progressKind(requirementKind)][this.taskRows[rowIndex][0]];
		// only count requirements (codes up to 2999) are tracked; progress is clamped to the required count
		if (this.taskData[progressKind(requirementKind) - 1][this.taskRows[rowIndex][0]] <= 2999 && requiredCount > 0) {
			if (this.taskRows[rowIndex][requirementKind] + 1 >= requiredCount) {
				this.taskRows[rowIndex][requirementKind] = requiredCount - 1;
			}
			else {
				result = false;
			}
		}
		return result;
	}

	public static String getText(final int index, final int poolSelector) {
		String result;
		// -1 marks no entry and gives null. -2 with selector 0 to 3 gives that pool's entry 10.
		// Any other index reads that pool directly, with skillTexts used for any selector outside
		// 1..3.
		if (index == -1) {
			result = null;
		}
		else if (index != -2) {
			switch (poolSelector) {
			default: {
				result = GameDataTable.skillTexts[index];
				break;
			}
			case 1: {
				result = GameDataTable.equipTexts[index];
				break;
			}
			case 2: {
				result = GameDataTable.equipTextsB[index];
				break;
			}
			case 3: {
				result = GameDataTable.equipTextsC[index];
				break;
			}
			}
		}
		else {
			switch (poolSelector) {
			default: {
				result = GameDataTable.skillTexts[index];
				break;
			}
			case 0: {
				result = GameDataTable.skillTexts[10];
				break;
			}
			case 1: {
				result = GameDataTable.equipTexts[10];
				break;
			}
			case 2: {
				result = GameDataTable.equipTextsB[10];
				break;
			}
			case 3: {
				result = GameDataTable.equipTextsC[10];
				break;
			}
			}
		}
		return result;
	}

	public static int[] getTaskSlots() {
		return GameDataTable.taskSlots;
	}

	public final int getSkillValue(int slot) {
		return this.equipStats[GameDataTable.PARAM_STAT_INDEX][slot];
	}

	/**
	 * -1 returns -1 and -2 returns the fixed value 66. Any other id reads the SKILL_RANGE column.
	 */
	public final int getRangeA(int skillId) {
		return (skillId == -1) ? -1 : ((skillId == -2) ? 66 : this.skillStats[GameDataTable.SKILL_RANGE_INDEX][skillId]);
	}

	/**
	 * Column 0 of the skill table: the skill's action id plus 1.
	 */
	public final int indexOf(int skillId) {
		return this.skillStats[GameDataTable.SKILL_ZERO][skillId];
	}

	public final String getSkillName(int skillId) {
		return this.skillNames[0][skillId];
	}

	public final int getEnergyCost(int skillId) {
		return this.skillStats[GameDataTable.SKILL_COST_INDEX][skillId];
	}

	public final String getSkillDesc(final int skillId) {
		// The SKILL_DESC column holds an index into the first string list of jineng.param, so
		// loadSkillParams must have run before this is called.
		return this.skillStrings[0][this.skillStats[GameDataTable.SKILL_DESC_INDEX][skillId]];
	}

	public final int getSkillCostB(int skillId) {
		return this.skillStats[GameDataTable.SKILL_MAX_INDEX][skillId];
	}

	public final int getSkillPower(int skillId) {
		return this.skillStats[GameDataTable.SKILL_POWER_INDEX][skillId];
	}

	public final int getSkillMaxB(int skillId) {
		return this.skillStats[GameDataTable.SKILL_MAX_C_INDEX][skillId];
	}

	public final int getSkillPrice(int skillId) {
		return this.skillStats[GameDataTable.SKILL_PRICE_INDEX][skillId];
	}

	public final int getCharge(int skillId) {
		return this.skillCharges[0][skillId];
	}

	public final int getMaxCharge(int skillId) {
		return this.skillStats[GameDataTable.SKILL_CHARGE_INDEX][skillId];
	}

	public final void consumeCharge(int skillId) {
		// Lowers the current charge in row 0 by one; resetCharge refills it from the SKILL_CHARGE
		// column, which getMaxCharge also reads.
		this.skillCharges[0][skillId]--;
	}

	public final void resetCharge(int skillId) {
		this.skillCharges[0][skillId] = this.skillStats[GameDataTable.SKILL_CHARGE_INDEX][skillId];
	}

	public final int getCounter(int skillId) {
		return this.skillCharges[GameDataTable.COUNTER_KIND][skillId];
	}

	public final void clearCounter(int skillId) {
		// clearCounter sets the counter to -1 and zeroCounter sets it to 0.
		this.skillCharges[GameDataTable.COUNTER_KIND][skillId] = -1;
	}

	public final void zeroCounter(int skillId) {
		this.skillCharges[GameDataTable.COUNTER_KIND][skillId] = 0;
	}

	public final int getCooldown(int skillId) {
		// Id -1 gives no cooldown, 0.
		return (skillId == -1) ? 0 : this.skillStats[GameDataTable.SKILL_COOLDOWN_INDEX][skillId];
	}

	public final String getTaskText(int slot) {
		// The TASK_DESC column holds an index into the first string list of Renwu.param, while
		// getTaskDesc reads the task's own name column from Renwu.list.
		return this.taskStrings[0][this.taskData[GameDataTable.TASK_DESC_INDEX][GameDataTable.taskSlots[slot]]];
	}

	public final String getTaskDesc(final int slot) {
		return this.taskNames[0][GameDataTable.taskSlots[slot]];
	}

	public final boolean isTaskDone(int task) {
		// Takes a task id, while isSlotDone takes a slot index.
		return this.taskData[GameDataTable.TASK_DONE_INDEX][task] == 1;
	}

	public final void advanceSlot(final int slotIndex) {
		// For an empty slot, this puts task 0 in it and then moves to task 0's successor, so the
		// slot ends up with taskData[8][0].
		if (GameDataTable.taskSlots[slotIndex] == -1) {
			GameDataTable.taskSlots[slotIndex] = 0;
			this.moveToNextTask(slotIndex);
		}
		else {
			// Drops for kind-3 codes are granted before the done flag is cleared and the slot
			// moves on.
			this.applyBonusDrop(slotIndex, GameDataTable.KIND_REQ_A);
			this.applyBonusDrop(slotIndex, GameDataTable.KIND_REQ_B);
			this.applyBonusDrop(slotIndex, GameDataTable.KIND_REQ_C);
			final int taskId = GameDataTable.taskSlots[slotIndex];
			// completeTaskIfDone reads this reward after advanceSlot returns, to post it and add
			// the experience.
			GameScreen.pendingExp = this.taskData[GameDataTable.TASK_REWARD_INDEX][taskId];
			this.taskData[GameDataTable.TASK_DONE_INDEX][GameDataTable.taskSlots[slotIndex]] = -1;
			if (this.taskData[GameDataTable.TASK_NEXT_INDEX][GameDataTable.taskSlots[slotIndex]] != -1) {
				this.moveToNextTask(slotIndex);
			}
			else {
				// When the task is the last one in its chain, the slot empties and its progress in
				// GameScreen is cleared.
				GameDataTable.taskSlots[slotIndex] = -1;
				this.game.clearTaskProgress(slotIndex);
			}
		}
	}

	public final boolean isSlotDone(final int slotIndex) {
		return this.taskData[GameDataTable.TASK_DONE_INDEX][GameDataTable.taskSlots[slotIndex]] == 1;
	}

	public final void reduceDurability(final int slotIndex, final int amount) {
		// Only equipment of getEquipType 4 or 5 (type ids 24, 25 and 27) has durability. Passing
		// -1 zeroes it outright. Other results are clamped at 0, so 3 minus 5 becomes 0.
		if (this.getEquipType(slotIndex) == 4 || this.getEquipType(slotIndex) == 5) {
			this.equipDurability[0][slotIndex] -= amount;
			if (this.equipDurability[0][slotIndex] < 0 || amount == -1) {
				this.equipDurability[0][slotIndex] = 0;
			}
		}
	}

	/**
	 * Slot 0 is never filled here; the search starts at slot 1. The new task's progress and done
	 * flag are reset before the completion check, so only items already held count at once.
	 * taskSlot receives the slot index.
	 */
	public final void startTask(final int task) {
		for (int i = 1; i < GameDataTable.taskSlots.length; ++i) {
			if (GameDataTable.taskSlots[i] == -1) {
				GameDataTable.taskSlots[i] = task;
				this.game.clearTaskProgress(i);
				final int row = this.findTaskRow(task);
				if (row != -1) {
					this.taskRows[row][1] = -1;
					this.taskRows[row][2] = -1;
					this.taskRows[row][3] = -1;
				}
				this.taskData[GameDataTable.TASK_DONE_INDEX][task] = -1;
				GameScreen.taskSlot = i;
				if (GameScreen.taskHudShown == 0) {
					GameScreen.taskHudShown = 1;
				}
				this.completeTaskIfDone(i);
				break;
			}
		}
	}

	public final int getTaskDialog(final int task) {
		return this.taskData[GameDataTable.TASK_DIALOG_INDEX][task];
	}

	public final void setLevelBase(final int levelBase) {
		// Any value other than 0, 1 or 2 leaves the previous offset in place.
		if (levelBase == 0) {
			this.slotOffset = 0;
		}
		else if (levelBase == 1) {
			this.slotOffset = 6;
		}
		else if (levelBase == 2) {
			this.slotOffset = 12;
		}
	}

	public final int[] getSlotBonuses(final int equipIndex) {
		final int typeId = this.equipStats[GameDataTable.PARAM_TYPE_ID_INDEX][equipIndex];
		// These type ids have no bonus window and give null. Callers check for null before using
		// the result.
		if (typeId == 24 || typeId == 25 || typeId == 26 || typeId == 27 || typeId == 28) {
			return null;
		}
		final int[] result = new int[6];
		for (int i = this.slotOffset; i < this.slotOffset + 6; ++i) {
			final int[] setIds = this.itemStats[GameDataTable.ITEM_SET_INDEX];
			int category;
			// This category matches getEquipType for ids 0..23. For example, typeId 8 gives
			// category 1, and with slotOffset 6 an entry i = 7 whose set id is 1 becomes 0x10000 |
			// 7 = 65543 at result[1].
			if (typeId < 0 || typeId >= 6) {
				if (typeId >= 6 && typeId < 12) {
					category = 1;
				}
				else if (typeId >= 12 && typeId < 18) {
					category = 2;
				}
				else if (typeId >= 18 && typeId < 24) {
					category = 3;
				}
				else if (typeId >= 24 && typeId < 30) {
					category = 4;
				}
				else {
					category = -2;
				}
			}
			else {
				category = 0;
			}
			// bit 16 marks entries that belong to the equipment's category
			if (setIds[i] == category) {
				result[i - this.slotOffset] = (0x10000 | i);
			}
			else {
				result[i - this.slotOffset] = i;
			}
		}
		return result;
	}

	public final String getFumoName(final int index) {
		return this.fumoNames[0][index];
	}

	public final int getItemGrade(final int index) {
		// The value is read with readShort, so values above 32767 come back negative and adding
		// 65536 restores them. For example, -20536 becomes 45000, and 45000 / 10000 gives grade 4.
		int stat = this.itemStats[GameDataTable.ITEM_GRADE_INDEX][index];
		if (stat < 0) {
			stat += 65536;
		}
		stat /= 10000;
		return stat;
	}

	public final String describeItemBonus(final int index) {
		String text = "";
		int stat = this.itemStats[GameDataTable.ITEM_GRADE_INDEX][index];
		if (stat < 0) {
			stat += 65536;
		}
		// packed as grade * 10000 + bonus type * 1000 + base value
		final int grade = stat / 10000;
		final int bonusType = (stat - grade * 10000) / 1000;
		final int baseValue = stat - grade * 10000 - bonusType * 1000;
		// For example, 23045 splits into grade 2, bonus type 3 (attack) and base 45. Any bonus
		// type outside 0..5 leaves the text empty.
		if (bonusType == GameDataTable.ITEM_TYPE_MAGIC) {
			// Shows the range from base to base plus the ITEM_BONUS column, matching what
			// getItemPower can roll.
			text = new StringBuffer().append("\u6cd5\u529b\uff0b ").append(baseValue).append("-").append(baseValue + this.itemStats[GameDataTable.ITEM_BONUS_INDEX][index]).toString();
		}
		else if (bonusType == GameDataTable.ITEM_TYPE_ATTACK) {
			text = new StringBuffer().append("\u653b\u51fb\uff0b ").append(baseValue).append("-").append(baseValue + this.itemStats[GameDataTable.ITEM_BONUS_INDEX][index]).toString();
		}
		else if (bonusType == GameDataTable.ITEM_TYPE_DEFENSE) {
			text = new StringBuffer().append("\u9632\u5fa1\uff0b ").append(baseValue).append("-").append(baseValue + this.itemStats[GameDataTable.ITEM_BONUS_INDEX][index]).toString();
		}
		else if (bonusType == GameDataTable.ITEM_TYPE_BLOOD) {
			text = new StringBuffer().append("\u8840\u91cf\uff0b ").append(baseValue).append("-").append(baseValue + this.itemStats[GameDataTable.ITEM_BONUS_INDEX][index]).toString();
		}
		else if (bonusType == GameDataTable.ITEM_TYPE_BURST) {
			text = new StringBuffer().append("\u7206\u51fb\uff0b ").append(baseValue).append("-").append(baseValue + this.itemStats[GameDataTable.ITEM_BONUS_INDEX][index]).toString();
		}
		else if (bonusType == GameDataTable.ITEM_TYPE_DODGE) {
			text = new StringBuffer().append("\u95ea\u907f\uff0b ").append(baseValue).append("-").append(baseValue + this.itemStats[GameDataTable.ITEM_BONUS_INDEX][index]).toString();
		}
		return text;
	}

	public final int getItemValue(final int index) {
		return this.itemStats[GameDataTable.ITEM_VALUE_INDEX][index];
	}

	public final int getItemPower(final int index) {
		int power = 0;
		// Index -1 gives power 0. Otherwise the power is the last three digits of the packed value
		// plus ResourceLoader.random of the ITEM_BONUS column.
		if (index != -1) {
			int stat = this.itemStats[GameDataTable.ITEM_GRADE_INDEX][index];
			if (stat < 0) {
				stat += 65536;
			}
			final int grade = stat / 10000;
			final int baseValue = stat - grade * 10000 - (stat - grade * 10000) / 1000 * 1000;
			power = baseValue + com.obvilio.render.ResourceLoader.random(this.itemStats[GameDataTable.ITEM_BONUS_INDEX][index]);
		}
		return power;
	}

	public final int getItemTier(final int index) {
		int tier = -1;
		if (index != -1) {
			int stat = this.itemStats[GameDataTable.ITEM_GRADE_INDEX][index];
			if (stat < 0) {
				stat += 65536;
			}
			// This keeps the thousands digit, so 23045 gives tier 3. Index -1 gives -1.
			tier = (stat - stat / 10000 * 10000) / 1000;
		}
		return tier;
	}

	public final void loadEquipmentData() throws IOException {
		// The .list layout is: a byte giving the column count, one type byte per column, a byte
		// giving the row count, then for each row every column in order.
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/Zhuangbei.list");
		final DataInputStream data = new DataInputStream(stream);
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.equipIds = new int[columnTypes.length];
			// The row count is read unsigned here, so up to 255 rows are possible.
			final int rowCount = data.readByte() & 0xFF;
			this.equipStats = new int[columnTypes.length][rowCount];
			this.equipDurability = new int[2][rowCount];
			int numIdColumns = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				this.equipIds[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_ID) {
					// Each KIND_ID column gets MASK_MID OR'd with its position among ID columns,
					// so the third one gets 3840 | 2 = 3842.
					this.equipIds[i] = (GameDataTable.MASK_MID | numIdColumns);
					++numIdColumns;
				}
			}
			if (numIdColumns != 0) {
				this.equipNames = new String[numIdColumns][];
			}
			for (int i = 0; i < numIdColumns; ++i) {
				this.equipNames[i] = new String[this.equipStats[0].length];
			}
			for (int i = 0; i < this.equipStats[0].length; ++i) {
				int stringRow = 0;
				for (int j = 0; j < columnTypes.length; ++j) {
					// Type 1 and 3 columns become shorts in equipStats[j]. Any other type is read
					// as a string into the next name row, so equipNames[0] holds the first such
					// column.
					if (columnTypes[j] == GameDataTable.KIND_STRING_LIST || columnTypes[j] == GameDataTable.KIND_STRING_A) {
						this.equipStats[j][i] = data.readShort();
					}
					else {
						// The string length is one unsigned byte, so 0..255 bytes are followed by
						// UTF-8 text.
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.equipNames[stringRow][i] = new String(buf, "UTF-8");
						++stringRow;
					}
				}
			}
		}
		catch (IOException ex) {
			// A read error is only printed, and the arrays keep whatever was filled before it. The
			// stream is closed in either case.
			ex.printStackTrace();
		}
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	/**
	 * False for slot -1 or while the task is not done. Otherwise both row keys (the level and the
	 * NPC it is reported at) must match.
	 */
	public final boolean matchesTaskSlot(final int level, final int npcId, final int slot) {
		boolean result = true;
		if (slot != -1 && this.isTaskDone(slot)) {
			if (this.getReportLevel(slot) != level || this.getReportNpc(slot) != npcId) {
				result = false;
			}
		}
		else {
			result = false;
		}
		return result;
	}

	public final boolean matchesTaskKeys(final int level, final int npcId, final int slot) {
		// Checks TASK_KEY_A and TASK_KEY_B of a task id. Unlike matchesTaskSlot, this ignores the
		// done flag.
		return this.taskData[GameDataTable.TASK_KEY_A_INDEX][slot] == level && this.taskData[GameDataTable.TASK_KEY_B_INDEX][slot] == npcId;
	}

	public final void loadEquipmentParams() throws IOException {
		// The .param layout is: a byte giving the column count and one type byte per column. Then,
		// for each column in order, a string list (count byte plus length-prefixed strings) or an
		// int list (unsigned count byte plus shorts). Columns of other types carry no data.
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/Zhuangbei.param");
		final DataInputStream data = new DataInputStream(stream);
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.equipIndex = new int[columnTypes.length];
			int numParamRows = 0;
			int numParamStringRows = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				this.equipIndex[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					this.equipIndex[i] = (GameDataTable.MASK_MID | numParamStringRows);
					++numParamStringRows;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					this.equipIndex[i] = (GameDataTable.MASK_HIGH | numParamRows);
					++numParamRows;
				}
			}
			if (numParamRows != 0) {
				// These are allocated only when the header lists such columns, so they stay null
				// otherwise.
				this.equipParams = new int[numParamRows][];
			}
			if (numParamStringRows != 0) {
				this.equipParamStrings = new String[numParamStringRows][];
			}
			int nextParamRow = 0;
			int nextParamStringRow = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					final byte columnCount = data.readByte();
					this.equipParamStrings[nextParamStringRow] = new String[columnCount];
					for (int j = 0; j < columnCount; ++j) {
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.equipParamStrings[nextParamStringRow][j] = new String(buf, "UTF-8");
					}
					++nextParamStringRow;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					int len2 = data.readByte();
					if (len2 < 0) {
						len2 += 256;
					}
					this.equipParams[nextParamRow] = new int[len2];
					for (int j = 0; j < len2; ++j) {
						this.equipParams[nextParamRow][j] = data.readShort();
					}
					++nextParamRow;
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	public final boolean searchTaskChain(final int level, final int npcId, int startSlot) {
		// Follows TASK_PARENT links upward until a task's keys match. For example, starting at
		// task 7 with parent 4 and then -1, it checks task 7, then task 4, then returns false.
		while (!this.matchesTaskKeys(level, npcId, startSlot)) {
			startSlot = this.taskData[GameDataTable.TASK_PARENT_INDEX][startSlot];
			if (startSlot == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same layout as Zhuangbei.param. Here skillStrings is counted by numStringRows and skillParams
	 * by numIntRows, and both stay paired with the kinds they are read for.
	 */
	public final void loadSkillParams() throws IOException {
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/jineng.param");
		final DataInputStream data = new DataInputStream(stream);
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.skillIndex = new int[columnTypes.length];
			int numIntRows = 0;
			int numStringRows = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				this.skillIndex[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					this.skillIndex[i] = (GameDataTable.MASK_MID | numStringRows);
					++numStringRows;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					this.skillIndex[i] = (GameDataTable.MASK_HIGH | numIntRows);
					++numIntRows;
				}
			}
			if (numIntRows != 0) {
				this.skillParams = new int[numIntRows][];
			}
			if (numStringRows != 0) {
				this.skillStrings = new String[numStringRows][];
			}
			int nextIntRow = 0;
			int nextStringRow = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					final byte columnCount = data.readByte();
					this.skillStrings[nextStringRow] = new String[columnCount];
					for (int j = 0; j < columnCount; ++j) {
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.skillStrings[nextStringRow][j] = new String(buf, "UTF-8");
					}
					++nextStringRow;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					int len2 = data.readByte();
					if (len2 < 0) {
						len2 += 256;
					}
					this.skillParams[nextIntRow] = new int[len2];
					for (int j = 0; j < len2; ++j) {
						this.skillParams[nextIntRow][j] = data.readShort();
					}
					++nextIntRow;
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	public final boolean hasMatchingNextTask(final int level, final int npcId) {
		// For each occupied slot whose first code is in 1..2999, this looks at the successor task
		// and reports true on the first one whose report level and NPC match.
		boolean found = false;
		for (int i = 0; i < GameDataTable.taskSlots.length; ++i) {
			if (GameDataTable.taskSlots[i] != -1) {
				final int initialReq = this.taskData[GameDataTable.KIND_REQ_A][GameDataTable.taskSlots[i]];
				if (initialReq > 0 && initialReq <= 2999) {
					final int nextTask = this.taskData[GameDataTable.TASK_NEXT_INDEX][GameDataTable.taskSlots[i]];
					if (nextTask != -1 && this.getReportLevel(nextTask) == level && this.getReportNpc(nextTask) == npcId) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	public final int getParamAt(final int task, final int column) {
		return this.taskData[column][task];
	}

	public final void setSlotTask(final int slotIndex, final int task) {
		// Unlike startTask, this neither resets progress nor clears the done flag before checking
		// completion, and it can also fill slot 0.
		GameDataTable.taskSlots[slotIndex] = task;
		if (task != -1) {
			this.completeTaskIfDone(slotIndex);
		}
	}

	public final int getProgressNext(final int slot, final int column) {
		// Returns the collected count, not the stored value: stored 2 means 3 collected.
		final int row = this.findTaskRow(GameDataTable.taskSlots[slot]);
		return this.taskRows[row][column] + 1;
	}

	public final void incrementProgress(final int slot, final int requirementKind) {
		// requirementKind here is a taskRows column, 1 to 3. After the bump, all three checks run
		// and clamp before the done flag is set.
		final int row = this.findTaskRow(GameDataTable.taskSlots[slot]);
		++this.taskRows[row][requirementKind];
		final boolean checkA = this.checkTaskRequirement(row, 1);
		final boolean checkB = this.checkTaskRequirement(row, 2);
		final boolean checkC = this.checkTaskRequirement(row, 3);
		if ((checkA & checkB) & checkC) {
			this.taskData[GameDataTable.TASK_DONE_INDEX][GameDataTable.taskSlots[slot]] = 1;
		}
	}

	public final int getTaskParam(final int slot, final int fieldIndex) {
		// Column fieldIndex + 1 of the slot's task, so fieldIndex 3 reads column 4,
		// TASK_REPORT_LEVEL.
		return this.taskData[fieldIndex + 1][GameDataTable.taskSlots[slot]];
	}

	public final void incrementDurability(final int slotIndex) {
		// Has the same type-4-or-5 rule as reduceDurability, with no upper bound.
		if (this.getEquipType(slotIndex) == 4 || this.getEquipType(slotIndex) == 5) {
			++this.equipDurability[0][slotIndex];
		}
	}

	public final int getCraftResult(final int equipIndex) {
		return this.equipStats[GameDataTable.PARAM_CRAFT_INDEX][equipIndex];
	}

	public final int getLevelOfSlot(final int slot, final int column) {
		// For a positive code of kind 1 or 2, this returns the id part: 2015 gives 15. A kind-3
		// code such as 3007, or a code of 0 or less, gives -1.
		int level = -1;
		final int req = this.taskData[column][GameDataTable.taskSlots[slot]];
		if (req > 0) {
			final int kind = req / 1000;
			if (kind <= 2) {
				level = req - kind * 1000;
			}
		}
		return level;
	}

	public final String getEquipText(final int equipIndex) {
		String result;
		if (equipIndex == -1) {
			result = null;
		}
		else {
			// The PARAM_TEXT column holds an index into the first string list of Zhuangbei.param,
			// and -1 gives null.
			result = this.equipParamStrings[0][this.equipStats[GameDataTable.PARAM_TEXT_INDEX][equipIndex]];
		}
		return result;
	}

	public final int findRequirementColumn(final int slot, final int typeId) {
		// Checks requirements A, B, C in order, and only the first one whose id equals typeId is
		// looked at. The result is that column if still unmet, else -1. checkTaskRequirement may
		// clamp progress along the way.
		int result = -1;
		final int row = this.findTaskRow(GameDataTable.taskSlots[slot]);
		if (typeId == this.getLevelOfSlot(slot, GameDataTable.KIND_REQ_A)) {
			if (!this.checkTaskRequirement(row, 1)) {
				result = 1;
			}
		}
		else if (typeId == this.getLevelOfSlot(slot, GameDataTable.KIND_REQ_B)) {
			if (!this.checkTaskRequirement(row, 2)) {
				result = 2;
			}
		}
		else if (typeId == this.getLevelOfSlot(slot, GameDataTable.KIND_REQ_C) && !this.checkTaskRequirement(row, 3)) {
			result = 3;
		}
		return result;
	}

	public final int getSlotValue(final int equipIndex) {
		return this.equipStats[GameDataTable.PARAM_SLOT_INDEX][equipIndex];
	}

	public final String describeCostNeeded(final int fumoIndex, final int tierIndex) {
		// The tier picks one of the four cost columns, and any other tier leaves the code at 0.
		int costCode = 0;
		if (tierIndex == 0) {
			costCode = this.itemStats[GameDataTable.ITEM_COST_A_INDEX][fumoIndex];
		}
		else if (tierIndex == 1) {
			costCode = this.itemStats[GameDataTable.ITEM_COST_B_INDEX][fumoIndex];
		}
		else if (tierIndex == 2) {
			costCode = this.itemStats[GameDataTable.ITEM_COST_C_INDEX][fumoIndex];
		}
		else if (tierIndex == 3) {
			costCode = this.itemStats[GameDataTable.ITEM_COST_D_INDEX][fumoIndex];
		}
		// packed as item index * 100 + count
		return new StringBuffer().append(this.getEquipName(costCode / 100)).append("\u9700 ").append(costCode - costCode / 100 * 100).append("\u4e2a").toString();
	}

	public final int getLevelValue(final int equipIndex) {
		return (equipIndex == -1) ? -1 : this.equipStats[GameDataTable.PARAM_LEVEL_INDEX][equipIndex];
	}

	public final int getCostAt(final int fumoIndex, final int tierIndex) {
		// Tiers 0 to 3 read cost columns 6 to 9, and any other tier gives 0.
		int result = 0;
		if (tierIndex == 0) {
			result = this.itemStats[GameDataTable.ITEM_COST_A_INDEX][fumoIndex];
		}
		else if (tierIndex == 1) {
			result = this.itemStats[GameDataTable.ITEM_COST_B_INDEX][fumoIndex];
		}
		else if (tierIndex == 2) {
			result = this.itemStats[GameDataTable.ITEM_COST_C_INDEX][fumoIndex];
		}
		else if (tierIndex == 3) {
			result = this.itemStats[GameDataTable.ITEM_COST_D_INDEX][fumoIndex];
		}
		return result;
	}

	public final int getBonusOfType(final int fumoIndex, final int typeIndex) {
		// Returns the base value only when the thousands digit equals typeIndex. For example,
		// 23045 with typeIndex 3 gives 45, with any other typeIndex 0, and index -1 gives 0.
		if (fumoIndex != -1) {
			int stat = this.itemStats[GameDataTable.ITEM_GRADE_INDEX][fumoIndex];
			if (stat < 0) {
				stat += 65536;
			}
			final int grade = stat / 10000;
			final int bonusType = (stat - grade * 10000) / 1000;
			final int bonus = stat - grade * 10000 - bonusType * 1000;
			if (bonusType == typeIndex) {
				return bonus;
			}
		}
		return 0;
	}

	public final String getEquipName(final int fumoIndex) {
		// Reads the first name column of Zhuangbei.list by row. describeCostNeeded passes the
		// hundreds part of a cost code here.
		return this.equipNames[0][fumoIndex];
	}

	public final int getIconFrame(final int index) {
		int result = -1;
		if (index != -1) {
			// An exception from the lookup is printed, and the result stays -1.
			try {
				result = this.equipStats[GameDataTable.PARAM_ICON_INDEX][index];
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	public final int getEquipType(final int index) {
		int result = -1;
		if (index != -1) {
			// Groups type ids in blocks of six: 0-5 give 0, 6-11 give 1, 12-17 give 2, 18-23 give
			// 3. 24 and 27 give 4, 25 gives 5, and 26 and 28 give 6.
			switch (this.equipStats[GameDataTable.PARAM_TYPE_ID_INDEX][index]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				result = 0;
				break;
			}
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				result = 1;
				break;
			}
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				result = 2;
				break;
			}
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23: {
				result = 3;
				break;
			}
			case 24: {
				result = 4;
				break;
			}
			case 25: {
				result = 5;
				break;
			}
			case 26:
			case 28: {
				result = 6;
				break;
			}
			case 27: {
				result = 4;
				break;
			}
			default: {
				// Any type id outside 0..28 is returned as it is, so 29 gives 29.
				result = this.equipStats[GameDataTable.PARAM_TYPE_ID_INDEX][index];
				break;
			}
			}
		}
		return result;
	}

	public final void loadSkillTable() throws IOException {
		// This uses the same .list layout as loadEquipmentData, filling skillStats and skillNames.
		// skillCharges is allocated here with all zeros, so a skill has no charges until
		// resetCharge runs for it.
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/jineng.list");
		final DataInputStream data = new DataInputStream(stream);
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.skillIds = new int[columnTypes.length];
			int numIdColumns = 0;
			this.skillStats = new int[columnTypes.length][data.readByte()];
			this.skillCharges = new int[3][this.skillStats[0].length];
			for (int i = 0; i < columnTypes.length; ++i) {
				this.skillIds[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_ID) {
					this.skillIds[i] = (GameDataTable.MASK_MID | numIdColumns);
					++numIdColumns;
				}
			}
			if (numIdColumns != 0) {
				this.skillNames = new String[numIdColumns][];
			}
			for (int i = 0; i < numIdColumns; ++i) {
				this.skillNames[i] = new String[this.skillStats[0].length];
			}
			for (int i = 0; i < this.skillStats[0].length; ++i) {
				int stringRow = 0;
				for (int j = 0; j < columnTypes.length; ++j) {
					if (columnTypes[j] == GameDataTable.KIND_STRING_LIST || columnTypes[j] == GameDataTable.KIND_STRING_A) {
						this.skillStats[j][i] = data.readShort();
					}
					else {
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.skillNames[stringRow][i] = new String(buf, "UTF-8");
						++stringRow;
					}
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	public final int getSlotType(final int index) {
		// Returns the raw type id, without the grouping done by getEquipType or getGroup.
		return (index != -1) ? this.equipStats[GameDataTable.PARAM_TYPE_ID_INDEX][index] : -1;
	}

	public final void loadTaskParams() throws IOException {
		// This uses the same .param layout as loadEquipmentParams. taskStrings[0] supplies the
		// text that getTaskText reads.
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/Renwu.param");
		final DataInputStream data = new DataInputStream(stream);
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.taskIndex = new int[columnTypes.length];
			int numParamRows = 0;
			int numParamStringRows = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				this.taskIndex[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					this.taskIndex[i] = (GameDataTable.MASK_MID | numParamStringRows);
					++numParamStringRows;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					this.taskIndex[i] = (GameDataTable.MASK_HIGH | numParamRows);
					++numParamRows;
				}
			}
			if (numParamRows != 0) {
				this.taskParams = new int[numParamRows][];
			}
			if (numParamStringRows != 0) {
				this.taskStrings = new String[numParamStringRows][];
			}
			int nextParamRow = 0;
			int nextParamStringRow = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					final byte columnCount = data.readByte();
					this.taskStrings[nextParamStringRow] = new String[columnCount];
					for (int j = 0; j < columnCount; ++j) {
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.taskStrings[nextParamStringRow][j] = new String(buf, "UTF-8");
					}
					++nextParamStringRow;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					int len2 = data.readByte();
					if (len2 < 0) {
						len2 += 256;
					}
					this.taskParams[nextParamRow] = new int[len2];
					for (int j = 0; j < len2; ++j) {
						this.taskParams[nextParamRow][j] = data.readShort();
					}
					++nextParamRow;
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	public final int getGroup(final int index) {
		int result = 3;
		// Gives the position within a six-id block: 13 gives 1, and positions 3 to 5 keep the
		// starting 3. 26 gives 4, and every other id, 24, 25, 27 and above included, gives -1.
		switch (this.equipStats[GameDataTable.PARAM_TYPE_ID_INDEX][index]) {
		case 0:
		case 6:
		case 12:
		case 18: {
			result = 0;
			break;
		}
		case 1:
		case 7:
		case 13:
		case 19: {
			result = 1;
			break;
		}
		case 2:
		case 8:
		case 14:
		case 20: {
			result = 2;
			break;
		}
		case 3:
		case 4:
		case 5:
		case 9:
		case 10:
		case 11:
		case 15:
		case 16:
		case 17:
		case 21:
		case 22:
		case 23: {
			break;
		}
		case 26: {
			result = 4;
			break;
		}
		default: {
			result = -1;
			break;
		}
		}
		return result;
	}

	/**
	 * The extra row in taskData is never filled from the file, so it is free for runtime state.
	 * rowCount counts tasks whose first requirement is between 1 and 2999, the ones initTaskRows
	 * gives a row. initTaskRows runs even after a read error, using whatever was read.
	 */
	public final void loadTaskTable() throws IOException {
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/Renwu.list");
		final DataInputStream data = new DataInputStream(stream);
		int rowCount = 0;
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.taskIds = new int[columnTypes.length];
			int numIdColumns = 0;
			// The row count is the byte read right after the column types.
			this.taskData = new int[columnTypes.length + 1][data.readByte()];
			for (int i = 0; i < columnTypes.length; ++i) {
				this.taskIds[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_ID) {
					this.taskIds[i] = (GameDataTable.MASK_MID | numIdColumns);
					++numIdColumns;
				}
			}
			if (numIdColumns != 0) {
				this.taskNames = new String[numIdColumns][];
			}
			for (int i = 0; i < numIdColumns; ++i) {
				this.taskNames[i] = new String[this.taskData[0].length];
			}
			for (int i = 0; i < this.taskData[0].length; ++i) {
				int stringRow = 0;
				for (int j = 0; j < columnTypes.length; ++j) {
					if (columnTypes[j] == GameDataTable.KIND_STRING_LIST || columnTypes[j] == GameDataTable.KIND_STRING_A) {
						this.taskData[j][i] = data.readShort();
						// Counts tasks whose first requirement code is in 1..2999, so initTaskRows
						// can size taskRows.
						if (j == GameDataTable.KIND_REQ_A && this.taskData[j][i] > 0 && this.taskData[j][i] <= 2999) {
							++rowCount;
						}
					}
					else {
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.taskNames[stringRow][i] = new String(buf, "UTF-8");
						++stringRow;
					}
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		this.initTaskRows(rowCount);
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	public final int getAttack(final int equipIndex) {
		return this.equipStats[GameDataTable.PARAM_ATTACK_INDEX][equipIndex];
	}

	public final void resetAllSlots() {
		// Clears progress to -1 in every tracked row and every done flag. It empties all four
		// slots, turns the HUD flag off, and clears each slot's progress in GameScreen.
		for (int i = 0; i < this.taskRows.length; ++i) {
			for (int j = 1; j < this.taskRows[i].length; ++j) {
				this.taskRows[i][j] = -1;
			}
		}
		for (int i = 0; i < this.taskData[GameDataTable.TASK_DONE_INDEX].length; ++i) {
			this.taskData[GameDataTable.TASK_DONE_INDEX][i] = -1;
		}
		GameDataTable.taskSlots[0] = -1;
		GameDataTable.taskSlots[1] = -1;
		GameDataTable.taskSlots[2] = -1;
		GameDataTable.taskSlots[3] = -1;
		GameScreen.taskHudShown = 0;
		this.game.clearTaskProgress(0);
		this.game.clearTaskProgress(1);
		this.game.clearTaskProgress(2);
		this.game.clearTaskProgress(3);
	}

	public final int getDefense(final int equipIndex) {
		return this.equipStats[GameDataTable.PARAM_DEFENSE_INDEX][equipIndex];
	}

	public final void loadFumoParams() throws IOException {
		// This uses the same .param layout as loadEquipmentParams, filling fumoParams and
		// fumoStrings.
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/Fumo.param");
		final DataInputStream data = new DataInputStream(stream);
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.fumoIndex = new int[columnTypes.length];
			int numParamRows = 0;
			int numParamStringRows = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				this.fumoIndex[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					this.fumoIndex[i] = (GameDataTable.MASK_MID | numParamStringRows);
					++numParamStringRows;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					this.fumoIndex[i] = (GameDataTable.MASK_HIGH | numParamRows);
					++numParamRows;
				}
			}
			if (numParamRows != 0) {
				this.fumoParams = new int[numParamRows][];
			}
			if (numParamStringRows != 0) {
				this.fumoStrings = new String[numParamStringRows][];
			}
			int nextParamRow = 0;
			int nextParamStringRow = 0;
			for (int i = 0; i < columnTypes.length; ++i) {
				if (columnTypes[i] == GameDataTable.KIND_STRING_LIST) {
					final byte columnCount = data.readByte();
					this.fumoStrings[nextParamStringRow] = new String[columnCount];
					for (int j = 0; j < columnCount; ++j) {
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.fumoStrings[nextParamStringRow][j] = new String(buf, "UTF-8");
					}
					++nextParamStringRow;
				}
				else if (columnTypes[i] == GameDataTable.KIND_INT_LIST) {
					int len2 = data.readByte();
					if (len2 < 0) {
						len2 += 256;
					}
					this.fumoParams[nextParamRow] = new int[len2];
					for (int j = 0; j < len2; ++j) {
						this.fumoParams[nextParamRow][j] = data.readShort();
					}
					++nextParamRow;
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	public final int getMagic(final int equipIndex) {
		// Like getAttack, getDefense and getLife, this reads one equipStats column at an equipment
		// row. Index -1 is not mapped here, unlike getLevelValue.
		return this.equipStats[GameDataTable.PARAM_MAGIC_INDEX][equipIndex];
	}

	public final void loadFumoTable() throws IOException {
		// This uses the same .list layout as loadEquipmentData. The short columns go into
		// itemStats, and the name columns go into fumoNames, which getFumoName reads.
		final InputStream stream = MIDPHelper.b(this.getClass(), "/res/Fumo.list");
		final DataInputStream data = new DataInputStream(stream);
		try {
			final byte numColumns = data.readByte();
			final byte[] columnTypes = new byte[numColumns];
			data.read(columnTypes);
			this.fumoIds = new int[columnTypes.length];
			int numIdColumns = 0;
			// The row count is read right after the column types, and it sizes every column of
			// itemStats.
			this.itemStats = new int[columnTypes.length][data.readByte()];
			for (int i = 0; i < columnTypes.length; ++i) {
				this.fumoIds[i] = -1;
				if (columnTypes[i] == GameDataTable.KIND_ID) {
					this.fumoIds[i] = (GameDataTable.MASK_MID | numIdColumns);
					++numIdColumns;
				}
			}
			if (numIdColumns != 0) {
				this.fumoNames = new String[numIdColumns][];
			}
			for (int i = 0; i < numIdColumns; ++i) {
				this.fumoNames[i] = new String[this.itemStats[0].length];
			}
			for (int i = 0; i < this.itemStats[0].length; ++i) {
				int stringRow = 0;
				for (int j = 0; j < columnTypes.length; ++j) {
					if (columnTypes[j] == GameDataTable.KIND_STRING_LIST || columnTypes[j] == GameDataTable.KIND_STRING_A) {
						this.itemStats[j][i] = data.readShort();
					}
					else {
						int len = data.readByte();
						if (len < 0) {
							len += 256;
						}
						final byte[] buf = new byte[len];
						data.read(buf);
						this.fumoNames[stringRow][i] = new String(buf, "UTF-8");
						++stringRow;
					}
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			data.close();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}

	public final int getLife(final int equipIndex) {
		// Reads the life column at an equipment row, and it expects a valid row index.
		return this.equipStats[GameDataTable.PARAM_LIFE_INDEX][equipIndex];
	}
}
