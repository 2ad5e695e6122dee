/*
 * Drives inline playback on one work result screen: audio rows that mirror the shared
 * activity.preview player, plus at most one inline VideoView. The constructor registers a scroll
 * listener and starts a 350 ms tick loop on the main looper, and both call refresh(), which
 * redraws every row and decides whether activity.playerDock is shown. Everything stops doing work
 * once current() turns false: the activity is destroyed, its screen changes, or close() has run.
 * close() must be called to detach the scroll listener, stop any video and restore the dock.
 */
package net.dratevik.app;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Locale;

final class WorkResultPlayer {
    private final MainActivity activity;
    private final NativeUi ui;
    /**
     * Screen id captured at construction; current() compares it with activity.screen so a player
     * left over from a previous screen goes idle.
     */
    private final int screen;
    /**
     * Bound to the main looper so tick() and refresh() always touch views on the UI thread.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final ArrayList<AudioRow> rows = new ArrayList<>();
    /**
     * Kept as a field because close() must remove this same listener instance.
     */
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::refresh;
    private VideoView video;
    private FrameLayout videoHost;
    private ProgressBar videoLoading;
    private Runnable videoStopped;
    /**
     * Set only by close() and never reset, so a closed player stays inert.
     */
    private boolean closed;

    WorkResultPlayer(MainActivity activity, int screen) {
        this.activity = activity;
        this.screen = screen;
        this.ui = activity.ui;
        activity.contentScroll.getViewTreeObserver().addOnScrollChangedListener(scroll);
        tick();
    }

    private boolean current() {
        return !closed && !activity.isDestroyed() && activity.screen == screen;
    }

    void clearRows() { rows.clear(); }

