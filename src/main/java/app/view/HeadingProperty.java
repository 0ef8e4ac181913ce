/*
 * Adapts the view's accessibility-heading flag to the shared accessibility property scheme: reads
 * and writes go straight to the Api28Impl helpers, and the value is registered under its own view
 * tag with an undefined content-change type and API level P.
 */
package app.view;

import android.os.Build.VERSION_CODES;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdator.app.R;

/**
 * Gets/sets whether a view is an accessibility heading.
 */
public final class HeadingProperty extends ViewCompat.AccessibilityViewProperty<Boolean> {
    public HeadingProperty() {
        super(R.id.tag_accessibility_heading, Boolean.class, AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED, VERSION_CODES.P);
    }
    @Nullable
    @Override
    public final Boolean frameworkGet(@NonNull View view) {
        return ViewCompat.Api28Impl.isAccessibilityHeading(view);
    }
    @Override
    public final void frameworkSet(@NonNull View view, @Nullable Boolean value) {
        ViewCompat.Api28Impl.setAccessibilityHeading(view, value);
    }
    @Override
    public final boolean shouldUpdate(@Nullable Boolean value1, @Nullable Boolean value2) {
        // Reports a needed update only when booleanNullToFalseEquals finds the two flags unequal.
        return !booleanNullToFalseEquals(value1, value2);
    }

}
