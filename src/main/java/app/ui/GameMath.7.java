package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

public final class GameMath extends Canvas {

    public static byte menuState = 0;
    public static byte gameState = 0;
    public static byte lastKey = 0;
    public static byte level;
    public static byte difficulty;
    public static short lastIndex = -1;
    public static short[] cellCodes;
    public static short[] bonusTable;
    public static boolean defaultsUsed;
    public static byte screenId = 0;
    public static boolean primaryOption = true;
    public static boolean secondaryOption = true;
    public static boolean extraOption = false;
    public static int pendingCount = 0;
    public static Image backgroundImage;
    public static int auxValue;
    public static boolean loadFinished = false;
    public static long startTime;
    public static int drawMode2 = 0;
    public static String[] labels;
    /**
     * Twelve '^'-separated groups, in key order 0..9, then * and #.
     */
    public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont font;
    public static Image[] images;
    public static GameSprite[] sprites;
    public static BitmapFont[] fonts;
    public static int repaintCount = 0;
    public static int frameCount = 0;
    public static boolean redrawEnabled = false;
    public static int scrollPosition = 0;
    public static byte screenMode = 0;
    public static short[] boardData;
    public static int[] tileValues;
    public static boolean[][][] cellFlags;
    public static String[] answers;
    public static short[] bestScores;
    public static boolean[] rowFlags;
    public static short[] cardData;
    public static byte[] levelStats;
    public static byte[] medals;
    public static String mediaType = "cm";
    public static boolean blinkDone = true;
    public static long baseTime = 0L;
    public static boolean busy = false;
    public static boolean isNewRecord = false;
    public static long lastTick;
    public static int accumulator;
    public static String[] endpoints;
    public static Effect[] records;
    public static int recordCount;
    public static int listOffset;
    public static int listStep = 1;
    public static int listLimit = 16;
    public ReaderScreen activeScreen = null;
    public short[] frameData;
    /**
     * 10 history entries of 10 bytes each.
     */
    public byte[] saveBuffer = new byte[100];
    public int selectedIndex = -1;
    public boolean isLocked = false;
    private int holdTicks = 0;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int itemHeight;
    private int itemCount;
    private int heldKey = -1;
    private int slotIndex;
    private int scrollTop;
    private int scrollBottom;
    private int focusPathIndex = -1;
    public int frameCounter = 0;
    public boolean cheatMode = false;

    /** One entry of the record list read from the server. */
    public static final class Effect {
        public int id;
        public String code;
        public String name;
        public long timestamp;
    }

