/*
 * Starts again with a FreeMemory JAD value of 2147483647. It checks that the MIDlet shows a form
 * titled Low Memory! and leaves gameScreen null, and that calling its commandAction with an Exit
 * command ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LowMemoryTest {
    @Test
    public void tooLittleFreeHeapShowsTheErrorFormWhoseExitEndsTheMidlet() throws Exception {
        Emulator emu = Emulator.startAgain("FreeMemory: 2147483647");
        Emulator.waitFor("error form", () -> Display.getDisplay(emu.midlet).getCurrent() instanceof Form);
        Form form = (Form) Display.getDisplay(emu.midlet).getCurrent();
        assertEquals("Low Memory!", form.getTitle());
        // Item 1 of the form gives the current heap first and then the required heap, which echoes
        // the JAD value.
        String heap = ((javax.microedition.lcdui.StringItem) form.get(1)).getText();
        assertTrue(heap, heap.startsWith("currentHeap = ") && heap.endsWith("requiredHeap = 2147483647"));
        assertEquals(null, emu.midlet.getClass().getField("gameScreen").get(emu.midlet));
        ((javax.microedition.lcdui.CommandListener) emu.midlet).commandAction(new Command("Exit", Command.EXIT, 10), form);
        Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != emu.midlet);
    }
}