    /**
     * Adds a row and draws its initial state at once. Only the first two rows added since the last
     * clearRows() are prefetched; for a proxied url the cache does not support, the route is
     * resolved ahead of time and the result is discarded.
     */
    void audio(LinearLayout parent, String url, String title, double duration) {
        AudioRow row = new AudioRow(parent, url, title, duration);
        rows.add(row);
        row.refresh();
        if (rows.size() <= 2) {
            AudioPlaybackCache.prefetch(activity, url);
            if (MediaOrigin.extractProxy(url) && !AudioPlaybackCache.supports(url)) {
                MediaRoute.resolve(url, (playable, error) -> {});
            }
        }
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms gives 2:05, and 3600000 ms gives 60:00.
     */
    static String clock(int ms) {
        return String.format(Locale.ROOT, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    void video(FrameLayout host, String url, Runnable stopped) {
        if (!current()) return;
        // Replaces any earlier video without running that video's stop callback, then pauses audio
        // so the two never play together.
        stopVideo(false);
        if (activity.preview != null) activity.preview.pause();
        videoStopped = stopped;
        videoHost = host;
        video = new VideoView(activity);
        video.setBackground(null);
        host.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        ProgressBar loading = new ProgressBar(activity);
        videoLoading = loading;
        host.addView(loading, new FrameLayout.LayoutParams(ui.d(32), ui.d(32), Gravity.CENTER));
        MediaController controls = new MediaController(activity);
        controls.setAnchorView(video);
        video.setMediaController(controls);
        // Captured so listeners of a replaced VideoView can tell they are stale and ignore late
        // events.
        VideoView current = video;
        video.setOnPreparedListener(player -> {
            if (!current() || video != current) return;
            player.setLooping(false);
            // Starts only while the activity is in the foreground; otherwise the video stays
            // prepared but paused.
            if (activity.foreground) current.start();
            refresh();
        });
        video.setOnInfoListener((player, what, extra) -> {
            // The spinner stays until the first frame actually renders, not just until preparation
            // finishes.
            if (video == current && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                host.removeView(loading);
                videoLoading = null;
            }
            return false;
        });
        video.setOnCompletionListener(player -> stopVideo());
        video.setOnErrorListener((player, what, extra) -> {
            if (video == current) {
                stopVideo();
                Toast.makeText(activity, "视频暂时无法播放，请稍后重试", Toast.LENGTH_LONG).show();
            }
            // Returning true marks the error handled, so VideoView shows no default error dialog
            // and does not call the completion listener.
            return true;
        });
        video.setVideoURI(Uri.parse(url));
        // The dock is hidden while a video is shown; refresh() keeps it hidden as long as video is
        // non-null.
        activity.playerDock.setVisibility(View.GONE);
    }

    boolean hasVideo() { return video != null; }

    /**
     * Also cancels the tick loop; resume() restarts it.
     */
    void pause() {
        if (video != null) video.pause();
        timer.removeCallbacksAndMessages(null);
    }

    void resume() {
        if (!current()) return;
        // Clears pending ticks first so a second resume() cannot start a second, parallel loop.
        timer.removeCallbacksAndMessages(null);
        tick();
    }

    void stopVideo() { stopVideo(true); }

    /**
     * Fields are read and cleared before the player is stopped, so any callback that fires during
     * stopPlayback() already sees no current video. notify is false when a video is being replaced
     * or the player is closing, so the caller's callback runs only on completion, error or a
     * public stopVideo().
     */
    private void stopVideo(boolean notify) {
        VideoView current = video;
        FrameLayout host = videoHost;
        Runnable stopped = videoStopped;
        if (host != null && videoLoading != null) host.removeView(videoLoading);
        videoLoading = null;
        video = null;
        videoHost = null;
        videoStopped = null;
        if (current != null) {
            current.setOnPreparedListener(null);
            current.setOnErrorListener(null);
            current.stopPlayback();
            if (host != null) host.removeView(current);
        }
        if (stopped != null && notify) stopped.run();
    }

    private void tick() {
        if (!current()) return;
        refresh();
        // Reschedules itself only after passing the current() check, so the loop ends on its own
        // once the screen changes.
        timer.postDelayed(this::tick, 350);
    }

    /**
     * After updating the rows, the dock is shown only when the preview is open, no video is shown
     * and no row for the loaded source is visible more than 38 dp tall. A matching row showing
     * only 30 dp therefore counts as hidden, and the dock appears.
     */
    void refresh() {
        if (!current()) return;
        for (AudioRow row : rows) row.refresh();
        if (activity.preview == null || !activity.preview.open()) return;
        boolean visible = false;
        Rect local = new Rect();
        for (AudioRow row : rows) {
            if (activity.preview.hasSource(row.url) && row.view.getGlobalVisibleRect(local)
                    && local.height() > ui.d(38)) {
                visible = true;
                break;
            }
        }
        activity.playerDock.setVisibility(visible || video != null ? View.GONE : View.VISIBLE);
    }

    /**
     * The dock is shown again only if the preview is still open.
     */
    void close() {
        closed = true;
        timer.removeCallbacksAndMessages(null);
        if (activity.contentScroll.getViewTreeObserver().isAlive())
            activity.contentScroll.getViewTreeObserver().removeOnScrollChangedListener(scroll);
        stopVideo(false);
        rows.clear();
        if (activity.preview != null && activity.preview.open())
            activity.playerDock.setVisibility(View.VISIBLE);
    }

    /**
     * One audio row with a play button, a seek bar and a time label; all playback state comes from
     * activity.preview, and the row stores none besides the drag flag.
     */
    final class AudioRow {
        final String url;
        /**
         * Duration in seconds from the work metadata; it is used only for the first label, before
         * the preview reports its own duration.
         */
        final double known;
        final LinearLayout view;
        final TextView play;
        final SeekBar seek;
        final TextView time;
        /**
         * While true, refresh() leaves the seek position alone so the thumb does not jump under
         * the user's finger.
         */
        boolean dragging;

        AudioRow(LinearLayout parent, String url, String title, double duration) {
            this.url = url;
            known = duration;
            view = ui.column();
            view.setPadding(ui.d(10), ui.d(11), ui.d(10), ui.d(6));
            view.setBackground(ui.surface(NativeUi.SURFACE, 16));
            parent.addView(view);
            LinearLayout controls = ui.row();
            play = ui.button("▶", true, () -> {
                // Stops video with notification, so the video host's callback runs before audio
                // starts.
                stopVideo();
                activity.play(url, title);
                WorkResultPlayer.this.refresh();
            });
            play.setTextSize(17);
            play.setContentDescription("播放作品：" + title);
            controls.addView(play, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
            seek = new SeekBar(activity);
            seek.setContentDescription("作品播放进度");
            seek.setProgressTintList(ColorStateList.valueOf(NativeUi.ACTION));
            seek.setThumbTintList(ColorStateList.valueOf(NativeUi.ACTION));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(NativeUi.LINE));
            seek.setSplitTrack(false);
            controls.addView(seek, new LinearLayout.LayoutParams(0, ui.d(42), 1));
            view.addView(controls);
            // For example, known = 95.4 gives 95400 ms and the label "0:00 / 1:35"; without a
            // known duration, a prompt to tap play is shown.
            time = ui.text(known > 0 ? "0:00 / " + clock((int) (known * 1000)) : "点击播放，加载时长", 10,
                    NativeUi.MUTED, false);
            time.setGravity(Gravity.END);
            view.addView(time);
            seek.setEnabled(false);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
                @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {}
                // Seek units match preview.position() because refresh() sets the bar's max from
                // preview.duration().
                @Override public void onStopTrackingTouch(SeekBar bar) {
                    dragging = false;
                    if (activity.preview != null && activity.preview.hasSource(url))
                        activity.preview.seekTo(bar.getProgress());
                }
            });
        }

        void refresh() {
            AudioPreview preview = activity.preview;
            boolean loaded = preview != null && preview.hasSource(url);
            // loaded means this url is loaded in the preview. Duration and position are read only
            // when it also matches.
            boolean active = loaded && preview.matches(url);
            String mark = loaded && preview.preparing(url) ? "…"
                    : loaded && preview.playing(url) ? "Ⅱ" : "▶";
            // Text is set only when it changes, which avoids needless relayout on every 350 ms
            // tick.
            if (!mark.contentEquals(play.getText())) play.setText(mark);
            play.setContentDescription(
                    (loaded && preview.playing(url) ? "暂停" : "播放") + "音频");
            seek.setEnabled(active);
            if (active) {
                int duration = preview.duration();
                // Max is at least 1, so a zero duration before loading still leaves a usable bar.
                seek.setMax(Math.max(1, duration));
                if (!dragging) seek.setProgress(preview.position());
                String next = clock(preview.position()) + " / " + clock(duration);
                if (!next.contentEquals(time.getText())) time.setText(next);
            } else if (loaded) {
                time.setText(preview.preparing(url) ? "正在加载音频…"
                        : preview.failure().isEmpty() ? "点击播放重试" : preview.failure());
            }
        }
    }
}
