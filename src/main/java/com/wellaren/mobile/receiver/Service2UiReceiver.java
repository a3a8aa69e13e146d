/*
 * Forwards each broadcast to the activity given at construction, but only while IsUIActive is
 * true. After that it shows a long toast with SyncManager's latest new-article count, unless the
 * intent carries a "feedid" extra.
 */
package com.wellaren.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.IService2UiReceiverActivity;
import com.wellaren.mobile.context.ApplicationContext;

public class Service2UiReceiver extends BroadcastReceiver {
	private IService2UiReceiverActivity mActivity;
	private ApplicationContext mApplicationContext;

	public Service2UiReceiver(IService2UiReceiverActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mApplicationContext = (ApplicationContext) context.getApplicationContext();

		if (mApplicationContext.IsUIActive) {
			mActivity.onService2UiBroadcastReceived(intent);

			Long feedId = null;
			boolean isForced = false;
			// feedId becomes non-null whenever the key is present, and it becomes -1 if the stored
			// value is not a long.
			if (intent.getExtras() != null && intent.getExtras().containsKey("feedid")) {
				feedId = intent.getLongExtra("feedid", -1L);
				isForced = intent.getBooleanExtra("forced", false);
			}

			// Inside the IsUIActive branch this reduces to feedId being null: an intent with
			// feedid=5 and forced=true shows no toast.
			if (feedId == null && (isForced || mApplicationContext.IsUIActive)) {
				Toast.makeText(mApplicationContext, String.format(mApplicationContext.getString(R.string.new_article), mApplicationContext.SyncManager.getLatestCountNewArticle()),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
