package com.syratec.agentconsole.converters;

import com.syratec.text.common.MessageType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToACDConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(ToACDConverter.class);

	private ToACDConverter() {
		/*
		 * Hidden constructor for utility class
		 */
	}

	/**
	 * Prepare Item Offer Accept message to be sent to ACD
	 * 
	 * @param tenantId  tenant id
	 * @param itemId    item id
	 * @param userId    user id
	 * @param userEmail email
	 * @return {@link ACDMessage}
	 */
	public static ACDMessage acdOfferItemAccept(Long tenantId, String itemId, Long userId, String userEmail) {
		// On failure an empty ACDMessage is returned instead of throwing, so callers must handle
		// toJSON() returning null.
		try {
			JSONObject payLoad = new JSONObject();
			payLoad.put("msgType", MessageType.ACD_RECV_OFFER_ITEM_ACCEPT.getMsgId());
			// org.json's put removes the key when the value is null. A null tenantId, userId or
			// userEmail is therefore left out of the payload rather than sent as null.
			payLoad.put("tenantId", tenantId);
			payLoad.put("itemId", itemId);
			payLoad.put("userId", userId);
			payLoad.put("userEmail", userEmail);

			return new ACDMessage(payLoad);
		} catch (Exception e) {
			LOGGER.error("Error while preparing cherry pick item payload", e);
		}
		return new ACDMessage();
	}

	/**
	 * Prepare Cherry Pick Item message to be sent to ACD
	 * 
	 * @param tenantId  tenant id
	 * @param itemId    item id
	 * @param userId    user id
	 * @param userEmail email
	 * @param mediaType media type
	 * @param profileId profile id
	 * @return {@link ACDMessage}
	 */
	public static ACDMessage cherryPickItem(Long tenantId, String itemId, Long userId, String userEmail, int mediaType,
			Long profileId) {
		// Failure handling matches acdOfferItemAccept: the error is logged and an empty ACDMessage
		// is returned.
		try {
			JSONObject payLoad = new JSONObject();
			payLoad.put("msgType", MessageType.ACD_RECV_CHERRY_PICK_ITEM.getMsgId());
			payLoad.put("tenantId", tenantId);
			payLoad.put("itemId", itemId);
			payLoad.put("userId", userId);
			payLoad.put("userEmail", userEmail);
			// mediaType is a primitive, so this key is always present. A null profileId is left
			// out of the payload.
			payLoad.put("mediaType", mediaType);
			payLoad.put("profileId", profileId);

			return new ACDMessage(payLoad);
		} catch (Exception e) {
			LOGGER.error("Error while preparing cherry pick item payload", e);
		}
		return new ACDMessage();
	}
}
