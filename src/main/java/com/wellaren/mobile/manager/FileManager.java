/*
 * Manages a folder of cached files under either external storage or the app's cache directory, and
 * turns them into streams, bitmaps and drawables. Callers pick the base with setCacheType and the
 * subfolder with setFolderName before other calls, since every path is mRootPath + mFolderName and
 * mRootPath is empty until then. Files arrive by HTTP download, by copying an InputStream, by
 * channel copy, or by re-encoding an image from another FileManager into a downscaled or
 * square-cropped JPEG. The minimum dimension read from settings at construction gates most image
 * reads and writes, so images with a side below it are skipped. ClearHistory records how many
 * files and bytes it removed for the getLastClear getters.
 */
package com.wellaren.mobile.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.LoggingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class FileManager {
	private ApplicationContext mApplicationContext;
	private String mSDCardCacheRootPath;
	private String mLocalCacheRootPath;
	/**
	 * Empty until setCacheType runs, so the cache type has to be set before any file call.
	 */
	private String mRootPath = "";
	/**
	 * Appended directly to mRootPath, which ends with a slash once setCacheType has run, so the
	 * folder name needs no leading separator.
	 */
	private String mFolderName = "";
	/**
	 * These two counters hold the totals of the last ClearHistory pass and are reset to zero at
	 * its start.
	 */
	private long mLastClearFileCount;
	private long mLastClearByteCount;
	/**
	 * Smallest width and height an image may have to be loaded or processed; read once from
	 * settings in the constructor.
	 */
	private int mMinDim;
	/**
	 * Null until setCacheType is called.
	 */
	private CacheType mCacheType;

	public enum CacheType {
		LocalCache, SDCardCache
	}

	/**
	 * Builds both candidate roots up front, each ending in a slash; neither directory is created
	 * here, and neither is selected until setCacheType.
	 */
	public FileManager(ApplicationContext applicationContext,
			String applicationFolder) {
		mApplicationContext = applicationContext;
		mSDCardCacheRootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ applicationFolder
				+ "/cache/";
		mLocalCacheRootPath = mApplicationContext.getCacheDir()
				.getAbsolutePath() + "/";
		mMinDim = mApplicationContext.SettingManager
				.getDisplaySkipImageDimension();
	}

	/**
	 * Deletes every regular file in the current folder whose name is not a key of filesinuse; the
	 * map's values are ignored and subfolders are left alone. Counts and bytes are added before
	 * delete, so they reflect the files chosen for removal. A missing folder leaves both counters
	 * at zero.
	 */
	public void ClearHistory(HashMap<String, String> filesinuse) {
		mLastClearFileCount = 0;
		mLastClearByteCount = 0;
		File directory = new File(mRootPath + mFolderName);
		if (!(directory.exists() && directory.isDirectory()))
			return;
		File[] listOfFiles = directory.listFiles();
		for (int i = 0; i < listOfFiles.length; i++) {
			File file = listOfFiles[i];
			if (file.isFile()) {
				if (!filesinuse.containsKey(file.getName())) {
					mLastClearFileCount++;
					mLastClearByteCount += file.length();
					file.delete();
				}
			}
		}
	}

	/**
	 * Returns true when the name refers to an existing regular file, whatever delete itself
	 * returns; a null name or a missing file gives false.
	 */
	public boolean deleteFile(String fileName) {
		boolean filedeleted = false;
		if (fileName != null) {
			File file = new File(mRootPath + mFolderName, fileName);
			if (file.isFile()) {
				file.delete();
				filedeleted = true;
			}
		}
		return filedeleted;
	}

	/**
	 * Fetches the URL through the application's NetworkManager and streams the body into the named
	 * file in the current folder, replacing any existing file. Returns false on null arguments, an
	 * invalid response or an IOException; in the last case a partly written file is removed. The
	 * finally block closes both streams and hands the response to NetworkManager.shutdown on every
	 * path, including the early returns.
	 */
	public boolean DownloadFromUrltoFile(String imageURL, String fileName) {
		InputStream input = null;
		FileOutputStream output = null;
		File destdir = null;
		File file = null;
		HttpExecuteResponse httpResponse = null;
		try {
			if (imageURL == null)
				return false;
			if (fileName == null)
				return false;

			// Parsing first rejects a malformed address with an IOException before any folder is
			// created or request sent.
			URL url = new URL(imageURL);
			destdir = new File(mRootPath + mFolderName);
			destdir.mkdirs();
			file = new File(mRootPath + mFolderName, fileName);
			// Open a connection to that URL.
			HttpExecuteRequest httpRequest = new HttpExecuteRequest();
			httpRequest.setLink(url.toString());
			httpResponse = mApplicationContext.NetworkManager
					.HttpExecute(httpRequest);
			if (mApplicationContext.NetworkManager
					.IsValidHttpResponse(httpResponse) == false)
				return false;

			// get streams
			input = httpResponse.InputStream;
			output = new FileOutputStream(file);
			int read;
			byte[] data = new byte[8192];
			// Copies in 8 KB chunks until read reports end of stream.
			while ((read = input.read(data)) > 0) {
				output.write(data, 0, read);
			}
			return true;
		} catch (IOException e) {
			// drop the partially written file
			try {
				if (file.isFile())
					file.delete();
			} catch (Exception e2) {
			}
			return false;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e2) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e2) {
				}
			}

			NetworkManager.shutdown(httpResponse);
		}
	}

	public CacheType getCacheType() {
		return mCacheType;
	}

	/**
	 * Resolves against the current root and folder without checking that the file exists; null in
	 * gives null out.
	 */
	public String getFilePath(String fileName) {
		if (fileName == null) {
			return null;
		}
		File file = new File(mRootPath + mFolderName, fileName);
		return file.getAbsolutePath();
	}

	/**
	 * 0 for a null name, a missing file or a directory.
	 */
	public long getFileSize(String filename) {
		long filesize = 0;
		if (filename != null) {
			File file = new File(mRootPath + mFolderName, filename);
			if (file.isFile()) {
				filesize = file.length();
			}
		}
		return filesize;
	}

	/**
	 * A file-scheme Uri for the path in the current folder; the file need not exist.
	 */
	public Uri getFileUri(String fileName) {
		File file = new File(mRootPath + mFolderName, fileName);
		return Uri.fromFile(file);
	}

	/**
	 * Decodes the file at full resolution in RGB_565 with density scaling off, but only when a
	 * bounds-only pass shows both sides positive and at least mMinDim. Any other case gives null,
	 * as do a missing file, an exception or an OutOfMemoryError; the last also notifies the
	 * application context and is logged.
	 */
	public Bitmap getImageBitmap(String fileName) {
		Bitmap bitmap = null;
		try {
			File file = new File(mRootPath + mFolderName, fileName);
			if (file.isFile()) {

				// First decode with inJustDecodeBounds=true to check
				// dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				// With inJustDecodeBounds set this fills only outWidth and outHeight, which stay
				// non-positive if the file cannot be decoded.
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if (mMinDim >= 0 && options.outHeight > 0
						&& options.outWidth > 0
						&& options.outHeight >= mMinDim
						&& options.outWidth >= mMinDim) {
					// Reuses the same options, so only the bounds flag has to be cleared for the
					// real decode.
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
							options);
				}
			}
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			mApplicationContext.handleOutOfMemory();
			LoggingHelper.logError(e);
			return null;
		}
		return bitmap;
	}

	/**
	 * type is a TypedValue unit such as COMPLEX_UNIT_DIP. Width and height are converted to
	 * pixels, truncated, and passed to loadResizedBitmap with exact scaling, so a larger file is
	 * stretched to exactly that size. For example 100x50 dp at density 2 asks for 200x100 pixels.
	 */
	public Bitmap getImageBitmap(String fileName, int width, int height,
			int type) {
		Bitmap bitmap = null;
		try {
			File file = new File(mRootPath + mFolderName, fileName);
			if (file.isFile()) {
				Resources r = mApplicationContext.getResources();
				int pxWidth = (int) TypedValue.applyDimension(type, width,
						r.getDisplayMetrics());
				int pxHeight = (int) TypedValue.applyDimension(type, height,
						r.getDisplayMetrics());
				bitmap = loadResizedBitmap(file.getAbsolutePath(), pxWidth,
						pxHeight, true);
			}
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			mApplicationContext.handleOutOfMemory();
			LoggingHelper.logError(e);
			return null;
		}
		return bitmap;
	}

	/**
	 * Bounds are set to the intrinsic size so the drawable can be drawn without the caller sizing
	 * it. Returns null for a missing file or on failure.
	 */
	public Drawable getImageDrawable(String fileName) {
		try {
			File file = new File(mRootPath + mFolderName, fileName);
			if (file.isFile()) {
				Drawable image = Drawable.createFromPath(file.getAbsolutePath());
				image.setBounds(0, 0, image.getIntrinsicWidth(),
						image.getIntrinsicHeight());
				return image;
			}
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			mApplicationContext.handleOutOfMemory();
			LoggingHelper.logError(e);
			return null;
		}
		return null;
	}

	/**
	 * Opens a stream the caller owns and must close; null for a null name, an unreadable or
	 * missing file, or a failure to open.
	 */
	public InputStream getInputStream(String fileName) {
		InputStream showImage = null;
		if (fileName == null) {
			return null;
		}
		showImage = null;
		try {
			File file = new File(mRootPath + mFolderName, fileName);
			if (file.canRead() && file.isFile()) {
				showImage = new FileInputStream(file);
			}
		} catch (Exception e) {
			return null;
		}
		return showImage;
	}

	public long getLastClearByteCount() {
		return mLastClearByteCount;
	}

	public long getLastClearFileCount() {
		return mLastClearFileCount;
	}

	public String getRootPath() {
		return mRootPath;
	}

	/**
	 * True for a directory as well as a regular file of that name.
	 */
	public boolean IsFileExist(String fileName) {
		if (fileName == null)
			return false;

		File file = new File(mRootPath + mFolderName, fileName);
		if (file.isFile() || file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when the file exists, both decoded sides are at least mMinDim and at least one
	 * side exceeds dim, that is, the image is large enough to need shrinking. unit 0 is
	 * TypedValue.COMPLEX_UNIT_PX, so skipping the conversion gives the same pixels. For example
	 * with dim 200 px, 300x150 passes if mMinDim is at most 150, while 180x180 fails.
	 */
	public boolean IsValidImage(String fileName, int dim, int unit) {
		if (IsFileExist(fileName)) {
			Resources r = mApplicationContext.getResources();
			if (unit != 0) {
				dim = (int) TypedValue.applyDimension(unit, dim,
						r.getDisplayMetrics());
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(getFilePath(fileName), options);

			int orginalImageWidth = options.outWidth;
			int orginalImageHeight = options.outHeight;

			if (orginalImageHeight < mMinDim) {
				return false;
			} else if (orginalImageWidth < mMinDim) {
				return false;
			} else if (orginalImageHeight > dim || orginalImageWidth > dim) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads srcFilename from srcFileProvider and writes a JPEG of the same name into this
	 * manager's folder, shrunk so its width is about dim pixels. Nothing happens when the
	 * destination already exists, when either source side is below mMinDim, or when the source
	 * already fits within dim by dim; those early returns leave no destination file. On an
	 * exception or OutOfMemoryError the destination file of that name is deleted and the error
	 * logged.
	 */
	public void processImageFit(FileManager srcFileProvider,
			String srcFilename, int dim, int unit) {
		if (srcFileProvider == null)
			return;
		if (srcFileProvider.IsFileExist(srcFilename) == false)
			return;

		if (!IsFileExist(srcFilename)) {
			Bitmap sampledSrcBitmap = null;
			Bitmap ScaledBitmap = null;
			FileOutputStream fOut = null;

			try {
				Resources r = mApplicationContext.getResources();
				if (unit != 0) {
					dim = (int) TypedValue.applyDimension(unit, dim,
							r.getDisplayMetrics());
				}

				int imageWidth = dim;
				int imageHeight = dim;
				int orginalImageWidth = imageWidth;
				int orginalImageHeight = imageHeight;
				float desiredScale;
				int sampleSize;

				// extract orginal image size
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(
						srcFileProvider.getFilePath(srcFilename), options);
				orginalImageWidth = options.outWidth;
				orginalImageHeight = options.outHeight;

				if (orginalImageHeight < mMinDim) {
					return;
				}

				if (orginalImageWidth < mMinDim) {
					return;
				}
				// resize image
				if (orginalImageHeight <= imageHeight
						&& orginalImageWidth <= imageWidth) {
					return;
				}
				sampleSize = 1;
				if (options.outHeight > imageHeight
						|| options.outWidth > imageWidth) {
					// log(dim/max)/log(0.5) equals log2(max/dim), rounded to the nearest power of
					// two, so the sample can undershoot dim. For example 1000x600 with dim 200
					// gives log2 5 ≈ 2.32, sample 4 and a 250x150 bitmap; 3000x2000 gives log2 15
					// ≈ 3.91, sample 16 and roughly 187x125.
					sampleSize = (int) Math
							.pow(2d,
									(int) Math.round(Math.log(imageWidth
											/ (double) Math.max(
													options.outHeight,
													options.outWidth))
											/ Math.log(0.5)));
				}

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inSampleSize = sampleSize;
				options.inScaled = false;

				sampledSrcBitmap = BitmapFactory.decodeFile(
						srcFileProvider.getFilePath(srcFilename), options);

				// Scale comes from width alone. In the 250x150 case it is 0.8, giving 200x120.
				// When the sampled width is already below dim the scale exceeds 1 and the bitmap
				// is saved as is rather than enlarged.
				desiredScale = (float) imageWidth
						/ sampledSrcBitmap.getWidth();

				if (desiredScale > 1) {
					ScaledBitmap = sampledSrcBitmap;
				} else {
					// Create a matrix for the scaling and add the scaling data
					Matrix matrix = new Matrix();
					matrix.postScale(desiredScale, desiredScale);

					// Create a new bitmap and convert it to a format understood
					// by the ImageView
					ScaledBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0,
							sampledSrcBitmap.getWidth(),
							sampledSrcBitmap.getHeight(), matrix, true);

				}

				// Quality 95 JPEG is written over the destination name; the stream is closed and
				// the bitmaps recycled in finally.
				fOut = getFileOutputStream(srcFilename);
				ScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);

			} catch (Exception e) {
				// Removes the destination copy, not the source, so a partial write is not taken as
				// finished by the IsFileExist check on the next call.
				deleteFile(srcFilename);
				LoggingHelper.logError(e);
			} catch (OutOfMemoryError e) {
				deleteFile(srcFilename);
				mApplicationContext.handleOutOfMemory();
				LoggingHelper.logError(e);
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (IOException e) {

					}
				}
				if (sampledSrcBitmap != null)
					sampledSrcBitmap.recycle();
				if (ScaledBitmap != null)
					ScaledBitmap.recycle();
			}
		}
	}

	/**
	 * Works like processImageFit but produces a dim by dim square. The source is sampled and
	 * scaled so its shorter side reaches dim, then the centre square is cut out and saved as
	 * quality 95 JPEG under the same name in this manager's folder.
	 */
	public void processThumbnail(FileManager srcFileProvider,
			String srcFilename, int dim, int unit) {
		if (srcFileProvider == null)
			return;
		if (srcFileProvider.IsFileExist(srcFilename) == false)
			return;

		if (!IsFileExist(srcFilename)) {
			Bitmap sampledSrcBitmap = null;
			Bitmap ScaledBitmap = null;
			Bitmap finalImage = null;
			FileOutputStream fOut = null;

			try {
				Resources r = mApplicationContext.getResources();
				if (unit != 0) {
					dim = (int) TypedValue.applyDimension(unit, dim,
							r.getDisplayMetrics());
				}

				int imageWidth = dim;
				int imageHeight = dim;
				int orginalImageWidth = imageWidth;
				int orginalImageHeight = imageHeight;
				float desiredScale;
				int sampleSize;

				// extract orginal image size
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(
						srcFileProvider.getFilePath(srcFilename), options);
				orginalImageWidth = options.outWidth;
				orginalImageHeight = options.outHeight;

				if (orginalImageHeight < mMinDim) {
					return;
				}

				if (orginalImageWidth < mMinDim) {
					return;
				}
				// resize image
				if (orginalImageHeight <= imageHeight
						&& orginalImageWidth <= imageWidth) {
					return;
				}
				sampleSize = 1;
				if (options.outHeight > imageHeight
						|| options.outWidth > imageWidth) {
					// The largest power of two that keeps the shorter side at least dim, so the
					// square is cut from a bitmap that covers it. For example, 3000x2000 with dim
					// 200 gives 8, a 375x250 bitmap.
					sampleSize = (int) Math
							.pow(2d,
									(int) Math.floor(Math.log(imageWidth
											/ (double) Math.min(
													options.outHeight,
													options.outWidth))
											/ Math.log(0.5)));
				}

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inSampleSize = sampleSize;
				options.inScaled = false;

				sampledSrcBitmap = BitmapFactory.decodeFile(
						srcFileProvider.getFilePath(srcFilename), options);

				// imageWidth and imageHeight both equal dim. The larger of the two ratios brings
				// the shorter side to dim so the square fits inside. Continuing 375x250 with dim
				// 200, the ratios are 0.53 and 0.8, and 0.8 gives 300x200.
				float desiredScaleW = (float) imageWidth
						/ sampledSrcBitmap.getWidth();
				float desiredScaleH = (float) imageWidth
						/ sampledSrcBitmap.getHeight();
				if (desiredScaleW > desiredScaleH) {
					desiredScale = desiredScaleW;
				} else {
					desiredScale = desiredScaleH;
				}
				if (desiredScale > 1) {
					ScaledBitmap = sampledSrcBitmap;
				} else {
					// Create a matrix for the scaling and add the scaling data
					Matrix matrix = new Matrix();
					matrix.postScale(desiredScale, desiredScale);

					// Create a new bitmap and convert it to a format understood
					// by the ImageView
					ScaledBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0,
							sampledSrcBitmap.getWidth(),
							sampledSrcBitmap.getHeight(), matrix, true);

				}

				// Crops the centre square whose side is the shorter edge. For 300x200 the x offset
				// is (300-200)/2 = 50 and the square is 200x200; a portrait bitmap is offset
				// vertically instead.
				int xOffset = 0;
				int yOffset = 0;
				int width = ScaledBitmap.getWidth();
				if (ScaledBitmap.getWidth() > ScaledBitmap.getHeight()) {
					xOffset = (int) ((ScaledBitmap.getWidth() - ScaledBitmap
							.getHeight()) / 2f);
					width = ScaledBitmap.getHeight();
				} else {
					yOffset = (int) ((ScaledBitmap.getHeight() - ScaledBitmap
							.getWidth()) / 2f);
				}

				finalImage = Bitmap.createBitmap(ScaledBitmap, xOffset,
						yOffset, width, width);

				fOut = getFileOutputStream(srcFilename);
				finalImage.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
			} catch (Exception e) {
				// As in processImageFit, only the destination file is deleted on failure.
				deleteFile(srcFilename);
				LoggingHelper.logError(e);
			} catch (OutOfMemoryError e) {
				mApplicationContext.handleOutOfMemory();
				deleteFile(srcFilename);
				LoggingHelper.logError(e);
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (IOException e) {

					}
				}
				if (sampledSrcBitmap != null)
					sampledSrcBitmap.recycle();
				if (ScaledBitmap != null)
					ScaledBitmap.recycle();
				if (finalImage != null)
					finalImage.recycle();
			}
		}
	}

	/**
	 * Copies input into the named file and closes a non-null input on every path inside the try,
	 * including the null-name return. An existing file is kept and counts as success without
	 * reading the stream. The mount check applies to both cache types, so a local-cache write also
	 * returns false while external storage is unmounted. A failure deletes the partial file and
	 * returns false.
	 */
	public boolean putFile(InputStream input, String fileName) {
		FileOutputStream output = null;
		File file = null;
		try {
			if (fileName == null)
				return false;
			if (input == null)
				return false;

			File destdir = new File(mRootPath + mFolderName);
			file = new File(mRootPath + mFolderName, fileName);
			if (file.isFile())
				return true;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return false;
			}
			destdir.mkdirs();
			output = new FileOutputStream(file);
			int read;
			byte[] data = new byte[1024];
			// Copies in 1 KB chunks until end of stream.
			while ((read = input.read(data)) > 0) {
				output.write(data, 0, read);
			}
			return true;
		} catch (Exception e) {
			// drop the partially written file
			try {
				if (file != null && file.exists())
					file.delete();
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					LoggingHelper.logError(e);
				}
			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LoggingHelper.logError(e);
				}
			}
		}
		return false;
	}

	/**
	 * Channel copy of the whole source into destFile; opening a FileOutputStream truncates any
	 * existing content. IO errors are logged and not reported to the caller.
	 */
	private void copyFile(File sourceFile, File destFile) {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			if (!destFile.exists()) {
				destFile.createNewFile();
			}
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} catch (IOException ex) {
			LoggingHelper.logError(ex);
		} finally {
			try {
				if (source != null) {
					source.close();
				}
				if (destination != null) {
					destination.close();
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	}

	/**
	 * Copies a file from another manager's folder into this one under destFilename, creating this
	 * folder first; a missing source does nothing. Errors are only logged.
	 */
	public void copyFile(FileManager sourceFileProvider, String srcFilename,
			String destFilename) {
		try {
			if (sourceFileProvider.IsFileExist(srcFilename)) {
				File sourceFile = new File(
						sourceFileProvider.getFilePath(srcFilename));
				File destFile = new File(getFilePath(destFilename));
				File destdir = new File(mRootPath + mFolderName);
				if (!destdir.isDirectory()) {
					destdir.mkdirs();
				}
				copyFile(sourceFile, destFile);
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Empties the current folder, creating it first if missing so listFiles has a directory to
	 * list. File.delete does not remove a non-empty subfolder, so such entries remain; an error
	 * thrown on one entry is logged and the loop carries on.
	 */
	public void deleteAllFiles() {
		try {
			File destdir = new File(mRootPath + mFolderName);
			if (!destdir.isDirectory()) {
				destdir.mkdirs();
			}
			File files[] = destdir.listFiles();
			for (File file : files) {
				try {
					file.delete();
				} catch (Exception ex) {
					LoggingHelper.logError(ex);
				}
			}

		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	/**
	 * Reads the whole stream into memory, downsamples the image to fit the screen and writes it as
	 * quality 90 JPEG. Returns false when a side is below mMinDim, when the decode yields an empty
	 * bitmap, or when any step fails; an OutOfMemoryError also notifies the application context.
	 */
	public boolean saveImage(InputStream inputStream, String fileName) {
		FileOutputStream fOut = null;
		Bitmap bitmap = null;
		try {
			byte[] byteArray = IOHelper.getStreamBytes(inputStream);
			Resources r = mApplicationContext.getResources();

			// dim is the shorter screen side.
			int dim = mApplicationContext.ScreenWidthPixels;
			if (mApplicationContext.ScreenWidthPixels > mApplicationContext.ScreenHeightPixels)
				dim = mApplicationContext.ScreenHeightPixels;

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,
					options);
			if (options.outHeight < mMinDim || options.outWidth < mMinDim)
				return false;

			// Calculate inSampleSize
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;

			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// The sample is the smaller of the two integer ratios to dim, lowered to an even
			// number and kept at least 1. For example 4000x3000 on a 1080x1920 screen gives ratios
			// 3 and 2, sample 2, and a 2000x1500 decode.
			int ratioWidth = (int) Math.floor((double) options.outWidth / dim);
			int ratioHeight = (int) Math.floor((double) options.outHeight / dim);
			if (ratioHeight > ratioWidth) {
				options.inSampleSize = ratioWidth;
			} else {
				options.inSampleSize = ratioHeight;
			}
			if (options.inSampleSize % 2 != 0)
				options.inSampleSize--;
			if (options.inSampleSize < 1)
				options.inSampleSize = 1;

			bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length, options);

			// We proportionately resize this image to fit into screen width x
			// screen height
			if (bitmap != null)
				if (bitmap.getWidth() > mApplicationContext.ScreenWidthPixels
						|| bitmap.getHeight() > mApplicationContext.ScreenHeightPixels) {
					// Fits the bitmap within the screen while keeping its aspect ratio. For
					// 2000x1500 on 1080x1920 the scales are 0.54 and 1.28, so 0.54 gives 1080x810.
					double scalex = (double) mApplicationContext.ScreenWidthPixels
							/ bitmap.getWidth();
					double scaley = (double) mApplicationContext.ScreenHeightPixels
							/ bitmap.getHeight();

					double scale = Math.min(scalex, scaley);

					int width = (int) (scale * bitmap.getWidth());
					int height = (int) (scale * bitmap.getHeight());
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height,
							true);
				}

			if (bitmap != null)
				if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
					return false;

			fOut = getFileOutputStream(fileName);
			if (fOut != null) {
				boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG,
						90, fOut);
				if (result)
					return true;
				else
					return false;
			} else
				return false;
		} catch (Exception e) {
			LoggingHelper.logError(e);
		} catch (OutOfMemoryError e) {
			mApplicationContext.handleOutOfMemory();
			LoggingHelper.logError(e);
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {

				}
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return false;
	}

	/**
	 * Any value other than SDCardCache selects the application cache directory, null included.
	 * Call this before file operations, since it sets the root every path starts from.
	 */
	public void setCacheType(CacheType cacheType) {
		if (cacheType == CacheType.SDCardCache) {
			mRootPath = mSDCardCacheRootPath;
		} else {
			mRootPath = mLocalCacheRootPath;
		}
		mCacheType = cacheType;
	}

	/**
	 * Takes effect for every later call; files already written stay in the previous folder.
	 */
	public void setFolderName(String folderName) {
		mFolderName = folderName;
	}

	/**
	 * Creates the current folder if needed and opens the file for writing, truncating existing
	 * content; a null name gives null. A path that cannot be opened throws FileNotFoundException.
	 */
	private FileOutputStream getFileOutputStream(String filename)
			throws FileNotFoundException {
		if (filename == null) {
			return null;
		}
		File destdir = new File(mRootPath + mFolderName);
		if (!destdir.isDirectory()) {
			destdir.mkdirs();
		}
		return new FileOutputStream(getFilePath(filename));
	}

	/**
	 * Returns null when width or height is 0, when mMinDim is positive and a side is below it, or
	 * when the bounds pass finds no image. A file that fits within width by height is decoded as
	 * is. A larger one uses the even-sample rule of saveImage and, with exact set, is then
	 * stretched to exactly width by height, ignoring aspect ratio. For example 1600x1200 into
	 * 300x300 gives ratios 5 and 4, sample 4, a 400x300 decode, then 300x300.
	 */
	private Bitmap loadResizedBitmap(String filename, int width, int height,
			boolean exact) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		options.inPreferredConfig = Bitmap.Config.RGB_565;

		BitmapFactory.decodeFile(filename, options);

		options.inJustDecodeBounds = false;

		if (width != 0 && height != 0) {
			// extract orginal image size
			int orginalImageWidth = options.outWidth;
			int orginalImageHeight = options.outHeight;
			int sampleSize;

			if (mMinDim > 0) {
				if (orginalImageHeight < mMinDim) {
					return null;
				}

				if (orginalImageWidth < mMinDim) {
					return null;
				}
			}

			// resize image

			if (orginalImageHeight > 0 && orginalImageWidth > 0) {
				if (orginalImageWidth <= width
						&& orginalImageHeight <= height) {
					// Decoded without options, so this path uses the default config rather than
					// RGB_565.
					bitmap = BitmapFactory.decodeFile(filename);
				} else {
					sampleSize = 2;

					int ratioWidth = (int) Math.floor(orginalImageWidth
							/ (double) width);
					int ratioHeight = (int) Math.floor(orginalImageHeight
							/ (double) height);
					if (ratioHeight > ratioWidth) {
						sampleSize = ratioWidth;
					} else {
						sampleSize = ratioHeight;
					}
					if (sampleSize % 2 != 0)
						sampleSize--;
					if (sampleSize < 1)
						sampleSize = 1;

					// Decode bitmap with inSampleSize set
					options.inSampleSize = sampleSize;
					bitmap = BitmapFactory.decodeFile(filename, options);

					if (bitmap != null) {
						if (exact)
							bitmap = Bitmap.createScaledBitmap(bitmap,
									width, height, true);
					}
				}
			}
		}
		// A bitmap with no pixels is treated as no result.
		if (bitmap != null) {
			if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
				bitmap = null;
		}
		return bitmap;
	}

}
