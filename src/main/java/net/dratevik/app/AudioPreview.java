/*
 * Shows a single audio preview in the activity's player dock and drives one MediaPlayer through
 * load, prepare, play, fail and close. A load picks its path by source: file: URIs checked by
 * LocalReferenceSource, content: URIs, cacheable sources fetched by AudioPlaybackCache (falling
 * back to streaming), or a URL from MediaRoute. Every attempt carries a generation token, and
 * asynchronous callbacks from an older attempt are dropped. One main-thread handler carries both
 * the load timeout and the half-second progress tick, so clearing it stops both. The activity
 * queries state through hasSource, playing, preparing and matches, and close tears everything
 * down.
 */
package net.dratevik.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.Locale;

final class AudioPreview {
    private final MediaPlayer player = new MediaPlayer();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final LinearLayout dock;
    private final TextView state;
    private final PlaybackButton control;
    private final SeekBar seek;
    private final String source;
    private final File cacheDirectory;
    private final Context appContext;
    /**
     * This start time is used only for the elapsed times written to the log.
     */
    private final long started = SystemClock.elapsedRealtime();
    private boolean ready;
    private boolean dragging;
    private boolean closed;
    private boolean failed;
    private String failureMessage = "";
    /**
     * Incremented by every load and every fail. Callbacks capture the value and return early once
     * it has moved on, so a late result from an abandoned attempt cannot touch the player.
     */
    private int generation;
    private boolean completed;
    /**
     * Starts from whether the activity was in the foreground. pause clears it even before the
     * player is ready, so pausing during loading cancels the later autoplay.
     */
    private boolean allowAutoplay;

    AudioPreview(MainActivity activity, String source, String name) {
        NativeUi ui = activity.ui;
        appContext = activity.getApplicationContext();
        cacheDirectory = activity.getCacheDir();
        this.source = source;
        allowAutoplay = activity.foreground;
        dock = activity.playerDock;
        // The dock is shared, so building a new preview first clears whatever a previous one left
        // in it.
        dock.removeAllViews();
        dock.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(10));
        dock.setBackgroundColor(NativeUi.BG);
        dock.setVisibility(View.VISIBLE);
        LinearLayout panel = ui.column();
        panel.setPadding(ui.d(14), ui.d(12), ui.d(10), ui.d(4));
        GradientDrawable surface = ui.surface(0xffffffff, 22);
        surface.setStroke(ui.d(1), NativeUi.LINE);
        panel.setBackground(surface);
        panel.setElevation(ui.d(3));
        dock.addView(panel);
        LinearLayout row = ui.row();
        LinearLayout meta = ui.column();
        // The cover only draws bars for decoration and is hidden from accessibility services.
        PlaybackButton cover = new PlaybackButton(activity, true);
        cover.setBackground(ui.surface(NativeUi.SOFT, 14));
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(ui.d(40), ui.d(40));
        coverParams.rightMargin = ui.d(10);
        row.addView(cover, coverParams);
        TextView title = ui.text(name, 14, NativeUi.INK, true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(title);
        state = ui.text("正在加载音频…", 11, NativeUi.MUTED, false);
        state.setFontFeatureSettings("tnum");
        state.setPadding(0, ui.d(3), 0, 0);
        state.setMaxLines(2);
        meta.addView(state);
        row.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        control = new PlaybackButton(activity, false);
        control.setBackground(ui.surface(NativeUi.ACTION, 24));
        // The control starts disabled with the loading label; only the prepared and fail paths
        // enable it.
        control.setOnClickListener(view -> toggle());
        control.setText("加载中");
        control.setEnabled(false);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(ui.d(44), ui.d(44));
        controlParams.leftMargin = ui.d(10);
        row.addView(control, controlParams);
        TextView close = ui.text("×", 23, NativeUi.MUTED, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭试听");
        close.setOnClickListener(view -> close());
        close.setFocusable(true);
        row.addView(close, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
        panel.addView(row);
        seek = new SeekBar(activity);
        seek.setContentDescription("试听进度");
        seek.setProgressTintList(ColorStateList.valueOf(NativeUi.ACTION));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(NativeUi.LINE));
        seek.setThumbTintList(ColorStateList.valueOf(NativeUi.ACTION));
        seek.setSplitTrack(false);
        seek.setPadding(ui.d(4), 0, ui.d(4), 0);
        seek.setEnabled(false);
        panel.addView(seek, new LinearLayout.LayoutParams(-1, ui.d(32)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {}
            // While a drag is in progress, tick leaves the thumb alone. The real seek happens when
            // the finger lifts, and clearing completed there lets tick resume and stops toggle
            // from rewinding to zero.
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (ready && !closed) {
                    completed = false;
                    player.seekTo(bar.getProgress());
                }
            }
        });
        // Ignores a prepare that arrives after close or after a failure. Clearing the handler
        // removes the pending timeout before tick starts its own loop, and the bar's range is the
        // duration in milliseconds.
        player.setOnPreparedListener(mp -> {
            if (closed || failed) return;
            ready = true;
            Log.i("DratevikPlayback",
                    "prepared_ms=" + (SystemClock.elapsedRealtime() - started));
            timer.removeCallbacksAndMessages(null);
            seek.setMax(mp.getDuration());
            seek.setEnabled(true);
            control.setEnabled(true);
            control.setText("播放");
            if (allowAutoplay) {
                mp.start();
                control.setText("暂停");
            }
            tick();
        });
        // The bar and label are pinned to the full duration, for example "1:30 / 1:30". Because
        // completed is set, tick stops overwriting them.
        player.setOnCompletionListener(mp -> {
            if (closed) return;
            completed = true;
            control.setText("重播");
            seek.setProgress(mp.getDuration());
            state.setText(time(mp.getDuration()) + " / " + time(mp.getDuration()));
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            if (closed) return true;
            fail("音频暂时无法播放，请点击重试");
            return true;
        });
        load();
    }

