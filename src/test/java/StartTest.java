/*
 * Checks that launching the game reaches the title with its music playing at gain 150, and that
 * FIRE then moves on to state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTitleWithTuneAndKeyOpensMainMenu() throws Exception {
        Emulator.start();
        Object music = Emulator.get("music");
        assertTrue(((Boolean) Emulator.get(music, "playing")).booleanValue());
        assertEquals(150, ((Integer) Emulator.get(music, "gain")).intValue());
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(1);
    }
}
