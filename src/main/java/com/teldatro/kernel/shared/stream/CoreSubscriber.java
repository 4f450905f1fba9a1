package com.teldatro.kernel.shared.stream;

/**
 * A Subscriber that keeps its Subscription, so onNext can cancel, and asks for every item unless
 * onSubscribe0 is overridden.
 */
public abstract class CoreSubscriber<T> implements Subscriber<T> {

    private Subscription subscription;

    @Override
    public final void onSubscribe(Subscription subscription) {
        // Stored before onSubscribe0 runs, so cancel works from there and from onNext. cancel
        // before onSubscribe throws NullPointerException.
        this.subscription = subscription;
        onSubscribe0(subscription);
    }

    protected void onSubscribe0(Subscription subscription) {
        // Long.MAX_VALUE asks for every item without limit.
        subscription.request(Long.MAX_VALUE);
    }

    public void cancel() {
        subscription.cancel();
    }
}
