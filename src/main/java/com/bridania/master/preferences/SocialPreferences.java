/*
 * Holds social account names, ids and share settings of one app under fixed SP_ keys. The class
 * only writes them; no getter here reads them back. Login state is not stored at all but asked of
 * the Facebook SDK on each call.
 */
package com.bridania.master.preferences;

import android.content.Context;

import com.bridania.master.facebook.FacebookFragment;
import com.facebook.AccessToken;

/**
 * Social accounts and share settings of one app, written from the package's settings.
 */
public class SocialPreferences extends AppAwarePreferences {

    SocialPreferences(Context context) {
        super(context, SocialPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Follows the Facebook SDK's current access token.
     */
    public boolean isFacebookLoggedIn() {
        // The SDK is initialized first, so the token query below does not run against an
        // uninitialized SDK.
        FacebookFragment.initializeSdk();
        // Only tests that a current token object exists.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void putFacebookApiSecret(String value) {
        // Keys are inline literals in the form SP_ plus the upper-case setting name. Any reader
        // elsewhere must spell them the same way.
        putString("SP_FACEBOOK_API_SECRET", value);
    }

    public void putFacebookShareAppNamespace(String value) {
        putString("SP_FACEBOOK_SHARE_APP_NAMESPACE", value);
    }

    public void putFacebookShareLocationImageUrl(String value) {
        putString("SP_FACEBOOK_SHARE_LOCATION_IMAGE_URL", value);
    }

    public void putFacebookShareScheduleImageUrl(String value) {
        putString("SP_FACEBOOK_SHARE_SCHEDULE_IMAGE_URL", value);
    }

    public void putFacebookShareTitleLocation(String value) {
        putString("SP_FACEBOOK_SHARE_TITLE_LOCATION", value);
    }

    public void putFacebookShareTitleSchedule(String value) {
        putString("SP_FACEBOOK_SHARE_TITLE_SCHEDULE", value);
    }

    public void putFacebookUserName(String value) {
        putString("SP_FACEBOOK_USER_NAME", value);
    }

    public void putFacebookPageID(String value) {
        putString("SP_FACEBOOK_PAGE_ID", value);
    }

    public void putTwitterHashName(String value) {
        putString("SP_TWITTER_HASH_NAME", value);
    }

    public void putTwitterAtName(String value) {
        putString("SP_TWITTER_AT_NAME", value);
    }

    public void putTwitterUserWidgetId(String value) {
        putString("SP_TWITTER_USER_WIDGET_ID", value);
    }

    public void putTwitterMentionsWidgetId(String value) {
        putString("SP_TWITTER_MENTIONS_WIDGET_ID", value);
    }

    public void putTwitterHashtagWidgetId(String value) {
        putString("SP_TWITTER_HASHTAG_WIDGET_ID", value);
    }

    public void putTwitterNewsUrl(String value) {
        putString("SP_TWITTER_NEWS_URL", value);
    }

    public void putTwitterSocialUrl(String value) {
        putString("SP_TWITTER_SOCIAL_URL", value);
    }

    /**
     * The key is SP_INSTAGRAM_ACCOUNT_ID, as written below.
     */
    public void putInstragramAccountId(String value) {
        putString("SP_INSTAGRAM_ACCOUNT_ID", value);
    }

    public void putInstagramHashTag(String value) {
        putString("SP_INSTAGRAM_HASH_TAG", value);
    }

    public void putInstagramUsername(String value) {
        putString("SP_INSTAGRAM_USERNAME", value);
    }

    public void putInstagramNewsUrl(String value) {
        putString("SP_INSTAGRAM_NEWS_URL", value);
    }

    public void putInstagramSocialUrl(String value) {
        putString("SP_INSTAGRAM_SOCIAL_URL", value);
    }

    public void putSnapchatUsername(String value) {
        putString("SP_SNAPCHAT_USERNAME", value);
    }

    public void putYoutubeUsername(String value) {
        putString("SP_YOUTUBE_USERNAME", value);
    }

    public void putYoutubeChannelUrl(String value) {
        putString("SP_YOUTUBE_CHANNEL_URL", value);
    }
}
