package z.playw.brain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.ui.GameMath;

public class FullTestTest {
    @Test
    public void fullTestPlaysOnePuzzlePerPairThenTheChartAndSavesProgress() throws Exception {
        Game.toMainMenu();
        // Cheat mode: '3' in a puzzle ends it with ten right answers.
        Game.keys('9', '7', '1', '0', '3');
        // Play, then its first item: the full test.
        Game.keys(Game.FIRE, Game.FIRE);
        for (int pair = 0; pair < 4; pair++) {
            Game.waitFor("a puzzle of the test", () -> GameMath.menuState == 2);
            assertEquals(1, GameMath.playMode);
            // Each pair's first puzzle: levels 0, 2, 4, 6.
            assertEquals(pair * 2, GameMath.level);
            Game.closeBox();
            Game.waitFor("the puzzle's rounds", () -> GameMath.gameState >= 5);
            if (pair == 0) {
                // The test's pause menu has no Restart.
                Game.key(Game.RIGHT_SOFT);
                Game.waitFor("the pause menu", () -> GameMath.screenId == 10);
                Game.key(Game.FIRE);
                // Continue brings back the same puzzle, not the next one.
                Game.waitFor("the puzzle again", () -> GameMath.menuState == 2);
            }
            Game.key('3');
            Game.waitFor("the results", () -> GameMath.menuState == 3);
            // The results may show several boxes; close each until the state moves on.
            while (GameMath.menuState == 3) {
                if (Mid.canvas.activeScreen != null) {
                    Game.closeBox();
                }
                Game.sleep(50);
            }
        }
        Game.waitFor("the chart", () -> GameMath.menuState == 5 && GameMath.gameState >= 3);
        // A gold medal in each puzzle raised its difficulty and opened the pair's other puzzle.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, GameMath.testLevels);
        for (int pair = 0; pair < 4; pair++) {
            // Index 3 * puzzle for puzzles 1, 3, 5, 7: pair 0 checks 3, pair 3 checks 21.
            assertTrue(GameMath.unlocked[3 * (1 + pair * 2)]);
        }
        Game.key(Game.LEFT_SOFT);
        // With the online entry on, the offer to send the score: not now.
        Game.answer(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameMath.menuState == 1 && GameMath.screenId == 0);
        // One saved score per pair.
        assertArrayEquals(new short[]{200, 200, 200, 200}, GameMath.savedScores);

        // What a restart loads from the record store: the chart and the stats are kept.
        GameMath.savedScores = null;
        GameMath.testLevels = null;
        // loadSaveData is private, hence reflection; it runs on the live canvas.
        Method load = GameMath.class.getDeclaredMethod("loadSaveData");
        load.setAccessible(true);
        load.invoke(Mid.canvas);
        assertArrayEquals(new short[]{200, 200, 200, 200}, GameMath.savedScores);
        assertArrayEquals(new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, GameMath.testLevels);

        // Deleting the progress removes its store.
        Mid.deleteRecords(GameMath.recordName);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(GameMath.recordName));
    }
}
