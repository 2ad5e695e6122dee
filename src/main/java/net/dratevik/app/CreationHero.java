/*
 * Builds a horizontally scrolling row of five showcase cards on the main screen, auto-advances it
 * every six seconds, and plays a muted looping preview video on whichever card is settled in view.
 * All scheduling runs on one main-thread Handler: a 6-second rotation callback, a 200 ms preview
 * poll, and, inside the detail dialog, a 500 ms loop that keeps two comparison videos in step.
 * Tapping a card opens a dialog with a music demo, a single video, or a before/after pair behind a
 * draggable split. The shared flags closed, rotating and dialog gate every callback, so close()
 * and dismissing the dialog are what stop the work.
 */
package net.dratevik.app;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/** First-screen creative showcase. It rotates cards, owns bounded video previews, and opens the existing forms. */
final class CreationHero {
    /**
     * Index in these parallel arrays is the card position used everywhere below; IDS entries are
     * passed to the creation form only for cards that are not replacement cards.
     */
    private static final String[] IDS = {"replica", "avatar", "music", "video", "clothes"};
    /**
     * Entries 0 and 4 carry the same display name; the two cards are told apart by their titles,
     * set later in card().
     */
    private static final String[] NAMES = {"AI 爆款复刻", "AI 数字人", "AI 音乐", "AI 视频", "AI 爆款复刻"};
    private static final String[] TITLES = {"同一段视频，换个新商品", "一张照片，就能开口表达", "灵感开场，即刻炸响",
            "让想象，成为电影画面", "同一段视频，换一身新风格"};
    private static final String[] NOTES = {"替换手提包，让商品自然融入画面", "添加照片与配音，生成数字人口播",
            "电子节拍 · 电影配乐 · 你的专属主场", "MiniMax H3 · 电影级光影与镜头", "保留人物与动作，自然更换服装"};
    final MainActivity activity;
    private final NativeUi ui;
    private final HorizontalScrollView scroll;
    private final LinearLayout cards;
    private final TextView counter;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private MediaPlayer musicDemo;
    private final ArrayList<Clip> clips = new ArrayList<>();
    /**
     * Only initialised to true; a touch, go() or detail() sets it false and nothing in this class
     * sets it back, so auto-rotation ends after the first interaction.
     */
    private boolean rotating = true;
    /**
     * Starts on the fourth card (index 3), which is why the counter's initial text reads 04 / 05.
     */
    private int active = 3;
    private Dialog dialog;
    /**
     * Set once by close(); every posted callback checks it first and returns, so no work continues
     * after teardown.
     */
    private boolean closed;
    private SeekBar compareSeek;
    private ValueAnimator compareAnimator;
    /**
     * True while the comparison slider should follow the animator; a finger on the slider or the
     * toggle chip turns it off.
     */
    private boolean compareAuto;
    /**
     * Horizontal distance in pixels between the left edges of neighbouring cards: card width plus
     * the 10dp gap.
     */
    private int step;

