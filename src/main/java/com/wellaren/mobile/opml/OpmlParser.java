/*
 * Reads an OPML document, from a stream or by fetching a URL, into an Opml holding the head title
 * and a flat list of feed outlines. parse registers android.sax listeners for body outlines nested
 * up to five levels; the top-level listener fills one shared buffer, while nested levels share a
 * second buffer and a list of children. When a top-level outline ends, its children that have a
 * feed URL are stamped with its title as category and added, then the outline itself if it has a
 * URL, and all buffers are cleared for the next group.
 */
package com.wellaren.mobile.opml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.entity.Opml;
import com.wellaren.mobile.entity.OpmlOutline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OpmlParser {

	static final String OPML = "opml";
	static final String HEAD = "head";
	static final String TITLE = "title";
	static final String BODY = "body";
	static final String OUTLINE = "outline";

	static final String ATTR_TEXT = "text";
	static final String ATTR_TITLE = "title";
	static final String ATTR_TYPE = "type";
	static final String ATTR_XMLURL = "xmlUrl";
	static final String ATTR_URL = "url";
	static final String ATTR_FAVICON = "favicon";

	private ApplicationContext mApplicationContext;

	public OpmlParser(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
	}

	/**
	 * Returns what parse returns, which is null for a null stream, or null if closing throws an
	 * IOException; RuntimeExceptions from parse are not caught here and reach the caller.
	 */
	public Opml getOpml(InputStream stream) {
		try {
			Opml opml = parse(stream);
			if (stream != null)
				stream.close();
			return opml;
		} catch (IOException e) {
			if (e.getMessage() != null) {				
				Log.e("wellaren", "Could not read file " + e.getMessage());
			}
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	/**
	 * Returns null for a null stream, otherwise an Opml whose list is empty when the body holds no
	 * outline with a feed URL. Elements with no registered listener, such as outlines nested
	 * deeper than five levels, are skipped by the SAX root.
	 */
	public Opml parse(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		final Opml opml = new Opml();
		RootElement root = new RootElement(OPML);

		Element head = root.getChild(HEAD);
		Element title = head.getChild(TITLE);
		title.setEndTextElementListener(new EndTextElementListener() {

			public void end(String body) {
				opml.setTitle(body);
			}
		});

		Element body = root.getChild(BODY);
		// Top-level buffer and result list, captured as finals by the listeners; one buffer is
		// reused for every outline, so the list stores what copy() returns rather than the buffer.
		final OpmlOutline opmlOutline = new OpmlOutline();
		final List<OpmlOutline> opmlOutlines = new ArrayList<OpmlOutline>();
		// Shared buffer for outlines at every nested depth, plus the children gathered for the
		// current top-level outline.
		final OpmlOutline innerOpmlOutline = new OpmlOutline();
		final List<OpmlOutline> innerOpmlOutlines = new ArrayList<OpmlOutline>();

		Element outline = body.getChild(OUTLINE);
		outline.setEndElementListener(new EndElementListener() {

			// Example: <outline text="News"><outline title="A" xmlUrl="u"/></outline> gives one
			// entry A with category News; News itself is dropped because it has neither xmlUrl nor
			// url. Children are added before their parent.
			public void end() {

				for (OpmlOutline o : innerOpmlOutlines) {
					if (o.getXMLUrl() != null){
						o.setCategory(opmlOutline.getTitle());
						opmlOutlines.add(o.copy());
					}
				}
				
				if (opmlOutline.getXMLUrl() != null){
					opmlOutlines.add(opmlOutline.copy());
				}
				// Reset so the next top-level outline starts with no children and no fields left
				// over from this one.
				innerOpmlOutlines.clear();
				opmlOutline.clear();
			}
		});

		outline.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// The title attribute wins over text, and xmlUrl over url; a missing value stays
				// null, and a null feed URL later keeps the outline out of the result.
				if (attributes.getValue(ATTR_TITLE) != null) {
					opmlOutline.setTitle(attributes.getValue(ATTR_TITLE));
				} else {
					opmlOutline.setTitle(attributes.getValue(ATTR_TEXT));
				}

				opmlOutline.setType(attributes.getValue(ATTR_TYPE));
				
				if (attributes.getValue(ATTR_XMLURL) != null) {
					opmlOutline.setXMLUrl(attributes.getValue(ATTR_XMLURL));
				} else {
					opmlOutline.setXMLUrl(attributes.getValue(ATTR_URL));
				}
				
				opmlOutline.setFavIcon(attributes.getValue(ATTR_FAVICON));

			}
		});

		// Depths two to five all use the same start and end logic: each end appends a copy of the
		// shared buffer to the children list and clears it, so leaf feeds up to depth five are
		// flattened under their top-level outline's title.
		Element inneroutline = outline.getChild(OUTLINE);
		inneroutline.setEndElementListener(new EndElementListener() {

			public void end() {
				innerOpmlOutlines.add(innerOpmlOutline.copy());
				innerOpmlOutline.clear();
			}
		});

		inneroutline.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				
				if (attributes.getValue(ATTR_TITLE) != null) {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TITLE));
				} else {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TEXT));
				}
				
				innerOpmlOutline.setType(attributes.getValue(ATTR_TYPE));
				
				if (attributes.getValue(ATTR_XMLURL) != null) {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_XMLURL));
				} else {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_URL));
				}
				
				innerOpmlOutline.setFavIcon(attributes.getValue(ATTR_FAVICON));
			}
		});

		Element inner2outline = inneroutline.getChild(OUTLINE);
		inner2outline.setEndElementListener(new EndElementListener() {

			public void end() {
				innerOpmlOutlines.add(innerOpmlOutline.copy());
				innerOpmlOutline.clear();
			}
		});

		inner2outline.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				if (attributes.getValue(ATTR_TITLE) != null) {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TITLE));
				} else {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TEXT));
				}
				
				innerOpmlOutline.setType(attributes.getValue(ATTR_TYPE));
				
				if (attributes.getValue(ATTR_XMLURL) != null) {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_XMLURL));
				} else {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_URL));
				}
				
				innerOpmlOutline.setFavIcon(attributes.getValue(ATTR_FAVICON));
			}
		});
		
		Element inner3outline = inner2outline.getChild(OUTLINE);
		inner3outline.setEndElementListener(new EndElementListener() {

			public void end() {
				innerOpmlOutlines.add(innerOpmlOutline.copy());
				innerOpmlOutline.clear();
			}
		});

		inner3outline.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				if (attributes.getValue(ATTR_TITLE) != null) {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TITLE));
				} else {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TEXT));
				}
				
				innerOpmlOutline.setType(attributes.getValue(ATTR_TYPE));
				
				if (attributes.getValue(ATTR_XMLURL) != null) {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_XMLURL));
				} else {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_URL));
				}
				
				innerOpmlOutline.setFavIcon(attributes.getValue(ATTR_FAVICON));
			}
		});
		
		Element inner4outline = inner3outline.getChild(OUTLINE);
		inner4outline.setEndElementListener(new EndElementListener() {

			public void end() {
				innerOpmlOutlines.add(innerOpmlOutline.copy());
				innerOpmlOutline.clear();
			}
		});

		inner4outline.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				if (attributes.getValue(ATTR_TITLE) != null) {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TITLE));
				} else {
					innerOpmlOutline.setTitle(attributes.getValue(ATTR_TEXT));
				}
				
				innerOpmlOutline.setType(attributes.getValue(ATTR_TYPE));
				
				if (attributes.getValue(ATTR_XMLURL) != null) {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_XMLURL));
				} else {
					innerOpmlOutline.setXMLUrl(attributes.getValue(ATTR_URL));
				}
				
				innerOpmlOutline.setFavIcon(attributes.getValue(ATTR_FAVICON));
			}
		});

		// The stream is decoded as UTF-8, I/O and SAX errors are rethrown unchecked, and the
		// stream is closed here whether or not parsing succeeds.
		try {
			Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}
		opml.setOpmlOutlines(opmlOutlines);
		return opml;
	}

	/**
	 * Fetches the URL through the application's NetworkManager and parses the response stream; a
	 * null response stream gives null.
	 */
	public Opml parse(String opmlUrl) {
		HttpExecuteRequest request = new HttpExecuteRequest();
		request.setLink(opmlUrl);
		HttpExecuteResponse response = mApplicationContext.NetworkManager.HttpExecute(request);
		return parse(response.InputStream);
	}
}
