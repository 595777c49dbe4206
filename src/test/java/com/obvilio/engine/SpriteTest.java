/*
 * Builds animation sets by hand as res/a.bin and loads them with Sprite.load(0, 2). One test
 * checks the parsed groups, hit boxes, steps and bounds. The other puts a recording SpriteBase
 * into cache slot 97 to see which part a scaled draw asks for. Each set starts with three ints,
 * and the third is patched afterwards to the body's length.
 */
package com.obvilio.engine;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

import com.obvilio.TestResources;

public class SpriteTest
{
    /** The set read here must not stay cached, nor its file hide the game's own. */
    @After
    public void restore() throws Exception {
        Sprite.resetUsage();
        Sprite.releaseUnused();
        TestResources.restore();
    }

    @Test
    public void readsAnAnimationSet() throws Exception {
        final ByteBuffer set = TestResources.le(64).putInt(2).putInt(0).putInt(0);
        set.put((byte) 0).put((byte) 98).putShort((short) 2);
        // Group 0 has bounds and one part; group 1 has neither.
        set.put((byte) 1).put(new byte[] { 1, -2, 3, -4 }).putShort((short) 1).putShort((short) 0x1005).put((byte) -3).put((byte) 4);
        set.put((byte) 0).putShort((short) 0);
        // One animation: hit box, two steps (the second an unsigned 200), bounds, one trailing byte.
        set.putShort((short) 1).put(new byte[] { -5, 6, -7, 8 }).putShort((short) 2).put((byte) 0).put((byte) 200);
        // Of the shorts 10, -20, 30, 40, boundRight takes the second and boundBottom the fourth.
        set.putShort((short) 10).putShort((short) -20).putShort((short) 30).putShort((short) 40).put((byte) 1).put((byte) 0);
        final int end = set.position() - 12;
        set.putInt(8, end);
        // Only the written bytes are stored, so the reader sees no trailing zeros from the 64-byte
        // buffer.
        TestResources.put("res/a.bin", java.util.Arrays.copyOf(set.array(), set.position()));

        final Sprite sprite = Sprite.load(0, 2);
        assertSame(sprite, Sprite.get(0));
        assertArrayEquals(new byte[] { 1, 0 }, sprite.groupLeft);
        assertEquals(-4, sprite.groupBottom[0]);
        assertEquals(-5, sprite.frameHitLeft[0]);
        assertEquals(8, sprite.frameHitBottom[0]);
        assertEquals(2, sprite.getPartCount(0));
        assertEquals(200, sprite.getFramePart(0, 1));
        assertEquals(-20, sprite.boundRight);
        assertEquals(40, sprite.boundBottom);
    }

    @Test
    public void theScaledDrawShowsTheGivenFrame() throws Exception {
        // Groups 0 and 1 hold one part each, ids 1 and 2; frame 0 shows group 0 and frame 1 group 1.
        final ByteBuffer set = TestResources.le(64).putInt(2).putInt(0).putInt(0);
        // The byte 97 names the sheet the parts are drawn from, which is why the fake sheet goes
        // into SpriteBase.cache[97].
        set.put((byte) 0).put((byte) 97).putShort((short) 2);
        set.put((byte) 0).putShort((short) 1).putShort((short) 1).put((byte) 0).put((byte) 0);
        set.put((byte) 0).putShort((short) 1).putShort((short) 2).put((byte) 0).put((byte) 0);
        set.putShort((short) 2).put(new byte[4]).putShort((short) 1).put((byte) 0);
        set.put(new byte[4]).putShort((short) 1).put((byte) 1);
        set.put(new byte[8]).put((byte) 0);
        set.putInt(8, set.position() - 12);
        TestResources.put("res/a.bin", java.util.Arrays.copyOf(set.array(), set.position()));
        // Sheet 97 records the part ids it is asked to draw scaled.
        final StringBuilder drawn = new StringBuilder();
        SpriteBase.cache[97] = new SpriteBase() {
            @Override
            public void drawScaled(final Graphics g, final int x, final int y, final int flags, final int scale) {
                // It records the flags argument, and 2, the part id of group 1, is expected, so
                // the part id reaches drawScaled in that argument.
                drawn.append(flags);
            }

            @Override
            public void release() {
            }
        };

        Sprite.load(0, 2).drawFrameScaled(null, 0, 0, 1, 0, 0, 100);
        assertEquals("2", drawn.toString());
    }
}
