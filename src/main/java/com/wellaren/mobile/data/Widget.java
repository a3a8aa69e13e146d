package com.wellaren.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted home-screen widget: the feed it shows and the item it is at. The id is the one the
 * system gave the widget, not a generated one.
 */
@DatabaseTable(tableName = "Widget")
public class Widget {

	public final static String COLUMN_WIDGET_ID = "WidgetId";
	public final static String COLUMN_FEED_ID = "FeedId";
	public final static String COLUMN_POSITION = "Position";

	/**
	 * Not generated: it must be set before the row is created, and each widget has one row.
	 */
	@DatabaseField(columnName = COLUMN_WIDGET_ID, id = true, useGetSet = false)
	private long mWidgetId;

	/**
	 * A plain id, not a foreign field, so loading a Widget loads no Feed.
	 */
	@DatabaseField(columnName = COLUMN_FEED_ID, useGetSet = false)
	private Long mFeedId;

	@DatabaseField(columnName = COLUMN_POSITION, useGetSet = false)
	private long mPosition;

	public Widget() {
	}

	public Long getFeedId() {
		return mFeedId;
	}

	public long getPosition() {
		return mPosition;
	}

	public long getWidgetId() {
		return mWidgetId;
	}

	public void setFeedId(Long feedId) {
		mFeedId = feedId;
	}

	public void setPosition(long position) {
		mPosition = position;
	}

	public void setWidgetId(long widgetId) {
		mWidgetId = widgetId;
	}
}
