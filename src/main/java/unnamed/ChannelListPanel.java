/*
 * Shows a vertical list of channels, each row a pane holding a horizontal strip of photos, and
 * turns softkey commands, digit and direction keys into moves between application states. setState
 * loads a ChannelIndex from an AppState and restores the focused row and strip position.
 * getAppState captures the same values back, so pushState followed by showState lets goBack return
 * here. A channel's menu items open in a popup child, and onMessage routes the chosen label to a
 * sub-channel list, the full-screen view or a search form. Most UI changes sit between lockRender
 * and unlockRender, often bracketed by showBusy and hideDialog.
 */
package unnamed;

import com.yahoo.zonetag.browser.AppState;
import com.yahoo.zonetag.browser.ZTMBMIDlet;
import com.yahoo.zonetag.browser.data.ChannelIndex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as the panel's own key handler and as the listener for both its menus, so item setup and
 * popup choices both arrive in onAction and onMessage.
 */
public final class ChannelListPanel extends BaseScreen implements PaneListener, KeyHandler
{
    /**
     * Items of this grid are cast to AccordionPane everywhere, with the pane's data cast to
     * Channel; a selected item of another type would throw.
     */
    public PhotoGrid channelList;
    /**
     * Built with zero size and added as a child only while a popup is open; onShow removes it
     * again.
     */
    public SelectMenu channelOptions;
    public static Command backCommand = new Command("Back", Command.BACK, 0);
    /**
     * Open and Open This Channel both end in openSelected and differ only in the last action they
     * record.
     */
    public static Command openCommand = new Command("Open", Command.OK, 0);
    public static Command openChannelCommand = new Command("Open This Channel", Command.SCREEN, 0);
    public static Command searchCommand;
    public static Command refreshCommand;
    public static Command changeLocationCommand;
    public static Command switchUserCommand;
    public static Command aboutCommand;
    public static Command exitCommand;
    /**
     * Progress through the 7-8-9 key sequence; the state is static, so every instance shares one
     * tracker.
     */
    private static int CS_NONE = -1;
    private static int CS_7 = 7;
    private static int CS_8 = 8;
    /** Digit pressing state */
    private static int digitState = CS_NONE;

    /**
     * Builds the screen commands; their order on screen comes from updateCommands.
     */
    static
    {
        new Command("Delete Old Images", Command.SCREEN, 0);
        searchCommand = new Command("Search Flickr", Command.SCREEN, 0);
        refreshCommand = new Command("Refresh Channels", Command.SCREEN, 0);
        changeLocationCommand = new Command("Change My Location", Command.SCREEN, 0);
        switchUserCommand = new Command("Switch User", Command.SCREEN, 0);
        aboutCommand = new Command("About Us", Command.SCREEN, 0);
        exitCommand = new Command("Exit Zurfer", Command.SCREEN, 0);
    }

    public ChannelListPanel()
    {
    	super();
        this.channelList = new PhotoGrid(this);
        // The grid fills the panel, and the setBounds override keeps it in step later.
        this.channelList.setBounds(this.posX, this.posY, this.width, this.height);
        this.channelList.setItemStyle(1);
        addChild(this.channelList);

        this.channelOptions = new SelectMenu("Channel Options:", this, this);
        this.channelOptions.setBounds(this.posX, this.posY, 0, 0);
    }

    public final int getImageSize()
    {
        // Fixed at 1 for this panel.
        return 1;
    }

    public static String getExitLabel()
    {
        return exitCommand.getLabel();
    }

    /**
     * channelIndex must not be null. An empty index shows a dialog and goes back without loading
     * anything.
     */
    public final void setState(AppState state)
    {
        if(this.channelList == null)
        {
            return;
        }

        ChannelIndex index = state.channelIndex;

        if(index.size() == 0)
        {
            MainCanvas.instance.showDialog("No Photos Available");
            ZTMBMIDlet.s_instance.goBack();

            return;
        }

        DebugLog.log("ChannelListPanel.setState", 11, DebugLog.CAT_STATE);

        this.channelList.setDataModel(index);
        // focusIndex is absolute, so the grid's first index is subtracted: focusIndex 12 with
        // first index 10 selects relative item 2.
        this.channelList.selectItem(state.focusIndex - this.channelList.getFirstIndex(), false);
        AccordionPane pane = (AccordionPane)this.channelList.getSelectedItem();
        ChannelStrip strip = pane.channelStrip;
        // Same conversion for the strip: scrollPosition 5 with firstIndex 3 selects item 2.
        strip.selectItem(state.scrollPosition - strip.firstIndex, false);

        updateCommands();
    }

