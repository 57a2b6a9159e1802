/*
 * Holds the SQL text that the agent console's database code runs, as public static final strings
 * whose ? markers are bound by position, so callers must bind values in exactly the order the
 * markers appear. The class has no state and cannot be instantiated; it only groups constants.
 * Shared fragments are built once at class load: MEDIATYPES_RANGE inlines the chat, email and case
 * media type ids, and LEFT_JOIN_ON_TENANTS_SOCIAL_ITEMS_TIMESTAMP adds the per-tenant open-items
 * watermark, which QRY_UPSERT_OPEN_INTERACTIONS_START_TIME writes and the totals and open-item
 * listings read. One member is a Function that sizes an IN list to a collection of ids. The
 * statements use MySQL syntax such as REPLACE INTO, INSERT IGNORE, IF() and backtick-quoted names.
 */
package com.syratec.agentconsole.db;

import com.syratec.text.common.MediaType;
import com.syratec.text.common.SubMediaType;

import java.util.Collection;
import java.util.function.Function;

/**
 * Constants only; the private constructor at the bottom blocks instances, and every query is
 * either a complete statement or a prefix that other code extends.
 */
public class AgentConsoleQueries {
    // Bounds (in minutes) applied to the chat auto-abandon timeouts
    private static final int MINUTES_30 = 30;
    /**
     * 10080 minutes is 7 × 24 × 60, the upper clamp for the chat auto-abandon timeouts; MINUTES_30
     * is the lower clamp.
     */
    private static final int DAYS_7 = 10080;
    /**
     * Ends with a space so that WHERE can follow it directly; it expects the socialitems alias si
     * and names the watermark table tst. Because it is a LEFT JOIN, a tenant without a watermark
     * row gets NULL tst columns, which the COALESCE(tst.open_items_timestamp, 0) filters turn into
     * 0, so every start time passes.
     */
    private static final String LEFT_JOIN_ON_TENANTS_SOCIAL_ITEMS_TIMESTAMP = "LEFT JOIN tenants_socialitems_timestamps tst ON si.tenantId = tst.id ";

    /**
     * Binds one value, the current_server id, and returns the live tenants hosted there with
     * deletiontime 0 and freedomEnabled 1. isSharded is true only when the LEFT JOIN finds a
     * tenants_db_connections row, making tc.tenant_id non-null. Both resource tables are filtered
     * on resource_type = 2.
     */
    public static final String QRY_LOAD_TENANTS = "SELECT current_server, tenantid, name, system_resources.vcc_dc_id, tenants.five9domainid, "
			+ " contactsZooKeeperHosts, five9partitionid, five9accountid, ignoreAgentInteractionLimit, "
            + " allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, enableFreedomGetItems, externalRoutingEnabled, "
            + " tc.tenant_id is not null as isSharded"
			+ " FROM tenant_resources JOIN tenants ON tenants.id = tenant_resources.tenantId "
			+ " JOIN system_resources ON system_resources.id = tenant_resources.current_server "
			+ " LEFT JOIN tenants_db_connections tc on tc.tenant_id = tenantid"
			+ " WHERE tenant_resources.resource_type = 2 and system_resources.resource_type = 2 and current_server = ? and deletiontime = 0"
            + " and tenants.freedomEnabled = 1";

    /**
     * Binds the tenant id, then the SCC profile id; a profile with a nonzero deletiontime yields
     * no row.
     */
    public static final String QRY_VCC_CAMPAIGN_ID = "SELECT five9ProfileId FROM profiles WHERE tenantId = ? AND id = ? "
            + " AND deletiontime = 0";

    /**
     * Same tenant flags as QRY_LOAD_TENANTS, but for one tenant id and without the server and
     * sharding columns; a deleted tenant returns nothing.
     */
    public static final String QRY_LOAD_TENANT = "SELECT id, name, contactsZooKeeperHosts, five9domainId, five9partitionid, five9accountid, ignoreAgentInteractionLimit, " +
            " allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, enableFreedomGetItems, externalRoutingEnabled" +
            " FROM tenants WHERE id = ? and deletionTime = 0";

    /**
     * Binds the tenant id, then the item id, and returns that item's current workedById.
     */
    public static final String QRY_WORKED_BY_ID = "SELECT workedById FROM socialitems  WHERE tenantId = ? AND id = ?";

    public static final String QRY_IS_EXTERNAL_ROUTING = "SELECT externalRoutingEnabled FROM tenants WHERE id = ?";

    /**
     * QRY_SCC_USER_ID and QRY_VCC_USER_ID are inverse lookups over the users table, and both skip
     * rows with a nonzero deletionTime.
     */
    public static final String QRY_SCC_USER_ID = "SELECT id FROM users  WHERE tenantId = ? AND five9userId = ? AND deletionTime = 0";
	public static final String QRY_VCC_USER_ID = "SELECT five9userId  FROM users  WHERE tenantId = ? AND id = ? AND deletionTime = 0";
    /**
     * There is no LIMIT, so if several live users of a tenant share an email, more than one row
     * comes back.
     */
    public static final String QRY_VCC_USER_ID_FROM_EMAIL = "SELECT five9userId  FROM users  WHERE tenantId = ? AND email = ? AND deletionTime = 0";

    /**
     * The reverse of QRY_VCC_CAMPAIGN_ID: it binds the tenant id, then the mapped profile id, and
     * returns the SCC profile id.
     */
    public static final String QRY_SCC_PROFILE_ID = "SELECT id FROM profiles WHERE tenantId = ? AND five9ProfileId = ? "
            + " AND deletiontime = 0";
    /**
     * Name lookup with no LIMIT; duplicate live names within a tenant return several ids.
     */
    public static final String QRY_SCC_PROFILE_ID_FROM_NAME = "SELECT id from profiles WHERE tenantId = ? AND name = ? AND deletiontime = 0";

    /**
     * `groups` is backtick-quoted because GROUPS is a reserved word in MySQL; the same quoting
     * appears in every query that reads this table.
     */
    public static final String QRY_SCC_GROUP_ID = "SELECT id FROM `groups` WHERE tenantId = ? AND five9Id = ?"
            + " AND deletiontime = 0";

    /**
     * The inverse of QRY_SCC_GROUP_ID; the bind order is still the tenant id, then the id.
     */
    public static final String QRY_VCC_GROUP_ID = "SELECT five9Id  FROM `groups` WHERE tenantId = ? AND id = ?"
            + " AND deletiontime = 0";

    /**
     * Binds only the group id; there is no tenant or deletion filter.
     */
    public static final String QRY_GROUP_NAME = "SELECT name FROM `groups` WHERE id = ?";

    /**
     * Returns the profile's groupId; a soft-deleted profile gives an empty result.
     */
    public static final String QRY_SCC_GROUP_ID_FROM_PROFILE = "SELECT groupId FROM profiles WHERE id = ? AND deletiontime = 0";

    /**
     * Returns both group ids in one round trip. The profile deletion filter sits in the join
     * condition, so a deleted profile gives no row.
     */
    public static final String QRY_SCC_GROUP_ID_AND_VCC_ID_FROM_PROFILE = "select g.id as id, g.five9id as five9id from `groups` g " +
            "inner join profiles p on p.groupId = g.id and p.deletiontime=0 where p.id = ?";
    /**
     * Binds the tenant id, then the profile name; with no LIMIT, duplicate live names can return
     * several group ids.
     */
    public static final String QRY_SCC_GROUP_ID_FROM_PROFILE_BY_NAME = "SELECT groupId FROM profiles "
            + " WHERE tenantId = ? AND name = ? AND deletiontime = 0";
    /**
     * Binds only the profile id, with no tenant or deletion filter.
     */
    public static final String QRY_VCC_CAMPAIGN_ID_FROM_PROFILE = "SELECT five9profileid FROM  profiles  WHERE id = ?";

    /**
     * Returns every attribute id/value pair stored for one item.
     */
    public static final String QRY_LOAD_ITEM_ATTRIBUTES = "SELECT attributeId,attributeValue FROM itemsAttributes WHERE itemId = ?";

