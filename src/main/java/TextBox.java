import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {
    public TextBox(int lineHeight, int lineGap) {
    }

    public void reset() {
    }

    public void load(String path, int section, String param) {
    }

    public void layout(Font font, int lineGap, int width, int height) {
    }

    public void draw(Graphics g, int page, int x, int y) {
    }

    public int getPageCount() {
        return 0;
    }
}
