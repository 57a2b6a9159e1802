// Stand-in for the foundation's RabbitMQ message listener: each message handed to accept goes to processMessage.
package com.syratec.foundation.rmq;

import java.util.function.Consumer;

public abstract class ConsumerListener<T> implements Consumer<T> {

    public abstract void processMessage(T message);

    @Override
    public final void accept(T message) {
        processMessage(message);
    }
}
