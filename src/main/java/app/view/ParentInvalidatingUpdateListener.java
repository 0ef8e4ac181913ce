package app.view;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import ui.ActionBarUpdateListener;

/**
 * Invalidates the parent of the action bar's container view on every animation frame.
 */
public final class ParentInvalidatingUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ViewPropertyAnimatorUpdateListener listener;

    public ParentInvalidatingUpdateListener(@NonNull ViewPropertyAnimatorUpdateListener listener, View parent) {
        this.listener = listener;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The listener must be an ActionBarUpdateListener; any other type throws ClassCastException here.
        ActionBarUpdateListener actionBarListener = (ActionBarUpdateListener) this.listener;
        // The parent must be a View and not just a ViewParent, or this cast fails.
        View v = (View) actionBarListener.actionBar.containerView.getParent();
        v.invalidate();
    }
}
