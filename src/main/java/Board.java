import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {
    static final int digitOffset = 18;
    static final int countIconIndex = 28;
    static final int separatorIconIndex = 29;
    static final int lastIconIndex = 30;
    static final int[] pairCombos = new int[3];
    static final int[] tripleCombos = new int[9];
    static final int[] quadCombos = new int[4];
    public Image[] sheets;
    public short[][] digitRects;
    public short[][] pieceFrames;
    public int[] pieceTypes = new int[0];
    public int[] pieceCounts = new int[0];
    public boolean timerRunning;
    public Player player = new Player();

    public Board(GameScreen game, int level) {
    }

    public void start() {
    }

    public void handleInput(int pressed, int held) {
    }

    public void update() {
    }

    public void draw(Graphics g, boolean still) {
    }

    public void drawPanel(Image img, short[][] rects, int tile, int x, int y, int w, int h) {
    }

    public void cheat() {
    }
}
