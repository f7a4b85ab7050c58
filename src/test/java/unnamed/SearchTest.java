/*
 * Searches through the running app from the channel list: Options entry 2 opens the search form,
 * whose text field is item 1 and sort choice item 3, and Find replaces the browser's content with
 * a channel list of the matches. The first pass searches everything sorted recent first; the
 * second opens Search Channel from one channel's menu and sorts by relevance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Searching all photos, or one channel, opens the matches as a channel list. */
public class SearchTest extends RunningApp {

    /**
     * Returns any current Form, so call it only after the key that opens the search form.
     */
    private static Form searchForm() {
        return await("the search form", () -> current() instanceof Form ? (Form) current() : null);
    }

    @Test
    public void searchOpensTheMatchesInTheirOrder() throws Exception {
        startAs("1234");
        option('2');
        Form form = searchForm();
        assertEquals("Search ", form.getTitle());
        command(form, "Cancel");
        await("the browser again", () -> current() == MainCanvas.instance);

        option('2');
        ((TextField) form.get(1)).setString("sunset");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        command(form, "Find");
        ChannelListPanel results = awaitChannels();
        assertEquals("Search Flickr", results.channelList.overlay.lines[0]);
        Channel found = (Channel) selectedPane().channelStrip.dataModel;
        assertEquals(2, found.size());
        assertEquals("recent first", "Sunset over the Bay", found.getPhoto(0).getTitle());
        assertEquals("Lake Michigan Sunset", found.getPhoto(1).getTitle());
        // Sort index 1 is sent as searchsort=recent with the token appended, in exactly one
        // request.
        assertEquals(1, requests("type=search&searchterm=sunset&searchsort=recent&usertoken=t-alice"));

        // Search Channel searches only the channel's photos
        canvasCommand(ChannelListPanel.backCommand);
        awaitChannels();
        selectChannel("Around Berkeley");
        key(FIRE);
        key(UP);
        // FIRE, UP, FIRE move through the selected channel's menu to Search Channel, as the title
        // check below confirms.
        key(FIRE);
        form = searchForm();
        assertEquals("Search Around Berkeley", form.getTitle());
        ((TextField) form.get(1)).setString("bay");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        command(form, "Find");
        // The earlier results may still satisfy awaitChannels, so this waits until the header
        // names the channel.
        await("the channel's matches", () -> "Search Around Berkeley".equals(awaitChannels().channelList.overlay.lines[0]));
        found = (Channel) selectedPane().channelStrip.dataModel;
        assertEquals(2, found.size());
        assertEquals("relevance first", "Sunset over the Bay", found.getPhoto(0).getTitle());
        assertEquals("Berkeley Marina", found.getPhoto(1).getTitle());
    }
}
