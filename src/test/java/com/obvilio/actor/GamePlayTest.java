/*
 * Plays one shared RunningGame through its menus, shop, teacher, combat, doors and level changes,
 * reading and writing the game's fields by name through the harness. The game starts once before
 * all tests and stops after them. Before each test, awaitPlay waits for normal play. JUnit does
 * not promise to run the tests in the order written, so each test puts back what it moves: the
 * hero's position and health, the shop and menu cursors, and the current level. Positions are
 * fixed point with 10 fraction bits, so pixel x is written x << 10 and scrollX >> 10 gives pixels.
 * Key codes: -1 to -4 are up, down, left and right, -5 is fire, and -6 and -7 are the soft keys.
 */
package com.obvilio.actor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.RunningGame;

/** The jobs played through one running game: a new game on level 17, sound off at the splash. */
public class GamePlayTest
{
    /**
     * These class names let the harness read static fields and call static methods by name.
     */
    private static final String SCREEN = "com.obvilio.actor.GameScreen";
    private static final String HERO = "com.obvilio.actor.Hero";
    private static final String STAGE = "com.obvilio.actor.StageManager";
    private static final String PANEL = "com.obvilio.actor.ItemShopScreen";
    private static final String ACTOR = "com.obvilio.actor.Actor";
    /**
     * All tests share this game; start sets it.
     */
    private static RunningGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = RunningGame.start(null, -7);
        // Cheat codes count only for 12 s from the first load step: 1 six times, typed while loading.
        RunningGame.await("loading", () -> game.getInt(game.scene, "loadCount") > 0);
        // Key 49 is the digit 1. Each one is sent down and then up, so the game sees six separate
        // presses; the cheat test checks the cheatRefill that they set.
        for (int i = 0; i < 6; i++) {
            game.key(49, true);
            game.key(49, false);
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
        // The save holds exp 40. Setting exp to 5 afterwards lets the reload show the saved value
        // rather than the live one.
        game.set(HERO, "exp", 40);
        game.call(game.scene, "save");
        game.set(HERO, "exp", 5);
        // Each poll strikes the hero again only while it still has health, until the state reaches
        // 8, game over.
        RunningGame.await("game over", () -> {
            if (game.getInt(game.hero(), "hitPoints") > 0) {
                game.call(hero, "attack", 100000, false);
            }
            return game.state() == 8;
        });
        assertTrue(game.getInt(hero, "hitPoints") <= 0);
        // Game over offers the saved game on the left soft key.
        game.press(-6, "the save loading", () -> game.state() != 8);
        game.awaitPlay();
        assertEquals(40, game.getInt(HERO, "exp"));
        assertEquals(17, game.getInt(SCREEN, "currentLevel"));
        // The reload also brings the hero back to full health.
        assertEquals(game.getInt(game.hero(), "maxHitPoints"), game.getInt(game.hero(), "hitPoints"));
    }

    @Test
    public void keysMoveTheHeroAndTheCameraFollowsUpToTheMapsEdge() throws Exception {
        final Object hero = game.hero();
        final int x = game.getInt(hero, "posX");
        game.press(-4, "the hero walking right", () -> game.getInt(hero, "posX") > x);
        // Placed past the map's right end, the camera comes after it and stops at the edge.
        final Object map = game.get(game.get(game.scene, "sceneManager"), "tileMap");
        // Converting to fixed point here lets the wait compare scrollX with the edge exactly.
        final int edge = ((Integer) game.call(map, "getPixelWidth") - 321) << 10;
        // The hero is 400 px past the edge, so the scroll can only stop there by clamping, not by
        // reaching the hero.
        game.set(hero, "posX", edge + (400 << 10));
        RunningGame.await("the camera at the right edge", () -> game.getInt(game.view, "scrollX") == edge);
    }

