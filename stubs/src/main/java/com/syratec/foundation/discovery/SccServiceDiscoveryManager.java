// Stand-in for the foundation's service discovery: each service's endpoint comes from the settings app.discovery.<serviceKey>.*.
package com.syratec.foundation.discovery;

import com.syratec.foundation.discovery.info.VirtualEndpoint;

import org.springframework.core.env.Environment;

public class SccServiceDiscoveryManager {

    private final Environment environment;

    public SccServiceDiscoveryManager(Environment environment) {
        this.environment = environment;
    }

    /**
     * The endpoint of the service (e.g. "SIS", "TSM") from app.discovery.<serviceKey>.id, base_url, host,
     * port and farm; null when none of them is set. Every tenant is served by the same endpoint.
     */
    public VirtualEndpoint getClusterEndpointByTenantId(Long tenantId, String serviceKey) {
        String prefix = "app.discovery." + serviceKey + ".";
        String id = environment.getProperty(prefix + "id");
        String baseUrl = environment.getProperty(prefix + "base_url");
        String host = environment.getProperty(prefix + "host");
        String port = environment.getProperty(prefix + "port");
        if (id == null && baseUrl == null && host == null && port == null) {
            return null;
        }
        return new VirtualEndpoint(id == null ? 0L : Long.parseLong(id.trim()), baseUrl, host,
                port == null ? 0 : Integer.parseInt(port.trim()), environment.getProperty(prefix + "farm"));
    }
}
