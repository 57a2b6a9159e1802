/*
 * Static lookups that fetch SCCDataService from the application context on each call and forward
 * tenant and profile ids to it. The three methods that take a profile id check it first: a null or
 * non-positive id skips the service and yields a fixed "not found" value (-1 or
 * SCCDataService.EMPTY_GROUP_DATA). loadAccountsSendData and getProfileId pass their arguments on
 * with no such check.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.email.MailAccountSendData;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.GroupData;
import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profiles {
	private static final Logger LOGGER = LoggerFactory.getLogger(Profiles.class);

	/**
	 * Private constructor: the class exposes only static methods and is never instantiated.
	 */
	private Profiles() {
	}

	/**
	 * Returns whatever the service returns for this tenant and profile; there is no id check here.
	 */
	public static MailAccountSendData loadAccountsSendData(Long tenantId, Long profileId) {
		LOGGER.debug("Load mailaccount for tenantId[{}], profileId[{}]", tenantId, profileId);

		SCCDataService sccManager = SccAppContextUtil.getService(SCCDataService.class);

		return sccManager.loadMailAccount(tenantId, profileId);
	}

	public static Long getProfileId(Long tenantId, String profileName) {
		LOGGER.debug("Load profileId for tenantId[{}], profileName[{}]", tenantId, profileName);

		SCCDataService sccManager = SccAppContextUtil.getService(SCCDataService.class);

		return sccManager.getSCCProfileId(tenantId, profileName);
	}
	
	public static Long getGroupId(Long tenantId, Long profileId) {
		LOGGER.debug("Load groupId for tenantId[{}], profileId[{}]", tenantId, profileId);

		// A null or zero/negative profile id returns -1 without touching the service, e.g.
		// profileId 0 → -1.
		if (profileId != null && profileId > 0) {
			SCCDataService sccManager = SccAppContextUtil.getService(SCCDataService.class);
			
			return sccManager.getGroupIdOfProfile(tenantId, profileId);
		}
		else {
			return -1L;
		}
	}
	
	public static GroupData getGroupIdAndVccId(Long tenantId, Long profileId) {
		LOGGER.debug("Load groupId and campaignId for tenantId[{}], profileId[{}]", tenantId, profileId);

		if (profileId != null && profileId > 0) {
			SCCDataService sccManager = SccAppContextUtil.getService(SCCDataService.class);
			
			return sccManager.getGroupIdAndVccIdOfProfile(tenantId, profileId);
		}
		else {
			// Shared constant returned for an invalid profile id, so callers get the same object
			// each time instead of null.
			return SCCDataService.EMPTY_GROUP_DATA;
		}
	}
	
	/**
	 * Checks the id like getGroupId, but asks the service for the profile's campaign id; -1 when
	 * the id is null or not positive.
	 */
	public static Long getFive9ProfileIdFromSCCId(Long tenantId, Long profileId) {
		LOGGER.debug("Load campaignId for profileId[{}]", profileId);
		
		if (profileId != null && profileId > 0) {
			SCCDataService sccManager = SccAppContextUtil.getService(SCCDataService.class);
			
			return sccManager.getCampaignIdOfProfile(tenantId,profileId);
		}
		else {
			return -1L;
		}
	}
}
