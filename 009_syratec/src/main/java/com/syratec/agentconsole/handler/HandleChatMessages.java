/*
 * Handles the life of a chat interaction from the first request to the end of the session.
 * handleNewChatRequest either fills in and saves a new chat or takes back one returned from the
 * interaction service. It then resolves the chat's contact through initializeAuthor and sends the
 * chat on: to the interaction service over HTTP, to a bot session, to a named agent, or to
 * sendInteractionToAcd, which applies the business-hours and logged-in-agent rules first. The
 * client message, received, typing and terminate handlers pass each parsed ChatMessage to the main
 * agent, the conference agents and the supervisors, store it in the transcript and rearm the
 * auto-close timer. The terminate and auto-close paths set dispositions, emit events, request
 * transcripts and cancel timers, while the helpers at the end run SQL against socialitems,
 * socialitemsdata and chatitems.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.db.model.ItemTerminated;
import com.syratec.agentconsole.email.EmailInfo;
import com.syratec.agentconsole.email.EmailSender;
import com.syratec.agentconsole.email.MailAccountSendData;
import com.syratec.agentconsole.event.AgentsAssignmentCountChangeEvent;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.event.InteractionDispositionedEvent;
import com.syratec.agentconsole.event.InteractionTransferredToSkillEvent;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.model.ACDItem;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.AuthorAccount;
import com.syratec.agentconsole.model.AuthorContact;
import com.syratec.agentconsole.model.ChannelType;
import com.syratec.agentconsole.model.ChatAuthorContact;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.ChatProfileUtil;
import com.syratec.agentconsole.model.ChatSessionsManager;
import com.syratec.agentconsole.model.ConferenceParticipant;
import com.syratec.agentconsole.model.ConversationType;
import com.syratec.agentconsole.model.CustomField;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.IvrProfileManager;
import com.syratec.agentconsole.model.PreviewOfferStates;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Profiles;
import com.syratec.agentconsole.model.SOLRAuthorAccount;
import com.syratec.agentconsole.model.SOLRAuthorRequests;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.model.TranscriptFulldata;
import com.syratec.agentconsole.model.TranscriptProfileInfo;
import com.syratec.agentconsole.model.VCCStatus;
import com.syratec.agentconsole.model.task.Five9ChatAutoCloseTask;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.ACServiceHelper;
import com.syratec.agentconsole.service.AuthorManagerService;
import com.syratec.agentconsole.service.ContactService;
import com.syratec.agentconsole.service.InteractionDataCacheService;
import com.syratec.agentconsole.service.MessageServiceHelper;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.transcript.model.ChatTranscriptEmailData;
import com.syratec.agentconsole.transcript.model.ChatTranscriptInfo;
import com.syratec.agentconsole.transcript.model.CustomerChatTranscriptInfo;
import com.syratec.agentconsole.transcript.service.ChatTranscriptService;
import com.syratec.agentconsole.transcript.service.TranscriptUtil;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.agentconsole.util.AuthorVariablesHandler;
import com.syratec.agentconsole.util.BusinessHoursInfo;
import com.syratec.agentconsole.util.BusinessHoursUtil;
import com.syratec.agentconsole.util.ChatbotUtils;
import com.syratec.agentconsole.util.CustomVariable;
import com.syratec.agentconsole.util.GroupData;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.TextUtil;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.converters.TerminatedByType;
import com.syratec.agentconsole.webhook.service.WebhookInvoker;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.httpclient.HttpConfig;
import com.syratec.foundation.httpclient.HttpService;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DirectionType;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import com.syratec.text.common.SubMediaType;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * Every member is static and every field is a static final constant, so the class holds no mutable
 * state of its own. Shared state is read from and written to the database, the session and agent
 * registries, the interaction data cache and the timer helpers it calls.
 */
public class HandleChatMessages {

  /**
   * Placeholder written into the first name, last name, name and email of a chat author when the
   * request body has no author that can be parsed.
   */
  private static final String UNKNOWN = "Unknown";

  private static final Logger LOGGER = LoggerFactory.getLogger(HandleChatMessages.class);
  /**
   * Body key whose value, compared case-insensitively with "IntrxSvc", marks a new-chat request as
   * coming back from the interaction service. dispatchNewChat2IntrxSvc writes "AC" under the same
   * key on the requests it sends.
   */
  private static final String MSG_SOURCE = "msgSource";
  /**
   * Body key holding an optional webhook callback URL. It is stored for conversation-type chats
   * only, and only when it is not blank.
   */
  public static final String CALLBACK_URL = "callbackUrl";

  /**
   * Keys read from the ivrState object whenever an IVR transfer event is emitted. The script id
   * goes through Long.parseLong, so a non-numeric value throws NumberFormatException at that
   * point.
   */
  private static final String IVR_SCRIPT_ID = "scriptId";
  private static final String IVR_MODULE_ID = "moduleId";
  private static final String IVR_MODULE_NAME = "moduleName";

  /**
   * Upper limit on an author email saved as a new SCC contact in initializeAuthor. A longer
   * address is replaced by an empty string, not cut short; for example, a 130-character address is
   * stored as "".
   */
  private static final int MAX_EMAIL_LENGTH = 128;

  /**
   * The private constructor stops instances from being made; callers use the static methods only.
   */
  private HandleChatMessages() {
  }

  /**
   * Entry point for a new chat. It ends in one of these: the chat is queued, assigned to an agent,
   * handed to a bot session, sent to the interaction service, or rejected through sendChatError.
   * Any RuntimeException that leaves the body also ends in sendChatError with the client-request
   * message id.
   */
  public static void handleNewChatRequest(
      Long tenantId,
      String fromEmail,
      String interactionId,
      JSONObject header,
      JSONObject body) {

    // groupId starts at zero so the first-contact branch can tell a missing body value from a real
    // one and fall back to the profile's group.
    Long groupId = 0L;
    try {

      // A true result selects the branch for chats coming back from the interaction service. A
      // false result selects the first-contact branch, in which this method fills in, saves,
      // announces and routes the interaction row itself.
      boolean fromIS = "IntrxSvc".equalsIgnoreCase(JSONUtil.getString(body, MSG_SOURCE));
      LOGGER.debug("interactionId[{}] - From Interaction Service[{}]", interactionId, fromIS);

      Interaction interaction = null;
      ProfileOptions profileOptions = null;

      if (!fromIS) {
        // BEFORE Interaction Services
        /*
         * resolve the chat profile
         */
        String lvProfileName = body.getString("profileName");
        // The name comes from body.getString, which throws an unchecked JSONException when
        // profileName is missing; the outer catch then replies with sendChatError. For an unknown
        // name the id lookup gives null or a negative value.
        Long profileId = Profiles.getProfileId(tenantId, lvProfileName);
        // No valid profile means nothing has been written yet, so the client only gets an error
        // and the method stops.
        if (profileId == null || profileId < 0) {
          LOGGER.error("Unknown profile [{}]", lvProfileName);
          sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId());
          return;
        }

        // A positive groupId in the body overrides the profile's group, and vccGropId then stays
        // at -1. Zero, a negative value or a missing key makes the code use
        // Profiles.getGroupIdAndVccId, which supplies both the SCC group id and the VCC group id.
        groupId = JSONUtil.getLong(body, "groupId", 0L);
        // The fixed priority 50 is used in three places: the email_priority omni variable, the
        // relevancy stored by initializeInteraction, and the priority of the ACD item built by
        // sendInteractionToAcd.
        int lvPriority = 50;
        Long vccGropId = -1L;
        if (groupId <= 0) {
          GroupData data = Profiles.getGroupIdAndVccId(tenantId, profileId);
          groupId = data.getId();
          vccGropId = data.getVccId();
        }

        // Only the profile fallback can leave groupId null. In that case the chat is rejected
        // before the interaction row is loaded.
        if (groupId == null) {
          LOGGER.error("GroupId not defined for profile [{}]", profileId);
          sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId());
          return;
        }

        /*
         * add custom fields to interaction
         */

        JSONArray lvCustomeFieldsJSON = JSONUtil.getJSONArrayFromString(body, "customFields");
        // customFields arrives as a JSON string. When it is missing or cannot be parsed the array
        // is null, and no custom fields, title, question or omni variables are set from it.
        List<CustomField> lvListOfCustomField = null;
        if (lvCustomeFieldsJSON != null) {
          lvListOfCustomField = CustomField.parseFields(lvCustomeFieldsJSON);
        }

        /*
         * add author to interaction
         */
        AuthorContact lvChatAuthor = AuthorContact.parseAuthor(body.optJSONObject("author"));
        // The author is null when the body has no "author" object or parseAuthor rejects it. A
        // placeholder author with Unknown names and empty location fields is then used, so
        // initializeAuthor always has an object to work with.
        if (lvChatAuthor == null) {
          LOGGER.debug("ChatAuthor NULL");
          lvChatAuthor = new AuthorContact()
              .setFirstname(UNKNOWN)
              .setLastname(UNKNOWN)
              .setName(UNKNOWN)
              .setEmail(UNKNOWN)
              .setTimezone("")
              .setLocation("")
              .setAccountNumber("");
        }

        profileOptions = new ProfileOptions(tenantId, profileId);

        // When IVR is enabled for chat on this profile, the worker id starts at -3000 instead of
        // 0. The chat is then offered to the interaction service before any local routing.
        boolean ivrEnabled =
            IvrProfileManager.getInstance().isIvrProfileEnabled4Chat(tenantId, profileId);
        long workedById = ivrEnabled ? -3000L : 0L;
        Integer subMediaType =
            JSONUtil.getInteger(body, "subMediaType");
        // A non-null conversation type means the chat and submedia pair is a conversation channel,
        // such as the SMS channel checked below. Such chats always get a ChatAuthorContact, so the
        // contact lookups can use phone numbers and social handles.
        ConversationType conversationType =
            ConversationType.getConversationType(MediaType.CHAT.getId(), subMediaType);
        if (conversationType != null && lvChatAuthor.getContact() == null) {
          lvChatAuthor.setContact(new ChatAuthorContact());
        }

        SCCDataService sccDataService =
            SccAppContextUtil.getService(SCCDataService.class);
        // The interaction row must already exist as a social item; only that row is loaded here. A
        // missing row ends the request with an error and changes nothing.
        interaction = sccDataService.loadSocialItemOnly(tenantId, interactionId);

        if (interaction == null) {
          LOGGER.warn("InteractionId[{}] not found", interactionId);
          sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId());
          return;
        }

        // Errors while adding omni variables, initializing the interaction or resolving the author
        // are logged and swallowed. The request continues with whatever fields were set before the
        // failure.
        try {
          // The start time is in epoch seconds. initializeInteraction copies it into
          // datePublished, so it has to be set before that call.
          interaction.setStartTime((System.currentTimeMillis() / 1000));

          // The omni variables are added to the JSON array before initializeInteraction stores
          // that array as chat custom fields and reply data, so the stored copies include them.
          // The subject is the value of the "question" field, or "" when there is none.
          if (lvCustomeFieldsJSON != null) {
            CustomField.addOmniVariable(
                lvCustomeFieldsJSON, "contact_id", lvChatAuthor.getId());
            CustomField.addOmniVariable(
                lvCustomeFieldsJSON,
                "interaction_id",
                interaction.getId());
            CustomField.addOmniVariable(
                lvCustomeFieldsJSON,
                "start_time",
                interaction.getStartTime());
            CustomField.addOmniVariable(
                lvCustomeFieldsJSON, "email_priority", lvPriority);
            CustomField.addOmniVariable(
                lvCustomeFieldsJSON, "source", "Chat");
            CustomField.addOmniVariable(
                lvCustomeFieldsJSON,
                "subject",
                getQuestionFromCustomFields(lvListOfCustomField));
          }
          // This overload also stores the VCC group id. That id stays -1 when the body supplied
          // its own groupId.
          initializeInteraction(
              interaction,
              profileId,
              groupId,
              vccGropId,
              getTitleFromCustomFields(lvListOfCustomField),
              lvChatAuthor.getName(),
              lvCustomeFieldsJSON,
              "Chat",
              MediaType.CHAT.getId(),
              workedById,
              0,
              lvPriority,
              null,
              null);

          // The author is resolved here unless the profile has IVR enabled and the chat is a
          // conversation type. In that case it is resolved later, either in
          // initializeAndSaveAuthor when dispatch fails or from the contactData of the returning
          // IntrxSvc request.
          if (!ivrEnabled || conversationType == null) {
            initializeAuthor(interaction, lvChatAuthor);
          }

        } catch (Exception e) {
          LOGGER.error("Unexpected error", e);
        }

        LOGGER.debug("Interaction initialized");
        /*
         * check for preview chat, proactive chat, analytics provider or video chat
         */
        int previewChat = JSONUtil.getInt(body, "previewChat", 0);
        // previewChat and proactiveChat default to 0 (off) when absent, analyticsProvider defaults
        // to 1, and initialVideo defaults to 0.
        int proactiveChat = JSONUtil.getInt(body, "proactiveChat", 0);

        int analyticsProvider = JSONUtil.getInt(body, "analyticsProvider", 1);

        int initialVideo = JSONUtil.getInt(body, "initialVideo", 0);

        // Conversation chats keep the submedia type they arrived with. Their callback URL is
        // stored for webhook use, and SMS channels also store the campaign SMS number read from
        // the interaction's custom variables.
        if (conversationType != null) {
          interaction.setSubmediaType(subMediaType);
          String callbackURL = JSONUtil.getString(body, CALLBACK_URL);
          if (org.apache.commons.lang3.StringUtils.isNotBlank(callbackURL)) {
            sccDataService.insertConversationWebhookURL(
                tenantId, interactionId, JSONUtil.getString(body, CALLBACK_URL));
          }

          if (conversationType.getChannelType() == ChannelType.SMS) {
            String campaignSMSNumber = CustomVariable.CAMPAIGN_SMS_NUMBER.get(interaction);
            sccDataService.setInteractionFieldValue(
                tenantId, interaction.getId(), "campaignSMSNumber", campaignSMSNumber);
          }

        } else {
          // Other chats get their submedia type from the flags, and previewChat takes precedence.
          // For example, previewChat=1 with proactiveChat=1 gives PREVIEW_CHAT, proactiveChat=1
          // alone gives PROACTIVE_CHAT, and neither gives INTERNAL_CHAT.
          interaction.setSubmediaType(
              previewChat == 1
                  ? SubMediaType.PREVIEW_CHAT.getId()
                  : ((proactiveChat == 1)
                  ? SubMediaType.PROACTIVE_CHAT.getId()
                  : SubMediaType.INTERNAL_CHAT.getId()));
        }

        interaction.setPreviewChat(previewChat);
        interaction.setAnalyticsProvider(analyticsProvider);
        interaction.setInitialVideo(initialVideo);

        // Only chat media gets a direction. Any positive previewChat makes the chat outbound, and
        // every other chat is inbound.
        if (MediaType.CHAT.getId() == interaction.getMediatype()) {
          if (previewChat > 0) {
            interaction.setDirectionType(DirectionType.OUTBOUND);
          } else {
            interaction.setDirectionType(DirectionType.INBOUND);
          }
        }

        // The invoker is built from the interaction now, but its create callback runs only after
        // the item has been saved successfully.
        WebhookInvoker webhookInvoker = WebhookInvokerFactory.create(interaction);
        /*
         * check for system messages that need to be removed
         */
        if (interaction.getItemContentData() != null) {
          TextUtil txtUtil = new TextUtil();
          try {
            interaction.setItemContentData(
                txtUtil.filterOutSightcallMessages(interaction.getItemContentData()));
          } catch (Exception e) {
            LOGGER.error("Error while filtering out Sightcall's system messages", e);
          }
        }

        // Agent stickiness needs two things: it must be enabled on the profile, and the contact
        // must be known. The worker returned for this contact inside the history window becomes
        // lastAgentId, which sendInteractionToAcd copies onto the ACD item.
        if (profileOptions.getASenable() == 1) {
          if (interaction.getPersonId() != null) {

            // The window start is in epoch seconds: startTime minus days × 86,400. For example,
            // startTime 10,000,000 with 7 days gives 10,000,000 − 604,800 = 9,395,200.
            Long stickinessMaxAge =
                interaction.getStartTime()
                    - (profileOptions.getAShistoricalAgeForAgentMatchInDays() * 24L * 3600L);
            Long agentId =
                SccAppContextUtil.getService(SCCDataService.class)
                    .getWorkedByIdForContact(
                        tenantId, stickinessMaxAge, profileId, interaction.getPersonId());
            if (agentId != null) {
              LOGGER.debug("AgentId to be used for stickiness is[{}]", agentId);
              interaction.setLastAgentId(agentId);
            }
          }
        }

