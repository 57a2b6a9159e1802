/*
 * Static helpers for the agent console: string and JSON list cleanup, interaction lookups, requeue
 * bookkeeping, per-media timers, agent capacity and availability checks, and resolving service
 * URLs. Most database work goes through SCCDataService, fetched from SccAppContextUtil.getService
 * on each call, and interaction lookups go through InteractionSearch.getItemAlone. The class keeps
 * no mutable state of its own. Email pushback timers are keyed by the interaction id joined with
 * its worked-by id, and the start and cancel methods build that key with the same expression, so
 * they must stay in step.
 */
package com.syratec.agentconsole.util;

import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.handler.VCCAnalyticsEventGenerator;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.agentconsole.model.task.Five9InteractionRequeueTask;
import com.syratec.agentconsole.model.task.Five9Task;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.model.task.Five9TimerInteractionHelper;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.discovery.CloudConfigurationManager;
import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {

    private final static Logger LOGGER = LoggerFactory.getLogger(Utilities.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private Utilities() {
    }

    /**
     * Whitespace-only text counts as empty, so "   " gives true, the same as null.
     */
    public final static boolean isEmpty(String string) {
        return (string == null || string.trim().length() == 0);
    }

    /**
     * Returns null when the local host cannot be resolved, so callers must handle null.
     */
    public static String getHostName() {
        String hostname = null;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostname = addr.getHostName();
            return hostname;
        } catch (UnknownHostException ex) {
            LOGGER.error("Unexpected error", ex);
            return null;
        }
    }

    /**
     * Resolves the local host name first and then every address bound to that name. A failure at
     * either step returns null, not an empty array.
     */
    public static InetAddress[] getIpAddress() {
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            LOGGER.error("Unexpected error", ex);
            return null;
        }

        try {
            InetAddress[] addrs = InetAddress.getAllByName(hostName);
            return addrs;
        } catch (UnknownHostException ex) {
            LOGGER.error("Unexpected error", ex);
            return null;

        }

    }

    /**
     * Caps the title at 80 characters: a 100-character text gives its first 80, text of 80 or
     * fewer is returned as is, and null gives "".
     */
    public static String getTitleFromcontent(String content) {
        try {
            if (content == null) {
                return "";
            }
            if (content.length() <= 80) {
                return content;
            }
            return content.substring(0, 80);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            return "";
        }
    }

    public static String getSocialItemId(Long tenantId, String itemId) {
        // Returns null when no interaction is found for the id.
        Interaction interaction = InteractionSearch.getItemAlone(tenantId, itemId, Boolean.TRUE);
        return (interaction != null) ? interaction.getSocialItemId() : null;
    }

    public static Long getProfileIdFromInteractionId(Long tenantId, String interactionId) {
        Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, Boolean.TRUE);
        // Uses -1 as the not-found result, so callers must test for it instead of null.
        return (interaction != null) ? Long.valueOf(interaction.getSCCProfileId()).longValue() : -1L;
    }

    public static String getEmailFileName(String fullName) {
        if (fullName == null) {
            return null;
        }
        // The search for '_' starts at index 5, so earlier underscores are skipped. For
        // "abc_defgh_x.txt" the match is at index 9 and the result is "x.txt". A name shorter than
        // 5 characters or with no later '_' is returned unchanged.
        int index = fullName.indexOf('_', 5);
        if (index <= 0) {
            return fullName;
        }
        return fullName.substring(index + 1);
    }

    public static void saveItemRequeue(Long tenantId, String itemId, Long userId, Long groupId, int mediaType, Long profileId, Long vccGroupId) {
        // Records a requeue row, then submits an analytics auto-requeue event with the user id
        // converted by IDConvertor and with vccGroupId, which is not stored in the row.
        LOGGER.debug("itemId[{}] userId[{}] groupId[{}] mediaType[{}] profileId[{}]", itemId, userId, groupId, mediaType, profileId);
        String lvQuery = "INSERT INTO itemrequeue (tenantId,itemId,userId,groupId,mediaType,profileId,creationTime) VALUES(?,?,?,?,?,?,?)";
        // tenantId is passed twice: first as the service's own argument, then as the first of the
        // seven bound values. Those values must follow the column order of the INSERT.
        // creationTime is stored in epoch seconds, so 5000 ms becomes 5.
        SccAppContextUtil.getService(SCCDataService.class).updateSCCWithQuery(tenantId, lvQuery, tenantId, itemId, userId, groupId, mediaType, profileId, (System.currentTimeMillis() / 1000L));
        VCCAnalyticsEventGenerator.getInstance().submitAutoRequeue(tenantId, itemId, IDConvertor.getInstance().getVCCUserId(tenantId, userId), vccGroupId);
    }

    /**
     * Keeps null as null instead of producing the text "null".
     */
    public static String convertToJSONString(Long value) {
        return (value == null) ? null : value.toString();
    }

    /**
     * Reads each element with getLong and keeps the input order. Elements that getLong rejects are
     * logged and skipped, so the result can be shorter than the input.
     */
    public static String[] convertToJSONString(JSONArray values) {
        ArrayList<String> outValues = new ArrayList<>();
        Long item = null;
        int c = values.length();
        for (int i = 0; i < c; i++) {
            try {
                item = values.getLong(i);
                outValues.add(convertToJSONString(item));
            } catch (JSONException ex) {
                LOGGER.error("Unexpected error", ex);
            }
        }

        return outValues.toArray(new String[outValues.size()]);
    }

    /**
     * Mutates the given agent in place. The password is replaced by the vault secret only when the
     * vault id is positive; otherwise it is left untouched.
     */
    public static void decryptAgentCredentials(Agent agent) {
        // Decryption of vault values here
        if (agent.getRnPasswordVaultId() > 0) {
            agent.setRnPassword(CustomerVaultManager.getSecret(agent.getTenantId(), agent.getRnPasswordVaultId()));
        }
    }

    public static List<Long> loadAgentActiveGroups(Long tenantId, Long userId) {
        // The service returns the groups as JSON array text. Null text or any failure, including a
        // parse error, yields a new empty LinkedList. A failure inside extractAgentGroups instead
        // yields its immutable empty list.
        try {
            String groups = SccAppContextUtil.getService(SCCDataService.class)
                    .loadAgentActiveGroups(tenantId, userId);
            if (groups != null) {
                JSONArray jsonArray = new JSONArray(groups);
                return extractAgentGroups(jsonArray);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        return new LinkedList<>();
    }

    /*
     * Supports both formats of group ids:
     * - New format: group ids as plain long values
     * - Old format: JSON objects with an "id" field (and other fields such as name); the id is extracted
     */
    public static List<Long> extractAgentGroups(JSONArray groupsJSONArray) {
        // A null array gives an immutable empty list.
        if (groupsJSONArray == null) {
            return Collections.emptyList();
        }

        List<Long> groupsList = new LinkedList<>();
        try {
            // The flag starts true and, once cleared, is never set back. Every element after the
            // first non-long one is therefore read as an object with "id". [5, 7, {"id":9}] gives
            // 5, 7, 9, but [{"id":9}, 5] throws at index 1 because 5 is not an object.
            boolean useNewFormat = true;
            for (int i = 0; i < groupsJSONArray.length(); i++) {
                if (useNewFormat) {
                    // optLong returns the -1 default for elements that cannot be read as a long,
                    // such as JSON objects, and that default triggers the switch below.
                    Long groupId = groupsJSONArray.optLong(i, -1);
                    if (groupId != -1) {
                        LOGGER.debug("Adding GroupId [{}]", groupId);
                        groupsList.add(groupId);
                        continue;
                    } else {
                        // Old format found..switch to old format logic
                        useNewFormat = false;
                    }
                }
                if (!useNewFormat) {
                    Long groupId = groupsJSONArray.getJSONObject(i)
                            .getLong("id");
                    LOGGER.debug("Adding GroupId using old format [{}]", groupId);
                    groupsList.add(groupId);
                }
            }
            return groupsList;
        } catch (JSONException ex) {
            LOGGER.error("Failed to parse agents group", ex);
            return Collections.emptyList();
        }
    }

    public static String[] cleanStringsFromString(String string) {
        if (string == null || string.trim().length() == 0) {
            return new String[0];
        }
        // Removes brackets and all whitespace before splitting on commas. "[a, b, a]" becomes
        // "a,b,a" and then {"a","b"}. "[a,,b]" keeps an empty string, and "[]" yields a single
        // empty string.
        String initial = string.replaceAll("(\\[|\\]|\\s)", "");
        String[] dirty = initial.split(",");
        return cleanStringsFromArray(dirty);
    }

    public static String[] cleanStringsFromArray(String[] dirty) {
        // Removes duplicates through a HashSet, so the original order is not kept.
        HashSet<String> set = new HashSet<>(Arrays.asList(dirty));
        return set.toArray(new String[set.size()]);
    }

    public static JSONArray cleanStringsFromJSON(JSONArray dirty) {
        HashSet<String> set = new HashSet<>();
        try {
            // Only String, Long and Integer elements are kept, as trimmed non-blank text. Other
            // types and JSON nulls are dropped. The number 5 and the text "5" collapse into one
            // "5". Output order follows the HashSet, not the input.
            for (int i = 0; i < dirty.length(); i++) {
                Object object = dirty.get(i);
                String string = null;
                if (object instanceof String) {
                    string = (String) object;
                } else if (object instanceof Long) {
                    string = Long.toString((Long) object);
                } else if (object instanceof Integer) {
                    string = Integer.toString((Integer) object);
                }
                if (string != null && string.trim().length() > 0) {
                    set.add(string.trim());
                }
            }
        } catch (JSONException ex) {
            LOGGER.error("Unexpected error", ex);
        }
        JSONArray clean = new JSONArray();
        for (String string : set) {
            clean.put(string);
        }
        return clean;
    }

    public static JSONArray cleanLongsFromJSON(JSONArray dirty) {
        HashSet<Long> set = new HashSet<>();
        try {
            // Accepts Long, Integer and numeric text, and keeps only positive values without
            // duplicates. [3, "3", "x", -2, 0] gives [3]. Text with spaces such as " 4" fails to
            // parse and is dropped.
            for (int i = 0; i < dirty.length(); i++) {
                Object object = dirty.get(i);
                Long number = null;
                if (object instanceof Long) {
                    number = (Long) object;
                } else if (object instanceof String) {
                    try {
                        number = Long.parseLong((String) object);
                    } catch (NumberFormatException ex) {
                        // ignore...
                    }
                } else if (object instanceof Integer) {
                    number = ((Integer) object).longValue();
                }
                if (number != null && number > 0) {
                    set.add(number);
                }
            }
        } catch (JSONException ex) {
            LOGGER.error("Unexpected error", ex);
        }
        JSONArray clean = new JSONArray();
        for (Long number : set) {
            clean.put(number);
        }
        return clean;
    }

    public static String getFirstEmailFromToList(String toAddress) {
        String toEmail = "";
        // Null or empty input gives "". A semicolon takes precedence over a comma, so
        // "a@x;b@y,c@z" gives "a@x". The result is not trimmed, ";b" gives "", and ";" alone gives
        // "" because split drops trailing empty parts.
        if (toAddress != null && !toAddress.isEmpty()) {
            if (toAddress.indexOf(';') > -1) {
                String[] toList;
                toList = toAddress.split(";");
                if (toList.length > 0) {
                    toEmail = toList[0];
                }
            } else if (toAddress.indexOf(',') > -1) {
                String[] toList;
                toList = toAddress.split(",");
                if (toList.length > 0) {
                    toEmail = toList[0];
                }
            } else {
                toEmail = toAddress;
            }
        }
        return toEmail;
    }

    public static void updateItemPreviewOffer(Long tenantId, String itemId, int previewOffer) {
        // The statement matches on the item id alone; tenantId reaches the service only as its
        // routing argument.
        String lvQuery = "UPDATE socialitems SET previewOffer = ?  WHERE id = ?";
        SccAppContextUtil.getService(SCCDataService.class).updateSCCWithQuery(tenantId, lvQuery, previewOffer, itemId);
    }

    public static long getIntrxAssignedTime(Long tenantId, String itemId) {
        Interaction interaction = InteractionSearch.getItemAlone(tenantId, itemId, Boolean.TRUE);
        // Returns -1 when the interaction is not found.
        return (interaction != null) ? interaction.getAssignedTime() : -1;
    }

    // Check Auto Pushback Timer controlled via AC Profile Fields
    public static void startAutoPushbackTimer4EmailInteraction(Interaction lvInteraction) {
        // Non-email interactions return at once. This check runs before the try block, so it is
        // not covered by the catch below.
        if (lvInteraction.getMediatype() != MediaType.EMAIL.getId()) {
            return;
        }
        try {

            Long tenantId = Long.valueOf(lvInteraction.getTenantId());
            ProfileOptions profileOptions = new ProfileOptions(tenantId, Long.valueOf(lvInteraction.getSCCProfileId()));
            int pushbackInterval = profileOptions.getAutoPushbackInterval();
            LOGGER.debug("isEnableAutoPushback[{}] isAutoPushback4LoggedinUsers[{}] getAutoPushbackInterval[{}]",
                    profileOptions.isEnableAutoPushback(),
                    profileOptions.isAutoPushback4LoggedinUsers(),
                    pushbackInterval);
            // A timer is started only when both profile flags are set and the interval is
            // positive. Otherwise the method does nothing further.
            if (profileOptions.isEnableAutoPushback() && profileOptions.isAutoPushback4LoggedinUsers()) {
                if (pushbackInterval > 0) {
                    // The parameters carry a priority-requeue header plus the fixed values action
                    // 1 and groupId -1, along with the interaction, worker, tenant, media and
                    // profile ids.
                    JSONObject parameters = new JSONObject();
                    JSONObject header = new JSONObject();
                    header.put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId());
                    parameters.put("header", header);
                    parameters.put("action", 1);
                    parameters.put("interactionId", lvInteraction.getId());
                    parameters.put("userId", lvInteraction.getWorkedBySCCId());
                    parameters.put("tenantId", tenantId);
                    parameters.put("groupId", -1);
                    parameters.put("mediaType", MediaType.EMAIL.getId());
                    parameters.put("profileId", Long.valueOf(lvInteraction.getSCCProfileId()));
                    LOGGER.debug("startAutoPushbackTimer4EmailInteraction()...");
                    Five9Task task = new Five9InteractionRequeueTask(tenantId, parameters, lvInteraction.getId());
                    // The key joins the interaction id and worked-by id with '_'. The cancel
                    // method below rebuilds it the same way. The interval is passed to startTimer
                    // unchanged, and the Kafka event is sent only after the timer has been
                    // started.
                    Five9Timer.getInstance().startTimer((lvInteraction.getId() + '_' + lvInteraction.getWorkedBySCCId()), task, pushbackInterval, true);
                    KafkaEventGenerator.getInstance().sendInteractionStartedRequeueTimerEvent(tenantId, lvInteraction, pushbackInterval);
                }

            }
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
    }

    public static void cancelAutoPushbackTimer4EmailInteraction(Interaction lvInteraction) {
        if (lvInteraction == null || lvInteraction.getMediatype() != MediaType.EMAIL.getId()) {
            return;
        }
        LOGGER.debug("cancelAutoPushbackTimer4EmailInteraction() itemid[{}]", lvInteraction.getId());
        try {
            // The key uses the worked-by id at the time of this call. If it changed after the
            // timer started, this key no longer matches the key the timer was started under.
            Five9Timer.getInstance().cancelTimer((lvInteraction.getId() + '_' + lvInteraction.getWorkedBySCCId()));
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
    }

    public static void cancelComfortMessageTimer4ChatInteraction(Interaction lvInteraction) {
        if (lvInteraction == null || lvInteraction.getMediatype() != MediaType.CHAT.getId()) {
            return;
        }
        LOGGER.debug("cancelComfortMessageTimer4ChatInteraction() itemid[{}]", lvInteraction.getId());
        try {
            // Finds the timer by interaction id and a task-name literal. The comfort-message and
            // auto-close cancels differ only in that literal.
            Five9TimerInteractionHelper.cancelTimer(lvInteraction.getId(), "Five9InteractionDeferredComfortMessageTask");
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
    }

    public static void cancelAutoCloseMessageTimer4ChatInteraction(Interaction lvInteraction) {
        if (lvInteraction == null || lvInteraction.getMediatype() != MediaType.CHAT.getId()) {
            return;
        }
        LOGGER.debug("cancelAutoCloseMessageTimer4ChatInteraction() itemid[{}]", lvInteraction.getId());
        try {
            Five9TimerInteractionHelper.cancelTimer(lvInteraction.getId(), "Five9InteractionChatAutoCloseTask");
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        }
    }

    public static boolean isItemActiveWithAgent(Long tenantId, String itemId, Long userId) {
        boolean stillActive = false;
        // The item counts as active only when a row matches both the item and the user and
        // wasResponded is at most 0. A null or empty id result means not active.
        String id = SccAppContextUtil.getService(SCCDataService.class)
                    .itemActiveWithAgent(tenantId, "SELECT id FROM socialitems WHERE id = ? AND workedById = ? AND wasResponded<=0", itemId, userId);
            stillActive = id != null && !id.isEmpty();
        LOGGER.debug("itemId[{}], userId[{}], isStillActive[{}]", itemId, userId, stillActive ? "TRUE" : "FALSE");

        return stillActive;
    }

    public static boolean isItemRepliedByAgent(Long tenantId, String itemId, Long assignedTime) {
        boolean replied = true;
        Long replyTime = SccAppContextUtil.getService(SCCDataService.class)
                    .itemReplyTime(tenantId, "SELECT parentId, max(replyTime) as rt FROM socialitemsreplies WHERE parentId = ?", itemId);
            
        // The item counts as replied only when a reply time exists and is not earlier than the
        // assignment. With assignment 100, a latest reply at 90 gives false and one at 100 gives
        // true.
        replied = replyTime != null && assignedTime <= replyTime;
        LOGGER.debug(
                "replyTime[{}], assignedTime[{}], isReplied=[{}]",
                replyTime, assignedTime, replied ? "TRUE" : "FALSE");

        return replied;
    }

    private static boolean isIgnoreAgentInteractionLimit(Long tenantId) {

        Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);

        if (tenant != null) {
            if (tenant.getIgnoreAgentInteractionLimit()) {
                LOGGER.debug("Ignoring interaction limits");
                return true;
            }
        } else {
            LOGGER.error("Failed to load tenant");
        }

        return false;
    }

    public static boolean isMaxEmailReached(Long tenantId, Long userId) {        
        // The tenant-wide bypass is checked first. Only when it is off are the agent's email
        // counts queried.
        if (isIgnoreAgentInteractionLimit(tenantId)) {
            return false;
        }

        return isMaxInteractionsReached(tenantId, userId, MediaType.EMAIL.getId());
    }

    public static boolean isMaxSocialReached(Long tenantId, Long userId) {
        // Same tenant bypass as for email, followed by the social count check.
        if (isIgnoreAgentInteractionLimit(tenantId)) {
            return false;
        }

        return isMaxInteractionsReached(tenantId, userId, MediaType.SOCIAL.getId());

    }

    private static boolean isMaxInteractionsReached(Long tenantId, Long userId, int mediaType) {
        boolean status = true;
        try {

            String lvQuery;
            // Email counts open items of exactly the email media type. Social counts every open
            // item whose media type is numerically below the chat id.
            if (mediaType == MediaType.EMAIL.getId()) {
                lvQuery = "SELECT count(socialitems.id) as count FROM socialitems WHERE tenantId=" + tenantId + " AND workedById=" + userId + " AND mediatype=" + MediaType.EMAIL.getId() + " AND wasResponded = 0";
            } else {
                lvQuery = "SELECT count(socialitems.id) as count FROM socialitems WHERE tenantId=" + tenantId + " AND workedById=" + userId + " AND mediatype < " + MediaType.CHAT.getId() + " AND wasResponded = 0";
            }
            int count = SccAppContextUtil.getService(SCCDataService.class).countRecords(tenantId, lvQuery);

            // Reads the agent's maxEmail or maxSocial column through countRecords, which returns
            // it as the count.
            lvQuery = "SELECT " + (mediaType == MediaType.EMAIL.getId() ? "maxEmail" : "maxSocial") + " as count FROM users WHERE tenantId=" + tenantId + " AND id=" + userId;
            int maxInteractions = SccAppContextUtil.getService(SCCDataService.class).countRecords(tenantId, lvQuery);

            LOGGER.debug("userId[{}], {}={}",
                    userId,
                    (mediaType == MediaType.EMAIL.getId() ? "maxEmail" : "maxSocial"),
                    maxInteractions);
            // The limit is reached when the open count is at least the maximum. With 3 open items
            // and a maximum of 3 the result is true, and a maximum of 0 is always reached.
            status = (count >= maxInteractions);
        } catch (Exception e) {
            // status starts true, so any failure reports the limit as reached.
            LOGGER.error("Unexpected error", e);
        }
        return status;
    }

    public static long getDefaultGroupId4Profile(Long tenantId, String profileName) {
        return SccAppContextUtil.getService(SCCDataService.class)
                .getGroupIdOfProfileName(tenantId, profileName);
    }

    public static String getIntrxSvcUrl(Long tenantId) {
        String baseIntrxSvcUrl = SccAppContextUtil.getService(SccAppConfigService.class)
                .getAppSvcSetting("agentconsole").getString("sccInteractionServiceUrl");
        // The configured URL wins. Null or blank falls back to cluster discovery with the "SIS"
        // key, which can itself return null.
        if (baseIntrxSvcUrl == null || baseIntrxSvcUrl.trim().isEmpty()) {
            baseIntrxSvcUrl = getInteractionSvcClusterUrl(tenantId);
        }
        return baseIntrxSvcUrl;
    }

    private static String getInteractionSvcClusterUrl(Long tenantId) {
        String intrxBaseUrl = null;
        SccServiceDiscoveryManager sccSvcDiscoveryMgr = SccAppContextUtil.getService(SccServiceDiscoveryManager.class);
        VirtualEndpoint endpoint = sccSvcDiscoveryMgr.getClusterEndpointByTenantId(tenantId, "SIS");
        // Returns the endpoint's base URL, or null when the tenant has no endpoint for this key.
        if (endpoint != null) {
            intrxBaseUrl = endpoint.getBaseUrl();
            endpoint.getFarm();
        } else {
            LOGGER.error("SCC cluster endpoint is unknown. Please check SAT config that tenant is added to a farm. Skipping Engagement Workflow.");
        }
        return intrxBaseUrl;
    }

    public static String getClusterHost(Long tenantId, String serviceKey) {
        String intrxBaseUrl = null;
        SccServiceDiscoveryManager sccSvcDiscoveryMgr = SccAppContextUtil.getService(SccServiceDiscoveryManager.class);
        VirtualEndpoint endpoint = sccSvcDiscoveryMgr.getClusterEndpointByTenantId(tenantId, serviceKey);
        if (endpoint != null) {
            // Builds "host:port", so host "svc" with port 8080 gives "svc:8080". The result is
            // null when no endpoint is found.
            intrxBaseUrl = endpoint.getVirtualHost() + ":" + endpoint.getPort();
        } else {
            LOGGER.error("SCC cluster endpoint is unknown. Please check SAT config that tenant is added to a farm");
        }
        return intrxBaseUrl;
    }

    public static <T> T getCloudService(Class<T> clazz, Long domainId) {
        CloudConfigurationManager manager = SccAppContextUtil.getService(CloudConfigurationManager.class);
        // The cast is unchecked, so a type mismatch surfaces only where the caller uses the
        // returned value.
        return (T) manager.getService(clazz, domainId);
    }

    public static String stripToNull(String s) {
        // Blank or null text becomes null after trimming.
        return StringUtils.stripToNull(s);
    }

    public static String stripToEmpty(String s) {
        // Null becomes "", and any other text is trimmed.
        return StringUtils.stripToEmpty(s);
    }

    public static String getFirstNonEmptyString(String... values) {
        String result = null;

        if (values != null) {
            // Returns the first value that is non-blank after stripping, in stripped form. (null,
            // "  ", " a ") gives "a". No match, or a null array, gives null.
            for (String value : values) {
                result = stripToNull(value);
                if (result != null) {
                    return result;
                }
            }
        }

        return result;
    }

    public static String maskNull(String s) {
        return (s != null) ? s : "";
    }

    public static String join(String delimiter, String... values) {
        StringBuilder result = new StringBuilder();

        // Null and blank values are skipped, and kept values are not trimmed. join(",", "a", " ",
        // null, "b") gives "a,b".
        for (String value : values) {
            if (!Utilities.isEmpty(value)) {
                if (result.length() > 0) {
                    result.append(delimiter);
                }
                result.append(value);
            }
        }

        return result.toString();
    }

    /**
     * The argument is ignored; K and V are inferred from the assignment target.
     */
    public static <T, K, V> Map<K, V> createHashMap(T throwAwayArgument) {
        return new HashMap<>();
    }

    /**
     * The argument is ignored; only the element type matters.
     */
    public static <T, I> Set<I> createHashSet(T throwAwayArgument) {
        return new HashSet<>();
    }

    /**
     * The argument is ignored; a new ArrayList typed by the caller's target is returned.
     */
    public static <T, K, V> List<V> createList(T throwAwayArgument) {
        return new ArrayList<>();
    }

    public static String getMessageId(long five9UserId) {
        // Produces "agent.<id>.<millis>", so two calls for the same user in the same millisecond
        // give the same id.
        return "agent." + five9UserId + "." + System.currentTimeMillis();
    }

    public static <T, K, V> Map<K, V> createCacheAsConcurrentMap(T throwAwayArgument) {
        // Each entry expires five minutes after its last write. The returned map is the cache's
        // concurrent view, and writes to it go to the cache.
        Cache<K, V> cache = Caffeine.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES).build();
        return cache.asMap();
    }

    public static boolean isAgentAvailable(Agent agent, Long tenantId, int mediaType) {
        if (agent != null) {
            // A null agent is unavailable. The checks short-circuit in order, so the status test
            // runs first and the data-service and media lookups run only when the earlier checks
            // pass.
            return checkAgentLoggedInAndReady(agent)
                    && checkAgentEnabledForOnCallInteractions(agent, mediaType, tenantId)
                    && Agent.isMediaEnabledById(tenantId, mediaType, agent.getId())
                    && agent.isReady4MediaType(mediaType, false);
        }
        return false;
    }

    // Agent is unavailable when its status is -1, 1 or -1020
    private static boolean checkAgentLoggedInAndReady(Agent agent) {
        // Any status other than these three, 0 included, passes.
        boolean result = agent.getCurrentStatus().longValue() != -1L
                && agent.getCurrentStatus().longValue() != 1L
                && agent.getCurrentStatus().longValue() != -1020L;

        if (!result) {
            LOGGER.debug("Agent unavailable. Current status: {}", agent.getCurrentStatus());
        }

        return result;
    }

    private static boolean checkAgentEnabledForOnCallInteractions(Agent agent, int mediaType, long tenantId) {
        // An agent who is not on a call passes. An agent on a call passes only if the service
        // allows this media type during calls for the tenant.
        if (agent.isBusyOnCall()) {
            LOGGER.debug("Agent busy on call. Current status: {}", agent.isBusyOnCall());
            return SccAppContextUtil.getService(SCCDataService.class).areInteractionsAllowedOnCall(tenantId, mediaType);
        } else {
            LOGGER.debug("Agent not busy on call");
        }
        return true;
    }

    public static <T, K> Collection<T> deduplicate(Collection<T> items, Function<T, K> classifier) {
        // Groups items by key in a LinkedHashMap, keeping the first non-null item per key in
        // encounter order. [A1, B1, A2] grouped by letter gives [A1, B1]. The result is the map's
        // values view.
        return items.stream()
                .collect(Collectors.groupingBy(classifier, LinkedHashMap::new, Collectors.reducing(null, Function.identity(), (a, b) -> a != null ? a : b)))
                .values();
    }

    public static boolean isRNChat(final String interactionId) {
        // The prefix test is case-sensitive: "RN-12" gives true, "rn-12" gives false, and blank or
        // null gives false.
        return !StringUtils.isBlank(interactionId) && interactionId.startsWith("RN-");
    }

}
