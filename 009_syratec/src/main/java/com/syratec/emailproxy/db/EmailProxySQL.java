/*
 * Holds the SQL text, as constants, for an email proxy's database work. The statements insert and
 * update authors, contacts, social items and their data, mail account settings and email threads,
 * and they look up tenants, account profiles, orphaned or failed items and CRM contacts. Every
 * statement uses JDBC ? placeholders, so callers must bind values in the order the columns appear
 * in the string. The class keeps no state, and queries that embed MediaType.EMAIL.getId() are
 * built once when the class loads.
 */
package com.syratec.emailproxy.db;

import com.syratec.text.common.MediaType;

public class EmailProxySQL {
	
	/**
	 * The private constructor blocks instantiation, since the class only exposes static constants.
	 */
	private EmailProxySQL(){
	}
	
	/**
	 * There are fifteen columns and fifteen placeholders, bound in column order, so the seventh
	 * parameter is email and the fifteenth is bio.
	 */
	public static final String INSERT_SCC_AUTHOR = "INSERT INTO author (id, tenantId, name, firstName, middleName, lastName, email, influenceScore, birthday, gender, timezone, locale, locationName, personId, bio) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)";

	/**
	 * MySQL computes the timestamps: unix_timestamp(now(3)) gives seconds with a millisecond
	 * fraction, and multiplying by 1000 gives epoch milliseconds. Only author_id, tenant_id and
	 * author_doc are bound. On a duplicate key, only author_doc and modification_time change, so
	 * creation_time and deletion_time stay as stored.
	 */
	public static final String INSERT_SCC_AUTHOR_DOCS = "INSERT into author_docs (author_id, tenant_id, author_doc, creation_time, modification_time, deletion_time)  "
			+ "VALUES (?, ?, ?, unix_timestamp(now(3))*1000, unix_timestamp(now(3))*1000, 0) "
			+ "on duplicate key update author_doc = values(author_doc),  modification_time = values(modification_time)";

	//Contact
	public static final String INSERT_SCC_CONTACT =  "INSERT into contacts set personId=?, tenantId=?, five9domainId=?, five9Id=? ON DUPLICATE KEY UPDATE tenantId=?, five9domainId=?, five9Id=?";

	/**
	 * Removes every contacts row for the given personId, whatever the tenant.
	 */
	public static final String DELETE_SCC_CONTACT =  "DELETE from contacts where personId=?";

	public static final String INSERT_SCC_FILE_UPLOADS = "INSERT INTO file_uploads  (upload_id, tenant_id, orig_file_name, disk_file_name, file_size, upload_millisec, socialitem_id) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * There are forty-six columns and forty-six placeholders. The orphan queries below read title,
	 * url, author and videoURL back as subject, fromAddress, fromName and toAddress.
	 */
	public static final String INSERT_SCC_SOCIAL_ITEM = "INSERT INTO socialitems ( id, tenantId, socialItemId,  profileId, groupId, url, title, publicationId, authorAccount, "
			+ "datePublished, mediatype, author, influenceScore, relevancy, startTime, workedById, "
			+ "dispositionId, wasResponded, resDate, gotAuthor, NLUTask, NLUTime, rulesTask, rulesTime, "
			+ "NBATask, NBATime,  assignedTime, source, authorId, sentiment, dispositionTime, "
			+ "personId, topicThreadId, lang, pictureURL, linkURL,  linkCaption, iconURL, likeCount, "
			+ "description, place, videoURL, parentId, retweet, favorite, contentid ) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
			+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ;

	// Extended socialitems data (direction, last agent) is kept in the separate socialitems_ext table
	public static final String INSERT_SCC_SOCIAL_ITEM_EXT_DIRECTION = "INSERT INTO socialitems_ext ( socialitems_id, tenantId, direction, lastAgentId ) "
			+ "VALUES (?, ?, ?, ?)";

	/**
	 * The id bound here is the key that DELETE_SCC_SOCIAL_ITEM_DATA removes by.
	 */
	public static final String INSERT_SCC_SOCIAL_ITEM_DATA = "INSERT INTO socialitemsdata  (id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, "
			+ "telligentContainerId) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	public static final String DELETE_SCC_SOCIAL_ITEM_DATA = "DELETE FROM socialitemsdata WHERE id = ?";

	/**
	 * Sorting by startTime DESC with LIMIT 1 returns the newest workedById above 10 after the
	 * given time for that tenant, profile and person. The result is empty when no such row exists.
	 */
	public static final String QRY_HISTORICAL_WORKEDBYID_FOR_ITEM =  "SELECT workedById FROM socialitems WHERE tenantId = ? and startTime > ? and workedById > 10 and profileid = ? and personid = ? "
			+ "order by startTime DESC limit 1";

