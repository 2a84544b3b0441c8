/*
 * Runs a tile-puzzle game on one full-screen canvas: a background thread requests a repaint every
 * frameDelay milliseconds, and paint dispatches on gameState to draw the intro, menus, pause and
 * clear screens or the board, with board drawing also stepping piece actions forward. keyPressed
 * stores the key in pendingKey and keyPhase and calls handleKey, which switches on gameState and
 * menuState. Most screen changes set gameState 28 and nextScene, so the loading image shows for
 * one frame before changeState loads images and picks the next state. cellCodes, cellTypes,
 * occupancy and pieces hold the shared board state, and settings and progress go to the record
 * stores "setup" and "gamedata".
 */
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

    /**
     * Built in init from the MIDlet-Version property and shown as the first line of the first
     * about page.
     */
    public String versionText;
    /**
     * Set to 1 by a level-select step down and to 2 by a step up. paintLevelSelect draws that
     * arrow again, and keyReleased clears it to 0.
     */
    public short arrowDirection;
    /**
     * Counts title-screen frames in drawIntro. When it passes 146 the title tune starts again and
     * the count restarts; resume also zeroes it while the title is showing.
     */
    public short introTimer;
    /**
     * Selects which half of an about page is shown, 0 or 1. Up and down wrap it, and case 0 of
     * paintMenu also uses it to place the text vertically.
     */
    public int choiceIndex;
    /**
     * Cleared whenever the options screen, the pause menu or the quit question opens. In the pause
     * menu a set value only changes the wrap limit that the up key uses.
     */
    public boolean extraOptions;
    /**
     * Set when Help is chosen from the pause menu, so that backing out of help goes through scene
     * 14 to the pause menu instead of the main menu. Opening the quit question clears it.
     */
    public boolean busy;
    /**
     * Secondary intro state: 99 makes drawIntro draw nothing, and any nonzero value makes '5' in
     * state 1 reset it to 0 instead of advancing the intro.
     */
    public short gameState2;
    /**
     * Painted-frame count that paint resets to 0 when it reaches 7.
     */
    public int animTick;
    /**
     * Counts handleKey calls since the last keyPressed or resume; handleKey ignores its second
     * call.
     */
    public short handleKeyCalls;
    /**
     * The key waiting to be handled: a raw key code for digits, soft keys, '#' and '*', otherwise
     * the game action from getGameAction. 9999 means nothing is pending.
     */
    public int pendingKey;
    /**
     * Press cycle of pendingKey: 0 idle, 1 just pressed, 2 handled while still held, 3 released
     * before handleKey ran. keyPressed, handleKey and keyReleased move it between these values.
     */
    public int keyPhase;
    public boolean running; // While set, paint does nothing
    /**
     * Milliseconds that run sleeps between repaint requests. 100 gives about ten frames a second,
     * and every timer in this class that counts frames scales with it.
     */
    public int frameDelay = 100;

    // Images for UI elements, tiles, and animations
    public Image[] iconImages = new Image[9];
    /**
     * Indexed by tileIndex from pickTileFrame. Entries 0 to 8 come from loadTileVariants and 9 to
     * 46 from the numbered files in loadUiImages, and loadLevelImages loads a few of them again.
     */
    public Image[] tileImages = new Image[56];
    /**
     * One sprite sheet per piece type, cut into frames by drawUnitSprite: the column comes from
     * pieces[i][6] and the row from the facing. Which file ends up in which slot depends on the
     * loader that ran last.
     */
    public Image[] charImages = new Image[3];
    /**
     * Mirrored sheets used for facings 2 and 3. Their rows run in reverse, so drawUnitSprite reads
     * row 3 - facing.
     */
    public Image[] flippedCharImages = new Image[3];
    /**
     * [0] is the marker above the selected piece, [1] and [2] are the two parts of the
     * throw-target mark, and [3] is the blinking mark on the cursor cell at the start of a level.
     */
    public Image[] arrowImages = new Image[4];
    /**
     * Glyphs drawn by drawColumn. A table value v draws entry v - 1.
     */
    public Image[] symbolImages = new Image[20];
    /**
     * Digit images 0 to 9, used by drawHud to print the two-digit level number.
     */
    public Image[] spriteImages = new Image[10];
    /**
     * [3] is drawn as a fixed HUD label, and one of [0] to [2] goes below it, chosen by the
     * selected piece's type.
     */
    public Image[] nameImages = new Image[4];
    /**
     * HUD parts: [0] level panel, [4] its label, [5] and [6] the left and right scroll arrows, and
     * [7], which is replaced by a new file when levels 24 and 34 begin.
     */
    public Image[] hudImages = new Image[10];
    /**
     * [0] to [2] are the three labels along the bottom during play, [3] is the second splash
     * picture, and [4] is a strip image that paintMenu shows 11 pixels at a time.
     */
    public Image[] logoImages = new Image[5];
    /**
     * The strip for the current theme, backImages[themeIndex], which drawTheme tiles across the
     * map every 22 pixels.
     */
    public Image logoImage;
    /**
     * Decorations chosen per theme by drawTheme. Each theme draws only the entries it sets.
     */
    public Image[] effectImages = new Image[3];
    /**
     * [0] to [3] are the four theme strips and [4] to [10] the theme decorations.
     */
    public Image[] backImages = new Image[11];
    /**
     * Screen-sized off-screen image created once in loadUiImages. renderBackground draws the theme
     * into it, and drawGameBoard and the all-clear screen copy it every frame.
     */
    public Image backBuffer;

    // Layout of the text panel
    public int textX;
    /**
     * textX and textY hold the top-left corner of the text panel, set in loadLevelImages from the
     * screen centre and the panel size.
     */
    public int textY;
    /**
     * 128 by 128 on screens wider than 128 pixels, otherwise the whole screen.
     */
    public int panelWidth;
    public int panelHeight;

    public Image mapImage; // Shown while the next scene is loaded
    public Image overlayImage;
    /**
     * Frame art for the title screen, also drawn above the New and Continue buttons.
     */
    public Image borderImage;
    /**
     * Blinking prompt at the bottom of the title screen.
     */
    public Image pressImage;
    /**
     * Cursor drawn beside the selected row of the options screen.
     */
    public Image optionsImage;
    /**
     * [0] to [2] are the left, middle and right pieces of a menu button, and [3] to [5] the same
     * pieces for the selected button.
     */
    public Image[] menuImages = new Image[6];
    /**
     * Small image drawn at the bottom-right corner of most screens.
     */
    public Image cornerImage;
    public Image backgroundImage; // Splash picture, dropped after the splash
    /**
     * Four animation frames cycled on the title screen.
     */
    public Image[] splashTitleImages = new Image[4];
    /**
     * [0] is the 8-pixel strip tiled along the top of menu backgrounds and [1] to [3] are fixed
     * decorations; drawTheme also reuses [1] for theme 0.
     */
    public Image[] bannerImages = new Image[4];

    /**
     * When 100, startLevel keeps the levelNum that the caller set; any other value makes it start
     * from level 1. Only the continue paths set it.
     */
    public short lastMode;

    // Screen dimensions
    public short screenWidth;
    public short screenHeight;

    /**
     * Scene number handed to changeState once the loading image has shown for a frame in state 28.
     */
    public byte nextScene;
    /**
     * Only 0 lets drawGameBoard draw the colour bands and decode and draw the cells.
     */
    public short backgroundMode;
    /**
     * 33 is the exit question on the main menu, 34 the return-to-menu question in the pause menu,
     * and 0 means no question; '1' and '2' answer whichever one is open.
     */
    public short dialogState;

    // Screen center coordinates
    public short centerX;
    public short centerY;

    /**
     * 10 to the power of the height of the cell two steps ahead. It is set on the push step in
     * movePiece and read by the push test in the key handler.
     */
    public int farScale;
    /**
     * Set from ConstantTables.lengthTable when a level loads and lowered by removePiece. Loops
     * over pieces stop at this count.
     */
    public short pieceCount;
    /**
     * Length of the stair run chosen by a direction key, read by movePiece and drawUnit during
     * stair states 10 and 11.
     */
    public short stairRun;
    /**
     * 10 to the power of the height of the cell under the selected piece, recomputed every game
     * frame in renderScreen. The push key multiplies it by 10 in place before it tests.
     */
    public int base;

    // Board data
    public int[][] occupancy = new int[14][14];
    /**
     * Per cell, the ones digit is the number k of stacked levels and the tens digit is the bottom
     * level's type. The next k - 2 digits hold the middle levels, and everything from 10^k up is
     * the top level's code; 0 means no tile. For 412, the height is 2, the bottom type is 1 and
     * the top code is 4.
     */
    public int[][] cellCodes = new int[14][14];
    /**
     * Rebuilt while drawing. drawGameBoard stores cellCodes / 10, and paintGame then stores the
     * code of each upper level it draws, so a stacked cell ends up holding its top level's code.
     * The tile rules read it on the next frame.
     */
    public int[][] cellTypes = new int[14][14];

    /**
     * frontHeight and frontRow are taken from a cell that lowers minRowCol with a larger row.
     * frontHeight is added to the board height that the vertical scroll keys use.
     */
    public int frontHeight;
    public int frontRow;
    public short levelNum; // Current level
    /**
     * Level number as shown on the HUD: levelNum for levels 1 to 3 and levelNum - 3 after that,
     * computed every frame in drawHud.
     */
    public short levelTimer;
    /**
     * minDiagonal and maxDiagonal bound row + col over the non-empty cells drawn, which gives the
     * board width for the horizontal scroll keys. They start at 30 and 0 and are reset when the
     * next level starts.
     */
    public int minDiagonal;
    public int maxDiagonal;
    /**
     * The same row + col range as the diagonal pair, used here for the board height.
     */
    public int maxRowCol;
    public int minRowCol;
    /**
     * Pixel extents, computed from the ranges above just before each scroll check.
     */
    public short boardWidth;
    public short boardHeight;
    /**
     * Type code of the level being drawn, set by drawGameBoard or paintGame just before
     * pickTileFrame switches on it.
     */
    public int bonusPoints;
    /**
     * Output of pickTileFrame and an index into tileImages. A code with no matching case keeps the
     * previous value.
     */
    public short tileIndex;
    /**
     * Snapshots of the cells one and two steps ahead, taken before a push rewrites them.
     */
    public int pushedCell;
    public int farCell;
    /**
     * cursorRow and cursorCol are the cell whose top code is 5, found while drawing; drawHud marks
     * that cell during the first seconds of a level.
     */
    public short cursorRow;
    public short cursorCol;

    // Counters and flags for various state machines
    public int[] stateValue = new int[5];
    /**
     * [0] and [1] are the cell a piece began to fall from, [2] its level and [3] its type. [4] is
     * 100 while a fall is recorded, and paintGame advances the frame count in [5] during that
     * time.
     */
    public int[] counters = new int[10];
    /**
     * [0] is the effect kind, [1] a frame count, and [2] and [3] the cell. drawHud draws the
     * effect through drawColumn while [0] is nonzero and clears it after the sixth frame.
     */
    public int[] animPhases = new int[4];
    public short[] flags = new short[4]; // [1] = selected pause-menu item (1-based)

    // Step of the current piece's facing direction
    public short deltaRow;
    public short deltaCol;

    /**
     * 150 seconds plus 10 for each level after the first, set in loadLevelData; level 10 gets 240.
     */
    public int timeLimit;
    /**
     * timeLimit - timeUsed, computed in drawHud during normal play.
     */
    public int timeLeft;
    public int minutes;
    /**
     * Advanced in paint every seventh frame of play; startLevel and resetTimers zero it.
     */
    public short timeUsed;
    /**
     * offsetX and offsetY scroll the board in pixels. loadLevel presets them per level on small
     * screens, and the 2, 4, 6 and 8 keys change them.
     */
    public short offsetX;
    public short offsetY;

    /**
     * One row per cell with a 6xx top code found in the last draw: [0] that code, [1] and [2] its
     * cell, and [3] 10 to the power of its height.
     */
    public int[][] movers = new int[8][4];
    /**
     * Decoded from a lift's 8xx top code: [0] id = tens digit / 2, [1] mode = tens digit % 2 (1
     * adds a level, 0 removes one), [2] and [3] the cell, and [4] the units digit, used as the
     * switch's step count. 836 gives id 1, mode 1 and 6 steps.
     */
    public int[][] lifts = new int[24][5];
    /**
     * Per lift, a height subtracted before choosing which digit a switch edits. movePiece sets it
     * when a push lands on the lift and clears it when the pusher stands there.
     */
    public int[] liftLoads = new int[24];
    public short moverCount;
    public short liftCount;
    public short moversFound;
    public short liftsFound;
    /**
     * Counts key presses on some tutorial levels. Reaching the level's threshold sets animState to
     * 3 and restarts the count.
     */
    public short hintTimer;
    /**
     * 0 during normal play; a nonzero value in gameMode 0 sends keys only to tutorial paging.
     * renderScreen sets it to 0 on every board frame outside the tutorial and to 1 when a reveal
     * ends.
     */
    public short animState;
    public short themeIndex; // Advances every 4 levels, cycles 0..3

    // Main game state machine state and sub-state
    public short gameState;
    /**
     * Screen shown inside gameState 2: 0 main menu, 5 options, 14 New/Continue, 15 help, 16 about,
     * 18 restart question, 22 level select.
     */
    public short menuState;
    /**
     * 0 is normal play. 2 makes renderBackground use the pattern background and makes mirrorBoard
     * also turn extraPositions; other parts read the mode to decide which timers, counters and HUD
     * items apply.
     */
    public short gameMode;
    /**
     * The New button opens the restart question only while this is 0.
     */
    public short savedGameState;
    /**
     * Level shown in level select, kept between 1 and levelNum by the arrow keys; FIRE starts it.
     */
    public short pickedLevel;
    /**
     * Help page 0 to 12, wrapped by the arrow keys.
     */
    public short helpPage;
    /**
     * Frame count on the help screen, reset to 0 once it passes 1000.
     */
    public short exitCount;
    /**
     * Selected entry of the about list, 0 to 3, which is also the page shown while inputLocked is
     * set.
     */
    public short creditPage;
    public short pageCount;
    /**
     * The about list is drawn only while this is set and inputLocked is clear.
     */
    public boolean showMenu;
    /**
     * Set when an about entry is opened, so that paintMenu shows its page; the back key clears it
     * first.
     */
    public boolean inputLocked;
    public short resultTimer;
    /**
     * Set on levels 1 to 3, so renderScreen draws the tutorial text over the board instead of
     * running the play step. handleTutorialInput clears it.
     */
    public boolean tutorialOpen;
    /**
     * tutorialPage is the page shown and tutorialPages the page count: 5 on levels 1 and 2 and 6
     * on level 3.
     */
    public short tutorialPage;
    public short tutorialPages;
    /**
     * Splash frame count during the intro. In play, a nonzero value below 10 counts the frames of
     * the retry message.
     */
    public short shownFrames;
    /**
     * Raised to 1 on the first intro frame.
     */
    public short stageIndex;

    // Pieces array: [0],[1] = board position, [4] = state, [5] = facing direction,
    // [12],[13] = animation counters
    public int[][] pieces = new int[6][14];

    /**
     * [1] and [2] hold a cell, and [0] holds a value that is cleared once when a piece other than
     * the selected one stands there. It is cleared for each level in gameMode 0 and mirrored with
     * the board.
     */
    public int[] cellCounts = new int[4];
    /**
     * Throw target: [0] and [1] are the cell four beyond the piece in front, and [2] is 100 while
     * the mark waits to be drawn.
     */
    public int[] highlight = new int[3];
    /**
     * Row, column, facing and level of the selected piece when it is type 2, taken during the draw
     * sweep and compared with other pieces to place the throw mark.
     */
    public int[] occupantSnapshot = new int[4];

    /**
     * Count of painted frames, reset to 0 once it passes 100000. Blinking and bobbing read it
     * modulo 2, 3, 4 and 60.
     */
    public int frameCounter;

    // Player settings persisted to RMS
    public short difficulty2;
    public boolean soundOn;   // Audio enabled
    public boolean vibrationOn;   // Vibration enabled

    /**
     * drawUnit stores here the screen x of each piece's cell centre, before adding the sprite
     * offsets.
     */
    public int[] stageTimes = new int[6];
    /**
     * drawUnit stores here the screen y of each piece's cell centre.
     */
    public int[] stageScores = new int[6];

    // Active selection state
    public short currentUnit;   // Index of currently selected piece
    /**
     * Height of the throw's landing cell. drawUnit raises the thrown piece's arc by 9 pixels for
     * each level above 1.
     */
    public short heldHeight;
    public short animStep;   // Step of the stage transition animation

    public int[] extraPositions = new int[4];
    /**
     * Set to 3, 0, 3, 0 by the level-55 path.
     */
    public int[] jumpTable = new int[4];

    // Game state flags
    public boolean moved;
    /**
     * Set by startLevel. loadLevel plays the restart tune only once it is set.
     */
    public boolean levelStarted;
    /**
     * Toggled by each '*' rotation.
     */
    public boolean boardFlipped;
    /**
     * State 6 uses it as a one-shot. With it clear, the next stage opens with the reveal and it
     * becomes set; with it set, play resumes at once. The options back paths also read it.
     */
    public boolean paused;
    public boolean demoMode;
    /**
     * When set, an upper level of type 0 is drawn with tileImages[41].
     */
    public boolean isAttacking;
    /**
     * Play keys act only while this is true. paintGame leaves it true when the last piece drawn in
     * the sweep is idle, and movePiece clears it while any piece is busy.
     */
    public boolean cleared;
    /**
     * Must be set for tutorial key presses to count toward a level's threshold.
     */
    public boolean animating;

    // Rendering helpers
    public short introStage;
    /**
     * Loading-screen phase in state 28: 0 draws the image and 1 calls changeState.
     */
    public short spriteFrame;

    /**
     * Width of the menu area: 176 on wider screens, otherwise the screen width less a side pad on
     * each side. contentX centres it.
     */
    public int contentWidth;
    public int contentX;
    /**
     * Size of one menu button piece, read from menuImages[0].
     */
    public int menuTileWidth;
    public int menuTileHeight;
    public int menuRowGap;
    /**
     * Number of whole pieces that fit in contentWidth; menuLeftover is the pixels left over.
     */
    public int menuTileCount;
    public int menuLeftover;

    public BitmapFont font; // Bitmap font for all text rendering

    // Audio state
    public Player musicPlayer = null;
    public int playerState = 0; // 0 = stopped, 1 = playing, 2 = paused
    public boolean hasSoundOption; // Sound feature availability
    public boolean hasVibrationOption;   // Vibration feature availability

    // Feature list (Sound / Vibration)
    public Vector features = new Vector<>();
    /**
     * Number of entries in features, 0 to 2. The main menu and the pause menu gain an Options
     * entry when it is above 0.
     */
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
    public GameCanvas(TeamUpMidlet midlet) {
        // The canvas switches to full screen before init reads getWidth and getHeight. The thread
        // starts last, so the first repaint finds the images and state already set.
        this.midlet = midlet;
        setFullScreenMode(true);
        init();
        gameThread = new Thread(this);
        gameThread.start();
    }


    // ─────────────────────────────────────────────────────────
    // Called when the canvas is resized
    // ─────────────────────────────────────────────────────────
    public final void sizeChanged(int w, int h) {
        // Only the screen size and centre follow a resize. contentWidth, the panel size and the
        // other layout fields keep the values computed when they were loaded.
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
        // If the guard above fails, the whole setup is skipped and the images and font stay unset.
        display = Display.getDisplay(midlet);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        spriteFrame = 0;
        themeIndex = 0;
        lastMode = 0;
        centerX = (short) (screenWidth / 2);
        centerY = (short) (screenHeight / 2);

        // Side pad: 8 below 176 pixels, 16 at exactly 176 and at 240 or more, and 0 from 177 to
        // 239.
        int panelPad = 0;
        if (screenWidth < 176)
            panelPad = 8;
        else if (screenWidth == 176) panelPad = 16;
        else if (screenWidth >= 240) panelPad = 16;

        // A 128-pixel screen gets 128 - 16 = 112 with contentX 8. A 176-pixel screen gets 144 with
        // contentX 16, and anything wider is capped at 176.
        if (screenWidth > 176) contentWidth = 176;
        else contentWidth = screenWidth - 2 * panelPad;
        contentX = (screenWidth - contentWidth) / 2;

        farScale = 1;

        // The minimum trackers start above any row + col the draw loops can reach, which is at
        // most 24, so the first non-empty cell sets them.
        minDiagonal = 30;
        minRowCol = 30;
        menuState = 0;
        gameMode = 0;


        shownFrames = 0;


        base = 10;


        cleared = false;

        handleKeyCalls = 0;
        running = false;


        // An absent property makes the option available. A present one enables it only when it
        // reads exactly "ON".
        if (midlet.getAppProperty("Sound-Support") != null) {
            hasSoundOption = midlet.getAppProperty("Sound-Support").equals("ON");
        } else
            hasSoundOption = true;

        if (midlet.getAppProperty("Vibrate-Support") != null) {
            hasVibrationOption = midlet.getAppProperty("Vibrate-Support").equals("ON");
        } else
            hasVibrationOption = true;

        // The order here, Sound then Vibration, is the row order on the options screen.
        if (hasSoundOption) features.addElement("Sound");
        if (hasVibrationOption) features.addElement("Vibration");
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


        try {

            // Only the images needed before changeState are loaded here. An IOException skips the
            // rest of the block and leaves the later entries null.
            mapImage = Image.createImage("/time.png");

            cornerImage = Image.createImage("/ba.png");

            for (int i = 0; i < splashTitleImages.length; i++) {
                splashTitleImages[i] = Image.createImage("/splashtitle_" + (i + 1) + ".png");
            }

            bannerImages[0] = Image.createImage("/title0.png");
            bannerImages[1] = Image.createImage("/title1.png");
            bannerImages[2] = Image.createImage("/title2.png");
            bannerImages[3] = Image.createImage("/title3.png");


        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        // Start-up: no key is pending, and state 28 with nextScene 2 means the first paint shows
        // mapImage and the next one runs changeState(2), which loads the splash and enters state
        // 1.
        pendingKey = 9999;
        keyPhase = 0;
        gameState = 28;
        nextScene = 2;
        stageIndex = 0;
        font = new BitmapFont(midlet);
        // Font spacing is 2 on screens up to 140 pixels high and 4 on taller ones.
        if (screenHeight <= 140) {
            font.spacing = 2;
        } else {
            font.spacing = 4;
        }
        versionText = "Version: " + midlet.getAppProperty("MIDlet-Version");
    }


    // ─────────────────────────────────────────────────────────
    // Load saved settings (sound, vibration, difficulty2) from RMS
    // Returns false when no record was found
    // ─────────────────────────────────────────────────────────
    private boolean loadSetup() {
        // Returns false without reading when the guard fails, which init treats as a first run.
        if (guardKey7 != SplashCanvas.checksums[7]) return false;
        RecordStore rs = null;
        boolean loaded = false;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Opening without create makes a missing store throw, which ends in the catch. Record
            // 1 holds sound, vibration and difficulty2 in the order saveSetup writes them.
            rs = RecordStore.openRecordStore("setup", false);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                soundOn = dis.readBoolean();
                vibrationOn = dis.readBoolean();
                difficulty2 = dis.readShort();
                loaded = true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failure while reading returns false, because loaded is set only after all three
            // values are read.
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
            // Only a player paused by pauseMusic (state 2) is started again. If start throws,
            // playerState stays 2.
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
            // Only a playing player (state 1) is stopped, and it is not released, so resumeMusic
            // can start it again.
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
        // Nothing plays unless the platform offers sound and the player has switched it on.
        if (!hasSoundOption) return;

        if (!soundOn) return;
        // Any current tune is stopped and released first, so at most one player exists at a time.
        if (musicPlayer != null) {
            stopMusic();
        }

        try {
            // The resource is read as a MIDI stream. realize and prefetch must succeed before
            // start, and playerState becomes 1 only after start returns.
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
        // A MediaException from stop or deallocate skips the rest, leaving musicPlayer set and
        // playerState unchanged.
        if (musicPlayer == null)
            return;
        try {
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
        // Public route to stopMusic for code outside this class.
        stopMusic();
    }


    // ─────────────────────────────────────────────────────────
    // Save settings (sound, vibration, difficulty2) to RMS
    // ─────────────────────────────────────────────────────────
    private void saveSetup() {
        if (guardKey4 != SplashCanvas.checksums[4]) return;
        try {
            // The fields are written in the order loadSetup reads them: boolean, boolean, short.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrationOn);
            dos.writeShort(difficulty2);
            dos.flush();
            dos.close();
            byte[] data = baos.toByteArray();
            RecordStore rs = null;
            // The store is created if it is missing. Record 1 is replaced when a record exists and
            // otherwise added, and in a new store the first added record gets id 1.
            rs = RecordStore.openRecordStore("setup", true);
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
        // A missing store or record counts as level 1.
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

        // Only a level at or above the stored one is written, so the record keeps the highest
        // level reached. With 12 stored, finishing level 9 writes nothing.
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


    private boolean loadGameData() {
        if (guardKey4 != SplashCanvas.checksums[4]) return false;
        RecordStore rs = null;
        boolean loaded = false;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Record 1 holds one short, the stored level.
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

        // Any failure, including an empty or missing store, leaves levelNum at 1 and returns
        // false.
        if (loaded) {
            return true;
        }
        levelNum = 1;
        return false;
    }


    // ─────────────────────────────────────────────────────────
    // Frame render; skipped while the running flag is set
    // ─────────────────────────────────────────────────────────
    public final void paint(Graphics g) {
        if (guardKey0 != SplashCanvas.checksums[0]) return;
        if (true == running) return;
        // frameCounter advances only on painted frames, so it stops while running is set.
        frameCounter++;
        if (frameCounter > 100000) frameCounter = 0;

        // renderScreen may change gameState, and the timer step below sees the new state.
        renderScreen(g);
        animTick++;

        // Every 7th painted frame. In state 5 timeUsed rises while animState is 0 and falls when
        // timeLeft is 0 at gameMode 0. Both can apply in the same tick.
        if (animTick == 7) {
            if (gameState == 5 && animState == 0) timeUsed++;
            if (gameState == 5 && timeLeft == 0 && gameMode == 0)
                timeUsed--;
            animTick = 0;
        }

    }


    // ─────────────────────────────────────────────────────────
    // Main rendering dispatch based on current game state
    // ─────────────────────────────────────────────────────────
    private void renderScreen(Graphics g) {
        if (guardKey5 != SplashCanvas.checksums[5]) return;


        // gameState values: 1 intro, 2 menus, 5 play, 6 redraw the theme, 7 all clear, 15 pause
        // menu, 26 stage reveal, 27 stage close, 28 loading.
        switch (gameState) {
            case 1:
                if (stageIndex == 0) stageIndex++;
                drawIntro(g);
                break;
            case 2:
                drawScreen(g);
                break;

            // States 5, 8, 26 and 27 draw the board. In the tutorial branch, the tile rules and
            // piece steps of normal play are skipped.
            case 5:
            case 8:
            case 26:
            case 27:
                if (tutorialOpen == false) {
                    // A selected piece that is walking, pushing or jumping takes its step before
                    // drawing, so the frame shows it already moved.
                    if (pieces[currentUnit][4] == 1 || pieces[currentUnit][4] == 5 || pieces[currentUnit][4] == 4)
                        movePiece(currentUnit);
                    paintGame(g);
                    // Facing to step: 0 is column - 1, 1 is row - 1, 2 is column + 1 and 3 is row
                    // + 1. The tile rules below and movePiece on the next frame read this step.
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

                    // In normal play animState is held at 0 here on every frame.
                    if (gameMode == 0) animState = 0;
                    // base becomes 10 to the power of the height of the selected piece's cell; a
                    // height of 2 gives 100.
                    base = 1;
                    for (int i = 0; i < cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10; i++) {
                        base *= 10;
                    }
                    // The target and slide rules are checked only while the selected piece is
                    // idle.
                    if (pieces[currentUnit][4] == 0) {
                        checkTargetTile();
                        applyTileRules();
                    }
                    // Each piece checks its tile and then advances. The loop also steps the
                    // selected piece again when it is busy, except while it is jumping (state 4).
                    for (int i = 0; i < pieceCount; i++) {
                        checkHoleTile(i);
                        checkClearTile(i);
                        if (pieces[i][4] != 0 && pieces[currentUnit][4] != 4)
                            movePiece(i);
                        // A piece on a cell whose code is 0 starts falling (state 16) for 12
                        // steps, and counters records where it fell from.
                        if (cellCodes[pieces[i][0]][pieces[i][1]] == 0 && pieces[i][4] != 16) {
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


                    // Only runs once shownFrames has been made nonzero. It then counts painted
                    // frames, so the message shows for 9 frames before the level reloads at 10.
                    if (shownFrames != 0 && shownFrames < 10 && gameState == 5) {
                        int textW = font.measureWidth("Oops, try again");
                        int boxW = textW + 40;
                        int boxH = screenHeight / 6;
                        drawPanel(g, screenWidth / 2, screenHeight / 2, boxW, boxH);
                        font.drawText(g, "Oops, try again", screenWidth / 2 - textW / 2, (screenHeight - font.lineHeight) / 2 + 1, 0);
                        shownFrames++;
                        if (shownFrames >= 10) {
                            loadLevel(levelNum);
                            gameState = 6;
                            counters[4] = 0;
                            shownFrames = 0;
                        }
                    }

                } else if (tutorialOpen == true && levelNum < 4) {

                    paintGame(g);
                    paintTutorialText(g);
                }
                if (gameState == 26) {
                    g.setColor(0, 0, 0);
                    switch (animStep) {
                        // Step 0 runs for a single frame. It plays the stage tune, stores progress
                        // only when gameMode is 0, and blacks the screen before the reveal
                        // starts from a count of 6.
                        case 0:
                            playMusic("/next_stage.mid");
                            if (gameMode == 0) saveGameData();
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            pieces[currentUnit][13] = 6;
                            pieces[currentUnit][12] = 6;
                            animStep = 1;
                            break;

                        case 1:


                            // Four black bars frame the centre and shrink as [12] counts down from
                            // 6, opening the view. With centerY 104 the top bar is 91 * 6 / 5 =
                            // 109 pixels high at 6, covering the screen; at 5 it is 91, leaving a
                            // 26-pixel gap around the centre; at 1 it is 18.
                            g.fillRect(0, 0, screenWidth, (centerY - 13) * pieces[currentUnit][12] / 5);
                            g.fillRect(0, screenHeight - (centerY - 13) * pieces[currentUnit][12] / 5, screenWidth, (centerY - 13) * pieces[currentUnit][12] / 5);

                            g.fillRect(0, (centerY - 13) * pieces[currentUnit][12] / 5, (centerX - 13) * pieces[currentUnit][12] / 5, screenHeight - (centerY - 13) * pieces[currentUnit][12] / 5);
                            g.fillRect(screenWidth - (centerX - 13) * pieces[currentUnit][12] / 5, (centerY - 13) * pieces[currentUnit][12] / 5, (centerX - 13) * pieces[currentUnit][12] / 5, screenHeight - (centerY - 13) * pieces[currentUnit][12] / 5);
                            // The counter stops at 0, which ends the reveal; step 2 then starts
                            // play.
                            if (pieces[currentUnit][12] != 0) pieces[currentUnit][12]--;

                            if (pieces[currentUnit][12] == 0) {
                                animStep = 2;
                            }
                            break;
                        case 2:
                            gameState = 5;
                            animStep = 0;
                            hintTimer = 0;
                            pieces[currentUnit][13] = 2;
                            pieces[currentUnit][12] = 0;
                            if (gameMode == 0) animState = 1;
                            if (gameState == 5) {
                                // Levels 1..3 run with tutorialOpen set, so the tutorial text path
                                // draws instead of normal play. tutorialPages is 5 for levels 1 and
                                // 2 and 6 for level 3.
                                if (levelNum < 4) {
                                    tutorialOpen = true;
                                } else {
                                    tutorialOpen = false;
                                }

                                if (levelNum == 1 || levelNum == 2) {
                                    tutorialPages = 5;
                                } else if (levelNum == 3) {
                                    tutorialPages = 6;
                                }
                                tutorialPage = 0;
                            } else {
                                tutorialOpen = false;
                                shownFrames = 0;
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
                            // The counter rises from 1 to 12. Bars appear from 5 on and grow, the
                            // reverse of the reveal: at 10 only a 26-pixel gap at the centre
                            // remains, and 11 and 12 cover the screen.
                            pieces[currentUnit][12]++;

                            if (pieces[currentUnit][12] >= 5) {


                                g.fillRect(0, 0, screenWidth, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);
                                g.fillRect(0, screenHeight - (centerY - 13) * (pieces[currentUnit][12] - 5) / 5, screenWidth, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);

                                g.fillRect(0, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5, (centerX - 13) * (pieces[currentUnit][12] - 5) / 5, screenHeight - (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);
                                g.fillRect(screenWidth - (centerX - 13) * (pieces[currentUnit][12] - 5) / 5, (centerY - 13) * (pieces[currentUnit][12] - 5) / 5, (centerX - 13) * (pieces[currentUnit][12] - 5) / 5, screenHeight - (centerY - 13) * (pieces[currentUnit][12] - 5) / 5);

                            }
                            if (pieces[currentUnit][13] == pieces[currentUnit][12]) {
                                animStep = 2;
                            }


                            break;
                        case 2:
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            gameState = 6;
                            // The new level number decides which extra images load: the tile
                            // variants at 13 and new HUD art at 24 and 34.
                            levelNum++;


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

                                // There is no level 54. levelNum goes back to 53, and scene 20
                                // shows the all-clear screen instead.
                                levelNum = 53;
                                gameState = 28;
                                nextScene = 20;
                                return;
                            }


                            // For example, reaching level 8 moves the theme on by one, and after
                            // theme 3 it wraps to 0.
                            if (levelNum % 4 == 0) {
                                themeIndex++;
                                if (themeIndex >= 4) themeIndex = 0;
                            }
                            animStep = 0;
                            // The extents are reset so the new board is measured from scratch on
                            // its first draw.
                            maxDiagonal = 0;

                            minDiagonal = 30;
                            maxRowCol = 0;
                            minRowCol = 30;
                            frontRow = 0;

                            // resetTimers runs after the increment, and loadLevel then fills the
                            // board and the pieces.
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
                // renderBackground redraws the theme into backBuffer and sets gameState to 5
                // before the check below.
                renderBackground(g);
                // With paused clear (a new stage), the reveal in state 26 runs next and paused
                // becomes set. With it set, play continues directly.
                if (!paused) {
                    gameState = 26;
                    paused = true;
                    return;

                }
                break;
            case 7:
                // The frozen backBuffer is shown under the final message.
                g.drawImage(backBuffer, 0, 0, 0);
                drawPanel(g, centerX, centerY, panelWidth, panelHeight);
                font.layoutText(g, "Congratulations," + "|" + "you have completed" + "|" + "all the stages.",
                        textX + 8, textY + centerY, 0);
                font.drawCentered(g, "Press 5 to continue", centerX, textY + ((panelHeight) - (panelHeight / 4)), 0);
                break;
            case 15:
                String[] items;
                // Three items without audio options, four with them.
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
                // flags[1] is 1-based, so item 1 is highlighted at centerY - 35 and each later
                // item 16 pixels lower; item 2 sits at centerY - 19.
                g.fillRect(centerX - 37, centerY - 35 + (flags[1] - 1) * 16, 75, 16);
                for (int i = 0; i < items.length; i++) {
                    font.drawCentered(g, items[i], screenWidth >> 1, (centerY - 35) + i * 16 + 5, 0);
                }
                // The return-to-menu question is drawn over the pause menu while dialogState is
                // 34.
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
                    changeState(nextScene);
                    spriteFrame = 0;
                }
                break;
        }

    }

    public final void run() {
        // Integrity check: do nothing when the guard table does not match.
        if (guardKey7 != SplashCanvas.checksums[7]) {
            return;
        }
        // repaint only queues a paint, and paint runs on the display thread. This loop does not
        // end.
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
        if (guardKey1 != SplashCanvas.checksums[1]) {
            return;
        }
        // A gameState2 of 99 suppresses the whole intro drawing.
        if (gameState2 == 99) {
            return;
        }
        // An introStage of 2 means the title screen. Any other value shows the splash screens
        // until shownFrames passes 30.
        if (2 == introStage) {
            drawBackground(graphics);
            // The four frameCounter phases shift the border by -1, +2, +1 and 0 pixels, so it bobs.
            if (frameCounter % 4 == 0)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65 - 1, Graphics.TOP | Graphics.LEFT);
            else
            if (frameCounter % 4 == 1)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65 + 2, Graphics.TOP | Graphics.LEFT);
            else
            if (frameCounter % 4 == 2)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65 + 1, Graphics.TOP | Graphics.LEFT);
            else
            if (frameCounter % 4 == 3)
                graphics.drawImage(borderImage, centerX - 60, -10 + centerY - 65, Graphics.TOP | Graphics.LEFT);
            // Each splashTitleImages frame lasts 15 ticks of frameCounter, so the four frames repeat
            // every 60 ticks.
            if (frameCounter % 60 >= 0 && frameCounter % 60 < 15)
                graphics.drawImage(splashTitleImages[0], centerX - 60 + 3, centerY - 30, Graphics.TOP | Graphics.LEFT);
            else
            if (frameCounter % 60 >= 15 && frameCounter % 60 < 30)
                graphics.drawImage(splashTitleImages[1], centerX - 60 + 3, centerY - 30, Graphics.TOP | Graphics.LEFT);
            else
            if (frameCounter % 60 >= 30 && frameCounter % 60 < 45)
                graphics.drawImage(splashTitleImages[2], centerX - 60 + 3, centerY - 30, Graphics.TOP | Graphics.LEFT);
            else
            if (frameCounter % 60 >= 45 && frameCounter % 60 < 60)
                graphics.drawImage(splashTitleImages[3], centerX - 60 + 3, centerY - 30, Graphics.TOP | Graphics.LEFT);
            // Drawn only when frameCounter % 4 is 2 or 3, so the prompt blinks. frameCounter is not
            // advanced in this method.
            if (frameCounter % 4 > 1)
                graphics.drawImage(pressImage, centerX - (pressImage.getWidth() >> 1), -10 + centerY + 100, Graphics.TOP | Graphics.LEFT);
            // At 100 ms per frame, 147 frames restart the title tune roughly every 15 seconds.
            introTimer++;
            if (introTimer > 146) {
                playMusic("/jadoo.mid");
                introTimer = 0;
            }
        } else {
            // The splash screens are drawn on white.
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // For the first 15 splash draws the first image is shown (only while introStage is
            // 0). After that logoImages[3] is shown.
            if (shownFrames < 15 && 0 == introStage)
                graphics.drawImage(backgroundImage, centerX, 0 + centerY, Graphics.HCENTER | Graphics.VCENTER);
            else
                graphics.drawImage(logoImages[3], centerX, 0 + centerY, Graphics.HCENTER | Graphics.VCENTER);
            shownFrames++;
            // After 31 splash draws the title phase starts. The splash images are dropped and the
            // title images loaded. Neither splash image is drawn again once introStage is 2.
            if (shownFrames > 30) {
                playMusic("/jadoo.mid");
                shownFrames = 0;
                introStage = 2;
                frameCounter = 0;
                introTimer = 0;
                backgroundImage = null;
                logoImages[3] = null;
                loadTitleImages();
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        if (guardKey2 != SplashCanvas.checksums[2]) {
            return;
        }
        // Menu background: a dark red fill, the strip repeated along the top, and three fixed
        // pieces placed from the centre and the bottom edge.
        graphics.setColor(146, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int startX = 0;
        // One copy every 8 pixels, plus one to cover the remainder; a 176-pixel screen takes 23
        // copies.
        for (int col = 0; col < screenWidth / 8 + 1; col++) {
            graphics.drawImage(bannerImages[0], startX + col * 8, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(bannerImages[1], centerX + 4, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(bannerImages[2], centerX - 88, screenHeight - 31, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(bannerImages[3], centerX + 21, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
    }

    private void loadTitleImages() {
        if (guardKey4 != SplashCanvas.checksums[4]) {
            return;
        }
        try {
            Image.createImage("/ffont.png");
            // If any load fails, the exception is printed and the remaining fields of this block
            // stay unset.
            borderImage = Image.createImage("/title8.png");
            pressImage = Image.createImage("/Press5.png");
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    private void loadTileImages() {
        if (guardKey4 != SplashCanvas.checksums[4]) {
            return;
        }
        try {
            // Icons for the help item pages and the options cursor. paintHelp draws [1] to [7]
            // beside their text.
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
        if (guardKey2 != SplashCanvas.checksums[2]) {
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

            // Lays out the menu in whole tiles. menuTileCount is how many tile widths fit in
            // contentWidth and menuLeftover is what is left. For example, 100 / 16 gives 6 tiles
            // with 4 px left over.
            menuTileWidth = menuImages[0].getWidth();
            menuTileHeight = menuImages[0].getHeight();
            menuTileCount = contentWidth / menuTileWidth;
            menuLeftover = contentWidth - menuTileCount * menuTileWidth;
            menuRowGap = 2;
            // For example, a 176 by 208 screen gets a 128-pixel square panel with textX 24 and
            // textY 40.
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
        if (guardKey5 != SplashCanvas.checksums[5]) {
            return;
        }
        try {
            // Piece sheets and markers. Here the type-1 slot takes char03 and the type-2 slot
            // takes char02.
            charImages[0] = Image.createImage("/char01.png");
            charImages[1] = Image.createImage("/char03.png");
            charImages[2] = Image.createImage("/char02.png");
            flippedCharImages[0] = Image.createImage("/char01_flip.png");
            flippedCharImages[1] = Image.createImage("/char03_flip.png");
            flippedCharImages[2] = Image.createImage("/char02_flip.png");
            arrowImages[0] = Image.createImage("/point.png");
            arrowImages[1] = Image.createImage("/pointer.png");
            arrowImages[2] = Image.createImage("/pointer_.png");
            arrowImages[3] = Image.createImage("/G_Point.png");

            // Theme strips and decorations used by drawTheme.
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
            
            // Created only once, at the screen size of that moment, and then reused for every
            // level.
            if (backBuffer == null)
                backBuffer = Image.createImage(screenWidth, screenHeight);
        } catch (Exception e) {
            System.out.println("Here 1 " + e);
        }

        // Loads tile9 to tile46 into slots 9 to 46; a missing file leaves its slot null.
        for (int i = 0; i < 44; i++)
            if (i < 38 || i > 43) {
                try {
                    tileImages[9 + i] = Image.createImage("/tile" + (9 + i) + ".png");
                } catch (Exception e) {
                    tileImages[9 + i] = null;
                }
            }

        for (int j = 0; j < 3; j++) {
            try {
                logoImages[j] = Image.createImage("/ui-ex0" + j + ".png");
            } catch (Exception e) {
                System.out.println("Here 3 " + e);
                logoImages[j] = null;
            }
        }

        // Digit images, followed by HUD parts, name labels and effect glyphs. Each load is
        // separate, so one missing file nulls only its own slot.
        for (int k = 0; k < 10; k++) {
            try {
                spriteImages[k] = Image.createImage("/ui-" + k + ".png");
            } catch (Exception e) {
                System.out.println("Here 4 " + e);
                spriteImages[k] = null;
            }
        }

        for (int l = 0; l < 8; l++) {
            try {
                hudImages[l] = Image.createImage("/ui0" + l + ".png");
            } catch (Exception e) {
                System.out.println("Here 5 " + e);
                hudImages[l] = null;
            }
        }

        for (int i = 0; i < 4; i++) {
            try {
                nameImages[i] = Image.createImage("/ui_name" + i + ".png");
            } catch (Exception e) {
                System.out.println("Here 6 " + e);
                nameImages[i] = null;
            }
        }

        // File numbers start at 1, so symbolImages[0] holds /eff-1.png.
        for (int i = 0; i < 20; i++) {
            try {
                symbolImages[i] = Image.createImage("/eff-" + (i + 1) + ".png");
            } catch (Exception e) {
                System.out.println("Here 7 " + i + "    " + e);
                symbolImages[i] = null;
            }
        }

        loadTileVariants();
    }

    private void loadAllImages() {
        if (guardKey3 != SplashCanvas.checksums[3]) {
            return;
        }
        // Single entry point, used by scene 6.
        loadUiImages();
    }

    private void loadTileVariants() {
        if (guardKey3 != SplashCanvas.checksums[3]) {
            return;
        }
        // Slots 0 to 8 come from the files tile0_1 to tile8_1. A failure prints and keeps the old
        // image in that slot.
        for (int i = 0; i < 9; i++) {
            try {
                tileImages[i] = Image.createImage("/tile" + i + "_1.png");
            } catch (Exception e) {
                System.out.println(e);
            }
        }

    }

    private void startLevel() {
        if (guardKey4 != SplashCanvas.checksums[4]) {
            return;
        }
        // Callers that set lastMode to 100 choose levelNum themselves; every other caller starts
        // at level 1.
        if (lastMode != 100) {
            levelNum = 1;
        }
        shownFrames = 0;
        // The level must load before resetTimers, which reads levelNum and levelTimer.
        loadLevel(levelNum);
        resetTimers();
        timeUsed = 0;
        minutes = 0;
        levelStarted = true;
        tutorialPage = 0;
        if (levelNum < 4)
            tutorialOpen = true;
        else
            tutorialOpen = false;
        // tutorialPages is set only for levels 1 to 3. Later levels keep whatever value it already
        // had.
        if (levelNum == 1 || levelNum == 2)
            tutorialPages = 5;
        else
        if (levelNum == 3)
            tutorialPages = 6;
    }

    private void loadLevel(int levelIndex) {
        if (guardKey1 != SplashCanvas.checksums[1]) {
            return;
        }
        // loadLevelData runs first because it sets pieceCount, which the loop below reads.
        loadLevelData(levelIndex);
        // occupancy holds, per cell, the index of the piece standing there, or 99 when empty. For
        // two pieces it holds the first index plus 10 times (second index + 1), so piece 0 and
        // piece 2 together give 30.
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 14; j++)
                occupancy[i][j] = 99;
        }

        // Each entry packs row, column and height into hex digits.
        for (int k = 0; k < pieceCount; k++) {
            // For entry 0x5A2 (1442), the row is 1442 / 256 % 16 = 5, the column 1442 / 16 % 16 =
            // 10 and [2] = 2, the piece type that picks the sprite sheet and the action. The / 10
            // * 10 + % 10 parts give back the same digit.
            short tile = ConstantTables.valueRows[levelIndex - 1][k];
            pieces[k][0] = (tile / 256) % 16 / 10 * 10 + (tile / 256) % 16 % 10;
            pieces[k][1] = (tile / 16) % 16 / 10 * 10 + (tile / 16) % 16 % 10;
            pieces[k][2] = (tile) % 16 / 10 * 10 + (tile) % 16 % 10;
            // Every piece starts idle and facing 0, with its frame and counters cleared.
            pieces[k][4] = 0;
            pieces[k][5] = 0;
            pieces[k][6] = 0;
            pieces[k][12] = 0;
            pieces[k][13] = 0;
            occupancy[pieces[k][0]][pieces[k][1]] = k;
        }

        // The throw mark and the type-2 snapshot are cleared for the new board.
        for (int k = 0; k < 3; k++)
            highlight[k] = 0;

        for (int k = 0; k < 4; k++)
            occupantSnapshot[k] = 0;

        // Clears loads for the previous level's liftCount entries. This must run before
        // liftCount is zeroed below.
        for (int k = 0; k < liftCount; k++)
            liftLoads[k] = 0;

        // The mover and lift lists are rebuilt by drawGameBoard on the first draw.
        moverCount = 0;
        liftCount = 0;
        offsetX = 0;
        offsetY = 0;
        // Screens up to 128 wide shift many levels by fixed amounts. A level may match several
        // lists: 31 moves right 60 and down 60, and 33 moves left 60 and then another 15.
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
            // Entries of 0 in these lists match no level, since levels start at 1.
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
            // Screens from 129 to 176 wide shift fewer levels, by 20 or 40 pixels; all other
            // levels get 0.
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
        // The first piece becomes selected, and any tune stops before the optional restart tune.
        currentUnit = 0;
        demoMode = false;
        stopMusic();
        moved = false;
        // cellCounts is cleared only when gameMode is 0. Otherwise it carries over between
        // levels.
        if (gameMode == 0) {
            for (int l = 0; l < 4; l++)
                cellCounts[l] = 0;
        }
        boardFlipped = false;
        // The restart tune plays only for reloads during play, such as '#' or the retry, after a
        // level has been started.
        if (levelStarted && (gameState == 5 || gameState == 13))
            playMusic("/restart.mid");
    }

    private void resetTimers() {
        if (guardKey5 != SplashCanvas.checksums[5]) {
            return;
        }
        // When gameMode is not 0, the timers are cleared only from level 3 on, and only when
        // levelTimer is a multiple of 10.
        if (gameMode == 0) {
            timeUsed = 0;
            minutes = 0;
        } else {
            if (levelNum >= 3 && levelTimer % 10 == 0) {
                timeUsed = 0;
                minutes = 0;
            }
        }
    }

    private void loadLevelData(int levelIndex) {
        if (guardKey5 != SplashCanvas.checksums[5]) {
            return;
        }
        // Level numbers are 1-based and the file offset is 0-based.
        levelIndex--;
        try {
            // /data.dat holds 196 bytes per level, one per cell in row order, each an index into
            // ConstantTables.codeTable; level 3 starts after 392 bytes.
            DataInputStream datainputstream = new DataInputStream(GameCanvas.class.getResourceAsStream("/data.dat"));
            datainputstream.skip(levelIndex * 14 * 14);
            for (int i = 0; i < 14; i++) {
                for (int k = 0; k < 14; k++)
                    cellCodes[i][k] = ConstantTables.codeTable[datainputstream.readByte()];

            }
            datainputstream.close();

        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("Exception in reading array");
        }
        // This runs even when reading fails. levelIndex is already 0-based here, so level 1 gets
        // 150.
        timeLimit = levelIndex * 10 + 150;
        pieceCount = 6;
        // The default of 6 is replaced by the level's piece count from lengthTable.
        pieceCount = ConstantTables.lengthTable[levelIndex];
    }

    private void pickTileFrame(int j, int k, int l) {
        if (guardKey3 != SplashCanvas.checksums[3]) {
            return;
        }
        // j and k are the row and column, and l is the level being drawn. Codes 2 and 3 pick an
        // edge variant from which neighbours are lower than level l; the other codes map to fixed
        // images.
        switch (bonusPoints) {
        default:
            break;

        case 3:
        case 2:
            // Neighbours are checked as left (k - 1), up (j - 1), right (k + 1) and down (j + 1).
            // No lower neighbour gives 9, only the right one gives 12, only the upper one gives
            // 11, and upper and right together give 13.
            if (cellCodes[j][k - 1] % 10 < l) {
                if (cellCodes[j - 1][k] % 10 < l) {
                    tileIndex = 15;
                    if (cellCodes[j][k + 1] % 10 < l)
                        tileIndex = 44;
                    else
                    if (cellCodes[j + 1][k] % 10 < l)
                        tileIndex = 46;
                } else
                if (cellCodes[j + 1][k] % 10 < l) {
                    if (cellCodes[j][k + 1] % 10 < l)
                        tileIndex = 45;
                    else
                        tileIndex = 10;
                } else
                if (cellCodes[j][k + 1] % 10 < l)
                    tileIndex = 45;
                else
                    tileIndex = 10;
            } else
                if (cellCodes[j + 1][k] % 10 < l) {
                if (cellCodes[j][k + 1] % 10 < l) {
                    if (cellCodes[j - 1][k] % 10 < l)
                        tileIndex = 44;
                    else
                        tileIndex = 14;
                } else
                    if (cellCodes[j - 1][k] % 10 < l)
                    tileIndex = 46;
                else
                    tileIndex = 10;
            } else
                if (cellCodes[j - 1][k] % 10 < l) {
                if (cellCodes[j][k + 1] % 10 < l)
                    tileIndex = 13;
                else
                    tileIndex = 11;
            } else
                if (cellCodes[j][k + 1] % 10 < l)
                tileIndex = 12;
            else
                tileIndex = 9;
            break;

        case 1:
            // Code 1 looks only at the upper and right neighbours: both lower gives 3, only the
            // upper gives 1, only the right gives 2, and neither gives 0.
            if (l > cellCodes[j - 1][k] % 10)
                if (l > cellCodes[j][k + 1] % 10)
                    tileIndex = 3;
                else
                    tileIndex = 1;
            else
                if (l > cellCodes[j][k + 1] % 10)
                tileIndex = 2;
            else
                tileIndex = 0;
            break;

        // Fixed codes. Codes that differ only in their last digit are listed together where they
        // share an image.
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
            int liftIndex = 0;
            // Finds the lift on cell (j, k). The last match wins, and entry 0 is used when none
            // match.
            for (int i1 = 0; i1 < liftCount; i1++) {
                if (lifts[i1][2] == j && lifts[i1][3] == k)
                    liftIndex = i1;
            }

            // A lift kind outside 0 to 3 leaves tileIndex unchanged.
            switch (lifts[liftIndex][0]) {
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

        // For example, 666 to 669 all draw image 33.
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
        if (guardKey0 != SplashCanvas.checksums[0]) {
            return;
        }
        // A 6xx top code under an idle piece starts state 19 for 6 steps, and movePiece moves the
        // piece to the matching cell on step 3.
        if (cellTypes[pieces[i][0]][pieces[i][1]] / 100 == 6 && pieces[i][4] == 0) {
            pieces[i][4] = 19;
            pieces[i][12] = 0;
            pieces[i][13] = 6;
            playMusic("/hole.mid");
        }
    }

    private void checkTargetTile() {
        if (guardKey5 != SplashCanvas.checksums[5]) {
            return;
        }
        // An 8xx top code under the idle selected piece starts state 15, which movePiece runs
        // against every lift with a matching id.
        if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 100 == 8 && pieces[currentUnit][4] != 15) {
            pieces[currentUnit][4] = 15;
            pieces[currentUnit][12] = 0;
            
        }
    }

  
  private void applyTileRules() {
    if (guardKey3 != SplashCanvas.checksums[3]) {
        return;
    }
    // Top codes 70 to 79 make the selected piece keep walking (state 1) and add 10 to [8], the
    // sprite's vertical offset.
    if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 10 == 7) {
      pieces[currentUnit][4] = 1;
      pieces[currentUnit][8] += 10;

      //piece이동 방향 전환
      switch (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10) {
        // Units digit to facing: 6 gives 0, 7 gives 3, 8 gives 2 and 9 gives 1; other digits keep
        // the facing.
        case 6:
          pieces[currentUnit][5] = 0;
          break;
        case 7:
          pieces[currentUnit][5] = 3;
          break;
        case 8:
          pieces[currentUnit][5] = 2;
          break;
        case 9:
          pieces[currentUnit][5] = 1;
      }

      // 현재 발판과 다음 발판의 높이가 같을 때 플링 종료
      if (cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10 == cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % 10) {
        pieces[currentUnit][4] = 0;
      } 

      // 타 플레이어와 충돌 발생 시 플링 종료
      for (int i = 0; i < pieceCount; i++)
        if ((pieces[i][0] == pieces[currentUnit][0] + deltaRow) && (pieces[i][1] == pieces[currentUnit][1] + deltaCol))
          pieces[currentUnit][4] = 0; 
    }
  }

  
  private void checkClearTile(int unitIdx) {
    if (clearGuard != SplashCanvas.checksums[6]) {
        return;
    }
    // A cell whose top code is exactly 5 under an idle piece starts state 7 for 7 steps with
    // effect 6 on the cell. movePiece removes the piece when the steps run out.
    if ((cellTypes[pieces[unitIdx][0]][pieces[unitIdx][1]] == 5) && (pieces[unitIdx][4] == 0)) {
      pieces[unitIdx][4] = 7;
      animPhases[0] = 6;
      animPhases[1] = 0;
      animPhases[2] = pieces[unitIdx][0];
      animPhases[3] = pieces[unitIdx][1];
      pieces[unitIdx][13] = 7;
      playMusic("/oneclear.mid");
    } 
  }

  
  private void removePiece(int unitIdx) {
    if (clearGuard != SplashCanvas.checksums[6]) {
        return;
    }
    // Each shifted piece's cell is rewritten as its row moves down by one: removing piece 0 of 3
    // moves 1 to 0 and 2 to 1.
    occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = 99;
    if (unitIdx < pieceCount) {
      for (int i = unitIdx; i < pieceCount; i++) {
        if (i != pieceCount - 1) {
          for (int j = 0; j < 14; j++)
            pieces[i][j] = pieces[i + 1][j]; 
          occupancy[pieces[i + 1][0]][pieces[i + 1][1]] = 99;
          occupancy[pieces[i][0]][pieces[i][1]] = i;
        } 
      } 
    }
    // Selection returns to the first piece and every remaining piece is made idle. With no pieces
    // left, the stage-close state 27 starts.
    currentUnit = 0;
    pieceCount = (short)(pieceCount - 1);
    for (int i = 0; i < pieceCount; i++)
      pieces[i][4] = 0; 
    if (pieceCount == 0)
      gameState = 27; 
  }

  
  private void movePiece(int unitIdx) {
    if (guardKey2 != SplashCanvas.checksums[2]) {
        return;
    }
    // The piece is taken off its cell first: as the second occupant its tens part is removed,
    // otherwise the cell is emptied. It is put back at the end, wherever it has moved.
    if (occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] / 10 == unitIdx + 1){
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] -= (unitIdx + 1) * 10;
    } else 
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = 99; 
    // A level of 0 is raised to 1 so the height-based sprite offsets stay valid.
    if (pieces[unitIdx][3] == 0)
      pieces[unitIdx][3] = 1; 
    // Any busy piece clears cleared, which blocks the play keys until the sweep finds the pieces
    // idle.
    if (pieces[unitIdx][4] != 0)
      cleared = false; 
    // Walking and jumping change cell in mid-move: left and down steps on count 0, up and right
    // steps on count 1.
    if (pieces[unitIdx][4] == 1 || pieces[unitIdx][4] == 4) {
      if (pieces[unitIdx][12] == 0) {
        switch (pieces[unitIdx][5]) {
          case 0:
            pieces[unitIdx][1]--;
            break;
          case 3:
            pieces[unitIdx][0]++;
            break;
        } 
      } else if (pieces[unitIdx][12] == 1) {
        switch (pieces[unitIdx][5]) {
          case 1:
            pieces[unitIdx][0]--;
            break;
          case 2:
            pieces[unitIdx][1]++;
            break;
        } 
      } 
    } else if (pieces[unitIdx][4] == 5) {
      // A push changes the board once, on count 1. The far step is read from the selected piece's
      // facing and the near step from deltaRow and deltaCol.
      int absDeltaRow = 0;
      if (pieces[unitIdx][12] == 1) {
        farScale = 1;
        int farDeltaRow = 0;
        int farDeltaCol = 0;
        switch (pieces[currentUnit][5]) {
          case 0:
            farDeltaRow = 0;
            farDeltaCol = -2;
            break;
          case 1:
            farDeltaRow = -2;
            farDeltaCol = 0;
            break;
          case 2:
            farDeltaRow = 0;
            farDeltaCol = 2;
            break;
          case 3:
            farDeltaRow = 2;
            farDeltaCol = 0;
            break;
        } 
        // farScale = 10^(height digit two cells ahead), e.g. digit 2 gives 100.
        for (int i = 0; i < cellCodes[pieces[unitIdx][0] + farDeltaRow][pieces[unitIdx][1] + farDeltaCol] % 10; i++)
          farScale *= 10; 
        // Example for the cases below, with the pusher at height 1 and base 10: a front code 412
        // (height 2, top 4) becomes 412 % 100 - (2 - 1) = 11, with its top level removed. A far
        // cell with 0 in its tens digit takes nothing.
        pushedCell = cellCodes[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol];
        farCell = cellCodes[pieces[unitIdx][0] + farDeltaRow][pieces[unitIdx][1] + farDeltaCol];

        if (cellCodes[pieces[unitIdx][0] + farDeltaRow][pieces[unitIdx][1] + farDeltaCol] % 100 / 10 == 0) {// 복제된 블럭의 direction 값 0 -> 0번 증분
          cellCodes[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = pushedCell % (base * 10) - (pushedCell % 10 - cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);
        } else if (cellCodes[pieces[unitIdx][0] + farDeltaRow][pieces[unitIdx][1] + farDeltaCol] / farScale == 2) {// 복제된 블럭의 direction 값 1 -> 2번 증분
          // With a far code 21 (height 1, top 2) and farScale 10, the far cell becomes 4 * 10 + 1
          // + 0 = 41, with the pushed top replacing the far cell's top; stateValue records that
          // cell with 200.
          cellCodes[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = pushedCell % (base * 10) - (pushedCell % 10 - cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);  

          cellCodes[pieces[unitIdx][0] + farDeltaRow][pieces[unitIdx][1] + farDeltaCol] = pushedCell / (base * 10) * farScale + farCell % farScale + (pushedCell % 10 - farCell % 10 - cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10 + (farCell % 10 - 1));

          stateValue[0] = pieces[unitIdx][0] + farDeltaRow;
          stateValue[1] = pieces[unitIdx][1] + farDeltaCol;
          stateValue[2] = 200;
          stateValue[3] = 2;
        } else {
          cellCodes[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = pushedCell % (base * 10) - (pushedCell % 10 - cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);
          // With a far code 11 and farScale 10, the far cell becomes 4 * 100 + 11 + (2 - 1) = 412:
          // the pushed level is stacked on top and the height rises by one.
          cellCodes[pieces[unitIdx][0] + farDeltaRow][pieces[unitIdx][1] + farDeltaCol] = pushedCell / (base * 10) * (farScale * 10) + farCell + (pushedCell % 10 - cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);
        } 
        // A piece standing on the pushed cell is carried with it to the far cell.
        if (occupancy[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] != 99) {
          int pushedUnit = occupancy[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol];
          occupancy[pieces[unitIdx][0] + farDeltaRow][pieces[unitIdx][1] + farDeltaCol] = pushedUnit;
          pieces[pushedUnit][0] += deltaRow;
          pieces[pushedUnit][1] += deltaCol;
          occupancy[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = 99;
        } 
        // The pusher then steps into the cell the pushed level left.
        pieces[unitIdx][0] += deltaRow;
        pieces[unitIdx][1] += deltaCol;

        // Lift loads are set from the height difference for a lift on the cell beyond the
        // pusher, and reset to 0 for a lift on the pusher's new cell.
        if (cellTypes[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] == 9)
          for (int i = 0; i < liftCount; i++) {
            if ((pieces[unitIdx][0] + deltaRow == lifts[i][2]) && (pieces[unitIdx][1] + deltaCol == lifts[i][3]))
              liftLoads[i] = pushedCell % 10 - cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10;
          }  
        for (int j = 0; j < liftCount; j++) {
          if ((pieces[unitIdx][0] == lifts[j][2]) && (pieces[unitIdx][1] == lifts[j][3]))
            liftLoads[j] = 0; 
        }
      } 
    } else if (pieces[unitIdx][4] == 3) {
      // A thrown piece moves one cell on every step along its facing, clamped to the board. The
      // throw sets 4 steps, so it lands five cells from the thrower.
      switch (pieces[unitIdx][5]) {
        case 0:
          pieces[unitIdx][1]--;
          break;
        case 1:
          pieces[unitIdx][0]--;
          break;
        case 2:
          pieces[unitIdx][1]++;
          break;
        case 3:
          pieces[unitIdx][0]++;
          break;
      } 
      if (pieces[unitIdx][0] < 0)
        pieces[unitIdx][0] = 0; 
      if (pieces[unitIdx][0] > 13)
        pieces[unitIdx][0] = 13; 
      if (pieces[unitIdx][1] < 0)
        pieces[unitIdx][1] = 0; 
      if (pieces[unitIdx][1] > 13)
        pieces[unitIdx][1] = 13; 
    } else if (pieces[unitIdx][4] == 6) {
      // The piece doing the pull steps back one cell, against its facing, on count 1.
      if (pieces[unitIdx][12] == 1)
        switch (pieces[unitIdx][5]) {
          case 0:
            pieces[unitIdx][1]++;
            break;
          case 1:
            pieces[unitIdx][0]++;
            break;
          case 2:
            pieces[unitIdx][1]--;
            break;
          case 3:
            pieces[unitIdx][0]--;
            break;
        }  
    } else if (pieces[unitIdx][4] == 8) {
      // The pulled piece, turned to face back, moves one cell on count 2, into the cell the puller
      // left.
      if (pieces[unitIdx][12] == 2)
        switch (pieces[unitIdx][5]) {
          case 0:
            pieces[unitIdx][1]--;
            break;
          case 1:
            pieces[unitIdx][0]--;
            break;
          case 2:
            pieces[unitIdx][1]++;
            break;
          case 3:
            pieces[unitIdx][0]++;
            break;
        }  
    } else if (pieces[unitIdx][4] == 10 || pieces[unitIdx][4] == 11) {
      // Shifts by deltaRow/deltaCol on odd steps, only while stairRun is non-zero.
      if (stairRun != 0)
        if (pieces[unitIdx][12] % 2 == 1) {
          pieces[unitIdx][0] += deltaRow;
          pieces[unitIdx][1] += deltaCol;
        }   
    } else if (pieces[unitIdx][4] == 12 || pieces[unitIdx][4] == 13) {
      // Stair states 12 and 13 move one cell on each odd count except the one just before the
      // last.
      if (pieces[unitIdx][12] % 2 == 1 && pieces[unitIdx][12] + 1 != pieces[unitIdx][13])
        switch (pieces[unitIdx][5]) {
          case 0:
            pieces[unitIdx][1]--;
            break;
          case 1:
            pieces[unitIdx][0]--;
            break;
          case 2:
            pieces[unitIdx][1]++;
            break;
          case 3:
            pieces[unitIdx][0]++;
            break;
        }  
    } else if (pieces[unitIdx][4] == 18) {
      // While the next cell's digits above base read 2, the two cells swap codes so the carried
      // cell travels with the piece. Otherwise [13] is set so the ride ends on the next count.
      int tmp = 0;
      switch (pieces[unitIdx][5]) {
        case 0:
          if (cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1] - 1] / base == 2) {
            tmp = cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1] - 1];
            cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1] - 1] = cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]];
            cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[unitIdx][1]--;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
        case 1:
          if (cellCodes[pieces[unitIdx][0] - 1][pieces[unitIdx][1]] / base == 2) {
            tmp = cellCodes[pieces[unitIdx][0] - 1][pieces[unitIdx][1]];
            cellCodes[pieces[unitIdx][0] - 1][pieces[unitIdx][1]] = cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]];
            cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[unitIdx][0]--;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
        case 2:
          if (cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1] + 1] / base == 2) {
            tmp = cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1] + 1];
            cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1] + 1] = cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]];
            cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[unitIdx][1]++;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
        case 3:
          if (cellCodes[pieces[unitIdx][0] + 1][pieces[unitIdx][1]] / base == 2) {
            tmp = cellCodes[pieces[unitIdx][0] + 1][pieces[unitIdx][1]];
            cellCodes[pieces[unitIdx][0] + 1][pieces[unitIdx][1]] = cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]];
            cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[unitIdx][0]++;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
      } 
    } else if (pieces[unitIdx][4] == 19) {
      int backwardFlag = 0;
      if (pieces[unitIdx][12] == 3)
        for (int i = 0; i < moverCount; i++) {
          // On count 3, the first other mover whose code matches this cell's code except in the
          // units digit is the destination, and the piece lands beside it on the side given by
          // that mover's units digit.
          if (cellTypes[pieces[unitIdx][0]][pieces[unitIdx][1]] / 10 == movers[i][0] / 10 && (pieces[unitIdx][0] != movers[i][1] || pieces[unitIdx][1] != movers[i][2])) {
            switch (movers[i][0] % 10) {
              case 6:
                // Units digit 6 lands one row down facing 3, 7 one column right facing 2, 8 one
                // row up facing 1, and 9 one column left facing 0, if that cell is free.
                if (occupancy[movers[i][1] + 1][movers[i][2]] == 99) {
                  pieces[unitIdx][0] = movers[i][1] + 1;
                  pieces[unitIdx][1] = movers[i][2];
                  pieces[unitIdx][5] = 3;
                  backwardFlag = 1;
                  break;
                } 
                // When the landing cell is taken, the piece instead shifts one cell against the
                // selected piece's facing, and its count jumps to 5 so the action ends.
                switch (pieces[currentUnit][5]) {
                  case 0:
                    pieces[unitIdx][1]++;
                    break;
                  case 1:
                    pieces[unitIdx][0]++;
                    break;
                  case 2:
                    pieces[unitIdx][1]--;
                    break;
                  case 3:
                    pieces[unitIdx][0]--;
                    break;
                }  
                break;
              case 7:
                if (occupancy[movers[i][1]][movers[i][2] + 1] == 99) {
                  pieces[unitIdx][0] = movers[i][1];
                  pieces[unitIdx][1] = movers[i][2] + 1;
                  pieces[unitIdx][5] = 2;
                  backwardFlag = 1;
                  break;
                } 
                switch (pieces[currentUnit][5]) {
                  case 0:
                    pieces[unitIdx][1]++;
                    break;
                  case 1:
                    pieces[unitIdx][0]++;
                    break;
                  case 2:
                    pieces[unitIdx][1]--;
                    break;
                  case 3:
                    pieces[unitIdx][0]--;
                    break;
                }  
                break;
              case 8:
                if (occupancy[movers[i][1] - 1][movers[i][2]] == 99) {
                  pieces[unitIdx][0] = movers[i][1] - 1;
                  pieces[unitIdx][1] = movers[i][2];
                  pieces[unitIdx][5] = 1;
                  backwardFlag = 1;
                  break;
                } 
                switch (pieces[currentUnit][5]) {
                  case 0:
                    pieces[unitIdx][1]++;
                    break;
                  case 1:
                    pieces[unitIdx][0]++;
                    break;
                  case 2:
                    pieces[unitIdx][1]--;
                    break;
                  case 3:
                    pieces[unitIdx][0]--;
                    break;
                }  
                break;
              case 9:
                if (occupancy[movers[i][1]][movers[i][2] - 1] == 99) {
                  pieces[unitIdx][0] = movers[i][1];
                  pieces[unitIdx][1] = movers[i][2] - 1;
                  pieces[unitIdx][5] = 0;
                  backwardFlag = 1;
                  break;
                } 
                switch (pieces[currentUnit][5]) {
                  case 0:
                    pieces[unitIdx][1]++;
                    break;
                  case 1:
                    pieces[unitIdx][0]++;
                    break;
                  case 2:
                    pieces[unitIdx][1]--;
                    break;
                  case 3:
                    pieces[unitIdx][0]--;
                    break;
                } 
                break;
            } 
            // A successful move shows effect 5 at the new cell.
            if (backwardFlag == 1) {
              animPhases[0] = 5;
              animPhases[1] = 0;
              animPhases[2] = pieces[unitIdx][0];
              animPhases[3] = pieces[unitIdx][1];
            } else {
              pieces[unitIdx][12] = 5;
            } 
            playMusic("/hole.mid");
            break;
          } 
        }  
    } else if (pieces[unitIdx][4] == 15) {
      // Switch: each lift whose id equals the units digit of the cell type ahead has its column
      // of digits changed at position 10^(height - load).
      for (int i = 0; i < liftCount; i++) {
        if (cellTypes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % 10 == lifts[i][0]) {
          pieces[currentUnit][13] = lifts[i][4];
          int liftCell = cellCodes[lifts[i][2]][lifts[i][3]];
          int tmp = 1;
          // tmp becomes 10 to the power of (lift height - load).
          for (int j = 0; j < cellCodes[lifts[i][2]][lifts[i][3]] % 10 - liftLoads[i]; j++)
            tmp *= 10; 
          if (lifts[i][1] == 1) {
            if (tmp == 0)
              tmp = 1;
            // Add mode inserts a level with code 8 at place tmp and adds 1 to the height: a lift
            // cell 91 with load 0 gives tmp 10 and 9 * 100 + 80 + 1 + 1 = 982.
            cellCodes[lifts[i][2]][lifts[i][3]] = liftCell / tmp * (tmp * 10) + 8 * tmp + liftCell % tmp + 1;
            if (pieces[currentUnit][12] == pieces[currentUnit][13] - 1)
              lifts[i][1] = 0; 
            playMusic("/spring_down.mid");
            continue;
          } 
          if (tmp < 10)
            tmp = 10; 
          // Remove mode takes out the digit below place tmp and lowers the height: 982 with tmp
          // 100 gives 9 * 10 + 2 - 1 = 91, which undoes the example above.
          cellCodes[lifts[i][2]][lifts[i][3]] = liftCell / tmp * (tmp / 10) + liftCell % (tmp / 10) - 1;
          // The lift's mode flips only on the last step, so the next switch works the other way.
          if (pieces[currentUnit][12] == pieces[currentUnit][13] - 1)
            lifts[i][1] = 1; 
          playMusic("/spring_down.mid");
        } 
      } 
      // On count 1 the digit at place base * 100 in the cell ahead flips: a 7 becomes 6 and any
      // other digit becomes 7. Every digit above and below is kept.
      if (pieces[currentUnit][12] != 0)
        if (pieces[currentUnit][12] == 1) {
          if (cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 100) % 10 == 7) {
            cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] = cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 1000) * (base * 1000) + 600 * base + cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 10) % 10 * (base * 10) + cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % (base * 10);
          } else {
            cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] = cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 1000) * (base * 1000) + 700 * base + cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 10) % 10 * (base * 10) + cellCodes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % (base * 10);
          } 
        }  
    } 
    // When the piece is put back, an occupied cell gains 10 times (index + 1). Piece 2 joining
    // piece 0 gives 30, which reads back as 30 / 10 - 1 = 2.
    if (occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] != 99) {
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] + 10 * (unitIdx + 1);
    } else {
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = unitIdx;
    } 
    
    // The action ends when the count reaches [13].
    pieces[unitIdx][12]++;
    if (pieces[unitIdx][12] >= pieces[unitIdx][13]) {
      // Jump and throw landings record the landing cell with 100 in stateValue.
      if (pieces[unitIdx][4] == 4) {
        stateValue[0] = pieces[unitIdx][0];
        stateValue[1] = pieces[unitIdx][1];
        stateValue[2] = 100;
        stateValue[3] = 2;
      } else if (pieces[unitIdx][4] == 3) {
        stateValue[0] = pieces[unitIdx][0];
        stateValue[1] = pieces[unitIdx][1];
        stateValue[2] = 100;
        stateValue[3] = 2;
      } else if (pieces[unitIdx][4] == 16 || pieces[unitIdx][4] == 17) {
        if (gameState == 5 && shownFrames == 0)
          shownFrames = 1; 
      }
      // tmpRow is 10 to the power of the landing cell's height, so code / tmpRow is its top code.
      // A top code of 2 starts sinking (state 17, with a 500 ms vibration when enabled), and a
      // cell code of 0 starts falling (state 16).
      int tmpRow = 1;
      for (int tmpCol = 0; tmpCol < cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10; tmpCol++)
        tmpRow *= 10; 
      if (cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] / tmpRow == 2 && pieces[unitIdx][4] != 17) {
        if (vibrationOn && this.display != null && this.hasVibrationOption)
          this.display.vibrate(500); 
        pieces[unitIdx][4] = 17;
        pieces[unitIdx][13] = 12;
        pieces[unitIdx][12] = 0;
        stateValue[0] = pieces[unitIdx][0];
        stateValue[1] = pieces[unitIdx][1];
        stateValue[2] = 200;
        stateValue[3] = 2;
      } else if (cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] == 0 && pieces[unitIdx][4] != 16) {
        pieces[unitIdx][4] = 16;
        this.counters[0] = pieces[unitIdx][0];
        this.counters[1] = pieces[unitIdx][1];
        this.counters[2] = pieces[unitIdx][3];
        this.counters[3] = pieces[unitIdx][2];
        this.counters[4] = 100;
        this.counters[5] = 0;
        pieces[unitIdx][12] = 0;
        pieces[unitIdx][13] = 12;
      } 
      // If the piece did not start clearing, sinking or falling, a top code of 3 starts a ride of
      // up to 100 counts. Otherwise it goes idle, and cleared is set only when it was walking.
      if (pieces[unitIdx][4] != 7 && pieces[unitIdx][4] != 16 && pieces[unitIdx][4] != 17) {
        if (cellCodes[pieces[unitIdx][0]][pieces[unitIdx][1]] / tmpRow == 3 && pieces[unitIdx][4] != 18) {
          pieces[unitIdx][4] = 18;
          pieces[unitIdx][12] = 0;
          pieces[unitIdx][13] = 100;
          playMusic("/water.mid");
        } else {
          if (pieces[unitIdx][4] == 1)
            this.cleared = true; 
          pieces[unitIdx][4] = 0;
          pieces[unitIdx][6] = 0;
          pieces[unitIdx][13] = 2;
          pieces[unitIdx][12] = 0;
        } 
      }
      // A piece in state 7 is removed only after its steps end.
      if (pieces[unitIdx][4] == 7)
        removePiece(unitIdx); 
    } 
  }

    // Rotate board 180 degrees (mirror). Recomputes all piece/lift coords and occupancy + tile codes.
    private void mirrorBoard() {
        if (guardKey2 != SplashCanvas.checksums[2]) return; // integrity check
        int i,j;
        // Turning the board twice returns the original board.
        boardFlipped = !boardFlipped;

        // temp keeps the old codes so each cell can be read after others have been written.
        // occupancy is emptied and rebuilt from the pieces below.
        int temp[][] = new int[14][14];
        int srcRow = 13;
        int srcCol = 13;
        for (i = 0; i <= 13; i++) {
            for (j = 0; j <= 13; j++) {
                temp[i][j] = cellCodes[i][j];
                occupancy[i][j] = 99;
            }
        }

        // Coordinates become 13 - x, so 0 maps to 13 and 13 to 0. Each mover's exit side is
        // turned in temp, at the cell that the copy below moves to its new position.
        for (i = 0; i < moverCount; i++) {
            movers[i][1] = 13 - movers[i][1];
            movers[i][2] = 13 - movers[i][2];
            // Mover codes ending in 6 or 7 gain 2 * [3], and those ending in 8 or 9 lose it, which
            // turns the exit side: 6 becomes 8, 7 becomes 9, and the reverse.
            if (movers[i][0] % 10 == 6 || movers[i][0] % 10 == 7) {
                temp[13 - movers[i][1]][13 - movers[i][2]] += 2 * movers[i][3];
            } else {
                if (movers[i][0] % 10 == 8 || movers[i][0] % 10 == 9) {
                    temp[13 - movers[i][1]][13 - movers[i][2]] -= 2 * movers[i][3];
                }
            }
        }
        
        for (i = 0; i <= 13; i++) {
            for (j = 0; j <= 13; j++) {
                int kindScale;
                int k;
                kindScale = 1;
                // Cell (i, j) takes the value from (13 - i, 13 - j): srcRow and srcCol count down
                // from 13 while i and j count up.
                cellCodes[i][j] = temp[srcRow][srcCol];
                k = cellCodes[i][j];

                // The last digit gives how many low digits follow the tile code, so kindScale
                // becomes 10 to that power; for 7612, kindScale is 100 and the code is 76.
                for (int idx = 0; idx < cellCodes[i][j] % 10; idx++) {
                    kindScale *= 10;
                }

                // Codes 76 and 78 swap, as do 77 and 79, and the low digits k % kindScale are kept,
                // so 7612 becomes 7812.
                if (cellCodes[i][j] / kindScale == 76) {
                    cellCodes[i][j] = 78 * kindScale + (k % kindScale);
                } else if (cellCodes[i][j] / kindScale == 77) {
                    cellCodes[i][j] = 79 * kindScale + (k % kindScale);
                } else if (cellCodes[i][j] / kindScale == 78) {
                    cellCodes[i][j] = 76 * kindScale + (k % kindScale);
                } else if (cellCodes[i][j] / kindScale == 79) {
                    cellCodes[i][j] = 77 * kindScale + (k % kindScale);
                }
                if (cellCodes[i][j] / kindScale == 14) {
                    cellCodes[i][j] = 16 * kindScale + (k % kindScale);
                } else if (cellCodes[i][j] / kindScale == 15) {
                    cellCodes[i][j] = 17 * kindScale + (k % kindScale);
                } else if (cellCodes[i][j] / kindScale == 16) {
                    cellCodes[i][j] = 14 * kindScale + (k % kindScale);
                } else if (cellCodes[i][j] / kindScale == 17) {
                    cellCodes[i][j] = 15 * kindScale + (k % kindScale);
                }
                srcCol--;
            }
            srcRow--;
            srcCol = 13;
        }
        // Pieces move to the mirrored cell and turn round: facing 0 becomes 2, 1 becomes 3, and
        // the reverse. If two pieces share a cell, occupancy keeps only the later index.
        for (i = 0; i < pieceCount; i++) {
            pieces[i][0] = 13 - pieces[i][0];
            pieces[i][1] = 13 - pieces[i][1];
            occupancy[pieces[i][0]][pieces[i][1]] = i;
            if (pieces[i][5] <= 1) {
                pieces[i][5] += 2;
            } else {
                pieces[i][5] -= 2;
            }
        }
        // Lift cells move with the board, keeping their ids and modes.
        for (i = 0; i < liftCount; i++) {
            lifts[i][2] = 13 - lifts[i][2];
            lifts[i][3] = 13 - lifts[i][3];
        }
        // The cellCounts cell is mirrored like the rest of the board.
        cellCounts[1] = 13 - cellCounts[1];
        cellCounts[2] = 13 - cellCounts[2];
        // The chest position is mirrored only on gameMode 2.
        if (gameMode == 2) {
            extraPositions[0] = 13 - extraPositions[0];
            extraPositions[1] = 13 - extraPositions[1];
        }

        // State 6 redraws the theme and then resumes play.
        gameState = 6;
    }

    // Draw the map image, the theme's colour bands and its decorations.
    private void drawTheme(Graphics g, int bgMode) {
        if (guardKey4 != SplashCanvas.checksums[4]) return; // integrity check
        int topColor = 0;
        int bottomColor = 0;
        // The map picture is drawn first. The bands and decorations below are drawn only when
        // isUnlocked returns true, which fails only on its guard check.
        g.drawImage(mapImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

        if (false == isUnlocked()) {
            return;
        }
        // themeIndex picks one of four themes; any other value leaves both band colours at 0,
        // black.
        switch (themeIndex) {
            case 0:
                topColor = 0x0092FF;
                bottomColor = 0x92DBFF;
                break;
            case 1:
                topColor = 0x00B6AA;
                bottomColor = 0xB6FFAA;
                break;
            case 2:
                topColor = 0xFF6DAA;
                bottomColor = 0xFFB6AA;
                break;
            case 3:
                topColor = 0x0000FF;
                bottomColor = 0x2492FF;
                break;
        }
        // Top and bottom bands around the 160-pixel-high map area.
        g.setColor(topColor);
        g.fillRect(0, 0, screenWidth, (screenHeight - 160) / 2);
        g.setColor(bottomColor);
        g.fillRect(0, (screenHeight - 160) / 2 + 160, screenWidth, (screenHeight - 160) / 2);

        // bgMode 0 tiles the theme strip along a row 80 pixels above the centre; bgMode 1 and 2
        // fill the screen with another pattern instead.
        logoImage = backImages[0 + themeIndex];
        switch (bgMode) {
            case 0:
                switch (themeIndex) {
                    case 0:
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

                // One copy every 22 pixels, plus one; a 176-pixel screen takes 9.
                for (int i = 0; i < screenWidth / 22 + 1; i++) {
                    g.drawImage(logoImage, (22 * i), centerY - 80, Graphics.TOP | Graphics.LEFT);
                }

                // Theme decorations placed around the map.
                switch (themeIndex) {
                    case 0:
                        g.drawImage(effectImages[0], centerX - 64, 0, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(effectImages[0], centerX + 64, 0, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawImage(effectImages[0], centerX - 112, centerY - 118, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0], centerX - 96, centerY - 40, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0], centerX + 68, centerY - 96, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0], centerX + 50, centerY + 61, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1], centerX - 70, centerY - 83, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1], centerX + 92, centerY - 61, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1], centerX - 92, centerY + 50, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1], centerX + 37, centerY + 19, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1], centerX + 117, centerY + 35, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 2:
                        g.drawImage(effectImages[0],centerX - 127, centerY - 104, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX - 131, centerY - 18, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX + 56, centerY - 68, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX + 110, centerY - 94, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1],centerX - 104, centerY - 103, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1],centerX - 45, centerY - 68, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1],centerX + 38, centerY - 90, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1],centerX + 94, centerY - 54, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 3:
                        g.drawImage(effectImages[0],centerX - 150, centerY - 91, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX - 95, centerY - 58, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX - 48, centerY - 130, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX + 37, centerY - 88, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX + 50, centerY - 145, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[0],centerX + 100, centerY - 110, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[1],centerX - 48, centerY - 94, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX - 133, centerY - 129, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX - 105, centerY - 103, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX - 81, centerY - 113, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX - 35, centerY - 57, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX + 1, centerY - 103, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX + 30, centerY - 132, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX + 54, centerY - 109, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX + 108, centerY - 59, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX + 146, centerY - 82, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(effectImages[2],centerX + 155, centerY - 111, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                }
                break;
            case 1:
            case 2:
                // Tile the whole screen with the editor pattern.
                 Image titleBanner = null;
                // The pattern is loaded on every call, and if loading fails nothing is drawn.
                try { titleBanner = Image.createImage("/edit16.png"); } catch (Exception bex) {titleBanner = null;}
                if (titleBanner == null) break;
                // 48-pixel tiles, with one extra column and row to cover the remainder.
                int columns = screenWidth / 48 + 1;
                for (int col = 0; col < columns; col++) {
                    for (int row = 0; row < screenHeight / 48 + 1; row++) {
                   g.drawImage(titleBanner, (48 * col), (48 * row), Graphics.TOP | Graphics.LEFT);}
                }
                break;
        }
    }

    // Main board + tile + mover render. Scans tile codes for movers, lifts and the cursor start.
    private void drawGameBoard(Graphics g) {
    	if (clearGuard != SplashCanvas.checksums[6]) return;
        int topColor = 0;
        int bottomColor = 0;
        int cellX = 0;
        // Both counters restart at 0 so the mover and lift lists are rebuilt from the tile codes
        // on every draw; moverCount and liftCount follow them.
        moversFound = 0;
        liftsFound = 0;
        // Light blue base first, then the theme bands in mode 0, then the prepared backBuffer
        // centred on top.
        g.setColor(0, 182, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundMode == 0) {
            switch (themeIndex) {
                case 0:
                    topColor = 0x0092FF;
                    bottomColor = 0x92DBFF;
                    break;
                case 1:
                    topColor = 0x00B6AA;
                    bottomColor = 0xB6FFAA;
                    break;
                case 2:
                    topColor = 0xFF6DAA;
                    bottomColor = 0xFFB6AA;
                    break;
                case 3:
                    topColor = 0x0000FF;
                    bottomColor = 0x2492FF;
                    break;
            }
            g.setColor(topColor);
            g.fillRect(0, 0, screenWidth, (screenHeight - 160) / 2);
            g.setColor(bottomColor);
            g.fillRect(0, (screenHeight - 160) / 2 + 160, screenWidth, (screenHeight - 160) / 2);
        }
        g.drawImage(backBuffer, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

        if ( 0 == backgroundMode) {
            // Rows rise while columns fall, so row - col grows: cells nearer the top of the screen
            // are drawn first and lower ones overlap them. Only rows and columns 1 to 12 are
            // drawn.
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    cellTypes[row][col] = 0;
                    // Each step in row + col moves 10 pixels right, each step in row - col 5 pixels
                    // down.
                    cellX = centerX - 130 + (row + col) * 10;
                    int cellY = centerY + 20 + (row - col) * 5;
                    // Empty cells (code 0) are skipped, so they do not widen the extents.
                    if (cellCodes[row][col] != 0) {

                        if (row + col < minDiagonal) {
                            minDiagonal = row + col;
                        }
                        if (row + col > maxDiagonal) {
                            maxDiagonal = row + col;
                        }

                        if (row + col > maxRowCol) {
                            maxRowCol = row + col;
                        }
                        if (row + col < minRowCol) {
                            minRowCol = row + col;
                            // frontRow only grows during a level, and frontHeight follows the cell
                            // that raised it.
                            if (row > frontRow) {
                                frontRow = row;
                                frontHeight = cellCodes[row][col] % 10 - 1;
                            }
                        }

                        int i = 1;
                        int k = cellCodes[row][col] % 10;

                        // i ends at 10 to the power k, and the prefix cellCodes / i is examined
                        // only on the last pass; k = 0 leaves the cell undecoded.
                        for (int l = 0; l < k; l++) {
                            i *= 10;
                            if (l == k - 1) {
                                if (cellCodes[row][col] / i / 100 == 6) {// mover path
                                    movers[moversFound][0] = cellCodes[row][col] / i;
                                    movers[moversFound][1] = row;
                                    movers[moversFound][2] = col;
                                    movers[moversFound][3] = i;
                                    moversFound++;
                                    moverCount = moversFound;
                                } else if (cellCodes[row][col] / i / 100 == 8) {// lift
                                    int o = cellCodes[row][col] / i;
                                    lifts[liftsFound][0] = (o % 100 / 10) / 2;
                                    lifts[liftsFound][1] = (o % 100 / 10) % 2;
                                    lifts[liftsFound][2] = row;
                                    lifts[liftsFound][3] = col;
                                    lifts[liftsFound][4] = o % 10;
                                    liftsFound++;
                                    liftCount = liftsFound;
                                    // The prefix becomes 9 so that later draws do not register the
                                    // same lift again.
                                    cellCodes[row][col] = 9 * i + cellCodes[row][col] % i;

                                } else if (cellCodes[row][col] / i == 6) {
                                	// Prefixes 6 and 0 outside gameMode 0 drop the prefix and
                                	// decrement: 612 becomes 11, which then has one low digit.
                                	if(gameMode !=0)
                                   cellCodes[row][col] = cellCodes[row][col] % i - 1;
                                } else if (cellCodes[row][col] / i == 0) {
                                	if(gameMode !=0 )
                                   cellCodes[row][col] = cellCodes[row][col] % i - 1;
                                } else if (cellCodes[row][col] / i == 5) {
                                    cursorRow = (short) row;
                                    cursorCol = (short) col;
                                }
                            }
                        }

                        // For a height-1 cell the whole code above the ones digit is its type;
                        // taller cells use only the tens digit, the bottom level.
                        if (k == 1) {
                            bonusPoints = cellCodes[row][col] / 10;
                        } else {
                            bonusPoints = cellCodes[row][col] / 10 % 10;
                        }
                        // Taken after the rewrites above, so lift cells show their prefix-9 form.
                        cellTypes[row][col] = cellCodes[row][col] / 10;

                        // Only the bottom level is drawn here; paintGame draws the levels above
                        // it.
                        pickTileFrame(row, col, 1);
                        g.drawImage(tileImages[tileIndex], cellX + offsetX, cellY + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }

    // Main menu/help/level select/settings panels.
    private void drawScreen(Graphics g) {
        if (guardKey2 != SplashCanvas.checksums[2]) return;

        // White fill, then the red menu background, then the screen for the current menuState.
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(g);

        if (menuState == 0) {
            int btnCount;
            int totalH, startY;

            // Four buttons without audio options, five with them.
            btnCount = (featureCount <= 0) ? 4 : 5;
            totalH = (menuTileHeight + menuRowGap) * btnCount;
            // With menuTileHeight 20, menuRowGap 4 and five rows, totalH is 120, so a 208-pixel
            // screen starts at 44.
            startY = (screenHeight - totalH) / 2;

            int m1 = 0;
            while (m1 < btnCount) {
                drawMenuRow(g, startY + m1 * (menuTileHeight + menuRowGap), false);
                m1++;
            }

            // The selected button is drawn again over the plain one, in its highlighted pieces.
            drawMenuRow(g, flags[0] * (menuTileHeight + menuRowGap) + startY, true);

            String[] labels;
            if (featureCount <= 0) {
                labels = new String[]{"Puzzle Adventure", "How to Play", "About", "Quit"};
            } else {
                labels = new String[]{"Puzzle Adventure", "How to Play", "Options", "About", "Quit"};
            }

            // Vertical pad that centres a line of text inside a button.
            int textOffY = (menuTileHeight - font.lineHeight) / 2;
            int j = 0;
            while (j < labels.length) {
                font.drawCentered(g, labels[j], centerX, j * (menuTileHeight + menuRowGap) + textOffY + startY, 0);
                j++;
            }

            // The exit question replaces the corner image while dialogState is 33.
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
            // Two buttons below the border image, centred as one block. flags[3] selects New (0)
            // or Continue (1).
            int btnCount = 2;
            int totalH = borderImage.getHeight() + 16 + (menuTileHeight + menuRowGap) * btnCount;
            int startY = (screenHeight - totalH) / 2;

            g.drawImage(borderImage, centerX, startY, Graphics.TOP | Graphics.HCENTER);
            startY += borderImage.getHeight();

            int m1 = 0;
            while (m1 < btnCount) {
                drawMenuRow(g, startY + m1 * (menuTileHeight + menuRowGap), false);
                m1++;
            }

            drawMenuRow(g, flags[3] * (menuTileHeight + menuRowGap) + startY, true);

            int textOffY = (menuTileHeight - font.lineHeight) / 2;
            // The y expression simplifies to startY + textOffY, the first button's text line.
            font.drawCentered(g, "New", centerX, startY - (startY - (textOffY + startY)), 0);
            font.drawCentered(g, "Continue", centerX, (menuTileHeight + menuRowGap) + textOffY + startY, 0);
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

            // textL starts the labels left of the panel centre by the width of "Sound". Rows are
            // 20 pixels apart and start a third of the way down with two options, or halfway with
            // one.
            int textL = textX + panelWidth / 2 - font.measureWidth("Sound");
            int optY = textY + ((featureCount == 2) ? panelHeight / 3 : panelHeight / 2);

            switch (featureCount) {
                case 0:
                    String none = "No options available";
                    int noneX = textX + (panelWidth - font.measureWidth(none)) / 2;
                    font.layoutText(g, none, noneX, optY, 0);
                    break;
                case 1:
                case 2:
                    // The cursor sits to the left of the labels on row flags[1].
                    g.drawImage(optionsImage, textL - optionsImage.getWidth() - 2,
                            optY + flags[1] * 20, 0);

                    int item = 0;
                    while (item < featureCount) {
                        font.drawText(g, features.elementAt(item).toString(), textL, optY + item * 20, 0);
                        item++;
                    }

                    if (hasSoundOption) {
                        if (true == soundOn) {
                            font.drawText(g, "ON", textL + 60, optY, 0);
                        } else {
                            font.drawText(g, "OFF", textL + 60, optY, 0);
                        }
                    }
                    // The vibration value goes on the last row, so when vibration is the only
                    // option it shares row 0.
                    if (hasVibrationOption) {
                        if (vibrationOn) {
                            font.drawText(g, "ON", textL + 60, optY + (featureCount - 1) * 20, 0);
                        } else {
                            font.drawText(g, "OFF", textL + 60, optY + (featureCount - 1) * 20, 0);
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
        // A row is menuTileCount pieces menuTileWidth apart, less one menuLeftover once more than
        // three pieces are drawn; a count of 1 draws only the left piece.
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
            x += menuTileWidth;
            // The piece after the third one is pulled back once so the row fits.
            if (i == 2 && singleTile) {
                x -= menuLeftover;
                singleTile = false;
            }
        }
    }

    // Consistent dialog panel frame.
    private static void drawPanel(Graphics g, int cx, int cy, int w, int h) {
       // Panel centred on (cx, cy): two offset dark outlines that round the corners, an orange
       // frame and a yellow frame, then a pale fill inset by 3. A width of 80 spans cx - 40 to cx
       // + 39.
       if (guardKey2 != SplashCanvas.checksums[2]) return;
        int hw = w >> 1;
        int hh = h >> 1;

        g.setColor(0xB56D01);
        g.drawRect(cx - hw + 1, cy - hh, w - 3, h - 1);
        g.drawRect(cx - hw, cy - hh + 1, w - 1, h - 3);

        g.setColor(0xFFB600);
        g.drawRect(cx - hw + 1, cy - hh + 1, w - 3, h - 3);

        g.setColor(0xD9B700);
        g.drawRect(cx - hw + 2, cy - hh + 2, w - 5, h - 5);

        g.setColor(0xFFFFA9);
        g.fillRect(cx - hw + 3, cy - hh + 3, w - 6, h - 6);
    }

    // Restart prompt screen.
    private void drawRestartPrompt(Graphics g) {
    	if (guardKey3 != SplashCanvas.checksums[3]) return; // integrity check
        drawBackground(g);
        drawPanel(g, centerX, centerY, panelWidth, panelHeight);

        String prompt = "Would you like to|start a new game?|If so, your saved|game will be|automatically|deleted.";
        font.layoutText(g, prompt, textX + 16, 10, 0);

        // The answer line sits font.lineHeight + 5 pixels above textY + panelHeight, the panel's
        // bottom.
        font.drawText(g, "1. Yes  2. No",
                textX + 16, textY + panelHeight - font.lineHeight - 5, 0);
    }

    /**
     * helpPage picks help page 0 to 12. Pages 1 to 4 and 5 to 7 index their arrays with
     * helpPage-1 and helpPage-5. Any other value draws only the frame and footer.
     */
    private void paintHelp(Graphics graphics) {
        if (guardKey7 != SplashCanvas.checksums[7]) {
            return;
        }
        int[] offsets = { 0, 1, 1, 2, 2, 3, 3, 2, 2, 1 };
        drawBackground(graphics);
        drawPanel(graphics, centerX, centerY, panelWidth, panelHeight);
        // Pages 0 to 7 carry the "Basics" title and pages 8 to 12 the "Items" title.
        switch (helpPage) {
            case 0: {
                font.drawCentered(graphics, "Basics", centerX, textY + 8, 0);
                font.layoutText(graphics, "1, 3, 7, 9 Move girl|5 Action button / |Use item", textX + 16, 35, 0);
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
                // helpPage 1 shows the first string of the array and 4 shows the last.
                font.layoutText(graphics, lines[helpPage - 1], textX + 10, 30, 0);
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
                font.layoutText(graphics, lines[helpPage - 5], textX + 10, 30, 0);
                break;
            }
            case 8: {
                int index = 0;
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                int[] rows = font.layoutText(graphics, "Switch-|Activates lift||Lift-Raises|Character", textX
                        + 4 + 25, 80, 0);
                // Icons are aligned to the first text row returned by layoutText. The second icon
                // sits 40 px below it, beside the "Lift" text.
                graphics.drawImage(iconImages[5], textX + 4 + 1, rows[0], 0);
                graphics.drawImage(iconImages[6], textX + 4 + 1, rows[0] + 40, 0);
                break;
            }
            case 9: {
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                int[] rows2 = font.layoutText(graphics, "Crate-Slider|can push to|create stairs, |fill in water, etc.",
                        textX + 5 + 23, 40, 0);
                graphics.drawImage(iconImages[4], textX + 5, rows2[0], 0);
                break;
            }
            case 10: {
                font.drawCentered(graphics, "Items", centerX, textY + 8, 0);
                final int[] rows3 = font.layoutText(graphics, "Stairs-Allows|non-jumpers|to go up|one level", textX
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
                final int[] rows4 = font.layoutText(graphics, "Warp-Transports|characters|to same|colored warp", textX
                        + 5 + 21, 40, 0);
                graphics.drawImage(iconImages[7], textX + 5, rows4[0], 0);
                break;
            }
        }
        if (this.exitCount > 1000) {
            this.exitCount = 0;
        }
        this.exitCount++;
        // Paging hint placed near the bottom of the panel, one line height plus the font spacing
        // above its edge.
        this.font.drawCentered(graphics, "<< >>", this.centerX, this.textY + this.panelHeight
                - this.font.lineHeight - this.font.spacing, 0);
        graphics.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
    }

    private void paintMenu(Graphics graphics) {
        if (guardKey7 != SplashCanvas.checksums[7]) {
            return;
        }
        int index = 0;
        // Total height of the four menu rows. top centres that block vertically. For example,
        // menuTileHeight=20, menuRowGap=4 and screenHeight=208 give step=96 and top=56.
        int step = (menuTileHeight + menuRowGap) * 4;
        int top = (screenHeight - step) / 2;
        drawBackground(graphics);
        // With showMenu set and no page open, the four entries are listed. Once an entry is
        // opened, inputLocked switches to its page.
        if (showMenu && !inputLocked) {
            for (int i = 0; i < 4; i++) {
                drawMenuRow(graphics, (menuTileHeight + menuRowGap) * i + top, false);
            }
            drawMenuRow(graphics, (menuTileHeight + menuRowGap) * creditPage + top, true);
            // Vertical padding that centres one text line inside a row of height menuTileHeight.
            int pad = (menuTileHeight - font.lineHeight) / 2;
            font.drawCentered(graphics, "Example Org TeamUp", centerX,
                    (menuTileHeight + menuRowGap) * 0 + top + pad, 0);
            font.drawCentered(graphics, "Acme Studio", centerX,
                    (menuTileHeight + menuRowGap) * 1 + top + pad, 0);
            font.drawCentered(graphics, "Example Org", centerX,
                    (menuTileHeight + menuRowGap) * 2 + top + pad, 0);
            font.drawCentered(graphics, "Demo Carrier", centerX,
                    (menuTileHeight + menuRowGap) * 3 + top + pad, 0);
        } else if (inputLocked) {
            // Each entry has two halves, picked by choiceIndex.
            drawPanel(graphics, centerX, centerY, panelWidth, panelHeight);
            switch (creditPage) {
                case 0:
                    if (choiceIndex == 0) {
                        int[] rows = font.layoutText(graphics, versionText + "|(C)2007 Acme Studio|All Rights Reserved|Support:",
                                this.textX + 4, this.textY + 30 - 10 * choiceIndex + 5, 0);
                        // The strip image is centred horizontally, and the clip shows an 11-pixel
                        // band starting at the second text row. Each page shifts the image up by
                        // 11, 22, 33 or 44 pixels, so a different band shows.
                        final int width = logoImages[4].getWidth();
                        int abs = Math.abs((screenWidth >> 1) - (width >> 1));
                        graphics.setClip(abs, rows[1], width, 11);
                        graphics.drawImage(logoImages[4], abs, rows[1] - 11, 0);
                        break;
                    }
                    font.layoutText(graphics,
                            "Distributed By:|Demo Carrier |Developed By:|Sample Labs|Based on the PC|version by Example Org|& Northwind Works",
                            textX + 4, textY + 30 - 10 * choiceIndex + 5, 0);
                    break;
                case 1:
                    if (choiceIndex == 0) {
                        font.layoutText(graphics, "Acme Studio is a |developer and|publisher of mobile|games",
                                textX + 8, textY + 35 + 0, 0);
                        break;
                    }

                    int[] rows4 = font.layoutText(graphics, "located in Anytown,|USA. See more at:",
                            textX + 8, textY + 35 + 0, 0);
                    int width4 = logoImages[4].getWidth();
                    int abs4 = Math.abs((screenWidth >> 1) - (width4 >> 1));
                    graphics.setClip(abs4, rows4[1], 167, 11);
                    graphics.drawImage(logoImages[4], abs4, rows4[1] - 22, 0);
                    break;

                case 2:
                    if (choiceIndex == 0) {
                        font.layoutText(graphics, "Example Org|is a national|non-profit youth|organization|dedicated to",
                                textX + 12, textY + 30 + 0, 0);
                        break;
                    }
                    int[] rows3 = font.layoutText(graphics,
                            "inspiring all girls to|be strong, smart, |and bold. |Visit us at:",
                            textX + 12, textY + 30 + 0, 0);
                    int width3 = logoImages[4].getWidth();
                    int abs3 = Math.abs((screenWidth >> 1) - (width3 >> 1)) - 6;
                    graphics.setClip(abs3, rows3[1], width3, 11);
                    graphics.drawImage(logoImages[4], abs3, rows3[1] - 33, 0);
                    break;

                case 3:
                    if (choiceIndex == 0) {
                        font.layoutText(graphics,
                                "Demo Carrier is the|largest mobile |operator in South|Korea  and a master ",
                                textX + 8, textY + 30 + 0, 0);
                        break;
                    }

                    int[] rows2 = font.layoutText(graphics,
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
        // The clip is reset so that later drawing is not cut to the band.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
    }

    /**
     * pickedLevel 0 to 3 shows "Tutorial N". Higher values show pickedLevel-3, so 4 displays as
     * level 1.
     */
    private void paintLevelSelect(Graphics graphics) {
        if (guardKey7 != SplashCanvas.checksums[7]) {
            return;
        }
        String prefix = "";
        int index = 0;
        // The level row sits one line below the centre, under the heading one line above it.
        int rowY = centerY + font.lineHeight;
        drawBackground(graphics);
        graphics.setColor(0, 0, 0);
        drawPanel(graphics, centerX, centerY, panelWidth, panelHeight);
        font.drawCentered(graphics, "Continue from level", centerX, centerY - font.lineHeight, 0);
        short level;
        // The tutorial label is wider, so its arrows sit 20 pixels further out on each side. The
        // arrow for the last direction is drawn a second time while arrowDirection is set.
        if ((level = pickedLevel) < 4) {
            String labelA = prefix + "Tutorial ";
            font.drawText(graphics, "<", centerX - 50, rowY, 0);
            font.drawText(graphics, ">", centerX + 40, rowY, 0);
            if (arrowDirection == 1) {
                font.drawText(graphics, "<", centerX - 50, rowY, 0);
            } else if (arrowDirection == 2) {
                font.drawText(graphics, ">", centerX + 40, rowY, 0);
            }
            String labelB = labelA + level;
            font.drawCentered(graphics, labelB, centerX, rowY, 0);
        } else {
            font.drawText(graphics, "<", centerX - 30, rowY, 0);
            font.drawText(graphics, ">", centerX + 20, rowY, 0);
            if (arrowDirection == 1) {
                font.drawText(graphics, "<", centerX - 30, rowY, 0);
            } else if (arrowDirection == 2) {
                font.drawText(graphics, ">", centerX + 20, rowY, 0);
            }
            String labelC = prefix + (level - 3);
            font.drawCentered(graphics, labelC, centerX, rowY, 0);
        }
        font.drawCentered(graphics, "OK", centerX, centerY + (panelHeight >> 1) - font.lineHeight - menuRowGap,
                0);
        graphics.drawImage(cornerImage, screenWidth - 11, screenHeight - 11, 0);
    }

    private void paintTutorialText(Graphics graphics) {
        if (guardKey0 != SplashCanvas.checksums[0]) {
            return;
        }
        // Six slots cover level 3's six pages; levels 1 and 2 fill five.
        final String[] lines = new String[(6)];
        // Drawn 34 pixels below the centre and 50 pixels high, over the board.
        drawPanel(graphics, screenWidth / 2, centerY + 34, panelWidth, 50);
        switch (levelNum) {
            case 1:
                lines[0] = "This is a Jumper|she can jump up|one level.";
                lines[1] = "Move the jumper in|different directions|by pressing";
                lines[2] = "1, 3, 7, 9 Press 5 to|perform an action";
                lines[3] = "for the jumper the|action is to jump.";
                lines[4] = "Complete the|level by leading her|to the exit cloud.";
                // Some pages start 5 pixels lower, and level 3's text also starts 5 pixels further
                // left.
                if (tutorialPage == 2 || tutorialPage == 3) {
                	font.drawText(graphics, lines[tutorialPage], textX + 20 - 10, centerY + 15 + 5, 0);
                } else {
                	font.drawText(graphics, lines[tutorialPage], textX + 20 - 10, centerY + 15, 0);
                }
                break;
            case 2:
                lines[0] = "This is a slider.|She can slide boxes|to make bridges";
                lines[1] = "and stairs. She can|push boxes even if|there are";
                lines[2] = "objects on them.|Stand next to|a box";
                lines[3] = "and press 5 to|push it. Complete|the level";
                lines[4] = "by leading both girls|to the exit cloud.";
                if (tutorialPage == 4) {
                    font.drawText(graphics, lines[tutorialPage], textX + 20 - 10, centerY + 15 + 5, 0);
                } else {
                    font.drawText(graphics, lines[tutorialPage], textX + 20 - 10, centerY + 15, 0);
                }
                break;
            case 3:
                lines[0] = "This is a Thrower.|She can toss other|girls on top of";
                lines[1] = "objects four spaces |in front of them. Sta-|nd next to a girl and";
                lines[2] = "press 5 to toss her|forward. The landing|spot will be marked";
                lines[3] = "by a yellow square.|Make sure you don't|throw her off";
                lines[4] = "the board or into the|water! Complete the|level by leading";
                lines[5] = "all girls to the exit|cloud.";
                if (tutorialPage == 5) {
                    font.drawText(graphics, lines[tutorialPage], textX + 20 - 15, centerY + 15 + 5, 0);
                } else {
                    font.drawText(graphics, lines[tutorialPage], textX + 20 - 15, centerY + 15, 0);
                }
                break;
        }
    }

    /**
     * Pages the tutorial dialog, and only while tutorialOpen is set. The key codes are matched as
     * the raw values passed in.
     */
    private void handleTutorialInput(int key) {
        if (guardKey3 != SplashCanvas.checksums[3]) {
            return;
        }
        if (tutorialOpen) {
            switch (key) {
                // Soft keys close the tutorial. '2' and '5' page backwards and forwards with
                // wrap-around, and '8' pages forward and closes after the last page.
                case -8:
                case -7:
                    tutorialOpen = false;
                    break;
                case 2:
                    tutorialPage--;
                    if (tutorialPage < 0) {
                        tutorialPage = (short) (tutorialPages - 1);
                    }
                    break;
                case 5:
                    tutorialPage++;
                    if (tutorialPage >= tutorialPages) {
                        tutorialPage = 0;
                    }
                    break;
                case 8:
                    tutorialPage++;
                    if (tutorialPage >= tutorialPages) {
                        tutorialOpen = false;
                        return;
                    }
                    break;
            }
        }
    }

    private void drawColumn(Graphics graphics, int tileType, int gridX, int gridY) {
        if (guardKey2 != SplashCanvas.checksums[2]) {
            return;
        }
        // The glyph row starts 30 pixels left of the cell's tile centre and 35 pixels above it,
        // and py then adds 9 more pixels of lift for each level of height plus one.
        int x = centerX - 130 + (gridX + gridY) * 10 - 30;
        int y = centerY + 30 + (gridX - gridY) * 5 - 45;
        int height = cellCodes[gridX][gridY] % 10;
        int offsetX = 0;
        // Walks 10 entries of the symbol row, so each row needs at least 10. A nonzero value v
        // draws symbolImages[v-1], so values must be 1..20.
        for (int k = 0; k < 10; k++) {
            if (ConstantTables.symbolRows[tileType - 1][k] != 0) {
                // Kind 6 anchors glyphs at their centre and other kinds at their top-left; both
                // keep x between 5 and screenWidth - 70.
                if (tileType == 6) {
                    if (x < 5) {
                        x = 5;
                    } else if (x > screenWidth - 70) {
                        x = screenWidth - 70;
                    }
                    // Even and odd slots take opposite one-pixel offsets that swap with each frame
                    // of the effect, so the row ripples. y is held at 13 or 14 so it does not rise
                    // off the top.
                    if (k % 2 == 0) {
                        int py;
                        if ((py = y - (1 - animPhases[1] % 2) - 9 * (height + 1)) < 14) {
                            py = 13;
                        }
                        graphics.drawImage(symbolImages[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
                                py, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        int py;
                        if ((py = y - animPhases[1] % 2 - 9 * (height + 1)) < 14) {
                            py = 14;
                        }
                        graphics.drawImage(symbolImages[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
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
                        graphics.drawImage(symbolImages[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
                                py, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int py;
                        if ((py = y - animPhases[1] % 2 - 9 * (height + 1)) < 14) {
                            py = 14;
                        }
                        graphics.drawImage(symbolImages[ConstantTables.symbolRows[tileType - 1][k] - 1], x + offsetX,
                                py, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            // Advances by the width of the glyph just handled. A blank (0) takes 4 px. The other
            // values have fixed widths of 3, 6, 7, 8 or 9 px. Keep these in step with the images
            // in symbolImages.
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

	private void drawUnit(Graphics graphics, int unit) {
		if (guardKey0 != SplashCanvas.checksums[0]) {
			return;
		}
		// Same isometric placement as the tiles: each step in row + col is 10 pixels across and
		// each step in row - col is 5 pixels down.
		this.stageTimes[unit] = this.centerX - 130
				+ ((this.pieces[unit][0] + this.pieces[unit][1]) * 10);
		this.stageScores[unit] = this.centerY + 20
				+ ((this.pieces[unit][0] - this.pieces[unit][1]) * 5);

		// Sprites are lifted 9 pixels for each level above the first.
		if (this.pieces[unit][3] < 1) {
			this.pieces[unit][3] = 1;
		}

		// Walking: on count 1 the sprite sits half a cell along, 5 pixels right for facings 0 and
		// 2 and left for 1 and 3, and its frame alternates with the cell's parity. Otherwise it
		// stands with a 3-pixel lift.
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
				// Throwing shows frame 7 on count 0 and frame 8 after that.
				if (this.pieces[unit][4] == 2) {
					if (this.pieces[unit][12] == 0) {
						this.pieces[unit][6] = 7;
					} else {
						this.pieces[unit][6] = 8;
					}
				} else {
					int startY;
					// Thrown piece: counts 1, 2 and 3 lift the sprite 18, 25 and 15 pixels above
					// its standing offset, plus 9 for each level of the landing cell above 1,
					// which draws an arc.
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
						// Pulling uses the same frames as throwing.
						if (this.pieces[unit][12] == 0) {
							this.pieces[unit][6] = 7;
						} else {
							this.pieces[unit][6] = 8;
						}
					} else if (this.pieces[unit][4] == 8) {
						// Being pulled: frame 5 on count 1, then frame 6 raised 15 pixels.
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
						// Jumping: on count 1 frame 6 is shown, raised 20 pixels for facings 1 and
						// 2 and 15 pixels for 0 and 3.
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
						// Clearing: counts 1 and 3 raise the sprite 15 pixels, counts 5 and 6 lift
						// it 45 and then 65 pixels, and the other counts show frame 0.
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
							this.pieces[unit][8] = -45 - (20 * (this.pieces[unit][12] - 5))
									- (9 * (this.pieces[unit][3] - 1));
						}
					} else if (this.pieces[unit][4] == 9) {
						this.pieces[unit][6] = 3;
					} else if ((this.pieces[unit][4] == 15) || (this.pieces[unit][4] == 21)
							|| (this.pieces[unit][4] == 22) || (this.pieces[unit][4] == 23)) {
						// The switch action and states 21 to 23 show frame 9.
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
				// Stair states 12 and 13 alternate frames 2 and 1 with the count's parity, with a
				// small offset for each facing.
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
			// Stair states 10 and 11 alternate frames 1 and 2, the opposite order to states 12 and
			// 13.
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
			// restored on step 2; otherwise it happens on step stairRun*2.
			if ((this.pieces[unit][4] == 11) && (stairRun == 0)) {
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
					&& (this.pieces[unit][12] == stairRun * 2)) {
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

		// On a cell of type 3 the sprite bobs one pixel with frameCounter.
		if (this.cellTypes[this.pieces[unit][0]][this.pieces[unit][1]] == 3) {
			int spriteX = this.stageTimes[unit]
					- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][0]
					+ this.offsetX + this.pieces[unit][7];
			int spriteY = this.stageScores[unit]
					- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][1]
					+ this.pieces[unit][8] + (this.frameCounter % 2)
					+ this.offsetY;

			// Facings 0 and 1 use the normal sheet, and 2 and 3 the mirrored one.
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

		// The selected piece gets the marker 5 pixels right of and 13 pixels above its sprite
		// corner, bobbing one pixel; a falling piece gets none.
		if ((unit == this.currentUnit) && (this.pieces[unit][4] != 16)) {
			graphics.drawImage(this.arrowImages[0],
					this.stageTimes[unit]
							- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][0]
							+ this.offsetX + this.pieces[unit][7]
							+ 5,
					this.stageScores[unit]
							- ConstantTables.gridTable[this.pieces[unit][2]][this.pieces[unit][5]][this.pieces[unit][6]][1]
							+ this.pieces[unit][8] - 13 - (this.frameCounter % 2) + this.offsetY, 20); // 0x14
		}
	}

	private void drawUnitSprite(Graphics graphics, int x, int y, int unit,
			boolean flip) {
		if (guardKey5 != SplashCanvas.checksums[5]) {
			return;
		}

		// Each type has its own frame size. The sheet is drawn offset so that only the wanted
		// frame falls inside the clip at (x, y).
		int spriteType = this.pieces[unit][2];
		int srcX;
		int srcY;

		switch (spriteType) {
		case 0:
			// For type 0, frame 2 and facing 1 read the frame at (46, 26) by drawing the sheet at
			// (x - 46, y - 26).
			srcX = 23 * this.pieces[unit][6];
			srcY = 26 * this.pieces[unit][5];
			graphics.setClip(x, y, 23, 26);
			if (flip) {
				// The mirrored sheet stores its rows in reverse, so facing 3 reads row 0.
				int facingY = 26 * (3 - this.pieces[unit][5]);
				graphics.drawImage(this.flippedCharImages[0], x - srcX, y - facingY,
						0);
			} else {
				graphics.drawImage(this.charImages[0], x - srcX, y - srcY, 0);
			}

			// The clip is restored to the full screen after each piece.
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		case 1:
			srcX = 22 * this.pieces[unit][6];
			srcY = 27 * this.pieces[unit][5];
			graphics.setClip(x, y, 22, 27);
			if (flip) {
				int facingY = 27 * (3 - this.pieces[unit][5]);
				graphics.drawImage(this.flippedCharImages[1], x - srcX, y - facingY,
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
				int facingY = 28 * (3 - this.pieces[unit][5]);
				graphics.drawImage(this.flippedCharImages[2], x - srcX, y - facingY,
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

		// For example, level 15 shows 12, drawn as the digit images 1 and 2.
		if (this.levelNum >= 4) {
			this.levelTimer = (short) (this.levelNum - 3);
		} else {
			this.levelTimer = this.levelNum;
		}

		// The level panel, the time values and the selected piece's name appear only in normal
		// play.
		if (this.gameMode == 0) {
			graphics.drawImage(this.hudImages[0], 17, 1, Graphics.TOP | Graphics.HCENTER);

			graphics.drawImage(this.hudImages[4], 15 - 5, 17 - 10, Graphics.TOP | Graphics.HCENTER); // HUD num label

			graphics.drawImage(this.spriteImages[this.levelTimer / 10], 18, 6, Graphics.TOP | Graphics.HCENTER);

			graphics.drawImage(this.spriteImages[this.levelTimer % 10], 24, 6, Graphics.TOP | Graphics.HCENTER);

			timeLeft = timeLimit - timeUsed;
			minutes = this.timeLeft / 60;

			graphics.drawImage(this.nameImages[3], this.screenWidth - 40, 4, Graphics.TOP | Graphics.HCENTER);

			graphics.drawImage(this.nameImages[this.pieces[this.currentUnit][2]], this.screenWidth - 40, 9, Graphics.TOP | Graphics.HCENTER);
		}

		// animPhases[1] counts 1 to 6 here, and the effect is cleared after the sixth frame.
		if (this.animPhases[0] != 0) {
			this.animPhases[1]++;

			drawColumn(graphics, this.animPhases[0], this.animPhases[2], this.animPhases[3]);

			if (this.animPhases[1] > 5) {
				this.animPhases[0] = 0;
				this.animPhases[1] = 0;
			}

		}

		// The three bottom labels show during play, the pause menu and both stage animations.
		if ((gameState == 5) || (gameState == 15)
				|| (gameState == 26) || (gameState == 27)) {

			graphics.drawImage(this.logoImages[0],
					(this.screenWidth / 4) - 28 + 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

			graphics.drawImage(this.logoImages[1],
					this.centerX - 23 + 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(this.logoImages[2],
					(3 * (this.screenWidth / 4)) - 20 + 1, this.screenHeight - 1,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		// Board width in pixels. For example, maxDiagonal 20 and minDiagonal 4 give 180.
		this.boardWidth = (short) (((this.maxDiagonal - this.minDiagonal) + 2) * 10);

		// The left arrow blinks on even frames while the board is wider than the screen and more
		// scrolling left remains. This test matches the '4' key's limit, and the right arrow uses
		// the '6' key's limit.
		if ((this.screenWidth < this.boardWidth)
				&& (((this.boardWidth - this.screenWidth) / 2 - this.offsetX) / 20 > -1) && ((this.frameCounter % 2) == 0)) {
			graphics.drawImage(this.hudImages[5], 3, this.screenHeight - 13, Graphics.BOTTOM | Graphics.LEFT); // arrow
		}

		if ((this.screenWidth < this.boardWidth)
				&& (((this.boardWidth - this.screenWidth) / 2 + this.offsetX) / 20 > -1) && ((this.frameCounter % 2) == 0)) {
			graphics.drawImage(this.hudImages[6], this.screenWidth - 3, this.screenHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// Shown only while timeUsed is below 3, and it blinks off every third frame.
		if ((this.gameMode == 0) && (this.timeLeft > this.timeLimit - 3)) {
			if ((this.cellTypes[this.cursorRow][this.cursorCol] == 5) && ((this.frameCounter % 3) != 0)) {
				graphics.drawImage(this.arrowImages[3], this.centerX - 130
						+ ((this.cursorRow + this.cursorCol) * 10)
						+ this.offsetX,
						(this.centerY + 20 + ((this.cursorRow - this.cursorCol) * 5))
								- (9 * (this.cellCodes[this.cursorRow][this.cursorCol] % 10)) - 4 + this.offsetY - 20, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private void renderBackground(Graphics graphics) {
		if (guardKey1 != SplashCanvas.checksums[1]) {
			return;
		}

		// Redraws the theme into backBuffer (theme 1 on gameMode 2) and then moves to state 5.
		this.moversFound = 0;
		this.liftsFound = 0;

		Graphics backGraphics = this.backBuffer.getGraphics();
		if (this.gameMode == 2) {
			drawTheme(backGraphics, 1);
		} else {
			drawTheme(backGraphics, 0);
		}

		this.gameState = 5;
	}

	private void paintGame(Graphics graphics) {
		if (guardKey2 != SplashCanvas.checksums[2]) {
			return;
		}

		// Stair states 12 and 13 move the selected piece one cell on count 0 here, carrying its
		// occupancy entry along.
		if ((this.pieces[this.currentUnit][12] == 0) && ((this.pieces[this.currentUnit][4] == 12) || (this.pieces[this.currentUnit][4] == 13))) {
			int occ;
			// On a shared cell the moving piece is taken to be the tens occupant: the cell keeps
			// its units index and occ becomes the tens index. Otherwise the cell empties and occ
			// stays the single index.
			if ((occ = this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]]) >= 10) {
				this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] = this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] % 10;
				occ = occ / 10 - 1;
			} else {
				this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] = 99;
			}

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

			// The moved piece is written as the only occupant of its new cell.
			this.occupancy[this.pieces[this.currentUnit][0]][this.pieces[this.currentUnit][1]] = occ;
		}

		// drawGameBoard also rebuilds the mover and lift lists and the bottom-level cellTypes.
		drawGameBoard(graphics);

		// State 10 draws only the bottom layer and the HUD.
		if (this.gameState != 10) {

			// Same back-to-front sweep as the tiles, so each cell's upper levels and pieces are
			// drawn before the cells below it on screen.
			for (int row = 1; row <= 12; ++row) {
				for (int col = 12; col >= 1; --col) {
					// 格子不为空
					if (this.cellCodes[row][col] != 0) {
						// px py: 格子横向\纵向坐标
						int px = this.centerX - 130 + ((row + col) * 10);
						int py = this.centerY + 20 + ((row - col) * 5);
						int stackStep = 10;
						int height;
						// cellCodes packs the stack height in the ones digit and one digit per
						// level above it. For 3213 (height 3), level 1 uses stackStep 100 and
						// reads digit 2; the top level uses stackStep 1000 and reads 3. A height
						// of 9 still fits an int, since 10^9 is below its limit.
						if ((height = this.cellCodes[row][col] % 10) != 1) {
							for (int level = 1; level < height; ++level) {
								stackStep *= 10;
								if (level == (height - 1)) {
									this.bonusPoints = (this.cellCodes[row][col] / stackStep);
								} else {
									this.bonusPoints = (this.cellCodes[row][col] % (stackStep * 10) / stackStep);
								}

								pickTileFrame(row, col, level + 1);
								this.cellTypes[row][col] = this.cellCodes[row][col] / stackStep;
								// py is shifted in place, so after a level with tileIndex 31, 32
								// or 41, every higher level of that cell is drawn 4 or 8 pixels
								// higher.
								if ((this.tileIndex == 31) || (this.tileIndex == 32)) {
									py -= 4;
								} else if (this.tileIndex == 41) {
									py -= 8;
								}

								// Type 7 alternates tileImages 31 and 32 each frame, and 6xx codes
								// alternate between tileIndex and the next image.
								if (this.cellTypes[row][col] == 7) {
									graphics.drawImage(this.tileImages[31 + (this.frameCounter % 2)], px + this.offsetX, py - 9 * level + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
								} else if ((this.cellTypes[row][col] == 0) && this.isAttacking) {
									graphics.drawImage(this.tileImages[41], px + this.offsetX, py - 9 * level + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
								} else if ((this.cellTypes[row][col] / 100 == 6)) {
									graphics.drawImage(this.tileImages[this.tileIndex + this.frameCounter % 2], px + this.offsetX, py - 9 * level + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
								} else {
									graphics.drawImage(this.tileImages[this.tileIndex], px + this.offsetX, py - 9 * level + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
								}

								// A level whose code is 3 also gets tileImages[17] drawn above it,
								// bobbing one pixel.
								if ((this.cellCodes[row][col] / stackStep) == 3) {
									graphics.drawImage(this.tileImages[17], px + this.offsetX, py - 9 * level - 4 + (this.frameCounter % 2) + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
								}
							}
						} else if ((this.cellCodes[row][col] / 10) == 3) {
							// A single-level cell of type 3 gets the same overlay at its own
							// level.
							int level = this.cellCodes[row][col] % 10;
							this.cellTypes[row][col] = this.cellCodes[row][col] / 10;
							graphics.drawImage(this.tileImages[17], px + this.offsetX, py - (9 * (level - 1)) - 4 + (this.frameCounter % 2) + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
						}
					}

					// 标记格子：绘制箭头
					int px = this.centerX - 130 + ((row + col) * 10);
					int py = this.centerY + 20 + ((row - col) * 5);
					// Drawn only while the selected piece is type 2 and isBlockedByUnit agrees,
					// then cleared, so the sweep must set the mark again for it to stay.
					if ((this.highlight[2] == 100) && (row == this.highlight[0]) && (col == this.highlight[1]) && (this.pieces[this.currentUnit][2] == 2) && this.isBlockedByUnit()) {

						graphics.drawImage(this.arrowImages[2], px + this.offsetX, py - (9 * (this.cellCodes[row][col] % 10)) + 5 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
						graphics.drawImage(this.arrowImages[1], px + this.offsetX, py - (9 * (this.cellCodes[row][col] % 10)) - 5 - (this.frameCounter % 2) + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);

						this.highlight[2] = 0;
					}

					if (this.occupancy[row][col] == 99) { // 该格子无棋子
						continue;
					}

					// 格子占用情况：个位为第一个棋子编号，十位为第二个棋子编号加一
					int occ = this.occupancy[row][col];
					int chessCount = 0;
					int occupantIdx = 0;
					// An occ above 10 holds two pieces.
					if (occ > 10) {
						chessCount = 2;
					} else {
						chessCount = 1;
					}

					for (int i = 0; i < chessCount; ++i) {
						if (i == 0) {
							occupantIdx = occ % 10; // 个位
						} else if (i == 1) {
							occupantIdx = occ / 10 - 1; // 十位
						}

						// The snapshot is taken when the sweep reaches the selected thrower, so
						// pieces drawn before it are compared with the previous frame's snapshot.
						if ((occupantIdx == this.currentUnit) && (this.pieces[occupantIdx][2] == 2)) {
							this.occupantSnapshot[0] = this.pieces[occupantIdx][0];
							this.occupantSnapshot[1] = this.pieces[occupantIdx][1];
							this.occupantSnapshot[2] = this.pieces[occupantIdx][5];
							this.occupantSnapshot[3] = this.pieces[occupantIdx][3];
						}

						// A piece directly in front of the thrower at the same level puts the mark
						// four cells past it in the facing direction.
						if (occupantIdx != this.currentUnit) {
							// 绘制箭头：前方是否是其他棋子
							switch (this.occupantSnapshot[2]) {
							case 0:
								if ((this.pieces[occupantIdx][0] == this.occupantSnapshot[0]) && (this.pieces[occupantIdx][1] == this.occupantSnapshot[1] - 1) && (this.pieces[occupantIdx][3] == this.occupantSnapshot[3])) {
									this.highlight[0] = this.pieces[occupantIdx][0];
									this.highlight[1] = this.pieces[occupantIdx][1] - 4;
									this.highlight[2] = 100;
								}
								break;
							case 1:
								if ((this.pieces[occupantIdx][0] == this.occupantSnapshot[0] - 1) && (this.pieces[occupantIdx][1] == this.occupantSnapshot[1]) && (this.pieces[occupantIdx][3] == this.occupantSnapshot[3])) {
									this.highlight[0] = this.pieces[occupantIdx][0] - 4;
									this.highlight[1] = this.pieces[occupantIdx][1];
									this.highlight[2] = 100;
								}
								break;
							case 2:
								if ((this.pieces[occupantIdx][0] == this.occupantSnapshot[0]) && (this.pieces[occupantIdx][1] == this.occupantSnapshot[1] + 1) && (this.pieces[occupantIdx][3] == this.occupantSnapshot[3])) {
									this.highlight[0] = this.pieces[occupantIdx][0];
									this.highlight[1] = this.pieces[occupantIdx][1] + 4;
									this.highlight[2] = 100;
								}
								break;
							case 3:
								if ((this.pieces[occupantIdx][0] == this.occupantSnapshot[0] + 1) && (this.pieces[occupantIdx][1] == this.occupantSnapshot[1]) && (this.pieces[occupantIdx][3] == this.occupantSnapshot[3])) {
									this.highlight[0] = this.pieces[occupantIdx][0] + 4;
									this.highlight[1] = this.pieces[occupantIdx][1];
									this.highlight[2] = 100;
								}
							}
							// 棋子位于 cellCounts 记录的格子上时，清零 cellCounts[0]（只做一次）
							if ((this.pieces[occupantIdx][0] == this.cellCounts[1]) && (this.pieces[occupantIdx][1] == this.cellCounts[2]) && !this.moved) {
								this.cellCounts[0] = 0;
								this.moved = true;
							}
						}
						// Each drawn piece's level is refreshed from its cell's height.
						this.pieces[occupantIdx][3] = this.cellCodes[row][col] % 10;
						// Falling and sinking pieces (states 16 and 17) are not drawn.
						if ((this.pieces[occupantIdx][4] != 17) && (this.pieces[occupantIdx][4] != 16)) {
							drawUnit(graphics, occupantIdx);
						}
						// cleared ends the sweep reflecting the last piece visited: false if it is
						// busy and true if it is idle.
						if (this.pieces[occupantIdx][4] != 0) {
							this.cleared = false;
							continue;
						}
						this.cleared = true;
					}
				}
			}

			// counters[5] counts frames while a fall is recorded.
			if (this.counters[4] == 100) {
				this.counters[5]++;
			}
		}
		drawHud(graphics); // 绘制 HUD
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The corner image sits 9 and 8 pixels in from the corner during play.
		graphics.drawImage(this.cornerImage, this.screenWidth - 9, this.screenHeight - 8, 0);
	}

	public final void keyPressed(int keyCode)
	{
		// integrity check: ignore input when the table does not match
		if (guardKey0 != SplashCanvas.checksums[0])
		{
			return;
		}
		handleKeyCalls = 0;
		// getGameAction maps the key to UP, DOWN, LEFT, RIGHT, FIRE or another action value.
		int gameAction = getGameAction(keyCode);
		// digits, soft keys, clear, '#' and '*' are kept as raw key codes, the rest as game actions
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == -6 || keyCode == -7 || keyCode == -8 || keyCode == KEY_POUND || keyCode == KEY_STAR)
		{
			this.pendingKey = keyCode;
		}
		else
		{
			this.pendingKey = gameAction;
		}
		if (gameState == 5)
		{
			keyPhase = 1;
			// In play, these keys are handled once and then cleared with 9999 and keyPhase 0.
			// Every other key, such as direction game actions, keeps pendingKey and keyPhase set,
			// so repeated handleKey calls act on it again.
			if (keyCode != KEY_POUND && keyCode != KEY_NUM0 && keyCode != KEY_STAR && keyCode != -8 && keyCode != -7 && keyCode != KEY_STAR && keyCode != KEY_NUM2 && keyCode != KEY_NUM4
					&& keyCode != KEY_NUM6 && keyCode != KEY_NUM8 && keyCode != 8)
			{
				handleKey();
				return;
			}
			handleKey();
			this.pendingKey = 9999;
			keyPhase = 0;
			return;
		}
		// The title screen accepts only '5'. Every other key is dropped before keyPhase is
		// set.
		if (gameState == 1 && keyCode != KEY_NUM5)
		{
			return;
		}
		keyPhase = 1;
		handleKey();
		this.pendingKey = 9999;
		keyPhase = 0;
	}

	/**
	 * keyPressed resets handleKeyCalls to 0, so the first call after a press counts 1 and acts.
	 * The second call returns at once. Later calls act again as long as pendingKey is not 9999 and
	 * keyPhase is not 0.
	 */
	private void handleKey()
	{
		if (guardKey3 != SplashCanvas.checksums[3])
		{
			return;
		}
		handleKeyCalls++;
		if (2 == handleKeyCalls)
		{
			return;
		}
		// 9999 marks a key that has already been handled
		if (this.pendingKey == 9999)
		{
			return;
		}
		if (this.keyPhase == 0)
		{
			return;
		}
		// A first handled call moves keyPhase from 1 to 2. A key released before it was handled
		// (3) is handled once here and then goes idle.
		if (this.keyPhase == 1)
		{
			this.keyPhase = 2;
		}
		else if (this.keyPhase == 3)
		{
			this.keyPhase = 0;
		}
		// The switches below compare this value, which may be a raw key code or a game action.
		int key = this.pendingKey;
		switch (gameState)
		{
			// Intro: with gameState2 at 0, the first two presses move from the splash to the logo
			// to the title, and '5' on the title leaves through scene 19 to the main menu.
			case 1:
				if (gameState2 == 0)
				{
					if (introStage <= 1)
					{
						introStage++;
						frameCounter = 0;
						if (introStage == 2)
						{
							loadTitleImages();
						}
						introTimer = 0;
						return;
					}
					if (key == KEY_NUM5)
					{
						introStage = 3;
						gameState = 28;
						nextScene = 19;
						return;
					}
					break;
				}
				if (key == KEY_NUM5)
				{
					gameState2 = 0;
					return;
				}
				break;
			// Menus: every key ends with a repaint.
			case 2:
				switch (key)
				{
					// Soft keys act as back. On the main menu they open the exit question;
					// elsewhere they return to the screen that led there.
					case -8:
					case -7:
						if (menuState == 0)
						{
							if (key != -8 && key != -7)
							{
								break;
							}
							dialogState = 33;
							break;
						}
						// menuState 1 backs out to the main menu with both cursors reset.
						if (menuState == 1)
						{
							menuState = 0;
							flags[0] = 0;
							flags[1] = 0;
							break;
						}
						if (menuState != 3 && menuState != 6 && menuState != 2)
						{
							if (menuState == 14)
							{
								menuState = 0;
								flags[0] = 0;
								flags[1] = 0;
								break;
							}
							if (menuState == 15)
							{
								// Help opened from the pause menu returns there through scene 14.
								if (busy)
								{
									gameState = 28;
									nextScene = 14;
									helpPage = 0;
									break;
								}
								menuState = 0;
								flags[1] = 0;
								helpPage = 0;
								break;
							}
							// On the about screen the first back press closes an open page and the
							// second returns to the main menu.
							if (menuState == 16)
							{
								if (inputLocked)
								{
									inputLocked = false;
									choiceIndex = 0;
									break;
								}
								menuState = 0;
								flags[1] = 0;
								helpPage = 0;
								choiceIndex = 0;
								inputLocked = false;
								showMenu = false;
								break;
							}
							// Level select backs out to New/Continue.
							if (menuState == 22)
							{
								menuState = 14;
								break;
							}
							if (menuState == 12)
							{
								menuState = 1;
								flags[1] = 0;
								break;
							}
							// Options opened from the game (paused set) return through loading to
							// scene 9, 10 or 11 depending on gameMode; otherwise they return to
							// the main menu. The settings are saved either way.
							if (menuState == 5)
							{
								if (paused)
								{
									gameState = 28;
									if (gameMode != 3 && gameMode != 4)
									{
										if (gameMode == 2)
										{
											nextScene = 9;
										}
										else
										{
											nextScene = 10;
										}
									}
									else
									{
										nextScene = 11;
									}
								}
								else
								{
									menuState = 0;
								}
								saveSetup();
								flags[1] = 0;
								break;
							}
							// menuState 4 returns the same way as options, without saving, and
							// resets hintTimer.
							if (menuState == 4)
							{
								if (paused)
								{
									gameState = 28;
									if (gameMode != 3 && gameMode != 4)
									{
										if (gameMode == 2)
										{
											nextScene = 9;
										}
										else
										{
											nextScene = 10;
										}
									}
									else
									{
										nextScene = 11;
									}
								}
								else
								{
									menuState = 0;
								}
								flags[1] = 0;
								hintTimer = 0;
								break;
							}
							// Sub-screens 7, 10, 11 and 13 back out to menuState 6; any other
							// state here is left unchanged.
							if (menuState != 7 && menuState != 13 && menuState != 10 && menuState != 11)
							{
								break;
							}
							menuState = 6;
							break;
						}
						// States 2, 3 and 6 back out to the main menu.
						menuState = 0;
						flags[1] = 0;
						break;
					// Up on the main menu moves the cursor up with wrap-around. The branches below
					// handle the New/Continue toggle, about paging, option rows and help paging.
					case UP:
						if (menuState == 0)
						{
							if (dialogState == 33 || key != UP)
							{
								break;
							}
							flags[0]--;
							// The main menu has one extra entry when featureCount > 0, so valid
							// indices are 0..3 without it and 0..4 with it.
							int maxIndex = featureCount <= 0 ? 3 : 4;
							if (flags[0] < 0)
							{
								flags[0] = (short) maxIndex;
							}
							break;
						}
						// Every arrow key toggles between New and Continue.
						if (menuState == 14)
						{
							flags[3] = (short) (flags[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == LEFT)
							{
								// Level choice wraps within 1..levelNum, so levels above
								// levelNum are never offered.
								if (pickedLevel > 1)
								{
									pickedLevel--;
								}
								else
								{
									pickedLevel = levelNum;
								}
								arrowDirection = 1;
							}
							break;
						}
						// In the about list up wraps 0 to 3; with a page open it toggles the page
						// half instead.
						if (menuState == 16)
						{
							if (!inputLocked && key == UP)
							{
								creditPage--;
								if (creditPage < 0)
								{
									creditPage = 3;
								}
								break;
							}
							if (inputLocked)
							{
								choiceIndex--;
								if (choiceIndex < 0)
								{
									choiceIndex = 1;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == UP)
							{
								// With featureCount > 1, there are two rows and flags[1]
								// selects music or sound. Otherwise one row toggles every option
								// that exists.
								if (featureCount > 1)
								{
									flags[1] = (short) (flags[1] != 0 ? 0 : 1);
									break;
								}
								flags[1] = 0;
								break;
							}
							if (key == LEFT)
							{
								if (featureCount > 1)
								{
									if (flags[1] == 0)
									{
										soundOn = !soundOn;
										break;
									}
									if (flags[1] == 1)
									{
										vibrationOn = !vibrationOn;
									}
									break;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
								}
								if (hasVibrationOption)
								{
									vibrationOn = !vibrationOn;
								}
							}
							break;
						}
						// Help pages step back, wrapping from 0 to 12.
						if (menuState == 15)
						{
							helpPage--;
							if (helpPage < 0)
							{
								helpPage = 12;
							}
						}
						break;
					// LEFT repeats the UP layout, but each inner test checks the key again, so
					// only the branches that test for LEFT, or test nothing, act here.
					case LEFT:
						if (menuState == 0)
						{
							if (dialogState == 33 || key != UP)
							{
								break;
							}
							flags[0]--;
							int maxIndex = featureCount <= 0 ? 3 : 4;
							if (flags[0] < 0)
							{
								flags[0] = (short) maxIndex;
							}
							break;
						}
						if (menuState == 14)
						{
							flags[3] = (short) (flags[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == LEFT)
							{
								if (pickedLevel > 1)
								{
									pickedLevel--;
								}
								else
								{
									pickedLevel = levelNum;
								}
								arrowDirection = 1;
							}
							break;
						}
						if (menuState == 16)
						{
							if (!inputLocked && key == UP)
							{
								creditPage--;
								if (creditPage < 0)
								{
									creditPage = 3;
								}
								break;
							}
							if (inputLocked)
							{
								choiceIndex--;
								if (choiceIndex < 0)
								{
									choiceIndex = 1;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == UP)
							{
								if (featureCount > 1)
								{
									flags[1] = (short) (flags[1] != 0 ? 0 : 1);
									break;
								}
								flags[1] = 0;
								break;
							}
							if (key == LEFT)
							{
								if (featureCount > 1)
								{
									if (flags[1] == 0)
									{
										soundOn = !soundOn;
										break;
									}
									if (flags[1] == 1)
									{
										vibrationOn = !vibrationOn;
									}
									break;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
								}
								if (hasVibrationOption)
								{
									vibrationOn = !vibrationOn;
								}
							}
							break;
						}
						if (menuState == 15)
						{
							helpPage--;
							if (helpPage < 0)
							{
								helpPage = 12;
							}
						}
						break;
					// RIGHT repeats the DOWN layout in the same way.
					case RIGHT:
						if (menuState == 0)
						{
							if (dialogState == 33 || key != DOWN)
							{
								break;
							}
							flags[0]++;
							int maxIndex = featureCount <= 0 ? 3 : 4;
							if (flags[0] > maxIndex)
							{
								flags[0] = 0;
							}
							break;
						}
						if (menuState == 14)
						{
							flags[3] = (short) (flags[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == RIGHT)
							{
								if (pickedLevel < levelNum)
								{
									pickedLevel++;
								}
								else
								{
									pickedLevel = 1;
								}
								arrowDirection = 2;
							}
							break;
						}
						if (menuState == 16)
						{
							if (!inputLocked && key == DOWN)
							{
								creditPage++;
								if (creditPage >= 4)
								{
									creditPage = 0;
								}
								break;
							}
							if (inputLocked)
							{
								choiceIndex++;
								if (choiceIndex >= 2)
								{
									choiceIndex = 0;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == DOWN)
							{
								if (featureCount > 1)
								{
									flags[1] = (short) (flags[1] != 0 ? 0 : 1);
									break;
								}
								flags[1] = 0;
								break;
							}
							if (key == RIGHT)
							{
								if (featureCount > 1)
								{
									if (flags[1] == 0)
									{
										soundOn = !soundOn;
										break;
									}
									if (flags[1] == 1)
									{
										vibrationOn = !vibrationOn;
									}
									break;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
								}
								if (hasVibrationOption)
								{
									vibrationOn = !vibrationOn;
								}
							}
							break;
						}
						if (menuState == 15)
						{
							helpPage++;
							if (helpPage > 12)
							{
								helpPage = 0;
							}
						}
						break;
					// Down on the main menu moves the cursor down, wrapping to 0 after the last
					// entry.
					case DOWN:
						if (menuState == 0)
						{
							if (dialogState == 33 || key != DOWN)
							{
								break;
							}
							flags[0]++;
							int maxIndex = featureCount <= 0 ? 3 : 4;
							if (flags[0] > maxIndex)
							{
								flags[0] = 0;
							}
							break;
						}
						if (menuState == 14)
						{
							flags[3] = (short) (flags[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == RIGHT)
							{
								if (pickedLevel < levelNum)
								{
									pickedLevel++;
								}
								else
								{
									pickedLevel = 1;
								}
								arrowDirection = 2;
							}
							break;
						}
						if (menuState == 16)
						{
							if (!inputLocked && key == DOWN)
							{
								creditPage++;
								if (creditPage >= 4)
								{
									creditPage = 0;
								}
								break;
							}
							if (inputLocked)
							{
								choiceIndex++;
								if (choiceIndex >= 2)
								{
									choiceIndex = 0;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == DOWN)
							{
								if (featureCount > 1)
								{
									flags[1] = (short) (flags[1] != 0 ? 0 : 1);
									break;
								}
								flags[1] = 0;
								break;
							}
							if (key == RIGHT)
							{
								if (featureCount > 1)
								{
									if (flags[1] == 0)
									{
										soundOn = !soundOn;
										break;
									}
									if (flags[1] == 1)
									{
										vibrationOn = !vibrationOn;
									}
									break;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
								}
								if (hasVibrationOption)
								{
									vibrationOn = !vibrationOn;
								}
							}
							break;
						}
						if (menuState == 15)
						{
							helpPage++;
							if (helpPage > 12)
							{
								helpPage = 0;
							}
						}
						break;
					// FIRE on the main menu: index 0 opens New/Continue and 1 help, then come
					// options, about and quit, each shifted up one without audio options.
					case FIRE:
						if (menuState == 0)
						{
							if (flags[0] == 0)
							{
								menuState = 14;
								break;
							}
							if (flags[0] == 1)
							{
								flags[2] = 4;
								menuState = 15;
								break;
							}
							// Entries shift with audio support. Index 2 opens the sound screen (5)
							// only when featureCount > 0, and otherwise it is the options screen
							// (16).
							if (flags[0] == 2)
							{
								if (featureCount <= 0)
								{
									menuState = 16;
									showMenu = true;
									creditPage = 0;
									choiceIndex = 0;
									break;
								}
								menuState = 5;
								flags[1] = 0;
								extraOptions = false;
								break;
							}
							if (flags[0] == 3)
							{
								if (featureCount <= 0)
								{
									dialogState = 33;
									break;
								}
								menuState = 16;
								showMenu = true;
								creditPage = 0;
								choiceIndex = 0;
								break;
							}
							if (flags[0] == 4)
							{
								dialogState = 33;
							}
							break;
						}
						// FIRE in the about list opens the selected entry's page.
						if (menuState == 16)
						{
							inputLocked = true;
							choiceIndex = 0;
							break;
						}
						if (menuState == 14)
						{
							if (0 == flags[3])
							{
								if (savedGameState == 0)
								{
									menuState = 18;
								}
								break;
							}
							menuState = 22;
							loadGameData();
							pickedLevel = levelNum;
							break;
						}
						if (menuState == 22)
						{
							// Every path that loads a level for nextScene 5 sets lastMode to
							// 100 first.
							lastMode = 100;
							nextScene = 5;
							gameState = 28;
							gameMode = 0;
							levelNum = pickedLevel;
							startLevel();
							savedGameState = 0;
							break;
						}
						if (menuState == 5)
						{
							if (paused)
							{
								gameState = 28;
								if (gameMode != 3 && gameMode != 4)
								{
									if (gameMode == 2)
									{
										nextScene = 9;
									}
									else
									{
										nextScene = 10;
									}
								}
								else
								{
									nextScene = 11;
								}
							}
							else
							{
								menuState = 0;
							}
							saveSetup();
							flags[1] = 0;
							break;
						}
						if (menuState == 1)
						{
							if (flags[1] == 0)
							{
								if (hasSavedData())
								{
									menuState = 12;
									break;
								}
								nextScene = 4;
								gameState = 28;
								gameMode = 0;
								startLevel();
								break;
							}
							if (flags[1] == 1)
							{
								loadGameData();
								lastMode = 100;
								nextScene = 5;
								gameState = 28;
								gameMode = 0;
								startLevel();
							}
							break;
						}
						if (menuState == 12)
						{
							nextScene = 4;
							gameState = 28;
							gameMode = 0;
							startLevel();
							break;
						}
						if (menuState == 3)
						{
							if (flags[1] == 0)
							{
								cleared = false;
								gameState = 28;
								gameMode = 2;
								nextScene = 6;
								extraPositions[0] = 6;
								extraPositions[1] = 7;
								extraPositions[2] = 0;
								extraPositions[3] = 0;
								jumpTable[0] = 3;
								jumpTable[1] = 0;
								jumpTable[2] = 3;
								jumpTable[3] = 0;
								// cellCodes is cleared before loadLevel(55) is called.
								for (int row = 0; row < 14; row++)
								{
									for (int col = 0; col < 14; col++)
									{
										cellCodes[row][col] = 0;
									}
								}
								loadLevel(55);
							}
							break;
						}
						if (menuState == 6)
						{
							if (flags[1] == 0)
							{
								menuState = 7;
								break;
							}
							if (flags[1] == 1)
							{
								menuState = 13;
								break;
							}
							if (flags[1] == 2)
							{
								menuState = 10;
								break;
							}
							if (flags[1] == 3)
							{
								menuState = 11;
							}
						}
						break;
					// '1' and '2' answer the open question. In state 18 they choose restart or
					// back; with dialogState 33 they choose exit or cancel.
					case KEY_NUM1:
						if (menuState == 18)
						{
							nextScene = 4;
							gameState = 28;
							gameMode = 0;
							levelNum = 1;
							resetSavedLevel();
							startLevel();
							break;
						}
						if (menuState == 0 && dialogState == 33)
						{
							midlet.exitMIDlet();
						}
						break;
					case KEY_NUM2:
						if (menuState == 18)
						{
							menuState = 14;
							break;
						}
						if (menuState == 0 && dialogState == 33)
						{
							dialogState = 0;
						}
						break;
					default:
						break;
				}
				repaint();
				return;
			case 5:
				// While help is up in normal play, keys only go to handleTutorialInput and page through
				// the tutorial. When animating is false, the key is dropped.
				if (gameMode == 0 && animState != 0)
				{
					handleTutorialInput(key);
					if (animating)
					{
						switch (levelNum)
						{
							case 1:
								hintTimer++;
								if (hintTimer >= 7)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							case 2:
								hintTimer++;
								if (hintTimer >= 5)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							case 3:
								hintTimer++;
								if (hintTimer >= 5)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							case 4:
								hintTimer++;
								if (hintTimer >= 12)
								{
									animState = 3;
									hintTimer = 0;
								}
								if (hintTimer != 0 && hintTimer != 1 && hintTimer != 2 && hintTimer != 5 && hintTimer != 6 && hintTimer != 8 && hintTimer != 9 && hintTimer != 11)
								{
									break;
								}
								frameCounter = 0;
								break;
							case 10:
								hintTimer++;
								if (hintTimer >= 2)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							case 23:
								animState = 3;
								hintTimer = 0;
								break;
							case 24:
								hintTimer++;
								if (hintTimer >= 5)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							case 33:
								animState = 3;
								hintTimer = 0;
								break;
							case 34:
								hintTimer++;
								if (hintTimer >= 5)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							case 43:
								hintTimer++;
								if (hintTimer >= 2)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							case 54:
								hintTimer++;
								if (hintTimer > 15)
								{
									animState = 3;
									hintTimer = 0;
								}
								break;
							default:
								break;
						}
						return;
					}
					break;
				}
				handleTutorialInput(key);
				switch (key)
				{
					case -8:
					case -7:
						stopMusic();
						flags[1] = 1;
						extraOptions = false;
						gameState = 15;
						return;
					case -6:
						// The left soft key acts only while midlet.cheatEnabled is set.
						if (midlet.cheatEnabled)
						{
							gameState = 27;
							return;
						}
						break;
					case UP:
					case KEY_NUM1:
						if (cleared)
						{
							pieces[currentUnit][4] = 1;
							pieces[currentUnit][5] = 1;
							pieces[currentUnit][13] = 2;
							if (cellTypes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] == 77
									&& cellCodes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] % 10 - 1 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								// Counts the run of 77 tiles in which each next cell is one level
								// above the last. With three such tiles, stairRun ends at 3.
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0] - stairRun][pieces[currentUnit][1]] == 77 && cellCodes[pieces[currentUnit][0] - stairRun - 1][pieces[currentUnit][1]]
										% 10 - 1 == cellCodes[pieces[currentUnit][0] - stairRun][pieces[currentUnit][1]] % 10);
								if (cellCodes[pieces[currentUnit][0] - stairRun - 1][pieces[currentUnit][1]] % 10 == cellCodes[pieces[currentUnit][0] - stairRun][pieces[currentUnit][1]] % 10)
								{
									pieces[currentUnit][4] = 10;
									// With stairRun 3 and the cell past the run free (99), this
									// gives [4]=10 and [13]=2*3+2=8.
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0] - 1 - stairRun][pieces[currentUnit][1]] != 99)
									{
										stairRun--;
										pieces[currentUnit][4] = 11;
										// The last cell is dropped, so stairRun goes from 3 to
										// 2 and [13] becomes 2*2+2*2=8.
										pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
									}
								}
								else
								{
									stairRun--;
									pieces[currentUnit][4] = 11;
									pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
								}
								if (stairRun == 0)
								{
									pieces[currentUnit][13] = 2;
								}
							}
							else if (cellTypes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] == 79
									&& cellCodes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0] - stairRun][pieces[currentUnit][1]] == 79 && cellCodes[pieces[currentUnit][0] - stairRun - 1][pieces[currentUnit][1]]
										% 10 + 1 == cellCodes[pieces[currentUnit][0] - stairRun][pieces[currentUnit][1]] % 10);
								if (cellCodes[pieces[currentUnit][0] - stairRun - 1][pieces[currentUnit][1]] % 10 + 1 == cellCodes[pieces[currentUnit][0] - stairRun][pieces[currentUnit][1]] % 10)
								{
									stairRun--;
									pieces[currentUnit][4] = 12;
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0] - 1 - stairRun][pieces[currentUnit][1]] != 99)
									{
										pieces[currentUnit][4] = 13;
										pieces[currentUnit][13] = 2 * stairRun;
									}
								}
								else
								{
									pieces[currentUnit][4] = 13;
									pieces[currentUnit][13] = 2 * stairRun;
								}
								if (stairRun == 0)
								{
									pieces[currentUnit][13] = 2;
								}
							}
							else if (cellCodes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] % 10 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10
									&& cellCodes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] % 10 != 0)
							{
								if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 10 == 7 && cellTypes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] / 10 != 7
										&& cellCodes[pieces[currentUnit][0] - 1][pieces[currentUnit][1]] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
							else
							{
								pieces[currentUnit][4] = 0;
								playMusic("/target_invalid.mid");
							}
							// Any piece already on the target cell cancels the move, whatever the
							// tile tests decided. playMusic may then be called a second time.
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[currentUnit][0] - 1 && pieces[other][1] == pieces[currentUnit][1])
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
						}
						break;
					case LEFT:
					case KEY_NUM7:
						if (cleared)
						{
							pieces[currentUnit][5] = 0;
							pieces[currentUnit][4] = 1;
							pieces[currentUnit][13] = 2;
							if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] == 78
									&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] % 10 - 1 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun] == 78 && cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun - 1]
										% 10 - 1 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun] % 10);
								if (cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun - 1] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun] % 10)
								{
									pieces[currentUnit][4] = 10;
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0]][pieces[currentUnit][1] - 1 - stairRun] != 99)
									{
										stairRun--;
										pieces[currentUnit][4] = 11;
										pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
									}
								}
								else
								{
									stairRun--;
									pieces[currentUnit][4] = 11;
									pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
								}
								if (stairRun == 0)
								{
									pieces[currentUnit][13] = 2;
								}
							}
							else if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] == 76
									&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun] == 76 && cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun - 1]
										% 10 + 1 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun] % 10);
								if (cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun - 1] % 10 + 1 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - stairRun] % 10)
								{
									stairRun--;
									pieces[currentUnit][4] = 12;
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0]][pieces[currentUnit][1] - 1 - stairRun] != 99)
									{
										pieces[currentUnit][4] = 13;
										pieces[currentUnit][13] = 2 * stairRun;
									}
								}
								else
								{
									pieces[currentUnit][4] = 13;
									pieces[currentUnit][13] = 2 * stairRun;
								}
								if (stairRun == 0)
								{
									pieces[currentUnit][13] = 2;
								}
							}
							else if (cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] % 10 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10
									&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] % 10 != 0)
							{
								if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 10 == 7 && cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] / 10 != 7
										&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] - 1] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
							else
							{
								pieces[currentUnit][4] = 0;
								playMusic("/target_invalid.mid");
							}
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[currentUnit][0] && pieces[other][1] == pieces[currentUnit][1] - 1)
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
						}
						break;
					case RIGHT:
					case KEY_NUM3:
						if (cleared)
						{
							pieces[currentUnit][4] = 1;
							pieces[currentUnit][5] = 2;
							pieces[currentUnit][13] = 2;
							if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] == 76
									&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] % 10 - 1 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun] == 76 && cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun + 1]
										% 10 - 1 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun] % 10);
								if (cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun + 1] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun] % 10)
								{
									pieces[currentUnit][4] = 10;
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0]][pieces[currentUnit][1] + 1 + stairRun] != 99)
									{
										stairRun--;
										pieces[currentUnit][4] = 11;
										pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
									}
								}
								else
								{
									stairRun--;
									pieces[currentUnit][4] = 11;
									pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
								}
							}
							else if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] == 78
									&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun] == 78 && cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun + 1]
										% 10 + 1 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun] % 10);
								if (cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun + 1] % 10 + 1 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + stairRun] % 10)
								{
									stairRun--;
									pieces[currentUnit][4] = 12;
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0]][pieces[currentUnit][1] + 1 + stairRun] != 99)
									{
										pieces[currentUnit][4] = 13;
										pieces[currentUnit][13] = 2 * stairRun;
									}
								}
								else
								{
									pieces[currentUnit][4] = 13;
									pieces[currentUnit][13] = 2 * stairRun;
								}
							}
							else if (cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] % 10 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10
									&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] % 10 != 0)
							{
								if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 10 == 7 && cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] / 10 != 7
										&& cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1] + 1] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
							else
							{
								pieces[currentUnit][4] = 0;
								playMusic("/target_invalid.mid");
							}
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[currentUnit][0] && pieces[other][1] == pieces[currentUnit][1] + 1)
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
						}
						break;
					case DOWN:
					case KEY_NUM9:
						if (cleared)
						{
							pieces[currentUnit][4] = 1;
							pieces[currentUnit][5] = 3;
							pieces[currentUnit][13] = 2;
							if (cellTypes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] == 79
									&& cellCodes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] % 10 - 1 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0] + stairRun][pieces[currentUnit][1]] == 79 && cellCodes[pieces[currentUnit][0] + stairRun + 1][pieces[currentUnit][1]]
										% 10 - 1 == cellCodes[pieces[currentUnit][0] + stairRun][pieces[currentUnit][1]] % 10);
								if (cellCodes[pieces[currentUnit][0] + stairRun + 1][pieces[currentUnit][1]] % 10 == cellCodes[pieces[currentUnit][0] + stairRun][pieces[currentUnit][1]] % 10)
								{
									pieces[currentUnit][4] = 10;
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0] + 1 + stairRun][pieces[currentUnit][1]] != 99)
									{
										stairRun--;
										pieces[currentUnit][4] = 11;
										pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
									}
								}
								else
								{
									stairRun--;
									pieces[currentUnit][4] = 11;
									pieces[currentUnit][13] = 2 * stairRun + 2 * stairRun;
								}
							}
							else if (cellTypes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] == 77
									&& cellCodes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
							{
								stairRun = 0;
								do
								{
									stairRun++;
								} while (cellTypes[pieces[currentUnit][0] + stairRun][pieces[currentUnit][1]] == 77 && cellCodes[pieces[currentUnit][0] + stairRun + 1][pieces[currentUnit][1]]
										% 10 + 1 == cellCodes[pieces[currentUnit][0] + stairRun][pieces[currentUnit][1]] % 10);
								if (cellCodes[pieces[currentUnit][0] + stairRun + 1][pieces[currentUnit][1]] % 10 + 1 == cellCodes[pieces[currentUnit][0] + stairRun][pieces[currentUnit][1]] % 10)
								{
									stairRun--;
									pieces[currentUnit][4] = 12;
									pieces[currentUnit][13] = 2 * stairRun + 2;
									if (occupancy[pieces[currentUnit][0] + 1 + stairRun][pieces[currentUnit][1]] != 99)
									{
										pieces[currentUnit][4] = 13;
										pieces[currentUnit][13] = 2 * stairRun;
									}
								}
								else
								{
									pieces[currentUnit][4] = 13;
									pieces[currentUnit][13] = 2 * stairRun;
								}
							}
							else if (cellCodes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] % 10 <= cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10
									&& cellCodes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] % 10 != 0)
							{
								if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 10 == 7 && cellTypes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] / 10 != 7
										&& cellCodes[pieces[currentUnit][0] + 1][pieces[currentUnit][1]] % 10 == cellCodes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10)
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
							else
							{
								pieces[currentUnit][4] = 0;
								playMusic("/target_invalid.mid");
							}
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[currentUnit][0] + 1 && pieces[other][1] == pieces[currentUnit][1])
								{
									pieces[currentUnit][4] = 0;
									playMusic("/target_invalid.mid");
								}
							}
						}
						break;
					case FIRE:
					case KEY_NUM5:
						if (cleared)
						{
							int row = pieces[currentUnit][0];
							int col = pieces[currentUnit][1];
							int pullDir = 0;
							int frontRow = 0;
							int frontCol = 0;
							int backRow = 0;
							int backCol = 0;
							int farRow = 0;
							int farCol = 0;
							int throwRow = 0;
							int throwCol = 0;
							// neighbour cells in the facing direction and the opposite one
							switch (pieces[currentUnit][5])
							{
								case 0:
									frontRow = row;
									frontCol = col - 1;
									backRow = row;
									backCol = col + 1;
									farRow = row;
									farCol = col - 2;
									throwRow = row;
									throwCol = col - 5;
									pullDir = 2;
									break;
								case 1:
									frontRow = row - 1;
									frontCol = col;
									backRow = row + 1;
									backCol = col;
									farRow = row - 2;
									farCol = col;
									throwRow = row - 5;
									throwCol = col;
									pullDir = 3;
									break;
								case 2:
									frontRow = row;
									frontCol = col + 1;
									backRow = row;
									backCol = col - 1;
									farRow = row;
									farCol = col + 2;
									throwRow = row;
									throwCol = col + 5;
									pullDir = 0;
									break;
								case 3:
									frontRow = row + 1;
									frontCol = col;
									backRow = row - 1;
									backCol = col;
									farRow = row + 2;
									farCol = col;
									throwRow = row + 5;
									throwCol = col;
									pullDir = 1;
									break;
								default:
									break;
							}
							if (throwRow < 0)
							{
								throwRow = 0;
							}
							if (throwRow > 13)
							{
								throwRow = 13;
							}
							if (throwCol < 0)
							{
								throwCol = 0;
							}
							if (throwCol > 13)
							{
								throwCol = 13;
							}
							if (cellTypes[frontRow][frontCol] / 100 == 9 && cellCodes[frontRow][frontCol] % 10 - 1 == cellCodes[row][col] % 10)
							{
								pieces[currentUnit][4] = 15;
							}
							else if (cellTypes[frontRow][frontCol] == 7 && cellCodes[frontRow][frontCol] % 10 - 1 == cellCodes[row][col] % 10)
							{
								pieces[currentUnit][13] = 2;
							}
							else if (cellTypes[frontRow][frontCol] != 14 && cellTypes[frontRow][frontCol] != 15 && cellTypes[frontRow][frontCol] != 16 && cellTypes[frontRow][frontCol] != 17)
							{
								if (pieces[currentUnit][2] == 0)
								{
									if (cellCodes[row][col] % 10 + 1 == cellCodes[frontRow][frontCol] % 10)
									{
										pieces[currentUnit][4] = 4;
										playMusic("/jump.mid");
										if (occupancy[frontRow][frontCol] != 99)
										{
											pieces[currentUnit][4] = 0;
											playMusic("/target_invalid.mid");
										}
									}
									else if (cellCodes[row][col] % 10 == cellCodes[frontRow][frontCol] % 10 && cellTypes[row][col] / 10 == 7)
									{
										pieces[currentUnit][4] = 4;
										playMusic("/jump.mid");
										if (occupancy[frontRow][frontCol] != 99)
										{
											pieces[currentUnit][4] = 0;
											playMusic("/target_invalid.mid");
										}
									}
								}
								else if (pieces[currentUnit][2] == 1)
								{
									// base is multiplied in place before it is used. With a
									// resulting value of 10 and a front height of 143, the test
									// here reads 143 % 100 / 10 = 4, and the next test reads 143 %
									// 10 / 1 = 3.
									base *= 10;
									if (cellCodes[frontRow][frontCol] % (base * 10) / base == 4 && cellCodes[row][col] % 10 >= cellCodes[farRow][farCol] % 10)
									{
										pieces[currentUnit][4] = 5;
										animPhases[0] = 2;
										animPhases[1] = 0;
										animPhases[2] = pieces[currentUnit][0];
										animPhases[3] = pieces[currentUnit][1];
										// animPhases holds the action kind, 0, and the starting
										// cell. Kind 2 is written here, 1 for a throw and 3 when
										// the front piece is moved back.
										if (cellCodes[pieces[currentUnit][0] + deltaRow + deltaRow][pieces[currentUnit][1] + deltaCol + deltaCol] / farScale != 2)
										{
											playMusic("/push.mid");
										}
										for (int other = 0; other < pieceCount; other++)
										{
											if (pieces[other][0] == farRow && pieces[other][1] == farCol)
											{
												pieces[currentUnit][4] = 0;
												playMusic("/target_invalid.mid");
												break;
											}
										}
									}
									else if (cellCodes[frontRow][frontCol] % base / (base / 10) == 4
											&& cellCodes[row][col] % 10 == cellCodes[frontRow][frontCol] % 10 && cellTypes[row][col] / 10 == 7)
									{
										pieces[currentUnit][4] = 5;
										animPhases[0] = 2;
										animPhases[1] = 0;
										animPhases[2] = pieces[currentUnit][0];
										animPhases[3] = pieces[currentUnit][1];
										playMusic("/push.mid");
										for (int other = 0; other < pieceCount; other++)
										{
											if (pieces[other][0] == farRow && pieces[other][1] == farCol)
											{
												pieces[currentUnit][4] = 0;
												playMusic("/target_invalid.mid");
												break;
											}
										}
									}
									if (pieces[currentUnit][0] + deltaRow + deltaRow < 14 && pieces[currentUnit][0] + deltaRow + deltaRow > 0 && pieces[currentUnit][1] + deltaCol + deltaCol < 14
											&& pieces[currentUnit][1] + deltaCol + deltaCol > 0 && (cellTypes[pieces[currentUnit][0] + deltaRow + deltaRow][pieces[currentUnit][1] + deltaCol + deltaCol] / 100
											== 6 || cellTypes[pieces[currentUnit][0] + deltaRow + deltaRow][pieces[currentUnit][1] + deltaCol + deltaCol] / 10 == 7))
									{
										pieces[currentUnit][4] = 0;
										playMusic("/target_invalid.mid");
									}
								}
								else if (pieces[currentUnit][2] == 2)
								{
									for (int other = 0; other < pieceCount; other++)
									{
										if (pieces[other][0] == frontRow && pieces[other][1] == frontCol
												&& cellCodes[row][col] % 10 == cellCodes[frontRow][frontCol] % 10 && occupancy[throwRow][throwCol] == 99)
										{
											heldHeight = (short) (cellCodes[throwRow][throwCol] % 10);
											animPhases[0] = 1;
											animPhases[1] = 0;
											animPhases[2] = pieces[currentUnit][0];
											animPhases[3] = pieces[currentUnit][1];
											pieces[currentUnit][4] = 2;
											pieces[currentUnit][13] = 4;
											pieces[other][4] = 3;
											// The thrown piece takes the thrower's facing.
											// heldHeight keeps the target level.
											pieces[other][10] = 100;
											pieces[other][5] = pieces[currentUnit][5];
											pieces[other][13] = 4;
											playMusic("/throw.mid");
											break;
										}
									}
								}
								if (cellCodes[row][col] % 10 - 1 == cellCodes[frontRow][frontCol] % 10 && cellCodes[row][col] % 10 >= cellCodes[backRow][backCol] % 10)
								{
									for (int other = 0; other < pieceCount; other++)
									{
										if (pieces[other][0] == frontRow && pieces[other][1] == frontCol && occupancy[backRow][backCol] == 99)
										{
											animPhases[0] = 3;
											animPhases[1] = 0;
											animPhases[2] = frontRow;
											animPhases[3] = frontCol;
											pieces[currentUnit][4] = 6;
											pieces[currentUnit][13] = 2;
											pieces[other][4] = 8;
											pieces[other][13] = 3;
											pieces[other][12] = 0;
											pieces[other][5] = pullDir;
											return;
										}
									}
									return;
								}
							}
							else if (cellCodes[frontRow][frontCol] % 10 - 1 == cellCodes[row][col] % 10)
							{
								pieces[currentUnit][4] = 22;
								gameState = 17;
								pieces[currentUnit][13] = 2;
							}
							return;
						}
						break;
					case KEY_POUND:
						if (gameState == 5)
						{
							loadLevel(levelNum);
							return;
						}
						break;
					case KEY_STAR:
						mirrorBoard();
						return;
					case KEY_NUM0:
						if (cleared)
						{
							cleared = false;
							// '0' cycles currentUnit over 0..pieceCount-1. With a single piece,
							// only cleared is cleared.
							currentUnit++;
							if (currentUnit >= pieceCount)
							{
								currentUnit = 0;
							}
							if (pieceCount != 1)
							{
								pieces[currentUnit][4] = 9;
								pieces[currentUnit][13] = 1;
								if (occupancy[pieces[currentUnit][0]][pieces[currentUnit][1]] >= 10 && occupancy[pieces[currentUnit][0]][pieces[currentUnit][1]] < 99)
								{
									int tens = occupancy[pieces[currentUnit][0]][pieces[currentUnit][1]] / 10 - 1;
									occupancy[pieces[currentUnit][0]][pieces[currentUnit][1]] = (occupancy[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10 + 1) * 10 + tens;
								}
							}
						}
						break;
					case KEY_NUM2:
						// Ten pixels per row, plus two rows and frontHeight.
						boardHeight = (short) ((maxRowCol - minRowCol + 2 + frontHeight) * 10);
						// With a 150 px map on a 100 px screen, offsetY goes 0 to 30, because (25
						// - 0) / 10 = 2. A second press fails, because (25 - 30) / 10 = 0.
						if (screenHeight - 20 < boardHeight && ((boardHeight - screenHeight) / 2 - offsetY) / 10 > 1)
						{
							offsetY += 30;
							return;
						}
						break;
					case KEY_NUM4:
						boardWidth = (short) ((maxDiagonal - minDiagonal + 2) * 10);
						// With a 150 px map on a 128 px screen, (11 - offsetX) / 20 stays above -1
						// while offsetX < 31. Integer division truncates toward zero, so offsetX
						// steps 0, 20, 40 and then stops.
						if (screenWidth < boardWidth && ((boardWidth - screenWidth) / 2 - offsetX) / 20 > -1)
						{
							offsetX += 20;
							return;
						}
						break;
					case KEY_NUM6:
						boardWidth = (short) ((maxDiagonal - minDiagonal + 2) * 10);
						if (screenWidth < boardWidth && ((boardWidth - screenWidth) / 2 + offsetX) / 20 > -1)
						{
							offsetX -= 20;
							return;
						}
						break;
					case KEY_NUM8:
						boardHeight = (short) ((maxRowCol - minRowCol + 2 + frontHeight) * 10);
						if (screenHeight - 20 < boardHeight && ((boardHeight - screenHeight) / 2 + offsetY) / 10 > 1)
						{
							offsetY -= 30;
							return;
						}
						break;
					default:
						break;
				}
				break;
			case 7:
				if (key == KEY_NUM5)
				{
					gameState = 28;
					nextScene = 8;
					isAttacking = false;
					menuState = 0;
					demoMode = false;
					paused = false;
					resultTimer = 0;
					stopMusic();
					return;
				}
				break;
			case 15:
				{
					int maxIndex = featureCount <= 0 ? 3 : 4;
					switch (key)
					{
						case -8:
						case -7:
							if (dialogState != 34)
							{
								gameState = 6;
								animStep = 2;
							}
							break;
						case UP:
							if (dialogState == 34)
							{
								break;
							}
							if (extraOptions)
							{
								maxIndex = 4;
							}
							flags[1]--;
							if (flags[1] < 1)
							{
								flags[1] = (short) maxIndex;
							}
							break;
						case DOWN:
							if (dialogState == 34)
							{
								break;
							}
							if (extraOptions)
							{
								maxIndex = featureCount <= 0 ? 3 : 4;
							}
							flags[1]++;
							if (flags[1] > maxIndex)
							{
								flags[1] = 1;
							}
							break;
						case FIRE:
							switch (flags[1])
							{
								case 1:
									gameState = 6;
									break;
								case 2:
									gameState = 28;
									nextScene = 15;
									menuState = 15;
									busy = true;
									break;
								case 3:
									if (featureCount <= 0)
									{
										dialogState = 34;
										extraOptions = false;
										busy = false;
										break;
									}
									gameState = 28;
									nextScene = 15;
									menuState = 5;
									flags[1] = 0;
									break;
								case 4:
									dialogState = 34;
									extraOptions = false;
									busy = false;
									break;
								default:
									break;
							}
							break;
						case KEY_NUM1:
							if (dialogState != 34)
							{
								break;
							}
							gameState = 28;
							nextScene = 8;
							menuState = 0;
							demoMode = false;
							paused = false;
							isAttacking = false;
							resultTimer = 0;
							dialogState = 0;
							break;
						case KEY_NUM2:
							if (dialogState == 34)
							{
								dialogState = 0;
								flags[1] = 1;
							}
							break;
						default:
							break;
					}
					return;
				}
			case 26:
				animStep = 2;
				return;
			case 27:
				// Levels 45, 46 and 47 page through 12, 5 and 7 help steps here. Any other level
				// stops the music and only sets animStep.
				if (levelNum == 45)
				{
					hintTimer++;
					if (hintTimer >= 12)
					{
						animState = 2;
						hintTimer = 0;
						return;
					}
					break;
				}
				if (levelNum == 46)
				{
					hintTimer++;
					if (hintTimer >= 5)
					{
						animState = 2;
						hintTimer = 0;
						return;
					}
					break;
				}
				if (levelNum == 47)
				{
					hintTimer++;
					if (hintTimer >= 7)
					{
						animState = 2;
						hintTimer = 0;
						return;
					}
					break;
				}
				stopMusic();
				animStep = 2;
				return;
			default:
				break;
		}
	}

	/**
	 * When keyPhase is 2 it goes back to 0 and pendingKey jumps to 9999. When it is 1 it moves to
	 * 3. Any release clears the arrow direction.
	 */
	public final void keyReleased(int keyCode) {
        if (guardKey5 != SplashCanvas.checksums[5]) return;
		if ((this.keyPhase == 2)) {
			this.pendingKey = 9999;
			this.keyPhase = 0;
		}
		if ((this.keyPhase == 1))
			this.keyPhase = 3;
		
		this.arrowDirection = 0;
	}

	/**
	 * Returns false and does nothing when guardKey4 differs from the stored value. Otherwise the
	 * setup is loaded before the intro stage is read, and music resumes only on the title stage,
	 * 2.
	 */
	public final boolean resume() {
        if (guardKey4 != SplashCanvas.checksums[4]) return false;
        this.loadSetup();
        if ((this.introStage == 2)) {
            this.resumeMusic();
            this.introTimer = 0;
        }
        this.handleKeyCalls = 0;
        this.running = false;
        return true;
	}

	public final boolean pause() {
        if (guardKey3 != SplashCanvas.checksums[3]) return false;
		this.running = true;
        this.pauseMusic();
        return true;
	}

	private void changeState(byte newState) {
        if (guardKey1 != SplashCanvas.checksums[1]) return;
		switch (newState) {
            case 15:
                this.loadTileImages();
                this.gameState = 2;
                this.pieces[this.currentUnit][12] = 0;
                break;

            case 20:
                loadLevelImages();
                stopMusic();
                gameState = 7;
                break;

            case 19:
                loadLevelImages();
                stopMusic();
                this.pieces[this.currentUnit][12] = 0;
                this.gameState = 2;
                this.menuState = 0;
                break;

            case 11:
                loadUiImages();
                this.flags[1] = 1; // need background
                this.gameState = 15;
                // leaves without the garbage collection below
                return;

            case 4:
                loadUiImages();
                stopMusic();
                this.themeIndex = 0;
                this.gameState = 6;
                break;

            case 5:
                loadUiImages();
                stopMusic();
                gameState = 6;
                break;

            case 14:
                this.animStep = 2;
                this.flags[1] = 1; // need background
                this.gameState = 15;
                break;

            case 10:
                stopMusic();
                this.flags[1] = 1; // need background
                this.gameState = 15;
                break;

            case 16:
                try {
                    this.charImages[0] = Image.createImage("/char01.png");
                    this.charImages[1] = Image.createImage("/char02.png");
                    this.charImages[2] = Image.createImage("/char03.png");
                    this.flippedCharImages[0] = Image.createImage("/char01_flip.png");
                    this.flippedCharImages[1] = Image.createImage("/char02_flip.png");
                    this.flippedCharImages[2] = Image.createImage("/char03_flip.png");
                } catch (Exception e) {
                    System.out.println(e);
                }
                this.animStep = 2;
                this.flags[1] = 1; // need background
                this.gameState = 15;
                break;

            case 17:
                try {
                    this.optionsImage = Image.createImage("/options.png");
                } catch (Exception e) {
                    System.out.println(e);
                }
                this.gameState = 2;
                this.pieces[this.currentUnit][12] = 0;
                break;

            case 6:
                loadAllImages();
                levelNum = 15;
                loadTileVariants();
                stopMusic();
                this.gameState = 6;
                break;

            case 9:
                loadLevelImages();
                stopMusic();
                this.gameState = 2;
                this.pieces[this.currentUnit][12] = 0;
                break;

            case 8:
                loadLevelImages();
                this.gameState = 2;
                this.pieces[this.currentUnit][12] = 0;
                break;

            case 7:
                loadLevelImages();
                stopMusic();
                this.gameMode = 2;
                loadUiImages();
                loadLevelImages();

                this.gameState = 2;
                this.menuState = 0;

                this.pieces[this.currentUnit][12] = 0;

                break;

            case 2:
                try {
                    this.logoImages[3] = Image.createImage("/zio_logo_brew.png");
                    this.backgroundImage = Image.createImage("/logo2.png");
                } catch (Exception e) {
                    System.out.println(e);
                }
                this.gameState = 1;
                this.introStage = 0;
                stopMusic();
                break;

            default:
                break;
        }
        System.gc();
	}

	/**
	 * Stores level 1 as the highest level reached. The store is first opened without creating it,
	 * so when it does not exist the exception is swallowed and nothing is written.
	 */
	private static void resetSavedLevel() {
        if (clearGuard != SplashCanvas.checksums[6]) return;
        RecordStore record = null;
		try {
            record = RecordStore.openRecordStore("gamedata", false);
            if ((record.getNumRecords() > 0)) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
										dataOutputStream.writeShort(1);
										dataOutputStream.flush();
										dataOutputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                record = null;
                try {
					record = RecordStore.openRecordStore("gamedata", true);
                                try {
                                    if (record.getNumRecords() > 0) {
                                            record.setRecord(1, byteArray, 0, byteArray.length);
                                    }
                                    else {
                                            record.addRecord(byteArray, 0, byteArray.length);
                                    }
                                }
                                catch (Exception ex) {}
                                record.closeRecordStore();
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            record.closeRecordStore();
        } catch (Exception ignored) { }
    }

    private static boolean hasSavedData() {
        if (guardKey5 != SplashCanvas.checksums[5]) return false;
		boolean result = false;
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore("gamedata", false);

            if ((record.getNumRecords() > 0)) {
				result = true;
            }
            record.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
    }

    private static boolean isUnlocked() {
        if (guardKey1 != SplashCanvas.checksums[1]) return false;
        return true;
    }

    private boolean isBlockedByUnit() {
        if (guardKey7 != SplashCanvas.checksums[7]) return false;
        final int piecePosX = this.pieces[this.currentUnit][0];
        final int piecePosY = this.pieces[this.currentUnit][1];
        int attemptPosX = 0;
        int attemptPosY = 0;
        int boundaryPosX = 0; // cell five steps ahead, clamped to the board
        int boundaryPosY = 0;
        switch (this.pieces[this.currentUnit][5]) {
            case 0:
                attemptPosX = piecePosX;
                attemptPosY = piecePosY - 1;
                boundaryPosX = piecePosX;
                boundaryPosY = piecePosY - 5;
                break;
            case 1:
                attemptPosX = piecePosX - 1;
                attemptPosY = piecePosY;
                boundaryPosX = piecePosX - 5;
                boundaryPosY = piecePosY;
                break;
            case 2:
                attemptPosX = piecePosX;
                attemptPosY = piecePosY + 1;
                boundaryPosX = piecePosX;
                boundaryPosY = piecePosY + 5;
                break;
            case 3:
                attemptPosX = piecePosX + 1;
                attemptPosY = piecePosY;
                boundaryPosX = piecePosX + 5;
                boundaryPosY = piecePosY;
                break;
            default:
                break;
        }
        if ((boundaryPosX < 0)) {
            boundaryPosX = 0;
        }
        if ((boundaryPosX > 13)) {
            boundaryPosX = 13;
        }
        if ((boundaryPosY < 0)) {
            boundaryPosY = 0;
        }
        if ((boundaryPosY > 13)) {
            boundaryPosY = 13;
        }
        boolean blocked = false;
        for (int p = 0; p < this.pieceCount; ++p) {
            // The cellCodes lookups come after the position test, so the attempt cell is only
            // indexed once some other piece actually stands on it. All four conditions must hold:
            // another piece on the next cell, both cells with equal cellCodes modulo 10, and a
            // value of 99 in occupancy at the clamped far cell.
            if ((p != this.currentUnit) && (this.pieces[p][0] == attemptPosX) && (this.pieces[p][1] == attemptPosY) && (this.cellCodes[piecePosX][piecePosY] % 10 == this.cellCodes[attemptPosX][attemptPosY] % 10) && (this.occupancy[boundaryPosX][boundaryPosY] == 99)) {
                blocked = true;
                break;
            }
        }
        return blocked;
    }
}