    /** The first live enemy of the fighter kind east of the village (level 17 has two there), which the view shows from x 500. */
    private static Object enemy() throws Exception {
        // Moving the hero to x 500 (512000 in fixed point) brings that area's enemies into the
        // stage's sprite array.
        game.set(game.hero(), "posX", 500 << 10);
        // A one-cell array carries the found sprite out of the lambda, which cannot assign to a
        // local.
        final Object[] enemy = new Object[1];
        RunningGame.await("an enemy", () -> {
            // sprites is a static array on StageManager. Empty cells are null, and monsters with
            // no health left are skipped.
            for (final Object sprite : (Object[]) game.get(STAGE, "sprites")) {
                if (sprite != null && sprite.getClass().getSimpleName().equals("MonsterSprite") && game.getInt(sprite, "hitPoints") > 0) {
                    enemy[0] = sprite;
                    return true;
                }
            }
            return false;
        });
        return enemy[0];
    }

    @Test
    public void anEnemyHitsTheHero() throws Exception {
        final Object enemy = enemy();
        final Object hero = game.hero();
        game.set(hero, "hitPoints", game.getInt(hero, "maxHitPoints"));
        // 24 px to the enemy's left is within its reach.
        game.set(hero, "posX", game.getInt(enemy, "posX") - (24 << 10));
        RunningGame.await("the enemy's hit", () -> game.getInt(hero, "hitPoints") < game.getInt(hero, "maxHitPoints"));
        // The hero gets full health again so that later tests do not start hurt.
        game.set(hero, "hitPoints", game.getInt(hero, "maxHitPoints"));
    }

    @Test
    public void theMenuEquipsTheComboCardAndTheFireKeyHitsAnEnemyWhoseDeathGivesExp() throws Exception {
        game.equipComboCard();
        game.awaitPlay();
        final Object hero = game.hero();
        final int x = game.getInt(hero, "posX");
        final Object enemy = enemy();
        final int health = game.getInt(enemy, "hitPoints");
        final int exp = game.getInt(HERO, "exp");
        final int level = game.getInt(HERO, "level");
        RunningGame.await("the enemy hit and killed", () -> {
            // Every poll puts the hero back beside the enemy and refills its health, since the
            // enemy moves and fights back.
            game.set(hero, "posX", game.getInt(enemy, "posX") - (24 << 10));
            game.set(hero, "hitPoints", game.getInt(hero, "maxHitPoints"));
            // Once a blow lands, cutting the enemy's health to 1 lets the next blow kill it,
            // whatever the damage numbers are.
            if (game.getInt(enemy, "hitPoints") < health) {
                game.set(enemy, "hitPoints", Math.min(1, game.getInt(enemy, "hitPoints")));
            }
            game.press(-5, "the fire key's combo", () -> game.getInt(hero, "state") == 8);
            return game.getInt(HERO, "exp") > exp || game.getInt(HERO, "level") > level;
        });
        assertEquals(0, game.getInt(enemy, "hitPoints"));
        // The combo ended and the hero back where it stood, out of the enemies' reach.
        RunningGame.await("the combo's end", () -> game.getInt(hero, "state") == 0);
        // The hero goes back to the x the test found it at, so later tests do not begin beside the
        // enemy.
        game.set(hero, "posX", x);
    }

