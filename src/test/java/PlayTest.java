/*
 * Drives the game through the test harness's Emulator, pressing keys and reading or calling the
 * game's fields and methods reflectively, to check menus, the clock, pausing, cheats, character
 * switching and board rules. The board is an 11 by 7 grid of 16-pixel cells stored row by row in
 * the board's field array, where 0 is an empty cell and any other value is a food type. walkTo,
 * foodCell and goalIndex let the tests steer the player through a live game, while newBoard and
 * step build a board directly and advance it one frame without the game loop. Each test starts
 * from the main menu, which toMainMenu sets up first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {
    /**
     * Index d selects a key and its cell offset together: STEP_KEYS[d] moves the player by DX[d]
     * columns and DY[d] rows.
     */
    static final int[] STEP_KEYS = {Emulator.LEFT, Emulator.RIGHT, Emulator.UP, Emulator.DOWN};
    static final int[] DX = {-1, 1, 0, 0};
    static final int[] DY = {0, 0, -1, 1};
    static final int LEFT_MASK = 16;
    static final int RIGHT_MASK = 64;
    static final int UP_MASK = 4;
    static final int DOWN_MASK = 256;

    @Before
    public void toMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    /**
     * Returns the player's position array in pixels, x first, as held by the board's player
     * object.
     */
    static int[] position(Object board) throws Exception {
        return (int[]) Emulator.get(Emulator.get(board, "player"), "position");
    }

    /**
     * Maps a pixel position to a cell index, for example (32, 48) gives row 3, column 2, so cell 3
     * * 11 + 2 = 35.
     */
    static int cellOf(int[] position) {
        return position[1] / 16 * 11 + position[0] / 16;
    }

    /**
     * Gives the cell one step away in the direction, or -1 when that step leaves the 11 by 7
     * field; cell 33 (row 3, column 0) going left gives -1.
     */
    static int neighbour(int cell, int direction) {
        int x = cell % 11 + DX[direction];
        int y = cell / 11 + DY[direction];
        return x < 0 || x >= 11 || y < 0 || y >= 7 ? -1 : y * 11 + x;
    }

    /** Walks the player to the cell with the direction keys, around every other food. */
    static void walkTo(Object board, int target) throws Exception {
        // The position array is read once, and the loop relies on the game updating that same
        // array as the player moves.
        int[] position = position(board);
        // Each pass moves one cell and stops early when the game leaves state 12, the state the
        // tests treat as running play, for example once a food ends the level.
        while (Emulator.state() == 12 && cellOf(position) != target) {
            int[] field = (int[]) Emulator.get(board, "field");
            int start = cellOf(position);
            int[] distance = new int[field.length];
            java.util.Arrays.fill(distance, -1);
            // The search runs from the target outward, so distance gives each cell's number of
            // steps to the target.
            distance[target] = 0;
            int[] queue = new int[field.length];
            int head = 0;
            int tail = 0;
            queue[tail++] = target;
            while (head < tail) {
                int cell = queue[head++];
                for (int d = 0; d < 4; d++) {
                    int next = neighbour(cell, d);
                    // Only empty cells and the start cell are entered, so the route never crosses
                    // another food.
                    if (next >= 0 && distance[next] < 0 && (field[next] == 0 || next == start)) {
                        distance[next] = distance[cell] + 1;
                        queue[tail++] = next;
                    }
                }
            }
            // A distance of 0 or -1 means the start is unreachable, since the loop condition
            // already rules out start being the target.
            assertTrue("no way to the food", distance[start] > 0);
            int d = 0;
            // Takes the first direction whose neighbour is one step nearer the target; the
            // assertion above guarantees that one exists.
            while (neighbour(start, d) < 0 || distance[neighbour(start, d)] != distance[start] - 1) {
                d++;
            }
            Emulator.press(STEP_KEYS[d]);
            // Waits up to 50 * 20 ms, one second, for the player to leave the start cell before
            // planning the next step from the updated field.
            for (int wait = 0; wait < 50 && cellOf(position) == start; wait++) {
                Thread.sleep(20);
            }
        }
    }

    /** A cell holding a food still wanted (wanted true) or one not wanted, or -1. */
    static int foodCell(Object board, boolean wanted) throws Exception {
        // Returns the first matching cell in row order; a food is wanted only when its type is in
        // the goal and that type's remaining count is above zero.
        int[] field = (int[]) Emulator.get(board, "field");
        for (int cell = 0; cell < field.length; cell++) {
            int goal = goalIndex(board, field[cell]);
            if (field[cell] != 0 && wanted == (goal >= 0 && ((int[]) Emulator.get(board, "pieceCounts"))[goal] > 0)) {
                return cell;
            }
        }
        return -1;
    }

    /**
     * Calls the board's own goalIndex through reflection, which the tests treat as -1 for a type
     * outside the goal.
     */
    static int goalIndex(Object board, int type) throws Exception {
        return ((Integer) Emulator.call(board, "goalIndex", new Object[]{new Integer(type)})).intValue();
    }

    static long timeLeft() throws Exception {
        return ((Long) Emulator.get("timeLeft")).longValue();
    }

    @Test
    public void modeMenuOpensThePreLevelScreenAndPlayStartsTheClock() throws Exception {
        // FIRE opens the mode submenu, and two DOWN presses show its cursor toggling between mode
        // 0 and mode 1.
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.TRUE, Emulator.get("inSubmenu"));
        int[] cursor = (int[]) Emulator.get("modeMenuCursor");
        int mode = cursor[0];
        Emulator.press(Emulator.DOWN);
        assertEquals(1 - mode, cursor[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(mode, cursor[0]);
        Emulator.press(Emulator.BACK);
        assertEquals(Boolean.FALSE, Emulator.get("inSubmenu"));
        // The first FIRE reopens the submenu and the second picks the mode, reaching pre-level
        // state 11.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(11);
        Object board = Emulator.get("board");
        assertEquals(2, ((int[]) Emulator.get(board, "pieceTypes")).length);
        assertEquals(2, ((int[]) Emulator.get(board, "pieceCounts"))[1]);
        Emulator.play();
        long time = timeLeft();
        // A level with 2 types of 2 foods gets 20000 + 4000 * 2 * 2 = 36000 ms, and the lower
        // bound allows for time spent since play began.
        assertTrue(time <= 36000 && time > 30000);
        Thread.sleep(400);
        assertTrue(timeLeft() < time);
    }

    @Test
    public void eatingEveryWantedFoodWinsAndOpensTheNextLevel() throws Exception {
        Object board = Emulator.startGame(0);
        int[] counts = (int[]) Emulator.get(board, "pieceCounts");
        walkTo(board, foodCell(board, true));
        // Level start needs 2 foods of each of 2 types, so one eaten food leaves 3.
        assertEquals(3, counts[0] + counts[1]);
        while (Emulator.state() == 12) {
            walkTo(board, foodCell(board, true));
        }
        Emulator.waitState(13);
        // The pause lets the win screen accept input before FIRE moves on to the next level's
        // pre-level state.
        Thread.sleep(700);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(11);
        board = Emulator.get("board");
        assertEquals(2, ((int[]) Emulator.get(board, "pieceTypes")).length);
        assertEquals(3, ((int[]) Emulator.get(board, "pieceCounts"))[0]);
        Emulator.play();
    }

    @Test
    public void anUnwantedFoodOrTheTimeRunningOutLoses() throws Exception {
        Object board = Emulator.startGame(0);
        // Eats wanted foods until the field holds an unwanted one, as the start may have none.
        while (foodCell(board, false) < 0) {
            walkTo(board, foodCell(board, true));
        }
        walkTo(board, foodCell(board, false));
        Emulator.waitState(14);
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.get(board, "player"), "dead"));
        // Keeps the losing game's music object to show that starting a new game stops it.
        Object tune = Emulator.get("music");
        Thread.sleep(700);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(0);

        Emulator.startGame(0);
        assertEquals(Boolean.FALSE, Emulator.get(tune, "playing"));
        // Setting the game's timeLeft field to 200 ms makes the clock run out and reach state 14
        // without waiting for the full limit.
        Emulator.field(Emulator.gameClass(), "timeLeft").setLong(Emulator.game, 200);
        Emulator.waitState(14);
    }

    @Test
    public void pauseStopsTheClockAndItsMenuResumesLeavesAndSwitchesTheMusic() throws Exception {
        Emulator.startGame(0);
        Emulator.press(Emulator.SELECT);
        Emulator.waitState(15);
        long time = timeLeft();
        Thread.sleep(400);
        // The clock stays still while paused in state 15, and keeps running once BACK resumes.
        assertEquals(time, timeLeft());
        Emulator.press(Emulator.BACK);
        Emulator.waitState(12);
        assertTrue(timeLeft() < time);

        Emulator.press(Emulator.SELECT);
        Emulator.waitState(15);
        int[] cursor = (int[]) Emulator.get("pauseMenuCursor");
        // UP is pressed until the pause cursor reaches entry 2, the music toggle.
        while (cursor[0] != 2) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        Object music = Emulator.get("music");
        // The first toggle stops the music with gain 0, and the second restarts it at gain 150.
        assertEquals(0, ((Integer) Emulator.get(music, "gain")).intValue());
        assertEquals(Boolean.FALSE, Emulator.get(music, "playing"));
        Emulator.press(Emulator.FIRE);
        assertEquals(150, ((Integer) Emulator.get(music, "gain")).intValue());
        assertEquals(Boolean.TRUE, Emulator.get(music, "playing"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(12);

        // hiding the canvas pauses play
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen hides the canvas, which pauses the game and stops the board's
        // timer.
        display.setCurrent(new Form(""));
        Emulator.waitState(15);
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.get("board"), "timerRunning"));
        display.setCurrent((Displayable) Emulator.game);
        // The pause lets the canvas come back before the keys that leave the pause menu for state
        // 1.
        Thread.sleep(300);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(1);
    }

    @Test
    public void cheatSequenceUnlocksTheWinAndTimeKeys() throws Exception {
        Emulator.startGame(0);
        Thread.sleep(300);
        long time = timeLeft();
        // Before the cheat is unlocked, keys 57 and 55 neither end the level nor stop the clock.
        Emulator.press(57);
        Emulator.press(55);
        assertEquals(12, Emulator.state());
        assertTrue(timeLeft() < time);

        Emulator.unlockCheat();
        assertEquals(Boolean.TRUE, Emulator.get("cheatUnlocked"));
        Object board = Emulator.startGame(0);
        Thread.sleep(800);
        Emulator.press(57);
        // Once the cheat is unlocked, key 57 puts timeLeft back within 500 ms of the level's limit
        // after 800 ms of play.
        assertTrue(((Long) Emulator.get(board, "timeLimit")).longValue() - timeLeft() < 500);
        Emulator.press(55);
        Emulator.waitState(13);
    }

    @Test
    public void fiveHandsTheControlsToTheOtherCharacterWhoThenWalksAndEats() throws Exception {
        // Mode 1 gives the board a second character in its other field.
        Object board = Emulator.startGame(1);
        Object first = Emulator.get(board, "player");
        Object second = Emulator.get(board, "other");
        Object secondSprites = Emulator.get("playerSpritesAlt");
        assertNotNull(second);
        int[] firstPosition = (int[]) ((int[]) Emulator.get(first, "position")).clone();
        // FIRE swaps the controlled character and the sprite sheet drawn for it.
        Emulator.press(Emulator.FIRE);
        assertSame(second, Emulator.get(board, "player"));
        assertSame(secondSprites, Emulator.get("playerSprites"));
        int[] counts = (int[]) Emulator.get(board, "pieceCounts");
        walkTo(board, foodCell(board, true));
        assertEquals(3, counts[0] + counts[1]);
        // The first character stays on its starting cell while the second one walks.
        assertEquals(cellOf(firstPosition), cellOf((int[]) Emulator.get(first, "position")));
    }

    /**
     * Builds a Board directly for a level, passing the running game, so board rules can be tested
     * without menus or the timer.
     */
    static Object newBoard(int level) throws Exception {
        return Emulator.loader.loadClass("Board").getConstructor(new Class[]{Emulator.gameClass(), int.class})
                .newInstance(new Object[]{Emulator.game, new Integer(level)});
    }

    /**
     * Passes the same mask as both arguments of handleInput, which the held-key test below treats
     * as a new press plus a held key, then runs one update.
     */
    static void step(Object board, int mask) throws Exception {
        Emulator.call(board, "handleInput", new Object[]{new Integer(mask), new Integer(mask)});
        Emulator.call(board, "update", new Object[0]);
    }

    @Test
    public void goalAndTimeLimitFollowTheLevelCountedFromTheSelectedOne() throws Exception {
        // level, food types, count of each
        int[][] levels = {{1, 2, 2}, {3, 2, 4}, {4, 3, 5}, {7, 4, 8}, {10, 4, 9}};
        for (int i = 0; i < levels.length; i++) {
            Object board = newBoard(levels[i][0]);
            int[] types = (int[]) Emulator.get(board, "pieceTypes");
            int[] counts = (int[]) Emulator.get(board, "pieceCounts");
            assertEquals(levels[i][1], types.length);
            for (int j = 0; j < types.length; j++) {
                assertEquals(levels[i][2], counts[j]);
                assertEquals(j, goalIndex(board, types[j]));
                assertTrue(types[j] >= 1 && types[j] <= 18);
            }
            // The time limit is 20000 ms plus 4000 ms per food, for example 4 types of 8 give
            // 20000 + 4000 * 32 = 148000.
            assertEquals(20000 + 4000 * levels[i][1] * levels[i][2],
                    ((Long) Emulator.get(board, "timeLimit")).longValue());
        }
        // With the static selectedLevel at 3, board level 1 counts as level 4 and gets 3 types;
        // the finally block restores 0 for later tests.
        Emulator.field(Emulator.gameClass(), "selectedLevel").setInt(null, 3);
        try {
            assertEquals(3, ((int[]) Emulator.get(newBoard(1), "pieceTypes")).length);
        } finally {
            Emulator.field(Emulator.gameClass(), "selectedLevel").setInt(null, 0);
        }
    }

    @Test
    public void eatenFoodIsReplacedAndAWantedTypeStopsBeingWantedAtZero() throws Exception {
        Object board = newBoard(1);
        int[] field = (int[]) Emulator.get(board, "field");
        int[] types = (int[]) Emulator.get(board, "pieceTypes");
        int[] counts = (int[]) Emulator.get(board, "pieceCounts");
        // the player starts on cell 33, at the left of the middle row
        java.util.Arrays.fill(field, 0);
        field[34] = types[0];
        step(board, RIGHT_MASK);
        assertEquals(1, counts[0]);
        int foods = 0;
        for (int i = 0; i < field.length; i++) {
            foods += field[i] != 0 ? 1 : 0;
        }
        // Eating removes the food and adds exactly one other, and the player's new cell 34 stays
        // empty.
        assertEquals(1, foods);
        assertEquals(0, field[34]);

        // new foods are wanted types or types not in the goal
        counts[0] = 0;
        boolean other = false;
        for (int i = 0; i < 40; i++) {
            java.util.Arrays.fill(field, 0);
            Emulator.call(board, "addFood", new Object[0]);
            int type = 0;
            for (int j = 0; j < field.length; j++) {
                // With the field cleared, the sum of all cells is the type of the single food
                // added.
                type += field[j];
            }
            assertTrue(type != types[0]);
            other |= type != types[1];
        }
        assertTrue(other);

        // The player stands on cell 34 now, so stepping right onto 35 eats type 0, which is no
        // longer wanted, and the player dies.
        java.util.Arrays.fill(field, 0);
        field[35] = types[0];
        step(board, RIGHT_MASK);
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.get(board, "player"), "dead"));
    }

    @Test
    public void playerWalksOneCellAPressAndStaysOnTheField() throws Exception {
        Object board = newBoard(1);
        int[] field = (int[]) Emulator.get(board, "field");
        int[] position = position(board);
        java.util.Arrays.fill(field, 0);
        // One step left from cell 33 reaches column 0, and the player then faces direction 0.
        step(board, LEFT_MASK);
        assertEquals(0, position[0]);
        assertEquals(0, ((Integer) Emulator.call(Emulator.get(board, "player"), "getFacing", new Object[0])).intValue());
        // Five presses up from row 3 stop at row 0, so the extra presses stay on the field; the
        // field is cleared each time so no food interferes.
        for (int i = 0; i < 5; i++) {
            java.util.Arrays.fill(field, 0);
            step(board, UP_MASK);
        }
        assertEquals(0, position[1]);
        for (int i = 0; i < 12; i++) {
            java.util.Arrays.fill(field, 0);
            step(board, RIGHT_MASK);
        }
        // Twelve presses right stop at column 10, x = 10 * 16 = 160.
        assertEquals(160, position[0]);
        for (int i = 0; i < 8; i++) {
            java.util.Arrays.fill(field, 0);
            step(board, DOWN_MASK);
        }
        // Eight presses down stop at row 6, y = 6 * 16 = 96.
        assertEquals(96, position[1]);

        // held without a new press, one more step every third frame
        java.util.Arrays.fill(field, 0);
        // With UP held and not newly pressed, frames 1 and 2 leave y at 96 and frame 3 moves up to
        // 80.
        for (int frame = 1; frame <= 3; frame++) {
            Emulator.call(board, "handleInput", new Object[]{new Integer(0), new Integer(UP_MASK)});
            Emulator.call(board, "update", new Object[0]);
            assertEquals(frame < 3 ? 96 : 80, position[1]);
        }
    }
}
