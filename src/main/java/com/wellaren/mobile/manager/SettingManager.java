/*
 * Wraps the app's default SharedPreferences in typed getters and, for some keys, setters, so
 * callers work with ints, booleans, strings and Constants enums instead of raw key strings. Each
 * getter and setter looks the preferences up again through the stored ApplicationContext, so this
 * object caches nothing and a getter sees the latest committed value. Many numeric settings are
 * stored as decimal text and parsed with Integer.parseInt, while others use putInt or putLong, so
 * each key must keep one stored type: reading a key as a different type makes SharedPreferences
 * throw ClassCastException. Enum getters translate stored text or number codes into enum constants
 * and fall back to a fixed constant when nothing matches. Some defaults come from the context's
 * ConfigManager or colour resources, and setting the colour theme also overwrites both font
 * colours.
 */
package com.wellaren.mobile.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants.ArticleDownloadProviderEnum;
import com.wellaren.mobile.context.Constants.ArticleListItemLayout;
import com.wellaren.mobile.context.Constants.FeedListItemLayout;
import com.wellaren.mobile.context.Constants.PlaylistRepeatEnum;
import com.wellaren.mobile.context.Constants.PlaylistShuffleEnum;
import com.wellaren.mobile.context.Constants.QuickActionBarEnum;
import com.wellaren.mobile.context.Constants.SortArticleByEnum;
import com.wellaren.mobile.context.Constants.SortFeedByEnum;
import com.wellaren.mobile.context.Constants.SortGroupByEnum;
import com.wellaren.mobile.context.Constants.SortPlaylistByEnum;
import com.wellaren.mobile.context.Constants.SwipeActionEnum;
import com.wellaren.mobile.context.Constants.VolumeKeyActionEnum;

import java.util.Date;
import java.util.Locale;

public class SettingManager {

	public static String mSecurityKey6 = "ewudr2sW";


	/**
	 * Set once in the constructor and never reassigned here; used to open the preferences and to
	 * reach ConfigManager, resources and the context's SettingManager.
	 */
	private ApplicationContext mApplicationContext;

	public SettingManager(ApplicationContext applicationContext) {
		mApplicationContext = applicationContext;

	}

	/**
	 * Empty text is returned both when the key was never written and when empty text was saved;
	 * the two cases cannot be told apart here.
	 */
	public String getAdvancedUserAgent() {
		String userAgent = "";
		userAgent = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_ADVANCED_USERAGENT", "");
		return userAgent;
	}

	/**
	 * Read with getInt, so the key must hold an int, as setApplicationLastVersionCode writes it; 0
	 * is returned before the first write.
	 */
	public int getApplicationLastVersionCode() {
		int ret = 0;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getInt("APPLICATION_LAST_VERSION_CODE", 0);
		return ret;
	}


