/*
 * Checks that starting a game loads the sprite sheets, images and rectangle tables through
 * ResourceLoader, and that a sprite sheet draws one frame at the position given. assertSheet
 * compares a named sheet's image with the object ResourceLoader.getImage returns for a path and
 * counts its frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ResourceTest {
    /**
     * Calls the static ResourceLoader.getImage reflectively, giving the image object loaded for
     * the path.
     */
    static Object image(String path) throws Exception {
        return Emulator.call(Emulator.loader.loadClass("ResourceLoader"), "getImage", new Object[]{path});
    }

    static void assertSheet(String name, Object image, int frames) throws Exception {
        Object sheet = Emulator.get(name);
        assertSame(image, Emulator.get(sheet, "image"));
        assertEquals(frames, ((short[][]) Emulator.get(sheet, "frames")).length);
    }

    @Test
    public void everyGameLoadsTheSheetsWithTheirOwnImagesAndTheTables() throws Exception {
        Emulator.start();
        Object lastPeople = null;
        for (int game = 0; game < 2; game++) {
            Emulator.startGame(0);
            Object people = image("/PP.png");
            Object smallFood = image("/food(s).png");
            // Each new game must load its own image for /PP.png rather than reuse the previous
            // game's object.
            assertNotSame(lastPeople, people);
            assertSheet("playerSprites", people, 16);
            assertSheet("playerSpritesAlt", people, 16);
            assertSheet("gridSprites", people, 2);
            assertSheet("dialogSprites", smallFood, 1);
            Object[] images = (Object[]) Emulator.get("images");
            // The small food image is also entry 7 of the game's image array.
            assertSame(smallFood, images[7]);
            assertNotNull(images[6]);
            assertNotNull(images[4]);
            assertNotNull(images[5]);
            assertEquals(31, ((short[][]) Emulator.get("tileRects")).length);
            assertEquals(19, ((short[][]) Emulator.get("pieceRects")).length);
            assertEquals(14, ((short[][]) Emulator.get("uiRects")).length);
            assertEquals(6, ((short[][]) Emulator.get("effectRects")).length);
            lastPeople = people;
            Emulator.toMainMenu();
        }
    }

    @Test
    public void drawFrameDrawsTheFrameWhereItIsTold() throws Exception {
        Emulator.start();
        // the game's canvas is hidden so that no frame of its own draws meanwhile
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // The canvas is hidden during loading and drawing, and shown again only after drawFrame
        // has finished.
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        Class loader = Emulator.loader.loadClass("ResourceLoader");
        // The image is added before the sheet is loaded, and finishLoading is called before the
        // sheet is used.
        Emulator.call(loader, "addImage", new Object[]{"/PP.png"});
        Object sheet = Emulator.call(loader, "loadSpriteSheet", new Object[]{"/GR.sfb"});
        Emulator.call(loader, "finishLoading", new Object[0]);
        Image target = Image.createImage(64, 64);
        // Draws frame 1 at (3, 4) shifted by the offset (5, 6) onto a blank 64 by 64 image.
        Emulator.call(sheet, "drawFrame", new Object[]{new Integer(1), new Integer(3), new Integer(4),
                new int[]{5, 6}, target.getGraphics()});
        display.setCurrent((javax.microedition.lcdui.Displayable) Emulator.game);

        int[] frameColour = new int[1];
        ((Image) Emulator.get(sheet, "image")).getRGB(frameColour, 0, 1, 16, 64, 1, 1);
        int[] drawn = new int[64 * 64];
        target.getRGB(drawn, 0, 64, 0, 0, 64, 64);
        // frame 1 is 16 x 16, its top-left at (3 + 5, 4 + 6)
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                boolean inside = x >= 8 && x < 24 && y >= 10 && y < 26;
                // Every pixel must have the sampled colour inside the 16 by 16 square starting at
                // (8, 10) and only there.
                assertEquals("pixel " + x + "," + y, inside, drawn[y * 64 + x] == frameColour[0]);
            }
        }
    }
}
