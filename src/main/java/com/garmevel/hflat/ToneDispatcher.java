package com.garmevel.hflat;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.garmevel.sdk.GarmevelDataTone;
import com.garmevel.sdk.GarmevelIDTone;
import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelTextTone;
import com.garmevel.sdk.exceptions.InvalidTonePayloadException;

import org.joda.time.DateTime;

/**
 * Turns raw tone callbacks into local broadcasts and tracks at most one active ID tone at a time.
 */
public class ToneDispatcher {

    GarmevelIDTone idTone;
    HandlerThread timeoutThread;
    Handler timeoutHandler;
    Application application;
    /**
     * After 7000 ms with no new iteration, the active ID tone is declared gone.
     */
    long toneTimeoutMillis = 7000; //default tone timeout after 7s of inactivity

    // datetime of when the previous id tone was first heard
    DateTime idToneStart;

    protected ToneDispatcher(Application application){
        this.application = application;

        //set up thread and message handler for timeouts
        timeoutThread = new HandlerThread("activeIDToneTimeoutHandlerThread");
        // Timeouts run on their own looper thread, so clearIdTone can run on a thread other than
        // the one delivering tones.
        timeoutThread.start();
        timeoutHandler = new Handler(timeoutThread.getLooper());
        // The receiver is registered for the whole lifetime of the dispatcher and is never
        // unregistered here.
        LocalBroadcastManager.getInstance(application).registerReceiver(statusReceiver, new IntentFilter(GarmevelManager.ACTION_GARMEVEL_STATUS_CHANGED));
    }

    private void resetToneTimeout(){
        // Each heard iteration cancels the pending timeout, so only the latest one counts, giving
        // a sliding window.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearIdTone();
            }
        }, toneTimeoutMillis);
    }

    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The old values are captured before the fields are nulled so the disappear intent still
     * carries the tone and its start time. Synchronized with onIdToneHeard, as the timeout thread,
     * the thread delivering tones and the status receiver all reach the active tone; a tone that
     * another of them already cleared is left alone.
     */
    private synchronized void clearIdTone(){
        if (idTone == null) {
            return;
        }
        GarmevelIDTone disappearedTone = idTone;
        DateTime toneStart = idToneStart;
        idTone = null;
        idToneStart = null;
        Intent disappearedToneIntent = new Intent(GarmevelManager.ACTION_ID_TONE_DID_DISAPPEAR);
        disappearedToneIntent.putExtra(GarmevelManager.EXTRA_ID_TONE_HEARD, disappearedTone);
        // Duration is now minus the start, in milliseconds, so a tone first heard 9000 ms ago
        // reports 9000.
        disappearedToneIntent.putExtra(GarmevelManager.EXTRA_ID_TONE_DISAPPEARED_DURATION, DateTime.now().minus(toneStart.getMillis()).getMillis());
        broadcastIntent(disappearedToneIntent);
    }

    protected synchronized void onIdToneHeard(long receivedToneId, int iteration)    {
        Intent newToneIntent;

        // The first iteration of a tone broadcasts an appear intent and records the start time.
        if(idTone == null){
            idTone = new GarmevelIDTone(receivedToneId, iteration, iteration);
            idToneStart = new DateTime();
            newToneIntent = new Intent(GarmevelManager.ACTION_ID_TONE_DID_APPEAR);
            newToneIntent.putExtra(GarmevelManager.EXTRA_ID_TONE_HEARD, idTone);
            broadcastIntent(newToneIntent);
        }
        else if(idTone.getToneId() == receivedToneId){
            //update tone iteration
            idTone.setLastIteration(iteration);
        }
        else{
            //a new tone has arrived, disappear old and add new
            Intent disappearedToneIntent = new Intent(GarmevelManager.ACTION_ID_TONE_DID_DISAPPEAR);
            disappearedToneIntent.putExtra(GarmevelManager.EXTRA_ID_TONE_HEARD, idTone);
            disappearedToneIntent.putExtra(GarmevelManager.EXTRA_ID_TONE_DISAPPEARED_DURATION, DateTime.now().minus(idToneStart.getMillis()).getMillis());
            broadcastIntent(disappearedToneIntent);
            //modify the current tone
            idTone = new GarmevelIDTone(receivedToneId, iteration, iteration);
            idToneStart = new DateTime();
            //intent for the new tone
            newToneIntent = new Intent(GarmevelManager.ACTION_ID_TONE_DID_APPEAR);
            newToneIntent.putExtra(GarmevelManager.EXTRA_ID_TONE_HEARD, idTone);
            broadcastIntent(newToneIntent);
        }

        // The timeout is rearmed on every iteration, whatever the branch.
        resetToneTimeout();

        //broadcast the new iteration
        Intent newIterationIntent = new Intent(GarmevelManager.ACTION_ID_TONE_HEARD_ITERATION);
        // An iteration intent goes out for every call, including the one that first brought the
        // tone in.
        newIterationIntent.putExtra(GarmevelManager.EXTRA_ID_TONE_HEARD, idTone);
        broadcastIntent(newIterationIntent);
    }

    protected void onDataToneHeard(byte[] data) {
        if(data == null)
            return;

        // The raw payload is always attached, so listeners still get bytes when the parsed tone is
        // rejected for a length outside 1 to 255.
        Intent dataToneIntent = new Intent(GarmevelManager.ACTION_DATA_TONE_HEARD);
        try {
            dataToneIntent.putExtra(GarmevelManager.EXTRA_DATA_TONE_HEARD, new GarmevelDataTone(data));
        }catch (InvalidTonePayloadException e) {
            //data too big or none
        }
        dataToneIntent.putExtra(GarmevelManager.EXTRA_DATA_TONE_HEARD_PAYLOAD,data);
        broadcastIntent(dataToneIntent);

    }

    protected void onTextToneHeard(byte[] data) {
        // The bytes are decoded with the platform default charset, and null data would throw here.
        String textToneString = new String(data);
        Intent textToneIntent = new Intent(GarmevelManager.ACTION_TEXT_TONE_HEARD);
        try {
            textToneIntent.putExtra(GarmevelManager.EXTRA_TEXT_TONE_HEARD,new GarmevelTextTone(textToneString));
        } catch (InvalidTonePayloadException e) {
            //invalid payload
        }
        // The raw string is sent even when GarmevelTextTone rejects it.
        textToneIntent.putExtra(GarmevelManager.EXTRA_TEXT_TONE_HEARD_PAYLOAD,textToneString);
        broadcastIntent(textToneIntent);
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //if sdk stops listening, clear any active tones
            Object previousStatus = intent.getSerializableExtra(GarmevelManager.EXTRA_GARMEVEL_PREVIOUS_STATUS);
            // Acts only when the SDK leaves LISTENING, and clears right away rather than waiting
            // out the timeout.
            if(previousStatus == GarmevelManager.GARMEVEL_STATUS.LISTENING && idTone != null) {
                //timeout active tone
                timeoutHandler.removeCallbacksAndMessages(null);
                clearIdTone();
            }
        }
    };
}
