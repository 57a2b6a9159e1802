// Stand-in for the foundation's message text helpers.
package com.syratec.foundation.utility;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public final class MessageUtils {

    private MessageUtils() {
    }

    /** The hex MD5 digest of the text: the same text always gives the same hash. */
    public static String getHash(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
