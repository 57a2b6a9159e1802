/*
 * Turns contact-center interaction activity into Avro InteractionEvent builders, with one static
 * public method per event kind such as queue entry, offer, rejection, transfer, conference and
 * disposition. Each public method first assembles its event-specific record (agent, skill,
 * disposition, transfer endpoints or a media-specific payload) and wraps it with setEvent. It then
 * hands the builder to the private build method, which adds the interaction id, campaign id, media
 * description and campaign info. Agent and skill names come from lookups that convert VCC ids to
 * SCC ids through IDConvertor and query caches or services obtained from SccAppContextUtil. The
 * only state the class holds is the immutable vendor mapping table, and every method returns the
 * builder without calling build() on it.
 */
package com.syratec.agentconsole.event.factories.avro;

import com.syratec.agentconsole.cache.CampaignTypeCache;
import com.syratec.agentconsole.db.model.LatestAgentTransfer;
import com.syratec.agentconsole.event.InteractionExtractor;
import com.syratec.agentconsole.handler.DispositionHandler;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.DataServicesEventException;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.Vendor;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.avro.event.common.AgentInfo;
import com.syratec.avro.event.common.SkillInfo;
import com.syratec.avro.event.common.Unknown;
import com.syratec.avro.event.common.media.CaseType;
import com.syratec.avro.event.common.media.ChatType;
import com.syratec.avro.event.common.media.EmailType;
import com.syratec.avro.event.common.media.GenericMediaType;
import com.syratec.avro.event.common.media.Media;
import com.syratec.avro.event.interaction.unified.Abandoned;
import com.syratec.avro.event.interaction.unified.Accepted;
import com.syratec.avro.event.interaction.unified.AcdMode;
import com.syratec.avro.event.interaction.unified.AfterInteractionWorkEnded;
import com.syratec.avro.event.interaction.unified.AfterInteractionWorkStarted;
import com.syratec.avro.event.interaction.unified.Agent;
import com.syratec.avro.event.interaction.unified.AgentEnded;
import com.syratec.avro.event.interaction.unified.AssignedToAgent;
import com.syratec.avro.event.interaction.unified.CampaignInfo;
import com.syratec.avro.event.interaction.unified.CampaignType;
import com.syratec.avro.event.interaction.unified.Case;
import com.syratec.avro.event.interaction.unified.Chat;
import com.syratec.avro.event.interaction.unified.ConferenceCompleted;
import com.syratec.avro.event.interaction.unified.ConferenceInitiated;
import com.syratec.avro.event.interaction.unified.ContactUpdated;
import com.syratec.avro.event.interaction.unified.Created;
import com.syratec.avro.event.interaction.unified.DispositionInfo;
import com.syratec.avro.event.interaction.unified.Dispositioned;
import com.syratec.avro.event.interaction.unified.Email;
import com.syratec.avro.event.interaction.unified.EmailDraftCreated;
import com.syratec.avro.event.interaction.unified.EmailDraftDeleted;
import com.syratec.avro.event.interaction.unified.EmailSent;
import com.syratec.avro.event.interaction.unified.Ended;
import com.syratec.avro.event.interaction.unified.EnteredQueue;
import com.syratec.avro.event.interaction.unified.ExitedQueue;
import com.syratec.avro.event.interaction.unified.FirstAgentResponse;
import com.syratec.avro.event.interaction.unified.FirstResponse;
import com.syratec.avro.event.interaction.unified.InteractionEvent;
import com.syratec.avro.event.interaction.unified.IvrAndModule;
import com.syratec.avro.event.interaction.unified.JoinedConference;
import com.syratec.avro.event.interaction.unified.LeftConference;
import com.syratec.avro.event.interaction.unified.LeftConferenceReason;
import com.syratec.avro.event.interaction.unified.Offered;
import com.syratec.avro.event.interaction.unified.OpenDispositionSet;
import com.syratec.avro.event.interaction.unified.RejectReason;
import com.syratec.avro.event.interaction.unified.Rejected;
import com.syratec.avro.event.interaction.unified.Reply;
import com.syratec.avro.event.interaction.unified.Requeue;
import com.syratec.avro.event.interaction.unified.RequeueTimerStarted;
import com.syratec.avro.event.interaction.unified.RequeueTimerStopped;
import com.syratec.avro.event.interaction.unified.Skill;
import com.syratec.avro.event.interaction.unified.Status;
import com.syratec.avro.event.interaction.unified.Supervisor;
import com.syratec.avro.event.interaction.unified.TransferCompleted;
import com.syratec.avro.event.interaction.unified.TransferInitiated;
import com.syratec.avro.event.interaction.unified.TransferInitiatedByIvr;
import com.syratec.avro.event.interaction.unified.TransferInitiatedBySupervisor;
import com.syratec.avro.event.interaction.unified.TransferResult;
import com.syratec.avro.event.interaction.unified.TransferType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.cache.ProfilesNameCache;
import com.syratec.foundation.cache.SystemDispositionsCache;
import com.syratec.text.common.DirectionType;
import com.syratec.text.common.MediaType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder for the event builders: the private constructor blocks instantiation, and the
 * one static field is filled once in the static initializer and cannot be modified afterwards, so
 * concurrent calls share nothing mutable inside this class.
 */