    private void updateCommands()
    {
        Command commands[];

        // With an empty stack there is nothing to go back to, so Back is left out and Open comes
        // first; otherwise Back leads and Open This Channel comes before Open.
        if(ZTMBMIDlet.s_instance.isStackEmpty())
        {
            commands = new Command[] {openCommand, openChannelCommand, searchCommand, refreshCommand, changeLocationCommand, switchUserCommand, aboutCommand, exitCommand};
        }
        else
        {
            commands = new Command[] {backCommand, openChannelCommand, openCommand, searchCommand, refreshCommand, changeLocationCommand, switchUserCommand, aboutCommand, exitCommand};
        }

        // Replaces the inherited command set, after which the panel requests focus for itself.
        this.commands = commands;

        requestFocus(this);
    }

    /**
     * Inverse of setState: the absolute row becomes focusIndex and the strip's absolute position
     * becomes scrollPosition.
     */
    public final AppState getAppState()
    {
        AccordionPane pane = (AccordionPane)this.channelList.getSelectedItem();

        return new AppState(ChannelListPanel.class, (ChannelIndex)this.channelList.dataModel, (Channel)pane.data, this.channelList.getSelectedAbsoluteIndex(), pane.channelStrip.getSelectedAbsoluteIndex());
    }

    /**
     * Full-screen state carries no index and a focus of -1, only a copy of the selected channel
     * and the photo position in its strip.
     */
    private AppState createFullScreenState()
    {
        AccordionPane pane = (AccordionPane)this.channelList.getSelectedItem();

        return new AppState(PhotoPanel.class, null, new Channel((Channel)pane.data), -1, pane.channelStrip.getSelectedAbsoluteIndex());
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);

