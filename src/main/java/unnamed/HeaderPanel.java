/*
 * Shows the header image at the top of the canvas; the image is cropped to the canvas width when
 * wider, and the component is sized to match.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeaderPanel extends UiComponent
{
	public Image headerImage;

	public HeaderPanel()
	{
		Image image = ZTMBMIDlet.image("header.png");
		int width = MainCanvas.instance.canvasWidth;
		// A 240-wide image on a 176-wide canvas is cropped from x 32 to x 208, keeping the middle.
		if (image.getWidth() > width)
			headerImage = Image.createImage(image,
					image.getWidth() / 2 - width / 2, 0, width,
					image.getHeight(), 0);
		else
			headerImage = image;
		setBounds(0, 0, headerImage.getWidth(), headerImage.getHeight());
	}

	public final int getType()
	{
		return 1;
	}

	public final void paint(Graphics g)
	{
		g.drawImage(headerImage, this.width / 2, 0, Graphics.TOP | Graphics.HCENTER);
	}
}
