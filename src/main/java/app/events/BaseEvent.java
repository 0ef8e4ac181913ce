/*
 * Base of all events: it stamps creation time in milliseconds, an optional network type and a
 * caller description taken from the stack at construction. Subclasses add their data by overriding
 * describe() or toString().
 */
package app.events;

import java.io.Serializable;

import app.vpn2.NetworkType;

public class BaseEvent implements Serializable {

    public NetworkType connection = null;
    public long timestamp = System.currentTimeMillis();
    public String description;

    /**
     * Starts false and is only changed by code outside these event classes.
     */
    public boolean reported = false;

    /**
     * A frame qualifies only if it has a file name, its class differs (ignoring case) from the
     * runtime class, and its file name lacks "Event"; if none qualifies, description stays null.
     * Replacements run in order, so "com.obdator.app.X" becomes "ft.app.X" and then "ft.a.X".
     */
    public BaseEvent() {
        long thread = Thread.currentThread().getId();
        StackTraceElement[] stack = (new Throwable()).getStackTrace();
        // describe the first caller outside of the event classes, with shortened package names
        for (StackTraceElement e : stack) {
            String className = e.getClassName();
            String fileName = e.getFileName();
            String thisName = this.getClass().getName();
            if (fileName != null && !className.equalsIgnoreCase(thisName) && fileName.indexOf("Event", 0) == -1) {
                this.description = "[" + thread + "]." + className
                        .replace("com.evvinia.vpn","bv")
                        .replace("com.obdator", "ft")
                        .replace(".service", ".s")
                        .replace(".app", ".a")
                        .replace(".activities", ".at")
                        .replace(".model", ".m")
                        + "::" + e.getMethodName() + "(" + fileName + ":" + e.getLineNumber() + ")";
                break;
            }
        }
    }

    public BaseEvent(NetworkType connection) {
        this();
        this.connection = connection;
    }

    /**
     * Empty by default, so toString ends with a trailing space for subclasses that do not override
     * it.
     */
    public String describe() {
        return "";
    }

    @Override
    public String toString() {
        // Produces "timestamp(ms) description {NAME} describe()", leaving out the braces when
        // there is no connection.
        return new StringBuilder("").append(timestamp).append("(ms) ").append(description)
                .append((connection != null) ? new StringBuilder(" {").append(connection.name()).append("}").toString() : "")
                .append(" ").append(describe())
                .toString();
    }
}
