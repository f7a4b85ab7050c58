/*
 * Runs the photo-channel browser as a MIDlet and holds the user and session settings as static
 * fields. The constructor starts a thread that checks for cache storage, loads the user token, and
 * then either shows user setup or calls startBrowser. startBrowser shows a startup form while it
 * fetches the channel index, then builds the first AppState and switches to the main canvas.
 * Navigation pushes AppState objects onto stateStack and pops them back through showState, and
 * popping an empty stack quits. handleError counts errors within a time window and either frees
 * cached data or restarts the browser.
 */
package com.yahoo.zonetag.browser;

import com.yahoo.zonetag.browser.data.ChannelIndex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ChannelListPanel;
import unnamed.PhotoPanel;
import unnamed.DebugLog;
import unnamed.HeaderPanel;
import unnamed.JobRunner;
import unnamed.MainCanvas;
import unnamed.SkinMenuBar;
import unnamed.Streamer;
import unnamed.UsageLogger;
import unnamed.AppModel;
import unnamed.Utils;
import unnamed.UserSetup;

public class ZTMBMIDlet extends MIDlet {

    public static ZTMBMIDlet s_instance;   // running MIDlet instance

    /**
     * Passed to the usage logger when the browser starts; nothing in this class assigns them.
     */
    public static int DISP_HEIGHT, DISP_WIDTH;
    public static final String CH_MYPHOTOS = "My Photos", CH_WALLETS = "Photo Wallet",
            CH_FAVS = "Favourites", CH_RECENTS = "Recent Comments",
            RS_USERTOKEN = "zurfer.usertoken", RS_USERLOG = "zurfer.userlog",
            RS_USERLOC = "zurfer.userloc", SC_PREFIX = "> ";

    public static int PHOTO_QUALITY = -1;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static long MIN_DSKMEM_BYTES = 5 * 1024 * 1024;

    public static String USERCITY, USERSTATE, USERCOUNTRY,
            USERZIP, USERDEFAULT, USERNAME, MSG_WELCOME;

    public static final Font FONT_PLAIN = Font.getFont(Font.FACE_PROPORTIONAL,
    Font.STYLE_PLAIN, Font.SIZE_SMALL), FONT_BOLD = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * RUNNING is cleared only by shutdown and checked by completeReload and destroyApp; CACHING
     * only flips through toggleCaching.
     */
    public static boolean RUNNING = true,
            CACHING = false;

    /**
     * Start of the current error window used by handleError; it starts at class load and moves
     * only when a window expires.
     */
    public static long LAST_ERROR_TIME = System.currentTimeMillis();

    /**
     * Errors more than this many milliseconds after LAST_ERROR_TIME begin a new window with the
     * count reset.
     */
    public int errorWindowMs = 6000;

    // errors within the window after which the browser is restarted
    public int maxErrors = 2;

    /**
     * Null means no location; setLocation turns blank input into null.
     */
    public static String LOCATION = null;

    private static int errorCount = 0;
    /**
     * True only after startBrowser has fetched the channel index; setDisplayable and
     * completeReload depend on it.
     */
    public boolean loaded;

    /**
     * Non-null while startup runs, so errAlert and quit write to this form instead of showing an
     * Alert.
     */
    private static Form startupForm = null;

    /**
     * Created by resetSession, which must run before pushState, popState or uncache touch it.
     */
    public Vector stateStack;

    /**
     * Both panels are made lazily by showState and dropped by uncache, so the next showState
     * builds fresh ones.
     */
    public ChannelListPanel channelCanvas;
    public PhotoPanel photoCanvas;

    /**
     * Reported to the usage logger when the app ends.
     */
    public static String s_lastAction = "bNone";