    /**
     * Produces a parenthesised, comma-separated list of the three MediaType ids in the order chat,
     * email, case, for use after IN. It is inlined into the SQL text rather than bound, so
     * changing the enum changes every query that uses it.
     */
    private static final String MEDIATYPES_RANGE = "(" + MediaType.CHAT.getId()
            + "," + MediaType.EMAIL.getId()
            + "," + MediaType.CASE.getId() + ")";

    /**
     * Counts open items (wasResponded 0) per group and media type, for items started at or after
     * the tenant watermark, keyed by the mapped group id. inProgress counts every row, assigned
     * counts workedById above 1, and inQueue counts workedById 0 or 1, so other values land in
     * neither sub-count. Example: rows with workedById 0, 1, 42 and -5000 give inProgress 4,
     * inQueue 2 and assigned 1.
     */
    public static final String QRY_GROUPS_TOTALS_VCC = "SELECT g.five9id as gid, g.name, "
            + "si.mediatype, COUNT(*) as inProgress, " +
            "SUM(if(si.workedById > 1, 1, 0)) as assigned, " +
            "SUM(if(si.workedById IN (0, 1), 1, 0)) AS inQueue " +
            "FROM socialitems si " +
			"JOIN `groups` g ON si.groupId= g.id "
            + LEFT_JOIN_ON_TENANTS_SOCIAL_ITEMS_TIMESTAMP +
            "WHERE si.tenantId = ? AND si.mediatype in " + MEDIATYPES_RANGE +
            " AND si.startTime >= COALESCE(tst.open_items_timestamp, 0) AND si.wasResponded = 0 " +
            "GROUP BY gid, g.name, si.mediatype";

    /**
     * Same counts as QRY_GROUPS_TOTALS_VCC, but keyed by the SCC group id, and its GROUP BY lists
     * only gid and media type.
     */
    public static final String QRY_GROUPS_TOTALS_SCC = "SELECT g.id as gid, g.name, "
			+ "si.mediatype, COUNT(*) as inProgress, " +
            "SUM(if(si.workedById > 1, 1, 0)) as assigned, " +
            "SUM(if(si.workedById IN (0, 1), 1, 0)) AS inQueue " +
            "FROM socialitems si " +
			"JOIN `groups` g ON si.groupId= g.id  " +
			 LEFT_JOIN_ON_TENANTS_SOCIAL_ITEMS_TIMESTAMP +
			"WHERE si.tenantId = ? AND si.mediatype in " + MEDIATYPES_RANGE +
			"  AND si.startTime >= COALESCE(tst.open_items_timestamp, 0) AND si.wasResponded = 0 " +
			"GROUP BY gid, si.mediatype";

    /**
     * Sets the tenant's watermark to the earliest start time among open chat, email and case items
     * at or after the current watermark, minus 7200 and floored at 0. Example: an earliest start
     * of 1000000 stores 992800, and 5000 stores GREATEST(0, -2200) = 0. HAVING count(*) > 0 makes
     * the SELECT return no row when nothing is open, so the stored watermark is left unchanged.
     * REPLACE INTO swaps out any existing row with the same key.
     */
    public static final String QRY_UPSERT_OPEN_INTERACTIONS_START_TIME = "REPLACE INTO tenants_socialitems_timestamps(id, open_items_timestamp) " +
            "SELECT si.tenantId, COALESCE(GREATEST(0, MIN(si.startTime) - 7200), 0) "
            + "FROM socialitems si "
            + LEFT_JOIN_ON_TENANTS_SOCIAL_ITEMS_TIMESTAMP +
            "WHERE si.tenantId = ? AND si.mediatype in " + MEDIATYPES_RANGE +
            " AND si.startTime >= COALESCE(tst.open_items_timestamp, 0) AND si.wasResponded = 0 HAVING count(*) > 0;";

    /**
     * Inserts nine values with no column list, so the bind order must follow the table's column
     * order. INSERT IGNORE skips a row that collides on a unique key instead of raising an error.
     */
    public static final String INSERT_TRANSFER = "INSERT IGNORE INTO itemstransferences"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Binds the new group id, then the item id.
     */
    public static final String CHANGE_GROUPID = "UPDATE socialitems SET groupId = ? WHERE id = ?";
    /**
     * Closes an item. resDate keeps an existing positive value, otherwise it takes the first
     * parameter. dispositionTime is set, assignedTime becomes -1 and workedById -5000. Bind order:
     * resDate candidate, dispositionTime, item id.
     */
    public static final String SET_DISPOSITION_CLOSED_BY_IVR = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=?, assignedTime=-1, workedById=-5000 WHERE id = ?";
    /**
     * Same close as SET_DISPOSITION_CLOSED_BY_IVR without the assignment fields; because of the
     * If(resDate > 0, …) guard, closing again keeps the first resolution date.
     */
    public static final String SET_DISPOSITION_CLOSE = "UPDATE socialitems SET wasResponded = 1, resDate = If(resDate > 0, resDate, ?), dispositionTime=? WHERE id = ?";
    /**
     * Leaves wasResponded untouched, so the item stays open. Bind order: dispositionTime,
     * lastDispositionId, item id.
     */
    public static final String SET_DISPOSITION_OPEN = "UPDATE socialitems SET dispositionTime=?, lastDispositionId = ? WHERE id = ?";
    /**
     * Upsert on socialitems_ext binding six values. The first four fill a new row; the last two
     * set is_unified_disposition and dispositionId only when a row with the same key already
     * exists.
     */
    public static final String SET_UNIFIED_DISPOSITION = "INSERT INTO socialitems_ext (socialitems_id, tenantId, is_unified_disposition, dispositionId) VALUES (?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE is_unified_disposition = ?, dispositionId = ?";

    /**
     * Returns up to 500 open chat items of a tenant whose workedById is -8000, 1, -3000 or 0 and
     * whose age exceeds the profile timeout clamped to [30, 10080] minutes. Sub media types below
     * SMS_CHAT use autoAbandonTimeout; those at or above it use
     * asynchronousMessagesAutoAbandonTimeout. Example: 10 becomes 30, 20000 becomes 10080, 90
     * stays 90. startTime is compared with UNIX_TIMESTAMP, so it is in epoch seconds. Without a
     * chatprofiles row the timeout is NULL, the interval turns NULL, and the item never matches.
     */
    public static final String QRY_ORPHANED_CHATS = "select si.id from socialitems si "
            + "left join chatprofiles cp on cp.id = si.profileId "
            + "where si.tenantId = ? "
            + "and si.wasResponded = 0 "
            + "and (si.workedById = -8000 "
            + " or si.workedById = 1 "
            + "or si.workedById = -3000 "
            + "or si.workedById = 0) "
            + "and si.mediaType = " + MediaType.CHAT.getId() + " "
            + "and ((si.startTime < UNIX_TIMESTAMP(NOW() - INTERVAL if(cp.autoAbandonTimeout < " + MINUTES_30 + ", " + MINUTES_30 + ", if(cp.autoAbandonTimeout > " + DAYS_7 + ", " + DAYS_7 + ", cp.autoAbandonTimeout)) MINUTE) and si.submediaType < " + SubMediaType.SMS_CHAT.getId() + ") "
            + "or (si.startTime < UNIX_TIMESTAMP(NOW() - INTERVAL if(cp.asynchronousMessagesAutoAbandonTimeout < " + MINUTES_30 + ", " + MINUTES_30 + ", if(cp.asynchronousMessagesAutoAbandonTimeout > " + DAYS_7 + ", " + DAYS_7 + ", cp.asynchronousMessagesAutoAbandonTimeout)) MINUTE) and si.submediaType >= " + SubMediaType.SMS_CHAT.getId() + ")) "
            + "limit 500;";

