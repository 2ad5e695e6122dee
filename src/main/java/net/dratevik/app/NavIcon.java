package net.dratevik.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws one of several line glyphs at a fixed pixel size, with a selected flag that fills some of
 * them. draw maps a 24x24 grid onto the bounds and picks shapes by kind. Kind 0 is a peaked
 * outline with a notch, 1 a rounded box with an arc, 2 a dot between two pairs of arcs, 4 three
 * stacked chevrons, 5 a four-point star with a small plus, and 6 a frame around a triangle. Kind 7
 * joins lines and two ovals, and any other kind, including 3, draws a circle over an arc. Only 0,
 * 1 and the fallback react to selection.
 */
final class NavIcon extends Drawable {
    /**
     * One paint is shared by every shape and its style is switched per shape; after a filled shape
     * it is reset to STROKE. The 2.1 stroke width is in grid units, so it scales with the bounds.
     */
    private final int kind, size; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private boolean selected;
    /**
     * Bounds start at size by size, so the drawable renders even if the host never calls
     * setBounds.
     */
    NavIcon(int kind, int size) { this.kind = kind; this.size = size; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.1f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(Color.rgb(104, 104, 113)); setBounds(0, 0, size, size); }
    /**
     * Invalidates so the host redraws with the new fill state.
     */
    void setSelected(boolean value) { selected = value; invalidateSelf(); }
    @Override public int getIntrinsicWidth() { return size; } @Override public int getIntrinsicHeight() { return size; }
    // Paths are drawn on a 24x24 grid scaled to the bounds.
    @Override public void draw(Canvas canvas) { canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f); Path path = new Path(); if (kind == 0) { paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE); path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10); path.lineTo(21, 21); path.lineTo(15, 21); path.lineTo(15, 14); path.lineTo(9, 14); path.lineTo(9, 21); path.lineTo(3, 21); path.close(); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); } else if (kind == 1) { paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE); canvas.drawRoundRect(4, 6, 20, 21, 3, 3, paint); paint.setStyle(Paint.Style.STROKE); canvas.drawArc(8, 2, 16, 12, 180, 180, false, paint); } else if (kind == 2) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 12, 2, paint); paint.setStyle(Paint.Style.STROKE); canvas.drawArc(6, 6, 18, 18, -54, 108, false, paint); canvas.drawArc(6, 6, 18, 18, 126, 108, false, paint); canvas.drawArc(2, 2, 22, 22, -47, 94, false, paint); canvas.drawArc(2, 2, 22, 22, 133, 94, false, paint); } else if (kind == 5) { path.moveTo(12, 2); path.lineTo(15, 9); path.lineTo(22, 12); path.lineTo(15, 15); path.lineTo(12, 22); path.lineTo(9, 15); path.lineTo(2, 12); path.lineTo(9, 9); path.close(); canvas.drawPath(path, paint); canvas.drawLine(20, 1, 20, 6, paint); canvas.drawLine(17.5f, 3.5f, 22.5f, 3.5f, paint); } else if (kind == 6) { canvas.drawRoundRect(2, 4, 22, 20, 3, 3, paint); path.moveTo(10, 8); path.lineTo(16, 12); path.lineTo(10, 16); path.close(); canvas.drawPath(path, paint); } else if (kind == 7) { canvas.drawLine(9, 17, 9, 5, paint); canvas.drawLine(9, 5, 21, 3, paint); canvas.drawLine(21, 3, 21, 15, paint); canvas.drawOval(3, 15, 9, 21, paint); canvas.drawOval(15, 13, 21, 19, paint); } else if (kind == 4) { path.moveTo(2, 8); path.lineTo(12, 3); path.lineTo(22, 8); path.lineTo(12, 13); path.close(); canvas.drawPath(path, paint); path.reset(); path.moveTo(2, 12); path.lineTo(12, 17); path.lineTo(22, 12); canvas.drawPath(path, paint); path.reset(); path.moveTo(2, 16); path.lineTo(12, 21); path.lineTo(22, 16); canvas.drawPath(path, paint); } else { paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE); canvas.drawCircle(12, 7, 4, paint); paint.setStyle(Paint.Style.STROKE); canvas.drawArc(4, 12, 20, 28, 180, 180, false, paint); } canvas.restore(); }
    /**
     * setTint writes the paint colour directly rather than going through a tint list, and alpha
     * and colour filter likewise go straight to the paint. Opacity is TRANSLUCENT because most of
     * the square stays transparent.
     */
    @Override public void setTint(int color) { paint.setColor(color); invalidateSelf(); } @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
