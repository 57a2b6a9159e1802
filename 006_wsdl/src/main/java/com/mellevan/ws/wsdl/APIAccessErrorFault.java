/*
 * Checked exception that carries a fault payload of the same simple name from the faults package;
 * the constructors only set the message or cause, so the payload stays null until setFaultMessage
 * is called.
 */
package com.mellevan.ws.wsdl;

public class APIAccessErrorFault
    extends java.lang.Exception
{
    private com.mellevan.ws.faults.APIAccessErrorFault faultMessage;
    private final static long serialVersionUID = 1654653751240l;

    public APIAccessErrorFault() {
        // With no arguments, the message defaults to the class's simple name.
        super( "APIAccessErrorFault");
    }

    public APIAccessErrorFault( String s) {
        super(s);
    }

    public APIAccessErrorFault( String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public APIAccessErrorFault( java.lang.Throwable cause) {
      super(cause);
    }

    public void setFaultMessage( com.mellevan.ws.faults.APIAccessErrorFault msg) {
        faultMessage = msg;
    }
    public com.mellevan.ws.faults.APIAccessErrorFault getFaultMessage() {
        return faultMessage;
    }
}
