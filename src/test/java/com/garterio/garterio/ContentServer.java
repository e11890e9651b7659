package com.garterio.garterio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.garterio.garterio.util.CallbackInterface;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content server of the tests, in-process on the address that R.string.app_server names, with
 * helpers that make its content (pictures, cover zips) and wait on the main looper.
 */
public class ContentServer implements AutoCloseable {
    /**
     * The port is fixed, so only one server can run at a time. Each test closes its server in
     * try-with-resources.
     */
    public static final String BASE = "http://127.0.0.1:8321/";
    public final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    public ContentServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8321), 0);
        server.createContext("/", exchange -> {
            // The path without its leading slash is the file key. For example,
            // "/car/base_red_w1.png" maps to "car/base_red_w1.png". Any query is ignored.
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public ContentServer put(String name, String text) {
        // Uses the platform's default charset.
        files.put(name, text.getBytes());
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A culture of the feed with one cover per given cover JSON. */
    public static String culture(String name, String hash, String... covers) {
        // The wtc file is served at BASE plus the name, for example "fr-BE" maps to BASE +
        // "fr-BE.wtc".
        return "{\"culture\":\"" + name + "\",\"hash\":\"" + hash + "\",\"wtc\":\"" + BASE + name + ".wtc\","
                + "\"privacy_policy\":\"https://privacy.example/" + name + "\",\"toyota_website\":\"https://site.example/" + name + "\","
                + "\"covers\":[" + String.join(",", covers) + "]}";
    }

    /** A cover whose zip the server serves as cover<id>.zip; atl null for a brochure. */
    public static String cover(int id, String title, Integer atl) {
        // Phone and tablet addresses point at the same zip.
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"toyota_website\":\"https://site.example/cover" + id + "\","
                + "\"url\":{\"ipad\":\"" + BASE + "cover" + id + ".zip\",\"iphone\":\"" + BASE + "cover" + id + ".zip\"},"
                + "\"targets\":[\"cover" + id + "\"]" + (atl == null ? "" : ",\"atl\":" + atl) + "}";
    }

    /**
     * Entries are written in the map's iteration order.
     */
    public static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /**
     * Shared by all callbacks. Only the one made last is waited for.
     */
    private static Object[] result;

    /** A callback whose answer waitForCallback waits for. */
    public static CallbackInterface callback() {
        // Each callback writes its own array, so a callback made before a later one is never seen
        // by waitForCallback.
        final Object[] answer = result = new Object[2];
        return (obj, error) -> {
            answer[0] = obj;
            answer[1] = error;
        };
    }

    /** Waits for the last callback's answer, which must not be an error, and returns it. */
    public static Object waitForCallback() throws Exception {
        final Object[] answer = result;
        // A callback that answers with null for both the object and the error counts as no answer
        // and times out.
        waitFor(() -> answer[0] != null || answer[1] != null);
        assertNull(answer[1]);
        return answer[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 400 rounds sleep 25 ms each, so background threads get ten real seconds. Meanwhile
        // the looper's clock moves 400 × 50 ms = 20 s.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(25);
        }
        // Checks once more so a timeout fails with a message.
        assertTrue("timed out", condition.call());
    }
}
