/*
 * Picking main menu row 5 with FIRE must end the game: GameScreen's running flag reads false, and
 * the emulator's current MIDlet is no longer the one started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitRowEndsTheLoopAndTheMIDlet() throws Exception {
        Emulator.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.mainMenuRow(5);
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get("running"));
        // destroyApp's notifyDestroyed hands the emulator back to its launcher
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
