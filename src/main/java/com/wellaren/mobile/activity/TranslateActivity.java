/*
 * Opens a Google Translate view of the page given in the intent's URL extra. The target language
 * comes from a spinner whose position is saved in SettingManager and mapped to a code through the
 * translation_language_values array. On Translate, the page URL is first wrapped in the configured
 * mobilizer link, and that link is wrapped in the translate URL. The result opens in the browser,
 * and this screen finishes.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.helper.LoggingHelper;

import java.net.URLEncoder;

public class TranslateActivity extends Activity {
	private ApplicationContext mApplicationContext;
	private String mUrl;
	/**
	 * Language code used until the spinner reports a selection.
	 */
	private String mLanguage = "en";

	private void InitExtra() {
		try{
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("URL")) {
				mUrl = extras.getString("URL");
			} else {
				// Without a URL extra the activity finishes.
				finish();
			}
		}
		}catch(Exception ex){
			LoggingHelper.logError(ex);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.translate);

		setTitle(R.string.translate);

		mApplicationContext = (ApplicationContext) getApplicationContext();

		InitExtra();

		// Button click
		Button btn = (Button) findViewById(R.id.translate);
		btn.setOnClickListener(OkListener);

		Button btn2 = (Button) findViewById(R.id.cancel);
		btn2.setOnClickListener(CancelListener);

		Spinner translate_language = (Spinner) findViewById(R.id.translate_language);
		// SettingManager stores the spinner position, not the language code; the listener maps a
		// position back to a code and stores the new position.
		translate_language.setSelection(mApplicationContext.SettingManager.getTranslateLanguage());
		translate_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mLanguage = getResources().getStringArray(R.array.translation_language_values)[position];
				mApplicationContext.SettingManager.setTranslateLanguage(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	private View.OnClickListener OkListener = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				
				String mobilizedLink;
				// Any provider other than GoogleMobilizer falls back to the Instapaper mobile
				// view.
				if (mApplicationContext.SettingManager.getUpdatesArticleDownloadProvider() == Constants.ArticleDownloadProviderEnum.GoogleMobilizer) {
					mobilizedLink = "http://www.google.com/gwt/x?u=" + URLEncoder.encode(mUrl);
				} else {
					mobilizedLink = "http://www.instapaper.com/m?u=" + URLEncoder.encode(mUrl);
				}


				// sl=auto lets the service detect the source language. The mobilized link is
				// encoded again as a whole, so the page URL inside it ends up encoded twice: a ':'
				// in the page URL becomes %3A and then %253A.
				String link = "http://translate.google.com/translate?sl=auto&tl=" +
						mLanguage + "&u=" + URLEncoder.encode(mobilizedLink);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(link));
				startActivity(browserIntent);
				
				// The result is set and the screen finishes only after the browser intent starts;
				// any exception keeps this screen open with an error toast.
				setResult(Activity.RESULT_FIRST_USER);
				finish();

			} catch (Exception e) {
				LoggingHelper.logError(e);
				Toast.makeText(mApplicationContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}
		}
	};

	private View.OnClickListener CancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
}
