package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: board setup, clock and result screens, and the panel drawing helpers.
public final class GameCanvas extends Canvas {
   public static short[] boardData;
   public static int[] cardData;
   public static String[] answers;
   public static short[] bestScores;
   public static short[] itemData;
   /**
    * Three thresholds per difficulty, highest first. baseBonus and penalties hold one value per
    * difficulty.
    */
   public static final int[] starThresholds = new int[]{200, 175, 156, 400, 350, 315, 800, 725, 655};
   public static final int[] baseBonus = new int[]{20, 40, 80};
   public static final int[] penalties = new int[]{-15, -30, -50};

   private int drawMode;
   public static byte gameState = 0;
   public static byte difficulty;
   public static byte screenId = 0;
   public static boolean defaultsUsed;
   public static int loadProgress = 0;
   public static int currentLevel = 0;
   /**
    * This is computed once at class load from currentLevel = 0. Later changes to currentLevel do
    * not update it.
    */
   public static int bonusLimit = currentLevel + 1;
   public static boolean needsInit = true;
   public int selectedIndex = -1;
   public static short[] cellCodes;
   public static short[] bonusTable;
   public static short lastIndex = -1;
   public static byte level;
   public static byte mode = 0;
   public static Image backgroundImage;
   public static Image[] images;
   public static long startTime;
   public static int collectedA;
   public static int collectedB;
   public static int elapsedMs;
   public static int cursor;
   public static int centerY;
   public static int animationProgress;
   public static int comboCount;
   public static int listHeight;
   public static long baseTime = 0L;
   public static Sprite[] sprites;
   public static BitmapFont font;
   public static BitmapFont[] fonts;
   public static String[] labels;

