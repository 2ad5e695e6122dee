/*
 * Keeps one JSON catalog available from memory, a private file or a bundled asset, and refreshes
 * it from a fixed URL in the background. current answers synchronously: the in-memory copy first,
 * then the saved file, then the asset. refresh fetches at most once per 15 minutes per key, writes
 * the file atomically and records the fetch time in shared preferences. The completion is posted
 * to the main looper, where it updates memory, waiting and refreshing and calls queued callbacks
 * only after a successful fetch.
 */
package net.dratevik.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class CatalogSnapshot {
    /**
     * Callback receives only the freshly fetched object.
     */
    interface Callback { void ready(JSONObject data); }
    /**
     * Check both parses and validates; if it throws, that source is skipped.
     */
    interface Check { JSONObject parse(String text) throws JSONException; }
    /**
     * Two worker threads are shared by every snapshot instance.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String url, asset, key;
    private final int maximum;
    private final Check check;
    private final ArrayList<Callback> waiting = new ArrayList<>();
    private JSONObject memory;
    /**
     * Stops a second fetch from starting while one is in flight for this instance.
     */
    private boolean refreshing;

    CatalogSnapshot(String url, String asset, String key, int maximum, Check check) {
        // The key becomes both the file name and the preference key, so it is limited to lowercase
        // letters, digits and hyphens.
        if (!MediaOrigin.domestic(url) || !key.matches("[a-z0-9-]+")) throw new IllegalArgumentException("Invalid public snapshot configuration");
        this.url = url; this.asset = asset; this.key = key; this.maximum = maximum; this.check = check;
    }

    private AtomicFile file(Context context) { return new AtomicFile(new File(context.getFilesDir(), key + ".json")); }

    JSONObject current(Context context) {
        if (memory != null) return memory;
        try {
            AtomicFile file = file(context);
            // A missing file has length 0 and then fails on openRead; that failure, or a parse
            // failure, falls through to the asset.
            if (file.getBaseFile().length() <= maximum) try (InputStream input = file.openRead()) { return memory = check.parse(read(input)); }
        } catch (Exception ignored) {}
        // If the asset also fails, an empty object is returned without being stored in memory, so
        // the next call tries again.
        try (InputStream input = context.getAssets().open(asset)) { return memory = check.parse(read(input)); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    void refresh(Context context, Callback callback) {
        Context application = context.getApplicationContext();
        // A key that was never stored reads as 0, which makes age huge and triggers a fetch.
        long age = System.currentTimeMillis() - application.getSharedPreferences("catalog-snapshots", Context.MODE_PRIVATE).getLong(key, 0);
        // Within 15 minutes the call returns without queuing the callback. A negative age, from a
        // clock moved backwards, also forces a fetch.
        if (age >= 0 && age < 900_000) return;
        // The callback is queued before the refreshing check, so a caller that arrives during a
        // fetch still gets its result.
        if (callback != null) waiting.add(callback);
        if (refreshing) return;
        refreshing = true;
        WORK.execute(() -> {
            JSONObject fetched = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx response fails the 200 check below.
                connection.setConnectTimeout(4000); connection.setReadTimeout(6000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                // An unknown length (-1) passes here; read() still enforces the cap.
                if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > maximum) throw new IOException();
                try (InputStream input = connection.getInputStream()) { fetched = check.parse(read(input)); }
                AtomicFile file = file(application); FileOutputStream output = null;
                // A failed file write still keeps fetched, which is delivered and held in memory.
                try { output = file.startWrite(); output.write(fetched.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); }
                catch (Exception ignored) { if (output != null) file.failWrite(output); }
                // The timestamp is set only after a successful fetch and parse, even if the file
                // write failed.
                application.getSharedPreferences("catalog-snapshots", Context.MODE_PRIVATE).edit().putLong(key, System.currentTimeMillis()).apply();
            } catch (Exception ignored) {}
            finally { if (connection != null) connection.disconnect(); }
            JSONObject result = fetched;
            // On failure the queue is cleared without calling anyone, and refreshing is reset so a
            // later call can retry.
            MAIN.post(() -> {
                refreshing = false;
                if (result != null) memory = result;
                ArrayList<Callback> callbacks = new ArrayList<>(waiting); waiting.clear();
                if (result != null) for (Callback item : callbacks) item.ready(result);
            });
        });
    }

    private String read(InputStream input) throws java.io.IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        // The cap is checked before each chunk is stored. Example: with a maximum of 10000, 8192
        // bytes plus a 4096-byte chunk would reach 12288 and throw.
        while ((read = input.read(buffer)) != -1) { if (output.size() + read > maximum) throw new java.io.IOException("Public snapshot too large"); output.write(buffer, 0, read); }
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
