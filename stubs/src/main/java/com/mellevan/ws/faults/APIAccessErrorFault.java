// Stand-in for the RightNow SOAP API's fault payload bean that com.mellevan.ws.wsdl.APIAccessErrorFault carries.
package com.mellevan.ws.faults;

public class APIAccessErrorFault {
}
