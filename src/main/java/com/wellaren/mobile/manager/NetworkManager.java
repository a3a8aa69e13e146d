package com.wellaren.mobile.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.helper.LoggingHelper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Runs every HTTP call of the app on its own client. The response keeps the stream open, so the
 * caller reads it and then calls shutdown, which releases the stream and the client.
 */
public class NetworkManager {

	public static String mSecurityKey5 = "YOUR_SECURITY_KEY_5";

	/**
	 * Milliseconds: 20 s to connect, 30 s of silence while reading.
	 */
	private static final int CONNECTION_TIMEOUT = 20000;
	private static final int SOCKET_TIMEOUT = 30000;

	private ApplicationContext mApplicationContext;

	public enum NetworkStatus {
		Offline, Wifi, Mobile, Roaming
	}

	public NetworkManager(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
	}

	/**
	 * Wi-Fi and Ethernet count as Wifi; a mobile network abroad is Roaming.
	 */
	public NetworkStatus CheckNetwork() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mApplicationContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// getActiveNetworkInfo gives null when no network is active.
			if (networkInfo == null || !networkInfo.isConnected()) {
				return NetworkStatus.Offline;
			}
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
					|| networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				return NetworkStatus.Wifi;
			}
			if (networkInfo.isRoaming()) {
				return NetworkStatus.Roaming;
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		// Also reached when the lookup throws, so an error reports Mobile, not Offline. Any other
		// connected type that is not roaming counts as Mobile too.
		return NetworkStatus.Mobile;
	}

	/**
	 * The host of a link, with its port when it has one: "http://www.example.com/feed.xml" gives
	 * "www.example.com", "http://127.0.0.1:8080/a" gives "127.0.0.1:8080". A link without a
	 * scheme is read as http.
	 */
	public static String getDomainFromHost(String link) {
		try {
			String url = link.trim();
			if (!url.contains("://")) {
				url = "http://" + url;
			}
			// The authority without user info
			String authority = url.substring(url.indexOf("://") + 3).split("[/?#]")[0];
			// "user:pw@host:81" gives "host:81". Without '@', lastIndexOf gives -1, so the whole
			// authority is kept.
			return authority.substring(authority.lastIndexOf('@') + 1);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		// A null link makes trim throw, so null comes back.
		return link;
	}

	/**
	 * Never returns null and throws nothing: a call that fails leaves StatusCode at 0 and no
	 * stream. Redirects are followed for GET. The ETag and Last-Modified of the request are sent as
	 * conditional headers, so an unchanged resource answers 304 without a body.
	 */
	public HttpExecuteResponse HttpExecute(HttpExecuteRequest request) {
		HttpExecuteResponse response = new HttpExecuteResponse();
		// -1 means the length is unknown, as HttpEntity reports it. It stays -1 when there is no
		// entity or the call fails.
		response.ContentLength = -1;
		try {
			// Honours the JVM's proxy, agent and trust store settings
			DefaultHttpClient httpClient = new SystemDefaultHttpClient();
			// Stored before anything can throw, so shutdown can release the client even when the
			// call fails.
			response.HttpClient = httpClient;
			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
			if (mApplicationContext.WebUserAgentString != null
					&& !mApplicationContext.WebUserAgentString.equals("")) {
				HttpProtocolParams.setUserAgent(params, mApplicationContext.WebUserAgentString);
			}

			HttpRequestBase httpRequest;
			// Feed links arrive URL-decoded (BaseFeedParser), so a space is put back as %20
			String link = request.getLink().trim().replace(" ", "%20");
			if (request.getRequestType() == HttpExecuteRequest.RequestTypeEnum.Post) {
				HttpPost httpPost = new HttpPost(link);
				if (request.getPostData() != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(request.getPostData(), "UTF-8"));
				}
				httpRequest = httpPost;
			} else {
				httpRequest = new HttpGet(link);
			}

			if (request.getHeader() != null) {
				for (NameValuePair header : request.getHeader()) {
					// addHeader keeps duplicates, so a name given here and again below is sent
					// twice.
					httpRequest.addHeader(header.getName(), header.getValue());
				}
			}
			if (request.getCookie() != null && request.getCookie().size() > 0) {
				StringBuilder cookie = new StringBuilder();
				for (NameValuePair pair : request.getCookie()) {
					if (cookie.length() > 0) {
						cookie.append("; ");
					}
					// Names and values are joined as given, without escaping.
					cookie.append(pair.getName()).append('=').append(pair.getValue());
				}
				httpRequest.addHeader("Cookie", cookie.toString());
			}
			if (request.getETag() != null && !request.getETag().equals("")) {
				httpRequest.addHeader("If-None-Match", request.getETag());
			}
			if (request.getLastModified() != null && !request.getLastModified().equals("")) {
				httpRequest.addHeader("If-Modified-Since", request.getLastModified());
			}

			// A blank user name means no login
			if (request.getAuthUserName() != null && !request.getAuthUserName().trim().equals("")) {
				// AuthScope.ANY: the credentials answer a challenge from any host or realm during
				// this client's requests.
				httpClient.getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials(request.getAuthUserName(),
								request.getAuthPassword() == null ? "" : request.getAuthPassword()));
			}

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only set once execute returns; if it throws, the code stays 0.
			response.StatusCode = httpResponse.getStatusLine().getStatusCode();
			response.ETag = getHeaderValue(httpResponse, "ETag");
			response.LastModified = getHeaderValue(httpResponse, "Last-Modified");
			response.Location = getHeaderValue(httpResponse, "Location");

			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				// Left open for the caller; shutdown closes it.
				response.InputStream = entity.getContent();
				response.ContentLength = entity.getContentLength();
				if (entity.getContentType() != null) {
					response.ContentType = entity.getContentType().getValue();
					try {
						// An unknown charset makes ContentType.get throw, which the inner catch
						// absorbs.
						ContentType contentType = ContentType.get(entity);
						if (contentType != null && contentType.getCharset() != null) {
							response.Charset = contentType.getCharset().name();
						}
					} catch (Exception ex) {
						// unknown or malformed charset: leave it to detection
					}
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		return response;
	}

	/**
	 * A 2xx answer that carries a body. A 304 is not valid, so the caller keeps what it has.
	 */
	public boolean IsValidHttpResponse(HttpExecuteResponse response) {
		// 304 and 404 give false, and so does a 200 without an entity.
		return response != null && response.InputStream != null
				&& response.StatusCode >= 200 && response.StatusCode < 300;
	}

	/**
	 * Closes the stream and the client; safe on null and when called again.
	 */
	public static void shutdown(HttpExecuteResponse response) {
		if (response == null) {
			return;
		}
		try {
			if (response.InputStream != null) {
				response.InputStream.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (response.HttpClient != null) {
				response.HttpClient.getConnectionManager().shutdown();
			}
		} catch (Exception ex) {
		}
	}

	private static String getHeaderValue(HttpResponse httpResponse, String name) {
		Header header = httpResponse.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}
}
