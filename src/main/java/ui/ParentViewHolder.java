package ui;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorUpdateListener;

/**
 * The action bar's animation update listener (appcompat's WindowDecorActionBar keeps its own private):
 * on every frame it redraws the parent of the bar's container view.
 */
public class ParentViewHolder implements ViewPropertyAnimatorUpdateListener {
    public final Owner outer;

    public ParentViewHolder(Owner outer) {
        this.outer = outer;
    }

    @Override
    public void onAnimationUpdate(View view) {
        ((View) outer.view.getParent()).invalidate();
    }

    /**
     * The action bar that owns the listener; view is its container view.
     */
    public static class Owner {
        public View view;
    }
}
