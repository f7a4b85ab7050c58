/*
 * Shows a read-only about form and, on Back, returns to whatever was on screen before it. The
 * first call to show() creates the single instance, and its constructor builds the form once. Each
 * later call reuses that form and pushes it to the display. The value returned by setDisplayable
 * is kept in m_previousDisplay, which the Back handler later passes back to setDisplayable.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen implements CommandListener 
{
    /**
     * Created lazily by show(), so the form and its Back command are built once and reused on
     * every later show.
     */
    private static AboutScreen s_instance;
    
    public Form   m_view = null;
    public Displayable m_previousDisplay = null;

    private AboutScreen() 
    {
        m_view = buildView();
    }
    
    public static void show() 
    {
        if (s_instance == null) 
        {
            s_instance = new AboutScreen();
        }
        // Overwritten on every call, so Back returns to the displayable that was current at the
        // most recent show().
        s_instance.m_previousDisplay = ZTMBMIDlet.s_instance.setDisplayable(s_instance.m_view);
    }
    
    private Form buildView() 
    {
        Font normalFont = ZTMBMIDlet.FONT_PLAIN;
        Font urlFont = Font.getFont(
                Font.FACE_PROPORTIONAL, 
                Font.STYLE_UNDERLINED, 
                Font.SIZE_SMALL);
        Form viewForm = new Form("About Us");
        // The application name and version come from the MIDlet attributes; a missing attribute
        // appears as the text null.
        viewForm.append(
            "Welcome to " + 
            ZTMBMIDlet.s_instance.getAppProperty("MIDlet-Name") + 
            " " + 
            ZTMBMIDlet.s_instance.getAppProperty("MIDlet-Version") + 
            "!" + 
            "\n"
            );
        StringItem text1 = new StringItem("", "\nThis is a research prototype. Be patient! Visit us at ");
        text1.setFont(normalFont);
        viewForm.append(text1);
        // The address is a separate item so that it alone gets the underlined font and hyperlink
        // appearance, between two plain text items.
        StringItem text2 = new StringItem("", "http://photos.example", StringItem.HYPERLINK);
        text2.setFont(urlFont);
        viewForm.append(text2);
        StringItem text3 = new StringItem("", " to customize your channels and for information about our Terms of Service, Privacy Policy, and Copyright/IP policy. Happy Zurfing!\n");
        text3.setFont(normalFont);
        viewForm.append(text3);
        StringItem text4 = new StringItem("", "\nCopyright © 2007 " +
            ZTMBMIDlet.s_instance.getAppProperty("MIDlet-Vendor") + 
            ". All rights reserved."
            );
        text4.setFont(normalFont);
        viewForm.append(text4);
        
        viewForm.addCommand(new Command("Back", Command.BACK, 10));
        viewForm.setCommandListener(this);  
        return viewForm;
    }
    
    public final void commandAction(Command c, Displayable d) 
    {
        switch (c.getCommandType()) 
        {
            // Only Back is handled; other command types fall through and leave this screen
            // showing.
            case Command.BACK:
                ZTMBMIDlet.s_instance.setDisplayable(m_previousDisplay);
                break;
        }
    }
    
    
}
