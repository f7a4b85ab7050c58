package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;
import com.yahoo.zonetag.browser.data.ChannelIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds data relevant to the application, i.e. the channels and photos
 */
public final class AppModel
{
	/**
	 * Set once by init and never cleared; getInstance throws until init has run.
	 */
	private static AppModel instance;
	public static ZTMBMIDlet app;
	private Hashtable photoCache;
	/**
	 * Static, so ensureCacheCleanup enqueues the cleanup job at most once per run. It stays false
	 * while CACHING is off, so each call then just returns.
	 */
	private static boolean cacheCleanupScheduled = false;

	//authentication fields
	public String tokenParam = "";
	public String userToken = "";

	/**
	 * Loads a user chosen token from app storage and updates token parameters
	 * so that any authentication sensitive request will carry this data.
	 * 
	 * @return true if a token exists and was loaded, false otherwise
	 */
	public final boolean loadUserToken()
	{
		byte[] buffer = null;
		String userTokenStr = "";
		boolean success = false;
		// When no record exists, both token fields keep their previous values and false is
		// returned.
		if ((buffer = RecordHelper.readRecord(ZTMBMIDlet.RS_USERTOKEN, false)) != null) {
			// Decoded with the platform default encoding.
			userTokenStr = new String(buffer);
			// The leading '&' lets this follow other query parameters, e.g. "?a=1&usertoken=abc".
			// It stays empty until a token is loaded.
			tokenParam = "&usertoken=" + userTokenStr;
			this.userToken = userTokenStr;
			success = true;
		}
		return success;
	}

	/**
	 * Private constructor limits external instantiation
	 */
	private AppModel()
	{
		photoCache = new Hashtable();
	}

	/**
	 * Static retrieval method.
	 * 
	 * @return The instance of the model created by init
	 * @throws IllegalStateException if the model has not been instantiated yet
	 */
	public static AppModel getInstance()
	{
		if (instance == null) {
			throw new IllegalStateException("Model instance has not be instantiated yet");
		}
		return instance;
	}

	public static AppModel init(ZTMBMIDlet midlet)
	{
		// Replaced on every init call, even when the instance already exists.
		app = midlet;
		if (instance == null) {
			instance = new AppModel();
			DebugLog.log("instantiating model", 3, DebugLog.CAT_MODEL);
		}
		return instance;
	}

