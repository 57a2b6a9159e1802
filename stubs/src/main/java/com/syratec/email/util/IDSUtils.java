// Stand-in for the mail library's helpers around the mail server web-service client.
package com.syratec.email.util;

import com.independentsoft.exchange.Service;

public final class IDSUtils {

    /** The server version that requests are made for. */
    public static final String SERVER_VERSION = "2010_SP2";

    private IDSUtils() {
    }

    public static void setExchangeVersion(Service service) {
        service.setRequestServerVersion(SERVER_VERSION);
    }
}
