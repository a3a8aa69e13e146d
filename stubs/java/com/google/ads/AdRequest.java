/*
 * Stand-in for the ad SDK's AdRequest (com.google.ads), which no registry serves. A request carries
 * nothing here.
 */
package com.google.ads;

public class AdRequest {
	public AdRequest() {
	}
}
