package unnamed;

import com.yahoo.zonetag.browser.ZTMBMIDlet;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Takes jobs from job queues and executes them.
 * @see Job
 */
public final class JobRunner extends Thread {

    /**
     * pickNextJob serves the queues in this order: default, then UI, then log, then idle. enqueue
     * picks the queue from the job's class.
     */
    private static Vector defaultQueue = new Vector();

    private static Vector uiQueue = new Vector();

    private static Vector logQueue = new Vector();

    private static Vector idleQueue = new Vector();

    /**
     * Holds at most four runners. They are added in createRunner and removed in removeRunner, both
     * under the class lock.
     */
    public static Vector runners = new Vector(4);

    public String name;

    private Job currentJob = null;

    /**
     * The idle job that follows the last selected image. It lets takeIdleJob keep moving down the
     * idle queue after the selection has been taken.
     */
    private static Job nextJob = null;

    /**
     * Counts runners blocked in sleepRunner. It is changed only under the class lock.
     */
    private static int sleepingCount = 0;

    /**
     * Add a job to the appropriate job queue, which is prioritized by type.
     * @param job the Job to perform.
     */
    public static void enqueue(Job job) {
        Vector queue = null;

        // The first matching class wins, so a job that is also a subclass of a later type goes to
        // the earlier queue. A null job is dropped.
        if (job instanceof QueuedImage) {
            queue = idleQueue;
        } else if (job instanceof QueuedLogJob) {
            queue = logQueue;
        } else if (job instanceof XmlJob) {
            queue = uiQueue;
        } else if (job != null) {
            queue = defaultQueue;
        }
        if (queue != null) {
            addToQueue(job, queue);
        }
    }

