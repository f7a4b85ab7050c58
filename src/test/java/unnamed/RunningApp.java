package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.PhotoService;

/**
 * Starts Zurfer the way the host does, in this JVM (each test class gets its own): MicroEmulator's
 * Headless runs ZTMBMIDlet from the system class loader, with the photo service's stand-in as its
 * HTTP proxy and a temporary home (RMS, memory card). Helpers act as the user's keys and commands.
 */
public abstract class RunningApp {

    /** key codes of MicroEmulator's default device */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

    protected static PhotoService service;
    protected static Path home;

    /** Starts the stand-in and Zurfer; with a card, file:///E:/ is a folder under the home. */
    protected static void start(boolean card) throws Exception {
        // Each start gets a fresh temporary home, so no RMS record or card file is seen from an
        // earlier start.
        home = Files.createTempDirectory("zurfer");
        if (card) Files.createDirectories(card());
        // Must be set before Headless starts: the emulator keeps its files under user.home, as
        // card() shows with .microemulator.
        System.setProperty("user.home", home.toString());
        service = new PhotoService(Paths.get("stubs/photos.txt"), home.resolve("usage-logs"));
        // Every HTTP request of the MIDlet goes through the service as its proxy, so any host in a
        // URL, such as channels.example or photos.example, reaches it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the service take a free port; start returns the port it bound.
        System.setProperty("http.proxyPort", String.valueOf(service.start(0)));
        // With --usesystemclassloader the MIDlet's classes are the ones this test loads, so
        // statics such as ZTMBMIDlet.s_instance and UserSetup.instance can be read and set from
        // here.
        Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "src/main/jad/zurfer.jad", "com.yahoo.zonetag.browser.ZTMBMIDlet" });
        // Headless can return before a screen is set, and callers rely on current() being
        // non-null.
        await("the first screen", () -> current() != null);
    }

    /** The memory card's folder, file:///E:/ */
    protected static Path card() {
        return home.resolve(".microemulator/filesystem/E:");
    }

    /** Starts Zurfer and enters a seeded user code: the channel list of that user is shown. */
    protected static ChannelListPanel startAs(String code) throws Exception {
        start(false);
        return login(code);
    }

    protected static ChannelListPanel login(String code) {
        // Both checks are needed: the instance can exist before its form is the current screen.
        Form setup = await("User Setup", () -> UserSetup.instance != null && current() == UserSetup.instance.form
                ? UserSetup.instance.form : null);
        UserSetup.instance.codeField.setString(code);
        command(setup, "OK");
        return awaitChannels();
    }

    /** Waits until the channel list is shown with every pane's strip loaded. */
    protected static ChannelListPanel awaitChannels() {
        return await("the channel list", () -> {
            // A strip counts as loaded once it has a model and, if the model is not empty, one
            // item for each index from firstIndex to lastIndex. An empty model needs no items.
            if (current() != MainCanvas.instance || !(MainCanvas.instance.content instanceof ChannelListPanel)) return null;
            ChannelListPanel panel = (ChannelListPanel) MainCanvas.instance.content;
            Vector panes = panel.channelList.children;
            // Any XmlJob that is queued or running rebuilds a strip's items when it ends, so a
            // strip that looks complete now could still be replaced.
            if (panes == null || panes.isEmpty() || channelLoading()) return null;
            for (Object pane : panes) {
                Menu strip = ((AccordionPane) pane).channelStrip;
                if (!strip.hasDataModel() || strip.dataModel.size() > 0 && (strip.hasNoChildren()
                        || strip.children.size() != strip.lastIndex - strip.firstIndex + 1)) return null;
            }
            return panel;
        });
    }

    /** Whether a channel's XmlJob is queued or running: when it ends, it builds the strip's items again. */
    private static boolean channelLoading() {
        try {
            // uiQueue is static, read with get(null); currentJob belongs to each runner. Neither
            // is accessible from here, hence the reflection.
            Field queue = JobRunner.class.getDeclaredField("uiQueue");
            Field job = JobRunner.class.getDeclaredField("currentJob");
            queue.setAccessible(true);
            job.setAccessible(true);
            if (!((Vector) queue.get(null)).isEmpty()) return true;
            // toArray gives a copy, so runners may change while it is read.
            for (Object runner : JobRunner.runners.toArray()) {
                if (job.get(runner) instanceof XmlJob) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The pane of the selected channel. */
    protected static AccordionPane selectedPane() {
        return (AccordionPane) ((ChannelListPanel) MainCanvas.instance.content).channelList.getSelectedItem();
    }

    /** Moves up the channel list to the top, then down to the channel of that title. */
    protected static AccordionPane selectChannel(String title) {
        PhotoGrid list = ((ChannelListPanel) MainCanvas.instance.content).channelList;
        while (list.getSelectedAbsoluteIndex() > 0) key(UP);
        // At most 10 DOWN presses. A title further down, or one that is absent, fails in the await
        // below after 20 seconds.
        for (int i = 0; i < 10 && !title.equals(selectedPane().title); i++) key(DOWN);
        AccordionPane pane = await(title, () -> title.equals(selectedPane().title) && selectedPane().channelStrip.hasDataModel()
                ? selectedPane() : null);
        return pane;
    }

    /** "#" on the channel list: the full screen view of the selected photo. */
    protected static PhotoPanel fullScreen() {
        key('#');
        return await("the full screen view", () -> MainCanvas.instance.content instanceof PhotoPanel
                ? (PhotoPanel) MainCanvas.instance.content : null);
    }

    /** The details of the selected photo of that channel, opened from its full screen view. */
    protected static Form detailsIn(String channel) {
        selectChannel(channel);
        fullScreen();
        return details();
    }

    /** FIRE in the full screen view: the photo's details, once fetched. */
    protected static Form details() {
        key(FIRE);
        // The form can be current before its details arrive; "Comments\n[" marks the fetched ones.
        return await("the photo details", () -> current() instanceof Form && text(current()).contains("Comments\n[")
                ? (Form) current() : null);
    }

    /** Opens the Options popup with the left soft key and picks the entry of that digit. */
    protected static void option(char digit) {
        key(LEFT_SOFT);
        key(digit);
    }

    protected static Displayable current() {
        ZTMBMIDlet midlet = ZTMBMIDlet.s_instance;
        // Null once the host has dropped the MIDlet's context, so waits made after the MIDlet ends
        // never read its display.
        return midlet == null || destroyed() ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Whether the host has been told that the MIDlet is destroyed. */
    protected static boolean destroyed() {
        return MIDletBridge.getMIDletContext(ZTMBMIDlet.s_instance) == null;
    }

    /** Presses a key as the host's keypad does, handled on its event thread; digits and # as their characters. */
    protected static void key(int code) {
        // The key goes in through the host's display access. The empty serial call below then
        // waits until it has been handled.
        MIDletBridge.getMIDletAccess(ZTMBMIDlet.s_instance).getDisplayAccess().keyPressed(code);
        onEventThread(() -> { });
    }

    /** Runs on the host's event thread after the events queued before it, and waits for it (or the MIDlet's end). */
    protected static void onEventThread(Runnable action) {
        AtomicBoolean done = new AtomicBoolean();
        // callSerially runs after the events already queued, which is what lets key() wait for its
        // own key.
        Display.getDisplay(ZTMBMIDlet.s_instance).callSerially(() -> {
            action.run();
            done.set(true);
        });
        // destroyed() also ends the wait, because after the MIDlet ends the serial call may never
        // run.
        await("the event thread", () -> done.get() || destroyed());
    }

    /** Runs a form's command handler on a thread of its own, as the host's window does, until it returns or the MIDlet ends. */
    protected static void act(Runnable handler) {
        Thread thread = new Thread(handler);
        thread.start();
        // A handler that ends the MIDlet counts as done once the MIDlet is destroyed, whether or
        // not its thread returns.
        await("the handler", () -> !thread.isAlive() || destroyed());
    }

    /** Chooses a command of the screen on the main canvas, as its soft key or Options entry does. */
    protected static void canvasCommand(Command command) {
        onEventThread(() -> MainCanvas.instance.content.commandAction(command, MainCanvas.instance));
    }

    /** Chooses the command of that label on a form, as its soft key or menu would. */
    protected static void command(Displayable d, String label) {
        try {
            // getCommands and getCommandListener are declared on the emulator's Displayable but
            // are not accessible from here, so they are reached by reflection.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            for (Object c : (Vector) commands.invoke(d)) {
                // Labels are compared exactly, and the first command with an equal label wins.
                if (((Command) c).getLabel().equals(label)) {
                    CommandListener l = (CommandListener) listener.invoke(d);
                    act(() -> l.commandAction((Command) c, d));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached only when no command has the label.
        fail("no command " + label + " on " + text(d));
    }

    /** The text of a form: labels and texts of its items. */
    protected static String text(Displayable d) {
        StringBuilder s = new StringBuilder();
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item.getLabel() != null) s.append(item.getLabel());
                // Labels and texts are joined with no separator. Items other than StringItem add
                // only their label.
                if (item instanceof StringItem) s.append(((StringItem) item).getText());
            }
        }
        return s.toString();
    }

    /** Requests the stand-in has served whose URI contains the text. */
    protected static long requests(String part) {
        // Locks on the service, as the tests do whenever they read its lists.
        synchronized (service) {
            return service.requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    /** Polls for up to 20 seconds until the supplier gives true or a value. */
    protected static <T> T await(String what, Supplier<T> state) {
        // Waits at most 20000 ms, checking every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = state.get();
            // Boolean.FALSE counts as "not yet", so a supplier may give either a condition or a
            // value. Boolean.TRUE is returned as the value.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Before failing, prints every thread's stack to show where the app was stuck.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            System.out.println("thread " + thread.getName() + " " + thread.getState());
            for (StackTraceElement frame : stack) System.out.println("    at " + frame);
        });
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static void assertContains(String expected, String actual) {
        assertTrue("expected \"" + expected + "\" in: " + actual, actual != null && actual.contains(expected));
    }
}
