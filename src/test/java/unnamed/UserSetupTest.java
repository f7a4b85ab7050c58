/*
 * Drives the User Setup form of the running app through wrong and empty codes, a known code, then
 * Switch User from Options entry 5, first cancelled and then with a second code. Each step is
 * checked through the status text, the token stored in RMS and the channel list header.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** User codes, the stored token, and Switch User. */
public class UserSetupTest extends RunningApp {

    private static String status() {
        return UserSetup.instance.statusItem.getText();
    }

    /**
     * Waits for the form to be idle before typing and after OK, so the status read next belongs to
     * this code.
     */
    private static void enter(String code) {
        busy(false);
        UserSetup.instance.codeField.setString(code);
        command(UserSetup.instance.form, "OK");
        busy(false);
    }

    private static void busy(boolean busy) {
        // Also returns while no UserSetup instance exists.
        await("user setup idle", () -> UserSetup.instance == null || UserSetup.instance.busy == busy);
    }

    @Test
    public void codesAreCheckedStoredAndSwitched() throws Exception {
        start(false);
        enter("999");
        assertContains("Sorry, did not recognize user code: 999", status());
        enter("");
        assertContains("Sorry, did not recognize user code: \n", status());
        // Failed codes store no token.
        assertEquals(null, RecordHelper.readRecord("zurfer.usertoken", false));

        enter("1234");
        ChannelListPanel list = awaitChannels();
        assertEquals("t-alice", new String(RecordHelper.readRecord("zurfer.usertoken", false)));
        assertEquals("Welcome, Alice!", list.channelList.overlay.lines[0]);

        // Switch User from Options; Cancel returns to the browser
        option('5');
        Form setup = UserSetup.instance.form;
        await("User Setup", () -> current() == setup);
        command(setup, "Cancel");
        await("the browser again", () -> current() == MainCanvas.instance);

        option('5');
        enter("5678");
        // Waits past the previous user's list, which awaitChannels could still return.
        await("Bob's channels", () -> "Welcome, Bob!".equals(awaitChannels().channelList.overlay.lines[0]));
        assertEquals("t-bob", new String(RecordHelper.readRecord("zurfer.usertoken", false)));
        assertContains("usertoken=t-bob", service.requests.get(service.requests.size() - 1));
    }
}
