/*
 * Checks three in-play keys on level 8: # restarts the level, * turns the board by 180 degrees,
 * and 4 and 6 change offsetX by 20 per press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class InPlayTest {
    @Test
    public void hashRestartsStarTurnsTheBoardAndDigitsScroll() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(8);
        int[] start = emu.girl(0);
        emu.press('9');
        assertNotEquals(start[0], emu.girl(0)[0]);
        emu.key('#');
        Emulator.waitFor("level restarted", () -> emu.num("gameState") == 5 && emu.board("pieces")[0][0] == start[0]);
        assertArrayEquals(start, emu.girl(0));

        emu.press('*');
        Emulator.waitFor("board turned", () -> emu.num("gameState") == 5);
        // Turning maps row r and column c to 13 - r and 13 - c, so a girl at 6, 9 would end at 7,
        // 4 with the same stack height.
        assertArrayEquals("turned 180 degrees", new int[] {13 - start[0], 13 - start[1], start[2]}, emu.girl(0));

        int x = emu.num("offsetX");
        emu.key('4');
        assertEquals("4 scrolls a board wider than the screen", x + 20, emu.num("offsetX"));
        emu.key('6', '6');
        assertEquals(x - 20, emu.num("offsetX"));
    }
}
