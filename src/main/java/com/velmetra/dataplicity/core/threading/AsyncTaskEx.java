package com.velmetra.dataplicity.core.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared parallel pool, so polling tasks and tasks started from inside
 * another task never wait for each other. onPreExecute runs on the calling thread; onPostExecute
 * always runs on the main looper, also for tasks started from a worker thread. An exception in
 * doInBackground is not caught, so it surfaces on the worker thread as in FastAsyncTask.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
    private static final AtomicInteger threadCount = new AtomicInteger(1);
    /**
     * An unbounded cached pool: idle threads are reused and new ones are added as needed, so a
     * task waiting on a task it started always gets a thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(
            runnable -> new Thread(runnable, "AsyncTaskEx #" + threadCount.getAndIncrement()));

    public AsyncTaskEx() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
        // Runs synchronously on the caller's thread before the work is queued.
        onPreExecute();
        // A call on a raw type passes an Object[], which a subclass's typed doInBackground can't
        // take, so an empty argument list is handed on as null.
        Params[] args = params.length == 0 ? null : params;
        executor.execute(() -> {
            Result result = doInBackground(args);
            // A handler on the main looper, so the result reaches the main thread even when
            // execute was called from a worker.
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        });
        return this;
    }
}
