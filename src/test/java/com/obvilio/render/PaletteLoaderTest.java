/*
 * Writes small .pix sheets with sheet() and checks PaletteLoader: one ARGB palette per frame, one
 * index row per image row, two pixels a byte up to 16 colours, and false for a file one byte
 * short.
 */
package com.obvilio.render;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import com.obvilio.TestResources;

public class PaletteLoaderTest
{
    // Width 3, height 2, then a skipped byte, the extra flag (and its byte), the frame count, each
    // frame's palette as R, G, B, then the rows.
    private static ByteBuffer sheet(final int colours, final int frames, final int rowBytes) {
        // 16 header bytes (three ints, four bytes), three per palette colour and two rows:
        // sheet(17, 2, 3) is 124 bytes, filled exactly once the rows are put.
        final ByteBuffer pix = TestResources.le(16 + frames * colours * 3 + 2 * rowBytes);
        pix.putInt(3).putInt(2).putInt(colours).put((byte) 0).put((byte) 1).put((byte) 9).put((byte) frames);
        for (int f = 0; f < frames; f++) {
            for (int p = 0; p < colours; p++) {
                pix.put((byte) p).put((byte) f).put((byte) 0x80);
            }
        }
        return pix;
    }

    @Test
    public void readsPalettesAndPixels() throws Exception {
        final PaletteLoader loader = new PaletteLoader();
        final String path = TestResources.put("f-test.pix", sheet(17, 2, 3).put(new byte[] { 0, 1, 16, 2, 3, 4 }).array());
        assertTrue(loader.load(path));
        assertEquals(2, loader.palettes.length);
        // Colour 0 would be 0xFF000080 but is expected as 0; colour 5 of frame 1 is R 5, G 1, B
        // 0x80 with full alpha.
        assertEquals(0, loader.palettes[1][0]);
        assertEquals(0xFF050180, loader.palettes[1][5]);
        assertArrayEquals(new byte[] { 0, 1, 16 }, loader.indices[0]);
        assertArrayEquals(new byte[] { 2, 3, 4 }, loader.indices[1]);

        // Up to 16 colours, a row packs two pixels a byte: width 3 takes 2 bytes.
        final byte[] packed = sheet(2, 1, 2).put(new byte[] { 0x01, 0x10, 0x11, 0x00 }).array();
        assertTrue(loader.load(TestResources.put("f-test4.pix", packed)));
        assertArrayEquals(new byte[] { 0x11, 0x00 }, loader.indices[1]);

        assertFalse(loader.load(TestResources.put("f-cut.pix", Arrays.copyOf(packed, packed.length - 1))));
    }
}
