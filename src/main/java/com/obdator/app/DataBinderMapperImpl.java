/*
 * Looks up the data-binding class for an inflated layout in this module and lists the
 * base-adapters mapper as a dependency. Only the planlist layout is registered, and it yields a
 * PlanBindingImpl once the root view's tag matches the expected value.
 */
package com.obdator.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import app.plan.PlanBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Maps layout resource ids to small codes used by the switch in getDataBinder; a key that is
     * absent reads as 0.
     */
    public static final SparseIntArray layoutIds;
    static {
        layoutIds = new SparseIntArray(1);
        layoutIds.put(com.obdator.app.R.layout.planlist, 1);
    }

    public DataBinderMapperImpl() {
        super();
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> dependencies = new ArrayList<>(1);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layout) {
        // The code is read for planlist whatever the layout argument is, so every view reaching
        // this method is handled as a planlist view.
        int layoutId = layoutIds.get(R.layout.planlist);
        // A code of 0 means planlist is not registered, so no binding is made and null is returned
        // before the tag is examined.
        if (layoutId <= 0) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        switch (layoutId) {
            case 1: {
                // Data-binding layouts tag their root view, so a different tag means the view did
                // not come from the planlist XML.
                if (!"layout/planlist_0".equals(tag)) {
                    throw new IllegalArgumentException("The tag for planlist is invalid. Received: " + tag);
                }
                return new PlanBindingImpl(view);
            }
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layout) {
        // Only checks that the first view carries a tag; every path returns null.
        if(views.length!=0){
            if(layoutIds.get(R.layout.planlist)>0){
                if(views[0].getTag()==null){
                    throw new RuntimeException("view must have a tag");
                }
            }
        }
        return null;
    }
}
