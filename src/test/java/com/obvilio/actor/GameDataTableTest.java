/*
 * Builds small in-memory table resources, puts them under the paths GameDataTable loads from, and
 * checks that each getter reads the right column. Each test calls the load methods before any
 * getter, a .list and then its .param. The item test needs no screen. The task test wires a
 * GameScreen and its questData to the table, because handing in a task writes the reward to
 * GameScreen's static pendingExp. Both tests change static state, which restore puts back after
 * each test.
 */
package com.obvilio.actor;

import static com.obvilio.TestResources.put;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import com.obvilio.TestResources;

public class GameDataTableTest
{
    /** A .param: an int list (two shorts), a column with no data, a string list "s0", "s1". */
    private static final byte[] PARAM = { 3, 19, 0, 3, 2, 0, 1, 0, 2, 2, 2, 's', '0', 2, 's', '1' };

    /** A .list of shorts but for the name in column 1: "n" and the row. */
    private static byte[] list(final int[][] rows) throws IOException {
        // The layout is: a column count, one type byte per column (2 for the name column, 1 for
        // the others), a row count, then each row's cells. The column count comes from rows[0], so
        // there must be at least one row and all rows must be as long. writeShort keeps only the
        // low 16 bits, which is how (short) 61234 reaches the file as -4302.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(rows[0].length);
        for (int c = 0; c < rows[0].length; c++) {
            out.writeByte(c == 1 ? 2 : 1);
        }
        out.writeByte(rows.length);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                if (c == 1) {
                    // The length byte is fixed at 2, matching "n" plus one digit, so the names fit
                    // only while there are fewer than ten rows.
                    out.writeByte(2);
                    out.writeBytes("n" + r);
                }
                else {
                    out.writeShort(rows[r][c]);
                }
            }
        }
        return bytes.toByteArray();
    }

    @After
    public void restore() throws Exception {
        // The task test puts one of item 5 into the bag's first row; clearing it keeps other tests
        // from counting it.
        ItemShopScreen.inventory[0][0] = ItemShopScreen.inventory[0][1] = 0;
        TestResources.restore();
    }

    @Test
    public void itemSkillAndEnchantTablesReadTheirColumns() throws Exception {
        // Zhuangbei: column 2 indexes the .param strings, column 11 is the type id.
        final int[][] equip = new int[2][14];
        equip[0][2] = 1;
        // The type id is not passed through as it is: the asserts below expect 8 to come back as 1
        // and 25 as 5.
        equip[0][11] = 8;
        equip[1][11] = 25;
        put("res/Zhuangbei.list", list(equip));
        put("res/Zhuangbei.param", PARAM);
        final int[][] skill = new int[1][12];
        skill[0][2] = 1;
        put("res/jineng.list", list(skill));
        put("res/jineng.param", PARAM);
        // Fumo column 5 packs grade * 10000 + type * 1000 + value; column 10 is the random range.
        final int[][] fumo = new int[2][11];
        // 23450 splits as grade 2, type 3, value 450, which getItemGrade, getItemTier and
        // getItemPower return for row 0.
        fumo[0][5] = 23450;
        fumo[1][5] = (short) 61234;
        fumo[1][10] = 1;
        put("res/Fumo.list", list(fumo));

        // None of these tables needs a screen, so the screen argument is null.
        final GameDataTable table = new GameDataTable(null);
        table.loadEquipmentData();
        table.loadEquipmentParams();
        table.loadSkillTable();
        table.loadSkillParams();
        table.loadFumoTable();
        assertEquals("n1", table.getEquipName(1));
        assertEquals("s1", table.getEquipText(0));
        assertEquals(1, table.getEquipType(0));
        assertEquals(5, table.getEquipType(1));
        assertNull(table.getSlotBonuses(1));
        assertEquals("n0", table.getSkillName(0));
        assertEquals("s1", table.getSkillDesc(0));
        assertEquals("n1", table.getFumoName(1));
        assertEquals(450, table.getItemPower(0));
        assertEquals(3, table.getItemTier(0));
        assertEquals(2, table.getItemGrade(0));
        // 61234 is stored as a negative short and read back as grade 6, type 1, value 234.
        assertEquals(234, table.getItemPower(1));
        assertEquals(6, table.getItemGrade(1));
        // Row 1's type digit is 1, so its value of 234 is the bonus of type 1.
        assertEquals(234, table.getBonusOfType(1, 1));
        // An index of -1 yields 0 rather than an exception.
        assertEquals(0, table.getItemPower(-1));
    }

    @Test
    public void aTaskSlotFollowsTheChainAndCountsHeldItems() throws Exception {
        // Renwu: 2 text index, 4 and 5 where it is handed in, 6 requirement (1005: item 5), 7 its count, 8 next, 9 parent,
        // 11 and 12 keys, 13 reward.
        final int[][] tasks = new int[3][18];
        // Task 0 leads to task 1 and task 1 leads to task 2, which has no successor (-1); task 0
        // has no parent.
        tasks[0][8] = 1;
        tasks[0][9] = -1;
        tasks[0][11] = 5;
        tasks[0][12] = 6;
        tasks[1][2] = 1;
        tasks[1][4] = 7;
        tasks[1][5] = 8;
        tasks[1][6] = 1005;
        tasks[1][7] = 2;
        tasks[1][8] = 2;
        tasks[1][13] = 40;
        tasks[2][8] = -1;
        tasks[2][9] = 1;
        put("res/Renwu.list", list(tasks));
        put("res/Renwu.param", PARAM);
        final GameScreen game = new GameScreen(null);
        final GameDataTable table = game.questData = new GameDataTable(game);
        table.loadTaskTable();
        table.loadTaskParams();
        // Only task 1 counts items, so it alone has a progress row.
        assertEquals(1, table.taskRows.length);
        assertArrayEquals(new int[] { 1, -1, -1, -1 }, table.taskRows[0]);
        // Task 0's keys are 5 and 6; key 7 appears nowhere, so the second search fails.
        assertTrue(table.searchTaskChain(5, 6, 2));
        assertFalse(table.searchTaskChain(5, 7, 2));

        // An empty slot takes task 0's successor; the one item 5 held counts at once.
        ItemShopScreen.inventory[0][0] = 1;
        ItemShopScreen.inventory[0][1] = 5;
        table.resetAllSlots();
        table.advanceSlot(0);
        assertEquals(1, GameDataTable.getSlotTask(0));
        assertEquals("s1", table.getTaskText(0));
        // The requirement 1005 gives back item 5.
        assertEquals(5, table.getLevelOfSlot(0, GameDataTable.KIND_REQ_A));
        // Progress starts at 1 because the bag already holds one of item 5, so the count of 2
        // needs one more.
        assertEquals(1, table.getProgressNext(0, 1));
        assertFalse(table.isSlotDone(0));
        // The NPC at level 7, spawn 8 takes the task in only once it is done.
        assertFalse(table.matchesTaskSlot(7, 8, 1));
        table.incrementProgress(0, 1);
        assertTrue(table.isSlotDone(0));
        assertTrue(table.matchesTaskSlot(7, 8, 1));
        // Only the pair 7, 8 from columns 4 and 5 matches, and only once progress reaches the
        // count.
        assertFalse(table.matchesTaskSlot(7, 9, 1));
        // Handing it in stores the reward and moves on; the chain ends after task 2.
        table.advanceSlot(0);
        // The 40 comes from task 1's column 13.
        assertEquals(40, GameScreen.pendingExp);
        assertEquals(2, GameDataTable.getSlotTask(0));
        assertFalse(table.isSlotDone(0));
        // Task 2's successor is -1, so advancing past it empties the slot.
        table.advanceSlot(0);
        assertTrue(GameDataTable.isEmptySlot(0));
    }
}
