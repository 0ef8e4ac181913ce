/*
 * Draws the gauge in the square that fits the view: a grey track of the whole 270 degrees, a
 * coloured arc of the value on top of it, and a needle from the centre drawn last so it lies above
 * both. setValue clamps the value and asks for a redraw, which then runs onDraw.
 */
package com.obdator.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round rate gauge: a 270 degree dial whose filled arc and needle show value, in per mille
 * (0 to 1000) of the full scale.
 */
public class RoundGuage extends View {
    public int value = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();

    public RoundGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Values outside 0..1000 are clamped to the ends of the dial. */
    public void setValue(int perMille) {
        // For example 1200 becomes 1000 and -5 becomes 0; writing value directly skips the clamp
        // and the redraw.
        value = Math.max(0, Math.min(1000, perMille));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a twelfth of the side and the dial is inset by one stroke on each side,
        // which keeps the round caps inside the view.
        float stroke = size / 12f;
        dial.set(stroke, stroke, size - stroke, size - stroke);
        // Example: value 500 gives a sweep of 135 degrees.
        float sweep = 270f * value / 1000f;

        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        // Canvas angles run clockwise from three o'clock, so 135 degrees starts the dial at lower
        // left and 135 + 270 = 405 degrees ends it at lower right.
        canvas.drawArc(dial, 135f, 270f, false, paint);
        paint.setColor(Color.rgb(254, 120, 16));
        canvas.drawArc(dial, 135f, sweep, false, paint);

        // With value 500 the angle is 270 degrees, and since the canvas y axis points down the
        // needle points straight up.
        double angle = Math.toRadians(135f + sweep);
        // The needle stops one stroke short of the arc's centre line.
        float radius = dial.width() / 2f - stroke;
        paint.setStrokeWidth(stroke / 3f);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(dial.centerX(), dial.centerY(),
                dial.centerX() + (float) (radius * Math.cos(angle)),
                dial.centerY() + (float) (radius * Math.sin(angle)), paint);
    }
}
