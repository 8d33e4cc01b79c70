package com.garmevel.sdk;

import android.app.Application;

import com.garmevel.sdk.exceptions.InvalidConfigurationException;
import com.garmevel.sdk.internal.SmartListeningScheduler;

import java.util.Date;

/**
 * Thin facade over the SmartListeningScheduler instance for the application.
 */
public class GarmevelSmartListeningManager {

    private Application application;

    public GarmevelSmartListeningManager(GarmevelManager garmevelManager){
        this.application = garmevelManager.getApplication();
    }

    /**
     * set the tone timeout used by smart listening
     * @param timeoutMillis timeout value
     */
    public void setToneTimeout(long timeoutMillis) throws InvalidConfigurationException {
        // The value is passed on without any range check here.
        SmartListeningScheduler.getInstance(application).setTimeout(timeoutMillis);
    }

    /**
     * @return whether the SDK is unlocking smart-listening for use
     */
    public boolean isEnabledOnSdk(){
        return SmartListeningScheduler.getInstance(application).isManuallyEnabled();
    }

    /**
     * set whether you would like to unlock smart-listening for use
     * @param enabled whether to enable smart-listening
     */
    public void setEnabledOnSdk(boolean enabled) throws InvalidConfigurationException{
        SmartListeningScheduler.getInstance(application).setManuallyEnabled(enabled);
    }

    /**
     * @return whether a smart-listening rule is currently active
     */
    public boolean isSmartListeningRuleActive(){
        return SmartListeningScheduler.getInstance(application).isWithinRule();
    }

    /**
     * @return the future time at which the next rule will be active
     */
    public Date nextRuleStart(){
        // Returns whatever the scheduler reports for the next rule time.
        return SmartListeningScheduler.getInstance(application).getNextRuleTime();
    }

    public PORTAL_STATUS getPortalStatus(){
        return SmartListeningScheduler.getInstance(application).getPortalStatus();
    }

    /**
     * Portal state as reported by the scheduler.
     */
    public enum PORTAL_STATUS {
        /**
         * smart listening is enabled
         */
        ENABLED,
        /**
         * smart listening is disabled
         */
        DISABLED,
        /**
         * smart listening is offline
         */
        OFFLINE
    }

    /*
    Notification Intent Names
     */

    /**
     * Indication that smart listening has been placed in offline mode.
     * @see #setEnabledOnSdk(boolean)
     * @see #setToneTimeout(long)
     */
    public static final String ACTION_SMART_LISTENING_OFFLINE = "ACTION_SMART_LISTENING_OFFLINE";

}
