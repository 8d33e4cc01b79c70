/*
 * Turns tone detection broadcasts into log events stored through PersistentEventLog and uploads
 * them in batches. The constructor registers one local receiver for three actions, each mapped to
 * its own event type stamped with the install id and whether the session is in the background.
 * onEventsChanged sends a snapshot of the pending events and removes exactly that snapshot once
 * the upload succeeds or fails for a reason other than I/O.
 */
package com.garmevel.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.garmevel.sdk.GarmevelDataTone;
import com.garmevel.sdk.GarmevelIDTone;
import com.garmevel.sdk.GarmevelTextTone;
import com.garmevel.sdk.internal.models.IntLogEvent;
import com.garmevel.sdk.internal.models.IntLogEventDataToneHeard;
import com.garmevel.sdk.internal.models.IntLogEventIDToneHeard;
import com.garmevel.sdk.internal.models.IntLogEventTextToneHeard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import retrofit2.Response;

public class DetectionLogger extends PersistentEventLog {
    /**
     * Storage key handed to the base class for this log, built from the SDK preferences name.
     */
    private static String storageKey = SdkController.sharedPreferencesName + ".detectionsLog";

    @NotNull private BroadcastReceiver receiver;

    DetectionLogger(Context context, String installId, final SessionInfo sessionInfo) {
        super(context, installId, storageKey, sessionInfo);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // ID tone did disappear: { toneId, iteration, duration }
                if (intent.getAction().equals("ACTION_ID_TONE_DID_DISAPPEAR")) {
                    GarmevelIDTone toneHeard = intent.getParcelableExtra("EXTRA_ID_TONE_HEARD");
                    // -1 marks a missing extra; with the check below, only a positive duration and
                    // a present tone produce an event.
                    long disappearedDuration = intent.getLongExtra("EXTRA_ID_TONE_DISAPPEARED_DURATION", -1);

                    if (disappearedDuration > 0 && toneHeard != null) {
                        // The start time is derived by subtracting the duration from now: e.g. a
                        // 5,000 ms duration dates the event 5 s before the disappear broadcast was
                        // handled.
                        IntLogEventIDToneHeard idToneHeardEvent = new IntLogEventIDToneHeard(
                                toneHeard.getToneId(),
                                toneHeard.getStartingIteration(),
                                toneHeard.getLastIteration(),
                                disappearedDuration,
                                DateTime.now().minus(disappearedDuration),
                                DetectionLogger.this.installId,
                                sessionInfo.isInBackground());
                        addEvent(idToneHeardEvent);
                    }
                }

                // Text tone heard
                else if (intent.getAction().equals("ACTION_TEXT_TONE_HEARD")) {
                    GarmevelTextTone toneHeard = intent.getParcelableExtra("EXTRA_TEXT_TONE_HEARD");
                    // Text and data events are stamped with the time the broadcast is handled and
                    // carry no duration.
                    IntLogEventTextToneHeard textToneHeardEvent = new IntLogEventTextToneHeard(
                            toneHeard.getText(),
                            DateTime.now(), // timestamp
                            DetectionLogger.this.installId,
                            sessionInfo.isInBackground());
                    addEvent(textToneHeardEvent);
                }

                // Data tone heard
                else if (intent.getAction().equals("ACTION_DATA_TONE_HEARD")) {
                    GarmevelDataTone toneHeard = intent.getParcelableExtra("EXTRA_DATA_TONE_HEARD");
                    IntLogEventDataToneHeard dataToneHeardEvent = new IntLogEventDataToneHeard(
                            toneHeard.getData(),
                            DateTime.now(), // timestamp
                            DetectionLogger.this.installId,
                            sessionInfo.isInBackground());
                    addEvent(dataToneHeardEvent);
                }
            }
        };

        // Register for tone broadcasts
        IntentFilter intentFilters = new IntentFilter("ACTION_ID_TONE_DID_DISAPPEAR");
        intentFilters.addAction("ACTION_DATA_TONE_HEARD");
        intentFilters.addAction("ACTION_TEXT_TONE_HEARD");

        LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver, intentFilters);
    }

    @Override
    public void onEventsChanged() {
        // Copies the list first so the upload and removeEvents work on exactly the events sent;
        // events added while the request is in flight stay pending.
        final List<IntLogEvent> events = new ArrayList<>(this.events);
        if (events.size() > 0) {
            ApiClient.getInstance().sendDetections(events, new ApiCallback<Void>() {
                @Override
                public void onResult(boolean result, Throwable error, Response<Void> response) {
                    if (result) {
                        removeEvents(events);
                    } else {
                        // An IOException, such as having no network, leaves the batch pending so a
                        // later onEventsChanged sends it again; any other failure discards it just
                        // as a success does.
                        if (!IOException.class.isInstance(error)) {
                            removeEvents(events);
                        }
                    }
                }
            });
        }
    }
}
