// Stand-in for the mail server web-service client's error: a failed request and the server's response code.
package com.independentsoft.exchange;

public class ServiceException extends Exception {

    private final String responseCode;

    public ServiceException(String message, String responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    /** An HTTP status such as {@code 401}, or the server's error code; null when the server was not reached. */
    public String getResponseCode() {
        return responseCode;
    }

    /** The SOAP fault code; the in-memory stand-in raises no SOAP faults. */
    public String getFaultCode() {
        return null;
    }
}