    private static void addToQueue(Job job, Vector queue) {

        // A job already queued is moved to the end rather than added twice.
        moveToEnd(job, queue);

        // try to create new threads as needed (at most four runners)
        if (runners.size() < 4 && ZTMBMIDlet.isAppRunning()) {
            // The size was checked without the lock. createRunner checks again under the lock and
            // returns null once four runners exist.
            Thread newRunner = createRunner();

            if (null != newRunner) {
                try {
                    newRunner.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static synchronized void moveToEnd(Job job, Vector queue) {
        // move to end of queue, so it's serviced again shortly
        queue.removeElement(job);
        queue.addElement(job);

        // wake up waiting Runner
        wakeRunner();
    }

    
    private static synchronized JobRunner createRunner() {
        if (runners.size() < 4) {
            JobRunner runner = new JobRunner();
            runners.addElement(runner);
            // The name comes from the list size after adding, so the third runner is "JobRunner3".
            // Names can repeat after a runner has been removed.
            runner.name = "JobRunner" + runners.size();
            return runner;
        }

        // too many runners currently exist
        return null;
    }

    public final String toString() {
        return super.toString() + name;
    }

    private JobRunner() {
    }

    /**
     * This is the actual runnable logic for the I/O thread in the application.
     */
    public final void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        DebugLog.log("JobRunner runner started: " + this, 3,
                DebugLog.CAT_JOB);

        try {
            while (ZTMBMIDlet.isAppRunning()) {
                // currentJob may already be set by sleepRunner or by an Error retry.
                if (currentJob == null) {
                    currentJob = pickNextJob();
                }

                DebugLog.log("JobRunner.nextJob=" + currentJob + ", runner="
                        + this, 3, DebugLog.CAT_JOB);

                Job retryJob = null;

                if (null == currentJob) {
                    // sleepRunner may set currentJob itself, and the next pass then runs it.
                    sleepRunner(this);
                } else {
                    boolean error = false;
                    try {
                        DebugLog.log("JobRunner starting job: runner=" + this
                                + ", job=" + currentJob, 2,
                                DebugLog.CAT_JOB);
                        currentJob.run();
                        DebugLog.log("JobRunner completed job: runner=" + this
                                + ", job=" + currentJob, 2,
                                DebugLog.CAT_JOB);
                    } catch (Exception e) {
                        // Any Exception ends this runner. Its finally block removes it from
                        // runners, which lets a later enqueue create a replacement.
                        error = true;
                        DebugLog.log("JobRunner.run error: runner=" + this
                                + ", job=" + currentJob + e.toString(),
                                1, DebugLog.CAT_JOB);
                        e.printStackTrace();
                    } catch (Error er) {
                        DebugLog.log("JobRunner.run received " + er
                                + " runner=" + this, 0,
                                DebugLog.CAT_JOB);
                        er.printStackTrace();
                        ZTMBMIDlet.s_instance.handleError();
                        // After an Error and handleError, this runner runs the same job again.
                        retryJob = currentJob;
                    } finally {
                        // onFinish runs after every attempt, including failed ones and each retry.
                        currentJob.onFinish();
                        currentJob = null;
                    }
                    if (error) {
                        // if an error occurred, we leave so that the
                        // runner count changes, which means
                        // we may spawn a new runner thread
                        break;
                    }
                    if (retryJob != null) {
                        currentJob = retryJob;
                    }
                }
            }

            DebugLog.log("JobRunner.run exiting while loop normally, runner="
                    + this, 4, DebugLog.CAT_JOB);

        } catch (Exception e) {
            DebugLog.log("JobRunner.run received " + e + " runner=" + this,
                    0, DebugLog.CAT_JOB);
            e.printStackTrace();
        } finally {
            DebugLog.log("JobRunner runner checkIn: " + this, 3,
                    DebugLog.CAT_JOB);
            // The runner always leaves the list, whatever ends the loop.
            removeRunner(this);
        }
    }

    /**
     * Decides which Job should be serviced next, checking the queues in
     * priority order.
     * @return a Job object to be serviced to the client
     */
    private static synchronized Job pickNextJob() {
        // A default-queue head that cannot run yields null. The search then falls through to the
        // lower queues, and that head stays first in its queue.
        Job job = null;

        // steal the first job from the default queue
        if (!defaultQueue.isEmpty()) {
            job = takeFirstJob(defaultQueue);
        }

        // if there is no job from the default queue,
        // attempt to find a selected page from the UI queue
        if (job == null && !uiQueue.isEmpty()) {
            job = (Job) takeUiJob(uiQueue);
        }

        // if there is no job from the other queues,
        // attempt to steal the first job from the logging queue
        if (job == null && !logQueue.isEmpty()) {
            job = takeFirstJob(logQueue);
        }

        // finally, if there is no job from any other queue,
        // send something from the idle queue
        if (job == null && !idleQueue.isEmpty()) {
            job = (Job) takeIdleJob(idleQueue);
        }

        return job;
    }

    private static synchronized Object takeUiJob(Vector queue) {
        if (queue.isEmpty()) {
            return null;
        }

        // The current selection is matched with indexOf, and the matching queued job is preferred.
        // Otherwise the first job is taken.
        XmlJob selectedElement = AppModel.getInstance().getSelection();
        Job job = null;

        if (selectedElement != null) {
            int index = 0;
            if ((index = queue.indexOf(selectedElement)) != -1) {
                job = (Job) queue.elementAt(index);
                queue.removeElementAt(index);
            }
        }

        // if no selected element is in the queue, just steal the first job
        if (job == null) {
            job = takeFirstJob(queue);
        } else {
            // takeFirstJob calls onStart on its own path, so this branch calls it here. Each
            // returned job gets exactly one onStart.
            job.onStart();
        }

        return job;
    }

    private static synchronized Object takeIdleJob(Vector queue) {
        if (queue.isEmpty()) {
            return null;
        }

        QueuedImage idleImg = AppModel.getInstance().getSelectedImageJob();
        Job job = null;

        if (idleImg != null) {
            int index = 0;
            if ((index = queue.indexOf(idleImg)) != -1) {
                // The job after the selected image is remembered as nextJob, or null if the
                // selected image was last.
                nextJob = index < queue.size() - 1 ? (Job) queue
                        .elementAt(index + 1) : null;
                job = (Job) queue.elementAt(index);
                queue.removeElementAt(index);
            } else if (nextJob != null && (index = queue.indexOf(nextJob)) != -1) {
                // The new nextJob is computed before removal. When m_size is not 0 it skips one
                // job. Example: index 3 in a queue of 8 picks element 5, which sits at index 4
                // after the removal.
                nextJob = idleImg.m_size != 0 && index < queue.size() - 2 ? (Job) queue
                        .elementAt(index + 2)
                        : index < queue.size() - 1 ? (Job) queue
                                .elementAt(index + 1) : null;
                job = (Job) queue.elementAt(index);
                queue.removeElementAt(index);
            }
        }

        // if no selected UI element is in the queue, just steal the first job
        if (job == null) {
            job = takeFirstJob(queue);
        } else {
            job.onStart();
        }

        return job;
    }

    /**
     * The default method for stealing a job to service. This is used most of the time.
     * @param queue the Vector of jobs to steal from
     * @return a Job object to run
     */
    private static synchronized Job takeFirstJob(Vector queue) {
        if (queue.isEmpty()) {
            return null;
        }

        Job job = (Job) queue.firstElement();

        // A job that cannot run stays at the head, and null is returned.
        if (!job.canRun()) {
            job = null;
        } else {
            queue.removeElementAt(0);
        }

        if (job != null) {
            job.onStart();
        }

        return job;
    }

    /**
     * Go to sleep until another thread wakes the Runner up. This is only
     * invoked by the Runner.
     * @param runner the current Runner thread
     * @throws InterruptedException
     */
    private static synchronized void sleepRunner(JobRunner runner)
            throws InterruptedException {
        // a job enqueued since pickNextJob found none is run, not waited for: its notify has gone
        if (!ZTMBMIDlet.isAppRunning() || (runner.currentJob = pickNextJob()) != null) {
            return;
        }

        // Three runners already asleep means this one makes four idle runners, so the cache is
        // cleaned first.
        if (sleepingCount == 3) {
            AppModel.getInstance().ensureCacheCleanup();
        }

        DebugLog.log("JobRunner runner sleeping: " + runner, 4,
                DebugLog.CAT_JOB);
        sleepingCount++;
        // The re-check above and this wait happen under one hold of the class lock, so a moveToEnd
        // notify cannot fall between them. An interrupt from shutdown throws here and ends run().
        JobRunner.class.wait();
        sleepingCount--;
        DebugLog.log("JobRunner runner wakened: " + runner, 4,
                DebugLog.CAT_JOB);
    }

    /**
     * Wake up the Runner. This runs every time enqueue() is called.
     */
    private static synchronized void wakeRunner() {
        // Wakes a single sleeping runner per enqueued job.
        JobRunner.class.notify();
    }

    /**
     * Remove the particular created Runner from the static list of created Runners.
     * @param runner the Runner instance to remove
     */
    private static synchronized void removeRunner(JobRunner runner) {
        runners.removeElement(runner);
    }

    /**
     * Stop the Runner threads.
     */
    public static synchronized void shutdown() {
        Enumeration runnerset = runners.elements();

        while (runnerset.hasMoreElements()) {
            JobRunner runner = (JobRunner) runnerset.nextElement();
            // runners busy with log jobs are left to finish
            if (runner.currentJob == null
                    || !(runner.currentJob instanceof QueuedLogJob)) {
                // An interrupt ends a sleeping runner. A runner that is busy stops only if its job
                // reacts to the interrupt.
                runner.interrupt();

            }
        }

        // Usage logs are flushed after the runners are signalled.
        UsageLogger.flush();
    }

    public static void flushLogs() {
        if (logQueue != null) {
            Enumeration itemsLeft = logQueue.elements();

            while (itemsLeft.hasMoreElements()) {
                Job job = (Job) itemsLeft.nextElement();
                if (job instanceof QueuedLogJob) {
                    DebugLog.log(
                            "JobRunner.flushLogs: job=" + job,
                            2, DebugLog.CAT_JOB);
                    // Log jobs run on the calling thread. They stay in the queue and get no
                    // onStart or onFinish.
                    job.run();
                }
            }
        }
    }

}
