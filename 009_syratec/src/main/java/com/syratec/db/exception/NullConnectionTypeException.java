/*
 * Carries only the caller's reason text, handed unchanged to SccRuntimeException.
 */
package com.syratec.db.exception;

public class NullConnectionTypeException extends SccRuntimeException {
    private static final long serialVersionUID = 1L;

    public NullConnectionTypeException(final String reasonText) {
        super(reasonText);
    }
}
