/*
 * Holds one agent's profile, per-media capacity limits and live assignment counters, and turns
 * them into availability answers, status messages, outbound email and SMS sends, and disposition
 * updates. Counters rise through increaseAssignedByMediatype or the static setWorkBy when work is
 * assigned, and fall through removeCount or setWorkByAbandon when work is released; countMyItems
 * discards them and recounts from the agent's fetched interactions. Availability combines
 * currentStatus, busyOnCall and each max/current pair, where a max of -1 means no limit, and the
 * tenant's ignore-limit flag decides whether conferences use up chat capacity. Status, settings
 * and recount changes end by publishing toJSONACD through Messaging and getReadyChannel through
 * KafkaEventGenerator, so both views are refreshed from the same state. Sending, persistence and
 * lookups are delegated to handler and data-service singletons, and the text of the last reply
 * failure is kept in lastReplyError.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.db.model.LatestAgentTransfer;
import com.syratec.agentconsole.db.model.UserInformation;
import com.syratec.agentconsole.email.AttachmentService;
import com.syratec.agentconsole.email.EmailInfo;
import com.syratec.agentconsole.email.EmailSender;
import com.syratec.agentconsole.email.MailAccountSendData;
import com.syratec.agentconsole.event.AgentsAssignmentCountChangeEvent;
import com.syratec.agentconsole.event.Events;
import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.agentconsole.handler.DispositionHandler;
import com.syratec.agentconsole.handler.HandleChatMessages;
import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.handler.VCCAnalyticsEventGenerator;
import com.syratec.agentconsole.handler.search.SearchKafkaProducer;
import com.syratec.agentconsole.service.Messaging;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.MessageUtil;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.MessageUtils;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The per-media counters are AtomicInteger so concurrent increments and floor-at-zero decrements
 * don't lose updates; every other field is a plain field with no synchronization in this class.
 */
public class Agent {
	private static final Logger LOGGER = LoggerFactory.getLogger(Agent.class);
	// Database data
	private Long id;

	private Long tenantId;

	private String email;

	private String fname;

	private String lname;

	private int role;

	private String urlImage = "";

	private Long mLastSearchCount = (long) 0;

	/**
	 * Defaults to -1 and is only stored and echoed as loginStatus by toJSON.
	 */
	private long loginStatus = -1;

	private boolean acdLogin = false;

	private boolean showProfiles = false;

	private String accessToken = null;

	private int accessTokenTTL = 1440;

	private AgentSettings agentSettings;

	private String telligentUsername = null;

	private Long loginTime = (long) 0;

	private int telligentVersion = 6;

	private String welcomeChatMessage = null;

	private String chatTerminateMessage = null;

	private int withReplyAuthorCheck = 0;

	private String lastReplyError = "";

	private int showContentSearch = 0;

	private long five9UserId = 0;

	/**
	 * For this and the other max* fields, -1 means unlimited in every isBusyOn*, isReady4MediaType
	 * and getReadyChannel check; any other value is compared with the matching counter, so a limit
	 * of 0 makes that channel always full.
	 */
	private int maxChats = -1;

	private int maxEmails = -1;

	private int maxSocial = -1;

	private int maxOnlineWorkitem = -1;

	private int maxOfflineWorkitem = -1;

	private int maxCase = -1;

	private int maxSMS = -1;

	/**
	 * Live per-media counts: raised on assignment, lowered with a floor of zero on release, and
	 * reset then recounted by countMyItems.
	 */
	private AtomicInteger currentChats = new AtomicInteger(0);

	/**
	 * Chats this agent takes part in but another agent owns (the interaction's workedBySCCId
	 * differs from this id); added to currentChats for capacity unless the tenant ignores the
	 * agent interaction limit.
	 */
	private AtomicInteger currentConferences = new AtomicInteger(0);

    /**
     * Counts the owned chats whose interaction has initialVideo 1; its value goes out with every
     * sendVCCStatusMessage call.
     */
    private AtomicInteger initialVideo = new AtomicInteger(0);

	private AtomicInteger currentEmails = new AtomicInteger(0);

	private AtomicInteger currentSocial = new AtomicInteger(0);

	private AtomicInteger currentOnlineWorkitem = new AtomicInteger(0);

	private AtomicInteger currentOfflineWorkitem = new AtomicInteger(0);

	private AtomicInteger currentCase = new AtomicInteger(0);

	private AtomicInteger currentSMS = new AtomicInteger(0);

	/**
	 * A value of 1 makes getReadyChannel return no channels and is also the fallback status in
	 * toJSONACD; other positive values and the four special negative codes make agentIsBusy report
	 * busy.
	 */
	private Long currentStatus = (long) 1;

	private String tenantName;

	private List<Long> listOfGroupsId;

	private String externalUserId = null;

	private String externalId = null;

	private Long rightNowChatId = (long) -1;

	private String rnEndPoint = null;

	private String rnUsername = null;

	private String rnPassword = null;

	private long rnPasswordVaultId = 0;

	/**
	 * When true, getReadyChannel returns no channels and toJSONACD reports status 1 unless a -1020
	 * or -5000 status is passed in.
	 */
	private boolean busyOnCall = false;

	private String chatName;

	private JSONArray groupsJSONArray;

	private Long manualStatus = (long) 1;

	/**
	 * Set by the constructor and setManualStatus and cleared by toJSONACD right after it is
	 * written, so a change is flagged only in the next ACD message built.
	 */
	private boolean manualStatusChange;

    /**
     * Epoch seconds of the last assignment, written by increaseAssignedByMediatype; volatile so
     * other threads read the latest value without locking.
     */
    private volatile long lastInteractionAssignedTime = 0L;

	/**
	 * Starts with fresh AgentSettings and no groups; id stays null until setId, and the
	 * manual-status flag starts true so the first ACD message carries it.
	 */
	public Agent() {
		super();
		this.id = null;
		this.agentSettings = new AgentSettings();
		this.listOfGroupsId = null;
		this.groupsJSONArray = null;
		this.manualStatusChange = true;
	}

	/*
	 * Method returns combined status 1 - means busy 0 - means available
	 */
	private int agentIsBusy() {
		// Available (0) only when the status is zero or negative and is none of the four special
		// codes. Example: 0 or -7 gives 0; 3 gives 1; -1000 gives 1.
		if (this.currentStatus != -1020L && this.currentStatus != -1000L
				&& this.currentStatus != -5000L && this.currentStatus != -6000L && currentStatus <= 0) {
			return 0;
		}
		return 1;
	}

	public AgentSettings getAgentSettings() {
		return this.agentSettings;
	}

	/* GETTERS SETTERS */
	public Long getManualStatus() {
		return manualStatus;
	}

	public void setManualStatus(Long manualStatus) {
		this.manualStatus = manualStatus;
		this.manualStatusChange = true;
	}

	/**
	 * Each isBusyOn* check runs the same way: overall busy wins, then a max of -1 means unlimited,
	 * then the count is compared with the max. Example: maxEmails 2 with 2 open emails returns 1,
	 * with 1 open returns 0.
	 */
	public int isBusyOnEmail() {
		if (agentIsBusy() == 1) {
			return 1;
		} else if (this.maxEmails == -1) {
			return 0;
		} else if (this.currentEmails.get() >= this.maxEmails) {
			return 1;
		} else {
			return 0;
		}
	}

	public int isBusyOnChat() {
		if (agentIsBusy() == 1) {
			return 1;
		} else if (this.maxChats == -1) {
			return 0;
		} else {
			// With the tenant's ignore-limit flag set, conferences don't use up chat capacity.
			// Example: maxChats 3, 2 chats and 1 conference gives 0 when ignoring and 1 (2+1 >= 3)
			// otherwise.
			if(ignoreAgentInteractionLimit()){
				if (this.currentChats.get() >= this.maxChats) {
					return 1;
				}
			} else {
				if (this.currentChats.get() + this.currentConferences.get() >= this.maxChats) {
					return 1;
				}
			}
			return 0;
		}
	}

	public int isBusyOnSocial() {
		if (agentIsBusy() == 1) {
			return 1;
		} else if (this.maxSocial == -1) {
			return 0;
		} else if (this.currentSocial.get() >= this.maxSocial) {
			return 1;
		} else {
			return 0;
		}
	}

	public int isBusyOnOnlineWorkitem() {
		if (agentIsBusy() == 1) {
			return 1;
		} else if (this.maxOnlineWorkitem == -1) {
			return 0;
		} else if (this.currentOnlineWorkitem.get() >= this.maxOnlineWorkitem) {
			return 1;
		} else {
			return 0;
		}
	}

	public int isBusyOnOfflineWorkitem() {
		if (agentIsBusy() == 1) {
			return 1;
		} else if (this.maxOfflineWorkitem == -1) {
			return 0;
		} else if (this.currentOfflineWorkitem.get() >= this.maxOfflineWorkitem) {
			return 1;
		} else {
			return 0;
		}
	}

	public int isBusyOnCase() {
		if (agentIsBusy() == 1) {
			return 1;
		} else if (this.maxCase == -1) {
			return 0;
		} else if (this.currentCase.get() >= this.maxCase) {
			return 1;
		} else {
			return 0;
		}
	}

