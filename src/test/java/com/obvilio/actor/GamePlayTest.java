package com.obvilio.actor;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.RunningGame;

/** The jobs played through one running game: a new game on level 17, sound off at the splash. */
public class GamePlayTest
{
    private static final String SCREEN = "com.obvilio.actor.GameScreen";
    private static final String HERO = "com.obvilio.actor.Hero";
    private static final String STAGE = "com.obvilio.actor.StageManager";
    private static RunningGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = RunningGame.start(null, -7);
        // Cheat codes count only for 12 s from the first load step: 1 six times, typed while loading.
        RunningGame.await("loading", () -> game.getInt(game.scene, "loadCount") > 0);
        for (int i = 0; i < 6; i++) {
            game.call(game.view, "bA", 49);
            game.call(game.view, "bB", 49);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Before
    public void play() throws Exception {
        game.awaitPlay();
    }

    @Test
    public void theHerosDeathEndsTheGameAndTheSaveIsLoadedBack() throws Exception {
        final Object hero = game.hero();
        game.set(HERO, "exp", 40);
        game.call(game.scene, "save");
        game.set(HERO, "exp", 5);
        RunningGame.await("game over", () -> {
            if (game.getInt(game.hero(), "maxHealth") > 0) {
                game.call(hero, "attack", 100000, false);
            }
            return game.state() == 8;
        });
        assertTrue(game.getInt(hero, "maxHealth") <= 0);
        // Game over offers the saved game on the left soft key.
        game.press(-6, "the save loading", () -> game.state() != 8);
        game.awaitPlay();
        assertEquals(40, game.getInt(HERO, "exp"));
        assertEquals(17, game.getInt(SCREEN, "currentLevel"));
        assertEquals(game.getInt(game.hero(), "health"), game.getInt(game.hero(), "maxHealth"));
    }

    @Test
    public void keysMoveTheHeroAndTheCameraFollowsUpToTheMapsEdge() throws Exception {
        final Object hero = game.hero();
        final int x = game.getInt(hero, "posX");
        game.press(-4, "the hero walking right", () -> game.getInt(hero, "posX") > x);
        // Placed past the map's right end, the camera comes after it and stops at the edge.
        final Object map = game.get(game.get(game.scene, "sceneManager"), "canvas");
        final int edge = ((Integer) game.call(map, "getPixelWidth") - 321) << 10;
        game.set(hero, "posX", edge + (400 << 10));
        RunningGame.await("the camera at the right edge", () -> game.getInt(game.view, "scrollX") == edge);
    }

    /** The first live enemy of the fighter kind on the level (level 17 has two). */
    private static Object enemy() throws Exception {
        for (final Object sprite : (Object[]) game.get(STAGE, "sprites")) {
            if (sprite != null && sprite.getClass().getSimpleName().equals("MonsterSprite") && game.getInt(sprite, "maxHealth") > 0) {
                return sprite;
            }
        }
        throw new AssertionError("no enemy");
    }

    @Test
    public void anEnemyHitsTheHeroAndAHitLowersTheEnemysHealth() throws Exception {
        final Object enemy = enemy();
        final Object hero = game.hero();
        final int health = game.getInt(enemy, "maxHealth");
        game.set(hero, "posX", game.getInt(enemy, "posX") - (24 << 10));
        RunningGame.await("the enemy's hit", () -> game.getInt(hero, "maxHealth") < game.getInt(hero, "health"));
        game.set(hero, "maxHealth", game.getInt(hero, "health"));
        // The damage of a hit as MonsterSprite.attack deals it: the hero's attack key lands none
        // yet on a new game.
        game.call(enemy, "applyDamage", 100, 0);
        assertTrue(game.getInt(enemy, "maxHealth") < health);
    }

    @Test
    public void theCheatTypedOnTheDigitsRefillsAndGivesExpAndLevelUpPoints() throws Exception {
        assertEquals(1, game.getInt(game.scene, "helpFlagA"));
        final Object hero = game.hero();
        game.set(hero, "maxHealth", 1);
        final int level = game.getInt(HERO, "level");
        final int points = game.getInt(SCREEN, "difficulty");
        game.press(-2, "the exp given", () -> game.getInt(HERO, "level") > level);
        RunningGame.await("the levels", () -> game.getInt(HERO, "exp") < (Integer) game.call(HERO, "expNeeded"));
        final int levels = game.getInt(HERO, "level") - level;
        assertTrue(levels > 1);
        assertEquals(points + 3 * levels, game.getInt(SCREEN, "difficulty"));
        assertEquals(game.getInt(hero, "health"), game.getInt(hero, "maxHealth"));
    }

    @Test
    public void aTeleportChangesTheLevelThroughTheIris() throws Exception {
        for (final int level : new int[] { 16, 17 }) {
            final Object stage = game.get(game.scene, "sceneManager");
            game.set(SCREEN, "purchasedItem", level);
            game.call(game.scene, "applyPurchase");
            assertEquals(15, game.getInt(STAGE, "eventCode"));
            RunningGame.await("the new level", () -> game.get(game.scene, "sceneManager") != stage && game.state() == 5);
            game.awaitPlay();
            assertEquals(level, game.getInt(SCREEN, "currentLevel"));
        }
    }

    @Test
    public void theMenuTurnsTheSoundOnAndOffAndSetsItsVolumeAndPauseOpensIt() throws Exception {
        // Whether MIDI sounds depends on the host; what the game sets on its player does not.
        final Object music = game.get("com.a.a.splash.SplashScreen", "soundPlayer");
        assertFalse((Boolean) game.get(SCREEN, "soundOn"));
        game.press(-6, "the menu", () -> game.state() == 22);
        game.press(-1, "the cursor on quit", () -> game.getInt(game.scene, "cursor") == 6);
        game.press(-1, "the cursor on sound", () -> game.getInt(game.scene, "cursor") == 5);
        game.press(-5, "the sound on", () -> (Boolean) game.get(SCREEN, "soundOn"));
        game.press(-3, "the volume down", () -> game.getInt(SCREEN, "soundLevel") == 3);
        assertEquals(60, game.getInt(music, "volume"));
        game.press(-5, "the sound off", () -> !(Boolean) game.get(SCREEN, "soundOn"));
        assertFalse((Boolean) game.call(music, "isPlaying"));
        assertEquals(-1, game.getInt(music, "currentSlot"));
        game.press(-7, "play", () -> game.state() == 5);
        game.call(game.midlet, "pauseApp");
        assertEquals(22, game.state());
    }
}
