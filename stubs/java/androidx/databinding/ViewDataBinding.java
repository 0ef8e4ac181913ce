// Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime, not served here),
// written from this app's bindings app.plan.PlanBindingBase/PlanBindingImpl: holds the root view,
// finds the bound views of an inflated layout (mapBindings) and runs pending bindings on the
// root view's next frame (requestRebind).
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /**
     * Posts a fresh runnable on every call, unlike the library, which skips the request while a
     * rebind is already pending and holds it back while an attached lifecycle owner is not
     * started.
     */
    protected void requestRebind() {
        mRoot.post(this::executePendingBindings);
    }

    /**
     * Fills bindings from the view tree: the root tagged "layout/<name>_<n>" and views tagged
     * "binding_<n>" go to slot n, other views by their id through viewsWithIds.
     */
    protected static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        String tagText = tag instanceof String ? (String) tag : null;
        int index = -1;
        if (isRoot && tagText != null && tagText.startsWith("layout")) {
            index = Integer.parseInt(tagText.substring(tagText.lastIndexOf('_') + 1));
        } else if (tagText != null && tagText.startsWith("binding_")) {
            index = Integer.parseInt(tagText.substring("binding_".length()));
        } else if (view.getId() > 0 && viewsWithIds != null) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
