/*
 * Wraps a background task with a cancelable progress dialog, and the dialog appears as soon as the
 * task object is constructed rather than when it is executed. Each progress report moves the
 * dialog one step toward 100, whatever values are passed. The dialog is dismissed on completion or
 * on cancellation. Subclasses get the stored context for showing toasts.
 */
package com.syvevel.boxstream;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public abstract class AsyncTaskWithProgress<Params> extends AsyncTaskWithPriority<Params, Long, Boolean> {
    private final @NotNull ProgressDialog m_progressDialog;
    protected final @NotNull Context m_context;

    public AsyncTaskWithProgress(@NotNull final Context context, String msg, int priority) {
        super(priority);
        m_progressDialog = new ProgressDialog(context);
        m_context = context;

        m_progressDialog.setMax(100);    // TODO: Don't hardcode this number
        m_progressDialog.setMessage(msg);
        m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_progressDialog.setProgress(0);
        m_progressDialog.setCancelable(true);
        m_progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Long ... progress) {
        // Ignores the reported values, so each call moves the bar by exactly one and 100 calls
        // fill it.
        m_progressDialog.incrementProgressBy(1);
    }

    protected void showToast(String msg) {
        Assert.assertNotNull(m_context);
        Toast error = Toast.makeText(m_context, msg, Toast.LENGTH_LONG);
        error.show();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        Log.d(BoxStream.TAG, "Finished async task");
        // Completion dismisses the dialog whatever the result, so subclasses that override this
        // should call it too.
        m_progressDialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        m_progressDialog.dismiss();
        super.onCancelled();
    }
}
