/*
 * Checked exception that can carry a fault payload object, whose class shares this one's simple
 * name but lives in the faults package, attached after construction and read back by the catcher.
 */
package com.mellevan.ws.wsdl;

public class APIAccessErrorFault extends Exception {
    
    /**
     * Stays null until setFaultMessage is called, since no constructor sets it.
     */
    private com.mellevan.ws.faults.APIAccessErrorFault faultMessage;
    
    private static final long serialVersionUID = 1659924139847L;
    
    public APIAccessErrorFault() {
        // Message defaults to the class name.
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
    
    public void setFaultMessage(com.mellevan.ws.faults.APIAccessErrorFault msg) {
        faultMessage = msg;
    }
    
    public com.mellevan.ws.faults.APIAccessErrorFault getFaultMessage() {
        return faultMessage;
    }
}
