package com.bridania.master.social.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.model.Faq;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.util.BundleChecker;
import com.bridania.master.util.Utils;

/**
 * Shows the title and the body of an FAQ's details.
 */
public class FaqDetailsFragment extends BaseFragment {
    public static final String EXTRA_FAQ_ID = "FaqId";
    public static final String EXTRA_FAQ_TITLE = "FaqTitle";
    private WebView webView;
    private String title;
    private TextView titleView;
    private Faq faq;

    /**
     * The Faq is held in a field and its id in the arguments bundle, so a fragment the system
     * recreates reads it again by its id.
     */
    public static FaqDetailsFragment newInstance(String title, Faq faq) {
        Bundle args = new Bundle();
        args.putString(EXTRA_FAQ_TITLE, title);
        args.putLong(EXTRA_FAQ_ID, faq.getId());
        FaqDetailsFragment fragment = new FaqDetailsFragment();
        fragment.setArguments(args);
        fragment.setFaq(faq);

        return fragment;
    }

    public void setFaq(Faq faq) {
        this.faq = faq;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.faq_detail_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.faq_detail_title);
        webView = (WebView) view.findViewById(R.id.faq_detail_webview);

        // The title argument is required; without it this throws.
        title = BundleChecker.getExtraOrThrow(
                EXTRA_FAQ_TITLE, String.class, getArguments());

        titleView.setText(title);

        // Tracked by hand with the FAQ title because automatic tracking is turned off below.
        AnalyticsManagerVersion4.trackScreenView(getActivity(), "FAQ: " + title);

        // faq is set by newInstance or setFaq; after a restore only its id is left in the arguments.
        if (faq == null) {
            try {
                faq = (Faq) ModelCore.getCore().requestModel(Model.ModelType.FAQ, getArguments().getLong(EXTRA_FAQ_ID));
            } catch (Exception e) {
                getActivity().finish();
                return;
            }
        }
        String escapedHtml = Utils.escapeHtmlContent(faq.getDescription());
        webView.loadDataWithBaseURL(null, escapedHtml, "text/html", "utf-8", null);
    }

    @Override
    public boolean isAutomaticTrackingEnabled() {
        return false;
    }
}
