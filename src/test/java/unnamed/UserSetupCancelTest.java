/*
 * Starts without a token, so User Setup is current, and expects its Cancel to end the MIDlet.
 */
package unnamed;

import org.junit.Test;

/** Cancel on the first start quits. */
public class UserSetupCancelTest extends RunningApp {

    @Test
    public void cancelOnFirstStartQuits() throws Exception {
        start(false);
        command(current(), "Cancel");
        await("the MIDlet destroyed", RunningApp::destroyed);
    }
}
