/*
 * Lets tone SDK tests run against StandIn's tone API inside Robolectric. The constructor clears
 * the SDK's static singletons, writes the API's data and media files under StandIn.DATA, points
 * the SDK at that API, grants the microphone, and installs this object as audio record source,
 * speaker listener and local receiver for the SDK's broadcasts. Tests queue modulated PCM with
 * hear() and drive everything through await(), which starts GarmevelAudioTaskService for each
 * intent the SDK sent and idles the main looper. close() removes the audio hooks, destroys the
 * service and resets the Joda-Time clock.
 */
package com.garmevel.sdk.internal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridania.master.StandIn;
import com.garmevel.hflat.HFlatApi;
import com.garmevel.sdk.GarmevelContentManager;
import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelSmartListeningManager;
import com.garmevel.sdk.service.GarmevelAudioTaskService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Plays the device for the tone SDK under Robolectric: a fresh SDK pointed at the stand-in's tone
 * API (stubs/server/garmevel.py), the microphone granted and fed from a queue of PCM, playback
 * captured, the audio service run for each intent the SDK starts, and the SDK's local broadcasts
 * kept.
 */
public final class ToneHost implements ShadowAudioRecord.AudioRecordSource {

    /**
     * Path prefix of the tone API; setBaseUrl and posted both build on it.
     */
    public static final String API = "/tone/api/v1/";
    /**
     * Every action the constructor's receiver listens for; heard() can only find actions listed
     * here.
     */
    private static final String[] ACTIONS = {GarmevelManager.ACTION_GARMEVEL_STATUS_CHANGED,
            GarmevelManager.ACTION_TEXT_TONE_HEARD, GarmevelManager.ACTION_DATA_TONE_HEARD,
            GarmevelManager.ACTION_ID_TONE_DID_APPEAR, GarmevelManager.ACTION_ID_TONE_HEARD_ITERATION,
            GarmevelManager.ACTION_ID_TONE_DID_DISAPPEAR, SdkController.actionApiKeyInvalid,
            GarmevelContentManager.ACTION_PORTAL_CONTENT_FETCHED, GarmevelContentManager.ACTION_PORTAL_CONTENT_FETCH_FAILURE,
            GarmevelContentManager.ACTION_PORTAL_CONTENT_ACTIVATED, GarmevelSmartListeningManager.ACTION_SMART_LISTENING_OFFLINE};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let a test iterate them while audio or broadcast callbacks add entries.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * Tone API data loaded from the /garmevel/data.json resource; tests can edit it and call
     * saveData() to write it back under StandIn.DATA.
     */
    final JSONObject data;
    /**
     * Samples queued by hear() and drained by readInShortArray; both lock on it, since the
     * recording side and the test touch it from different threads.
     */
    private final ArrayDeque<Short> microphone = new ArrayDeque<>();
    /**
     * Records each written buffer in played before the pause.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
        played.add(bytes);
        pause(1); // a device's write blocks while the track plays
    };
    /**
     * Created for the first started intent and reused, so every intent reaches the same service
     * instance; startId counts up across them.
     */
    private ServiceController<GarmevelAudioTaskService> service;
    private int startId;

