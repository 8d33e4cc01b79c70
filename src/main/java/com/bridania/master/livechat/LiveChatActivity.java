package com.bridania.master.livechat;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.citizen.CitizenManager;

/**
 * Hosts the live chat web view fragment under the tag "live_chat". Both lookups and the replace
 * depend on that tag.
 */
public class LiveChatActivity extends BaseActivity implements LiveChatWebViewFragment.OnBackPressedListener {

    /**
     * Set once the fragment reports a back press. After that, back always goes to the default
     * activity handling.
     */
    private boolean backButtonPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.livechat_activity);

        setTitle(getString(R.string.livechat_title));

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Add a fragment to the 'container' layout
        if (savedInstanceState == null) {
            progressBar.setVisibility(View.VISIBLE);
            // The callbacks can run after the activity has saved its state, so showFragment commits
            // allowing state loss.
            CitizenManager.loginIfNeeded(new CitizenManager.OnCompleteListener() {
                @Override
                public void onComplete() {
                    progressBar.setVisibility(View.GONE);
                    showFragment(new LiveChatWebViewFragment());
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    showFragment(new LiveChatWebViewFragment());
                }
            });
        }
        else {
            LiveChatWebViewFragment fragment = (LiveChatWebViewFragment)
                    getSupportFragmentManager().findFragmentByTag("live_chat");
            if (fragment != null) {
                showFragment(fragment);
            }
            else {
                showFragment(new LiveChatWebViewFragment());
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    private void showFragment(LiveChatWebViewFragment fragment) {
        // Replace the container's content with the given fragment, tagged "live_chat".
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, "live_chat");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (!backButtonPressed) {
            // Find the LiveChatWebViewFragment
            LiveChatWebViewFragment fragment = (LiveChatWebViewFragment)
                    getSupportFragmentManager().findFragmentByTag("live_chat");
            // While the fragment is on its loading screen, back falls through to the activity.
            if (fragment != null && !fragment.isOnLoadingScreen()) {
                // Let the fragment handle back navigation while it is not on the loading screen.
                fragment.onBackPressed();

                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Callback from the LiveChatWebViewFragment when the user has pressed the back button.
     *
     * From then on, back presses are no longer passed to the fragment.
     */
    @Override
    public void onBackButtonPressed() {
        // Disable the ability to go back within the LiveChatWebViewFragment.
        backButtonPressed = true;

        // Runs with backButtonPressed already true, so this skips the fragment and goes to
        // super.onBackPressed. This avoids looping back into the fragment.
        onBackPressed();
    }
}
