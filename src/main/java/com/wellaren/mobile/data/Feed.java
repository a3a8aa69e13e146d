/*
 * Maps one row of the Feed table through ORMLite annotations placed directly on the fields
 * (useGetSet = false), so the library reads and writes the fields rather than the accessors. The
 * row holds the feed's URL and display data, the HTTP values kept between fetches, login data,
 * download options, item counts and list order. applyChange copies one instance's persisted values
 * onto another. setPubDateString hands its text to FeedItem's date parser and keeps the result
 * only when parsing succeeds. getFavIconUrlMD5 derives the favicon's cache file name from the
 * stored URL.
 */
package com.wellaren.mobile.data;

import com.wellaren.mobile.helper.SecurityHelper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * Persisted feed row. The parsed items, the selection flag and the raw date text are in-memory
 * only and are not stored by this mapping.
 */
@DatabaseTable(tableName = "Feed")
public class Feed {

	/**
	 * Column names shared by the annotations below and by any code that builds queries against
	 * this table; changing a value renames the column the mapping expects.
	 */
	public final static String COLUMN_FEED_ID = "FeedId";
	public final static String COLUMN_LINK = "Link";
	public final static String COLUMN_TITLE = "Title";
	public final static String COLUMN_WEB_LINK = "WebLink";
	public final static String COLUMN_ENCODING = "Encoding";
	public final static String COLUMN_FAV_ICON = "FavIcon";
	public final static String COLUMN_FEED_TYPE = "FeedType";
	public final static String COLUMN_CATEGORY_ID = "CategoryId";
	public final static String COLUMN_TOTAL_COUNT = "TotalCount";
	public final static String COLUMN_UNREAD_COUNT = "UnreadCount";
	public final static String COLUMN_PUB_DATE = "PubDate";
	public final static String COLUMN_STREAM_HASH = "StreamHash";
	public final static String COLUMN_HTTP_ETAG = "HTTPETag";
	public final static String COLUMN_HTTP_LAST_MODIFIED = "HTTPLastModified";
	public final static String COLUMN_HTTP_AUTH_USER_NAME = "HttpAuthUserName";
	public final static String COLUMN_HTTP_AUTH_PASSWORD = "HttpAuthPassword";
	public final static String COLUMN_IS_DOWNLOAD_NEW_ARTICLE = "IsDownloadNewArticle";
	public final static String COLUMN_IS_DOWNLOAD_NEW_ENCLOSURE = "IsDownloadNewEnclosure";
	public final static String COLUMN_IS_SKIP_AUTO_UPDATE = "IsSkipAutoUpdate";
	public final static String COLUMN_ORDER = "Order";
	public final static String COLUMN_CACHE_GUID = "CacheGuid";

	/**
	 * ORMLite stores enums by name by default, so renaming a constant leaves rows already saved
	 * under the old name unreadable.
	 */
	public enum FeedTypeEnum {
		RSS, ATOM, RDF
	}

	/**
	 * Null until the row is inserted, when ORMLite fills in the generated key; applyChange never
	 * copies it, so an object keeps its own identity.
	 */
	@DatabaseField(columnName = COLUMN_FEED_ID, generatedId = true, useGetSet = false)
	private Long mFeedId;

	/**
	 * The only column declared not-null here, so a feed needs a link before it can be inserted.
	 */
	@DatabaseField(columnName = COLUMN_LINK, canBeNull = false, useGetSet = false)
	private String mLink;

	@DatabaseField(columnName = COLUMN_TITLE, useGetSet = false)
	private String mTitle;

	@DatabaseField(columnName = COLUMN_WEB_LINK, useGetSet = false)
	private String mWebLink;

	@DatabaseField(columnName = COLUMN_ENCODING, useGetSet = false)
	private String mEncoding;

	/**
	 * The favicon's URL; the cached icon file is named by getFavIconUrlMD5().
	 */
	@DatabaseField(columnName = COLUMN_FAV_ICON, useGetSet = false)
	private String mFavIcon;

	/**
	 * May stay null.
	 */
	@DatabaseField(columnName = COLUMN_FEED_TYPE, useGetSet = false)
	private FeedTypeEnum mFeedType;

	/**
	 * A new feed belongs to the default category 0 until it is moved; several creators never set
	 * it, and callers unbox it.
	 */
	@DatabaseField(columnName = COLUMN_CATEGORY_ID, useGetSet = false)
	private Long mCategoryId = 0L;

	/**
	 * Plain longs, so a new feed starts at 0 for both counts rather than null.
	 */
	@DatabaseField(columnName = COLUMN_TOTAL_COUNT, useGetSet = false)
	private long mTotalCount;

