package com.wellaren.mobile.wrapper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.GoogleAccount;
import com.wellaren.mobile.entity.Holder;

import java.util.ArrayList;
import java.util.List;

/**
 * Reaches Android's AccountManager: the Google accounts on the device and their reader auth token.
 * Loading this class fails where AccountManager does not exist, which checkAvailable() lets
 * GoogleReaderManager find out.
 */
public class AccountManagerWrapper {
	/**
	 * Account type whose accounts are listed and asked for tokens; getGoogleAccounts() and
	 * Authenticate() see the same accounts.
	 */
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	private static final String AUTH_TOKEN_TYPE_READER = "reader";

	private AccountManager mAccountManager;

	static {
		try {
			// The wrapped exception fails the class's initialization, so whoever first touches
			// this class gets the error, with no AccountManager call reached.
			Class.forName("android.accounts.AccountManager");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Empty on purpose: calling it only forces the class to load and the static block to run.
	 */
	public static void checkAvailable() {
	}

	public AccountManagerWrapper(ApplicationContext applicationContext) {
		mAccountManager = AccountManager.get(applicationContext);
	}

	/**
	 * Never null: no Google account gives an empty list.
	 */
	public List<GoogleAccount> getGoogleAccounts() {
		List<GoogleAccount> result = new ArrayList<GoogleAccount>();
		for (Account account : mAccountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE)) {
			GoogleAccount googleAccount = new GoogleAccount();
			googleAccount.Name = account.name;
			result.add(googleAccount);
		}
		return result;
	}

	/**
	 * Gets the reader auth token of the named account into outputSID.value. It blocks, so it runs
	 * off the main thread; when the account needs the user's consent, the activity shows it. False
	 * when the account is unknown or gives no token; a refused or failed request throws.
	 */
	public boolean Authenticate(Activity activity, String username, Holder<String> outputSID) throws Exception {
		for (Account account : mAccountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE)) {
			// The first account whose name matches exactly is used; the match is case-sensitive.
			if (account.name.equals(username)) {
				// Passing the activity lets the manager start the consent screen itself instead of
				// returning an intent; getResult() blocks until the token arrives or the request
				// fails.
				Bundle bundle = mAccountManager.getAuthToken(account, AUTH_TOKEN_TYPE_READER, null, activity, null, null).getResult();
				outputSID.value = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				return outputSID.value != null;
			}
		}
		return false;
	}
}
