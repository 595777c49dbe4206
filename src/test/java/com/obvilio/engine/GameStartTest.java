/*
 * Drives the packaged MIDlet end to end in MicroEmulator through RunningGame, reading and setting
 * the game's fields by class name and pressing key codes until a condition holds. The first run
 * starts with no stores, plays into the first level, saves and quits from the menu. The second run
 * gets the first run's stores, so its start finds the save and continues it.
 */
package com.obvilio.engine;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.obvilio.RunningGame;

public class GameStartTest
{
    private static final String SCREEN = "com.obvilio.actor.GameScreen";
    private static final String HERO = "com.obvilio.actor.Hero";

    /**
     * The MIDlet in MicroEmulator: the splash asks about sound, the load steps run, a new game
     * starts on the first level; it is saved, quit from the menu, and continued on the next start.
     */
    @Test
    public void startsANewGameThenContinuesTheSavedOneOnTheNextStart() throws Exception {
        final RunningGame first = RunningGame.start(null, -6);
        // The key passed to start answers the splash's sound question: -6 here leaves sound on,
        // and -7 on the second start turns it off.
        assertTrue((Boolean) first.get(SCREEN, "soundOn"));
        RunningGame.await("the load steps", () -> first.state() != 0);
        assertEquals(31, first.getInt(first.scene, "loadCount"));
        assertNotNull(first.get(first.scene, "dropTable"));
        assertEquals(2, first.state());
        assertEquals(17, first.getInt(SCREEN, "currentLevel"));
        // The level opens with its music (slot 0), not the splash's jingle (slot 1), and the elder's talk.
        final Object music = first.get("com.a.a.splash.SplashScreen", "soundPlayer");
        RunningGame.await("the elder's talk", () -> first.state() == 5 && first.getInt("com.obvilio.actor.StageManager", "eventCode") == 4);
        // currentSlot is read on the object in the splash's static soundPlayer field; 0 is the
        // level's music and -1 is nothing playing.
        assertEquals(0, first.getInt(music, "currentSlot"));
        // Paused in the talk, the music stops; it is back when the MIDlet goes on.
        first.call(first.midlet, "pauseApp");
        assertEquals(-1, first.getInt(music, "currentSlot"));
        first.call(first.midlet, "startApp");
        assertEquals(0, first.getInt(music, "currentSlot"));
        first.awaitPlay();
        assertEquals(0, first.getInt(HERO, "level"));
        // The hero stands at the map's left end: the camera stops at the edge.
        assertEquals(0, first.getInt(first.view, "scrollX"));

        first.set(HERO, "exp", 33);
        first.set(first.scene, "money", 120);
        first.call(first.scene, "askSave");
        // Paused at the save prompt, the music stops; it starts again with play.
        first.call(first.midlet, "pauseApp");
        assertEquals(-1, first.getInt(music, "currentSlot"));
        // Pressing -6 at the prompt saves and returns to state 5; the music then comes back on its
        // own, with no startApp call.
        first.press(-6, "the save", () -> first.state() == 5);
        RunningGame.await("the music again", () -> first.getInt(music, "currentSlot") == 0);
        first.press(-6, "the menu", () -> first.state() == 22);
        first.press(-1, "the cursor on quit", () -> first.getInt(first.scene, "cursor") == 6);
        first.press(-5, "quit", () -> MIDletBridge.getMIDletContext(first.midlet) == null);

        // first.stores carries the saved record stores into the new run; state 1 rather than 2
        // after loading shows that the start found the save.
        final RunningGame next = RunningGame.start(first.stores, -7);
        assertFalse((Boolean) next.get(SCREEN, "soundOn"));
        RunningGame.await("the load steps", () -> next.state() != 0);
        assertEquals(1, next.state());
        next.press(-6, "the saved game", () -> next.state() != 1);
        next.awaitPlay();
        assertEquals(17, next.getInt(SCREEN, "currentLevel"));
        assertEquals(33, next.getInt(HERO, "exp"));
        assertEquals(120, next.getInt(next.scene, "money"));
        next.stop();
    }
}
