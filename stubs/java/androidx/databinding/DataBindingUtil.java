// Stand-in for androidx.databinding.DataBindingUtil (databinding-runtime, not served here),
// written from this app's caller SelectPlanActivity: setContentView inflates the layout as the
// activity's content and hands its root view to the app's mapper (then to the mappers it depends
// on), which builds the layout's binding.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new com.obdator.app.DataBinderMapperImpl();

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Binds only the content view's last child. androidx binds every child the layout added,
        // passed as an array when there are several.
        return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        ViewDataBinding binding = sMapper.getDataBinder(null, root, layoutId);
        for (DataBinderMapper mapper : sMapper.collectDependencies()) {
            if (binding == null) {
                binding = mapper.getDataBinder(null, root, layoutId);
            }
        }
        return (T) binding;
    }
}
