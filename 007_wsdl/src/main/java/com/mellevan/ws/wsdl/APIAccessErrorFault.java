/*
 * A checked exception that can carry a fault payload of the same simple name from the faults
 * package, attached after construction through the setter and read back by whoever catches it.
 */
package com.mellevan.ws.wsdl;

@SuppressWarnings("all")
public class APIAccessErrorFault extends Exception{
    private static final long serialVersionUID = 1659492157694L;
    /**
     * Stays null until setFaultMessage is called, because no constructor assigns it.
     */
    private com.mellevan.ws.faults.APIAccessErrorFault faultMessage;

    public APIAccessErrorFault() {
        // With no argument, the class name becomes the exception message.
        super("APIAccessErrorFault");
    }

    public APIAccessErrorFault(String s) {
       super(s);
    }

    public APIAccessErrorFault(String s, Throwable ex) {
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
