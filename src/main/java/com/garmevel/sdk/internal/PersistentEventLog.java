package com.garmevel.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmevel.sdk.internal.models.IntLogEvent;
import com.garmevel.sdk.internal.models.IntLogEventIDToneHeard;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A log of IntLogEvents that persists itself to shared preferences.
 */
public abstract class PersistentEventLog {
    @NotNull
    protected ArrayList<IntLogEvent> events = new ArrayList<>();
    @NotNull
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventsChanged();
        }
    };
    @NotNull
    private String prefsKey;
    @NotNull
    protected Context context;
    protected SessionInfo session;
    @NotNull
    private Gson gson = new Gson();
    @NotNull
    protected String installId;

    /**
     * Initializes a PersistentEventLog: first, registers as a listener for connection state broadcasts,
     * then checks the shared preferences for previous event log data under the given key. If that
     * exists, it loads it; then the current events are processed.
     *
     * @param installId the install id that the logged events carry
     * @param prefsKey shared preferences key for saving and loading event log data.
     */
    protected PersistentEventLog(@NotNull Context context, String installId, String prefsKey, SessionInfo session) {
        super();
        this.installId = installId;
        this.session = session;
        // The receiver is registered here and never unregistered in this class, so it lives as
        // long as the manager holds it.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, new IntentFilter("ACTION_ACTIVE_CONNECTION_CONNECTED"));

        this.context = context;
        this.prefsKey = prefsKey;

        // Events are loaded before the first onEventsChanged call, so a subclass sees the
        // persisted backlog immediately.
        ArrayList<IntLogEvent> loadedEvents = loadEvents();
        if (loadedEvents != null) {
            events = loadedEvents;
        }

        // now process those events
        onEventsChanged();
    }

    @Nullable
    private ArrayList<IntLogEvent> loadEvents() {
        SharedPreferences preferences = context.getSharedPreferences(SdkController.sharedPreferencesName, Context.MODE_PRIVATE);
        // Null means nothing was ever saved under this key, which the caller tells apart from an
        // empty saved set.
        Set<String> jsonEventStrings = preferences.getStringSet(prefsKey, null);

        if (jsonEventStrings == null) {
            return null;
        } else {
            ArrayList<IntLogEvent> events = new ArrayList<>();

            // Each entry is first read as a flat string map just to find its "type" tag, then
            // parsed again as the matching class.
            Type entryType = new TypeToken<Map<String, String>>() {
            }.getType();

            for (String json : jsonEventStrings) {
                Map<String, String> entry = gson.fromJson(json, entryType);
                String type = entry.get("type");

                // Entries with no type or an unknown type are dropped silently; only ID-tone-heard
                // events are restored.
                if (type != null) {
                    switch (type) {
                        case IntLogEventIDToneHeard.LOG_TYPE: {
                            events.add(gson.fromJson(json, IntLogEventIDToneHeard.class));
                            break;
                        }
                    }
                }
            }

            return events;
        }
    }

    protected void saveEvents() {
        // Events are stored as a set of JSON strings, so two events serializing identically
        // collapse into one, and order is not kept.
        Set<String> jsonEventStrings = new HashSet<>();
        for (IntLogEvent event : events) {
            jsonEventStrings.add(gson.toJson(event));
        }

        SharedPreferences preferences = context.getSharedPreferences(SdkController.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(prefsKey, jsonEventStrings);
        // apply writes asynchronously, and the whole set under the key is replaced each time.
        editor.apply();
    }

    /**
     * Adds an event to the log and saves to persisted storage.
     */
    protected synchronized void addEvent(@NotNull IntLogEvent event) {
        events.add(event);
        saveEvents();
        // Saved before notifying, so events handed to a sender are already persisted if the
        // process dies.
        onEventsChanged();
    }

    /**
     * Removes given events from the log and saves to persisted storage.
     *
     * @param toRemove events to remove from the log.
     */
    protected synchronized void removeEvents(@NotNull List<IntLogEvent> toRemove) {
        // Does not call onEventsChanged, so removal never triggers another send.
        events.removeAll(toRemove);
        saveEvents();
    }

    public void onEventsChanged() {
    }
}
