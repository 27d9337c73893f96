import javax.microedition.lcdui.Display;

public class LevelSelectScreen {
    public LevelSelectScreen(Display display, GameScreen game) {
    }

    public void show(int n) {
    }

    public void show(int n, int selected) {
    }
}
