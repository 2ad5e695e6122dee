/*
 * Builds a centered empty-state block: a custom-drawn illustration, a heading, a detail text and a
 * call-to-action button, appended to the given parent. attach() targets activity.body at full
 * size, while attachTo() with local = true uses the compact sizes. The Artwork view draws its
 * picture on a fixed 320×220 design grid and scales it to whatever size the layout assigns.
 */
package net.dratevik.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class WorksEmptyState {
    static void attach(MainActivity activity, String title, String detail,
                       String action, Runnable callback) {
        attachTo(activity, activity.body, title, detail, action, callback, false);
    }

    static void attachTo(MainActivity activity, LinearLayout parent, String title,
                         String detail, String action, Runnable callback,
                         boolean local) {
        NativeUi ui = activity.ui;
        boolean compact = local;
        LinearLayout stage = ui.column();
        stage.setGravity(Gravity.CENTER);
        stage.setPadding(ui.d(16), ui.d(22), ui.d(16), ui.d(28));
        // Minimum height is screenHeightDp minus 240 (compact: minus 340), clamped to 330–540 dp
        // (compact: 330–390). An 800 dp screen gives min(540, 560) = 540; a compact 700 dp screen
        // gives 360.
        stage.setMinimumHeight(ui.d(Math.max(330,
                Math.min(compact ? 390 : 540, activity.getResources()
                        .getConfiguration().screenHeightDp - (compact ? 340 : 240)))));
        Artwork artwork = new Artwork(activity);
        stage.addView(artwork, new LinearLayout.LayoutParams(
                ui.d(Math.min(290, activity.getResources()
                        .getConfiguration().screenWidthDp - 80)), ui.d(compact ? 170 : 206)));
        ui.space(stage, 16);
        TextView heading = ui.text(title, 19, NativeUi.INK, true);
        heading.setGravity(Gravity.CENTER);
        stage.addView(heading);
        ui.space(stage, 9);
        TextView copy = ui.text(detail, 12, NativeUi.MUTED, false);
        copy.setGravity(Gravity.CENTER);
        copy.setLineSpacing(ui.d(3), 1);
        stage.addView(copy);
        ui.space(stage, 22);
        TextView cta = ui.button(action, true, callback);
        cta.setTextSize(14);
        stage.addView(cta, new LinearLayout.LayoutParams(ui.d(190), ui.d(48)));
        parent.addView(stage, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Purely decorative drawing, hidden from accessibility. Its paint, path and rect are reused on
     * every draw so onDraw allocates nothing.
     */
    private static final class Artwork extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final RectF rect = new RectF();

        Artwork(MainActivity activity) {
            super(activity);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void round(Canvas canvas, float left, float top, float right, float bottom,
                   float radius, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            rect.set(left, top, right, bottom);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        /**
         * Restores FILL afterwards because later drawCircle and drawPath calls reuse the same
         * paint and expect filled shapes.
         */
        void line(Canvas canvas, float startX, float startY, float endX, float endY,
                  int color, float width) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(startX, startY, endX, endY, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Uniform scale fits the 320×220 design inside the view, and the translation centers
            // it. In a 290×206 view, scale = min(0.906, 0.936) = 0.906, so the drawing is
            // 290×199.4 with a vertical offset of about 3.3.
            float scale = Math.min(getWidth() / 320f, getHeight() / 220f);
            canvas.translate((getWidth() - 320f * scale) / 2f,
                    (getHeight() - 220f * scale) / 2f);
            canvas.scale(scale, scale);

            // Background layer: a large circle and a flat oval under the shapes.
            paint.setColor(0xfffff2bc);
            canvas.drawCircle(160, 109, 91, paint);
            paint.setColor(0xfff4ecd9);
            rect.set(57, 193, 272, 207);
            canvas.drawOval(rect, paint);

            canvas.save();
            // First card, tilted −12° around (119, 127): an offset layer under the card, then a
            // small square and four text-like lines. The save/restore limits the rotation to this
            // card.
            canvas.rotate(-12, 119, 127);
            round(canvas, 57, 53, 188, 181, 15, 0xffe8dfc9);
            round(canvas, 58, 50, 189, 178, 15, NativeUi.BG);
            round(canvas, 72, 66, 108, 102, 9, 0xffffe59a);
            line(canvas, 119, 75, 174, 75, 0xffd5cab0, 4);
            line(canvas, 119, 87, 158, 87, 0xffe4dbc9, 4);
            line(canvas, 75, 121, 172, 121, 0xffddd4c1, 3);
            line(canvas, 75, 135, 152, 135, 0xffe8dfce, 3);
            canvas.restore();

            canvas.save();
            // Second card, tilted 7°: nine vertical bars centered on y = 132, spaced 12 units from
            // x = 156 to 252. Bars 0, 3 and 6 use a different color.
            canvas.rotate(7, 205, 144);
            round(canvas, 137, 79, 283, 190, 17, 0xffe5d8b7);
            round(canvas, 137, 75, 283, 186, 17, 0xffffffff);
            round(canvas, 150, 88, 270, 101, 5, 0xfff8f3e7);
            float[] bars = {12, 23, 35, 20, 43, 30, 15, 26, 10};
            for (int i = 0; i < bars.length; i++) {
                int x = 156 + i * 12;
                float height = bars[i];
                round(canvas, x, 132 - height / 2, x + 5, 132 + height / 2, 2.5f,
                        i % 3 == 0 ? 0xffaa7c24 : NativeUi.ACTION);
            }
            line(canvas, 154, 165, 215, 165, 0xffe8dfce, 3);
            canvas.restore();

            // A rounded capsule with an offset layer, three vertical strokes, a half-ring arc
            // below it, a stem and a base.
            round(canvas, 96, 104, 137, 164, 20, 0xffd59f2d);
            round(canvas, 92, 100, 133, 160, 20, NativeUi.ACTION);
            line(canvas, 103, 111, 103, 137, 0xffb88423, 2);
            line(canvas, 112, 108, 112, 139, 0xffb88423, 2);
            line(canvas, 121, 111, 121, 137, 0xffb88423, 2);
            // The arc needs a stroke style that round() does not set, so the style is switched
            // here and set back to FILL afterwards.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(NativeUi.INK);
            paint.setStrokeWidth(3);
            rect.set(82, 112, 144, 176);
            // Sweeping 0° to 180° clockwise in screen coordinates draws the lower half of the
            // ring.
            canvas.drawArc(rect, 0, 180, false, paint);
            paint.setStyle(Paint.Style.FILL);
            line(canvas, 113, 176, 113, 193, NativeUi.INK, 3);
            round(canvas, 96, 191, 130, 197, 3, NativeUi.INK);

            // Small accents: a rounded square holding a triangle, a cross of two short strokes,
            // and three dots.
            round(canvas, 236, 34, 269, 65, 10, 0xffffe79d);
            path.reset();
            path.moveTo(249, 42); path.lineTo(258, 49.5f); path.lineTo(249, 57);
            path.close();
            paint.setColor(0xffa37720);
            canvas.drawPath(path, paint);
            line(canvas, 63, 27, 63, 39, 0xffd9b85e, 2);
            line(canvas, 57, 33, 69, 33, 0xffd9b85e, 2);
            paint.setColor(0xffcba85b);
            canvas.drawCircle(279, 156, 3, paint);
            canvas.drawCircle(43, 151, 2, paint);
            canvas.drawCircle(224, 19, 2, paint);
            // Matches the save() before scaling, so the canvas returns to its original transform.
            canvas.restore();
        }
    }
}
