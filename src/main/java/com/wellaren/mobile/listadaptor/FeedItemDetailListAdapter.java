/*
 * Builds one full-page view for each entry of ApplicationContext.FeedItems, showing title, author,
 * date, podcast controls and status icons, and then fills in the body text through a RefreshTask.
 * getView sets the header fields directly and applies the user's font size, line spacing and font
 * family settings. It then clears the body and starts the task. The body TextViewEx is tagged with
 * the item's id, and the task checks that tag both before building and before applying text, so a
 * recycled page that now shows another item never gets the old item's text.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FeedItem.ArticleStatusEnum;
import com.wellaren.mobile.data.FeedItem.DisplayModeEnum;
import com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.image.FeedImageGetter;
import com.wellaren.mobile.util.AsyncTask;
import com.wellaren.mobile.view.TextViewEx;
import com.wellaren.mobile.view.scrollview.ObservableScrollView;

import java.text.DecimalFormat;

public class FeedItemDetailListAdapter extends BaseAdapter {
	private ApplicationContext mApplicationContext;

	public FeedItemDetailListAdapter(ApplicationContext context) {
		mApplicationContext = context;
	}
	
    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mApplicationContext.FeedItems != null? mApplicationContext.FeedItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The position stands in for the item; getView reads the FeedItem from FeedItems itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mApplicationContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.feeditem_detail_item, null);
			}

			FeedItem feedItem = mApplicationContext.FeedItems.get(position);
			TextView feeditem_detail_title = (TextView) v.findViewById(R.id.feeditem_detail_title);
			TextView feeditem_detail_subtitle = (TextView) v.findViewById(R.id.feeditem_detail_subtitle);
			TextView feeditem_detail_time = (TextView) v.findViewById(R.id.feeditem_detail_time);
			ImageButton feeditem_detail_podcast_playlist = (ImageButton) v.findViewById(R.id.feeditem_detail_podcast_playlist);
			ImageButton feeditem_detail_podcast_play = (ImageButton) v.findViewById(R.id.feeditem_detail_podcast_play);
			ImageButton feeditem_detail_podcast_download = (ImageButton) v.findViewById(R.id.feeditem_detail_podcast_download);

			ImageView feeditem_detail_playlist = (ImageView) v.findViewById(R.id.feeditem_detail_playlist);
			ImageView feeditem_detail_podcast = (ImageView) v.findViewById(R.id.feeditem_detail_podcast);
			ProgressBar feeditem_detail_progressbar = (ProgressBar) v.findViewById(R.id.feeditem_detail_progressbar);

			ImageView feeditem_status_star = (ImageView) v.findViewById(R.id.feeditem_status_star);
			ImageView feeditem_status_article = (ImageView) v.findViewById(R.id.feeditem_status_article);
			
			TextView feeditem_detail_podcasttext = (TextView) v.findViewById(R.id.feeditem_detail_podcasttext);
			TextViewEx feeditem_detail_description_txt = (TextViewEx) v.findViewById(R.id.feeditem_detail_description_txt);
			LinearLayout feeditem_detail_podcast_layout = (LinearLayout) v.findViewById(R.id.feeditem_detail_podcast_layout);
			ObservableScrollView feeditem_detail_scrollview = (ObservableScrollView) v.findViewById(R.id.feeditem_detail_scrollview);
			// A recycled page may still be scrolled down, so each bound item starts at the top.
			feeditem_detail_scrollview.scrollTo(0, 0);
			// RefreshTask compares this tag against its own item, so it must be set before the
			// task is started below.
			feeditem_detail_description_txt.setTag(feedItem.getFeedItemId().toString());

			if (feedItem.getEnclosureLink() != null)
			{
				// The enclosure status picks the podcast icon. Completed shows the cyan icon and
				// hides the download button; pending shows the red icon and keeps download
				// visible; any other status hides the icon and offers download.
				if (feedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted)
				{
					feeditem_detail_podcast.setImageResource(R.drawable.podcast_cyan);
					feeditem_detail_podcast.setVisibility(View.VISIBLE);
					feeditem_detail_podcast_download.setVisibility(View.GONE);
				}
				else if (feedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadPending)
				{
					feeditem_detail_podcast.setImageResource(R.drawable.podcast_red);
					feeditem_detail_podcast.setVisibility(View.VISIBLE);
					feeditem_detail_podcast_download.setVisibility(View.VISIBLE);
				}
				else
				{
					feeditem_detail_podcast.setVisibility(View.GONE);
					feeditem_detail_podcast_download.setVisibility(View.VISIBLE);
				}
				// A missing duration gives a scale of 0, not the recycled bar's last one.
				feeditem_detail_progressbar.setMax(feedItem.getEnclosureDuration() == null ? 0 : feedItem.getEnclosureDuration());
				// The bar shows only when the position is above 1000, so a position of 800 hides
				// it and 1500 shows it against the duration maximum.
				if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 1000)
				{
					feeditem_detail_progressbar.setProgress(feedItem.getEnclosureCurrentPosition());
					feeditem_detail_progressbar.setVisibility(View.VISIBLE);
				}
				else
				{
					feeditem_detail_progressbar.setVisibility(View.GONE);
				}
			}
			else
			{
				feeditem_detail_podcast.setVisibility(View.GONE);
				feeditem_detail_progressbar.setVisibility(View.GONE);
			}
			
			// Play and playlist follow only whether an enclosure link exists. Download is hidden
			// here for items without a link, because the block above sets it only when a link
			// exists.
			if (feedItem.getEnclosureLink() != null)
			{
				feeditem_detail_podcast_playlist.setVisibility(View.VISIBLE);
				feeditem_detail_podcast_play.setVisibility(View.VISIBLE);
			}
			else
			{
				feeditem_detail_podcast_playlist.setVisibility(View.GONE);
				feeditem_detail_podcast_play.setVisibility(View.GONE);
				feeditem_detail_podcast_download.setVisibility(View.GONE);
			}
			// Each visibility is set in both branches, so a recycled page never keeps a queued or
			// star icon from the previous item.
			if (feedItem.getIsQueued())
				feeditem_detail_playlist.setVisibility(View.VISIBLE);
			else
				feeditem_detail_playlist.setVisibility(View.GONE);
			if (feedItem.getIsStar())
				feeditem_status_star.setVisibility(View.VISIBLE);
			else
				feeditem_status_star.setVisibility(View.GONE);

			// Article status picks the icon: green when completed, red when pending, hidden
			// otherwise.
			if (feedItem.getArticleStatus() == ArticleStatusEnum.DownloadCompleted)
			{
				feeditem_status_article.setImageResource(R.drawable.article_green);
				feeditem_status_article.setVisibility(View.VISIBLE);
			}
			else if (feedItem.getArticleStatus() == ArticleStatusEnum.DownloadPending)
			{
				feeditem_status_article.setImageResource(R.drawable.article_red);
				feeditem_status_article.setVisibility(View.VISIBLE);
			}
			else
			{
				feeditem_status_article.setVisibility(View.GONE);
			}
			
			feeditem_detail_title.setText(feedItem.getTitle());
			// A null or empty author hides the subtitle; otherwise it is trimmed and upper-cased,
			// so " staff " becomes "STAFF".
			if (feedItem.getAuthor() != null && feedItem.getAuthor().length() > 0)
			{
				feeditem_detail_subtitle.setText(feedItem.getAuthor().trim().toUpperCase());
				feeditem_detail_subtitle.setVisibility(View.VISIBLE);
			}
			else
			{
				feeditem_detail_subtitle.setVisibility(View.GONE);
			}
			feeditem_detail_time.setText(DateHelper.FormatShortDate(mApplicationContext, feedItem.getPubDate()).toUpperCase() + " (" + DateHelper.TimeAgo(mApplicationContext, feedItem.getPubDate()) + ")");

			// Forces the scroll view to be visible for every bind, whatever state the recycled
			// page was left in.
			if (feeditem_detail_scrollview.getVisibility() != View.VISIBLE)
			{
				feeditem_detail_scrollview.setVisibility(View.VISIBLE);
			}
			if (feedItem.getEnclosureLink() != null)
			{
				feeditem_detail_podcast_layout.setVisibility(View.VISIBLE);
				DecimalFormat df = new DecimalFormat("#.#");
				String podcastSize = "";
				// Size is the byte length divided by 1024*1024, formatted with at most one
				// decimal: 5,767,168 bytes gives 5.5MB. A null length shows 0MB.
				if (feedItem.getEnclosureLength() == null)
				{
					podcastSize = String.format("%sMB", df.format(0));
				}
				else
				{
					podcastSize = String.format("%sMB",df.format((double) feedItem.getEnclosureLength() / (double) (1024 * 1024)));
				}
				String podcastType = "";
				if (feedItem.getEnclosureType() == null)
				{
					podcastType = mApplicationContext.getString(R.string.unknown);
				}
				else
				{
					// Matching is a case-insensitive substring test with audio checked first:
					// "Audio/MPEG" gives the audio label and "video/mp4" the video label. Anything
					// else gives the unknown label.
					if (feedItem.getEnclosureType().toLowerCase().contains("audio"))
					{
						podcastType = mApplicationContext.getString(R.string.audio);
					}
					else if (feedItem.getEnclosureType().toLowerCase().contains("video"))
					{
						podcastType = mApplicationContext.getString(R.string.video);
					}
					else
					{
						podcastType = mApplicationContext.getString(R.string.unknown);
					}
				}
				feeditem_detail_podcasttext.setVisibility(View.VISIBLE);
				// A null duration is shown as convertMediaTime(0).
				int podcastDuration = feedItem.getEnclosureDuration() != null ? feedItem.getEnclosureDuration() : 0;
				feeditem_detail_podcasttext.setText(DateHelper.convertMediaTime(podcastDuration) + " " + podcastSize + " " + podcastType);
			}
			else
			{
				feeditem_detail_podcast_layout.setVisibility(View.GONE);
			}
			
			// Bold default stays the title face when the font family setting is outside 0 to 2,
			// since no branch below then changes it.
			feeditem_detail_title.setTypeface(Typeface.DEFAULT_BOLD);
			// Font size settings 0 to 4 map to scales 0.8 to 1.2 in steps of 0.1, and any other
			// value keeps 1. Setting 3 gives a 17*1.1 = 18.7sp body and a 19*1.1 = 20.9dip title.
			float textSizeScale = 1;
			if (mApplicationContext.SettingManager.getDisplayArticleFontSize() == 0)
				textSizeScale = 0.8f;
			else if (mApplicationContext.SettingManager.getDisplayArticleFontSize() == 1)
				textSizeScale = 0.9f;
			else if (mApplicationContext.SettingManager.getDisplayArticleFontSize() == 2)
				textSizeScale = 1f;
			else if (mApplicationContext.SettingManager.getDisplayArticleFontSize() == 3)
				textSizeScale = 1.1f;
			else if (mApplicationContext.SettingManager.getDisplayArticleFontSize() == 4)
				textSizeScale = 1.2f;

			// Line spacing settings 0 to 4 map to 0, 5, 10, 15 or 20 extra pixels for
			// setLineSpacing, and any other value keeps 10.
			float textLineSpacing = 10;
			if (mApplicationContext.SettingManager.getDisplayArticleLineSpacing() == 0)
				textLineSpacing = 0f;
			else if (mApplicationContext.SettingManager.getDisplayArticleLineSpacing() == 1)
				textLineSpacing = 5f;
			else if (mApplicationContext.SettingManager.getDisplayArticleLineSpacing() == 2)
				textLineSpacing = 10f;
			else if (mApplicationContext.SettingManager.getDisplayArticleLineSpacing() == 3)
				textLineSpacing = 15f;
			else if (mApplicationContext.SettingManager.getDisplayArticleLineSpacing() == 4)
				textLineSpacing = 20f;
			
			if (mApplicationContext.SettingManager.getDisplayArticleFontFamily() == 0)
			{
				feeditem_detail_title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				feeditem_detail_description_txt.setTypeface(Typeface.SANS_SERIF);
			}
			else if (mApplicationContext.SettingManager.getDisplayArticleFontFamily() == 1)
			{
				feeditem_detail_title.setTypeface(Typeface.SERIF, Typeface.BOLD);
				feeditem_detail_description_txt.setTypeface(Typeface.SERIF);
			}
			else if (mApplicationContext.SettingManager.getDisplayArticleFontFamily() == 2)
			{
				feeditem_detail_title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				feeditem_detail_description_txt.setTypeface(Typeface.MONOSPACE);
			}
			
			// The body uses sp, so it also follows the system font scale; the header texts below
			// use dip and do not.
			feeditem_detail_description_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17 * textSizeScale);
			
			feeditem_detail_description_txt.setLineSpacing(textLineSpacing, 1.0f);

			feeditem_detail_podcasttext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * textSizeScale);
			feeditem_detail_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19 * textSizeScale);
			feeditem_detail_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * textSizeScale);
			feeditem_detail_podcasttext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * textSizeScale);
			feeditem_detail_subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * textSizeScale);
			
			mApplicationContext.ThemeManager.applyFeedItemTheme(feedItem.getIsRead(), feeditem_detail_title, feeditem_detail_time, null, feeditem_detail_podcasttext, null, null, feeditem_detail_description_txt, feeditem_detail_subtitle);

	        // Cleared before the task starts, so a recycled page does not show the previous item's
	        // body while the new one loads.
	        feeditem_detail_description_txt.setText(null);
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.article_progress);
			// A new task starts on every bind, including rebinds of the same page; each task's tag
			// check drops results for an item no longer shown.
			new RefreshTask(feeditem_detail_description_txt, progressBar, feedItem).execute();

			feeditem_detail_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
			feeditem_detail_description_txt.setFocusable(true);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		} catch (OutOfMemoryError e) {
			mApplicationContext.handleOutOfMemory();
            LoggingHelper.logError(e);
            // After an out-of-memory error, a plain empty View is returned if nothing was
            // inflated, so this path never returns null. Other exceptions leave v as it was.
            if (v == null)
            	v = new View(mApplicationContext);
		}

		return v;
	}

	/**
	 * Visibility changes are wrapped so that a failure here is only logged and cannot break the
	 * task callbacks that call them.
	 */
	private void hideProgress(ProgressBar progressBar) {
		try {
			progressBar.setVisibility(View.GONE);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}

	private void showProgress(ProgressBar progressBar) {
		try {
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			LoggingHelper.logError(e);
		}
	}
	
	/**
	 * Builds the item's body text and puts it on the page. onPreExecute shows the progress bar,
	 * doInBackground stores the spans in mSpannedDescription, and onPostExecute applies them and
	 * hides the bar. That field is the only hand-off between the steps.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void> {
	    private TextViewEx mTextViewEx;
	    private FeedItem mFeedItem;
	    private Spanned mSpannedDescription;
	    private ProgressBar mProgressBar;

	    public RefreshTask(TextViewEx textViewEx, ProgressBar progressBar, FeedItem feedItem) {
	    	mTextViewEx = textViewEx;
	    	mFeedItem = feedItem;
	    	mProgressBar =progressBar;
	    }
	    
	    @SuppressWarnings("deprecation")
		@Override
	    protected Void doInBackground(Void... params) {
	    	try {
				// All work is skipped when the view was rebound to another item before this step
				// ran; mSpannedDescription then stays null.
				if (((String)mTextViewEx.getTag()).equals(mFeedItem.getFeedItemId().toString()))
				{
					if (mFeedItem.getDescription() == null || (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadCompleted && mFeedItem.getArticle() == null))
					{
						// A missing description, or an article downloaded since the item was loaded,
						// is fetched first, so the spans below have content.
						mApplicationContext.DataManager.refreshFeedItemContent(mFeedItem);
					}
					// The screen width goes to each FeedImageGetter along with the skip-dimension
					// and smart-resize settings.
					Display display = ((WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					// With a downloaded article, the display mode picks the text: None becomes
					// Article, Article stays, and any other mode becomes Feed and shows the
					// description. Without one, the mode is forced to Feed. Each of these changes
					// the shared FeedItem.
					if (mFeedItem.getArticleStatus() == ArticleStatusEnum.DownloadCompleted)
					{
						if (mFeedItem.getDisplayMode() == DisplayModeEnum.None)
						{
							mFeedItem.setDisplayMode(DisplayModeEnum.Article);
							mSpannedDescription = mFeedItem.getArticleSpanned(mApplicationContext, 
									new FeedImageGetter(mApplicationContext, display.getWidth(), mApplicationContext.SettingManager.getDisplaySkipImageDimension(), mApplicationContext.SettingManager.getDisplaySmartResizeImage()));
						}
						else if (mFeedItem.getDisplayMode() == DisplayModeEnum.Article)
						{
							mSpannedDescription = mFeedItem.getArticleSpanned(mApplicationContext, 
									new FeedImageGetter(mApplicationContext, display.getWidth(), mApplicationContext.SettingManager.getDisplaySkipImageDimension(), mApplicationContext.SettingManager.getDisplaySmartResizeImage()));
						}
						else
						{
							mFeedItem.setDisplayMode(DisplayModeEnum.Feed);
							mSpannedDescription = mFeedItem.getDescriptionSpanned(mApplicationContext, 
									new FeedImageGetter(mApplicationContext, display.getWidth(), mApplicationContext.SettingManager.getDisplaySkipImageDimension(), mApplicationContext.SettingManager.getDisplaySmartResizeImage()));
						}
					}
					else
					{
						mFeedItem.setDisplayMode(DisplayModeEnum.Feed);
						mSpannedDescription = mFeedItem.getDescriptionSpanned(mApplicationContext, 
								new FeedImageGetter(mApplicationContext, display.getWidth(), mApplicationContext.SettingManager.getDisplaySkipImageDimension(), mApplicationContext.SettingManager.getDisplaySmartResizeImage()));
					}

				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			} catch (OutOfMemoryError e) {
				mApplicationContext.handleOutOfMemory();
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        try {
				// Checked again because the view may have been rebound while the background step
				// ran. A null mSpannedDescription here leaves the body empty.
				if (((String)mTextViewEx.getTag()).equals(mFeedItem.getFeedItemId().toString()))
				{
					mTextViewEx.setText(mSpannedDescription, BufferType.SPANNABLE);
				}
			} catch (Exception e) {
				LoggingHelper.logError(e);
			} catch (OutOfMemoryError e) {
				mApplicationContext.handleOutOfMemory();
			}
	        // Hidden even after a failure, so the spinner never stays on screen, unless the page
	        // now shows another item, whose own task hides it.
	        if (mFeedItem.getFeedItemId().toString().equals(mTextViewEx.getTag()))
	        	hideProgress(mProgressBar);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Shows the page's article_progress bar before loading starts; hideProgress in
	        // onPostExecute undoes it.
	        showProgress(mProgressBar);
	    }
	}
}
