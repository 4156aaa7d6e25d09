/*
 * Checks setText's wrapping: a break at the last space within the limit, a doubled space dropped
 * at a break, and a word longer than a line cut.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class TextRendererTest
{
    @Test
    public void wrapsAtSpacesWithinTheLineLengthAndCutsLongerWords()
    {
        TextRenderer text = new TextRenderer(128, 128);
        text.setText("Master Lin, the eighteenth in the line of Lin masters has  dedicated his life", 25);
        assertArrayEquals(new String[]{"Master Lin, the", "eighteenth in the line of", "Lin masters has", "dedicated his life"}, text.lines);

        // The padding is trimmed, and "abcdefghij" has no space in reach, so it is cut into abcd,
        // efgh and ij.
        text.setText(" abcdefghij kl ", 4);
        assertArrayEquals(new String[]{"abcd", "efgh", "ij", "kl"}, text.lines);
    }
}
