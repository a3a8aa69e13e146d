/*
 * Lists the source provider names from SourceManager and returns the tapped row's position as the
 * activity result code. ManageSourceActivity.processChoice reads that code as a provider index.
 * With one provider or none, the screen finishes at once with RESULT_CANCELED and nothing to pick.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.manager.SourceManager;

public class ManageSourceChoiceActivity extends ListActivity {
    private ApplicationContext mApplicationContext;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
   		mApplicationContext = (ApplicationContext) this.getApplication();
		super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.manage_source_choice);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_addmore_default);
		// RESULT_OK is the default, so leaving with Back reports no pick, and processChoice
		// ignores it.
		setResult(Activity.RESULT_OK);
		ListView lv = getListView();
		   
		SourceManager sourceManager = new SourceManager(mApplicationContext);
        setListAdapter(new ArrayAdapter<String>(this,
                R.layout.manage_source_choice_item, R.id.manage_source_choice_item_text, sourceManager.getProviderStrings()));
       
        // A choice is offered only for more than one provider.
        if (sourceManager.getProviderStrings().size() > 1)
        {
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View view,
	        			int position, long id) {
	        		// Row positions become result codes, so position 0 gives the same value as
	        		// RESULT_CANCELED.
	        		setResult(position);
	        		finish();
	        		}
	        	});
        }
        else
        {
        	setResult(Activity.RESULT_CANCELED);
			finish();
        }
        
        // This still runs when finish was called above, because finish only schedules closing.
        setTitle(R.string.add_feed);

        mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(),
 				mApplicationContext.ConfigManager.getSourceVersionName(),
 				"ManageSourceChoiceActivity", 0);
        
	}
	
   @Override
   protected void onResume() {
      	LocalizationManager.SetDisplayLanguage(this);
   		super.onResume();
   }  
}
