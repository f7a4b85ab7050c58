/*
 * Unit tests of Channel that don't need the running app. Spaces in its path become "+", and a
 * plain link gives a not yet ready ChannelIndex seeded with the channel's title, while a marked
 * link gives a ready index holding one Channel. reset drops the links. Menu items list the full
 * screen entry only once photos are set, then the extra items, then search after
 * setSearchEnabled("true") but not after "no".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.zonetag.browser.data.ChannelIndex;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Channel's links, subchannels and menu items. */
public class ChannelTest {

    @Test
    public void linksGiveAChannelListOrADirectChannel() {
        Channel channel = new Channel("http://channels.example/a b", "Around");
        assertEquals("http://channels.example/a+b", channel.path);
        channel.putLink("Owners", "http://service.example/list?place=New York");
        // markAsLink makes getSubChannels answer with a channel for that URL itself rather than a
        // list to be loaded.
        channel.putLink("> sea", Channel.markAsLink("http://channels.example/sea"));

        ChannelIndex owners = channel.getSubChannels("Owners");
        assertEquals("http://service.example/list?place=New+York", owners.name);
        assertEquals("Around", owners.values[0]);
        assertFalse(owners.isReady());

        ChannelIndex sea = channel.getSubChannels("> sea");
        assertTrue(sea.isReady());
        Channel direct = (Channel) sea.getItem(0);
        assertEquals("http://channels.example/sea", direct.path);
        assertEquals("> sea", direct.title);
        assertNull(channel.getSubChannels("unknown"));

        channel.reset();
        assertNull(channel.getSubChannels("Owners"));
    }

    @Test
    public void menuItemsFollowPhotosExtrasAndSearch() {
        Channel channel = new Channel("http://channels.example/a", "A");
        channel.addExtraItem("Owners");
        channel.setSearchEnabled("no");
        assertEquals(Arrays.asList("Owners"), channel.getMenuItems());

        Vector photos = new Vector();
        photos.addElement(new PhotoData(1, "t", "o"));
        channel.setChildren(photos);
        channel.setSearchEnabled("true");
        assertEquals(Arrays.asList(Channel.fullScreenLabel, "Owners", Channel.searchLabel), channel.getMenuItems());

        // The copy keeps the photo count, menu items and search flag but not the caller's Vector:
        // clearing that Vector later leaves the copy's size at 1.
        Channel copy = new Channel(channel);
        assertEquals(1, copy.size());
        assertEquals("the copy offers the same items", channel.getMenuItems(), copy.getMenuItems());
        assertTrue(copy.searchEnabled);
        photos.removeAllElements();
        assertEquals("the copy keeps its own list", 1, copy.size());
    }
}
