package com.teldatro.kernel.shared.stream;

/**
 * Receives the items of a Publisher; error and completion are optional to handle.
 */
public interface Subscriber<T> {

    void onSubscribe(Subscription subscription);

    void onNext(T t);

    /**
     * Errors are dropped unless this is overridden.
     */
    default void onError(Throwable t) {
    }

    default void onComplete() {
    }
}
