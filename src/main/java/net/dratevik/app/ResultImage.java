/*
 * Downloads an image on a background pool, decodes it at a bounded size and shows it in an
 * ImageView with pinch zoom, double-tap zoom and one-finger panning. load returns the empty view
 * at once and reports progress and errors through the State callback. The bitmap is attached on
 * the UI thread only if the activity is still alive and on the same screen. All zooming edits one
 * shared matrix: fit sets the base scale, gestures scale relative to it, and constrain recenters
 * or clamps the image after each change.
 */
package net.dratevik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ResultImage extends ImageView {
    /**
     * Two shared worker threads serve all loads, so further concurrent loads wait in the queue.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);

    static ResultImage load(MainActivity activity, String url, State state) {
        ResultImage image = new ResultImage(activity);
        // The screen is captured now so that the UI callback can tell whether the user has moved
        // on in the meantime.
        int screen = activity.screen;
        state.set("正在加载图片…");
        WORK.execute(() -> {
            Bitmap decoded = null; String error = null;
            try {
                String target = url;
                byte[] raw = null;
                // Redirects are followed by hand so every hop is checked.
                for (int i = 0; i < 4; i++) {
                    // Applied to the first URL and to every redirect target, so any rejected
                    // address ends the load with this error.
                    if (!AiCreationPolicy.secure(target)) throw new IOException("图片地址无效");
                    HttpURLConnection connection = (HttpURLConnection) URI.create(target).toURL().openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                    try {
                        int code = connection.getResponseCode();
                        if (code >= 300 && code < 400) {
                            String location = connection.getHeaderField("Location");
                            if (location == null) throw new IOException("图片地址已失效");
                            // Relative Location values are resolved against the current URL before
                            // the next hop.
                            target = URI.create(target).resolve(location).toString();
                            continue;
                        }
                        if (code != 200) throw new IOException("图片加载失败，请稍后重试");
                        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[16384]; int read;
                            while ((read = in.read(buffer)) != -1) {
                                // The limit is checked before writing, so the buffer never grows
                                // past 20 MB.
                                if (out.size() + read > 20 * 1024 * 1024) throw new IOException("预览图片超过 20 MB，可保存原图后查看");
                                out.write(buffer, 0, read);
                            }
                            raw = out.toByteArray();
                        }
                        // Leaves the redirect loop with raw set. After four redirects without a
                        // 200, raw stays null.
                        break;
                    } finally { connection.disconnect(); }
                }
                if (raw == null) throw new IOException("图片跳转次数过多");
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                // The bounds pass reads only dimensions. An image with no readable size, or more
                // than 64 million pixels, is refused before the full decode.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 64_000_000L) throw new IOException("不支持该图片尺寸");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Downsample until the longer side is at most 2048 px.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
                // For example, a 5000×3000 image gives 5000, then 2500, then 1250, so inSampleSize
                // ends at 4 and the bitmap decodes at about 1250×750.
                decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                if (decoded == null) throw new IOException("图片无法解码");
            } catch (Exception e) { error = e.getMessage(); }
            Bitmap result = decoded; String finalError = error;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.screen != screen) {
                    // A bitmap that will not be shown is recycled at once.
                    if (result != null) result.recycle();
                    return;
                }
                if (finalError != null) state.set(finalError);
                else {
                    image.bitmap = result;
                    image.setImageBitmap(result);
                    image.fit();
                    state.set("双指缩放 · 双击放大");
                }
            });
        });
        return image;
    }

    /**
     * Receives status text. The first call comes from load's caller, and later calls run on the UI
     * thread.
     */
    interface State { void set(String message); }

    final Matrix matrix = new Matrix();
    final ScaleGestureDetector scale;
    final GestureDetector gestures;
    Bitmap bitmap;
    /**
     * base is the fit-to-view scale and current is the scale the matrix now applies. They must
     * stay in step with matrix, because the zoom limits and panning checks compare against them.
     */
    float lastX, lastY, base = 1f, current = 1f;

    ResultImage(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setContentDescription("作品图片，双指缩放或双击放大");
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The new scale is clamped between base and four times base, and only the ratio is
                // applied to the matrix. For example, with base 1, current 2 and factor 3, next is
                // 4 and change is 2.
                float next = Math.max(base, Math.min(base * 4f, current * detector.getScaleFactor()));
                float change = next / current;
                matrix.postScale(change, change, detector.getFocusX(), detector.getFocusY());
                current = next; constrain(); return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event lets the detector follow the gesture, which double-tap
            // detection needs.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Beyond 1.2 times base, a double tap resets to fit. Otherwise it doubles the
                // scale around the tap point.
                if (current > base * 1.2f) fit();
                else { matrix.postScale(2f, 2f, event.getX(), event.getY()); current *= 2f; constrain(); }
                return true;
            }
        });
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Refits whenever the view is resized, which also drops any zoom.
        super.onSizeChanged(width, height, oldWidth, oldHeight); fit();
    }

    void fit() {
        if (bitmap == null || getWidth() == 0) return;
        // The smaller axis ratio makes the whole image fit. For example, a 1000×500 view with a
        // 2000×2000 bitmap gives base 0.25 and offsets of 250 and 0.
        base = current = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        matrix.reset(); matrix.postScale(base, base);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * base) / 2f, (getHeight() - bitmap.getHeight() * base) / 2f);
        setImageMatrix(matrix);
    }

    // Centers the image when smaller than the view, otherwise keeps its edges from leaving the view.
    void constrain() {
        if (bitmap == null) return;
        // Mapping the bitmap bounds through the matrix gives its on-screen rectangle.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        float dx = 0, dy = 0;
        if (rect.width() < getWidth()) dx = (getWidth() - rect.width()) / 2f - rect.left;
        else if (rect.left > 0) dx = -rect.left;
        else if (rect.right < getWidth()) dx = getWidth() - rect.right;
        if (rect.height() < getHeight()) dy = (getHeight() - rect.height()) / 2f - rect.top;
        else if (rect.top > 0) dy = -rect.top;
        else if (rect.bottom < getHeight()) dy = getHeight() - rect.bottom;
        matrix.postTranslate(dx, dy); setImageMatrix(matrix);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even before a bitmap arrives.
        if (bitmap == null) return true;
        // Both detectors see every event before the panning logic runs.
        scale.onTouchEvent(event); gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { lastX = event.getX(); lastY = event.getY(); }
        // When a finger lifts, the drag goes on from a finger that stays down.
        else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) { int rest = event.getActionIndex() == 0 ? 1 : 0; lastX = event.getX(rest); lastY = event.getY(rest); }
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scale.isInProgress() && event.getPointerCount() == 1 && current > base * 1.01f) {
            // Panning applies only with one finger, no pinch in progress and the image zoomed
            // above fit. lastX and lastY are then advanced so each move adds only its own delta.
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY); constrain();
            lastX = event.getX(); lastY = event.getY();
        }
        // While multi-touch or zoomed, the parent is told not to intercept, so an enclosing
        // scroller does not take over the drag.
        if (event.getPointerCount() > 1 || current > base * 1.01f) getParent().requestDisallowInterceptTouchEvent(true);
        // Every finger lift reports a click through performClick.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
