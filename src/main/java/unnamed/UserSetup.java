/*
 * Asks for a numeric user code on a Form and exchanges it for a user token over HTTP. Pressing OK
 * starts a background thread running run, which reads the code and calls fetchToken. fetchToken
 * requests the token, writes it with RecordHelper under RS_USERTOKEN and reports progress in the
 * status text. run then has AppModel load the token and, on success, drops the singleton and
 * starts the browser. Cancel returns to the main canvas when the form was shown from it, and quits
 * otherwise.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class UserSetup implements CommandListener, java.lang.Runnable
{

    public Form form;
    public TextField codeField;
    public StringItem statusItem;
    public boolean busy = false;
    public String userCode;
    public static UserSetup instance;
    public Displayable previousDisplay;

    static
    {
        new Spacer(0, 0);
        instance = null;
    }

    private UserSetup()
    {
        form = new Form("User Setup");
        codeField = new TextField("Enter Zurfer User Code:", "", 30, TextField.NUMERIC);
        statusItem = new StringItem("", "", Item.PLAIN);
        statusItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        form.append(codeField);
        form.append(statusItem);

        form.setCommandListener(this);
        form.addCommand(new Command("OK", Command.OK, 0));
        form.addCommand(new Command("Cancel", Command.CANCEL, 5));
        statusItem.setText("What code? If you don't have a code, point your desktop web browser to http://photos.example and click My Zurfer > Get Zurfer User Code.");
    }

    public static void showMessage(String message)
    {
        UserSetup.show();
        // Shows the form if needed and prepends the message, separated by a blank line, to
        // whatever status text is already there.
        instance.statusItem.setText(message + "\n\n" + instance.statusItem.getText());
    }

    public static void show()
    {
        if (instance == null)
        {
            instance = new UserSetup();
        }
        // What setDisplayable returns is kept for Cancel, which tests it against MainCanvas.
        instance.previousDisplay = ZTMBMIDlet.s_instance.setDisplayable(instance.form);
    }

    private boolean fetchToken()
    {
        try
        {
            statusItem.setText("Connecting...");
            Streamer s = new Streamer(false, false);
            // The field's text goes into the query string as typed; a null result is reported as a
            // connection failure.
            byte[] b = s.getBytes("http://photos.example/services/rest/v1/gettoken.php?STOK=" + userCode);

            if (b == null)
            {
                statusItem.setText("Sorry, could not connect to server.  Check your network connection and try again.");
                return false;
            }
            // Uses the platform default encoding; a response body of exactly "-1" is treated as an
            // unknown code.
            String token = new String(b);

            if (token.equals("-1"))
            {
                statusItem.setText("Sorry, did not recognize user code: " + userCode + "\n\n" + "What code? If you don't have a code, point your desktop web browser to http://photos.example and click My Zurfer > Get Zurfer User Code.");
                return false;
            }
            statusItem.setText("Caching user token...");
            boolean isWritten = RecordHelper.writeRecord(ZTMBMIDlet.RS_USERTOKEN, token.getBytes());
            if (isWritten)
            {
                statusItem.setText("User token cached successfully...");
            } else
            {
                statusItem.setText("Could not cache user token...");
            }

            // Returns true even when the write failed; run then relies on loadUserToken to decide.
            return true;

        } catch (Exception e)
        {
            // Any exception ends here, is shown in the status text with its own description, and
            // gives false.
            statusItem.setText(e + ": Error retrieving user token.\n\n" + "What code? If you don't have a code, point your desktop web browser to http://photos.example and click My Zurfer > Get Zurfer User Code.");
        }
        return false;
    }

    public final void run()
    {
        try
        {
            statusItem.setText("Retrieving token...");
            userCode = codeField.getString();
            boolean success = false;
            // An empty code skips the request and shows the unrecognized-code message.
            if (!userCode.equals(""))
            {
                success = fetchToken();
            } else
            {
                statusItem.setText("Sorry, did not recognize user code: " + userCode + "\n\n" + "What code? If you don't have a code, point your desktop web browser to http://photos.example and click My Zurfer > Get Zurfer User Code.");
            }
            if (success)
            {
                // The singleton is cleared only when the token loads, so a later show builds a new
                // form.
                if (AppModel.getInstance().loadUserToken())
                {
                    //then trigger the Browser startup
                    instance = null;
                    ZTMBMIDlet.s_instance.startBrowser();
                } else
                {
                    statusItem.setText("Sorry did not recognize user.\n\n" + "What code? If you don't have a code, point your desktop web browser to http://photos.example and click My Zurfer > Get Zurfer User Code.");
                }
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Cleared after the try, so a failed attempt still allows another OK.
        busy = false;
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c.getCommandType() == Command.EXIT)
        {
            ZTMBMIDlet.s_instance.quit();
            return;
        }

        // A null previousDisplay also quits, since instanceof is false for null.
        if (c.getCommandType() == Command.CANCEL)
        {
            // go back to the main canvas if we came from it, otherwise quit
            if (!(previousDisplay instanceof MainCanvas))
            {
                ZTMBMIDlet.s_instance.quit();
            } else
            {
                ZTMBMIDlet.s_instance.setDisplayable(previousDisplay);
            }
            return;
        }

        // Exit and Cancel are handled above so they work during a fetch; only OK is ignored while
        // busy.
        if (busy)
        {
            return;
        }
        if (c.getCommandType() == Command.OK)
        {
            busy = true;
            // The blocking network call runs on its own thread, away from the thread that delivers
            // commands.
            new Thread(this).start();
        }
    }
}
