import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game loop and holds the board as 14x14 grids indexed [row][col]; the step
 * methods below work on one piece per call.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  public TeamUpMidlet midlet;
  public Display display;
  public short mainTicks;
  public int frameDelay = 100;

  public Image tileImages2[] = new Image[20];
  public Image hudImages[] = new Image[10];

  public int bonusDivisor;
  public short pieceCount;
  public short chainLength = 0;
  public int base;
  /**
   * 99 marks an empty cell; otherwise the cell holds a piece index, plus 10*(index+1) of a second
   * piece standing there, e.g. piece 2 entering a cell held by piece 0 gives 0 + 30 = 30.
   */
  public int[][] occupancy = new int[14][14];
  /**
   * The low digit of each value is a height count n; value / 10^n is the kind on top (2 and 3
   * start special states in movePiece), e.g. 2013 has n = 3 and 2013 / 1000 = 2.
   */
  public int[][] tileHeights = new int[14][14];
  public int[][] cellTypes = new int[14][14];
  public int cursorY;
  public int elapsedTime;
  public int frameCount;
  public int[] effectEvent = new int[5];
  public int[] counters = new int[10];
  public int[] animPhases = new int[4];
  public short deltaRow;
  public short deltaCol;
  public int[][] movers = new int[8][4];
  public int[][] enemyData = new int[24][5];
  public int[] enemyTimers = new int[24];
  public short moverCount;
  public short enemyCount;
  public short gameState;
  public short failCount;
  /**
   * Per piece: [0] row, [1] col, [4] state, [5] direction (0 col-1, 1 row-1, 2 col+1, 3 row+1),
   * [12] step counter, [13] step limit.
   */
  public int[][] pieces = new int[6][14];
  public boolean vibrationOn;
  public short currentUnit;
  public boolean cleared;
  public boolean hasSfxOption;
  // integrity values compared against SplashCanvas.checksums before running game logic
  public static int guardKey2 = 31488;
  public static int guardKey3 = 15646;
  public static int clearGuard = 45969;
  
  /**
   * Does nothing unless guardKey3 matches the splash checksum.
   */
  private void applyTileRules() {
    if (guardKey3 != SplashCanvas.checksums[3]) {
        return;
    }
    // Tens digit 7 marks a turning tile; its units digit 6, 7, 8, 9 sets direction 0, 3, 2, 1.
    if (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] / 10 == 7) {
      pieces[currentUnit][4] = 1;
      pieces[currentUnit][8] += 10;

      //piece이동 방향 전환
      switch (cellTypes[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10) {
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
      if (tileHeights[pieces[currentUnit][0]][pieces[currentUnit][1]] % 10 == tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % 10) {
        pieces[currentUnit][4] = 0;
      } 

      // 타 플레이어와 충돌 발생 시 플링 종료
      for (int i = 0; i < pieceCount; i++)
        if ((pieces[i][0] == pieces[currentUnit][0] + deltaRow) && (pieces[i][1] == pieces[currentUnit][1] - 1))
          pieces[currentUnit][4] = 0; 
    }
  }
  
  /**
   * An idle piece on cell type 5 enters state 7 for 7 steps; movePiece removes it when the steps
   * run out.
   */
  private void checkClearTile(int unitIdx) {
    if (clearGuard != SplashCanvas.checksums[6]) {
        return;
    }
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
  
  /**
   * Keeps pieces[0..pieceCount-1] packed. The row past the new count keeps stale data but is never
   * read, since every loop stops at pieceCount.
   */
  private void removePiece(int unitIdx) {
    if (clearGuard != SplashCanvas.checksums[6]) {
        return;
    }
    occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = 99;
    if (unitIdx < pieceCount) {
      // Each later piece moves down one slot, and its cell is rewritten to the new index. This
      // treats every cell as holding one plain index, not the shared 10*(index+1) form.
      for (int i = unitIdx; i < pieceCount; i++) {
        if (i != pieceCount - 1) {
          for (int j = 0; j < 14; j++)
            pieces[i][j] = pieces[i + 1][j]; 
          occupancy[pieces[i + 1][0]][pieces[i + 1][1]] = 99;
          occupancy[pieces[i][0]][pieces[i][1]] = i;
        } 
      } 
    }
    // Any half-finished move of the other pieces is cancelled, and control returns to piece 0.
    currentUnit = 0;
    pieceCount = (short)(pieceCount - 1);
    for (int i = 0; i < pieceCount; i++)
      pieces[i][4] = 0; 
    // Removing the last piece moves the game to state 27.
    if (pieceCount == 0)
      gameState = 27; 
  }
  
  /**
   * Advances one piece by one step of its current state, then re-registers it in occupancy. Every
   * movement case must leave [0] and [1] inside 0..13, because the grids are indexed with them
   * afterwards without checks.
   */
  private void movePiece(int unitIdx) {
    if (guardKey2 != SplashCanvas.checksums[2]) {
        return;
    }
    // Takes this piece out of its cell: if it was the second occupant, only its 10*(index+1) is
    // subtracted and the first occupant stays.
    if (occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] / 10 == unitIdx + 1){
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] -= (unitIdx + 1) * 10;
    } else 
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = 99; 
    if (pieces[unitIdx][3] == 0)
      pieces[unitIdx][3] = 1; 
    // Any non-idle step clears the flag; only a state-1 move that ends normally sets it again.
    if (pieces[unitIdx][4] != 0)
      cleared = false; 
    // Moves toward lower indices (directions 0 and 3) happen on step 0; directions 1 and 2 happen
    // on step 1.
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
      // Push: on step 1 the block in the cell ahead moves one cell further, and so does any piece
      // standing on it.
      int absDeltaRow = 0;
      if (pieces[unitIdx][12] == 1) {
        bonusDivisor = 1;
        int newIdx = 0;
        int secondDir = 0;
        switch (pieces[currentUnit][5]) {
          case 0:
            newIdx = 0;
            secondDir = -2;
            break;
          case 1:
            newIdx = -2;
            secondDir = 0;
            break;
          case 2:
            newIdx = 0;
            secondDir = 2;
            break;
          case 3:
            newIdx = 2;
            secondDir = 0;
            break;
        } 
        // bonusDivisor = 10^(height digit two cells ahead), e.g. digit 2 gives 100.
        for (int i = 0; i < tileHeights[pieces[unitIdx][0] + newIdx][pieces[unitIdx][1] + secondDir] % 10; i++)
          bonusDivisor *= 10; 
        elapsedTime = tileHeights[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol];
        frameCount = tileHeights[pieces[unitIdx][0] + newIdx][pieces[unitIdx][1] + secondDir];

        if (tileHeights[pieces[unitIdx][0] + newIdx][pieces[unitIdx][1] + secondDir] % 100 / 10 == 0) {// 복제된 블럭의 direction 값 0 -> 0번 증분
          tileHeights[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = elapsedTime % (base * 10) - (elapsedTime % 10 - tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);
        } else if (tileHeights[pieces[unitIdx][0] + newIdx][pieces[unitIdx][1] + secondDir] / bonusDivisor == 2) {// 복제된 블럭의 direction 값 1 -> 2번 증분
          tileHeights[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = elapsedTime % (base * 10) - (elapsedTime % 10 - tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);  

          tileHeights[pieces[unitIdx][0] + newIdx][pieces[unitIdx][1] + secondDir] = elapsedTime / (base * 10) * bonusDivisor + frameCount % bonusDivisor + (elapsedTime % 10 - frameCount % 10 - tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10 + (frameCount % 10 - 1));

          effectEvent[0] = pieces[unitIdx][0] + newIdx;
          effectEvent[1] = pieces[unitIdx][1] + secondDir;
          effectEvent[2] = 200;
          effectEvent[3] = 2;
        } else {
          tileHeights[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = elapsedTime % (base * 10) - (elapsedTime % 10 - tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);
          tileHeights[pieces[unitIdx][0] + newIdx][pieces[unitIdx][1] + secondDir] = elapsedTime / (base * 10) * (bonusDivisor * 10) + frameCount + (elapsedTime % 10 - tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10);
        } 
        if (occupancy[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] != 99) {
          int unitSign = occupancy[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol];
          occupancy[pieces[unitIdx][0] + newIdx][pieces[unitIdx][1] + secondDir] = unitSign;
          pieces[unitSign][0] += deltaRow;
          pieces[unitSign][1] += deltaCol;
          occupancy[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] = 99;
        } 
        // The pusher moves only after the pushed cell has been rewritten and vacated.
        pieces[unitIdx][0] += deltaRow;
        pieces[unitIdx][1] += deltaCol;

        // Enemy timers are set from the height difference for an enemy on the cell beyond the
        // pusher, and reset to 0 for an enemy on the pusher's new cell.
        if (cellTypes[pieces[unitIdx][0] + deltaRow][pieces[unitIdx][1] + deltaCol] == 9)
          for (int i = 0; i < enemyCount; i++) {
            if ((pieces[unitIdx][0] + deltaRow == enemyData[i][2]) && (pieces[unitIdx][1] + deltaCol == enemyData[i][3]))
              enemyTimers[i] = elapsedTime % 10 - tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10;
          }  
        for (int j = 0; j < enemyCount; j++) {
          if ((pieces[unitIdx][0] == enemyData[j][2]) && (pieces[unitIdx][1] == enemyData[j][3]))
            enemyTimers[j] = 0; 
        }
      } 
    } else if (pieces[unitIdx][4] == 3) {
      // Moves one cell every step, then clamps to the 14x14 board.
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
      // Moves one cell opposite to its direction, only on step 1.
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
      // Moves one cell forward, only on step 2.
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
      // Shifts by deltaRow/deltaCol on odd steps, only while chainLength is non-zero.
      if (chainLength != 0)
        if (pieces[unitIdx][12] % 2 == 1) {
          pieces[unitIdx][0] += deltaRow;
          pieces[unitIdx][1] += deltaCol;
        }   
    } else if (pieces[unitIdx][4] == 12 || pieces[unitIdx][4] == 13) {
      // Moves forward on odd steps, except on the last step ([12] + 1 == [13]).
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
      // Slides while the neighbour's value / base is 2, swapping the two cell values. Otherwise it
      // sets [13] = [12] + 1, so the end-of-steps block runs on this same call and ends the slide.
      int tmp = 0;
      switch (pieces[unitIdx][5]) {
        case 0:
          if (tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1] - 1] / base == 2) {
            tmp = tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1] - 1];
            tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1] - 1] = tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]];
            tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[unitIdx][1]--;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
        case 1:
          if (tileHeights[pieces[unitIdx][0] - 1][pieces[unitIdx][1]] / base == 2) {
            tmp = tileHeights[pieces[unitIdx][0] - 1][pieces[unitIdx][1]];
            tileHeights[pieces[unitIdx][0] - 1][pieces[unitIdx][1]] = tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]];
            tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[currentUnit][0]--;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
        case 2:
          if (tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1] + 1] / base == 2) {
            tmp = tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1] + 1];
            tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1] + 1] = tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]];
            tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[currentUnit][1]++;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
        case 3:
          if (tileHeights[pieces[unitIdx][0] + 1][pieces[unitIdx][1]] / base == 2) {
            tmp = tileHeights[pieces[unitIdx][0] + 1][pieces[unitIdx][1]];
            tileHeights[pieces[unitIdx][0] + 1][pieces[unitIdx][1]] = tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]];
            tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] = tmp;
            pieces[currentUnit][0]++;
          } else {
            pieces[unitIdx][13] = pieces[unitIdx][12] + 1;
          } 
          break;
      } 
    } else if (pieces[unitIdx][4] == 19) {
      // On step 3 the piece jumps to the partner mover with the same tens digit at another
      // position.
      int backwardFlag = 0;
      if (pieces[unitIdx][12] == 3)
        for (int i = 0; i < moverCount; i++) {
          if (cellTypes[pieces[unitIdx][0]][pieces[unitIdx][1]] / 10 == movers[i][0] / 10 && (pieces[unitIdx][0] != movers[i][1] || pieces[unitIdx][1] != movers[i][2])) {
            switch (movers[i][0] % 10) {
              case 6:
                // Units digit 6, 7, 8, 9 gives exit row+1, col+1, row-1, col-1. The break only
                // leaves the inner switch.
                if (occupancy[movers[i][1] + 1][movers[i][2]] == 99) {
                  pieces[unitIdx][0] = movers[i][1] + 1;
                  pieces[unitIdx][1] = movers[i][2];
                  pieces[unitIdx][5] = 3;
                  backwardFlag = 1;
                  break;
                } 
                // The exit cell is taken, so the piece backs off one cell instead and its step
                // counter jumps to 5.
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
            if (backwardFlag == 1) {
              animPhases[0] = 5;
              animPhases[1] = 0;
              animPhases[2] = pieces[unitIdx][0];
              animPhases[3] = pieces[unitIdx][1];
            } else {
              pieces[unitIdx][12] = 5;
            } 
            playMusic("/hole.mid");
            // Only the first matching partner is used.
            break;
          } 
        }  
    } else if (pieces[unitIdx][4] == 15) {
      // Spring: each enemy whose id equals the units digit of the cell type ahead has its column
      // of digits changed at position 10^(height - timer).
      for (int i = 0; i < enemyCount; i++) {
        if (cellTypes[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % 10 == enemyData[i][0]) {
          pieces[currentUnit][13] = enemyData[i][4];
          int tba = tileHeights[enemyData[i][2]][enemyData[i][3]];
          int tmp = 1;
          for (int j = 0; j < tileHeights[enemyData[i][2]][enemyData[i][3]] % 10 - enemyTimers[i]; j++)
            tmp *= 10; 
          if (enemyData[i][1] == 1) {
            if (tmp == 0)
              tmp = 1;
            // Inserts an 8 at that position and adds 1 to the height, e.g. 312 with tmp 100
            // becomes 3813.
            tileHeights[enemyData[i][2]][enemyData[i][3]] = tba / tmp * (tmp * 10) + 8 * tmp + tba % tmp + 1;
            if (pieces[currentUnit][12] == pieces[currentUnit][13] - 1)
              enemyData[i][1] = 0; 
            playMusic("/spring_down.mid");
            continue;
          } 
          if (tmp < 10)
            tmp = 10; 
          // Drops the digit at tmp/10 and subtracts 1 from the height, e.g. 3813 with tmp 1000
          // becomes 312; this undoes the insert above.
          tileHeights[enemyData[i][2]][enemyData[i][3]] = tba / tmp * (tmp / 10) + tba % (tmp / 10) - 1;
          // The enemy's mode flips only on the last step, so the next spring works the other way.
          if (pieces[currentUnit][12] == pieces[currentUnit][13] - 1)
            enemyData[i][1] = 1; 
          playMusic("/spring_down.mid");
        } 
      } 
      if (pieces[currentUnit][12] != 0)
        if (pieces[currentUnit][12] == 1) {
          // On step 1, the digit at base*100 of the cell ahead flips between 7 and 6; the parts
          // above and below that digit are kept.
          if (tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 100) % 10 == 7) {
            tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] = tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 1000) * (base * 1000) + 600 * base + tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 10) % 10 * (base * 10) + tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % (base * 10);
          } else {
            tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] = tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 1000) * (base * 1000) + 700 * base + tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] / (base * 10) % 10 * (base * 10) + tileHeights[pieces[currentUnit][0] + deltaRow][pieces[currentUnit][1] + deltaCol] % (base * 10);
          } 
        }  
    } 
    // Re-registers the piece: it becomes the second occupant if the cell is taken, the plain
    // occupant if not.
    if (occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] != 99) {
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] + 10 * (unitIdx + 1);
    } else {
      occupancy[pieces[unitIdx][0]][pieces[unitIdx][1]] = unitIdx;
    } 
    
    pieces[unitIdx][12]++;
    if (pieces[unitIdx][12] >= pieces[unitIdx][13]) {
      if (pieces[unitIdx][4] == 4) {
        effectEvent[0] = pieces[unitIdx][0];
        effectEvent[1] = pieces[unitIdx][1];
        effectEvent[2] = 100;
        effectEvent[3] = 2;
      } else if (pieces[unitIdx][4] == 3) {
        effectEvent[0] = pieces[unitIdx][0];
        effectEvent[1] = pieces[unitIdx][1];
        effectEvent[2] = 100;
        effectEvent[3] = 2;
      } else if (pieces[unitIdx][4] == 16 || pieces[unitIdx][4] == 17) {
        // Finishing state 16 or 17 while gameState is 5 marks the first failure.
        if (gameState == 5 && failCount == 0)
          failCount = 1; 
      }
      // tmpRow = 10^(height digit) of the cell the piece ended on.
      int tmpRow = 1;
      for (int tmpCol = 0; tmpCol < tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] % 10; tmpCol++)
        tmpRow *= 10; 
      // Top kind 2 starts a 12-step state 17 once (with vibration if enabled); a height of 0
      // starts state 16 and records the position in counters.
      if (tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] / tmpRow == 2 && pieces[unitIdx][4] != 17) {
        if (vibrationOn && this.display != null && this.hasSfxOption)
          this.display.vibrate(500); 
        pieces[unitIdx][4] = 17;
        pieces[unitIdx][13] = 12;
        pieces[unitIdx][12] = 0;
        effectEvent[0] = pieces[unitIdx][0];
        effectEvent[1] = pieces[unitIdx][1];
        effectEvent[2] = 200;
        effectEvent[3] = 2;
      } else if (tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] == 0 && pieces[unitIdx][4] != 16) {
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
      // Top kind 3 starts state 18 with limit 100. The slide ends only when it is blocked, because
      // the blocked case shortens [13].
      if (pieces[unitIdx][4] != 7 && pieces[unitIdx][4] != 16 && pieces[unitIdx][4] != 17) {
        if (tileHeights[pieces[unitIdx][0]][pieces[unitIdx][1]] / tmpRow == 3 && pieces[unitIdx][4] != 18) {
          pieces[unitIdx][4] = 18;
          pieces[unitIdx][12] = 0;
          pieces[unitIdx][13] = 100;
          playMusic("/water.mid");
        } else {
          // Only a state-1 move that ends normally counts as cleared.
          if (pieces[unitIdx][4] == 1)
            this.cleared = true; 
          pieces[unitIdx][4] = 0;
          pieces[unitIdx][6] = 0;
          pieces[unitIdx][13] = 2;
          pieces[unitIdx][12] = 0;
        } 
      }
      // Removal must come last: removePiece shifts the pieces array, so unitIdx no longer refers
      // to this piece after the call.
      if (pieces[unitIdx][4] == 7)
        removePiece(unitIdx); 
    } 
  }
}
