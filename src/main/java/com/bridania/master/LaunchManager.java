/*
 * Static lookup of the activity classes the app starts for its FAQ, splash and onboarding screens.
 * Each method returns a fixed class.
 */
package com.bridania.master;

import android.content.Context;

import com.bridania.master.onboarding.OnboardingActivity;
import com.bridania.master.social.faq.FaqActivity;

/**
 * The activity classes that the app starts for its screens.
 */
public class LaunchManager {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private LaunchManager() {
    }

    public static Class<?> getFAQActivityClass(Context context) {
        return FaqActivity.class;
    }

    public static Class<?> getSplashAppActivity() {
        return SplashAppActivity.class;
    }

    public static Class<?> getOnboardingClass(Context context) {
        return OnboardingActivity.class;
    }
}