    @Test
    public void aBossTalksOnTheWayHoldsTheViewUntilItIsBeatenAndStaysBeaten() throws Exception {
        // Level 17's sprite 14, a RunLevel at x 1320: walking up to it opens its talk, the talk's
        // script starts the fight, and the view holds on it.
        final Object hero = game.hero();
        // The static array is read once; its cell 14 is watched for the boss to leave.
        final Object[] sprites = (Object[]) game.get(STAGE, "sprites");
        game.set(hero, "posX", 1250 << 10);
        // The view has come to the hero from where the earlier tests left it.
        RunningGame.await("the view there", () -> game.getInt(game.view, "scrollX") >> 10 > 1000 && game.getInt(game.view, "scrollX") >> 10 < 1250 && sprites[14] != null);
        final Object boss = sprites[14];
        // Walking right runs into the boss; a nonzero eventCode is its talk.
        game.press(-4, "the talk", () -> game.getInt(STAGE, "eventCode") != 0);
        game.awaitPlay();
        assertTrue((Boolean) game.get(game.view, "moving"));
        // Its last point of health taken by the hit that a blow of the hero's combo hands on.
        RunningGame.await("the boss beaten", () -> {
            game.set(hero, "hitPoints", game.getInt(hero, "maxHitPoints"));
            // A combo starts only while the hero is idle, so only one runs at a time.
            if (game.getInt(boss, "hitPoints") > 0 && game.getInt(hero, "state") == 0) {
                game.press(-5, "the fire key's combo", () -> game.getInt(hero, "state") == 8);
                game.set(boss, "hitPoints", 1);
                game.call(boss, "attack", 0, 0, 0, 0);
            }
            // A cell that is cleared or holds another sprite shows that the boss is gone.
            return sprites[14] != boss;
        });
        assertFalse((Boolean) game.get(game.view, "moving"));
        // Back in the village and on again, it is not loaded again.
        game.set(hero, "posX", 200 << 10);
        RunningGame.await("the village's view", () -> game.getInt(game.view, "scrollX") >> 10 < 300);
        game.set(hero, "posX", 1250 << 10);
        RunningGame.await("the view there again", () -> game.getInt(game.view, "scrollX") >> 10 > 1000);
        // The pause gives the stage time to load sprite 14, if it still would.
        Thread.sleep(500);
        assertNull(sprites[14]);
        // Past where it stood it is recorded gone, and so it stays in the save read back.
        game.set(hero, "posX", 1565 << 10);
        // The arguments -1, 17, 14 name level 17's sprite 14.
        RunningGame.await("the boss recorded", () -> (Boolean) game.call(game.scene, "hasRecord", -1, 17, 14));
        game.call(game.scene, "save");
        // The record has to survive being written into the save and read back.
        game.loadSave();
        assertTrue((Boolean) game.call(game.scene, "hasRecord", -1, 17, 14));
    }

    @Test
    public void theShopBuysAndSellsForMoneyAndAQuickSlotPotionHeals() throws Exception {
        final Object panel = game.get(game.scene, "itemPanel");
        final int[][] bag = (int[][]) game.get(panel, "inventory");
        // The item table's value is the purchase price; the asserts below expect a sale to pay a
        // tenth of it.
        final int value = (Integer) game.call(game.get(panel, "itemData"), "getSlotValue", 106);
        // The potions the hero has, a dropped one picked up included.
        final int potions = bag[0][0];
        // An exact sum of 1000 lets the asserts compute the money left after each step.
        game.set(game.scene, "money", 1000);
        openShop();
        // Fire steps through the dialogs: confirmSelection 1 is buy, dialog 18 the quantity,
        // dialog 11 the price.
        game.press(-5, "buying chosen", () -> game.getInt(panel, "confirmSelection") == 1);
        game.press(-5, "the quantity asked", () -> game.getInt(panel, "dialogId") == 18);
        game.press(-5, "the price asked", () -> game.getInt(panel, "dialogId") == 11);
        game.press(-5, "the potion bought", () -> game.getInt(game.scene, "money") < 1000);
        assertEquals(1000 - value, game.getInt(game.scene, "money"));
        assertEquals(potions + 1, bag[0][0]);
        game.press(-5, "the message closed", () -> !(Boolean) game.get(panel, "dialogOpen"));
        game.press(-7, "buy or sell", () -> game.getInt(panel, "dialogId") == 10);
        game.press(-2, "the cursor on sell", () -> game.getInt(panel, "buttonIndex") == 1);
        game.press(-5, "selling chosen", () -> game.getInt(panel, "confirmSelection") == 2);
        game.press(-5, "the quantity asked", () -> game.getInt(panel, "dialogId") == 8);
        game.press(-5, "the price asked", () -> game.getInt(panel, "dialogId") == 17);
        game.press(-5, "a potion sold", () -> bag[0][0] == potions);
        // With a value of 50, buying leaves 950 and selling one back adds 5, which gives 955.
        assertEquals(1000 - value + value / 10, game.getInt(game.scene, "money"));
        game.press(-5, "the message closed", () -> !(Boolean) game.get(panel, "dialogOpen"));
        game.press(-7, "buy or sell", () -> game.getInt(panel, "dialogId") == 10);
        // eventCode back at 0 shows that the shop is closed.
        game.press(-7, "the shop left", () -> game.getInt(STAGE, "eventCode") == 0);
        // The bag's "use" puts the potions in quick slot 0, which the * key drinks.
        game.call(panel, "loadItemRow", 0);
        final Object hero = game.hero();
        game.set(hero, "hitPoints", game.getInt(hero, "maxHitPoints") - 150);
        game.press(42, "the potion drunk", () -> bag[0][0] == potions - 1);
        // The hero was 150 below full and ends 50 below, so the potion healed 100.
        assertEquals(game.getInt(hero, "maxHitPoints") - 50, game.getInt(hero, "hitPoints"));
        // The quick slot's count follows the bag's count.
        assertEquals(potions - 1, ((int[][]) game.get(panel, "quickSlots"))[0][0]);
    }

