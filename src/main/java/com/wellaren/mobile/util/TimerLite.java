package com.wellaren.mobile.util;

import android.os.Handler;

/**
 * Repeating timer on the creating thread's Handler; each tick reposts itself after mInterval
 * milliseconds.
 */
public class TimerLite {
	private int mInterval;
	private Handler mHandler;
	private Runnable mDelegate;
	private Runnable mTickHandler;
	private boolean mTicking;

	public TimerLite(int interval) {
		this.mInterval = interval;
		this.mHandler = new Handler();
	}

	public TimerLite(int interval, Runnable onTickHandler) {
		this.mInterval = interval;
		this.setOnTickHandler(onTickHandler);
		this.mHandler = new Handler();
	}

	public int getInterval() {
		return this.mInterval;
	}

	public boolean getIsTicking() {
		return this.mTicking;
	}

	public void setInterval(int delay) {
		this.mInterval = delay;
	}

	public void setOnTickHandler(Runnable onTickHandler) {
		if (onTickHandler != null) {
			this.mTickHandler = onTickHandler;
			// The delegate is rebuilt only for a non-null handler, so passing null keeps the
			// previous one.
			this.mDelegate = new Runnable() {
				public void run() {
					if (TimerLite.this.mTickHandler != null) {
						TimerLite.this.mTickHandler.run();
						// Rescheduling follows the tick, so the interval counts from the end of
						// each run; a tick that called stop() is not rescheduled.
						if (TimerLite.this.mTicking)
							TimerLite.this.mHandler.postDelayed(TimerLite.this.mDelegate, TimerLite.this.mInterval);
					}
				}
			};
		}
	}

	public void start() {
		// Guard stops a second start from posting a duplicate delegate that would double the tick
		// rate.
		if (!this.mTicking) {
			this.mHandler.postDelayed(this.mDelegate, this.mInterval);
			this.mTicking = true;
		}
	}

	public void start(int interval, Runnable onTickHandler) {
		if (!this.mTicking) {
			this.mInterval = interval;
			this.setOnTickHandler(onTickHandler);
			this.mHandler.postDelayed(this.mDelegate, this.mInterval);
			this.mTicking = true;
		}
	}

	public void stop() {
		// Removes the pending tick; a tick already running sees mTicking false and does not repost.
		this.mHandler.removeCallbacks(this.mDelegate);
		this.mTicking = false;
	}
}
