/*
 * A full-screen dialog viewer for a remote image, plus the shared downloader that the preview
 * tiles also use. show builds the dialog first. It then displays a cached bitmap, or fetches one
 * on a two-thread pool and posts it back to the UI thread, ignoring the result if the dialog has
 * closed by then. fetch merges concurrent requests for one URL through a map of in-flight
 * FutureTasks. download follows redirects itself, limits body size and pixel count, and subsamples
 * large images while decoding. ZoomImage supports pinch zoom from 1× to 5×, double-tap switching
 * between fit and 2.5×, and dragging while zoomed, clamping the matrix after each change.
 */
package net.dratevik.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

final class WorkImageViewer {
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * This maps each URL to the task currently downloading it. An entry lives only while its
     * owning fetch call runs.
     */
    private static final ConcurrentHashMap<String, FutureTask<Bitmap>> INFLIGHT = new ConcurrentHashMap<>();

    static void show(MainActivity activity, String url, String title) {
        // A URL that fails the AiCreationPolicy.secure check returns without any dialog or
        // request.
        if (!AiCreationPolicy.secure(url)) return;
        NativeUi ui = activity.ui;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = ui.column(); root.setBackgroundColor(0xff171914); root.setPadding(ui.d(16), ui.d(24), ui.d(16), ui.d(20));
        LinearLayout head = ui.row();
        TextView name = ui.text(title, 15, 0xffffffff, true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = ui.text("×", 27, 0xffffffff, false); close.setContentDescription("关闭图片预览"); close.setGravity(Gravity.CENTER);
        head.addView(close, new LinearLayout.LayoutParams(ui.d(48), ui.d(48))); root.addView(head);
        FrameLayout stage = new FrameLayout(activity);
        ZoomImage image = new ZoomImage(activity); image.setContentDescription("作品大图，双指缩放，双击放大");
        stage.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ProgressBar progress = new ProgressBar(activity); stage.addView(progress, new FrameLayout.LayoutParams(ui.d(36), ui.d(36), Gravity.CENTER));
        TextView info = ui.text("", 13, 0xffe6e2d8, false); info.setGravity(Gravity.CENTER);
        stage.addView(info, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)); root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView hint = ui.text("双指缩放 · 双击放大", 11, 0xffccc6b7, false); hint.setGravity(Gravity.CENTER); root.addView(hint); ui.space(root, 14);
        // The real listener is attached afterwards because it passes the download view itself, and
        // a local variable cannot be referenced inside its own initializer.
        TextView download = ui.button("下载原图", true, () -> {}); download.setOnClickListener(v -> NativeMedia.request(activity, url, "image", download)); root.addView(download);
        dialog.setContentView(root); close.setOnClickListener(v -> dialog.dismiss()); dialog.show();
        // The window is resized after show, once the dialog has a window with content.
        if (dialog.getWindow() != null) { dialog.getWindow().setLayout(-1, -1); dialog.getWindow().setStatusBarColor(0xff171914); dialog.getWindow().setNavigationBarColor(0xff171914); }
        Bitmap cached = CACHE.get(url);
        if (cached != null) { progress.setVisibility(View.GONE); image.setImageBitmap(cached); return; }
        WORK.execute(() -> {
            Bitmap bitmap = null; try { bitmap = fetch(url); } catch (Exception ignored) {}
            // If the activity is destroyed or the dialog dismissed before the fetch finishes, the
            // bitmap is not shown and the callback ends at its first check.
            Bitmap result = bitmap; activity.runOnUiThread(() -> { if (activity.isDestroyed() || !dialog.isShowing()) return; progress.setVisibility(View.GONE); if (result == null) info.setText("图片暂时无法显示，可关闭后重试或直接下载原图。"); else { CACHE.put(url, result); image.setImageBitmap(result); } });
        });
    }

    static Bitmap fetch(String url) throws Exception {
        // A cached bitmap is returned directly without touching the in-flight map.
        Bitmap cached = CACHE.get(url); if (cached != null) return cached;
        // Concurrent requests for the same URL share a single download.
        FutureTask<Bitmap> mine = new FutureTask<>(() -> { Bitmap loaded = download(url); if (loaded != null) CACHE.put(url, loaded); return loaded; });
        // putIfAbsent picks exactly one caller as owner. Any later caller for the same URL
        // receives the owner's task instead.
        FutureTask<Bitmap> existing = INFLIGHT.putIfAbsent(url, mine);
        if (existing == null) {
            // The owner runs the download on its own thread. The two-argument remove deletes only
            // this task's entry, and callers after that point find the bitmap in the cache.
            try { mine.run(); return mine.get(); }
            finally { INFLIGHT.remove(url, mine); }
        }
        // Non-owners block until the owner's task completes. If the download failed, get throws an
        // ExecutionException, which callers catch as Exception.
        return existing.get();
    }

