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
        final Field instance = DropTable.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TestResources.restore();
    }

    @Test
    public void dropsFollowTheLevelGroups() throws Exception {
        // Table 0: a fixed 20 gold (item -1), then items 7, 8, 9 certain at levels 1, 3, 5.
        // Table 1 (drop id 30): item 5 at level 1 never drops.
        TestResources.put("res/drop.bin", TestResources.pack(new byte[] { 2,
                0, 4, -1, 20, 0, 7, 100, 1, 8, 100, 3, 9, 100, 5,
                0, 1, 5, 0, 1 }));
        final DropTable drops = DropTable.getInstance();
        assertArrayEquals(new int[] { 65556, 7, 8 }, drops.buildDropList(99, 4, -1));
        // Level 0 counts as 1.
        assertArrayEquals(new int[] { 65556, 7 }, drops.buildDropList(99, 0, -1));
        assertArrayEquals(new int[] { 0 }, drops.buildDropList(30, 1, -1));
        assertArrayEquals(new int[] { 8, 9 }, drops.rollDrops(99, 2, 5, -1));
        assertTrue(drops.hasDrop(99, 4, 5, 0));
        assertFalse(drops.hasDrop(99, 6, 9, 0));
    }
}
