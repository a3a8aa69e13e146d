/*
 * Runs the data manager's article clean-up from a small form. Two spinners choose the day limits
 * for unread and read articles, and a check box decides whether starred articles are kept. Spinner
 * positions are saved to the setting manager on each selection and restored on creation. The day
 * values come from autocleanup_values at the chosen position. OK disables both buttons and starts
 * CleanUpTask, which toasts the number removed or an error message and then finishes the activity.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.util.AsyncTask;

public class CleanUpActivity extends Activity {
	private ApplicationContext mApplicationContext;
	/**
	 * These hold day counts parsed from autocleanup_values, not spinner positions. The selection
	 * listeners fill them in.
	 */
	private int mUnreadDays = 0;
	private int mReadDays = 0;
	
	private View.OnClickListener OkListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
		        CheckBox keep_starred_articles = (CheckBox) findViewById(R.id.keep_starred_articles);
		        
		        Button okButton = (Button) findViewById(R.id.ok);
				// Both buttons are disabled so the clean-up cannot be started twice or cancelled
				// while it runs. The activity finishes on its own when the task ends.
				okButton.setEnabled(false);
				
				Button cancelButton = (Button) findViewById(R.id.cancel);
				cancelButton.setEnabled(false);
				
				new CleanUpTask(mUnreadDays, mReadDays, keep_starred_articles.isChecked()).execute();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
				Toast.makeText(CleanUpActivity.this.mApplicationContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}			
		}
	};

	private View.OnClickListener CancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.clean_up);	
		setTitle(R.string.clean_up);
        mApplicationContext = (ApplicationContext) getApplicationContext();
		
        Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(OkListener);
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(CancelListener);
		
		Spinner clean_up_unread_spinner = (Spinner)findViewById(R.id.clean_up_unread_spinner);	
		Spinner clean_up_read_spinner = (Spinner)findViewById(R.id.clean_up_read_spinner);
						
		// The setting manager stores spinner positions, not days, so the saved value is applied
		// with setSelection. The listeners below save positions the same way.
		clean_up_unread_spinner.setSelection(mApplicationContext.SettingManager.getCleanUpUnreadDays());
		clean_up_read_spinner.setSelection(mApplicationContext.SettingManager.getCleanUpReadDays());    
		
		clean_up_unread_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{												
				// For example, position 2 reads the third entry of autocleanup_values and parses
				// it as the number of days. Every entry must therefore be an integer string.
				mUnreadDays = Integer.parseInt(getResources().getStringArray(R.array.autocleanup_values)[position]);
				mApplicationContext.SettingManager.setCleanUpUnreadDays(position);									
			}

			public void onNothingSelected(AdapterView<?> parent)
			{							
			}
		});
		
		clean_up_read_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{												
				mReadDays = Integer.parseInt(getResources().getStringArray(R.array.autocleanup_values)[position]);
				mApplicationContext.SettingManager.setCleanUpReadDays(position);									
			}

			public void onNothingSelected(AdapterView<?> parent)
			{							
			}
		});
	}
	
	class CleanUpTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The task keeps its own copies of the values from the moment OK was pressed, so moving
		 * the spinners later does not change a clean-up that is already running.
		 */
		private int mUnreadDays = 0;
		private int mReadDays = 0;
		private boolean mIsKeepStar = true;
		private int mNumArticles = 0;
		
		public CleanUpTask(int unreadDays, int readDays, boolean isKeepStar) {
			mUnreadDays = unreadDays;
			mReadDays = readDays;
			mIsKeepStar = isKeepStar;
		}
		
		@Override
        protected Void doInBackground(Void... arg0) {
			try {
				// A failure gives -1, from the data manager or here, so the error message shows and
				// the activity still finishes.
				mNumArticles = CleanUpActivity.this.mApplicationContext.DataManager.cleanUp(mUnreadDays, mReadDays, mIsKeepStar);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
				// -1 marks failure here. onPostExecute treats any negative count as an error.
				mNumArticles = -1;
			}
			return null;
        }
		
		@Override
        protected void onPostExecute(Void status) {			
			super.onPostExecute(status);
			// A negative count selects the standard error message. Otherwise the count is
			// formatted into clean_up_message, for example 12 articles.
			Toast.makeText(CleanUpActivity.this,
					mNumArticles < 0 ? mApplicationContext.getString(R.string.standard_error_message)
							: String.format(mApplicationContext.getString(R.string.clean_up_message), mNumArticles),
					Toast.LENGTH_LONG).show();	
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
}
