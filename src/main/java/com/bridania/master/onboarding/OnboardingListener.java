package com.bridania.master.onboarding;

/**
 * The onboarding host: each setup page calls it when the user is done with the page.
 */
public interface OnboardingListener {
    void onClickNext();
}
