import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The list of levels. Choosing one starts play at that level in the mode played last; Back
 * returns to the canvas unchanged.
 */
public class LevelSelectScreen extends List implements CommandListener {
    private Display display;
    private GameScreen game;

    public LevelSelectScreen(Display display, GameScreen game) {
        super("选择关卡", List.IMPLICIT);
        this.display = display;
        this.game = game;
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
    }

    public void show(int n) {
        show(n, 0);
    }

    public void show(int n, int selected) {
        for (int i = 1; i <= n; i++) {
            append("第" + i + "关", null);
        }

        setSelectedIndex(selected, true);
        display.setCurrent(this);
    }

    /**
     * Entry i plays level i + 1: the title's load sets levelNumber back to 1, and selectedLevel
     * counts the levels skipped.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            GameScreen.state = 0;
            game.loadStateResources();
            GameScreen.selectedLevel = getSelectedIndex();
            game.loadGameResources();
            GameScreen.state = 11;
            game.stateChanged = true;
        }

        game.requestRedisplay();
        game.refreshDisplay();
    }
}
