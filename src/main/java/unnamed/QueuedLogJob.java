package unnamed;

/**
 * A queued job that uploads log data; it runs only when no other log job and no XML job is running.
 */
public final class QueuedLogJob extends Job {
	public byte[] data = null;
	/**
	 * Shared by all instances. onStart/onFinish count running log jobs so canRun admits only one
	 * at a time.
	 */
	private static int activeJobs = 0;
	
	public QueuedLogJob(byte[] buf){
		this.data = buf;
	}
	
	public final void run(){
		try {
			UsageLogger.upload( data );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final String toString(){
		return "QueuedLogJob: bytes=" + data.length;
	}
	
	/**
	 * Also waits for all XML jobs to finish.
	 */
	public final boolean canRun(){
		if( getActiveJobs() == 0 && XmlJob.getRunningCount() == 0 ) {				
			return true;
		}
		return false;
	}
	
	private synchronized static int getActiveJobs(){
		return activeJobs;
	}
	
	public final synchronized void onStart(){
		activeJobs++;
	}	
	public final synchronized void onFinish(){
		activeJobs--;
	}
}
