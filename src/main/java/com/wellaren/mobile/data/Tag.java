/*
 * Maps a row of the Tag table: a generated id, a name declared non-null and unique, a color, and
 * total and unread counts. Unlike Category, these counts are persisted columns set by callers
 * rather than derived from a list held in memory.
 */
package com.wellaren.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Tag")
public class Tag {
	
	public final static String COLUMN_TAG_ID = "TagId";
	public final static String COLUMN_NAME = "Name";
	public final static String COLUMN_COLOR = "Color";
	public final static String COLUMN_TOTAL_COUNT = "TotalCount";
	public final static String COLUMN_UNREAD_COUNT = "UnreadCount";

	@DatabaseField(columnName=COLUMN_TAG_ID, generatedId = true, useGetSet = false)
	private Long mTagId;

	@DatabaseField(columnName=COLUMN_NAME, canBeNull = false, uniqueIndexName = "IDX_Tag_Name", uniqueIndex = true, useGetSet = false)
	private String mName;
	
	/**
	 * defaultValue supplies 0 for this column when a row is stored without an explicit value.
	 */
	@DatabaseField(columnName=COLUMN_COLOR, defaultValue="0", useGetSet = false)
	private int mColor;
	
	/**
	 * The counts are ints written only through the setters. Nothing in this class recomputes them
	 * from feed items.
	 */
	@DatabaseField(columnName=COLUMN_TOTAL_COUNT, defaultValue="0", useGetSet = false)
	private int mTotalCount;
	
	@DatabaseField(columnName=COLUMN_UNREAD_COUNT, defaultValue="0", useGetSet = false)
	private int mUnreadCount;
	
	public int getColor() {
		return mColor;
	}

	public String getName() {
		return mName;
	}

	public Long getTagId() {
		return mTagId;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setTagId(Long tagId) {
		mTagId = tagId;
	}

	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}
}
