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
    public static final SparseIntArray layoutIds;
    static {
        SparseIntArray ids;
        ids = new SparseIntArray(1);
        layoutIds = ids;
        ids.put(com.obdator.app.R.layout.planlist, 1);
    }

    public DataBinderMapperImpl() {
        super();
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> arrayList = new ArrayList<>(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layout) {
        ViewDataBinding binding;
        int layoutId = layoutIds.get(R.layout.planlist);
        if (layoutId <= 0) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        switch (layoutId) {
            case 1: {
                if (!"layout/planlist_0".equals(tag)) {
                    throw new IllegalArgumentException("The tag for planlist is invalid. Received: " + tag);
                }
                binding = new PlanBindingImpl(view);
                return binding;
            }
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] arr, int layout) {
        if(arr.length!=0){
            if(layoutIds.get(R.layout.planlist)>0){
                if(arr[0].getTag()==null){
                    throw new RuntimeException("view must have a tag");
                }
            }
        }
        return null;
    }
}
