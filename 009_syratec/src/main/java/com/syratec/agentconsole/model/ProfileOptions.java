/*
 * Holds the chat, email and routing settings of one contact profile for a tenant. The constructor
 * fills every setting with a default and then hands the object to the data service obtained from
 * the application context. initOptions copies one result-set row over those defaults, turning 0/1
 * integer columns into booleans and the pushback interval from minutes into seconds. After
 * construction the values are mostly read through getters; only a few messages, the reply address
 * and the auto-close settings have setters.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;

import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileOptions extends TranscriptProfileInfo {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProfileOptions.class);

	/**
	 * Default wait text. It keeps the literal "<wait>" token; nothing in this class replaces it.
	 */
	private static final String DEFAULT_DYNAMIC_WAIT_MESSAGE = "Please wait! Your Estimated Wait Time is <wait>.";
	private static final int DEFAULT_CHAT_REQUEUE_IDLE_TIME = 120;
	/**
	 * 30 * 60 = 1800 seconds, the same unit initOptions produces by multiplying the stored minutes
	 * by 60.
	 */
	private static final int DEFAULT_AUTO_PUSHBACK_INTERVAL = 30 * 60;

	private static final int DEFAULT_COMFORT_MESSAGE_TIMEOUT_IN_SECONDS = 120;
	private static final String DEFAULT_COMFORT_MESSAGE = "I am currently working on your request. Please wait.";

	/**
	 * Seconds, per the trailing comment; the constructor copies it over the field initializer of
	 * 0.
	 */
	private static final int DEFAULT_CUSTOMER_IDLE_TIMEOUT = 180; // 3 minutes

	private static final String DEFAULT_CHATBOT_TIMEOUT_MESSAGE = "The session with the virtual agent has timed out. To continue the conversation, start another session.";

	private static final String DEFAULT_AUTO_CLOSE_WARN_MESSAGE = "I have not heard from you in a while, are you still there?";
	private static final String DEFAULT_AUTO_CLOSE_MESSAGE = "Chat closed due to customer inactivity.";

	// general information
	final Long profileId;
	/**
	 * Not final, unlike profileId, and has no setter here, so only this class and its package can
	 * change it.
	 */
	Long tenantId;

	// agent selection based on historical interactions
	int asEnable;
	int asHistoricalAgeForAgentMatchInDays;

	// general messages;
	String waitMessage;
	String dynamicWaitMessage;
	String chatbotTimeoutMessage;
	String noServiceMessage;
	String welcomeMessage;
	String terminateMessage;
	String transferMessage;

	// Chat Requeue
	Long groupid;
	/**
	 * Filled from integer columns in initOptions: only the value 1 counts as enabled, so 0, 2 or a
	 * SQL NULL (read as 0) all mean disabled.
	 */
	boolean enableChatRequeue;
	int chatRequeueIdleTime;

	// Preview editing
	boolean previewContactEditAllowed;

	// Automatic pushback reservation
	boolean enableAutoPushback;
	boolean autoPushback4LoggedinUsers;
	int autoPushbackInterval;

	// Reply Email
	private String emailReplyAddress;

	// Comfort Messages
	private boolean enableComfortMessage;
	private int comfortMessageTimeoutInSeconds;
	private String comfortMessage;

	// Auto Close Chat with customer Idle Timeout
	private boolean enableAutoClose = false;
	/**
	 * The constructor always overwrites these initializers (0, "", false), so the defaults that
	 * apply are the constants above.
	 */
	private int customerIdleTimeoutInSeconds = 0;
	private String autoCloseWarnMessage = "";
	private String autoCloseMessage = "";

	// Time to accept per media type
	private int chatTimeToAccept = 0;
	private int emailTimeToAccept = 0;
	private int socialTimeToAccept = 0;

	// Unified Disposition
	private boolean enableUnifiedDisposition = false;

	// Campaign
	private Long campaignId = -1L;

	// Routing After Business Hours
	private boolean enableRoutingAfterBusinessHours = false;

	// Routing When There is No Agents Logged-in
	private boolean enableRoutingWhenNoAgentsAreLoggedIn = false;

	// Routing After Business Hours Async Messages
	private boolean enableRoutingABHAsyncMessages = false;

	// Routing When There is No Agents Logged-in Async Messages
	private boolean enableRoutingNoAgentsAsyncMessages = false;

	/**
	 * Defaults are assigned before the data service receives this object, so any setting it does
	 * not overwrite keeps the value set here. sendChatToCustomer, sendChatEmailAddresses and
	 * enableCustomerRequestChatTranscript are inherited fields, also given defaults here.
	 */
	public ProfileOptions(Long tenantId, Long profileId) {
		this.tenantId = tenantId;
		this.profileId = profileId;

		// default values
		this.asEnable = 0;
		this.waitMessage = "";
		this.welcomeMessage = "";
		this.terminateMessage = "";
		this.dynamicWaitMessage = DEFAULT_DYNAMIC_WAIT_MESSAGE;
		this.noServiceMessage = "";

		this.groupid = -1L;
		this.enableChatRequeue = false;
		this.chatRequeueIdleTime = DEFAULT_CHAT_REQUEUE_IDLE_TIME;

		this.previewContactEditAllowed = false;

		this.enableAutoPushback = false;
		this.autoPushback4LoggedinUsers = false;
		this.autoPushbackInterval = DEFAULT_AUTO_PUSHBACK_INTERVAL;

		this.sendChatToCustomer = 0;
		this.sendChatEmailAddresses = "";

		this.enableComfortMessage = true;
		this.comfortMessageTimeoutInSeconds = DEFAULT_COMFORT_MESSAGE_TIMEOUT_IN_SECONDS;
		this.comfortMessage = DEFAULT_COMFORT_MESSAGE;

		this.enableAutoClose = false;
		this.customerIdleTimeoutInSeconds = DEFAULT_CUSTOMER_IDLE_TIMEOUT;
		this.autoCloseWarnMessage = DEFAULT_AUTO_CLOSE_WARN_MESSAGE;
		this.autoCloseMessage = DEFAULT_AUTO_CLOSE_MESSAGE;

		this.enableCustomerRequestChatTranscript = false;
		
		this.chatbotTimeoutMessage = DEFAULT_CHATBOT_TIMEOUT_MESSAGE;

		this.enableRoutingAfterBusinessHours = false;
		this.enableRoutingWhenNoAgentsAreLoggedIn = false;
		
		this.enableRoutingABHAsyncMessages = false;
		this.enableRoutingNoAgentsAsyncMessages = false;

		// Looked up on every construction instead of being injected, so a ProfileOptions can only
		// be built once the application context can supply SCCDataService.
		SCCDataService sccManager = SccAppContextUtil.getService(SCCDataService.class);

		// retrieve provided data from configuration
		sccManager.loadProfileOptions(tenantId, profileId, this);
	}

	/**
	 * Reads every column by name from the row the ResultSet currently points at; the caller must
	 * have moved the cursor onto that row first. Any exception is only logged, so fields assigned
	 * before the failing column keep their new values and later ones keep the constructor
	 * defaults.
	 */
	public void initOptions(ResultSet rs) {
		try {
			this.asHistoricalAgeForAgentMatchInDays = rs.getInt("AShistoricalAgeForAgentMatchInDays");
			this.asEnable = rs.getInt("ASenable");
			this.waitMessage = rs.getString("waitMessage");
			this.terminateMessage = rs.getString("terminateMessage");
			this.transferMessage = rs.getString("transferMessage");
			this.welcomeMessage = rs.getString("welcomeMessage");
			this.dynamicWaitMessage = rs.getString("dynamicWaitMessage");
			this.noServiceMessage = rs.getString("noServiceMessage");

			// JDBC getLong returns 0 for SQL NULL, so a missing group reads as 0 rather than the
			// constructor's -1.
			this.groupid = rs.getLong("groupid");
			this.enableChatRequeue = rs.getInt("enableChatRequeue") == 1;
			this.chatRequeueIdleTime = rs.getInt("chatRequeueIdleTime");

			this.previewContactEditAllowed = rs.getInt("previewContactEditAllowed") == 1;

			this.enableAutoPushback = rs.getInt("enableAutoPushback") == 1;
			this.autoPushback4LoggedinUsers = rs.getInt("autoPushback4LoggedinUsers") == 1;
			// Stored in minutes and kept in seconds: a stored 30 becomes 1800, which equals
			// DEFAULT_AUTO_PUSHBACK_INTERVAL.
			this.autoPushbackInterval = rs.getInt("autoPushbackInterval") * 60;

			this.emailReplyAddress = rs.getString("replyEmailAddress");

			this.sendChatToCustomer = rs.getInt("sendChatToCustomer");
			this.sendChatEmailAddresses = rs.getString("sendChatEmailAddresses");

			this.enableComfortMessage = rs.getInt("enableComfortMessage") == 1;
			// Copied as is, with no unit conversion, unlike autoPushbackInterval.
			this.comfortMessageTimeoutInSeconds = rs.getInt("comfortMessageTimeOut");
			this.comfortMessage = rs.getString("comfortMessage");

			this.enableAutoClose = rs.getInt("enableAutoClose") == 1;
			this.customerIdleTimeoutInSeconds = rs.getInt("customerIdleTimeout");
			this.autoCloseWarnMessage = rs.getString("autoCloseWarnMessage");
			this.autoCloseMessage = rs.getString("autoCloseMessage");

			this.chatTimeToAccept = rs.getInt("chatTimeToAccept");
			this.emailTimeToAccept = rs.getInt("emailTimeToAccept");
			this.socialTimeToAccept = rs.getInt("socialTimeToAccept");

			// These two columns go through getBoolean, not the "== 1" comparison used for the
			// other flags.
			this.enableCustomerRequestChatTranscript = rs.getBoolean("enableCustomerRequestChatTranscript");

			// The field for unified disposition is filled from the column
			// profileVCCDispositionOnly.
			this.enableUnifiedDisposition = rs.getBoolean("profileVCCDispositionOnly");
			// As with groupid, a SQL NULL becomes 0 here, not the -1 set by the field initializer.
			this.campaignId = rs.getLong("campaignId");
			
			this.chatbotTimeoutMessage = rs.getString("chatbotTimeoutMessage");

			this.enableRoutingAfterBusinessHours = rs.getInt("enableRoutingAfterBusinessHours") == 1;
			this.enableRoutingWhenNoAgentsAreLoggedIn = rs.getInt("enableRoutingWhenNoAgentsAreLoggedIn") == 1;
			
			this.enableRoutingABHAsyncMessages = rs.getInt("enableRoutingABHAsyncMessages") == 1;
			this.enableRoutingNoAgentsAsyncMessages = rs.getInt("enableRoutingNoAgentsAsyncMessages") == 1;
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
	}

	public Long getTenantId() {
		return tenantId;
	}

	public Long getProfileId() {
		return profileId;
	}

	public int getASenable() {
		return asEnable;
	}

	public int getAShistoricalAgeForAgentMatchInDays() {
		return asHistoricalAgeForAgentMatchInDays;
	}

	public String getWaitMessage() {
		return waitMessage;
	}

	public String getDynamicWaitMessage() {
		return dynamicWaitMessage;
	}
	
	public String getChatbotTimeoutMessage() {
		return chatbotTimeoutMessage;
	}

	public String getNoServiceMessage() {
		return noServiceMessage;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public String getTerminateMessage() {
		return terminateMessage;
	}

	public String getTransferMessage() {
		return transferMessage;
	}

	public void setWaitMessage(String waitMessage) {
		this.waitMessage = waitMessage;
	}

	public void setDynamicWaitMessage(String dynamicWaitMessage) {
		this.dynamicWaitMessage = dynamicWaitMessage;
	}

	public void setNoServiceMessage(String noServiceMessage) {
		this.noServiceMessage = noServiceMessage;
	}

	public Long getGroupId() {
		return groupid;
	}

	public boolean isChatRequeueEnabled() {
		return enableChatRequeue;
	}

	public int getChatRequeueIdleTime() {
		return chatRequeueIdleTime;
	}

	public boolean isPreviewEditContactEnabled() {
		return previewContactEditAllowed;
	}

	public boolean isEnableAutoPushback() {
		return enableAutoPushback;
	}

	public boolean isAutoPushback4LoggedinUsers() {
		return autoPushback4LoggedinUsers;
	}

	/**
	 * Seconds, whether it came from the default or from initOptions.
	 */
	public int getAutoPushbackInterval() {
		return autoPushbackInterval;
	}

	public String getEmailReplyAddress() {
		return emailReplyAddress;
	}

	public void setEmailReplyAddress(String emailReplyAddress) {
		this.emailReplyAddress = emailReplyAddress;
	}

	public boolean isComfortMessageEnabled() {
		return enableComfortMessage;
	}

	/**
	 * Returned as stored, so a value loaded by initOptions is in whatever unit its column holds.
	 */
	public int getComfortMessageTimeoutInSeconds() {
		return comfortMessageTimeoutInSeconds;
	}

	public String getComfortMessage() {
		return comfortMessage;
	}

	public boolean isAutoCloseEnabled() {
		return enableAutoClose;
	}

	public void setEnableAutoClose(boolean enableAutoClose) {
		this.enableAutoClose = enableAutoClose;
	}

	public int getCustomerIdleTimeoutInSeconds() {
		return customerIdleTimeoutInSeconds;
	}

	public void setCustomerIdleTimeoutInSeconds(int customerIdleTimeoutInSeconds) {
		this.customerIdleTimeoutInSeconds = customerIdleTimeoutInSeconds;
	}

	public String getAutoCloseWarnMessage() {
		return autoCloseWarnMessage;
	}

	public void setAutoCloseWarnMessage(String autoCloseWarnMessage) {
		this.autoCloseWarnMessage = autoCloseWarnMessage;
	}

	public String getAutoCloseMessage() {
		return autoCloseMessage;
	}

	public void setAutoCloseMessage(String autoCloseMessage) {
		this.autoCloseMessage = autoCloseMessage;
	}

	public int getChatTimeToAccept() {
		return chatTimeToAccept;
	}

	public int getEmailTimeToAccept() {
		return emailTimeToAccept;
	}

	public int getSocialTimeToAccept() {
		return socialTimeToAccept;
	}

	public boolean isEnableUnifiedDisposition() {
		return enableUnifiedDisposition;
	}

	public Long getCampaignId() {
		return campaignId;
	}

	public boolean isEnableRoutingAfterBusinessHours() {
		return enableRoutingAfterBusinessHours;
	}

	public boolean isEnableRoutingWhenNoAgentsAreLoggedIn() {
		return enableRoutingWhenNoAgentsAreLoggedIn;
	}

	public boolean isEnableRoutingABHAsyncMessages() {
		return enableRoutingABHAsyncMessages;
	}

	public boolean isEnableRoutingNoAgentsAsyncMessages() {
		return enableRoutingNoAgentsAsyncMessages;
	}
	
}
