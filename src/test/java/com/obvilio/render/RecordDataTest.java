/*
 * Checks RecordData on the stores memoryStores sets up: defaults on a fresh store, then one value
 * of each kind written, saved twice and read back after reopening the store by name.
 */
package com.obvilio.render;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.TestResources;

public class RecordDataTest
{
    @BeforeClass
    public static void memoryStores() {
        TestResources.memoryStores();
    }

    @Test
    public void savesAndOpensAgain() {
        RecordData data = RecordData.open("fresh", 0);
        assertEquals(0, data.readState(9, 1));
        assertEquals(-1, data.readState(10, 1));
        assertEquals(-1, data.readTile(299, 0));
        assertEquals(0, data.readHeader(0, 4));

        data = RecordData.open("save", 0);
        data.writeHeader(20, 3, 0x012345);
        data.writeState(4, 2, 0x1234);
        data.writeRecord(1298, 0, 0x7FFF);
        // -5 reads back as -5, so a timer keeps its sign.
        data.writeTimer(396, 4, -5);
        data.writeItem(0, 2, 300);
        data.writeTile(7, 1, 0);
        data.writeFlag(49, 1, 1);
        data.save();
        // The second save rewrites the records the first one added.
        data.writeItem(0, 2, 301);
        data.save();

        data = RecordData.open("save", 0);
        assertEquals(0x012345, data.readHeader(20, 3));
        assertEquals(0x1234, data.readState(4, 2));
        assertEquals(0x7FFF, data.readRecord(1298, 0));
        assertEquals(-5, data.readTimer(396, 4));
        assertEquals(301, data.readItem(0, 2));
        assertEquals(0, data.readTile(7, 0));
        // Tile 7 was written and reads 0; tile 8 never was and reads -1.
        assertEquals(-1, data.readTile(8, 0));
        assertEquals(1, data.readFlag(49, 0));
    }
}
