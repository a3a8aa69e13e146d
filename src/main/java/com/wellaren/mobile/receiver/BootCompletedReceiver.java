/*
 * On the broadcast, asks the shared ApplicationContext to set up the update schedule.
 */
package com.wellaren.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellaren.mobile.context.ApplicationContext;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// This cast fails if the application object is not an ApplicationContext.
		ApplicationContext applicationContext = (ApplicationContext) context.getApplicationContext();
		applicationContext.setUpdateSchedule();
	}
}
