import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public short lastMode;
    public short gameState2;
    public short introTimer;
    public short failCount;
    public TeamUpMidlet midlet;
    public int frameDelay = 100;
    public Image[] iconImages = new Image[9];
    public Image[] tileImages = new Image[56];
    public Image[] charImages = new Image[3];
    public Image[] badgeImages = new Image[3];
    public Image[] arrowImages = new Image[4];
    public Image[] tileImages2 = new Image[20];
    public Image[] spriteImages = new Image[10];
    public Image[] backgroundImages = new Image[4];
    public Image[] hudImages = new Image[10];
    public Image[] logoImages = new Image[5];
    public Image[] effectImages = new Image[3];
    public Image[] backImages = new Image[11];
    public Image backBuffer;
    public Image backgroundImage;
    public Image borderImage;
    public Image pressImage;
    public Image optionsImage;
    public Image[] menuImages = new Image[6];
    public Image[] hudImages2 = new Image[4];
    public Image[] bannerImages = new Image[4];
    public int panelWidth;
    public int panelHeight;
    public int textX;
    public int textY;
    public short screenWidth;
    public short screenHeight;
    public short centerX;
    public short centerY;
    public short pieceCount;
    public int[][] occupancy = new int[14][14];
    public int[][] tileHeights = new int[14][14];
    public int[][] cellTypes = new int[14][14];
    public short levelNum;
    public short displayTime;
    public int cursorTick;
    public int bonusPoints;
    public short tileIndex;
    public int elapsedTime;
    public int gameTime;
    public int minutes;
    public short shakeCount;
    public short offsetX;
    public short offsetY;
    public int[][] enemyData = new int[24][5];
    public int[] enemyTimers = new int[24];
    public short moverCount;
    public short springCount;
    public short gameState;
    public short difficulty;
    public boolean bossActive;
    public short cursorX;
    public short dialogCount;
    public int[][] pieces = new int[6][14];
    public int[] cellCounts = new int[4];
    public int[] highlight = new int[3];
    public int[] colCounts = new int[4];
    public int animFrame3;
    public short currentUnit;
    public boolean moved;
    public boolean bossDefeated;
    public boolean boardFlipped;
    public boolean demoMode;
    public short cameraOffsetX;
    public int contentWidth;
    public int bgX;
    public int bgY;
    public int marginX;
    public int marginY;
    public int lineHeight;

    public final void run() {
        // Integrity check: do nothing when the guard table does not match.
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        do {
            repaint();
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);
    }

    private void drawIntro(Graphics graphics) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        if (gameState2 == 99) {
            return;
        }
        // A cameraOffsetX of 2 means the title screen. Any other value shows the splash screens
        // until failCount passes 30.
        if (2 == cameraOffsetX) {
            drawBackground(graphics);
            // The four animFrame3 phases shift the border by -1, +2, +1 and 0 pixels, so it bobs.
            // Anchor 20 is TOP|LEFT.
            if (animFrame3 % 4 == 0)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65 - 1, 20);
            else
            if (animFrame3 % 4 == 1)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65 + 2, 20);
            else
            if (animFrame3 % 4 == 2)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65 + 1, 20);
            else
            if (animFrame3 % 4 == 3)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65, 20);
            // Each hudImages2 frame lasts 15 ticks of animFrame3, so the four frames repeat every
            // 60 ticks.
            if (animFrame3 % 60 >= 0 && animFrame3 % 60 < 15)
                graphics.drawImage(hudImages2[0], centerX - 60 + 3, centerY - 30, 20);
            else
            if (animFrame3 % 60 >= 15 && animFrame3 % 60 < 30)
                graphics.drawImage(hudImages2[1], centerX - 60 + 3, centerY - 30, 20);
            else
            if (animFrame3 % 60 >= 30 && animFrame3 % 60 < 45)
                graphics.drawImage(hudImages2[2], centerX - 60 + 3, centerY - 30, 20);
            else
            if (animFrame3 % 60 >= 45 && animFrame3 % 60 < 60)
                graphics.drawImage(hudImages2[3], centerX - 60 + 3, centerY - 30, 20);
            // Drawn only when animFrame3 % 4 is 2 or 3, so the prompt blinks. animFrame3 is not
            // advanced in this method.
            if (animFrame3 % 4 > 1)
                graphics.drawImage(pressImage, centerX - (pressImage.getWidth() >> 1), -10 + centerY + 100, 20);
            introTimer++;
            // Restarts the title music every 147 draws, about 14.7 s at a frameDelay of 100.
            if (introTimer > 146) {
                playMusic("/jadoo.mid");
                introTimer = 0;
            }
        } else {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // For the first 15 splash draws the first image is shown (only while cameraOffsetX is
            // 0). After that logoImages[3] is shown. Anchor 3 centres the image on the point.
            if (failCount < 15 && 0 == cameraOffsetX)
                graphics.drawImage(backgroundImage, centerX, 0 + centerY, 3);
            else
                graphics.drawImage(logoImages[3], centerX, 0 + centerY, 3);
            failCount++;
            // After 31 splash draws the title phase starts. The splash images are dropped and the
            // title images loaded. Neither splash image is drawn again once cameraOffsetX is 2.
            if (failCount > 30) {
                playMusic("/jadoo.mid");
                failCount = 0;
                cameraOffsetX = 2;
                animFrame3 = 0;
                introTimer = 0;
                backgroundImage = null;
                logoImages[3] = null;
                loadTitleImages();
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        graphics.setColor(146, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int startX = 0;
        // screenWidth / 8 + 1 strips cover a partial last column. For example, a width of 176
        // draws 23 strips, 184 px.
        for (int col = 0; col < screenWidth / 8 + 1; col++) {
            graphics.drawImage(bannerImages[0], startX + col * 8, 0, 20);
        }
        graphics.drawImage(bannerImages[1], centerX + 4, 0, 20);
        graphics.drawImage(bannerImages[2], centerX - 88, screenHeight - 31, 20);
        graphics.drawImage(bannerImages[3], centerX + 21, screenHeight - 50, 20);
    }

    private void loadTitleImages() {
        if (checkKey4 != GuardTable.keys[4]) {
            return;
        }
        // One failed load skips the loads after it. pressImage stays null if title8.png fails.
        try {
            Image.createImage("/ffont.png");
            borderImage = Image.createImage("/title8.png");
            pressImage = Image.createImage("/Press5.png");
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    private void loadTileImages() {
        if (checkKey4 != GuardTable.keys[4]) {
            return;
        }
        try {
            iconImages[0] = Image.createImage("/tile32.png");
            iconImages[1] = Image.createImage("/tile5_1.png");
            iconImages[2] = Image.createImage("/tile16.png");
            iconImages[3] = Image.createImage("/tile17.png");
            iconImages[4] = Image.createImage("/tile4_1.png");
            iconImages[5] = Image.createImage("/tile24.png");
            iconImages[6] = Image.createImage("/tile22.png");
            iconImages[7] = Image.createImage("/tile33.png");
            optionsImage = Image.createImage("/options.png");
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    private void loadLevelImages() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        try {    
            logoImages[0] = Image.createImage("/ui-ex00.png");
            logoImages[1] = Image.createImage("/ui-ex01.png");
            logoImages[2] = Image.createImage("/ui-ex02.png");
            logoImages[4] = Image.createImage("/url.png");

            borderImage = Image.createImage("/title8.png");
            tileImages[4] = Image.createImage("/tile4_1.png");
            tileImages[5] = Image.createImage("/tile5_1.png");
            tileImages[9] = Image.createImage("/tile9.png");
            tileImages[16] = Image.createImage("/tile16.png");
            tileImages[17] = Image.createImage("/tile17.png");
            tileImages[33] = Image.createImage("/tile33.png");
            tileImages[23] = Image.createImage("/tile23.png");
            tileImages[19] = Image.createImage("/tile19.png");
            tileImages[31] = Image.createImage("/tile31.png");
            iconImages[0] = Image.createImage("/tile32.png");
            iconImages[1] = Image.createImage("/tile5_1.png");
            iconImages[2] = Image.createImage("/tile16.png");
            iconImages[3] = Image.createImage("/tile17.png");
            iconImages[4] = Image.createImage("/tile4_1.png");
            iconImages[5] = Image.createImage("/tile24.png");
            iconImages[6] = Image.createImage("/tile22.png");
            iconImages[7] = Image.createImage("/tile33.png");
            optionsImage = Image.createImage("/options.png");

            menuImages[0] = Image.createImage("/menu_tile1.png");
            menuImages[1] = Image.createImage("/menu_tile2.png");
            menuImages[2] = Image.createImage("/menu_tile3.png");
            menuImages[3] = Image.createImage("/menu_tile_focus1.png");
            menuImages[4] = Image.createImage("/menu_tile_focus2.png");
            menuImages[5] = Image.createImage("/menu_tile_focus3.png");

            // Lays out the menu in whole tiles. marginY is how many tile widths fit in
            // contentWidth and lineHeight is what is left. For example, 100 / 16 gives 6 tiles
            // with 4 px left over.
            bgX = menuImages[0].getWidth();
            bgY = menuImages[0].getHeight();
            marginY = contentWidth / bgX;
            lineHeight = contentWidth - marginY * bgX;
            marginX = 2;
            // The panel is capped at 128×128 and centred on screen. Smaller screens use the full
            // screen.
            if (screenWidth > 128) {
                panelHeight = 128;
                panelWidth = 128;
            } else {
                panelHeight = screenHeight;
                panelWidth = screenWidth;
            }
            textX = centerX - panelWidth / 2;
            textY = centerY - panelHeight / 2;

        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    private void loadUiImages() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        try {
            charImages[0] = Image.createImage("/char01.png");
            charImages[1] = Image.createImage("/char03.png");
            charImages[2] = Image.createImage("/char02.png");
            badgeImages[0] = Image.createImage("/char01_flip.png");
            badgeImages[1] = Image.createImage("/char03_flip.png");
            badgeImages[2] = Image.createImage("/char02_flip.png");
            arrowImages[0] = Image.createImage("/point.png");
            arrowImages[1] = Image.createImage("/pointer.png");
            arrowImages[2] = Image.createImage("/pointer_.png");
            arrowImages[3] = Image.createImage("/G_Point.png");

            backImages[0] = Image.createImage("/back00.png");
            backImages[1] = Image.createImage("/back01.png");
            backImages[2] = Image.createImage("/back02.png");
            backImages[3] = Image.createImage("/back03.png");
            backImages[4] = Image.createImage("/back04.png");
            backImages[5] = Image.createImage("/back05.png");
            backImages[6] = Image.createImage("/back06.png");
            backImages[7] = Image.createImage("/back07.png");
            backImages[8] = Image.createImage("/back08.png");
            
            backImages[9] = Image.createImage("/back09.png");
            backImages[10] = Image.createImage("/back10.png");
            
            // The back buffer is created only once. Later calls keep the first one even if screen
            // size changes.
            if (backBuffer == null)
                backBuffer = Image.createImage(screenWidth, screenHeight);
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("Here 1 ").append(exception).toString());
        }

        // Loads /tile9.png to /tile46.png into tileImages[9..46]. Indices 38 to 43 of the loop
        // (tile47 to tile52) are skipped. A tile that fails to load is stored as null.
        for (int i = 0; i < 44; i++)
            if (i < 38 || i > 43) {
                String s = "/tile";
                try {
                    tileImages[9 + i] = Image.createImage((new StringBuffer()).append(s).append(9 + i).append(".png").toString());
                } catch (Exception exception1) {
                    tileImages[9 + i] = null;
                }
            }

        for (int j = 0; j < 3; j++) {
            String s1 = "/ui-ex0";
            try {
                logoImages[j] = Image.createImage((new StringBuffer()).append(s1).append(j).append(".png").toString());
            } catch (Exception exception2) {
                System.out.println((new StringBuffer()).append("Here 3 ").append(exception2).toString());
                logoImages[j] = null;
            }
        }

        for (int k = 0; k < 10; k++) {
            String s2 = "/ui-";
            try {
                spriteImages[k] = Image.createImage((new StringBuffer()).append(s2).append(k).append(".png").toString());
            } catch (Exception exception3) {
                System.out.println((new StringBuffer()).append("Here 4 ").append(exception3).toString());
                spriteImages[k] = null;
            }
        }

        for (int l = 0; l < 8; l++) {
            String s3 = "/ui0";
            try {
                hudImages[l] = Image.createImage((new StringBuffer()).append(s3).append(l).append(".png").toString());
            } catch (Exception exception4) {
                System.out.println((new StringBuffer()).append("Here 5 ").append(exception4).toString());
                hudImages[l] = null;
            }
        }

        for (int i1 = 0; i1 < 4; i1++) {
            String s4 = "/ui_name";
            try {
                backgroundImages[i1] = Image.createImage((new StringBuffer()).append(s4).append(i1).append(".png").toString());
            } catch (Exception exception5) {
                System.out.println((new StringBuffer()).append("Here 6 ").append(exception5).toString());
                backgroundImages[i1] = null;
            }
        }

        // File numbers start at 1, so tileImages2[0] holds /eff-1.png.
        for (int j1 = 0; j1 < 20; j1++) {
            String s5 = "/eff-";
            try {
                tileImages2[j1] = Image.createImage((new StringBuffer()).append(s5).append(j1 + 1).append(".png").toString());
            } catch (Exception exception6) {
                System.out.println((new StringBuffer()).append("Here 7 ").append(j1).append("    ").append(exception6).toString());
                tileImages2[j1] = null;
            }
        }

        // Runs last, so tileImages[0..8] end up with the _1 variants.
        loadTileVariants();
    }

    private void loadAllImages() {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        loadUiImages();
    }

    private void loadTileVariants() {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            String s = "/tile";
            try {
                // A failed load here leaves the previous entry in place instead of setting null.
                tileImages[i] = Image.createImage((new StringBuffer()).append(s).append(i).append("_1.png").toString());
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }

    }

    private void startLevel() {
        if (checkKey4 != GuardTable.keys[4]) {
            return;
        }
        // Only a lastMode of 100 keeps the current levelNum. Every other mode starts again from
        // level 1.
        if (lastMode != 100) {
            levelNum = 1;
        }
        failCount = 0;
        // The level must load before resetTimers, which reads levelNum and displayTime.
        loadLevel(levelNum);
        resetTimers();
        shakeCount = 0;
        minutes = 0;
        // Set after loadLevel, so the restart sound in loadLevel depends on the value left from
        // before.
        bossDefeated = true;
        cursorX = 0;
        if (levelNum < 4)
            bossActive = true;
        else
            bossActive = false;
        // dialogCount is set only for levels 1 to 3. Later levels keep whatever value it already
        // had.
        if (levelNum == 1 || levelNum == 2)
            dialogCount = 5;
        else
        if (levelNum == 3)
            dialogCount = 6;
    }

    private void loadLevel(int levelIndex) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        loadLevelData(levelIndex);
        // 99 marks an empty cell. Occupied cells hold the index of the piece on them, from 0 to
        // pieceCount - 1.
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 14; j++)
                occupancy[i][j] = 99;
        }

        // Each entry packs row, column and height into hex digits.
        for (int k = 0; k < pieceCount; k++) {
            short tile = ConstantTables.valueRows[levelIndex - 1][k];
            // For example, the entry 0x352 (850) gives row 3, column 5 and height 2. Each digit is
            // 0 to 15, but row and column must be below 14 to index occupancy.
            pieces[k][0] = (tile / 256) % 16 / 10 * 10 + (tile / 256) % 16 % 10;
            pieces[k][1] = (tile / 16) % 16 / 10 * 10 + (tile / 16) % 16 % 10;
            pieces[k][2] = (tile) % 16 / 10 * 10 + (tile) % 16 % 10;
            pieces[k][4] = 0;
            pieces[k][5] = 0;
            pieces[k][6] = 0;
            pieces[k][12] = 0;
            pieces[k][13] = 0;
            occupancy[pieces[k][0]][pieces[k][1]] = k;
        }

        for (int k = 0; k < 3; k++)
            highlight[k] = 0;

        for (int k = 0; k < 4; k++)
            colCounts[k] = 0;

        // Clears timers for the previous level's springCount entries. This must run before
        // springCount is zeroed below.
        for (int k = 0; k < springCount; k++)
            enemyTimers[k] = 0;

        moverCount = 0;
        springCount = 0;
        offsetX = 0;
        offsetY = 0;
        // Screens up to 128 px wide shift some boards. Each match in the first list adds 60 to
        // offsetX and each match in the second subtracts 60. The third list sets offsetY to 60
        // only once. The fixed adjustments below are then added on top.
        if (screenWidth <= 128) {
            int j = 0;
            int ai2[] = {
                1, 3, 6, 9, 17, 21, 23, 27, 30, 31,
                0, 39, 41, 46, 0
            };
            int ai3[] = {
                4, 7, 10, 11, 19, 20, 24, 28, 29, 33,
                38, 40, 43, 0
            };
            int ai4[] = {
                2, 5, 8, 12, 13, 14, 15, 16, 22, 25,
                26, 36, 42, 45, 52, 31
            };
            while (j < ai2.length)  {
                if (levelIndex == ai2[j])
                    offsetX += 60;
                j++;
            }
            j = 0;
            while (j < ai3.length)  {
                if (levelIndex == ai3[j]) offsetX -= 60;
                j++;
            }
            j = 0;
            while (j < ai4.length)  {
                if (levelIndex == ai4[j]) {
                    offsetY = 60;
                    break;
                }
                j++;
            }

            if (levelIndex == 6 || levelIndex == 23 || levelIndex == 37)
                offsetX += 10;
            else
            if (levelIndex == 33)
                offsetX -= 15;
            else
            if (levelIndex == 34)
                offsetY -= 20;
            if (levelIndex == 30 || levelIndex == 35 || levelIndex == 39 || levelIndex == 40 || levelIndex == 53 || levelIndex == 17)
                offsetY += 30;
            else
            if (levelIndex == 11)
                offsetX -= 10;
        } else if (screenWidth <= 176) {
            // Screens from 129 to 176 px wide use a single offset per level. Wider screens keep
            // both offsets at 0.
            if (levelIndex == 4 || levelIndex == 10 || levelIndex == 29 || levelIndex == 38 || levelIndex == 40)
                offsetX -= 20;
            else
            if (levelIndex == 7 || levelIndex == 11 || levelIndex == 19 || levelIndex == 28 || levelIndex == 33 || levelIndex == 43 || levelIndex == 20)
                offsetX -= 40;
            else
            if (levelIndex == 6 || levelIndex == 23 || levelIndex == 27)
                offsetX += 40;
            else
                offsetX = 0;
            if (levelIndex == 12 || levelIndex == 16 || levelIndex == 26)
                offsetY += 20;
            else
                offsetY = 0;
        }
        currentUnit = 0;
        demoMode = false;
        // Any music is stopped first, so only the restart sound below can play.
        stopMusic();
        moved = false;
        // cellCounts is cleared only when difficulty is 0. Otherwise it carries over between
        // levels.
        if (difficulty == 0) {
            for (int l = 0; l < 4; l++)
                cellCounts[l] = 0;
        }
        boardFlipped = false;
        if (bossDefeated && (gameState == 5 || gameState == 13))
            playMusic("/restart.mid");
    }

    private void resetTimers() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // When difficulty is not 0, the timers are cleared only from level 3 on, and only when
        // displayTime is a multiple of 10.
        if (difficulty == 0) {
            shakeCount = 0;
            minutes = 0;
        } else {
            if (levelNum >= 3 && displayTime % 10 == 0) {
                shakeCount = 0;
                minutes = 0;
            }
        }
    }

    private void loadLevelData(int levelIndex) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // Levels are numbered from 1. Each level has a 14×14 block of 196 bytes, so level 3 skips
        // 392 bytes.
        levelIndex--;
        try {
            DataInputStream datainputstream = new DataInputStream(GameCanvas.class.getResourceAsStream("/data.dat"));
            datainputstream.skip(levelIndex * 14 * 14);
            for (int i = 0; i < 14; i++) {
                for (int k = 0; k < 14; k++)
                    tileHeights[i][k] = ConstantTables.codeTable[datainputstream.readByte()];

            }

        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("Exception in reading array");
        }
        // Time grows 10 per level, so level 1 gets 150 and level 3 gets 170.
        gameTime = levelIndex * 10 + 150;
        pieceCount = 6;
        pieceCount = ConstantTables.lengthTable[levelIndex];
    }

    /**
     * Sets tileIndex from the cell code in bonusPoints. A code with no case leaves tileIndex
     * unchanged.
     */
    private void pickTileFrame(int j, int k, int l) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        switch (bonusPoints) {
        default:
            break;

        case 3:
        case 2:
            // Compares the last digit of each neighbour's height with l. All four neighbours are
            // read, so j and k must lie between 1 and 12.
            if (tileHeights[j][k - 1] % 10 < l) {
                if (tileHeights[j - 1][k] % 10 < l) {
                    tileIndex = 15;
                    if (tileHeights[j][k + 1] % 10 < l)
                        tileIndex = 44;
                    else
                    if (tileHeights[j + 1][k] % 10 < l)
                        tileIndex = 46;
                } else
                if (tileHeights[j + 1][k] % 10 < l) {
                    if (tileHeights[j][k + 1] % 10 < l)
                        tileIndex = 45;
                    else
                        tileIndex = 10;
                } else
                if (tileHeights[j][k + 1] % 10 < l)
                    tileIndex = 45;
                else
                    tileIndex = 10;
            } else
                if (tileHeights[j + 1][k] % 10 < l) {
                if (tileHeights[j][k + 1] % 10 < l) {
                    if (tileHeights[j - 1][k] % 10 < l)
                        tileIndex = 44;
                    else
                        tileIndex = 14;
                } else
                    if (tileHeights[j - 1][k] % 10 < l)
                    tileIndex = 46;
                else
                    tileIndex = 10;
            } else
                if (tileHeights[j - 1][k] % 10 < l) {
                if (tileHeights[j][k + 1] % 10 < l)
                    tileIndex = 13;
                else
                    tileIndex = 11;
            } else
                if (tileHeights[j][k + 1] % 10 < l)
                tileIndex = 12;
            else
                tileIndex = 9;
            break;

        case 1:
            // Only the neighbours at j - 1 and k + 1 are read here.
            if (l > tileHeights[j - 1][k] % 10)
                if (l > tileHeights[j][k + 1] % 10)
                    tileIndex = 3;
                else
                    tileIndex = 1;
            else
                if (l > tileHeights[j][k + 1] % 10)
                tileIndex = 2;
            else
                tileIndex = 0;
            break;

        case 0:
            tileIndex = 41;
            break;

        case 7:
            tileIndex = 32;
            break;

        case 4:
            tileIndex = 4;
            break;

        case 76:
            tileIndex = 5;
            break;

        case 79:
            tileIndex = 6;
            break;

        case 78:
            tileIndex = 7;
            break;

        case 77:
            tileIndex = 8;
            break;

        case 5:
            tileIndex = 16;
            break;

        case 8:
            tileIndex = 18;
            break;

        case 18:
            tileIndex = 43;
            break;

        case 9:
            int enemyIndex = 0;
            // Finds the enemy on cell (j, k). The last match wins, and entry 0 is used when none
            // match.
            for (int i1 = 0; i1 < springCount; i1++) {
                if (enemyData[i1][2] == j && enemyData[i1][3] == k)
                    enemyIndex = i1;
            }

            // An enemy kind outside 0 to 3 leaves tileIndex unchanged.
            switch (enemyData[enemyIndex][0]) {
            case 0:
                tileIndex = 19;
                break;

            case 1:
                tileIndex = 20;
                break;

            case 2:
                tileIndex = 21;
                break;

            case 3:
                tileIndex = 22;
                break;
            }
            break;

        case 666:
        case 667:
        case 668:
        case 669:
            tileIndex = 33;
            break;

        case 960:
            tileIndex = 23;
            break;

        case 970:
            tileIndex = 24;
            break;

        case 961:
            tileIndex = 25;
            break;

        case 971:
            tileIndex = 26;
            break;

        case 962:
            tileIndex = 27;
            break;

        case 972:
            tileIndex = 28;
            break;

        case 963:
            tileIndex = 29;
            break;

        case 973:
            tileIndex = 30;
            break;

        case 676:
        case 677:
        case 678:
        case 679:
            tileIndex = 35;
            break;

        case 686:
        case 687:
        case 688:
        case 689:
            tileIndex = 37;
            break;

        case 696:
        case 697:
        case 698:
        case 699:
            tileIndex = 39;
            break;

        case 14:
            tileIndex = 49;
            break;

        case 15:
            tileIndex = 50;
            break;

        case 16:
            tileIndex = 51;
            break;

        case 17:
            tileIndex = 52;
            break;
        }
    }

    private void checkHoleTile(int i) {
        if (guardKey0 != GuardTable.keys[0]) {
            return;
        }
        // A hundreds digit of 6 in the cell type triggers this. Requiring pieces[i][4] to be 0
        // makes it fire once until that state is cleared.
        if (cellTypes[pieces[i][0]][pieces[i][1]] / 100 == 6 && pieces[i][4] == 0) {
            pieces[i][4] = 19;
            pieces[i][12] = 0;
            pieces[i][13] = 6;
            playMusic("/hole.mid");
        }
    }

    private void checkTargetTile() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // A hundreds digit of 8 in the cell type triggers this. The != 15 test keeps
        // pieces[..][12] from being reset on every call.
        if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 100 == 8 && pieces[currentUnit][4] != 15) {
            pieces[currentUnit][4] = 15;
            pieces[currentUnit][12] = 0;
            
        }
    }

    public static int guardKey0;
    public static int guardKey1;
    public static int guardKey2;
    public static int guardKey3;
    public static int checkKey4;
    public static int guardKey5;
    public static int guardKey7;

    /**
     * Each guarded method returns at once unless its key equals the matching GuardTable.keys
     * entry.
     */
    static
    {
        guardKey0 = 51658;
        guardKey1 = 38339;
        guardKey2 = 31488;
        guardKey3 = 15646;
        checkKey4 = 55365;
        guardKey5 = 7072;
        guardKey7 = 55365;
    }
}