    /** The shop as a level script's command 21 opens it (function 0), selling the healing potion (106). */
    private static void openShop() throws Exception {
        final Object stage = game.get(game.scene, "sceneManager");
        final Object script = game.make("com.obvilio.script.ScriptRunner", null, 0, game.get(stage, "dialogFactory"));
        // The argument string separates its fields with "%#%": the second field is item 106 and
        // the rest are 0.
        game.set(script, "commands", new Vector<>(Arrays.asList(game.make("com.obvilio.script.ScriptOp", 21, "0%#%106%#%0%#%0%#%0%#%0%#%0%#%0%#%0%#%0%#%0%#%0%#%0%#%"))));
        // Setting this runner as the stage's dialog is what opens the shop.
        game.set(stage, "dialog", script);
    }

    @Test
    public void theTeacherRaisesASkillForAPointAndGoldAndWithNoPointLeftChangesNothing() throws Exception {
        // Level 17's script entry 12: SLASH II (14) and MOON ARC II (15), a tier above SLASH (0) and MOON ARC (12).
        final Object panel = game.get(game.scene, "itemPanel");
        // One point and 1000 gold pay for one lesson, so the second attempt finds no point left.
        game.set(SCREEN, "skillPoints", 1);
        game.set(game.scene, "money", 1000);
        game.set(panel, "currentSlot", 0);
        game.call(game.get(game.scene, "sceneManager"), "openDialog", 12);
        game.press(-5, "the teacher's list", () -> game.getInt(STAGE, "eventCode") == 12);
        game.press(-5, "the cost asked", () -> game.getInt(panel, "dialogId") == 11);
        game.press(-5, "SLASH II learned", () -> game.getInt(SCREEN, "skillPoints") == 0);
        // The lesson cost 5 gold.
        assertEquals(995, game.getInt(game.scene, "money"));
        final int[] skills = (int[]) game.get(SCREEN, "learnedSkills");
        // The higher tier replaces the lower one: 14 is now in the list and 0 is gone.
        assertTrue(Arrays.stream(skills).anyMatch(s -> s == 14) && Arrays.stream(skills).noneMatch(s -> s == 0));
        // The first eight columns of every card lose skill 0 as well.
        assertTrue(Arrays.stream((int[][]) game.get(panel, "cardTable")).flatMapToInt(card -> Arrays.stream(card, 0, 8)).noneMatch(s -> s == 0));
        game.press(-5, "the message closed", () -> !(Boolean) game.get(panel, "dialogOpen"));
        game.press(-2, "the cursor on MOON ARC II", () -> game.getInt(panel, "currentSlot") == 1);
        // With no point left, fire only sets actionDone and then clears it; neither money nor
        // skills change.
        game.press(-5, "the cost asked", () -> game.getInt(panel, "actionDone") == 1);
        game.press(-5, "the confirm taken", () -> game.getInt(panel, "actionDone") == 0);
        assertEquals(995, game.getInt(game.scene, "money"));
        assertTrue(Arrays.stream(skills).anyMatch(s -> s == 12) && Arrays.stream(skills).noneMatch(s -> s == 15));
        game.press(-7, "the teacher left", () -> game.getInt(STAGE, "eventCode") == 0);
        // The cursor is set back so the next visit to the teacher starts on the first entry.
        game.set(panel, "currentSlot", 0);
    }

