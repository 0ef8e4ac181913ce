/*
 * Writes formatted lines to the Android log under one tag and copies each written line, prefixed
 * with the tag, to every added sink. write filters by level and by the silent threshold before
 * formatting; error and writeThrowable compose the message plus a stack trace and pass it through
 * write with no arguments.
 */
package logging;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.log.Persistable;

/** A tagged logger over android.util.Log; in debug mode its lines also go to the sinks added to it. */
public class Logger {
    public final String tag;
    /** Lowest priority written (android.util.Log levels). */
    public int level = Log.DEBUG;
    /** When set, only lines at or above the threshold are written. */
    public boolean silent;
    /**
     * With the default Log.ASSERT, silent mode drops every line below assert priority.
     */
    public long threshold = Log.ASSERT;
    /**
     * Iteration works on a snapshot, so addSink or reload from another thread does not disturb a
     * write in progress; adding a sink twice keeps one copy.
     */
    private final Set<Persistable> sinks = new CopyOnWriteArraySet<>();

    public Logger(final String tag) {
        this.tag = tag;
    }

    public void write(final int priority, final String format, final Object... args) {
        // Example: with level DEBUG, an INFO line passes the first test; if silent is set with the
        // default threshold it is still dropped.
        if (priority < level || (silent && priority < threshold)) {
            return;
        }
        final String line = format(format, args);
        Log.println(priority, tag, line);
        for (Persistable sink : sinks) {
            sink.append(tag + ": " + line);
        }
    }

    public void error(final Throwable t, final String format, final Object... args) {
        // The composed text goes in as the format with no arguments, so a '%' in the message or
        // trace is not read as a format again.
        write(Log.ERROR, format(format, args) + "\n" + Log.getStackTraceString(t));
    }

    public void writeThrowable(final int priority, final long id, final Throwable t, final String format, final Object... args) {
        // An id of 0 leaves out the prefix; id 12 gives "#12 " before the message.
        write(priority, (id != 0L ? "#" + id + " " : "") + format(format, args) + "\n" + Log.getStackTraceString(t));
    }

    /** "Class::method" of the frame that created the throwable. */
    public String callerTag(final Throwable t) {
        final StackTraceElement[] frames = t.getStackTrace();
        if (frames.length == 0) {
            return tag;
        }
        final String cls = frames[0].getClassName();
        // For "com.example.Foo" and method "bar" this gives "Foo::bar"; a class name without a dot
        // is used whole.
        return cls.substring(cls.lastIndexOf('.') + 1) + "::" + frames[0].getMethodName();
    }

    /** Where the throwable was created, as "Class::method(file:line)". */
    public String stackTrace(final Throwable t) {
        final StackTraceElement[] frames = t.getStackTrace();
        return frames.length == 0 ? "" : callerTag(t) + "(" + frames[0].getFileName() + ":" + frames[0].getLineNumber() + ")";
    }

    public void addSink(final Persistable sink) {
        sinks.add(sink);
    }

    /** Drops the sinks: the lines go to the system log only. */
    public void reload() {
        sinks.clear();
    }

    private static String format(final String format, final Object... args) {
        if (args == null || args.length == 0) {
            // With no arguments the text is not formatted at all, so "%d" stays literal and a null
            // format becomes "null".
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A format that does not fit its arguments is still logged, as the raw format followed
            // by the argument list.
            return format + " " + java.util.Arrays.toString(args);
        }
    }
}
