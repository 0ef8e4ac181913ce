/*
 * Link span that draws its text in one fixed RGB color without an underline, replacing the default
 * link styling.
 */
package app.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.URLSpan;

public final class NoUnderlineUrlSpan extends URLSpan {
    public NoUnderlineUrlSpan(String url) {
        super(url);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(Color.rgb(254, 120, 16));
        textPaint.setUnderlineText(false);
    }
}
