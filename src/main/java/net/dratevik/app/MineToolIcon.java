/*
 * Draws a small decorative icon: a slightly tilted rounded tile in the given colour with an
 * outline, then an upright line glyph chosen by the exact kind string, then a small cross near the
 * top-right. All coordinates are in a 40 by 40 grid scaled to the view's size. One Paint is
 * reconfigured step by step, so the order of setter calls decides how each shape looks.
 */
package net.dratevik.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class MineToolIcon extends android.view.View {
  /**
   * Shared by every draw call and by line(); each shape uses whatever style, colour and width were
   * set last.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final String kind; private final int color;

  MineToolIcon(Context context, String kind, int color) {
    super(context); this.kind = kind; this.color = color;
    // The view only draws, and accessibility services skip it.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas); canvas.save();
    // For example, an 80 by 80 view gives scale 2, so the tile from 2 to 38 covers pixels 4 to 76.
    canvas.scale(getWidth() / 40f, getHeight() / 40f);
    // Only the background tile is tilted; the opposite rotation below undoes it so the glyph stays
    // upright.
    canvas.rotate(-4, 20, 20);
    paint.setStyle(Paint.Style.FILL); paint.setColor(color);
    canvas.drawRoundRect(2f, 2f, 38f, 38f, 12f, 12f, paint);
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f);
    paint.setColor(0x55968048); canvas.drawRoundRect(2f, 2f, 38f, 38f, 12f, 12f, paint);
    canvas.rotate(4, 20, 20);
    // The style stays STROKE from the outline above, so the glyph's ovals, circle and play
    // triangle are drawn as outlines, not filled.
    paint.setColor(0xff8b7438); paint.setStrokeWidth(1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    // Kinds are matched exactly; any string not listed in these branches falls to the
    // circle-and-arc figure.
    if (kind.equals("AI 音乐") || kind.equals("AI 翻唱")) {
      line(canvas, 17f, 26f, 17f, 13f); line(canvas, 17f, 13f, 29f, 11f);
      line(canvas, 29f, 11f, 29f, 24f); line(canvas, 17f, 17f, 29f, 15f);
      canvas.drawOval(11f, 24f, 17f, 29f, paint); canvas.drawOval(23f, 22f, 29f, 27f, paint);
    } else if (kind.equals("文字配音")) {
      line(canvas, 11f, 18f, 11f, 23f); line(canvas, 16f, 13f, 16f, 28f);
      line(canvas, 21f, 10f, 21f, 30f); line(canvas, 26f, 15f, 26f, 26f);
      line(canvas, 31f, 19f, 31f, 23f);
    } else if (kind.equals("AI 爆款复刻")) {
      canvas.drawRoundRect(10f, 14f, 31f, 30f, 4f, 4f, paint);
      line(canvas, 11f, 14f, 15f, 9f); line(canvas, 18f, 14f, 22f, 9f); line(canvas, 25f, 14f, 29f, 9f);
      Path play = new Path(); play.moveTo(18f, 19f); play.lineTo(25f, 23f); play.lineTo(18f, 27f); play.close();
      canvas.drawPath(play, paint);
    } else {
      canvas.drawCircle(20f, 14f, 5f, paint);
      canvas.drawArc(11f, 21f, 29f, 36f, 180f, 180f, false, paint);
      line(canvas, 11f, 28f, 11f, 31f); line(canvas, 29f, 28f, 29f, 31f);
      // The clone kind keeps the figure and adds a thinner arc with a short tick above it.
      if (kind.equals("声音克隆")) {
        paint.setStrokeWidth(1.2f); canvas.drawArc(7f, 5f, 33f, 32f, -40f, 60f, false, paint);
        line(canvas, 30f, 6f, 32f, 9f);
      }
    }
    // Every branch reaches this line, so each icon gets the cross, drawn at width 1 around the
    // point (31, 8).
    paint.setStrokeWidth(1f); line(canvas, 31f, 6f, 31f, 10f); line(canvas, 29f, 8f, 33f, 8f);
    // Undoes the scale above, so the canvas is left as it was received.
    canvas.restore();
  }

  private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
    canvas.drawLine(x1, y1, x2, y2, paint);
  }
}
