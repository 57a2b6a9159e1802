/*
 * Turns a domain Interaction into InteractionEvent protobuf messages, with one public method per
 * event kind, such as created, offered, answered, queued, transferred, dispositioned or ended.
 * Each public method fills only the sub-message for its kind, mostly with a skill id read through
 * InteractionExtractor and an agent id from the caller. It sets that sub-message on a fresh
 * InteractionEvent builder and hands the builder to the private build. That method adds the
 * interaction id, campaign id, numeric channel and a Media message from buildMedia, then builds
 * the event. The only state kept between calls is the fixed vendor map.
 */
package com.syratec.agentconsole.event.factories.protobuf;

import com.syratec.agentconsole.event.InteractionExtractor;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.Vendor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.event.channel.Channel;
import com.syratec.event.interaction.InteractionEvent;
import com.syratec.event.interaction.Media;
import com.syratec.event.interaction.mediatype.Case;
import com.syratec.event.interaction.mediatype.Chat;
import com.syratec.event.interaction.mediatype.Email;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

public final class InteractionEventProtoFactory {
  /**
   * Maps each of the 14 domain vendors to the protobuf vendor of the same name. buildMedia falls
   * back to UNKNOWN_VENDOR for anything not listed, so a domain vendor needs an entry here to be
   * reported by name.
   */
  static final Map<Vendor, com.syratec.event.interaction.Vendor> VENDOR_MAPPINGS;

  static {
    // Filled once during class initialisation and then wrapped read-only, so the published map
    // never changes afterwards.
    final Map<Vendor, com.syratec.event.interaction.Vendor> mappings = new EnumMap<>(Vendor.class);
    mappings.put(Vendor.FIVE9, com.syratec.event.interaction.Vendor.FIVE9);
    mappings.put(Vendor.SALESFORCE, com.syratec.event.interaction.Vendor.SALESFORCE);
    mappings.put(Vendor.FACEBOOK, com.syratec.event.interaction.Vendor.FACEBOOK);
    mappings.put(Vendor.TWITTER, com.syratec.event.interaction.Vendor.TWITTER);
    mappings.put(Vendor.WHATSAPP, com.syratec.event.interaction.Vendor.WHATSAPP);
    mappings.put(Vendor.WECHAT, com.syratec.event.interaction.Vendor.WECHAT);
    mappings.put(Vendor.QQMOBILE, com.syratec.event.interaction.Vendor.QQMOBILE);
    mappings.put(Vendor.APPLE, com.syratec.event.interaction.Vendor.APPLE);
    mappings.put(Vendor.SKYPE, com.syratec.event.interaction.Vendor.SKYPE);
    mappings.put(Vendor.SNAPCHAT, com.syratec.event.interaction.Vendor.SNAPCHAT);
    mappings.put(Vendor.VIBER, com.syratec.event.interaction.Vendor.VIBER);
    mappings.put(Vendor.LINE, com.syratec.event.interaction.Vendor.LINE);
    mappings.put(Vendor.TELEGRAM, com.syratec.event.interaction.Vendor.TELEGRAM);
    mappings.put(Vendor.KAKAO, com.syratec.event.interaction.Vendor.KAKAO);

    VENDOR_MAPPINGS = Collections.unmodifiableMap(mappings);
  }

  private InteractionEventProtoFactory() {
  }

  /**
   * Completes an event whose kind-specific sub-message the caller has already set. It adds the
   * fields every kind shares and builds the result. The channel number comes from upper-casing the
   * media type and looking that name up in the Channel enum descriptor; for example, a media type
   * of "sms" is looked up as "SMS". A name with no match makes findValueByName return null, and
   * getNumber then throws.
   */
  private static InteractionEvent build(final Long tenantId,
                                        final Interaction interaction,
                                        final InteractionEvent.Builder interactionEvent) {
    final String interactionId = interaction.getId();
    final String mediaType = InteractionExtractor.getMediaType(interaction);
    final Long campaignId = InteractionExtractor.getCampaignId(tenantId, interaction);
    final Media media = buildMedia(interaction);

    return interactionEvent
        .setInteractionId(interactionId)
        .setCampaignId(campaignId)
        .setChannelValue(Channel.getDescriptor().findValueByName(mediaType.toUpperCase()).getNumber())
        .setMedia(media)
        .build();
  }

