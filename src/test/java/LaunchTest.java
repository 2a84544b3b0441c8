/*
 * Follows start-up from the splash to the main menu, pressing 5 at each step. introStage goes 0,
 * 1, 2, the title at stage 2 holds the pressImage prompt, and the third press opens menuState 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void splashThenIntroLogosThenTitleThenMainMenu() throws Exception {
        Emulator emu = Emulator.start();
        // The game screen exists only once the splash has shown its logo and handed over.
        Emulator.waitFor("first intro logo", () -> emu.num("gameState") == 1 && emu.num("introStage") == 0);
        emu.key('5');
        assertEquals("5 skips to the second logo", 1, emu.num("introStage"));
        emu.key('5');
        assertEquals("5 skips to the title", 2, emu.num("introStage"));
        assertNotNull("Press 5 prompt", Emulator.get(emu.canvas(), "pressImage"));
        emu.key('5');
        Emulator.waitFor("main menu", () -> emu.num("gameState") == 2 && emu.num("menuState") == 0);
    }
}
