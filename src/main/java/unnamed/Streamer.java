/*
 * Fetches the bytes of an http: or file: URL and, when caching is on, keeps http downloads as
 * files in a folder on a memory card or drive found through the FileConnection API. `getBytes`
 * adds a token and location to some URLs, encodes the URL, drops an outdated cached copy, then
 * loads from disk, downloads and writes the file, or just downloads. Results go into the shared
 * `data` field, which `close` clears on any failure, so a null result means nothing was loaded.
 * Each active instance sits in a static list that `closeAll` empties. An optional listener
 * receives the content size and, after loading, an image decoded from the bytes.
 */
package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads the content of a url over HTTP or from a file, and uses the FileConnection
 * interface (JSR-75) to cache downloads on a memory card, if present.
 */
public final class Streamer {
	/**
	 * The result of the latest load; it is reset to null at the start of `getBytes` and by
	 * `close`.
	 */
	private byte[] data;
	private static String cacheRoot  = null;
	private static String cardRoot   = "file:///CFCard/";
	private static String driveRoot  = "file:///E:/";
	private static String cacheFolder = "ZTMB/";
	private static String	fileExtension		= ".txt";
			
	private ImageSink listener = null;
	private int listenerId;
	/**
	 * Shared by all instances and created by the first constructor call; `getBytes` adds to it and
	 * `close` removes from it.
	 */
	private static Vector streamers = null;	
	/**
	 * Measured in seconds; 0 means any cached copy found by `checkAndClearCache` is deleted.
	 */
	public long cacheMaxAge = 0;
	public boolean cachingEnabled = true;
	public boolean cacheOnLoad = true;
	
	public Streamer(){	
		if( streamers == null){
			streamers = new Vector();
		}
		// The global flag takes precedence, so caching stays off whenever it is off.
		if (!ZTMBMIDlet.CACHING){
			cachingEnabled = false;
		}	
	}
	
	/**
	 * @param thisCachingEnabled true if you'd like caching if the CACHING feature is on
	 * @param thisCacheOnLoad true to clear an outdated cache entry before loading
	 */
	public Streamer(boolean thisCachingEnabled, boolean thisCacheOnLoad){
		this();
		// The argument is applied only when global caching is on.
		if (ZTMBMIDlet.CACHING){
			this.cachingEnabled = thisCachingEnabled;	
		}
		cacheOnLoad = thisCacheOnLoad;
	}
	
	public static boolean isCacheAvailable(){
		if (!ZTMBMIDlet.CACHING){
			return true;
		}
		// When caching is on, this is true once a root has been resolved, probing for one if
		// needed.
		return (cacheRoot != null) || (getCacheRoot() != null);
	}

	/**
	 * Returns FileConnection path to App's cache folder, or null if it is unavailable.
	 */
	public static synchronized String getCacheRoot(){
		// The card root is probed first, and the drive root only if the card root does not exist.
		if( cacheRoot == null){
			FileConnection fc = null;
			try{
				fc = (FileConnection)Connector.open(cardRoot);
				if (fc.exists()) {
					cacheRoot = cardRoot;
				}				
			} catch ( Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try{
					fc.close();
				} catch (Exception ex){
				}
			}
			if( cacheRoot == null){
				try{
					fc = (FileConnection)Connector.open(driveRoot);
					if (fc.exists()) {
						cacheRoot = driveRoot;
					}
				} catch ( Exception ex) {
					ex.printStackTrace();
				}
				finally {
					try{
						fc.close();
					} catch (Exception ex){
					}
				}
			}
			// The app folder is created if missing. If free space is below the minimum, global
			// caching is switched off, but the root stays set.
			if( cacheRoot != null){
				
				cacheRoot = cacheRoot + cacheFolder;
				try{
					fc = (FileConnection)Connector.open(cacheRoot);
					if (!fc.exists()) {
						fc.mkdir();
					}
					long avail = fc.availableSize();
					if (avail < ZTMBMIDlet.MIN_DSKMEM_BYTES){
						ZTMBMIDlet.CACHING = false;
					}
					// Reports space in megabytes, for example 5242880 bytes is logged as 5.0.
					DebugLog.log("available space on disk=" + 1.0*avail/(1024*1024)+ " MB, caching on disk="+ZTMBMIDlet.CACHING,
							1, DebugLog.CAT_MODEL);					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					try{
						fc.close();					
					} catch (Exception ex) {						
					}					
				}		
			}
		}
		
		return cacheRoot;
	}
	
