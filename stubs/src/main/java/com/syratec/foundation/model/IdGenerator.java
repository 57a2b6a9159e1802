// Stand-in for the foundation's id generator: a new unique string id per call.
package com.syratec.foundation.model;

import java.util.UUID;

public final class IdGenerator {

    private IdGenerator() {
    }

    /** 32 hex digits of a random UUID. */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
