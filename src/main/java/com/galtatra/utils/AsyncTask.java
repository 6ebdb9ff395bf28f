package com.galtatra.utils;

import android.util.Log;

import com.galtatra.ui.BaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread and delivers the result or error on the UI thread unless
 * cancelled.
 */
public abstract class AsyncTask<ParamType, ResultType> {

    private static final String TAG = "LSAsyncTask";

    private static final int THREAD_COUNT = 3;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT);

    private BaseActivity activity;
    private Future<?> futureTask;

    /**
     * Volatile because it is written by the caller thread and read by the worker and UI threads.
     */
    private volatile boolean cancelled = false;

    /**
     * Constructor
     *
     * @param activity that enables us to start threads on the UI thread.
     */
    public AsyncTask(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Called if an error occurs during the asynchronous operation.
     *
     * @param e exception.
     */
    protected void onError(Exception e) {
        Log.e(TAG, "Failed to run async task", e);
    }

    /**
     * Performs a task in the background.
     *
     * @param params to execute in the task.
     * @return result.
     * @throws Exception to catch.
     */
    protected abstract ResultType doInBackground(ParamType... params) throws Exception;

    /**
     * Called once the execution of the task is completed.
     *
     * @param result of the task.
     */
    protected abstract void onPostExecute(ResultType result);

    /**
     * Retrieves the background task executor.
     *
     * @return the executor.
     */
    private ExecutorService getExecutor() {
        // One pool of THREAD_COUNT threads serves every task.
        return EXECUTOR;
    }

    /**
     * Executes the async task.
     *
     * @param params Parameters to be passed to the doInBackground method.
     */
    public void execute(ParamType... params) {
        ExecutorService executor = getExecutor();

        if (executor != null) {
            futureTask = executor.submit(() -> {
                // A task cancelled before it starts running skips the background work entirely.
                if (cancelled) {
                    return;
                }

                try {
                    ResultType result = doInBackground(params);
                    // Results are dropped if cancel was called before the posted runnable reaches
                    // the UI thread.
                    performOnUIThreadIfNotCancelled(() -> onPostExecute(result));
                } catch (final Exception e) {
                    performOnUIThreadIfNotCancelled(() -> onError(e));
                }
            });
        }
    }

    /**
     * Cancels the async task.
     */
    public void cancel() {
        cancelled = true;
        // Throws if cancel is called before execute, since futureTask is still null.
        futureTask.cancel(true);
    }

    /**
     * Checks if the task is cancelled.
     *
     * @return true/false. true if task cancelled, false if task running
     */
    protected boolean isCancelled() {
        return cancelled;
    }

    /**
     * Performs the operation on the UI thread if the operation isn't cancelled.
     *
     * @param runnable with the code to be performed on the UI thread.
     */
    private void performOnUIThreadIfNotCancelled(Runnable runnable) {
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread because cancel may happen after posting but before
            // running.
            if (!cancelled) {
                runnable.run();
            }
        });
    }
}
