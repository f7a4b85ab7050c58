/*
 * Draws one photo thumbnail inside a strip, large when its style is 1 and small otherwise, with a
 * placeholder until the image is there. Sizes are static and shared: computeLayout derives them
 * once from the canvas width, fills frameWidths and frameHeights, and sets Photo's sizes for image
 * levels 1 and 2, which paint then requests. As an ImageSink the item is told when dimensions or
 * an image arrive. It redraws the canvas only if it intersects the strip's bounds and no overlay
 * is open.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThumbnailItem extends TabPane implements ImageSink
{

    public static int framePadding;
    public static int smallIconSize;
    public static int[][] frameWidths = null;
    public static int[][] frameHeights = null;

    public static int unselectedSize = -1;
    public static int selectedSize = -1;

    private boolean loading = false;
    public static Image keyPoundImage = null;
    public static Image selectImage = null;
    public static Image unselectImage = null;

    public ThumbnailItem(Object data, Menu owner)
    {
        super(data, owner);
        // The images load once for the class; after reset they stay null until the next
        // ThumbnailItem is built.
        loadImages();
    }

    private static void loadImages()
    {
        if (keyPoundImage == null)
        {
            keyPoundImage = ZTMBMIDlet.image("numberkey_pound.png");
            selectImage = ZTMBMIDlet.image("thumb_load_select.png");
            unselectImage = ZTMBMIDlet.image("thumb_load_unselect.png");
        }
    }

    private static void releaseImages()
    {
        keyPoundImage = null;
        selectImage = null;
        unselectImage = null;
        ChannelStrip.clearAnchorImage();
    }

    public final String toString()
    {
        return ((Photo) data).getTitle();
    }

    public final void updateLayout()
    {
        computeLayout();
    }

    /**
     * Nulling the arrays gets computeLayout past its early return, so sizes are rebuilt from the
     * current canvas width.
     */
    public static void reset()
    {
        releaseImages();
        frameWidths = null;
        frameHeights = null;
        computeLayout();
    }

    private static void computeLayout()
    {
        if (frameWidths != null && frameHeights != null)
        {
            return;
        }


        // The integer width divided by a double is truncated, then reduced by one: width 240 gives
        // 96 - 1 = 95 for the selected size and 53 - 1 = 52 for tiles, so the unselected size is
        // 50.
        int newSelectedSize = (new Double(MainCanvas.instance.canvasWidth / 2.5)).intValue() - 1;
        int newTileSize = (new Double(MainCanvas.instance.canvasWidth / 4.5)).intValue() - 1;

        int newUnselectedSize = newTileSize - 2;

        // Rows are indexed by state and columns by style, as getTabWidth reads them; rows 1 to 3
        // are equal, so state matters only when it is 0, which gives a zero size.
        frameWidths = new int[][]
                {
                    {
                        0, 0
                    }, // 0 is not used   
                    {
                        newTileSize, newSelectedSize
                    }, // level 1
                    {
                        newTileSize, newSelectedSize
                    }, // level 2
                    {
                        newTileSize, newSelectedSize
                    }, // level 3
                };



        frameHeights = new int[][]
                {
                    {
                        0, 0
                    }, // 0 is not used   
                    {
                        newUnselectedSize, newSelectedSize
                    }, // level 1
                    {
                        newUnselectedSize, newSelectedSize
                    }, // level 2
                    {
                        newUnselectedSize, newSelectedSize
                    }, // level 3
                };

        // These are set before getSelectedSize is used below; with width 240, smallIconSize
        // becomes 95 * 0.75 = 71 after truncation.
        selectedSize = newSelectedSize;
        unselectedSize = newUnselectedSize;

        // Level 1 images are square at the selected size and level 2 at the unselected size,
        // matching the levels getSelectedImage and getUnselectedImage request.
        Photo.setWidth(1, selectedSize);
        Photo.setHeight(1, selectedSize);

        Photo.setWidth(2, unselectedSize);
        Photo.setHeight(2, unselectedSize);

        // three quarters of the selected thumbnail size
        smallIconSize = (int) (ThumbnailItem.getSelectedSize() * 0.75);

        // reset the frame padding
        framePadding = 0;
    }

    public static int getSelectedSize()
    {
        // Computes on first use; reset recomputes directly instead of going back to -1.
        if (selectedSize == -1)
        {
            computeLayout();
        }
        return selectedSize;
    }

    public static int getUnselectedSize()
    {
        if (unselectedSize == -1)
        {
            computeLayout();
        }
        return unselectedSize;
    }

    public final int getTabWidth()
    {
        // state and style come from TabPane and index the tables built by computeLayout.
        return frameWidths[super.state][super.style];
    }

    public final int getTabHeight()
    {
        return frameHeights[super.state][super.style];
    }

    /**
     * Draws the pound key image and a border for style 1 in state 2.
     */
    private void paintKeyPound(Graphics g)
    {
        if (this.style != 1
                || this.state != 2)
        {
            return;
        }
        // Anchored bottom-right at the tab's width and height, so the icon sits in the tab's
        // lower-right corner, with a 3-pixel-wide border drawn around the selected square.
        g.drawImage(keyPoundImage, getTabWidth(), getTabHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        Utils.drawBorder(0, 0, getSelectedSize(), getSelectedSize(), g, 0xF58020, 3);
    }

    public final void paint(Graphics g)
    {

        if (this.style == 1)
        {
            Image image = getSelectedImage();
            int size = getSelectedSize();

            // Clipping keeps a larger image from drawing past the square.
            g.clipRect(0, 0, size, size);
            if (image != null)
            {
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else
            {
                g.setColor(0xFFDEA7);
                g.fillRect(0, 0, size, size);
                // loading is set by setDimensions; before that the placeholder is drawn without
                // the loading icon.
                if (loading)
                {
                    g.drawImage(selectImage, size / 2, size / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        } else
        {
            Image image = getUnselectedImage();
            int size = getUnselectedSize();

            g.clipRect(0, 0, size, size);
            if (image != null)
            {
                // Small images are centred in their square, while large ones are drawn from the
                // top-left corner.
                g.drawImage(image, size / 2, size / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else
            {
                g.setColor(0xE8E8E8);
                g.fillRect(0, 0, size, size);
                if (loading)
                {
                    g.drawImage(unselectImage, size / 2, size / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

        this.paintKeyPound(g);
    }

    private Image getSelectedImage()
    {
        Image image = null;
        if (data != null)
        {
            image = ((Photo) data).getImage(1);
        }

        return image;
    }

    private Image getUnselectedImage()
    {
        Image image = null;
        if (data != null)
        {
            image = ((Photo) data).getImage(2);
        }

        return image;
    }

    public final void setImage(int level, Image image)
    {
        // Neither level nor the image itself is kept; paint fetches the image from the Photo on
        // the next render.
        if (image != null)
        {
            if (strip.intersectsBounds(this))
            {
                if (MainCanvas.instance.getOverlayCount() == 0)
                {
                    MainCanvas.instance.render();
                }
            }
        }
    }

    public final void setDimensions(int level, int size)
    {
        // Marks the item as loading so the placeholder gets its icon, then redraws under the same
        // visibility and overlay check as setImage.
        loading = true;
        if (strip.intersectsBounds(this))
        {
            if (MainCanvas.instance.getOverlayCount() == 0)
            {
                MainCanvas.instance.render();
            }
        }
    }
}
