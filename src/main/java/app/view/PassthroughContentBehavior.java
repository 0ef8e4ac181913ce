/*
 * A content-receiving behavior that handles nothing: the payload it returns is the part left
 * unhandled, so all of it goes on to the platform's default handling.
 */
package app.view;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;

/**
 * {@link OnReceiveContentViewBehavior} that returns its argument unchanged.
 */
public final class PassthroughContentBehavior implements OnReceiveContentViewBehavior {
    /**
     * Shared instance; the class keeps no state, so one copy serves every caller.
     */
    public static final PassthroughContentBehavior instance = new PassthroughContentBehavior();

    @Override
    public final ContentInfoCompat onReceiveContent(ContentInfoCompat payload) {
        return payload;
    }
}
