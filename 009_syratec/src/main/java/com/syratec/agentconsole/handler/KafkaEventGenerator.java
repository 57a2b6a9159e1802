/*
 * Publishes interaction and agent-state events in two encodings, protobuf envelopes and Avro
 * records, for tenants whose data-services flag is set. A public send method first checks that
 * flag through FdsEnabledConfiguration, a per-tenant cache reloaded after 15 minutes. It then
 * builds one or more events with the proto and Avro factories and hands each to a private sender.
 * The senders look up the tenant's data center and domain ids, wrap the payload with the host name
 * and a time, and publish through one of three MessagePublisherManager instances, keyed by
 * interaction, agent, skill or domain id. getInstance supplies a shared instance, and close
 * releases the three publishers.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.db.model.ACDInteractionInfo;
import com.syratec.agentconsole.event.InteractionExtractor;
import com.syratec.agentconsole.event.factories.avro.AgentEventAvroFactory;
import com.syratec.agentconsole.event.factories.avro.Five9EventAvroFactory;
import com.syratec.agentconsole.event.factories.avro.InteractionEventAvroFactory;
import com.syratec.agentconsole.event.factories.protobuf.AgentStateEventProtoFactory;
import com.syratec.agentconsole.event.factories.protobuf.Five9EventProtoFactory;
import com.syratec.agentconsole.event.factories.protobuf.InteractionEventProtoFactory;
import com.syratec.agentconsole.model.ChatProfileUtil;
import com.syratec.agentconsole.model.Five9DataManager;
import com.syratec.agentconsole.model.FlagsUtil;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.MessagePublisherManager;
import com.syratec.agentconsole.model.ReconciledInteractions;
import com.syratec.agentconsole.model.TenantServers;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.avro.event.agent.AgentEvent;
import com.syratec.avro.event.interaction.unified.Ivr;
import com.syratec.avro.event.interaction.unified.IvrAndModule;
import com.syratec.avro.event.interaction.unified.IvrMode;
import com.syratec.avro.event.interaction.unified.IvrModule;
import com.syratec.avro.event.interaction.unified.ModuleType;
import com.syratec.event.agent.AgentStateEvent;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.interaction.InteractionEvent;
import com.syratec.event.interaction.InteractionsIdRange;
import com.syratec.event.interaction.ReconcileAssignedToAgentReset;
import com.syratec.event.interaction.ReconcileInQueueReset;
import com.syratec.event.interaction.ReconcileInteractionsAssignedToAgent;
import com.syratec.event.interaction.ReconcileInteractionsInQueue;
import com.syratec.event.interaction.Skills;
import com.syratec.event.interaction.mediatype.Case;
import com.syratec.event.interaction.mediatype.Chat;
import com.syratec.event.interaction.mediatype.Email;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.repo.service.InteractionSvcService;
import com.syratec.text.common.MediaType;
import com.google.protobuf.GeneratedMessageV3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.avro.specific.SpecificRecordBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is not final and its constructor is public, so a caller can create an instance besides
 * the one from getInstance(); that instance gets its own three publishers and its own flag cache.
 */
public class KafkaEventGenerator {

