package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

/**
 * The static fields hold the game state for the whole program, so every instance of this canvas
 * reads and writes the same values.
 */
public final class GameMath extends Canvas {

    public static byte menuState = 0;
    public static byte gameState = 0;
    public static byte mode = 0;
    public static byte level;
    public static byte difficulty;
    public static byte screenId = 0;
    public static int frameTicks = 0;
    public static boolean introShown = true;
    public static boolean hasBonus = true;
    public static boolean loaded = false;
    public static int bestScore;
    public static long startTime;
    public static int drawMode2 = 0;
    public static String[] labels;
    /**
     * Each '^'-separated group belongs to one key, listed in order 0–9, then * and #.
     */
    public static MultiTapKeypad keyInput = new MultiTapKeypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont font;
    public static Image[] images;
    public static AnimatedSprite[] sprites;
    public static BitmapFont[] fonts;
    public static int loadProgress = 0;
    public static int cursorIndex = 0;
    public static boolean loading = false;
    public static int level2 = 0;
    public static int bonusLimit = currentLevel + 1;

    public static byte direction = 0;
    public static short[] boardData;
    public static boolean[][][] allowedMoves;

    public static String[] answers;

    public static int STATE_DONE = 2;

    public static final int[] baseBonus = {20, 40, 80};

    public static int collectedA;
    public static int collectedB;

    public static int elapsedMs;

    public static int centerX;
    public static int centerY;
    public static long baseTime = 0;
    public static int accumulator;
    public static int animationProgress;

    public static String[] endpoints;

    public static int recordSeed;
    public static int cursor;
    /**
     * Each flag sits in its own hex digit, so they can be OR'd together and tested one at a time.
     */
    public static int FLAG_TOP = 0x0001;
    public static int FLAG_LEFT = 0x0010;
    public static int BOTTOM_WALL_FLAG = 0x0100;
    public static int FLAG_RIGHT = 0x1000;