	@DatabaseField(columnName = COLUMN_UNREAD_COUNT, useGetSet = false)
	private long mUnreadCount;

	/**
	 * DATE_LONG stores the date as milliseconds since the epoch; unlike FeedItem's date, this one
	 * may be null.
	 */
	@DatabaseField(columnName = COLUMN_PUB_DATE, dataType = DataType.DATE_LONG, useGetSet = false)
	private Date mPubDate;

	@DatabaseField(columnName = COLUMN_STREAM_HASH, useGetSet = false)
	private String mStreamHash;

	@DatabaseField(columnName = COLUMN_HTTP_ETAG, useGetSet = false)
	private String mHTTPETag;

	@DatabaseField(columnName = COLUMN_HTTP_LAST_MODIFIED, useGetSet = false)
	private String mHTTPLastModified;

	/**
	 * Both login fields start as "" rather than null; the getters also turn a stored null into "".
	 */
	@DatabaseField(columnName = COLUMN_HTTP_AUTH_USER_NAME, useGetSet = false)
	private String mHttpAuthUserName = "";

	@DatabaseField(columnName = COLUMN_HTTP_AUTH_PASSWORD, useGetSet = false)
	private String mHttpAuthPassword = "";

	/**
	 * The three options start false on a new feed.
	 */
	@DatabaseField(columnName = COLUMN_IS_DOWNLOAD_NEW_ARTICLE, useGetSet = false)
	private boolean mIsDownloadNewArticle;

	@DatabaseField(columnName = COLUMN_IS_DOWNLOAD_NEW_ENCLOSURE, useGetSet = false)
	private boolean mIsDownloadNewEnclosure;

	@DatabaseField(columnName = COLUMN_IS_SKIP_AUTO_UPDATE, useGetSet = false)
	private boolean mIsSkipAutoUpdate;

	/**
	 * Position in the feed list; 0 for a new feed.
	 */
	@DatabaseField(columnName = COLUMN_ORDER, useGetSet = false)
	private int mOrder;

	@DatabaseField(columnName = COLUMN_CACHE_GUID, useGetSet = false)
	private String mCacheGuid;

	/**
	 * Not mapped to columns: the items of the last parse, the list selection and the date text
	 * the parser read.
	 */
	private List<FeedItem> mFeedItems;
	private boolean mIsSelected;
	private String mPubDateString;

	/**
	 * ORMLite needs a no-argument constructor to build the objects it reads from rows.
	 */
	public Feed() {
	}

	/**
	 * Copies the persisted values of another instance of the same feed, all but the id, so a
	 * list keeps its object and shows the new values. Items and selection are left unchanged.
	 */
	public void applyChange(Feed feed) {
		// The source must not be null, or the first call throws NullPointerException.
		setLink(feed.getLink());
		setTitle(feed.getTitle());
		setWebLink(feed.getWebLink());
		setEncoding(feed.getEncoding());
		setFavIcon(feed.getFavIcon());
		setFeedType(feed.getFeedType());
		// The category is copied as the source holds it, so a source set to null passes null on.
		setCategoryId(feed.getCategoryId());
		setTotalCount(feed.getTotalCount());
		setUnreadCount(feed.getUnreadCount());
		// The Date reference itself is assigned, so afterwards both instances hold the same Date
		// object and changing it in place shows in both.
		setPubDate(feed.getPubDate());
		setStreamHash(feed.getStreamHash());
		setHTTPETag(feed.getHTTPETag());
		setHTTPLastModified(feed.getHTTPLastModified());
		// These go through the getters, so a null user name or password in the source arrives here
		// as "".
		setHttpAuthUserName(feed.getHttpAuthUserName());
		setHttpAuthPassword(feed.getHttpAuthPassword());
		setIsDownloadNewArticle(feed.getIsDownloadNewArticle());
		setIsDownloadNewEnclosure(feed.getIsDownloadNewEnclosure());
		setIsSkipAutoUpdate(feed.getIsSkipAutoUpdate());
		setOrder(feed.getOrder());
		setCacheGuid(feed.getCacheGuid());
	}

	public String getCacheGuid() {
		return mCacheGuid;
	}

	public Long getCategoryId() {
		return mCategoryId;
	}

	public String getEncoding() {
		return mEncoding;
	}

	public String getFavIcon() {
		return mFavIcon;
	}

	/**
	 * The file name of the cached favicon, or null when the feed has no favicon URL.
	 */
	public String getFavIconUrlMD5() {
		// Null, empty and whitespace-only URLs all count as no favicon; for example "   " gives
		// null. Only this check trims; the URL is passed on exactly as stored.
		if (mFavIcon == null || mFavIcon.trim().equals("")) {
			return null;
		}
		return SecurityHelper.MD5ImageLink(mFavIcon);
	}

