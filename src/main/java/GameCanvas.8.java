import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public TeamUpMidlet midlet;
    public Display display;
    public short arrowDirection;
    public short introTimer;
    public boolean active;
    public short idleTicks;
    public int idleTimer;
    public int idleCount;
    public boolean running;
    public int volume = 100;
    public Image[] charImages = new Image[3];
    public Image[] badgeImages = new Image[3];
    public Image[] iconImages = new Image[4];
    public Image[] spriteImages = new Image[10];
    public Image[] logoImages = new Image[5];
    public Image[] menuImages = new Image[3];
    public Image[] textImages = new Image[11];
    public int frameCount;
    public int frameDelay;
    public Image backgroundImage;
    public Image optionsImage;
    public Image[] unitImages = new Image[6];
    public short pieceCount;
    public int[][] occupancy = new int[14][14];
    public int[][] tileHeights = new int[14][14];
    public short levelNum;
    public int timer;
    public short[] flags = new short[4];
    public short animFrame;
    public short gameState;
    public short menuState;
    public short difficulty;
    public int[][] pieces = new int[6][14];
    public short currentUnit;
    public short animStep;
    public short cameraOffsetX;
    // integrity values compared against SplashCanvas.checksums at the same index
    public static int checksum1 = 38339;
    public static int checksum3 = 15646;
    public static int checksum4 = 55365;
    public static int checksum5 = 7072;
    public static int checksum6 = 45969;
    public static int checksum7 = 55365;

	/**
	 * When idleCount is 2 it goes back to 0 and idleTimer jumps to 9999. When it is 1 it moves to
	 * 3. Any release clears the arrow direction.
	 */
	public final void keyReleased(int kCode) {
        if (checksum5 != SplashCanvas.checksums[5]) return;
		if ((this.idleCount == 2)) {
			this.idleTimer = 9999;
			this.idleCount = 0;
		}
		if ((this.idleCount == 1))
			this.idleCount = 3;
		
		this.arrowDirection = 0;
	}

	/**
	 * Returns false and does nothing when checksum4 differs from the stored value. Otherwise the
	 * setup is loaded before the camera offset is read, and music resumes only when that offset is
	 * 2.
	 */
	public final boolean tickGame() {
        if (checksum4 != SplashCanvas.checksums[4]) return false;
        this.loadSetup();
        if ((this.cameraOffsetX == 2)) {
            this.resumeMusic();
            this.introTimer = 0;
        }
        this.idleTicks = 0;
        this.running = false;
        return true;
	}

	/**
	 * Sets running and pauses music. Returns false without either when the integrity value
	 * differs.
	 */
	public final boolean startRound() {
        if (checksum3 != SplashCanvas.checksums[3]) return false;
		this.running = true;
        this.pauseMusic();
        return true;
	}

	/**
	 * Each state change that sets gameState to 2 also clears column 12 of the current unit's row.
	 * Values with no case still run the garbage collection.
	 */
	private void changeState(byte newState) {
        if (checksum1 != SplashCanvas.checksums[1]) return;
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
                this.animFrame = 0;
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
                // A failed image load is only printed, and the state still changes. The image
                // slots then keep their earlier contents.
                try {
                    this.charImages[0] = Image.createImage("/char01.png");
                    this.charImages[1] = Image.createImage("/char02.png");
                    this.charImages[2] = Image.createImage("/char03.png");
                    this.badgeImages[0] = Image.createImage("/char01_flip.png");
                    this.badgeImages[1] = Image.createImage("/char02_flip.png");
                    this.badgeImages[2] = Image.createImage("/char03_flip.png");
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
                this.difficulty = 2;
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
                this.cameraOffsetX = 0;
                stopMusic();
                break;

            default:
                break;
        }
        System.gc();
	}

	/**
	 * The store is first opened without creating it, so when it does not exist the exception is
	 * swallowed and nothing is written.
	 */
	private static void saveData() {
        if (checksum6 != SplashCanvas.checksums[6]) return;
        RecordStore record = null;
		try {
            record = RecordStore.openRecordStore("gamedata", false);
            if ((record.getNumRecords() > 0)) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
										// The payload is a single short, 2 bytes.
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
                                    // An existing store gets record 1 overwritten. An empty one
                                    // gets its first record added.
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

    /**
     * False when the integrity value differs, when the store is missing, or when it holds no
     * records.
     */
    private static boolean hasSavedData() {
        if (checksum5 != SplashCanvas.checksums[5]) return false;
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

    /**
     * True exactly when the integrity value matches.
     */
    private static boolean isUnlocked() {
        if (checksum1 != SplashCanvas.checksums[1]) return false;
        return true;
    }

    /**
     * Returns false when the integrity value differs.
     */
    private boolean isBlockedByUnit() {
        if (checksum7 != SplashCanvas.checksums[7]) return false;
        final int piecePosX = this.pieces[this.currentUnit][0];
        final int piecePosY = this.pieces[this.currentUnit][1];
        int attemptPosX = 0;
        int attemptPosY = 0;
        int boundaryPosX = 0; // cell five steps ahead, clamped to the board
        int boundaryPosY = 0;
        // Column 5 holds the facing. 0 steps y minus 1, 1 steps x minus 1, 2 steps y plus 1 and 3
        // steps x plus 1. Any other value leaves both cells at (0,0).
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
        // Only the far cell is clamped to the 0..13 board. A piece at x=2 facing 1 gives -3, which
        // becomes 0. The next cell is used as computed.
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
        // pieces has 6 rows, so pieceCount must not exceed 6.
        for (int p = 0; p < this.pieceCount; ++p) {
            // The tileHeights lookups come after the position test, so the attempt cell is only
            // indexed once some other piece actually stands on it. All four conditions must hold:
            // another piece on the next cell, both cells with equal tileHeights modulo 10, and a
            // value of 99 in occupancy at the clamped far cell.
            if ((p != this.currentUnit) && (this.pieces[p][0] == attemptPosX) && (this.pieces[p][1] == attemptPosY) && (this.tileHeights[piecePosX][piecePosY] % 10 == this.tileHeights[attemptPosX][attemptPosY] % 10) && (this.occupancy[boundaryPosX][boundaryPosY] == 99)) {
                blocked = true;
                break;
            }
        }
        return blocked;
    }

}
