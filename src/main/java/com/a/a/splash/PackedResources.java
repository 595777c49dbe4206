/*
 * Loads one image from a packed resource whose header is an entry count followed by one 4-byte
 * offset per entry. readEntry finds the entry's byte range and reads it, and loadImage decodes
 * those bytes with Image.createImage. All calls share one static header buffer.
 */
package com.a.a.splash;

import javax.microedition.lcdui.Image;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class PackedResources
{
    private static byte[] buffer = new byte[4];

    private PackedResources()
    {
    }

    public static Image loadImage(String resource, int index)
            throws IOException
    {
        byte[] data = readEntry(resource, index);
        Image image = Image.createImage(data, 0, data.length);
        // Requests a collection after decoding, so the memory of the raw entry bytes can be
        // reclaimed.
        System.gc();
        return image;
    }

    // Entry size is the distance between the requested offset and the next one in the table.
    private static byte[] readEntry(String resource, int index)
    {
        byte[] data = null;
        try
        {
            int end = 0;
            int begin = 0;
            InputStream stream = MIDPHelper.b(resource.getClass(), resource);
            stream.read(buffer);
            int count = readInt(buffer, 0, 4);
            // Example: with offsets 100 and 180 at entries 2 and 3, index 2 gives begin 100 and
            // end 80, so 80 bytes are read starting 100 bytes past the end of the table.
            for (int i = 0; i < count; i++)
            {
                stream.read(buffer);
                if (i == index)
                {
                    begin = readInt(buffer, 0, 4);
                }
                else if (i == index + 1)
                {
                    end = readInt(buffer, 0, 4);
                    end -= begin;
                }
            }
            stream.skip(begin);
            data = new byte[end];
            stream.read(data);
            stream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return data;
    }

    // Reads a little-endian 32-bit value from the first four bytes.
    private static int readInt(byte[] bytes, int offset, int length)
    {
        int value = 0;
        for (int i = 3; i >= 0; i--)
        {
            value <<= 8;
            value = (i == 3) ? (bytes[3] | 0) : (value | (bytes[i] & 0xff));
        }
        return value;
    }
}
