import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the GameScreen, which makes itself current and runs the
 * game.
 */
public class ExampleMIDlet extends MIDlet {
    static ExampleMIDlet instance;

    protected void startApp() {
        // startApp runs again after a pause; the game is made only once.
        if (instance == null) {
            instance = this;
            new GameScreen(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
