/*
 * Maps one row linking a tag to a feed by their ids, plus its own generated FeedTagId. ORMLite
 * accesses the private fields directly because useGetSet is false. The column names match the
 * FeedTag table created in the version 23 upgrade block.
 */
package com.wellaren.mobile.data;

import com.j256.ormlite.field.DatabaseField;

public class FeedTag {

	public final static String COLUMN_FEEDTAG_ID = "FeedTagId";
	public final static String COLUMN_TAG_ID = "TagId";
	public final static String COLUMN_FEED_ID = "FeedId";

	@DatabaseField(columnName=COLUMN_FEEDTAG_ID, generatedId = true, useGetSet = false)
	private Long mFeedTagId;
	
	@DatabaseField(columnName=COLUMN_TAG_ID, useGetSet = false)
	private Long mTagId;
	
	@DatabaseField(columnName=COLUMN_FEED_ID, useGetSet = false)
	private Long mFeedId;
	
	public Long getFeedId() {
		return mFeedId;
	}

	public Long getFeedTagId() {
		return mFeedTagId;
	}

	public Long getTagId() {
		return mTagId;
	}

	public void setFeedId(Long feedId) {
		mFeedId = feedId;
	}

	public void setFeedTagId(Long feedTagId) {
		mFeedTagId = feedTagId;
	}

	public void setTagId(Long tagId) {
		mTagId = tagId;
	}
}
