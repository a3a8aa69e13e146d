/*
 * Turns each FeedItem into one row of the playlist screen, inflating the row layout only when no
 * recycled view is given. For each row, getView reads the item, its Feed (looked up in the
 * application context's Feeds by feed id), the setting manager and the media manager, and sets
 * text, icons and visibility from them. It also reads PlayListActivity's static display mode, so a
 * change of that mode shows only when rows are next redrawn. Any exception while filling a row is
 * logged, and the view is returned as far as it was filled.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.PlayListActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.helper.LoggingHelper;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Rows are built in getView; ArrayAdapter supplies the count, while rows are read from this
 * class's own reference to the same list.
 */
public class PlayListAdaptor extends ArrayAdapter<FeedItem> {

	/**
	 * The list given to the constructor; getView indexes it by row position, so it must hold at
	 * least as many items as the adapter reports.
	 */
	private List<FeedItem> mFeedItems;
	/**
	 * Application object used for the inflater, string resources, the Feeds lookup, the setting
	 * manager and the media manager.
	 */
	private ApplicationContext mApplicationContext;

	public PlayListAdaptor(Context context, int textViewResourceId, List<FeedItem> items) {
		super(context, textViewResourceId, items);
		this.mFeedItems = items;
		// The cast requires the app's Application class to be ApplicationContext, or construction
		// throws ClassCastException.
		this.mApplicationContext = (ApplicationContext) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		try {
			// A recycled row still shows an earlier item, so every view below is set on each call,
			// in both branches of each check, to clear what that item left.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the root's XML layout parameters are not resolved
				// against the list.
				v = vi.inflate(R.layout.playlist_list_item, null);
			}
			TextView item_title_text = (TextView) v.findViewById(R.id.item_title_text);
			TextView item_descript_text = (TextView) v.findViewById(R.id.item_descript_text);
			TextView playlist_podcast_text = (TextView) v.findViewById(R.id.playlist_podcast_text);
			TextView playlist_pubdate = (TextView) v.findViewById(R.id.playlist_pubdate);
			ProgressBar playlist_progressbar = (ProgressBar) v.findViewById(R.id.playlist_progressbar);
			ImageView playlist_star = (ImageView) v.findViewById(R.id.playlist_star);
			ImageView playlist_article = (ImageView) v.findViewById(R.id.playlist_article);
			ImageView playlist_podcast = (ImageView) v.findViewById(R.id.playlist_podcast);
			ImageView playlist_list = (ImageView) v.findViewById(R.id.playlist_list);
			ImageView playlist_status = (ImageView) v.findViewById(R.id.playlist_status);
			ImageView grabber = (ImageView) v.findViewById(R.id.grabber);
			CheckBox playlist_check = (CheckBox) v.findViewById(R.id.playlist_check);

			FeedItem i = mFeedItems.get(position);
			// The row's second line shows the owning feed's title, not text from the item itself.
			Feed channel  = mApplicationContext.Feeds.get(i.getFeed().getFeedId());

			// Set title
			item_title_text.setText(i.getTitle());
			item_descript_text.setText(channel.getTitle());

			// Set Podcast
			DecimalFormat df = new DecimalFormat("#.#");
			// A length or duration that the feed did not give counts as 0.
			String size = String.format("%sMB", df.format((double) (i.getEnclosureLength() == null ? 0 : i.getEnclosureLength()) / (1024 * 1024)));
			String kind = "";
			// The enclosure MIME type is matched case-insensitively: "audio/mpeg" gives the audio
			// string, "VIDEO/mp4" the video string, and "application/pdf" or no type gives
			// unknown. Audio is tested first, so a type containing both words counts as audio.
			if (i.getEnclosureType() == null)
				kind = mApplicationContext.getString(R.string.unknown);
			else if (i.getEnclosureType().toLowerCase().contains("audio"))
				kind = mApplicationContext.getString(R.string.audio);
			else if (i.getEnclosureType().toLowerCase().contains("video"))
				kind = mApplicationContext.getString(R.string.video);
			else
				kind = mApplicationContext.getString(R.string.unknown);

			// Example: a length of 1,572,864 bytes gives 1,572,864 / 1,048,576 = 1.5, shown as
			// "1.5MB"; 5,242,880 gives 5.0, which "#.#" prints as "5MB". The line is duration,
			// size and kind, separated by spaces.
			playlist_podcast_text.setText(DateHelper.convertMediaTime(i.getEnclosureDuration() == null ? 0 : i.getEnclosureDuration()) + " " + size + " " + kind);
			if (i.getIsStar()) {
				playlist_star.setVisibility(View.VISIBLE);
			} else {
				playlist_star.setVisibility(View.GONE);
			}	

			// Set Podcast status
			if (i.getEnclosureLink() != null) {
				playlist_podcast.setVisibility(View.VISIBLE);
				// With a link, the podcast icon shows only for a completed (cyan) or pending (red)
				// download; any other status hides it.
				if (i.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadCompleted) {
					playlist_podcast.setImageResource(R.drawable.podcast_cyan);
				} else if (i.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadPending) {
					playlist_podcast.setImageResource(R.drawable.podcast_red);
				} else {
					playlist_podcast.setVisibility(View.GONE);
				}
			} else {
				playlist_podcast.setVisibility(View.GONE);
			}

			// Set Article
			if (i.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted) {
				playlist_article.setImageResource(R.drawable.article_green);
				playlist_article.setVisibility(View.VISIBLE);
			} else if (i.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
				playlist_article.setImageResource(R.drawable.article_red);
				playlist_article.setVisibility(View.VISIBLE);
			} else {
				playlist_article.setVisibility(View.GONE);
			}

			// Set playlist icon

			if (i.getIsQueued()) {
				// The list icon and the checkbox's checked state both follow whether the item is
				// queued.
				playlist_list.setVisibility(View.VISIBLE);
				playlist_check.setChecked(true);
			} else {
				playlist_list.setVisibility(View.GONE);
				playlist_check.setChecked(false);
			}

			// Set grabber and checkbox visibility
			if (PlayListActivity.mDisplayMode == PlayListActivity.DisplayModeEnum.PlayList) {
				// In playlist mode the checkbox is hidden, and the drag grabber shows only when
				// the playlist is sorted user-defined. In any other mode the checkbox shows and
				// the grabber is hidden.
				if (mApplicationContext.SettingManager.getMediaSortPlaylistBy() == Constants.SortPlaylistByEnum.UserDefined) {					
					grabber.setVisibility(View.VISIBLE);
					playlist_check.setVisibility(View.GONE);
				} else {
					grabber.setVisibility(View.GONE);
					playlist_check.setVisibility(View.GONE);
				}
			} else {
				grabber.setVisibility(View.GONE);
				playlist_check.setVisibility(View.VISIBLE);
			}

			// Set playlist status
			if (mApplicationContext.SettingManager.getMediaLastPlayedFeedItemId() == i.getFeedItemId().longValue()) {
				// Only the item whose id equals the last played id gets the status icon: play
				// while the media manager reports playing, pause otherwise.
				playlist_status.setVisibility(View.VISIBLE);
				if (mApplicationContext.MediaManager.getIsPlaying()) {
					playlist_status.setImageResource(R.drawable.playlist_play);
				} else {
					playlist_status.setImageResource(R.drawable.playlist_pause);
				}
			} else {
				playlist_status.setVisibility(View.GONE);
			}


			// Progress shows only for a downloaded enclosure whose stored position is above 1000.
			// Its maximum is the duration, or 0 when none was given.
			if (i.getEnclosureCurrentPosition()!= null && i.getEnclosureCurrentPosition() > 1000 && i.getEnclosureStatus() == FeedItem.EnclosureStatusEnum.DownloadCompleted) {
				playlist_progressbar.setMax(i.getEnclosureDuration() == null ? 0 : i.getEnclosureDuration());
				playlist_progressbar.setProgress(i.getEnclosureCurrentPosition());
				playlist_progressbar.setVisibility(View.VISIBLE);
			} else {
				playlist_progressbar.setVisibility(View.GONE);
			}
			// Set date and time ago
			playlist_pubdate.setText(DateHelper.FormatDate(mApplicationContext, i.getPubDate()) + " (" + DateHelper.TimeAgo(mApplicationContext, i.getPubDate()) + ")");

		} catch (Exception ex) {
			// An exception stops the filling early; the row keeps whatever the earlier steps set
			// and is still returned.
			LoggingHelper.logError(ex);
		}

		return v;
	}	
}