	/**
	 * Checks if we have a cache of this url on disk.  If it is too old, clear it.
	 * @param url
	 * @param bAddToken: whether to add the token parameter or not.
	 */
	private void checkAndClearCache(String url, boolean bAddToken){
		if( !cachingEnabled){
			return;
		}
		if(!isFileUrl(url)){
			// Lets the URL match the name `getBytes` used after adding the token; `getBytes`
			// passes false because it has already added it.
			if (bAddToken){
	          url = url + AppModel.getInstance().tokenParam;	          
			}
        }
		String fname = getFilename(url);
		if (fname == null){
			return;
		}
		DebugLog.log("Streamer.checkAndClearCache: checking cache for "+fname, 4, DebugLog.CAT_CACHE);
        // Both times are in seconds, so `cacheMaxAge` is compared in seconds.
        long now = (new Date()).getTime()/1000;
        long lastMod;
        FileConnection fc = null;
		try {		    
            fc = (FileConnection)Connector.open(fname);
	        if( fc.exists()){
	            lastMod = fc.lastModified()/1000;
	            DebugLog.log("Streamer.checkAndClearCache -- file mod="+lastMod + ", xml mod=" +cacheMaxAge, 4, DebugLog.CAT_CACHE);
	            // For example, with `cacheMaxAge` 3600 a file last changed 4000 s ago is deleted,
	            // while one changed 100 s ago is kept.
	            if( (0==cacheMaxAge) || ( (now - lastMod) > cacheMaxAge ) ){
	                DebugLog.log("Streamer.checkAndClearCache: removing old cache of "+fname, 2, DebugLog.CAT_CACHE);
	                fc.delete();
		        }
	        }
        } catch ( IOException ex ) {
            // A failure is only logged, and the load still goes ahead.
            DebugLog.log("Streamer.checkAndClearCache: could not delete "+fname, 0, DebugLog.CAT_STREAMER);
        }
		finally {
            try{
                if (fc != null) fc.close();
            } catch (IOException ex) {
            }
		}		
	}

	/**
	 * Is it a file: URL, or an http: URL?
	 */
	private static boolean isFileUrl(String url){
		return url.startsWith("file:");
	}
	
	/**
	 * Returns the name of the cache file for the given url, or null if there is no cache folder.
	 */
	private static String getFilename(String url){
		String fname;
		DebugLog.log("Streamer.getFilename: url="+url, 5, DebugLog.CAT_STREAMER);
		if (isFileUrl(url) ) {
			// A file: URL already names its own file, so it needs no cache folder.
			return url; 
		}
		String cacheRoot = getCacheRoot();
		if( cacheRoot == null){
			return null;
		}
		// For "...?width=75&height=75&flickrid=123" the directory is root + "75_75" and the file
		// is root + "75_75/123.txt". Width and height take the text up to the next '&'.
		if( url.indexOf("flickrid") >=0 ) {			
			int szidx;
			szidx = url.indexOf("width=");
			szidx = url.indexOf("&",szidx);
			String subpath = url.substring(url.indexOf("width=")+"width=".length(), szidx);
			String dirname = cacheRoot+subpath;
			
			szidx = url.indexOf("height=");
			szidx = url.indexOf("&",szidx);
			subpath = url.substring(url.indexOf("height=")+"height=".length(), szidx);
			dirname+= "_"+subpath;
			FileConnection fc = null;
			try{
				fc = (FileConnection)Connector.open(dirname);
				if (!fc.exists()) {
					fc.mkdir();
				}
				fc.close();
			} catch (IOException ex){
				DebugLog.log("Streamer.getFilename : "+ex.toString(),
						3, DebugLog.CAT_STREAMER);
			}
						
			szidx = url.indexOf("flickrid=");
			int szidx2 = url.indexOf("&",szidx);
			if ( szidx2 <0){
				subpath = url.substring(url.indexOf("flickrid=")+"flickrid=".length());
			} else {
				subpath = url.substring(url.indexOf("flickrid=")+"flickrid=".length(), szidx2);
			}
			dirname = dirname+ "/"+subpath;
			fname = dirname+fileExtension;
		} else{
			// Without a '?', indexOf gives -1, so start is 0 and the whole URL becomes the base
			// name.
			int start = url.indexOf("?") + 1;
			String basename = url.substring(start);
			basename = basename.replace('&', '_');
			basename = basename.replace('=', '_');
			basename = basename.replace('+', '_');
			basename = basename.replace('%', '_');
			
			// For "?a=1&b=2" the name is root + "xa_1_b_2.xml".
			fname = cacheRoot+"x" + basename + ".xml";
		}
		DebugLog.log("Streamer.getFilename: fname="+fname, 5, DebugLog.CAT_STREAMER);			
		if( fname.length() > 120){
			// Longer names are cut to 120 characters and then get ".xml" appended, giving 124
			// characters.
			fname = fname.substring(0, 120) + ".xml";
		}
		return fname;
	}
	