   private static void initBoard() {
      boardData = new short[66];
      int cell = 0;

      // Twelve records of five shorts fill offsets 0..59 as a 3-column grid: x is 36, 72 or 108
      // and y is 42, 67, 92 or 117. Slot 65 lies outside the records.
      for(int offset = 0; offset < 60; offset += 5) {
         boardData[offset + 0] = 0;
         boardData[offset + 2] = (short)(36 + cell % 3 * 36);
         boardData[offset + 3] = (short)(42 + cell / 3 * 25);
         ++cell;
         boardData[offset + 1] = 5;
      }

      int placed = 0;

      // A slot that is already marked is retried, so exactly difficulty + 1 distinct records get
      // field 1 = 4. That count must not exceed the slots randomRange can return, or the loop
      // never ends.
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

   private static void drawRoundSummary(Graphics g) {
      g.drawImage(images[0], 64, 0, 17);
      g.setColor(7834438);
      g.fillRect(8, 0, 112, 104);
      g.setColor(11125608);
      g.fillRect(10, 2, 108, 100);
      // 10 + (128 - 20 >> 1) is 64, the screen centre, because the shift binds after the
      // subtraction.
      sprites[11].drawFrame(g, 0, 10 + (128 - 2 * 10 >> 1), 15, (byte)0);
      sprites[11].drawFrame(g, 2, 10 + (128 - 2 * 10 >> 1), 15, (byte)0);

      for(int row = 0; row < 3; ++row) {
         for(int card = 0; card < 20; card += 4) {
            if (cardData[card + 0] == row && cardData[card + 3] != -1) {
               int frame = cardData[card + 3] == 0 ? 1 : 2;
               short frameStart = sprites[11].frameIndex[frame];
               // The clip splits the card at the frame origin plus a value from its frame data. A
               // flag of 0 keeps the left part; any other value except -1 keeps the right part.
               int splitX = 10 + (128 - 2 * 10 >> 1) + sprites[11].valueAt(sprites[11].frameData, frameStart + 1);
               if (cardData[card + 3] == 0) {
                  g.setClip(0, 0, splitX, 160);
               } else {
                  g.setClip(splitX, 0, 128, 160);
               }

               sprites[11].drawAnimation(g, row, baseTime, cardData[card + 1] >> 10, 15 + sprites[11].frameHeight(0), true);
               font.drawString(g, "" + card % 4, cardData[card + 1], 80, 3);
            }
         }
      }

      g.setClip(0, 0, 128, 160);
      sprites[11].drawFrame(g, 1, 10 + (128 - 2 * 10 >> 1), 15, (byte)0);
      if (gameState == 6 || gameState == 8) {
         int y = 10 + 10;

         for(int i = 0; i < 3; ++i) {
            String text = "_";
            // Entries before boardData[7] show typed answers. The entry at boardData[7] shows a
            // space for 101 of every 200 time units, and later entries show an underscore.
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

            sprites[11].drawFrame(g, 9 + i, 10 + 14, y, (byte)0);
            y += sprites[11].frameHeight(9 + i);
            fonts[0].drawString(g, text, 10 + 14, y, 17);
            y += fonts[0].lineHeight;
         }
      }

      if (gameState == 8) {
         g.setClip(0, 0, 128, 160);
         int rowY = 10 + 10;

         for(int row = 0; row < 3; ++row) {
            sprites[11].drawFrame(g, 9 + row, 104, rowY, (byte)0);
            rowY += sprites[11].frameHeight(9 + row);
            fonts[0].drawString(g, boardData[0 + row] + "", 104, rowY, 17);
            rowY += fonts[0].lineHeight;
         }
      }

      fonts[0].setStyle(0);
      sprites[1].drawFrame(g, 2, 5 + 8, 145, (byte)0);
      fonts[0].drawString(g, collectedA + "", 30, 145, 3);
      sprites[1].drawFrame(g, 3, 115, 145, (byte)0);
      fonts[0].drawString(g, collectedB + "", 98, 145, 3);
      centerY = 4 + 60;
      cursor = 135;
   }

   private static void drawTotals(Graphics g) {
      g.drawImage(images[0], 0, 0, 20);
      centerY = 0 + 65;
      cursor = 4 + 13;
      drawBackdrop(g);
      fonts[0].setStyle(0);
      sprites[1].drawFrame(g, 2, 5 + 8, 140, (byte)0);
      fonts[0].drawString(g, collectedA + "", 28, 140, 3);
      sprites[1].drawFrame(g, 3, 115, 140, (byte)0);
      fonts[0].drawString(g, collectedB + "", 100, 140, 3);

      for(int i = 0; i < 8; i += 4) {
         sprites[0].setVariant(0);
         int clockX = boardData[i + 2];
         if (gameState == 5) {
            int xfade = boardData[6] - 64;
            // In state 5 the two clocks slide in opposite directions, and their offset shrinks
            // linearly to zero as animationProgress reaches 1000. Example: boardData[6] = 100
            // gives xfade 36. At progress 500 the first clock sits 18 px right of its own x and
            // the second at 82.
            clockX -= i == 0 ? -(xfade * (1000 - (animationProgress > 1000 ? 1000 : animationProgress)) / 1000) : xfade * (1000 - (animationProgress > 1000 ? 1000 : animationProgress)) / 1000;
         }

         int frameTime = 0;
         if ((7 == gameState || 8 == gameState) && i == 0) {
            frameTime = (int)baseTime;
         }

         if (-1 == sprites[0].playAnimation(g, 1, frameTime, clockX, boardData[i + 3], (byte)0, true)) {
            boardData[14] = 0;
            boardData[13] = 1;
         }

         sprites[0].drawFrame(g, 0, clockX, boardData[i + 3], (byte)0);
         sprites[0].drawAnimationFrame(g, 2, frameTime, clockX, boardData[i + 3], (byte)0);
         g.setColor(7218726);
         // Short hand: hour angle advanced by the minutes, then the long minute hand
         int angle = indexToAngle(boardData[i + 1]) + 30 * boardData[i + 0] / 59;
         // Lookup results are shifted right by 10, so a value of 1024 yields a 7-pixel short hand
         // and a 14-pixel long hand. Minutes 0..59 add 0..30 to the hour angle.
         drawThickLine(g, clockX, boardData[i + 3], clockX + (int)(lookupAngle(angle) * 7L >> 10), boardData[i + 3] + (int)(sineLookup(angle) * 7L >> 10));
         angle = indexToSweep(boardData[i + 0]);
         drawThickLine(g, clockX, boardData[i + 3], clockX + (int)(lookupAngle(angle) * 14L >> 10), boardData[i + 3] + (int)(sineLookup(angle) * 14L >> 10));
         if (7 == gameState || 8 == gameState) {
            int boxX = 64 - (fonts[0].stringWidth(answers[0].toCharArray()) >> 1) - 3;
            int boxW = fonts[0].stringWidth(answers[0].toCharArray()) + 6;
            int boxH = 4 + fonts[0].lineHeight;
            g.setColor(10945043);
            g.fillRect(boxX - 1, 27, boxW + 2, boxH + 2);
            g.setColor(16369868);
            g.fillRect(boxX, 28, boxW, boxH);
            fonts[0].setStyle(1);
            fonts[0].drawString(g, formatTime(boardData[11]), 64, 30, 17);
         }
      }

      int boxX = 64 - (fonts[0].stringWidth(answers[0].toCharArray()) >> 1) - 3;
      int boxY = boardData[9] - fonts[0].lineHeight + 2;
      int boxW = fonts[0].stringWidth(answers[0].toCharArray()) + 6;
      int boxH = 4 + fonts[0].lineHeight;
      g.setColor(10945043);
      g.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
      g.setColor(16369868);
      g.fillRect(boxX, boxY, boxW, boxH);
      fonts[0].setStyle(1);
      if (gameState == 6 && baseTime % 400L >= 200L) {
         // In state 6 the character at index boardData[10] is replaced by '#' for half of each
         // 400-unit cycle. The fixed end index 5 needs answers[0] to have at least 5 characters
         // and boardData[10] to be in 0..4.
         fonts[0].drawString(g, answers[0].substring(0, boardData[10]) + "#" + answers[0].substring(boardData[10] + 1, 5), 0 + boardData[8], boardData[9], 3);
      } else {
         fonts[0].drawString(g, answers[0], 0 + boardData[8], boardData[9], 3);
      }

   }

   /**
    * Four lines offset by one pixel give a 2-pixel-wide pen.
    */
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
      // Integer band height drops h % bands rows, and the second loop fills them once in the last
      // band's color. Example: h 29 and bands 10 give ten 2-pixel bands plus 9 leftover rows.
      // bands must be nonzero. Only saturation steps per band.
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
      // drawBarInset starts the fill inset rows lower. This strip paints those top rows in the
      // border color.
      fillRect(g, x, y, w, inset);
   }

