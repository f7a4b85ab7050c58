package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** When the host destroys the MIDlet, it logs ENDAPP and stops its job runners, as Exit does. */
public class HostDestroyTest extends RunningApp {

    @Test
    public void theHostsDestroyShutsDown() throws Exception {
        startAs("1234");
        // This calls destroyApp directly, as the host would, bypassing Exit. It must still log
        // ENDAPP and stop the runners.
        MIDletBridge.getMIDletAccess(ZTMBMIDlet.s_instance).destroyApp(true);
        assertContains(",ENDAPP,", new String(RecordHelper.readRecord("zurfer.userlog", false)));
        await("the job runners stopped", () -> JobRunner.runners.isEmpty());
    }
}
