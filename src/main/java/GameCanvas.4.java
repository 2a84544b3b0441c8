import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: board, menus and their rendering.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public TeamUpMidlet midlet;
    public Display display;
    public String versionText;
    public short level;
    public int rate = 100;
    public Image[] tileImages = new Image[56];
    public Image[] spriteImages = new Image[20];
    public Image[] iconImages = new Image[10];
    public Image[] arrowImages = new Image[4];
    public Image logoImage;
    public Image[] effectImages = new Image[3];
    public Image[] backImages = new Image[11];
    public Image backBuffer;
    public int textX;
    public int textY;
    public int panelWidth;
    public int panelHeight;
    public Image mapImage;
    public Image borderImage;
    public Image optionsImage;
    public Image[] menuImages = new Image[6];
    public Image cornerImage;
    public Image[] bannerImages = new Image[4];
    public short screenWidth;
    public short screenHeight;
    public short backgroundMode;
    public short dialogState;
    public short centerX;
    public short centerY;
    public short pieceCount;
    /**
     * Piece index per cell; after mirrorBoard, cells with no piece hold 99.
     */
    public int[][] occupancy = new int[14][14];
    /**
     * Each value ends in a digit n and has n low digits before it; the digits above those are the
     * tile code.
     */
    public int[][] tileHeights = new int[14][14];
    public int[][] cellTypes = new int[14][14];
    public int frontType;
    public int frontRow;
    public int minDiagonal;
    public int frameTick;
    public int cursorTick;
    public int cursorDelay;
    public int bonusPoints;
    public short tileIndex;
    public int score;
    public short cursorRow;
    public short cursorCol;
    public short[] flags = new short[4];
    public short offsetX;
    public short offsetY;
    /**
     * Rows hold the mover code, row, column and that cell's power of ten; at most eight movers
     * fit.
     */
    public int[][] moverSpawnX = new int[8][4];
    /**
     * Rows hold two fields from the enemy code's tens digit, then row, column and the units digit;
     * at most 24 fit.
     */
    public int[][] enemyData = new int[24][5];
    public short moverCount;
    public short springCount;
    public short bufferState;
    public short bufferFlag;
    public short animFrame2;
    public short gameState;
    public short menuState;
    public short difficulty;
    public int[][] pieces = new int[6][14];
    public int[] cellCounts = new int[4];
    public boolean soundOn;
    public boolean vibrationOn;
    public int[] chestPos = new int[4];
    public boolean isMirrored;
    public int contentX;
    public int bgX;
    public int bgY;
    public int marginY;
    public int menuTileCount;
    public int lineHeight;
    public BitmapFont font;
    public boolean hasMusicOption;
    public boolean hasSfxOption;
    public Vector features = new Vector<>();
    public int featureCount;
    /**
     * Each guard key is compared with an entry of SplashCanvas.checksums; on a mismatch the method
     * using it returns without doing anything.
     */
    public static int guardKey2 = 31488;
    public static int guardKey3 = 15646;
    public static int checkKey4 = 55365;
    public static int guardKey5 = 7072;
    public static int guardKey6 = 45969;

    // Rotate board 180 degrees (mirror). Recomputes all piece/enemy coords and occupancy + tile codes.
    private void mirrorBoard() {
        if (guardKey2 != SplashCanvas.checksums[2]) return; // integrity check
        int i,j;
        isMirrored = !isMirrored;

        // Copy first, because mirroring in place would read cells this pass has already
        // overwritten.
        int temp[][] = new int[14][14];
        int a = 13;
        int b = 13;
        for (i = 0; i <= 13; i++) {
            for (j = 0; j <= 13; j++) {
                temp[i][j] = tileHeights[i][j];
                // Every cell is cleared to 99 here; only the mirrored piece positions below are
                // set back to a piece index.
                occupancy[i][j] = 99;
            }
        }

        // Coordinates become 13 - x, so 0 maps to 13 and 13 to 0.
        for (i = 0; i < moverCount; i++) {
            moverSpawnX[i][1] = 13 - moverSpawnX[i][1];
            moverSpawnX[i][2] = 13 - moverSpawnX[i][2];
            if (moverSpawnX[i][0] % 10 == 6 || moverSpawnX[i][0] % 10 == 7) {
                tileHeights[moverSpawnX[i][1]][moverSpawnX[i][2]] += 2 * moverSpawnX[i][3];
            } else {
                if (moverSpawnX[i][0] % 10 == 8 || moverSpawnX[i][0] % 10 == 9) {
                    tileHeights[moverSpawnX[i][1]][moverSpawnX[i][2]] -= 2 * moverSpawnX[i][3];
                }
            }
        }
        
        for (i = 0; i <= 13; i++) {
            for (j = 0; j <= 13; j++) {
                int temp2;
                int k;
                temp2 = 1;
                // Cell (i, j) takes the value from (13 - i, 13 - j): a and b count down from 13
                // while i and j count up.
                tileHeights[i][j] = temp[a][b];
                k = tileHeights[i][j];

                // The last digit gives how many low digits follow the tile code, so temp2 becomes
                // 10 to that power; for 7612, temp2 is 100 and the code is 76.
                for (int idx = 0; idx < tileHeights[i][j] % 10; idx++) {
                    temp2 *= 10;
                }

                // Codes 76 and 78 swap, as do 77 and 79, and the low digits k % temp2 are kept, so
                // 7612 becomes 7812.
                if (tileHeights[i][j] / temp2 == 76) {
                    tileHeights[i][j] = 78 * temp2 + (k % temp2);
                } else if (tileHeights[i][j] / temp2 == 77) {
                    tileHeights[i][j] = 79 * temp2 + (k % temp2);
                } else if (tileHeights[i][j] / temp2 == 78) {
                    tileHeights[i][j] = 76 * temp2 + (k % temp2);
                } else if (tileHeights[i][j] / temp2 == 79) {
                    tileHeights[i][j] = 77 * temp2 + (k % temp2);
                }
                // 14 and 16 swap, as do 15 and 17; the chain above only yields 76 to 79, so no
                // cell is swapped twice.
                if (tileHeights[i][j] / temp2 == 14) {
                    tileHeights[i][j] = 16 * temp2 + (k % temp2);
                } else if (tileHeights[i][j] / temp2 == 15) {
                    tileHeights[i][j] = 17 * temp2 + (k % temp2);
                } else if (tileHeights[i][j] / temp2 == 16) {
                    tileHeights[i][j] = 14 * temp2 + (k % temp2);
                } else if (tileHeights[i][j] / temp2 == 17) {
                    tileHeights[i][j] = 15 * temp2 + (k % temp2);
                }
                b--;
            }
            a--;
            b = 13;
        }
        for (i = 0; i < pieceCount; i++) {
            pieces[i][0] = 13 - pieces[i][0];
            pieces[i][1] = 13 - pieces[i][1];
            occupancy[pieces[i][0]][pieces[i][1]] = i;
            // Field 5 moves by two: 0 and 2 swap, and 1 and 3 swap.
            if (pieces[i][5] <= 1) {
                pieces[i][5] += 2;
            } else {
                pieces[i][5] -= 2;
            }
        }
        for (i = 0; i < springCount; i++) {
            enemyData[i][2] = 13 - enemyData[i][2];
            enemyData[i][3] = 13 - enemyData[i][3];
        }
        cellCounts[1] = 13 - cellCounts[1];
        cellCounts[2] = 13 - cellCounts[2];
        // The chest position is mirrored only on difficulty 2.
        if (difficulty == 2) {
            chestPos[0] = 13 - chestPos[0];
            chestPos[1] = 13 - chestPos[1];
        }

        gameState = 6;
    }

    // Draw the map image, the theme's colour bands and its decorations.
    private void drawTheme(Graphics k, int bgMode) {
        if (checkKey4 != SplashCanvas.checksums[4]) return; // integrity check
        int j = 0;
        int i = 0;
        // Anchor 3 centres the image on (centerX, centerY); 20 is top-left and 17 is top-centre.
        k.drawImage(mapImage, centerX, centerY, 3);

        // When locked, only the map is drawn.
        if (false == isUnlocked()) {
            return;
        }
        // animFrame2 picks one of four themes; any other value leaves both band colours at 0,
        // black.
        switch (animFrame2) {
            case 0:
                j = 0x0092FF;
                i = 0x92DBFF;
                break;
            case 1:
                j = 0x00B6AA;
                i = 0xB6FFAA;
                break;
            case 2:
                j = 0xFF6DAA;
                i = 0xFFB6AA;
                break;
            case 3:
                j = 0x0000FF;
                i = 0x2492FF;
                break;
        }
        // Top and bottom bands around the 160-pixel-high map area.
        k.setColor(j);
        // On a 208-pixel screen each band is 24 pixels high, rows 0-23 above the map and 184-207
        // below it.
        k.fillRect(0, 0, screenWidth, (screenHeight - 160) / 2);
        k.setColor(i);
        k.fillRect(0, (screenHeight - 160) / 2 + 160, screenWidth, (screenHeight - 160) / 2);

        logoImage = backImages[0 + animFrame2];
        switch (bgMode) {
            case 0:
                switch (animFrame2) {
                    case 0:
                        // Only slot 0 is set for this theme; slots 1 and 2 keep earlier images,
                        // which this theme does not draw.
                        effectImages[0] = bannerImages[1];
                        break;
                    case 1:
                        effectImages[0] = backImages[9];
                        effectImages[1] = backImages[10];
                        break;
                    case 2:
                        effectImages[0] = backImages[7];
                        effectImages[1] = backImages[8];
                        break;
                    case 3:
                        effectImages[0] = backImages[4];
                        effectImages[1] = backImages[5];
                        effectImages[2] = backImages[6];
                        break;
                }

                // Enough 22-pixel copies to pass the right edge: 176 pixels gives 9 copies
                // covering 198. Their tops sit on the map's top edge at centerY - 80.
                for (int field = 0; field < screenWidth / 22 + 1; field++) {
                    k.drawImage(logoImage, (22 * field), centerY - 80, 20);
                }

                // Theme decorations placed around the map.
                switch (animFrame2) {
                    case 0:
                        k.drawImage(effectImages[0], centerX - 64, 0, 17);
                        k.drawImage(effectImages[0], centerX + 64, 0, 17);
                        break;
                    case 1:
                        k.drawImage(effectImages[0], centerX - 112, centerY - 118, 3);
                        k.drawImage(effectImages[0], centerX - 96, centerY - 40, 3);
                        k.drawImage(effectImages[0], centerX + 68, centerY - 96, 3);
                        k.drawImage(effectImages[0], centerX + 50, centerY + 61, 3);
                        k.drawImage(effectImages[1], centerX - 70, centerY - 83, 3);
                        k.drawImage(effectImages[1], centerX + 92, centerY - 61, 3);
                        k.drawImage(effectImages[1], centerX - 92, centerY + 50, 3);
                        k.drawImage(effectImages[1], centerX + 37, centerY + 19, 3);
                        k.drawImage(effectImages[1], centerX + 117, centerY + 35, 3);
                        break;
                    case 2:
                        k.drawImage(effectImages[0],centerX - 127, centerY - 104, 3);
                        k.drawImage(effectImages[0],centerX - 131, centerY - 18, 3);
                        k.drawImage(effectImages[0],centerX + 56, centerY - 68, 3);
                        k.drawImage(effectImages[0],centerX + 110, centerY - 94, 3);
                        k.drawImage(effectImages[1],centerX - 104, centerY - 103, 3);
                        k.drawImage(effectImages[1],centerX - 45, centerY - 68, 3);
                        k.drawImage(effectImages[1],centerX + 38, centerY - 90, 3);
                        k.drawImage(effectImages[1],centerX + 94, centerY - 54, 3);
                        break;
                    case 3:
                        k.drawImage(effectImages[0],centerX - 150, centerY - 91, 3);
                        k.drawImage(effectImages[0],centerX - 95, centerY - 58, 3);
                        k.drawImage(effectImages[0],centerX - 48, centerY - 130, 3);
                        k.drawImage(effectImages[0],centerX + 37, centerY - 88, 3);
                        k.drawImage(effectImages[0],centerX + 50, centerY - 145, 3);
                        k.drawImage(effectImages[0],centerX + 100, centerY - 110, 3);
                        k.drawImage(effectImages[1],centerX - 48, centerY - 94, 3);
                        k.drawImage(effectImages[2],centerX - 133, centerY - 129, 3);
                        k.drawImage(effectImages[2],centerX - 105, centerY - 103, 3);
                        k.drawImage(effectImages[2],centerX - 81, centerY - 113, 3);
                        k.drawImage(effectImages[2],centerX - 35, centerY - 57, 3);
                        k.drawImage(effectImages[2],centerX + 1, centerY - 103, 3);
                        k.drawImage(effectImages[2],centerX + 30, centerY - 132, 3);
                        k.drawImage(effectImages[2],centerX + 54, centerY - 109, 3);
                        k.drawImage(effectImages[2],centerX + 108, centerY - 59, 3);
                        k.drawImage(effectImages[2],centerX + 146, centerY - 82, 3);
                        k.drawImage(effectImages[2],centerX + 155, centerY - 111, 3);
                        break;
                }
                break;
            case 1:
            case 2:
                // Tile the whole screen with the editor pattern.
                 Image titleBanner = null;
                // Loaded from the resource on every call; if loading fails, nothing is tiled.
                try { titleBanner = Image.createImage("/edit16.png"); } catch (Exception bex) {titleBanner = null;}
                if (titleBanner == null) break;
                // A 176-pixel width gives 4 columns of 48-pixel tiles.
                int titleLen = screenWidth / 48 + 1;
                for (int field = 0; field < titleLen; field++) {
                    for (int field1 = 0; field1 < screenHeight / 48 + 1; field1++) {
                   k.drawImage(titleBanner, (48 * field), (48 * field1), 20);}
                }
                break;
        }
    }

    // Main board + tile + mover render. Scans tile codes for movers, enemies and the cursor start.
    private void drawGameBoard(Graphics mq) {
    	if (guardKey6 != SplashCanvas.checksums[6]) return;
        int a = 0;
        int b = 0;
        int viewY = 0;
        // Both counters restart at 0 so the mover and enemy lists are rebuilt from the tile codes
        // on every draw; moverCount and springCount follow them.
        bufferState = 0;
        bufferFlag = 0;
        mq.setColor(0, 182, 255);
        mq.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundMode == 0) {
            switch (animFrame2) {
                case 0:
                    a = 0x0092FF;
                    b = 0x92DBFF;
                    break;
                case 1:
                    a = 0x00B6AA;
                    b = 0xB6FFAA;
                    break;
                case 2:
                    a = 0xFF6DAA;
                    b = 0xFFB6AA;
                    break;
                case 3:
                    a = 0x0000FF;
                    b = 0x2492FF;
                    break;
            }
            mq.setColor(a);
            mq.fillRect(0, 0, screenWidth, (screenHeight - 160) / 2);
            mq.setColor(b);
            mq.fillRect(0, (screenHeight - 160) / 2 + 160, screenWidth, (screenHeight - 160) / 2);
        }
        mq.drawImage(backBuffer, centerX, centerY, 3);

        if ( 0 == backgroundMode) {
            // Only rows and columns 1 to 12 are drawn or scanned, never the border cells 0 and 13.
            // Columns run downward so that within a row, cells lower on screen are drawn later and
            // overlap those above.
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    cellTypes[row][col] = 0;
                    // viewY holds the horizontal position and viewX the vertical one: each step in
                    // row + col moves 10 pixels right, each step in row - col 5 pixels down.
                    viewY = centerX - 130 + (row + col) * 10;
                    int viewX = centerY + 20 + (row - col) * 5;
                    if (tileHeights[row][col] != 0) {

                        // These extremes are not reset in this method, so they carry over from
                        // earlier draws.
                        if (row + col < minDiagonal) {
                            minDiagonal = row + col;
                        }
                        if (row + col > frameTick) {
                            frameTick = row + col;
                        }

                        if (row + col > cursorTick) {
                            cursorTick = row + col;
                        }
                        if (row + col < cursorDelay) {
                            cursorDelay = row + col;
                            if (row > frontRow) {
                                frontRow = row;
                                frontType = tileHeights[row][col] % 10 - 1;
                            }
                        }

                        int i = 1;
                        int k = tileHeights[row][col] % 10;

                        // i ends at 10 to the power k, and the prefix tileHeights / i is examined
                        // only on the last pass; k = 0 leaves the cell undecoded.
                        for (int l = 0; l < k; l++) {
                            i *= 10;
                            if (l == k - 1) {
                                // Prefixes 600 to 699 are movers. For 60132, k = 2 and i = 100, so
                                // code 601 is stored with its row, column and i.
                                if (tileHeights[row][col] / i / 100 == 6) {// mover path
                                    moverSpawnX[bufferState][0] = tileHeights[row][col] / i;
                                    moverSpawnX[bufferState][1] = row;
                                    moverSpawnX[bufferState][2] = col;
                                    moverSpawnX[bufferState][3] = i;
                                    bufferState++;
                                    moverCount = bufferState;
                                } else if (tileHeights[row][col] / i / 100 == 8) {// enemy
                                    // For o = 835 the tens digit 3 gives fields 1 and 1, and the
                                    // units digit gives 5.
                                    int o = tileHeights[row][col] / i;
                                    enemyData[bufferFlag][0] = (o % 100 / 10) / 2;
                                    enemyData[bufferFlag][1] = (o % 100 / 10) % 2;
                                    enemyData[bufferFlag][2] = row;
                                    enemyData[bufferFlag][3] = col;
                                    enemyData[bufferFlag][4] = o % 10;
                                    bufferFlag++;
                                    springCount = bufferFlag;
                                    // The prefix becomes 9 so that later draws do not register the
                                    // same enemy again.
                                    tileHeights[row][col] = 9 * i + tileHeights[row][col] % i;

                                } else if (tileHeights[row][col] / i == 6) {
                                	// Prefixes 6 and 0 outside difficulty 0 drop the prefix and
                                	// decrement: 612 becomes 11, which then has one low digit.
                                	if(difficulty !=0)
                                   tileHeights[row][col] = tileHeights[row][col] % i - 1;
                                } else if (tileHeights[row][col] / i == 0) {
                                	if(difficulty !=0 )
                                   tileHeights[row][col] = tileHeights[row][col] % i - 1;
                                } else if (tileHeights[row][col] / i == 5) {
                                    cursorRow = (short) row;
                                    cursorCol = (short) col;
                                }
                            }
                        }

                        // bonusPoints is overwritten for each cell, so after the scan it holds the
                        // value of the last drawn cell.
                        if (k == 1) {
                            bonusPoints = tileHeights[row][col] / 10;
                        } else {
                            bonusPoints = tileHeights[row][col] / 10 % 10;
                        }
                        // Taken after the rewrites above, so enemy cells show their prefix-9 form.
                        cellTypes[row][col] = tileHeights[row][col] / 10;

                        pickTileFrame(row, col, 1);
                        mq.drawImage(tileImages[tileIndex], viewY + offsetX, viewY == viewY ? viewX + offsetY : viewX + offsetY, 3);
                    }
                }
            }
        }
    }

    // Main menu/help/level select/settings panels.
    private void drawScreen(Graphics g) {
        if (guardKey2 != SplashCanvas.checksums[2]) return;

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(g);

        if (menuState == 0) {
            int btnCount;
            int totalH, startY;

            // The Options row appears only when at least one feature exists, giving five rows
            // instead of four.
            btnCount = (featureCount <= 0) ? 4 : 5;
            totalH = (bgY + marginY) * btnCount;
            // With bgY 20, marginY 4 and five rows, totalH is 120, so a 208-pixel screen starts at
            // 44.
            startY = (screenHeight - totalH) / 2;

            int m1 = 0;
            while (m1 < btnCount) {
                drawMenuRow(g, startY + m1 * (bgY + marginY), false);
                m1++;
            }

            // The highlighted row is drawn over the plain one at flags[0].
            drawMenuRow(g, flags[0] * (bgY + marginY) + startY, true);

            String[] labels;
            if (featureCount <= 0) {
                labels = new String[]{"Puzzle Adventure", "How to Play", "About", "Quit"};
            } else {
                labels = new String[]{"Puzzle Adventure", "How to Play", "Options", "About", "Quit"};
            }

            int textOffY = (bgY - font.lineHeight) / 2;
            int j = 0;
            while (j < labels.length) {
                font.drawCentered(g, labels[j], centerX, j * (bgY + marginY) + textOffY + startY, 0);
                j++;
            }

            if (dialogState == 33) {
                drawBackground(g);
                drawPanel(g, centerX, centerY, panelWidth, panelHeight);
                font.layoutText(g,
                        "Are you sure|you want to|exit this game?|1. Yes  2. No",
                        textX + 16, centerY - 30, 0);
            } else {
                g.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
            }
        } else if (menuState == 14) {
            int btnCount = 2;
            // The extra 16 counts toward centring but nothing is drawn there, so it only lifts the
            // block by 8 pixels.
            int totalH = borderImage.getHeight() + 16 + (bgY + marginY) * btnCount;
            int startY = (screenHeight - totalH) / 2;

            g.drawImage(borderImage, centerX, startY, 17);
            startY += borderImage.getHeight();

            int m1 = 0;
            while (m1 < btnCount) {
                drawMenuRow(g, startY + m1 * (bgY + marginY), false);
                m1++;
            }

            drawMenuRow(g, flags[3] * (bgY + marginY) + startY, true);

            int textOffY = (bgY - font.lineHeight) / 2;
            // This y equals startY + textOffY, which is the first row.
            font.drawCentered(g, "New", centerX, startY - (startY - (textOffY + startY)), 0);
            font.drawCentered(g, "Continue", centerX, (bgY + marginY) + textOffY + startY, 0);
            g.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
        } else if (menuState == 18) {
            drawRestartPrompt(g);
        } else if (menuState == 15) {
            paintHelp(g);
        } else if (menuState == 16) { 
            paintMenu(g);
        } else if (menuState == 22) {
            paintLevelSelect(g);
        } else if (menuState == 5) {
            drawBackground(g);
            drawPanel(g, centerX, centerY, panelWidth, panelHeight);

            int textL = textX + panelWidth / 2 - font.measureWidth("Sound");
            // Two options start a third of the way down the panel; one option starts halfway.
            int optY = textY + ((featureCount == 2) ? panelHeight / 3 : panelHeight / 2);

            switch (featureCount) {
                case 0:
                    String none = "No options available";
                    int noneX = textX + (panelWidth - font.measureWidth(none)) / 2;
                    font.layoutText(g, none, noneX, optY, 0);
                    break;
                case 1:
                case 2:
                    // The marker sits left of the labels, 20 pixels per row, on the row chosen by
                    // flags[1].
                    g.drawImage(optionsImage, textL - optionsImage.getWidth() - 2,
                            optY + flags[1] * 20, 0);

                    int item = 0;
                    while (item < featureCount) {
                        font.font(g, features.elementAt(item).toString(), textL, optY + item * 20, 0);
                        item++;
                    }

                    if (hasMusicOption) {
                        if (true == soundOn) {
                            font.font(g, "ON", textL + 60, optY, 0);
                        } else {
                            font.font(g, "OFF", textL + 60, optY, 0);
                        }
                    }
                    if (hasSfxOption) {
                        if (vibrationOn) {
                            // Music state goes on the first row and effects on the last;
                            // featureCount above 2 draws no option rows.
                            font.font(g, "ON", textL + 60, optY + (featureCount - 1) * 20, 0);
                        } else {
                            font.font(g, "OFF", textL + 60, optY + (featureCount - 1) * 20, 0);
                        }
                    }
                    break;
            }
            g.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
        }
    }

    // Draw one menu row from its left, middle and right pieces; the selected row uses the highlighted set.
    private void drawMenuRow(Graphics g, int y, boolean selected) {
    	if (guardKey5 != SplashCanvas.checksums[5]) return; // integrity check
        // A row is menuTileCount pieces bgX apart, less one lineHeight once more than three pieces
        // are drawn; a count of 1 draws only the left piece.
        boolean singleTile = true;
        int startX = contentX;
        int x = startX;
        for (int i = 0; i < menuTileCount; i++) {
            if (i == 0) {
                g.drawImage(selected ? menuImages[3] : menuImages[0], x, y, 0);
            } else if (i == menuTileCount - 1) {
                g.drawImage(selected ? menuImages[5] : menuImages[2], x, y, 0);
            } else {
                g.drawImage(selected ? menuImages[4] : menuImages[1], x, y, 0);
            }
            x += bgX;
            // The piece after the third one is pulled back once so the row fits.
            if (i == 2 && singleTile) {
                x -= lineHeight;
                singleTile = false;
            }
        }
    }

    // Consistent dialog panel frame.
    private static void drawPanel(Graphics g, int cx, int cy, int w, int h) {
       if (guardKey2 != SplashCanvas.checksums[2]) return;
        int hw = w >> 1;
        int hh = h >> 1;

        g.setColor(0xB56D01);
        // Two offset rectangles form the outer edge without its four corner pixels. For w = 100
        // the panel spans cx - 50 to cx + 49, so even widths reach one pixel further left of cx.
        g.drawRect(cx - hw + 1, cy - hh, w - 3, h - 1);
        g.drawRect(cx - hw, cy - hh + 1, w - 1, h - 3);

        g.setColor(0xFFB600);
        g.drawRect(cx - hw + 1, cy - hh + 1, w - 3, h - 3);

        g.setColor(0xD9B700);
        g.drawRect(cx - hw + 2, cy - hh + 2, w - 5, h - 5);

        g.setColor(0xFFFFA9);
        // This fills exactly the inside of the third rectangle, w - 6 by h - 6.
        g.fillRect(cx - hw + 3, cy - hh + 3, w - 6, h - 6);
    }

    // Restart prompt screen.
    private void drawRestartPrompt(Graphics g) {
    	if (guardKey3 != SplashCanvas.checksums[3]) return; // integrity check
        drawBackground(g);
        drawPanel(g, centerX, centerY, panelWidth, panelHeight);

        String prompt = "Would you like to|start a new game?|If so, your saved|game will be|automatically|deleted.";
        // The prompt starts at a fixed y of 10, not relative to the panel.
        font.layoutText(g, prompt, textX + 16, 10, 0);

        // The answer line sits lineHeight + 5 pixels above textY + panelHeight, the panel's
        // bottom.
        font.font(g, "1. Yes  2. No",
                textX + 16, textY + panelHeight - font.lineHeight - 5, 0);
    }

}
