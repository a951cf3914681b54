package z.playw.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.GameMath;

/** A puzzle played to its results: medal, best score, unlock. */
public class ResultsTest {
    /** Answers every box until the game is back in the menus. */
    static void closeBoxesToMenu() {
        // Boxes can open one after another, so it keeps polling until menuState is 1 and no box is
        // showing.
        while (GameMath.menuState != 1 || Mid.canvas.activeScreen != null) {
            if (Mid.canvas.activeScreen != null) {
                Game.closeBox();
            }
            Game.sleep(50);
        }
    }

    @Test
    public void tenRightRoundsEarnGoldTheBestScoreAndTheNextDifficulty() throws Exception {
        Game.toMainMenu();
        // The array holds three flags per puzzle, one per difficulty: 6 * 3 + 1 is puzzle 6 at the
        // second difficulty.
        assertFalse(GameMath.unlocked[6 * 3 + 1]);
        PuzzlesTest.startPractice(6, 0);
        for (int round = 1; round <= 10; round++) {
            PuzzlesTest.waitForInput();
            PuzzlesTest.type(PuzzlesTest.twoDigits(PuzzlesTest.walledSquares()));
            Game.waitFor("round " + round + " judged", () -> GameMath.gameState == 8);
            // Waiting for the game to leave state 8 keeps the next answer from being typed while
            // the last round is still being judged.
            Game.waitFor("the next round", () -> GameMath.gameState != 8);
        }
        Game.waitFor("the results", () -> GameMath.menuState == 3);
        assertEquals(10, GameMath.rightCount);
        closeBoxesToMenu();
        // Ten right at easy: 10 x 20 with the whole time bonus, a gold medal.
        assertEquals(200, GameMath.bestScores[6 * 2]);
        // There are three medal counts per puzzle, and tier 0 is the top tier in getMedalTier.
        assertEquals(1, GameMath.medalCounts[6 * 3]);
        assertTrue(GameMath.unlocked[6 * 3 + 1]);
        // The next difficulty now opens a puzzle rather than its locked message.
        PuzzlesTest.startPractice(6, 1);
        assertEquals(1, GameMath.difficulty);
    }
}
