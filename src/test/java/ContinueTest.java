/*
 * Writes level 6 into the gamedata store before the menu opens. It then checks that the Continue
 * picker starts at 6 and wraps between 1 and 6 in both directions.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void pickerOffersLevelsUpToTheHighestReachedAndWraps() throws Exception {
        Emulator emu = Emulator.start();
        Emulator.progress(6);
        emu.toMainMenu();
        emu.key(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals(22, emu.num("menuState"));
        assertEquals("starts at the highest level reached", 6, emu.num("pickedLevel"));
        // RIGHT from 6 wraps to 1, and two LEFTs from 1 give 6 and then 5.
        emu.key(Emulator.RIGHT);
        assertEquals(1, emu.num("pickedLevel"));
        emu.key(Emulator.LEFT, Emulator.LEFT);
        assertEquals(5, emu.num("pickedLevel"));
        emu.key(Emulator.FIRE);
        Emulator.waitFor("level 5 in play", () -> emu.num("gameState") == 5);
        assertEquals(5, emu.num("levelNum"));
        assertEquals(3, emu.num("pieceCount"));
    }
}
