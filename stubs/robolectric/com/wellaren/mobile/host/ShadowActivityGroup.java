/*
 * Host piece for Robolectric, not app code. Robolectric's own ActivityGroup shadow answers
 * getCurrentActivity() from a field that only a test sets, so a tab host (MainActivity) would
 * never see the tab its LocalActivityManager has resumed. This shadow takes its place and keeps
 * every Activity behaviour of the host, leaving ActivityGroup's real getCurrentActivity() to run.
 */
package com.wellaren.mobile.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ShadowActivityGroup extends ShadowActivity {
}
