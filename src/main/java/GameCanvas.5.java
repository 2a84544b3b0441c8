import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for help pages, credits menu, level picker, tutorial overlay and board columns. Each
 * paint or input routine first compares its guard value with SplashCanvas.checksums and does
 * nothing on a mismatch.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public TeamUpMidlet midlet;
    public Display display;
    public String versionText;
    public short arrowDirection;
    public short introTimer;
    public int choiceIndex;
    public Image[] iconImages = new Image[9];
    public Image[] tileImages2 = new Image[20];
    public Image[] frameImages = new Image[10];
    public Image[] buttonImages = new Image[4];
    public Image[] effectImages = new Image[10];
    public Image[] logoImages = new Image[5];
    public int textX;
    public int textY;
    public int panelWidth;
    public int panelHeight;
    public Image cornerImage;
    public short screenWidth;
    public short screenHeight;
    public short centerX;
    public short centerY;
    /**
     * Indexed [gridX][gridY]. drawColumn uses only the last decimal digit as the stack height, so
     * 23 draws as height 3.
     */
    public int[][] tileHeights = new int[14][14];
    public short levelNum;
    public int[] animPhases = new int[4];
    public short bonusTimer;
    public short doorTimer;
    public short exitCount;
    public short creditPage;
    public boolean showMenu;
    public boolean inputLocked;
    public boolean bossActive;
    /**
     * Current tutorial page. It indexes the lines array in paintTutorialText, so it must stay
     * below the number of lines filled for the current level: 5 for levels 1 and 2, 6 for level 3.
     */
    public short cursorX;
    public short dialogCount;
    public int bgY;
    public int marginX;
    public BitmapFont font;
    // Guard values; each method below does nothing unless its value matches the shared table.
    public static int checksumTile = 51658;
    public static int checksumPanel = 31488;
    public static int checksumGirl = 15646;
    public static int checksumProp = 55365;

    /**
     * doorTimer picks help page 0 to 12. Pages 1 to 4 and 5 to 7 index their arrays with
     * doorTimer-1 and doorTimer-5. Any other value draws only the frame and footer.
     */
    private void paintHelp(Graphics graphics) {
        if (checksumProp != SplashCanvas.checksums[7]) {
            return;
        }
        int[] offsets = { 0, 1, 1, 2, 2, 3, 3, 2, 2, 1 };
        drawBackground(graphics);
        drawPanel(graphics, centerX, centerY, panelWidth, panelHeight);
        switch (doorTimer) {
            case 0: {
                font.drawCentered(graphics, "Basics", centerX, textY + 8, 0);
                font.drawLines(graphics, "1, 3, 7, 9 Move girl|5 Action button / |Use item", textX + 16, 35, 0);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                final String[] lines = {
                        "The goal of|TeamUp is to|explore all 50|levels of a strange|yet wondrous world.",
                        "On each level,|direct all of the|girls to the exit|cloud.",
                        "Each girl has|a different special|ability which must",
                        "be used|in cooperation with|the other |characters." };
                font.drawCentered(graphics, "Basics", centerX, textY + 8, 0);
                font.drawLines(graphics, lines[doorTimer - 1], textX + 10, 30, 0);
                break;
            }
            case 5:
            case 6:
            case 7: {
                String[] lines = {
                        "The jumper can|jump onto things|that are one unit|tall.",
                        "The slider can slide|any box she is|standing beside.",
                        "The thrower can|toss other girls|forward 4 spaces|or on top of things." };
                font.drawCentered(graphics, "Basics", centerX, textY + 8, 0);
                font.drawLines(graphics, lines[doorTimer - 5], textX + 10, 30, 0);
                break;
            }
            case 8: {
                int index = 0;
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                int[] rows = font.drawLines(graphics, "Switch-|Activates lift||Lift-Raises|Character", textX
                        + 4 + 25, 80, 0);
                // Icons are aligned to the first text row returned by drawLines. The second icon
                // sits 40 px below it, beside the "Lift" text.
                graphics.drawImage(iconImages[5], textX + 4 + 1, rows[0], 0);
                graphics.drawImage(iconImages[6], textX + 4 + 1, rows[0] + 40, 0);
                break;
            }
            case 9: {
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                int[] rows2 = font.drawLines(graphics, "Crate-Slider|can push to|create stairs, |fill in water, etc.",
                        textX + 5 + 23, 40, 0);
                graphics.drawImage(iconImages[4], textX + 5, rows2[0], 0);
                break;
            }
            case 10: {
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                final int[] rows3 = font.drawLines(graphics, "Stairs-Allows|non-jumpers|to go up|one level", textX
                        + 5 + 25, 40, 0);
                graphics.drawImage(iconImages[1], textX + 5, rows3[0], 0);
                break;
            }
            case 11: {
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                graphics.drawImage(iconImages[2], textX + 5 + 3, textY + 5 + 25, 0);
                graphics.drawImage(iconImages[3], textX + 5 + 3, textY + 5 + 80, 0);
                font.drawText(graphics, "Exit Cloud-|Goes to|next level", textX + 5 + 27, textY + 5 + 25, 0);
                font.drawText(graphics, "Raft-Crosses|water", textX + 5 + 27, textY + 5 + 75, 0);
                int index = 0;
                break;
            }
            case 12: {
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                final int[] rows4 = font.drawLines(graphics, "Warp-Transports|characters|to same|colored warp", textX
                        + 5 + 21, 40, 0);
                graphics.drawImage(iconImages[7], textX + 5, rows4[0], 0);
                break;
            }
        }
        // Frame counter that goes back to 0 once it passes 1000, so it stays within 1 to 1001.
        if (this.exitCount > 1000) {
            this.exitCount = 0;
        }
        this.exitCount++;
        this.font.drawCentered(graphics, "<< >>", this.centerX, this.textY + this.panelHeight
                - this.font.lineHeight - this.font.spacing, 0);
        // Anchor 0 means top-left in MIDP, so the corner image starts 11 px in from the
        // bottom-right of the screen.
        graphics.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
    }

    private void paintMenu(Graphics graphics) {
        if (checksumProp != SplashCanvas.checksums[7]) {
            return;
        }
        int index = 0;
        // Total height of the four menu rows. top centres that block vertically. For example,
        // bgY=20, marginX=4 and screenHeight=208 give step=96 and top=56.
        int step = (bgY + marginX) * 4;
        int top = (screenHeight - step) / 2;
        drawBackground(graphics);
        if (showMenu && !inputLocked) {
            // All rows are drawn plain first, then the selected row (creditPage) is redrawn
            // highlighted on top. Reversing the order would hide the highlight.
            for (int i = 0; i < 4; i++) {
                drawMenuRow(graphics, (bgY + marginX) * i + top, false);
            }
            drawMenuRow(graphics, (bgY + marginX) * creditPage + top, true);
            // Vertical padding that centres one text line inside a row of height bgY.
            int pad = (bgY - font.lineHeight) / 2;
            font.drawCentered(graphics, "Example Org TeamUp", centerX,
                    (bgY + marginX) * 0 + top + pad, 0);
            font.drawCentered(graphics, "Acme Studio", centerX,
                    (bgY + marginX) * 1 + top + pad, 0);
            font.drawCentered(graphics, "Example Org", centerX,
                    (bgY + marginX) * 2 + top + pad, 0);
            font.drawCentered(graphics, "Demo Carrier", centerX,
                    (bgY + marginX) * 3 + top + pad, 0);
        } else if (inputLocked) {
            drawPanel(graphics, centerX, centerY, panelWidth, panelHeight);
            switch (creditPage) {
                case 0:
                    if (choiceIndex == 0) {
                        // With choiceIndex 0 the text starts at textY+35. The second page
                        // (choiceIndex 1) starts 10 px higher.
                        int[] rows = font.drawLines(graphics, new StringBuffer().append(versionText).append(
                                "|(C)2007 Acme Studio|All Rights Reserved|Support:").toString(),
                                this.textX + 4, this.textY + 30 - 10 * choiceIndex + 5, 0);
                        // logoImages[4] is a strip of 11 px bands. Clipping to one 11 px band at
                        // rows[1] and drawing the image shifted up by 11*n shows band n: 11 here,
                        // then 22, 33 and 44 in the later cases.
                        final int width = logoImages[4].getWidth();
                        int abs = Math.abs((screenWidth >> 1) - (width >> 1));
                        graphics.setClip(abs, rows[1], width, 11);
                        graphics.drawImage(logoImages[4], abs, rows[1] - 11, 0);
                        break;
                    }
                    font.drawLines(graphics,
                            "Distributed By:|Demo Carrier |Developed By:|Sample Labs|Based on the PC|version by Example Org|& Northwind Works",
                            textX + 4, textY + 30 - 10 * choiceIndex + 5, 0);
                    break;
                case 1:
                    if (choiceIndex == 0) {
                        font.drawLines(graphics, "Acme Studio is a |developer and|publisher of mobile|games",
                                textX + 8, textY + 35 + 0, 0);
                        break;
                    }

                    int[] rows4 = font.drawLines(graphics, "located in Anytown,|USA. See more at:",
                            textX + 8, textY + 35 + 0, 0);
                    int width4 = logoImages[4].getWidth();
                    int abs4 = Math.abs((screenWidth >> 1) - (width4 >> 1));
                    graphics.setClip(abs4, rows4[1], 167, 11);
                    graphics.drawImage(logoImages[4], abs4, rows4[1] - 22, 0);
                    break;

                case 2:
                    if (choiceIndex == 0) {
                        font.drawLines(graphics, "Example Org|is a national|non-profit youth|organization|dedicated to",
                                textX + 12, textY + 30 + 0, 0);
                        break;
                    }
                    int[] rows3 = font.drawLines(graphics,
                            "inspiring all girls to|be strong, smart, |and bold. |Visit us at:",
                            textX + 12, textY + 30 + 0, 0);
                    int width3 = logoImages[4].getWidth();
                    int abs3 = Math.abs((screenWidth >> 1) - (width3 >> 1)) - 6;
                    graphics.setClip(abs3, rows3[1], width3, 11);
                    graphics.drawImage(logoImages[4], abs3, rows3[1] - 33, 0);
                    break;

                case 3:
                    if (choiceIndex == 0) {
                        font.drawLines(graphics,
                                "Demo Carrier is the|largest mobile |operator in South|Korea  and a master ",
                                textX + 8, textY + 30 + 0, 0);
                        break;
                    }

                    int[] rows2 = font.drawLines(graphics,
                            "content distributor|for outstanding|Korean mobile|games.|Visit us at: ",
                            textX + 8, textY + 30 + 0, 0);
                    int width2 = logoImages[4].getWidth();
                    int abs2 = Math.abs((screenWidth >> 1) - (width2 >> 1));
                    graphics.setClip(abs2, rows2[1], width2, 11);
                    graphics.drawImage(logoImages[4], abs2, rows2[1] - 44, 0);
                    break;
            }
            font.drawCentered(graphics, "<< >>", centerX, textY + panelHeight - font.lineHeight
                    - font.spacing, 0);
        }
        // Restores the full-screen clip so the corner image is not cut by a logo clip left from
        // above.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
    }

    /**
     * bonusTimer 0 to 3 shows "Tutorial N". Higher values show bonusTimer-3, so 4 displays as
     * level 1.
     */
    private void paintLevelSelect(Graphics graphics) {
        if (checksumProp != SplashCanvas.checksums[7]) {
            return;
        }
        String prefix = "";
        int index = 0;
        int rowY = centerY + font.lineHeight;
        drawBackground(graphics);
        graphics.setColor(0, 0, 0);
        drawPanel(graphics, centerX, centerY, panelWidth, panelHeight);
        font.drawCentered(graphics, "Continue from level", centerX, centerY - font.lineHeight, 0);
        short level;
        if ((level = bonusTimer) < 4) {
            String labelA = new StringBuffer().append(prefix).append("Tutorial ").toString();
            // The arrows sit further out here than in the numeric branch, to clear the longer
            // "Tutorial N" label.
            font.drawText(graphics, "<", centerX - 50, rowY, 0);
            font.drawText(graphics, ">", centerX + 40, rowY, 0);
            if (arrowDirection == 1) {
                font.drawText(graphics, "<", centerX - 50, rowY, 0);
            } else if (arrowDirection == 2) {
                font.drawText(graphics, ">", centerX + 40, rowY, 0);
            }
            String labelB = new StringBuffer().append(labelA).append(level).toString();
            font.drawCentered(graphics, labelB, centerX, rowY, 0);
        } else {
            font.drawText(graphics, "<", centerX - 30, rowY, 0);
            font.drawText(graphics, ">", centerX + 20, rowY, 0);
            if (arrowDirection == 1) {
                font.drawText(graphics, "<", centerX - 30, rowY, 0);
            } else if (arrowDirection == 2) {
                font.drawText(graphics, ">", centerX + 20, rowY, 0);
            }
            String labelC = new StringBuffer().append(prefix).append(level - 3).toString();
            font.drawCentered(graphics, labelC, centerX, rowY, 0);
        }
        font.drawCentered(graphics, "OK", centerX, centerY + (panelHeight >> 1) - font.lineHeight - marginX,
                0);
        graphics.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
    }

    /**
     * Draws the current tutorial page for levels 1 to 3. Any other level gets only the empty
     * panel.
     */
    private void paintTutorialText(Graphics graphics) {
        if (checksumTile != SplashCanvas.checksums[0]) {
            return;
        }
        final String[] lines = new String[(6)];
        drawPanel(graphics, screenWidth / 2, centerY + 34, panelWidth, 50);
        switch (levelNum) {
            case 1:
                lines[0] = "This is a Jumper|she can jump up|one level.";
                lines[1] = "Move the jumper in|different directions|by pressing";
                lines[2] = "1, 3, 7, 9 Press 5 to|perform an action";
                lines[3] = "for the jumper the|action is to jump.";
                lines[4] = "Complete the|level by leading her|to the exit cloud.";
                // These pages are two lines long, so they are drawn 5 px lower to sit centred in
                // the panel.
                if (cursorX == 2 || cursorX == 3) {
                	font.drawText(graphics, lines[cursorX], textX + 20 - 10, centerY + 15 + 5, 0);
                } else {
                	font.drawText(graphics, lines[cursorX], textX + 20 - 10, centerY + 15, 0);
                }
                break;
            case 2:
                lines[0] = "This is a slider.|She can slide boxes|to make bridges";
                lines[1] = "and stairs. She can|push boxes even if|there are";
                lines[2] = "objects on them.|Stand next to|a box";
                lines[3] = "and press 5 to|push it. Complete|the level";
                lines[4] = "by leading both girls|to the exit cloud.";
                if (cursorX == 4) {
                    font.drawText(graphics, lines[cursorX], textX + 20 - 10, centerY + 15 + 5, 0);
                } else {
                    font.drawText(graphics, lines[cursorX], textX + 20 - 10, centerY + 15, 0);
                }
                break;
            case 3:
                lines[0] = "This is a Thrower.|She can toss other|girls on top of";
                lines[1] = "objects four spaces |in front of them. Sta-|nd next to a girl and";
                lines[2] = "press 5 to toss her|forward. The landing|spot will be marked";
                lines[3] = "by a yellow square.|Make sure you don't|throw her off";
                lines[4] = "the board or into the|water! Complete the|level by leading";
                lines[5] = "all girls to the exit|cloud.";
                // Level 3 text starts 5 px further left than the other levels to fit its longer
                // lines.
                if (cursorX == 5) {
                    font.drawText(graphics, lines[cursorX], textX + 20 - 15, centerY + 15 + 5, 0);
                } else {
                    font.drawText(graphics, lines[cursorX], textX + 20 - 15, centerY + 15, 0);
                }
                break;
        }
    }

    /**
     * Pages the tutorial dialog, and only while bossActive is set. The key codes are matched as
     * the raw values passed in.
     */
    private void handleTutorialInput(int key) {
        if (checksumGirl != SplashCanvas.checksums[3]) {
            return;
        }
        if (bossActive) {
            switch (key) {
                case -8:
                case -7:
                    bossActive = false;
                    break;
                // Steps back and wraps from the first page to the last, so the dialog never closes
                // on this key.
                case 2:
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = (short) (dialogCount - 1);
                    }
                    break;
                // Steps forward and wraps from the last page to the first.
                case 5:
                    cursorX++;
                    if (cursorX >= dialogCount) {
                        cursorX = 0;
                    }
                    break;
                // Steps forward, but closes the dialog after the last page instead of wrapping.
                case 8:
                    cursorX++;
                    if (cursorX >= dialogCount) {
                        bossActive = false;
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Projects a grid cell to the screen isometrically. A step in gridX+gridY moves 10 px right,
     * and a step in gridX-gridY moves 5 px down. For gridX=2, gridY=1: x = centerX-130, y =
     * centerY-10. tileType must be at least 1, because it selects row tileType-1 of
     * ConstantTables.symbolRows.
     */
    private void drawColumn(Graphics graphics, int tileType, int gridX, int gridY) {
        if (checksumPanel != SplashCanvas.checksums[2]) {
            return;
        }
        int x = centerX - 130 + (gridX + gridY) * 10 - 30;
        int y = centerY + 30 + (gridX - gridY) * 5 - 45;
        // Each height unit raises the glyphs 9 px, plus a base of 9. Height 3 lifts them 36 px.
        int height = tileHeights[gridX][gridY] % 10;
        int offsetX = 0;
        // Walks 10 entries of the symbol row, so each row needs at least 10. A nonzero value v
        // draws tileImages2[v-1], so values must be 1..20.
        for (int k = 0; k < 10; k++) {
            if (ConstantTables.symbolRows[tileType - 1][k] != 0) {
                // Type 6 anchors each glyph at its centre. All other types anchor at the top-left
                // corner.
                if (tileType == 6) {
                    // Clamps only the base x to [5, screenWidth-70]. offsetX is added afterwards,
                    // so the glyphs can still run past the right bound.
                    if (x < 5) {
                        x = 5;
                    } else if (x > screenWidth - 70) {
                        x = screenWidth - 70;
                    }
                    // Even and odd entries bob in opposite phase with animPhases[1], making
                    // neighbouring glyphs alternate up and down by one pixel.
                    if (k % 2 == 0) {
                        int py;
                        // Top floor. Even entries stop at 13 and odd ones at 14, which keeps the
                        // one-pixel stagger when clamped.
                        if ((py = y - (1 - animPhases[1] % 2) - 9 * (height + 1)) < 14) {
                            py = 13;
                        }
                        graphics.drawImage(tileImages2[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
                                py, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        int py;
                        if ((py = y - animPhases[1] % 2 - 9 * (height + 1)) < 14) {
                            py = 14;
                        }
                        graphics.drawImage(tileImages2[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
                                py, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    if (x < 5) {
                        x = 5;
                    } else if (x > screenWidth - 70) {
                        x = screenWidth - 70;
                    }
                    if (k % 2 == 0) {
                        int py;
                        if ((py = y - (1 - animPhases[1] % 2) - 9 * (height + 1)) < 14) {
                            py = 13;
                        }
                        graphics.drawImage(tileImages2[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
                                py, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int py;
                        if ((py = y - animPhases[1] % 2 - 9 * (height + 1)) < 14) {
                            py = 14;
                        }
                        graphics.drawImage(tileImages2[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
                                py, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            // Advances by the width of the glyph just handled. A blank (0) takes 4 px. The other
            // values have fixed widths of 3, 6, 7, 8 or 9 px. Keep these in step with the images
            // in tileImages2.
            if (ConstantTables.symbolRows[tileType - 1][k] == 0) {
                offsetX += 4;
            } else if (ConstantTables.symbolRows[tileType - 1][k] == 3
                    || ConstantTables.symbolRows[tileType - 1][k] == 4 || ConstantTables.symbolRows[tileType - 1][k] == 6
                    || ConstantTables.symbolRows[tileType - 1][k] == 9
                    || ConstantTables.symbolRows[tileType - 1][k] == 10
                    || ConstantTables.symbolRows[tileType - 1][k] == 12) {
                offsetX += 7;
            } else if (ConstantTables.symbolRows[tileType - 1][k] == 7 || ConstantTables.symbolRows[tileType - 1][k] == 20) {
                offsetX += 3;
            } else if (ConstantTables.symbolRows[tileType - 1][k] == 8) {
                offsetX += 6;
            } else if (ConstantTables.symbolRows[tileType - 1][k] == 11) {
                offsetX += 9;
            } else {
                offsetX += 8;
            }
        }
    }
}