    @Test
    public void aSingleItemSellsForItsPriceAfterTwoOfAStack() throws Exception {
        // Two of the bag's iron ores (43) sold, then the one tiger blade (119) put in the bag.
        final Object panel = game.get(game.scene, "itemPanel");
        final int[][] bag = (int[][]) game.get(panel, "inventory");
        // addItem gives the bag a single item to sell beside the ore stack.
        game.call(panel, "addItem", 119);
        final int ore = (Integer) game.call(PANEL, "findRowById", 43);
        final int blade = (Integer) game.call(PANEL, "findRowById", 119);
        final int ores = bag[ore][0];
        final int value = (Integer) game.call(game.get(panel, "itemData"), "getSlotValue", 119);
        openShop();
        game.press(-2, "the cursor on sell", () -> game.getInt(panel, "buttonIndex") == 1);
        game.press(-5, "selling chosen", () -> game.getInt(panel, "confirmSelection") == 2);
        game.press(-4, "the cursor on the ores", () -> game.getInt(panel, "currentSlot") == ore);
        game.press(-5, "the quantity asked", () -> game.getInt(panel, "dialogId") == 8);
        // Up raises sellQuantity to 2.
        game.press(-1, "two ores", () -> game.getInt(panel, "sellQuantity") == 2);
        game.press(-5, "the price asked", () -> game.getInt(panel, "dialogId") == 17);
        game.press(-5, "two ores sold", () -> bag[ore][0] == ores - 2);
        game.press(-5, "the message closed", () -> !(Boolean) game.get(panel, "dialogOpen"));
        final int score = game.getInt(game.scene, "money");
        game.press(-4, "the cursor on the blade", () -> game.getInt(panel, "currentSlot") == blade);
        // A single item goes straight to the price dialog 17 and skips the quantity dialog 8.
        game.press(-5, "the price asked", () -> game.getInt(panel, "dialogId") == 17);
        game.press(-5, "the blade sold", () -> bag[blade][0] == 0);
        // A value of 300, for instance, would add 30.
        assertEquals(score + value / 10, game.getInt(game.scene, "money"));
        game.press(-5, "the message closed", () -> !(Boolean) game.get(panel, "dialogOpen"));
        // The shop's cursors back where the buying test finds them.
        game.press(-3, "the cursor back on the first cell", () -> game.getInt(panel, "currentSlot") == 0);
        game.press(-7, "buy or sell", () -> game.getInt(panel, "dialogId") == 10);
        game.press(-1, "the cursor back on buy", () -> game.getInt(panel, "buttonIndex") == 0);
        game.press(-7, "the shop left", () -> game.getInt(STAGE, "eventCode") == 0);
    }

    @Test
    public void theBagOpenedAgainShowsTheFirstCellsTextAndLetsGo() throws Exception {
        // Menu, bag (the menu's first entry), closed with the cursor on the first cell, twice.
        final Object panel = game.get(game.scene, "itemPanel");
        for (int i = 0; i < 2; i++) {
            // State 22 is the menu and 23 the bag.
            game.press(-6, "the menu", () -> game.state() == 22);
            if (game.getInt(game.scene, "cursor") != 0) {
                game.press(-1, "the cursor on the bag", () -> game.getInt(game.scene, "cursor") == 0);
            }
            game.press(-5, "the bag", () -> game.state() == 23);
            // A non-null wrappedLines shows the first cell's text laid out.
            RunningGame.await("the first cell's text", () -> game.get(panel, "wrappedLines") != null);
            game.press(-7, "the bag closed", () -> game.state() == 22);
            // The second pass is the one that checks reopening the bag.
            game.press(-7, "play", () -> game.state() == 5);
        }
    }

    @Test
    public void theCheatTypedOnTheDigitsRefillsAndGivesExpAndLevelUpPoints() throws Exception {
        // The six presses of 1 in start set this.
        assertEquals(1, game.getInt(game.scene, "cheatRefill"));
        final Object hero = game.hero();
        // Health at 1 makes the refill visible.
        game.set(hero, "hitPoints", 1);
        final int level = game.getInt(HERO, "level");
        final int points = game.getInt(SCREEN, "attributePoints");
        game.press(-2, "the exp given", () -> game.getInt(HERO, "level") > level);
        // exp below expNeeded means no level-up is still pending.
        RunningGame.await("the levels", () -> game.getInt(HERO, "exp") < (Integer) game.call(HERO, "expNeeded"));
        final int levels = game.getInt(HERO, "level") - level;
        assertTrue(levels > 1);
        // Each level adds 3 points: two levels, for example, add 6.
        assertEquals(points + 3 * levels, game.getInt(SCREEN, "attributePoints"));
        assertEquals(game.getInt(hero, "maxHitPoints"), game.getInt(hero, "hitPoints"));
    }

