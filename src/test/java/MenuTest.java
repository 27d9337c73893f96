/*
 * Tests the menus and text pages from the main menu: the cursor wrapping at both ends, the intro,
 * about and help pages with their paging and return, and TextBox layout on its own. Each test
 * starts on main menu row 0. The helpers read the game's TextBox lines, its page count and
 * GameScreen's scrollOffset by reflection, so the pages are checked as the game laid them out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void toMainMenu() throws Exception {
        Emulator.start();
        Emulator.mainMenuRow(0);
    }

    static String firstLine() throws Exception {
        // The first laid-out line, which holds the page title.
        return (String) ((Vector) Emulator.get(Emulator.get("textBox"), "lines")).elementAt(0);
    }

    static int pageCount() throws Exception {
        return ((Integer) Emulator.call(Emulator.get("textBox"), "getPageCount", new Object[0])).intValue();
    }

    static int page() throws Exception {
        // scrollOffset holds the page shown; the tests treat it as 1-based.
        return ((Integer) Emulator.get("scrollOffset")).intValue();
    }

    @Test
    public void mainMenuCursorWrapsAtBothEnds() throws Exception {
        int[] cursor = (int[]) Emulator.get("mainMenuCursor");
        // UP from row 0 wraps to the last row, 5; DOWN then wraps back to 0.
        Emulator.press(Emulator.UP);
        assertEquals(5, cursor[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, cursor[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, cursor[0]);
    }

    @Test
    public void introPagesTurnWithinTheirBoundsAndGoBack() throws Exception {
        Emulator.mainMenuRow(3);
        // Row 3 also opens with the left soft key; state 4 is the intro page.
        Emulator.press(Emulator.SELECT);
        Emulator.waitState(4);
        assertEquals("游戏介绍", firstLine());
        int pages = pageCount();
        assertTrue(pages > 1);
        // UP on page 1 keeps page 1, the lower bound.
        Emulator.press(Emulator.UP);
        assertEquals(1, page());
        // From page 1, reaching the last page takes pages - 1 presses; the extra press checks that
        // paging stops there.
        for (int i = 0; i < pages; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(pages, page());
        Emulator.press(Emulator.UP);
        assertEquals(pages - 1, page());
        Emulator.press(Emulator.BACK);
        Emulator.waitState(1);
    }

    @Test
    public void aboutPageGoesBack() throws Exception {
        Emulator.mainMenuRow(4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5);
        assertEquals("关于", firstLine());
        assertEquals(1, pageCount());
        Emulator.press(Emulator.BACK);
        Emulator.waitState(1);
    }

    @Test
    public void helpRowsOpenTheirPagesAndReturn() throws Exception {
        String[] titles = {"操作说明", "游戏规则", "暂停菜单", "双人模式"};
        Emulator.mainMenuRow(1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(2);
        // The help submenu moves levelMenuCursor; its rows 0 to 3 open states 6 to 9.
        int[] cursor = (int[]) Emulator.get("levelMenuCursor");
        for (int row = 0; row < 4; row++) {
            while (cursor[0] != row) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
            Emulator.waitState(6 + row);
            assertEquals(titles[row], firstLine());
            Emulator.press(Emulator.DOWN);
            // One DOWN turns to page 2, or stays on page 1 when the page has only one.
            assertEquals(Math.min(2, pageCount()), page());
            Emulator.press(Emulator.BACK);
            Emulator.waitState(2);
        }
        // The row after the four help pages returns to the main menu, state 1, as BACK does below.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(1);
        Emulator.mainMenuRow(1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(2);
        Emulator.press(Emulator.BACK);
        Emulator.waitState(1);
    }

    @Test
    public void textBoxCutsPagesOfLinesThatFitTheWidth() throws Exception {
        Font font = Font.getDefaultFont();
        // A TextBox made through the MIDlet's class loader, with the font's height as the line
        // height and no gap.
        Object box = Emulator.loader.loadClass("TextBox").getConstructor(new Class[]{int.class, int.class})
                .newInstance(new Object[]{new Integer(font.getHeight()), new Integer(0)});
        Emulator.call(box, "load", new Object[]{"/word.txt", new Integer(1), null});
        // Gap 1 and height 60: with a 14 px font, 60 / (14 + 1) = 4 lines make a page.
        Emulator.call(box, "layout", new Object[]{font, new Integer(1), new Integer(100), new Integer(60)});
        Vector lines = (Vector) Emulator.get(box, "lines");
        int perPage = 60 / (font.getHeight() + 1);
        assertEquals((lines.size() + perPage - 1) / perPage,
                ((Integer) Emulator.call(box, "getPageCount", new Object[0])).intValue());
        // The text must fill more than one page, so the page count is tested past 1.
        assertTrue(lines.size() > perPage);
        for (int i = 0; i < lines.size(); i++) {
            // Wrapping cuts each line before a character would pass the width of 100.
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 100);
        }
        // a param keeps only that line of the section
        Emulator.call(box, "load", new Object[]{"/word.txt", new Integer(5), "3"});
        Emulator.call(box, "layout", new Object[]{font, new Integer(4), new Integer(109), new Integer(33)});
        assertEquals(1, ((Vector) Emulator.get(box, "lines")).size());
        assertEquals("吃够了就别再吃。", ((Vector) Emulator.get(box, "lines")).elementAt(0));
    }
}
