/*
 * Checks that the main-menu cursor, flags[0], wraps over entries 0 to 4. Quit opens dialogState
 * 33, where 2 keeps the menu and 1 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void cursorWrapsOverFiveEntriesAndQuitAsksFirst() throws Exception {
        Emulator emu = Emulator.start();
        emu.toMainMenu();
        emu.key(Emulator.UP);
        assertEquals("up from the first entry wraps to Quit", 4, emu.flags()[0]);
        emu.key(Emulator.DOWN);
        assertEquals(0, emu.flags()[0]);
        emu.key(Emulator.UP, Emulator.FIRE);
        assertEquals("Quit asks first", 33, emu.num("dialogState"));
        emu.key('2');
        assertEquals("2 keeps the menu", 0, emu.num("dialogState"));
        // FIRE on Quit opens the dialog again, and 1 then answers it.
        emu.key(Emulator.FIRE, '1');
        Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != emu.midlet);
    }
}
