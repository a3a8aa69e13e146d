/*
 * Lets the user edit one stored feed's properties. onCreate looks up the feed by the "source_url"
 * extra and closes at once if it is missing; otherwise it hides options the config disables and
 * fills the form from the feed. Two spinners record the user's choices in mSelectedEncoding and
 * mSelectedCategoryId. On OK the feed is read again by its id, overwritten with the form's values
 * and saved through DataManager, while Cancel closes with RESULT_CANCELED. The display language is
 * reapplied on configuration changes and on each resume.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.LocalizationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManageSourcePropertyActivity extends Activity {
	private ApplicationContext mApplicationContext;
	private Feed mFeed;
	/**
	 * Display labels for the encoding spinner. Position i here must name the same encoding as
	 * position i in mEncodingValues, because a selection is read back from the values list by its
	 * position.
	 */
	private ArrayAdapter<CharSequence> mEncodingEntries;
	private ArrayAdapter<CharSequence> mEncodingValues;
	private List<Category> mCategories;
	/**
	 * Starts as the feed's own category and then follows the category spinner; OK writes back
	 * whatever it holds.
	 */
	private Long mSelectedCategoryId;
	/**
	 * Stays null until the user picks an encoding, and while it is null OK leaves the feed's
	 * stored encoding untouched.
	 */
	private String mSelectedEncoding;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);     
	}

	/**
	 * Hidden boxes are still filled in InitData and read again on OK, so a disabled option keeps
	 * the feed's stored flag rather than clearing it.
	 */
	private void InitConfig() {
		CheckBox manage_source_property_auto_download_podcast = (CheckBox) findViewById(R.id.manage_source_property_auto_download_podcast);
		if (!mApplicationContext.ConfigManager.getIsSupportPodcast()) {
			manage_source_property_auto_download_podcast.setVisibility(View.GONE);
		}

		CheckBox manage_source_property_auto_download_article = (CheckBox) findViewById(R.id.manage_source_property_auto_download_article);
		if (!mApplicationContext.ConfigManager.getIsAllowDownloadArticle()) {
			manage_source_property_auto_download_article.setVisibility(View.GONE);
		}
	}
	
	private void InitData() {
		EditText manage_source_property_title = (EditText) findViewById(R.id.manage_source_property_title);
		EditText manage_source_property_url = (EditText) findViewById(R.id.manage_source_property_url);
		CheckBox manage_source_property_auto_download_article = (CheckBox) findViewById(R.id.manage_source_property_auto_download_article);
		CheckBox manage_source_property_auto_download_podcast = (CheckBox) findViewById(R.id.manage_source_property_auto_download_podcast);
		CheckBox manage_source_property_exclude_auto_update = (CheckBox) findViewById(R.id.manage_source_property_exclude_auto_update);
		
		manage_source_property_title.setText(mFeed.getTitle());
		manage_source_property_url.setText(mFeed.getLink());
		manage_source_property_auto_download_article.setChecked(mFeed.getIsDownloadNewArticle());
		manage_source_property_auto_download_podcast.setChecked(mFeed.getIsDownloadNewEnclosure());
		manage_source_property_exclude_auto_update.setChecked(mFeed.getIsSkipAutoUpdate());

		final Spinner spEncoding = (Spinner) findViewById(R.id.manage_source_property_encoding);
		final Spinner spCategory = (Spinner) findViewById(R.id.manage_source_property_group);

		mSelectedEncoding = null;
		mEncodingEntries = ArrayAdapter.createFromResource(this, R.array.encoding_entries, android.R.layout.simple_spinner_item);
		mEncodingValues = ArrayAdapter.createFromResource(this, R.array.encoding_values, android.R.layout.simple_spinner_item);
		mEncodingEntries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spEncoding.setAdapter(mEncodingEntries);
		
		// Matching ignores case, so a stored "utf-8" selects a "UTF-8" entry. If nothing matches,
		// or no encoding is stored, the spinner stays on its first entry.
		if(mFeed.getEncoding() != null)
		{
			int count = mEncodingValues.getCount();
			for (int i = 0; i < count; i++) {
				if (((String) mEncodingValues.getItem(i)).toLowerCase().equals(mFeed.getEncoding().toLowerCase())) {
					spEncoding.setSelection(i);
					break;
				}
			}
		}
		
		// The spinner also reports the position it starts on once it is laid out; that is no pick.
		final int shownEncoding = spEncoding.getSelectedItemPosition();
		spEncoding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first callback at the starting position is skipped while nothing has been
				// picked. Once mSelectedEncoding is set, every later callback is recorded,
				// including a return to that starting position.
				if (mSelectedEncoding != null || position != shownEncoding) {
					mSelectedEncoding = (String) mEncodingValues.getItem(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// Categories with id -1 are dropped so they are never offered or assigned. The removal
		// goes through the iterator because removing inside a for-each loop would throw
		// ConcurrentModificationException.
		mCategories =  mApplicationContext.DataManager.getCategories();
		Iterator<Category> iter = mCategories.iterator();
		while (iter.hasNext()) {
			if(iter.next().getCategoryId() == -1)
			{
				iter.remove();
			}
		}

		// items is built in the same order as mCategories, so a spinner position indexes straight
		// into mCategories in the listener below. If no category has the feed's id, position 0 is
		// shown.
		List<String> items = new ArrayList<String>();
		int selectedPosition = 0;
		int i = 0;
		mSelectedCategoryId = mFeed.getCategoryId();
		for (Category category : mCategories) {
			items.add(category.getName());
			if (category.getCategoryId().longValue() == mFeed.getCategoryId())
				selectedPosition = i;
			i++;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCategory.setAdapter(adapter);
		spCategory.setPrompt(getResources().getString(R.string.group));
		// Once laid out, the spinner reports this position a single time, so mSelectedCategoryId
		// becomes the shown category even without a user pick.
		spCategory.setSelection(selectedPosition);
		spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Category category = mCategories.get(position);
				mSelectedCategoryId = category.getCategoryId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		EditText manage_source_property_username = (EditText) findViewById(R.id.manage_source_property_username);
		EditText manage_source_property_password = (EditText) findViewById(R.id.manage_source_property_password);
		manage_source_property_password.setText(mFeed.getHttpAuthPassword());
		manage_source_property_username.setText(mFeed.getHttpAuthUserName());
	}

	/**
	 * Returns true only when the extras carry "source_url" and DataManager finds a feed with that
	 * link, and in that case mFeed is set. A missing key or an unknown link calls finish here.
	 * With no extras at all it just returns false, and onCreate then finishes.
	 */
	private boolean InitExtra() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("source_url")) {
				String source_url = extras.getString("source_url");
				mFeed = mApplicationContext.DataManager.getFeedByLink(source_url);
				if (mFeed == null) {
					finish();
					return false;
				}
				else
				{
					return true;
				}
			} else {
				finish();
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window w = this.getWindow();
		// requestFeature must come before setContentView, which Android enforces by throwing. The
		// icon is set only once the feature and the layout are in place.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.manage_source_property);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		setTitle(R.string.properties);

		mApplicationContext = (ApplicationContext) getApplication();

		/* Set click listeners */
		Button okButton = (Button) findViewById(R.id.manage_source_property_ok);
		okButton.setOnClickListener(OkListener);

		Button cancelButton = (Button) findViewById(R.id.manage_source_property_cancel);
		cancelButton.setOnClickListener(CancelListener);

		// Init data
		if (!InitExtra()) {
			finish();
			return;
		}

		InitConfig();
		InitData();
		
		// Only reached once a feed has loaded, so screens that close at once are not tracked.
		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "ManageSourcePropertyActivity", 0);
	}

	/**
	 * Writes onto the Feed that DataManager returns for mFeed's id rather than onto mFeed itself.
	 * Text fields are trimmed, and the encoding is overwritten only if one was picked. The
	 * activity closes only after updateFeed returns. A missing feed or any exception shows the
	 * standard error and leaves the form open for another try.
	 */
	private View.OnClickListener OkListener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText manage_source_property_title = (EditText) findViewById(R.id.manage_source_property_title);
			EditText manage_source_property_url = (EditText) findViewById(R.id.manage_source_property_url);
			CheckBox manage_source_property_auto_download_article = (CheckBox) findViewById(R.id.manage_source_property_auto_download_article);
			CheckBox manage_source_property_auto_download_podcast = (CheckBox) findViewById(R.id.manage_source_property_auto_download_podcast);
			CheckBox manage_source_property_exclude_auto_update = (CheckBox) findViewById(R.id.manage_source_property_exclude_auto_update);
			EditText manage_source_property_username = (EditText) findViewById(R.id.manage_source_property_username);
			EditText manage_source_property_password = (EditText) findViewById(R.id.manage_source_property_password);

			try {
				Feed feed = mApplicationContext.DataManager.getFeedByFeedId(mFeed.getFeedId());
				if (feed != null) {
					feed.setTitle(manage_source_property_title.getText().toString().trim());
					feed.setLink(manage_source_property_url.getText().toString().trim());
					feed.setIsDownloadNewArticle(manage_source_property_auto_download_article.isChecked());
					feed.setIsDownloadNewEnclosure(manage_source_property_auto_download_podcast.isChecked());
					feed.setIsSkipAutoUpdate(manage_source_property_exclude_auto_update.isChecked());
					if (mSelectedEncoding != null)
						feed.setEncoding(mSelectedEncoding);
					feed.setCategoryId(mSelectedCategoryId);
					feed.setHttpAuthPassword(manage_source_property_password.getText().toString().trim());
					feed.setHttpAuthUserName(manage_source_property_username.getText().toString().trim());
					mApplicationContext.DataManager.updateFeed(feed);
					finish();
				} else {
					Toast.makeText(v.getContext(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
				Toast.makeText(v.getContext(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}

		}
	};

	private View.OnClickListener CancelListener = new View.OnClickListener() {
		 @Override
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
	
	@Override
	protected void onResume() {
		// Reapplied on each resume as well as on configuration changes.
		LocalizationManager.SetDisplayLanguage(this); 
		super.onResume();
	}
}
