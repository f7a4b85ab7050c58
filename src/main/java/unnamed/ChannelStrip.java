/*
 * A horizontal Menu of thumbnail items that logs a channel usage event when its data source loads
 * and whenever a selection call reports a press, using the action the MIDlet recorded last. In
 * mode 2 it widens the horizontal padding to the small icon size and paints an anchor image at the
 * left edge while the first item is selected, and a mirrored copy at the right edge while the last
 * one is. The anchor image is scaled once into a static field, and the next constructor rebuilds
 * it after clearAnchorImage().
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
*
* ChannelStrip represents a pager of thumbnails.
*
*/
public final class ChannelStrip extends Menu
{
	/**
	 * Shared by every strip and scaled to the small icon width and the selected thumbnail height;
	 * it stays null until a constructor runs, and again after clearAnchorImage() until the next
	 * one.
	 */
	public static Image anchorImage = null;
	private boolean reversed = false;

	public ChannelStrip(PaneListener dataListener)
	{
		super(dataListener);
		visibleRange = 5;
		animate = true;
		orientation = 0;
		paddingX = 0;
		paddingY = 0;
		resetOffsets();

		if(anchorImage == null) loadAnchorImage();
	}

	public final TabPane createItem(Object obj)
	{
		return new ThumbnailItem(obj, this);
	}

	public static void clearAnchorImage()
	{
		anchorImage = null;
	}

	private static void loadAnchorImage()
	{
		Image raw = null;

		raw = ZTMBMIDlet.image("accord_startanchor.png");
		anchorImage = Utils.scaleImage(raw,
			ThumbnailItem.smallIconSize, ThumbnailItem.getSelectedSize());
	}

	public final boolean selectItem(int index, boolean force)
	{
		// The event is logged only when the superclass reports the selection as a press; plain
		// moves are not logged.
		boolean pressed = super.selectItem(index, force);
		if (pressed)
		{
			refreshFromLastAction();
		}
		return pressed;
	}

	public final void refreshFromLastAction()
	{
		loadThumbnails(ZTMBMIDlet.s_lastAction );
	}

	private void loadThumbnails(String action)
	{
		UsageLogger.logChannelEvent(action,"sThumb",
			((Channel)dataModel), getSelectedAbsoluteIndex());
	}

	public final void onDataSourceLoaded(ItemList list)
	{
		super.onDataSourceLoaded(list);
		loadThumbnails("LOADCHAN");
	}

	public final void recycleItems()
	{
		if (children == null) return;

		Photo photo = null;
		ThumbnailItem item = null;
		AppModel appModel = AppModel.getInstance();

		Enumeration e = children.elements();
		while(e.hasMoreElements())
		{
			item = (ThumbnailItem) e.nextElement();

			if(item != null)
			{
				photo = (Photo) item.data;
			}

			if (photo != null)
			{
				photo.clearPhotoImage();
				appModel.cachePhoto(photo);
			}
		}
	}

	public final void setMode(int mode)
	{
		// Mode 2 turns on the end anchors and reserves room for them; every other mode value uses
		// the normal frame padding.
		if (mode == 2)
		{
			reversed = true;
			paddingX = ThumbnailItem.smallIconSize;
		}
		else
		{
			reversed = false;
			paddingX = ThumbnailItem.framePadding;
		}
	}

	public final void paintMenu(Graphics g)
	{
		// draw beginning anchor if this is the image strip
		if (reversed && (getSelectedAbsoluteIndex() == 0))
		{
			g.drawImage(anchorImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		// draw at end anchor if this is the image strip
		if (reversed && (getSelectedAbsoluteIndex() == (dataModel.size()-1)))
		{
			// The image is flipped horizontally and anchored by its top-right corner at the strip
			// width, so the same image also marks the right end.
			g.drawRegion(anchorImage, 0, 0, anchorImage.getWidth(), anchorImage.getHeight(),
					Sprite.TRANS_MIRROR, width, 0, (Graphics.RIGHT | Graphics.TOP));
		}

		super.paintMenu(g);
	}
}
