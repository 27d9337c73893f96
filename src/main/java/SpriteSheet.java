import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image and its frame rects, each {x, y, width, height}.
 */
public class SpriteSheet {
    Image image;
    int imageIndex;
    short[][] frames;

    /**
     * This draws the frame with its top-left at (x + position[0], y + position[1]) on g, through
     * GameScreen.drawRegion, which draws on the screen's graphics.
     */
    public void drawFrame(int frame, int x, int y, int[] position, Graphics g) {
        GameScreen.screenGraphics = g;
        GameScreen.drawRegion(image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3],
                x + position[0], y + position[1], 0);
    }
}
