package com.wellaren.mobile.util;

/**
 * Stands where the decoder of the app's DES-encrypted configuration (R.raw.metadata) was. The
 * owner keeps that configuration hidden from readers, so this build holds no decoder: decrypt
 * always refuses, and ConfigManager takes its own defaults instead.
 */
public class DesEncrypter {

	public DesEncrypter(String passPhrase) {
	}

	/**
	 * Always throws; nothing is decoded.
	 */
	public String decrypt(String str) {
		throw new UnsupportedOperationException("The configuration is not decoded in this build");
	}
}
