/*
 * Builds search events for interaction changes and passes them to SearchKafkaDispatcher. Each send
 * method first runs a guard: areParametersValid (interaction present, email media type, Kafka
 * valid for the tenant), or isKafkaValid alone where there is no interaction. The guard also
 * matters for delivery, because isKafkaValid creates and registers the tenant's Kafka route that
 * the dispatcher later looks up. Each method then fills a SearchEvent with tenant id, event type,
 * interaction id, media type and a typed body. Every send method catches and logs any exception,
 * so its caller never sees a failure.
 */
package com.syratec.agentconsole.handler.search;

import com.syratec.agentconsole.model.Interaction;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.search.api.AssignedBody;
import com.syratec.search.api.DispositionedBody;
import com.syratec.search.api.IntrxAuthorChangeBody;
import com.syratec.search.api.NewBody;
import com.syratec.search.api.Reply2EmailBody;
import com.syratec.search.api.SearchEvent;
import com.syratec.search.api.TagsUpdateBody;
import com.syratec.search.api.TransferedToAgentBody;
import com.syratec.search.api.TransferedToGroupBody;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SearchKafkaProducer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchKafkaProducer.class);

    @Autowired
    SearchKafkaDispatcher kafkaDisp;

    @Autowired
    SearchKafkaRoutesManager searchKafkaRoutesManager;

    private static final String UNEXPECTED_ERROR = "Unexpected error";

    /**
     * Returns the bean held by the application context, looked up through SccAppContextUtil rather
     * than injection.
     */
    public static SearchKafkaProducer getInstance() {
        return SccAppContextUtil.getService(SearchKafkaProducer.class);
    }

    /**
     * No body fields are set here; the tenant, interaction id and media type on the event identify
     * the new interaction.
     */
    public void sendInteractionNewEvent(final Long tenantId, final Interaction interaction) {
        try {
            // Returning here sends nothing and raises nothing; the guard has already logged the
            // reason.
            if (!areParametersValid(tenantId, interaction)) {
                return;
            }

            SearchEvent<NewBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_NEW_INTERACTION);
            event.setInteractionId(interaction.getId());
            event.setMediaType(interaction.getMediatype());
            event.setBody(new NewBody());
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Records which user the interaction was assigned to; vccUserId is a primitive, so a value is
     * always present in the body.
     */
    public void sendInteractionAssignedEvent(final Long tenantId, final Interaction interaction, final long vccUserId) {
        try {
            if (!areParametersValid(tenantId, interaction)) {
                return;
            }
            final AssignedBody body = new AssignedBody();
            body.setVccUserId(vccUserId);
            SearchEvent<AssignedBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_ASSIGNED_INTERACTION);
            event.setInteractionId(interaction.getId());
            event.setMediaType(interaction.getMediatype());
            event.setBody(body);
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Reports a transfer to a skill group, carrying the target skill id in the body.
     */
    public void sendInteractionTransferedToSkillEvent(final Long tenantId, final Interaction interaction, final Long skillId) {
        try {
            if (!areParametersValid(tenantId, interaction)) {
                return;
            }
            final TransferedToGroupBody body = new TransferedToGroupBody();
            body.setToSkillId(skillId);
            SearchEvent<TransferedToGroupBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_TRANSFERRED_TO_GROUP_INTERACTION);
            event.setInteractionId(interaction.getId());
            event.setMediaType(interaction.getMediatype());
            event.setBody(body);
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Reports a transfer to a single agent, carrying the target user id in the body.
     */
    public void sendInteractionTransferedToAgentEvent(final Long tenantId, final Interaction interaction, final Long vccUserId) {
        try {
            if (!areParametersValid(tenantId, interaction)) {
                return;
            }
            final TransferedToAgentBody body = new TransferedToAgentBody();
            body.setToVccUserId(vccUserId);
            SearchEvent<TransferedToAgentBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_TRANSFERRED_TO_AGENT_INTERACTION);
            event.setInteractionId(interaction.getId());
            event.setMediaType(interaction.getMediatype());
            event.setBody(body);
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Reports the disposition set on an interaction, copying the disposition id, the close flag
     * and the owning user id unchanged into the body.
     */
    public void sendInteractionDispositionedEvent(final Long tenantId, final Interaction interaction, final Long dispositionId, final Integer isClose, final Long vccOwnerId) {
        try {
            if (!areParametersValid(tenantId, interaction)) {
                return;
            }
            final DispositionedBody body = new DispositionedBody();
            body.setDispositionId(dispositionId);
            body.setIsClose(isClose);
            body.setVccOwnerId(vccOwnerId);
            SearchEvent<DispositionedBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_DISPOSITIONED_INTERACTION);
            event.setInteractionId(interaction.getId());
            event.setMediaType(interaction.getMediatype());
            event.setBody(body);
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Used for reply emails that come without an Interaction object. The reply id is placed in the
     * interaction id field and the media type is fixed to email, so only the tenant's Kafka check
     * applies.
     */
    public void sendReply2EmailEvent(final Long tenantId, final String replyId) {
        try {
            if (!searchKafkaRoutesManager.isKafkaValid(tenantId)) {
                return;
            }
            SearchEvent<Reply2EmailBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_REPLY_2_EMAIL);
            event.setInteractionId(replyId);
            event.setMediaType(MediaType.EMAIL.getId());
            event.setBody(new Reply2EmailBody());
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Copies contactEmail, contactFirstName, contactLastName and contactId from the JSON body and
     * ties them to the given email interaction.
     */
    public void sendInteractionAuthorChangeEvent(final Long tenantId, final JSONObject body, final Interaction interaction) {
        try {
            if (!areParametersValid(tenantId, interaction)) {
                return;
            }
            IntrxAuthorChangeBody intrxAuthorChangeBody = new IntrxAuthorChangeBody();
            intrxAuthorChangeBody.setContactEmail(JSONUtil.getString(body, "contactEmail"));
            intrxAuthorChangeBody.setContactFirstName(JSONUtil.getString(body, "contactFirstName"));
            intrxAuthorChangeBody.setContactLastName(JSONUtil.getString(body, "contactLastName"));
            intrxAuthorChangeBody.setContactId(JSONUtil.getString(body, "contactId"));
            SearchEvent<IntrxAuthorChangeBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_INTRX_AUTHOR_CHANGE);
            event.setInteractionId(interaction.getId());
            event.setMediaType(interaction.getMediatype());
            event.setBody(intrxAuthorChangeBody);
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Carries the same contact fields as sendInteractionAuthorChangeEvent but has no interaction.
     * No interaction id or media type is set on the event, and only the tenant's Kafka check
     * guards it.
     */
    public void sendInteractionWithAuthorChangeEvent(final Long tenantId, JSONObject body) {
        try {
            if (!searchKafkaRoutesManager.isKafkaValid(tenantId)) {
                return;
            }
            IntrxAuthorChangeBody intrxAuthorChangeBody = new IntrxAuthorChangeBody();
            intrxAuthorChangeBody.setContactEmail(JSONUtil.getString(body, "contactEmail"));
            intrxAuthorChangeBody.setContactFirstName(JSONUtil.getString(body, "contactFirstName"));
            intrxAuthorChangeBody.setContactLastName(JSONUtil.getString(body, "contactLastName"));
            intrxAuthorChangeBody.setContactId(JSONUtil.getString(body, "contactId"));
            SearchEvent<IntrxAuthorChangeBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_INTRX_WITH_AUTHOR_CHANGE);
            event.setBody(intrxAuthorChangeBody);
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Publishes the interaction's sentiment and spam flags, adding the topic name only when
     * hasTopicThread finds a topic thread or a topic.
     */
    public void sendInteractionDetailsUpdatedEvent(final Long tenantId, final Interaction interaction) {
        try {
            if (!areParametersValid(tenantId, interaction)) {
                return;
            }

            final TagsUpdateBody tagsUpdateBody = new TagsUpdateBody();
            tagsUpdateBody.setSentiment(interaction.getSentiment());
            tagsUpdateBody.setSpam(interaction.getSpam());
            if (hasTopicThread(interaction)) {
                tagsUpdateBody.setTopicName(interaction.getTopic());
            }
            SearchEvent<TagsUpdateBody> event = new SearchEvent<>();
            event.setTenantId(tenantId);
            event.setEventType(MessageType.MSG_SEARCH_INTRX_TAGS_UPDATE);
            event.setInteractionId(interaction.getId());
            event.setMediaType(interaction.getMediatype());
            event.setBody(tagsUpdateBody);
            kafkaDisp.sendMessageToQueue(tenantId, event);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Returns true when the topic thread id is set and is not "-1"; otherwise returns true when
     * the topic text is non-empty. For example, thread id "-1" with topic "billing" gives true,
     * while a null thread id with an empty topic gives false.
     */
    private boolean hasTopicThread(Interaction interaction) {
        String topicThreadId = interaction.getTopicThreadId();
        if (topicThreadId != null && !"-1".equals(interaction.getTopicThreadId())) {
            return true;
        }
        String topic = interaction.getTopic();
        return topic != null && !topic.isEmpty();
    }

    /**
     * A null interaction and a non-email media type are rejected before isKafkaValid runs, because
     * that call does service lookups and may create a Camel route. Its exceptions pass through to
     * the caller's catch block.
     */
    private boolean areParametersValid(final Long tenantId, final Interaction interaction) throws Exception {
        if (interaction == null) {
            LOGGER.error("Interaction is null");
            return false;
        }
        // Only email interactions go to search; any other media type returns false with only a
        // debug log.
        if (interaction.getMediatype() != MediaType.EMAIL.getId()) {
            LOGGER.debug("Only Email is allowed for now");
            return false;
        }

        // A true result also means the tenant's Kafka route now exists, which sendMessageToQueue
        // relies on to find a producer name.
        return searchKafkaRoutesManager.isKafkaValid(tenantId);
    }

}
