/*
 * Runs a puzzle game on a 128×160 canvas: runGameLoop calls updateGame once per 80 ms of elapsed
 * time and repaints through render, and both dispatch on the shared menuState and gameState bytes.
 * Eight puzzle levels each have an init, a draw and a key-input method that share the static
 * boardData array, whose slots mean different things per level, and the answers strings that hold
 * typed digits. After ten answers computeResults feeds the medal, unlock and best-score rules,
 * which saveData writes in the fixed order loadSaveData reads. Menus, record lists and the online
 * ranking share one list layout and scrolling engine.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

// Main game canvas: shared game state and static tables, the field-clearing animation,
// the screen transitions, colour and angle helpers, random and time utilities,
// text formatters and the resource line loader.
public final class GameMath
extends Canvas {
    /**
     * Top-level mode that updateGame and render switch on: 0 splash and loading, 1 menu, 2 playing
     * a level, 3 scoring a finished game, 4 the logo screen, 5 the score chart, 6 local records, 7
     * online ranking, and 8 the closing shrink, after which the loop stops.
     */
    public static byte menuState = 0;
    /**
     * Sub-state within menuState. While playing, 0 loads the level, 1 runs the clearing animation,
     * 3 starts the next round, 4 plays the robot intro, 5 is a level's preview or motion phase, 6
     * waits for input, 7 and 9 resolve an answer, 8 shows a round result, 10 turns cards back, and
     * 11 and 12 show time-up and game-over.
     */
    public static byte gameState = 0;
    /**
     * Holds the gameState chosen by initChart while the chart's wipe runs in gameState 1;
     * updateGame puts it back once stepWipe reports that the wipe has finished.
     */
    public static byte wipeNextState = 0;
    /**
     * gameState restored when menu command 39 returns from the pause list to play.
     */
    public static byte pausedState = 0;
    /**
     * Index 0 to 7 of the current puzzle. It picks the init, draw and input methods and indexes
     * timeLimits, bestScores, unlocked, medalCounts and the level labels. Command 76 sets it to -1
     * so that nextTestPuzzle starts at the first pair of levels.
     */
    public static byte level = 0;
    /**
     * Difficulty 0 to 2. It scales card counts, digit counts and board sizes, and indexes
     * thresholds, baseBonus, penalties and timeLimits.
     */
    public static byte difficulty;
    /**
     * 1 while a test run chains puzzles through nextTestPuzzle and testLevels; menu command 77
     * sets 2; -1 until a mode is chosen.
     */
    public static short playMode = -1;
    /**
     * Four chart scores gathered during a test run, one per pair of levels at index level >> 1.
     */
    public static short[] testScores;
    /**
     * Four chart scores kept in the save record; initChart copies or averages new test results
     * into them.
     */
    public static short[] savedScores;
    /**
     * Set when the save record was built from defaults, so the first chart copies the test scores
     * instead of averaging them with zeros.
     */
    public static boolean defaultsUsed;
    /**
     * Current menu screen. It indexes menuItems for the entries and labels for the title, except
     * screen 3 (languages, taken from Mid) and screen 17 (level descriptions).
     */
    public static byte screenId = 0;
    /**
     * Tells advanceClear to rebuild clearCells before its next step; it is set again at each
     * change of pass.
     */
    public static boolean needsInit = true;
    /**
     * drawField paints only while this is set; it is cleared at each change of pass until
     * initField has rebuilt the cells.
     */
    public static boolean fieldReady = false;
    /**
     * Pass of the clearing animation: 0 while cells grow over the screen, 1 while they shrink to
     * reveal the puzzle; reaching 2 ends it.
     */
    public static byte clearPhase = 0;
    /**
     * 14 rows of 11 cells, 12 px each, stored row by row, plus one trailing flag byte. A value of
     * zero or less is a wait still to count down, and 1 to 12 is the cell's current size.
     */
    public static byte[] clearCells;
    /**
     * True in the growing pass and false in the shrinking one; it decides both the delay pattern
     * in initField and how drawField turns a value into a square.
     */
    public static boolean animatingIn = true;
    /**
     * Width in pixels of every wipe band; stepWipe moves it by 20 per call.
     */
    public static int wipeWidth = 0;
    /**
     * True when no wipe is running, so the next stepWipe restarts from width 0.
     */
    public static boolean wipeIdle = true;
    /**
     * True while the bands widen. drawWipe clears it once the width passes 128, and render then
     * paints the real screen beneath the narrowing bands.
     */
    public static boolean wipeCovering = true;
    /**
     * Set by drawWipe when the bands have narrowed below 0; the next stepWipe consumes it and
     * returns true.
     */
    public static boolean wipeDone = false;
    /**
     * Width of the black side borders in the closing shrink, grown by 2 px per painted frame.
     */
    public static int shrinkWidth = 0;
    /**
     * Height of the black top and bottom borders, grown together with shrinkWidth.
     */
    public static int shrinkHeight = 0;
    /**
     * Frames painted by drawShrink; isFadeDone ends the shrink at 30.
     */
    public static int shrinkFrames = 0;
    /**
     * Splash image, dropped by releaseSplash once the menu resources are loaded.
     */
    public static Image splashImage;
    /**
     * Top-left corner that centres the splash image, set by loadSplash from its measured size.
     */
    public static int splashX;
    public static int splashY;
    public static int splashHeight;
    public static int splashWidth;
    /**
     * Set when a cleared splash frame has been painted, which lets advanceLoading leave stage 2.
     */
    public static boolean splashCleared;
    /**
     * baseTime at which the current splash stage began; advanceLoading measures the 3000 ms
     * display from it.
     */
    public static long splashStageTime;
    /**
     * Splash sequence 0 to 3 shared by advanceLoading, drawSplash and skipSplash.
     */
    public static int splashStage;
    /**
     * Lines of lang.dat; the code refers to every text by its line index.
     */
    public static String[] labels;
    /**
     * Source of the key events that dispatchKeys drains on each update.
     */
    public static MultiTapKeypad keyInput;
    /**
     * Main font, loaded by loadMenuResources; the game loaders also place it in fonts[0].
     */
    public static BitmapFont font;
    /**
     * 22 image slots: 0 the background, 14 the menu image, 17 the logo, and 21 the background
     * again while a level is loaded.
     */
    public static Image[] images;
    /**
     * 15 sprite slots with fixed meanings per index, filled by the menu loaders and per level by
     * loadGameResources.
     */
    public static AnimatedSprite[] sprites;
    /**
     * Three font slots: 0 points at font during play and 1 holds the numeral font of level 1.
     */
    public static BitmapFont[] fonts;
    /**
     * requestRepaint calls made during the current load; drawLoadingBar fills loadProgress /
     * loadSteps of the bar.
     */
    public static int loadProgress;
    /**
     * Expected number of steps for the current load, the denominator of the bar.
     */
    public static int loadSteps;
    public static int loadedCount = 0;
    /**
     * While true, render draws only the loading bar and requestRepaint counts progress.
     */
    public static boolean loading;
    /**
     * Set to targetGame or targetMenu by each loader.
     */
    public static int loadTarget = 0;
    public static int targetGame = 0;
    public static int targetMenu;
    /**
     * Soft-key bits for drawSoftKeys; bit 4 also makes setScreen save the screen being left on the
     * history.
     */
    public static byte screenMode;
    /**
     * Label indices per screenId, filled in the static block; setScreen and popHistory copy one
     * row into itemLabels.
     */
    public static short[][] menuItems;
    /**
     * Per-level board state rebuilt by each init method. What each slot holds depends on the level
     * and is described where that level's init fills it; computeResults and initChart later reuse
     * the name for their own layouts.
     */
    public static short[] boardData;
    /**
     * Farm level items: five records of four ints, as laid out in the comment on
     * updateMovingItems.
     */
    public static int[] farmItems;
    /**
     * Cube level grid indexed [row][column][layer]; true means a cube is present.
     */
    public static boolean[][][] cubes;
    /**
     * Typed answers, with '_' for each digit not yet entered.
     */
    public static String[] answers;
    /**
     * Two entries per level: the best score at level * 2 and its time in seconds at level * 2 + 1.
     */
    public static short[] bestScores;
    /**
     * 24 flags at index level * 3 + difficulty. A level opens in the menu only when its
     * difficulty-0 flag is set.
     */
    public static boolean[] unlocked;
    /**
     * Medal counts at index level * 3 + tier, with tier 0 to 2.
     */
    public static short[] medalCounts;
    /**
     * Difficulty each level is played at in test runs, kept between 0 and 2.
     */
    public static byte[] testLevels;
    /**
     * Per-level trend in test runs: 1 after a second-tier medal, -1 after a score under 20 percent
     * of the maximum, 0 otherwise.
     */
    public static byte[] testTrend;
    /**
     * Tier indices into medalCounts and the medal messages; getMedalTier returns these same 0 to 2
     * values.
     */
    public static int TIER_GOLD;
    public static int TIER_SILVER;
    public static int TIER_BRONZE;
    /**
     * Name of the record that saveData writes and loadSaveData reads.
     */
    public static String recordName;
    /**
     * Points per right answer for each difficulty; ten of them make the maximum score.
     */
    public static final int[] baseBonus;
    /**
     * Points, negative, per wrong answer for each difficulty.
     */
    public static final int[] penalties;
    /**
     * Right and wrong answers so far; when they add up to ten the game is scored.
     */
    public static int rightCount;
    public static int wrongCount;
    /**
     * Play time in ms, advanced by 80 per update in the timed states and compared with timeLimits.
     */
    public static int elapsedMs;
    /**
     * Centre of the timer dial; whichever puzzle draw method ran last leaves its own value here.
     */
    public static int timerX;
    public static int timerY;
    /**
     * Result of the latest answer, compared with WIN_RESULT and LOSE_RESULT.
     */
    public static boolean lastResult;
    public static boolean WIN_RESULT;
    public static boolean LOSE_RESULT;
    /**
     * Gate for card selection: onCardKey clears it on a wrong pick and paintResultIcon sets it
     * again when it draws the loss icon.
     */
    public static boolean resultShown;
    /**
     * Two entries per level and difficulty: the main limit in ms and an extra period. Their sum is
     * the hard limit, and the score's time bonus shrinks over the extra period.
     */
    public static final int[] timeLimits;
    /**
     * Seeded with a fixed value, so the same sequence of calls produces the same puzzles on every
     * launch.
     */
    private static Random rng;
    /**
     * Game clock in ms, advanced by 80 per update; blinking and pulsing effects test it with a
     * modulus.
     */
    public static long baseTime;
    /**
     * runGameLoop runs while this is set; render paints a plain black screen when it is clear.
     */
    public static boolean busy;
    /**
     * Set when at least one update ran in the current loop pass, so a repaint is due.
     */
    public static boolean repaintNeeded;
    /**
     * Full real time measured by elapsedTick, without the per-call cap.
     */
    public static long totalElapsed;
    /**
     * Wall-clock time of the previous elapsedTick call.
     */
    public static long lastTick;
    /**
     * Real time not yet consumed by 80 ms updates.
     */
    public static int accumulator;
    /**
     * Milliseconds since the current phase began; each update adds 80 and state changes reset it
     * to 0.
     */
    public static int animationProgress;
    /**
     * Sine of each whole degree from 0 to 90, scaled so that 1024 means 1; callers shift their
     * products right by 10.
     */
    public static final long[] sineTable;
    /**
     * Lines of highscores.dat used for the online prompts and messages.
     */
    public static String[] onlineTexts;
    /**
     * Records read by readRanking for the online list.
     */
    public static Effect[] ranking;
    /**
     * Rank of the player's own entry, read from the ranking reply; paintRankingItem makes that
     * entry's separators blink.
     */
    public static int ownRank;
    /**
     * Three minimum scores per difficulty, for tiers 0, 1 and 2, in falling order.
     */
    public static final int[] thresholds;
    /**
     * Height of one records or ranking row; rowsHeight is that times the number of rows.
     */
    public static int rowHeight;
    public static int rowsHeight;
    /**
     * Wall bits of each square-level cell; each uses its own bit, so one short holds all four
     * walls.
     */
    public static int FLAG_TOP;
    public static int FLAG_LEFT;
    public static int FLAG_BOTTOM;
    public static int FLAG_RIGHT;
    /**
     * When set, render hands all painting to this screen.
     */
    public ReaderScreen activeScreen = null;
    /**
     * Label indices of the current menu's entries, in display order.
     */
    public short[] itemLabels;
    /**
     * Ten saved menu positions of 10 bytes each, written by pushHistory and read by popHistory.
     */
    public byte[] historyBuffer = new byte[100];
    /**
     * Index of the newest history entry, -1 when empty.
     */
    public int historyIndex = -1;
    /**
     * Menu list box as x, y, width and height.
     */
    public int[] listBounds = new int[4];
    /**
     * Cleared at the start of drawSplash and set at its end, so advanceLoading times only a splash
     * that has been painted.
     */
    public boolean splashPainted = false;
    /**
     * 8 when the content is taller than the box, leaving room for the scroll arrows above and
     * below; 0 otherwise.
     */
    private int arrowGap = 0;
    /**
     * 0 menu text, 1 medal table, 2 best scores, 3 online ranking; it selects the item painter and
     * the frame around the list.
     */
    private int listType;
    /**
     * Visible list box after arrows, section titles and whole-item fitting have been taken off.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Height of each item; the array length is the item count.
     */
    private int[] itemHeights;
    /**
     * Total height of all items and the gaps between them, from offsetOf.
     */
    private int contentHeight;
    private int itemGap;
    /**
     * Label indices shown above and below the box for items scrolled out of view; null for none.
     */
    private short[] sectionTitles;
    /**
     * 0 moves the selection one item per step; 1 scrolls the content 2 px per update with no
     * highlight.
     */
    private int scrollMode;
    /**
     * Held scroll direction: 0 down, 1 up, -1 none. repeatScroll repeats it until a key release
     * clears it.
     */
    private int scrollDirection = -1;
    /**
     * baseTime of the last scroll step, for the 400 ms repeat delay of step mode.
     */
    private long lastScrollTime;
    private boolean highlightSelected;
    /**
     * Index of the highlighted item.
     */
    private int selectedItem;
    /**
     * First and last items that are at least partly inside the box.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Screen y of the top of item 0; setupLayout computes it when given -1.
     */
    private int listTop = -1;
    /**
     * Position in cheatCode reached by the keys typed so far.
     */
    public int cheatIndex = 0;
    public boolean cheatMode = false;
    public char[] cheatCode = {'9', '7', '1', '0', '3'};

    /**
     * Advances the band wipe by one step and returns true once, on the call after drawWipe has
     * finished the cycle. The first call after an idle period restarts at width 0. Widths go 20,
     * 40 up to 140, where drawWipe turns them back, then down to -20, where it ends the wipe, so a
     * cycle needs a paint between steps to finish.
     */
    private static boolean stepWipe() {
        if (wipeDone) {
            wipeDone = false;
            return true;
        }
        if (wipeIdle) {
            wipeWidth = 0;
            wipeIdle = false;
            wipeCovering = true;
        }
        wipeWidth += wipeCovering ? 20 : -20;
        return wipeDone;
    }

    /**
     * Draws alternating 8-pixel bands, even ones from the left and odd ones from the right, each
     * wipeWidth wide. 22 bands cover 176 pixels, so the 160-pixel screen is always full.
     */
    private static void drawWipe(Graphics graphics) {
        // fromLeft alternates 1 and 0, so neighbouring bands come in from opposite sides.
        int fromLeft = 1;
        int bandY = 0;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(12279464);
        for (int i = 0; i < 22; ++i) {
            if (fromLeft != 0) {
                graphics.fillRect(0, bandY, wipeWidth, 8);
            } else {
                graphics.fillRect(128 - wipeWidth, bandY, wipeWidth, 8);
            }
            fromLeft = fromLeft == 0 ? 1 : 0;
            bandY += 8;
        }
        // The direction is decided after drawing, so the frame at 140 px is painted fully covered
        // before the bands turn back.
        if (wipeWidth > 128) {
            wipeCovering = false;
        } else if (wipeWidth < 0) {
            wipeWidth = 0;
            wipeDone = true;
            wipeIdle = true;
            wipeCovering = true;
        }
    }

    /**
     * Closes the screen with black borders that grow 2 px per painted frame from every side.
     * Frames, not updates, end it: at 30 frames the side borders are 60 px each, leaving an 8 px
     * column, and isFadeDone reports true.
     */
    private static void drawShrink(Graphics graphics) {
        shrinkWidth += 2;
        shrinkHeight += 2;
        ++shrinkFrames;
        graphics.setColor(0);
        graphics.fillRect(0, 0, shrinkWidth, 160);
        graphics.fillRect(128 - shrinkWidth, 0, shrinkWidth, 160);
        graphics.fillRect(shrinkWidth, 0, 128 - shrinkWidth, shrinkHeight);
        graphics.fillRect(shrinkWidth, 160 - shrinkHeight, 128 - shrinkWidth, shrinkHeight);
    }

    /**
     * Read by updateGame in menuState 8; once it is true, busy is cleared and the loop stops.
     */
    private static boolean isFadeDone() {
        if (shrinkFrames == 30) {
            return true;
        }
        return false;
    }

    static {
        splashStage = 0;
        keyInput = new MultiTapKeypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
        loadProgress = 0;
        loadSteps = 0;
        loading = false;
        // Keeps the menu load target one above the game target, so the two always differ whatever
        // targetGame holds.
        targetMenu = targetGame + 1;
        screenMode = 0;
        // Rows are indexed by screenId. Each value is a label index that onMenuCommand receives
        // when the entry is chosen; row 3 is the language list taken from Mid.
        menuItems = new short[][]{{17, 16, 19, 20, 21, 22, 23}, {25, 24}, {27, 28}, Mid.languageItems, {29, 30}, {33, 34}, {31, 32}, {76, 77}, {57, 58, 59}, {39, 104, 40}, {39, 40}, {12, 13, 14, 15}, {49, 50}, {51, 52}, {53, 54}, {55, 56}, {78, 89, 79}, {49, 50, 51, 52, 53, 54, 55, 56}};
        TIER_GOLD = 0;
        TIER_SILVER = 1;
        TIER_BRONZE = 2;
        recordName = "cm";
        // Example: eight right answers at difficulty 1 give 8 × 40 = 320 points before penalties
        // and time bonus.
        baseBonus = new int[]{20, 40, 80};
        penalties = new int[]{-15, -30, -50};
        WIN_RESULT = true;
        LOSE_RESULT = false;
        resultShown = true;
        // Stored as level pairs for difficulty 0, then 1, then 2, so a level's pair starts at
        // level * 2 + difficulty * 16.
        timeLimits = new int[]{95000, 90000, 55000, 50000, 135000, 130000, 180000, 175000, 165000, 160000, 235000, 230000, 65000, 60000, 50000, 45000, 120000, 115000, 70000, 65000, 205000, 200000, 260000, 255000, 175000, 170000, 270000, 265000, 90000, 85000, 50000, 45000, 160000, 155000, 110000, 105000, 280000, 275000, 320000, 315000, 190000, 185000, 290000, 285000, 120000, 115000, 60000, 55000};
        rng = new Random(5L);
        baseTime = 0L;
        busy = false;
        repaintNeeded = false;
        totalElapsed = 0L;
        accumulator = 0;
        animationProgress = 0;
        sineTable = new long[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
        // Grouped three per difficulty in falling order, read by getMedalTier as gold, silver and
        // bronze minimums.
        thresholds = new int[]{200, 175, 156, 400, 350, 315, 800, 725, 655};
        rowHeight = 0;
        rowsHeight = 0;
        // Each wall flag sits in its own bit, so tests with & and sets with |= never clash.
        FLAG_TOP = 1;
        FLAG_LEFT = 16;
        FLAG_BOTTOM = 256;
        FLAG_RIGHT = 4096;
    }

    // Converts hue (0-360), saturation and value (0-100) to a packed 0xRRGGBB colour.
    public static final int hsvToRgb(int hue, int saturation, int value) {
        // Components are worked out in percent, 0 to 100, and scaled to 0 to 255 only at the end.
        int[] rgb = new int[3];
        // With no saturation every hue gives the same grey, value * 255 / 100 in each channel.
        if (saturation == 0) {
            rgb[0] = value * 255 / 100;
            rgb[1] = value * 255 / 100;
            rgb[2] = value * 255 / 100;
        } else {
            // 360 is the same hue as 0; folding it keeps the sector in 0 to 5.
            if (hue == 360) {
                hue = 0;
            }
            // Example, hue 90: scaledHue is 150, sector 100 and fraction 50, so the colour lies
            // halfway through sector 1.
            int scaledHue = hue * 100 / 60;
            int sector = hue / 60 * 100;
            int fraction = scaledHue - sector;
            // low, falling and rising are v(1 - s), v(1 - s f) and v(1 - s(1 - f)) in percent. For
            // hue 90, saturation 100 and value 100 they are 0, 50 and 50, and sector 1 gives red
            // 127, green 255, blue 0.
            int low = value * (100 - saturation) / 100;
            int falling = (100 - saturation * fraction / 100) * value / 100;
            int rising = (100 - saturation * (100 - fraction) / 100) * value / 100;
            // A hue above 360 gives a sector of 6 or more, which matches no case and leaves black.
            switch (sector / 100) {
                case 0: {
                    rgb[0] = value * 255 / 100;
                    rgb[1] = rising * 255 / 100;
                    rgb[2] = low * 255 / 100;
                    break;
                }
                case 1: {
                    rgb[0] = falling * 255 / 100;
                    rgb[1] = value * 255 / 100;
                    rgb[2] = low * 255 / 100;
                    break;
                }
                case 2: {
                    rgb[0] = low * 255 / 100;
                    rgb[1] = value * 255 / 100;
                    rgb[2] = rising * 255 / 100;
                    break;
                }
                case 3: {
                    rgb[0] = low * 255 / 100;
                    rgb[1] = falling * 255 / 100;
                    rgb[2] = value * 255 / 100;
                    break;
                }
                case 4: {
                    rgb[0] = rising * 255 / 100;
                    rgb[1] = low * 255 / 100;
                    rgb[2] = value * 255 / 100;
                    break;
                }
                case 5: {
                    rgb[0] = value * 255 / 100;
                    rgb[1] = low * 255 / 100;
                    rgb[2] = falling * 255 / 100;
                    break;
                }
            }
        }
        // Red goes to bits 16 to 23, green to 8 to 15 and blue to 0 to 7.
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    /**
     * Components are not masked, so each must already be 0 to 255 or it spills into its neighbour.
     */
    public static final int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    /**
     * Cosine by the identity cos a = sin(a + 90), on the same 1024-scaled table.
     */
    private static long cosineLookup(int angle) {
        return GameMath.sineLookup(angle + 90);
    }

    /**
     * Bit 1 draws the left label. On the right only the first set bit of 2, 4 and 8 is drawn, in
     * that order of priority. All labels sit on the bottom line at y 156 in colour 0.
     */
    public static void drawSoftKeys(Graphics graphics, int keys) {
        GameMath.font.setColor(0);
        if ((keys & 1) == 1) {
            GameMath.font.drawAligned(graphics, labels[42], 2, 156, Graphics.LEFT | Graphics.VCENTER);
        }
        if ((keys & 2) == 2) {
            GameMath.font.drawAligned(graphics, labels[43], 126, 156, Graphics.RIGHT | Graphics.VCENTER);
        } else if ((keys & 4) == 4) {
            GameMath.font.drawAligned(graphics, labels[44], 126, 156, Graphics.RIGHT | Graphics.VCENTER);
        } else if ((keys & 8) == 8) {
            GameMath.font.drawAligned(graphics, labels[45], 126, 156, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /**
     * When menuState is 1 with gameState 1, or 5, the centred images[21] is used; otherwise
     * images[14] if loaded. The logo in images[17] is drawn over it except in menuStates 6 and 7.
     */
    public static void drawTopBar(Graphics graphics) {
        if (menuState == 1 && gameState == 1 || menuState == 5) {
            graphics.drawImage(images[21], 64, 0, Graphics.HCENTER | Graphics.TOP);
        } else if (images[14] != null) {
            graphics.drawImage(images[14], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (menuState != 7 && menuState != 6) {
            graphics.drawImage(images[17], 64, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * 30 degrees per hour with 3 o'clock at 0. Since y grows downward, hour 0 gives -90 and points
     * up, and hour 6 gives 90 and points down.
     */
    private static int hourToAngle(int hour) {
        return (hour - 3) * 180 / 6;
    }

    /**
     * 6 degrees per minute with minute 15 at 0; minute 0 gives -90 and points up.
     */
    private static int minuteToAngle(int minute) {
        return (minute - 15) * 180 / 30;
    }

    /**
     * Prices are in hundredths. Mode 0 gives whole amounts from 100 to 1000; mode 1 may add 50;
     * mode 2 may add 50 more and then 50, 20, 10 or 5, or nothing when the draw is 4. Example in
     * mode 2: 700 + 50 + 20 = 770, shown as "7,70". Any other mode gives 0.
     */
    private static short pickPrice(int mode) {
        int price = 0;
        switch (mode) {
            case 0: {
                price = randomRange(1, 10) * 100;
                break;
            }
            case 1: {
                price = randomRange(1, 10) * 100 + randomRange(0, 1) * 50;
                break;
            }
            case 2: {
                price = randomRange(1, 10) * 100 + randomRange(0, 1) * 50;
                int cents = 0;
                switch (randomRange(0, 4)) {
                    case 0: {
                        cents = 50;
                        break;
                    }
                    case 1: {
                        cents = 20;
                        break;
                    }
                    case 2: {
                        cents = 10;
                        break;
                    }
                    case 3: {
                        cents = 5;
                        break;
                    }
                }
                price += cents;
            }
        }
        return (short)price;
    }

    /**
     * "12.05" gives 1205. The string needs at least five characters. The separator at index 2 is
     * not checked, and non-digits throw NumberFormatException.
     */
    private static int parseAmount(String text) {
        return Integer.valueOf(text.substring(0, 2)) * 100 + Integer.valueOf(text.substring(3, 5));
    }

    private static int parseNumber(String text) {
        // Integer.valueOf accepts leading zeros, so "07" gives 7, but a remaining '_' throws
        // NumberFormatException, so callers parse only after every digit is typed.
        return Integer.valueOf(text);
    }

    private static int randomRange(int min, int max) {
        // Both bounds are inclusive: randomRange(1, 3) takes the remainder modulo 3, giving 0 to
        // 2, and adds 1.
        return (Math.abs(rng.nextInt()) % (max - min + 1) + min);
    }

    /**
     * Splits hundredths into whole and fractional parts joined by a comma, with two fraction
     * digits: 1205 gives "12,05" and 700 gives "7,00".
     */
    private static String formatScore(int hundredths) {
        int cents = hundredths % 100;
        return hundredths / 100 + "," + (cents < 10 ? "0" + cents : cents + "");
    }

    /**
     * Zero-pads both parts to two digits, so 125 gives "02:05"; 100 minutes or more simply print
     * three digits.
     */
    private static String formatTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return (minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
    }

    /**
     * Returns the real time since the previous call, capped at 160 ms. With the accumulator's
     * leftover below 80, the cap lets the loop run at most two 80 ms updates per pass after a
     * stall, while totalElapsed still receives the full amount.
     */
    public static long elapsedTick() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTick;
        lastTick = now;
        totalElapsed += elapsed;
        if (elapsed >= 160) {
            elapsed = 160;
        }
        return elapsed;
    }

    /**
     * Reads "HH?MM" as minutes, ignoring the character at index 2: "01:30" gives 90. A remaining
     * '_' throws.
     */
    private static int parseMinutes(String text) {
        return Integer.valueOf(text.substring(0, 2)) * 60 + Integer.valueOf(text.substring(3, 5));
    }

    /**
     * Concatenates count copies; a count of 0 or less gives "".
     */
    private static String repeatString(String text, int count) {
        String result = "";
        for (int i = 0; i < count; ++i) {
            result += text;
        }
        return result;
    }

    /**
     * Two hex digits per byte; a final odd digit is ignored, and values above 7f wrap to negative
     * bytes, so "ff" gives -1.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Linear search returning the index of the first match, or -1.
     */
    private static int indexOfValue(int[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != value) continue;
            return i;
        }
        return -1;
    }

    /**
     * Splits a resource into lines, strips "\r\n" or "\n", and turns each '^' into a newline so
     * one line can carry several lines of text. Bytes after the final newline form no line, so the
     * file must end with a newline to keep its last line. Any failure, such as a missing resource,
     * returns null.
     */
    private static String[] loadLines(String name) {
        String[] lines = null;
        try {
            byte[] data = ResourceLoader.getInstance().loadData(name);
            Vector<String> found = new Vector<String>();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int n = -1;
            while ((n = in.read()) != -1) {
                line.write(n);
                if (n != 10) continue;
                // Each line is decoded as UTF-8 only once it is complete, so multi-byte characters
                // are never split.
                found.addElement(new String(line.toByteArray(), "UTF-8"));
                line.reset();
            }
            lines = new String[found.size()];
            for (n = 0; n < found.size(); ++n) {
                lines[n] = found.elementAt(n);
                if (lines[n].endsWith("\r\n")) {
                    lines[n] = lines[n].substring(0, lines[n].length() - 2);
                } else {
                    lines[n] = lines[n].substring(0, lines[n].length() - 1);
                }
                lines[n] = GameMath.replaceAll(lines[n], "^", "\n");
            }
        }
        catch (Exception e) {
            return null;
        }
        return lines;
    }

    /**
     * Writes each cell's start delay as a negative wait. The loop walks diagonals i = row + column
     * of the top-left quadrant, rows 0 to 6 and columns 0 to 5, and mirrors each cell into the
     * other three quadrants, so the wave runs between the four corners and the centre.
     */
    private static void initField() {
        int offset;
        int firstColumn;
        // 14 × 11 = 154 cells plus the flag byte that drawField sets when the pass is complete.
        clearCells = new byte[155];
        clearCells[clearCells.length - 1] = 0;
        // Growing pass: diagonal i waits i steps, so the corners start first. Shrinking pass:
        // diagonal i waits 12 - i steps, so the centre starts first and the corners last.
        byte delay = animatingIn ? (byte) 0 : (byte) 12;
        for (int i = 0; i < 12; ++i) {
            offset = 0;
            // From diagonal 7 on, starting at column i - 6 keeps the row at 6 or less, so the
            // top-left quadrant never reaches the mirrored rows.
            firstColumn = i >= 7 ? i - 7 + 1 : 0;
            while (i - (firstColumn + offset) >= 0 && firstColumn + offset < 6) {
                // Column 5 mirrors onto itself, since 10 - 5 = 5, so it gets the same value twice.
                GameMath.clearCells[(13 - (i - (firstColumn + offset))) * 11 + firstColumn + offset] = (byte)(delay * -1);
                GameMath.clearCells[(i - (firstColumn + offset)) * 11 + firstColumn + offset] = (byte)(delay * -1);
                GameMath.clearCells[(13 - (i - (firstColumn + offset))) * 11 + 10 - (firstColumn + offset)] = (byte)(delay * -1);
                GameMath.clearCells[(i - (firstColumn + offset)) * 11 + 10 - (firstColumn + offset)] = (byte)(delay * -1);
                ++offset;
            }
            delay += animatingIn ? 1 : -1;
        }
        fieldReady = true;
    }

    /**
     * Steps the clearing animation once and returns true when both passes are done. Each call adds
     * 1 to every cell, so waits count up to 1 and sizes grow to a cap of 12. drawField raises the
     * flag byte and the next call sees it and switches pass, so progress needs a paint between
     * steps. In the growing pass the centre diagonal waits 11 steps and grows 12 more, so the pass
     * lasts about 23 steps.
     */
    private static boolean advanceClear() {
        if (needsInit) {
            GameMath.initField();
            needsInit = false;
        }
        // The loop stops before the flag byte so that only drawField sets it.
        for (int i = 0; i < clearCells.length - 1; ++i) {
            if (clearCells[i] > 0) {
                if (clearCells[i] >= 12) continue;
                clearCells[i]++;
                if (clearCells[i] <= 12) continue;
                GameMath.clearCells[i] = 12;
                continue;
            }
            clearCells[i]++;
        }
        // The flag is read before the phase test below, so the second pass's flag raises
        // clearPhase to 2 and ends the animation in the same call.
        if (clearCells[clearCells.length - 1] == 1) {
            ++clearPhase;
            needsInit = true;
            animatingIn = false;
            fieldReady = false;
        }
        if (clearPhase == 2) {
            clearPhase = 0;
            needsInit = true;
            animatingIn = true;
            fieldReady = false;
            return true;
        }
        return false;
    }

    /**
     * Paints the clearing cells over the screen. In the second pass the level's puzzle is drawn
     * beneath first, so shrinking cells reveal it. It also decides completion, marking the flag
     * byte when no cell is still waiting and, in the growing pass, every cell has reached 12.
     */
    private static void drawField(Graphics graphics) {
        if (fieldReady) {
            graphics.setClip(0, 0, 128, 160);
            if (clearPhase == 1) {
                switch (level) {
                    case 0: {
                        GameMath.drawCardPuzzle(graphics);
                        GameMath.paintTimer(graphics);
                        break;
                    }
                    case 1: {
                        GameMath.drawRomanPuzzle(graphics);
                        GameMath.paintTimer(graphics);
                        break;
                    }
                    case 2: {
                        GameMath.drawClockPuzzle(graphics);
                        break;
                    }
                    case 3: {
                        GameMath.drawCashierPuzzle(graphics);
                        GameMath.paintTimer(graphics);
                        break;
                    }
                    case 4: {
                        GameMath.drawSwingPuzzle(graphics);
                        GameMath.paintTimer(graphics);
                        break;
                    }
                    case 5: {
                        GameMath.drawFarmPuzzle(graphics);
                        GameMath.paintTimer(graphics);
                        break;
                    }
                    case 6: {
                        GameMath.drawSquaresPuzzle(graphics);
                        GameMath.paintTimer(graphics);
                        break;
                    }
                    case 7: {
                        GameMath.drawCubePuzzle(graphics);
                        GameMath.paintTimer(graphics);
                        break;
                    }
                }
                // Same small downward marker at the bottom right that render draws over each
                // puzzle.
                GameMath.drawTriangle(graphics, 120, 156, 4, false, 0);
            }
            boolean full = true;
            int inset = 0;
            int cellY = 0;
            graphics.setColor(15391736);
            // 11 columns of 12 px make 132 and 14 rows make 168, which overhang the 128 × 160
            // screen, so no edge is left uncovered.
            for (int i = 0; i < clearCells.length - 1; i += 11) {
                int cellX = 0;
                for (int j = 0; j < 11; ++j) {
                    if (clearCells[i + j] > 0) {
                        if (animatingIn) {
                            // A growing square of size v is centred in its 12 px cell: v 4 gives
                            // an inset of 4 on each side.
                            inset = 12 - clearCells[i + j] >> 1;
                            graphics.fillRect(cellX + inset, cellY + inset, clearCells[i + j], clearCells[i + j]);
                            if (clearCells[i + j] < 12) {
                                full = false;
                            }
                        } else {
                            // A shrinking square of size 12 - v, offset by v / 2, closes toward
                            // the cell's centre.
                            graphics.fillRect(cellX + (clearCells[i + j] >> 1), cellY + (clearCells[i + j] >> 1), 12 - clearCells[i + j], 12 - clearCells[i + j]);
                        }
                    } else {
                        // A cell still waiting keeps the pass incomplete; in the shrinking pass it
                        // is drawn at full size so the cover stays until its turn.
                        full = false;
                        if (!animatingIn) {
                            graphics.fillRect(cellX, cellY, 12, 12);
                        }
                    }
                    cellX += 12;
                }
                cellY += 12;
            }
            if (full) {
                clearCells[clearCells.length - 1] = 1;
            }
        }
    }

    /**
     * Board layout: pairs of price and quantity for six items in slots 0 to 11, the total cost at
     * 13, the amount paid at 14 and the answer cursor at 15. Items with a quantity show their
     * price and count and use palette 0; the rest use palette 1.
     */
    private static void drawCashierPuzzle(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        // An image shorter than the screen is tiled downward in steps of its own height, centred on
        // x 64.
        if (images[0].getHeight() < 160) {
            graphics.setClip(0, 0, 128, 160);
            for (int drawY = 0; drawY < 160; drawY += images[0].getHeight()) {
                graphics.drawImage(images[0],
                        64, drawY, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            graphics.drawImage(images[0], 
                    64, 0, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(10945043);
        graphics.fillRect(6, 2, 116, 88);
        graphics.setColor(16369868);
        graphics.fillRect(8, 4, 112, 84);

        // Even indices 0 to 10 walk the six items; item / 2 gives columns of three, 50 px apart,
        // with rows 28 px apart.
        for (int item = 0; item < (3 * 4); item += 2) {
            int column = item / 2 / 3;
            int row = item / 2 % 3;

            if (boardData[item + 1] != 0) {
                font.drawAligned(graphics, "X " + boardData[item + 1], 51 + column * 50, 25 + row * 28,
                        Graphics.HCENTER | Graphics.VCENTER);

                font.drawAligned(graphics, formatScore(boardData[item + 0]), 51 + column * 50, 11 + row * 28,
                        Graphics.HCENTER | Graphics.VCENTER);
                sprites[3].setPalette(0);
            } else {
                sprites[3].setPalette(1);
            }
            sprites[3].drawSequence(graphics, item / 2, 26 + column * 50, 18 + row * 28,
                    (byte) 0);
        }
        int boxX = 64 - (fonts[0].measureText(
                answers[0].toCharArray()) >> 1) - 3;
        int boxY = 118 - fonts[0].height + 2;
        int boxW = fonts[0].measureText(answers[0].toCharArray()) + 6;
        int boxH = 4 + fonts[0].height;
        graphics.setColor(10945043);
        graphics.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
        graphics.setColor(16369868);
        graphics.fillRect(boxX, boxY, boxW, boxH);
        // After a wrong answer the expected change, paid minus total, is shown above the items:
        // 1230 gives "12.30".
        if (8 == gameState && lastResult == LOSE_RESULT ) {
            int difference = boardData[14] - boardData[13];
            String correctAnswer = (formatTwoDigits(difference / 100) + "." + formatTwoDigits(difference % 100));

            boxX = 64 - (fonts[0].measureText(correctAnswer.toCharArray()) >> 1);
            boxH = fonts[0].height;
            boxY = 40 - boxH;
            boxW = fonts[0].measureText(correctAnswer.toCharArray());
            graphics.setColor(10945043);
            graphics.fillRect(boxX - 4, boxY - 4, boxW + 8, boxH + 8);
            graphics.setColor(16369868);
            graphics.fillRect(boxX - 3, boxY - 3, boxW + 6, boxH + 6);
            fonts[0].drawAligned(graphics, correctAnswer, 64,
                    boxY + (boxH >> 1) + 1,
                    Graphics.HCENTER | Graphics.VCENTER);

        }
        font.setColor(1);

        // The amount paid, in hundredths, is shown below its caption.
        font.drawAligned(graphics, labels[60], 64, 97, Graphics.HCENTER | Graphics.VCENTER);
        font.drawAligned(graphics, formatScore(boardData[0 + 14]), 64, 105,
                Graphics.HCENTER | Graphics.VCENTER);
        font.setColor(0);

        fonts[0].drawAligned(graphics, answers[0], 64, 118,
                Graphics.HCENTER | Graphics.VCENTER);

        // Tally icons, right answers on the left and wrong ones on the right.
        sprites[1].drawSequence(graphics, 2,12,
                146, (byte) 0);

        fonts[0].setColor(1);

        fonts[0].drawAligned(graphics, rightCount + "", 29, 146,
                Graphics.HCENTER | Graphics.VCENTER);

        sprites[1].drawSequence(graphics, 3,116,
                146, (byte) 0);

        fonts[0].drawAligned(graphics, wrongCount + "", 99, 146,
                Graphics.HCENTER | Graphics.VCENTER);
        // Each draw method leaves its own timerX/timerY, so whichever puzzle painted last decides
        // their values.
        timerX = 64;

        timerY = 140;
    }

    /**
     * Pads to two digits; 100 or more prints as it is.
     */
    private static String formatTwoDigits(int value) {
        if (value == 0)
            return "00";
        return value < 10 ? "0" + value : "" + value;
    }

    /**
     * Each card slot holds four shorts: value, rank, state and a timer in ms. States: 0 face down,
     * 1 face up for the preview, 2 picked in order, 3 picked out of order, 5 and 6 flipping after
     * a right or wrong pick, 7 turning face down. Slots 37 and 38 hold the gaps, 39 and 40 the
     * cursor, 41 the column count, 42 the last row and 43 the number of right picks.
     */
    private static void drawCardPuzzle(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(images[0], 
                64, 0, Graphics.HCENTER | Graphics.TOP);
        // Three columns and difficulty + 1 rows: slot % 3 is the horizontal index, named row here,
        // and slot / 3 the vertical one, named col.
        for (int slot = 0; slot < (difficulty + 1) * 3; slot++) {
            int statusIndex = slot * 4;

            int row = slot % 3;
            int col = slot / 3;
            int cardY = 30 + (col + 1) * boardData[38]
                    + col * sprites[4].getFrameHeight(0);

            int cardX = 19 + (row + 1) * boardData[37]
                    + row * sprites[4].getFrameWidth(0);

            // States 1 to 3 draw a face sequence and then the value on top at sequence 3 + value.
            switch (boardData[statusIndex + 2]) {
                case 0:
                    sprites[4].drawSequence(graphics, 1,cardX,cardY, (byte) 0);
                    break;

                case 1:
                    sprites[4].drawSequence(graphics, 0,cardX,cardY, (byte) 0);

                    sprites[4].drawSequence(graphics, 3 + boardData[statusIndex + 0],cardX,cardY,
                            (byte) 0);
                    break;

                case 2:
                    sprites[4].drawSequence(graphics, 2,cardX,cardY, (byte) 0);

                    sprites[4].drawSequence(graphics, 3 + boardData[statusIndex + 0],cardX,cardY,
                            (byte) 0);
                    break;

                case 3:
                    sprites[4].drawSequence(graphics, 3,cardX,cardY, (byte) 0);

                    sprites[4].drawSequence(graphics, 3 + boardData[statusIndex + 0],cardX,cardY,
                            (byte) 0);
                    break;

                case 5:
                    // card flip finished: check whether every card is matched
                    if (-1 == sprites[4]
                            .drawTimedFrame(graphics,
                                    2, boardData[statusIndex + 3],
                                    cardX,cardY, (byte) 0, false))
                                    {
                        // The card settles as a right pick and its timer stops. The round is won
                        // only when every card has been picked right and none is still flipping.
                        boardData[statusIndex + 2] = 2;
                        boardData[statusIndex + 3] = -1;
                        if (boardData[43] == (difficulty + 1)
                                * 3) {
                            boolean allMatched = true;
                            for (int m = 0; m < (difficulty + 1)
                                    * 3; m++) {
                                int otherIndex = m * 4;
                                if (boardData[otherIndex + 2] == 5
                                        || boardData[otherIndex + 2] == 6) {
                                    allMatched = false;
                                    break;
                                }
                            }
                            if (allMatched) {
                                lastResult = WIN_RESULT;

                                rightCount++;

                                gameState = 8;

                                animationProgress = 0;
                            }
                        }
                    }
                    break;

                case 6:
                    if (-1 == sprites[4]
                            .drawTimedFrame(graphics,
                                    2, boardData[statusIndex + 3],
                                    cardX,cardY, (byte) 0, false))
                                    {
                        // The card settles in state 3. The round is lost, and wrongCount counted, only when no
                        // other slot is already in state 3.
                        boardData[statusIndex + 2] = 3;
                        boolean noOtherWrong = true;
                        for (int m = 0; m < (difficulty + 1)
                                * 3; m++) {
                            if (m != slot && boardData[m * 4 + 2] == 3) {
                                noOtherWrong = false;
                                break;
                            }
                        }
                        if (noOtherWrong) {
                            animationProgress = 0; 
                            gameState = 8;
                            boardData[statusIndex + 3] = -1;
                            lastResult = LOSE_RESULT;

                            wrongCount++;

                        }
                    }
                    break;

                // Turning face down ends in state 0 and opens input; each card that finishes sets
                // gameState 6 again.
                case 7:
                    if (-1 == sprites[4].drawTimedFrame(graphics, 1,
                            boardData[statusIndex + 3],cardX,cardY,
                            (byte) 0, false)) {
                        boardData[statusIndex + 2] = 0;
                        boardData[statusIndex + 3] = -1;

                        gameState = 6;
                    }
                    break;

                default:
                    break;
            }
            
        }

        // The cursor frame uses the same grid formula as the cards, with 39 as the horizontal and
        // 40 as the vertical index.
        short row = boardData[39];
        short col = boardData[40];

        int cardY = 30 + (col + 1) * boardData[38] + col * sprites[4].getFrameHeight(0);

        int cardX = 19 + (row + 1) * boardData[37] + row * sprites[4].getFrameWidth(0);

        graphics.setColor(631515);
        // Corner brackets 8 px long and 2 px thick, pulled 2 px inside the card's edge by the
        // negative gap.
        drawCornerFrame(graphics, cardX, cardY,
                sprites[4].getFrameWidth(0), sprites[4].getFrameHeight(0), 8, 2,
                -2);
        fonts[0].setColor(1);

        sprites[1].drawSequence(graphics, 2,9,
                40, (byte) 0);

        fonts[0].drawAligned(graphics, rightCount + "", 9, 54,
                Graphics.HCENTER | Graphics.VCENTER);

        sprites[1].drawSequence(graphics, 3,9,
                123, (byte) 0);

        fonts[0].drawAligned(graphics, wrongCount + "", 9, 109,
                Graphics.HCENTER | Graphics.VCENTER);
        timerX = 9;

        timerY = 82;
    }

    /**
     * Board: 1 is the answer cursor and 2 the numeral's value; answers[0] holds the numeral and
     * answers[1] the typed digits, one per place. A banner lists the seven numerals with their
     * values, the numeral is drawn at y 70 and the typed answer below it.
     */
    private static void drawRomanPuzzle (Graphics graphics) {
        graphics.drawImage(images[0], 
                64, 0, Graphics.HCENTER | Graphics.TOP);
        int boxX;
        int boxY;
        int boxW;
        int boxH;

        int bannerH = 25 + fonts[1].height;
        graphics.setColor(7834438);
        graphics.fillRect(0, 14, 128, bannerH);
        graphics.setColor(11125608);
        graphics.fillRect(1, 15, 126, bannerH - 2);

        boxY = -fonts[1].height + 70;
        boxW = fonts[0].measureText(answers[0].toCharArray()) + 6;
        boxX = 64 - (fonts[0]
                .measureText(answers[0].toCharArray()) >> 1) -
                3;
        boxH = 4 + fonts[0].height;
        graphics.setColor(7834438);
        graphics.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
        graphics.setColor(11125608);
        graphics.fillRect(boxX, boxY, boxW, boxH);
        boxY = fonts[1].height + 70 + 10 - fonts[0].height + 2;
        boxW = fonts[0].measureText(answers[1].toCharArray()) + 6;
        boxX = 64 - (fonts[0]
                .measureText(answers[1].toCharArray()) >> 1) -
                3;
        boxH = 4 + fonts[0].height;
        graphics.setColor(7834438);
        graphics.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
        graphics.setColor(11125608);
        graphics.fillRect(boxX, boxY,
                boxW, boxH);
        fonts[1].drawCenteredPairs(graphics, new String[] { "I", "V",
                "X", "L", "C", "D", "M" }, 20, new String[] { "1", "5", "10", "50", "100",
                "500", "1000" }, 25 + fonts[1].height, 120,
                64);
        fonts[1].drawCenteredPairs(graphics, new String[] { "I", "V", "X", "L", "C", "D", "M" }, 20,
                new String[] { "1", "5", "10", "50", "100", "500", "1000" }, 25 + fonts[1].height, 120,            64);
        fonts[1].drawAligned(graphics, answers[0],
                64, 70,
                Graphics.HCENTER | Graphics.VCENTER);
        boxX = fonts[0].spacing;
        // blink the missing digit as '#'
        if ( gameState == 6 && baseTime % 400 >= ((400) >> 1)) 
        {
            // The blink replaces the character at the cursor; the end index difficulty + 1 is the
            // length of answers[1].
            String front =answers[1].substring(0, boardData[0+1]);
            String back =answers[1].substring(boardData[0+1] + 1, difficulty + 1);
            fonts[0].drawAligned(graphics, front + "#"+back,
                    64, 80 + fonts[1].height, Graphics.HCENTER | Graphics.VCENTER);
        } 
        else fonts[0].drawAligned(graphics, answers[1],64, 80 + fonts[1].height,Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].spacing = boxX;

        fonts[0].setColor(1);

        sprites[1].drawSequence(graphics, 2,13,138, (byte) 0);
        fonts[0].drawAligned(graphics, rightCount + "", 30, 138,
                Graphics.HCENTER | Graphics.VCENTER);

        sprites[1].drawSequence(graphics, 3,115,138, (byte) 0);

        fonts[0].drawAligned(graphics, wrongCount + "", 98, 138,
                Graphics.HCENTER | Graphics.VCENTER);
        // After a wrong answer the numeral's value is shown in a box near the top.
        if (8 == gameState && lastResult == LOSE_RESULT )
        {
        
            String answer = (boardData[0+2] + "");

            boxX = 64 - (fonts[0].measureText(
                    answer.toCharArray()) >> 1);

            boxH = fonts[0].height;
            boxY = 40 - boxH;
            boxW = fonts[0].measureText(answer.toCharArray());
            graphics.setColor(0);
            graphics.fillRect(boxX - 4, boxY - 4, boxW + 8, boxH + 8);
            graphics.setColor(11125608);
            graphics.fillRect(boxX - 3, boxY - 3, boxW + 6, boxH + 6);
            fonts[0].drawAligned(graphics, answer, 64,
                    boxY + (boxH >> 1) + 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        timerX = 64;

        timerY = 115;
    }

    /**
     * Board: twelve records of five shorts (phase 0 to 1000, state, x, y, marker flag) in a 3 by 4
     * grid, then 60 and 61 the cursor column and row, 62 the picks made, 63 whether the last pick
     * hit, 64 a reveal timer and 65 the shuffle clock. States 0 to 3 move toward a neighbour, 4
     * shows a marker, 5 is idle, 6 is opened with a marker and 7 opened empty.
     */
    private static void drawSwingPuzzle(Graphics graphics) {
        graphics.drawImage(images[0], 
                64, 0, Graphics.HCENTER | Graphics.TOP);

        // The panel spans the outer grid positions plus one frame width.
        int boxX = 36 - (sprites[2]
                .getFrameWidth(0) >> 1);

        int boxY = 42 - (sprites[2].getFrameWidth(0) >> 1);
        int boxW = 72 + sprites[2].getFrameWidth(0);
        int boxH = 75 + sprites[2].getFrameWidth(0);
        graphics.setColor(7899718);
        graphics.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        graphics.setColor(11190887);
        graphics.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        for (int slot = 0; slot < 12 * 5; slot += 5) {
            sprites[2].drawSequence(graphics, 0,
                    boardData[slot + 2],
                    boardData[slot + 3], (byte) 0);
        }
        // Cursor brackets appear only while input is taken or a pick is resolving.
        if (gameState == 6 || gameState == 7) {
            int row = boardData[60];

            int col = boardData[61];

            graphics.setColor(7013165);
            drawCornerFrame(graphics,
                    36 + row * 36 - 2
                            - (sprites[2].getFrameWidth(1) >> 1)
                            + 1,
                    42 - sprites[2].getFrameHeight(1) + col * 25 - 2,
                    (sprites[2].getFrameWidth(1) + 4 - 2), (sprites[2].getFrameHeight(1) + 4 - 2),
                    10,
                    2, 1);
        }

        int offsetX = 0;
        for (int slot = 0; slot < 12 * 5; slot += 5) {

            offsetX = 0;
            int offsetY = 0;
            switch (boardData[slot +1]) {
                case 0:
                    // The phase 0 to 1000 maps to 0 to 90 degrees, so the swing covers the full 36
                    // px to its neighbour. The vertical offset uses twice the angle, rising 20 px
                    // and falling back to 0, which makes an arc. State 0 ends over the left
                    // neighbour and state 1 over the right one.
                    offsetX = (int) ((36 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

                    offsetY  = (int) ((20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

                    break;
                case 1:
                    offsetX = (int) - ((36 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

                    offsetY  = (int)-((20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);
                    break;
                // Vertical moves: 25 px, the row spacing, along y with a 20 px sideways arc. State
                // 2 ends over the cell above and state 3 over the cell below.
                case 2:
                    offsetX = (int) ((20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

                    offsetY =(int) ((25 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);
                    break;
                case 3:
                    offsetX = (int)-((20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

                    offsetY  =(int)-((25 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

                    break;
                // A swing showing its marker lifts by an arc that comes back down; state 7 lifts
                // and stays up.
                case 4:
                    drawMarker(graphics, slot);
                    offsetY  = (int) ((20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

                    break;
                case 7:
                    drawMarker(graphics, slot);
                    offsetY =(int) ((20 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

                    break;
                default:
                    break;
            }
            // State 6 is drawn by the third loop instead, after the reveal frames, so it stays on
            // top of them.
            if (boardData[slot + 1] != 6)
                sprites[2].drawSequence(graphics, 1,boardData[slot + 2] - offsetX,boardData[slot + 3] - offsetY, (byte) 0);
        }

        // The reveal animation at each opened swing runs on the shared timer in slot 64: frame set
        // 0 for an empty swing, 2 for a hit.
        for (int slot = 0; slot < 12 * 5; slot += 5) {
            if (boardData[slot + 1] == 7)
                sprites[2].drawFrameAt(graphics, 0,
                        boardData[64],boardData[slot + 2],
                        boardData[slot + 3], false);
            else if (boardData[slot + 1] == 6) {
                sprites[2].drawFrameAt(graphics, 2,
                        boardData[64],boardData[slot + 2],
                        boardData[slot + 3], false);
            }
        }

        for (int slot = 0; slot < 12 * 5; slot += 5) {
            if (boardData[slot + 1] != 6)
                continue;
            drawMarker(graphics, slot);
            // A swing in state 6 has no sideways offset, as in the first loop.
            offsetX = 0;
            int offsetY = (int) ((20 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

            sprites[2].drawSequence(graphics, 1,boardData[slot + 2] - offsetX,boardData[slot + 3] - offsetY, (byte) 0);
        }
        fonts[0].setColor(0);
        sprites[1].drawSequence(graphics, 2,9,37, (byte) 0);

        fonts[0].drawAligned(graphics, rightCount + "", 9, 53,
                Graphics.HCENTER | Graphics.VCENTER);

        sprites[1].drawSequence(graphics, 3,9,125, (byte) 0);

        fonts[0].drawAligned(graphics, wrongCount + "", 9, 109,
                Graphics.HCENTER | Graphics.VCENTER);
        timerX = 9;

        timerY = 82;
    }

    /**
     * Draws the marker at the swing's base only when its flag is 1; the flag moves with each swap
     * in shuffleSwings.
     */
    private static void drawMarker(Graphics graphics,int slot) {
        if (boardData[slot + 4] == 1)
            sprites[2].drawSequence(graphics, 8,
                    boardData[slot + 2],
                    boardData[slot + 3], (byte) 0);
    }

    /**
     * Board: slots 0 to 15 hold the wall bits of a 4 by 4 grid of 20 px cells from (24, 15), and
     * slot 17 the answer cursor. Each cell draws its top and left walls; bottom and right bits
     * exist only in the last row and column, because inner edges are stored as the neighbour's top
     * or left.
     */
    private static void drawSquaresPuzzle(Graphics graphics) {
        graphics.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        drawAnswerBox(graphics);
        graphics.setColor(10139019);
        // Gradient fill behind the grid: ten bands starting at hue 100, saturation 33, value 65,
        // with saturation rising 5 per band and 1 px side borders.
        fillBar(graphics, 24, 15, 81, 80, 100,
                33, 65, 5, 10, 0, 1);
        graphics.setColor(0);

        // each cell stores its walls as flag bits
        for (int slot = 0; slot < 16; slot++) {

            if ((boardData[slot] & FLAG_TOP) == FLAG_TOP)
                graphics.fillRect(24 + slot % 4 * 20,
                        15 + slot / 4 * 20, 21, 1);

            if ((boardData[slot] & FLAG_LEFT) == FLAG_LEFT)
                graphics.fillRect(24 + slot % 4 * 20,
                        15 + slot / 4 * 20, 1, 21);

            if ((boardData[slot] & FLAG_BOTTOM) == FLAG_BOTTOM)
                graphics.fillRect(24 + slot % 4 * 20,
                        15 + slot / 4 * 20 + 20, 21, 1);

            if ((boardData[slot] & FLAG_RIGHT) == FLAG_RIGHT)
                graphics.fillRect(24 + slot % 4 * 20 + 20,
                        15 + slot / 4 * 20, 1, 21);
        }

        // After a wrong answer the true square count is shown in a box near the top.
        if (8 == gameState && lastResult == LOSE_RESULT ) {
            String correctAnswer = (countSquares() + "");
            int x = 64
                    - (fonts[0].measureText(correctAnswer.toCharArray()) >> 1);
            int h = fonts[0].height;
            int y = 40 - h;
            int w = fonts[0].measureText(correctAnswer.toCharArray());
            graphics.setColor(0);
            graphics.fillRect(x - 4, y - 4, w + 8, h + 8);
            graphics.setColor(15709920);
            graphics.fillRect(x - 3, y - 3, w + 6, h + 6);
            fonts[0].drawAligned(graphics, correctAnswer, 64,
                    y + (h >> 1) + 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        timerX = 64;

        timerY = 140;
    }

    /**
     * Board: slot 1 is the cube total and 2 the answer cursor. Layers are drawn bottom up, 12 px
     * higher each; within a layer each row shifts 10 px left and 5 px down, and each cube 10 px
     * right and 5 px down, which gives an isometric stack.
     */
    private static void drawCubePuzzle(Graphics graphics) {
        graphics.drawImage(images[0],0,0,Graphics.LEFT | Graphics.TOP);
        int borderX;
        int borderY;
        int borderW,borderH;

        graphics.setColor(8562555);
        graphics.fillRect(10, 0, 108, 110);
        graphics.setColor(14019792);
        graphics.fillRect(12, 2, 104, 106);
        borderX = 64 - (fonts[0].measureText(answers[0].toCharArray()) >> 1)
                - 3;
        borderY = 125 - fonts[0].height + 2;
        borderW = fonts[0].measureText(answers[0].toCharArray()) + 6;
        borderH = 4 + fonts[0].height;
        graphics.setColor(14019792);
        graphics.fillRect(borderX - 1, borderY - 1, borderW + 2, borderH + 2);
        graphics.setColor(8562555);
        graphics.fillRect(borderX, borderY, borderW, borderH);
        if (gameState == 6 && baseTime % 400 >= ((400) >> 1)) {
            String front = answers[0].substring(0, boardData[2]);

            String rear = answers[0].substring(boardData[2] + 1, 2);

            fonts[0].drawAligned(graphics, front + "#" + rear, 64, 125,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else
            fonts[0].drawAligned(graphics, answers[0], 64, 125,
                    Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].setColor(1);
        sprites[1].drawSequence(graphics, 2,13,138, (byte) 0);
        
        fonts[0].drawAligned(graphics, rightCount + "", 30, 138,
                Graphics.HCENTER | Graphics.VCENTER);
        sprites[1].drawSequence(graphics, 3,115,138, (byte) 0);

        fonts[0].drawAligned(graphics, wrongCount + "", 98, 138,
                Graphics.HCENTER | Graphics.VCENTER);
        // m is the layer and r the row of the cube grid.
        for (int m = 0; m < 4; m++) {
            for (int r = 0; r < 4; r++) {
                borderX = 64 - r * 10;

                borderY = 50 - m * 12 + r * 5;
                // The drawing position moves on only after a cube is drawn, so a row's cubes sit
                // side by side from the row's start.
                for (int j = 0; j < 4; j++) {
                    if (cubes[r][j][m]) {
                        // Sequence r % 2 alternates between two sprite looks on successive rows.
                        sprites[9].drawSequence(graphics, r % 2,borderX,borderY, (byte) 0);

                        borderX += 10;

                        borderY += 5;
                    }
                }
            }
        }
        if (8 == gameState && lastResult == LOSE_RESULT ) {
            String correctAnswer = (boardData[1] + "");
            borderX = 64
                    - (fonts[0].measureText(correctAnswer.toCharArray()) >> 1);

            borderH = fonts[0].height;
            borderY = 40 - borderH;
            borderW = fonts[0].measureText(correctAnswer.toCharArray());
            graphics.setColor(8562555);
            graphics.fillRect(borderX - 4, borderY - 4, borderW + 8, borderH + 8);
            graphics.setColor(14019792);
            graphics.fillRect(borderX - 3, borderY - 3, borderW + 6, borderH + 6);
            fonts[0].drawAligned(graphics, correctAnswer,
                    64,
                    borderY + (borderH >> 1) + 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        timerX = 117;

        timerY = 16;
    }

    /**
     * Draws the four test scores as a diamond around (64, 80): left, top, right and bottom points
     * come from boardData 0 to 3 for this run and 4 to 7 for the saved scores. In gameState 3 the
     * points and numbers move from the first set toward the second over 1000 ms of
     * animationProgress; later states show the end positions.
     */
    private void drawChart(Graphics g) {
        g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        
        int progress = animationProgress;
        g.setColor(0);
        if (gameState > 3) {
            progress = 1000;
        }

        int centerX = 64;
        int centerY = 80;

        int x1 = boardData[0];
        int y1 = boardData[1];
        int x2 = boardData[2];
        int y2 = boardData[3];

        int leftScore = testScores[0];
        int topScore = testScores[1];
        int rightScore = testScores[2];
        int bottomScore = testScores[3];


        // interpolate returns only the change, which is added to the start: at progress 500, a
        // move from 47 to 57 adds 5.
        if (gameState >= 3) {
            leftScore += interpolate(testScores[0], savedScores[0], progress, 1000);
            topScore += interpolate(testScores[1], savedScores[1], progress, 1000);
            rightScore += interpolate(testScores[2], savedScores[2], progress, 1000);
            bottomScore += interpolate(testScores[3], savedScores[3], progress, 1000);
            x1 += interpolate(boardData[0], boardData[4], progress, 1000);
            y1 += interpolate(boardData[1], boardData[5], progress, 1000);
            x2 += interpolate(boardData[2], boardData[6], progress, 1000);
            y2 += interpolate(boardData[3], boardData[7], progress, 1000);
        }


        // Four triangles between the centre and neighbouring axis points fill the diamond; the
        // outline is drawn over them.
        fillTriangle(g, x1, centerY, centerX, y1, centerX, centerY);
        fillTriangle(g, x2, centerY, centerX, y1, centerX, centerY);
        fillTriangle(g, x2, centerY, centerX, y2, centerX, centerY);
        fillTriangle(g, x1, centerY, centerX, y2, centerX, centerY);

        
        g.drawLine(x1,centerY, centerX, y1);
        g.drawLine(centerX, y1, x2, centerY);
        g.drawLine(x2, centerY, centerX, y2);
        g.drawLine(centerX, y2, x1, centerY);


        // Axis lines run from the diamond out to the chart's edges at x 29 and 99 and y 45 and
        // 115.
        g.setColor(7343959);
        g.fillRect(29, centerY, x1 - 29, 1);
        g.fillRect(x2, centerY, 99 - x2, 1);
        g.fillRect(centerX, 45, 1, y1 - 45);
        g.fillRect(centerX, y2, 1, 115 - y2);

        font.drawAligned(g,
                (leftScore + "").toCharArray(),
                27, centerY, Graphics.RIGHT | Graphics.VCENTER);
        font.drawAligned(g,
                (topScore + "").toCharArray(),
                centerX, 45, Graphics.HCENTER | Graphics.BOTTOM);
        font.drawAligned(g,
                (rightScore + "").toCharArray(),
                101, centerY, Graphics.LEFT | Graphics.VCENTER);
        font.drawAligned(g,
                (bottomScore + "").toCharArray(),
                centerX, 116, Graphics.HCENTER | Graphics.TOP);
        
        font.drawCentered(g, labels[12].toCharArray(), 9, 80);
        font.drawAligned(g,
                labels[13].toCharArray(), 64, 25,
                Graphics.HCENTER | Graphics.VCENTER);
        font.drawCentered(g, labels[14].toCharArray(), 120, 80);
        font.drawAligned(g,
                labels[15].toCharArray(), 64, 135,
                Graphics.HCENTER | Graphics.VCENTER);
        // The heading differs in gameState 2, which initChart chooses when it averages new scores
        // into the saved ones.
        if (gameState == 2) {
            
             font.drawAligned(g, labels[98].toCharArray(),
             64, 12, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            font.drawAligned(g, labels[99].toCharArray(),
                    64, 12, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        // With no history only the left soft key shows, otherwise the right one through bit 4,
        // matching the keys onKey accepts in menuState 5.
        drawSoftKeys(g, historyIndex == -1 ? 1 : 4);
    }

    
     private static void fillTriangle (Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1,y1,x2,y2,x3,y3);
    }

    /**
     * Draws four L-shaped corner brackets around a w by h box: each arm is l long and s thick, set
     * c px outside the box, or inside when c is negative.
     */
    private static void drawCornerFrame(Graphics g, int x, int y, int w, int h, int l, int s, int c) {
        // the frame pulses outwards for part of every second
        if ((baseTime % 1000) >= 200) {
            x--;
            y--;
            w=w+2;
            h=h+2;
        }
        int i = x-s-c;
        int j = y-s-c;
        g.fillRect(i, j, l, s);
        g.fillRect(i, j, s, l);
        i = x-s-c;
        j = y+h+c;
        g.fillRect(i, j, l, s);
        i = x-s-c;
        j = y+h-l+s+c;
        g.fillRect(i, j, s, l);
        i = x+c+w-l+s;
        j = y-s-c;
        g.fillRect(i, j, l, s);
        i = x+w+c;
        j = y-s-c;
        g.fillRect(i, j, s, l);
        i = x+c+w-l+s;
        j = y+h+c;
        g.fillRect(i,j, l, s);
        i = x+w+c;
        j = y+h+s+c-l;
        g.fillRect(i, j, s, l);
    }

        /**
         * Builds a fresh board for the current level through its init method.
         */
        private static void initRound() {
        switch (level) {

            case 0:
                initSortPuzzle();
                break;
            case 1:
                // Slot 2 holds the previous numeral's value. After releaseResources there is no
                // board, so it stays 0, which no numeral gives since each place adds at least 1.
                short lastNVal = 0;

                if (boardData != null) {
                    lastNVal = boardData[2];
                }

                // Rerolls until the value differs from the last round and the numeral fits in 108
                // px of fonts[1].
                do {

                    initRomanPuzzle();
                } while (lastNVal == boardData[2] || fonts[1].measureText(answers[0].toCharArray()) > 108);
                break;

            case 2:
                initClockPuzzle();
                break;

            case 3:
                initCashierPuzzle();
                break;

            case 4:
                initSwingPuzzle();
                break;
            
            case 5:
                initFarmPuzzle();
                break;

            case 6:
                initSquaresPuzzle();
                break;
            case 7:
                initCubePuzzle();
                break;
        }
    }

    /**
     * Chooses each level's first play state: levels 0, 2, 4 and 5 start with the preview or motion
     * phase 5, the others go straight to input in 6. animationProgress restarts for the new state.
     */
    private static void setStartStage() {

        switch (level) {

            case 0:
                
                gameState = 5;
                animationProgress = 0;
                break;
            case 1:
                gameState = 6;
                animationProgress = 0;
                break;

            case 2:
                gameState = 5;
                animationProgress = 0;
                break;

            case 3:
                gameState = 6;
                animationProgress = 0;
                break;

            case 4:
                
                gameState = 5;
                animationProgress = 0;
                break;
            
            case 5:
                
                gameState = 5;
                animationProgress = 0;
                break;

            case 6:
                
                gameState = 6;
                animationProgress = 0;
                break;
            case 7:
                
                gameState = 6;
                animationProgress = 0;
                break;
        }
    }

    
    /**
     * Same level-to-state mapping as setStartStage.
     */
    private static void setRestartStage() {

        switch (level) {

            case 0:
                
                gameState = 5;
                animationProgress = 0;
                break;
            case 1:
                gameState = 6;
                animationProgress = 0;
                break;

            case 2:
                gameState = 5;
                animationProgress = 0;
                break;

            case 3:
                gameState = 6;
                animationProgress = 0;
                break;

            case 4:
                
                gameState = 5;
                animationProgress = 0;
                break;
            
            case 5:
                
                gameState = 5;
                animationProgress = 0;
                break;

            case 6:
                
                gameState = 6;
                animationProgress = 0;
                break;
            case 7:
                
                gameState = 6;
                animationProgress = 0;
                break;
        }
    }

    /**
     * Board: 0 and 1 are the moving clock's minute and hour, 4 and 5 the target's, 11 the minutes
     * advanced so far and 12 the step size. Each call either steps the clock or, once it has
     * reached the target, settles the round by comparing the minutes advanced with the typed
     * answer.
     */
    private static boolean advanceClock() {
        boolean done;

        // The target is checked before stepping, so the clock can pass the target minute. The
        // overshoot is then taken back from both the minute and the running total. Example: step
        // 15 from 3:50 gives 4:05. With a 4:00 target, 5 is subtracted, giving 4:00. The check
        // waits until the running total is past that overshoot, so a target minute behind the
        // start in the same hour is reached after the clock has gone round.
        if ((boardData[0] >= boardData[4]) && (boardData[1] == boardData[5]) && boardData[11] > boardData[0] - boardData[4]) {
            int overshoot = boardData[0] - boardData[4];

            boardData[11] -= overshoot;
            boardData[0] -= overshoot;
            if (boardData[0] < 0) {
                boardData[0] += 60;
                --boardData[1];
                if (boardData[1] < 12) {
                    boardData[1] += 12;
                }
            }

            // The answer is a duration: going from 3:50 to 4:00 needs "00:10", which parseMinutes
            // reads as 10.
            if (boardData[11] == parseMinutes(answers[0])) {
                lastResult = WIN_RESULT;
                ++rightCount;
            } else {
                lastResult = LOSE_RESULT;
                ++wrongCount;
            }
            
            done = true;
            gameState = 8;
            animationProgress = 0;
        } else {
            // Forward step with minute and hour wrap: 11:55 plus 10 gives 0:05.
            boardData[0] += boardData[12];
            if (boardData[0] >= 60) {
                boardData[0] -= 60;
                ++boardData[1];
                if (boardData[1] >= 12) {
                    boardData[1] -= 12;
                }
            }

            boardData[11] += boardData[12];
            done = false;
        }

        return done;
    }

    /**
     * Board: 0 to 2 are the counts per lane, 3 the arrival timer, 4 the departure timer, 6 the
     * first lane offset, 7 the answer cursor and 8 the round clock. answers holds one digit per
     * lane, and every item record starts free.
     */
    private static void initFarmPuzzle() {
        GameMath.boardData = new short[9];
        GameMath.farmItems = new int[20];
        GameMath.answers = new String[3];

        for (int i = 0; i < 3; ++i) {
            GameMath.answers[i] = "_";
        }

        GameMath.boardData[6] = ((short) (GameMath.randomRange(0, 2)));

        for (int item = 0; item < 20; item += 4) {
            GameMath.farmItems[item + 3] = -1;
        }

        // The first departure waits 4100 ms of updates.
        GameMath.boardData[4] = 4100;
        GameMath.boardData[8] = 0;
    }

    /**
     * Speed in 1/1024 px per update: 533 per lane number plus one, and 266 more at difficulty 2.
     * Example, lane 1 at difficulty 2: 2 × 533 + 266 = 1332, about 1.3 px per update.
     */
    private static short computeMoveSpeed(int lane) {
        return (short) ((lane + 1) * 533 + (GameMath.difficulty == 2 ? 1 : 0) * 266);
    }

    /**
     * Scans the three lanes circularly from a random start and returns the first with a count
     * above 0, or -1 when all are empty; a start of 2 checks 2, 0 and 1.
     */
    private static int pickNonEmptyPen() {
        int start = GameMath.randomRange(0, 2);
        int step = 0;

        while (step < 3) {
            int pen = (start + step) % 3;

            if (GameMath.boardData[pen + 0] > 0) {
                return (start + step) % 3;
            } else {
                ++step;
            }
        }

        return -1;
    }

    /**
     * Each call advances timers by 80. farmItems holds five items of four ints: lane, position in
     * 1/1024 pixels, speed, and state (-1 free, 0 incoming, 1 outgoing). A lane's count takes an
     * incoming item when it arrives and gives up an outgoing one when it sets out. A new item comes
     * in only while its lane's count and the items on their way to it are below 9.
     */
    private static void updateMovingItems() {
        boolean idle = true;
        // The round's clock stops before it would wrap, so the spawning window never opens again.
        if (GameMath.boardData[8] < Short.MAX_VALUE - 80) GameMath.boardData[8] += 80;
        GameMath.boardData[3] -= 80;

        // Items arrive and leave only within the first 10000 ms plus 5000 per difficulty level, so
        // harder rounds run longer.
        if (GameMath.boardData[8] < 10000 + GameMath.difficulty * 5000) {
            if (GameMath.boardData[3] <= 0) {
                // Next arrival in 499 ms up to 1000 at difficulty 0, 750 at 1 and 500 at 2.
                GameMath.boardData[3] = ((short) (GameMath.randomRange(499, 1000 - GameMath.difficulty * 250)));

                int lane = GameMath.boardData[6] + GameMath.randomRange(0, GameMath.difficulty == 0 ? 1 : 2);
                // Items already on their way to the lane count toward the cap, so an arrival is
                // sent only while the lane's eventual total stays under 10 and the typed count
                // needs one digit.
                int count = GameMath.boardData[lane];

                for (int item = 0; item < 20; item += 4) {
                    if (GameMath.farmItems[item + 3] == 0 && GameMath.farmItems[item + 0] == lane) {
                        ++count;
                    }
                }

                for (int item = 0; item < 20; item += 4) {
                    if (GameMath.farmItems[item + 3] == -1 && count < 9) {
                        GameMath.farmItems[item + 0] = lane;
                        GameMath.farmItems[item + 2] = GameMath.computeMoveSpeed(GameMath.farmItems[item + 0]);
                        // -102400 is -100 px in 1/1024 units, so the item starts well off the left
                        // edge.
                        GameMath.farmItems[item + 1] = -102400;
                        GameMath.farmItems[item + 3] = 0;
                        break;
                    }
                }
            }

            GameMath.boardData[4] -= 80;
            if (GameMath.boardData[4] <= 0) {
                GameMath.boardData[4] = (short) GameMath.randomRange(500, 700);

                for (int item = 0; item < 20; item += 4) {
                    // A lane is picked for every slot examined, but only the first free slot uses
                    // it, so one item leaves per expiry of the timer.
                    int pen = GameMath.pickNonEmptyPen();

                    if (GameMath.farmItems[item + 3] == -1 && pen != -1) {
                        GameMath.farmItems[item + 3] = 1;
                        GameMath.farmItems[item + 0] = pen;
                        GameMath.boardData[pen] -= 1;
                        GameMath.farmItems[item + 2] = GameMath.computeMoveSpeed(GameMath.farmItems[item + 0]);
                        // 34816 is 34 px, where departing items begin.
                        GameMath.farmItems[item + 1] = 34816;
                        break;
                    }
                }
            }
        }

        for (int item = 0; item < 20; item += 4) {
            if (GameMath.farmItems[item + 3] != -1) {
                // idle is cleared even for items freed in this same pass, so the state change below
                // comes one call after the last item finishes.
                idle = false;
                GameMath.farmItems[item + 1] += GameMath.farmItems[item + 2];

                int frame = GameMath.farmItems[item + 3] == 0 ? 1 : 2;
                short frameStart = GameMath.sprites[11].frameStarts[frame];

                // The handover point is 64 px plus a value read from the sprite's frame data, the
                // same split that drawFarmPuzzle clips at.
                int penX = 64 + GameMath.sprites[11].readValue(GameMath.sprites[11].frameOps, frameStart + 1);

                if (GameMath.farmItems[item + 3] == 0) {
                    // The count rises only when an incoming item passes the handover point.
                    if (GameMath.farmItems[item + 1] >> 10 > penX) {
                        GameMath.boardData[GameMath.farmItems[item + 0]] += 1;
                    } else {
                        continue;
                    }
                } else if (GameMath.farmItems[item + 1] >> 10 <= 128) {
                    // An outgoing item stays in play while it is at or left of 128 px, the
                    // screen's right edge.
                    continue;
                }

                GameMath.farmItems[item + 3] = -1;
            }
        }

        // Input opens after 15000 ms once no item is moving; at difficulty 2 arrivals continue
        // until 20000 ms, so it opens later.
        if (GameMath.boardData[8] > 15000 && idle) {
            GameMath.gameState = 6;
        }
    }

    /**
     * Draws the two-digit answer box at y 113 and the tallies. The cursor lives in slot 2 on level
     * 7 and slot 17 otherwise, the same choice inputNumber makes.
     */
    private static void drawAnswerBox(Graphics g) {
        int w = GameMath.fonts[0].measureText(GameMath.answers[0].toCharArray()) >> 1;
        int x = 64 - w - 3;
        int y = 113 - GameMath.fonts[0].height + 2;
        int rw = GameMath.fonts[0].measureText(GameMath.answers[0].toCharArray()) + 6;
        int rh = GameMath.fonts[0].height + 4;

        g.setColor(0);
        g.fillRect(x - 1, y - 1, rw + 2, rh + 2);
        g.setColor(15709920);
        g.fillRect(x, y, rw, rh);
        int cursorSlot = GameMath.level == 7 ? 2 : 17;
        
        // the character at the cursor blinks while input is expected
        if ((gameState == 6) && ((baseTime % 400) >= 200)) {
            String front = GameMath.answers[0].substring(0, GameMath.boardData[cursorSlot]);
            String rear = GameMath.answers[0].substring(GameMath.boardData[cursorSlot] + 1, 2);
            GameMath.fonts[0].drawAligned(g,
                    front + "#" + rear,
                    64, 113, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            GameMath.fonts[0].drawAligned(g, answers[0], 64, 113, Graphics.HCENTER | Graphics.VCENTER);
        }

        GameMath.fonts[0].setColor(1);
        GameMath.sprites[1].drawSequence(g, 2, 13, 138, (byte) 0);
        GameMath.fonts[0].drawAligned(g, rightCount + "",
                30, 138,
                Graphics.HCENTER | Graphics.VCENTER);
        GameMath.sprites[1].drawSequence(g, 3, 115, 138, (byte) 0);
        GameMath.fonts[0].drawAligned(g, wrongCount + "",
                98, 138,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Marks the top wall of a cell.
     */
    private static void setTopFlag(int column, int row) {
        int cell = column + row * 4;
        GameMath.boardData[cell] |= FLAG_TOP;
    }

    /**
     * A row-3 cell has no cell below, so its bottom wall is stored in itself; elsewhere it is
     * stored as the top wall of the cell below, the form isBottomOpen reads.
     */
    private static void setBottomFlag(int column, int row) {
        if (row == 3) {
            GameMath.boardData[column + row * 4] |= FLAG_BOTTOM;
        } else {
            GameMath.boardData[column + row * 4 + 0 + 4] |= FLAG_TOP;
        }
    }

    /**
     * Right walls follow the same rule: on column 3 in the cell itself, elsewhere as the left wall
     * of the cell to the right.
     */
    private static void setRightFlag(int column, int row) {
        if (column == 3) {
            GameMath.boardData[column + row * 4] |= FLAG_RIGHT;
        } else {
            GameMath.boardData[column + row * 4 + 0 + 1] |= FLAG_LEFT;
        }
    }

    private static void setLeftFlag(int column, int row) {
        int cell = column + row * 4;
        GameMath.boardData[cell] |= FLAG_LEFT;
    }

    /**
     * Walls the outline of a size by size square at (column, row); the caller keeps it inside the
     * grid. Example (1, 1, 2) walls the top of cells 5 and 6, the bottom of 9 and 10, the left of
     * 5 and 9 and the right of 6 and 10.
     */
    private static void markSquare(int column, int row, int size) {
        for (int i = 0; i < size; ++i) {
            setTopFlag(column + i, row);
            setBottomFlag(column + i, row + size - 1);
            setLeftFlag(column, row + i);
            setRightFlag(column + size - 1, row + i);
        }
    }

    /**
     * cell is the index of the cell just below the edge being tested. Below row 3 it reaches 16 to
     * 19, which has no cell, so the bottom wall of the row-3 cell at cell - 4 is read instead.
     * Returns true when no wall is set.
     */
    private static boolean isBottomOpen(int cell) {
        if (cell / 4 == 4) {
            if ((GameMath.boardData[cell - 4] & FLAG_BOTTOM) != FLAG_BOTTOM) {
                return true;
            }
        } else if ((GameMath.boardData[cell] & FLAG_TOP) != FLAG_TOP) {
            return true;
        }

        return false;
    }

    /**
     * cell is the index of the cell just right of the edge. When cell % 4 is 0 the index has
     * wrapped to the next row, so the right wall of the column-3 cell at cell - 1 is read instead.
     */
    private static boolean isRightOpen(int cell) {
        if (cell % 4 == 0) {
            if ((GameMath.boardData[cell - 1] & FLAG_RIGHT) != FLAG_RIGHT) {
                return true;
            }
        } else if ((GameMath.boardData[cell] & FLAG_LEFT) != FLAG_LEFT) {
            return true;
        }

        return false;
    }

    /**
     * True when all four sides of the square are walled along their whole length. Squares that
     * would leave the grid are rejected first, which also keeps the edge indexes within 0 to 19.
     */
    private static boolean isWalledSquare(int column, int row, int size) {
        int corner = column + row * 4;
        int i;

        if (column + size > 4 || row + size > 4) {
            return false;
        }

        for (i = 0; i < size; ++i) {
            // Checks, for each i, the top of a top-row cell, the edge below the bottom row, the
            // left of a left-column cell and the edge right of the right column.
            if ((GameMath.boardData[corner + i] & FLAG_TOP) != FLAG_TOP
                    || isBottomOpen(corner + i + size * 4) || (GameMath.boardData[corner + i * 4] & FLAG_LEFT) != FLAG_LEFT
                    || isRightOpen(corner + size + i * 4)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts every fully walled square of sizes 1 to 4 at every position. With only the outer
     * outline the count is 1; adding a 1 by 1 square in a corner makes it 2.
     */
    private static int countSquares() {
        int count = 0;
        int size = 1;
        int row;

        for (; size < 5; ++size) {
            row = 0;

            for (; row < 4; ++row) {
                int column = 0;

                for (; column < 4; ++column) {
                    if (GameMath.isWalledSquare(column, row, size)) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    private static void initSquaresPuzzle() {
        GameMath.answers = new String[1];
        // Two digit places, since the count can exceed 9.
        GameMath.answers[0] = "__";
        GameMath.boardData = new short[18];
        // The outer outline is always walled, so the count is at least 1.
        markSquare(0, 0, 4);

        // 1 to 3 × (difficulty + 1) extra squares of size 1 to 3. A square placed twice adds no
        // new square, while walls from different squares can close squares that were never placed.
        int squares = GameMath.randomRange(1, (GameMath.difficulty + 1) * 3);
        int i = 0;

        for (int size; i < squares; ++i) {
            size = GameMath.randomRange(1, 3);
            int column = GameMath.randomRange(0, 4 - size);
            int row = GameMath.randomRange(0, 4 - size);

            markSquare(column, row, size);
        }
    }

    /**
     * Board: prices and quantities for six items, then the total at 13 and the amount paid at 14;
     * the answer is typed into "__.__".
     */
    private static void initCashierPuzzle() {
        GameMath.answers = new String[1];
        GameMath.answers[0] = "__.__";
        GameMath.boardData = new short[16];

        int i = 0;
        int total;

        for (; i < 12; i += 2) {
            short price = GameMath.pickPrice(GameMath.difficulty);

            GameMath.boardData[i + 0] = price;
        }

        GameMath.boardData[15] = 0;
        total = 0;
        i = 0;

        // Three different items are bought, 1 to 3 of each; the inner loop draws again until it
        // hits an item without a quantity.
        while (i < 3) {

            while (true) {
                int item = GameMath.randomRange(0, 5);

                if (GameMath.boardData[item * 2 + 1] == 0) {
                    short count = ((short) (GameMath.randomRange(1, 3)));

                    total += count * GameMath.boardData[item * 2 + 0];
                    GameMath.boardData[item * 2 + 1] = count;
                    break;
                }
            }

            ++i;
        }

        GameMath.boardData[13] = ((short) total);
        // Paid is a fresh price times 1 to 3 plus the total, so the change is at least 100 and at
        // most 3300. The total is at most 9 × 1100 = 9900 and paid at most 13200, both within a
        // short.
        GameMath.boardData[14] = ((short) (GameMath.pickPrice(GameMath.difficulty) * GameMath.randomRange(1, 3)
                + GameMath.boardData[13]));
    }

    /**
     * Board: 2 and 3 centre the left clock at (32, 60), 6 and 7 the right one at (96, 60), and 8
     * and 9 the answer box at (64, 120).
     */
    private static void initClockPuzzle() {
        GameMath.answers = new String[1];
        GameMath.answers[0] = "__:__";
        GameMath.boardData = new short[15];
        GameMath.boardData[2] = 32;
        GameMath.boardData[3] = 60;
        GameMath.boardData[6] = 96;
        GameMath.boardData[7] = 60;
        GameMath.boardData[8] = 64;
        GameMath.boardData[9] = 120;

        // pick again while the start and target times are equal
        for (boolean differ = false; !differ;) {
            // Difficulty 0 uses whole hours, 1 quarter hours, and 2 minutes of 0, 5, 10 or 15.
            switch (GameMath.difficulty) {

            case 0:
                GameMath.boardData[1] = ((short) (GameMath.randomRange(0, 11)));
                GameMath.boardData[0] = 0;
                GameMath.boardData[5] = ((short) (GameMath.randomRange(0, 11)));
                GameMath.boardData[4] = 0;
                break;

            case 1:
                GameMath.boardData[1] = ((short) (GameMath.randomRange(0, 11)));
                GameMath.boardData[0] = ((short) (GameMath.randomRange(0, 3) * 15));
                GameMath.boardData[5] = ((short) (GameMath.randomRange(0, 11)));
                GameMath.boardData[4] = ((short) (GameMath.randomRange(0, 3) * 15));
                break;

            case 2:
                GameMath.boardData[1] = ((short) (GameMath.randomRange(0, 11)));
                GameMath.boardData[0] = ((short) (GameMath.randomRange(0, 3) * 5));
                GameMath.boardData[5] = ((short) (GameMath.randomRange(0, 11)));
                GameMath.boardData[4] = ((short) (GameMath.randomRange(0, 3) * 5));
                break;
            default:
                continue;
            }

            // The draw repeats until start and target times differ, so the clock always has some
            // way to go.
            differ = !(GameMath.boardData[1] == GameMath.boardData[5]
                    && GameMath.boardData[4] == GameMath.boardData[0]);
        }
    }

    /**
     * Deals 3 × (difficulty + 1) cards with distinct values 1 to 9, each card's rank being its
     * place in ascending order. At difficulty 2 all nine values appear, so the redraw loop still
     * ends. Each card stores value, rank and state 1, face up.
     */
    private static void initSortPuzzle() {
        GameMath.boardData = new short[44];

        int drawn = 0;

        int[] values = new int[3 * (GameMath.difficulty + 1)];
        while (drawn < values.length) {
            boolean unique = false;

            while (!unique) {
                int value = GameMath.randomRange(1, 9);

                if (-1 == GameMath.indexOfValue(values, value)) {
                    values[drawn++] = value;
                    unique = true;
                }
            }

        }

        int[] sorted = new int[3 * (GameMath.difficulty + 1)];

        for (int i = 0; i < values.length; ++i) {
            sorted[i] = values[i];
        }

        // Sorts the copy so that indexOfValue gives each card its rank; the values are distinct,
        // so ranks are unique.
        for (int i = 0; i < sorted.length; ++i) {
            for (int j = i; j < sorted.length; ++j) {
                if (sorted[i] > sorted[j]) {
                    int swap = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = swap;
                }
            }
        }

        int[] ranks = new int[3 * (GameMath.difficulty + 1)];

        for (int i = 0; i < ranks.length; ++i) {
            ranks[i] = -1;
        }

        for (int i = 0; i < ranks.length; ++i) {
            if (-1 == ranks[i]) {
                ranks[i] = GameMath.indexOfValue(sorted, values[i]);
            }
        }

        for (int i = 0; i < ranks.length; ++i) {
            GameMath.boardData[i * 4 + 0] = ((short) values[i]);
            GameMath.boardData[i * 4 + 1] = ((short) ranks[i]);
            GameMath.boardData[i * 4 + 2] = 1;
        }

        // Horizontal gap: the 108 px not taken by three cards split into four equal gaps.
        GameMath.boardData[37] = ((short) ((108 - sprites[4].getFrameWidth(0) * 3) / 4));
        // Vertical gap: 100 px minus difficulty + 1 rows of cards, split into difficulty + 2 gaps.
        GameMath.boardData[38] = ((short) ((100
                - sprites[4].getFrameHeight(0) * (GameMath.difficulty + 1))
                / (GameMath.difficulty + 2)));
        GameMath.boardData[41] = 3;
        GameMath.boardData[42] = ((short) GameMath.difficulty);
    }

    /**
     * Builds a numeral of difficulty + 1 places, units first, putting each higher place in front.
     * Each place takes one to three units, a five plus zero to three units, the four form or the
     * nine form. At difficulty 1, units nine "IX" and tens 70 "LXX" give "LXXIX", value 79. Every
     * place adds at least its unit, so the value has exactly difficulty + 1 digits, the typed
     * length.
     */
    private static void initRomanPuzzle() {
        GameMath.boardData = new short[3];
        GameMath.answers = new String[2];

        int[][] values = { new int[] { 1, 5, 4, 9 }, new int[] { 10, 50, 40, 90 },
                new int[] { 100, 500, 400, 900 } };
        String[][] numerals = { new String[] { "I", "V", "IV", "IX" },
                new String[] { "X", "L", "XL", "XC" }, new String[] { "C", "D", "CD", "CM" } };
        int value = 0;
        String numeral = "";

        for (int i = 0; i < GameMath.difficulty + 1; ++i) {
            switch (GameMath.randomRange(0, 3)) {

            case 0: {
                int count = GameMath.randomRange(1, 3);

                value += count * values[i][0];
                numeral = GameMath.repeatString(numerals[i][0], count) + numeral;
                break;
            }
            case 1: {
                int count = GameMath.randomRange(0, 3);

                value += values[i][1] + count * values[i][0];
                numeral = numerals[i][1] + GameMath.repeatString(numerals[i][0], count) + numeral;
                break;
            }
            case 2: {
                value += values[i][2];
                numeral = numerals[i][2] + numeral;
                break;
            }
            case 3: {
                value += values[i][3];
                numeral = numerals[i][3] + numeral;
                break;
            }

            }
        }

        GameMath.boardData[2] = ((short) value);
        GameMath.answers[0] = numeral;
        GameMath.answers[1] = "";

        for (int i = 0; i < GameMath.difficulty + 1; ++i) {
            GameMath.answers[1] += "_";
        }
    }

    private static boolean isSupported(int row, int col, int layer) {
        // A cube on layer 0 always stands; a higher one needs the cube below it.
        return layer == 0 || GameMath.cubes[row][col][layer - 1];
    }

    /**
     * Fills a size×size slice of the layer in row-major order, taking every cell isSupported
     * permits until count is reached. Returns the number placed, which is less than count when too
     * few cells qualify.
     */
    private static int placeRandomCells(int layer, int size, int count) {
        int placed = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // Cells without a cube beneath are skipped.
                if (!GameMath.isSupported(row, col, layer)) {
                    continue;
                }
                cubes[row][col][layer] = true;
                if (++placed >= count) {
                    return placed;
                }
            }
        }
        return placed;
    }

    /**
     * Builds a stack of cubes and stores their number in board slot 1; the answer is typed into
     * "__".
     */
    private static void initCubePuzzle() {
        boardData = new short[3];
        cubes = new boolean[4][4][4];
        // cols and rows bound only the second, random pass. Layers are 1 at difficulty 0, 1 to 2
        // at 1 and 1 to 4 at 2.
        int cols = GameMath.randomRange(1, 4);
        int rows = GameMath.randomRange(1, 4);
        int layers = GameMath.randomRange(1, difficulty == 0 ? 1 : difficulty == 1 ? 2 : 4);
        int total = 0;
        for (int layer = 0; layer < layers; layer++) {
            // limit caps the product of the two loop indexes in the random pass below.
            int limit = GameMath.randomRange(1, cols * rows);
            // The slice size is difficulty + 2. With difficulty 2 that is 4, which still fits the
            // 4×4 grid of cubes. The count cap is twice the size, e.g. 6 cells at
            // difficulty 1.
            total += GameMath.placeRandomCells(layer, difficulty + 2, GameMath.randomRange(1, (difficulty + 2) * 2));
            for (int row = 0; row < cols; row++) {
                for (int col = 0; col < rows; col++) {
                    // Each empty, supported cell gets a cube with an even chance.
                    if (row * col < limit && GameMath.randomRange(0, 1) == 1 && !cubes[row][col][layer] && GameMath.isSupported(row, col, layer)) {
                        cubes[row][col][layer] = true;
                        ++total;
                    }
                }
            }
        }
        answers = new String[1];
        answers[0] = "__";
        // At most 64 cubes, so two typed digits suffice.
        boardData[1] = (short) total;
    }

    /**
     * Runs each update of the swing level's motion phase. Every non-idle swing's phase grows by 50
     * and it returns to idle past 1000, after about 21 updates. Whenever a move finishes, the
     * marker display included, three new swaps start, until the clock in slot 65 passes 10000 ms
     * and input opens.
     */
    private static void shuffleSwings() {
        int moved = 0;
        boardData[65] += 80;
        for (int slot = 0; slot < 60; slot += 5) {
            if (boardData[slot + 1] == 5) continue;
            boardData[slot + 0] += 50;
            if (boardData[slot + 0] <= 1000) continue;
            moved = 1;
            boardData[slot + 0] = 0;
            boardData[slot + 1] = 5;
        }
        if (boardData[65] > 10000 && moved != 0) {
            gameState = 6;
            return;
        }
        if (moved != 0) {
            for (int pass = 0; pass <= 2; ++pass) {
                boolean again = true;
                while (again) {
                    again = true;
                    int cell;
                    // Picks random cells until one is idle with an idle neighbour, trying the four
                    // directions from a random start.
                    int target = cell = GameMath.randomRange(0, 11);
                    short rot = (short) GameMath.randomRange(0, 3);
                    int dir = -1;
                    if (boardData[cell * 5 + 1] == 5) {
                        for (int k = 0; k < 4; ++k) {
                            boolean ok = false;
                            int code;
                            switch ((rot + k) % 4) {
                                case 0: {
                                    // Horizontal swap: the cell moves left in state 0 and its
                                    // neighbour right in state 1; the column is cell % 3 and the
                                    // row cell / 3.
                                    ok = cell % 3 > 0 && boardData[(cell - 1) * 5 + 1] == 5;
                                    target = cell - 1;
                                    code = 1;
                                    dir = code;
                                    break;
                                }
                                case 1: {
                                    ok = cell % 3 < 2 && boardData[(cell + 1) * 5 + 1] == 5;
                                    target = cell + 1;
                                    code = 0;
                                    dir = code;
                                    break;
                                }
                                case 2: {
                                    // Vertical swap: the cell moves up in state 2 and its
                                    // neighbour down in state 3.
                                    ok = cell / 3 > 0 && boardData[(cell - 3) * 5 + 1] == 5;
                                    target = cell - 3;
                                    code = 3;
                                    dir = code;
                                    break;
                                }
                                case 3: {
                                    ok = cell / 3 < 3 && boardData[(cell + 3) * 5 + 1] == 5;
                                    target = cell + 3;
                                    code = 2;
                                    dir = code;
                                    break;
                                }
                            }
                            if (!ok) continue;
                            rot = (short) ((rot + k) % 4);
                            again = false;
                            break;
                        }
                    }
                    if (again) continue;
                    boardData[cell * 5 + 1] = rot;
                    boardData[target * 5 + 1] = (short) dir;
                    // The marker flags swap at once. Both swings are drawn with the same sequence
                    // while moving, so their return to their own slots when the move ends looks
                    // like a finished swap.
                    short tmp = boardData[cell * 5 + 4];
                    boardData[cell * 5 + 4] = boardData[target * 5 + 4];
                    boardData[target * 5 + 4] = tmp;
                }
            }
        }
    }

    /**
     * Adds 80 ms to every running card timer; -1 marks a stopped one. Nine slots are stepped
     * whatever the difficulty.
     */
    private static void advanceCardTimers() {
        for (int slot = 0; slot < 36; slot += 4) {
            if (boardData[slot + 3] < 0) continue;
            boardData[slot + 3] += 80;
        }
    }

    /**
     * Replaces every occurrence from left to right; an empty string or empty search text is
     * returned unchanged. "a^b^" with "^" replaced by "\n" gives "a\nb\n".
     */
    private static String replaceAll(String str, String find, String repl) {
        int i;
        if (str.length() == 0) {
            return str;
        }
        int findLen = find.length();
        if (findLen == 0) {
            return str;
        }
        StringBuffer sb = new StringBuffer();
        while ((i = str.indexOf(find)) != -1) {
            if (i != 0) {
                // i - findLen + find.length() equals i, so exactly the text before the match is
                // kept.
                sb.append(str.substring(0, i - findLen + find.length()) + repl);
            } else {
                sb.append(repl);
            }
            str = str.substring(i + findLen);
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Returns sin(angle) × 1024 for whole degrees; negative angles wrap first, so -30 reads as
     * 330, which is entry 30 negated.
     */
    public static long sineLookup(int angle) {
        boolean sign = true;
        int a;
        if ((a = angle % 360) < 0) {
            a = 360 + a;
        }
        // The angle is folded into 0..90 and the sign is kept apart, so sineTable needs entries
        // 0 through 90 only. For example, 200 reads entry 20, negated.
        if (a > 90 && a <= 180) {
            sign = true;
            a = 180 - a;
        } else if (a > 180 && a <= 270) {
            sign = false;
            a -= 180;
        } else if (a > 270 && a <= 360) {
            sign = false;
            a = 360 - a;
        }
        return sineTable[a] * (sign ? 1 : -1);
    }

    /**
     * Splits at each separator, returning null rather than "" for empty fields: "a,,b" gives {"a",
     * null, "b"}, a trailing separator adds a final null, and the result always has at least one
     * element.
     */
    public static String[] splitString(String original, char separator) {
        Vector v = new Vector();
        int start = 0;
        int end = original.indexOf(separator);
        while (end >= 0) {
            String str = original.substring(start, end).equals("") ? null : original.substring(start, end);
            v.addElement(str);
            start = end + 1;
            end = original.indexOf(separator, start);
        }
        String str = original.substring(start, original.length()).equals("") ? null : original.substring(start, original.length());
        v.addElement(str);
        String[] result = new String[v.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) v.elementAt(i);
        }
        return result;
    }

    /**
     * Requests full-screen mode and resets the splash stage and state bytes so the loop begins
     * with the splash.
     */
    public GameMath() {
        this.setFullScreen(true);
        // The resource arrays must exist before the first releaseResources empties them.
        allocateResources();
        splashStage = 0;
        gameState = 0;
        menuState = 0;
        screenId = 0;
    }

    /**
     * Restarts the stage timer and adds the argument to the stage; every call passes 1.
     */
    private static void nextSplashStage(int ms) {
        splashStageTime = baseTime;
        splashStage += ms;
    }

    /**
     * Makes sure a user is registered before an online request. With a stored name it returns at
     * once; otherwise it asks, and a choice of 2 declines. It then sends a type-3 request on a
     * worker thread while runRequest shows a waiting screen, goes to registration on response 0,
     * and otherwise lets handleRequestResult decide whether to retry.
     */
    private boolean connectOnline() {
        if (!Mid.storedUser.equals("")) {
            return true;
        }
        if (this.promptChoice(GameMath.onlineTexts[2]) == 2) {
            return false;
        }
        NetworkTask net = null;
        try {
            boolean done = false;
            while (!done) {
                net = new NetworkTask(3, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                t.start();
                // The alternate screen layout is on only while the request screen shows; the catch
                // turns it off again.
                ReaderScreen.useAltLayout = true;
                this.runRequest(GameMath.onlineTexts[8], t);
                ReaderScreen.useAltLayout = false;
                if (net.responseCode == 0) {
                    GameMath.closeRequest(net);
                    return this.checkRegistration();
                }
                done = this.handleRequestResult(net);
                GameMath.closeRequest(net);
                // A name stored while handling the reply ends the loop, with the name saved.
                if (Mid.storedUser.equals("")) continue;
                Mid.saveState();
                return true;
            }
        } catch (Exception e) {
            ReaderScreen.useAltLayout = false;
            this.showMessage("-1: " + GameMath.onlineTexts[7]);
            GameMath.closeRequest(net);
            return false;
        }
        GameMath.closeRequest(net);
        return false;
    }

    // Toggles cheat mode once the whole code has been typed in sequence.
    private void checkCheatKey(char key) {
        // A wrong key resets the position to 0 without testing that key as the code's first
        // character.
        if (key == this.cheatCode[this.cheatIndex]) {
            if (++this.cheatIndex != this.cheatCode.length) return;
            this.cheatMode = !this.cheatMode;
        }
        this.cheatIndex = 0;
    }

    /**
     * Returns true when the caller should stop retrying, false to send again. 1 and 5 show a
     * message and stop; 2 shows a message and stops only if registration fails; 3 reads a
     * suggested name; 4 reads and saves the assigned user name; 6 shows the server's error byte
     * and asks; other codes ask whether to retry.
     */
    private boolean handleRequestResult(NetworkTask net) throws Exception {
        switch (net.responseCode) {
            case 1: {
                this.showMessage(GameMath.onlineTexts[9]);
                return true;
            }
            case 2: {
                this.showMessage(GameMath.onlineTexts[10]);
                return !this.checkRegistration();
            }
            case 3: {
                // On choice 2 the player enters a name, and the request stops if that fails; other
                // choices send again.
                Mid.storedToken = Mid.readPrefixedString(net.input).toUpperCase();
                if (this.promptChoice(GameMath.onlineTexts[11] + " " + Mid.storedToken) == 2) {
                    return !this.checkRegistration();
                }
                break;
            }
            case 4: {
                Mid.storedUser = Mid.readPrefixedString(net.input).toUpperCase();
                Mid.saveState();
                this.showMessage(GameMath.onlineTexts[13] + " " + Mid.storedUser);
                return true;
            }
            case 5: {
                this.showMessage(GameMath.onlineTexts[12]);
                Mid.storedToken = "";
                return true;
            }
            case 6: {
                if (this.promptChoice(((byte) net.input.read()) + ": " + GameMath.onlineTexts[7] + ". " + GameMath.onlineTexts[14]) == 2) {
                    return true;
                }
                break;
            }
            default: {
                if (this.promptChoice(GameMath.onlineTexts[7] + ". " + GameMath.onlineTexts[14]) != 2) break;
                return true;
            }
        }
        return false;
    }

    /**
     * Ten answers in all end the game.
     */
    private static boolean allRoundsPlayed() {
        if (rightCount + wrongCount == 10) {
            return true;
        }
        return false;
    }

    /**
     * Adds 80 ms of play and, past the hard limit, moves to the time-up state 11 with a fresh
     * animation clock.
     */
    private void updateTimeLeft() {
        elapsedMs += 80;
        // timeLimits holds a pair per level and 8 levels per difficulty. The limit is the sum of
        // the pair, e.g. level 3 at difficulty 1 sums entries 22 and 23.
        if (elapsedMs > timeLimits[level * 2 + difficulty * 2 * 8] + timeLimits[level * 2 + difficulty * 2 * 8 + 1]) {
            gameState = 11;
            animationProgress = 0;
        }
    }

    /**
     * Copies the current screen's entries into itemLabels and resets the box to 35, 40, 89 by 105;
     * the language screen takes its entries from Mid.
     */
    private void loadMenuItems() {
        short[] frames;
        switch (screenId) {
            case 3: {
                frames = Mid.languageItems;
                break;
            }
            default: {
                frames = menuItems[screenId];
            }
        }
        this.itemLabels = frames;
        this.listBounds[0] = 35;
        this.listBounds[1] = 40;
        this.listBounds[2] = 89;
        this.listBounds[3] = 105;
    }

    /**
     * Sends the stored token as a type-2 request and, on response 0, keeps it as the user name and
     * saves. Other replies go through handleRequestResult until it says stop. Returns true only on
     * success.
     */
    private boolean submitName() {
        NetworkTask net = null;
        try {
            boolean done = false;
            while (!done) {
                net = new NetworkTask(2, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                net.output.write(Mid.storedToken.getBytes());
                t.start();
                ReaderScreen.useAltLayout = true;
                this.runRequest(GameMath.onlineTexts[6], t);
                ReaderScreen.useAltLayout = false;
                if (net.responseCode == 0) {
                    Mid.storedUser = Mid.storedToken;
                    Mid.saveState();
                    GameMath.closeRequest(net);
                    return true;
                }
                done = this.handleRequestResult(net);
                GameMath.closeRequest(net);
            }
        } catch (Exception e) {
            ReaderScreen.useAltLayout = false;
            this.showMessage("-2: " + GameMath.onlineTexts[7]);
            GameMath.closeRequest(net);
            return false;
        }
        GameMath.closeRequest(net);
        return false;
    }

    // Draws a filled triangle row by row, pointing up or down.
    private static void drawTriangle(Graphics g, int x, int y, int height, boolean pointUp, int color) {
        g.setColor(color);
        int half = 0;
        // Pointing down starts at full width: height 4 gives rows 7, 5, 3 and 1 px wide; pointing
        // up draws the same rows in reverse.
        if (!pointUp) {
            half = height - 1;
        }
        for (int row = 0; row < height; row++) {
            g.drawLine(x - (half - row), y + row, x + half - row, y + row);
        }
    }

    /**
     * Draws the top bar, the list and the title. paintList reports whether any entry's text
     * reaches the area of the sprite drawn at x 35, and the sprite then uses frame 1. Titles come
     * from labels[screenId], except on the language and level-description screens.
     */
    private void drawMenu(Graphics g) {
        drawTopBar(g);
        g.setClip(0, 0, 128, 160);
        int spriteFrame = paintList(g, true) ? 1 : 0;
        if (screenId == 3) {
            font.drawAligned(g, Mid.languageKeys[Mid.titleIndex], 79, 32, Graphics.HCENTER | Graphics.VCENTER);
        } else if (screenId == 17) {
            font.drawAligned(g, labels[33], 79, 33, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            font.drawAligned(g, labels[screenId], 79, 33, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawSoftKeys(g, screenMode);
        if (sprites[12] != null) {
            sprites[12].drawSequence(g, spriteFrame, 35, 152 - sprites[12].getFrameHeight(0), (byte) 0);
        }
    }

    private static void closeRequest(NetworkTask net) {
        if (net != null && net.input != null) {
            try {
                net.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (net != null && net.connection != null) {
            try {
                net.connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    // Big-endian 32-bit integer at the given offset.
    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    private void layoutItems(int mode, int[] bounds, int count, int itemHeight, int gap, boolean scrollable, int scrollArrow, int contentY, int contentEnd, short[] blocks) {
        int[] heights = new int[count];
        for (int k = 0; k < heights.length; ++k) {
            heights[k] = itemHeight;
        }
        this.setupLayout(mode, bounds, heights, gap, scrollable, scrollArrow, contentY, contentEnd, blocks);
    }

    private void setupLayout(int mode, int[] bounds, int[] itemHeights, int gap, boolean scrollable, int scrollArrow, int contentY, int contentEnd, short[] blocks) {
        this.listType = mode;
        this.itemHeights = itemHeights;
        this.itemGap = gap;
        this.arrowGap = bounds[3] < this.offsetOf(itemHeights.length - 1, true) ? 8 : 0;
        this.listX = bounds[0];
        this.listY = bounds[1] + this.arrowGap;
        this.listWidth = bounds[2];
        this.listHeight = bounds[3] - (this.arrowGap << 1);
        this.sectionTitles = blocks;
        if (this.sectionTitles != null) {
            this.listY += 12;
            this.listHeight -= 24;
        }
        this.scrollMode = scrollArrow;
        this.highlightSelected = true;
        if (this.scrollMode == 1) {
            this.highlightSelected = false;
        }
        this.selectedItem = contentY;
        this.firstVisible = 0;
        this.listTop = contentEnd;

        this.contentHeight = this.offsetOf(itemHeights.length - 1, true);

        boolean uniform = true;
        int first = itemHeights[0];
        for (int k = 1; k < itemHeights.length && uniform; ++k) {
            if (first == itemHeights[k]) continue;
            uniform = false;
        }
        if (this.contentHeight <= this.listHeight) {
            this.listTop = this.listY + (this.listHeight - this.contentHeight >> 1);
        } else {
            if (scrollable && uniform) {
                // Shrink the visible area to a whole number of items and center it.
                int fit = this.listHeight / (itemHeights[0] + gap) * (itemHeights[0] + gap);
                // Example with a 100-pixel clip, 20-pixel items and a 5-pixel gap: 100 / 25 * 25 =
                // 100, and 100 + 20 overflows, so fit becomes 95, i.e. four items and three gaps.
                // listY moves down by 2.
                fit = fit + itemHeights[0] <= this.listHeight ? fit + itemHeights[0] : fit - gap;
                this.listY += this.listHeight - fit >> 1;
                this.listHeight = fit;
            }
            if (this.listTop == -1) {
                this.listTop = this.listY - this.offsetOf(this.firstVisible - 1, true);
            }
        }
        this.updateVisibleRange();
    }

    private static void loadText() {
        labels = GameMath.loadLines("lang.dat");
        onlineTexts = GameMath.loadLines("highscores.dat");
    }

    private static void allocateResources() {
        if (sprites == null) {
            sprites = new AnimatedSprite[15];
        }
        if (fonts == null) {
            fonts = new BitmapFont[3];
        }
        if (images == null) {
            images = new Image[22];
        }
    }

    private void loadMedalSprite() {
        loadTarget = targetMenu;
        loading = true;
        loadSteps = 6;
        loadProgress = 0;
        this.requestRepaint();
        sprites[5] = null;
        sprites[7] = new AnimatedSprite(ResourceLoader.getInstance().loadData("medalla.aej"), -1, false);
        this.requestRepaint();
        this.requestRepaint();
        loading = false;
    }

    private void loadBackground() {
        loadTarget = targetMenu;
        loading = true;
        loadSteps = 5;
        loadProgress = 0;
        this.requestRepaint();
        images[14] = null;
        images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
        this.requestRepaint();
        sprites[12] = new AnimatedSprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        this.requestRepaint();
        loading = false;
    }

    private void refreshView() {
        this.loadMenuItems();
        this.setupList(0, this.listBounds, this.itemLabels.length, GameMath.font.height + 5 + 5, 0, true, 0, null);
    }

    public static void drawPanelBackground(Graphics g) {
        g.drawImage(GameMath.images[0], 64, 0, Graphics.HCENTER | Graphics.TOP);
        GameMath.sprites[12].drawSequence(g, 2, 64, 97, (byte) 0);
        g.setColor(6691133);
        g.drawRect(4, 5, 119, 89);
        g.setColor(15967956);
        g.fillRect(5, 6, 118, 88);
    }

    public final void hideNotify() {
        Mid.pauseGame();
        keyInput.reset();
    }

    public final void keyPressed(int keyCode) {
        keyInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyInput.release(keyCode);
    }

    private void popHistory() {
        // Each saved entry is 10 bytes: screen, screen mode, then two big-endian ints for scroll and
        // focus. Index 2 starts at byte 20.
        int offset = this.historyIndex * 10;
        GameMath.screenId = this.historyBuffer[offset];
        GameMath.screenMode = this.historyBuffer[++offset];
        this.selectedItem = GameMath.readInt(this.historyBuffer, ++offset);
        this.listTop = GameMath.readInt(this.historyBuffer, offset + 4);
        --this.historyIndex;
        this.loadMenuItems();
        this.layoutItems(0, this.listBounds, this.itemLabels.length, font.height + 5 + 5, 0, true, 0, this.selectedItem, this.listTop, null);
    }

    public final void setScreen(byte screen, byte mode) {
        if (screen == 0) {
            this.historyIndex = -1;
        }
        if (screen != GameMath.screenId && (mode & 4) == 4) {
            this.pushHistory();
        }
        GameMath.screenId = screen;
        GameMath.screenMode = mode;
        this.loadMenuItems();
        this.setupList(0, this.listBounds, this.itemLabels.length, font.height + 5 + 5, 0, true, 0, null);
    }

    private void loadGameResources() {
        loadTarget = targetGame;
        loading = true;
        loadSteps = 7;
        loadProgress = 0;
        requestRepaint();
        sprites[12] = new AnimatedSprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        requestRepaint();
        images[17] = ResourceLoader.getInstance().loadImage("logo.png");
        requestRepaint();
        sprites[5] = new AnimatedSprite(ResourceLoader.getInstance().loadData("roboton.ajo"), 0);
        requestRepaint();
        // Every case calls requestRepaint four times, with extra calls where it loads less, so
        // progress moves the same for each game; the default case calls it none.
        switch (level) {
            case 0: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                requestRepaint();
                sprites[4] = new AnimatedSprite(ResourceLoader.getInstance().loadData("mayoramenor.ajo"), 0);
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                requestRepaint();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 1: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                requestRepaint();
                fonts[1] = BitmapFont.load(ResourceLoader.getInstance().loadData("numerosromanos.ajofont"));
                fonts[0] = font;
                requestRepaint();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 2: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                sprites[0] = new AnimatedSprite(ResourceLoader.getInstance().loadData("clock.ajo"), 0);
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                requestRepaint();
                requestRepaint();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 3: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                requestRepaint();
                sprites[3] = new AnimatedSprite(ResourceLoader.getInstance().loadData("objetoscajero.aej"), -1, false);
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                requestRepaint();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 4: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                sprites[2] = new AnimatedSprite(ResourceLoader.getInstance().loadData("monkeychic.ajo"), 0);
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                requestRepaint();
                fonts[0] = font;
                requestRepaint();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 5: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                requestRepaint();
                sprites[11] = new AnimatedSprite(ResourceLoader.getInstance().loadData("farm.ajo"), 0);
                fonts[0] = font;
                requestRepaint();
                break;
            }
            case 6: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                requestRepaint();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 7: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                requestRepaint();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                requestRepaint();
                sprites[9] = new AnimatedSprite(ResourceLoader.getInstance().loadData("definicubes.ajo"), 0);
                requestRepaint();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                requestRepaint();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            default:
                break;
        }
        requestRepaint();
        sprites[14] = null;
        loading = false;
    }

    private void loadSplash() {
        loadTarget = targetMenu;
        loading = true;
        loadSteps = 1;
        loadProgress = 0;
        requestRepaint();
        splashImage = ResourceLoader.getInstance().loadImage("zed.png");
        splashHeight = splashImage.getHeight();
        splashWidth = splashImage.getWidth();
        // centre the splash image on the 128x160 screen
        splashX = 64 - (splashWidth >> 1);
        splashY = 80 - (splashHeight >> 1);
        requestRepaint();
        loading = false;
    }

    private void loadMenuResources() {
        loadTarget = targetMenu;
        releaseResources();
        loading = true;
        loadSteps = 5;
        loadProgress = 0;
        requestRepaint();
        String[] keep = {"fondo.png"};
        ResourceLoader.getInstance().releaseImagesExcept(keep);
        requestRepaint();
        requestRepaint();
        images[17] = ResourceLoader.getInstance().loadImage("logo.png");
        sprites[12] = new AnimatedSprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        images[14] = ResourceLoader.getInstance().loadImage("menu.png");
        font = BitmapFont.load(ResourceLoader.getInstance().loadData("f1.ajofont"));
        ResourceLoader.getInstance().release("f1.ajofont");
        sprites[8] = new AnimatedSprite(ResourceLoader.getInstance().loadData("littlemedalla.ajo"), 0);
        loadProgress = loadSteps;
        requestRepaint();
        loading = false;
    }

    private void loadSaveData() {
        DataInputStream stream = Mid.openRecord(recordName);
        // The record is read in this order: 16 time shorts, 24 score shorts, 4 total shorts, 8
        // interleaved level/best byte pairs, 24 booleans, then defaultsUsed, 129 bytes in all.
        // Changing a size or the order misaligns every later field.
        medalCounts = new short[24];
        bestScores = new short[16];
        testLevels = new byte[8];
        testTrend = new byte[8];
        unlocked = new boolean[24];
        savedScores = new short[4];
        if (stream == null) {
            // no saved data yet: start from defaults and store them
            for (int i = 0; i < 16; i += 2) {
                bestScores[i] = 0;
                bestScores[i + 1] = 0;
            }
            // Each group of three scores is addressed through TIER_GOLD, TIER_SILVER and TIER_BRONZE.
            // These must stay distinct values from 0 to 2, or entries overlap or spill into the
            // next group.
            for (int i = 0; i < 24; i += 3) {
                medalCounts[i + TIER_GOLD] = 0;
                medalCounts[i + TIER_SILVER] = 0;
                medalCounts[i + TIER_BRONZE] = 0;
            }
            for (int i = 0; i < 4; i++) {
                savedScores[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                testLevels[i] = 0;
                testTrend[i] = 0;
            }
            for (int i = 0; i < 24; i += 6) {
                unlocked[i] = true;
            }
            defaultsUsed = true;
            saveData();
            return;
        }
        try {
            for (int i = 0; i < 16; i += 2) {
                bestScores[i] = stream.readShort();
                bestScores[i + 1] = stream.readShort();
            }
            for (int i = 0; i < 24; i += 3) {
                medalCounts[i + TIER_GOLD] = stream.readShort();
                medalCounts[i + TIER_SILVER] = stream.readShort();
                medalCounts[i + TIER_BRONZE] = stream.readShort();
            }
            for (int i = 0; i < 4; i++) {
                savedScores[i] = stream.readShort();
            }
            for (int i = 0; i < 8; i++) {
                testLevels[i] = stream.readByte();
                testTrend[i] = stream.readByte();
            }
            for (int i = 0; i < 24; i++) {
                unlocked[i] = stream.readBoolean();
            }
            defaultsUsed = stream.readBoolean();
            return;
        } catch (Exception ex) {
            saveData();
            return;
        }
    }

    private int offsetOf(int index, boolean withGap) {
        int offset = 0;
        for (int i = 0; i <= index && i < itemHeights.length; i++) {
            offset += itemHeights[i];
            if (i < itemHeights.length - 1 && (i < index || withGap)) {
                offset += itemGap;
            }
        }
        return offset;
    }

    private void updateVisibleRange() {
        firstVisible = -1;
        lastVisible = itemHeights.length - 1;
        int itemY = listTop;
        for (int i = 0; i < itemHeights.length; i++) {
            if (firstVisible == -1 && itemY + itemHeights[i] > listY) {
                firstVisible = i;
            }
            if (itemY >= listY + listHeight) {
                lastVisible = i - 1;
                return;
            }
            itemY += itemHeights[i] + itemGap;
        }
    }

    private boolean paintList(Graphics graphics, boolean checkOverlap) {
        int itemY = listTop;
        boolean overlaps = false;
        // listTop is the screen y of item 0's top; adding the heights of hidden leading items
        // reaches firstVisible.
        for (int i = 0; i < firstVisible; i++) {
            itemY += itemHeights[i] + itemGap;
        }
        if (listType != 1 && listType != 2 && listType != 3) {
            drawPanel(graphics, 35, 25, 89, 120, 198, 33, 78, 6, 10, 29117, 3, 15);
        } else {
            drawDialog(graphics, listX, 50, listWidth, 100, 198, 33, 78, 6, 10, 29117, 3, 30);
        }
        graphics.setColor(65280);
        for (int i = firstVisible; i <= lastVisible; i++) {
            if (listType == 0) {
                graphics.setClip(0, 0, 128, 160);
            } else {
                graphics.setClip(listX, listY, listWidth, listHeight);
            }
            int textLeft;
            switch (screenId) {
                case 6:
                case 16:
                    textLeft = paintListItem(graphics, i, itemY, highlightSelected && i == selectedItem);
                    break;
                default:
                    textLeft = paintListItem(graphics, i, itemY + 5, highlightSelected && i == selectedItem);
                    break;
            }
            if (checkOverlap && textLeft < 35 + sprites[12].getFrameWidth(0)) {
                overlaps = true;
            }
            itemY += itemHeights[i] + itemGap;
        }
        graphics.setClip(0, 0, 128, 160);
        // arrows (and the title of the hidden neighbour) when the list scrolls past its box
        if (listTop < listY) {
            drawTriangle(graphics, listX + (listWidth >> 1), listY - arrowGap + 2, 4, true, -16777216);
            if (sectionTitles != null && firstVisible > 0) {
                font.drawAligned(graphics, labels[sectionTitles[firstVisible - 1]], listX + (listWidth >> 1), listY - arrowGap - 6, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (listTop + contentHeight > listY + listHeight) {
            drawTriangle(graphics, listX + (listWidth >> 1), listY + listHeight + 2, 4, false, -16777216);
            if (sectionTitles != null && lastVisible < sectionTitles.length - 1) {
                font.drawAligned(graphics, labels[sectionTitles[lastVisible + 1]], listX + (listWidth >> 1), listY + listHeight + arrowGap + 6, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        graphics.setColor(-16777216);
        return overlaps;
    }

    private int paintListItem(Graphics graphics, int index, int y, boolean highlighted) {
        int textLeft = 0;
        switch (listType) {
            case 0:
                textLeft = paintTextItem(graphics, index, y, highlighted);
                break;
            case 1:
            case 2:
                paintStatsItem(graphics, listType, index, y);
                break;
            case 3:
                paintRankingItem(graphics, index, y);
                break;
            default:
                break;
        }
        return textLeft;
    }

    private int paintTextItem(Graphics graphics, int index, int y, boolean highlighted) {
        font.setColor(1);
        String text = (screenId == 3 ? Mid.languageNames : labels)[itemLabels[index]];
        if (highlighted) {
            return 79 - (font.drawWavy(graphics, text.toCharArray(), 79, y, Graphics.HCENTER | Graphics.TOP) >> 1);
        }
        return 79 - (font.drawAligned(graphics, text, 79, y, Graphics.HCENTER | Graphics.TOP) >> 1);
    }

    private static void paintStatsItem(Graphics graphics, int type, int index, int y) {
        font.setColor(0);
        font.drawAligned(graphics, labels[12 + index], 64, y + 2, Graphics.HCENTER | Graphics.TOP);
        font.setColor(1);
        graphics.setColor(29117);
        graphics.drawRect(4, y + font.height + 4, 120, font.height * 2 + 6);
        for (int row = 0; row < 2; row++) {
            font.drawAligned(graphics, labels[49 + 2 * index + row], 14, y + font.height * (row + 1) + 2 * (2 + row) + 2, Graphics.LEFT | Graphics.TOP);
            // Each list item owns four time entries (a plain number and a formatted time per row)
            // and six scores (three columns per row). For index 1, row 1, that means bestScores 6
            // and 7 or medalCounts 9 to 11; row labels start at labels[49], two per item.
            if (type == 2) {
                font.drawAligned(graphics, "" + bestScores[index * 4 + row * 2 + 0], 70,
                        y + font.height * (row + 1) + 2 * (2 + row) + 2, Graphics.HCENTER | Graphics.TOP);
                font.drawAligned(graphics, formatTime(bestScores[index * 4 + row * 2 + 1]), 105, y + font.height * (row + 1) + 2 * (2 + row) + 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                for (int column = 0; column < 3; column++) {
                    font.drawAligned(graphics, "" + medalCounts[index * 6 + row * 3 + column],
                            74 + column * 20, y + font.height * (row + 1) + 2 * (2 + row) + 2, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    private static void paintRankingItem(Graphics graphics, int index, int y) {
        font.drawAligned(graphics, ranking[index].name, 9, y + 2, Graphics.LEFT | Graphics.TOP);
        font.drawAligned(graphics, ranking[index].detail, 119, y + 2, Graphics.RIGHT | Graphics.TOP);
        font.drawAligned(graphics, ranking[index].rank + "", 9, y + 4 + font.height, Graphics.LEFT | Graphics.TOP);
        font.drawAligned(graphics, ranking[index].points + "", 115, y + 4 + font.height, Graphics.RIGHT | Graphics.TOP);
        // the highlighted entry's separators blink
        if (ownRank == ranking[index].rank && baseTime % 1000L > 250L) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(29117);
        }
        if (index != 0 && (index - 1 < 0 || ownRank == ranking[index - 1].rank)) {
            if (index == 0 && ownRank == ranking[index].rank && baseTime % 1000L > 250L) {
                graphics.setColor(16777215);
                graphics.fillRect(7, y, 114, 1);
            }
        } else {
            graphics.fillRect(7, y, 114, 1);
        }
        graphics.fillRect(7, y + 6 + font.height * 2, 114, 1);
    }

    private void repeatScroll() {
        if (scrollDirection == -1) {
            return;
        }
        if (scrollMode == 0 && baseTime - lastScrollTime > 400L || scrollMode == 1) {
            scrollList(scrollDirection);
        }
    }

    private void scrollList(int direction) {
        lastScrollTime = baseTime;
        scrollDirection = direction;
        if (scrollMode == 0) {
            // step mode: move the selection and keep it inside the box
            if (scrollDirection == 0) {
                if (selectedItem < itemHeights.length - 1) {
                    selectedItem++;
                }
                if (contentHeight > listHeight && selectedItem >= lastVisible) {
                    lastVisible = selectedItem + 1;
                    if (lastVisible > itemHeights.length - 1) {
                        lastVisible = itemHeights.length - 1;
                    }
                } else if (selectedItem < lastVisible - 1 || listTop + offsetOf(lastVisible, false) <= listY + listHeight) {
                    return;
                }
                listTop = listY + listHeight - offsetOf(lastVisible, false);
                int offset = offsetOf(selectedItem - 1, true);
                if (listTop + offset < listY) {
                    listTop = listY - offset;
                }
                if (listTop > listY) {
                    listTop = listY;
                }
            } else if (scrollDirection == 1) {
                if (selectedItem > 0) {
                    selectedItem--;
                }
                if (contentHeight > listHeight && selectedItem <= firstVisible) {
                    firstVisible = selectedItem - 1;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                } else if (selectedItem != firstVisible + 1 || listTop + offsetOf(firstVisible - 1, false) >= listY) {
                    return;
                }
                listTop = listY - offsetOf(firstVisible - 1, true);
                int offset = offsetOf(selectedItem, false);
                if (listTop + offset > listY + listHeight) {
                    listTop = listY + listHeight - offset;
                }
                if (listTop + contentHeight < listY + listHeight) {
                    listTop = listY;
                }
            }
        } else if (scrollMode == 1 && contentHeight > listHeight) {
            // smooth mode: shift the content two pixels at a time
            if (scrollDirection == 0) {
                listTop -= 2;
                if (listTop + contentHeight < listY + listHeight) {
                    this.listTop = listY + listHeight - contentHeight;
                }
            } else if (scrollDirection == 1) {
                listTop += 2;
                if (listTop > listY) {
                    this.listTop = listY;
                }
            }
        }
        updateVisibleRange();
    }

    private void setupList(int count, int[] heights, int x, int y, int width, boolean highlight, int mode, short[] titles) {
        layoutItems(count, heights, x, y, width, highlight, mode, 0, -1, titles);
    }

    private static void paintResultIcon(Graphics graphics) {
        // The icon appears only in gameState 8 after 500 ms, and resultShown is set only when
        // lastResult differs from WIN_RESULT.
        if (animationProgress > 500 && 8 == gameState) {
            if (lastResult == WIN_RESULT) {
                sprites[1].drawSequence(graphics, 0, 64, 80, (byte) 0);
                return;
            }
            sprites[1].drawSequence(graphics, 1, 64, 80, (byte) 0);
            resultShown = true;
        }
    }

    private static void paintTimer(Graphics graphics) {
        int shakeX = 0;
        int shakeY = 0;
        // shake the timer during the last ten seconds
        boolean nearEnd = elapsedMs + 10000 > timeLimits[level * 2 + difficulty * 16] + timeLimits[level * 2 + difficulty * 16 + 1];
        if (nearEnd && gameState != 12) {
            shakeX = randomRange(-3, 3);
            shakeY = randomRange(-3, 3);
        }
        // The hand sweeps 0 to 180 degrees over the main limit and 180 to 360 over the extra
        // period, and subtracting 90 makes it start pointing up on a screen whose y grows
        // downward. With 30000 and 15000, elapsedMs 15000 gives 0 (pointing right) and 37500
        // gives 180 (pointing left).
        int angle;
        if (elapsedMs < timeLimits[level * 2 + difficulty * 16]) {
            angle = elapsedMs * 180 / timeLimits[level * 2 + difficulty * 16];
        } else {
            int overtime = elapsedMs - timeLimits[level * 2 + difficulty * 16];
            angle = overtime * 180 / timeLimits[level * 2 + difficulty * 16 + 1];
            angle += 180;
        }
        angle -= 90;
        int handX = (int) (timerX + shakeX + (cosineLookup(angle) * 5L >> 10));
        int handY = (int) (timerY + shakeY + (sineLookup(angle) * 5L >> 10));
        // While the angle is strictly between 170 and 190, sequence 5 is drawn at the top centre
        // instead of the dial and hand. With 30000 and 15000 that is roughly elapsedMs 36667 to
        // 38333.
        if (angle > 170 && angle < 190) {
            sprites[1].drawSequence(graphics, 5, 64, sprites[1].getFrameHeight(5) >> 1, (byte) 0);
            return;
        }
        sprites[1].drawSequence(graphics, 4, timerX + shakeX, timerY + shakeY, (byte) 0);
        graphics.setColor(2390942);
        drawThickLine(graphics, timerX + shakeX, timerY + shakeY, handX, handY);
    }

    public final void paint(Graphics graphics) {
        render(graphics);
    }

    private void render(Graphics graphics) {
        if (!busy) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 160);
            return;
        }
        if (loading) {
            drawLoadingBar(graphics);
            return;
        }
        if (activeScreen != null) {
            activeScreen.paint(graphics);
            return;
        }
        switch (menuState) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                drawMenu(graphics);
                break;
            case 2:
                if (gameState > 3) {
                    switch (level) {
                        case 0:
                            drawCardPuzzle(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 1:
                            drawRomanPuzzle(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 2:
                            drawClockPuzzle(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 3:
                            drawCashierPuzzle(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 4:
                            drawSwingPuzzle(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 5:
                            drawFarmPuzzle(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 6:
                            drawSquaresPuzzle(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 7:
                            drawCubePuzzle(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        default:
                            break;
                    }
                    if (gameState == 12) {
                        sprites[1].drawSequence(graphics, 6, 64, 80, (byte) 0);
                    }
                    if (gameState == 4) {
                        // the robot slides up during the first second
                        int robotY = 160 - (sprites[5].getFrameHeight(0) >> 1);
                        if (animationProgress < 1000) {
                            robotY = 160 - animationProgress * (sprites[5].getFrameHeight(0) >> 1) / 1000;
                        }
                        if (-1 == sprites[5].drawTimedFrame(graphics, 0, animationProgress - 1000, 64, robotY, (byte) 0, false)) {
                            setStartStage();
                        }
                    }
                    drawTriangle(graphics, 120, 156, 4, false, 0);
                    break;
                }
                if (gameState == 1) {
                    drawField(graphics);
                }
                break;
            case 4:
                if (gameState > 0) {
                    graphics.setColor(15362168);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.drawImage(images[17], 64, 0, Graphics.HCENTER | Graphics.TOP);
                    font.drawAligned(graphics, labels[74], 64, 100, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 5:
                if (gameState == 1) {
                    // With wipeCovering set the fade runs over nothing; otherwise the screen is
                    // drawn beneath it first.
                    if (!wipeCovering) {
                        drawChart(graphics);
                    }
                    drawWipe(graphics);
                    break;
                }
                if (gameState > 0) {
                    drawChart(graphics);
                }
                break;
            case 6:
                if (gameState == 0) {
                    if (!wipeCovering) {
                        drawTopBar(graphics);
                        paintList(graphics, false);
                        drawSoftKeys(graphics, 4);
                    }
                    drawWipe(graphics);
                    break;
                }
                if (gameState > 2) {
                    drawTopBar(graphics);
                    paintList(graphics, false);
                    drawSoftKeys(graphics, 4);
                }
                break;
            case 7:
                if (gameState > 0) {
                    drawTopBar(graphics);
                    paintList(graphics, false);
                    drawSoftKeys(graphics, 1);
                }
                break;
            case 8:
                drawShrink(graphics);
                break;
            default:
                break;
        }
        if (cheatMode) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, 5, 5);
        }
    }

    private void drawSplash(Graphics graphics) {
        splashPainted = false;
        switch (splashStage) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(splashImage, splashX, splashY, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                splashCleared = true;
                // falls through to clear the screen
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                break;
            default:
                break;
        }
        splashPainted = true;
    }

    private static void drawLoadingBar(Graphics graphics) {
        graphics.setColor(9643149);
        graphics.fillRect(4, 154, 120, 4);
        graphics.setColor(-16777216);
        graphics.fillRect(5, 155, 118, 2);
        graphics.setColor(15391736);
        // loadSteps must be non-zero. The bar width scales to 118 pixels; for example, 3 of 6
        // gives 59.
        graphics.fillRect(5, 155, loadProgress * 118 / loadSteps, 2);
    }

    private static void openPurchaseUrl() throws Exception {
        int prefix = Integer.parseInt(Mid.zedId.substring(0, 3));
        byte[] idBytes = hexToBytes(Mid.zedId.substring(3));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(buffer)).writeShort(prefix);
        out.write(idBytes);
        out.write(132);
        out.write(1);
        out.writeInt(1001);
        String payload = Mid.toHex(Mid.encryptBytes(buffer.toByteArray()), false);
        Mid.instance.platformRequest(Mid.gatewayUrl + "?dat=" + payload);
        busy = false;
    }

    private static void raiseTestLevel(int index) {
        if (testLevels[index] < 2) {
            testLevels[index]++;
        }
    }

    private static void lowerTestLevel(int index) {
        if (testLevels[index] > 0) {
            testLevels[index]--;
        }
    }

    private static void unlock(int index) {
        unlocked[index] = true;
    }

    private static boolean isUnlocked(int index) {
        return unlocked[index];
    }

    private static void nextTestPuzzle() {
        int slot;
        if ((slot = level >> 1) < 0) {
            slot = 0;
        } else {
            ++slot;
        }

        // The next pair of levels is chosen here. For example, level 2 gives slot 2 and checks
        // unlocked[15]. If that flag is set, level 4 or 5 is picked at random; otherwise level 4.
        // Reaching level 2 with a tier-0 result sets unlocked[15] below, which is what unlocks the
        // odd level.
        level = (byte) (unlocked[((slot << 1) + 1) * 3] ? (slot << 1) + randomRange(0, 1) : slot << 1);
        difficulty = testLevels[level];
        menuState = 2;
        gameState = 0;
    }

    private void updateGame() {
        baseTime += 80L;
        animationProgress += 80;
        dispatchKeys();
        stateSwitch: switch (menuState) {
            case 0:
                advanceLoading();
                return;
            case 1:
                repeatScroll();
                return;
            case 2:
                switch (gameState) {
                    case 0:
                        historyIndex = -1;
                        elapsedMs = 0;
                        rightCount = 0;
                        wrongCount = 0;
                        releaseResources();
                        loadBackground();
                        ReaderScreen.showScreen(0, 4, labels[61 + level].toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
                        releaseResources();
                        loadGameResources();
                        initRound();
                        gameState = 1;
                        break stateSwitch;
                    case 1:
                        if (advanceClear()) {
                            setStartStage();
                            gameState = 4;
                            if (playMode == 1) {
                                difficulty = testLevels[level];
                            }
                            animationProgress = 0;
                            break stateSwitch;
                        }
                        return;
                    case 3:
                        initRound();
                        setStartStage();
                        break stateSwitch;
                    case 5: {
                        updateTimeLeft();
                        byte nextState;
                        switch (level) {
                            case 0:
                                if (animationProgress > 2000 + difficulty * 1000) {
                                    for (int i = 0; i < 36; i += 4) {
                                        boardData[i + 2] = 7;
                                    }
                                    nextState = 10;
                                    break;
                                }
                                break stateSwitch;
                            case 2:
                                if (animationProgress > 2000) {
                                    nextState = 6;
                                    break;
                                }
                                break stateSwitch;
                            case 4:
                                shuffleSwings();
                                return;
                            case 5:
                                updateMovingItems();
                                return;
                            default:
                                break stateSwitch;
                        }
                        gameState = nextState;
                        break stateSwitch;
                    }
                    case 6:
                        updateTimeLeft();
                        switch (level) {
                            case 0:
                                advanceCardTimers();
                                return;
                            default:
                                return;
                        }
                    case 7:
                    case 9:
                        updateTimeLeft();
                        switch (level) {
                            case 2:
                                if (gameState == 7) {
                                    advanceClock();
                                } else {
                                    while (!advanceClock()) {}
                                }
                                boardData[14] += 80;
                                break;
                            case 4: {
                                boolean allDone = true;
                                if (boardData[64] >= 0) {
                                    boardData[64] += 80;
                                }
                                for (int i = 0; i < 60; i += 5) {
                                    if (boardData[i + 1] == 6 || boardData[i + 1] == 7) {
                                        boardData[i + 0] += 50;
                                        if (boardData[i + 0] > 1000) {
                                            boardData[i + 0] = 1000;
                                        } else {
                                            allDone = false;
                                        }
                                    }
                                }
                                if (allDone) {
                                    if (boardData[63] == 1) {
                                        if (boardData[62] - 1 != difficulty) {
                                            gameState = 6;
                                            return;
                                        }
                                        animationProgress = 0;
                                        gameState = 8;
                                        lastResult = WIN_RESULT;
                                        rightCount++;
                                        return;
                                    }
                                    animationProgress = 0;
                                    gameState = 8;
                                    lastResult = LOSE_RESULT;
                                    wrongCount++;
                                }
                                return;
                            }
                            default:
                                break;
                        }
                        break stateSwitch;
                    case 8:
                        updateTimeLeft();
                        switch (level) {
                            case 0:
                                advanceCardTimers();
                                break;
                            default:
                                break;
                        }
                        if (animationProgress > 2500) {
                            if (!allRoundsPlayed()) {
                                gameState = 3;
                                break stateSwitch;
                            }
                            gameState = 0;
                            menuState = 3;
                            break stateSwitch;
                        }
                        return;
                    case 10:
                        updateTimeLeft();
                        // This plain break leaves only the inner switch, so state 10 runs
                        // advanceCardTimers. Every break stateSwitch skips it.
                        break;
                    case 11:
                        if (animationProgress > 5000) {
                            animationProgress = 0;
                            gameState = 12;
                            break stateSwitch;
                        }
                        return;
                    case 12:
                        if (animationProgress > 2000) {
                            gameState = 0;
                            menuState = 3;
                            break stateSwitch;
                        }
                        return;
                    default:
                        return;
                }
                advanceCardTimers();
                return;
            case 3:
                if (gameState == 0) {
                    loadMedalSprite();
                    computeResults();
                    boardData[5] = (short) getMedalTier(boardData[3]);
                    int messageIndex = 0;
                    if (boardData[5] != -1) {
                        messageIndex = 69 + boardData[5];
                    } else if (wrongCount <= 2 && rightCount >= 8 && boardData[0] < 75) {
                        messageIndex = 84;
                    } else if (wrongCount <= 3 && rightCount >= 7 && boardData[0] == 100) {
                        messageIndex = 85;
                    } else if (wrongCount > 5) {
                        messageIndex = 86;
                    } else {
                        messageIndex = 87;
                    }

                    ReaderScreen.showScreen(0, 3, labels[messageIndex].toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
                    if (boardData[5] != -1) {
                        countMedal();
                    }

                    if (playMode == 1) {
                        int medalMessage = 0;
                        if (boardData[5] == 0 || boardData[5] == 1 && testTrend[level] == 1 && difficulty != 2) {
                            testTrend[level] = 0;
                            medalMessage = 80;
                            raiseTestLevel(level);
                        } else if (boardData[5] == 1 && difficulty != 2) {
                            testTrend[level] = 1;
                            medalMessage = 81;
                        } else if (boardData[4] < 20 && testTrend[level] != -1 && difficulty != 0) {
                            testTrend[level] = -1;
                            medalMessage = 82;
                        } else if (boardData[4] < 20 && testTrend[level] == -1 && difficulty != 0) {
                            testTrend[level] = 0;
                            medalMessage = 83;
                            lowerTestLevel(level);
                        }

                        if (medalMessage != 0) {
                            ReaderScreen.showScreen(0, 3, labels[medalMessage].toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
                        }

                        // Index 3 * (1 + level / 2 * 2) is the flag nextTestPuzzle reads for this
                        // pair. For example, levels 2 and 3 both use index 9.
                        if (boardData[5] == 0 && !isUnlocked(3 * (1 + level / 2 * 2))) {
                            unlock(3 * (1 + level / 2 * 2));
                            ReaderScreen.showScreen(0, 3, (labels[92] + labels[49 + (1 + level / 2 * 2)]).toCharArray(), labels[49 + (1 + level / 2 * 2)].toCharArray(), font, this, 1);
                        }
                    } else if ((boardData[5] == 1 || boardData[5] == 0) && difficulty < 2 && !isUnlocked(level * 3 + difficulty + 1)) {
                        unlock(level * 3 + difficulty + 1);
                        ReaderScreen.showScreen(0, 3, (labels[93] + " " + labels[49 + level]).toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
                    }

                    if (updateBestScore(boardData[3])) {
                        ReaderScreen.showScreen(0, 3, (labels[75] + " " + formatTime(bestScores[level * 2 + 1]) + " " + bestScores[level * 2]).toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
                    }

                    saveData();
                    if (playMode == 1) {
                        int slot = level >> 1;
                        testScores[slot] = boardData[3];
                        if (level < 6) {
                            nextTestPuzzle();
                            break;
                        }
                        menuState = 5;
                        gameState = 0;
                    } else {
                        releaseResources();
                        loadMenuResources();
                        menuState = 1;
                        setScreen((byte) 0, (byte) 1);
                    }
                    return;
                }
                break;
            case 4:
                if (gameState == 0) {
                    animationProgress = 0;
                    gameState = 1;
                    return;
                }

                if (animationProgress > 5000) {
                    menuState = 1;
                    gameState = 0;
                    ReaderScreen.showScreen(0, 1, String.valueOf(labels[73]).toCharArray(), labels[72].toCharArray(), font, this, 1);
                    setScreen((byte) 0, (byte) 1);
                    return;
                }
                break;
            case 5:
                if (gameState == 1) {
                    if (stepWipe()) {
                        gameState = wipeNextState;
                        return;
                    }
                    break;
                }

                // initChart may set gameState. That value is kept in wipeNextState and restored once the
                // scroll finishes.
                if (gameState == 0) {
                    releaseResources();
                    initChart();
                    wipeNextState = gameState;
                    gameState = 1;
                    animationProgress = 0;
                    return;
                }

                if (gameState == 3 && animationProgress > 1000) {
                    ++gameState;
                    return;
                }
                break;
            case 6:
                if (gameState != 1 && gameState != 2) {
                    if (gameState == 0 && stepWipe()) {
                        gameState = 3;
                    }
                    repeatScroll();
                    return;
                }

                initRecordsList();
                gameState = 0;
                return;
            case 7:
                if (gameState == 0) {
                    showRanking();
                    gameState = 1;
                    return;
                }

                repeatScroll();
                return;
            case 8:
                if (isFadeDone()) {
                    busy = false;
                }
                break;
            default:
                break;
        }
    }

    private void showRanking() {
        NetworkTask.submitScore(baseTime, 0, 1, 0);
        baseTime = 0L;
        // Each row is 6 pixels plus two font lines; a font height of 10 gives 26. rowsHeight holds the
        // total height of all records.
        rowHeight = 6 + font.height * 2;
        rowsHeight = rowHeight * ranking.length;
        setupList(3, new int[]{4, 50, 120, 100}, ranking.length, rowHeight, 0, false, 1, null);
    }

    private void onKey(char key) {
        keySwitch: switch (menuState) {
            case 0:
                skipSplash();
                return;
            case 1:
                scrollDirection = -1;
                onMenuKey(key);
                return;
            case 2:
                if (key == 1) {
                    Mid.pauseGame();
                }

                // With cheatMode on, '1', '3' and '7' jump to the round result with fixed tallies.
                // '9' sets elapsedMs to four thirds of a timeLimits entry.
                if (cheatMode) {
                    if (key == '1') {
                        rightCount = 0;
                        wrongCount = 10;
                        elapsedMs = 414000;
                        gameState = 8;
                    } else if (key == '3') {
                        rightCount = 10;
                        wrongCount = 0;
                        gameState = 8;
                    } else if (key == '7') {
                        rightCount = 5;
                        wrongCount = 5;
                        gameState = 8;
                    } else if (key == '9') {
                        elapsedMs = (timeLimits[level * 2 + difficulty * 16] << 2) / 3;
                    }
                }

                switch (level) {
                    case 0:
                        if (gameState == 6) {
                            onCardKey(key);
                        }
                        break;
                    case 1:
                        if (gameState != 6 && gameState != 7) {
                            break;
                        }
                        inputRoman(key);
                        return;
                    case 2:
                        if (gameState == 6) {
                            inputClock(key);
                            return;
                        }
                        if (gameState == 7) {
                            return;
                        }
                        break;
                    case 3:
                        if (gameState == 6) {
                            inputChange(key);
                            return;
                        }
                        break;
                    case 4:
                        if (gameState != 6 && gameState != 7) {
                            break;
                        }
                        onSwingKey(key);
                        return;
                    case 5:
                        if (gameState != 6 && gameState != 7) {
                            break;
                        }
                        inputFarm(key);
                        return;
                    case 6:
                    case 7:
                        if (gameState != 6 && gameState != 7) {
                            break;
                        }
                        inputNumber(key);
                        return;
                    default:
                        break;
                }
                break;
            case 4:
                menuState = 1;
                gameState = 0;
                ReaderScreen.showScreen(0, 1, String.valueOf(labels[73]).toCharArray(), labels[72].toCharArray(), font, this, 1);
                setScreen((byte) 0, (byte) 1);
                return;
            case 5:
                if (historyIndex != -1 && key == 1 || historyIndex == -1 && (key == 0 || key == '5')) {
                    if (gameState == 2) {
                        gameState = 3;
                        animationProgress = 0;
                        return;
                    }

                    if (gameState >= 3) {
                        if (historyIndex == -1) {
                            saveData();
                            releaseResources();
                            loadMenuResources();
                            menuState = 1;
                            gameState = 0;
                            if (Mid.pgReady && ReaderScreen.showScreen(1, 1, onlineTexts[0].toCharArray(), labels[19].toCharArray(), font, this, 3) == 1 && sendRequest((byte) 1)) {
                                menuState = 7;
                                gameState = 0;
                            }
                            setScreen((byte) 0, (byte) 1);
                            break;
                        }
                        releaseResources();
                        loadMenuResources();
                        menuState = 1;
                        gameState = 0;
                        return;
                    }
                }
                break;
            case 6:
                scrollDirection = -1;
                onRecordsKey(key);
                return;
            case 7:
                switch (key) {
                    case 0:
                    case 2:
                    case '5':
                        menuState = 1;
                        gameState = 0;
                        refreshView();
                        break;
                    case 5:
                    case '2':
                        // Keys '2' and '8' share handlers with the up and down codes 5 and 6.
                        scrollList(1);
                        break keySwitch;
                    case 6:
                    case '8':
                        scrollList(0);
                        break keySwitch;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    private static void inputChange(char key) {
        String head;
        String tail;
        if (key >= '0' && key <= '9') {
            head = answers[0].substring(0, boardData[15]);
            tail = answers[0].substring(boardData[15] + 1, 5);
            answers[0] = head + String.valueOf(key) + tail;
            boardData[15]++;
            // position 2 holds the separator between hours and minutes
            if (boardData[15] == 2) {
                boardData[15]++;
            }

            if (boardData[15] == 5) {
                if (parseAmount(answers[0]) == boardData[14] - boardData[13]) {
                    lastResult = WIN_RESULT;
                    ++rightCount;
                } else {
                    lastResult = LOSE_RESULT;
                    ++wrongCount;
                }

                animationProgress = 0;
                gameState = 8;
            }
            return;
        }
        if (key == '\t' || key == '*') {
            if (boardData[15] == 3) {
                boardData[15]--;
            }

            if (boardData[15] > 0) {
                head = answers[0].substring(0, boardData[15] - 1);
                tail = answers[0].substring(boardData[15], 5);
                answers[0] = head + "_" + tail;
                boardData[15]--;
            }
        }
    }

    private static void inputRoman(char key) {
        String head;
        String tail;
        if (key >= '0' && key <= '9') {
            head = answers[1].substring(0, boardData[1]);
            tail = answers[1].substring(boardData[1] + 1, difficulty + 1);
            answers[1] = head + String.valueOf(key) + tail;
            boardData[1]++;
            if (boardData[1] == difficulty + 1) {
                if (parseNumber(answers[1]) == boardData[2]) {
                    lastResult = WIN_RESULT;
                    ++rightCount;
                } else {
                    lastResult = LOSE_RESULT;
                    ++wrongCount;
                }

                animationProgress = 0;
                gameState = 8;
            }
            return;
        }
        if ((key == '\t' || key == '*') && boardData[1] > 0) {
            head = answers[1].substring(0, boardData[1] - 1);
            tail = answers[1].substring(boardData[1], difficulty + 1);
            answers[1] = head + "_" + tail;
            boardData[1]--;
        }
    }

    private static void inputFarm(char key) {
        if (key >= '0' && key <= '9') {
            answers[boardData[7]] = String.valueOf(key);
            boardData[7]++;
            if (boardData[7] == 3) {
                if (answers[0].equals(String.valueOf(boardData[0])) && answers[1].equals(String.valueOf(boardData[1])) && answers[2].equals(String.valueOf(boardData[2]))) {
                    lastResult = WIN_RESULT;
                    ++rightCount;
                } else {
                    lastResult = LOSE_RESULT;
                    ++wrongCount;
                }

                animationProgress = 0;
                gameState = 8;
                return;
            }
        } else if ((key == '\t' || key == '*') && boardData[7] > 0) {
            answers[boardData[7] - 1] = "_";
            boardData[7]--;
        }
    }

    private static boolean isAnswerCorrect(int value) {
        if (level == 7 && boardData[1] == value || level == 6 && countSquares() == value) {
            return true;
        }
        return false;
    }

    private void inputNumber(char key) {
        int cursorSlot = 17;
        if (level == 7) {
            cursorSlot = 2;
        }

        String head;
        String tail;
        if (key >= '0' && key <= '9') {
            head = answers[0].substring(0, boardData[cursorSlot]);
            tail = answers[0].substring(boardData[cursorSlot] + 1, 2);
            answers[0] = head + String.valueOf(key) + tail;
            boardData[cursorSlot]++;
            if (boardData[cursorSlot] == 2) {
                if (isAnswerCorrect(parseNumber(answers[0]))) {
                    lastResult = WIN_RESULT;
                    ++rightCount;
                } else {
                    lastResult = LOSE_RESULT;
                    ++wrongCount;
                }

                animationProgress = 0;
                gameState = 8;
            }
            return;
        }
        if ((key == '\t' || key == '*') && boardData[cursorSlot] > 0) {
            head = answers[0].substring(0, boardData[cursorSlot] - 1);
            tail = answers[0].substring(boardData[cursorSlot], 2);
            answers[0] = head + "_" + tail;
            boardData[cursorSlot]--;
        }
    }

    private static void inputClock(char key) {
        String head;
        String tail;
        if (key >= '0' && key <= '9') {
            head = answers[0].substring(0, boardData[10]);
            tail = answers[0].substring(boardData[10] + 1, 5);
            answers[0] = head + String.valueOf(key) + tail;
            boardData[10]++;
            // position 2 holds the separator between hours and minutes
            if (boardData[10] == 2) {
                boardData[10]++;
            }

            if (boardData[10] == 5) {
                int endMinutes = boardData[4] + boardData[5] * 60;
                int startMinutes = boardData[0] + boardData[1] * 60;
                // The step is a twentieth of the time to pass, capped at 10 minutes so that a step
                // never carries the clock past the target's hour. When the end is before the start,
                // the clock goes round: a difference of -40 gives 680 / 20 = 34, which becomes 10.
                short steps;
                if (endMinutes - startMinutes < 0) {
                    steps = (short) ((720 + (endMinutes - startMinutes)) / 20);
                } else {
                    steps = (short) ((endMinutes - startMinutes) / 20);
                }
                boardData[12] = (short) (steps > 10 ? (short) 10 : steps);

                if (boardData[12] == 0) {
                    boardData[12] = 1;
                }

                gameState = 7;
            }
            return;
        }
        if (key == '\t' || key == '*') {
            if (boardData[10] == 3) {
                boardData[10]--;
            }

            if (boardData[10] > 0) {
                head = answers[0].substring(0, boardData[10] - 1);
                tail = answers[0].substring(boardData[10], 5);
                answers[0] = head + "_" + tail;
                boardData[10]--;
            }
        }
    }

    /** One entry of the record list read from the server. */
    public static final class Effect {
        public int rank;
        public String detail;
        public String name;
        public long points;
    }

    private static void onSwingKey(char key) {
        switch (key) {
            case 0:
            case 2:
            case '5':
                if (boardData[62] - 1 == difficulty) {
                    break;
                }
                int index = (boardData[61] * 3 + boardData[60]) * 5;
                if (boardData[index + 1] == 6 ||
                    boardData[index + 1] == 7) {
                    break;
                }
                boolean row = boardData[index + 4] == 1;
                boardData[64] = (short) (row ? 0 : -1);
                boardData[index + 1] = (short) (row ? 6 : 7);
                boardData[63] = (short) (row ? 1 : 0);
                boardData[64] = 0;
                boardData[62] += 1;
                gameState = (byte) (row ? 7 : 9);
                break;
            case 3:
            case '4':
                if (boardData[60] == 0) {
                    boardData[60] = 2;
                    break;
                }
                boardData[60] -= 1;
                break;
            case 4:
            case '6':
                if (boardData[60] == 2) {
                    boardData[60] = 0;
                    break;
                }
                boardData[60] += 1;
                break;
            case 5:
            case '2':
                if (boardData[61] == 0) {
                    boardData[61] = 3;
                    break;
                }
                boardData[61] -= 1;
                break;
            case 6:
            case '8':
                if (boardData[61] == 3) {
                    boardData[61] = 0;
                    break;
                }
                boardData[61] += 1;
                break;
        }
    }

    private static void skipSplash() {
        splashStage = 3;
    }

    private static void onCardKey(char key) {
        switch (key) {
            case 0:
            case 2:
            case '5': {
                // After a wrong pick, resultShown stays false and every selection is refused until
                // it is set true again.
                if (!resultShown) {
                    return;
                }
                int index = (boardData[40] * 3 + boardData[39]) * 4;
                if (boardData[index + 2] != 0) {
                    return;
                }
                if (boardData[index + 1] == boardData[43]) {
                    boardData[index + 2] = 5;
                    boardData[43] = (short) (boardData[43] + 1);
                    boardData[index + 3] = 0;
                    return;
                }
                resultShown = false;
                boardData[index + 2] = 6;
                boardData[index + 3] = 0;
                break;
            }
            case 3:
            case '4':
                if (boardData[39] == 0) {
                    boardData[39] = (short) (boardData[41] - 1);
                    break;
                }
                boardData[39] = (short) (boardData[39] - 1);
                break;
            case 4:
            case '6':
                if (boardData[39] == boardData[41] - 1) {
                    boardData[39] = 0;
                    break;
                }
                boardData[39] = (short) (boardData[39] + 1);
                break;
            case 5:
            case '2':
                if (boardData[40] == 0) {
                    boardData[40] = boardData[42];
                    break;
                }
                boardData[40] = (short) (boardData[40] - 1);
                break;
            case 6:
            case '8':
                if (boardData[40] == boardData[42]) {
                    boardData[40] = 0;
                    break;
                }
                boardData[40] = (short) (boardData[40] + 1);
                break;
        }
    }

    private void onRecordsKey(char key) {
        switch (key) {
            case 6:
            case '8':
                scrollList(0);
                break;
            case 5:
            case '2':
                scrollList(1);
                break;
            case 1:
                menuState = 1;
                gameState = 0;
                this.refreshView();
                break;
        }
    }

    private void onMenuKey(char key) {
        switch (key) {
            case 0:
            case 2:
            case '5':
                onMenuCommand(itemLabels[selectedItem]);
                break;
            case 1:
                switch (menuState) {
                    case 1:
                        if (historyIndex >= 0) {
                            popHistory();
                        }
                        break;
                }
                break;
            case 3:
            case '4':
                break;
            case 4:
            case '6':
                break;
            case 5:
            case '2':
                scrollList(1);
                break;
            case '3':
                if (cheatMode) {
                    unlocked[0] = true;
                    unlocked[1] = true;
                    unlocked[2] = true;
                }
                break;
            case '7':
                if (cheatMode) {
                    for (int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = true;
                    }
                }
                break;
            case 6:
            case '8':
                scrollList(0);
                break;
        }
    }

    private void onKeyReleased(char key) {
        switch (menuState) {
            case 1:
            case 6:
            case 7:
                clearHold();
                break;
        }
    }

    // Drains the queued key events: 0 is a press, 1 a release.
    private void dispatchKeys() {
        if (keyInput == null) {
            return;
        }
        while (keyInput.hasPending) {
            char key = keyInput.nextKey();
            switch (keyInput.eventType) {
                case 0:
                    onKey(key);
                    checkCheatKey(key);
                    break;
                case 1:
                    onKeyReleased(key);
                    break;
                default:
                    continue;
            }
            keyInput.eventType = -100;
        }
    }

    private void clearHold() {
        scrollDirection = -1;
    }

    private void advanceLoading() {
        switch (splashStage) {
            case 0:
                loadSplash();
                nextSplashStage(1);
                return;
            case 1:
                // The splash stage moves on only when splashPainted is set and more than 3000 ms
                // separate splashStageTime and baseTime.
                if (splashPainted && baseTime - splashStageTime > 3000L) {
                    nextSplashStage(1);
                    return;
                }
                break;
            case 2:
                if (splashCleared) {
                    nextSplashStage(1);
                    return;
                }
                break;
            case 3:
                releaseSplash();
                loadMenuResources();
                loadSaveData();
                loadText();
                menuState = 4;
                gameState = 0;
                break;
        }
    }

    private void relayout() {
        updateVisibleRange();
    }

    private boolean readRanking(ByteArrayInputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        // Layout: a signed count byte, then, if it is non-zero, an int total and count records. A
        // count of 0 yields an empty array and leaves ownRank unchanged.
        int count = in.readByte();
        if (count == 0) {
            ranking = new Effect[0];
        }
        if (count != 0) {
            ownRank = in.readInt();
            ranking = new Effect[count];
            for (int i = 0; i < ranking.length; i++) {
                ranking[i] = new Effect();
                ranking[i].rank = in.readInt();
                ranking[i].name = Mid.readString(input);
                byte[] code = new byte[3];
                in.read(code);
                ranking[i].detail = new String(code);
                ranking[i].points = in.readLong();
                in.readInt(); // unused value
            }
        }
        return true;
    }

    private boolean checkRegistration() {
        Mid.storedToken = askText(onlineTexts[5], 3, 14);
        if (!Mid.storedToken.equals("")) {
            return submitName();
        }
        return false;
    }

    public final void runGameLoop() {
        keyInput.reset();
        lastTick = System.currentTimeMillis();
        accumulator = 0;
        busy = true;
        while (busy) {
            repaintNeeded = false;
            accumulator += elapsedTick();
            // Runs fixed 80 ms steps for the time that has passed
            while (accumulator >= 80 && busy) {
                repaintNeeded = true;
                updateGame();
                accumulator -= 80;
            }
            if (repaintNeeded) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keyInput.reset();
    }

    private static void saveData() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);

            // Record layout under recordName: 16 shorts bestScores, 24 shorts medalCounts, 4 shorts
            // savedScores, 8 interleaved testLevels/testTrend byte pairs, 24 row flags and a defaults
            // flag. That is 32+48+8+16+24+1 = 129 bytes, and any reader must follow this exact
            // order.
            for (int i = 0; i < 16; i += 2) {
                dos.writeShort(bestScores[i]);
                dos.writeShort(bestScores[i + 1]);
            }
            for (int i = 0; i < 24; i += 3) {
                dos.writeShort(medalCounts[i]);
                dos.writeShort(medalCounts[i + 1]);
                dos.writeShort(medalCounts[i + 2]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeShort(savedScores[i]);
            }
            for (int i = 0; i < 8; i++) {
                dos.writeByte(testLevels[i]);
                dos.writeByte(testTrend[i]);
            }
            for (int i = 0; i < 24; i++) {
                dos.writeBoolean(unlocked[i]);
            }
            dos.writeBoolean(defaultsUsed);

            Mid.saveStream(recordName, out);
            dos.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeBigEndianInt(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value & 0xFF000000) >> 24);
        data[offset + 1] = (byte) ((value & 0xFF0000) >> 16);
        data[offset + 2] = (byte) ((value & 0xFF00) >> 8);
        data[offset + 3] = (byte) (value & 0xFF);
    }

    private void setFullScreen(boolean flag) {
        this.setFullScreenMode(flag);
    }

    private void onMenuCommand(int command) {
        if (screenId == 3) {
            return;
        }
        if (screenId == 17) {
            switch (command) {
                case 49:
                    ReaderScreen.showScreen(0, 1, labels[61].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
                case 50:
                    ReaderScreen.showScreen(0, 1, labels[62].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
                case 51:
                    ReaderScreen.showScreen(0, 1, labels[63].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
                case 52:
                    ReaderScreen.showScreen(0, 1, labels[64].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
                case 53:
                    ReaderScreen.showScreen(0, 1, labels[65].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
                case 54:
                    ReaderScreen.showScreen(0, 1, labels[66].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
                case 55:
                    ReaderScreen.showScreen(0, 1, labels[67].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
                case 56:
                    ReaderScreen.showScreen(0, 1, labels[68].toCharArray(), labels[33].toCharArray(), font, this, 4);
                    return;
            }
        } else {
            switch (command) {
                case 12:
                case 13:
                case 14:
                case 15:
                    setScreen((byte) command, (byte) 5);
                    return;

                case 16:
                    setScreen((byte) 16, (byte) 5);
                    return;

                case 17:
                    setScreen((byte) 7, (byte) 5);
                    return;

                case 18:
                    setScreen((byte) 2, (byte) 5);
                    return;

                case 19:
                    setScreen((byte) 6, (byte) 5);
                    return;

                case 20:
                    if (Mid.pgEnabled) {
                        try {
                            int handled = ReaderScreen.showScreen(
                                    1,
                                    1,
                                    labels[46].toCharArray(),
                                    labels[20].toCharArray(),
                                    font,
                                    this,
                                    3
                            );
                            if (handled == 1) {
                                openPurchaseUrl();
                                return;
                            }
                            setScreen((byte) 0, (byte) 1);
                            return;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    ReaderScreen.showScreen(
                            0,
                            1,
                            labels[47].toCharArray(),
                            labels[22].toCharArray(),
                            font,
                            this,
                            4
                    );
                    break;

                case 21:
                    setScreen((byte) 5, (byte) 5);
                    return;

                case 22:
                    ReaderScreen.showScreen(
                            0,
                            5,
                            (labels[37] + "V." + Mid.appVersion + labels[38]).toCharArray(),
                            labels[22].toCharArray(),
                            font,
                            this,
                            4
                    );
                    return;

                case 23: {
                    int choice = ReaderScreen.showScreen(
                            1,
                            1,
                            labels[48].toCharArray(),
                            labels[23].toCharArray(),
                            font,
                            this,
                            3
                    );
                    if (choice == 1) {
                        menuState = 8;
                        return;
                    }
                    break;
                }

                case 24:
                    return;

                case 28:
                    setScreen((byte) 3, (byte) 5);
                    return;

                case 31:
                    if (sendRequest((byte) 1)) {
                        menuState = 7;
                        gameState = 0;
                    }
                    return;

                case 32:
                    if (sendRequest((byte) 3)) {
                        menuState = 7;
                        gameState = 0;
                    }
                    return;

                case 33:
                    setScreen((byte) 17, (byte) 5);
                    return;

                case 34:
                    ReaderScreen.showScreen(
                            0,
                            1,
                            labels[36].toCharArray(),
                            labels[34].toCharArray(),
                            font,
                            this,
                            4
                    );
                    return;

                case 39:
                    menuState = 2;
                    gameState = pausedState;
                    return;

                case 40: {
                    int back = ReaderScreen.showScreen(
                            1,
                            1,
                            labels[88].toCharArray(),
                            labels[23].toCharArray(),
                            font,
                            this,
                            3
                    );

                    if (back == 1) {
                        releaseResources();
                        loadMenuResources();

                        menuState = 1;
                        gameState = 0;
                        setScreen((byte) 0, (byte) 1);
                    }
                    return;
                }

                case 41:
                    releaseResources();
                    loadMenuResources();

                    menuState = 1;
                    setScreen((byte) 0, (byte) 1);
                    return;

                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    if (isUnlocked((command - 49) * 3 + 0)) {
                        setScreen((byte) 8, (byte) 5);
                        level = (byte) (command - 49);
                        return;
                    }
                    ReaderScreen.showScreen(0, 1, labels[91].toCharArray(), labels[command].toCharArray(), font, this, 4);
                    return;

                case 57:
                case 58:
                case 59:
                    if (isUnlocked(level * 3 + command - 57)) {
                        menuState = 2;
                        gameState = 0;
                        difficulty = (byte) (command - 57);
                        return;
                    }
                    ReaderScreen.showScreen(0, 1, labels[90].toCharArray(), labels[command].toCharArray(), font, this, 4);
                    return;

                case 76:
                    testScores = new short[4];
                    NetworkTask.submitScore(baseTime, 0, 1, 0);
                    baseTime = 0L;
                    for (int i = 0; i < testScores.length; i++) {
                        testScores[i] = 0;
                    }
                    level = -1;
                    playMode = 1;
                    nextTestPuzzle();
                    return;

                case 77:
                    setScreen((byte) 11, (byte) 5);
                    playMode = 2;
                    return;

                case 78:
                    menuState = 6;
                    gameState = 1;
                    return;

                case 79:
                    menuState = 6;
                    gameState = 2;
                    return;

                case 89:
                    menuState = 5;
                    gameState = 0;
                    return;

                case 104:
                    menuState = 2;
                    gameState = 0;
                    historyIndex = -1;
                    return;

                default:
                    return;
            }
            setScreen((byte) 0, (byte) 1);
        }
    }

    private boolean sendRequest(byte requestType) {
        if (!connectOnline()) {
            return false;
        }
        NetworkTask worker = null;
        try {
            boolean exit = false;
            while (!exit) {
                worker = new NetworkTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(worker);
                DataOutputStream out = new DataOutputStream(worker.output);
                writeRequest(requestType, out);
                thread.start();
                ReaderScreen.useAltLayout = true;
                runRequest(onlineTexts[6], thread);
                ReaderScreen.useAltLayout = false;
                out.close();
                if (worker.responseCode == 0) {
                    boolean result = readRanking(worker.response);
                    closeRequest(worker);
                    return result;
                }
                exit = handleRequestResult(worker);
                closeRequest(worker);
            }
        } catch (Exception e) {
            ReaderScreen.useAltLayout = false;
            showMessage("-3: " + onlineTexts[7]);
            closeRequest(worker);
            return false;
        }
        closeRequest(worker);
        return false;
    }

    // Pushes the current screen and selection onto the 10-entry history buffer.
    private void pushHistory() {
        // historyBuffer holds 10 entries of 10 bytes: screenId, screenMode, selectedItem as 4 bytes and
        // listTop as 4 bytes. historyIndex -1 means empty, and the guard caps the index at
        // 9 so offsets stay within 90..99.
        if (historyIndex >= 9) {
            return;
        }
        historyIndex++;
        int offset = historyIndex * 10;
        historyBuffer[offset] = screenId;
        offset++;
        historyBuffer[offset] = screenMode;
        offset++;
        writeBigEndianInt(historyBuffer, offset, selectedItem);
        writeBigEndianInt(historyBuffer, offset + 4, listTop);
    }

    private int promptChoice(String message) {
        return ReaderScreen.showScreen(1, 1, message.toCharArray(), labels[19].toCharArray(), font, this, 3);
    }

    private void requestRepaint() {
        if (loading) {
            repaint();
            serviceRepaints();
            loadProgress++;
        }
    }

    private void showMessage(String message) {
        ReaderScreen.showScreen(0, 1, message.toCharArray(), labels[19].toCharArray(), font, this, 1);
    }

    public final void showNotify() {}

    private void runRequest(String title, Thread th) throws Exception {
        ReaderScreen.showUntilDone(title.toCharArray(), labels[19].toCharArray(), font, th, this);
    }

    private String askText(String title, int inputType, int maxLength) {
        return ReaderScreen.inputText(
                title.toCharArray(),
                labels[19].toCharArray(),
                font,
                this,
                inputType,
                maxLength
        );
    }

    public static void releaseFont() {
        font = null;
        System.gc();
    }

    public final void releaseResources() {
        boardData = null;
        answers = null;
        farmItems = null;

        for (int i = 0; i < 15; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            fonts[i] = null;
        }
        for (int i = 0; i < 22; i++) {
            images[i] = null;
        }

        fonts = null;
        sprites = null;
        images = null;

        allocateResources();
        System.gc();
    }

    private static void releaseSplash() {
        splashImage = null;
        System.gc();
    }

    public static void collectGarbage() {
        System.gc();
    }

    private void writeRequest(byte requestType, DataOutputStream out) throws IOException {
        out.writeByte(requestType);
        NetworkTask.reset();
        NetworkTask.writeHeader(out);
        out.writeByte(5);
        out.write(Mid.encodeString(Mid.pwCu));
        out.write(Mid.encodeString(Mid.appVersion));
        out.writeInt(historyIndex == -1 ? testScores[0] + testScores[1] + testScores[2] + testScores[3] : 0);
        out.writeByte(0);
    }

    private static void initSwingPuzzle() {
        boardData = new short[66];
        int cell = 0;

        for(int offset = 0; offset < 60; offset += 5) {
            boardData[offset + 0] = 0;
            boardData[offset + 2] = (short)(36 + cell % 3 * 36);
            boardData[offset + 3] = (short)(42 + cell / 3 * 25);
            ++cell;
            boardData[offset + 1] = 5;
        }

        int placed = 0;

        while(placed <= difficulty) {
            int slot = randomRange(0, 11) * 5;
            if (boardData[slot + 1] != 4) {
                boardData[slot + 1] = 4;
                boardData[slot + 4] = 1;
                ++placed;
            }
        }

        boardData[65] = 0;
    }

    private static void drawFarmPuzzle(Graphics g) {
        g.drawImage(images[0], 64, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(7834438);
        g.fillRect(8, 0, 112, 104);
        g.setColor(11125608);
        g.fillRect(10, 2, 108, 100);
        sprites[11].drawSequence(g, 0, 10 + (128 - 2 * 10 >> 1), 15, (byte)0);
        sprites[11].drawSequence(g, 2, 10 + (128 - 2 * 10 >> 1), 15, (byte)0);

        for(int row = 0; row < 3; ++row) {
            for(int card = 0; card < 20; card += 4) {
                if (farmItems[card + 0] == row && farmItems[card + 3] != -1) {
                    int frame = farmItems[card + 3] == 0 ? 1 : 2;
                    short frameStart = sprites[11].frameStarts[frame];
                    int splitX = 10 + (128 - 2 * 10 >> 1) + sprites[11].readValue(sprites[11].frameOps, frameStart + 1);
                    if (farmItems[card + 3] == 0) {
                        g.setClip(0, 0, splitX, 160);
                    } else {
                        g.setClip(splitX, 0, 128, 160);
                    }

                    sprites[11].drawTimedAt(g, row, baseTime, farmItems[card + 1] >> 10, 15 + sprites[11].getFrameHeight(0), true);
                    font.drawAligned(g, "" + card % 4, farmItems[card + 1], 80, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        g.setClip(0, 0, 128, 160);
        sprites[11].drawSequence(g, 1, 10 + (128 - 2 * 10 >> 1), 15, (byte)0);
        if (gameState == 6 || gameState == 8) {
            int y = 10 + 10;

            for(int i = 0; i < 3; ++i) {
                String text = "_";
                if (i < boardData[7]) {
                    text = answers[i] + "";
                } else if (i == boardData[7]) {
                    // Blinking cursor on the entry being typed
                    if (baseTime % 200L <= 100L) {
                        text = " ";
                    } else {
                        text = "_";
                    }
                }

                sprites[11].drawSequence(g, 9 + i, 10 + 14, y, (byte)0);
                y += sprites[11].getFrameHeight(9 + i);
                fonts[0].drawAligned(g, text, 10 + 14, y, Graphics.HCENTER | Graphics.TOP);
                y += fonts[0].height;
            }
        }

        if (gameState == 8) {
            g.setClip(0, 0, 128, 160);
            int rowY = 10 + 10;

            for(int row = 0; row < 3; ++row) {
                sprites[11].drawSequence(g, 9 + row, 104, rowY, (byte)0);
                rowY += sprites[11].getFrameHeight(9 + row);
                fonts[0].drawAligned(g, boardData[0 + row] + "", 104, rowY, Graphics.HCENTER | Graphics.TOP);
                rowY += fonts[0].height;
            }
        }

        fonts[0].setColor(0);
        sprites[1].drawSequence(g, 2, 5 + 8, 145, (byte)0);
        fonts[0].drawAligned(g, rightCount + "", 30, 145, Graphics.HCENTER | Graphics.VCENTER);
        sprites[1].drawSequence(g, 3, 115, 145, (byte)0);
        fonts[0].drawAligned(g, wrongCount + "", 98, 145, Graphics.HCENTER | Graphics.VCENTER);
        timerX = 4 + 60;
        timerY = 135;
    }

    private static void drawClockPuzzle(Graphics g) {
        g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        timerX = 0 + 65;
        timerY = 4 + 13;
        drawPanelBackground(g);
        fonts[0].setColor(0);
        sprites[1].drawSequence(g, 2, 5 + 8, 140, (byte)0);
        fonts[0].drawAligned(g, rightCount + "", 28, 140, Graphics.HCENTER | Graphics.VCENTER);
        sprites[1].drawSequence(g, 3, 115, 140, (byte)0);
        fonts[0].drawAligned(g, wrongCount + "", 100, 140, Graphics.HCENTER | Graphics.VCENTER);

        for(int i = 0; i < 8; i += 4) {
            sprites[0].setPalette(0);
            int clockX = boardData[i + 2];
            if (gameState == 5) {
                int xfade = boardData[6] - 64;
                clockX -= i == 0 ? -(xfade * (1000 - (animationProgress > 1000 ? 1000 : animationProgress)) / 1000) : xfade * (1000 - (animationProgress > 1000 ? 1000 : animationProgress)) / 1000;
            }

            int frameTime = 0;
            if ((7 == gameState || 8 == gameState) && i == 0) {
                frameTime = (int)baseTime;
            }

            if (-1 == sprites[0].drawTimedFrame(g, 1, frameTime, clockX, boardData[i + 3], (byte)0, true)) {
                boardData[14] = 0;
                boardData[13] = 1;
            }

            sprites[0].drawSequence(g, 0, clockX, boardData[i + 3], (byte)0);
            sprites[0].drawTimed(g, 2, frameTime, clockX, boardData[i + 3], (byte)0);
            g.setColor(7218726);
            // Short hand: hour angle advanced by the minutes, then the long minute hand
            int angle = hourToAngle(boardData[i + 1]) + 30 * boardData[i + 0] / 59;
            drawThickLine(g, clockX, boardData[i + 3], clockX + (int)(cosineLookup(angle) * 7L >> 10), boardData[i + 3] + (int)(sineLookup(angle) * 7L >> 10));
            angle = minuteToAngle(boardData[i + 0]);
            drawThickLine(g, clockX, boardData[i + 3], clockX + (int)(cosineLookup(angle) * 14L >> 10), boardData[i + 3] + (int)(sineLookup(angle) * 14L >> 10));
            if (7 == gameState || 8 == gameState) {
                int boxX = 64 - (fonts[0].measureText(answers[0].toCharArray()) >> 1) - 3;
                int boxW = fonts[0].measureText(answers[0].toCharArray()) + 6;
                int boxH = 4 + fonts[0].height;
                g.setColor(10945043);
                g.fillRect(boxX - 1, 27, boxW + 2, boxH + 2);
                g.setColor(16369868);
                g.fillRect(boxX, 28, boxW, boxH);
                fonts[0].setColor(1);
                fonts[0].drawAligned(g, formatTime(boardData[11]), 64, 30, Graphics.HCENTER | Graphics.TOP);
            }
        }

        int boxX = 64 - (fonts[0].measureText(answers[0].toCharArray()) >> 1) - 3;
        int boxY = boardData[9] - fonts[0].height + 2;
        int boxW = fonts[0].measureText(answers[0].toCharArray()) + 6;
        int boxH = 4 + fonts[0].height;
        g.setColor(10945043);
        g.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
        g.setColor(16369868);
        g.fillRect(boxX, boxY, boxW, boxH);
        fonts[0].setColor(1);
        if (gameState == 6 && baseTime % 400L >= 200L) {
            fonts[0].drawAligned(g, answers[0].substring(0, boardData[10]) + "#" + answers[0].substring(boardData[10] + 1, 5), 0 + boardData[8], boardData[9], Graphics.HCENTER | Graphics.VCENTER);
        } else {
            fonts[0].drawAligned(g, answers[0], 0 + boardData[8], boardData[9], Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    private static void drawThickLine(Graphics g, int x0, int y0, int x1, int y1) {
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x0 + 1, y0, x1 + 1, y1);
        g.drawLine(x0, y0 + 1, x1, y1 + 1);
        g.drawLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1);
    }

    private static void drawBarInset(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int color, int cornerRadius, int inset) {
        fillBar(g, x, y + inset, w, h - inset, hue, sat, val, step, bands, color, cornerRadius);
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int color, int cornerRadius) {
        fillBar(g, x, y, w, h, hue, sat, val, step, bands, color, cornerRadius);
    }

    // Side borders in the given color, then horizontal bands with a stepped gradient
    private static void fillBar(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int color, int cornerRadius) {
        g.setClip(x, y, w + cornerRadius, h);
        g.setColor(color);
        g.fillRect(x, y, cornerRadius, h);
        g.fillRect(x + w - cornerRadius, y, cornerRadius, h);
        int bandHeight = h / bands;
        int band = 0;
        int rowY = y;

        while(band <= bands - 1) {
            g.setColor(hsvToRgb(hue, sat, val));
            g.fillRect(x + cornerRadius, rowY + 0, w - (cornerRadius << 1), bandHeight);
            sat += step;
            ++band;
            rowY += bandHeight;
        }

        while(rowY < y + h) {
            g.fillRect(x + cornerRadius, rowY, w - (cornerRadius << 1), y + h - rowY);
            rowY += h;
        }

        g.setClip(0, 0, 128, 160);
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int color, int cornerRadius, int inset) {
        drawBarInset(g, x, y, w, h, hue, sat, val, step, bands, color, cornerRadius, inset);
        g.setClip(x, y, w, h);
        g.setClip(0, 0, 128, 160);
        fillBottomEdge(g, x, y, w, h, cornerRadius);
        fillRect(g, x, y, w, inset);
    }

    private void drawDialog(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int color, int cornerRadius, int inset) {
        drawBar(g, x, y, w, h, hue, sat, val, step, bands, color, cornerRadius);
        g.setClip(0, 0, 128, 160);
        fillTopEdge(g, 4, y, w, h, cornerRadius);
        fillRectAbove(g, 4, y, w, 30);
        // listType picks the header 15 px above the dialog: 2 shows points, 1 shows three icons 20
        // px apart, and 3 shows one label. Other modes draw no header.
        if (this.listType == 2) {
            sprites[8].drawSequence(g, 3, 105, y - 15, (byte)0);
            font.drawAligned(g, "PTS", 70, y - 15, Graphics.HCENTER | Graphics.VCENTER);
            font.drawAligned(g, labels[79], 10, y - 15, Graphics.LEFT | Graphics.VCENTER);
        } else if (this.listType == 1) {
            font.drawAligned(g, labels[78], 10, y - 15, Graphics.LEFT | Graphics.VCENTER);
            int iconX = 74;

            for(int i = 0; i < 3; ++i) {
                sprites[8].drawSequence(g, i, iconX, y - 15, (byte)0);
                iconX += 20;
            }
        } else if (this.listType == 3) {
            font.drawAligned(g, labels[19], 10, y - 15, Graphics.LEFT | Graphics.VCENTER);
        }

    }

    private static void drawFramedBar(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int accentColor, int color, int border) {
        fillBar(g, x, y + getBorderInset(), w, h - (getBorderInset() << 1), hue, sat, val, step, bands, color, border);
        g.setClip(x, y, w, h);
        fillBottomEdge(g, x, y, w, h, border);
        fillAboveRect(g, x, y, w, border);
    }

    private static int getBorderInset() {
        return 0;
    }

    private static void fillBottomEdge(Graphics g, int x, int y, int w, int h, int t) {
        g.setClip(0, 0, 128, 160);
        g.setColor(29117);
        g.fillRect(x, y + h, w, t);
    }

    private static void fillTopEdge(Graphics g, int x, int y, int w, int h, int t) {
        g.setClip(0, 0, 128, 160);
        g.setColor(29117);
        g.fillRect(x, y + h - t, w, t);
    }

    private static void fillAboveRect(Graphics g, int x, int y, int w, int t) {
        g.setClip(0, 0, 128, 160);
        g.setColor(29117);
        g.fillRect(x, y - t, w, t);
    }

    private static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(29117);
        g.fillRect(x, y, w, h);
    }

    private static void fillRectAbove(Graphics g, int x, int y, int w, int h) {
        g.setColor(29117);
        g.fillRect(x, y - h, w, h);
    }

    private static byte getMedalTier(int score) {
        if (score >= thresholds[difficulty * 3 + 0]) {
            return 0;
        } else if (score >= thresholds[difficulty * 3 + 1]) {
            return 1;
        } else {
            return (byte)(score >= thresholds[difficulty * 3 + 2] ? 2 : -1);
        }
    }

    private static void countMedal() {
        medalCounts[level * 3 + boardData[5]] = (short)(medalCounts[level * 3 + boardData[5]] + 1);
    }

    private static boolean updateBestScore(int score) {
        if (score > bestScores[level * 2]) {
            bestScores[level * 2] = (short)score;
            bestScores[level * 2 + 1] = (short)(elapsedMs / 1000);
            return true;
        } else if (score == bestScores[level * 2] && elapsedMs / 1000 < bestScores[level * 2 + 1]) {
            bestScores[level * 2] = (short)score;
            bestScores[level * 2 + 1] = (short)(elapsedMs / 1000);
            return true;
        } else {
            return false;
        }
    }

    private static void computeResults() {
        // Reallocated to six slots, so the board records built by initSwingPuzzle are dropped. Slot
        // 5 is not written here.
        boardData = new short[6];
        // Time bonus percentage; values above 100 count as 100 and values below 0 as 0
        int percent = 100 - (elapsedMs - timeLimits[level * 2 + difficulty * 8 * 2]) * 100 / timeLimits[level * 2 + difficulty * 8 * 2 + 1];
        percent = percent > 100 ? 100 : (percent < 0 ? 0 : percent);
        int bonus = rightCount * baseBonus[difficulty];
        int penalty = wrongCount * penalties[difficulty];
        int total = (bonus + penalty) * percent / 100;
        boardData[0] = (short)percent;
        boardData[1] = (short)bonus;
        boardData[2] = (short)penalty;
        boardData[3] = (short)(total < 0 ? 0 : total);
        int maxScore = 10 * baseBonus[difficulty];
        boardData[4] = (short)(total * 100 / maxScore);
    }

    public static void drawResults(Graphics g) {
        g.drawImage(images[0], 64, 0, Graphics.HCENTER | Graphics.TOP);
        if (boardData[5] != -1) {
            sprites[7].setPalette(boardData[5]);
            sprites[7].drawSequence(g, 0, 64, 24, (byte)0);
            font.drawAligned(g, labels[95 + boardData[5]], 64, 5, Graphics.HCENTER | Graphics.TOP);
        } else {
            font.drawAligned(g, labels[100], 64, 5, Graphics.HCENTER | Graphics.TOP);
        }

        drawFramedBar(g, 0, 43, 128, 29, 198, 33, 78, 6, 10, Palette.accentColor, 29117, 3);
        int rows = 4;
        int spacing = (29 - rows * font.height) / (rows + 1);
        int lineY = 43 + spacing;
        font.drawAligned(g, labels[101] + ": " + rightCount + "  X " + baseBonus[difficulty] + "=" + boardData[1], 64, lineY, Graphics.HCENTER | Graphics.TOP);
        lineY += spacing + font.height;
        font.drawAligned(g, labels[102] + ": " + wrongCount + "  X " + penalties[difficulty] + "=" + boardData[2], 64, lineY, Graphics.HCENTER | Graphics.TOP);
        lineY += spacing + font.height;
        font.drawAligned(g, labels[103] + ": " + formatTime(elapsedMs / 1000) + " " + boardData[0] + "%", 64, lineY, Graphics.HCENTER | Graphics.TOP);
        lineY += spacing + font.height;
        font.drawAligned(g, labels[99] + ": " + boardData[3], 64, lineY, Graphics.HCENTER | Graphics.TOP);
        drawFramedBar(g, 0, 80, 80, 55, 198, 33, 78, 6, 10, Palette.accentColor, 29117, 3);
        g.setClip(0, 0, 128, 160);
        sprites[12].drawSequence(g, 2, 128 - (sprites[12].getFrameWidth(2) >> 1), 160 - sprites[12].getFrameHeight(2) + 0, (byte)0);
    }

    private void initChart() {
        images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
        boardData = new short[12];
        byte nextState;
        if (this.historyIndex != -1) {
            testScores = new short[4];
            testScores[0] = savedScores[0];
            testScores[1] = savedScores[1];
            testScores[2] = savedScores[2];
            testScores[3] = savedScores[3];
            nextState = 3;
            gameState = nextState;
        } else if (defaultsUsed) {
            savedScores[0] = testScores[0];
            savedScores[1] = testScores[1];
            savedScores[2] = testScores[2];
            savedScores[3] = testScores[3];
            gameState = 3;
            defaultsUsed = false;
        } else {
            savedScores[0] = (short)(savedScores[0] + testScores[0] >> 1);
            savedScores[1] = (short)(savedScores[1] + testScores[1] >> 1);
            savedScores[2] = (short)(savedScores[2] + testScores[2] >> 1);
            savedScores[3] = (short)(savedScores[3] + testScores[3] >> 1);
            nextState = 2;
            gameState = nextState;
        }

        boardData[8] = savedScores[0];
        boardData[9] = savedScores[1];
        boardData[10] = savedScores[2];
        boardData[11] = savedScores[3];
        // Every scale is 10 * baseBonus[2] = 800, so a value of 800 lands 35 px from the centre (64,
        // 80). Example: 400 gives a left x of 47. Slots 0..3 come from testScores and slots 4..7 from
        // savedScores.
        int scaleLeft = 10 * baseBonus[2];
        int scaleTop = 10 * baseBonus[2];
        int scaleRight = 10 * baseBonus[2];
        int scaleBottom = 10 * baseBonus[2];
        boardData[0] = (short)(64 - 35 * testScores[0] / scaleLeft);
        boardData[1] = (short)(80 - 35 * testScores[1] / scaleTop);
        boardData[2] = (short)(64 + 35 * testScores[2] / scaleRight);
        boardData[3] = (short)(80 + 35 * testScores[3] / scaleBottom);
        boardData[4] = (short)(64 - 35 * boardData[8] / scaleLeft);
        boardData[5] = (short)(80 - 35 * boardData[9] / scaleTop);
        boardData[6] = (short)(64 + 35 * boardData[10] / scaleRight);
        boardData[7] = (short)(80 + 35 * boardData[11] / scaleBottom);
    }

    private void initRecordsList() {
        rowHeight = font.height * 3 + 12;
        rowsHeight = rowHeight * 4;
        setupList(gameState == 1 ? 1 : 2, new int[]{4, 50, 120, 100}, 4, rowHeight, 0, false, 1, null);
    }

    private static int interpolate(int from, int to, int num, int den) {
        return (to - from) * num / den;
    }
}
