// Stand-in for the foundation's per-thread logging context, kept in SLF4J's MDC.
package com.syratec.foundation.logging;

import org.slf4j.MDC;

public final class LoggingContext {

    public enum Field {
        TENANT_ID, USER_ID, INTERACTION_ID, PROFILE_ID, MSG_ID, ELAPSED_TIME, ACTION;

        public void setValue(Object value) {
            setLogContext(this, value);
        }
    }

    private LoggingContext() {
    }

    /** A null value removes the field. */
    public static void setLogContext(Field field, Object value) {
        if (value == null) {
            MDC.remove(field.name());
        } else {
            MDC.put(field.name(), String.valueOf(value));
        }
    }

    public static void clearContext(Field field) {
        MDC.remove(field.name());
    }

    public static void clearAllContext() {
        for (Field field : Field.values()) {
            MDC.remove(field.name());
        }
    }
}