    public ZTMBMIDlet() {
        try {
            loaded = false;

            startApp();

            // Set before the thread starts, because the thread reaches the MIDlet through
            // s_instance.
            s_instance = this;

            // the display is made here, before the startup thread shows anything on it
            Display.getDisplay(this);

            // Setup and loading run on this thread, so the constructor returns while the network
            // and storage work goes on.
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        // Without cache storage the app shows an error and quits.
                        if (Streamer.isCacheAvailable()) {
                            AppModel.init(ZTMBMIDlet.s_instance);

                            // load the user token; without one, show user setup
                            if (!AppModel.getInstance().loadUserToken()) {
                                UserSetup.show();
                            }
                            else {
                                ZTMBMIDlet.this.startBrowser();
                            }
                        }
                        else {
                            ZTMBMIDlet.s_instance.errAlert("Please insert a memory card (E drive)");
                            DebugLog.log("quitting...Streamer ensureDrive() returned false", 0);
                            ZTMBMIDlet.s_instance.quit();
                        }
                    }
                    catch (Exception e) {
                        DebugLog.log("ZTMBMIDlet browser main: " + e, 0);
                        e.printStackTrace();
                        ZTMBMIDlet.this.errAlert("Unable to continue browser: " + e);
                        ZTMBMIDlet.this.quit();
                    }
                    catch (Error e) {
                        DebugLog.log("ZTMBMIDlet browser main: " + e, 0);
                        e.printStackTrace();
                        ZTMBMIDlet.this.handleError();
                        ZTMBMIDlet.this.startBrowser();
                    }
                }
            }).start();
        }
        catch (Exception e) {
            DebugLog.log("ZTMBMIDlet constructor: " + e, 0);
            e.printStackTrace();
        }
    }


    public void startApp() {
        // intentionally empty
    }


    /**
     * Resets app for a new user session
     */
    public final void resetSession() {

        // Replaces any earlier stack with an empty one (initial capacity 3, growing by one) and
        // starts the error count again.
        stateStack = new Vector(3, 1);
        errorCount = 0;

        USERCITY = null;
        USERSTATE = null;
        USERZIP = null;
        USERNAME = null;
        USERCOUNTRY = null;
    }


    public void startBrowser() {

        loaded = false;

        // The form is shown first so that each loading step appended below is visible to the user.
        startupForm = new Form("");
        startupForm.append("Welcome to Zurfer!\n");
        setDisplayable(startupForm);

        StringItem warnitem = new StringItem("", "\nDo not use while crossing the street. Also, make sure to look both ways.\n");
        warnitem.setFont(ZTMBMIDlet.FONT_PLAIN);
        startupForm.append(warnitem);
        startupForm.append("\n  Zurf's up\n");

        ChannelIndex index = null;

        // The session must be reset before anything pushes states or reads user fields.
        resetSession();

        MainCanvas.createInstance();

        UsageLogger.startApp(AppModel.getInstance().userToken, DISP_WIDTH, DISP_HEIGHT);

        MainCanvas.instance.showBusy();
        // Rendering stays locked while the channel list is built, so the canvas does not draw
        // half-set-up content.
        MainCanvas.instance.lockRender();

        startupForm.append("  Loading Your Channels\n");

        // A null index means the fetch failed, and the failure branch further down handles it.
        if ((index = AppModel.getInstance().fetchChannelIndex()) != null) {
            startupForm.append("  Loading complete\n");

            // The first screen is the channel list with no channel view, focus 0 and scroll 0.
            AppState appstate = new AppState(ChannelListPanel.class, index, null, 0, 0);

            this.resetCanvas(appstate);

            startupForm.append("  Starting Zurfer\n");
        }

        // Unlocked on both success and failure so the canvas is never left locked.
        MainCanvas.instance.unlockRender();

        MainCanvas.instance.hideDialog();

        // On failure loaded stays false and the startup form stays set, so later errors still go
        // to the form.
        if (index == null) {
            UserSetup.showMessage("Could not connect. Please check your network connection, or else try entering a new user code.");
            return;
        }
        else {
            loaded = true;

            // Clearing the form sends later errAlert calls to a real Alert.
            startupForm = null;

            displayCanvas();
        }
    }


    /**
     * Gives the canvas new menu and title bars and clears cached panel dimensions before any state
     * is shown.
     */
    public void resetCanvas(AppState state) {
        MainCanvas.instance.setCommandBar(new SkinMenuBar());

        MainCanvas.instance.setTitleBar(new HeaderPanel());

        refreshDimensions();
        if (state != null) {
            showState(state);
        }
    }


    public static void refreshDimensions() {
        ChannelListPanel.resetCache();
        PhotoPanel.resetCache();
    }

    public final void showState(AppState state) {
        // Any other screen class is ignored. Each branch locks rendering while it swaps the
        // content and reuses the existing panel when there is one.
        if (state.screenClass == PhotoPanel.class) {

            MainCanvas.instance.lockRender();

            if (photoCanvas == null) {
                photoCanvas = new PhotoPanel();
            }

            photoCanvas.setState(state);
            MainCanvas.instance.setContent(photoCanvas);
            MainCanvas.instance.render();

            MainCanvas.instance.unlockRender();
        }
        else if (state.screenClass == ChannelListPanel.class) {

            MainCanvas.instance.lockRender();

            if (channelCanvas == null) {
                channelCanvas = new ChannelListPanel();
            }

            channelCanvas.setState(state);
            MainCanvas.instance.setContent(channelCanvas);
            MainCanvas.instance.render();

            MainCanvas.instance.unlockRender();
        }
    }


    public static void displayCanvas() {
        s_instance.setDisplayable(MainCanvas.instance);
    }


    /**
     * Switching away from the canvas after load sets ignoreNextHide, while showing the canvas
     * clears it. Returns the displayable that was current before the switch.
     */
    public Displayable setDisplayable(Displayable d) {
        if (!(d instanceof MainCanvas) && isLoaded()) {
            MainCanvas.ignoreNextHide = true;
        }
        if (d instanceof MainCanvas) {
            MainCanvas.ignoreNextHide = false;
        }
        Displayable c = getDisplayable();
        Display.getDisplay(this).setCurrent(d);
        return c;
    }


    public Displayable getDisplayable() {
        return Display.getDisplay(this).getCurrent();
    }


    public final void pushState(AppState state) {
        stateStack.addElement(state);
    }


    public final boolean isStackEmpty() {
        if (stateStack.size() == 0) {
            return true;
        }
        else {
            return false;
        }
    }


    public void goBack() {
        popState( -1);
    }


    /**
     * A newScrollPos of -1 keeps the saved scroll, so goBack restores the old position, while
     * popState(40) shows the state scrolled to 40. Popping an empty stack quits the app.
     */
    public final void popState(int newScrollPos) {
        if (stateStack.size() > 0) {
            MainCanvas.instance.showBusy();

            MainCanvas.instance.lockRender();

            AppState newstate = (AppState)stateStack.lastElement();
            stateStack.removeElementAt(stateStack.size() - 1);

            newstate.scrollPosition = newScrollPos != -1 ? newScrollPos : newstate.scrollPosition;
            showState(newstate);
            MainCanvas.instance.unlockRender();
            MainCanvas.instance.hideDialog();
        }
        else {
            DebugLog.log("quitting...ZTMBMIDlet.goBack, appstatestack is empty", 0, DebugLog.CAT_STATE);
            quit();
        }
    }


    public void refreshMainHeader(ChannelIndex index, boolean islocation, boolean istime, boolean ismsg) {
        // Writes into index.values in place; a non-null array must hold at least three lines.
        String[] headerlines = index.values;

        if (index.values == null) {
            headerlines = new String[3];
        }

        if (islocation) {
            String ustring = USERNAME != null ? "Welcome, " + USERNAME + "!" : "Welcome!";
            headerlines[0] = ustring;
        }

        if (istime) {
            String tstring = Utils.formatDate(System.currentTimeMillis(), false);
            // With no city known, only the fixed word and the date remain.
            headerlines[1] = (USERCITY != null ? "Zurfing in " + USERCITY : "Zurfing") + " on " + tstring;
        }

        if (ismsg) {
            headerlines[2] = MSG_WELCOME;
        }

        index.values = headerlines;
    }


    /**
     * Drops all cached data and stacked state resources, then makes the current content load
     * again.
     */
    public void refreshAllChannels() {
        uncache();

        MainCanvas.instance.content.reload();
    }


    /**
     * Example in one window: the first error (count 0) runs completeReload, the second and third
     * only raise the count to 2 and 3, and the fourth (3 > 2) restarts the browser, after which
     * the count ends at 1.
     */
    public void handleError() {

        long now = System.currentTimeMillis(),
                delta = now - LAST_ERROR_TIME;

        if (delta > errorWindowMs) {
            errorCount = 0;
            LAST_ERROR_TIME = now;
        }

        if (errorCount > maxErrors) {
            MainCanvas.instance.showDialog("In a blaze of glory...");

            MainCanvas.instance.lockRender();

            // startBrowser calls resetSession, which also sets errorCount to 0 and replaces the
            // state stack.
            s_instance.startBrowser();

            errorCount = 0;

            MainCanvas.instance.unlockRender();

            MainCanvas.instance.hideDialog();
        }
        else if (errorCount == 0) {
            completeReload();
        }

        ++errorCount;

        // reset the render lock
        MainCanvas.instance.resetRenderLock();
    }


    /**
     * Does nothing before load or after shutdown. Synchronized so that pauseApp and handleError
     * cannot run two reloads at once.
     */
    public synchronized void completeReload() {
        // frees cached data to recover memory

        if (!isLoaded() || !isAppRunning()) {
            return;
        }

        MainCanvas.instance.showDialog("Making space.");

        MainCanvas.instance.lockRender();

        // Free and total heap are logged before and after, so the log shows how much the unload
        // recovered.
        DebugLog.log("ZTMBMIDlet.completeReload: memory usage=" +Runtime.getRuntime().freeMemory()
        +"/"+Runtime.getRuntime().totalMemory(), 0);
        uncache();

        // Collection is requested only after uncache has dropped the references.
        System.gc();

        DebugLog.log("ZTMBMIDlet.completeReload: after unload=" +Runtime.getRuntime().freeMemory()
        +"/"+Runtime.getRuntime().totalMemory(), 0);

        MainCanvas.instance.render();
        MainCanvas.instance.unlockRender();
        MainCanvas.instance.hideDialog();
    }


    /**
     * Stacked states stay on the stack after release, so going back later must be able to refill
     * them.
     */
    public void uncache() {
        s_lastAction = "bNone";
        AppModel.getInstance().clear();

        // let each stored state release its resources
        Enumeration states = stateStack.elements();
        while (states.hasMoreElements()) {
            ((AppState)states.nextElement()).release();
        }

        channelCanvas = null;
        photoCanvas = null;
    }


    /**
     * quit() is called both on 'command key' user exits and for internal app
     * exits and page request failures.
     *
     * Logs usage, shuts down and notifies the platform that the MIDlet has been destroyed
     */
    public void quit() {
        // Usage is logged before shutdown stops the job runner and closes the streams and the
        // debug log, and notifyDestroyed comes last.
        DebugLog.log("ZTMBMIDlet.quit", 11, DebugLog.level1);

        if (startupForm != null) {
            startupForm.append("\n\nExiting...\n\n");
        }

        UsageLogger.endApp(s_lastAction);

        shutdown();

        notifyDestroyed();
    }


    public void shutdown() {
        // If the canvas was never created, nothing is shut down and RUNNING stays true.
        if (MainCanvas.instance == null) return;

        DebugLog.log("Shutdown initiated...", 1);

        MainCanvas.instance.showDialog("Exiting...");

        RUNNING = false;

        // A failure here is logged, and the debug log is still closed and the dialog hidden.
        try {
            JobRunner.shutdown();
            Streamer.closeAll();
        }
        catch (Exception e) {
            DebugLog.log("Shutdown error! " + e.toString(), 1);
            e.printStackTrace();
        }

        DebugLog.log("Shutdown complete.", 1);

        DebugLog.close();

        MainCanvas.instance.hideDialog();
    }


    /**
     * Under MIDP, throwing MIDletStateChangeException when arg0 is false asks the platform to keep
     * the MIDlet alive; here the request is first counted as an error.
     */
    public void destroyApp(boolean arg0) throws javax.microedition.midlet.MIDletStateChangeException {
        DebugLog.log("destroyApp, arg0=" + arg0, 0, DebugLog.CAT_STATE);
        if (arg0 && isAppRunning()) {
            // the platform ends the MIDlet: log the end and shut down as quit() does
            UsageLogger.endApp(s_lastAction);
            shutdown();
            return;
        }
        handleError();
        throw new MIDletStateChangeException();
    }


    public void pauseApp() {
        // Pausing frees cached data, which the next render or reload has to rebuild.
        completeReload();
    }


    public void errAlert(String alert, Image img) {
        if (startupForm != null) {
            startupForm.append("   Error! " + alert + "\n");
        }
        else {
            Display.getDisplay(this).setCurrent(new Alert("Error!", alert, img, AlertType.ERROR));
        }

        try {
            // The 1.5-second pause keeps the message visible before the caller goes on, for
            // example to quit, and an interrupt only cuts it short.
            Thread.sleep(1500);
        }
        catch (Exception e) {
        }
    }


    public void errAlert(String alert) {
        errAlert(alert, null);
    }


    /**
     * Resource path is "/name" when path is null or empty, else "/path/name", so image("icons",
     * "a.png") loads "/icons/a.png". Returns null if loading fails.
     */
    public static Image image(String path, String name) {
        Image image = null;
        try {

            if ((path == null) || path.equals("")) {
                image = Image.createImage("/" + name);
            }
            else {
                image = Image.createImage("/" + path + "/" + name);
            }
        }
        catch (IOException ioe) {
            DebugLog.log("Couldn't load image /" + path + "/" + name, 0);
        }
        return image;
    }


    public static Image image(String name) {
        return image(null, name);
    }


    public static boolean isAppRunning() {
        return RUNNING;
    }


    public static void toggleCaching() {
        CACHING = !CACHING;
    }


    public static void setLocation(String loc) {
        // "  " and "" both become null, so getLocationURL then returns "".
        if (loc == null || loc.trim().equals("")) loc = null;
        LOCATION = loc;
    }


    public static String getLocationURL() {
        if (LOCATION == null) return "";

        return "&location=" + LOCATION;
    }


    public boolean isLoaded() {
        return loaded;
    }


    public static void setWelcomeMsg(String msg) {
        MSG_WELCOME = msg;
    }

    public static void setUserName(String userName) {
        USERNAME = userName;
    }


    public static void setUserCity(String city) {
        USERCITY = city;
        // The city becomes the default location only while no explicit LOCATION is set.
        if (LOCATION == null) USERDEFAULT = city;
    }


    public static void setUserState(String state) {
        USERSTATE = state;
    }


    public static void setUserZip(String zip) {
        USERZIP = zip;
    }


    public static void setUserCountry(String country) {
        USERCOUNTRY = country;
    }


    public static void setLastAction(String s) {
        s_lastAction = s;
    }


}
