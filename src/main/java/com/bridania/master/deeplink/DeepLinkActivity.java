package com.bridania.master.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.social.news.NewsDetailActivity;

/**
 * Opens the item of a link (a deep-link push, or a news item's "view now"): a news item in the
 * link's app, else (another item, or a launch link such as nyccmobile://launch?ArtistId=7) the
 * launcher activity in a new task with the link as data, which it reads.
 */
public class DeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeepLink deepLink = new DeepLink(getIntent().getData());
        // The host is checked first, so getModel isn't read for launch links, which may have fewer
        // path segments.
        if ("link".equals(deepLink.getUri().getHost()) && "news".equalsIgnoreCase(deepLink.getModel())) {
            // The link's app becomes active before the detail opens, so the detail reads that
            // app's data.
            PreferencesFactory.getGlobalPreferences().putActiveAppId(deepLink.getAppId());
            startActivity(NewsDetailActivity.createIntent(this, deepLink.getModelId()));
        } else {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            launch.setData(deepLink.getUri());
            // CLEAR_TASK together with NEW_TASK replaces any existing task, so the launcher starts
            // fresh with the link.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        // This activity shows nothing and finishes at once.
        finish();
    }
}
