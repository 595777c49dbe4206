/*
 * Loads entries from packs and supplies the game's random numbers. openStream and loadEntry both
 * take the stream MIDPHelper.b gives for the path and let entryOffsets read the whole offset
 * table, so the stream stands at the table's end; then they skip to the entry's start. openStream
 * hands the open stream on, while loadEntry reads exactly the entry's bytes and closes the stream,
 * and loadImage decodes those bytes. readByte, readShort and readInt build on one another, and one
 * static Random serves both random methods.
 */
package com.obvilio.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;

/**
 * Reads the game's packed resources and is its one random source. A pack holds an int32 count, then
 * count int32 offsets, then the data. Offsets count from the first byte after the table; entry i
 * is the bytes from offset i to offset i+1, so the last offset marks the end. Every int is
 * little-endian.
 */
public final class ResourceLoader
{
    /**
     * Shared by random and nextRandom, so both draw from one sequence.
     */
    private static final Random random = new Random();

    private ResourceLoader() {
    }

    /**
     * Opens the pack and returns its stream at the start of entry index, or null when the pack is
     * missing or unreadable.
     */
    public static InputStream openStream(final String path, final int index) {
        // On success the caller owns the returned stream and must close it. A null stream fails at
        // its first read with NullPointerException, which the catch turns into null.
        final InputStream stream = MIDPHelper.b(ResourceLoader.class, path);
        try {
            // Example with entries "AB", "CDE", "F": the table is count 4, then offsets 0, 2, 5,
            // 6. Index 1 skips 2 bytes past the table, and the stream then reads "CDEF", running
            // on to the pack's end rather than stopping at the entry's end.
            final int start = entryOffsets(stream, index)[0];
            skipFully(stream, start);
            return stream;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** The bytes of entry index, or null when the pack is missing or unreadable. */
    public static byte[] loadEntry(final String path, final int index) {
        final InputStream stream = MIDPHelper.b(ResourceLoader.class, path);
        try {
            // Valid indices run from 0 to count-2, since the last offset marks the end. For
            // count-1, range[1] stays 0, the array size is negative and the catch returns null. An
            // index past the table leaves both values at 0 and gives an empty array.
            final int[] range = entryOffsets(stream, index);
            skipFully(stream, range[0]);
            final byte[] data = new byte[range[1] - range[0]];
            int read = 0;
            // read may return fewer bytes than asked, so this loops until the entry is full.
            while (read < data.length) {
                final int n = stream.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException(path + ": entry " + index + " is cut short");
                }
                read += n;
            }
            stream.close();
            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Entry index decoded as an image. */
    public static Image loadImage(final String path, final int index) {
        final byte[] data = loadEntry(path, index);
        // When loadEntry returns null, data.length throws NullPointerException to the caller, as
        // nothing here catches it.
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Entry index decoded as an image. The callers pass 0 or -1, and neither changes how the entry
     * is decoded.
     */
    public static Image loadImageWithOptions(final String path, final int index, final int option) {
        return loadImage(path, index);
    }

    // Reads the offset table and returns the entry's start and end, counted from the table's end.
    private static int[] entryOffsets(final InputStream stream, final int index) throws IOException {
        // Every offset is read even after the wanted ones. This leaves the stream at the table's
        // end, which is where the returned offsets count from.
        final int count = readInt(stream);
        final int[] range = new int[2];
        for (int i = 0; i < count; ++i) {
            final int offset = readInt(stream);
            if (i == index) {
                range[0] = offset;
            }
            else if (i == index + 1) {
                range[1] = offset;
            }
        }
        return range;
    }

    private static void skipFully(final InputStream stream, long count) throws IOException {
        while (count > 0) {
            final long skipped = stream.skip(count);
            // skip may return 0 before the end, so one byte is read to tell a stall from the end
            // of the stream.
            if (skipped <= 0) {
                if (stream.read() < 0) {
                    throw new IOException("end of stream");
                }
                --count;
            }
            else {
                count -= skipped;
            }
        }
    }

    /** One signed byte. */
    public static byte readByte(final InputStream stream) throws IOException {
        final int b = stream.read();
        if (b < 0) {
            throw new IOException("end of stream");
        }
        return (byte) b;
    }

    /** A signed little-endian 16-bit value. */
    public static short readShort(final InputStream stream) throws IOException {
        // The mask keeps a negative low byte from filling the upper bits, while the high byte
        // keeps its sign: bytes 0xFF, 0x7F give 0x7FFF, and 0xFF, 0xFF give -1.
        final int low = readByte(stream) & 0xFF;
        return (short) (low | readByte(stream) << 8);
    }

    /** A little-endian 32-bit value. */
    public static int readInt(final InputStream stream) throws IOException {
        // The same scheme at 16 bits: bytes 0x01, 0x00, 0x00, 0x80 give low 0x0001 and high
        // -32768, which shifts to 0x80000000, so the result is 0x80000001.
        final int low = readShort(stream) & 0xFFFF;
        return low | readShort(stream) << 16;
    }

    /**
     * A little-endian value of length bytes from data[offset]; the top byte keeps its sign. Bytes
     * 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
     */
    public static int readValue(final byte[] data, final int offset, final int length) {
        // The top byte starts signed and each lower byte is shifted in unsigned, so for length 3
        // the bytes 0x00, 0x00, 0x80 give -8388608. With lengths over 4, the top bytes are shifted
        // out of the int.
        int value = data[offset + length - 1];
        for (int i = length - 2; i >= 0; --i) {
            value = value << 8 | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** A random value in 0..bound-1; 0 when bound is not positive. */
    public static int random(final int bound) {
        // Random.nextInt(bound) throws IllegalArgumentException for a bound below 1, hence the
        // guard.
        return (bound > 0) ? random.nextInt(bound) : 0;
    }

    /** A random value that is never negative. */
    public static int nextRandom() {
        // The unsigned shift clears the sign bit, so any int maps into 0..Integer.MAX_VALUE; for
        // example, -1 becomes 0x7FFFFFFF.
        return random.nextInt() >>> 1;
    }
}
