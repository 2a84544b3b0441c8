/*
 * Checks what happens when a level ends. Clearing level 1 and pressing 5 opens level 2 with two
 * pieces and stores 2 as the highest level reached. After level 53, gameState 7 leads back to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelClearTest {
    @Test
    public void leavingThroughTheCloudOpensTheNextLevelAndKeepsProgress() throws Exception {
        Emulator emu = Emulator.start();
        emu.play(1);
        emu.press('7', '7');
        emu.key('5');
        Emulator.waitFor("level 2 open", () -> emu.num("levelNum") == 2 && emu.num("gameState") == 5);
        assertEquals(2, emu.num("pieceCount"));
        assertEquals("highest level reached is kept", 2, Emulator.storedLevel());
    }

    @Test
    public void afterLevel53TheCongratulationsLeadBackToTheMainMenu() throws Exception {
        // CHEAT_ENABLED lets SOFT_LEFT clear level 53 without playing it, as CheatTest shows on
        // level 4.
        Emulator emu = Emulator.start("CHEAT_ENABLED: true");
        emu.play(53);
        emu.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("congratulations", () -> emu.num("gameState") == 7);
        assertEquals(53, emu.num("levelNum"));
        emu.key('5');
        Emulator.waitFor("main menu", () -> emu.num("gameState") == 2 && emu.num("menuState") == 0);
    }
}
