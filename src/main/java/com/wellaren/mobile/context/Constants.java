/*
 * Holds shared app-wide choices as enums: ad networks, list layouts, sort orders, swipe and
 * volume-key actions, display filters, download providers and playlist modes. It also defines
 * integer ids for notifications, UI views and progress notifications, which other code uses as
 * keys.
 */
package com.wellaren.mobile.context;

public class Constants {

	public static final String APP_TAG = "wellaren";

	/**
	 * ApplicationContext starts with None and rotates only among Millennial, AdMob and InMobi. It
	 * compares values by identity, so reordering these constants does not change that rotation.
	 */
	public enum AdNetwork {
		None,
		AdMob,
		Millennial,
		MoPub,
		InMobi,
	}

	public enum FeedListItemLayout {
		ClassicRich,
		ClassicSimple,
	}

	public enum ArticleListItemLayout {
		ClassicRich,
		ClassicSimple,
	}

	public enum SortFeedByEnum {
		UnreadFirst,
		ReadFirst,
		PubDateAscending,
		PubDateDescending,
		Title,
		UserDefined,
	}

	public enum SortArticleByEnum {
		UnreadFirst,
		ReadFirst,
		PubDateAscending,
		PubDateDescending,
		Title,
		DownloadDateAscending,
		DownloadDateDescending,
	}

	public enum SortGroupByEnum {
		Title,
		UnreadFirst,
		ReadFirst,
		UserDefined,
	}

	public enum SwipeActionEnum {
		None,
		ToggleRead,
		ToggleStar,
		Delete,
	}

	public enum DisplayTypeEnum {
		Latest,
		Unread,
		Star,
		Podcast,
		Source,
		All,
		Search,
	}

	public enum QuickActionBarEnum {
		None,
		Thumbnail,
		Toolbar,
	}

	public enum ArticleDownloadProviderEnum {
		InstapaperMobilizer,
		GoogleMobilizer,
	}


	public enum PlaylistShuffleEnum {
		Off,
		On,
	}

	public enum VolumeKeyActionEnum {
		None,
		ScrollUpDown,
		PreviousNextArticle,
	}

	public enum PlaylistRepeatEnum {
		Off,
		RepeatPodcast,
		RepeatPlaylist,
	}

	public enum SortPlaylistByEnum {
		UserDefined,
		PubDateAscending,
		PubDateDescending,
		Title,
		DownloadDateAscending,
		DownloadDateDescending,
	}

	// notification
	public final static int NOTIFICATION_SERVICE_RESULT = 0;
	public final static int NOTIFICATION_MEDIA_PROGRESS = 2;



	// ui view
	public final static int VIEW_SETTINGS = 0;
	public final static int VIEW_BACKUPRESTORE = 1;
	public final static int VIEW_LICENSE = 2;
	public final static int VIEW_ABOUT = 3;
	public final static int VIEW_PROGRESS_DIALOG = 4;
	public final static int VIEW_FEEDITEM_DETAIL = 5;
	public final static int VIEW_FEEDITEM = 6;
	public final static int VIEW_MANAGE_SOURCE = 7;
	public final static int VIEW_MANAGE_SOURCE_CHOICE = 8;
	public final static int VIEW_MANAGE_SOURCE_URL = 9;
	public final static int VIEW_MANAGE_SOURCE_OPML = 10;
	public final static int VIEW_MANAGE_SOURCE_SEARCH = 11;
	public final static int VIEW_MANAGE_SOURCE_GOOGLE = 12;
	public final static int VIEW_MANAGE_SOURCE_PROPERTY = 13;
	public final static int VIEW_GOOGLE_ACCOUNT = 14;
	public final static int VIEW_MANAGE_ADD_CATEGORY = 15;
	public final static int VIEW_MANAGE_UPDATE_CATEGORY = 16;
	public final static int VIEW_CATEGORY_PICKER = 18;
	public final static int VIEW_MANAGE_CATEGORY = 17;
	public final static int VIEW_MANAGE_ORGANIZE_FEED = 19;
	public final static int VIEW_SLEEP_TIMER = 20;
	public final static int VIEW_TRANSLATE = 21;

	// progress
	public static final int PROGRESS_NOTIFICATION_ID = 4303274;
	public static final int SERVICE_PROGRESS_NOTIFICATION_ID = 4303275;

}