	public int isBusyOnSMS() {
		if (agentIsBusy() == 1) {
			return 1;
		} else if (this.maxSMS == -1) {
			return 0;
		} else if (this.currentSMS.get() >= this.maxSMS) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Reloads the welcome and terminate chat texts from the data service using only the first row;
	 * the values are assigned directly, so the length filter in the two setters does not apply
	 * here. Always returns 0.
	 */
	public int refreshUserChatMessages() {
		List<UserInformation> userInformation = SccAppContextUtil.getService(SCCDataService.class)
				.getUserInformation(this.tenantId, this.id);
		if (!userInformation.isEmpty() && userInformation.get(0) != null) {
			// Update user information
			this.welcomeChatMessage = userInformation.get(0).getChatWelcomeMessage();
			this.chatTerminateMessage = userInformation.get(0).getChatTerminateMessage();
		}
		return 0;
	}

	public boolean wasFiltered() {
		return this.agentSettings.wasFiltered();
	}

	public String getRnEndPoint() {
		return rnEndPoint;
	}

	public void setRnEndPoint(String rnEndPoint) {
		this.rnEndPoint = rnEndPoint;
	}

	public String getRnUsername() {
		return rnUsername;
	}

	public void setRnUsername(String rnUsername) {
		this.rnUsername = rnUsername;
	}

	public String getRnPassword() {
		return rnPassword;
	}

	public void setRnPassword(String rnPassword) {
		this.rnPassword = rnPassword;
	}

	public String getExternalUserId() {
		return externalUserId;
	}

	public void setExternalUserId(String externalUserId) {
		this.externalUserId = externalUserId;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public Long getRightNowChatId() {
		return this.rightNowChatId;
	}

	public void setRightNowChatId(Long rightNowChatId) {
		this.rightNowChatId = rightNowChatId;
	}

	public int getCurrentChats() {
		return this.currentChats.get();
	}

	/**
	 * Stores the passed AtomicInteger itself, so this agent and the caller then share one counter
	 * object; the same holds for every setCurrent* method taking an AtomicInteger.
	 */
	public void setCurrentChats(AtomicInteger pCurrentChats) {
		this.currentChats = pCurrentChats;
	}

	public void setCurrentConferences(AtomicInteger pCurrentConferences) {
		this.currentConferences = pCurrentConferences;
	}

	public int getCurrentConferences() {
		return this.currentConferences.get();
	}

	public int getInitialVideo() {
		return this.initialVideo.get();
	}

	public void setInitialVideo(AtomicInteger initialVideo) {
		this.initialVideo = initialVideo;
	}

	public int getCurrentEmails() {
		return this.currentEmails.get();
	}

	public void setCurrentEmails(AtomicInteger pCurrentEmails) {
		this.currentEmails = pCurrentEmails;
	}

	public int getCurrentSocial() {
		return this.currentSocial.get();
	}

	public void setCurrentSocial(AtomicInteger pCurrentSocial) {
		this.currentSocial = pCurrentSocial;
	}

	public int getCurrentOnlineWorkitem() {
		return this.currentOnlineWorkitem.get();
	}

	public void setCurrentOnlineWorkitem(AtomicInteger pCurrentOnlineWorkitem) {
		this.currentOnlineWorkitem = pCurrentOnlineWorkitem;
	}

	public int getCurrentOfflineWorkitem() {
		return this.currentOfflineWorkitem.get();
	}

	public void setCurrentOfflineWorkitem(AtomicInteger pCurrentOfflineWorkitem) {
		this.currentOfflineWorkitem = pCurrentOfflineWorkitem;
	}

	public int getCurrentCases() {
		return this.currentCase.get();
	}

	public void setCurrentCases(AtomicInteger pCurrentCases) {
		this.currentCase = pCurrentCases;
	}

	public int getCurrentSMSs() {
		return this.currentSMS.get();
	}

	public void setCurrentSMSs(AtomicInteger pCurrentSMS) {
		this.currentSMS = pCurrentSMS;
	}

	public Long getCurrentStatus() {
		return this.currentStatus;
	}

	public void setCurrentStatus(Long pCurrentStatus) {
		LOGGER.debug("Agent [{}], Current Status [{}]", this.email, pCurrentStatus);
		this.currentStatus = pCurrentStatus;
	}

	public int getMaxChats() {
		return this.maxChats;
	}

	public void setMaxChats(int pMaxChats) {
		this.maxChats = pMaxChats;
	}

	public int getMaxEmails() {
		return this.maxEmails;
	}

	/**
	 * @param pMaxEmails
	 */
	public void setMaxEmails(int pMaxEmails) {
		this.maxEmails = pMaxEmails;
	}

	public int getMaxSocial() {
		return this.maxSocial;
	}

	public void setMaxSocial(int pMaxSocial) {
		this.maxSocial = pMaxSocial;
	}

	public int getMaxOnlineWorkitem() {
		return this.maxOnlineWorkitem;
	}

	public void setMaxOnlineWorkitem(int pMaxOnlineWorkitem) {
		this.maxOnlineWorkitem = pMaxOnlineWorkitem;
	}

	public int getMaxOfflineWorkitem() {
		return this.maxOfflineWorkitem;
	}

	public void setMaxOfflineWorkitem(int pMaxOfflineWorkitem) {
		this.maxOfflineWorkitem = pMaxOfflineWorkitem;
	}

	public int getMaxCases() {
		return this.maxCase;
	}

	public void setMaxCases(int pMaxCases) {
		this.maxCase = pMaxCases;
	}

	public int getMaxSMSs() {
		return this.maxSMS;
	}

	public void setMaxSMSs(int pMaxSMS) {
		this.maxSMS = pMaxSMS;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public String getChatName() {
		// Falls back to getName, that is "fname lname", when no chat name is set or it is empty.
		if (chatName == null || chatName.isEmpty()) {
			return getName();
		} else {
			return chatName;
		}
	}

	public void setChatName(String chatName) {
		this.chatName = chatName;
	}

	public void setListOfGroups(List<Long> listOfGroups) {
		this.listOfGroupsId = listOfGroups;
	}

	public long getFive9UserId() {
		return five9UserId;
	}

	public void setFive9UserId(long five9UserId) {
		this.five9UserId = five9UserId;
	}

	public String getChatWelcomeMessage() {
		return this.welcomeChatMessage;
	}

	public String getChatTerminateAgentMessage() {
		return this.chatTerminateMessage;
	}

	public void setChatTerminateMessage(String pChatTerminateMessage) {
		// Null, empty and one-character values are ignored, so the previous message stays in
		// place.
		if (pChatTerminateMessage == null || pChatTerminateMessage.length() <= 1) {
			return;
		}
		this.chatTerminateMessage = pChatTerminateMessage;
	}

	public void setWelcomeChatMessage(String pWelcomeChatMessage) {
		// Same filter as the terminate message: values shorter than two characters keep the old
		// text.
		if (pWelcomeChatMessage == null || pWelcomeChatMessage.length() <= 1) {
			return;
		}
		this.welcomeChatMessage = pWelcomeChatMessage;
	}

	public void setLastReplyError(String pLastReplyError) {
		this.lastReplyError = pLastReplyError;
	}

	public void setShowContentSearch(int pShowContentSearch) {
		this.showContentSearch = pShowContentSearch;
	}

	public int getWithReplyAuthorCheck() {
		return this.withReplyAuthorCheck;
	}

	public void setWithReplyAuthorCheck(int pWithReplyAuthorCheck) {
		this.withReplyAuthorCheck = pWithReplyAuthorCheck;
	}

	public String getLastReplyError() {
		return this.lastReplyError;
	}

	public int getTelligentVersion() {
		return telligentVersion;
	}

	public void setTelligentVersion(int telligentVersion) {
		this.telligentVersion = telligentVersion;
	}

	public boolean isAcdLogin() {
		return acdLogin;
	}

	public List<Long> getListOfGroupsId() {
		return listOfGroupsId;
	}

	public boolean isLoggedIn() {
		// True once loginAgent has stored a positive time; loginTime is assigned nowhere else in
		// this class.
		if (loginTime > 0) {
			return true;
		}
		return false;
	}

	public void loginAgent() {
		// Stores the login time in epoch seconds.
		loginTime = (System.currentTimeMillis() / 1000);
	}

	public String getTelligentUsername() {
		return telligentUsername;
	}

	public void setTelligentUsername(String telligentUsername) {
		// Both a null value and the literal text "null" in any letter case are ignored, keeping
		// the current username.
		if (telligentUsername == null) {
			return;
		}
		if (telligentUsername.equalsIgnoreCase("null")) {
			return;
		}
		this.telligentUsername = telligentUsername;
	}

	public int getAccessTokenTTL() {
		return accessTokenTTL;
	}

	public void setAccessTokenTTL(int accessTokenTTL) {
		this.accessTokenTTL = accessTokenTTL;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setShowProfiles(boolean showProfiles) {
		this.showProfiles = showProfiles;
	}

	public void setAcdLogin(boolean pAcdLogin) {
		this.acdLogin = pAcdLogin;
	}

	public long getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(long loginStatus) {
		this.loginStatus = loginStatus;
	}

	public Long getmLastSearchCount() {
		return mLastSearchCount;
	}

	public void setmLastSearchCount(Long mLastSearchCount) {
		this.mLastSearchCount = mLastSearchCount;
	}

	public long getId() {
		// Unboxes id, so setId must have been called with a non-null value before this or
		// getIdAsString is used.
		return this.id;
	}

	public String getIdAsString() {
		return this.id.toString();
	}

	public String getURLimage() {
		return this.urlImage;
	}

	public long getRnPasswordVaultId() {
		return rnPasswordVaultId;
	}

	public void setRnPasswordVaultId(long rnPasswordVaultId) {
		this.rnPasswordVaultId = rnPasswordVaultId;
	}

	public void setURLimage(String pURLimage) {
		// Null is stored as an empty string, so toJSON always writes a URLimage key.
		if (pURLimage == null) {
			this.urlImage = "";
		} else {
			this.urlImage = pURLimage;
		}
	}

	public void setId(Long pId) {
		this.id = pId;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String pEmail) {
		// A null email is ignored; the fname and lname setters follow the same rule and keep their
		// earlier value.
		if (pEmail == null) {
			return;
		}
		this.email = pEmail;
	}

	public String getFname() {
		return this.fname;
	}

	public String getName() {
		// Java string concatenation writes "null" for an unset part, e.g. only fname "Ann" set
		// gives "Ann null".
		return this.fname + " " + this.lname;
	}

	public void setFname(String pFname) {
		if (pFname == null) {
			return;
		}
		this.fname = pFname;
	}

	public String getLname() {
		return this.lname;
	}

	public void setLname(String pLname) {
		if (pLname == null) {
			return;
		}
		this.lname = pLname;
	}

	public int getRole() {
		return this.role;
	}

	public void setRole(int pRole) {
		this.role = pRole;
	}

	public Long getTenantId() {
		return this.tenantId;
	}

	public void setTenantId(Long pTenantId) {
		this.tenantId = pTenantId;
	}

	/* END OF GETTERS SETTERS */
	private void loadTransferInfo(List<Interaction> interactions) {
		// Builds a quoted, comma-separated id list for the data service. Example: ids a and b
		// become 'a','b'.
		String interactionIds = interactions.stream()
				.map(Interaction::getId)
				.collect(Collectors.joining("','", "'", "'"));
		List<LatestAgentTransfer> transferData = SccAppContextUtil.getService(SCCDataService.class).getLastTransferItems(this.tenantId, interactionIds);
		Map<String, String> chatbotData = SccAppContextUtil.getService(SCCDataService.class).getInteractionFieldValueBatch(this.tenantId,
				interactionIds, "chatbotName");
		// Collectors.toMap throws IllegalStateException if transferData holds two rows for the
		// same interaction id.
		Map<String, LatestAgentTransfer> mapOfTransferData = transferData.stream()
				.collect(Collectors.toMap(LatestAgentTransfer::getInteractionId, e -> e));
		interactions.forEach(i -> {
			LatestAgentTransfer agentTransfer = mapOfTransferData.get(i.getId());
			// Only a transfer row with a positive toUser counts as an agent transfer; a missing
			// row or a toUser that is null or at most 0 falls through to the chatbot name.
			if (agentTransfer != null && agentTransfer.getToUser() != null && agentTransfer.getToUser() > 0) {
				// The transferring agent is looked up in the Agents registry by the row's agentId;
				// when it is not found, the interaction gets no transfer info and only an error is
				// logged.
				Agent transferringAgent = Agents.getInstance().getAgent(tenantId, agentTransfer.getAgentId(), true);
				if (transferringAgent != null) {
					i.setTransferInfo(transferringAgent.getFive9UserId(), transferringAgent.getName(), transferringAgent.getEmail());
				} else {
					LOGGER.error("Cannot find agent with id [{}]", agentTransfer.getAgentId());
				}
			} else {
				// An interaction with neither an agent transfer nor a non-empty chatbotName value
				// keeps its existing transfer info.
				String chatbotName = chatbotData.get(i.getId());
				if (!StringUtils.isEmpty(chatbotName)) {
					i.setChatbotTransferInfo(chatbotName);
				}
			}
		});

	}

	/**
	 * Collects the agent's own assigned items, annotated with transfer info, adds the conference
	 * chats it takes part in, and as a side effect recounts all counters from that combined list.
	 */
	private List<Interaction> getMyInteractions(boolean minimalData) {
		List<Interaction> listOfMyInteractions = InteractionSearch.getMyItems(this.getTenantId(), this.getId(), minimalData);
		if (listOfMyInteractions == null || listOfMyInteractions.isEmpty()) {
			listOfMyInteractions = new LinkedList<>();
		} else {
			LOGGER.debug("Interaction count [{}] for agent[{}]", listOfMyInteractions.size(), this.email);
			loadTransferInfo(listOfMyInteractions);
		}

		/* LOOK FOR ANY CONFERENCE INTERACTIONS OPEN */
		Collection<String> conferenceInteractions = ChatSessionsManager.getInstance()
				.getSessionsOfAgent(this.getTenantId(), this.getId());
		if (!conferenceInteractions.isEmpty()) {
			// The list starts with '1' so the IN list is never empty before ids are added.
			// Example: sessions x and y give " ( '1' , 'x', 'y' )".
			StringBuilder listOfInteractions = new StringBuilder(" ( '1' ");
			for (String currentInteractionId : conferenceInteractions) {
				listOfInteractions.append(", '");
				listOfInteractions.append(currentInteractionId);
				listOfInteractions.append("'");
			}
			listOfInteractions.append(" )");
			List<Interaction> listOfConferenceInteractions = InteractionSearch
					.getItemFromListOfItems(this.getTenantId(), listOfInteractions.toString(), minimalData);
			LOGGER.debug("Conference count [{}]", conferenceInteractions.size());
			if (listOfConferenceInteractions != null) {
				// Add info to indicate is conference interaction
				for (Interaction conference : listOfConferenceInteractions) {
					// The owner is looked up through the interaction's workedBySCCId; when it is
					// not found, getLockByName is used as both the owner name and the owner email.
					Agent owner = Agents.getInstance().getAgent(Long.valueOf(conference.getTenantId()), conference.getWorkedBySCCId(), true);
					if (owner != null) {
						conference.setConferenceInfo(conference.getWorkedById(), owner.getName(), owner.getEmail(),
								conference.getmAuthor().getFname() + " " + conference.getmAuthor().getLname(),
								conference.getmAuthor().getEmail());
					} else {
						conference.setConferenceInfo(conference.getWorkedById(), conference.getLockByName(),
								conference.getLockByName(),
								conference.getmAuthor().getFname() + " " + conference.getmAuthor().getLname(),
								conference.getmAuthor().getEmail());
					}
				}
				listOfMyInteractions.addAll(listOfConferenceInteractions);
			}
		}
		// Recounting here means every call resets the counters from what was just loaded and
		// publishes the ACD and ready-channel updates.
		this.countMyItems(listOfMyInteractions);
		return listOfMyInteractions;
	}

	/**
	 * Merges the agent's own items (media type 0 only) with the paged search result, removes
	 * duplicates, applies chatbot names, and keeps only legacy items in the returned list.
	 */
	public InteractionListWithTotals getInteractions(int pageStart, int pageSize, JSONArray excludedInteractionIds, int mediaType,
			boolean minimalData) {
		InteractionListWithTotals interactionListWithTotals = new InteractionListWithTotals();
		try {
			LOGGER.debug("Getting assigned social/chat/email items only for agent[{}]", this.email);
			List<Interaction> listOfMyInteractions = null;
			// Own items, and with them the counter recount in getMyInteractions, are fetched only
			// for media type 0; any other type returns search results alone.
			if (mediaType == 0) {
				listOfMyInteractions = this.getMyInteractions(minimalData);
			}

			interactionListWithTotals = InteractionSearch.getItemsFromSettings(this.getTenantId(),
					this, excludedInteractionIds, mediaType, minimalData, pageSize, pageStart);
			List<Interaction> listOfSearchInteractions = interactionListWithTotals.getInteractionList();

			List<Interaction> lvFinalListItems = null;

			if (listOfMyInteractions != null) {
				lvFinalListItems = listOfMyInteractions;
			}

			if (listOfSearchInteractions != null) {
				if (lvFinalListItems == null) {
					lvFinalListItems = listOfSearchInteractions;
				} else {
					// Duplicates are found with List.contains, so Interaction.equals decides them,
					// and each check scans the growing list.
					for (Iterator<Interaction> iterator = listOfSearchInteractions.iterator(); iterator.hasNext();) {
						Interaction lvTmp = iterator.next();
						if (!lvFinalListItems.contains(lvTmp)) {
							lvFinalListItems.add(lvTmp);
						}
					}
				}
			}

			// The chatbot name is applied to every merged item that has one, including own items
			// that loadTransferInfo has already handled.
			if (lvFinalListItems != null) {
				String interactionIds = lvFinalListItems.stream()
						.map(Interaction::getId)
						.collect(Collectors.joining("','", "'", "'"));
				Map<String, String> chatbotInteractions = SccAppContextUtil.getService(SCCDataService.class)
						.getInteractionFieldValueBatch(this.tenantId, interactionIds, "chatbotName");
				lvFinalListItems.stream()
						.filter(i -> chatbotInteractions.containsKey(i.getId()))
						.forEach(i -> i.setChatbotTransferInfo(chatbotInteractions.get(i.getId())));
			}

			// The final list holds only items whose isLegacy is true; the others are logged and
			// dropped, while the totals object is left as the search returned it.
			final List<Interaction> lvFinalListLegacyItems = new LinkedList<>();
			if (lvFinalListItems != null) {
				filterOutNonLegacyItems(interactionListWithTotals, lvFinalListItems, lvFinalListLegacyItems);
			}

			interactionListWithTotals.setInteractionList(lvFinalListLegacyItems);

		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
		return interactionListWithTotals;

	}

	private void filterOutNonLegacyItems(InteractionListWithTotals interactionListWithTotals, List<Interaction> lvFinalListItems,
			final List<Interaction> lvFinalListLegacyItems) {
		for (Interaction item : lvFinalListItems) {
			if (item.isLegacy()) {
				lvFinalListLegacyItems.add(item);
			} else {
				LOGGER.debug("Ignore non legacy interaction:{}, mediatype:{}", item.getId(), item.getMediatype());
			}
		}
	}

	/**
	 * Any id below CHAT's id counts as social. The AgentsAssignmentCountChangeEvent is sent even
	 * when no branch matches the id, without changing any counter.
	 */
	public void removeCount(int mediaTypeInt, int initialVideo) {
		if (mediaTypeInt < MediaType.CHAT.getId()) {
			removeSocialCount();
		} else if (mediaTypeInt == MediaType.EMAIL.getId()) {
			removeEmailCount();
		} else if (mediaTypeInt == MediaType.ONLINEWORKITEM.getId()) {
			removeOnlineWorkitemCount();
		} else if (mediaTypeInt == MediaType.OFFLINEWORKITEM.getId()) {
			removeOfflineWorkitemCount();
		}else if (mediaTypeInt == MediaType.CASE.getId()) {
			removeCaseCount();
		} else if (mediaTypeInt == MediaType.SMS.getId()) {
			removeSMSCount();
		} else if (mediaTypeInt == MediaType.CHAT.getId()) {
			removeChatCount(initialVideo);
		}
		Events.send(new AgentsAssignmentCountChangeEvent(this, MediaType.getMediaTypeFromInt(mediaTypeInt),
				AgentsAssignmentCountChangeEvent.Change.INTERACTION_REMOVED));
	}

	public void removeChatCount(int initialVideo) {
		// Decrements only while positive, so an extra release leaves the count at 0 instead of
		// going negative; every remove* method uses this rule.
		this.currentChats.getAndUpdate(c -> c > 0 ? c - 1 : c);

        // initialVideo drops only when the caller passes 1, mirroring addChatCount.
        if (initialVideo == 1) {
            this.initialVideo.getAndUpdate(c -> c > 0 ? c - 1 : c);
        }
		sendStatusMessage();
	}

	public void removeConferenceCount() {
		this.currentConferences.getAndUpdate(c -> c > 0 ? c - 1 : c);
		sendStatusMessage();
	}

	/**
	 * Sends status 0 only when both the chat and conference counts have reached zero; otherwise
	 * nothing is sent.
	 */
	public void sendStatusMessage() {
		if (this.currentChats.get() <= 0 && this.currentConferences.get() <= 0) {
			HandleChatMessages.sendVCCStatusMessage(this.tenantId, this.getId(), 0, this.initialVideo.get());
		}
	}

	private void removeSocialCount() {
		this.currentSocial.getAndUpdate(c -> c > 0 ? c - 1 : c);
	}

	private void removeOnlineWorkitemCount() {
		this.currentOnlineWorkitem.getAndUpdate(c -> c > 0 ? c - 1 : c);
	}

	private void removeOfflineWorkitemCount() {
		this.currentOfflineWorkitem.getAndUpdate(c -> c > 0 ? c - 1 : c);
	}

	private void removeCaseCount() {
		this.currentCase.getAndUpdate(c -> c > 0 ? c - 1 : c);
	}

	private void removeSMSCount() {
		this.currentSMS.getAndUpdate(c -> c > 0 ? c - 1 : c);
	}

	private void removeEmailCount() {
		this.currentEmails.getAndUpdate(c -> c > 0 ? c - 1 : c);
	}

	/**
	 * Unlike the other add* methods, this one reloads the chat texts and always sends status 1
	 * with the current initialVideo count.
	 */
	public void addChatCount(int initialVideo) {
		this.currentChats.getAndIncrement();
        if (initialVideo == 1) {
            this.initialVideo.getAndIncrement();
        }

        refreshUserChatMessages();
		HandleChatMessages.sendVCCStatusMessage(this.tenantId, this.getId(), 1, this.initialVideo.get());
	}

	public void addConferenceCount() {
		this.currentConferences.getAndIncrement();
		this.refreshUserChatMessages();
		HandleChatMessages.sendVCCStatusMessage(this.tenantId, this.getId(), 1, this.initialVideo.get());
	}

	/**
	 * Social, workitem, case, SMS and email increments publish nothing themselves;
	 * increaseAssignedByMediatype sends the change event for them.
	 */
	public void addSocialCount() {
		this.currentSocial.getAndIncrement();

	}

	public void addOnlineWorkitemCount() {
		this.currentOnlineWorkitem.getAndIncrement();

	}

	public void addOfflineWorkitemCount() {
		this.currentOfflineWorkitem.getAndIncrement();

	}

	public void addCaseCount() {
		this.currentCase.getAndIncrement();

	}

	public void addSMSCount() {
		this.currentSMS.getAndIncrement();

	}

	public void addEmailCount() {
		this.currentEmails.getAndIncrement();
	}

	/**
	 * Ids below CHAT's id map to the social setting; any id not matched below, including CHAT
	 * itself, falls to the chat setting.
	 */
	public int getDistributionType(int mediaTypeInt) {
		if (mediaTypeInt < MediaType.CHAT.getId()) {
			return agentSettings.getSocialACDtype();
		} else if (mediaTypeInt == MediaType.EMAIL.getId()) {
			return agentSettings.getEmailACDtype();
		} else if (mediaTypeInt == MediaType.ONLINEWORKITEM.getId()) {
			return agentSettings.getOnlineWorkitemACDtype();
		} else if (mediaTypeInt == MediaType.OFFLINEWORKITEM.getId()) {
			return agentSettings.getOfflineWorkitemACDtype();
		} else if (mediaTypeInt == MediaType.CASE.getId()) {
			return agentSettings.getCaseACDtype();
		} else if (mediaTypeInt == MediaType.SMS.getId()) {
			return agentSettings.getSMSACDtype();
		} else {
			return agentSettings.getChatACDtype();
		}
	}

	/**
	 * Zeroes every counter before recounting so the result depends only on myItems, then publishes
	 * the ACD message and the ready channels built from the new counts.
	 */
	public void countMyItems(List<Interaction> myItems) {
		this.currentChats.set(0);
		this.currentConferences.set(0);
        this.initialVideo.set(0);
		this.currentEmails.set(0);
		this.currentSocial.set(0);
		this.currentOnlineWorkitem.set(0);
		this.currentOfflineWorkitem.set(0);
		this.currentCase.set(0);
		this.currentSMS.set(0);

		// A null list still publishes, so consumers see all counts at zero.
		if (myItems == null) {
			Messaging.getInstance().sendACDMessage(this.getTenantId(), this.toJSONACD(null).toString());
			KafkaEventGenerator.getInstance()
					.sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
							IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()),
							this.getReadyChannel(null));
			return;
		}

		LOGGER.debug("Agent[{}]: count my assigned items [{}]", this.email, myItems.size());

		for (Iterator<Interaction> iterator = myItems.iterator(); iterator.hasNext();) {
			Interaction interaction = iterator.next();
			increaseCountersForInteraction(interaction);
		}

		Messaging.getInstance().sendACDMessage(this.getTenantId(), this.toJSONACD(null).toString());
		KafkaEventGenerator.getInstance()
				.sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
						IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), this.getReadyChannel(null));

	}

	/**
	 * Chats owned by this agent raise currentChats (and initialVideo when the interaction's flag
	 * is 1); chats owned by someone else raise currentConferences. Media types matched by no
	 * branch are not counted.
	 */
	private void increaseCountersForInteraction(Interaction interaction) {
		if (interaction.getMediatype() < MediaType.CHAT.getId()) {
			currentSocial.getAndIncrement();
		} else if (interaction.getMediatype() == MediaType.ONLINEWORKITEM.getId()) {
			currentOnlineWorkitem.getAndIncrement();
		} else if (interaction.getMediatype() == MediaType.OFFLINEWORKITEM.getId()) {
			currentOfflineWorkitem.getAndIncrement();
		} else if (interaction.getMediatype() == MediaType.CASE.getId()) {
			currentCase.getAndIncrement();
		} else if (interaction.getMediatype() == MediaType.SMS.getId()) {
			currentSMS.getAndIncrement();
		} else if (interaction.getMediatype() == MediaType.EMAIL.getId()) {
			currentEmails.getAndIncrement();
		} else if (interaction.getMediatype() == MediaType.CHAT.getId()) {
			if (this.getId() == interaction.getWorkedBySCCId()) {
				currentChats.getAndIncrement();
                if (interaction.getInitialVideo() == 1) {
                    initialVideo.getAndIncrement();
                }
			} else {
				currentConferences.getAndIncrement();
			}
		}
	}

	/**
	 * Records the disposition as made by this agent.
	 */
	public int setDispositionFromMW(String pItemId, Long pDispositionId, int isClosed, int lvMediaType, String msgFlowSrc,
			boolean isUnifiedDisposition) {
		return setDispositionFromMW(pItemId, pDispositionId, isClosed, lvMediaType, msgFlowSrc, isUnifiedDisposition, this.getId());
	}

	/**
	 * Does everything that is needed on agent console to set disposition
	 */
	public int setDispositionFromMW(String pItemId, Long pDispositionId, int isClosed, int lvMediaType, String msgFlowSrc,
			boolean isUnifiedDisposition, Long dispositionUserId) {
		LOGGER.debug("userId[{}] mediaType[{}] dispositionId[{}] close[{}] dispositionUserId[{}]", getId(), lvMediaType,
				pDispositionId, isClosed, dispositionUserId);
		return setDispositionInternal(pItemId, pDispositionId, isClosed, lvMediaType, msgFlowSrc, isUnifiedDisposition,
				dispositionUserId);
	}

	public int setDisposition(String pItemId, Long pDispositionId, int isClosed, int lvMediaType, boolean isUnifiedDisposition) {
		LOGGER.debug("mediaType[{}] dispositionId[{}] close[{}]", lvMediaType, pDispositionId, isClosed);
		return setDispositionInternal(pItemId, pDispositionId, isClosed, lvMediaType, null, isUnifiedDisposition, this.getId());

	}

	/**
	 * Returns the DispositionHandler result, or 1 when the flow source is "MW" and the socialitems
	 * update is skipped.
	 */
	private int setDispositionInternal(String pItemId, Long pDispositionId, int isClosed, int lvMediaType, String msgFlowSrc,
			boolean isUnifiedDisposition, Long dispositionUserId) {
		int lvResult = 1;
		// The message is updated in the database only when it did not come from the "MW" flow.
		if (msgFlowSrc == null || !"MW".equals(msgFlowSrc)) {
			String query;
			// A close value of 1 marks the item responded and keeps an existing positive resDate;
			// any other value only stamps the disposition time and id.
			if (isClosed == 1) {
				query = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?";
			} else {
				query = "UPDATE socialitems SET dispositionTime=?, lastDispositionId = ? WHERE id = ?";
			}
			lvResult = DispositionHandler.setDisposition(query, getTenantId(), pItemId, pDispositionId,
					isUnifiedDisposition);
		}

		int lvCloseId = isClosed;
		// A close value of 2 also releases the item from this agent through the abandon path,
		// except for CHAT and AGENTCHAT media.
		if ((lvCloseId == 2) && lvMediaType != MediaType.CHAT.getId() && lvMediaType != MediaType.AGENTCHAT.getId()) {
			// CHAT don't work by with ABANDON!
			AgentSettings.setWorkByAbandon(this.getEmail(), tenantId, this.getId(), pItemId, false, (long) 0);
			AgentEventsHandler.sendWorkByAbandonSuccess(this.getTenantId(), this.getId(), this.getEmail(), pItemId, null,
					lvMediaType);
		}

		// Disposition history is written on every path, including the "MW" one.
		DispositionHandler.setDispositionHistory(pItemId, pDispositionId, getTenantId(), dispositionUserId);
		return lvResult;
	}

	public long getLastInteractionAssignedTime() {
		return this.lastInteractionAssignedTime;
	}

	/**
	 * Stamps the assignment time first, then raises the counter that matches the media id, and
	 * finally sends an INTERACTION_ASSIGNED event.
	 */
	public void increaseAssignedByMediatype(int pMediaTypeId, int initialVideo) {
        this.lastInteractionAssignedTime = System.currentTimeMillis() / 1000;

		if (pMediaTypeId < MediaType.CHAT.getId()) {
			addSocialCount();
		} else if (pMediaTypeId == MediaType.EMAIL.getId()) {
			addEmailCount();
		} else if (pMediaTypeId == MediaType.ONLINEWORKITEM.getId()) {
			addOnlineWorkitemCount();
		} else if (pMediaTypeId == MediaType.OFFLINEWORKITEM.getId()) {
			addOfflineWorkitemCount();
		} else if (pMediaTypeId == MediaType.CASE.getId()) {
			addCaseCount();
		} else if (pMediaTypeId == MediaType.SMS.getId()) {
			addSMSCount();
		} else if (pMediaTypeId == MediaType.CHAT.getId()) {
			addChatCount(initialVideo);
		}

		Events.send(new AgentsAssignmentCountChangeEvent(this, MediaType.getMediaTypeFromInt(pMediaTypeId),
				AgentsAssignmentCountChangeEvent.Change.INTERACTION_ASSIGNED));
	}

	/**
	 * Assigns the item to the agent and updates the agent's counters
	 */
	public static int setWorkBy(Long tenantId, String pItemId, Long agentId, boolean forceWorkById, int mediaTypeId, Long groupId, int initialVideo) {
		// Returns 1 whenever the database assignment succeeds, even if the agent is not in the
		// Agents registry and so no counter is raised.
		if (AgentSettings.setWorkBy(tenantId, agentId, pItemId, forceWorkById, groupId) == 1) {
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, agentId);
			if (lvAgent != null) {
				lvAgent.increaseAssignedByMediatype(mediaTypeId, initialVideo);
			}
			return 1;
		} else {
			return 0;
		}
	}

