/*
 * Covers the activity's content with a full-screen splash layer holding animated artwork, the app
 * name and taglines, then fades it out and removes it. An entrance animator drives the artwork's
 * progress and slides and fades in the text column. A delayed leave task fades the layer out, and
 * finish removes it, clears startupSplashShowing and starts the update check. If the layer leaves
 * the window first, a detach listener cancels the pending task and the animations. With system
 * animations off, every duration and the delay become zero.
 */
package net.dratevik.app;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StartupSplash {
    static void show(MainActivity activity) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(NativeUi.BG);
        // Clickable, so touches on the splash do not reach the content underneath.
        layer.setClickable(true);
        layer.setContentDescription("欢迎使用 " + activity.getString(R.string.app_name));

        LinearLayout column = activity.ui.column();
        column.setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height, centred, and
        // raised by the bottom margin.
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.CENTER
        );
        columnParams.bottomMargin = activity.ui.d(36);
        layer.addView(column, columnParams);

        Art art = new Art(activity);
        column.addView(art, new LinearLayout.LayoutParams(activity.ui.d(280), activity.ui.d(280)));
        TextView title = activity.ui.text(activity.getString(R.string.app_name), 32, NativeUi.INK, true);
        title.setGravity(Gravity.CENTER);
        column.addView(title);
        TextView subtitle = activity.ui.text("让灵感，开口说话", 16, NativeUi.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, activity.ui.d(12), 0, 0);
        column.addView(subtitle);

        TextView footer = activity.ui.text("声音 · 影像 · 无限创作", 12, NativeUi.MUTED, false);
        footer.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(-1, activity.ui.d(48), Gravity.BOTTOM);
        footerParams.bottomMargin = activity.ui.d(32);
        layer.addView(footer, footerParams);

        // The flag is set here and reset both in finish and in the detach listener, so it returns
        // to false however the layer goes away.
        activity.startupSplashShowing = true;
        root.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        ValueAnimator entrance = ValueAnimator.ofFloat(0f, 1f);
        entrance.setDuration(animated ? 680 : 0);
        entrance.setInterpolator(new DecelerateInterpolator());
        entrance.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            art.progress = progress;
            art.invalidate();
            column.setAlpha(progress);
            // The column slides up 16 units as it fades in. At progress 0.5 it sits 8 units low at
            // half opacity.
            column.setTranslationY(activity.ui.d(16) * (1f - progress));
        });
        final Runnable finish = () -> {
            // The parent check skips removal when the layer has already left root. Removing it
            // here also fires the detach listener.
            if (layer.getParent() == root) root.removeView(layer);
            activity.startupSplashShowing = false;
            // Start the update check once the splash is gone, if the activity is still in the foreground.
            if (!activity.isDestroyed() && !activity.isFinishing() && activity.foreground) {
                AppUpdates.onForeground(activity);
            }
        };
        final Runnable leave = () -> layer.animate()
                .alpha(0f)
                .setDuration(animated ? 180 : 0)
                .withEndAction(finish)
                .start();
        // If the cover is detached early, cancel the pending leave task and all animations.
        layer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                layer.removeCallbacks(leave);
                entrance.cancel();
                layer.animate().cancel();
                activity.startupSplashShowing = false;
            }
        });
        entrance.start();
        // Leave starts 1000 ms after the 680 ms entrance begins, so the finished artwork holds for
        // about 320 ms before the 180 ms fade.
        layer.postDelayed(leave, animated ? 1_000L : 0L);
    }

    private StartupSplash() {
    }

    /**
     * Draws the splash artwork in a fixed 280 by 280 design space. While the entrance runs, a
     * lower progress (0 to 1) lowers the microphone image and shortens the sound lines. The
     * default of 1 shows the final frame.
     */
    private static final class Art extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Bitmap mic = BitmapFactory.decodeResource(getResources(), R.drawable.dratevik_mic);
        float progress = 1f;

        Art(MainActivity activity) {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Scaling by width over 280 maps the design space onto the view, so a 560-pixel-wide
            // view draws everything at twice the size. show gives the view equal width and height.
            float scale = getWidth() / 280f;
            canvas.save();
            canvas.scale(scale, scale);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFF0B5);
            canvas.drawCircle(140, 140, 116, paint);
            canvas.save();
            canvas.rotate(-18, 140, 140);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setColor(0xFFE9CB79);
            canvas.drawOval(17, 70, 263, 210, paint);
            canvas.restore();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFECC44E);
            star(canvas, 239, 71, 9);
            star(canvas, 42, 195, 6);
            star(canvas, 220, 223, 5);

            paint.setAlpha(255);
            // If the bitmap failed to decode it is null, and only the shapes are drawn. At
            // progress 0 the image sits 6 units lower and rises to rest as progress reaches 1.
            if (mic != null) {
                float rise = (1f - progress) * 6f;
                canvas.drawBitmap(mic, null,
                        new RectF(34, 30 + rise, 246, 250 + rise), paint);
            }

            paint.setColor(0xFFB98A25);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2.5f);
            // Three vertical lines at x 23, 31 and 39, centred on y 118, grow from nothing to
            // half-lengths 8, 13 and 18.
            for (int i = 0; i < 3; i++) {
                float halfLength = (8 + i * 5) * progress;
                float x = 23 + i * 8;
                canvas.drawLine(x, 118 - halfLength, x, 118 + halfLength, paint);
            }
            canvas.restore();
        }

        /**
         * Traces a four-pointed star with tips at full radius on the four axes, joined through
         * inner corners at 0.3 of the radius on the diagonals.
         */
        void star(Canvas canvas, float x, float y, float radius) {
            Path path = new Path();
            path.moveTo(x, y - radius);
            path.lineTo(x + radius * 0.3f, y - radius * 0.3f);
            path.lineTo(x + radius, y);
            path.lineTo(x + radius * 0.3f, y + radius * 0.3f);
            path.lineTo(x, y + radius);
            path.lineTo(x - radius * 0.3f, y + radius * 0.3f);
            path.lineTo(x - radius, y);
            path.lineTo(x - radius * 0.3f, y - radius * 0.3f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
