/*
 * Carries the result of one HTTP call; BaseFeedParser reads its stream, Charset, ETag and
 * LastModified, then passes it to NetworkManager.shutdown.
 */
package com.wellaren.mobile.entity;

import java.io.InputStream;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpExecuteResponse {

	public String Charset;
	public long ContentLength;
	public String ContentType;
	public String ETag;
	public DefaultHttpClient HttpClient;
	public InputStream InputStream;
	public String LastModified;
	public int StatusCode;
	public String Location = null;
}