	private void loadFromDisk(String fname){
		if( !isFileUrl(fname) ){
			return;
		}
		DataInputStream dis = null;
		FileConnection fc = null;		
		try {
			fc = (FileConnection)Connector.open(fname);
			// A missing file leaves `data` null, which tells `cacheToDisk` to download.
			if (fc.exists()){
				DebugLog.log("Streamer.getInputStream: "+fname+" is already cached on disk", 3, DebugLog.CAT_STREAMER);			
				int contentLength = (int)fc.fileSize();
				if (listenerId == 0 && listener != null){
					listener.setDimensions(listenerId, contentLength);
				}
				dis = fc.openDataInputStream();					
				data = readBuf(dis, contentLength);
			}
		} catch (Exception ex){
			DebugLog.log("Streamer.getInputStream: error " + ex + ", fname="+fname,
				0, DebugLog.CAT_STREAMER);
			// Clears `data`, drops the listener and unregisters this streamer.
			close();
		}
		finally {
			try {
				if (fc != null){
					fc.close();
				} 
				if (dis != null){
					dis.close();
				} 
			} 
			catch (Exception e) {
				e.printStackTrace();
			}			
		}	
	}
		
	/**
	 * Loads the url from the disk cache, or downloads it and saves it to disk.
	 */
	private void cacheToDisk(String url){
		if(isFileUrl(url)){
			return;
		}
		String fname = getFilename(url);
		// With no cache folder the content is still downloaded, just not saved.
		if (fname == null){
			// no cache folder: download only
			downloadHttp(url);
			return;
		}
		FileConnection fc = null;
		OutputStream dos = null;
		try
		{
			loadFromDisk(fname);
			if (data == null) {
		        DebugLog.log("Streamer.getInputStream: caching from HTTP connection "+fname, 3, DebugLog.CAT_STREAMER);			
				downloadHttp(url);
				if (data != null){
					fc = (FileConnection)Connector.open(fname);
					// The file is written only if it did not already exist; otherwise the method
					// returns, and `finally` still closes the connection.
					if (!fc.exists()){
						fc.create();
					} else {
						// an existing cache file is left as it is
						return;
					}
					dos = fc.openOutputStream();
					dos.write(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("Streamer.getInputStream: "+e.toString(), 0, DebugLog.CAT_STREAMER);
			close();
		} 
		finally {
			try {
				if (fc != null){
					fc.close();
				} 
				if (dos != null){
					dos.close();
				} 
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Downloads the url from HTTP and stores in "data".
	 * @param url
	 */
	private void downloadHttp(String url ){
		if( isFileUrl(url)){
			return;
		}
		if (listener != null ){
			// Reports -1 before connecting, so the listener knows the size is not yet known.
			listener.setDimensions(listenerId, -1);
		}
		DataInputStream dis = null;
		HttpConnection hc = null;		
		try{			
			hc = (HttpConnection)Connector.open(url, Connector.READ);
	        DebugLog.log("Streamer.getInputStream: starting connection to "+url, 3, DebugLog.CAT_STREAMER);			
	        if (hc.getResponseCode() != HttpConnection.HTTP_OK){
				// A status other than 200 is thrown here and caught below, where `close` leaves
				// `data` null.
				throw new IOException("HTTP " + hc.getResponseCode() + " for " + url);
	        }

			// Defaults to 0 when the header is missing, which makes `readBuf` read to the end of
			// the stream.
			int contentLength = hc.getHeaderFieldInt("Content-Length", 0);
	        DebugLog.log("Streamer.getInputStream: CL = "+contentLength, 3, DebugLog.CAT_STREAMER);
			
	        if (listener != null ){
	        	listener.setDimensions(listenerId, contentLength);
	        }
	        DebugLog.log("Streamer.getInputStream: starting download from "+url, 3, DebugLog.CAT_STREAMER);			
			dis = hc.openDataInputStream();
	        DebugLog.log("Streamer.getInputStream: datainputstream opened "+url, 3, DebugLog.CAT_STREAMER);			
			
	        data = readBuf(dis, contentLength);			
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("Streamer.getInputStream: "+e.toString(), 0, DebugLog.CAT_STREAMER);
			close();
		} 
		finally {
			try {
				if (hc != null){
					hc.close();
				} 
				if (dis != null){
					dis.close();
				} 
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	private byte[] readBuf(DataInputStream dis, int cl) throws IOException {
		byte[] buf;
        DebugLog.log("Streamer.getBuf: cl="+cl + ", streamer="+this, 4, DebugLog.CAT_STREAMER);

        // With an unknown length, bytes are read one at a time until end of stream.
        if( cl<=0){
           ByteArrayOutputStream baos_buf = new ByteArrayOutputStream();
           int chr;
           while( (chr = dis.read()) != -1 ) {
               baos_buf.write(chr);
           }
           buf = baos_buf.toByteArray();
        }
        else {
            ByteArrayOutputStream baos_buf = new ByteArrayOutputStream();
            // With a known length, reads go in chunks of up to 4096 bytes; for example, 10000
            // bytes take at least three reads.
            byte[] chunk = new byte[Math.min(cl, 4096)];
            int remaining = cl;
            while (remaining > 0) {
                int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
                if (n < 0) {
                    // The stream ended before the declared length, so the load fails rather than
                    // returning a short buffer.
                    throw new EOFException();
                }
                baos_buf.write(chunk, 0, n);
                remaining -= n;
            }
            buf = baos_buf.toByteArray();
        }
		DebugLog.log("Streamer.getInputStream: download complete, cl="+cl, 3, DebugLog.CAT_STREAMER);
		
		if (listener != null) {
            DebugLog.log("Streamer.getBuf: imageLoaded, streamer="+this, 4, DebugLog.CAT_STREAMER);
			// Decoding assumes the bytes are an image whenever a listener is set.
			Image img = Image.createImage(buf, 0, buf.length);
			listener.setImage(listenerId, img);
		}
		return buf;
	}
	
	public final ByteArrayInputStream getInputStream(String url){
		data = getBytes(url);
		if (data != null) {
			return new ByteArrayInputStream(data);
		}
		return null;		
	}
	/**
	 * Returns the content of the url as bytes, either from http or disk, depending on 
	 * cacheroot availability, caching downloads on disk when caching is enabled.
	 */
	public final byte[] getBytes(String url) {
		// A null URL returns null without registering this streamer.
		if( url == null){
			return null;
		}
		data = null;
		streamers.addElement(this);
		if( !isFileUrl(url)){
			AppModel.getInstance();
	        if( url.indexOf("/services/rest/v1/") != -1){
	           // Paths containing "/services/rest/v1/" get the token parameter, and URLs with
	           // "XML" after the first character get the location parameter.
	           url += AppModel.getInstance().tokenParam;
	        }
	        if( url.indexOf("XML")>0 ) {
	        	url += ZTMBMIDlet.getLocationURL();
	        }
		}
		
        // Encoding happens before the cache check, so the expiry check and the load derive the
        // same file name.
        url = Utils.urlEncode(url);
		if (!isFileUrl(url)){
			if( cacheOnLoad &&  cachingEnabled){
				checkAndClearCache(url, /*token was applied*/ false );
			}
		}

        DebugLog.log("Streamer.getInputStream: "+url+ " streamercount="+streamers.size()+" "+this, 4, DebugLog.CAT_STREAMER);
		
		/** First Check for Cached Content */
		if(isFileUrl(url)){
			loadFromDisk(url);			
		} else if( cachingEnabled){
			cacheToDisk(url);
		} else {
			downloadHttp(url);
		}
		
		return data;		
	}
	public final void close(){	
		listener = null;
		data = null;
		if (streamers.removeElement(this)){
			DebugLog.log("Streamer.close: "+this + " streamercount="+streamers.size(), 4, DebugLog.CAT_STREAMER);
		}
	}
	
	/**
	 * Set this before `getBytes` so the size and the decoded image reach the listener.
	 */
	public final void setListener(int listenerId, ImageSink listener) {
		this.listener = listener;
		this.listenerId = listenerId;
	}

	public static void closeAll(){
		// close removes each streamer from the list: enumerate a copy
		Vector open = new Vector();
		for (int i = 0; i < streamers.size(); i++){
			open.addElement(streamers.elementAt(i));
		}
		Enumeration obj = open.elements();
		while (obj.hasMoreElements()) {
    		Streamer streamer;
			// Each close is guarded, so one failure does not stop the remaining streamers from
			// closing.
			try {
				streamer = (Streamer)obj.nextElement();
				streamer.close();
				DebugLog.log("Streamer.closeAll: closing... "+streamer, 1, DebugLog.CAT_STREAMER);			
			} catch (Exception e) {
				e.printStackTrace();
				DebugLog.log("Streamer.closeAll: ERROR! "+obj, 1, DebugLog.CAT_STREAMER);			
			}
		}	
	}
}
