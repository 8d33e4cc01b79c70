/*
 * Maps the device's preferred locales to one of eight supported languages and builds server
 * request strings from the result. DeviceLanguage holds the three-letter codes returned by
 * Locale.getISO3Language. ServerLanguage holds the two-letter codes sent to the server, and
 * getRequiredServerLanguage converts one to the other. getDeviceLanguage and getBestMatchLanguage
 * both walk the system locale list in preference order. getBestMatchLanguage also limits the
 * result to the languages that the global preferences list as supported.
 */
package com.bridania.master.util;

import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;

import com.bridania.master.preferences.PreferencesFactory;

import java.util.List;
import java.util.Locale;

public class LanguageUtils {

    public static final String TAG = LanguageUtils.class.getSimpleName();
    /**
     * Query prefix joined to a ServerLanguage code, e.g. "?loc=de".
     */
    public static final String PACKAGE_LOCATION_PARAM = "?loc=";


    public enum ServerLanguage {
        ENGLISH("en"),
        CROATIAN("cr"),
        SPANISH("es"),
        PORTUGUESE("pt"),
        GERMAN("de"),
        FRENCH("fr"),
        FINNISH("fi"),
        CHINESE("zh");

        private String code;

        ServerLanguage(String code) {

            this.code = code;
        }

        /**
         * Reverse lookup by exact code, e.g. "pt" gives PORTUGUESE. Unlike
         * DeviceLanguage.getLanguageMode, it throws on an unknown code instead of falling back.
         */
        public static ServerLanguage getLanguageCode(String code) {

            for (ServerLanguage serverLanguage : values()) {

                if (serverLanguage.getLanguageCode().equals(code)) {
                    return serverLanguage;
                }
            }
            throw new IllegalArgumentException("Server language value does not exist: " + code);
        }

        final public String getLanguageCode() {

            return this.code;
        }
    }

    public enum DeviceLanguage {
        ENGLISH("eng"),
        CROATIAN("hrv"),
        SPANISH("spa"),
        PORTUGUESE("por"),
        GERMAN("deu"),
        FRENCH("fra"),
        FINNISH("fin"),
        CHINESE("zho");

        /**
         * Three-letter code, compared directly against Locale.getISO3Language results and against
         * the entries of the supported languages list in getBestMatchLanguage.
         */
        public String mMode;

        DeviceLanguage(String s) {

            mMode = s;
        }

        /**
         * Exact match only; anything unmatched, including null, yields ENGLISH.
         */
        public static DeviceLanguage getLanguageMode(String language) {

            for (DeviceLanguage deviceLanguage : DeviceLanguage.values()) {

                if (deviceLanguage.mMode.equals(language)) {

                    return deviceLanguage;
                }
            }

            return DeviceLanguage.ENGLISH;
        }
    }

    /**
     * Tests substrings in a fixed order, so the first listed code found wins, and "esp" is
     * accepted for Spanish as well as "spa". Returns null when nothing matches, which
     * getBestMatchLanguage uses to skip a locale.
     */
    private static DeviceLanguage toDeviceLanguage(String deviceLanguage) {

        if (deviceLanguage.contains("esp") || deviceLanguage.contains("spa")) {

            return DeviceLanguage.SPANISH;
        } else if (deviceLanguage.contains("hrv")) {

            return DeviceLanguage.CROATIAN;
        } else if (deviceLanguage.contains("por")) {

            return DeviceLanguage.PORTUGUESE;
        } else if (deviceLanguage.contains("deu")) {

            return DeviceLanguage.GERMAN;
        } else if (deviceLanguage.contains("fra")) {

            return DeviceLanguage.FRENCH;
        } else if (deviceLanguage.contains("zho")) {

            return DeviceLanguage.CHINESE;
        } else if (deviceLanguage.contains("fin")) {

            return DeviceLanguage.FINNISH;
        } else if (deviceLanguage.contains("eng")) {

            return DeviceLanguage.ENGLISH;
        }  else {

            return null;
        }
    }

    public static DeviceLanguage getDeviceLanguage() {

        // Locales come in the user's preference order, so the first one matching a known code
        // decides, e.g. a list of Italian then German yields GERMAN.
        final LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());

