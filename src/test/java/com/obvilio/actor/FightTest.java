/*
 * Fights level 17's bosses inside one running game shared by every test. The class starts the game
 * with sound off, waits for play and equips the combo card, and play is awaited again before each
 * test. Each test saves, moves the hero by setting posX, starts the boss's talk and drives the
 * fight through fields and calls. loadSave then loses the fight on purpose, so the save puts the
 * level back for the next test.
 */
package com.obvilio.actor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.RunningGame;

/**
 * Level 17's bosses fought in a running game of their own: a boss that GamePlayTest's fight walks
 * past is recorded gone. Each fight starts from a save and loads it back at its end.
 */
public class FightTest
{
    private static final String STAGE = "com.obvilio.actor.StageManager";
    /**
     * One game for the class, started in start and stopped in stop.
     */
    private static RunningGame game;

    @BeforeClass
    public static void start() throws Exception {
        // -7 turns sound off at the splash.
        game = RunningGame.start(null, -7);
        // The intro's combo card equipped, so the fire key attacks.
        game.awaitPlay();
        game.equipComboCard();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Before
    public void play() throws Exception {
        game.awaitPlay();
    }

    /**
     * The boss in that map slot, once the hero, placed at x and walking with the arrow key, has
     * come to its talk and the talk has started the fight.
     */
    private static Object talkTo(final int slot, final int x, final int key) throws Exception {
        final Object[] sprites = (Object[]) game.get(STAGE, "sprites");
        // Saved first, so the loadSave at the test's end comes back to this point.
        game.call(game.scene, "save");
        // Positions are held shifted left by 10, so x 1150 is stored as 1177600; scrollX is
        // shifted back the same way.
        game.set(game.hero(), "posX", x << 10);
        // Waits until the view has scrolled past x - 200 and the boss's slot is filled.
        RunningGame.await("the view there", () -> game.getInt(game.view, "scrollX") >> 10 > x - 200 && sprites[slot] != null);
        // The arrow key is pressed until an event starts, which is the talk.
        game.press(key, "the talk", () -> game.getInt(STAGE, "eventCode") != 0);
        game.awaitPlay();
        return sprites[slot];
    }

    /** The hero kept alive while the fight goes on. */
    private static void heal() throws Exception {
        game.set(game.hero(), "hitPoints", game.getInt(game.hero(), "maxHitPoints"));
    }

    @Test
    public void theLaunchStageStaggersWhenTheHerosBlowDragsItAndFightsOn() throws Exception {
        // Sprite 13, a LaunchStage at x 1040, walked back to from the right.
        final Object boss = talkTo(13, 1150, -3);
        // The boss must be in subState 0 or 1 and at rest before the stagger is started.
        RunningGame.await("the boss walking", () -> game.getInt(boss, "subState") <= 1 && (Boolean) game.get(boss, "atRest"));
        // As the hero's blow drags a standing target (Hero.updatePull): frame 8's stagger, then its shot (frame 2).
        game.call(boss, "beginAttack");
        // The hero is healed on every poll, since the boss goes on fighting while the stagger
        // runs.
        RunningGame.await("the stagger's end", () -> {
            heal();
            return game.getInt(boss, "subState") == 2;
        });
        game.loadSave();
    }

    @Test
    public void aBossStruckAtItsSideTalksOnceAndTheHeroWalksOnPastItsPlace() throws Exception {
        // Sprite 13, a LaunchStage at x 1040, and the hero come beside it (x 1025) with the fire
        // key, which also talks to a waiting boss: its talk runs once, it is beaten, and walking
        // on east does not run the talk again on a boss that is gone.
        final Object[] sprites = (Object[]) game.get(STAGE, "sprites");
        game.call(game.scene, "save");
        game.set(game.hero(), "posX", 990 << 10);
        // The view must lie between 790 and 990 with slot 13 filled, so the boss is loaded while
        // the hero is still short of it.
        RunningGame.await("the view there", () -> game.getInt(game.view, "scrollX") >> 10 > 790 && game.getInt(game.view, "scrollX") >> 10 < 990 && sprites[13] != null);
        final Object boss = sprites[13];
        game.set(game.hero(), "posX", 1025 << 10);
        game.press(-5, "the talk", () -> game.getInt(STAGE, "eventCode") != 0);
        game.awaitPlay();
        // One hit point and an attack with all-zero arguments beat the boss. It counts as gone
        // once its slot holds another object or null.
        game.set(boss, "hitPoints", 1);
        game.call(boss, "attack", 0, 0, 0, 0);
        RunningGame.await("the boss beaten", () -> sprites[13] != boss);
        // Walking right past 1120 crosses the talk's place; awaitPlay then clears any event that
        // started.
        game.press(-4, "the hero past the talk's place", () -> game.getInt(game.hero(), "posX") >> 10 > 1120);
        game.awaitPlay();
        game.loadSave();
    }

    @Test
    public void aMinionOfTheChaseSpriteDiesAfterItIsBeaten() throws Exception {
        // Sprite 12, a ChaseSprite at x 760. Below 1500 health its second phase opens with a
        // burst of three type 35 minions linked to it; below 0 it leaves.
        final Object boss = talkTo(12, 700, -4);
        final Object[] sprites = (Object[]) game.get(STAGE, "sprites");
        // 1400 is under the 1500 that opens the second phase.
        game.set(boss, "hitPoints", 1400);
        final Object[] minion = new Object[1];
        RunningGame.await("the burst", () -> {
            heal();
            for (final Object sprite : sprites) {
                // A live MonsterSprite with spawnType 2 counts as a minion; the last one found in
                // the array is kept.
                if (sprite != null && sprite.getClass().getSimpleName().equals("MonsterSprite") && game.getInt(sprite, "spawnType") == 2 && game.getInt(sprite, "hitPoints") > 0) {
                    minion[0] = sprite;
                }
            }
            return minion[0] != null;
        });
        // Health of -1 ends the boss while the minion lives on.
        game.set(boss, "hitPoints", -1);
        RunningGame.await("the boss gone", () -> sprites[12] != boss);
        // The minion, down to its last point of health, takes the hit that a blow of the hero's
        // combo hands on, and leaves.
        final Object hero = game.hero();
        RunningGame.await("the minion beaten", () -> {
            heal();
            // Only while the hero stands in state 0: fire is pressed until the hero reaches state
            // 8, the combo, and then the minion is set to 1 point and hit.
            if (game.getInt(minion[0], "hitPoints") > 0 && game.getInt(hero, "state") == 0) {
                game.press(-5, "the fire key's combo", () -> game.getInt(hero, "state") == 8);
                game.set(minion[0], "hitPoints", 1);
                game.call(minion[0], "attack", 0, 0, 0, 0);
            }
            // initialized going false marks the minion as gone.
            return !(Boolean) game.get(minion[0], "initialized");
        });
        game.loadSave();
    }
}
