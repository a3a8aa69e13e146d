/*
 * Maps one row linking a tag to a feed item by their ids, plus its own generated FeedItemTagId.
 * Because useGetSet is false, ORMLite reads and writes the private fields directly. The column
 * names match the FeedItemTag table created in the version 23 upgrade block.
 */
package com.wellaren.mobile.data;

import com.j256.ormlite.field.DatabaseField;

public class FeedItemTag {
	
	public final static String COLUMN_FEEDITEMTAG_ID = "FeedItemTagId";
	public final static String COLUMN_TAG_ID = "TagId";
	public final static String COLUMN_FEEDITEM_ID = "FeedItemId";

	@DatabaseField(columnName=COLUMN_FEEDITEMTAG_ID, generatedId = true, useGetSet = false)
	private Long mFeedItemTagId;
	
	@DatabaseField(columnName=COLUMN_TAG_ID, useGetSet = false)
	private Long mTagId;
	
	@DatabaseField(columnName=COLUMN_FEEDITEM_ID, useGetSet = false)
	private Long mFeedItemId;
	
	public Long getFeedItemId() {
		return mFeedItemId;
	}

	public Long getFeedItemTagId() {
		return mFeedItemTagId;
	}

	public Long getTagId() {
		return mTagId;
	}

	public void setFeedItemId(Long feedItemId) {
		mFeedItemId = feedItemId;
	}

	public void setFeedItemTagId(Long feedItemTagId) {
		mFeedItemTagId = feedItemTagId;
	}

	public void setTagId(Long tagId) {
		mTagId = tagId;
	}
	
}