   private void drawDialog(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int color, int cornerRadius, int inset) {
      drawBar(g, x, y, w, h, hue, sat, val, step, bands, color, cornerRadius);
      g.setClip(0, 0, 128, 160);
      fillTopEdge(g, 4, y, w, h, cornerRadius);
      fillRectAbove(g, 4, y, w, 30);
      // drawMode picks the header 15 px above the dialog: 2 shows points, 1 shows three icons 20
      // px apart, and 3 shows one label. Other modes draw no header.
      if (this.drawMode == 2) {
         sprites[8].drawFrame(g, 3, 105, y - 15, (byte)0);
         font.drawString(g, "PTS", 70, y - 15, 3);
         font.drawString(g, labels[79], 10, y - 15, 6);
      } else if (this.drawMode == 1) {
         font.drawString(g, labels[78], 10, y - 15, 6);
         int iconX = 74;

         for(int i = 0; i < 3; ++i) {
            sprites[8].drawFrame(g, i, iconX, y - 15, (byte)0);
            iconX += 20;
         }
      } else if (this.drawMode == 3) {
         font.drawString(g, labels[19], 10, y - 15, 6);
      }

   }

   private static void drawFramedBar(Graphics g, int x, int y, int w, int h, int hue, int sat, int val, int step, int bands, int accentColor, int color, int border) {
      // getBorderInset is always 0, so the bar covers the full height h.
      fillBar(g, x, y + getBorderInset(), w, h - (getBorderInset() << 1), hue, sat, val, step, bands, color, border);
      g.setClip(x, y, w, h);
      fillBottomEdge(g, x, y, w, h, border);
      fillAboveRect(g, x, y, w, border);
   }

