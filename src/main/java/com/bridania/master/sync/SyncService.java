package com.bridania.master.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The sync service the splash screen starts for a signed-in sync user. Nothing in the app signs
 * a user in to sync, and no sync endpoint is named, so it stops as soon as it starts.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf();
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }
}
