/*
 * Lets the user type a text response to a photo and send it to a web service. show reuses one
 * instance, builds a fresh form and switches the display to it, remembering the previous screen.
 * OK swaps the commands for Continue and sends on a new thread, appending progress and any server
 * message to the form. Continue or Cancel returns to the remembered screen. The text field and
 * HTTP client are static and reused across shows.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Screen for sending a text response to a photo. */
public final class ResponsePage implements CommandListener
{
    /**
     * Created lazily on the first show and reused afterward.
     */
    public static ResponsePage instance;

    public Form form;
    /**
     * Static, so typed text is kept from one show to the next.
     */
    public static TextField textField;
    public static final Command okCommand = new Command("OK", Command.OK, 0);
    public static final Command continueCommand = new Command("Continue", Command.OK, 0);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 10);
    public Displayable previousDisplayable;
    public static Streamer httpClient;
    public Channel photoSet;
    public Photo photo;
    public String message;

    private ResponsePage()
    {
    }

    public static void show(Channel photoSet, Photo photo)
    {
        if (instance == null)
            instance = new ResponsePage();
        instance.reset(photoSet, photo);
        // setDisplayable returns the screen it replaces, which Continue and Cancel later restore.
        instance.previousDisplayable = ZTMBMIDlet.s_instance.setDisplayable(instance.form);
    }

    private void reset(Channel photoSet, Photo photo)
    {
        // Clearing the old form detaches the shared text field. A MIDP item may belong to only one
        // form at a time, so appending it to the new form would otherwise fail.
        if (form != null)
            form.deleteAll();
        form = buildForm();
        this.photoSet = photoSet;
        this.photo = photo;
        message = null;
    }

    /**
     * Runs on a worker thread, so lines are appended to the form while it is on screen.
     */
    private void sendResponse()
    {
        UsageLogger.logEvent("aResp", "sFull", photoSet.id, photo.getFlickrId());
        form.append("\n" + "Sending response to server..." + "\n");
        try
        {
            String url = "http://photos.example/services/rest/v1/insert_response.php?";
            int flickrId = photo.getFlickrId();
            url += "&flickrid=" + flickrId;
            String text = textField.getString();
            // Example: the text "hi there" is sent as hi%20there.
            url += "&text=" + encodeParameter(text);

            // The client is created once and closed after every attempt in the finally block.
            if (httpClient == null)
                httpClient = new Streamer(false, false);
            InputStream stream = httpClient.getInputStream(url);
            boolean success = parseResponse(stream);
            if (success)
                form.append("  success!" + "\n");
            else
                form.append("  uh oh!" + "\n");

            // parseResponse sets message only when the reply had a message element.
            if (message != null)
            {
                StringItem stringItem = new StringItem("", "\n" + message + "\n");
                stringItem.setFont(ZTMBMIDlet.FONT_PLAIN);
                form.append(stringItem);
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            DebugLog.log("RespondToPhoto: " + exc, 0);
            form.append("  uh oh!" + "\n");
        }
        finally
        {
            httpClient.close();
        }
    }

    /** Percent-encodes a query parameter value as UTF-8. */
    private static String encodeParameter(String value) throws IOException
    {
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // Unreserved ASCII letters, digits and -_.~ pass through, and every other byte becomes
            // %XX in uppercase hex. OR-ing with 0x100 guarantees two digits once the leading one
            // is dropped: space 0x20 gives "120", then "20". Multibyte text is encoded byte by
            // byte, so é becomes %C3%A9.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~')
                buffer.append((char) b);
            else
                buffer.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
        }
        return buffer.toString();
    }

    private Form buildForm()
    {
        Form form = new Form("Responding To Photo");

        if (textField == null)
        {
            String prompt = "Attach text to your response:";
            textField = new TextField(prompt, "", 500, TextField.ANY);
        }

        form.append(new Spacer(20, 20));
        form.append(textField);
        // Requests that the form holding the text field be shown with that field focused.
        Display.getDisplay(ZTMBMIDlet.s_instance).setCurrentItem(textField);

        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        return form;
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == okCommand)
        {
            try
            {
                // OK and Cancel are removed before sending starts, so a response cannot be sent
                // twice. Continue is offered at once, even while sending is still running, and is
                // then the only way out.
                form.removeCommand(okCommand);
                form.removeCommand(cancelCommand);
                form.addCommand(continueCommand);
                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        sendResponse();
                    }
                };
                new Thread(runnable).start();
            }
            catch (Exception exc)
            {
                DebugLog.log("RespondToPhoto: " + exc, 0);
                exc.printStackTrace();
            }
        }
        else if (cmd == continueCommand)
        {
            ZTMBMIDlet.s_instance.setDisplayable(previousDisplayable);
        }
        else if (cmd == cancelCommand)
        {
            ZTMBMIDlet.s_instance.setDisplayable(previousDisplayable);
        }
    }

    private boolean parseResponse(InputStream stream) throws IOException, XmlPullParserException
    {
        XmlParser parser = new XmlParser();
        parser.setInput(new InputStreamReader(stream));
        // The first event must be the root start tag, and its first attribute must equal "ok";
        // otherwise false is returned without reading further.
        parser.next();
        String value = parser.getAttributeValue(0);
        if (!value.equals("ok"))
            return false;

        // Each child of the root must be a complete element. Message text is kept and other
        // elements are skipped, until the root's end tag ends the loop. Parse errors propagate to
        // sendResponse, which reports a failure.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            parser.require(XmlPullParser.START_TAG, null, null);
            String name = parser.name;
            if (name.equals("message"))
                message = parser.nextText();
            else
                parser.skip();
            parser.require(XmlPullParser.END_TAG, null, name);
        }
        return true;
    }
}
