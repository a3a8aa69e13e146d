/*
 * Holds one source's settings as public fields and orders sources by Title.
 */
package com.wellaren.mobile.entity;

public class Source implements Comparable<Source> {
	public String Encoding;
	public String DefaultTag;
	public String GroupTitle;
	public String LocaleCode;
	public String Title;
	public String Url;
	public boolean IsAutoDownloadArticle;
	public boolean IsAutoDownloadPodcast;
	public boolean IsSelected;

	/**
	 * Null titles sort first and two nulls tie; otherwise String.compareTo decides, which is
	 * case-sensitive, so "Zoo" comes before "apple".
	 */
	@Override
	public int compareTo(Source another) {
		if (Title == null && another.Title == null) {
			return 0;
		} else if (Title == null) {
			return -1;
		} else if (another.Title == null) {
			return 1;
		} else {
			return Title.compareTo(another.Title);
		}
	}
}
