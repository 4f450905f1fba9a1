package com.teldatro.kernel.shared.stream;

/**
 * The link between one Publisher and one Subscriber: asks for more items, or stops them.
 */
public interface Subscription {

    /**
     * CoreSubscriber passes Long.MAX_VALUE here to ask for every item.
     */
    void request(long n);

    void cancel();
}
