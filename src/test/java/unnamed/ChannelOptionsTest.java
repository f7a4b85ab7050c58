/*
 * FIRE on a channel opens its SelectMenu popup. Its items are the full screen entry, the link
 * names with "> " subchannels, and Search Channel. Cancel removes the popup from the list.
 * Choosing Neighbours opens a new list whose header line reads "parent > child", and a "> "
 * subchannel with a direct link opens as a single channel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The channel's options popup, its subchannels and Cancel. */
public class ChannelOptionsTest extends RunningApp {

    @Test
    public void popupListsTheChannelsOptionsAndOpensASubchannel() throws Exception {
        ChannelListPanel list = startAs("1234");
        selectChannel("Around Berkeley");
        key(FIRE);
        SelectMenu popup = list.channelOptions;
        assertEquals(Arrays.asList("[#] Full Screen View", "Neighbours", "Tags", "> sunset", "> bay", "> water", "> tower",
                "> campus", "> street", "> people", "> boats", "Search Channel"), ((VectorList) popup.dataModel).items);

        // Cancel goes straight to the popup's commandAction on the event thread rather than
        // through a key press.
        onEventThread(() -> popup.commandAction(SelectMenu.cancelCommand, MainCanvas.instance));
        assertFalse(list.children.contains(popup));

        key(FIRE);
        key(DOWN);
        assertEquals("Neighbours", popup.getSelectedData());
        key(FIRE);
        ChannelListPanel neighbours = await("the Neighbours list", () ->
                "Around Berkeley > Neighbours".equals(awaitChannels().channelList.overlay.lines[0]) ? awaitChannels() : null);
        assertEquals("Alice's photos", selectedPane().title);
        assertEquals(2, neighbours.channelList.dataModel.size());

        // a nested subchannel with a directurl opens as one channel
        canvasCommand(ChannelListPanel.backCommand);
        await("Around Berkeley again", () -> "Around Berkeley".equals(awaitChannels() == null ? null : selectedPane().title));
        // "> sunset" is item 3 of the popup, reached by three DOWN presses from the first item.
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        await("the sunset list", () -> "Around Berkeley > sunset".equals(awaitChannels().channelList.overlay.lines[0]));
        assertEquals("sunset", selectedPane().title);
        assertEquals(1, selectedPane().channelStrip.dataModel.size());
    }
}
