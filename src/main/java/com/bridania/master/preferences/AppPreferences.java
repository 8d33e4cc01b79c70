/*
 * Holds the app's settings in a single named preferences store, reading and writing each value
 * under a fixed string key through the inherited putX/getX/remove helpers. Values come from two
 * sources: values saved at run time, and build-time resources read through getResBoolean,
 * getResString, getResInteger and getResColor. Many getters pass the resource value as the
 * default, so a saved value overrides the build setting. Other getters read resources only and
 * cannot be changed at run time, and some read saved values with a literal default. Colour getters
 * parse hex strings with fallbacks, the schedule lists are kept as paired comma-separated strings,
 * and the sync password goes to a separate SecurePreferences store.
 */
package com.bridania.master.preferences;

import android.content.Context;
import android.graphics.Color;

import com.bridania.master.R;
import com.bridania.master.securepreferences.SecurePreferences;
import com.bridania.master.util.ContextHelper;
import com.bridania.master.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Class to store and retrieve different items from the Common APP preferences
 */
public class AppPreferences extends AppAwarePreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();

    /**
     * The string values, not the constant names, are the keys the data is saved under. Changing a
     * value makes the getters read a different key, so anything saved under the old value is no
     * longer found. Renaming a constant has no such effect.
     */
    private static final String AP_MULTI_PERFORMER_EVENT_CELL_ENABLED = "AP_MULTI_PERFORMER_EVENT_CELL_ENABLED";
    private static final String AP_COLOCATOR_APP_KEY = "AP_COLOCATOR_APP_KEY";
    private static final String AP_LIVECHAT_URL = "AP_LIVECHAT_URL";
    private static final String AP_LIVECHAT_REQUEST_URL = "AP_LIVECHAT_REQUEST_URL";
    private static final String AP_LIVECHAT_UPLOAD_URL = "AP_LIVECHAT_UPLOAD_URL";
    private static final String AP_DISCOVER_RESULTS_COUNT = "AP_DISCOVER_RESULTS_COUNT";
    private static final String AP_POSTED_PUSH_TOKEN_TO_CITIZEN = "AP_POSTED_PUSH_TOKEN_TO_CITIZEN";
    private static final String AP_CITIZEN_APP_ID = "AP_CITIZEN_APP_ID";
    private static final String AP_LIVESTORY_URL = "AP_LIVESTORY_URL";
    private static final String AP_PARSE_SERVER_URL = "AP_PARSE_SERVER_URL";
    private static final String AP_SHOW_ASSOCIATED_PERFORMERS = "AP_SHOW_ASSOCIATED_PERFORMERS";
    private static final String AP_RANDOMIZE_PHOTOBINGO_CARDS = "AP_RANDOMIZE_PHOTOBINGO_CARDS";
    private static final String AP_MAP_VENUE_COLOR = "AP_MAP_VENUE_COLOR";
    private static final String AP_MAP_VENUE_NAME = "AP_MAP_VENUE_NAME";
    private static final String AP_POI_IDS_TO_SORT_BY_TYPE = "AP_POI_IDS_TO_SORT_BY_TYPE";
    private static final String AP_FORM_ID_ = "AP_FORM_ID_";
    private static final String AP_AXS_CLIENT_SECRET = "AP_AXS_CLIENT_SECRET";
    private static final String AP_AXS_CLIENT_ID = "AP_AXS_CLIENT_ID";
    private static final String AP_AXS_PARTNER_ID = "AP_AXS_PARTNER_ID";
    private static final String AP_SORT_FEATURED_POIS_ALPHABETICALLY = "AP_SORT_FEATURED_POIS_ALPHABETICALLY";
    private static final String AP_SOUNDCLOUD_PLAYLIST_URL = "AP_SOUNDCLOUD_PLAYLIST_URL";
    private static final String AP_SPOTIFY_PLAYLIST_URI = "AP_SPOTIFY_PLAYLIST_URI";
    private static final String AP_SPOTIFY_REDIRECT_URI = "AP_SPOTIFY_REDIRECT_URI";
    private static final String AP_SPOTIFY_CLIENT_ID = "AP_SPOTIFY_CLIENT_ID";
    private static final String AP_FEATURED_POI_SUBTYPES = "AP_FEATURED_POI_SUBTYPES";
    /**
     * Separator used to split and rebuild the added and removed schedule id lists. It is passed to
     * String.split, which reads it as a regular expression; a plain comma has no special meaning
     * there.
     */
    private static final String AP_ARRAY_STORAGE_DELIMITER = ",";
    /**
     * Fallback category id that getFaqEmergencyCatId returns when no emergency category id has
     * been saved under AP_FAQ_EMERGENCY_CAT_ID.
     */
    public static final long FAQ_EMERGENCY_DEFAULT_CAT_ID = 250;
    private static final String AP_STAGE_ID = "AP_PREF_056";
    private static final String AP_SHOW_SOUNDCLOUD_ARTIST_NAME = "AP_PREF_050";
    private static final String AP_IS_LOCALIZED_PACKAGE = "AP_PREF_058";
    //Keys used for Feature Enable preferences
    private static final String FEATURE_LIKES_ENABLED = "AP_ARTIST_LIKES_ENABLED";
    private static final String AP_SHOW_MASS_RELEVANCE_IN_SOCIAL_SECTION = "AP_SHOW_MASS_RELEVANCE_IN_SOCIAL";
    private static final String AP_SHOW_TWITTER_IN_SOCIAL_SECTION = "AP_SHOW_TWITTER_IN_SOCIAL";
    private static final String AP_NEWS_INCLUDE_OFFICIAL_NEWS = "AP_PREF_054";
    private static final String AP_NEWS_INCLUDE_NOTIFICATIONS = "AP_INCLUDE_NOTIFICATIONS";
    private static final String AP_SOCIAL_LIST_HEADER_ENABLED = "AP_PREF_055";
    private static final String AP_ARTIST_SHARING_ENABLED = "AP_ARTIST_SHARING_ENABLED";
    private static final String AP_POI_SHARING_ENABLED    = "AP_POI_SHARING_ENABLED";
    private static final String AP_STAGE_SHARING_ENABLED  = "AP_STAGE_SHARING_ENABLED";
    private static final String AP_PARKING_SHARING_ENABLED = "AP_PARKING_SHARING_ENABLED";
    private static final String AP_LINEUP_SPONSORS_ENABLED = "AP_LINEUP_SPONSORS_ENABLED";
    private static final String AP_POI_SPONSORS_ENABLED = "AP_POI_SPONSORS_ENABLED";
    private static final String AP_SOCIAL_ACTIONBAR_IMAGE_ENABLED = "AP_PREF_053";
    public static final String AP_HOMESCREEN_IMAGE_URL = "AP_HOMESCREEN_IMAGE_URL";
    private static final String AP_DISCOVER_LOGO_URL = "AP_DISCOVER_LOGO_URL";

    private static final String AP_USE_MASTER_APP_NEWS_ENABLED = "AP_PREF_024";
    private static final String AP_APP_NAME = "AP_PREF_020";
    private static final String AP_FESTIVAL_LOCATION = "AP_PREF_013";
    private static final String AP_FEST_EMAIL = "AP_PREF_059";
    private static final String AP_ACCENT_COLOR = "AP_PREF_023";
    private static final String AP_RADIO_INFO_URL = "AP_PREF_021";
    private static final String AP_RADIO_STREAM_URL = "AP_PREF_007";
    private static final String AP_SOUNDCLOUD_SECRET_TOKEN = "AP_PREF_057";
    private static final String AP_RADIO_BANNER_URL = "AP_PREF_022";
    private static final String AP_RADIO_HISTORY_ENABLED = "AP_PREF_045";
    private static final String AP_FEST_TIMEZONE = "AP_PREF_061";
    private static final String AP_WEATHER_TIMEZONE = "AP_PREF_012";
    private static final String AP_PRESENCE_EXPO_ID = "AP_PRESENCE_EXPO_ID";
    private static final String AP_PRESENCE_TOKEN = "AP_PRESENCE_TOKEN";
    private static final String AP_PRESENCE_URL = "AP_PRESENCE_URL";
    private static final String AP_POSTED_TOKEN_TO_COLOCATOR = "AP_POSTED_TOKEN_TO_COLOCATOR";
    private static final String AP_SYNCED_EVENT_IDS = "AP_PREF_89";
    private static final String AP_SYNC_USERNAME = "AP_PREF_90";
    /**
     * This key is written and read only through SecurePreferences in setSyncPassword and
     * getSyncPassword, never through this class's own putString/getString.
     */
    private static final String AP_SYNC_PASSWORD = "AP_PREF_91";
    private static final String AP_SYNC_LOGGED_IN = "AP_PREF_92";
    private static final String AP_SHOW_SCHEDULE_COUNTS = "AP_SHOW_SCHEDULE_COUNTS";
    private static final String AP_DISCOVER_POI_CATEGORY_ID = "AP_PREF_064";
    private static final String AP_DISCOVER_STAGE_ID = "AP_PREF_036";
    private static final String AP_SHOW_SELECTED_DAY_EVENTS = "AP_PREF_035";
    private static final String AP_TBD_EVENTS_ENABLED = "AP_PREF_069";
    private static final String AP_GRID_VIEW_ENABLED = "AP_PREF_070";
    private static final String AP_FIRST_RUN = "AP_PREF_015";
    //News feed id
    private static final String AP_NEWS_FEED_TYPE_ID = "AP_PREF_005";
    private static final String AP_PUSH_FEED_TYPE_ID = "AP_PREF_006";
    private static final String AP_DEEP_LINK_PUSH_FEED_ID = "AP_DEEP_LINK_PUSH_FEED_ID";
    private static final String AP_GEOFENCE_TEST_MODE = "AP_PREF_048";
    private static final String AP_COUNTDOWN = "AP_PREF_010";
    private static final String AP_FAQ_EMERGENCY_CAT_ID = "AP_PREF_033";
    private static final String AP_ADDED_SCHEDULE_ITEMS = "AP_PREF_001";
    private static final String AP_REMOVED_SCHEDULE_ITEMS = "AP_PREF_002";
    private static final String AP_RADIO_HISTORY_SEARCH = "AP_PREF_041";
    private static final String AP_EVENT_REVIEWS_ENABLED = "AP_PREF_043";
    private static final String AP_REMOVE_MY_SCHEDULE = "AP_PREF_051";
    private static final String AP_SHOW_SPONSOR_ACTIONBAR_MENU = "AP_PREF_052";

    private static final String AP_DISCOVER_SPLASH = "AP_PREF_037";
    private static final String AP_DISCOVER_SPLASH_IMAGE = "AP_PREF_038";
    private static final String AP_TICKET_URL = "AP_PREF_008";
    private static final String AP_SHOW_SPLASH_DISPLAY = "AP_PREF_029";

    private static final String AP_SPONSOR_WEB_URL = "AP_PREF_071";
    private static final String AP_BACKGROUND_SCAN_PERIOD = "AP_PREF_076";
    private static final String AP_BACKGROUND_SCAN_BETWEEN_PERIOD = "AP_PREF_077";
    private static final String AP_FOREGROUND_SCAN_PERIOD = "AP_PREF_078";
    private static final String AP_FOREGROUND_SCAN_BETWEEN_PERIOD = "AP_PREF_079";
    private static final String AP_REGION_EXIT_PERIOD = "AP_PREF_87";
    private static final String AP_PRESENCE_CONFIG_ETAG = "AP_PREF_81";
    private static final String AP_RETRY_PUSH_REGISTRATION = "AP_PREF_88";
    private static final String AP_SHOULD_USE_TEST_PRESENCE_INFO = "AP_SHOULD_USE_TEST_PRESENCE_INFO";
    private static final String AP_SORT_STAGES_ALPHABETICALLY = "AP_SORT_STAGES_ALPHABETICALLY";
    /**
     * The saved key is the value string, which differs from the constant's name. Search for the
     * value, not the name, when looking for this key in stored data.
     */
    private static final String AP_TOGGLE_SELECTED_COLOR = "AP_TOGGLE_SELECT_COLOR";
    private static final String AP_USER_ENABLED_GARMEVEL_NOTIFICATIONS = "AP_USER_ENABLED_GARMEVEL_NOTIFICATIONS";
    private static final String AP_GARMEVEL_API_KEY = "AP_GARMEVEL_API_KEY";
    private static final String AP_GARMEVEL_FRAMEWORK_ENABLED = "AP_GARMEVEL_FRAMEWORK_ENABLED";
    /**
     * As with the other keys, the value here is longer than the constant name, and only the value
     * matters for storage.
     */
    private static final String AP_GARMEVEL_FRAMEWORK_USES_PRESENCE = "AP_GARMEVEL_FRAMEWORK_USES_PRESENCE_FRAMEWORK";
    private static final String AP_GARMEVEL_FRAMEWORK_BACKGROUND = "AP_GARMEVEL_FRAMEWORK_BACKGROUND_ENABLED";

    /**
     * Every constant has its own case in getProfileTabSort, which maps it to an integer resource
     * used as the tab's sort position.
     */
    public enum ProfileTab {
        ARTIST_ABOUT,
        ARTIST_SCHEDULE,
        ARTIST_SHARE,
        POI_MENU,
        POI_ABOUT,
        POI_REVIEW,
        POI_SHARE,
        STAGE_SCHEDULE,
        STAGE_ABOUT,
        STAGE_SHARE,
        PARKING_ABOUT,
        PARKING_SHARE,
    }

    /**
     * getLineupTabSort and getLineupTabTitle each have cases for seven of these constants. WHEN
     * and WHERE have no case, so they fall through to the defaults of those methods.
     */
    public enum LineupTab {
        MY_SCHEDULE,
        LINEUP,
        TIMES,
        WHEN,
        WHERE,
        STAGES,
        WHATS_HOT,
        PARTNERS,
        TYPES,
    }

    /**
     * Every constant has a case in getSocialTabSort. No title lookup exists for these tabs in this
     * class.
     */
    public enum SocialTab {
        NEWS,
        SOCIAL,
        WEBVIEW,
        FAQ,
        FORUM,
        NEWSLETTER,
        SETTINGS,
        STORE,
        NOTIFICATIONS,
        MASSRELEVANCE,
        PHOTO,
    }

    /**
     * The store name is the class's simple name, so renaming the class would point every getter at
     * a different, empty store. The constructor is package-private, so only code in this package
     * can create instances.
     */
    AppPreferences(Context context, int openMode) {
        super(context, AppPreferences.class.getSimpleName(), openMode);
    }

    public void putUseMasterAppNewsEnabled(Boolean enabled) {
        putBoolean(AP_USE_MASTER_APP_NEWS_ENABLED, enabled);
    }

    /**
     * Returns false until putUseMasterAppNewsEnabled has saved a value; there is no resource
     * fallback for this flag.
     */
    public boolean hasUseMasterAppNewsEnabled() {
        return getBoolean(AP_USE_MASTER_APP_NEWS_ENABLED, false);
    }

    /**
     * Uses the saved timezone ID, or the build resource ID if none is saved. TimeZone.getTimeZone
     * returns GMT for an ID it does not recognise, so a bad value gives GMT rather than an error.
     */
    public TimeZone getFestTimezone() {
        return TimeZone.getTimeZone(getString(AP_FEST_TIMEZONE, getResString(R.string.AP_FEST_TIMEZONE)));
    }

    public void putFestivalTimezone(String value) {
        putString(AP_FEST_TIMEZONE, value);
    }

    public void putAppName(String value) {
        putString(AP_APP_NAME, value);
    }

    /**
     * Returns an empty string, not null, until putAppName has been called.
     */
    public String getAppName() {
        return getString(AP_APP_NAME, "");
    }

    public void putFestivalLocation(String value) {
        putString(AP_FESTIVAL_LOCATION, value);
    }

    /**
     * The saved address wins; otherwise the build resource address is returned. No setter for this
     * key exists in this class.
     */
    public String getFestEmail() {
        return getString(AP_FEST_EMAIL, getResString(R.string.AP_CAMERA_FEST_EMAIL));
    }

    /**
     * Getters like this read only a build resource. Their value is fixed for the build, and
     * nothing saved at run time can change it.
     */
    public boolean shouldUseDefaultMultiArtistText() {
        return getResBoolean(R.bool.AP_USE_MULTI_ARTIST_DEFAULT_TXT);
    }

    public boolean shouldShowParticipantsSponsors() {
        return getResBoolean(R.bool.AP_PARTICIPANTS_SHOW_SPONSORS);
    }

    public boolean shouldHidePOIInstagram() {
        return getResBoolean(R.bool.AP_POI_HIDE_INSTAGRAM);
    }

    public boolean shouldShowExcludedPOIs() {
        return getResBoolean(R.bool.AP_RETAIL_INCLUDE_EXCLUDED_CATEGORIES);
    }

    public boolean getSponsorsTabEnabled() {
        return getResBoolean(R.bool.AP_SPONSORS_TAB_ENABLED);
    }

    public boolean shouldOverrideDispatchColors() {
        return getResBoolean(R.bool.AP_OVERRIDE_DISPATCH_ACTIONBAR_COLOR);
    }

    public void putAccentColor(String value) {
        putString(AP_ACCENT_COLOR, value);
    }

    /**
     * The default is Integer.toHexString of the resource colour, which has no leading '#'. For an
     * opaque colour it has eight hex digits, with alpha first.
     */
    public String getAccentColorString() {
        return getString(AP_ACCENT_COLOR, Integer.toHexString(getResColor(R.color.main_fest_color)));
    }

    /**
     * Turns the saved or default hex string into a colour int. Only "#RGB" and "#RRGGBB" forms are
     * parsed; longer strings fall back to the resource colour.
     */
    public int getAccentColor() {
        String color = getAccentColorString();

        // Ensure the color string starts with a hash
        if (!color.startsWith("#")) {
            // Saved values may omit the '#', and the hex default never has one, so it is added
            // before the length checks that follow.
            color = "#" + color;
        }

        // Anything over seven characters, such as an eight-digit "#AARRGGBB" value, returns the
        // resource colour directly. The opaque default string, e.g. "ff112233", becomes
        // "#ff112233" (9 characters) and takes this path.
        if (color.length() > 7) {
            return getResColor(R.color.main_fest_color);
        }

        // Handle shortened colors
        if (color.length() == 4) {
            // A four-character string here is "#" followed by three hex digits, so each digit is
            // doubled to give the six-digit form.
            StringBuilder sb = new StringBuilder(color);

            // Walking from the end keeps the earlier indexes valid as characters are inserted. For
            // "#abc": i=3 gives "#abcc", i=2 gives "#abbcc", and i=1 gives "#aabbcc".
            for (int i = 3; i > 0; i--) {
                char c = sb.charAt(i);
                sb.insert(i, c);
            }
            color = sb.toString();
        }

        // Strings that reach here with any other length, or with characters that are not hex, are
        // passed to Color.parseColor, which throws IllegalArgumentException for forms it does not
        // accept.
        return Color.parseColor(color);
    }

    public int getProfileGradientColor() {
        return getResColor(R.color.profile_gradient_color);
    }

    public void putWeatherTimezone(String value) {
        putString(AP_WEATHER_TIMEZONE, value);
    }

    /**
     * Returns the raw ID string, saved or from resources, unlike getFestTimezone, which converts
     * it to a TimeZone.
     */
    public String getWeatherTimezone() {
        return getString(AP_WEATHER_TIMEZONE, getResString(R.string.AP_WEATHER_TIMEZONE));
    }

    public boolean shouldShowPoiDetailSubtypes() { return getResBoolean(R.bool.AP_POI_DETAIL_ABOUT_SHOW_SUBTYPES); }

    /**
     * Likes stay off until setLikesEnabled(true) has been called; there is no resource fallback.
     */
    public boolean hasLikesEnabled() {
        return getBoolean(FEATURE_LIKES_ENABLED, false);
    }

    public void setLikesEnabled(boolean enabled) {
        putBoolean(FEATURE_LIKES_ENABLED, enabled);
    }

    public boolean hideEventTypeColor() {
        return getResBoolean(R.bool.AP_HIDE_EVENT_TYPE_COLORING);
    }

    public boolean shouldProfileShowMap() {
        return getResBoolean(R.bool.AP_DETAIL_LOCATION_TO_MAP);
    }

    public boolean getAlwaysShowParticipantNames() {
        return getResBoolean(R.bool.AP_ALWAYS_SHOW_PARTICIPANT_NAMES);
    }

    public void putTicketUrl(String value) {
        putString(AP_TICKET_URL, value);
    }

    /**
     * The saved ticket URL set by putTicketUrl takes priority; otherwise the URL comes from the
     * build resource.
     */
    public String getTicketUrl() {
        return getString(AP_TICKET_URL, getResString(R.string.AP_URL_TICKET));
    }

    public boolean hideTicketsInCountdown() { return getResBoolean(R.bool.AP_HIDE_TICKETS_IN_COUNTDOWN); }

    public boolean hasMyMenuEnabled() {
        return getResBoolean(R.bool.AP_MY_MENU_ENABLED);
    }

    /**
     * Sort orders come straight from integer resources and have no run-time override.
     */
    public int getMyMenuSortOrder() {
        return getResInteger(R.integer.AP_MY_MENU_SORT_ORDER);
    }

    public int getPOIFavoriteSortOrder() {
        return getResInteger(R.integer.AP_POI_FAVORITE_ORDER);
    }


    public boolean hasMyMenuVendorsEnabled() {
        return getResBoolean(R.bool.AP_MY_MENU_VENDORS_ENABLED);
    }

    public String getFaqWebViewUrl() {return getResString(R.string.AP_FAQ_WEBVIEW_URL);}

    public String getSocialWebViewUrl() {return getResString(R.string.AP_SOCIAL_WEBVIEW_URL);}

    //Radio methods
    public void putRadioInfoUrl(String value) {
        putString(AP_RADIO_INFO_URL, value);
    }

    /**
     * Each radio URL getter follows the same rule: the value saved by its matching put method
     * wins, and otherwise the build resource is returned.
     */
    public String getRadioInfoUrl() {
        return getString(AP_RADIO_INFO_URL, getResString(R.string.AP_RADIO_INFO_URL));
    }

    public void putRadioStreamUrl(String value) {
        putString(AP_RADIO_STREAM_URL, value);
    }

    public String getRadioStreamUrl() {
        return getString(AP_RADIO_STREAM_URL, getResString(R.string.AP_RADIO_STREAM_URL));
    }

    public boolean getRadioSharingEnabled() {
        return getResBoolean(R.bool.AP_RADIO_SHARING_ENABLED);
    }

    public String getSoundcloudRadioUsername() {
        return getResString(R.string.AP_SOUNDCLOUD_USERNAME);
    }

    public String getSoundCloudSecretToken() {
        return getString(AP_SOUNDCLOUD_SECRET_TOKEN, getResString(R.string.AP_SOUNDCLOUD_SECRET_TOKEN));
    }

    public void putRadioBannerUrl(String value) {
        putString(AP_RADIO_BANNER_URL, value);
    }

    public String getRadioBannerUrl() {
        return getString(AP_RADIO_BANNER_URL, getResString(R.string.AP_RADIO_BANNER_URL));
    }

    public void putRadioHistoryEnabled(boolean enabled) {
        putBoolean(AP_RADIO_HISTORY_ENABLED, enabled);
    }

    /**
     * The value saved by putRadioHistoryEnabled wins; until one is saved, the build resource
     * decides.
     */
    public boolean getRadioHistoryEnabled() {
        return getBoolean(AP_RADIO_HISTORY_ENABLED, getResBoolean(R.bool.AP_RADIO_HISTORY_ENABLED));
    }

    /**
     * The integer resource is widened to long to match the other feed type id getters.
     */
    public long getOnSiteFeedTypeId() {
        return getResInteger(R.integer.AP_TYPE_ID_ONSITE_FEED);
    }

    /**
     * Null and zero both delete the key instead of saving a value, so the caller's default in
     * getCountdown applies again afterwards.
     */
    public void putCountdown(Long countdown) {
        // The null test comes first so that countdown is only unboxed for the comparison with 0
        // when it is not null.
        if (countdown == null || 0 == countdown) {
            remove(AP_COUNTDOWN);
        }
        else {
            putLong(AP_COUNTDOWN, countdown);
        }
    }

    /**
     * The caller supplies the default. It is returned when nothing was saved, or after
     * putCountdown(null) or putCountdown(0) removed the key.
     */
    public long getCountdown(long defaultValue) {
        return getLong(AP_COUNTDOWN, defaultValue);
    }

    public void putShowSplashView(boolean enabled) {
        putBoolean(AP_SHOW_SPLASH_DISPLAY, enabled);
    }

    /**
     * The saved id wins; otherwise the constant FAQ_EMERGENCY_DEFAULT_CAT_ID is returned. No
     * setter for this key appears in this class.
     */
    public long getFaqEmergencyCatId() {
        return getLong(AP_FAQ_EMERGENCY_CAT_ID, FAQ_EMERGENCY_DEFAULT_CAT_ID);
    }

    public int getScavengerHuntScansToWin() {
        return getResInteger(R.integer.AP_SCAVENGER_SCANS_TO_WIN);
    }

    /**
     * The saved flag wins, with the build resource as the fallback. This class has no setter for
     * this key.
     */
    public boolean getShowSelectedDayEvents() {
        return getBoolean(AP_SHOW_SELECTED_DAY_EVENTS, getResBoolean(R.bool.AP_SHOW_SELECTED_DAY_EVENTS));
    }

    public boolean getTimesShowToday() {
        return getResBoolean(R.bool.AP_TIMES_SHOW_TODAY);
    }

    /**
     * A null id is ignored rather than removing the key, so any previously saved stage id stays in
     * place.
     */
    public void putDiscoverStageId(Long stageId) {
        if (stageId != null) {
            putLong(AP_DISCOVER_STAGE_ID, stageId);
        }
    }

    public void putDiscoverPOICategoryId(int categoryId) {
        putInt(AP_DISCOVER_POI_CATEGORY_ID, categoryId);
    }

    /**
     * The id saved by putDiscoverPOICategoryId wins; otherwise the integer resource is used.
     */
    public int getDiscoverPOICategoryId() {
        return getInt(AP_DISCOVER_POI_CATEGORY_ID, getResInteger(R.integer.AP_DISCOVER_POI_CATEGORY_ID));
    }

    public void putDiscoverSplashImageEnabled(boolean enabled) {
        putBoolean(AP_DISCOVER_SPLASH, enabled);
    }

    public boolean isRadioHistoryPlaySearchEnabled() {
        return getBoolean(AP_RADIO_HISTORY_SEARCH, getResBoolean(R.bool.AP_RADIO_HISTORY_PLAY_SEARCH));
    }

    public boolean getCustomSubTypeSortingEnabled() {
        return getResBoolean(R.bool.AP_CUSTOM_SUB_TYPE_SORTING_ENABLED);
    }

    /**
     * The flag is off until setEventReviewsEnabled has saved a value; there is no resource
     * fallback.
     */
    public boolean getEventReviewsEnabled() { return getBoolean(AP_EVENT_REVIEWS_ENABLED, false);}

    /**
     * Returns whatever the inherited putBoolean returns, unlike the void setters elsewhere in this
     * class.
     */
    public boolean setEventReviewsEnabled(boolean enabled) { return putBoolean(AP_EVENT_REVIEWS_ENABLED, enabled); }

    public boolean isMyScheduleExcludedFromLineupTab() {
        return getResBoolean(R.bool.AP_EXCLUDE_MY_SCHEDULE_FROM_LINEUP);
    }

    /**
     * The saved flag overrides the build resource; this class has no setter for the key.
     */
    public boolean getShouldRemoveMySchedule() {
        return getBoolean(AP_REMOVE_MY_SCHEDULE, getResBoolean(R.bool.AP_REMOVE_MY_SCHEDULE));
    }

    public boolean getShouldFilterMySchedule() {
        return getResBoolean(R.bool.AP_SHOULD_FILTER_MY_SCHEDULE);
    }

    public boolean getShouldRemoveWhatsHot() {
        return getResBoolean(R.bool.AP_REMOVE_WHATS_HOT);
    }

    public boolean getShouldRemoveLineup() {
        return getResBoolean(R.bool.AP_REMOVE_LINEUP);
    }

    public boolean getShouldRemoveWhere() {
        return getResBoolean(R.bool.AP_REMOVE_WHERE);
    }

    public boolean getShouldShowTypesTab() {
        return getResBoolean(R.bool.AP_SHOW_TYPES);
    }

    public boolean getShouldShowSponsorMenuItem() {
        return getBoolean(AP_SHOW_SPONSOR_ACTIONBAR_MENU, getResBoolean(R.bool.AP_SHOW_SPONSOR_ACTIONBAR_MENU));
    }

    /**
     * Defaults to false with no resource fallback. putTbdEventsEnabled passes on putBoolean's
     * return value.
     */
    public boolean isTbdEventsEnabled() { return getBoolean(AP_TBD_EVENTS_ENABLED, false); }

    public boolean putTbdEventsEnabled(boolean enabled) { return putBoolean(AP_TBD_EVENTS_ENABLED, enabled); }

    /**
     * The value saved by setGridViewEnabled wins; until then, the build resource decides.
     */
    public boolean isGridViewEnabled() {
        return getBoolean(AP_GRID_VIEW_ENABLED, getResBoolean(R.bool.AP_GRID_VIEW_ENABLED));
    }

    public boolean setGridViewEnabled(boolean enabled) { return putBoolean(AP_GRID_VIEW_ENABLED, enabled); }

    public boolean getShouldShowSocialActionbarLogo() {
        return getBoolean(AP_SOCIAL_ACTIONBAR_IMAGE_ENABLED, getResBoolean(R.bool.AP_SOCIAL_ACTIONBAR_IMAGE_ENABLED));
    }

    public boolean getIncludeOfficialNews() {
        return getBoolean(AP_NEWS_INCLUDE_OFFICIAL_NEWS, getResBoolean(R.bool.AP_INCLUDE_OFFICIAL_NEWS));
    }

    public boolean includeNotificationsSection() {
        return getBoolean(AP_NEWS_INCLUDE_NOTIFICATIONS,
                getResBoolean(R.bool.AP_INCLUDE_NOTIFICATIONS));
    }

    public boolean getShowSocialListHeader() {
        return getBoolean(AP_SOCIAL_LIST_HEADER_ENABLED, getResBoolean(R.bool.AP_SOCIAL_LIST_HEADER_ENABLED));
    }

    public boolean getShowMassRelevanceInSocialSection() {
        return getBoolean(AP_SHOW_MASS_RELEVANCE_IN_SOCIAL_SECTION, getResBoolean(R.bool.AP_SHOW_MASS_RELEVANCE_IN_SOCIAL));
    }

    public boolean getShowTwitterInSocialSection() {
        return getBoolean(AP_SHOW_TWITTER_IN_SOCIAL_SECTION, getResBoolean(R.bool.AP_SHOW_TWITTER_IN_SOCIAL));
    }

    public boolean isMenuWeatherDataEnabled() {
        return getResBoolean(R.bool.AP_MENU_WEATHER_ENABLED);
    }

    public boolean isLocalizedPackage() {
        return getBoolean(AP_IS_LOCALIZED_PACKAGE, getResBoolean(R.bool.AP_LOCALIZED_PACKAGE));
    }

    /**
     * Maps a lineup tab to the sort position taken from its integer resource. Tabs without a case
     * get Integer.MAX_VALUE.
     */
    public int getLineupTabSort(LineupTab tab) {
        // Switching on a null tab throws NullPointerException before any case is checked.
        switch (tab) {
            case MY_SCHEDULE: return getResInteger(R.integer.AP_LINEUP_SORT_MY_SCHEDULE);
            case LINEUP:      return getResInteger(R.integer.AP_LINEUP_SORT_LINEUP);
            case TIMES:       return getResInteger(R.integer.AP_LINEUP_SORT_TIMES);
            case STAGES:      return getResInteger(R.integer.AP_LINEUP_SORT_STAGES);
            case WHATS_HOT:   return getResInteger(R.integer.AP_LINEUP_SORT_WHATS_HOT);
            case PARTNERS:    return getResInteger(R.integer.AP_LINEUP_SORT_PARTNERS);
            case TYPES:  	  return getResInteger(R.integer.AP_LINEUP_SORT_TYPES);
        }
        // Reached for WHEN and WHERE, which have no case. Integer.MAX_VALUE places them after
        // every tab that has a configured position when sorting in ascending order.
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the title string resource for a lineup tab. Tabs without a case get an empty string.
     */
    public String getLineupTabTitle(LineupTab tab) {
        switch (tab) {
            case MY_SCHEDULE: return getResString(R.string.AP_LINEUP_TITLE_MY_SCHEDULE);
            case LINEUP:      return getResString(R.string.AP_LINEUP_TITLE_LINEUP);
            case TIMES:       return getResString(R.string.AP_LINEUP_TITLE_TIMES);
            case STAGES:      return getResString(R.string.AP_LINEUP_TITLE_STAGES);
            case WHATS_HOT:   return getResString(R.string.AP_LINEUP_TITLE_WHATS_HOT);
            case PARTNERS:    return getResString(R.string.AP_LINEUP_TITLE_PARTNERS);
            case TYPES: 	  return getResString(R.string.AP_LINEUP_TITLE_TYPES);
        }
        // WHEN and WHERE reach this line and get an empty title.
        return "";
    }

    /**
     * Maps a social tab to its sort position from its integer resource.
     */
    public int getSocialTabSort(SocialTab tab){
        switch (tab){
            case NEWS: 			 return getResInteger(R.integer.AP_SOCIAL_SORT_NEWS);
            case SOCIAL: 		 return getResInteger(R.integer.AP_SOCIAL_SORT_SOCIAL);
            case WEBVIEW: 		 return getResInteger(R.integer.AP_SOCIAL_SORT_WEBVIEW);
            case FAQ:			 return getResInteger(R.integer.AP_SOCIAL_SORT_FAQ);
            case FORUM: 		 return getResInteger(R.integer.AP_SOCIAL_SORT_FORUM);
            case SETTINGS: 		 return getResInteger(R.integer.AP_SOCIAL_SORT_SETTINGS);
            case NEWSLETTER:	 return getResInteger(R.integer.AP_SOCIAL_SORT_NEWSLETTER);
            case NOTIFICATIONS:  return getResInteger(R.integer.AP_SOCIAL_SORT_NOTIFICATIONS);
            case STORE:			 return getResInteger(R.integer.AP_SOCIAL_SORT_STORE);
            case PHOTO: 		 return getResInteger(R.integer.AP_SOCIAL_SORT_PHOTO);
            case MASSRELEVANCE:  return getResInteger(R.integer.AP_SOCIAL_SORT_MASS_RELEVANCE);
        }
        // Every SocialTab constant has a case above, so this value is returned only for a constant
        // added to the enum without a matching case.
        return 100;
    }

    /**
     * Maps a profile tab to its sort position from an integer resource. Every current ProfileTab
     * constant has a case.
     */
    public int getProfileTabSort(ProfileTab tab) {
        switch (tab) {
            case ARTIST_ABOUT:    return getResInteger(R.integer.AP_PROFILE_ARTIST_SORT_ABOUT);
            case ARTIST_SCHEDULE: return getResInteger(R.integer.AP_PROFILE_ARTIST_SORT_SCHEDULE);
            case ARTIST_SHARE:    return getResInteger(R.integer.AP_PROFILE_ARTIST_SORT_SHARE);
            case POI_MENU:        return getResInteger(R.integer.AP_PROFILE_POI_SORT_MENU);
            case POI_ABOUT:       return getResInteger(R.integer.AP_PROFILE_POI_SORT_ABOUT);
            case POI_REVIEW:      return getResInteger(R.integer.AP_PROFILE_POI_SORT_SHARE);
            case POI_SHARE:       return getResInteger(R.integer.AP_PROFILE_POI_SORT_SHARE);
            case STAGE_SCHEDULE:  return getResInteger(R.integer.AP_PROFILE_STAGE_SORT_SCHEDULE);
            case STAGE_ABOUT:     return getResInteger(R.integer.AP_PROFILE_STAGE_SORT_ABOUT);
            case STAGE_SHARE:     return getResInteger(R.integer.AP_PROFILE_STAGE_SORT_SHARE);
            case PARKING_ABOUT:   return getResInteger(R.integer.AP_PROFILE_PARKING_SORT_ABOUT);
            case PARKING_SHARE:   return getResInteger(R.integer.AP_PROFILE_PARKING_SORT_SHARE);
        }

        // This is reached only if a ProfileTab constant is added without a case here.
        return Integer.MAX_VALUE;
    }

    /**
     * Records that an id was added to the schedule, keeping the added and removed lists balanced.
     * If the id is waiting in the removed list, the two changes cancel out and it is simply taken
     * off that list. Otherwise it is added to the added list. Only the list that changed is saved.
     */
    public void updateScheduleAdded(String id){
        // Both lists are rebuilt from their saved comma-separated strings on each call. Wrapping
        // the result in a new ArrayList is needed because Arrays.asList returns a list whose size
        // cannot change, so remove and add would throw.
        ArrayList<String> addedItems = new ArrayList<String>(Arrays.asList(getScheduleAddedItems().split(AP_ARRAY_STORAGE_DELIMITER)));
        ArrayList<String> removedItems = new ArrayList<String>(Arrays.asList(getScheduleRemovedItems().split(AP_ARRAY_STORAGE_DELIMITER)));

        // ArrayList.remove takes out only the first match and returns false when the id is absent.
        // For example, with removed "5,7", adding "7" leaves removed "5" and does not change the
        // added list.
        if (!removedItems.remove(id)) {
            // String was not in the removed array, so add it to the added array
            addedItems.add(id);
            // There is no duplicate check, so adding an id that is already in the added list
            // appends it a second time.
            putScheduleAddedItems(Utils.listToCommaSeparatedString(addedItems));
        } else {
            // Only the removed list changed, so the added list is not written.
            putScheduleRemovedItems(Utils.listToCommaSeparatedString(removedItems));
        }
    }

    /**
     * Mirror of updateScheduleAdded. An id found in the added list is taken off it; otherwise it
     * is appended to the removed list. With added "3" and removed empty, removing "3" leaves both
     * lists without "3".
     */
    public void updateScheduleRemoved(String id){
        ArrayList<String> addedItems = new ArrayList<String>(Arrays.asList(getScheduleAddedItems().split(AP_ARRAY_STORAGE_DELIMITER)));
        ArrayList<String> removedItems = new ArrayList<String>(Arrays.asList(getScheduleRemovedItems().split(AP_ARRAY_STORAGE_DELIMITER)));

        // Only the first occurrence is removed, so an id that was appended twice needs two
        // removals to clear it from the added list.
        if (!addedItems.remove(id)) {
            // String was not in the added array, so add it to the removed array
            removedItems.add(id);
            putScheduleRemovedItems(Utils.listToCommaSeparatedString(removedItems));
        } else {
            putScheduleAddedItems(Utils.listToCommaSeparatedString(addedItems));
        }
    }

    // Each set of added/removed items is stored as a comma-separated string
    public String getScheduleAddedItems(){
        // An empty string, not null, is returned when nothing is saved. The callers split it
        // directly, so it must never be null.
        return getString(AP_ADDED_SCHEDULE_ITEMS, "");
    }

    public String getScheduleRemovedItems(){
        return getString(AP_REMOVED_SCHEDULE_ITEMS, "");
    }

    /**
     * Each discover-section flag below comes only from a build resource and cannot be changed at
     * run time.
     */
    public boolean isDiscoverOrderShuffled() { return getResBoolean(R.bool.AP_DISCOVER_SHUFFLE_ORDER); }

    public boolean isLoadDiscoverFeaturedArtistsRandom() { return getResBoolean(R.bool.AP_DISCOVER_RANDOM_FEATURED_ARTIST); }

    public boolean isDiscoverMostScheduledEnabled() { return getResBoolean(R.bool.AP_DISCOVER_MOST_SCHEDULED_ENABLED); }

    public boolean isDiscoverFeaturedEventsEnabled() { return getResBoolean(R.bool.AP_DISCOVER_FEATURED_ENABLED); }

    public boolean isDiscoverFeaturedArtistsEnabled() { return getResBoolean(R.bool.AP_DISCOVER_FEATURED_ARTIST_ENABLED); }

    public boolean isDiscoverPOICategoriesEnabled() { return getResBoolean(R.bool.AP_DISCOVER_POI_CATEGORIES_ENABLED); }

    public boolean isDiscoverFeaturedArtistsPOIsEnabled() { return getResBoolean(R.bool.AP_DISCOVER_FEATURED_ARTISTS_AND_POIS_ENABLED); }

    public boolean isDiscoverMostLikedEnabled() { return getResBoolean(R.bool.AP_DISCOVER_MOST_LIKED_ENABLED); }

    public boolean isDiscoverHighestRatedVendorsEnabled() { return getResBoolean(R.bool.AP_DISCOVER_HIGHEST_RATED_VENDORS_ENABLED); }

    public boolean isDiscoverLineupEnabled() { return getResBoolean(R.bool.AP_DISCOVER_LINEUP_ENABLED); }

    public boolean isDiscoverFeaturedPOIsEnabled() { return getResBoolean(R.bool.AP_DISCOVER_FEATURED_POIS_ENABLED); }

    public boolean isDiscoverFeaturedNewsEnabled() { return getResBoolean(R.bool.AP_DISCOVER_FEATURED_NEWS_ENABLED); }

    /**
     * These flags decide whether social and FAQ content appear in the social section; they are
     * read only from resources.
     */
    public boolean isSocialDisabledInSocial() { return getResBoolean(R.bool.AP_SOCIAL_DISABLED_IN_SOCIAL); }

    public boolean isFaqDisabledInSocial() { return getResBoolean(R.bool.AP_FAQ_DISABLED_IN_SOCIAL); }

    public boolean isFaqWebview() { return getResBoolean(R.bool.AP_FAQ_WEBVIEW_IN_SOCIAL); }

    // Private methods
    private void putScheduleAddedItems(String values){
        // Together with clearScheduleAddedItems, this is the only writer of the added list. Values
        // must already be comma-joined.
        putString(AP_ADDED_SCHEDULE_ITEMS, values);
    }

    private void putScheduleRemovedItems(String values){
        putString(AP_REMOVED_SCHEDULE_ITEMS, values);
    }

    /**
     * Defaults to true, so a fresh install reports a first run until markFirstRun has been called.
     */
    public boolean isFirstRun() {
        return getBoolean(AP_FIRST_RUN, true);
    }

    /**
     * Saves false explicitly rather than removing the key, because removing it would make
     * isFirstRun return true again.
     */
    public void markFirstRun() {
        putBoolean(AP_FIRST_RUN, false);
    }

    /**
     * Saves true, which has the same effect as a fresh install for isFirstRun.
     */
    public void resetFirstRun() {
        putBoolean(AP_FIRST_RUN, true);
    }

    /**
     * The value saved by setGeofenceTestMode wins; otherwise the build resource decides.
     */
    public boolean inGeofenceTestMode() {
        return getBoolean(AP_GEOFENCE_TEST_MODE, getResBoolean(R.bool.AP_GEOFENCE_TEST_MODE));
    }

    public boolean setGeofenceTestMode(boolean enabled) {
        return putBoolean(AP_GEOFENCE_TEST_MODE, enabled);
    }

    /**
     * The application id and client key are fixed per build. The server URL below can be
     * overridden at run time with setParseServerUrl.
     */
    public String getParseApplicationId() {
        return getResString(R.string.AP_PARSE_APPLICATION_ID);
    }

    public String getParseClientKey() {
        return getResString(R.string.AP_PARSE_CLIENT_KEY);
    }

    public String getParseServerUrl() {
        return getString(AP_PARSE_SERVER_URL, getResString(R.string.AP_PARSE_SERVER_URL));
    }

    public void setParseServerUrl(String url) {
        putString(AP_PARSE_SERVER_URL, url);
    }

    public String getLokaliseProjectId() {
        return getResString(R.string.AP_LOKALISE_PROJECT_ID);
    }

    public String getLokaliseApiToken() {
        return getResString(R.string.AP_LOKALISE_API_TOKEN);
    }

    /**
     * Presence URL and token default to an empty string, not null, until their put methods have
     * been called.
     */
    public String getPresenceUrl() {
        return getString(AP_PRESENCE_URL, "");
    }

    public void putPresenceUrl(String value) {
        putString(AP_PRESENCE_URL, value);
    }

    public String getPresenceToken() {
        return getString(AP_PRESENCE_TOKEN, "");
    }

    public void putPresenceToken(String value) {
        putString(AP_PRESENCE_TOKEN, value);
    }

    /**
     * Returns 0 until putPresenceExpositionId has saved an id.
     */
    public long getPresenceExpositionId() {
        return getLong(AP_PRESENCE_EXPO_ID, 0);
    }

    public void putPresenceExpositionId(Long expositionId) {
        putLong(AP_PRESENCE_EXPO_ID, expositionId);
    }

    /**
     * Framework flags are read only from build resources; nothing saved at run time changes them.
     */
    public boolean hasProximityFrameworkEnabled() {
        return getResBoolean(R.bool.AP_PROXIMITY_FRAMEWORK_ENABLED);
    }

    public boolean hasBeaconFrameworkEnabled() {
        return getResBoolean(R.bool.AP_BEACON_FRAMEWORK_ENABLED);
    }

    public boolean hasGeofenceFrameworkEnabled() {
        return getResBoolean(R.bool.AP_GEOFENCE_FRAMEWORK_ENABLED);
    }

    public boolean hasPushTagsEnabled() { return getResBoolean(R.bool.AP_PUSH_TAGS_ENABLED); }

    /*
        Splash
     */

    public long getSplashDisplayTime() {
        // The integer resource is widened to long.
        return getResInteger(R.integer.AP_SPLASH_DISPLAY_LENGTH);
    }

    /*
        Sponsor Web URL
     */

    public String getSponsorWebUrl() {
        // Returns an empty string until putSponsorWebUrl has stored a URL.
        return getString(AP_SPONSOR_WEB_URL, "");
    }

    public void putSponsorWebUrl(String url) {
        putString(AP_SPONSOR_WEB_URL, url);
    }


    /*
        Countdown view settings
     */
    public boolean shouldShowTwitterHashtagInCountdown() {
        return getResBoolean(R.bool.AP_SHOW_TWITTER_HASH_IN_COUNTDOWN);
    }

    public boolean shouldShowCustomTextInMarquee() {
        return getResBoolean(R.bool.AP_SHOULD_SHOW_CUSTOM_TEXT_IN_MARQUEE);
    }

    public boolean shouldShowCountdown() {
        return getResBoolean(R.bool.AP_SHOULD_SHOW_COUNTDOWN);
    }

    /*
        Photo Bingo
    */

    public boolean photoSpinnerModeEnabled() {
        return getResBoolean(R.bool.AP_PHOTO_SPINNER_MODE_ENABLED);
    }

    ////////////////////
    /// Eat & Drink Feature
    //////////////////
    public int getEatDrinkIndex(){
        return getResInteger(R.integer.AP_EAT_DRINK_INDEX);
    }


    ////////////////////
    /// Tickets View Settings
    //////////////////

    public boolean hasTicketListViewText() { return getResBoolean(R.bool.AP_TICKET_LIST_VIEW_ENABLED);  }

    /// Soundcloud setting
    public boolean soundcloudDiscoverEnabled() {
        return getResBoolean(R.bool.AP_SHOW_SOUNDCLOUD_DISCOVER);
    }

    ////////////////////
    /// Buy Ticket Deeplink Settings
    //////////////////

    public boolean hasBuyTicketsDeepLink() { return getResBoolean(R.bool.AP_HAS_TICKET_DEEPLINK);  }
    public String getBuyTicketsDeepLink() { return getResString(R.string.AP_TICKET_DEEPLINK); }

    ////////////////////
    /// Background Audio
    //////////////////

    public boolean hasBackgroundAudioEnabled() { return getResBoolean(R.bool.AP_HAS_BACKGROUND_AUDIO);  }

    ////////////////////
    /// Presence values
    //////////////////
    // Background scan period
    public void setBackgroundScanPeriod(int period) { putInt(AP_BACKGROUND_SCAN_PERIOD, period); }
    /**
     * Each scan setting has a hard-coded default, with no resource fallback, that is used until
     * its set method stores a value. The units are whatever the consuming code expects.
     */
    public int getBackgroundScanPeriod() { return getInt(AP_BACKGROUND_SCAN_PERIOD, 1100); }

    // Background between-scan period
    public void setBackgroundScanBetweenPeriod(int period) { putInt(AP_BACKGROUND_SCAN_BETWEEN_PERIOD, period); }
    public int getBackgroundScanBetweenPeriod() { return getInt(AP_BACKGROUND_SCAN_BETWEEN_PERIOD, 30000); }

    // Foreground scan period
    public void setForegroundScanPeriod(int period) { putInt(AP_FOREGROUND_SCAN_PERIOD, period); }
    public int getForegroundScanPeriod() { return getInt(AP_FOREGROUND_SCAN_PERIOD, 1001); }

    // Foreground between-scan period
    public void setForegroundScanBetweenPeriod(int period) { putInt(AP_FOREGROUND_SCAN_BETWEEN_PERIOD, period); }
    public int getForegroundScanBetweenPeriod() { return getInt(AP_FOREGROUND_SCAN_BETWEEN_PERIOD, 100); }

    // Region exit period
    public void setRegionExitPeriod(int period) { putInt(AP_REGION_EXIT_PERIOD, period); }
    public int getRegionExitPeriod() { return getInt(AP_REGION_EXIT_PERIOD, 50); }

    // Presence configuration ETag
    public void setPresenceConfigurationEtag(String etag) { putString(AP_PRESENCE_CONFIG_ETAG, etag); }
    /**
     * The entity tag defaults to an empty string until setPresenceConfigurationEtag has stored
     * one.
     */
    public String getPresenceConfigurationEtag() { return getString(AP_PRESENCE_CONFIG_ETAG, ""); }

    ////////////////////
    /// PHOTO BINGO SETTING
    //////////////////

    public boolean sharePhotoBingoWithTwitterOnly() { return getResBoolean(R.bool.AP_PHOTOBINGO_TWITTER_SHARE_ONLY); }

    ////////////////////
    /// MY MENU SETTINGS
    //////////////////

    public boolean showMyMenuDollarSign() { return getResBoolean(R.bool.AP_MY_MENU_SHOW_DOLLAR_SIGN); }

    public boolean profileHasActionbarColor() { return getResBoolean(R.bool.AP_HAS_PROFILE_ACTIONBAR_COLOR); }

    public boolean isSpinnerDisabledInLineup() { return getResBoolean(R.bool.AP_HIDE_LINEUP_FILTER); }

    public boolean hasStagesSortedAlphabetically() {
        return getBoolean(AP_SORT_STAGES_ALPHABETICALLY, getResBoolean(R.bool.AP_SORT_STAGES_ALPHABETICALLY));
    }

    public String getFestToggleSelectedColorString() {
        // As with the accent colour, the default is the resource colour as bare hex digits, which
        // getFestToggleSelectedColor then normalises.
        return getString(AP_TOGGLE_SELECTED_COLOR, Integer.toHexString(getResColor(R.color.fest_toggle_selected_color)));
    }

    /**
     * Same parsing rules as getAccentColor, but the fallback is the fest_toggle_selected_color
     * resource. The saved value is written by putFestToggleSelectedColor.
     */
    public int getFestToggleSelectedColor() {
        String color = getFestToggleSelectedColorString();

        // Ensure the color string starts with a hash
        if (!color.startsWith("#")) {
            color = "#" + color;
        }

        // Strings over seven characters, including the eight-digit default of an opaque resource
        // colour, return the resource colour without parsing.
        if (color.length() > 7) {
            return getResColor(R.color.fest_toggle_selected_color);
        }

        // Handle shortened colors
        if (color.length() == 4) {
            StringBuilder sb = new StringBuilder(color);

            // Doubles each of the three hex digits from the end backwards, so "#1f0" becomes
            // "#11ff00".
            for (int i = 3; i > 0; i--) {
                char c = sb.charAt(i);
                sb.insert(i, c);
            }
            color = sb.toString();
        }

        // Any other length or a non-hex character reaches Color.parseColor, which throws
        // IllegalArgumentException for input it does not accept.
        return Color.parseColor(color);
    }

    ////////////////////
    /// Garmevel
    //////////////////

    public void setGarmevelNotificationsEnabledByUser(boolean enabled) {
        putBoolean(AP_USER_ENABLED_GARMEVEL_NOTIFICATIONS, enabled);
    }

    /**
     * The user's choice defaults to false until setGarmevelNotificationsEnabledByUser has stored a
     * value.
     */
    public boolean isGarmevelNotificationsEnabledByUser() {
        return getBoolean(AP_USER_ENABLED_GARMEVEL_NOTIFICATIONS, false);
    }

    public void setGarmevelApiKey(String key) {
        putString(AP_GARMEVEL_API_KEY, key);
    }

    /**
     * On debug builds the stored key is ignored and the resource default is always returned, so
     * setGarmevelApiKey has no visible effect there.
     */
    public String getGarmevelApiKey() {
        //stored value is ignored on debug builds, always return the default
        if(PreferencesFactory.getGlobalPreferences().isDebugBuild()) {
            // The global preferences are checked on every call, so the result follows the current
            // debug-build flag rather than a cached value.
            return getResString(R.string.AP_GARMEVEL_API_DEFAULT_KEY);
        }

        // On release builds the saved key wins, with the resource key as the fallback.
        return getString(AP_GARMEVEL_API_KEY, getResString(R.string.AP_GARMEVEL_API_DEFAULT_KEY));
    }

    /**
     * On debug builds the resource value wins over anything saved with
     * setGarmevelFrameworkPresenceEnabled.
     */
    public boolean hasGarmevelFrameworkPresenceEnabled() {
        //stored value is ignored on debug builds, always return the resource value
        if(PreferencesFactory.getGlobalPreferences().isDebugBuild()) {
            return getResBoolean(R.bool.AP_GARMEVEL_FRAMEWORK_USES_PRESENCE);
        }

        // On release builds the value saved by setGarmevelFrameworkPresenceEnabled wins, with the
        // resource value as the fallback.
        return getBoolean(AP_GARMEVEL_FRAMEWORK_USES_PRESENCE, getResBoolean(R.bool.AP_GARMEVEL_FRAMEWORK_USES_PRESENCE));
    }

    public boolean setGarmevelFrameworkPresenceEnabled(boolean enabled) {
        return putBoolean(AP_GARMEVEL_FRAMEWORK_USES_PRESENCE, enabled);
    }

    /**
     * On debug builds the resource value wins over anything saved with setGarmevelFrameworkEnabled.
     */
    public boolean hasGarmevelFrameworkEnabled() {
        //If is a debug build, return always the default result ignoring the overriding boolean
        if(PreferencesFactory.getGlobalPreferences().isDebugBuild()) {
            return getResBoolean(R.bool.AP_GARMEVEL_FRAMEWORK_ENABLED);
        }

        // On release builds the value saved by setGarmevelFrameworkEnabled wins, with the resource
        // value as the fallback.
        return getBoolean(AP_GARMEVEL_FRAMEWORK_ENABLED,
                getResBoolean(R.bool.AP_GARMEVEL_FRAMEWORK_ENABLED));
    }

    public boolean setGarmevelFrameworkEnabled(boolean enabled) {
        return putBoolean(AP_GARMEVEL_FRAMEWORK_ENABLED, enabled);
    }

    /**
     * Unlike the three methods above, this one has no debug-build check and no resource fallback.
     */
    public boolean hasGarmevelBackgroundListeningEnabled() {
        //default to true
        return getBoolean(AP_GARMEVEL_FRAMEWORK_BACKGROUND, true);
    }

    public boolean setGarmevelBackgroundListeningEnabled(boolean enabled) {
        return putBoolean(AP_GARMEVEL_FRAMEWORK_BACKGROUND, enabled);
    }

    /**
     * Each feed type id returns 0 until its put method has stored a value.
     */
    public long getNewsFeedTypeId() {
        return getLong(AP_NEWS_FEED_TYPE_ID, 0);
    }

    public void putNewsFeedTypeId(long feedTypeId) {
        putLong(AP_NEWS_FEED_TYPE_ID, feedTypeId);
    }

    public long getPushFeedTypeId() {
        return getLong(AP_PUSH_FEED_TYPE_ID, 0L);
    }

    public void putPushFeedTypeId(long feedId) {
        putLong(AP_PUSH_FEED_TYPE_ID, feedId);
    }

    public long getDeepLinkPushFeedTypeId() {
        return getLong(AP_DEEP_LINK_PUSH_FEED_ID, 0L);
    }

    public void putDeepLinkPushFeedTypeId(long feedId) {
        putLong(AP_DEEP_LINK_PUSH_FEED_ID, feedId);
    }

    public boolean shouldShowShortlinkInShareMessage() {
        return getResBoolean(R.bool.AP_SHOW_SHORTLINK_IN_SHARE_MESSAGE);
    }

    public void putRetryPushRegistration(boolean retry) {
        putBoolean(AP_RETRY_PUSH_REGISTRATION, retry);
    }

    /**
     * Defaults to false, so a retry happens only after putRetryPushRegistration(true) has been
     * called.
     */
    public boolean getRetryPushRegistration() {
        return getBoolean(AP_RETRY_PUSH_REGISTRATION, false);
    }

    public void postedTokenToCoLocator(boolean posted) {
        putBoolean(AP_POSTED_TOKEN_TO_COLOCATOR, posted);
    }

    /**
     * Reads the flag written by postedTokenToCoLocator, which is false until that method is
     * called.
     */
    public boolean didPostTokenToCoLocator() {
        return getBoolean(AP_POSTED_TOKEN_TO_COLOCATOR, false);
    }

    public void setSyncedEventIds(String eventIds) {
        putString(AP_SYNCED_EVENT_IDS, eventIds);
    }

    /**
     * Synced event ids are kept as a single opaque string, empty by default; this class does not
     * parse them.
     */
    public String getSyncedEventIds() {
        return getString(AP_SYNCED_EVENT_IDS, "");
    }

    public void setSyncUsername(String username) {
        putString(AP_SYNC_USERNAME, username);
    }

    public String getSyncUsername() {
        // Unlike most string getters here, this one defaults to null, which
        // isSyncLoggedInWithUserPass relies on to tell that no username was saved.
        return getString(AP_SYNC_USERNAME, null);
    }

    /**
     * The password is not written to this store. A new SecurePreferences on the application
     * context is built for each call, and the value is saved there under AP_SYNC_PASSWORD.
     */
    public void setSyncPassword(String password) {

        SecurePreferences securePreferences = new SecurePreferences(ContextHelper.getApplicationContext());
        SecurePreferences.Editor securePreferencesEditor = securePreferences.edit();
        securePreferencesEditor.putString(AP_SYNC_PASSWORD, password);
        // commit is what writes the edit; without it, the putString on the editor would not be
        // persisted.
        securePreferencesEditor.commit();
    }

    /**
     * Reads from a fresh SecurePreferences instance using the same key as setSyncPassword. Returns
     * null when no password has been saved.
     */
    public String getSyncPassword() {
        SecurePreferences securePreferences = new SecurePreferences(ContextHelper.getApplicationContext());

        return securePreferences.getString(AP_SYNC_PASSWORD, null);
    }

    public void setSyncLoggedIn(boolean isLoggedIn) {
        putBoolean(AP_SYNC_LOGGED_IN, isLoggedIn);
    }

    public boolean isSyncLoggedIn() { return getBoolean(AP_SYNC_LOGGED_IN, false); }

    /**
     * True only when the login flag is set and both a username and a password have been saved.
     */
    public boolean isSyncLoggedInWithUserPass() {
        // Evaluation short-circuits from left to right, so the SecurePreferences instance is
        // created only when the login flag and the username checks both pass.
        return (isSyncLoggedIn() && (getSyncUsername() != null) && getSyncPassword() != null);
    }

    public void setShowScheduleCounts(boolean enabled) {
        putBoolean(AP_SHOW_SCHEDULE_COUNTS, enabled);
    }

    public boolean showScheduleCounts() { return getBoolean(AP_SHOW_SCHEDULE_COUNTS, false); }

    public boolean isMultiLevelMapPinsEnabled() { return getResBoolean(R.bool.AP_MULTI_LEVEL_MAP_PINS_ENABLED); }

    public boolean menuItemReviewsEnabled() { return getResBoolean(R.bool.AP_MENU_ITEM_REVIEWS_ENABLED); }

    /**
     * Saves the caller's string as is; getFeaturedPOIIds parses it into ints on each read.
     */
    public void putFeaturedPOIIds(String featuredPOISubtypeIdsArray) {
        putString(AP_FEATURED_POI_SUBTYPES, featuredPOISubtypeIdsArray);
    }

    public int[] getFeaturedPOIIds() {
        String featuredPOISubtypeIds = getString(AP_FEATURED_POI_SUBTYPES, null);
        // When nothing was saved, null is passed on to Utils.convertStringToArraysofInts, whose
        // handling of null decides the result.
        return Utils.convertStringToArraysofInts(featuredPOISubtypeIds);
    }

    public void putSpotifyClientId(String clientId) {
        putString(AP_SPOTIFY_CLIENT_ID, clientId);
    }

    public String getSpotifyClientId() {
        // The playlist and client settings below default to null, not an empty string, until their
        // put methods have been called.
        return getString(AP_SPOTIFY_CLIENT_ID, null);
    }

    public void putSpotifyRedirectUri(String redirectUri) {
        putString(AP_SPOTIFY_REDIRECT_URI, redirectUri);
    }

    public String getSpotifyRedirectUri() {
        return getString(AP_SPOTIFY_REDIRECT_URI, null);
    }

    public void putSpotifyPlaylistUri(String uri) {
        putString(AP_SPOTIFY_PLAYLIST_URI, uri);
    }

    public String getSpotifyPlaylistUri() {
        return getString(AP_SPOTIFY_PLAYLIST_URI, null);
    }

    public void putSoundcloudPlaylistUrl(String url) {
        putString(AP_SOUNDCLOUD_PLAYLIST_URL, url);
    }

    public String getSoundcloudPlaylistUrl() {
        return getString(AP_SOUNDCLOUD_PLAYLIST_URL, null);
    }

    public boolean showCustomNewsOverlayText() { return getResBoolean(R.bool.AP_CUSTOM_NEWS_OVERLAY_TITLE); }

    public boolean shouldSortFeaturedPoisAlphabetically() {
        // The value saved by setSortFeaturedPoisAlphabetically wins; otherwise the build resource
        // decides.
        return getBoolean(AP_SORT_FEATURED_POIS_ALPHABETICALLY,
                getResBoolean(R.bool.AP_SORT_FEATURED_POIS_ALPHABETICALLY));
    }

    public void setSortFeaturedPoisAlphabetically(boolean enabled) {
        putBoolean(AP_SORT_FEATURED_POIS_ALPHABETICALLY, enabled);
    }

    public void setAxsPartnerId(String partnerId) {
        putString(AP_AXS_PARTNER_ID, partnerId);
    }

    public String getAxsPartnerId() {
        // These three account values default to null until their set methods have been called.
        return getString(AP_AXS_PARTNER_ID, null);
    }

    public void setAxsClientId(String clientId) {
        putString(AP_AXS_CLIENT_ID, clientId);
    }

    public String getAxsClientId() {
        return getString(AP_AXS_CLIENT_ID, null);
    }

    public void setAxsClientSecret(String clientSecret) {
        putString(AP_AXS_CLIENT_SECRET, clientSecret);
    }

    public String getAxsClientSecret() {
        return getString(AP_AXS_CLIENT_SECRET, null);
    }

    /**
     * Uses one key per form. For example, formId 12 writes true under "AP_FORM_ID_12", and a
     * negative id such as -3 gives "AP_FORM_ID_-3".
     */
    public void setCompletedFormId(final int formId) {
        String key = AP_FORM_ID_ + String.valueOf(formId);

        putBoolean(key, true);
    }

    /**
     * Builds the same per-form key as setCompletedFormId and returns false for any form that was
     * never marked.
     */
    public boolean hasCompletedForm(final int formId) {
        String key = AP_FORM_ID_ + String.valueOf(formId);

        return getBoolean(key, false);
    }

    public boolean shouldUseLocalizedPushTags() {
        return getResBoolean(R.bool.AP_SHOULD_USE_LOCALIZED_PUSH_TAGS);
    }

    public void putPOIIdsToSortByType(String poiIdsArray) {
        putString(AP_POI_IDS_TO_SORT_BY_TYPE, poiIdsArray);
    }

    public void setMapVenueName(String name) {
        putString(AP_MAP_VENUE_NAME, name);
    }

    public String getMapVenueName() {
        // Falls back to the literal label "Venue" when no name has been saved.
        return getString(AP_MAP_VENUE_NAME, "Venue");
    }

    public void setMapVenueColor(String venueColor) {
        putString(AP_MAP_VENUE_COLOR, venueColor);
    }

    /**
     * Unlike the accent and toggle colours, there is no length check here, so eight-digit
     * "#AARRGGBB" values are accepted. Any parse failure falls back to the hard-coded default.
     */
    public int getMapVenueColor() {
        String color = getString(AP_MAP_VENUE_COLOR, "#bc0007");
        // Parsed ahead of time so that mapColor already holds the default if parsing the saved
        // value throws.
        int mapColor = Color.parseColor("#bc0007");

        // Ensure the color string starts with a hash
        if (!color.startsWith("#")) {
            // A saved value without '#' gets one added, so "bc0007" and "#bc0007" give the same
            // colour.
            color = "#" + color;
        }

        // Color.parseColor throws for values it does not accept. The exception is swallowed, and
        // the preset default is returned.
        try {
            mapColor = Color.parseColor(color);
        } catch (Exception ex) {

        }

        return mapColor;
    }

    public boolean getShouldUsePresenceTestInfo() {
        // Test presence info stays off until putShouldUsePresenceTestInfo(true) has been called.
        return getBoolean(AP_SHOULD_USE_TEST_PRESENCE_INFO, false);
    }

    public boolean putShouldUsePresenceTestInfo(boolean shouldUse) {
        return putBoolean(AP_SHOULD_USE_TEST_PRESENCE_INFO, shouldUse);
    }

    public String getDiscoverLogoWebUrl() {
        // Both logo URLs default to an empty string until their put methods have been called.
        return getString(AP_DISCOVER_LOGO_URL, "");
    }

    public void putDiscoverLogoWebUrl(String webUrl) {
        putString(AP_DISCOVER_LOGO_URL, webUrl);
    }

    public String getHomescreenLogoImageUrl() {
        return getString(AP_HOMESCREEN_IMAGE_URL, "");
    }

    public void putHomescreenLogoImageUrl(String webUrl) {
        putString(AP_HOMESCREEN_IMAGE_URL, webUrl);
    }

    public void setArtistSharingEnabled(boolean enabled) {
        putBoolean(AP_ARTIST_SHARING_ENABLED, enabled);
    }

    public boolean isArtistSharingEnabled() {
        // Sharing for artists, points of interest, stages and parking defaults to true, so it is
        // on until its set method saves false.
        return getBoolean(AP_ARTIST_SHARING_ENABLED, true);
    }

    public void setPoiSharingEnabled(boolean enabled) {
        putBoolean(AP_POI_SHARING_ENABLED, enabled);
    }

    public boolean isPoiSharingEnabled() {
        return getBoolean(AP_POI_SHARING_ENABLED, true);
    }

    public void setStageSharingEnabled(boolean enabled) {
        putBoolean(AP_STAGE_SHARING_ENABLED, enabled);
    }

    public boolean isStageSharingEnabled() {
        return getBoolean(AP_STAGE_SHARING_ENABLED, true);
    }

    public void setParkingSharingEnabled(boolean enabled) {
        putBoolean(AP_PARKING_SHARING_ENABLED, enabled);
    }

    public boolean isParkingSharingEnabled() {
        return getBoolean(AP_PARKING_SHARING_ENABLED, true);
    }

    public void setLineupSponsorsEnabled(boolean enabled) {
        putBoolean(AP_LINEUP_SPONSORS_ENABLED, enabled);
    }

    public boolean isLineupSponsorsEnabled() {
        // Lineup and point-of-interest sponsors default to false, so they stay off until enabled.
        return getBoolean(AP_LINEUP_SPONSORS_ENABLED, false);
    }

    public void setPOISponsorsEnabled(boolean enabled) {
        putBoolean(AP_POI_SPONSORS_ENABLED, enabled);
    }

    public boolean isPOISponsorsEnabled() {
        return getBoolean(AP_POI_SPONSORS_ENABLED, false);
    }

    public boolean isSoundcloudArtistNameShown() {
        // The saved flag overrides the build resource; this class has no setter for this key.
        return getBoolean(AP_SHOW_SOUNDCLOUD_ARTIST_NAME, getResBoolean(R.bool.AP_SOUNDCLOUD_SHOW_ARTIST_NAME));
    }

    public String getWristbandRegistrationUrl() {
        return getResString(R.string.AP_URL_WRISTBAND_REGISTRATION);
    }

    public long getGarmevelFeedTypeId() {
        // A fixed value; no key or resource is read.
        return -1L;
    }

    public void clearScheduleAddedItems() {
        // Writes an empty string rather than removing the key, matching the empty-string default
        // of getScheduleAddedItems.
        putScheduleAddedItems("");
    }

    public void clearScheduleRemovedItems() {
        putScheduleRemovedItems("");
    }

    public void putStageId(long stageId) {
        putLong(AP_STAGE_ID, stageId);
    }

    public long getStageId() {
        // The saved id wins; otherwise the integer stage id resource, widened to long, is
        // returned.
        return getLong(AP_STAGE_ID, getResInteger(R.integer.AP_STAGE_ID));
    }

    public void setStagesSortedAlphabetically(boolean isSorted) {
        putBoolean(AP_SORT_STAGES_ALPHABETICALLY, isSorted);
    }

    public void putFestToggleSelectedColor(String color) {
        putString(AP_TOGGLE_SELECTED_COLOR, color);
    }

    public int[] getPOIIdsToSortByType() {
        // Parses the string saved by putPOIIdsToSortByType on each call, passing null on when
        // nothing was saved.
        String poiIdsArray = getString(AP_POI_IDS_TO_SORT_BY_TYPE, null);
        return Utils.convertStringToArraysofInts(poiIdsArray);
    }

    public boolean isMultiLevelMapEnabled() { return getResBoolean(R.bool.AP_MULTI_LEVEL_MAP_ENABLED); }

    public String getContestTermsUrl() { return getResString(R.string.AP_CONTEST_TERMS_URL); }

    public int getContestAgeRequirement() { return getResInteger(R.integer.AP_CONTEST_AGE_REQUIREMENT); }

    public boolean getDiscoverSplashImageEnabled() {
        // The value saved by putDiscoverSplashImageEnabled wins; until then, the build resource
        // decides.
        return getBoolean(AP_DISCOVER_SPLASH, getResBoolean(R.bool.AP_DISCOVER_SPLASH_IMG_ENABLED));
    }

    public String getDiscoverSplashImage() {
        // The saved image wins, with the build resource image as the fallback.
        return getString(AP_DISCOVER_SPLASH_IMAGE, getResString(R.string.AP_DISCOVER_DEFAULT_IMG));
    }

    public boolean isFilteringTypelistToWhen() { return getResBoolean(R.bool.AP_FILTER_TO_SCHEDULE_VIEW); }

    public boolean isPhotobingoRandomized() {
       // The saved flag overrides the build resource; this class has no setter for this key.
       return getBoolean(AP_RANDOMIZE_PHOTOBINGO_CARDS, getResBoolean(R.bool.AP_RANDOMIZE_PHOTOBINGO_CARDS));
    }

    public void setShowAssociatedPerformers(boolean showItems) {
        putBoolean(AP_SHOW_ASSOCIATED_PERFORMERS, showItems);
    }

    public boolean getShowAssociatedPerformers() {
        // Associated performers stay hidden until setShowAssociatedPerformers(true) has been
        // called.
        return getBoolean(AP_SHOW_ASSOCIATED_PERFORMERS, false);
    }

    public void setLiveStoryUrl(String url) {
        putString(AP_LIVESTORY_URL, url);
    }

    public String getLiveStoryUrl() {
        // Returns null, not an empty string, until setLiveStoryUrl has been called.
        return getString(AP_LIVESTORY_URL, null);
    }

    public void setCitizenAppId(String citizenAppId) {
        putString(AP_CITIZEN_APP_ID, citizenAppId);
    }

    public String getCitizenAppId() {
        return getString(AP_CITIZEN_APP_ID, null);
    }

    public void setPostedPushTokenToCitizen(boolean posted) {
        putBoolean(AP_POSTED_PUSH_TOKEN_TO_CITIZEN, posted);
    }

    public boolean postedPushTokenToCitizen() {
        // Reads the flag written by setPostedPushTokenToCitizen, which is false until then.
        return getBoolean(AP_POSTED_PUSH_TOKEN_TO_CITIZEN, false);
    }

    public boolean showFacebookLogin() {
        return getResBoolean(R.bool.AP_SHOW_FACEBOOK_LOGIN_IN_SETTINGS);
    }

    public boolean showResetMap() {
        return getResBoolean(R.bool.AP_SHOW_RESET_MAP_IN_SETTINGS);
    }

    public void setDiscoverResultsCount(int discoverResultsCount) {
        putInt(AP_DISCOVER_RESULTS_COUNT, discoverResultsCount);
    }

    public int getDiscoverResultsCount() {
        // Returns 30 until setDiscoverResultsCount has saved a value.
        return getInt(AP_DISCOVER_RESULTS_COUNT, 30);
    }

    public void setCoLocatorAppKey(String appKey) {
        putString(AP_COLOCATOR_APP_KEY, appKey);
    }

    public String getCoLocatorAppKey() {
        // The app key and live chat URLs below default to null until their set methods have been
        // called.
        return getString(AP_COLOCATOR_APP_KEY, null);
    }

    public void setLiveChatUrl(String url) {
        putString(AP_LIVECHAT_URL, url);
    }

    public String getLiveChatUrl() {
        return getString(AP_LIVECHAT_URL, null);
    }

    public void setLiveChatRequestUrl(String url) {
        putString(AP_LIVECHAT_REQUEST_URL, url);
    }

    public String getLiveChatRequestUrl() {
        return getString(AP_LIVECHAT_REQUEST_URL, null);
    }

    public void setLiveChatUploadUrl(String url) {
        putString(AP_LIVECHAT_UPLOAD_URL, url);
    }

    public String getLiveChatUploadUrl() {
        return getString(AP_LIVECHAT_UPLOAD_URL, null);
    }

    public void setMultiPerformerEventCellEnabled(boolean enabled) {
        putBoolean(AP_MULTI_PERFORMER_EVENT_CELL_ENABLED, enabled);
    }

    public boolean getMultiPerformerEventCellEnabled() {
        // The multi-performer cell is on by default until setMultiPerformerEventCellEnabled(false)
        // has been called.
        return getBoolean(AP_MULTI_PERFORMER_EVENT_CELL_ENABLED, true);
    }
}
