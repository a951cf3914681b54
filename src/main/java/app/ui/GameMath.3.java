package app.ui;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMath extends Canvas {

	public ReaderScreen activePiece = null;
	public int selectedIndex = -1;

	private void drawClockFace(Graphics r) {
		r.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int v2 = this.animationProgress;
		r.setColor(0);
		// Past state 3 the transition is drawn as finished.
		if (this.gameState > 3) {
			v2 = 1000;
		}

		int clockX = 64;
		int clockY = 80;

		int x1 = this.boardData[0];
		int y1 = this.boardData[1];
		int x2 = this.boardData[2];
		int y2 = this.boardData[3];

		int ir1 = this.cellCodes[0];
		int ir2 = this.cellCodes[1];
		int ir3 = this.cellCodes[2];
		int ir4 = this.cellCodes[3];


		if (this.gameState >= 3) {
			ir1 += interpolate(this.cellCodes[0], this.bonusTable[0], v2, 1000);
			ir2 += interpolate(this.cellCodes[1], this.bonusTable[1], v2, 1000);
			ir3 += interpolate(this.cellCodes[2], this.bonusTable[2], v2, 1000);
			ir4 += interpolate(this.cellCodes[3], this.bonusTable[3], v2, 1000);
			x1 += interpolate(this.boardData[0], this.boardData[4], v2, 1000);
			y1 += interpolate(this.boardData[1], this.boardData[5], v2, 1000);
			x2 += interpolate(this.boardData[2], this.boardData[6], v2, 1000);
			y2 += interpolate(this.boardData[3], this.boardData[7], v2, 1000);
		}


		// Four triangles from the centre (64, 80) fill the diamond through the four axis points.
		drawTriangle(r, x1, clockY, clockX, y1, clockX, clockY);
		drawTriangle(r, x2, clockY, clockX, y1, clockX, clockY);
		drawTriangle(r, x2, clockY, clockX, y2, clockX, clockY);
		drawTriangle(r, x1, clockY, clockX, y2, clockX, clockY);

		
		r.drawLine(x1,clockY, clockX, y1);
		r.drawLine(clockX, y1, x2, clockY);
		r.drawLine(x2, clockY, clockX, y2);
		r.drawLine(clockX, y2, x1, clockY);


		r.setColor(7343959);
		r.fillRect(29, clockY, x1 - 29, 1);
		r.fillRect(x2, clockY, 99 - x2, 1);
		r.fillRect(clockX, 45, 1, y1 - 45);
		r.fillRect(clockX, y2, 1, 115 - y2);

		this.font.drawAligned(r,
				new StringBuffer().append(ir1).append("").toString().toCharArray(),
				27, clockY, Graphics.RIGHT | Graphics.VCENTER);
		this.font.drawAligned(r,
				new StringBuffer().append(ir2).append("").toString().toCharArray(),
				clockX, 45, Graphics.HCENTER | Graphics.BOTTOM);
		this.font.drawAligned(r,
				new StringBuffer().append(ir3).append("").toString().toCharArray(),
				101, clockY, Graphics.LEFT | Graphics.VCENTER);
		this.font.drawAligned(r,
				new StringBuffer().append(ir4).append("").toString().toCharArray(),
				clockX, 116, Graphics.HCENTER | Graphics.TOP);
		
		this.font.drawCentered(r, labels[12].toCharArray(), 9, 80);
		this.font.drawAligned(r,
				labels[13].toCharArray(), 64, 25,
				Graphics.HCENTER | Graphics.VCENTER);
		this.font.drawCentered(r, labels[14].toCharArray(), 120, 80);
		this.font.drawAligned(r,
				labels[15].toCharArray(), 64, 135,
				Graphics.HCENTER | Graphics.VCENTER);
		if (gameState == 2) {
			
			 this.font.drawAligned(r, labels[98].toCharArray(),
			 64, 12, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			this.font.drawAligned(r, labels[99].toCharArray(),
					64, 12, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		drawSoftKeys(r, selectedIndex == -1 ? 1 : 4);
	}
	
	 private static void drawTriangle (Graphics r, int x1, int y1, int x2, int y2, int x3, int y3) {
		r.fillTriangle(x1,y1,x2,y2,x3,y3);
	}
	private static void drawCornerFrame(Graphics g, int x, int y, int w, int h, int l, int s, int c) {
		// the frame pulses outwards for part of every second
		if ((gameTime % 1000) >= 200) {
			x--;
			y--;
			w=w+2;
			h=h+2;
		}
		// Each corner gets one horizontal and one vertical bar, each l long and s thick, placed c
		// pixels outside the rectangle.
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

		private static void advanceStage() {
		switch (level) {

			case 0:
				initSortPuzzle();
				break;
			case 1:
				short lastNVal = 0;

				if (boardData != null) {
					lastNVal = boardData[2];
				}

				// Re-roll until the value differs from the last one and the numeral fits in 108
				// pixels. initRomanPuzzle never yields 0, so the 0 used when there is no board
				// never matches on the first pass.
				do {

					initRomanPuzzle();
				} while (lastNVal == boardData[2] || fonts[1].measureText(answers[0].toCharArray()) > 108);
				break;

			case 2:
				initTimePuzzle();
				break;

			case 3:
				initArithmeticPuzzle();
				break;

			case 4:
				initBoard();
				break;
			
			case 5:
				initGameState();
				break;

			case 6:
				initBlockPuzzle();
				break;
			case 7:
				generateBoard();
				break;
		}
	}


	/**
	 * Levels 0, 2, 4 and 5 start in state 5, and the others in state 6.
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

	private static boolean advanceClock() {
		boolean v0;

		// The target is checked before stepping, so the clock can pass the target minute. The
		// overshoot is then taken back from both the minute and the running total. Example: step
		// 15 from 3:50 gives 4:05. With a 4:00 target, 5 is subtracted, giving 4:00.
		if ((boardData[0] >= boardData[4]) && (boardData[1] == boardData[5])) {
			int v1 = boardData[0] - boardData[4];

			boardData[11] -= v1;
			boardData[0] -= v1;
			if (boardData[0] < 0) {
				boardData[0] += 60;
				--boardData[1];
				if (boardData[1] < 12) {
					boardData[1] += 12;
				}
			}

			if (boardData[11] == parseMinutes(answers[0])) {
				lastResult = WIN_RESULT;
				++collectedA;
			} else {
				lastResult = LOSE_RESULT;
				++collectedB;
			}
			
			v0 = true;
			gameState = 8;
			animationProgress = 0;
		} else {
			// boardData[12] is the step in minutes. The minute wraps at 60 into the hour, and the
			// hour wraps at 12.
			boardData[0] += boardData[12];
			if (boardData[0] >= 60) {
				boardData[0] -= 60;
				++boardData[1];
				if (boardData[1] >= 12) {
					boardData[1] -= 12;
				}
			}

			// boardData[11] keeps the total minutes advanced. It is compared with the parsed
			// answer on the final call.
			boardData[11] += boardData[12];
			v0 = false;
		}

		return v0;
	}

	private static void initGameState() {
		GameMath.boardData = new short[9];
		GameMath.cardData = new int[20];
		GameMath.answers = new String[3];

		for (int i = 0; i < 3; ++i) {
			GameMath.answers[i] = "_";
		}

		GameMath.boardData[6] = ((short) (GameMath.randomRange(0, 2)));

		for (int i_1 = 0; i_1 < 20; i_1 += 4) {
			GameMath.cardData[i_1 + 3] = -1;
		}

		GameMath.boardData[4] = 4100;
		GameMath.boardData[8] = 0;
	}

	/**
	 * Speed in 1/1024 pixels per call. Example: lane 0 gives 533, about half a pixel. Lane 2 on
	 * hard gives 1599 + 266 = 1865.
	 */
	private static short computeMoveSpeed(int v) {
		return (short) ((v + 1) * 533 + (GameMath.difficulty == 2 ? 1 : 0) * 266);
	}


	/**
	 * Scans the three lanes cyclically from a random start. Returns the first lane with a count
	 * above zero, or -1 when all are empty.
	 */
	private static int pickNonEmptySlot() {
		int v1 = GameMath.randomRange(0, 2);
		int v0 = 0;

		while (v0 < 3) {
			int v2 = (v1 + v0) % 3;

			if (GameMath.boardData[v2 + 0] > 0) {
				return (v1 + v0) % 3;
			} else {
				++v0;
			}
		}

		return -1;
	}

	/**
	 * Each call advances timers by 80. cardData holds five items of four ints: lane, position in
	 * 1/1024 pixels, speed, and state (-1 free, 0 incoming, 1 outgoing).
	 */
	private static void updateMovingItems() {
		boolean v1 = true;
		GameMath.boardData[8] += 80;
		GameMath.boardData[3] -= 80;

		// Items are spawned only during the first 10000, 15000 or 20000 units, depending on
		// difficulty.
		if (GameMath.boardData[8] < 10000 + GameMath.difficulty * 5000) {
			if (GameMath.boardData[3] <= 0) {
				GameMath.boardData[3] = ((short) (GameMath.randomRange(499, 1000 - GameMath.difficulty * 250)));

				for (int v2 = 0; v2 < 20; v2 += 4) {
					if (GameMath.cardData[v2 + 3] == -1 && GameMath.boardData[v2 % 4 + 0] < 9) {
						GameMath.cardData[v2 + 0] = ((short) (GameMath.boardData[6]
								+ GameMath.randomRange(0, GameMath.difficulty == 0 ? 1 : 2)));
						GameMath.cardData[v2 + 2] = GameMath.computeMoveSpeed(GameMath.cardData[v2 + 0]);
						// -102400 is -100 pixels in 1/1024 units. 34816 below is 34 pixels.
						GameMath.cardData[v2 + 1] = -102400;
						GameMath.cardData[v2 + 3] = 0;
						break;
					}
				}
			}

			GameMath.boardData[4] -= 80;
			if (GameMath.boardData[4] <= 0) {
				GameMath.boardData[4] = (short) GameMath.randomRange(500, 700);

				for (int v2 = 0; v2 < 20; v2 += 4) {
					int v1_1 = GameMath.pickNonEmptySlot();

					if (GameMath.cardData[v2 + 3] == -1 && v1_1 != -1) {
						GameMath.cardData[v2 + 3] = 1;
						GameMath.cardData[v2 + 0] = v1_1;
						GameMath.cardData[v2 + 2] = GameMath.computeMoveSpeed(GameMath.cardData[v2 + 0]);
						GameMath.cardData[v2 + 1] = 34816;
						break;
					}
				}
			}
		}

		for (int v2 = 0; v2 < 20; v2 += 4) {
			if (GameMath.cardData[v2 + 3] != -1) {
				// v1 is cleared even for items freed in this same pass, so the state change below
				// comes one call after the last item finishes.
				v1 = false;
				GameMath.cardData[v2 + 1] += GameMath.cardData[v2 + 2];

				int v3 = GameMath.cardData[v2 + 3] == 0 ? 1 : 2;
				short v0 = GameMath.sprites[11].frameStarts[v3];

				int v4 = 64 + GameMath.sprites[11].frameLookup(GameMath.sprites[11].frameOps, v0 + 1);

				if (GameMath.cardData[v2 + 3] == 0) {
					if (GameMath.cardData[v2 + 1] >> 10 > v4) {
						short[] v6 = GameMath.boardData;
						int v7 = GameMath.cardData[v2 + 0];

						v6[v7] += 1;
					} else {
						continue;
					}
				} else if (GameMath.cardData[v2 + 1] >> 10 > 128) {
					GameMath.boardData[GameMath.cardData[v2 + 0]] -= 1;
				} else {
					continue;
				}

				GameMath.cardData[v2 + 3] = -1;
			}
		}

		if (GameMath.boardData[8] > 15000 && v1) {
			GameMath.gameState = 6;
		}
	}

	private static void drawResultPanel(Graphics g) {
		int w = GameMath.fonts[0].measureText(GameMath.answers[0].toCharArray()) >> 1;
		int x = 64 - w - 3;
		int y = 113 - GameMath.fonts[0].height + 2;
		int rw = GameMath.fonts[0].measureText(GameMath.answers[0].toCharArray()) + 6;
		int rh = GameMath.fonts[0].height + 4;

		g.setColor(0);
		g.fillRect(x - 1, y - 1, rw + 2, rh + 2);
		g.setColor(15709920);
		g.fillRect(x, y, rw, rh);
		// The cursor position is kept in boardData[2] on level 7 and in boardData[17] otherwise.
		int v2 = GameMath.level == 7 ? 2 : 17;
		
		// the character at the cursor blinks while input is expected
		if ((gameState == 6) && ((gameTime % 400) >= 200)) {
			// Swaps the cursor character for "#". The suffix ends at index 2, so this expects a
			// two-character answer with the cursor at 0 or 1.
			String x1 = GameMath.answers[0].substring(0, GameMath.boardData[v2]);
			String y0 = GameMath.answers[0].substring(GameMath.boardData[v2] + 1, 2);
			GameMath.fonts[0].drawAligned(g,
					new StringBuffer().append(x1).append("#").append(y0).toString(),
					64, 113, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			GameMath.fonts[0].drawAligned(g, answers[0], 64, 113, Graphics.HCENTER | Graphics.VCENTER);
		}

		GameMath.fonts[0].setColor(1);
		GameMath.sprites[1].drawSequence(g, 2, 13, 138, (byte) 0);
		GameMath.fonts[0].drawAligned(g, new StringBuffer().append(collectedA).append("").toString(),
				30, 138,
				Graphics.HCENTER | Graphics.VCENTER);
		GameMath.sprites[1].drawSequence(g, 3, 115, 138, (byte) 0);
		GameMath.fonts[0].drawAligned(g, new StringBuffer().append(collectedB).append("").toString(),
				98, 138,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void setTopFlag(int column, int row) {
		int v0 = column + row * 4;
		GameMath.boardData[v0] |= FLAG_TOP;
	}

	/**
	 * Walls are stored once per edge. A cell keeps its own top and left walls, and only row 3
	 * keeps bottom walls. So a bottom wall above row 3 becomes the top wall of the cell below.
	 */
	private static void setBottomFlag(int column, int row) {
		if (row == 3) {
			GameMath.boardData[column + row * 4] |= BOTTOM_WALL_FLAG;
		} else {
			GameMath.boardData[column + row * 4 + 0 + 4] |= FLAG_TOP;
		}
	}

	/**
	 * Same rule for columns: only column 3 keeps right walls, and any other right wall becomes the
	 * left wall of the next cell.
	 */
	private static void setRightFlag(int column, int row) {
		if (column == 3) {
			GameMath.boardData[column + row * 4] |= FLAG_RIGHT;
		} else {
			GameMath.boardData[column + row * 4 + 0 + 1] |= FLAG_LEFT;
		}
	}

	private static void setLeftFlag(int column, int row) {
		int v0 = column + row * 4;
		GameMath.boardData[v0] |= FLAG_LEFT;
	}

	private static void markBlockWalls(int column, int row, int size) {
		for (int v1 = 0; v1 < size; ++v1) {
			setTopFlag(column + v1, row);
			setBottomFlag(column + v1, row + size - 1);
			setLeftFlag(column, row + v1);
			setRightFlag(column + size - 1, row + v1);
		}
	}

	/**
	 * it is the index of the cell just below the edge being tested. Below row 3 it reaches 16 to
	 * 19, which has no cell, so the bottom wall of the row-3 cell at it - 4 is read instead.
	 * Returns true when no wall is set.
	 */
	private static boolean isBottomOpen(int it) {
		boolean v0 = true;

		if (it / 4 == 4) {
			if ((GameMath.boardData[it - 4] & BOTTOM_WALL_FLAG) != BOTTOM_WALL_FLAG) {
				return v0;
			}
		} else if ((GameMath.boardData[it] & FLAG_TOP) != FLAG_TOP) {
			return v0;
		}

		v0 = false;
		return v0;
	}

	/**
	 * it is the index of the cell just right of the edge. When it % 4 is 0 the index has wrapped
	 * to the next row, so the right wall of the column-3 cell at it - 1 is read instead.
	 */
	private static boolean isRightOpen(int it) {
		boolean v0 = true;

		if (it % 4 == 0) {
			if ((GameMath.boardData[it - 1] & FLAG_RIGHT) != FLAG_RIGHT) {
				return v0;
			}
		} else if ((GameMath.boardData[it] & FLAG_LEFT) != FLAG_LEFT) {
			return v0;
		}

		v0 = false;
		return v0;
	}

	/**
	 * True when all four outer edges of the size-by-size square at (column, row) are walled and it
	 * fits in the 4x4 grid. Walls inside the square are not checked. On a board with only the
	 * outer frame, only the 4x4 square qualifies.
	 */
	private static boolean canPlaceBlock(int column, int row, int size) {
		boolean v5 = false;
		int v0 = column + row * 4;
		int i;

		if (column + size > 4 || row + size > 4) {
			return v5;
		} 

		for (i = 0; i < size; ++i) {
			if ((GameMath.boardData[v0 + i] & FLAG_TOP) != FLAG_TOP
					|| isBottomOpen(v0 + i + size * 4) || (GameMath.boardData[v0 + i * 4] & FLAG_LEFT) != FLAG_LEFT
					|| isRightOpen(v0 + size + i * 4)) {
				return v5;
			}
		}

		v5 = true;
		return v5;
	}

	/**
	 * Counts every walled square of size 1 to 4 at every origin.
	 */
	private static int countPlacements() {
		int v2 = 0;
		int v0 = 1;
		int i;

		for (; v0 < 5; ++v0) {
			i = 0;

			for (; i < 4; ++i) {
				int v1 = 0;

				for (; v1 < 4; ++v1) {
					if (GameMath.canPlaceBlock(v1, i, v0)) {
						++v2;
					}
				}
			}
		}

		return v2;
	}

	private static void initBlockPuzzle() {
		GameMath.answers = new String[1];
		GameMath.answers[0] = "__";
		// Sixteen cells, plus slot 17, which holds the cursor position.
		GameMath.boardData = new short[18];
		// Outer frame first. Then 1 to 3(difficulty+1) squares of size 1 to 3, which may overlap.
		markBlockWalls(0, 0, 4);

		int v3 = GameMath.randomRange(1, (GameMath.difficulty + 1) * 3);
		int i = 0;

		for (int v2; i < v3; ++i) {
			v2 = GameMath.randomRange(1, 3);
			int v1 = GameMath.randomRange(0, 4 - v2);
			int v0 = GameMath.randomRange(0, 4 - v2);

			markBlockWalls(v1, v0, v2);
		}
	}

	private static void initArithmeticPuzzle() {
		GameMath.answers = new String[1];
		GameMath.answers[0] = "__.__";
		GameMath.boardData = new short[16];

		int i = 0;
		int i_0;

		// Six pairs of value and count. Three different pairs get a count of 1 to 3, and
		// boardData[13] is their sum of count times value. Example: counts 3 and 1 on values 2 and
		// 5 give 11.
		for (; i < 12; i += 2) {
			short v2 = GameMath.pickBonus(GameMath.difficulty);

			GameMath.boardData[i + 0] = v2;
		}

		GameMath.boardData[15] = 0;
		i_0 = 0;
		i = 0;

		while (i < 3) {

			while (true) {
				int v0 = GameMath.randomRange(0, 5);

				if (GameMath.boardData[v0 * 2 + 1] == 0) {
					short v1 = ((short) (GameMath.randomRange(1, 3)));

					i_0 += v1 * GameMath.boardData[v0 * 2 + 0];
					GameMath.boardData[v0 * 2 + 1] = v1;
					break;
				}
			}

			++i;
		}

		GameMath.boardData[13] = ((short) i_0);
		GameMath.boardData[14] = ((short) (GameMath.pickBonus(GameMath.difficulty) * GameMath.randomRange(1, 3)
				+ GameMath.boardData[13]));
	}

	private static void initTimePuzzle() {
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
		for (boolean v0 = false; !v0;) {
			short[] v1;
			int v2;
			short v3;

			// difficulty must be 0 to 2, otherwise the default branch repeats forever. Difficulty
			// 0 gives whole hours. Difficulty 1 gives quarter hours. Difficulty 2 gives minutes 0,
			// 5, 10 or 15.
			switch (GameMath.difficulty) {

			case 0:
				GameMath.boardData[1] = ((short) (GameMath.randomRange(0, 11)));
				GameMath.boardData[0] = 0;
				GameMath.boardData[5] = ((short) (GameMath.randomRange(0, 11)));
				v1 = GameMath.boardData;
				v2 = 4;
				v3 = 0;
				break;

			case 1:
				GameMath.boardData[1] = ((short) (GameMath.randomRange(0, 11)));
				GameMath.boardData[0] = ((short) (GameMath.randomRange(0, 3) * 15));
				GameMath.boardData[5] = ((short) (GameMath.randomRange(0, 11)));
				v1 = GameMath.boardData;
				v2 = 4;
				v3 = ((short) (GameMath.randomRange(0, 3) * 15));
				break;

			case 2:
				GameMath.boardData[1] = ((short) (GameMath.randomRange(0, 11)));
				GameMath.boardData[0] = ((short) (GameMath.randomRange(0, 3) * 5));
				GameMath.boardData[5] = ((short) (GameMath.randomRange(0, 11)));
				v1 = GameMath.boardData;
				v2 = 4;
				v3 = ((short) (GameMath.randomRange(0, 3) * 5));
				break;
			default:
				continue;
			}

			// Start time is boardData[1]:boardData[0] and target time is
			// boardData[5]:boardData[4].
			v1[v2] = v3;
			v0 = !(GameMath.boardData[1] == GameMath.boardData[5]
					&& GameMath.boardData[4] == GameMath.boardData[0]);
		}
	}

	private static void initSortPuzzle() {
		GameMath.boardData = new short[44];

		int v3 = 0;

		// The array starts as zeros. The values drawn are at least 1, so the zeros never count as
		// duplicates.
		int[] v4 = new int[3 * (GameMath.difficulty + 1)];
		while (v3 < v4.length) {
			boolean v2 = false;

			while (!v2) {
				int v1 = GameMath.randomRange(1, 9);

				if (-1 == GameMath.indexOfValue(v4, v1)) {
					v4[v3++] = v1;
					v2 = true;
				}
			}

		}

		int[] v0 = new int[3 * (GameMath.difficulty + 1)];

		for (int i = 0; i < v4.length; ++i) {
			v0[i] = v4[i];
		}

		for (int i = 0; i < v0.length; ++i) {
			for (int j = i; j < v0.length; ++j) {
				if (v0[i] > v0[j]) {
					int v6 = v0[i];
					v0[i] = v0[j];
					v0[j] = v6;
				}
			}
		}

		int[] v5 = new int[3 * (GameMath.difficulty + 1)];

		for (int i = 0; i < v5.length; ++i) {
			v5[i] = -1;
		}

		// Each item stores its rank in ascending order. Example: 7, 2, 5 gives ranks 2, 0, 1.
		for (int i = 0; i < v5.length; ++i) {
			if (-1 == v5[i]) {
				v5[i] = GameMath.indexOfValue(v0, v4[i]);
			}
		}

		for (int i = 0; i < v5.length; ++i) {
			GameMath.boardData[i * 4 + 0] = ((short) v4[i]);
			GameMath.boardData[i * 4 + 1] = ((short) v5[i]);
			GameMath.boardData[i * 4 + 2] = 1;
		}

		// Three columns with four equal gaps in 108 pixels. A 20-pixel frame gives (108 - 60) / 4
		// = 12. The row gap divides 100 pixels among difficulty + 1 rows the same way.
		GameMath.boardData[37] = ((short) ((108 - sprites[4].getFrameWidth(0) * 3) / 4));
		GameMath.boardData[38] = ((short) ((100
				- sprites[4].getFrameHeight(0) * (GameMath.difficulty + 1))
				/ (GameMath.difficulty + 2)));
		GameMath.boardData[41] = 3;
		GameMath.boardData[42] = ((short) GameMath.difficulty);
	}

	private static void initRomanPuzzle() {
		GameMath.boardData = new short[3];
		GameMath.answers = new String[2];

		int[][] v0 = { new int[] { 1, 5, 4, 9 }, new int[] { 10, 50, 40, 90 },
				new int[] { 100, 500, 400, 900 } };
		String[][] v2 = { new String[] { "I", "V", "IV", "IX" },
				new String[] { "X", "L", "XL", "XC" }, new String[] { "C", "D", "CD", "CM" } };
		int v5 = 0;
		String v3 = "";

		// One decimal place per pass, ones first. Each numeral is prepended because higher places
		// go left. Every digit drawn is 1 to 9, so the value always has difficulty + 1 digits.
		// Example: IX then LXX gives LXXIX, which is 79.
		for (int i = 0; i < GameMath.difficulty + 1; ++i) {
			switch (GameMath.randomRange(0, 3)) {

			case 0: {
				int v6 = GameMath.randomRange(1, 3);

				v5 += v6 * v0[i][0];
				v3 = new StringBuffer().append(GameMath.repeatString(v2[i][0], v6)).append(v3).toString();
				break;
			}
			case 1: {
				int v6 = GameMath.randomRange(0, 3);

				v5 += v0[i][1] + v6 * v0[i][0];
				v3 = new StringBuffer().append(v2[i][1])
						.append(GameMath.repeatString(v2[i][0], v6)).append(v3).toString();
				break;
			}
			case 2: {
				v5 += v0[i][2];
				v3 = new StringBuffer().append(v2[i][2]).append(v3).toString();
				break;
			}
			case 3: {
				v5 += v0[i][3];
				v3 = new StringBuffer().append(v2[i][3]).append(v3).toString();
				break;
			}

			}
		}

		GameMath.boardData[2] = ((short) v5);
		GameMath.answers[0] = v3;
		GameMath.answers[1] = "";

		// One blank per digit of the value.
		for (int i = 0; i < GameMath.difficulty + 1; ++i) {
			GameMath.answers[1] = new StringBuffer().append(GameMath.answers[1]).append("_").toString();
		}
	}

	private static boolean isMoveAllowed(int cellValue, int moveCode, int i) {
		boolean v0 = true;

		// The first step, i == 0, is always allowed.
		if (i != 0 && !GameMath.allowedMoves[cellValue][moveCode][i - 1]) {
			v0 = false;
		}

		return v0;
	}

	public static byte gameState = 0;

	public static byte mode = 0;

	public static byte level;
	public static byte difficulty;

	public static short lastIndex = -1;

	public static short[] cellCodes;

	public static short[] bonusTable;
	public static boolean fieldReady = false;

	public static int hintCount = 0;
	public static int score = 0;

	public static int frameCount = 0;
	public static long startTime;
	public static String[] labels;
	public static MultiTapKeypad keyInput = new MultiTapKeypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	


	public static BitmapFont font;

	public static Image[] images;

	public static AnimatedSprite[] sprites;

	public static BitmapFont[] fonts;
	public static int cursorIndex = 0;
	public static int level2 = 0;
	public static int currentLevel = 0;
	public static int bonusLimit = currentLevel + 1;

	public static short[] boardData;
	public static int[] cardData;

	public static boolean[][][]  allowedMoves;
	public static String[] answers;
	public static byte[] levelStats;

	public static int difficultyEasy = 0;
	public static int difficultyNormal = 1;
	public static int difficultyHard = 2;

	public static int collectedA;
	public static int collectedB;
	public static int totalCorrect;
	public static int totalWrong;

	public static boolean lastResult;
	public static boolean WIN_RESULT = true;
	public static boolean LOSE_RESULT = false;

	public static long gameTime = 0L;
	public static int animationProgress;

	// wall bits stored in each board cell
	public static int FLAG_TOP = 1;
	public static int FLAG_LEFT = 16;
	public static int BOTTOM_WALL_FLAG = 256;
	public static int FLAG_RIGHT = 4096;

}
