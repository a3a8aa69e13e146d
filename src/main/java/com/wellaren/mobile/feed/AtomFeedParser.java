/*
 * Parses an Atom document into a Feed and its items by wiring android.sax listeners onto a feed
 * root element, then hands off to parseFeed, which downloads the document and runs the parser.
 * Top-level listeners fill the fresh mFeed with title, web link and updated date. Entry listeners
 * write into one shared scratch FeedItem, and when an entry ends a copy of it is attached to mFeed
 * and added to mFeedItems. Most listeners swallow their own exceptions, so a bad field is skipped
 * and the feed still parses.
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

public class AtomFeedParser extends BaseFeedParser {
	static final String ROOT = "feed";
	static final String NAMESPACE = "http://www.w3.org/2005/Atom";

	public AtomFeedParser(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	public FeedParserResponse parse(Feed feed) {
		// Stays null when setting up the listeners throws; otherwise it is whatever parseFeed
		// returns, including Failed and NoChange.
		FeedParserResponse response = null;
		try {
			// A fresh Feed receives only the link, encoding, hash, cache headers and credentials
			// that parseFeed needs; title and date start null, and the caller's Feed is only read.
			mFeed = new Feed();
			mFeed.setLink(feed.getLink());
			mFeed.setEncoding(feed.getEncoding());
			mFeed.setStreamHash(feed.getStreamHash());
			mFeed.setHTTPETag(feed.getHTTPETag());
			mFeed.setHTTPLastModified(feed.getHTTPLastModified());
			mFeed.setHttpAuthUserName(feed.getHttpAuthUserName());
			mFeed.setHttpAuthPassword(feed.getHttpAuthPassword());

			mRootElement = new RootElement(NAMESPACE, ROOT);
			mRootElement.getChild(NAMESPACE, TITLE)
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								// Keeps the first non-blank feed title, and a blank one is
								// replaced later; getChild matches only direct children of the
								// root, so entry titles never arrive here.
								if (mFeed.getTitle() == null
										|| mFeed.getTitle().trim().equals("")) {
									mFeed.setTitle(body);
								}
							} catch (Exception e) {

							}
						}
					});
			mRootElement.getChild(NAMESPACE, LINK).setStartElementListener(
					new StartElementListener() {
						public void start(Attributes attributes) {
							try {
								// Only the alternate (or rel-less) link is the feed's web page.
								String rel = attributes.getValue(ATTR_REL);
								if (attributes.getValue(ATTR_HREF) != null
										&& (rel == null || rel.equals(ALTERNATE))) {
									mFeed.setWebLink(attributes
											.getValue(ATTR_HREF));
								}
							} catch (Exception e) {

							}
						}
					});
			mRootElement.getChild(NAMESPACE, UPDATED)
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								if (mFeed.getPubDateString() == null)
									mFeed.setPubDateString(body);
							} catch (Exception e) {

							}
						}
					});
			// One scratch item shared by all entry listeners, final so the anonymous classes can
			// capture it.
			final FeedItem feedItem = new FeedItem();
			mFeedItems = new ArrayList<FeedItem>();

			Element item = mRootElement.getChild(NAMESPACE, ENTRY);
			item.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					try {
						// The list receives a copy tied to mFeed, and the scratch is cleared for
						// the next entry; if copying throws, the entry is dropped and clear is
						// skipped.
						FeedItem eachFeedItem = feedItem.copy();
						eachFeedItem.setFeed(mFeed);
						mFeedItems.add(eachFeedItem);
						feedItem.clear();
					} catch (Exception e) {

					}
				}
			});

			item.getChild(NAMESPACE, TITLE).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								feedItem.setTitle(body);
							} catch (Exception e) {

							}
						}
					});

			item.getChild(NAMESPACE, SUMMARY).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								String desc = feedItem.getDescription();
								// Summary, content and itunes:summary compete for the description:
								// a blank one is replaced, otherwise the longer body wins and
								// equal length keeps the earlier. A 5-character summary followed
								// by a 200-character content leaves the content, and the reverse
								// order does too.
								if (desc == null || desc.trim().equals("")
										|| body.length() > desc.length())
									feedItem.setDescription(body);
							} catch (Exception e) {

							}
						}
					});

			item.getChild(NAMESPACE, LINK).setStartElementListener(
					new StartElementListener() {
						public void start(Attributes attributes) {
							try {
								String link = null;
								String rel = null;
								// Length defaults to 0. Integer.parseInt runs before anything is
								// stored, so a non-numeric length throws, is caught, and the whole
								// link, href included, is ignored.
								int enclosureLength = 0;
								String enclosureType = null;

								if (attributes.getValue(ATTR_HREF) != null) {
									link = attributes.getValue(ATTR_HREF);
								}
								if (attributes.getValue(ATTR_REL) != null) {
									rel = attributes.getValue(ATTR_REL);
								}
								if (attributes.getValue(ATTR_LENGTH) != null) {
									enclosureLength = Integer.parseInt(attributes
											.getValue(ATTR_LENGTH));
								}
								if (attributes.getValue(ATTR_TYPE) != null) {
									enclosureType = attributes.getValue(ATTR_TYPE);
								}

								// A rel of "enclosure" marks media; an "alternate" link, or one with
								// no rel, becomes the item link, and replies, edit, self and other
								// links are passed over.
								if (rel != null && rel.equals(ENCLOSURE)) {
									feedItem.setEnclosureLink(link);
									feedItem.setEnclosureType(enclosureType);
									feedItem.setEnclosureLength(enclosureLength);
								} else if (rel == null || rel.equals(ALTERNATE)) {
									feedItem.setLink(link);
								}
							} catch (Exception e) {

							}
						}
					});

			// Sets only the enclosure fields whose attributes are present, overwriting an earlier
			// rel="enclosure" link; a bad fileSize loses only the length, because URL and type are
			// already set.
			item.getChild(NAMESPACE_MEDIA, MEDIA_CONTENT).setStartElementListener(
					new StartElementListener() {
						public void start(Attributes attributes) {
							try {
								if (attributes.getValue(MEDIA_URL) != null) {
									feedItem.setEnclosureLink(attributes.getValue(MEDIA_URL));
								}
								if (attributes.getValue(ATTR_TYPE) != null) {
									feedItem.setEnclosureType(attributes.getValue(ATTR_TYPE));
								}
								if (attributes.getValue(MEDIA_FILESIZE) != null) {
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
									// The url is HTML-unescaped, then URL-decoded twice:
									// "x%2520y&amp;z" becomes "x%2520y&z", then "x%20y&z", then "x
									// y&z". The one-argument decode uses the platform default
									// charset.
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
			item.getChild(NAMESPACE_ITUNES, DURATION).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							// Unlike most listeners here this one has no try block, so anything
							// thrown propagates out of the parse and parseFeed reports Failed.
							feedItem.setEnclosureDuration(DateHelper.parseMediaTime(body));
						}
					});
			item.getChild(NAMESPACE, CONTENT).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								String desc = feedItem.getDescription();
								if (desc == null || desc.trim().equals("")
										|| body.length() > desc.length())
									feedItem.setDescription(body);
							} catch (Exception e) {

							}
						}
					});
			item.getChild(NAMESPACE_ITUNES, SUMMARY).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							String desc = feedItem.getDescription();
							if (desc == null || desc.trim().equals("")
									|| body.length() > desc.length())
								feedItem.setDescription(body);
						}
					});
			item.getChild(NAMESPACE, UPDATED).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								if (feedItem.getPubDateString() == null)
									feedItem.setPubDateString(body);
							} catch (Exception e) {

							}
						}
					});

			// Runs last because parseFeed hands mRootElement's content handler to the XML parser,
			// so every listener above must already be attached.
			response = this.parseFeed();

		} catch (Exception e) {

		}
		return response;
	}
}
