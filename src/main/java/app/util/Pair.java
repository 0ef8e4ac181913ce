package app.util;

import java.util.Objects;

/**
 * Mutable pair with public fields and no constructor, so both start null. equals checks only that
 * the other object is a Pair, not its type arguments.
 */
public final class Pair<F, S> {
    public F first;
    public S second;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Pair)) return false;
        Pair o = (Pair)other;
        return (Objects.equals(o.first, first) && Objects.equals(o.second, second));
    }

    @Override
    public String toString() {
        return new StringBuilder("Pair{").append(first).append(" ").append(second).append("}").toString();
    }

    @Override
    public int hashCode() {
        // Null parts hash as 0; with XOR, swapped pairs and pairs of two equal parts collide, such
        // as (a,a) hashing to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null  ? 0 : second.hashCode());
    }
}
