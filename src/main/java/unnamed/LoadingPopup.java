/*
 * Draws a black rounded box centred on the canvas, holding a wrapped light grey message, over the
 * tiled background. The box is half the canvas wide and tall enough for the wrapped text plus
 * spare rows. It is centred vertically but never placed above y = 12. setText recomputes the
 * height and y for new text. paint switches to absolute canvas coordinates and restores the
 * caller's translation and clip afterwards.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingPopup extends UiComponent 
{
    public String m_message;
    public Font m_font = ZTMBMIDlet.FONT_BOLD;
    
    private static String DEFAULT_MESSAGE = "Loading...";
    
    public LoadingPopup(String in_message) 
    {
        m_message = in_message;
        this.width = MainCanvas.instance.canvasWidth / 2;
        // Integer division estimates the extra wrapped lines, and 3 more rows give margin: a 100
        // px message in an 88 px box gives 100 / 88 = 1, so the height is (1 + 3) font heights.
        this.height = (m_font.stringWidth(in_message) / width + 3) * m_font.getHeight();
        // Example: a canvas 208 px high and a 64 px box give 104 - 32 = 72; a box taller than the
        // canvas is held at y = 12.
        this.posY = Math.max(MainCanvas.instance.canvasHeight / 2 - this.height / 2, 12);
        this.posX = Math.max(m_font.stringWidth(in_message) + 20, MainCanvas.instance.canvasWidth - 20);
    }

    public LoadingPopup() 
    {
        this(DEFAULT_MESSAGE);
    }

    public final int getType() {
      return 1;
    }

    public final void setText(String _message) {
      // Null text falls back to the default message; width and x keep the values computed in the
      // constructor.
      m_message = (_message == null) ? DEFAULT_MESSAGE : _message;
      this.height = (m_font.stringWidth(m_message) / width + 3) * m_font.getHeight();
      this.posY = Math.max(MainCanvas.instance.canvasHeight / 2 - this.height / 2, 12);
    }

    public final void paint(Graphics g)
    {
        MainCanvas.instance.tileBackground(g, null);

        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Translate is relative, so subtracting the current translation moves the origin back to
        // the canvas corner before the full-canvas clip is set.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, MainCanvas.instance.canvasWidth, MainCanvas.instance.canvasHeight);

        int halfWindowWidth = MainCanvas.instance.canvasWidth / 2;
        int halfboxWidth = this.width / 2;

        // draw popup
        g.setColor(0x000000);
        g.fillRoundRect(halfWindowWidth - halfboxWidth, this.posY, this.width, this.height, 15, 15);

        // draw loading text in popup
        g.setColor(0xE6E6E6);
        g.setFont(m_font);
        TextWrapper tw = new TextWrapper(
                m_font,
                m_message,
                this.width);
        int currentY = this.posY;
        while (tw.hasMoreElements()) 
        {
            // The first line is placed one font height below the box top, which leaves a blank row
            // as top margin.
            currentY += m_font.getHeight();
            tw.drawWrapped(g, halfWindowWidth, currentY, m_font, Graphics.HCENTER | Graphics.TOP);
        }

        // Translating by the difference brings the origin back to the saved translation, because
        // translate adds to the current one.
        g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
