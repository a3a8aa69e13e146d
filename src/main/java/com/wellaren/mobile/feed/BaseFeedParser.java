/*
 * Shared base for feed parsers. It holds the state a subclass's parse prepares and the namespace
 * and element names its listeners match. parseFeed downloads mFeed's link with its stored cache
 * headers, returns NoChange when the body's MD5 equals the stored hash, and otherwise picks an
 * encoding, decodes the bytes and runs the SAX parse. It then gives keyless items a key and
 * returns Success; failures in the download and parse step give Failed.
 */
package com.wellaren.mobile.feed;

import android.sax.RootElement;
import android.util.Xml;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FileCache;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.helper.SecurityHelper;
import com.wellaren.mobile.manager.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFeedParser implements FeedParser {
	protected ApplicationContext mApplicationContext;
	protected List<FileCache> mFileCache;
	/**
	 * The subclass must set these three before parseFeed, which reads mFeed's link and cache
	 * values, parses through mRootElement and iterates mFeedItems afterwards.
	 */
	protected Feed mFeed;
	protected List<FeedItem> mFeedItems;
	protected RootElement mRootElement;

	// Namespaces
	final static String NAMESPACE_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	final static String NAMESPACE_RSS = "http://purl.org/rss/1.0/";
	final static String NAMESPACE_DC = "http://purl.org/dc/elements/1.1/";
	final static String NAMESPACE_SYN = "http://purl.org/rss/1.0/modules/syndication/";
	final static String NAMESPACE_WFW = "http://wellformedweb.org/CommentAPI/";
	final static String NAMESPACE_CONTENT = "http://purl.org/rss/1.0/modules/content/";
	final static String NAMESPACE_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
	final static String NAMESPACE_MEDIA = "http://search.yahoo.com/mrss/";

	// RSS 2.0
	final static String CHANNEL = "channel";
	final static String UPDATEBASE = "updateBase";
	final static String ITEM = "item";
	final static String TITLE = "title";
	final static String LINK = "link";
	final static String IMAGE = "image";
	final static String URL = "url";
	final static String DESCRIPTION = "description";
	final static String CONTENT = "content";
	final static String PUB_DATE = "pubDate";
	final static String LAST_BUILD_DATE = "lastBuildDate";
	final static String ENCLOSURE = "enclosure";
	final static String ENCLOSURE_URL = "url";
	final static String ENCLOSURE_TYPE = "type";
	final static String ENCLOSURE_LENGTH = "length";
	final static String DURATION = "duration";
	final static String LANGUAGE = "language";

	// dublin
	final static String DC_CREATOR = "creator";
	final static String DC_DATE = "date";

	// atom
	final static String ENTRY = "entry";
	final static String UPDATED = "updated";
	final static String SUMMARY = "summary";
	final static String ALTERNATE = "alternate";

	// media
	final static String MEDIA_CONTENT = "content";
	final static String MEDIA_THUMBNAIL = "thumbnail";
	final static String MEDIA_TYPE = "type";
	final static String MEDIA_URL = "url";
	final static String MEDIA_FILESIZE = "fileSize";

	// attrs
	final static String ATTR_HREF = "href";
	final static String ATTR_REL = "rel";
	final static String ATTR_TYPE = "type";
	final static String ATTR_LENGTH = "length";

	// content
	final static String CONTENT_ENCODED = "encoded";

	// wellformed web
	final static String WFWCOMMENTRSS1 = "commentRss";
	final static String WFWCOMMENTRSS2 = "commentRSS";

	protected BaseFeedParser(ApplicationContext applicationContext) {
		this.mApplicationContext = applicationContext;

		mFileCache = new ArrayList<FileCache>();
	}

	/*
	 * Download and parse the feed
	 */
	protected FeedParserResponse parseFeed() {
		// Declared outside the try so the finally block can shut down whatever connection was
		// opened.
		HttpExecuteResponse response = null;
		FeedParserResponse ret = new FeedParserResponse();

		try {
			// A new request defaults to Get and carries the ETag and Last-Modified saved from the
			// previous run, together with the feed's credentials.
			HttpExecuteRequest httpExecuteRequest = new HttpExecuteRequest();
			httpExecuteRequest.setLink(mFeed.getLink());
			httpExecuteRequest.setETag(mFeed.getHTTPETag());
			httpExecuteRequest.setLastModified(mFeed.getHTTPLastModified());
			httpExecuteRequest.setAuthUserName(mFeed.getHttpAuthUserName());
			httpExecuteRequest.setAuthPassword(mFeed.getHttpAuthPassword());
			response = mApplicationContext.NetworkManager.HttpExecute(httpExecuteRequest);
						
			if (!mApplicationContext.NetworkManager.IsValidHttpResponse(response)) {
				ret.setStatus(FeedParserResponse.FeedParserStatus.Failed);
				return ret;
			} else {
				// The whole body is read into memory and the connection released before hashing
				// and parsing; the finally block calls shutdown again on every path.
				byte[] streamBytes = IOHelper.getStreamBytes(response.InputStream);
				NetworkManager.shutdown(response);

				// An MD5 equal to the stored hash returns NoChange before the encoding, hash or
				// cache headers are touched, and with no Feed in the response.
				String streamHash = SecurityHelper.MD5(streamBytes);

				// If there is no change so simply exit now
				if (mFeed.getStreamHash() != null
						&& mFeed.getStreamHash().equals(streamHash)) {
					ret.setStatus(FeedParserResponse.FeedParserStatus.NoChange);
					return ret;
				}

				// Encoding precedence runs stored non-blank encoding, then HTTP charset, then
				// detection, then "utf-8": a header charset of "ISO-8859-1" is used as is, and no
				// header with an empty detection gives "utf-8".
				if (mFeed.getEncoding() == null
						|| mFeed.getEncoding().trim().equals("")) {
					if (response.Charset == null
							|| response.Charset.equals("")) {
						mFeed.setEncoding(IOHelper.detectEncoding(streamBytes));
						if (mFeed.getEncoding() == null
								|| mFeed.getEncoding().equals(""))
							mFeed.setEncoding("utf-8");
					} else {
						mFeed.setEncoding(response.Charset);
					}
				}

				mFeed.setStreamHash(streamHash);
				// Save LastModified
				mFeed.setHTTPLastModified(response.LastModified);
				// Save Etag
				mFeed.setHTTPETag(response.ETag);

				// Convert a stream to an encoded string
				String encodedStr = IOHelper.convertStreamToString(
						streamBytes, mFeed.getEncoding());
				if (encodedStr == null) {
					ret.setStatus(FeedParserResponse.FeedParserStatus.Failed);
					return ret;
				}

				// Parse the feed
				Xml.parse(encodedStr, mRootElement.getContentHandler());

			}
		} catch (Exception ex) {
			// Anything thrown while downloading, decoding or parsing, including from listeners
			// without their own try, is logged and reported as Failed; finally still runs.
			LoggingHelper.logError(ex);
			ret.setStatus(FeedParserResponse.FeedParserStatus.Failed);
			return ret;
		} finally {
			// Close the connection
			NetworkManager.shutdown(response);
		}

		// find uncompleted uniquekey and update
		for (FeedItem feedItem : mFeedItems) {
			// Items with a null or blank key get getUniqueKey(); this loop runs outside the try,
			// so mFeedItems must not be null.
			if (feedItem.getKey() == null || feedItem.getKey().trim().equals("")) {
				feedItem.setKey(feedItem.getUniqueKey());
			}
		}

		mFeed.setFeedItems(mFeedItems);

		ret.setFeed(mFeed);
		ret.setStatus(FeedParserResponse.FeedParserStatus.Success);

		return ret;
	}

}
