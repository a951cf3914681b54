/*
 * Drives the running game's menus by key presses, waiting after each until GameMath.screenId
 * reaches the expected screen, and checks that backing out retraces the path taken.
 */
package z.playw.brain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.ui.GameMath;

public class StartTest {
    /**
     * FIRE opens the highlighted item, and the wait keeps the next key from reaching the old
     * screen.
     */
    private static void select(int screen) {
        Game.key(Game.FIRE);
        Game.waitFor("screen " + screen, () -> GameMath.screenId == screen);
    }

    /**
     * The right soft key goes back one screen.
     */
    private static void back(int screen) {
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("back on screen " + screen, () -> GameMath.screenId == screen);
    }

    @Test
    public void startsToTheMainMenuAndMenusGoBackToTheirSelection() {
        Game.toMainMenu();
        assertEquals("MAIN MENU", GameMath.labels[0]);
        assertEquals(7, GameMath.menuItems[0].length);
        select(7);
        Game.key(Game.DOWN);
        select(11);
        Game.key(Game.DOWN);
        select(13);
        select(8);
        assertEquals(2, GameMath.level);
        back(13);
        back(11);
        // The history restored the category's selection: the second one again.
        select(13);
        back(11);
        back(7);
        select(11);
        back(7);
        back(0);
        select(7);
    }
}
