/*
 * Sends a text response from the details of the Recent Comments photo. The success page must
 * appear, and the service must store the token, photo id and text. An empty text is refused with
 * nothing stored, and with the service stopped the same refusal page appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A text response is sent and the service's message shown; an empty one is refused. */
public class RespondTest extends RunningApp {

    @Test
    public void responseIsSentAndAnswered() throws Exception {
        startAs("1234");
        Form details = detailsIn("Recent Comments");
        command(details, "Respond Via Photo");
        Form page = ResponsePage.instance.form;
        ResponsePage.textField.setString("Great shot");
        command(page, "OK");
        await("the answer", () -> text(page).contains("success!"));
        assertContains("Your response to \"Berkeley Marina\" was sent to Bob.", text(page));
        // The service keeps each response as token|photo id|text, joined by bars.
        assertEquals("t-alice|104|Great shot", service.responses.get(0));
        command(page, "Continue");
        await("the details again", () -> current() == details);

        command(details, "Respond Via Photo");
        ResponsePage.textField.setString("");
        command(ResponsePage.instance.form, "OK");
        await("the refusal", () -> text(ResponsePage.instance.form).contains("uh oh!"));
        // Still one stored response shows the empty text never reached the service.
        assertEquals(1, service.responses.size());

        // a response that can't reach the service fails the same way
        command(ResponsePage.instance.form, "Continue");
        service.stop();
        command(details, "Respond Via Photo");
        ResponsePage.textField.setString("Great shot");
        command(ResponsePage.instance.form, "OK");
        await("the failure", () -> text(ResponsePage.instance.form).contains("uh oh!"));
    }
}
