/*
 * Extracts readable text from a JSON array of message parts according to media type. Chat media
 * take the content of the last plain-text part, while email takes only the first element's
 * textBodyPart and converts HTML to text. Empty data, non-array JSON, unparseable input and other
 * media types all yield an empty string, and parse failures are logged.
 */
package com.syratec.agentconsole.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.text.common.MediaType;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullDataUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FullDataUtil.class);
    private static final String BODYTYPE = "bodyType";
    private static final String TEXTBODYPART = "textBodyPart";
    private static final String CONTENTTYPE = "contentType";
    private static final String CONTENT = "content";
    private static final int BODY_TYPE_PLAIN_TEXT = 1;
    private static final int BODY_TYPE_HTML = 2;
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private FullDataUtil() {
    }

    /**
     * Jsoup keeps only the visible text of the body; then zero-width non-joiners (U+200C) are
     * removed and surrounding whitespace is stripped.
     */
    private static String sanitizeText(final String text) {
        Document doc = Jsoup.parse(text);
        String sanitizedString = doc.body().text();
        sanitizedString = sanitizedString.replaceAll("[\\u200C]", "");
        return StringUtils.strip(sanitizedString);
    }

    public static String sanitizeEmailFullData(final JsonNode rootNode) {
        JsonNode node = rootNode.get(0);
        if (node != null && node.has(BODYTYPE)) {
            // bodyType 1 returns the text as stored and 2 strips the markup; any other value falls
            // through to the empty result.
            int bodyType = node.findValue(BODYTYPE).asInt();
            if (node.has(TEXTBODYPART)) {
                if (bodyType == BODY_TYPE_HTML) {
                    LOGGER.trace("Remove HTML metadata from body");
                    return sanitizeText(node.findValue(TEXTBODYPART).asText());
                } else if (bodyType == BODY_TYPE_PLAIN_TEXT) {
                    return node.findValue(TEXTBODYPART).asText();
                }
            }
        }
        return "";
    }

    public static String sanitizeChatFullData(final JsonNode rootNode) {
        // Walks backwards so the last matching part wins; index size() has no element, so get
        // returns null there and the null check skips it.
        for (int i = rootNode.size(); i >= 0; i--) {
            JsonNode node = rootNode.get(i);
            if (node != null && node.has(CONTENTTYPE)) {
                int contentType = node.findValue(CONTENTTYPE).asInt();
                if (contentType == BODY_TYPE_PLAIN_TEXT && node.has(CONTENT)) {
                    return node.findValue(CONTENT).asText();
                }
            }
        }
        return "";
    }

    public static String sanitizeFullData(int mediaType, final String data) {
        String text = "";
        try {
            if (data == null ||
                    data.isEmpty()) {
                return text;
            }
            // readTree throws on malformed JSON; the catch below logs the error and the method
            // still returns the empty default.
            JsonNode rootNode = objectMapper.readTree(data);
            if (!rootNode.isArray()) {
                return text;
            }
            if (mediaType == MediaType.AGENTCHAT.getId() ||
                    mediaType == MediaType.CHAT.getId()) {
                text = sanitizeChatFullData(rootNode);
            }
            if (mediaType == MediaType.EMAIL.getId()) {
                text = sanitizeEmailFullData(rootNode);
            }
        } catch (IOException ex) {
            LOGGER.error("Exception:", ex);
        }

        return text;
    }
}
