/*
 * Decides whether a campaign is inbound or outbound from the flags column of its pd_campaign row
 * and caches the answer per tenant and campaign id in a Guava loading cache. The singleton builds
 * the cache once, when the class loads, reading the refresh interval from the campaign_type_cache
 * settings at that moment. getCampaignType rejects null or non-positive ids, and on a miss the
 * loader queries that tenant's customer database. Every lookup failure reaches callers as null.
 */
package com.syratec.agentconsole.cache;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.DirectionType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CampaignTypeCache {
	private static final int DEFAULT_EXPIRATION_INTERVAL = 15 * 60; // 15 mins 
	private static final Logger LOGGER = LoggerFactory.getLogger(CampaignTypeCache.class);
	private static final CampaignTypeCache INSTANCE = new CampaignTypeCache();

	/**
	 * Entries are not evicted; once older than the configured number of seconds they are reloaded
	 * on their next access.
	 */
	private final LoadingCache<CampaignIdKey, DirectionType> campaignType;
	
	public final static int INBOUND_FLAG = 19;   // bit 19 is on for INBOUND CAMPAIGN
	public final static int OUTBOUND_FLAG = 27;  // bit 27 is on for OUTBOUND CAMPAIGN
	
	private CampaignTypeCache() {
		final CacheLoader<CampaignIdKey, DirectionType> campaignTypeCacheLoader = new CacheLoader<CampaignIdKey, DirectionType>() {
			@Override
			public DirectionType load(CampaignIdKey key) throws Exception {

				try (F9JdbcDao dao = DBAppContextUtil.getDBAccessService().getVccCustomerDao(key.getTenantId())) {
					String flag = dao.queryForObject("SELECT flags FROM pd_campaign WHERE id = ?",
							new Object[] { key.getVccCampaignId() }, (rs, Idx) -> rs.getString("flags"));

					if (flag != null){
						// The inbound bit is tested first, so a value with both bits set is
						// INBOUND. For example, "524288" (0x80000) gives INBOUND, "134217728"
						// (0x8000000) gives OUTBOUND and "0" gives UNKNOWN. A non-numeric value
						// throws NumberFormatException.
						if ((Long.parseLong(flag) & 0x80000) != 0) {
							return DirectionType.INBOUND;
						}
						if ((Long.parseLong(flag) & 0x8000000) != 0) {
							return DirectionType.OUTBOUND;
						}
						return DirectionType.UNKNOWN;
					}
					else {
						// A Guava loader may not return null, so a null flags value is signalled
						// by throwing; the message carries only the tenant id.
						throw new NoSuchElementException(String.valueOf(key.getTenantId()));
					}
				}
			}
		};

		this.campaignType = CacheBuilder.newBuilder()
				.refreshAfterWrite(getCacheExpirationInterval(), TimeUnit.SECONDS)
				.build(campaignTypeCacheLoader);
	}

	private static int getCacheExpirationInterval() {
		SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
		SccAppConfig svcConfig = sccAppCfgSvc.getAppSettings();

		SccAppConfig campaignTypeCacheCfg = svcConfig.getHMObject("campaign_type_cache");
		// Uses the 15-minute default when the section or its expiration_interval key is absent.
		return campaignTypeCacheCfg != null ? campaignTypeCacheCfg.getInt("expiration_interval", DEFAULT_EXPIRATION_INTERVAL) :  DEFAULT_EXPIRATION_INTERVAL;
	}

	public static CampaignTypeCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Get a direction for a given vccCampaignId and tenantId
	 * 
	 * @param tenantId        tenant Id
	 * @param vccCampaignId       vccCampaignId Id
	 * @return {@link DirectionType} direction or null, if value can't be found or treated
	 */
	public DirectionType getCampaignType(Long tenantId, Long vccCampaignId) {
		if (vccCampaignId == null) {
			LOGGER.warn("vccCampaignId Id is null");
			return null;
		}
		
		if (vccCampaignId <= 0) {
			LOGGER.warn("Not a vccCampaignId");			
			return null;
		}

		DirectionType cachedValue;
		try {
			CampaignIdKey campaignIdKey = new CampaignIdKey(tenantId, vccCampaignId);
			// Guava wraps exceptions from the loader, including the NoSuchElementException and
			// parse errors above; they are logged here and turned into null.
			cachedValue = campaignType.get(campaignIdKey);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
		return cachedValue;
	}


	/**
	 * Cache key whose equals and hashCode are null-safe over both ids. A key already stored in the
	 * cache must not be changed through its setters, or its hash stops matching its entry.
	 */
	static class CampaignIdKey {
		private Long tenantId;
		private Long vccCampaignId;

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CampaignIdKey other = (CampaignIdKey) obj;
			if (tenantId == null) {
				if (other.tenantId != null)
					return false;
			} else if (!tenantId.equals(other.tenantId))
				return false;
			if (vccCampaignId == null) {
				if (other.vccCampaignId != null)
					return false;
			} else if (!vccCampaignId.equals(other.vccCampaignId))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((tenantId == null) ? 0 : tenantId.hashCode());
			result = prime * result + ((vccCampaignId == null) ? 0 : vccCampaignId.hashCode());
			return result;
		}

		public Long getTenantId() {
			return tenantId;
		}

		public Long getVccCampaignId() {
			return vccCampaignId;
		}

		public void setTenantId(final Long tenantId) {
			this.tenantId = tenantId;
		}

		public void setVccCampaignId(final Long vccCampaignId) {
			this.vccCampaignId = vccCampaignId;
		}

		public CampaignIdKey(final Long tenantId, final Long vccCampaignId) {
			super();
			this.tenantId = tenantId;
			this.vccCampaignId = vccCampaignId;
		}

		
	}
}
