import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: game states, rendering, audio and save/load
public final class GameCanvas extends Canvas implements Runnable {
    // Reference to the parent MIDlet
    public TeamUpMidlet midlet;

    // Display instance for this MIDlet
    public Display display;

    public String versionText;
    public short arrowDirection;
    public short spacing;
    public int choiceIndex;
    public boolean extraOptions;
    public boolean busy;
    public short gameState2;
    public int animTick;
    public short idleTicks;
    public int idleTimer;
    public int idleCount;
    public boolean running; // While set, paint does nothing
    public int frameDelay = 100;

    // Images for UI elements, tiles, and animations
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
    public Image logoImage;
    public Image[] effectImages = new Image[3];
    public Image[] backImages = new Image[11];
    public Image backBuffer;

    // Layout of the text panel
    public int textX;
    public int textY;
    public int panelWidth;
    public int panelHeight;

    public Image mapImage; // Shown while the next scene is loaded
    public Image overlayImage;
    public Image cursorImage;
    public Image frameImage;
    public Image markerImage;
    public Image[] menuImages = new Image[6];
    public Image backgroundImage;
    public Image[] hudImages2 = new Image[4];
    public Image[] bannerImages = new Image[4];

    public short lastMode;

    // Screen dimensions
    public short screenWidth;
    public short screenHeight;

    public byte nextScene;
    public short backgroundMode;
    public short dialogState;

    // Screen center coordinates
    public short centerX;
    public short centerY;

    public int bonusDivisor;
    public short pieceCount;
    public short pieceCount2;
    public int base;

    // Board data
    public int[][] occupancy = new int[14][14];
    public int[][] tileHeights = new int[14][14];
    public int[][] cellTypes = new int[14][14];

    public int stageCount;
    public int frontRow;
    public short levelNum; // Current level
    public short levelTimer;
    public int minDiagonal;
    public int frameTick;
    public int cursorTimer;
    public int cursorTick;
    public short pauseTimer;
    public short pauseTimer2;
    public int bonusPoints;
    public short tileIndex;
    public int elapsedTime;
    public int frameCount;
    public short cursorRow;
    public short cursorCol;

    // Counters and flags for various state machines
    public int[] stateValue = new int[5];
    public int[] counters = new int[10];
    public int[] animPhases = new int[4];
    public short[] flags = new short[4]; // [1] = selected pause-menu item (1-based)

    // Step of the current piece's facing direction
    public short deltaRow;
    public short deltaCol;

    public int gameTime;
    public int elapsedTime2;
    public int minutes;
    public short shakeCount;
    public short offsetX;
    public short offsetY;

    public int[][] movers = new int[8][4];
    public int[][] enemyData = new int[24][5];
    public int[] enemyTimers = new int[24];
    public short moverCount;
    public short springCount;
    public short bufferState;
    public short bufferFlag;
    public short hintTimer;
    public short animState;
    public short themeIndex; // Advances every 4 levels, cycles 0..3

    // Main game state machine state and sub-state
    public short gameState;
    public short menuState;
    public short difficulty;
    public short bonusTimer;
    public short doorTimer;
    public short exitCount;
    public short creditPage;
    public short pageCount;
    public boolean showMenu;
    public boolean inputLocked;
    public boolean bossActive;
    public short cursorX;
    public short dialogCount;
    public short failCount;
    public short stageIndex;

    // Pieces array: [0],[1] = board position, [4] = state, [5] = facing direction,
    // [12],[13] = animation counters
    public int[][] pieces = new int[6][14];

    public int[] cellCounts = new int[4];
    public int[] highlight = new int[3];
    public int[] colCounts = new int[4];

    public int animFrame3;

    // Player settings persisted to RMS
    public short difficulty2;
    public boolean soundOn;   // Audio enabled
    public boolean vibrationOn;   // Vibration enabled

    public int[] stageTimes = new int[6];
    public int[] stageScores = new int[6];

    // Active selection state
    public short currentUnit;   // Index of currently selected piece
    public short heldHeight;
    public short animStep;   // Step of the stage transition animation

    public int[] extraPositions = new int[4];
    public int[] jumpTable = new int[4];

