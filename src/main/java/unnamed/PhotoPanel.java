/*
 * Full-screen photo browser in which a PhotoPager child fills the panel. Left and Right move the
 * selection, Fire and Down open details, and the screen commands open the comment form, the
 * favorite adder or the response page for the selected photo. setState loads a channel and
 * restores an absolute scroll position, and getAppState captures the same two values so the state
 * can be restored later. onAction puts a PhotoView in state 1 and asks its photo for image size 0,
 * with the view as the callback.
 */
package unnamed;

import com.yahoo.zonetag.browser.AppState;
import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PhotoPanel extends BaseScreen implements PaneListener {
	
	public PhotoPager pager;
	
	public static Command backCommand = new Command("Back", Command.BACK, 0);
	  
	public static Command detailsCommand = new Command("Details", Command.OK, 0);
	  
	public static Command addCommentCommand = new Command("Add Comment", Command.SCREEN, 0);
	  
	public static Command respondCommand = new Command("Respond Via Photo", Command.SCREEN, 0);


	/**
	 * A LabelCommand, so setWalletLabel can retitle this same command object in place.
	 */
	public static LabelCommand addFavoritesCommand = new LabelCommand("Add To Favorites", Command.SCREEN, 0); 

	public final int getImageSize(){
		return 0;
		}
	
	public PhotoPanel() {
		pager = new PhotoPager(this);
		pager.setBounds(this.posX,this.posY,this.width,this.height);		
	    pager.setItemStyle(1);
		this.addChild(pager);
	    initCommands();
	}

	public static void setWalletLabel(boolean walleted){
		if (walleted)
	      addFavoritesCommand.label = "Add To Wallet";
		else
	      addFavoritesCommand.label = "Add To Favorites";
		}
  
	private void initCommands(){
		commands = new Command[] { addCommentCommand, addFavoritesCommand, backCommand, detailsCommand };
		}

	public final void setState(AppState state){
		Channel channel;
		// When the view is null, the call only logs, and the pager keeps its previous model and
		// selection.
		if ((channel = state.view) == null){
	    	DebugLog.log("PhotoPanel.setState: error! both channel is null!", 0, DebugLog.CAT_MODEL);
		}else{
			DebugLog.log("PhotoPanel.setState", 11, DebugLog.CAT_STATE);
			pager.setDataModel(channel);
			// scrollPosition is absolute while selectItem takes a relative index; a scrollPosition
			// of 25 with a first index of 20 selects item 5.
			pager.selectItem(state.scrollPosition - pager.getFirstIndex(), false);
			super.requestFocus(this);
			}
		}
	
	public final AppState getAppState(){
			// Saves the channel and the absolute selected index, which setState converts back to a
			// relative index.
			return new AppState(PhotoPanel.class,null,(Channel) this.pager.dataModel,-1,this.pager.getSelectedAbsoluteIndex());
			}
	
	public final void setBounds(int x, int y, int width, int height){
		super.setBounds(x, y, width, height);
	    // The pager always covers the whole panel, so it is resized together with the panel.
	    pager.setBounds(this.posX, this.posY, this.width, this.height);
		}
	
	public final void onAction(Menu menu, TabPane pane, Object item){
		// Other pairs of pane and item are only logged.
		if ((pane instanceof PhotoView)&&((item instanceof Photo))){ 
			PhotoView view;
			(view = (PhotoView)pane).setState(1);
			((Photo)item).requestImage(0, view);
		}else{
			DebugLog.log("PhotoPanel: Unknown menu item type - " + pane.getClass() + " " + item.getClass(), 0);
			}
		}
	
	public final void paintPage(Menu menu, Graphics g){
	}
 
	public final void commandAction(Command command, Displayable displayable){
		if (command == backCommand){
		    ZTMBMIDlet.setLastAction("bRSKey");
		    // popState receives the absolute index of the photo currently shown.
		    ZTMBMIDlet.s_instance.popState(this.pager.getSelectedAbsoluteIndex());
		}else if (command == addCommentCommand) { 
			CommentForm.showCommentForm((Channel) this.pager.dataModel, getSelectedPhoto());
		} else if (command == addFavoritesCommand) { 
			FavoriteAdder.addToFavorites((Channel) this.pager.dataModel, getSelectedPhoto());
		} else if (command == respondCommand) { 
			ResponsePage.show((Channel) this.pager.dataModel, getSelectedPhoto());
		} else
			super.commandAction(command, displayable);
		}
	
	/**
	 * UP is reported as handled but does nothing, and FIRE and DOWN both open details; any other
	 * action returns false.
	 */
	public final boolean handleKey(int keyCode, int gameAction){
		switch (gameAction) {
		case Canvas.UP:
			return true;
		case Canvas.LEFT:
			ZTMBMIDlet.setLastAction("bLeft");
			pager.selectPrevious();
			return true;
		case Canvas.RIGHT:
			ZTMBMIDlet.setLastAction("bRight");
			pager.selectNext();
			return true;
		case Canvas.FIRE:
		case Canvas.DOWN:
			activateSelected();
			return true;
		}
		return false;
		}
	  
	/**
	 * Holding a direction repeats its press action, so a held DOWN keeps calling activateSelected,
	 * while a repeated FIRE is ignored.
	 */
	public final boolean keyRepeated(int keyCode, int gameAction){
		switch (gameAction){
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.UP:
			return handleKey(keyCode, gameAction);
		}
		return false;
		}
	  
	/**
	 * The cast assumes the pager's selected item is a PhotoView.
	 */
	private void activateSelected(){
		((PhotoView)pager.getSelectedItem()).showDetails();
		}
	  
	public final void onShow(){
		}
	
	public final void onMessage(String message){
	}
	
	public final void paint(Graphics g){
	    DebugLog.log("m_childs.size(): " + this.children.size(), 10, DebugLog.level1);
		MainCanvas.instance.paintBackground(g);
		for (int i = 0; i < this.children.size(); i++){
			UiComponent child = (UiComponent) this.children.elementAt(i);
			// For each child, the graphics are moved back to the panel origin and clipped to the
			// panel, then moved to the child and clipped again, so a child draws only inside both
			// rectangles.
			g.translate(this.posX - g.getTranslateX(), this.posY - g.getTranslateY());
			g.setClip(0, 0, this.width, this.height);
		    g.translate(child.posX - g.getTranslateX(), child.posY - g.getTranslateY());
			DebugLog.log("child dimensions: " + child.posX + ", " + child.posY + ", " + child.width + ", " + child.height, 17, DebugLog.CAT_LAYOUT);
		    g.clipRect(0, 0, child.width, child.height);
		    child.paint(g);
			}
		}
	
	public final void refresh(){
		// Guards against a missing pager.
		if (pager != null)
			pager.recycleImages();
		}
	  
	private Photo getSelectedPhoto(){
		return (Photo) this.pager.getSelectedData();
	}
  
	public static void resetCache(){
		PhotoView.resetLayout();
		}
}
