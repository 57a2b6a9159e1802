/*
 * Builds log-safe copies of chat and email messages by replacing fields chosen by message type
 * with a fixed mask. The int overload reparses a raw string and masks keys in its header or body,
 * sometimes dropping the body. The JSONObject overload masks the header email for two types and
 * reduces email messages to their header. For any other type the input comes back unchanged, and
 * input that cannot be handled is replaced by a fixed notice.
 */
package com.syratec.agentconsole.util;

import com.syratec.text.common.MessageType;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivacyTools {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrivacyTools.class);

    /**
     * The mask has a fixed length, so it reveals nothing about the size of the original value.
     */
    private static final String MASK_STRING = "******";

    private PrivacyTools() {
    }

    /**
     * Same as the four-argument form, with the body kept in the output.
     */
    private static String maskFields(List<String> fields, String message, boolean inHeader) {
        return maskFields(fields, message, inHeader, false);
    }

    /**
     * Both header and body must be JSON objects, or the notice text is returned. Listed fields are
     * set to the mask even if absent. Example: fields [email], inHeader and reduceBody turn
     * {"header":{"email":"a"},"body":{}} into {"header":{"email":"******"}}.
     */
    private static String maskFields(List<String> fields, String message, boolean inHeader, boolean reduceBody) {

        JSONObject msg;
        JSONObject header;
        JSONObject body;
        JSONObject maskedMessage;
        String maskedMessageString = null;
        try {
            // Edits go to this fresh parse, so the caller's string is untouched.
            msg = new JSONObject(message);
            header = msg.getJSONObject("header");
            body = msg.getJSONObject("body");
            maskedMessage = new JSONObject();
            for (String field : fields) {
                if (inHeader) {
                    header.put(field, MASK_STRING);
                } else {
                    body.put(field, MASK_STRING);
                }
            }
            maskedMessage.put("header", header);
            if (!reduceBody) {
                maskedMessage.put("body", body);
            }
            maskedMessageString = maskedMessage.toString();
        } catch (JSONException ex) {
            maskedMessageString = "Not able to identify message. Mask the whole message";
            LOGGER.error("Unexpected error", ex);
        }
        return maskedMessageString;
    }

    public static String maskSensitiveData(int msgId, String message) {

        String maskedMessageString = null;
        List<String> fields = new LinkedList<>();

        MessageType msgType = MessageType.fromMsgId(msgId);
        switch (msgType) {
        // Client requests, drafts and cherry-pick offers keep only the header, with its email
        // masked.
        case MSG_CHAT_CLIENT_REQUEST:
            fields.add("email");
            maskedMessageString = maskFields(fields, message, true, true);
            break;
        case MSG_CHAT_AGENT_MESSAGE:
            fields.add("content");
            fields.add("payload");
            maskedMessageString = maskFields(fields, message, false);
            break;
        case MSG_CHAT_BOT_IVR_ACTION:
            fields.add("transcript");
            maskedMessageString = maskFields(fields, message, false);
            break;
        case MSG_CHAT_CLIENT_MESSAGE_RECEIVED:
        case MSG_CHAT_CLIENT_MESSAGE:
        case MSG_CHAT_CLIENT_TYPING:
        case MSG_CHAT_CLIENT_TERMINATE:
            fields.add("content");
            fields.add("payload");
            fields.add("displayName");
            maskedMessageString = maskFields(fields, message, false);
            break;
        case MSG_AGENT_CREATED_DRAFT:
            fields.add("email");
            maskedMessageString = maskFields(fields, message, true, true);
            break;
        // Email replies and new emails keep the header but mask the body text, recipient lists and
        // subject.
        case MSG_AGENT_ITEM_REPLY_TO_EMAIL:
        case MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL:
            fields.add("replyMsg");
            fields.add("bccAddresses");
            fields.add("toAddresses");
            fields.add("ccAddresses");
            fields.add("title"); //subject
            maskedMessageString = maskFields(fields, message, false);
            break;
        case MSG_OFFER_CHERRY_PICKING_INTERACTION:
            fields.add("email");
            maskedMessageString = maskFields(fields, message, true, true);
            break;
        // A null result makes the method return the original message.
        default:
            break;
        }

        return (maskedMessageString != null) ? maskedMessageString : message;

    }

    /**
     * The header is masked in a copy, so the caller's msg keeps its email.
     */
    public static String maskSensitiveData(JSONObject msg) {
        String maskedMessageString = null;
        JSONObject header = null;

        try {
            // A message without a header is returned as serialised, unmasked.
            if (msg.has("header")) {
                header = msg.getJSONObject("header");
                JSONObject maskedMessage = new JSONObject();

                MessageType msgType = MessageType.fromMsgId(header.getInt("msgType"));
                switch (msgType) {
                case MSG_CHAT_CLIENT_REQUEST:
                case MSG_OFFER_CHERRY_PICKING_INTERACTION:
                    maskedMessage.put("header", new JSONObject(header.toString()).put("email", MASK_STRING));
                    // The body is included as it is, without masking.
                    if (msg.has("body")) {
                        maskedMessage.put("body", msg.getJSONObject("body"));
                    }
                    maskedMessageString = maskedMessage.toString();
                    break;
                case MSG_AGENT_ITEM_REPLY_TO_EMAIL:
                case MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL:
                    // For email messages only the header is returned, so the body text and
                    // recipients never reach the output.
                    maskedMessageString = header.toString();
                    break;
                default:
                    break;
                }
            }
        } catch (JSONException ex) {
            // Also reached when the header has no int msgType.
            maskedMessageString = "Not able to identify message. Mask the whole message";
            LOGGER.error("Unexpected error", ex);
        }

        return (maskedMessageString != null) ? maskedMessageString : msg.toString();
    }

}