	public int setWorkByAbandon(String pItemId, int mediaTypeId, Long groupId, int initialVideo) {
		// Counters are lowered and the INTERACTION_REMOVED event is sent only when the database
		// release returns 1; otherwise state is unchanged and 0 is returned.
		if (AgentSettings.setWorkByAbandon(this.email, this.tenantId, this.id, pItemId, Boolean.valueOf(false), groupId) == 1) {

			if (mediaTypeId < MediaType.CHAT.getId()) {
				removeSocialCount();
			} else if (mediaTypeId == MediaType.EMAIL.getId()) {
				removeEmailCount();
			} else if (mediaTypeId == MediaType.ONLINEWORKITEM.getId()) {
				removeOnlineWorkitemCount();
			} else if (mediaTypeId == MediaType.OFFLINEWORKITEM.getId()) {
				removeOfflineWorkitemCount();
			} else if (mediaTypeId == MediaType.CASE.getId()) {
				removeCaseCount();
			} else if (mediaTypeId == MediaType.SMS.getId()) {
				removeSMSCount();
			} else if (mediaTypeId == MediaType.CHAT.getId()) {
				removeChatCount(initialVideo);
			}

			Events.send(new AgentsAssignmentCountChangeEvent(this, MediaType.getMediaTypeFromInt(mediaTypeId),
					AgentsAssignmentCountChangeEvent.Change.INTERACTION_REMOVED));

			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Posts a JSON body with dest_addr set to authorId, source_addr set to profileId and the
	 * message text, and returns the HTTP status code, or 500 on an IO or JSON error.
	 */
	public int sendSMS(long profileId, String authorId, String message) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("dest_addr", authorId);
			jo.put("source_addr", profileId);
			jo.put("message", message);
			// The endpoint is read from the agentconsole app settings key smsSendEndpoint, with a
			// built-in default when the key is absent.
			HttpPost httpPost = new HttpPost(SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("agentconsole")
					.getString("smsSendEndpoint", "http://localhost:8092/sms/send/id"));
			httpPost.setEntity(new StringEntity(jo.toString(), StandardCharsets.UTF_8));
			httpPost.setHeader("accept", "application/json");
			httpPost.setHeader("content-type", "application/json");
			// A new HTTP client is built for each send and closed along with the response by
			// try-with-resources.
			try (CloseableHttpClient client = HttpClientBuilder.create().build();
					CloseableHttpResponse response = client.execute(httpPost)) {
				int lvRes = response.getStatusLine().getStatusCode();
				LOGGER.debug("httpRES: {}", String.valueOf(lvRes));
				return lvRes;
			}
		} catch (IOException | JSONException e) {
			LOGGER.error("Unexpected error", e);
		}
		return 500;
	}

