/*
 * Adapts whether screen readers may focus a view to the shared accessibility property scheme,
 * routing reads and writes through the Api28Impl helpers at API level P with an undefined
 * content-change type.
 */
package app.view;

import android.os.Build.VERSION_CODES;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdator.app.R;

/**
 * Gets/sets whether a view is focusable by screen readers.
 */
public final class ScreenReaderFocusProperty extends ViewCompat.AccessibilityViewProperty<Boolean> {
    public ScreenReaderFocusProperty() {
        super(R.id.tag_screen_reader_focusable, Boolean.class, AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED, VERSION_CODES.P);
    }
    @Nullable
    @Override
    public final Boolean frameworkGet(@NonNull View view) {
        return ViewCompat.Api28Impl.isScreenReaderFocusable(view);
    }
    @Override
    public final void frameworkSet(@NonNull View view, @Nullable Boolean value) {
        ViewCompat.Api28Impl.setScreenReaderFocusable(view, value);
    }
    @Override
    public final boolean shouldUpdate(@Nullable Boolean value1, @Nullable Boolean value2) {
        // An update is reported only when booleanNullToFalseEquals finds the old and new flags
        // unequal.
        return !booleanNullToFalseEquals(value1, value2);
    }

}
