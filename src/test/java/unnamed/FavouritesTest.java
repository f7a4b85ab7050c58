package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A photo is added to the favourites, or an own photo to the wallet. */
public class FavouritesTest extends RunningApp {

    @Test
    public void photosGoToFavouritesAndWallet() throws Exception {
        startAs("1234");
        Form details = detailsIn("Recent Comments");
        command(details, "Add To Favorites");
        await("Favorited: yes", () -> current() == details && text(details).contains("Favorited: yes"));
        // The favourite is stored under the user's token on the service.
        assertTrue(service.favourites.get("t-alice").contains(104));

        command(details, "Back");
        canvasCommand(PhotoPanel.backCommand);
        AccordionPane favourites = selectChannel("Favourites");
        // The favourites channel reloads and includes photo 104.
        assertEquals(104, ((Photo) favourites.channelStrip.getSelectedData()).getFlickrId());

        // an own photo goes to the wallet, from the full screen view's menu
        selectChannel("My Photos");
        fullScreen();
        // For the user's own photo, the same command is labelled Add To Wallet.
        assertEquals("Add To Wallet", PhotoPanel.addFavoritesCommand.getLabel());
        canvasCommand(PhotoPanel.addFavoritesCommand);
        // The wallet entry only exists after the first add, so its key is checked before contains.
        await("the wallet", () -> service.wallets.containsKey("t-alice") && service.wallets.get("t-alice").contains(101));

        // a photo that can't reach the service is not added, and the user is told
        service.stop();
        canvasCommand(PhotoPanel.addFavoritesCommand);
        Alert alert = await("the error alert", () -> current() instanceof Alert ? (Alert) current() : null);
        assertEquals("Sorry, couldn't add the photo", alert.getString());
    }
}
