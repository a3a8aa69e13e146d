/*
 * Refreshes every home screen widget of WidgetProvider by running RefreshWidgetTask, whose
 * doInBackground looks up all widget ids for that provider and updates each in turn.
 */
package com.wellaren.mobile.manager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.provider.WidgetProvider;
import com.wellaren.mobile.util.AsyncTask;

public class WidgetManager {	

	private ApplicationContext mApplicationContext;
	
	public WidgetManager(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
	}

	public void refreshWidget() {
		new RefreshWidgetTask().execute();
	}

	class RefreshWidgetTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ComponentName thisWidget = new ComponentName(mApplicationContext, WidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(mApplicationContext);
			int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
			// With no widgets placed the id array is empty and nothing is updated; each id gets
			// the same call with a last argument of 0.
			for (int appWidgetId : appWidgetIds) {
				WidgetProvider.updateWidget(mApplicationContext, manager, appWidgetId, 0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}
}
