/*
 * Shows a one-button error dialog over an otherwise empty activity, the screen the crash handler
 * opens after repeated fast crashes; pressing OK ends the whole process.
 */
package com.bridania.master;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class AppCrashActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("Application Error")
                .setMessage("Sorry, the application encountered an error.\nPlease try restarting the application.\nIf problems persist we recommend reinstalling the app.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exits the process with status 0 instead of just finishing the activity,
                        // so no state from the failed run survives into the next launch.
                        System.exit(0);
                    }
                }).create().show();
    }
}
