/*
 * Adds a comment to the photo opened from Recent Comments. First it cancels the comment form, then
 * it submits a comment and checks both the refreshed details text and what the service stored.
 * Last, it stops the service, submits again and checks the error alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A comment is posted and shows in the refreshed details; Cancel posts nothing. */
public class AddCommentTest extends RunningApp {

    @Test
    public void commentIsPostedAndShown() throws Exception {
        startAs("1234");
        Form details = detailsIn("Recent Comments");

        command(details, "Add Comment");
        // The comment form is found as whatever screen replaced the details, so Cancel goes to it
        // and must lead back to the very same details Form.
        command(await("the comment form", () -> current() != details ? current() : null), "Cancel");
        await("the details again", () -> current() == details);

        command(details, "Add Comment");
        CommentForm.commentField.setString("Nice boats & light");
        command(await("the comment form", () -> current() != details ? current() : null), "Submit");
        await("the new comment in the details", () -> current() == details && text(details).contains("Nice boats & light"));
        // The photo already had one comment, so the new one is the second of two, and the service
        // keeps it at index 1 under photo 104 with the signed-in author.
        assertContains("[recent 2 of 2]", text(details));
        assertEquals("Nice boats & light", service.comments.get(104).get(1).text);
        assertEquals("Alice", service.comments.get(104).get(1).author);

        // a comment that can't reach the service is not added, and the user is told
        service.stop();
        command(details, "Add Comment");
        CommentForm.commentField.setString("Lost");
        command(await("the comment form", () -> current() != details ? current() : null), "Submit");
        // With the service stopped the submit fails, and an Alert with this message replaces the
        // form instead of the details coming back.
        Alert alert = await("the error alert", () -> current() instanceof Alert ? (Alert) current() : null);
        assertEquals("Sorry, couldn't add the comment", alert.getString());
    }
}
