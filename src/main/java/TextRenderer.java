/*
 * Wraps text into lines with setText and draws them with draw, which centres each line through the
 * static drawString that InfoCanvas also calls directly. drawString cuts each glyph out of the
 * font strip with drawRegion, at the glyph's offset from the space character.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with a bitmap font: one row of equal cells for the characters 32 to 126 in order, so
 * a cell is the font's width / 95 wide and its full height tall.
 */
final class TextRenderer
{
    /**
     * The screen width, used only to centre lines; the height argument is not kept.
     */
    int width;
    String[] lines = new String[0];

    TextRenderer(int width, int height)
    {
        this.width = width;
    }

    /**
     * Breaks the text at spaces into lines of at most lineLength characters; a word longer than a
     * line is cut. The spaces at a break are dropped.
     */
    final void setText(String text, int lineLength)
    {
        Vector found = new Vector();
        // Trimming first stops leading spaces from producing an empty first line.
        text = text.trim();
        int start = 0;
        while (start < text.length())
        {
            int end = text.length();
            if (end - start > lineLength)
            {
                // The last space at or before start + lineLength ends the line. In "abcdefghij kl"
                // at 4 no space is within reach, so end <= start and the word is cut at 4.
                end = text.lastIndexOf(' ', start + lineLength);
                if (end <= start)
                {
                    end = start + lineLength;
                }
            }
            found.addElement(text.substring(start, end).trim());
            start = end;
            // Skips the whole run of spaces at the break, so a doubled space never starts a line.
            while (start < text.length() && text.charAt(start) == ' ')
            {
                start++;
            }
        }
        lines = new String[found.size()];
        found.copyInto(lines);
    }

    // Each line is centred on the screen, the first with its top at y.
    final void draw(Graphics g, int y, int lineHeight, Image font)
    {
        for (int i = 0; i < lines.length; i++)
        {
            drawString(g, lines[i], width / 2, y + i * lineHeight, font);
        }
    }

    // The string is centred on x with its top at y. Spaces and characters outside the font are left blank.
    static void drawString(Graphics g, String s, int x, int y, Image font)
    {
        int cellWidth = font.getWidth() / 95;
        // Half the string's width left of x: 10 characters in 6-pixel cells start 30 pixels left
        // of x.
        int left = x - s.length() * cellWidth / 2;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Space draws nothing, but it and every skipped character still take a cell of width.
            if (c > ' ' && c <= '~')
            {
                // The glyph is cell c - 32 of the strip, so 'A' (65) is cell 33.
                g.drawRegion(font, (c - ' ') * cellWidth, 0, cellWidth, font.getHeight(), Sprite.TRANS_NONE, left + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
