/*
 * Each test starts a fresh game on one level and moves the girls with press, so each move finishes
 * before the next. Positions are checked as row, column and stack height from Emulator.girl, and
 * cellCodes are read directly where a cell itself changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cell rules of shared/level-data.md, each on the level of data.dat that holds it. */
public class PlayRulesTest {
    @Test
    public void theThrowerTossesTheGirlInFrontFourCellsOnAcrossTheGap() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(3);
        emu.press('9', '9', '3', '3', '3', '3', '3');
        assertArrayEquals(new int[] {6, 9, 1}, emu.girl(0));
        emu.press('0', '0', '1');
        assertArrayEquals("the thrower turns but stays", new int[] {7, 9, 1}, emu.girl(2));
        emu.press('5');
        assertArrayEquals("the jumper lands on the island", new int[] {2, 9, 1}, emu.girl(0));
    }

    @Test
    public void stairsLeadOneLevelUp() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(4);
        emu.press('0', '7', '7', '1', '1', '1');
        assertArrayEquals(new int[] {7, 6, 1}, emu.girl(1));
        emu.press('1');
        assertArrayEquals("over the stairs onto the platform", new int[] {5, 6, 2}, emu.girl(1));
    }

    @Test
    public void aGirlSteppingOntoStairsSlidesDownThemUnlessAGirlStandsBelow() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(9);
        emu.press('0', '0', '3', '1', '7');
        Thread.sleep(1000);
        assertArrayEquals("the jumper below holds her on the stairs", new int[] {9, 10, 2}, emu.girl(2));
        emu.press('0', '0', '7', '0');
        Emulator.waitFor("slid down", () -> emu.board("pieces")[2][0] == 8);
        assertArrayEquals("the jumper beside the foot of the stairs does not", new int[] {8, 10, 1}, emu.girl(2));
    }

    @Test
    public void theRaftCarriesAGirlOverWaterAndWaterSinksHer() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(5);
        emu.press('9', '9');
        assertArrayEquals("the raft stops at the far shore", new int[] {6, 3, 1}, emu.girl(0));
        assertEquals(31, emu.board("cellCodes")[6][3]);
        assertEquals(21, emu.board("cellCodes")[4][3]);
        emu.press('9');
        assertArrayEquals(new int[] {7, 3, 1}, emu.girl(0));

        emu.press('0', '1');
        emu.key('1');
        Emulator.waitFor("Oops, try again", () -> emu.num("shownFrames") != 0);
        Emulator.waitFor("level started again", () -> emu.num("gameState") == 5 && emu.num("shownFrames") == 0);
        assertArrayEquals(new int[] {2, 3, 1}, emu.girl(0));
        assertArrayEquals(new int[] {8, 5, 1}, emu.girl(1));
    }

    @Test
    public void aGirlThrownOntoTheRaftRidesItOverTheWater() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(5);
        emu.press('0', '3', '3', '9', '9', '0', '9', '3', '3', '1', '5');
        assertArrayEquals("the raft stops at the far shore", new int[] {4, 7, 1}, emu.girl(1));
        assertEquals(31, emu.board("cellCodes")[4][7]);
        assertArrayEquals("the thrower stays", new int[] {11, 7, 1}, emu.girl(2));
    }

    @Test
    public void aWarpSendsTheGirlOutBesideItsPartner() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(6);
        emu.press('7', '7', '7', '9');
        Emulator.waitFor("warped", () -> emu.board("pieces")[0][0] == 3);
        assertArrayEquals(new int[] {3, 7, 2}, emu.girl(0));
    }

    @Test
    public void onATurnedBoardTheWarpSendsTheGirlOutOnTheTurnedSide() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(6);
        emu.press('*');
        Emulator.waitFor("board turned", () -> emu.num("gameState") == 5);
        emu.press('3', '3', '3', '1');
        Emulator.waitFor("warped", () -> emu.board("pieces")[0][0] == 10);
        assertArrayEquals(new int[] {10, 6, 2}, emu.girl(0));
    }

    @Test
    public void theSwitchRaisesItsLiftWithTheGirlOnIt() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(7);
        emu.press('0', '9', '9', '9', '9');
        assertArrayEquals("on the lift", new int[] {9, 8, 1}, emu.girl(1));
        emu.press('0', '0', '9', '9', '3');
        assertArrayEquals("the switch is one level up", new int[] {8, 2, 1}, emu.girl(0));
        emu.press('5');
        assertArrayEquals("the lift went up two levels", new int[] {9, 8, 3}, emu.girl(1));
        emu.press('0', '9');
        assertArrayEquals("down onto the exit platform", new int[] {10, 8, 2}, emu.girl(1));
    }
}
