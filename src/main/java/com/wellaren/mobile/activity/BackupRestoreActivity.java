/*
 * Lets the user back up or restore the database and app settings through BackupManager. Refresh
 * enables the buttons: restore needs its check box ticked, and backup needs its check box only
 * when a backup already exists. A click starts a BackupTask or a RestoreTask. The task shows the
 * progress dialog in onPreExecute, runs both manager steps in doInBackground, then dismisses the
 * dialog and shows a toast in onPostExecute. A successful backup finishes the activity and a
 * successful restore ends the process. Over a configuration change the running task is passed to
 * the new activity and rebound with setActivity.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.manager.BackupManager;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.util.AsyncTask;

/**
 * Runs backup or restore on a background task behind a modal progress dialog
 * (VIEW_PROGRESS_DIALOG), carrying the running task across configuration changes.
 */
public class BackupRestoreActivity extends Activity
{
	// Properties
	private static final String ACT_TAG = "About";
	private ApplicationContext mApplicationContext;
	private Button mBackupButton;
	private Button mRestoreButton;
	/**
	 * Set when the progress dialog is prepared and cleared when a task dismisses it. Both task
	 * classes read and write it, because they are inner classes of this activity.
	 */
	private boolean mShownDialog;
	private CheckBox mWantBackupCheckBox;
	private CheckBox mWantRestoreCheckBox;

	private TextView mBackupExistTextView;
	private TextView mBackupNotExistTextView;
	/**
	 * At most one of the two task fields is non-null after a click, because each listener clears
	 * the other one. onRetainNonConfigurationInstance depends on this.
	 */
	private BackupTask mBackupTask;
	private RestoreTask mRestoreTask;

