package com.syratec.agentconsole.type;

/**
 * A message to publish on RabbitMQ: the exchange, the text, and the tenant and user (or chat id)
 * it goes to. direct sends it to the queue named by exchange instead.
 */
public class OutBoundMessage {

    private final String tenantId;
    private final String userId;
    private String exchange;
    private final String message;
    private final boolean direct;

    public OutBoundMessage(String tenantId, String userId, String exchange, String message) {
        this(tenantId, userId, exchange, message, false);
    }

    public OutBoundMessage(String tenantId, String userId, String exchange, String message, boolean direct) {
        this.tenantId = tenantId;
        this.userId = userId;
        this.exchange = exchange;
        this.message = message;
        this.direct = direct;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDirect() {
        return direct;
    }
}
