/*
 * Runs doInBackground on a static thread pool and hands the outcome back through one static
 * Handler. execute moves a PENDING task to RUNNING, calls onPreExecute on the caller's thread,
 * stores the params in the worker and submits the FutureTask. The FutureTask's done() turns the
 * outcome into a message, and InternalHandler routes that message to finish, onProgressUpdate or
 * onCancelled. The pool, its queue and the Handler are shared by every task, so clearQueue cancels
 * the pending tasks of all subclasses.
 */
package com.velmetra.dataplicity.core.threading;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FastAsyncTask<Params, Progress, Result> {
	private static final String LOG_TAG = "AsyncTaskEx";
	private static final int CORE_POOL_SIZE = 55;
	private static final int MAXIMUM_POOL_SIZE = 80;
	private static final int KEEP_ALIVE = 20;
	private static final int MESSAGE_POST_RESULT = 1;
	private static final int MESSAGE_POST_PROGRESS = 2;
	private static final int MESSAGE_POST_CANCEL = 3;
	private static final LinkedBlockingQueue<Runnable> aggressiveWorkQueue = new LinkedBlockingQueue<>();
	private static final ThreadFactory aggressiveThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "AsyncTaskExAggressive #" + this.mCount.getAndIncrement());
		}
	};
	private static final ThreadPoolExecutor aggressiveExecutor;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * first initializes this class, and every callback runs on that thread.
	 */
	private static final InternalHandler sHandler;
	private final WorkerRunnable<Params, Result> mWorker;
	private final FutureTask<Result> mFuture;
	/**
	 * Volatile because execute and finish write it on different threads; the cancel path never
	 * calls finish, so a cancelled task stays RUNNING.
	 */
	private volatile Status mStatus;

	public FastAsyncTask() {
		this.mStatus = Status.PENDING;
		this.mWorker = new WorkerRunnable<Params, Result>() {
			@Override
			public Result call() throws Exception {

				// Priority sticks to the pooled thread, so each task sets its own; the default
				// from getTargetPriority is Thread.MAX_PRIORITY (10).
				Thread.currentThread().setPriority(getTargetPriority());
				return doInBackground(this.mParams);
			}
		};
		this.mFuture = new FutureTask<Result>(this.mWorker) {
			// Runs after completion: on the pool thread for a normal or failed run, or on the
			// thread that called cancel.
			protected void done() {
				Object result = null;

				try {
					result = this.get();
				} catch (InterruptedException e) {
					Log.w(LOG_TAG, e);
				} catch (ExecutionException e) {
					// Thrown out of done(), so it escapes as an uncaught exception, and neither a
					// result nor a cancel message is posted.
					throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
				} catch (CancellationException e) {
					sHandler.obtainMessage(MESSAGE_POST_CANCEL, new AsyncTaskExResult(FastAsyncTask.this, (Object[]) null)).sendToTarget();
					return;
				} catch (Throwable e) {
					throw new RuntimeException("An error occured while executing doInBackground()", e);
				}

				// A null result is wrapped as a one-element array, so mData[0] is always present
				// for MESSAGE_POST_RESULT.
				sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskExResult(FastAsyncTask.this, result)).sendToTarget();
			}
		};
	}

	/**
	 * The worker uses the given priority instead of getTargetPriority; for a value outside 1 to
	 * 10, setPriority throws and done() rethrows it as a RuntimeException.
	 */
	public FastAsyncTask(int priority) {
		this.mStatus = Status.PENDING;
		this.mWorker = new WorkerRunnable<Params, Result>() {
			@Override
			public Result call() throws Exception {
				Thread.currentThread().setPriority(priority);
				return doInBackground(this.mParams);
			}
		};
		this.mFuture = new FutureTask<Result>(this.mWorker) {
			protected void done() {
				Object result = null;

				try {
					result = this.get();
				} catch (InterruptedException e) {
					Log.w(LOG_TAG, e);
				} catch (ExecutionException e) {
					throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
				} catch (CancellationException e) {
					sHandler.obtainMessage(MESSAGE_POST_CANCEL, new AsyncTaskExResult(FastAsyncTask.this, (Object[]) null)).sendToTarget();
					return;
				} catch (Throwable e) {
					throw new RuntimeException("An error occured while executing doInBackground()", e);
				}

				sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskExResult(FastAsyncTask.this, result)).sendToTarget();
			}
		};
	}

	/**
	 * Drops tasks that are still queued and cancels them, so get() on them throws and their
	 * onCancelled runs.
	 */
	public static void clearQueue() {
		// Each entry is removed before cancel, so the pool never starts it, and cancel runs done()
		// on this thread, posting its cancel message; the cast holds because execute only submits
		// FutureTasks.
		for (Runnable r; (r = aggressiveWorkQueue.poll()) != null; ) {
			((FutureTask<?>) r).cancel(false);
		}
	}

	public final FastAsyncTask.Status getStatus() {
		return this.mStatus;
	}

	protected abstract Result doInBackground(Params... params);

	protected int getTargetPriority() {
		return Thread.MAX_PRIORITY;
	}

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return this.mFuture.isCancelled();
	}

	/**
	 * With false, a running doInBackground keeps going but its result is dropped, and onCancelled
	 * is posted instead of onPostExecute.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return this.mFuture.cancel(mayInterruptIfRunning);
	}

	public final Result get() throws InterruptedException, ExecutionException {
		return this.mFuture.get();
	}

	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return this.mFuture.get(timeout, unit);
	}

	public final FastAsyncTask<Params, Progress, Result> execute(Params... params) {
		if (this.mStatus != FastAsyncTask.Status.PENDING) {
			switch (this.mStatus) {
				case RUNNING: {
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				}
				case FINISHED: {
					throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
				}
				default:
					break;
			}
		}

		// Set before onPreExecute, so a second execute from inside onPreExecute throws.
		this.mStatus = FastAsyncTask.Status.RUNNING;
		this.onPreExecute();
		// The executor hand-off makes this write visible to the pool thread that reads it in
		// call().
		this.mWorker.mParams = params;
		aggressiveExecutor.execute(this.mFuture);
		return this;
	}

	protected final void publishProgress(Progress... values) {
		// When called from doInBackground, these messages are queued before the result message, so
		// every update arrives before onPostExecute.
		sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncTaskExResult<Progress>(this, values)).sendToTarget();
	}


	private void finish(Result result) {
		// getStatus still reports RUNNING inside onPostExecute.
		this.onPostExecute(result);
		this.mStatus = FastAsyncTask.Status.FINISHED;
	}

	static {
		aggressiveExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, aggressiveWorkQueue, aggressiveThreadFactory);
		sHandler = new InternalHandler();
	}

	private static class AsyncTaskExResult<Data> {
		final FastAsyncTask mTask;
		/**
		 * Null for cancel messages; handleMessage then reads only mTask.
		 */
		final Data[] mData;

		AsyncTaskExResult(FastAsyncTask task, Data... data) {
			this.mTask = task;
			this.mData = data;
		}
	}

	private abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
		Params[] mParams;

		private WorkerRunnable() {
		}
	}

	public static enum Status {
		PENDING,
		RUNNING,
		FINISHED;

		private Status() {
		}
	}

	private static class InternalHandler extends Handler {
		private InternalHandler() {
		}

		public void handleMessage(Message message) {
			FastAsyncTask.AsyncTaskExResult result = (FastAsyncTask.AsyncTaskExResult) message.obj;
			switch (message.what) {
				case MESSAGE_POST_RESULT:
					// It always carries a one-element array, so index 0 is the result, even
					// when that result is null.
					result.mTask.finish(result.mData[0]);
					break;
				case MESSAGE_POST_PROGRESS:
					result.mTask.onProgressUpdate(result.mData);
					break;
				case MESSAGE_POST_CANCEL:
					result.mTask.onCancelled();
			}

		}
	}
}
