/*
 * Pairs a parse status with a Feed; BaseFeedParser sets the Feed only on Success, so Failed and
 * NoChange leave it null.
 */
package com.wellaren.mobile.feed;

import com.wellaren.mobile.data.Feed;

public class FeedParserResponse {
	private Feed mFeed;
	private FeedParserStatus mStatus;

	public Feed getFeed() {
		return this.mFeed;
	}
	public FeedParserStatus getStatus() {
		return this.mStatus;
	}

	public void setFeed(Feed feed) {
		this.mFeed = feed;
	}
	public void setStatus(FeedParserStatus status) {
		this.mStatus = status;
	}

	public enum FeedParserStatus {
		Success, Failed, NoChange
	}
}
