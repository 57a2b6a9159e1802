/*
 * Caches the per-conversation settings that callback and timer handling need: webhook URL and
 * flag, external ID, profile ID, comfort-message options and auto-close options. They are held in
 * a Guava LoadingCache keyed by "tenantId/conversationId". On a miss the loader splits the key,
 * fetches the interaction through InteractionSearch and builds a Data from it and its
 * ProfileOptions. getData(Interaction) can instead build the entry straight from a caller's
 * interaction, and invalidate drops an entry so the next read rebuilds it. Each Data also carries
 * atomic serial-number counters, so a number sequence lasts exactly as long as its cache entry.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.model.ConversationType;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.util.CustomVariable;
import com.syratec.foundation.SccAppContextUtil;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Cache of combined data for an interaction.
 *
 */
public final class InteractionDataCacheService {

  private static final int CACHE_DURATION_IN_MINUTES = 60;
  private static final String CACHE_KEY_SEGMENTS_SEPARATOR = "/";
  /**
   * One shared instance is returned for every conversation whose interaction is not found, so all
   * such keys share its serial counters and its all-disabled defaults.
   */
  private static final Data EMPTY_DATA = new Data();

  /**
   * Entries leave the cache only through the 60-minute expiry counted from the write, or through
   * invalidate.
   */
  private static final LoadingCache<String, Data> INTERACTION_DATA_CACHE
          = CacheBuilder.newBuilder().
          expireAfterWrite(CACHE_DURATION_IN_MINUTES, TimeUnit.MINUTES).
          build(CacheLoader.from((String key) -> {
                    // The key is a concatenation of tenantId and conversationId.
                    final int separatorIndex = key.indexOf(CACHE_KEY_SEGMENTS_SEPARATOR);
                    // The key is split at the first "/" only: "42/abc/def" gives tenantId 42 and
                    // conversationId "abc/def". A non-numeric tenant part throws
                    // NumberFormatException, which getUnchecked wraps in an unchecked exception.
                    long tenantId = Long.parseLong(key.substring(0, separatorIndex));
                    // Everything after the first separator is the conversationId
                    String conversationId = key.substring(separatorIndex + 1);
                    final Interaction interaction = InteractionSearch.getItem(tenantId, conversationId, false);

                    // A miss that finds no interaction still caches EMPTY_DATA under that key
                    // until it expires or is invalidated.
                    if (interaction == null) {
                      return EMPTY_DATA;
                    }
                    return createCallbackDataForInteraction(interaction);
                  }
          ));

  private InteractionDataCacheService() {
  }