	/**
	 * Sends only when mediaTypeId equals CASE's id, returning 1 on HTTP 200; every other media
	 * type returns 0 without sending.
	 */
	public int replyToSocial(String pItemId, String pReplyMsg, int mediaTypeId, Long profileId, String socialItemId, String url, String authorName, String parentId, String authorId) {
		this.setLastReplyError("");
		LOGGER.debug("mediaType[{}] socialItemId[{}] url[{}] authorName[{}] profileid[{}]", mediaTypeId, socialItemId, url, authorName, profileId);
		if (mediaTypeId == MediaType.CASE.getId()) {
			LOGGER.debug("Replying to SMS");
			if (this.sendSMS(profileId, authorId, pReplyMsg) == 200) {
				return 1;
			} else {
				LOGGER.error("Failed to send to SMS");
				return 0;
			}
		}
		return 0;
	}

	/***
	 * Method is responsible for sending out the reply
	 */
	public int replyToEmail(String replyId, String pItemId, String pReplyMsg, Long profileId, String authorName,
			String fromEmail, String title, String toAddresses, JSONArray listOfAttachments, String ccAddresses,
			String bccAddresses) {
		// Clears the last error, sends, then moves attachments and saves the reply to history;
		// failures return 0 with the reason left in lastReplyError.
		setLastReplyError("");
		MailAccountSendData mailAcct = Profiles.loadAccountsSendData(this.tenantId, profileId);
		if (mailAcct == null) {
			this.lastReplyError = "Error loading profile settings.";
			return 0;
		}

		LOGGER.debug("profileId[{}] from [{}]", profileId, mailAcct.getReplyEmailAddress());
		// Rewrites HTML src URLs in the body from the attachment list before the email is built.
		String pReplyMsg1 = MessageUtil.replaceHtmlSrcUrl(pReplyMsg, listOfAttachments, pItemId, this.tenantId, "");
		EmailInfo emailInfo = new EmailInfo(this.tenantId, toAddresses, ccAddresses, bccAddresses, title,
				pReplyMsg1, listOfAttachments, mailAcct);
		emailInfo.setNewEmail(false);
		emailInfo.setItemId(pItemId);

		// A file access problem during sending adds the exception text to the stored error
		// message.
		if (EmailSender.sendEmail(emailInfo) != 1) {
			if (emailInfo.hasFileAccessException()) {
				this.lastReplyError = "Error sending email, please check account settings.\n"
						+ emailInfo.getExceptionMsg();
			} else {
				this.lastReplyError = "Error sending email, please check account settings.";
			}
			return 0;
		}

		// Attachments are moved only after a successful send, so a failed send leaves them where
		// they were.
		moveAttachmentFilesUnderInteractionDirectory(pItemId, listOfAttachments);

		saveReplyToHistory(replyId, pItemId, pReplyMsg, profileId, title, toAddresses, ccAddresses, bccAddresses,
				listOfAttachments);

		return 1;
	}

