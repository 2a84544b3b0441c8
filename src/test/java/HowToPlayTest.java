/*
 * Opens How to Play with DOWN, FIRE from the main menu. It checks that helpPage runs from 0 to 12
 * and wraps in both directions, and that SOFT_RIGHT returns to menuState 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HowToPlayTest {
    @Test
    public void thirteenPagesWrapBothWaysAndTheSoftKeyReturns() throws Exception {
        Emulator emu = Emulator.start();
        emu.toMainMenu();
        emu.key(Emulator.DOWN, Emulator.FIRE);
        assertEquals(15, emu.num("menuState"));
        assertEquals(0, emu.num("helpPage"));
        emu.key(Emulator.LEFT);
        assertEquals("left from the first page wraps to the last", 12, emu.num("helpPage"));
        emu.key(Emulator.RIGHT);
        assertEquals(0, emu.num("helpPage"));
        emu.key(Emulator.RIGHT);
        assertEquals(1, emu.num("helpPage"));
        emu.key(Emulator.SOFT_RIGHT);
        assertEquals(0, emu.num("menuState"));
    }
}
