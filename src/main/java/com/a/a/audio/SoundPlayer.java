/*
 * Shared base for slot-based players. Subclasses keep one Player per slot in players and mark the
 * active one with currentSlot (-1 when none), which isPlaying and setVolume read. create returns a
 * player for a resource path. A subclass's play gets slot data through openStream and applies the
 * stored volume, which starts at 80.
 */
package com.a.a.audio;

import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer
{
    protected Player[] players;
    protected int slotCount;
    protected int currentSlot;
    protected int volume = 80;
    protected boolean packed;
    protected String resourcePath;

    /**
     * Always returns a two-slot MidiPlayer with its source set; kind and slots do not affect the
     * result.
     */
    public static final SoundPlayer create(int kind, String resource, int slots)
    {
        MidiPlayer player = new MidiPlayer(2);
        player.setSource(resource);
        return player;
    }

    public abstract void play(int slot, int repeat);

    /**
     * Only the STARTED state returns true, so finished or closed players count as not playing.
     */
    public final boolean isPlaying()
    {
        return currentSlot >= 0
                && players[currentSlot] != null
                && players[currentSlot].getState() == Player.STARTED;
    }

    protected abstract boolean setSource(String resource);

    // Packed layout: entry count, then one 4-byte value per entry; the value of the requested entry is skipped over.
    protected final InputStream openStream(int index)
    {
        InputStream stream = null;
        try
        {
            if (packed)
            {
                int length = 0;
                byte[] buffer = new byte[4];
                stream = MIDPHelper.b(getClass(), resourcePath);
                stream.read(buffer);
                int count = readInt(buffer, 0, 4);
                // Every table entry is read even after a match, so the skip below counts from the
                // first byte after the table. An index at or past the count leaves length 0 and
                // skips nothing.
                for (int i = 0; i < count; i++)
                {
                    stream.read(buffer);
                    if (i == index)
                    {
                        length = readInt(buffer, 0, 4);
                    }
                }
                stream.skip(length);
            }
            else
            {
                stream = MIDPHelper.b(getClass(), "/res/" + null);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return stream;
    }

    // Reads a little-endian 32-bit value from the first four bytes.
    private static int readInt(byte[] bytes, int offset, int length)
    {
        int value = 0;
        for (int i = 3; i >= 0; i--)
        {
            value <<= 8;
            // The top byte is combined signed, so a set high bit gives a negative result; bytes
            // {0x10, 0, 0, 0} yield 16.
            value = (i == 3) ? (bytes[3] | 0) : (value | (bytes[i] & 0xff));
        }
        return value;
    }

    public abstract void stop();

    public final void setVolume(int level)
    {
        // Later play calls use the stored level; a started player also receives it at once.
        volume = level;
        if (isPlaying())
        {
            VolumeControl control = (VolumeControl) players[currentSlot].getControl("VolumeControl");
            if (control != null)
            {
                control.setLevel(volume);
            }
        }
    }
}
