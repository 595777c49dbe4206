/*
 * Checks SoundPlayer on the three-entry pack: each slot's stream starts at its own entry and runs
 * to the pack's end, and play at volume 0 leaves the player idle.
 */
package com.a.a.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;

import org.junit.Test;

public class SoundPlayerTest {

    // /res/pack.bin holds three entries: "AB", "CDE", "F".
    private static String readFrom(SoundPlayer player, int slot, int length) throws Exception {
        InputStream stream = player.openStream(slot);
        byte[] data = new byte[length];
        assertEquals(length, stream.read(data));
        stream.close();
        return new String(data, "US-ASCII");
    }

    @Test
    public void eachSlotStreamsItsOwnEntryToTheEnd() throws Exception {
        SoundPlayer player = SoundPlayer.create(0, "/res/pack.bin", 2);
        // Slot 0 reads all six bytes, because the stream is not cut at the end of entry "AB".
        assertEquals("ABCDEF", readFrom(player, 0, 6));
        assertEquals("CDEF", readFrom(player, 1, 4));
        assertEquals("F", readFrom(player, 2, 1));
        assertFalse(player.isPlaying());
    }

    @Test
    public void playIsIgnoredAtVolumeZero() {
        SoundPlayer player = SoundPlayer.create(0, "/res/pack.bin", 2);
        player.setVolume(0);
        // At volume 0 play is ignored, so no player is created.
        player.play(1, 1);
        assertFalse(player.isPlaying());
        // currentSlot is still -1, as no slot was ever played.
        assertEquals(-1, player.currentSlot);
    }
}
