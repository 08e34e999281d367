/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** A value or none; prints as some(value) or none(). */
public final class Option<T> {
    private static final Option<Object> NONE = new Option<Object>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<T>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none().get()");
        }
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
