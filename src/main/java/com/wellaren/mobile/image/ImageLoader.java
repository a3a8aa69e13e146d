/*
 * Loads images into ImageViews on one background thread. DisplayImage records which hashed link
 * each view should show, drops that view's pending requests and pushes a new request on a stack,
 * so the latest request is served first. The worker pops requests and drops any whose view has
 * since been bound to another link. It reads the bitmap from the thumbnail or full-image cache, or
 * downloads and caches it, and posts the result through a Handler. The synchronized view-to-link
 * map is the shared state that stops a late result from replacing a newer one.
 */
package com.wellaren.mobile.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.helper.ImageHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.helper.SecurityHelper;
import com.wellaren.mobile.helper.UnitHelper;
import com.wellaren.mobile.manager.FileManager;
import com.wellaren.mobile.manager.NetworkManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public class ImageLoader {
	private ApplicationContext mApplicationContext;
	private Handler mHandler;
	private int mMinDim;

	/**
	 * Weak keys let views held nowhere else drop out, and the synchronized wrapper is there
	 * because both the caller's thread and the worker use the map.
	 */
	private Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	ImageLoaderQueue mImageLoaderQueue = new ImageLoaderQueue();
	/**
	 * The worker is started lazily by the first queueImage. Once stopThread ends it, it cannot be
	 * started again, because a Thread starts only once.
	 */
	ImageLoaderThread mImageLoaderThread = new ImageLoaderThread();

	public ImageLoader(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
		mImageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		// The Handler binds to the looper of the thread running this constructor, so
		// BitmapDisplayer runs on that thread.
		mHandler = new Handler();
		mMinDim = mApplicationContext.SettingManager.getDisplaySkipImageDimension();
	}

	public void clearImageViews() {
		if (mImageViews != null) {
			mImageViews.clear();
		}
	}
	
	public void DisplayImage(String imageLink, ImageView imageView) {
		DisplayImage(imageLink, imageView, null);
	}

	public void DisplayImage(String imageLink, ImageView imageView,
			Integer defaultImageResourceId) {
		String imageLinkMD5 = SecurityHelper.MD5ImageLink(imageLink);
		// Removing the view's older requests means a reused view only fetches its newest link.
		mImageLoaderQueue.clean(imageView);
		// Release the bitmap currently shown
		try {
			// The cast expects a BitmapDrawable. Any other drawable throws here, which is only
			// logged. Recycling releases the old bitmap before the view is cleared.
			if (imageView.getDrawable() != null) {
				if (((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
					((BitmapDrawable) imageView.getDrawable()).getBitmap()
							.recycle();
				}
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}

		imageView.setImageBitmap(null);
		// The link is recorded before queueing so that the worker's check treats it as the wanted
		// link.
		mImageViews.put(imageView, imageLinkMD5);
		queueImage(imageLink, imageView, defaultImageResourceId);
	}

	public void stopThread() {
		mImageLoaderThread.interrupt();
	}

	private Bitmap getBitmap(ImageLoaderItem imageLoaderItem) {
		Bitmap bitmap = null;

		try {
			
			String imageLinkMD5 = imageLoaderItem.mImageLinkMD5;
			
			// Lookup order is thumbnail first, then full image. A download is tried only when
			// neither is cached and the setting does not require an SD card that is missing; in
			// that no-card case the result is null.
			if (mApplicationContext.FileManagerThumbnail.IsFileExist(imageLinkMD5)) {
				bitmap = mApplicationContext.FileManagerThumbnail.getImageBitmap(imageLinkMD5);
			}
			// No Process Thumbnail
			else if (mApplicationContext.FileManagerImage.IsFileExist(imageLinkMD5)) {
				bitmap = mApplicationContext.FileManagerImage.getImageBitmap(imageLinkMD5);
			} else if (mApplicationContext.SettingManager.getMessageSdCardForStorage() 
					&& !mApplicationContext.IsSdCardMounted()){
				// no sd card
			} else {

				// Download News Image And Thumbnail
				HttpExecuteResponse httpExecuteResponse = null;
				try {
					HttpExecuteRequest httpRequest = new HttpExecuteRequest();
					httpRequest.setLink(imageLoaderItem.mImageLink);
					httpExecuteResponse = mApplicationContext.NetworkManager
							.HttpExecute(httpRequest);

					// The download is cached only when the response is valid, has an accepted
					// image MIME type and a length of -1 or 0 to 1048576 bytes (1 MiB). Otherwise
					// the default resource, if one was given, is decoded and nothing is stored.
					if (mApplicationContext.NetworkManager
							.IsValidHttpResponse(httpExecuteResponse)
							&& ImageHelper
									.isCompactImageMIMEType(httpExecuteResponse.ContentType)
							&& (httpExecuteResponse.ContentLength >= -1)
							&& (httpExecuteResponse.ContentLength <= 1048576)
							&& mApplicationContext.FileManagerImage.putFile(
									httpExecuteResponse.InputStream,
									imageLinkMD5)) {
						
						// The connection is shut down before the slower fit and thumbnail work,
						// and the finally block calls shutdown again.
						NetworkManager.shutdown(httpExecuteResponse);
						
						// The fit must run first because processThumbnail prefers the fitted image
						// as its source.
						processImageFit(imageLinkMD5);
						processThumbnail(imageLinkMD5);

						if (mApplicationContext.FileManagerThumbnail
								.IsFileExist(imageLinkMD5)) {
							bitmap = mApplicationContext.FileManagerThumbnail
									.getImageBitmap(imageLinkMD5);
						} else {
							bitmap = mApplicationContext.FileManagerImage
									.getImageBitmap(imageLinkMD5);
						}
					} else {
						if (imageLoaderItem.mDefaultImageResourceId != null) {
							bitmap = BitmapFactory.decodeResource(
									mApplicationContext.getResources(),
									imageLoaderItem.mDefaultImageResourceId);
						}
					}
				} catch (Exception e) {
					LoggingHelper.logError(e);
				} finally {
					NetworkManager.shutdown(httpExecuteResponse);
				}
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
			bitmap = null;
		}

		return bitmap;
	}

	public void processImageFit(String urlMD5) {
		// image fit (minus margin left + right)
		int minDim = Math.min(
				mApplicationContext.ScreenWidthPixels,
				mApplicationContext.ScreenHeightPixels);

		int imageMarginPixel = (int) UnitHelper.DIP2Pixel(mApplicationContext, 24);
		// The target is the shorter screen side minus the margin. For example, on a 1080x1920
		// screen with a 72 px margin the target is 1008.
		minDim = minDim - imageMarginPixel;

		mApplicationContext.FileManagerImageFit.processImageFit(
				mApplicationContext.FileManagerImage, urlMD5, minDim, 0);
	}

	public void processThumbnail(String urlMD5) {
		// Thumbnail
		int minDim = (int) mApplicationContext.getResources().getDimension(
				R.dimen.thumbnail_size);
		// The thumbnail is made from the fitted image when one exists, and from the full image
		// otherwise.
		if (mApplicationContext.FileManagerImageFit.IsFileExist(urlMD5)) {
			mApplicationContext.FileManagerThumbnail.processThumbnail(
					mApplicationContext.FileManagerImageFit, urlMD5,
					minDim, 0);
		} else {
			mApplicationContext.FileManagerThumbnail.processThumbnail(
					mApplicationContext.FileManagerImage, urlMD5,
					minDim, 0);
		}
	}

	private void queueImage(String imageLink, ImageView imageView,
			Integer defaultImageResourceId) {
		ImageLoaderItem p = new ImageLoaderItem(imageLink, imageView,
				defaultImageResourceId);

		// Push and notify happen under the stack's monitor, the same one the worker waits on, so a
		// waiting worker wakes for each new item.
		synchronized (mImageLoaderQueue.mImageLoaderItems) {
			mImageLoaderQueue.mImageLoaderItems.push(p);
			mImageLoaderQueue.mImageLoaderItems.notifyAll();
		}

		// start thread if it's not started yet
		if (mImageLoaderThread.getState() == Thread.State.NEW) {
			mImageLoaderThread.start();
		}
	}

	private class ImageLoaderItem {
		public String mImageLinkMD5;
		public String mImageLink;
		public ImageView mImageView;
		public Integer mDefaultImageResourceId;

		public ImageLoaderItem(String imageLink, ImageView imageView,
				Integer defaultImageResourceId) {
			mImageLinkMD5 = SecurityHelper.MD5ImageLink(imageLink);
			mImageLink = imageLink;
			mImageView = imageView;
			mDefaultImageResourceId = defaultImageResourceId;
		}
	}

	class ImageLoaderQueue {
		/**
		 * The stack gives last-in, first-out order, so the most recently bound views are served
		 * first.
		 */
		private Stack<ImageLoaderItem> mImageLoaderItems = new Stack<ImageLoaderItem>();

		public void clean(ImageView image) {
			try {
				Iterator<ImageLoaderItem> iter = mImageLoaderItems.iterator();
				while (iter.hasNext()) {
					// Comparison is by identity, so only that exact view instance's requests are
					// removed. Any exception is logged and the remaining items stay queued.
					if (iter.next().mImageView == image) {
						iter.remove();
					}
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	}

	class ImageLoaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// thread waits until there are images in the
					// queue to be retrieved; the check is made under the lock that queueImage
					// notifies with, so no request can slip in between the check and the wait
					synchronized (mImageLoaderQueue.mImageLoaderItems) {
						if (mImageLoaderQueue.mImageLoaderItems.size() == 0) {
							mImageLoaderQueue.mImageLoaderItems.wait();
						}
					}

					// When we have images to be loaded
					if (mImageLoaderQueue.mImageLoaderItems.size() != 0) {
						ImageLoaderItem imageLoaderItem;

						synchronized (mImageLoaderQueue.mImageLoaderItems) {
							// clean() on the UI thread may have emptied the stack since the check.
							if (mImageLoaderQueue.mImageLoaderItems.size() == 0)
								continue;
							imageLoaderItem = mImageLoaderQueue.mImageLoaderItems
									.pop();
						}

						String tagImageLinkMD5 = mImageViews
								.get(imageLoaderItem.mImageView);
						// Skips requests whose view has been bound to another link, or already
						// displayed, since the request was queued.
						if (tagImageLinkMD5 != null
								&& tagImageLinkMD5
										.equals(imageLoaderItem.mImageLinkMD5)) {

							Bitmap bmp = getBitmap(imageLoaderItem);

							// The link is checked again after the possibly long load, because the
							// view may have been rebound in the meantime.
							tagImageLinkMD5 = mImageViews
									.get(imageLoaderItem.mImageView);
							if (tagImageLinkMD5 != null
									&& tagImageLinkMD5
											.equals(imageLoaderItem.mImageLinkMD5)
									&& bmp != null) {

								// Skip images below the minimum dimension
								if ((bmp.getWidth() >= mMinDim)
										&& (bmp.getHeight() >= mMinDim)) {
									mHandler.post(new BitmapDisplayer(bmp,
											imageLoaderItem.mImageView,
											imageLoaderItem.mImageLinkMD5));
								}
							}

						}
					}

					// The interrupt flag is checked once per loop. An interrupt during wait ends
					// the loop through InterruptedException instead.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}
		}
	}

	/**
	 * Runs on the Handler's thread and shows a loaded bitmap only if the view still wants the same
	 * hashed link.
	 */
	class BitmapDisplayer implements Runnable {
		private String mImageLinkMD5;
		private Bitmap mBitmap;
		private ImageView mImageView;

		public BitmapDisplayer(Bitmap bitmap, ImageView imageView,
				String imageLinkMD5) {
			mBitmap = bitmap;
			mImageView = imageView;
			mImageLinkMD5 = imageLinkMD5;
		}

		public void run() {
			try {
				// Remove old handle imageview to improve performance
				String tagImageLinkMD5 = mImageViews.get(mImageView);
				// Removing the entry marks the view's pending request as finished.
				mImageViews.remove(mImageView);

				if (tagImageLinkMD5 == null
						|| !tagImageLinkMD5.equals(this.mImageLinkMD5)) {
					return;
				}

				// Clear old bitmap
				if (mImageView.getDrawable() != null) {
					if (((BitmapDrawable) mImageView.getDrawable())
							.getBitmap() != null) {
						((BitmapDrawable) mImageView.getDrawable())
								.getBitmap().recycle();
					}
				}

				// If the bitmap was recycled in the meantime, the view is cleared instead of
				// showing it.
				if (mBitmap != null && !mBitmap.isRecycled()) {
					this.mImageView.setImageBitmap(mBitmap);
				} else {
					this.mImageView.setImageBitmap(null);
				}

			} catch (Exception e) {
				mImageView.setImageBitmap(null);
				LoggingHelper.logError(e);
			} catch (OutOfMemoryError error) {
				// Out of memory goes to the application context's handler and is logged. The view
				// keeps whatever it already showed.
				mApplicationContext.handleOutOfMemory();
				LoggingHelper.logError(error);

			}
		}
	}
}
