package com.syratec.agentconsole.handler;
import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.AgentSettings;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.agentconsole.service.MessageServiceHelper;
import com.syratec.agentconsole.service.TaskServiceIntrx;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.type.OutBoundMessage;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.agentconsole.webhook.service.WebhookInvokerFactory;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles agent-level client messages. The two storages are static, so duplicate suppression of
 * state requests is shared by all callers in the JVM.
 */
public final class AgentEventsHandler implements BaseMessageHandler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AgentEventsHandler.class);

	/**
	 * Both storages hold an entry per tenant and agent for 30 seconds after registration. While an
	 * entry exists, further state requests for that agent are dropped.
	 */
	private static PendingRequestStorage pendingVccStateRequestStorage = new PendingRequestStorage();
	private static PendingRequestStorage pendingReadyStateRequestStorage = new PendingRequestStorage();

	/**
	 * Builds the agent's settings from the message and persists them unless the tenant has freedom
	 * get-items enabled. It then replies to the agent. Any failure, including a missing or
	 * unparsable filter array, logs the error and sends an error reply with status 0 instead of
	 * the success reply.
	 */
	public static void handleSetSettings(Long tenantId, String fromEmail,
			Long userId, JSONObject body) {
		String lvUsername = "";
		int isFIFO = 1;
		long dateRangeStart = 0L;
		long dateRangeEnd = 0L;
		long profileId = -1L;
		int refreshRate = 0;
		// These filter values and refreshRate are not read from the body. The settings always
		// receive these initial values.
		long dispositionId = DispositionType.DISPOSITION_NOT_DEFINED.getId();
		int isSpam = -1;
		int isSentiment = -2;
		long clusterId = -1L;
		int priority = -1;
		String userEmail = null;
		long lockByUserId = -1L;
		long lockByDate = -1L;
		int autoLock = 1;
		int sortInfluence = 0;
		JSONArray dispositions = new JSONArray();
		JSONArray clusters = new JSONArray();
		JSONArray profiles = new JSONArray();
		JSONArray spams = new JSONArray();
		JSONArray priorities = new JSONArray();
		JSONArray sentiments = new JSONArray();
		int chatACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int emailACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int socialACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int onlineWorkitemACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int offlineWorkitemACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int caseACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int smsACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int signatureEnabled = 0;
		String signature = "";

		try {
			isFIFO = JSONUtil.getInt(body, "isFIFO", 1, true);
			dateRangeStart = JSONUtil.getLong(body, "dateRangeStart", 0L, true);
			dateRangeEnd = JSONUtil.getLong(body, "dateRangeEnd", 0L, true);
			userEmail = JSONUtil.getString(body, "userName", null, true);
			lockByUserId = JSONUtil.getLong(body, "lockByUserId", -1L);
			lockByDate = JSONUtil.getLong(body, "lockByDate", -1L, true);
			autoLock = JSONUtil.getInt(body, "autoLock", 1, true);
			sortInfluence = JSONUtil.getInt(body, "sortInfluence", 0, true);
			dispositions = new JSONArray(JSONUtil.getString(body, "dispositions"));
			clusters = new JSONArray(JSONUtil.getString(body, "clusters"));
			profiles = new JSONArray(JSONUtil.getString(body, "profiles"));
			spams = new JSONArray(JSONUtil.getString(body, "spams"));
			priorities = new JSONArray(JSONUtil.getString(body, "priorities"));
			sentiments = new JSONArray(JSONUtil.getString(body, "sentiments"));
			chatACDtype = JSONUtil.getInt(body, "chatACDType", AgentSettings.ACD_CHERRY_PICKING,true) ;
			emailACDtype = JSONUtil.getInt(body, "emailACDType", AgentSettings.ACD_CHERRY_PICKING,true) ;
			socialACDtype = JSONUtil.getInt(body, "socialACDType",AgentSettings.ACD_CHERRY_PICKING,true) ;
			onlineWorkitemACDtype = JSONUtil.getInt(body, "onlineWorkitemACDType",AgentSettings.ACD_CHERRY_PICKING,true) ;
			caseACDtype = JSONUtil.getInt(body, "caseACDType",AgentSettings.ACD_CHERRY_PICKING,true) ;
			smsACDtype = JSONUtil.getInt(body, "smsACDType", AgentSettings.ACD_CHERRY_PICKING,true) ;
			offlineWorkitemACDtype = JSONUtil.getInt(body,"offlineWorkitemACDtype", AgentSettings.ACD_CHERRY_PICKING,true);
			signatureEnabled = JSONUtil.getInt(body, "signatureEnabled", 0, true);
			signature = JSONUtil.getString(body, "signature", "", true);
			// A missing userName is stored as an empty string, not null.
			if (userEmail == null) {
				userEmail = lvUsername;
			}
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail, MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), 
					EventType.AGENT_EVENTS);
			if (lvAgent == null){
				return;
			}

			AgentSettings lvSettings = new AgentSettings();
			lvSettings.setTenantId(tenantId);
			// Zero or negative isFIFO means not FIFO. Only positive values enable it.
			if (isFIFO > 0) {
				lvSettings.setFIFO(true);
			} else {
				lvSettings.setFIFO(false);
			}
			lvSettings.setDispositionId(dispositionId);
			lvSettings.setClusterId(clusterId);
			lvSettings.setIsSpam(isSpam);
			lvSettings.setIsSentiment(isSentiment);
			lvSettings.setPriority(priority);
			lvSettings.setDateRangeStart(dateRangeStart);
			lvSettings.setDateRangeEnd(dateRangeEnd);
			lvSettings.setRefreshRate(refreshRate);
			lvSettings.setIncludeMine(1);
			lvSettings.setUsername(userEmail);
			lvSettings.setLockByDate(lockByDate);
			lvSettings.setUserId(lvAgent.getId());
			lvSettings.setAutoLock(autoLock);
			lvSettings.setSortInfluence(sortInfluence);
			lvSettings.setDispositions(dispositions);
			lvSettings.setClusters(clusters);
			lvSettings.setSpams(spams);
			lvSettings.setPriorities(priorities);
			lvSettings.setSentiments(sentiments);
			lvSettings.setChatACDtype(chatACDtype);
			lvSettings.setEmailACDtype(emailACDtype);
			lvSettings.setSocialACDtype(socialACDtype);
			lvSettings.setOnlineWorkitemACDtype(onlineWorkitemACDtype);
			lvSettings.setOfflineWorkitemACDtype(offlineWorkitemACDtype);
			lvSettings.setCaseACDtype(caseACDtype);
			lvSettings.setSMSACDtype(smsACDtype);
			lvSettings.setProfiles(profiles);
			lvSettings.buildProfilesArray(tenantId);
			// The DB write below receives -1 as the profile id and the lockByUserId exactly as
			// sent by the client. The tenant-specific ids are substituted only after the write,
			// for the in-memory copy.
			lvSettings.setProfileId(-1L);
			lvSettings.setLockByUserId(lockByUserId);
			lvSettings.setSignatureEnabled(signatureEnabled);
			lvSettings.setSignature(signature);

			if (!Tenants.isEnableFreedomGetItems(tenantId)) {
				Agents.updateUserSettingsInDB(
						tenantId,
						userId,
						lvSettings.isFIFO() ? 1 : 0,
						lvSettings.getDateRangeStart(),
						lvSettings.getDateRangeEnd(),
						lvSettings.getLockByUserId(),
						lvSettings.getLockByDate(),
						lvSettings.getAutoLock(),
						lvSettings.getSortInfluence(),
						lvSettings.getDispositions(),
						lvSettings.getClusters(),
						lvSettings.getProfiles(),
						lvSettings.getSpams(),
						lvSettings.getPriorities(),
						lvSettings.getSentiments(),
						lvSettings.getChatACDtype(),
						lvSettings.getEmailACDtype(),
						lvSettings.getSocialACDtype(),
						lvSettings.getOnlineWorkitemACDtype(),
						lvSettings.getOfflineWorkitemACDtype(),
						lvSettings.getCaseACDtype(),
						lvSettings.getSMSACDtype(),
						lvSettings.getSignatureEnabled(),
						lvSettings.getSignature());
			}

			// This must stay after the DB update so that the stored row keeps the raw ids. Only
			// the agent's live settings get the converted ones.
			lvSettings.setProfileId(Tenants.getSCCProfileId(tenantId, profileId));
			lvSettings.setLockByUserId(Tenants.getSCCUserId(tenantId, lockByUserId));
			lvAgent.setSettings(lvSettings, true);

			JSONObject replyMessage = new JSONObject();
			ClientMessage replyMessageBody = ToClientConverter.reply(
					MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), null);
			replyMessage.put("context", getHeader(tenantId,
					EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), userId,
					fromEmail, false, 1, ""));
			replyMessage.put("payLoad", replyMessageBody.toJSON());

			sendMessageToAgent(tenantId, userId, replyMessage.toString());

			// With freedom get-items enabled, settings are neither written to the DB nor followed
			// by an item refresh.
			if (!Tenants.isEnableFreedomGetItems(tenantId)) {
				// send a refresh message to the user
				AgentEventsHandler.refreshAgentItems(tenantId, lvAgent);
			}
		} catch (Exception e) {
			LOGGER.error("Error while handling message", e);
			sendMsgError(tenantId, EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_SETTINGS.getMsgId(), userId,
					fromEmail, false, 0, "");
		}
	}

	/**
	 * Stores the external user id and chat id on the agent and in the DB, then replies. A body
	 * field of the wrong type logs and returns without any reply to the agent.
	 */
	public static void handleSetRNChatId(Long tenantId, String fromEmail, 
			Long userId, JSONObject header, JSONObject body){

		String externalUserId = null;
		// Stays -1 when the body omits rightNowChatId, and is then stored as the string "-1".
		Long rightNowChatId = -1L;

		String lvVal = "externalUserId";
		try {		
			// get optional params
			if (body.has(lvVal)) {
				externalUserId = body.getString(lvVal);
			} 
		} catch (Exception e) {
			LOGGER.error("Unable to get externalUserId", e);
			return;
		}
		lvVal = "rightNowChatId";
		try {
			if (body.has(lvVal)) {
				rightNowChatId = body.getLong(lvVal);
			}
		} catch (Exception e) {
			LOGGER.error("Unable to get rightNowChatId", e);
			return;
		}

		try{
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, userId, fromEmail,
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), EventType.AGENT_EVENTS);

			if (lvAgent == null) {
				return;
			}
			lvAgent.setExternalUserId(externalUserId);
			lvAgent.setRightNowChatId(rightNowChatId);

			//update db
			Agents.getInstance().updateRNSettingsForAgent(tenantId, userId, externalUserId, rightNowChatId.toString());

			JSONObject replyMessage = new JSONObject();
			ClientMessage replyMessageBody = ToClientConverter.reply(
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), null);
			replyMessage.put("context", getHeader(tenantId,
					EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), userId,
					fromEmail, false, 1, ""));
			replyMessage.put("payLoad", replyMessageBody.toJSON());

			sendMessageToAgent(tenantId, userId, replyMessage.toString());
		} catch (Exception e) {
			LOGGER.error("Error while handling message", e);
			sendMsgError(tenantId, EventType.AGENT_EVENTS,
					MessageType.MSG_AGENT_SET_EXTERNAL_USERID.getMsgId(), userId,
					fromEmail, false, 0, "");

		};	
	}
	
	/**
	 * RightNOW chat accept on behalf of an agent
	 * 
	 * @param tenantId - tenant id
	 * @param profileId - profile id as a chat owner 
	 * @param interactionId - interaction id
	 * @param agent - agent who should accept this chat
	 * 
	 * @return operation result (boolean)
	 */
	
	public static boolean handleRightNOWChatAgentAccept(Long tenantId, 
			Long profileId, String interactionId, Agent agent) {
		// Returns false without side effects when tenantId or agent is null. It also returns false
		// when any step throws, but the steps already done are not undone.
		if (tenantId != null && agent != null) {
			try {
				Long integratedUserId = agent.getId();

				// For VCC tenants, the chat message carries the VCC user id. The client send and
				// the status message below still use the agent's own id.
				if (((TenantsService)SccAppContextUtil.getService(TenantsService.class)).tenantIsVCC(tenantId)) {
					integratedUserId = IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId());
				}

				// Generate chat message so the agent console knows how to display the agent name
				ChatMessage chatMessage = new ChatMessage(interactionId,
						UUID.randomUUID().toString(), agent.getChatName(), 1, "",
						1, tenantId, integratedUserId, null, null, null);

				// send the chat message and create a chat data object
				HandleChatMessages.sendChatMessageToClient(tenantId,
						interactionId, chatMessage,
						MessageType.MSG_CHAT_AGENT_ACCEPT.getMsgId(),
						agent.getId());

				HandleChatMessages.updateChatData(chatMessage.getTenantId(),
						chatMessage.getId(), chatMessage);
				// add an empty specific object so we do not have to deal with nulls
				HandleChatMessages.updateChatSpecificData(
						chatMessage.getTenantId(), chatMessage.getId(),
						0, new JSONArray());

				HandleChatMessages.sendVCCStatusMessage(tenantId,
						agent.getId(), 1, agent.getInitialVideo());
				return true;
			} catch (Exception ex) {
				LOGGER.error("Error while handling message", ex);
				return false;
			}
		}
		return false;
	}



	/**
	 * Prefers the agent named in ivrAgentTransfer, provided the id is greater than 1 and that
	 * agent is available for the interaction's media type. Otherwise it falls back to the
	 * longest-idle agent only when transferToAnyIfAvailable is true. Returns null when neither
	 * applies.
	 */
	protected static Agent findAvailableAgent(JSONObject header, long tenantId ,
			Interaction interaction) {

		JSONObject agentTransferModule = JSONUtil.getJSONObject(header, "ivrAgentTransfer");
		Long transferToAgentId = JSONUtil.getLong(agentTransferModule, "userId");
		boolean isTransferToAnyAgentAvailable = JSONUtil.getBoolean
				(agentTransferModule,"transferToAnyIfAvailable", false);
		int mediaType = interaction.getMediatype();
		if(transferToAgentId > 1) {
			Agent agent = Agents.getInstance().getAgentSccIdFromVccId(tenantId, transferToAgentId);
			if (Utilities.isAgentAvailable(agent, tenantId, mediaType)) {
				LOGGER.debug("Assigning Interaction to agent directly");
				return agent;
			}
		}
		if (isTransferToAnyAgentAvailable) {
			Agent availableAgent = Agents.getInstance().getLongestWaitAgentSinceLastInteraction(
					tenantId, mediaType);
			if (availableAgent != null) {
				LOGGER.debug("Checking for any available agent. Assigning Interaction to agent directly");
				return availableAgent;
			}
			LOGGER.info("No agents are available");
		}
		return null;
	}

	/**
	 * Returns true only when an agent was found. This path always passes isBotAction as false.
	 */
	private static boolean assignInteractionToAgent(JSONObject header , long tenantId,
			Interaction interaction, JSONObject ivrState) {
		Agent agent = findAvailableAgent(header, tenantId,interaction);
		if (agent != null) {
			assignInteractionToAgent(interaction, tenantId, agent, header, ivrState, false);
			return true;
		}
		return false;
	}

	public static void assignInteractionToAgent(Interaction interaction,
			long tenantId, Agent agent, JSONObject header, JSONObject ivrState, boolean isBotAction) {
		// If Incoming chat abandoned, it shouldn't be assigned to agent.
		if (interaction.getMediatype() == MediaType.CHAT.getId() && interaction.getChatTerminated() == 1) {
			LOGGER.debug("Chat abandoned, so not assigning to agent");
		} else {
			// The agent is notified before the ACD assignment runs.
			sendAssignedInteractionToAgent(tenantId, interaction, agent.getId(),agent.getEmail());

			// Assign the item to agent.
			ACDEventsHandler.handleAssignItemToAgent(tenantId, interaction.getId(), agent.getId(),
					header, false, ivrState, isBotAction);
		}
	}
	
	private static void handleChatBotAccepted(Long tenantId, JSONObject body) {
		String lvInteractionId = body.getString("interactionId");
		Interaction lvInteraction = InteractionSearch.getItem(tenantId, lvInteractionId, false);
		Agent agent = new Agent();
		String chatBotName = body.getString("botName");
		agent.setFive9UserId(-8000L);
		agent.setId(-8000L);
		agent.setChatName(chatBotName);
		Interaction.setItemGenericFieldValue(tenantId, lvInteractionId, "chatbotName", chatBotName);
		sendChatAcceptToChatClient(tenantId, (long) lvInteraction.getSCCProfileId(), lvInteractionId, agent, lvInteraction);
	}

	private static void handleChatBotMessage(Long tenantId, JSONObject body) {
		String lvInteractionId = body.getString("interactionId");
		ChatMessage chatMessage = ChatMessage.parseChatMessage(tenantId, lvInteractionId, body, 1);
		WebhookInvokerFactory.create(tenantId, lvInteractionId).invokeMessage(lvInteractionId, chatMessage, -8000L);
	}

	/**
	 * Always returns null, and failures are only logged. The header's broadcast flag is true, and
	 * the message goes to the AGENT_STATUSES destination.
	 */
	public static String sendSccDbStateChanged(Long tenantId,
			Long vccTenantId, boolean connectionLost,
			DatasourceType sourceType) {

		try {

			JSONObject message = new JSONObject();
			JSONObject payLoad = new JSONObject();
			payLoad.put("messageId", MessageType.MSG_SCC_SERVICE_STATE_CHANGED.getMsgId());
			payLoad.put("vccTenantId", vccTenantId);
			payLoad.put("dbConnectionLost", connectionLost);
			payLoad.put("dataSourceType", sourceType);
			message.put("context", getHeader(tenantId, EventType.SYSTEM_EVENTS ,
					MessageType.MSG_SCC_SERVICE_STATE_CHANGED.getMsgId(), "", "", true, 1 ,"" ));
			message.put("payLoad", payLoad);

			OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "",
					"five9.AGENT_STATUSES", message.toString());

			MessageServiceHelper.basicSend(obMsg);
		} catch (Exception e) {
			LOGGER.error("Error while handling message", e);
		}
		return null;

	}


	/**
	 * Requests agents states from VCC
	 *
	 * @param tenantId - tenant id
	 * @param agentIds - agents collection
	 */

	public static void requestAgentsVccState(Long tenantId, Collection<Long> agentIds) {

		if ((agentIds == null) || (agentIds.isEmpty())) {
			LOGGER.warn("Agents collection is empty");
			return;
		}

		// Only agents with no pending entry in either storage are kept. Because of the
		// short-circuit, the ready-state entry is registered only after the VCC entry succeeds. An
		// agent rejected by the ready-state storage stays marked in the VCC storage until it
		// expires.
		agentIds = agentIds.stream().filter(
				agentId -> pendingVccStateRequestStorage.registerRequest(tenantId, agentId) &&
						pendingReadyStateRequestStorage.registerRequest(tenantId, agentId)).collect(Collectors.toList());

		// All requested agents already have a request pending within the last 30 seconds, so
		// nothing is sent.
		if (agentIds.isEmpty()) {
			return;
		}

		try {

			LOGGER.info("agents count: {}", agentIds.size());

			JSONObject message = new JSONObject();
			JSONObject payLoad = new JSONObject();
			payLoad.put("agents", agentIds);
			message.put("context", getHeader(tenantId, EventType.AGENT_EVENTS ,
					MessageType.MSG_AGENT_REQUEST_FULL_VCC_STATE.getMsgId(), "", "", false, 1 , ""));
			message.put("payLoad", payLoad);

			OutBoundMessage obMsg = new OutBoundMessage(tenantId.toString(), "",
					"five9.AGENT_STATUSES_DIRECT", message.toString(),
					true);

			MessageServiceHelper.basicSend(obMsg);


		} catch (Exception e) {

			LOGGER.error("Unexpected error", e);
		}

	}

	/**
	 * Sends one JSON PATCH and only logs the status code. There is no retry, and a failed request
	 * is only logged.
	 */
	private static class ProcessorTask implements Runnable {
		JSONObject json;
		String url;
		ProcessorTask(JSONObject json, String url) {
			this.json = json;
			this.url = url;
		}

		@Override
		public void run() {
			HttpPatch httpPatch = new HttpPatch(url);
			try {
				httpPatch.setEntity(new StringEntity(json.toString()));
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("json issues - json[{}]", json, e);
			}
			httpPatch.setHeader("accept", "application/json");
			httpPatch.setHeader("content-type", "application/json");
			// A new client is built for every task.
			HttpClient client = HttpClientBuilder.create().build();
			try {
				HttpResponse lvResponse = client.execute(httpPatch);
				int lvStatusCode = lvResponse.getStatusLine().getStatusCode();
	            LOGGER.debug("Intx Svcs task execution result - url[{}], lvStatusCode: [{}]", url, lvStatusCode);
			} catch (IOException e) {
				 LOGGER.error("Problems sending to Intx Svcs - url[{}]", url, e);
			}
		}
	}

	private static ProcessorTask newIntSvcsTask(JSONObject json, String url) {
		return new ProcessorTask(json, url);
	}

	/**
	 * mediaType is ignored: every task runs on the omni queue.
	 */
	private static void executeTask(ProcessorTask task, int mediaType) {
		executeOmniTask(task);
	}

	private static void executeOmniTask(ProcessorTask task) {
		TaskServiceIntrx.getOmniQueueInstance().execute(task);
	}

	/**
	 * Remembers pending requests per tenant and user for a short time
	 */
	private static class PendingRequestStorage {

		private static final int CACHE_TIMEOUT_SEC = 30;

		private Cache<String, Object> pendingRequestCache = CacheBuilder.newBuilder()
				.expireAfterWrite(CACHE_TIMEOUT_SEC, TimeUnit.SECONDS)
				.build();

		/**
		 * Keys combine both ids, for example tenant 12 and user 345 give "12_345".
		 */
		private static String getKey(Long tenantId, Long userId) {
			return tenantId + "_" + userId;
		}

		/**
		 * Returns true and records the key only when no live entry exists. A null tenant or user
		 * is never registered and always returns false.
		 */
		public boolean registerRequest(Long tenantId, Long userId) {
			if (tenantId == null || userId == null)
				return false;
			if (!isValid(tenantId, userId)) {
				pendingRequestCache.put(getKey(tenantId, userId), Boolean.TRUE);
				return true;
			} else {
				return false;
			}
		}

		public void invalidate(Long tenantId, Long userId) {
			if (tenantId == null || userId == null)
				return;
			pendingRequestCache.invalidate(getKey(tenantId, userId));
		}

		/**
		 *
		 * @param tenantId - tenant id
		 * @param userId - user id
		 * @return true, when a request is already registered
		 */
		public boolean isValid(Long tenantId, Long userId) {
			if (tenantId == null || userId == null)
				return false;
			return pendingRequestCache.getIfPresent(getKey(tenantId, userId)) != null;
		}
	}
}
