package z.playw.brain;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import app.ui.GameMath;

/** Test helper: starts the MIDlet headless in this JVM and drives it with keys, as a player does. */
final class Game {
    /**
     * Device codes for arrows, fire and soft keys; digits are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        // The system class loader gives the MIDlet the same classes as the test, so GameMath's
        // statics can be read directly.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "z.playw.brain.Mid",
                "--propertiesjad", "brain.jad"});
        // The title counts as ready only once the font is loaded.
        waitFor("title", () -> GameMath.menuState == 4 && GameMath.gameState == 1 && GameMath.font != null);
    }

    /** Start, press a key on the title and close the welcome box: the main menu. */
    static void toMainMenu() {
        start();
        key('5');
        closeBox();
        waitFor("main menu", () -> GameMath.menuState == 1 && GameMath.screenId == 0 && Mid.canvas.activeScreen == null);
    }

    /** Selects the main menu's item at index, from wherever its cursor stands. */
    static void mainMenuItem(int index) {
        topOfMainMenu();
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static void topOfMainMenu() {
        waitFor("the main menu", () -> GameMath.menuState == 1 && GameMath.screenId == 0);
        // Seven presses reach item 0 from any of the items 0..6, as long as the cursor stops at
        // the top.
        for (int i = 0; i < 7; i++) {
            key(UP);
        }
    }

    static void closeBox() {
        answer(FIRE);
    }

    /** Answers the box on screen with a key: the first press may only finish its opening. */
    static void answer(int code) {
        GameMath canvas = Mid.canvas;
        waitFor("a box", () -> canvas.activeScreen != null);
        Object box = canvas.activeScreen;
        // Up to 20 tries 750 ms apart, about 15 s, since one press may only finish the opening.
        for (int i = 0; i < 20 && canvas.activeScreen == box; i++) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            sleep(750);
        }
        waitFor("the box closed", () -> canvas.activeScreen != box);
    }

    static void key(int code) {
        Mid.canvas.keyPressed(code);
        Mid.canvas.keyReleased(code);
        // Gives the game thread time to take the key before the next one.
        sleep(250);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails after 40 s.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unchecked, so lambdas can call sleep.
            throw new RuntimeException(e);
        }
    }
}
