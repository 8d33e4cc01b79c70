package com.garmevel.sdk;

import android.app.Application;

import com.garmevel.sdk.exceptions.InvalidConfigurationException;
import com.garmevel.sdk.internal.ContentPreloader;

import java.util.Set;

/**
 * Manager for content preloading.
 */
public class GarmevelContentManager {

    /**
     * Taken from GarmevelManager, which has to be configured before this manager is built.
     */
    private Application application;

    public GarmevelContentManager(GarmevelManager garmevelManager){
        this.application = garmevelManager.getApplication();
    }

    /**
     * Retrieves the most recent set of preloaded content from GARMEVEL.
     */
    public void syncPreloadedContent() throws InvalidConfigurationException {
        // Each call goes through the ContentPreloader instance obtained for this application.
        ContentPreloader.getInstance(application).refreshPreloadedContent();
    }

    /**
     * Requests a particular content from GARMEVEL.
     * @see #ACTION_PORTAL_CONTENT_FETCHED
     * @see #ACTION_PORTAL_CONTENT_FETCH_FAILURE
     */
    public void fetchContentForId(long contentId) throws InvalidConfigurationException {
         // Results arrive later as broadcasts of ACTION_PORTAL_CONTENT_FETCHED or
         // ACTION_PORTAL_CONTENT_FETCH_FAILURE, not as a return value.
         ContentPreloader.getInstance(application).requestContent(contentId);
    }

    /**
     * @return the set of content that is currently preloaded.
     */
    public Set<PreloadedContent> getPreloadedContentList(){
        // Returns whatever set the preloader holds at the time of the call.
        return ContentPreloader.getInstance(application).getPreloadedContents();
    }

    /**
     * @return true if content preloading is enabled.
     */
    public boolean isEnabled() { return ContentPreloader.getInstance(application).isEnabled(); }

    /**
     * set whether content preloading is enabled.
     */
    public void setEnabled(boolean enabled) throws InvalidConfigurationException {
        // Throws InvalidConfigurationException when the preloader rejects the change.
        ContentPreloader.getInstance(application).setEnabled(enabled);
    }

    /*
    Notification Intent Names
     */

    /**
     * A successful fetch of a particular content.
     * @see #EXTRA_PORTAL_CONTENT_TONE_ID
     * @see #fetchContentForId(long)
     */
    public static final String ACTION_PORTAL_CONTENT_FETCHED = "ACTION_PORTAL_CONTENT_FETCHED";

    /**
     * A failed fetch of a particular content.
     * @see #EXTRA_PORTAL_CONTENT_TONE_ID
     * @see #fetchContentForId(long)
     */
    public static final String ACTION_PORTAL_CONTENT_FETCH_FAILURE = "ACTION_PORTAL_CONTENT_FETCH_FAILURE";

    /**
     * A piece of preloaded content has been activated.
     * @see #EXTRA_PORTAL_CONTENT_OBJECT
     */
    public static final String ACTION_PORTAL_CONTENT_ACTIVATED = "ACTION_PORTAL_CONTENT_ACTIVATED";

    /*
    Notification Intent Extra Names
     */

    /**
     * @see #fetchContentForId(long)
     */
    public static final String EXTRA_PORTAL_CONTENT_TONE_ID = "EXTRA_PORTAL_CONTENT_TONE_ID";

    /**
     * @see #ACTION_PORTAL_CONTENT_ACTIVATED
     */
    public static final String EXTRA_PORTAL_CONTENT_OBJECT = "EXTRA_PORTAL_CONTENT_OBJECT";
}
