/*
 * Binds a plan layout. collectViews walks the view tree once into a nine-slot array, and the
 * private constructor casts those slots into the base class fields, wrapping each spot card in a
 * GraphState. It then marks itself dirty and requests a rebind. mDirtyFlags is the only state, and
 * every read or write of it sits in a synchronized block. executeBindings only clears the flags,
 * so no view values are set from expressions here.
 */
package app.plan;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.solver.GraphState;

public final class PlanBindingImpl extends PlanBindingBase {

    // view ids mapped to their slots in the bindings array
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(com.obdator.app.R.id.spot1, 2);
        sViewsWithIds.put(com.obdator.app.R.id.spot2, 3);
        sViewsWithIds.put(com.obdator.app.R.id.planListTitle, 4);
        sViewsWithIds.put(com.obdator.app.R.id.planSpotMarketingMessage, 5);
        sViewsWithIds.put(com.obdator.app.R.id.planSubMarketingMessage, 6);
        sViewsWithIds.put(com.obdator.app.R.id.planList, 7);
        sViewsWithIds.put(com.obdator.app.R.id.planContinue, 8);
    }
    /**
     * Starts with every bit set; the constructor narrows it to 1.
     */
    public long mDirtyFlags = -1L;

    public PlanBindingImpl(View root) {
        this(root, collectViews(root));
    }
    private PlanBindingImpl(View root, Object[] bindings) {
        super(root
            , (RecyclerView) bindings[7]
            , (TextView) bindings[4]
            , bindings[2] != null ? GraphState.bindCardView((View) bindings[2]) : null
            , bindings[3] != null ? GraphState.bindCardView((View) bindings[3]) : null
            , (ConstraintLayout) bindings[1]
            );
        ((ConstraintLayout) bindings[0]).setTag(null);
        // rootLayout comes from slot 1, so its tag is cleared as well as the tag of the slot 0
        // layout.
        this.rootLayout.setTag(null);
        root.setTag(com.obdator.app.R.id.dataBinding, this);
        // Setting the flag under the lock makes hasPendingBindings report true until
        // executeBindings clears it.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    private static Object[] collectViews(View root) {
        // Nine slots cover indices 0 to 8, the highest mapped slot being 8.
        Object[] bindings = new Object[9];
        ViewDataBinding.mapBindings(root, bindings, sViewsWithIds, true);
        return bindings;
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
