/*
 * Base class for agent-console actions on one interaction. execute() takes or re-verifies a
 * per-interaction lock, sets the logging context and runs the subclass's doExecute(). Any failure
 * becomes a sendErrorMessage call with the code carried by an ActionException, or 0 for any other
 * exception. execute(JSONObject) first lets the subclass read the message body through
 * doInitialize. The check helpers throw ActionException, so a subclass can chain validations
 * inside doExecute and execute() reports the first one that fails. The interaction id, owner id
 * and lock id are set on the action before execute runs.
 */
package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.ErrorCodes;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.text.common.MediaType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;

abstract class AbstractInteractionAction {
	
	protected final Logger logger;

	protected final Long tenantId;
	protected final Long actorId;
	protected final String actorEmail;

	protected final ActionStatusReporter actionStatusReporter;

	private String interactionId;
	private Long ownerId;
	/**
	 * -1 means no lock is held yet. A positive value set through setLockId is re-verified rather
	 * than replaced by a new lock.
	 */
	private int lockId = -1;
	/**
	 * Only the second constructor sets this; the first leaves it false, so owner checks stay on.
	 */
	private boolean systemDisposition;
	
	public AbstractInteractionAction(
			Logger logger,
			Long tenantId,
			Long actorId,
			String actorEmail,
			ActionStatusReporter actionStatusReporter) {
		this.logger = logger;
		this.tenantId = tenantId;
		this.actorId = actorId;
		this.actorEmail = actorEmail;
		this.actionStatusReporter = actionStatusReporter;
	}
	
	public AbstractInteractionAction(
			Logger logger,
			Long tenantId,
			Long actorId,
			String actorEmail,
			ActionStatusReporter actionStatusReporter,
			boolean systemDisposition) {
		this.logger = logger;
		this.tenantId = tenantId;
		this.actorId = actorId;
		this.actorEmail = actorEmail;
		this.actionStatusReporter = actionStatusReporter;
		this.systemDisposition = systemDisposition;
	}

	/**
	 * Only ActionException carries a code. Every other throwable maps to 0, the same code the
	 * not-found, closed and ownership checks below throw.
	 */
	private int getErrorCode(Throwable t) {
		if (t instanceof ActionException) {
			return ((ActionException) t).getErrorCode();
		}
		return 0;
	}

	protected void cancelTimers(Interaction interaction) {
		if (interaction != null) {
			Utilities.cancelAutoPushbackTimer4EmailInteraction(interaction);
			Utilities.cancelComfortMessageTimer4ChatInteraction(interaction);
			Utilities.cancelAutoCloseMessageTimer4ChatInteraction(interaction);
		}
	}

	/**
	 * Reads the ownerId field directly, not getOwnerId(), so a non-system check fails with "Owner
	 * is null" unless a caller set the owner or called getOwnerId() first. The owner is held as a
	 * VCC id and converted to an SCC id before being compared with the interaction's worker. A
	 * positive wasResponded counts as closed only when checkIfClosed is true.
	 */
	protected void checkInteractionState(Interaction interaction, boolean checkIfClosed) throws ActionException {
		// Owner checks are skipped for system dispositions
		if (interaction == null) {
			logger.debug("Interaction not found");
			throw new ActionException(0);
		}
		if (checkIfClosed && interaction.getWasResponded() > 0) {
			logger.debug("Interaction has been dispositioned");
			throw new ActionException(0);
		}
		if(!systemDisposition) {
			if (ownerId == null) {
				logger.debug("Owner is null");
				throw new ActionException(0);
			}
			Long sccOwnerId = toSccUserId(ownerId);
			if (!sccOwnerId.equals(interaction.getWorkedBySCCId())) {
				logger.debug("Interaction not owned by agent: {}", sccOwnerId);
				throw new ActionException(0);
			}
		}

	}

	protected void checkResult(int result) throws ActionException {
		if (result != 1) {
			throw new ActionException(result);
		}
	}

	protected void checkAgentFound(final Agent agent, Long agentUserId) throws ActionException {
		if (agent == null) {
			logger.debug("Agent [{}] Not found", agentUserId);
			throw new ActionException(0);
		}
	}

	protected void checkMediaEnabled(Long agentUserId, int mediaType) throws ActionException {
		if (!Agent.isMediaEnabledById(tenantId, mediaType, agentUserId)) {
			logger.debug("Mediatype [{}] is disabled for agent [{}]", mediaType, agentUserId);
			throw new ActionException(ErrorCodes.MEDIA_TYPE_NOT_ENABLED);
		}
	}

	/**
	 * Only chat and online work items need the target agent in memory. For other media a null
	 * agent passes here and its limits are checked by checkAgentMediaTypeReadiness.
	 */
	protected void checkAgentLoggedIn(Agent agent, Long agentUserId, int mediaType) throws ActionException {
		if (agent == null && (mediaType == MediaType.CHAT.getId() || mediaType == MediaType.ONLINEWORKITEM.getId())) {
			logger.debug("Agent [{}] Not found - Failed for Online items only", agentUserId);
			throw new ActionException(ErrorCodes.AGENT_NOT_LOGGED_IN);
		}
	}

