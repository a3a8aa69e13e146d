/*
 * Lets the user pick a sleep timer length with a seek bar and start it through MediaManager.
 * Progress maps to minutes as progress + 1. Each change updates the label, the pending minutes and
 * the saved progress in SettingManager, and the saved progress is restored when the screen opens.
 * OK starts the timer and finishes with RESULT_FIRST_USER; Cancel finishes with RESULT_CANCELED.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;

public class SleepTimerActivity extends Activity {

	/**
	 * Minutes for the layout's starting position (progress 29). Restoring another saved position
	 * updates it through the seek bar listener.
	 */
	private int mSleepTimerMinutes = 30;

	private ApplicationContext mApplicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sleep_timer);

		setTitle(R.string.sleep_timer);

		mApplicationContext = (ApplicationContext) getApplicationContext();

		// Button click
		Button btn = (Button) findViewById(R.id.ok);
		btn.setOnClickListener(OkListener);

		Button btn2 = (Button) findViewById(R.id.cancel);
		btn2.setOnClickListener(CancelListener);

		final TextView sleep_timer_time = (TextView) findViewById(R.id.sleep_timer_time);
		final SeekBar sleep_timer_seek = (SeekBar) findViewById(R.id.sleep_timer_seek);
		sleep_timer_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is zero-based, hence the +1: progress 0 is 1 minute and progress 29 is
				// 30 minutes.
				mSleepTimerMinutes = progress + 1;
				sleep_timer_time.setText(String.valueOf(progress + 1));
				
				mApplicationContext.SettingManager.setSleepTimerProgress(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Comes after the listener is attached, so a restored position reaches both the label and
		// mSleepTimerMinutes.
		sleep_timer_seek.setProgress(mApplicationContext.SettingManager.getSleepTimerProgress());

	}

	private View.OnClickListener OkListener = new View.OnClickListener() {

		public void onClick(View v) {
			try {

				// set timer
				mApplicationContext.MediaManager.setSleepTimer(true, mSleepTimerMinutes);

				// show info
				Toast.makeText(
						mApplicationContext,
						String.format(getString(R.string.sleep_timer_start),
								mSleepTimerMinutes), Toast.LENGTH_LONG).show();

				setResult(Activity.RESULT_FIRST_USER);
				finish();

			} catch (Exception e) {
				// On failure the activity stays open with a generic error toast, and no result is
				// set.
				LoggingHelper.logError(e);
				Toast.makeText(
						mApplicationContext,
						R.string.standard_error_message,
						Toast.LENGTH_LONG).show();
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
