package com.talbeza.bookreader;

/**
 * Receives the result of an asynchronous request of {@link BookPageView}.
 */
public interface ResultCallback<T> {
    void accept(T result);
}
