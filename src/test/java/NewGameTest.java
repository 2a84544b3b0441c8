/*
 * Seeds progress at level 9, takes New Game through its prompt (menuState 18), and checks that
 * level 1 opens with its tutorial panel and the stored level falls back to 1. The panel pages
 * forward with FIRE and back with LEFT, and it blocks moves until FIRE on its last page closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void restartPromptResetsProgressAndLevelOneOpensWithItsTutorial() throws Exception {
        Emulator emu = Emulator.start();
        Emulator.progress(9);
        emu.toMainMenu();
        emu.key(Emulator.FIRE, Emulator.FIRE);
        assertEquals("New asks first", 18, emu.num("menuState"));
        emu.key('2');
        assertEquals(14, emu.num("menuState"));
        emu.key(Emulator.FIRE, '1');
        Emulator.waitFor("level 1", () -> emu.num("gameState") == 5 && emu.flag("tutorialOpen"));
        assertEquals(1, emu.num("levelNum"));
        assertEquals("saved progress is back at level 1", 1, Emulator.storedLevel());
        assertEquals(0, emu.num("tutorialPage"));
        emu.key(Emulator.FIRE, Emulator.FIRE);
        assertEquals("fire pages forward", 2, emu.num("tutorialPage"));
        emu.key(Emulator.LEFT);
        assertEquals("left pages back", 1, emu.num("tutorialPage"));
        emu.key('7', '1');
        // Girl 0 stays in column 9 through 7 and 1 while the panel is up; once the panel is
        // closed, a single 7 takes her to column 8.
        assertEquals("no girl moves while the panel is up", 9, emu.board("pieces")[0][1]);
        emu.key(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertTrue(emu.flag("tutorialOpen"));
        emu.key(Emulator.FIRE);
        assertFalse("fire on the last page closes it", emu.flag("tutorialOpen"));
        emu.press('7');
        assertEquals(8, emu.board("pieces")[0][1]);
    }
}
