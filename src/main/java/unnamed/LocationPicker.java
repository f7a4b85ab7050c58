/*
 * Shows a single shared form where the user either keeps the automatic location or types a new
 * one, then starts the browser. `show` builds the form once and only refreshes its choices on
 * later calls, remembering the screen it replaced so Cancel can return to it. On OK, a typed
 * location is saved to the record store and applied, or the automatic one is applied as null, and
 * `startBrowser` runs on a new thread. The `busy` flag ignores further commands, apart from EXIT,
 * until that thread finishes. The form keeps a fixed item order (choices, location field or blank
 * spacer, help text), and the show and hide helpers rely on it.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LocationPicker implements CommandListener, ItemStateListener, Runnable {
	public boolean busy = false;
    public Form form;
    
	public TextField locationField;
	public StringItem helpText;
    
	public static String autoLocation = "Default";
	public static final Spacer blankItem = new Spacer(0,0);
    public ChoiceGroup choices;
    public Displayable previousScreen;

	public static Font helpFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);	

    private LocationPicker(){
    	form = new Form("Set Your Location");
    	
    	choices	=	new ChoiceGroup("", ChoiceGroup.EXCLUSIVE );
    	
		// The saved location, if any, pre-fills the field; with no record the field starts empty.
		byte[] locBuf = RecordHelper.readRecord(ZTMBMIDlet.RS_USERLOC, false);
		String location = "";
    	if (locBuf != null){
    		location = new String(locBuf);
    	}
    	locationField = new TextField("Enter New location: ", location, 30, TextField.ANY);

    	helpText = new StringItem("","", Item.PLAIN);
    	helpText.setFont(helpFont);
    	
    	form.append(choices);
    	form.append(locationField );
    	form.append(helpText);
    	
    	form.setCommandListener(this);
    	form.setItemStateListener(this);
    	
    	form.addCommand(new Command("OK", Command.OK, 0));
    	form.addCommand(new Command("Cancel", Command.CANCEL, 5));
    	
    	// Ends by selecting "New Location" and running the item listener, so a fresh form opens
    	// with the field shown and the help text set.
    	populateChoices();
    }

    public static LocationPicker instance = null;
	public static void show() {
		if( instance == null){
			instance = new LocationPicker();
		}
		else{
			instance.populateChoices();
		}
		// Cleared here as well as in `run`, so reopening the form after an unfinished start
		// accepts commands again.
		instance.busy = false;
		// `setDisplayable` returns the screen being replaced; Cancel switches back to it.
		instance.previousScreen = ZTMBMIDlet.s_instance.setDisplayable(instance.form);
	}    
	    
	/**
	 * Fills the choices list with the automatic location, if any, and a new location entry.
	 */
    private void populateChoices(){
		choices.deleteAll();		
		// Recomputed on every refresh; the " (auto)" suffix is added to the stored string itself,
		// so `commandAction` and `itemStateChanged` can match the choice label by equality.
		autoLocation = ZTMBMIDlet.USERDEFAULT;
		if (autoLocation != null){
			autoLocation += " (auto)";	
		    choices.append(autoLocation, null);
		}
		choices.append("New Location", null);
		selectLastChoice();		
    }
    
    public final void commandAction(Command c, Displayable disp) {
		// EXIT is checked before `busy`, so quitting works even while the browser is starting.
		if (c.getCommandType() == Command.EXIT){
			ZTMBMIDlet.s_instance.quit();
		} else if (busy) {			
			return;
		} else if (c.getCommandType() == Command.CANCEL){
			ZTMBMIDlet.s_instance.setDisplayable(previousScreen);
		} else if (c.getCommandType() == Command.OK) {
			// Set before the thread starts and cleared in `run` once `startBrowser` returns, so a
			// second OK cannot start a second browser.
			busy = true;
			
			int idx = choices.getSelectedIndex();
			String label = choices.getString(idx);
			String loc = null;
			if(label.equals("New Location")){
				loc = locationField.getString();
				RecordHelper.writeRecord(ZTMBMIDlet.RS_USERLOC, loc.getBytes());
				ZTMBMIDlet.setLocation(loc);
			}
			else{
				if( label.equals(autoLocation)){
					// Choosing the automatic entry clears the manual location by passing null.
					loc = null;					
					ZTMBMIDlet.setLocation(loc);
				}				
			}
			(new Thread(this)).start();
		}		
	}
    
	public final void run(){
		ZTMBMIDlet.s_instance.startBrowser();
		busy = false;		
	}

	public final void itemStateChanged(Item item) {
		int idx;
		String label;
		
		if(item instanceof ChoiceGroup) {
			ChoiceGroup group = (ChoiceGroup)item;
			idx = group.getSelectedIndex();
			label = group.getString(idx);
			if(label.equals("New Location")){				
				showLocationField();
				helpText.setText("Zurfer doesn't know where you are? Enter your current location for photos around you, or " +
						"run ZoneTag to update your location automatically." +
						"\n\nExample: 94704 or Chicago or Cleveland, Ohio");																
			}
			else if (label.equals(autoLocation)){
				helpText.setText("");																
				hideLocationField();
			}
		}
	}
	
	private void hideLocationField(){
		// With items ordered choices, field, help text, `size() - 2` is the middle slot, for
		// example 3 - 2 = 1.
		int locationIdx = form.size() - 2;
		if (form.get(locationIdx) == blankItem){
			// already hidden
		}
		else {
			// The shared zero-size spacer takes the field's slot, so the item count stays at three
			// and the index stays valid.
			form.set(locationIdx, blankItem);			
		}
	}
	private void showLocationField(){
		int locationIdx = form.size() - 2;
		if (form.get(locationIdx) == locationField){
		}
		else {
			form.set(locationIdx, locationField);			
		}
		// Moves focus to the text field so the user can type at once.
		Display.getDisplay(ZTMBMIDlet.s_instance).setCurrentItem(locationField);
	}	
	
	private void selectLastChoice(){					
		// The last choice is always "New Location", because `populateChoices` appends it last.
		choices.setSelectedIndex(choices.size() - 1, true);
		// Setting the selection from code does not notify the item listener in MIDP, so it is
		// called directly to update the field and the help text.
		itemStateChanged(choices);
	}
}
