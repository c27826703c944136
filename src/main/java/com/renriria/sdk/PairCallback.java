package com.renriria.sdk;

/**
 * Interface to represent a function that accepts two arguments.
 *
 */
interface PairCallback<T, U> {
    /**
     * Receives both values in one call and returns nothing.
     */
    void accept(T t, U u);
}