    /**
     * Unlike QRY_ORPHANED_CHATS, it matches only workedById -3000 and takes the age threshold as a
     * bound value in minutes, with no per-profile timeout or clamp. Bind order: tenant id,
     * minutes.
     */
    public static final String QRY_ORPHANED_CHAT_INTERACTIONS_FROM_IVR =
            "select id from socialitems si "
            + "where si.tenantId = ? "
            + "and si.wasResponded = 0 "
            + "and si.workedById = -3000 "
            + "and si.mediaType = " + MediaType.CHAT.getId() + " "
            + "and (si.startTime < UNIX_TIMESTAMP(NOW() - INTERVAL ? MINUTE)) "
            + "limit 500;";

	/**
	 * Appends one disposition event; bind order: item id, tenant, disposition, user, update time.
	 */
	public static final String INSERT_DISPOSITION_HISTORY = "INSERT INTO itemsdispositions (id,tenantId,dispositionId,userId,updateTime)"
			+ " VALUES (?, ?, ?, ?, ?)";

	/**
	 * Unconditional overwrite; compare with the guarded variants below, which check the current
	 * value first.
	 */
	public static final String SET_WORKED_BY_ID = "UPDATE socialitems SET workedById = ? WHERE id = ?";
	/**
	 * Changes the item only while its workedById is 0, so an update count of 0 tells the caller
	 * that the item was already taken or changed.
	 */
	public static final String SET_WORKED_BY_ID_LIMITED = "UPDATE socialitems SET workedById = ? WHERE id = ? AND workedById = 0";
    /**
     * Bind order: assignedTime, groupId, item id.
     */
    public static final String SET_GROUP_AND_ASSIGNED_TIME = "UPDATE socialitems SET assignedTime = ?, groupId = ? " +
            " WHERE id = ?";

    public static final String SET_ASSIGNED_TIME = "UPDATE socialitems SET assignedTime = ? " +
			" WHERE id = ?";
	/**
	 * Compare-and-set: workedById drops to 0 only if it still equals the third bound value, so a
	 * stale release cannot clear a newer holder. Bind order: new group id, item id, expected
	 * workedById.
	 */
	public static final String REMOVE_WORKED_BY_WITH_GROUP = "UPDATE socialitems SET workedById = 0, groupId = ? WHERE id = ? AND workedById = ?";
	/**
	 * Same guarded release as REMOVE_WORKED_BY_WITH_GROUP, leaving the group alone; bind order:
	 * item id, expected workedById.
	 */
	public static final String REMOVE_WORKED_BY_WITHOUT_GROUP = "UPDATE socialitems SET workedById = 0 WHERE id = ? AND workedById = ?";

	/**
	 * The item id is bound before the tenant id here, the reverse of most queries in this class.
	 */
	public static final String QRY_FIRST_AGENT_RESPONSE_STATS = "SELECT userid FROM firstagentresponse WHERE socialitemid = ? AND tenantId = ? ";
	/**
	 * Plain INSERT, unlike FIRST_RESPONSE, so a duplicate on a unique key raises an error rather
	 * than being skipped.
	 */
	public static final String FIRST_AGENT_RESPONSE = "INSERT INTO firstagentresponse (socialitemid,tenantId,replyTime,userId,profileId) VALUES (?, ?, ?, ?, ?)";
    /**
     * INSERT IGNORE means that, when id is unique, the first stored reply time for an item stays
     * and later inserts are dropped.
     */
    public static final String FIRST_RESPONSE = "INSERT IGNORE INTO firstresponse (id, tenantId, replyTime, userid, profileId)" +
            " VALUES (?, ?, ?, ?, ?)";
    /**
     * Credentials come back as vault ids. host is selected twice, at positions 3 and 11, which
     * matters only to readers that fetch columns by index.
     */
    public static final String QRY_LOAD_MAIL_ACCOUNT = "SELECT id, accountType, host, usernameVaultId, " +
            "passwordVaultId, smtpHost, smtpPort, smtpusernameVaultId, smtppasswordVaultId, replyEmailAddress, " +
            "host, timeout, connectiontimeout, smtpOutbound, emailAddressOutbound, outgoingTokenId FROM mailaccounts" +
            " WHERE tenantId = ? " +
            " AND profileId = ? AND deletionTime = 0";

    /**
     * Returns open items of sub media type SALESFORCE_CHAT held by the bound workedById, newest
     * datePublished first, at most 200. Bind order: tenant, worker id.
     */
    public static final String QRY_LOAD_ASSIGNED_SFDC_ITEM = "SELECT si.id FROM socialitems si LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id" +
            " WHERE si.tenantId = ? AND si.submediaType = " + SubMediaType.SALESFORCE_CHAT.getId() +
            " AND si.workedById = ? AND si.wasResponded = 0 ORDER BY si.datePublished DESC LIMIT 200";

    /**
     * Prefix with no WHERE clause; it ends with a space so that a WHERE, ORDER BY or LIMIT can be
     * appended. Appended filters must use the aliases declared here (si, p, ext, g, sidata,
     * sitags, u, topics, ci, ma, tst, c). dispositionId comes from socialitems_ext when that row
     * has one, otherwise from the item. The inner join on profiles drops items whose profile row
     * is missing.
     */
    public static final String QRY_BASE_QUERY_LOAD_ITEMS = "SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, "
			+ "si.authorAccount, si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, si.analyticsProvider, si.submediaType, "
			+ "si.initialVideo, si.previewOffer, si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, si.NLUTask, "
			+ "si.NLUTime, si.rulesTask, si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, "
			+ " si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, si.videoURL, si.parentId, si.lang, si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata, "
			+ "sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, c.personId AS contactsPersonId, "
			+ "c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, g.name as skill_name, "
            + "ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name, "
            + "topics.topicName, u.five9userid, u.fname, u.lname "
            + "FROM socialitems si "
			+ "JOIN profiles p ON si.profileId = p.id "
			+ "LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id "
			+ "LEFT JOIN `groups` g ON  si.groupId = g.id "
			+ "LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id "
            + "LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id "
            + "LEFT JOIN users u ON u.id = si.workedById "
			+ "LEFT JOIN topics on topics.topicId = si.topicThreadId "
			+ "LEFT JOIN chatitems ci ON si.Id = ci.Id "
			+ "LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId "
			+ "LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId "
			+ "LEFT JOIN contacts c ON si.personid = c.personid ";

	/**
	 * Id-only search prefix that already ends in WHERE si.tenantId = ?, so appended filters must
	 * start with AND; it includes the sitags join for tag conditions.
	 */
	public static final String QRY_INTERACTION_SEARCH_BASE_ITEMS = "SELECT si.id FROM socialitems si JOIN profiles p " +
            "ON si.profileId = p.id LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id LEFT JOIN " +
            "tenants_socialitems_timestamps tst on tst.id = si.tenantId LEFT JOIN socialitemstags sitags ON " +
            "sitags.socialitemid =  si.id WHERE si.tenantId = ? ";

	/**
	 * Same as QRY_INTERACTION_SEARCH_BASE_ITEMS without the sitags join, so appended filters must
	 * not reference sitags.
	 */
	public static final String QRY_INTERACTION_SEARCH_BASE_ITEMS_NOTAGS = "SELECT si.id FROM socialitems si JOIN profiles p " +
			"ON si.profileId = p.id LEFT JOIN socialitems_ext ext on si.id = ext.socialitems_id " +
			"LEFT JOIN tenants_socialitems_timestamps tst on tst.id = si.tenantId WHERE si.tenantId = ? ";

	/**
	 * Count counterpart of QRY_INTERACTION_SEARCH_BASE_ITEMS; for the totals to agree with the
	 * listed ids it must receive the same appended filters.
	 */
	public static final String QRY_INTERACTION_COUNT_BASE_QUERY = "SELECT count(*) AS total FROM socialitems si JOIN profiles p " +
			"ON si.profileId = p.id " +
			"left join socialitems_ext ext ON si.id = ext.socialitems_id " +
			"left join tenants_socialitems_timestamps tst on tst.id = si.tenantId " +
            "left join socialitemstags sitags ON sitags.socialitemid =  si.id " +
			"WHERE si.tenantId = ? ";

