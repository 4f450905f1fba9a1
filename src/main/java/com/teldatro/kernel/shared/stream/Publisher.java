package com.teldatro.kernel.shared.stream;

/**
 * A source of items, handed to each Subscriber through a Subscription.
 */
public interface Publisher<T> {

    /**
     * Each subscriber gets its own Subscription through onSubscribe.
     */
    void subscribe(Subscriber<? super T> subscriber);
}
