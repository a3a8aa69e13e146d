/*
 * Hosts a WebView that loads the configured web tab URL and keeps all navigation inside it.
 * onCreate configures the view and ties the title-bar progress bar to page load progress. It also
 * routes link clicks back into the same WebView and wires the home and refresh buttons. Back steps
 * through the page history before leaving the activity. The display language is reapplied on
 * resume and after configuration changes.
 */
package com.wellaren.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.LocalizationManager;

/**
 * Web tab showing the configured web tab URL in an in-app WebView, with home and refresh buttons.
 * As a tab it takes the main screen's refresh like the other tabs: it reloads the page.
 */
public class WebActivity extends Activity implements ITabActivity {
	/**
	 * Set in onCreate and used by the back key, the home and refresh buttons, and refresh().
	 */
	private WebView mWebView;
	private ApplicationContext mApplicationContext;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		LocalizationManager.SetDisplayLanguage(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only when there is no history does the default
		// handling run, which leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void hideProgress() {
		
			((ProgressBar) findViewById(R.id.title_progress))
					.setVisibility(View.GONE);
	}

	private void initEvent() {
		// Home
		ImageView title_button_home = (ImageView) findViewById(R.id.title_button_home);
		title_button_home.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Home loads the configured start URL again instead of stepping back through the
				// history.
				mWebView.loadUrl(mApplicationContext.ConfigManager.getWebTabUrl());
			}
		});

		// Refresh
		ImageView title_button_refresh = (ImageView) findViewById(R.id.title_button_refresh);
		title_button_refresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mWebView.reload();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mApplicationContext = (ApplicationContext) this.getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		// Any failure during setup is logged, and the activity keeps whatever part of the view was
		// already set up.
		try {

			ImageView icon = (ImageView) findViewById(R.id.title_icon);
			icon.setImageResource(R.drawable.tab_web);

			TextView title_text = (TextView) findViewById(R.id.title_text);
			title_text.setText(getString(R.string.tab_web));

			mWebView = (WebView) findViewById(R.id.webactivity_webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setUseWideViewPort(true);

			mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			mWebView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress below 100 shows the title-bar spinner; reaching 100 hides it.
					if (progress < 100) {
						showProgress();
					} else {
						hideProgress();
					}
				}

			});
			mWebView.setWebViewClient(new WebViewClient() {
				@SuppressWarnings("deprecation")
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Shows the WebView's error description in a short toast.
					Toast.makeText(WebActivity.this, "Oh no! " + description,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loads every link in this same WebView instead of handing it to another app;
					// returning true marks the load as handled here.
					view.loadUrl(url);
					return true;
				}
			});

			// Focus is requested now and again on each touch down or up, so the page can take key
			// input such as typing into its fields.
			mWebView.requestFocus(View.FOCUS_DOWN);
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					// Returning false leaves the touch to the WebView for scrolling and clicks.
					return false;
				}
			});

			mWebView.loadUrl(mApplicationContext.ConfigManager.getWebTabUrl());

			initEvent();

			mApplicationContext.AnalyticsTracker.trackEvent(
				this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(),
				"WebActivity", 0);

		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	private void showProgress() {
		
			((ProgressBar) findViewById(R.id.title_progress))
					.setVisibility(View.VISIBLE);
	}

	/**
	 * Left empty because this tab keeps no adapter.
	 */
	public void nullAdapter() {
	}

	/**
	 * Reloads the current page, which may differ from the start URL after the user has navigated.
	 */
	public void refresh() {
		mWebView.reload();
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}

}
