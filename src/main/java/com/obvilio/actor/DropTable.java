/*
 * Loads a set of item drop tables from a packed resource once and rolls random drops from them.
 * Each table is a list of rows of item, chance and level, expected in ascending level order. A
 * drop id, sometimes combined with the current stage in GameScreen.currentLevel, picks the table.
 * Level-0 rows are fixed drops, and rows sharing a nonzero level form a group from which at most
 * one item is picked by a percentage roll. getInstance yields the loaded tables, and the roll
 * methods only read the shared drops array.
 */
package com.obvilio.actor;

import com.obvilio.render.ResourceLoader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DropTable {

    // 每项: 道具, 几率, 等级
    private int[][][] drops;
    /**
     * Shared instance, assigned before loading so that later calls return it even if the read
     * stopped early.
     */
    private static DropTable instance;

    /**
     * Maps a drop id to a table index, and ids not listed fall to table 0. Ids 32, 33, 36 and 40
     * also depend on the current stage. For example, 32 gives table 4 on stage 13 and table 12 on
     * stage 5, while 33 gives 0 on stages 0–3, 13, 18 and 19 and 7 elsewhere.
     */
    private static int toTableIndex(final int dropId) {
        int index = 0;
        switch(dropId) {
            case 21:
                index = 20;
                break;
            case 22:
                index = 21;
                break;
            case 30:
                index = 1;
                break;
            case 31:
                index = 16;
                break;
            case 32:
                switch(GameScreen.currentLevel) {
                    case 2: case 3: case 13: case 18: case 19:
                        index = 4;
                        break;
                    default:
                        index = 12;
                        break;
                }
                break;
            case 33:
                switch(GameScreen.currentLevel) {
                    case 0: case 1: case 2: case 3: case 13: case 18: case 19:
                        break;
                    default:
                        index = 7;
                        break;
                }
                break;
            case 34:
                index = 15;
                break;
            case 35:
                index = 11;
                break;
            case 36:
                switch(GameScreen.currentLevel) {
                    case 2: case 3:
                        index = 5;
                        break;
                    default:
                        index = 24;
                        break;
                }
                break;
            case 37:
                index = 23;
                break;
                
            case 38:
                index = 19;
                break;
            case 39:
                index = 22;
                break;
            case 40:
                switch(GameScreen.currentLevel) {
                    case 1: case 2: case 3: case 13: case 18: case 19:
                        index = 10;
                        break;
                    default:
                        index = 8;
                        break;
                }
                break;
            case 41:
                index = 9;
                break;
            case 44:
                index = 17;
                break;
            case 45:
                index = 18;
                break;
            // Ids 47 and 49 share one table.
            case 47: case 49:
                index = 14;
                break;
            case 48:
                index = 6;
                break;
            default:
                break;
        }
        return index;
    }
    
	/**
	 * Reads /res/drop.bin on the first call. The layout is one byte for the table count, then for
	 * each table a skipped byte, a byte for the row count and three bytes per row. readByte is
	 * signed, so stored values range from -128 to 127, which lets the -1 and -3 markers be stored.
	 * On a read error the trace is printed, the stream is still closed, and the rows read so far
	 * are kept.
	 */
	public static DropTable getInstance()
    {
		if (instance == null) {
			final DropTable dropTable = instance = new DropTable();
			
			final InputStream stream = ResourceLoader.openStream("/res/drop.bin", 0);
			final DataInputStream data = new DataInputStream(stream);
			try
			{
				final byte tableCount = data.readByte();
				dropTable.drops = new int[tableCount][][];
				for (int table = 0; table < tableCount; table++)
				{
					data.readByte();
					dropTable.drops[table] = new int[data.readByte()][3];
					for (int entry = 0; entry < dropTable.drops[table].length; entry++)
					{
						dropTable.drops[table][entry][0] = data.readByte();
						dropTable.drops[table][entry][1] = data.readByte();
						dropTable.drops[table][entry][2] = data.readByte();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
        return instance;
    }

    /**
     * True when the mapped table has any row whose level lies in minLevel..maxLevel inclusive.
     * Only the level column is checked.
     */
    public final boolean hasDrop(final int dropId, final int minLevel, final int maxLevel, final int unusedIndex) {
    	boolean found = false;
        for(int entry = 0, table = toTableIndex(dropId); entry < drops[table].length; ++entry) {
            if(drops[table][entry][2] >= minLevel && drops[table][entry][2] <= maxLevel) {
                found = true;
                break;
            }
       }

        return found;
    }

    /**
     * Picks one item per level group among rows with level at least minLevel, stopping at the
     * first row above maxLevel, which relies on rows being sorted by level. A tableIndex of -1
     * means it is derived from dropId. Picks are packed at the front of the result, so when a
     * group's chances miss the roll, the trailing slots stay 0.
     */
    public final int[] rollDrops(int dropId, int minLevel, int maxLevel, int tableIndex) {
        if(tableIndex == -1) {
            tableIndex = toTableIndex(dropId);
        }

        int count = drops[tableIndex].length;
        int end = drops[tableIndex].length;
        // Holds each group's start row plus one end marker, so at most nine nonzero level groups
        // fit.
        int[] groupStart = new int[10];
        int level = 0;
        int groups = 0;

        for(int i = 0; i < count; ++i) {
        	//掉落表等级不低于最低等级
            if(minLevel <= drops[tableIndex][i][2]) {
            	//掉落等级超过怪物等级跳出
                if(maxLevel < drops[tableIndex][i][2]) {
                    end = i;
                    break;
                }
                if(level != drops[tableIndex][i][2]) {
                    level = drops[tableIndex][i][2];
                    //掉宝组标记
                    groupStart[groups] = i;
                    // A level-0 run records a start but isn't counted, so the next nonzero level
                    // overwrites that slot.
                    if(level != 0) {
                        ++groups;
                    }
                }
            }
        }

        // Closes the last group at the first row above maxLevel, or at the table end.
        groupStart[groups] = end;
        int[] result = new int[groups];
        int[][][] groupEntries = new int[groups][][];
        //获取掉宝组下掉宝道具
        for(int group = 0; group < groupEntries.length; ++group) {
            // Group k spans from row groupStart[k] up to but not including groupStart[k+1], and
            // holds references to the table rows themselves.
            groupEntries[group] = new int[groupStart[group + 1] - groupStart[group]][];

            for(int entry = 0; entry < groupEntries[group].length; ++entry) {
                groupEntries[group][entry] = drops[tableIndex][groupStart[group] + entry];
            }
        }

        //计算掉宝几率
        int total = 0;
        int dropped = 0;
        for(int group = 0; group < groupEntries.length; ++group) {
            // Chances act as percent windows laid end to end. With chances 30, 50, 20 and a roll
            // of 45, the window 0–29 misses, total becomes 30, and the window 30–79 picks the
            // second row's item. Only the first hit in a group counts.
            int roll = ResourceLoader.random(100);
            total = 0;
            for(int entry = 0; entry < groupEntries[group].length; ++entry) {
                if(entry == 0) {
                    if(roll < total + groupEntries[group][entry][1]) {
                        result[dropped] = groupEntries[group][entry][0];
                        ++dropped;
                        break;
                    }
                } else if(total <= roll && roll < total + groupEntries[group][entry][1]) {
                    result[dropped] = groupEntries[group][entry][0];
                    ++dropped;
                    break;
                }

                total += groupEntries[group][entry][1];
            }
        }
        System.out.println(0);
        return result;
    }

    /**
     * Builds the full drop list for a given level, with 0 treated as 1. Level-0 rows give fixed
     * drops, and each nonzero level group up to that level gives at most one rolled item. Fixed
     * drops come first in the result, followed by the rolled picks.
     */
    public final int[] buildDropList(int dropId, int level, int tableIndex) {
        if(level == 0) {
            level = 1;
        }

        int table;
        if(tableIndex == -1) {
            table = toTableIndex(dropId);
        } else {
            table = tableIndex;
        }

        int count = drops[table].length;
        int dropped = 0;
        int groups = 0;
        int groupLevel = 0;
        // Counts level-0 rows. These must be the first rows of the table, because each is later
        // written into the result at its own row index.
        int fixedCount = 0;
        int end = drops[table].length;
        int[] groupStart = new int[10];

        for(int i = 0; i < count; ++i) {
            if(drops[table][i][2] == 0) {
                ++fixedCount;
            }

            // There is no minimum level here, so every row before the first one above level is
            // considered.
            if(level < drops[table][i][2]) {
                end = i;
                break;
            }

            if(groupLevel != drops[table][i][2]) {
                groupLevel = drops[table][i][2];
                groupStart[groups] = i;
                if(groupLevel != 0) {
                    ++groups;
                }
            }
        }

        groupStart[groups] = end;
        int[] rolled = new int[groups];
        int[][][] groupEntries = new int[groups][][];
        for(int group = 0; group < groupEntries.length; ++group) {
            groupEntries[group] = new int[groupStart[group + 1] - groupStart[group]][];

            for(int entry = 0; entry < groupEntries[group].length; ++entry) {
                groupEntries[group][entry] = drops[table][groupStart[group] + entry];
            }
        }

        int total = 0;
        // Uses the same cumulative percent windows as rollDrops, one roll per group.
        for(int group = 0; group < groupEntries.length; ++group) {
            int roll = ResourceLoader.random(100);
            total = 0;
            for(int entry = 0; entry < groupEntries[group].length; ++entry) {
                if(entry == 10) {
                    if(roll < total + groupEntries[group][entry][1]) {
                        rolled[dropped] = groupEntries[group][entry][0];
                        ++dropped;
                        break;
                    }
                } else if(total <= roll && roll < total + groupEntries[group][entry][1]) {
                    rolled[dropped] = groupEntries[group][entry][0];
                    ++dropped;
                    break;
                }

                total += groupEntries[group][entry][1];
            }
        }

        // For example, rows (12,0,0), (-1,20,0), (40,60,3), (41,40,3), (50,100,6) at level 4 give
        // fixedCount 2 and one group at rows 2–3, ending before row 4. The result has length 3,
        // with slot 2 holding 40, 41 or 0.
        int[] result = new int[fixedCount + groups];
        //数组cp
        System.arraycopy(rolled, 0, result, fixedCount, groups);

        for(int i = 0; i < count; ++i) {
            if(drops[table][i][2] == 0) {
                // A level-0 row beyond the result's length breaks the fixed-rows-first layout, so
                // the table number is printed and filling stops.
                if(i >= result.length) {
                    System.out.println("第" + table + "个掉落列表错了！");
                    break;
                }

                // A -1 item stores the chance column with bit 16 set instead of an item id. In the
                // example above, row 1's 20 becomes 20 | 65536 = 65556.
                if(drops[table][i][0] == -1) {
                    result[i] = drops[table][i][1] | 65536;
                //随机掉宝道具 15%
                } else if(drops[table][i][0] == -3) {
                    // A -3 row gives the same flagged value when a roll lands below 15, and -2
                    // otherwise.
                    if(ResourceLoader.random(100) < 15) {
                        result[i] = drops[table][i][1] | 65536;
                    } else {
                        result[i] = -2;
                    }
                } else {
                    // Any other item id is copied unchanged.
                    result[i] = drops[table][i][0];
                }
            }
        }

        return result;
    }
}
