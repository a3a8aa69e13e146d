/*
 * Loads the application's build-time configuration once, when constructed, from the raw metadata
 * resource: the encrypted text is decrypted with a key joined from six pieces held by different
 * classes and then parsed as JSON. Scalar settings are kept as strings and converted by the
 * getters on each call, while sources, languages and source providers become lists. When the JSON
 * names a package other than the running one, the ad-related values are overridden. Any failure
 * during loading replaces most values with built-in defaults, so the getters keep returning values
 * after a bad or missing resource.
 */
package com.wellaren.mobile.manager;

import android.content.Context;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.AboutActivity;
import com.wellaren.mobile.activity.AllActivity;
import com.wellaren.mobile.activity.MainActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.Language;
import com.wellaren.mobile.entity.Source;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.util.DesEncrypter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigManager {

    // region Constants

    // Literal
    private String CONFIG_ADMOB_PUBLISHER_ID;
    private String CONFIG_APPLICATION_FOLDER;
    private String CONFIG_CONTACT_US_EMAIL;
    private String CONFIG_SHARE_US_LINK;
    private String CONFIG_WAKE_LOCK_TAG;
    /**
     * Has no getter; InitConfig only compares it with the running package name. The fallback path
     * never assigns it.
     */
    private String CONFIG_PACKAGE_NAME;
    private String CONFIG_PRO_LICENSE_PACKAGE_NAME;
    private String CONFIG_SKIP_IMAGE_DIMENSION;
    private String CONFIG_SOURCE_VERSION_NAME;
    /**
     * Passed through as text; both override paths set it to HEADER+FOOTER.
     */
    private String CONFIG_AD_LOCATION;
    private String CONFIG_FEEDBACK_EMAIL;
    private String CONFIG_HELP_LINK;
    private String CONFIG_GOOGLE_ANALYTIC_UA_CODE;

    // Application flag
    private String CONFIG_ARTICLE_SHOW_SOURCE;
    /**
     * Both override paths force this to "true", whatever the JSON says.
     */
    private String CONFIG_SHOW_AD;
    private String CONFIG_ALLOW_MANAGE_SOURCES;
    private String CONFIG_ALLOW_FEED_PROPERTY;
    private String CONFIG_ALLOW_DOWNLOAD_ARTICLE;
    private String CONFIG_ALLOW_MOBILIZE;
    private String CONFIG_ALLOW_FAVORITE;
    private String CONFIG_SYNC_SOURCE_ON_UPGRADE;
    private String CONFIG_TAB_ICON_ALPHA;
    private String CONFIG_ALLOW_RATTINGREMINDER;
    private String CONFIG_SHOW_MENU_HELP_US;
    private String CONFIG_VIEW_IMAGE_ON_TOUCH;

    private String CONFIG_SHOW_TAB_ALL;
    private String CONFIG_SHOW_TAB_LATEST;
    private String CONFIG_SHOW_TAB_UNREAD;
    private String CONFIG_SHOW_TAB_SOURCE;
    private String CONFIG_SHOW_TAB_WEB;
    private String CONFIG_SHOW_TAB_STAR;
    private String CONFIG_SHOW_TAB_PODCAST;
    private String CONFIG_SUPPORT_PODCAST;

    private String CONFIG_GALLERY_NAVIGATOR;
    private String CONFIG_TAB_ON_COLOR;
    private String CONFIG_TAB_OFF_COLOR;

    /**
     * Comma-separated tab codes; getIsShowSourceTab trims each entry and matches SOURCE
     * case-sensitively.
     */
    private String CONFIG_SHOW_TABS;

    private String CONFIG_WEB_TAB_URL;
    private String CONFIG_PRO_LINK;
    /**
     * Integer text parsed by getTrialPeriod; both override paths set it to "0".
     */
    private String CONFIG_TRIAL_PERIOD;

    // Default value
    private String CONFIG_DEFAULT_DISPLAY_MODE;
    private String CONFIG_DEFAULT_GROUP_FEED;
    private String CONFIG_DEFAULT_AUTO_UPDATE;
    private String CONFIG_DEFAULT_UPDATE_INTERVAL;
    private String CONFIG_DEFAULT_THEME;

    private String CONFIG_ELITE_LINK;

    // endregion

    // region Fields
    private List<Source> mSources;
    /**
     * Built from LANGUAGE in JSON order, or holding only English after a failure; it is never null
     * once the constructor returns.
     */
    private List<Language> mLanguages;
    /**
     * Unlike the other two lists this can be null: InitConfig builds it only when SOURCE_PROVIDER
     * is present and not JSON null, and sets it to null when reading that list fails.
     */
    private List<String> mSourceProviders;

    /**
     * Used for the raw resource and the running package name, and kept after construction so the
     * public InitConfig can run again.
     */
    private Context mContext;

    // endregion

    // region Constructors
    public ConfigManager(Context context) {
        this.mContext = context;
        // Loading happens here, so every getter has values right after construction and nothing is
        // read lazily.
        this.InitConfig();
    }

    // endregion

    // region Methods

    // Literal
    public String getAdLocation() {
        return CONFIG_AD_LOCATION;
    }

    public String getAdmobPublisherId() {
        return CONFIG_ADMOB_PUBLISHER_ID;
    }

    public String getApplicationFolder() {
        return CONFIG_APPLICATION_FOLDER;
    }

    public String getContactUsEmail() {
        return CONFIG_CONTACT_US_EMAIL;
    }

    public boolean getDefaultAutoUpdate() {
        // "true" in any letter case is true, anything else false. The same holds for the other
        // boolean getters.
        return this.CONFIG_DEFAULT_AUTO_UPDATE.toLowerCase().equals("true");
    }

    public SettingManager.FeedItemDisplayModeEnum getDefaultDisplayMode() {
        // Exact, case-sensitive match: only "GRID" gives Grid, while "grid", "LIST" or anything
        // else gives List.
        if (this.CONFIG_DEFAULT_DISPLAY_MODE.equals("GRID")) {
            return SettingManager.FeedItemDisplayModeEnum.Grid;
        } else {
            return SettingManager.FeedItemDisplayModeEnum.List;
        }
    }

    public String getDefaultTheme() {
        return this.CONFIG_DEFAULT_THEME;
    }

    public int getDefaultUpdateInterval() {
        // Throws NumberFormatException if the value is not an integer.
        return Integer.parseInt(this.CONFIG_DEFAULT_UPDATE_INTERVAL);
    }

    public String getEliteLink() {
        return CONFIG_ELITE_LINK;
    }

    public String getGalleryNavigator() {
        return CONFIG_GALLERY_NAVIGATOR;
    }

    /**
     * Neither override path assigns this, so after a loading failure it returns whatever was read
     * before the failure, or null if reading stopped earlier.
     */
    public String getGoogleAnalyticUACode() {
        return CONFIG_GOOGLE_ANALYTIC_UA_CODE;
    }

    public boolean getIsArticleShowSource() {
        return this.CONFIG_ARTICLE_SHOW_SOURCE.toLowerCase().equals("true");
    }

    public boolean getIsShowAd() {
        return this.CONFIG_SHOW_AD.toLowerCase().equals("true");
    }

    public boolean getDefaultGroupFeed() {
        return this.CONFIG_DEFAULT_GROUP_FEED.toLowerCase().equals("true");
    }

    public boolean getIsAllowFeedProperty() {
        return this.CONFIG_ALLOW_FEED_PROPERTY.toLowerCase().equals("true");
    }

    public boolean getIsViewImageOnTouch() {
        return this.CONFIG_VIEW_IMAGE_ON_TOUCH.toLowerCase().equals("true");
    }

    public boolean getIsAllowMobilize() {
        return this.CONFIG_ALLOW_MOBILIZE.toLowerCase().equals("true");
    }

    public boolean getIsAllowDownloadArticle() {
        return this.CONFIG_ALLOW_DOWNLOAD_ARTICLE.toLowerCase().equals("true");
    }

    public boolean getIsAllowRattingReminder() {
        return this.CONFIG_ALLOW_RATTINGREMINDER.toLowerCase().equals("true");
    }

    public boolean getIsShowMenuHelpUs() {
        return this.CONFIG_SHOW_MENU_HELP_US.toLowerCase().equals("true");
    }

    public boolean getIsSyncSourceOnUpgrade() {
        return this.CONFIG_SYNC_SOURCE_ON_UPGRADE.toLowerCase().equals("true");
    }

    public boolean getIsAllowFavorite() {
        return this.CONFIG_ALLOW_FAVORITE.toLowerCase().equals("true");
    }

    public boolean getIsAllowManageSources() {
        return this.CONFIG_ALLOW_MANAGE_SOURCES.toLowerCase().equals("true");
    }

    public boolean getIsShowTabAll() {
        return this.CONFIG_SHOW_TAB_ALL.toLowerCase().equals("true");
    }

    public boolean getIsShowTabLatest() {
        return this.CONFIG_SHOW_TAB_LATEST.toLowerCase().equals("true");
    }

    public boolean getIsShowTabPodcast() {
        return this.CONFIG_SHOW_TAB_PODCAST.toLowerCase().equals("true");
    }

    public boolean getIsShowTabSource() {
        return this.CONFIG_SHOW_TAB_SOURCE.toLowerCase().equals("true");
    }

    public boolean getIsShowTabStar() {
        return this.CONFIG_SHOW_TAB_STAR.toLowerCase().equals("true");
    }

    public boolean getIsShowTabUnread() {
        return this.CONFIG_SHOW_TAB_UNREAD.toLowerCase().equals("true");
    }

    public boolean getIsShowTabWeb() {
        return this.CONFIG_SHOW_TAB_WEB.toLowerCase().equals("true");
    }

    public boolean getIsSupportPodcast() {
        return this.CONFIG_SUPPORT_PODCAST.toLowerCase().equals("true");
    }

    /**
     * Returns the held list itself, so a change made by one caller is seen by every later caller.
     */
    public List<Language> getLanguages() {
        return this.mLanguages;
    }

    public String getShareUsLink() {
        return this.CONFIG_SHARE_US_LINK;
    }

    public String getShowTabs() {
        return this.CONFIG_SHOW_TABS;
    }

    public boolean getIsShowSourceTab() {
        // Both conditions must hold: SOURCE is in the tab list and the source-tab flag is true.
        // E.g. " ALL, SOURCE " with flag "TRUE" gives true, the same list with flag "false" gives
        // false, and "ALL,source" gives false with any flag.
        String[] mTabs = this.getShowTabs().split(",");
        boolean isShowSource = false;
        for (String mTab : mTabs) {
            if (mTab.trim().equals("SOURCE") && this.getIsShowTabSource()) {
                isShowSource = true;
                break;
            }
        }
        return isShowSource;
    }

    public List<String> getSourceProviders() {
        // May be null; see mSourceProviders.
        return this.mSourceProviders;
    }

    public List<Source> getSources() {
        return this.mSources;
    }

    public String getSourceVersionName() {
        return CONFIG_SOURCE_VERSION_NAME;
    }

    public boolean getTabIconAlpha() {
        return CONFIG_TAB_ICON_ALPHA.toLowerCase().equals("true");
    }

    public String getTabOffColor() {
        return CONFIG_TAB_OFF_COLOR;
    }

    public String getTabOnColor() {
        return CONFIG_TAB_ON_COLOR;
    }

    public int getTrialPeriod() {
        // Throws NumberFormatException on non-integer text; both override paths store "0", so on
        // those paths it returns 0.
        return Integer.parseInt(CONFIG_TRIAL_PERIOD);
    }

    public String getWakeLockTag() {
        return this.CONFIG_WAKE_LOCK_TAG;
    }

    public String getWebTabUrl() {
        return CONFIG_WEB_TAB_URL;
    }

    public String getProLink() {
        return CONFIG_PRO_LINK;
    }

    public String getFeedbackEmail() {
        // Blank counts as absent: null, "" and "   " all yield null, while any other text is
        // returned untrimmed.
        if (this.CONFIG_FEEDBACK_EMAIL == null
                || this.CONFIG_FEEDBACK_EMAIL.trim().equals("")) {
            return null;
        }
        return this.CONFIG_FEEDBACK_EMAIL;
    }

    public String getHelpLink() {
        // Same rule as getFeedbackEmail: a missing or whitespace-only link comes back as null.
        if (this.CONFIG_HELP_LINK == null
                || this.CONFIG_HELP_LINK.trim().equals("")) {
            return null;
        }
        return this.CONFIG_HELP_LINK;
    }

    // endregion

    public String mSecurityKey4 = "WeChap3awEbr";

    public String getProLicensePackageName() {
        return this.CONFIG_PRO_LICENSE_PACKAGE_NAME;
    }

    public void InitConfig() {
        try {
            // Lines are appended with no separator, so line breaks in the resource are dropped
            // before decryption.
            StringBuilder text = new StringBuilder();
            InputStream fstream = mContext.getResources().openRawResource(
                    R.raw.metadata);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                text.append(strLine);
            }
            in.close();
            br.close();
            fstream.close();

            // The key is the six pieces joined in exactly this order and must equal the key the
            // resource was encrypted with; otherwise the result will not parse as this JSON and
            // the catch block's defaults apply.
            DesEncrypter encrypter = new DesEncrypter(
                    AboutActivity.mSecurityKey1
                            + AllActivity.mSecurityKey2
                            + MainActivity.mSecurityKey3 + this.mSecurityKey4
                            + NetworkManager.mSecurityKey5
                            + SettingManager.mSecurityKey6);
            String textDecrypt = encrypter.decrypt(text.toString());

            // The JSONObject constructor throws on text that is not a JSON object, so a bad
            // decryption lands in the catch block before any value is stored.
            JSONObject jObject = new JSONObject(textDecrypt);
            // getString throws if a key is missing, which aborts the rest of loading; the catch
            // block's defaults then apply.
            this.CONFIG_PACKAGE_NAME = jObject.getString("CONFIG_PACKAGE_NAME");
            this.CONFIG_SOURCE_VERSION_NAME = jObject.getString("CONFIG_SOURCE_VERSION_NAME");
            this.CONFIG_WAKE_LOCK_TAG = jObject.getString("CONFIG_WAKE_LOCK_TAG");
            this.CONFIG_APPLICATION_FOLDER = jObject.getString("CONFIG_APPLICATION_FOLDER");
            this.CONFIG_ELITE_LINK = jObject.getString("CONFIG_ELITE_LINK");
            this.CONFIG_CONTACT_US_EMAIL = jObject.getString("CONFIG_CONTACT_US_EMAIL");
            this.CONFIG_SHARE_US_LINK = jObject.getString("CONFIG_SHARE_US_LINK");
            this.CONFIG_SKIP_IMAGE_DIMENSION = jObject.getString("CONFIG_SKIP_IMAGE_DIMENSION");
            this.CONFIG_ALLOW_MANAGE_SOURCES = jObject.getString("CONFIG_ALLOW_MANAGE_SOURCES");
            this.CONFIG_SHOW_MENU_HELP_US = jObject.getString("CONFIG_SHOW_MENU_HELP_US");
            this.CONFIG_ALLOW_FAVORITE = jObject.getString("CONFIG_ALLOW_FAVORITE");
            this.CONFIG_SYNC_SOURCE_ON_UPGRADE = jObject.getString("CONFIG_SYNC_SOURCE_ON_UPGRADE");
            this.CONFIG_ARTICLE_SHOW_SOURCE = jObject.getString("CONFIG_ARTICLE_SHOW_SOURCE");
            this.CONFIG_SHOW_AD = jObject.getString("CONFIG_SHOW_AD");
            this.CONFIG_TRIAL_PERIOD = jObject.getString("CONFIG_TRIAL_PERIOD");
            this.CONFIG_ADMOB_PUBLISHER_ID = jObject.getString("CONFIG_ADMOB_PUBLISHER_ID");

            this.CONFIG_SHOW_TAB_LATEST = jObject.getString("CONFIG_SHOW_TAB_LATEST");
            this.CONFIG_SHOW_TAB_UNREAD = jObject.getString("CONFIG_SHOW_TAB_UNREAD");
            this.CONFIG_SHOW_TAB_STAR = jObject.getString("CONFIG_SHOW_TAB_STAR");
            this.CONFIG_SHOW_TAB_PODCAST = jObject.getString("CONFIG_SHOW_TAB_PODCAST");
            this.CONFIG_SHOW_TAB_ALL = jObject.getString("CONFIG_SHOW_TAB_ALL");
            this.CONFIG_SHOW_TAB_SOURCE = jObject.getString("CONFIG_SHOW_TAB_SOURCE");
            this.CONFIG_SHOW_TAB_WEB = jObject.getString("CONFIG_SHOW_TAB_WEB");

            this.CONFIG_SHOW_TABS = jObject.getString("CONFIG_SHOW_TABS");

            this.CONFIG_WEB_TAB_URL = jObject.getString("CONFIG_WEB_TAB_URL");
            this.CONFIG_PRO_LICENSE_PACKAGE_NAME = jObject.getString("CONFIG_PRO_LICENSE_PACKAGE_NAME");
            this.CONFIG_PRO_LINK = jObject.getString("CONFIG_PRO_LINK");
            this.CONFIG_FEEDBACK_EMAIL = jObject.getString("CONFIG_FEEDBACK_EMAIL");
            this.CONFIG_HELP_LINK = jObject.getString("CONFIG_HELP_LINK");
            this.CONFIG_DEFAULT_THEME = jObject.getString("CONFIG_DEFAULT_THEME");
            this.CONFIG_DEFAULT_UPDATE_INTERVAL = jObject.getString("CONFIG_DEFAULT_UPDATE_INTERVAL");

            this.CONFIG_DEFAULT_GROUP_FEED = jObject.getString("CONFIG_DEFAULT_GROUP_FEED");
            this.CONFIG_DEFAULT_AUTO_UPDATE = jObject.getString("CONFIG_DEFAULT_AUTO_UPDATE");
            this.CONFIG_DEFAULT_DISPLAY_MODE = jObject.getString("CONFIG_DEFAULT_DISPLAY_MODE");
            this.CONFIG_AD_LOCATION = jObject.getString("CONFIG_AD_LOCATION");
            this.CONFIG_GALLERY_NAVIGATOR = jObject.getString("CONFIG_GALLERY_NAVIGATOR");

            this.CONFIG_TAB_ON_COLOR = jObject.getString("CONFIG_TAB_ON_COLOR");
            this.CONFIG_TAB_OFF_COLOR = jObject.getString("CONFIG_TAB_OFF_COLOR");
            this.CONFIG_TAB_ICON_ALPHA = jObject.getString("CONFIG_TAB_ICON_ALPHA");
            this.CONFIG_ALLOW_FEED_PROPERTY = jObject.getString("CONFIG_ALLOW_FEED_PROPERTY");
            this.CONFIG_ALLOW_MOBILIZE = jObject.getString("CONFIG_ALLOW_MOBILIZE");
            this.CONFIG_ALLOW_DOWNLOAD_ARTICLE = jObject.getString("CONFIG_ALLOW_DOWNLOAD_ARTICLE");
            this.CONFIG_ALLOW_RATTINGREMINDER = jObject.getString("CONFIG_ALLOW_RATTINGREMINDER");
            this.CONFIG_GOOGLE_ANALYTIC_UA_CODE = jObject
                    .getString("CONFIG_GOOGLE_ANALYTIC_UA_CODE");
            this.CONFIG_SUPPORT_PODCAST = jObject
                    .getString("CONFIG_SUPPORT_PODCAST");
            this.CONFIG_VIEW_IMAGE_ON_TOUCH = jObject
                    .getString("CONFIG_VIEW_IMAGE_ON_TOUCH");

            // region Source
            this.mSources = new ArrayList<Source>();

            // Each entry needs all nine keys; getBoolean also accepts the strings "true" and
            // "false". One missing key aborts the whole load into the defaults.
            JSONArray SOURCE = jObject.getJSONArray("SOURCE");
            for (int i = 0; i < SOURCE.length(); i++) {
                Source newSource = new Source();
                newSource.Title = SOURCE.getJSONObject(i).getString("Title");
                newSource.LocaleCode = SOURCE.getJSONObject(i).getString("LocaleCode");
                newSource.GroupTitle = SOURCE.getJSONObject(i).getString("GroupTitle");
                newSource.DefaultTag = SOURCE.getJSONObject(i).getString("DefaultTag");
                newSource.Url = SOURCE.getJSONObject(i).getString("Url");
                newSource.Encoding = SOURCE.getJSONObject(i).getString("Encoding");
                newSource.IsAutoDownloadArticle = SOURCE.getJSONObject(i)
                        .getBoolean("IsAutoDownloadArticle");
                newSource.IsAutoDownloadPodcast = SOURCE.getJSONObject(i)
                        .getBoolean("IsAutoDownloadPodcast");
                newSource.IsSelected = SOURCE.getJSONObject(i).getBoolean(
                        "IsSelected");
                this.mSources.add(newSource);
            }
            // endregion

            // region Language
            this.mLanguages = new ArrayList<Language>();
            // Same rule as the sources: every entry needs Entry and Value, and a failure here
            // leaves only the default English entry.
            JSONArray LANGUAGE = jObject.getJSONArray("LANGUAGE");
            for (int i = 0; i < LANGUAGE.length(); i++) {
                Language newLanguage = new Language();
                newLanguage.Entry = LANGUAGE.getJSONObject(i).getString("Entry");
                newLanguage.Value = LANGUAGE.getJSONObject(i).getString("Value");
                this.mLanguages.add(newLanguage);
            }
            // endregion
            // region SourceProvider
            try {
                // This optional list has its own try, so a bad entry only nulls mSourceProviders
                // and logs, while sources, languages and the package check still stand. Each
                // element is an object whose Entry string is kept.
                if (!jObject.isNull("SOURCE_PROVIDER")) {
                    this.mSourceProviders = new ArrayList<String>();
                    JSONArray SOURCE_PROVIDER = jObject
                            .getJSONArray("SOURCE_PROVIDER");
                    for (int i = 0; i < SOURCE_PROVIDER.length(); i++) {
                        this.mSourceProviders.add(SOURCE_PROVIDER
                                .getJSONObject(i).getString("Entry"));
                    }
                }
            } catch (Exception ex) {
                this.mSourceProviders = null;
                LoggingHelper.logError(ex);
            }
            // endregion

            // Security
            if (!this.CONFIG_PACKAGE_NAME.equals(this.mContext.getPackageName())) {
                this.CONFIG_SHOW_AD = "true";
                this.CONFIG_TRIAL_PERIOD = "0";
                this.CONFIG_ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
                this.CONFIG_AD_LOCATION = "HEADER+FOOTER";
            }

        } catch (Exception ex) {
            // Default
            this.CONFIG_SHOW_AD = "true";
            // Reached on any failure above, including a missing key midway, so fields already read
            // from the JSON are overwritten here. The package name, skip-image dimension and
            // analytics code are not assigned and keep whatever was read, or null.
            this.CONFIG_TRIAL_PERIOD = "0";
            this.CONFIG_ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
            this.CONFIG_AD_LOCATION = "HEADER+FOOTER";

            // Without the configuration every tab, screen and flag is on and no sources are
            // built in; the pro-licence package stays unset, so the licence check hides no ads.
            // The owner's addresses and links are stand-ins that reach nothing.
            this.CONFIG_SOURCE_VERSION_NAME = "DEFAULT";
            // Taken from the running app rather than the JSON: the wake-lock tag comes from
            // ApplicationContext.APP_TAG, and the folder and market links come from the package
            // name.
            this.CONFIG_WAKE_LOCK_TAG = ApplicationContext.APP_TAG;
            this.CONFIG_APPLICATION_FOLDER = mContext.getPackageName();
            this.CONFIG_CONTACT_US_EMAIL = "feedback@example.com";
            this.CONFIG_FEEDBACK_EMAIL = "feedback@example.com";
            this.CONFIG_SHARE_US_LINK = "market://details?id=" + mContext.getPackageName();
            this.CONFIG_PRO_LINK = "market://details?id=" + mContext.getPackageName();
            this.CONFIG_ELITE_LINK = "market://details?id=" + mContext.getPackageName();
            this.CONFIG_HELP_LINK = "about:blank";
            this.CONFIG_WEB_TAB_URL = "about:blank";

            this.CONFIG_ALLOW_MANAGE_SOURCES = "true";
            this.CONFIG_SHOW_MENU_HELP_US = "true";
            this.CONFIG_ALLOW_FAVORITE = "true";
            this.CONFIG_SYNC_SOURCE_ON_UPGRADE = "true";
            this.CONFIG_ARTICLE_SHOW_SOURCE = "true";
            this.CONFIG_ALLOW_FEED_PROPERTY = "true";
            this.CONFIG_ALLOW_MOBILIZE = "true";
            this.CONFIG_ALLOW_DOWNLOAD_ARTICLE = "true";
            this.CONFIG_ALLOW_RATTINGREMINDER = "true";
            this.CONFIG_SUPPORT_PODCAST = "true";
            this.CONFIG_VIEW_IMAGE_ON_TOUCH = "true";
            this.CONFIG_TAB_ICON_ALPHA = "true";

            this.CONFIG_SHOW_TAB_ALL = "true";
            this.CONFIG_SHOW_TAB_LATEST = "true";
            this.CONFIG_SHOW_TAB_UNREAD = "true";
            this.CONFIG_SHOW_TAB_STAR = "true";
            this.CONFIG_SHOW_TAB_PODCAST = "true";
            this.CONFIG_SHOW_TAB_SOURCE = "true";
            this.CONFIG_SHOW_TAB_WEB = "true";
            // Lists all seven tab codes to match the seven tab flags set just above, so
            // getIsShowSourceTab returns true on this path.
            this.CONFIG_SHOW_TABS = "ALL,LATEST,UNREAD,STAR,PODCAST,SOURCE,WEB";
            this.CONFIG_TAB_OFF_COLOR = "#B0B0B0";
            this.CONFIG_TAB_ON_COLOR = "#FFFFFF";
            // Neither HIDDEN nor VISIBLE: the gallery follows the article's scrolling.
            this.CONFIG_GALLERY_NAVIGATOR = "AUTO";

            this.CONFIG_DEFAULT_THEME = "LIGHT_THEME";
            // Stored as text like the JSON values; getDefaultUpdateInterval parses it to 60.
            this.CONFIG_DEFAULT_UPDATE_INTERVAL = "60";
            this.CONFIG_DEFAULT_GROUP_FEED = "true";
            this.CONFIG_DEFAULT_AUTO_UPDATE = "true";
            this.CONFIG_DEFAULT_DISPLAY_MODE = "LIST";

            // On this path the sources come back empty and the languages hold only English with
            // the value "en".
            this.mSources = new ArrayList<Source>();
            this.mLanguages = new ArrayList<Language>();
            Language english = new Language();
            english.Entry = "English";
            english.Value = "en";
            this.mLanguages.add(english);
            // Every provider that ManageSourceActivity opens a screen for.
            this.mSourceProviders = new ArrayList<String>();
            this.mSourceProviders.add(SourceManager.PROVIDER_CODE_URL);
            this.mSourceProviders.add(SourceManager.PROVIDER_CODE_SEARCH);
            this.mSourceProviders.add(SourceManager.PROVIDER_CODE_OPML);
            this.mSourceProviders.add(SourceManager.PROVIDER_CODE_GOOGLEREADER);

            // Logged last, after every default is in place, so the object is fully usable even
            // though loading failed.
            LoggingHelper.logError(ex);
        }
    }

}
