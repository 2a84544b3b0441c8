/*
 * Checks that pausing through pauseApp keeps the running flag true and stops the frame counter,
 * and that startApp clears running and lets frames advance again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseResumeTest {
    @Test
    public void pauseStopsDrawingAndStartAppResumes() throws Exception {
        Emulator emu = Emulator.start();
        emu.toMainMenu();
        emu.midlet.getClass().getMethod("pauseApp").invoke(emu.midlet);
        assertTrue(emu.flag("running"));
        int frame = emu.num("frameCounter");
        Thread.sleep(500);
        assertEquals("no frame is drawn while paused", frame, emu.num("frameCounter"));
        emu.midlet.getClass().getMethod("startApp").invoke(emu.midlet);
        assertFalse(emu.flag("running"));
        // Polls with waitFor instead of sleeping a fixed time, because the first frame after
        // resuming may take a while to arrive.
        Emulator.waitFor("drawing again", () -> emu.num("frameCounter") > frame);
    }
}