	/**
	 * id is bound last, as the twelfth parameter. tenantId, influenceScore and personId are left
	 * unchanged.
	 */
	public static final String UPDATE_SCC_AUTHOR = "UPDATE author set name=?, firstName=?, middleName=?, lastName=?, email =?, birthday =?, gender=?, timezone=?, locale=?, locationName=?, "
			+ "bio=? WHERE id = ?";

	public static final String UPDATE_SCC_PROFILE_LASTCHECK =  "UPDATE mailaccounts SET lastCheck = ? WHERE id = ?";

	/**
	 * The workedById<0 guard means an item that already holds a non-negative value is not
	 * overwritten, so an update count of zero means no change was made.
	 */
	public static final String UPDATE_SCC_SOCIALITEMS_WORKEDBYID = "UPDATE socialitems SET workedById=? WHERE tenantId=? AND profileId=? AND id=? AND workedById<0";

	/**
	 * Matches on id alone, with no tenant filter.
	 */
	public static final String UPDATE_SCC_SOCIALITEMS_GROUPID = "UPDATE socialitems SET groupId = ? WHERE id = ?";

	/**
	 * Yields one row per mail account of the tenant, and only where neither the account nor its
	 * joined profile has a nonzero deletionTime.
	 */
	public static final String QRY_SCC_ACCOUNT_PROFILES = "SELECT ma.id, ma.enableEmail, ma.enableSaveProcessedEmail, ma.profileId, ma.accountType, ma.host, ma.port, ma.usernameVaultId, ma.passwordVaultId, ma.incomingTokenId, ma.replyEmailAddress, ma.lastCheck, ma.connectiontimeout, ma.timeout, ma.enableReplyToHeader, ma.overrideBatchSizeEnabled, ma.maxMessageBatchSize, p.groupId, p.name, p.ASenable, p.AShistoricalAgeForAgentMatchInDays, p.enableEW4Email FROM mailaccounts ma JOIN profiles p ON ma.profileId = p.id WHERE ma.tenantId = ? AND p.deletionTime = 0 and ma.deletionTime = 0";

	/**
	 * Selects tenants whose resource row for the bound server has resource_type 7, are not deleted
	 * and have email enabled.
	 */
	public static final String QRY_SCC_TENANTS_BY_SERVER_ID = "SELECT t.id, t.five9domainid, t.five9partitionid FROM tenant_resources tr JOIN tenants t ON t.id = tr.tenantId WHERE tr.current_server = ? AND tr.resource_type = 7  AND t.deletionTime = 0 AND t.emailEnabled = 1";

	/**
	 * Keyed by tenant and profile, so every mail account on that profile gets the same batch
	 * settings.
	 */
	public static final String UPDATE_SCC_ACCOUNT_PROFILE_CONFIG = "update mailaccounts set overrideBatchSizeEnabled=?, maxMessageBatchSize=? where tenantId=? and profileId=?";

	public static final String QRY_SCC_ACCOUNT_PROFILE_CONFIG = "select overrideBatchSizeEnabled, maxMessageBatchSize from mailaccounts where tenantId=? and profileId=?";

	/**
	 * Returns zero or more in the COUNT column for non-deleted authors matching id and tenant.
	 */
	public static final String QRY_SCC_AUTHOR_COUNT = "SELECT COUNT(*) AS COUNT FROM author WHERE id = ? AND tenantId=? and deletionTime = 0";

	/**
	 * The left join keeps authors with no contacts row, and their contact columns come back null.
	 */
	public static final String QRY_SCC_CONTACT_BY_EMAIL = "SELECT a.*, c.* FROM author a left join contacts c on a.personId = c.personId WHERE a.tenantid = ? AND a.email = ? AND a.deletionTime=0";

	public static final String QRY_SCC_CONTACT_BY_CONTACT_ID = "SELECT a.*, c.* FROM author a left join contacts c on a.personId = c.personId WHERE a.tenantid = ? AND a.id = ? AND a.deletionTime=0";
	
	/**
	 * Although this is a left join, the WHERE on c.five9Id and c.five9domainId rejects authors
	 * without a contact row.
	 */
	public static final String QRY_SCC_CONTACT_BY_ID = "SELECT a.personId FROM author a left join contacts c on a.personId = c.personId WHERE c.five9Id = ? AND c.five9domainId = ? AND a.deletionTime=0";

	public static final String QRY_SCC_SOCIALITEMS_COUNT = "SELECT count(1) AS total FROM socialitems WHERE tenantId = ? AND socialitemId = ? AND profileId = ?";

	/**
	 * The media type id and -3000 are concatenated into the text, so only tenantId, profileId, the
	 * startTime cutoff and the row limit are bound. Oldest items come first.
	 */
	public static final String QRY_SCC_SOCIALITEMS_ORPHANS = "SELECT id, socialItemId, startTime, datePublished, groupId, profileId, title AS subject, url AS fromAddress, author AS fromName, videoURL AS toAddress "
			+ "FROM socialitems WHERE tenantId=? AND profileId=? AND mediatype=" + MediaType.EMAIL.getId() + " AND workedById=" + -3000L + " "
			+ "AND startTime<=? "
			+ "ORDER BY startTime ASC LIMIT ?";

