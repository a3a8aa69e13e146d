/*
 * Contract for turning a Feed's stored settings into a FeedParserResponse.
 */
package com.wellaren.mobile.feed;

import com.wellaren.mobile.data.Feed;

public interface FeedParser {
	public FeedParserResponse parse(Feed feed);

}
