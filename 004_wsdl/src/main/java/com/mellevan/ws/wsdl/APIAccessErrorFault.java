/*
 * Checked exception that can carry a separate fault payload of the same simple name from the
 * faults package; the constructors pass through to Exception, and the payload is attached
 * afterwards through the setter.
 */
package com.mellevan.ws.wsdl;

public class APIAccessErrorFault extends Exception {
    private static final long serialVersionUID = 1659060187646L;

    /**
     * Stays null unless setFaultMessage is called.
     */
    private com.mellevan.ws.faults.APIAccessErrorFault faultMessage;

    public APIAccessErrorFault() {
        // Uses the class name as the default detail message.
        super("APIAccessErrorFault");
    }

    public APIAccessErrorFault(java.lang.String s) {
        super(s);
    }

    public APIAccessErrorFault(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public APIAccessErrorFault(Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(com.mellevan.ws.faults.APIAccessErrorFault msg){
        faultMessage = msg;
    }

    public com.mellevan.ws.faults.APIAccessErrorFault getFaultMessage(){
       return faultMessage;
    }
}
