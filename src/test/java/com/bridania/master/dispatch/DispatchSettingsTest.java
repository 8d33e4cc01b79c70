/*
 * Feeds settings packages through ModelCore.updateCoreData and reads back where each key lands.
 * apply wraps a Settings object in a package with no news and writes it into the active app's
 * database. The asserts spread the keys over the active app's preferences, its map, social and
 * app-specific stores, and the global preferences. The per-app stores follow the active app id,
 * while global keys do not.
 */
package com.bridania.master.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.AppSpecificPreferences;
import com.bridania.master.preferences.PreferencesFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchSettingsTest {

    private static void apply(String settings) {
        // Each package carries an empty News list, so only settings change.
        String json = "{\"Settings\": " + settings + ", \"News\": []}";
        ModelCore.getCore().updateCoreData(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                DatabaseFactory.getAppDatabase(), false);
    }

    @Test
    public void sectionsReachTheirOwnStoresOfTheActiveApp() {
        apply("{\"General\": {\"FestivalName\": \"Fest\", \"Countdown\": 1720000000, \"ParkingMapPassword\": \"lot\","
                + " \"FestivalTimeZone\": \"Europe/Paris\", \"DiscoverResultsCount\": \"many\", \"StageId\": 4,"
                + " \"RegionExitPeriod\": \"30\"},"
                + " \"URLs\": {\"AppSurveyUrl\": \"http://survey\"},"
                + " \"Radio\": {\"StreamInfoURL\": \"http://radio/info\"},"
                + " \"Social\": {\"TwitterHashtag\": \"#fest\", \"FacebookScheduleIcon\": \"http://s.png\","
                + " \"FacebookLocationIcon\": \"http://l.png\"},"
                + " \"Keys\": {\"GoogleAnalyticsKey\": \"UA-1\", \"UAProductionKey\": \"ua\"},"
                + " \"Features\": {\"GridViewEnabled\": false, \"HybridMapEnabled\": true},"
                + " \"Tabs\": {\"FestivalName\": \"ignored\"},"
                + " \"AppSpecific\": {\"Gates\": [1, 2], \"Hours\": {\"From\": 9},"
                + " \"Capacity\": 42, \"Ratio\": 0.5, \"Open\": true, \"Nothing\": null}}");

        AppPreferences app = PreferencesFactory.getActiveAppPreferences();
        // Tabs carries a FestivalName too, but the name stays the one from General.
        assertEquals("Fest", app.getAppName());
        // The Countdown number is kept as a long; the argument is the default for a missing value.
        assertEquals(1720000000L, app.getCountdown(0));
        assertEquals("Europe/Paris", app.getFestTimezone().getID());
        assertEquals(4, app.getStageId());
        assertFalse(app.isGridViewEnabled());
        // DiscoverResultsCount "many" is not a number, yet it reads back as 30, the same value
        // RegionExitPeriod's string "30" gives.
        assertEquals(30, app.getDiscoverResultsCount());
        assertEquals(30, app.getRegionExitPeriod());
        assertEquals("http://radio/info", app.getRadioInfoUrl());
        assertEquals("lot", PreferencesFactory.getActiveMapPreferences().getString("MP_PARKING_PASSWORD", null));
        assertTrue(PreferencesFactory.getActiveMapPreferences().getBoolean("MP_HYBRID_MAP_ENABLED", false));
        assertEquals("#fest", PreferencesFactory.getActiveSocialPreferences().getString("SP_TWITTER_HASH_NAME", null));
        assertEquals("http://s.png", PreferencesFactory.getActiveSocialPreferences().getString("SP_FACEBOOK_SHARE_SCHEDULE_IMAGE_URL", null));
        assertEquals("http://l.png", PreferencesFactory.getActiveSocialPreferences().getString("SP_FACEBOOK_SHARE_LOCATION_IMAGE_URL", null));
        assertEquals("UA-1", PreferencesFactory.getGlobalPreferences().getString("GP_GA_KEY", null));
        assertEquals("http://survey", PreferencesFactory.getGlobalPreferences().getString("GP_APP_SURVEY_URL", null));

        AppSpecificPreferences specific = PreferencesFactory.getActiveAppSpecificPreferences();
        assertEquals("ua", specific.getString("UAProductionKey", null));
        assertEquals(42, specific.getInt("Capacity", 0));
        // A fractional AppSpecific value is stored as the long bits of the double, so 0.5 is read
        // back through Double.longBitsToDouble.
        assertEquals(0.5, Double.longBitsToDouble(specific.getLong("Ratio", 0)), 0);
        assertTrue(specific.getBoolean("Open", false));

        // After switching to app 13, the per-app stores have no name and no parking password, so
        // nothing written for the previous app shows through.
        PreferencesFactory.getGlobalPreferences().putActiveAppId(13);
        assertEquals("", PreferencesFactory.getActiveAppPreferences().getAppName());
        assertNull(PreferencesFactory.getActiveMapPreferences().getString("MP_PARKING_PASSWORD", null));
    }

    @Test
    public void aNullCountdownRemovesTheStoredOne() {
        apply("{\"General\": {\"Countdown\": 1720000000}}");
        // A null Countdown removes the stored value, so the default -1 comes back, while other
        // keys of the same section are still applied.
        apply("{\"General\": {\"Countdown\": null, \"FestivalName\": \"Later\"}}");

        assertEquals(-1, PreferencesFactory.getActiveAppPreferences().getCountdown(-1));
        assertEquals("Later", PreferencesFactory.getActiveAppPreferences().getAppName());
    }
}
