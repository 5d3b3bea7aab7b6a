package com.valtenor.sdk;

/**
 * A test on one item; filters keep the items it accepts.
 */
public interface BCPredicate<T> {
    /**
     * Return true to keep the item and false to drop it.
     */
    boolean apply(T item);
}
