/*
 * Uncaught-exception handler that logs first and then chains to the previous default handler.
 */
package bus;

import logging.Logger;

/** Logs an uncaught exception, then hands it to the handler that was installed before. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Logger log;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(final Logger log) {
        this.log = log;
        // Captured at construction, so build this handler before installing it, or it would hand
        // exceptions to itself.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        log.error(e, "Uncaught exception in thread %s", thread.getName());
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
