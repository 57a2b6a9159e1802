/*
 * Checked exception carrying an integer error code for a failed action; the code is 0 when the
 * exception is built from a message or a cause.
 */
package com.syratec.agentconsole.handler;

import java.text.MessageFormat;

public class ActionException extends Exception {
    private static final long serialVersionUID = -5512841368533893658L;
    
    private final int errorCode;

    public ActionException(int errorCode) {
        this.errorCode = errorCode;
    }

    public ActionException(String message) {
        super( message );
        errorCode = 0;
    }

    public ActionException(Throwable cause) {
        super( cause );
        errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Prefixes the code: code 42 with no message gives "Error 42", and code 0 with message x gives
     * "Error 0: x". String.valueOf stops MessageFormat from grouping digits, so 1234 stays 1234
     * rather than 1,234.
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        return message != null ? 
            MessageFormat.format("Error {0}: {1}", String.valueOf( errorCode ), message ) :
            MessageFormat.format("Error {0}", String.valueOf( errorCode ) );
    }
}
