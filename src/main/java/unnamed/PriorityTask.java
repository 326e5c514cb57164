/*
 * Runs AsyncTask work at a priority fixed at construction; subclasses implement runInBackground,
 * because doInBackground is final.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * AsyncTask with builtin thread priority
 */
public abstract class PriorityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final int priority;

    public PriorityTask(int priority) {
        this.priority = priority;
    }

    protected abstract Result runInBackground(Params ... params);

    @Override
    @SafeVarargs
    final protected Result doInBackground(Params... params) {
        // The call is skipped when the requested priority equals THREAD_PRIORITY_BACKGROUND.
        if (priority != android.os.Process.THREAD_PRIORITY_BACKGROUND)
            android.os.Process.setThreadPriority(priority);

        return runInBackground(params);

    }
}
