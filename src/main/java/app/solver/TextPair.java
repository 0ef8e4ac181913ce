package app.solver;

/** Two-string builder start and the four-entry index used for the engine's per-path values. */
public final class TextPair {
    private TextPair() {
    }

    public static StringBuilder pair(final String a, final String b) {
        return new StringBuilder(a).append(b);
    }

    public static int[] values(final int count) {
        return new int[count];
    }
}
