package com.wellaren.mobile.helper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex, used for change detection and as cache file names.
 */
public class SecurityHelper {

	/**
	 * 32 hex digits; equal bytes always give the same text.
	 */
	public static String MD5(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xF drops the sign extension of the byte. Byte 0xA3 (-93) gives 'a'
				// then '3'; forDigit yields lowercase.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The cache file name for a link: the MD5 of its UTF-8 text, so it is safe in any folder.
	 * Callers normalise the link first where they need to. A null link gives null.
	 */
	public static String MD5ImageLink(String imageLink) {
		if (imageLink == null) {
			return null;
		}
		try {
			// UTF-8 is always present on Java, so the catch below is not expected to run.
			return MD5(imageLink.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