        // channelList is null until the constructor body assigns it; the guard skips the resize in
        // that case.
        if(this.channelList != null)
        {
            this.channelList.setBounds(this.posX, this.posY, this.width, this.height);
        }
    }

    /**
     * Loads the model, shifts the menu down by the panel's top, adds it as a child and gives it
     * focus, all with rendering locked so one frame is drawn.
     */
    private void showPopup(ItemList model)
    {
        MainCanvas.instance.showBusy();
        MainCanvas.instance.lockRender();

        this.channelOptions.setDataModel(model);
        this.channelOptions.setBounds(this.channelOptions.posX, this.posY + this.channelOptions.posY, this.channelOptions.width, this.channelOptions.height);
        this.channelOptions.setItemStyle(1);
        this.addChild(this.channelOptions);
        this.channelOptions.requestFocus(this);

        MainCanvas.instance.render();
        MainCanvas.instance.unlockRender();
        MainCanvas.instance.hideDialog();
    }

    private void openChannel(Channel channel)
    {
        VectorList list = new VectorList(channel.getMenuItems());

        // A channel without menu items opens nothing.
        if(list.size() > 0)
        {
            showPopup(list);
        }
    }

    /**
     * Closes any open popup and gives focus back to the panel.
     */
    public final void onShow()
    {
        MainCanvas canvas = MainCanvas.instance;

        canvas.lockRender();
        this.removeChild(this.channelOptions);
        requestFocus(this);
        canvas.render();
        canvas.unlockRender();
    }

    /**
     * Receives the popup label. onShow runs first to close the popup, and sub-channels are checked
     * before the full-screen and search labels, so a label naming sub-channels wins.
     */
    public final void onMessage(String message)
    {
        MainCanvas canvas = MainCanvas.instance;
        canvas.showBusy();
        canvas.lockRender();

        DebugLog.log("ChannelListPanel.openSubchannelList with " + message, 11, DebugLog.level1);

        onShow();

        AccordionPane pane = (AccordionPane)this.channelList.getSelectedItem();
        Channel channel = (Channel)pane.data;
        ChannelIndex index = null;

        if((index = channel.getSubChannels(message)) != null)
        {
            // A header such as "Parent > term" is built from the channel title and the label with
            // its quotes removed.
            String subHeader = channel.title + " > " + Utils.stripAllQuotes(message);

            index.setValue(subHeader);

            // The current state is pushed before the new one is shown, so goBack returns to this
            // row and strip position.
            ZTMBMIDlet.s_instance.pushState(getAppState());

            AppState state = new AppState(ChannelListPanel.class, index, null, 0, 0);
            ZTMBMIDlet.s_instance.showState(state);
        }
        else if(message.equals(Channel.fullScreenLabel))
        {
            showFullScreen();
        }
        else if(message.equals(Channel.searchLabel))
        {
            SearchForm.show(this, channel);
        }

        canvas.render();
        canvas.unlockRender();
        canvas.hideDialog();
    }

    private void showFullScreen()
    {
        ZTMBMIDlet.s_instance.pushState(getAppState());

        AppState state = createFullScreenState();
        ZTMBMIDlet.s_instance.showState(state);
    }

    /**
     * Sets up items by type: a Channel fills a row's strip, a Photo asks for its image into the
     * thumbnail, and a String sets a popup label; anything else is only logged.
     */
    public final void onAction(Menu menu, TabPane selectedPane, Object item)
    {
        MainCanvas canvas = MainCanvas.instance;

        canvas.hideDialog();

        if(menu == this.channelList && selectedPane instanceof AccordionPane && item instanceof Channel)
        {
            AccordionPane pane = (AccordionPane)selectedPane;
            // The pane is switched to state 1 before its title and strip model are filled.
            pane.setState(1);

            Channel channel = (Channel)item;
            pane.title = channel.title;

            ChannelStrip strip = pane.channelStrip;

            strip.setDataModel(channel);
        }
        else if(selectedPane instanceof ThumbnailItem && item instanceof Photo)
        {
            ThumbnailItem thumb = (ThumbnailItem)selectedPane;
            thumb.setState(1);
            
            Photo photo = (Photo)item;
            photo.requestImage(1, thumb);
        }
        else if(selectedPane instanceof LabeledMenuItem && item instanceof String)
        {
            DebugLog.log("ChannelListPanel.onItemInit for PopupMenuItem", 11, DebugLog.CAT_MENU);

            ((LabeledMenuItem)selectedPane).setText((String)item);
        }
        else
        {
            DebugLog.log("ChannelListPanel: Unknown menu item type - " + selectedPane.getClass() + " " + item.getClass(), 0);
        }
    }

    /**
     * Paints the background and every child except the channel list, such as the open popup, then
     * restores the caller's translation and clip.
     */
    public final void paintPage(Menu menu, Graphics g)
    {
        if(menu == this.channelList)
        {
        	int tx = g.getTranslateX();
        	int ty = g.getTranslateY();
        	int cx = g.getClipX();
        	int cy = g.getClipY();
        	int cw = g.getClipWidth();
        	int ch = g.getClipHeight();
        	
            DebugLog.log("m_childs.size(): " + this.children.size(), 10, DebugLog.level1);
            MainCanvas.instance.paintBackground(g);
            for (int i=0;i< this.children.size();++i)
            {
                UiComponent child = (UiComponent)this.children.elementAt(i);

                if(child == this.channelList)
                {
                    continue;
                }

                // translate adds to the current origin, so passing the target minus the current
                // value gives an absolute origin: current 5 and posX 20 translate by 15 to reach
                // 20.
                g.translate(this.posX - g.getTranslateX(), this.posY - g.getTranslateY());
                g.setClip(0, 0, this.width, this.height);
                g.translate(child.posX - g.getTranslateX(), child.posY - g.getTranslateY());
                DebugLog.log("child dimensions: " + child.posX + ", " + child.posY + ", " + child.width + ", " + child.height, 10, DebugLog.level1);
                // clipRect intersects, so each child is clipped to both the panel and its own
                // bounds.
                g.clipRect(0,0, child.width, child.height);
                child.paint(g);
            }
        	g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
        	g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Builds the query from the parent channel's path or the default service, appending the term
     * and, if given, the sort option.
     */
    public final void search(String term, Channel parentChannel, String sortOption)
    {
        MainCanvas canvas = MainCanvas.instance;
        canvas.showBusy();
        canvas.lockRender();

		String basePath = (parentChannel != null) ? parentChannel.path : "http://channels.example/services/rest/v1/generateChannelXML.php?&type=search";
        String uriString = basePath + "&searchterm=" + term;

		if(sortOption != null)
		{
			uriString += "&searchsort=" + sortOption;
		}

		Channel tempChannel = new Channel(uriString, term);
        // The header reads "Search Flickr" without a parent, else "Search " plus the parent title.
        ChannelIndex index = new ChannelIndex(tempChannel, "Search " + (parentChannel == null ? "Flickr" : parentChannel.title));

        ZTMBMIDlet.s_instance.pushState(getAppState());

        AppState state = new AppState(ChannelListPanel.class, index, null, 0, 0);

        ZTMBMIDlet.s_instance.showState(state);

        canvas.render();
        canvas.unlockRender();
        canvas.hideDialog();
    }

    private static void quitApp()
    {
        ZTMBMIDlet.setLastAction("bLSKey");

        ZTMBMIDlet.s_instance.quit();
    }

    private static void showLoginDialog()
    {
        UserSetup.show();
    }

    private static void showLocationDialog()
    {
        LocationPicker.show();
    }

    private void refreshChannels()
    {
        reload();
    }

    /**
     * Takes the current state, releases it and shows it again, so the same row and strip position
     * are reloaded.
     */
    public final void reload()
    {
        MainCanvas canvas = MainCanvas.instance;

        canvas.showBusy();
        canvas.lockRender();

        AppState state = getAppState();
        state.release();
        ZTMBMIDlet.s_instance.showState(state);

        canvas.unlockRender();
        canvas.hideDialog();
    }

    private static void showAbout()
    {
        AboutScreen.show();
    }

    private void showSearchDialog()
    {
        SearchForm.show(this, null);
    }

    /**
     * Commands are handled only when they come from MainCanvas; those not matched here go to the
     * superclass.
     */
    public final void commandAction(Command c, Displayable d)
    {
        DebugLog.log("ChannelListPanel.commandAction with command: " + c, 11, DebugLog.CAT_SOFTKEY);

        if(d.equals(MainCanvas.instance))
        {
            if(c == exitCommand)
            {
                quitApp();
            }
            else if(c == backCommand)
            {
                ZTMBMIDlet.setLastAction("bRSKey");
                ZTMBMIDlet.s_instance.goBack();
            }
            else if(c == switchUserCommand)
            {
                showLoginDialog();
            }
            else if(c == changeLocationCommand)
            {
                showLocationDialog();
            }
            else if(c == refreshCommand)
            {
                refreshChannels();
            }
            else if(c == openChannelCommand)
            {
                ZTMBMIDlet.setLastAction("bLSKey");

                openSelected();
            }
            else if(c == openCommand)
            {
                ZTMBMIDlet.setLastAction("bFire");

                openSelected();
            }
            else if(c == aboutCommand)
            {
                showAbout();
            }
            else if(c == searchCommand)
            {
                showSearchDialog();
            }
            else
            {
                super.commandAction(c, d);
            }
        }
    }

    /**
     * A 7 always starts the sequence, an 8 advances it only after 7, and a 9 after 8 opens
     * MoreOptions; other keys reset it. An 8 or 9 out of order leaves the state alone, so 7,8,8,9
     * opens the options while 7,5,8,9 does not.
     */
    public final boolean handleKey(int keycode, int gamecode)
    {
        // Typing 7, 8, 9 in sequence opens the extra options
        switch(keycode)
        {
            case '7':
                digitState = CS_7;
                break;

            case '8':
                if(digitState == CS_7)
                {
                    digitState = CS_8;
                }
                break;

            case '9':
                if(digitState == CS_8)
                {
                    digitState = CS_NONE;
                    MoreOptions.show();
                }
                break;

            default:
                digitState = CS_NONE;
                break;
        }

        switch(keycode)
        {
            // '#' closes the popup and opens full screen only for a channel with children, but it
            // is consumed either way.
            case '#':
            {
                onShow();

            	Channel selectedChannel = (Channel)((AccordionPane)this.channelList.getSelectedItem()).data;
            	if(selectedChannel.childCount>0){
            	    ZTMBMIDlet.setLastAction("bStar");
                    MainCanvas.instance.showBusy();
                    MainCanvas.instance.lockRender();
                    showFullScreen();
                    MainCanvas.instance.unlockRender();
                    MainCanvas.instance.hideDialog();
                    
            	}
            }
            return true;
        }

        // Digits and other positive key codes are not consumed, so direction handling below only
        // runs for key codes of zero or less.
        if(keycode > 0)
        {
            return false;
        }

        switch(gamecode)
        {
            // Up and down move between rows, while left and right move within the selected row's
            // strip.
            case Canvas.UP:
                ZTMBMIDlet.setLastAction("bUp");
                this.channelList.selectPrevious();
                return true;

            case Canvas.DOWN:
                ZTMBMIDlet.setLastAction("bDown");
                this.channelList.selectNext();
                return true;

            case Canvas.RIGHT:
                ZTMBMIDlet.setLastAction("bRight");
                ChannelStrip strip = ((AccordionPane)this.channelList.getSelectedItem()).channelStrip;
                strip.selectNext();
                return true;

            case Canvas.LEFT:
                ZTMBMIDlet.setLastAction("bLeft");
                strip = ((AccordionPane)this.channelList.getSelectedItem()).channelStrip;
                strip.selectPrevious();
                return true;

            case Canvas.FIRE:
                ZTMBMIDlet.setLastAction("bFire");

                openSelected();
                return true;
        }

        return false;
    }

    /**
     * Opens the popup for the selected row's channel, with rendering locked while it is built.
     */
    private void openSelected()
    {
        MainCanvas canvas = MainCanvas.instance;
        canvas.lockRender();

        Channel selectedChannel = (Channel)((AccordionPane)this.channelList.getSelectedItem()).data;
        openChannel(selectedChannel);

        canvas.unlockRender();
    }

    /**
     * Unlike paintPage, this also paints the channel list. setClip replaces the panel clip with
     * the child's bounds, and the translation is not restored afterwards.
     */
    public final void paint(Graphics g)
    {
        if(this.children == null)
        {
            return;
        }

        DebugLog.log("m_childs.size(): " + this.children.size(), 10, DebugLog.level1);
        MainCanvas.instance.paintBackground(g);
        for (int i=0;i< this.children.size();++i)
        {
            UiComponent child = (UiComponent)this.children.elementAt(i);

            g.translate(this.posX - g.getTranslateX(), this.posY - g.getTranslateY());
            g.setClip(0, 0, this.width, this.height);
            g.translate(child.posX - g.getTranslateX(), child.posY - g.getTranslateY());
            DebugLog.log("child dimensions: " + child.posX + ", " + child.posY + ", " + child.width + ", " + child.height, 17, DebugLog.CAT_LAYOUT);
            g.setClip(0,0, child.width, child.height);
            child.paint(g);
        }
    }

    public final void onFocus()
    {
    }

    /**
     * Loads the grid's visible items, doing nothing before the grid exists.
     */
    public final void refresh() {
    	if(this.channelList == null)
    		return;
    	
    	this.channelList.loadVisibleItems();
	}

    /**
     * Only direction repeats are forwarded, and they also reset the digit sequence unless the key
     * code is a digit from it.
     */
    public final boolean keyRepeated(int keyCode, int gameAction) {
        switch(gameAction)
        {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.RIGHT:
            case Canvas.LEFT:
                return handleKey(keyCode, gameAction);
            default:
                return false;
        }
    }
    /**
     * Delegates to AccordionPane.reset.
     */
    public static void resetCache(){
        AccordionPane.reset();
    }
}
