/*
 * Checks the channel list after sign-in: the three header lines, and the first pane, My Photos,
 * with one thumbnail child per photo and RIGHT and LEFT moving its selection. It also checks the
 * empty Favourites pane and its message, and that UP selects the previous pane.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The header, one pane per channel with its thumbnails, and moving between them. */
public class ChannelListTest extends RunningApp {

    @Test
    public void panesShowTheUsersChannelsAndKeysMove() throws Exception {
        ChannelListPanel list = startAs("1234");
        String[] header = list.channelList.overlay.lines;
        assertEquals("Welcome, Alice!", header[0]);
        assertContains("Zurfing in Berkeley on ", header[1]);
        assertEquals("You have 4 photos and 0 favourites.", header[2]);

        AccordionPane photos = selectedPane();
        assertEquals("My Photos", photos.title);
        assertEquals(4, photos.channelStrip.dataModel.size());
        // With only 4 photos every photo gets a child; a long strip keeps fewer, as MenuTest
        // checks.
        assertEquals("one thumbnail a photo", 4, photos.channelStrip.children.size());
        Photo first = (Photo) photos.channelStrip.getSelectedData();
        assertEquals(101, first.getFlickrId());
        // Thumbnails arrive in the background, so the test waits for the size-1 image before
        // checking its width against Photo.getWidth(1).
        await("the first thumbnail", () -> first.getImage(1));
        assertEquals(Photo.getWidth(1), first.getImage(1).getWidth());

        key(RIGHT);
        assertEquals(102, ((Photo) photos.channelStrip.getSelectedData()).getFlickrId());
        key(LEFT);
        assertEquals(101, ((Photo) photos.channelStrip.getSelectedData()).getFlickrId());

        // an empty channel shows its empty_message
        AccordionPane favourites = selectChannel("Favourites");
        assertEquals(0, favourites.channelStrip.dataModel.size());
        assertEquals("No favourites yet: choose Add To Favorites on a photo.", ((Channel) favourites.data).emptyMessage);

        AccordionPane near = selectChannel("Around Berkeley");
        assertEquals(4, near.channelStrip.dataModel.size());
        assertNotNull(await("a thumbnail of Around Berkeley", () -> ((Photo) near.channelStrip.getSelectedData()).getImage(1)));
        // Recent Comments is the pane just before Around Berkeley, so UP from it lands there.
        key(UP);
        assertEquals("Recent Comments", selectedPane().title);
    }
}
