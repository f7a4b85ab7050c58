/*
 * Builds an LCDUI Form that shows a Photo's details and comments, and refreshes them from an XML
 * web service on a background thread. show builds the form once, fills it from the photo's current
 * fields and displays it. With a refresh requested, show then starts refreshTask, which calls the
 * synchronized refresh. refresh fetches the response through a Streamer, parses it into the Photo
 * and into comments as StringItems, and fills the form again. Screen commands hand off to
 * CommentForm, FavoriteAdder or ResponsePage. Back restores the displayable captured at
 * construction.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PhotoInfoScreen implements CommandListener {
	
	/**
	 * Captured when the screen is constructed and restored when a BACK command arrives.
	 */
	public Displayable previousScreen;
	public Photo photo;
	public Channel source;
	public Form infoForm;
	/**
	 * Holds whichever of the favorite and wallet commands fillForm last chose for this photo.
	 */
	public Command favCommand;
	
	public static final Command addToFavoritesCommand = new Command(
			"Add To Favorites", Command.SCREEN, 0);
	public static final Command addToWalletCommand = new Command("Add To Wallet",
			Command.SCREEN, 0);
	public static final Command commentCommand = PhotoPanel.addCommentCommand;
	public static final Command respondCommand = PhotoPanel.respondCommand;
	/**
	 * StringItems built by parseComments; fillForm appends them in arrival order.
	 */
	public Vector comments = new Vector(10);
	public TextField commentField;
	/**
	 * A photo id of 42 gives "&flickrid=42", which is appended to PHOTO_INFO_URL on each refresh.
	 */
	public String photoQuery = null;

	public static String PHOTO_INFO_URL = "http://photos.example/services/rest/v1/getPhotoInfo.php?";
	public Streamer connection = null;
	public static final Font plainFont = ZTMBMIDlet.FONT_PLAIN;

	/**
	 * Keeps a reference to the enclosing screen; every show(true) starts a new thread that runs
	 * this task.
	 */
	private Runnable refreshTask = new Runnable(){
		private final PhotoInfoScreen owner=PhotoInfoScreen.this;
		public final void run(){
			PhotoInfoScreen.runRefresh(owner);
		}
	};


	public PhotoInfoScreen(Channel source, Photo photo) {
		this.photo = photo;
		this.source = source;

		this.previousScreen = ZTMBMIDlet.s_instance.getDisplayable();

		photoQuery = "&flickrid=" + this.photo.getFlickrId();
		
		// The field starts out null, so every screen creates its own Streamer here.
		if (connection == null)
			connection = new Streamer(false, false);

	}


	public final void commandAction(Command c, Displayable d) {
		
		// BACK is recognised by command type alone; SCREEN commands are then matched by identity,
		// and the favorite and wallet commands both go to FavoriteAdder.
		if (c.getCommandType() == Command.BACK) {
			ZTMBMIDlet.s_instance.setDisplayable(previousScreen);
		} else if (c.getCommandType() == Command.SCREEN){
			if (c == commentCommand) {
				
				CommentForm.showCommentForm(this, source, photo);

			} else if (c == addToFavoritesCommand || c==addToWalletCommand) {

				FavoriteAdder.startAddToFavorites(this,source,photo);
				
			} else if (c == respondCommand){
				ResponsePage.show(source, photo);
			}
			
		} else if (c.getCommandType() == Command.OK || c.getCommandType() == Command.CANCEL) {
			// OK redisplays the screen and starts a refresh; CANCEL only redisplays it with the
			// data already held.
			boolean refresh = false;			
			
			if (c.getCommandType() == Command.OK) {
				commentField.getString();
				
				refresh = true;
			
			}
			this.show(refresh);
			
		}

	}

	public final void showAndRefresh(){
		this.show(true);
	}

	/**
	 * The form is built once and reused. It is filled before it is displayed, and the refresh
	 * thread starts only after that, so its title updates appear on the visible form.
	 */
	public final void show(boolean updateComments) {
		if (infoForm == null)
			infoForm = buildForm();

		fillForm(updateComments);

		ZTMBMIDlet.s_instance.setDisplayable(infoForm);

		if (updateComments)
			new Thread(refreshTask).start();
	}

	private Form buildForm() {
		
		Form form = new Form("");


		Command cmdBack = new Command("Back", Command.BACK, 5);
		form.addCommand(cmdBack);
		form.addCommand(commentCommand);
		form.addCommand(respondCommand);

		form.setCommandListener(this);

		return form;
	}
	
	private void fillForm(boolean updatingComments) {

		Form form = this.infoForm;
		Item item;
		// The form is cleared and rebuilt on each fill, so repeated fills never duplicate items.
		form.deleteAll();

		// Uses the full-screen image (size 0), which may be null if it has not been loaded.
		form.append(new ImageItem("", photo.getImage(0),
				ImageItem.LAYOUT_CENTER, ""));
		appendField(form, "By: ", photo.getOwnerName());
		appendField(form, "Title: ", photo.getTitle());
		appendField(form, "Taken On: ", photo.takenOn);
		appendField(form, "Location: ", photo.location);
		appendField(form, "Visibility: ",photo.getVisibility());
		appendField(form, "Description: ", photo.description);
		appendField(form, "Tags: ", photo.getTagsText());
		// The favorite/wallet row and command appear only after info is loaded. A walleted photo
		// gets the wallet command, and the command is removed once the photo is already favorited.
		if(photo.infoLoaded){
			String favOrWallet;
			String favOrWalletResponse;
			if(photo.isWalleted()){
				favCommand=addToWalletCommand;
				favOrWallet="Walleted: ";
			}else{
				favCommand=addToFavoritesCommand;
				favOrWallet="Favorited: ";
			}
			
			if(photo.isFavorite()){
				form.removeCommand(favCommand);
				favOrWalletResponse="yes";
			}
			else{
				form.addCommand(favCommand);
				favOrWalletResponse="no";
			}
			appendField(form, favOrWallet, favOrWalletResponse);
			
			
		}

		if (updatingComments) {
			item = new StringItem("", "\n\nComments [updating]\n");
			((StringItem)item).setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			form.append(item);

		} else {
			String str;
			// With 10 returned out of 25 total and some comments parsed, the header reads "[recent
			// 10 of 25]"; otherwise it shows the parsed count, such as "[0]".
			if(photo.commentsReturned!=-1 && photo.totalComments!=-1 && comments.size()>0)
				str="recent "+photo.commentsReturned + " of "
					+ photo.totalComments;
			else
				str=""+comments.size();
			
			item = new StringItem("", "\n\nComments\n["+str+"]\n");
			((StringItem)item).setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			form.append(item);
			
			if(comments.isEmpty()){
				form.append(new StringItem("", "Be the first to add a comment!\n"));
			}else{
				for (Enumeration e = comments.elements(); e.hasMoreElements();) {
					item = (Item) e.nextElement();
					form.append(item);
				}
			}
			
		}

	}

	private static boolean isNotEmpty(String s) {
		return (s != null && !s.equals(""));
	}
	private static void appendField(Form form, String label, String str) {
		// A null or empty value leaves the row out entirely instead of showing an empty label.
		if (isNotEmpty(str)) {
			Item item = new StringItem(label, str + "\n");
			item.setLayout(Item.LAYOUT_LEFT);
			form.append(item);
		}
	}
	
	/**
	 * Synchronized, so overlapping refresh threads run one at a time. Any Throwable is printed,
	 * and the connection is closed in all cases. The title then reports the outcome, and the form
	 * is refilled without the "[updating]" marker.
	 */
	private synchronized boolean refresh() {
		boolean result = false;

		try {
			setTitle("Updating photo info...");

			String url = PHOTO_INFO_URL + photoQuery;
			InputStream in = connection.getInputStream(url);

			// Passes infoLoaded, so once the details are known a later refresh updates only the
			// comment data.
			result = parseResponse(in, photo.infoLoaded);

			in.close();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			connection.close();
		}

		setTitle(result ? "" : "Unable to update photo info");
		fillForm(false);

		return result;
	}

	private void setTitle(String title) {
		this.infoForm.setTitle(title);
	}

	private boolean parseResponse(InputStream in, boolean noPhotoInfoLoad) throws IOException,
			XmlPullParserException {
		// Cleared before parsing, so a response that is not "ok" leaves an empty comment list
		// rather than old entries.
		comments.removeAllElements();

		XmlParser xml = new XmlParser();
		xml.setInput(new InputStreamReader(in));
		xml.next();
		// The first attribute of the root element is taken as the status; anything other than "ok"
		// returns false and leaves the photo's fields untouched.
		String status = xml.getAttributeValue(0);
		if (!status.equals("ok"))
			return false;

		String tag;
		// Walks the children of the root until its end tag. Each branch must consume its element
		// through the closing tag, which the require at the end of the loop checks.
		while (xml.next() != XmlPullParser.END_TAG) {
			xml.require(XmlPullParser.START_TAG, null, null);

			tag = xml.name;
			if (tag.equals("comments")) {
				parseComments(xml);
			} else if (tag.equals("comments_returned")) {
				photo.commentsReturned = Integer.parseInt(xml.nextText());
			} else if (tag.equals("total_comments")) {
				photo.totalComments = Integer.parseInt(xml.nextText());
			} else if (noPhotoInfoLoad) {
				xml.skip();
			} else if (tag.equals("username")) {
				photo.setOwnerName(xml.nextText());
			} else if (tag.equals("description")) {
				String description = xml.nextText();
				// An empty description is stored as null.
				photo.description = description.equals("") ? null
						: description;
			} else if (tag.equals("taken")) {
				photo.takenOn = xml.nextText();
			} else if (tag.equals("title")) {
				photo.setTitle(xml.nextText());
			} else if (tag.equals("location")) {
				photo.location = xml.nextText();
			} else if (!photo.isWalleted() && tag.equals("isfavourite")){
				boolean isFavorite= xml.nextText().equals("1") ? true:false;
				photo.setFavorite(isFavorite);
			} else if (tag.equals("tags")) {
				parseTags(xml);
			} else if (tag.equals("visibility")) {
				parseVisibility(xml);
			} 
			else {
				xml.skip();
			}
			xml.require(XmlPullParser.END_TAG, null, tag);
		}
		// Marked loaded only after the whole response has been parsed.
		photo.setInfoLoaded();

		return true;
	}

	
	private void parseTags(XmlParser xml) throws IOException, XmlPullParserException {
		String tag;
		while (xml.next() != XmlPullParser.END_TAG) {
			xml.require(XmlPullParser.START_TAG, null, null);

			tag = xml.name;
			if (tag.equals("tag")) {
				
				String tagStr = xml.nextText();
				if (photo.tags == null) {
					photo.tags = new Vector();
				}
				// The tag vector is not cleared between refreshes; the contains check keeps a
				// repeated refresh from doubling the tags.
				if (!photo.tags.contains(tagStr)) {
					photo.tags.addElement(tagStr);
				}
			} 
			else {
				xml.skip();
			}
		}
	}
	
	private void parseVisibility(XmlParser xml) throws IOException, XmlPullParserException {
		String tag;
		while (xml.next() != XmlPullParser.END_TAG) {
			xml.require(XmlPullParser.START_TAG, null, null);

			tag = xml.name;
			if (tag.equals("ispublic")) {
				// Only the exact text "1" sets a flag; any other value clears it.
				photo.isPublic = (xml.nextText().equals("1") ? true : false);
			} else if (tag.equals("isfriend")) {
				photo.isFriend = (xml.nextText().equals("1") ? true : false);
			} else if (tag.equals("isfamily")) {
				photo.isFamily = (xml.nextText().equals("1") ? true : false);
			}			
			else {
				xml.skip();
			}
		}
	}

	private void parseComments(XmlParser xml) throws IOException,
			XmlPullParserException {
		Item item;
		String tag;
		String comment;
		String author;
		String commentDate;

		while (xml.next() != XmlPullParser.END_TAG) {
			xml.require(XmlPullParser.START_TAG, null, null);

			tag = xml.name;
			if (tag.equals("comment")) {
				// Children missing from a comment leave their value as an empty string.
				comment = "";
				author = "";
				commentDate = "";

				while (xml.next() != XmlPullParser.END_TAG) {
					xml.require(XmlPullParser.START_TAG, null, null);

					tag = xml.name;
					if (tag.equals("content")) {
						comment = xml.nextText();
					} else if (tag.equals("authorname")) {
						author = xml.nextText();
					} else if (tag.equals("datecreate")) {
						commentDate = xml.nextText();
					} else {
						xml.skip();
					}

					xml.require(XmlPullParser.END_TAG, null, tag);
				}

				// the creation date is given in seconds
				commentDate = Utils.formatDate(Long.parseLong(commentDate) * 1000L, true);
				// The label carries the formatted date and author, and the text carries the
				// comment body; the date is converted from seconds to milliseconds before
				// formatting.
				item = new StringItem("\n" + commentDate + ", " + author
						+ " says:\n", comment + "\n");
				((StringItem)item).setFont(plainFont);
				comments.addElement(item);
			} else {
				xml.skip();
			}
		}
	}


	/**
	 * Static entry point used by refreshTask, which passes in its owning screen.
	 */
	public static boolean runRefresh(PhotoInfoScreen screen) {
		return screen.refresh();
	}
}
