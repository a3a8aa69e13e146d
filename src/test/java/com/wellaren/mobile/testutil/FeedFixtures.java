package com.wellaren.mobile.testutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The feeds of src/test/resources/feeds served from a LocalServer: an RSS 2.0, an Atom and an RDF
 * feed, a comments feed, their images, a favicon and the enclosures. The fixtures name the
 * server as {{BASE}}, which is replaced by its URL when they are served.
 */
public final class FeedFixtures {
	public static final String RSS = "/feeds/rss.xml";
	public static final String ATOM = "/feeds/atom.xml";
	public static final String RDF = "/feeds/rdf.xml";
	public static final String COMMENTS = "/feeds/comments.xml";
	public static final String IMAGE = "/images/image.png";
	public static final String THUMBNAIL = "/images/thumb.png";
	public static final String ENCLOSURE = "/media/episode1.mp3";

	private FeedFixtures() {
	}

	public static LocalServer serve(LocalServer server) {
		server.put(RSS, "application/rss+xml", text(server, "rss.xml"));
		server.put(ATOM, "application/atom+xml", text(server, "atom.xml"));
		server.put(RDF, "application/rdf+xml", text(server, "rdf.xml"));
		server.put(COMMENTS, "application/rss+xml", text(server, "comments.xml"));
		server.put(IMAGE, "image/png", bytes("image.png"));
		server.put(THUMBNAIL, "image/png", bytes("thumb.png"));
		// The favicon is served with the thumbnail's PNG bytes.
		server.put("/favicon.ico", "image/png", bytes("thumb.png"));
		// 4096 zero bytes. This is the size the enclosure check expects.
		server.put(ENCLOSURE, "audio/mpeg", new byte[4096]);
		server.put("/media/garden.mp3", "audio/mpeg", new byte[2048]);
		return server;
	}

	/** The RSS feed's next version: one new item on top. */
	public static void changeRss(LocalServer server) {
		// Replaces the body at the same path, so feeds already pointing at RSS get the new
		// version.
		server.put(RSS, "application/rss+xml", text(server, "rss-changed.xml"));
	}

	/** A fixture's text with the server's URL in place of {{BASE}}. */
	public static String text(LocalServer server, String name) {
		// server.url("") is the server's base, so every link in the fixtures points back at this
		// server.
		return new String(bytes(name), StandardCharsets.UTF_8).replace("{{BASE}}", server.url(""));
	}

	public static byte[] bytes(String name) {
		// Fixtures are read from the classpath under /feeds/, the images included.
		try (InputStream in = FeedFixtures.class.getResourceAsStream("/feeds/" + name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at the end of the stream. With a non-empty buffer it never returns
			// 0.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
