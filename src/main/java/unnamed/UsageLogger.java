package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

/**
 * Maintains a buffer of usage log events which is sent to the server in
 * chunks once it grows beyond a threshold. Each event is a comma separated
 * line prefixed with a timestamp. The logger is a Singleton.
 * <p>
 * The logs must be flushed at the end of each session.
 */
public final class UsageLogger
{
	private static UsageLogger instance;
	private static ByteArrayOutputStream buffer;
	//number of bytes in the buffer that will trigger data transmission
	private static int flushThreshold = 1000;
	private static int maxLogSize = 10000;

	//module wide switch to turn on and off the monitor
	public static boolean enabled = true;

	/**
	 * Constructor pulls in the stored log.
	 * <p>
	 * If the stored log is larger than maxLogSize, logging will be disabled.
	 */
	private UsageLogger()
	{
		// Set before the reads below, because disable calls getInstance, which would otherwise
		// build another logger recursively.
		instance = this;
		//give the buffer some room for additional entries
		buffer = new ByteArrayOutputStream(flushThreshold + 100);

		//try and read in old items
		try {
			byte[] old_buffer = RecordHelper.readRecord(ZTMBMIDlet.RS_USERLOG, true);
			if (old_buffer != null) {
				buffer.write(old_buffer);

				//if the old buffer is too big, stop logging
				if (old_buffer.length > maxLogSize) {
					// Above 10000 stored bytes logging is turned off, but the DISABLED entry is
					// still appended, since append does not check the flag.
					UsageLogger.disable();
				}

				//regardless, if we have enough in the buffer, flush
				//the leftovers
				if (buffer.size() > flushThreshold) {
					// Only whole 1000-byte chunks are sent; the remainder stays buffered.
					UsageLogger.sendChunks();
				}
			}

		} catch (Exception e) {
			enabled = false;
			DebugLog.log("Logger constructor, disabling logging: " + e.toString(), 0, DebugLog.CAT_MODEL);
		}
	}

	/**
	 * Returns whether logging is enabled, creating the logger if needed.
	 */
	public static boolean isEnabled()
	{
		getInstance();
		return enabled;
	}

	private static UsageLogger getInstance()
	{
		if (instance == null) {
			instance = new UsageLogger();
		}
		return instance;
	}

