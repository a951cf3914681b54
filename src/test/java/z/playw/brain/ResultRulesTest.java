/*
 * Calls GameMath's private result rules through reflection, with no game running. Each test first
 * writes the static GameMath fields the rule reads, since these are shared and keep their values
 * between tests.
 */
package z.playw.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import app.ui.GameMath;

/** The rules a puzzle's results rest on, with the game not running. */
public class ResultRulesTest {
    /**
     * Invokes a private static one-int method with a null receiver; the result comes back boxed.
     */
    private static Object call(String name, int argument) throws Exception {
        Method method = GameMath.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    @Test
    public void medalTierFollowsTheDifficultysThresholds() throws Exception {
        GameMath.difficulty = 1;
        int[][] scoreAndTier = {{401, 0}, {400, 0}, {399, 1}, {350, 1}, {349, 2}, {315, 2}, {314, -1}, {0, -1}};
        for (int[] pair : scoreAndTier) {
            // Casting to byte boxes the expected tier as a Byte, as the invoked result must be for
            // the two to be equal.
            assertEquals("score " + pair[0], (byte) pair[1], call("getMedalTier", pair[0]));
        }
    }

    @Test
    public void bestScoreIsReplacedByAHigherScoreOrAnEqualOneInLessTime() throws Exception {
        GameMath.level = 2;
        GameMath.bestScores = new short[16];
        GameMath.bestScores[4] = 300;
        GameMath.bestScores[5] = 40;
        GameMath.elapsedMs = 50000;
        assertFalse((Boolean) call("updateBestScore", 299));
        assertFalse((Boolean) call("updateBestScore", 300));
        assertTrue((Boolean) call("updateBestScore", 301));
        assertEquals(301, GameMath.bestScores[4]);
        // Level 2 uses slots 4 and 5, and the time is kept in whole seconds, so 50000 ms becomes
        // 50 and 49999 ms becomes 49.
        assertEquals(50, GameMath.bestScores[5]);
        GameMath.elapsedMs = 49999;
        assertTrue((Boolean) call("updateBestScore", 301));
        assertEquals(49, GameMath.bestScores[5]);
    }

    @Test
    public void timeBonusFallsFromFullToNoneOverThePuzzlesTimeRange() throws Exception {
        Method results = GameMath.class.getDeclaredMethod("computeResults");
        results.setAccessible(true);
        GameMath.level = 0;
        GameMath.difficulty = 0;
        // The sort puzzle at Easy: the full bonus until 95 s, none from 95 + 90 s on.
        int[][] elapsedAndPercent = {{60000, 100}, {140000, 50}, {414000, 0}};
        for (int[] pair : elapsedAndPercent) {
            GameMath.elapsedMs = pair[0];
            results.invoke(null);
            // boardData[0] holds the bonus percent: 140 s is 45 s into the 90 s range, so 50.
            assertEquals("elapsed " + pair[0], pair[1], GameMath.boardData[0]);
        }
    }
}
