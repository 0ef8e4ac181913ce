package text;

/** String building helpers for log and dialog text. */
public final class LogFormat {
    private LogFormat() {
    }

    public static StringBuilder builder(final String start) {
        return new StringBuilder(start);
    }

    public static String concat(final String a, final String b) {
        return a + b;
    }

    public static String appendAll(final StringBuilder builder, final String a, final String b) {
        return builder.append(a).append(b).toString();
    }
}
