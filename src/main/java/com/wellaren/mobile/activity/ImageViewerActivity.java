/*
 * Opens one image of a feed item in an external viewer. onCreate reads the feed item id and the
 * image URL from the launching Intent's data string, normalises the URL, keeps its MD5ImageLink
 * value and starts ViewImageTask. The task copies the item's cached images that pass the size
 * check into FileManagerView storage and looks for the copy whose cache name equals that value. On
 * success it starts an ACTION_VIEW Intent for that file; otherwise it shows the standard error
 * toast. In both cases the activity finishes, and without a mounted SD card it finishes at once.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FileCache;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.helper.SecurityHelper;
import com.wellaren.mobile.util.AsyncTask;
import com.wellaren.mobile.util.HtmlEntities;

import java.net.URLDecoder;
import java.util.List;

public class ImageViewerActivity extends Activity {

	private ApplicationContext mApplicationContext;

	private long mFeedItemId;
	private String mImgUrlMD5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mApplicationContext = (ApplicationContext) getApplicationContext();

		if (!this.mApplicationContext.IsSdCardMounted()) {
			Toast.makeText(this.mApplicationContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			finish();
		} else {
			Intent intent = getIntent();
			if ((intent != null) && (intent.getDataString() != null) && (!intent.getDataString().trim().equals(""))) {
				String dataUrl = intent.getDataString();
				dataUrl = dataUrl.trim();
				// The id is the text from index 6 up to the first "///", and the image URL is
				// everything after that marker. A missing "///" or a non-numeric id throws here.
				this.mFeedItemId = Long.parseLong(dataUrl.substring(6, dataUrl.indexOf("///")));
				String imgUrl = dataUrl.substring(dataUrl.indexOf("///") + 3);
				if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
					if (imgUrl.startsWith("//")) {
						imgUrl = "http:" + imgUrl;
					}
				}
				// HTML entities are unescaped first, then two rounds of URL decoding undo double
				// encoding: %2520 becomes %20 and then a space.
				imgUrl = URLDecoder.decode(URLDecoder.decode(HtmlEntities.HTML40.unescape(imgUrl)));

				this.mImgUrlMD5 = SecurityHelper.MD5ImageLink(imgUrl);
				new ViewImageTask().execute();
			} else {

				Toast.makeText(this.mApplicationContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
				finish();
			}
			setTitle(R.string.progress_title);
			setContentView(R.layout.image_viewer);

		}
	}

	class ViewImageTask extends AsyncTask<Void, Void, Void> {
		private boolean mIsSuccess = false;
		private String mSelectedFileName = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				FeedItem fi = mApplicationContext.DataManager.getFeedItemByFeedItemId(mFeedItemId);
				List<FileCache> fcList = mApplicationContext.DataManager.getFileCacheByCacheGuid(fi.getCacheGuid());
				// The view folder is emptied first, so afterwards it holds only this item's
				// copies.
				mApplicationContext.FileManagerView.deleteAllFiles();
				int index = 0;
				for (FileCache fc : fcList) {
					// Check image size
					boolean isValidImage = mApplicationContext.FileManagerImage.IsValidImage(fc.getFileCacheName(), mApplicationContext.SettingManager.getDisplaySkipImageDimension(), 0);
					if (isValidImage) {
						// Only images that pass the size check are copied and numbered. The
						// zero-padded prefix (000, 001, …) keeps file names in the order the
						// images were found. If the selected image fails the check, no name is
						// chosen and the task reports failure.
						String indexStr = String.format("%03d", index);
						mApplicationContext.FileManagerView.copyFile(mApplicationContext.FileManagerImage, fc.getFileCacheName(), indexStr + fc.getFileCacheName() + ".png");
						if (mImgUrlMD5.equals(fc.getFileCacheName())) {
							this.mSelectedFileName = indexStr + fc.getFileCacheName() + ".png";
						}
						index++;
					}
				}
				if (this.mSelectedFileName != null) {
					this.mIsSuccess = true;
				} else {
					this.mIsSuccess = false;
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
				this.mIsSuccess = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (this.mIsSuccess) {
				// Open image with file viewer
				Intent openIntent = new Intent();
				openIntent.setAction(android.content.Intent.ACTION_VIEW);
				openIntent.setDataAndType(mApplicationContext.FileManagerView.getFileUri(this.mSelectedFileName), "image/*");
				startActivity(openIntent);
			} else {
				Toast.makeText(mApplicationContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