    /**
     * Count counterpart of the NOTAGS search prefix; it likewise has no sitags alias.
     */
    public static final String QRY_INTERACTION_COUNT_BASE_QUERY_NOTAGS = "SELECT count(*) AS total FROM socialitems si JOIN profiles p " +
            "ON si.profileId = p.id left join socialitems_ext ext ON si.id = ext.socialitems_id " +
            "left join tenants_socialitems_timestamps tst on tst.id = si.tenantId WHERE si.tenantId = ? ";

    /**
     * Same columns and joins as QRY_BASE_QUERY_LOAD_ITEMS, with a fixed filter: open items of one
     * tenant held by the bound worker id, newest datePublished first, capped at 200. Bind order:
     * tenant id, worker id. Keep the column list in step with the other full-item queries.
     */
    public static final String QRY_GET_MY_ITEMS = "SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, si.authorAccount," +
            " si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, si.analyticsProvider, si.submediaType, si.initialVideo, si.previewOffer," +
            " si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, si.NLUTask, si.NLUTime, si.rulesTask," +
            " si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, " +
            " si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, si.videoURL, si.parentId, si.lang," +
            " si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata," +
            " sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, c.personId AS contactsPersonId," +
            " c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, g.name as skill_name," +
            " ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name," +
            " topics.topicName, u.five9userid, u.fname, u.lname" +
            " FROM socialitems si" +
            " JOIN profiles p ON si.profileId = p.id" +
            " LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id" +
            " LEFT JOIN `groups` g ON  si.groupId = g.id" +
            " LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id" +
            " LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id" +
            " LEFT JOIN users u ON u.id = si.workedById" +
            " LEFT JOIN topics on topics.topicId = si.topicThreadId" +
            " LEFT JOIN chatitems ci ON si.Id = ci.Id" +
            " LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId" +
            " LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId" +
            " LEFT JOIN contacts c ON si.personid = c.personid " +
            " WHERE si.tenantId = ? AND si.workedById = ? AND si.wasResponded = 0 ORDER BY si.datePublished " +
            " DESC LIMIT 200";

    /**
     * Same projection as QRY_BASE_QUERY_LOAD_ITEMS for a single item; bind the tenant id, then the
     * item id.
     */
    public static final String QRY_LOAD_INTERACTION_WITH_DATA = "SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, "
            + "si.authorAccount, si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, si.analyticsProvider, si.submediaType, "
            + "si.initialVideo, si.previewOffer, si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, si.NLUTask, "
            + "si.NLUTime, si.rulesTask, si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, "
            + " si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, si.videoURL, si.parentId, si.lang, si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata, "
            + "sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, c.personId AS contactsPersonId, "
            + "c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, g.name as skill_name, "
            + "ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name, "
            + "topics.topicName, u.five9userid, u.fname, u.lname" +
            " FROM socialitems si"
            + " JOIN profiles p ON si.profileId = p.id"
            + " LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id"
            + " LEFT JOIN `groups` g ON  si.groupId = g.id"
            + " LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id"
            + " LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id"
            + " LEFT JOIN users u ON u.id = si.workedById"
            + " LEFT JOIN topics on topics.topicId = si.topicThreadId"
            + " LEFT JOIN chatitems ci ON si.Id = ci.Id"
            + " LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId"
            + " LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId"
            + " LEFT JOIN contacts c ON si.personid = c.personid "
            + " WHERE si.tenantId = ? AND  si.id = ? ";


    /**
     * Binds only the item id and returns every socialitems column plus group, data and mail
     * extras. Here dispositionId is the item's own column from si.*, not the ext fallback used by
     * the wider queries. The group join also matches on tenantId.
     */
    public static final String QRY_LOAD_INTERACTION = "SELECT si.*, g.name as skill_name, g.five9id as five9GroupId, sidata.fullData, sidata.telligentContainerId, "
            + "sidata.replydata, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, "
            + "ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId FROM socialitems si "
            + "LEFT JOIN `groups` g ON si.tenantId = g.tenantId AND si.groupId = g.id "
            + "LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id "
            + "LEFT JOIN socialitemsdata sidata ON si.id = sidata.id "
            + "LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId "
            + "WHERE si.id = ?";
	/**
	 * Existence check: a row means the id belongs to that tenant.
	 */
	public static final String QRY_LOAD_SOCIALITEM_ONLY = "SELECT id, tenantId FROM socialitems WHERE id = ? AND tenantId = ?" ;
	public static final String QRY_LOAD_PROFILE_ID_ONLY = "SELECT profileId FROM socialitems WHERE id = ? AND tenantId = ?" ;
	/**
	 * Creates a bare row holding only id and tenantId; VALUE is a synonym MySQL accepts for
	 * VALUES.
	 */
	public static final String CREATE_NEW_SOCIALITEM_ONLY = " INSERT INTO socialitems (id, tenantId) VALUE (?, ?) ";
	/**
	 * Finds an open item of one profile that is linked to a given SMS_CHAT_CLIENT_CONTACT value.
	 * When several links match, ORDER BY ex.id DESC with LIMIT 1 keeps the one with the highest
	 * ext id. Bind order: tenant, profile, contact value.
	 */
	public static final String QRY_LOAD_ACTIVE_SOCIALITEM_SMS_ONLY = "SELECT si.id, si.tenantId, si.profileId, si.workedById FROM socialitems si inner join socialitems_sparse_ext ex on si.id = ex.interactionid WHERE si.tenantId = ? and si.profileId = ? and si.wasResponded = 0 and ex.fieldName='SMS_CHAT_CLIENT_CONTACT' and ex.fieldValue=? ORDER BY ex.id desc limit 1";
	/**
	 * fieldName is compared with LIKE, so the bound value may use % and _ wildcards; rows come
	 * back in ascending ext id order.
	 */
	public static final String QRY_LOAD_SOCIALITEMS_SPARCE_EXT_VARCHAR_ONLY = "SELECT ex.fieldValue as fieldValue FROM socialitems_sparse_ext ex  "
		    + " WHERE ex.tenantId = ? and ex.interactionId = ? and ex.fieldName like ? order by id asc";
	/**
	 * fieldType is fixed to 'varchar'; bind order: tenant, interaction, field name, field value.
	 */
	public static final String INSERT_SOCIALITEMS_SPARCE_EXT_VARCHAR = "INSERT socialitems_sparse_ext (tenantId, interactionId, fieldName, fieldValue, fieldType ) values " 
            + " (? , ? , ?, ? , 'varchar' )";
	/**
	 * Twelve values bound in the listed column order; attachments is last.
	 */
	public static final String INSERT_INTERACTION_REPLY = "INSERT INTO socialitemsreplies (id,parentId,tenantId,profileId,replyTime,userId,"
            + " replyText,title, toAddresses, ccAddresses, bccAddresses, attachments) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Returns all detected clusters for the bound tenant.
     */
    public static final String QRY_LOAD_DETECTED_CLUSTERS = "SELECT id,topPhrases,clusterName FROM detectedclusters WHERE tenantId = ? ";
    /**
     * No WHERE clause, so all rule rows come back unless conditions are appended.
     */
    public static final String QRY_LOAD_AUTOMATED_RULES = "SELECT itemId,priority,posttag FROM automatedrules ";
    /**
     * Ends after the users join with no WHERE, so filters are appended. The inner join drops
     * replies whose userId has no users row.
     */
    public static final String QRY_LOAD_REPLY_DATA = "SELECT socialitemsreplies.id, "
            + "socialitemsreplies.parentId, "
            + "socialitemsreplies.tenantId, "
            + "socialitemsreplies.profileId, "
            + " socialitemsreplies.replyTime, "
            + "socialitemsreplies.userId, "
            + "socialitemsreplies.replyText, "
            + "socialitemsreplies.title, "
            + "socialitemsreplies.toAddresses, "
            + "socialitemsreplies.ccAddresses, "
            + "socialitemsreplies.bccAddresses, "
            + "users.fname, "
            + "users.lname, "
            + "socialitemsreplies.attachments "
            + " FROM socialitemsreplies"
            + " JOIN users on users.id = socialitemsreplies.userid ";

