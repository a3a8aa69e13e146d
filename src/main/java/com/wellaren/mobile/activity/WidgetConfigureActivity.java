/*
 * Lets the user bind one feed to a home-screen app widget, then reports the result to the widget
 * host and redraws the widget. onCreate reads the widget id from the launching intent. When the
 * source tab is turned off, onCreate reports success and updates the widget at once. Otherwise it
 * lists the feeds from DataManager in a single-choice list. The OK listener saves a Widget record
 * for the selected feed and pushes an update; Cancel reports a cancelled result. Every success
 * result carries the same widget id back to the host.
 */
package com.wellaren.mobile.activity;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.Widget;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.WidgetConfigureListAdaptor;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.provider.WidgetProvider;

import java.util.List;

public class WidgetConfigureActivity extends ListActivity 
{
	static final String TAG = "FeedWidgetConfigureActivity";

	private WidgetConfigureListAdaptor mAdapter;
	/**
	 * Starts invalid, so an intent without the extra leaves it at INVALID_APPWIDGET_ID and takes
	 * the finish branch below.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ApplicationContext mApplicationContext;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.widget_configure);
		mApplicationContext = ((ApplicationContext) this.getApplication());
		
        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

		// With the source tab hidden, no feed is chosen: the widget is reported configured and
		// drawn straight away with the same 0 argument the OK path uses.
		if (mApplicationContext.ConfigManager.getIsShowSourceTab() == false) {
			// Make sure we pass back the original appWidgetId
	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	        // RESULT_OK with the original id tells the host to keep the widget; without the id in
	        // the result the host cannot match it.
	        setResult(RESULT_OK, resultValue);	
	        
			// Push widget update to surface
	        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mApplicationContext);
	        WidgetProvider.updateWidget(mApplicationContext, appWidgetManager, mAppWidgetId, 0);   

	        finish();
		}
		
    	List<Feed> feeds = mApplicationContext.DataManager.getFeeds();

		// Retrieve our ListView from the layout
		ListView lv = getListView();
		
		// Only one feed can be selected at a time
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			// Toggles the clicked feed and clears every other one, so at most one stays selected.
			// For feeds A, B, C with B selected, tapping A selects A and clears B; tapping B again
			// leaves none selected.
			public void onItemClick(AdapterView<?> adaptor, View v, int position, long rowId) {
				Feed feed = mAdapter.getItem(position);
				feed.setIsSelected(!feed.getIsSelected());
				for (int i = 0; i < mAdapter.getCount(); i++)
				{
					Feed otherFeed = mAdapter.getItem(i);
					if (i != position)
						otherFeed.setIsSelected(false);
				}
				// Redraws the rows so their check states follow the changed flags.
				mAdapter.notifyDataSetChanged();
			}
		});

		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(OkListener);
			
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(CancelListener);
		

		// Create the adapter listing the feeds
		mAdapter = new WidgetConfigureListAdaptor(this, R.layout.widget_configure_item, feeds);
		setListAdapter(mAdapter);
		
	}
	
	@Override
	protected void onResume()
	{
		// The language is set before super.onResume runs.
		LocalizationManager.SetDisplayLanguage(this);

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the chosen display language after a configuration change.
		LocalizationManager.SetDisplayLanguage(this);
	}
	
    /**
     * Saves a Widget for the first selected feed at position 0, returns OK with the widget id,
     * redraws the widget and closes the screen.
     */
    private View.OnClickListener OkListener = new View.OnClickListener() {
        public void onClick(View v) {
           Context context = v.getContext();
            	
           try
           {
	            // Save a widget for the selected feed and return that they clicked OK.
				setResult(RESULT_CANCELED);
	
				Widget widget = null;	
	            int count = mAdapter.getCount();        
	            for (int i=0; i < count; i++)
	            {
	            	Feed feed = mAdapter.getItem(i);
	            	if (feed.getIsSelected() == false)
	            		continue;
	            	widget = new Widget();
	            	widget.setWidgetId(mAppWidgetId);
	                widget.setFeedId(feed.getFeedId());
	                widget.setPosition(0L);
	                mApplicationContext.DataManager.createWidget(widget);
	            	// Only the first selected feed is stored; the click handler keeps at most one
	            	// selected anyway.
	            	break;
	            }
	            
	        	// With no feed selected the screen stays open and the result remains cancelled.
	        	if (widget == null)
	        		return;
	            
	            Intent resultValue = new Intent();
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	            setResult(RESULT_OK, resultValue);	            
				
				// Push widget update to surface
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				WidgetProvider.updateWidget(context, appWidgetManager, mAppWidgetId, 0);   
				
				finish();
				
				return;
           }
           catch (Exception ex)
           {
           	// Errors are logged and shown as a toast; the activity stays open with a cancelled
           	// result.
           	LoggingHelper.logError(ex);
           	Toast.makeText(context, R.string.standard_error_message, Toast.LENGTH_LONG).show();
           }            
        }
    };
    
    private View.OnClickListener CancelListener = new View.OnClickListener() {
        public void onClick(View v) {           	
			// When the button is clicked, we'll set the 'Cancelled' result,
            // so if they back-out, we'll know.
			setResult(RESULT_CANCELED);	            
            
            finish();	
        }
    };
}
