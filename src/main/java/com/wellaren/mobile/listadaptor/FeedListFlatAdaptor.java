/*
 * Shows feeds as a flat list, one row per Feed with an icon, a title carrying unread and total
 * counts, and an optional date line. When no view is recycled, getView inflates the simple or rich
 * row layout chosen by the feed list layout setting. It then passes the row to the static
 * updateView, which finds the child views, picks the icon, sets colors, text and font scale, and
 * finally applies the theme manager's feed theme. Errors in getView are logged and the view
 * returned as it stands.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class FeedListFlatAdaptor extends ArrayAdapter<Feed> {
	/**
	 * The same list given to ArrayAdapter; getView indexes it directly by position.
	 */
	private List<Feed> mFeeds;
	private ApplicationContext mApplicationContext;

	public FeedListFlatAdaptor(Context context, int textViewResourceId,
			List<Feed> feeds) {
		super(context, textViewResourceId, feeds);
		mFeeds = feeds;
		mApplicationContext = (ApplicationContext) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mApplicationContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The layout is chosen only when inflating, so a recycled row keeps the layout it
				// was created with; updateView still shows or hides the date per the current
				// setting.
				if (mApplicationContext.SettingManager
						.getDisplayFeedListItemLayout() == Constants.FeedListItemLayout.ClassicSimple) {
					v = vi.inflate(R.layout.feed_item_classic_simple, null);
				} else {
					v = vi.inflate(R.layout.feed_item_classic_rich, null);
				}
			}

			Feed feed = mFeeds.get(position);
			updateView(mApplicationContext, feed, v);

		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
		return v;
	}

	/**
	 * Looks the children up by id on every call rather than through a holder. Does nothing for a
	 * null feed and returns the same view it was given.
	 */
	public static View updateView(ApplicationContext applicationContext, Feed feed, View v) {
		if (feed != null) {
			TextView feed_item_title = (TextView) v
					.findViewById(R.id.feed_item_title);
			TextView feed_item_pubdate = (TextView) v
					.findViewById(R.id.feed_item_pubdate);
			ImageView feed_item_favicon = (ImageView) v
					.findViewById(R.id.feed_item_favicon);

			try {
				// Negative ids mark the built-in virtual feeds
				if (feed.getFeedId().longValue() == -1L) {
					feed_item_favicon.setImageResource(R.drawable.tab_latest);
				} else if (feed.getFeedId().longValue() == -2L) {
					feed_item_favicon.setImageResource(R.drawable.tab_unread);
				} else if (feed.getFeedId().longValue() == -3L) {
					feed_item_favicon.setImageResource(R.drawable.tab_star);
				} else if (feed.getFeedId().longValue() == -4L) {
					feed_item_favicon
							.setImageResource(R.drawable.tab_podcast);
				} else if (applicationContext.FileManagerFavIcon != null
						&& feed.getFavIconUrlMD5() != null
						&& applicationContext.FileManagerFavIcon
								.IsFileExist(feed.getFavIconUrlMD5())) {
					Drawable d = applicationContext.FileManagerFavIcon
							.getImageDrawable(feed.getFavIconUrlMD5());
					if (d != null) {
						feed_item_favicon.setImageDrawable(d);
					} else {
						feed_item_favicon.setImageResource(R.drawable.rss_yellow);
					}
				} else {
					feed_item_favicon.setImageResource(R.drawable.rss_yellow);
				}
			} catch (Exception e) {
				feed_item_favicon.setImageResource(R.drawable.rss_yellow);
			}

			if (applicationContext.SettingManager.getDisplayFeedListItemLayout() == Constants.FeedListItemLayout.ClassicRich) {
				feed_item_pubdate.setVisibility(View.VISIBLE);
			} else {
				feed_item_pubdate.setVisibility(View.GONE);
			}
			feed_item_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			long countUnread = feed.getUnreadCount();

			// Feeds with no unread items get the read title color; the date line uses the footer
			// color in both cases.
			if (countUnread == 0) {
				feed_item_title
						.setTextColor(v
								.getContext()
								.getResources()
								.getColor(
										R.color.feed_title_read_textcolor));
				feed_item_pubdate
						.setTextColor(v
								.getContext()
								.getResources()
								.getColor(
										R.color.feed_footer_textcolor));
			} else {
				feed_item_title
						.setTextColor(v
								.getContext()
								.getResources()
								.getColor(
										R.color.feed_title_unread_textcolor));
				feed_item_pubdate
						.setTextColor(v
								.getContext()
								.getResources()
								.getColor(
										R.color.feed_footer_textcolor));
			}

			if (feed_item_title != null) {
				// A null or whitespace-only title falls back to the link; e.g. a title News with 3
				// unread of 20 reads News (3/20).
				if (feed.getTitle() == null
						|| feed.getTitle().trim().equals("")) {
					feed_item_title.setText(feed.getLink() + " (" + countUnread + "/" + feed.getTotalCount() + ")");
				} else {
					feed_item_title.setText(feed.getTitle() + " (" + countUnread + "/" + feed.getTotalCount() + ")");
				}
			}

			feed_item_title.setTypeface(Typeface.DEFAULT_BOLD);
			if (feed_item_pubdate != null) {
				// A null date, or one at epoch zero, leaves the date line empty.
				if (feed.getPubDate() == null
						|| feed.getPubDate().getTime() == 0) {
					feed_item_pubdate.setText("");
				} else {
					feed_item_pubdate
							.setText(DateHelper.FormatDate(applicationContext,
									feed.getPubDate())
									+ " ("
									+ DateHelper.TimeAgo(applicationContext,
											feed.getPubDate()) + ")");
				}
			}
			
			// Uses the same 0 to 4 scale mapping as the feed item list, read from the feed list
			// font size setting; e.g. 0 gives a 12.8 sp title and an 11.2 sp date.
			float textSizeScale = (float) 1.0;
			if (applicationContext.SettingManager.getDisplayFeedListFontSize() == 0) {
				textSizeScale = (float) 0.8;
			}			
			if (applicationContext.SettingManager.getDisplayFeedListFontSize() == 1){
				textSizeScale = (float) 0.9;
			}
			else if (applicationContext.SettingManager.getDisplayFeedListFontSize() == 2){
				textSizeScale = (float) 1.0;
			} 
			else if (applicationContext.SettingManager.getDisplayFeedListFontSize() == 3){
				textSizeScale = (float) 1.1;
			}
			else if (applicationContext.SettingManager.getDisplayFeedListFontSize() == 4){
				textSizeScale = (float) 1.2;
			}
			
			// These sizes replace the 16 dip title size set earlier.
			feed_item_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * textSizeScale);
			feed_item_pubdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * textSizeScale);
			
			// The theme is applied after colors, text and sizes are set on both views.
			applicationContext.ThemeManager.applyFeedTheme(feed, feed_item_title, feed_item_pubdate);
		}
		return v;
	}
}
