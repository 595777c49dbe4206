/*
 * Checks that a game saved mid-play comes back through loadGame. The class uses the record stores
 * that TestResources.memoryStores sets up once. The test starts a new game and writes gear, quick
 * slots, combos, points, a finished task, a visited map, money and the level. It then saves,
 * builds a second screen the same way, and expects each value to load back.
 */
package com.obvilio.actor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.TestResources;
import com.obvilio.render.RecordData;

public class GameScreenTest
{
    @BeforeClass
    public static void memoryStores() {
        TestResources.memoryStores();
    }

    /** The game's tables on a screen without a canvas. */
    private static GameScreen screen() throws Exception {
        final GameScreen game = new GameScreen(null);
        game.itemPanel = new ItemShopScreen(game);
        // questData is the very table the panel owns, so task progress written through either
        // reference is the same data.
        game.questData = game.itemPanel.getDataTable();
        for (int step = 17; step <= 24; step++) {
            game.itemPanel.loadResource(step);
        }
        return game;
    }

    /** A save at the save point carries the worn gear, quick slots, combos, points and tasks. */
    @Test
    public void continuesTheSavedGame() throws Exception {
        GameScreen game = screen();
        // record is private, so reflection points it at the store opened under the name save
        // before newGame and save run.
        final java.lang.reflect.Field record = GameScreen.class.getDeclaredField("record");
        record.setAccessible(true);
        record.set(game, RecordData.open("save", 0));
        game.newGame();
        assertEquals(17, GameScreen.currentLevel);
        game.itemPanel.equipment[0][1] = 5;
        game.itemPanel.quickSlots[1][1] = 109;
        game.itemPanel.cardTable[2][0] = 4;
        game.itemPanel.strengthPoints = 9;
        game.itemPanel.slotCount = 3;
        // The elder hands out task 1: two kills, both made.
        game.questData.advanceSlot(0);
        game.questData.incrementProgress(0, 1);
        game.questData.incrementProgress(0, 1);
        game.itemPanel.visitedMaps[16] = 1;
        game.money = 77;
        GameScreen.currentLevel = 16;
        game.sceneManager = new StageManager();
        game.sceneManager.game = game;
        game.save();

        game = screen();
        game.loadGame();
        assertEquals(16, GameScreen.currentLevel);
        assertEquals(77, game.money);
        assertEquals(5, game.itemPanel.equipment[0][1]);
        assertEquals(109, game.itemPanel.quickSlots[1][1]);
        assertEquals(4, game.itemPanel.cardTable[2][0]);
        assertEquals(9, game.itemPanel.strengthPoints);
        assertEquals(3, game.itemPanel.slotCount);
        // getSlotTask is static on GameDataTable; slot 0 is expected to hold task 1, the one
        // advanceSlot(0) handed out.
        assertEquals(1, GameDataTable.getSlotTask(0));
        assertTrue(game.questData.isSlotDone(0));
        assertEquals(1, game.itemPanel.visitedMaps[16]);
        assertEquals(2, game.screenState);
    }
}
