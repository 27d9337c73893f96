import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts the game as the headless launcher does, in this JVM, reaches it through the MIDlet's own
 * class loader and presses keys through the emulator's display. One emulator a JVM.
 */
public class Emulator {
    static final int SELECT = -6;
    static final int BACK = -7;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static ClassLoader loader;
    static Object game;

    /** Starts the MIDlet once and waits for the title. */
    static void start() throws Exception {
        if (game == null) {
            org.microemu.app.Headless.main(new String[]{"ExampleMIDlet"});
            waitState(0);
            game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            loader = game.getClass().getClassLoader();
        }
    }

    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the GameScreen, or of the object given, read by name. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    /** Calls the method of that name and number of arguments on the object, or on the class given. */
    static Object call(Object owner, String name, Object[] args) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        java.lang.reflect.Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** From wherever the game is back to the main menu, with the keys a player would press. */
    static void toMainMenu() throws Exception {
        for (int tries = 0; tries < 50; tries++) {
            int state = state();
            if (MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != game) {
                back();
            } else if (state == 1) {
                if (get("inSubmenu").equals(Boolean.FALSE)) {
                    return;
                }
                press(BACK);
            } else if (state == 12) {
                press(SELECT);
            } else if (state == 15) {
                int[] cursor = (int[]) get("pauseMenuCursor");
                while (cursor[0] != 1) {
                    press(DOWN);
                }
                press(FIRE);
            } else if (state == 0 || state >= 11) {
                // the pre-level bar fills and the result screens lock the keys for a while
                Thread.sleep(1000);
                press(FIRE);
            } else {
                press(BACK);
            }
        }
        throw new AssertionError("main menu not reached");
    }

    /**
     * The right soft key. On a screen other than the game's canvas it runs the screen's Back
     * command, as the emulator's soft button does.
     */
    static void back() throws Exception {
        Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        if (current == game) {
            press(BACK);
        } else {
            java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
            commands.setAccessible(true);
            Command back = (Command) ((java.util.Vector) commands.invoke(current, new Object[0])).elementAt(0);
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(back, current);
            Thread.sleep(250);
        }
    }

    /** The direction keys that unlock the cheat, on the main menu. */
    static void unlockCheat() throws Exception {
        toMainMenu();
        int[] sequence = {DOWN, DOWN, UP, UP, RIGHT, LEFT, RIGHT, LEFT};
        for (int i = 0; i < sequence.length; i++) {
            press(sequence[i]);
        }
    }

    /** To the given main menu row. */
    static void mainMenuRow(int row) throws Exception {
        toMainMenu();
        int[] cursor = (int[]) get("mainMenuCursor");
        while (cursor[0] != row) {
            press(DOWN);
        }
    }

    /** Main menu row 0, the mode, then past the pre-level screen into play. */
    static Object startGame(int mode) throws Exception {
        mainMenuRow(0);
        press(FIRE);
        int[] cursor = (int[]) get("modeMenuCursor");
        while (cursor[0] != mode) {
            press(DOWN);
        }
        press(FIRE);
        waitState(11);
        play();
        return get("board");
    }

    /** From the pre-level screen, once its bar has filled, into play. */
    static void play() throws Exception {
        Thread.sleep(1000);
        press(FIRE);
        waitState(12);
    }

    static int state() throws Exception {
        return ((Integer) field(gameClass(), "state").get(null)).intValue();
    }

    static Class gameClass() throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
    }

    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached");
            }
            Thread.sleep(20);
        }
        // let the new state's resources load and one frame draw
        Thread.sleep(250);
    }

    /** A tap: the key goes down and up before the next frame, which still sees it once. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // the frame that acts on the tap clears keysDown; a frame more lets play take its step
        Thread.sleep(100);
        for (int wait = 0; wait < 100 && field(gameClass(), "keysDown").getInt(null) != 0; wait++) {
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }
}