    /**
     * No WHERE clause; all next-action rows come back unless a condition is appended.
     */
    public static final String QRY_LOAD_NEXT_ACTIONS = "SELECT itemId,action FROM agentnextaction ";

    /**
     * Bind order: tenant id, user id; a deleted user yields no row.
     */
    public static final String QRY_LOAD_USER_INFORMATION = "SELECT id, tenantId, email, externalId, chatWelcomeMessage, chatTerminateMessage  "
            + " FROM users WHERE tenantId = ? AND id = ? AND deletionTime = 0 ";

    /**
     * Returns every live profile of a tenant. facebookAccesstoken and fbFanPageAccessToken are
     * each selected twice, which shifts positions for index-based readers.
     */
    public static final String QRY_LOAD_PROFILE_INFORMATION = "SELECT id, name, twitterAccesstoken, twitterAccessTokenSecrect, facebookAccesstoken,"
            + " fbFanPageAccessToken,  facebookAccesstoken,fbHandleName,fbLastCheck,customSource, fbUserId,fbLastComment,fbLastDirectMessage,fbFanPageAccessToken,fanpageEnabled, "
            + " ASenable,AShistoricalAgeForAgentMatchInDays, facebookDirectMessages,facebookFanPageDirectMessages,facebookDirectMessagesLastMsgTime "
            + " FROM profiles WHERE tenantId = ? AND deletionTime = 0";

    /**
     * For chat, email and social, the time-to-accept becomes -1 when the matching auto-accept flag
     * is nonzero, otherwise it is the configured value. Example: chatAutoAccept 1 with
     * chatTimeToAccept 45 gives -1; chatAutoAccept 0 gives 45. chatprofiles and mailaccounts are
     * LEFT JOINed, so their columns are NULL for profiles without those rows.
     */
    public static final String QRY_LOAD_PROFILE_OPTION = "SELECT ASenable, AShistoricalAgeForAgentMatchInDays, groupid, chatprofiles.waitMessage, chatprofiles.dynamicWaitMessage, chatprofiles.noServiceMessage, "
            + "chatprofiles.terminateMessage, chatprofiles.transferMessage, chatprofiles.welcomeMessage, chatprofiles.enableChatRequeue, chatprofiles.chatRequeueIdleTime, "
            + " chatprofiles.previewContactEditAllowed, mailaccounts.enableAutoPushback, mailaccounts.autoPushback4LoggedinUsers, "
            + " mailaccounts.autoPushbackInterval, mailaccounts.replyEmailAddress, chatprofiles.sendChatToCustomer, chatprofiles.sendChatEmailAddresses, "
            + " chatprofiles.enableComfortMessage, chatprofiles.comfortMessageTimeout, chatprofiles.comfortMessage, chatprofiles.enableAutoClose, chatprofiles.customerIdleTimeout,"
            + " chatprofiles.autoCloseWarnMessage, chatprofiles.autoCloseMessage, chatprofiles.enableCustomerRequestChatTranscript,chatprofiles.chatbotTimeoutMessage,"
            + "chatprofiles.enableRoutingAfterBusinessHours,chatprofiles.enableRoutingWhenNoAgentsAreLoggedIn, chatprofiles.enableRoutingABHAsyncMessages, chatprofiles.enableRoutingNoAgentsAsyncMessages,"
            + " IF(profiles.chatAutoAccept, -1, profiles.chatTimeToAccept) AS chatTimeToAccept, "
            + " IF(profiles.emailAutoAccept, -1, profiles.emailTimeToAccept) AS emailTimeToAccept, "
            + " IF(profiles.socialAutoAccept, -1, profiles.socialTimeToAccept) AS socialTimeToAccept, "
            + " profiles.vccDispositionOnly as profileVCCDispositionOnly, profiles.five9ProfileId as campaignId "
            + " FROM profiles LEFT JOIN chatprofiles ON chatprofiles.id = profiles.id LEFT JOIN mailaccounts ON mailaccounts.profileid = profiles.id "
            + " WHERE profiles.id = ? ";

    /**
     * Tenant-level flag; QRY_CHECK_PROFILE_UNIFIED_DISPOSITION reads the same flag per profile.
     */
    public static final String QRY_CHECK_TENANT_UNIFIED_DISPOSITION =
            "SELECT t.vccDispositionOnly as tenantVCCDispositionOnly FROM tenants t WHERE t.id = ? ";

    public static final String QRY_CHECK_PROFILE_UNIFIED_DISPOSITION =
            "SELECT p.vccDispositionOnly as profileVCCDispositionOnly FROM profiles p WHERE p.tenantId = ? and p.id = ?";


    /**
     * Returns the resolution date set by the SET_DISPOSITION_* updates, which keep the first
     * positive value.
     */
    public static final String QRY_RESPONDED_DATE = "SELECT resDate FROM socialitems WHERE id = ?";

	/**
	 * INSERT IGNORE turns a repeated add of the same participant into a no-op when a unique key
	 * covers it. Bind order: tenant, interaction, user, role, assignedTime.
	 */
	public static final String INSERT_ITEMS_CONFERENCES = "INSERT IGNORE INTO itemsConferences (" +
			"tenantId, interactionId, userId, userRole, assignedTime) " +
			"VALUES (?, ?, ?, ?, ?)";

	/**
	 * Returns every participant of an interaction, whatever the role.
	 */
	public static final String LOAD_CONFERENCE_PARTICIPANTS = "SELECT userId " +
			"FROM itemsConferences WHERE tenantId = ? AND interactionId = ?";

	/**
	 * Binding NULL as the role makes COALESCE compare userRole with itself, so every non-null role
	 * matches; rows whose userRole is NULL never match, because NULL = NULL is not true.
	 */
	public static final String QRY_USERS_CONFERENCES_BY_ITEM = "SELECT userId, userRole FROM itemsConferences WHERE tenantId = ? AND interactionId = ? AND userRole = COALESCE(?, userRole)";

    /**
     * Distinct users, via GROUP BY, who hold the bound role in any conference whose chat is not
     * terminated. The inner joins leave out interactions without both a socialitems and a
     * chatitems row.
     */
    public static final String QRY_USERS_CONFERENCES_BY_TENANT = "SELECT ic.userId "
            + " FROM itemsConferences ic INNER JOIN socialitems s on ic.interactionId = s.id AND ic.tenantId = s.tenantId"
            + " INNER JOIN chatitems on ic.interactionId = chatitems.id AND ic.tenantId = chatitems.tenantId"
            + " WHERE ic.tenantId = ? AND ic.userRole = ? AND chatitems.wasTerminated = 0 GROUP BY ic.userId";

	/**
	 * The WHERE test on chatitems.wasTerminated = 0 discards rows where the LEFT JOIN found no
	 * chatitems row, so only conferences on live chats are returned.
	 */
	public static final String QRY_ITEMS_CONFERENCES_BY_USER_EX = "SELECT ic.interactionId FROM itemsConferences ic "
			+ "LEFT JOIN socialitems s on ic.interactionId = s.id "
			+ "LEFT JOIN chatitems on ic.interactionId = chatitems.id  "
			+ "WHERE ic.tenantId = ? AND ic.userId = ? AND ic.userRole = ? AND chatitems.wasTerminated = 0";

	/**
	 * Removes one participant in one role; compare DELETE_ITEMS_CONFERENCES, which removes every
	 * participant with that role.
	 */
	public static final String DELETE_ITEMS_CONFERENCES_BY_USER = "DELETE FROM itemsConferences " +
			"WHERE tenantId = ? AND interactionId = ? AND userId = ? AND userRole = ?";

	public static final String DELETE_ITEMS_CONFERENCES = "DELETE FROM itemsConferences " +
			"WHERE tenantId = ? AND interactionId = ? AND userRole = ?";

	/**
	 * Resolves an author account by tenant, handle (user) and type.
	 */
	public static final String QRY_AUTHOR_ID_BY_HANDLE_AND_TYPE = "SELECT id FROM authoraccounts"
			+ " WHERE tenantId = ? AND user = ? AND type = ?";

