package unnamed;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** About Us names the MIDlet, its version and vendor from its own attributes. */
public class AboutTest extends RunningApp {

    @Test
    public void aboutShowsTheMidletsAttributes() throws Exception {
        startAs("1234");
        // Option 6 opens the About Us form.
        option('6');
        Form about = await("About Us", () -> current() instanceof Form ? (Form) current() : null);
        assertContains("Welcome to Zurfer 1.0.0!", text(about));
        assertContains("Copyright © 2007 Yahoo! Research Berkeley. All rights reserved.", text(about));
        // Back must return to the main canvas, not to some other screen.
        command(about, "Back");
        await("the browser again", () -> current() == MainCanvas.instance);
    }
}
