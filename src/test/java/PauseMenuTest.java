/*
 * Pauses level 4 with SOFT_RIGHT (gameState 15) and walks the pause menu. Continue restores the
 * level unchanged, help and options open main-menu screens 15 and 5, and SOFT_RIGHT returns from
 * each to the pause menu. Menu asks through dialogState 34 before it leaves for the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void continueHelpOptionAndMenuEntries() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(4);
        // 9 moves girl 0 first, so the position kept through the pause differs from the level's
        // start.
        emu.press('9');
        int[] girl = emu.girl(0);
        emu.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("pause menu", () -> emu.num("gameState") == 15);
        // flags[1] is the pause cursor, and it starts on Continue, so FIRE picks Continue at once.
        assertEquals(1, emu.flags()[1]);
        emu.key(Emulator.FIRE);
        Emulator.waitFor("back in play", () -> emu.num("gameState") == 5);
        assertArrayEquals("Continue returns to the level as it was", girl, emu.girl(0));

        emu.key(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("help", () -> emu.num("gameState") == 2 && emu.num("menuState") == 15);
        emu.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("pause menu after help", () -> emu.num("gameState") == 15);

        emu.key(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("options", () -> emu.num("gameState") == 2 && emu.num("menuState") == 5);
        emu.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("pause menu after options", () -> emu.num("gameState") == 15);

        emu.key(Emulator.UP, Emulator.FIRE);
        assertEquals("Menu asks first", 34, emu.num("dialogState"));
        emu.key('2');
        assertEquals(15, emu.num("gameState"));
        assertEquals(0, emu.num("dialogState"));
        emu.key(Emulator.UP, Emulator.FIRE, '1');
        Emulator.waitFor("main menu", () -> emu.num("gameState") == 2 && emu.num("menuState") == 0);
    }
}