	/**
	 * Builds one reporting row for an item. The sentiment flags use manualSentiment when it is not
	 * null, otherwise sentimentScore, and exactly one of positive, neutral and negative is 1; a
	 * null score with a null manual value counts as neutral. Example: manual NULL and score -0.4
	 * gives negative 1; manual 0 and score 0.9 gives neutral 1. firstagentresponse joins only the
	 * current worker's row, and is_unified_disposition is selected under two aliases.
	 */
	public static final String QRY_SOCIAL_FOR_VCC_REPORT =
			"SELECT "
		 +  " socialitems.url as senderEmail, "
		 +  "socialitems.workedById, "
		 +  "socialitems.profileId, "
		 + "socialitems.parentId, "
		 + "socialitems.startTime, "
		 + "socialitems.assignedTime, "
		 + "socialitems.resDate, "

		 + " firstresponse.replyTime as FRP, "
		 + "firstagentresponse.replyTime as FARP, "

		 + "socialitems.lastDispositionId, "
		 + "socialitems.mediaType, "
		 + "socialitems.previewEngaged, "
		 + "socialitems.previewOffer, "
		 +  "socialitems.submediaType, "
		 + "socialitems.analyticsProvider, "
         + "ifnull(ext.dispositionId, socialitems.dispositionId) AS dispositionId, "
		 + "socialitems.personId, "
		 + "socialitems.source, "
		 + " socialitems.socialItemId as external_id, "
		 + " socialitems.authorAccount as authorAccount, "
		 + "socialitems.dispositionTime, "
		 + "socialitems.wasResponded as wasResponded, "
		 + "socialitems.decisionTime, "
		 + "users.five9userid, "
		 + "author.email as customerEmail, "
		 + " author.name as customerName, "
		 + "profiles.five9ProfileId, "
		 + "profiles.name as profilename, "
		 + "g.five9id as five9SkillId, "
		 + "ext.is_unified_disposition as unifiedDisposition, "

		 + " if( ( ( manualSentiment is not null AND manualSentiment > 0) "
		 + " OR ( manualSentiment is  null AND sentimentScore > 0) ),1,0) as positive, "

		 + " if( ( ( manualSentiment is not null AND manualSentiment = 0) "
		 + " OR ( manualSentiment is  null AND sentimentScore = 0) "
		 + " OR ( manualSentiment is  null AND sentimentScore is null) ),1,0) as neutral, "

		 + " if( ( ( manualSentiment is not null AND manualSentiment < 0) "
		 + " OR ( manualSentiment is  null AND sentimentScore < 0) ),1,0) as negative, "

		 + " socialitemsdata.replyData as socialitemsdata_replydata, "
		 + "socialitems.title, "
		 + "ext.is_unified_disposition as isUnifiedDisposition "
		 + "FROM socialitems "
		 + "LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id "
		 + "LEFT JOIN firstresponse   ON socialitems.id = firstresponse.id "
		 + "LEFT JOIN firstagentresponse ON socialitems.id = firstagentresponse.socialitemid and firstagentresponse.userId = socialitems.workedById "
		 + "LEFT JOIN users           ON socialitems.workedById = users.id "
		 + "LEFT JOIN profiles        ON socialitems.profileId = profiles.id "
		 + "LEFT JOIN `groups` g      ON socialitems.groupId = g.id "
		 + "LEFT JOIN author          ON socialitems.personId = author.id "
		 + "LEFT JOIN socialitemsdata  ON socialitems.id = socialitemsdata.id "
		 + "LEFT JOIN socialitems_ext ext ON  socialitems.id = ext.socialitems_id "
		 + "WHERE socialitems.id = ? ";

	/**
	 * Binds the disposition id, then the tenant id.
	 */
	public static final String QRY_DISPOSITION_NAME = "select disposition from dispositions where id = ? AND tenantId = ?";
	/**
	 * DISTINCT collapses repeated statuses of one item into one row each.
	 */
	public static final String QRY_OUTBOUNTEMAIL_FOR_VCC_REPORT = "select distinct status as status from outboundemail_status where socialItemId = ? ";

	/**
	 * One row per configured day with start and end hour and minute.
	 */
	public static final String QRY_LOAD_TENANT_WORKING_HOURS = "SELECT day,startHour,startMin,endHour,endMin FROM tenantworkinghours WHERE tenantId = ?";
	public static final String QRY_LOAD_TENANT_HOLYDAYS = "SELECT holidayTime FROM tenantholidays WHERE tenantId = ?";
	/**
	 * Here `groups` is a column of activelogins, quoted for the same reserved-word reason as the
	 * table.
	 */
	public static final String QRY_LOAD_AGENT_ACTIVE_GROUPS = "SELECT `groups` FROM activelogins  WHERE tenantId = ? AND userId = ?";
	/**
	 * The inner join on activelogins keeps only agents with a login row, while the username join
	 * is optional.
	 */
	public static final String QRY_LOAD_AGENTS = "SELECT users.id,users.email,users.fname,users.lname,users.role,users.tenantId, users.URLimage,"
			+ "users.loginStatus,users.showProfiles,users.accessToken, users.chatName, users.accessTokenTTL,users.chatWelcomeMessage,"
			+ "users.chatTerminateMessage,users.five9userId, users.maxChat,users.maxEmail, users.maxSocial, users.maxOnlineWorkitem, users.maxOfflineWorkitem, "
            + "users.maxCase, users.maxSMS, users.externalUserId, users.rightNowChatId, users.externalId, activelogins.groups, telligentusers.username "
			+ "FROM users join activelogins on activelogins.userid = users.id "
            + "left join telligentusers ON telligentusers.userid = users.id "
            + "WHERE users.tenantId = ?";
	public static final String QRY_LOAD_AGENT_TENANT_SETTINGS = "SELECT tenants.id, tenants.telligentVersion, tenants.withReplyAuthorCheck,"
			+ "tenants.showContentSearch, tenants.rnEndPoint, tenants.rnUsername, tenants.rnPassword,tenants.rnPasswordVaultId, tenants.name "
			+ "FROM tenants WHERE id = ?";
	/**
	 * Single agent by user id with no activelogins requirement, unlike QRY_LOAD_AGENTS.
	 */
	public static final String QRY_LOAD_AGENT = " SELECT users.id,users.email,users.fname,users.lname,users.role,users.tenantId, "
			+ " users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, users.chatName, users.accessTokenTTL,users.chatWelcomeMessage,"
            + "users.chatTerminateMessage,users.five9userId, users.maxChat,users.maxEmail, users.maxSocial, users.maxOnlineWorkitem, "
            + "users.maxOfflineWorkitem, users.maxCase, users.maxSMS, users.externalUserId, users.rightNowChatId, users.externalId, telligentusers.username "
            + " FROM users left join  telligentusers ON telligentusers.userid = users.id WHERE users.id = ?";
	/**
	 * Filter settings of one user; a row with a nonzero deletionTime is skipped.
	 */
	public static final String SQL_SELECT_USER_SETTINGS = "SELECT lockByUserId,lockByDate,isFIFO,daterangeStart,daterangeEnd,profileId,refreshRate,"
			+ "dispositionId,clusterId,isSpam,isSentiment,priority,includeMine,autoLock,sortInfluence,dispositions,clusters,profiles,spams,"
			+ "priorities,sentiments,chatACDtype,emailACDtype,socialACDtype,onlineWorkitemACDtype,offlineWorkitemACDtype,smsACDtype,caseACDtype "
			+ "FROM usersfilter WHERE id = ? AND deletionTime = 0";
	/**
	 * Settings for every logged-in user of a tenant. caseACDtype and smsACDtype appear in the
	 * reverse order from SQL_SELECT_USER_SETTINGS, which matters to index-based readers.
	 */
	public static final String SQL_SELECT_LOGGEDIN_USERS_SETTINGS = "SELECT id, activelogins.tenantId, lockByUserId,lockByDate,isFIFO,daterangeStart,"
			+ "daterangeEnd,profileId,refreshRate,dispositionId,clusterId,isSpam,isSentiment,priority,includeMine,autoLock,sortInfluence,dispositions,"
			+ "clusters,profiles,spams,priorities,sentiments,chatACDtype,emailACDtype,socialACDtype,onlineWorkitemACDtype,offlineWorkitemACDtype,"
			+ "caseACDtype,smsACDtype FROM usersfilter JOIN activelogins ON usersfilter.id = activelogins.userId "
			+ "WHERE usersfilter.deletionTime = 0 AND activelogins.tenantId = ?";

