/*
 * Shows a message on one shared Form in place of the current screen, and puts the previous screen
 * back when hidden or when any command fires. show records the displayable it replaces. The shown
 * flag makes a second show a no-op until hide runs, and makes hide a no-op when nothing is shown.
 * The single instance is created lazily in setup and serves only as the form's command listener.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class WaitScreen implements CommandListener {

	public static WaitScreen instance;

	public static Form form;
	public static boolean shown = false;
	public static Displayable previousDisplayable;
	public static Vector commands;

	private WaitScreen() {
		commands = new Vector(3);
		form = new Form(null);
	}

	public synchronized static void show(String title, String msg) {
		if(shown)
			return;
		
		WaitScreen.setup(title, msg);
		// setDisplayable returns the displayable being replaced, which hide later restores.
		previousDisplayable = ZTMBMIDlet.s_instance.setDisplayable(form);
		shown = true;
	}

	public synchronized static void hide() {
		if(shown){
			ZTMBMIDlet.s_instance.setDisplayable(previousDisplayable);
			shown = false;
		}
	}

	private static void setup(String title, String msg) {

		if (WaitScreen.instance == null) {
			WaitScreen.instance = new WaitScreen();
		}
		
		// The form is reused: its title, items and registered commands are reset before the new
		// message is added.
		form.setTitle(title);
		form.deleteAll();
		WaitScreen.clearCommands();

		form.append(msg);
		form.setCommandListener(WaitScreen.instance);

	}

	public final void commandAction(Command c, Displayable d) {
		if (c == null)
			return;
		WaitScreen.hide();
	}

	private static void clearCommands() {
		if (form == null)
			return;
		for (Enumeration e = WaitScreen.commands.elements(); e
				.hasMoreElements();) {
			form.removeCommand((Command) e.nextElement());
		}
	}
}
