/*
 * Routes the androidx arch task calls (disk IO, posting to the main thread and the main-thread
 * check) through one lazily created process-wide object. That object forwards each call to its
 * delegate field, and both fields start as the same DefaultTaskExecutor.
 */
package app;

import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

/**
 * Process-wide task executor; calls pass to the delegate, which starts as the default executor.
 */
public final class AppTaskExecutor extends TaskExecutor {
    public static volatile AppTaskExecutor instance;

    /**
     * delegate is read on every call, so whatever it holds at call time receives the runnable;
     * defaultTaskExecutor keeps the executor built in the constructor.
     */
    public TaskExecutor defaultTaskExecutor;
    public TaskExecutor  delegate;


    public AppTaskExecutor() { defaultTaskExecutor = delegate = new DefaultTaskExecutor(); }


    /**
     * Double-checked locking. instance is volatile, so a thread that skips the lock still sees a
     * fully built executor.
     */
    public static AppTaskExecutor getInstance() {
        if( instance != null ) {
            return instance;
        }
        synchronized( AppTaskExecutor.class ) {
            if( instance == null ) {
                instance = new AppTaskExecutor();
            }
        }
        return instance;
    }


    @Override
    public final void executeOnDiskIO(Runnable runnable) { delegate.executeOnDiskIO(runnable); }


    @Override
    public final void postToMainThread(Runnable runnable) { delegate.postToMainThread(runnable); }


    @Override
    public final boolean isMainThread() { return delegate.isMainThread(); }
}
