/*
 * Holds one search result: title, description, feed URL and selection flag.
 */
package com.wellaren.mobile.googlereader;

public class SearchItem {
	public String Title;
	public String Description;
	public String FeedUrl;
	public boolean IsSelected;
}
