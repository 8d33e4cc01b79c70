/*
 * Runs a core data update from an input stream on a background thread. Only one runs at a time per
 * process, and none runs within three minutes of the last successful one. The listener hears
 * onUpdateBegan before the background work and onUpdateFinished after it, even when that work
 * skips or fails. The time of the last success is kept in private shared preferences as a
 * System.nanoTime value.
 */
package com.bridania.master.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.ModelCore;

import java.io.InputStream;

public class BackgroundServicesTask extends AsyncTask<Object, Void, Void> {

    @SuppressWarnings("unused")
    private static final String TAG = "BackgroundServicesTask";

    /**
     * Shared by all instances, so a task started while another is updating returns at once. Every
     * exit path after the flag is set clears it again.
     */
    private static volatile boolean updateInProgress = false;

    /**
     * Compared against nanoTime deltas: 180000 ms (3 minutes) in nanoseconds.
     */
    private static final long REBOOT_UPDATE_MIN_TIME_NS = 180000L * 1000000L;

    private final Context context;
    private final InputStream inputStream;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private BackgroundServicesListener listener;

    public BackgroundServicesTask(Context context, InputStream inputStream, BackgroundServicesListener listener) {
        this.context = context;
        this.inputStream = inputStream;
        this.listener = listener;

        preferences = this.context.getSharedPreferences("BACKGROUND_PREFS", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    /**
     * Stores the current nanoTime under LAST_UPDATE and commits synchronously, so the next task's
     * check sees it.
     */
    public void markLastUpdateTime() {
        preferencesEditor.putLong("LAST_UPDATE", System.nanoTime());
        preferencesEditor.commit();
    }

    @Override
    protected void onPreExecute() {
        listener.onUpdateBegan();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {

        //ensure only 1 of these tasks is running
        if (updateInProgress) {
            return null;
        }

        updateInProgress = true;

        // Skip the update if another one happened recently
        long lastUpdateTime = preferences.getLong("LAST_UPDATE", 0);

        // A stored time from before a reboot can exceed the current nanoTime; the negative
        // difference then counts as no recent update.
        long sinceLastUpdate = System.nanoTime() - lastUpdateTime;
        // Example: a stored time 100 s before now is under 180 s, so this run is skipped and the
        // flag is cleared.
        if (sinceLastUpdate >= 0 && sinceLastUpdate < REBOOT_UPDATE_MIN_TIME_NS) {
            updateInProgress = false;
            return null;
        }

        //do the update stuff
        try {
            final ModelCore core = ModelCore.getCore();
            core.updateCoreData(this.inputStream, DatabaseFactory.getAppDatabase(), false);

            // Reached only when the update did not throw. A failed update leaves the old time in
            // place, so the next task tries again.
            markLastUpdateTime();
        } catch (Exception e) {
            return null;
        } finally {
            updateInProgress = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onUpdateFinished();
        super.onPostExecute(result);
    }

    public interface BackgroundServicesListener {

        void onUpdateBegan();

        void onUpdateFinished();
    }
}
