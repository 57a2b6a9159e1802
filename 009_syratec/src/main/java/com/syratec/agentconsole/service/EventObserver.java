package com.syratec.agentconsole.service;

/**
 * This interface reflects the observer in the publish-subscribe paradigm.
 */
@FunctionalInterface
public interface EventObserver<T>
{
    void onNext(T event);

    /**
     * Does nothing by default, so a lambda only has to supply onNext.
     */
    default void onComplete() {}
}
