package com.belrelia.sdk.core.events;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belrelia.sdk.core.Settings;
import com.belrelia.sdk.core.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback for Activities that are currently running.
 */
 public class ApplicationCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

     // region Constants

     private static final String TAG                 = "ApplicationCallback";
     /**
      * The eager singleton is built once at class load; the constructor guard rejects any second
      * construction, including one made by reflection.
      */
     private static final ApplicationCallback 		 instance = new ApplicationCallback();

     public static final String trackingAction		 = "PeformDeviceTracking";
     /**
      * Static flag so that the "app launched" page view is sent at most once per process, and only
      * after the SDK reports installed.
      */
     private static  boolean					 		 isLaunced = false;


     // endregion

     // region Members

     private static boolean isInBackground                  = false;

     //endregion

     //region Constructors

     private ApplicationCallback()
     {
         // While the static initializer runs, instance is still null, so the first construction
         // passes and any later one throws.
         if(instance != null){
             throw new IllegalStateException("Already instantiated");
         }
     }

     //endregion

     // region Public API

     public static ApplicationCallback       getInstance()   { return instance; }

     // endregion

     @Override
     public void onActivityCreated(Activity activity, Bundle bundle)
     {

     }

     /**
      * Sends the tracking broadcast when the app returns from background,
      * otherwise tracks the first launch once the SDK is installed
      * @param activity the activity on which the lifecycles is implemented in SDK
      */
     @Override
     public void onActivityResumed(Activity activity)
     {
         // Coming back from background takes priority: it broadcasts the tracking action and
         // records "app active" instead of a launch.
         if ( isInBackground ) {


             // Cleared before broadcasting so that one return from background triggers one
             // broadcast, even when several activities resume.
             isInBackground = false;
             Intent deviceIntent = new Intent(trackingAction);
             LocalBroadcastManager.getInstance(Settings.getInstance().getContext()).sendBroadcast(deviceIntent);
             AnalyticsManager.getInstance().trackPageView("app active");

         }else if (!isLaunced ){

             // Called for its side effect of ensuring Settings is initialized before the static
             // installed-status check.
             Settings.getInstance();
             if (Settings.getSDKInstalledStatus())
             {
                 // Only set when installed, so a resume before installation completes will retry
                 // the launch event on a later resume.
                 isLaunced = true;
                 Map<String, String> pageMap = new HashMap<String, String>();
                 pageMap.put("events", "event132");
                 AnalyticsManager.getInstance().trackPageView("app launched", pageMap);
             }
         }

     }

     @Override
     public void onActivityPaused(Activity activity)
     {

     }

     @Override
     public void onActivityStopped(Activity activity)
     {

     }

     @Override
     public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
     {

     }

     @Override
     public void onActivityDestroyed(Activity activity)
     {

     }
     @Override
     public void onActivityStarted(Activity activity)
     {

     }

     /**
      * Receive call back when app goes to background completely
      * @param level the application's memory usage level
      */
     @Override
     public void onTrimMemory(int level) {

         // TRIM_MEMORY_UI_HIDDEN arrives when every UI of the app is hidden, and that is used here
         // as the background signal.
         if(level==ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
             ApplicationCallback.isInBackground = true;
         }

     }

     @Override
     public void onConfigurationChanged(Configuration configuration)
     {

     }

     @Override
     public void onLowMemory()
     {

     }

  
}
