/*
 * Paints an array of text lines in a small fixed font, one row per font height, offset by the
 * margin.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel extends UiComponent
{

    public String[] lines; //lines to display
    public int margin = 4; //size of margins
    public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int visibleLines = 3; //show 3 lines at once

    public TextPanel()
    {
        // The height fits visibleLines rows of the font, but paint draws every entry in lines, so
        // extra entries fall below this height.
        super.setBounds(0, 0, MainCanvas.instance.canvasWidth, visibleLines * textFont.getHeight());
    }

    public final int getType()
    {
        return 1;
    }

    public final void paint(Graphics g)
    {
        if (lines == null)
        {
            return;
        }
        g.setColor(0);
        g.setFont(textFont);

        for (int i = 0; i < lines.length; i++)
        {
            String s = lines[i];
            // Null entries are skipped but still take up their row.
            if (s != null)
            {
                g.drawString(s, margin, margin + i * textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
