/*
 * Renders one of two bundled asset images into a view: a negative kind draws the hero picture
 * scaled to fit inside the view, and any other kind draws one quadrant of the portrait sheet,
 * scaled to fill the view and cropped. Each image is decoded at half resolution into a static
 * field that all instances share. The constructor loads it, and onDraw recomputes the source and
 * destination rectangles on every pass.
 */
package net.dratevik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/** Draws bundled studio artwork, caching each decoded sheet for reuse. */
final class StudioArt extends View {
  /**
   * Shared by every instance for the life of the process; assigned only in bitmap(), so the first
   * non-null decode is reused by later views.
   */
  private static Bitmap hero;
  private static Bitmap portraits;
  private final int kind;
  private final Bitmap image;
  private final Rect source = new Rect();
  private final RectF destination = new RectF();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

  StudioArt(Context context) { this(context, -1); }

  StudioArt(Context context, int kind) {
    super(context);
    this.kind = kind;
    // Loaded once at construction; if loading fails, image stays null and this view draws nothing
    // for its whole lifetime.
    image = bitmap();
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  private Bitmap bitmap() {
    // Any negative kind selects the hero image; zero and above all share the one portrait sheet.
    Bitmap cached = kind < 0 ? hero : portraits;
    if (cached != null) return cached;
    try (InputStream stream = getContext().getAssets().open(
        "art/" + (kind < 0 ? "voice-studio-hero.png" : "voice-portraits-sheet.png"))) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Halves each dimension, so an 800x600 asset decodes to 400x300, a quarter of the pixels.
      options.inSampleSize = 2;
      Bitmap decoded = BitmapFactory.decodeStream(stream, null, options);
      // A null decode result is stored as well, which leaves the cache empty so the next instance
      // tries again.
      if (kind < 0) hero = decoded;
      else portraits = decoded;
      return decoded;
    } catch (IOException ignored) {
      return null;
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Bitmap bitmap = image;
    if (bitmap == null) return;
    source.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    if (kind >= 0) {
      // Portrait sheet is a 2x2 grid; pick the cell for this kind.
      int cell = kind % 4, columns = bitmap.getWidth() / 2, rows = bitmap.getHeight() / 2;
      source.set((cell % 2) * columns, (cell / 2) * rows,
          (cell % 2 + 1) * columns, (cell / 2 + 1) * rows);
    }
    // Min fits the whole image inside the view; max covers the view. Example: a 200x100 hero in a
    // 300x300 view gives min(1.5, 3) = 1.5, so it draws at 300x150 with 75 pixels of empty space
    // above and below.
    float scale = kind < 0
        ? Math.min(getWidth() / (float) source.width(), getHeight() / (float) source.height())
        : Math.max(getWidth() / (float) source.width(), getHeight() / (float) source.height());
    float width = source.width() * scale, height = source.height() * scale;
    // Centred on the view; with the max scale, width or height can exceed the view, so left or top
    // goes negative and the overflow falls outside the canvas.
    destination.set((getWidth() - width) / 2, (getHeight() - height) / 2,
        (getWidth() + width) / 2, (getHeight() + height) / 2);
    canvas.drawBitmap(bitmap, source, destination, paint);
  }
}
