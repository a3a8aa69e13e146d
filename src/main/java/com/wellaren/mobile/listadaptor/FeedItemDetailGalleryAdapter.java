/*
 * Supplies gallery cells for the shared FeedItems list held on ApplicationContext. Each cell shows
 * the item's title, themed by its read state, and an image looked up by the item's thumbnail MD5.
 * The thumbnail store is tried first and the full-image store is the fallback; the pixel drawable
 * stands in when there is no key or no bitmap. getItem and getItemId both return the position
 * instead of the FeedItem.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.manager.FileManager;

public class FeedItemDetailGalleryAdapter extends BaseAdapter{
	private ApplicationContext mApplicationContext;

	public FeedItemDetailGalleryAdapter(ApplicationContext context) {
		mApplicationContext = context;
	}
	
    @Override
    public int getCount() {
        // A null list counts as zero cells.
        return mApplicationContext.FeedItems != null? mApplicationContext.FeedItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mApplicationContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.feeditem_gallery_item, null);
			}

			FeedItem feeditem = mApplicationContext.FeedItems.get(position);
			ImageView imageView = (ImageView) v.findViewById(R.id.galleryimageitem_image);
			TextView textView = (TextView) v.findViewById(R.id.galleryimageitem_title);
			textView.setText(feeditem.getTitle());
			
			mApplicationContext.ThemeManager.applyFeedItemTheme(feeditem.getIsRead(), null, null, null, null, null, textView, null, null);
			
			if (feeditem.getThumbnailMD5() != null)
			{
				FileManager fileProvider = mApplicationContext.FileManagerThumbnail;
				// The full-image store is used only when the thumbnail file is missing, and the
				// bitmap is then read from whichever store was picked.
				if (!fileProvider.IsFileExist(feeditem.getThumbnailMD5()))
				{
					fileProvider = mApplicationContext.FileManagerImage;
				}
				// The recycled cell's old bitmap is cleared before decoding, so a stale picture is
				// not left showing if decoding throws.
				imageView.setImageBitmap(null);
				Bitmap bitmap = fileProvider.getImageBitmap(feeditem.getThumbnailMD5());
				if (bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
				}
				else
				{
					imageView.setImageResource(R.drawable.pixel);
				}
			}
			else
			{
				imageView.setImageResource(R.drawable.pixel);
			}
		} catch (Exception e) {
			LoggingHelper.logError(e);
		} catch (OutOfMemoryError e) {
			mApplicationContext.handleOutOfMemory();
			LoggingHelper.logError(e);
		}

		return v;
	}
	
	
}
