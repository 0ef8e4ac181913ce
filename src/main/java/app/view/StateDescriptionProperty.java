/*
 * Adapts the view's state description to the shared accessibility property scheme. Unlike the
 * other properties here, it needs API level R and goes through the Api30Impl helpers.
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
 * Gets/sets a view's state description.
 */
public final class StateDescriptionProperty extends ViewCompat.AccessibilityViewProperty<CharSequence> {

    public StateDescriptionProperty(Class<CharSequence> type) {
        super(R.id.tag_state_description, type, AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION, VERSION_CODES.R);
    }

    @Nullable
    @Override
    public final CharSequence frameworkGet(@NonNull View view) {
        return ViewCompat.Api30Impl.getStateDescription(view);
    }

    @Override
    public final void frameworkSet(@NonNull View view, @Nullable CharSequence value) {
        ViewCompat.Api30Impl.setStateDescription(view, value);
    }

    @Override
    public final boolean shouldUpdate(@Nullable CharSequence value1, @Nullable CharSequence value2) {
        // TextUtils.equals treats two nulls as equal and compares character content, so unchanged
        // text held in different CharSequence types needs no update.
        return !TextUtils.equals(value1, value2);
    }

}
