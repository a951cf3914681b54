package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
    public static byte menuState = 0;
    public static byte gameState = 0;
    public static byte mode = 0;
    public static byte lastKey = 0;
    public static byte level = 0;
    public static byte difficulty;
    public static short lastIndex = -1;
    public static short[] cellCodes;
    public static short[] bonusTable;
    public static boolean defaultsUsed;
    public static byte screenId = 0;
    public static boolean needsInit = true;
    public static boolean fieldReady = false;
    public static byte clearPhase = 0;
    /**
     * Per-cell state of the clear animation; see initField.
     */
    public static byte[] encodedKeyBytes;
    public static boolean animatingIn = true;
    public static int frameTicks = 0;
    public static boolean introShown = true;
    public static boolean hasBonus = true;
    public static boolean loaded = false;
    public static int hintCount = 0;
    public static int score = 0;
    public static int frameCount = 0;
    public static Image backgroundImage;
    public static int cellWidth;
    public static int cellHeight2;
    public static int offsetX;
    public static int bestScore;
    public static boolean gameOver;
    public static long startTime;
    public static int drawMode2;
    public static String[] labels;
    public static MultiTapKeypad keyInput;
    public static BitmapFont font;
    public static Image[] images;
    public static AnimatedSprite[] sprites;
    public static BitmapFont[] fonts;
    public static int loadProgress;
    public static int cursorIndex;
    public static boolean loading;
    public static int level2 = 0;
    public static int currentLevel = 0;
    public static int bonusLimit;
    public static byte direction;
    public static short[][] pieceShapes;
    public static short[] boardData;
    public static int[] cardData;
    public static boolean[][][] allowedMoves;
    public static String[] answers;
    public static short[] frameData;
    public static boolean[] rowFlags;
    public static short[] itemData;
    public static byte[] levelStats;
    public static byte[] medals;
    public static int STATE_IDLE;
    public static int STATE_PLAYING;
    public static int STATE_DONE;
    public static String mediaType;
    public static final int[] baseBonus;
    public static final int[] penalties;
    public static int collectedA;
    public static int collectedB;
    public static int elapsedMs;
    public static int bestStreak;
    public static int centerY;
    public static boolean lastResult;
    public static boolean WIN_RESULT;
    public static boolean LOSE_RESULT;
    public static boolean blinkDone;
    public static final int[] scoreValues;
    private static Random rng;
    public static long baseTime;
    public static boolean busy;
    public static boolean isNewRecord;
    public static long totalElapsed;
    public static long lastTick;
    public static int accumulator;
    public static int animationProgress;
    public static final long[] easingTable;
    public static String[] endpoints;
    public static Effect[] records;
    public static int recordSeed;
    public static final int[] thresholds;
    public static int comboCount;
    public static int cursor;
    public static int FLAG_TOP;
    public static int FLAG_LEFT;
    public static int BOTTOM_WALL_FLAG;
    public static int FLAG_RIGHT;
    public ReaderScreen activePiece = null;
    public short[] pieceFrameData;
    public byte[] saveBuffer = new byte[100];
    public int selectedIndex = -1;
    public int[] frameOffsets = new int[4];
    public boolean isLocked = false;
    private int borderPad = 0;
    private int drawMode;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int[] ghostRows;
    private int contentHeight;
    private int itemGap;
    private short[] blockCells;
    private int cellHeight;
    private int holdPiece = -1;
    private long lastMoveMs;
    private boolean hasHighlight;
    private int pendingRows;
    private int firstVisible;
    private int lastVisible;
    private int selectedRank = -1;
    public int cheatIndex = 0;
    public boolean cheatMode = false;
    public char[] cheatCode = {'9', '7', '1', '0', '3'};

    /**
     * Advances the stripe wipe by 20 pixels per call. Returns true on the call after drawWipe
     * finishes retracting, and clears that state so it is reported once.
     */
    private static boolean stepScroll() {
        if (loaded) {
            loaded = false;
            return true;
        }
        // The first call of a run resets the width and the direction.
        if (introShown) {
            frameTicks = 0;
            introShown = false;
            hasBonus = true;
        }
        frameTicks = hasBonus ? (frameTicks += 20) : (frameTicks -= 20);
        return loaded;
    }

    /**
     * Draws alternating 8-pixel bands, even ones from the left and odd ones from the right, each
     * frameTicks wide. 22 bands cover 176 pixels, so the 160-pixel screen is always full.
     */
    private static void drawWipe(Graphics graphics) {
        int n = 1;
        int n2 = 0;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(12279464);
        for (int i = 0; i < 22; ++i) {
            if (n != 0) {
                graphics.fillRect(0, n2, frameTicks, 8);
            } else {
                graphics.fillRect(128 - frameTicks, n2, frameTicks, 8);
            }
            n = n == 0 ? 1 : 0;
            n2 += 8;
        }
        // The width climbs 20, 40, ... up to 140. Past 128 it turns round and shrinks, and once it
        // goes negative the run ends.
        if (frameTicks > 128) {
            hasBonus = false;
        } else if (frameTicks < 0) {
            frameTicks = 0;
            loaded = true;
            introShown = true;
            hasBonus = true;
        }
    }

    /**
     * Closes black borders in by 2 pixels per frame on every side.
     */
    private static void drawShrink(Graphics graphics) {
        hintCount += 2;
        score += 2;
        ++frameCount;
        graphics.setColor(0);
        graphics.fillRect(0, 0, hintCount, 160);
        graphics.fillRect(128 - hintCount, 0, hintCount, 160);
        graphics.fillRect(hintCount, 0, 128 - hintCount, score);
        graphics.fillRect(hintCount, 160 - score, 128 - hintCount, score);
    }

    /**
     * This is an exact match, so it is true for one frame only; callers must test it every frame.
     */
    private static boolean isFadeDone() {
        if (frameCount == 30) {
            return true;
        }
        return false;
    }

    static {
        byte[] arrby = new byte[]{-1, -1, -1, -1, -1, -1};
        int[] arrn = new int[]{31000, 2000, 1000, 4000, 3000, 3000};
        drawMode2 = 0;
        keyInput = new MultiTapKeypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
        loadProgress = 0;
        cursorIndex = 0;
        loading = false;
        bonusLimit = currentLevel + 1;
        direction = 0;
        pieceShapes = new short[][]{{17, 16, 19, 20, 21, 22, 23}, {25, 24}, {27, 28}, Mid.indexTable, {29, 30}, {33, 34}, {31, 32}, {76, 77}, {57, 58, 59}, {39, 104, 40}, {39, 40}, {12, 13, 14, 15}, {49, 50}, {51, 52}, {53, 54}, {55, 56}, {78, 89, 79}, {49, 50, 51, 52, 53, 54, 55, 56}};
        STATE_IDLE = 0;
        STATE_PLAYING = 1;
        STATE_DONE = 2;
        mediaType = "cm";
        baseBonus = new int[]{20, 40, 80};
        penalties = new int[]{-15, -30, -50};
        WIN_RESULT = true;
        LOSE_RESULT = false;
        blinkDone = true;
        scoreValues = new int[]{95000, 90000, 55000, 50000, 135000, 130000, 180000, 175000, 165000, 160000, 235000, 230000, 65000, 60000, 50000, 45000, 120000, 115000, 70000, 65000, 205000, 200000, 260000, 255000, 175000, 170000, 270000, 265000, 90000, 85000, 50000, 45000, 160000, 155000, 110000, 105000, 280000, 275000, 320000, 315000, 190000, 185000, 290000, 285000, 120000, 115000, 60000, 55000};
        rng = new Random(5L);
        baseTime = 0L;
        busy = false;
        isNewRecord = false;
        totalElapsed = 0L;
        accumulator = 0;
        animationProgress = 0;
        easingTable = new long[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
        thresholds = new int[]{200, 175, 156, 400, 350, 315, 800, 725, 655};
        comboCount = 0;
        cursor = 0;
        // Each flag sits in its own hex digit, so they can be combined with bitwise OR.
        FLAG_TOP = 1;
        FLAG_LEFT = 16;
        BOTTOM_WALL_FLAG = 256;
        FLAG_RIGHT = 4096;
    }

    // Converts hue (0-360), saturation and value (0-100) to a packed 0xRRGGBB colour.
    public static final int hsvToRgb(int hue, int saturation, int value) {
        int[] rgb = new int[3];
        if (saturation == 0) {
            rgb[0] = value * 255 / 100;
            rgb[1] = value * 255 / 100;
            rgb[2] = value * 255 / 100;
        } else {
            // 360 is the same hue as 0. Hues above 360 match no sector and come out black.
            if (hue == 360) {
                hue = 0;
            }
            // Works in hundredths. Hue 90 gives scaledHue 150, sector 100 and fraction 50. With
            // saturation and value both 100, that yields falling 50, so sector 1 returns 127, 255,
            // 0, which is 0x7FFF00.
            int scaledHue = hue * 100 / 60;
            int sector = hue / 60 * 100;
            int fraction = scaledHue - sector;
            int low = value * (100 - saturation) / 100;
            int falling = (100 - saturation * fraction / 100) * value / 100;
            int rising = (100 - saturation * (100 - fraction) / 100) * value / 100;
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
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    private static long lookupAngle(int n) {
        return GameMath.sineLookup(n + 90);
    }

    public static void drawSoftKeys(Graphics graphics, int n) {
        GameMath.font.setColor(0);
        // Bit 1 draws the left label. Bits 2, 4 and 8 choose the right label, with 2 taking
        // priority over 4 and 4 over 8.
        if ((n & 1) == 1) {
            GameMath.font.drawAligned(graphics, labels[42], 2, 156, 6);
        }
        if ((n & 2) == 2) {
            GameMath.font.drawAligned(graphics, labels[43], 126, 156, 10);
        } else if ((n & 4) == 4) {
            GameMath.font.drawAligned(graphics, labels[44], 126, 156, 10);
        } else if ((n & 8) == 8) {
            GameMath.font.drawAligned(graphics, labels[45], 126, 156, 10);
        }
    }

    public static void drawTopBar(Graphics graphics) {
        if (menuState == 1 && gameState == 1 || menuState == 5) {
            // Anchor 17 is HCENTER|TOP, so x = 64 centres the image on the 128-pixel width. Anchor
            // 20 is LEFT|TOP.
            graphics.drawImage(images[21], 64, 0, 17);
        } else if (images[14] != null) {
            graphics.drawImage(images[14], 0, 0, 20);
        }
        if (menuState != 7 && menuState != 6) {
            graphics.drawImage(images[17], 64, 0, 17);
        }
    }

    /**
     * Maps 0..6 to -90..90 degrees in 30-degree steps; for example, 3 gives 0.
     */
    private static int indexToAngle(int n) {
        return (n - 3) * 180 / 6;
    }

    /**
     * Maps 0..30 to -90..90 degrees in 6-degree steps; for example, 20 gives 30.
     */
    private static int indexToSweep(int n) {
        return (n - 15) * 180 / 30;
    }

    /**
     * Mode 0 gives 100..1000 in hundreds. Mode 1 may also add 50. Mode 2 may add 50 and then 50,
     * 20, 10 or 5, or nothing on the fifth outcome. Any other mode gives 0.
     */
    private static short pickBonus(int n) {
        int n2 = 0;
        switch (n) {
            case 0: {
                n2 = randomRange(1, 10) * 100;
                break;
            }
            case 1: {
                n2 = randomRange(1, 10) * 100 + randomRange(0, 1) * 50;
                break;
            }
            case 2: {
                n2 = (short)(randomRange(1, 10) * 100 + randomRange(0, 1) * 50);
                int n3 = 0;
                switch (randomRange(0, 4)) {
                    case 0: {
                        n3 = 50;
                        break;
                    }
                    case 1: {
                        n3 = 20;
                        break;
                    }
                    case 2: {
                        n3 = 10;
                        break;
                    }
                    case 3: {
                        n3 = 5;
                        break;
                    }
                }
                n2 += n3;
            }
        }
        return (short)n2;
    }

    /**
     * "07:45" gives 745. The string needs at least five characters. The separator at index 2 is
     * not checked, and non-digits throw NumberFormatException.
     */
    private static int parseClock(String string) {
        return Integer.valueOf(string.substring(0, 2)) * 100 + Integer.valueOf(string.substring(3, 5));
    }

    private static int parseNumber(String string) {
        return Integer.valueOf(string);
    }

    /**
     * Both bounds are inclusive, so randomRange(0, 1) returns 0 or 1. The fixed seed of 5 makes
     * the sequence repeat on every run.
     */
    private static int randomRange(int n, int n2) {
        return (Math.abs(rng.nextInt()) % (n2 - n + 1) + n);
    }

    /**
     * Formats hundredths with a comma: 12345 gives "123,45", and 7 gives "0,07".
     */
    private static String formatScore(int n) {
        int n2 = n % 100;
        return new StringBuffer().append(n / 100).append(",").append(n2 < 10 ? new StringBuffer().append("0").append(n2).toString() : n2 + "").toString();
    }

    /**
     * Formats seconds as MM:SS: 125 gives "02:05".
     */
    private static String formatTime(int n) {
        int n2 = n / 60;
        int n3 = n % 60;
        return new StringBuffer().append(n2 < 10 ? new StringBuffer().append("0").append(n2).toString() : n2 + "").append(":").append(n3 < 10 ? new StringBuffer().append("0").append(n3).toString() : n3 + "").toString();
    }

    /**
     * Returns the milliseconds since the previous call, capped at 160 so that a stall cannot make
     * one update jump far. totalElapsed still adds the full gap.
     */
    public static long elapsedTick() {
        long l2 = System.currentTimeMillis();
        long l3 = l2 - lastTick;
        lastTick = l2;
        totalElapsed += l3;
        if (l3 >= 160) {
            l3 = 160;
        }
        return l3;
    }

    /**
     * "07:45" gives 465, from 7 * 60 + 45.
     */
    private static int parseMinutes(String string) {
        return Integer.valueOf(string.substring(0, 2)) * 60 + Integer.valueOf(string.substring(3, 5));
    }

    private static String repeatString(String string, int n) {
        String string2 = "";
        for (int i = 0; i < n; ++i) {
            string2 = new StringBuffer().append(string2).append(string).toString();
        }
        return string2;
    }

    /**
     * Reads two hex digits per byte. For example, "0aff" gives {10, -1}, because values above 127
     * wrap negative. An odd trailing digit is ignored.
     */
    private static byte[] hexToBytes(String string) {
        byte[] arrby = new byte[string.length() / 2];
        for (int i = 0; i < arrby.length; ++i) {
            arrby[i] = (byte)Integer.parseInt(string.substring(i * 2, i * 2 + 2), 16);
        }
        return arrby;
    }

    private static int indexOfValue(int[] arrn, int n) {
        for (int i = 0; i < arrn.length; ++i) {
            if (arrn[i] != n) continue;
            return i;
        }
        return -1;
    }

    /**
     * Returns one string per line, with '^' turned into a newline, or null if the resource cannot
     * be read or decoded.
     */
    private static String[] loadLines(String string) {
        String[] arrstring = null;
        try {
            byte[] arrby = ResourceLoader.getInstance().readResource(string);
            Vector<String> vector = new Vector<String>();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrby);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int n = -1;
            while ((n = byteArrayInputStream.read()) != -1) {
                byteArrayOutputStream.write(n);
                // Splitting on byte 10 before decoding works for UTF-8, which never uses that byte
                // inside a multibyte character. Text after the last line break is not returned.
                if (n != 10) continue;
                vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
                byteArrayOutputStream.reset();
            }
            arrstring = new String[vector.size()];
            for (n = 0; n < vector.size(); ++n) {
                arrstring[n] = vector.elementAt(n);
                if (arrstring[n].endsWith("\r\n")) {
                    arrstring[n] = arrstring[n].substring(0, arrstring[n].length() - 2);
                }
                arrstring[n] = GameMath.replaceAll(arrstring[n], "^", "\n");
            }
        }
        catch (Exception var2_3) {
            return null;
        }
        return arrstring;
    }

    /**
     * Builds the clear grid: 11 columns by 14 rows of 12-pixel cells (132x168, enough to cover the
     * 128x160 screen), plus one trailing completion flag, 155 bytes in all. Each cell starts at
     * zero or below, and the negative part is a delay in frames before that cell starts to change.
     */
    private static void initField() {
        int n;
        int n2;
        encodedKeyBytes = new byte[155];
        encodedKeyBytes[encodedKeyBytes.length - 1] = 0;
        // When growing in, diagonal i starts at -i, so the corners move first. When shrinking out,
        // it starts at i-12, so the centre moves first. A cell that starts at -11 reaches full
        // size after 23 advances.
        byte by = animatingIn ? (byte) 0 : (byte) 12;
        // Walks the twelve diagonals where row plus column equals i, starting from the top-left
        // corner, and mirrors each cell into the other three corners. The pattern therefore
        // spreads from all four corners at once. Starting the column at i-6 when i >= 7 keeps the
        // row within 0..6, the half that the 13-row mirror doubles.
        for (int i = 0; i < 12; ++i) {
            n = 0;
            n2 = i >= 7 ? i - 7 + 1 : 0;
            while (i - (n2 + n) >= 0 && n2 + n < 6) {
                GameMath.encodedKeyBytes[(13 - (i - (n2 + n))) * 11 + n2 + n] = (byte)(by * -1);
                GameMath.encodedKeyBytes[(i - (n2 + n)) * 11 + n2 + n] = (byte)(by * -1);
                GameMath.encodedKeyBytes[(13 - (i - (n2 + n))) * 11 + 10 - (n2 + n)] = (byte)(by * -1);
                GameMath.encodedKeyBytes[(i - (n2 + n)) * 11 + 10 - (n2 + n)] = (byte)(by * -1);
                ++n;
            }
            by += animatingIn ? 1 : -1;
        }
        fieldReady = true;
    }

    /**
     * One step of the two-phase clear: squares grow until they cover the screen, then shrink to
     * reveal it. Returns true once, after the reveal ends, and leaves the flags ready for the next
     * run.
     */
    private static boolean advanceClear() {
        if (needsInit) {
            GameMath.initField();
            needsInit = false;
        }
        // Cells at zero or below count up through their delay. Positive cells grow by one per call
        // and stop at 12. The last byte is the completion flag and is skipped.
        for (int i = 0; i < encodedKeyBytes.length - 1; ++i) {
            if (encodedKeyBytes[i] > 0) {
                if (encodedKeyBytes[i] >= 12) continue;
                int n = i;
                encodedKeyBytes[n] = (byte)(encodedKeyBytes[n] + 1);
                if (encodedKeyBytes[i] <= 12) continue;
                GameMath.encodedKeyBytes[i] = 12;
                continue;
            }
            int n = i;
            encodedKeyBytes[n] = (byte)(encodedKeyBytes[n] + 1);
        }
        // Only drawField sets this flag, so a draw must run between two calls for a phase to end.
        if (encodedKeyBytes[encodedKeyBytes.length - 1] == 1) {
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
     * Draws the clear animation. During the reveal phase, the screen chosen by level is drawn
     * first and the squares are painted over it.
     */
    private static void drawField(Graphics graphics) {
        if (fieldReady) {
            graphics.setClip(0, 0, 128, 160);
            if (clearPhase == 1) {
                switch (level) {
                    case 0: {
                        GameMath.drawBoardScreen(graphics);
                        GameMath.drawOrbit(graphics);
                        break;
                    }
                    case 1: {
                        GameMath.drawRomanScreen(graphics);
                        GameMath.drawOrbit(graphics);
                        break;
                    }
                    case 2: {
                        GameMath.drawTotals(graphics);
                        break;
                    }
                    case 3: {
                        GameMath.drawResultScreen(graphics);
                        GameMath.drawOrbit(graphics);
                        break;
                    }
                    case 4: {
                        GameMath.drawClockScreen(graphics);
                        GameMath.drawOrbit(graphics);
                        break;
                    }
                    case 5: {
                        GameMath.drawRoundSummary(graphics);
                        GameMath.drawOrbit(graphics);
                        break;
                    }
                    case 6: {
                        GameMath.drawGridScreen(graphics);
                        GameMath.drawOrbit(graphics);
                        break;
                    }
                    case 7: {
                        GameMath.drawCubeScreen(graphics);
                        GameMath.drawOrbit(graphics);
                        break;
                    }
                }
                GameMath.drawSlantedLines(graphics, 120, 156, 4, false, 0);
            }
            boolean bl = true;
            int n = 0;
            int n2 = 0;
            graphics.setColor(15391736);
            for (int i = 0; i < encodedKeyBytes.length - 1; i += 11) {
                int n3 = 0;
                for (int j = 0; j < 11; ++j) {
                    if (encodedKeyBytes[i + j] > 0) {
                        if (animatingIn) {
                            // Growing square of side v, centred in its 12-pixel cell. For example,
                            // v = 4 gives offset 4 and a 4x4 square.
                            n = 12 - encodedKeyBytes[i + j] >> 1;
                            graphics.fillRect(n3 + n, n2 + n, encodedKeyBytes[i + j], encodedKeyBytes[i + j]);
                            if (encodedKeyBytes[i + j] < 12) {
                                bl = false;
                            }
                        } else {
                            // Shrinking square. For example, v = 4 gives offset 2 and an 8x8
                            // square, and the square is gone at 12.
                            graphics.fillRect(n3 + (encodedKeyBytes[i + j] >> 1), n2 + (encodedKeyBytes[i + j] >> 1), 12 - encodedKeyBytes[i + j], 12 - encodedKeyBytes[i + j]);
                        }
                    } else {
                        bl = false;
                        if (!animatingIn) {
                            graphics.fillRect(n3, n2, 12, 12);
                        }
                    }
                    n3 += 12;
                }
                n2 += 12;
            }
            // When growing in, the run ends only once every cell is full. When shrinking out, it
            // ends once every cell has left its delay.
            if (bl) {
                encodedKeyBytes[encodedKeyBytes.length - 1] = 1;
            }
        }
    }
}
