/*
 * Opens the full screen view on the second photo of Around Berkeley. The pager must share the
 * channel and index, and the large image must come at size 0's dimensions. RIGHT stops at the last
 * of four photos, and Back leaves the strip on the photo last shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The full screen view pages through the channel and Back returns to the same place. */
public class FullScreenTest extends RunningApp {

    @Test
    public void fullScreenPagesAndReturnsToTheSamePlace() throws Exception {
        startAs("1234");
        selectChannel("Around Berkeley");
        key(RIGHT);
        PhotoPanel panel = fullScreen();
        assertEquals("Around Berkeley", ((Channel) panel.pager.dataModel).title);
        Photo photo = (Photo) panel.pager.getSelectedData();
        assertEquals("Campanile", photo.getTitle());
        assertEquals(1, panel.pager.getSelectedAbsoluteIndex());
        await("the large image", () -> photo.getImage(0));
        assertEquals(Photo.getWidth(0), photo.getImage(0).getWidth());
        assertEquals(Photo.getHeight(0), photo.getImage(0).getHeight());

        key(RIGHT);
        key(RIGHT);
        assertEquals("Berkeley Marina", ((Photo) panel.pager.getSelectedData()).getTitle());
        key(RIGHT);
        // Four photos make index 3 the last, so RIGHT past it keeps the selection.
        assertEquals("the last photo stays", 3, panel.pager.getSelectedAbsoluteIndex());
        key(LEFT);

        canvasCommand(PhotoPanel.backCommand);
        awaitChannels();
        assertEquals("Around Berkeley", selectedPane().title);
        // Index 1 plus two RIGHTs gives 3, the blocked RIGHT keeps 3 and the LEFT gives 2, which
        // the strip takes over.
        assertEquals(2, selectedPane().channelStrip.getSelectedAbsoluteIndex());
    }
}
