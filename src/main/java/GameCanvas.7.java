import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Holds all menu and play state in public fields. Key input is dispatched on gameState, and
 * changes of screen go through gameState 28 with nextScene.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public TeamUpMidlet midlet;
	public Display display;
	public short levelScrollDirection;
	public short splashTimer;
	public int confirmIndex;
	public boolean showExtraOption;
	public boolean fromPauseMenu;
	public short introOverlay;
	public short keyRepeatCount;
	public int currentKey;
	public int keyState;
	public int tickDelay = 100;
	public Image[] arrowImages = new Image[4];
	public Image[] gemImages = new Image[20];
	public Image[] spItemImages = new Image[10];
	public Image[] gameImages = new Image[4];
	public Image[] hudsImages = new Image[4];
	public short loadCounter;
	public short screenWidth;
	public short screenHeight;
	public byte nextScene;
	public short confirmDialog;
	public int digitDivisor;
	public short pieceCount;
	public short slideLength;
	public int digitScale;
	/**
	 * All boards are 14x14 and indexed [row][col]. heightBoard % 10 is the level compared between
	 * cells, and occupancyBoard value 99 marks a cell a piece may enter.
	 */
	public int[][] occupancyBoard = new int[14][14];
	public int[][] heightBoard = new int[14][14];
	public int[][] tileBoard = new int[14][14];
	public int rowOffset;
	public short currentLevel;
	public int minCol;
	public int maxCol;
	public int maxRow;
	public int minRow;
	public short mapPixelWidth;
	public short mapPixelHeight;
	public int auxCounter;
	public int auxTimer;
	public int auxValue;
	public int[] lastAction = new int[4];
	public short[] menuIndex = new short[4];
	public short deltaRow;
	public short deltaCol;
	public short scrollX;
	public short scrollY;
	public short helpStep;
	public short helpState;
	public short gameState;
	public short menuState;
	public short playMode;
	public short savedGameState;
	public short selectedLevel;
	public short helpPage;
	public short optionIndex;
	public boolean optionsOpen;
	public boolean optionEditing;
	public short resultTimer;
	/**
	 * Up to six pieces, each with 14 ints. [0] is the row and [1] the column; [2] selects the
	 * action, [4] the current action code, [5] the facing and [13] a step count.
	 */
	public int[][] pieces = new int[6][14];
	public int animFrame;
	public boolean musicOn;
	public boolean soundOn;
	public short selectedPiece;
	public short throwHeight;
	public short repaintMode;
	public int[] startRows = new int[4];
	public int[] startCols = new int[4];
	public boolean inGameSettings;
	public boolean gameOverShown;
	public boolean levelWon;
	public boolean canMove;
	public boolean tutorialActive;
	public short introStep;
	public boolean hasMusicOption;
	public boolean hasSoundOption;
	public int audioSupport;
	/**
	 * Compared against IntegrityTable.values[0] and [3] before any key is handled.
	 */
	public static int checkValue0 = 51658;
	public static int checkValue3 = 15646;

	public final void keyPressed(int keyCode)
	{
		// integrity check: ignore input when the table does not match
		if (checkValue0 != IntegrityTable.values[0])
		{
			return;
		}
		// Must be reset before handleKey, which increments it and skips its second call.
		keyRepeatCount = 0;
		int gameAction = getGameAction(keyCode);
		// digits, soft keys, clear, '#' and '*' are kept as raw key codes, the rest as game actions
		if (keyCode >= 48 && keyCode <= 57 || keyCode == -6 || keyCode == -7 || keyCode == -8 || keyCode == 35 || keyCode == 42)
		{
			this.currentKey = keyCode;
		}
		else
		{
			this.currentKey = gameAction;
		}
		if (gameState == 5)
		{
			keyState = 1;
			// In play, these keys are handled once and then cleared with 9999 and keyState 0.
			// Every other key, such as direction game actions, keeps currentKey and keyState set,
			// so repeated handleKey calls act on it again.
			if (keyCode != 35 && keyCode != 48 && keyCode != 42 && keyCode != -8 && keyCode != -7 && keyCode != 42 && keyCode != 50 && keyCode != 52
					&& keyCode != 54 && keyCode != 56 && keyCode != 8)
			{
				handleKey();
				return;
			}
			handleKey();
			this.currentKey = 9999;
			keyState = 0;
			return;
		}
		// The title screen accepts only '5' (53). Every other key is dropped before keyState is
		// set.
		if (gameState == 1 && keyCode != 53)
		{
			return;
		}
		keyState = 1;
		handleKey();
		this.currentKey = 9999;
		keyState = 0;
	}

	/**
	 * keyPressed resets keyRepeatCount to 0, so the first call after a press counts 1 and acts.
	 * The second call returns at once. Later calls act again as long as currentKey is not 9999 and
	 * keyState is not 0.
	 */
	private void handleKey()
	{
		if (checkValue3 != IntegrityTable.values[3])
		{
			return;
		}
		// This counter is the only thing that drops the second call. Moving the increment below
		// the early returns would change which calls are skipped.
		keyRepeatCount++;
		if (2 == keyRepeatCount)
		{
			return;
		}
		int i = 0;
		// 9999 marks a key that has already been handled
		if (this.currentKey == 9999)
		{
			return;
		}
		if (this.keyState == 0)
		{
			return;
		}
		if (this.keyState == 1)
		{
			this.keyState = 2;
		}
		else if (this.keyState == 3)
		{
			this.keyState = 0;
		}
		int key = this.currentKey;
		switch (gameState)
		{
			case 1:
				if (introOverlay == 0)
				{
					if (introStep <= 1)
					{
						introStep++;
						animFrame = 0;
						if (introStep == 2)
						{
							loadMenuResources();
						}
						splashTimer = 0;
						return;
					}
					if (key == 53)
					{
						introStep = 3;
						gameState = 28;
						nextScene = 19;
						return;
					}
					break;
				}
				if (key == 53)
				{
					introOverlay = 0;
					return;
				}
				break;
			case 2:
				switch (key)
				{
					case -8:
					case -7:
						if (menuState == 0)
						{
							if (key != -8 && key != -7)
							{
								break;
							}
							confirmDialog = 33;
							break;
						}
						if (menuState == 1)
						{
							menuState = 0;
							menuIndex[0] = 0;
							menuIndex[1] = 0;
							break;
						}
						if (menuState != 3 && menuState != 6 && menuState != 2)
						{
							if (menuState == 14)
							{
								menuState = 0;
								menuIndex[0] = 0;
								menuIndex[1] = 0;
								break;
							}
							if (menuState == 15)
							{
								if (fromPauseMenu)
								{
									gameState = 28;
									nextScene = 14;
									helpPage = 0;
									break;
								}
								menuState = 0;
								menuIndex[1] = 0;
								helpPage = 0;
								break;
							}
							if (menuState == 16)
							{
								if (optionEditing)
								{
									optionEditing = false;
									confirmIndex = 0;
									break;
								}
								menuState = 0;
								menuIndex[1] = 0;
								helpPage = 0;
								confirmIndex = 0;
								optionEditing = false;
								optionsOpen = false;
								break;
							}
							if (menuState == 22)
							{
								menuState = 14;
								break;
							}
							if (menuState == 12)
							{
								menuState = 1;
								menuIndex[1] = 0;
								break;
							}
							if (menuState == 5)
							{
								if (inGameSettings)
								{
									gameState = 28;
									if (playMode != 3 && playMode != 4)
									{
										if (playMode == 2)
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
								saveSettings();
								menuIndex[1] = 0;
								break;
							}
							if (menuState == 4)
							{
								if (inGameSettings)
								{
									gameState = 28;
									if (playMode != 3 && playMode != 4)
									{
										if (playMode == 2)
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
								menuIndex[1] = 0;
								helpStep = 0;
								break;
							}
							if (menuState != 7 && menuState != 13 && menuState != 10 && menuState != 11)
							{
								break;
							}
							menuState = 6;
							break;
						}
						menuState = 0;
						menuIndex[1] = 0;
						break;
					// UP and LEFT (and RIGHT and DOWN below) run the same code. The inner key
					// tests split the roles: UP moves the cursor and LEFT changes the value or
					// level, and each case ignores the other's branch.
					case 1:
						if (menuState == 0)
						{
							// While the exit question (33) is shown, the cursor keys are ignored.
							if (confirmDialog == 33 || key != 1)
							{
								break;
							}
							menuIndex[0]--;
							// The main menu has one extra entry when audioSupport > 0, so valid
							// indices are 0..3 without it and 0..4 with it.
							int maxIndex = audioSupport <= 0 ? 3 : 4;
							if (menuIndex[0] < 0)
							{
								menuIndex[0] = (short) maxIndex;
							}
							break;
						}
						if (menuState == 14)
						{
							menuIndex[3] = (short) (menuIndex[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == 2)
							{
								// Level choice wraps within 1..currentLevel, so levels above
								// currentLevel are never offered.
								if (selectedLevel > 1)
								{
									selectedLevel--;
								}
								else
								{
									selectedLevel = currentLevel;
								}
								levelScrollDirection = 1;
							}
							break;
						}
						if (menuState == 16)
						{
							if (!optionEditing && key == 1)
							{
								optionIndex--;
								if (optionIndex < 0)
								{
									optionIndex = 3;
								}
								break;
							}
							if (optionEditing)
							{
								confirmIndex--;
								if (confirmIndex < 0)
								{
									confirmIndex = 1;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == 1)
							{
								// With audioSupport > 1, there are two rows and menuIndex[1]
								// selects music or sound. Otherwise one row toggles every option
								// that exists.
								if (audioSupport > 1)
								{
									menuIndex[1] = (short) (menuIndex[1] != 0 ? 0 : 1);
									break;
								}
								menuIndex[1] = 0;
								break;
							}
							if (key == 2)
							{
								if (audioSupport > 1)
								{
									if (menuIndex[1] == 0)
									{
										musicOn = !musicOn;
										break;
									}
									if (menuIndex[1] == 1)
									{
										soundOn = !soundOn;
									}
									break;
								}
								if (hasMusicOption)
								{
									musicOn = !musicOn;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
								}
							}
							break;
						}
						if (menuState == 15)
						{
							// Help pages wrap within 0..12.
							helpPage--;
							if (helpPage < 0)
							{
								helpPage = 12;
							}
						}
						break;
					case 2:
						if (menuState == 0)
						{
							if (confirmDialog == 33 || key != 1)
							{
								break;
							}
							menuIndex[0]--;
							int maxIndex = audioSupport <= 0 ? 3 : 4;
							if (menuIndex[0] < 0)
							{
								menuIndex[0] = (short) maxIndex;
							}
							break;
						}
						if (menuState == 14)
						{
							menuIndex[3] = (short) (menuIndex[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == 2)
							{
								if (selectedLevel > 1)
								{
									selectedLevel--;
								}
								else
								{
									selectedLevel = currentLevel;
								}
								levelScrollDirection = 1;
							}
							break;
						}
						if (menuState == 16)
						{
							if (!optionEditing && key == 1)
							{
								optionIndex--;
								if (optionIndex < 0)
								{
									optionIndex = 3;
								}
								break;
							}
							if (optionEditing)
							{
								confirmIndex--;
								if (confirmIndex < 0)
								{
									confirmIndex = 1;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == 1)
							{
								if (audioSupport > 1)
								{
									menuIndex[1] = (short) (menuIndex[1] != 0 ? 0 : 1);
									break;
								}
								menuIndex[1] = 0;
								break;
							}
							if (key == 2)
							{
								if (audioSupport > 1)
								{
									if (menuIndex[1] == 0)
									{
										musicOn = !musicOn;
										break;
									}
									if (menuIndex[1] == 1)
									{
										soundOn = !soundOn;
									}
									break;
								}
								if (hasMusicOption)
								{
									musicOn = !musicOn;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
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
					case 5:
						if (menuState == 0)
						{
							if (confirmDialog == 33 || key != 6)
							{
								break;
							}
							menuIndex[0]++;
							int maxIndex = audioSupport <= 0 ? 3 : 4;
							if (menuIndex[0] > maxIndex)
							{
								menuIndex[0] = 0;
							}
							break;
						}
						if (menuState == 14)
						{
							menuIndex[3] = (short) (menuIndex[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == 5)
							{
								if (selectedLevel < currentLevel)
								{
									selectedLevel++;
								}
								else
								{
									selectedLevel = 1;
								}
								levelScrollDirection = 2;
							}
							break;
						}
						if (menuState == 16)
						{
							if (!optionEditing && key == 6)
							{
								optionIndex++;
								if (optionIndex >= 4)
								{
									optionIndex = 0;
								}
								break;
							}
							if (optionEditing)
							{
								confirmIndex++;
								if (confirmIndex >= 2)
								{
									confirmIndex = 0;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == 6)
							{
								if (audioSupport > 1)
								{
									menuIndex[1] = (short) (menuIndex[1] != 0 ? 0 : 1);
									break;
								}
								menuIndex[1] = 0;
								break;
							}
							if (key == 5)
							{
								if (audioSupport > 1)
								{
									if (menuIndex[1] == 0)
									{
										musicOn = !musicOn;
										break;
									}
									if (menuIndex[1] == 1)
									{
										soundOn = !soundOn;
									}
									break;
								}
								if (hasMusicOption)
								{
									musicOn = !musicOn;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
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
					case 6:
						if (menuState == 0)
						{
							if (confirmDialog == 33 || key != 6)
							{
								break;
							}
							menuIndex[0]++;
							int maxIndex = audioSupport <= 0 ? 3 : 4;
							if (menuIndex[0] > maxIndex)
							{
								menuIndex[0] = 0;
							}
							break;
						}
						if (menuState == 14)
						{
							menuIndex[3] = (short) (menuIndex[3] != 0 ? 0 : 1);
							break;
						}
						if (menuState == 22)
						{
							if (key == 5)
							{
								if (selectedLevel < currentLevel)
								{
									selectedLevel++;
								}
								else
								{
									selectedLevel = 1;
								}
								levelScrollDirection = 2;
							}
							break;
						}
						if (menuState == 16)
						{
							if (!optionEditing && key == 6)
							{
								optionIndex++;
								if (optionIndex >= 4)
								{
									optionIndex = 0;
								}
								break;
							}
							if (optionEditing)
							{
								confirmIndex++;
								if (confirmIndex >= 2)
								{
									confirmIndex = 0;
								}
							}
							break;
						}
						if (menuState == 5)
						{
							if (key == 6)
							{
								if (audioSupport > 1)
								{
									menuIndex[1] = (short) (menuIndex[1] != 0 ? 0 : 1);
									break;
								}
								menuIndex[1] = 0;
								break;
							}
							if (key == 5)
							{
								if (audioSupport > 1)
								{
									if (menuIndex[1] == 0)
									{
										musicOn = !musicOn;
										break;
									}
									if (menuIndex[1] == 1)
									{
										soundOn = !soundOn;
									}
									break;
								}
								if (hasMusicOption)
								{
									musicOn = !musicOn;
								}
								if (hasSoundOption)
								{
									soundOn = !soundOn;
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
					case 8:
						if (menuState == 0)
						{
							if (menuIndex[0] == 0)
							{
								menuState = 14;
								break;
							}
							if (menuIndex[0] == 1)
							{
								menuIndex[2] = 4;
								menuState = 15;
								break;
							}
							// Entries shift with audio support. Index 2 opens the sound screen (5)
							// only when audioSupport > 0, and otherwise it is the options screen
							// (16).
							if (menuIndex[0] == 2)
							{
								if (audioSupport <= 0)
								{
									menuState = 16;
									optionsOpen = true;
									optionIndex = 0;
									confirmIndex = 0;
									break;
								}
								menuState = 5;
								menuIndex[1] = 0;
								showExtraOption = false;
								break;
							}
							if (menuIndex[0] == 3)
							{
								if (audioSupport <= 0)
								{
									confirmDialog = 33;
									break;
								}
								menuState = 16;
								optionsOpen = true;
								optionIndex = 0;
								confirmIndex = 0;
								break;
							}
							if (menuIndex[0] == 4)
							{
								confirmDialog = 33;
							}
							break;
						}
						if (menuState == 16)
						{
							optionEditing = true;
							confirmIndex = 0;
							break;
						}
						if (menuState == 14)
						{
							// Entry 0 asks for confirmation (state 18) only when savedGameState is
							// 0. Otherwise FIRE does nothing here.
							if (0 == menuIndex[3])
							{
								if (savedGameState == 0)
								{
									menuState = 18;
								}
								break;
							}
							menuState = 22;
							readSavedGame();
							selectedLevel = currentLevel;
							break;
						}
						if (menuState == 22)
						{
							// Every path that loads a level for nextScene 5 sets loadCounter to
							// 100 first.
							loadCounter = 100;
							nextScene = 5;
							gameState = 28;
							playMode = 0;
							currentLevel = selectedLevel;
							initLevel();
							savedGameState = 0;
							break;
						}
						if (menuState == 5)
						{
							if (inGameSettings)
							{
								gameState = 28;
								if (playMode != 3 && playMode != 4)
								{
									if (playMode == 2)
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
							saveSettings();
							menuIndex[1] = 0;
							break;
						}
						if (menuState == 1)
						{
							if (menuIndex[1] == 0)
							{
								if (hasSavedGame())
								{
									menuState = 12;
									break;
								}
								nextScene = 4;
								gameState = 28;
								playMode = 0;
								initLevel();
								break;
							}
							if (menuIndex[1] == 1)
							{
								readSavedGame();
								loadCounter = 100;
								nextScene = 5;
								gameState = 28;
								playMode = 0;
								initLevel();
							}
							break;
						}
						if (menuState == 12)
						{
							nextScene = 4;
							gameState = 28;
							playMode = 0;
							initLevel();
							break;
						}
						if (menuState == 3)
						{
							if (menuIndex[1] == 0)
							{
								canMove = false;
								gameState = 28;
								playMode = 2;
								nextScene = 6;
								startRows[0] = 6;
								startRows[1] = 7;
								startRows[2] = 0;
								startRows[3] = 0;
								startCols[0] = 3;
								startCols[1] = 0;
								startCols[2] = 3;
								startCols[3] = 0;
								// heightBoard is cleared before startLevel(55) is called.
								for (int row = 0; row < 14; row++)
								{
									for (int col = 0; col < 14; col++)
									{
										heightBoard[row][col] = 0;
									}
								}
								startLevel(55);
							}
							break;
						}
						if (menuState == 6)
						{
							if (menuIndex[1] == 0)
							{
								menuState = 7;
								break;
							}
							if (menuIndex[1] == 1)
							{
								menuState = 13;
								break;
							}
							if (menuIndex[1] == 2)
							{
								menuState = 10;
								break;
							}
							if (menuIndex[1] == 3)
							{
								menuState = 11;
							}
						}
						break;
					// '1' and '2' answer the open question. In state 18 they choose restart or
					// back; with confirmDialog 33 they choose exit or cancel.
					case 49:
						if (menuState == 18)
						{
							nextScene = 4;
							gameState = 28;
							playMode = 0;
							currentLevel = 1;
							resetProgress();
							initLevel();
							break;
						}
						if (menuState == 0 && confirmDialog == 33)
						{
							midlet.exitMIDlet();
						}
						break;
					case 50:
						if (menuState == 18)
						{
							menuState = 14;
							break;
						}
						if (menuState == 0 && confirmDialog == 33)
						{
							confirmDialog = 0;
						}
						break;
					default:
						break;
				}
				repaint();
				return;
			case 5:
				// While help is up in normal play, keys only go to trackCheatKey and page through
				// the tutorial. When tutorialActive is false, the key is dropped.
				if (playMode == 0 && helpState != 0)
				{
					trackCheatKey(key);
					if (tutorialActive)
					{
						switch (currentLevel)
						{
							case 1:
								helpStep++;
								if (helpStep >= 7)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							case 2:
								helpStep++;
								if (helpStep >= 5)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							case 3:
								helpStep++;
								if (helpStep >= 5)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							case 4:
								helpStep++;
								if (helpStep >= 12)
								{
									helpState = 3;
									helpStep = 0;
								}
								// Level 4 restarts the animation on the listed help steps.
								if (helpStep != 0 && helpStep != 1 && helpStep != 2 && helpStep != 5 && helpStep != 6 && helpStep != 8 && helpStep != 9 && helpStep != 11)
								{
									break;
								}
								animFrame = 0;
								break;
							case 10:
								helpStep++;
								if (helpStep >= 2)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							case 23:
								helpState = 3;
								helpStep = 0;
								break;
							case 24:
								helpStep++;
								if (helpStep >= 5)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							case 33:
								helpState = 3;
								helpStep = 0;
								break;
							case 34:
								helpStep++;
								if (helpStep >= 5)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							case 43:
								helpStep++;
								if (helpStep >= 2)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							case 54:
								helpStep++;
								// Level 54 uses > rather than >=, so it shows 16 steps before help
								// ends.
								if (helpStep > 15)
								{
									helpState = 3;
									helpStep = 0;
								}
								break;
							default:
								break;
						}
						return;
					}
					break;
				}
				trackCheatKey(key);
				switch (key)
				{
					// The soft keys stop the music and open the pause menu with its first entry
					// selected.
					case -8:
					case -7:
						stopMusic();
						menuIndex[1] = 1;
						showExtraOption = false;
						gameState = 15;
						return;
					case -6:
						// The left soft key acts only while midlet.leftSoftKeyActive is set.
						if (midlet.leftSoftKeyActive)
						{
							gameState = 27;
							return;
						}
						break;
					case 1:
					case 49:
						if (canMove)
						{
							// Facing in [5] is 1 for up, 0 for left, 2 for right and 3 for down.
							// The move starts as a one-cell step ([4]=1, [13]=2), and the tests
							// below turn it into a slide or cancel it with [4]=0.
							pieces[selectedPiece][4] = 1;
							pieces[selectedPiece][5] = 1;
							pieces[selectedPiece][13] = 2;
							// Reads the cell one row up with no bounds check. The piece must stand
							// at row 1 or lower, and every scan below must stop inside the 14x14
							// board.
							if (tileBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] == 77
									&& heightBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] % 10 - 1 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								// Counts the run of 77 tiles in which each next cell is one level
								// above the last. With three such tiles, slideLength ends at 3.
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0] - slideLength][pieces[selectedPiece][1]] == 77 && heightBoard[pieces[selectedPiece][0] - slideLength - 1][pieces[selectedPiece][1]]
										% 10 - 1 == heightBoard[pieces[selectedPiece][0] - slideLength][pieces[selectedPiece][1]] % 10);
								if (heightBoard[pieces[selectedPiece][0] - slideLength - 1][pieces[selectedPiece][1]] % 10 == heightBoard[pieces[selectedPiece][0] - slideLength][pieces[selectedPiece][1]] % 10)
								{
									pieces[selectedPiece][4] = 10;
									// With slideLength 3 and the cell past the run free (99), this
									// gives [4]=10 and [13]=2*3+2=8.
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0] - 1 - slideLength][pieces[selectedPiece][1]] != 99)
									{
										slideLength--;
										pieces[selectedPiece][4] = 11;
										// The last cell is dropped, so slideLength goes from 3 to
										// 2 and [13] becomes 2*2+2*2=8.
										pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
									}
								}
								else
								{
									slideLength--;
									pieces[selectedPiece][4] = 11;
									pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
								}
								if (slideLength == 0)
								{
									pieces[selectedPiece][13] = 2;
								}
							}
							else if (tileBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] == 79
									&& heightBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								// The same scan for the opposite tile (79). Here each next cell
								// must be one level below the last.
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0] - slideLength][pieces[selectedPiece][1]] == 79 && heightBoard[pieces[selectedPiece][0] - slideLength - 1][pieces[selectedPiece][1]]
										% 10 + 1 == heightBoard[pieces[selectedPiece][0] - slideLength][pieces[selectedPiece][1]] % 10);
								if (heightBoard[pieces[selectedPiece][0] - slideLength - 1][pieces[selectedPiece][1]] % 10 + 1 == heightBoard[pieces[selectedPiece][0] - slideLength][pieces[selectedPiece][1]] % 10)
								{
									slideLength--;
									pieces[selectedPiece][4] = 12;
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0] - 1 - slideLength][pieces[selectedPiece][1]] != 99)
									{
										pieces[selectedPiece][4] = 13;
										pieces[selectedPiece][13] = 2 * slideLength;
									}
								}
								else
								{
									pieces[selectedPiece][4] = 13;
									pieces[selectedPiece][13] = 2 * slideLength;
								}
								if (slideLength == 0)
								{
									pieces[selectedPiece][13] = 2;
								}
							}
							else if (heightBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] % 10 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10
									&& heightBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] % 10 != 0)
							{
								// A plain step is allowed onto a cell at the same level or lower,
								// but never onto level 0. Even at the same level, it is cancelled
								// when leaving a tile in the 70s for one outside them.
								if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] / 10 == 7 && tileBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] / 10 != 7
										&& heightBoard[pieces[selectedPiece][0] - 1][pieces[selectedPiece][1]] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
							else
							{
								pieces[selectedPiece][4] = 0;
								playSound("/target_invalid.mid");
							}
							// Any piece already on the target cell cancels the move, whatever the
							// tile tests decided. playSound may then be called a second time.
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[selectedPiece][0] - 1 && pieces[other][1] == pieces[selectedPiece][1])
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
						}
						break;
					case 2:
					case 55:
						if (canMove)
						{
							pieces[selectedPiece][5] = 0;
							pieces[selectedPiece][4] = 1;
							pieces[selectedPiece][13] = 2;
							if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] == 78
									&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] % 10 - 1 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength] == 78 && heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength - 1]
										% 10 - 1 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength] % 10);
								if (heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength - 1] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength] % 10)
								{
									pieces[selectedPiece][4] = 10;
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1 - slideLength] != 99)
									{
										slideLength--;
										pieces[selectedPiece][4] = 11;
										pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
									}
								}
								else
								{
									slideLength--;
									pieces[selectedPiece][4] = 11;
									pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
								}
								if (slideLength == 0)
								{
									pieces[selectedPiece][13] = 2;
								}
							}
							else if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] == 76
									&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength] == 76 && heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength - 1]
										% 10 + 1 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength] % 10);
								if (heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength - 1] % 10 + 1 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - slideLength] % 10)
								{
									slideLength--;
									pieces[selectedPiece][4] = 12;
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1 - slideLength] != 99)
									{
										pieces[selectedPiece][4] = 13;
										pieces[selectedPiece][13] = 2 * slideLength;
									}
								}
								else
								{
									pieces[selectedPiece][4] = 13;
									pieces[selectedPiece][13] = 2 * slideLength;
								}
								if (slideLength == 0)
								{
									pieces[selectedPiece][13] = 2;
								}
							}
							else if (heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] % 10 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10
									&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] % 10 != 0)
							{
								if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] / 10 == 7 && tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] / 10 != 7
										&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] - 1] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
							else
							{
								pieces[selectedPiece][4] = 0;
								playSound("/target_invalid.mid");
							}
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[selectedPiece][0] && pieces[other][1] == pieces[selectedPiece][1] - 1)
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
						}
						break;
					case 5:
					case 51:
						if (canMove)
						{
							pieces[selectedPiece][4] = 1;
							pieces[selectedPiece][5] = 2;
							pieces[selectedPiece][13] = 2;
							if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] == 76
									&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] % 10 - 1 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength] == 76 && heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength + 1]
										% 10 - 1 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength] % 10);
								if (heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength + 1] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength] % 10)
								{
									pieces[selectedPiece][4] = 10;
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1 + slideLength] != 99)
									{
										slideLength--;
										pieces[selectedPiece][4] = 11;
										pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
									}
								}
								else
								{
									slideLength--;
									pieces[selectedPiece][4] = 11;
									pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
								}
							}
							else if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] == 78
									&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength] == 78 && heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength + 1]
										% 10 + 1 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength] % 10);
								if (heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength + 1] % 10 + 1 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + slideLength] % 10)
								{
									slideLength--;
									pieces[selectedPiece][4] = 12;
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1 + slideLength] != 99)
									{
										pieces[selectedPiece][4] = 13;
										pieces[selectedPiece][13] = 2 * slideLength;
									}
								}
								else
								{
									pieces[selectedPiece][4] = 13;
									pieces[selectedPiece][13] = 2 * slideLength;
								}
							}
							else if (heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] % 10 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10
									&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] % 10 != 0)
							{
								if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] / 10 == 7 && tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] / 10 != 7
										&& heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1] + 1] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
							else
							{
								pieces[selectedPiece][4] = 0;
								playSound("/target_invalid.mid");
							}
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[selectedPiece][0] && pieces[other][1] == pieces[selectedPiece][1] + 1)
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
						}
						break;
					case 6:
					case 57:
						if (canMove)
						{
							pieces[selectedPiece][4] = 1;
							pieces[selectedPiece][5] = 3;
							pieces[selectedPiece][13] = 2;
							if (tileBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] == 79
									&& heightBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] % 10 - 1 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0] + slideLength][pieces[selectedPiece][1]] == 79 && heightBoard[pieces[selectedPiece][0] + slideLength + 1][pieces[selectedPiece][1]]
										% 10 - 1 == heightBoard[pieces[selectedPiece][0] + slideLength][pieces[selectedPiece][1]] % 10);
								if (heightBoard[pieces[selectedPiece][0] + slideLength + 1][pieces[selectedPiece][1]] % 10 == heightBoard[pieces[selectedPiece][0] + slideLength][pieces[selectedPiece][1]] % 10)
								{
									pieces[selectedPiece][4] = 10;
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0] + 1 + slideLength][pieces[selectedPiece][1]] != 99)
									{
										slideLength--;
										pieces[selectedPiece][4] = 11;
										pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
									}
								}
								else
								{
									slideLength--;
									pieces[selectedPiece][4] = 11;
									pieces[selectedPiece][13] = 2 * slideLength + 2 * slideLength;
								}
							}
							else if (tileBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] == 77
									&& heightBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
							{
								slideLength = 0;
								do
								{
									slideLength++;
								} while (tileBoard[pieces[selectedPiece][0] + slideLength][pieces[selectedPiece][1]] == 77 && heightBoard[pieces[selectedPiece][0] + slideLength + 1][pieces[selectedPiece][1]]
										% 10 + 1 == heightBoard[pieces[selectedPiece][0] + slideLength][pieces[selectedPiece][1]] % 10);
								if (heightBoard[pieces[selectedPiece][0] + slideLength + 1][pieces[selectedPiece][1]] % 10 + 1 == heightBoard[pieces[selectedPiece][0] + slideLength][pieces[selectedPiece][1]] % 10)
								{
									slideLength--;
									pieces[selectedPiece][4] = 12;
									pieces[selectedPiece][13] = 2 * slideLength + 2;
									if (occupancyBoard[pieces[selectedPiece][0] + 1 + slideLength][pieces[selectedPiece][1]] != 99)
									{
										pieces[selectedPiece][4] = 13;
										pieces[selectedPiece][13] = 2 * slideLength;
									}
								}
								else
								{
									pieces[selectedPiece][4] = 13;
									pieces[selectedPiece][13] = 2 * slideLength;
								}
							}
							else if (heightBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] % 10 <= heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10
									&& heightBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] % 10 != 0)
							{
								if (tileBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] / 10 == 7 && tileBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] / 10 != 7
										&& heightBoard[pieces[selectedPiece][0] + 1][pieces[selectedPiece][1]] % 10 == heightBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10)
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
							else
							{
								pieces[selectedPiece][4] = 0;
								playSound("/target_invalid.mid");
							}
							for (int other = 0; other < pieceCount; other++)
							{
								if (pieces[other][0] == pieces[selectedPiece][0] + 1 && pieces[other][1] == pieces[selectedPiece][1])
								{
									pieces[selectedPiece][4] = 0;
									playSound("/target_invalid.mid");
								}
							}
						}
						break;
					case 8:
					case 53:
						if (canMove)
						{
							int row = pieces[selectedPiece][0];
							int col = pieces[selectedPiece][1];
							// pullDir is always the opposite of the facing (0 and 2, 1 and 3), so
							// a pulled piece is turned to face back toward the puller.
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
							switch (pieces[selectedPiece][5])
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
							// Only the cell five ahead can leave the 14x14 board, so only it is
							// clamped to 0..13. The front, back and far cells are read unclamped.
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
							// These tests run in order. A tile in the 900s or a tile of exactly 7,
							// either one level above, takes precedence over the per-piece actions.
							if (tileBoard[frontRow][frontCol] / 100 == 9 && heightBoard[frontRow][frontCol] % 10 - 1 == heightBoard[row][col] % 10)
							{
								pieces[selectedPiece][4] = 15;
							}
							else if (tileBoard[frontRow][frontCol] == 7 && heightBoard[frontRow][frontCol] % 10 - 1 == heightBoard[row][col] % 10)
							{
								pieces[selectedPiece][13] = 2;
							}
							else if (tileBoard[frontRow][frontCol] != 14 && tileBoard[frontRow][frontCol] != 15 && tileBoard[frontRow][frontCol] != 16 && tileBoard[frontRow][frontCol] != 17)
							{
								// pieces[p][2] selects the action: 0 jumps, 1 pushes and 2 throws.
								// The level-drop check further down runs for all three.
								if (pieces[selectedPiece][2] == 0)
								{
									// A jump goes up exactly one level, or stays level when the
									// piece stands on a tile in the 70s. The target must be free
									// (99).
									if (heightBoard[row][col] % 10 + 1 == heightBoard[frontRow][frontCol] % 10)
									{
										pieces[selectedPiece][4] = 4;
										playSound("/jump.mid");
										if (occupancyBoard[frontRow][frontCol] != 99)
										{
											pieces[selectedPiece][4] = 0;
											playSound("/target_invalid.mid");
										}
									}
									else if (heightBoard[row][col] % 10 == heightBoard[frontRow][frontCol] % 10 && tileBoard[row][col] / 10 == 7)
									{
										pieces[selectedPiece][4] = 4;
										playSound("/jump.mid");
										if (occupancyBoard[frontRow][frontCol] != 99)
										{
											pieces[selectedPiece][4] = 0;
											playSound("/target_invalid.mid");
										}
									}
								}
								else if (pieces[selectedPiece][2] == 1)
								{
									// digitScale is multiplied in place before it is used. With a
									// resulting value of 10 and a front height of 143, the test
									// here reads 143 % 100 / 10 = 4, and the next test reads 143 %
									// 10 / 1 = 3.
									digitScale *= 10;
									if (heightBoard[frontRow][frontCol] % (digitScale * 10) / digitScale == 4 && heightBoard[row][col] % 10 >= heightBoard[farRow][farCol] % 10)
									{
										pieces[selectedPiece][4] = 5;
										lastAction[0] = 2;
										lastAction[1] = 0;
										lastAction[2] = pieces[selectedPiece][0];
										lastAction[3] = pieces[selectedPiece][1];
										// lastAction holds the action kind, 0, and the starting
										// cell. Kind 2 is written here, 1 for a throw and 3 when
										// the front piece is moved back.
										if (heightBoard[pieces[selectedPiece][0] + deltaRow + deltaRow][pieces[selectedPiece][1] + deltaCol + deltaCol] / digitDivisor != 2)
										{
											playSound("/push.mid");
										}
										// A piece on the far cell cancels the push, even after its
										// sound has played.
										for (int other = 0; other < pieceCount; other++)
										{
											if (pieces[other][0] == farRow && pieces[other][1] == farCol)
											{
												pieces[selectedPiece][4] = 0;
												playSound("/target_invalid.mid");
												break;
											}
										}
									}
									else if (heightBoard[frontRow][frontCol] % digitScale / (digitScale / 10) == 4
											&& heightBoard[row][col] % 10 == heightBoard[frontRow][frontCol] % 10 && tileBoard[row][col] / 10 == 7)
									{
										pieces[selectedPiece][4] = 5;
										lastAction[0] = 2;
										lastAction[1] = 0;
										lastAction[2] = pieces[selectedPiece][0];
										lastAction[3] = pieces[selectedPiece][1];
										playSound("/push.mid");
										for (int other = 0; other < pieceCount; other++)
										{
											if (pieces[other][0] == farRow && pieces[other][1] == farCol)
											{
												pieces[selectedPiece][4] = 0;
												playSound("/target_invalid.mid");
												break;
											}
										}
									}
									// Cancels the push when the cell two ahead holds a tile in the
									// 600s or the 70s. The test is made only when that cell lies
									// strictly inside 1..13 on both axes.
									if (pieces[selectedPiece][0] + deltaRow + deltaRow < 14 && pieces[selectedPiece][0] + deltaRow + deltaRow > 0 && pieces[selectedPiece][1] + deltaCol + deltaCol < 14
											&& pieces[selectedPiece][1] + deltaCol + deltaCol > 0 && (tileBoard[pieces[selectedPiece][0] + deltaRow + deltaRow][pieces[selectedPiece][1] + deltaCol + deltaCol] / 100
											== 6 || tileBoard[pieces[selectedPiece][0] + deltaRow + deltaRow][pieces[selectedPiece][1] + deltaCol + deltaCol] / 10 == 7))
									{
										pieces[selectedPiece][4] = 0;
										playSound("/target_invalid.mid");
									}
								}
								else if (pieces[selectedPiece][2] == 2)
								{
									// A throw needs another piece in the front cell at the same
									// level and a free target. Only the first matching piece is
									// thrown.
									for (int other = 0; other < pieceCount; other++)
									{
										if (pieces[other][0] == frontRow && pieces[other][1] == frontCol
												&& heightBoard[row][col] % 10 == heightBoard[frontRow][frontCol] % 10 && occupancyBoard[throwRow][throwCol] == 99)
										{
											throwHeight = (short) (heightBoard[throwRow][throwCol] % 10);
											lastAction[0] = 1;
											lastAction[1] = 0;
											lastAction[2] = pieces[selectedPiece][0];
											lastAction[3] = pieces[selectedPiece][1];
											pieces[selectedPiece][4] = 2;
											pieces[selectedPiece][13] = 4;
											pieces[other][4] = 3;
											// The thrown piece takes the thrower's facing.
											// throwHeight keeps the target level.
											pieces[other][10] = 100;
											pieces[other][5] = pieces[selectedPiece][5];
											pieces[other][13] = 4;
											playSound("/throw.mid");
											break;
										}
									}
								}
								// When the front cell is one level lower and the back cell is not
								// higher, a piece in front is moved to the back cell, but only if
								// that cell is free.
								if (heightBoard[row][col] % 10 - 1 == heightBoard[frontRow][frontCol] % 10 && heightBoard[row][col] % 10 >= heightBoard[backRow][backCol] % 10)
								{
									for (int other = 0; other < pieceCount; other++)
									{
										if (pieces[other][0] == frontRow && pieces[other][1] == frontCol && occupancyBoard[backRow][backCol] == 99)
										{
											lastAction[0] = 3;
											lastAction[1] = 0;
											lastAction[2] = frontRow;
											lastAction[3] = frontCol;
											pieces[selectedPiece][4] = 6;
											pieces[selectedPiece][13] = 2;
											pieces[other][4] = 8;
											pieces[other][13] = 3;
											pieces[other][12] = 0;
											pieces[other][5] = pullDir;
											return;
										}
									}
									// Returns whether or not a piece was found, so nothing after
									// this branch runs once the level test holds.
									return;
								}
							}
							else if (heightBoard[frontRow][frontCol] % 10 - 1 == heightBoard[row][col] % 10)
							{
								// Tiles 14..17 skip every piece action. When such a tile is one
								// level higher, play switches to gameState 17 instead.
								pieces[selectedPiece][4] = 22;
								gameState = 17;
								pieces[selectedPiece][13] = 2;
							}
							return;
						}
						break;
					case 35:
						if (gameState == 5)
						{
							startLevel(currentLevel);
							return;
						}
						break;
					case 42:
						undoMove();
						return;
					case 48:
						if (canMove)
						{
							canMove = false;
							// '0' cycles selectedPiece over 0..pieceCount-1. With a single piece,
							// only canMove is cleared.
							selectedPiece++;
							if (selectedPiece >= pieceCount)
							{
								selectedPiece = 0;
							}
							if (pieceCount != 1)
							{
								pieces[selectedPiece][4] = 9;
								pieces[selectedPiece][13] = 1;
								if (occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] >= 10 && occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] < 99)
								{
									int tens = occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] / 10 - 1;
									// Swaps and shifts the two digits, ab becoming (b+1)(a-1). For
									// example 23 becomes 41 and 41 becomes 23 again, so two
									// switches restore the value. Only values 10..98 are touched;
									// 99 and single digits are left as they are.
									occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] = (occupancyBoard[pieces[selectedPiece][0]][pieces[selectedPiece][1]] % 10 + 1) * 10 + tens;
								}
							}
						}
						break;
					case 50:
						// Ten pixels per row, plus two rows and rowOffset.
						mapPixelHeight = (short) ((maxRow - minRow + 2 + rowOffset) * 10);
						// With a 150 px map on a 100 px screen, scrollY goes 0 to 30, because (25
						// - 0) / 10 = 2. A second press fails, because (25 - 30) / 10 = 0.
						if (screenHeight - 20 < mapPixelHeight && ((mapPixelHeight - screenHeight) / 2 - scrollY) / 10 > 1)
						{
							scrollY += 30;
							return;
						}
						break;
					case 52:
						mapPixelWidth = (short) ((maxCol - minCol + 2) * 10);
						// With a 150 px map on a 128 px screen, (11 - scrollX) / 20 stays above -1
						// while scrollX < 31. Integer division truncates toward zero, so scrollX
						// steps 0, 20, 40 and then stops.
						if (screenWidth < mapPixelWidth && ((mapPixelWidth - screenWidth) / 2 - scrollX) / 20 > -1)
						{
							scrollX += 20;
							return;
						}
						break;
					case 54:
						mapPixelWidth = (short) ((maxCol - minCol + 2) * 10);
						if (screenWidth < mapPixelWidth && ((mapPixelWidth - screenWidth) / 2 + scrollX) / 20 > -1)
						{
							scrollX -= 20;
							return;
						}
						break;
					case 56:
						mapPixelHeight = (short) ((maxRow - minRow + 2 + rowOffset) * 10);
						if (screenHeight - 20 < mapPixelHeight && ((mapPixelHeight - screenHeight) / 2 + scrollY) / 10 > 1)
						{
							scrollY -= 30;
							return;
						}
						break;
					default:
						break;
				}
				break;
			// The result screen reacts only to '5'.
			case 7:
				if (key == 53)
				{
					gameState = 28;
					nextScene = 8;
					levelWon = false;
					menuState = 0;
					gameOverShown = false;
					inGameSettings = false;
					resultTimer = 0;
					stopMusic();
					return;
				}
				break;
			case 15:
				{
					// Pause entries are 1..maxIndex. Index 0 is never selected from this menu.
					int maxIndex = audioSupport <= 0 ? 3 : 4;
					switch (key)
					{
						case -8:
						case -7:
							// While the quit question (34) is open, the soft keys and cursor keys
							// do nothing. Only '1' and '2' answer it.
							if (confirmDialog != 34)
							{
								gameState = 6;
								repaintMode = 2;
								if (true == levelWon) {}
							}
							break;
						case 1:
							if (confirmDialog == 34)
							{
								break;
							}
							if (showExtraOption)
							{
								maxIndex = 4;
							}
							menuIndex[1]--;
							if (menuIndex[1] < 1)
							{
								menuIndex[1] = (short) maxIndex;
							}
							break;
						case 6:
							if (confirmDialog == 34)
							{
								break;
							}
							if (showExtraOption)
							{
								maxIndex = audioSupport <= 0 ? 3 : 4;
							}
							menuIndex[1]++;
							if (menuIndex[1] > maxIndex)
							{
								menuIndex[1] = 1;
							}
							break;
						case 8:
							switch (menuIndex[1])
							{
								case 1:
									gameState = 6;
									if (true == levelWon) {}
									break;
								case 2:
									gameState = 28;
									nextScene = 15;
									menuState = 15;
									fromPauseMenu = true;
									break;
								case 3:
									// Without audio support, entry 3 is the quit question, as
									// entry 4 is with it.
									if (audioSupport <= 0)
									{
										confirmDialog = 34;
										showExtraOption = false;
										fromPauseMenu = false;
										break;
									}
									gameState = 28;
									nextScene = 15;
									menuState = 5;
									menuIndex[1] = 0;
									break;
								case 4:
									confirmDialog = 34;
									showExtraOption = false;
									fromPauseMenu = false;
									break;
								default:
									break;
							}
							break;
						// Leaving from the pause menu clears the same flags as the result screen
						// does before nextScene 8.
						case 49:
							if (confirmDialog != 34)
							{
								break;
							}
							gameState = 28;
							nextScene = 8;
							menuState = 0;
							gameOverShown = false;
							inGameSettings = false;
							levelWon = false;
							resultTimer = 0;
							confirmDialog = 0;
							break;
						case 50:
							if (confirmDialog == 34)
							{
								confirmDialog = 0;
								menuIndex[1] = 1;
							}
							break;
						default:
							break;
					}
					return;
				}
			case 26:
				repaintMode = 2;
				return;
			case 27:
				// Levels 45, 46 and 47 page through 12, 5 and 7 help steps here. Any other level
				// stops the music and only sets repaintMode.
				if (currentLevel == 45)
				{
					helpStep++;
					if (helpStep >= 12)
					{
						helpState = 2;
						helpStep = 0;
						return;
					}
					break;
				}
				if (currentLevel == 46)
				{
					helpStep++;
					if (helpStep >= 5)
					{
						helpState = 2;
						helpStep = 0;
						return;
					}
					break;
				}
				if (currentLevel == 47)
				{
					helpStep++;
					if (helpStep >= 7)
					{
						helpState = 2;
						helpStep = 0;
						return;
					}
					break;
				}
				stopMusic();
				repaintMode = 2;
				return;
			default:
				break;
		}
	}
}