    /**
     * Clears all per-attempt state and starts a new generation. reset returns the player to idle
     * so setDataSource can be called again, including after a failure.
     */
    private void load() {
        failureMessage = "";
        failed = false;
        ready = false;
        completed = false;
        final int token = ++generation;
        timer.removeCallbacksAndMessages(null);
        player.reset();
        seek.setEnabled(false);
        control.setText("加载中");
        control.setEnabled(false);
        state.setText("正在加载音频…");
        // One watchdog runs per attempt: 65 s for sunoSource sources, 45 s for cacheable ones that
        // may download first, and 25 s otherwise. It fails the attempt only if this generation is
        // still current and unprepared.
        timer.postDelayed(() -> {
            if (closed || token != generation || ready) return;
            fail("音频准备超时，请点击重试");
        }, MediaOrigin.sunoSource(source) ? 65_000
                : AudioPlaybackCache.supports(source) ? 45_000 : 25_000);
        // A file: source must pass LocalReferenceSource.checked against the cache directory. Any
        // exception there becomes a failure carrying its message.
        if (source.startsWith("file:")) {
            try {
                File reference = LocalReferenceSource.checked(cacheDirectory, source);
                Log.i("DratevikPlayback", "source=local_reference");
                player.setDataSource(reference.getAbsolutePath());
                player.prepareAsync();
            } catch (Exception e) {
                fail(e.getMessage() == null ? "参考音频无法播放，请重新选择" : e.getMessage());
            }
            return;
        }
        if (source.startsWith("content:")) {
            try {
                player.setDataSource(appContext, android.net.Uri.parse(source));
                player.prepareAsync();
            } catch (Exception e) {
                fail("音频暂时无法播放，请重试");
            }
            return;
        }
        // The cache callback runs on the main thread. The fallback stream reuses the same token,
        // so it stays under this attempt's generation and watchdog.
        if (AudioPlaybackCache.supports(source)) {
            AudioPlaybackCache.prepare(appContext, source, (file, error) -> {
                if (closed || token != generation) return;
                if (error != null) {
                    // Fall back to streaming the original audio when local preparation fails.
                    loadRemote(token);
                    return;
                }
                try {
                    Log.i("DratevikPlayback",
                            "source=local_wave prepared_file_ms="
                                    + (SystemClock.elapsedRealtime() - started));
                    state.setText("正在准备播放…");
                    player.setDataSource(file.getAbsolutePath());
                    player.prepareAsync();
                } catch (Exception e) {
                    fail("音频暂时无法播放，请重试");
                }
            });
            return;
        }
        loadRemote(token);
    }

    /**
     * MediaRoute turns the source into a playable URL, and an error from it is shown through fail
     * as given.
     */
    private void loadRemote(int token) {
        MediaRoute.resolve(source, (url, error) -> {
            if (closed || token != generation) return;
            if (error != null) {
                fail(error);
                return;
            }
            try {
                Log.i("DratevikPlayback",
                        "source_host=" + URI.create(url).getHost()
                                + " resolved_ms=" + (SystemClock.elapsedRealtime() - started));
                state.setText("正在缓冲音频…");
                player.setDataSource(url);
                player.prepareAsync();
            } catch (Exception e) {
                fail("音频暂时无法加载，请点击重试");
            }
        });
    }

    private void fail(String message) {
        if (closed) return;
        failureMessage = UiError.message(message);
        // Advancing the generation drops any callback still in flight from this attempt, and
        // invalidating the route makes a retry resolve afresh. The control stays enabled so that
        // toggle can call load again.
        generation++;
        failed = true;
        ready = false;
        MediaRoute.invalidate(source);
        timer.removeCallbacksAndMessages(null);
        player.reset();
        seek.setEnabled(false);
        control.setEnabled(true);
        control.setText("重试");
        state.setText(failureMessage);
    }

    String failure() { return failureMessage; }

    boolean open() { return !closed; }

