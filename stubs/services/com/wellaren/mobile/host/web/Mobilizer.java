/*
 * Host piece, not app code. Stands in for the two article mobilizers that the app calls by fixed URL,
 * http://www.instapaper.com/m?u=<page> and http://www.google.com/gwt/x?u=<page> (the pending-article
 * download of an update, the reader's mobilize buttons, TranslateActivity). It fetches page u and
 * answers its readable text as simple HTML: the page title as a heading, then its paragraphs, with
 * scripts, styles, navigation and all other markup dropped. A page that can't be fetched gets 502.
 */
package com.wellaren.mobile.host.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mobilizer implements HttpHandler {
	private static final Pattern META_CHARSET = Pattern.compile("(?i)<meta[^>]+charset=[\"']?([\\w-]+)");
	private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
	private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String link = WebServices.query(exchange).get("u");
		WebServices.Page page;
		try {
			page = WebServices.fetch(link);
		} catch (Exception e) {
			WebServices.send(exchange, 502, "text/plain", "Could not fetch " + link);
			return;
		}
		String html = new String(page.Body, StandardCharsets.ISO_8859_1);
		Matcher meta = META_CHARSET.matcher(html);
		String charset = page.Charset != null ? page.Charset : meta.find() ? meta.group(1) : "UTF-8";
		html = new String(page.Body, Charset.isSupported(charset) ? Charset.forName(charset) : StandardCharsets.UTF_8);
		WebServices.send(exchange, 200, "text/html; charset=UTF-8", readable(html));
	}

	/** The readable text of a page as simple HTML. */
	static String readable(String html) {
		Matcher title = TITLE.matcher(html);
		String heading = title.find() ? text(title.group(1)) : "";
		Matcher body = BODY.matcher(html);
		String content = body.find() ? body.group(1) : html;
		content = content.replaceAll("(?is)<!--.*?-->", " ")
				.replaceAll("(?is)<(script|style|noscript|nav|header|footer|aside|form|head)\\b.*?</\\1\\s*>", " ")
				.replaceAll("(?i)</?(p|br|div|h[1-6]|li|ul|ol|tr|table|blockquote|pre|section|article)\\b[^>]*>", "\n\n");
		StringBuilder out = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(heading)
				.append("</title></head><body>");
		if (heading.length() > 0) {
			out.append("<h1>").append(heading).append("</h1>");
		}
		for (String paragraph : content.split("\n\\s*\n")) {
			String text = text(paragraph);
			if (text.length() > 0 && !text.equals(heading)) {
				out.append("<p>").append(text).append("</p>");
			}
		}
		return out.append("</body></html>").toString();
	}

	/** Markup dropped and white space folded; entities stay as they are, being HTML still. */
	private static String text(String html) {
		return html.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}
}
