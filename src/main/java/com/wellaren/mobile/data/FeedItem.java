package com.wellaren.mobile.data;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.SecurityHelper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persisted article row. List queries load only some columns, so a loaded item may lack its
 * Description and Article, and is never written back whole; single columns are updated instead.
 * The display mode, flag and raw date text are in-memory only.
 */
@DatabaseTable(tableName = "FeedItem")
public class FeedItem {

	public final static String COLUMN_FEED_ITEM_ID = "FeedItemId";
	/**
	 * Holds the id of the owning Feed row; see mFeed.
	 */
	public final static String COLUMN_FEED_ID = "FeedId";
	public final static String COLUMN_TITLE = "Title";
	public final static String COLUMN_LINK = "Link";
	public final static String COLUMN_AUTHOR = "Author";
	public final static String COLUMN_COMMENTS_LINK = "CommentsLink";
	public final static String COLUMN_DESCRIPTION = "Description";
	public final static String COLUMN_SNIPPET = "Snippet";
	public final static String COLUMN_THUMBNAIL = "Thumbnail";
	public final static String COLUMN_ENCLOSURE_LINK = "EnclosureLink";
	public final static String COLUMN_ENCLOSURE_TYPE = "EnclosureType";
	public final static String COLUMN_ENCLOSURE_LENGTH = "EnclosureLength";
	public final static String COLUMN_ENCLOSURE_DURATION = "EnclosureDuration";
	public final static String COLUMN_ENCLOSURE_CURRENT_POSITION = "EnclosureCurrentPosition";
	public final static String COLUMN_PUB_DATE = "PubDate";
	public final static String COLUMN_KEY = "Key";
	public final static String COLUMN_IS_STAR = "IsStar";
	public final static String COLUMN_IS_READ = "IsRead";
	public final static String COLUMN_IS_DELETED = "IsDeleted";
	public final static String COLUMN_IS_QUEUED = "IsQueued";
	public final static String COLUMN_QUEUE_ORDER = "QueueOrder";
	public final static String COLUMN_ARTICLE_STATUS = "ArticleStatus";
	public final static String COLUMN_ENCLOSURE_STATUS = "EnclosureStatus";
	public final static String COLUMN_ARTICLE = "Article";
	public final static String COLUMN_CACHE_GUID = "CacheGuid";
	public final static String COLUMN_CREATED_DATE = "CreatedDate";

	/**
	 * Stored by name; SQL compares with toString(), so no constant overrides it.
	 */
	public enum ArticleStatusEnum {
		None, DownloadPending, DownloadCompleted
	}

	/**
	 * Stored by name like ArticleStatusEnum; renaming a constant breaks rows already written.
	 */
	public enum EnclosureStatusEnum {
		None, DownloadPending, DownloadCompleted
	}

	/**
	 * Which text the detail screen shows: None until chosen, then the feed's description or the
	 * downloaded article.
	 */
	public enum DisplayModeEnum {
		None, Feed, Article
	}

	/**
	 * Update marks an item whose read state is still to be saved.
	 */
	public enum FlagEnum {
		None, Update
	}

	/**
	 * Null until inserted; getSpanned adds no image links while it is null.
	 */
	@DatabaseField(columnName = COLUMN_FEED_ITEM_ID, generatedId = true, useGetSet = false)
	private Long mFeedItemId;

	/**
	 * Only the id of the feed is loaded with the item.
	 */
	@DatabaseField(columnName = COLUMN_FEED_ID, foreign = true, useGetSet = false)
	private Feed mFeed;

	@DatabaseField(columnName = COLUMN_TITLE, useGetSet = false)
	private String mTitle;

	@DatabaseField(columnName = COLUMN_LINK, useGetSet = false)
	private String mLink;

	@DatabaseField(columnName = COLUMN_AUTHOR, useGetSet = false)
	private String mAuthor;

	@DatabaseField(columnName = COLUMN_COMMENTS_LINK, useGetSet = false)
	private String mCommentsLink;

	@DatabaseField(columnName = COLUMN_DESCRIPTION, useGetSet = false)
	private String mDescription;

	@DatabaseField(columnName = COLUMN_SNIPPET, useGetSet = false)
	private String mSnippet;

	@DatabaseField(columnName = COLUMN_THUMBNAIL, useGetSet = false)
	private String mThumbnail;

	@DatabaseField(columnName = COLUMN_ENCLOSURE_LINK, useGetSet = false)
	private String mEnclosureLink;

