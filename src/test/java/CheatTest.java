/*
 * Plays level 4 twice, first with the shipped JAD and then with an extra CHEAT_ENABLED line. It
 * checks that SOFT_LEFT moves levelNum to 5 only in the second run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {
    @Test
    public void leftSoftKeyClearsTheLevelOnlyWhenTheJadEnablesIt() throws Exception {
        Emulator off = Emulator.start();
        off.play(4);
        off.key(Emulator.SOFT_LEFT);
        Thread.sleep(1500);
        assertEquals(5, off.num("gameState"));
        assertEquals(4, off.num("levelNum"));

        Emulator on = Emulator.start("CHEAT_ENABLED: true");
        on.play(4);
        on.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("level 5", () -> on.num("levelNum") == 5 && on.num("gameState") == 5);
    }
}
