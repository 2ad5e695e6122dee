/*
 * Draws a looping illustration, scaled to fit and centered in the view: a tilted card holding a
 * filled polyline, a second tilted card with eight pulsing bars, a badge with a triangle, and a
 * sparkle that fades in and out. onDraw turns the uptime clock into seconds and uses sines of it
 * to move the cards, size the bars and set the sparkle's alpha. While animating it schedules its
 * own redraw every 33 ms, and the two visibility callbacks restart that loop. The view is marked
 * unimportant for accessibility.
 */
package net.dratevik.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

final class WorksLoadingArt extends View {
  /**
   * The helpers and onDraw all share this Paint, so each drawing step sets style and color again
   * instead of relying on what the previous step left behind.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();

  WorksLoadingArt(Context context) {
    super(context);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  private void rect(Canvas canvas, int color, float left, float top, float right,
      float bottom, float radius) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
  }

  /**
   * Leaves the shared paint in STROKE style, which is why the fill code after each call sets FILL
   * explicitly.
   */
  private void stroke(Canvas canvas, int color, float x1, float y1, float x2, float y2,
      float width) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(color);
    canvas.drawLine(x1, y1, x2, y2, paint);
  }

  private void blob(Canvas canvas, int color, float cx, float cy, float radius) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawCircle(cx, cy, radius, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Animate only while system animations are on and the view is actually shown;
    // otherwise draw a still frame and schedule no further redraw.
    boolean reduceMotion = !(ValueAnimator.areAnimatorsEnabled() &&
        getWindowVisibility() == VISIBLE && isShown());
    // When motion is reduced, seconds stays 0, so every sine below gives the same still frame on each
    // draw.
    double seconds = reduceMotion ? 0 : SystemClock.uptimeMillis() / 1000.0;
    canvas.save();
    // Fits a 320×190 design box inside the view. For example, a 640×190 view gives scale min(2, 1)
    // = 1, and x is shifted by (640 − 320) / 2 = 160 to center it.
    float scale = Math.min(getWidth() / 320f, getHeight() / 190f);
    canvas.translate((getWidth() - 320 * scale) / 2f, (getHeight() - 190 * scale) / 2f);
    canvas.scale(scale, scale);
    blob(canvas, NativeUi.SOFT, 158, 91, 73);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFEFE7D2);
    canvas.drawOval(56, 166, 266, 181, paint);
    // Each card is wrapped in its own save/restore so that its bob and rotation do not carry over
    // to the shapes drawn after it.
    canvas.save();
    // Bobs the card up and down by up to 3 design units, then tilts it −12 degrees about (110,
    // 90).
    canvas.translate(0, (float) Math.sin(seconds * 1.7) * 3);
    canvas.rotate(-12, 110, 90);
    rect(canvas, NativeUi.BG, 56, 31, 163, 151, 13);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f);
    paint.setColor(0xFFC4B38A);
    canvas.drawRoundRect(56, 31, 163, 151, 13, 13, paint);
    rect(canvas, 0xFFE7EDDC, 67, 43, 152, 111, 8);
    blob(canvas, 0xFFF3C342, 132, 60, 11);
    path.reset();
    path.moveTo(67, 103);
    path.lineTo(90, 72);
    path.lineTo(112, 95);
    path.lineTo(128, 81);
    path.lineTo(152, 111);
    path.lineTo(67, 111);
    path.close();
    paint.setColor(0xFF99AB85);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(path, paint);
    stroke(canvas, 0xFFC5B795, 73, 126, 134, 126, 5);
    stroke(canvas, 0xFFE3DCCB, 73, 138, 113, 138, 4);
    canvas.restore();
    canvas.save();
    // The phase offset of 1.3 keeps this card from bobbing in step with the first one.
    canvas.translate(0, (float) Math.sin(seconds * 1.7 + 1.3) * 3);
    canvas.rotate(8, 210, 112);
    rect(canvas, 0xFFFFFFFF, 137, 74, 273, 158, 15);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f);
    paint.setColor(0xFFDFD5BF);
    canvas.drawRoundRect(137, 74, 273, 158, 15, 15, paint);
    for (int i = 0; i < 8; i++) {
      // The sine term spans 0..18, so each bar is 10..28 units tall and centered on y = 115. At
      // seconds = 0, bar 0 is 0 + 9 + 10 = 19 units tall.
      float barHeight = (float) (Math.sin(seconds * 2.4 + i * 0.8) * 9 + 9) + 10;
      // Bars 0, 3 and 6 use the darker color.
      int color = i % 3 == 0 ? 0xFFA9872F : 0xFFF3C342;
      stroke(canvas, color, 155 + i * 14, 115 - barHeight / 2, 155 + i * 14, 115 + barHeight / 2, 5);
    }
    stroke(canvas, 0xFFE5DECE, 154, 144, 218, 144, 4);
    canvas.restore();
    rect(canvas, 0xFFFFE7A0, 224, 37, 264, 72, 11);
    path.reset();
    path.moveTo(240, 45);
    path.lineTo(253, 54);
    path.lineTo(240, 63);
    path.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFA78025);
    canvas.drawPath(path, paint);
    // The alpha factor swings between 0.3 and 0.8. At seconds = 0 it is 0.55, which gives alpha
    // (int) 140.25 = 140.
    float star = (float) (0.55 + Math.sin(seconds * 2.0) * 0.25);
    paint.setColor(0xFFC7A34D);
    // setColor replaces the alpha as well, so setAlpha has to come after it.
    paint.setAlpha((int) (255 * star));
    paint.setStrokeWidth(2f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawLine(52, 69, 52, 83, paint);
    canvas.drawLine(45, 76, 59, 76, paint);
    paint.setAlpha(255);
    blob(canvas, 0xFFC7A34D, 282, 111, 2.5f);
    blob(canvas, 0xFFD9BF7C, 192, 23, 2.5f);
    // Matches the outer save made before scaling.
    canvas.restore();
    // Each frame asks for the next one about 33 ms later, roughly 30 per second. With reduced
    // motion the chain stops, and only a visibility callback starts it again.
    if (!reduceMotion) postInvalidateDelayed(33);
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // onDraw stops scheduling frames while the view is hidden, so a redraw is requested once it
    // becomes visible again.
    if (visibility == VISIBLE) invalidate();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == VISIBLE) invalidate();
  }
}
