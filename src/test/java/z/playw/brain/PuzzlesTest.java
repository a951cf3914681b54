package z.playw.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.AnimatedSprite;
import app.ui.GameMath;
import app.ui.ResourceLoader;

/** Each puzzle from Practice: a round answered right counts as correct, one answered wrong as wrong. */
public class PuzzlesTest {
    @BeforeClass
    public static void startWithEveryPuzzleOpen() {
        Game.toMainMenu();
        // The cheat code, then '7' in the menu, opens every puzzle and difficulty; the code again
        // turns cheat mode off, whose digits would end a round.
        Game.keys('9', '7', '1', '0', '3', '7', '9', '7', '1', '0', '3');
    }

    /** Main menu, Play, Practice, the puzzle's category, the puzzle, a difficulty. */
    static void startPractice(int level, int difficulty) {
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Categories hold two puzzles each: level 5 takes two DOWNs to category 2, then one more
        // DOWN for its second puzzle.
        for (int i = 0; i < level / 2; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        if (level % 2 == 1) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        for (int i = 0; i < difficulty; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitFor("the puzzle", () -> GameMath.menuState == 2);
        assertEquals(level, GameMath.level);
        // Closes the puzzle's opening box.
        Game.closeBox();
    }

    static void waitForInput() {
        Game.waitFor("a round's input", () -> GameMath.gameState == 6);
    }

    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            Game.key(c);
        }
    }

    static String twoDigits(int n) {
        // Each number is typed as two digits, so 7 goes in as "07".
        return (n < 10 ? "0" : "") + n;
    }

    /** The squares puzzle's own count of the walled squares on its board. */
    static int walledSquares() throws Exception {
        Method count = GameMath.class.getDeclaredMethod("countSquares");
        count.setAccessible(true);
        // countSquares is static, so it is invoked on null.
        return (Integer) count.invoke(null);
    }

