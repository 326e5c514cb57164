/*
 * Shows a WheelDialog from onPreExecute and dismisses it when the task finishes or is cancelled.
 * The result reaches onResult only for tasks that were not cancelled. When the task is created
 * cancelable, cancelling the dialog cancels the task with interruption, so teardown goes through
 * onCancelled. Subclasses that override onPreExecute must call super, or no dialog is created.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * AsyncTask subclass which uses progress dialog during work
 */
public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private WheelDialog progressDialog;

    /**
     * Both constructors overwrite this; the one-argument constructor makes the dialog
     * non-cancelable.
     */
    private boolean cancelable = true;

    private Context context;

    public ProgressTask(Context context) {
        this(context, false);
    }

    public ProgressTask(Context context, boolean progressCancelable) {
        this.context = context;
        this.cancelable = progressCancelable;
    }

    public Context getContext() {
        return context;
    }

    protected abstract void onResult(Result result);

    @Override
    protected final void onPostExecute(Result result) {
        // A cancelled task skips onResult; its dialog is dismissed in onCancelled.
        if (!isCancelled()) {
            // onResult runs while the dialog is still showing.
            onResult(result);

            // Any Throwable from dismiss is ignored so the callback still completes.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Throwable e) {
                // nothing to do
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            // nothing to do
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // If creating or showing the dialog throws, the task still runs, and the null checks
            // in the other callbacks handle a missing dialog.
            progressDialog = new WheelDialog(context, cancelable);

            if (cancelable) {
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) requests interruption of the worker thread, and AsyncTask
                        // then calls onCancelled instead of onPostExecute.
                        ProgressTask.this.cancel(true);
                    }
                });
            }

            progressDialog.show();
        } catch (Throwable e) {
            // nothing to do
        }
    }

}
