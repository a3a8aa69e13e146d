/*
 * Host piece for Robolectric, not app code. Robolectric's android-all jar carries a few legacy
 * org.apache.http classes (conn.ssl, conn.scheme, params), and its sandbox prefers them to the
 * same names in httpclient 4.5, so the real client meets old halves of itself at run time (for
 * instance SSLSocketFactory.getSystemSocketFactory is missing). Registered as Robolectric's
 * AndroidConfigurer plugin (META-INF/services), this leaves org.apache.http to the test class
 * path, where httpclient and httpcore come before android-all.
 */
package com.wellaren.mobile.host;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

public class HttpClientConfigurer extends AndroidConfigurer {

	public HttpClientConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		// Unlike the base configurer, leaves org.apache.http classes uninstrumented.
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