	public Long getFeedId() {
		return mFeedId;
	}

	public List<FeedItem> getFeedItems() {
		return mFeedItems;
	}

	public FeedTypeEnum getFeedType() {
		return mFeedType;
	}

	public String getHTTPETag() {
		return mHTTPETag;
	}

	public String getHTTPLastModified() {
		return mHTTPLastModified;
	}

	/**
	 * A blank password reads as "".
	 */
	public String getHttpAuthPassword() {
		return mHttpAuthPassword == null ? "" : mHttpAuthPassword;
	}

	/**
	 * A blank user name reads as "", which means no login.
	 */
	public String getHttpAuthUserName() {
		return mHttpAuthUserName == null ? "" : mHttpAuthUserName;
	}

	public boolean getIsDownloadNewArticle() {
		return mIsDownloadNewArticle;
	}

	public boolean getIsDownloadNewEnclosure() {
		return mIsDownloadNewEnclosure;
	}

	public boolean getIsSelected() {
		return mIsSelected;
	}

	public boolean getIsSkipAutoUpdate() {
		return mIsSkipAutoUpdate;
	}

	public String getLink() {
		return mLink;
	}

	public int getOrder() {
		return mOrder;
	}

	public Date getPubDate() {
		return mPubDate;
	}

	public String getPubDateString() {
		return mPubDateString;
	}

	public String getStreamHash() {
		return mStreamHash;
	}

	public String getTitle() {
		return mTitle;
	}

	public long getTotalCount() {
		return mTotalCount;
	}

	public long getUnreadCount() {
		return mUnreadCount;
	}

	public String getWebLink() {
		return mWebLink;
	}

	public void setCacheGuid(String cacheGuid) {
		mCacheGuid = cacheGuid;
	}

	public void setCategoryId(Long categoryId) {
		mCategoryId = categoryId;
	}

	public void setEncoding(String encoding) {
		mEncoding = encoding;
	}

	public void setFavIcon(String favIcon) {
		mFavIcon = favIcon;
	}

	public void setFeedId(Long feedId) {
		mFeedId = feedId;
	}

	/**
	 * The list is kept by reference, not copied.
	 */
	public void setFeedItems(List<FeedItem> feedItems) {
		mFeedItems = feedItems;
	}

	public void setFeedType(FeedTypeEnum feedType) {
		mFeedType = feedType;
	}

	public void setHTTPETag(String httpETag) {
		mHTTPETag = httpETag;
	}

	public void setHTTPLastModified(String httpLastModified) {
		mHTTPLastModified = httpLastModified;
	}

	public void setHttpAuthPassword(String httpAuthPassword) {
		mHttpAuthPassword = httpAuthPassword;
	}

	public void setHttpAuthUserName(String httpAuthUserName) {
		mHttpAuthUserName = httpAuthUserName;
	}

	public void setIsDownloadNewArticle(boolean isDownloadNewArticle) {
		mIsDownloadNewArticle = isDownloadNewArticle;
	}

	public void setIsDownloadNewEnclosure(boolean isDownloadNewEnclosure) {
		mIsDownloadNewEnclosure = isDownloadNewEnclosure;
	}

	public void setIsSelected(boolean isSelected) {
		mIsSelected = isSelected;
	}

	public void setIsSkipAutoUpdate(boolean isSkipAutoUpdate) {
		mIsSkipAutoUpdate = isSkipAutoUpdate;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public void setPubDate(Date pubDate) {
		mPubDate = pubDate;
	}

	/**
	 * Keeps the text and sets PubDate from it (RFC 822 or ISO 8601); text that parses as neither
	 * leaves PubDate as it was.
	 */
	public void setPubDateString(String pubDateString) {
		mPubDateString = pubDateString;
		// parseDate is static and package-private in FeedItem, which this class can call because
		// both are in the same package. It returns null for null text and for text in neither
		// format.
		Date pubDate = FeedItem.parseDate(pubDateString);
		// The earlier date survives a failed parse, so bad text never clears a date set before.
		// For example "2003-12-13T18:30:02+01:00" gives an offset of +60 minutes, and subtracting
		// 60 × 60000 ms gives 17:30:02 UTC. A zone such as "GMT" is not in the parser's list and
		// is read as UTC.
		if (pubDate != null) {
			mPubDate = pubDate;
		}
	}

	public void setStreamHash(String streamHash) {
		mStreamHash = streamHash;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTotalCount(long totalCount) {
		mTotalCount = totalCount;
	}

	public void setUnreadCount(long unreadCount) {
		mUnreadCount = unreadCount;
	}

	public void setWebLink(String webLink) {
		mWebLink = webLink;
	}
}
