package unnamed;

import com.yahoo.zonetag.browser.AppState;
import com.yahoo.zonetag.browser.ZTMBMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PhotoPanel extends BaseScreen implements PaneListener {
	
	public PhotoPager pager;
	
	public static Command backCommand = new Command("Back", 2, 0);
	  
	public static Command detailsCommand = new Command("Details", 4, 0);
	  
	public static Command addCommentCommand = new Command("Add Comment", 1, 0);
	  
	public static Command respondCommand = new Command("Respond Via Photo", 1, 0);


	public static LabelCommand addFavoritesCommand = new LabelCommand("Add To Favorites", 1, 0); 

	public final int getItemCount(){
		return 0;
		}
	
	public PhotoPanel() {
		pager = new PhotoPager(this);
		pager.setBounds(this.posX,this.posY,this.width,this.height);		
	    pager.setItemStyle(1);
		this.addChild((UiComponent)pager);
	    initCommands();
	}

	public static void setWalletLabel(boolean paramBoolean){
		if (paramBoolean)
	      addFavoritesCommand.label = "Add To Wallet";
		else
	      addFavoritesCommand.label = "Add To Favorites";
		}
  
	private void initCommands(){
		commands = new Command[] { addCommentCommand, addFavoritesCommand, backCommand, detailsCommand };
		return;
		}

	public final void setState(AppState paramAppState){
		Channel local2;
		if ((local2 = paramAppState.view) == null){
	    	DebugLog.log("PhotoPanel.setState: error! both channel is null!", 0, DebugLog.CAT_MODEL);
		}else{
			DebugLog.log("PhotoPanel.setState", 11, DebugLog.CAT_STATE);
			pager.setDataModel(local2);
			pager.selectItem(paramAppState.scrollPosition - pager.getFirstIndex(), false);
			super.requestFocus(this);
			}
		}
	
	public final AppState getAppState(){
			AppState localAppState;
			localAppState = new AppState(PhotoPanel.class,null,(Channel) ((Menu)this.pager).dataModel,-1,this.pager.getSelectedAbsoluteIndex());
			return localAppState;
			}
	
	public final void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4){
		super.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
	    pager.setBounds(this.posX + 0, this.posY + 0, this.width, this.height);
		}
	
	public final void onAction(Menu paramMenu, TabPane paramTabPane, Object paramObject){
		if ((paramTabPane instanceof PhotoView)&&((paramObject instanceof Photo))){ 
			PhotoView local2;
			(local2 = (PhotoView) (PhotoView)paramTabPane).setState(1);
			((Photo)paramObject).requestImage(0, local2);
		}else{
			DebugLog.log(new StringBuffer().append("PhotoPanel: Unknown menu item type - ").append(paramTabPane.getClass()).append(" ").append(paramObject.getClass()).toString(), 0);
			return;
			}
		}
	
	public final void paintPage(Menu paramMenu, Graphics paramGraphics){
	}
 
	public final void commandAction(Command paramCommand, Displayable paramDisplayable){
		if (paramCommand == backCommand){
		    ZTMBMIDlet.setLastAction("bRSKey");
		    ((ZTMBMIDlet)ZTMBMIDlet.s_instance).popState(this.pager.getSelectedAbsoluteIndex());
		}else if (paramCommand == (Command)addCommentCommand) { 
			CommentForm.showCommentForm((Channel) ((Menu)this.pager).dataModel, getSelectedPhoto());
		} else if (paramCommand == (Command)addFavoritesCommand) { 
			FavoriteAdder.addToFavorites((Channel) ((Menu)this.pager).dataModel, getSelectedPhoto());
		} else if (paramCommand == (Command)respondCommand) { 
			ResponsePage.show((Channel) ((Menu)this.pager).dataModel, getSelectedPhoto());
		} else
			super.commandAction(paramCommand, paramDisplayable);
		}
	
	public final boolean handleKey(int paramInt1, int paramInt2){
		switch (paramInt2) {
		case 1:
			return true;
		case 2:
			ZTMBMIDlet.setLastAction("bLeft");
			pager.selectPrevious();
			return true;
		case 5:
			ZTMBMIDlet.setLastAction("bRight");
			pager.selectNext();
			return true;
		case 8:
		case 6:
			activateSelected();
			return true;
		}
		return false;
		}
	  
	public final boolean keyRepeated(int paramInt1, int paramInt2){
		switch (paramInt2){
		case 2:
		case 5:
		case 6:
		case 1:
			return handleKey(paramInt1, paramInt2);
		}
		return false;
		}
	  
	private void activateSelected(){
		((PhotoView)pager.getSelectedItem()).showDetails();
		}
	  
	public final void onShow(){
		}
	
	public final void onMessage(String paramString){
	}
	
	public final void paint(Graphics paramGraphics){
	    DebugLog.log(new StringBuffer().append("m_childs.size(): ").append(this.children.size()).toString(), 10, DebugLog.level1);
		MainCanvas.instance.paintBackground(paramGraphics);
		for (int i = 0; i < this.children.size(); i++){
			UiComponent localUiControl = (UiComponent) this.children.elementAt(i);
			paramGraphics.translate(this.posX - paramGraphics.getTranslateX(), this.posY - paramGraphics.getTranslateY());
			paramGraphics.setClip(0, 0, this.width, this.height);
		    paramGraphics.translate(localUiControl.posX - paramGraphics.getTranslateX(), localUiControl.posY - paramGraphics.getTranslateY());
			DebugLog.log(new StringBuffer().append("child dimensions: ").append(localUiControl.posX).append(", ").append(localUiControl.posY).append(", ").append(localUiControl.width).append(", ").append(localUiControl.height).toString(), 17, DebugLog.CAT_LAYOUT);
		    paramGraphics.clipRect(0, 0, localUiControl.width, localUiControl.height);
		    localUiControl.paint(paramGraphics);
			}
		}
	
	public final void refresh(){
		if (pager != null)
			pager.recycleImages();
		}
	  
	private Photo getSelectedPhoto(){
		return (Photo) (Photo)this.pager.getSelectedData();
	}
  
	public static void resetCache(){
		PhotoView.resetLayout();
		}
}
