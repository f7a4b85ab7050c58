/*
 * Shows a form for typing a comment on a photo and posts the comment to a remote service on a
 * background thread. showCommentForm builds the form, keeps the channel, photo and optional
 * PhotoInfoScreen in static fields, and remembers the screen it replaced. Submit shows a wait
 * screen and starts a thread that runs postComment; Cancel goes straight to finish. postComment
 * reads the whole response, hides the wait screen and calls finish, which either reports the
 * outcome to the listener or restores the previous screen. All state is static, so a second form
 * opened before the first posts overwrites the photo, channel and listener the first will use.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;

public final class CommentForm
    implements CommandListener
{

    /**
     * The context goes into static fields so that the static postComment and finish can reach it
     * from the worker thread.
     */
    private CommentForm(PhotoInfoScreen screen, Channel pageData, Photo item)
    {
        channel = pageData;
        photo = item;
        listener = screen;
    }

    /**
     * OK is the Submit command and CANCEL is the Cancel command added in createForm; any other
     * command type is ignored.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command.getCommandType() == Command.OK)
        {
            // Read on the UI thread and captured as final, so the worker posts exactly the text
            // shown on the wait screen.
            final String comment = commentField.getString();
            WaitScreen.show("Add Comment", "Adding your comment...\n\n  " + comment);
            // The network work runs on its own thread so this callback returns at once and the
            // wait screen can be painted.
            Runnable runnable = new Runnable() {

                public final void run()
                {
                    postComment(comment);
                }
            };
            (new Thread(runnable)).start();
        } else
        if(command.getCommandType() == Command.CANCEL)
            finish(false);
    }

    /**
     * With a null screen, finish later puts back the displayable that was current before the form.
     */
    public static void showCommentForm(Channel pageData, Photo item)
    {
        showCommentForm(null, pageData, item);
    }

    public static void showCommentForm(PhotoInfoScreen screen, Channel pageData, Photo item)
    {
        try
        {
            instance = new CommentForm(screen, pageData, item);
            Form form = instance.createForm();
            // setDisplayable returns the displayable it replaced, and finish hands that back when
            // there is no listener.
            previousDisplayable = ZTMBMIDlet.s_instance.setDisplayable(form);
        }
        catch(Error error)
        {
            // Errors are logged and passed to handleError, while other exceptions are only logged
            // and leave the display as it was.
            error.printStackTrace();
            DebugLog.log("displayCommentForm: " + error, 0);
            ZTMBMIDlet.s_instance.handleError();
        }
        catch(Exception exception)
        {
            DebugLog.log("displayCommentForm: " + exception, 0);
            exception.printStackTrace();
        }
    }

    private static void finish(boolean success)
    {
        if(listener != null)
            listener.show(success);
        else
            ZTMBMIDlet.s_instance.setDisplayable(previousDisplayable);
    }

    private Form createForm()
    {
        Form form = new Form("Add Comment");
        // getImage(1) may return null, and then the form holds only the spacer and the text field.
        Image image = photo.getImage(1);
        if(image != null)
            form.append(image);
        form.append(new Spacer(20, 20));
        // The field accepts up to 500 characters, and constraint 0 is TextField.ANY.
        commentField = new TextField("Add your comment", "", 500, 0);
        form.append(commentField);
        Display.getDisplay(ZTMBMIDlet.s_instance).setCurrentItem(commentField);
        // In MIDP a lower priority number ranks higher, so Submit (0) is placed ahead of Cancel
        // (10).
        Command submitCommand = new Command("Submit", Command.OK, 0);
        Command cancelCommand = new Command("Cancel", Command.CANCEL, 10);
        form.addCommand(submitCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        return form;
    }

    public static void postComment(String comment)
    {
        // The usage event is logged before the request, so it is recorded even when the post
        // fails.
        UsageLogger.logEvent("aComm", "sFull", channel.id, photo.getFlickrId());
        new Streamer();
        boolean fSuccess = false;
        try{
            ByteArrayOutputStream  _bOut;
            InputStream            _in;
            String                _url;
            byte[]                _data;
            String                _res;

            // Only the comment is percent-encoded; the photo id is appended as returned by
            // getFlickrId().
            _url = "http://photos.example/services/rest/v1/addComments.php?&comment=" + encodeParam(comment) + "&flickrid=" + photo.getFlickrId();
            // The Streamer is created on first use and kept in a static field for later posts.
            if (streamer == null)
                streamer = new Streamer(false, false);
            
            _in = streamer.getInputStream(_url);

            _bOut = new ByteArrayOutputStream();
            int _c; 
            // Reads one byte at a time until end of stream, so the whole response is buffered
            // before it is checked.
            while ((_c = _in.read()) != -1)
                _bOut.write(_c);

            _bOut.close();
            _in.close();
            _data = _bOut.toByteArray();

            // The bytes are decoded with the platform default encoding.
            _res = new String(_data);
            // Any body without the word "failed" counts as success, including an empty one;
            // channels are refreshed only in that case.
            if (_res.indexOf("failed") == -1){ // no errors
                refreshChannels();
                fSuccess = true;
            }
                    }
                    catch(Exception _ex)
                    {
                        // Any exception leaves fSuccess false, so finish reports failure after the
                        // alert.
                        _ex.printStackTrace();
                        ZTMBMIDlet.s_instance.errAlert("Sorry, couldn't add the comment");
                    }finally
                    {//cleanup
                        streamer.close();
        }
        // Reached after both the success path and the caught-exception path, so the wait screen is
        // removed before the screen changes.
        WaitScreen.hide();
        finish(fSuccess);
    }

    /**
     * Percent-encodes the UTF-8 bytes of value, keeping letters, digits and "-_.~" and writing
     * every other byte as %XX in upper-case hex. For example, "a b" becomes "a%20b", and "é"
     * (bytes C3 A9) becomes "%C3%A9".
     */
    private static String encodeParam(String value)
    {
        byte[] bytes;
        try
        {
            bytes = value.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            // If UTF-8 is not supported, the bytes fall back to the platform default encoding.
            bytes = value.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < bytes.length; i++)
        {
            // The mask turns the signed byte into 0 to 255, so c >> 4 and c & 0xf both index 0 to
            // 15 of hex. For 0xC3, 12 gives 'C' and 3 gives '3'.
            int c = bytes[i] & 0xff;
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~')
                sb.append((char)c);
            else
                sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xf));
        }
        return sb.toString();
    }

    private static void refreshChannels()
    {
        ZTMBMIDlet.s_instance.refreshAllChannels();
    }

    public static Displayable previousDisplayable;
    public static Channel channel;
    public static Photo photo;
    public static PhotoInfoScreen listener;
    public static TextField commentField;
    public static Streamer streamer;
    public static CommentForm instance;
}
