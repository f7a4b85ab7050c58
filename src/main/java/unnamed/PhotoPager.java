/*
 * Pages horizontally through the photos of a Channel, one PhotoView per photo. It draws the
 * channel title with a position counter at the top and arrow hints at the bottom. Each change of
 * selection is logged and updates the wallet label, and each resize rebuilds PhotoView's shared
 * layout tables.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Menu that pages between the {@link PhotoView} components of a Channel. */
public final class PhotoPager extends Menu
{
    public static Font navFont = ZTMBMIDlet.FONT_BOLD;
    public static int margin = 4;

    public PhotoPager(PaneListener listener)
    {
        super(listener);
        visibleRange = 4;
        animate = true;
        orientation = 0;
        paddingX = paddingY = 0;
        resetOffsets();
    }

    public final TabPane createItem(Object item)
    {
        return new PhotoView(item, this);
    }

    public final boolean selectItem(int index, boolean force)
    {
        // Logging and the wallet label update happen only when the selection actually changed; the
        // selected data must be a Photo.
        boolean changed = super.selectItem(index, force);
        if (changed)
        {
            logNavigation();
            PhotoPanel.setWalletLabel(((Photo) getSelectedData()).isWalleted());
        }
        return changed;
    }

    private void logNavigation()
    {
        UsageLogger.logChannelEvent(ZTMBMIDlet.s_lastAction, "sFull", (Channel) dataModel, getSelectedAbsoluteIndex());
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        // Every resize discards and recomputes the layout tables shared by all PhotoView
        // instances.
        PhotoView.resetLayout();
    }

    public final void recycleImages()
    {
        if (children == null)
            return;
        PhotoView tab = null;
        Photo photo = null;
        AppModel appModel = AppModel.getInstance();

        Enumeration e = children.elements();
        while (e.hasMoreElements())
        {
            // Each child's thumbnail image is cleared and its photo is handed to the AppModel
            // cache.
            tab = (PhotoView) e.nextElement();
            if (tab != null)
                photo = (Photo) tab.data;
            if (photo != null)
            {
                photo.clearThumbImage();
                appModel.cachePhoto(photo);
            }
        }
    }

    public final void paintMenu(Graphics g)
    {
        // The counter and the title share one text line whose bottom edge is one font height down.
        int itemHeight = navFont.getHeight(), y = 0;
        g.setFont(navFont);
        y += itemHeight;
        if (hasDataModel())
        {
            g.setColor(0xd95b1e);
            Channel channel = (Channel) dataModel;
            int pos = getSelectedAbsoluteIndex() + 1, size = channel.childCount;
            // For the third of 12 photos the counter reads 3/12, right-aligned at the menu's right
            // edge.
            String text = pos + "/" + size;
            g.drawString(text, width, y, Graphics.BOTTOM | Graphics.RIGHT);
            // The title is clipped so it stops margin pixels short of the counter. The clip is
            // reset to the full menu before the items are drawn.
            g.clipRect(0, 0, width - navFont.stringWidth(text) - margin, height);
            g.drawString(channel.title, margin, y, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, width, height);
        }
        super.paintMenu(g);
    }

    public final void paint(Graphics g)
    {
        if (hasDataModel())
        {
            g.setFont(navFont);
            g.setColor(0xd95b1e);
            int y = height - navFont.getHeight(), pos = getSelectedAbsoluteIndex() + 1, size = dataModel.size();
            // The left arrow appears unless the first photo is shown, and the right arrow unless
            // the last is; both sit on the bottom text line.
            if (pos > 1)
                g.drawString("<<", 0, y, Graphics.BOTTOM | Graphics.LEFT);
            if (pos < size)
                g.drawString(">>", width, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
        super.paint(g);
    }
}
