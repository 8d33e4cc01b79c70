package com.bridania.master.social.faq;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.model.Faq;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.BundleChecker;
import com.crashlytics.android.Crashlytics;

/**
 * Activity is responsible for navigation between a questions list and a detail
 * of a question.
 */
public class FaqDetailsActivity extends BaseActivity implements FaqQuestionsFragment.Callback {
    public static final String INTENT_ID = "id";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_SCREEN = "screen";
    public static final int SCREEN_QUESTIONS = 1;
    public static final int SCREEN_DETAILS = 2;
    private static final String LOG_TAG = "FaqDetailsActivity";
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long faqId;
        String title;
        int screen;
        Bundle extras = getIntent().getExtras();

        // All three extras are required; a missing or mistyped one throws, so callers must put id
        // as a long, title as a String and screen as an int.
        faqId = BundleChecker.getExtraOrThrow(INTENT_ID, Long.class, extras);
        title = BundleChecker.getExtraOrThrow(INTENT_TITLE, String.class, extras);
        screen = BundleChecker.getExtraOrThrow(INTENT_SCREEN, Integer.class, extras);

        // Logged before any lookup so a later crash report carries the FAQ id.
        Crashlytics.log("FaqId: "+faqId);

        setTitle(title);

        switch (screen) {
            case SCREEN_QUESTIONS:
                // The drawer stays enabled on the questions list only in SLIDEIN menu mode.
                if (PreferencesFactory.getGlobalPreferences().getMenuMode() != GlobalPreferences.MenuMode.SLIDEIN) {
                    setDrawerAllEnabled(false);
                } else {
                    setDrawerAllEnabled(true);
                }

                currentFragment = FaqQuestionsFragment.newInstance(title, faqId);
                break;
            case SCREEN_DETAILS:
                Faq faq;
                // If the FAQ model cannot be loaded the activity closes itself instead of showing
                // an empty details screen.
                try {
                    setDrawerAllEnabled(false);
                    faq = (Faq) ModelCore.getCore().requestModel(Model.ModelType.FAQ, faqId);
                } catch (Exception e) {
                    finish();
                    return;
                }

                currentFragment = FaqDetailsFragment.newInstance(title, faq);
                break;
            default:
                // Only SCREEN_QUESTIONS and SCREEN_DETAILS are accepted.
                throw new IllegalArgumentException("INTENT_SCREEN must be set to a valid value.");
        }

        FragmentManager fm = getSupportFragmentManager();
        // A recreated activity gets its fragments back from the manager, so the first one is found
        // again by its tag instead of adding another.
        if (savedInstanceState != null) {
            currentFragment = fm.findFragmentByTag(LOG_TAG);
            return;
        }
        FragmentTransaction ftx = fm.beginTransaction();

        // add, not replace, so currentFragment stays the one showDetails later detaches.
        ftx.add(R.id.content_frame, currentFragment, LOG_TAG);

        ftx.commit();
    }

    /**
     * Called by FaqQuestionsFragment; a lookup failure leaves the list showing and does nothing.
     */
    @Override
    public void showFaqDetails(String title, long faqId) {
        Faq faq;
        try {
            faq = (Faq) ModelCore.getCore().requestModel(Model.ModelType.FAQ, faqId);
        } catch (Exception e) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();

        // Detach keeps the questions fragment in the manager, so back-navigation reattaches it
        // with its state.
        ftx.detach(currentFragment);

        Fragment detailsFragment = FaqDetailsFragment.newInstance(title, faq);
        ftx.add(R.id.content_frame, detailsFragment);
        ftx.setBreadCrumbShortTitle(title);

        // Adding to the back stack lets Back pop the details and restore the detached list.
        ftx.addToBackStack(null);

        ftx.commit();
    }
}
