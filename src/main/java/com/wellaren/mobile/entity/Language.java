/*
 * Pairs two public strings, Value and Entry, with no behaviour.
 */
package com.wellaren.mobile.entity;

public class Language {
	public String Value;
	public String Entry;
}