	@DatabaseField(columnName = COLUMN_ENCLOSURE_TYPE, useGetSet = false)
	private String mEnclosureType;

	/**
	 * Bytes; the duration and position are milliseconds. Each may be unknown (null).
	 */
	@DatabaseField(columnName = COLUMN_ENCLOSURE_LENGTH, useGetSet = false)
	private Integer mEnclosureLength;

	@DatabaseField(columnName = COLUMN_ENCLOSURE_DURATION, useGetSet = false)
	private Integer mEnclosureDuration;

	@DatabaseField(columnName = COLUMN_ENCLOSURE_CURRENT_POSITION, useGetSet = false)
	private Integer mEnclosureCurrentPosition;

	/**
	 * Required by the table; an item whose date text is missing or unreadable keeps the time it
	 * was made.
	 */
	@DatabaseField(columnName = COLUMN_PUB_DATE, dataType = DataType.DATE_LONG, canBeNull = false, useGetSet = false)
	private Date mPubDate = new Date();

	@DatabaseField(columnName = COLUMN_KEY, useGetSet = false)
	private String mKey;

	@DatabaseField(columnName = COLUMN_IS_STAR, useGetSet = false)
	private boolean mIsStar;

	@DatabaseField(columnName = COLUMN_IS_READ, useGetSet = false)
	private boolean mIsRead;

	@DatabaseField(columnName = COLUMN_IS_DELETED, useGetSet = false)
	private boolean mIsDeleted;

	@DatabaseField(columnName = COLUMN_IS_QUEUED, useGetSet = false)
	private boolean mIsQueued;

	@DatabaseField(columnName = COLUMN_QUEUE_ORDER, useGetSet = false)
	private int mQueueOrder;

	/**
	 * Default None, so a new or cleared item never stores a null status.
	 */
	@DatabaseField(columnName = COLUMN_ARTICLE_STATUS, useGetSet = false)
	private ArticleStatusEnum mArticleStatus = ArticleStatusEnum.None;

	@DatabaseField(columnName = COLUMN_ENCLOSURE_STATUS, useGetSet = false)
	private EnclosureStatusEnum mEnclosureStatus = EnclosureStatusEnum.None;

	@DatabaseField(columnName = COLUMN_ARTICLE, useGetSet = false)
	private String mArticle;

	/**
	 * Ties the item's FileCache rows to it; see FileCache.
	 */
	@DatabaseField(columnName = COLUMN_CACHE_GUID, useGetSet = false)
	private String mCacheGuid;

	/**
	 * When the item was downloaded; the download-date sort orders by it.
	 */
	@DatabaseField(columnName = COLUMN_CREATED_DATE, dataType = DataType.DATE_LONG, useGetSet = false)
	private Date mCreatedDate = new Date();

	/**
	 * Not mapped to columns.
	 */
	private DisplayModeEnum mDisplayMode = DisplayModeEnum.None;
	private FlagEnum mFlag = FlagEnum.None;
	private String mPubDateString;

	public FeedItem() {
	}

	/**
	 * Resets every value to that of a new item, so a parser can reuse one instance per entry.
	 */
	public void clear() {
		mFeedItemId = null;
		// The feed is reset too, so a reused instance must be given its feed again for each entry.
		mFeed = null;
		mTitle = null;
		mLink = null;
		mAuthor = null;
		mCommentsLink = null;
		mDescription = null;
		mSnippet = null;
		mThumbnail = null;
		mEnclosureLink = null;
		mEnclosureType = null;
		mEnclosureLength = null;
		mEnclosureDuration = null;
		mEnclosureCurrentPosition = null;
		// Replaced rather than changed, so anyone holding the previous Date from getPubDate keeps
		// its time.
		mPubDate = new Date();
		mKey = null;
		mIsStar = false;
		mIsRead = false;
		mIsDeleted = false;
		mIsQueued = false;
		mQueueOrder = 0;
		mArticleStatus = ArticleStatusEnum.None;
		mEnclosureStatus = EnclosureStatusEnum.None;
		mArticle = null;
		mCacheGuid = null;
		mCreatedDate = new Date();
		mDisplayMode = DisplayModeEnum.None;
		mFlag = FlagEnum.None;
		mPubDateString = null;
	}

