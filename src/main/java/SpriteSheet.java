import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
    public void drawFrame(int frame, int x, int y, int[] position, Graphics g) {
    }
}