  /**
   * Fills the Created sub-message with subject, addresses and customer details. Each of these is
   * optional and is set only when non-null, because protobuf setters reject null. The author is
   * fetched once and reused for contact id, name and email.
   */
  public static InteractionEvent buildCreated(final Long tenantId, final Interaction interaction) {
    final Author author = InteractionExtractor.getAuthor(tenantId, interaction);
    // Each text value passes through Utilities.stripToNull, and whatever comes back null is
    // skipped by the Optional guards below.
    final String subject = Utilities.stripToNull(InteractionExtractor.getInteractionSubject(interaction));
    final String toAddress = Utilities.stripToNull(InteractionExtractor.getInteractionToAddress(interaction));
    final String fromAddress = Utilities.stripToNull(InteractionExtractor.getInteractionFromAddress(interaction));
    final Long contactId = InteractionExtractor.getContactId(author);
    final String customerName = Utilities.stripToNull(InteractionExtractor.getCustomerName(author));
    final String customerEmail = Utilities.stripToNull(InteractionExtractor.getCustomerEmail(author));

    final InteractionEvent.Created.Builder createdBuilder = InteractionEvent.Created.newBuilder();

    Optional.ofNullable(subject).ifPresent(createdBuilder::setSubject);
    Optional.ofNullable(toAddress).ifPresent(createdBuilder::setTo);
    Optional.ofNullable(fromAddress).ifPresent(createdBuilder::setFrom);
    Optional.ofNullable(contactId).ifPresent(createdBuilder::setContactId);
    Optional.ofNullable(customerName).ifPresent(createdBuilder::setCustomerName);
    Optional.ofNullable(customerEmail).ifPresent(createdBuilder::setCustomerEmail);

    // setCreated is given the builder itself, which protobuf builds on set, so no explicit build()
    // is needed.
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setCreated(createdBuilder);

    return build(tenantId, interaction, builder);
  }

  /**
   * acdMode picks the mode: true gives ACD and false gives CHERRY_PICK. It is unboxed, as are
   * skillId and agentId when passed to the numeric setters, so none of them may be null.
   */
  public static InteractionEvent buildAssignedToAgent(final Long tenantId,
                                                      final Interaction interaction,
                                                      final Long agentId,
                                                      final Boolean acdMode) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.AssignedToAgent.Builder assignedToAgent = InteractionEvent.AssignedToAgent.newBuilder()
        .setMode(acdMode ? InteractionEvent.AcdMode.ACD : InteractionEvent.AcdMode.CHERRY_PICK)
        .setSkillId(skillId)
        .setAgentId(agentId);

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setAssignedToAgent(assignedToAgent.build());

