package co.lokalise.android.sdk;

import android.content.Context;

/**
 * Stand-in for the Lokalise translation SDK, which is not served. There is no remote project to
 * fetch translations from, so the strings bundled with the app stay.
 */
public class LokaliseSDK {

    private static String apiToken;
    private static String projectId;
    private static boolean preRelease;

    private LokaliseSDK() {
    }

    public static void init(String token, String project, Context context) {
        apiToken = token;
        projectId = project;
    }

    public static void setPreRelease(boolean value) {
        preRelease = value;
    }

    /**
     * No remote project is reachable: the bundled strings are kept.
     */
    public static void updateTranslations() {
    }
}
