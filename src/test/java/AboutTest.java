/*
 * Drives the About screen with Emulator key presses and checks its state through the game screen's
 * public fields. From the first of five main-menu entries, UP, UP lands on the third entry, and
 * FIRE there opens menuState 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    @Test
    public void fourEntriesEachWithTwoPages() throws Exception {
        Emulator emu = Emulator.start();
        emu.toMainMenu();
        emu.key(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(16, emu.num("menuState"));
        emu.key(Emulator.UP);
        // creditPage counts entries 0 to 3, so one UP from 0 wraps to 3 and two DOWNs from there
        // reach 1.
        assertEquals("up from the first entry wraps to the fourth", 3, emu.num("creditPage"));
        emu.key(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, emu.num("creditPage"));
        assertTrue("fire opens the entry's page", emu.flag("inputLocked"));
        emu.key(Emulator.RIGHT);
        assertEquals(1, emu.num("choiceIndex"));
        emu.key(Emulator.RIGHT);
        assertEquals(0, emu.num("choiceIndex"));
        emu.key(Emulator.LEFT);
        assertEquals(1, emu.num("choiceIndex"));
        // SOFT_RIGHT acts in two steps: the first press closes the open page and stays in
        // menuState 16, and the second returns to the main menu.
        emu.key(Emulator.SOFT_RIGHT);
        assertFalse("the soft key closes the page", emu.flag("inputLocked"));
        assertEquals(16, emu.num("menuState"));
        emu.key(Emulator.SOFT_RIGHT);
        assertEquals(0, emu.num("menuState"));
    }
}