    /**
     * Returns 0 until the player is prepared, after close, or if the player is in a state where
     * the query throws; position behaves the same way.
     */
    int duration() {
        try {
            return ready && !closed ? player.getDuration() : 0;
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    int position() {
        try {
            return ready && !closed ? player.getCurrentPosition() : 0;
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    /**
     * The value is clamped to 0..duration: 90000 on a 60000 ms track seeks to 60000, and -5 seeks
     * to 0. The call is ignored until the player is prepared.
     */
    void seekTo(int value) {
        if (!ready || closed) return;
        completed = false;
        player.seekTo(Math.max(0, Math.min(value, duration())));
    }

    boolean hasSource(String value) {
        return !closed && source.equals(value);
    }

    boolean playing(String value) {
        return hasSource(value) && ready && player.isPlaying();
    }

    /**
     * Covers loading and downloading but not the failed state. matches, by contrast, needs a
     * prepared player whether or not it is playing.
     */
    boolean preparing(String value) {
        return hasSource(value) && !ready && !failed;
    }

    boolean matches(String value) {
        return !closed && ready && source.equals(value);
    }

    /**
     * Reschedules itself every 500 ms until close, fail or load clears the handler. It only
     * touches the views when their value has changed.
     */
    private void tick() {
        if (closed || !ready) return;
        if (!dragging && !completed) {
            int currentPosition = player.getCurrentPosition();
            if (seek.getProgress() != currentPosition) seek.setProgress(currentPosition);
            String label = time(currentPosition) + " / " + time(player.getDuration());
            if (!label.contentEquals(state.getText())) state.setText(label);
        }
        timer.postDelayed(this::tick, 500);
    }

    /**
     * Minutes do not roll over into hours: 125000 ms gives "2:05", and 3725000 ms gives "62:05".
     */
    private static String time(int millis) {
        return String.format(Locale.ROOT, "%d:%02d", millis / 60000, millis / 1000 % 60);
    }

    /**
     * The same button retries after a failure, does nothing while loading, pauses while playing,
     * and otherwise plays, rewinding to the start first if the track had finished.
     */
    void toggle() {
        if (closed) return;
        if (failed) { load(); return; }
        if (!ready) return;
        if (player.isPlaying()) { pause(); return; }
        if (completed) { completed = false; player.seekTo(0); }
        player.start();
        control.setText("暂停");
    }

    void pause() {
        allowAutoplay = false;
        if (!ready || closed || !player.isPlaying()) return;
        player.pause();
        control.setText("播放");
    }

    /**
     * Can be called more than once. The listeners and public methods check closed before using the
     * released player.
     */
    void close() {
        if (closed) return;
        closed = true;
        timer.removeCallbacksAndMessages(null);
        player.release();
        dock.removeAllViews();
        dock.setVisibility(View.GONE);
    }

    /**
     * Draws its icon in a 44-unit square centred on the view and scaled by the smaller side, so a
     * view 88 px on its smaller side draws at scale 2.
     */
    private static final class PlaybackButton extends View {
        private final boolean artwork;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();
        private String mode = "加载中";

        PlaybackButton(MainActivity activity, boolean artwork) {
            super(activity);
            this.artwork = artwork;
            if (!artwork) {
                setFocusable(true);
                setContentDescription("正在加载音频");
            }
        }

        /**
         * The label picks the icon drawn in onDraw and also sets the accessibility description.
         */
        void setText(String value) {
            mode = value;
            setContentDescription(value.equals("加载中") ? "正在加载音频" : value + "音频");
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            float scale = Math.min(getWidth(), getHeight()) / 44f;
            canvas.scale(scale, scale);
            paint.setColor(artwork ? NativeUi.ACCENT : NativeUi.INK);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (artwork) {
                // Five bars 4.5 units apart, centred on zero with x running from -9 to 9, each 2.8
                // units wide.
                float[] heights = {5, 10, 14, 8, 4};
                for (int i = 0; i < 5; i++) {
                    float x = (i - 2) * 4.5f;
                    canvas.drawRoundRect(x - 1.4f, -heights[i] / 2f, x + 1.4f,
                            heights[i] / 2f, 1.4f, 1.4f, paint);
                }
            } else if (mode.equals("暂停")) {
                canvas.drawRoundRect(-6, -7, -2, 7, 1, 1, paint);
                canvas.drawRoundRect(2, -7, 6, 7, 1, 1, paint);
            } else if (mode.equals("播放")) {
                path.reset();
                path.moveTo(-4, -8);
                path.lineTo(8, 0);
                path.lineTo(-4, 8);
                path.close();
                canvas.drawPath(path, paint);
            } else if (mode.equals("加载中")) {
                // Three dots 6 units apart at partial opacity; the alpha is restored so later
                // draws are opaque.
                paint.setAlpha(130);
                for (int i = -1; i <= 1; i++) canvas.drawCircle(i * 6, 0, 1.8f, paint);
                paint.setAlpha(255);
            } else {
                // Any other label, such as retry or replay, draws a circular arrow: a stroked arc
                // starting at -55° and sweeping 290°, with a small head.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(-7, -7, 7, 7, -55, 290, false, paint);
                path.reset();
                path.moveTo(1, -8);
                path.lineTo(6, -7);
                path.lineTo(5, -12);
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }
}
