package com.bridania.master.web;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One web page; its links open in the same view, and Back goes through its history.
 */
public class WebFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";
    private static final String ARG_JAVASCRIPT = "javascript";
    private static final String ARG_ZOOM = "zoom";

    private WebView webView;

    public static WebFragment newInstance(String title, String url, boolean javaScript) {
        // Zoom controls are off unless asked for.
        return newInstance(title, url, javaScript, false);
    }

    /**
     * @param zoom whether the page shows the built-in zoom controls
     */
    public static WebFragment newInstance(String title, String url, boolean javaScript, boolean zoom) {
        // The arguments live in a Bundle, so a recreated fragment rebuilds from them.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_JAVASCRIPT, javaScript);
        args.putBoolean(ARG_ZOOM, zoom);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView per view creation, so the page loads again from its URL and earlier
        // history is not kept.
        webView = new WebView(getActivity());
        // Without a WebViewClient, links would leave the app for an outside browser.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(args.getBoolean(ARG_JAVASCRIPT));
        settings.setBuiltInZoomControls(args.getBoolean(ARG_ZOOM));
        webView.loadUrl(args.getString(ARG_URL));
    }

    /**
     * Goes back in the page's history if it can.
     *
     * @return true when the press was used
     */
    public boolean onBackPressed() {
        // Before the view exists this returns false, and the activity handles Back itself.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