	/**
	 * Uploads a chunk of log data to the server. If the application is no
	 * longer running, the data is stored instead.
	 * <p>
	 * Fails silently on any connection problems.
	 * 
	 * @param out Data to send.
	 */
	public static void upload(byte[] out)
	{
		//if the application is not running, store the data for next time
		if (!ZTMBMIDlet.isAppRunning()) {
			// Stored in the record the constructor reads back on the next start.
			RecordHelper.writeRecord(ZTMBMIDlet.RS_USERLOG, out);
			return;
		}

		//otherwise we continue with the upload
		HttpConnection hc = null;
		DataOutputStream os = null;
		String url = null;

		try {
			// tokenParam starts with '&', giving "?&usertoken=...". If init was never called,
			// getInstance throws and the catch drops the chunk.
			url = "http://service.example/services/rest/v1/uploadLog.php?" + AppModel.getInstance().tokenParam;
			hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			hc.setRequestMethod("POST");

			// Write the data to the stream
			os = ((OutputConnection) hc).openDataOutputStream();
			if (os != null) {
				os.write(out);
			}
			//the request is sent when its response is asked for
			hc.getResponseCode();
		} catch (Exception ex) {
			// A failed upload is neither retried nor stored, so the chunk is lost.
			ex.printStackTrace();
		}
		//clean up our resources
		try {
			if (hc != null) {
				hc.close();
			}
			if (os != null) {
				os.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Toggles logging, writing a STOPLOG or STARTLOG entry.
	 * 
	 * @return the new state
	 */
	public static boolean toggleEnabled()
	{
		if (enabled) {
			// The entry is appended before the flag flips, and append ignores the flag, so both
			// STOPLOG and STARTLOG are recorded.
			stopLog();
		} else {
			startLog();
		}
		enabled = !enabled;
		return enabled;
	}

	public static void startApp(String userToken, int width, int height)
	{
		// Every path calls getInstance before append, because append locks on the buffer, which
		// the constructor creates.
		getInstance();
		// Logged even while logging is disabled.
		append("STARTAPP," + userToken + ',' + width + ',' + height);
	}

	public static void endApp(String lastAction)
	{
		getInstance();
		append("ENDAPP," + lastAction);
	}

	private static void startLog()
	{
		getInstance();
		append("STARTLOG");
	}

	private static void stopLog()
	{
		getInstance();
		append("STOPLOG");
	}

	private static void disable()
	{
		enabled = false;
		getInstance();
		append("DISABLED");
	}

	/**
	 * logEvent
	 * 
	 * @param action
	 * @param label
	 * @param label2
	 * @param value
	 */
	public static void logEvent(String action, String label, String label2, int value)
	{
		//if the logging is off then we do nothing
		if (enabled) {
			getInstance();
			// Null labels are written as the text "null".
			append(action + ',' + label + ',' + label2 + ',' + value);
		}
	}

	/**
	 * logEvent
	 * 
	 * @param action
	 * @param label
	 * @param label2
	 * @param value
	 * @param value2
	 */
	private static void logEvent(String action, String label, String label2, int value, int value2)
	{
		//if the logging is off then we do nothing
		if (enabled) {
			getInstance();
			append(action + ',' + label + ',' + label2 + ',' + value + ',' + value2);
		}
	}

	/**
	 * Logs a channel event with the channel id and the ids of the photo at the
	 * given index and of the one after it.
	 * <p>
	 * If a null channel is sent, the event is logged without channel details.
	 * 
	 * @param action
	 *            The action that took place.
	 * @param screen
	 *            Logged as is.
	 * @param chan
	 *            The channel where the action takes place
	 * @param start_index
	 *            Index of the photo viewed in the channel.
	 */
	public static void logChannelEvent(String action, String screen, Channel chan, int start_index)
	{
		//if the logging is off then we do nothing
		if (enabled) {
			String chan_name = null;
			int start_fid = -1;
			int end_fid = -1;
			Photo start_item = null;		
			
			if (chan != null){
				chan_name = chan.id;

				//find the start photo
				start_item = (Photo)chan.getItem(start_index);
				if (start_item != null){
					start_fid = start_item.getFlickrId();
				}

				//get the next photo in the list (if we can)
				Photo end_item = (Photo) chan.getItem(start_index + 1);
				// When getItem returns null, the id stays -1.
				if (end_item != null) {
					end_fid = end_item.getFlickrId();
				}
			}			
			
			// A null channel is logged as null, screen, -1, -1.
			logEvent(action, chan_name, screen, start_fid, end_fid);
		}
	}

	/**
	 * Append event to log
	 * <p>
	 * Handles flush if buffer too big.
	 * 
	 * @param event
	 */
	private static synchronized void append(String event)
	{
		//flush takes the buffer's lock to empty it: an entry is written whole before or after
		synchronized (buffer) {
			try {
				//we can write directly to the buffer
				String time = System.currentTimeMillis() + ",";
				buffer.write(time.getBytes());
				buffer.write(event.getBytes());
				//new line
				buffer.write('\n');
			} catch (Exception e) {
				e.printStackTrace();
				enabled = false;
			}
		}

		//check to see if buffer too big,
		//then see if we should flush it out
		if (buffer.size() > flushThreshold) {
			sendChunks();
		}
	}

	/**
	 * sendChunks.<br>
	 * Puts the buffer, in chunks of flushThreshold bytes, onto the job queue
	 * to be sent to the server. The leftover stays in the buffer.
	 */
	private static void sendChunks()
	{
		if (buffer.size() <= flushThreshold) {
			return;
		}

		byte[] log_data = buffer.toByteArray();
		buffer.reset();
		int i;
		// Cuts at byte positions, so one entry can be split across two chunks. E.g. 2500 bytes
		// gives chunks at 0 and 1000 and leaves 500 buffered; exactly 2000 bytes leaves nothing.
		for (i = 0; i < log_data.length;) {
			if (log_data.length - i >= flushThreshold) {
				byte[] chunk = new byte[flushThreshold];
				System.arraycopy(log_data, i, chunk, 0, chunk.length);
				enqueueChunk(chunk);
				i += chunk.length;
			} else {
				break;
			}
		}

		//there should be a chunk of leftovers in here
		buffer.write(log_data, i, log_data.length - i);
	}

	private static void enqueueChunk(byte[] chunk)
	{
		JobRunner.enqueue(new QueuedLogJob(chunk));
	}

	/**
	 * Called on shutdown, queues the rest of the buffer and flushes the
	 * pending log jobs.
	 */
	public static void flush()
	{
		// Null when the logger was never created.
		if (buffer == null) {
			return;
		}

		//write the last bits of this buffer
		try {
			//under the buffer's lock, as append writes: an entry appended meanwhile is not reset unsent
			synchronized (buffer) {
				// Enqueued even when the buffer is empty, which gives a zero-length chunk.
				enqueueChunk(buffer.toByteArray());
				//remove the contents
				buffer.reset();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			JobRunner.flushLogs();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