	/**
	 * scheduleCacheCleanup 
	 * 
	 * @param age - Anything this old is deleted (given age in milli)
	 */
	private void scheduleCacheCleanup(final long age)
	{
		if (!ZTMBMIDlet.CACHING) {
			return;
		}

		// Set before the job runs, so a later ensureCacheCleanup does not enqueue another job even
		// if this one fails.
		cacheCleanupScheduled = true;
		JobRunner.enqueue(new Job()
		{
			//two days by default; files older than this are deleted
			public long maxAgeMillis = 172800000;
			public long cutoffTime;
			{
				// The given age overrides the two-day default. The cutoff is fixed when the job is
				// created, not when it runs: with 172800000 ms (2 × 24 × 3600 × 1000), files last
				// modified more than two days before enqueueing are deleted.
				maxAgeMillis = age;
				cutoffTime = System.currentTimeMillis() - maxAgeMillis;
			}

			public void run()
			{
				String cacheRoot = Streamer.getCacheRoot();
				if (cacheRoot == null) {
					return;
				}
				deleteFiles(cacheRoot);
			}

			public String toString()
			{
				return "CleanCachedFiles: " + super.toString();
			}

			private void deleteFiles(String root)
			{
				FileConnection connection = null;
				FileConnection connection2 = null;
				try {
					connection = (FileConnection) Connector.open(root);
					DebugLog.log(this + ": examining " + root, 1, DebugLog.CAT_JOB);
					final Enumeration entries = connection.list();
					while (entries.hasMoreElements()) {
						// FileConnection.list gives directory names ending in '/', so root and
						// each subdirectory path must end with '/' for this concatenation to form
						// a child URL.
						String path = root + (String) entries.nextElement();

						//we dont delete the debug log file
						if (path.equals(DebugLog.logPath())) {
							continue;
						}
						try {
							connection2 = (FileConnection) Connector.open(path);
							if (connection2.isDirectory()) {
								// Old files inside subdirectories are deleted, but the directories
								// themselves never are.
								deleteFiles(path);
							} else {
								if (connection2.lastModified() < this.cutoffTime) {
									connection2.delete();
								}
							}
						} catch (Exception ex) {
							// A failing entry is logged and skipped; the rest of the directory is
							// still examined.
							ex.printStackTrace();
							DebugLog.log(this + ": exception in " + path + ", " + ex, 1, DebugLog.CAT_JOB);
						}
						// Closed per entry, so at most one child connection is open at a time.
						if (connection2 != null)
							connection2.close();
						connection2 = null;
					}

					connection.close();
					connection = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (connection != null)
							connection.close();
						if (connection2 != null)
							connection2.close();
					} catch (Exception e) {
						;
					}
				}
			}

		});
	}

	private void scheduleDefaultCacheCleanup()
	{
		//two days
		this.scheduleCacheCleanup(172800000);
	}

	public final void ensureCacheCleanup()
	{
		if (!cacheCleanupScheduled) {
			this.scheduleDefaultCacheCleanup();
		}
	}

	/**
	 * Loads the channel list by reading in stream and parsing it.
	 */
	public final void loadChannels(final ChannelIndex in_index, boolean fromCache)
	{
		Streamer loadHelper = new Streamer(false, false);
		ByteArrayInputStream in = loadHelper.getInputStream(in_index.name);
		try {
			// A null stream leaves the index unfilled, and fetchChannelIndex then returns null.
			if (in != null) {
				parseChannels(in, in_index);
			}
		} catch (Exception ex) {
			DebugLog.log("Model.loadChannels: " + ex.toString(), 0, DebugLog.CAT_MODEL);
			ex.printStackTrace();
			// Only cached loads alert the user and go back; otherwise the failure shows only as an
			// index that is not ready.
			if (fromCache) {
				this.app.errAlert("Unable to load channels. Returning...");
				this.app.goBack();
			}
			return;
		} catch (Error err) {
			DebugLog.log("Model.loadChannels: " + err.toString(), 0, DebugLog.CAT_MODEL);
			err.printStackTrace();
			// suppress the error and resize the pools
			ZTMBMIDlet.s_instance.handleError();
			// The retry runs inside this call, so this stream stays open until the retry returns
			// and the finally below closes it.
			this.loadChannels(in_index, fromCache);
			return;
		} finally {
			loadHelper.close();
		}
	}

	/**
	 * fetchChannelIndex. The channel Index is an object which holds the root of
	 * the main channel tree.
	 * 
	 * @return channelIndex, or null if it could not be loaded
	 */
	public final ChannelIndex fetchChannelIndex()
	{
		ChannelIndex index = new ChannelIndex("http://service.example/services/rest/v1/generateChannelXML.php?subchannel=main");
		this.loadChannels(index, false);
		if (!index.isReady()) {
			return null;
		}
		return index;
	}

	/**
	 * Parses the channel lists response from the server.
	 * <p> 
	 * Tokens used are:
	 * <ul>
	 * <li>owner: the user name</li>
	 * <li>welcome_message: the welcome message</li>
	 * <li>location: country, state, city and zipcode of the user</li>
	 * <li>channel: title, url, id and lastupdate of a channel</li>
	 * </ul>
	 * Other elements are skipped.
	 * 
	 * @param in
	 *            The input stream to parse
	 * @param index
	 *            The index where the channels are stored.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static void parseChannels(InputStream in, ChannelIndex index) throws IOException, XmlPullParserException
	{
		XmlParser parser;
		Vector list = new Vector();
		parser = new XmlParser();
		parser.setInput(new InputStreamReader(in));
		// Moves to the root element; the loop then reads its children until the root's end tag.
		parser.next();

		//we go through each element of the children
		while (parser.next() != XmlPullParser.END_TAG) {
			// Each child must be a start tag; anything else throws and aborts the whole parse.
			parser.require(XmlPullParser.START_TAG, null, null);
			final String tag = parser.name;

			if (tag.equals("owner")) {
				// The header is refreshed as each field arrives, not after the whole document.
				ZTMBMIDlet.setUserName(parser.nextText());
				//refresh the header
				ZTMBMIDlet.s_instance.refreshMainHeader(index, true, false, false);
			} else if (tag.equals("welcome_message")) {
				ZTMBMIDlet.setWelcomeMsg(parser.nextText());
				//refresh the header
				ZTMBMIDlet.s_instance.refreshMainHeader(index, false, false, true);
			} else if (tag.equals("location")) {
				while (parser.next() != XmlPullParser.END_TAG) {
					parser.require(XmlPullParser.START_TAG, null, null);
					String name = parser.name;
					DebugLog.log(tag, 3, DebugLog.CAT_PARSER);

					if (name.equals("country")) {
						ZTMBMIDlet.setUserCountry(parser.nextText());
					} else if (name.equals("state")) {
						ZTMBMIDlet.setUserState(parser.nextText());
					} else if (name.equals("city")) {
						ZTMBMIDlet.setUserCity(parser.nextText());
						//refresh the header
						ZTMBMIDlet.s_instance.refreshMainHeader(index, false, true, false);
					} else if (name.equals("zipcode")) {
						ZTMBMIDlet.setUserZip(parser.nextText());
					} else {
						parser.skip();
					}
					parser.require(XmlPullParser.END_TAG, null, name);
				}
			} else if (tag.equals("channel")) {

				String title = "";
				String url = "";
				String id = "";

				long lastUpdate = 0;
				while (parser.next() != XmlPullParser.END_TAG) {
					parser.require(XmlPullParser.START_TAG, null, null);
					String name = parser.name;
					DebugLog.log(tag, 3, DebugLog.CAT_PARSER);

					if (name.equals("title")) {
						title = parser.nextText();
					} else if (name.equals("url")) {
						url = parser.nextText();
					} else if (name.equals("id")) {
						id = parser.nextText();
					} else if (name.equals("lastupdate")) {
						// A non-numeric value throws NumberFormatException, which abandons the
						// whole channel list in loadChannels.
						lastUpdate = Long.parseLong(parser.nextText());
					} else {
						parser.skip();
					}
					parser.require(XmlPullParser.END_TAG, null, name);
				}

				DebugLog.log("Title:       " + title, 11, DebugLog.CAT_MODEL);
				DebugLog.log("Link:       " + url, 11, DebugLog.CAT_MODEL);

				Channel channel = new Channel(url, title);
				channel.id = id;
				channel.childCount = -1;
				list.addElement(channel);
			} else {
				parser.skip();
			}
			// Every branch above must leave the parser on this tag's end tag.
			parser.require(XmlPullParser.END_TAG, null, tag);
		}

		// The list is handed over only after a complete parse, so a failure part way never sets a
		// partial list.
		index.setChildren(list);
	}

	/**
	 * Parses a channel response from the server. The meta element holds the
	 * channel details and its subchannels, the ps element its photos. Other
	 * elements are skipped.
	 * 
	 * @param in
	 *            The input stream to parse
	 * @param channel
	 *            The channel where results are stored.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void parseChannel(InputStream in, Channel channel) throws IOException, XmlPullParserException
	{
		if (in == null) {
			return;
		}
		XmlParser parser;
		parser = new XmlParser();
		parser.setInput(new InputStreamReader(in));

		//declare some useful string
		String rsp = "rsp";
		String meta = "meta";
		String ps = "ps";

		DebugLog.log("parseChannel", 5, DebugLog.CAT_PARSER);

		parser.next();
		// The root must be rsp, otherwise the parse throws.
		parser.require(XmlPullParser.START_TAG, null, rsp);
		//we go through each element of the children
		while (parser.next() == XmlPullParser.START_TAG) {
			parser.require(XmlPullParser.START_TAG, null, null);
			String tag = parser.name;

			if (tag.equals(meta)) {
				parseSubchannels(parser, channel);
			} else if (tag.equals(ps)) {
				parsePhotos(parser, channel);
			} else {
				parser.skip();
				// skip has already consumed up to this tag's end tag, so the end check below is
				// bypassed.
				continue;
			}
			parser.require(XmlPullParser.END_TAG, null, tag);
		}
		// The loop stops at the first event that is not a start tag, which must be rsp's end tag.
		parser.require(XmlPullParser.END_TAG, null, rsp);
	}

	/**
	 * parseSubchannels.<br>
	 * Reads the channel details and its subchannels.
	 * 
	 * @param parser
	 * @param channel The channel where results are stored.
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	private void parseSubchannels(XmlParser parser, Channel channel) throws IOException, XmlPullParserException
	{
		while (parser.next() != XmlPullParser.END_TAG) {
			parser.require(XmlPullParser.START_TAG, null, null);
			String tag = parser.name;

			DebugLog.log(tag, 3, DebugLog.CAT_PARSER);
			if (tag.equals("subchannels")) {
				//we now iterate throught the subcategories
				DebugLog.log("Starting subchannels", 3, DebugLog.CAT_PARSER);
				// Each subchannel entry consumes up to its own end tag. No end check is made here,
				// and errors inside an entry are swallowed by parseSubchannel.
				while (parser.next() != XmlPullParser.END_TAG) {
					parser.require(XmlPullParser.START_TAG, null, null);
					String subTag = parser.name;
					if (subTag.equals("subchannel")) {
						parseSubchannelEntry(parser, channel);
					} else {
						parser.skip();
					}

				}

			} else if (tag.equals("searchable")) {
				channel.setSearchEnabled(parser.nextText());
			} else if (tag.equals("title")) {
				channel.title = parser.nextText();
			} else if (tag.equals("id")) {
				channel.id = parser.nextText();
			} else if (tag.equals("count")) {
				//photos in container
				String pages = parser.nextText();
				try {
					// A malformed count is ignored, and pageSize keeps its previous value.
					channel.pageSize = Integer.parseInt(pages);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (tag.equals("empty_message")) {
				channel.emptyMessage = parser.nextText();
			} else {
				parser.skip();
			}

			parser.require(XmlPullParser.END_TAG, null, tag);
		}
	}

	private void parseSubchannelEntry(XmlParser parser, Channel channel)
	{
		parseSubchannel(parser, channel, "");
	}

	private void parseSubchannel(XmlParser parser, Channel channel, String prefix)
	{
		try {
			DebugLog.log("Starting subchannel", 3, DebugLog.CAT_PARSER);
			String subChannelTitle = null;
			String subChannelUrl = null;

			while (parser.next() != XmlPullParser.END_TAG) {
				parser.require(XmlPullParser.START_TAG, null, null);
				final String tag = parser.name;

				if (tag.equals("title")) {
					// The title is listed as an extra item even when the entry has no url and so
					// gets no link.
					subChannelTitle = prefix + parser.nextText();
					channel.addExtraItem(subChannelTitle);
				} else if (tag.equals("url")) {
					subChannelUrl = parser.nextText();
				} else if (tag.equals("directurl")) {
					// Whichever of url and directurl comes last wins.
					subChannelUrl = Channel.markAsLink(parser.nextText());
				} else if (tag.equals("subchannel")) {
					//nested subchannels get a deeper prefix
					parseSubchannel(parser, channel, prefix + ZTMBMIDlet.SC_PREFIX);
				} else {
					parser.skip();
				}
			}

			DebugLog.log("subChannelTitle=" + subChannelTitle, 3, DebugLog.CAT_PARSER);
			DebugLog.log("subChannelUrl=" + subChannelUrl, 3, DebugLog.CAT_PARSER);

			if ((subChannelTitle != null) && (subChannelUrl != null)) {
				channel.putLink(subChannelTitle, subChannelUrl);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (XmlPullParserException pe) {
			pe.printStackTrace();
		}
	}

	/**
	 * loadPhotos.<br>
	 * Loads and parses the given channel. If nothing was loaded, the channel
	 * gets an empty list.
	 * 
	 * @param in_channel
	 */
	public final void loadPhotos(Channel in_channel)
	{
		DebugLog.log("Model.loadPhotos START with in_channel: " + in_channel, 1, DebugLog.CAT_MODEL);

		Streamer loadHelper = new Streamer(false, false);
		try {
			// A null stream makes parseChannel return without parsing anything.
			this.parseChannel(loadHelper.getInputStream(in_channel.path), in_channel);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("Model.loadPhotos: " + e.toString(), 0, DebugLog.CAT_MODEL);
		} catch (Error er) {
			DebugLog.log("Model.loadPhotos: " + er.toString(), 0, DebugLog.CAT_MODEL);
			er.printStackTrace();
			//this will free up allocated space, and resize the pools
			ZTMBMIDlet.s_instance.handleError();
			// The retry runs before the finally below closes this stream.
			this.loadPhotos(in_channel);
		} finally {
			loadHelper.close();
		}

		//empty items
		if (!in_channel.isReady()) {
			in_channel.setChildren(new Vector(0));
		}
	}

	/**
	 * parsePhotos.<br>
	 * Parses the photo entries into a vector of photo data which is set as
	 * the channel's children.
	 * 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parsePhotos(XmlParser in, Channel page) throws IOException, XmlPullParserException
	{
		String tagWhole = "p";
		String tagTitle = "title";
		String tagOwner = "owner";
		String tagId = "fid";

		Vector photoList = new Vector(50);

		Photo nextPhoto = null;
		PhotoData photoData = null;

		while (in.next() != XmlPullParser.END_TAG) {
			// Children of ps other than p are skipped whole.
			if (!in.name.equals(tagWhole)) {
				in.skip();
				continue;
			}

			//this is a photo entry
			in.require(XmlPullParser.START_TAG, null, null);

			//temporary variables we require
			String photoTitle = null;
			String photoOwner = null;
			// Stays -1 when the entry has no fid.
			int photoId = -1;

			while (in.next() != XmlPullParser.END_TAG) {
				in.require(XmlPullParser.START_TAG, null, null);
				String tag = in.name;
				if (tag.equals(tagTitle)) {
					photoTitle = in.nextText();
				} else if (tag.equals(tagOwner)) {
					photoOwner = in.nextText();
				} else if (tag.equals(tagId)) {
					photoId = Integer.parseInt(in.nextText());
				} else {
					in.skip();
				}

				//and close this item
				in.require(XmlPullParser.END_TAG, null, tag);
			}

			// When equal data is already cached, the earlier Photo and its data come back. The
			// flags below are then set on that shared data and stay set across channels, since
			// nothing here clears them.
			Photo myPhoto = getPhoto(new PhotoData(photoId, photoTitle, photoOwner));
			photoData = myPhoto.data;

			//photos of the user, or all photos of the "My Photos" channel, are flagged as own
			String channelTitle = page.title;
			// page.title must not be null here.
			if ((ZTMBMIDlet.USERNAME != null && ZTMBMIDlet.USERNAME.equals(photoOwner)) || channelTitle.equalsIgnoreCase(ZTMBMIDlet.CH_MYPHOTOS)) {
				photoData.flagged = true;
			}

			if (channelTitle.equals(ZTMBMIDlet.CH_WALLETS)) {
				//flag and favorite
				photoData.flagged = true;
				photoData.favorite = true;
			} else if (channelTitle.equals(ZTMBMIDlet.CH_FAVS)) {
				photoData.favorite = true;
			}

			//add the entry to the list
			photoList.addElement(photoData);

			// Called after each photo with the running count: 1, 2, 3, ...
			page.setPage(photoList.size());

			//and close this item
			in.require(XmlPullParser.END_TAG, null, tagWhole);
		}

		//and the vector
		page.setChildren(photoList);
	}

	/**
	 * A hashtable cache allows us to get callbacks to update existing photos
	 * <p>
	 * Hash function is defined on photo.
	 * 
	 * @param info The photo data to check for.
	 * @return If it exists from before, then that photo. Otherwise, a new
	 *         cached photo for the data (null for null data).
	 */
	public final Photo getPhoto(PhotoData info)
	{
		if (info == null) {
			return null;
		}

		// Lookup relies on PhotoData's equals and hashCode. Entries are removed only by clear.
		Photo exists = (Photo) photoCache.get(info);
		if (exists == null) {
			exists = new Photo(info);

			//now we can cache
			cachePhoto(exists);
		}

		return exists;
	}

	/**
	 * Caches a photo item under its data so it can easily be found by GUI at
	 * later time.
	 * 
	 * @param photo
	 */
	public final void cachePhoto(Photo photo)
	{
		//null items are never stored
		if (photo == null) {
			return;
		}
		PhotoData info = photo.data;

		if (info != null) {
			// Replaces any photo cached under equal data.
			photoCache.put(info, photo);
		}
	}

	/**
	 * gets the selected channel node. returns null on error.
	 * 
	 * @return
	 */
	private static Menu getSelectedChannelNode()
	{
		Menu result = null;
		try {
			// Any failure here, such as an unexpected screen type or no selected item, yields null
			// through the catch below.
			BaseScreen content = (BaseScreen) MainCanvas.instance.content;
			if (content instanceof ChannelListPanel) {
				Menu list = ((ChannelListPanel) content).channelList;
				AccordionPane pane = (AccordionPane) list.getSelectedItem();
				result = pane.channelStrip;
			} else if (content instanceof PhotoPanel) {
				result = ((PhotoPanel) content).pager;
			}
		} catch (Exception e) {
			DebugLog.log("Model.getSelectedChannel: could not complete request, returning null channel", 5, DebugLog.CAT_MODEL);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gets the channel of the node from {@link #getSelectedChannelNode()}.
	 * 
	 * @return The selected channel (null on error).
	 */
	private Channel getSelectedChannel()
	{
		Channel result = null;
		Menu node = getSelectedChannelNode();
		if (node != null) {
			// A dataModel that is not a Channel throws ClassCastException to the caller.
			result = (Channel) node.dataModel;
		}
		return result;
	}

	/**
	 * @return A job which will attempt to load the selected channel, or null
	 *         if no channel is selected.
	 */
	public final XmlJob getSelection()
	{
		Channel chan_list = null;
		XmlJob loadChannel = null;

		chan_list = this.getSelectedChannel();
		if (chan_list != null) {
			loadChannel = new XmlJob(chan_list, null);
		}

		//error, return null
		return loadChannel;
	}

	/**
	 * getSelectedPhoto.
	 * <p>
	 * Retrieves the currently selected photo from the selected channel.
	 * 
	 * @return Selected photo or null.
	 */
	private Photo getSelectedPhoto()
	{
		Photo photo = null;
		//get the selected photo from channel
		int pos = -1;
		try {
			Menu selectedNode = this.getSelectedChannelNode();
			if (selectedNode != null) {
				pos = selectedNode.getSelectedAbsoluteIndex();
			}

			// -1 means no node or no selection.
			if (pos != -1) {
				//only get photo if a valid selection
				Channel myphotos = this.getSelectedChannel();
				photo = myphotos.getPhoto(pos);
			}
		} catch (Exception e) {
			DebugLog.log("Model.getSelectedPhoto: could not complete request", 5, DebugLog.CAT_MODEL);
			e.printStackTrace();
		}
		return photo;
	}

	/**
	 * getPhotoInfo.<br>
	 * 
	 * @return Populated queued photo object, or null if no photo is selected
	 */
	public final QueuedImage getSelectedImageJob()
	{
		Photo thisItem = this.getSelectedPhoto();
		if (thisItem != null) {
			BaseScreen screen = (BaseScreen) MainCanvas.instance.content;
			return new QueuedImage(null, thisItem.getFlickrId(), screen.getImageSize());
		}
		return null;
	}

	/**
	 * clear.
	 * Clears the photo cache and resets the canvas.
	 */
	public final void clear()
	{
		photoCache.clear();
		//we must reset the canvas
		MainCanvas.instance.reset();
	}
}
