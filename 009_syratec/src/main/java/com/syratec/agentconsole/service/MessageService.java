package com.syratec.agentconsole.service;

import com.syratec.agentconsole.listener.AsyncConsumerListener;
import com.syratec.agentconsole.listener.ListenerType;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.rmq.RabbitMqService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Message Service. Sends messages to RabbitMQ exchanges and subscribes
 * per-tenant consumers to the tenant exchanges.
 *
 */
@Service
public final class MessageService {

    /**
     * Private logger to print to the server journal.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageService.class);

    static String ACD_MESSAGES_PRODUCE = "five9.ACDRequests_";
    private static String ACD_MESSAGES_CONSUME = "five9.AgentRequests_";

    /**
     * Agent exchanges use "." and ACD exchanges "_" before the tenant, e.g.
     * "five9.AgentRequests.42" and "five9.AgentRequests_42".
     */
    private static String FREEDOM_MESSAGES_CONSUME = "five9.AgentRequests.";
    /**
     * E.g. tenant 42, user 7 gives "tenant.42_user.7".
     */
    private static final String AGENT_ROUTING_KEY = "tenant.%s_user.%s";
    /**
     * Per-user exchange used when routing keys are off, e.g. "five9.AgentRequests.42.7".
     */
    private static final String OLD_EXCHANGE_KEY = "five9.AgentRequests.%s.%s";
  
    // A map which stores the tenants for which this server provides the queue serivces.
    private Map<Long, Consumer<JSONObject>> webAgentMessages;
    /*
     * The queue to process asynchronous actions.
     */
    private Consumer<JSONObject> asyncQueue;

    /**
     * A post construct method. Takes care of initializing the service.
     */
    @PostConstruct
    public void init() {
    		
        this.webAgentMessages = new ConcurrentHashMap<>();
        // One listener is shared by every tenant for async actions.
        this.asyncQueue = new AsyncConsumerListener(-1L);
    }

    public void basicSend(final OutBoundMessage obMessage) {
        try {

            RabbitMqService.sendMessageString(obMessage.getExchange(), obMessage.getMessage(), obMessage.isDirect());
        } catch (Exception ex) {
            LOGGER.error("Error sending message to exchange{}", obMessage.getExchange(), ex);
            // Logs and rethrows, so callers still see the failure.
            throw ex;
        }
    }

    public void basicSendWithRoutingKey(final OutBoundMessage obMessage) {
    	
    	String routingKey = "";
    	String exchange = obMessage.getExchange();

    	// The default "1" sends to the message's exchange with a routing key. Any other value
    	// sends to a per-user exchange with an empty routing key and writes that exchange back
    	// into the caller's message.
    	if("1".equals(SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole").getString("useMessageRoutingKey", "1"))) {
    		routingKey = String.format(AGENT_ROUTING_KEY, obMessage.getTenantId(), obMessage.getUserId());
    	} else {
    		exchange = String.format(OLD_EXCHANGE_KEY, obMessage.getTenantId(), obMessage.getUserId());
    		obMessage.setExchange(exchange);
    	}

        try {
        	RabbitMqService.sendMessageWithRoutingString(exchange, routingKey, obMessage.getMessage());
        } catch (Exception ex) {
            LOGGER.error("Error sending message to exchange[{}], routingKey[{}]", obMessage.getExchange(), routingKey, ex);
            throw ex;
        }
    }

 

    /**
     * Stop listening / subscribing to a rabbitMQ queue. Based on a FREEDOM
     * queue.
     *
     * @param tenantId the tenant identifier
     */
    public synchronized void stopListeningToQueue(final Long tenantId) {
        try {

            String agentExchange = FREEDOM_MESSAGES_CONSUME + tenantId;
            String acdExchange = ACD_MESSAGES_CONSUME + tenantId;
            LOGGER.debug("STOP receving messages for tenantId[{}]", tenantId);
            // The tenant is dropped from the map first; the second unsubscribe runs even if the
            // first throws, and the error is only logged.
            this.webAgentMessages.remove(tenantId);
            try {
                RabbitMqService.unsubscribe(agentExchange);
            } finally {
                RabbitMqService.unsubscribe(acdExchange);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Start listening/subscribing to MQ queue to consume Agent Type messages
     * (freedom message system). If no consumer exists for the tenant, one is
     * created and subscribed to the tenant exchanges.
     *
     * @param tenantId the tenant identifier
     * @return always null
     */
    public synchronized String startListeningToQueue(Long tenantId) {
        try {
            String agentExchange = FREEDOM_MESSAGES_CONSUME + tenantId;
            String acdExchange = ACD_MESSAGES_CONSUME + tenantId;
            LOGGER.debug("START receving messages for tenantId[{}]", tenantId);
            Consumer<JSONObject> lvTenantQueue = this.webAgentMessages.get(tenantId);

            // A tenant already in the map is not subscribed again; one consumer receives both
            // exchanges.
            if (lvTenantQueue == null) {
                lvTenantQueue = ACServiceHelper.newQueueInstance(tenantId, ListenerType.WEBAGENT);
                RabbitMqService.subscribe(agentExchange, lvTenantQueue);
                try {
                    RabbitMqService.subscribe(acdExchange, lvTenantQueue);
                } catch (Exception ex) {
                    RabbitMqService.unsubscribe(agentExchange);
                    throw ex;
                }
                // Recorded only after both subscriptions succeed, so after a failure the next call
                // creates and subscribes a new consumer.
                this.webAgentMessages.put(tenantId, lvTenantQueue);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
        return null;
    }

    /**
     * Send a "RN_CHATSERVER_90" Type message via RabbitMQ.
     *
     * @param tenantId the tenant identifier
     * @param message the message
     */
    public void sendRightNowAssignAgentMessage(final Long tenantId, final String message) {

        if (message == null) {
            return;
        }
        try {

            // E.g. tenant 42 sends to "five9.RN_CHATSERVER_90.42"; errors are logged, not thrown.
            OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "", "five9.RN_CHATSERVER_90." + tenantId, message);
            this.basicSend(obMsg);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Add a message to the async action processing queue.
     *
     * @param msg the msg
     */
  public void addToAsyncQueue(final JSONObject msg) {
    // When this server manages no tenant, every message is dropped, including non-null ones.
    if (SccAppContextUtil.getService(TenantsService.class).mapOfTenantsIsEmpty()) {
      // this server does not manage any tenant - nothing to do
      return;
    }

    if (msg == null) {
      return;
    }

    asyncQueue.accept(msg);
  }

}
