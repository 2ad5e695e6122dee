/*
 * Draws a decorative, accessibility-hidden hero banner: a diagonal gradient background, a glowing
 * disc with rings, a rotating highlight arc and a row of pulsing bars. A single shared Paint is
 * reconfigured step by step, so each shape relies on the shader, style and alpha left or reset by
 * the steps before it. Motion comes from a time-based phase, and the view redraws itself about
 * every 50 ms while it is shown.
 */
package net.dratevik.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

final class MusicHeroArt extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    MusicHeroArt(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        // Skips drawing before layout, since the gradient and every position are derived from the
        // view size.
        if (width == 0 || height == 0) return;
        // Uses wall-clock time rather than frame counts, so speed does not depend on redraw rate.
        // The phase grows by 1 every 1.4 s and freezes at 0 when system animations are off.
        float phase = ValueAnimator.areAnimatorsEnabled() ? SystemClock.uptimeMillis() / 1400f : 0f;
        paint.setShader(new LinearGradient(0, 0, width, height,
                new int[]{0xFF15252B, 0xFF26484A, 0xFF111C24}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        // The disc is centred at 72% of the width and 36% of the height, and its size follows the
        // height only.
        float cx = width * .72f, cy = height * .36f, radius = height * .29f;
        paint.setShader(new RadialGradient(cx, cy, radius * 1.65f,
                new int[]{0x806AC6B0, 0x0026484A}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius * 1.65f, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // The eight rings run from 0.44 to 1.0 times the radius in steps of 0.08, alternating two
        // colours.
        for (int ring = 0; ring < 8; ring++) {
            paint.setColor(ring % 2 == 0 ? 0xFF738C7F : 0xFF45615C);
            canvas.drawCircle(cx, cy, radius * (.44f + ring * .08f), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF101C20);
        canvas.drawCircle(cx, cy, radius * .42f, paint);
        paint.setColor(0xFFF5CA51);
        canvas.drawCircle(cx, cy, radius * .28f, paint);
        paint.setColor(0xFF17272A);
        canvas.drawCircle(cx, cy, radius * .055f, paint);

        canvas.save();
        // Rotates phase * 10 degrees, about 7.1 degrees per second, so the 48-degree arc circles
        // the disc.
        canvas.rotate(phase * 10f, cx, cy);
        paint.setColor(0xFFF4D889);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 210, 48, false, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        // The 38 bars span from 5% to about 94% of the width, since 0.05 + 37 * 0.024 + 0.009 ≈
        // 0.947.
        for (int bar = 0; bar < 38; bar++) {
            float x = width * .05f + bar * width * .024f;
            // value runs from 0 to 1, giving bar heights between 2.5% and 14.5% of the view
            // height, centred on 53%.
            float value = (float) (.5 + .5 * Math.sin(bar * 1.7 + phase * 2));
            float barHeight = height * (.025f + value * .12f);
            paint.setColor(bar % 4 == 0 ? 0xFFF5CA51 : 0xFF80BAA7);
            // Alpha is set after setColor because setColor replaces the alpha as well.
            paint.setAlpha(130);
            canvas.drawRoundRect(x, height * .53f - barHeight / 2f, x + width * .009f,
                    height * .53f + barHeight / 2f, 3, 3, paint);
        }
        // Restores full opacity because the Paint carries over to the next frame, where the
        // background gradient would otherwise be drawn translucent.
        paint.setAlpha(255);
        // Keep animating only while visible and system animations are enabled.
        if (isShown() && ValueAnimator.areAnimatorsEnabled()) postInvalidateDelayed(50);
    }
}
