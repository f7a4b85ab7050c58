/*
 * Keys 7, 8 and 9 in a row open the More Options form, while 7 then 9 doesn't. Each toggle flips
 * its global setting and returns to the browser, and its label then offers the opposite state.
 * With the cache on but no memory card, Streamer still fetches bytes and a full screen image still
 * loads. The last command quits the app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** 7, 8, 9 on the channel list opens More Options, whose toggles flip their labels. */
public class MoreOptionsTest extends RunningApp {

    private static Form open() {
        key('7');
        key('8');
        key('9');
        return await("More Options", () -> current() instanceof Form ? (Form) current() : null);
    }

    @Test
    public void togglesFlipAndExitQuits() throws Exception {
        startAs("1234");
        key('7');
        key('9');
        assertEquals("7, 9 is not the sequence", MainCanvas.instance, current());

        // Logging starts on, so its first label offers [off]; debug and cache start off, so theirs
        // offer [on].
        command(open(), "Turn Logging [off]");
        assertFalse(UsageLogger.enabled);
        await("the browser again", () -> current() == MainCanvas.instance);
        command(open(), "Turn Debug [on]");
        assertTrue(DebugLog.isActive());
        await("the browser again", () -> current() == MainCanvas.instance);
        command(open(), "Turn Cache [on]");
        assertTrue(ZTMBMIDlet.CACHING);
        await("the browser again", () -> current() == MainCanvas.instance);
        // without a memory card, images and answers are still downloaded
        assertNotNull(new Streamer(true, true).getBytes("http://channels.example/services/rest/v1/getChannel.php?c=near"));
        selectChannel("Around Berkeley");
        // Three RIGHT presses pick the fourth photo, so its large image is fetched while caching
        // is on.
        for (int i = 0; i < 3; i++) key(RIGHT);
        Photo photo = (Photo) fullScreen().pager.getSelectedData();
        await("the large image", () -> photo.getImage(0));
        canvasCommand(PhotoPanel.backCommand);
        awaitChannels();

        Form form = open();
        command(form, "Turn Logging [on]");
        assertTrue(UsageLogger.enabled);
        await("the browser again", () -> current() == MainCanvas.instance);
        command(open(), "Turn Debug [off]");
        await("the browser again", () -> current() == MainCanvas.instance);
        command(open(), "Turn Cache [off]");
        assertFalse(ZTMBMIDlet.CACHING);
        await("the browser again", () -> current() == MainCanvas.instance);
        command(open(), "Exit Zurfer");
        await("the MIDlet destroyed", RunningApp::destroyed);
    }
}
