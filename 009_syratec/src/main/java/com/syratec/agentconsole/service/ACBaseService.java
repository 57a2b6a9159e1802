package com.syratec.agentconsole.service;

/**
 * <b>Description</b>:  Base class for Agent Console Services.
 * This is generic interface, any future service which will inherit
 * from it will offer 'execute()' method.
 *
 * @param <T> - object typed service will work with
 */
public interface ACBaseService<T> {
    /**
     * This method should be used to execute job/task which each service offers.
     * @param message object which is a request/message to process.
     */
    void execute(T message);

}
