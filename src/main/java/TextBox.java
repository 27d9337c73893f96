import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text pages from a UTF-8 file in which a line "#N" opens section N. layout wraps the text at the
 * width, character by character, and at line breaks, and cuts it into pages; pages are 1-based.
 */
public class TextBox {
    private int lineHeight;
    private int lineGap;
    private int linesPerPage = 1;
    private String text = "";
    private Vector lines = new Vector();

    public TextBox(int lineHeight, int lineGap) {
        this.lineHeight = lineHeight;
        this.lineGap = lineGap;
    }

    public void reset() {
        text = "";
        lines.removeAllElements();
    }

    /**
     * This reads section N of the file. A param "k" keeps only the section's k-th line.
     */
    public void load(String path, int section, String param) {
        StringBuffer result = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int wanted = param == null ? 0 : Integer.parseInt(param);
        int lineNumber = 0;
        boolean inSection = false;

        try {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            int c;
            do {
                c = in.read();
                if (c != '\n' && c != -1) {
                    if (c != '\r') {
                        line.append((char) c);
                    }
                    continue;
                }

                String s = line.toString();
                line.setLength(0);
                if (s.startsWith("#")) {
                    inSection = s.equals("#" + section);
                    lineNumber = 0;
                } else if (inSection && (wanted == 0 || ++lineNumber == wanted)) {
                    result.append(s).append('\n');
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
        }

        text = result.toString();
    }

    public void layout(Font font, int lineGap, int width, int height) {
        this.lineGap = lineGap;
        linesPerPage = height / (lineHeight + lineGap);
        lines.removeAllElements();
        int start = 0;
        int lineWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
            } else {
                if (lineWidth + font.charWidth(c) > width && i > start) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                    lineWidth = 0;
                }
                lineWidth += font.charWidth(c);
            }
        }

        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
    }

    /**
     * This draws one page's lines from x, y in the colour already set.
     */
    public void draw(Graphics g, int page, int x, int y) {
        for (int i = (page - 1) * linesPerPage; i < page * linesPerPage && i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + lineGap;
        }
    }

    public int getPageCount() {
        return (lines.size() + linesPerPage - 1) / linesPerPage;
    }
}
