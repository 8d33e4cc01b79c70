/*
 * Keeps one headless fragment per FragmentManager for signing in with Facebook. login starts the
 * SDK's login from this fragment, so the result comes back to onActivityResult, which passes it to
 * the CallbackManager. The callback registered in onCreate then reports success, cancel or error.
 * A success, or the token tracker seeing a non-null new token, calls finished, and takeListener
 * hands the pending listener over once. The SDK is started in getInstance and again in onCreate,
 * before any SDK object is used.
 */
package com.bridania.master.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.bridania.master.util.ContextHelper;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Headless fragment for the Facebook login: one per fragment manager, shared by the screens
 * that log in or out. A new current access token counts as a finished login.
 */
public class FacebookFragment extends Fragment {

    private static final String TAG = "facebook_fragment";
    /** Fragments whose add is committed but has not run yet, so a second caller gets the same one. */
    private static final Map<FragmentManager, FacebookFragment> ADDING = new WeakHashMap<>();

    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private AccessTokenTracker tokenTracker;
    private FacebookCallbackListener pendingListener;

    public interface FacebookCallbackListener {
        void onFinished();

        void onCanceled();

        void onError();
    }

    public static FacebookFragment getInstance(FragmentManager fragmentManager) {
        initializeSdk();
        FacebookFragment fragment = (FacebookFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            // commit runs later, so until it does, findFragmentByTag misses the new fragment and
            // this map supplies it.
            fragment = ADDING.get(fragmentManager);
        }
        if (fragment == null) {
            fragment = new FacebookFragment();
            ADDING.put(fragmentManager, fragment);
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    /**
     * Starts the sign-in SDK when nothing has yet: its token and login manager need it.
     */
    public static void initializeSdk() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ContextHelper.getApplicationContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The add has now run and the tag lookup will find this fragment, so its map entry is
        // removed. The WeakHashMap also drops the entry of a fragment manager that is no longer
        // referenced.
        ADDING.values().remove(this);
        initializeSdk();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                finished();
            }

            @Override
            public void onCancel() {
                FacebookCallbackListener listener = takeListener();
                if (listener != null) {
                    listener.onCanceled();
                }
            }

            @Override
            public void onError(FacebookException error) {
                FacebookCallbackListener listener = takeListener();
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {
                // A logout sets the current token to null and is ignored here, so it never reports
                // a finished login.
                if (newToken != null) {
                    finished();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Stops the tracker so that token changes after this fragment is gone no longer call
        // finished.
        tokenTracker.stopTracking();
        super.onDestroy();
    }

    public void login() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
    }

    public void loginWithCallback(FacebookCallbackListener listener) {
        // Replaces any listener still waiting, so only the latest one gets a result.
        pendingListener = listener;
        login();
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void finished() {
        FacebookCallbackListener listener = takeListener();
        if (listener != null) {
            listener.onFinished();
        }
    }

    private FacebookCallbackListener takeListener() {
        // Cleared when taken. If both onSuccess and the token tracker fire for one login, the
        // listener hears only the first; with no listener set, nothing happens.
        FacebookCallbackListener listener = pendingListener;
        pendingListener = null;
        return listener;
    }
}
