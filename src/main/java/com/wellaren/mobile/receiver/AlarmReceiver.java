/*
 * On a broadcast, stores the application context as ApplicationContext and starts a background
 * task that calls the SyncManager's updateFeedWorker with null and false. Errors from starting the
 * task and from the worker are both logged instead of being thrown.
 */
package com.wellaren.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.util.AsyncTask;

public class AlarmReceiver extends BroadcastReceiver {
	private ApplicationContext mApplicationContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		// This field must be set before the task starts, because the task's background method
		// reads it.
		mApplicationContext = (ApplicationContext) context.getApplicationContext();

		try {
			// Create new task and execute
			new UpdateAllFeedsTask().execute();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}
	
	private class UpdateAllFeedsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				mApplicationContext.SyncManager.updateFeedWorker(null, false);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

}