    // Game state flags
    public boolean moved;
    public boolean bossDefeated;
    public boolean boardFlipped;
    public boolean paused;
    public boolean demoMode;
    public boolean isAttacking;
    public boolean cleared;
    public boolean animating;

    // Rendering helpers
    public short cameraOffsetX;
    public short spriteFrame;

    public int contentWidth;
    public int contentX;
    public int bgX;
    public int bgY;
    public int marginX;
    public int marginY;
    public int lineHeight;

    public BitmapFont font; // Bitmap font for all text rendering

    // Audio state
    public Player musicPlayer = null;
    public int playerState = 0; // 0 = stopped, 1 = playing, 2 = paused
    public boolean hasMusicOption; // Sound feature availability
    public boolean hasSfxOption;   // Vibration feature availability

    // Feature list (Sound / Vibration)
    public Vector features = new Vector<>();
    public int featureCount;

    // Game thread
    public Thread gameThread;

    // Integrity values; methods return early when they differ from SplashCanvas.checksums
    public static int guardKey0 = 51658;
    public static int guardKey1 = 38339;
    public static int guardKey2 = 31488;
    public static int guardKey3 = 15646;
    public static int guardKey4 = 55365;
    public static int guardKey5 = 7072;
    public static int clearGuard = 45969;
    public static int guardKey7 = 55365;


    // ─────────────────────────────────────────────────────────
    // Constructor
    // ─────────────────────────────────────────────────────────
    public GameCanvas(TeamUpMidlet midth) {
        // init runs before the thread starts, so layout, settings and images are set before the
        // loop first runs.
        midlet = midth;
        setFullScreenMode(true);
        init();
        gameThread = new Thread(this);
        gameThread.start();
    }


    // ─────────────────────────────────────────────────────────
    // Called when the canvas is resized
    // ─────────────────────────────────────────────────────────
    public final void sizeChanged(int w, int h) {
        // Layout is not updated when the guard value differs.
        if (clearGuard != SplashCanvas.checksums[6]) return;
        screenWidth = (short) w;
        screenHeight = (short) h;
        centerX = (short) (screenWidth / 2);
        centerY = (short) (screenHeight / 2);
    }


    // ─────────────────────────────────────────────────────────
    // Initialize layout, audio options, settings, images and font
    // ─────────────────────────────────────────────────────────
    private void init() {
        if (guardKey3 != SplashCanvas.checksums[3]) return;
        Image image = null;
        display = Display.getDisplay(midlet);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        spriteFrame = 0;
        themeIndex = 0;
        lastMode = 0;
        centerX = (short) (screenWidth / 2);
        centerY = (short) (screenHeight / 2);

        // Padding is 8 below 176 px wide, 16 at exactly 176 or from 240 up, and 0 from 177 to 239.
        int panelPad = 0;
        if (screenWidth < 176)
            panelPad = 8;
        else if (screenWidth == 176) panelPad = 16;
        else if (screenWidth >= 240) panelPad = 16;

        int slideDelay = screenWidth;
        // Widths over 176 always get a 176 px column, so padding only affects narrower screens. At
        // 128 px wide, 128 - 16 = 112 and contentX = 8. At 240 px, contentX = 32.
        if (slideDelay > 176) contentWidth = 176;
        else contentWidth = slideDelay - 2 * panelPad;
        contentX = (screenWidth - contentWidth) / 2;

        bonusDivisor = 1;

        minDiagonal = 30;
        cursorTick = 30;
        menuState = 0;
        difficulty = 0;


        failCount = 0;


        base = 10;


        cleared = false;

        idleTicks = 0;
        running = false;


        // A missing JAD property leaves the option available, and any value other than "ON" hides
        // it.
        if (midlet.getAppProperty("Sound-Support") != null) {
            hasMusicOption = midlet.getAppProperty("Sound-Support").equals("ON");
        } else
            hasMusicOption = true;

        if (midlet.getAppProperty("Vibrate-Support") != null) {
            hasSfxOption = midlet.getAppProperty("Vibrate-Support").equals("ON");
        } else
            hasSfxOption = true;

        // Sound always comes before Vibration, and featureCount ends up 0, 1 or 2.
        if (hasMusicOption) features.addElement("Sound");
        if (hasSfxOption) features.addElement("Vibration");
        featureCount = features.size();


        // First run: no stored settings, use the defaults and store them
        if (false == loadSetup()) {
            if (midlet.getAppProperty("Default-Sound-On") != null) {
                soundOn = midlet.getAppProperty("Default-Sound-On").equals("true");
            } else
                soundOn = false;
            if (midlet.getAppProperty("Default-Vibration-On") != null) {
                vibrationOn = midlet.getAppProperty("Default-Vibration-On").equals("true");
            } else
                vibrationOn = false;
            difficulty2 = 2;
            saveSetup();
        }


        // One IOException stops the rest of this block, and images after the failing one stay
        // null.
        try {

            mapImage = Image.createImage("/time.png");

            image = Image.createImage("/ba.png");
            this.backgroundImage = image;

            // Loads splashtitle_1.png to splashtitle_4.png into slots 0..3.
            for (int empire = 0; empire < hudImages2.length; empire++) {
                hudImages2[empire] = Image.createImage("/splashtitle_" + (empire + 1) + ".png");
            }

            bannerImages[0] = Image.createImage("/title0.png");
            bannerImages[1] = Image.createImage("/title1.png");
            bannerImages[2] = Image.createImage("/title2.png");
            bannerImages[3] = Image.createImage("/title3.png");


        } catch (IOException av) {
            System.out.println(av.getMessage());
        }
        idleTimer = 9999;
        idleCount = 0;
        // Play starts in the loading state, which shows mapImage and then loads scene 2.
        gameState = 28;
        nextScene = 2;
        stageIndex = 0;
        font = new BitmapFont(midlet);
        // Screens 140 px high or less get tighter font spacing.
        if (screenHeight <= 140) {
            font.spacing = 2;
        } else {
            font.spacing = 4;
        }
        versionText = "Version: " + midlet.getAppProperty("MIDlet-Version");
    }


