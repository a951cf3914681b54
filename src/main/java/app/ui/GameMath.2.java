package app.ui;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All puzzles draw into a fixed 128x160 area and share data through static fields. boardData is
 * laid out differently by each puzzle.
 */
public final class GameMath extends Canvas{
  public static byte gameState = 0;
  public static byte mode = 0;
  public static byte level;
  public static byte difficulty;
  public static short lastIndex = -1;
  public static short[] cellCodes;
  public static byte screenId = 0;
  public static int score = 0;
  public static String[] texts;
  public static BitmapFont font;
  public static Image[] images;
  public static AnimatedSprite[] sprites;
  public static BitmapFont[] fonts;
  public static int labelTimer = 0;
  public static int loadProgress = 0;
  public static int cursorIndex = 0;
  public static short[] boardData;
  public static boolean[][][] allowedMoves;
  public static String[] answers;
  public static int stage = 1;
  public static int collectedA;
  public static int collectedB;
  public static int centerX;
  public static int centerY;
  public static boolean lastResult;
  public static boolean WIN_RESULT = true;
  public static boolean LOSE_RESULT = false;
  public static long baseTime = 0L;
  public static int animationProgress;
  public static int FLAG_TOP = 1;
  public static int FLAG_LEFT = 16;
  public static int FLAG_BOTTOM = 256;
  public static int FLAG_RIGHT = 4096;
  public ReaderScreen activePiece = null;

  private static void drawPricePuzzle(Graphics graphics) {
    graphics.setClip(0, 0, 128, 160);
    // An image shorter than the screen is tiled downward in steps of its own height. Anchor 16|1
    // is TOP|HCENTER, centred on x 64.
    if (images[0].getHeight() < 160) {
      graphics.setClip(0, 0, 128, 160);
      for (int drawY = 0; drawY < 160; drawY += images[0].getHeight()) {
        graphics.drawImage(images[0],
            64, drawY, 16 | 1);
      }
    } else {
      graphics.drawImage(images[0], 
          64, 0, 16 | 1);
    }
    graphics.setColor(10945043);
    graphics.fillRect(6, 2, 116, 88);
    graphics.setColor(16369868);
    graphics.fillRect(8, 4, 112, 84);

    // boardData[0..11] holds six (price, count) pairs in two columns of three rows. Item 8 is pair
    // 4, in column 1 and row 1. A zero count selects frame 1 and draws no text.
    for (int item = 0; item < (3 * 4); item += 2) {
      int column = item / 2 / 3;
      int row = item / 2 % 3;

      if (boardData[item + 1] != 0) {
        font.drawAligned(graphics, "X " + boardData[item + 1], 51 + column * 50, 25 + row * 28,
            3);

        font.drawAligned(graphics, formatScore(boardData[item + 0]), 51 + column * 50, 11 + row * 28,
            3);
        sprites[3].setFrame(0);
      } else {
        sprites[3].setFrame(1);
      }
      sprites[3].drawSequence(graphics, item / 2, 26 + column * 50, 18 + row * 28,
          (byte) 0);
    }
    int clockX = 64 - (fonts[0].measureText(
        answers[0].toCharArray()) >> 1) - 3;
    int clockY = 118 - fonts[0].height + 2;
    // The answer box is 3 px wider than the text on each side and gets a 1 px border in the darker
    // colour.
    int clockW = fonts[0].measureText(answers[0].toCharArray()) + 6;
    int clockH = 4 + fonts[0].height;
    graphics.setColor(10945043);
    graphics.fillRect(clockX - 1, clockY - 1, clockW + 2, clockH + 2);
    graphics.setColor(16369868);
    graphics.fillRect(clockX, clockY, clockW, clockH);
    // After a lost round (gameState 8), the expected value is drawn in a framed box near the top.
    if (8 == gameState && lastResult == LOSE_RESULT ) {
      // The difference is taken in hundredths, so 1205 is shown as "12.05".
      int difference = boardData[14] - boardData[13];
      String correctAnswer = (formatTwoDigits(difference / 100) + "." + formatTwoDigits(difference % 100));

      clockX = 64 - (fonts[0].measureText(correctAnswer.toCharArray()) >> 1);
      clockH = fonts[0].height;
      clockY = 40 - clockH;
      clockW = fonts[0].measureText(correctAnswer.toCharArray());
      graphics.setColor(10945043);
      graphics.fillRect(clockX - 4, clockY - 4, clockW + 8, clockH + 8);
      graphics.setColor(16369868);
      graphics.fillRect(clockX - 3, clockY - 3, clockW + 6, clockH + 6);
      fonts[0].drawAligned(graphics, correctAnswer, 64,
          clockY + (clockH >> 1) + 1,
          3);

    }
    // font is shared static state, so its colour is set back to 0 after the highlighted total.
    font.setColor(1);

    font.drawAligned(graphics, texts[60], 64, 97, 3);
    font.drawAligned(graphics, formatScore(boardData[0 + 14]), 64, 105,
        3);
    font.setColor(0);

    fonts[0].drawAligned(graphics, answers[0], 64, 118,
        3);

    sprites[1].drawSequence(graphics, 2,12,
        146, (byte) 0);

    fonts[0].setColor(1);

    fonts[0].drawAligned(graphics, collectedA + "", 29, 146,
        3);

    sprites[1].drawSequence(graphics, 3,116,
        146, (byte) 0);

    fonts[0].drawAligned(graphics, collectedB + "", 99, 146,
        3);
    // Each draw method leaves its own centerX/centerY, so whichever puzzle painted last decides
    // their values.
    centerX = 64;

    centerY = 140;
  }

