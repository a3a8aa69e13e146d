package com.wellaren.mobile.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background work with android.os.AsyncTask's contract: onPreExecute runs on the calling thread
 * before execute returns, doInBackground on a worker thread, then onPostExecute on the main
 * thread. Tasks run side by side on a shared pool, and each task runs once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * The cached pool has no thread limit: each waiting task gets an idle worker or a new one.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "AsyncTask #" + mCount.getAndIncrement());
			// Workers never keep the process alive on their own.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Written on the calling, worker and main threads and read from any thread, so it must be
	 * volatile.
	 */
	private volatile Status mStatus = Status.PENDING;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	/**
	 * FINISHED only once onPostExecute has returned. An exception in doInBackground is left to
	 * the worker thread's uncaught-exception handler, as on the platform, and the task stays
	 * RUNNING.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Throws IllegalStateException when the task is running or has run.
	 */
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		// Only a PENDING task may start, so a second execute throws.
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: it is " + mStatus);
		}
		mStatus = Status.RUNNING;
		// Runs before the work is queued, so it always finishes before doInBackground starts.
		onPreExecute();

		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				// The worker has no looper of its own, so results are posted through the main
				// looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							onPostExecute(result);
						} finally {
							// In finally so the task becomes FINISHED even if onPostExecute
							// throws.
							mStatus = Status.FINISHED;
						}
					}
				});
			}
		});
		return this;
	}
}
