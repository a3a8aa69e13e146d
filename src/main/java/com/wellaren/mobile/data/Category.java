/*
 * Represents a category row mapped by ORMLite, holding name, order, color and expand state,
 * together with an in-memory list of feeds and the total and unread counts derived from it.
 * applyFeedChanges reconciles that list with a fresh one by feed id and then calls refreshTotal,
 * as setFeeds also does, so the counts follow the latest list.
 */
package com.wellaren.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "Category")
public class Category {

	public final static String COLUMN_CATEGORY_ID = "CategoryId";
	public final static String COLUMN_NAME = "Name";
	public final static String COLUMN_ORDER = "Order";
	public final static String COLUMN_IS_EXPAND = "IsExpand";
	public final static String COLUMN_COLOR = "Color";
	
	@DatabaseField(columnName = COLUMN_CATEGORY_ID, generatedId = true, useGetSet = false)
	private Long mCategoryId;
	
	@DatabaseField(columnName = COLUMN_NAME, canBeNull = false, uniqueIndexName = "IDX_Tag_Name", uniqueIndex = true, useGetSet = false)
	private String mName;
	
	@DatabaseField(columnName = COLUMN_ORDER, useGetSet = false)
	private int mOrder;
	
	@DatabaseField(columnName = COLUMN_COLOR, useGetSet = false)
	private int mColor;
	
	@DatabaseField(columnName = COLUMN_IS_EXPAND, useGetSet = false)
	private boolean mIsExpand;
	
	/**
	 * These counts are not annotated, so they are not stored in the table. refreshTotal rebuilds
	 * them from mFeeds, and the setters below can overwrite them directly.
	 */
	private long mTotalCount;
	private long mUnreadCount;

	private List<Feed> mFeeds;

	/**
	 * Copies only the four persisted attributes. This object's id and feed list are kept as they
	 * are.
	 */
	public void applyChanges(Category category) {
		setName((category.getName()));
		setOrder(category.getOrder());
		setIsExpand(category.getIsExpand());
		setColor(category.getColor());
	}
	
	/**
	 * Merges by feed id. New ids are appended, existing ones take the incoming values, and ids
	 * absent from feeds are removed. For example, current ids {1,2} merged with incoming {2,3}
	 * give {2 updated, 3 appended}. feeds must not be null, since the loop iterates it directly.
	 */
	public void applyFeedChanges(List<Feed> feeds) {
		if (mFeeds == null) {
			mFeeds = new ArrayList<Feed>();
		}
		
		for (Feed feed : feeds) {
			Feed existedFeed = this.getFeedByFeedId(feed.getFeedId());
			if (existedFeed == null) {
				mFeeds.add(feed);
			}
			else {
				existedFeed.applyChange(feed);
			}
		}
		if (mFeeds != null) {
			// Removing through the iterator lets entries be dropped during the scan. Each check is
			// a linear search through the incoming list.
			for (Iterator<Feed> iter = mFeeds.iterator(); iter.hasNext();) {
				Feed adapterFeed = iter.next();
				Feed feed = getFeedByFeedId(feeds, adapterFeed.getFeedId());
				if (feed == null) {
					iter.remove();
				}
			}
		}
		refreshTotal();
	}

	public Long getCategoryId() {
		return mCategoryId;
	}
	
	public Feed getFeedByFeedId(List<Feed> feeds, long feedid) {
		if (feeds != null) {
			for (Feed feed : feeds) {
				if (feed.getFeedId() == feedid) {
					return feed;
				}
			}
		}
		return null;
	}

	public Feed getFeedByFeedId(long feedid) {
		return getFeedByFeedId(this.mFeeds, feedid);
	}

	public List<Feed> getFeeds() {
		return mFeeds;
	}

	public boolean getIsExpand() {
		return mIsExpand;
	}

	public String getName() {
		return mName;
	}

	public int getOrder() {
		return mOrder;
	}
	
	public int getColor() {
		return mColor;
	}

	public long getTotalCount() {
		return mTotalCount;
	}

	public long getUnreadCount() {
		return mUnreadCount;
	}

	/**
	 * Sums each feed's counts. For example, feeds at 10/3 and 5/2 give a total of 15 and an unread
	 * count of 5. A null list leaves both at zero.
	 */
	public void refreshTotal() {
		mUnreadCount = 0;
		mTotalCount = 0;

		if (mFeeds != null) {
			for (Feed feed : mFeeds) {
				mTotalCount += feed.getTotalCount();
				mUnreadCount += feed.getUnreadCount();
			}
		}
	}

	public void setCategoryId(Long categoryId) {
		mCategoryId = categoryId;
	}

	/**
	 * Stores the given list itself and recomputes the counts from it.
	 */
	public void setFeeds(List<Feed> feeds) {
		mFeeds = feeds;
		refreshTotal();
	}

	public void setIsExpand(boolean isExpand) {
		this.mIsExpand = isExpand;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setOrder(int order) {
		mOrder = order;
	}
	
	public void setColor(int color) {
		mColor = color;
	}

	public void setTotalCount(long totalCount) {
		mTotalCount = totalCount;
	}

	public void setUnreadCount(long unreadCount) {
		mUnreadCount = unreadCount;
	}
}
