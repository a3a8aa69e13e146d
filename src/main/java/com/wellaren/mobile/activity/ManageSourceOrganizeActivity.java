/*
 * Lets the user reorder stored feeds by dragging rows in a TouchListView. Refresh loads all feeds,
 * sorts them by their order value, and binds them to the list. Each drop moves the dragged item
 * within the adapter, then renumbers and saves every feed in mFeeds.
 */
package com.wellaren.mobile.activity;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.ManageSourceOrganizeListAdaptor;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.view.TouchListView;

import java.util.Comparator;
import java.util.List;

public class ManageSourceOrganizeActivity extends ListActivity {
	private ApplicationContext mApplicationContext;
	private List<Feed> mFeeds;
	private ManageSourceOrganizeListAdaptor mAdapter;

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			try {
				Feed item = mAdapter.getItem(from);

				mAdapter.remove(item);
				mAdapter.insert(item, to);

				// Orders are rewritten as 0 to n-1 following mFeeds' current sequence, and each
				// feed is saved. For example, with four feeds the one at index 2 gets order 2.
				int count = mFeeds.size();
				for (int i = 0; i < count; i++) {
					Feed feed = mFeeds.get(i);
					feed.setOrder(i);
					mApplicationContext.DataManager.updateFeed(feed);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.manage_source_organize);
		mApplicationContext = (ApplicationContext) this.getApplicationContext();
		TouchListView tlv = (TouchListView) getListView();
		// Refresh runs before the drop listener is attached, so mAdapter and mFeeds are set before
		// any drop can use them.
		Refresh();
		tlv.setDropListener(onDrop);
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	public void Refresh() {
		try {
			mFeeds = mApplicationContext.DataManager.getFeeds();
			Comparator<Feed> comperatorFeedOrder = new Comparator<Feed>() {
				public int compare(Feed f1, Feed f2) {
					// Feeds compare by order only when both ids are non-negative; otherwise the
					// pair counts as equal. For example, orders 5 and 2 give 3, so the second feed
					// sorts first.
					if (f2.getFeedId() >= 0 && f1.getFeedId() >= 0)
						return f1.getOrder() - f2.getOrder();
					else
						return 0;
				}
			};
			mAdapter = new ManageSourceOrganizeListAdaptor(this,
					R.layout.manage_source_organize_item, mFeeds);
			mAdapter.sort(comperatorFeedOrder);
			setListAdapter(mAdapter);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}
}