	/**
	 * For each attachment object that has both uploadId and diskFileName, moves the file under the
	 * interaction's directory; entries lacking either key are skipped.
	 */
	private void moveAttachmentFilesUnderInteractionDirectory(String pItemId, JSONArray listOfAttachments) {
		if (listOfAttachments != null && listOfAttachments.length() > 0) {
			LOGGER.debug("attachments not empty - {}", listOfAttachments);
			AttachmentService attachmentService = SccAppContextUtil.getService(AttachmentService.class);
			for (int i = 0; i < listOfAttachments.length(); i++) {
				JSONObject attachmentObject = listOfAttachments.optJSONObject(i);
				if (attachmentObject != null && attachmentObject.has("uploadId")
						&& attachmentObject.has("diskFileName")) {
					String updatedDiskFileName = attachmentService.moveAttachmentToInteractionDirectory(tenantId,
							pItemId, attachmentObject.getString("uploadId"),
							attachmentObject.getString("diskFileName"), attachmentObject.optString("origFileName"));
					// The JSON object is changed in place, so callers reading the same array
					// afterwards see the new diskFileName.
					attachmentObject.put("diskFileName", updatedDiskFileName);
				}
			}
		}
	}

	/**
	 * Sends a new outbound email and, only after a successful send, creates, dispositions and
	 * saves a matching interaction and emits its created, assigned, sent and dispositioned events.
	 */
	public int submitEmail(final String pInteractionId, String pEmailBody, final Long profileId,
			Long dispositionId, final String authorName, final String title, final String toAddresses,
			final JSONArray listOfAttachments, String ccAddresses, String bccAddresses, final String authorId) {
		setLastReplyError("");
		MailAccountSendData mailAcct = Profiles.loadAccountsSendData(this.tenantId, profileId);
		if (mailAcct == null) {
			this.lastReplyError = "Error loading profile settings.";
			return 0;
		}

		// Here attachments are moved before sending, so the body rewrite and EmailInfo already see
		// the updated diskFileName values.
		moveAttachmentFilesUnderInteractionDirectory(pInteractionId, listOfAttachments);

		// Element 0 is the body sent in the email; element 1 is stored as the interaction's
		// content.
		String[] pReplyMsg = MessageUtil.replaceHtmlUrlForComposeEmail(pEmailBody, listOfAttachments,
				pInteractionId, this.tenantId, "");

		EmailInfo emailInfo = new EmailInfo(this.tenantId, toAddresses, ccAddresses, bccAddresses, title,
				pReplyMsg[0], listOfAttachments, mailAcct);
		emailInfo.setNewEmail(true);
		emailInfo.setItemId(pInteractionId);

		// Derives the interaction's social item id as a hash of the interaction id wrapped in
		// angle brackets.
		final String socialItemId = MessageUtils.getHash("<" + pInteractionId + "@syratec.com>");

		if (EmailSender.sendEmail(emailInfo) == 1) {
			/*
			 * Save the interaction, set its disposition and send the
			 * interaction events
			 */
			final ProfileOptions profileOptions = new ProfileOptions(this.tenantId, profileId);
			// A profile without a group gives -1, which later tells the assigned event that no
			// group was involved.
			final long groupId = profileOptions.getGroupId() == null ? -1 : profileOptions.getGroupId();

			// One timestamp in seconds is used for the published, start, assigned, responded and
			// disposition times, so they are all equal.
			final long currentTS = System.currentTimeMillis();
			final Interaction interaction = HandleChatMessages.createInteraction(this.tenantId, pInteractionId, profileId, groupId, title,
					authorName, null, "", "", toAddresses, "", "", "Email", MediaType.EMAIL.getId(),
					profileOptions, this.getId(), 1, null, 50, false, ccAddresses, bccAddresses);
			interaction.setDatePublished(currentTS / 1000L);
			interaction.setStartTime(currentTS / 1000L);
			interaction.setAssignedTime(currentTS / 1000L);
			interaction.setRespondedDate(String.valueOf(currentTS / 1000L));
			interaction.setItemContentData(pReplyMsg[1]);
			interaction.setDispositionTime(currentTS / 1000L);
			interaction.setWasResponded(1L);
			interaction.setEmailAttachments(listOfAttachments);
			interaction.setSocialItemId(socialItemId);
			interaction.setInbound(false);

			final long unifiedDispositionId;
			final boolean isUnifiedDisposition;

			// A given disposition id is used as is; otherwise the system outbound-email
			// disposition for the profile is looked up. In both cases the data service decides
			// whether it is a unified disposition.
			if (dispositionId != null) {
				unifiedDispositionId = dispositionId;
				isUnifiedDisposition = DispositionHandler.isVCCDispositionId(this.tenantId, unifiedDispositionId);
			} else {
				unifiedDispositionId = DispositionHandler.getSystemDispositionId(this.tenantId,
						Long.valueOf(interaction.getSCCProfileId()), DispositionType.DISPOSITION_OUTBOUND_EMAIL.getId());
				isUnifiedDisposition = DispositionHandler.isVCCDispositionId(this.tenantId, unifiedDispositionId);
			}
			interaction.setDispositionId(String.valueOf(unifiedDispositionId));

			// The interaction is saved before the unified disposition is stored and before any
			// event is emitted.
			Interaction.saveItem(interaction);
			SccAppContextUtil.getService(SCCDataService.class)
					.setUnifiedDisposition(tenantId, pInteractionId, isUnifiedDisposition, unifiedDispositionId);
			KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(this.tenantId, interaction);
			KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(this.tenantId, interaction, this.getId(),
					false, groupId != -1, Instant.now());
			KafkaEventGenerator.getInstance().sendInteractionEmailSentEvent(this.tenantId, interaction, this.getId(),
					this.getEmail(), toAddresses, title);
			KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(this.tenantId, interaction,
					this.getId(), unifiedDispositionId);

			SearchKafkaProducer.getInstance().sendInteractionNewEvent(this.tenantId, interaction);
			SearchKafkaProducer.getInstance().sendInteractionDispositionedEvent(this.tenantId, interaction,
					unifiedDispositionId, 1, this.getId());

			VCCAnalyticsEventGenerator.getInstance().submitCreated(this.tenantId, interaction);
			// authorId is parsed as a long, with -1 used when it is null or not a number.
			VCCAnalyticsEventGenerator.getInstance().submitAssignedToAgent(this.tenantId, pInteractionId,
					NumberUtils.toLong(authorId, -1L), interaction.getAssignedTime() * 1000L);
			VCCAnalyticsEventGenerator.getInstance().submitSetClosedDispositionForComposedEmailAndSMS(
					this.tenantId, interaction,
					IDConvertor.getInstance().getVCCUserId(this.tenantId, interaction.getWorkedBySCCId()),
					unifiedDispositionId, isUnifiedDisposition, -1L, interaction.getmAuthor().getEmail());

			return 1;
		}

		return 0;

	}