	/**
	 * A copy that shares nothing changeable with this item but the feed it belongs to.
	 */
	public FeedItem copy() {
		FeedItem feedItem = new FeedItem();
		feedItem.mFeedItemId = mFeedItemId;
		feedItem.mFeed = mFeed;
		feedItem.mTitle = mTitle;
		feedItem.mLink = mLink;
		feedItem.mAuthor = mAuthor;
		feedItem.mCommentsLink = mCommentsLink;
		feedItem.mDescription = mDescription;
		feedItem.mSnippet = mSnippet;
		feedItem.mThumbnail = mThumbnail;
		feedItem.mEnclosureLink = mEnclosureLink;
		feedItem.mEnclosureType = mEnclosureType;
		feedItem.mEnclosureLength = mEnclosureLength;
		feedItem.mEnclosureDuration = mEnclosureDuration;
		feedItem.mEnclosureCurrentPosition = mEnclosureCurrentPosition;
		// Date is mutable, so the copy gets its own; sharing it would let setTime on one item
		// change the other.
		feedItem.mPubDate = mPubDate == null ? null : new Date(mPubDate.getTime());
		feedItem.mKey = mKey;
		feedItem.mIsStar = mIsStar;
		feedItem.mIsRead = mIsRead;
		feedItem.mIsDeleted = mIsDeleted;
		feedItem.mIsQueued = mIsQueued;
		feedItem.mQueueOrder = mQueueOrder;
		feedItem.mArticleStatus = mArticleStatus;
		feedItem.mEnclosureStatus = mEnclosureStatus;
		feedItem.mArticle = mArticle;
		feedItem.mCacheGuid = mCacheGuid;
		feedItem.mCreatedDate = mCreatedDate == null ? null : new Date(mCreatedDate.getTime());
		feedItem.mDisplayMode = mDisplayMode;
		feedItem.mFlag = mFlag;
		feedItem.mPubDateString = mPubDateString;
		return feedItem;
	}

	public String getArticle() {
		return mArticle;
	}

	/**
	 * The downloaded article as styled text; see getSpanned.
	 */
	public Spanned getArticleSpanned(ApplicationContext applicationContext, Html.ImageGetter imageGetter) {
		return getSpanned(applicationContext, mArticle, imageGetter);
	}

