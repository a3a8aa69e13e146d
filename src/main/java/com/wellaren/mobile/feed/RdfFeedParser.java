package com.wellaren.mobile.feed;

import android.sax.RootElement;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;

/**
 * RSS 1.0 (RDF) parser: the root is rdf:RDF, and the channel and its items are siblings in the RSS
 * 1.0 namespace. The channel and item rules are those of RSS.
 */
public class RdfFeedParser extends RssFeedParser {
	/**
	 * Local name only; the rdf namespace is passed beside it as NAMESPACE_RDF.
	 */
	static final String ROOT = "RDF";

	public RdfFeedParser(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	public FeedParserResponse parse(Feed feed) {
		FeedParserResponse response = null;
		try {
			startFeed(feed);

			mRootElement = new RootElement(NAMESPACE_RDF, ROOT);
			// In RSS 1.0 the items sit beside the channel under the root, not inside it, so both
			// hang off the root.
			setChannelListeners(mRootElement.getChild(NAMESPACE_RSS, CHANNEL), NAMESPACE_RSS);
			setItemListeners(mRootElement.getChild(NAMESPACE_RSS, ITEM), NAMESPACE_RSS);

			response = this.parseFeed();

		} catch (Exception e) {

		}
		// Null when setup or parsing threw.
		return response;
	}
}