	/**
	 * Clears lastReplyError and returns the InteractionReply.interactionReply result.
	 */
	public int saveReplyToHistory(String replyId, String pItemId, String pReplyMsg, Long profileId, String title,
			String toAddresses, String ccAddresses, String bccAddresses, JSONArray attachments) {
		setLastReplyError("");
		return InteractionReply.interactionReply(replyId, this.tenantId, profileId, id, email, pItemId, pReplyMsg,
				title, toAddresses, ccAddresses, bccAddresses, attachments);
	}

	/**
	 * Replaces the settings object and, when asked, publishes the ACD message and ready channels
	 * so they reflect the new ACD types.
	 */
	public void setSettings(AgentSettings pSettings, final boolean a_UpdateConsole) {
		this.agentSettings = pSettings;
		if (a_UpdateConsole) {
			Messaging.getInstance().sendACDMessage(this.tenantId, this.toJSONACD(null).toString());
			KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
					IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()),
					this.getReadyChannel(null));
		}
	}

	public boolean hasGroups() {
		return !(listOfGroupsId == null || listOfGroupsId.isEmpty());
	}

	/**
	 * Looks the tenant up on every call; a missing tenant gives false, meaning conferences count
	 * against chat capacity.
	 */
	private boolean ignoreAgentInteractionLimit() {
		Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);
		if (tenant != null) {
			LOGGER.debug("IgnoreAgentInteractionLimit[{}]", tenant.getIgnoreAgentInteractionLimit());
			return tenant.getIgnoreAgentInteractionLimit();
		} else {
			return false;
		}
	}

	/**
	 * Answers whether one more item of this media type fits. Example: maxChats 2 with 1 chat and 1
	 * conference is not ready unless isConference is true and the tenant ignores the limit.
	 */
	public boolean isReady4MediaType(int mediatype, boolean isConference) {
		boolean ready = false;

		switch (MediaType.getMediaTypeFromInt(mediatype)) {
		// Chat counts conferences here regardless of the tenant flag; the flag matters only for a
		// conference request.
		case CHAT:
			ready = (getMaxChats() == -1 ||
			getMaxChats() > getCurrentChats() + getCurrentConferences() || 
			(isConference && ignoreAgentInteractionLimit()));
			break;
		case EMAIL:
			ready = (getMaxEmails() == -1 || getMaxEmails() > getCurrentEmails() || 
			(isConference && ignoreAgentInteractionLimit()));
			break;
		case ONLINEWORKITEM:
			ready = (getMaxOnlineWorkitem() == -1 || getMaxOnlineWorkitem() > getCurrentOnlineWorkitem());
			break;
		case OFFLINEWORKITEM:
			ready = (getMaxOfflineWorkitem() == -1 || getMaxOfflineWorkitem() > getCurrentOfflineWorkitem());
			break;
		case CASE:
			ready = (getMaxCases() == -1 || getMaxCases() > getCurrentCases());
			break;
		case SMS:
			ready = (getMaxSMSs() == -1 || getMaxSMSs() > getCurrentSMSs());
			break;
		// Any media type without its own case, including social, uses the social limit.
		default:
			ready = (getMaxSocial() == -1 || getMaxSocial() > getCurrentSocial()
				|| (isConference && ignoreAgentInteractionLimit()));
			break;
		}

		LOGGER.debug("isReady4MediaType - [{}]" ,  ready);

		return ready;
	}

	/**
	 * Returns the channels with free capacity, or an empty list when the agent is busy on a call
	 * or the status in effect is 1.
	 */
	public List<String> getReadyChannel(Long lvCurrentStatus) {
		List<String> readyChannels = new LinkedList<>();
		try {
			if (this.isBusyOnCall()) {
				return readyChannels;
			} else if (lvCurrentStatus != null) {
				if (lvCurrentStatus == 1) {
					return readyChannels;
				}
			} else if (this.getCurrentStatus() == 1) {
				return readyChannels;
			}
			// Chat capacity follows the tenant flag. Example: maxChats 2, 1 chat and 1 conference
			// lists CHAT only when the limit is ignored.
			if (ignoreAgentInteractionLimit()) {
				if (this.getMaxChats() == -1 || this.getMaxChats() > this.getCurrentChats()) {
					readyChannels.add(MediaType.CHAT.name());
				}
			} else {
				if (this.getMaxChats() == -1
						|| this.getMaxChats() > this.getCurrentChats() + this.getCurrentConferences()) {
					readyChannels.add(MediaType.CHAT.name());
				}
			}
			// Only EMAIL, SOCIAL and CASE are checked after CHAT; workitem and SMS channels are
			// not listed here.
			if (this.getMaxEmails() == -1 || this.getMaxEmails() > this.getCurrentEmails()) {
				readyChannels.add(MediaType.EMAIL.name());
			}
			if (this.getMaxSocial() == -1 || this.getMaxSocial() > this.getCurrentSocial()) {
				readyChannels.add(MediaType.SOCIAL.name());
			}
			if (this.getMaxCases() == -1 || this.getMaxCases() > this.getCurrentCases()) {
				readyChannels.add(MediaType.CASE.name());
			}
			return readyChannels;
		} catch (Exception e) {
			LOGGER.error("Failed to get ready channels", e);
		}
		return readyChannels;
	}

	/**
	 * Builds the ACD status message from limits, counts, ACD types and groups, using the passed
	 * status instead of the stored one when given; returns null if building fails.
	 */
	public JSONObject toJSONACD(Long lvCurrentStatus) {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("msgType", MessageType.ACD_RECV_AGENT_STATUS.getMsgId());
			lvJSON.put("id", this.id);
			lvJSON.put("userEmail", this.email);
			lvJSON.put("tenantId", this.tenantId);
			lvJSON.put("maxChat", this.getMaxChats());
			lvJSON.put("maxEmail", this.getMaxEmails());
			lvJSON.put("maxSocial", this.getMaxSocial());
			lvJSON.put("maxOnlineWorkitem", this.getMaxOnlineWorkitem());
			lvJSON.put("maxOfflineWorkitem", this.getMaxOfflineWorkitem());
			lvJSON.put("maxCase", this.getMaxCases());
			lvJSON.put("maxSMS", this.getMaxSMSs());
			// The reported chat count matches the capacity rule: conferences are added unless the
			// tenant ignores the limit.
			if(ignoreAgentInteractionLimit()){
				lvJSON.put("currentChats", this.getCurrentChats());
			} else {
				lvJSON.put("currentChats", this.getCurrentChats() + this.getCurrentConferences());
			}
			lvJSON.put("currentEmails", this.getCurrentEmails());
			lvJSON.put("currentSocial", this.getCurrentSocial());
			lvJSON.put("currentOnlineWorkitem", this.getCurrentOnlineWorkitem());
			lvJSON.put("currentOfflineWorkitem", this.getCurrentOfflineWorkitem());
			lvJSON.put("currentCase", this.getCurrentCases());
			lvJSON.put("currentSMS", this.getCurrentSMSs());
			lvJSON.put("externalUserId", this.getExternalUserId());
			lvJSON.put("five9id", this.getFive9UserId());
			lvJSON.put("manualStatus", this.manualStatus);
			lvJSON.put("manualStatusChange", this.manualStatusChange);
			// Clearing the flag here means a later message reports no manual change until
			// setManualStatus is called again.
			this.manualStatusChange = false;

			lvJSON.put("isBusyOnCall", this.isBusyOnCall() ? 1 : 0);

			// A logged-in ACD agent not on a call reports the passed or stored status; otherwise
			// only a passed -1020 or -5000 is reported, and everything else becomes 1.
			if (this.acdLogin && !this.isBusyOnCall()) {
				if (lvCurrentStatus != null) {
					lvJSON.put("currentStatus", lvCurrentStatus);
				} else {
					lvJSON.put("currentStatus", this.getCurrentStatus());
				}
			} else if (lvCurrentStatus != null && (lvCurrentStatus == -1020L || lvCurrentStatus == -5000L)) {
				lvJSON.put("currentStatus", lvCurrentStatus);
			} else {
				lvJSON.put("currentStatus", Integer.valueOf(1));
			}

			lvJSON.put("acdChats", agentSettings.getChatACDtype());
			lvJSON.put("acdEmails", agentSettings.getEmailACDtype());
			lvJSON.put("acdSocial", agentSettings.getSocialACDtype());
			lvJSON.put("acdOnlineWorkitem", agentSettings.getOnlineWorkitemACDtype());
			lvJSON.put("acdOfflineWorkitem", agentSettings.getOfflineWorkitemACDtype());
			lvJSON.put("acdCase", agentSettings.getCaseACDtype());
			lvJSON.put("acdSMS", agentSettings.getSMSACDtype());

			// The groups key is left out entirely when the agent has no groups.
			if (this.listOfGroupsId != null && !this.listOfGroupsId.isEmpty()) {
				JSONArray lvGroups = new JSONArray();
				for (long groupId : this.listOfGroupsId) {
					lvGroups.put(groupId);
				}
				lvJSON.put("groups", lvGroups);
			}
			return lvJSON;
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
		return null;
	}

	/**
	 * Encodes all agent data that is sent over to the users
	 */
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", this.id);
			lvJSON.put("tenantId", this.tenantId);
			lvJSON.put("username", this.email);
			lvJSON.put("fname", this.fname);
			lvJSON.put("lname", this.lname);
			lvJSON.put("role", this.role);
			lvJSON.put("URLimage", this.urlImage);
			lvJSON.put("loginStatus", loginStatus);
			// The flag is written as the string "1" or "0", not as a JSON boolean.
			if (this.showProfiles) {
				lvJSON.put("showProfiles", "1");
			} else {
				lvJSON.put("showProfiles", "0");
			}
			lvJSON.put("contentSearch", this.showContentSearch);
			if (this.listOfGroupsId != null && !this.listOfGroupsId.isEmpty()) {
				JSONArray lvGroups = new JSONArray();
				for (long groupId : this.listOfGroupsId) {
					lvGroups.put(groupId);
				}
				lvJSON.put("groups", lvGroups);
			}
			lvJSON.put("five9UserId", this.five9UserId);
			lvJSON.put("chatWelcomeMessage", this.getChatWelcomeMessage());
			lvJSON.put("chatTerminateMessage", this.getChatTerminateAgentMessage());
			lvJSON.put("maxChat", this.getMaxChats());
			lvJSON.put("maxEmail", this.getMaxEmails());
			lvJSON.put("maxSocial", this.getMaxSocial());
			lvJSON.put("maxOnlineWorkitem", this.getMaxOnlineWorkitem());
			lvJSON.put("maxOfflineWorkitem", this.getMaxOfflineWorkitem());
			lvJSON.put("maxCase", this.getMaxCases());
			lvJSON.put("maxSMS", this.getMaxSMSs());
			return lvJSON;
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
		return null;
	}

	/**
	 * total is the number of items on this page; the overall figures come from the totals object.
	 * Returns null if building fails.
	 */
	public JSONObject itemsListJSON(JSONArray pItems, InteractionListWithTotals interactionListWithTotals,
			int mediatype, int pageSize, int pageStart) {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("total", pItems.length());
			lvJSON.put("items", pItems);
			lvJSON.put("totalItemCounts", interactionListWithTotals.getInteractionTotalsAsJSON());
			lvJSON.put("mediaType", mediatype);
			lvJSON.put("pageSize", pageSize);
			lvJSON.put("pageStart", pageStart);
			return lvJSON;
		} catch (Exception e) {
			LOGGER.error("Failed to get ready channels", e);
		}
		return null;
	}

	/**
	 * Marks the agent busy on a call and publishes, so the ACD message reports status 1 and the
	 * ready-channel list is empty.
	 */
	public void vccBusyOnCallStatus() {
		this.setBusyOnCall(true);
		Messaging.getInstance().sendACDMessage(this.tenantId, this.toJSONACD(null).toString());
		KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
				IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), this.getReadyChannel(null));

	}

	/**
	 * Clears the call flag and publishes the recalculated status and channels.
	 */
	public void vccAvailableOnCallStatus() {
		this.setBusyOnCall(false);
		Messaging.getInstance().sendACDMessage(this.tenantId, this.toJSONACD(null).toString());
		KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
				IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), this.getReadyChannel(null));
	}

	/**
	 * Applies a status change, publishes it, broadcasts newStatus to other agents and returns the
	 * result of storing newStatus in the database.
	 */
	public int changeStatus(Long newStatus, boolean acdmode) {
		LOGGER.debug("currentStatus[{}] newStatus[{}] acdmode[{}]", this.getCurrentStatus(), newStatus,
				acdmode ? "TRUE" : "FALSE");
		// A negative status other than the four special codes is not stored: the current status is
		// kept unless it is itself special, in which case the agent becomes 0. Example: current
		// -1000 and new -7 gives 0.
		if (newStatus < 0 && newStatus != -5000L && newStatus != -1000L
				&& newStatus != -1020L && newStatus != -6000L) {
			if (this.getCurrentStatus() != -5000L && this.getCurrentStatus() != -1000L
					&& this.getCurrentStatus() != -1020L && this.getCurrentStatus() != -6000L) {
				// Setting the same value again only logs it; the status stays as it was.
				this.setCurrentStatus(this.getCurrentStatus());
			} else {
				this.setCurrentStatus((long) 0); // setting to ready
			}
			if (acdmode) {
				Messaging.getInstance().sendACDMessage(this.tenantId, this.toJSONACD(null).toString());
			}
			KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
					IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()),
					this.getReadyChannel(null));
		} else {
			// Zero, positive or special statuses are published as given before the stored status
			// changes.
			if (acdmode) {
				Messaging.getInstance().sendACDMessage(this.tenantId, this.toJSONACD(newStatus).toString());
			}
			// -5000 always publishes an empty ready-channel list instead of one computed from
			// counts.
			if (newStatus == -5000L) {
				KafkaEventGenerator.getInstance()
						.sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
								IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()),
								Collections.emptyList());
			} else {
				KafkaEventGenerator.getInstance()
						.sendAgentReadyChannelsUpdateEvent(this.getTenantId(),
								IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()),
								this.getReadyChannel(newStatus));
			}
			// A -5000 request keeps a positive current status. Example: current 3 and new -5000
			// publishes -5000 but stores 3.
			if (newStatus == -5000L && this.getCurrentStatus() > 0) {
				this.setCurrentStatus(this.getCurrentStatus());
			} else {
				this.setCurrentStatus(newStatus);
			}
		}

		LOGGER.debug("finalStatus[{}]", this.getCurrentStatus());
		// The broadcast and the database both receive newStatus as requested, not the value just
		// stored.
		sendStatus2Agents(newStatus);
		return Agents.getInstance().changeStatusInDatabase(this, newStatus);
	}

	/**
	 * Broadcasts the status to all agents and, for tenants that are not VCC, also sends this agent
	 * a status message; errors are only logged.
	 */
	public void sendStatus2Agents(Long newStatus) {
		try {
			Agents.getInstance().sendAgentStatusToAllAgents(this.getTenantId(), newStatus, this.getId());

			if (!SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
				JSONArray statuses = new JSONArray();
				JSONObject message = new JSONObject();
				JSONObject messageBody = new JSONObject();
				JSONObject statusObject = new JSONObject();
				messageBody.put("messageId", 15);

				// Status 0 lists CHAT, EMAIL and SOCIAL as ready with reason 0; any other status
				// is sent as the reason code with no ready channels.
				if (newStatus == 0) {
					statuses.put("CHAT");
					statuses.put("EMAIL");
					statuses.put("SOCIAL");
					statusObject.put("notReadyReasonCodeId", 0);
					statusObject.put("readyChannels", statuses);
					messageBody.put("currentState", statusObject);
					messageBody.put("currentStateTime", 0);
					messageBody.put("pendingState", "");
				} else {
					statusObject.put("notReadyReasonCodeId", newStatus);
					statusObject.put("readyChannels", statuses);
					messageBody.put("currentState", statusObject);
					messageBody.put("currentStateTime", 0);
					messageBody.put("pendingState", "");
				}
				message.put("context",
						AgentEventsHandler.getHeader(this.tenantId, EventType.CHANGE_STATUS_EVENTS,
								15, Long.valueOf(this.getId()),
								this.getEmail(), false, 1, ""));
				message.put("payLoad", messageBody);

				LOGGER.debug("Sending message to Agent [{}]", message.toString());
				AgentEventsHandler.sendMessageToAgent(this.getTenantId(), this.getId(), message.toString());

			}

		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}

	}

	/**
	 * Builds the same payload as sendStatus2Agents but with header code 13011, sends it for every
	 * tenant type, and broadcasts after sending; the tenantId argument is used only for the
	 * header.
	 */
	public void freedomChangeStatus(Long tenantId, Long pNewStatus) {
		try {
			JSONArray statuses = new JSONArray();
			JSONObject message = new JSONObject();
			JSONObject messageBody = new JSONObject();
			JSONObject statusObject = new JSONObject();
			messageBody.put("messageId", 15);

			if (pNewStatus == 0) {
				statuses.put("CHAT");
				statuses.put("EMAIL");
				statuses.put("SOCIAL");
				statusObject.put("notReadyReasonCodeId", 0);
				statusObject.put("readyChannels", statuses);
				messageBody.put("currentState", statusObject);
				messageBody.put("currentStateTime", 0);
				messageBody.put("pendingState", "");
			} else {
				statusObject.put("notReadyReasonCodeId", pNewStatus);
				statusObject.put("readyChannels", statuses);
				messageBody.put("currentState", statusObject);
				messageBody.put("currentStateTime", 0);
				messageBody.put("pendingState", "");
			}
			message.put("context",
					AgentEventsHandler.getHeader(tenantId, EventType.CHANGE_STATUS_EVENTS,
							13011, Long.valueOf(this.getId()),
							this.getEmail(), false, 1, ""));
			message.put("payLoad", messageBody);

			LOGGER.debug("Sending message to Agent [{}] ", message);
			AgentEventsHandler.sendMessageToAgent(this.getTenantId(), this.getId(), message.toString());
			Agents.getInstance().sendAgentStatusToAllAgents(this.getTenantId(), pNewStatus, this.getId());
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
	}

	public JSONArray getGroups() {
		return groupsJSONArray;
	}

	public void setGroups(JSONArray groups) {
		this.groupsJSONArray = groups;
	}

	/**
	 * Queues a type 1 request for RN chats on the RightnowOperationThread; non-RN items return at
	 * once, and a missing social item id is looked up in the database before giving up.
	 */
	public void assignItemToRightNowServer(String itemId, String socialItemId) {
		try {
			if (itemId == null || !Utilities.isRNChat(itemId)) {
				LOGGER.trace("NOT a Right Now Item");
				return;
			}
			if (socialItemId == null || socialItemId.isEmpty()) {
				LOGGER.debug("Getting socialitem from database");
				socialItemId = Utilities.getSocialItemId(this.tenantId, itemId);
				if (socialItemId == null || socialItemId.isEmpty()) {
					LOGGER.warn("SocialItemId not found in DB. Interaction will not be assigned.");
					return;
				}
			}
			LOGGER.debug("RightnowOperationRequest created: socialItemId: [{}], rnEndPoint[{}]", socialItemId,
					rnEndPoint);
			RightnowOperationRequest request = new RightnowOperationRequest();
			// 1 - assign the interaction
			request.setType(1);
			request.setSocialItemId(socialItemId);
			request.setRnUsername(rnUsername);
			request.setRnPassword(rnPassword);
			request.setRnEndPoint(rnEndPoint);
			// externalUserId must hold a number; otherwise parseLong throws, the catch logs it and
			// nothing is queued.
			request.setRightNowId(Long.parseLong(externalUserId));
			RightnowOperationThread.getInstance().putRequest(request);
			LOGGER.debug("Update Incident queued");
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}

	}

	/**
	 * Same as assignItemToRightNowServer but with request type 2, and the social item id is always
	 * read from the database.
	 */
	public void sendIncidentBackToQueueRightNowServer(String itemId) {
		try {
			if (itemId == null || !Utilities.isRNChat(itemId)) {
				LOGGER.trace("NOT a Right Now Item");
				return;
			}
			String socialItemId = Utilities.getSocialItemId(this.tenantId, itemId);
			if (socialItemId == null || socialItemId.isEmpty()) {
				LOGGER.warn("SocialItemId was not found");
				return;
			}
			LOGGER.debug("RightnowOperationRequest created: socialItemId: [{}], rnEndPoint[{}]", socialItemId,
					rnEndPoint);
			RightnowOperationRequest request = new RightnowOperationRequest();
			// 2 - send the incident back to the queue
			request.setType(2);
			request.setSocialItemId(socialItemId);
			request.setRnUsername(rnUsername);
			request.setRnPassword(rnPassword);
			request.setRnEndPoint(rnEndPoint);
			request.setRightNowId(Long.parseLong(externalUserId));
			RightnowOperationThread.getInstance().putRequest(request);
			LOGGER.debug("Update Incident queued");
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}

	}

	/**
	 * Lists most fields, including counters via AtomicInteger.toString; rnPassword is not
	 * included.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Agent [id=").append(id).append(", tenantId=").append(tenantId).append(", email=")
				.append(email).append(", fname=").append(fname).append(", lname=").append(lname).append(", role=")
				.append(role).append(", urlImage=").append(urlImage).append(", mLastSearchCount=")
				.append(mLastSearchCount).append(", loginStatus=").append(loginStatus).append(", acdLogin=")
				.append(acdLogin).append(", showProfiles=").append(showProfiles).append(", accessToken=")
				.append(accessToken).append(", accessTokenTTL=").append(accessTokenTTL).append(", agentSettings=")
				.append(agentSettings).append(", telligentUsername=").append(telligentUsername).append(", loginTime=")
				.append(loginTime).append(", telligentVersion=").append(telligentVersion)
				.append(", welcomeChatMessage=").append(welcomeChatMessage).append(", chatTerminateMessage=")
				.append(chatTerminateMessage).append(", withReplyAuthorCheck=").append(withReplyAuthorCheck)
				.append(", lastReplyError=").append(lastReplyError).append(", showContentSearch=")
				.append(showContentSearch).append(", five9UserId=").append(five9UserId).append(", maxChats=")
				.append(maxChats).append(", maxEmails=").append(maxEmails).append(", maxSocial=").append(maxSocial)
				.append(", maxOnlineWorkitem=").append(maxOnlineWorkitem).append(", maxOfflineWorkitem=")
				.append(maxOfflineWorkitem).append(", maxCase=").append(maxCase).append(", maxSMS=").append(maxSMS)
				.append(", currentChats=").append(currentChats).append(", currentConferences=")
				.append(currentConferences).append(", initialVideo=").append(initialVideo).append(", currentEmails=")
				.append(currentEmails).append(", currentSocial=").append(currentSocial)
				.append(", currentOnlineWorkitem=").append(currentOnlineWorkitem).append(", currentOfflineWorkitem=")
				.append(currentOfflineWorkitem).append(", currentCase=").append(currentCase).append(", currentSMS=")
				.append(currentSMS).append(", currentStatus=").append(currentStatus).append(", tenantName=")
				.append(tenantName).append(", listOfGroupsId=").append(listOfGroupsId).append(", externalUserId=")
				.append(externalUserId).append(", externalId=").append(externalId).append(", rightNowChatId=")
				.append(rightNowChatId).append(", rnEndPoint=").append(rnEndPoint).append(", rnUsername=")
				.append(rnUsername).append(", rnPasswordVaultId=").append(rnPasswordVaultId).append(", busyOnCall=")
				.append(busyOnCall).append(", chatName=").append(chatName).append(", groupsJSONArray=")
				.append(groupsJSONArray).append(", manualStatus=").append(manualStatus).append("]");
		return builder.toString();
	}

	public boolean isBusyOnCall() {
		return busyOnCall;
	}

	public void setBusyOnCall(boolean busyOnCall) {
		this.busyOnCall = busyOnCall;
	}

	/**
	 * The query selects the enabled flags and limits for the user, and the data service decides
	 * from them whether the media type is enabled; any exception returns false.
	 */
	public static boolean isMediaEnabledById(long tenantId, int lvMediaType, long userId) {
		try {
			LOGGER.debug("AgentID[{}] isMediaEnabledById[{}]", userId, lvMediaType);
			String lvQuery = " SELECT chatEnabled, maxChat, emailEnabled, maxEmail, socialEnabled, maxSocial, maxOnlineWorkitem, maxOfflineWorkitem, maxCase, maxSMS FROM users WHERE tenantid = ? AND id = ? AND deletionTime = 0";
			return SccAppContextUtil.getService(SCCDataService.class)
					.isMediaEnabledById(tenantId, lvQuery, lvMediaType, userId);
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
			LOGGER.debug("MEDIATYPE NOT enabled OR MAX interactions = 0");
		}
		return false;
	}

	/**
	 * Returns the live count for the media type, or -1 for a type without a case here.
	 */
	public int getCountByMediaType(MediaType mediaType) {
		switch (mediaType){
			case CHAT:
				return getCurrentChats();
			case EMAIL:
				return getCurrentEmails();
			case ONLINEWORKITEM:
				return getCurrentOnlineWorkitem();
			case OFFLINEWORKITEM:
				return getCurrentOfflineWorkitem();
			case CASE:
				return getCurrentCases();
			case SMS:
				return getCurrentSMSs();
			case SOCIAL:
				return getCurrentSocial();
		}
		return -1;
	}
}
