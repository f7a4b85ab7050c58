/*
 * Calls Streamer directly inside the running app and reads the newest request the photo service
 * recorded to see what each URL became. The class logs in once with a card folder, so every call
 * has a user token. The first test covers the parameters added per host and script. The second
 * turns caching on and checks the files under ZTMB, rereads that send nothing, and refetches when
 * the second constructor flag is true. Location and caching are static, so both tests restore them
 * in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** Streamer's token and location parameters, and the names of its cache files on the card. */
public class StreamerTest extends RunningApp {

    /**
     * Service URLs under this prefix get the user token appended; the other host below is left
     * alone.
     */
    private static final String REST = "http://channels.example/services/rest/v1/";

    @BeforeClass
    public static void startWithCard() throws Exception {
        start(true);
        login("1234");
    }

    /**
     * Synchronized on the service, as RunningApp.requests is.
     */
    private static String last() {
        synchronized (service) {
            return service.requests.get(service.requests.size() - 1);
        }
    }

    @Test
    public void tokenGoesToServiceRequestsAndLocationToChannelLists() {
        ZTMBMIDlet.setLocation("Cleveland, Ohio");
        try {
            assertNotNull(new Streamer(false, false).getBytes(REST + "getChannel.php?c=myphotos"));
            assertEquals(REST + "getChannel.php?c=myphotos&usertoken=t-alice", last());
            new Streamer(false, false).getBytes(REST + "generateChannelXML.php?subchannel=main");
            // Only the channel list request also carries the location, with its space sent as %20.
            assertEquals(REST + "generateChannelXML.php?subchannel=main&usertoken=t-alice&location=Cleveland,%20Ohio", last());
            // The URL goes out unchanged and gets no answer, so getBytes returns null.
            assertNull(new Streamer(false, false).getBytes("http://photos.example/elsewhere.php?a=1"));
            assertEquals("http://photos.example/elsewhere.php?a=1", last());
        } finally {
            ZTMBMIDlet.setLocation(" ");
        }
    }

    @Test
    public void cachedAnswersAreNamedAfterTheirQueryAndReadBack() throws Exception {
        ZTMBMIDlet.toggleCaching();
        try {
            byte[] answer = new Streamer(true, false).getBytes(REST + "getChannel.php?c=myphotos");
            // The name is x plus the query with its token, '=' and '&' turned into '_':
            // c=myphotos&usertoken=t-alice gives xc_myphotos_usertoken_t-alice.
            Path file = card().resolve("ZTMB/xc_myphotos_usertoken_t-alice.xml");
            assertTrue(Files.exists(file));
            long before = requests("c=myphotos");
            assertEquals(new String(answer), new String(new Streamer(true, false).getBytes(REST + "getChannel.php?c=myphotos")));
            assertEquals("read back from the card", before, requests("c=myphotos"));
            new Streamer(true, true).getBytes(REST + "getChannel.php?c=myphotos");
            assertEquals("an outdated copy is fetched again", before + 1, requests("c=myphotos"));
            new Streamer(true, false).getBytes(REST + "getChannel.php?c=myphotos&q=a b");
            new Streamer(true, true).getBytes(REST + "getChannel.php?c=myphotos&q=a b");
            // Both fetches sent the space as %20, the outdated one included.
            assertEquals("an outdated copy of an encoded url too", 2, requests("q=a%20b"));

            new Streamer(true, false).getBytes("http://photos.example/services/rest/v1/downloadimage.php?width=12&height=34&flickrid=101&resample=1");
            // Images go under width_height/flickrid; bytes 1 to 3 of a PNG signature read PNG.
            assertEquals("PNG", new String(Files.readAllBytes(card().resolve("ZTMB/12_34/101.txt")), 1, 3));

            String query = "getChannel.php?c=tag&place=Berkeley&tag=" + "sunset".repeat(20);
            new Streamer(true, false).getBytes(REST + query);
            String name = "xc_tag_place_Berkeley_tag_" + "sunset".repeat(20) + "_usertoken_t-alice";
            name = ("file:///E:/ZTMB/" + name).substring(0, 120).substring("file:///E:/ZTMB/".length()) + ".xml";
            assertTrue(name, Files.exists(card().resolve("ZTMB/" + name)));
        } finally {
            ZTMBMIDlet.toggleCaching();
        }
    }
}
