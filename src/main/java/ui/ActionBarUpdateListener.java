/*
 * Redraws the action bar container's parent on every animation frame through the owner's
 * containerView.
 */
package ui;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorUpdateListener;

/**
 * The action bar's animation update listener (appcompat's WindowDecorActionBar keeps its own private):
 * on every frame it redraws the parent of the bar's container view.
 */
public class ActionBarUpdateListener implements ViewPropertyAnimatorUpdateListener {
    public final Owner actionBar;

    public ActionBarUpdateListener(Owner actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * containerView must be set and attached before the animation runs, or the parent lookup
     * fails.
     */
    @Override
    public void onAnimationUpdate(View view) {
        ((View) actionBar.containerView.getParent()).invalidate();
    }

    /**
     * The action bar that owns the listener.
     */
    public static class Owner {
        /**
         * Set by the owner; read on every frame.
         */
        public View containerView;
    }
}
