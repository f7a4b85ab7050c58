/*
 * Abstract unit of work: subclasses supply run; canRun defaults true, hooks empty.
 */
package unnamed;

public abstract class Job {

	public abstract void run();
	
	public boolean canRun() {
		return true;
	}
	
	public void onStart() {}
	
	public void onFinish() {}

}
