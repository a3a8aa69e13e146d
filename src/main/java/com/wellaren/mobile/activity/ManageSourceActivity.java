/*
 * Keeps the on-screen source list in step with SourceManager. refresh runs on every resume, merges
 * the manager's sources into the existing adapter by Url, drops vanished entries and sorts by
 * title. The footer button opens the provider choice screen. Its result code is a provider index
 * that processChoice maps to a provider screen, and a Google account result chains on to the
 * Google Reader import screen.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.entity.Source;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.ManageSourceListAdapter;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.manager.SourceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the configured feed sources and launches the add and edit flows, each with the
 * Constants.VIEW_* request code of the screen it opens.
 */
public class ManageSourceActivity extends ListActivity {

	private ApplicationContext mApplicationContext;
	private ManageSourceListAdapter mAdapter;
	private SourceManager mSourceManager;
	private ListView mListView;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}
	
	/**
	 * Back is consumed: it starts an update of all feeds through SyncManager and then closes.
	 * Other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mApplicationContext.SyncManager.updateAllFeeds(true, true, false);
            finish();
            return true;
        }

       return super.onKeyDown(keyCode, event);
	}  
	
	/**
	 * Sources without a Title sort first, and the rest use case-sensitive String.compareTo.
	 * Example: null, "b", "A" sorts to null, "A", "b".
	 */
	private Comparator<Source> comperator = new Comparator<Source>() {  
        @Override  
        public int compare(Source m1, Source m2) {  
        	if(m2.Title == null && m1.Title != null)
        		return 1;
        	else if(m2.Title != null && m1.Title == null)
        		return -1;
        	else if(m2.Title == null && m1.Title == null)
        		return 0;
        	else
        		return m1.Title.compareTo(m2.Title);      	
        }  
          
    }; 
	
	/**
	 * Linear scan of the adapter comparing Url with equals. Returns null when there is no adapter
	 * or no match.
	 */
	private Source getAdapterSourceByUrl(String url)
	{
		if(mAdapter != null)
		{
    		int count = mAdapter.getCount();
    		for(int i=0; i<count; i++)
    		{
    			Source source = mAdapter.getItem(i);
    			if(source.Url.equals(url))
    				return source;
    		}
    		
    		return null;
		}
		else
			return null;
	}
	
	/**
	 * Same lookup over a plain list; a null list also gives null.
	 */
	private Source getSourceByUrl(List<Source> sources, String url)
	{
		if(sources != null)
		{
    		int count = sources.size();
    		for(int i=0; i<count; i++)
    		{
    			Source source = sources.get(i);
    			if(source.Url.equals(url))
    				return source;
    		}
    		
    		return null;
		}
		else
			return null;
	}
	
   /**
    * which is the choice screen's result code. RESULT_OK (-1) is that screen's default and means
    * nothing was picked. Any other value is looked up as a provider index, including
    * RESULT_CANCELED, which is 0.
    */
   private void processChoice(int which)
    {
    	if(which == Activity.RESULT_OK)
    		return;
    	
		String code = mSourceManager.getProviderCode(which);
		// An index with no provider code opens nothing, and so does a code matching none of the
		// branches below.
		if(code == null)
			return;
		
    	//process choice  
		if (code.equals(SourceManager.PROVIDER_CODE_URL)) {
			Intent intent = new Intent(this, ManageSourceUrlActivity.class);
			startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE_URL);
		} else if (code.equals(SourceManager.PROVIDER_CODE_OPML)) {
			Intent i = new Intent(this, ManageSourceOpmlActivity.class);
			startActivityForResult(i, Constants.VIEW_MANAGE_SOURCE_OPML);
		} else if (code.equals(SourceManager.PROVIDER_CODE_SEARCH)) {
			Intent i = new Intent(this, ManageSourceSearchActivity.class);
			startActivityForResult(i, Constants.VIEW_MANAGE_SOURCE_SEARCH);
		} else if (code.equals(SourceManager.PROVIDER_CODE_GOOGLEREADER)) {
			Intent i = new Intent(this,
					GoogleAccountActivity.class);
			startActivityForResult(i, Constants.VIEW_GOOGLE_ACCOUNT);
		}
    }
	   
	/**
	 * Merges in two passes so the existing Source objects survive, along with flags such as
	 * IsSelected that the click handler reads. Example: adapter [a, b] and manager [b, c] end as
	 * [b, c], with b's fields refreshed.
	 */
	private void refresh() {
		try {

			List<Source> sources = mSourceManager.getSources();

			if (mAdapter != null) {
				for (Source source : sources) {
					Source adapterSource = getAdapterSourceByUrl(source.Url);
					if (adapterSource == null)
						mAdapter.add(source);
					else {
						// Only these three fields are copied onto the kept entry.
						adapterSource.Title = source.Title;
						adapterSource.GroupTitle = source.GroupTitle;
						adapterSource.Url = source.Url;
					}
				}

				// Removals are collected first and applied afterwards, because removing while
				// indexing up to count would shift later positions.
				List<Source> removeList = new ArrayList<Source>();
				int count = mAdapter.getCount();
				for(int i=0; i<count; i++) {
					Source adapterSource = mAdapter.getItem(i);
					Source source = getSourceByUrl(sources, adapterSource.Url);
					if (source == null) {
						removeList.add(adapterSource);
					}
				}

				for (Source source : removeList) {
					mAdapter.remove(source);
				}

				// If sorting fails it is logged and the merged order stays.
				try {
					mAdapter.sort(comperator);
				} catch (Exception e) {
					LoggingHelper.logError(e);
				}
				
				mAdapter.notifyDataSetChanged();
			} else {
				// The first call wraps the manager's list directly in a new adapter.
				mAdapter = new ManageSourceListAdapter(this,
						R.layout.manage_source, sources);

				try {
					mAdapter.sort(comperator);
				} catch (Exception e) {
					LoggingHelper.logError(e);
				}
				setListAdapter(mAdapter);
			}
		} catch (Exception e) {
			// Any other failure leaves the list as it was.
			LoggingHelper.logError(e);
		}
	}      
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the URL, OPML, search and property screens need no handling here, because
		// onResume runs afterwards and refresh picks up their changes.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case Constants.VIEW_MANAGE_SOURCE_CHOICE:
			try {
				processChoice(resultCode);
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
			break;
		case Constants.VIEW_GOOGLE_ACCOUNT:
			if (resultCode == Activity.RESULT_OK) {
				try {
					Intent intent = new Intent(this, ManageSourceGoogleReaderActivity.class);
					// The account name is passed on under the same "ACCOUNT" key. A result with no
					// data throws and is only logged.
					intent.putExtra("ACCOUNT", data.getExtras().getString("ACCOUNT"));
					startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE_GOOGLE);
				} catch (Exception e) {
					LoggingHelper.logError(e);
				}
			}
			break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mApplicationContext = (ApplicationContext) this.getApplication();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_source);
		setTitle(R.string.manage_sources);
    	// The default result reported to this screen's own caller.
    	setResult(Activity.RESULT_OK);
		
		mSourceManager = new SourceManager(this);
		mListView = this.getListView();
		LinearLayout list_edit_button = (LinearLayout) findViewById(R.id.list_edit_button);

		TextView manage_source_footer_title = (TextView) findViewById(R.id.manage_source_footer_title);
		manage_source_footer_title.setText(getString(R.string.add_feed)
				.toUpperCase());

		// The add button is hidden when no source providers are configured.
		if (mApplicationContext.ConfigManager.getSourceProviders() == null || mApplicationContext.ConfigManager.getSourceProviders().size() <= 0 ) 
			list_edit_button.setVisibility(View.GONE);
        else
        	list_edit_button.setVisibility(View.VISIBLE);
		
		list_edit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ManageSourceActivity.this,
						ManageSourceChoiceActivity.class);
				startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE_CHOICE);
			}
		});
		
		if(mApplicationContext.ConfigManager.getIsAllowFeedProperty())
		{
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View view,
	        			int position, long id) {
	        		
	        		// position counts header views, so the header count is subtracted. Taps on
	        		// headers or footers fall outside the bounds and are ignored.
	        		if(position - mListView.getHeaderViewsCount() < mAdapter.getCount() && position - mListView.getHeaderViewsCount() >= 0)
	        		{
		        		Source item = mAdapter.getItem(position - mListView.getHeaderViewsCount());
	        			// Only sources flagged IsSelected open the property screen, which is given
	        			// the Url as "source_url".
	        			if(item.IsSelected)
		        		{
		        			Source source = mAdapter.getItem(position - mListView.getHeaderViewsCount());
		        			Intent intent = new Intent(ManageSourceActivity.this, ManageSourcePropertyActivity.class);
		            		intent.putExtra("source_url", source.Url);
		            		startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE_PROPERTY);
		        		}
	        		}
	        	}
	        });
		}
		
        mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(),
 				mApplicationContext.ConfigManager.getSourceVersionName(),
 				"ManageSourceActivity", 0);
        
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
		// Also produces the first fill of the list, since onResume follows onCreate.
		refresh();
	}

}
