package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The first start asks for the user code; a start with a stored token goes to the channel list. */
public class StartTest extends RunningApp {

    @Test
    public void firstStartShowsUserSetupThenAStoredTokenStartsTheBrowser() throws Exception {
        start(false);
        assertEquals("User Setup", ((Form) current()).getTitle());
        assertEquals(0, requests("generateChannelXML"));

        login("1234");
        ZTMBMIDlet first = ZTMBMIDlet.s_instance;
        // Cleared so the assertNull below can tell whether the second start created User Setup
        // again.
        UserSetup.instance = null;

        // the host starts Zurfer again: the token stored in RMS is used
        ZTMBMIDlet again = new ZTMBMIDlet();
        // The constructor alone makes the new MIDlet the current instance and starts it with the
        // stored token.
        assertSame(again, ZTMBMIDlet.s_instance);
        // Two main channel-list requests: one for each start.
        await("a second channel list load", () -> requests("subchannel=main") == 2);
        ChannelListPanel list = awaitChannels();
        assertEquals("Welcome, Alice!", list.channelList.overlay.lines[0]);
        assertNull("User Setup was not shown", UserSetup.instance);
        // Still one gettoken request, because the second start used the token stored in RMS.
        assertEquals(1, requests("gettoken.php"));
        assertSame(first.getClass(), again.getClass());

        // a token the service no longer knows gets no channels: back to User Setup
        synchronized (service) {
            // Done under the service lock, the same lock the tests take when reading its lists.
            service.users.remove("t-alice");
        }
        new ZTMBMIDlet();
        await("User Setup", () -> UserSetup.instance != null && current() == UserSetup.instance.form);
        assertContains("Could not connect. Please check your network connection, or else try entering a new user code.",
                UserSetup.instance.statusItem.getText());
    }
}
