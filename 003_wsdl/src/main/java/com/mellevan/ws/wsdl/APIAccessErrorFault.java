/*
 * Checked exception that wraps a fault payload object of the same simple name from the faults
 * package; no constructor sets that payload, so getFaultMessage returns null until setFaultMessage
 * is called.
 */
package com.mellevan.ws.wsdl;

public class APIAccessErrorFault extends Exception {
    private static final long serialVersionUID = 1654092130120L;
    
    private com.mellevan.ws.faults.APIAccessErrorFault faultMessage;

    /**
     * With no argument, the class's simple name becomes the exception message.
     */
    public APIAccessErrorFault() {
        super("APIAccessErrorFault");
    }

    public APIAccessErrorFault(String s) {
        super(s);
    }

    public APIAccessErrorFault(String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public APIAccessErrorFault(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(com.mellevan.ws.faults.APIAccessErrorFault fault) {
        faultMessage = fault;
    }

    public com.mellevan.ws.faults.APIAccessErrorFault getFaultMessage() {
        return faultMessage;
    }
}
