/*
 * Looks up tenant Ivr settings by domain, and an Ivr profile by domain and profile id.
 */
package com.syratec.agentconsole.model;

public interface IIvrProfileRetrieval {

    public IvrSetting4Tenant getIvrSetting4Tenant(Long domainId);

    public IvrProfile getIvrProfile(Long domainId, Long profileId);
}
