/*
 * Picks New Location from option 4 and enters Chicago. The channels must then be requested with
 * location=Chicago, the header and the Around channel must name it, and the zurfer.userloc record
 * must hold it. Choosing the (auto) entry returns to Berkeley, and the next main request carries
 * no location.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new location is stored and sent; the (auto) choice clears it. */
public class LocationTest extends RunningApp {

    @Test
    public void newLocationIsStoredSentAndCleared() throws Exception {
        startAs("1234");
        option('4');
        LocationPicker picker = LocationPicker.instance;
        assertEquals("Berkeley (auto)", picker.choices.getString(0));
        assertEquals("New Location", picker.choices.getString(picker.choices.getSelectedIndex()));
        picker.locationField.setString("Chicago");
        command(picker.form, "OK");
        await("Chicago's channels", () -> requests("location=Chicago") == 1);
        ChannelListPanel list = await("Chicago's header", () -> awaitChannels().channelList.overlay.lines[1].startsWith("Zurfing in Chicago")
                ? awaitChannels() : null);
        assertEquals("Chicago", new String(RecordHelper.readRecord("zurfer.userloc", false)));
        assertEquals("Around Chicago", ((Channel) list.channelList.dataModel.getItem(4)).title);

        option('4');
        picker.choices.setSelectedIndex(0, true);
        // Setting the selected index in code doesn't notify the item listener, so itemStateChanged
        // is called by hand on the event thread.
        onEventThread(() -> picker.itemStateChanged(picker.choices));
        command(picker.form, "OK");
        await("Berkeley's header", () -> awaitChannels().channelList.overlay.lines[1].startsWith("Zurfing in Berkeley"));
        // The latest subchannel=main request is the one sent after switching back to (auto).
        String last = service.requests.stream().filter(r -> r.contains("subchannel=main")).reduce((a, b) -> b).get();
        assertEquals(-1, last.indexOf("location="));
    }
}
