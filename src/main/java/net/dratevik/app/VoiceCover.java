/*
 * Builds a placeholder ImageView for a voice's cover and fills it in later with a bitmap taken
 * from memory, a bundled asset, a disk cache or an HTTPS download. view() tags the image with a
 * binding key. Every background result goes through deliver(), which caches it and installs it on
 * the main thread only if the view still carries that key, is attached and its activity is alive.
 * Asset decoding runs on LOCAL, while network loads go through request() onto the bounded POOL.
 * read() and decode() cap the input size and downsample, so each cover stays small.
 */
package net.dratevik.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class VoiceCover {
    /**
     * Memory cache keyed by binding, which is either "asset:" plus the asset name or the URL. Its
     * 6 MiB budget is measured in bitmap allocation bytes rather than entry count, so one large
     * cover can evict several small ones.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Two fixed workers for network loads. At most 40 tasks wait in the queue; when it is full,
     * DiscardOldestPolicy drops the longest-waiting task, and that task's image keeps its
     * placeholder.
     */
    private static final ThreadPoolExecutor POOL =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(40),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Asset reads use their own pool, so they never wait behind queued network loads.
     */
    private static final ExecutorService LOCAL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Returns at once with the logo placeholder. The image URL must pass secure() even when a
     * bundled asset exists, so a voice without an HTTPS image never gets a cover, not even from
     * its asset.
     */
    static ImageView view(MainActivity activity, JSONObject meta) {
        NativeUi ui = activity.ui;
        ImageView image = new ImageView(activity);
        image.setBackgroundColor(NativeUi.SOFT);
        image.setImageResource(R.drawable.ic_dratevik);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(ui.d(35), ui.d(24), ui.d(35), ui.d(24));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        String url = VoiceGallery.text(meta, "image", "").trim();
        if (!secure(url)) return image;
        String asset = meta.optString("coverAsset", "");
        String binding = GalleryCatalogPolicy.asset(asset) ? "asset:" + asset : url;
        // The tag is the ticket that each later step compares. A view that is retagged for another
        // voice makes stale results be dropped.
        image.setTag(binding);
        Bitmap cached = CACHE.get(binding);
        if (cached != null) { install(image, cached); return image; }
        // Checks the disk cache, then the network, off the main thread, and hands the bitmap,
        // possibly null, to deliver().
        Runnable fetch = () -> deliver(activity, image, binding, fetch(activity, url));
        // A bundled asset is tried first; the network is only used when it cannot be decoded.
        if (GalleryCatalogPolicy.asset(asset)) LOCAL.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream input = activity.getAssets().open(asset)) {
                bitmap = decode(read(input));
            } catch (Exception ignored) {}
            if (bitmap != null) deliver(activity, image, binding, bitmap); else request(activity, image, binding, fetch);
        });
        else request(activity, image, binding, fetch);
        return image;
    }

    /**
     * Checks the ticket on the main thread before enqueueing, and again on the worker before
     * running. A view can be detached or retagged while its task waits among up to 40 others.
     */
    private static void request(MainActivity activity, ImageView image, String ticket, Runnable fetch) {
        MAIN.post(() -> {
            if (activity.isDestroyed() || !ticket.equals(image.getTag()) || !image.isAttachedToWindow()) return;
            queue(() -> {
                if (activity.isDestroyed() || !ticket.equals(image.getTag()) || !image.isAttachedToWindow()) return;
                fetch.run();
            });
        });
    }

    /**
     * A rejected task is dropped without notice and the image keeps its placeholder.
     */
    private static void queue(Runnable task) {
        try { POOL.execute(task); }
        catch (RejectedExecutionException ignored) {}
    }

    /**
     * A null bitmap is ignored. A decoded bitmap is cached even if the view no longer wants it, so
     * a later view() with the same binding finds it in memory.
     */
    private static void deliver(MainActivity activity, ImageView image, String ticket, Bitmap bitmap) {
        if (bitmap == null) return;
        CACHE.put(ticket, bitmap);
        MAIN.post(() -> { if (!activity.isDestroyed() && ticket.equals(image.getTag()) && image.isAttachedToWindow()) install(image, bitmap); });
    }

    private static void install(ImageView image, Bitmap bitmap) {
        // Removes the padding that framed the logo placeholder.
        image.setPadding(0, 0, 0, 0);
        // A FIT_CENTER scale type is kept; otherwise the cover fills the tile.
        if (image.getScaleType() != ImageView.ScaleType.FIT_CENTER)
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
    }

    private static boolean secure(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (IllegalArgumentException error) { return false; }
    }

    /**
     * Reads the whole stream, throwing once the running total passes 5 MiB (5,242,880 bytes). The
     * check runs per 8 KiB chunk, so at most one chunk beyond the limit is read.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int total = 0;
            for (int n; (n = in.read(buffer)) != -1;) {
                total += n; if (total > 5 * 1024 * 1024) throw new IOException("Cover too large");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The first pass reads only the image header. Images it cannot read, or with more than 64
     * million pixels, return null before any pixel memory is allocated.
     */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 64_000_000L) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Power-of-two sampling keeps the longer side at most 512 pixels.
        for (int scale = 1;; scale *= 2) {
            options.inSampleSize = scale;
            if (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize <= 512) break;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The disk cache is keyed by the original URL, and a cached file that no longer decodes falls
     * through to the network. Non-200 responses, a 3xx without Location, a declared length over 5
     * MiB, any IOException, and a sixth hop all return null.
     */
    private static Bitmap fetch(MainActivity activity, String first) {
        File cacheDir = new File(activity.getCacheDir(), "voice-covers");
        byte[] durable = CoverCache.read(cacheDir, first);
        if (durable != null) { Bitmap bitmap = decode(durable); if (bitmap != null) return bitmap; }
        String current = first;
        // Redirects are followed by hand so every hop is checked again.
        for (int redirect = 0; redirect < 5; redirect++) {
            try {
                if (!secure(current)) return null;
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(8000);
                connection.setInstanceFollowRedirects(false);
                try {
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) return null;
                        // A relative Location is resolved against the current hop; the secure()
                        // check at the top of the loop then vets the result.
                        current = new URL(new URL(current), location).toString();
                        continue;
                    }
                    if (status != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > 5 * 1024 * 1024) return null;
                    try (InputStream in = connection.getInputStream()) {
                        byte[] image = read(in);
                        Bitmap bitmap = decode(image);
                        // Only bytes that decoded are written, and under the first URL, so the
                        // next lookup skips every redirect.
                        if (bitmap != null) CoverCache.write(cacheDir, first, image);
                        return bitmap;
                    }
                } finally { connection.disconnect(); }
            } catch (IOException | IllegalArgumentException error) { return null; }
        }
        return null;
    }
}
