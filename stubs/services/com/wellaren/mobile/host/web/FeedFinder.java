/*
 * Host piece, not app code. Stands in for the reader feed finder that Manage Sources' search calls
 * (ManageSourceSearchActivity):
 * http://www.google.com/reader/api/0/feed-finder?q=<keyword>&output=json&num=<n>&start=<offset>.
 * It searches the feeds it is given: each one is fetched, and those whose title or description holds
 * the keyword (in any case) are answered, num of them from start, in the shape the app reads:
 * {"query":..., "items":[{"title":..., "feed":[{"href":<feed url>}], "content":{"content":<description>}}]}.
 */
package com.wellaren.mobile.host.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedFinder implements HttpHandler {
	private final List<String> mFeedUrls = new CopyOnWriteArrayList<String>();

	/** The feeds the finder searches, replacing those given before. */
	public void setFeeds(String... feedUrls) {
		mFeedUrls.clear();
		mFeedUrls.addAll(Arrays.asList(feedUrls));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = WebServices.query(exchange);
		String keyword = query.containsKey("q") ? query.get("q").trim() : "";
		int num = number(query.get("num"), 10);
		int start = number(query.get("start"), 0);
		String lower = keyword.toLowerCase(Locale.ROOT);
		try {
			JSONArray items = new JSONArray();
			int found = 0;
			for (String feedUrl : mFeedUrls) {
				if (items.length() >= num) {
					break;
				}
				String[] feed = titleAndDescription(feedUrl);
				if (feed == null || lower.length() == 0
						|| !(feed[0] + "\n" + feed[1]).toLowerCase(Locale.ROOT).contains(lower) || found++ < start) {
					continue;
				}
				items.put(new JSONObject().put("title", feed[0])
						.put("feed", new JSONArray().put(new JSONObject().put("href", feedUrl)))
						.put("content", new JSONObject().put("content", feed[1])));
			}
			WebServices.send(exchange, 200, "application/json; charset=UTF-8",
					new JSONObject().put("query", keyword).put("items", items).toString());
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	/** The title and description of a feed (RSS, RDF or Atom), or null when it can't be had. */
	private static String[] titleAndDescription(String feedUrl) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(WebServices.fetch(feedUrl).Body)).getDocumentElement();
			NodeList channels = root.getElementsByTagNameNS("*", "channel");
			Element channel = channels.getLength() > 0 ? (Element) channels.item(0) : root;
			String title = child(channel, "title");
			String description = child(channel, "description");
			if (description.length() == 0) {
				description = child(channel, "subtitle");
			}
			return new String[] { title, description };
		} catch (Exception e) {
			return null;
		}
	}

	private static String child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
				return node.getTextContent().trim();
			}
		}
		return "";
	}

	private static int number(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
