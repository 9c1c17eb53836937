/*
 * An immutable holder of two values. Declaring Serializable does not check the field types, so
 * serialising succeeds only when both values are themselves serialisable.
 */
package com.ixlevik.xml.xparse;

import java.io.Serializable;

/**
 * Two values kept together.
 */
public class Pair<F, S> implements Serializable {
    private static final long serialVersionUID = -1519839441385926352L;

    private final F first;
    private final S second;

    public Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
