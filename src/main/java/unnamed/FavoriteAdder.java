/*
 * Adds a photo to the favorites or, when item.isWalleted() is true, to the wallet, through a
 * remote service on a background thread. startAddToFavorites keeps the photo, channel and optional
 * screen in static fields, shows a wait screen whose text depends on the same flag, and starts a
 * thread that runs requestAddToFavorites. That method reads the response to its end, marks the
 * photo favorite and calls notifyAdded; any exception shows an alert instead. The wait screen is
 * hidden after either path.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class FavoriteAdder
{
    /**
     * Only fills static fields; the object itself is not kept.
     */
    private FavoriteAdder(PhotoInfoScreen screen, Channel pageData, Photo photo)
    {
        listener = screen;
        channel = pageData;
        item = photo;
    }

    public static void addToFavorites(Channel pageData, Photo photo)
    {
        startAddToFavorites(null, pageData, photo);
    }

    public static void startAddToFavorites(PhotoInfoScreen screen, Channel pageData, Photo photo)
    {
        try
        {
            // Must come before the next line, which reads item set here.
            new FavoriteAdder(screen, pageData, photo);
            WaitScreen.show("", (item.isWalleted() ? "Adding to wallet..." : "Adding to favorites..."));
            Runnable runnable = new Runnable() {

                public final void run()
                {
                    runAddToFavorites();
                }
            };
            (new Thread(runnable)).start();
        }
        catch(Error error)
        {
            error.printStackTrace();
            DebugLog.log("addToFavs: " + error, 0);
            ZTMBMIDlet.s_instance.handleError();
            startAddToFavorites(screen, pageData, photo);
        }
        catch(Exception exception)
        {
            DebugLog.log("addToFavs: " + exception, 0);
            exception.printStackTrace();
        }
    }

    private static void requestAddToFavorites()
    {
        // The wallet flag picks the endpoint, matching the wait-screen text chosen in
        // startAddToFavorites.
        String baseUrl = (item.isWalleted()) ? "http://photos.example/services/rest/v1/addToWallet.php?" : "http://photos.example/services/rest/v1/addToFavourites.php?";
        UsageLogger.logEvent("aFav", "sFull", channel.id, item.getFlickrId());
        try{
            String _url; // string for url 
            ByteArrayOutputStream  _bOut;
            InputStream            _in;
            int                    _c;

            // The photo id is appended unencoded.
            _url = baseUrl + "&flickrid=" + item.getFlickrId();
            if (streamer == null)
                streamer = new Streamer(false, false);
            

                _in = streamer.getInputStream(_url);

            _bOut = new ByteArrayOutputStream();

            // The body is read to the end but never examined, so any request that completes
            // without an exception counts as success.
            while ((_c = _in.read()) != -1)
                _bOut.write(_c);
            _bOut.close();
                _in.close();


            // Set to true on both the favorites path and the wallet path.
            item.setFavorite(true);
            notifyAdded();

                    }
                    catch(Exception _ex)
                    {
                        _ex.printStackTrace();
                        DebugLog.log("addToFavs: " + _ex, 0);
                        ZTMBMIDlet.s_instance.errAlert("Sorry, couldn't add the photo");
                    }finally
                    {//cleanup
                        streamer.close();
        }
        WaitScreen.hide();
    }

    private static void notifyAdded()
    {
        ZTMBMIDlet.s_instance.refreshAllChannels();
        // With no listener, nothing changes on screen; unlike CommentForm.finish, no previous
        // displayable is restored.
        if(listener != null)
            listener.show(true);
    }

    /**
     * The entry point run by the worker thread started in startAddToFavorites.
     */
    public static void runAddToFavorites()
    {
        requestAddToFavorites();
    }

    public static PhotoInfoScreen listener;
    public static Channel channel;
    public static Photo item;
    public static Streamer streamer;
}