    private static void onGridKey(char key) {
        switch (key) {
            case 0:
            case 2:
            case '5':
                // Slot 62 counts the picks made so far; once it reaches difficulty+1, further
                // picks are ignored.
                if (boardData[62] - 1 == difficulty) {
                    break;
                }
                // Cells form a 3-column by 4-row grid with 5 shorts each, so cells fill 0..59 and
                // slots 60..64 hold the cursor and pick state. Column 1 of row 2 gives (2*3+1)*5 =
                // 35, fields 35..39.
                int index = (boardData[61] * 3 + boardData[60]) * 5;
                // Field 1 becomes 6 or 7 once a cell is picked, so a cell can never be picked
                // twice.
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
                // Field 4 equal to 1 leads to state 7, any other value to state 9. Slot 62 has
                // already been advanced by then.
                gameState = (byte) (row ? 7 : 9);
                break;
            case 3:
            case '4':
                // Slot 60 is the column (0..2) and wraps at both ends; slot 61 is the row (0..3)
                // and wraps the same way.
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

    private static void beginPlayStage() {
        drawMode2 = 3;
    }

    private static void onCursorKey(char key) {
        switch (key) {
            case 0:
            case 2:
            case '5': {
                // After a wrong pick, blinkDone stays false and every selection is refused until
                // it is set true again.
                if (!blinkDone) {
                    return;
                }
                // Slot 39 is the column and slot 40 the row, with 4 shorts per cell and a row
                // stride of 3. Row 1, column 2 gives (1*3+2)*4 = 20, fields 20..23.
                int index = (boardData[40] * 3 + boardData[39]) * 4;
                // A non-zero field 2 means the cell is already resolved, so it cannot be picked
                // again.
                if (boardData[index + 2] != 0) {
                    return;
                }
                // Slot 43 is the next expected value. A match marks the cell 5 and moves the
                // expectation on by one; any other value marks it 6.
                if (boardData[index + 1] == boardData[43]) {
                    boardData[index + 2] = 5;
                    boardData[43] = (short) (boardData[43] + 1);
                    boardData[index + 3] = 0;
                    return;
                }
                blinkDone = false;
                boardData[index + 2] = 6;
                boardData[index + 3] = 0;
                break;
            }
            case 3:
            case '4':
                // The column wraps within 0..boardData[41]-1.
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
                // The row wraps within 0..boardData[42] inclusive, unlike the column, whose bound
                // is exclusive.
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

    private void onSpecialKey(char key) {
        switch (key) {
            case 6:
            case '8':
                moveSelection(0);
                break;
            case 5:
            case '2':
                moveSelection(1);
                break;
            case 1:
                menuState = 1;
                gameState = 0;
                this.refreshView();
                break;
        }
    }

    private void onActionKey(char key) {
        switch (key) {
            case 0:
            case 2:
            case '5':
                // The command is the menu id stored at the focused slot.
                onMenuCommand(frameData[slotIndex]);
                break;
            case 1:
                switch (menuState) {
                    case 1:
                        // Restoring is attempted only when at least one history entry exists.
                        if (selectedIndex >= 0) {
                            restoreSave();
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
                moveSelection(1);
                break;
            case '3':
                // In cheat mode, '3' sets the first three row flags and '7' sets all of them.
                if (cheatMode) {
                    rowFlags[0] = true;
                    rowFlags[1] = true;
                    rowFlags[2] = true;
                }
                break;
            case '7':
                if (cheatMode) {
                    for (int i = 0; i < rowFlags.length; i++) {
                        rowFlags[i] = true;
                    }
                }
                break;
            case 6:
            case '8':
                moveSelection(0);
                break;
        }
    }

    private void onCancelKey(char key) {
        switch (menuState) {
            // Releases clear the hold only in menu states 1, 6 and 7; in other states a hold
            // survives the release.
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
            // Resetting eventType to -100 marks the event as consumed. Unknown types skip that
            // reset through continue.
            switch (keyInput.eventType) {
                case 0:
                    // A press is handled at once and also starts the hold tracking; a release only
                    // clears the hold.
                    onKey(key);
                    holdKey(key);
                    break;
                case 1:
                    onCancelKey(key);
                    break;
                default:
                    continue;
            }
            keyInput.eventType = -100;
        }
    }

    private void clearHold() {
        heldKey = -1;
    }

    private void advanceLoading() {
        switch (drawMode2) {
            case 0:
                loadSplash();
                nextStage(1);
                return;
            case 1:
                // The splash stage moves on only when isLocked is set and more than 3000 ms
                // separate startTime and baseTime.
                if (isLocked && baseTime - startTime > 3000L) {
                    nextStage(1);
                    return;
                }
                break;
            case 2:
                if (loadFinished) {
                    nextStage(1);
                    return;
                }
                break;
            case 3:
                // The background is dropped before the menu assets load, so both are never held at
                // the same time.
                releaseBackground();
                loadMenuAssets();
                loadSaveData();
                loadText();
                menuState = 4;
                gameState = 0;
                break;
        }
    }

    private void relayout() {
        updateLayout();
    }

    private boolean readRecords(ByteArrayInputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        // Layout: a signed count byte, then, if it is non-zero, an int total and count records. A
        // count of 0 yields an empty array and leaves recordCount unchanged.
        int count = in.readByte();
        if (count == 0) {
            records = new Effect[0];
        }
        if (count != 0) {
            recordCount = in.readInt();
            records = new Effect[count];
            for (int i = 0; i < records.length; i++) {
                records[i] = new Effect();
                records[i].id = in.readInt();
                // The name is read from the raw stream. DataInputStream keeps no buffer, so both
                // readers stay at the same position.
                records[i].name = Mid.readString(input);
                // The code is 3 raw bytes decoded with the platform default charset. A trailing
                // int in each record is read and discarded.
                byte[] code = new byte[3];
                in.read(code);
                records[i].code = new String(code);
                records[i].timestamp = in.readLong();
                in.readInt(); // unused value
            }
        }
        return true;
    }

    private boolean checkRegistration() {
        Mid.storedToken = askText(endpoints[5], 3, 14);// input info
        // An empty entry aborts without submitting anything.
        if (!Mid.storedToken.equals("")) {
            return submitName();
        }
        return false;
    }

    public final void runGameLoop() {
        // Clearing the key queue before and after the loop keeps stale presses from leaking across
        // sessions.
        keyInput.reset();
        lastTick = System.currentTimeMillis();
        accumulator = 0;
        busy = true;
        while (busy) {
            isNewRecord = false;
            accumulator += elapsedTick();
            // Runs fixed 80 ms steps for the time that has passed
            while (accumulator >= 80 && busy) {
                isNewRecord = true;
                restorePairs();
                accumulator -= 80;
            }
            // A repaint happens only when at least one step ran in this pass.
            if (isNewRecord) {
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

            // Record layout under mediaType: 16 shorts bestScores, 24 shorts cardData, 4 shorts
            // bonusTable, 8 interleaved levelStats/medals byte pairs, 24 row flags and a defaults
            // flag. That is 32+48+8+16+24+1 = 129 bytes, and any reader must follow this exact
            // order.
            for (int i = 0; i < 16; i += 2) {
                dos.writeShort(bestScores[i]);
                dos.writeShort(bestScores[i + 1]);
            }
            for (int i = 0; i < 24; i += 3) {
                dos.writeShort(cardData[i]);
                dos.writeShort(cardData[i + 1]);
                dos.writeShort(cardData[i + 2]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeShort(bonusTable[i]);
            }
            for (int i = 0; i < 8; i++) {
                dos.writeByte(levelStats[i]);
                dos.writeByte(medals[i]);
            }
            for (int i = 0; i < 24; i++) {
                dos.writeBoolean(rowFlags[i]);
            }
            dos.writeBoolean(defaultsUsed);

            Mid.saveStream(mediaType, out);
            dos.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeBigEndianInt(byte[] data, int offset, int value) {
        // Masking before the shift and the byte cast keep only 8 bits each, so sign extension
        // cannot leak in. 0x12345678 becomes 12 34 56 78.
        data[offset] = (byte) ((value & 0xFF000000) >> 24);
        data[offset + 1] = (byte) ((value & 0xFF0000) >> 16);
        data[offset + 2] = (byte) ((value & 0xFF00) >> 8);
        data[offset + 3] = (byte) (value & 0xFF);
    }

    private void setFullScreen(boolean flag) {
        this.setFullScreenMode(flag);
    }

    private void onMenuCommand(int command) {
        // Screen 3 ignores every menu command.
        if (screenId == 3) {
            return;
        }
        if (screenId == 17) {
            // On screen 17, commands 49..56 show labels 61..68, which is the command plus 12.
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
                    // Only with pgEnabled is a purchase offered. Answer 1 opens the purchase link,
                    // any other answer returns to the main screen, and an exception falls back to
                    // the main screen too.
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
                    gameState = lastKey;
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
                        loadMenuAssets();

                        menuState = 1;
                        gameState = 0;
                        setScreen((byte) 0, (byte) 1);
                    }
                    return;
                }

                case 41:
                    releaseResources();
                    loadMenuAssets();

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
                    // Each level has 3 difficulty slots and its first one decides access. Command
                    // 51 gives level 2 and index 6.
                    if (isUnlocked((command - 49) * 3 + 0)) {
                        setScreen((byte) 8, (byte) 5);
                        level = (byte) (command - 49);
                        return;
                    }
                    // Titles are indexed by the command id itself.
                    ReaderScreen.showScreen(0, 1, labels[91].toCharArray(), labels[command].toCharArray(), font, this, 4);
                    return;

                case 57:
                case 58:
                case 59:
                    // Index is level*3 + difficulty; level 2 with command 58 checks index 7.
                    if (isUnlocked(level * 3 + command - 57)) {
                        menuState = 2;
                        gameState = 0;
                        difficulty = (byte) (command - 57);
                        return;
                    }
                    ReaderScreen.showScreen(0, 1, labels[90].toCharArray(), labels[command].toCharArray(), font, this, 4);
                    return;

                case 76:
                    cellCodes = new short[4];
                    // The score is sent with the current baseTime before it is cleared to 0.
                    NetworkTask.submitScore(baseTime, 0, 1, 0);
                    baseTime = 0L;
                    for (int i1 = 0; i1 < cellCodes.length; i1++) {
                        cellCodes[i1] = 0;
                    }
                    level = -1;
                    lastIndex = 1;
                    advanceSlot();
                    return;

                case 77:
                    setScreen((byte) 11, (byte) 5);
                    lastIndex = 2;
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
                    selectedIndex = -1;
                    return;

                default:
                    return;
            }
            // Cases that break instead of returning end here and go back to the main screen.
            setScreen((byte) 0, (byte) 1);
        }
    }

    private boolean sendRequest(byte requestType) {
        // 联网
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
                // The alternate layout is meant only for the waiting screen that runRequest shows.
                ReaderScreen.useAltLayout = true;
                runRequest(endpoints[6], thread);
                ReaderScreen.useAltLayout = false;
                out.close();
                if (worker.status == 0) {
                    boolean result = readRecords(worker.response);
                    closeRequest(worker);
                    return result;
                }
                exit = handleRequestResult(worker);
                closeRequest(worker);
            }
        } catch (Exception e) {
            showMessage(new StringBuffer().append("-3: ").append(endpoints[7]).toString());
            closeRequest(worker);
            return false;
        }
        closeRequest(worker);
        return false;
    }

    // Pushes the current screen and selection onto the 10-entry history buffer.
    private void pushHistory() {
        // saveBuffer holds 10 entries of 10 bytes: screenId, screenMode, slotIndex as 4 bytes and
        // focusPathIndex as 4 bytes. selectedIndex -1 means empty, and the guard caps the index at
        // 9 so offsets stay within 90..99.
        if (selectedIndex >= 9) {
            return;
        }
        selectedIndex++;
        int offset = selectedIndex * 10;
        saveBuffer[offset] = screenId;
        offset++;
        saveBuffer[offset] = screenMode;
        offset++;
        writeBigEndianInt(saveBuffer, offset, slotIndex);
        writeBigEndianInt(saveBuffer, offset + 4, focusPathIndex);
    }

    private int promptChoice(String message) {
        return ReaderScreen.showScreen(1, 1, message.toCharArray(), labels[19].toCharArray(), font, this, 3);
    }

    private void requestRepaint() {
        if (redrawEnabled) {
            repaint();
            serviceRepaints();
            repaintCount++;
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
        tileValues = null;

        // These counts assume at least 15 sprites, 3 fonts and 22 images; shorter arrays throw.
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

        // Fresh resources are allocated only after the old references are dropped, so both sets
        // are not held together.
        allocateResources();
        System.gc();
    }

    private static void releaseBackground() {
        backgroundImage = null;
        System.gc();
    }

    public static void collectGarbage() {
        System.gc();
    }

    private void writeRequest(byte requestType, DataOutputStream out) throws IOException {
        out.writeByte(requestType);
        // The task state is reset before the header is written.
        NetworkTask.reset();
        NetworkTask.writeHeader(out);
        out.writeByte(5);
        out.write(Mid.encodeString(Mid.pwCu));
        out.write(Mid.encodeString(Mid.appVersion));
        // The sum of the four cell codes is sent only while the history is empty; otherwise 0 is
        // sent.
        out.writeInt(selectedIndex == -1 ? cellCodes[0] + cellCodes[1] + cellCodes[2] + cellCodes[3] : 0);
        out.writeByte(0);
    }

}
