/*
 * Adapts the view's accessibility pane title to the shared accessibility property scheme through
 * the Api28Impl helpers at API level P; the caller supplies the value class.
 */
package app.view;

import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdator.app.R;

/**
 * Gets/sets a view's accessibility pane title.
 */
public final class PaneTitleProperty extends ViewCompat.AccessibilityViewProperty<CharSequence> {

    public PaneTitleProperty(Class<CharSequence> type) {
        super(R.id.tag_accessibility_pane_title, type, AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_TITLE, VERSION_CODES.P);
    }

    @Nullable
    @Override
    public final CharSequence frameworkGet(@NonNull View view) {
        return ViewCompat.Api28Impl.getAccessibilityPaneTitle(view);
    }

    @Override
    public final void frameworkSet(@NonNull View view, @Nullable CharSequence value) {
        ViewCompat.Api28Impl.setAccessibilityPaneTitle(view, value);
    }

    @Override
    public final boolean shouldUpdate(@Nullable CharSequence value1, @Nullable CharSequence value2) {
        // TextUtils.equals counts two nulls as equal and compares characters, so a String and a
        // Spanned holding the same text need no update.
        return !TextUtils.equals(value1, value2);
    }

}
