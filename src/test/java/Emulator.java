import java.lang.reflect.Field;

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
        Thread.sleep(250);
    }
}