  /**
   * Combines conversation-level custom variables with tenant profile options, and each enabled
   * flag needs both to allow the feature.
   */
  private static Data createCallbackDataForInteraction(final Interaction interaction) {
    if (interaction == null) {
      return EMPTY_DATA;
    }

    // NumberUtils.toLong turns a null or non-numeric tenant ID into 0 here instead of throwing.
    final String conversationWebhookUrl = SccAppContextUtil.getService(SCCDataService.class).getConversationWebhookURL(NumberUtils.toLong(interaction.getTenantId()),
            interaction.getId());
    // The webhook counts as enabled only when the media type and sub-type map to a known
    // ConversationType and the stored URL is not blank.
    final boolean conversationWebhookEnabled
            = ConversationType.getConversationType(interaction.getMediatype(),
            interaction.getSubmediaType()) != null
            && StringUtils.isNotBlank(conversationWebhookUrl);
    // Only a custom-variable value of "true" (any case) disables the feature; an absent value or
    // any other text leaves it enabled.
    final boolean isComfortMessageForConversationEnabled
            = !Boolean.parseBoolean(CustomVariable.DISABLE_COMFORT_MESSAGE.get(interaction));
    final boolean isAutoCloseForConversationEnabled
            = !Boolean.parseBoolean(CustomVariable.DISABLE_AUTO_CLOSE.get(interaction));

    // Long.parseLong throws on a null or non-numeric tenant or SCC profile ID, and the exception
    // reaches the caller.
    final ProfileOptions profileOptions = new ProfileOptions(Long.parseLong(interaction.getTenantId()),
            Long.parseLong(interaction.getSCCProfileId()));

    final Data data = new Data();
    data.setConversationWebhookEnabledFlag(conversationWebhookEnabled);
    data.setCallbackUrl(conversationWebhookUrl);
    data.setExternalId(CustomVariable.EXTERNAL_ID.get(interaction));
    data.setProfileId(Long.parseLong(interaction.getProfileId()));

    // The profile switch and the conversation switch must both be on: a profile with comfort
    // messages enabled but DISABLE_COMFORT_MESSAGE "true" yields false.
    data.setComfortMessageEnabledFlag(profileOptions.isComfortMessageEnabled() && isComfortMessageForConversationEnabled);
    data.setComfortMessageTimeoutInSeconds(profileOptions.getComfortMessageTimeoutInSeconds());
    data.setComfortMessage(profileOptions.getComfortMessage());

    data.setAutoCloseEnabledFlag(profileOptions.isAutoCloseEnabled() && isAutoCloseForConversationEnabled);
    data.setCustomerIdleTimeoutInSeconds(profileOptions.getCustomerIdleTimeoutInSeconds());
    data.setAutoCloseWarnMessage(profileOptions.getAutoCloseWarnMessage());
    data.setAutoCloseMessage(profileOptions.getAutoCloseMessage());

    return data;
  }

  /**
   * A null tenantId becomes the key "null/…", which the loader cannot parse.
   */
  private static String toCacheKey(final Long tenantId, final String conversationId) {
    return tenantId + CACHE_KEY_SEGMENTS_SEPARATOR + conversationId;
  }

  /**
   * Must yield the same string as the (Long, String) overload for the same conversation, so that
   * both getData paths and invalidate hit one entry.
   */
  private static String toCacheKey(final Interaction interaction) {
    return interaction.getTenantId() + CACHE_KEY_SEGMENTS_SEPARATOR + interaction.getId();
  }

  /**
   * Loads on a miss, and Guava makes concurrent callers for the same key wait for that single
   * load.
   */
  public static Data getData(final Long tenantId, final String conversationId) {
    final String cacheKey = toCacheKey(tenantId, conversationId);

    return INTERACTION_DATA_CACHE.getUnchecked(cacheKey);
  }

  public static Data getData(final Interaction interaction) {
    final String cacheKey = toCacheKey(interaction);

    // Without chat custom fields the given interaction is not used; the loader fetches its own
    // copy instead.
    if (interaction.getChatCustomFields() == null) {
      // interaction is not up-to-date - retrieve more complete interaction
      return INTERACTION_DATA_CACHE.getUnchecked(cacheKey);
    }

    // getIfPresent never runs the loader, so a miss here builds Data from the caller's interaction
    // without another search.
    Data callbackData = INTERACTION_DATA_CACHE.getIfPresent(cacheKey);
    if (callbackData == null) {
      callbackData = createCallbackDataForInteraction(interaction);
      // If another thread stored an entry between the check and this insert, that entry wins and
      // is returned, so every caller shares one Data and one set of counters.
      final Data existingData = INTERACTION_DATA_CACHE.asMap().putIfAbsent(cacheKey, callbackData);
      if (existingData != null) {
        callbackData = existingData;
      }
    }

    return callbackData;
  }

  /**
   * Remove data for interaction from the cache.
   *
   * @param tenantId       tenant ID to be used in cache key
   * @param conversationId conversation ID to be used in cache key
   */
  public static void invalidate(final Long tenantId, final String conversationId) {
    final String cacheKey = toCacheKey(tenantId, conversationId);

    INTERACTION_DATA_CACHE.invalidate(cacheKey);
  }

