package app.view;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;

/**
 * {@link OnReceiveContentViewBehavior} that returns its argument unchanged.
 */
public final class PassthroughInsets implements OnReceiveContentViewBehavior {
    /**
     * Shared instance; the class keeps no state, so one copy serves every caller.
     */
    public static final PassthroughInsets instance = new PassthroughInsets();

    @Override
    public final ContentInfoCompat onReceiveContent(ContentInfoCompat insets) {
        return insets;
    }
}
