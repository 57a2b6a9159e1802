/*
 * Checked exception that carries a message, a cause or both, each passed straight to Exception.
 */
package com.syratec.agentconsole.model;

public class DataServicesEventException extends Exception {

    public DataServicesEventException(final String message) {
        super(message);
    }

    public DataServicesEventException(final Throwable cause) {
        super(cause);
    }

    public DataServicesEventException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
