/*
 * Moves through thumbnails to produce usage events until the service has written a chunk for the
 * token, then exits through Options entry 0 and reads what the app kept in RMS.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Usage events are POSTed in chunks with the user token; at exit the rest is kept in RMS. */
public class UsageLogTest extends RunningApp {

    @Test
    public void eventsAreUploadedInChunksAndTheRestKeptAtExit() throws Exception {
        startAs("1234");
        Path log = home.resolve("usage-logs/usage-t-alice.log");
        // Up to 15 rounds of RIGHT and LEFT; the loop stops once a chunk file exists.
        for (int i = 0; i < 15 && !Files.exists(log); i++) {
            key(RIGHT);
            key(LEFT);
        }
        await("a chunk uploaded", () -> Files.exists(log) && log.toFile().length() == 1000);
        String uploaded = new String(Files.readAllBytes(log));
        assertContains(",STARTAPP,t-alice,", uploaded);
        assertContains(",bRight,myphotos,sThumb,102,103\n", uploaded);
        assertEquals(1, requests("uploadLog.php?&usertoken=t-alice"));

        option('0');
        await("the MIDlet destroyed", RunningApp::destroyed);
        String kept = new String(RecordHelper.readRecord("zurfer.userlog", false));
        assertContains(",ENDAPP,bLSKey\n", kept);
        // Still one upload: events after the first chunk were stored, not sent.
        assertEquals("the rest was not uploaded", 1, requests("uploadLog.php"));
    }
}
