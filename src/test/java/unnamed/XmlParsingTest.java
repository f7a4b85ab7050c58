package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.zonetag.browser.ZTMBMIDlet;
import com.yahoo.zonetag.browser.data.ChannelIndex;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parsing of channel lists, channels and photo info, read from the card as the app reads any answer. */
public class XmlParsingTest extends RunningApp {

    @BeforeClass
    public static void startWithCard() throws Exception {
        start(true);
        login("1234");
    }

    private static String onCard(String name, String xml) throws Exception {
        Files.write(card().resolve(name), xml.getBytes("UTF-8"));
        return "file:///E:/" + name;
    }

    @Test
    public void channelListGivesHeaderAndChannelsAndSkipsTheRest() throws Exception {
        ChannelIndex index = new ChannelIndex(onCard("list.xml", "<?xml version=\"1.0\"?>\n<channels>\n"
                + "  <owner>Carol</owner>\n  <extra><deep>x</deep></extra>\n"
                + "  <welcome_message>Hi &amp; welcome</welcome_message>\n"
                + "  <location><country>USA</country><state>Ohio</state><city>Cleveland</city><zipcode>44101</zipcode><street>1 Main</street></location>\n"
                + "  <channel><title>One</title><url>http://channels.example/a?x=1&amp;y=2</url><id>c1</id><lastupdate>42</lastupdate><extra/></channel>\n"
                + "  <channel><title>Two</title><url>http://channels.example/b</url><id>c2</id><lastupdate>0</lastupdate></channel>\n"
                + "</channels>\n"));
        AppModel.getInstance().loadChannels(index, false);
        assertTrue(index.isReady());
        assertEquals(2, index.size());
        Channel one = (Channel) index.getItem(0);
        assertEquals("One", one.title);
        assertEquals("c1", one.id);
        // The &amp; entity is decoded in URLs as in text.
        assertEquals("http://channels.example/a?x=1&y=2", one.path);
        // values holds the header lines: the owner as a welcome, the city as a "Zurfing in" line
        // whose rest is not checked, then the welcome message.
        assertEquals("Welcome, Carol!", index.values[0]);
        assertContains("Zurfing in Cleveland on ", index.values[1]);
        assertEquals("Hi & welcome", index.values[2]);
        // The location's zip code is copied into a static field of ZTMBMIDlet.
        assertEquals("44101", ZTMBMIDlet.USERZIP);
    }

    @Test
    public void channelGivesMetaSubchannelsAndFlaggedPhotos() throws Exception {
        Channel channel = new Channel(onCard("ch.xml", "<rsp stat=\"ok\">\n<meta>\n <title>My Photos</title><id>mine</id><count>2</count>"
                + "<searchable>yes</searchable><empty_message>none</empty_message>\n <subchannels>\n"
                + "  <subchannel><title>Owners</title><url>http://service.example/list</url></subchannel>\n"
                + "  <subchannel><title>Tags</title><directurl>http://channels.example/tags</directurl>\n"
                + "   <subchannel><title>sea</title><directurl>http://channels.example/sea</directurl></subchannel>\n"
                + "  </subchannel>\n </subchannels>\n</meta>\n<other>skipped</other>\n<ps>\n"
                + " <p><title>A</title><owner>Bob</owner><fid>7</fid><extra>x</extra></p>\n"
                + " <x/>\n <p><title>B</title><owner>Bob</owner><fid>8</fid></p>\n</ps>\n</rsp>"), "t");
        AppModel.getInstance().loadPhotos(channel);
        assertEquals("My Photos", channel.title);
        assertEquals("mine", channel.id);
        // The meta count becomes the page size.
        assertEquals(2, channel.pageSize);
        assertEquals("none", channel.emptyMessage);
        // A fixed full screen entry comes first, subchannel titles follow in document order with
        // the nested one prefixed "> ", and Search Channel is last.
        assertEquals(Arrays.asList("[#] Full Screen View", "Owners", "Tags", "> sea", "Search Channel"), channel.getMenuItems());
        // The empty x element between the photos is skipped.
        assertEquals(2, channel.size());
        Photo a = channel.getPhoto(0);
        assertEquals(7, a.getFlickrId());
        assertEquals("Bob", a.getOwnerName());
        assertTrue("photos of My Photos are the user's own", a.isWalleted());
        // A subchannel with url uses it as the index name; one with only directurl has no name and
        // holds one Channel with that path.
        assertEquals("http://service.example/list", channel.getSubChannels("Owners").name);
        ChannelIndex sea = channel.getSubChannels("> sea");
        assertNull(sea.name);
        assertEquals("http://channels.example/sea", ((Channel) sea.getItem(0)).path);
    }

    @Test
    public void malformedChannelLeavesItEmptyAndMalformedListUnloaded() throws Exception {
        Channel channel = new Channel(onCard("bad.xml", "<rsp stat=\"ok\"><meta><title>T</title></meta><ps><p><title>A</title><fid>1</fid></p>"), "t");
        AppModel.getInstance().loadPhotos(channel);
        // Cut off before its closing tags, the channel still ends ready but empty, and even the
        // complete p element is dropped.
        assertTrue(channel.isReady());
        assertEquals(0, channel.size());

        ChannelIndex index = new ChannelIndex(onCard("badlist.xml", "<channels><channel><title>One</title></channels>"));
        AppModel.getInstance().loadChannels(index, false);
        // A list cut short stays not ready, unlike a channel.
        assertFalse(index.isReady());
    }

    @Test
    public void photoInfoOfAnUnknownPhotoShowsNoInfo() throws Exception {
        // Id 999 names no photo the service knows.
        Photo unknown = AppModel.getInstance().getPhoto(new PhotoData(999, "Gone", "Nobody"));
        // Built and shown on the event thread, where screens change.
        onEventThread(() -> new PhotoInfoScreen(null, unknown).showAndRefresh());
        Form form = await("the details", () -> current() instanceof Form && text(current()).contains("Comments\n[") ? (Form) current() : null);
        assertContains("Be the first to add a comment!", text(form));
        // No taken date or description is shown for it.
        assertFalse(text(form).contains("Taken On"));
        assertNull(unknown.description);
    }
}