	// Event
	private View.OnClickListener BackupListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Clearing the restore task first leaves only the new backup task to be handed over on
			// a configuration change.
			mRestoreTask = null;
			mBackupTask = new BackupTask(BackupRestoreActivity.this);
			mBackupTask.execute();
		}
	};

	private View.OnClickListener RestoreListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mBackupTask = null;
			mRestoreTask = new RestoreTask(BackupRestoreActivity.this);
			mRestoreTask.execute();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	// Event
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Only the task started last is kept, so at most one task is handed over.
		AsyncTask task = null;
		if (mBackupTask != null)
		{
			// With a null activity, notifyActivityTaskCompleted skips the dismiss, so a task that
			// finishes during recreation leaves the dialog alone until onCreate reattaches it.
			mBackupTask.setActivity(null);
			task = mBackupTask;
		}
		else if (mRestoreTask != null)
		{
			mRestoreTask.setActivity(null);
			task = mRestoreTask;
		}

		return task;
	}

	// Function
	private void Refresh()
	{
		// Restore
		mRestoreButton.setEnabled(mWantRestoreCheckBox.isChecked());

		// Backup
		if (BackupManager.IsBackupExist(mApplicationContext) == true)
		{
			// A backup already exists, so backing up again needs the backup check box ticked, and
			// the button follows that box.
			mBackupExistTextView.setVisibility(View.VISIBLE);
			mBackupNotExistTextView.setVisibility(View.GONE);
			mWantBackupCheckBox.setEnabled(true);
			mBackupButton.setEnabled(mWantBackupCheckBox.isChecked());
		}
		else
		{
			// There is no backup yet, so the check box plays no part: it is disabled and the
			// backup button is enabled.
			mBackupExistTextView.setVisibility(View.GONE);
			mBackupNotExistTextView.setVisibility(View.VISIBLE);
			mWantBackupCheckBox.setEnabled(false);
			mBackupButton.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.backuprestore);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_dialer);
		mApplicationContext = (ApplicationContext) getApplicationContext();

		mBackupButton = (Button) findViewById(R.id.backuprestoreactivity_backup);
		mBackupButton.setOnClickListener(BackupListener);
		mRestoreButton = (Button) findViewById(R.id.backuprestoreactivity_restore);
		mRestoreButton.setOnClickListener(RestoreListener);
		mBackupExistTextView = (TextView) findViewById(R.id.backuprestoreactivity_backupfound);
		mBackupNotExistTextView = (TextView) findViewById(R.id.backuprestoreactivity_nobackupfound);
		mWantBackupCheckBox = (CheckBox) findViewById(R.id.backuprestoreactivity_wantbackup);
		mWantRestoreCheckBox = (CheckBox) findViewById(R.id.backuprestoreactivity_wantrestore);

		// Every toggle of either box runs Refresh again, so the buttons always follow the boxes.
		mWantBackupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Refresh();
			}
		});

		mWantRestoreCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Refresh();
			}
		});

		// Refresh is called explicitly because setChecked(false) on an unticked box does not fire
		// the listener. Without this call the buttons would keep their layout defaults.
		mWantBackupCheckBox.setChecked(false);
		mWantRestoreCheckBox.setChecked(false);
		Refresh();

		// A task kept from before the configuration change is reattached here. If it has already
		// completed, setActivity runs its completion step at once and dismisses the dialog.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null)
		{
			if (retained instanceof BackupTask)
			{
				mBackupTask = (BackupTask) retained;
				mBackupTask.setActivity(this);
			}
			else if (retained instanceof RestoreTask)
			{
				mRestoreTask = (RestoreTask) retained;
				mRestoreTask.setActivity(this);
			}
		}

		this.mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "BackupRestoreActivity", 0);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// VIEW_PROGRESS_DIALOG is the progress dialog id
		if (id == Constants.VIEW_PROGRESS_DIALOG)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setTitle(this.getString(R.string.progress_title));
			progressDialog.setMessage(this.getString(R.string.progress_message));
			progressDialog.setIndeterminate(true);
			// The dialog cannot be cancelled, so it stays until a task's completion step dismisses
			// it.
			progressDialog.setCancelable(false);
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == Constants.VIEW_PROGRESS_DIALOG)
		{
			// Records that the progress dialog was shown, so completion knows whether
			// dismissDialog(VIEW_PROGRESS_DIALOG) is needed.
			mShownDialog = true;
		}
	}

	@Override
	protected void onResume()
	{
		LocalizationManager.SetDisplayLanguage(this);

		super.onResume();
	}

	// Class
	class BackupTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set in onPostExecute so that setActivity can still finish the dialog work for a task
		 * that completed while no activity was attached.
		 */
		private boolean completed;
		private BackupRestoreActivity activity;

		private BackupTask(BackupRestoreActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Dismisses the progress dialog only when an activity is attached and the dialog was
		 * shown. Any dismissDialog exception is swallowed, and mShownDialog is reset, so a second
		 * call does nothing.
		 */
		private void notifyActivityTaskCompleted()
		{
			if (null != activity)
			{
				if (mShownDialog == true)
				{
					try
					{
						activity.dismissDialog(Constants.VIEW_PROGRESS_DIALOG);
					}
					catch (Exception e)
					{
					}

					mShownDialog = false;
				}

			}
		}

		/**
		 * Called with null when the old activity hands the task over, and with the new activity
		 * from onCreate. A task that has already completed finishes its dialog work here.
		 */
		private void setActivity(BackupRestoreActivity activity)
		{
			this.activity = activity;
			if (completed)
			{
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The backup succeeds only if both steps return true. The settings step is skipped
			// when the database step fails, and an exception logs its message and leaves the
			// result false.
			Boolean success = false;
			try
			{
				if (BackupManager.BackupDatabase(mApplicationContext) == true && BackupManager.BackupAppSettings(mApplicationContext) == true)
				{
					success = true;
				}
			}
			catch (Exception e)
			{
				if (e.getMessage() != null)
				{
					Log.e("wellaren", e.getMessage());
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// completed is set before notifying so that, if no activity is attached now, a later
			// setActivity still dismisses the dialog.
			completed = true;
			notifyActivityTaskCompleted();

			if (result == true)
			{
				Toast.makeText(BackupRestoreActivity.this, BackupRestoreActivity.this.getString(R.string.backuprestoreactivity_backupsuccess), Toast.LENGTH_LONG).show();
				// On success the screen closes. On failure it stays open so the user can try
				// again.
				activity.finish();
			}
			else
			{
				Toast.makeText(BackupRestoreActivity.this, BackupRestoreActivity.this.getString(R.string.backuprestoreactivity_backupfailure), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			// showDialog builds the dialog through onCreateDialog the first time and calls
			// onPrepareDialog every time, and onPrepareDialog sets mShownDialog.
			activity.showDialog(Constants.VIEW_PROGRESS_DIALOG);
		};
	}

	/**
	 * Works step for step like BackupTask, but calls the restore methods and, on success, ends the
	 * process instead of finishing the activity.
	 */
	class RestoreTask extends AsyncTask<Void, Void, Boolean>
	{
		private boolean completed;
		private BackupRestoreActivity activity;

		private RestoreTask(BackupRestoreActivity activity)
		{
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted()
		{
			if (null != activity)
			{
				if (mShownDialog == true)
				{
					try
					{
						activity.dismissDialog(Constants.VIEW_PROGRESS_DIALOG);
					}
					catch (Exception e)
					{
					}
					mShownDialog = false;
				}

			}
		}

		private void setActivity(BackupRestoreActivity activity)
		{
			this.activity = activity;
			if (completed)
			{
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean success = false;
			try
			{
				// The database is restored before the settings, and the settings are not restored
				// if the database step fails.
				if (BackupManager.RestoreDatabase(mApplicationContext) == true && BackupManager.RestoreAppSettings(mApplicationContext) == true)
				{
					success = true;

				}
			}
			catch (Exception e)
			{
				if (e.getMessage() != null)
				{
					Log.e("wellaren", e.getMessage());
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			completed = true;
			notifyActivityTaskCompleted();
			if (result == true)
			{
				Toast.makeText(BackupRestoreActivity.this, BackupRestoreActivity.this.getString(R.string.backuprestoreactivity_restoresuccess), Toast.LENGTH_LONG).show();
				// The whole process is ended once the toast has been shown, so the restored data is
				// loaded afresh on the next launch.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						// This runs 3500 ms after being posted, about as long as a LENGTH_LONG
						// toast is shown, so the user sees the message before the process exits.
						System.exit(0);
					}
				}, 3500);
			}
			else
			{
				Toast.makeText(BackupRestoreActivity.this, BackupRestoreActivity.this.getString(R.string.backuprestoreactivity_restorefailure), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			activity.showDialog(Constants.VIEW_PROGRESS_DIALOG);
		};
	}
}
