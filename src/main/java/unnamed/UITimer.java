package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

/*
*
* Periodically calls MainCanvas.repaintOverlays() and enters idle modes
* when no key has been pressed for a while.
*
* Idle Modes
* idleMode 0:
*	wait until idleCounter reaches idleThreshold.
*
* idleMode 1:
* 	enter when idleCounter reaches idleThreshold.
*		call isValid() on all flagged items in idleTasks, invalid items drop out
*		go to mode 2 when no item is valid
*
* idleMode 2:
*	enter from idleMode 1, when no item is valid.
*
* Any key press resets idleCounter and returns to idleMode 0.
*/
public final class UITimer implements Runnable
{
	private volatile Thread m_thread = null;
	private MainCanvas m_mainCanvas = null;
	public static int idleCounter = 0;
	/**
	 * Each tick adds 100, so idle mode begins after 70 ticks without a key.
	 */
	public static int idleThreshold = 7000;

	//objects checked periodically while idle
	private Hashtable idleTasks = null;
	private static UITimer instance = null;

	private int idleMode = 0;

	public UITimer(MainCanvas canvas)
	{
		// The most recently built timer becomes the instance that runIdleTasks() locks on.
		UITimer.instance = this;
		m_mainCanvas = canvas;
		idleTasks =	new Hashtable(5);
	}

	public final void run()
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		long before = 0;
		long duration = 0;
		int waitInterval = 0;

		if(m_mainCanvas == null) return;

		try
		{
			// stop() only clears m_thread; the current tick finishes before the loop ends.
			while (m_thread != null)
			{
				before = System.currentTimeMillis();
				try
				{
					MainCanvas.instance.repaintOverlays();

					// Entering idle mode and the first task check happen in the same tick.
					if (idleCounter >= idleThreshold && idleMode == 0)
					{
						enterIdleMode();
					}

					if (idleCounter >= idleThreshold && idleMode == 1)
					{
						runIdleTasks();
					}

					duration = System.currentTimeMillis() - before;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					waitInterval = 25;
					// Sleeps 25 ms minus the tick's work, but at least 10: 8 ms of work gives 17
					// ms, and 20 ms or more gives 10.
					waitInterval = Math.min(waitInterval, waitInterval - (int)duration);
					waitInterval = Math.max(waitInterval, 10);
					Thread.sleep(waitInterval);

					// A key press since entering idle mode (counter below threshold, mode not 0)
					// returns to mode 0.
					if (idleCounter >= idleThreshold || idleMode == 0)
					{
					}
					else
					{
						System.out.println("idle wait mode");
						idleMode = 0;
					}
					idleCounter += 100;
				}
				catch (Exception e)
				{
					MainCanvas.instance.render();
					DebugLog.log("UITimerThread.run() error: " + e, 0);
					e.printStackTrace();
				}
			}
		}
		catch (OutOfMemoryError ome)
		{
			ome.printStackTrace();
			ZTMBMIDlet.s_instance.handleError();
		}
	}

	public final void start()
	{
		if (m_thread == null || !m_thread.isAlive()) {
			m_thread = new Thread(this);
			m_thread.setPriority(Thread.MAX_PRIORITY);
			m_thread.start();
		}
	}

	public final void stop()
	{
		m_thread = null;
	}

	/**
	 * Flags every registered task, including those found invalid earlier, for checking again.
	 */
	private void enterIdleMode()
	{
		System.out.println("idle processing mode");
		idleMode = 1;

		synchronized(idleTasks)
		{
			Enumeration keys = idleTasks.keys();

			while (keys.hasMoreElements())
			{
				Validator o = (Validator)keys.nextElement();
				idleTasks.put(o, Boolean.TRUE);
			}
		}
	}

	private void runIdleTasks()
	{
		boolean allClean = true;

		synchronized(UITimer.instance)
		{
			// isValid() on all flagged items in idleTasks; invalid items are not checked again

			Hashtable newTasks = new Hashtable(5);
			Enumeration keys = idleTasks.keys();

			while(keys.hasMoreElements())
			{
				Validator checkObject = (Validator) keys.nextElement();

				if (((Boolean) idleTasks.get(checkObject)).booleanValue())
				{
					boolean isValid = checkObject.isValid();
					allClean = allClean && (!isValid);
					newTasks.put(checkObject, isValid ? Boolean.TRUE : Boolean.FALSE);
				}
			}

			idleTasks = newTasks;
		}

		System.out.println("idle processing finished");

		// An empty table also counts as clean.
		if(allClean)
		{
			idleMode = 2; //no valid items left, go to mode 2
		}
	}
}
