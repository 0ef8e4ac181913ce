// Stand-in for androidx.databinding.DataBinderMapper (databinding-runtime, not served here),
// written from this app's mapper com.obdator.app.DataBinderMapperImpl: maps an inflated layout
// root to its binding, and names the mappers of the libraries it depends on.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Declares only the two getDataBinder methods. The androidx class also declares getLayoutId and
 * convertBrIdToString.
 */
public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
