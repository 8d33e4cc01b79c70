package com.garmevel.sdk.internal;

import android.content.Context;

import com.garmevel.sdk.GarmevelDataTone;
import com.garmevel.sdk.GarmevelTextTone;
import com.garmevel.sdk.internal.models.IntLogEvent;
import com.garmevel.sdk.internal.models.IntLogEventDataToneBroadcast;
import com.garmevel.sdk.internal.models.IntLogEventTextToneBroadcast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Response;

/**
 * A persistent log of tone broadcast events that sends them in batches through the API client.
 */
public class BroadcastEventLog extends PersistentEventLog {

    /**
     * Fixed key shared by every instance, so all broadcast logs read and write the same stored
     * events.
     */
    private static String storageKey = SdkController.sharedPreferencesName + ".broadcastLog";

    /**
     * Initializes a broadcast event log: first, registers as a listener for connection state broadcasts,
     * then checks the shared preferences for previous event log data under a predefined key. If that
     * exists, it loads it; then the current events are processed.
     */
    BroadcastEventLog(Context context, String installId, SessionInfo session) {
        super(context, installId, storageKey, session);
    }

    public void addDataToneEvent(GarmevelDataTone tone, int iterations, String installId) {
        DateTime ts = DateTime.now();
        IntLogEventDataToneBroadcast event = new IntLogEventDataToneBroadcast(tone.getData(), iterations,
                ts, installId, this.session.isInBackground());
        this.addEvent(event);
    }

    public void addTextToneEvent(GarmevelTextTone tone, int iterations, String installId) {
        DateTime ts = DateTime.now();
        IntLogEventTextToneBroadcast event = new IntLogEventTextToneBroadcast(tone.getText(), iterations,
                ts, installId, this.session.isInBackground());
        this.addEvent(event);
    }

    @Override
    public void onEventsChanged() {
        // A snapshot, so that only the events that were sent are removed after the callback.
        final List<IntLogEvent> events = new ArrayList<>(this.events);
        if (events.size() > 0) {
            // Every change resends the entire backlog, so a send can start while another is still
            // in flight.
            ApiClient.getInstance().sendBroadcasts(events, new ApiCallback<Void>() {
                @Override
                public void onResult(boolean success, Throwable t, Response<Void> response) {
                    if (success) {
                        removeEvents(events);
                    } else {
                        // if the error was an IOException, we don't have network,
                        // so we should save these events for later
                        if (!IOException.class.isInstance(t)) {
                            // any other failure drops the events
                            removeEvents(events);
                        }
                    }
                }
            });
        }
    }
}
