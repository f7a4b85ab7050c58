/*
 * Draws one photo page: a top status line, an image area, then the owner and title lines centered
 * below. The size tables and image-area size are static and shared by every instance. They are
 * built lazily from the canvas size and passed to Photo as the slot 0 image size. The image loader
 * reports progress through setDimensions and completion through setImage. Both update the status
 * fields and repaint only while this page overlaps its strip and no overlay is showing.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A pane that renders a photo image with its title and owner name. Used by {@link PhotoPager}. */
public final class PhotoView extends TabPane implements ImageSink, PaneListener
{
    public boolean connecting = false; // a size report has arrived
    public boolean imageFailed = false; // the final image callback has arrived
    public int bytesLoaded = -1; // number of bytes reported so far, or -1

    public static Font font = ZTMBMIDlet.FONT_PLAIN;

    /** Tab widths and heights, indexed by state and style; in pixels */
    public static int widthTable[][] = null, heightTable[][] = null;

    /**
     * The image area is the canvas width less padding on each side. Its height is the content
     * height less three font lines, for the status, owner and title lines.
     */
    public static int contentWidth, contentHeight;
    public static int padding = 3;

    public PhotoView(Object data, Menu strip)
    {
        super(data, strip);
    }

    public static void resetLayout()
    {
        // Setting both tables to null forces computeLayout to rebuild them.
        widthTable = heightTable = null;
        computeLayout();
    }

    public final void updateLayout()
    {
        computeLayout();
    }

    private static void computeLayout()
    {
        // Work happens only when a table is missing, so repeated updateLayout calls cost little.
        // Example: a canvas 176 wide with content 180 tall and a 15-pixel font gives contentWidth
        // 170 and contentHeight 135.
        if (widthTable == null || heightTable == null)
        {
            MainCanvas canvas = MainCanvas.instance;
            int w = canvas.canvasWidth, h = canvas.getContentHeight();
            contentWidth = w - 2 * padding;
            contentHeight = h - 3 * font.getHeight();

            // Row 0 gives zero size. Rows 1 to 3 give the full canvas width and content height for
            // either style.
            widthTable = new int[][] { { 0, 0 }, { w, w }, { w, w }, { w, w } };
            heightTable = new int[][] { { 0, 0 }, { h, h }, { h, h }, { h, h } };

            Photo.setWidth(0, contentWidth);
            Photo.setHeight(0, contentHeight);
        }
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
    }

    private static int getContentHeight()
    {
        // Recomputes only when contentHeight holds -1; otherwise it returns the stored value.
        if (contentHeight == -1)
            computeLayout();
        return contentHeight;
    }

    public final int getTabWidth()
    {
        // Requires computeLayout to have run already; with null tables this throws.
        return widthTable[state][style];
    }

    public final int getTabHeight()
    {
        return heightTable[state][style];
    }

    public final void onAction(Menu menu, TabPane panel, Object obj)
    {
    }

    public final void paintPage(Menu strip, Graphics g)
    {
    }

    public final void paint(Graphics g)
    {
        int top = font.getHeight();

        g.setFont(font);
        paintStatus(g, top);
        // With a 15-pixel font and contentHeight 135, the image area spans 15 to 150, the owner
        // line ends at 165 and the title line at 180.
        int bottom = top + getContentHeight();

        bottom += font.getHeight();
        String title = getTitle(), owner = getOwnerName();
        g.setColor(0x000000);
        if (owner != null)
            g.drawString("By " + owner, width / 2, bottom, Graphics.BOTTOM | Graphics.HCENTER);
        if (title != null)
        {
            bottom += font.getHeight();
            g.drawString(title, width / 2, bottom, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void paintStatus(Graphics g, int top)
    {
        // The caller's clip is saved and restored at the end, so the narrowing to the image area
        // holds only inside this method.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.clipRect(0, top, width, getContentHeight());
        // Image 0 is the full image. While it is missing, image 1 is shown instead if present,
        // with a status line under it.
        Image image = ((Photo) data).getImage(0);
        int bottom = top + getContentHeight();
        if (image != null)
            g.drawImage(image, width / 2, top, Graphics.TOP | Graphics.HCENTER);
        else
        {
            String status = null;
            // Once the final callback has arrived without a full image, an apology replaces the
            // progress text. It is placed under image 1, or at mid-area when there is no image.
            if (imageFailed)
            {
                image = ((Photo) data).getImage(1);
                if (image != null)
                {
                    g.drawImage(image, width / 2, top, Graphics.TOP | Graphics.HCENTER);
                    top += image.getHeight() + font.getHeight();
                }
                else
                    top += (bottom - top) / 2;
                g.setColor(0x545454);
                status = "Sorry, couldn't get full size.";
            }
            else
            {
                image = ((Photo) data).getImage(1);
                if (image == null)
                {
                    // With no image at all, the wait note sits at mid-area and the status line one
                    // font line below it.
                    top += (bottom - top) / 2;
                    g.setColor(0x545454);
                    g.drawString("Just wait.", width / 2, top, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else
                {
                    g.drawImage(image, width / 2, top, Graphics.TOP | Graphics.HCENTER);
                    top += image.getHeight();
                }
                top += font.getHeight();

                // Status order: the byte count once any bytes are reported, else Connecting after
                // a size report, else Starting.
                if (bytesLoaded > 0)
                {
                    g.setColor(0x545454);
                    status = "Loading " + bytesLoaded + " bytes...";
                }
                else
                {
                    if (connecting)
                    {
                        g.setColor(0x545454);
                        status = "Connecting...";
                    }
                    else
                    {
                        g.setColor(0x545454);
                        status = "Starting...";
                    }
                }
            }
            g.drawString(status, width / 2, top, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private String getTitle()
    {
        return ((Photo) data).getTitle();
    }

    private String getOwnerName()
    {
        return ((Photo) data).getOwnerName();
    }

    public final void setImage(int tag, Image image)
    {
        // The tag and image arguments are not read; any call marks the load as finished and clears
        // the byte count.
        imageFailed = true;
        bytesLoaded = -1;
        // Repaints only if this page overlaps its strip and no overlay covers the canvas.
        if (strip.intersectsBounds(this) && MainCanvas.instance.getOverlayCount() == 0)
        {
            MainCanvas.instance.render();
        }
    }

    public final void setDimensions(int tag, int bytes)
    {
        // A report of 0 bytes still sets connecting, so the status shows Connecting, since only
        // positive counts are displayed.
        bytesLoaded = bytes;
        connecting = true;
        if (strip.intersectsBounds(this) && MainCanvas.instance.getOverlayCount() == 0)
        {
            MainCanvas.instance.render();
        }
    }

    public final void showDetails()
    {
        Channel channel = (Channel) strip.dataModel;
        Photo photo = (Photo) data;
        // Opens the info screen for this photo within the strip's channel, then logs the view.
        new PhotoInfoScreen(channel, photo).showAndRefresh();
        UsageLogger.logEvent("aView", "sFull", channel.id, photo.getFlickrId());
    }
}
