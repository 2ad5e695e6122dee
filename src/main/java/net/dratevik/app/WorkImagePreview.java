/*
 * A framed tile that shows a downscaled copy of a remote image, with a spinner while it loads, a
 * tap-to-retry label if loading fails, and the full-screen WorkImageViewer opened when the image
 * is tapped. Loading starts when the view is attached. The image is fetched through
 * WorkImageViewer.fetch on a small shared thread pool, shrunk to at most 1024 px on its longer
 * side, and stored in a static LRU cache keyed by URL. The result is then handed back to the UI
 * thread. The busy and done flags are read and written only on the UI thread: they keep one load
 * running per tile and stop reloading once an image has been shown.
 */
package net.dratevik.app;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WorkImagePreview extends FrameLayout {
    /**
     * All tiles share these two threads, so at most two preview loads run at once.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    /**
     * The budget is counted in bytes, because sizeOf reports each bitmap's allocation size, so
     * this holds about 12 MiB of pixels rather than 12 entries.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    final MainActivity activity;
    final String url;
    final String title;
    final ImageView image;
    final ProgressBar loading;
    final TextView retry;
    boolean busy; boolean done;
    WorkImagePreview(MainActivity activity, String url, String title) {
        super(activity);
        this.activity = activity; this.url = url; this.title = title;
        NativeUi ui = activity.ui;
        setBackground(ui.surface(NativeUi.SURFACE, 14));
        setClipToOutline(true);
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("放大图片：" + title);
        image.setFocusable(true);
        image.setOnClickListener(v -> WorkImageViewer.show(activity, url, title));
        addView(image, new LayoutParams(-1, -1));
        loading = new ProgressBar(activity);
        loading.setIndeterminateTintList(ColorStateList.valueOf(NativeUi.ACCENT));
        addView(loading, new LayoutParams(ui.d(28), ui.d(28), Gravity.CENTER));
        retry = ui.text("图片加载失败，点击重试", 12, NativeUi.MUTED, false);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(ui.d(12), ui.d(20), ui.d(12), ui.d(20));
        retry.setVisibility(GONE);
        retry.setOnClickListener(v -> load());
        retry.setFocusable(true);
        addView(retry, new LayoutParams(-1, -2, Gravity.CENTER));
    }
    /**
     * A tile that is detached and attached again loads only if it has not yet shown an image.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (!done) load(); }
    private void load() {
        // No new job starts while one is in flight, which stops repeated retry taps from stacking
        // downloads.
        if (busy || activity.isDestroyed()) return;
        Bitmap cached = CACHE.get(url);
        // A cache hit is shown at once on the UI thread, with no background work.
        if (cached != null) { done = true; loading.setVisibility(GONE); retry.setVisibility(GONE); image.setImageBitmap(cached); return; }
        busy = true; loading.setVisibility(VISIBLE); retry.setVisibility(GONE);
        WORK.execute(() -> {
            Bitmap thumbnail = null;
            try {
                Bitmap source = WorkImageViewer.fetch(url);
                if (source != null) {
                    // Thumbnails are limited to 1024 px on the longer side.
                    int max = Math.max(source.getWidth(), source.getHeight());
                    // For example, 4000×3000 gives a longer side of 4000, so the thumbnail is
                    // 1024×768. Math.max(1, …) keeps a very thin image from getting a zero side:
                    // 3000×2 scales to 1024×1.
                    thumbnail = max > 1024 ? Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() * 1024 / max), Math.max(1, source.getHeight() * 1024 / max), true) : source;
                }
            } catch (Exception ignored) {}
            // This copies the reassigned thumbnail into a single-assignment local that the UI
            // lambda can capture. Any exception above leaves it null, which shows the retry label.
            Bitmap result = thumbnail;
            if (result != null) CACHE.put(url, result);
            activity.runOnUiThread(() -> {
                // busy is cleared before the destroyed check so the flag is reset on every path.
                busy = false;
                if (activity.isDestroyed()) return;
                loading.setVisibility(GONE);
                if (result == null) retry.setVisibility(VISIBLE);
                else { done = true; retry.setVisibility(GONE); image.setImageBitmap(result); }
            });
        });
    }
}
