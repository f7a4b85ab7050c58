package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeaderPanel extends UiComponent
{
	public Image headerImage;

	public HeaderPanel()
	{
		Image localImage1 = ZTMBMIDlet.image("header.png");
		int i = MainCanvas.instance.canvasWidth;
		Image localImage2;
		if (localImage1.getWidth() > i)
			localImage2 = Image.createImage(localImage1,
					localImage1.getWidth() / 2 - i / 2, 0, i,
					localImage1.getHeight(), 0);
		else
			localImage2 = localImage1;
		headerImage = localImage2;
		setBounds(0, 0, headerImage.getWidth(), headerImage.getHeight());
	}

	public final int getType()
	{
		return 1;
	}

	public final void paint(Graphics paramGraphics)
	{
		paramGraphics.drawImage(headerImage, this.width / 2, 0, 17);
	}
}
