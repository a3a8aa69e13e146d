/*
 * Holds a value string and a displayed flag, with no behaviour of its own.
 */
package com.wellaren.mobile.image;

public class ImageViewTag {
	public String Value;
	public boolean IsDisplayed;
}
