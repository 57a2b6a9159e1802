package com.mellevan.ws.wsdl;

//Exception class belonging to APIAccessErrorFault


public class APIAccessErrorFault extends java.lang.Exception
{
    private static final long serialVersionUID = 1652752953763L;

    //A copy of the contents of this fault is preserved in the field below.
    private com.mellevan.ws.faults.APIAccessErrorFault faultMessage;

    /**
     * Class name becomes the message, so getMessage is non-null.
     */
    public APIAccessErrorFault()
    {
      super("APIAccessErrorFault");
    }

    public APIAccessErrorFault(java.lang.String s)
    {
       super(s);
    }

    //contains a throwable instance
     public APIAccessErrorFault(java.lang.String s, java.lang.Throwable ex)
    {
      super(s, ex);
    }

    //contains a throwable instance
    public APIAccessErrorFault(java.lang.Throwable cause)
    {
       super(cause);
    }

    /**
     * Payload type is the faults-package class sharing this exception's simple name.
     */
    public void setFaultMessage(com.mellevan.ws.faults.APIAccessErrorFault msg){
       faultMessage = msg;
    }

    /**
     * Null unless setFaultMessage was called; no constructor sets it.
     */
    public com.mellevan.ws.faults.APIAccessErrorFault getFaultMessage(){
       return faultMessage;
    }
}
