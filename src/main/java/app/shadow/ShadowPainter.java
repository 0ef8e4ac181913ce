/*
 * Keeps the paints and colors used to draw a shadow. A base color becomes start, middle and end
 * shades that differ only in alpha, and the start shade is also set on shadowPaint. The static
 * stop and color arrays are sized to match each other: three entries for ambient, four for spot.
 */
package app.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPainter {
  public final Path shadowPath = new Path();
  public Paint transparentPaint = new Paint();
  public final Paint shadowPaint;
  public final Paint ambientPaint;
  public final Paint spotPaint;
  public int shadowStartColor;
  public int shadowMiddleColor;
  public int shadowEndColor;

  /**
   * Spot repeats position 0, so its first two colors share a stop. The color arrays start zeroed.
   */
  public static final float[] ambientPositions = { 0.0F, 0.5F, 1.0F };
  public static final float[] spotPositions = { 0.0F, 0.0F, 0.5F, 1.0F };
  public static final int[] ambientColors = new int[3];
  public static final int[] spotColors = new int[4];

  public ShadowPainter() {
    shadowPaint = new Paint();
    // This must run after shadowPaint is created, because setBaseColor sets its color.
    setBaseColor(Color.BLACK);
    transparentPaint.setColor(Color.TRANSPARENT);
    ambientPaint = new Paint(Paint.DITHER_FLAG);
    ambientPaint.setStyle(Paint.Style.FILL);
    // The copy takes ambientPaint's dither flag and fill style, so it must be made after those are
    // set.
    spotPaint = new Paint(ambientPaint);
  }


  /**
   * Set the base color used for the shadows.
   */
  public final void setBaseColor(int color) {
    // The alphas are 68, 20 and 0 out of 255.
    shadowStartColor = ColorUtils.setAlphaComponent(color, 68);
    shadowMiddleColor = ColorUtils.setAlphaComponent(color, 20);
    shadowEndColor = ColorUtils.setAlphaComponent(color, 0);
    // Only shadowPaint follows a base color change; the other paints keep their own colors.
    shadowPaint.setColor(shadowStartColor);
  }

}
