package app.ui;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.brain.Mid;

public final class GameMath extends Canvas {
	public static byte menuState = 0;
	public static byte gameState = 0;
	public static byte mode = 0;
	public static byte level;
	public static byte difficulty;
	public static short lastIndex = -1;
	public static short[] cellCodes;
	public static byte screenId = 0;
	public static boolean needsInit = true;
	public static byte[] encodedKeyBytes;
	public static boolean animatingIn = true;
	public static boolean optionEnabled = true;
	public static int drawMode = 0;
	public static Image backgroundImage;
	public static int imageX;
	public static int imageY;
	public static boolean screenCleared = false;
	public static long startTime;
	public static int splashStage = 0;
	public static String[] labels;
	public static BitmapFont font;
	public static int loadProgress = 0;
	public static int loadTotal = 0;
	public static int loadedCount = 0;
	public static int loadTarget = 0;
	public static short[] boardData;
	public static String[] answers;
	public static short[] bestScores;
	public static boolean[] rowFlags;
	public static byte[] levelStats;
	public static byte[] medals;
	public static int counter = 0;
	public static String mediaType = "cm";
	public static int collectedA;
	public static int collectedB;
	public static int elapsedMs;
	public static int roundIndex;
	public static int roundLimit;
	public static boolean lastResult;
	public static boolean winResult = true;
	public static boolean loseResult = false;
	public static long baseTime = 0L;
	public static boolean busy = false;
	public static int frameCounter;
	public static int animationProgress;
	public static String[] endpoints;
	public static Effect[] records;
	public static int comboCount;
	public static int cursor;
	public static int snakeTop = 256;
	public static int snakeLeft = 4096;
	public int selectedIndex = -1;
	public boolean paintDone = false;
	private int scrollTop = 0;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int contentHeight;
	private int itemGap;
	private int cellHeight;
	private int holdPiece = -1;
	private int firstVisible;
	private int lastVisible;
	private int focusPos = -1;
	public boolean cheatMode = false;

	private void drawSplash(Graphics graphics) {
		paintDone = false;
		switch (splashStage) {
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				graphics.drawImage(backgroundImage, imageX, imageY, 20);
				break;
			case 2:
				screenCleared = true;
				// falls through to clear the screen
			case 3:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				break;
			default:
				break;
		}
		paintDone = true;
	}

	private static void drawLoadingBar(Graphics graphics) {
		if (loadedCount == loadTarget) {}
		graphics.setColor(9643149);
		graphics.fillRect(4, 154, 120, 4);
		graphics.setColor(-16777216);
		graphics.fillRect(5, 155, 118, 2);
		graphics.setColor(15391736);
		// loadTotal must be non-zero. The bar width scales to 118 pixels; for example, 3 of 6
		// gives 59.
		graphics.fillRect(5, 155, loadProgress * 118 / loadTotal, 2);
	}

	private static void openPurchaseUrl() throws Exception {
		// The packet starts with the first three characters read as a decimal short, then the rest
		// as hex bytes, then fixed trailing fields.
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
		((MIDlet) Mid.instance).platformRequest(Mid.gatewayUrl + "?dat=" + payload);
		// busy is cleared only if the request returns without throwing.
		busy = false;
	}

	private static void raiseStat(int index) {
		// Stats stay within 0 to 2.
		if (levelStats[index] < 2) {
			levelStats[index]++;
		}
	}

	private static void lowerStat(int index) {
		if (levelStats[index] > 0) {
			levelStats[index]--;
		}
	}

	private static void markSeen(int index) {
		rowFlags[index] = true;
	}

	private static boolean isSeen(int index) {
		return rowFlags[index];
	}

	private static void advanceSlot() {
		int slot;
		if ((slot = level >> 1) < 0) {
			slot = 0;
		} else {
			++slot;
		}

		// The next pair of levels is chosen here. For example, level 2 gives slot 2 and checks
		// rowFlags[15]. If that flag is set, level 4 or 5 is picked at random; otherwise level 4.
		// Reaching level 2 with a tier-0 result sets rowFlags[15] below, which is what unlocks the
		// odd level.
		level = (byte) (rowFlags[((slot << 1) + 1) * 3] ? (slot << 1) + randomRange(0, 1) : slot << 1);
		difficulty = levelStats[level];
		menuState = 2;
		gameState = 0;
	}

