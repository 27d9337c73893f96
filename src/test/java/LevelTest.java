/*
 * Tests the level list on main menu row 2, reached after the cheat key sequence. They check the
 * goal size of the chosen levels, the next level after a cheat win, and the entry the list selects
 * after a loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LevelTest {
    /**
     * Key codes pressed while the List is current, to move its selection and to pick an entry.
     */
    static final int LIST_DOWN = -2;
    static final int LIST_FIRE = -5;

    @Before
    public void unlockCheat() throws Exception {
        Emulator.start();
        Emulator.unlockCheat();
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Picks the level in the list shown, which starts its pre-level screen. */
    static void choose(int level) throws Exception {
        List list = (List) current();
        // The selected index is 0-based, so level n sits at index n - 1.
        while (list.getSelectedIndex() < level - 1) {
            Emulator.press(LIST_DOWN);
        }
        Emulator.press(LIST_FIRE);
        Emulator.waitState(11);
    }

    /**
     * Checks the number of goal types and the count wanted of the first type, both read from the
     * Board by reflection.
     */
    static void assertLevel(int types, int count) throws Exception {
        Object board = Emulator.get("board");
        assertEquals(types, ((int[]) Emulator.get(board, "pieceTypes")).length);
        assertEquals(count, ((int[]) Emulator.get(board, "pieceCounts"))[0]);
    }

    /** From the pre-level screen into play, then the cheat's win and the next pre-level screen. */
    static void winWithCheat() throws Exception {
        Emulator.play();
        // Key code 55 is the cheat unlocked before each test; state 13 follows it.
        Emulator.press(55);
        Emulator.waitState(13);
        // The result screen locks the keys for a while, so FIRE is pressed only after this wait.
        Thread.sleep(700);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(11);
    }

    /** From the pre-level screen into play, out of time, and a key on the lose screen. */
    static List lose() throws Exception {
        Emulator.play();
        // With 200 ms left, the clock runs out within a few frames and the game reaches state 14.
        Emulator.field(Emulator.gameClass(), "timeLeft").setLong(Emulator.game, 200);
        Emulator.waitState(14);
        Thread.sleep(700);
        Emulator.press(Emulator.FIRE);
        return (List) current();
    }

    @Test
    public void mainMenuListStartsTheChosenLevelAndGoesOnFromIt() throws Exception {
        Emulator.mainMenuRow(2);
        Emulator.press(Emulator.FIRE);
        List list = (List) current();
        // With the cheat unlocked, the list shows 106 levels.
        assertEquals(106, list.size());
        assertEquals("第106关", list.getString(105));
        Emulator.back();
        assertSame(Emulator.game, current());
        assertEquals(1, Emulator.state());
        assertEquals(2, ((int[]) Emulator.get("mainMenuCursor"))[0]);

        Emulator.press(Emulator.FIRE);
        choose(4);
        // Entry 3 plays level 1 + 3 = 4: min(2 + 3 / 3, 4) = 3 types, each wanted min(4 + 1, 9) =
        // 5 times.
        assertLevel(3, 5);
        winWithCheat();
        // The win moves on to level 5: still 3 types, with 6 of each.
        assertLevel(3, 6);
    }

    @Test
    public void afterALossTheListSelectsTheRunsFirstLevelAndStartsTheChosenOne() throws Exception {
        Emulator.mainMenuRow(2);
        Emulator.press(Emulator.FIRE);
        choose(3);
        winWithCheat();
        // The run began at level 3 and lost on level 4, yet the list selects index 2, the level
        // the run started from.
        assertEquals(2, lose().getSelectedIndex());
        choose(5);
        assertLevel(3, 6);
        assertEquals(4, lose().getSelectedIndex());
        Emulator.back();
        assertSame(Emulator.game, current());
        // Back from the list after a loss returns to the canvas at state 0.
        Emulator.waitState(0);
    }
}
