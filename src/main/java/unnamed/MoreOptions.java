/*
 * Shows a single settings Form whose menu toggles usage logging, debug logging and caching, goes
 * back to the main canvas, or quits. show builds the Form lazily, refreshes the three toggle
 * labels from the current state, and then displays it. Each toggle discards the Form, so the next
 * show builds a fresh one.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class MoreOptions implements CommandListener
{

    public Form form;

    private static MoreOptions instance;
    /**
     * These static commands are shared by every Form that gets built; each label names the action,
     * so "[off]" is shown while the feature is on.
     */
    public static LabelCommand loggingCommand = new LabelCommand("Turn Logging [on]", Command.SCREEN, 0);
    public static LabelCommand debugCommand = new LabelCommand("Turn Debug [on]", Command.SCREEN, 0);
    public static LabelCommand cacheCommand = new LabelCommand("Turn Cache [on]", Command.SCREEN, 0);

    private MoreOptions()
    {
        form = buildForm();
    }

    public static void show()
    {
        if (instance == null || instance.form == null)
        {
            instance = new MoreOptions();
        }
        refreshLabels();
        ZTMBMIDlet.s_instance.setDisplayable(instance.form);
    }

    private static void refreshLabels()
    {
        loggingCommand.label = UsageLogger.isEnabled() ? "Turn Logging [off]" : "Turn Logging [on]";
        debugCommand.label = DebugLog.isActive() ? "Turn Debug [off]" : "Turn Debug [on]";
        cacheCommand.label = ZTMBMIDlet.CACHING ? "Turn Cache [off]" : "Turn Cache [on]";
    }

    private Form buildForm()
    {
        Form f = new Form("More Options");
        f.append("Berkeley, man...\n");
        f.append("\n\nSelect an option from the menu below.");


        f.addCommand(new Command("Back", Command.BACK, 0));
        f.addCommand(loggingCommand);
        f.addCommand(debugCommand);
        f.addCommand(cacheCommand);

        f.addCommand(new Command("Exit Zurfer", Command.EXIT, 10));


        f.setCommandListener(this);
        return f;
    }

    public final void commandAction(Command c, Displayable s)
    {
        // Only the cache branch returns; the logging and debug branches fall through to the type
        // checks, which they never match because the toggles are SCREEN commands.
        if (c == loggingCommand)
        {
            UsageLogger.toggleEnabled();
            // Dropping the form makes the next show rebuild it after the toggle has taken effect.
            form = null;
            ZTMBMIDlet.displayCanvas();
        }
        if (c == debugCommand)
        {
            DebugLog.toggleActive();
            form = null;
            ZTMBMIDlet.displayCanvas();
        }
        if (c == cacheCommand)
        {
            ZTMBMIDlet.toggleCaching();
            form = null;
            ZTMBMIDlet.displayCanvas();
            return;
        }
        if (c.getCommandType() == Command.BACK)
        {
            ZTMBMIDlet.displayCanvas();
            return;
        }
        if (c.getCommandType() == Command.EXIT)
        {
            ZTMBMIDlet.s_instance.quit();
        }
    }
}
