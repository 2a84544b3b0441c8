/*
 * Checks the Options screen, menuState 5: LEFT and RIGHT toggle the row under the cursor flags[1],
 * and startAgain, which keeps the record stores, reads the settings back. The second test shows
 * the JAD's Sound-Support and Vibrate-Support lines setting featureCount and deciding whether
 * Options appears in the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndVibrationToggleAndAreReadBackOnTheNextStart() throws Exception {
        Emulator emu = Emulator.start();
        emu.toMainMenu();
        emu.key(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(5, emu.num("menuState"));
        assertFalse(emu.flag("soundOn"));
        emu.key(Emulator.RIGHT);
        assertTrue("right toggles Sound", emu.flag("soundOn"));
        emu.key(Emulator.DOWN, Emulator.LEFT);
        assertEquals(1, emu.flags()[1]);
        assertTrue("left toggles Vibration", emu.flag("vibrationOn"));
        // UP goes back to Sound and LEFT turns it off again, so after the restart Sound is off and
        // Vibration is on.
        emu.key(Emulator.UP, Emulator.LEFT);
        assertFalse(emu.flag("soundOn"));
        emu.key(Emulator.SOFT_RIGHT);
        assertEquals(0, emu.num("menuState"));

        Emulator again = Emulator.startAgain();
        again.toMainMenu();
        assertFalse(again.flag("soundOn"));
        assertTrue("kept in the setup store", again.flag("vibrationOn"));
    }

    @Test
    public void theJadDecidesWhichOptionsExist() throws Exception {
        Emulator none = Emulator.start("Sound-Support: OFF", "Vibrate-Support: OFF");
        none.toMainMenu();
        assertEquals(0, none.num("featureCount"));
        none.key(Emulator.UP);
        assertEquals("four entries without Options", 3, none.flags()[0]);
        none.key(Emulator.UP, Emulator.FIRE);
        assertEquals("entry 2 is About", 16, none.num("menuState"));

        Emulator one = Emulator.start("Sound-Support: OFF");
        one.toMainMenu();
        assertEquals(1, one.num("featureCount"));
        // With only vibration supported, DOWN, DOWN, FIRE opens Options, the next DOWN leaves
        // flags[1] at 0 on the single row, and RIGHT turns Vibration on.
        one.key(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT);
        assertEquals("one row", 0, one.flags()[1]);
        assertTrue(one.flag("vibrationOn"));
    }
}
