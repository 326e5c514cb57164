package unnamed;

/**
 * Thread that applies an Android process thread priority before running its task.
 */
public abstract class PriorityThread extends Thread {

    private final int priority;

    /**
     * These flags are volatile, so updates made by one thread are visible to other threads.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean finished = false;

    public PriorityThread(int priority) {
        this.priority = priority;
    }

    public abstract void runTask();

    public final boolean isStopRequested() {
        return stopRequested;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Only sets a flag; runTask must poll isStopRequested for it to have any effect.
     */
    public final void requestStop() {
        stopRequested = true;
    }

    @Override
    public final void run() {
        // The priority is set on the running thread itself, so it has to happen inside run, not in
        // the constructor.
        android.os.Process.setThreadPriority(priority);
        runTask();
        // Not set if runTask throws.
        finished = true;
    }

}
