/*
 * A singleton LCDUI search form with a query field and an exclusive sort choice. show() retitles
 * it for the given channel, stores the listener and channel, and puts the form on screen. On Find
 * it passes the query text, the channel and a lowercase sort key to the listener's search(). Both
 * Find and Cancel then return to the main canvas. The field and choice are static, so what the
 * user entered persists between searches.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;

/**
 * SearchForm is a form that allows users to search for items related
 * to a channel.
 */
public final class SearchForm implements CommandListener, ItemStateListener
{
	public ChannelListPanel searchListener;
	public Channel category;

	private Form form;

	/**
	 * These labels must match the strings toSortKey() compares, or the sort key passed to search()
	 * becomes null.
	 */
	private static final String[] SORT_OPTIONS = { "Relevant", "Recent", "Interesting" };

	private static TextField queryField;
	private static ChoiceGroup sortChoice;

	private static SearchForm instance;

	private SearchForm()
	{
		form = buildForm();
	}

	public static void show(ChannelListPanel searchListener, Channel category)
	{
		if (instance == null)
		{
			instance = new SearchForm();
		}

		String title = "Search ";

		if (category != null)
		{
			title += category.title;
		}

		instance.searchListener = searchListener;
		instance.category = category;
		instance.form.setTitle(title);

		ZTMBMIDlet.s_instance.setDisplayable(instance.form);
	}

	private Form buildForm()
	{
		Form f = new Form("");

		// Both items are created only once. The query starts as sunset and accepts up to 500
		// characters of any kind.
		if (queryField == null) queryField = new TextField("Show me", "sunset", 500, TextField.ANY);
		if (sortChoice == null) sortChoice = new ChoiceGroup("Sort by: ", ChoiceGroup.EXCLUSIVE, SORT_OPTIONS, null);

		f.append(new Spacer(20, 20));
		f.append(queryField);
		f.append(new Spacer(20, 20));
		f.append(sortChoice);

		Display disp = Display.getDisplay(ZTMBMIDlet.s_instance);

		disp.setCurrentItem(queryField);

		Command find = new Command("Find", Command.OK, 0);
		Command cancel = new Command("Cancel", Command.CANCEL, 10);

		f.addCommand(find);
		f.addCommand(cancel);
		f.setCommandListener(this);
		f.setItemStateListener(this);

		return f;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.OK)
		{
			String query = queryField.getString();
			// The selected label maps back to its request key; for example, Recent becomes recent.
			String sort = SearchForm.toSortKey(sortChoice.getString(sortChoice.getSelectedIndex()));
			searchListener.search(query, category, sort);
		}
		else if (c.getCommandType() == Command.CANCEL)
		{
			//cancel
		}
		else return;

		// Only the OK and CANCEL types reach this line; any other command type leaves the form
		// showing.
		ZTMBMIDlet.displayCanvas();
	}

	public final void itemStateChanged(Item item)
	{
	}

	/**
	 * Returns null for any label not listed below.
	 */
	private static String toSortKey(String choice)
	{
		String key = null;

		if (choice.equals("Relevant"))
			key = "relevent";
		else if (choice.equals("Recent"))
			key = "recent";
		else if (choice.equals("Interesting"))
			key = "interesting";

		return key;
	}
}
