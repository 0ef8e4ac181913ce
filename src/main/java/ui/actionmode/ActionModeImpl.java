package ui.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

/**
 * Action mode that shows its title, subtitle and custom view on an ActionBarContextView and hands
 * all behavior to an ActionMode.Callback. Its menu is a MenuBuilder that reports item clicks and
 * mode changes back to this object, which forwards them to the callback. invalidate() re-runs the
 * callback's prepare step, and finish() runs its destroy step at most once.
 */
public final class ActionModeImpl extends ActionMode
    implements MenuBuilder.Callback {
    public Context context;
    public MenuBuilder menu;
    public ActionMode.Callback callback;
    public ActionBarContextView actionBarView;
    /**
     * Held weakly so the mode does not keep the view alive; getCustomView() returns null once it
     * is collected.
     */
    public WeakReference<View> customViewRef;
    /**
     * Set on the first finish() so later calls do nothing.
     */
    public boolean finished;

    public ActionModeImpl(Context context, ActionBarContextView actionBarContextView,  ActionMode.Callback callback) {
        this.context = context;
        this.actionBarView = actionBarContextView;
        this.callback = callback;

        // The menu uses the bar's context, as getMenuInflater() does, while setTitle and
        // setSubtitle resolve strings with the stored context.
        MenuBuilder menuBuilder = new MenuBuilder(actionBarContextView.getContext());
        menuBuilder.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu = menuBuilder;
        // Registering this object routes onMenuItemSelected and onMenuModeChange here.
        menuBuilder.setCallback(this);
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
        // Re-prepares the menu through the callback before the bar shows its overflow.
        invalidate();
        actionBarView.showOverflowMenu();
    }

    @Override
    public final void finish() {
        if (finished)
            return;
        // Marked before the callback runs, so a finish() call from inside onDestroyActionMode
        // returns at once.
        finished = true;
        callback.onDestroyActionMode(this);
    }

    @Override
    public final View getCustomView() {
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public final Menu getMenu() {
        return menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // A new inflater on each call.
        return new SupportMenuInflater(actionBarView.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return actionBarView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return actionBarView.getTitle();
    }

    @Override
    public final void invalidate() {
        // The callback's boolean result is ignored here.
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public final boolean isTitleOptional() {
        return actionBarView.isTitleOptional();
    }

    @Override
    public final void setCustomView(View view) {
        actionBarView.setCustomView(view);
        // Passing null clears the reference as well as the bar's view.
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public final void setSubtitle(int subtitleResId) {
        String subtitle = context.getString(subtitleResId);
        actionBarView.setSubtitle(subtitle);
    }

    @Override
    public final void setSubtitle(CharSequence subtitle) {
        actionBarView.setSubtitle(subtitle);
    }

    @Override
    public final void setTitle(int titleResId) {
        String title = context.getString(titleResId);
        actionBarView.setTitle(title);
    }

    @Override
    public final void setTitle(CharSequence title) {
        actionBarView.setTitle(title);
    }

    @Override
    public final void setTitleOptionalHint(boolean titleOptional) {
        // The parent keeps the hint and the bar is updated too, so isTitleOptional() reads the
        // bar's value.
        super.setTitleOptionalHint(titleOptional);
        actionBarView.setTitleOptional(titleOptional);
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
        // The callback's result tells the menu whether the click was handled.
        return callback.onActionItemClicked(this, menuItem);
    }
}