	/**
	 * Stored as text and parsed, defaulting to 0 when unset; text that is not a decimal integer
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public int getDisplayArticleFontFamily() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_ARTICLE_FONTFAMILY", "0"));
		return ret;
	}

	/**
	 * Defaults to 2 when unset. setDisplayArticleFontSize writes through String.valueOf, so
	 * setDisplayArticleFontSize(4) stores "4" and this returns 4.
	 */
	public int getDisplayArticleFontSize() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_ARTICLE_FONTSIZE", "2"));
		return ret;
	}
	
	
	/**
	 * Numeric form of the shuffle key that getPlaylistShuffleEnum also reads; 1 here corresponds
	 * to PlaylistShuffleEnum.On and any other number to Off.
	 */
	public int getPlaylistShuffle() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_PLAYLIST_SHUFFLE", "0"));
		return ret;
	}
	
	/**
	 * Numeric form of the repeat key; getPlaylistRepeatEnum reads the same text, mapping 1 to
	 * RepeatPodcast, 2 to RepeatPlaylist and everything else to Off.
	 */
	public int getPlaylistRepeat() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_PLAYLIST_REPEAT", "0"));
		return ret;
	}
	
	/**
	 * Compares text instead of parsing it, so only the exact string "1" gives On; "01", "2" or an
	 * unset key give Off, and no parse exception can occur here.
	 */
	public PlaylistShuffleEnum getPlaylistShuffleEnum() {
		PlaylistShuffleEnum ret = PlaylistShuffleEnum.Off;
		if (PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("SETTINGS_PLAYLIST_SHUFFLE", "0")
				.equals("1"))
			ret = PlaylistShuffleEnum.On;
		else
			ret = PlaylistShuffleEnum.Off;
		return ret;
	}
	
	/**
	 * Text "1" gives RepeatPodcast and "2" gives RepeatPlaylist; any other text, including the "0"
	 * default, gives Off. For example setPlaylistRepeat(2) stores "2", which this maps to
	 * RepeatPlaylist.
	 */
	public PlaylistRepeatEnum getPlaylistRepeatEnum() {
		PlaylistRepeatEnum ret = PlaylistRepeatEnum.Off;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		if (sp.getString("SETTINGS_PLAYLIST_REPEAT", "0")
				.equals("1"))
			ret = PlaylistRepeatEnum.RepeatPodcast;
		else if (sp.getString("SETTINGS_PLAYLIST_REPEAT", "0").equals("2"))
			ret = PlaylistRepeatEnum.RepeatPlaylist;
		else
			ret = PlaylistRepeatEnum.Off;
		return ret;
	}

	/**
	 * Only the exact text GOOGLE_MOBILIZER selects GoogleMobilizer; the default text and any
	 * unrecognised value both give InstapaperMobilizer.
	 */
	public ArticleDownloadProviderEnum getUpdatesArticleDownloadProvider() {
		ArticleDownloadProviderEnum ret = ArticleDownloadProviderEnum.InstapaperMobilizer;
		if (PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("SETTINGS_UPDATES_ARTICLEDOWNLOADPROVIDER",
				"INSTAPAPER_MOBILIZER")
				.equals("GOOGLE_MOBILIZER"))
			ret = ArticleDownloadProviderEnum.GoogleMobilizer;
		else
			ret = ArticleDownloadProviderEnum.InstapaperMobilizer;
		return ret;
	}

	/**
	 * Defaults to 2 when unset; parsed from text, so non-numeric content throws
	 * NumberFormatException.
	 */
	public int getDisplayArticleLineSpacing() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_ARTICLE_LINESPACING", "2"));
		return ret;
	}

	/**
	 * Article list font size, 2 when unset, parsed from text like the other font sizes.
	 */
	public int getDisplayArticleListFontSize() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_ARTICLELIST_FONTSIZE", "2"));
		return ret;
	}

	/**
	 * False when unset; setDisplayAutoHideRead writes the same key with putBoolean.
	 */
	public boolean getDisplayAutoHideRead() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_AUTO_HIDE_READ", false);
		return ret;
	}

	public boolean getDisplayKeepStarredUnread() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_KEEPSTARREDUNREAD", false);
		return ret;
	}

	public boolean getDisplayKeepStarTop() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("SETTINGS_DISPLAY_KEEPSTARTOP",
				false);
		return ret;
	}



	/**
	 * Unlike most boolean settings here, this one is true when unset; the initial false is always
	 * replaced by the lookup result.
	 */
	public boolean getDisplayConfirmBulkActions() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_CONFIRMBULKACTIONS", true);
		return ret;
	}

	public boolean getDisplayTrueColorImage() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TRUECOLORIMAGE", false);
		return ret;
	}

	/**
	 * True when unset.
	 */
	public boolean getDisplaySmartResizeImage() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_SMARTRESIZEIMAGE", true);
		return ret;
	}
	
	/**
	 * When the key was never written, the default comes from ConfigManager; once
	 * setDisplayViewImageOnTouch has stored a value, the configured default no longer matters.
	 */
	public boolean getDisplayViewImageOnTouch() {
		boolean ret = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getBoolean(
				"SETTINGS_DISPLAY_VIEWIMAGEONTOUCH", mApplicationContext.ConfigManager.getIsViewImageOnTouch());
		return ret;
	}
	
	/**
	 * commit writes synchronously, so the next getDisplayViewImageOnTouch call sees this value.
	 */
	public void setDisplayViewImageOnTouch(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_DISPLAY_VIEWIMAGEONTOUCH", answer);
		editor.commit();
	}


	/**
	 * Defaults to 30 when unset; parsed from text, so non-numeric content throws
	 * NumberFormatException.
	 */
	public int getDisplaySkipImageDimension() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_SKIPIMAGEDIMENSION", "30"));
		return ret;
	}

	/**
	 * Defaults to 800 when unset; parsed from text like the dimension threshold above.
	 */
	public int getDisplaySkipImageSize() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_SKIPIMAGESIZE", "800"));
		return ret;
	}

	

	/**
	 * The default theme name comes from ConfigManager. The font colour getters and
	 * setDisplayColorTheme compare this text only with "DARK_THEME", so every other name is
	 * treated as the light theme there.
	 */
	public String getDisplayColorTheme() {
		String ret = "";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getString("SETTINGS_DISPLAY_COLORTHEME", mApplicationContext.ConfigManager.getDefaultTheme());
		return ret;
	}

	/**
	 * True when unset.
	 */
	public boolean getDisplayContinueOnLimit() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_CONTINUEONLIMIT", true);
		return ret;
	}

	/**
	 * Empty text when unset; no format is substituted here.
	 */
	public String getDisplayDateTimeFormat() {
		String ret = "";
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_DATETIMEFORMAT", "");
		return ret;
	}

	public boolean getDisplayDisplayFavorite() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_DISPLAYFAVORITE", true);
		return ret;
	}

	/**
	 * Feed list font size, 2 when unset, parsed from text.
	 */
	public int getDisplayFeedListFontSize() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_FEEDLIST_FONTSIZE", "2"));
		return ret;
	}

	/**
	 * Defaults to 70 when unset; parsed from text.
	 */
	public int getDisplayThumbnailDimension() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_THUMBNAILDIMENSION", "70"));
		return ret;
	}

	/**
	 * Chooses a theme-based default, reading the theme through the context's SettingManager, and
	 * returns a stored int instead when one exists. With "DARK_THEME" and nothing stored the
	 * result is R.color.theme_dark_title; any other theme name gives theme_light_title.
	 * setDisplayColorTheme writes this key, so the theme default applies only before that setter
	 * or setDisplayFontColorPrimary has run.
	 */
	public int getDisplayFontColorPrimary() {
		int ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		int defaultColor = 0;
		if (mApplicationContext.SettingManager.getDisplayColorTheme().equals("DARK_THEME")) {
			defaultColor = mApplicationContext.getResources().getColor(R.color.theme_dark_title);
		} else {
			defaultColor = mApplicationContext.getResources().getColor(R.color.theme_light_title);
		}
		ret = sp.getInt("SETTINGS_DISPLAY_FONTCOLOR_PRIMARY", defaultColor);
		return ret;
	}

	/**
	 * Same scheme as the primary colour, using the footer colours: theme_dark_footer for
	 * "DARK_THEME", theme_light_footer otherwise, unless an int is already stored.
	 */
	public int getDisplayFontColorSecondary() {
		int ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		int defaultColor = 0;
		if (mApplicationContext.SettingManager.getDisplayColorTheme().equals("DARK_THEME")) {
			defaultColor = mApplicationContext.getResources().getColor(R.color.theme_dark_footer);
		} else {
			defaultColor = mApplicationContext.getResources().getColor(R.color.theme_light_footer);
		}
		ret = sp.getInt("SETTINGS_DISPLAY_FONTCOLOR_SECONDARY", defaultColor);
		return ret;
	}

	/**
	 * When unset, the default comes from ConfigManager.getDefaultGroupFeed; a value from
	 * setDisplayGroupFeeds overrides it.
	 */
	public boolean getDisplayGroupFeeds() {
		boolean ret = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getBoolean("SETTINGS_DISPLAY_GROUPFEEDS", mApplicationContext.ConfigManager.getDefaultGroupFeed());
		return ret;
	}
	
	public void setDisplayGroupFeeds(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_DISPLAY_GROUPFEEDS", answer);
		editor.commit();
	}


	/**
	 * One-time flag: false until setHasRattingReminderShown(true) has been committed.
	 */
	public boolean getHasRattingReminderShown() {
		boolean ret = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getBoolean("HAS_RATTING_REMINDER_SHOWN", false);
		return ret;
	}

	public void setHasRattingReminderShown(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("HAS_RATTING_REMINDER_SHOWN", answer);
		editor.commit();
	}
	
	/**
	 * Same one-time flag pattern as the reminder, under its own key.
	 */
	public boolean getHasPlaylistHintShown() {
		boolean ret = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getBoolean("HAS_PLAYLIST_HINT_SHOWN", false);
		return ret;
	}

	public void setHasPlaylistHintShown(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("HAS_PLAYLIST_HINT_SHOWN", answer);
		editor.commit();
	}


	/**
	 * Stored with putInt and 0 when unset; counting is done by callers reading here and writing
	 * through setStatisticReadArticleCount.
	 */
	public int getStatisticReadArticleCount() {
		int ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getInt("STATISTIC_READ_ARTICLE_COUNT", 0);
		return ret;
	}

	public void setStatisticReadArticleCount(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("STATISTIC_READ_ARTICLE_COUNT", answer);
		editor.commit();
	}

	/**
	 * True when unset.
	 */
	public boolean getDisplayHapticOnLimit() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_HAPTICONLIMIT", true);
		return ret;
	}

	/**
	 * The default joins the JVM default locale's language and country with an underscore, for
	 * example "en_US" for English in the United States; text stored through setDisplayLanguage is
	 * returned unchanged.
	 */
	public String getDisplayLanguage() {
		String ret = "";
		
		// set default language to system language
		String defaultlanguage = Locale.getDefault().getLanguage();
		String defaultcountry = Locale.getDefault().getCountry();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getString("SETTINGS_DISPLAY_LANGUAGE", defaultlanguage + "_" + defaultcountry);
		return ret;
	}

	
	/**
	 * Text "THUMBNAIL" gives Thumbnail and "NONE" gives None; the "TOOLBAR" default and any other
	 * text give Toolbar.
	 */
	public QuickActionBarEnum getDisplayQuickActionBar() {
		QuickActionBarEnum ret = QuickActionBarEnum.Toolbar;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		if (sp.getString("SETTINGS_DISPLAY_QUICKACTIONBAR", "TOOLBAR")
				.equals("THUMBNAIL"))
			ret = QuickActionBarEnum.Thumbnail;
		else if (sp.getString("SETTINGS_DISPLAY_QUICKACTIONBAR", "TOOLBAR")
				.equals("NONE"))
			ret = QuickActionBarEnum.None;
		else
			ret = QuickActionBarEnum.Toolbar;
		return ret;
	}
	
	/**
	 * Only "CLASSIC_SIMPLE" selects ClassicSimple; "CLASSIC_RICH", the default and any unknown
	 * text all give ClassicRich.
	 */
	public ArticleListItemLayout getDisplayArticleListItemLayout() {
		ArticleListItemLayout ret = ArticleListItemLayout.ClassicRich;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		if (sp.getString("SETTINGS_DISPLAY_ARTICLELISTITEMLAYOUT", "CLASSIC_RICH")
				.equals("CLASSIC_RICH"))
			ret = ArticleListItemLayout.ClassicRich;
		else if (sp.getString("SETTINGS_DISPLAY_ARTICLELISTITEMLAYOUT", "CLASSIC_RICH")
				.equals("CLASSIC_SIMPLE"))
			ret = ArticleListItemLayout.ClassicSimple;
		else
			ret = ArticleListItemLayout.ClassicRich;
		return ret;
	}
	
	/**
	 * Same mapping as the article list layout, read from the feed list key, so the two lists are
	 * configured separately.
	 */
	public FeedListItemLayout getDisplayFeedListItemLayout() {
		FeedListItemLayout ret = FeedListItemLayout.ClassicRich;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		if (sp.getString("SETTINGS_DISPLAY_FEEDLISTITEMLAYOUT", "CLASSIC_RICH")
				.equals("CLASSIC_RICH"))
			ret = FeedListItemLayout.ClassicRich;
		else if (sp.getString("SETTINGS_DISPLAY_FEEDLISTITEMLAYOUT", "CLASSIC_RICH")
				.equals("CLASSIC_SIMPLE"))
			ret = FeedListItemLayout.ClassicSimple;
		else
			ret = FeedListItemLayout.ClassicRich;
		return ret;
	}

	/**
	 * The previous, star, open, delete, share-link and next toolbar flags are true when unset; the
	 * other share flags default to false.
	 */
	public boolean getDisplayToolbarPrevious() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_PREVIOUS", true);
		return ret;
	}

	public boolean getDisplayToolbarStar() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_STAR", true);
		return ret;
	}

	public boolean getDisplayToolbarOpen() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_OPEN", true);
		return ret;
	}

	/**
	 * A stored value always wins; ConfigManager.getIsAllowMobilize only chooses the default, true
	 * when mobilize is allowed and false otherwise.
	 */
	public boolean getDisplayToolbarMobilizeInstapaper() {
		boolean ret = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		if (mApplicationContext.ConfigManager.getIsAllowMobilize()) {
			ret = sp.getBoolean("SETTINGS_DISPLAY_TOOLBARICONS_MOBILIZE_INSTAPAPER", true);
		} else {
			ret = sp.getBoolean("SETTINGS_DISPLAY_TOOLBARICONS_MOBILIZE_INSTAPAPER", false);
		}
		return ret;
	}

	public void setDisplayToolbarMobilizeInstapaper(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_DISPLAY_TOOLBARICONS_MOBILIZE_INSTAPAPER", answer);
		editor.commit();
	}
	
	/**
	 * False when unset, unlike most toolbar flags; setDisplayToolbarMobilizeGoogle writes the same
	 * key.
	 */
	public boolean getDisplayToolbarMobilizeGoogle() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_MOBILIZE_GOOGLE", false);
		return ret;
	}
	
	public void setDisplayToolbarMobilizeGoogle(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_DISPLAY_TOOLBARICONS_MOBILIZE_GOOGLE", answer);
		editor.commit();
	}

	public boolean getDisplayToolbarDelete() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_DELETE", true);
		return ret;
	}

	public boolean getDisplayToolbarShareLink() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_SHARE_LINK", true);
		return ret;
	}

	/**
	 * False when unset, as is the Twitter share flag below.
	 */
	public boolean getDisplayToolbarShareFacebook() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_SHARE_FACEBOOK", false);
		return ret;
	}

	public boolean getDisplayToolbarShareTwitter() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_SHARE_TWITTER", false);
		return ret;
	}

	public boolean getDisplayToolbarNext() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_DISPLAY_TOOLBARICONS_NEXT", true);
		return ret;
	}

	/**
	 * Text "TOGGLE_READ", "TOGGLE_STAR" or "DELETE" selects the matching SwipeActionEnum; the
	 * "NONE" default and any other text give None. Each branch reads the key again and gets the
	 * same stored text.
	 */
	public SwipeActionEnum getDisplaySwipeLeftToRight() {
		SwipeActionEnum ret = SwipeActionEnum.None;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		if (sp.getString("SETTINGS_DISPLAY_SWIPELEFTTORIGHT", "NONE")
				.equals("TOGGLE_READ"))
			ret = SwipeActionEnum.ToggleRead;
		else if (sp.getString("SETTINGS_DISPLAY_SWIPELEFTTORIGHT", "NONE")
				.equals("TOGGLE_STAR"))
			ret = SwipeActionEnum.ToggleStar;
		else if (sp.getString("SETTINGS_DISPLAY_SWIPELEFTTORIGHT", "NONE")
				.equals("DELETE"))
			ret = SwipeActionEnum.Delete;
		else
			ret = SwipeActionEnum.None;
		return ret;
	}

	/**
	 * Same mapping as left-to-right but on its own key, so each swipe direction is set
	 * independently.
	 */
	public SwipeActionEnum getDisplaySwipeRightToLeft() {
		SwipeActionEnum ret = SwipeActionEnum.None;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		if (sp.getString("SETTINGS_DISPLAY_SWIPERIGHTTOLEFT", "NONE")
				.equals("TOGGLE_READ"))
			ret = SwipeActionEnum.ToggleRead;
		else if (sp.getString("SETTINGS_DISPLAY_SWIPERIGHTTOLEFT", "NONE")
				.equals("TOGGLE_STAR"))
			ret = SwipeActionEnum.ToggleStar;
		else if (sp.getString("SETTINGS_DISPLAY_SWIPERIGHTTOLEFT", "NONE")
				.equals("DELETE"))
			ret = SwipeActionEnum.Delete;
		else
			ret = SwipeActionEnum.None;
		return ret;
	}

	/**
	 * The stored code is parsed and switched. Codes outside 0 to 6 match no case and keep
	 * PubDateDescending, the same result as the unset default "3"; non-numeric text throws
	 * NumberFormatException before the switch.
	 */
	public SortArticleByEnum getDisplaySortArticleBy() {
		SortArticleByEnum ret = SortArticleByEnum.PubDateDescending;
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_SORTARTICLEBY", "3"))) {
			case 0:
				ret = SortArticleByEnum.UnreadFirst;
				break;
			case 1:
				ret = SortArticleByEnum.ReadFirst;
				break;
			case 2:
				ret = SortArticleByEnum.PubDateAscending;
				break;
			case 3:
				ret = SortArticleByEnum.PubDateDescending;
				break;
			case 4:
				ret = SortArticleByEnum.Title;
				break;
			case 5:
				ret = SortArticleByEnum.DownloadDateAscending;
				break;
			case 6:
				ret = SortArticleByEnum.DownloadDateDescending;
				break;
		}
		return ret;
	}
	
	/**
	 * Playlist codes are numbered differently from article codes: 2 means PubDateDescending here
	 * but PubDateAscending for articles, so a code only has meaning together with the method that
	 * reads its key. Unset or unmatched codes keep UserDefined.
	 */
	public SortPlaylistByEnum getMediaSortPlaylistBy() {
		SortPlaylistByEnum ret = SortPlaylistByEnum.UserDefined;
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_SORTPLAYLISTBY", "0"))) {
			case 0:
				ret = SortPlaylistByEnum.UserDefined;
				break;
			case 1:
				ret = SortPlaylistByEnum.PubDateAscending;
				break;
			case 2:
				ret = SortPlaylistByEnum.PubDateDescending;
				break;
			case 3:
				ret = SortPlaylistByEnum.DownloadDateAscending;
				break;
			case 4:
				ret = SortPlaylistByEnum.DownloadDateDescending;
				break;
			case 5:
				ret = SortPlaylistByEnum.Title;
				break;
		}
		return ret;
	}

	/**
	 * Codes 0 to 4 mean the same as for articles, while 5 means UserDefined instead of a
	 * download-date order; the unset default "3" and unmatched codes give PubDateDescending.
	 */
	public SortFeedByEnum getDisplaySortFeedBy() {
		SortFeedByEnum ret = SortFeedByEnum.PubDateDescending;
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_SORTFEEDBY", "3"))) {
			case 0:
				ret = SortFeedByEnum.UnreadFirst;
				break;
			case 1:
				ret = SortFeedByEnum.ReadFirst;
				break;
			case 2:
				ret = SortFeedByEnum.PubDateAscending;
				break;
			case 3:
				ret = SortFeedByEnum.PubDateDescending;
				break;
			case 4:
				ret = SortFeedByEnum.Title;
				break;
			case 5:
				ret = SortFeedByEnum.UserDefined;
				break;
		}
		return ret;

	}
	
	/**
	 * Group codes have their own numbering, with Title at 0 and UserDefined at 3; the unset
	 * default "3" and any unmatched code both give UserDefined.
	 */
	public SortGroupByEnum getDisplaySortGroupBy() {
		SortGroupByEnum ret = SortGroupByEnum.UserDefined;
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_DISPLAY_SORTGROUPBY", "3"))) {
			case 0:
				ret = SortGroupByEnum.Title;
				break;
			case 1:
				ret = SortGroupByEnum.UnreadFirst;
				break;
			case 2:
				ret = SortGroupByEnum.ReadFirst;
				break;
			case 3:
				ret = SortGroupByEnum.UserDefined;
				break;
		}
		return ret;

	}

	/**
	 * The text is read once; "NONE" and "UP_DOWN" are matched exactly, and anything else,
	 * including the "PREVIOUS_NEXT" default, gives PreviousNextArticle.
	 */
	public VolumeKeyActionEnum getDisplayVolumeKeyAction() {
		VolumeKeyActionEnum ret = VolumeKeyActionEnum.None;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		String textAction = sp.getString("SETTINGS_DISPLAY_VOLUMEKEYACTION", "PREVIOUS_NEXT");
		if (textAction.equals("NONE"))
			ret = VolumeKeyActionEnum.None;
		else if (textAction.equals("UP_DOWN"))
			ret = VolumeKeyActionEnum.ScrollUpDown;
		else
			ret = VolumeKeyActionEnum.PreviousNextArticle;
		return ret;

	}


	/**
	 * Stored as int code 0 or 1 rather than text. When unset, ConfigManager's default mode is
	 * turned into a code first (Grid becomes 1, anything else 0), so one rule covers stored and
	 * default values: only 1 gives Grid, and any other number, such as 2, gives List.
	 */
	public FeedItemDisplayModeEnum getFeedItemDisplayMode() {
		FeedItemDisplayModeEnum ret = FeedItemDisplayModeEnum.List;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);

		int defaultMode = 0;
		
		if (mApplicationContext.ConfigManager.getDefaultDisplayMode() == FeedItemDisplayModeEnum.Grid) {
			defaultMode = 1;
		}

		int displayMode = sp.getInt("SETTINGS_FEEDITEM_DISPLAY_MODE", defaultMode);
		if (displayMode == 1) {
			ret = FeedItemDisplayModeEnum.Grid;
		}

		return ret;
	}

	/**
	 * False when unset; setFullscreen writes the same key.
	 */
	public boolean getFullscreen() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("SETTINGS_FULLSCREEN",
				false);
		return ret;
	}
	
	/**
	 * Empty text when unset.
	 */
	public String getGoogleReaderAccountName() {
		String ret = "";
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("SETTINGS_GOOGLE_READER_ACCOUNT_NAME",
				"");
		return ret;
	}

	/**
	 * Initialises lazily: when nothing, or 0, is stored, it saves the current time through
	 * setLastClearCache and returns that same value. The first call therefore starts the
	 * clear-cache clock, and later calls return the saved epoch milliseconds.
	 */
	public long getLastClearCache() {
		long ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getLong("SETTING_LASTCLEARCACHE", 0);
		if (ret == 0) {
			Date date = new Date();
			setLastClearCache(date.getTime());
			ret = date.getTime();
		}
		return ret;
	}

	/**
	 * Unlike getLastClearCache, 0 is returned as is when no sync time is stored, and nothing is
	 * written.
	 */
	public long getLastSync() {
		long ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getLong("SETTING_LASTSYNC", 0);
		return ret;
	}

	/**
	 * Stored as text and -1 when unset. setMediaLastPlayedFeedItemId accepts any String, so it
	 * must be given a decimal integer or this parse throws NumberFormatException.
	 */
	public int getMediaLastPlayedFeedItemId() {
		int ret = -1;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_MEDIA_LASTPLAYEDFEEDITEMID", "-1"));
		return ret;
	}

	/**
	 * True when unset; the power-removal and headset-reaction flags below default to false.
	 */
	public boolean getMediaPauseHeadsetDisconnected() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_MEDIA_PAUSE_HEADSET_DISCONNECTED", true);
		return ret;
	}

	public boolean getMediaPausePowerRemoval() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_MEDIA_PAUSE_POWER_REMOVAL", false);
		return ret;
	}

	public boolean getMediaReactToHeadset() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_MEDIA_REACT_TO_HEADSET", false);
		return ret;
	}

	/**
	 * Read with getInt and 10 when unset, so the key must hold an int, not text.
	 */
	public int getMediaSkipSeconds() {
		int ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getInt("SETTINGS_MEDIA_SKIPSECOND", 10);
		return ret;
	}

	/**
	 * True when unset.
	 */
	public boolean getMessageAutoCleanUpKeepStar() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_MESSAGE_AUTO_CLEANUP_KEEP_STAR", true);
		return ret;
	}

	/**
	 * Parsed from text and 0 when unset; the unread counterpart below works the same way.
	 */
	public int getMessageAutoCleanUpRead() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_MESSAGE_AUTO_CLEANUP_READ", "0"));
		return ret;
	}

	public int getMessageAutoCleanUpUnread() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_MESSAGE_AUTO_CLEANUP_UNREAD", "0"));
		return ret;
	}

	/**
	 * The default is the text "2", built by concatenation to fit the string-stored key and then
	 * parsed back to 2.
	 */
	public int getMessageClearCacheInterval() {
		int ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = Integer.parseInt(sp.getString("SETTINGS_MESSAGE_CLEARCACHEINTERVAL", 2 + ""));
		return ret;
	}

	public boolean getMessageKeepUnreadItems() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_MESSAGE_KEEPUNREADITEMS", true);
		return ret;
	}

	/**
	 * Parsed from text and 0 when unset.
	 */
	public int getMessageLimit() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_MESSAGE_LIMIT", "0"));
		return ret;
	}

	/**
	 * True when unset.
	 */
	public boolean getMessageSdCardForStorage() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_MESSAGE_SDCARDFORSTORAGE", true);
		return ret;
	}

	public boolean getNotificationsFlashLight() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_NOTIFICATIONS_FLASHLIGHT", false);
		return ret;
	}

	/**
	 * True when unset, while flash light and vibrate default to false.
	 */
	public boolean getNotificationsNotification() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_NOTIFICATIONS_NOTIFICATION", true);
		return ret;
	}

	/**
	 * Empty text when unset.
	 */
	public String getNotificationsRingtone() {
		String ret = "";
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("SETTINGS_NOTIFICATIONS_RINGTONE",
				"");
		return ret;
	}

	public boolean getNotificationsVibrate() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_NOTIFICATIONS_VIBRATE", false);
		return ret;
	}


	/**
	 * Records the trial start on first use: when no timestamp is stored, the current time is
	 * committed and returned; otherwise the stored milliseconds are wrapped in a new Date. Each
	 * later call returns the first call's moment, and a stored 0 counts as unset, so the next call
	 * records a new start.
	 */
	public Date getTrialStart() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		Date date = new Date();
		if (sp.getLong("SETTINGS_TRIAL_START_DATE", 0) == 0) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("SETTINGS_TRIAL_START_DATE", date.getTime());
			editor.commit();
		} else {
			date = new Date(sp.getLong("SETTINGS_TRIAL_START_DATE", 0));
		}
		return date;
	}

	/**
	 * False until setTrialUnlocked(true) has been committed.
	 */
	public boolean getTrialUnlocked() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("SETTINGS_TRIAL_UNLOCKED",
				false);
		return ret;
	}

	/**
	 * When unset, the default comes from ConfigManager.getDefaultAutoUpdate; setUpdatesAuto
	 * overrides it.
	 */
	public boolean getUpdatesAuto() {
		boolean ret = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getBoolean("SETTINGS_UPDATES_AUTO", mApplicationContext.ConfigManager.getDefaultAutoUpdate());
		return ret;
	}

	public boolean getUpdatesNoDataInRoaming() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_UPDATES_NODATAINROAMING", false);
		return ret;
	}

	/**
	 * The ConfigManager default is an int turned into text only to fit the string-stored key, then
	 * parsed back: a configured 60 becomes "60" and returns 60. setUpdatesUpdateInterval stores
	 * text the same way.
	 */
	public int getUpdatesUpdateInterval() {
		int ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = Integer.parseInt(sp.getString("SETTINGS_UPDATES_UPDATEINTERVAL",
				mApplicationContext.ConfigManager.getDefaultUpdateInterval() + ""));
		return ret;
	}

	public boolean getUpdatesUpdateOnStartup() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_UPDATES_UPDATE_ON_STARTUP", false);
		return ret;
	}

	public boolean getUpdatesWifiOnly() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_UPDATES_WIFIONLY", false);
		return ret;
	}

	public boolean getUpdatesWifiOnlyImage() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_UPDATES_WIFIONLY_IMAGE", false);
		return ret;
	}

	public boolean getUpdatesWifiOnlyPodcast() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean(
				"SETTINGS_UPDATES_WIFIONLY_PODCAST", false);
		return ret;
	}

	/**
	 * Read with getInt and 0 until setWidgetPosition has stored a value.
	 */
	public int getWidgetPosition() {
		int ret = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		ret = sp.getInt("SETTINGS_WIDGET_POSITION", 0);
		return ret;
	}

	

	/**
	 * Stored with putInt, matching the getInt read in getApplicationLastVersionCode.
	 */
	public void setApplicationLastVersionCode(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("APPLICATION_LAST_VERSION_CODE", answer);
		editor.commit();

	}


	/**
	 * String.valueOf keeps the stored type as text so getDisplayArticleFontSize can read it with
	 * getString; storing an int here would make that read throw ClassCastException.
	 */
	public void setDisplayArticleFontSize(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_DISPLAY_ARTICLE_FONTSIZE", String.valueOf(answer));
		editor.commit();

	}
	
	/**
	 * Writes the code as text for both repeat getters; for example 1 becomes "1", which
	 * getPlaylistRepeatEnum maps to RepeatPodcast.
	 */
	public void setPlaylistRepeat(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_PLAYLIST_REPEAT", String.valueOf(answer));
		editor.commit();
	}

	/**
	 * Writes the code as text; only 1 reads back as PlaylistShuffleEnum.On.
	 */
	public void setPlaylistShuffle(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_PLAYLIST_SHUFFLE", String.valueOf(answer));
		editor.commit();
	}
	
	public void setDisplayAutoHideRead(boolean answer) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_DISPLAY_AUTO_HIDE_READ", answer);
		editor.commit();
		
	}


	/**
	 * False until setRssDemonUpgraded(true) has been committed.
	 */
	public boolean getRssDemonUpgraded() {
		boolean ret = false;
		ret = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("SETTINGS_RSSDEMON_UPGRADED",
				false);
		return ret;
	}

	public void setRssDemonUpgraded(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_RSSDEMON_UPGRADED", answer);
		editor.commit();

	}

	/**
	 * Applies a theme and resets both font colours to that theme's resource colours. The two
	 * colour setters each commit their own editor at once, so the colours are saved before this
	 * editor's commit writes the theme name, and any custom font colour saved earlier is replaced.
	 * answer must not be null, since equals is called on it. For example "DARK_THEME" stores
	 * theme_dark_title and theme_dark_footer; any other name stores the light pair.
	 */
	public void setDisplayColorTheme(String answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_DISPLAY_COLORTHEME", answer);
		if (answer.equals("DARK_THEME")) {
			setDisplayFontColorPrimary(mApplicationContext.getResources().getColor(R.color.theme_dark_title));
			setDisplayFontColorSecondary(mApplicationContext.getResources().getColor(R.color.theme_dark_footer));
		} else {
			setDisplayFontColorPrimary(mApplicationContext.getResources().getColor(R.color.theme_light_title));
			setDisplayFontColorSecondary(mApplicationContext.getResources().getColor(R.color.theme_light_footer));
		}
		editor.commit();
	}

	/**
	 * A stored value overrides the theme default in getDisplayFontColorPrimary until the next
	 * setDisplayColorTheme call replaces it.
	 */
	public void setDisplayFontColorPrimary(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("SETTINGS_DISPLAY_FONTCOLOR_PRIMARY", answer);
		editor.commit();

	}

	/**
	 * Same as the primary colour but for the secondary key read by getDisplayFontColorSecondary.
	 */
	public void setDisplayFontColorSecondary(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("SETTINGS_DISPLAY_FONTCOLOR_SECONDARY", answer);
		editor.commit();
	}

	/**
	 * Any text is stored unchanged and replaces the locale-derived default in getDisplayLanguage.
	 */
	public void setDisplayLanguage(String answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_DISPLAY_LANGUAGE", answer);
		editor.commit();
	}

	/**
	 * Encodes Grid as 1 and every other value as 0, the inverse of getFeedItemDisplayMode; a null
	 * answer does not equal Grid and is stored as 0.
	 */
	public void setFeedItemDisplayMode(FeedItemDisplayModeEnum answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		if (answer == FeedItemDisplayModeEnum.Grid) {
			editor.putInt("SETTINGS_FEEDITEM_DISPLAY_MODE", 1);
		} else {
			editor.putInt("SETTINGS_FEEDITEM_DISPLAY_MODE", 0);
		}
		editor.commit();
	}

	

	public void setFullscreen(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_FULLSCREEN", answer);
		editor.commit();
	}
	
	public void setGoogleReaderAccountName(String answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_GOOGLE_READER_ACCOUNT_NAME", answer);
		editor.commit();
	}

	

	/**
	 * getLastClearCache treats a stored 0 as unset and replaces it with the current time on its
	 * next read.
	 */
	public void setLastClearCache(long answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("SETTING_LASTCLEARCACHE", answer);
		editor.commit();
	}

	/**
	 * Stored as given with putLong; unlike the clear-cache time, 0 is never replaced on read.
	 */
	public void setLastSync(long answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("SETTING_LASTSYNC", answer);
		editor.commit();
	}

	/**
	 * Any text is stored, but getMediaLastPlayedFeedItemId parses it as an int.
	 */
	public void setMediaLastPlayedFeedItemId(String answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_MEDIA_LASTPLAYEDFEEDITEMID", answer);
		editor.commit();
	}

	

	public void setTrialUnlocked(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_TRIAL_UNLOCKED", answer);
		editor.commit();
	}

	/**
	 * Once written, the ConfigManager default no longer affects getUpdatesAuto.
	 */
	public void setUpdatesAuto(boolean answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("SETTINGS_UPDATES_AUTO", answer);
		editor.commit();
	}

	
	/**
	 * Stored as text with String.valueOf so getUpdatesUpdateInterval can parse it.
	 */
	public void setUpdatesUpdateInterval(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_UPDATES_UPDATEINTERVAL", String.valueOf(answer));
		editor.commit();
	}

	public void setWidgetPosition(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("SETTINGS_WIDGET_POSITION", answer);
		editor.commit();

	}
	
	/**
	 * Stored as text; getTranslateLanguage parses it back and returns 16 when unset.
	 */
	public void setTranslateLanguage(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_TRANSLATE_LANGUAGE", String.valueOf(answer));
		editor.commit();
	}
	
	/**
	 * The initial 16 is always replaced by the parsed value, which is also 16 when the key is
	 * absent; non-numeric text throws NumberFormatException.
	 */
	public int getTranslateLanguage() {
		int ret = 16;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_TRANSLATE_LANGUAGE", "16"));
		return ret;
	}

	/**
	 * Stored as text with String.valueOf for getSleepTimerProgress to parse.
	 */
	public void setSleepTimerProgress(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_SLEEP_TIMER_PROGRESS", String.valueOf(answer));
		editor.commit();
	}
	
	/**
	 * Returns 29 when unset; the initial 29 is always replaced by the parsed value.
	 */
	public int getSleepTimerProgress() {
		int ret = 29;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_SLEEP_TIMER_PROGRESS", "29"));
		return ret;
	}
	
	/**
	 * Stored as text; getCleanUpUnreadDays parses it and returns 0 when unset.
	 */
	public void setCleanUpUnreadDays(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_CLEAN_UP_UNREAD_DAYS", String.valueOf(answer));
		editor.commit();
	}
	
	public int getCleanUpUnreadDays() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_CLEAN_UP_UNREAD_DAYS", "0"));
		return ret;
	}
	
	/**
	 * Stored as text; getCleanUpReadDays parses it and returns 0 when unset.
	 */
	public void setCleanUpReadDays(int answer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SETTINGS_CLEAN_UP_READ_DAYS", String.valueOf(answer));
		editor.commit();
	}
	
	public int getCleanUpReadDays() {
		int ret = 0;
		ret = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(
				"SETTINGS_CLEAN_UP_READ_DAYS", "0"));
		return ret;
	}

	
	/**
	 * The two display modes saved by setFeedItemDisplayMode as int codes, Grid as 1 and List as 0.
	 */
	public enum FeedItemDisplayModeEnum {
		Grid, List
	}
}