	/**
	 * Same shape as the orphan query, but it matches workedById -2000.
	 */
	public static final String QRY_SCC_SOCIALITEMS_FAILED_TO_RECEIVE = "SELECT id, socialItemId, startTime, datePublished, groupId, profileId, title AS subject, url AS fromAddress, author AS fromName, videoURL AS toAddress "
			+ "FROM socialitems WHERE tenantId=? AND profileId=? AND mediatype=" + MediaType.EMAIL.getId() + " AND workedById=" + -2000L + " "
			+ "AND startTime<=? "
			+ "ORDER BY startTime ASC LIMIT ?";

	public static final String QRY_SCC_TENANT_EMAILCUSTOMFIELD = "SELECT emailCustomField FROM tenants WHERE id = ?";

	//scc VCCContactIds
	public static final String QRY_SCC_VCCCONTACTIDS = "SELECT fieldName, fieldId FROM vcccontactsids WHERE domainId = ?";

	public static final String QRY_SCC_VCCDOMAINID = "SELECT five9domainid FROM tenants WHERE id = ? and deletionTime = 0";

	//vcc crm
	public static final String QRY_VCC_CONTACT_BY_CUSTOM_EMAIL =
			"SELECT i.crm_fk, d1.data AS fname, d2.data AS lname, i.data as email "
					+ " FROM crm_field_info cfii "
					+ "         INNER JOIN partition_?_crm_data i "
					+ "                    ON cfii.type = i.type AND cfii.partition_fk = ? and cfii.data_type = 9 "
					+ "         LEFT JOIN partition_?_crm_data d1 ON d1.crm_fk = i.crm_fk AND d1.type = 1 "
					+ "         LEFT JOIN partition_?_crm_data d2 ON d2.crm_fk = i.crm_fk AND d2.type = 2 "
					+ " WHERE i.data = ? "
					+ "  and cfii.name = ?";

	/**
	 * The crm_fk values in the data and numbers inserts below refer to rows this statement
	 * creates.
	 */
	public static final String QRY_VCC_INSERT_CONTACT = "insert into partition_?_crm (created_time, modified) values (?, ?)";

	public static final String QRY_VCC_INSERT_CONTACT_DATA = "insert into partition_?_crm_data (data, crm_fk, type) values (?, ?, ?)";

	public static final String QRY_VCC_INSERT_CONTACT_NUMBERS = "insert into partition_?_crm_numbers (number, crm_fk, type) values (?, ?, ?)";

	/**
	 * The same partition id is bound twice, and UNION drops duplicate type and name pairs.
	 */
	public static final String QRY_VCC_CONTACT_FIELDS = "select type, name from crm_field_info where partition_fk = ? union " +
			"select type, name from crm_number_info where partition_fk = ?";

	/**
	 * In MySQL, << binds tighter than &, so this tests flags & (1<<61), that is flags &
	 * 2305843009213693952, and enabled is 1 only when that bit is set.
	 */
	public static final String QRY_DOMAIN_E164_BY_DOMAIN_ID = "select if(ex.flags & 1 << 61, 1, 0) as enabled, ex.account_fk , t.id , pd.domain_fk, pd.partition_fk FROM `extents` ex "
			+ "         JOIN `tenant` t ON t.account_fk = ex.account_fk "
			+ "         JOIN `partition_domains` pd ON pd.partition_fk = t.id WHERE pd.domain_fk = ?;";

	public static final String QRY_SCC_INSERT_EMAIL_THREAD = "insert into email_threads (email_id, socialitem_id, interaction_id, thread_id, profile_id, tenant_id) values (?, ?, ?, ?, ?, ?)";

	/**
	 * LIMIT 1 without ORDER BY returns an arbitrary match when several unresponded items share the
	 * thread.
	 */
	public static final String QRY_SCC_SELECT_SOCIALITEMS_ID = "select si.id from socialitems si inner join email_threads et on si.tenantId = et.tenant_id and si.id=et.interaction_id where si.tenantId = ? and si.wasResponded = 0 and et.thread_id = ? limit 1";

	/**
	 * Bind order is tenantId, socialitemId, profileId, a flag, tenantId, socialitem_id. AND binds
	 * tighter than OR, so the result is (socialitems match AND flag) OR email_threads match. For
	 * example, a false flag with a match only in socialitems gives 0.
	 */
	public static final String QRY_SCC_EMAIL_EXISTS =
			"SELECT (CASE WHEN EXISTS (SELECT 1 FROM socialitems as si WHERE si.tenantId = ? AND si.socialitemId = ? AND si.profileId = ? ) AND ? "
					+ "OR EXISTS (SELECT 1 FROM email_threads as et WHERE et.tenant_id = ? AND et.socialitem_id = ?) THEN 1 ELSE 0 END) AS result FROM DUAL";

}
