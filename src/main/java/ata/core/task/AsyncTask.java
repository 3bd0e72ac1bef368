/*
 * Runs a task's background work on a shared executor and hands the result to the main thread
 * through one main-looper Handler. THREAD_POOL_EXECUTOR runs tasks in parallel, while
 * SERIAL_EXECUTOR queues them and feeds the pool one at a time.
 */
package ata.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's own copy of android.os.AsyncTask, with its own executors: work runs in
 * {@link #doInBackground}, its result reaches {@link #onPostExecute} on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	/**
	 * Sizes the pool below. With 4 processors it keeps 5 threads and queues up to 128 tasks,
	 * growing to 9 threads only once the queue is full; a task arriving while 9 threads are busy
	 * and 128 tasks are queued is rejected.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	/**
	 * Runs tasks in parallel; a task that finds the pool and its queue full is rejected.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1, 1,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128));

	/**
	 * Runs tasks one at a time, in order, on the thread pool.
	 */
	public static final Executor SERIAL_EXECUTOR = new Executor() {
		private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		// The task now on the pool. It is null once the queue has drained, which tells execute to
		// start the next task itself.
		private Runnable active;

		@Override
		public synchronized void execute(final Runnable r) {
			tasks.offer(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} finally {
						// Running in finally starts the next task even if this one throws, so one
						// failure does not stall the queue.
						scheduleNext();
					}
				}
			});
			if (active == null) {
				scheduleNext();
			}
		}

		// Synchronized on the same executor object as execute, so active and the deque change
		// under one lock.
		private synchronized void scheduleNext() {
			if ((active = tasks.poll()) != null) {
				THREAD_POOL_EXECUTOR.execute(active);
			}
		}
	};

	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, nothing is posted and onPostExecute is not called.
				final Result result = doInBackground(params);
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	/**
	 * Runs a plain runnable on the serial executor.
	 */
	public static void execute(Runnable runnable) {
		SERIAL_EXECUTOR.execute(runnable);
	}
}
