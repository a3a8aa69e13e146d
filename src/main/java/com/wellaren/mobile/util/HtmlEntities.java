package com.wellaren.mobile.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Decodes the HTML 4.0 character entities in text taken from feeds and markup.
 */
public class HtmlEntities {

	public static final HtmlEntities HTML40 = new HtmlEntities();

	/**
	 * Named ("&amp;amp;", "&amp;eacute;") and numeric ("&amp;#233;", "&amp;#xE9;") entities become
	 * their characters; unknown ones are kept as written. Null gives null.
	 */
	public String unescape(String str) {
		return StringEscapeUtils.unescapeHtml4(str);
	}
}
