/*
 * Host piece for Robolectric, not app code. LocalActivityManager (the ActivityGroup tabs) asks
 * SdkSandboxActivityAuthority whether an intent is an SDK sandbox activity, and on the host that
 * check fails for want of a system context. No intent of this app is one, so it answers false.
 */
package com.wellaren.mobile.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Context and intent are ignored.
		return false;
	}
}
