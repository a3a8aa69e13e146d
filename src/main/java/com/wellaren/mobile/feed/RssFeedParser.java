/*
 * Parses RSS 0.9x and 2.0 feeds by wiring android.sax listeners onto the elements and then calling
 * the inherited parseFeed. startFeed has to run first, because every listener writes into the
 * mFeed and mFeedItems it creates. Child listeners fill one shared FeedItem, and the item's end
 * listener copies it into mFeedItems. RdfFeedParser reuses startFeed and both listener setups with
 * its own root and namespace. Any exception makes parse return null, and SyncManager then tries
 * the next parser type.
 */
package com.wellaren.mobile.feed;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.util.HtmlEntities;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * RSS 0.9x and 2.0 parser (root rss, then channel); registers SAX listeners and then hands off to
 * the shared download-and-parse step.
 */
public class RssFeedParser extends BaseFeedParser {
	/**
	 * Plain RSS elements have no namespace, so the root and its children are matched with the
	 * empty NAMESPACE.
	 */
	static final String ROOT = "rss";
	static final String NAMESPACE = "";
	static final String GUID = "guid";
	static final String AUTHOR = "author";

	public RssFeedParser(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	public FeedParserResponse parse(Feed feed) {
		// Stays null if startFeed, listener setup or parseFeed throws.
		FeedParserResponse response = null;
		try {
			startFeed(feed);

			mRootElement = new RootElement(NAMESPACE, ROOT);
			Element channel = mRootElement.getChild(NAMESPACE, CHANNEL);
			setChannelListeners(channel, NAMESPACE);
			// In RSS 2.0 the items are children of channel, whereas RdfFeedParser attaches them to
			// the root.
			setItemListeners(channel.getChild(NAMESPACE, ITEM), NAMESPACE);

			response = this.parseFeed();

		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * The caller's feed is only read. The new mFeed takes the link, encoding, stream hash, ETag,
	 * Last-Modified and login from it, and starts with no title, web link or date.
	 */
	void startFeed(Feed feed) {
		mFeed = new Feed();
		mFeed.setLink(feed.getLink());
		mFeed.setEncoding(feed.getEncoding());
		mFeed.setStreamHash(feed.getStreamHash());
		mFeed.setHTTPETag(feed.getHTTPETag());
		mFeed.setHTTPLastModified(feed.getHTTPLastModified());
		mFeed.setHttpAuthUserName(feed.getHttpAuthUserName());
		mFeed.setHttpAuthPassword(feed.getHttpAuthPassword());
		mFeedItems = new ArrayList<FeedItem>();
	}

	/**
	 * Channel title, web link and date; RDF shares these in its own namespace.
	 */
	void setChannelListeners(Element channel, String namespace) {
		channel.getChild(namespace, TITLE).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						// Every listener swallows its own exception, so one bad element loses only
						// its own value and the rest of the document still parses.
						try {
							// Only a missing or blank title is replaced, so the first non-blank
							// channel title is kept.
							if (mFeed.getTitle() == null
									|| mFeed.getTitle().trim().equals("")) {
								mFeed.setTitle(body.trim());
							}
						} catch (Exception e) {

						}
					}
				});
		channel.getChild(namespace, LINK).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							// A blank link leaves any earlier web link in place.
							if (body.trim().length() > 0) {
								mFeed.setWebLink(body.trim());
							}
						} catch (Exception e) {

						}
					}
				});
		// pubDate, lastBuildDate and dc:date: the first one wins
		EndTextElementListener dateListener = new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					// An empty element still sets "" here, which is not null, so it blocks a later
					// date element from filling the value.
					if (mFeed.getPubDateString() == null)
						mFeed.setPubDateString(body.trim());
				} catch (Exception e) {

				}
			}
		};
		channel.getChild(namespace, PUB_DATE).setEndTextElementListener(dateListener);
		channel.getChild(namespace, LAST_BUILD_DATE).setEndTextElementListener(dateListener);
		channel.getChild(NAMESPACE_DC, DC_DATE).setEndTextElementListener(dateListener);
	}

	/**
	 * The shared item is filled by the child listeners and then copied when the item ends; the
	 * clear afterwards stops values leaking into the next item.
	 */
	void setItemListeners(Element item, String namespace) {
		// There is one FeedItem for the whole parse, shared by the closures below. The parser has
		// no other per-item state.
		final FeedItem feedItem = new FeedItem();
		item.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				try {
					// Without the copy, every list entry would be the same object and would be
					// emptied by the clear.
					FeedItem eachFeedItem = feedItem.copy();
					eachFeedItem.setFeed(mFeed);
					mFeedItems.add(eachFeedItem);
					feedItem.clear();
				} catch (Exception e) {

				}
			}
		});

		item.getChild(namespace, TITLE).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							feedItem.setTitle(body.trim());
						} catch (Exception e) {

						}
					}
				});
		item.getChild(namespace, LINK).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							// Each link element overwrites the previous one, so the last one in
							// the item wins.
							feedItem.setLink(body.trim());
						} catch (Exception e) {

						}
					}
				});
		// RSS 2.0 guid: the item's key across updates
		item.getChild(namespace, GUID).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							if (body.trim().length() > 0)
								feedItem.setKey(body.trim());
						} catch (Exception e) {

						}
					}
				});

		// Description, content:encoded and iTunes summary all feed the description, and the
		// longest text wins whatever order they arrive in.
		EndTextElementListener descriptionListener = new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					String desc = feedItem.getDescription();
					// The body is not trimmed, so whitespace counts toward its length. For
					// example, a 120-character description followed by a 900-character
					// content:encoded ends with the 900 characters; in the reverse order the
					// shorter one is refused.
					if (desc == null || desc.trim().equals("")
							|| body.length() > desc.length())
						feedItem.setDescription(body);
				} catch (Exception e) {

				}
			}
		};
		item.getChild(namespace, DESCRIPTION).setEndTextElementListener(descriptionListener);
		item.getChild(NAMESPACE_CONTENT, CONTENT_ENCODED).setEndTextElementListener(descriptionListener);
		item.getChild(NAMESPACE_ITUNES, SUMMARY).setEndTextElementListener(descriptionListener);

		// pubDate and dc:date: the first one wins
		EndTextElementListener dateListener = new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					// An empty pubDate stores "" and keeps the following dc:date out.
					if (feedItem.getPubDateString() == null)
						feedItem.setPubDateString(body.trim());
				} catch (Exception e) {

				}
			}
		};
		item.getChild(namespace, PUB_DATE).setEndTextElementListener(dateListener);
		item.getChild(NAMESPACE_DC, DC_DATE).setEndTextElementListener(dateListener);

		// dc:creator, or the RSS 2.0 author: the first one wins
		EndTextElementListener authorListener = new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					// Unlike the date, a blank author sets nothing, so a later author element can
					// still fill it.
					if (feedItem.getAuthor() == null && body.trim().length() > 0)
						feedItem.setAuthor(body.trim());
				} catch (Exception e) {

				}
			}
		};
		item.getChild(NAMESPACE_DC, DC_CREATOR).setEndTextElementListener(authorListener);
		item.getChild(namespace, AUTHOR).setEndTextElementListener(authorListener);

		item.getChild(namespace, ENCLOSURE).setStartElementListener(
				new StartElementListener() {
					public void start(Attributes attributes) {
						try {
							// An enclosure without a url is ignored entirely. Its type is stored
							// even when that attribute is null.
							if (attributes.getValue(ENCLOSURE_URL) != null) {
								feedItem.setEnclosureLink(attributes.getValue(ENCLOSURE_URL).trim());
								feedItem.setEnclosureType(attributes.getValue(ENCLOSURE_TYPE));
								// A bad length leaves the link and type in place
								if (attributes.getValue(ENCLOSURE_LENGTH) != null)
									feedItem.setEnclosureLength(Integer.parseInt(attributes
											.getValue(ENCLOSURE_LENGTH).trim()));
							}
						} catch (Exception e) {

						}
					}
				});

		item.getChild(NAMESPACE_MEDIA, MEDIA_CONTENT).setStartElementListener(
				new StartElementListener() {
					public void start(Attributes attributes) {
						try {
							// An RSS enclosure comes first
							if (feedItem.getEnclosureLink() != null)
								return;
							if (attributes.getValue(MEDIA_URL) != null) {
								feedItem.setEnclosureLink(attributes.getValue(MEDIA_URL));
							}
							if (attributes.getValue(ATTR_TYPE) != null) {
								feedItem.setEnclosureType(attributes.getValue(ATTR_TYPE));
							}
							if (attributes.getValue(MEDIA_FILESIZE) != null) {
								// Unlike the enclosure length, this value is not trimmed. So "
								// 1024" throws, and the link and type set above stay without a
								// length.
								feedItem.setEnclosureLength(Integer.parseInt(attributes.getValue(MEDIA_FILESIZE)));
							}
						} catch (Exception e) {

						}
					}
				});

		item.getChild(NAMESPACE_MEDIA, MEDIA_THUMBNAIL)
				.setStartElementListener(new StartElementListener() {
					public void start(Attributes attributes) {
						try {
							if (attributes.getValue(URL) != null) {
								// Unescaped and URL-decoded twice, as Atom does
								String link = URLDecoder.decode(URLDecoder
										.decode(HtmlEntities.HTML40
												.unescape(attributes
														.getValue(URL))));
								feedItem.setThumbnail(link);
							}
						} catch (Exception e) {

						}
					}
				});
		// If the duration text makes the helper throw, the duration stays as it was.
		item.getChild(NAMESPACE_ITUNES, DURATION).setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							feedItem.setEnclosureDuration(DateHelper.parseMediaTime(body.trim()));
						} catch (Exception e) {

						}
					}
				});

		// wfw:commentRss (also written commentRSS): the comments feed
		EndTextElementListener commentsListener = new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					// A blank value leaves any earlier comments link in place.
					if (body.trim().length() > 0)
						feedItem.setCommentsLink(body.trim());
				} catch (Exception e) {

				}
			}
		};
		// Both spellings share one listener, so the later non-blank one in an item overwrites the
		// earlier.
		item.getChild(NAMESPACE_WFW, WFWCOMMENTRSS1).setEndTextElementListener(commentsListener);
		item.getChild(NAMESPACE_WFW, WFWCOMMENTRSS2).setEndTextElementListener(commentsListener);
	}
}
