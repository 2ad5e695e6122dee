/*
 * Turns a media source URL into a playable URL off the main thread. resolve runs blocking on a
 * two-thread pool and posts either the URL or an error message back to the main looper. blocking
 * returns domestic sources unchanged, probes extraction-proxy sources through at most three
 * redirects, asks an archive service for mirror sources, and rejects any other source. Results go
 * into a shared cache of up to 64 entries that counts them valid for ten minutes, and work for one
 * source is serialized by one of 16 locks picked from the URL's hash. Sources needing a login
 * cookie fail until initialize has run.
 */
package net.dratevik.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MediaRoute {
    interface Resolved {
        void done(String url, String error);
    }

    /**
     * Two workers allow at most two resolutions at once; further requests wait in the executor's
     * queue.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Insertion order makes the first key the oldest insert, which remember evicts when full.
     * Guarded by its own monitor, separate from LOCKS.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>();
    /**
     * Striped locks make two resolutions of the same source wait for each other, so the second can
     * hit the cache instead of repeating the request, while most unrelated sources proceed in
     * parallel.
     */
    private static final Object[] LOCKS = new Object[16];
    private static Context context;

    static {
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new Object();
        }
    }

    static void initialize(Context value) {
        // Keeps the application context rather than the caller's; until this runs, context stays
        // null.
        context = value.getApplicationContext();
    }

    static void resolve(String url, Resolved resolved) {
        WORKERS.execute(() -> {
            try {
                String value = blocking(url);
                // The callback always runs on the main thread and gets either a URL or a message,
                // never both.
                MAIN.post(() -> resolved.done(value, null));
            } catch (Exception error) {
                // Exceptions without a message get a generic fallback text.
                String message = error.getMessage() == null ? "国内音频准备失败，请重试" : error.getMessage();
                MAIN.post(() -> resolved.done(null, message));
            }
        });
    }

    /**
     * Removes only the cached entry; a resolution already in progress may store the source again.
     */
    static void invalidate(String url) {
        synchronized (CACHE) {
            CACHE.remove(url);
        }
    }

    /**
     * Performs network I/O on the calling thread, so it must not run on the main thread; it
     * returns a URL or throws.
     */
    static String blocking(String source) throws Exception {
        if (MediaOrigin.domestic(source)) return source;
        if (MediaOrigin.extractProxy(source)) {
            // floorMod keeps the index in 0..15 even for negative hashes, e.g. a hash of -3 picks
            // lock 13.
            synchronized (LOCKS[Math.floorMod(source.hashCode(), LOCKS.length)]) {
                // Checking the cache inside the lock lets a waiting caller pick up what the
                // previous holder stored.
                String cached = cached(source);
                if (cached != null) return cached;
                String ready = extractionProxy(source);
                remember(source, ready);
                return ready;
            }
        }
        if (!MediaOrigin.mirrorSource(source)) {
            throw new IOException("音频暂不可用，请重试");
        }
        synchronized (LOCKS[Math.floorMod(source.hashCode(), LOCKS.length)]) {
            String cached = cached(source);
            if (cached != null) return cached;
            // 国内归档服务只返回最终就绪地址。
            HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example/api/storage/oss-mirror?mode=json&url=" + URLEncoder.encode(source, "UTF-8")).openConnection();
            connection.setConnectTimeout(7000);
            // Sources matched by sunoSource get a 55 s read timeout, others 20 s.
            connection.setReadTimeout(MediaOrigin.sunoSource(source) ? 55000 : 20000);
            // With redirects off, only a direct 200 JSON reply is accepted.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Referer", "https://app.example/zh");
            if (MediaOrigin.sunoSource(source)) {
                // A cookie is required here; without initialize or a stored session the call fails
                // before any request is sent.
                if (context == null) throw new IOException("请先登录后播放音乐");
                String cookie = new SessionVault(context).header();
                if (cookie.isEmpty()) throw new IOException("请先登录后播放音乐");
                connection.setRequestProperty("Cookie", cookie);
            }
            try {
                int status = connection.getResponseCode();
                if (status != 200) throw new IOException("音频加载失败，请重试");
                byte[] body;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Checked before writing, so the body never exceeds 1,048,576 bytes.
                        if (output.size() + read > 1_048_576) throw new IOException("音频地址响应过大");
                        output.write(buffer, 0, read);
                    }
                    body = output.toByteArray();
                }
                JSONObject envelope = ApiEnvelope.decode(status, new String(body, StandardCharsets.UTF_8));
                String ready = envelope.optString("url", "");
                // Only a domestic URL is accepted and cached; anything else counts as not ready
                // yet.
                if (!MediaOrigin.domestic(ready)) throw new IOException("音频尚未准备好，请稍后重试");
                remember(source, ready);
                return ready;
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String extractionProxy(String source) throws Exception {
        String current = source;
        // At most three requests are made; a third redirect in a row ends in the error below. Each
        // hop target is rechecked with extractProxy.
        for (int hop = 0; hop < 3; hop++) {
            if (!MediaOrigin.extractProxy(current)) throw new IOException("提取结果地址无效");
            HttpURLConnection request = (HttpURLConnection) new URL(current).openConnection();
            request.setInstanceFollowRedirects(false);
            request.setConnectTimeout(10000);
            request.setReadTimeout(30000);
            // Asking for one byte confirms the target is readable without downloading it.
            request.setRequestProperty("Range", "bytes=0-0");
            try {
                int status = request.getResponseCode();
                // 206 is the usual answer to the Range request; 200 covers servers that ignore it.
                if (status == 200 || status == 206) return current;
                if (status == 301 || status == 302 || status == 307 || status == 308) {
                    String location = request.getHeaderField("Location");
                    if (location == null) throw new IOException("提取结果暂时不可用");
                    current = URI.create(current).resolve(location).toString();
                    continue;
                }
                throw new IOException("提取结果暂时无法读取，请稍后重试");
            } finally {
                request.disconnect();
            }
        }
        throw new IOException("提取结果跳转过多，请重试");
    }

    private static String cached(String source) {
        synchronized (CACHE) {
            Entry entry = CACHE.get(source);
            if (entry == null) return null;
            // elapsedRealtime is monotonic; entries older than 600,000 ms count as misses but stay
            // in the map until overwritten or evicted.
            if (SystemClock.elapsedRealtime() - entry.at < 600000L) return entry.url;
            return null;
        }
    }

    private static void remember(String source, String url) {
        synchronized (CACHE) {
            // Put on an existing key keeps its original position, so a refreshed entry can still
            // be the first one evicted.
            if (CACHE.size() >= 64) CACHE.remove(CACHE.keySet().iterator().next());
            CACHE.put(source, new Entry(url));
        }
    }

    private static final class Entry {
        /**
         * Set when the entry is created, i.e. when remember stores it.
         */
        final long at = SystemClock.elapsedRealtime();
        final String url;

        Entry(String value) {
            url = value;
        }
    }
}
