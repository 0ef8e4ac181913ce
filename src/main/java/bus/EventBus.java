/*
 * Subclass of greenrobot's bus with one shared instance, a static debug flag and a logger.
 * logEvent writes any event at debug level, using describe() for a BaseEvent and the object's
 * string form otherwise.
 */
package bus;

import android.util.Log;

import org.greenrobot.eventbus.Subscribe;

import app.events.BaseEvent;
import logging.Logger;

/** The app's one event bus: greenrobot's bus, with a logger for the events it carries. */
public class EventBus extends org.greenrobot.eventbus.EventBus {
    public static boolean debug;
    public static final Logger logger = new Logger("FTHR_VPN_BUS");
    public static final EventBus defaultInstance = new EventBus();

    /** Writes the event into the bus log. */
    public void logEvent(final Object event) {
        logger.write(Log.DEBUG, "EVENT: %s", event instanceof BaseEvent ? ((BaseEvent) event).describe() : event);
    }

    /** The bus registers on itself: in debug mode it logs every event it carries. */
    @Subscribe
    public void onEvent(final BaseEvent event) {
        // logEvent itself ignores the flag; only this subscriber checks it.
        if (debug) {
            logEvent(event);
        }
    }
}