	public ArticleStatusEnum getArticleStatus() {
		return mArticleStatus;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getCacheGuid() {
		return mCacheGuid;
	}

	public String getCommentsLink() {
		return mCommentsLink;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * The feed's description as styled text; see getSpanned.
	 */
	public Spanned getDescriptionSpanned(ApplicationContext applicationContext, Html.ImageGetter imageGetter) {
		return getSpanned(applicationContext, mDescription, imageGetter);
	}

	public DisplayModeEnum getDisplayMode() {
		return mDisplayMode;
	}

	public Integer getEnclosureCurrentPosition() {
		return mEnclosureCurrentPosition;
	}

	public Integer getEnclosureDuration() {
		return mEnclosureDuration;
	}

	public Integer getEnclosureLength() {
		return mEnclosureLength;
	}

	public String getEnclosureLink() {
		return mEnclosureLink;
	}

	/**
	 * The file name of the downloaded enclosure, or null when there is no enclosure.
	 */
	public String getEnclosureLinkMD5() {
		if (mEnclosureLink == null || mEnclosureLink.trim().equals("")) {
			return null;
		}
		return SecurityHelper.MD5ImageLink(mEnclosureLink);
	}

	public EnclosureStatusEnum getEnclosureStatus() {
		return mEnclosureStatus;
	}

	public String getEnclosureType() {
		return mEnclosureType;
	}

	public Feed getFeed() {
		return mFeed;
	}

	public Long getFeedItemId() {
		return mFeedItemId;
	}

	public FlagEnum getFlag() {
		return mFlag;
	}

	public boolean getIsDeleted() {
		return mIsDeleted;
	}

	public boolean getIsQueued() {
		return mIsQueued;
	}

	public boolean getIsRead() {
		return mIsRead;
	}

	public boolean getIsStar() {
		return mIsStar;
	}

	public String getKey() {
		return mKey;
	}

	public String getLink() {
		return mLink;
	}

	public Date getPubDate() {
		return mPubDate;
	}

	public String getPubDateString() {
		return mPubDateString;
	}

	public int getQueueOrder() {
		return mQueueOrder;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	/**
	 * The file name of the cached thumbnail, or null when the item has no thumbnail.
	 */
	public String getThumbnailMD5() {
		if (mThumbnail == null || mThumbnail.trim().equals("")) {
			return null;
		}
		return SecurityHelper.MD5ImageLink(mThumbnail);
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Title followed by link, as the database upgrade builds Key; a missing part counts as empty.
	 * The same article read twice gives the same key.
	 */
	public String getUniqueKey() {
		// Example: title "A" and a null link give "A"; both null give "".
		return (mTitle == null ? "" : mTitle) + (mLink == null ? "" : mLink);
	}

	/**
	 * Turns HTML into styled text; images come from the getter, or show as a placeholder when
	 * it is null. No HTML gives empty text. With view-image-on-touch on, each image of a stored
	 * item links to img://<feedItemId>///<image url>, which ImageViewerActivity opens.
	 */
	private Spanned getSpanned(ApplicationContext applicationContext, String html, Html.ImageGetter imageGetter) {
		// Null is read as empty HTML, which fromHtml turns into empty text.
		if (html == null) {
			html = "";
		}
		Spanned spanned = Html.fromHtml(html, imageGetter, null);
		// An unsaved item has no id to put in the link, so it gets none; the context is then never
		// read and may be null.
		if (mFeedItemId != null && applicationContext.SettingManager.getDisplayViewImageOnTouch()) {
			SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
			// The result of fromHtml is copied into a builder so spans can be added to it.
			for (ImageSpan image : builder.getSpans(0, builder.length(), ImageSpan.class)) {
				// An image tag without a source gets no link.
				if (image.getSource() != null) {
					builder.setSpan(new URLSpan("img://" + mFeedItemId + "///" + image.getSource()),
							builder.getSpanStart(image), builder.getSpanEnd(image), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			spanned = builder;
		}
		return spanned;
	}

	public void setArticle(String article) {
		mArticle = article;
	}

	public void setArticleStatus(ArticleStatusEnum articleStatus) {
		mArticleStatus = articleStatus;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public void setCacheGuid(String cacheGuid) {
		mCacheGuid = cacheGuid;
	}

	public void setCommentsLink(String commentsLink) {
		mCommentsLink = commentsLink;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setDisplayMode(DisplayModeEnum displayMode) {
		mDisplayMode = displayMode;
	}

	public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
		mEnclosureCurrentPosition = enclosureCurrentPosition;
	}

	public void setEnclosureDuration(Integer enclosureDuration) {
		mEnclosureDuration = enclosureDuration;
	}

	public void setEnclosureLength(Integer enclosureLength) {
		mEnclosureLength = enclosureLength;
	}

	public void setEnclosureLink(String enclosureLink) {
		mEnclosureLink = enclosureLink;
	}

	public void setEnclosureStatus(EnclosureStatusEnum enclosureStatus) {
		mEnclosureStatus = enclosureStatus;
	}

	public void setEnclosureType(String enclosureType) {
		mEnclosureType = enclosureType;
	}

	public void setFeed(Feed feed) {
		mFeed = feed;
	}

	public void setFeedItemId(Long feedItemId) {
		mFeedItemId = feedItemId;
	}

	public void setFlag(FlagEnum flag) {
		mFlag = flag;
	}

	public void setIsDeleted(boolean isDeleted) {
		mIsDeleted = isDeleted;
	}

	public void setIsQueued(boolean isQueued) {
		mIsQueued = isQueued;
	}

	public void setIsRead(boolean isRead) {
		mIsRead = isRead;
	}

	public void setIsStar(boolean isStar) {
		mIsStar = isStar;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public void setLink(String link) {
		mLink = link;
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
		Date pubDate = parseDate(pubDateString);
		if (pubDate != null) {
			mPubDate = pubDate;
		}
	}

	public void setQueueOrder(int queueOrder) {
		mQueueOrder = queueOrder;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	// region Date parsing

	/**
	 * RFC 822 as RSS writes it, e.g. "Sat, 07 Sep 2002 00:00:01 GMT": optional day name, day,
	 * month name, 2- or 4-digit year, time with optional seconds, then an optional zone.
	 */
	private static final Pattern RFC822 = Pattern.compile(
			"^(?:[A-Za-z]+,?\\s*)?(\\d{1,2})[\\s-]+([A-Za-z]{3})[A-Za-z]*\\.?[\\s-]+(\\d{2}|\\d{4})\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*(.*)$");

	/**
	 * ISO 8601 as Atom and Dublin Core write it, e.g. "2003-12-13T18:30:02.25+01:00"; the date
	 * alone is midnight UTC.
	 */
	private static final Pattern ISO8601 = Pattern.compile(
			"^(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt\\s](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?$");

	/**
	 * Each name starts at a multiple of 3, so index / 3 is the 0-based month Calendar expects:
	 * "sep" is at 24, month 8.
	 */
	private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

	/**
	 * Reads an RFC 822 or ISO 8601 date; null for anything else. A missing or unknown zone is
	 * read as UTC.
	 */
	static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		// Surrounding whitespace is dropped because both patterns are anchored at both ends.
		String value = text.trim();
		Matcher m = ISO8601.matcher(value);
		if (m.matches()) {
			// Pads and cuts the fraction to milliseconds: ".25" gives 250, ".5" gives 500,
			// ".123456" gives 123.
			String fraction = m.group(7) == null ? "0" : (m.group(7) + "00").substring(0, 3);
			// Calendar months are 0-based, hence the - 1; absent time parts read as 0, so a date
			// alone is midnight.
			return toDate(number(m.group(1)), number(m.group(2)) - 1, number(m.group(3)),
					number(m.group(4)), number(m.group(5)), number(m.group(6)),
					Integer.parseInt(fraction), zoneOffsetMinutes(m.group(8)));
		}
		m = RFC822.matcher(value);
		if (m.matches()) {
			int month = MONTHS.indexOf(m.group(2).toLowerCase(Locale.US));
			// A match across two names, such as "anf" at index 1, is not a month.
			if (month < 0 || month % 3 != 0) {
				return null;
			}
			int year = number(m.group(3));
			// Two-digit years as RFC 2822 reads them: 00-49 are 2000-2049, 50-99 are 1950-1999.
			if (m.group(3).length() == 2) {
				// Example: "02" gives 2002 and "99" gives 1999.
				year += (year < 50) ? 2000 : 1900;
			}
			// Missing seconds read as 0; RFC 822 carries no fraction, so milliseconds are 0.
			return toDate(year, month / 3, number(m.group(1)), number(m.group(4)),
					number(m.group(5)), number(m.group(6)), 0, zoneOffsetMinutes(m.group(7)));
		}
		return null;
	}

	/**
	 * Optional groups that did not match come back null and count as 0.
	 */
	private static int number(String digits) {
		return digits == null ? 0 : Integer.parseInt(digits);
	}

	/**
	 * Minutes east of UTC for "Z", "+0100", "-05:00", "+01" or an RFC 822 zone name; anything
	 * else is 0.
	 */
	private static int zoneOffsetMinutes(String zone) {
		if (zone == null) {
			return 0;
		}
		// Upper case so "gmt" or "est" match; "Z", "GMT" and "UT" all fall through to 0.
		zone = zone.trim().toUpperCase(Locale.US);
		if (zone.startsWith("+") || zone.startsWith("-")) {
			// The colon is dropped so "-05:00" and "-0500" read alike, as -300 minutes; "+01"
			// gives 60.
			String digits = zone.substring(1).replace(":", "");
			// Anything longer, such as "+0100 (CET)", or shorter, such as "+1", gives 0.
			if (!digits.matches("\\d{2}|\\d{4}")) {
				return 0;
			}
			int minutes = Integer.parseInt(digits.substring(0, 2)) * 60
					+ (digits.length() == 4 ? Integer.parseInt(digits.substring(2)) : 0);
			return zone.startsWith("-") ? -minutes : minutes;
		}
		// Only these names carry an offset; any other name reads as UTC.
		String[] names = { "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT" };
		int[] hours = { -5, -4, -6, -5, -7, -6, -8, -7 };
		for (int i = 0; i < names.length; i++) {
			if (zone.equals(names[i])) {
				return hours[i] * 60;
			}
		}
		return 0;
	}

	/**
	 * Out-of-range fields (month 13, hour 25) give null rather than a rolled-over date.
	 */
	private static Date toDate(int year, int month, int day, int hour, int minute, int second,
			int millisecond, int offsetMinutes) {
		try {
			// Fields are read as UTC so the device's own zone never shifts the result; the feed's
			// offset is applied below.
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
			// Not lenient: the fields are checked when getTimeInMillis runs, which must stay
			// inside the try, so 30 February gives null.
			calendar.setLenient(false);
			// Drops the current time the calendar starts with, so nothing but the fields set here
			// counts.
			calendar.clear();
			calendar.set(year, month, day, hour, minute, second);
			calendar.set(Calendar.MILLISECOND, millisecond);
			// Local time minus its offset is UTC: 18:30 at +01:00 is 17:30 UTC.
			return new Date(calendar.getTimeInMillis() - offsetMinutes * 60000L);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// endregion
}
