/*
 * Holds two non-null values and treats pairs as equal when both values are equal, with a matching
 * hash, so a pair can serve as a map key.
 */
package com.ralrevio.common.util;

import androidx.annotation.NonNull;

/**
 * Two values, neither of them null.
 */
public class PairNonNull<A, B> {

    @NonNull
    public final A first;

    @NonNull
    public final B second;

    public PairNonNull(@NonNull A first, @NonNull B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PairNonNull)) return false;
        PairNonNull<?, ?> p = (PairNonNull<?, ?>) o;
        return first.equals(p.first) && second.equals(p.second);
    }

    @Override
    public int hashCode() {
        // Weights first by 31, so (a, b) and (b, a) usually hash differently.
        return first.hashCode() * 31 + second.hashCode();
    }

    @Override
    public String toString() {
        return "[" + first + ", " + second + "]";
    }
}
