/*
 * Pulls image URLs out of HTML text, builds a site's favicon address, and tests extensions and
 * MIME types for png, gif, jpeg and icon images.
 */
package com.wellaren.mobile.helper;

import com.wellaren.mobile.manager.NetworkManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageHelper {

	public static ArrayList<String> findImageLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();
		try {
			// Group 1 captures the src value between single or double quotes; matching is
			// case-sensitive, so an uppercase IMG tag is skipped.
			String regex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";

			Pattern patImg = Pattern.compile(regex);
			Matcher matcher = patImg.matcher(text);
			while (matcher.find()) {
				if (matcher.groupCount() >= 1) {

					links.add(matcher.group(1));
				}

			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		return links;
	}
	
	public static String getFavIconUrl(String mainUrl) {
		if (mainUrl != null) {
			String domain = NetworkManager.getDomainFromHost(mainUrl);
			// The favicon is taken from the domain root over plain http.
			return "http://" + domain
					+ "/favicon.ico";
		}
		return null;
	}
	
	public static boolean isCompactImageFileExtention(String ex) {
		return (ex.equals("png")
				|| ex.equals("gif") || ex.equals("jpg") || ex
					.equals("jpeg") );
	}
	
	public static boolean isCompactImageMIMEType(String type) {
		// Substring tests let a type with parameters, such as a charset suffix, still match.
		return type.contains("image/png")
				|| type.contains("image/gif")
				|| type.contains("image/jpeg")
				|| type.contains("image/jpg")
				|| type.contains("image/x-icon");
	}

}
