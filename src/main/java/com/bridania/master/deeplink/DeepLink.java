package com.bridania.master.deeplink;

import android.net.Uri;

import com.bridania.master.preferences.PreferencesFactory;

import java.util.List;

/**
 * A link to one item of an app, such as nyccmobile://link/news/7?AppId=12: the last two path
 * segments are the model and the item id, and the AppId query parameter names the app (the active
 * app when it is absent).
 */
public class DeepLink {

    private final Uri uri;

    public DeepLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public int getAppId() {
        String appId = uri.getQueryParameter("AppId");
        // A non-numeric AppId throws NumberFormatException.
        return appId == null ? PreferencesFactory.getGlobalPreferences().getActiveAppId() : Integer.parseInt(appId);
    }

    public String getModel() {
        List<String> segments = uri.getPathSegments();
        // This needs at least two path segments, or it throws IndexOutOfBoundsException. For
        // /news/7 it gives "news".
        return segments.get(segments.size() - 2);
    }

    public long getModelId() {
        List<String> segments = uri.getPathSegments();
        // For /news/7 this gives 7. A non-numeric last segment throws NumberFormatException.
        return Long.parseLong(segments.get(segments.size() - 1));
    }
}