	/**
	 * Removes every user's drafts on a parent item; QRY_DELETE_DRAFT_FOR_AGENT limits this to one
	 * user.
	 */
	public static final String QRY_DELETE_DRAFTS = "DELETE FROM socialitemsdrafts WHERE tenantId = ? AND parentId = ?";
	public static final String QRY_DELETE_DRAFT_FOR_AGENT = "DELETE FROM socialitemsdrafts WHERE tenantId = ? AND parentId = ? AND userId = ?";
	/**
	 * creationTime and updateTime are converted with UNIX_TIMESTAMP to epoch seconds. Bind order:
	 * tenant, parent item, user.
	 */
	public static final String QRY_SELECT_DRAFT = "SELECT "
            + "UNIX_TIMESTAMP(creationTime) as creationTime, "
            + "UNIX_TIMESTAMP(updateTime) as updateTime, "
            + "profileId, "
			+ "title, "
			+ "toAddresses, "
			+ "ccAddresses, "
			+ "bccAddresses, "
			+ "attachments, "
			+ "includeOriginalAttachments, "
			+ "dispositionId "
			+ "from socialitemsdrafts WHERE tenantId = ? AND parentId = ? AND userId = ?";

	/**
	 * The double-quoted "customerEmail" is read as a string literal only while MySQL's ANSI_QUOTES
	 * mode is off.
	 */
	public static final String QRY_GET_CUSTOMER_PROVIDED_EMAIL = "SELECT fieldValue FROM socialitems_sparse_ext "
			+ "WHERE tenantId = ? AND interactionId = ? AND fieldName = \"customerEmail\"";

	/**
	 * Prefix returning every transferInfo field of a tenant; append AND conditions to narrow it.
	 */
	public static final String QRY_BASE_QUERY_GET_TENANT_LAST_TRANSFER_ITEMS = "SELECT interactionId, fieldValue " +
			"FROM socialitems_sparse_ext WHERE tenantId = ? AND fieldName = 'transferInfo'";

    /**
     * A returned row confirms that the disposition id exists for that tenant.
     */
    public static final String QRY_CHECK_SCC_DISPOSITION = "SELECT id from dispositions WHERE tenantId = ? AND id = ?";

    /**
     * Bind order: lock id, then tenant id.
     */
    public static final String QRY_DELETE_ACTION_LOCK = "DELETE FROM action_locks WHERE id = ? AND tenant_id = ?";
    /**
     * A lock counts only if it was created within the last bound number of minutes. Bind order:
     * lock id, tenant, interaction, user, minutes.
     */
    public static final String QRY_CHECK_ACTION_LOCK = "SELECT id FROM action_locks WHERE id = ? AND tenant_id = ? AND interaction_id = ? AND user_id = ? AND creation_time >= DATE_SUB(NOW(), INTERVAL ? MINUTE)";
    /**
     * INSERT IGNORE: if a unique key already holds a matching lock, nothing is added and the
     * update count is 0.
     */
    public static final String QRY_CREATE_ACTION_LOCK = "INSERT IGNORE INTO action_locks(tenant_id, interaction_id, user_id) VALUES(?, ?, ?)";
    /**
     * Uses the same DATE_SUB cutoff as QRY_CHECK_ACTION_LOCK, with < instead of >=, so for equal
     * minutes a lock is either still valid or deletable, never both.
     */
    public static final String QRY_DELETE_EXPIRED_ACTION_LOCK = "DELETE FROM action_locks WHERE tenant_id = ? AND interaction_id = ? AND creation_time < DATE_SUB(NOW(), INTERVAL ? MINUTE)";

    /**
     * Both lookups bind the tenant, then the external value, with no deletion filter.
     */
    public static final String QRY_LOAD_USER_ID_FROM_EXTERNAL_USER_ID = "SELECT id FROM users WHERE tenantId = ? AND externalUserId = ?";
    public static final String QRY_LOAD_USER_ID_FROM_EXTERNAL_ID = "SELECT id FROM users WHERE tenantId = ? AND externalId = ?";

	/**
	 * SUM over no matching rows yields NULL, not 0.
	 */
	public static final String QRY_GET_NUMBER_OF_PROACTIVEOFFERS_BY_ITEMID = "SELECT sum(offerNumber) AS proactiveOfferNum FROM chatwebhistory WHERE tenantId = ? AND socialitemid = ?";

    /**
     * Ends at IN with no list; the caller must append a parenthesised list, and the socialitem and
     * reply ids are bound first.
     */
    public static final String QRY_UPDATE_FILE_UPLOADS_BY_SOCIAL_ITEM_ID = "update file_uploads set socialitem_id = ?, reply_id = ? where upload_id IN";

    /**
     * reply_id IS NULL keeps uploads that are attached to the item but not yet to a reply.
     */
    public static final String QRY_GET_FILE_UPLOADS_BY_SOCIAL_ITEM_ID = "select upload_id, file_size, orig_file_name, disk_file_name from "
            + " file_uploads where socialitem_id = ? and reply_id IS NULL";

    /**
     * Builds a statement for exactly ids.size() upload ids; bind the tenant first, then each id in
     * iteration order. A null collection throws NullPointerException when its size is read.
     */
    public static final Function<Collection<String>, String> QRY_GET_FILE_UPLOADS_BY_UPLOAD_ITEM_IDS = ids -> {
            // The 'NON_EXISTING_VALUE' literal keeps the IN list valid when ids is empty; in that
            // case the list holds only that literal.
            final String queryTemplate = "select upload_id, file_size, orig_file_name, disk_file_name from "
                  + "file_uploads where tenant_id = ? AND upload_id IN('NON_EXISTING_VALUE' __IDS__)";
            // Example: two ids give IN('NON_EXISTING_VALUE' ,?,?), which takes three bound values
            // in total, counting the tenant.
            return queryTemplate.replace("__IDS__", buildPlaceholderForArguments(ids));
    };

    public static final String QRY_GET_FILE_UPLOADS_BY_REPLY_ITEM_ID = "select upload_id, file_size, orig_file_name, disk_file_name from "
            + " file_uploads where reply_id = ?";

    /**
     * Stores an upload before it is linked; QRY_INSERT_FILE_UPLOADS also sets user, item and
     * reply.
     */
    public static final String QRY_INSERT_FILE_TO_FILE_UPLOADS = "INSERT INTO file_uploads " +
            " (upload_id, tenant_id, orig_file_name, disk_file_name, file_size, upload_millisec) VALUES (?, ?, ?, ?, ?,?)";

    public static final String QRY_GET_FILE_UPLOADS_BY_ID = "select orig_file_name, disk_file_name, file_size from "
            + " file_uploads where upload_id = ?";

    /**
     * Nine values in column order, ending with socialitem_id and reply_id.
     */
    public static final String QRY_INSERT_FILE_UPLOADS = "INSERT INTO file_uploads" +
            " (upload_id, tenant_id, user_id, orig_file_name, disk_file_name, file_size, upload_millisec, socialitem_id, reply_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Reads one named field; QRY_GET_INTERACTION_FIELD_VALUE_BASE reads that field across all of a
     * tenant's interactions.
     */
    public static final String QRY_GET_INTERACTION_FIELD_VALUE =
            "SELECT fieldValue FROM socialitems_sparse_ext WHERE tenantId = ? AND interactionId = ? AND fieldName = ?";

    public static final String QRY_GET_INTERACTION_FIELD_VALUE_BASE =
            "SELECT interactionId, fieldValue FROM socialitems_sparse_ext WHERE tenantId = ? AND fieldName = ?";