@SuppressWarnings("Duplicates")
public final class InteractionEventAvroFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(InteractionEventAvroFactory.class);

    /**
     * Maps the console's own Vendor enum onto the Avro media Vendor enum. buildMedia reads it with
     * getOrDefault, so a console vendor absent from this table is reported as the Avro UNKNOWN
     * vendor instead of failing.
     */
    static final Map<Vendor, com.syratec.avro.event.common.media.Vendor> VENDOR_MAPPINGS;

    static {
        // An EnumMap keyed by the console enum is filled with fourteen one-to-one pairs, and the
        // constants on both sides share the same names.
        Map<Vendor, com.syratec.avro.event.common.media.Vendor> mappings = new EnumMap<>(Vendor.class);

        mappings.put(Vendor.FIVE9, com.syratec.avro.event.common.media.Vendor.FIVE9);
        mappings.put(Vendor.SALESFORCE, com.syratec.avro.event.common.media.Vendor.SALESFORCE);
        mappings.put(Vendor.FACEBOOK, com.syratec.avro.event.common.media.Vendor.FACEBOOK);
        mappings.put(Vendor.TWITTER, com.syratec.avro.event.common.media.Vendor.TWITTER);
        mappings.put(Vendor.WHATSAPP, com.syratec.avro.event.common.media.Vendor.WHATSAPP);
        mappings.put(Vendor.WECHAT, com.syratec.avro.event.common.media.Vendor.WECHAT);
        mappings.put(Vendor.QQMOBILE, com.syratec.avro.event.common.media.Vendor.QQMOBILE);
        mappings.put(Vendor.APPLE, com.syratec.avro.event.common.media.Vendor.APPLE);
        mappings.put(Vendor.SKYPE, com.syratec.avro.event.common.media.Vendor.SKYPE);
        mappings.put(Vendor.SNAPCHAT, com.syratec.avro.event.common.media.Vendor.SNAPCHAT);
        mappings.put(Vendor.VIBER, com.syratec.avro.event.common.media.Vendor.VIBER);
        mappings.put(Vendor.LINE, com.syratec.avro.event.common.media.Vendor.LINE);
        mappings.put(Vendor.TELEGRAM, com.syratec.avro.event.common.media.Vendor.TELEGRAM);
        mappings.put(Vendor.KAKAO, com.syratec.avro.event.common.media.Vendor.KAKAO);

        // Wrapping the map in an unmodifiable view makes any later put through VENDOR_MAPPINGS
        // throw UnsupportedOperationException. The backing EnumMap is referenced only by the local
        // variable, so the table is fixed once class initialization ends.
        VENDOR_MAPPINGS = Collections.unmodifiableMap(mappings);
    }

    /**
     * Private so the class cannot be instantiated; every entry point is static.
     */
    private InteractionEventAvroFactory() {
    }

    /**
     * Adds the fields common to every interaction event to a builder that already holds its
     * specific event, and returns that same builder for chaining. Every public build method ends
     * by calling this, so a field added here appears on all events.
     */
    private static InteractionEvent.Builder build(Long tenantId, Interaction interaction, InteractionEvent.Builder interactionEvent) {
        String interactionId = interaction.getId();

        // The campaign id is unboxed by Long.toString below, so a null from the extractor makes
        // this method throw NullPointerException.
        Long campaignId = InteractionExtractor.getCampaignId(tenantId, interaction);
        // The campaign name is looked up by the interaction's SCC profile id, which is held as a
        // string and parsed here. A null or non-numeric profile id makes Long.parseLong throw
        // NumberFormatException.
        String campaignName = ProfilesNameCache.getInstance().getProfileName(tenantId, Long.parseLong(interaction.getSCCProfileId()));
        // getCampaignType derives the campaign id again from the interaction and maps its cached
        // direction to an Avro CampaignType.
        CampaignType campaignType = getCampaignType(tenantId, interaction);

        // Media is rebuilt here even when extractInteractionAttributesByMedia already built it for
        // the payload. buildMedia only reads the interaction, so both results come from the same
        // interaction fields.
        Media media = buildMedia(interaction);

        // The campaign appears twice: as the numeric campaignId and inside CampaignInfo with its
        // id as a decimal string. For example, campaign 1234 gives campaignId 1234 and a
        // CampaignInfo id of "1234".
        return interactionEvent
                .setInteractionId(interactionId)
                .setCampaignId(campaignId)
                .setMedia(media)
                .setCampaignInfo(
                        CampaignInfo.newBuilder()
                                .setId(Long.toString(campaignId))
                                .setName(campaignName)
                                .setType(campaignType)
                                .build()
                );
    }

    /**
     * Builds the Created event, whose payload is the media-specific Chat, Case or Email record.
     * The payload is extracted first, so an unsupported generic media type throws
     * DataServicesEventException before any event record is built.
     */
    public static InteractionEvent.Builder buildCreated(Long tenantId, Interaction interaction) throws DataServicesEventException {
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);

        Created.Builder createdBuilder = Created.newBuilder().setInteraction(interactionPayload);
        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(createdBuilder.build());

        return build(tenantId, interaction, builder);
    }

    /**
     * Picks the payload record for the interaction's generic media type, as computed by buildMedia
     * from the channel type. Chat and email payloads carry sender and subject, and case payloads
     * carry only the sender. The result is returned as Object, the type the events' setInteraction
     * methods take.
     */
    private static Object extractInteractionAttributesByMedia(Interaction interaction) throws DataServicesEventException {
        Object interactionPayload;

        String subject = Utilities.stripToEmpty(InteractionExtractor.getInteractionSubject(interaction));
        String fromAddress = Utilities.stripToEmpty(InteractionExtractor.getInteractionFromAddress(interaction));

        Media media = buildMedia(interaction);
        GenericMediaType mediaType = media.getGenericType();

        // Only the three generic types CHAT, CASE and EMAIL are handled. SMS, video, social and
        // the other chat channels arrive here as CHAT because buildMedia folds them into that
        // generic type.
        switch (mediaType) {
            case CHAT:
                interactionPayload = Chat.newBuilder().setFrom(fromAddress).setSubject(subject).build();
                break;
            case CASE:
                // Case payloads take no subject, so the subject read above is unused on this path.
                interactionPayload = Case.newBuilder().setFrom(fromAddress).build();
                break;
            case EMAIL:
                interactionPayload = Email.newBuilder().setFrom(fromAddress).setSubject(subject).build();
                break;
            // Any other generic type aborts the whole event. Callers of the methods that extract a
            // payload get this checked exception instead of an event without a payload.
            default: {
                throw new DataServicesEventException("Unsupported media type for interaction: " + mediaType);
            }
        }

        return interactionPayload;
    }

    /**
     * Builds the Dispositioned event with the disposition id and its resolved name; dispositionId
     * must be non-null because its toString is called. Unlike most builders, the agent is optional
     * here. attachedVariables are set on the outer InteractionEvent, not on the disposition
     * record.
     */
    public static InteractionEvent.Builder buildDispositioned(Long tenantId, Interaction interaction, Long agentId, Long dispositionId, Map<String, String> attachedVariables) {

        // The source of the name depends on the kind of id (system, VCC or SCC); see
        // getDispositionName.
        String dispositionName = getDispositionName(dispositionId, tenantId);
        Dispositioned.Builder dispositionedBuilder = Dispositioned.newBuilder()
                .setDispositionId(dispositionId)
                .setDispositionInfo(DispositionInfo.newBuilder()
                        .setId(dispositionId.toString())
                        .setName(dispositionName)
                        .build()
                );
        // A null agentId leaves the agent field of the record unset, instead of sending an agent
        // whose info is null.
        if (agentId != null) {
            AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

            // Station info is set to null in every agent and supervisor record this class builds;
            // only the id and the resolved AgentInfo are filled.
            dispositionedBuilder
                    .setAgent(
                            Agent.newBuilder()
                                    .setAgentId(agentId)
                                    .setAgentInfo(agentInfo)
                                    .setStationInfo(null)
                                    .build()
                    );
        }

        InteractionEvent.Builder builder = InteractionEvent.newBuilder()
                .setEvent(dispositionedBuilder.build())
                .setAttachedVariables(attachedVariables);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds ContactUpdated from the contact id of the interaction's author.
     */
    public static InteractionEvent.Builder buildContactUpdated(Long tenantId, Interaction interaction) {
        Author author = InteractionExtractor.getAuthor(tenantId, interaction);
        Long contactId = InteractionExtractor.getContactId(author);

        // When no contact id can be derived, the method returns null instead of a builder, so
        // callers must check the result before finishing the event.
        if (contactId == null) {
            return null;
        }

        ContactUpdated contactUpdated = ContactUpdated.newBuilder().setContactId(contactId).build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(contactUpdated);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds EnteredQueue for the skill passed in by the caller, not the skill stored on the
     * interaction. The payload is extracted first, so an unsupported medium throws before the
     * skill lookup runs.
     */
    public static InteractionEvent.Builder buildEnteredQueue(Long tenantId, Interaction interaction, Long skillId) throws DataServicesEventException {
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);
        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
        // The name is found by converting the caller's skill id to an SCC group id and asking
        // SCCDataService for that group's name. The SkillInfo id stays the caller's unconverted
        // id.
        Long skillIdSCC = IDConvertor.getInstance().getSCCGroupId(tenantId, skillId);
        String skillName = sccDataService.getGroupName(tenantId, skillIdSCC);

        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(skillName)
                .build();
        // The same skill id appears both as the numeric skillId field and, as text, in SkillInfo,
        // as in the other skill-bearing events.
        EnteredQueue.Builder enteredQueueBuilder = EnteredQueue.newBuilder().setSkillId(skillId).setInteraction(interactionPayload).setSkillInfo(skillInfo);
        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(enteredQueueBuilder.build());

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds ExitedQueue with the skill taken from the interaction. Unlike EnteredQueue, the name
     * is the skill name already held on the interaction, so no service lookup happens here.
     */
    public static InteractionEvent.Builder buildExitedQueue(Long tenantId, Interaction interaction) {
        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        // String.valueOf turns a null skill id into the text null, so SkillInfo still receives an
        // id string when the extractor finds no skill.
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName()).build();
        ExitedQueue exitedQueue = ExitedQueue.newBuilder().setSkillId(skillId).setSkillInfo(skillInfo).build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(exitedQueue);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds a Requeue event naming the agent and the interaction's current skill. Here the skill
     * id is turned into text with toString, so a null skill id throws NullPointerException, unlike
     * the String.valueOf calls used elsewhere.
     */
    public static InteractionEvent.Builder buildAutoRequeue(Long tenantId, Interaction interaction, Long agentId) {
        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(skillId.toString())
                .setName(interaction.getSkillName())
                .build();

        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);
        Agent agent = Agent.newBuilder()
                .setAgentId(agentId)
                .setAgentInfo(agentInfo)
                .setStationInfo(null)
                .build();

        // Requeue carries only agent and skill info; unlike most skill events, it sets no numeric
        // skillId field.
        InteractionEvent.Builder builder = InteractionEvent.newBuilder()
                .setEvent(Requeue.newBuilder()
                        .setAgent(agent)
                        .setSkillInfo(skillInfo)
                        .build());

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds Abandoned with the interaction's own skill. No agent is attached because none is
     * passed in.
     */
    public static InteractionEvent.Builder buildAbandoned(Long tenantId, Interaction interaction) {
        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName()).build();
        Abandoned abandoned = Abandoned.newBuilder().setSkillId(skillId)
                .setSkillInfo(skillInfo).build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(abandoned);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds AssignedToAgent. The skill fields are filled only when sendSkillId is true, and the
     * ACD mode depends on both flags. acdMode is a boxed Boolean that is unboxed in the condition,
     * so null throws NullPointerException.
     */
    public static InteractionEvent.Builder buildAssignedToAgent(Long tenantId, Interaction interaction, Long agentId, Boolean acdMode, boolean sendSkillId) {
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        // The mode is AUTOMATIC only when acdMode and sendSkillId are both true. For example,
        // acdMode true with sendSkillId false yields MANUAL, and so does acdMode false with either
        // value of sendSkillId.
        AssignedToAgent.Builder assignedToAgentBuilder = AssignedToAgent.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setAcdMode(acdMode && sendSkillId ? AcdMode.AUTOMATIC : AcdMode.MANUAL);

        // When skill data is requested, the skill id is read from the interaction twice: once for
        // the SkillInfo text id and once for the numeric field.
        if (sendSkillId) {
            String skillId = String.valueOf(InteractionExtractor.getSkillId(tenantId, interaction));
            SkillInfo skillInfo = SkillInfo.newBuilder()
                    .setId(skillId)
                    .setName(interaction.getSkillName())
                    .build();

            assignedToAgentBuilder
                    .setSkillId(InteractionExtractor.getSkillId(tenantId, interaction))
                    .setSkillInfo(skillInfo);
        }

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(assignedToAgentBuilder.build());

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds Offered for the agent receiving the interaction, including the media-specific
     * payload. sendSkillId controls the skill fields and also the offer interval, so the interval
     * is never set when the flag is false.
     */
    public static InteractionEvent.Builder buildOffered(Long tenantId, Interaction interaction, Long agentId, boolean sendSkillId) throws DataServicesEventException {
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);

        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        Offered.Builder offeredBuilder = Offered.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setInteraction(interactionPayload);

        if (sendSkillId) {
            String skillId = String.valueOf(InteractionExtractor.getSkillId(tenantId, interaction));
            SkillInfo skillInfo = SkillInfo.newBuilder()
                    .setId(skillId)
                    .setName(interaction.getSkillName())
                    .build();

            offeredBuilder
                    .setSkillId(InteractionExtractor.getSkillId(tenantId, interaction))
                    .setSkillInfo(skillInfo);

            // The offer interval is optional. An empty result leaves the field unset, and a
            // present value is cast to long for the Avro field.
            InteractionExtractor.getOfferInterval(tenantId, interaction)
                    .ifPresent(value -> offeredBuilder.setOfferInterval((long) value));
        }

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(offeredBuilder.build());

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds Rejected. It always includes the skill, the media payload and a reason mapped from
     * the console's numeric reject code by getReason.
     */
    public static InteractionEvent.Builder buildRejected(Long tenantId, Interaction interaction, Long agentId, Integer reason) throws DataServicesEventException {
        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName()).build();
        // The payload is extracted after the skill lookup, so an unsupported medium throws
        // DataServicesEventException only once that lookup has already run.
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        Rejected rejected = Rejected.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setSkillId(skillId).setSkillInfo(skillInfo)
                .setInteraction(interactionPayload)
                .setReason(getReason(reason))
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(rejected);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds FirstResponse with the responding agent and the interaction's skill. Its fields and
     * lookups are the same as in buildFirstAgentResponse; only the event record differs.
     */
    public static InteractionEvent.Builder buildFirstResponse(Long tenantId, Interaction interaction, Long agentId) {

        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName()).build();
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        FirstResponse firstResponse = FirstResponse.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setSkillId(skillId)
                .setSkillInfo(skillInfo)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(firstResponse);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds FirstAgentResponse with the same agent and skill fields as buildFirstResponse,
     * wrapped in a different event record.
     */
    public static InteractionEvent.Builder buildFirstAgentResponse(Long tenantId, Interaction interaction, Long agentId) {
        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName())
                .build();
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        FirstAgentResponse firstAgentResponse = FirstAgentResponse.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setSkillId(skillId)
                .setSkillInfo(skillInfo)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder()
                .setEvent(firstAgentResponse);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds OpenDispositionSet. Like buildDispositioned, it resolves the disposition name and
     * attaches the agent only when agentId is non-null, but it sets no attached variables.
     */
    public static InteractionEvent.Builder buildOpenDispositionSet(Long tenantId, Interaction interaction, Long agentId, Long dispositionId) {

        String dispositionName = getDispositionName(dispositionId, tenantId);

        OpenDispositionSet.Builder openDispositionSetBuilder = OpenDispositionSet.newBuilder()
                .setDispositionId(dispositionId)
                .setDispositionInfo(
                        DispositionInfo.newBuilder()
                                .setId(dispositionId.toString())
                                .setName(dispositionName)
                                .build()
                );

        if (agentId != null) {
            AgentInfo agentInfo = getAgentInfo(tenantId, agentId);
            openDispositionSetBuilder
                    .setAgent(
                            Agent.newBuilder()
                                    .setAgentId(agentId)
                                    .setAgentInfo(agentInfo)
                                    .setStationInfo(null)
                                    .build()
                    );
        }

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(openDispositionSetBuilder.build());
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds Ended with the agent and the interaction's skill; no media payload is attached.
     */
    public static InteractionEvent.Builder buildEnded(Long tenantId, Interaction interaction, Long agentId) {

        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName())
                .build();
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        Ended ended = Ended.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setSkillId(skillId)
                .setSkillInfo(skillInfo)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(ended);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds RequeueTimerStarted carrying only the requeue interval passed in; no agent or skill
     * is included.
     */
    public static InteractionEvent.Builder buildRequeueTimerStarted(Long tenantId, Interaction interaction, Integer interval) {
        InteractionEvent.Builder builder = InteractionEvent.newBuilder()
                .setEvent(RequeueTimerStarted.newBuilder()
                        .setRequeueInterval(interval)
                        .build()
                );

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds RequeueTimerStopped, an event with no fields of its own. Everything it reports comes
     * from the common fields added by build.
     */
    public static InteractionEvent.Builder buildRequeueTimerStopped(Long tenantId, Interaction interaction) {
        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(RequeueTimerStopped.newBuilder().build());

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds EmailDraftCreated with only the resolved agent; no skill or draft content is
     * attached.
     */
    public static InteractionEvent.Builder buildEmailDraftCreated(Long tenantId, Interaction interaction, Long agentId) {
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(
                EmailDraftCreated.newBuilder()
                        .setAgent(
                                Agent.newBuilder()
                                        .setAgentId(agentId)
                                        .setAgentInfo(agentInfo)
                                        .setStationInfo(null)
                                        .build()
                        )
                        .build()
        );

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds EmailDraftDeleted with only the resolved agent, mirroring buildEmailDraftCreated.
     */
    public static InteractionEvent.Builder buildEmailDraftDeleted(Long tenantId, Interaction interaction, Long agentId) {
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(
                EmailDraftDeleted.newBuilder()
                        .setAgent(
                                Agent.newBuilder()
                                        .setAgentId(agentId)
                                        .setAgentInfo(agentInfo)
                                        .setStationInfo(null)
                                        .build()
                        )
                        .build()
        );

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds a Reply event for a reply on the interaction. The payload type is chosen from the
     * interaction's numeric media type id, not from the channel type used by
     * extractInteractionAttributesByMedia. The status text is mapped through getStatus.
     */
    public static InteractionEvent.Builder buildReplySent(Long tenantId, Interaction interaction, boolean isAutoReply, String from, String status, String subject) {

        Reply.Builder reply = Reply.newBuilder()
                .setAutoReply(isAutoReply)
                .setStatus(getStatus(status));

        if (interaction.getMediatype() == MediaType.CHAT.getId()) {
            reply.setInteraction(Chat.newBuilder()
                    .setSubject(subject)
                    .setFrom(from)
                    .build()
            );
        } else if (interaction.getMediatype() == MediaType.EMAIL.getId()) {
            // Only the email reply names a recipient, which it sets to the interaction's author
            // account. The sender and subject come from the caller.
            reply.setInteraction(Email.newBuilder()
                    .setTo(interaction.getAuthorAccount())
                    .setFrom(from)
                    .setSubject(subject)
                    .build()
            );
        } else if (interaction.getMediatype() == MediaType.CASE.getId()) {
            reply.setInteraction(Case.newBuilder()
                    .setFrom(from)
                    .build()
            );
        } else {
            // An unrecognised media type logs an error and returns null instead of throwing, so
            // callers receive no builder and must check for null.
            LOGGER.error("Unknown mediaType {}", interaction.getMediatype());
            return null;
        }

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(reply.build());
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds EmailSent with the sending agent, the interaction's skill, and an Email contact
     * record. That record is made from the addresses and subject passed in, not from the
     * interaction.
     */
    public static InteractionEvent.Builder buildEmailSent(Long tenantId, Interaction interaction, Long agentId, String fromEmail, String toEmail, String subject) {

        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName())
                .build();
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(
                EmailSent.newBuilder()
                        .setAgent(
                                Agent.newBuilder()
                                        .setAgentId(agentId)
                                        .setAgentInfo(agentInfo)
                                        .setStationInfo(null)
                                        .build()
                        )
                        .setSkillId(skillId)
                        .setSkillInfo(skillInfo)
                        .setContact(
                                Email.newBuilder()
                                        .setTo(toEmail)
                                        .setFrom(fromEmail)
                                        .setSubject(subject)
                                        .build())
                        .build()
        );
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds TransferInitiatedByIvr with the IVR module as the initiator. The destination is
     * chosen in order of precedence: an agent when agentId is set, otherwise a skill when
     * transferToSkillId is set, otherwise an empty Unknown record. For example, agentId 5 with
     * skill 9 gives the agent destination and ignores the skill.
     */
    public static InteractionEvent.Builder buildTransferInitiatedByIVR(Long tenantId, Interaction interaction, IvrAndModule ivrAndModule, Long agentId, Long transferToSkillId) {
        // Starts as the Unknown record so that the destination is non-null even when both ids are
        // null.
        Object destination = Unknown.newBuilder().build();
        if (agentId != null) {
            AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

            destination = Agent.newBuilder()
                    .setAgentId(agentId)
                    .setAgentInfo(agentInfo)
                    .setStationInfo(null)
                    .build();

        } else if (transferToSkillId != null) {
            // A skill destination holds one-element lists of skill ids and skill infos; every
            // transfer-to-skill event in this class uses this shape.
            SkillInfo skillInfo = getSkillInfo(tenantId, transferToSkillId);
            destination = Skill.newBuilder()
                    .setSkills(Collections.singletonList(transferToSkillId))
                    .setSkillsInfo(Collections.singletonList(skillInfo))
                    .build();
        }

        // Every transfer-initiated event built in this class is marked COLD_TRANSFER.
        TransferInitiatedByIvr transferInitiatedByIvr = TransferInitiatedByIvr.newBuilder()
                .setInitiator(ivrAndModule)
                .setDestination(destination)
                .setTransferType(TransferType.COLD_TRANSFER)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(transferInitiatedByIvr);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds TransferInitiated from an agent to a skill.
     */
    public static InteractionEvent.Builder buildTransferToSkillInitiated(Long tenantId, Interaction interaction, Long agentId, Long transferToSkillId) {
        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
        // The skill name is resolved inline through the same VCC-to-SCC group conversion and
        // SCCDataService lookup that getSkillInfo performs. The SkillInfo id stays the VCC skill
        // id.
        String transferSkillName = sccDataService.getGroupName(tenantId, IDConvertor.getInstance().getSCCGroupId(tenantId, transferToSkillId));
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(transferToSkillId))
                .setName(transferSkillName)
                .build();

        TransferInitiated transferInitiated = TransferInitiated.newBuilder()
                .setInitiator(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setDestination(
                        Skill.newBuilder()
                                .setSkills(Collections.singletonList(transferToSkillId))
                                .setSkillsInfo(Collections.singletonList(skillInfo))
                                .build()
                )
                .setTransferType(TransferType.COLD_TRANSFER)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(transferInitiated);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds TransferInitiated from one agent to another. Both ends get their AgentInfo through
     * getAgentInfo, so a target agent not found in Agents still appears, with the placeholder
     * info.
     */
    public static InteractionEvent.Builder buildTransferToAgentInitiated(Long tenantId, Interaction interaction, Long agentId, Long transferToAgentId) {
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);
        AgentInfo transferAgentInfo = getAgentInfo(tenantId, transferToAgentId);

        TransferInitiated transferInitiated = TransferInitiated.newBuilder()
                .setInitiator(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setDestination(
                        Agent.newBuilder()
                                .setAgentId(transferToAgentId)
                                .setAgentInfo(transferAgentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setTransferType(TransferType.COLD_TRANSFER)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(transferInitiated);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds TransferInitiatedBySupervisor to a skill, resolving the skill name the same way as
     * buildTransferToSkillInitiated.
     */
    public static InteractionEvent.Builder buildSupervisorTransferToSkillInitiated(Long tenantId, Interaction interaction, Long userId, Long transferToSkillId) {
        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
        String transferSkillName = sccDataService.getGroupName(tenantId, IDConvertor.getInstance().getSCCGroupId(tenantId, transferToSkillId));
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(transferToSkillId))
                .setName(transferSkillName)
                .build();

        // The supervisor initiator carries only the user id as given. Unlike agent initiators,
        // nothing converts it or resolves a name for it.
        TransferInitiatedBySupervisor transferInitiated = TransferInitiatedBySupervisor.newBuilder()
                .setInitiator(
                        Supervisor.newBuilder()
                                .setSupervisorId(userId)
                                .setStationInfo(null)
                                .build()
                )
                .setDestination(
                        Skill.newBuilder()
                                .setSkills(Collections.singletonList(transferToSkillId))
                                .setSkillsInfo(Collections.singletonList(skillInfo))
                                .build()
                )
                .setTransferType(TransferType.COLD_TRANSFER)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(transferInitiated);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds TransferInitiatedBySupervisor to an agent. Only the destination agent is resolved
     * through getAgentInfo.
     */
    public static InteractionEvent.Builder buildSupervisorTransferToAgentInitiated(Long tenantId, Interaction interaction, Long userId, Long transferToAgentId) {
        AgentInfo transferAgentInfo = getAgentInfo(tenantId, transferToAgentId);

        TransferInitiatedBySupervisor transferInitiated = TransferInitiatedBySupervisor.newBuilder()
                .setInitiator(
                        Supervisor.newBuilder()
                                .setSupervisorId(userId)
                                .setStationInfo(null)
                                .build()
                )
                .setDestination(
                        Agent.newBuilder()
                                .setAgentId(transferToAgentId)
                                .setAgentInfo(transferAgentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setTransferType(TransferType.COLD_TRANSFER)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(transferInitiated);

        return build(tenantId, interaction, builder);
    }

    /**
     * Builds TransferCompleted. The result is COMPLETED when success is true and FAILED otherwise.
     */
    public static InteractionEvent.Builder buildTransferCompleted(Long tenantId, Interaction interaction, Long agentId, IvrAndModule ivrAndModule, boolean success) {
        // This runs before the null check on agentId. With a null id, getAgentInfo returns null
        // and the value goes unused, because the IVR branch is taken.
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        // The initiator is the agent when agentId is non-null and the IVR module otherwise. A
        // non-null agentId therefore ignores ivrAndModule entirely.
        TransferCompleted transferCompleted = TransferCompleted.newBuilder()
                .setInitiator(
                        agentId != null ?
                                Agent.newBuilder()
                                        .setAgentId(agentId)
                                        .setAgentInfo(agentInfo)
                                        .setStationInfo(null)
                                        .build() :
                                ivrAndModule
                )
                .setResult(success ? TransferResult.COMPLETED : TransferResult.FAILED)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(transferCompleted);
        return build(tenantId, interaction, builder);
    }


    /**
     * Builds AfterInteractionWorkStarted with the agent, the media payload and the interaction's
     * skill. The payload extraction runs first, so an unsupported medium throws before any lookup.
     */
    public static InteractionEvent.Builder buildAfterInteractionWorkStarted(Long tenantId, Interaction interaction, Long agentId) throws DataServicesEventException {
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);
        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName())
                .build();
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        AfterInteractionWorkStarted aiwStartedEvent = AfterInteractionWorkStarted.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build())
                .setInteraction(interactionPayload)
                .setSkillId(skillId)
                .setSkillInfo(skillInfo)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(aiwStartedEvent);
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds AfterInteractionWorkEnded with the same content and order of lookups as
     * buildAfterInteractionWorkStarted; only the event record differs.
     */
    public static InteractionEvent.Builder buildAfterInteractionWorkEnded(Long tenantId, Interaction interaction, Long agentId) throws DataServicesEventException {
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);
        Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
        SkillInfo skillInfo = SkillInfo.newBuilder()
                .setId(String.valueOf(skillId))
                .setName(interaction.getSkillName())
                .build();
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        AfterInteractionWorkEnded aiwEndedEvent = AfterInteractionWorkEnded.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build())
                .setInteraction(interactionPayload)
                .setSkillId(skillId)
                .setSkillInfo(skillInfo)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(aiwEndedEvent);
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds AgentEnded with the agent and the media payload. Whether the skill is attached
     * depends on the interaction's latest transfer, which is read from SCCDataService.
     */
    public static InteractionEvent.Builder buildAgentEnded(Long tenantId, Interaction interaction, Long agentId) throws DataServicesEventException {
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);
        AgentEnded.Builder agentEndedBuilder = AgentEnded.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build())
                .setInteraction(interactionPayload);

        // The agent id is converted to its SCC user id because it is compared with the transfer
        // record's target user. For example, if VCC agent 42 maps to SCC user 7 and the latest
        // transfer went to user 7, the skill is omitted.
        Long sccId = IDConvertor.getInstance().getSCCUserId(tenantId, agentId);
        // The interaction id is wrapped in single quotes and passed as the ids argument of
        // getLastTransferItems; for example, id abc becomes 'abc'.
        String ids = "'" + interaction.getId() + "'";
        // Only the first returned item is consulted below, so the order of this list decides which
        // transfer counts as the latest. An empty list means the skill is always attached.
        List<LatestAgentTransfer> transfer =  SccAppContextUtil.getService(SCCDataService.class)
                .getLastTransferItems(tenantId, ids);

        // Skill is only reported when the interaction was not last transferred to this agent
        if (transfer.isEmpty() || !sccId.equals(transfer.get(0).getToUser())) {
            // The skill fields are set the same way as in the sendSkillId branches of the other
            // builders.
            String skillId = String.valueOf(InteractionExtractor.getSkillId(tenantId, interaction));
            SkillInfo skillInfo = SkillInfo.newBuilder()
                    .setId(skillId)
                    .setName(interaction.getSkillName())
                    .build();

            agentEndedBuilder
                    .setSkillId(InteractionExtractor.getSkillId(tenantId, interaction))
                    .setSkillInfo(skillInfo);
        }

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(agentEndedBuilder.build());
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds ConferenceInitiated with the agent starting it and the conference id supplied by the
     * caller.
     */
    public static InteractionEvent.Builder buildConferenceInitiated(Long tenantId, Interaction interaction, Long agentId, String conferenceId) {
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        ConferenceInitiated conferenceInitiated = ConferenceInitiated.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setId(conferenceId)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(conferenceInitiated);
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds ConferenceCompleted with only the conference id; no agent is resolved.
     */
    public static InteractionEvent.Builder buildConferenceCompleted(Long tenantId, Interaction interaction, String conferenceId) {
        ConferenceCompleted conferenceCompleted = ConferenceCompleted.newBuilder().setId(conferenceId).build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(conferenceCompleted);
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds JoinedConference, naming the participant as an agent. getAgentInfo treats
     * participantId as a VCC agent id.
     */
    public static InteractionEvent.Builder buildJoinedConference(Long tenantId, Interaction interaction, String conferenceId, Long participantId) {
        AgentInfo agentInfo = getAgentInfo(tenantId, participantId);

        JoinedConference joinedConference = JoinedConference.newBuilder()
                .setConferenceParticipant(
                        Agent.newBuilder()
                                .setAgentId(participantId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setId(conferenceId)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(joinedConference);
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds LeftConference with the leaving participant, and with the interaction's owner as the
     * initiator. left true reports AGENT_REMOVED, and false reports CONFERENCE_COMPLETED.
     */
    public static InteractionEvent.Builder buildLeftConference(Long tenantId, Interaction interaction, String conferenceId, Long participantId, boolean left) {
        // The owner is the user the interaction is worked by, converted to a VCC user id.
        // getAgentInfo then converts it back and looks it up like any other agent id.
        Long ownerId = IDConvertor.getInstance().getVCCUserId(tenantId, interaction.getWorkedById());

        AgentInfo ownerAgentInfo = getAgentInfo(tenantId, ownerId);
        AgentInfo participantAgentInfo = getAgentInfo(tenantId, participantId);

        LeftConference leftConference = LeftConference.newBuilder()
                .setConferenceParticipant(
                        Agent.newBuilder()
                                .setAgentId(participantId)
                                .setAgentInfo(participantAgentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setId(conferenceId)
                .setInitiator(
                        Agent.newBuilder()
                                .setAgentId(ownerId)
                                .setAgentInfo(ownerAgentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setReason(left ? LeftConferenceReason.AGENT_REMOVED : LeftConferenceReason.CONFERENCE_COMPLETED)
                .build();

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(leftConference);
        return build(tenantId, interaction, builder);
    }

    /**
     * Builds Accepted for the agent with the media payload. The skill fields follow sendSkillId as
     * in buildOffered, but no offer interval is set.
     */
    public static InteractionEvent.Builder buildAgentAccepted(Long tenantId, Interaction interaction, Long agentId, boolean sendSkillId) throws DataServicesEventException {
        Object interactionPayload = extractInteractionAttributesByMedia(interaction);
        InteractionExtractor.getSkillId(tenantId, interaction);
        AgentInfo agentInfo = getAgentInfo(tenantId, agentId);

        Accepted.Builder agentAcceptedEventBuilder = Accepted.newBuilder()
                .setAgent(
                        Agent.newBuilder()
                                .setAgentId(agentId)
                                .setAgentInfo(agentInfo)
                                .setStationInfo(null)
                                .build()
                )
                .setInteraction(interactionPayload);

        // The skill id is read from the interaction again here for both the text id and the
        // numeric field.
        if (sendSkillId) {
            String skillId = String.valueOf(InteractionExtractor.getSkillId(tenantId, interaction));
            SkillInfo skillInfo = SkillInfo.newBuilder()
                    .setId(skillId)
                    .setName(interaction.getSkillName())
                    .build();

            agentAcceptedEventBuilder
                    .setSkillId(InteractionExtractor.getSkillId(tenantId, interaction))
                    .setSkillInfo(skillInfo);
        }

        InteractionEvent.Builder builder = InteractionEvent.newBuilder().setEvent(agentAcceptedEventBuilder.build());
        return build(tenantId, interaction, builder);
    }

    /**
     * Resolves a disposition name from one of three sources, checked in this order: the system
     * dispositions cache for system ids, the tenant's VCC dispositions, and otherwise the tenant's
     * SCC dispositions.
     */
    private static String getDispositionName(Long dispositionId, Long tenantId) {
        String dispositionName = null;

        // The system check comes first, so a system disposition id never reaches TenantsService.
        if (DispositionHandler.isSystemDisposition(dispositionId)) {
            dispositionName = SystemDispositionsCache.getInstance().getDispositionName(dispositionId);
        } else if (DispositionHandler.isVCCDispositionId(tenantId, dispositionId)) {
            dispositionName = SccAppContextUtil.getService(TenantsService.class).getVCCDispositionName(tenantId, dispositionId);
        } else {
            dispositionName = SccAppContextUtil.getService(TenantsService.class).getSCCDispositionName(tenantId, dispositionId);
        }

        return dispositionName;
    }

    /**
     * Builds AgentInfo for a VCC agent id. It returns null if either id is null, and the agent
     * record then carries no info. Known agents get their external id as the name, plus their
     * email. Agents not found after conversion get a fixed placeholder name and email, with the id
     * still set.
     */
    private static AgentInfo getAgentInfo(Long tenantId, Long vccAgentId) {

        if (tenantId != null && vccAgentId != null) {
            // -8000 identifies the virtual agent
            if (vccAgentId == -8000L) {
                return AgentInfo.newBuilder()
                        .setId(String.valueOf(-8000L))
                        .setName("DVirtualAgent")
                        .build();
            }

            // Agents are fetched by SCC user id, so the VCC id is converted first. The AgentInfo
            // id is still the VCC id; for example, VCC 42 stored as SCC 7 is reported with id 42.
            Long sccAgentId = IDConvertor.getInstance().getSCCUserId(tenantId, vccAgentId);
            com.syratec.agentconsole.model.Agent agent = Agents.getInstance().getAgent(tenantId, sccAgentId);
            if (agent != null) {
                return AgentInfo.newBuilder()
                        .setId(String.valueOf(vccAgentId))
                        .setName(agent.getExternalId())
                        .setEmail(agent.getEmail())
                        .build();
            }
            // A missing agent does not fail the event; it is reported under its VCC id with a
            // placeholder name and email.
            return AgentInfo.newBuilder()
                    .setId(String.valueOf(vccAgentId))
                    .setName("Unknown")
                    .setEmail("Unknown@anonymous.com")
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Builds SkillInfo for a VCC skill id. The id stays the VCC id, and the name comes from the
     * SCC group that the id converts to. A null tenant or skill id returns null. Only the IVR
     * transfer destination uses this helper.
     */
    private static SkillInfo getSkillInfo(Long tenantId, Long vccSkillId) {
        if (tenantId != null && vccSkillId != null) {
            Long sccGroupId = IDConvertor.getInstance().getSCCGroupId(tenantId, vccSkillId);
            SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
            String sccGroupName = sccDataService.getGroupName(tenantId, sccGroupId);
            return SkillInfo.newBuilder()
                    .setId(String.valueOf(vccSkillId))
                    .setName(sccGroupName)
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Maps status text to the Avro Status enum by exact constant name. Null or empty text gives
     * UNKNOWN silently.
     */
    private static Status getStatus(String status) {
        if (status != null && !status.isEmpty()) {
            try {
                // valueOf is case-sensitive and throws for text that matches no constant; for
                // example, lowercase unknown is logged with its stack trace and also yields
                // UNKNOWN.
                return Status.valueOf(status);
            } catch (Exception e) {
                LOGGER.error("Error getting status {}", status, e);
                return Status.UNKNOWN;
            }
        }
        return Status.UNKNOWN;
    }

    /**
     * Maps the cached campaign direction to a CampaignType. A cache miss logs a warning and yields
     * UNKNOWN, while a direction other than INBOUND or OUTBOUND yields UNKNOWN without logging.
     */
    private static CampaignType getCampaignType(Long tenantId, Interaction interaction) {
        DirectionType type = CampaignTypeCache.getInstance().getCampaignType(tenantId, InteractionExtractor.getCampaignId(tenantId, interaction));

        if (type == null) {
            LOGGER.warn("Could not get campaign type from CampaignTypeCache");
            return CampaignType.UNKNOWN;
        }

        if (type == DirectionType.INBOUND) {
            return CampaignType.INBOUND;
        } else if (type == DirectionType.OUTBOUND) {
            return CampaignType.OUTBOUND;
        } else {
            return CampaignType.UNKNOWN;
        }
    }

    /**
     * Maps the console's numeric reject code to the Avro reason. Queue and ACD timeouts both
     * become QUEUE_TIMEOUT, and the code for SYSTEM becomes ON_CALL.
     */
    private static RejectReason getReason(Integer reason) {
        if (reason == com.syratec.agentconsole.model.RejectReason.QUEUE_TIMEOUT.getValue() ||
                reason == com.syratec.agentconsole.model.RejectReason.ACD_TIMEOUT.getValue()) {
            return RejectReason.QUEUE_TIMEOUT;
        }

        if (reason == com.syratec.agentconsole.model.RejectReason.SYSTEM.getValue()) {
            return RejectReason.ON_CALL;
        }
        // Any other code, including values this method does not recognise, is reported as an agent
        // rejection.
        return RejectReason.AGENT_REJECTED;
    }

    /**
     * Describes the interaction's medium for every event: the vendor from VENDOR_MAPPINGS and,
     * from the channel type, a generic type plus a subtype record. The method is public and is
     * also called by extractInteractionAttributesByMedia, whose payload choice depends on the
     * generic type set here.
     */
    public static Media buildMedia(Interaction interaction) {
        Media.Builder builder = Media.newBuilder();

        // Vendors missing from the table fall back to UNKNOWN, and so does a null vendor, because
        // EnumMap reports no mapping for null.
        builder
                .setVendor(
                        VENDOR_MAPPINGS.getOrDefault(interaction.getVendor(), com.syratec.avro.event.common.media.Vendor.UNKNOWN)
                );

        // Seven channel types map to the generic CHAT type, each with a distinct chat subtype;
        // EMAIL and CASE map to their own generic types.
        switch (interaction.getChannelType()) {
            case CHAT:
                builder
                        .setGenericType(GenericMediaType.CHAT)
                        .setMediaType(
                                ChatType.newBuilder()
                                        .setSubType(com.syratec.avro.event.common.media.type.Chat.GENERIC_CHAT)
                                        .build()
                        ).build();
                break;
            case CRM_CHAT:
                builder
                        .setGenericType(GenericMediaType.CHAT)
                        .setMediaType(
                                ChatType.newBuilder()
                                        .setSubType(com.syratec.avro.event.common.media.type.Chat.CRM_CHAT)
                                        .build()
                        ).build();
                break;
            case PREVIEW_CHAT:
                builder
                        .setGenericType(GenericMediaType.CHAT)
                        .setMediaType(
                                ChatType.newBuilder()
                                        .setSubType(com.syratec.avro.event.common.media.type.Chat.PREVIEW_CHAT)
                                        .build()
                        ).build();
                break;
            case PROACTIVE_CHAT:
                builder
                        .setGenericType(GenericMediaType.CHAT)
                        .setMediaType(
                                ChatType.newBuilder()
                                        .setSubType(com.syratec.avro.event.common.media.type.Chat.PROACTIVE_CHAT)
                                        .build()
                        ).build();
                break;
            // SMS and email are the only channels whose subtype depends on direction. Inbound
            // gives SMS_CHAT or INBOUND_EMAIL, and anything else gives OUTBOUND_SMS or
            // OUTBOUND_EMAIL.
            case SMS:
                builder
                        .setGenericType(GenericMediaType.CHAT)
                        .setMediaType(
                                ChatType.newBuilder()
                                        .setSubType(
                                                interaction.isInbound() ?
                                                        com.syratec.avro.event.common.media.type.Chat.SMS_CHAT :
                                                        com.syratec.avro.event.common.media.type.Chat.OUTBOUND_SMS
                                        )
                                        .build()
                        ).build();
                break;
            case VIDEO:
                builder
                        .setGenericType(GenericMediaType.CHAT)
                        .setMediaType(
                                ChatType.newBuilder()
                                        .setSubType(com.syratec.avro.event.common.media.type.Chat.VIDEO_CHAT)
                                        .build()
                        ).build();
                break;
            case EMAIL:
                builder
                        .setGenericType(GenericMediaType.EMAIL)
                        .setMediaType(
                                EmailType.newBuilder()
                                        .setSubType(
                                                interaction.isInbound() ?
                                                        com.syratec.avro.event.common.media.type.Email.INBOUND_EMAIL :
                                                        com.syratec.avro.event.common.media.type.Email.OUTBOUND_EMAIL
                                        )
                                        .build()
                        ).build();
                break;
            case SOCIAL_CHAT:
                builder
                        .setGenericType(GenericMediaType.CHAT)
                        .setMediaType(
                                ChatType.newBuilder()
                                        .setSubType(com.syratec.avro.event.common.media.type.Chat.SOCIAL_CHAT)
                                        .build()
                        ).build();
                break;
            case CASE:
                builder
                        .setGenericType(GenericMediaType.CASE)
                        .setMediaType(
                                CaseType.newBuilder()
                                        .setSubType(com.syratec.avro.event.common.media.type.Case.GENERIC_CASE)
                                        .build()
                        ).build();
                break;
            // An unmatched channel type only logs a warning and sets neither the generic type nor
            // the media subtype; the vendor set above is kept.
            default:
                LOGGER.warn("ChannelType is unknown: {}", interaction.getChannelType());
        }

        return builder.build();
    }
}
