/*
 * Plays a packed MIDI resource one slot at a time through the MIDP media API. play frees any
 * previous player, builds a new Player from the stream that SoundPlayer.openStream positions for
 * the slot, applies the shared volume and loop count, then starts it and records the slot. stop
 * halts and frees that player and resets currentSlot to -1. setSource stores the path and the
 * packed flag that openStream reads.
 */
package com.a.a.audio;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends SoundPlayer
{
    /**
     * Starts with currentSlot at -1, which isPlaying and play treat as nothing loaded.
     */
    MidiPlayer(int slots)
    {
        slotCount = slots;
        currentSlot = -1;
        players = new Player[slots];
    }

    @Override
    public final void play(int slot, int loopCount)
    {
        // Ignored when volume is 0 or below, or while the current player is still started, so a
        // new request never cuts off a running sound.
        if (volume > 0 && !isPlaying())
        {
            // A finished player still held as current is closed and freed before a new one is
            // made.
            if (currentSlot >= 0)
            {
                stop();
            }
            try
            {
                players[slot] = Manager.createPlayer(openStream(slot), "audio/midi");
                // The player is realized and prefetched before getControl is called, because an
                // unrealized player does not hand out controls.
                players[slot].realize();
                players[slot].prefetch();
                VolumeControl control = (VolumeControl) players[slot].getControl("VolumeControl");
                if (control != null)
                {
                    control.setLevel(volume);
                }
                players[slot].setLoopCount(loopCount);
                players[slot].start();
                // Recorded only after start succeeds, so a failed attempt never becomes the
                // current slot.
                currentSlot = slot;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected final boolean setSource(String resource)
    {
        resourcePath = resource;
        packed = true;
        return true;
    }

    @Override
    public final void stop()
    {
        try
        {
            if (isPlaying())
            {
                players[currentSlot].stop();
                // Spins until the player leaves the STARTED state, so the deallocate below never
                // acts on a running player.
                while (players[currentSlot].getState() == Player.STARTED)
                {
                    System.out.println("wait..");
                }
            }
            // Also runs when playback already ended by itself, so a finished player is still freed
            // and its array entry cleared.
            if (currentSlot >= 0 && players[currentSlot] != null)
            {
                players[currentSlot].deallocate();
                players[currentSlot].close();
                players[currentSlot] = null;
            }
            currentSlot = -1;
        }
        catch (MediaException ex)
        {
            ex.printStackTrace();
        }
    }
}
