/*
 * Shows one web page in the activity's content frame. The address is built from a fixed base with
 * the stored device id appended as a query parameter. On first creation the activity adds a
 * WebFragment for that page. Back presses go to the fragment first.
 */
package com.sydato.apps.NYCCMobile.android;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.bridania.master.base.BaseActivity;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.web.WebFragment;

public class ExternalWebActivity extends BaseActivity {
    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = "https://xp.event.example/devicelinking?deviceid="
                + PreferencesFactory.getGlobalPreferences().getDeviceId();
        String title = getString(R.string.nycc_xp_title);
        PreferencesFactory.getGlobalPreferences().getMenuMode();
        setDrawerAllEnabled(false);

        setTitle(title);

        // The field is assigned before the commit, so onBackPressed can use it as soon as the
        // activity exists. A recreated activity keeps the page its fragment manager restored.
        webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment already restored by the fragment manager is reused, so only the first
        // creation adds one.
        if (webFragment == null) {
            webFragment = getWebFragment(title, url);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_frame, webFragment);
            fragmentTransaction.commit();
        }
    }

    public WebFragment getWebFragment (String title, String url){
        return WebFragment.newInstance(title, url, true);
    }

    public WebFragment getWebFragmentWithZoom (String title, String url) {
        return WebFragment.newInstance(title, url, true, true);
    }

    @Override
    public void onBackPressed() {
        // A false result from the fragment lets the activity handle the press normally.
        if (!webFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