    /** Pause, Quit, yes: back in the main menu. */
    static void quit() {
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> GameMath.screenId == 9);
        // Quit is the pause menu's third item; the box then asks for confirmation.
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.answer(Game.FIRE);
        Game.waitFor("the main menu", () -> GameMath.menuState == 1 && GameMath.screenId == 0);
    }

    interface Answer {
        void give(boolean right) throws Exception;
    }

    static void play(int level, int difficulty, Answer answer) throws Exception {
        startPractice(level, difficulty);
        waitForInput();
        answer.give(true);
        // The right round is checked before the next one starts, and the wait for a state other
        // than 8 keeps the second answer from landing on the first result.
        Game.waitFor("a right round", () -> GameMath.gameState == 8);
        assertEquals(1, GameMath.rightCount);
        assertEquals(0, GameMath.wrongCount);
        Game.waitFor("the next round", () -> GameMath.gameState != 8);
        waitForInput();
        answer.give(false);
        Game.waitFor("a wrong round", () -> GameMath.gameState == 8);
        assertEquals(1, GameMath.rightCount);
        assertEquals(1, GameMath.wrongCount);
        quit();
    }

    /** Moves the cursor held in board slots col and row to the cell, then picks it. */
    static void pick(int colSlot, int rowSlot, int col, int row) {
        // Only RIGHT and DOWN are pressed, so the cursor must wrap round to reach a lower column
        // or row.
        while (GameMath.boardData[colSlot] != col) {
            Game.key(Game.RIGHT);
        }
        while (GameMath.boardData[rowSlot] != row) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    @Test
    public void sortPicksTheCardsInAscendingOrder() throws Exception {
        play(0, 0, right -> {
            // Each card keeps its rank in ascending order at [1]; three cards in one row.
            for (int rank = right ? 0 : 1; rank < (right ? 3 : 2); rank++) {
                for (int card = 0; card < 3; card++) {
                    // Four values per card, with the rank at offset 1; three columns, so card 4
                    // would be column 1, row 1.
                    if (GameMath.boardData[card * 4 + 1] == rank) {
                        pick(39, 40, card % 3, card / 3);
                    }
                }
            }
        });
    }

    @Test
    public void romanNumeralIsTypedAsItsValue() throws Exception {
        play(1, 1, right -> {
            int value = GameMath.boardData[2];
            // value % 99 + 1 always differs from value and stays two digits: 42 gives 43, 99 gives
            // 1.
            type(twoDigits(right ? value : value % 99 + 1));
        });
    }

    @Test
    public void clocksTakeTheTimeThatPasses() throws Exception {
        play(2, 0, right -> {
            short[] b = GameMath.boardData;
            // Start b[1]:b[0] and target b[5]:b[4] in minutes on a 12-hour dial; +720 % 720 keeps
            // a target behind the start positive. Wrong adds an hour.
            int minutes = ((b[5] * 60 + b[4]) - (b[1] * 60 + b[0]) + 720) % 720 + (right ? 0 : 60);
            type(twoDigits(minutes / 60) + twoDigits(minutes % 60));
        });
    }

    /** At Normal: a clock that runs far, and one that goes round to a minute behind its start. */
    @Test
    public void clocksRunToATargetFarAheadOrBehindInTheSameHour() throws Exception {
        startPractice(2, 1);
        // Start hour and minute, then target: 0:00 to 7:45 is 465 minutes; 9:30 to 9:15 is (555 -
        // 570 + 720) % 720 = 705, 11:45.
        int[][] startAndTarget = {{0, 0, 7, 45}, {9, 30, 9, 15}};
        for (int round = 0; round < 2; round++) {
            waitForInput();
            int[] times = startAndTarget[round];
            short[] b = GameMath.boardData;
            // The round's clocks are overwritten before the answer, so the game checks these
            // times.
            b[1] = (short) times[0];
            b[0] = (short) times[1];
            b[5] = (short) times[2];
            b[4] = (short) times[3];
            int minutes = ((times[2] * 60 + times[3]) - (times[0] * 60 + times[1]) + 720) % 720;
            type(twoDigits(minutes / 60) + twoDigits(minutes % 60));
            Game.waitFor("the round's result", () -> GameMath.gameState == 8);
            assertEquals(round + 1, GameMath.rightCount);
        }
        quit();
    }

    @Test
    public void cashierTakesTheChange() throws Exception {
        play(3, 0, right -> {
            // Typed as the hundreds, then the rest: 375 goes in as "03" then "75".
            int change = GameMath.boardData[14] - GameMath.boardData[13] + (right ? 0 : 5);
            type(twoDigits(change / 100) + twoDigits(change % 100));
        });
    }

    @Test
    public void swingsArePickedWhereTheMarkerIs() throws Exception {
        play(4, 0, right -> {
            for (int cell = 0; cell < 12; cell++) {
                // Five values per cell, with the marker flag at offset 4; right picks the first
                // marked cell, wrong the first unmarked.
                if ((GameMath.boardData[cell * 5 + 4] == 1) == right) {
                    pick(60, 61, cell % 3, cell / 3);
                    return;
                }
            }
        });
    }

    @Test
    public void farmCountsTheAnimalsLeftInEachPen() throws Exception {
        play(5, 0, right -> {
            short[] b = GameMath.boardData;
            // Each count is typed as one digit, so it must be below 10.
            assertTrue(b[0] < 10 && b[1] < 10 && b[2] < 10);
            // Wrong changes the first pen only: 9 becomes 0.
            type("" + (right ? b[0] : (b[0] + 1) % 10) + b[1] + b[2]);
        });
    }

    /**
     * The farm's own rounds, stepped as the game steps them until it asks for the counts. Animals
     * come in for at most 20 s and the slowest takes under 36 s on its way, so a round ends within a
     * minute.
     */
    @Test
    public void farmRoundsEndWithinAMinuteWithACountThatIsOneDigit() throws Exception {
        // The puzzle is not started from the menu, so the farm sprite is put into slot 11 by hand.
        GameMath.sprites[11] = new AnimatedSprite(ResourceLoader.getInstance().loadData("farm.ajo"), 0);
        Method init = GameMath.class.getDeclaredMethod("initFarmPuzzle");
        Method step = GameMath.class.getDeclaredMethod("updateMovingItems");
        init.setAccessible(true);
        step.setAccessible(true);
        // Restored at the end, so the running game is left in the state it had.
        byte menuGameState = GameMath.gameState;
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            GameMath.difficulty = (byte) difficulty;
            // Rounds are random, so each difficulty gets 400 of them.
            for (int round = 0; round < 400; round++) {
                init.invoke(null);
                // The steps run in state 5; the loop ends when a step moves the round on.
                GameMath.gameState = 5;
                int steps = 0;
                while (GameMath.gameState == 5) {
                    step.invoke(null);
                    steps++;
                }
                // One step is taken as 80 ms: 750 steps would be a minute.
                assertTrue("difficulty " + difficulty + ": " + steps + " steps", steps * 80 < 60000);
                for (int pen = 0; pen < 3; pen++) {
                    int count = GameMath.boardData[pen];
                    assertTrue("difficulty " + difficulty + ", pen " + pen + ": " + count, count >= 0 && count <= 9);
                }
            }
        }
        GameMath.gameState = menuGameState;
    }

    /** A sprite draws its cells past 127; sprites on the class-wide cache share one buffer. */
    @Test
    public void spritesDrawEveryCellAndShareTheClassCache() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Version 1, narrow values, 129 cells of 1x1; one palette of blue and red, 1 run bit.
        out.write(new byte[]{1, 0, 0, (byte) 129});
        for (int cell = 0; cell < 129; cell++) {
            out.write(new byte[]{1, 1});
        }
        out.write(new byte[]{1, 2, 1, (byte) 0xF0, 0x0F, (byte) 0xFF, 0x00});
        out.writeInt(129);
        for (int cell = 0; cell < 129; cell++) {
            out.writeInt(cell);
        }
        // One run byte a cell: only cell 128 is red.
        for (int cell = 0; cell < 129; cell++) {
            out.writeByte(cell == 128 ? 1 : 0);
        }
        // One frame, cell 128 at 0,0; no timelines.
        out.write(new byte[]{0, 1, 0, 1, (byte) 128, 0, 0, 0, 0});
        byte[] data = bytes.toByteArray();
        Image image = Image.createImage(1, 1);
        new AnimatedSprite(data, 16, false).drawSequence(image.getGraphics(), 0, 0, 0, (byte) 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Opaque red: cell 128 was drawn, not read as -128.
        assertEquals(0xFFFF0000, pixel[0]);
        // assertSame checks for the very same object, not equal contents.
        assertSame(new AnimatedSprite(data, 16, true).cache, new AnimatedSprite(data, 16, true).cache);
    }

    @Test
    public void squaresCountEveryWalledSquare() throws Exception {
        // Wrong is one more than the puzzle's own count.
        play(6, 0, right -> type(twoDigits(walledSquares() + (right ? 0 : 1))));
    }

    @Test
    public void cubesCountTheStack() throws Exception {
        // The stack count is at [1]; wrong is one more.
        play(7, 0, right -> type(twoDigits(GameMath.boardData[1] + (right ? 0 : 1))));
    }
}
