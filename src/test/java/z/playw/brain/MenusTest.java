/*
 * Starts the game once for all the tests in the class, which then share that single running game.
 * Each test therefore leaves it back in the main menu, and the cheat test turns cheat mode off
 * again, because the next test starts from whatever state is left.
 */
package z.playw.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.GameMath;

/** Pause, records, help and about, and the cheat code, from the main menu. */
public class MenusTest {
    @BeforeClass
    public static void start() {
        Game.toMainMenu();
    }

    /**
     * The pause menu is screen 9 while menuState is 1.
     */
    private static void pause() {
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> GameMath.menuState == 1 && GameMath.screenId == 9);
    }

    @Test
    public void pauseContinuesRestartsAndQuits() {
        Game.topOfMainMenu();
        // startPractice counts its key presses from the menu's first item, so the cursor is moved
        // to the top first.
        PuzzlesTest.startPractice(0, 0);
        PuzzlesTest.waitForInput();
        pause();
        Game.key(Game.FIRE);
        // Continue is the first item and returns the puzzle to gameState 6, where it waits for
        // input.
        Game.waitFor("the puzzle where it stood", () -> GameMath.menuState == 2 && GameMath.gameState == 6);
        // The game hidden pauses it too.
        Mid.instance.pauseApp();
        Game.waitFor("the pause menu", () -> GameMath.screenId == 9);
        // The second pause item is Restart.
        Game.keys(Game.DOWN, Game.FIRE);
        // Either the restarted puzzle at gameState 0 or its opening box ends the wait, since the
        // box may already be up.
        Game.waitFor("the puzzle started again", () -> GameMath.menuState == 2 && GameMath.gameState == 0
                || Mid.canvas.activeScreen != null);
        Game.closeBox();
        PuzzlesTest.waitForInput();
        // After the restart the round counts are zero again.
        assertEquals(0, GameMath.rightCount + GameMath.wrongCount);
        PuzzlesTest.quit();
    }

    @Test
    public void recordsShowMedalsChartAndBestScores() {
        Game.mainMenuItem(1);
        Game.waitFor("the records menu", () -> GameMath.screenId == 16);
        for (int item = 0; item < 3; item++) {
            Game.key(Game.FIRE);
            // The second records item opens view 5; the first and third open view 6.
            int view = item == 1 ? 5 : 6;
            Game.waitFor("records view " + item, () -> GameMath.menuState == view && GameMath.gameState >= 3);
            Game.sleep(500);
            Game.key(Game.RIGHT_SOFT);
            Game.waitFor("the records menu again", () -> GameMath.menuState == 1 && GameMath.screenId == 16);
            // DOWN moves the cursor onto the next records item for the next pass.
            Game.key(Game.DOWN);
        }
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameMath.screenId == 0);
    }

    @Test
    public void helpShowsInstructionsAndHelpTextAndAboutTheVersion() {
        Game.mainMenuItem(4);
        Game.waitFor("the help menu", () -> GameMath.screenId == 5);
        Game.key(Game.FIRE);
        Game.waitFor("the puzzles' instructions", () -> GameMath.screenId == 17);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor("an instruction", () -> Mid.canvas.activeScreen != null);
        // The second instruction's box must show labels[62].
        assertEquals(GameMath.labels[62], new String(Mid.canvas.activeScreen.text));
        Game.answer(Game.RIGHT_SOFT);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("the help menu", () -> GameMath.screenId == 5);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor("the help text", () -> Mid.canvas.activeScreen != null);
        assertEquals(GameMath.labels[36], new String(Mid.canvas.activeScreen.text));
        Game.answer(Game.RIGHT_SOFT);
        Game.key(Game.RIGHT_SOFT);
        // mainMenuItem goes back to the top of the menu first, and item 5 opens About.
        Game.mainMenuItem(5);
        Game.waitFor("about", () -> Mid.canvas.activeScreen != null);
        assertTrue(new String(Mid.canvas.activeScreen.text).contains("V.1.0.0"));
        Game.answer(Game.RIGHT_SOFT);
    }

    @Test
    public void cheatCodeTogglesCheatModeWhichOpensPuzzlesAndEndsRounds() {
        Game.mainMenuItem(0);
        Game.key(Game.RIGHT_SOFT);
        assertFalse(Mid.canvas.cheatMode);
        // The digits 9, 7, 1, 0, 3 toggle cheat mode, and the same code at the end turns it off
        // again.
        Game.keys('9', '7', '1', '0', '3');
        assertTrue(Mid.canvas.cheatMode);
        // While cheat mode is on, '7' opens every puzzle, so every entry of unlocked must be true.
        Game.key('7');
        for (boolean open : GameMath.unlocked) {
            assertTrue(open);
        }
        Game.topOfMainMenu();
        PuzzlesTest.startPractice(7, 2);
        PuzzlesTest.waitForInput();
        // In cheat mode '3' ends the round at once with ten right answers and gameState 8.
        Game.key('3');
        assertEquals(10, GameMath.rightCount);
        assertEquals(8, GameMath.gameState);
        Game.waitFor("the results", () -> GameMath.menuState == 3);
        ResultsTest.closeBoxesToMenu();
        Game.keys('9', '7', '1', '0', '3');
        assertFalse(Mid.canvas.cheatMode);
    }
}
