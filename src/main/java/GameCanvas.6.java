import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public TeamUpMidlet midlet;
	public short tickDelta;
	public short idleTicks;
	public Image[] tileImages = new Image[56];
	public Image[] charImages = new Image[3];
	public Image[] badgeImages = new Image[3];
	public Image[] arrowImages = new Image[4];
	public Image[] spriteImages = new Image[10];
	public Image[] backgroundImages = new Image[4];
	public Image[] hudImages = new Image[10];
	public Image[] logoImages = new Image[5];
	public Image[] effectImages = new Image[3];
	public Image[] backImages = new Image[11];
	public Image backBuffer;
	public int textY;
	public Image[] menuImages = new Image[6];
	public Image cornerImage;
	public short screenWidth;
	public short screenHeight;
	public short centerX;
	public short centerY;
	public short chainLength;
	public int[][] occupancy = new int[14][14];
	public int[][] tileHeights = new int[14][14];
	public int[][] cellTypes = new int[14][14];
	public short levelNum;
	public short displayTime;
	public int minDiagonal;
	public int frameTick;
	public short scrollLimit;
	public int bonusPoints;
	public short tileIndex;
	public short cursorRow;
	public short cursorCol;
	public int[] counters = new int[10];
	public int[] animPhases = new int[4];
	public int gameTime;
	public int elapsedTime2;
	public int minutes;
	public short shakeCount;
	public short offsetX;
	public short offsetY;
	public short bufferState;
	public short bufferFlag;
	public short gameState;
	public short difficulty;
	public int[][] pieces = new int[6][14];
	public int[] cellCounts = new int[4];
	public int[] highlight = new int[3];
	public int[] colCounts = new int[4];
	public int animFrame3;
	public int[] stageTimes = new int[6];
	public int[] stageScores = new int[6];
	public short currentUnit;
	public short heldHeight;
	public boolean moved;
	public boolean isAttacking;
	public boolean cleared;
	public static int guardKey0 = 51658;
	public static int guardKey1 = 38339;
	public static int guardKey2 = 31488;
	public static int guardKey5 = 7072;

	/**
	 * Computes the sprite's frame and pixel nudges from its state and step, then draws it. Nothing
	 * is drawn unless guardKey0 matches SplashCanvas.checksums[0].
	 */
	private void drawUnit(Graphics graphics, int unit) {
		if (guardKey0 != SplashCanvas.checksums[0]) {
			return;
		}
		// Base screen position of the unit's cell, using the same projection as the board tiles.
		this.stageTimes[unit] = this.centerX - 130
				+ ((this.pieces[unit][0] + this.pieces[unit][1]) * 10);
		this.stageScores[unit] = this.centerY + 20
				+ ((this.pieces[unit][0] - this.pieces[unit][1]) * 5);

		// Levels below 1 are raised to 1, so the 9-px-per-level lift is never negative. Level 3
		// gives -3 - 18 = -21.
		if (this.pieces[unit][3] < 1) {
			this.pieces[unit][3] = 1;
		}

		if (this.pieces[unit][4] == 1) {
			if (this.pieces[unit][12] == 1) {
				this.pieces[unit][6] = 1;
				switch (this.pieces[unit][5]) {
				case 0:
				case 2:
					this.pieces[unit][7] = 5;
					this.pieces[unit][8] = -5 - (9 * (this.pieces[unit][3] - 1));
					break;
				case 1:
				case 3:
					this.pieces[unit][7] = -5;
					this.pieces[unit][8] = -5 - (9 * (this.pieces[unit][3] - 1));
					break;
				}

				// Frame alternates with cell parity: row+col even gives 1 and odd gives 2, so
				// (3,4) gives 2.
				this.pieces[unit][6] = (this.pieces[unit][0]
						+ this.pieces[unit][1]) % 2 + 1;
			} else {
				this.pieces[unit][7] = 0;
				this.pieces[unit][8] = -3 - (9 * (this.pieces[unit][3] - 1));
			}
		} else if ((this.pieces[unit][4] != 10)
				&& (this.pieces[unit][4] != 11)) {
			if ((this.pieces[unit][4] != 12)
					&& (this.pieces[unit][4] != 13)) {
				if (this.pieces[unit][4] == 2) {
					if (this.pieces[unit][12] == 0) {
						this.pieces[unit][6] = 7;
					} else {
						this.pieces[unit][6] = 8;
					}
				} else {
					int startY;
					if (this.pieces[unit][4] == 3) {
						this.pieces[unit][6] = 4;
						switch (this.pieces[unit][12]) {
						case 1:
							startY = -3 - (9 * (this.pieces[unit][3] - 1));
							this.pieces[unit][8] = startY - 18 - (9 * (this.heldHeight - 1));
							break;
						case 2:
							startY = -3 - (9 * (this.pieces[unit][3] - 1));
							this.pieces[unit][8] = startY - 25 - (9 * (this.heldHeight - 1));
							break;
						case 3:
							startY = -3 - (9 * (this.pieces[unit][3] - 1));
							this.pieces[unit][8] = startY - 15 - (9 * (this.heldHeight - 1));
							break;
						}
					} else if (this.pieces[unit][4] == 6) {
						if (this.pieces[unit][12] == 0) {
							this.pieces[unit][6] = 7;
						} else {
							this.pieces[unit][6] = 8;
						}
					} else if (this.pieces[unit][4] == 8) {
						if (this.pieces[unit][12] != 0) {
							if (this.pieces[unit][12] == 1) {
								this.pieces[unit][6] = 5;
							} else {
								this.pieces[unit][6] = 6;
								this.pieces[unit][8] = -15 - (9 * (this.pieces[unit][3] - 1));
							}
						}
					} else if (this.pieces[unit][4] == 5) {
						if (this.pieces[unit][12] == 1) {
							this.pieces[unit][6] = 8;
						}
					} else if (this.pieces[unit][4] == 4) {
						if (this.pieces[unit][12] == 1) {
							this.pieces[unit][6] = 6;
							this.pieces[unit][7] = 0;
							if ((this.pieces[unit][5] != 3)
									&& (this.pieces[unit][5] != 0)) {
								this.pieces[unit][8] = -20 - (9 * (this.pieces[unit][3] - 1));
							} else {
								this.pieces[unit][8] = -15 - (9 * (this.pieces[unit][3] - 1));
							}
						}
					} else if (this.pieces[unit][4] == 7) {
						if ((this.pieces[unit][12] == 1)
								|| (this.pieces[unit][12] == 3)) {
							this.pieces[unit][6] = 6;
							this.pieces[unit][8] = -15 - (9 * (this.pieces[unit][3] - 1));
						} else if ((this.pieces[unit][12] != 5)
								&& (this.pieces[unit][12] != 6)) {
							this.pieces[unit][6] = 0;
							this.pieces[unit][8] = -3 - (9 * (this.pieces[unit][3] - 1));
						} else {
							this.pieces[unit][6] = 6;
							// Steps 5 and 6 lift the sprite 45 and 65 px above the stack height.
							this.pieces[unit][8] = -45 - (20 * (this.pieces[unit][12] - 5))
									- (9 * (this.pieces[unit][3] - 1));
						}
					} else if (this.pieces[unit][4] == 9) {
						this.pieces[unit][6] = 3;
					} else if ((this.pieces[unit][4] == 15) || (this.pieces[unit][4] == 21)
							|| (this.pieces[unit][4] == 22) || (this.pieces[unit][4] == 23)) {
						this.pieces[unit][6] = 9;
					} else if (this.pieces[unit][4] == 18) {
						this.pieces[unit][6] = 0;
						this.pieces[unit][7] = 0;
						this.pieces[unit][8] = -3 - (9 * (this.pieces[unit][3] - 1));
					} else {
						this.pieces[unit][7] = 0;
						this.pieces[unit][8] = -3 - (9 * (this.pieces[unit][3] - 1));
					}
				}
			} else if (this.pieces[unit][12] % 2 == 1) {
				this.pieces[unit][6] = 2;

				switch (this.pieces[unit][5]) {
				case 0:
					this.pieces[unit][7] = 0;
					this.pieces[unit][8] = -2 - (9 * (this.pieces[unit][3] - 1));
					break;
				case 1:
					this.pieces[unit][7] = -1;
					this.pieces[unit][8] = -1 - (9 * (this.pieces[unit][3] - 1));
					break;
				case 2:
					this.pieces[unit][7] = -1;
					this.pieces[unit][8] = -1 - (9 * (this.pieces[unit][3] - 1));
					break;
				case 3:
					this.pieces[unit][7] = 0;
					this.pieces[unit][8] = -2 - (9 * (this.pieces[unit][3] - 1));
					break;
				}
			}
			else if (this.pieces[unit][12] % 2 == 0) {
				this.pieces[unit][6] = 1;

				switch (this.pieces[unit][5]) {
				case 0:
					this.pieces[unit][7] = 5;
					this.pieces[unit][8] = -7 - (9 * (this.pieces[unit][3] - 1));
					break;
				case 1:
					this.pieces[unit][7] = 4;
					this.pieces[unit][8] = -1 - (9 * (this.pieces[unit][3] - 1));
					break;
				case 2:
					this.pieces[unit][7] = -4;
					this.pieces[unit][8] = -1 - (9 * (this.pieces[unit][3] - 1));
					break;
				case 3:
					this.pieces[unit][7] = -5;
					this.pieces[unit][8] = -7 - (9 * (this.pieces[unit][3] - 1));
				}
			}
		} else {
			if (this.pieces[unit][12] % 2 == 1) {
				this.pieces[unit][6] = 1;

				switch (this.pieces[unit][5]) {
				case 0:
					this.pieces[unit][7] = -5;
					this.pieces[unit][8] = (-2 - (9 * (this.pieces[unit][3] - 1)));
					break;
				case 1:
					this.pieces[unit][7] = -6;
					this.pieces[unit][8] = (-8 - (9 * (this.pieces[unit][3] - 1)));
					break;
				case 2:
					this.pieces[unit][7] = 6;
					this.pieces[unit][8] = (-8 - (9 * (this.pieces[unit][3] - 1)));
					break;
				case 3:
					this.pieces[unit][7] = 5;
					this.pieces[unit][8] = (-2 - (9 * (this.pieces[unit][3] - 1)));
				}
			} else if (this.pieces[unit][12] % 2 == 0) {
				this.pieces[unit][6] = 2;

				switch (this.pieces[unit][5]) {
				case 0:
					this.pieces[unit][7] = -3;
					this.pieces[unit][8] = (-2 - (9 * (this.pieces[unit][3] - 1)));
					break;
				case 1:
					this.pieces[unit][7] = -2;
					this.pieces[unit][8] = (-3 - (9 * (this.pieces[unit][3] - 1)));
					break;
				case 2:
					this.pieces[unit][7] = 2;
					this.pieces[unit][8] = (-3 - (9 * (this.pieces[unit][3] - 1)));
					break;
				case 3:
					this.pieces[unit][7] = 3;
					this.pieces[unit][8] = (-2 - (9 * (this.pieces[unit][3] - 1)));
				}
			}

			// Reverses the facing (0↔2, 1↔3). With no chain this happens on step 1 and state 0 is
			// restored on step 2; otherwise it happens on step chainLength*2.
			if ((this.pieces[unit][4] == 11) && (chainLength == 0)) {
				if (this.pieces[unit][12] == 1) {
					this.pieces[unit][6] = 0;
					switch (this.pieces[unit][5]) {
					case 0:
						this.pieces[unit][5] = 2;
						break;
					case 1:
						this.pieces[unit][5] = 3;
						break;
					case 2:
						this.pieces[unit][5] = 0;
						break;
					case 3:
						this.pieces[unit][5] = 1;
					}
				} else if (this.pieces[unit][12] == 2) {
					this.pieces[unit][4] = 0;
				}
			} else if ((this.pieces[unit][4] == 11)
					&& (this.pieces[unit][12] == chainLength * 2)) {
				this.pieces[unit][6] = 0;
				switch (this.pieces[unit][5]) {
				case 0:
					this.pieces[unit][5] = 2;
					break;
				case 1:
					this.pieces[unit][5] = 3;
					break;
				case 2:
					this.pieces[unit][5] = 0;
					break;
				case 3:
					this.pieces[unit][5] = 1;
				}
			}

		}

		if (this.cellTypes[this.pieces[unit][0]][this.pieces[unit][1]] == 3) {
			int spriteX = this.stageTimes[unit]
					- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][0]
					+ this.offsetX + this.pieces[unit][7];
			// On cell type 3 the sprite bobs 1 px on alternate frames.
			int spriteY = this.stageScores[unit]
					- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][1]
					+ this.pieces[unit][8] + (this.animFrame3 % 2)
					+ this.offsetY;

			if (this.pieces[unit][5] < 2) {
				drawUnitSprite(graphics, spriteX, spriteY, unit, false);
			} else {
				drawUnitSprite(graphics, spriteX, spriteY, unit, true);
			}
		} else {
			int spriteX = this.stageTimes[unit]
					- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][0]
					+ this.offsetX + this.pieces[unit][7];
			int spriteY = this.stageScores[unit]
					- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][1]
					+ this.pieces[unit][8] + this.offsetY;

			if (this.pieces[unit][5] < 2) {
				drawUnitSprite(graphics, spriteX, spriteY, unit, false);
			} else {
				drawUnitSprite(graphics, spriteX, spriteY, unit, true);
			}
		}

		// Marker 13 px above the sprite, bobbing opposite to it. Not shown in state 16.
		if ((unit == this.currentUnit) && (this.pieces[unit][4] != 16)) {
			graphics.drawImage(this.arrowImages[0],
					this.stageTimes[unit]
							- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][0]
							+ this.offsetX + this.pieces[unit][7]
							+ 5,
					this.stageScores[unit]
							- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][1]
							+ this.pieces[unit][8] - 13 - (this.animFrame3 % 2) + this.offsetY, 20); // 0x14
		}
	}

	/**
	 * Frames are cut from a sheet by clipping to one cell: the column is pieces[unit][6] and the
	 * row is the facing. Facings 2 and 3 use the mirrored sheet at row 3 - facing, so facing 2
	 * uses row 1.
	 */
	private void drawUnitSprite(Graphics graphics, int x, int y, int unit,
			boolean flip) {
		if (guardKey5 != SplashCanvas.checksums[5]) {
			return;
		}

		int spriteType = this.pieces[unit][2];
		int srcX;
		int srcY;

		switch (spriteType) {
		case 0:
			srcX = 23 * this.pieces[unit][6];
			srcY = 26 * this.pieces[unit][5];
			graphics.setClip(x, y, 23, 26);
			if (flip) {
				int flipState = 26 * (3 - this.pieces[unit][5]);
				graphics.drawImage(this.badgeImages[0], x - srcX, y - flipState,
						0);
			} else {
				graphics.drawImage(this.charImages[0], x - srcX, y - srcY, 0);
			}

			// Restores the full-screen clip so later drawing is not confined to the frame.
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		case 1:
			srcX = 22 * this.pieces[unit][6];
			srcY = 27 * this.pieces[unit][5];
			graphics.setClip(x, y, 22, 27);
			if (flip) {
				int flipState = 27 * (3 - this.pieces[unit][5]);
				graphics.drawImage(this.badgeImages[1], x - srcX, y - flipState,
						0);
			} else {
				graphics.drawImage(this.charImages[1], x - srcX, y - srcY, 0);
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		case 2:
			srcX = 27 * this.pieces[unit][6];
			srcY = 28 * this.pieces[unit][5];
			graphics.setClip(x, y, 27, 28);
			if (flip) {
				int flipState = 28 * (3 - this.pieces[unit][5]);
				graphics.drawImage(this.badgeImages[2], x - srcX, y - flipState,
						0);
			} else {
				graphics.drawImage(this.charImages[2], x - srcX, y - srcY, 0);
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	private void drawHud(Graphics graphics) {
		if (guardKey2 != SplashCanvas.checksums[2]) {
			return;
		}

		// Levels 4 and up restart the shown number at 1. The two digits come from /10 and %10, so
		// the value must stay below 100.
		if (this.levelNum >= 4) {
			this.displayTime = (short) (this.levelNum - 3);
		} else {
			this.displayTime = this.levelNum;
		}

		if (this.difficulty == 0) {
			// Anchor 17 is TOP|HCENTER, 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT, 3 is centred, and 0
			// acts as TOP|LEFT.
			graphics.drawImage(this.hudImages[0], 17, 1, 17);

			graphics.drawImage(this.hudImages[4], 15 - 5, 17 - 10, 17); // HUD num label

			graphics.drawImage(this.spriteImages[this.displayTime / 10], 18, 6, 17);

			graphics.drawImage(this.spriteImages[this.displayTime % 10], 24, 6, 17);

			elapsedTime2 = gameTime - shakeCount;
			minutes = this.elapsedTime2 / 60;

			graphics.drawImage(this.backgroundImages[3], this.screenWidth - 40, 4, 17);

			graphics.drawImage(this.backgroundImages[this.pieces[this.currentUnit][2]], this.screenWidth - 40, 9, 17);
		}

		if (this.animPhases[0] != 0) {
			// The column effect is drawn for six frames, counts 1 to 6, and then stops.
			this.animPhases[1]++;

			drawColumn(graphics, this.animPhases[0], this.animPhases[2], this.animPhases[3]);

			if (this.animPhases[1] > 5) {
				this.animPhases[0] = 0;
				this.animPhases[1] = 0;
			}

		}

		if ((gameState == 5) || (gameState == 15)
				|| (gameState == 26) || (gameState == 27)) {

			graphics.drawImage(this.logoImages[0],
					(this.screenWidth / 4) - 28 + 1, this.screenHeight - 1, 36);

			graphics.drawImage(this.logoImages[1],
					this.centerX - 23 + 1, this.screenHeight - 1, 36);
			graphics.drawImage(this.logoImages[2],
					(3 * (this.screenWidth / 4)) - 20 + 1, this.screenHeight - 1,
					36);
		}

		// Board width in pixels. For example, frameTick 20 and minDiagonal 4 give 180.
		this.scrollLimit = (short) (((this.frameTick - this.minDiagonal) + 2) * 10);

		// Scroll arrows blink on even frames only while the board is wider than the screen.
		// Because integer division truncates toward zero, "/ 20 > -1" holds while the numerator is
		// above -20.
		if ((this.screenWidth < this.scrollLimit)
				&& (((this.scrollLimit - this.screenWidth) / 2 - this.offsetX) / 20 > -1) && ((this.animFrame3 % 2) == 0)) {
			graphics.drawImage(this.hudImages[5], 3, this.screenHeight - 13, 36); // arrow
		}

		if ((this.screenWidth < this.scrollLimit)
				&& (((this.scrollLimit - this.screenWidth) / 2 + this.offsetX) / 20 > -1) && ((this.animFrame3 % 2) == 0)) {
			graphics.drawImage(this.hudImages[6], this.screenWidth - 3, this.screenHeight - 13, 40);
		}

		// Shown only while shakeCount is below 3, and it blinks off every third frame.
		if ((this.difficulty == 0) && (this.elapsedTime2 > this.gameTime - 3)) {
			if ((this.cellTypes[this.cursorRow][this.cursorCol] == 5) && ((this.animFrame3 % 3) != 0)) {
				// 9 px per stack level, lifted 24 px above the cell.
				graphics.drawImage(this.arrowImages[3], this.centerX - 130
						+ ((this.cursorRow + this.cursorCol) * 10)
						+ this.offsetX,
						(this.centerY + 20 + ((this.cursorRow - this.cursorCol) * 5))
								- (9 * (this.tileHeights[this.cursorRow][this.cursorCol] % 10)) - 4 + this.offsetY - 20, 3);
			}
		}
	}

	private void renderBackground(Graphics graphics) {
		if (guardKey1 != SplashCanvas.checksums[1]) {
			return;
		}

		// Redraws the theme into backBuffer (theme 1 on difficulty 2) and then moves to state 5.
		this.bufferState = 0;
		this.bufferFlag = 0;

		Graphics backGraphics = this.backBuffer.getGraphics();
		if (this.difficulty == 2) {
			drawTheme(backGraphics, 1);
		} else {
			drawTheme(backGraphics, 0);
		}

		this.gameState = 5;
	}

	/**
	 * When the current unit begins a move in state 12 or 13, its cell is updated before the board
	 * and all units are drawn.
	 */
	private void paintGame(Graphics graphics) {
		if (guardKey2 != SplashCanvas.checksums[2]) {
			return;
		}

		if ((this.pieces[this.currentUnit][12] == 0) && ((this.pieces[this.currentUnit][4] == 12) || (this.pieces[this.currentUnit][4] == 13))) {
			int occ;
			// Removes the moving unit from its old cell. With two units there, the cell keeps the
			// ones-digit unit and the tens-digit unit is taken as the one moving; with one unit,
			// the cell becomes 99.
			if ((occ = this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]]) >= 10) {
				this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] = this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] % 10;
				occ = occ / 10 - 1;
			} else {
				this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] = 99;
			}

			// Steps one cell along the facing: 0 is col-1, 1 is row-1, 2 is col+1 and 3 is row+1.
			switch (this.pieces[this.currentUnit][5]) {
			case 0:
				this.pieces[this.currentUnit][1]--;
				break;
			case 1:
				this.pieces[this.currentUnit][0]--;
				break;
			case 2:
				this.pieces[this.currentUnit][1]++;
				break;
			case 3:
				this.pieces[this.currentUnit][0]++;
			}

			// Whatever the destination cell held is replaced by the moving unit's id.
			this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] = occ;
		}

		drawGameBoard(graphics);

		if (this.gameState != 10) {

			// Rows ascend and columns descend, so later cells sit lower on screen and are drawn
			// over earlier ones. Row and column 0 and 13 are never drawn.
			for (int row = 1; row <= 12; ++row) {
				for (int col = 12; col >= 1; --col) {
					// 格子不为空
					if (this.tileHeights[row][col] != 0) {
						// px py: 格子横向\纵向坐标
						int px = this.centerX - 130 + ((row + col) * 10);
						// Isometric projection: each row step moves 10 px right and 5 px down, and
						// each column step moves 10 px right and 5 px up. Cell (1,1) lands at
						// (centerX-110, centerY+20).
						int py = this.centerY + 20 + ((row - col) * 5);
						int stackStep = 10;
						int height;
						// tileHeights packs the stack height in the ones digit and one digit per
						// level above it. For 3213 (height 3), level 1 uses stackStep 100 and
						// reads digit 2; the top level uses stackStep 1000 and reads 3. A height
						// of 9 still fits an int, since 10^9 is below its limit.
						if ((height = this.tileHeights[row][col] % 10) != 1) {
							for (int level = 1; level < height; ++level) {
								stackStep *= 10;
								if (level == (height - 1)) {
									this.bonusPoints = (this.tileHeights[row][col] / stackStep);
								} else {
									this.bonusPoints = (this.tileHeights[row][col] % (stackStep * 10) / stackStep);
								}

								pickTileFrame(row, col, level + 1);
								// This stores the whole quotient rather than a single digit, so
								// the type checks below see every digit above this level.
								this.cellTypes[row][col] = this.tileHeights[row][col] / stackStep;
								if ((this.tileIndex == 31) || (this.tileIndex == 32)) {
									py -= 4;
								} else if (this.tileIndex == 41) {
									py -= 8;
								}

								if (this.cellTypes[row][col] == 7) {
									graphics.drawImage(this.tileImages[31 + (this.animFrame3 % 2)], px + this.offsetX, py - 9 * level + this.offsetY, 3);
								} else if ((this.cellTypes[row][col] == 0) && this.isAttacking) {
									graphics.drawImage(this.tileImages[41], px + this.offsetX, py - 9 * level + this.offsetY, 3);
								} else if ((this.cellTypes[row][col] / 100 == 6)) {
									graphics.drawImage(this.tileImages[this.tileIndex + this.animFrame3 % 2], px + this.offsetX, py - 9 * level + this.offsetY, 3);
								} else {
									graphics.drawImage(this.tileImages[this.tileIndex], px + this.offsetX, py - 9 * level + this.offsetY, 3);
								}

								if ((this.tileHeights[row][col] / stackStep) == 3) {
									graphics.drawImage(this.tileImages[17], px + this.offsetX, py - 9 * level - 4 + (this.animFrame3 % 2) + this.offsetY, 3);
								}
							}
						} else if ((this.tileHeights[row][col] / 10) == 3) {
							int level = this.tileHeights[row][col] % 10;
							this.cellTypes[row][col] = this.tileHeights[row][col] / 10;
							graphics.drawImage(this.tileImages[17], px + this.offsetX, py - (9 * (level - 1)) - 4 + (this.animFrame3 % 2) + this.offsetY, 3);
						}
					}

					// 标记格子：绘制箭头
					int px = this.centerX - 130 + ((row + col) * 10);
					int py = this.centerY + 20 + ((row - col) * 5);
					if ((this.highlight[2] == 100) && (row == this.highlight[0]) && (col == this.highlight[1]) && (this.pieces[this.currentUnit][2] == 2) && this.isBlockedByUnit()) {

						graphics.drawImage(this.arrowImages[2], px + this.offsetX, py - (9 * (this.tileHeights[row][col] % 10)) + 5 + this.offsetY, 3);
						graphics.drawImage(this.arrowImages[1], px + this.offsetX, py - (9 * (this.tileHeights[row][col] % 10)) - 5 - (this.animFrame3 % 2) + this.offsetY, 3);

						// Clearing the flag means the arrow shows only on frames where the check
						// above matched again.
						this.highlight[2] = 0;
					}

					if (this.occupancy[row][col] == 99) { // 该格子无棋子
						continue;
					}

					// 格子占用情况：个位为第一个棋子编号，十位为第二个棋子编号加一
					int occ = this.occupancy[row][col];
					int chessCount = 0;
					int chessID = 0;
					if (occ > 10) {
						chessCount = 2;
					} else {
						chessCount = 1;
					}

					for (int i = 0; i < chessCount; ++i) {
						if (i == 0) {
							chessID = occ % 10; // 个位
						} else if (i == 1) {
							chessID = occ / 10 - 1; // 十位
						}

						if ((chessID == this.currentUnit) && (this.pieces[chessID][2] == 2)) {
							this.colCounts[0] = this.pieces[chessID][0];
							this.colCounts[1] = this.pieces[chessID][1];
							this.colCounts[2] = this.pieces[chessID][5];
							this.colCounts[3] = this.pieces[chessID][3];
						}

						if (chessID != this.currentUnit) {
							// 绘制箭头：前方是否是其他棋子
							switch (this.colCounts[2]) {
							case 0:
								// When another unit at the same level sits directly ahead of the
								// current unit, the cell four steps beyond it is marked. The flag
								// value 100 arms the arrow drawn later in the scan.
								if ((this.pieces[chessID][0] == this.colCounts[0]) && (this.pieces[chessID][1] == this.colCounts[1] - 1) && (this.pieces[chessID][3] == this.colCounts[3])) {
									this.highlight[0] = this.pieces[chessID][0];
									this.highlight[1] = this.pieces[chessID][1] - 4;
									this.highlight[2] = 100;
								}
								break;
							case 1:
								if ((this.pieces[chessID][0] == this.colCounts[0] - 1) && (this.pieces[chessID][1] == this.colCounts[1]) && (this.pieces[chessID][3] == this.colCounts[3])) {
									this.highlight[0] = this.pieces[chessID][0] - 4;
									this.highlight[1] = this.pieces[chessID][1];
									this.highlight[2] = 100;
								}
								break;
							case 2:
								if ((this.pieces[chessID][0] == this.colCounts[0]) && (this.pieces[chessID][1] == this.colCounts[1] + 1) && (this.pieces[chessID][3] == this.colCounts[3])) {
									this.highlight[0] = this.pieces[chessID][0];
									this.highlight[1] = this.pieces[chessID][1] + 4;
									this.highlight[2] = 100;
								}
								break;
							case 3:
								if ((this.pieces[chessID][0] == this.colCounts[0] + 1) && (this.pieces[chessID][1] == this.colCounts[1]) && (this.pieces[chessID][3] == this.colCounts[3])) {
									this.highlight[0] = this.pieces[chessID][0] + 4;
									this.highlight[1] = this.pieces[chessID][1];
									this.highlight[2] = 100;
								}
							}
							// 棋子位于 cellCounts 记录的格子上时，清零 cellCounts[0]（只做一次）
							if ((this.pieces[chessID][0] == this.cellCounts[1]) && (this.pieces[chessID][1] == this.cellCounts[2]) && !this.moved) {
								this.cellCounts[0] = 0;
								this.moved = true;
							}
						}
						// The unit's level is copied from the stack under it before drawing, so
						// its sprite height follows the tiles.
						this.pieces[chessID][3] = this.tileHeights[row][col] % 10;
						// Units in states 16 and 17 are not drawn.
						if ((this.pieces[chessID][4] != 17) && (this.pieces[chessID][4] != 16)) {
							drawUnit(graphics, chessID);
						}
						// cleared ends up reflecting only the last unit processed in the scan.
						if (this.pieces[chessID][4] != 0) {
							this.cleared = false;
							continue;
						}
						this.cleared = true;
					}
				}
			}

			// counters[5] counts painted frames while counters[4] is 100.
			if (this.counters[4] == 100) {
				this.counters[5]++;
			}
		}
		drawHud(graphics); // 绘制 HUD
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The corner image is drawn last, 9x8 px from the bottom-right, over the full-screen clip.
		graphics.drawImage(this.cornerImage, this.screenWidth - 9, this.screenHeight - 8, 0);
	}

}
