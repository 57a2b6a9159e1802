// Stand-in for the message publisher library's publisher interface.
package com.syratec.messaging.publisher;

import java.util.Map;

public interface IMessagePublisher {

    /** Sends one message; the send settings name the topic ({@code topic.name}) and the record key ({@code partition.key}). */
    void publish(Map<String, String> sendSettings, Object message);

    void close();
}
