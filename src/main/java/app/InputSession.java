package app;

import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

/**
 * Process-wide session holder. lastConnection and connection start as the same executor object.
 */
public final class InputSession extends TaskExecutor {
    public static volatile InputSession instance;

    public TaskExecutor lastConnection;
    public TaskExecutor  connection;


    public InputSession() { lastConnection = connection = new DefaultTaskExecutor(); }


    /**
     * Double-checked locking. instance is volatile, so a thread that skips the lock still sees a
     * fully built session.
     */
    public static InputSession getInstance() {
        if( instance != null ) {
            return instance;
        }
        synchronized( InputSession.class ) {
            if( instance == null ) {
                instance = new InputSession();
            }
        }
        return instance;
    }


    @Override
    public final void executeOnDiskIO(Runnable runnable) { connection.executeOnDiskIO(runnable); }


    @Override
    public final void postToMainThread(Runnable runnable) { connection.postToMainThread(runnable); }


    @Override
    public final boolean isMainThread() { return connection.isMainThread(); }
}
