/*
 * Lets the user choose which feeds belong to the category whose id arrives in the "categoryid"
 * extra. onCreate marks the feeds already in that category as selected. Tapping a row flips that
 * flag on the shared Feed objects. OK then moves each selected feed that is still elsewhere into
 * the category through DataManager.updateFeed. The result code tells the caller whether anything
 * changed.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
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
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.ManageCategoryPickerListAdaptor;
import com.wellaren.mobile.manager.LocalizationManager;

import java.util.List;

public class ManageCategoryPickerActivity extends ListActivity {
	
	private ManageCategoryPickerListAdaptor mAdapter;
	private ApplicationContext mApplicationContext;
	private long mCategoryId;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.category_picker);
		
		mApplicationContext = (ApplicationContext) this.getApplication();
        
		try {
			// A null extras bundle throws and reaches the catch below, which shows the same toast
			// as a missing key. finish only schedules closing, so onCreate keeps going either way
			// with mCategoryId left at 0.
			if(getIntent().getExtras().containsKey("categoryid"))
				mCategoryId = getIntent().getExtras().getLong("categoryid");
			else {
				Toast.makeText(this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_OK);
				finish();
			}
		} catch (Exception e1) {
			Toast.makeText(this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_OK);
			finish();
		}	
		
		List<Feed> feeds = mApplicationContext.DataManager.getFeeds();
		
		// The same Feed objects are handed to the adapter, so this preselection is what the list
		// first shows.
		for (Feed feed : feeds)
		{
			if(feed.getCategoryId() == mCategoryId)
				feed.setIsSelected(true);
		}
		
		ListView lv = getListView();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {
        		// Only the in-memory flag changes here; nothing is saved until OK is pressed.
        		Feed feed = mAdapter.getItem(position);
        		feed.setIsSelected(!feed.getIsSelected());
        		mAdapter.notifyDataSetChanged();
        		}
        	});
		
    	Button okButton  = (Button)findViewById(R.id.ok);
    	okButton.setOnClickListener(OkListener);
    	
    	Button cancelButton  = (Button)findViewById(R.id.cancel);
    	cancelButton.setOnClickListener(CancelListener);
    	
    	// The click listener reads mAdapter only when a row is tapped, so assigning it after
    	// installing the listener still works.
    	mAdapter = new ManageCategoryPickerListAdaptor(this, R.layout.category_picker_item, feeds);

		setListAdapter(mAdapter);
	}
	
	private View.OnClickListener OkListener = new View.OnClickListener() {
        public void onClick(View v) {
      		 Context context = v.getContext();
             try {
            	// Starts as "no change" and switches to RESULT_FIRST_USER on the first saved feed.
            	// Example: three selected feeds, two already in the category, gives one update and
            	// result RESULT_FIRST_USER.
            	setResult(Activity.RESULT_CANCELED);
				int count = mAdapter.getCount();
				
            	for(int i=0; i<count; i++)
            	{
            		Feed feed = mAdapter.getItem(i);
            		// Deselecting a feed never takes it out of the category; selection can only
            		// move feeds in.
            		if(feed.getIsSelected() && feed.getCategoryId() != mCategoryId)
            		{
            			feed.setCategoryId(mCategoryId);
            			mApplicationContext.DataManager.updateFeed(feed);
            			setResult(Activity.RESULT_FIRST_USER);
            		}
            	}
         		finish();
         	} catch (Exception e) {
         		 // The activity stays open, and feeds saved before the failure remain saved.
         		 LoggingHelper.logError(e);
         		 Toast.makeText(context, R.string.standard_error_message, Toast.LENGTH_LONG).show();
         	}
        }
   };    
   
   private View.OnClickListener CancelListener = new View.OnClickListener() {
        public void onClick(View v) {
        	setResult(Activity.RESULT_CANCELED);
 			finish();
        }
   };    
   
   @Override
   protected void onResume() {
      	LocalizationManager.SetDisplayLanguage(this);
   		super.onResume();
   }  
	
}
