/*
 * Holds integer counts as total and unread pairs for four groupings, with no behaviour of its own.
 */
package com.wellaren.mobile.entity;

public class FeedSummary {
	public int UnreadCountTotal;
	public int UnreadCountUnread;

	public int Last24HourCountTotal;
	public int Last24HourCountUnread;

	public int PodcastCountTotal;
	public int PodcastCountUnread;
	
	public int StarCountTotal;
	public int StarCountUnread;
}
