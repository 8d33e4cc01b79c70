/*
 * Robolectric tests that drive the tone SDK end to end through a ToneHost, which configures or
 * starts listening, feeds audio frames in, keeps the frames played out, and records HTTP posts,
 * uploads and broadcast intents. A new host is made before each test and closed after it. Most SDK
 * work finishes asynchronously, so each test acts on a manager and then polls with host.await
 * until the expected broadcast, upload or status appears, and only then asserts. Timer-driven
 * behaviour is reached by shifting Joda's clock offset, advancing the shadow system clock, or
 * idling the main looper.
 */
package com.garmevel.sdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.bridania.master.StandIn;
import com.garmevel.sdk.GarmevelContentManager;
import com.garmevel.sdk.GarmevelDataTone;
import com.garmevel.sdk.GarmevelIDTone;
import com.garmevel.sdk.GarmevelImageContent;
import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelManager.GARMEVEL_STATUS;
import com.garmevel.sdk.GarmevelNotificationContent;
import com.garmevel.sdk.GarmevelSmartListeningManager;
import com.garmevel.sdk.GarmevelTextTone;
import com.garmevel.sdk.PreloadedContent;
import com.garmevel.sdk.exceptions.InvalidIterationsException;
import com.garmevel.sdk.exceptions.InvalidToneException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ToneSdkTest {

    /**
     * Replaced before every test by setUp, so no test starts from another test's host.
     */
    private ToneHost host;

    @Before
    public void setUp() throws Exception {
        host = new ToneHost();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including one that failed, so the host is closed each
        // time.
        host.close();
    }

    /**
     * Returns the SHA-256 digest as lowercase hex, two characters per byte, so a 32-byte digest
     * becomes 64 characters; uploads are compared against this rather than against the raw text or
     * bytes.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // The %02x format pads and treats the byte as unsigned: 10 becomes "0a" rather than
            // "a", and -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static GARMEVEL_STATUS statusOf(Intent intent) {
        // The status travels as a serializable extra, so it is cast back to the enum; an intent
        // without that extra gives null.
        return (GARMEVEL_STATUS) intent.getSerializableExtra(GarmevelManager.EXTRA_GARMEVEL_STATUS);
    }

    @Test
    public void configureCreatesSessionAndRefusedKeyDeconfigures() throws Exception {
        GarmevelManager manager = host.configure("tone-key");
        assertEquals(GARMEVEL_STATUS.INACTIVE, manager.getCurrentStatus());
        // The session post is asynchronous, so the test waits for it before reading its body.
        host.await(() -> !host.posted("sessions/").isEmpty());
        // The session body is form-encoded and must start with this host's installId followed by
        // startDate.
        assertTrue(host.posted("sessions/").get(0).startsWith("installId=" + host.installId() + "&startDate="));
        assertTrue(host.heard(SdkController.actionApiKeyInvalid).isEmpty());
        manager.setUserAnalyticsIdentifier("fan-7", host.app);
        // The identifier is stored in the preferences file named by sharedPreferencesName, under
        // that same name plus ".userAnalyticsIdentifier".
        assertEquals("fan-7", host.app.getSharedPreferences(SdkController.sharedPreferencesName, 0)
                .getString(SdkController.sharedPreferencesName + ".userAnalyticsIdentifier", null));

        // Reconfigures the same host with a key the backend refuses; the manager from the first
        // configure must then report UNCONFIGURED once the invalid-key broadcast has arrived.
        host.configure("refused-key");
        host.await(() -> !host.heard(SdkController.actionApiKeyInvalid).isEmpty());
        assertEquals(GARMEVEL_STATUS.UNCONFIGURED, manager.getCurrentStatus());
    }

    @Test
    public void listeningHearsTonesAndUploadsDetections() throws Exception {
        // ANDROID_ID is set before listen so that device registration sees it; the expected
        // advertisingId is the name-based UUID made from those bytes.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        GarmevelManager manager = host.listen();
        String device = host.posted("devices/" + host.installId()).get(0);
        assertEquals(UUID.nameUUIDFromBytes("device-7".getBytes()).toString(), new JSONObject(device).getString("advertisingId"));

        // Four frames are fed in order: text, data, then tone 42 at iteration 0 and iteration 1.
        host.hear(host.textFrame("HELLO"), host.dataFrame(new byte[]{1, 2, 3}), host.idFrame(42, 0), host.idFrame(42, 1));
        // The second iteration broadcast comes from the last frame fed, so waiting for it covers
        // the frames before it.
        host.await(() -> host.heard(GarmevelManager.ACTION_ID_TONE_HEARD_ITERATION).size() == 2);
        GarmevelTextTone text = host.heard(GarmevelManager.ACTION_TEXT_TONE_HEARD).get(0).getParcelableExtra(GarmevelManager.EXTRA_TEXT_TONE_HEARD);
        assertEquals("HELLO", text.getText());
        GarmevelDataTone data = host.heard(GarmevelManager.ACTION_DATA_TONE_HEARD).get(0).getParcelableExtra(GarmevelManager.EXTRA_DATA_TONE_HEARD);
        assertArrayEquals(new byte[]{1, 2, 3}, data.getData());
        GarmevelIDTone appeared = host.heard(GarmevelManager.ACTION_ID_TONE_DID_APPEAR).get(0).getParcelableExtra(GarmevelManager.EXTRA_ID_TONE_HEARD);
        assertEquals(42, appeared.getToneId());
        GarmevelIDTone iterated = host.heard(GarmevelManager.ACTION_ID_TONE_HEARD_ITERATION).get(1).getParcelableExtra(GarmevelManager.EXTRA_ID_TONE_HEARD);
        assertEquals(5440, iterated.calculateToneDuration());

        // Moving the shadow clock seven seconds forward lets the delayed detection upload run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        host.await(() -> host.uploads("detections/", "id").size() > 0);
        JSONObject id = host.uploads("detections/", "id").get(0);
        assertEquals(42, id.getLong("id"));
        // Both iterations of tone 42 end up in one detection, with startIndex 0 and endIndex 1.
        assertEquals(0, id.getInt("startIndex"));
        assertEquals(1, id.getInt("endIndex"));
        // Text and data detections upload only the SHA-256 hex of their payload.
        assertEquals(sha256("HELLO".getBytes()), host.uploads("detections/", "text").get(0).getString("payload"));
        assertEquals(sha256(new byte[]{1, 2, 3}), host.uploads("detections/", "data").get(0).getString("payload"));

        manager.stopListening();
        // stopListening does not change the status at once, so the test waits for INACTIVE.
        host.await(() -> host.status() == GARMEVEL_STATUS.INACTIVE);
    }

    @Test
    public void broadcastPlaysFramesThatAreHeardBack() throws Exception {
        GarmevelManager manager = host.configure("tone-key");
        manager.startBroadcastingTone(new GarmevelTextTone("FEST"), 3);
        // Three iterations are requested, so the test waits for exactly three played frames and a
        // return to INACTIVE.
        host.await(() -> host.played.size() == 3 && host.status() == GARMEVEL_STATUS.INACTIVE);
        List<Intent> statuses = host.heard(GarmevelManager.ACTION_GARMEVEL_STATUS_CHANGED);
        // The last status change is the return to INACTIVE, so the one before it must be PLAYING.
        assertEquals(GARMEVEL_STATUS.PLAYING, statusOf(statuses.get(statuses.size() - 2)));
        for (byte[] frame : host.played) {
            // Every played frame, once converted by ToneHost.pcm, must equal the text frame built
            // directly for "FEST".
            assertArrayEquals(host.textFrame("FEST"), ToneHost.pcm(frame));
        }
        host.await(() -> host.uploads("broadcasts/", "text").size() > 0);
        JSONObject logged = host.uploads("broadcasts/", "text").get(0);
        assertEquals(sha256("FEST".getBytes()), logged.getString("payload"));
        // The broadcast log records the requested iteration count along with the hashed payload.
        assertEquals(3, logged.getInt("iterations"));

        host.listen();
        // Feeding back each played frame must produce one text-tone broadcast per frame, three in
        // total.
        for (byte[] frame : host.played) {
            host.hear(ToneHost.pcm(frame));
        }
        host.await(() -> host.heard(GarmevelManager.ACTION_TEXT_TONE_HEARD).size() == 3);
        assertEquals("FEST", host.heard(GarmevelManager.ACTION_TEXT_TONE_HEARD).get(2).getStringExtra(GarmevelManager.EXTRA_TEXT_TONE_HEARD_PAYLOAD));
    }

    @Test
    public void smartListeningFollowsRuleWindows() throws Exception {
        // A fixed zone lets the rule window and the expected next start be written as local times
        // in that zone.
        DateTimeZone zone = DateTimeZone.forID("America/New_York");
        DateTime start = DateTime.now(zone).plusHours(1);
        // The rule is written into the host's data and saved before configure, so the SDK reads it
        // when it fetches.
        host.data.getJSONObject("app").put("smartListeningEnabled", true);
        host.data.put("rules", new org.json.JSONArray().put(new JSONObject().put("id", "r1").put("name", "Evening")
                .put("start", start.toLocalDateTime().toString()).put("end", start.plusHours(1).toLocalDateTime().toString())
                .put("timeZone", zone.getID()).put("type", "daily")));
        host.saveData();
        GarmevelSmartListeningManager smart = new GarmevelSmartListeningManager(host.configure("tone-key"));
        smart.setEnabledOnSdk(true);
        host.await(() -> smart.getPortalStatus() == GarmevelSmartListeningManager.PORTAL_STATUS.ENABLED);
        assertFalse(smart.isSmartListeningRuleActive());
        // The rule begins one hour from now, so it is not yet active and its start is the next
        // one.
        assertEquals(start.toDate(), smart.nextRuleStart());

        // Joda's clock and the main looper are moved together: the offset makes the rule window
        // current, and idling runs the callbacks due in that span.
        DateTimeUtils.setCurrentMillisOffset(Duration.ofMinutes(61).toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        host.await(() -> host.status() == GARMEVEL_STATUS.LISTENING);
        assertTrue(smart.isSmartListeningRuleActive());

        // The offset is measured from real time, not added to the last offset, so 121 minutes is
        // one minute past the rule's end at 120.
        DateTimeUtils.setCurrentMillisOffset(Duration.ofMinutes(121).toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        host.await(() -> host.status() == GARMEVEL_STATUS.INACTIVE);
    }

    @Test
    public void preloadingStoresContentsAndEnablingOffWipesThem() throws Exception {
        // Registers file-system stats for the data directory before preloading begins.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        GarmevelContentManager contents = new GarmevelContentManager(host.configure("tone-key"));
        contents.setEnabled(true);
        host.await(() -> !contents.getPreloadedContentList().isEmpty());
        Set<PreloadedContent> preloaded = contents.getPreloadedContentList();
        assertEquals(1, preloaded.size());
        PreloadedContent poster = preloaded.iterator().next();
        assertEquals(43, poster.activatingTone.getToneId());
        File image = new File(((GarmevelImageContent) poster.contentToActivate).getImageUrl());
        // Preloaded media is written under the app's files directory in garmevel-cache, keeping
        // the file's name.
        assertEquals(new File(host.app.getFilesDir(), "garmevel-cache/poster.png"), image);
        assertEquals("poster bytes", new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));

        contents.setEnabled(false);
        // Turning preloading off must empty the list and also delete the cached file.
        host.await(() -> contents.getPreloadedContentList().isEmpty() && !image.exists());
    }

    /** Answers each request with part of a longer body, then resets the connection. */
    private static void cutOff(Socket socket) {
        // Discards the request headers up to the blank line, promises a 4096-byte body but sends
        // only 1024 bytes, then resets the socket.
        try {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = request.readLine()) != null && !line.isEmpty()) {
            }
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[1024]);
            out.flush();
            // The pause gives the client time to read the partial body before the connection is
            // reset.
            Thread.sleep(100);
            // A linger time of zero makes close abort the connection with a reset instead of
            // ending it normally.
            socket.setSoLinger(true, 0);
            socket.close();
        } catch (IOException | InterruptedException e) {
        }
    }

    @Test
    public void preloadingDropsMediaWhoseDownloadIsCutOff() throws Exception {
        // Port 0 picks a free port; the socket listens only on loopback, with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            try {
                // Accepting ends when server.close makes accept throw; the daemon threads do not
                // keep the JVM alive.
                while (true) {
                    Socket socket = server.accept();
                    Thread answer = new Thread(() -> cutOff(socket));
                    answer.setDaemon(true);
                    answer.start();
                }
            } catch (IOException e) {
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        // The second content entry is copied through its JSON text so the original stays
        // unchanged, then given id c-45 and a URL on this server.
        JSONObject cut = new JSONObject(host.data.getJSONArray("contents").getJSONObject(1).toString())
                .put("id", "c-45").put("preloadUrl", "http://127.0.0.1:" + server.getLocalPort() + "/cut.png");
        host.data.getJSONArray("contents").put(cut);
        host.saveData();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        GarmevelContentManager contents = new GarmevelContentManager(host.configure("tone-key"));
        contents.setEnabled(true);
        host.await(() -> !contents.getPreloadedContentList().isEmpty());
        server.close();
        // Only c-43 survives, and no partial cut.png is left on disk.
        assertEquals(1, contents.getPreloadedContentList().size());
        assertEquals("c-43", contents.getPreloadedContentList().iterator().next().contentToActivate.getId());
        assertFalse(new File(host.app.getFilesDir(), "garmevel-cache/cut.png").exists());
    }

    @Test
    public void fetchContentForIdAnswersContentOrFailure() throws Exception {
        GarmevelContentManager contents = new GarmevelContentManager(host.configure("tone-key"));
        // Tone 42 has content to fetch and tone 99 does not, so exactly one success and one
        // failure are expected.
        contents.fetchContentForId(42);
        contents.fetchContentForId(99);
        host.await(() -> host.heard(GarmevelContentManager.ACTION_PORTAL_CONTENT_FETCHED).size() == 1
                && host.heard(GarmevelContentManager.ACTION_PORTAL_CONTENT_FETCH_FAILURE).size() == 1);
        GarmevelNotificationContent content = host.heard(GarmevelContentManager.ACTION_PORTAL_CONTENT_FETCHED).get(0)
                .getParcelableExtra(GarmevelContentManager.EXTRA_PORTAL_CONTENT_OBJECT);
        assertEquals("Welcome", content.getTitle());
        // The failure broadcast carries the tone id that was asked for.
        assertEquals(99, host.heard(GarmevelContentManager.ACTION_PORTAL_CONTENT_FETCH_FAILURE).get(0)
                .getLongExtra(GarmevelContentManager.EXTRA_PORTAL_CONTENT_TONE_ID, 0));
    }

    @Test
    public void smartListeningGoesOfflineWhenTheFetchFails() throws Exception {
        GarmevelManager manager = host.configure("tone-key");
        // Waiting for the session post first means the later fetch of the data file happens after
        // the file has been deleted, so it fails.
        host.await(() -> !host.posted("sessions/").isEmpty());
        Files.delete(new File(StandIn.DATA, "garmevel/data.json").toPath());
        GarmevelSmartListeningManager smart = new GarmevelSmartListeningManager(manager);
        smart.setEnabledOnSdk(true);
        host.await(() -> !host.heard(GarmevelSmartListeningManager.ACTION_SMART_LISTENING_OFFLINE).isEmpty());
        assertEquals(GarmevelSmartListeningManager.PORTAL_STATUS.OFFLINE, smart.getPortalStatus());
    }

    @Test
    public void broadcastTakesTextOrDataTonesAndPlaysUntilStoppedOnMinusOne() throws Exception {
        GarmevelManager manager = host.configure("tone-key");
        // ID tones cannot be broadcast, and iteration counts of 0 or below are rejected, except
        // -1.
        assertThrows(InvalidToneException.class, () -> manager.startBroadcastingTone(new GarmevelIDTone(42, 0, 0), 1));
        assertThrows(InvalidIterationsException.class, () -> manager.startBroadcastingTone(new GarmevelDataTone(new byte[]{9}), 0));
        assertThrows(InvalidIterationsException.class, () -> manager.startBroadcastingTone(new GarmevelDataTone(new byte[]{9}), -2));

        // An iteration count of -1 keeps playing until stopBroadcastingTone is called.
        manager.startBroadcastingTone(new GarmevelDataTone(new byte[]{9}), -1);
        host.await(() -> host.played.size() > 10 && host.status() == GARMEVEL_STATUS.PLAYING);
        manager.stopBroadcastingTone();
        host.await(() -> host.status() == GARMEVEL_STATUS.INACTIVE);
        // The count is taken after a short settle and again 200 ms later; if it is unchanged,
        // nothing was played after the stop.
        Thread.sleep(100);
        int played = host.played.size();
        Thread.sleep(200);
        assertEquals(played, host.played.size());
    }

    @Test
    public void replacingIdToneTimesEachToneFromItsOwnStart() throws Exception {
        host.listen();
        host.hear(host.idFrame(7, 0));
        host.await(() -> host.heard(GarmevelManager.ACTION_ID_TONE_DID_APPEAR).size() == 1);
        // Tone 7 appears at offset 0 and tone 8 at offset 5000; the clock is then moved to 6000
        // and the shadow clock forward, so both tones time out.
        DateTimeUtils.setCurrentMillisOffset(5000);
        host.hear(host.idFrame(8, 0));
        host.await(() -> host.heard(GarmevelManager.ACTION_ID_TONE_DID_APPEAR).size() == 2);
        DateTimeUtils.setCurrentMillisOffset(6000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        host.await(() -> host.heard(GarmevelManager.ACTION_ID_TONE_DID_DISAPPEAR).size() == 2);

        List<Intent> gone = host.heard(GarmevelManager.ACTION_ID_TONE_DID_DISAPPEAR);
        assertEquals(7, ((GarmevelIDTone) gone.get(0).getParcelableExtra(GarmevelManager.EXTRA_ID_TONE_HEARD)).getToneId());
        // Tone 7 is timed from its own start, so at least 5000 ms; tone 8, from 5000 to about
        // 6000, must be under 5000.
        assertTrue(gone.get(0).getLongExtra(GarmevelManager.EXTRA_ID_TONE_DISAPPEARED_DURATION, 0) >= 5000);
        assertEquals(8, ((GarmevelIDTone) gone.get(1).getParcelableExtra(GarmevelManager.EXTRA_ID_TONE_HEARD)).getToneId());
        assertTrue(gone.get(1).getLongExtra(GarmevelManager.EXTRA_ID_TONE_DISAPPEARED_DURATION, 0) < 5000);
    }

    @Test
    public void uploadThatFailedOfflineIsSentWhenTheConnectionReturns() throws Exception {
        // Port 1 on loopback refuses connections, so the broadcast upload fails and stays queued.
        ToneHost.setBaseUrl("http://127.0.0.1:1/tone/api/v1/");
        GarmevelManager manager = host.configure("tone-key");
        manager.startBroadcastingTone(new GarmevelTextTone("LATER"), 1);
        ToneHost.setBaseUrl(StandIn.http() + ToneHost.API);
        host.configure("second-key");
        // Reconfiguring against the working URL does not by itself send the queued upload.
        assertTrue(host.uploads("broadcasts/", "text").isEmpty());

        // A connectivity-change broadcast is what makes the queued upload retry and arrive.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await(() -> host.uploads("broadcasts/", "text").size() > 0);
        assertEquals(sha256("LATER".getBytes()), host.uploads("broadcasts/", "text").get(0).getString("payload"));
    }
}
