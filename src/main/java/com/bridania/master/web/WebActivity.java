package com.bridania.master.web;

import android.os.Bundle;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;

/**
 * Shows the page at the extra "webview_url", titled by "title_string" if given, with the drawers
 * off; Back goes through the page's history first.
 */
public class WebActivity extends BaseActivity {
    public static final String EXTRA_URL = "webview_url";
    public static final String EXTRA_TITLE = "title_string";

    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen shows no drawers.
        setDrawerAllEnabled(false);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title);
        // A recreated activity keeps the page its fragment manager restored.
        webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (webFragment == null) {
            // JavaScript on; zoom controls off.
            webFragment = WebFragment.newInstance(title, getIntent().getStringExtra(EXTRA_URL), true);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, webFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // webFragment is set in onCreate, so it is never null here.
        if (!webFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
