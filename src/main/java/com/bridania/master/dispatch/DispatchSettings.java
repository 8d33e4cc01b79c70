/*
 * Parses a settings JSON object with Gson's streaming reader and writes each recognised value into
 * app, map, social, global or app-specific preferences. SettingsLoader.parseModel walks the
 * top-level object in one pass. An AppSpecific object goes to AppSpecificSettingsParser, which
 * stores each scalar by its JSON token type. Other section names get a section loader from
 * getSettingsModelLoader, and any remaining names go to the loader's own parser map. Each section
 * loader registers typed parsers in its constructor; its inherited parseModel turns the section
 * into ContentValues, and persistValues hands each entry to storeValue, which picks a preference
 * setter by key and sends unmatched keys to putValue.
 */
package com.bridania.master.dispatch;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;

import com.bridania.master.database.Database;
import com.bridania.master.modelcore.ModelLoader;
import com.bridania.master.modelcore.PreferenceModelLoader;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.AppSpecificPreferences;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.MapPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.preferences.SocialPreferences;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DispatchSettings {
    public static final String    TAG          = DispatchSettings.class.getSimpleName();

    /**
     * Name of the top-level settings object. It is also in the supported list, so a nested
     * "Settings" member is treated as a section; getSettingsModelLoader matches none of its named
     * cases for it and returns the no-op loader.
     */
    public static final String    KEY_SETTINGS = "Settings";
    
    /**
     * Single shared loader. parseModel keeps its per-call state in locals and creates a new
     * section loader for every section, so one instance can serve repeated parses.
     */
    public static final SettingsLoader LOADER   = new SettingsLoader();
    
    /**
     * Top-level loader. It splits the settings object into named sections and hands each one to a
     * matching section loader or parser, persisting each section as soon as it has been read.
     */
    public static class SettingsLoader extends PreferenceModelLoader {

        protected SettingsLoader() {
        }

        /**
         * Section names expected as members of the top-level object. parseModel matches them
         * case-sensitively through getSupportedSubpackages, while getSettingsModelLoader compares
         * them ignoring case.
         */
        public static final String KEY_SETTINGS_GENERAL   = "General";
        public static final String KEY_SETTINGS_URLS      = "URLs";
        public static final String KEY_SETTINGS_SOCIAL    = "Social";
        public static final String KEY_SETTINGS_RADIO     = "Radio";
        public static final String KEY_SETTINGS_KEYS      = "Keys";
        public static final String KEY_SETTINGS_FEATURES  = "Features";
        public static final String KEY_SETTINGS_TABS      = "Tabs";
        public static final String KEY_SETTINGS_APP_SPECIFIC      = "AppSpecific";

        /**
         * The list is rebuilt on every call, and parseModel may call this twice per field. Only
         * contains is used on it, so the order of the entries has no effect.
         */
        @Override
        public Collection<String> getSupportedSubpackages() {
            return Arrays.asList(new String[]{
                    KEY_SETTINGS,
                    KEY_SETTINGS_GENERAL,
                    KEY_SETTINGS_RADIO,
                    KEY_SETTINGS_URLS,
                    KEY_SETTINGS_SOCIAL,
                    KEY_SETTINGS_KEYS,
                    KEY_SETTINGS_FEATURES,
                    KEY_SETTINGS_TABS,
                    KEY_SETTINGS_APP_SPECIFIC
            });
        }

        /**
         * Reads one JSON object from reader. Section values are persisted while they are read and
         * are never added to the returned ContentValues; only fields handled by this loader's own
         * parsers end up in the result. database is only forwarded to the section loaders, and
         * skipPreferences is only forwarded to persistValues.
         */
        public ContentValues parseModel(final JsonReader reader, final Database database,
                                        final boolean skipPreferences) throws IOException {
            // A set, so a name that appears several times in the object is recorded once.
            final Set<String> unknownFields = new HashSet<String>();
            final ContentValues values = new ContentValues();

            try {
                // If the reader is not at an object, beginObject throws, the outer catch swallows
                // the exception, and the caller gets an empty ContentValues.
                reader.beginObject();

                while (reader.hasNext()) {

                    String fieldName = null;
                    // nextName fails when the reader sits on a value instead of a name. This
                    // happens after a section value was left unread further down. skipValue then
                    // consumes that value, and the loop goes on to the next name.
                    try {
                        fieldName = reader.nextName();
                    }catch (Exception e){
                        reader.skipValue();
                        continue;
                    }

                    // AppSpecific is checked before the general section branch, so it never
                    // reaches getSettingsModelLoader. That method would hand it to the no-op
                    // loader, which stores nothing. The contains check holds for the list as
                    // currently built.
                    if (fieldName.equals(KEY_SETTINGS_APP_SPECIFIC) && getSupportedSubpackages().contains(KEY_SETTINGS_APP_SPECIFIC)) {
                        // A new parser is created for each AppSpecific object. It therefore
                        // captures whichever app-specific preferences are active at that moment.
                        new AppSpecificSettingsParser().parse(reader);
                    } else if (getSupportedSubpackages().contains(fieldName)) {
                        JsonToken token = reader.peek();

                        // Matches JsonToken.NULL through its name. A null section is consumed and
                        // nothing is stored for it.
                        if (token == null || ("null".equalsIgnoreCase(token.name()))) {
                            reader.skipValue();
                        } else if (token == JsonToken.BEGIN_OBJECT) {
                            // The result is null only for Tabs, whose object is then skipped
                            // whole. Every other section name gets a fresh loader.
                            final BaseSettingsLoader subLoader= getSettingsModelLoader(fieldName);
                            if (subLoader != null) {
                                // The sub-loader's inherited parseModel reads the whole section
                                // object into ContentValues using the parsers its constructor
                                // registered. The sub-loader is passed in as its own loader
                                // argument.
                                final ContentValues subValues = subLoader.parseModel(reader, subLoader, database);
                                // Persisting happens right away, so when two sections write the
                                // same setter, the section that comes later in the JSON overwrites
                                // the earlier one.
                                subLoader.persistValues(subValues, skipPreferences);
                            } else reader.skipValue();
                        }
                    } else {
                        // Names that are neither AppSpecific nor a supported section are looked up
                        // in this loader's inherited parser map. A matching parser writes into the
                        // values map that this method returns.
                        final ModelLoader.JsonParser parser = mParserMap.get(fieldName);
                        if (parser != null) {
                            try {
                                // If the parser throws, the exception is printed and the loop
                                // moves on to the next field instead of ending the whole parse.
                                parser.parse(reader, values);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // The value of an unknown name is skipped whole, so a nested object or
                            // array under it is fully consumed and the reader stays aligned on the
                            // next name.
                            unknownFields.add(fieldName);
                            reader.skipValue();
                        }
                    }
                }

                if (!unknownFields.isEmpty()) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("Unknown field names: ");
                    for (final String fieldName : unknownFields) {
                        sb.append(fieldName).append(" ");
                    }
                }

                // Consumes the closing brace. Any exception raised anywhere in the walk lands in
                // the catch block below and is swallowed, so the caller receives whatever values
                // were collected up to the failure.
                reader.endObject();
            }catch (Exception e){

            }

            return values;
        }

        /**
         * Returns a new loader on every call, so each section starts with a fresh set of
         * registered parsers. The comparison ignores case, so "general" would also map to
         * GeneralSettingsLoader, although parseModel only gets here with the exact-case names from
         * getSupportedSubpackages.
         */
        public BaseSettingsLoader getSettingsModelLoader(final String settingsType) {
            BaseSettingsLoader modelLoader = null;

            if (KEY_SETTINGS_GENERAL.equalsIgnoreCase(settingsType)) {
                modelLoader = new GeneralSettingsLoader();
            } else if (KEY_SETTINGS_URLS.equalsIgnoreCase(settingsType)) {
                modelLoader = new UrlsSettingsLoader();
            } else if (KEY_SETTINGS_SOCIAL.equalsIgnoreCase(settingsType)) {
                modelLoader = new SocialSettingsLoader();
            } else if (KEY_SETTINGS_RADIO.equalsIgnoreCase(settingsType)) {
                modelLoader = new RadioSettingsLoader();
            } else if (KEY_SETTINGS_KEYS.equalsIgnoreCase(settingsType)) {
                modelLoader = new KeysSettingsLoader();
            } else if (KEY_SETTINGS_FEATURES.equalsIgnoreCase(settingsType)) {
                modelLoader = new FeaturesSettingsLoader();
            } else if (!KEY_SETTINGS_TABS.equalsIgnoreCase(settingsType)) {
                // Tabs are skipped; any other section is iterated without being stored
                modelLoader = new NoOpSettingsLoader();
            }

            return modelLoader;
        }
    }

    /**
     * Stores arbitrary name/value pairs from the AppSpecific section. There is no fixed key list,
     * so the preference setter is chosen from the JSON token type of each value.
     */
    private static final class AppSpecificSettingsParser {
        /**
         * Fetched once in the constructor. Every entry parsed by this instance goes into that same
         * preferences object.
         */
        private AppSpecificPreferences appSpecificPreferences;

        public AppSpecificSettingsParser() {
            appSpecificPreferences = PreferencesFactory.getActiveAppSpecificPreferences();
        }

        /**
         * Expects the reader to be at the AppSpecific value. A null is consumed. An object is read
         * entry by entry. Any other value is left for parseModel's loop, whose next nextName call
         * fails and skips it. Exceptions are swallowed here and end the section early.
         */
        public final void parse(JsonReader reader) {
            try {
                JsonToken token = reader.peek();
                if (token == null || ("null".equalsIgnoreCase(token.name()))) {
                    reader.skipValue();
                } else if (token == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    // The boolean returned by parseEntry is ignored here; the loop only relies on
                    // each call reading one member.
                    while (reader.hasNext()) {
                        parseEntry(reader);
                    }
                    reader.endObject();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Stores one name/value pair and returns whether it was stored. A null, array or object
         * value is consumed and returns false.
         */
        private boolean parseEntry(JsonReader reader) {
            try {
                String fieldName = reader.nextName();

                JsonToken peek = reader.peek();
                // A null value is consumed so the reader can move on, but nothing is written. Any
                // stored value under that name is left as it was.
                if (peek == JsonToken.NULL) {
                    reader.nextNull();
                    return false;
                } else if (peek == JsonToken.BOOLEAN) {
                    // For example, "DarkMode": true is stored with putBoolean under the key
                    // DarkMode.
                    final Boolean bool = reader.nextBoolean();
                    appSpecificPreferences.putBoolean(fieldName, bool);
                } else if (peek == JsonToken.STRING) {
                    // Strings are stored unchanged, including the empty string.
                    final String string = reader.nextString();
                    appSpecificPreferences.putString(fieldName, string);

                } else if (peek == JsonToken.NUMBER) {
                    // Int is tried first, so 7 is stored with putInt as 7. For 2.5 or 3000000000,
                    // nextInt throws NumberFormatException without consuming the number.
                    // nextDouble then reads it, and putDouble stores 2.5 or 3.0E9.
                    try {
                        final Integer integer = reader.nextInt();
                        appSpecificPreferences.putInt(fieldName, integer);
                    } catch (NumberFormatException e) {
                        try {
                            Double d = reader.nextDouble();
                            appSpecificPreferences.putDouble(fieldName, d);
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
                } else {
                    // Unsupported token type, such as an array or object: skipped so the next
                    // name can be read
                    reader.skipValue();
                    return false;
                }
                // Reached only after a boolean, string or number has been written to the
                // preferences.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Puts a value into the AppSpecificPreferences
         * @param key: the key for the value
         * @param value: the value being put into the preferences
         * @return: whether or not a success/fail happened
         */
        public static boolean putValue(String key, Object value) {
            // Looks up the active app-specific preferences on every call. The section loaders'
            // fallback branches use this static helper because they hold no parser instance.
            AppSpecificPreferences prefs = PreferencesFactory.getActiveAppSpecificPreferences();

            // A null value is refused before any type checks are made.
            if(value == null) return false;

            try {
                // Chooses a setter from the runtime type of the value. Boolean, String, Integer
                // and Double each have their own setter, and a section loader's values arrive as
                // the types its registered parsers produced.
                if (value instanceof Boolean) prefs.putBoolean(key, (Boolean)value);
                else if (value instanceof String) prefs.putString(key, (String)value);
                else if (value instanceof Integer) prefs.putInt(key, (Integer)value);
                else if (value instanceof Double) prefs.putDouble(key, (Double)value);
            } catch (ClassCastException e) {
                return false;
            }

            return true;
        }
    }


    /**
     * Base loader for a settings section; persists the parsed values through storeValue.
     */
    private static abstract class BaseSettingsLoader extends PreferenceModelLoader {

        /**
         * persistValues calls this once for each parsed entry. Implementations cast value to the
         * type their registered parser produces, so a mismatch throws a ClassCastException, which
         * persistValues ignores without logging.
         */
        protected abstract void storeValue(String key, Object value, boolean skipPreferences);

        /**
         * Section loaders declare no nested subpackages of their own, so this list is empty.
         */
        @Override
        public Collection<String> getSupportedSubpackages() {
            return Arrays.asList(new String[] {

            });
        }

        protected BaseSettingsLoader(){

        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void persistValues(ContentValues values, boolean skipPreferences) {
            // Null or empty values store nothing. Each entry is stored on its own, so a failing
            // key is dropped while the rest are still stored. Iteration follows the order of
            // ContentValues, which is not necessarily the order in the JSON.
            if (values != null && values.size() > 0) {
                for (final Map.Entry<String, Object> entry : values.valueSet()) {
                    try {
                        // Exceptions other than ClassCastException, such as a
                        // NumberFormatException from a string-to-int conversion, are printed and
                        // then skipped.
                        storeValue(entry.getKey(), entry.getValue(), skipPreferences);
                    } catch (ClassCastException e) {
                        // Values of an unexpected type are ignored
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Loader for sections that are read only to move the reader past them. Its storeValue discards
     * every entry it receives.
     */
    private static final class NoOpSettingsLoader extends BaseSettingsLoader {

        @Override
        protected final void storeValue(String key, Object value, boolean skipPreferences) {
            // This is no-op. It iterates the incoming values, but has no values to persist to preferences.
        }

        protected NoOpSettingsLoader() {
        }
    }

    /**
     * Loader for the General section. It registers one parser per key, and the parser's kind fixes
     * the Java type that storeValue later casts to: String, Long or Boolean.
     */
    public static final class GeneralSettingsLoader extends BaseSettingsLoader {
        /**
         * JSON member names of the General section. A key is stored under a named setter only if
         * it is registered below and has a branch in storeValue.
         */
        public static final String KEY_FESTIVAL_NAME                    = "FestivalName";
        public static final String KEY_DEEP_LINK_PUSH_FEED_ID           = "DeepLinkPushFeedID";
        public static final String KEY_PUSH_FEED_ID                     = "PushFeedID";
        public static final String KEY_NEWS_FEED_ID                     = "NewsFeedID";
        public static final String KEY_COUNTDOWN                        = "Countdown";
        public static final String KEY_MAP_PASSWORD                     = "ParkingMapPassword";
        public static final String KEY_TINT_COLOR                       = "TintColor";
        public static final String KEY_FESTIVAL_LOCATION                = "FestivalLocation";
        public static final String KEY_FESTIVAL_TIME_ZONE               = "FestivalTimeZone";
        public static final String KEY_SHOW_SPLASH_VIEW                 = "ShowSplashView";
        public static final String KEY_GEOFENCE_TEST_MODE               = "GeofenceTestMode";
        public static final String KEY_LOCALIZED_PACKAGE                = "LocalizedPackage";
        public static final String KEY_STAGE_ID                         = "StageId";
        public static final String KEY_ACCENT_COLOR                     = "AccentColor";
        public static final String KEY_BACKGROUND_SCAN_PERIOD           = "BackgroundScanPeriod";
        public static final String KEY_BACKGROUND_SCAN_BETWEEN_PERIOD   = "BackgroundScanBetweenPeriod";
        public static final String KEY_FOREGROUND_SCAN_PERIOD           = "ForegroundScanPeriod";
        public static final String KEY_FOREGROUND_SCAN_BETWEEN_PERIOD   = "ForegroundScanBetweenPeriod";
        public static final String KEY_GARMEVEL_API_KEY                    = "GarmevelApiKey";
        public static final String KEY_GARMEVEL_ENABLED                    = "GarmevelEnabled";
        public static final String KEY_GARMEVEL_USES_PRESENCE              = "GarmevelUsesPresence";
        public static final String KEY_GARMEVEL_BACKGROUND_ENABLED         = "GarmevelBackgroundEnabled";
        public static final String KEY_FEATURED_POI_IDS                 = "FeaturedPOISubTypeIDs";
        public static final String KEY_POI_IDS_SORT_BY_TYPE             = "POICategoriesToSortByType";
        public static final String KEY_VENUE_PIN_NAME                   = "VenuePinName";
        public static final String KEY_VENUE_PIN_COLOR                  = "VenuePinColor";
        public static final String KEY_LIVESTORY_URL                    = "LiveStoryUrl";
        public static final String KEY_CITIZEN_APP_ID                   = "CitizenAppId";
        public static final String KEY_DISCOVER_RESULTS_COUNT           = "DiscoverResultsCount";
        public static final String KEY_COLOCATOR_APP_KEY                = "CoLocatorAppKey";
        public static final String KEY_LIVECHAT_URL                     = "LiveChatUrl";
        public static final String KEY_LIVECHAT_REQUEST_URL             = "LiveChatRequestUploadUrl";
        public static final String KEY_LIVECHAT_UPLOAD_URL              = "LiveChatUploadPhotoUrl";
        public static final String KEY_REGION_EXIT_PERIOD               = "RegionExitPeriod";

        /**
         * Each key is registered with a parser of the type storeValue casts to. Changing a
         * parser's type without changing the matching cast makes persistValues drop that key
         * through a ClassCastException.
         */
        protected GeneralSettingsLoader() {
            putParserHelper(KEY_FESTIVAL_NAME, new JsonStringParser(KEY_FESTIVAL_NAME));
            // Countdown is read as a number and arrives in storeValue as a Long.
            putParserHelper(KEY_COUNTDOWN, new JsonLongParser(KEY_COUNTDOWN));
            putParserHelper(KEY_MAP_PASSWORD, new JsonStringParser(KEY_MAP_PASSWORD));
            putParserHelper(KEY_TINT_COLOR, new JsonStringParser(KEY_TINT_COLOR));
            putParserHelper(KEY_FESTIVAL_LOCATION, new JsonStringParser(KEY_FESTIVAL_LOCATION));
            putParserHelper(KEY_FESTIVAL_TIME_ZONE, new JsonStringParser(KEY_FESTIVAL_TIME_ZONE));
            // The feed IDs are numeric and are passed to their setters as Long values.
            putParserHelper(KEY_NEWS_FEED_ID, new JsonLongParser(KEY_NEWS_FEED_ID));
            putParserHelper(KEY_PUSH_FEED_ID, new JsonLongParser(KEY_PUSH_FEED_ID));
            putParserHelper(KEY_DEEP_LINK_PUSH_FEED_ID, new JsonLongParser(KEY_DEEP_LINK_PUSH_FEED_ID));
            // These flags are read as JSON booleans and cast to Boolean in storeValue.
            putParserHelper(KEY_SHOW_SPLASH_VIEW, new JsonBooleanParser(KEY_SHOW_SPLASH_VIEW));
            putParserHelper(KEY_GEOFENCE_TEST_MODE, new JsonBooleanParser(KEY_GEOFENCE_TEST_MODE));
            putParserHelper(KEY_LOCALIZED_PACKAGE, new JsonBooleanParser(KEY_LOCALIZED_PACKAGE));
            putParserHelper(KEY_STAGE_ID, new JsonLongParser(KEY_STAGE_ID));
            putParserHelper(KEY_ACCENT_COLOR, new JsonStringParser(KEY_ACCENT_COLOR));
            // The scan periods and the region exit period are parsed as strings and converted to
            // integers in storeValue; a non-numeric string is logged and that one setting is skipped.
            putParserHelper(KEY_BACKGROUND_SCAN_PERIOD, new JsonStringParser(KEY_BACKGROUND_SCAN_PERIOD));
            putParserHelper(KEY_BACKGROUND_SCAN_BETWEEN_PERIOD, new JsonStringParser(KEY_BACKGROUND_SCAN_BETWEEN_PERIOD));
            putParserHelper(KEY_FOREGROUND_SCAN_PERIOD, new JsonStringParser(KEY_FOREGROUND_SCAN_PERIOD));
            putParserHelper(KEY_FOREGROUND_SCAN_BETWEEN_PERIOD, new JsonStringParser(KEY_FOREGROUND_SCAN_BETWEEN_PERIOD));
            putParserHelper(KEY_REGION_EXIT_PERIOD, new JsonStringParser(KEY_REGION_EXIT_PERIOD));
            putParserHelper(KEY_GARMEVEL_API_KEY, new JsonStringParser(KEY_GARMEVEL_API_KEY));
            putParserHelper(KEY_GARMEVEL_ENABLED, new JsonBooleanParser(KEY_GARMEVEL_ENABLED));
            putParserHelper(KEY_GARMEVEL_USES_PRESENCE, new JsonBooleanParser(KEY_GARMEVEL_USES_PRESENCE));
            putParserHelper(KEY_GARMEVEL_BACKGROUND_ENABLED, new JsonBooleanParser(KEY_GARMEVEL_BACKGROUND_ENABLED));
            putParserHelper(KEY_FEATURED_POI_IDS, new JsonStringParser(KEY_FEATURED_POI_IDS));
            putParserHelper(KEY_POI_IDS_SORT_BY_TYPE, new JsonStringParser(KEY_POI_IDS_SORT_BY_TYPE));
            putParserHelper(KEY_VENUE_PIN_NAME, new JsonStringParser(KEY_VENUE_PIN_NAME));
            putParserHelper(KEY_VENUE_PIN_COLOR, new JsonStringParser(KEY_VENUE_PIN_COLOR));
            putParserHelper(KEY_LIVESTORY_URL, new JsonStringParser(KEY_LIVESTORY_URL));
            putParserHelper(KEY_CITIZEN_APP_ID, new JsonStringParser(KEY_CITIZEN_APP_ID));

            // Read as a string and turned into an int in storeValue, so "25" becomes 25. A
            // non-numeric string is printed and skipped.
            putParserHelper(KEY_DISCOVER_RESULTS_COUNT, new JsonStringParser(KEY_DISCOVER_RESULTS_COUNT));
            putParserHelper(KEY_COLOCATOR_APP_KEY, new JsonStringParser(KEY_COLOCATOR_APP_KEY));

            putParserHelper(KEY_LIVECHAT_URL, new JsonStringParser(KEY_LIVECHAT_URL));
            putParserHelper(KEY_LIVECHAT_REQUEST_URL, new JsonStringParser(KEY_LIVECHAT_REQUEST_URL));
            putParserHelper(KEY_LIVECHAT_UPLOAD_URL, new JsonStringParser(KEY_LIVECHAT_UPLOAD_URL));
        }

        /**
         * Sends one key to its preference setter. The three preference objects are fetched under
         * the same flag, so they are either all set or all null, and a branch's null check on any
         * one of them also covers the others.
         */
        @Override
        protected final void storeValue(final String key, final Object value, boolean skipPreferences) {

            AppPreferences prefs = null;
            MapPreferences mapPrefs = null;
            GlobalPreferences globalPrefs = null;

            if (!skipPreferences) {
                prefs = PreferencesFactory.getActiveAppPreferences();
            }

            if (!skipPreferences) {
                mapPrefs = PreferencesFactory.getActiveMapPreferences();
            }

            if (!skipPreferences) {
                globalPrefs = PreferencesFactory.getGlobalPreferences();
            }

            if (KEY_FESTIVAL_NAME.equals(key) && prefs != null) {
                // Casts throughout this method assume the parser types registered in the
                // constructor. A mismatch throws outside the try blocks and is dropped by
                // persistValues.
                prefs.putAppName((String) value);

            }else if (KEY_NEWS_FEED_ID.equals(key) && prefs != null) {
                prefs.putNewsFeedTypeId((Long) value);

            }else if (KEY_PUSH_FEED_ID.equals(key) && prefs != null) {
                prefs.putPushFeedTypeId((Long) value);

            }else if (KEY_DEEP_LINK_PUSH_FEED_ID.equals(key) && prefs != null) {
                prefs.putDeepLinkPushFeedTypeId((Long) value);

            }else if (KEY_COUNTDOWN.equals(key) && prefs != null) {
                // Countdown is stored as the Long produced by its parser, without any conversion.
                prefs.putCountdown((Long) value);

            }else if (KEY_MAP_PASSWORD.equals(key) && mapPrefs != null) {
                // The parking password goes to the map preferences rather than the app
                // preferences. The Features section writes the same setter through
                // AlternateMapPassword.
                mapPrefs.putParkingPassword((String) value);
            } else if (KEY_FESTIVAL_LOCATION.equals(key) && prefs != null) {
                prefs.putFestivalLocation((String) value);

            } else if (KEY_FESTIVAL_TIME_ZONE.equals(key) && prefs != null) {
                // One time zone string is written to both the weather time zone and the festival
                // time zone.
                String timeZone = ((String) value);
                prefs.putWeatherTimezone(timeZone);
                prefs.putFestivalTimezone(timeZone);

            } else if (KEY_SHOW_SPLASH_VIEW.equals(key) && prefs != null) {
                // The splash flag is unboxed from the Boolean produced by its parser.
                prefs.putShowSplashView(((Boolean) value));

            } else if (KEY_GEOFENCE_TEST_MODE.equals(key) && prefs != null) {
                prefs.setGeofenceTestMode((Boolean) value);

            }else
            if (KEY_GEOFENCE_TEST_MODE.equals(key) && prefs != null) {
                prefs.setGeofenceTestMode((Boolean) value);

            }else if (KEY_STAGE_ID.equals(key) && globalPrefs != null) {
                prefs.putStageId((Long) value);

            }else if (KEY_LOCALIZED_PACKAGE.equals(key) && prefs != null) {
                // Parsed but not stored

            }else if (KEY_ACCENT_COLOR.equals(key) && prefs != null) {
                // The accent color is stored as the raw string from the JSON, with no parsing or
                // validation.
                prefs.putAccentColor((String) value);

            }else if (KEY_BACKGROUND_SCAN_PERIOD.equals(key) && prefs != null) {
                try {
                    prefs.setBackgroundScanPeriod(Integer.parseInt((String) value));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_BACKGROUND_SCAN_BETWEEN_PERIOD.equals(key) && prefs != null) {
                try {
                    prefs.setBackgroundScanBetweenPeriod(Integer.parseInt((String) value));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_FOREGROUND_SCAN_PERIOD.equals(key) && prefs != null) {
                try {
                    prefs.setForegroundScanPeriod(Integer.parseInt((String) value));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_FOREGROUND_SCAN_BETWEEN_PERIOD.equals(key) && prefs != null) {
                try {
                    prefs.setForegroundScanBetweenPeriod(Integer.parseInt((String) value));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_REGION_EXIT_PERIOD.equals(key) && prefs != null) {
                try {
                    prefs.setRegionExitPeriod(Integer.parseInt((String) value));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_GARMEVEL_API_KEY.equals(key) && prefs != null) {
                // From here on each setter has its own try block, so a cast or setter failure is
                // printed here and does not reach persistValues.
                try {
                    prefs.setGarmevelApiKey((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_GARMEVEL_ENABLED.equals(key) && prefs != null) {
                try {
                    prefs.setGarmevelFrameworkEnabled((Boolean) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_GARMEVEL_USES_PRESENCE.equals(key) && prefs != null) {
                try {
                    prefs.setGarmevelFrameworkPresenceEnabled((Boolean) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else
            if (KEY_GARMEVEL_BACKGROUND_ENABLED.equals(key) && prefs != null) {
                try {
                    prefs.setGarmevelBackgroundListeningEnabled((Boolean) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_FEATURED_POI_IDS.equals(key) && prefs != null) {
                try {
                    // The featured ID list is stored as the single string it arrived as; it is not
                    // split here.
                    prefs.putFeaturedPOIIds((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_POI_IDS_SORT_BY_TYPE.equals(key) && prefs != null) {
                try {
                    prefs.putPOIIdsToSortByType((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_VENUE_PIN_NAME.equals(key) && prefs != null) {
                try {
                    prefs.setMapVenueName((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_VENUE_PIN_COLOR.equals(key) && prefs != null) {
                try {
                    prefs.setMapVenueColor((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if (KEY_LIVESTORY_URL.equals(key) && prefs != null) {
                try {
                    prefs.setLiveStoryUrl((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else
            if(KEY_CITIZEN_APP_ID.equals(key) && prefs != null){
                try {
                    prefs.setCitizenAppId((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else
            if (KEY_DISCOVER_RESULTS_COUNT.equals(key) && prefs != null) {
                try {
                    // Same string-to-int conversion as the scan periods: "10" stores 10, and "ten"
                    // prints a NumberFormatException and stores nothing.
                    prefs.setDiscoverResultsCount(Integer.parseInt((String)value));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(KEY_COLOCATOR_APP_KEY.equals(key) && prefs != null){
                try {
                    prefs.setCoLocatorAppKey((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(KEY_LIVECHAT_URL.equals(key) && prefs != null){
                try {
                    prefs.setLiveChatUrl((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(KEY_LIVECHAT_REQUEST_URL.equals(key) && prefs != null){
                try {
                    prefs.setLiveChatRequestUrl((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(KEY_LIVECHAT_UPLOAD_URL.equals(key) && prefs != null){
                try {
                    prefs.setLiveChatUploadUrl((String) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else
            {
                // Any key that no branch above matched goes to the app-specific store, with the
                // setter chosen from the value's runtime type.
                AppSpecificSettingsParser.putValue(key, value);
            }
        }
    }

    /**
     * Loader for the URLs section. All of its values are strings, and they are spread over app,
     * social and global preferences.
     */
    public static class UrlsSettingsLoader extends BaseSettingsLoader {
        //	Urls --	 stream_url stored in app preferences
        public static final String KEY_STREAM_URL               = "StreamURL";
        public static final String KEY_TICKETS_URL              = "TicketsUrl";
        public static final String KEY_ACCOUNT_URL              = "AccountCreationURL";

        // 	discover --  sponsor_web_url stored in app preferences
        public static final String KEY_SPONSOR_WEB_URL          = "DiscoverSponsorLinkURL";


        /**
         * PresenceEndpoint is stored through putPresenceUrl in the app preferences.
         */
        public static final String KEY_PRESENCE_ENPOINT         = "PresenceEndpoint";
        public static final String KEY_INSTAGRAM_NEWS_URL       = "InstagramNews";
        public static final String KEY_INSTAGRAM_SOCIAL_URL     = "InstagramSocial";
        public static final String KEY_TWITTER_NEWS_URL         = "TwitterNews";
        public static final String KEY_TWITTER_SOCIAL_URL       = "TwitterSocial";
        public static final String KEY_DISCOVER_LOGO_LINK_URL   = "DiscoverLogoLinkURL";
        public static final String KEY_HOMESCREEN_LOGO_IMAGE_URL = "HomescreenLogoImageUrl";
        public static final String KEY_APP_SURVEY_URL = "AppSurveyUrl";
        public static final String KEY_SPOTIFY_SIGNUP_URL = "SpotifySignupUrl";
        public static final String KEY_YOUTUBE_CHANNEL_URL = "YoutubeChannelUrl";

        /**
         * Every key here is registered with a string parser, so each value reaches storeValue as a
         * String.
         */
        protected UrlsSettingsLoader() {
            putParserHelper(KEY_STREAM_URL, new JsonStringParser(KEY_STREAM_URL));
            putParserHelper(KEY_TICKETS_URL, new JsonStringParser(KEY_TICKETS_URL));
            putParserHelper(KEY_ACCOUNT_URL, new JsonStringParser(KEY_ACCOUNT_URL));
            putParserHelper(KEY_SPONSOR_WEB_URL, new JsonStringParser(KEY_SPONSOR_WEB_URL));
            putParserHelper(KEY_PRESENCE_ENPOINT, new JsonStringParser(KEY_PRESENCE_ENPOINT));
            putParserHelper(KEY_INSTAGRAM_NEWS_URL, new JsonStringParser(KEY_INSTAGRAM_NEWS_URL));
            putParserHelper(KEY_INSTAGRAM_SOCIAL_URL, new JsonStringParser(KEY_INSTAGRAM_SOCIAL_URL));
            putParserHelper(KEY_TWITTER_NEWS_URL, new JsonStringParser(KEY_TWITTER_NEWS_URL));
            putParserHelper(KEY_TWITTER_SOCIAL_URL, new JsonStringParser(KEY_TWITTER_SOCIAL_URL));
            putParserHelper(KEY_DISCOVER_LOGO_LINK_URL, new JsonStringParser(KEY_DISCOVER_LOGO_LINK_URL));
            putParserHelper(KEY_HOMESCREEN_LOGO_IMAGE_URL, new JsonStringParser(KEY_HOMESCREEN_LOGO_IMAGE_URL));
            putParserHelper(KEY_APP_SURVEY_URL, new JsonStringParser(KEY_APP_SURVEY_URL));
            putParserHelper(KEY_SPOTIFY_SIGNUP_URL, new JsonStringParser(KEY_SPOTIFY_SIGNUP_URL));

        }

        /**
         * All three preference objects are fetched under the same skipPreferences flag, so the
         * appPrefs check in each branch also covers socialPrefs and globPrefs.
         */
        @Override
        protected void storeValue(final String key, final Object value, boolean skipPreferences) {
            GlobalPreferences globPrefs = null;
            AppPreferences appPrefs = null;
            SocialPreferences socialPrefs = null;

            if (!skipPreferences) {
                globPrefs = PreferencesFactory.getGlobalPreferences();
            }

            if (!skipPreferences) {
                appPrefs = PreferencesFactory.getActiveAppPreferences();
            }

            if (!skipPreferences) {
                socialPrefs = PreferencesFactory.getActiveSocialPreferences();
            }

            if (KEY_STREAM_URL.equals(key) && appPrefs != null) {
                // StreamURL also appears in the Radio section, which writes the same
                // putRadioStreamUrl setter. Because sections are persisted as soon as they are
                // read, the one that comes later in the JSON wins.
                appPrefs.putRadioStreamUrl((String) value);
            } else if (KEY_TICKETS_URL.equals(key) && appPrefs != null) {
                appPrefs.putTicketUrl((String) value);
            } else if (KEY_SPONSOR_WEB_URL.equals(key) && appPrefs != null) {
                appPrefs.putSponsorWebUrl((String) value);
            } else if (KEY_PRESENCE_ENPOINT.equals(key) && appPrefs != null) {
                appPrefs.putPresenceUrl((String) value);
            } else if (KEY_INSTAGRAM_NEWS_URL.equals(key) && appPrefs != null) {
                // The four news and social feed URLs are written to social preferences even though
                // the branch checks appPrefs.
                socialPrefs.putInstagramNewsUrl((String) value);
            } else if (KEY_INSTAGRAM_SOCIAL_URL.equals(key) && appPrefs != null) {
                socialPrefs.putInstagramSocialUrl((String) value);
            } else if (KEY_TWITTER_NEWS_URL.equals(key) && appPrefs != null) {
                socialPrefs.putTwitterNewsUrl((String) value);
            } else if (KEY_TWITTER_SOCIAL_URL.equals(key) && appPrefs != null) {
                socialPrefs.putTwitterSocialUrl((String) value);
            } else if (KEY_DISCOVER_LOGO_LINK_URL.equals(key) && appPrefs != null) {
                appPrefs.putDiscoverLogoWebUrl((String) value);
            }else if (KEY_HOMESCREEN_LOGO_IMAGE_URL.equals(key) && appPrefs != null) {
                appPrefs.putHomescreenLogoImageUrl((String) value);
            }else if (KEY_APP_SURVEY_URL.equals(key) && appPrefs != null) {
                // The survey and signup URLs go to global preferences, which are shared across
                // apps, rather than to the active app's preferences.
                globPrefs.setAppSurveyUrl((String) value);
            }else if (KEY_SPOTIFY_SIGNUP_URL.equals(key) && appPrefs != null) {
                globPrefs.setSpotifySignupUrl((String) value);
            }
            else
            {
                // Unmatched keys are stored as app-specific values by their runtime type; from
                // this loader they are Strings.
                AppSpecificSettingsParser.putValue(key, value);
            }
        }
    }

    /**
     * Loader for the Social section. Every value is a string and goes to the active social
     * preferences.
     */
    private static final class SocialSettingsLoader extends BaseSettingsLoader {
        /**
         * JSON member names of the Social section. Each one is registered with a string parser in
         * the constructor.
         */
        public static final String KEY_FB_SCHEDULE_ICON =           "FacebookScheduleIcon";
        public static final String KEY_FB_LOCATION_ICON =           "FacebookLocationIcon";
        public static final String KEY_FB_LOCATION_TITLE = 	        "FacebookLocationTitle";
        public static final String KEY_FB_SCHEDULE_TITLE = 	        "FacebookScheduleTitle";
        public static final String KEY_FB_NAMESPACE =               "FacebookNamespace";
        public static final String KEY_FB_USERNAME =                "FacebookUserName";
        public static final String KEY_FB_PAGE_ID =                 "FacebookPageID";
        public static final String KEY_TWITTER_HASHTAG =            "TwitterHashtag";
        public static final String KEY_TWITTER_USERNAME =           "TwitterUserName";
        public static final String KEY_TWITTER_USER_WIDGET_ID =     "TwitterUserWidgetID";
        public static final String KEY_TWITTER_MENTIONS_WIDGET_ID = "TwitterMentionsWidgetID";
        public static final String KEY_TWITTER_HASHTAG_WIDGET_ID =  "TwitterHashtagWidgetID";
        public static final String KEY_INSTAGRAM_HASHTAG =          "InstagramHashtag";
        public static final String KEY_INSTAGRAM_USER_ID =          "InstagramUserId";
        public static final String KEY_INSTAGRAM_USERNAME =         "InstagramUsername";
        public static final String KEY_SNAPCHAT_USERNAME =          "SnapchatUsername"; 
        public static final String KEY_YOUTUBE_USERNAME = 	        "YoutubeUsername";
        public static final String KEY_YOUTUBE_CHANNEL_URL = 	    "YoutubeChannelUrl";
        
        /**
         * All keys use string parsers, including the page and widget IDs, so numeric-looking IDs
         * are stored as text.
         */
        protected SocialSettingsLoader() {
            putParserHelper(KEY_FB_NAMESPACE, new JsonStringParser(KEY_FB_NAMESPACE));
            putParserHelper(KEY_FB_SCHEDULE_ICON, new JsonStringParser(KEY_FB_SCHEDULE_ICON));
            putParserHelper(KEY_FB_LOCATION_ICON, new JsonStringParser(KEY_FB_LOCATION_ICON));
            putParserHelper(KEY_FB_LOCATION_TITLE, new JsonStringParser(KEY_FB_LOCATION_TITLE));
            putParserHelper(KEY_FB_SCHEDULE_TITLE, new JsonStringParser(KEY_FB_SCHEDULE_TITLE));
            putParserHelper(KEY_FB_USERNAME, new JsonStringParser(KEY_FB_USERNAME));
            putParserHelper(KEY_FB_PAGE_ID, new JsonStringParser(KEY_FB_PAGE_ID));
            putParserHelper(KEY_TWITTER_HASHTAG, new JsonStringParser(KEY_TWITTER_HASHTAG));
            putParserHelper(KEY_INSTAGRAM_USER_ID, new JsonStringParser(KEY_INSTAGRAM_USER_ID));
            putParserHelper(KEY_TWITTER_USERNAME, new JsonStringParser(KEY_TWITTER_USERNAME));
            putParserHelper(KEY_INSTAGRAM_HASHTAG, new JsonStringParser(KEY_INSTAGRAM_HASHTAG));
            putParserHelper(KEY_TWITTER_USER_WIDGET_ID, new JsonStringParser(KEY_TWITTER_USER_WIDGET_ID));
            putParserHelper(KEY_TWITTER_MENTIONS_WIDGET_ID, new JsonStringParser(KEY_TWITTER_MENTIONS_WIDGET_ID));
            putParserHelper(KEY_TWITTER_HASHTAG_WIDGET_ID, new JsonStringParser(KEY_TWITTER_HASHTAG_WIDGET_ID));
            putParserHelper(KEY_INSTAGRAM_USERNAME, new JsonStringParser(KEY_INSTAGRAM_USERNAME));
            putParserHelper(KEY_SNAPCHAT_USERNAME, new JsonStringParser(KEY_SNAPCHAT_USERNAME));
            putParserHelper(KEY_YOUTUBE_USERNAME, new JsonStringParser(KEY_YOUTUBE_USERNAME));
            putParserHelper(KEY_YOUTUBE_CHANNEL_URL, new JsonStringParser(KEY_YOUTUBE_CHANNEL_URL));

        }

        /**
         * Only one preferences object is needed here. It is null when skipPreferences is true, and
         * then every branch's check fails.
         */
        @Override
        protected final void storeValue(final String key, final Object value, boolean skipPreferences) {
            SocialPreferences socialPrefs = null;

            if (!skipPreferences) {
                socialPrefs = PreferencesFactory.getActiveSocialPreferences();
            }

            if (KEY_FB_NAMESPACE.equals(key) && socialPrefs != null) {
                socialPrefs.putFacebookShareAppNamespace((String) value);
            } else if (KEY_FB_SCHEDULE_ICON.equals(key) && socialPrefs != null) {
                socialPrefs.putFacebookShareScheduleImageUrl((String) value);
            } else if (KEY_FB_LOCATION_ICON.equals(key) && socialPrefs != null) {
                socialPrefs.putFacebookShareLocationImageUrl((String) value);
            } else if (KEY_FB_LOCATION_TITLE.equals(key) && socialPrefs != null) {
                socialPrefs.putFacebookShareTitleLocation((String) value);
            } else if (KEY_FB_SCHEDULE_TITLE.equals(key) && socialPrefs != null) {
                socialPrefs.putFacebookShareTitleSchedule((String) value);
            } else if (KEY_FB_USERNAME.equals(key) && socialPrefs != null) {
                socialPrefs.putFacebookUserName((String) value);
            } else if (KEY_FB_PAGE_ID.equals(key) && socialPrefs != null) {
                socialPrefs.putFacebookPageID((String) value);
            } else if (KEY_TWITTER_HASHTAG.equals(key) && socialPrefs != null) {
                socialPrefs.putTwitterHashName((String) value);
            } else if (KEY_INSTAGRAM_USER_ID.equals(key) && socialPrefs != null) {
                // A null or empty id is skipped, which leaves any previously stored account id in
                // place. For example, "InstagramUserId": "" stores nothing.
                if (value != null && !"".equalsIgnoreCase((String)value)){
                    socialPrefs.putInstragramAccountId((String)value);
                }
            } else if (KEY_TWITTER_USERNAME.equals(key) && socialPrefs != null) {
                socialPrefs.putTwitterAtName((String) value);
            }else if (KEY_INSTAGRAM_HASHTAG.equals(key) && socialPrefs != null) {
                socialPrefs.putInstagramHashTag((String) value);
            } else if (KEY_TWITTER_USER_WIDGET_ID.equals(key) && socialPrefs != null) {
                socialPrefs.putTwitterUserWidgetId((String) value);
            } else if (KEY_TWITTER_MENTIONS_WIDGET_ID.equals(key) && socialPrefs != null) {
                socialPrefs.putTwitterMentionsWidgetId((String) value);
            } else if (KEY_TWITTER_HASHTAG_WIDGET_ID.equals(key) && socialPrefs != null) {
                socialPrefs.putTwitterHashtagWidgetId((String) value);
            } else if (KEY_INSTAGRAM_USERNAME.equals(key) && socialPrefs != null) {
                socialPrefs.putInstagramUsername((String) value);
            } else if (KEY_SNAPCHAT_USERNAME.equals(key) && socialPrefs != null) {
                socialPrefs.putSnapchatUsername((String) value);
            } else if (KEY_YOUTUBE_USERNAME.equals(key) && socialPrefs != null) {
                socialPrefs.putYoutubeUsername((String) value);
            } else if (KEY_YOUTUBE_CHANNEL_URL.equals(key) && socialPrefs != null) {
                socialPrefs.putYoutubeChannelUrl((String) value);

            }else
            {
                // Keys with no branch above are stored as app-specific String values.
                AppSpecificSettingsParser.putValue(key, value);
            }
        }
    }

    /**
     * Loader for the Radio section. It stores stream, banner and playlist settings in the active
     * app preferences.
     */
    private static final class RadioSettingsLoader extends BaseSettingsLoader {
        /**
         * This key has the same string as the StreamURL key in the URLs section, and both sections
         * write the same setter.
         */
        public static final String KEY_STREAM_URL               = "StreamURL";
        public static final String KEY_RADIO_INFO_URL =		        "StreamInfoURL";
        public static final String KEY_RADIO_HISTORY_ENABLED = 	        "RadioHistoryEnabled";
        public static final String KEY_RADIO_BANNER_URL = 	        "RadioBannerURLAndroid";
        public static final String KEY_CLIENT_ID =                  "SpotifyClientID";
        public static final String KEY_CALLBACK_URL =               "SpotifyRedirectURI";
        public static final String KEY_PLAYLIST_URI =               "SpotifyPlaylistURI";
        public static final String KEY_PLAYLIST_URL =               "SoundcloudPlaylistURL";
        
        /**
         * Every key uses a string parser except RadioHistoryEnabled, which is read as a JSON
         * boolean.
         */
        protected RadioSettingsLoader() {
            putParserHelper(KEY_STREAM_URL, new JsonStringParser(KEY_STREAM_URL));
            putParserHelper(KEY_RADIO_INFO_URL, new JsonStringParser(KEY_RADIO_INFO_URL));
            putParserHelper(KEY_RADIO_BANNER_URL, new JsonStringParser(KEY_RADIO_BANNER_URL));
            putParserHelper(KEY_RADIO_HISTORY_ENABLED, new JsonBooleanParser(KEY_RADIO_HISTORY_ENABLED));
            putParserHelper(KEY_CLIENT_ID, new JsonStringParser(KEY_CLIENT_ID));
            putParserHelper(KEY_CALLBACK_URL, new JsonStringParser(KEY_CALLBACK_URL));
            putParserHelper(KEY_PLAYLIST_URI, new JsonStringParser(KEY_PLAYLIST_URI));
            putParserHelper(KEY_PLAYLIST_URL, new JsonStringParser(KEY_PLAYLIST_URL));

        }

        /**
         * skipPreferences leaves appPrefs null, and every branch here checks it.
         */
        @Override
        protected final void storeValue(final String key, final Object value, boolean skipPreferences) {
            AppPreferences appPrefs = null;

            if (!skipPreferences) {
                appPrefs = PreferencesFactory.getActiveAppPreferences();
            }

            if (KEY_STREAM_URL.equals(key) && appPrefs != null) {
                appPrefs.putRadioStreamUrl((String) value);
            } else if (KEY_RADIO_INFO_URL.equals(key) && appPrefs != null) {
                appPrefs.putRadioInfoUrl((String) value);
            } else if (KEY_RADIO_BANNER_URL.equals(key) && appPrefs != null) {
                appPrefs.putRadioBannerUrl((String) value);
            } else if (KEY_RADIO_HISTORY_ENABLED.equals(key) && appPrefs != null) {
                // The history flag is unboxed from the Boolean produced by its parser.
                appPrefs.putRadioHistoryEnabled((Boolean) value);
            } else if (KEY_CLIENT_ID.equals(key) && appPrefs != null) {
                appPrefs.putSpotifyClientId((String) value);
            } else if (KEY_CALLBACK_URL.equals(key) && appPrefs != null) {
                appPrefs.putSpotifyRedirectUri((String) value);
            } else if (KEY_PLAYLIST_URI.equals(key) && appPrefs != null) {
                appPrefs.putSpotifyPlaylistUri((String) value);
            } else if (KEY_PLAYLIST_URL.equals(key) && appPrefs != null) {
                appPrefs.putSoundcloudPlaylistUrl((String) value);
            }else
            {
                // Keys without a branch above are stored as app-specific values by their runtime
                // type.
                AppSpecificSettingsParser.putValue(key, value);
            }
        }
    }

    /**
     * Loader for the Keys section. It holds API identifiers and tokens, which are stored across
     * social, global and app preferences.
     */
    public static class KeysSettingsLoader extends BaseSettingsLoader {
        public static final String KEY_FACEBOOK_API_KEY =           "FacebookAPIKey";
        public static final String KEY_FACEBOOK_API_SECRET =        "FacebookAPISecret";
        public static final String KEY_UA_PRODUCTION_KEY =          "UAProductionKey";
        public static final String KEY_UA_PRODUCTION_SECRET =       "UAProductionSecret";
        public static final String KEY_UA_IN_PRODUCTION =           "UAInProduction";
        public static final String KEY_GA_KEY =                     "GoogleAnalyticsKey";
        public static final String KEY_PRESENCE_TOKEN =             "PresenceAPIToken";
        public static final String KEY_PRESENCE_ID =                "PresenceExpoID";
        public static final String KEY_AXS_PARTNER_ID =             "AxsPartnerId";
        public static final String KEY_AXS_CLIENT_ID =              "AxsClientId";
        public static final String KEY_AXS_CLIENT_SECRET =          "AxsClientSecret";
        public static final String KEY_USE_TEST_PRESENCE= "UseTestProximity";

        /**
         * FacebookAPIKey and PresenceExpoID are read as numbers and arrive as Long values. The
         * other keys are read as strings or booleans.
         */
        protected KeysSettingsLoader() {
            putParserHelper(KEY_FACEBOOK_API_KEY, new JsonLongParser(KEY_FACEBOOK_API_KEY));
            putParserHelper(KEY_FACEBOOK_API_SECRET, new JsonStringParser(KEY_FACEBOOK_API_SECRET));
            putParserHelper(KEY_UA_PRODUCTION_KEY, new JsonStringParser(KEY_UA_PRODUCTION_KEY));
            putParserHelper(KEY_UA_PRODUCTION_SECRET, new JsonStringParser(KEY_UA_PRODUCTION_SECRET));
            putParserHelper(KEY_UA_IN_PRODUCTION, new JsonBooleanParser(KEY_UA_IN_PRODUCTION));
            putParserHelper(KEY_GA_KEY, new JsonStringParser(KEY_GA_KEY));
            putParserHelper(KEY_PRESENCE_TOKEN, new JsonStringParser(KEY_PRESENCE_TOKEN));
            putParserHelper(KEY_PRESENCE_ID, new JsonLongParser(KEY_PRESENCE_ID));
            putParserHelper(KEY_AXS_PARTNER_ID, new JsonStringParser(KEY_AXS_PARTNER_ID));
            putParserHelper(KEY_AXS_CLIENT_ID, new JsonStringParser(KEY_AXS_CLIENT_ID));
            putParserHelper(KEY_AXS_CLIENT_SECRET, new JsonStringParser(KEY_AXS_CLIENT_SECRET));
            putParserHelper(KEY_USE_TEST_PRESENCE, new JsonBooleanParser(KEY_USE_TEST_PRESENCE));
        }

        /**
         * globalPrefs is fetched whatever skipPreferences is, so the GoogleAnalyticsKey branch,
         * which has no null check, writes the key to global preferences even when preferences are
         * skipped.
         */
        @Override
        protected void storeValue(final String key, final Object value, boolean skipPreferences) {
            GlobalPreferences globalPrefs = PreferencesFactory.getGlobalPreferences();
            AppPreferences appPrefs = null;
            SocialPreferences socPrefs = null;

            if (!skipPreferences) {
                socPrefs = PreferencesFactory.getActiveSocialPreferences();
            }

            if (!skipPreferences) {
                appPrefs = PreferencesFactory.getActiveAppPreferences();
            }

            if (KEY_FACEBOOK_API_SECRET.equals(key) && socPrefs != null) {
                socPrefs.putFacebookApiSecret((String) value);
            } else if (KEY_GA_KEY.equals(key)) {
                globalPrefs.putGAKey((String) value);
            }else if (KEY_PRESENCE_TOKEN.equals(key) && appPrefs != null) {
                appPrefs.putPresenceToken((String) value);
            }else if (KEY_PRESENCE_ID.equals(key) && appPrefs != null) {
                // The exposition id arrives as a Long from its parser and is passed through
                // unchanged.
                appPrefs.putPresenceExpositionId((Long) value);
            }else if (KEY_AXS_PARTNER_ID.equals(key) && appPrefs != null) {
                appPrefs.setAxsPartnerId((String) value);
            }else if (KEY_AXS_CLIENT_ID.equals(key) && appPrefs != null) {
                appPrefs.setAxsClientId((String) value);
            }else if (KEY_AXS_CLIENT_SECRET.equals(key) && appPrefs != null) {
                appPrefs.setAxsClientSecret((String) value);
            }else if (KEY_USE_TEST_PRESENCE.equals(key)) {
                appPrefs.putShouldUsePresenceTestInfo((Boolean) value);
            }
            else
            {
                // Registered keys with no branch here, such as UAProductionKey or UAInProduction,
                // are handed to putValue and stored by their runtime type.
                AppSpecificSettingsParser.putValue(key, value);
            }

        }
    }

    /**
     * Loader for the Features section. It holds mostly boolean feature flags, plus a few IDs and a
     * password, spread over app and map preferences.
     */
    private static final class FeaturesSettingsLoader extends BaseSettingsLoader {
        /**
         * JSON member names of the Features section. Most of them are read as booleans.
         */
        public static final String KEY_EVENT_REVIEWS =              "EventReviewsEnabled";
        public static final String KEY_USE_MASTER_NEWS =            "UseMasterAppNews";
        public static final String KEY_HYBRID_MAP_ENABLED =         "HybridMapEnabled";
        public static final String KEY_DISCOVER_STAGE_ID =          "DiscoverStageId";
        public static final String KEY_DISCOVER_SPLASH_IMAGE_ENABLED =  "DiscoverSplashImageEnabled";
        public static final String KEY_ALTERNATE_MAP_PASSWORD =     "AlternateMapPassword";
        public static final String KEY_DISCOVER_POI_CATEGORY_ID =   "DiscoverPOICategoryId";
        public static final String KEY_TBD_EVENTS_ENABLED =         "TBDEventsEnabled";
        public static final String KEY_GRID_VIEW_ENABLED =          "GridViewEnabled";
        public static final String KEY_SCHEDULE_COUNT_ENABLED =     "ScheduleCountEnabled";
        public static final String KEY_LIKES_ENABLED    =           "ArtistLikesEnabled";
        public static final String KEY_SHARING_ARTIST_ENABLED =       "ArtistSharingEnabled";
        public static final String KEY_SHARING_POI_ENABLED =        "POISharingEnabled";
        public static final String KEY_SHARING_STAGE_ENABLED =      "StageSharingEnabled";
        public static final String KEY_SHARING_PARKING_ENABLED =    "ParkingSharingEnabled";
        public static final String KEY_LINEUP_SPONSORS_ENABLED =       "LineupSponsorsEnabled";
        public static final String KEY_POI_SPONSORS_ENABLED =       "POISponsorsEnabled";
        public static final String KEY_SHOW_ASSOCIATED_PERFORMERS = "ShowAssociatedPerformers";
        public static final String KEY_MULTI_PERFORMER_EVENT_CELL_ENABLED = "MultiPerformerEventCellEnabled";

        /**
         * DiscoverStageId is read as a Long. DiscoverPOICategoryId is read as a string and
         * converted to an int in storeValue.
         */
        protected FeaturesSettingsLoader() {
            putParserHelper(KEY_EVENT_REVIEWS, new JsonBooleanParser(KEY_EVENT_REVIEWS));
            putParserHelper(KEY_USE_MASTER_NEWS, new JsonBooleanParser(KEY_USE_MASTER_NEWS));
            putParserHelper(KEY_HYBRID_MAP_ENABLED, new JsonBooleanParser(KEY_HYBRID_MAP_ENABLED));
            putParserHelper(KEY_DISCOVER_STAGE_ID, new JsonLongParser(KEY_DISCOVER_STAGE_ID));
            putParserHelper(KEY_DISCOVER_SPLASH_IMAGE_ENABLED, new JsonBooleanParser(KEY_DISCOVER_SPLASH_IMAGE_ENABLED));
            putParserHelper(KEY_ALTERNATE_MAP_PASSWORD, new JsonStringParser(KEY_ALTERNATE_MAP_PASSWORD));
            putParserHelper(KEY_DISCOVER_POI_CATEGORY_ID, new JsonStringParser(KEY_DISCOVER_POI_CATEGORY_ID));
            putParserHelper(KEY_TBD_EVENTS_ENABLED, new JsonBooleanParser(KEY_TBD_EVENTS_ENABLED));
            putParserHelper(KEY_GRID_VIEW_ENABLED, new JsonBooleanParser(KEY_GRID_VIEW_ENABLED));
            putParserHelper(KEY_SCHEDULE_COUNT_ENABLED, new JsonBooleanParser(KEY_SCHEDULE_COUNT_ENABLED));
            putParserHelper(KEY_LIKES_ENABLED, new JsonBooleanParser(KEY_LIKES_ENABLED));
            putParserHelper(KEY_SHARING_ARTIST_ENABLED, new JsonBooleanParser(KEY_SHARING_ARTIST_ENABLED));
            putParserHelper(KEY_SHARING_POI_ENABLED, new JsonBooleanParser(KEY_SHARING_POI_ENABLED));
            putParserHelper(KEY_SHARING_STAGE_ENABLED, new JsonBooleanParser(KEY_SHARING_STAGE_ENABLED));
            putParserHelper(KEY_SHARING_PARKING_ENABLED, new JsonBooleanParser(KEY_SHARING_PARKING_ENABLED));
            putParserHelper(KEY_LINEUP_SPONSORS_ENABLED, new JsonBooleanParser(KEY_LINEUP_SPONSORS_ENABLED));
            putParserHelper(KEY_POI_SPONSORS_ENABLED, new JsonBooleanParser(KEY_POI_SPONSORS_ENABLED));
            putParserHelper(KEY_SHOW_ASSOCIATED_PERFORMERS, new JsonBooleanParser(KEY_SHOW_ASSOCIATED_PERFORMERS));
            putParserHelper(KEY_MULTI_PERFORMER_EVENT_CELL_ENABLED, new JsonBooleanParser(KEY_MULTI_PERFORMER_EVENT_CELL_ENABLED));
        }

        /**
         * appPrefs and mapPrefs are fetched under the same flag, so both are set or both are null.
         */
        @Override
        protected final void storeValue(final String key, final Object value, boolean skipPreferences) {
            AppPreferences appPrefs = null;
            MapPreferences mapPrefs = null;

            if (!skipPreferences) {
                appPrefs = PreferencesFactory.getActiveAppPreferences();
            }

            if (!skipPreferences) {
                mapPrefs = PreferencesFactory.getActiveMapPreferences();
            }

            if (KEY_USE_MASTER_NEWS.equals(key) && appPrefs != null) {
                appPrefs.putUseMasterAppNewsEnabled(((Boolean) value));
            } else if (KEY_HYBRID_MAP_ENABLED.equals(key) && mapPrefs != null) {
                // The hybrid map flag is written to the map preferences, not to the app
                // preferences.
                mapPrefs.putHyrbridMapEnabled(((Boolean) value));
            } else if (KEY_DISCOVER_STAGE_ID.equals(key) && appPrefs != null) {
                appPrefs.putDiscoverStageId(((Long) value));
            } else if (KEY_DISCOVER_SPLASH_IMAGE_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.putDiscoverSplashImageEnabled(((Boolean) value));
            } else if (KEY_EVENT_REVIEWS.equals(key) && appPrefs != null) {
                appPrefs.setEventReviewsEnabled((Boolean) value);
            } else if (KEY_ALTERNATE_MAP_PASSWORD.equals(key) && mapPrefs != null) {
                // This writes the same parking password setter as ParkingMapPassword in the
                // General section. The section persisted later in the JSON overwrites the earlier
                // value.
                mapPrefs.putParkingPassword(((String) value));
            } else if (KEY_DISCOVER_POI_CATEGORY_ID.equals(key) && appPrefs != null) {
                // The value is converted through toString and then parseInt, so "12" stores 12.
                // "abc" throws a NumberFormatException, which persistValues prints, and only this
                // key is skipped.
                appPrefs.putDiscoverPOICategoryId(Integer.parseInt(value.toString()));
            } else if (KEY_TBD_EVENTS_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.putTbdEventsEnabled((Boolean) value);
            } else if (KEY_GRID_VIEW_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setGridViewEnabled((Boolean) value);
            }else if (KEY_SCHEDULE_COUNT_ENABLED.equals(key) && appPrefs != null) {
                // A failure here is printed locally instead of being passed up to persistValues.
                try {
                    appPrefs.setShowScheduleCounts((Boolean) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (KEY_LIKES_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setLikesEnabled((Boolean)value);
            }else if (KEY_SHARING_ARTIST_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setArtistSharingEnabled((Boolean)value);
            }else if (KEY_SHARING_POI_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setPoiSharingEnabled((Boolean)value);
            }else if (KEY_SHARING_STAGE_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setStageSharingEnabled((Boolean)value);
            }else if (KEY_SHARING_PARKING_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setParkingSharingEnabled((Boolean)value);
            }else if (KEY_LINEUP_SPONSORS_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setLineupSponsorsEnabled((Boolean)value);
            }else if (KEY_POI_SPONSORS_ENABLED.equals(key) && appPrefs != null) {
                appPrefs.setPOISponsorsEnabled((Boolean)value);
            }else if (KEY_SHOW_ASSOCIATED_PERFORMERS.equals(key) && appPrefs != null) {
                appPrefs.setShowAssociatedPerformers((Boolean)value);
            }else if(KEY_MULTI_PERFORMER_EVENT_CELL_ENABLED.equals(key) && appPrefs != null){
                appPrefs.setMultiPerformerEventCellEnabled((Boolean)value);
            }
            else
            {
                // Keys that no branch above matched are stored as app-specific values by their
                // runtime type.
                AppSpecificSettingsParser.putValue(key, value);
            }
        }
    }
}
