/*
 * Signs in to a Google account through AccountManagerWrapper and fetches the Reader subscription
 * list with the resulting auth value. Authenticate must succeed before getSubscription, because
 * the request header is built from the SID it stores. Every failure is logged and turned into
 * false or null rather than thrown.
 */
package com.wellaren.mobile.manager;

import android.app.Activity;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.GoogleAccount;
import com.wellaren.mobile.entity.GoogleReaderSubscription;
import com.wellaren.mobile.entity.Holder;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.wrapper.AccountManagerWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleReaderManager {
	private ApplicationContext mApplicationContext;
	private boolean mSIDExpired;
	private String mSID;
	private String mToken;
	/**
	 * Set once when the class loads; if the wrapper class cannot be loaded on this device, every
	 * account method returns its default (false or null).
	 */
	private static boolean mIsAccountManagerAvailable;

	static {
		try {
			// Call the class here, to force any ClassNotFoundException to
			// be thrown.
			AccountManagerWrapper.checkAvailable();
			mIsAccountManagerAvailable = true;
		} catch (Throwable t) {
			// AccountManagerWrapper is not available.
			mIsAccountManagerAvailable = false;
		}
	}

	public GoogleReaderManager(ApplicationContext applicationContext) {
		this.mApplicationContext = applicationContext;
		this.mSIDExpired = false;
	}

	/**
	 * Returns false without contacting anything when the account manager is unavailable; mSID is
	 * then left as it was.
	 */
	public boolean Authenticate(Activity activity, String username) {
		boolean result = false;
		try {
			if (mIsAccountManagerAvailable) {
				AccountManagerWrapper accountManagerWrapper = new AccountManagerWrapper(
						mApplicationContext);
				Holder<String> outputSID = new Holder<String>();
				result = accountManagerWrapper.Authenticate(activity, username,
						outputSID);
				// Stores whatever the wrapper placed in the holder, even if authentication
				// returned false.
				this.mSID = outputSID.value;
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
			result = false;
		} catch (Error e) {
			LoggingHelper.logError(e);
			result = false;
		}
		return result;
	}

	/**
	 * Returns null, not an empty list, when the account manager is unavailable or the lookup
	 * throws, so callers must check for null.
	 */
	public List<GoogleAccount> getGoogleAccounts() {
		List<GoogleAccount> result = null;
		try {
			// Retrieve a list of available Google accounts
			if (mIsAccountManagerAvailable) {
				AccountManagerWrapper accountManagerWrapper = new AccountManagerWrapper(
						mApplicationContext);
				result = accountManagerWrapper.getGoogleAccounts();
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} catch (Error e) {
			LoggingHelper.logError(e);
		}
		return result;
	}

	public void getToken() {
	}

	/**
	 * Returns the parsed subscriptions, an empty list when the JSON array is empty, or null when
	 * the response is invalid or any step throws.
	 */
	public List<GoogleReaderSubscription> getSubscription() {
		HttpExecuteResponse response = null;
		try {
			// Calling the list
			HttpExecuteRequest request = new HttpExecuteRequest();
			// Uses the SID from Authenticate; the header is sent as is, so Authenticate has to run
			// first for the request to carry a real value.
			request.addHeader("Authorization", "GoogleLogin auth=" + mSID);
			request.setLink("https://www.google.com/reader/api/0/subscription/list?output=json");
			response = mApplicationContext.NetworkManager.HttpExecute(request);
			if (mApplicationContext.NetworkManager.IsValidHttpResponse(response)) {
				String responsesb = IOHelper
						.convertStreamToString(response.InputStream, "utf-8")
						.toString();
				NetworkManager.shutdown(response);

				List<GoogleReaderSubscription> ReaderSubs = new ArrayList<GoogleReaderSubscription>();
				// Parsing the json
				JSONArray jsonArr;

				JSONObject jso = new JSONObject(responsesb);
				// getJSONArray and the getString calls below throw when a key is missing, which
				// lands in the catch and makes the whole call return null rather than a partial
				// list.
				jsonArr = jso.getJSONArray("subscriptions");

				for (int i = 0; i < jsonArr.length(); i++) {
					GoogleReaderSubscription googleReaderSubscription = new GoogleReaderSubscription();
					JSONObject post = jsonArr.getJSONObject(i);
					googleReaderSubscription.ID = post.getString("id");
					googleReaderSubscription.Title = post
							.getString("title");
					googleReaderSubscription.FirstItemMsec = post
							.getString("firstitemmsec");
					ReaderSubs.add(googleReaderSubscription);
				}
				return ReaderSubs;
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} finally
		{
			 NetworkManager.shutdown(response);
		}
		return null;
	}
}
