package app.view;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import ui.ParentViewHolder;

/**
 * Invalidates the parent of the holder's view on every animation frame.
 */
public final class ParentInvalidatingUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ViewPropertyAnimatorUpdateListener holder;

    public ParentInvalidatingUpdateListener(@NonNull ViewPropertyAnimatorUpdateListener holder, View parent) {
        this.holder = holder;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The holder must be a ParentViewHolder; any other type throws ClassCastException here.
        ParentViewHolder holder = (ParentViewHolder)this.holder;
        // The parent must be a View and not just a ViewParent, or this cast fails.
        View v = (View)holder.outer.view.getParent();
        v.invalidate();
    }
}
