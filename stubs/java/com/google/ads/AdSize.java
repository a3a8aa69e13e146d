/*
 * Stand-in for the ad SDK's AdSize (com.google.ads), which no registry serves. It carries only the
 * two banner sizes that the app asks for.
 */
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
