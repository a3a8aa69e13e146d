/*
 * Stores the application context given at construction for use by its methods.
 */
package com.wellaren.mobile.manager;

import com.wellaren.mobile.context.ApplicationContext;

public class ImageManager {
	private ApplicationContext mApplicationContext;

	public ImageManager(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
	}

	public void processImage() {
	}
}
