/*
 * Writes an old log into RMS before logging in, then follows how much is uploaded, whether logging
 * stays on, and what is stored at exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/** A usage log stored by an earlier run is sent at start in chunks of 1000 bytes; one over 10000 bytes stops logging. */
public class UsageLoggerTest extends RunningApp {

    @Test
    public void storedLogIsSentInChunksAndTooLongALogDisablesLogging() throws Exception {
        start(false);
        byte[] stored = new byte[10500];
        Arrays.fill(stored, (byte) 'x');
        RecordHelper.writeRecord("zurfer.userlog", stored);

        login("1234");
        Path log = home.resolve("usage-logs/usage-t-alice.log");
        // 10500 bytes give ten chunks of 1000; the last 500 stay unsent.
        await("ten chunks", () -> Files.exists(log) && log.toFile().length() == 10000);
        assertEquals(10, requests("uploadLog.php?&usertoken=t-alice"));
        assertEquals(new String(stored, 0, 10000), new String(Files.readAllBytes(log)));
        assertNull(RecordHelper.readRecord("zurfer.userlog", false));
        // Logging is off once the log passed 10000 bytes.
        assertFalse(UsageLogger.enabled);

        for (int i = 0; i < 30; i++) {
            key(RIGHT);
            key(LEFT);
        }
        option('0');
        await("the MIDlet destroyed", RunningApp::destroyed);
        String rest = new String(RecordHelper.readRecord("zurfer.userlog", false));
        // The stored record begins with the unsent x bytes and holds DISABLED and ENDAPP entries,
        // but none of the thumbnail moves made above.
        assertEquals("xxxxx", rest.substring(0, 5));
        assertContains(",DISABLED\n", rest);
        assertContains(",ENDAPP,bLSKey\n", rest);
        assertFalse("no events once disabled", rest.contains("sThumb"));
    }
}
