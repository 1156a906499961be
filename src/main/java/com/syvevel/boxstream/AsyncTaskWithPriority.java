package com.syvevel.boxstream;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;

/**
 * Background task whose work can wait in a PriorityBlockingQueue: executeOnExecutor hands the
 * executor a Comparable job, and the larger priority leaves the queue first. doInBackground runs
 * on the executor's thread; onPostExecute, or onCancelled in its place once the task was
 * cancelled, runs on the main thread.
 */
public abstract class AsyncTaskWithPriority<Params, Progress, Result> {
    private final int m_priority;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private volatile Job m_job;
    private volatile boolean m_cancelled = false;

    private final class Job extends FutureTask<Result> implements Comparable<Job> {
        Job(final Params[] params) {
            super(() -> doInBackground(params));
        }

        private int priority() {
            return m_priority;
        }

        @Override
        public int compareTo(@NotNull Job other) {
            return Integer.compare(other.priority(), priority());
        }

        @Override
        protected void done() {
            m_mainHandler.post(AsyncTaskWithPriority.this::finish);
        }
    }

    public AsyncTaskWithPriority(int priority) {
        m_priority = priority;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    @SafeVarargs
    public final AsyncTaskWithPriority<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTaskWithPriority<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        m_job = new Job(params);
        executor.execute(m_job);
        return this;
    }

    /**
     * Interrupts only this task's own thread, and only while the task runs.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        m_cancelled = true;
        Job job = m_job;
        return job != null && job.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return m_cancelled;
    }

    private void finish() {
        if (isCancelled()) {
            onCancelled();
            return;
        }
        try {
            onPostExecute(m_job.get());
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("An error occurred while executing doInBackground()", e);
        }
    }
}
