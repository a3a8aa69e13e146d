/*
 * Lets an activity receive a broadcast Intent through one callback.
 */
package com.wellaren.mobile.activity;

import android.content.Intent;

public interface IService2UiReceiverActivity {
	public void onService2UiBroadcastReceived(Intent intent);
}