   private static int getBorderInset() {
      return 0;
   }

   /**
    * This paints t rows just below the rectangle. fillTopEdge paints the last t rows inside it,
    * and fillAboveRect paints t rows above y.
    */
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

   /**
    * There are three descending thresholds per difficulty 0..2. It returns 0 for the top tier, 2
    * for the lowest, and -1 below all. Example: difficulty 1 and score 360 give tier 1.
    */
   private static byte getMedalTier(int score) {
      if (score >= starThresholds[difficulty * 3 + 0]) {
         return 0;
      } else if (score >= starThresholds[difficulty * 3 + 1]) {
         return 1;
      } else {
         return (byte)(score >= starThresholds[difficulty * 3 + 2] ? 2 : -1);
      }
   }

   private static void countPlay() {
      // Each level has three counters, one per tier in boardData[5], which must be 0..2 here.
      itemData[level * 3 + boardData[5]] = (short)(itemData[level * 3 + boardData[5]] + 1);
   }

   /**
    * Each level has two shorts: the best score and its time in whole seconds. An equal score
    * replaces the record only if it took fewer seconds.
    */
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
      // Reallocated to six slots, so the board records built by initBoard are dropped. Slot 5 is
      // not written here.
      boardData = new short[6];
      // Time bonus percentage; values outside 0..100 count as 100
      int percent = 100 - (elapsedMs - scoreValues[level * 2 + difficulty * 8 * 2]) * 100 / scoreValues[level * 2 + difficulty * 8 * 2 + 1];
      percent = percent > 100 ? 100 : (percent < 0 ? 100 : percent);
      int bonus = collectedA * baseBonus[difficulty];
      int penalty = collectedB * penalties[difficulty];
      // Penalties are negative, so the sum can go below zero. Slot 3 clamps it at zero but slot 4
      // keeps the sign. Example, difficulty 0: 8 A and 2 B give 160 - 30 = 130, which at 50% is a
      // total of 65, and 65 * 100 / 200 = 32 in slot 4.
      int total = (bonus + penalty) * percent / 100;
      boardData[0] = (short)percent;
      boardData[1] = (short)bonus;
      boardData[2] = (short)penalty;
      boardData[3] = (short)(total < 0 ? 0 : total);
      int maxScore = 10 * baseBonus[difficulty];
      boardData[4] = (short)(total * 100 / maxScore);
   }

   public static void drawScoreTally(Graphics g) {
      g.drawImage(images[0], 64, 0, 17);
      // boardData[5] holds a medal tier or -1. Label 95 + tier names the tier; label 100 is used
      // when there is none.
      if (boardData[5] != -1) {
         sprites[7].setVariant(boardData[5]);
         sprites[7].drawFrame(g, 0, 64, 24, (byte)0);
         font.drawString(g, labels[95 + boardData[5]], 64, 5, 17);
      } else {
         font.drawString(g, labels[100], 64, 5, 17);
      }

      drawFramedBar(g, 0, 43, 128, 29, 198, 33, 78, 6, 10, Palette.accentColor, 29117, 3);
      int rows = 4;
      // Four rows share the 29-pixel bar. Example: a 6-pixel font gives spacing 1. Fonts taller
      // than 8 pixels make the spacing negative.
      int spacing = (29 - rows * font.lineHeight) / (rows + 1);
      int lineY = 43 + spacing;
      font.drawString(g, labels[101] + ": " + collectedA + "  X " + baseBonus[difficulty] + "=" + boardData[1], 64, lineY, 17);
      lineY += spacing + font.lineHeight;
      font.drawString(g, labels[102] + ": " + collectedB + "  X " + penalties[difficulty] + "=" + boardData[2], 64, lineY, 17);
      lineY += spacing + font.lineHeight;
      font.drawString(g, labels[103] + ": " + formatTime(elapsedMs / 1000) + " " + boardData[0] + "%", 64, lineY, 17);
      lineY += spacing + font.lineHeight;
      font.drawString(g, labels[99] + ": " + boardData[3], 64, lineY, 17);
      drawFramedBar(g, 0, 80, 80, 55, 198, 33, 78, 6, 10, Palette.accentColor, 29117, 3);
      g.setClip(0, 0, 128, 160);
      sprites[12].drawFrame(g, 2, 128 - (sprites[12].frameWidth(2) >> 1), 160 - sprites[12].frameHeight(2) + 0, (byte)0);
   }

   private void loadState() {
      images[0] = ResourceLoader.getInstance().loadImage("fondo.png");
      boardData = new short[12];
      byte nextState;
      if (this.selectedIndex != -1) {
         cellCodes = new short[4];
         cellCodes[0] = bonusTable[0];
         cellCodes[1] = bonusTable[1];
         cellCodes[2] = bonusTable[2];
         cellCodes[3] = bonusTable[3];
         nextState = 3;
         gameState = nextState;
      } else if (defaultsUsed) {
         bonusTable[0] = cellCodes[0];
         bonusTable[1] = cellCodes[1];
         bonusTable[2] = cellCodes[2];
         bonusTable[3] = cellCodes[3];
         gameState = 3;
         defaultsUsed = false;
      } else {
         // The shift binds after the addition, so each entry becomes the average of the old and
         // new values, rounded down.
         bonusTable[0] = (short)(bonusTable[0] + cellCodes[0] >> 1);
         bonusTable[1] = (short)(bonusTable[1] + cellCodes[1] >> 1);
         bonusTable[2] = (short)(bonusTable[2] + cellCodes[2] >> 1);
         bonusTable[3] = (short)(bonusTable[3] + cellCodes[3] >> 1);
         nextState = 2;
         gameState = nextState;
      }

      boardData[8] = bonusTable[0];
      boardData[9] = bonusTable[1];
      boardData[10] = bonusTable[2];
      boardData[11] = bonusTable[3];
      // Every scale is 10 * baseBonus[2] = 800, so a value of 800 lands 35 px from the centre (64,
      // 80). Example: 400 gives a left x of 47. Slots 0..3 come from cellCodes and slots 4..7 from
      // bonusTable.
      int scaleLeft = 10 * baseBonus[2];
      int scaleTop = 10 * baseBonus[2];
      int scaleRight = 10 * baseBonus[2];
      int scaleBottom = 10 * baseBonus[2];
      boardData[0] = (short)(64 - 35 * cellCodes[0] / scaleLeft);
      boardData[1] = (short)(80 - 35 * cellCodes[1] / scaleTop);
      boardData[2] = (short)(64 + 35 * cellCodes[2] / scaleRight);
      boardData[3] = (short)(80 + 35 * cellCodes[3] / scaleBottom);
      boardData[4] = (short)(64 - 35 * boardData[8] / scaleLeft);
      boardData[5] = (short)(80 - 35 * boardData[9] / scaleTop);
      boardData[6] = (short)(64 + 35 * boardData[10] / scaleRight);
      boardData[7] = (short)(80 + 35 * boardData[11] / scaleBottom);
   }

   private void initMenu() {
      // One entry is three font lines plus 12 px, and the list is four entries tall.
      comboCount = font.lineHeight * 3 + 12;
      listHeight = comboCount * 4;
      drawItemsWithLabels(gameState == 1 ? 1 : 2, new int[]{4, 50, 120, 100}, 4, comboCount, 0, false, 1, null);
   }

   /**
    * Returns only the offset, truncated toward zero; from is not added. Example: 10, 30, 1, 4
    * gives 5.
    */
   private static int interpolate(int from, int to, int num, int den) {
      return (to - from) * num / den;
   }
}
