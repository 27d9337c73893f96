import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images are loaded in a batch: addImage queues them, loadSpriteSheet reads sheets that name one
 * of the queued images by index, and finishLoading creates the images and hands each sheet its
 * own.
 */
public class ResourceLoader {
    private static Vector queuedPaths = new Vector();
    private static Vector pendingSheets = new Vector();
    private static Hashtable images = new Hashtable();

    public static void addImage(String path) {
        queuedPaths.addElement(path);
    }

    /**
     * A .sfb holds one byte, the index of its image among those added since the last
     * finishLoading, then its frame rects in the .sid layout.
     */
    public static SpriteSheet loadSpriteSheet(String path) {
        SpriteSheet sheet = new SpriteSheet();

        try {
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
            sheet.imageIndex = in.readByte();
            sheet.frames = new short[in.readByte()][4];

            for (int i = 0; i < sheet.frames.length; ++i) {
                in.readByte();

                for (int j = 0; j < 4; ++j) {
                    sheet.frames[i][j] = GameScreen.readShort(in);
                }
            }

            in.close();
        } catch (Exception e) {
        }

        pendingSheets.addElement(sheet);
        return sheet;
    }

    public static void finishLoading() {
        Image[] loaded = new Image[queuedPaths.size()];

        for (int i = 0; i < loaded.length; ++i) {
            loaded[i] = GameScreen.loadImage((String) queuedPaths.elementAt(i));
            images.put(queuedPaths.elementAt(i), loaded[i]);
        }

        for (int i = 0; i < pendingSheets.size(); ++i) {
            SpriteSheet sheet = (SpriteSheet) pendingSheets.elementAt(i);
            sheet.image = loaded[sheet.imageIndex];
        }

        queuedPaths.removeAllElements();
        pendingSheets.removeAllElements();
    }

    public static Image getImage(String path) {
        return (Image) images.get(path);
    }
}
