import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a glyph sheet, plus the text helpers the screens use.
 *
 * A font is two resources: path + ".png", the glyphs of the characters 32-126 side by side
 * in one row, and path + ".txt", two lines: "fontHeight,lineHeight" and the 95 glyph widths.
 */
public final class StringUtil {

    public int fontHeight = 0;
    public int lineHeight = 0;

    private Image glyphs = null;
    /**
     * Index 0 is character 32 (space), index 94 is character 126.
     */
    private int[] widths = new int[95];
    private int[] offsets = new int[95];

    public StringUtil(String path) {
        glyphs = GameAssets.loadImage(path + ".png");

        StringBuffer sb = new StringBuffer();
        try {
            InputStream is = getClass().getResourceAsStream(path + ".txt");
            int ch;
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            is.close();
        } catch (Exception ex) {
            // Only a message is printed; the parsing below then works on whatever was read.
            System.out.println("Unable to load font: " + path);
        }

        // Only the first two lines are used; a trailing newline just adds an empty third part.
        String[] lines = split("\n", sb.toString());
        String[] sizes = split(",", lines[0].trim());
        fontHeight = Integer.parseInt(sizes[0].trim());
        lineHeight = Integer.parseInt(sizes[1].trim());

        String[] values = split(",", lines[1].trim());
        int x = 0;
        // Offsets are running sums: widths 3, 5, 4 give offsets 0, 3, 8.
        for (int i = 0; i < widths.length; i++) {
            widths[i] = Integer.parseInt(values[i].trim());
            offsets[i] = x;
            x += widths[i];
        }
    }

    // Glyph index of a character; characters the sheet lacks are drawn as a space.
    private static int glyphIndex(char c) {
        if (c < 32 || c > 126) {
            return 0;
        }
        return c - 32;
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int index = glyphIndex(text.charAt(i));
            if (glyphs != null && widths[index] > 0) {
                g.drawRegion(glyphs, offsets[index], 0, widths[index], fontHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += widths[index];
        }
    }

    public final int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += widths[glyphIndex(text.charAt(i))];
        }
        return width;
    }

    // Breaks the text with "\n" so that no line is wider than width; a word wider than that stands alone.
    public final String wrap(String text, int width) {
        StringBuffer result = new StringBuffer();
        String[] paragraphs = split("\n", text);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                result.append('\n');
            }
            String[] words = split(" ", paragraphs[p]);
            String line = "";
            for (int w = 0; w < words.length; w++) {
                // A word is carried to a new line only when the line already holds one, so the
                // first word always lands, however wide.
                if (line.length() > 0 && textWidth(line + " " + words[w]) > width) {
                    result.append(line).append('\n');
                    line = words[w];
                } else {
                    line = (line.length() > 0) ? line + " " + words[w] : words[w];
                }
            }
            result.append(line);
        }
        return result.toString();
    }

    // Draws the text wrapped to width, at most maxLines lines (-1: all); returns the lines drawn.
    public final int drawWrapped(Graphics g, String text, int x, int y, int maxLines, int width) {
        String[] lines = split("\n", wrap(text, width));
        int count = 0;
        while (count < lines.length && (maxLines < 0 || count < maxLines)) {
            // Lines are lineHeight apart, not fontHeight.
            drawText(g, lines[count], x, y + count * lineHeight);
            count++;
        }
        return count;
    }

    // Splits text at each delimiter; empty parts are kept.
    public static String[] split(String delimiter, String text) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // The delimiter must be non-empty; an empty one matches at start and the loop never
        // advances.
        while ((end = text.indexOf(delimiter, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + delimiter.length();
        }
        // The remainder is always added, so there is at least one part: split(",", "a,,b") gives
        // "a", "", "b", and an empty text gives one empty string.
        parts.addElement(text.substring(start));

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
