/*
 * Runs each feed format's parser against documents served by a fresh LocalServer in each test, and
 * checks the Feed and FeedItem fields the parsers fill in. Expected links and image sources are
 * built with mServer.url, because the parsed values point back at the same server and its port
 * changes from run to run. Besides successful parses, the last test covers two other statuses.
 * Failed is returned for a document of the wrong format. NoChange is returned when the stream hash
 * of an earlier parse is passed in.
 */
package com.wellaren.mobile.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.testutil.AppDriver;
import com.wellaren.mobile.testutil.FeedFixtures;
import com.wellaren.mobile.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.List;

/**
 * The RSS, RDF and Atom parsers' rules on the fixture feeds and others, fetched from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
	private LocalServer mServer;
	private ApplicationContext mApplicationContext;

	@Before
	public void setUp() throws Exception {
		// A new server with the fixture set is made for every test, and tearDown closes it again.
		mServer = FeedFixtures.serve(new LocalServer());
		mApplicationContext = AppDriver.app();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	/**
	 * Only the link is set, and the parser fetches the document from it.
	 */
	private Feed feed(String path) {
		Feed feed = new Feed();
		feed.setLink(mServer.url(path));
		return feed;
	}

	/**
	 * Expected times are written as ISO instants and compared as epoch milliseconds against
	 * getPubDate().getTime().
	 */
	private static long time(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	@Test
	public void rssItemsKeepTheirFieldsDatesEnclosureAndCommentsFeed() {
		FeedParserResponse response = new RssFeedParser(mApplicationContext).parse(feed(FeedFixtures.RSS));
		assertEquals(FeedParserResponse.FeedParserStatus.Success, response.getStatus());
		Feed feed = response.getFeed();
		assertEquals("Harbour News", feed.getTitle());
		assertEquals(mServer.url("/harbour/"), feed.getWebLink());
		assertEquals(time("2025-06-03T10:00:00Z"), feed.getPubDate().getTime());

		List<FeedItem> items = feed.getFeedItems();
		assertEquals(3, items.size());
		FeedItem ferry = items.get(0);
		assertEquals("Ferry timetable changes", ferry.getTitle());
		assertEquals("harbour-3", ferry.getKey());
		assertEquals("Ann Keel", ferry.getAuthor());
		assertEquals(time("2025-06-03T09:30:00Z"), ferry.getPubDate().getTime());
		// content:encoded is longer than the description, so it wins
		assertEquals("<p>The summer timetable starts on Monday.</p><p><img src=\"" + mServer.url(FeedFixtures.IMAGE)
				+ "\" alt=\"ferry\"/></p><p>Boats leave every hour.</p>", ferry.getDescription());
		assertEquals(mServer.url(FeedFixtures.COMMENTS), ferry.getCommentsLink());
		// The first item has a comments link but no enclosure, and the second has the reverse.
		// This checks each of those fields in both its set and its unset state.
		assertNull(ferry.getEnclosureLink());

		FeedItem podcast = items.get(1);
		assertEquals("Harbour Desk", podcast.getAuthor());
		assertEquals(mServer.url("/harbour/podcast-1"), podcast.getKey());
		assertEquals(time("2025-06-02T16:15:00Z"), podcast.getPubDate().getTime());
		assertEquals(mServer.url(FeedFixtures.ENCLOSURE), podcast.getEnclosureLink());
		assertEquals("audio/mpeg", podcast.getEnclosureType());
		assertEquals(Integer.valueOf(4096), podcast.getEnclosureLength());
		// 3723000 ms is 3723 seconds, that is one hour, two minutes and three seconds.
		assertEquals(Integer.valueOf(3723000), podcast.getEnclosureDuration());
		assertEquals(mServer.url(FeedFixtures.THUMBNAIL), podcast.getThumbnail());
		assertNull(podcast.getCommentsLink());
	}

	@Test
	public void rdfItemsAreSiblingsOfTheChannelInTheRss10Namespace() {
		FeedParserResponse response = new RdfFeedParser(mApplicationContext).parse(feed(FeedFixtures.RDF));
		assertEquals(FeedParserResponse.FeedParserStatus.Success, response.getStatus());
		Feed feed = response.getFeed();
		assertEquals("Library Bulletin", feed.getTitle());
		assertEquals(time("2025-06-02T16:00:00Z"), feed.getPubDate().getTime());

		// Two items are expected, although in RDF they sit beside the channel element rather than
		// inside it.
		List<FeedItem> items = feed.getFeedItems();
		assertEquals(2, items.size());
		FeedItem club = items.get(0);
		assertEquals("Reading club", club.getTitle());
		assertEquals(mServer.url("/library/reading-club"), club.getLink());
		assertEquals("Rob Page", club.getAuthor());
		assertEquals(time("2025-06-02T14:00:00Z"), club.getPubDate().getTime());
		assertEquals(mServer.url(FeedFixtures.COMMENTS), club.getCommentsLink());
		assertEquals("<p>The reading club meets on Thursday at six.</p><img src=\"" + mServer.url(FeedFixtures.IMAGE) + "\">",
				club.getDescription());
		// No guid in RSS 1.0: the key is made from title and link
		assertEquals(club.getUniqueKey(), club.getKey());
	}

	@Test
	public void atomEntryLinksToItsAlternatePageAmongRepliesEditAndSelfLinks() {
		// The entry carries four links with the rels alternate, replies, edit and self. Only the
		// rel=alternate link, of type text/html, is expected to become the item's link; the other
		// three must be passed over.
		mServer.put("/feeds/blog.xml", "application/atom+xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<title>Blog</title><entry><title>First post</title><id>urn:blog:1</id>"
				+ "<link rel=\"alternate\" type=\"text/html\" href=\"" + mServer.url("/blog/first-post") + "\"/>"
				+ "<link rel=\"replies\" type=\"application/atom+xml\" href=\"" + mServer.url("/blog/1/comments") + "\"/>"
				+ "<link rel=\"edit\" href=\"" + mServer.url("/blog/edit/1") + "\"/>"
				+ "<link rel=\"self\" href=\"" + mServer.url("/blog/1") + "\"/>"
				+ "<updated>2025-06-03T08:00:00Z</updated><summary>Hello.</summary></entry></feed>");
		FeedParserResponse response = new AtomFeedParser(mApplicationContext).parse(feed("/feeds/blog.xml"));
		assertEquals(FeedParserResponse.FeedParserStatus.Success, response.getStatus());
		assertEquals(mServer.url("/blog/first-post"), response.getFeed().getFeedItems().get(0).getLink());
	}

	@Test
	public void aFeedOfAnotherFormatFailsAndAnUnchangedOneIsNoChange() {
		// Each parser answers a document of another format with the Failed status.
		assertEquals(FeedParserResponse.FeedParserStatus.Failed,
				new RssFeedParser(mApplicationContext).parse(feed(FeedFixtures.ATOM)).getStatus());
		assertEquals(FeedParserResponse.FeedParserStatus.Failed,
				new RdfFeedParser(mApplicationContext).parse(feed(FeedFixtures.RSS)).getStatus());

		// The first parse records a stream hash for the RDF body. A fresh Feed carrying that hash
		// then fetches the same unchanged body and must get NoChange.
		Feed parsed = new RdfFeedParser(mApplicationContext).parse(feed(FeedFixtures.RDF)).getFeed();
		Feed again = feed(FeedFixtures.RDF);
		again.setStreamHash(parsed.getStreamHash());
		assertEquals(FeedParserResponse.FeedParserStatus.NoChange,
				new RdfFeedParser(mApplicationContext).parse(again).getStatus());
	}
}
