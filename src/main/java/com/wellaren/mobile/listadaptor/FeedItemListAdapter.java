/*
 * Binds FeedItem rows of a list or grid to recycled Android views. getView inflates the configured
 * layout for each new row view, caches its child views in a FeedItemListAdapterViewHolder stored
 * as the view's tag, sizes or hides the thumbnail, then hands the holder to the static updateView.
 * updateView fills text, status icons, podcast details, font scale and theme from the item, its
 * feed and the app settings. The two classic layouts get the full widget set; any other layout id
 * is treated as a grid cell with only a thumbnail and a title. Errors while building a row are
 * logged and the view is returned as far as it was bound.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.helper.LoggingHelper;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The layout id is fixed per adapter instance, so a convertView recycled from this adapter carries
 * a holder filled for the same layout branch.
 */
public class FeedItemListAdapter extends ArrayAdapter<FeedItem> {
	/**
	 * Cast from the context's application object, so the app's Application class must be
	 * ApplicationContext; it supplies Feeds, settings, the image loader and the theme manager.
	 */
	private ApplicationContext mApplicationContext;
	private LayoutInflater mInflater;
	private int mLayoutId;
	/**
	 * When false, the feed-title subtitle is hidden on every classic row.
	 */
	private boolean mIsShowSource;

	/**
	 * Rows are inflated from layoutId in getView; textViewResourceId is only forwarded to
	 * ArrayAdapter.
	 */
	public FeedItemListAdapter(Context context, int textViewResourceId,
			List<FeedItem> feeditems, int layoutId, boolean isShowSource) {
		super(context, textViewResourceId, feeditems);
		mApplicationContext = (ApplicationContext) context
				.getApplicationContext();
		mLayoutId = layoutId;
		mInflater = (LayoutInflater) mApplicationContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIsShowSource = isShowSource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			FeedItemListAdapterViewHolder feedItemListAdapterViewHolder;
			// A new row inflates and looks up its children once; later calls that get this view
			// back as convertView read the holder from the tag instead of calling findViewById
			// again.
			if (v == null) {
				v = mInflater.inflate(mLayoutId, null, false);
				feedItemListAdapterViewHolder = new FeedItemListAdapterViewHolder();

				// Both classic layouts share the same child ids, so one set of lookups fills
				// either; the grid fields stay null on these holders.
				if (mLayoutId == R.layout.feeditem_list_item_classic_rich
						|| mLayoutId == R.layout.feeditem_list_item_classic_simple) {
					feedItemListAdapterViewHolder.feeditem_item_snippet = (TextView) v
							.findViewById(R.id.feeditem_item_snippet);
					feedItemListAdapterViewHolder.feeditem_item_title = (TextView) v
							.findViewById(R.id.feeditem_item_title);
					feedItemListAdapterViewHolder.feeditem_item_subtitle = (TextView) v
							.findViewById(R.id.feeditem_item_subtitle);
					feedItemListAdapterViewHolder.feeditem_item_pubdate = (TextView) v
							.findViewById(R.id.feeditem_item_pubdate);
					feedItemListAdapterViewHolder.feeditem_item_podcasttxt = (TextView) v
							.findViewById(R.id.feeditem_item_podcasttxt);
					feedItemListAdapterViewHolder.feeditem_item_star = (ImageView) v
							.findViewById(R.id.feeditem_item_star);
					feedItemListAdapterViewHolder.feeditem_item_podcast = (ImageView) v
							.findViewById(R.id.feeditem_item_podcast);
					feedItemListAdapterViewHolder.feeditem_item_playlist = (ImageView) v
							.findViewById(R.id.feeditem_item_playlist);
					feedItemListAdapterViewHolder.feeditem_item_article = (ImageView) v
							.findViewById(R.id.feeditem_item_article);
					feedItemListAdapterViewHolder.feeditem_item_progressbar = (ProgressBar) v
							.findViewById(R.id.feeditem_item_progressbar);
					feedItemListAdapterViewHolder.feeditem_item_thumb = (ImageView) v
							.findViewById(R.id.feeditem_item_thumb);
					feedItemListAdapterViewHolder.feeditem_item_content = (LinearLayout) v
							.findViewById(R.id.feeditem_item_content);
					feedItemListAdapterViewHolder.feeditem_item_podcast_layout = (LinearLayout) v
							.findViewById(R.id.feeditem_item_podcast_layout);
				} else {
					// Grid cells reuse the classic thumbnail and title ids but store them in the
					// grid fields, which are the only ones updateView touches for this branch.
					feedItemListAdapterViewHolder.feeditem_grid_item_thumb = (ImageView) v
							.findViewById(R.id.feeditem_item_thumb);
					feedItemListAdapterViewHolder.feeditem_grid_item_title = (TextView) v
							.findViewById(R.id.feeditem_item_title);
				}				
				v.setTag(feedItemListAdapterViewHolder);
			} else {
				feedItemListAdapterViewHolder = (FeedItemListAdapterViewHolder) v
						.getTag();
			}

			FeedItem feeditem = getItem(position);
			// The feed is resolved from the application's Feeds by the item's feed id; a null
			// result only hides the subtitle in updateView.
			Feed feed = mApplicationContext.Feeds.get(feeditem.getFeed()
					.getFeedId());

			if (mLayoutId == R.layout.feeditem_list_item_classic_rich
					|| mLayoutId == R.layout.feeditem_list_item_classic_simple) {
				try {
					// No thumbnail hash means no image: drop the right padding and hide the thumb.
					// Both branches set padding and visibility because a recycled row may still
					// hold the previous item's state.
					if (feeditem.getThumbnailMD5() == null) {
						feedItemListAdapterViewHolder.feeditem_item_content
								.setPadding(0, 0, 0, 0);
						feedItemListAdapterViewHolder.feeditem_item_thumb
								.setVisibility(View.GONE);
					} else {
						int dip = mApplicationContext.SettingManager
								.getDisplayThumbnailDimension();
						Resources r = mApplicationContext.getResources();
						// The thumbnail size setting is in dip; e.g. 60 dip at density 2.0 gives
						// 120 px, truncated to int by the cast.
						int px = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, dip,
								r.getDisplayMetrics());

						// Right padding of px + 6 keeps the content area clear of a thumbnail that
						// wide, e.g. 126 px for a 120 px thumb.
						feedItemListAdapterViewHolder.feeditem_item_content
								.setPadding(0, 0, px + 6, 0);
						feedItemListAdapterViewHolder.feeditem_item_thumb
								.setVisibility(View.VISIBLE);

						// This cast requires the thumb's parent to be a RelativeLayout; if it or
						// the image load throws, the catch below falls back to the no-thumbnail
						// state.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) feedItemListAdapterViewHolder.feeditem_item_thumb
								.getLayoutParams();
						layoutParams.width = px;
						layoutParams.height = px;
						feedItemListAdapterViewHolder.feeditem_item_thumb
								.setLayoutParams(layoutParams);

						mApplicationContext.ImageLoader.DisplayImage(
								feeditem.getThumbnail(),
								feedItemListAdapterViewHolder.feeditem_item_thumb);
					}
				} catch (Exception e) {
					feedItemListAdapterViewHolder.feeditem_item_thumb
							.setVisibility(View.GONE);
					feedItemListAdapterViewHolder.feeditem_item_content
							.setPadding(0, 0, 0, 0);
				}
			} else {
				// Grid cells load the thumbnail with no hash check and no sizing.
				mApplicationContext.ImageLoader.DisplayImage(
						feeditem.getThumbnail(),
						feedItemListAdapterViewHolder.feeditem_grid_item_thumb);
			}

