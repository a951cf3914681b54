/*
 * Chooses Exit from the main menu and confirms it, then checks that menuState 8 is reached before
 * the MIDlet ends and clears its canvas.
 */
package z.playw.brain;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.ui.GameMath;

public class ExitTest {
    @Test
    public void exitAsksPlaysTheClosingAnimationAndEndsTheMidlet() {
        Game.toMainMenu();
        // Exit is the last item of the main menu.
        Game.mainMenuItem(6);
        Game.answer(Game.FIRE);
        Game.waitFor("the closing animation", () -> GameMath.menuState == 8);
        Game.waitFor("the MIDlet destroyed", () -> Mid.instance == null);
        assertNull(Mid.canvas);
        // The test needs at least 30 shrink frames.
        assertTrue(GameMath.shrinkFrames >= 30);
    }
}
