package app.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPainter {
  public final Path shadowPath = new Path();
  public Paint shadowPaint = new Paint();
  public final Paint fillPaint;
  public final Paint ambientPaint;
  public final Paint spotPaint;
  public int spotAlpha;
  public int midAlpha;
  public int ambientAlpha;

  public static final float[] ambientPositions = { 0.0F, 0.5F, 1.0F };
  public static final float[] spotPositions = { 0.0F, 0.0F, 0.5F, 1.0F };
  public static final int[] ambientColors = new int[3];
  public static final int[] spotColors = new int[4];

  public ShadowPainter() {
    fillPaint = new Paint();
    // This must run after fillPaint is created, because setBaseColor sets its color.
    setBaseColor(Color.BLACK);
    shadowPaint.setColor(Color.TRANSPARENT);
    ambientPaint = new Paint(Paint.DITHER_FLAG);
    ambientPaint.setStyle(Paint.Style.FILL);
    // The copy shares ambientPaint's dither flag and fill style.
    spotPaint = new Paint(ambientPaint);
  }


  /**
   * Set the base color used for the shadows.
   */
  public final void setBaseColor(int color) {
    // These fields hold colors, not alpha values; spotAlpha goes straight to setColor. The alphas
    // are 68, 20 and 0 out of 255.
    spotAlpha = ColorUtils.setAlphaComponent(color, 68);
    midAlpha = ColorUtils.setAlphaComponent(color, 20);
    ambientAlpha = ColorUtils.setAlphaComponent(color, 0);
    fillPaint.setColor(spotAlpha);
  }

}
