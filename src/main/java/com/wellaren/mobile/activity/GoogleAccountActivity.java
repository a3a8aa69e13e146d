/*
 * Lets the user pick one of the Google accounts known to the application's GoogleReaderManager and
 * hands the chosen name back to the caller. onCreate binds the views, fills the list through
 * refresh and wires the two click handlers. onResume calls refresh again, so an account added
 * through the system Add Account screen shows up on return. Picking a row returns the account's
 * Name as the "ACCOUNT" extra with RESULT_OK and finishes. The display language is reapplied on
 * resume and on configuration changes.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.GoogleAccount;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.GoogleAccountListAdapter;
import com.wellaren.mobile.manager.LocalizationManager;

import java.util.List;

public class GoogleAccountActivity extends Activity {
	private TextView mAccountCount;
	private GoogleAccountListAdapter mAdapter;
	private Button mAddAccount;
	private ApplicationContext mApplicationContext;
	private ListView mListView;

	private TextView mNoAccount;
	private View mSigningIn;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	/**
	 * Reloads the accounts and switches between the list and the no-accounts text. A null result
	 * means the lookup failed and also shows the standard error toast. An empty list shows the
	 * text without a toast, and anything else gets a new adapter. The count label is then set: two
	 * accounts give "2 " plus the lowercased accounts string, and a null list shows 0. Exceptions
	 * are only logged.
	 */
	private void refresh() {
		try {
			List<GoogleAccount> accounts = this.mApplicationContext.GoogleReaderManager.getGoogleAccounts();
			if (accounts == null) {
				this.mListView.setVisibility(View.GONE);
				this.mNoAccount.setVisibility(View.VISIBLE);
				Toast.makeText(this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			} else if (accounts.size() == 0) {
				this.mListView.setVisibility(View.GONE);
				this.mNoAccount.setVisibility(View.VISIBLE);
			} else {
				this.mListView.setVisibility(View.VISIBLE);
				this.mNoAccount.setVisibility(View.GONE);
				this.mAdapter = new GoogleAccountListAdapter(this, R.id.google_account_list, accounts);
				this.mListView.setAdapter(this.mAdapter);
			}

			if (accounts != null)
				this.mAccountCount.setText(accounts.size() + " " + getString(R.string.accounts).toLowerCase());
			else
				this.mAccountCount.setText("0 " + getString(R.string.accounts).toLowerCase());
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mApplicationContext = ((ApplicationContext) getApplicationContext());
		setContentView(R.layout.google_account);
		this.mListView = ((ListView) findViewById(R.id.google_account_list));
		this.mNoAccount = ((TextView) findViewById(R.id.no_accounts));
		this.mSigningIn = findViewById(R.id.authenticating);
		this.mAddAccount = ((Button) findViewById(R.id.google_account_add_account));
		this.mAccountCount = ((TextView) findViewById(R.id.google_account_count));
		this.mSigningIn.setVisibility(View.GONE);

		refresh();

		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adaptor, View v, int position, long res) {
				// refresh assigns mAdapter only when accounts exist, which is also the only case
				// in which the list is made visible.
				GoogleAccount account = GoogleAccountActivity.this.mAdapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("ACCOUNT", account.Name);
				GoogleAccountActivity.this.setResult(RESULT_OK, intent);
				GoogleAccountActivity.this.finish();
			}
		});

		this.mAddAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					GoogleAccountActivity.this.startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
				} catch (Exception ex) {
					LoggingHelper.logError(ex);
				}
			}
		});

		this.mApplicationContext.AnalyticsTracker.trackEvent(getPackageName(), mApplicationContext.ConfigManager.getSourceVersionName(), "GoogleAccountActivity", 0);
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
		refresh();
	}
}