			// Runs for both layout branches, after the thumbnail step.
			updateView(mApplicationContext, mLayoutId,
					feedItemListAdapterViewHolder, feeditem, mIsShowSource,
					feed);

		} catch (Exception e) {
			LoggingHelper.logError(e);
		}

		return v;
	}

	/**
	 * Static, so a row can be refreshed from its holder without an adapter instance. Every widget
	 * it shows in one case it hides or overwrites in the other, which keeps recycled holders from
	 * showing stale data. layoutId decides which holder fields are read, so it must match the
	 * layout the holder was filled from.
	 */
	public static void updateView(
			ApplicationContext applicationContext,
			int layoutId,
			FeedItemListAdapterViewHolder feedItemListAdapterViewHolder,
			FeedItem feeditem, boolean isShowSource, Feed feed) {
		if (layoutId == R.layout.feeditem_list_item_classic_rich
				|| layoutId == R.layout.feeditem_list_item_classic_simple) {
			feedItemListAdapterViewHolder.feeditem_item_title.setText(feeditem
					.getTitle());
			// The subtitle shows the feed's title only when a feed was found, it has a title, and
			// isShowSource is true.
			if (feed != null && feed.getTitle() != null && isShowSource) {
				feedItemListAdapterViewHolder.feeditem_item_subtitle
						.setVisibility(View.VISIBLE);
				feedItemListAdapterViewHolder.feeditem_item_subtitle
						.setText(feed.getTitle());
			} else {
				feedItemListAdapterViewHolder.feeditem_item_subtitle
						.setVisibility(View.GONE);
			}
			feedItemListAdapterViewHolder.feeditem_item_snippet
					.setText(feeditem.getSnippet());

			if (feeditem.getIsStar()) {
				feedItemListAdapterViewHolder.feeditem_item_star
						.setVisibility(View.VISIBLE);
			} else {
				feedItemListAdapterViewHolder.feeditem_item_star
						.setVisibility(View.GONE);
			}

			// The enclosure icon follows the download state: completed and pending get distinct
			// drawables, and any other state hides the icon even though an enclosure exists.
			if (feeditem.getEnclosureLink() != null) {
				feedItemListAdapterViewHolder.feeditem_item_podcast
						.setVisibility(View.VISIBLE);
				if (feeditem.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadCompleted) {
					feedItemListAdapterViewHolder.feeditem_item_podcast
							.setImageResource(R.drawable.podcast_cyan);
				} else if (feeditem.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadPending) {
					feedItemListAdapterViewHolder.feeditem_item_podcast
							.setImageResource(R.drawable.podcast_red);
				} else {
					feedItemListAdapterViewHolder.feeditem_item_podcast
							.setVisibility(View.GONE);
				}

				feedItemListAdapterViewHolder.feeditem_item_progressbar
						.setMax(feeditem.getEnclosureDuration() == null ? 0 : feeditem.getEnclosureDuration());
				// The progress bar only shows past 1000 of position. If no duration is set, the
				// max is 0, not whatever the recycled bar held.
				if (feeditem.getEnclosureCurrentPosition() != null
						&& feeditem.getEnclosureCurrentPosition().intValue() > 1000) {
					feedItemListAdapterViewHolder.feeditem_item_progressbar
							.setProgress(feeditem.getEnclosureCurrentPosition().intValue());
					feedItemListAdapterViewHolder.feeditem_item_progressbar
							.setVisibility(View.VISIBLE);
				} else {
					feedItemListAdapterViewHolder.feeditem_item_progressbar
							.setVisibility(View.GONE);
				}
			} else {
				feedItemListAdapterViewHolder.feeditem_item_podcast
						.setVisibility(View.GONE);
				feedItemListAdapterViewHolder.feeditem_item_progressbar
						.setVisibility(View.GONE);
			}

			// The article icon is driven by article status alone, with no link check; states other
			// than completed or pending hide it.
			if (feeditem.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted) {
				feedItemListAdapterViewHolder.feeditem_item_article
						.setImageResource(R.drawable.article_green);
				feedItemListAdapterViewHolder.feeditem_item_article
						.setVisibility(View.VISIBLE);
			} else if (feeditem.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
				feedItemListAdapterViewHolder.feeditem_item_article
						.setImageResource(R.drawable.article_red);
				feedItemListAdapterViewHolder.feeditem_item_article
						.setVisibility(View.VISIBLE);
			} else {
				feedItemListAdapterViewHolder.feeditem_item_article
						.setVisibility(View.GONE);
			}

			// Shows the formatted date followed by the relative time in parentheses.
			feedItemListAdapterViewHolder.feeditem_item_pubdate
					.setText(DateHelper.FormatDate(applicationContext,
							feeditem.getPubDate())
							+ " ("
							+ DateHelper.TimeAgo(applicationContext,
									feeditem.getPubDate()) + ")");

			// The duration, size and type line appears only for items with an enclosure link.
			if (feeditem.getEnclosureLink() != null) {
				feedItemListAdapterViewHolder.feeditem_item_podcast_layout
						.setVisibility(View.VISIBLE);

				DecimalFormat df = new DecimalFormat("#.#");
				String podcastSize;
				if (feeditem.getEnclosureLength() == null) {
					podcastSize = String.format("%sMB", df.format(0));
				} else {
					// Converts the length in bytes to MB with at most one decimal, e.g. 3670016
					// bytes gives 3.5, shown as 3.5MB; a missing length shows 0MB.
					podcastSize = String.format("%sMB", df.format(feeditem
							.getEnclosureLength().intValue() / 1048576D));
				}

				String podcastType;
				// The type is matched by substring after lowercasing, so audio/mpeg gives the
				// audio string and VIDEO/mp4 the video string; null or anything else gives
				// unknown.
				if (feeditem.getEnclosureType() == null) {
					podcastType = applicationContext.getString(R.string.unknown);
				} else if (feeditem.getEnclosureType().toLowerCase()
						.contains("audio")) {
					podcastType = applicationContext.getString(R.string.audio);
				} else if (feeditem.getEnclosureType().toLowerCase()
						.contains("video")) {
					podcastType = applicationContext.getString(R.string.video);
				} else {
					podcastType = applicationContext.getString(R.string.unknown);
				}
				// A missing duration shows as 0:00:00.
				feedItemListAdapterViewHolder.feeditem_item_podcasttxt
						.setText(DateHelper.convertMediaTime(feeditem
								.getEnclosureDuration() == null ? 0 : feeditem.getEnclosureDuration().intValue())
								+ " "
								+ podcastSize
								+ " "
								+ podcastType);
			} else {
				feedItemListAdapterViewHolder.feeditem_item_podcast_layout
						.setVisibility(View.GONE);
			}

			// The playlist icon marks items that are queued.
			if (feeditem.getIsQueued()) {
				feedItemListAdapterViewHolder.feeditem_item_playlist
						.setVisibility(View.VISIBLE);
			} else {
				feedItemListAdapterViewHolder.feeditem_item_playlist
						.setVisibility(View.GONE);
			}

			// Font size settings 0 to 4 map to 0.8 to 1.2 in steps of 0.1; any other value keeps
			// 1.0. E.g. 3 gives a 17.6 sp title and 15.4 sp for the other texts.
			float textSizeScale = (float) 1.0;
			if (applicationContext.SettingManager
					.getDisplayArticleListFontSize() == 0) {
				textSizeScale = (float) 0.8;
			}
			if (applicationContext.SettingManager
					.getDisplayArticleListFontSize() == 1) {
				textSizeScale = (float) 0.9;
			} else if (applicationContext.SettingManager
					.getDisplayArticleListFontSize() == 2) {
				textSizeScale = (float) 1.0;
			} else if (applicationContext.SettingManager
					.getDisplayArticleListFontSize() == 3) {
				textSizeScale = (float) 1.1;
			} else if (applicationContext.SettingManager
					.getDisplayArticleListFontSize() == 4) {
				textSizeScale = (float) 1.2;
			}

			// Snippet visibility comes from the ClassicSimple item layout setting, not from
			// layoutId.
			if (applicationContext.SettingManager
					.getDisplayArticleListItemLayout() == Constants.ArticleListItemLayout.ClassicSimple) {
				feedItemListAdapterViewHolder.feeditem_item_snippet
						.setVisibility(View.GONE);
			} else {
				feedItemListAdapterViewHolder.feeditem_item_snippet
						.setVisibility(View.VISIBLE);
			}

			feedItemListAdapterViewHolder.feeditem_item_title.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 16 * textSizeScale);
			feedItemListAdapterViewHolder.feeditem_item_subtitle.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 14 * textSizeScale);
			feedItemListAdapterViewHolder.feeditem_item_snippet.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 14 * textSizeScale);
			feedItemListAdapterViewHolder.feeditem_item_pubdate.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 14 * textSizeScale);
			feedItemListAdapterViewHolder.feeditem_item_podcasttxt.setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 14 * textSizeScale);

			// Classic rows fill the first five view slots and leave the last three null; the grid
			// call below puts its title in the sixth slot. The read flag is passed to both.
			applicationContext.ThemeManager.applyFeedItemTheme(
					feeditem.getIsRead(),
					feedItemListAdapterViewHolder.feeditem_item_title,
					feedItemListAdapterViewHolder.feeditem_item_pubdate,
					feedItemListAdapterViewHolder.feeditem_item_snippet,
					feedItemListAdapterViewHolder.feeditem_item_podcasttxt,
					feedItemListAdapterViewHolder.feeditem_item_subtitle, null,
					null, null);

		} else {
			feedItemListAdapterViewHolder.feeditem_grid_item_title
					.setText(feeditem.getTitle());
			applicationContext.ThemeManager.applyFeedItemTheme(
					feeditem.getIsRead(), null, null, null, null, null,
					feedItemListAdapterViewHolder.feeditem_grid_item_title,
					null, null);
		}
	}
}