  /**
   * Combined data for interaction - callback URL with external ID and comfort message.
   */
  public static final class Data {

    /**
     * These defaults are what EMPTY_DATA reports: everything disabled, null texts, profile ID 0
     * and zero timeouts.
     */
    private boolean conversationWebhookEnabled = false;
    private String callbackUrl = null;
    private String externalId = null;
    private Long profileId = 0L;
    private boolean isComfortMessageEnabled = false;
    private Integer comfortMessageTimeoutInSeconds = 0;
    private String comfortMessage = null;
    private boolean isAutoCloseEnabled = false;
    private Integer customerIdleTimeoutInSeconds = 0;
    private String autoCloseWarnMessage = null;
    private String autoCloseMessage = null;

    /**
     * Counters are per Data, so they restart from zero whenever an entry is rebuilt after expiry
     * or invalidation.
     */
    private AtomicLong eventSerialNumber = new AtomicLong();
    private AtomicLong messageSerialNumber = new AtomicLong();

    public String getCallbackUrl() {
      return callbackUrl;
    }

    private void setCallbackUrl(final String callbackUrl) {
      this.callbackUrl = callbackUrl;
    }

    public String getExternalId() {
      return externalId;
    }

    private void setExternalId(final String externalId) {
      this.externalId = externalId;
    }

    public Long getProfileId() {
      return profileId;
    }

    private void setProfileId(final Long profileId) {
      this.profileId = profileId;
    }

    public boolean isComfortMessageEnabled() {
      return isComfortMessageEnabled;
    }

    private void setComfortMessageEnabledFlag(final boolean isComfortMessageEnabled) {
      this.isComfortMessageEnabled = isComfortMessageEnabled;
    }

    public int getComfortMessageTimeoutInSeconds() {
      return comfortMessageTimeoutInSeconds;
    }

    private void setComfortMessageTimeoutInSeconds(final int comfortMessageTimeoutInSeconds) {
      this.comfortMessageTimeoutInSeconds = comfortMessageTimeoutInSeconds;
    }

    public String getComfortMessage() {
      return comfortMessage;
    }

    private void setComfortMessage(final String comfortMessage) {
      this.comfortMessage = comfortMessage;
    }

    public boolean isConversationWebhookEnabled() {
      return conversationWebhookEnabled;
    }

    private void setConversationWebhookEnabledFlag(final boolean conversationWebhookEnabled) {
      this.conversationWebhookEnabled = conversationWebhookEnabled;
    }

    public boolean isAutoCloseEnabled() {
      return isAutoCloseEnabled;
    }

    private void setAutoCloseEnabledFlag(final boolean isAutoCloseEnabled) {
      this.isAutoCloseEnabled = isAutoCloseEnabled;
    }

    public int getCustomerIdleTimeoutInSeconds() {
      return customerIdleTimeoutInSeconds;
    }

    private void setCustomerIdleTimeoutInSeconds(final int customerIdleTimeoutInSeconds) {
      this.customerIdleTimeoutInSeconds = customerIdleTimeoutInSeconds;
    }

    public String getAutoCloseWarnMessage() {
      return autoCloseWarnMessage;
    }

    private void setAutoCloseWarnMessage(final String autoCloseWarnMessage) {
      this.autoCloseWarnMessage = autoCloseWarnMessage;
    }

    public String getAutoCloseMessage() {
      return autoCloseMessage;
    }

    private void setAutoCloseMessage(final String autoCloseMessage) {
      this.autoCloseMessage = autoCloseMessage;
    }

    /**
     * Increments on every call, so the first call on a fresh Data returns 1.
     */
    public Long getEventSerialNumber() {
      return eventSerialNumber.incrementAndGet();
    }

    /**
     * Hands out the counter itself, and callers advance it.
     */
    public AtomicLong getMessageSerialNumber() {
      return messageSerialNumber;
    }
  }
}
