/*
 * Carries only the caller's reason text, handed unchanged to SccRuntimeException.
 */
package com.syratec.db.exception;

public class NoDataSourceFoundException extends SccRuntimeException {
    private static final long serialVersionUID = 1L;

    public NoDataSourceFoundException(final String reasonText) {
        super(reasonText);
    }
}
