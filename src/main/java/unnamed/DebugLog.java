package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Writes debug information to a log file on the device.
 */
public final class DebugLog
{
	private static DebugLog instance;

	// whether messages are also written to the log file
	private static boolean enabled = true;

	// the writer for the log
	private static OutputStreamWriter writer = null;

	// the log file
	private static FileConnection logFile = null;

	// category indices into levelLimits
	public static int defaultLevel = 0;
	public static int level1 = 1;
	public static int CAT_CACHE = 3;
	public static int CAT_STREAMER = 4;
	public static int CAT_MODEL = 5;
	public static int CAT_MENU = 6;
	public static int level7 = 7;
	public static int CAT_SOFTKEY = 8;
	public static int CAT_STATE = 9;
	public static int CAT_LAYOUT = 10;
	public static int CAT_PARSER = 11;
	public static int CAT_JOB = 12;
	public static int CAT_COMMAND = 13;
	public static int CAT_DISPLAY = 14;

	public static boolean active = false;

	/**
	 * Increasing levels indicate greater detail. Will log no finer grained
	 * events than indicated.
	 */
	private static int[] levelLimits = new int[] { 1, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * private constructor opens the file.
	 */
	private DebugLog()
	{
		if (!enabled) {
			return;
		}

		try {
			String logPath = logPath();
			if (logPath == null) {
				return;
			}

			logFile = (FileConnection) Connector.open(logPath);
			if (!logFile.exists()) {
				logFile.create();
			} else {
				// Truncated on every open, so the file holds only the current run.
				logFile.truncate(0);
			}

			OutputStream os = ((OutputConnection) logFile).openDataOutputStream();
			writer = new OutputStreamWriter(os);
		} catch (IOException ioe) {
			// On failure the writer stays null and messages go only to the console. The instance
			// is still created, so opening is not retried.
			return;
		}
	}

	private static String cachedLogPath;

	public static String logPath()
	{
		if (cachedLogPath == null) {
			String root = Streamer.getCacheRoot();
			if (root == null) {
				return null;
			}
			// Only a non-null path is cached, so a later call tries again when the root was
			// unavailable.
			cachedLogPath = root + "debug_log.txt";
		}
		return cachedLogPath;
	}

	public static boolean isActive()
	{

		return active;
	}

	public static boolean toggleActive()
	{
		active = !active;
		return active;
	}

	public static void log(String info, int level)
	{
		// defaultLevel is used as the category here: index 0, limit 1.
		log(info, level, defaultLevel);
	}

	/**
	 * Write message to log
	 * @param info
	 *            An informative message
	 * @param level
	 *            Detail level of the message; it is written only if it does
	 *            not exceed the limit of its category
	 * @param category
	 *            Index into the level limits
	 */
	public static void log(String info, int level, int category)
	{
		// While inactive nothing is printed, not even to the console.
		if (!active) {
			return;
		}

		// we instantiate on a lazy basis
		if (instance == null) {
			// once, under the lock of Streamer.getCacheRoot, which gives the log's path and logs itself
			synchronized (Streamer.class) {
				if (instance == null) {
					instance = new DebugLog();
				}
			}
		}

		writeLog(info, level, category);
	}

	/**
	 * Prints the message and appends it to the log file with a timestamp and
	 * the active thread count.
	 * 
	 * @param info
	 * @param level
	 * @param category
	 */
	private static synchronized void writeLog(String info, int level, int category)
	{
		if (category < 0 || category >= levelLimits.length) {
			// Out-of-range categories fall back to index 0.
			category = defaultLevel;
		}

		if (level <= levelLimits[category]) {
			System.out.println(info);

			if (enabled && writer != null) {
				try {
					// Line format: millis| active thread count| message.
					writer.write(System.currentTimeMillis() + "| " + Thread.activeCount() + "| " + info + "\n");
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Flushes and closes the log file.
	 */
	public static void close()
	{
		if (writer == null) {
			return;
		}

		try {
			writer.flush();
			writer.close();
			logFile.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
