/*
 * Checks DropTable against a table written over res/drop.bin. Each level group rolls its own
 * chance, level limits pick which groups apply, and a zero-chance item never drops.
 */
package com.obvilio.actor;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import com.obvilio.TestResources;

public class DropTableTest
{
    /** The tables read here must not stay loaded, nor their file hide the game's own. */
    @After
    public void restore() throws Exception {
        // DropTable keeps its loaded tables in the static instance field; clearing it makes the
        // next getInstance read the file again.
        final Field instance = DropTable.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TestResources.restore();
    }

    @Test
    public void dropsFollowTheLevelGroups() throws Exception {
        // Table 0: a fixed 20 gold (item -1), then items 7 or 6 (50 each) at level 1, and items
        // 8, 9 certain at levels 3, 5. Table 1 (drop id 30): item 5 at level 1 never drops.
        TestResources.put("res/drop.bin", TestResources.pack(new byte[] { 2,
                0, 5, -1, 20, 0, 7, 50, 1, 6, 50, 1, 8, 100, 3, 9, 100, 5,
                0, 1, 5, 0, 1 }));
        final DropTable drops = DropTable.getInstance();
        // Each group rolls on its own chances, whichever item the group before gave.
        for (int i = 0; i < 40; i++) {
            // The rolls are repeated forty times, so a chance that rolled wrongly would show
            // across them.
            final int[] list = drops.buildDropList(99, 4, -1);
            assertEquals(65556, list[0]);
            assertTrue(list[1] == 7 || list[1] == 6);
            // At level 4 the level-3 item 8 applies and the level-5 item 9 does not.
            assertEquals(8, list[2]);
            // At level 5 both certain items come back, in table order.
            assertArrayEquals(new int[] { 8, 9 }, drops.rollDrops(99, 2, 5, -1));
        }
        // Level 0 counts as 1.
        assertEquals(2, drops.buildDropList(99, 0, -1).length);
        // Item 5's chance of 0 leaves table 1's list as { 0 }.
        assertArrayEquals(new int[] { 0 }, drops.buildDropList(30, 1, -1));
        assertTrue(drops.hasDrop(99, 4, 5, 0));
        assertFalse(drops.hasDrop(99, 6, 9, 0));
    }
}