        for (int i = 0; i < localeListCompat.size(); i++) {

            final Locale locale = localeListCompat.get(i);
            final String deviceLanguage = locale.getISO3Language();


            // Same substring chain as toDeviceLanguage, except that no match moves on to the next
            // locale instead of returning null.
            if (deviceLanguage.contains("esp") || deviceLanguage.contains("spa")) {

                return DeviceLanguage.SPANISH;
            } else if (deviceLanguage.contains("hrv")) {

                return DeviceLanguage.CROATIAN;
            } else if (deviceLanguage.contains("por")) {

                return DeviceLanguage.PORTUGUESE;
            } else if (deviceLanguage.contains("deu")) {

                return DeviceLanguage.GERMAN;
            } else if (deviceLanguage.contains("fra")) {

                return DeviceLanguage.FRENCH;
            } else if (deviceLanguage.contains("zho")) {

                return DeviceLanguage.CHINESE;
            } else if (deviceLanguage.contains("fin")) {

                return DeviceLanguage.FINNISH;
            } else if (deviceLanguage.contains("eng")) {

                return DeviceLanguage.ENGLISH;
            }
        }

        // return English as default if we can't determine the language
        return DeviceLanguage.ENGLISH;
    }


    /**
     * Every current DeviceLanguage has its own case, so the ENGLISH default applies to no current
     * constant.
     */
    public static ServerLanguage getRequiredServerLanguage(DeviceLanguage deviceLanguage) {

        switch (deviceLanguage) {

            case CROATIAN:
                return ServerLanguage.CROATIAN;
            case ENGLISH:
                return ServerLanguage.ENGLISH;
            case SPANISH:
                return ServerLanguage.SPANISH;
            case PORTUGUESE:
                return ServerLanguage.PORTUGUESE;
            case GERMAN:
                return ServerLanguage.GERMAN;
            case FRENCH:
                return ServerLanguage.FRENCH;
            case CHINESE:
                return ServerLanguage.CHINESE;
            case FINNISH:
                return ServerLanguage.FINNISH;
            default:
                return ServerLanguage.ENGLISH;
        }
    }

    public static String getPackageURLParamForDeviceLanguage() {

        final ServerLanguage requiredServerLanguage = getRequiredServerLanguage(getDeviceLanguage());
        // Every case builds the same string, e.g. GERMAN gives "?loc=de". No current constant
        // reaches the empty default.
        switch (requiredServerLanguage) {

            case CROATIAN:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            case ENGLISH:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            case SPANISH:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            case PORTUGUESE:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            case GERMAN:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            case FRENCH:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            case CHINESE:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            case FINNISH:
                return PACKAGE_LOCATION_PARAM + requiredServerLanguage.getLanguageCode();
            default:
                return "";
        }
    }

    public static String getLocalizedPackageUrl() {

        final String serverHost = PreferencesFactory.getGlobalPreferences().getServerHost();
        final int appId = PreferencesFactory.getActiveAppPreferences().getAppId();
        // Built from the stored server host and the active app id alone, e.g. app 42 gives the
        // host followed by "/api/Fest.svc/packages/42".
        return serverHost + "/api/Fest.svc/packages/" + appId;
    }

    public static String getLocalizedPhotoBingoUrl() {

        final ServerLanguage requiredServerLanguage = getRequiredServerLanguage(getDeviceLanguage());
        String languageCode = "";

        // The language suffix is added only for a localized package. For example, German on app 7
        // gives photo_bingo_cards_de.json under folder 7, and otherwise photo_bingo_cards.json.
        if (PreferencesFactory.getActiveAppPreferences().isLocalizedPackage()) {

            languageCode = "_" + requiredServerLanguage.getLanguageCode();
        }

        return "http://assets.festival-cdn.example/festapp/" + PreferencesFactory.getGlobalPreferences().getActiveAppId() + "/" + "photo_bingo_cards" + languageCode + ".json";
    }

    public static String getBestMatchLanguage() {

        // If no locale matches, the result is the mode of the first supported entry. That entry
        // must exist and contain a code toDeviceLanguage recognizes, e.g. "eng" gives "eng".
        final LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());

        for (int i = 0; i < localeListCompat.size(); i++) {

            final Locale locale = localeListCompat.get(i);
            final String deviceLanguage = locale.getISO3Language();
            final DeviceLanguage supportedDeviceLanguage = toDeviceLanguage(deviceLanguage);

            // This locale is not one of the eight languages, so try the next one.
            if (supportedDeviceLanguage == null) {
                continue;
            }

            final List<String> supportedLanguagesList = PreferencesFactory.getGlobalPreferences().getSupportedLanguagesList();

            // Example: locales French then English against a supported list of "eng" and "deu"
            // skip "fra" and return "eng".
            if (supportedLanguagesList.contains(supportedDeviceLanguage.mMode)) {

                return toDeviceLanguage(deviceLanguage).mMode;
            }
        }

        // Fall back to the first supported language
        return toDeviceLanguage(PreferencesFactory.getGlobalPreferences().getSupportedLanguagesList().get(0)).mMode;
    }
}