    private static Bitmap download(String source) throws Exception {
        // Redirects are followed by hand so every hop passes the policy check.
        String current = source; for (int hop = 0; hop < 4; hop++) {
            if (!AiCreationPolicy.secure(current)) throw new IOException();
            HttpURLConnection connection = (HttpURLConnection) URI.create(current).toURL().openConnection();
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
            try {
                int status = connection.getResponseCode();
                // A relative Location is resolved against the current URL before the next hop
                // re-checks it.
                if (status >= 300 && status < 400) { String location = connection.getHeaderField("Location"); if (location == null) throw new IOException(); current = new URL(new URL(current), location).toString(); continue; }
                // A declared length over 25 MiB is rejected up front. An unknown length (-1)
                // passes, and the read loop below enforces the same limit.
                if (status != 200 || connection.getContentLengthLong() > 25 * 1024 * 1024L) throw new IOException();
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16 * 1024]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 25 * 1024 * 1024) throw new IOException(); output.write(buffer, 0, read); }
                    byte[] bytes = output.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // The bounds-only decode allocates no pixels. A non-positive size means the
                    // bytes did not decode as an image, and the long cast keeps width × height
                    // from overflowing int.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 64_000_000L) throw new IOException();
                    // The sample size doubles until the longer side divided by it is at most 2048.
                    // For example, 5000 px goes 1 → 2 (2500) → 4 (1250) and stops at 4.
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; int max = Math.max(bounds.outWidth, bounds.outHeight); while (max / options.inSampleSize > 2048) options.inSampleSize *= 2;
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }
            } finally { connection.disconnect(); }
        } throw new IOException();
    }

    private WorkImageViewer() {}

    private static final class ZoomImage extends ImageView {
        /**
         * scale is the zoom relative to the fitted size, with 1 meaning fitted. lastX and lastY
         * hold the previous touch point for incremental panning.
         */
        final Matrix matrix = new Matrix(); final float[] values = new float[9]; float scale = 1, lastX, lastY; boolean moving;
        final ScaleGestureDetector pinch; final GestureDetector gestures;
        ZoomImage(MainActivity context) {
            super(context); setScaleType(ScaleType.MATRIX);
            pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // The target zoom is clamped to [1, 5], and only the ratio to the current scale is
                // applied. For example, scale 4 with factor 1.5 caps at 5, so the matrix is scaled
                // by 1.25.
                @Override public boolean onScale(ScaleGestureDetector detector) { float next = Math.max(1, Math.min(5, scale * detector.getScaleFactor())); matrix.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY()); scale = next; clamp(); return true; }
            });
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true for the down event lets the detector see the rest of the gesture,
                // which double-tap detection needs.
                @Override public boolean onDown(MotionEvent event) { return true; }
                // A zoomed image snaps back to fit. Otherwise it zooms 2.5× around the tap point,
                // then is clamped into view.
                @Override public boolean onDoubleTap(MotionEvent event) { if (scale > 1.05f) fit(); else { matrix.postScale(2.5f, 2.5f, event.getX(), event.getY()); scale = 2.5f; clamp(); } return true; }
            });
        }
        /**
         * fit is posted because the view may not be laid out yet, and fit does nothing while the
         * width or height is zero.
         */
        @Override public void setImageBitmap(Bitmap bitmap) { super.setImageBitmap(bitmap); post(this::fit); }
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); fit(); }
        void fit() {
            if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
            // For example, a 2000×1000 bitmap in a 1000×2000 view gives fit = min(0.5, 2) = 0.5.
            // That draws it at 1000×500, shifted down by 750 to center it.
            float bitmapWidth = getDrawable().getIntrinsicWidth(); float bitmapHeight = getDrawable().getIntrinsicHeight(); float fit = Math.min(getWidth() / bitmapWidth, getHeight() / bitmapHeight);
            matrix.reset(); matrix.postScale(fit, fit); matrix.postTranslate((getWidth() - bitmapWidth * fit) / 2, (getHeight() - bitmapHeight * fit) / 2); scale = 1; setImageMatrix(matrix);
        }
        // Centers the image on an axis where it is smaller than the view, otherwise keeps its edges from leaving the view.
        void clamp() {
            if (getDrawable() == null) return; RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()); matrix.mapRect(rect);
            // For example, with a 1000 px view and a 1500 px wide image whose left edge is at 100,
            // dx = -100 pulls the edge back to 0.
            float dx = 0, dy = 0; if (rect.width() < getWidth()) dx = (getWidth() - rect.width()) / 2 - rect.left; else if (rect.left > 0) dx = -rect.left; else if (rect.right < getWidth()) dx = getWidth() - rect.right;
            if (rect.height() < getHeight()) dy = (getHeight() - rect.height()) / 2 - rect.top; else if (rect.top > 0) dy = -rect.top; else if (rect.bottom < getHeight()) dy = getHeight() - rect.bottom;
            matrix.postTranslate(dx, dy); setImageMatrix(matrix);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Both detectors see every event before the manual pan handling below.
            pinch.onTouchEvent(event); gestures.onTouchEvent(event);
            switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN -> { lastX = event.getX(); lastY = event.getY(); moving = true; }
                // Panning happens only when zoomed in and not mid-pinch. The last point updates on
                // every move so each delta is relative to the previous event.
                case MotionEvent.ACTION_MOVE -> { if (moving && !pinch.isInProgress() && scale > 1) { matrix.postTranslate(event.getX() - lastX, event.getY() - lastY); clamp(); } lastX = event.getX(); lastY = event.getY(); }
                case MotionEvent.ACTION_UP -> { moving = false; performClick(); }
                // A second finger stops panning, so the pinch does not also drag the image.
                // Panning resumes only on the next first-finger down.
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> moving = false; }
            // Every event is consumed so this view keeps receiving the whole gesture.
            return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
