/*
 * Checked exception that carries a detail object of the same-named type from the faults package,
 * which is attached after construction through the setter.
 */
package com.mellevan.ws.wsdl;

public class APIAccessErrorFault extends java.lang.Exception {
    private static final long serialVersionUID = 1661306565985L;

    /**
     * Stays null unless setFaultMessage is called, since no constructor sets it.
     */
    private com.mellevan.ws.faults.APIAccessErrorFault faultMessage;

    /**
     * Uses the fixed text "APIAccessErrorFault" as the message.
     */
    public APIAccessErrorFault() {
        super("APIAccessErrorFault");
    }
    public APIAccessErrorFault(java.lang.String message) {
        super(message);
    }
    public APIAccessErrorFault(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }
    public APIAccessErrorFault(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(com.mellevan.ws.faults.APIAccessErrorFault faultMessage) {
        this.faultMessage = faultMessage;
    }
    public com.mellevan.ws.faults.APIAccessErrorFault getFaultMessage() {
        return this.faultMessage;
    }
}
