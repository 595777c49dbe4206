/*
 * Checks ResourceLoader on a hand-built pack and on raw bytes. Entries are cut between
 * neighbouring offsets, and a missing pack gives null. Numbers are read little-endian and
 * sign-extended, from a stream or from an array.
 */
package com.obvilio.render;

import static com.obvilio.TestResources.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ResourceLoaderTest
{
    @Test
    public void readsEntriesFromTheMiddleAndTheEnd() throws Exception {
        // Three entries "ab", "cde", "fghi": count 4 (with the end sentinel), offsets 0, 2, 5, 9.
        final ByteBuffer pack = le(29).putInt(4).putInt(0).putInt(2).putInt(5).putInt(9);
        pack.put("abcdefghi".getBytes("US-ASCII"));
        final String path = put("pack-test.bin", pack.array());

        assertEquals("cde", new String(ResourceLoader.loadEntry(path, 1), "US-ASCII"));
        assertEquals("fghi", new String(ResourceLoader.loadEntry(path, 2), "US-ASCII"));
        final InputStream stream = ResourceLoader.openStream(path, 1);
        assertEquals('c', ResourceLoader.readByte(stream));
        stream.close();

        assertNull(ResourceLoader.loadEntry("/missing.bin", 0));
        assertNull(ResourceLoader.openStream("/missing.bin", 0));
    }

    @Test
    public void readsLittleEndianAndKeepsTheSign() throws IOException {
        final InputStream in = new ByteArrayInputStream(new byte[] {
                (byte) 0xFF, 0x34, 0x12, 0x00, (byte) 0x80, 0x78, 0x56, 0x34, 0x12, -1, -1, -1, -1 });
        assertEquals(-1, ResourceLoader.readByte(in));
        assertEquals(0x1234, ResourceLoader.readShort(in));
        // 0x00, 0x80 is 0x8000, which as a signed short is -32768.
        assertEquals(-32768, ResourceLoader.readShort(in));
        assertEquals(0x12345678, ResourceLoader.readInt(in));
        assertEquals(-1, ResourceLoader.readInt(in));
        try {
            ResourceLoader.readByte(in);
            fail("read past the end");
        }
        catch (IOException expected) {
        }

        final byte[] data = { 0x45, 0x23, 0x01, (byte) 0xFE, (byte) 0xFF, (byte) 0x80 };
        assertEquals(0x012345, ResourceLoader.readValue(data, 0, 3));
        // FE FF is 0xFFFE, which is -2 in two bytes; a single 0x80 is -128.
        assertEquals(-2, ResourceLoader.readValue(data, 3, 2));
        assertEquals(-128, ResourceLoader.readValue(data, 5, 1));
    }
}
