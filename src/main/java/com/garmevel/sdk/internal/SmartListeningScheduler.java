package com.garmevel.sdk.internal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelSmartListeningManager;
import com.garmevel.sdk.exceptions.InvalidConfigurationException;
import com.garmevel.sdk.internal.models.ApplicationResponse;
import com.garmevel.sdk.internal.models.RulesResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Response;

/**
 * Turns listening on inside the portal's smart-listening rule windows and off outside them, and
 * decides again at every window edge. Works only while manually enabled and while the portal has
 * smart listening enabled for the app.
 */
public class SmartListeningScheduler {

    /**
     * Sent app-wide after a retried session succeeds; the rules are fetched again.
     */
    public static String ruleUpdateAction = "com.garmevel.sdk.ACTION_SMART_LISTENING_RULE_UPDATE";

    /**
     * The first application passed wins; later calls ignore their argument.
     */
    protected static SmartListeningScheduler instance;

    private Application application;
    private boolean manuallyEnabled = false;
    private long timeoutMillis;
    private GarmevelSmartListeningManager.PORTAL_STATUS portalStatus = GarmevelSmartListeningManager.PORTAL_STATUS.DISABLED;
    /** Rule windows as start and end instants. */
    private List<DateTime[]> windows = new ArrayList<>();
    /**
     * On the main looper, so every decision runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable decide = new Runnable() {
        @Override
        public void run() {
            schedule();
        }
    };

    private SmartListeningScheduler(Application application) {
        this.application = application;
        // Registered once, as the constructor runs only for the single instance.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (manuallyEnabled) {
                    fetch();
                }
            }
        }, new IntentFilter(ruleUpdateAction));
    }

    public static SmartListeningScheduler getInstance(Application application) {
        if (instance == null) {
            instance = new SmartListeningScheduler(application);
        }
        return instance;
    }

    private static void checkConfigured() throws InvalidConfigurationException {
        // Settings may only change once the SDK is configured.
        if (SdkController.getInstance().getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED) {
            throw new InvalidConfigurationException();
        }
    }

    public void setTimeout(long timeoutMillis) throws InvalidConfigurationException {
        checkConfigured();
        this.timeoutMillis = timeoutMillis;
    }

    public boolean isManuallyEnabled() {
        return manuallyEnabled;
    }

    /**
     * true fetches the app settings and the rules, then schedules; false cancels the schedule and
     * leaves listening as it is.
     */
    public void setManuallyEnabled(boolean enabled) throws InvalidConfigurationException {
        checkConfigured();
        manuallyEnabled = enabled;
        if (enabled) {
            fetch();
        } else {
            // Leaves listening as it is; only future decisions are cancelled.
            handler.removeCallbacks(decide);
        }
    }

    private void fetch() {
        ApiClient.getInstance().fetchApplication(new ApiCallback<ApplicationResponse>() {
            @Override
            public void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<ApplicationResponse> response) {
                // body() is read only for a successful response.
                ApplicationResponse.Data.Apps[] apps = successful ? response.body().data.apps : null;
                if (!successful) {
                    offline();
                } else if (apps == null || apps.length == 0 || !apps[0].smartListeningEnabled) {
                    portalStatus = GarmevelSmartListeningManager.PORTAL_STATUS.DISABLED;
                    // No further decisions; listening is left as it is.
                    handler.removeCallbacks(decide);
                } else {
                    ApiClient.getInstance().fetchRules(new ApiCallback<RulesResponse>() {
                        @Override
                        public void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<RulesResponse> response) {
                            if (!successful) {
                                offline();
                                return;
                            }
                            List<DateTime[]> read = new ArrayList<>();
                            if (response.body().data.rules != null) {
                                for (RulesResponse.Data.Rules rule : response.body().data.rules) {
                                    // A null time zone id gives Joda's default zone.
                                    DateTimeZone zone = DateTimeZone.forID(rule.timeZone);
                                    read.add(new DateTime[]{new DateTime(rule.start, zone), new DateTime(rule.end, zone)});
                                }
                            }
                            // Replaced as a whole, so a reader sees the old list or the new one,
                            // never a half-built one.
                            windows = read;
                            portalStatus = GarmevelSmartListeningManager.PORTAL_STATUS.ENABLED;
                            // Posted so that schedule runs on the main looper whatever thread the
                            // callback uses.
                            handler.post(decide);
                        }
                    });
                }
            }
        });
    }

    private void offline() {
        portalStatus = GarmevelSmartListeningManager.PORTAL_STATUS.OFFLINE;
        handler.removeCallbacks(decide);
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(GarmevelSmartListeningManager.ACTION_SMART_LISTENING_OFFLINE));
    }

    /**
     * Starts or stops listening for the present moment, then comes back at the next window edge.
     */
    private void schedule() {
        // Removing first keeps a single pending decision.
        handler.removeCallbacks(decide);
        if (!manuallyEnabled || portalStatus != GarmevelSmartListeningManager.PORTAL_STATUS.ENABLED) {
            return;
        }
        if (isWithinRule()) {
            // A failed start is only logged; the next edge tries again.
            if (SdkController.getInstance().getStatus() != GarmevelManager.GARMEVEL_STATUS.LISTENING) {
                try {
                    SdkController.getInstance().startListening();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Outside every window listening is stopped, whatever started it.
            SdkController.getInstance().stopListening();
        }
        DateTime now = DateTime.now();
        DateTime next = null;
        for (DateTime[] window : windows) {
            for (DateTime edge : window) {
                // Starts and ends both count as edges, and an edge equal to now is passed over:
                // with windows 9:00–10:00 and 11:00–12:00 at 9:30, the next decision is at 10:00,
                // 30 minutes on.
                if (edge.isAfter(now) && (next == null || edge.isBefore(next))) {
                    next = edge;
                }
            }
        }
        // With no future edge, nothing is decided again until the rules are fetched anew.
        if (next != null) {
            handler.postDelayed(decide, next.getMillis() - now.getMillis());
        }
    }

    public boolean isWithinRule() {
        DateTime now = DateTime.now();
        for (DateTime[] window : windows) {
            // The start is inclusive and the end exclusive; any one of overlapping windows counts.
            if (!window[0].isAfter(now) && window[1].isAfter(now)) {
                return true;
            }
        }
        return false;
    }

    public Date getNextRuleTime() {
        DateTime now = DateTime.now();
        DateTime next = null;
        for (DateTime[] window : windows) {
            // Only starts still ahead; while inside a window its own start is not returned. Null
            // when no start lies ahead.
            if (window[0].isAfter(now) && (next == null || window[0].isBefore(next))) {
                next = window[0];
            }
        }
        return next == null ? null : next.toDate();
    }

    public GarmevelSmartListeningManager.PORTAL_STATUS getPortalStatus() {
        return portalStatus;
    }
}
