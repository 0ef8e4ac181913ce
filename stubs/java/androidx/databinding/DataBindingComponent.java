// Stand-in for androidx.databinding.DataBindingComponent (databinding-runtime, not served here):
// the component handed through DataBindingUtil to the mappers; this app binds no adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
