package com.bridania.master.social.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestButton;

import java.util.Arrays;
import java.util.regex.Matcher;

/**
 * The fragment that is added to the NewsDetailActivity.
 * This fragment inflates the webView.
 */
public class NewsDetailFragment extends BaseFragment {
    public static final String EXTRA_NEWS_ID = "news_id";
    public static final String TAG = "NewsDetailFragment";

    private LinearLayout emptyLayout;
    private WebView webView;

    public static NewsDetailFragment newInstance(long newsId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_NEWS_ID, newsId);
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Begin inflating the layout
        return inflater.inflate(R.layout.news_detail_activity, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = (WebView) view.findViewById(R.id.news_detail_webview);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);

        FestButton deepLinkButton = (FestButton) view.findViewById(R.id.view_now_btn);

        // Lay the content out in a single column
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Allow JS
        webView.getSettings().setJavaScriptEnabled(true);

        // Grab the received news item id
        long newsId = getArguments().getLong(NewsDetailFragment.EXTRA_NEWS_ID);

        try {
            // Instantiate news object with id get from newsId
            final News news = (News) ModelCore.getCore().requestModel(Model.ModelType.NEWS, newsId);

            // If this hasProximity, we will need analytics for that
            boolean hasProximity = (news.getFeedId() == PreferencesFactory.getActiveAppPreferences().getOnSiteFeedTypeId());

            // If proximity, we want an onsite push (proximiy) subcategory for proximity analytics tracking.
            // Otherwise, we want push analytics for a non-proximity detail view.
            if (hasProximity) {
                AnalyticsManagerVersion4.trackEvent(getActivity().getApplicationContext(),
                    getString(R.string.analytics_category_proximity),
                    getString(R.string.analytics_action_proximity),
                   news.getTitle());
                loadNews(news);
            } else {
                // record analytics for push notifications on the news detail view
                AnalyticsManagerVersion4.trackEvent(getActivity().getApplicationContext(),
                        getString(R.string.analytics_category_push_notifications),
                        getString(R.string.analytics_action_received_push),
                        news.getText());
                // check if the message has an action URL
                if (news.getDeepLinkUrl() != null && !news.getDeepLinkUrl().equals("null") && !news.getDeepLinkUrl().isEmpty()) {
                    // make the button appear
                    deepLinkButton.setVisibility(View.VISIBLE);
                    deepLinkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // open the deeplink URL when clicked
                            Intent actionIntent = new Intent(Intent.ACTION_VIEW);
                            actionIntent.setData(Uri.parse(news.getDeepLinkUrl()));
                            // The "is_updated" extra is passed to whichever activity handles the
                            // deep link.
                            actionIntent.putExtra("is_updated", true);
                            startActivity(actionIntent);
                        }
                    });
                }
                loadNews(news);
            }
        } catch (Exception e) {
            // Any failure, including a null news model, shows the empty layout instead of the web
            // view.
            e.printStackTrace();
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // Runs whether or not loading succeeded, so opening any detail marks every notification
        // read.
        ModelQueries.setAllNotificationsToRead();
    }

    // loadNews()
    // Builds the HTML page for the news item, linkifies it and loads it into the webview.
    private void loadNews(News news) {

        // Check if our news item is from push
        boolean isPush = true;
        // Only items from the push feed type get their text linkified and converted to HTML before
        // escaping.
        if (news.getFeedId() != PreferencesFactory.getActiveAppPreferences().getPushFeedTypeId()) {
            isPush = false;
        }

        long   createdDate              = news.getCreatedDate();
        String title                    = news.getTitle();
        String text                     = news.getText();

        // Instantiate string that will be displayed on the webview
        StringBuilder webViewCode = new StringBuilder();
        // Place our code and styles in a string
        webViewCode.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
        .append("<style>\n")
        .append("body {\n")
        .append("margin: 0 20px;\n")
        .append("background: url(blank) repeat-y;\n")
        .append("}\n\n")
        .append(".news_title {\n")
        .append("color: #333;\n")
        .append("font-family: serif, times,  georgia;\n")
        .append("font-weight: bold;\n")
        .append("font-size:1.2em;\n")
        .append("width:15em;\n")
        .append("padding:.3em 0;\n")
        .append("border-top: 1px solid #d3d3d3;\n")
        .append("line-height: 1.2em;\n")
        .append("}\n")
        .append(".newstitle_cont {\n")
        .append("margin:.8em 0 .3em 0;\n")
        .append("overflow:visible;\n")
        .append("position:relative;\n")
        .append("}\n")
        .append(".date {\n")
        .append("color:#333;\n")
        .append("font-size:.6em;\n")
        .append("text-transform:uppercase;\n")
        .append("font-family:arial,helvetica;\n")
        .append("margin:0;\n")
        .append("padding: 8px 0 10px 0;\n")
        .append("z-index:100;\n")
        .append("display: inline-block;\n")
        .append("}\n")
        .append(".time {\n")
        .append("color:#333;\n")
        .append("font-size:.6em;\n")
        .append("text-transform:uppercase;\n")
        .append("font-family:arial,helvetica;\n")
        .append("margin:0;\n")
        .append("padding: 8px 0 10px 0;\n")
        .append("z-index:100;\n")
        .append("display: inline-block;\n")
        .append("float: right;\n")
        .append("}\n")
        .append(".category {\n")
        .append("color:#333;\n")
        .append("font-size:.9em;\n")
        .append("font-family:arial,helvetica;\n")
        .append("margin:0;\n")
        .append("padding: 0 0 5px 0;\n")
        .append("z-index:100;\n")
        .append("font-style: italic;\n")
        .append("font-weight: bold;\n")
        .append("display: inline-block;\n")
        .append("}\n")
        .append(".news_content {\n")
        .append("color: #888;\n")
        .append("font-size:1.2em;\n")
        .append("margin: .5em 0;\n")
        .append("padding:0 0 .7em;\n")
        .append("}\n")
        .append("</style>\n")
        .append("\n")
        .append("<div class='newstitle_cont'>\n")
        .append("<span class='postmeta'>")
        .append(Utils.getDayOfWeek(createdDate))
        .append(" ")
        .append(Utils.getMonthDay(createdDate))
        .append("</span>\n")
        .append("<div class='news_title'>");
        // A null title appends the text "null".
        webViewCode.append(title == null ? null : TextUtils.htmlEncode(title));
        webViewCode.append("</div>\n")
        .append("</div>");
        // Html.toHtml wraps the text in paragraph markup, so push text reaches escapeHtmlContent
        // as HTML rather than plain text.
        if(isPush){
            SpannableString spannableString = new SpannableString(text);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            text = Html.toHtml(spannableString);
        }
        // Add the escaped text to the body of the page
        webViewCode.append(Utils.escapeHtmlContent(text));
        webViewCode.append("</div>\n")
        .append("</div>\n")
        .append("<div class='news_content'>");
        webViewCode.append("</div>");

        // Use SpannableString to linkify any links in the item text
        SpannableString spannedWebViewCode = new SpannableString(webViewCode.toString());
        // The match filter skips a URL whose preceding 9 characters start with "<a href=", so
        // existing anchors are not linked twice; URLs starting before index 9 are always accepted.
        // A domain right after an "@" is an e-mail address's, left to the e-mail pass below.
        Linkify.addLinks(spannedWebViewCode,
                Patterns.WEB_URL,
                "",
                new Linkify.MatchFilter() {
                    public final boolean acceptMatch(CharSequence s, int start, int end) {
                        if (start > 0 && s.charAt(start - 1) == '@') {
                            return false;
                        }
                        //check if the link isn't already an anchored link.
                        if (start < 9) {
                            return true;
                        } else {
                            return !(s.subSequence(start - 9, start - 1).toString()
                                    .equalsIgnoreCase("<a href="));
                        }
                    }
                },
                new Linkify.TransformFilter() {
                    public final String transformUrl(Matcher match, String url) {
                        // A link without its scheme is taken as http.
                        return url.matches("(?i)(http|https|rtsp)://.*") ? url : "http://" + url;
                    }
                });

        // Grab the LinkfiedString as a string again, with its links as anchors, and load it
        String loadString = withAnchors(spannedWebViewCode);

        // Linkify e-mail addresses, phone numbers and map addresses
        SpannableString s = new SpannableString(loadString);
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        // toString would drop the spans, so the links are written into the HTML as anchors.
        String pageHtml = withAnchors(s);

        // Send the generated string to load and render in the webview
        webView.loadDataWithBaseURL(null, pageHtml, "text/html", "utf-8", null);
    }

    /**
     * The page's text with each link span written as an anchor around it. A link inside a tag, an
     * anchor or the style sheet stays as it is, so the page's markup is kept whole.
     */
    private static String withAnchors(final Spanned page) {
        String text = page.toString();
        StringBuilder html = new StringBuilder(text);
        URLSpan[] links = page.getSpans(0, page.length(), URLSpan.class);
        // From the last link back, so that the places of the earlier ones stay right.
        Arrays.sort(links, (a, b) -> page.getSpanStart(b) - page.getSpanStart(a));
        for (URLSpan link : links) {
            String before = text.substring(0, page.getSpanStart(link));
            if (before.lastIndexOf('<') <= before.lastIndexOf('>') && before.lastIndexOf("<a ") <= before.lastIndexOf("</a>")
                    && before.lastIndexOf("<style") <= before.lastIndexOf("</style>")) {
                html.insert(page.getSpanEnd(link), "</a>");
                html.insert(page.getSpanStart(link), "<a href=\"" + TextUtils.htmlEncode(link.getURL()) + "\">");
            }
        }
        return html.toString();
    }
}
