package app.ui;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

public final class GameMath
        extends Canvas {
    public static byte state = 0;

    public static byte subState = 0;

    public static byte option = 0;

    public static byte gameIndex;

    public static byte level;

    public static short[] savedTotals;

    public static boolean firstRun;

    public static byte menuId = 0;

    public static boolean optionEnabled = true;

    public static boolean fadeFromBlank = true;

    public static Image splashImage;

    public static int splashX;

    public static int splashY;

    public static int splashHeight;

    public static int splashWidth;

    public static String[] texts;

    public static BitmapFont font;

    public static Image[] images;

    public static AnimatedSprite[] sprites;

    public static BitmapFont[] fonts;

    public static int loadProgress = 0;

    public static int loadSteps = 0;

    public static boolean loading = false;

    public static int loadTarget = 0;

    public static int targetGame = 0;

    /**
     * targetGame is declared first, so this initialises to 1.
     */
    public static int targetMenu = targetGame + 1;

    public static short[] timeRecords;

    public static boolean[] unlocked;

    public static short[] scoreRecords;

    public static byte[] gameLevels;

    public static byte[] gameBest;

    public static int slotFirst = 0;

    public static int slotSecond = 1;

    public static int slotThird = 2;

    public static String recordName = "cm";

    public static int scoreValue;

    public static int targetValue;

    public static int elapsedTime;

    public static int timerX;

    public static int timerY;

    public static boolean answerGiven;

    public static boolean answerExpected = true;

    public static boolean resultShown = true;

    public static long currentTime = 0L;

    public static boolean started = false;

    public static int stateTime;

    public static Effect[] scores;

    public static int highlightedScore;

    public static int maxItems = 16;

    public ReaderScreen reader = null;

    public short[] itemTexts;

    public int selection = -1;

    private int arrowGap = 0;

    private int listType;

    private int listX;

    private int listY;

    private int listWidth;

    private int listHeight;

    private int[] itemHeights;

    private int contentHeight;

    private int itemSpacing;

    private short[] sectionTitles;

    private int scrollMode;

    private int scrollDirection = -1;

    private long lastScrollTime;

    private boolean highlightSelected;

    private int selectedItem;

    private int firstVisible;

    private int lastVisible;

    private int scrollOffset = -1;

    public int menuResult = 0;

    public boolean debugMarker = false;

    private void loadGameResources() {
        loadTarget = targetGame;
        loading = true;
        loadSteps = 7;
        loadProgress = 0;
        advanceLoading();
        sprites[12] = new AnimatedSprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        advanceLoading();
        images[17] = ResourceLoader.getInstance().loadImage("logo.png");
        advanceLoading();
        sprites[5] = new AnimatedSprite(ResourceLoader.getInstance().loadData("roboton.ajo"), 0);
        advanceLoading();
        // Every case calls advanceLoading four times, with extra calls where it loads less, so
        // progress moves the same for each game; the default case calls it none.
        switch (gameIndex) {
            case 0: {
                String[] keep = new String[0];
                // The keep list is empty here, whereas the menu loader keeps fondo.png; fondo.png
                // is loaded again right after.
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                // images[21] refers to the same Image object as images[0].
                images[21] = images[0];
                advanceLoading();
                sprites[4] = new AnimatedSprite(ResourceLoader.getInstance().loadData("mayoramenor.ajo"), 0);
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                // fonts[0] takes the font loaded by loadMenuResources, so the menu load must come
                // first.
                fonts[0] = font;
                advanceLoading();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 1: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                advanceLoading();
                fonts[1] = BitmapFont.fromData(ResourceLoader.getInstance().loadData("numerosromanos.ajofont"));
                fonts[0] = font;
                advanceLoading();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 2: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                sprites[0] = new AnimatedSprite(ResourceLoader.getInstance().loadData("clock.ajo"), 0);
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                advanceLoading();
                advanceLoading();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 3: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                advanceLoading();
                sprites[3] = new AnimatedSprite(ResourceLoader.getInstance().loadData("objetoscajero.aej"), -1, false);
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                advanceLoading();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 4: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                sprites[2] = new AnimatedSprite(ResourceLoader.getInstance().loadData("monkeychic.ajo"), 0);
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                advanceLoading();
                fonts[0] = font;
                advanceLoading();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 5: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                advanceLoading();
                sprites[11] = new AnimatedSprite(ResourceLoader.getInstance().loadData("farm.ajo"), 0);
                fonts[0] = font;
                advanceLoading();
                break;
            }
            case 6: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                advanceLoading();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            case 7: {
                String[] keep = new String[0];
                ResourceLoader.getInstance().releaseImagesExcept(keep);
                advanceLoading();
                images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                images[21] = images[0];
                advanceLoading();
                sprites[9] = new AnimatedSprite(ResourceLoader.getInstance().loadData("definicubes.ajo"), 0);
                advanceLoading();
                sprites[1] = new AnimatedSprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = font;
                advanceLoading();
                ResourceLoader.getInstance().release("f1.ajoont");
                break;
            }
            default:
                break;
        }
        advanceLoading();
        sprites[14] = null;
        loading = false;
    }

    private void loadSplash() {
        loadTarget = targetMenu;
        loading = true;
        loadSteps = 1;
        loadProgress = 0;
        advanceLoading();
        splashImage = ResourceLoader.getInstance().loadImage("zed.png");
        splashHeight = splashImage.getHeight();
        splashWidth = splashImage.getWidth();
        // centre the splash image on the 128x160 screen
        splashX = 64 - (splashWidth >> 1);
        splashY = 80 - (splashHeight >> 1);
        advanceLoading();
        loading = false;
    }

    private void loadMenuResources() {
        loadTarget = targetMenu;
        clearResources();
        loading = true;
        loadSteps = 5;
        loadProgress = 0;
        advanceLoading();
        String[] keep = {"fondo.png"};
        ResourceLoader.getInstance().releaseImagesExcept(keep);
        advanceLoading();
        advanceLoading();
        images[17] = ResourceLoader.getInstance().loadImage("logo.png");
        sprites[12] = new AnimatedSprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        images[14] = ResourceLoader.getInstance().loadImage("menu.png");
        font = BitmapFont.fromData(ResourceLoader.getInstance().loadData("f1.ajofont"));
        ResourceLoader.getInstance().release("f1.ajofont");
        sprites[8] = new AnimatedSprite(ResourceLoader.getInstance().loadData("littlemedalla.ajo"), 0);
        // Progress jumps to full before the last step, since the loads above do not advance it one
        // by one.
        loadProgress = loadSteps;
        advanceLoading();
        loading = false;
    }

    private void loadSaveData() {
        DataInputStream stream = Mid.openRecord(recordName);
        // The record is read in this order: 16 time shorts, 24 score shorts, 4 total shorts, 8
        // interleaved level/best byte pairs, 24 booleans, then firstRun, 129 bytes in all.
        // Changing a size or the order misaligns every later field.
        scoreRecords = new short[24];
        timeRecords = new short[16];
        gameLevels = new byte[8];
        gameBest = new byte[8];
        unlocked = new boolean[24];
        savedTotals = new short[4];
        if (stream == null) {
            // no saved data yet: start from defaults and store them
            for (int i = 0; i < 16; i += 2) {
                timeRecords[i] = 0;
                timeRecords[i + 1] = 0;
            }
            // Each group of three scores is addressed through slotFirst, slotSecond and slotThird.
            // These must stay distinct values from 0 to 2, or entries overlap or spill into the
            // next group.
            for (int i = 0; i < 24; i += 3) {
                scoreRecords[i + slotFirst] = 0;
                scoreRecords[i + slotSecond] = 0;
                scoreRecords[i + slotThird] = 0;
            }
            for (int i = 0; i < 4; i++) {
                savedTotals[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                gameLevels[i] = 0;
                gameBest[i] = 0;
            }
            // Only the first entry of each group of six, indices 0, 6, 12 and 18, starts unlocked.
            for (int i = 0; i < 24; i += 6) {
                unlocked[i] = true;
            }
            firstRun = true;
            saveProgress();
            return;
        }
        try {
            for (int i = 0; i < 16; i += 2) {
                timeRecords[i] = stream.readShort();
                timeRecords[i + 1] = stream.readShort();
            }
            for (int i = 0; i < 24; i += 3) {
                scoreRecords[i + slotFirst] = stream.readShort();
                scoreRecords[i + slotSecond] = stream.readShort();
                scoreRecords[i + slotThird] = stream.readShort();
            }
            for (int i = 0; i < 4; i++) {
                savedTotals[i] = stream.readShort();
            }
            for (int i = 0; i < 8; i++) {
                gameLevels[i] = stream.readByte();
                gameBest[i] = stream.readByte();
            }
            for (int i = 0; i < 24; i++) {
                unlocked[i] = stream.readBoolean();
            }
            firstRun = stream.readBoolean();
            return;
        } catch (Exception ex) {
            saveProgress();
            return;
        }
    }

    /**
     * Returns the distance from the top of item 0 to the bottom of item index. It counts the
     * spacing after every earlier item, and after index itself only when withGap is set and index
     * is not the last item. An index below 0 gives 0. With heights {10,12,10} and spacing 2,
     * offsetOf(1,false) is 24, offsetOf(1,true) is 26 and offsetOf(2,true) is 36, so offsetOf(k -
     * 1, true) is the top of item k.
     */
    private int offsetOf(int index, boolean withGap) {
        int offset = 0;
        for (int i = 0; i <= index && i < itemHeights.length; i++) {
            offset += itemHeights[i];
            if (i < itemHeights.length - 1 && (i < index || withGap)) {
                offset += itemSpacing;
            }
        }
        return offset;
    }

    /**
     * firstVisible becomes the first item whose bottom reaches below listY. lastVisible becomes
     * the item before the first one starting at or below the box bottom, or the last item if none
     * does. firstVisible stays -1 when every item ends above listY, and lastVisible is -1 when
     * item 0 starts below the box.
     */
    private void updateVisibleRange() {
        firstVisible = -1;
        lastVisible = itemHeights.length - 1;
        int itemY = scrollOffset;
        for (int i = 0; i < itemHeights.length; i++) {
            if (firstVisible == -1 && itemY + itemHeights[i] > listY) {
                firstVisible = i;
            }
            if (itemY >= listY + listHeight) {
                lastVisible = i - 1;
                return;
            }
            itemY += itemHeights[i] + itemSpacing;
        }
    }

    private boolean paintList(Graphics graphics, boolean checkOverlap) {
        int itemY = scrollOffset;
        boolean overlaps = false;
        // scrollOffset is the screen y of item 0's top; adding the heights of hidden leading items
        // reaches firstVisible.
        for (int i = 0; i < firstVisible; i++) {
            itemY += itemHeights[i] + itemSpacing;
        }
        if (listType != 1 && listType != 2 && listType != 3) {
            paintPanel(graphics, 35, 25, 89, 120, 198, 33, 78, 6, 10, 29117, 3, 15);
        } else {
            paintRoundedPanel(graphics, listX, 50, listWidth, 100, 198, 33, 78, 6, 10, 29117, 3, 30);
        }
        graphics.setColor(65280);
        for (int i = firstVisible; i <= lastVisible; i++) {
            // List type 0 draws unclipped over the whole screen, while other types are clipped to
            // the box. The clip is reset afterwards because the arrows lie outside the box.
            if (listType == 0) {
                graphics.setClip(0, 0, 128, 160);
            } else {
                graphics.setClip(listX, listY, listWidth, listHeight);
            }
            int textLeft;
            switch (menuId) {
                case 6:
                case 16:
                    // Menus 6 and 16 draw items at the top of their slot; all others draw them 5
                    // pixels lower.
                    textLeft = paintListItem(graphics, i, itemY, highlightSelected && i == selectedItem);
                    break;
                default:
                    textLeft = paintListItem(graphics, i, itemY + 5, highlightSelected && i == selectedItem);
                    break;
            }
            // An item counts as overlapping when its text starts left of x = 35 plus the width of
            // sprite 12's frame 0. Non-text list types return 0, so with checkOverlap set they
            // always report an overlap. Text 60 wide starts at 49, which overlaps when that frame
            // is wider than 14.
            if (checkOverlap && textLeft < 35 + sprites[12].getFrameWidth(0)) {
                overlaps = true;
            }
            itemY += itemHeights[i] + itemSpacing;
        }
        graphics.setClip(0, 0, 128, 160);
        // arrows (and the title of the hidden neighbour) when the list scrolls past its box
        if (scrollOffset < listY) {
            paintArrow(graphics, listX + (listWidth >> 1), listY - arrowGap + 2, 4, true, -16777216);
            // sectionTitles names the hidden item just above firstVisible or just below
            // lastVisible, drawn beyond the arrow.
            if (sectionTitles != null && firstVisible > 0) {
                font.drawAligned(graphics, texts[sectionTitles[firstVisible - 1]], listX + (listWidth >> 1), listY - arrowGap - 6, 3);
            }
        }
        if (scrollOffset + contentHeight > listY + listHeight) {
            paintArrow(graphics, listX + (listWidth >> 1), listY + listHeight + 2, 4, false, -16777216);
            if (sectionTitles != null && lastVisible < sectionTitles.length - 1) {
                font.drawAligned(graphics, texts[sectionTitles[lastVisible + 1]], listX + (listWidth >> 1), listY + listHeight + arrowGap + 6, 3);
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
                paintScoreItem(graphics, index, y);
                break;
            default:
                break;
        }
        return textLeft;
    }

    private int paintTextItem(Graphics graphics, int index, int y, boolean highlighted) {
        font.setColor(1);
        String text = (menuId == 3 ? Mid.altTexts : texts)[itemTexts[index]];
        if (highlighted) {
            // Half of the draw call's result is taken from the centre x of 79 to give the left
            // edge of the centred text, which paintList compares with the panel edge.
            return 79 - (font.drawWavy(graphics, text.toCharArray(), 79, y, 17) >> 1);
        }
        return 79 - (font.drawAligned(graphics, text, 79, y, 17) >> 1);
    }

    private static void paintStatsItem(Graphics graphics, int type, int index, int y) {
        font.setColor(0);
        font.drawAligned(graphics, texts[12 + index], 64, y + 2, 17);
        font.setColor(1);
        graphics.setColor(29117);
        // Rows are drawn at y + font.height + 6 and y + 2 * font.height + 8. With a height of 8
        // that is y + 14 and y + 24, inside this box from y + 12 that is 22 high.
        graphics.drawRect(4, y + font.height + 4, 120, font.height * 2 + 6);
        for (int row = 0; row < 2; row++) {
            font.drawAligned(graphics, texts[49 + 2 * index + row], 14, y + font.height * (row + 1) + 2 * (2 + row) + 2, 20);
            // Each list item owns four time entries (a plain number and a formatted time per row)
            // and six scores (three columns per row). For index 1, row 1, that means timeRecords 6
            // and 7 or scoreRecords 9 to 11; row labels start at texts[49], two per item.
            if (type == 2) {
                font.drawAligned(graphics, new StringBuffer().append("").append(timeRecords[index * 4 + row * 2 + 0]).toString(), 70,
                        y + font.height * (row + 1) + 2 * (2 + row) + 2, 17);
                font.drawAligned(graphics, formatTime(timeRecords[index * 4 + row * 2 + 1]), 105, y + font.height * (row + 1) + 2 * (2 + row) + 2, 17);
            } else {
                for (int column = 0; column < 3; column++) {
                    font.drawAligned(graphics, new StringBuffer().append("").append(scoreRecords[index * 6 + row * 3 + column]).toString(),
                            74 + column * 20, y + font.height * (row + 1) + 2 * (2 + row) + 2, 17);
                }
            }
        }
    }

    private static void paintScoreItem(Graphics graphics, int index, int y) {
        font.drawAligned(graphics, scores[index].name, 9, y + 2, 20);
        font.drawAligned(graphics, scores[index].detail, 119, y + 2, 24);
        font.drawAligned(graphics, new StringBuffer().append(scores[index].rank).append("").toString(), 9, y + 4 + font.height, 20);
        font.drawAligned(graphics, new StringBuffer().append(scores[index].points).append("").toString(), 115, y + 4 + font.height, 24);
        // the highlighted entry's separators blink
        if (highlightedScore == scores[index].rank && currentTime % 1000L > 250L) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(29117);
        }
        // The top separator is skipped when the previous entry is the highlighted one, so that
        // entry's blinking bottom line is not painted over; entry 0 always draws it.
        if (index != 0 && (index - 1 < 0 || highlightedScore == scores[index - 1].rank)) {
            if (index == 0 && highlightedScore == scores[index].rank && currentTime % 1000L > 250L) {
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
        // Step mode repeats a held direction at most once per 400 ms, while smooth mode moves on
        // every call. A scrollDirection of -1 means nothing is held.
        if (scrollMode == 0 && currentTime - lastScrollTime > 400L || scrollMode == 1) {
            scrollList(scrollDirection);
        }
    }

    /**
     * Direction 0 moves the selection down and 1 moves it up. In step mode one item beyond the
     * selection is kept visible where the list allows it.
     */
    private void scrollList(int direction) {
        lastScrollTime = currentTime;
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
                } else if (selectedItem < lastVisible - 1 || scrollOffset + offsetOf(lastVisible, false) <= listY + listHeight) {
                    return;
                }
                // Align the bottom of lastVisible with the box bottom, then move back if the
                // selected item's top would leave the box, and never leave space above item 0.
                scrollOffset = listY + listHeight - offsetOf(lastVisible, false);
                int offset = offsetOf(selectedItem - 1, true);
                if (scrollOffset + offset < listY) {
                    scrollOffset = listY - offset;
                }
                if (scrollOffset > listY) {
                    scrollOffset = listY;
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
                } else if (selectedItem != firstVisible + 1 || scrollOffset + offsetOf(firstVisible - 1, false) >= listY) {
                    return;
                }
                // Put the top of firstVisible at listY; when firstVisible is 0 this is listY
                // itself.
                scrollOffset = listY - offsetOf(firstVisible - 1, true);
                int offset = offsetOf(selectedItem, false);
                // If the selected item's bottom falls below the box, align it with the box bottom;
                // if the content would then end above the box bottom, snap back to the top.
                if (scrollOffset + offset > listY + listHeight) {
                    scrollOffset = listY + listHeight - offset;
                }
                if (scrollOffset + contentHeight < listY + listHeight) {
                    scrollOffset = listY;
                }
            }
        } else if (scrollMode == 1 && contentHeight > listHeight) {
            // smooth mode: shift the content two pixels at a time
            if (scrollDirection == 0) {
                scrollOffset -= 2;
                // Clamp so the content bottom never rises above the box bottom; the upward branch
                // clamps the top to listY instead.
                if (scrollOffset + contentHeight < listY + listHeight) {
                    this.scrollOffset = listY + listHeight - contentHeight;
                }
            } else if (scrollDirection == 1) {
                scrollOffset += 2;
                if (scrollOffset > listY) {
                    this.scrollOffset = listY;
                }
            }
        }
        updateVisibleRange();
    }

    private void setupList(int count, int[] heights, int x, int y, int width, boolean highlight, int mode, short[] titles) {
        setupList(count, heights, x, y, width, highlight, mode, 0, -1, titles);
    }

    private static void paintResultIcon(Graphics graphics) {
        // The icon appears only in subState 8 after 500 ms, and resultShown is set only when
        // answerGiven differs from answerExpected.
        if (stateTime > 500 && 8 == subState) {
            if (answerGiven == answerExpected) {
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
        boolean nearEnd = elapsedTime + 10000 > timeLimits[gameIndex * 2 + level * 16] + timeLimits[gameIndex * 2 + level * 16 + 1];
        if (nearEnd && subState != 12) {
            shakeX = randomBetween(-3, 3);
            shakeY = randomBetween(-3, 3);
        }
        // The hand sweeps 0 to 180 degrees over the main limit and 180 to 360 over the extra
        // period, and subtracting 90 makes it start pointing up on a screen whose y grows
        // downward. With 30000 and 15000, elapsedTime 15000 gives 0 (pointing right) and 37500
        // gives 180 (pointing left).
        int angle;
        if (elapsedTime < timeLimits[gameIndex * 2 + level * 16]) {
            angle = elapsedTime * 180 / timeLimits[gameIndex * 2 + level * 16];
        } else {
            int overtime = elapsedTime - timeLimits[gameIndex * 2 + level * 16];
            angle = overtime * 180 / timeLimits[gameIndex * 2 + level * 16 + 1];
            angle += 180;
        }
        angle -= 90;
        // The factor 5 sets the hand length, and the shift right by 10 divides the product by
        // 1024.
        int handX = (int) (timerX + shakeX + (cosFixed(angle) * 5L >> 10));
        int handY = (int) (timerY + shakeY + (sinFixed(angle) * 5L >> 10));
        // While the angle is strictly between 170 and 190, sequence 5 is drawn at the top centre
        // instead of the dial and hand. With 30000 and 15000 that is roughly elapsedTime 36667 to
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
        if (!started) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 160);
            return;
        }
        // The loading view and then an open reader take precedence over every state.
        if (loading) {
            paintLoading(graphics);
            return;
        }
        if (reader != null) {
            reader.paint(graphics);
            return;
        }
        switch (state) {
            case 0:
                paintSplash(graphics);
                break;
            case 1:
                paintMainMenu(graphics);
                break;
            case 2:
                if (subState > 3) {
                    switch (gameIndex) {
                        case 0:
                            paintOrderingGame(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 1:
                            paintRomanGame(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        // The clock game draws no timer.
                        case 2:
                            paintClockGame(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 3:
                            paintCashierGame(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 4:
                            paintMonkeyGame(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 5:
                            paintFarmGame(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 6:
                            paintGameSix(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        case 7:
                            paintCubesGame(graphics);
                            paintTimer(graphics);
                            paintResultIcon(graphics);
                            break;
                        default:
                            break;
                    }
                    if (subState == 12) {
                        sprites[1].drawSequence(graphics, 6, 64, 80, (byte) 0);
                    }
                    if (subState == 4) {
                        // the robot slides up during the first second
                        int robotY = 160 - (sprites[5].getFrameHeight(0) >> 1);
                        if (stateTime < 1000) {
                            robotY = 160 - stateTime * (sprites[5].getFrameHeight(0) >> 1) / 1000;
                        }
                        if (-1 == sprites[5].drawFrame(graphics, 0, stateTime - 1000, 64, robotY, (byte) 0, false)) {
                            finishIntro();
                        }
                    }
                    paintArrow(graphics, 120, 156, 4, false, 0);
                    break;
                }
                if (subState == 1) {
                    paintGameStart(graphics);
                }
                break;
            case 4:
                if (subState > 0) {
                    graphics.setColor(15362168);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.drawImage(images[17], 64, 0, 17);
                    font.drawAligned(graphics, texts[74], 64, 100, 17);
                }
                break;
            case 5:
                if (subState == 1) {
                    // With fadeFromBlank set the fade runs over nothing; otherwise the screen is
                    // drawn beneath it first.
                    if (!fadeFromBlank) {
                        paintResults(graphics);
                    }
                    paintFade(graphics);
                    break;
                }
                if (subState > 0) {
                    paintResults(graphics);
                }
                break;
            case 6:
                if (subState == 0) {
                    if (!fadeFromBlank) {
                        paintBackground(graphics);
                        paintList(graphics, false);
                        paintSoftKeys(graphics, 4);
                    }
                    paintFade(graphics);
                    break;
                }
                if (subState > 2) {
                    paintBackground(graphics);
                    paintList(graphics, false);
                    paintSoftKeys(graphics, 4);
                }
                break;
            case 7:
                if (subState > 0) {
                    paintBackground(graphics);
                    paintList(graphics, false);
                    paintSoftKeys(graphics, 1);
                }
                break;
            case 8:
                paintFinalScreen(graphics);
                break;
            default:
                break;
        }
        if (debugMarker) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, 5, 5);
        }
    }
}
