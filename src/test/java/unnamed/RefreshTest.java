/*
 * Adds photo 105 to the user's favourites at the service without the app knowing. It then chooses
 * option 3 and waits until the Favourites pane shows the photo, which takes a second c=favs
 * request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Refresh Channels reloads the list from the service. */
public class RefreshTest extends RunningApp {

    @Test
    public void refreshShowsWhatTheServiceGainedMeanwhile() throws Exception {
        startAs("1234");
        assertEquals(0, selectChannel("Favourites").channelStrip.dataModel.size());
        synchronized (service) {
            service.favourites.computeIfAbsent("t-alice", k -> new java.util.LinkedHashSet<>()).add(105);
        }
        option('3');
        AccordionPane favourites = await("the reloaded favourites", () ->
                awaitChannels() != null && selectedPane().channelStrip.hasDataModel() && selectedPane().channelStrip.dataModel.size() == 1
                        ? selectedPane() : null);
        assertEquals("Favourites", favourites.title);
        assertEquals("Cloud Gate", ((Photo) favourites.channelStrip.getSelectedData()).getTitle());
        // The first favs request came at start, the second from the refresh.
        assertEquals(2, requests("c=favs"));
    }
}
