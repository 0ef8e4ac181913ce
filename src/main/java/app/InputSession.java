package app;

import androidx.activity.result.c_2;

/**
 * Process-wide session holder. lastConnection and connection start as the same Connection object.
 */
public final class InputSession extends c_2 {
    public static volatile InputSession instance;

    public Connection lastConnection;
    public Connection  connection;


    public InputSession() { lastConnection = connection = new Connection(); }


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


    public final boolean isReady() { return connection.isConnected(); }
}
