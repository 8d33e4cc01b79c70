package com.garmevel.sdk;

import android.app.Application;
import android.content.Context;

import com.garmevel.sdk.exceptions.InvalidConfigurationException;
import com.garmevel.sdk.exceptions.InvalidIterationsException;
import com.garmevel.sdk.exceptions.InvalidToneException;
import com.garmevel.sdk.exceptions.RecordingPermissionMissingException;
import com.garmevel.sdk.exceptions.RecordingUnavailableException;
import com.garmevel.sdk.internal.SdkController;

/**
 * This Class is designed to be a singleton. Use {@link #getConfiguredInstance(String, Application)} to obtain it.
 * Further calls to getConfiguredInstance will return the same object.
 *
 */
public class GarmevelManager {

    /**
     * The statuses of the GARMEVEL SDK.
     */
    public enum GARMEVEL_STATUS {
        /**
         * An unconfigured instance of the GARMEVEL SDK.
         */
        UNCONFIGURED,
        /**
         * Neither listening nor broadcasting.
         */
        INACTIVE,
        /**
         * GARMEVEL is listening for tones.
         */
        LISTENING,

        /**
         * GARMEVEL is broadcasting a tone.
         */
        PLAYING
    }

    //singleton
    private static GarmevelManager selfInstance;

    /**
     * Returns the singleton, configuring it with the given key.
     */
    public static GarmevelManager getConfiguredInstance(String foreignAPIKey, Application application) {
        // Later calls reconfigure the existing controller with the new key, but the first
        // application is the one kept.
        if(selfInstance == null)
            selfInstance = new GarmevelManager(foreignAPIKey, application);
        else
            SdkController.getInstance().configure(foreignAPIKey, application);
        return selfInstance;
    }

    private GarmevelManager(String foreignAPIKey, Application application) {
        this.application = application;
        // Configuration is handed to the SdkController singleton, and this object only keeps the
        // application.
        SdkController.getInstance().configure(foreignAPIKey, application);
    }

    private Application application;

    protected Application getApplication() {return application;}

    /**
     * @return the current status of the GARMEVEL SDK.
     */
    public GARMEVEL_STATUS getCurrentStatus(){
        return SdkController.getInstance().getStatus();
    }

    /**
     * @return GARMEVEL SDK Version
     */
    public String getVersion(){
        return SdkController.getInstance().getSdkVersion();
    }

    /**
     * Configure the GARMEVEL SDK per an analytics identifier.
     * @param userIdentifier User Identifier can be a device UDID, a unique string, or similarly a unique identifier
     * @param applicationContext Android Application Context
     */
    public void setUserAnalyticsIdentifier(String userIdentifier, Context applicationContext) {
        SdkController.getInstance().setUserId(userIdentifier, applicationContext);
    }

    /**
     * Starts listening for tones until {@link #stopListening()} is called.
     */
    public void startListening() throws RecordingPermissionMissingException, InvalidConfigurationException, RecordingUnavailableException {
        SdkController.getInstance().startListening();
    }

    /**
     * Stop listening for tones.
     */
    public void stopListening() {
        SdkController.getInstance().stopListening();
    }

    /**
     * Request a tone be broadcasted.
     * @param tone GarmevelDataTone or GarmevelIDTone
     * @param playCount How many iterations to play
     */
    public void startBroadcastingTone(GarmevelTone tone, long playCount) throws InvalidConfigurationException, InvalidToneException, InvalidIterationsException {
        // playCount is checked by the controller, which may throw InvalidIterationsException.
        SdkController.getInstance().broadcastTone(tone, playCount);
    }

    /**
     * Stops tone broadcasting.
     */
    public void stopBroadcastingTone(){
        SdkController.getInstance().stopBroadcasting();
    }

    /**
     * Boxed Boolean, passed through from the controller as it stands.
     */
    public Boolean isPersistentListeningEnabled(){
        return SdkController.getInstance().getPersistentListening();
    }

    public void setPersistentListeningEnabled(Boolean mode){
        SdkController.getInstance().setPersistentListening(mode);
    }

    /**
     * Intent action sent when the GARMEVEL status changes.
     *
     * @see #EXTRA_GARMEVEL_STATUS
     */
    public static final String ACTION_GARMEVEL_STATUS_CHANGED = "ACTION_GARMEVEL_STATUS_CHANGED";

    /**
     * @see #ACTION_GARMEVEL_STATUS_CHANGED
     */
    public static final String EXTRA_GARMEVEL_STATUS = "EXTRA_GARMEVEL_STATUS";

    /**
     * @see #ACTION_GARMEVEL_STATUS_CHANGED
     */
    public static final String EXTRA_GARMEVEL_PREVIOUS_STATUS = "EXTRA_GARMEVEL_PREVIOUS_STATUS";

    /**
     * Intent action sent when the GARMEVEL HFLAT ID Tone first appears.
     * @see #EXTRA_ID_TONE_HEARD
     */
    public static final String ACTION_ID_TONE_DID_APPEAR = "ACTION_ID_TONE_DID_APPEAR";

    /**
     * Intent action sent when the GARMEVEL HFLAT ID Tone disappears
     * @see #EXTRA_ID_TONE_HEARD
     */
    public static final String ACTION_ID_TONE_DID_DISAPPEAR = "ACTION_ID_TONE_DID_DISAPPEAR";

    /**
     * Intent action sent whenever an iteration of an HFlat ID tone is received, whether or not it is the first tone received.
     * @see #EXTRA_ID_TONE_HEARD
     */
    public static final String ACTION_ID_TONE_HEARD_ITERATION = "ACTION_ID_TONE_HEARD_ITERATION";

    /**
     * Intent action sent when the GARMEVEL HFlat Data Tone is heard
     * @see #EXTRA_DATA_TONE_HEARD
     */
    public static final String ACTION_DATA_TONE_HEARD = "ACTION_DATA_TONE_HEARD";

    /**
     * Intent action sent when the GARMEVEL HFlat Text Tone is heard
     * @see #EXTRA_TEXT_TONE_HEARD
     */
    public static final String ACTION_TEXT_TONE_HEARD = "ACTION_TEXT_TONE_HEARD";

    /*
        Extras for the various intents.
     */

    /**
     * how long the disappeared ID Tone was active, in ms.
     * @see #ACTION_ID_TONE_DID_DISAPPEAR
     */
    public static final String EXTRA_ID_TONE_DISAPPEARED_DURATION = "EXTRA_ID_TONE_DISAPPEARED_DURATION";

    /**
         * @see #ACTION_ID_TONE_DID_APPEAR
         * @see #ACTION_ID_TONE_HEARD_ITERATION
         * @see #ACTION_ID_TONE_DID_DISAPPEAR
         */
    public static final String EXTRA_ID_TONE_HEARD = "EXTRA_ID_TONE_HEARD";
    /**
     * @see #ACTION_DATA_TONE_HEARD
     */
    public static final String EXTRA_DATA_TONE_HEARD = "EXTRA_DATA_TONE_HEARD";

    /**
     * @see #ACTION_DATA_TONE_HEARD
     */
    public static final String EXTRA_DATA_TONE_HEARD_PAYLOAD = "EXTRA_DATA_TONE_HEARD_PAYLOAD";

    /**
     * @see #ACTION_TEXT_TONE_HEARD
     */
    public static final String EXTRA_TEXT_TONE_HEARD = "EXTRA_TEXT_TONE_HEARD";

    /**
     * @see #ACTION_TEXT_TONE_HEARD
     */
    public static final String EXTRA_TEXT_TONE_HEARD_PAYLOAD = "EXTRA_TEXT_TONE_HEARD_PAYLOAD";
}