    /**
     * REPLACE INTO removes a row with the same key before inserting, so fieldType, which is not
     * listed here, takes its column default.
     */
    public static final String QRY_UPSERT_INTERACTION_FIELD_VALUE = "REPLACE INTO socialitems_sparse_ext(tenantId, interactionId, fieldName, fieldValue) VALUES(?, ?, ?, ?)";

    /**
     * Bind order: tenant, interaction, field name.
     */
    public static final String QRY_DELETE_INTERACTION_FIELD = "DELETE FROM socialitems_sparse_ext WHERE tenantId = ? AND interactionId = ? AND fieldName = ?";

    /**
     * Joins author on personId; an item without a matching author returns no row.
     */
    public static final String QRY_GET_AUTHOR_TIMEZONE = "SELECT a.timezone FROM socialitems si INNER JOIN author a " +
            "on si.personId = a.personId WHERE si.id = ?";

    /**
     * The inner joins drop items whose profile or group row is missing. userId is 0 when
     * workedById is 1 or less, or when no user matches, because the users join only matches
     * workedById above 1. Rows are sorted by skill, then user, then item id.
     */
    public static final String QRY_LIST_OF_OPEN_ITEMS = "select si.id, p.five9ProfileId as campaignId, g.five9id as skillId, " +
            "COALESCE(u.five9userid, 0) as userId, si.mediatype, si.submediaType, si.initialVideo, si.startTime " +
            " from socialitems si " +
            " left join tenants_socialitems_timestamps tst on tst.id = si.tenantId " +
            " join profiles p on si.profileId = p.id " +
            " join `groups` g on si.groupId = g.id " +
            " left join users u on si.workedById = u.id and si.workedById > 1 " +
            "where si.tenantId = ? and si.mediatype in " + MEDIATYPES_RANGE +
            " and si.startTime >= COALESCE(tst.open_items_timestamp, 0) " +
            " and si.wasResponded = 0 order by skillId, userId, si.id";

    /**
     * Open items whose profile or group has a nonzero deletionTime, at most 1000 per call.
     */
    public static final String QRY_LIST_OF_OPEN_ORPHANED_ITEMS = "select s.id, s.tenantId, s.mediatype " +
            "from socialitems s " +
            "join profiles p on s.profileId = p.id " +
            "join `groups` g on s.groupId = g.id " +
            "where s.tenantId = ? and s.wasResponded = 0 and (p.deletionTime != 0 or g.deletionTime != 0) " +
            "limit 1000";

    /**
     * Bind order: tenant, startTime cutoff (exclusive), row limit. groupId != 0 skips items
     * without a group, and the highest ids come first.
     */
    public static final String QRY_LOAD_DISPOSABLE_INTERACTIONS_ONLY = "SELECT si.id, si.tenantId FROM socialitems si WHERE "
                + "si.tenantId = ? and wasResponded=0 and groupId != 0 and startTime < ?" +
                " ORDER BY si.id desc limit ?";

    /**
     * Same role rule as QRY_USERS_CONFERENCES_BY_ITEM, but it returns mapped user ids and skips
     * deleted users; the comma join acts as an inner join. Bind order: tenant, interaction, role
     * or NULL.
     */
    public static final String QRY_USERS_CONFERENCES_AS_VCC_ID_BY_ITEM="SELECT u.five9userId as userId, ic.userRole as userRole "
            + "FROM users u, itemsConferences ic "
            + "WHERE u.tenantId = ? AND ic.interactionId = ? AND u.tenantId = ic.tenantId AND u.deletionTime = 0 "
            + "AND u.id = ic.userId AND ic.userRole = COALESCE(?, userRole);";

    /**
     * Compare-and-set scoped by tenant; bind order: new value, tenant, item id, expected value. An
     * update count of 0 means the value had already changed.
     */
    public static final String UPDATE_SCC_SOCIALITEMS_WORKEDBYID = "UPDATE socialitems SET workedById=? WHERE tenantId=? AND id=? AND workedById=?";

    /**
     * All live mapped skill ids of a tenant; QRY_VCC_USER_IDS does the same for users.
     */
    public static final String QRY_VCC_SKILL_IDS="SELECT five9Id  FROM `groups` WHERE tenantId = ? AND deletiontime = 0";
    public static final String QRY_VCC_USER_IDS="SELECT five9userid  FROM users WHERE tenantId = ? AND deletiontime = 0";

    /**
     * Same flag as QRY_CHECK_TENANT_UNIFIED_DISPOSITION, but a deleted tenant returns no row.
     */
    public static final String QRY_TENANT_UNIFIED_DISPOSITION = "SELECT vccDispositionOnly  FROM tenants WHERE id = ? AND deletiontime = 0";

    /**
     * Bind order: new disk file name, then upload id.
     */
    public static final String UPDATE_DISK_FILE_NAME_BY_UPLOAD_ID = "UPDATE file_uploads SET disk_file_name = ? WHERE upload_id = ?";
    /**
     * Removes a tenant's states whose expires lies more than one day before now.
     */
    public static final String QRY_DELETE_EXPIRED_AUTHORIZATION_STATES = "DELETE FROM oauth_authorization_states WHERE tenant_id = ? AND expires < TIMESTAMPADD(DAY, -1, NOW())";

    /**
     * Joins socialitemsdata on the item's socialItemId and profileid, not on si.id as the other
     * queries do. The LEFT JOIN returns NULL replydata when no data row exists, as long as the
     * item exists.
     */
    public static final String QRY_GET_REPLY_DATA = "SELECT sidata.replydata " +
            "FROM socialitems si " +
            "LEFT JOIN socialitemsdata sidata ON si.socialItemId = sidata.socialitemId AND si.profileid=sidata.profileid " +
            "WHERE si.id=? AND si.tenantId=?";

    /**
     * All dispositions of a tenant as id/name pairs.
     */
    public static final String QRY_DISPOSITION_NAMES = "SELECT id, disposition FROM dispositions where tenantid = ?";

    /**
     * Matching profileId or NULL returns both the profile's own row and the tenant-wide row; the
     * selected profileId tells them apart.
     */
    public static final String QRY_BUSINESS_HOURS_SETTING = "SELECT useGlobalWeekdayMessage, useGlobalSpecialMessage, " +
            "useGlobalWeekdaySettings, useGlobalSpecialSettings, allDay, timeZone, profileId " +
            "FROM businesshourssettings WHERE tenantId = ? AND (profileId = ? OR profileId IS NULL)";

    /**
     * Same profile-or-tenant-wide rule as QRY_BUSINESS_HOURS_SETTING, one row per schedule entry.
     */
    public static final String QRY_BUSINESS_HOURS_SCHEDULES = "SELECT profileId, scheduleType, dayOfWeek, fromDate, toDate, " +
            "fromTime, toTime, timeZone FROM businesshoursschedules where tenantId = ? AND (profileId = ? OR profileId IS NULL)";

    /**
     * Same profile-or-tenant-wide rule for the after-hours messages.
     */
    public static final String QRY_BUSINESS_HOURS_MESSAGES = "SELECT profileId, weekdayAfterHoursMessage, weekdayEnableAfterHoursEmail, " +
            "specialAfterHoursMessage, specialEnableAfterHoursEmail " +
            "FROM businesshoursmessages " +
            "WHERE tenantId = ? AND (profileId = ? OR profileId IS NULL)";

    /**
     * Returns ",?" for each element, so the list can follow the dummy literal in
     * QRY_GET_FILE_UPLOADS_BY_UPLOAD_ITEM_IDS. The builder is presized to 2 characters per
     * element, the exact output length, and an empty collection gives an empty string.
     */
    private static final String buildPlaceholderForArguments(Collection<?> arguments) {
        StringBuilder builder = new StringBuilder(arguments.size() * 2);
        arguments.forEach(current -> builder.append(",?"));
        return builder.toString();
    }

    /**
     * Private so the constants holder is never instantiated.
     */
    private AgentConsoleQueries() {

    }
}
