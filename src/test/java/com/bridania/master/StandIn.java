/*
 * Starts the Python server at most once per JVM and hands out its base addresses. The first call
 * of http() or https() runs start(). That launches the process, reads the one ready line it
 * prints, makes its certificate the JVM's TLS trust and records the ports in system properties.
 * Later calls see standin.http set and return at once. posted() asks the server over plain HTTP
 * for the bodies it recorded at a path.
 */
package com.bridania.master;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

/**
 * The host's handle on the stand-in server (stubs/server/standin.py). It starts once per JVM,
 * serving the files under {@link #DATA}, and the JVM trusts its TLS certificate. The addresses
 * are kept in system properties, which every Robolectric sandbox shares.
 */
public final class StandIn {

    public static final File DATA = new File("target/standin-data");

    private StandIn() {
    }

    /** Plain HTTP base address, such as http://127.0.0.1:40000 (no trailing slash). */
    public static String http() {
        start();
        return System.getProperty("standin.http");
    }

    /** TLS base address, such as https://127.0.0.1:40001 (no trailing slash). */
    public static String https() {
        start();
        return System.getProperty("standin.https");
    }

    /** The bodies posted to the stand-in at a path, oldest first. */
    public static JSONArray posted(String path) throws Exception {
        URL url = new URL(http() + "/standin/posted?path=" + URLEncoder.encode(path, "UTF-8"));
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            return new JSONArray(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Synchronized so that concurrent first calls launch one process. standin.http is written
     * last, so once it is set everything before it has finished.
     */
    private static synchronized void start() {
        if (System.getProperty("standin.http") != null) {
            return;
        }
        try {
            DATA.mkdirs();
            final Process process = new ProcessBuilder("python3", "stubs/server/standin.py",
                    "--data", DATA.getPath(), "--tls-port", "0")
                    .redirectError(new File("target/standin.log")).start();
            // The server is killed when the JVM exits; stderr goes to target/standin.log.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Blocks until the server prints its first stdout line; null means the stream ended
            // first.
            String ready = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            if (ready == null) {
                throw new IllegalStateException("stand-in did not start, see target/standin.log");
            }
            trust(field(ready, "cert"));
            // https is set before http, because start() returns early once http is present.
            System.setProperty("standin.https", "https://127.0.0.1:" + field(ready, "https"));
            System.setProperty("standin.http", "http://127.0.0.1:" + field(ready, "http"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String json, String name) {
        // Takes the value after "name": with optional quotes, up to the next quote, comma or
        // brace. For example, "https": 40001 gives 40001. The pattern needs exactly one space
        // after the colon.
        Matcher m = Pattern.compile("\"" + name + "\": \"?([^\",}]+)").matcher(json);
        if (!m.find()) {
            throw new IllegalStateException("no " + name + " in " + json);
        }
        return m.group(1);
    }

    private static void trust(String certificate) throws Exception {
        // The key store is empty except for this certificate, so the default context verifies
        // HTTPS servers against this certificate alone.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        try (InputStream in = new FileInputStream(certificate)) {
            store.setCertificateEntry("standin", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // HttpsURLConnection keeps its own default socket factory, so it is set as well as the
        // default SSLContext.
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
