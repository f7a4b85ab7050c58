package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils
{
    private Utils()
    {
    }

    /**
     * Draws a rectangular frame.
     *
     * @param x left X coordinate of the rectangle
     * @param y top Y coordinate of the rectangle
     * @param width width of the rectangle
     * @param height height of the rectangle
     * @param g graphics context
     * @param color RGB color of the frame
     * @param borderWidth thickness of each side of the frame
     */
    public static void drawBorder(int x, int y, int width, int height, Graphics g, int color, int borderWidth)
    {
        // Sides are drawn inward from the rectangle's edge, and the corners are filled twice.
        g.setColor(color);
        g.fillRect(x, y, width, borderWidth); // top
        g.fillRect(x, y + height - borderWidth, width, borderWidth); // bottom
        g.fillRect(x, y, borderWidth, height); // left
        g.fillRect(x + width - borderWidth, y, borderWidth, height); // right
    }

    /** Replaces each space with %20. */
    public static String urlEncode(String str)
    {
        int pos, offset = 0;
        String encoded = "";
        while ((pos = str.indexOf(' ', offset)) != -1)
        {
            encoded += str.substring(offset, pos) + "%20";
            offset = pos + 1;
        }
        if (offset <= str.length())
            encoded += str.substring(offset);
        return encoded;
    }

    /**
     * Month/day/year with a 12-hour time. Calendar months start at 0, hour 0 is shown as 12, and
     * minutes are zero-padded. "PM" is appended only in the afternoon, so 14:05 gives "2:05PM" and
     * 9:05 gives "9:05".
     */
    public static String formatDate(long when, boolean includeTime)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(when));
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int am = cal.get(Calendar.AM_PM); // Calendar.AM, Calendar.PM
        String dateStr = month + "/" + day + "/" + year;
        if (includeTime)
            dateStr += " " + (hour == 0 ? 12 : hour) + ":" + (minute < 10 ? "0" : "") + minute + (am == 1 ? "PM" : "");
        return dateStr;
    }

    /**
     * Scales an image by nearest-neighbour sampling.
     *
     * @return the source image if it already has the requested size, else a new immutable image
     */
    public static Image scaleImage(Image bmp, int newWidth, int newHeight)
    {
        final int oldWidth = bmp.getWidth();
        final int oldHeight = bmp.getHeight();
        if (oldWidth == newWidth && oldHeight == newHeight)
            return bmp;
        int pixels[] = new int[oldWidth * oldHeight];
        bmp.getRGB(pixels, 0, oldWidth, 0, 0, oldWidth, oldHeight);
        int pixels2[] = new int[newWidth * newHeight];
        // Each target row and column samples the source at proportional integer positions. Scaling
        // 100 rows to 50 takes source rows 0, 2, 4 and so on.
        for (int i = 0; i < newHeight; i++)
        {
            int offset2 = i * newWidth;
            int offset1 = i * oldHeight / newHeight * oldWidth;
            for (int j = 0; j < newWidth; j++)
            {
                pixels2[offset2 + j] = pixels[offset1 + j * oldWidth / newWidth];
            }
        }
        // The new image keeps the source alpha channel.
        return Image.createRGBImage(pixels2, newWidth, newHeight, true);
    }

    /**
     * @param n ASCII value
     * @return Just the digit
     */
    public static int digitValue(int n)
    {
        n -= '0';
        return n >= 0 && n <= 9 ? n : -1;
    }

    /**
     * Returns only the leading "> " prefixes, not the rest of the text. "> > hi" gives "> > ", and
     * null gives "".
     */
    public static String stripQuotesPrefix(String str)
    {
        if (str == null)
            return "";
        String result = "";
        final String QUOTE_PREFIX = "> ";
        String string = str;
        while (string.startsWith(QUOTE_PREFIX))
        {
            result += QUOTE_PREFIX;
            string = string.substring(QUOTE_PREFIX.length());
        }
        return result;
    }

    /**
     * Returns the text after all leading "> " prefixes. "> > hi" gives "hi", and null stays null.
     */
    public static String stripAllQuotes(String str)
    {
        if (str == null)
            return null;
        final String QUOTE_PREFIX = "> ";
        while (str.startsWith(QUOTE_PREFIX))
        {
            str = str.substring(QUOTE_PREFIX.length());
        }
        return str;
    }
}
