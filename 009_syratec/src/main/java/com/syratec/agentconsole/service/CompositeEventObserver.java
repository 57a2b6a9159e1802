/*
 * Passes each event to every observer it was built with, in constructor order, for both onNext and
 * onComplete.
 */
package com.syratec.agentconsole.service;

public final class CompositeEventObserver<T> implements EventObserver<T> {
    private final EventObserver<T>[] observers;

    @SafeVarargs
    public CompositeEventObserver(final EventObserver<T>... observers) {
        this.observers = observers;
    }

    @Override
    public void onNext(final T t) {
        // An exception from one observer ends the loop, so later observers miss that event.
        for (final EventObserver<T> o: observers) {
            o.onNext(t);
        }
    }

    @Override
    public void onComplete() {
        for (final EventObserver<T> o: observers) {
            o.onComplete();
        }
    }
}
