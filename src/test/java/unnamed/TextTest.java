/*
 * Runs against the emulator started once for the class, whose Font and Image these helpers use.
 * wrap drains a TextWrapper into a list, and each check measures lines with the same font's
 * stringWidth, so the widths hold for whatever font the device gives. The Utils checks cover URL
 * encoding, local-time dates, digits, quote prefixes and image scaling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextWrapper's line breaking and the Utils the screens rest on. */
public class TextTest extends RunningApp {

    @BeforeClass
    public static void startHost() throws Exception {
        start(false);
    }

    /**
     * Every line TextWrapper enumerates for that width in pixels, in order.
     */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        TextWrapper wrapper = new TextWrapper(com.yahoo.zonetag.browser.ZTMBMIDlet.FONT_PLAIN, text, width);
        while (wrapper.hasMoreElements()) lines.add((String) wrapper.nextElement());
        return lines;
    }

    @Test
    public void textWrapsAtSpacesAndNewlinesWithinTheWidth() {
        Font font = com.yahoo.zonetag.browser.ZTMBMIDlet.FONT_PLAIN;
        int width = font.stringWidth("No favourites yet");
        // At the width of "No favourites yet", the next word is "yet:", colon included, which no
        // longer fits, so the first line ends at "No favourites".
        List<String> lines = wrap("No favourites yet: choose Add To Favorites\non a photo.", width);
        for (String line : lines) assertTrue(line, font.stringWidth(line) <= width);
        assertEquals("No favourites", lines.get(0));
        assertEquals("on a photo.", lines.get(lines.size() - 1));
        // Rejoining with single spaces gives the text back, with the newline as a space, so each
        // break drops one separator and nothing else.
        assertEquals("No favourites yet: choose Add To Favorites on a photo.", String.join(" ", lines));

        List<String> cut = wrap("Supercalifragilistic", font.stringWidth("Super"));
        assertTrue(cut.size() > 1);
        for (String line : cut) assertTrue("a cut word fits: " + line, font.stringWidth(line) <= font.stringWidth("Super"));
        // A word wider than the line is cut into pieces that fit and rejoin without gaps.
        assertEquals("Supercalifragilistic", String.join("", cut));

        assertEquals("a last piece of one character", Arrays.asList("No", "a"), wrap("No a", font.stringWidth("No")));
        // A trailing newline adds no empty last line.
        assertEquals("a last newline", Arrays.asList("No", "a"), wrap("No a\n", font.stringWidth("No")));
    }

    @Test
    public void utilsEncodeFormatAndStrip() {
        assertEquals("a%20b%20%20c", Utils.urlEncode("a b  c"));
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance uses the local zone, so formatDate must print local time; seconds
        // and milliseconds keep their current values and are not shown.
        c.set(2007, Calendar.MAY, 3, 0, 5);
        assertEquals("5/3/2007", Utils.formatDate(c.getTime().getTime(), false));
        assertEquals("5/3/2007 12:05", Utils.formatDate(c.getTime().getTime(), true));
        c.set(Calendar.HOUR_OF_DAY, 13);
        // Hour 0 prints as 12:05 with no suffix, hour 13 as 1:05PM.
        assertEquals("5/3/2007 1:05PM", Utils.formatDate(c.getTime().getTime(), true));
        assertEquals(7, Utils.digitValue('7'));
        assertEquals(-1, Utils.digitValue('#'));
        // The first keeps the leading "> " markers, the second drops them.
        assertEquals("> > ", Utils.stripQuotesPrefix("> > sea"));
        assertEquals("sea", Utils.stripAllQuotes("> > sea"));
    }

    @Test
    public void scaledImagesSampleTheSource() {
        int[] pixels = { 0xff000000, 0xffffffff, 0xffff0000, 0xff00ff00 };
        Image source = Image.createRGBImage(pixels, 2, 2, true);
        assertSame(source, Utils.scaleImage(source, 2, 2));
        Image scaled = Utils.scaleImage(source, 4, 2);
        assertEquals(4, scaled.getWidth());
        int[] out = new int[8];
        scaled.getRGB(out, 0, 4, 0, 0, 4, 2);
        // Doubling the width maps columns 0 and 1 to source column 0 and columns 2 and 3 to column
        // 1: out[1] is black, out[2] white, and out[7], the end of row 1, green.
        assertEquals(0xff000000, out[1]);
        assertEquals(0xffffffff, out[2]);
        assertEquals(0xff00ff00, out[7]);
    }
}