    /**
     * Generic log text for failures caught in the send methods; the detail is in the stack trace
     * of the exception logged with it.
     */
    private static final String EXCEPTION_MESSAGE = "EXCEPTION";
    private static final String INVALID_INPUT_MESSAGE = "Interaction cannot be null";
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaEventGenerator.class);

    /**
     * How long a tenant's cached data-services flag is reused before it is reloaded: 15 minutes,
     * or 900,000 milliseconds, compared in FdsEnabledConfiguration.isExpired.
     */
    private static final long FDS_SETTINGS_EXPIRY_TIME = TimeUnit.MINUTES.toMillis(15);

    /**
     * Flag position handed to FlagsUtil.isSet together with the tenant's loaded flag word; the
     * result decides whether the tenant gets any events at all.
     */
    public static final int DATASERVICES_ENABLED_FLAG = 58;

    /**
     * Host name put into envelopes when InetAddress cannot resolve the local host.
     */
    private static final String UNKNOWN_HOST = "UNKNOWN_HOST";

    /**
     * Resolved once in the constructor and passed to every envelope factory call, so all events
     * from this instance carry the same host name.
     */
    private String hostName;

    /**
     * Protobuf publisher: proto interaction events, the agent ready-channels event and all
     * reconcile events reach it through sendEvent.
     */
    private MessagePublisherManager<Five9Event> publisherManagerProto;
    /**
     * Avro interaction publisher, shared by sendInteractionEvent and
     * sendInteractionEventWithTimestamp.
     */
    private MessagePublisherManager<SpecificRecordBase> publisherManagerAvro;
    /**
     * Avro agent-state publisher, written only by sendAgentStateEvent, with the agent id as
     * partition key.
     */
    private MessagePublisherManager<SpecificRecordBase> publisherManagerAvroAgentState;

    /**
     * Per-tenant flag cache consulted by isDataServiceEnabled at the start of the public send
     * methods; it lives as long as this instance does.
     */
    private FdsEnabledConfiguration fdsEnabledConfig;

    /**
     * Creates the three publisher managers up front, one per publisher type, so the first send
     * finds them ready; close() releases them.
     */
    public KafkaEventGenerator() {
        this.hostName = getHostName();
        this.fdsEnabledConfig = new FdsEnabledConfiguration();
        LOGGER.debug("Initializing KafkaEventGenerator... ");
        publisherManagerProto = new MessagePublisherManager<>(MessagePublisherManager.PublisherType.PROTO_INTERACTION);
        publisherManagerAvro = new MessagePublisherManager<>(MessagePublisherManager.PublisherType.AVRO_INTERACTION);
        publisherManagerAvroAgentState = new MessagePublisherManager<>(MessagePublisherManager.PublisherType.AVRO_AGENT_STATE);
    }

    /**
     * Holder-class idiom: INSTANCE is created when SingletonHolder is first initialized, which
     * happens on the first getInstance() call. JVM class initialization runs that construction
     * once, even when several threads call getInstance() at the same time.
     */
    private static class SingletonHolder {
        public static final KafkaEventGenerator INSTANCE = new KafkaEventGenerator();
    }

    public static KafkaEventGenerator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Delegates to the cached lookup and boxes the result. The Long tenant id is unboxed into a
     * long on the way in, so a null tenantId raises NullPointerException here, before any try
     * block in the calling send method.
     */
    private Boolean isDataServiceEnabled(long tenantId) {
        return fdsEnabledConfig.getFdsFlagBySccId(tenantId);
    }

    /**
     * Sends three events in order: a proto Created, an Avro Created, then an Avro ContactUpdated
     * built from the same interaction. Each event has its own try block, so a factory exception
     * for one still lets the others go out; send failures are already caught inside the private
     * senders.
     */
    public void sendInteractionCreatedEvent(Long tenantId, Interaction interaction) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        // The interaction id is the partition key for all events of this interaction, so its proto
        // and Avro events share a key.
        String interactionId = interaction.getId();
        LOGGER.trace("Sending interaction created and contact updated events");

        // Interaction Created Event
        try {
            // Uses the send-time variant of sendEvent, so the envelope time is the wall-clock time
            // at publishing.
            InteractionEvent createdEventProto = InteractionEventProtoFactory.buildCreated(tenantId, interaction);
            sendEvent(tenantId, interactionId, createdEventProto);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Created Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder createdEventAvro = InteractionEventAvroFactory.buildCreated(tenantId, interaction);
            sendInteractionEvent(tenantId, interactionId, createdEventAvro);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Contact Updated Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder contactUpdatedEvent = InteractionEventAvroFactory.buildContactUpdated(tenantId,
                    interaction);
            sendInteractionEvent(tenantId, interactionId, contactUpdatedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Once the checks pass, the proto AssignedToAgent event is always sent. The Avro one is sent
     * only when sendSkillId is true, and it carries the caller's timestamp instead of the send
     * time. With sendSkillId false, only the proto event leaves.
     */
    public void sendInteractionAssignedEvent(Long tenantId, Interaction interaction, Long agentId, Boolean acdMode,
            boolean sendSkillId, Instant timestamp) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending interaction assigned and related agent events: agentId[{}], acdMode[{}]", agentId,
                acdMode);

        // Interaction Assigned To Agent Event
        try {
            InteractionEvent protoAssignedEvent = InteractionEventProtoFactory.buildAssignedToAgent(tenantId,
                    interaction, agentId, acdMode);
            sendEvent(tenantId, interactionId, protoAssignedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        try {
            if (sendSkillId) {
                com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroAssignedEvent = InteractionEventAvroFactory.buildAssignedToAgent(tenantId,
                        interaction, agentId, acdMode, sendSkillId);
                sendInteractionEventWithTimestamp(tenantId, interactionId, avroAssignedEvent, timestamp);
            }
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }


    /**
     * Sends the Avro AgentAccepted event stamped with the caller's timestamp, then an Avro
     * agent-state OnMedia event keyed by agent id. No proto event is built for acceptance.
     */
    public void sendInteractionAgentAcceptedEvent(Long tenantId, Interaction interaction, Long agentId, boolean sendSkillId,
                                                Instant timestamp) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        // Agent Accepted Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroAcceptedEvent = InteractionEventAvroFactory.buildAgentAccepted(tenantId,
                    interaction, agentId, sendSkillId);
            sendInteractionEventWithTimestamp(tenantId, interactionId, avroAcceptedEvent, timestamp);
        } catch (Exception e) {
            LOGGER.error("EXCEPTION", e);
        }

        // Agent On Media Event
        try {
            // sendAgentOnMedia does not catch factory exceptions itself, so this try block is what
            // keeps them from reaching the caller.
            sendAgentOnMedia(tenantId, interaction, agentId);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * With firstInteractionResponse true, four events go out: proto and Avro FirstResponse, then
     * proto and Avro FirstAgentResponse. With false, only the two FirstAgentResponse events are
     * sent.
     */
    public void sendInteractionFirstResponseEvents(Long tenantId, Interaction interaction, Long agentId,
            boolean firstInteractionResponse) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending first response events: agentId[{}], firstInteractionResponse[{}]", agentId, firstInteractionResponse);
        // Captured once, before any send, so both Avro events carry the same instant; the proto
        // events instead get the wall-clock milliseconds of their own send.
        Instant timestamp = Instant.now();

        if (firstInteractionResponse) {
            // Interaction First Response Event
            try {
                InteractionEvent protoFirstResponseEvent = InteractionEventProtoFactory.buildFirstResponse(tenantId,
                        interaction, agentId);
                sendEvent(tenantId, interactionId, protoFirstResponseEvent);
            } catch (Exception e) {
                LOGGER.error(EXCEPTION_MESSAGE, e);
            }

            // Interaction First Response Event
            try {
                com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroFirstResponseEvent = InteractionEventAvroFactory
                        .buildFirstResponse(tenantId, interaction, agentId);
                sendInteractionEventWithTimestamp(tenantId, interactionId, avroFirstResponseEvent, timestamp);
            } catch (Exception e) {
                LOGGER.error(EXCEPTION_MESSAGE, e);
            }


        }

        // Agent First Interaction Response Event
        try {
            // This proto and Avro FirstAgentResponse pair runs whatever firstInteractionResponse
            // is.
            InteractionEvent protoAgentFirstResponseEvent = InteractionEventProtoFactory.buildFirstAgentResponse(tenantId,
                    interaction, agentId);
            sendEvent(tenantId, interactionId, protoAgentFirstResponseEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroAgentFirstResponseEvent = InteractionEventAvroFactory
                    .buildFirstAgentResponse(tenantId, interaction, agentId);
            sendInteractionEventWithTimestamp(tenantId, interactionId, avroAgentFirstResponseEvent, timestamp);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }


    /**
     * Proto-only counterpart of sendInteractionTransferred2SkillEvent: emits the
     * TransferredToSkill protobuf event and no Avro TransferToSkillInitiated event.
     */
    public void sendInteractionTransferred2SkillProtoBufEvent(Long tenantId, Interaction interaction, Long agentId,
            Long transferToSkillId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending transferred to skill events: agentId[{}], transferToSkillId[{}]", agentId,
                transferToSkillId);

        // Interaction Transferred To Skill Event (Proto Only)
        try {
            InteractionEvent protoTransferToSkillEvent = InteractionEventProtoFactory.buildTransferredToSkill(tenantId,
                    interaction, agentId, transferToSkillId);
            sendEvent(tenantId, interactionId, protoTransferToSkillEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Emits the proto TransferredToSkill event and then the Avro TransferToSkillInitiated event,
     * both built from the same agent and target skill ids.
     */
    public void sendInteractionTransferred2SkillEvent(Long tenantId, Interaction interaction, Long agentId,
            Long transferToSkillId) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending transferred to skill events: agentId[{}], transferToSkillId[{}]", agentId,
                transferToSkillId);

        // Interaction Transferred To Skill Event
        try {
            InteractionEvent protoTransferToSkillEvent = InteractionEventProtoFactory.buildTransferredToSkill(tenantId,
                    interaction, agentId, transferToSkillId);
            sendEvent(tenantId, interactionId, protoTransferToSkillEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroTransferToSkillInitiatedEvent = InteractionEventAvroFactory
              .buildTransferToSkillInitiated(tenantId, interaction, agentId, transferToSkillId);
            sendInteractionEvent(tenantId, interactionId, avroTransferToSkillInitiatedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Avro-only: a supervisor-started skill transfer produces one event built with userId and the
     * target skill id, and no proto event.
     */
    public void sendInteractionSupervisorTransferred2SkillEvent(Long tenantId, Interaction interaction, Long userId,
                                                                Long transferredToSkillId) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending TransferInitiatedBySupervisor to skill event");

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroSupervisorTransferredEvent = InteractionEventAvroFactory
                    .buildSupervisorTransferToSkillInitiated(tenantId, interaction, userId, transferredToSkillId);
            sendInteractionEvent(tenantId, interactionId, avroSupervisorTransferredEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends proto Offered, then Avro Offered; sendSkillId is passed only to the Avro factory.
     */
    public void sendInteractionOfferedEvent(Long tenantId, Interaction interaction, Long agentId, boolean sendSkillId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending Offered events: agentId[{}]", agentId);

        // Interaction Offered Event
        try {
            InteractionEvent protoOfferedEvent = InteractionEventProtoFactory.buildOffered(tenantId, interaction,
                    agentId);
            sendEvent(tenantId, interactionId, protoOfferedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Offered Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroOfferedEvent = InteractionEventAvroFactory.buildOffered(tenantId, interaction,
                    agentId, sendSkillId);
            sendInteractionEvent(tenantId, interactionId, avroOfferedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Proto-only: no Avro Answered event is built here.
     */
    public void sendInteractionAnsweredEvent(Long tenantId, Interaction interaction, Long agentId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending Answered event: agentId[{}]", agentId);

        // Interaction Answered Event
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildAnswered(tenantId, interaction, agentId);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * The rejection reason goes only to the Avro factory; the proto Rejected event is built from
     * tenant, interaction and agent alone.
     */
    public void sendInteractionRejectedEvent(Long tenantId, Interaction interaction, Long agentId, Integer reason) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending Rejected event: agentId[{}]", agentId);

        // Interaction Rejected Event (Proto)
        try {
            InteractionEvent protoRejectedEvent = InteractionEventProtoFactory.buildRejected(tenantId, interaction,
                    agentId);
            sendEvent(tenantId, interactionId, protoRejectedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Rejected Event (Avro)
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroRejectedEvent = InteractionEventAvroFactory.buildRejected(tenantId, interaction,
                    agentId, reason);
            sendInteractionEvent(tenantId, interactionId, avroRejectedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * The agent is not a parameter here; it comes from the interaction's worked-by id.
     */
    public void sendConferenceInitiatedEvent(Long tenantId, Interaction interaction, String conferenceId) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }
        String interactionId = interaction.getId();
        // Converts the interaction's worked-by id into the agent id through
        // IDConvertor.getVCCUserId. The call sits before the try block, so an exception from the
        // conversion reaches the caller instead of being logged.
        Long agentId = IDConvertor.getInstance().getVCCUserId(tenantId, interaction.getWorkedById());

        LOGGER.trace("Sending Conference Initiated event: agentId[{}]", agentId);

        // Conference Initiated Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroConferenceInitiatedEvent = InteractionEventAvroFactory
                    .buildConferenceInitiated(tenantId, interaction, agentId, conferenceId);
            sendInteractionEvent(tenantId, interactionId, avroConferenceInitiatedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Avro-only: one ConferenceCompleted event identified by conferenceId, built without an agent
     * id.
     */
    public void sendConferenceCompletedEvent(Long tenantId, Interaction interaction, String conferenceId) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending Conference Completed event");

        // Conference Completed Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroConferenceCompletedEvent = InteractionEventAvroFactory
                    .buildConferenceCompleted(tenantId, interaction, conferenceId);
            sendInteractionEvent(tenantId, interactionId, avroConferenceCompletedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Avro-only: one JoinedConference event built with participantId and conferenceId.
     */
    public void sendJoinedConferenceEvent(Long tenantId, Interaction interaction, String conferenceId,
            Long participantId) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending Joined Conference event");

        // Joined Conference Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroJoinedConferenceEvent = InteractionEventAvroFactory
                    .buildJoinedConference(tenantId, interaction, conferenceId, participantId);
            sendInteractionEvent(tenantId, interactionId, avroJoinedConferenceEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Avro-only: the left flag is passed to the factory unchanged, alongside the participant and
     * conference ids.
     */
    public void sendLeftConferenceEvent(Long tenantId, Interaction interaction, String conferenceId, Long participantId,
            boolean left) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending Left Conference event");

        // Left Conference Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroLeftConferenceEvent = InteractionEventAvroFactory.buildLeftConference(tenantId,
                    interaction, conferenceId, participantId, left);
            sendInteractionEvent(tenantId, interactionId, avroLeftConferenceEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }


    /**
     * Resolves the skill from the interaction with InteractionExtractor, then delegates. This
     * lookup runs before the flag and null checks of the three-argument overload, so it also runs
     * for disabled tenants and receives a null interaction as it is.
     */
    public void sendInteractionEnterQueueEvent(Long tenantId, Interaction interaction) {
        sendInteractionEnterQueueEvent(tenantId, interaction, InteractionExtractor.getSkillId(tenantId, interaction));
    }

    /**
     * Both the proto EnterQueue and the Avro EnteredQueue events carry the given skillId; callers
     * that already know the skill call this overload directly.
     */
    public void sendInteractionEnterQueueEvent(Long tenantId, Interaction interaction, Long skillId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending EnterQueue event: skillId[{}]", skillId);

        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildEnterQueue(tenantId, interaction, skillId);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildEnteredQueue(tenantId, interaction, skillId);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }


    /**
     * The proto ExitQueue event uses the send time; only the Avro ExitedQueue event carries the
     * caller's timestamp.
     */
    public void sendInteractionExitQueueEvent(Long tenantId, Interaction interaction, Instant timestamp) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending ExitQueue event");

        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildExitQueue(tenantId, interaction);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildExitedQueue(tenantId, interaction);
            sendInteractionEventWithTimestamp(tenantId, interactionId, avroEvent, timestamp);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Avro-only: one AutoRequeue event built with the agent id, and no proto event.
     */
    public void sendInteractionAutoRequeueEvent(Long tenantId, Interaction interaction, Long agentId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending AutoRequeue event");

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildAutoRequeue(tenantId, interaction,
                    agentId);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends proto Abandoned, then Avro Abandoned; neither factory takes an agent id.
     */
    public void sendInteractionAbandonedEvent(Long tenantId, Interaction interaction) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending Abandoned event");

        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildAbandoned(tenantId, interaction);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildAbandoned(tenantId, interaction);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * A null interaction is not checked before building. Each of the two events is still isolated
     * in its own try block.
     */
    public void sendInteractionAgentEndedEvent(Long tenantId, Interaction interaction, Long agentId) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Agent Ended Event
        try {
            // Sends the Avro AgentEnded event, then the agent-state OffMedia event keyed by
            // agentId. sendInteractionDispositionedEvent also sends AgentEnded for agent ids above
            // 1.
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroAgentEndedEvent = InteractionEventAvroFactory.buildAgentEnded(tenantId,
                    interaction, agentId);
            sendInteractionEvent(tenantId, interaction.getId(), avroAgentEndedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Agent Off Media Event
        try {
            sendAgentOffMedia(tenantId, interaction, agentId);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Proto-only counterpart of sendInteractionTransferred2AgentEvent: emits TransferredToAgent
     * and no Avro TransferToAgentInitiated event.
     */
    public void sendInteractionTransferred2AgentProtobufEvent(Long tenantId, Interaction interaction,
                                                              Long agentId, Long transferToAgentId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending agent transfer events:  agentId[{}]", agentId);

        // Interaction Transferred To Agent Event (Proto Only)
        try {
            InteractionEvent protoTransferredToAgentEvent = InteractionEventProtoFactory.buildTransferredToAgent(tenantId,
                    interaction, agentId, transferToAgentId);
            sendEvent(tenantId, interactionId, protoTransferredToAgentEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Sends the proto TransferredToAgent event and the Avro TransferToAgentInitiated event, both
     * built from agentId and transferToAgentId.
     */
    public void sendInteractionTransferred2AgentEvent(Long tenantId, Interaction interaction,
            Long agentId, Long transferToAgentId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending agent transfer events:  agentId[{}]", agentId);

        // Interaction Transferred To Agent Event (Proto)
        try {
            InteractionEvent protoTransferredToAgentEvent = InteractionEventProtoFactory.buildTransferredToAgent(tenantId,
                    interaction, agentId, transferToAgentId);
            sendEvent(tenantId, interactionId, protoTransferredToAgentEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Transferred To Agent Event
        try {
			com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroTransferToAgentInitiatedEvent = InteractionEventAvroFactory
					.buildTransferToAgentInitiated(tenantId, interaction, agentId, transferToAgentId);
            sendInteractionEvent(tenantId, interactionId, avroTransferToAgentInitiatedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Avro-only: built with userId and the target agent id; no proto event is sent.
     */
    public void sendInteractionSupervisorTransferred2AgentEvent(Long tenantId, Interaction interaction, Long userId,
                                                                Long transferredToAgentId) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending TransferInitiatedBySupervisor to agent event");

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroSupervisorTransferredEvent = InteractionEventAvroFactory
                    .buildSupervisorTransferToAgentInitiated(tenantId, interaction, userId, transferredToAgentId);
            sendInteractionEvent(tenantId, interactionId, avroSupervisorTransferredEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Output order: proto Dispositioned first. For agentId above 1 come either the after-chat-work
     * closing pair (chat with after-chat work) or an OffMedia agent-state event, then Avro
     * AgentEnded. Avro Dispositioned comes last, with the map from getCAVsFromSocialItemData. An
     * agentId of 1 or null therefore yields only the two Dispositioned events.
     */
    public void sendInteractionDispositionedEvent(Long tenantId, Interaction interaction, Long agentId,
            Long dispositionId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending disposition events");

        // Interaction Dispositioned Event (Proto Only)
        try {
            InteractionEvent protoDispositionedEvent = InteractionEventProtoFactory.buildDispositioned(tenantId,
                    interaction, agentId, dispositionId);
            sendEvent(tenantId, interactionId, protoDispositionedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Agent-related events are sent only for an actual agent
        if (agentId != null && agentId > 1) {

            // After Interaction Work Ended Event
            if (interaction.getMediatype() == MediaType.CHAT.getId() && interaction.isHasAfterChatWork()) {
                // Chat with after-chat work: closes that phase with an Avro
                // AfterInteractionWorkEnded event and an agent-state OffAfterInteractionWork
                // event, the counterparts of what sendInteractionEndedEvent sends. OffMedia is not
                // sent on this path; for chats sendInteractionEndedEvent sends it.
                try {
                    com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroAfterInteractionWorkEndedEvent =
                            InteractionEventAvroFactory.buildAfterInteractionWorkEnded(tenantId, interaction, agentId);

                    sendInteractionEvent(tenantId, interactionId, avroAfterInteractionWorkEndedEvent);
                } catch (Exception e) {
                    LOGGER.error(EXCEPTION_MESSAGE, e);
                }

                // Agent Off After Interaction Work Event
                try {
                    AgentEvent.Builder avroEvent = AgentEventAvroFactory.buildOffAfterInteractionWork(interaction, agentId);
                    sendAgentStateEvent(tenantId, agentId, avroEvent);
                } catch (Exception e) {
                    LOGGER.error(EXCEPTION_MESSAGE, e);
                }
            } else {
                // Agent Off Media Event
                try {
                    // Any other case, meaning non-chat media or a chat without after-chat work,
                    // sends the agent-state OffMedia event here.
                    sendAgentOffMedia(tenantId, interaction, agentId);
                } catch (Exception e) {
                    LOGGER.error(EXCEPTION_MESSAGE, e);
                }
            }

            // Agent Ended Interaction Event
            try {
                // Sent for any agentId above 1, whichever branch ran above.
                com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroAgentEndedEvent = InteractionEventAvroFactory.buildAgentEnded(tenantId,
                        interaction, agentId);
                sendInteractionEvent(tenantId, interaction.getId(), avroAgentEndedEvent);
            } catch (Exception e) {
                LOGGER.error(EXCEPTION_MESSAGE, e);
            }
        }

        // Interaction Dispositioned Event (Avro Only)
        try {
            // getCAVsFromSocialItemData catches its own exceptions and returns the entries
            // gathered so far, possibly none, so a failed lookup still lets the Dispositioned
            // event go out.
            Map<String, String> cavMap = getCAVsFromSocialItemData(tenantId, interaction.getId());
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroDispositionedEvent = InteractionEventAvroFactory.buildDispositioned(tenantId,
                    interaction, agentId, dispositionId, cavMap);
            sendInteractionEvent(tenantId, interactionId, avroDispositionedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends proto and Avro OpenDispositionSet events with the same agent and disposition ids.
     */
    public void sendInteractionOpenDispositionSetEvent(Long tenantId, Interaction interaction, Long agentId,
            Long dispositionId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending OpenDispositionSet event");

        // Interaction Open Disposition Set Event (Proto Only)
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildOpenDispositionSet(tenantId, interaction,
                    agentId, dispositionId);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Open Disposition Set Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildOpenDispositionSet(tenantId,
                    interaction, agentId, dispositionId);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends proto and Avro Ended events for any media type; the follow-ups below run only for
     * chats with agentId above 1. A chat with after-chat work gets AfterInteractionWorkStarted,
     * OnAfterInteractionWork and OffMedia. A chat without it gets only OffMedia, and an email gets
     * just the two Ended events.
     */
    public void sendInteractionEndedEvent(Long tenantId, Interaction interaction, Long agentId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        
        LOGGER.trace("Sending Ended event");

        // Interaction Ended Event (Proto Only)
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildEnded(tenantId, interaction, agentId);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Ended Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildEnded(tenantId, interaction, agentId);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }


        if (agentId != null && agentId > 1 && interaction.getMediatype() == MediaType.CHAT.getId()) {

            if (interaction.isHasAfterChatWork()) {
                // After Interaction Work Started Event
                try {
                    // Opens the after-chat-work phase that sendInteractionDispositionedEvent
                    // closes with the matching Ended and Off events.
                    com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroAfterInteractionWorkStartedEvent =
                            InteractionEventAvroFactory.buildAfterInteractionWorkStarted(tenantId, interaction, agentId);
                    sendInteractionEvent(tenantId, interactionId, avroAfterInteractionWorkStartedEvent);
                } catch (Exception e) {
                    LOGGER.error(EXCEPTION_MESSAGE, e);
                }

                // Agent On After Interaction Work Event
                try {
                    AgentEvent.Builder avroOnAfterInteractionWorkEvent = AgentEventAvroFactory
                            .buildOnAfterInteractionWork(interaction, agentId);
                    sendAgentStateEvent(tenantId, agentId, avroOnAfterInteractionWorkEvent);
                } catch (Exception e) {
                    LOGGER.error(EXCEPTION_MESSAGE, e);
                }
            }

            // Agent Off Media Event
            try {
                // Runs for each chat that reaches this block, after the after-work events when
                // those were sent.
                sendAgentOffMedia(tenantId, interaction, agentId);
            } catch (Exception e) {
                LOGGER.error(EXCEPTION_MESSAGE, e);
            }

        }

    }

    /**
     * The interval goes unchanged to both the proto StartedRequeueTimer and the Avro
     * RequeueTimerStarted factories.
     */
    public void sendInteractionStartedRequeueTimerEvent(Long tenantId, Interaction interaction, Integer interval) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending StartedRequeueTimer event");

        // Interaction Started Requeue Timer Event (Proto Only)
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildStartedRequeueTimer(tenantId, interaction,
                    interval);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Started Requeue Timer Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildRequeueTimerStarted(tenantId,
                    interaction, interval);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends proto StoppedRequeueTimer, then Avro RequeueTimerStopped.
     */
    public void sendInteractionStoppedRequeueTimerEvent(Long tenantId, Interaction interaction) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        
        LOGGER.trace("Sending StoppedRequeueTimer event");

        // Interaction Stopped Requeue Timer Event (Proto Only)
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildStoppedRequeueTimer(tenantId, interaction);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Stopped Requeue Timer Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildRequeueTimerStopped(tenantId,
                    interaction);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends proto CreatedEmailDraft, then Avro EmailDraftCreated, both built with the given agent
     * id.
     */
    public void sendInteractionCreatedEmailDraftEvent(Long tenantId, Interaction interaction, Long agentId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        
        LOGGER.trace("Sending CreatedEmailDraft event");

        // Interaction Created Email Draft Event (Proto Only)
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory
                    .buildCreatedEmailDraft(tenantId, interaction, agentId);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Email Draft Created Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildEmailDraftCreated(tenantId,
                    interaction, agentId);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends proto DeletedEmailDraft, then Avro EmailDraftDeleted, both built with the given agent
     * id.
     */
    public void sendInteractionDeletedEmailDraftEvent(Long tenantId, Interaction interaction, Long agentId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending DeletedEmailDraft event");

        // Interaction Deleted Email Draft Event (Proto Only)
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory
                    .buildDeletedEmailDraft(tenantId, interaction, agentId);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Email Draft Deleted Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildEmailDraftDeleted(tenantId,
                    interaction, agentId);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends the same kind of Avro ContactUpdated event that sendInteractionCreatedEvent emits,
     * preceded here by a proto ContactUpdated event.
     */
    public void sendInteractionContactUpdatedEvent(Long tenantId, Interaction interaction) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        // Ensure interaction is not null
        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending ContactUpdated event");

        // Interaction Contact Updated Event (Proto Only)
        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildContactUpdated(tenantId, interaction);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        // Interaction Contact Updated Event
        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildContactUpdated(tenantId, interaction);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }


    /**
     * Avro-only: a single ReplySent event, built with the auto-reply flag, sender, status and
     * subject.
     */
    public void sendInteractionReplySentEvent(Long tenantId, Interaction interaction, Long agentId, boolean isAutoReply,
            String from, String to, String status, String subject) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending Reply event");

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildReplySent(tenantId, interaction,
                    isAutoReply, from, status, subject);
            // The factory can return null, and then nothing is sent for this reply.
            if (avroEvent != null) {
                sendInteractionEvent(tenantId, interactionId, avroEvent);
            }
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Builds an IvrAndModule descriptor from the script and module ids, then passes it with
     * agentId and skillId to the Avro TransferInitiatedByIVR factory.
     */
    public void sendTransferInitiatedByIVREvent(Long tenantId, Interaction interaction, Long ivrScriptId,
            String ivrModuleID,
            String ivrModuleName, Long agentId, Long skillId) {

        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        
        // The descriptor is built inside the try, so an exception from the Avro builders is logged
        // like a send failure.
        try {
            String interactionId = interaction.getId();
            // The IVR mode is fixed to VISUAL_WORKFLOW for each descriptor built here.
            Ivr ivr = Ivr.newBuilder()
                    .setScriptId(ivrScriptId)
                    .setMode(IvrMode.VISUAL_WORKFLOW)
                    .build();

            // The module type follows agentId alone: a non-null agentId, such as 42, marks
            // AGENT_TRANSFER, and a null agentId marks SKILL_TRANSFER, whatever skillId holds.
            IvrModule ivrModule = IvrModule.newBuilder()
                    .setId(ivrModuleID)
                    .setName(ivrModuleName)
                    .setType(agentId != null
                            ? ModuleType.AGENT_TRANSFER
                            : ModuleType.SKILL_TRANSFER)
                    .build();

            IvrAndModule ivrAndModule = IvrAndModule.newBuilder()
                    .setIvr(ivr)
                    .setIvrModule(ivrModule)
                    .build();
            LOGGER.trace("Sending TransferInitiatedByIVR event");

            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroTransferInitiatedByIVREvent = InteractionEventAvroFactory
                    .buildTransferInitiatedByIVR(tenantId, interaction, ivrAndModule, agentId, skillId);
            sendInteractionEvent(tenantId, interactionId, avroTransferInitiatedByIVREvent);

        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Builds the same kind of descriptor as sendTransferInitiatedByIVREvent, with the module type
     * again chosen from agentId. It is then sent as an Avro TransferCompleted event carrying the
     * success flag.
     */
    public void sendTransferCompletedEventForIVRInitiator(Long tenantId, Interaction interaction, Long ivrScriptId,
            String ivrModuleID,
            String ivrModuleName, Long agentId, boolean success) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        
        try {
            String interactionId = interaction.getId();
            Ivr ivr = Ivr.newBuilder()
                    .setScriptId(ivrScriptId)
                    .setMode(IvrMode.VISUAL_WORKFLOW)
                    .build();

            IvrModule ivrModule = IvrModule.newBuilder()
                    .setId(ivrModuleID)
                    .setName(ivrModuleName)
                    .setType(agentId != null
                            ? ModuleType.AGENT_TRANSFER
                            : ModuleType.SKILL_TRANSFER)
                    .build();

            IvrAndModule ivrAndModule = IvrAndModule.newBuilder()
                    .setIvr(ivr)
                    .setIvrModule(ivrModule)
                    .build();
            LOGGER.trace("Sending TransferCompleted event for IVR initiator");
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroTransferCompletedEvent = InteractionEventAvroFactory.buildTransferCompleted(
                    tenantId, interaction, agentId, ivrAndModule, success);
            sendInteractionEvent(tenantId, interactionId, avroTransferCompletedEvent);

        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Agent-started variant: passes a null IvrAndModule to buildTransferCompleted, which is what
     * sets it apart from the IVR-started completion above.
     */
    public void sendTransferCompletedEventForAgentInitiator(Long tenantId, Interaction interaction, Long agentId,
            boolean success) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();

        LOGGER.trace("Sending TransferCompleted event for Agent initiator");

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroTransferCompletedEvent = InteractionEventAvroFactory.buildTransferCompleted(
                    tenantId, interaction, agentId, null, success);
            sendInteractionEvent(tenantId, interactionId, avroTransferCompletedEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

    }

    /**
     * Sends a proto EmailSent built without addresses or subject, then an Avro EmailSent carrying
     * fromEmail, toEmail and subject.
     */
    public void sendInteractionEmailSentEvent(Long tenantId, Interaction interaction, Long agentId, String fromEmail,
            String toEmail, String subject) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        if (interaction == null) {
            LOGGER.error(INVALID_INPUT_MESSAGE);
            return;
        }

        String interactionId = interaction.getId();
        LOGGER.trace("Sending EmailSent event");

        try {
            InteractionEvent protoEvent = InteractionEventProtoFactory.buildEmailSent(tenantId, interaction, agentId);
            sendEvent(tenantId, interactionId, protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }

        try {
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder avroEvent = InteractionEventAvroFactory.buildEmailSent(tenantId, interaction,
                    agentId, fromEmail, toEmail, subject);
            sendInteractionEvent(tenantId, interactionId, avroEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * This event has no interaction. The proto agent-state event is built from agentId and the
     * channel list and is keyed by agentId as a string, so a null agentId gives the key "null". It
     * goes through the protobuf publisher, not the Avro agent-state one.
     */
    public void sendAgentReadyChannelsUpdateEvent(Long tenantId, Long agentId, List<String> channels) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        LOGGER.trace("Sending AgentReadyChannelsUpdate event");

        try {
            AgentStateEvent protoEvent = AgentStateEventProtoFactory.build(agentId, channels);
            sendEvent(tenantId, String.valueOf(agentId), protoEvent);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Builds the Avro OnMedia agent-state event and publishes it. Factory exceptions are not
     * caught here; the callers wrap this call in their own try blocks.
     */
    private void sendAgentOnMedia(Long tenantId, Interaction interaction, Long agentId) {
        AgentEvent.Builder avroEvent = AgentEventAvroFactory.buildOnMedia(interaction, agentId);
        sendAgentStateEvent(tenantId, agentId, avroEvent);
    }

    /**
     * Same shape as sendAgentOnMedia, for the OffMedia event; factory exceptions propagate to the
     * caller's try block.
     */
    private void sendAgentOffMedia(Long tenantId, Interaction interaction, Long agentId) {
        AgentEvent.Builder avroEvent = AgentEventAvroFactory.buildOffMedia(interaction, agentId);
        sendAgentStateEvent(tenantId, agentId, avroEvent);
    }

    /**
     * Stamps the envelope with the current wall-clock time in epoch milliseconds.
     */
    private void sendEvent(Long tenantId, String partitionKey, GeneratedMessageV3 payload) {
        sendEvent(tenantId, partitionKey, payload, System.currentTimeMillis());
    }

    /**
     * Shared protobuf path. A null payload is skipped without logging. Any failure in the id
     * lookups, wrapping or publishing is logged and dropped, so callers see no send errors from
     * here.
     */
    private void sendEvent(Long tenantId, String partitionKey, GeneratedMessageV3 payload, long unixTimestamp) {
        if (payload != null) {
            try {
                // The data center id is looked up on each send; when the tenant has no connections
                // it comes back as -1 and the event is still sent.
                Long dataCenterId = getDataCenterId(tenantId);
                Long domainId = IDConvertor.getInstance().getVCCTenantId(tenantId);
              // The envelope takes the time as epoch milliseconds; the reconcile methods pass
              // their snapshot generation time here instead of the current time.
              Five9Event eventEnvelope = Five9EventProtoFactory.build(tenantId, payload, this.hostName, dataCenterId, unixTimestamp);
                // partitionKey is the interaction id for interaction events, the skill or agent id
                // for reconcile snapshots, the domain id for resets and the agent id for
                // ready-channel updates.
                publisherManagerProto.send(domainId, dataCenterId, partitionKey, eventEnvelope);
            } catch (Exception e) {
                LOGGER.error("Error while sending interaction protobuf event", e);
            }
        }
    }

    /**
     * Avro interaction path with the same lookups and error handling as the proto sendEvent;
     * unlike sendInteractionEventWithTimestamp, it passes no time to the envelope factory.
     */
    private void sendInteractionEvent(Long tenantId, String partitionKey,
            com.syratec.avro.event.interaction.unified.InteractionEvent.Builder payload) {
        if (payload != null) {
            try {
                Long dataCenterId = getDataCenterId(tenantId);
                Long domainId = IDConvertor.getInstance().getVCCTenantId(tenantId);
                com.syratec.avro.event.interaction.unified.InteractionEvent eventEnvelope = Five9EventAvroFactory.build(tenantId, payload,
                        this.hostName, dataCenterId);
                publisherManagerAvro.send(domainId, dataCenterId, partitionKey, eventEnvelope);

            } catch (Exception e) {
                LOGGER.error("Error while sending interaction avro event", e);
            }
        }
    }

    /**
     * Used where the caller fixes the event time, such as assignment, acceptance, first response
     * and queue exit; the Instant goes to the envelope factory overload that takes one.
     */
    private void sendInteractionEventWithTimestamp(Long tenantId, String partitionKey,
                                                   com.syratec.avro.event.interaction.unified.InteractionEvent.Builder payload,
                                                   Instant timestamp) {
        if (payload != null) {
            try {
                Long dataCenterId = getDataCenterId(tenantId);
                Long domainId = IDConvertor.getInstance().getVCCTenantId(tenantId);
                com.syratec.avro.event.interaction.unified.InteractionEvent eventEnvelope = Five9EventAvroFactory.build(tenantId, payload,
                        this.hostName, dataCenterId, timestamp);
                publisherManagerAvro.send(domainId, dataCenterId, partitionKey, eventEnvelope);

            } catch (Exception e) {
                LOGGER.error("Error while sending interaction avro event", e);
            }
        }
    }

    /**
     * Agent-state path: the envelope factory returns an AgentEvent, which is published through the
     * agent-state publisher. A null agentId becomes partition key "0", so all such events share
     * that one key.
     */
    private void sendAgentStateEvent(Long tenantId, Long agentId, AgentEvent.Builder payload) {
        if (payload != null) {
            try {
                Long dataCenterId = getDataCenterId(tenantId);
                Long domainId = IDConvertor.getInstance().getVCCTenantId(tenantId);

                AgentEvent event = Five9EventAvroFactory.build(tenantId, payload, this.hostName, dataCenterId);
                // Agent-state events for one agent share a partition key, keeping OnMedia,
                // OffMedia and the after-work events of that agent together.
                publisherManagerAvroAgentState.send(domainId, dataCenterId, String.valueOf(agentId != null ? agentId : 0), event);
            } catch (Exception e) {
                LOGGER.error("Error while sending agent state avro event", e);
            }
        }
    }


    /**
     * Converts one reconciled ACD item into a protobuf Interaction: the channel type picks a chat,
     * email or case value, then the item's id, start time and campaign id are copied.
     */
    private com.syratec.event.interaction.Interaction buildACDInteractionInfo(ACDInteractionInfo item) {
        com.syratec.event.interaction.Interaction.Builder builder = com.syratec.event.interaction.Interaction.newBuilder();
        // Switching on a null channel type throws NullPointerException; the reconcile method's try
        // block logs it, and the whole reconcile event is dropped.
        switch(item.getChannelType()) {
            case PREVIEW_CHAT: builder.setChat(Chat.PREVIEW_CHAT); break;
            case PROACTIVE_CHAT: builder.setChat(Chat.PROACTIVE_CHAT); break;
            case CHAT: builder.setChat(Chat.GENERIC_CHAT); break;
            case VIDEO: builder.setChat(Chat.VIDEO_CHAT); break;
            case SMS: builder.setChat(Chat.SMS_CHAT); break;
            case EMAIL: builder.setEmail(Email.INBOUND_EMAIL); break;
            case SOCIAL_CHAT: builder.setChat(Chat.SOCIAL_CHAT); break;
            case CASE: builder.setCase(Case.GENERIC_CASE); break;
            // CRM_CHAT maps to the same GENERIC_CHAT value as CHAT.
            case CRM_CHAT: builder.setChat(Chat.GENERIC_CHAT); break;
            // An unlisted channel type is only logged; the interaction is still built and sent
            // without a chat, email or case value.
            default: LOGGER.warn("ChannelType is unknown: {}", item.getChannelType());
        }
        // The id, start time and campaign id are copied for every channel type, listed or not.
        builder.setInteractionId(item.getId())
               .setStartTimestamp(item.getStartTime())
               .setCampaignId(item.getCampaignId())
               .build();
        return builder.build();
    }

    /**
     * Returns null when the reconciled data has neither bound, and the callers then leave the
     * range unset. With one bound, for example min "100" and max null, the range holds only the
     * minimum.
     */
    private InteractionsIdRange buildRange(ReconciledInteractions reconciledInteractions) {
        String minInteractionId = reconciledInteractions.getMinInteractionId();
        String maxInteractionId = reconciledInteractions.getMaxInteractionId();
        if (minInteractionId == null && maxInteractionId == null) {
            return null;
        }
        InteractionsIdRange.Builder rangeBuilder = InteractionsIdRange.newBuilder();
        if (minInteractionId != null) {
            rangeBuilder.setMinInteractionId(minInteractionId);
        }
        if (maxInteractionId != null) {
            rangeBuilder.setMaxInteractionId(maxInteractionId);
        }
        return rangeBuilder.build();
    }

    /**
     * Builds one ReconcileInteractionsInQueue proto event from a skill's queue snapshot and sends
     * it keyed by skill id. The envelope time is the snapshot's generation time, not the send
     * time.
     */
    public void sendReconcileInteractionsInQueueEvent(ReconciledInteractions reconciledInteractions) {
        Long tenantId = reconciledInteractions.getTenantId();
        // The tenant is set in the logging context and any interaction id left from earlier work
        // on this thread is cleared before the flag check. Log lines from this call, including
        // those after an early return, therefore carry this tenant only.
        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
        LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        try {
            List<ACDInteractionInfo> interactions = reconciledInteractions.getInteractions();
            Long skillId = reconciledInteractions.getSkillId();
            long queryTimestamp = reconciledInteractions.getGenerationTimestamp();
            // Presized to the item count; an empty interactions list still produces an event, just
            // with no interactions.
            List<com.syratec.event.interaction.Interaction> list = new ArrayList<>(interactions.size());
            for(ACDInteractionInfo interaction : interactions) {
                // Each item's id is set in the logging context while it is converted, so an
                // unknown-channel warning names that interaction.
                LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interaction.getId());
                list.add(buildACDInteractionInfo(interaction));
            }
            // Cleared after the loop so the send and any error logged from it are not tagged with
            // the last item's id.
            LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
            ReconcileInteractionsInQueue.Builder protoEventBuilder = ReconcileInteractionsInQueue.newBuilder()
                                                                                                 .setSkillId(skillId)
                                                                                                 .addAllInteractions(list);
            // The id range is attached only when at least one bound exists, as buildRange returns
            // null otherwise.
            InteractionsIdRange range = buildRange(reconciledInteractions);
            if (range != null) {
                protoEventBuilder.setInteractionsIdRange(range);
            }
            // sendEvent catches publish errors itself, so this try block catches conversion and
            // builder failures.
            sendEvent(tenantId, String.valueOf(skillId), protoEventBuilder.build(), queryTimestamp);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Sends one reset listing the given skill ids. It is keyed by the tenant's domain id rather
     * than by skill, and the caller's query time becomes the envelope time.
     */
    public void sendReconcileInQueueResetEvent(Long tenantId, List<Long> skillIds, long queryTimestamp) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        try {
            Skills.Builder skillIdBuilder = Skills.newBuilder();
            skillIdBuilder.addAllSkillId(skillIds);
            ReconcileInQueueReset protoEvent = ReconcileInQueueReset.newBuilder()
                                                                    .setSkills(skillIdBuilder.build())
                                                                    .build();
            // The domain id is looked up here for the partition key; a null result would turn into
            // the key "null".
            sendEvent(tenantId, String.valueOf(IDConvertor.getInstance().getVCCTenantId(tenantId)), protoEvent, queryTimestamp);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Same flow as the in-queue reconcile, but the event also carries agentId and is keyed by
     * agent id, so each snapshot for one agent shares that agent's partition key.
     */
    public void sendReconcileInteractionsAssignedToAgentEvent(ReconciledInteractions reconciledInteractions) {
        Long tenantId = reconciledInteractions.getTenantId();
        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
        LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        try {
            List<ACDInteractionInfo> interactions = reconciledInteractions.getInteractions();
            Long skillId = reconciledInteractions.getSkillId();
            // Unboxed by the proto builder's setAgentId, so a null agent id throws inside the try
            // block and the event is logged and dropped.
            Long agentId = reconciledInteractions.getAgentId();
            long queryTimestamp = reconciledInteractions.getGenerationTimestamp();
            List<com.syratec.event.interaction.Interaction> list = new ArrayList<>(interactions.size());
            for(ACDInteractionInfo interaction : interactions) {
                LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interaction.getId());
                list.add(buildACDInteractionInfo(interaction));
            }
            LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
            ReconcileInteractionsAssignedToAgent.Builder protoEventBuilder = ReconcileInteractionsAssignedToAgent.newBuilder()
                                                                                                                 .setSkillId(skillId)
                                                                                                                 .setAgentId(agentId)
                                                                                                                 .addAllInteractions(list);
            InteractionsIdRange range = buildRange(reconciledInteractions);
            if (range != null) {
                protoEventBuilder.setInteractionsIdRange(range);
            }
            sendEvent(tenantId, String.valueOf(agentId), protoEventBuilder.build(), queryTimestamp);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }

    /**
     * Each map entry becomes one agent-id-to-Skills entry in the event, and an empty map sends an
     * event with no agents. Like the in-queue reset, it is keyed by domain id and stamped with the
     * caller's query time.
     */
    public void sendReconcileAssignedToAgentResetEvent(Long tenantId, Map<Long, List<Long>> agentSkills, long queryTimestamp) {
        if (!isDataServiceEnabled(tenantId)) {
            return;
        }

        try {
            ReconcileAssignedToAgentReset.Builder protoEventBuilder = ReconcileAssignedToAgentReset.newBuilder();
            // Map keys are unique, so each agent appears once in the event; the skill list for
            // that agent is copied as given, including any duplicates.
            agentSkills.entrySet().stream().forEach(entry -> {
                Skills.Builder skillIdsbuilder = Skills.newBuilder();
                skillIdsbuilder.addAllSkillId(entry.getValue());
                protoEventBuilder.putAgents(entry.getKey(), skillIdsbuilder.build());
            });

            sendEvent(tenantId, String.valueOf(IDConvertor.getInstance().getVCCTenantId(tenantId)), protoEventBuilder.build(), queryTimestamp);
        } catch (Exception e) {
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
    }


    /**
     * Each publisher is closed in its own try block, so a failure closing one is logged and the
     * remaining ones are still closed.
     */
    public void close() {
        try {
            if (publisherManagerProto != null) {
                publisherManagerProto.close();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to close publisher manager for protobuf messages", e);
        }
        try {
            if (publisherManagerAvro != null) {
                publisherManagerAvro.close();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to close publisher manager for avro messages", e);
        }
        try {
            if (publisherManagerAvroAgentState != null) {
                publisherManagerAvroAgentState.close();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to close publisher manager for avro messages for agent state", e);
        }
    }

  /**
   * Called once from the constructor; on UnknownHostException the fallback name is returned, so
   * construction goes on.
   */
  private static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      LOGGER.warn("Could not determine server's hostname", e);
      return UNKNOWN_HOST;
    }
  }

    /**
     * Looks up the tenant's connections through the application context on each call. When none
     * are found it logs an error and returns -1, which then travels in the envelope as the data
     * center id.
     */
    private long getDataCenterId(Long tenantId) {
        TenantServers ts = SccAppContextUtil.getService(TenantsService.class).getTenantConnections(tenantId);

        if ( ts != null ) {
          return ts.getDataCenterId();
        } else {
          LOGGER.error("Could not determine data center for tenant {}", tenantId);
          return -1;
        }
    }

    /**
     * Fetches the interaction's social item data as a JSON array of objects with key and value
     * fields, and flattens it into a map. Duplicate keys keep the later value:
     * [{key:a,value:1},{key:a,value:2}] gives {a=2}. A missing value becomes an empty string
     * through optString.
     */
    private Map<String, String> getCAVsFromSocialItemData(Long tenantId, String interactionId) {
        Map<String, String> cavMap = new HashMap<>();
        try {
            InteractionSvcService interactionSvc = SccAppContextUtil.getService(InteractionSvcService.class);
            String replyData = interactionSvc.getSocialItemsData(tenantId, interactionId);
            JSONArray replyDataJSON = ChatProfileUtil.convert2JSONArray(replyData);
            for (int i = 0; i < replyDataJSON.length(); i++) {
                JSONObject object = replyDataJSON.getJSONObject(i);
                cavMap.put(object.getString("key"), object.optString("value"));
            }
        } catch (Exception e) {
            // Any failure, including an object without a key (getString throws), ends the loop;
            // entries added before it are kept and returned.
            LOGGER.error(EXCEPTION_MESSAGE, e);
        }
        return cavMap;
    }

    /**
     * Cached flag plus the time it was loaded, with timestamp 0 marking an entry not loaded yet.
     * The fields are volatile because one element per tenant is shared across threads and updated
     * in place.
     */
    private static class FdsConfElement {
        private volatile boolean fdsEnabled;
        private volatile long timestamp;

        public FdsConfElement(boolean fdsEnabled, long timestamp) {
            this.fdsEnabled = fdsEnabled;
            this.timestamp = timestamp;
        }
    }

    /**
     * Flag cache keyed by tenant id. An entry is created on the first lookup for a tenant and
     * refreshed in place once older than FDS_SETTINGS_EXPIRY_TIME; this class never removes
     * entries.
     */
    static class FdsEnabledConfiguration {

        private ConcurrentHashMap<Long, FdsConfElement> fdsConfMap = new ConcurrentHashMap<>();

        FdsEnabledConfiguration() {
        }

        boolean getFdsFlagBySccId(long sccTenantId) {
            FdsConfElement confElement = fdsConfMap.get(sccTenantId);
            // The first lookup for a tenant inserts a placeholder with timestamp 0, which
            // isExpired treats as expired, so the flag is loaded on that same call.
            if (confElement == null) {
                confElement = new FdsConfElement(false, 0);
                fdsConfMap.put(sccTenantId, confElement);
            }

            long now = System.currentTimeMillis();
            // Within the expiry window the cached flag is returned with no further lookup.
            if (!isExpired(confElement.timestamp, now)) {
                return confElement.fdsEnabled;
            }

            Long vccDomainId = IDConvertor.getInstance().getVCCTenantId(sccTenantId);
            // Without a domain id the tenant counts as disabled. The timestamp is left unchanged,
            // so the next call tries the lookup again.
            if (vccDomainId == null) {
                return false;
            }

            // Loads the tenant's flag word. An exception here is not caught in this class; it
            // reaches the caller of the public send method, since the flag check comes before
            // their try blocks.
            long flags = Five9DataManager.getInstance().loadFive9TExtentsFlags(sccTenantId, vccDomainId);
            // The flag is stored before the refresh time, so a concurrent caller that sees the
            // fresh time on the shared element also sees the flag.
            boolean enabled = FlagsUtil.isSet(flags, DATASERVICES_ENABLED_FLAG);
            // Updated on the shared element, so other threads reading the same tenant see the new
            // value without the map entry being replaced.
            confElement.fdsEnabled = enabled;
            confElement.timestamp = now;
            return enabled;
        }

        /**
         * Timestamp 0 counts as expired; otherwise an entry expires only once it is strictly more
         * than 15 minutes old. Loaded at 1,000,000 ms, an entry is still fresh at 1,900,000 and
         * expired at 1,900,001.
         */
        boolean isExpired(long timestamp, long now) {
            if (timestamp == 0) {
                return true;
            }

            return timestamp + FDS_SETTINGS_EXPIRY_TIME < now;
        }
    }
}
