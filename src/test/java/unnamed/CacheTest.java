/*
 * Runs with a memory card and turns the cache and debug log on from More Options. It checks that a
 * thumbnail is written under ZTMB/<width>_<height>/<id>.txt on the card. Reloading the photo after
 * the loaded photos are dropped must take it from the card without another download, and quitting
 * must write the debug log there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** With a memory card and the cache on, images are saved under ZTMB/ and read back; the debug log is written there. */
public class CacheTest extends RunningApp {

    /**
     * Keys 7, 8 and 9 in a row open More Options. The labelled toggle is pressed, and the helper
     * waits for the browser canvas again so the next toggle starts from it.
     */
    private static void toggle(String label) {
        key('7');
        key('8');
        key('9');
        command(await("More Options", () -> current() instanceof Form ? current() : null), label);
        await("the browser again", () -> current() == MainCanvas.instance);
    }

    @Test
    public void imagesAreSavedOnTheCardAndReadBack() throws Exception {
        start(true);
        login("1234");
        toggle("Turn Cache [on]");
        toggle("Turn Debug [on]");

        selectChannel("Recent Comments");
        Path saved = card().resolve("ZTMB/" + Photo.getWidth(1) + "_" + Photo.getHeight(1) + "/104.txt");
        await("the thumbnail saved on the card", () -> Files.exists(saved) && saved.toFile().length() > 0);
        // Bytes 1 to 3 of a PNG file read PNG, so the file holds the raw image despite its .txt
        // name.
        assertEquals("PNG", new String(Files.readAllBytes(saved), 1, 3));
        long downloads = requests("flickrid=104&resample=1&square=1");

        // adding a favourite drops the loaded photos; the thumbnail comes back from the card
        Form details = detailsIn("Recent Comments");
        command(details, "Add To Favorites");
        await("Favorited: yes", () -> current() == details && text(details).contains("Favorited: yes"));
        command(details, "Back");
        canvasCommand(PhotoPanel.backCommand);
        awaitChannels();
        Photo photo = await("the photo reloaded", () -> (Photo) selectChannel("Recent Comments").channelStrip.getSelectedData());
        await("its thumbnail", () -> photo.getImage(1));
        // An unchanged download count shows the reloaded thumbnail came from the card.
        assertEquals(downloads, requests("flickrid=104&resample=1&square=1"));

        option('0');
        await("the MIDlet destroyed", RunningApp::destroyed);
        assertContains("Shutdown complete.", new String(Files.readAllBytes(card().resolve("ZTMB/debug_log.txt"))));
        assertTrue(Files.isDirectory(card().resolve("ZTMB")));
    }
}
