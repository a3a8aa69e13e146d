/*
 * Applies the user's chosen display theme to activities and to the text views of feed, category
 * and feed item rows. refreshColorFromSetting loads the colors that every apply method reads, so
 * it must run first or views get the int default 0. Unread state picks primary over secondary, and
 * some views use fixed resource colors that depend on whether the theme setting is "DARK_THEME".
 */
package com.wellaren.mobile.manager;

import android.app.Activity;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;

public class ThemeManager {

	private ApplicationContext mApplicationContext;
	/**
	 * Cached colors set only by refreshColorFromSetting; read rows use the secondary one, unread
	 * rows the primary one.
	 */
	private int mFontColorPrimary;
	private int mFontColorSecondarry;
	private int mFontColorHighlight;
	private int mFontColorLink;

	public ThemeManager(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;
	}
	
	/**
	 * Paints each non-null view in the read style first, then, when wasRead is false, repaints the
	 * title and thumbnail in unread colors; any view may be passed as null and is skipped, so list
	 * rows and detail screens can share this method.
	 */
	public void applyFeedItemTheme(boolean wasRead, TextView feeditem_item_title, TextView feeditem_item_pubdate, TextView feeditem_item_snippet, TextView feeditem_item_podcasttxt, TextView feeditem_details_subtitle,
			TextView feeditem_item_thumbnail, TextView feeditem_detail_description_txt, TextView feeditem_detail_author) {

		if (feeditem_item_title != null) {
			feeditem_item_title.setTextColor(mFontColorSecondarry);
		}

		// In the light theme the thumbnail text uses fixed resource colors instead of the
		// setting-driven ones, here the dark footer color for read items.
		if (feeditem_item_thumbnail != null) {
			if (mApplicationContext.SettingManager.getDisplayColorTheme().equals("DARK_THEME")) {
				feeditem_item_thumbnail.setTextColor(mFontColorSecondarry);
			} else {
				feeditem_item_thumbnail.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_dark_footer));
			}
		}

		if (feeditem_item_pubdate != null) {
			feeditem_item_pubdate.setTextColor(mFontColorSecondarry);
		}

		if (feeditem_detail_author != null) {
			feeditem_detail_author.setTextColor(mFontColorHighlight);
		}

		if (feeditem_item_snippet != null) {
			feeditem_item_snippet.setTextColor(mFontColorSecondarry);
		}

		if (feeditem_item_podcasttxt != null) {
			feeditem_item_podcasttxt.setTextColor(mFontColorSecondarry);
		}

		if (feeditem_details_subtitle != null) {
			feeditem_details_subtitle.setTextColor(mFontColorSecondarry);
		}

		if (feeditem_detail_description_txt != null) {
			feeditem_detail_description_txt.setTextColor(mFontColorPrimary);
		}

		// Runs after the read-style pass, so for an unread item the title ends up primary,
		// overriding the secondary set above.
		if (wasRead == false) {
			if (feeditem_item_title != null) {
				feeditem_item_title.setTextColor(mFontColorPrimary);
			}
			if (feeditem_item_thumbnail != null) {
				if (mApplicationContext.SettingManager.getDisplayColorTheme().equals("DARK_THEME")) {
					feeditem_item_thumbnail.setTextColor(mFontColorPrimary);
				} else {
					feeditem_item_thumbnail.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_dark_title));
				}
			}
		}
	}

	/**
	 * An unread count above zero makes the title primary, zero or less secondary; feed and the
	 * title view must be non-null, and only the date view is optional.
	 */
	public void applyFeedTheme(Feed feed, TextView feed_item_title, TextView feed_item_pubdate) {
		if (feed.getUnreadCount() > 0) {
			feed_item_title.setTextColor(mFontColorPrimary);
		} else {
			feed_item_title.setTextColor(mFontColorSecondarry);
		}
		
		if (feed_item_pubdate != null){
			feed_item_pubdate.setTextColor(mFontColorSecondarry);
		}
	}

	public void applyGroupTheme(Category category, TextView feed_item_title) {
		if (category.getUnreadCount() > 0) {
			feed_item_title.setTextColor(mFontColorPrimary);
		} else {
			feed_item_title.setTextColor(mFontColorSecondarry);
		}
	}

	public void refreshColorFromSetting() {
		mFontColorPrimary = mApplicationContext.SettingManager.getDisplayFontColorPrimary();
		mFontColorSecondarry = mApplicationContext.SettingManager.getDisplayFontColorSecondary();
		mFontColorHighlight = mApplicationContext.getResources().getColor(R.color.cyan);
	}

	/**
	 * Any theme value other than "DARK_THEME", including an unknown one, selects the light style.
	 */
	public void setActivityTheme(Activity activity) {
		if (mApplicationContext.SettingManager.getDisplayColorTheme().equals("DARK_THEME")) {
			activity.setTheme(R.style.Theme_Dark);
		} else {
			activity.setTheme(R.style.Theme_Light);
		}
	}

}