        // Saving the item decides whether anything else happens. If the update fails, the client
        // gets an error and no events, webhooks, chatitems row or routing follow.
        boolean updated = Interaction.updateItem(interaction);
        if (!updated) {
          sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId());
          return;
        }

        // After a successful save these run in order, before any routing: the created event, the
        // chatitems row (wasTerminated 0, usernames "[]"), the webhook create callback, analytics,
        // and the search event.
        KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId, interaction);

        insertChatSpecificData(tenantId, interactionId, 0, new JSONArray());

        webhookInvoker.invokeCreate(interactionId);
        VCCAnalyticsEventGenerator.getInstance().submitCreated(tenantId, interaction);

        SearchKafkaProducer.getInstance().sendInteractionNewEvent(tenantId, interaction);

        // On an IVR-enabled profile the chat goes to the interaction service first. If dispatch
        // succeeds the method returns at once, so neither ACD routing nor the final assigned-agent
        // push runs.
        if (ivrEnabled) {

          boolean dispatchSuccess =
              dispatchNewChat2IntrxSvc(
                  interaction, lvProfileName, lvChatAuthor, lvListOfCustomField, profileOptions);

          if (dispatchSuccess) {
            LOGGER.debug("Interaction dispatched successfully");
            return;
          } else {
            // If dispatch fails, the chat falls back to local routing. The author is resolved and
            // saved, workedById is reset to 0 in the database only (the in-memory interaction
            // keeps -3000), and the chat is queued like a non-IVR chat.
            initializeAndSaveAuthor(tenantId, interaction, lvChatAuthor);
            setDefaultWorkedById(tenantId, interactionId);
          }
        }

        // With fromIS false, no IVR events are emitted, and convertToVCC runs on the interaction
        // when the group's user list is not null.
        sendInteractionToAcd(interaction, profileOptions.getProfileId(), lvPriority, false, null,
            false);

      } else {

        // AFTER Interaction Services
        LOGGER.debug("AFTER EW - Interaction retrieval for interactionId: {}", interactionId);

        // A chat whose chatitems row is marked terminated, or whose preview was cancelled, is
        // ignored. This way a late return from the interaction service cannot queue a chat that
        // has already ended.
        if (isChatAlreadyTerminated(tenantId, interactionId)) {
          LOGGER.info(
              "Chat already terminated: tenantId[{}], interactionId[{}]", tenantId,
              interactionId);
          return;
        }

        interaction = InteractionSearch.getItem(tenantId, interactionId, false);

        // Contact details carried in the body's contactData replace the author, but only for
        // conversation-type chats.
        initializeAndSaveAuthorFromIvr(tenantId, interaction, body);

        // The profile options are reloaded from the stored SCC profile id, because this branch
        // reads no profile name from the body.
        profileOptions = new ProfileOptions(tenantId, Long.valueOf(interaction.getSCCProfileId()));

        // The body's groupId is an SCC group id. It is stored as sccGroupId and converted to the
        // VCC skill id for groupId; a missing key gives 0.
        groupId = JSONUtil.getLong(body, "groupId", 0L);

        interaction.setGroupId(IDConvertor.getInstance().getVCCSkillId(tenantId, groupId));

        interaction.setSccGroupId(groupId);
        // The priority is the relevancy stored when the chat was created, cast to int. Chats
        // created in the first branch store 50.
        int lvPriority = (int) interaction.getRelevancy();

        JSONObject ivrState = null;
        // ivrState is optional. When it is absent, the IVR transfer events are skipped, and
        // sendInteractionToAcd logs a warning each time it would have used it.
        if (!body.isNull("ivrState")) {
          ivrState = body.getJSONObject("ivrState");
        }

        // A worker id of -8000 together with ivaData hands the chat to a bot session and no agent
        // is involved. The latest user message is taken from the transcript, an IVR transfer event
        // is emitted when ivrState exists, and the profile's wait message goes with the
        // new-session request.
        if (interaction.getWorkedById() == -8000L
            && !body.isNull("ivaData")) {

          TranscriptFulldata fullData =
              ChatProfileUtil.getChatTranscriptData(interactionId, tenantId);
          Optional<JSONObject> userMessageOpt =
              TranscriptUtil.getLatestUserMessageFromFullData(fullData.getFullData());

          if (ivrState != null) {
            KafkaEventGenerator.getInstance()
                .sendTransferInitiatedByIVREvent(
                    tenantId,
                    interaction,
                    Long.parseLong(ivrState.getString(IVR_SCRIPT_ID)),
                    ivrState.getString(IVR_MODULE_ID),
                    ivrState.getString(IVR_MODULE_NAME),
                    -8000L,
                    null);
          }

          ChatMessage waitBotMessage =
              new ChatMessage(
                  interactionId,
                  java.util.UUID.randomUUID().toString(),
                  "System Message",
                  ChatMessage.TYPE_TEXT,
                  profileOptions.getWaitMessage(),
                  ChatMessage.FROM_SERVER,
                  tenantId,
                  0L,
                  null,
                  null,
                  null);

          HandleChatBotMessages.getInstance()
              .sendChatBotNewSessionRequest(
                  tenantId,
                  interactionId,
                  waitBotMessage,
                  MessageType.MSG_CHAT_BOT_NEW_SESSION.getMsgId(),
                  JSONUtil.getJSONObject(body, "ivaData"),
                  JSONUtil.getJSONObject(body, "ivrState"),
                  userMessageOpt);

          // Analytics records an assignment to the -8000 worker at the current time in
          // milliseconds. The method then returns without ACD routing or the assigned-agent push.
          VCCAnalyticsEventGenerator.getInstance().submitAssignedToAgent(
              tenantId, interactionId, interaction.getWorkedById(), System.currentTimeMillis());
          return;
        }

        ChatbotUtils.setChatbotTransferInfo(tenantId, interaction);

        // getBoolean throws an unchecked JSONException when botAction is missing, and the outer
        // catch turns that into sendChatError. A true value makes sendInteractionToAcd emit the
        // bot transfer-to-skill events.
        final boolean isEscalationFromChatBot = body.getBoolean("botAction");
        // Without ivrAgentTransfer in the header, the chat is queued by skill. With it,
        // findAvailableAgent looks for that agent, and the chat falls back to the skill queue only
        // when no agent is returned.
        if (header.isNull("ivrAgentTransfer")) {
          // no specific agent requested, use default routing
          sendInteractionToAcd(
              interaction, profileOptions.getProfileId(), lvPriority, true, ivrState,
              isEscalationFromChatBot);
        } else {
          // find proper agent
          Agent agentToTransfer = AgentEventsHandler.findAvailableAgent(header, tenantId,
              interaction);
          if (agentToTransfer == null) {
            // use default routing
            LOGGER.debug("Requested agent is not avaliable. Transfering on default campaign's "
                + "skill");
            sendInteractionToAcd(interaction, profileOptions.getProfileId(), lvPriority, true,
                ivrState, isEscalationFromChatBot);
          } else {
            // route transfer message to chat requesting agent
            String chatBotName = interaction.getChatbotName();
            // When the interaction has a chatbot name, the client first gets a transfer notice
            // naming the bot and the target agent, and only then is the chat assigned.
            if (chatBotName != null) {
              sendChatbotTransferMessage(tenantId, interaction, chatBotName, agentToTransfer);
            }
            AgentEventsHandler
                .assignInteractionToAgent(interaction, tenantId, agentToTransfer, header, ivrState,
                    isEscalationFromChatBot);
          }
        }
      }
      // interaction already assigned to an agent
      if (interaction.getWorkedById() > 1) {
        // Shared tail of both branches. A worker id above 1 makes the interaction be pushed to
        // that worker, while 0, 1 and negative ids such as -3000 or -8000 are skipped.
        AgentEventsHandler.sendAssignedInteractionToAgent(
            tenantId, interaction, interaction.getWorkedById(), "");
      }
    } catch (RuntimeException e) {
      // Only unchecked exceptions are caught here; failures inside the inner try block have
      // already been logged there and do not reach this point.
      LOGGER.error("Error while handling new chat for interactionId[{}]", interactionId, e);
      sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId());
    }
  }

  /**
   * Handles a chat that arrives while the profile is closed. It returns true when after-hours
   * routing is allowed: the no-service text is delivered and stored, the after-hours flag is set,
   * and the caller still queues the chat. It returns false after terminating the chat.
   */
  private static boolean routeAfterbusinessHoursChat(Long tenantId, Interaction interaction,
      ProfileOptions profileOptions, String afterHoursMessage) {

    // The text is the first non-empty value among: the business-hours after-hours message, the
    // NO_SERVICE_MESSAGE custom variable, the profile's no-service message, and the fixed
    // fallback.
    String text = Utilities.getFirstNonEmptyString(
        afterHoursMessage,
        CustomVariable.NO_SERVICE_MESSAGE.get(interaction),
        profileOptions.getNoServiceMessage(),
        "No agents are currently available"
    );
    ChatMessage message = new ChatMessage(
        interaction.getId(),
        UUID.randomUUID().toString(),
        "System Message",
        ChatMessage.TYPE_TEXT,
        text,
        ChatMessage.FROM_SERVER,
        tenantId,
        0L,
        null,
        null,
        null, ChatMessage.IS_A_SIMPLE_MESSAGE);

    // Asynchronous message conversations are checked against a separate profile flag from live
    // chats.
    boolean isAsync = ConversationType.isAsynchronousMessage(
        interaction.getMediatype(),
        interaction.getSubmediaType()
    );
    WebhookInvoker webhookInvoker = WebhookInvokerFactory.create(tenantId, interaction.getId());
    // && binds before ||, so this reads: SMS, or (not async and after-hours routing on), or (async
    // and async after-hours routing on). SMS chats are always routed. An async chat with only the
    // live-chat flag set gives false.
    boolean routingEnabled = interaction.getSubmediaType() == SubMediaType.SMS_CHAT.getId()
        || !isAsync && profileOptions.isEnableRoutingAfterBusinessHours()
        || isAsync && profileOptions.isEnableRoutingABHAsyncMessages();

    if (routingEnabled) {
      // For chat conversations the text goes through sendChatMessageToClient, which also calls the
      // webhook message callback before the client send. For other conversations only the webhook
      // receives it.
      if (webhookInvoker.isForChatConversation()) {
        message.setDisplayName(message.getDisplayName());
        sendChatMessageToClient(tenantId, interaction.getId(), message,
            MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId(), null);
      } else {
        webhookInvoker.invokeMessage(interaction.getId(), message, message.getMainUserId());
      }
      // The text is added to the transcript, and the after-hours flag written next is stored per
      // interaction in the database.
      updateChatData(tenantId, interaction.getId(), message);
      // inserts chat afterBHFlag = 1
      SCCDataService sccDataService =
          SccAppContextUtil.getService(SCCDataService.class);
      sccDataService.insertAfterBusinessHoursFlag(tenantId, interaction.getId(), true);
      return true;
    } else {
      // When routing is refused, terminateChatBeforeEnterQueue closes the chat and sets the
      // dropped disposition. The webhook then gets the text and a terminate marked SYSTEM, and
      // false tells the caller not to queue.
      terminateChatBeforeEnterQueue(tenantId, interaction, message);
      webhookInvoker.invokeMessage(interaction.getId(), message, message.getMainUserId());
      webhookInvoker.invokeTerminate(interaction.getId(), null, TerminatedByType.SYSTEM);
      return false;
    }
  }

  /**
   * Applies while the profile is open. Returns true when the chat may be queued, and false after
   * terminating it with the no-service text.
   */
  private static boolean routeWhenNoAgentsAreLoggedIn(Long tenantId, Interaction interaction,
      ProfileOptions profileOptions) {

    boolean isAsync = ConversationType.isAsynchronousMessage(
        interaction.getMediatype(),
        interaction.getSubmediaType()
    );
    // The same precedence rule as the after-hours check, with one extra clause: any logged-in user
    // in the chat's SCC group allows routing whatever the flags say. Because of short-circuit
    // evaluation, that user lookup runs only when the earlier clauses are all false.
    boolean routingEnabled = interaction.getSubmediaType() == SubMediaType.SMS_CHAT.getId()
        || !isAsync && profileOptions.isEnableRoutingWhenNoAgentsAreLoggedIn()
        || isAsync && profileOptions.isEnableRoutingNoAgentsAsyncMessages()
        || ACDEventsHandler.hasLoggedInUsersForGroup(tenantId, interaction.getSccGroupId());

    if (!routingEnabled) {
      ChatMessage message = new ChatMessage(
          interaction.getId(),
          UUID.randomUUID().toString(),
          "System Message",
          ChatMessage.TYPE_TEXT,
          Utilities.getFirstNonEmptyString(
              CustomVariable.NO_SERVICE_MESSAGE.get(interaction),
              profileOptions.getNoServiceMessage(),
              "No agents are currently available"
          ),
          ChatMessage.FROM_SERVER,
          tenantId,
          0L,
          null,
          null,
          null, ChatMessage.IS_A_SIMPLE_MESSAGE);
      WebhookInvoker webhookInvoker = WebhookInvokerFactory.create(tenantId, interaction.getId());
      terminateChatBeforeEnterQueue(tenantId, interaction, message);
      webhookInvoker.invokeMessage(interaction.getId(), message, message.getMainUserId());
      webhookInvoker.invokeTerminate(interaction.getId(), null, TerminatedByType.SYSTEM);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Queues a chat in the ACD after two gates, then announces the queue entry. The interaction must
   * carry a tenant id, a numeric datePublished string and an SCC group id; Long.valueOf throws on
   * a non-numeric datePublished.
   */
  public static void sendInteractionToAcd(
      Interaction interaction,
      Long profileId,
      int lvPriority,
      boolean fromIS,
      JSONObject ivrState,
      boolean isBotAction) {

    String lvInteractionId = interaction.getId();
    // NumberUtils.toLong gives 0 for a null or non-numeric tenant id instead of throwing, so a bad
    // id reaches the lookups below as tenant 0.
    Long tenantId = NumberUtils.toLong(interaction.getTenantId());

    ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);

    // There are two separate checks: a closed profile goes to the after-hours rule, an open one to
    // the logged-in rule. As long as isOpenForBusiness returns the same value both times, a chat
    // routed after hours skips the logged-in rule.
    BusinessHoursInfo businessHoursInfo = BusinessHoursUtil.getBusinessHours(tenantId, profileId);
    if (!businessHoursInfo.isOpenForBusiness()) {
      // business is not open
      if (!routeAfterbusinessHoursChat(tenantId, interaction, profileOptions,
          businessHoursInfo.getAfterHoursMessage())) {
        LOGGER.debug("Don't send to to ACD - business is closed for profile[{}] - {}", profileId,
            businessHoursInfo);
        return;
      }
    }

    if (businessHoursInfo.isOpenForBusiness()) {
      // business is open
      if (!routeWhenNoAgentsAreLoggedIn(tenantId, interaction, profileOptions)) {
        LOGGER.debug("Don't send to to ACD - business is open, but no agents are logged in");
        return;
      }
    }

    // The interaction id is passed twice, as the item id and in the later id slot. The published
    // time is the queue timestamp, and the status is STATUS_NEW.
    ACDItem lvACDItem =
        new ACDItem(
            lvInteractionId,
            Long.valueOf(interaction.getDatePublished()),
            ACDItem.MEDIA_TYPE_CHAT,
            interaction.getSccGroupId(),
            ACDItem.STATUS_NEW,
            lvInteractionId,
            profileId,
            lvPriority,
            interaction.getSubmediaType());
    // The video flag and the sticky agent found by handleNewChatRequest are copied onto the item
    // before it is serialized.
    lvACDItem.setInitialVideo(interaction.getInitialVideo());
    lvACDItem.setLastAgentId(interaction.getLastAgentId());

    LOGGER.debug("Sending to ACD for chatId[{}] content[{}]", lvInteractionId, lvACDItem.toJSON());

    // The ACD message is sent before any event, so the events below describe a queue entry that
    // already exists.
    Messaging.getInstance().sendACDMessage(tenantId, lvACDItem.toJSON().toString());

    // The users logged in to the group are narrowed by agent settings for this interaction. The
    // result feeds the cherry-pick queued counters at the end.
    List<Long> lvUsersInGroup = getUsersFromGroup(tenantId, interaction.getSccGroupId());
    lvUsersInGroup =
        Agents.getInstance().filterBySetting(tenantId, lvUsersInGroup, interaction);

    // For chats returning from the interaction service, the IVR transfer-initiated event comes
    // before enter-queue and transfer-completed comes after it. Both parse the script id, so a
    // non-numeric value throws here.
    if (fromIS && ivrState != null) {
      KafkaEventGenerator.getInstance()
          .sendTransferInitiatedByIVREvent(
              tenantId,
              interaction,
              Long.parseLong(ivrState.getString(IVR_SCRIPT_ID)),
              ivrState.getString(IVR_MODULE_ID),
              ivrState.getString(IVR_MODULE_NAME),
              null,
              interaction.getVccGroupId());
    } else if (fromIS && ivrState == null) {
      LOGGER.warn("IVRState was not packaged as part of the message from Interaction Services");
    }

    // For a bot escalation, the transfer-to-skill protobuf event and the in-process event, both
    // with worker -8000 and the VCC group, are emitted before enter-queue.
    if (isBotAction) {
      KafkaEventGenerator.getInstance()
          .sendInteractionTransferred2SkillProtoBufEvent(tenantId, interaction,
              -8000L, interaction.getVccGroupId());
      Events.send(new InteractionTransferredToSkillEvent(interaction, tenantId, -8000L,
          interaction.getVccGroupId()));
    }

    KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, interaction);

    // After enter-queue, a bot escalation also emits transfer-completed, agent-ended, analytics
    // transfer-to-skill (with -1 as the last argument) and the search transfer event.
    if (isBotAction) {
      KafkaEventGenerator.getInstance()
          .sendTransferCompletedEventForAgentInitiator(tenantId, interaction,
              -8000L, true);
      KafkaEventGenerator.getInstance()
          .sendInteractionAgentEndedEvent(tenantId, interaction, -8000L);

      VCCAnalyticsEventGenerator.getInstance()
          .submitTransferToSkill(tenantId, lvInteractionId, -8000L,
              interaction.getVccGroupId(), -1L);
      SearchKafkaProducer.getInstance().sendInteractionTransferedToSkillEvent(tenantId, interaction,
          interaction.getVccGroupId());
    }

    if (fromIS && ivrState != null) {
      KafkaEventGenerator.getInstance()
          .sendTransferCompletedEventForIVRInitiator(
              tenantId,
              interaction,
              Long.parseLong(ivrState.getString(IVR_SCRIPT_ID)),
              ivrState.getString(IVR_MODULE_ID),
              ivrState.getString(IVR_MODULE_NAME),
              null,
              true);
    } else if (fromIS && ivrState == null) {
      LOGGER.warn("IVRState was not packaged as part of the message from Interaction Services");
    }

    // A null user list skips both convertToVCC and the counters. Otherwise the chat counter is
    // raised for each listed user, and convertToVCC runs first for chats that did not come from
    // the interaction service.
    if (lvUsersInGroup != null) {
      if (!fromIS) {
        interaction.convertToVCC();
      }
      Agents.getInstance().incrementQueuedTotalForCherryPickUsers(
          tenantId, lvUsersInGroup, Agents.MEDIA_TYPE_CHAT);
    }
  }

  /**
   * Posts a new work item for this chat to the interaction service and returns true only on a 2xx
   * status. A missing endpoint, any other status or any exception returns false, and
   * handleNewChatRequest then falls back to local routing.
   */
  public static boolean dispatchNewChat2IntrxSvc(
      Interaction interaction,
      String profileName,
      AuthorContact chatAuthor,
      List<CustomField> listOfCustomFields,
      ProfileOptions profileOption) {
    String question = getQuestionFromCustomFields(listOfCustomFields);
    Long tenantId = Long.valueOf(interaction.getTenantId());
    String interactionId = interaction.getId();

    LOGGER.debug(
        "Dispatching chat for profile[{}] interactionId[{}]...", profileName, interactionId);

    // A null or blank base URL means the tenant has no endpoint; no request is built or sent.
    String baseIntrxSvcUrl = Utilities.getIntrxSvcUrl(tenantId);
    if (baseIntrxSvcUrl == null || baseIntrxSvcUrl.trim().isEmpty()) {
      LOGGER.error(
          "No cluster endpoint found for Interaction Service for profile[{}] interactionId[{}]",
          profileName,
          interactionId);
      return false;
    }

    // The path uses the VCC tenant id, not the SCC tenant id. For VCC id 7 and interaction "abc",
    // the base URL gets "/interaction/orgs/7/workitems/abc/new" appended.
    long domainId = IDConvertor.getInstance().getVCCTenantId(tenantId);
    StringBuilder sbUrl = new StringBuilder(baseIntrxSvcUrl);
    String url =
        sbUrl.append("/interaction/orgs/")
            .append(domainId)
            .append("/workitems/")
            .append(interactionId)
            .append("/new")
            .toString();

    JSONObject wiRequest = new JSONObject();
    try {
      // fromName joins first and last name with a single space. With only a last name it starts
      // with a space, as in " Smith"; with neither name it is empty.
      StringBuilder sbFromName = new StringBuilder();
      if (chatAuthor.getFirstname() != null) {
        sbFromName.append(chatAuthor.getFirstname());
      }
      if (chatAuthor.getLastname() != null) {
        sbFromName.append(" ").append(chatAuthor.getLastname());
      }

      // mainRecepient is the profile's reply address, or an empty string when no profile options
      // were passed.
      if (profileOption != null) {
        wiRequest.put("mainRecepient", profileOption.getEmailReplyAddress());
      } else {
        wiRequest.put("mainRecepient", "");
      }
      wiRequest.put("fromEmail", chatAuthor.getEmail());
      wiRequest.put("fromName", sbFromName.toString());
      wiRequest.put(MSG_SOURCE, "AC");
      wiRequest.put("source", "FIVE9_CHAT");
      wiRequest.put("subject", question);
      // Interaction times are stored in epoch seconds and the request carries milliseconds; for
      // example, 1,000 s becomes 1,000,000. datePublished is a string, so Long.parseLong throws on
      // a non-numeric value, and the catch then returns false.
      wiRequest.put("startTime", interaction.getStartTime() * 1000L);
      wiRequest.put("publishedTime", Long.parseLong(interaction.getDatePublished()) * 1000L);

      // The custom fields become customVariables, and a later duplicate key overwrites an earlier
      // one. Conversation chats also get a lowercase submedia type and the author's data, lose the
      // external id, and send the full contact as contactData.
      Map<String, Object> customVars = convertCustomFieldsToMap(listOfCustomFields);
      ConversationType conversationType =
          ConversationType.getConversationType(
              interaction.getMediatype(), interaction.getSubmediaType());
      if (conversationType != null) {
        CustomVariable.SUBMEDIA_TYPE.set(customVars, conversationType.name().toLowerCase(Locale.US));
        CustomVariable.EXTERNAL_ID.remove(customVars);
        AuthorVariablesHandler.addAuthorDataToVariables(chatAuthor, customVars);
        wiRequest.put(
            "contactData",
            chatAuthor.toJSON().toMap());
      }
      wiRequest.put("customVariables", customVars);
      // invokePost uses the shared HttpService. Anything it throws is caught below and returns
      // false; the caller sees the same result as a failed dispatch.
      ResponseEntity<String> respEntity = invokePost(url, wiRequest);
      boolean bResult = respEntity.getStatusCode().is2xxSuccessful();
      LOGGER.debug(
          "Dispatching {} for interactionId[{}] with statusCode[{}]",
          bResult ? "SUCCESSFUL" : "FAILED",
          interactionId,
          respEntity.getStatusCode().value());

      return bResult;
    } catch (Exception e) {
      LOGGER.error(
          "Error while dispatching chat for profile [{}], interaction[{}]",
          profileName,
          interactionId,
          e);
      return false;
    }
  }

  /**
   * Builds a JSON (UTF-8) POST whose only header is the content type, and returns the raw String
   * response. HttpConfig receives just the URL, with the two other values null.
   */
  private static ResponseEntity<String> invokePost(String url, JSONObject wiRequest) {

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(org.springframework.http.MediaType.APPLICATION_JSON_UTF8);
    HttpService httpSvc = SccAppContextUtil.getHttpService();
    HttpEntity<String> requestEntity = new HttpEntity<>(wiRequest.toString(), headers);

    return httpSvc.invokePost(
        new HttpConfig(url, null, null), String.class, requestEntity, (Object[]) null);
  }

  /**
   * handle new message from the chat client
   */
  public static void handleNewChatClientMessage(
      Long tenantId,
      String fromEmail,
      String interactionId,
      JSONObject header,
      JSONObject body) {

    // The message is declared outside the try block so the catch can tell a parse failure (null)
    // from a later failure. Only in the later case is a message-specific error sent.
    ChatMessage chatMessage = null;

    try {
      chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, ChatMessage.FROM_CLIENT);
      if (chatMessage == null) {
        LOGGER.error("Invalid Message");
        sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_MESSAGE.getMsgId());
        return;
      }

      // The placeholder display name "Unknown Name" is replaced by the interaction's author, or by
      // its author account when the author is empty. If neither has a value, the placeholder
      // stays.
      if ("Unknown Name".equalsIgnoreCase(chatMessage.getDisplayName())) {
        Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
        if (interaction != null) {
          String displayName =
              Utilities.getFirstNonEmptyString(
                  interaction.getAuthor(), interaction.getAuthorAccount());
          if (displayName != null) {
            chatMessage.setDisplayName(displayName);
          }
        }
      }

      // For VCC tenants the message's main user id is a VCC id. The header keeps that id, while
      // delivery to the agent needs the SCC id worked out here.
      Long sccMainUserId = chatMessage.getMainUserId();
      if (SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(tenantId)) {
        sccMainUserId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
      }
      /*
       * send message to the agent and all conference participants
       */
      sendChatMessageToAgent(
          tenantId,
          chatMessage.getMainUserId(),
          interactionId,
          chatMessage,
          MessageType.MSG_CHAT_CLIENT_MESSAGE.getMsgId(),
          sccMainUserId);
      // Conference delivery drops the main user, which the call above has already served, and adds
      // the agents and supervisors stored for the item.
      sendChatMessageToConferenceUsers(
          tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_CLIENT_MESSAGE.getMsgId());

      // The message is added to the transcript only after delivery, so a delivery error logged
      // inside the send helpers does not keep it out of the transcript.
      updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);

      // The profile id for the timer comes from the stored interaction. If the lookup fails, the
      // exception reaches the catch after the message has already been delivered and stored, and
      // the client then gets an error for it.
      Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);

      // This runs on every client message, so each customer message schedules the auto-close task
      // again from the current time.
      scheduleChatAutoCloseTimer(
          tenantId,
          Long.valueOf(lvInteraction.getSCCProfileId()),
          interactionId,
          chatMessage.getMainUserId(),
          sccMainUserId,
          chatMessage.getActiveUsersList());

      return;

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
      if (interactionId != null && chatMessage != null) {
        sendChatMessageErrorToClient(
            tenantId,
            interactionId,
            chatMessage,
            MessageType.MSG_CHAT_CLIENT_MESSAGE.getMsgId());
      } else if (interactionId != null) {
        sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_MESSAGE.getMsgId());
      }
    }
  }

  /** handle chat received when client sends a new messages. */
  public static void handleChatClientMessageReceived(
      Long tenantId,
      String fromEmail,
      String interactionId,
      JSONObject header,
      JSONObject body) {

    ChatMessage chatMessage = null;

    // Same flow as handleNewChatClientMessage with the received-message id, but without
    // display-name repair, transcript storage or the auto-close timer.
    try {
      chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, ChatMessage.FROM_CLIENT);
      if (chatMessage == null) {
        LOGGER.error("Invalid Message");
        sendChatError(
            tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_MESSAGE_RECEIVED.getMsgId());
        return;
      }

      Long sccMainUserId = chatMessage.getMainUserId();
      if (SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(tenantId)) {
        sccMainUserId = Tenants.getSCCUserId(tenantId, sccMainUserId);
      }

      /*
       * send message to the agent and all conference participants
       */
      sendChatMessageToAgent(
          tenantId,
          chatMessage.getMainUserId(),
          interactionId,
          chatMessage,
          MessageType.MSG_CHAT_CLIENT_MESSAGE_RECEIVED.getMsgId(),
          sccMainUserId);
      sendChatMessageToConferenceUsers(
          tenantId,
          interactionId,
          chatMessage,
          MessageType.MSG_CHAT_CLIENT_MESSAGE_RECEIVED.getMsgId());

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
      if (interactionId != null && chatMessage != null) {
        sendChatMessageErrorToClient(
            tenantId,
            interactionId,
            chatMessage,
            MessageType.MSG_CHAT_CLIENT_MESSAGE_RECEIVED.getMsgId());

      } else if (interactionId != null) {
        sendChatError(
            tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_MESSAGE_RECEIVED.getMsgId());
      }
    }
  }

  /** handle typing event from client. */
  public static void handleChatClientMessageTyping(
      Long tenantId,
      String fromEmail,
      String interactionId,
      JSONObject header,
      JSONObject body) {

    ChatMessage chatMessage = null;

    // Typing notices are passed on like received notices; they are never stored and never touch
    // the timers.
    try {
      chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, ChatMessage.FROM_CLIENT);
      if (chatMessage == null) {
        LOGGER.error("Invalid Message");
        sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_TYPING.getMsgId());
        return;
      }

      Long sccMainUserId = chatMessage.getMainUserId();
      if (SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(tenantId)) {
        sccMainUserId = Tenants.getSCCUserId(tenantId, sccMainUserId);
      }

      /*
       * send message to all the agent and supervisors who are involved in a chat session with this
       * user
       */
      sendChatMessageToAgent(
          tenantId,
          chatMessage.getMainUserId(),
          interactionId,
          chatMessage,
          MessageType.MSG_CHAT_CLIENT_TYPING.getMsgId(),
          sccMainUserId);
      sendChatMessageToConferenceUsers(
          tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_CLIENT_TYPING.getMsgId());

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
      if (interactionId != null && chatMessage != null) {
        sendChatMessageErrorToClient(
            tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_CLIENT_TYPING.getMsgId());

      } else if (interactionId != null) {
        sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_TYPING.getMsgId());
      }
    }
  }

  /** handle terminate event from client. */
  public static void handleChatClientMessageTerminate(
      Long tenantId, JSONObject header, JSONObject body) {

    // getString throws JSONException when interactionId is missing. This overload has no catch, so
    // the exception goes to the caller.
    String interactionId = body.getString("interactionId");
    ChatMessage chatMessage = ChatMessage.parseChatMessage(tenantId, interactionId, body, ChatMessage.FROM_CLIENT);
    if (chatMessage == null) {
      LOGGER.error("Invalid Message");
      sendChatError(tenantId, interactionId, MessageType.MSG_CHAT_CLIENT_TERMINATE.getMsgId());
      return;
    }
    // A terminate from the client uses the dropped disposition, is not auto-orphaned, and sends no
    // no-service notice.
    handleChatClientMessageTerminate(
        tenantId,
        interactionId,
        chatMessage,
        DispositionType.DISPOSITION_DROPPED.getId(),
        false,
        false);
  }

  /** handle terminate event from client. */
  public static void handleChatClientMessageTerminate(
      Long tenantId,
      String interactionId,
      ChatMessage chatMessage,
      long dispositionId,
      boolean isAutoOrphaned,
      boolean hasNoService) {
    LOGGER.debug("Processing chat client terminate message: interactionId[{}]", interactionId);
    // A chat already marked terminated, or one with a cancelled preview, is ignored, so repeated
    // terminate requests for the same chat change nothing after the first.
    if (isChatAlreadyTerminated(tenantId, interactionId)) {
      LOGGER.info(
          "Chat already terminated: tenantId[{}], interactionId[{}]", tenantId, interactionId);
      return;
    }
    Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
    if (interaction == null) {
      LOGGER.error(
          "Interaction was not found:  tenantId[{}], interactionId[{}]", tenantId, interactionId);
      return;
    }

    // The SCC id of the assigned worker is used for delivery, the ended event and the agent lookup
    // that picks one of the three endings below.
    Long sccMainUserId = interaction.getWorkedBySCCId();
    // chatMessage may be null. Then nothing is passed on to agents, but sessions, timers, events
    // and dispositions are still handled.
    if (chatMessage != null) {
      // add all conference users to terminate message and send to all conference participants
      if (chatMessage.getUserIds() == null || chatMessage.getUserIds().length() <= 0) {
        // When the terminate names no user ids, every conference participant from the session
        // manager is added to it, so the terminate goes to all of them.
        List<Long> users =
            ChatSessionsManager.getInstance()
                .getConferenceParticipants(tenantId, interactionId).stream()
                .map(ConferenceParticipant::getUserId)
                .collect(Collectors.toList());
        if (!users.isEmpty()) {
          chatMessage.setUserIds(users);
        }
      }
      sendChatMessageToAgent(
          tenantId,
          chatMessage.getMainUserId(),
          interactionId,
          chatMessage,
          MessageType.MSG_CHAT_CLIENT_TERMINATE.getMsgId(),
          sccMainUserId);
      sendChatMessageToConferenceUsers(
          tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_CLIENT_TERMINATE.getMsgId());
    }
    // Session removal, the ended event and the timer cancels all run before the branching, so they
    // happen in every one of the three endings.
    ChatSessionsManager.getInstance().removeAllAgentSessions(tenantId, interactionId);
    KafkaEventGenerator.getInstance()
        .sendInteractionEndedEvent(
            tenantId, interaction, IDConvertor.getInstance().getVCCUserId(tenantId, sccMainUserId));

    // Cancel all Five9 timers for current interaction
    Five9TimerInteractionHelper.cancelTimer(
        interactionId, "Five9InteractionDeferredComfortMessageTask");
    // Both named timer tasks are cancelled so that no comfort or auto-close message reaches a chat
    // that has ended.
    Five9TimerInteractionHelper.cancelTimer(
        interactionId, "Five9InteractionChatAutoCloseTask");

    Long lvProfileId = Long.valueOf(interaction.getSCCProfileId());
    Agent lvAgent = Agents.getInstance().getAgent(tenantId, sccMainUserId);
    // No agent is registered for the worker id. The chat is withdrawn from the ACD and cherry
    // pick, given the caller's disposition, recorded as abandoned, and the method returns.
    if (lvAgent == null) {
      LOGGER.debug("No agent is assigned to this interaction, removing from cherry pick and the ACD");
      AgentEventsHandler.sendInteractionTerminateToACD(
          tenantId, interactionId, MediaType.CHAT.getId());
      AgentEventsHandler.sendTerminateInteractionToAll(
          tenantId, -1L, "", interactionId, -1L);
      // Auto-orphaned chats skip the no-agent notice. hasNoService adds a separate no-service
      // notice, so a call can send none, one or both.
      if (!isAutoOrphaned) {
        AgentEventsHandler.sendNoAgentChatTerminateToChatClient(
            tenantId, lvProfileId, interactionId, 2
        );
      }
      if (hasNoService) {
        AgentEventsHandler.sendNoServiceChatTerminateToChatClient(
            tenantId, lvProfileId, interactionId, 3
        );
      }

      // The caller's disposition type is mapped to the profile's system disposition. The update
      // keeps any existing resDate through If(resDate > 0, …) and stamps the disposition time.
      Long systemDispositionId = DispositionHandler.getSystemDispositionId(tenantId,
          Long.valueOf(interaction.getSCCProfileId()), dispositionId);
      boolean isUnifiedDisposition =
          DispositionHandler.isVCCDispositionId(tenantId, systemDispositionId);
      DispositionHandler.setDisposition(
          "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?",
          tenantId,
          interactionId,
          systemDispositionId,
          isUnifiedDisposition);
      // This second lookup passes true, unlike the first. Its result sets the transcript sender
      // email, decides whether exit-queue is sent, and chooses which agent the dispositioned event
      // names.
      Agent lastAgent = Agents.getInstance().getAgent(tenantId, sccMainUserId, true);
      submitChatTranscriptRequest(
          tenantId, interaction, lastAgent != null ? lastAgent.getEmail() : "");

      if (lastAgent == null) {
        KafkaEventGenerator.getInstance()
            .sendInteractionExitQueueEvent(tenantId, interaction, Instant.now());
      }
      KafkaEventGenerator.getInstance().sendInteractionAbandonedEvent(tenantId, interaction);

      if (lastAgent != null) {
        KafkaEventGenerator.getInstance()
            .sendInteractionDispositionedEvent(
                tenantId,
                interaction,
                IDConvertor.getInstance().getVCCUserId(tenantId, lastAgent.getId()),
                systemDispositionId);
        Events.send(
            new AgentsAssignmentCountChangeEvent(
                lastAgent,
                MediaType.getMediaTypeFromInt(interaction.getMediatype()),
                AgentsAssignmentCountChangeEvent.Change.INTERACTION_REMOVED));
      } else {
        KafkaEventGenerator.getInstance()
            .sendInteractionDispositionedEvent(tenantId,
                interaction, null, systemDispositionId);
      }

      VCCAnalyticsEventGenerator.getInstance()
          .submitSetClosedDisposition(
              tenantId,
              interaction,
              -1L,
              systemDispositionId,
              isUnifiedDisposition,
              -1L);
      Events.send(new InteractionDispositionedEvent(interaction, tenantId));
      SearchKafkaProducer.getInstance()
          .sendInteractionDispositionedEvent(tenantId, interaction, systemDispositionId, 1, -1L);
      return;
    }
    // A preview offer counts as accepted in two states: OfferAccepted and ContactEdited.
    boolean offerAccepted = (interaction.getPreviewOffer() == PreviewOfferStates.OfferAccepted)
        || (interaction.getPreviewOffer() == PreviewOfferStates.ContactEdited);
    // A preview chat that ended before the agent engaged, or without an accepted offer, is closed
    // as rejected against the agent: disposition, terminate broadcast, count decrement, status
    // update, events and a USER terminate webhook.
    if (interaction.getPreviewChat() == 1
        && (interaction.getPreviewEngaged() == 0 || !offerAccepted)) {
      Long systemDispositionId = DispositionHandler.getSystemDispositionId(tenantId,
          Long.valueOf(interaction.getSCCProfileId()),
          DispositionType.DISPOSITION_PREVIEW_CHAT_REJECTED.getId());
      boolean isUnifiedDisposition =
          DispositionHandler.isVCCDispositionId(tenantId, systemDispositionId);
      // The agent's own setDisposition records the rejection here, unlike the no-agent path, which
      // uses the socialitems update through DispositionHandler.
      lvAgent.setDisposition(
          interactionId, systemDispositionId, 1, MediaType.CHAT.getId(), isUnifiedDisposition);
      AgentEventsHandler.sendTerminateInteractionToAll(
          tenantId, lvAgent.getId(), lvAgent.getEmail(), interactionId, systemDispositionId);
      lvAgent.removeCount(MediaType.CHAT.getId(), interaction.getInitialVideo());
      Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
      Long agentVCCId = IDConvertor.getInstance().getVCCUserId(tenantId, lvAgent.getId());
      KafkaEventGenerator.getInstance()
          .sendInteractionDispositionedEvent(tenantId, interaction, agentVCCId,
              systemDispositionId);
      VCCAnalyticsEventGenerator.getInstance()
          .submitSetClosedDisposition(
              tenantId,
              interaction,
              agentVCCId,
              systemDispositionId,
              isUnifiedDisposition,
              -1L);
      Events.send(new InteractionDispositionedEvent(interaction, tenantId));
      // let webhook know that customer ended preview chat session
      WebhookInvokerFactory.create(interaction)
          .invokeTerminate(interactionId, lvAgent, TerminatedByType.USER);
      return;
    }

    // Normal end with an agent: resDate is stamped now, the client gets the terminate notice, and
    // the connectors run. No disposition is set on this path.
    updateChatSocialItems(tenantId, interactionId);
    AgentEventsHandler.sendChatTerminateToChatClient(tenantId, lvProfileId, interaction,
        lvAgent, 2);
    ConnectorProcessor.processConnectors4TerminatedChat(
        tenantId, lvAgent, interactionId, interaction);
  }

  /**
   * Closes a chat that was never queued; both routing gates use it. It ends the chat, cancels
   * timers, sets the dropped disposition, sends the given message with the agent-terminate id,
   * stores it, marks chatitems terminated and emits the closing events.
   */
  public static void terminateChatBeforeEnterQueue(
      Long tenantId, Interaction interaction, ChatMessage chatMessage) {

    LOGGER.debug("Terminate chat before enter queue: interactionId[{}]", interaction.getId());

    // The worker id is still converted for the ended event, even though no agent has been assigned
    // on the paths that call this method.
    Long sccMainUserId = interaction.getWorkedBySCCId();
    KafkaEventGenerator.getInstance()
        .sendInteractionEndedEvent(
            tenantId, interaction, IDConvertor.getInstance().getVCCUserId(tenantId, sccMainUserId));

    Five9TimerInteractionHelper.cancelTimer(
        interaction.getId(), "Five9InteractionDeferredComfortMessageTask");
    Five9TimerInteractionHelper.cancelTimer(
        interaction.getId(), "Five9InteractionChatAutoCloseTask");

    Long systemDispositionId = DispositionHandler.getSystemDispositionId(tenantId,
        Long.valueOf(interaction.getSCCProfileId()), DispositionType.DISPOSITION_DROPPED.getId());
    boolean isUnifiedDisposition =
        DispositionHandler.isVCCDispositionId(tenantId, systemDispositionId);
    DispositionHandler.setDisposition(
        "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?",
        tenantId,
        interaction.getId(),
        systemDispositionId,
        isUnifiedDisposition);

    // Ends triggered here are reported to the webhook as SYSTEM.
    TerminatedByType terminatedByType = TerminatedByType.SYSTEM;
    int lvMessageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
    // Sending with the agent-terminate id and no msgFlowSrc means sendChatMessageToClient calls
    // the webhook message callback and then the chat client.
    sendChatMessageToClient(
        tenantId, interaction.getId(), chatMessage, lvMessageType, null);

    updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
    // wasTerminated is set to 1 with an empty username list. From now on isChatAlreadyTerminated
    // returns true, so later terminate requests stop early.
    updateChatSpecificData(
        Long.valueOf(chatMessage.getTenantId()),
        chatMessage.getId(),
        1,
        new JSONArray());

    WebhookInvokerFactory.create(tenantId, interaction.getId())
        .invokeTerminate(interaction.getId(), null, terminatedByType);
    // The transcript is requested with an empty sender email, because no agent is involved.
    submitChatTranscriptRequest(tenantId, interaction, "");
    KafkaEventGenerator.getInstance()
        .sendInteractionDispositionedEvent(tenantId, interaction, null, systemDispositionId);
    VCCAnalyticsEventGenerator.getInstance()
        .submitSetClosedDisposition(
            tenantId,
            interaction,
            -1L,
            systemDispositionId,
            isUnifiedDisposition,
            -1L);
    Events.send(new InteractionDispositionedEvent(interaction, tenantId));
    SearchKafkaProducer.getInstance()
        .sendInteractionDispositionedEvent(tenantId, interaction, systemDispositionId, 1, -1L);

  }

  /**
   * Returns the message's user ids as a stream of Long values, or an empty stream when the message
   * has no user-id array.
   */
  private static Stream<Long> getUserIdsStream(ChatMessage chatMessage) {
    return Optional.ofNullable(chatMessage.getUserIds())
        .map(JSONUtil::convertToLongsArray)
        .map(Stream::of)
        .orElseGet(Stream::empty);
  }

  /** send message to all agents and supervisors in the conference. */
  public static void sendChatMessageToConferenceUsers(
      Long tenantId, String interactionId, ChatMessage chatMessage, int msgId) {
    // Every failure, including database errors, is logged and swallowed, so the callers' next
    // steps still run.
    try {
      if (chatMessage == null) {
        return;
      }

      // The two converters map ids between VCC and SCC numbering for this tenant. Headers get VCC
      // ids, and delivery uses SCC ids.
      boolean isVccTenant = Tenants.isVccTenant(tenantId);
      UnaryOperator<Long> toVccUserId = IDConvertor.toVccUserId(tenantId, isVccTenant);
      UnaryOperator<Long> toSccUserId = IDConvertor.toSccUserId(tenantId, isVccTenant);
      // The participants stored in the database for this item are the main list of recipients. The
      // ids inside the message are only added to it.
      List<ConferenceParticipant> participants =
          SccAppContextUtil.getService(SCCDataService.class)
              .loadUsersConferencesByItem(tenantId, interactionId, null);

      // add userIds received in message (should always be scc userIds)
      Long sccMainUserId = toSccUserId.apply(chatMessage.getMainUserId());
      // The agent participants' SCC ids form the set that the message's ids are checked against.
      Set<Long> participantsSet = participants.stream()
          .filter(ConferenceParticipant::isAgent)
          .map(ConferenceParticipant::getUserId)
          .collect(Collectors.toSet());
      // The message's ids are converted to SCC ids, dropping the main user and any id of zero or
      // less. For example, main 10 and message [10, 0, 22] give {22}; with participants {22, 31}
      // the union becomes {22, 31}.
      Set<Long> userIdsSet = getUserIdsStream(chatMessage)
          .map(toSccUserId)
          .filter(id -> !(Objects.equals(id, sccMainUserId)) && id > 0)      // filter out main user
          .collect(Collectors.toSet());
      // Ids that the message names but the database lacks only cause a warning. They stay in the
      // set and still receive the message.
      if (!participantsSet.containsAll(userIdsSet)) {
        LOGGER.warn("Conference users differ from stored in db: userIds {}, participants {}",
            userIdsSet, participantsSet);
      }
      // Merging into a set means a user listed both in the message and in the database gets the
      // message once.
      userIdsSet.addAll(participantsSet);

      // Each agent gets the VCC id in the header and the SCC id for delivery.
      userIdsSet.forEach(userId -> sendChatMessageToAgent(tenantId, toVccUserId.apply(userId),
          interactionId, chatMessage, msgId, userId));

      // add potential supervisors - but keep scc user ids
      participants.stream()
          .filter(ConferenceParticipant::isSupervisor)
          .map(ConferenceParticipant::getUserId)
          .distinct()  // may be needed if multiple sessions with the same supervisor appears
          .forEach(userId -> HandleSupervisorMessages.sendChatMessageToSupervisor(tenantId,
              toVccUserId.apply(userId), interactionId, chatMessage, msgId, userId));
    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Error reply for a message that was parsed. The webhook gets the error with the message, and
   * then the chat client gets an AGENT_EVENTS header (flag 0) with the error payload.
   */
  private static void sendChatMessageErrorToClient(
      Long tenantId, String interactionId, ChatMessage chatMessage, int msgId) {
    try {
      if (interactionId == null) {
        return;
      }

      // A null interaction id returns before anything is built, and any failure after that is
      // logged and swallowed.
      JSONObject customerMessage = new JSONObject();
      ClientMessage customerPayload =
          ToClientConverter.chatError(msgId, interactionId, chatMessage, null, null, null);

      customerMessage.put(
          "context",
          AgentEventsHandler.getHeader(
              tenantId,
              EventType.AGENT_EVENTS,
              msgId,
              interactionId,
              "",
              false,
              0,
              interactionId));

      customerMessage.put("payLoad", customerPayload.toJSON());

      WebhookInvokerFactory.create(tenantId, interactionId)
          .invokeError(interactionId, msgId, chatMessage);

      AgentEventsHandler.sendMessageToChatClient(
          tenantId, interactionId, customerMessage.toString());

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * send chat message to the agent.
   */
  public static void sendChatMessageToAgent(
      Long tenantId,
      Long userId,
      String interactionId,
      ChatMessage chatMessage,
      int msgId,
      Long sccMainUserId) {
    // The header carries userId, while sendMessageToAgent routes by sccMainUserId; these differ
    // for VCC tenants. A null interaction id sends nothing.
    try {
      if (interactionId == null) {
        return;
      }

      JSONObject customerMessage = new JSONObject();
      ClientMessage customerPayload = ToClientConverter.chat(msgId, interactionId, chatMessage,
          null);

      customerMessage.put(
          "context",
          AgentEventsHandler.getHeader(
              tenantId,
              EventType.INTERACTION_EVENTS,
              msgId,
              userId,
              "",
              false,
              1,
              interactionId));

      customerMessage.put("payLoad", customerPayload.toJSON());

      AgentEventsHandler.sendMessageToAgent(tenantId, sccMainUserId, customerMessage.toString());

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Sends a conference success notice with status 1, the message id, the interaction id and the
   * message's JSON. The included ids, excluded ids and exclusion reasons are added only when they
   * are not null.
   */
  public static void sendChatConferenceSuccessMessageToAgent(
      Long tenantId,
      Long userId,
      String interactionId,
      ChatMessage chatMessage,
      int msgId,
      Long sccMainUserId,
      JSONArray excludedUsersId,
      JSONArray includedUsersId,
      JSONArray excludedReasons) {
    try {
      if (interactionId == null) {
        return;
      }

      JSONObject payLoad = new JSONObject();

      payLoad.put("status", 1);
      payLoad.put("messageId", msgId);
      payLoad.put("interactionId", interactionId);
      payLoad.put("interaction", chatMessage.toJSON());
      if (excludedUsersId != null) {
        payLoad.put("excludedIds", excludedUsersId);
      }
      if (includedUsersId != null) {
        payLoad.put("includedIds", includedUsersId);
      }
      if (excludedReasons != null) {
        payLoad.put("excludedReasons", excludedReasons);
      }

      JSONObject customerMessage = new JSONObject();
      customerMessage.put(
          "context",
          AgentEventsHandler.getHeader(
              tenantId,
              EventType.INTERACTION_EVENTS,
              msgId,
              userId,
              "",
              false,
              1,
              interactionId));

      customerMessage.put("payLoad", payLoad);

      AgentEventsHandler.sendMessageToAgent(tenantId, sccMainUserId, customerMessage.toString());

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * send chat message to the chat client. If the message flow source is MW, only agent terminate
   * messages are passed on to the webhook.
   */
  public static void sendChatMessageToClientMW(
      Long tenantId, String interactionId, ChatMessage chatMessage, int msgId, Long userId,
      String msgFlowSrc) {
    // Same as sendChatMessageToClient, but passes the message flow source. With "MW", the chat
    // client is skipped and only agent terminates reach the webhook.
    sendChatMessageToClientInternal(tenantId, interactionId, chatMessage, msgId, userId, msgFlowSrc);
  }

  /**
   * Plain client send: with no flow source, the message always goes to both the webhook and the
   * chat client.
   */
  public static void sendChatMessageToClient(
      Long tenantId, String interactionId, ChatMessage chatMessage, int msgId, Long userId) {
    sendChatMessageToClientInternal(tenantId, interactionId, chatMessage, msgId, userId, null);
  }

  private static void sendChatMessageToClientInternal(
      Long tenantId, String interactionId, ChatMessage chatMessage, int msgId, Long userId,
      String msgFlowSrc) {
    try {
      if (interactionId == null) {
        return;
      }

      // An agent message cancels the interaction's pending timer before it is sent.
      if (msgId == MessageType.MSG_CHAT_AGENT_MESSAGE.getMsgId()) {
        Five9Timer.getInstance().cancelTimer(interactionId);
      }

      String sUserId = null;
      // userId is converted to an SCC id for VCC tenants and then to a JSON string for the
      // payload. A null userId passes null to the converter.
      if (userId != null) {
        // convert id to Scc one if vcc user
        Long integratedUserId = userId;
        if (SccAppContextUtil.getService(TenantsService.class)
            .tenantIsVCC(tenantId)) {
          integratedUserId = Tenants.getSCCUserId(tenantId, userId);
        }
        sUserId = Utilities.convertToJSONString(integratedUserId);
      }

      // if msgFlowSrc is neither null nor MW then continue with old flow
      // otherwise send message back to webhook
      if (msgFlowSrc != null && "MW".equals(msgFlowSrc)) {
        // MW flow: the chat client gets nothing. The webhook is called only for agent-terminate
        // messages, and it receives the unconverted userId.
        if ("MW".equals(msgFlowSrc)
            && msgId == MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId()) {
          WebhookInvokerFactory.create(tenantId, interactionId)
              .invokeMessage(interactionId, chatMessage, userId);
        }
      } else {
        // Other flows build a CHAT_CLIENT_EVENTS envelope with flag 1 around the converted
        // message.
        JSONObject customerMessage = new JSONObject();
        ClientMessage customerPayload = ToClientConverter.chat(msgId, interactionId, chatMessage,
            sUserId);
        customerMessage.put("context", AgentEventsHandler.getHeader(tenantId,
            EventType.CHAT_CLIENT_EVENTS, msgId, interactionId, "", false, 1, interactionId));
        customerMessage.put("payLoad", customerPayload.toJSON());

        // Typing notices go to the webhook's typing callback and every other message id to its
        // message callback. The webhook call comes before the chat client send.
        if (msgId != MessageType.MSG_CHAT_AGENT_TYPING.getMsgId()) {
          WebhookInvokerFactory.create(tenantId, interactionId).invokeMessage(interactionId,
              chatMessage, userId);
        } else {
          WebhookInvokerFactory.create(tenantId, interactionId).invokeTyping(interactionId,
              chatMessage, userId);
        }
        AgentEventsHandler.sendMessageToChatClient(tenantId, interactionId,
            customerMessage.toString());
      }
    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Error reply when no message was parsed. The webhook gets an error with no message, and then
   * the client gets a CHAT_CLIENT_EVENTS header with flag 0, the same flag the other error sender
   * uses and unlike the 1 used for normal messages.
   */
  public static void sendChatError(Long tenantId, String interactionId, int msgType) {
    try {
      if (interactionId == null) {
        return;
      }

      JSONObject errorMessage = new JSONObject();
      ClientMessage errorPayload =
          ToClientConverter.chatError(msgType, interactionId, null, null, null, null);

      errorMessage.put(
          "context",
          AgentEventsHandler.getHeader(
              tenantId,
              EventType.CHAT_CLIENT_EVENTS,
              msgType,
              interactionId,
              "",
              false,
              0,
              interactionId));

      errorMessage.put("payLoad", errorPayload.toJSON());
      WebhookInvokerFactory.create(tenantId, interactionId)
          .invokeError(interactionId, msgType, null);
      AgentEventsHandler.sendMessageToChatClient(
          tenantId, interactionId, errorMessage.toString());

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Looks up an SCC contact by email, within the tenant and VCC domain.
   */
  private static Author findSCCAuthorForChat(
      Long tenantId, Long vccDomainId, String authorEmail) {
    return SccAppContextUtil.getService(AuthorManagerService.class)
        .getContactByEmailInScc(tenantId, vccDomainId, authorEmail);
  }

  /**
   * Looks up a VCC contact by email, within the tenant and VCC domain.
   */
  private static Author findVCCAuthorForChat(
      Long tenantId, Long vccDomainId, String authorEmail) {
    return SccAppContextUtil.getService(AuthorManagerService.class)
        .getContactByEmailInVcc(tenantId, vccDomainId, authorEmail);
  }

  /**
   * Tries the social account handle first, when the contact has one and its type maps to an
   * account type, and falls back to email when that gives no author.
   */
  private static Author findSCCAuthorForConversation(Long tenantId, Long vccDomainId,
      String authorEmail, ChatAuthorContact chatAuthorContact) {
    Author lvAuthor = null;
    if (chatAuthorContact != null && chatAuthorContact.getSocialAccountHandle() != null) {
      String accountType = AuthorAccount.getTypeFromString(chatAuthorContact.getType());
      if (accountType != null) {
        lvAuthor = SccAppContextUtil.getService(AuthorManagerService.class)
            .getContactBySocialInScc(tenantId, vccDomainId, chatAuthorContact
                .getSocialAccountHandle(), accountType);
      }
    }
    if (lvAuthor == null) {
      lvAuthor = SccAppContextUtil.getService(AuthorManagerService.class)
          .getContactByEmailInScc(tenantId, vccDomainId, authorEmail);
    }
    return lvAuthor;
  }

  /**
   * Matches a VCC contact on up to three phone numbers plus the email. All three numbers are null
   * when no chat contact was given.
   */
  private static Author findVCCAuthorForConversation(Long tenantId, Long vccDomainId,
      String authorEmail, ChatAuthorContact chatAuthorContact) {
    Optional<ChatAuthorContact> chatAuthorContactOptional = Optional.ofNullable(chatAuthorContact);
    final String phoneNumber1 = chatAuthorContactOptional.map(ChatAuthorContact::getNumber1)
        .orElse(null);
    final String phoneNumber2 = chatAuthorContactOptional.map(ChatAuthorContact::getNumber2)
        .orElse(null);
    final String phoneNumber3 = chatAuthorContactOptional.map(ChatAuthorContact::getNumber3)
        .orElse(null);

    return SccAppContextUtil.getService(AuthorManagerService.class)
        .findMatchingVCCContact(tenantId, phoneNumber1, phoneNumber2, phoneNumber3, authorEmail);
  }

  /**
   * Replaces the author's id with the SCC contact id mapped to its VCC contact id. A null author
   * or a missing mapping leaves the id as it is.
   */
  private static void resetVCCAuthorId(Author author) {
    if (author != null) {
      String sccContactId =
          SccAppContextUtil.getService(AuthorManagerService.class)
              .getSccContactIdByVccId(
                  Long.toString(author.getVccContactId()),
                  Long.valueOf(author.getFive9DomainId()),
                  Long.valueOf(author.getTenantId()));

      if (sccContactId != null) {
        author.setId(sccContactId);
      }
    }
  }

  /**
   * Convenience overload: no cc, no bcc and no chat contact.
   */
  public static Interaction createInteraction(
      Long tenantId,
      String chatId,
      Long profileId,
      Long groupId,
      String title,
      String authorName,
      JSONArray customFields,
      String authorFirstName,
      String authorLastName,
      String authorEmail,
      String authorLocation,
      String authorTimezone,
      String source,
      int mediaType,
      ProfileOptions profileOptions,
      Long workedById,
      int wasResponded,
      String personId,
      int priority,
      boolean minimalData) {
    return createInteraction(
        tenantId,
        chatId,
        profileId,
        groupId,
        title,
        authorName,
        customFields,
        authorFirstName,
        authorLastName,
        authorEmail,
        authorLocation,
        authorTimezone,
        source,
        mediaType,
        profileOptions,
        workedById,
        wasResponded,
        personId,
        priority,
        minimalData,
        null,
        null, null);
  }

  /**
   * Convenience overload: cc and bcc addresses, but no chat contact.
   */
  public static Interaction createInteraction(
      Long tenantId,
      String chatId,
      Long profileId,
      Long groupId,
      String title,
      String authorName,
      JSONArray customFields,
      String authorFirstName,
      String authorLastName,
      String authorEmail,
      String authorLocation,
      String authorTimezone,
      String source,
      int mediaType,
      ProfileOptions profileOptions,
      Long workedById,
      int wasResponded,
      String personId,
      int priority,
      boolean minimalData,
      String ccAddresses,
      String bccAddresses) {
    return createInteraction(
        tenantId,
        chatId,
        profileId,
        groupId,
        title,
        authorName,
        customFields,
        authorFirstName,
        authorLastName,
        authorEmail,
        authorLocation,
        authorTimezone,
        source,
        mediaType,
        profileOptions,
        workedById,
        wasResponded,
        personId,
        priority,
        minimalData,
        ccAddresses,
        bccAddresses,
        null);
  }

  /*
   * Build interaction
   */
  public static Interaction createInteraction(
      Long tenantId,
      String chatId,
      Long profileId,
      Long groupId,
      String title,
      String authorName,
      JSONArray customFields,
      String authorFirstName,
      String authorLastName,
      String authorEmail,
      String authorLocation,
      String authorTimezone,
      String source,
      int mediaType,
      ProfileOptions profileOptions,
      Long workedById,
      int wasResponded,
      String personId,
      int priority,
      boolean minimalData,
      String ccAddresses,
      String bccAddresses,
      ChatAuthorContact chatAuthorContact) {

    // Builds a new Interaction with the given id and tenant. Any exception, including one from the
    // author lookups, is logged, and null is returned.
    try {
      Interaction lvItem = new Interaction(minimalData);
      lvItem.setId(chatId);
      lvItem.setTenantId(tenantId.toString());

      // The start time has to be set first, because initializeInteraction copies it into
      // datePublished.
      lvItem.setStartTime((System.currentTimeMillis() / 1000));
      initializeInteraction(
          lvItem,
          profileId,
          groupId,
          title,
          authorName,
          customFields,
          source,
          mediaType,
          workedById,
          wasResponded,
          priority,
          ccAddresses,
          bccAddresses);

      // Semicolon-separated author emails give one AuthorContact per address, all with the same
      // name, location and contact.
      String[] emailAddresses =
          (authorEmail != null && authorEmail.contains(";"))
              ? authorEmail.split(";")
              : new String[] {authorEmail}; // handle multiple author email addresses
      // The loop runs in reverse. Each initializeAuthor call overwrites author, mAuthor and
      // personId, so the first address wins: "a@x;b@x" resolves b and then a, leaving a's contact
      // on the item. Every address is still looked up and may create contacts.
      for (int i = emailAddresses.length - 1; i >= 0; i--) {
        AuthorContact author =
            new AuthorContact()
                .setFirstname(authorFirstName)
                .setLastname(authorLastName)
                .setEmail(emailAddresses[i])
                .setLocation(authorLocation)
                .setTimezone(authorTimezone)
                .setContact(chatAuthorContact);
        initializeAuthor(lvItem, author);
      }
      return lvItem;
    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
      return null;
    }
  }

  /*
   * Initialize interaction
   */
  public static void initializeInteraction(
      Interaction interaction,
      Long profileId,
      Long groupId,
      Long vccGroupId,
      String title,
      String authorName,
      JSONArray customFields,
      String source,
      int mediaType,
      Long workedById,
      int wasResponded,
      int priority,
      String ccAddresses,
      String bccAddresses) {
    // Runs the main overload and then sets the VCC group id, which that overload does not touch.
    initializeInteraction(
        interaction,
        profileId,
        groupId,
        title,
        authorName,
        customFields,
        source,
        mediaType,
        workedById,
        wasResponded,
        priority,
        ccAddresses,
        bccAddresses);
    interaction.setVccGroupId(vccGroupId);
  }

  /*
   * Initialize interaction
   */
  public static void initializeInteraction(
      Interaction interaction,
      Long profileId,
      Long groupId,
      String title,
      String authorName,
      JSONArray customFields,
      String source,
      int mediaType,
      Long workedById,
      int wasResponded,
      int priority,
      String ccAddresses,
      String bccAddresses) {
    // Sets most fields to fixed neutral values. Two address fields are reused: bcc addresses go
    // into pictureURL and cc addresses into videoURL, and each becomes "" when null.
    interaction.setLIFO(true);
    // profileId must not be null, because toString would throw.
    interaction.setProfileId(profileId.toString());
    interaction.setSCCProfileId(profileId.toString());
    interaction.setSocialItemId(interaction.getId());
    interaction.setSource(source);
    interaction.setUrl("");
    interaction.setTitle(title);
    interaction.setPublicationId("");
    interaction.setAuthorAccount(authorName);
    // datePublished copies startTime, so startTime must already be set on the interaction.
    interaction.setDatePublished(Long.valueOf(interaction.getStartTime()));
    interaction.setMediatype(mediaType);
    interaction.setInfluenceScore(0.0);
    // The priority is stored as relevancy. handleNewChatRequest reads it back from there as the
    // ACD priority for chats returning from the interaction service.
    interaction.setRelevancy(priority);
    // The cast unboxes workedById, so a null value throws NullPointerException.
    interaction.setWorkedById((long) workedById);
    interaction.setDispositionId(String.valueOf(DispositionType.DISPOSITION_NOT_DEFINED.getId()));
    interaction.setWasResponded(wasResponded);
    interaction.setItemStartData(title);
    interaction.setNLUTask(0);
    interaction.setNLUTime(0L);
    interaction.setRulesTask(0);
    interaction.setRulesTime(0L);
    interaction.setNBATask(0);
    interaction.setNBATime(0l);
    interaction.setLang("");
    interaction.setLinkURL("");
    interaction.setLinkCaption("");
    interaction.setIconURL("");
    interaction.setLikeCount(0L);
    if (bccAddresses != null) {
      interaction.setPictureURL(bccAddresses);
    } else {
      interaction.setPictureURL("");
    }
    interaction.setDescription("");
    interaction.setPlace("");
    if (ccAddresses != null) {
      interaction.setVideoURL(ccAddresses);
    } else {
      interaction.setVideoURL("");
    }
    interaction.setParentId("");
    interaction.setTelligentId("");
    interaction.setItemResponseData("0");
    interaction.setTopicThreadId("-1");
    interaction.setTopic("");
    interaction.setAssignedTime(0l);
    interaction.setLockByName("");
    interaction.setSentiment(0.0);
    interaction.setSpam(0.0);
    interaction.setCluserId(-1L);
    // The same id fills groupId and sccGroupId here. For chats returning from the interaction
    // service, handleNewChatRequest later replaces groupId with the VCC skill id.
    interaction.setGroupId(groupId);
    interaction.setSccGroupId(groupId);

    // The custom fields are stored both as the chat custom fields and as the reply-data string. A
    // null array leaves both fields unchanged.
    if (customFields != null) {
      interaction.setChatCustomFields(customFields);
      interaction.setReplyData(customFields.toString());
    }
    SCCDataService sccDataService =
        SccAppContextUtil.getService(SCCDataService.class);
    // The skill name is looked up by the tenant id parsed from the interaction, so the tenant id
    // must be set and numeric.
    interaction.setSkillName(
        sccDataService.getGroupName(Long.parseLong(interaction.getTenantId()), groupId));
  }

  /*
   * initialize author
   */
  public static void initializeAuthor(Interaction interaction, AuthorContact chatAuthor) {
    // Finds or creates matching VCC and SCC contacts, links them, and sets author, mAuthor and
    // personId on the interaction. Database inserts and updates happen along the way.
    String authorEmail = chatAuthor.getEmail();
    ChatAuthorContact chatAuthorContact = chatAuthor.getContact();
    Long tenantId = Long.valueOf(interaction.getTenantId());
    Tenant tenant =
        SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);

    // A tenant that cannot be found gives -1 for both the VCC domain and the partition.
    Long vccDomain = (tenant != null) ? tenant.getFive9domainId() : -1L;
    Long partitionId = (tenant != null) ? tenant.getFive9partitionid() : -1L;
    Author sccAuthor = null;
    Author vccAuthor = null;
    String authorId = null;
    boolean linkContacts = false;

    ContactService contactService =
        SccAppContextUtil.getService(ContactService.class);
    String emailFieldName = contactService.getTenantEmailField(tenantId);

    // Email-only lookup when the author asks for it. Otherwise a conversation lookup by phone and
    // email runs; a match without an email gets the chat's email written back to VCC, and its id
    // is swapped for the mapped SCC id.
    if (chatAuthor.useEmailLookup()) {
      vccAuthor = findVCCAuthorForChat(tenantId, vccDomain, authorEmail);
    } else {
      vccAuthor =
          findVCCAuthorForConversation(tenantId, vccDomain, authorEmail, chatAuthorContact);
      if (vccAuthor != null && StringUtils.isEmpty(vccAuthor.getEmail())) {
        vccAuthor.setEmail(authorEmail);
        contactService.updateVCCContactEmail(vccDomain, tenantId, emailFieldName, vccAuthor);
        vccAuthor.setAuthorName();
      }
      resetVCCAuthorId(vccAuthor);
    }
    // 1. check if we find matching vcc contact
    if (vccAuthor != null) {
      LOGGER.debug("Vcc contact found");
      // authorId is the SCC id mapped from the VCC contact. It stays null when there is no VCC
      // match or no mapping.
      authorId =
          SccAppContextUtil.getService(AuthorManagerService.class)
              .getSccContactIdByVccId(
                  Long.toString(vccAuthor.getVccContactId()), vccDomain, tenantId);
    }

    // 2. check if no vcc but scc match
    if (authorId == null) {
      // No mapping: the SCC search tries email first, then social handle and email. linkContacts
      // is set even when nothing is found.
      sccAuthor = findSCCAuthorForChat(tenantId, vccDomain, authorEmail);
      if (sccAuthor == null) {
        sccAuthor = findSCCAuthorForConversation(tenantId, vccDomain, authorEmail, chatAuthorContact);
      }
      // Linking is requested here even when no SCC author is found; the VCC contact id checked
      // below decides whether the link is actually made.
      linkContacts = true; // We need to link any found contacts
    } else {
      // A mapping exists, so the SCC author is loaded by id. If that load returns null, the copy
      // step below still runs when a VCC author was found.
      sccAuthor =
          SccAppContextUtil.getService(SCCDataService.class)
              .loadAuthorById(tenantId, vccDomain, authorId);
    }

    //     3. check if there is vcc match but no scc match
    if (vccAuthor != null && sccAuthor == null) {
      LOGGER.debug("Copy vcc contact details to scc");
      // From here sccAuthor and vccAuthor are the same object, so later setId calls on vccAuthor
      // also change sccAuthor. It gets a generated id and is saved as a new SCC author.
      sccAuthor = vccAuthor;
      sccAuthor.setId(IdGenerator.generate());
      sccAuthor.setAuthorName();
      insertNewSCCAuthor(sccAuthor);
      linkContacts = true;
    }

    //     4. Check if there is no vcc match but there is scc match
    if (vccAuthor == null && sccAuthor != null) {
      LOGGER.debug("Copy scc contact details to vcc");
      // Aliased again: the SCC contact object is inserted into VCC using the tenant's email field.
      vccAuthor = sccAuthor;

      contactService.insertContactByDatabase(partitionId, tenantId, emailFieldName, vccAuthor);
      linkContacts = true;
    }

    // 5. If no match in either system create a new vcc contact
    if (vccAuthor == null) {
      LOGGER.debug("Insert new VCC Author");
      // Neither system has a match, so a VCC contact is built from the chat data.
      vccAuthor =
          insertNewVCCContact(
              interaction,
              chatAuthor.getFirstname(),
              chatAuthor.getLastname(),
              authorEmail,
              chatAuthor.getLocation(),
              chatAuthor.getTimezone(),
              chatAuthorContact);
      linkContacts = true;
    }

    // 6. If we only found vcc contact we will create a new scc contact
    if (sccAuthor == null && authorId == null) {
      // This step runs exactly when the previous one did: the branches above fill sccAuthor in
      // every other case. The new VCC contact object is also saved as the SCC author.
      LOGGER.debug("Insert new SCC Author");
      sccAuthor = vccAuthor;
      // An email longer than 128 characters is stored empty and logged; a shorter one is copied as
      // given.
      if ((authorEmail != null) && (authorEmail.length() > MAX_EMAIL_LENGTH)) {
        sccAuthor.setEmail("");
        LOGGER.warn("Email is more than {} characters, ignoring", MAX_EMAIL_LENGTH);
      } else {
        sccAuthor.setEmail(authorEmail);
      }
      sccAuthor.setLocationName(chatAuthor.getLocation());
      sccAuthor.setTimezone(chatAuthor.getTimezone());
      sccAuthor.setAuthorName();
      SOLRAuthorRequests.saveNewAuthorInDatabase(sccAuthor);
      linkContacts = true;
    }

    // The final SCC id is the mapped id when one was found, otherwise the SCC author's id. Through
    // the shared object it is also set on vccAuthor.
    authorId = (authorId != null ? authorId : sccAuthor.getId());
    vccAuthor.setId(authorId);

    // The SCC to VCC mapping is written only when contact work happened and the VCC contact id is
    // not -1.
    if (linkContacts && vccAuthor.getVccContactId() != -1L) {
      SOLRAuthorRequests.sccToVccMapping(vccAuthor);
    }

    // A VCC contact id of -1 removes any mapping for authorId. The author name falls back to
    // "Unknown" when there is no SCC author.
    if (vccAuthor.getVccContactId() == -1L) {
      LOGGER.debug("VCC Contact creation failed so delete the SCC-VCC mapping");
      SOLRAuthorRequests.deleteSccToVccIdMapping(authorId, tenantId);
      interaction.setAuthor((sccAuthor != null) ? sccAuthor.getName() : "Unknown");
      interaction.setmAuthor(sccAuthor);
    } else {
      interaction.setAuthor(sccAuthor.getName());
      // vccAuthor's id becomes the VCC contact id. When the two variables share one object,
      // mAuthor then carries that id as well, while personId keeps authorId.
      vccAuthor.setId(Long.toString(vccAuthor.getVccContactId()));
      interaction.setmAuthor(sccAuthor);

      // The VCC contact's first number is replaced with the chat's number when the chat supplies
      // one and the stored number is null, equals the fixed literal, or equals the tenant's
      // default number.
      if (chatAuthorContact != null && chatAuthorContact.getNumber1() != null &&
          (vccAuthor.getNumber1() == null
              || "5555550100".equals(vccAuthor.getNumber1())
              || contactService.getDefaultPhoneNumber(tenantId).equals(vccAuthor.getNumber1()))) {
        // update VCC contact
        LOGGER.debug("Update contact[{}] from default to real number",
            vccAuthor.getVccContactId());
        contactService
            .updateVCCContactNumber1(
                vccDomain, tenantId, vccAuthor.getVccContactId(), chatAuthorContact.getNumber1());
        LOGGER.debug("Update contact[{}] finished", vccAuthor.getVccContactId());
      }
    }

    // personId is the SCC contact id. saveAuthor writes it to the database, and stickiness later
    // looks up agents by it.
    interaction.setPersonId(authorId);
  }

  /**
   * Builds a VCC contact from chat data, with address, phone, company and gender fields and a
   * social account when a handle exists, then inserts it. initializeAuthor treats a VCC contact id
   * of -1 on the result as a failed creation.
   */
  private static Author insertNewVCCContact(
      Interaction interaction,
      String authorFirstName,
      String authorLastName,
      String authorEmail,
      String authorLocation,
      String authorTimezone,
      ChatAuthorContact chatAuthorContact) {
    Long tenantId = Long.valueOf(interaction.getTenantId());
    Tenant tenant =
        SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);

    Long vccDomain = (tenant != null) ? tenant.getFive9domainId() : -1L;
    Long partitionId = (tenant != null) ? tenant.getFive9partitionid() : -1L;
    ContactService contactService =
        SccAppContextUtil.getService(ContactService.class);
    String emailFieldName = contactService.getTenantEmailField(tenantId);

    Author vccAuthor =
        AuthorManagerService.createAuthor(Long.valueOf(interaction.getTenantId()), vccDomain);

    vccAuthor.setTenantId(interaction.getTenantId());

    vccAuthor.setFname(authorFirstName);
    vccAuthor.setLname(authorLastName);
    vccAuthor.setEmail(authorEmail);
    vccAuthor.setLocationName(authorLocation);
    vccAuthor.setTimezone(authorTimezone);

    if (chatAuthorContact != null) {
      vccAuthor.setCity(chatAuthorContact.getCity());
      vccAuthor.setCompany(chatAuthorContact.getCompany());
      vccAuthor.setGender(chatAuthorContact.getGender());
      vccAuthor.setNumber1(chatAuthorContact.getNumber1());
      vccAuthor.setNumber2(chatAuthorContact.getNumber2());
      vccAuthor.setNumber3(chatAuthorContact.getNumber3());
      vccAuthor.setState(chatAuthorContact.getState());
      vccAuthor.setStreet(chatAuthorContact.getStreet());
      vccAuthor.setZip(chatAuthorContact.getZip());

      // The social account gets handle id, name, image and profile URL, and the mapped account
      // type, which is null when the type string is not recognized.
      if (chatAuthorContact.getSocialAccountHandle() != null) {
        SOLRAuthorAccount solrAuthorAccount = new SOLRAuthorAccount();
        solrAuthorAccount.putField(
                SOLRAuthorAccount.fieldsNames.handle_id.name(),
                chatAuthorContact.getSocialAccountHandle());
        solrAuthorAccount.putField(
                SOLRAuthorAccount.fieldsNames.handle_name.name(),
                chatAuthorContact.getSocialAccountName());
        solrAuthorAccount.putField(
                SOLRAuthorAccount.fieldsNames.image_url.name(),
                chatAuthorContact.getSocialAccountImageUrl());
        solrAuthorAccount.putField(
                SOLRAuthorAccount.fieldsNames.profile_url.name(),
                chatAuthorContact.getSocialAccountProfileUrl());
        solrAuthorAccount.putField(
                SOLRAuthorAccount.fieldsNames.type.name(),
                AuthorAccount.getTypeFromString(chatAuthorContact.getType()));
        vccAuthor.addAccounts(solrAuthorAccount);
      }
    }

    vccAuthor.setAuthorName();
    contactService.insertContactByDatabase(partitionId, tenantId, emailFieldName, vccAuthor);
    return vccAuthor;
  }

  /**
   * Saves a new SCC author; used for the VCC-to-SCC copy.
   */
  private static void insertNewSCCAuthor(Author sccAuthor) {
    SOLRAuthorRequests.saveNewAuthorInDatabase(sccAuthor);
  }

  /**
   * Runs only for conversation chats: it resolves the author, stores personId and author, and
   * emits contact-updated. Errors are logged, and other chat types are left unchanged.
   */
  private static void initializeAndSaveAuthor(
      Long tenantId, Interaction interaction, AuthorContact lvAuthorContact) {

    ConversationType conversationType = ConversationType.getConversationType(
        interaction.getMediatype(), interaction.getSubmediaType());

    if (conversationType != null) {
      try {
        initializeAuthor(interaction, lvAuthorContact);
        saveAuthor(tenantId, interaction);
        KafkaEventGenerator.getInstance().sendInteractionContactUpdatedEvent(tenantId, interaction);
      } catch (Exception e) {
        LOGGER.error("Unexpected error", e);
      }
    }
  }

  /**
   * Same steps for a chat returning from the interaction service, fed from body.contactData. They
   * are skipped when that object is empty or parseAuthor returns null.
   */
  private static void initializeAndSaveAuthorFromIvr(
      Long tenantId, Interaction interaction, JSONObject body) {

    ConversationType conversationType = ConversationType.getConversationType(
        interaction.getMediatype(), interaction.getSubmediaType());

    if (conversationType != null) {
      JSONObject contactData = JSONUtil.getJSONObject(body, "contactData");
      if (contactData.length() != 0) {
        AuthorContact authorContact = AuthorContact.parseAuthor(contactData);
        if (authorContact != null) {
          try {
            initializeAuthor(interaction, authorContact);
            saveAuthor(tenantId, interaction);
            KafkaEventGenerator.getInstance()
                .sendInteractionContactUpdatedEvent(tenantId, interaction);
          } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
          }
        }
      }
    }
  }

  /*
   * Save item to database
   */
  private static boolean saveAuthor(Long tenantId, Interaction sItem) {
    // Writes only the personId and author columns of socialitems. A null item returns false
    // without running a query.
    if (sItem == null) {
      return false;
    }
    return SccAppContextUtil.getService(SCCDataService.class)
        .updateSCCWithQuery(
            tenantId,
            "UPDATE socialitems set personId = ?, author = ?  where id = ?",
            sItem.getPersonId(),
            sItem.getAuthor(),
            sItem.getId());
  }

  /** parse custom fields and get field title */
  private static String getTitleFromCustomFields(List<CustomField> listOfCustomFields) {
    // Returns the value of the first custom field marked as title, or "" for a null, empty or
    // title-less list.
    if (listOfCustomFields == null || listOfCustomFields.isEmpty()) {
      return "";
    }
    for (CustomField currentField : listOfCustomFields) {
      if (currentField.isTitleField()) {
        return currentField.getValue();
      }
    }
    return "";
  }

  /**
   * parse custom fields and convert to map in order to add it to the custom variables handler.
   */
  private static Map<String, Object> convertCustomFieldsToMap(
      List<CustomField> listOfCustomFields) {

    // A null or empty list gives an empty HashMap, and a later duplicate key overwrites an earlier
    // one. The map stays mutable because dispatchNewChat2IntrxSvc adds variables to it.
    Map<String, Object> map = new HashMap<>();
    if (listOfCustomFields == null || listOfCustomFields.isEmpty()) {
      return map;
    }
    for (CustomField currentField : listOfCustomFields) {
      map.put(currentField.getKey(), currentField.getValue());
    }
    return map;
  }

  /** parse custom fields and get the field question */
  private static String getQuestionFromCustomFields(List<CustomField> listOfCustomFields) {
    // Returns the value of the first field whose key equals "question", ignoring case, or "" when
    // there is none.
    if (listOfCustomFields == null || listOfCustomFields.isEmpty()) {
      return "";
    }
    for (CustomField currentField : listOfCustomFields) {
      if ("question".compareToIgnoreCase(currentField.getKey()) == 0) {
        return currentField.getValue();
      }
    }
    return "";
  }

  /**
   * Get all the users from a specific group
   */
  public static List<Long> getUsersFromGroup(Long tenantId, Long groupId) {

    LOGGER.debug("group [{}]", groupId);

    // RLIKE matches the group regex below against the groups text column of activelogins for this
    // tenant.
    String lvQuery = "SELECT userId FROM activelogins WHERE tenantId = ? AND `groups` RLIKE ?";
    // For group 42 the regex is .*(\[|\,|"id":)42(\]|\,|\}).*, so the id must follow "[", "," or
    // "id": and come before "]", "," or "}". "[12,42]" and {"id":42} match, while "[142]" and
    // "[420]" do not.
    String groupPredicate =
        ".*(\\[|\\,|\"id\":)" + groupId + "(\\]|\\,|\\}).*";

    return SccAppContextUtil.getService(SCCDataService.class)
        .getLoggedInUsersByGroup(tenantId, lvQuery, groupPredicate);
  }

  // ###################################### socialitems ################################################################

  public static boolean updateChatSocialItems(Long tenantId, String chatId) {

    // Sets resDate to the current time in epoch seconds for the chat's socialitems row.
    String lvQuery = "UPDATE socialitems SET resDate = ? WHERE id = ?";

    return SccAppContextUtil.getService(SCCDataService.class)
        .updateSCCWithQuery(tenantId, lvQuery, System.currentTimeMillis() / 1000, chatId);
  }

  /**
   * Add each individual message to the chat transcript
   */
  public static boolean updateChatData(Long tenantId, String chatId, ChatMessage chatMessage) {
    // Adds one message to the transcript and returns true only when the update succeeds.
    // Exceptions are logged and give false.
    boolean status = false;
    try {
      LOGGER.debug("Update socialitemsdata fulldata for chatId[{}]", chatId);

      // The JSON goes through TextUtil's system-message filter. If filtering fails, the unfiltered
      // text is stored.
      String jsonEntry = chatMessage.toJSON();
      if (jsonEntry != null) {
        TextUtil txtUtil = new TextUtil();
        try {
          jsonEntry = txtUtil.filterOutSightcallMessages(jsonEntry);

        } catch (Exception e) {
          LOGGER.error("Error while trying to filter out Sightcall's system messages", e);
        }
      }

      // CONCAT_WS skips NULL, and IF turns an empty fulldata into NULL, so the first entry gets no
      // leading comma. "" plus {"b":2} gives {"b":2}; {"a":1} plus {"b":2} gives {"a":1},{"b":2},
      // a bracketless list that processCustomerChatTranscript later parses with convert2JSONArray.
      String lvQuery =
          "UPDATE socialitemsdata "
              + "SET fulldata = CONCAT_WS(',', IF(LENGTH(fulldata)>0, fulldata, NULL), ?) WHERE id = ?";

      status =
          SccAppContextUtil.getService(SCCDataService.class)
              .updateSCCWithQuery(tenantId, lvQuery, jsonEntry, chatId);

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
    return status;
  }

  /**
   * INSERT IGNORE leaves an existing row for the id unchanged, so calling this again does not
   * reset wasTerminated. A null user list is stored as "[]".
   */
  public static boolean insertChatSpecificData(
      Long tenantId, String chatId, int wasTerminated, JSONArray users) {

    String lvQuery = "INSERT IGNORE INTO chatitems(id,tenantId,wasTerminated,usernames) VALUES(?,?,?,?)";

    return SccAppContextUtil.getService(SCCDataService.class)
        .updateSCCWithQuery(
            tenantId, lvQuery, chatId, tenantId, wasTerminated,
            users != null ? users.toString() : "[]");
  }

  /**
   * Resets workedById to 0 in the database only; the Interaction object in memory is not changed.
   */
  public static boolean setDefaultWorkedById(Long tenantId, String chatId) {
    LOGGER.debug("ChatId[{}]", chatId);

    String lvQuery = "UPDATE socialitems set workedById=0 where tenantId=? AND id=?";

    return SccAppContextUtil.getService(SCCDataService.class)
        .updateSCCWithQuery(tenantId, lvQuery, tenantId, chatId);
  }

  /**
   * Updates only the usernames column. A null list returns false without running a query.
   */
  public static boolean updateChatSpecificData(Long tenantId, String chatId, JSONArray usernames) {
    LOGGER.debug("updateChatSpecificData without setting wasTerminated");
    if (usernames == null) {
      return false;
    }

    String lvQuery = "UPDATE chatitems set usernames = ? WHERE id = ?";

    return SccAppContextUtil.getService(SCCDataService.class)
        .updateSCCWithQuery(tenantId, lvQuery, usernames.toString(), chatId);
  }

  /**
   * With a user list, both columns are updated; with null, only wasTerminated changes.
   * autoCloseChat uses the second form.
   */
  public static boolean updateChatSpecificData(
      Long tenantId, String chatId, int wasTerminated, JSONArray usernames) {
    LOGGER.debug("updateChatSpecificData");
    if (usernames != null) {

      String lvQuery = "UPDATE chatitems set wasTerminated= ?,usernames=? WHERE id = ?";
      return SccAppContextUtil.getService(SCCDataService.class)
          .updateSCCWithQuery(tenantId, lvQuery, wasTerminated, usernames.toString(), chatId);
    } else {

      String lvQuery = "UPDATE chatitems set wasTerminated= ? WHERE id = ?";
      return SccAppContextUtil.getService(SCCDataService.class)
          .updateSCCWithQuery(tenantId, lvQuery, wasTerminated, chatId);
    }
  }

  /**
   * Is chat already terminated
   */
  public static boolean isChatAlreadyTerminated(Long tenantId, String chatId) {
    // The disposition from socialitems_ext takes precedence over the one on socialitems, through
    // IFNULL.
    String lvQuery =
        "SELECT wasTerminated, IFNULL(ext.dispositionId, s.dispositionId) AS dispositionId,"
            + " workedById "
            + "FROM chatitems c "
            + " LEFT JOIN socialitems_ext as ext ON c.id = ext.socialitems_id"
            + " LEFT JOIN socialitems s on c.id = s.id "
            + " WHERE s.id = ?";

    ItemTerminated itemTerminated =
        SccAppContextUtil.getService(SCCDataService.class)
            .getItemTerminated(tenantId, lvQuery, chatId);
    // A chat counts as terminated when wasTerminated is above 0 or its disposition marks a
    // cancelled preview. No row gives false.
    if (itemTerminated != null) {
      long lvDispositionId = itemTerminated.getDispositionId();
      boolean itemClosed = DispositionHandler.isPreviewChatCancelled(lvDispositionId);
      return itemTerminated.getWasTerminated() > 0 || itemClosed;
    }
    return false;
  }

  /** is chat still active */
  public static boolean isChatStillActiveWithAgent(Long tenantId, String chatId, Long userId) {
    // Uses the same query as isChatAlreadyTerminated. The result is true only when the preview is
    // not cancelled, wasTerminated is 0 and workedById equals userId; no row gives false.
    boolean stillactive = false;
    String lvQuery =
        "SELECT wasTerminated, IFNULL(ext.dispositionId, s.dispositionId) AS dispositionId,"
            + " workedById "
            + "FROM chatitems c "
            + " LEFT JOIN socialitems_ext as ext ON c.id = ext.socialitems_id"
            + " LEFT JOIN socialitems s on c.id = s.id "
            + " WHERE s.id = ?";

    ItemTerminated itemTerminated =
        SccAppContextUtil.getService(SCCDataService.class)
            .getItemTerminated(tenantId, lvQuery, chatId);
    if (itemTerminated != null) {
      Long lvDispositionId = itemTerminated.getDispositionId();
      boolean itemClosed = DispositionHandler.isPreviewChatCancelled(lvDispositionId);
      stillactive =
          !itemClosed
              && itemTerminated.getWasTerminated().compareTo(0) == 0
              && itemTerminated.getWorkedById().compareTo(userId) == 0;
    }
    return stillactive;
  }

  /** does agent has active chat */
  public static boolean doesAgentHaveRNActiveChat(Long tenantId, Long userId) {
    // Looks only at chat items whose id starts with "RN", that are worked by userId, not
    // terminated and not responded. Any such row gives true.
    String lvQuery =
        "SELECT c.id as id FROM socialitems s INNER JOIN chatitems c ON s.id = c.id WHERE s.mediatype="
            + MediaType.CHAT.getId()
            + " AND s.workedById = "
            + userId
            + " AND c.id LIKE 'RN%' AND c.wasTerminated = 0 AND s.wasResponded = 0";

    List<String> itemIds =
        SccAppContextUtil.getService(SCCDataService.class)
            .getListOfItemIds(tenantId, lvQuery);

    return !itemIds.isEmpty();
  }

  /**
   * Does nothing for non-VCC tenants. Otherwise it sends the refuse-interaction payload with the
   * user id in an AGENT_EVENTS header to the agent-statuses destination that sendVCCStatusMessage
   * also uses.
   */
  public static void sendVCCrefuseInteractionMessage(Long tenantId, Long userId) {
    try {
      if (!SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(tenantId)) {
        return;
      }

      JSONObject customerMessage = new JSONObject();
      ClientMessage customerPayload = ToClientConverter.refuseInteraction();

      customerMessage.put(
          "context",
          AgentEventsHandler.getHeader(
              tenantId,
              EventType.AGENT_EVENTS,
              MessageType.MSG_AGENT_VCC_REFUSE_INTERACTION.getMsgId(),
              userId,
              "",
              false,
              1,
              ""));

      customerMessage.put("payLoad", customerPayload.toJSON());
      OutBoundMessage obMsg =
          new OutBoundMessage(
              tenantId.toString(),
              "",
              "five9.AGENT_STATUSES",
              customerMessage.toString());
      MessageServiceHelper.basicSend(obMsg);

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Sends all statuses in one message, with header user id -1, to the direct status destination,
   * passing true as the last OutBoundMessage argument. A null list throws inside the try block,
   * and the error is logged.
   */
  public static void sendVCCAgentACDStatusMessage(Long tenantId, List<VCCStatus> userStatuses) {
    try {
      LOGGER.debug("Number Of Users: {}", userStatuses.size());
      JSONObject customerMessage = new JSONObject();
      JSONObject statuses = new JSONObject();
      JSONArray statusesArray = new JSONArray();

      for (VCCStatus currentUserStatus : userStatuses) {
        JSONObject status = currentUserStatus.toJSON();
        LOGGER.trace("User status: {}", status);
        statusesArray.put(status);
      }

      statuses.put("statuses", statusesArray);
      customerMessage.put(
          "context",
          AgentEventsHandler.getHeader(
              tenantId,
              EventType.AGENT_EVENTS,
              MessageType.MSG_AGENT_VCC_AGENTS_STATUS.getMsgId(),
              -1L,
              "",
              false,
              1,
              ""));

      customerMessage.put("payLoad", statuses);

      OutBoundMessage obMsg =
          new OutBoundMessage(
              tenantId.toString(),
              "",
              "five9.AGENT_STATUSES_DIRECT",
              customerMessage.toString(),
              true);
      MessageServiceHelper.basicSend(obMsg);

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Only for VCC tenants. When videoCount is 0 or less and the tenant allows calls on chat, the
   * status sent becomes 0. For example, status 4 with videoCount 0 is sent as 0, and with
   * videoCount 1 it stays 4.
   */
  public static void sendVCCStatusMessage(
      Long tenantId, Long userId, Integer statusId, int videoCount) {

    try {
      Integer statusIdValue = statusId;
      LOGGER.debug("userId[{}] statusId[{}] ", userId, statusIdValue);

      if (!SccAppContextUtil.getService(TenantsService.class)
          .tenantIsVCC(tenantId)) {
        return;
      }
      if (videoCount <= 0) {
        Tenant tenant =
            SccAppContextUtil.getService(TenantsService.class).getTenant(
                tenantId);
        if (tenant != null) {
          if (tenant.getAllowCallsOnChat()) {
            statusIdValue = 0;
          }
          LOGGER.debug(
              "AllowCallsOnChat [{}], statusId[{}]", tenant.getAllowCallsOnChat(), statusIdValue);
        } else {
          // If the tenant cannot be loaded, the given status is still sent unchanged.
          LOGGER.error("Failed to load tenant[{}]", tenantId);
        }
      }
      JSONObject customerMessage = new JSONObject();
      ClientMessage customerPayload = ToClientConverter.vccStatus(statusIdValue);

      customerMessage.put(
          "context",
          AgentEventsHandler.getHeader(
              tenantId,
              EventType.AGENT_EVENTS,
              MessageType.MSG_AGENT_VCC_STATUS.getMsgId(),
              userId,
              "",
              false,
              1,
              ""));

      customerMessage.put("payLoad", customerPayload.toJSON());
      OutBoundMessage obMsg =
          new OutBoundMessage(
              tenantId.toString(),
              "",
              "five9.AGENT_STATUSES",
              customerMessage.toString());
      MessageServiceHelper.basicSend(obMsg);

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Hands a transcript-processing request to ACServiceHelper.execute, with the interaction id and
   * the sender email in header and body. It does not build the transcript here; errors are logged.
   */
  public static void submitChatTranscriptRequest(
      Long tenantId, Interaction interaction, String fromEmail) {
    try {
      JSONObject header = new JSONObject();
      header.put("msgType", MessageType.AC_INTERNAL_PROCESS_CHAT_TRANSCRIPT.getMsgId());
      header.put("tenantId", tenantId);
      header.put("interactionId", interaction.getId());

      JSONObject body = new JSONObject();
      body.put("interactionId", interaction.getId());
      body.put("fromEmail", fromEmail);

      JSONObject message = new JSONObject();
      message.put("header", header);
      message.put("body", body);
      ACServiceHelper.execute(message);

    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  /**
   * Builds the transcript email content. It loads the author's time zone, builds the model, and
   * sets the subject to "Chat Transcript - " plus the model's subject, with a FreeMarker body. A
   * TemplateException gives null, and an IOException goes to the caller.
   */
  private static ChatTranscriptEmailData saveTranscript(
      Long tenantId,
      String interactionId,
      JSONArray fullJSONList,
      JSONArray replyJSONList,
      ChatTranscriptInfo chatInfo) throws IOException {
    String timeZone = SccAppContextUtil.getService(SCCDataService.class)
        .getAuthorTimeZone(tenantId, interactionId);
    ChatTranscriptService chatTranscriptService =
        SccAppContextUtil.getService(ChatTranscriptService.class);

    CustomerChatTranscriptInfo customerChatTranscriptInfo =
        chatTranscriptService.createModel(
            fullJSONList,
            replyJSONList,
            chatInfo,
            timeZone);

    String subject = String
        .format("Chat Transcript - %s", customerChatTranscriptInfo.getSubject());

    try {
      return new ChatTranscriptEmailData(
          subject,
          chatTranscriptService.generateChatTranscriptBody(customerChatTranscriptInfo),
          customerChatTranscriptInfo.hasAttachments());
    } catch (TemplateException e) {
      LOGGER.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Process a chat transcript: save it to a file and send it by email to the customer, the
   * additional addresses of the profile and the email address provided by the customer.
   */
  public static void processCustomerChatTranscript(
      Long tenantId, Interaction interaction, boolean wasTerminated) {
    boolean didSend = false;
    try {
      TranscriptFulldata transFulldata =
          ChatProfileUtil.getChatTranscriptData(interaction.getId(), tenantId);
      TranscriptProfileInfo transcriptProfileInfo =
          ChatProfileUtil.getTranscriptProfileInfo(tenantId, transFulldata.getProfileId());
      // sendChatToCustomer equal to 1 enables sending to the author; additional addresses count
      // only when they are not blank.
      boolean bHasChatEmail = (transcriptProfileInfo.getSendChatToCustomer() == 1);
      String emailAddresses = transcriptProfileInfo.getSendChatEmailAddresses();
      boolean bHasAddnlEmail = ((emailAddresses != null) && (emailAddresses.trim().length() > 0));
      boolean enableCustomerRequestChatTranscript =
          transcriptProfileInfo.isEnableCustomerRequestChatTranscript();
      String customerProvidedEmailAddress = null;
      // The customer-provided email is fetched only when the profile allows customers to request a
      // transcript.
      if (enableCustomerRequestChatTranscript) {
        customerProvidedEmailAddress =
            SccAppContextUtil.getService(SCCDataService.class)
                .getCustomerProvidedEmail(tenantId, interaction.getId());
      }

      boolean bCustomerProvidedEmail =
          enableCustomerRequestChatTranscript
              && customerProvidedEmailAddress != null
              && customerProvidedEmailAddress.trim().length() > 0;
      String chatText = transFulldata.getFullData();
      // An empty transcript stops here with nothing saved or sent. It is logged as a warning, or
      // at debug level when the disposition is a cancelled preview; the disposition id must be
      // numeric.
      if (chatText == null || chatText.length() == 0) {
        if (!DispositionHandler.isPreviewChatCancelled(
            Long.parseLong(interaction.getDispositionId()))) {
          LOGGER.warn(
              "Chat transcript is empty for interactionId [{}] agentId[{}]",
              interaction.getId(),
              interaction.getWorkedBySCCId());
        } else {
          LOGGER.debug(
              "Chat transcript is empty for interactionId [{}] agentId[{}]",
              interaction.getId(),
              interaction.getWorkedBySCCId());
        }
        return;
      }

      String replyData = transFulldata.getReplyData();
      LOGGER.debug("Saving chat transcript to NAS for interactionId[{}]...", interaction.getId());

      // Missing reply data becomes an empty array. The full data is parsed and its template
      // content processed, and the reply data's "Subject" key is renamed "Campaign".
      JSONArray replyJSONList = ChatProfileUtil.convert2JSONArray(replyData);
      if (replyJSONList == null) {
        replyJSONList = new JSONArray();
      }
      JSONArray fullJSONList = ChatProfileUtil.convert2JSONArray(chatText);
      TranscriptUtil.processContentTemplate(fullJSONList);
      ChatProfileUtil.changeKeyByKey(replyJSONList, "Subject", "Campaign");

      // The recipient starts as the reply data's Email value. A non-empty author email replaces it
      // and, when it is not anonymous, is also written back into the reply data.
      String sendToEmail = ChatProfileUtil.getValueByKey(replyJSONList, "Email");
      if (interaction.getAuthorEmail() != null && interaction.getAuthorEmail().length() > 0) {
        sendToEmail = interaction.getAuthorEmail();
        if (sendToEmail != null
            && !sendToEmail.isEmpty()
            && !AuthorContact.isAnonymousEmail(sendToEmail)) {
          ChatProfileUtil.changeValueByKey(replyJSONList, "Email", sendToEmail);
        }
      }

      // With wasTerminated true, only a customer-provided address lets the method go on. The file
      // save and the profile recipient rules are skipped, so the recipients are the current
      // address plus the customer's.
      if (wasTerminated && !bCustomerProvidedEmail) {
        LOGGER.debug("No customer provided email enabled");
        return;
      }

      ChatTranscriptInfo chatInfo = TranscriptUtil.getChatTranscriptInfo(tenantId, interaction);
      if (!wasTerminated) {
        // The transcript file is saved before any email decision, so it is kept even when no email
        // is sent.
        TranscriptUtil.saveChatTranscriptToFile(
            tenantId, chatInfo.getStartTime(), interaction.getId(), fullJSONList, replyJSONList);

        if (!bHasChatEmail && !bHasAddnlEmail && !bCustomerProvidedEmail) {
          LOGGER.debug("No email option enabled");
          return;
        }

        // An anonymous author email turns off sending to the customer for this transcript.
        if (sendToEmail != null
            && !sendToEmail.isEmpty()
            && AuthorContact.isAnonymousEmail(sendToEmail)) {
          LOGGER.debug("Replacing email using [{}], not using author email", chatInfo.getPersonId());
          bHasChatEmail = false;
        }

        // Without the customer option, the recipient list starts empty when additional or
        // customer-provided addresses exist; otherwise the method stops.
        if (!bHasChatEmail) {
          if (bHasAddnlEmail || bCustomerProvidedEmail) {
            sendToEmail = null;
          } else {
            LOGGER.debug("NO email sent");
            return;
          }
        }

        // Merges in the profile's additional addresses without duplicates. For example, "c@x" plus
        // "s@y, c@x" gives c@x and s@y, joined by ";".
        if (bHasAddnlEmail) {
          sendToEmail = createUniqueEmailList(sendToEmail, emailAddresses);
        }
      }

      if (bCustomerProvidedEmail) {
        sendToEmail = createUniqueEmailList(sendToEmail, customerProvidedEmailAddress);
      }

      // A missing mail account stops the send. In the non-terminated case the file has already
      // been saved.
      MailAccountSendData mailAcct =
          Profiles.loadAccountsSendData(tenantId, transFulldata.getProfileId());
      if (mailAcct == null) {
        LOGGER.error(
            "Could  not find mail account send data for profileId {}",
            transFulldata.getProfileId());
        return;
      }

      ChatTranscriptEmailData transcriptEmailData = saveTranscript(tenantId, interaction.getId(),
          fullJSONList, replyJSONList, chatInfo);
      if (transcriptEmailData == null) {
        LOGGER.error("Failed to process chat transcript");
        return;
      }

      LOGGER.debug(
          "profileId[{}] from[{}]",
          transFulldata.getProfileId(),
          mailAcct.getReplyEmailAddress());
      EmailInfo emailInfo =
          new EmailInfo(
              tenantId,
              sendToEmail,
              "",
              null,
              transcriptEmailData.getSubject(),
              transcriptEmailData.getBody(),
              transcriptEmailData.hasAttachments() ?
                  SccAppContextUtil.getService(ChatTranscriptService.class)
                      .getAttachmentIcons() : Collections.emptyList(),
              mailAcct);

      // Only a return value of 1 from EmailSender counts as sent. Any other value is logged as a
      // failure and nothing is retried.
      didSend = EmailSender.sendEmail(emailInfo) == 1;
      if (!didSend) {
        LOGGER.error(
            "Failed to send email (chat transcript) for profileId[{}]",
            transFulldata.getProfileId());
      }
    } catch (Exception e) {
      LOGGER.error("Failed to process and send chat transcript", e);
    }
  }

  /**
   * Default call: runs the full process, including the file save, as if the chat were not
   * terminated.
   */
  public static void processCustomerChatTranscript(Long tenantId, Interaction interaction) {
    processCustomerChatTranscript(tenantId, interaction, false);
  }

  public static void scheduleChatAutoCloseTimer(Long tenantId, Long profileId,
      String interactionId, Long userId, Long sccUserId, JSONArray chatUserIds) {

    // Ids of 1 or below are treated as reserved and get no timer. A null userId passes this check.
    if (userId != null && userId <= 1L) {
      LOGGER.debug(
          "Reserved agent id received, not scheduling auto-closing timer for"
              + " agentId[{}] profileId[{}]",
          userId,
          profileId);
      return;
    }

    InteractionDataCacheService.Data callbackData =
        InteractionDataCacheService.getData(tenantId, interactionId);
    // Runs only when the cached interaction data has auto-close enabled. The task is scheduled
    // after half the idle timeout, using integer division: 600 becomes 300, and 301 becomes 150.
    if (callbackData.isAutoCloseEnabled()) {
      int customerIdleTimeoutInSeconds = callbackData.getCustomerIdleTimeoutInSeconds();
      customerIdleTimeoutInSeconds = customerIdleTimeoutInSeconds / 2;

      String autoCloseWarnMessage = callbackData.getAutoCloseWarnMessage();
      String autoCloseMessage = callbackData.getAutoCloseMessage();

      // Both the warning text and the close text must be set; otherwise no task is scheduled and a
      // warning is logged.
      if (Utilities.isEmpty(autoCloseWarnMessage) || Utilities.isEmpty(autoCloseMessage)) {
        LOGGER.warn(
            "Unable to create Five9ChatAutoCloseTask timer:  interactionId[{}] "
                + "profileId[{}]; warning and/or close message(s) not configured",
            interactionId,
            profileId);
        return;
      }

      try {
        // The task is scheduled under the interaction id. A scheduling failure is logged, and the
        // chat continues without auto-close.
        Five9TimerInteractionHelper.startScheduledTask(
            interactionId,
            new Five9ChatAutoCloseTask(tenantId, profileId, interactionId,
                userId, sccUserId, chatUserIds),
            customerIdleTimeoutInSeconds,
            true);

      } catch (Exception e) {
        LOGGER.error(
            "Five9ChatAutoCloseTask timer failed:  interactionId[{}], profileId[{}]",
            interactionId,
            profileId,
            e);
      }
    }
  }

  /**
   * Warning step of auto-close. If the chat has ended, the auto-close task is cancelled. Otherwise
   * the warning is sent as the agent, or as "System" when no agent is found, then stored and
   * passed on to agents.
   */
  public static void sendAutoCloseWarnMessage(
      Long tenantId, Long profileId, String interactionId, Long userId,
      Long sccUserId, JSONArray chatUsers) {
    if (isChatAlreadyTerminated(tenantId, interactionId)) {
      LOGGER.debug("Interaction is not active - auto close timer is canceled");
      Five9TimerInteractionHelper
          .cancelTimer(interactionId, "Five9InteractionChatAutoCloseTask");
    } else {
      InteractionDataCacheService.Data callbackData =
          InteractionDataCacheService.getData(tenantId, interactionId);

      Agent agent = Agents.getInstance().getAgent(tenantId, sccUserId);
      // The message id comes from the agent's user id, or from 0 when no agent is registered for
      // sccUserId.
      ChatMessage chatMessage =
          new ChatMessage(
              interactionId,
              Utilities.getMessageId(agent != null ? agent.getFive9UserId() : 0L),
              agent != null ? agent.getChatName() : "System",
              ChatMessage.TYPE_TEXT,
              callbackData.getAutoCloseWarnMessage(),
              ChatMessage.FROM_AGENT,
              tenantId,
              userId,
              chatUsers,
              null,
              null);

      sendChatMessageToClient(
          tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_AUTO_CLOSE.getMsgId(), userId);

      updateChatData(tenantId, interactionId, chatMessage);

      sendChatMessageToAgent(
          tenantId,
          chatMessage.getMainUserId(),
          interactionId,
          chatMessage,
          MessageType.MSG_CHAT_AUTO_CLOSE.getMsgId(),
          sccUserId);
      sendChatMessageToConferenceUsers(
          tenantId, interactionId, chatMessage, MessageType.MSG_CHAT_AUTO_CLOSE.getMsgId());
    }
  }

  /**
   * Final step of auto-close. It sends the profile's close text as an agent terminate, marks the
   * chat terminated, and notifies the client, the agents, the connectors and the webhook.
   */
  public static void autoCloseChat(
      Long tenantId, Long profileId, String interactionId, Long userId,
      Long sccUserId, JSONArray chatUsers) {

    // The ended event and the analytics termination are sent only when the interaction is found.
    // Every step after that runs either way.
    Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId, false);
    if (lvInteraction != null) {
      KafkaEventGenerator
          .getInstance().sendInteractionEndedEvent(tenantId, lvInteraction, userId);
      VCCAnalyticsEventGenerator.getInstance().submitChatTerminated(tenantId, interactionId,
          userId);
    }

    ProfileOptions profileOptions = new ProfileOptions(tenantId, profileId);
    // The close text comes from the profile options, whereas the warning text comes from the
    // interaction data cache.
    String terminateMessage = profileOptions.getAutoCloseMessage();
    Agent agent = Agents.getInstance().getAgent(tenantId, sccUserId);
    ChatMessage chatMessage =
        new ChatMessage(
            interactionId,
            Utilities.getMessageId(agent != null ? agent.getFive9UserId() : 0L),
            "System",
            ChatMessage.TYPE_TEXT,
            terminateMessage,
            ChatMessage.FROM_AGENT,
            tenantId,
            userId,
            chatUsers,
            null,
            null);

    int messageType = MessageType.MSG_CHAT_AGENT_TERMINATE.getMsgId();
    sendChatMessageToClient(tenantId, interactionId, chatMessage, messageType, null);

    updateChatData(tenantId, interactionId, chatMessage);
    // Marks chatitems as terminated and leaves usernames as they are, then stamps resDate with the
    // current time.
    updateChatSpecificData(tenantId, interactionId, 1, null);
    updateChatSocialItems(tenantId, interactionId);

    // Connectors run only when both the interaction and the agent were found.
    if (lvInteraction != null && agent != null) {
      ConnectorProcessor
          .processConnectors4TerminatedChat(tenantId, agent, interactionId, lvInteraction);
    }

    sendChatMessageToAgent(
        tenantId, chatMessage.getMainUserId(), interactionId,
        chatMessage, messageType, sccUserId);
    sendChatMessageToConferenceUsers(tenantId, interactionId, chatMessage, messageType);

    // The webhook sees AGENT when an agent is found and SYSTEM when none is.
    WebhookInvokerFactory.create(tenantId, interactionId).invokeTerminate(
        interactionId, agent, agent != null ? TerminatedByType.AGENT : TerminatedByType.SYSTEM);

    // Cancel all Five9 timers for current interaction
    Five9TimerInteractionHelper.cancelTimer(
        interactionId, "Five9InteractionDeferredComfortMessageTask");
    // Both named timer tasks are cancelled at the very end, after every notification has gone out.
    Five9TimerInteractionHelper
        .cancelTimer(interactionId, "Five9InteractionChatAutoCloseTask");
  }

  /**
   * Joins two address lists with ";", removes all whitespace, splits on "," or ";" and removes
   * duplicates. A null toList uses only emailList.
   */
  private static String createUniqueEmailList(String toList, String emailList) {

    String listOfEmails = toList == null ? emailList : String.join(";", toList, emailList);
    String[] emails = listOfEmails.replaceAll("\\s+", "").split("[,;]");
    // The HashSet removes exact duplicates in an unspecified order, so "A@x" and "a@x" both stay.
    // An empty piece, as from "a;;b", is kept once as "".
    Set<String> emailSet = new HashSet<>(Arrays.asList(emails));

    return String.join(";", emailSet);
  }

  /**
   * Tells the chat client about a transfer from the bot: -8000 is the sender id and the bot's name
   * the sender name, and the payload names the target agent's user id and chat name.
   */
  private static void sendChatbotTransferMessage(
      Long tenantId, Interaction interaction, String chatBotName, Agent toAgent) {

    String interactionId = interaction.getId();

    JSONObject message = new JSONObject();
    message.put("context",
        AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS,
            MessageType.MSG_AGENT_TRX_ITEM.getMsgId(), -8000L, chatBotName, false,
            1, interactionId));

    ClientMessage payload = ToClientConverter.agentTransferAgent(
        interactionId, interaction, -8000L, chatBotName,
        toAgent.getFive9UserId(), toAgent.getChatName());

    message.put("payLoad", payload.toJSON());
    AgentEventsHandler.sendMessageToChatClient(tenantId, interactionId, message.toString());
  }
}
