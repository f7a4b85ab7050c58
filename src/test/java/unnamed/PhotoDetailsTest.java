/*
 * Opens the details of the Recent Comments photo from full screen. While the photo is private at
 * the service, the details Form is titled as a failure. Once it is public again, the details list
 * owner, title, date, place, visibility, description, tags, favourite state and comments.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** FIRE in full screen shows the photo's details fetched from getPhotoInfo. */
public class PhotoDetailsTest extends RunningApp {

    @Test
    public void detailsShowThePhotosInfoAndComments() throws Exception {
        startAs("1234");
        selectChannel("Recent Comments");
        fullScreen();
        // while its owner hides the photo, its details can't be fetched and say so; later they come in full
        service.photos.get(104).visibility = "private";
        Form failed = details();
        assertEquals("Unable to update photo info", failed.getTitle());
        service.photos.get(104).visibility = "public";
        command(failed, "Back");
        await("the full screen view", () -> current() == MainCanvas.instance);

        Form details = details();
        // The title is empty when the fetch succeeds; the failure title shows only when
        // getPhotoInfo fails.
        assertEquals("", details.getTitle());
        String text = text(details);
        assertContains("By: Bob\n", text);
        assertContains("Title: Berkeley Marina\n", text);
        assertContains("Taken On: 2007-04-28 09:10\n", text);
        assertContains("Location: Berkeley\n", text);
        assertContains("Visibility: public\n", text);
        assertContains("Description: Boats at the marina.\n", text);
        assertContains("Tags: bay boats water", text);
        assertContains("Favorited: no", text);
        assertContains("Comments\n[recent 1 of 1]", text);
        assertContains("Alice says:\nLovely morning light!", text);
        // Two requests, the failed one and this one, show the details are fetched afresh on each
        // opening.
        assertEquals(2, requests("getPhotoInfo.php?&flickrid=104&usertoken=t-alice"));

        command(details, "Back");
        await("the full screen view again", () -> current() == MainCanvas.instance);
    }
}
