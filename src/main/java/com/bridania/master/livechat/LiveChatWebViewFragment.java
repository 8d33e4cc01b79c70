package com.bridania.master.livechat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridania.master.R;
import com.bridania.master.filefetcher.AssetFile;
import com.bridania.master.filefetcher.FileFetcher;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.LanguageUtils;

/**
 * The live chat page: the copy of livechat/index.html kept for the active app on the live chat
 * URL, or that URL itself when there is no copy. A loading view covers it until it has loaded.
 */
public class LiveChatWebViewFragment extends Fragment {

    private WebView webView;
    /**
     * Starts true. Only onPageFinished ever sets it, and it only sets it to false.
     */
    private boolean loading = true;

    public interface OnBackPressedListener {
        void onBackButtonPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.livechat_webview_fragment, container, false);
        final View loadingView = root.findViewById(R.id.livechat_loading);
        webView = (WebView) root.findViewById(R.id.livechat_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Any page that finishes clears the flag and hides the cover, not only the first
                // page.
                loading = false;
                loadingView.setVisibility(View.GONE);
            }
        });

        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        AssetFile page = new AssetFile();
        page.setAppId(prefs.getAppId());
        page.setFileName("index.html");
        page.setS3FolderName("livechat");
        page.setLanguageCode(LanguageUtils.getBestMatchLanguage());
        // Null when no copy is kept for this app and language; the page then loads from the live
        // chat URL itself.
        String html = FileFetcher.getRefreshedJsonFile(getContext(), page);
        if (html != null) {
            // Using the live chat URL as the base lets the copy's relative links and scripts
            // resolve as they would on the served page.
            webView.loadDataWithBaseURL(prefs.getLiveChatUrl(), html, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(prefs.getLiveChatUrl());
        }
        return root;
    }

    public boolean isOnLoadingScreen() {
        return loading;
    }

    /**
     * Goes back in the page; with nothing to go back to, tells the host.
     */
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        ((OnBackPressedListener) getActivity()).onBackButtonPressed();
        // False tells the caller that the page did not consume the press.
        return false;
    }
}