    @Test
    public void aTeleportChangesTheLevelThroughTheIris() throws Exception {
        // The loop ends on 17, so the game is left on the level it started on.
        for (final int level : new int[] { 16, 17 }) {
            final Object stage = game.get(game.scene, "sceneManager");
            game.set(SCREEN, "teleportLevel", level);
            game.call(game.scene, "applyPurchase");
            // eventCode is 15 at once, before the new level is loaded.
            assertEquals(15, game.getInt(STAGE, "eventCode"));
            // The change is complete when a new sceneManager replaces the old one and play
            // resumes.
            RunningGame.await("the new level", () -> game.get(game.scene, "sceneManager") != stage && game.state() == 5);
            game.awaitPlay();
            assertEquals(level, game.getInt(SCREEN, "currentLevel"));
            // The world map marks it visited.
            assertEquals(1, ((int[]) game.get(game.get(game.scene, "itemPanel"), "visitedMaps"))[level]);
        }
    }

    @Test
    public void upAtLevel17sEastDoorLeadsToLevel16AndUpAtItsDoorBack() throws Exception {
        // Each pair is a door's x in px and the level it leads to: x 1876 on level 17, then x 30
        // on level 16, ending back on 17.
        for (final int[] door : new int[][] { { 1876, 16 }, { 30, 17 } }) {
            game.set(game.hero(), "posX", door[0] << 10);
            game.press(-1, "the door to level " + door[1], () -> game.getInt(SCREEN, "currentLevel") == door[1]);
            game.awaitPlay();
        }
    }

    @Test
    public void theRightSoftKeyOpensTheWorldMapAndClosesItBackToPlay() throws Exception {
        game.press(-7, "the world map", () -> game.state() == 23);
        game.press(-7, "the map closed", () -> game.state() != 23);
        assertEquals(5, game.state());
    }

    @Test
    public void theMenuTurnsTheSoundOnAndOffAndSetsItsVolumeAndPauseOpensIt() throws Exception {
        // Whether MIDI sounds depends on the host; what the game sets on its player does not.
        final Object music = game.get("com.a.a.splash.SplashScreen", "soundPlayer");
        // Sound is still off from the splash.
        assertFalse((Boolean) game.get(SCREEN, "soundOn"));
        game.press(-6, "the menu", () -> game.state() == 22);
        // Up moves the cursor to quit (6) and then to sound (5).
        game.press(-1, "the cursor on quit", () -> game.getInt(game.scene, "cursor") == 6);
        game.press(-1, "the cursor on sound", () -> game.getInt(game.scene, "cursor") == 5);
        game.press(-5, "the sound on", () -> (Boolean) game.get(SCREEN, "soundOn"));
        // Left lowers soundLevel to 3, which sets the player's volume to 60.
        game.press(-3, "the volume down", () -> game.getInt(SCREEN, "soundLevel") == 3);
        assertEquals(60, game.getInt(music, "volume"));
        game.press(-5, "the sound off", () -> !(Boolean) game.get(SCREEN, "soundOn"));
        assertFalse((Boolean) game.call(music, "isPlaying"));
        assertEquals(-1, game.getInt(music, "currentSlot"));
        game.press(-7, "play", () -> game.state() == 5);
        // Pausing the MIDlet opens the menu, state 22.
        game.call(game.midlet, "pauseApp");
        assertEquals(22, game.state());
    }