  /**
   * Pads 0 to 9 to two digits: 7 gives "07" and 0 gives "00", while 123 stays "123".
   */
  private static String formatTwoDigits(int value) {
    if (value == 0)
      return "00";
    return value < 10 ? "0" + value : "" + value;
  }

  private static void drawCardPuzzle(Graphics graphics) {
    graphics.setClip(0, 0, 128, 160);
    graphics.drawImage(images[0], 
        64, 0, 16 | 1);
    for (int slot = 0; slot < (difficulty + 1) * 3; slot++) {
      int statusIndex = slot * 4;

      int row = slot % 3;
      int col = slot / 3;
      // row is the horizontal index (slot % 3) and col the vertical one. With a gap of 4 in
      // boardData[37] and a frame width of 30, row 2 gives x = 19 + 3*4 + 2*30 = 91.
      int clockY = 30 + (col + 1) * boardData[38]
          + col * sprites[4].getFrameHeight(0);

      int clockX = 19 + (row + 1) * boardData[37]
          + row * sprites[4].getFrameWidth(0);

      // Each card uses four shorts from statusIndex: [0] is the face, drawn as sequence 3 + [0];
      // [2] is its state; [3] is the frame counter passed to drawTimedFrame. States 5, 6 and 7
      // move on only while this method paints, so card logic stalls if the canvas is not
      // repainted.
      switch (boardData[statusIndex + 2]) {
        case 0:
          sprites[4].drawSequence(graphics, 1,clockX,clockY, (byte) 0);
          break;

        case 1:
          sprites[4].drawSequence(graphics, 0,clockX,clockY, (byte) 0);

          sprites[4].drawSequence(graphics, 3 + boardData[statusIndex + 0],clockX,clockY,
              (byte) 0);
          break;

        case 2:
          sprites[4].drawSequence(graphics, 2,clockX,clockY, (byte) 0);

          sprites[4].drawSequence(graphics, 3 + boardData[statusIndex + 0],clockX,clockY,
              (byte) 0);
          break;

        case 3:
          sprites[4].drawSequence(graphics, 3,clockX,clockY, (byte) 0);

          sprites[4].drawSequence(graphics, 3 + boardData[statusIndex + 0],clockX,clockY,
              (byte) 0);
          break;

        case 5:
          // card flip finished: check whether every card is matched
          if (-1 == sprites[4]
              .drawTimedFrame(graphics,
                  2, boardData[statusIndex + 3],
                  clockX,clockY, (byte) 0, false))
                  {
            // A return of -1 ends the animation, and the card settles in state 2 with its counter
            // reset to -1. A win needs boardData[43] to equal the slot count and no card still in
            // state 5 or 6.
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

                collectedA++;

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
                  clockX,clockY, (byte) 0, false))
                  {
            // The card settles in state 3. The round is lost, and collectedB counted, only when no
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

              collectedB++;

            }
          }
          break;

        case 7:
          if (-1 == sprites[4].drawTimedFrame(graphics, 1,
              boardData[statusIndex + 3],clockX,clockY,
              (byte) 0, false)) {
            // State 7 turns the card face down again (state 0) and puts gameState back to 6.
            boardData[statusIndex + 2] = 0;
            boardData[statusIndex + 3] = -1;

            gameState = 6;
          }
          break;

        default:
          break;
      }
      
    }

    // The cursor cell from boardData[39]/[40] goes through the same formula as the cards, so the
    // corner frame lines up with a card.
    short row = boardData[39];
    short col = boardData[40];

    int clockY = 30 + (col + 1) * boardData[38] + col * sprites[4].getFrameHeight(0);

    int clockX = 19 + (row + 1) * boardData[37] + row * sprites[4].getFrameWidth(0);

    graphics.setColor(631515);
    drawCornerFrame(graphics, clockX, clockY,
        sprites[4].getFrameWidth(0), sprites[4].getFrameHeight(0), 8, 2,
        -2);
    fonts[0].setColor(1);

    sprites[1].drawSequence(graphics, 2,9,
        40, (byte) 0);

    fonts[0].drawAligned(graphics, collectedA + "", 9, 54,
        3);

    sprites[1].drawSequence(graphics, 3,9,
        123, (byte) 0);

    fonts[0].drawAligned(graphics, collectedB + "", 9, 109,
        3);
    centerX = 9;

    centerY = 82;
  }

  private static void drawRomanPuzzle (Graphics graphics) {
    graphics.drawImage(images[0], 
        64, 0, 16 | 1);
    int clockX;
    int clockY;
    int clockW;
    int clockH;

    int bannerH = 25 + fonts[1].height;
    graphics.setColor(7834438);
    graphics.fillRect(0, 14, 128, bannerH);
    graphics.setColor(11125608);
    graphics.fillRect(1, 15, 126, bannerH - 2);

    clockY = -fonts[1].height + 70;
    clockW = fonts[0].measureText(answers[0].toCharArray()) + 6;
    clockX = 64 - (fonts[0]
        .measureText(answers[0].toCharArray()) >> 1) -
        3;
    clockH = 4 + fonts[0].height;
    graphics.setColor(7834438);
    graphics.fillRect(clockX - 1, clockY - 1, clockW + 2, clockH + 2);
    graphics.setColor(11125608);
    graphics.fillRect(clockX, clockY, clockW, clockH);
    clockY = fonts[1].height + 70 + 10 - fonts[0].height + 2;
    clockW = fonts[0].measureText(answers[1].toCharArray()) + 6;
    clockX = 64 - (fonts[0]
        .measureText(answers[1].toCharArray()) >> 1) -
        3;
    clockH = 4 + fonts[0].height;
    graphics.setColor(7834438);
    graphics.fillRect(clockX - 1, clockY - 1, clockW + 2, clockH + 2);
    graphics.setColor(11125608);
    graphics.fillRect(clockX, clockY,
        clockW, clockH);
    fonts[1].drawCenteredPairs(graphics, new String[] { "I", "V",
        "X", "L", "C", "D", "M" }, 20, new String[] { "1", "5", "10", "50", "100",
        "500", "1000" }, 25 + fonts[1].height, 120,
        64);
    fonts[1].drawCenteredPairs(graphics, new String[] { "I", "V", "X", "L", "C", "D", "M" }, 20,
        new String[] { "1", "5", "10", "50", "100", "500", "1000" }, 25 + fonts[1].height, 120,            64);
    fonts[1].drawAligned(graphics, answers[0],
        64, 70,
        3);
    // fonts[0].spacing is saved here and restored after the answer text is drawn.
    clockX = fonts[0].spacing;
    // blink the missing digit as '#'
    if ( gameState == 6 && baseTime % 400 >= ((400) >> 1)) 
    {
      String front =answers[1].substring(0, boardData[0+1]);
      String back =answers[1].substring(boardData[0+1] + 1, difficulty + 1);
      fonts[0].drawAligned(graphics, front + "#"+back,
          64, 80 + fonts[1].height, 3);
    } 
    else fonts[0].drawAligned(graphics, answers[1],64, 80 + fonts[1].height,3);
    fonts[0].spacing = clockX;

    fonts[0].setColor(1);

    sprites[1].drawSequence(graphics, 2,13,138, (byte) 0);
    fonts[0].drawAligned(graphics, collectedA + "", 30, 138,
        3);

    sprites[1].drawSequence(graphics, 3,115,138, (byte) 0);

    fonts[0].drawAligned(graphics, collectedB + "", 98, 138,
        3);
    if (8 == gameState && lastResult == LOSE_RESULT )
    {
    
      String answ = (boardData[0+2] + "");

      clockX = 64 - (fonts[0].measureText(
          answ.toCharArray()) >> 1);

      clockH = fonts[0].height;
      clockY = 40 - clockH;
      clockW = fonts[0].measureText(answ.toCharArray());
      graphics.setColor(0);
      graphics.fillRect(clockX - 4, clockY - 4, clockW + 8, clockH + 8);
      graphics.setColor(11125608);
      graphics.fillRect(clockX - 3, clockY - 3, clockW + 6, clockH + 6);
      fonts[0].drawAligned(graphics, answ, 64,
          clockY + (clockH >> 1) + 1,
          3);
    }
    centerX = 64;

    centerY = 115;
  }

  private static void drawSwingPuzzle(Graphics graphics) {
    graphics.drawImage(images[0], 
        64, 0, 16 | 1);

    int clockX = 36 - (sprites[2]
        .getFrameWidth(0) >> 1);

    int clockY = 42 - (sprites[2].getFrameWidth(0) >> 1);
    int clockW = 72 + sprites[2].getFrameWidth(0);
    int clockH = 75 + sprites[2].getFrameWidth(0);
    graphics.setColor(7899718);
    graphics.drawRect(clockX, clockY, clockW - 1, clockH - 1);
    graphics.setColor(11190887);
    graphics.fillRect(clockX + 1, clockY + 1, clockW - 2, clockH - 2);
    // Each of the 12 swings takes five shorts: [0] phase, [1] state, [2] and [3] anchor x and y,
    // and [4] the marker flag read by drawMarker. This pass draws only the anchors.
    for (int slot = 0; slot < 12 * 5; slot += 5) {
      sprites[2].drawSequence(graphics, 0,
          boardData[slot + 2],
          boardData[slot + 3], (byte) 0);
    }
    if (gameState == 6 || gameState == 7) {
      int row = boardData[60];

      int col = boardData[61];

      graphics.setColor(7013165);
      // The cursor from boardData[60]/[61] sits on a grid 36 px across and 25 px down, matching
      // the anchor layout.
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
          // sineLookup results are shifted right by 10, so they scale the amplitude as a fraction
          // of 1024: amplitude 36 with a lookup of 512 gives 18 px. Dividing the phase by 500
          // instead of 1000 makes that axis move twice as fast.
          offsetX = (int) (((long) 36 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

          offsetY  = (int) (((long) 20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

          break;
        case 1:
          offsetX = (int) - (((long) 36 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

          offsetY  = (int)-(((long) 20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);
          break;
        case 2:
          offsetX = (int) (((long) 20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

          offsetY =(int) (((long) 25 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);
          break;
        case 3:
          offsetX = (int)-(((long) 20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

          offsetY  =(int)-(((long) 25 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

          break;
        case 4:
          drawMarker(graphics, slot);
          offsetY  = (int) (((long) 20 * sineLookup(boardData[slot + 0] * 90 / 500)) >> 10);

          break;
        case 7:
          drawMarker(graphics, slot);
          offsetY =(int) (((long) 20 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

          break;
        default:
          break;
      }
      // State 6 swings are skipped here and drawn in the last loop, after the frames of the middle
      // loop, so they end up on top.
      if (boardData[slot + 1] != 6)
        sprites[2].drawSequence(graphics, 1,boardData[slot + 2] - offsetX,boardData[slot + 3] - offsetY, (byte) 0);
    }

    // boardData[64] is the frame index shared by all swings in state 7 or 6.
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
      int offsetY = (int) (((long) 20 * sineLookup(boardData[slot + 0] * 90 / 1000)) >> 10);

      sprites[2].drawSequence(graphics, 1,boardData[slot + 2] - offsetX,boardData[slot + 3] - offsetY, (byte) 0);
    }
    fonts[0].setColor(0);
    sprites[1].drawSequence(graphics, 2,9,37, (byte) 0);

    fonts[0].drawAligned(graphics, collectedA + "", 9, 53,
        3);

    sprites[1].drawSequence(graphics, 3,9,125, (byte) 0);

    fonts[0].drawAligned(graphics, collectedB + "", 9, 109,
        3);
    centerX = 9;

    centerY = 82;
  }

  private static void drawMarker(Graphics graphics,int slot) {
    if (boardData[slot + 4] == 1)
      sprites[2].drawSequence(graphics, 8,
          boardData[slot + 2],
          boardData[slot + 3], (byte) 0);
  }

  private static void drawMazePuzzle(Graphics graphics) {
    graphics.drawImage(images[0], 0, 0, 16 | 4);
    drawResultPanel(graphics);
    graphics.setColor(10139019);
    fillBar(graphics, 24, 15, 81, 80, 100,
        33, 65, 5, 10, 0, 1);
    graphics.setColor(0);

    // each cell stores its walls as flag bits
    for (int slot = 0; slot < 16; slot++) {

      // The board is 4x4 cells of 20 px starting at (24,15), so slot 6 is column 2, row 1, at
      // (64,35). Walls are 21 px long so that neighbouring walls meet at the corners. The four
      // flags are separate bits, so any mix can be set on one cell.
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

    if (8 == gameState && lastResult == LOSE_RESULT ) {
      String correctAnswer = (countPlacements() + "");
      int borderX = 64
          - (fonts[0].measureText(correctAnswer.toCharArray()) >> 1);
      int h = fonts[0].height;
      int y = 40 - h;
      int w = fonts[0].measureText(correctAnswer.toCharArray());
      graphics.setColor(0);
      graphics.fillRect(borderX - 4, y - 4, w + 8, h + 8);
      graphics.setColor(15709920);
      graphics.fillRect(borderX - 3, y - 3, w + 6, h + 6);
      fonts[0].drawAligned(graphics, correctAnswer, 64,
          y + (h >> 1) + 1,
          3);
    }
    centerX = 64;

    centerY = 140;
  }

  private static void drawCubePuzzle(Graphics graphics) {
    graphics.drawImage(images[0],0,0,16 | 4);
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
    // Same blink, at index boardData[2]. answers[0] must be at least two characters long and
    // boardData[2] must be 0 or 1.
    if (gameState == 6 && baseTime % 400 >= ((400) >> 1)) {
      String front = answers[0].substring(0, boardData[2]);

      String rear = answers[0].substring(boardData[2] + 1, 2);

      fonts[0].drawAligned(graphics, front + "#" + rear, 64, 125,
          3);
    } else
      fonts[0].drawAligned(graphics, answers[0], 64, 125,
          3);
    fonts[0].setColor(1);
    sprites[1].drawSequence(graphics, 2,13,138, (byte) 0);
    
    fonts[0].drawAligned(graphics, collectedA + "", 30, 138,
        3);
    sprites[1].drawSequence(graphics, 3,115,138, (byte) 0);

    fonts[0].drawAligned(graphics, collectedB + "", 98, 138,
        3);
    // Layers m are drawn bottom to top, so upper cubes overdraw lower ones. Each row r starts 10
    // px further left and 5 px lower. The position moves by (10,5) only after a cube is actually
    // drawn.
    for (int m = 0; m < 4; m++) {
      for (int r = 0; r < 4; r++) {
        borderX = 64 - r * 10;

        borderY = 50 - m * 12 + r * 5;
        for (int j = 0; j < 4; j++) {
          if (allowedMoves[r][j][m]) {
            // The sprite sequence alternates with row parity, 0 for even r and 1 for odd.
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
          3);
    }
    centerX = 117;

    centerY = 16;
  }

}
