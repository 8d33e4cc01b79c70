/*
 * Shows a progress bar while CitizenManager.loginIfNeeded runs, then places a
 * LiveStoryWebViewFragment in the container whether that login completes or reports an error. Back
 * presses are offered to the fragment first and reach the default handling only when it declines
 * or does not exist yet.
 */
package com.bridania.master.livestory;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.citizen.CitizenManager;

public class LiveStoryActivity extends BaseActivity {

    private LiveStoryWebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.livestory_activity);

        setTitle(getString(R.string.livestory_title));

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        CitizenManager.loginIfNeeded(new CitizenManager.OnCompleteListener() {
            @Override
            public void onComplete() {
                progressBar.setVisibility(View.GONE);
                webViewFragment = new LiveStoryWebViewFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, webViewFragment);
                // commitAllowingStateLoss is used because the login callback can arrive after the
                // activity has saved its state, where a plain commit() throws
                // IllegalStateException.
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                webViewFragment = new LiveStoryWebViewFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, webViewFragment);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The fragment is null until the login callback fires, so a back press during loading goes
        // straight to the default handling.
        if (webViewFragment == null || webViewFragment.onBackPressed() == false) {
            super.onBackPressed();
        }
    }
}