    CreationHero(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        cards = ui.row();
        scroll.addView(cards);
        // Initial card width in dp is the screen width less 54dp, capped at 500 and, on the next
        // line, floored at 240; e.g. a 360dp screen gives 306dp, so step = d(306) + d(10). The
        // layout listener below replaces this with the real width.
        int width = Math.min(500, activity.getResources().getConfiguration().screenWidthDp - 54);
        step = ui.d(Math.max(240, width)) + ui.d(10);
        for (int i = 0; i < IDS.length; i++) card(i);
        activity.body.addView(scroll, new LinearLayout.LayoutParams(-1, ui.d(258)));
        counter = ui.text("04 / 05 · 左右滑动查看", 10, NativeUi.MUTED, false);
        counter.setPadding(0, ui.d(10), 0, 0);
        activity.body.addView(counter); ui.space(activity.body, 12);
        // Once the scroll view is laid out, each card is resized to exactly the visible width so
        // one card fills the view; the early return avoids re-laying out when step already
        // matches.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int visible = right - left;
            if (visible <= 0 || step == visible + ui.d(10)) return;
            step = visible + ui.d(10);
            for (int i = 0; i < cards.getChildCount(); i++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cards.getChildAt(i).getLayoutParams();
                // The last card gets no right margin so the final scroll position lands flush with
                // its edge.
                params.width = visible; params.rightMargin = i == IDS.length - 1 ? 0 : ui.d(10);
                cards.getChildAt(i).setLayoutParams(params);
            }
            // Re-scrolls to the active card because the old offset was computed with the previous
            // step.
            scroll.scrollTo(active * step, 0);
        });
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Records the time so previewTick waits for scrolling to settle before starting a
            // video.
            lastScrollChange = SystemClock.uptimeMillis();
            // Nearest card by rounding offset/step, clamped to 0..4; e.g. with step 1000px an
            // offset of 2600 gives round(2.6) = 3.
            active = Math.max(0, Math.min(IDS.length - 1, Math.round((float) x / step)));
            counter.setText(String.format(Locale.ROOT, "%02d / 05 · 左右滑动查看", active + 1));
        });
        scroll.setOnTouchListener((view, event) -> {
            // A finger down ends auto-rotation and drops any pending advance.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { rotating = false; timer.removeCallbacks(advance); }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                timer.postDelayed(() -> { if (!closed) scroll.smoothScrollTo(Math.round((float) scroll.getScrollX() / step) * step, 0); }, 180);
            // Returning false lets the scroll view still handle the touch and scroll normally.
            return false;
        });
        // Posted because the row has no width yet during construction, so scrolling immediately
        // would have no effect.
        scroll.post(() -> { if (!closed) scroll.scrollTo(active * step, 0); });
        schedule(); resume();
    }

    /**
     * An empty entry means the card has no poster image and card() shows a glyph instead; index 2
     * is the music card.
     */
    private static final String[] POSTERS = {"product-clean-preview.jpg", "avatar-demo.jpg", "", "h3-cinema.jpg", "clothes-clean-preview.jpg"};

    private final Runnable advance = this::tick;
    /**
     * Removing first keeps at most one advance pending, however often schedule() is called.
     */
    private void schedule() { timer.removeCallbacks(advance); if (rotating && !closed) timer.postDelayed(advance, 6000); }
    private void tick() {
        if (closed || !rotating) return;
        Rect visible = new Rect();
        // Advances only when the app is in the foreground, no dialog is open, and more than 130dp
        // of the row is on screen; otherwise this tick is skipped but rescheduled.
        if (activity.foreground && dialog == null && scroll.getGlobalVisibleRect(visible) && visible.height() > ui.d(130))
            scroll.smoothScrollTo((active + 1) % IDS.length * step, 0);
        schedule();
    }

    /**
     * One overlay frame per card, filled in by card(); previews are attached to and removed from
     * these.
     */
    private final FrameLayout[] previewStages = new FrameLayout[IDS.length];
    private final ArrayList<Clip> previewClips = new ArrayList<>();
    /**
     * Index of the card whose preview is showing, or -1 for none.
     */
    private int previewIndex = -1;
    private long lastScrollChange;
    /**
     * Polls every 200 ms for as long as it runs, rather than reacting to individual scroll or
     * visibility events.
     */
    private final Runnable previewTick = new Runnable() { @Override public void run() {
        if (closed) return;
        // Stops the preview while the hero is hidden; starts the active card's preview once scrolling has settled.
        Rect visible = new Rect();
        if (!activity.foreground || dialog != null || !scroll.isAttachedToWindow() || !scroll.getGlobalVisibleRect(visible) || visible.height() <= ui.d(130)) stopPreview();
        else if (previewIndex != active && SystemClock.uptimeMillis() - lastScrollChange > 220) startPreview(active);
        timer.postDelayed(this, 200);
    }};

    private void stopPreview() {
        for (Clip clip : previewClips) clip.close();
        previewClips.clear();
        // Removes the clip views and labels from the stage that held them so the card's static art
        // shows again.
        if (previewIndex >= 0 && previewStages[previewIndex] != null) previewStages[previewIndex].removeAllViews();
        previewIndex = -1;
    }

    private void startPreview(int index) {
        // previewIndex is set even for the music card so the poll does not call startPreview again
        // on every tick.
        stopPreview(); previewIndex = index;
        if (index == 2) return; // The music card has no video preview.
        FrameLayout stage = previewStages[index];
        String source = isReplacement(index) ? (index == 4 ? "clothes-clean-preview" : "product-clean-preview") :
                index == 1 ? "avatar-demo" : "h3-cinema";
        // The fourth argument asks for centre-crop (only the cinema card); the fifth uses the
        // narrow right-aligned frame that matches the avatar card's portrait.
        Clip clip = new Clip(stage, source + ".mp4", POSTERS[index], index == 3, index == 1);
        if (isReplacement(index)) clip.poster.setBackgroundColor(0xFFF6EFD9);
        previewClips.add(clip);
        clip.prepare(() -> {
            // Starts only if this card is still the one previewed and no dialog has opened while
            // the video was preparing.
            if (!closed && previewIndex == index && dialog == null) clip.start();
        }, () -> {
            // On failure the clip is dropped but previewIndex stays set, so the same card is not
            // retried until another card becomes active.
            clip.close(); stage.removeAllViews();
        });
        if (isReplacement(index)) {
            LinearLayout labels = ui.row();
            TextView before = ui.text("原片", 10, 0xFFFFFFFF, true), after = ui.text("替换后", 10, 0xFFFFFFFF, true);
            before.setPadding(ui.d(15), 0, 0, 0); after.setGravity(Gravity.END); after.setPadding(0, 0, ui.d(15), 0);
            labels.addView(before, new LinearLayout.LayoutParams(0, -2, 1)); labels.addView(after, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-1, -2);
            // Inside this block isReplacement is always true, so the labels sit 116dp down, near
            // the bottom of the 142dp frame strip.
            labelParams.topMargin = ui.d(isReplacement(index) ? 116 : 54);
            if (isReplacement(index)) {
                labelParams.width = ui.d(160); labelParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                before.setText("原片"); after.setText(index == 4 ? "换装后" : "替换后");
            }
            stage.addView(labels, labelParams);
        }
    }

    /**
     * Removing before posting guarantees a single preview poll loop even when resume() is called
     * repeatedly.
     */
    void resume() { if (!closed) { timer.removeCallbacks(previewTick); timer.post(previewTick); } }

    private static String sample(int index, boolean after) {
        // Builds asset base names: index 4 gives "clothes-before"/"clothes-after", any other index
        // "product-before"/"product-after"; callers add .mp4 or .jpg.
        return (index == 4 ? "clothes" : "product") + (after ? "-after" : "-before");
    }

    /**
     * Cards 0 and 4 are the before/after replacement cards; they share layout, labels and the
     * comparison dialog.
     */
    private static boolean isReplacement(int index) { return index == 0 || index == 4; }

    private void animateComparison() {
        // Needs a live slider; compareSeek exists only while a replacement dialog is open.
        if (compareSeek == null) return;
        // Built lazily and reused; it sweeps 0..1000 over 3 s and back forever, and pushes values
        // into the slider only while compareAuto is on.
        if (compareAnimator == null) { compareAnimator = ValueAnimator.ofInt(0, 1000); compareAnimator.setDuration(3000); compareAnimator.setRepeatMode(ValueAnimator.REVERSE); compareAnimator.setRepeatCount(ValueAnimator.INFINITE); compareAnimator.setInterpolator(new LinearInterpolator()); compareAnimator.addUpdateListener(animation -> { if (compareAuto && compareSeek != null) compareSeek.setProgress((Integer) animation.getAnimatedValue()); }); }
        // Resumes a paused sweep, or starts a fresh one 1500 ms in, i.e. at value 500, matching
        // the slider's initial midpoint so the split does not jump.
        if (compareAuto) { if (compareAnimator.isPaused()) compareAnimator.resume(); else if (!compareAnimator.isStarted()) { compareAnimator.start(); compareAnimator.setCurrentPlayTime(1500L); } }
    }

    /**
     * Static before/after image pair split down the middle, drawn from two JPEG assets instead of
     * video.
     */
    private final class CompareCover extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap before, after;
        CompareCover(int index) {
            super(activity); before = read(sample(index, false) + ".jpg"); after = read(sample(index, true) + ".jpg");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        private Bitmap read(String file) {
            try (InputStream stream = activity.getAssets().open("creation-hero/" + file)) {
                // inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
                return BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception e) { return null; }
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Left half shows the "before" frame over the "after" frame.
            draw(canvas, after);
            // The clip limits the before image to the left half; save/restore keeps the clip from
            // affecting the line and labels drawn next.
            canvas.save(); canvas.clipRect(0f, 0f, getWidth() / 2f, getHeight()); draw(canvas, before); canvas.restore();
            paint.setColor(0xFFF5D57D); paint.setStrokeWidth(ui.d(1)); canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), paint);
            paint.setColor(0xFFFFFFFF); paint.setTextSize(ui.d(10)); paint.setShadowLayer(3, 0, 1, 0xFF000000);
            canvas.drawText("原片", ui.d(15), ui.d(62), paint);
            canvas.drawText("替换后", getWidth() - ui.d(50), ui.d(62), paint);
            paint.clearShadowLayer();
        }
        /**
         * Centre-crops the bitmap into the view.
         */
        private void draw(Canvas canvas, Bitmap bitmap) {
            if (bitmap == null) return;
            // Takes the larger ratio so the image covers the view; e.g. a 200x200 bitmap in a
            // 300x150 view scales by max(1.5, 0.75) = 1.5 to 300x300 and is drawn from y = -75 to
            // 225.
            float scale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
            canvas.drawBitmap(bitmap, null, new RectF((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2), paint);
        }
    }

    /**
     * One muted, looping asset video on a TextureView with a poster image over it until playback
     * starts; it is created on a stage, prepared with callbacks, then started, paused and finally
     * closed.
     */
    private final class Clip implements TextureView.SurfaceTextureListener {
        private final FrameLayout container;
        private final TextureView texture;
        private final ImageView poster;
        private final String file;
        private final boolean crop;
        private MediaPlayer player;
        private Surface surface;
        private Runnable ready, failed;
        /**
         * prepared is set by the player's prepared callback; started tracks start/pause; seeking
         * blocks new seeks until the previous one completes.
         */
        private boolean prepared, started, seeking;
        private long lastSeek;
        Clip(FrameLayout stage, String fileName, String posterFile) { this(stage, fileName, posterFile, false); }
        Clip(FrameLayout stage, String fileName, String posterFile, boolean centerCrop) { this(stage, fileName, posterFile, centerCrop, false); }
        Clip(FrameLayout stage, String fileName, String posterFile, boolean centerCrop, boolean compare) {
            crop = centerCrop; file = fileName;
            container = new FrameLayout(activity);
            // The compare layout is a 152dp frame aligned to the end with an 8dp margin; otherwise
            // the clip fills the stage.
            FrameLayout.LayoutParams cover = new FrameLayout.LayoutParams(compare ? ui.d(152) : -1, -1, compare ? Gravity.END : Gravity.TOP);
            if (compare) { cover.rightMargin = ui.d(8); container.setBackgroundColor(0xFFBDC8B6); }
            stage.addView(container, cover);
            // Only the compare layout uses a non-opaque texture.
            texture = new TextureView(activity); texture.setOpaque(!compare); container.addView(texture, new FrameLayout.LayoutParams(-1, -1)); texture.setSurfaceTextureListener(this);
            poster = new ImageView(activity); poster.setScaleType(centerCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER); poster.setBackgroundColor(compare ? 0xFFBDC8B6 : 0xFF20271F);
            // A missing or unreadable poster is ignored, leaving only the background colour.
            if (!posterFile.isEmpty()) try (InputStream in = activity.getAssets().open("creation-hero/" + posterFile)) { poster.setImageBitmap(android.graphics.BitmapFactory.decodeStream(in)); } catch (Exception ignored) { }
            container.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        }
        /**
         * If the surface is not available yet, loading is deferred to onSurfaceTextureAvailable,
         * which reuses the callbacks stored here; an already prepared clip reports ready at once.
         */
        void prepare(Runnable onReady, Runnable onFailure) { ready = onReady; failed = onFailure; if (prepared) onReady.run(); else if (texture.isAvailable()) load(); }
        private void load() {
            // Skips a second load, and any load after close() has cleared the ready callback.
            if (player != null || ready == null) return;
            try {
                player = new MediaPlayer(); surface = new Surface(texture.getSurfaceTexture()); player.setSurface(surface);
                player.setVolume(0, 0); player.setLooping(true);
                // Plays straight from the asset file through its offset and length, so the video
                // is not copied out first.
                try (AssetFileDescriptor descriptor = activity.getAssets().openFd("creation-hero/" + file)) { player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()); }
                // Fits the video before reporting ready so the first frame shown already has the
                // right aspect.
                player.setOnPreparedListener(mp -> { prepared = true; fit(); if (ready != null) ready.run(); });
                player.setOnSeekCompleteListener(mp -> seeking = false);
                // Returning true marks the error as handled.
                player.setOnErrorListener((mp, what, extra) -> { if (failed != null) failed.run(); return true; });
                player.prepareAsync();
            } catch (Exception e) { if (failed != null) failed.run(); }
        }
        @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) { load(); }
        /**
         * Releases the player with its surface; returning true lets the TextureView release the
         * SurfaceTexture itself.
         */
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) { close(); return true; }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { fit(); }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { }
        /**
         * TextureView stretches video to fill the view, so the transform scales it back to its own
         * aspect ratio.
         */
        void fit() {
            if (player == null || texture.getWidth() == 0 || player.getVideoWidth() == 0) return;
            float viewWidth = texture.getWidth(), viewHeight = texture.getHeight(), videoWidth = player.getVideoWidth(), videoHeight = player.getVideoHeight();
            // Fit uses the smaller ratio, crop the larger; e.g. 1920x1080 into 300x200 gives
            // 0.15625 for fit (300x168.75, matrix 1 x 0.84375) and 0.185 for crop (355.5x200,
            // matrix 1.185 x 1), both scaled about the view centre.
            float scale = crop ? Math.max(viewWidth / videoWidth, viewHeight / videoHeight) : Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
            Matrix matrix = new Matrix(); matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2, viewHeight / 2); texture.setTransform(matrix);
        }
        /**
         * Ignored while a seek is still running; lastSeek lets the sync policy space out further
         * seeks.
         */
        void seek(int position) { if (player != null && prepared && !seeking) { seeking = true; lastSeek = SystemClock.uptimeMillis(); player.seekTo(position, MediaPlayer.SEEK_CLOSEST); } }
        /**
         * Hiding the poster reveals the playing video underneath.
         */
        void start() { if (player != null && prepared) { player.start(); started = true; poster.setVisibility(View.GONE); } }
        void pause() { if (player != null && prepared) { player.pause(); started = false; } }
        /**
         * Clearing the callbacks stops load() from running again and keeps the player's ready and
         * error listeners from calling back into a closed clip.
         */
        void close() { ready = null; failed = null; if (player != null) { player.release(); player = null; } if (surface != null) { surface.release(); surface = null; } started = prepared = false; }
    }

    /**
     * Wraps any index into 0..4 before scrolling; e.g. -1 becomes (-1 + 5) % 5 = 4.
     */
    private void go(int index) { rotating = false; schedule(); active = (index + IDS.length) % IDS.length; scroll.smoothScrollTo(active * step, 0); }

    private void card(int index) {
        FrameLayout card = new FrameLayout(activity); card.setBackground(ui.surface(0xFFA7B397, 22)); card.setClipToOutline(true);
        // Width uses the initial step; the layout listener later sets the real width.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(step - ui.d(10), -1); cardParams.rightMargin = ui.d(10); cards.addView(card, cardParams);
        ImageView art = new ImageView(activity); art.setScaleType(index == 3 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER); card.addView(art, new FrameLayout.LayoutParams(-1, -1));
        // The poster is decoded at half size; a failed load falls back to the app drawable, and an
        // empty name shows a glyph instead.
        if (!POSTERS[index].isEmpty()) try (InputStream in = activity.getAssets().open("creation-hero/" + POSTERS[index])) {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options(); options.inSampleSize = 2; art.setImageBitmap(android.graphics.BitmapFactory.decodeStream(in, null, options));
        } catch (Exception fallback) { art.setImageResource(R.drawable.ic_dratevik); } else {
            TextView glyph = ui.text(index == 2 ? "♫" : index == 1 ? "◉" : "✧", 82, 0xFFF9EDC4, true); glyph.setGravity(Gravity.CENTER); card.addView(glyph, new FrameLayout.LayoutParams(-1, ui.d(150)));
        }
        if (index == 2) card.addView(new MusicHeroArt(activity), new FrameLayout.LayoutParams(-1, -1));
        // The preview stage is added after the art so a playing clip covers it, and before the
        // shade and text so those stay on top.
        FrameLayout stage = new FrameLayout(activity); previewStages[index] = stage; card.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        if (index == 1) {
            card.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFF9EAC95, 0xFFBDC8B6}));
            FrameLayout.LayoutParams portrait = new FrameLayout.LayoutParams(ui.d(152), -1, Gravity.END);
            // The avatar art occupies the same 152dp end-aligned frame as that card's preview
            // clip, so poster and video line up.
            portrait.rightMargin = ui.d(8); art.setLayoutParams(portrait);
        }
        View shade = new View(activity); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x100F2416, 0x18172416, 0xEF1E2D21}));
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        if (isReplacement(index)) {
            // Replacement cards show their frames in a 142dp top strip on a light surface.
            card.setBackground(ui.surface(0xFFF6EFD9, 22)); shade.setVisibility(View.GONE); stage.setLayoutParams(new FrameLayout.LayoutParams(-1, ui.d(142), Gravity.TOP));
            art.setLayoutParams(new FrameLayout.LayoutParams(-1, ui.d(142), Gravity.TOP));
            for (int i = 0; i < card.getChildCount(); i++) {
                View child = card.getChildAt(i);
                // Any CompareCover among the card's children is moved into the same top strip.
                if (child instanceof CompareCover) child.setLayoutParams(new FrameLayout.LayoutParams(-1, ui.d(142), Gravity.TOP));
            }
        }
        TextView type = ui.text(NAMES[index], 10, NativeUi.INK, true); type.setPadding(ui.d(9), ui.d(6), ui.d(9), ui.d(6)); type.setBackground(ui.surface(0xEFFFFFF6, 20));
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START); labelParams.setMargins(ui.d(13), ui.d(13), 0, 0); card.addView(type, labelParams);
        LinearLayout copy = ui.column(); copy.setPadding(ui.d(15), 0, ui.d(15), ui.d(14));
        TextView title = ui.text(TITLES[index], 21, 0xFFFFFFFF, true); title.setMaxLines(2);
        if (isReplacement(index)) {
            title.setText(index == 4 ? "一套穿搭，一个新主场" : "复刻好创意，换上你的商品");
            title.setTextSize(17); title.setTextColor(NativeUi.INK);
        }
        // The avatar card's title takes 60% of the card width so it stays clear of the portrait on
        // the right.
        copy.addView(title, new LinearLayout.LayoutParams(index == 1 ? (step - ui.d(10)) * 6 / 10 : -1, -2));
        ui.space(copy, 7);
        copy.addView(ui.text(NOTES[index], 10, isReplacement(index) ? NativeUi.MUTED : 0xFFE2E6D8, false)); ui.space(copy, 11);
        // Left button opens the detail dialog; the right one opens the creation form.
        LinearLayout actions = ui.row(); TextView preview = ui.button(isReplacement(index) ? "查看完整对比 ↗" : index == 2 ? "试听音乐示例 ▷" : "播放效果示例 ▷", false, () -> detail(index));
        preview.setTextColor(isReplacement(index) ? NativeUi.INK : 0xFFFFFFFF); preview.setTextSize(11); preview.setBackgroundColor(Color.TRANSPARENT);
        if (isReplacement(index)) { preview.setText(index == 4 ? "查看换装前后对比 ↗" : "查看前后对比 ↗"); preview.setBackground(ui.surface(0xFFF1D77D, 18)); }
        preview.setPadding(0, ui.d(8), 0, ui.d(8));
        actions.addView(preview, new LinearLayout.LayoutParams(0, -2, 1));
        TextView start = ui.button("开始创作 →", true, () -> open(index)); start.setTextSize(11); start.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8)); actions.addView(start); copy.addView(actions); card.addView(copy, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    private void open(int index) {
        if (dialog != null) dialog.dismiss();
        // Both replacement cards open the same replica tool, so the clothes card does not pass its
        // own id.
        if (isReplacement(index)) activity.toolbox.open("replica"); else activity.aiCreation.open(IDS[index]);
    }

    private void detail(int index) {
        // The card preview is stopped so only the dialog's media plays.
        stopPreview();
        // play is a one-slot array so the click lambdas can reach a button created later; it stays
        // empty for the music card.
        final TextView[] play = new TextView[1]; compareAuto = true; rotating = false; timer.removeCallbacks(advance);
        if (activity.preview != null) activity.preview.pause();
        dialog = new Dialog(activity); LinearLayout view = ui.column(); view.setPadding(ui.d(18), ui.d(18), ui.d(18), ui.d(20));
        view.setBackground(ui.surface(NativeUi.BG, 24));
        LinearLayout head = ui.row(); head.addView(ui.text(NAMES[index] + (isReplacement(index) ? " · 前后对比" : ""), 18, NativeUi.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(ui.chip("关闭", false, () -> dialog.dismiss())); view.addView(head); ui.space(view, 12);
        if (index == 2) {
            MusicHeroArt stage = new MusicHeroArt(activity); view.addView(stage, new LinearLayout.LayoutParams(-1, ui.d(155)));
            TextView demo = ui.button("▷ 试听动感示例", false, () -> { });
            demo.setOnClickListener(v -> {
                try {
                    // The demo player is created on the first tap and reused for the life of the
                    // dialog.
                    if (musicDemo != null) {
                        // An existing player toggles between pause and resume.
                        if (musicDemo.isPlaying()) { musicDemo.pause(); demo.setText("▷ 继续试听"); }
                        else { musicDemo.start(); demo.setText("Ⅱ 暂停试听"); }
                        return;
                    }
                    musicDemo = new MediaPlayer();
                    try (AssetFileDescriptor source = activity.getAssets().openFd("creation-hero/music-energetic.mp3")) {
                        musicDemo.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
                    }
                    demo.setEnabled(false); demo.setText("正在准备…");
                    // Starts only if the dialog is still open and the app is in the foreground
                    // once preparation finishes.
                    musicDemo.setOnPreparedListener(mp -> { if (dialog != null && activity.foreground) { mp.start(); demo.setText("Ⅱ 暂停试听"); demo.setEnabled(true); } });
                    musicDemo.setOnCompletionListener(mp -> demo.setText("▷ 再次试听"));
                    musicDemo.setOnErrorListener((mp, what, extra) -> { demo.setText("试听暂不可用"); return true; });
                    musicDemo.prepareAsync();
                } catch (Exception audioUnavailable) { demo.setText("试听暂不可用"); }
            });
            view.addView(demo);
            view.addView(ui.text("项目现有动感配乐示例 · 非本次生成", 10, NativeUi.MUTED, false));
            view.addView(ui.text(NOTES[index], 14, NativeUi.INK, false)); ui.space(view, 12);
            view.addView(ui.text(index == 1 ? "选择人物图片 → 添加口播音频 → 预览生成" : "描述音乐风格 → 选择人声或纯音乐 → 开始创作", 12, NativeUi.MUTED, false));
            view.addView(ui.text("功能介绍；真实作品可在生成后前往作品页播放。", 11, NativeUi.MUTED, false));
        } else {
            FrameLayout stage = new FrameLayout(activity); stage.setBackgroundColor(0xFF20271F);
            // Video height is 48% of the screen height, capped at 380dp; e.g. 700dp gives 336dp.
            int videoHeight = ui.d(Math.min(380, (int) (activity.getResources().getConfiguration().screenHeightDp * 0.48)));
            view.addView(stage, new LinearLayout.LayoutParams(-1, videoHeight));
            final Clip[] clip = new Clip[1];
            // Replacement cards use the before asset here; other cards use the avatar or cinema
            // video.
            clip[0] = new Clip(stage, isReplacement(index) ? sample(index, false) + ".mp4" : index == 1 ? "avatar-demo.mp4" : "h3-cinema.mp4", isReplacement(index) ? sample(index, false) + ".jpg" : POSTERS[index]); clips.add(clip[0]);
            if (isReplacement(index)) {
                final Clip after = new Clip(stage, sample(index, true) + ".mp4", sample(index, true) + ".jpg"); clips.add(after);
                // Both clips fill the stage; the after clip is clipped to the right half, so the
                // before clip shows on the left.
                stage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> after.container.setClipBounds(new Rect(stage.getWidth() / 2, 0, stage.getWidth(), stage.getHeight())));
                LinearLayout labels = ui.row(); TextView before = ui.text("原片", 11, 0xFFFFFFFF, true), afterText = ui.text("替换后", 11, 0xFFFFFFFF, true);
                before.setPadding(ui.d(10), ui.d(9), 0, 0); afterText.setGravity(Gravity.END); afterText.setPadding(0, ui.d(9), ui.d(10), 0);
                labels.addView(before, new LinearLayout.LayoutParams(0, -2, 1)); labels.addView(afterText, new LinearLayout.LayoutParams(0, -2, 1)); stage.addView(labels, new FrameLayout.LayoutParams(-1, -2));
                SeekBar slider = new SeekBar(activity); compareSeek = slider; slider.setMax(1000); slider.setProgress(500); slider.setContentDescription("原片与替换后对比位置");
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Moves the split: the after clip shows from progress/1000 of the width; e.g.
                    // 250 on a 400px stage starts it at x = 100.
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { after.container.setClipBounds(new Rect(stage.getWidth() * progress / 1000, 0, stage.getWidth(), stage.getHeight())); }
                    // A finger on the slider turns off automatic sweeping so the user's position
                    // holds.
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { compareAuto = false; if (compareAnimator != null) compareAnimator.pause(); }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                ui.space(view, 8); view.addView(ui.text("拖动滑杆查看变化 · 静音对比", 11, NativeUi.MUTED, false)); view.addView(slider);
                view.addView(ui.chip("自动对比 / 手动拖动", false, () -> { compareAuto = !compareAuto; if (compareAuto) animateComparison(); else if (compareAnimator != null) compareAnimator.pause(); Toast.makeText(activity, compareAuto ? "已开启自动对比" : "已暂停自动对比", Toast.LENGTH_SHORT).show(); }));
            }
            play[0] = ui.button("▷ 播放示例", false, () -> { });
            play[0].setTextSize(13);
            play[0].setOnClickListener(v -> {
                // The first clip's started flag stands for the whole set; when playing, every clip
                // and the sweep pause.
                if (clip[0].started) { for (Clip existing : clips) existing.pause(); if (compareAnimator != null) compareAnimator.pause(); play[0].setText("▷ 播放示例"); return; }
                play[0].setText("加载中…"); play[0].setEnabled(false);
                // loaded is an array so the callbacks can increment it; needed is 1 for a single
                // video, 2 for a pair.
                int[] loaded = {0}; int needed = clips.size();
                // Playback starts only once every clip has reported ready.
                for (Clip candidate : clips) candidate.prepare(() -> { if (++loaded[0] == needed) { for (Clip existing : clips) existing.start(); animateComparison(); play[0].setEnabled(true); play[0].setText("Ⅱ 暂停示例"); timer.removeCallbacks(synchronize); timer.post(synchronize); } }, () -> {
                    // Any failure pauses all clips and disables the button until the dialog is
                    // reopened.
                    for (Clip existing : clips) existing.pause(); play[0].setEnabled(false); play[0].setText("加载失败，关闭后重试");
                });
            });
            view.addView(play[0]);
        }
        ui.space(view, 12); view.addView(ui.button("开始创作 →", true, () -> open(index))); ui.space(view, 8);
        view.addView(ui.text(index == 2 ? "使用创作积分，提交前确认消耗。" : "项目现有示例 · 查看不消耗积分", 10, NativeUi.MUTED, false));
        dialog.setContentView(view);
        // Dismissal ends everything the dialog started: audio, sync loop, animator (dropped so the
        // next dialog builds one for its own slider) and clips.
        dialog.setOnDismissListener(done -> { if (musicDemo != null) { musicDemo.release(); musicDemo = null; } timer.removeCallbacks(synchronize); if (compareAnimator != null) { compareAnimator.cancel(); compareAnimator = null; } for (Clip existing : clips) existing.close(); clips.clear(); compareSeek = null; compareAuto = false; dialog = null; });
        // Width is the screen width minus 24dp, capped at 480dp; e.g. 1080px at density 3 gives
        // min(1008, 1440) = 1008px.
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - ui.d(24), ui.d(480)), -2); }
        // The same width and wrap-content height are applied again once the dialog is shown.
        dialog.show(); if (window != null) window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - ui.d(24), ui.d(480)), -2);
        // Video dialogs begin loading and playing at once.
        if (play[0] != null) play[0].performClick();
    }

    // Keeps the "after" clip aligned with the "before" clip while both play.
    private final Runnable synchronize = new Runnable() { @Override public void run() {
        // Stops looping once the dialog is gone or the hero is closed.
        if (dialog == null || closed) return;
        if (clips.size() == 2) {
            Clip before = clips.get(0), after = clips.get(1);
            // Syncs only while both clips are prepared and playing; HeroSyncPolicy decides from
            // time since the last seek, both positions and the seeking flag whether to seek.
            if (before.prepared && after.prepared && before.started && after.started) {
                try {
                    int position = before.player.getCurrentPosition();
                    if (HeroSyncPolicy.shouldSeek(SystemClock.uptimeMillis(), after.lastSeek, position, after.player.getCurrentPosition(), after.seeking)) after.seek(position);
                } catch (IllegalStateException ignored) { }
            }
        }
        // Reposts every 500 ms until the guard above ends the loop.
        timer.postDelayed(this, 500);
    }};

    /**
     * Clearing every callback and message also ends the preview poll, the pending advance and any
     * snap; dismissal runs the dialog cleanup. resume() restarts only the preview poll.
     */
    void pause() { stopPreview(); rotating = false; timer.removeCallbacksAndMessages(null); if (dialog != null) dialog.dismiss(); }
    /**
     * The closed flag is set before pause() so any callback still queued does nothing.
     */
    void close() { closed = true; pause(); }
}
