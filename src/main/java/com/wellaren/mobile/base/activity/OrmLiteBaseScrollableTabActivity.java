/*
 * Tab activity base that gets an OrmLite database helper lazily on the first getHelper call and
 * releases it in onDestroy. One lock guards both creation and release.
 */
package com.wellaren.mobile.base.activity;

import android.content.Context;

import com.wellaren.mobile.data.DatabaseHelper;
import com.wellaren.mobile.view.tabview.ScrollableTabActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

public abstract class OrmLiteBaseScrollableTabActivity<H extends OrmLiteSqliteOpenHelper> extends ScrollableTabActivity {
	private H helper;
	private Object lock = new Object();

	/**
	 * Get a connection source for this database.
	 */
	public ConnectionSource getConnectionSource() {
		return getHelper().getConnectionSource();
	}

	/**
	 * Get a helper for this connection source.
	 */
	public H getHelper() {
		// The lock keeps concurrent first calls from obtaining two helpers.
		synchronized(lock){
			if (helper == null)
				helper = getHelperInternal(this);
			return helper;
		}
	}

	protected H getHelperInternal(Context context) {
   	@SuppressWarnings({ "unchecked" })
		H newHelper = (H) OpenHelperManager.getHelper(context, DatabaseHelper.class);
		return newHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		synchronized(lock){
			releaseHelper(helper);
		}
	}

	protected void releaseHelper(H helper) {
		// Releases only when a helper was obtained, so a screen that never used the database does
		// not call releaseHelper.
		if (helper != null){
			OpenHelperManager.releaseHelper();
		}
	}
}