	private void updateGame() {
		// Each update is one 80 ms tick. A threshold of 2000 is therefore 25 ticks.
		baseTime += 80L;
		animationProgress += 80;
		dispatchKeys();
		stateSwitch: switch (menuState) {
			case 0:
				updateStage();
				return;
			case 1:
				resetSession();
				return;
			case 2:
				switch (gameState) {
					case 0:
						selectedIndex = -1;
						elapsedMs = 0;
						collectedA = 0;
						collectedB = 0;
						releaseResources();
						loadBackground();
						ReaderScreen.showScreen(0, 4, labels[61 + level].toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
						releaseResources();
						loadLevelSprites();
						advanceStage();
						gameState = 1;
						break stateSwitch;
					case 1:
						if (advanceClear()) {
							setStartStage();
							gameState = 4;
							if (lastIndex == 1) {
								difficulty = levelStats[level];
							}
							animationProgress = 0;
							break stateSwitch;
						}
						return;
					case 3:
						advanceStage();
						setStartStage();
						break stateSwitch;
					case 5: {
						updateTimeLeft();
						byte nextState;
						switch (level) {
							case 0:
								// The board shows for 2000 ms plus 1000 per difficulty step;
								// difficulty 2 waits 4000 ms. The loop then sets field 2 in all 9
								// records of stride 4.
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
								updateTiles();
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
								animateBoard();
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
								// There are 12 records of 5 shorts each. Records whose field 1 is
								// 6 or 7 grow field 0 by 50 per tick, up to 1000. A record that
								// lands exactly on 1000 still clears allDone, so completion is
								// seen one tick later. If no record matches, the board counts as
								// done at once.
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
									// A win needs flag 63 set and field 62 minus 1 equal to
									// difficulty. With the flag set but no match, play returns to
									// state 6 for more input.
									if (boardData[63] == 1) {
										if (boardData[62] - 1 != difficulty) {
											gameState = 6;
											return;
										}
										animationProgress = 0;
										gameState = 8;
										lastResult = winResult;
										collectedA++;
										return;
									}
									animationProgress = 0;
									gameState = 8;
									lastResult = loseResult;
									collectedB++;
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
								animateBoard();
								break;
							default:
								break;
						}
						// The round result stays up for 2500 ms. After that comes the next round
						// (state 3) or the results screen (menuState 3).
						if (animationProgress > 2500) {
							if (!roundsComplete()) {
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
						// animateBoard. Every break stateSwitch skips it.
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
				animateBoard();
				return;
			case 3:
				if (gameState == 0) {
					loadMedalSprite();
					computeResults();
					boardData[5] = (short) getMedalTier(boardData[3]);
					int messageIndex = 0;
					if (boardData[5] != -1) {
						messageIndex = 69 + boardData[5];
					} else if (collectedB <= 2 && collectedA >= 8 && boardData[0] < 75) {
						messageIndex = 84;
					} else if (collectedB <= 3 && collectedA >= 7 && boardData[0] == 100) {
						messageIndex = 85;
					} else if (collectedB > 5) {
						messageIndex = 86;
					} else {
						messageIndex = 87;
					}

					ReaderScreen.showScreen(0, 3, labels[messageIndex].toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
					if (boardData[5] != -1) {
						countPlay();
					}

					if (lastIndex == 1) {
						int medalMessage = 0;
						// && binds before ||. So this branch runs on tier 0, or on tier 1 when the
						// level already holds medal 1 and difficulty is not 2. A second tier-1
						// result then raises the stat.
						if (boardData[5] == 0 || boardData[5] == 1 && medals[level] == 1 && difficulty != 2) {
							medals[level] = 0;
							medalMessage = 80;
							raiseStat(level);
						} else if (boardData[5] == 1 && difficulty != 2) {
							medals[level] = 1;
							medalMessage = 81;
						} else if (boardData[4] < 20 && medals[level] != -1 && difficulty != 0) {
							medals[level] = -1;
							medalMessage = 82;
						} else if (boardData[4] < 20 && medals[level] == -1 && difficulty != 0) {
							medals[level] = 0;
							medalMessage = 83;
							lowerStat(level);
						}

						if (medalMessage != 0) {
							ReaderScreen.showScreen(0, 3, labels[medalMessage].toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
						}

						// Index 3 * (1 + level / 2 * 2) is the flag advanceSlot reads for this
						// pair. For example, levels 2 and 3 both use index 9.
						if (boardData[5] == 0 && !isSeen(3 * (1 + level / 2 * 2))) {
							markSeen(3 * (1 + level / 2 * 2));
							ReaderScreen.showScreen(0, 3, (labels[92] + labels[49 + (1 + level / 2 * 2)]).toCharArray(), labels[49 + (1 + level / 2 * 2)].toCharArray(), font, this, 1);
						}
					} else if ((boardData[5] == 1 || boardData[5] == 0) && difficulty < 2 && !isSeen(level * 3 + difficulty + 1)) {
						markSeen(level * 3 + difficulty + 1);
						ReaderScreen.showScreen(0, 3, (labels[93] + " " + labels[49 + level]).toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
					}

					if (updateBestScore(boardData[3])) {
						ReaderScreen.showScreen(0, 3, (labels[75] + " " + formatTime(bestScores[level * 2 + 1]) + " " + bestScores[level * 2]).toCharArray(), labels[49 + level].toCharArray(), font, this, 1);
					}

					saveSettings();
					if (lastIndex == 1) {
						int slot = level >> 1;
						cellCodes[slot] = boardData[3];
						// Levels 0 to 5 continue to the next pair. Levels 6 and 7 end the sequence
						// in menuState 5.
						if (level < 6) {
							advanceSlot();
							break;
						}
						menuState = 5;
						gameState = 0;
					} else {
						releaseResources();
						loadMenuAssets();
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
					if (stepScroll()) {
						gameState = mode;
						return;
					}
					break;
				}

				// loadState may set gameState. That value is kept in mode and restored once the
				// scroll finishes.
				if (gameState == 0) {
					releaseResources();
					loadState();
					mode = gameState;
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
					if (gameState == 0 && stepScroll()) {
						gameState = 3;
					}
					handleScroll();
					return;
				}

				initMenu();
				gameState = 0;
				return;
			case 7:
				if (gameState == 0) {
					startRound();
					gameState = 1;
					return;
				}

				handleScroll();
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

	private void startRound() {
		// The accumulated time is submitted before it is reset.
		NetworkTask.submit(baseTime, 0, 1, 0);
		baseTime = 0L;
		// Each row is 6 pixels plus two font lines; a font height of 10 gives 26. cursor holds the
		// total height of all records.
		comboCount = 6 + font.height * 2;
		cursor = comboCount * records.length;
		drawItemsWithLabels(3, new int[]{4, 50, 120, 100}, records.length, comboCount, 0, false, 1, null);
	}

	private void onKey(char key) {
		keySwitch: switch (menuState) {
			case 0:
				beginPlayStage();
				return;
			case 1:
				holdPiece = -1;
				onActionKey(key);
				return;
			case 2:
				if (key == 1) {
					Mid.resetLevel();
				}

				// With cheatMode on, '1', '3' and '7' jump to the round result with fixed tallies.
				// '9' sets elapsedMs to four thirds of a scoreValues entry.
				if (cheatMode) {
					if (key == 49) {
						collectedA = 0;
						collectedB = 10;
						elapsedMs = 414000;
						gameState = 8;
					} else if (key == 51) {
						collectedA = 10;
						collectedB = 0;
						gameState = 8;
					} else if (key == 55) {
						collectedA = 5;
						collectedB = 5;
						gameState = 8;
					} else if (key == 57) {
						elapsedMs = (scoreValues[level * 2 + difficulty * 16] << 2) / 3;
					}
				}

				switch (level) {
					case 0:
						if (gameState == 6) {
							onCursorKey(key);
						}
						break;
					case 1:
						if (gameState != 6 && gameState != 7) {
							break;
						}
						inputDate(key);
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
							inputTime(key);
							return;
						}
						break;
					case 4:
						if (gameState != 6 && gameState != 7) {
							break;
						}
						onGridKey(key);
						return;
					case 5:
						if (gameState != 6 && gameState != 7) {
							break;
						}
						inputCode(key);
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
				// With a selection, only key 1 acts. Without one, key 0 or '5' acts.
				if (selectedIndex != -1 && key == 1 || selectedIndex == -1 && (key == 0 || key == 53)) {
					if (gameState == 2) {
						gameState = 3;
						animationProgress = 0;
						return;
					}

					if (gameState >= 3) {
						if (selectedIndex == -1) {
							saveSettings();
							releaseResources();
							loadMenuAssets();
							menuState = 1;
							gameState = 0;
							if (Mid.pgReady && ReaderScreen.showScreen(1, 1, endpoints[0].toCharArray(), labels[19].toCharArray(), font, this, 3) == 1 && sendRequest((byte) 1)) {
								menuState = 7;
								gameState = 0;
							}
							Mid.deleteRecords(mediaType);
							setScreen((byte) 0, (byte) 1);
							break;
						}
						releaseResources();
						loadMenuAssets();
						menuState = 1;
						gameState = 0;
						return;
					}
				}
				break;
			case 6:
				holdPiece = -1;
				onSpecialKey(key);
				return;
			case 7:
				switch (key) {
					case 0:
					case 2:
					case 53:
						menuState = 1;
						gameState = 0;
						refreshView();
						break;
					case 5:
					case 50:
						// Keys '2' and '8' (50 and 56) share handlers with codes 5 and 6.
						moveSelection(1);
						break keySwitch;
					case 6:
					case 56:
						moveSelection(0);
						break keySwitch;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	private static void inputTime(char key) {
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
				// The entered time must equal field 14 minus field 13.
				if (parseClock(answers[0]) == boardData[14] - boardData[13]) {
					lastResult = winResult;
					++collectedA;
				} else {
					lastResult = loseResult;
					++collectedB;
				}

				animationProgress = 0;
				gameState = 8;
			}
			return;
		}
		if (key == '\t' || key == '*') {
			// Deleting from index 3 steps back over the separator first.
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

	private static void inputDate(char key) {
		String head;
		String tail;
		if (key >= '0' && key <= '9') {
			head = answers[1].substring(0, boardData[1]);
			// The entry has difficulty + 1 digits, and boardData[1] is the cursor.
			tail = answers[1].substring(boardData[1] + 1, difficulty + 1);
			answers[1] = head + String.valueOf(key) + tail;
			boardData[1]++;
			if (boardData[1] == difficulty + 1) {
				if (parseNumber(answers[1]) == boardData[2]) {
					lastResult = winResult;
					++collectedA;
				} else {
					lastResult = loseResult;
					++collectedB;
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

	private static void inputCode(char key) {
		if (key >= '0' && key <= '9') {
			answers[boardData[7]] = String.valueOf(key);
			boardData[7]++;
			if (boardData[7] == 3) {
				// Each answer is a single digit compared as a string, so only values 0 to 9 can
				// ever match.
				if (answers[0].equals(String.valueOf(boardData[0])) && answers[1].equals(String.valueOf(boardData[1])) && answers[2].equals(String.valueOf(boardData[2]))) {
					lastResult = winResult;
					++collectedA;
				} else {
					lastResult = loseResult;
					++collectedB;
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
		// Levels other than 6 and 7 never count as correct.
		if (level == 7 && boardData[1] == value || level == 6 && countPlacements() == value) {
			return true;
		}
		return false;
	}

	private void inputNumber(char key) {
		// Level 7 keeps its cursor in boardData[2], since boardData[1] holds its expected answer.
		// Other levels use boardData[17].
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
					lastResult = winResult;
					++collectedA;
				} else {
					lastResult = loseResult;
					++collectedB;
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
				// Times are held as minutes plus hours times 60. For example, minutes 5 and hours
				// 2 give 125.
				int endMinutes = boardData[4] + boardData[5] * 60;
				int startMinutes = boardData[0] + boardData[1] * 60;
				if (endMinutes - startMinutes < 0) {
					// When the end is before the start, the step count is computed from 720 minus
					// the difference and capped at 10. For example, a difference of -40 gives 760
					// / 20 = 38, which becomes 10.
					short steps = (short) ((720 - (endMinutes - startMinutes)) / 20);
					boardData[12] = (short) (steps > 10 ? (short) 10 : steps);
				} else {
					boardData[12] = (short) ((endMinutes - startMinutes) / 20);
				}

				// A zero step count is raised to 1, so state 7 and the loop in state 9 always have
				// at least one step to advance.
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
}