    public ToneHost() throws Exception {
        // The SDK's singletons outlive a test in the sandbox: each test starts from none.
        SdkController.instance = null;
        ApiClient.instance = null;
        SessionManager.instance = null;
        InstallIdProvider.instance = null;
        ContentPreloader.instance = null;
        SmartListeningScheduler.instance = null;
        // Fields out of reach from here are reset by reflection; clearing LocalBroadcastManager's
        // instance makes the receiver below register with a fresh manager, and NetworkUtils'
        // initialized flag goes back to false.
        clear(GarmevelManager.class, "selfInstance", null);
        clear(HFlatApi.class, "instance", null);
        clear(LocalBroadcastManager.class, "mInstance", null);
        clear(NetworkUtils.class, "initialized", false);

        try (InputStream in = getClass().getResourceAsStream("/garmevel/data.json")) {
            // The \A delimiter makes next() return the whole stream as one string; each MEDIA
            // token is then replaced by the media base URL under StandIn.http().
            data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()
                    .replace("MEDIA", StandIn.http() + "/tone/media"));
        }
        saveData();
        // Writes a small file as poster.png, creating its directory, so the media path has a file
        // behind it.
        File media = new File(StandIn.DATA, "garmevel/media/poster.png");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), "poster bytes".getBytes(StandardCharsets.UTF_8));
        // Stored before any SDK instance is configured in this test.
        setBaseUrl(StandIn.http() + API);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every AudioRecord gets this object as source, so SDK recordings read from the microphone
        // queue.
        ShadowAudioRecord.setSourceProvider(record -> this);
        ShadowAudioTrack.addAudioDataListener(speaker);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        // Sets a static field, private or not, to value: null for the instance fields, false for
        // the flag.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public void close() {
        if (service != null) {
            // The service exists only if await started it.
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Puts Joda-Time back on the system clock.
        DateTimeUtils.setCurrentMillisSystem();
    }

    void saveData() throws Exception {
        File file = new File(StandIn.DATA, "garmevel/data.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Points the tone SDK at an API base URL (its preference apiBaseUrl). */
    public static void setBaseUrl(String url) {
        // commit() writes synchronously, so the value is in place when this returns.
        RuntimeEnvironment.getApplication().getSharedPreferences(SdkController.sharedPreferencesName, 0).edit().putString("apiBaseUrl", url).commit();
    }

    GarmevelManager configure(String key) {
        return GarmevelManager.getConfiguredInstance(key, app);
    }

    public GarmevelManager.GARMEVEL_STATUS status() {
        return SdkController.getInstance().getStatus();
    }

    String installId() {
        return InstallIdProvider.getInstance(app).getInstallId();
    }

    /** Configures the SDK and starts listening, until the status is LISTENING. */
    GarmevelManager listen() throws Exception {
        // Waits through await, so the audio service runs the intents the SDK starts while
        // listening begins.
        GarmevelManager manager = configure("tone-key");
        manager.startListening();
        await(() -> status() == GarmevelManager.GARMEVEL_STATUS.LISTENING);
        return manager;
    }

    /** Runs the audio service for each intent the SDK started, then the main looper, until done. */
    public void await(Callable<Boolean> done) throws Exception {
        // Each round drains every started-service intent into the one service with a fresh
        // startId, idles the main looper, then checks done; 2000 rounds with a 10 ms sleep give
        // roughly twenty seconds before failing.
        for (int i = 0; i < 2000; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(GarmevelAudioTaskService.class).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The bodies posted to the stand-in's tone API at path that name this install. */
    List<String> posted(String path) throws Exception {
        JSONArray all = StandIn.posted(API + path);
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            // If path itself holds the install id, every body at it counts; otherwise only bodies
            // mentioning the id are kept.
            if (path.contains(installId()) || all.getString(i).contains(installId())) {
                mine.add(all.getString(i));
            }
        }
        return mine;
    }

    /** The uploaded events of this install at path (broadcasts/ or detections/) of the given type. */
    List<JSONObject> uploads(String path, String type) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String body : posted(path)) {
            // Each body is a JSON array of events; only those whose "type" equals the argument are
            // returned, in posting order.
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                if (type.equals(array.getJSONObject(i).getString("type"))) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return events;
    }

    /** One frame of PCM for a packet, as the codec modulates it. */
    short[] frame(int type, byte[] packet) {
        HFlatApi api = HFlatApi.getInstance(44100, app);
        // measureModulatedSamples gives a sample count and each 16-bit sample takes two bytes, so
        // out holds the whole modulated packet before pcm turns it into shorts.
        byte[] out = new byte[2 * api.measureModulatedSamples(packet, type)];
        api.modulatePacketBytes(out, packet, type, 0);
        return pcm(out);
    }

    short[] textFrame(String text) {
        // Text packets are sent with type 1 and data packets below with type 2; the packet itself
        // comes from the codec's assemble methods.
        return frame(1, HFlatApi.getInstance(44100, app).assembleTextPacket(text.toCharArray()));
    }

    short[] dataFrame(byte[] data) {
        return frame(2, HFlatApi.getInstance(44100, app).assembleDataPacket(data));
    }

    public short[] idFrame(long toneId, int iteration) {
        // The packet is exactly 13 bytes: a leading byte of 12, the eight-byte tone id and the
        // four-byte iteration, in ByteBuffer's default big-endian order, sent with type 0.
        return frame(0, ByteBuffer.allocate(13).put((byte) 12).putLong(toneId).putInt(iteration).array());
    }

    static short[] pcm(byte[] littleEndian) {
        // Two little-endian bytes per sample; an odd trailing byte is dropped by the integer
        // division.
        short[] samples = new short[littleEndian.length / 2];
        ByteBuffer.wrap(littleEndian).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** Queues PCM for the microphone. */
    public void hear(short[]... frames) {
        // Frames are queued in argument order, so hear(a, b) plays a and then b.
        synchronized (microphone) {
            for (short[] frame : frames) {
                for (short sample : frame) {
                    microphone.add(sample);
                }
            }
        }
    }

    /** The microphone: queued PCM, then silence, at about ten times real time. */
    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        synchronized (microphone) {
            // Fills every requested slot, using 0 once the queue is empty, so a read always
            // returns size samples.
            for (int i = 0; i < size; i++) {
                Short sample = microphone.poll();
                buffer[offset + i] = sample == null ? 0 : sample;
            }
        }
        // Sleeps size*100/44100 ms, at least 1: 4410 samples, 100 ms of audio at 44100 Hz, take 10
        // ms.
        pause(Math.max(1, size * 100L / 44100));
        return size;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
