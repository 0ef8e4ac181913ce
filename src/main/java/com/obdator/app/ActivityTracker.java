/*
 * Counts activities through the application's lifecycle callbacks, up on create and down on
 * destroy. The callback runs when the count falls to zero on a destroy that is a real finish. Only
 * onActivityCreated and onActivityDestroyed change the count; the other callbacks are empty.
 */
package com.obdator.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts the live activities and asks the callback to terminate when the last one finishes. */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public interface Callback {
        void terminate();
    }

    public final Callback callback;
    /**
     * Activities created and not yet destroyed.
     */
    public int activities = 0;

    public ActivityTracker(final Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        activities++;
    }

    @Override
    public void onActivityDestroyed(final Activity activity) {
        // Both tests are needed: a destroy for a configuration change also brings the count to
        // zero, but there isFinishing is false and the recreated activity will count itself again.
        if (--activities == 0 && activity.isFinishing()) callback.terminate();
    }

    @Override
    public void onActivityStarted(final Activity activity) {}

    @Override
    public void onActivityResumed(final Activity activity) {}

    @Override
    public void onActivityPaused(final Activity activity) {}

    @Override
    public void onActivityStopped(final Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}
}
