/*
 * Host piece, not app code. Stands in for the reader subscription list that importing from a Google
 * account calls (GoogleReaderManager.getSubscription):
 * https://www.google.com/reader/api/0/subscription/list?output=json with
 * "Authorization: GoogleLogin auth=<token>". It holds accounts, each with its auth token and its
 * subscriptions: the token picks the account, and the answer lists that account's subscriptions in
 * the shape the app reads, {"subscriptions":[{"id":"feed/<url>","title":...,"firstitemmsec":"<ms>"}]},
 * firstitemmsec being when it was subscribed. A missing or unknown token gets 401.
 */
package com.wellaren.mobile.host.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionList implements HttpHandler {
	private static final String AUTH_PREFIX = "GoogleLogin auth=";
	private final Map<String, String> mAccountByToken = new ConcurrentHashMap<String, String>();
	private final Map<String, List<JSONObject>> mSubscriptions = new ConcurrentHashMap<String, List<JSONObject>>();

	/** An account and the auth token that its holder's AccountManager hands out for it. */
	public void addAccount(String account, String token) {
		mAccountByToken.put(token, account);
		mSubscriptions.putIfAbsent(account, new CopyOnWriteArrayList<JSONObject>());
	}

	/** Subscribes the account to a feed. */
	public void subscribe(String account, String feedUrl, String title) throws Exception {
		mSubscriptions.get(account).add(new JSONObject().put("id", "feed/" + feedUrl).put("title", title)
				.put("firstitemmsec", String.valueOf(System.currentTimeMillis())));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String account = authorization != null && authorization.startsWith(AUTH_PREFIX)
				? mAccountByToken.get(authorization.substring(AUTH_PREFIX.length())) : null;
		if (account == null) {
			WebServices.send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		try {
			JSONArray subscriptions = new JSONArray();
			for (JSONObject subscription : mSubscriptions.get(account)) {
				subscriptions.put(subscription);
			}
			WebServices.send(exchange, 200, "application/json; charset=UTF-8",
					new JSONObject().put("subscriptions", subscriptions).toString());
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}
}
