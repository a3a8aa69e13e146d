/*
 * Turns image links found in HTML into drawables, reading only the on-disk caches and never
 * downloading. A link is normalised and hashed, looked up first in the fitted-image store and then
 * in the full-image store, and scaled to the width fixed at construction. Every failure returns a
 * zero-sized pixel drawable instead.
 */
package com.wellaren.mobile.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.helper.SecurityHelper;
import com.wellaren.mobile.helper.UnitHelper;
import com.wellaren.mobile.util.HtmlEntities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class FeedImageGetter implements Html.ImageGetter {
	private ApplicationContext mApplicationContext;
	private int mScreenWidth;
	private int mMinDim;
	private boolean mIsSmartResize;

	public FeedImageGetter(ApplicationContext applicationContext, int screenWidth, int minDim,
			boolean isSmartResize) {
		mApplicationContext = applicationContext;
		int imageMarginPixel = (int)UnitHelper.DIP2Pixel(mApplicationContext, 24);
		// The usable width is the screen width minus a 24 dip margin converted to pixels.
		mScreenWidth = screenWidth - imageMarginPixel;
		mMinDim = minDim;
		mIsSmartResize = isSmartResize;
	}

	@Override
	public Drawable getDrawable(String url) {

		InputStream is = null;
		try {
			if (url == null) {
				return getPixel();
			}

			// Protocol-relative links such as //host/a.png get an http: prefix. Any other link
			// that is not http(s) yields the pixel.
			if (!(url.startsWith("http://") || url.startsWith("https://"))) {
				if (url.startsWith("//")) {
					url = "http:" + url;
				} else {
					return getPixel();
				}
			}

			// The key is hashed after HTML entity unescaping and two rounds of URL decoding.
			String urlMD5 = SecurityHelper.MD5ImageLink(URLDecoder.decode(URLDecoder.decode(HtmlEntities.HTML40.unescape(url))));			

			Bitmap bitmap = null;

			if (mApplicationContext.FileManagerImageFit.IsFileExist(urlMD5)) {
				bitmap = mApplicationContext.FileManagerImageFit.getImageBitmap(urlMD5);
			}
			// No image fit
			else if (mApplicationContext.FileManagerImage.IsFileExist(urlMD5)) {
				bitmap = mApplicationContext.FileManagerImage.getImageBitmap(urlMD5);
			} else {
				LoggingHelper.logWarning("Image Cache Not Found: " + url);
			}

			if (bitmap == null) {
				return getPixel();
			}

			Drawable drawable = new BitmapDrawable(bitmap);

			if ((drawable.getIntrinsicWidth() < mMinDim)
					|| (drawable.getIntrinsicHeight() < mMinDim)) {
				return getPixel();
			}

			// Without smart resize, images are drawn at twice their size. For example, with
			// mScreenWidth 1000 a 400-wide image gives 2.5, capped to 2.0 (800 wide), and a
			// 1600-wide image gives 0.625 (1000 wide).
			double scale = 2.0d;
			if (mIsSmartResize) {
				scale = (double) mScreenWidth
						/ drawable.getIntrinsicWidth();
				if (scale > 2.0d)
					scale = 2.0d;
			}
			
			drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * scale),
					(int) (drawable.getIntrinsicHeight() * scale));

			return drawable;
		} catch (Exception e) {
			try {
				return getPixel();
			} catch (Exception e1) {
				return null;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private Drawable getPixel() {
		Drawable d = mApplicationContext.getResources().getDrawable(
				R.drawable.pixel);
		// Zero bounds make the placeholder take no space in the text.
		d.setBounds(0, 0, 0, 0);
		return d;
	}

}
