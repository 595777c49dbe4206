/*
 * Builds level 4's map by hand as entry 4 of res/m.bin, with a packed image as res/bpng1.bin, and
 * loads it into a TileMap. One test checks the collision cells that cell runs and a raw row
 * produce; the other checks that a map with no flip bytes still draws. The @After hook clears the
 * static backgroundImage and restores the game's resources.
 */
package com.obvilio.engine;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

import com.obvilio.TestResources;

public class TileMapTest
{
    @After
    public void restore() throws Exception {
        TileMap.backgroundImage = null;
        TestResources.restore();
    }

    @Test
    public void collisionCellsComeFromTheRunsOfTheMapEntry() throws Exception {
        // Level 4 draws on bpng1.bin. Its map (m.bin entry 4): 4 x 2 tiles of 8 px, the tiles,
        // two flip bytes, an animation for tile 0 only, 8 px cells, then the cell rows: runs
        // (1, 3), (2, 1), and a raw row of cells 0, 3, 0, 1.
        TestResources.put("res/bpng1.bin", TestResources.pack(TestResources.png()));
        final byte[] empty = {};
        TestResources.put("res/m.bin", TestResources.pack(empty, empty, empty, empty, new byte[] {
                0, 7, 4, 0, 2, 0, 8, 8, 0, 1, 2, 3, -1, -1, -1, -1, 1, 0, 0,
                1, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 2, 2, 1, 3, 2, 1, 1, 0, 3, 0, 1 }));
        final TileMap map = new TileMap(0, 0);
        map.setLevel(4, 0);
        // 4 tiles of 8 px give 32 px; cells are 8 px too, so x 0 to 23 lies in run (1, 3) and x 24
        // to 31 in run (2, 1).
        assertEquals(32, map.getPixelWidth());
        assertEquals(1, map.getCell(0, 0));
        assertEquals(1, map.getCell(23, 7));
        assertEquals(2, map.getCell(24, 0));
        // y 8 to 15 is the raw row 0, 3, 0, 1: x 0 falls in cell 0, x 8 in cell 1 and x 31 in cell
        // 3.
        assertEquals(0, map.getCell(0, 8));
        assertEquals(3, map.getCell(8, 15));
        assertEquals(1, map.getCell(31, 8));
        // Outside the map reads 10.
        assertEquals(10, map.getCell(-1, 0));
        assertEquals(10, map.getCell(32, 0));
        assertEquals(10, map.getCell(0, 16));
    }

    @Test
    public void aLevelWithoutFlipFlagsIsDrawn() throws Exception {
        // Level 4: 2 x 1 tiles of 8 px on the game's sheet f1.pix, no flip bytes, no animations,
        // one empty cell row.
        TestResources.put("res/bpng1.bin", TestResources.pack(TestResources.png()));
        final byte[] empty = {};
        TestResources.put("res/m.bin", TestResources.pack(empty, empty, empty, empty, new byte[] {
                0, 1, 2, 0, 1, 0, 8, 8, 0, 1, 0, 0, 8, 8, 0 }));
        final TileMap map = new TileMap(0, 0);
        map.setLevel(4, 0);
        map.reset();
        // The tile buffer goes to the screen as an image the device's display makes: none here.
        final Object display = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DeviceDisplay.class }, (p, m, a) -> null);
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
                (p, m, a) -> display));
        map.drawMap(new Graphics());
    }
}
