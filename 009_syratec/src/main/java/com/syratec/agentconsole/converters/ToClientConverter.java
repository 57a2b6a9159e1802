/*
 * Builds the JSON payloads that the agent console sends to its clients, each wrapped in a
 * ClientMessage. Most public factories start from getBasePayload, which sets status, messageId and
 * interactionId, and then add the fields for one kind of event: offers, transfers, supervisor
 * monitoring and bulk actions, chat, email, locks, dispositions and drafts. A few build the object
 * by hand and leave out some of those three keys. Each method that returns a ClientMessage catches
 * any exception, logs it and returns a no-argument ClientMessage, so callers always get a non-null
 * message rather than an exception. The class keeps no mutable state, and attachments and
 * hasTopicThread are helpers used by draft and interactionDetails.
 */
package com.syratec.agentconsole.converters;

import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.agentconsole.model.BulkActionItem;
import com.syratec.agentconsole.model.ChatMessage;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionDraft;
import com.syratec.agentconsole.model.InteractionReply;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToClientConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToClientConverter.class);
    
    /**
     * Key for the id of whoever works the item, used by agentTransferToGroup and both lock
     * messages so that the three write the same field name.
     */
    private static final String WORK_BY_ID = "workById";
    private static final String GROUP_NAME = "groupName";
    /**
     * Has a single placeholder for the message; because the exception is passed as an extra final
     * argument, SLF4J also logs its stack trace.
     */
    private static final String EXCEPTION_MESSAGE = "Exception: {}";
	
    /**
     * Everything here is static, so the private constructor only stops instances from being
     * created.
     */
    private ToClientConverter() {}
   
    /**
     * Uses status 1 and the caller's messageId. agentIds is written only when excludedUsersId is
     * non-null, and the interaction is attached only when it is non-null, but chatMessage is
     * always read.
     */
    public static ClientMessage addAgentToChat(int messageId, String interactionId, Interaction interaction, ChatMessage chatMessage,
			JSONArray excludedUsersId) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 1);

			if (excludedUsersId != null) {
				payLoad.put("agentIds", excludedUsersId);
			}

			if (interaction != null) {
				// Changes the caller's Interaction object as a side effect. This must run before
				// toJSON so that the serialized interaction carries the active users taken from
				// chatMessage.
				interaction.setUsernames(chatMessage.getActiveUsersList().toString());
				payLoad.put("interaction", interaction.toJSON());
			}

			// A null chatMessage throws here, even when the interaction was added, and the method
			// then returns the empty fallback message.
			payLoad.put("chatmessage", chatMessage.toJSON());
			

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		// Only reached when building the payload threw. The error is already logged, and the
		// caller gets an empty message instead of an exception.
		return new ClientMessage();
	}

	/**
	 * The interactionId comes from interaction.getId(), so a null interaction throws and ends in
	 * the fallback message.
	 */
	public static ClientMessage supervisorStartsMonitoring(Interaction interaction, Long ownerId) {
		try {
			JSONObject payLoad = ToClientConverter
					.getBasePayload(MessageType.MSG_SUPERVISOR_START_INTERACTION_MONITORING.getMsgId(), interaction.getId(), 1);
			payLoad.put("interaction", interaction.toJSON());
			// putOpt skips a null ownerId, so the key is absent instead of null.
			payLoad.putOpt("ownerId", ownerId);
			LOGGER.debug("GOT MAIN PAYLOAD START WITH INTERACTION_ID: {} and type {}", interaction.getId(), interaction.getMediatype());

			ClientMessage clientMsg = new ClientMessage(payLoad);
			
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Every extra field goes through putOpt, so each null argument is left out. For example, a
	 * stop that passes only a reasonCode sends ownerId and reasonCode but no agent, skill or
	 * disposition keys.
	 */
	public static ClientMessage supervisorStopsMonitoring(String interactionId, Long ownerId, String reasonCode, String fromAgentId, String toAgentId, String toSkillId, String dispositionId) {
		try {
			JSONObject payLoad = ToClientConverter
					.getBasePayload(MessageType.MSG_SUPERVISOR_STOP_INTERACTION_MONITORING.getMsgId(), interactionId, 1);
			payLoad.putOpt("ownerId", ownerId);
			payLoad.putOpt("reasonCode", reasonCode);
			payLoad.putOpt("fromAgentId",fromAgentId);
			payLoad.putOpt("toAgentId",toAgentId);
			payLoad.putOpt("toSkillId",toSkillId);
			payLoad.putOpt("dispositionId",dispositionId);
			LOGGER.debug("GOT MAIN PAYLOAD STOP WITH INTERACTION_ID: {} OWNER {}", interactionId, ownerId);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Built by hand rather than through getBasePayload, so no top-level interactionId key is
	 * written. The messageId is whatever messageType the caller passes, and status is fixed at 1.
	 */
	public static ClientMessage offerItem(Interaction interaction, int messageType, int timeElapsed, boolean allowChatWithCall) {
		
		try {
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", messageType);
			JSONObject jsonInteraction = interaction.toJSON();
			
			// timeElapsed is written inside the serialized interaction, not at the top level, and
			// only when positive. For example, 12 is added, while 0 or -5 leaves the key out.
			// allowChatWithCall is always added.
			if (timeElapsed > 0) {
				jsonInteraction.put("timeElapsed", timeElapsed);
			}
			jsonInteraction.put("allowChatWithCall", allowChatWithCall);
			
			payLoad.put("interaction", jsonInteraction);			
			ClientMessage clientMsg = new ClientMessage(payLoad);

			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Only the three base keys with status 1. The event is chosen entirely by messageType.
	 */
	public static ClientMessage acdClientMessage(String interactionId, int messageType) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageType, interactionId, 1);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Fixed messageId with the whole interaction attached. A null interaction throws and yields
	 * the fallback message.
	 */
	public static ClientMessage directAssignItem(Interaction interaction) {

		try {
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_DIRECT_ASSIGN_ITEM.getMsgId());
			payLoad.put("interaction",interaction.toJSON());			

			ClientMessage clientMsg = new ClientMessage(payLoad);

			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * The interaction is optional. The user ids are passed through Utilities.convertToJSONString
	 * rather than put as raw Longs, like the ids in the other transfer messages.
	 */
	public static ClientMessage agentTransferAgent(String interactionId, Interaction interaction, Long fromUserId, String fromUserName,
			Long toUserId, String toUserName) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_AGENT_TRX_ITEM.getMsgId(), interactionId, 1);

			if (interaction != null) {
				payLoad.put("interaction",interaction.toJSON());
			}

			payLoad.put("fromUserId", Utilities.convertToJSONString(fromUserId));
			payLoad.put("fromUserName", fromUserName);
			payLoad.put("toUserId", Utilities.convertToJSONString(toUserId));
			// The names use plain put, and org.json removes a key when its value is null, so a
			// null name is simply absent.
			payLoad.put("toUserName", toUserName);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * The status comes from the caller's statusCode instead of a fixed 1, so the same message can
	 * report a failed transfer.
	 */
	public static ClientMessage supervisorTransferToAgent(int statusCode, String interactionId, Long fromUserId, Long toUserId) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_SUPERVISOR_TRX_TO_AGENT.getMsgId(), interactionId, statusCode);
			payLoad.put("fromUserId", Utilities.convertToJSONString(fromUserId));
			payLoad.put("toUserId", Utilities.convertToJSONString(toUserId));

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Passes a null interactionId, so getBasePayload's putOpt leaves the key out. The affected
	 * interactions are listed under items instead.
	 */
	public static ClientMessage supervisorBulkTransferToAgent(int statusCode, Long fromUserId, Long toUserId, List<BulkActionItem> items) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_AGENT.getMsgId(), null, statusCode);
			payLoad.put("fromUserId", Utilities.convertToJSONString(fromUserId));
			payLoad.put("toUserId", Utilities.convertToJSONString(toUserId));
			// The org.json Collection overload turns the list into a JSONArray, so each
			// BulkActionItem is serialized by org.json.
			payLoad.put("items", items);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * The same shape as supervisorTransferToAgent, with a different messageId and the acting
	 * supervisor's id added.
	 */
	public static ClientMessage supervisorTransferToAgentNotifyOwner(int statusCode, String interactionId, Long fromUserId, Long toUserId,
			Long supervisorId) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_SUPERVISOR_TRX_TO_AGENT_NOTIFY_OWNER.getMsgId(),
					interactionId, statusCode);
			payLoad.put("fromUserId", Utilities.convertToJSONString(fromUserId));
			payLoad.put("toUserId", Utilities.convertToJSONString(toUserId));
			payLoad.put("supervisorId", Utilities.convertToJSONString(supervisorId));

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Like supervisorTransferToAgent, but the target is a group id under toGroupId.
	 */
	public static ClientMessage supervisorTransferToGroup(int statusCode, String interactionId, Long fromUserId, Long toGroupId) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_SUPERVISOR_TRX_TO_GROUP.getMsgId(), interactionId, statusCode);
			payLoad.put("fromUserId", Utilities.convertToJSONString(fromUserId));
			payLoad.put("toGroupId", Utilities.convertToJSONString(toGroupId));
			
			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * The bulk form of the group transfer: no interactionId key, with the items list instead.
	 */
	public static ClientMessage supervisorBulkTransferToGroup(int statusCode, Long fromUserId, Long toGroupId, List<BulkActionItem> items) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_SUPERVISOR_BULK_TRX_TO_GROUP.getMsgId(), null, statusCode);
			payLoad.put("fromUserId", Utilities.convertToJSONString(fromUserId));
			payLoad.put("toGroupId", Utilities.convertToJSONString(toGroupId));
			payLoad.put("items", items);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * The group-transfer form that also carries supervisorId, under its own messageId.
	 */
	public static ClientMessage supervisorTransferToGroupNotifyOwner(int statusCode, String interactionId, Long fromUserId, Long toGroupId,
			Long supervisorId) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_SUPERVISOR_TRX_TO_GROUP_NOTIFY_OWNER.getMsgId(),
					interactionId, statusCode);
			payLoad.put("fromUserId", Utilities.convertToJSONString(fromUserId));
			payLoad.put("toGroupId", Utilities.convertToJSONString(toGroupId));
			payLoad.put("supervisorId", Utilities.convertToJSONString(supervisorId));

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * Carries only the agent whose interaction got a disposition, plus the caller's status. The
	 * disposition id itself is not part of this payload.
	 */
	public static ClientMessage supervisorSetDisposition(int statusCode, String interactionId, Long agentId) {

		try {
			JSONObject payLoad = ToClientConverter
					.getBasePayload(MessageType.MSG_SUPERVISOR_SET_DISPOSITION.getMsgId(), interactionId, statusCode);
			payLoad.put("agentId", Utilities.convertToJSONString(agentId));

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * The bulk form of the disposition message: no interactionId key, with the items serialized as
	 * a JSONArray.
	 */
	public static ClientMessage supervisorBulkSetDisposition(int statusCode, Long agentId, List<BulkActionItem> items) {

		try {
			JSONObject payLoad = ToClientConverter
					.getBasePayload(MessageType.MSG_SUPERVISOR_BULK_SET_DISPOSITION.getMsgId(), null, statusCode);
			payLoad.put("agentId", Utilities.convertToJSONString(agentId));
			payLoad.put("items", items);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * Adds supervisorId to the disposition message, under a separate messageId.
	 */
	public static ClientMessage supervisorSetDispositionNotifyOwner(int statusCode, String interactionId, Long agentId, Long supervisorId) {

		try {
			JSONObject payLoad = ToClientConverter
					.getBasePayload(MessageType.MSG_SUPERVISOR_SET_DISPOSITION_NOTIFY_OWNER.getMsgId(), interactionId, statusCode);
			payLoad.put("agentId", Utilities.convertToJSONString(agentId));
			payLoad.put("supervisorId", Utilities.convertToJSONString(supervisorId));

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * Uses status 1. The optional arguments are added only when non-null, while mediaType is
	 * always written because it is a primitive.
	 */
	public static ClientMessage agentTransferToGroup(String interactionId, String transferMessage, boolean addEWTMessage, Long vccSkillId, int mediaType, Long vccUserId, String groupName) {
		
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_AGENT_TRX_TO_GROUP.getMsgId(), interactionId, 1);
			// Always "0" here, whereas the lock messages carry a real worker id.
			payLoad.put(WORK_BY_ID, "0");
			// addEWTMessage is sent only together with a non-null transferMessage. For example, a
			// null transferMessage drops both keys even when addEWTMessage is true.
			if (transferMessage != null) {
				payLoad.put("transferMessage", transferMessage);
				payLoad.put("addEWTMessage", addEWTMessage);
			}			
			if (vccSkillId != null) {
				// Ids are sent as decimal strings, for example 42L becomes "42".
				payLoad.put("skillId", String.valueOf(vccSkillId));
			}
			if (vccUserId != null) {
				payLoad.put("userId", String.valueOf(vccUserId));
			}
			
			payLoad.put("mediaType", mediaType);
			if (groupName != null) {
				payLoad.put(GROUP_NAME, groupName);
			}
			
			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Built by hand with status 1. The ChatMessage is serialized under the key interaction. A null
	 * interactionId or profileId is dropped by org.json's put, not stored as null.
	 */
	public static ClientMessage newChatRequestToClient(String interactionId, ChatMessage interaction, String profileId) {
		
		try {
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_CHAT_CLIENT_REQUEST.getMsgId());
			payLoad.put("interactionId", interactionId);
			payLoad.put("interaction", interaction.toJSON());
			payLoad.put("profileId", profileId);
			
			ClientMessage clientMsg = new ClientMessage(payLoad);

            return clientMsg;
            
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
	}
	
	/**
	 * The chat message is serialized under interaction, like newChatRequestToClient. userId goes
	 * through putOpt, so a null userId is omitted.
	 */
	public static ClientMessage chat(int messageId, String interactionId, ChatMessage chatMessage, String userId) {
		
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 1);
			payLoad.putOpt("userId", userId);
			payLoad.put("interaction", chatMessage.toJSON());

			LOGGER.debug("GOT PAYLOAD WITH INTERACTION_ID: {} CHAT", interactionId);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Status is 0 here, unlike chat. Each of the three id and reason arrays, and the chat message,
	 * is added only when non-null.
	 */
	public static ClientMessage chatError(int messageId, String interactionId, ChatMessage chatMessage, JSONArray excludedUsersId,
			JSONArray includedUsersId, JSONArray excludedReasons) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 0);

			if (excludedUsersId != null) {
				payLoad.put("excludedIds", excludedUsersId);
			}
			if (includedUsersId != null) {
				payLoad.put("includedIds", includedUsersId);
			}
			if (excludedReasons != null) {
				payLoad.put("excludedReasons", excludedReasons);
			}

			if (chatMessage != null) {
				payLoad.put("interaction", chatMessage.toJSON());
			}

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * The smallest error reply: only the base keys with status 0.
	 */
	public static ClientMessage error(int messageId, String interactionId) {
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 0);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	public static ClientMessage error(int messageId, String interactionId, long errorCode) {
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 0);
			// errorCode is a primitive long, so once boxed it is never null and putOpt always
			// writes it.
			payLoad.putOpt("errorCode", errorCode);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Like the two-code error, plus offeredToId when one is given. For example, null leaves the
	 * key out and 7L adds "offeredToId": 7.
	 */
	public static ClientMessage error(int messageId, String interactionId, long errorCode, Long offeredToId) {
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 0);
			payLoad.putOpt("errorCode", errorCode);
			if (offeredToId != null) {
				payLoad.put("offeredToId", offeredToId);
			}

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Built by hand with status 1. dispositionId is added only when non-null.
	 */
	public static ClientMessage interactionTerminate(String interactionId, String dispositionId) {
		
		try {			
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_INTERACTION_TERMINATE.getMsgId());
			payLoad.put("interactionId", interactionId);
			if (dispositionId != null){
				payLoad.put("dispositionId", dispositionId);
			}
			ClientMessage clientMsg = new ClientMessage(payLoad);

			return clientMsg;
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
	}

	/**
	 * Used when the lock facts are known without an Interaction object. Every field is put
	 * directly.
	 */
	public static ClientMessage lockInteractionBroadcast(String interactionId,String workById, String lockByName, int mediaType, Long vccSkillId) {
		
		try {
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId());
			payLoad.put("interactionId", interactionId);
			payLoad.put(WORK_BY_ID, workById);
			payLoad.put("lockByName", lockByName);
			payLoad.put("mediaType", mediaType);
			// String.valueOf turns a null vccSkillId into the text "null" rather than leaving the
			// key out.
			payLoad.put("skillId", String.valueOf(vccSkillId));
			ClientMessage clientMsg = new ClientMessage(payLoad);
			
			return clientMsg;
			
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
	}

	/**
	 * Like lockInteractionBroadcast, but the media type and skill id are read from the interaction
	 * itself, which is also attached in full. A null interaction therefore throws and gives the
	 * fallback message.
	 */
	public static ClientMessage lockInteraction(String interactionId, String workById, String lockByName, Interaction interaction) {
		
		try {
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_AGENT_LOCK_INTERACTION.getMsgId());
			payLoad.put("interactionId", interactionId);
			payLoad.put("interaction", interaction.toJSON());
			payLoad.put(WORK_BY_ID, workById);
			payLoad.put("lockByName", lockByName);
			payLoad.put("mediaType", interaction.getMediatype());
            // The skill id is the interaction's VCC group id converted to a string.
            payLoad.put("skillId", String.valueOf(interaction.getVccGroupId()));
            
			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
			
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
	}

	/**
	 * Carries only status 1 and the login messageId.
	 */
	public static ClientMessage login() {
		
		try {  
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_AGENT_LOGIN.getMsgId());
			ClientMessage clientMsg = new ClientMessage(payLoad);
			
			return clientMsg;
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	public static ClientMessage logout(String logoutMessage) {
		
		try {			
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_AGENT_LOGOUT.getMsgId());
			// A null logoutMessage is dropped by put, so the key is then absent.
			payLoad.put("logoutMessage", logoutMessage);
			ClientMessage clientMsg = new ClientMessage(payLoad);
			
			return clientMsg;
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * Wraps an empty JSONObject with no status or messageId keys.
	 */
	public static ClientMessage refuseInteraction() {
		try {
			JSONObject payLoad = new JSONObject();
			ClientMessage clientMsg = new ClientMessage(payLoad);

			return clientMsg;
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
	}

	/**
	 * Same shape as acdClientMessage: base keys with status 1 and the caller's messageId.
	 */
	public static ClientMessage reply(int messageId, String interactionId) {
		try {
			
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 1);

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * Has no status key. The caller's object is nested under body as-is, and a null items removes
	 * body.
	 */
	public static ClientMessage sendItems(JSONObject items, int messageType) {
		
		try {			

			JSONObject payLoad = new JSONObject();
			payLoad.put("messageId", messageType);
            payLoad.put("body", items);
            
			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
		
	}

	/**
	 * The agent-side disposition message: status 1, a fixed messageId, and dispositionId only when
	 * non-null.
	 */
	public static ClientMessage setDisposition(String interactionId, String dispositionId) {
		
		try {
			
			JSONObject payLoad = new JSONObject();
			payLoad.put("status", 1);
			payLoad.put("messageId", MessageType.MSG_AGENT_SET_DISPOSITION.getMsgId());
			payLoad.put("interactionId", interactionId);
			if (dispositionId != null){
				payLoad.put("dispositionId", dispositionId);
			}
			
			ClientMessage clientMsg = new ClientMessage(payLoad);
			
			return clientMsg;
			
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
	}

	/**
	 * The only field is statusId; there is no status or messageId. A null statusId leaves the
	 * payload empty, because put with null removes the key.
	 */
	public static ClientMessage vccStatus(Integer statusId) {
		
		try {

			JSONObject payLoad = new JSONObject();
			payLoad.put("statusId", statusId);
			
			ClientMessage clientMsg = new ClientMessage(payLoad);

			return clientMsg;
		}catch(Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		
		return new ClientMessage();
	}
	
	/**
	 * True when there is a real thread id, meaning non-null and not the "-1" marker. Otherwise it
	 * is true only when the topic is non-empty. For example, id "-1" with topic "Billing" gives
	 * true, while id null with topic "" gives false.
	 */
	private static boolean hasTopicThread(Interaction interaction) {
		final String topicThreadId = interaction.getTopicThreadId();
		if (topicThreadId != null && !"-1".equals(interaction.getTopicThreadId())) {
			return true;
		}
			
		final String topic = interaction.getTopic();
		return (topic!=null && !topic.isEmpty());
	}
	
	/**
	 * Sends the interaction's analysis details. Each detail uses putOpt, so null values are left
	 * out, and interactionId is included only on request.
	 */
	public static ClientMessage interactionDetails(Interaction interaction, boolean includeInteractionId) {
		
		try {
			JSONObject payLoad = new JSONObject();

			if (includeInteractionId) {
				payLoad.put("interactionId", interaction.getId());
			}

			// The cluster id is converted with JSONUtil.convertToJSONString before being added.
			payLoad.putOpt("clusterId", JSONUtil.convertToJSONString(interaction.getClusterId()));
			payLoad.putOpt("sentiment", interaction.getSentiment());
			payLoad.putOpt("spam", interaction.getSpam());
			payLoad.putOpt("attributes", interaction.getAttributes());
			// putOpt with a boxed 1 always writes the key. The status is fixed at 1, as in most
			// success messages.
			payLoad.putOpt("status", 1);
			payLoad.put("messageId", MessageType.MSG_INTERACTION_DETAILS_UPDATED.getMsgId());

			// topicThread is added only when hasTopicThread holds. A thread id of "-1" can still
			// be sent when the topic is non-empty, because only null values are skipped.
			if (hasTopicThread(interaction)) {
				final JSONObject topicThread = new JSONObject();
				topicThread.putOpt("name", interaction.getTopic());
				topicThread.putOpt("threadId", interaction.getTopicThreadId());
				
				payLoad.put("topicThread", topicThread);
			}
			
			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}

	/**
	 * The reply is serialized with toEmailReply under interactionEmail. A null emailReply throws
	 * and gives the fallback message.
	 */
	public static ClientMessage email(int messageId, String interactionId, InteractionReply emailReply, Long userId) {

		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, 1);
			payLoad.putOpt("userId", Utilities.convertToJSONString(userId));
			payLoad.put("interactionEmail", emailReply.toEmailReply());

			LOGGER.debug("GOT PAYLOAD WITH INTERACTION_ID: {} EMAIL ", interactionId);

			ClientMessage clientMsg = new ClientMessage(payLoad);

			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}
		return new ClientMessage();
	}

	/**
	 * The common header for most factories. errorCode becomes the status value; callers pass 1, 0
	 * for error replies, or a caller-supplied status. putOpt skips a null interactionId, which is
	 * how the bulk messages leave that key out.
	 */
	private static JSONObject getBasePayload(int messageId, String interactionId, int errorCode) {
		JSONObject payLoad = new JSONObject();
		payLoad.putOpt("status", errorCode);
		payLoad.putOpt("messageId", messageId);
		payLoad.putOpt("interactionId", interactionId);
		
		return payLoad;
	}
	
	/**
	 * Returns null, not an empty array, for a null or empty collection. Otherwise it builds one
	 * object per upload, in the collection's iteration order.
	 */
	public static JSONArray attachments(final Collection<FileUploadInfo> uploads) {
		if (uploads == null || uploads.isEmpty()) {
			return null;
		}
		
		final JSONArray attachments = new JSONArray();
		
		uploads.forEach(upload -> {
			JSONObject attachment = new JSONObject();
			
			attachment.put("id", upload.getUploadId());
			attachment.put("name", upload.getOrigFileName());
			attachment.put("size", upload.getFileSize());
			// Marks a file valid only when its size is positive. For example, 2048 gives 1, and 0
			// or a negative size gives 0.
			attachment.put("validFile", upload.getFileSize() > 0 ? 1 : 0);
			
			attachments.put(attachment);
		});
		
		return attachments;
	}
	
	/**
	 * Status comes from the caller's errorCode. The stored agent and profile ids are mapped to VCC
	 * ids through the IDConvertor singleton using the draft's tenant id.
	 */
	public static ClientMessage draft(int messageId, String interactionId, int errorCode, InteractionDraft draft) {
		
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(messageId, interactionId, errorCode);

			payLoad.put("creationTime", draft.getCreationTime());
			payLoad.put("updateTime", draft.getUpdateTime());
			payLoad.put("interactionId", interactionId);
			payLoad.put("agentId", Utilities.convertToJSONString(IDConvertor.getInstance().getVCCUserId(draft.getTenantId(), draft.getAgentId())));
			// The subject and the address fields use putOpt, so any that are null are left out.
			payLoad.putOpt("subject", draft.getSubject());
			payLoad.putOpt("toAddresses", draft.getToAddresses());
			payLoad.putOpt("ccAddresses", draft.getCcAddresses());
			payLoad.putOpt("bccAddresses", draft.getBccAddresses());
			// When there are no attachments the helper returns null, and put then leaves the
			// attachments key out instead of sending an empty array.
			payLoad.put("attachments", attachments(draft.getAttachments()));
			payLoad.put("dispositionId", Utilities.convertToJSONString(draft.getDispositionId()));
			// campaignId is added only when the draft has a profile id, after mapping it to a VCC
			// campaign id for the same tenant.
			if (draft.getProfileId() != null){
				payLoad.put("campaignId", Utilities.convertToJSONString(IDConvertor.getInstance().getVCCCampaignId(draft.getTenantId(), draft.getProfileId())));
			}
		
			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * Tells clients that an agent deleted the draft for an interaction. It uses status 1 and a
	 * fixed messageId.
	 */
	public static ClientMessage draftDelete(String interactionId, Long agentId) {
		
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_AGENT_DELETED_DRAFT.getMsgId(), interactionId, 1);

			payLoad.put("interactionId", interactionId);
			// The agent id is passed through Utilities.convertToJSONString, like the ids in the
			// transfer messages.
			payLoad.put("agentId", Utilities.convertToJSONString(agentId));

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
	
	/**
	 * The same payload as draftDelete under a different messageId, sent when a draft's content is
	 * created or updated.
	 */
	public static ClientMessage draftContentCreateOrUpdate(String interactionId, Long agentId) {
		try {
			JSONObject payLoad = ToClientConverter.getBasePayload(MessageType.MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT.getMsgId(), interactionId, 1);

			payLoad.put("interactionId", interactionId);
			payLoad.put("agentId", Utilities.convertToJSONString(agentId));

			ClientMessage clientMsg = new ClientMessage(payLoad);
			return clientMsg;
			
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MESSAGE, e.getMessage(), e);
		}

		return new ClientMessage();
	}
}