    // ─────────────────────────────────────────────────────────
    // Load saved settings (sound, vibration, difficulty) from RMS
    // Returns false when no record was found
    // ─────────────────────────────────────────────────────────
    private boolean loadSetup() {
        if (guardKey7 != SplashCanvas.checksums[7]) return false;
        RecordStore rs = null;
        boolean loaded = false;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // The store is opened without creating it, so on first run this throws and false is
            // returned.
            rs = RecordStore.openRecordStore("setup", false);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // The field order must match saveSetup: boolean, boolean, short.
                soundOn = dis.readBoolean();
                vibrationOn = dis.readBoolean();
                difficulty2 = dis.readShort();
                loaded = true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            return loaded;
        }

        return loaded;
    }


    // ─────────────────────────────────────────────────────────
    // Resume music if currently paused
    // ─────────────────────────────────────────────────────────
    private void resumeMusic() {
        if (guardKey3 != SplashCanvas.checksums[3]) return;
        try {
            // Resumes only from the paused state 2, so a stopped or missing player stays silent.
            if (musicPlayer == null || playerState != 2)
                return;

            musicPlayer.start();
            playerState = 1;
        } catch (MediaException e) {

        }

    }


    // ─────────────────────────────────────────────────────────
    // Pause music if currently playing
    // ─────────────────────────────────────────────────────────
    private void pauseMusic() {
        if (guardKey1 != SplashCanvas.checksums[1]) return;
        try {
            if (musicPlayer == null || playerState != 1)
                return;
            musicPlayer.stop();
            playerState = 2;
        } catch (MediaException e) {

        }

    }


    // ─────────────────────────────────────────────────────────
    // Play a MIDI file by path, respecting soundOn setting
    // ─────────────────────────────────────────────────────────
    private void playMusic(String file) {
        if (guardKey1 != SplashCanvas.checksums[1]) return;
        if (!hasMusicOption) return;

        if (!soundOn) return;
        // The previous player is stopped and released first so only one tune plays at a time.
        if (musicPlayer != null) {
            stopMusic();
        }

        try {
            // The MMAPI order is realize, prefetch, then start. playerState becomes 1 only if all
            // three succeed.
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(file),
                    "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();
            playerState = 1;

        } catch (MediaException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }

    }


    // ─────────────────────────────────────────────────────────
    // Stop and release the music player
    // ─────────────────────────────────────────────────────────
    private void stopMusic() {
        if (guardKey0 != SplashCanvas.checksums[0]) return;
        if (musicPlayer == null)
            return;
        try {
            // Stop, deallocate, then close. The reference is cleared so playMusic and the pause
            // and resume calls see no player.
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
            playerState = 0;

        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    // ─────────────────────────────────────────────────────────
    // Stop and release the music player
    // ─────────────────────────────────────────────────────────
    public final void releaseAudio() {
        if (clearGuard != SplashCanvas.checksums[6]) return;
        stopMusic();
    }


    // ─────────────────────────────────────────────────────────
    // Save settings (sound, vibration, difficulty) to RMS
    // ─────────────────────────────────────────────────────────
    private void saveSetup() {
        if (guardKey4 != SplashCanvas.checksums[4]) return;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrationOn);
            // The written order must match the reads in loadSetup.
            dos.writeShort(difficulty2);
            dos.flush();
            dos.close();
            byte[] data = baos.toByteArray();
            RecordStore rs = null;
            rs = RecordStore.openRecordStore("setup", true);
            try {
                // Record 1 is overwritten when it exists. Otherwise the first added record
                // receives id 1, the id the readers use.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);

                } else {
                    rs.addRecord(data, 0, data.length);

                }

            } catch (Exception e) {

            }
            rs.closeRecordStore();

        } catch (Exception e) {
            return;
        }

    }


    // ─────────────────────────────────────────────────────────
    // RMS: GameData record – stores only levelNum, and only
    // when it is not lower than the stored one
    // ─────────────────────────────────────────────────────────

    private void saveGameData() {
        if (guardKey3 != SplashCanvas.checksums[3]) return;
        RecordStore rs = null;
        // A missing store or record counts as level 1, so any level of 1 or more is written.
        short existingLevel = 1;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            rs = RecordStore.openRecordStore("gamedata", false);
            byte[] data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            existingLevel = dis.readShort();
            rs.closeRecordStore();
        } catch (Exception e) {
            existingLevel = 1;
        }

        // Only writes when the level is not lower than the stored one, so the highest level
        // reached is kept.
        if (levelNum >= existingLevel) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                dos.writeShort(levelNum);
                dos.flush();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] data = baos.toByteArray();

            try {
                rs = RecordStore.openRecordStore("gamedata", true);
                try {
                    if (rs.getNumRecords() > 0) {
                        rs.setRecord(1, data, 0, data.length);
                    } else {
                        rs.addRecord(data, 0, data.length);
                    }
                } catch (Exception e) {

                }
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads record 1 into levelNum. An empty store leaves data null, the stream then fails, and
     * the method falls through to level 1 with false.
     */
    private boolean loadGameData() {
        if (guardKey4 != SplashCanvas.checksums[4]) return false;
        RecordStore rs = null;
        boolean loaded = false;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            rs = RecordStore.openRecordStore("gamedata", false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            levelNum = dis.readShort();

            loaded = true;
            rs.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (loaded) {
            return true;
        }
        // Any failed read starts play from level 1.
        levelNum = 1;
        return false;
    }


    // ─────────────────────────────────────────────────────────
    // Frame render; skipped while the running flag is set
    // ─────────────────────────────────────────────────────────
    public final void paint(Graphics g) {
        if (guardKey0 != SplashCanvas.checksums[0]) return;
        // No rendering or counter updates happen while running is set.
        if (true == running) return;
        // Wraps to 0 past 100000 so the frame counter cannot overflow.
        animFrame3++;
        if (animFrame3 > 100000) animFrame3 = 0;

        renderScreen(g);
        animTick++;

        // Every 7th painted frame. In state 5 shakeCount rises while animState is 0 and falls when
        // elapsedTime2 is 0 at difficulty 0. Both can apply in the same tick.
        if (animTick == 7) {
            if (gameState == 5 && animState == 0) shakeCount++;
            if (gameState == 5 && elapsedTime2 == 0 && difficulty == 0)
                shakeCount--;
            animTick = 0;
        }

    }


    // ─────────────────────────────────────────────────────────
    // Main rendering dispatch based on current game state
    // ─────────────────────────────────────────────────────────
    private void renderScreen(Graphics g) {
        if (guardKey5 != SplashCanvas.checksums[5]) return;


        switch (gameState) {
            case 1:
                // Entering the intro bumps stageIndex from 0 to 1; later values are left as they
                // are.
                if (stageIndex == 0) stageIndex++;
                drawIntro(g);
                break;
            case 2:
                drawScreen(g);
                break;

            case 5:
            case 8:
            case 26:
            case 27:
                if (bossActive == false) {
                    // The current unit moves before drawing only in states 1, 4 and 5.
                    if (pieces[currentUnit][4] == 1 || pieces[currentUnit][4] == 5 || pieces[currentUnit][4] == 4)
                        movePiece(currentUnit);
                    paintGame(g);
                    // Facing to step: 0 = column -1, 1 = row -1, 2 = column +1, 3 = row +1. Any
                    // other value keeps the previous deltas.
                    switch (pieces[currentUnit][5]) {
                        case 0:

                            deltaRow = 0;
                            deltaCol = -1;
                            break;
                        case 1:

                            deltaRow = -1;
                            deltaCol = 0;

                            break;
                        case 2:

                            deltaRow = 0;
                            deltaCol = 1;

                            break;
                        case 3:

                            deltaRow = 1;
                            deltaCol = 0;

                            break;
                        default:
                            break;
                    }

                    if (difficulty == 0) animState = 0;
                    base = 1;
                    // base becomes 10 to the power of the last digit of the current unit's tile
                    // height. A height of 23 gives 10^3 = 1000, and a height of 20 gives 1.
                    for (int i = 0; i < tileHeights[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10; i++) {
                        base *= 10;
                    }
                    if (pieces[currentUnit][4] == 0) {
                        checkTargetTile();
                        applyTileRules();
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        checkHoleTile(i);
                        checkClearTile(i);
                        // While the current unit is in state 4, no other piece is moved this
                        // frame.
                        if (pieces[i][4] != 0 && pieces[currentUnit][4] != 4)
                            movePiece(i);
                        // A piece standing on a zero-height tile switches to state 16 once; the !=
                        // 16 test stops a repeat. counters[0..5] take its position and timing for
                        // the following animation. [2] and [3] take the piece's [3] and [2] in
                        // that order.
                        if (tileHeights[pieces[i][0]][pieces[i][1]] == 0 && pieces[i][4] != 16) {
                            pieces[i][4] = 16;
                            counters[0] = pieces[i][0];
                            counters[1] = pieces[i][1];
                            counters[2] = pieces[i][3];
                            counters[3] = pieces[i][2];
                            counters[4] = 100;
                            counters[5] = 0;
                            pieces[i][12] = 0;
                            pieces[i][13] = 12;
                        }
                    }


                    // Only runs once failCount has been made nonzero. It then counts painted
                    // frames, so the message shows for 9 frames before the level reloads at 10.
                    if (failCount != 0 && failCount < 10 && gameState == 5) {
                        int textW = font.measureWidth("Oops, try again");
                        int boxW = textW + 40;
                        int boxH = screenHeight / 6;
                        drawPanel(g, screenWidth / 2, screenHeight / 2, boxW, boxH);
                        font.drawText(g, "Oops, try again", screenWidth / 2 - textW / 2, (screenHeight - font.lineHeight) / 2 + 1, 0);
                        failCount++;
                        if (failCount >= 10) {
                            loadLevel(levelNum);
                            gameState = 6;
                            counters[4] = 0;
                            failCount = 0;
                        }
                    }

                } else if (bossActive == true && levelNum < 4) {

                    paintGame(g);
                    paintTutorialText(g);
                }
                if (gameState == 26) {
                    g.setColor(0, 0, 0);
                    switch (animStep) {
                        // Step 0 runs for a single frame. It plays the stage tune, stores progress
                        // only when difficulty is 0, and blacks the screen before the reveal
                        // starts from a count of 6.
                        case 0:
                            playMusic("/next_stage.mid");
                            if (difficulty == 0) saveGameData();
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            // Both counters start at 6 so the first reveal frame covers the whole
                            // screen.
                            pieces[currentUnit][13] = 6;
                            pieces[currentUnit][12] = 6;
                            animStep = 1;
                            break;

                        case 1:


                            // Reveal curtain: four black bars shrink as pieces[currentUnit][12]
                            // counts down from 6 to 0. With screenHeight 208 (centerY 104), a
                            // count of 6 gives top and bottom bars of 91*6/5 = 109 px each, so
                            // they overlap and cover the screen. A count of 5 leaves a 26 px
                            // window around the centre, and 0 removes the bars.
                            g.fillRect(0, 0, screenWidth, (centerY - 13) * pieces[currentUnit][12] / 5);
                            g.fillRect(0, screenHeight - (centerY - 13) * pieces[currentUnit][12] / 5, screenWidth, (centerY - 13) * pieces[currentUnit][12] / 5);

                            g.fillRect(0, (centerY - 13) * pieces[currentUnit][12] / 5, (centerX - 13) * pieces[currentUnit][12] / 5, screenHeight - (centerY - 13) * pieces[currentUnit][12] / 5);
                            g.fillRect(screenWidth - (centerX - 13) * pieces[currentUnit][12] / 5, (centerY - 13) * pieces[currentUnit][12] / 5, (centerX - 13) * pieces[currentUnit][12] / 5, screenHeight - (centerY - 13) * pieces[currentUnit][12] / 5);
                            // The count never goes below 0.
                            if (pieces[currentUnit][12] != 0) pieces[currentUnit][12]--;

                            if (pieces[currentUnit][12] == 0) {
                                animStep = 2;
                            }
                            break;
                        case 2:
                            gameState = 5;
                            animStep = 0;
                            hintTimer = 0;
                            // After the reveal the current unit's counters are set to 2 and 0 for
                            // normal play.
                            pieces[currentUnit][13] = 2;
                            pieces[currentUnit][12] = 0;
                            if (difficulty == 0) animState = 1;
                            if (gameState == 5) {
                                // Levels 1..3 run with bossActive set, so the tutorial text path
                                // draws instead of normal play. dialogCount is 5 for levels 1 and
                                // 2 and 6 for level 3.
                                if (levelNum < 4) {
                                    bossActive = true;
                                } else {
                                    bossActive = false;
                                }

                                if (levelNum == 1 || levelNum == 2) {
                                    dialogCount = 5;
                                } else if (levelNum == 3) {
                                    dialogCount = 6;
                                }
                                cursorX = 0;
                            } else {
                                bossActive = false;
                                failCount = 0;
                            }


                            break;
                    }
                } else if (gameState == 27) {
                    g.setColor(0, 0, 0);
                    switch (animStep) {
                        case 0:
                            animStep = 1;
                            pieces[currentUnit][13] = 12;
                            pieces[currentUnit][12] = 0;
                            playMusic("/allclear.mid");
                            break;
                        case 1:
                            pieces[currentUnit][12]++;

                            if (pieces[currentUnit][12] >= 5) {


                                // Closing curtain, the reverse of the reveal: the count climbs
                                // 0..12 but bars draw only from 5 on, using count-5 (0..7). At
                                // count-5 = 5 the open window is 26 px around the centre, and at 7
                                // the bars overlap and cover the screen.
                                g.fillRect(0, 0, screenWidth, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);
                                g.fillRect(0, screenHeight - (centerY - 13) * (pieces[currentUnit][12] - 5) / 5, screenWidth, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);

                                g.fillRect(0, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5, (centerX - 13) * (pieces[currentUnit][12] - 5) / 5, screenHeight - (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);
                                g.fillRect(screenWidth - (centerX - 13) * (pieces[currentUnit][12] - 5) / 5, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5, (centerX - 13) * (pieces[currentUnit][12] - 5) / 5, screenHeight - (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);

                            }
                            // Ends when the count reaches the limit of 12 set in step 0; step 2
                            // then blacks out the whole screen.
                            if (pieces[currentUnit][13] == pieces[currentUnit][12]) {
                                animStep = 2;
                            }


                            break;
                        case 2:
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            gameState = 6;
                            levelNum++;


                            // Levels 13, 24 and 34 swap in extra art before the level loads. A
                            // failed image load is printed and the old image stays.
                            if (levelNum == 13) {
                                loadTileVariants();
                            } else if (levelNum == 24) {
                                try {
                                    hudImages[7] = Image.createImage("/ui08.png");
                                } catch (IOException t) {
                                    t.printStackTrace();

                                }
                            } else if (levelNum == 34) {
                                try {
                                    hudImages[7] = Image.createImage("/ui09.png");
                                } catch (IOException n) {
                                    n.printStackTrace();

                                }
                            } else if (levelNum == 54) {

                                // Past the last level, levelNum is held at 53 and scene 20 is
                                // loaded through state 28. The return skips the theme advance and
                                // the level reset below.
                                levelNum = 53;
                                gameState = 28;
                                nextScene = 20;
                                return;
                            }


                            // The theme advances whenever the new level is a multiple of 4 and
                            // wraps after 3. Entering level 8 moves it from 0 to 1.
                            if (levelNum % 4 == 0) {
                                themeIndex++;
                                if (themeIndex >= 4) themeIndex = 0;
                            }
                            animStep = 0;
                            frameTick = 0;

                            minDiagonal = 30;
                            cursorTimer = 0;
                            cursorTick = 30;
                            frontRow = 0;

                            // Timers are reset and counters 12/13 reseeded after loadLevel so the
                            // new level starts from the same values as after a reveal.
                            resetTimers();
                            loadLevel(levelNum);
                            pieces[currentUnit][13] = 2;
                            pieces[currentUnit][12] = 0;
                            paused = false;
                            break;
                    }
                }

                break;
            case 6:
                renderBackground(g);
                // State 6 draws the background for one frame, then enters transition 26. paused
                // marks that switch, and step 2 of state 27 clears it again for the next level.
                if (!paused) {
                    gameState = 26;
                    paused = true;
                    return;

                }
                break;
            case 7:
                g.drawImage(backBuffer, 0, 0, 0);
                drawPanel(g, centerX, centerY, panelWidth, panelHeight);
                font.layoutText(g, "Congratulations," + "|" + "you have completed" + "|" + "all the stages.",
                        textX + 8, textY + centerY, 0);
                font.drawCentered(g, "Press 5 to continue", centerX, textY + ((panelHeight) - (panelHeight / 4)), 0);
                break;
            case 15:
                String[] items;
                // "Option" only appears when at least one feature exists. The panel grows from 64
                // to 80 px for the fourth item.
                if (featureCount <= 0) {
                    items = new String[]{"Continue", "Help", "Menu"};
                } else {
                    items = new String[]{"Continue", "Help", "Option", "Menu"};
                }
                paintGame(g);
                if (featureCount <= 0) {
                    drawPanel(g, centerX, centerY - 13, 80, 64);
                } else {
                    drawPanel(g, centerX, centerY - 5, 80, 80);
                }
                g.setColor(200, 200, 78);
                // flags[1] is 1-based, and each row is 16 px. Item 2 is highlighted at centerY -
                // 35 + 16 = centerY - 19, the same rows the loop below uses for text.
                g.fillRect(centerX - 37, centerY - 35 + (flags[1] - 1) * 16, 75, 16);
                for (int i = 0; i < items.length; i++) {
                    font.drawCentered(g, items[i], screenWidth >> 1, (centerY - 35) + i * 16 + 5, 0);
                }
                // The confirmation box is drawn over the pause menu while dialogState is 34.
                if (dialogState == 34) {
                    drawPanel(g, centerX, centerY, 128, 80);
                    font.layoutText(g, "Do you want to" + "|" + "go to Main Menu?" + "|" + "1. Yes  2. No",
                            (screenWidth >> 1) - 128 / 2 + 10, 1, 0);
                }
                break;
            case 28:
                // Show the loading image for one frame, then load the next scene
                if (spriteFrame == 0) {
                    g.drawImage(mapImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    spriteFrame++;
                } else {
                    loadLevel(nextScene);
                    spriteFrame = 0;
                }
                break;
        }

    }


}
