/*
 * Collects the settings for one HTTP call: the target link, the method, stored ETag and
 * Last-Modified values, basic credentials, and header, cookie and form-data lists of name-value
 * pairs. The constructor picks Get and gives each list a fresh empty ArrayList, so the add methods
 * work at once on a new request. Setters store the list object they are given, not a copy, and
 * getters hand back that same live list.
 */
package com.wellaren.mobile.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpExecuteRequest {
	private String mAuthPassword;
	private String mAuthUserName;
	private List<NameValuePair> mCookie;
	private String mETag;
	private List<NameValuePair> mHeader;
	private String mLastModified;
	private String mLink;
	private List<NameValuePair> mPostData;

	private RequestTypeEnum mRequestType;
	
	public enum RequestTypeEnum {
		Get, Post
	}

	public String getAuthPassword() {
		return this.mAuthPassword;
	}
	public String getAuthUserName() {
		return this.mAuthUserName;
	}
	public List<NameValuePair> getCookie() {
		return this.mCookie;
	}
	public String getETag() {
		return this.mETag;
	}
	public List<NameValuePair> getHeader() {
		return this.mHeader;
	}
	public String getLastModified() {
		return this.mLastModified;
	}
	public String getLink() {
		return this.mLink;
	}
	public RequestTypeEnum getRequestType() {
		return this.mRequestType;
	}
	public List<NameValuePair> getPostData() {
		return this.mPostData;
	}
	

	public void setAuthPassword(String authPassword) {
		this.mAuthPassword = authPassword;
	}
	public void setAuthUserName(String authUserName) {
		this.mAuthUserName = authUserName;
	}
	public void setCookie(List<NameValuePair> cookie) {
		this.mCookie = cookie;
	}
	public void setETag(String eTag) {
		this.mETag = eTag;
	}
	public void setHeader(List<NameValuePair> header) {
		this.mHeader = header;
	}
	public void setLastModified(String lastModified) {
		this.mLastModified = lastModified;
	}
	public void setLink(String link) {
		this.mLink = link;
	}
	public void setRequestType(RequestTypeEnum requestType) {
		this.mRequestType = requestType;
	}
	
	public void setPostData(List<NameValuePair> postData) {
		this.mPostData = postData;
	}
	
	/**
	 * Appends to whatever list is current, so after setCookie(null) or setting an unmodifiable
	 * list this throws; the same holds for addHeader and addPostData.
	 */
	public void addCookie(String name, String value){
		NameValuePair nameValuePair = new BasicNameValuePair(name, value);
		this.getCookie().add(nameValuePair);
	}
	
	public void addHeader(String name, String value){
		NameValuePair nameValuePair = new BasicNameValuePair(name, value);
		this.getHeader().add(nameValuePair);
	}
	
	public void addPostData(String name, String value){
		NameValuePair nameValuePair = new BasicNameValuePair(name, value);
		this.getPostData().add(nameValuePair);
	}
	
	/**
	 * Defaults are method Get and three empty, mutable lists. Callers such as BaseFeedParser set
	 * only the link, cache values and credentials, and keep these defaults.
	 */
	public HttpExecuteRequest(){
		this.mRequestType = RequestTypeEnum.Get;
		this.setHeader(new ArrayList<NameValuePair>());
		this.setCookie(new ArrayList<NameValuePair>());
		this.setPostData(new ArrayList<NameValuePair>());
	}
}