	protected void checkAgentMediaTypeReadiness(final Agent agent, Long agentUserId, int mediaType) throws ActionException {
		if (agent != null && !agent.isReady4MediaType(mediaType, true)) {
			logger.debug("Agent [{}] is not ready for [{}] mediatype", agentUserId, mediaType);
			throw new ActionException(ErrorCodes.MAX_MEDIA_TYPE_REACHED);
		}

		// With no in-memory agent, limits are looked up by tenant and user id. Email is checked
		// against the email maximum, and any media type id below CHAT's id is checked against the
		// social maximum.
		if (agent == null) {
			if (mediaType == MediaType.EMAIL.getId() && Utilities.isMaxEmailReached(tenantId, agentUserId)) {
				logger.debug("Agent [{}] is not ready for e-mail [{}] mediatype", agentUserId, mediaType);
				throw new ActionException(ErrorCodes.MAX_MEDIA_TYPE_REACHED);
			}
			if (mediaType < MediaType.CHAT.getId() && Utilities.isMaxSocialReached(tenantId, agentUserId)) {// social
				logger.debug("Agent [{}] is not ready for social [{}] mediatype", agentUserId, mediaType);
				throw new ActionException(ErrorCodes.MAX_MEDIA_TYPE_REACHED);
			}
		}
	}

	protected String getAgentChatName(Agent agent) {
		return agent != null ? agent.getChatName() : ""; 
	}
	
	protected abstract void sendErrorMessage(int errorCode);

	protected abstract void sendSuccessMessage();
	
	protected abstract void doExecute() throws ActionException;
	
	protected abstract void doInitialize(JSONObject body) throws ActionException;

	/**
	 * A preset positive lock id is checked against this tenant, interaction and actor, and reset
	 * to -1 if the check fails. Otherwise a new lock is requested. Either way a negative id ends
	 * with FAILED_TO_LOCK before doExecute runs.
	 */
	public final void execute() {
		try {
			if (lockId > 0) {
				boolean lockOk = ActionLocks.check(tenantId, lockId, interactionId, actorId);
				if (!lockOk) {
					lockId = -1;
				}
			} else {
				lockId = ActionLocks.lock(tenantId, interactionId, actorId);
			}
			if (lockId < 0) {
				throw new ActionException(ErrorCodes.FAILED_TO_LOCK);
			}
			// Set after locking and before doExecute, so the subclass's log lines carry tenant,
			// user and interaction.
			LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
			LoggingContext.setLogContext(LoggingContext.Field.USER_ID, actorId);
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);
			doExecute();
		} catch (Exception ex) {
			int ec = getErrorCode(ex);
			// These three codes come from the target-agent checks and are expected refusals, so
			// they are logged at info. Anything else is logged as an error with its stack trace.
			Set<Integer> errorCodes = new HashSet<>(Arrays.asList(ErrorCodes.AGENT_NOT_LOGGED_IN, ErrorCodes.MEDIA_TYPE_NOT_ENABLED, ErrorCodes.MAX_MEDIA_TYPE_REACHED));
			if (errorCodes.contains(ec)) {
				logger.info("Did not transfer to agent, reason: [{}]", ec);
			} else {
				logger.error("Error executing action", ex);
			}
			sendErrorMessage(getErrorCode(ex));
		} finally {
			// Only a positive id is released. That covers a newly taken lock and a preset one that
			// passed its check. A preset id that failed was reset to -1 above and is not unlocked.
			if (lockId > 0){
				ActionLocks.unlock(tenantId, lockId);
			}
		}
	}

	/**
	 * execute() catches its own exceptions, so this handler mainly sees failures from
	 * doInitialize. An example is a body without a key that a subclass reads with
	 * JSONObject.getString, which throws.
	 */
	public final void execute(JSONObject body) {
		try {
			doInitialize(body);
			execute();
		} catch (Exception ex) {
			logger.error("Error executing action: [{}] for message body: [{}]", ex.getMessage(), body, ex);
			sendErrorMessage(getErrorCode(ex));
		}
	}


	public void setInteractionId(String interactionId) {
		this.interactionId = interactionId;
	}

	public String getInteractionId() {
		return interactionId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Defaults the owner lazily to the actor converted to a VCC id and caches it. After that call,
	 * the null check in checkInteractionState passes.
	 */
	public Long getOwnerId() {
		if (ownerId == null) {
			ownerId = toVccUserId(actorId);
		}
		return ownerId;
	}

	
	public void setLockId(int lockId) {
		this.lockId = lockId;
	}
	
	/**
	 * The owner and target ids kept by actions are VCC ids, while agent lookups and interaction
	 * ownership use SCC ids. Both conversions go through the shared IDConvertor for this tenant.
	 */
	protected final Long toSccUserId(Long userId) {
		return IDConvertor.getInstance().getSCCUserId(tenantId, userId);
	}

	protected final Long toVccUserId(Long userId) {
		return IDConvertor.getInstance().getVCCUserId(tenantId, userId);
	}

	public boolean isSystemDisposition() {
		return systemDisposition;
	}
	
}
