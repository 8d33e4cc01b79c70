package com.garmevel.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.garmevel.hflat.HFlatApi;
import com.garmevel.sdk.GarmevelDataTone;
import com.garmevel.sdk.GarmevelTextTone;

/**
 * The SDK's audio engine, driven by the intents SdkController sends. It records the microphone
 * into HFlatApi, plays text and data tones, and reports its state with the local broadcast
 * ACTION_SERVICE_STATUS_CHANGED whenever listening or broadcasting starts or ends.
 */
public class GarmevelAudioTaskService extends Service {

    /**
     * Used for both the recorder and the track.
     */
    private static final int SAMPLE_RATE = 44100;
    /** Packet types of the hflat codec. */
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_DATA = 2;

    private Recording recording;
    private Playback playback;
    private boolean persistentListening = false;
    private boolean reportedListening = false;
    private boolean reportedBroadcasting = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            // A null intent or action does nothing; START_NOT_STICKY means the system does not
            // recreate the service after killing it.
            return START_NOT_STICKY;
        }
        // A missing secret extra reads as 0 and still reaches HFlatApi.getInstance.
        int secret = intent.getIntExtra("EXTRA_SDK_SECRET_ID", 0);
        switch (intent.getAction()) {
            case "garmevel_START_LISTENING":
                startListening(secret);
                break;
            case "garmevel_STOP_LISTENING":
                stopListening();
                break;
            case "garmevel_START_BROADCASTING":
                // A missing iteration count plays the tone once. A tone of neither type leaves any
                // current broadcast playing.
                startBroadcasting(secret, intent.<Parcelable>getParcelableExtra("garmevel_BROADCASTED_TONE"),
                        intent.getLongExtra("garmevel_BROADCASTED_TONE_ITER", 1));
                break;
            case "garmevel_STOP_BROADCASTING":
                stopBroadcasting();
                break;
            case "garmevel_SET_PERSISTENT_LISTENING_STATE":
                // Read by onTaskRemoved; a missing extra turns persistent listening off.
                persistentListening = intent.getBooleanExtra("extra_PERSISTENT_LISTENING_STATE", false);
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Without persistent listening, listening ends with the app's task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!persistentListening) {
            stopListening();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The worker threads release the recorder and track themselves once they see running go
        // false.
        stopListening();
        stopBroadcasting();
        super.onDestroy();
    }

    private synchronized void startListening(int secret) {
        // A second start keeps the running recording and ignores its secret.
        if (recording != null) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recorder.startRecording();
        recording = new Recording(recorder, HFlatApi.getInstance(secret, getApplication()), bufferSize);
        // sendStatus runs only after recording is set, so the broadcast reports listening.
        recording.start();
        sendStatus();
    }

    private synchronized void stopListening() {
        if (recording != null) {
            // The thread may still finish a read after this returns; the recorder is released in
            // its finally block, not here.
            recording.running = false;
            recording = null;
            sendStatus();
        }
    }

    /**
     * A new broadcast replaces a running one. iterations is -1 to play until stopped.
     */
    private synchronized void startBroadcasting(int secret, Parcelable tone, long iterations) {
        HFlatApi api = HFlatApi.getInstance(secret, getApplication());
        byte[] packet;
        int type;
        if (tone instanceof GarmevelTextTone) {
            packet = api.assembleTextPacket(((GarmevelTextTone) tone).getText().toCharArray());
            type = TYPE_TEXT;
        } else if (tone instanceof GarmevelDataTone) {
            packet = api.assembleDataPacket(((GarmevelDataTone) tone).getData());
            type = TYPE_DATA;
        } else {
            return;
        }
        // The old thread is only told to stop. Its late playbackFinished call cannot clear the new
        // playback, because playbackFinished compares instances.
        if (playback != null) {
            playback.running = false;
        }
        // Two bytes per 16-bit sample: a packet of 44100 samples, one second at SAMPLE_RATE, needs
        // 88200 bytes.
        byte[] pcm = new byte[2 * api.measureModulatedSamples(packet, type)];
        // The track buffer holds at least one whole modulated packet.
        int bufferSize = Math.max(pcm.length, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        playback = new Playback(api, track, packet, type, pcm, iterations);
        playback.start();
        // Replacing a broadcast keeps broadcasting true, so sendStatus sends nothing then.
        sendStatus();
    }

    private synchronized void stopBroadcasting() {
        if (playback != null) {
            playback.running = false;
            playback = null;
            sendStatus();
        }
    }

    /**
     * Called from the playback thread as it ends. A thread already replaced or stopped finds a
     * different playback and changes nothing.
     */
    private synchronized void playbackFinished(Playback finished) {
        if (playback == finished) {
            playback = null;
            sendStatus();
        }
    }

    /**
     * Sends the state only when it differs from the last one sent.
     */
    private void sendStatus() {
        boolean listening = recording != null;
        boolean broadcasting = playback != null;
        if (listening == reportedListening && broadcasting == reportedBroadcasting) {
            return;
        }
        reportedListening = listening;
        reportedBroadcasting = broadcasting;
        Intent intent = new Intent("ACTION_SERVICE_STATUS_CHANGED");
        intent.putExtra("EXTRA_SERVICE_STATUS_LISTENING", listening);
        intent.putExtra("EXTRA_SERVICE_STATUS_BROADCASTING", broadcasting);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }

    /**
     * Reads the microphone into the decoder until stopped, then releases the recorder.
     */
    private static class Recording extends Thread {
        /**
         * Written by the service, read by the thread on each loop; volatile makes the stop visible
         * to it.
         */
        volatile boolean running = true;
        private final AudioRecord recorder;
        private final HFlatApi api;
        private final short[] buffer;

        Recording(AudioRecord recorder, HFlatApi api, int size) {
            super("garmevelRecording");
            this.recorder = recorder;
            this.api = api;
            this.buffer = new short[size];
        }

        @Override
        public void run() {
            try {
                while (running) {
                    int count = recorder.read(buffer, 0, buffer.length);
                    // A read that returns 0 or an error code passes nothing to the decoder.
                    if (count > 0) {
                        api.processPcmData(buffer, count);
                    }
                }
            } finally {
                recorder.stop();
                recorder.release();
            }
        }
    }

    /**
     * Writes one modulated packet to the track per iteration, then releases the track.
     */
    private class Playback extends Thread {
        volatile boolean running = true;
        private final HFlatApi api;
        private final AudioTrack track;
        private final byte[] packet;
        private final int type;
        private final byte[] pcm;
        private final long iterations;

        Playback(HFlatApi api, AudioTrack track, byte[] packet, int type, byte[] pcm, long iterations) {
            super("garmevelPlayback");
            this.api = api;
            this.track = track;
            this.packet = packet;
            this.type = type;
            this.pcm = pcm;
            this.iterations = iterations;
        }

        @Override
        public void run() {
            try {
                // Each packet starts from the position the previous one returned, so repeats
                // continue from where the last ended.
                double position = 0;
                // -1 repeats until running goes false; 0 or any other negative count plays
                // nothing.
                for (long played = 0; running && (iterations == -1 || played < iterations); played++) {
                    position = api.modulatePacketBytes(pcm, packet, type, position);
                    // In MODE_STREAM this write blocks until the bytes are queued, which paces the
                    // loop to playback speed.
                    track.write(pcm, 0, pcm.length);
                }
            } finally {
                track.stop();
                track.release();
                // Comes last, after the track is released, so a finished broadcast is reported
                // only once the track is freed.
                playbackFinished(this);
            }
        }
    }
}
