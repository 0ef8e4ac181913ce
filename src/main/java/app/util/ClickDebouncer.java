/*
 * Turns a view's clickable flag off and posts a delayed task on the view that turns it back on.
 */
package app.util;

import android.view.View;

/**
 * Stops a view from taking further taps for a short time after one, so a double tap acts once.
 * Only the clickable flag is touched; the enabled state stays with the caller.
 */
public final class ClickDebouncer {
    public static final long DEFAULT_MS = 1000L;

    public static void debounce(View v) {
        debounce(v, DEFAULT_MS);
    }

    public static void debounce(final View v, long ms) {
        v.setClickable(false);
        // Each call posts its own restore: calls at 0 and 500 ms, each with 1000 ms, make the view
        // clickable again at 1000 ms.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, ms);
    }
}