    return build(tenantId, interaction, builder);
  }

  /**
   * Records the first response with both the interaction's skill, looked up from the interaction,
   * and the responding agent.
   */
  public static InteractionEvent buildFirstResponse(final Long tenantId,
                                                    final Interaction interaction,
                                                    final Long agentId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setFirstResponse(InteractionEvent.FirstResponse
            .newBuilder()
            .setSkillId(skillId)
            .setAgentId(agentId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * Unlike buildFirstResponse, this carries only the agent id and does no skill lookup.
   */
  public static InteractionEvent buildFirstAgentResponse(final Long tenantId,
                                                         final Interaction interaction,
                                                         final Long agentId) {
    final InteractionEvent.Builder builder = InteractionEvent.newBuilder()
        .setFirstAgentResponse(InteractionEvent.FirstAgentResponse.newBuilder()
            .setAgentId(agentId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * skillId is read from the interaction while transferToSkillId comes from the caller, so the
   * event carries both the current skill and the target skill together with the transferring
   * agent.
   */
  public static InteractionEvent buildTransferredToSkill(final Long tenantId,
                                                         final Interaction interaction,
                                                         final Long agentId,
                                                         final Long transferToSkillId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setTransferredToSkill(InteractionEvent.TransferredToSkill
            .newBuilder()
            .setSkillId(skillId)
            .setAgentId(agentId)
            .setTransferToSkillId(transferToSkillId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  public static InteractionEvent buildOffered(final Long tenantId,
                                              final Interaction interaction,
                                              final Long agentId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);

    final InteractionEvent.Offered.Builder offeredBuilder = InteractionEvent.Offered.newBuilder()
        .setSkillId(skillId)
        .setAgentId(agentId);
    // The extractor returns the offer interval as an Optional, and the interval is set only when
    // present; otherwise the field stays unset.
    InteractionExtractor.getOfferInterval(tenantId, interaction)
        .ifPresent(offeredBuilder::setOfferInterval);

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setOffered(offeredBuilder.build());

    return build(tenantId, interaction, builder);
  }

  public static InteractionEvent buildAnswered(final Long tenantId,
                                               final Interaction interaction,
                                               final Long agentId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setAnswered(InteractionEvent.Answered
            .newBuilder()
            .setSkillId(skillId)
            .setAgentId(agentId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * Same shape as buildAnswered: skill from the interaction and agent from the caller, both
   * required.
   */
  public static InteractionEvent buildRejected(final Long tenantId, final Interaction interaction, final Long agentId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setRejected(InteractionEvent.Rejected
            .newBuilder()
            .setSkillId(skillId)
            .setAgentId(agentId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * Unlike most builders here, the skill id comes from the caller rather than from
   * InteractionExtractor.
   */
  public static InteractionEvent buildEnterQueue(final Long tenantId, final Interaction interaction, final Long skillId) {
    // The relevancy double becomes the priority through a cast to long, which drops the fraction
    // toward zero: 2.9 gives 2 and -1.5 gives -1.
    final double relevancy = interaction.getRelevancy();
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setEnterQueue(InteractionEvent.EnterQueue
            .newBuilder()
            .setSkillId(skillId)
            .setPriority((long) relevancy)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * Exit-queue events carry only the interaction's skill, with no agent.
   */
  public static InteractionEvent buildExitQueue(final Long tenantId, final Interaction interaction) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setExitQueue(InteractionEvent.ExitQueue
            .newBuilder()
            .setSkillId(skillId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * Like buildExitQueue, an abandoned event carries only the interaction's skill.
   */
  public static InteractionEvent buildAbandoned(final Long tenantId, final Interaction interaction) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setAbandoned(InteractionEvent.Abandoned
            .newBuilder()
            .setSkillId(skillId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * Here the TransferredToAgent message is built before it is set, which yields the same event as
   * passing its builder.
   */
  public static InteractionEvent buildTransferredToAgent(final Long tenantId,
                                                         final Interaction interaction,
                                                         final Long agentId,
                                                         final Long transferToAgentId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.TransferredToAgent transferredToAgent = InteractionEvent.TransferredToAgent
        .newBuilder()
        .setAgentId(agentId)
        .setSkillId(skillId)
        .setTransferToAgentId(transferToAgentId)
        .build();

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setTransferredToAgent(transferredToAgent);

    return build(tenantId, interaction, builder);
  }

  /**
   * agentId is optional here: when it is null the Dispositioned message goes out without an agent
   * id. dispositionId and skillId are always set, so they must not be null.
   */
  public static InteractionEvent buildDispositioned(final Long tenantId,
                                                    final Interaction interaction,
                                                    final Long agentId,
                                                    final Long dispositionId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);
    final InteractionEvent.Builder builder = InteractionEvent.newBuilder();
    final InteractionEvent.Dispositioned.Builder dispositionedBuilder = InteractionEvent.Dispositioned
        .newBuilder()
        .setDispositionId(dispositionId)
        .setSkillId(skillId);

    if (agentId != null) {
      dispositionedBuilder.setAgentId(agentId);
    }

    builder.setDispositioned(dispositionedBuilder.build());

    return build(tenantId, interaction, builder);
  }

  /**
   * Same shape as buildDispositioned but for an open disposition set; agentId is again set only
   * when non-null.
   */
  public static InteractionEvent buildOpenDispositionSet(final Long tenantId,
                                                         final Interaction interaction,
                                                         final Long agentId,
                                                         final Long dispositionId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);

    final InteractionEvent.Builder builder = InteractionEvent.newBuilder();
    final InteractionEvent.OpenDispositionSet.Builder dispoBuilder = InteractionEvent.OpenDispositionSet
        .newBuilder()
        .setDispositionId(dispositionId)
        .setSkillId(skillId);

    if (agentId != null) {
      dispoBuilder.setAgentId(agentId);
    }

    builder.setOpenDispositionSet(dispoBuilder.build());

    return build(tenantId, interaction, builder);
  }

  /**
   * Both agentId and skillId are required, because the Ended message sets them unconditionally.
   */
  public static InteractionEvent buildEnded(final Long tenantId, final Interaction interaction, final Long agentId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setEnded(InteractionEvent.Ended
            .newBuilder()
            .setAgentId(agentId)
            .setSkillId(skillId)
            .build());

    return build(tenantId, interaction, builder);
  }

  /**
   * interval is unboxed into the requeue interval field, so a null Integer cannot be passed. No
   * skill or agent is recorded.
   */
  public static InteractionEvent buildStartedRequeueTimer(final Long tenantId,
                                                          final Interaction interaction,
                                                          final Integer interval) {

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setStartedRequeueTimer(InteractionEvent.StartedRequeueTimer
            .newBuilder()
            .setRequeueInterval(interval)
            .build());

    return build(tenantId, interaction, builder);
  }

  /**
   * StoppedRequeueTimer has no fields; setting an empty instance is what marks the event as a
   * stopped requeue timer.
   */
  public static InteractionEvent buildStoppedRequeueTimer(final Long tenantId, final Interaction interaction) {

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setStoppedRequeueTimer(InteractionEvent.StoppedRequeueTimer
            .newBuilder()
            .build());

    return build(tenantId, interaction, builder);
  }

  /**
   * Draft events carry only the agent id. The CreatedEmailDraft builder is handed over unbuilt,
   * and protobuf builds it on set.
   */
  public static InteractionEvent buildCreatedEmailDraft(final Long tenantId,
                                                        final Interaction interaction,
                                                        final Long agentId) {
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setCreatedEmailDraft(InteractionEvent.CreatedEmailDraft
            .newBuilder()
            .setAgentId(agentId));

    return build(tenantId, interaction, builder);
  }

  /**
   * Mirrors buildCreatedEmailDraft for a deleted draft.
   */
  public static InteractionEvent buildDeletedEmailDraft(final Long tenantId,
                                                        final Interaction interaction,
                                                        final Long agentId) {
    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setDeletedEmailDraft(InteractionEvent.DeletedEmailDraft
            .newBuilder()
            .setAgentId(agentId));

    return build(tenantId, interaction, builder);
  }

  /**
   * Sets both the sending agent and the interaction's skill.
   */
  public static InteractionEvent buildEmailSent(final Long tenantId, final Interaction interaction, final Long agentId) {
    final Long skillId = InteractionExtractor.getSkillId(tenantId, interaction);

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setEmailSent(InteractionEvent.EmailSent
            .newBuilder()
            .setAgentId(agentId)
            .setSkillId(skillId)
            .build()
        );

    return build(tenantId, interaction, builder);
  }

  /**
   * Carries only the contact fields that buildCreated also fills, each set only when non-null, so
   * a contact change is published without subject or addresses.
   */
  public static InteractionEvent buildContactUpdated(final Long tenantId, final Interaction interaction) {
    final Author author = InteractionExtractor.getAuthor(tenantId, interaction);
    final Long contactId = InteractionExtractor.getContactId(author);
    final String customerName = Utilities.stripToNull(InteractionExtractor.getCustomerName(author));
    final String customerEmail = Utilities.stripToNull(InteractionExtractor.getCustomerEmail(author));

    final InteractionEvent.ContactUpdated.Builder contactUpdatedBuilder = InteractionEvent.ContactUpdated.newBuilder();

    Optional.ofNullable(contactId).ifPresent(contactUpdatedBuilder::setContactId);
    Optional.ofNullable(customerName).ifPresent(contactUpdatedBuilder::setCustomerName);
    Optional.ofNullable(customerEmail).ifPresent(contactUpdatedBuilder::setCustomerEmail);

    final InteractionEvent.Builder builder = InteractionEvent
        .newBuilder()
        .setContactUpdated(contactUpdatedBuilder);

    return build(tenantId, interaction, builder);
  }

  /**
   * Builds the Media part from the interaction's vendor and channel type. The vendor always gets a
   * value, UNKNOWN_VENDOR when the map has none. Each listed channel type then sets exactly one of
   * chat, email or case: most map to a Chat value, EMAIL maps to INBOUND_EMAIL and CASE to
   * GENERIC_CASE.
   */
  private static Media buildMedia(final Interaction interaction) {
    final Media.Builder builder = Media.newBuilder();
    builder.setVendor(VENDOR_MAPPINGS.getOrDefault(interaction.getVendor(), com.syratec.event.interaction.Vendor.UNKNOWN_VENDOR));

    switch (interaction.getChannelType()) {
      case PREVIEW_CHAT:
        builder.setChat(Chat.PREVIEW_CHAT);
        break;
      case PROACTIVE_CHAT:
        builder.setChat(Chat.PROACTIVE_CHAT);
        break;
      case CHAT:
        builder.setChat(Chat.GENERIC_CHAT);
        break;
      // VIDEO is reported as a kind of chat, not as a separate media field.
      case VIDEO:
        builder.setChat(Chat.VIDEO_CHAT);
        break;
      case SMS:
        builder.setChat(Chat.SMS_CHAT);
        break;
      case EMAIL:
        builder.setEmail(Email.INBOUND_EMAIL);
        break;
      case SOCIAL_CHAT:
        builder.setChat(Chat.SOCIAL_CHAT);
        break;
      case CASE:
        builder.setCase(Case.GENERIC_CASE);
        break;
      case CRM_CHAT:
        builder.setChat(Chat.CRM_CHAT);
        break;
      // Any other channel type leaves chat, email and case all unset, so the Media carries only
      // the vendor.
      default:
        break;
    }

    return builder.build();
  }
}
