/*
 * Holds the child views of one feed item row, stored as the row's tag so a recycled view skips
 * findViewById; classic layouts fill the feeditem_item fields, grid cells only the two grid
 * fields.
 */
package com.wellaren.mobile.listadaptor;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FeedItemListAdapterViewHolder {
	public TextView feeditem_item_title;
	public TextView feeditem_item_snippet;
	public TextView feeditem_item_subtitle;
	public TextView feeditem_item_pubdate;
	public ImageView feeditem_item_thumb;
	public LinearLayout feeditem_item_content;
	public TextView feeditem_item_podcasttxt;
	public LinearLayout feeditem_item_podcast_layout;
	public ImageView feeditem_item_star;
	public ImageView feeditem_item_podcast;
	public ImageView feeditem_item_playlist;
	public ImageView feeditem_item_article;
	public ProgressBar feeditem_item_progressbar;
	public ImageView feeditem_grid_item_thumb;
	public TextView feeditem_grid_item_title;
}