    /**
     * Fills a size×size slice of the layer in row-major order, taking every cell isMoveAllowed
     * permits until count is reached. Returns the number placed, which is less than count when too
     * few cells qualify.
     */
    private static int placeRandomCells(int layer, int size, int count) {
        int placed = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (!GameMath.isMoveAllowed(row, col, layer)) {
                    continue;
                }
                allowedMoves[row][col][layer] = true;
                if (++placed >= count) {
                    return placed;
                }
            }
        }
        return placed;
    }

    private static void generateBoard() {
        boardData = new short[3];
        allowedMoves = new boolean[4][4][4];
        int cols = GameMath.randomRange(1, 4);
        int rows = GameMath.randomRange(1, 4);
        // The upper bound of the layer count is 1, 2 or 4 for difficulty 0, 1 and anything higher.
        int layers = GameMath.randomRange(1, difficulty == 0 ? 1 : difficulty == 1 ? 2 : 4);
        int total = 0;
        for (int layer = 0; layer < layers; layer++) {
            int limit = GameMath.randomRange(1, cols * rows);
            // The slice size is difficulty + 2. With difficulty 2 that is 4, which still fits the
            // 4×4 grid of allowedMoves. The count cap is twice the size, e.g. 6 cells at
            // difficulty 1.
            total += GameMath.placeRandomCells(layer, difficulty + 2, GameMath.randomRange(1, (difficulty + 2) * 2));
            for (int row = 0; row < cols; row++) {
                for (int col = 0; col < rows; col++) {
                    // A cell already set is skipped, so total counts each cell once. In row 0 or
                    // column 0 the product is 0, so the limit test always passes there.
                    if (row * col < limit && GameMath.randomRange(0, 1) == 1 && !allowedMoves[row][col][layer] && GameMath.isMoveAllowed(row, col, layer)) {
                        allowedMoves[row][col][layer] = true;
                        ++total;
                    }
                }
            }
        }
        answers = new String[1];
        answers[0] = "__";
        boardData[1] = (short) total;
    }

    private static void updateTiles() {
        int moved = 0;
        // Slot 65 is a running clock that gains 80 per call, while each record timer gains 50.
        boardData[65] += 80;
        // Twelve 5-short records. Field 1 holds the state, and 5 marks a record as flipped. Field
        // 0 is its timer, which resets to 0 once it passes 1000.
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
            // Three swaps per tick. Each one keeps drawing random cells until it finds one in
            // state 5 that has a neighbour also in state 5.
            for (int pass = 0; pass <= 2; ++pass) {
                boolean again = true;
                while (again) {
                    again = true;
                    int cell;
                    int target = cell = GameMath.randomRange(0, 11);
                    short rot = (short) GameMath.randomRange(0, 3);
                    int dir = -1;
                    if (boardData[cell * 5 + 1] == 5) {
                        for (int k = 0; k < 4; ++k) {
                            boolean ok = false;
                            int code;
                            // Cells form a grid 3 wide and 4 tall: cell % 3 is the column and cell
                            // / 3 is the row. Starting the four-way probe at a random rotation
                            // keeps the choice of neighbour unbiased.
                            switch ((rot + k) % 4) {
                                case 0: {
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
                    // The moved cell stores the direction it took, and the neighbour stores the
                    // opposite code: 0↔1 for left/right and 2↔3 for up/down.
                    boardData[cell * 5 + 1] = rot;
                    boardData[target * 5 + 1] = (short) dir;
                    short tmp = boardData[cell * 5 + 4];
                    boardData[cell * 5 + 4] = boardData[target * 5 + 4];
                    boardData[target * 5 + 4] = tmp;
                }
            }
        }
    }

    private static void advanceTileTimers() {
        // Nine 4-short records. A negative field 3 marks the record inactive, so its timer is left
        // alone.
        for (int slot = 0; slot < 36; slot += 4) {
            if (boardData[slot + 3] < 0) continue;
            boardData[slot + 3] += 80;
        }
    }

    private static String replaceAll(String str, String find, String repl) {
        int i;
        if (str.length() == 0) {
            return str;
        }
        int findLen = find.length();
        // An empty search string would match at index 0 forever, so the input is returned
        // unchanged.
        if (findLen == 0) {
            return str;
        }
        StringBuffer sb = new StringBuffer();
        // Replaces non-overlapping matches left to right, e.g. "aaa" with "aa"→"b" gives "ba".
        while ((i = str.indexOf(find)) != -1) {
            if (i != 0) {
                sb.append(str.substring(0, i - findLen + find.length()) + repl);
            } else {
                sb.append(repl);
            }
            str = str.substring(i + findLen);
        }
        sb.append(str);
        return sb.toString();
    }

    public static long sineLookup(int angle) {
        boolean sign = true;
        int a;
        // Java's % keeps the sign of the angle, so -30 becomes 330 here.
        if ((a = angle % 360) < 0) {
            a = 360 + a;
        }
        // The angle is folded into 0..90 and the sign is kept apart, so easingTable needs entries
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
        return easingTable[a] * (sign ? 1 : -1);
    }

    public static String[] splitString(String original, char separator) {
        Vector v = new Vector();
        int start = 0;
        int end = original.indexOf(separator);
        while (end >= 0) {
            // Empty fields, including a leading or trailing one, become null rather than "".
            // "a,,b," splits into {"a", null, "b", null}.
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

    public GameMath() {
        this.setFullScreen(true);
        drawMode2 = 0;
        gameState = 0;
        menuState = 0;
        screenId = 0;
    }

    private static void addElapsed(int ms) {
        startTime = baseTime;
        drawMode2 += ms;
    }

    private boolean connectOnline() {
        // A stored user name skips the network entirely.
        if (!Mid.storedUser.equals("")) {
            return true;
        }
        if (this.promptChoice(GameMath.endpoints[2]) == 2) {
            return false;
        }
        NetworkTask net = null;
        try {
            boolean done = false;
            // Retries until handleRequestResult reports done. A response that sets a user name
            // saves it and ends the loop early.
            while (!done) {
                net = new NetworkTask(3, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                t.start();
                ReaderScreen.useAltLayout = true;
                this.runRequest(GameMath.endpoints[8], t);
                ReaderScreen.useAltLayout = false;
                // Response code 0 hands the outcome to checkRegistration.
                if (net.responseCode == 0) {
                    GameMath.closeRequest(net);
                    return this.checkRegistration();
                }
                done = this.handleRequestResult(net);
                GameMath.closeRequest(net);
                if (Mid.storedUser.equals("")) continue;
                Mid.saveState();
                return true;
            }
        } catch (Exception e) {
            this.showMessage("-1: " + GameMath.endpoints[7]);
            GameMath.closeRequest(net);
            return false;
        }
        GameMath.closeRequest(net);
        return false;
    }

    public int cheatIndex = 0;
    public boolean cheatMode = false;
    public char[] cheatCode = {'9', '7', '1', '0', '3'};

    // Toggles cheat mode once the whole code has been typed in sequence.
    private void checkCheatKey(char key) {
        // A correct key that isn't the last one keeps the progress. Any wrong key restarts from
        // the first digit and is not itself counted as that first digit.
        if (key == this.cheatCode[this.cheatIndex]) {
            if (++this.cheatIndex != this.cheatCode.length) return;
            this.cheatMode = !this.cheatMode;
        }
        this.cheatIndex = 0;
    }

    /**
     * Returns true to end the caller's retry loop and false to try the request again.
     */
    private boolean handleRequestResult(NetworkTask net) throws Exception {
        switch (net.responseCode) {
            case 1: {
                this.showMessage(GameMath.endpoints[9]);
                return true;
            }
            case 2: {
                this.showMessage(GameMath.endpoints[10]);
                return !this.checkRegistration();
            }
            case 3: {
                // The token is upper-cased before it is shown and stored.
                Mid.storedToken = Mid.readPrefixedString(net.input).toUpperCase();
                if (this.promptChoice(GameMath.endpoints[11] + " " + Mid.storedToken) == 2) {
                    return !this.checkRegistration();
                }
                break;
            }
            case 4: {
                Mid.storedUser = Mid.readPrefixedString(net.input).toUpperCase();
                Mid.saveState();
                this.showMessage(GameMath.endpoints[13] + " " + Mid.storedUser);
                return true;
            }
            case 5: {
                this.showMessage(GameMath.endpoints[12]);
                Mid.storedToken = "";
                return true;
            }
            case 6: {
                // This response carries a one-byte code, which is shown ahead of the error text.
                if (this.promptChoice(((byte) net.input.read()) + ": " + GameMath.endpoints[7] + ". " + GameMath.endpoints[14]) == 2) {
                    return true;
                }
                break;
            }
            default: {
                if (this.promptChoice(GameMath.endpoints[7] + ". " + GameMath.endpoints[14]) != 2) break;
                return true;
            }
        }
        return false;
    }

    private static boolean isRoundComplete() {
        // Only an exact total of 10 ends the round; a total that goes past 10 never does.
        if (collectedA + collectedB == 10) {
            return true;
        }
        return false;
    }

    private void updateTimeLeft() {
        elapsedMs += 80;
        // scoreValues holds a pair per level and 8 levels per difficulty. The limit is the sum of
        // the pair, e.g. level 3 at difficulty 1 sums entries 22 and 23.
        if (elapsedMs > scoreValues[level * 2 + difficulty * 2 * 8] + scoreValues[level * 2 + difficulty * 2 * 8 + 1]) {
            gameState = 11;
            animationProgress = 0;
        }
    }

    private void loadFrame() {
        short[] frames;
        switch (screenId) {
            case 3: {
                frames = Mid.indexTable;
                break;
            }
            default: {
                frames = pieceShapes[screenId];
            }
        }
        this.frameData = frames;
        switch (screenId) {
            case 0: {
                break;
            }
            default: {
                break;
            }
        }
        // These act as layout bounds: x, y, width and height.
        this.frameOffsets[0] = 35;
        this.frameOffsets[1] = 40;
        this.frameOffsets[2] = 89;
        this.frameOffsets[3] = 105;
    }

    public short[] frameData;

    private boolean submitName() {
        NetworkTask net = null;
        try {
            boolean done = false;
            while (!done) {
                net = new NetworkTask(2, new ByteArrayOutputStream());
                Thread t = new Thread(net);
                // The token is written before the thread starts, so the request body is complete
                // when it is sent.
                net.output.write(Mid.storedToken.getBytes());
                t.start();
                ReaderScreen.useAltLayout = true;
                this.runRequest(GameMath.endpoints[6], t);
                ReaderScreen.useAltLayout = false;
                if (net.responseCode == 0) {
                    // An accepted token becomes the user name and is saved.
                    Mid.storedUser = Mid.storedToken;
                    Mid.saveState();
                    GameMath.closeRequest(net);
                    return true;
                }
                done = this.handleRequestResult(net);
                GameMath.closeRequest(net);
            }
        } catch (Exception e) {
            this.showMessage("-2: " + GameMath.endpoints[7]);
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
        if (!pointUp) {
            half = height - 1;
        }
        // Row r spans 2|half − r| + 1 pixels centred on x, so a height of 3 pointing up gives
        // widths 1, 3 and 5.
        for (int row = 0; row < height; row++) {
            g.drawLine(x - (half - row), y + row, x + half - row, y + row);
        }
    }

    private void drawMenu(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 128, 160);
        int spriteFrame = drawMenuItems(g, true) ? 1 : 0;
        if (screenId == 3) {
            font.drawString(g, Mid.titles[Mid.titleIndex], 79, 32, 3);
        } else if (screenId == 17) {
            font.drawString(g, labels[33], 79, 33, 3);
        } else {
            font.drawString(g, labels[screenId], 79, 33, 3);
        }
        drawSoftKeys(g, direction);
        if (sprites[12] != null) {
            sprites[12].drawSequence(g, spriteFrame, 35, 152 - sprites[12].getHeight(0), (byte) 0);
        }
    }

    private static void closeRequest(NetworkTask net) {
        // Input and connection are closed in separate try blocks, so a failure closing one still
        // lets the other close. A null task or null stream is skipped.
        if (net != null && net.input != null) {
            try {
                net.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (net != null && net.connection != null) {
            try {
                ((Connection) net.connection).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    // Big-endian 32-bit integer at the given offset.
    private static int readInt(byte[] data, int offset) {
        // Masking with 0xff stops sign extension, so bytes 00 00 01 02 give 258.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    public int[] frameOffsets = new int[4];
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
    private boolean hasHighlight;
    private int scrollPos;
    private int firstVisible;

    private int focusPos = -1;

    private void layoutItems(int mode, int[] bounds, int count, int itemHeight, int gap, boolean scrollable, int scrollArrow, int contentY, int contentEnd, short[] blocks) {
        int[] heights = new int[count];
        for (int k = 0; k < heights.length; ++k) {
            heights[k] = itemHeight;
        }
        this.setupLayout(mode, bounds, heights, gap, scrollable, scrollArrow, contentY, contentEnd, blocks);
    }

    private void setupLayout(int mode, int[] bounds, int[] itemHeights, int gap, boolean scrollable, int scrollArrow, int contentY, int contentEnd, short[] blocks) {
        this.drawMode = mode;
        this.ghostRows = itemHeights;
        this.itemGap = gap;
        // When the content is taller than the bounds, 8 pixels are reserved at the top and at the
        // bottom.
        this.borderPad = bounds[3] < this.sumItemHeights(itemHeights.length - 1, true) ? 8 : 0;
        this.clipX = bounds[0];
        this.clipY = bounds[1] + this.borderPad;
        this.clipWidth = bounds[2];
        this.clipHeight = bounds[3] - (this.borderPad << 1);
        this.blockCells = blocks;
        if (this.blockCells != null) {
            // Block cells take 12 pixels from each edge.
            this.clipY += 12;
            this.clipHeight -= 24;
        }
        this.cellHeight = scrollArrow;
        this.hasHighlight = true;
        // A scroll-arrow value of 1 turns off the highlight.
        if (this.cellHeight == 1) {
            this.hasHighlight = false;
        }
        this.scrollPos = contentY;
        this.firstVisible = 0;
        this.focusPos = contentEnd;

        this.contentHeight = this.sumItemHeights(itemHeights.length - 1, true);

        boolean uniform = true;
        int first = itemHeights[0];
        for (int k = 1; k < itemHeights.length && uniform; ++k) {
            if (first == itemHeights[k]) continue;
            uniform = false;
        }
        // Content that fits is centred vertically.
        if (this.contentHeight <= this.clipHeight) {
            this.focusPos = this.clipY + (this.clipHeight - this.contentHeight >> 1);
        } else {
            if (scrollable && uniform) {
                // Shrink the visible area to a whole number of items and center it.
                int fit = this.clipHeight / (itemHeights[0] + gap) * (itemHeights[0] + gap);
                // Example with a 100-pixel clip, 20-pixel items and a 5-pixel gap: 100 / 25 * 25 =
                // 100, and 100 + 20 overflows, so fit becomes 95, i.e. four items and three gaps.
                // clipY moves down by 2.
                fit = fit + itemHeights[0] <= this.clipHeight ? fit + itemHeights[0] : fit - gap;
                this.clipY += this.clipHeight - fit >> 1;
                this.clipHeight = fit;
            }
            // -1 means no saved position was passed in.
            if (this.focusPos == -1) {
                this.focusPos = this.clipY - this.sumItemHeights(this.firstVisible - 1, true);
            }
        }
        this.updateVisibleRange();
    }

    public int selectedIndex = -1;
    public byte[] saveBuffer = new byte[100];

    private static void loadText() {
        labels = GameMath.loadLines("lang.dat");
        endpoints = GameMath.loadLines("highscores.dat");
    }

    private static void allocateResources() {
        // Arrays are created only when missing, so calling this again keeps anything already
        // loaded.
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
        level2 = bonusLimit;
        loading = true;
        cursorIndex = 6;
        loadProgress = 0;
        this.repaintIfDirty();
        // The old entry is dropped first so it can be collected before the new data is loaded.
        sprites[5] = null;
        sprites[7] = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("medalla.aej"), -1, false);
        this.repaintIfDirty();
        this.repaintIfDirty();
        loading = false;
    }

    private void loadBackground() {
        level2 = bonusLimit;
        loading = true;
        cursorIndex = 5;
        loadProgress = 0;
        this.repaintIfDirty();
        images[14] = null;
        images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
        this.repaintIfDirty();
        sprites[12] = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("nene.ajo"), 0);
        this.repaintIfDirty();
        loading = false;
    }

    private void refreshView() {
        this.loadFrame();
        this.drawItemsWithLabels(0, this.frameOffsets, this.frameData.length, GameMath.font.height + 5 + 5, 0, true, 0, null);
    }

    public static void drawEndScreen(Graphics g) {
        // Anchor 17 is HCENTER | TOP, so the image is centred on x = 64.
        g.drawImage(GameMath.images[0], 64, 0, 17);
        GameMath.sprites[12].drawSequence(g, 2, 64, 97, (byte) 0);
        g.setColor(6691133);
        g.drawRect(4, 5, 119, 89);
        g.setColor(15967956);
        // The fill is inset by one pixel so the rectangle drawn just before stays visible as a
        // border.
        g.fillRect(5, 6, 118, 88);
    }

    public final void hideNotify() {
        Mid.resetLevel();
        // Clearing the keypad stops keys held while the canvas was hidden from staying down.
        keyInput.reset();
    }

    public final void keyPressed(int keyCode) {
        keyInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyInput.release(keyCode);
    }

    private void restoreSave() {
        // Each saved entry is 10 bytes: screen, direction, then two big-endian ints for scroll and
        // focus. Index 2 starts at byte 20.
        int offset = this.selectedIndex * 10;
        GameMath.screenId = this.saveBuffer[offset];
        GameMath.direction = this.saveBuffer[++offset];
        this.scrollPos = GameMath.readInt(this.saveBuffer, ++offset);
        this.focusPos = GameMath.readInt(this.saveBuffer, offset + 4);
        // Entries are taken from the top, so the index is decremented after the read.
        --this.selectedIndex;
        this.loadFrame();
        this.layoutItems(0, this.frameOffsets, this.frameData.length, font.height + 5 + 5, 0, true, 0, this.scrollPos, this.focusPos, null);
    }

    public final void setScreen(byte screen, byte mode) {
        // Returning to screen 0 clears the saved history.
        if (screen == 0) {
            this.selectedIndex = -1;
        }
        // Mode bit 4 records the current screen before leaving it, but only when the screen
        // actually changes.
        if (screen != GameMath.screenId && (mode & 4) == 4) {
            this.addRecord();
        }
        GameMath.screenId = screen;
        GameMath.direction = mode;
        this.loadFrame();
        this.drawItemsWithLabels(0, this.frameOffsets, this.frameData.length, font.height + 5 + 5, 0, true, 0, null);
    }

}
