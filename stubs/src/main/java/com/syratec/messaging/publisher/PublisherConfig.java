// Stand-in for the message publisher library's settings: the properties a publisher is created with.
package com.syratec.messaging.publisher;

import java.util.Properties;

public class PublisherConfig {

    private final Properties createSettings;

    /** Kafka producer properties, {@code bootstrap.servers} among them. */
    public PublisherConfig(Properties createSettings) {
        this.createSettings = createSettings;
    }

    public Properties getCreateSettings() {
        return createSettings;
    }
}
