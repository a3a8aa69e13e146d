package com.wellaren.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

/**
 * The rules a parsed item carries before it is stored: its date and its key.
 */
public class FeedItemTest {

	@Test
	public void pubDateTextIsReadAsRfc822OrIso8601() {
		// 2002-09-07T00:00:01Z
		assertEquals(1031356801000L, pubDate("Sat, 07 Sep 2002 00:00:01 GMT"));
		// EST is UTC−5, so 19:00:01 on the 6th is 00:00:01 UTC on the 7th.
		assertEquals(1031356801000L, pubDate("Fri, 06 Sep 2002 19:00:01 EST"));
		// A two-digit year, and +0200: 02:00:01 local is 00:00:01 UTC.
		assertEquals(1031356801000L, pubDate("07 Sep 02 02:00:01 +0200"));
		assertEquals(1031356801000L, pubDate("2002-09-07T00:00:01Z"));
		// 01:30:01.25 at +01:30 is 00:00:01.250 UTC, so fractions of a second are kept as
		// milliseconds.
		assertEquals(1031356801250L, pubDate("2002-09-07T01:30:01.25+01:30"));
		// A date alone is read as midnight UTC.
		assertEquals(1031356800000L, pubDate("2002-09-07"));

		// Unreadable text keeps the date the item had.
		FeedItem feedItem = new FeedItem();
		Date before = feedItem.getPubDate();
		feedItem.setPubDateString("yesterday");
		assertEquals(before, feedItem.getPubDate());
		// Month 13 is rejected, not rolled over into the next year.
		feedItem.setPubDateString("2002-13-07T00:00:01Z");
		assertEquals(before, feedItem.getPubDate());
	}

	@Test
	public void keyIsTitleAndLinkAndSurvivesCopyButNotClear() {
		FeedItem first = new FeedItem();
		first.setTitle("Title");
		first.setLink("http://127.0.0.1/a");
		first.setPubDateString("2002-09-07");
		FeedItem copy = first.copy();
		// The key is title then link, with no separator.
		assertEquals("Titlehttp://127.0.0.1/a", copy.getUniqueKey());
		assertEquals(first.getPubDate(), copy.getPubDate());

		copy.setLink("http://127.0.0.1/b");
		assertNotEquals(first.getUniqueKey(), copy.getUniqueKey());

		// A parser reuses one item per entry: after clear nothing of the last entry is left.
		first.clear();
		assertEquals("", first.getUniqueKey());
		assertNull(first.getPubDateString());
	}

	private static long pubDate(String text) {
		FeedItem feedItem = new FeedItem();
		feedItem.setPubDateString(text);
		return feedItem.getPubDate().getTime();
	}
}
