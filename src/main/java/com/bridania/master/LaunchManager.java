package com.bridania.master;

import android.content.Context;

import com.bridania.master.social.faq.FaqActivity;

/**
 * The activity classes that the app starts for its screens.
 */
public class LaunchManager {

    private LaunchManager() {
    }

    public static Class<?> getFAQActivityClass(Context context) {
        return FaqActivity.class;
    }
}
