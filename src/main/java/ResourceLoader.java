import javax.microedition.lcdui.Image;

public class ResourceLoader {
    public static void addImage(String path) {
    }

    public static SpriteSheet loadSpriteSheet(String path) {
        return null;
    }

    public static void finishLoading() {
    }

    public static Image getImage(String path) {
        return null;
    }
}
