/*
 * Plays level 2. 0 switches currentUnit to the slider, and a blocked 1 leaves her at 3, 5. At 5, 8
 * a 3 into the high crate fails, while 5 pushes the crate into the water at 5, 10, whose cellCode
 * becomes 41, and she then crosses on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {
    @Test
    public void girlsMoveTurnSelectAndTheSliderPushesTheCrate() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(2);
        assertArrayEquals(new int[] {6, 9, 1}, emu.girl(0));
        emu.press('0');
        assertEquals("0 selects the slider", 1, emu.num("currentUnit"));
        emu.press('1', '1');
        assertArrayEquals("a blocked move leaves her in place", new int[] {3, 5, 1}, emu.girl(1));
        emu.press('9', Emulator.DOWN, '3', Emulator.RIGHT, '3');
        assertArrayEquals(new int[] {5, 8, 1}, emu.girl(1));
        emu.press('3');
        assertArrayEquals("the crate is too high to walk on", new int[] {5, 8, 1}, emu.girl(1));
        emu.press('5');
        assertArrayEquals("she follows the crate", new int[] {5, 9, 1}, emu.girl(1));
        assertEquals("the crate fills the water", 41, emu.board("cellCodes")[5][10]);
        emu.press('3');
        assertArrayEquals("and she crosses on it", new int[] {5, 10, 1}, emu.girl(1));
    }
}
