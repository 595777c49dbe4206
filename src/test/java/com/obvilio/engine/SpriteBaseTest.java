/*
 * Writes a one-sheet sprite file as res/t.bin, with its image in res/apng1.bin, and checks that
 * SpriteBase.load(10, 1) parses the frame sizes and leaves the sheet in the static cache under 10,
 * which the @After hook clears.
 */
package com.obvilio.engine;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;

import com.obvilio.TestResources;

public class SpriteBaseTest
{
    /** The sheet read here must not stay cached, nor its files hide the game's own. */
    @After
    public void restore() throws Exception {
        SpriteBase.cache[10] = null;
        TestResources.restore();
    }

    @Test
    public void readsASpriteSheet() throws Exception {
        TestResources.put("res/apng1.bin", TestResources.pack(TestResources.png()));

        // Sheet 10 (image: apng1.bin entry 0): two frames, the second 200 pixels high, one image.
        final ByteBuffer sheet = TestResources.le(88).putInt(12).put(new byte[40]).putInt(0).putInt(0);
        sheet.put((byte) 0).put((byte) 0).putShort((short) 2).putShort((short) 0).putShort((short) 0).put((byte) 4).put((byte) 6);
        sheet.putShort((short) 1).putShort((short) 2).put((byte) 3).put((byte) 200).put((byte) 1);
        // The int at offset 48 becomes the count of bytes after the 52-byte header (4 + 40 + 4 +
        // 4).
        sheet.putInt(48, sheet.position() - 52);
        TestResources.put("res/t.bin", sheet.array());

        final SpriteBase sprite = SpriteBase.load(10, 1);
        assertSame(sprite, SpriteBase.getCached(10));
        assertEquals(4, sprite.getFrameWidth(0));
        assertEquals(6, sprite.getFrameHeight(0));
        // 200 was written as a signed byte, -56, so expecting 200 means the height is read
        // unsigned.
        assertEquals(200, sprite.getFrameHeight(1));
    }
}
