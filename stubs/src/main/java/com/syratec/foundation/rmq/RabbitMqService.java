// Stand-in for the foundation's RabbitMQ service, on amqp-client: every name is a topic exchange, declared when first used.
package com.syratec.foundation.rmq;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownSignalException;
import com.syratec.foundation.SccAppContextUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.env.Environment;

/**
 * Connects with the settings spring.rabbitmq.host, port, username and password. subscribe binds a new
 * server-named exclusive queue to the exchange with "#"; a send without routing key uses ""; a direct send goes
 * through the default exchange to the durable queue of that name.
 */
public final class RabbitMqService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqService.class);

    private static final Map<String, Channel> SUBSCRIPTIONS = new ConcurrentHashMap<>();
    private static final Set<String> DECLARED_EXCHANGES = ConcurrentHashMap.newKeySet();
    private static final Set<String> DECLARED_QUEUES = ConcurrentHashMap.newKeySet();

    private static Connection connection;
    private static Channel publishChannel;

    private RabbitMqService() {
    }

    private static synchronized Connection connection() throws IOException {
        if (connection == null) {
            Environment environment = SccAppContextUtil.getApplicationContext().getEnvironment();
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(environment.getProperty("spring.rabbitmq.host", "localhost"));
            factory.setPort(environment.getProperty("spring.rabbitmq.port", Integer.class, 5672));
            factory.setUsername(environment.getProperty("spring.rabbitmq.username", "guest"));
            factory.setPassword(environment.getProperty("spring.rabbitmq.password", "guest"));
            try {
                connection = factory.newConnection("agentconsole");
            } catch (TimeoutException e) {
                throw new IOException("Timed out connecting to RabbitMQ", e);
            }
        }
        return connection;
    }

    /** Publishes on one channel, reopened if the broker closed it. */
    private static synchronized void publish(String exchange, String routingKey, String message) {
        try {
            if (publishChannel == null || !publishChannel.isOpen()) {
                publishChannel = connection().createChannel();
            }
            if (exchange.isEmpty()) {
                if (DECLARED_QUEUES.add(routingKey)) {
                    publishChannel.queueDeclare(routingKey, true, false, false, null);
                }
            } else if (DECLARED_EXCHANGES.add(exchange)) {
                publishChannel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true);
            }
            publishChannel.basicPublish(exchange, routingKey, MessageProperties.TEXT_PLAIN,
                    message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            DECLARED_EXCHANGES.remove(exchange);
            DECLARED_QUEUES.remove(routingKey);
            throw new UncheckedIOException("Could not send to " + exchange + " / " + routingKey, e);
        }
    }

    /** direct=true sends to the durable queue named exchange, otherwise to the topic exchange with routing key "". */
    public static void sendMessageString(String exchange, String message, boolean direct) {
        if (direct) {
            publish("", exchange, message);
        } else {
            publish(exchange, "", message);
        }
    }

    public static void sendMessageWithRoutingString(String exchange, String routingKey, String message) {
        publish(exchange, routingKey, message);
    }

    /** Sends a String as is, otherwise the text of the object's "message" property (as OutBoundMessage holds it). */
    public static void sendMessage(String exchangeOrQueue, Object message) {
        String text = message instanceof String ? (String) message
                : (String) PropertyAccessorFactory.forBeanPropertyAccess(message).getPropertyValue("message");
        publish(exchangeOrQueue, "", text);
    }

    /** Hands each message on the exchange to the listener; a new subscription to the same name replaces the old one. */
    public static void subscribe(String exchangeOrQueue, Consumer<JSONObject> listener) {
        try {
            Channel channel = connection().createChannel();
            channel.exchangeDeclare(exchangeOrQueue, BuiltinExchangeType.TOPIC, true);
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, exchangeOrQueue, "#");
            channel.basicConsume(queue, true,
                    (consumerTag, delivery) -> deliver(exchangeOrQueue, listener, delivery.getBody()),
                    consumerTag -> LOGGER.debug("Consumer on {} cancelled", exchangeOrQueue));
            close(SUBSCRIPTIONS.put(exchangeOrQueue, channel));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not subscribe to " + exchangeOrQueue, e);
        }
    }

    public static void subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listenersByName) {
        listenersByName.forEach(RabbitMqService::subscribe);
    }

    /** Cancels the subscription; its queue is deleted with it. */
    public static void unsubscribe(String exchangeOrQueue) {
        close(SUBSCRIPTIONS.remove(exchangeOrQueue));
    }

    private static void deliver(String exchangeOrQueue, Consumer<JSONObject> listener, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            LOGGER.error("Dropped a message from {} that is not a JSON object: {}", exchangeOrQueue, text);
            return;
        }
        try {
            listener.accept(message);
        } catch (RuntimeException e) {
            LOGGER.error("Listener on {} failed", exchangeOrQueue, e);
        }
    }

    private static void close(Channel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException | TimeoutException | ShutdownSignalException e) {
            LOGGER.debug("Channel already closed", e);
        }
    }
}
