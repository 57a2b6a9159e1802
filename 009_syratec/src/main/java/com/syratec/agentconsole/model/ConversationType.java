/*
 * Maps chat submedia codes to conversation kinds, each tied to a channel type, a vendor and a flag
 * for asynchronous messaging. A static block builds a read-only lookup from code to constant once,
 * when the enum loads. Both static resolvers read that lookup after first checking that the media
 * type is the chat one. The codes are all distinct, so no lookup entry replaces another. Codes 201
 * to 214 are flagged asynchronous, and codes up to 200 are not.
 */
package com.syratec.agentconsole.model;

import com.syratec.text.common.MediaType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration for the Conversation types.
 *
 */
public enum ConversationType {
    NOT_DEFINED(0, ChannelType.CHAT, Vendor.FIVE9, false),
    INTERNAL_CHAT(1, ChannelType.CHAT, Vendor.FIVE9, false),
    PROACTIVE_CHAT(2, ChannelType.PROACTIVE_CHAT, Vendor.FIVE9, false),
    PREVIEW_CHAT(3, ChannelType.PREVIEW_CHAT, Vendor.FIVE9, false),
    SALESFORCE_CHAT(101, ChannelType.CRM_CHAT, Vendor.FIVE9, false),
    GENERIC(200, ChannelType.CHAT, Vendor.FIVE9, false),
    SMS(201, ChannelType.SMS, Vendor.FIVE9, true),
    RCS(202, ChannelType.SMS, Vendor.FIVE9, true),
    FACEBOOK(203, ChannelType.SOCIAL_CHAT, Vendor.FACEBOOK, true),
    TWITTER(204, ChannelType.SOCIAL_CHAT, Vendor.TWITTER, true),
    WHATSAPP(205, ChannelType.SOCIAL_CHAT, Vendor.WHATSAPP, true),
    WECHAT(206, ChannelType.SOCIAL_CHAT, Vendor.WECHAT, true),
    QQMOBILE(207, ChannelType.SOCIAL_CHAT, Vendor.QQMOBILE, true),
    APPLE_BUSINESS_CHAT(208, ChannelType.SOCIAL_CHAT, Vendor.APPLE, true),
    SKYPE(209, ChannelType.SOCIAL_CHAT, Vendor.SKYPE, true),
    SNAPCHAT(210, ChannelType.SOCIAL_CHAT, Vendor.SNAPCHAT, true),
    VIBER(211, ChannelType.SOCIAL_CHAT, Vendor.VIBER, true),
    LINE(212, ChannelType.SOCIAL_CHAT, Vendor.LINE, true),
    TELEGRAM(213, ChannelType.SOCIAL_CHAT, Vendor.TELEGRAM, true),
    KAKAO(214, ChannelType.SOCIAL_CHAT, Vendor.KAKAO, true);

    private static final Logger LOGGER = LoggerFactory.getLogger(ConversationType.class);

    private int submediaType;
    private ChannelType channelType;
    private Vendor vendor;
    private boolean isAsyncMessage;

    /**
     * Filled only in the static block below, which runs after the constants exist, and then
     * wrapped as unmodifiable.
     */
    private static final Map<Integer, ConversationType> CONVERSATION_TYPE_BY_SUBMEDIA_TYPE;

    static {
        Map<Integer, ConversationType> conversationTypes = new HashMap<>();
        for (ConversationType conversationType : ConversationType.values()) {
            conversationTypes.put(conversationType.getSubmediaType(), conversationType);
        }
        CONVERSATION_TYPE_BY_SUBMEDIA_TYPE = Collections.unmodifiableMap(conversationTypes);
    }

    ConversationType(int submediaType, ChannelType channelType, Vendor vendor, boolean isAsyncMessage) {
        this.submediaType = submediaType;
        this.channelType = channelType;
        this.vendor = vendor;
        this.isAsyncMessage = isAsyncMessage;
    }

    public int getSubmediaType() {
        return submediaType;
    }

    /**
     * Returns null for a null argument, a non-chat media type or any code under 200, even a
     * declared one such as 101. Codes of 200 and up resolve through the lookup, and an undeclared
     * one falls back to GENERIC with a warning: 205 gives WHATSAPP, 215 gives GENERIC and 3 gives
     * null.
     */
    public static ConversationType getConversationType(Integer mediaType, Integer submediaType) {
        if (mediaType == null || submediaType == null || mediaType != MediaType.CHAT.getId()) {
            return null;
        }

        // codes below the generic one are not resolved here
        if (submediaType < GENERIC.getSubmediaType()) {
            return null;
        }

        ConversationType conversationType = CONVERSATION_TYPE_BY_SUBMEDIA_TYPE.get(submediaType);
        if (conversationType == null && submediaType >= GENERIC.getSubmediaType()) {
            // generic type might be supported even with no declared enum,
            // so consider this a generic chat
            LOGGER.warn("Unknown submedia type code received [{}], returning generic type", submediaType);
            conversationType = GENERIC;
        }
        return conversationType;
    }

    /**
     * Unlike getConversationType, this looks up every code, including those under 200, and treats
     * an unknown code as live chat. For example, 201 gives true, 2 gives false, and an undeclared
     * 215 gives false with a warning, even though getConversationType resolves 215 to GENERIC.
     */
    public static boolean isAsynchronousMessage(Integer mediaType, Integer submediaType) {
        if (mediaType == null || submediaType == null || mediaType != MediaType.CHAT.getId()) {
            return false;
        }

        ConversationType conversationType = CONVERSATION_TYPE_BY_SUBMEDIA_TYPE.get(submediaType);
        if (conversationType == null) {
            LOGGER.warn("Unknown submedia type code received [{}], returning it a live chat", submediaType);
            return false;
        } else {
            return conversationType.isAsyncMessage();
        }
    }

    /**
     * Distance from the GENERIC code: SMS gives 1, KAKAO gives 14, and codes under 200 give
     * negatives, such as -200 for NOT_DEFINED.
     */
    public int getSubmediaTypeOffset() {
        return submediaType - GENERIC.getSubmediaType();
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public boolean isAsyncMessage() {
        return isAsyncMessage;
    }
}
