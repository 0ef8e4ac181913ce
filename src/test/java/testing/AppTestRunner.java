/*
 * Resets the app's statics by calling Statics.reset before each test and only then lets
 * Robolectric set up that test, so every test starts from values a fresh process would have.
 */
package testing;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric keeps one class loader for a run while each test gets a fresh Application: this
 * runner clears the app's process-wide statics before that Application is created, as a new process
 * would have them.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(final Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(final Sandbox sandbox, final FrameworkMethod method, final Method bootstrappedMethod) throws Throwable {
        // The runner's own Statics class is only used for its name. Loading that name through the
        // sandbox's class loader reaches the copy whose statics the app code under test actually
        // uses.
        sandbox.getRobolectricClassLoader().loadClass(Statics.class.getName()).getMethod("reset").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
