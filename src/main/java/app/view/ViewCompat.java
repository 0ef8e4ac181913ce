/*
 * Local copies of the androidx accessibility property base and the framework calls gated by API
 * level. A property subclass supplies frameworkGet, frameworkSet and shouldUpdate for its value
 * type. Api28Impl and Api30Impl keep each newer framework method behind its own class.
 */
package app.view;

import android.view.View;

/**
 * The parts of androidx.core.view.ViewCompat that the accessibility property classes here extend and
 * call. The library keeps them package-private, so they cannot be reached from this package.
 */
public final class ViewCompat {

    /**
     * One accessibility property of a view: its tag key, value type, the content change type sent when
     * it changes, and the first SDK whose framework holds it.
     */
    public abstract static class AccessibilityViewProperty<T> {
        public final int tagKey;
        public final Class<T> type;
        public final int contentChangeType;
        public final int frameworkMinimumSdk;

        public AccessibilityViewProperty(int tagKey, Class<T> type, int contentChangeType, int frameworkMinimumSdk) {
            this.tagKey = tagKey;
            this.type = type;
            this.contentChangeType = contentChangeType;
            this.frameworkMinimumSdk = frameworkMinimumSdk;
        }

        public abstract T frameworkGet(View view);

        public abstract void frameworkSet(View view, T value);

        public abstract boolean shouldUpdate(T value1, T value2);

        /** Null counts as false. */
        public boolean booleanNullToFalseEquals(Boolean a, Boolean b) {
            // null and false compare equal, so (null, false) gives true and (null, true) gives
            // false.
            return (a != null && a) == (b != null && b);
        }
    }

    /** Framework calls added in API 28. */
    static final class Api28Impl {
        /**
         * Calling any of these below API 28 fails with NoSuchMethodError, so callers must check
         * Build.VERSION.SDK_INT first.
         */
        static boolean isAccessibilityHeading(View view) { return view.isAccessibilityHeading(); }

        static void setAccessibilityHeading(View view, boolean isHeading) { view.setAccessibilityHeading(isHeading); }

        static CharSequence getAccessibilityPaneTitle(View view) { return view.getAccessibilityPaneTitle(); }

        static void setAccessibilityPaneTitle(View view, CharSequence title) { view.setAccessibilityPaneTitle(title); }

        static boolean isScreenReaderFocusable(View view) { return view.isScreenReaderFocusable(); }

        static void setScreenReaderFocusable(View view, boolean focusable) { view.setScreenReaderFocusable(focusable); }
    }

    /** Framework calls added in API 30. */
    static final class Api30Impl {
        /**
         * The same rule applies from API 30: getStateDescription and setStateDescription do not
         * exist on older framework versions.
         */
        static CharSequence getStateDescription(View view) { return view.getStateDescription(); }

        static void setStateDescription(View view, CharSequence description) { view.setStateDescription(description); }
    }
}
