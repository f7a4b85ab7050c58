/*
 * Job that loads a Channel and then reports it to a Menu through onDataSourceLoaded, printing any
 * Exception or Error instead of letting it escape. Two jobs built for the same Channel object
 * compare equal. canRun admits a job only while fewer than two XmlJobs are running, counted by a
 * static counter that onStart raises and onFinish lowers.
 */
package unnamed;

public final class XmlJob extends Job {

	private Channel source;
	private Menu listener;
	
	public XmlJob(Channel source, Menu listener) {
		this.source = source;
		this.listener = listener;
	}
	
	public final void run() {
		try {
			source.load();
			DebugLog.log("QueuedXMLJob: "+this+" parsed "+source.childCount,3,DebugLog.CAT_JOB);
			// Called only when load completed without throwing.
			listener.onDataSourceLoaded(source);
			DebugLog.log("QueuedXMLJob: "+this+" called onDataSourceLoaded to "+listener,3,DebugLog.CAT_JOB);
		} catch (Exception xcpt) {
			xcpt.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}
	}
	
	public final boolean equals(Object o) {
		if (!(o instanceof XmlJob)) {
			return false;
		}
		return (source == ((XmlJob) o).source);
	}
	
	public final String toString() {
		return "XMLJob_" + source.title;
	}

	/***** overrides *****/

	public final boolean canRun() {
		if (getRunningCount() < 2) {
			return true;
		}
		return false;
	}

	/***** static data / methods *****/
	private static int runningCount = 0;
	public static synchronized int getRunningCount() {
		return runningCount;
	}
	/***** overrides *****/

	public final synchronized void onStart() {
		runningCount++;
	}

	public final synchronized void onFinish() {
		runningCount--;
	}
	
	
}
