package com.bridania.master.social.faq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bridania.master.LaunchManager;
import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;

/**
 * Top class for presenting categories of faqs
 */
public class FaqActivity extends BaseActivity {

    /**
     * Returns an intent to start the FAQ activity
     * @param packageContext this
     * @return intent to start the FAQ activity
     */
    public static Intent createIntent(Context packageContext) {
        // The target class comes from LaunchManager, so the activity started may be a subclass or
        // replacement of this one.
        return new Intent(packageContext, LaunchManager.getFAQActivityClass(packageContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.AP_SOCIAL_TITLE_FAQ));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();

        // replace rather than add, so recreating the activity does not stack a second categories
        // fragment in content_frame.
        Fragment categoriesFragment = Fragment.instantiate(this, FaqCategoriesFragment.class.getName());
        ftx.replace(R.id.content_frame, categoriesFragment);

        ftx.commit();
    }
}