    @Test
    public void downOnTheSkillsPagesLastCardLeavesTheCursorOnIt() throws Exception {
        final Object panel = game.get(game.scene, "itemPanel");
        final int[][] cards = (int[][]) game.get(panel, "cardTable");
        int last = 0;
        // -1 in column 8 marks an empty row, so last ends on the final filled row. Row 0 must be
        // filled.
        while (cards[last + 1][8] != -1) {
            last++;
        }
        game.press(-6, "the menu", () -> game.state() == 22);
        while (game.getInt(game.scene, "cursor") != 1) {
            final int cursor = game.getInt(game.scene, "cursor");
            // The cursor is moved down or up, whichever is toward entry 1, from wherever it
            // stands.
            game.press(cursor < 1 ? -2 : -1, "the cursor toward skills", () -> game.getInt(game.scene, "cursor") != cursor);
        }
        game.press(-5, "the skills page", () -> game.state() == 23);
        for (int row = 0; row <= last; row++) {
            final int r = row;
            game.press(-2, "row " + r, () -> game.getInt(panel, "activeRow") == r);
        }
        // Down again: the next row is empty, so the move is undone and the cursor stays on the row.
        game.press(-2, "the key taken", () -> game.getInt(game.view, "lastKey") == 0);
        assertEquals(last, game.getInt(panel, "activeRow"));
        // With last 5 and listOffset 2, for example, the cursor sits on visible row 3.
        assertEquals(last - game.getInt(panel, "listOffset"), game.getInt(panel, "listCursorRow"));
        game.press(-7, "the page closed", () -> game.state() != 23);
        game.awaitPlay();
    }

    @Test
    public void aHitIsTakenFromTheHerosHealthInFull() throws Exception {
        // 40 points less the agility of the hero's things, drained while the hero flinches.
        final Object hero = game.hero();
        // x 200 keeps the hero away from the enemies, so only the test's own hit lands.
        game.set(hero, "posX", 200 << 10);
        game.set(hero, "hitPoints", game.getInt(hero, "maxHitPoints"));
        final int health = game.getInt(hero, "hitPoints");
        // With a defense total of 12, for example, the hit takes 28.
        final int damage = 40 - (Integer) game.call(game.get(game.scene, "itemPanel"), "getDefenseTotal");
        RunningGame.await("the hit", () -> {
            // The test strikes only at full health, idle and with the cooldown over, so exactly
            // one hit lands.
            if (game.getInt(hero, "hitPoints") == health && game.getInt(hero, "state") == 0 && game.getInt(hero, "cooldown") <= 0) {
                game.call(hero, "attack", 40, false);
            }
            return game.getInt(hero, "hitPoints") < health;
        });
        RunningGame.await("the flinch's end", () -> game.getInt(hero, "state") == 0);
        // Once the flinch ends, the whole damage has been taken off.
        assertEquals(health - damage, game.getInt(hero, "hitPoints"));
    }

    @Test
    public void theFactorysPlainType9ActorIsNotBlocking() throws Exception {
        assertFalse((Boolean) game.call(ACTOR, "isBlockingType", game.call(ACTOR, "createSprite", 9, null)));
    }

    @Test
    public void aRiderWhoseHitboxReachesOverAPlatformsEdgeLandsOnIt() throws Exception {
        // The platform spans x 80 to 120 with its top at y 96; the rider stands at x 75, 10 px either side.
        final Object platform = game.call(ACTOR, "createSprite", 9, null);
        final Object rider = game.call(ACTOR, "createSprite", 9, null);
        // The platform spans x 100 - 20 = 80 to 120, and its top is at y 100 - 4 = 96.
        game.set(platform, "posX", 100 << 10);
        game.set(platform, "posY", 100 << 10);
        game.set(platform, "hitLeft", -20);
        game.set(platform, "hitRight", 20);
        game.set(platform, "hitTop", -4);
        game.set(rider, "posX", 75 << 10);
        game.set(rider, "posY", 96 << 10);
        game.set(rider, "hitLeft", -10);
        game.set(rider, "hitRight", 10);
        // The rider spans 65 to 85, overlapping the platform by 5 px, and its y of 96 is the
        // platform's top.
        assertTrue((Boolean) game.call(platform, "landOn", rider));
    }

    @Test
    public void aScriptSeesThatTheBagHoldsSomething() throws Exception {
        final Object scripts = game.get(game.get(game.scene, "sceneManager"), "dialogFactory");
        // The bag holds items from earlier play.
        assertFalse((Boolean) game.call(PANEL, "isInventoryEmpty"));
        // The script's query with this key and 1 answers 1 while the bag is not empty.
        assertEquals(1, game.call(scripts, "getValue", "\u80cc\u5305", 1));
    }
}
