package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives images and dimensions for indexed items.
 */
public interface ImageSink
{
    /**
     * Both methods address the item by the same index.
     */
    void setImage(int index, Image image);
    void setDimensions(int index, int size);
}
