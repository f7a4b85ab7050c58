/*
 * Wraps a PhotoData record with details loaded later and the photo's full-screen and thumbnail
 * images. requestImage hands a cached image straight to the caller's ImageSink. Otherwise it parks
 * the sink in a waiting list keyed by the image size's width and height, then enqueues a
 * QueuedImage job on JobRunner. setImage later stores the image and notifies that list once,
 * removing it. setDimensions passes dimension news to the waiting sinks but leaves them waiting.
 * Keys are read from the static sizes table shared by every Photo, so the table must hold the
 * final dimensions before any request is made.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Photo implements ImageSink {

	public PhotoData data = null;
	
	public String location = null;
	public String takenOn = null;
	public String description = null;
	/**
	 * Vector of tag strings, filled and de-duplicated by the info parser and joined by
	 * getTagsText.
	 */
	public Vector tags = null;
	/**
	 * -1 means the server has not reported a count yet; the comments header falls back to the
	 * parsed comment count in that case.
	 */
	public int totalComments = -1;
	public int commentsReturned = -1;
	public boolean isPublic = false;
	public boolean isFriend = false;
	public boolean isFamily = false;
	/**
	 * Set only after a complete info response has been parsed; until then getVisibility returns
	 * null and the favorite/wallet row is hidden.
	 */
	public boolean infoLoaded = false; 
	
	// width and height for each image size (0 = full screen photo, 1 = thumbnail, 2 = unselected thumbnail)
	public static int[][] sizes = new int[3][2];
	
	private Image photoImage = null;
	private Image thumbImage = null;
	
	/**
	 * Maps a "width_height" key to a Vector of ImageSinks still waiting for an image of that size.
	 */
	private Hashtable pendingListeners;
		
	public Photo(PhotoData data) {
		this.data = data;
		pendingListeners = new Hashtable();
	}
	
	public static int getWidth(int i) {
		return sizes[i][0];
	}
	public static int getHeight(int i) {
		return sizes[i][1];
	}
	public static void setWidth(int i, int val) {
		sizes[i][0] = val;
	}
	public static void setHeight(int i, int val) {
		sizes[i][1] = val;
	}
	
	public final boolean isWalleted(){
		return data.flagged;
	}
	
	public final void setInfoLoaded(){
		infoLoaded = true;
	}
	
	public final boolean isFavorite(){
		return data.favorite;
	}
	
	public final void setFavorite(boolean fav){
		data.favorite = fav;
	}
	
	public final void setTitle(String title){
		data.title = title;
	}
	
	public final void setOwnerName(String ownerName){
		data.owner = ownerName;
	}
	
	public final int getFlickrId() {
		return data.id;
	}
	
	public final String getTitle() {
		return data.title;
	}
	
	public final String getOwnerName() {
		return data.owner;
	}
	
	public final String getTagsText() {
		// Each tag is followed by a space, so ["sea","sun"] gives "sea sun " and no tags gives "".
		String tagstr = "";
		if (tags != null) {
			for (Enumeration e = tags.elements(); e.hasMoreElements();) {
				tagstr += ((String) e.nextElement()) + " ";
			}
		}
		return tagstr;
	}
	
	// key under which listeners waiting for an image size are kept
	private static String sizeKey(int size){
		// A 120x90 size gives "120_90"; two size indices with equal width and height share one key
		// and so one waiting list.
		return getWidth(size)+"_"+getHeight(size);
	}
	
	public final void setImage(int size, Image image) {	
		if (size == 1) {
			// A null thumbnail is replaced by a blank image of thumbnail size, so getImage(1) no
			// longer returns null and later requests are answered at once; waiting sinks still
			// receive the null passed in.
			if (image == null) {
				thumbImage = Image.createImage(getWidth(1),
						getHeight(1));
			} else {
				thumbImage = image;
			}
		} else if (size == 0) {
			photoImage = image;
		} else {
			System.out.println("ERROR! bad size: "+size);
		}
		
		ImageSink tempListener;
		Vector listenerList;
		// Removing the list means each waiting sink is notified once; a sink that asks again must
		// register again.
		if ((listenerList=(Vector)pendingListeners.remove(sizeKey(size)))!=null){
			DebugLog.log("notifying "+listenerList.size()+" listeners",6,DebugLog.CAT_CACHE);
			for(Enumeration e = listenerList.elements(); e.hasMoreElements();){
				tempListener= (ImageSink) e.nextElement();
				tempListener.setImage(size,image);
			}
		}
	}
	
	public final Image getImage(int size) {
		
		Image value = null;
		if (size == 1) {
			value = thumbImage;
		} else if (size == 0) {
			value = photoImage;
		} else if (size == 2) {
			// Index 2 reuses the thumbnail image; any index other than 0, 1 or 2 yields null.
			value = thumbImage;
		}
		
		return value;
	}
	
	public final void requestImage(int size, ImageSink listener) {
		try{
			Image image;
			if ((image = getImage(size)) == null) {
				// The sink is registered before the job is queued, so the job's later setImage
				// call finds it waiting.
				addListener(size,listener);
				
				JobRunner.enqueue(new QueuedImage(this, getFlickrId(), size));
			} else {
				listener.setImage(size, image);
			}
		}catch(Exception e){
			// Any failure is printed and swallowed, and the sink is then never notified.
			e.printStackTrace();
		}
	}
	
	private void addListener(int size, ImageSink listener){
		String key=sizeKey(size);
		Vector listeners;
		if ((listeners=(Vector)pendingListeners.get(key))==null){
			listeners=new Vector();
		}
		// Duplicates are not filtered, so a sink registered twice for one key is notified twice.
		listeners.addElement(listener);
		pendingListeners.put(key,listeners);
	}
	
	public final void clearPhotoImage() {
		photoImage = null;
	}
	public final void clearThumbImage() {
		thumbImage = null;
	}
	
	public final void setDimensions(int size, int dimension) {
		ImageSink listener;
		
		Vector listenerList;
		// Uses get rather than remove, so the sinks stay registered for the setImage that follows.
		if ((listenerList=(Vector)pendingListeners.get(sizeKey(size)))!=null){
			for(Enumeration e = listenerList.elements(); e.hasMoreElements();){
				(listener= (ImageSink) e.nextElement()).setDimensions(size, dimension);
			}
		}
	}
	
	public final String getVisibility(){
		if(!infoLoaded)
			return null;
		
		// Public takes precedence over the friend and family flags; with no flag set the photo is
		// reported as private.
		if (isPublic)
			return "public";
		else if (isFriend && isFamily)
			return "friends and family";
		else if (isFriend)
			return "friends";
		else if (isFamily)
			return "family";
		else
			return "private";
		
	}
	

}
