/*
 * Host piece for Robolectric, not app code. Robolectric's own ActivityGroup shadow answers
 * getCurrentActivity() from a field that only a test sets, so a tab host (MainActivity) would
 * never see the tab its LocalActivityManager has resumed. This shadow takes its place and answers
 * as ActivityGroup itself does: the LocalActivityManager's current activity.
 */
package com.wellaren.mobile.host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ActivityGroup.class)
public class ShadowActivityGroup extends org.robolectric.shadows.ShadowActivityGroup {
	@RealObject
	private ActivityGroup mGroup;

	@Implementation
	@Override
	protected Activity getCurrentActivity() {
		return mGroup.getLocalActivityManager().getCurrentActivity();
	}
}
