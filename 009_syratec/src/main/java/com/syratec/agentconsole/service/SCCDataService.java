/*
 * Reads and writes agent-console data for one tenant at a time. Each public method takes a tenant
 * id, opens a DAO from the injected IDBAccessService in try-with-resources, runs one or a few SQL
 * statements and maps the rows into model objects. Tenant-wide settings come from the main
 * database through getSccMainDao. Items, users, profiles, conferences, drafts, uploads and locks
 * live in the tenant's customer database through getSccCustomerDao. Most methods log any exception
 * and return -1, null, false or an empty collection, so callers must check results. Action locks
 * are created, checked by their returned id, then deleted, and long sparse fields are split into
 * fragments on write and joined on read.
 */
package com.syratec.agentconsole.service;
import com.google.common.base.Splitter;
import com.syratec.agentconsole.db.AgentConsoleQueries;
import com.syratec.agentconsole.db.InteractionBuilder;
import com.syratec.agentconsole.db.mapper.ACDInteractionInfoRowMapper;
import com.syratec.agentconsole.db.mapper.AgentRowMapper;
import com.syratec.agentconsole.db.mapper.AgentSettingsRowMapper;
import com.syratec.agentconsole.db.mapper.AgentTenantSettingsRowMapper;
import com.syratec.agentconsole.db.mapper.FileUploadsRowMapper;
import com.syratec.agentconsole.db.mapper.ProfileInformationRowMapper;
import com.syratec.agentconsole.db.mapper.TenantRowMapper;
import com.syratec.agentconsole.db.mapper.VccReportDataRowMapper;
import com.syratec.agentconsole.db.model.ACDInteractionInfo;
import com.syratec.agentconsole.db.model.AssignedEmail;
import com.syratec.agentconsole.db.model.ItemReplyTime;
import com.syratec.agentconsole.db.model.ItemTerminated;
import com.syratec.agentconsole.db.model.LatestAgentTransfer;
import com.syratec.agentconsole.db.model.LoggedOutUser;
import com.syratec.agentconsole.db.model.OrphanedInteraction;
import com.syratec.agentconsole.db.model.ProfileInformation;
import com.syratec.agentconsole.db.model.UserInformation;
import com.syratec.agentconsole.db.model.VCCContactField;
import com.syratec.agentconsole.email.EmailTranscriptInfo;
import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.agentconsole.email.MailAccountSendData;
import com.syratec.agentconsole.email.MailAccountSendDataBuilder;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.AgentSettings;
import com.syratec.agentconsole.model.AgentTenantSettings;
import com.syratec.agentconsole.model.AttributeValue;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.AutoPushItem;
import com.syratec.agentconsole.model.ClusterConversation;
import com.syratec.agentconsole.model.ClusterWord;
import com.syratec.agentconsole.model.ClustersManager;
import com.syratec.agentconsole.model.ConferenceParticipant;
import com.syratec.agentconsole.model.ConferenceParticipantRole;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionDraft;
import com.syratec.agentconsole.model.InteractionReply;
import com.syratec.agentconsole.model.IvrProfile;
import com.syratec.agentconsole.model.NextBestAction;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Rule;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.agentconsole.model.TranscriptFulldata;
import com.syratec.agentconsole.model.WallboardTotals;
import com.syratec.agentconsole.model.WorkingDay;
import com.syratec.agentconsole.type.VccReportData;
import com.syratec.agentconsole.util.BusinessHoursMessagesInfo;
import com.syratec.agentconsole.util.BusinessHoursScheduleInfo;
import com.syratec.agentconsole.util.BusinessHoursSettingsInfo;
import com.syratec.agentconsole.util.GroupData;
import com.syratec.agentconsole.util.MessageUtil;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.repo.service.InteractionSvcService;
import com.syratec.text.common.MediaType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * public methods of this class have a PerformanceLogger annotation
 */
@Service
@PerformanceLogger
public class SCCDataService {
    /**
     * Source of every DAO in this class. Main-database calls pass the tenant id, or
     * F9JdbcDao.UNKNOWN_TENANT when no tenant applies. Each method closes its DAO through
     * try-with-resources, so no connection outlives a call.
     */
    @Autowired
    IDBAccessService dbAccessSvc;

    /**
     * Returned by getGroupIdAndVccIdOfProfile when there is no data or the lookup fails. Both ids
     * are -1, which matches the -1 convention of the scalar id lookups below, so callers can test
     * either field.
     */
    public static final GroupData EMPTY_GROUP_DATA = new GroupData(-1L, -1L);

    private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

    private static final String INTERACTION_ID = "interactionId";
    private static final String TOTAL = "total";

    private static final String CREATION_TIME = "creationTime";
    private static final String CONVERSATION_WEBHOOK_URL_PART = "CONVERSATION_WEBHOOK_URL_PART";
    private static final String CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED = "CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED";
    private static final String TIME_ZONE = "timeZone";

    /**
     * Largest fieldValue fragment written to socialitems_sparse_ext.
     * insertSocialItemOptionalProperty splits longer values at this length, and
     * getSocialItemOptionalProperty joins the fragments back together.
     */
    private static final int EXT_FIELDVALUE_MAXLEN = 512;

    /**
     * Maps one socialitemsdrafts row. Tenant, interaction and agent are not read from the row;
     * they are copied from the arguments getDraft used to select it, so they match the query key.
     */
    private static final class InteractionDraftRowMapper implements RowMapper<InteractionDraft> {
        private final Long tenantId;
        private final String interactionId;
        private final Long userId;

        private InteractionDraftRowMapper(Long tenantId, String interactionId, Long userId) {
            super();
            this.tenantId = tenantId;
            this.interactionId = interactionId;
            this.userId = userId;
        }

        @Override
        public InteractionDraft mapRow(ResultSet rs, int paramInt) throws SQLException {
            InteractionDraft interactionDraft = new InteractionDraft();
            // creationTime and updateTime arrive as epoch seconds, because getDraft selects both
            // through UNIX_TIMESTAMP.
            interactionDraft.setCreationTime(rs.getLong(CREATION_TIME));
            interactionDraft.setUpdateTime(rs.getLong("updateTime"));
            interactionDraft.setTenantId(tenantId);
            interactionDraft.setInteractionId(interactionId);
            interactionDraft.setAgentId(userId);
            interactionDraft.setSubject(rs.getString("title"));
            interactionDraft.setToAddresses(rs.getString("toAddresses"));
            interactionDraft.setCcAddresses(rs.getString("ccAddresses"));
            interactionDraft.setBccAddresses(rs.getString("bccAddresses"));
            interactionDraft.setAttachmentsString(rs.getString("attachments"));
            interactionDraft.setIncludeOriginalAttachments(rs.getBoolean("includeOriginalAttachments"));
            // getLong returns 0 for SQL NULL, so wasNull is checked to leave profileId unset
            // instead of storing 0. dispositionId below follows the same rule.
            long profileId = rs.getLong("profileId");
            if (!rs.wasNull()) {
                interactionDraft.setProfileId(profileId);
            }

            long dispositionId = rs.getLong("dispositionId");
            if (!rs.wasNull()) {
                interactionDraft.setDispositionId(dispositionId);
            }

            return interactionDraft;
        }
    }


    /**
     * Maps an author row, optionally joined with contacts. The three-argument form serves
     * loadAuthorById and loadAuthorByEmail; the one-argument form serves loadAuthorByAuthorId.
     */
    private static final class AuthorRowMapper implements RowMapper<Author> {
        private final Long tenantId;
        private final Long vccDomainId;
        private final String emailOverride;

        private AuthorRowMapper(Long tenantId, Long vccDomainId, String emailOverride) {
            super();
            this.tenantId = tenantId;
            this.vccDomainId = vccDomainId;
            this.emailOverride = emailOverride;
        }

        /**
         * Tenant-only form. Domain id -1 selects the author-only branch in mapRow, and the
         * non-null empty override means the row's email column is never read.
         */
        private AuthorRowMapper(Long tenantId) {
            super();
            this.tenantId = tenantId;
            this.vccDomainId = -1L;
            this.emailOverride = "";
        }

        @Override
        public Author mapRow(ResultSet rs, int paramInt) throws SQLException {
            // The domain id is rendered as text, so the tenant-only form passes "-1" here.
            Author author = new Author(tenantId.toString(), rs.getString("id"), vccDomainId.toString());

            // A null override, as loadAuthorById passes, takes the email column. loadAuthorByEmail
            // passes the address it searched with, so that address replaces the stored one.
            String email = emailOverride != null ? emailOverride : rs.getString("email");

            author.setFname(rs.getString("firstName"));
            author.setLname(rs.getString("lastName"));
            author.setEmail(email);
            author.setSpamScore(rs.getString("SpamScore"));
            author.setEnterpriseScore(rs.getString("enterpriseScore"));
            author.setGender(rs.getString("gender"));
            author.setTimezone(rs.getString(TIME_ZONE));
            author.setLocale(rs.getString("locale"));
            author.setBio(rs.getString("bio"));
            author.setAuthorName();

            // With a real domain id, the contact id is read from the joined five9Id column. With
            // -1, the author-only columns influenceScore, birthday and locationName are read
            // instead. The caller's query must therefore select the columns of the branch it
            // triggers, or getLong or getString throws.
            if (vccDomainId != -1L) {
                author.setVccContactId(rs.getLong("five9Id"));
            } else {
                author.setInfluenceScore(rs.getString("influenceScore"));
                author.setBirthDate(rs.getString("birthday"));
                author.setLocationName(rs.getString("locationName"));
            }

            return author;
        }
    }

    /**
     * Builds a positional argument array with first placed ahead of the collection's items, in
     * iteration order. Example: first 7 and ["a","b"] give [7, "a", "b"]. getFileUploadsByIds uses
     * it to put the tenant id before the upload ids.
     */
    private static Object[] concat(Object first, Collection<?> remaining) {
        List<Object> result = new ArrayList<>();
        result.add(first);
        result.addAll(remaining);
        return result.toArray(EMPTY_OBJECT_ARRAY);
    }

    /**
     * Passed to toArray only to fix the element type. A zero-length array makes toArray allocate a
     * new array of the right size.
     */
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Lists tenants hosted on the given server. Rows must be resource type 2 in both resource
     * tables, undeleted and freedomEnabled. isSharded is true when a tenants_db_connections row
     * exists for the tenant. On failure this returns null, not an empty list.
     */
    public java.util.List<Tenant> getTenants(int currentServer) {
        final String query = "SELECT current_server, tenantid, name, system_resources.vcc_dc_id, tenants.five9domainid, " +
                " contactsZooKeeperHosts, five9partitionid, five9accountid, ignoreAgentInteractionLimit, " +
                " allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, enableFreedomGetItems, externalRoutingEnabled, " +
                " tc.tenant_id is not null as isSharded " +
                "FROM tenant_resources " +
                "JOIN tenants ON tenants.id = tenant_resources.tenantId " +
                " JOIN system_resources ON system_resources.id = tenant_resources.current_server " +
                " LEFT JOIN tenants_db_connections tc on tc.tenant_id = tenantid " +
                "WHERE tenant_resources.resource_type = 2 and system_resources.resource_type = 2 and " +
                "current_server = ? and deletiontime = 0 and tenants.freedomEnabled = 1";

        log.trace("- Query[{}]", query);

        // No tenant is known yet, so the main DAO is opened under F9JdbcDao.UNKNOWN_TENANT.
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {

            return dao.query(query, new Object[]{currentServer}, new TenantRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::getTenants() - Exception[{}] ", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Runs SELECT 1 on the tenant's customer database to exercise the read connection. The result
     * is discarded and a failure is only logged, so callers cannot see whether the probe
     * succeeded.
     */
    public void pollCustomerDB(long tenantId){
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            dao.queryForObject("SELECT 1", (resultSet, paramInt) -> -1L);
        } catch (Exception e) {
            log.error("SCCDataService::pollCustomerDB() - Exception[{}] ", e.getMessage(), e);
        }
    }

    /**
     * Loads one undeleted tenant from the main database, or returns null on any failure.
     */
    public Tenant loadTenant(Long tenantId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT id, name, contactsZooKeeperHosts, five9domainId, five9partitionid, five9accountid, ignoreAgentInteractionLimit, " +
                            " allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, enableFreedomGetItems, externalRoutingEnabled " +
                            "FROM tenants WHERE id = ? and deletionTime = 0",
                    new Object[]{tenantId},
                    (tenantMapRS, paramInt) -> {
                        // Integer flags here are true only when exactly 1, so a stored 2 reads as
                        // false. isExternalRoutingEnabled, by contrast, treats any non-zero value
                        // as true.
                        final Tenant tenant = new Tenant(tenantMapRS.getLong("id"),
                                tenantMapRS.getLong("five9domainId"),
                                tenantMapRS.getLong("five9partitionid"),
                                tenantMapRS.getLong("five9accountid"),
                                tenantMapRS.getString("contactsZooKeeperHosts"),
                                tenantMapRS.getInt("ignoreAgentInteractionLimit") == 1);

                        tenant.setAllowEmailsOnCall(tenantMapRS.getInt("allowEmailsOnCall") == 1);
                        tenant.setAllowChatsOnCall(tenantMapRS.getInt("allowChatsOnCall") == 1);
                        tenant.setAllowCallsOnChat(tenantMapRS.getInt("allowCallsOnChat") == 1);
                        tenant.setEnableFreedomGetItems(tenantMapRS.getInt("enableFreedomGetItems") == 1);
                        tenant.setExternalRoutingEnabled(tenantMapRS.getInt("externalRoutingEnabled") == 1);

                        tenant.setName(tenantMapRS.getString("name"));

                        return tenant;

                    });
        } catch (Exception e) {
            log.error("SCCDataService::loadTenant() - Exception - tenantId[{}]", tenantId, e);
        }
        return null;
    }

    /**
     * Returns the user currently working the item. The result is -1 only for a null result or a
     * failure. rs.getLong reads a NULL workedById as 0, so both a stored 0 and NULL return 0.
     */
    public Long getWorkedById(Long tenantId, String interactionId) {
        String query = "SELECT workedById " +
                "FROM socialitems " +
                " WHERE tenantId = ? AND id = ?";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long workedById = dao.queryForObject(query, new Object[]{tenantId, interactionId},
                    (rs, paramInt) -> rs.getLong("workedById"));

            return workedById != null ? workedById : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getWorkedById() - Exception - tenantId[{}] id[{}]", tenantId, interactionId, e);
        }
        return -1L;
    }

    /**
     * Reads the tenant's routing flag from the main database. The result is unboxed into an int,
     * so a null from the DAO lands in the catch and yields false, like any other failure.
     */
    public boolean isExternalRoutingEnabled(Long tenantId) {
        final String query = "SELECT externalRoutingEnabled FROM tenants WHERE id = ?";

        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            int externalRoutingEnabled = dao.queryForObject(query, new Object[]{tenantId},
                    (rs, paramInt) -> rs.getInt("externalRoutingEnabled"));

            return externalRoutingEnabled != 0;
        } catch (Exception e) {
            log.error("SCCDataService::isExternalRoutingEnabled() - Exception - tenantId[{}]", tenantId, e);
        }
        return false;
    }

    /**
     * Maps an external user id to this database's user id among the tenant's undeleted users.
     * Returns -1 on a null result or failure.
     */
    public Long getSCCUserId(Long tenantId, Long five9UserId) {
        String query = "SELECT id FROM users " +
                " WHERE tenantId = ? AND five9userId = ? AND deletionTime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long SCCUserId = dao.queryForObject(query, new Object[]{tenantId, five9UserId},
                    (rs, paramInt) -> rs.getLong("id"));
            return SCCUserId != null ? SCCUserId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getSCCUserId() - Exception - tenantId[{}] id[{}]", tenantId, five9UserId, e);
        }

        return -1L;
    }

    /**
     * Reverse of getSCCUserId: maps an internal user id to its five9userId, with the same -1
     * fallback and deletion filter.
     */
    public Long getVCCUserId(Long tenantId, Long userId) {
        String query = "SELECT five9userId " +
                " FROM users " +
                " WHERE tenantId = ? AND id = ? AND deletionTime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long VCCUserId = dao.queryForObject(query, new Object[]{tenantId, userId},
                    (rs, paramInt) -> rs.getLong("five9UserId"));

            return VCCUserId != null ? VCCUserId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getVCCUserId() - Exception - tenantId[{}] id[{}]", tenantId, userId, e);
        }

        return -1L;
    }

    /**
     * Same reverse lookup, keyed by the user's email within the tenant. Any exception during the
     * lookup becomes -1.
     */
    public Long getVCCUserIdFromEmail(Long tenantId, String email) {
        String query = "SELECT five9userId " +
                " FROM users " +
                " WHERE tenantId = ? AND email = ? AND deletionTime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long VCCUserId = dao.queryForObject(query, new Object[]{tenantId, email},
                    (rs, paramInt) -> rs.getLong("five9UserId"));

            return VCCUserId != null ? VCCUserId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getVCCUserIdFromEmail() - Exception - tenantId[{}] id[{}]", tenantId, email, e);
        }

        return -1L;
    }

    /**
     * Maps an internal profile id to its five9ProfileId for undeleted profiles.
     * getCampaignIdOfProfile reads the same column without the deletion filter.
     */
    public Long getVCCProfileId(Long tenantId, Long profileId) {
        String query = "SELECT five9ProfileId FROM profiles WHERE tenantId = ? AND id = ?  AND deletiontime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long VCCProfileId = dao.queryForObject(query, new Object[]{tenantId, profileId},
                    (rs, paramInt) -> rs.getLong("five9ProfileId"));
            return VCCProfileId != null ? VCCProfileId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getVCCProfileId() - Exception - tenantId[{}] id[{}]", tenantId, profileId, e);
        }

        return -1L;
    }

    /**
     * Reverse profile mapping from the external id. The overload below takes the profile name
     * instead.
     */
    public Long getSCCProfileId(Long tenantId, Long five9ProfileId) {
        String query = "SELECT id FROM profiles WHERE tenantId = ? AND five9ProfileId = ?  AND deletiontime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long SCCProfileId = dao.queryForObject(query, new Object[]{tenantId, five9ProfileId},
                    (rs, paramInt) -> rs.getLong("id"));
            return SCCProfileId != null ? SCCProfileId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getSCCProfileId() - Exception - tenantId[{}] id[{}]", tenantId, five9ProfileId, e);
        }

        return -1L;
    }


    /**
     * Finds an undeleted profile by exact name within the tenant. Returns -1 on a null result or
     * failure.
     */
    public Long getSCCProfileId(Long tenantId, String name) {
        String query = "SELECT id from profiles WHERE tenantId = ? AND name = ? AND deletiontime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long SCCProfileId = dao.queryForObject(query, new Object[]{tenantId, name},
                    (rs, paramInt) -> rs.getLong("id"));
            return SCCProfileId != null ? SCCProfileId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getSCCProfileId() - Exception - tenantId[{}] id[{}]", tenantId, name, e);
        }
        return -1L;
    }

    /**
     * groups is quoted with backticks so MySQL reads it as a table name rather than a keyword.
     * Maps an internal group id to its five9Id among undeleted groups.
     */
    public Long getVCCGroupId(Long tenantId, Long groupId) {
        String query = "SELECT five9Id  FROM `groups` WHERE tenantId = ? AND id = ? AND deletiontime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long VCCGroupId = dao.queryForObject(query, new Object[]{tenantId, groupId},
                    (rs, paramInt) -> rs.getLong("five9Id"));

            return VCCGroupId != null ? VCCGroupId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getVCCGroupId() - Exception - tenantId[{}] id[{}]", tenantId, groupId, e);
        }

        return -1L;
    }

    /**
     * Reverse of getVCCGroupId, limited to the tenant's undeleted groups.
     */
    public Long getSCCGroupId(Long tenantId, Long five9GroupId) {
        String query = "SELECT id FROM `groups` WHERE tenantId = ? AND five9Id = ? AND deletiontime = 0";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long SCCGroupId = dao.queryForObject(query, new Object[]{tenantId, five9GroupId},
                    (rs, paramInt) -> rs.getLong("id"));

            return SCCGroupId != null ? SCCGroupId : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getSCCGroupId() - Exception - tenantId[{}] id[{}]", tenantId, five9GroupId, e);
        }

        return -1L;
    }

    /**
     * Matches on group id alone, with no tenant or deletion filter; the tenant only selects the
     * database. Returns empty text on a null result or failure.
     */
    public String getGroupName(Long tenantId, Long groupId) {
        String query = "SELECT name FROM `groups` WHERE id = ?";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            String name = dao.queryForObject(query, new Object[]{groupId},
                    (rs, paramInt) -> rs.getString("name"));

            return name != null ? name : "";
        } catch (Exception e) {
            log.error("SCCDataService::getGroupName() - Exception - tenantId[{}] id[{}]", tenantId, groupId, e);
        }

        return "";
    }

    /**
     * Lists an item's attributes. Each AttributeValue takes the tenant and item id from the
     * arguments, with fixed values for its other two fields. An empty list means either no
     * attributes or a failure.
     */
    public List<AttributeValue> getItemAttributes(Long tenantId, String id) {
    	List <AttributeValue> result;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			result = dao.query("SELECT attributeId,attributeValue FROM itemsAttributes WHERE itemId = ?", new Object[] { id },
					(RowMapper<AttributeValue>) (rs, rowNum) -> {
						return new AttributeValue(rs.getString("attributeValue"), rs.getString("attributeId"),
								tenantId, -1L, "", id);
					});
		} catch (Exception ex) {
			result = Collections.emptyList();
			log.error("SCCDataService::loadAttribute() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Runs the caller's complete SQL with no bound parameters. The SQL must select attributeValue,
	 * attributeId and itemId, because the item id is read from each row rather than taken from an
	 * argument.
	 */
	public List<AttributeValue> getItemAttributesByIds(Long tenantId, String query) {
		List <AttributeValue> result;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			result = dao.query(query, new Object[] {},
					(RowMapper<AttributeValue>) (rs, rowNum) -> {
						return new AttributeValue(rs.getString("attributeValue"), rs.getString("attributeId"),
								tenantId, -1L, "", rs.getString("itemId"));
					});
		} catch (Exception ex) {
			result = Collections.emptyList();
			log.error("SCCDataService::getItemAttributesByIds() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Loads per-group, per-media counts. isVCC picks between two prepared queries; both take only
	 * the tenant id.
	 */
	public List<WallboardTotals> loadGroupTotals(Long tenantId, boolean isVCC) {
    	List <WallboardTotals> result;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			result = dao.query((isVCC) ? AgentConsoleQueries.QRY_GROUPS_TOTALS_VCC : AgentConsoleQueries.QRY_GROUPS_TOTALS_SCC, new Object[] {tenantId},
				(RowMapper<WallboardTotals>) (rs, rowNum) -> {
					Long five9Id = rs.getLong("gid");
					String five9Name = rs.getString("g.name");
					// The totals object is built before the check, so even a rejected row yields
					// an entry in the list.
					WallboardTotals total = new WallboardTotals(five9Id, five9Name);
					// A row counts as a real group only with a non-null name that is not the
					// literal text null in any case, and a positive id. Other rows keep zero
					// counts and are marked with id -1. Example: gid 0 with name "Sales" becomes
					// id -1.
					if (five9Name != null && five9Name.compareToIgnoreCase("null") != 0 && five9Id > 0) {
						int type = rs.getInt("si.mediatype");
						total.addInProgress(type, rs.getInt("inProgress"));
						total.addAssigned(type, rs.getInt("assigned"));
						total.addInQueue(type, rs.getInt("inQueue"));
					}
					else {
						total.setId(-1L);
					}
					return total;
				});
		} catch (Exception ex) {
			result = Collections.emptyList();
			log.error("SCCDataService::loadGroupTotals() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
    }

    /**
     * Reassigns the item's group, matching on item id alone. Returns true whenever the statement
     * runs, even if no row matched.
     */
    public boolean updateSocialItemGroupId(Long tenantId, Long groupId, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET groupId = ? WHERE id = ?", new Object[] { groupId, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::updateSocialItemGroupId() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
    }

	/**
	 * The caller-supplied query must take exactly three parameters, bound in order as dispTime,
	 * dispTime, itemId; the open-disposition query takes the disposition id in the second slot.
	 */
	public boolean setDisposition(String query, Long tenantId, Long id, Long dispTime, String itemId,
			boolean isUnifiedDisposition) {
		// Store the flag as an int.
		int isUnifiedDispositionInt = isUnifiedDisposition ? 1 : 0;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			// Example: with id 42, dispTime 1000 and itemId "x", a query containing
			// lastDispositionId binds (1000, 42, "x"), and any other query binds (1000, 1000,
			// "x").
			dao.update(query, new Object[] { dispTime, query.contains("lastDispositionId") ? id : dispTime, itemId });
			// Records the disposition and unified flag in socialitems_ext as an upsert: the first
			// call inserts and later calls overwrite. It runs only if the update above did not
			// throw.
			String savingSql = "INSERT INTO socialitems_ext (socialitems_id, tenantId, is_unified_disposition, dispositionId)"
							+ " VALUES (?, ?, ?, ?)"
							+ " ON DUPLICATE KEY UPDATE is_unified_disposition = ?, dispositionId = ?";
			// The flag and id appear twice because the ON DUPLICATE KEY UPDATE clause has its own
			// placeholders after the four VALUES slots.
			dao.update(savingSql, new Object[] { itemId, tenantId, isUnifiedDispositionInt, id,
					isUnifiedDispositionInt, id });
			return true;
		} catch (Exception ex) {
			log.error("Failed while updating socialitems", ex);
		}
		return false;
	}

	/**
	 * Writes only the extension row, using the same upsert as setDisposition, and leaves
	 * socialitems untouched. Returns false only if the statement throws.
	 */
	public boolean setUnifiedDisposition(Long tenantId, String itemId, boolean isUnifiedDisposition, Long dispositionId) {
		// Store the flag as an int.
		int isUnifiedDispositionInt = isUnifiedDisposition ? 1 : 0;
		boolean result = false;

		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			String savingSql = "INSERT INTO socialitems_ext (socialitems_id, tenantId, is_unified_disposition, dispositionId)"
					+ " VALUES (?, ?, ?, ?)"
					+ " ON DUPLICATE KEY UPDATE is_unified_disposition = ?, dispositionId = ?";
			dao.update(savingSql, new Object[] { itemId, tenantId, isUnifiedDispositionInt, dispositionId,
					isUnifiedDispositionInt, dispositionId });
			result = true;
		} catch (Exception ex) {
			log.error("SCCDataService::setUnifiedDisposition() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Appends one history row per call. The item id goes in the id column, the disposing user in
	 * userId, and dispTime becomes updateTime.
	 */
	public boolean insertDispositionHistory(Long tenantId, Long id, Long dispTime, String itemId, Long workedById) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("INSERT INTO itemsdispositions (id,tenantId,dispositionId,userId,updateTime) VALUES (?, ?, ?, ?, ?)",
					new Object[] { itemId, tenantId, id, workedById, dispTime });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::insertDispositionHistory() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Returns true whenever the statement runs. Without force, an item someone already owns stays
	 * unchanged yet true is still returned, so callers cannot tell from the result whether they
	 * took it.
	 */
	public boolean setWorkedById(Long tenantId, boolean force, Long workedById, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			// unless force is set, set workedById only if workedById is 0.
			final String query = (force) ? "UPDATE socialitems SET workedById = ? WHERE id = ?"
					: "UPDATE socialitems SET workedById = ? WHERE id = ? AND workedById = 0";
			dao.update(query, new Object[] { workedById, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::setWorkedById() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Writes assignedTime and groupId in one statement. Returns true whenever it runs, regardless
	 * of matched rows.
	 */
	public boolean setGroupAndAssignedTime(Long tenantId, Long dispTime, Long groupId, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET assignedTime = ?, groupId = ?  WHERE id = ?",
					new Object[] { dispTime, groupId, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::setGroupAndAssignedTime() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Same as setGroupAndAssignedTime, but the current group is kept.
	 */
	public boolean setAssignedTimeOnly(Long tenantId, Long dispTime, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET assignedTime = ?  WHERE id = ?", new Object[] { dispTime, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::setAssignedTimeOnly() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Releases the item to the given group only if the user in id still owns it. If another user
	 * holds the item, nothing matches, but true is still returned.
	 */
	public boolean removeWorkedByIdWithGroup(Long tenantId, Long id, Long groupId, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET workedById = 0, groupId = ? WHERE id = ? AND workedById = ?", new Object[] { groupId, itemId, id});
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::removeWorkedByIdWithGroup() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Same ownership guard as removeWorkedByIdWithGroup, leaving the group as it is.
	 */
	public boolean removeWorkedByIdWithoutGroup(Long tenantId, Long id, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET workedById = 0 WHERE id = ? AND workedById = ?", new Object[] { itemId, id });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::removeWorkedByIdWithoutGroup() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Collects the users who recorded a first agent response on the item. The set removes repeats,
	 * and stays empty when nothing is found or the query fails.
	 */
	public Set<Long> getFirstAgentsResponses(Long tenantId, String id) {
		Set<Long> result = new HashSet<>();
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			List<Long> queryResult = dao.query("SELECT userid FROM firstagentresponse WHERE socialitemid = ? AND tenantId = ? ", new Object[] {id, tenantId}, (RowMapper<Long>) (rs, rowNum) -> {
				Long userId = rs.getLong("userid");
				return userId;
			});
			if(queryResult != null && !queryResult.isEmpty()) {
				result.addAll(queryResult);
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getFirstResponseCount() - Exception - tenantId[{}] id[{}]", tenantId, id, ex);
		}
		return result;
	}

	/**
	 * firstresponse is written with INSERT IGNORE, so a row already present for the key is kept as
	 * it is. firstagentresponse gets a new row on each call, and the returned result reflects only
	 * that second insert.
	 */
	public boolean insertFirstResponse(Long tenantId, String itemId, Long replyTime, Long agent, Long profileId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			//ignore duplicate
			dao.update("INSERT IGNORE INTO firstresponse (id, tenantId, replyTime, userid, profileId) VALUES (?, ?, ?, ?, ?)", new Object[] { itemId, tenantId, replyTime, agent, profileId });
			int rowcount = dao.update("INSERT INTO firstagentresponse (socialitemid,tenantId,replyTime,userId,profileId) VALUES (?, ?, ?, ?, ?)", new Object[] { itemId, tenantId, replyTime, agent, profileId });
			return rowcount > 0;
		} catch (Exception ex) {
			log.error("SCCDataService::insertFirstResponse() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Builds send settings from the profile's undeleted mail account. If the DAO yields no
	 * builder, build() throws inside the try and null is returned, as for any failure.
	 */
	public MailAccountSendData loadMailAccount(Long tenantId, Long profileId) {
		MailAccountSendData data = null;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			MailAccountSendDataBuilder dataBuilder = dao.queryForObject("SELECT id, accountType, host, usernameVaultId, passwordVaultId, smtpHost, smtpPort," +
							" smtpusernameVaultId, smtppasswordVaultId, replyEmailAddress, host, timeout, connectiontimeout, smtpOutbound, emailAddressOutbound, outgoingTokenId " +
							"FROM mailaccounts WHERE tenantId = ?  AND profileId = ? AND deletionTime = 0",
						new Object[] { tenantId, profileId },
				(RowMapper<MailAccountSendDataBuilder>) (rs, rowNum) -> MailAccountSendDataBuilder.create(tenantId, profileId, rs));
			data = dataBuilder.build();
		} catch (Exception ex) {
			log.error("SCCDataService::loadMailAccount() - Exception - tenantId[{}] profileId[{}]", tenantId, profileId, ex);
		}
		return data;
	}

	/**
	 * Returns the profile's group id, or -1 on a null result or failure. A NULL groupId column
	 * reads as 0.
	 */
	public Long getGroupIdOfProfile(Long tenantId, Long profileId) {
		Long groupId = -1L;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			groupId = dao.queryForObject("SELECT groupId FROM profiles WHERE id = ? AND deletiontime = 0", new Object[] { profileId },
					(RowMapper<Long>) (rs, rowNum) -> rs.getLong("groupId"));
			if(groupId == null) {
				groupId = -1L;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getGroupIdOfProfile() - Exception - tenantId[{}] id[{}]", tenantId, profileId, ex);
			groupId = -1L;
		}
		return groupId;
	}

	/**
	 * Returns the internal and external ids of the profile's group in one query. Deleted profiles
	 * are excluded by the join condition. EMPTY_GROUP_DATA stands for no data or failure.
	 */
	public GroupData getGroupIdAndVccIdOfProfile(Long tenantId, Long profileId) {
		GroupData data = EMPTY_GROUP_DATA;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			data = dao.queryForObject("select g.id as id, g.five9id as five9id from `groups` g "
							+ "inner join profiles p on p.groupId = g.id and p.deletiontime=0 "
							+ "where p.id = ?",
					new Object[] { profileId }, (RowMapper<GroupData>) (rs, rowNum) -> {
						long id = rs.getLong("id");
						long five9id = rs.getLong("five9id");
						return new GroupData(id, five9id);
					});
			if(data == null) {
				data = EMPTY_GROUP_DATA;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getGroupIdOfProfile() - Exception - tenantId[{}] id[{}]", tenantId, profileId, ex);
			data = EMPTY_GROUP_DATA;
		}
		return data;
	}

	/**
	 * Finds the group of an undeleted profile by profile name within the tenant. Returns -1 on a
	 * null result or failure.
	 */
	public Long getGroupIdOfProfileName(Long tenantId, String profileName) {
		Long groupId = -1L;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			groupId = dao.queryForObject("SELECT groupId FROM profiles  WHERE tenantId = ? AND name = ? AND deletiontime = 0",
					new Object[] { tenantId, profileName }, (RowMapper<Long>) (rs, rowNum) -> rs.getLong("groupId"));
			if(groupId == null) {
				groupId = -1L;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getGroupIdOfProfileName() - Exception - tenantId[{}] id[{}]", tenantId, profileName, ex);
			groupId = -1L;
		}
		return groupId;
	}

	/**
	 * No tenant or deletion filter is applied, so a deleted profile still yields its
	 * five9profileid.
	 */
	public Long getCampaignIdOfProfile(Long tenantId, Long profileId) {
		Long campaignId = -1L;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			campaignId = dao.queryForObject("SELECT five9profileid FROM  profiles  WHERE id = ?",
					new Object[] { profileId }, (RowMapper<Long>) (rs, rowNum) -> rs.getLong("five9profileid"));
			if(campaignId == null) {
				campaignId = -1L;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getCampaignIdOfProfile() - Exception - tenantId[{}] id[{}]", tenantId, profileId, ex);
			campaignId = -1L;
		}
		return campaignId;
	}

    /**
     * Runs a caller query bound to (tenantId, profileId) that selects id and workedById, and
     * collects them into a map from item id to owner. A repeated id keeps the last row's value.
     * Returns null, not an empty map, on failure.
     */
    public Map<String,Long> loadItemsByIdAndWorkedByIdUsingQuery(Long tenantId, Long profileId, String query) {

        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)){

            return dao.query(
                    query,
                    new Object[]{tenantId, profileId},
                    (ResultSetExtractor<Map<String, Long>>) rs -> {
                        Map<String,Long> mapRet = new HashMap<>();
                        while (rs.next())
                            mapRet.put(rs.getString("id"), rs.getLong("workedById"));
                        return mapRet;
                    });
        } catch (Exception e)
        {
            log.error("SCCDataService::loadItemsByIdAndWorkedByIdUsingQuery() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The prepared query takes tenantId then userId and yields item ids. Returns an empty list on
     * failure.
     */
    public List<String> loadAssignedSFDCItems(Long tenantId, Long userId) {

        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(AgentConsoleQueries.QRY_LOAD_ASSIGNED_SFDC_ITEM,
                    new Object[]{tenantId, userId}, (RowMapper<String>) (rs, partIdx) -> rs.getString("id"));
        } catch (Exception exception) {
            log.error("SCCDataService::loadAssignedSFDCItems() - Exception[{}] ", exception.getMessage(), exception);
        }
        return Collections.emptyList();
    }

    /**
     * Loads up to 200 unanswered items owned by the user, newest datePublished first. A
     * disposition stored in socialitems_ext overrides the one on socialitems. The four flags are
     * passed unchanged to InteractionBuilder for each row.
     */
    public List<Interaction> loadAssignedItems(Long tenantId, Long userId, boolean isFIFO, boolean usingVCC, boolean basicQuery, boolean minimalData) {

        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {

            // profiles is an inner join, so an item whose profile row is missing is left out.
            // Every other table is optional and may contribute NULL columns.
            return dao.query(
                    "SELECT " +
                            "si.id, " +
                            "si.source, " +
                            "si.tenantId, " +
                            "si.profileId, " +
                            "si.socialItemId, " +
                            "si.url, " +
                            "si.title, " +
                            "si.publicationId, " +
                            "si.authorAccount, " +
                            "si.datePublished, " +
                            "si.mediatype, " +
                            "si.author, " +
                            "si.relevancy, " +
                            "si.previewChat, " +
                            "si.previewEngaged, " +
                            "si.analyticsProvider, " +
                            "si.submediaType, " +
                            "si.initialVideo, " +
                            "si.previewOffer, " +
                            "si.startTime, " +
                            "si.workedById, " +
                            "ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, " +
                            "si.wasResponded, " +
                            "si.NLUTask, " +
                            "si.NLUTime, " +
                            "si.rulesTask, " +
                            "si.rulesTime, " +
                            "si.NBATask, " +
                            "si.assignedTime, " +
                            "si.NBATime, " +
                            "sidata.fullData, " +
                            " si.personId, " +
                            "si.authorId, " +
                            "si.linkCaption, " +
                            "si.iconURL, " +
                            "si.likeCount, " +
                            "si.pictureURL, " +
                            "si.description, " +
                            "si.place, " +
                            "si.videoURL, " +
                            "si.parentId, " +
                            "si.lang, " +
                            "si.linkURL, " +
                            "si.resDate, " +
                            "si.topicThreadId, " +
                            "sidata.telligentContainerId, " +
                            "sidata.replydata, " +
                            "sitags.manualSentiment, " +
                            "sitags.manualSpam, " +
                            "sitags.spamScore, " +
                            "sitags.sentimentScore, " +
                            "sitags.manualIssue, " +
                            "sitags.autoIssue, " +
                            "sitags.autoTopic, " +
                            "c.personId AS contactsPersonId, " +
                            "c.five9Id as contactsFive9id, " +
                            "ci.wasTerminated, " +
                            "ci.usernames, " +
                            "ext.is_unified_disposition as unifiedDisposition, " +
                            "ext.lastAgentId, " +
                            "g.five9id as five9GroupId, " +
                            "g.name as skill_name, " +
                            "ma.replyEmailAddress as toAddress, " +
                            "ma.enableAutoPushback as enableAutoPushback, " +
                            "ma.autoPushbackInterval as autoPushbackInterval, " +
                            "si.groupId, " +
                            "p.five9ProfileId, " +
                            "p.name as campaign_name, " +
                            "topics.topicName, " +
                            "u.five9userid, u.fname, u.lname " +
                        "FROM " +
                        "socialitems si " +
                        "JOIN profiles p ON si.profileId = p.id " +
                        "LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id " +
                        "LEFT JOIN `groups` g ON  si.groupId = g.id " +
                            "LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id " +
                            "LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id " +
                            "LEFT JOIN users u ON u.id = si.workedById " +
                            "LEFT JOIN topics on topics.topicId = si.topicThreadId " +
                            "LEFT JOIN chatitems ci ON si.Id = ci.Id " +
                            "LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId " +
                            "LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId " +
                            "LEFT JOIN contacts c ON si.personid = c.personid " +
                    " WHERE si.tenantId = ? " +
                    "AND si.workedById = ? " +
                    "AND si.wasResponded = 0 " +
                    "ORDER BY si.datePublished " +
                    " DESC LIMIT 200",
                            new Object[]{tenantId, userId},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createItemFromResultSet(rs, isFIFO, usingVCC,basicQuery, minimalData));

        } catch (Exception exception) {
            log.error("SCCDataService::loadAssignedItems() - Exception[{}] ", exception.getMessage(), exception);
        }
        return Collections.emptyList();

    }


    /**
     * Runs caller SQL with exactly one parameter, the tenant id, and maps each row through
     * InteractionBuilder as loadAssignedItems does. The select list must supply the columns the
     * builder reads for the chosen flags.
     */
    public List<Interaction> loadItemsUsingQuery(String query, Long tenantId, boolean isFIFO, boolean usingVCC, boolean basicQuery, boolean minimalData) {
        log.trace("tenantId[{}] - query[{}]", tenantId, query);
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)){
            return dao.query(
                    query,
                    new Object[]{tenantId},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createItemFromResultSet(rs, isFIFO, usingVCC, basicQuery,minimalData));

        } catch (Exception e)
        {
            log.error("SCCDataService::loadItemsUsingQuery() - Exception[{}] ", e.getMessage(), e);
        }

        return Collections.emptyList();
    }

    /**
     * Expects the caller's query to return one row with a total column. A result of -1 means
     * failure, which keeps it distinct from a real count of 0.
     */
    public Integer countItemsUsingQuery(String query, Long tenantId) {
        log.trace("tenantId[{}] - query[{}]", tenantId, query);
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(
                    query,
                    new Object[]{tenantId},
                    (RowMapper<Integer>) (rs, rowNum) -> rs.getInt("total"));

        } catch (Exception e) {
            log.error("SCCDataService::loadItemsUsingQuery() - Exception[{}] ", e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Same as loadItemsUsingQuery, without the trace logging.
     */
    public List<Interaction> loadItemsUsingQueryNoUserId(String query, Long tenantId, boolean isFIFO, boolean usingVCC, boolean basicQuery, boolean minimalData) {
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)){
            return dao.query(
                    query,
                    new Object[]{tenantId},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createItemFromResultSet(rs, isFIFO, usingVCC, basicQuery,minimalData));

        } catch (Exception e)
        {
            log.error("SCCDataService::loadItemsUsingQueryNoUserId() - Exception[{}] ", e.getMessage(), e);
        }

        return Collections.emptyList();
    }

    /**
     * Loads one item by id with all socialitems columns. Unlike loadInteractionWithData it does
     * not join profiles, so items without a profile row still load. The group join here also
     * checks the tenant.
     */
    public Interaction loadInteraction(Long tenantId, String itemId, boolean isFIFO, boolean usingVCC, boolean basicQuery, boolean minimalData) {

        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {

            return dao.queryForObject(
                    "SELECT " +
                            "si.*, " +
                            "g.name as skill_name, " +
                            "g.five9id as five9GroupId, " +
                            "sidata.fullData, " +
                            "sidata.telligentContainerId, " +
                            "sidata.replydata, " +
                            "ma.enableAutoPushback as enableAutoPushback, " +
                            "ma.autoPushbackInterval as autoPushbackInterval, " +
                            "ext.is_unified_disposition as unifiedDisposition, " +
                            "ext.lastAgentId " +
                            "FROM socialitems si " +
                            "LEFT JOIN `groups` g ON si.tenantId = g.tenantId " +
                            "AND si.groupId = g.id " +
                            "LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id " +
                            "LEFT JOIN socialitemsdata sidata ON si.id = sidata.id " +
                            "LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId " +
                            "WHERE si.id = ?", new Object[]{itemId},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createItemFromResultSet(rs, isFIFO, usingVCC, basicQuery, minimalData));

        } catch (Exception e) {
            log.error("SCCDataService::loadInteraction() - Exception - tenantId[{}] itemId[{}]",tenantId, itemId, e);
        }

        return null;
    }

    /**
     * Runs in two steps. It first finds the newest unanswered item of the profile whose SMS
     * contact field equals the number, reading only the id columns. It then reloads that item with
     * full data.
     */
    public Interaction findActiveSMSInteraction(Long tenantId, Long profileId, String number) {
        Interaction interaction = null;
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            interaction =  dao.queryForObject("SELECT si.id, si.tenantId, si.profileId, si.workedById " +
                            "FROM socialitems si inner join socialitems_sparse_ext ex on si.id = ex.interactionid " +
                            "WHERE si.tenantId = ? and si.profileId = ? and si.wasResponded = 0 and ex.fieldName='SMS_CHAT_CLIENT_CONTACT' and ex.fieldValue=? " +
                            "ORDER BY ex.id desc limit 1",
                    new Object[]{tenantId, profileId, number},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createSocialItemOnly(rs));
        } catch (Exception e) {
            log.error("SCCDataService::findActiveSMSInteraction() - Exception - tenantId[{}]",tenantId, e);
            return null;
        }
        // The reload passes false, true, false, false for isFIFO, usingVCC, basicQuery and
        // minimalData, and returns null if that second query fails.
        if (interaction != null){
            interaction = loadInteractionWithData(tenantId, interaction.getId(), false, true, false, false);
        }
        return interaction;
    }

    /**
     * Webhook URL parts go through the sparse-field helpers, so values longer than 512 characters
     * are stored as numbered fragments.
     */
    public String getConversationWebhookURL(Long tenantId, String interactionId){
        return getSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_WEBHOOK_URL_PART");
    }

    public boolean insertConversationWebhookURL(Long tenantId, String interactionId, String conversationWebhookUrl){
        return insertSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_WEBHOOK_URL_PART", conversationWebhookUrl);
    }

    /**
     * BooleanUtils.toBoolean accepts true, yes and on in any case. A missing field, empty text or
     * a failed read (null) all give false.
     */
    public boolean getAfterBusinessHoursFlag(Long tenantId, String interactionId){
        String res = getSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED");
        return BooleanUtils.toBoolean(res);
    }

    /**
     * A null Boolean is written as the text false.
     */
    public boolean insertAfterBusinessHoursFlag(Long tenantId, String interactionId, Boolean isAfterBusinessHours){
        return insertSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED",  BooleanUtils.isTrue(isAfterBusinessHours)? Boolean.TRUE.toString(): Boolean.FALSE.toString());
    }

    /**
     * fieldName is matched with LIKE property%, so both the bare name and its numbered fragments
     * are found. Returns empty text when no row matches, and null when the query fails.
     */
    public String getSocialItemOptionalProperty(Long tenantId, String interactionId, String property){
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // values longer than one column are stored as numbered fragments, joined back in id order
            return dao.query("SELECT ex.fieldValue as fieldValue FROM socialitems_sparse_ext ex " +
                            "  WHERE ex.tenantId = ? and ex.interactionId = ? and ex.fieldName like ? order by id asc",
                    new Object[]{tenantId, interactionId, property + "%"},
                    (ResultSetExtractor<String>) resultSet -> {
                        StringBuilder sb = new StringBuilder("");
                        while (resultSet.next())
                            sb.append(resultSet.getString("fieldValue"));
                        return sb.toString();
                    });
        } catch (Exception e) {
            log.error("DataService::getSocialItemOptionalProperty() - Exception - tenantId[{}]",tenantId, e);
            return null;
        }
    }

    /**
     * A blank name or value writes nothing and returns false. Each call inserts new rows without
     * removing earlier ones, and the reader concatenates every row whose name starts with the
     * property.
     */
    public boolean insertSocialItemOptionalProperty(Long tenantId, String interactionId, String fieldName, String fieldValue){
        if(StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldValue)) {
            try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
                int index = 0;
                for (String fragment : Splitter.fixedLength(EXT_FIELDVALUE_MAXLEN).split(fieldValue)) {
                    // Numbering applies only to values longer than 512 characters. A
                    // 1100-character value becomes name0 (512), name1 (512) and name2 (76). A
                    // value of exactly 512 characters is stored as one row under the bare name.
                    String key = fieldValue.length() > EXT_FIELDVALUE_MAXLEN ? fieldName + index : fieldName;
                    dao.insert("INSERT socialitems_sparse_ext (tenantId, interactionId, fieldName, fieldValue, fieldType ) " +
                                    "values " +
                                    " (? , ? , ?, ? , 'varchar' )",
                            new Object[]{tenantId, interactionId, key, fragment});
                    index ++;
                }
                return true;
            } catch (Exception e) {
                log.error("DataService::insertSocialItemOptionalProperty() - Exception - tenantId[{}]", tenantId, e);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns an Interaction holding only id and tenant, or null on failure. Use it to confirm the
     * item exists for this tenant.
     */
    public Interaction loadSocialItemOnly(Long tenantId, String itemId) {
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT id, tenantId FROM socialitems WHERE id = ? AND tenantId = ?",
                    new Object[]{itemId, tenantId},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createSocialItemOnly(rs));
        } catch (Exception e) {
            log.error("SCCDataService::loadSocialItemOnly() - Exception - tenantId[{}] itemId[{}]",tenantId, itemId, e);
        }

        return null;
    }

    /**
     * Inserts a bare socialitems row with only id and tenant set. Returns false if the insert
     * throws.
     */
    public boolean createSocialItemWithId(Long tenantId, String itemId) {
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            dao.insert(" INSERT INTO socialitems (id, tenantId) VALUE (?, ?) ", new Object[]{itemId, tenantId});
            return true;
        } catch (Exception e) {
            log.error("SCCDataService::createSocialItemOnly() - Exception - tenantId[{}] itemId[{}]",tenantId, itemId, e);
        }

        return false;
    }

    /**
     * Loads one item using the same column list and joins as loadAssignedItems. Because the
     * profile join is inner, an item without a profile row yields no result.
     */
    public Interaction loadInteractionWithData(Long tenantId, String itemId, boolean isFIFO, boolean usingVCC, boolean basicQuery, boolean minimalData) {
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(
                    "SELECT " +
                            "si.id, " +
                            "si.source, " +
                            "si.tenantId, " +
                            "si.profileId, " +
                            "si.socialItemId, " +
                            "si.url, " +
                            "si.title, " +
                            "si.publicationId, " +
                            "si.authorAccount, " +
                            "si.datePublished, " +
                            "si.mediatype, " +
                            "si.author, " +
                            "si.relevancy, " +
                            "si.previewChat, " +
                            "si.previewEngaged, " +
                            "si.analyticsProvider, " +
                            "si.submediaType, " +
                            "si.initialVideo, " +
                            "si.previewOffer, " +
                            "si.startTime, " +
                            "si.workedById, " +
                            "ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, " +
                            "si.wasResponded, " +
                            "si.NLUTask, " +
                            "si.NLUTime, " +
                            "si.rulesTask, " +
                            "si.rulesTime, " +
                            "si.NBATask, " +
                            "si.assignedTime, " +
                            "si.NBATime, " +
                            "sidata.fullData, " +
                            " si.personId, " +
                            "si.authorId, " +
                            "si.linkCaption, " +
                            "si.iconURL, " +
                            "si.likeCount, " +
                            "si.pictureURL, " +
                            "si.description, " +
                            "si.place, " +
                            "si.videoURL, " +
                            "si.parentId, " +
                            "si.lang, " +
                            "si.linkURL, " +
                            "si.resDate, " +
                            "si.topicThreadId, " +
                            "sidata.telligentContainerId, " +
                            "sidata.replydata, " +
                            "sitags.manualSentiment, " +
                            "sitags.manualSpam, " +
                            "sitags.spamScore, " +
                            "sitags.sentimentScore, " +
                            "sitags.manualIssue, " +
                            "sitags.autoIssue, " +
                            "sitags.autoTopic, " +
                            "c.personId AS contactsPersonId, " +
                            "c.five9Id as contactsFive9id, " +
                            "ci.wasTerminated, " +
                            "ci.usernames, " +
                            "ext.is_unified_disposition as unifiedDisposition, " +
                            "ext.lastAgentId, " +
                            "g.five9id as five9GroupId, " +
                            "g.name as skill_name, " +
                            "ma.replyEmailAddress as toAddress, " +
                            "ma.enableAutoPushback as enableAutoPushback, " +
                            "ma.autoPushbackInterval as autoPushbackInterval, " +
                            "si.groupId, " +
                            "p.five9ProfileId, " +
                            "p.name as campaign_name, " +
                            "topics.topicName, " +
                            "u.five9userid, u.fname, u.lname " +
                            "FROM " +
                            "socialitems si " +
                            "JOIN profiles p ON si.profileId = p.id " +
                            "LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id " +
                            "LEFT JOIN `groups` g ON  si.groupId = g.id " +
                            "LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id " +
                            "LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id " +
                            "LEFT JOIN users u ON u.id = si.workedById " +
                            "LEFT JOIN topics on topics.topicId = si.topicThreadId " +
                            "LEFT JOIN chatitems ci ON si.Id = ci.Id " +
                            "LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId " +
                            "LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId " +
                            "LEFT JOIN contacts c ON si.personid = c.personid " +
                            " WHERE si.tenantId = ? " +
                             "AND  si.id = ? ",
                    new Object[]{tenantId, itemId},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createItemFromResultSet(rs, isFIFO, usingVCC, basicQuery, minimalData));

        } catch (Exception e) {
            log.error("SCCDataService::loadInteractionWithData() - Exception - tenantId[{}] itemId[{}]", tenantId, itemId, e);
        }

        return null;
    }

	/**
	 * Parses a comma-separated id list. Each piece is trimmed, one pair of matching single or
	 * double quotes is removed, and empty pieces are dropped. Example: 'a', "b" ,,c gives [a, b,
	 * c], while an unmatched 'a keeps its quote. A null input gives an empty list.
	 */
	private static List<String> splitIdList(String ids) {
		List<String> values = new ArrayList<>();
		if (ids == null) {
			return values;
		}
		// String.split drops trailing empty pieces but keeps inner ones, such as the gap in ",,".
		// The isEmpty check below removes those.
		for (String part : ids.split(",")) {
			String value = part.trim();
			// Without the length check, a lone quote character would pass both tests and the
			// substring call would fail.
			if (value.length() >= 2 && ((value.startsWith("'") && value.endsWith("'"))
					|| (value.startsWith("\"") && value.endsWith("\"")))) {
				value = value.substring(1, value.length() - 1);
			}
			if (!value.isEmpty()) {
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Builds the placeholder list for an IN clause; for example, 3 gives "?,?,?". The four list
	 * loaders return early on an empty id list, so 0 is never passed.
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Insert a note into the socialitemsreplies table.
	 * <p>
	 *
	 * @param replyId The reply id
	 * @param tenantId The tenant id
	 * @param pItemId The interaction id
	 * @param profileId The profile id
	 * @param now The time of this note
	 * @param userId The user writing this note
	 * @param pReplyMsg The reply message
	 * @param title The title or subject of the note
	 * @param toAddresses People this message is directed to
	 * @param ccAddresses People cc'd on this message
	 * @param bccAddresses People bcc'd on this message
	 * @param attachments List of any attachments
	 * @return boolean true if success
	 */
	public boolean insertInteractionReply(String replyId, Long tenantId, String pItemId, Long profileId,
	                                      Long now, Long userId, String pReplyMsg, String title, String toAddresses, String ccAddresses,
	                                      String bccAddresses, String attachments) {
		// Bound with varargs in column order: parentId receives the interaction id, and replyTime
		// receives the caller's time.
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
			dao.update("INSERT INTO socialitemsreplies (id,parentId,tenantId,profileId,replyTime,userId, " +
					"replyText,title, toAddresses, ccAddresses, bccAddresses, attachments) " +
					"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					replyId, pItemId, tenantId, profileId, now, userId, pReplyMsg, title, toAddresses,
					ccAddresses, bccAddresses, attachments);
			return true;
		} catch (Exception e) {
			log.error("SCCDataService::insertInteractionReply() - Exception[{}] ", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * For a list of cluster topic ids, retrieve the topics as an object.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param autoTopics The list of topic ids
	 * @return List of ClusterConversation objects representing the topics
	 */
	public List<ClusterConversation> loadDetectedClusters(Long tenantId, String autoTopics) {
		List<ClusterConversation> returnList = Collections.emptyList();
		// Ids are bound as parameters, not spliced into the SQL, with the tenant id first.
		// Example: "7,9" gives id in ( ?,? ) with parameters [tenantId, 7, 9].
		List<String> ids = splitIdList(autoTopics);
		if (ids.isEmpty()) {
			return returnList;
		}
		List<Object> params = new ArrayList<>();
		params.add(tenantId);
		params.addAll(ids);
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			returnList = dao.query("SELECT id,topPhrases,clusterName " +
							"FROM detectedclusters " +
							"WHERE tenantId = ? " +
							"AND  id in ( " + placeholders(ids.size()) + " )",
					params.toArray(),
					(rs, paramInt) -> {
						ClusterConversation clusterConversation = new ClusterConversation();
						clusterConversation.setTopicId(rs.getLong("id"));
						// The topPhrases text is parsed into the word list by
						// ClustersManager.createCluster.
						List<ClusterWord> listOfWords =
								ClustersManager.createCluster(rs.getString("topPhrases"));
						clusterConversation.setListOfWords(listOfWords);
						clusterConversation.setClusterName(rs.getString("clusterName"));
						return clusterConversation;
					});
		} catch (Exception e) {
			log.error("SCCDataService::loadDetectedClusters() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * For a list of rule ids, retrieve the rules as objects.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param listOfItems The list of rule ids
	 * @return List of rule objects
	 */
	public List<Rule> loadAutomatedRules(Long tenantId, String listOfItems) {
		List<Rule> returnList = Collections.emptyList();
		List<String> ids = splitIdList(listOfItems);
		if (ids.isEmpty()) {
			return returnList;
		}
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// automatedrules has no tenant filter: only the ids select rows, and the tenant
			// chooses the database.
			returnList = dao.query("SELECT itemId,priority,posttag " +
							"FROM automatedrules " +
							" WHERE itemId in ( " + placeholders(ids.size()) + " )",
					ids.toArray(),
					(rs, paramInt) -> {
						Rule rule = new Rule();
						rule.setId(rs.getString("itemId"));
						rule.setPriority(rs.getInt("priority"));
						rule.setTag(rs.getString("posttag"));
						return rule;
					});
		} catch (Exception e) {
			log.error("SCCDataService::loadAutomatesRules() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Query socialitemsreplies table for a list of ids, return as objects.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param listOfItems The interaction ids
	 * @return List of InteractionReply objects
	 */
	public List<InteractionReply> getReplyData(Long tenantId, String listOfItems, boolean withAttachments) {
		List<InteractionReply> returnList = Collections.emptyList();
		List<String> ids = splitIdList(listOfItems);
		if (ids.isEmpty()) {
			return returnList;
		}
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// The inner join on users drops replies whose author has no users row. fname and lname
			// are joined with a space, so a NULL part appears as the text null.
			returnList = dao.query("SELECT socialitemsreplies.id, socialitemsreplies.parentId, " +
							"socialitemsreplies.tenantId, socialitemsreplies.profileId,  socialitemsreplies.replyTime, " +
							"socialitemsreplies.userId, socialitemsreplies.replyText, socialitemsreplies.title, " +
							"socialitemsreplies.toAddresses, socialitemsreplies.ccAddresses, " +
							"socialitemsreplies.bccAddresses, users.fname, users.lname, socialitemsreplies.attachments " +
							" FROM socialitemsreplies JOIN users on users.id = socialitemsreplies.userid " +
							" WHERE socialitemsreplies.parentId in ( " + placeholders(ids.size()) + " )",
					ids.toArray(),
					(rs, paramInt) -> {
						InteractionReply interactionReply = InteractionReply.createInteractionReplyFromDb(
								rs.getString("id"),
								rs.getString("parentId"),
								rs.getLong("profileId"),
								rs.getLong("replyTime"),
								rs.getLong("userId"),
								rs.getString("replyText"));
						interactionReply.setName(rs.getString("fname") + " " + rs.getString("lname"));
						interactionReply.setTitle(rs.getString("title"));
						interactionReply.setToAddresses(rs.getString("toAddresses"));
						interactionReply.setCcAddresses(rs.getString("ccAddresses"));
						interactionReply.setBccAddresses(rs.getString("bccAddresses"));
						interactionReply.setTenantId(rs.getLong("tenantId"));
						// Attachments are read only on request. When withAttachments is false, the
						// attachments column is ignored.
						if (withAttachments) {
							interactionReply.setAttachments(rs.getString("attachments"));
						}

						return interactionReply;
					});
		} catch (Exception e) {
			log.error("SCCDataService::getReplyData() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Query agentnextaction table for a list of ids, return as objects.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param listOfItems The interaction ids
	 * @return List of NextBestAction objects
	 */
	public List<NextBestAction> getNextBestActions(Long tenantId, String listOfItems) {
		List<NextBestAction> returnList = Collections.emptyList();
		List<String> ids = splitIdList(listOfItems);
		if (ids.isEmpty()) {
			return returnList;
		}
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// Uses the same id parsing and placeholder binding as loadAutomatedRules, again
			// without a tenant filter.
			returnList = dao.query("SELECT itemId,action FROM agentnextaction " +
					" WHERE itemId in ( " + placeholders(ids.size()) + " )",
					ids.toArray(),
					(rs, paramInt) -> {
						NextBestAction nextBestAction = new NextBestAction();
						nextBestAction.setId(rs.getString("itemId"));
						nextBestAction.setAction(rs.getString("action"));
						return nextBestAction;
					});
		} catch (Exception e) {
			log.error("SCCDataService::getNextBestActions() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Retrieve the UserInformation for a user id.
	 * <p>
	 *
	 * @param tenantId The tenant id of this user
	 * @param userId The user id
	 * @return List of matching UserInformation objects
	 */
	public List<UserInformation> getUserInformation(Long tenantId, Long userId) {
		List<UserInformation> returnList = Collections.emptyList();
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// Returns a list even though at most one user is expected. An empty list means not
			// found, deleted or failed.
			returnList = dao.query("SELECT id, tenantId, email, externalId, chatWelcomeMessage, " +
					"chatTerminateMessage " +
					"  FROM users WHERE tenantId = ? AND id = ? AND deletionTime = 0 ",
					new Object[]{tenantId, userId},
					(rs, paramInt) -> {
						UserInformation userInformation = new UserInformation(
								rs.getLong("id"),
								rs.getLong("tenantId"),
								rs.getString("email"));
						userInformation.setExternalId(rs.getString("externalId"));
						userInformation.setChatWelcomeMessage(rs.getString("chatWelcomeMessage"));
						userInformation.setChatTerminateMessage(rs.getString("chatTerminateMessage"));
						return userInformation;
					});
		} catch (Exception e) {
			log.error("SCCDataService::getUserInformation() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Get the agent user id for this external user id.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param externalId The external user id
	 * @return The user id corresponding to this external user id, or -1
	 */
	public long getUserFromExternalUserId(Long tenantId, String externalId) {
		// Matches the externalUserId column, with no deletion filter. The -1 default survives any
		// exception, including unboxing a null result. getUserFromExternalId below matches the
		// separate externalId column.
		long userId = -1;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			userId = dao.queryForObject("SELECT id FROM users " +
					"WHERE tenantId = ? AND externalUserId = ?",
					new Object[]{tenantId, externalId},
					(rs, paramInt) -> rs.getLong("id"));
		} catch (Exception e) {
			log.error("SCCDataService::getUserFromExternalUserId() - Exception[{}] ", e.getMessage(), e);
		}
		return userId;
	}

	/**
	 * Given an external id, find the user in the users database table.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param externalId The external id of the user
	 * @return The user id in our users table corresponding to externalId, or -1
	 */
	public long getUserFromExternalId(Long tenantId, String externalId) {
		// Same lookup against the externalId column, with the same -1 default on any failure.
		long userId = -1;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			userId = dao.queryForObject("SELECT id FROM users " +
					"WHERE tenantId = ? AND externalId = ?",
					new Object[]{tenantId, externalId},
					(rs, paramInt) -> rs.getLong("id"));
		} catch (Exception e) {
			log.error("SCCDataService::getUserFromExternalId() - Exception[{}] ", e.getMessage(), e);
		}
		return userId;
	}

	/**
	 * Retrieve the ProfileInformation object for a profile id.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param profileId The profile id
	 * @return The ProfileInformation object
	 */
	public ProfileInformation getProfileInformationById(Long tenantId, Long profileId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// Loads the undeleted profile's social account settings through
			// ProfileInformationRowMapper. Returns null on failure.
			return dao.queryForObject("SELECT id, name, twitterAccesstoken, twitterAccessTokenSecrect, " +
					"facebookAccesstoken, fbFanPageAccessToken,  facebookAccesstoken," +
					"fbHandleName,fbLastCheck,customSource, fbUserId," +
					"fbLastComment,fbLastDirectMessage,fbFanPageAccessToken,fanpageEnabled,  " +
					"ASenable,AShistoricalAgeForAgentMatchInDays, facebookDirectMessages," +
					"facebookFanPageDirectMessages,facebookDirectMessagesLastMsgTime " +
					" FROM profiles WHERE tenantId = ? AND deletionTime = 0 AND id = ?",
					new Object[]{tenantId, profileId},
					new ProfileInformationRowMapper());
		} catch (Exception e) {
			log.error("SCCDataService::getProfileInformationById() - Exception[{}] ", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Is this tenant, or else this profile, using VCC disposition codes.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param profileId The profile id
	 * @return if this tenant or profile is using VCC vs 5Nine dispositions
	 */
	public boolean checkUnifiedDisposition(Long tenantId, Long profileId) {
		// The tenant setting wins. The main database is read first, and a true there returns
		// without running the profile query. Example: tenant 0 with profile 1 gives true, and
		// tenant 0 with profile 0 gives false. An error in either query returns false.
		Boolean tenantValue = false;
		Boolean profileValue = false;
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
			tenantValue = dao.queryForObject(
					"SELECT t.vccDispositionOnly as tenantVCCDispositionOnly " +
							"FROM tenants t " +
							"WHERE t.id = ? ",
					new Object[]{tenantId},
					(rs, paramInt) -> (rs.getInt("tenantVCCDispositionOnly") == 1));
		} catch (Exception e) {
			log.error("SCCDataService::checkUnifiedDisposition() - Exception in tenant - tenantId[{}]", tenantId, e);
			return false;
		}
		if (Boolean.TRUE.equals(tenantValue)) {
			return true;
		}

		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			profileValue = dao.queryForObject(
					"SELECT p.vccDispositionOnly as profileVCCDispositionOnly " +
							"FROM profiles p " +
							"WHERE p.tenantId = ? and p.id = ?",
					new Object[]{tenantId, profileId},
					(rs, paramInt) -> (rs.getInt("profileVCCDispositionOnly") == 1));
		} catch (Exception e) {
			log.error("SCCDataService::checkUnifiedDisposition() - Exception in profile - tenantId[{}]", tenantId, e);
			return false;
		}
		return Boolean.TRUE.equals(profileValue);
	}

	/**
	 * Load profile information given an id.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param profileId The profile id
	 * @param options The ProfileOptions to initialize
	 * @return The ProfileOptions initialized with the profile information
	 */
	public ProfileOptions loadProfileOptions(Long tenantId, Long profileId, ProfileOptions options) {

		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// Fills the caller's options object in place and returns it, or returns null on
			// failure. For each media, an auto-accept profile reports its accept time as -1.
			// Example: chatAutoAccept 1 gives chatTimeToAccept -1, whatever the stored time is.
			// Chat and mail settings come from left joins, so a profile without them still loads
			// with those columns NULL.
			return dao.queryForObject(
					"SELECT ASenable, " +
							"    AShistoricalAgeForAgentMatchInDays, " +
							"    groupid, " +
							"    chatprofiles.waitMessage, " +
							"    chatprofiles.dynamicWaitMessage, " +
							"    chatprofiles.noServiceMessage, " +
							"    chatprofiles.terminateMessage, " +
							"    chatprofiles.transferMessage, " +
							"    chatprofiles.welcomeMessage, " +
							"    chatprofiles.enableChatRequeue, " +
							"    chatprofiles.chatRequeueIdleTime, " +
							"    chatprofiles.previewContactEditAllowed, " +
							"    mailaccounts.enableAutoPushback, " +
							"    mailaccounts.autoPushback4LoggedinUsers, " +
							"    mailaccounts.autoPushbackInterval, " +
							"    mailaccounts.replyEmailAddress, " +
							"    chatprofiles.sendChatToCustomer, " +
							"    chatprofiles.sendChatEmailAddresses, " +
							"    chatprofiles.enableComfortMessage, " +
							"    chatprofiles.comfortMessageTimeout, " +
							"    chatprofiles.comfortMessage, " +
							"    chatprofiles.enableAutoClose, " +
							"    chatprofiles.customerIdleTimeout, " +
							"    chatprofiles.autoCloseWarnMessage, " +
							"    chatprofiles.autoCloseMessage, " +
							"    chatprofiles.enableCustomerRequestChatTranscript," +
							"    chatprofiles.chatbotTimeoutMessage," +
							"    chatprofiles.enableRoutingAfterBusinessHours," +
							"    chatprofiles.enableRoutingWhenNoAgentsAreLoggedIn," +
							"    chatprofiles.enableRoutingABHAsyncMessages, " +
							"    chatprofiles.enableRoutingNoAgentsAsyncMessages, " +
							"    IF(profiles.chatAutoAccept, -1, profiles.chatTimeToAccept) AS chatTimeToAccept, " +
							"    IF(profiles.emailAutoAccept, -1, profiles.emailTimeToAccept) AS emailTimeToAccept, " +
							"    IF(profiles.socialAutoAccept, -1, profiles.socialTimeToAccept) AS socialTimeToAccept, " +
							" profiles.vccDispositionOnly as profileVCCDispositionOnly, " +
							" profiles.five9ProfileId as campaignId " +
							" FROM profiles " +
							"LEFT JOIN chatprofiles ON chatprofiles.id = profiles.id " +
							"LEFT JOIN mailaccounts ON mailaccounts.profileid = profiles.id " +
							" WHERE profiles.id = ? ",
					new Object[]{profileId},
					(rs, paramInt) -> {
						options.initOptions(rs);
						return options;
					});
		} catch (Exception e) {
			log.error("SCCDataService::loadProfileOptions() - Exception - tenantId[{}] profileId[{}]",
					tenantId, profileId, e);
			return null;
		}
	}

	/**
	 * Get the time item was responded to by user.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param interactionId The interaction id
	 * @return The time the interaction was responded to
	 */
	public Long getRespondedDate(Long tenantId, String interactionId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// Returns -1 on a null result or failure. A NULL resDate reads as 0.
			Long result = dao.queryForObject("SELECT resDate FROM socialitems WHERE id = ?", new Object[]{interactionId},
					(rs, paramInt) -> rs.getLong("resDate"));
			return (result != null ? result : -1L);
		} catch (Exception e) {
			log.error("SCCDataService::getRespondedDate() - Exception - tenantId[{}] id[{}]", tenantId, interactionId, e);
			return -1L;
		}
	}

	/**
	 * Add a user to itemsConferences table.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param itemId The item id
	 * @param userId The user id
	 * @param participantRole The user's role in the conference
	 * @return True if successful
	 */
	public boolean insertItemsConferences(Long tenantId, String itemId, Long userId, ConferenceParticipantRole participantRole) {

		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
			// INSERT IGNORE turns a duplicate participant into 0 affected rows, so the result is
			// true only for a new row. assignedTime is stored in epoch seconds.
			int affectedRows = dao.update("INSERT IGNORE INTO itemsConferences " +
							"(tenantId, interactionId, userId, userRole, assignedTime) VALUES (?, ?, ?, ?, ?)",
					tenantId, itemId, userId, participantRole.toString(), System.currentTimeMillis() / 1000);
			log.debug("tenantId[{}] itemId[{}] userId[{}] participantRole[{}] affected rows [{}]", tenantId, itemId,
					userId, participantRole, affectedRows);
			return affectedRows == 1;
		} catch (Exception e) {
			log.error("SCCDataService::upsertItemsConferences() - Exception[{}] ", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Query itemsConferences for an interaction and participant role, and return a list of users (ie, participants)
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param interactionId The interaction id
	 * @param role What role to look for
	 * @return List of ConferenceParticipant objects
	 */
	public List<ConferenceParticipant> loadUsersConferencesByItem(Long tenantId, String interactionId,
																  ConferenceParticipantRole role) {
		// COALESCE(?, userRole) makes a null role match every role, so passing null lists all
		// participants of the item.
		return loadUsersConferencesByItemCommon(tenantId, interactionId, role, "SELECT userId, userRole FROM itemsConferences " +
				"WHERE tenantId = ? AND interactionId = ? AND userRole = COALESCE(?, userRole)");
	}

	/**
	 * Get the participants of an interaction in a role, identified by their VCC user ids.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param interactionId The interaction id
	 * @param role The role the user is playing
	 * @return List of ConferenceParticipant objects
	 */
	public List<ConferenceParticipant> loadUsersConferencesWithVccIdByItem(Long tenantId, String interactionId,
																		   ConferenceParticipantRole role) {
		// Returns each participant's five9userId under the alias userId, so the shared mapper can
		// read it, and skips deleted users.
		return loadUsersConferencesByItemCommon(tenantId, interactionId, role, "SELECT u.five9userId as userId, ic" +
				".userRole as userRole FROM users u, itemsConferences ic WHERE u.tenantId = ? AND ic.interactionId = ? " +
				"AND u.tenantId = ic.tenantId AND u.deletionTime = 0 AND u.id = ic.userId AND ic.userRole = COALESCE(?, userRole);");
	}

        /**
     * Loads users which are currently in the conference by item.
     * 
     * @param tenantId tenant identifier
     * @param itemId item identifier
     * @param querySql user's conferences query for specific tenant
     * @return collection of users in the conference
     */
    private List<ConferenceParticipant> loadUsersConferencesByItemCommon(final Long tenantId, final String itemId, final ConferenceParticipantRole role, final String querySql) {
    	// The query must take tenant, item and role in that order, and select userId and userRole.
    	// An unknown role string makes valueOf throw, and the whole call then returns an empty
    	// list.
    	try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
    		return dao.query(querySql, new Object[] { tenantId, itemId, role != null ? role.toString() : null}, SCCDataService::createConferenceParticipant);
    	} catch (Exception exc) {
            log.error("SCCDataService::loadUsersConferencesByItem() - Exception[{}] ", exc.getMessage(), exc);
    		return Collections.emptyList();
    	}
    }
        
    /**
     * Returns the distinct users holding the role in chats that are not terminated. The inner
     * joins require both a socialitems row and a chatitems row.
     */
    public  List<Long> loadUsersConferencesByTenant(final Long tenantId, final ConferenceParticipantRole participantRole) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
	        return dao.query("SELECT ic.userId " + 
	        		" FROM itemsConferences ic " +
	        		"INNER JOIN socialitems s on ic.interactionId = s.id AND ic.tenantId = s.tenantId" +
	        		" INNER JOIN chatitems on ic.interactionId = chatitems.id AND ic.tenantId = chatitems.tenantId" +
	        		" WHERE ic.tenantId = ? AND ic.userRole = ? AND chatitems.wasTerminated = 0" +
	        		" GROUP BY ic.userId", new Object[] {tenantId, participantRole.toString()}, (rs, rowNum) -> rs.getLong("userId"));
        } catch (Exception exc) {
            log.error("SCCDataService::loadUsersConferencesByTenant() - Exception[{}] ", exc.getMessage(), exc);
            return Collections.emptyList();
        }
    }
        
    /**
     * Although socialitems and chatitems are left joined, the condition on wasTerminated discards
     * items that have no chatitems row.
     */
    public  List<String> loadItemsConferencesByUserEx(final Long tenantId, final Long userId, final ConferenceParticipantRole participantRole) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
        // only items whose chat was not terminated
	        return dao.query("SELECT ic.interactionId FROM itemsConferences ic "
					+ "LEFT JOIN socialitems s on ic.interactionId = s.id "
					+ "LEFT JOIN chatitems on ic.interactionId = chatitems.id "
					+ " WHERE ic.tenantId = ? AND ic.userId = ? AND ic.userRole = ? AND chatitems.wasTerminated = 0", new Object[] {tenantId, userId, participantRole.toString()}, 
	        		(rs, rowNum) -> rs.getString("interactionId"));
        } catch(Exception exc) {
            log.error("SCCDataService::loadItemsConferencesByUserEx() - Exception[{}] ", exc.getMessage(), exc);
            return Collections.emptyList();
        }
    }    
    
    /**
     * Removes one user's role on an item. Returns true only when a row was deleted.
     */
    public  boolean deleteItemsConferencesByUser(final Long tenantId, final String itemId, final Long userId, final ConferenceParticipantRole participantRole) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
        	final int affectedRows = dao.update("DELETE FROM itemsConferences WHERE tenantId = ? AND interactionId = ? AND userId = ? AND userRole = ?", new Object[] {tenantId, itemId, userId, participantRole.toString()});
        	log.debug("tenantId[{}] itemId[{}] userId[{}] participantRole[{}] affected rows [{}]", tenantId, itemId, userId, participantRole, affectedRows);
        	return affectedRows > 0;
        } catch(Exception exc) {
            log.error("SCCDataService::deleteItemsConferencesByUser() - Exception[{}] ", exc.getMessage(), exc);
            return false;
        }
    }    
    
    /**
     * Removes every participant holding the role on the item. Returns true when at least one row
     * was deleted.
     */
    public  boolean deleteItemsConferences(final Long tenantId, final String itemId, final ConferenceParticipantRole participantRole) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
        	final int affectedRows = dao.update("DELETE FROM itemsConferences WHERE tenantId = ? AND interactionId = ? AND userRole = ?", new Object[] {tenantId, itemId, participantRole.toString()});
        	log.debug("tenantId[{}] itemId[{}] affected rows [{}]", tenantId, itemId, affectedRows);
        	return affectedRows > 0;
        } catch(Exception exc) {
            log.error("SCCDataService::deleteItemsConferences() - Exception[{}] ", exc.getMessage(), exc);
            return false;
        }
    }
    
    public Set<Long> getConferenceParticipants(final Long tenantId, final String itemId) {
    	// Reads through the report connection and collapses repeats into a set. An empty set means
    	// either no participants or a failure.
    	try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.REPORT_CONN)) {
	        final List<Long> participants = dao.query("SELECT userId FROM itemsConferences WHERE tenantId = ? AND interactionId = ?", 
	        		new Object[] {tenantId, itemId}, (rs, rowNum) -> rs.getLong("userId"));
	        return new HashSet<Long>(participants);
        } catch (Exception exc) {
            log.error("SCCDataService::getConferenceParticipants() - Exception[{}] ", exc.getMessage(), exc);
            return Collections.emptySet();
        }
    }

    /**
     * Returns orphaned chats that could be abandoned.
     *
     * @param tenantId tenant identifier
     * @return found orphaned chats
     */
    public Set<String> getOrphanedChatsToAbandon(Long tenantId) {
        log.trace("- Query[{}]", AgentConsoleQueries.QRY_ORPHANED_CHATS);

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.REPORT_CONN)) {
            // The prepared orphan query takes only the tenant id. Results are deduplicated into a
            // set, which is empty on failure.
            final List<String> socialItems = dao.query(AgentConsoleQueries.QRY_ORPHANED_CHATS, new Object[] { tenantId }, (rs, rowNum) -> rs.getString("id"));
            return new HashSet<>(socialItems);
        } catch (Exception exc) {
            log.error("Failed to query orphaned chats to abandon", exc);
            return Collections.emptySet();
        }
    }
    
    public Set<String> getOrphanedIVRChatInteractionsToReroute(Long tenantId, Long expiredChatInteractionInIVRTime) {
    	try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.REPORT_CONN)) {
    		// The prepared query takes the tenant id and then the expiry value. Results are
    		// deduplicated like the abandon list above.
    		final List<String> socialItems = dao.query(AgentConsoleQueries.QRY_ORPHANED_CHAT_INTERACTIONS_FROM_IVR, new Object[] { tenantId, expiredChatInteractionInIVRTime }, (rs, rowNum) -> rs.getString("id"));
    		return new HashSet<>(socialItems);
    	} catch (Exception exc) {
    		log.error("Failed to query orphaned IVR interactions to reroute", exc);
    		return Collections.emptySet();
    	}
    }

    /**
     * Finds the author account by handle (the user column) and account type within the tenant.
     * Returns null on failure.
     */
    public String getAuthorIdFromAccountByHandleAndType(Long tenantId, String handleId, String type ){
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT id FROM authoraccounts WHERE tenantId = ? AND user = ? AND type = ?",
                    new Object[]{tenantId, handleId, type}, (rs, row) -> rs.getString("id"));
        }catch(Exception e){
            log.error(
                    "SCCDataService::getAuthorIdFromAccountByHandleAndType() - Exception - tenantId[{}]",
                    tenantId, e);
            return null;
        }
    }
 

    /**
     * Creates conference participant from current record in result set.
     * 
     * @param resultSet result set with current record with participant data
     * @param rowNum number of processed row
     * @return create conference participant object
     * @throws SQLException
     */
    private static ConferenceParticipant createConferenceParticipant(final ResultSet resultSet, final int rowNum) throws SQLException {
        // userRole must spell a ConferenceParticipantRole constant exactly, because valueOf is
        // case-sensitive and throws otherwise.
        return new ConferenceParticipant(resultSet.getLong("userId"), ConferenceParticipantRole.valueOf(resultSet.getString("userRole")));
    }

    /**
     * For import action, loads by given filters list of authors
     *
     * @param tenantId tenant identifier
     * @param query query to be executed to get authors
     * @param vccDomainId VCC domain identifier
     * @param mapOfVCCFieldIds map of available field identifiers for item. field ids have the purpose to identify how to read a field value from
     *                         VCC response when item is extracted
     * @param emailCustomField name of custom field which is used to read email
     * @param emailCustomFieldId identifier used at defined custom field
     * @return author list
     */
    @SuppressWarnings("unchecked")
    public List<Author> loadAuthorsFromDB(Long tenantId, String query, String vccDomainId,
                                          Map<String, String> mapOfVCCFieldIds, String emailCustomField,
                                          String emailCustomFieldId) {
        // The caller's query takes only the tenant id and must select id, firstName, lastName,
        // email and imageURL. The field-id map and the email field settings are handed to each
        // Author.
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query, new Object[] { tenantId }, (rs, rowNum) -> {
                Author author = new Author(tenantId.toString(), rs.getString("id"), vccDomainId,
                        mapOfVCCFieldIds, emailCustomField, emailCustomFieldId);
                author.setFname(rs.getString("firstName"));
                author.setLname(rs.getString("lastName"));
                author.setEmail(rs.getString("email"));
                author.setImageURL(rs.getString("imageURL"));
                return author;
            });
        } catch (Exception exc) {
            log.error("SCCDataService::loadAuthorsFromDB() - Exception[{}] ", exc.getMessage(), exc);
            return Collections.emptyList();
        }
    }

    /**
     *
     * Loads author object by its id
     *
     * @param tenantId tenant identifier
     * @param vccDomainId VCC domain identifier
     * @param id author's identifier
     * @return author object
     */
    public Author loadAuthorById(Long tenantId, Long vccDomainId, String id){
        // Selects all author and contact columns so AuthorRowMapper can read five9Id in its domain
        // branch. Deleted authors are skipped.
        final String query="SELECT a.*, c.* FROM author a " +
                           "left join contacts c on a.personId=c.personId " +
                           "WHERE a.tenantid = ? AND a.id = ? AND a.deletionTime=0";
        try(F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)){
           return dao.queryForObject( query, new Object[] { tenantId, id },
                                     new AuthorRowMapper(tenantId,vccDomainId,null) );
        }
        catch(Exception exc){
            log.error("SCCDataService::loadAuthorById() - Exception[{}] ", exc.getMessage(), exc);
            return null;
        }
    }

    /**
     * Load author by AuthorID.
     *
     * @param tenantId   tenant identifier
     * @param query      query for getting author item by id
     * @param authorId   id of the author
     * @return found author
     */
    public Author loadAuthorByAuthorId(final Long tenantId, final String query, String authorId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // Uses the tenant-only mapper. The caller's query must therefore select
            // influenceScore, birthday and locationName, and the email comes from the empty
            // override rather than from the row.
            return dao.queryForObject(query, new Object[]{tenantId, authorId},
                    new AuthorRowMapper(tenantId));
        } catch (Exception exc) {
            log.error("SCCDataService::loadAuthorByAuthorId() - Exception[{}] ", exc.getMessage(), exc);
            return null;
        }
    }

    /**
     * Loads author by its email.
     *
     * @param tenantId tenant identifier
     * @param query query for getting author item based on email address
     * @param vccDomainId VCC domain identifier
     * @param email email address to be used at lookup
     * @return found author item or null if author is not found
     */
    public Author loadAuthorByEmail(final Long tenantId, final String query, Long vccDomainId, final String email) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The mapper receives the searched email as its override, so the result carries that
            // address in place of the row's email column.
            return dao.queryForObject(query, new Object[] { tenantId, email },
                    new AuthorRowMapper(tenantId,vccDomainId, email));
        } catch (Exception exc) {
            log.error("SCCDataService::loadAuthorByEmail() - Exception[{}] ", exc.getMessage(), exc);
            return null;
        }
    }

    /**
     *
     * Verifies if an author exist or not
     *
     * @param tenantId tenant identifier
     * @param query query for searching author based on id and tenant id
     * @param authorId author identifier
     * @return if author does not exist it returns -1, else the tenantId
     */
    public Long authorExists( final Long tenantId, final String query, String authorId){
        try(F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)){
            // The caller's query must take tenantId and authorId and select tenantId. A NULL value
            // in that column reads as 0.
            Long result=  dao.queryForObject(query,new Object[] { tenantId, authorId },
                              (rs, rowNum) -> rs.getLong("tenantId"));
            return result!=null? result : -1;
        }
        catch(Exception e){
            log.error("SCCDataService::authorExists() - Exception - tenantId[{}]", tenantId,e);
        }
        return -1L;
    }
    
    /**
     * Read from database item info needed for VCC Report
     * @param tenantId tenant identifier
     * @param itemId item identifier
     * @param bNewEmail true if item is a new email
     * @param toEmail email address required for such item
     * @return item object keeps data for VCC report
     */
    public VccReportData getItemForVCCReport(Long tenantId, String itemId, boolean bNewEmail, String toEmail) {
        // Sentiment flags: a non-null manualSentiment decides the sign, and otherwise
        // sentimentScore does. Example: manual NULL with score -2 sets negative; manual 0 with
        // score 5 sets neutral; both NULL also count as neutral. The first agent response is
        // joined only for the user now working the item.
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // disposition info is also looked up in socialitems_ext
            final String query =
                    "SELECT  " +
                    "socialitems.url as senderEmail, " +
                    "socialitems.workedById, " +
                    "socialitems.profileId, " +
                    "socialitems.parentId, " +
                    "socialitems.startTime, " +
                    "socialitems.assignedTime, " +
                    "socialitems.resDate,  " +
                    "firstresponse.replyTime as FRP, " +
                    "firstagentresponse.replyTime as FARP, " +
                    "socialitems.lastDispositionId, " +
                    "socialitems.mediaType, " +
                    "socialitems.previewEngaged, socialitems.previewOffer, " +
                    "socialitems.submediaType, " +
                    "socialitems.analyticsProvider, " +
                    "ifnull(ext.dispositionId, socialitems.dispositionId) AS dispositionId, " +
                    "socialitems.personId, " +
                    "socialitems.source,  " +
                    "socialitems.socialItemId as external_id,  " +
                    "socialitems.authorAccount as authorAccount, " +
                    "socialitems.dispositionTime, " +
                    "socialitems.wasResponded as wasResponded, " +
                    "socialitems.decisionTime, " +
                    "users.five9userid, " +
                    "author.email as customerEmail,  " +
                    "author.name as customerName, " +
                    "profiles.five9ProfileId, " +
                    "profiles.name as profilename, " +
                    "g.five9id as five9SkillId, " +
                    "ext.is_unified_disposition as unifiedDisposition,  " +
                    
                    "if( " +
                            "( " +
                                "( manualSentiment is not null AND manualSentiment > 0) " +
                                    " OR " +
                                "( manualSentiment is  null AND sentimentScore > 0) " +
                            ")," +
                            "1,0" +
                    ") as positive,  " +
                    
                    "if( " +
                            "( " +
                            "( manualSentiment is not null AND manualSentiment = 0) " +
                            " OR " +
                            "( manualSentiment is  null AND sentimentScore = 0) " +
                            " OR " +
                            "( manualSentiment is  null AND sentimentScore is null) " +
                        ")," +
                        "1,0" +
                    ") as neutral,  " +
                    
                    "if( " +
                            "( " +
                                "( manualSentiment is not null AND manualSentiment < 0) " +
                                    " OR " +
                                "( manualSentiment is  null AND sentimentScore < 0) " +
                            ")," +
                            "1,0" +
                    ") as negative,  " +
                    "socialitemsdata.replyData as socialitemsdata_replydata, " +
                    "socialitems.title, " +
                    "ext.is_unified_disposition as isUnifiedDisposition " +
                    
                    "FROM socialitems " +
                    "LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
                    "LEFT JOIN firstresponse   ON socialitems.id = firstresponse.id " +
                    "LEFT JOIN firstagentresponse " +
                        "ON socialitems.id = firstagentresponse.socialitemid and firstagentresponse.userId = socialitems.workedById " +
                    "LEFT JOIN users           ON socialitems.workedById = users.id " +
                    "LEFT JOIN profiles        ON socialitems.profileId = profiles.id " +
                    "LEFT JOIN `groups` g      ON socialitems.groupId = g.id " +
                    "LEFT JOIN author          ON socialitems.personId = author.id " +
                    "LEFT JOIN socialitemsdata  ON socialitems.id = socialitemsdata.id " +
                    "LEFT JOIN socialitems_ext ext ON  socialitems.id = ext.socialitems_id " +
                    "WHERE socialitems.id = ? "; 

            // Row mapping is delegated to VccReportDataRowMapper, together with the new-email flag
            // and the address.
            return dao.queryForObject(query, new Object[] { itemId }, new VccReportDataRowMapper(bNewEmail, toEmail));
    	} catch (Exception exc) {
            log.error("SCCDataService::getItemForVCCReport() - Exception - tenantId[{}]", tenantId, exc);
            return null;    		
    	}
	}

    /**
     * Returns empty text for a null name but null on failure, so the two cases can be told apart.
     */
    public String getTenantDispositionName(Long tenantId, Long dispositionId) {
        try(F9JdbcDao dao=dbAccessSvc.getSccCustomerDao(tenantId,DBConnType.READ_CONN)) {
            String result=dao.queryForObject("select disposition from dispositions where id = ? AND tenantId = ?",
                    new Object[]{dispositionId, tenantId},
                    (rs,rowNum)->rs.getString("disposition"));
            return result!=null ? result : "";
        }
        catch(Exception exc){
            log.error("SCCDataService:: getTenantDispositionName - Exception - tenantId[{}]",tenantId,exc);
            return null;
        }
    }

/**
* Get a collection with the working hours of a tenant.
* @param tenantId tenant identifier to retrieve working hours for
* @return the collection with the working hours of a tenant on success or empty list on any exception
*/
   public List<WorkingDay> loadTenantWorkingHours(final Long tenantId) {
       try(F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
           // Each row holds one day's start and end hour and minute. Returns an empty list on
           // failure.
           return dao.query("SELECT day,startHour,startMin,endHour,endMin FROM tenantworkinghours WHERE tenantId = ?",
                   new Object[] { tenantId },
                   (rs, rowNum) -> new WorkingDay(rs.getInt("day"), rs.getInt("startHour"), rs.getInt("startMin"),
                           rs.getInt("endHour"), rs.getInt("endMin")));
       } catch (Exception exc) {
           log.error("SCCDataService::loadTenantWorkingHours() - Exception[{}] ", exc.getMessage(), exc);
           return Collections.emptyList();
       }
   }

    public List<DateTime> loadTenantHolidays(Long tenantId, DateTimeZone dtz) {
        final String query = "SELECT holidayTime FROM tenantholidays WHERE tenantId = ?";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // holidayTime is in epoch seconds; it is scaled to milliseconds and truncated to the
            // start of that day in dtz. Example: an instant one hour after UTC midnight maps, in a
            // zone two hours behind UTC, to the start of the previous day.
            return dao.query(query, new Object[]{tenantId}, (resultSet, rowNum) ->
                    new DateTime(resultSet.getLong("holidayTime") * 1000, dtz).withTimeAtStartOfDay());
        } catch (Exception e) {
            log.error("SCCDataService::loadTenantHolidays() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Runs caller SQL with the given args on the write connection. Returns true only when at least
     * one row changed, so a statement that matches nothing also gives false.
     */
    public boolean updateSCCWithQuery(Long tenantId, String query, Object... args) {
        log.trace("SCCDataService::updateSCCWithQuery() - tenantId[{}] query[{}] - args[{}]", tenantId, query, args);
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            int updatedRows = dao.update(query, args);
            return updatedRows > 0;
        } catch (Exception e) {
            log.error("SCCDataService::updateSCCWithQuery() - Exception[{}] ", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns the raw groups column of the user's active login, or null on failure.
     */
    public String loadAgentActiveGroups(Long tenantId, Long userId) {
        final String listGroupQuery = "SELECT `groups` FROM activelogins  WHERE tenantId = ? AND userId = ?";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(listGroupQuery, new Object[]{tenantId, userId}, (resultSet, i) -> resultSet.getString("groups"));
        } catch (Exception e) {
            log.error("SCCDataService::loadAgentActiveGroups() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Loads agents that have an activelogins row, then fetches the tenant settings once from the
     * main database and copies them onto each agent. If the settings cannot be loaded, the result
     * is empty even though agents were found.
     */
    public List<Agent> loadAllLoggedInAgents(Long tenantId) {
        final String query = "SELECT users.id,users.email,users.fname,users.lname,users.role,users.tenantId, " +
                "users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, users.chatName, " +
                "users.accessTokenTTL,users.chatWelcomeMessage,users.chatTerminateMessage,users.five9userId, " +
                "users.maxChat,users.maxEmail, users.maxSocial, users.maxOnlineWorkitem, users.maxOfflineWorkitem, " +
                "users.maxCase, users.maxSMS, users.externalUserId, users.rightNowChatId, users.externalId, " +
                "activelogins.groups, telligentusers.username " +
                "FROM users join activelogins on activelogins.userid = users.id " +
                "left join telligentusers ON telligentusers.userid = users.id " +
                "WHERE users.tenantId = ?";
        final List<Agent> agents;
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            agents = dao.query(query, new Object[]{tenantId}, new AgentRowMapper(true));
        } catch (Exception e) {
            log.error("SCCDataService::loadAllLoggedInAgents() - Exception[{}] ", e.getMessage(), e);
            return Collections.emptyList();
        }
        AgentTenantSettings tenantSettings = loadTenantSettingsForAgent(tenantId);
        if (tenantSettings == null) {
            return Collections.emptyList();
        }

        for (Agent agent : agents) {
            applyTenantSettings(tenantSettings, agent);
        }
        return agents;

    }

    /**
     * Loads the filter settings of each logged-in agent of the tenant, skipping deleted filters.
     */
    public List<AgentSettings> loadAllLoggedInAgentsSetting(Long tenantId) {
        final String settingsQuery = "SELECT id, activelogins.tenantId, lockByUserId,lockByDate,isFIFO,daterangeStart," +
                "daterangeEnd,profileId,refreshRate,dispositionId,clusterId,isSpam,isSentiment,priority,includeMine,autoLock," +
                "sortInfluence,dispositions,clusters,profiles,spams,priorities,sentiments,chatACDtype,emailACDtype," +
                "socialACDtype,onlineWorkitemACDtype,offlineWorkitemACDtype,caseACDtype,smsACDtype " +
                "FROM usersfilter JOIN activelogins ON usersfilter.id = activelogins.userId " +
                "WHERE usersfilter.deletionTime = 0 AND activelogins.tenantId = ?";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(settingsQuery, new Object[]{tenantId}, new AgentSettingsRowMapper(true));
        } catch (Exception e) {
            log.error("SCCDataService::loadAllLoggedInAgentsSetting() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public AgentTenantSettings loadTenantSettingsForAgent(Long tenantId) {
        // Reads the tenant-level fields that applyTenantSettings copies onto agents. Returns null
        // on failure.
        final String query = "SELECT tenants.id, tenants.telligentVersion, " +
                "tenants.withReplyAuthorCheck,tenants.showContentSearch, " +
                "tenants.rnEndPoint, tenants.rnUsername, tenants.rnPassword," +
                "tenants.rnPasswordVaultId, tenants.name " +
                "FROM tenants " +
                "WHERE id = ?";

        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{tenantId}, new AgentTenantSettingsRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::loadTenantSettingsForAgent() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }


    /**
     * Loads one user by id and then applies the tenant settings. Returns null if either query
     * fails. If the user query yields null, settings are not loaded and null is returned.
     */
    public Agent loadAgent(Long tenantId, Long userId) {
        final Agent agent;
        final String agentQuery = " SELECT users.id,users.email,users.fname,users.lname,users.role,users.tenantId, " +
                " users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, users.chatName, " +
                "users.accessTokenTTL,users.chatWelcomeMessage,users.chatTerminateMessage,users.five9userId, " +
                "users.maxChat,users.maxEmail, users.maxSocial, users.maxOnlineWorkitem, users.maxOfflineWorkitem, " +
                "users.maxCase, users.maxSMS, users.externalUserId, users.rightNowChatId, users.externalId, " +
                "telligentusers.username  FROM users left join  telligentusers ON telligentusers.userid = users.id WHERE users.id = ?";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            agent = dao.queryForObject(agentQuery, new Object[]{userId}, new AgentRowMapper(false));
        } catch (Exception e) {
            log.error("SCCDataService::loadAgent() - Exception[{}] ", e.getMessage(), e);
            return null;
        }
        if (agent != null) {
            AgentTenantSettings tenantSettings = loadTenantSettingsForAgent(tenantId);
            if (tenantSettings == null) {
                return null;
            }
            applyTenantSettings(tenantSettings, agent);
        }
        return agent;
    }

    /**
     * Overwrites the agent's tenant id and tenant-wide fields with values from the tenants row.
     * Both agent loaders call it after row mapping.
     */
    private void applyTenantSettings(AgentTenantSettings tenantSettings, Agent agent) {
        agent.setTenantId(tenantSettings.getTenantId());
        agent.setTelligentVersion(tenantSettings.getTelligentVersion());
        agent.setWithReplyAuthorCheck(tenantSettings.getWithReplyAuthorCheck());
        agent.setShowContentSearch(tenantSettings.getShowContentSearch());
        agent.setRnEndPoint(tenantSettings.getRnEndPoint());
        agent.setRnUsername(tenantSettings.getRnUsername());
        agent.setRnPassword(tenantSettings.getRnPassword());
        agent.setRnPasswordVaultId(tenantSettings.getRnPasswordVaultId());
        agent.setTenantName(tenantSettings.getTenantName());
    }

    /**
     * Loads the filter settings for one user. A deleted filter yields no result.
     */
    public AgentSettings loadAgentSetting(Long tenantId, Long userId) {
        final String agentQuery
                = "SELECT lockByUserId,lockByDate,isFIFO,daterangeStart,daterangeEnd,profileId,refreshRate,dispositionId,"
                + "clusterId,isSpam,isSentiment,priority,includeMine,autoLock,sortInfluence,dispositions,clusters,"
                + "profiles,spams,priorities,sentiments,chatACDtype,emailACDtype,socialACDtype,onlineWorkitemACDtype,"
                + "offlineWorkitemACDtype,smsACDtype,caseACDtype FROM usersfilter WHERE id = ? AND deletionTime = 0";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(agentQuery, new Object[]{userId}, new AgentSettingsRowMapper(false, tenantId));
        } catch (Exception e) {
            log.error("SCCDataService::loadAgentSetting() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The caller query takes itemId then userId and selects id. Returns that id, or null on
     * failure.
     */
    public String itemActiveWithAgent(Long tenantId, String query, String itemId, Long userId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query,
                    new Object[]{itemId, userId}, (resultSet, rowNum) -> resultSet.getString("id"));
        } catch (Exception e) {
            log.error("SCCDataService::itemActiveWithAgent() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The caller query takes itemId and selects the reply time under the name rt. Returns null on
     * failure.
     */
    public Long itemReplyTime(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query,
                    new Object[]{itemId}, (resultSet, rowNum) -> resultSet.getLong("rt"));
        } catch (Exception e) {
            log.error("SCCDataService::itemReplyTime() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The caller query has no parameters and must name its result column count. Returns 0 both for
     * a null result and for a failure.
     */
    public Integer countRecords(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Integer result = dao.queryForObject(query,
                    new Object[]{}, (resultSet, rowNum) -> resultSet.getInt("count"));
            return result != null ? result.intValue() : 0;
        } catch (Exception e) {
            log.error("SCCDataService::countRecords() - Exception[{}] ", e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Only the columns of the requested media are read. Chat, email and social need both the
     * enabled flag and the maximum above 0; case needs only maxCase above 0. Example: email with
     * emailEnabled 1 and maxEmail 0 gives false. Any other media type gives false.
     */
    public boolean isMediaEnabledById(Long tenantId, String query, int mediaType, Long userId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Integer result = dao.queryForObject(query, new Object[]{tenantId, userId}, (resultSet, rowNum) -> {
                if (mediaType == MediaType.CHAT.getId()) {
                    if (resultSet.getLong("chatEnabled") > 0 && resultSet.getLong("maxChat") > 0) {
                        log.debug(" CHAT enabled");
                        return 1;
                    }
                }
                if (mediaType == MediaType.EMAIL.getId()) {
                    if (resultSet.getLong("emailEnabled") > 0 && resultSet.getLong("maxEmail") > 0) {
                        log.debug(" EMAIL enabled");
                        return 1;
                    }
                }
                if (mediaType == MediaType.SOCIAL.getId()) {
                    if (resultSet.getLong("socialEnabled") > 0 && resultSet.getLong("maxSocial") > 0) {
                        log.debug(" SOCIAL enabled");
                        return 1;
                    }
                }
                if (mediaType == MediaType.CASE.getId()) {
                    if (resultSet.getLong("maxCase") > 0) {
                        log.debug(" Case enabled");
                        return 1;
                    }
                }
                return 0;
            });
            return result != null && result > 0;
        } catch (Exception e) {
            log.error("SCCDataService::isMediaEnabledById() - Exception - tenantId[{}]", tenantId, e);
        }
        return false;
    }

    /**
     * Only chat and email are consulted. Other media types, missing rows and failures give false.
     */
    public boolean areInteractionsAllowedOnCall(long tenantId, int mediaType) {
        String query = " SELECT allowEmailsOnCall, allowChatsOnCall FROM tenants WHERE id = ? AND deletionTime = 0";
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{tenantId}, (resultSet, rowNum) -> {
                if (mediaType == MediaType.CHAT.getId() && resultSet.getLong("allowChatsOnCall") > 0) {
                    log.debug(" CHAT enabled on call");
                    return true;
                }
                if (mediaType == MediaType.EMAIL.getId() && resultSet.getLong("allowEmailsOnCall") > 0) {
                    log.debug(" EMAIL enabled on call");
                    return true;
                }
                return false;
            });
        } catch (Exception e) {
            log.error("SCCDataService::areInteractionsAllowedOnCall() - Exception - tenantId[{}]", tenantId, e);
        }
        return false;
    }

    /**
     * autoPushbackInterval is stored in minutes and converted to seconds, so 15 becomes 900. The
     * optional column is read only when the flag is set, so queries without that column work when
     * it is false.
     */
    public List<AutoPushItem> getAutoPushItem(Long tenantId, String query, Long userId, boolean addAutoPushback4LoggedinUsers) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query, new Object[]{tenantId, userId}, (resultSet, rowNum) -> {
                AutoPushItem autoPushItem = new AutoPushItem(
                        resultSet.getString("id"),
                        resultSet.getString("title"),
                        resultSet.getLong("profileid"),
                        resultSet.getLong("assignedTime"),
                        null,
                        resultSet.getInt("autoPushbackInterval") * 60);
                if (addAutoPushback4LoggedinUsers) {
                    autoPushItem.setAutoPushback4LoggedinUsers(resultSet.getInt("autoPushback4LoggedinUsers"));
                }
                return autoPushItem;
            });

        } catch (Exception e) {
            log.error("SCCDataService::getAutoPushItem() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }


    /**
     * Runs a caller query without parameters that returns parentId and rt pairs. Returns an empty
     * list on failure.
     */
    public List<ItemReplyTime> getItemReplyTime(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query, new Object[]{}, (resultSet, rowNum) -> {
                return new ItemReplyTime(resultSet.getString("parentId"),
                        resultSet.getLong("rt"));
            });
        } catch (Exception e) {
            log.error("SCCDataService::getItemReplyTime() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * The caller query binds tenantId, userId and mediaType in that order and selects id.
     */
    public List<String> getOpenItems(Long tenantId, String query, Long userId, int mediaType) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query,
                    new Object[]{tenantId, userId, mediaType}, (resultSet, rowNum) -> resultSet.getString("id"));

        } catch (Exception e) {
            log.error("SCCDataService::getOpenItems() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Each flag is true for any positive enableEW4Chat or enableEW4Email value. Returns null on
     * failure.
     */
    public IvrProfile getIvrProfile(Long tenantId, String query, Long ivrProfileId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[] {tenantId, ivrProfileId}, (rs, rowNum) -> {
                IvrProfile ivrProfile = new IvrProfile();
                ivrProfile.setUseIvr4Chat(rs.getInt("enableEW4Chat") > 0);
                ivrProfile.setUseIvr4Email(rs.getInt("enableEW4Email") > 0);
                return  ivrProfile;
            });
        } catch (Exception e) {
            log.error("SCCDataService::getSocialAppsKeys() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Failure is only logged; callers get no signal.
     */
    public void updateDiskFileName(Long tenantId, String uploadId, String diskFileName) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            dao.update("UPDATE file_uploads SET disk_file_name = ? WHERE upload_id = ?", diskFileName, uploadId);
        } catch (Exception e) {
            log.error("DataService::updateDiskFileName() - Exception[{}] ", e.getMessage(), e);
        }
    }

    /**
     * Reads through the main database, with the tenant id as the only parameter.
     */
    public String getEmailField(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{tenantId}, (rs, rowNum) -> rs.getString("emailCustomField"));
        } catch (Exception e) {
            log.error("SCCDataService::getEmailField() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * No tenant is involved, so the main DAO is opened under UNKNOWN_TENANT. The query takes
     * domainId, then emailField.
     */
    public String getEmailFieldId(String query, String domainId, String emailField) {
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{domainId, emailField}, (rs, rowNum) -> rs.getString("fieldId"));
        } catch (Exception e) {
            log.error("SCCDataService::getEmailFieldId() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The caller query takes only the domain id and returns fieldName and fieldId pairs. Returns
     * an empty list on failure.
     */
    public List<VCCContactField> getVCCContactField(String query, String domainId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
            return dao.query(query,
                    new Object[]{domainId},
                    (RowMapper<VCCContactField>) (rs, rowNum) ->
                            new VCCContactField(rs.getString("fieldName"), rs.getString("fieldId")));
        } catch (Exception e) {
            log.error("SCCDataService::getVCCContactField() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Parameters are bound as vccContactId then domainId, the reverse of the method's argument
     * order.
     */
    public String getSccContactIdByVccId(Long tenantId, String query, Long domainId, String vccContactId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{vccContactId, domainId}, (rs, rowNum) -> rs.getString("personId"));
        } catch (Exception e) {
            log.error("SCCDataService::getSccContactIdByVccId() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds the first-thread transcript entry; parameters are bound as itemId then tenantId. From
     * is set only for a non-blank url. The cc and bcc lists come from the videoURL and pictureURL
     * columns when those are non-empty. fullData has its HTML sources rewritten for the transcript
     * using the item id.
     */
    public EmailTranscriptInfo getEmailTranscriptInfo(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[] {itemId, tenantId}, (rs, rowNum) -> {
                EmailTranscriptInfo data = new EmailTranscriptInfo();
                data.setFirstThread(true);
                data.setSubject(rs.getString("title"));
                data.setFullData(MessageUtil.replaceHtmlSrcUrlForEmailTranscript(rs.getString("fullData"), itemId));
                data.setStartTime(rs.getLong("startTime"));

                String url = rs.getString("url");
                data.setToEmail(rs.getString("toAddress"));
                if (url != null && url.trim().length() > 0) {
                    data.setFrom(url);
                }
                String videoURL = rs.getString("videoURL");
                if (videoURL != null && videoURL.length() > 0) {
                    data.setCc(videoURL);
                }
                String pictureURL = rs.getString("pictureURL");
                if (pictureURL != null && pictureURL.length() > 0) {
                    data.setBcc(pictureURL);
                }
                return data;
            });
        } catch (Exception e) {
            log.error("SCCDataService::getEmailTranscriptInfo() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns one entry per reply row, with the reply body rewritten the same way as fullData in
     * getEmailTranscriptInfo.
     */
    public List<EmailTranscriptInfo> getEmailTranscriptInfoEX(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query, new Object[] {itemId, tenantId}, (RowMapper<EmailTranscriptInfo>) (rs, rowNum) -> {
                EmailTranscriptInfo data = new EmailTranscriptInfo();
                data.setId(rs.getString("id"));
                data.setStartTime(rs.getLong("replyTime"));
                data.setSubject(rs.getString("title"));
                data.setReplyText(MessageUtil.replaceHtmlSrcUrlForEmailTranscript(rs.getString("replyText"), itemId));
                data.setFrom(rs.getString("fromAddress"));
                data.setToEmail(rs.getString("toAddresses"));
                data.setCc(rs.getString("ccAddresses"));
                data.setBcc(rs.getString("bccAddresses"));
                return data;
            });
        } catch (Exception e) {
            log.error("SCCDataService::getEmailTranscriptInfoEX() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Binds only itemId and reads profileId, replyData and fullData. Returns null on failure.
     */
    public TranscriptFulldata getTranscriptFulldata(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[] {itemId}, (rs, rowNum) -> {
                TranscriptFulldata data = new TranscriptFulldata();
                data.setProfileId(rs.getLong("profileId"));
                data.setReplyData(rs.getString("replyData"));
                data.setFullData(rs.getString("fullData"));
                return data;
            });
        } catch (Exception e) {
            log.error("SCCDataService::getTranscriptFulldata() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The caller query binds tenantId and the group name and selects userId.
     */
    public List<Long> getLoggedInUsersByGroup(Long tenantId, String query, String agentGroupName) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query,
                    new Object[] {tenantId, agentGroupName},
                    (RowMapper<Long>) (rs, rowNum) -> rs.getLong("userId"));
        } catch (Exception e) {
            log.error("SCCDataService::getLoggedInUsersByGroup() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * The caller query binds tenantId, the group name and the time threshold, and selects a
     * boolean named result. Returns FALSE on failure.
     */
    public Boolean hasLoggedInUsersByGroup(Long tenantId, String query, String agentGroupName, Long timeThreshold) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[] {tenantId, agentGroupName, timeThreshold},
                    (rs, rowNum) -> rs.getBoolean("result"));
        } catch (Exception e) {
            log.error("SCCDataService::hasLoggedInUsersByGroup() - Exception[{}] ", e.getMessage(), e);
        }
        return Boolean.FALSE;
    }

    /**
     * The caller query binds itemId and must select dispositionId, wasTerminated and workedById.
     */
    public ItemTerminated getItemTerminated(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{itemId}, (rs, rowNum) -> {
                ItemTerminated itemTerminated = new ItemTerminated(rs.getLong("dispositionId"),
                        rs.getInt("wasTerminated"));
                itemTerminated.setWorkedById(rs.getLong("workedById"));
                return itemTerminated;
            });
        } catch (Exception e) {
            log.error("SCCDataService::getItemTerminated() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * This loader and the two below run caller queries with no parameters, so the SQL must already
     * be complete. Each returns an empty list on failure.
     */
    public List<String> getListOfItemIds(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query, new Object[0], (RowMapper<String>) (rs, rowNum) -> rs.getString("id"));
            // dao.query() return list 0 if there is no entity
        } catch (Exception e) {
            log.error("SCCDataService::getListOfItems() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public List<AssignedEmail> getAssignedEmails(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query, new Object[0], (RowMapper<AssignedEmail>) (rs, rowNum) -> {
                AssignedEmail assignedEmail = new AssignedEmail(rs.getLong("tenantId"), rs.getString("id"));
                assignedEmail.setAssignedTime(rs.getLong("assignedTime"));
                assignedEmail.setAutoPushbackInterval(rs.getInt("autoPushbackInterval"));
                assignedEmail.setProfileid(rs.getLong("profileid"));
                assignedEmail.setReplyTime(rs.getLong("replyTime"));
                assignedEmail.setWorkedById(rs.getLong("workedById"));
                return assignedEmail;
            });
            // dao.query() return list 0 if there is no entity
        } catch (Exception e) {
            log.error("SCCDataService::getAssignedEmails() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public List<LoggedOutUser> getLoggedOutUsers(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query, new Object[0], (RowMapper<LoggedOutUser>) (rs, rowNum) ->
                new LoggedOutUser(rs.getLong("userId"), rs.getLong("loggedOutTime")));
            // dao.query() return list 0 if there is no entity
        } catch (Exception e) {
            log.error("SCCDataService::getLoggedOutUsers() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Deletes every agent's draft for the item. Errors are only logged.
     */
    public void deleteDrafts(Long tenantId, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            dao.update("DELETE FROM socialitemsdrafts WHERE tenantId = ? AND parentId = ?"
                , tenantId, itemId);
        } catch (Exception e) {
            log.error("SCCDataService::deleteDrafts() - Exception[{}] ", e.getMessage(), e);
        }
    }

    /**
     * Deletes only this agent's draft. Returns true when a row was removed.
     */
    public boolean deleteDraftForAgent(Long tenantId, String itemId, Long agentId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            int updatedRows = dao.update("DELETE FROM socialitemsdrafts WHERE tenantId = ? AND parentId = ? AND userId = ?"
                    , tenantId, itemId, agentId);
            return updatedRows > 0;
        } catch (Exception e) {
            log.error("SCCDataService::deleteDrafts() - Exception[{}] ", e.getMessage(), e);
        }
        return false;
    }

    public InteractionDraft getDraft(Long tenantId, String itemId, Long agentId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // UNIX_TIMESTAMP converts the stored times to epoch seconds for the mapper. Returns
            // null on failure.
            return dao.queryForObject("SELECT UNIX_TIMESTAMP(creationTime) as creationTime, " +
                            "UNIX_TIMESTAMP(updateTime) as updateTime, " +
                            "profileId, title, toAddresses, ccAddresses, bccAddresses, attachments, includeOriginalAttachments, dispositionId " +
                            "from socialitemsdrafts WHERE tenantId = ? AND parentId = ? AND userId = ?",
                    new Object[]{tenantId, itemId, agentId},
                    new InteractionDraftRowMapper(tenantId, itemId, agentId));
        } catch (Exception e) {
            log.error("SCCDataService::getDraft() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    public String getCustomerProvidedEmail(Long tenantId, String emailId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // Reads the customerEmail sparse field by exact name. In MySQL's default mode the
            // double-quoted literal is a string, not an identifier.
            return dao.queryForObject("SELECT fieldValue FROM socialitems_sparse_ext WHERE " +
                            "tenantId = ? AND interactionId = ? AND fieldName = \"customerEmail\"",
                    new Object[]{tenantId, emailId},
                    (rs, rowNum) -> rs.getString("fieldValue"));
        } catch (Exception e) {
            log.error("SCCDataService::getCustomerProvidedEmail() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Parses the id list by the same rules as splitIdList, then reads each item's transferInfo
     * JSON. fieldValue must hold fromUserId, toUserId and toGroupId, or JSONObject.getLong throws
     * and the whole call returns an empty list. Example: "'a','b'" binds [tenantId, a, b] against
     * IN (?,?).
     */
    public List<LatestAgentTransfer> getLastTransferItems(final Long tenantId, final String interactionIds) {
        List<String> idList = splitInteractionIds(interactionIds);
        if (idList.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder sqlQueryBuilder = new StringBuilder("SELECT interactionId, fieldValue FROM socialitems_sparse_ext WHERE tenantId = ? AND fieldName = 'transferInfo'");
        sqlQueryBuilder.append(" AND interactionId IN (").append(String.join(",", Collections.nCopies(idList.size(), "?"))).append(")");

        List<Object> params = new ArrayList<>(idList.size() + 1);
        params.add(tenantId);
        params.addAll(idList);

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(sqlQueryBuilder.toString(), params.toArray(), (rs, rowNum) -> {
                JSONObject transferInfo = new JSONObject(rs.getString("fieldValue"));
                return new LatestAgentTransfer(rs.getString("interactionId"), transferInfo.getLong("fromUserId"), transferInfo.getLong("toUserId"), transferInfo.getLong("toGroupId"));
            });
        } catch (Exception e) {
            log.error("Error retrieving last transfer items for tenant", e);
            return Collections.emptyList();
        }
    }

    /**
     * Any returned row maps to TRUE. False covers null results and failures.
     */
    public boolean isSCCDispositionId(Long tenantId, Long dispositionId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return Boolean.TRUE.equals(dao.queryForObject("SELECT id from dispositions WHERE tenantId = ? AND id = ?", new Object[]{tenantId, dispositionId}, (rs, rowNum) -> Boolean.TRUE));
        } catch (Exception e) {
            log.error("SCCDataService::isSCCDispositionId() - Exception - tenantId[{}]", tenantId, e);

            return false;
        }
    }

    /**
     * Removes this interaction's locks that are older than the timeout, using database time. It
     * shares the caller's DAO, so it runs on the same write connection just before the insert.
     */
    private void deleteExpiredActionLock(final F9JdbcDao dao, final Long tenantId, final String interactionId, final int lockTimeoutInMinutes) {
        int affectedRow = dao.update("DELETE FROM action_locks WHERE tenant_id = ? AND interaction_id = ? AND creation_time < DATE_SUB(NOW(), INTERVAL ? MINUTE)", new Object[]{tenantId, interactionId, lockTimeoutInMinutes});
        log.debug("Deleted {} expired action locks for tenantId[{}] interactionId[{}]", affectedRow, tenantId, interactionId);
    }

    /**
     * Deletes expired locks for the interaction, then tries to insert a new one. The generated id
     * is the lock id to pass to checkActionLock and deleteActionLock. A result of -1 means no key
     * came back or the call failed.
     */
    public int createActionLock(final Long tenantId, final String interactionId, final Long userId, final int lockTimeoutInMinutes) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            deleteExpiredActionLock(dao, tenantId, interactionId, lockTimeoutInMinutes);

            // INSERT IGNORE means a row rejected by a constraint raises no error. In that case a
            // null key becomes -1 below.
            KeyHolder keyHolder = dao.insert("INSERT IGNORE INTO action_locks(tenant_id, interaction_id, user_id) VALUES(?, ?, ?)", new Object[]{tenantId, interactionId, userId});
            Number lockId = keyHolder.getKey();

            log.debug("Creating action lock for tenantId[{}] interactionId[{}] userId[{}] result[{}]", tenantId, interactionId, userId, lockId);

            return lockId != null ? lockId.intValue() : -1;
        } catch (Exception e) {
            log.error("SCCDataService::createActionLock() - Exception - tenantId[{}] - interactionId[{}]", tenantId, interactionId, e);
        }

        return -1;
    }

    /**
     * A lock is valid only if id, tenant, interaction and user all match and creation_time is
     * within the timeout. Example: with a 5-minute timeout, a lock made 6 minutes ago fails the
     * check.
     */
    public boolean checkActionLock(final Long tenantId, final int lockId, final String interactionId, final Long userId, final int lockTimeoutInMinutes) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Boolean exists = dao.queryForObject("SELECT id FROM action_locks WHERE id = ? AND tenant_id = ? AND interaction_id = ? AND user_id = ? AND creation_time >= DATE_SUB(NOW(), INTERVAL ? MINUTE)",
                    new Object[]{lockId, tenantId, interactionId, userId, lockTimeoutInMinutes},
                    (row, rowNum) -> Boolean.TRUE);

            log.debug("Checking action lock for tenantId[{}] lockId[{}] interactionId[{}] userId[{}] result[{}]", tenantId, lockId, interactionId, userId, exists);

            return Boolean.TRUE.equals(exists);
        } catch (Exception e) {
            log.error("SCCDataService::checkActionLock() - Exception - tenantId[{}] - lockId[{}] - interactionId[{}]", tenantId, lockId, interactionId, e);
        }

        return false;
    }

    /**
     * Removes the lock by id and tenant without checking the owner. Returns true when a row was
     * removed.
     */
    public boolean deleteActionLock(final Long tenantId, final int lockId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            int affectedRows = dao.update("DELETE FROM action_locks WHERE id = ? AND tenant_id = ?", new Object[]{lockId, tenantId});
            boolean result = affectedRows > 0;

            log.debug("Deleting action lock for tenantId[{}] lockId[{}] result[{}]", tenantId, lockId, result);

            return result;
        } catch (Exception e) {
            log.error("SCCDataService::deleteActionLock() - Exception - tenantId[{}] - lockId[{}]", tenantId, lockId, e);
        }

        return false;
    }

    /**
     * Returns the distinct statuses recorded for the item's outbound autoreplies. Returns an empty
     * set on failure.
     */
    public Set<String> getOutboundEmailAutoreplyResults(final Long tenantId, final String interactionId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            final List<String> data = dao.query("select distinct status as status from outboundemail_status where socialItemId = ? ",
                    new Object[]{interactionId},
                    (row, rowNum) -> row.getString("status"));
            return new HashSet<>(data);
        } catch (Exception e) {
            log.error("SCCDataService::getOutboundEmailAutoreplyResults() - Exception[{}] ", e.getMessage(), e);
            return Collections.emptySet();
        }
    }

    public Integer getNumberOfProactiveChatOffers(final Long tenantId, final String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // SUM over no matching rows is NULL, which getInt reads as 0. Failures also return 0.
            return dao.queryForObject("SELECT sum(offerNumber) AS proactiveOfferNum FROM chatwebhistory WHERE tenantId = ? AND socialitemid = ?",
                    new Object[]{tenantId, itemId},
                    (row, rowNum) -> row.getInt("proactiveOfferNum"));
        } catch (Exception e) {
            log.error("SCCDataService::getProactiveChatOffers() - Exception - tenantId[{}], itemId[{}] ", tenantId, itemId, e);
            return 0;
        }
    }

    /**
     * Joins the item's personId to author.personId. Returns empty text on failure.
     */
    public String getAuthorTimeZone(final Long tenantId, final String interactionId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT a.timezone FROM socialitems si INNER JOIN author a on si.personId = a.personId WHERE si.id = ?",
                    new Object[]{interactionId},
                    (row, rowNum) -> row.getString("timezone"));
        } catch (Exception e) {
            log.error("SCCDataService::getAuthorTimezone() - Exception - tenantId[{}], interactionId [{}]", tenantId, interactionId, e);
        }
        return "";
    }

    /**
     * For each upload id, reads the stored file and inserts a copy under a fresh upload id, linked
     * to the item and reply. Ids with no row are skipped, and only the first matching row is
     * copied.
     */
    public void insertFilesUploads(Long tenantId, String socialItemId, String replyId, List<String> listFileUploadId, Long userId) {
        for (String element : listFileUploadId) {
            List<FileUploadInfo> fileUploadInfo = getFileUploadsById(tenantId, element);
            if (fileUploadInfo != null && !fileUploadInfo.isEmpty())
                insertFileUploads(tenantId, fileUploadInfo.get(0), userId, socialItemId, replyId);
        }
    }

    /**
     * Links existing uploads to the item and reply in one statement. Example: ids [a, b, c] give
     * IN(?,?,?) with parameters [item, reply, a, b, c].
     */
    public void updateFileUploads(Long tenantId, String socialItemId, String replyId, List<String> listFileUploadId) {
        log.debug("update file_uploads table for socialItemId {} and file_upload Ids {}", socialItemId, listFileUploadId);
        if (listFileUploadId == null || listFileUploadId.isEmpty()) {
            log.debug("file_upload Ids {} are empty or null", listFileUploadId);
            return;
        }
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            List<Object> parametersList = new ArrayList<Object>(listFileUploadId.size() + 2);
            parametersList.add(socialItemId);
            parametersList.add(replyId);
            StringBuilder strBld = new StringBuilder("update file_uploads set socialitem_id = ?, reply_id = ? where upload_id IN");
            parametersList.addAll(listFileUploadId);
            strBld.append("(");
            for (String element : listFileUploadId) {
                strBld.append("?,");
            }
            // Each id adds "?,", so the trailing comma is overwritten with the closing
            // parenthesis.
            if (strBld.lastIndexOf(",") > 0) {
                int length = strBld.length();
                strBld.setCharAt(length - 1, ')');
            } else {
                strBld.append(")");
            }
            log.debug("file_upload query {}", strBld);
            dao.update(strBld.toString(), parametersList.toArray());
        } catch (Exception e) {
            log.error("SCCDataService::updateAttachmentsToDB() - Exception[{}] ", e.getMessage(), e);
        }
    }

    public List<FileUploadInfo> getFileUploadsByIds(Long tenantId, Collection<String> ids) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The query text is generated to fit the id collection and expects the tenant id
            // before the ids, which concat supplies.
            Object[] arguments = concat(tenantId, ids);
            return dao.query(AgentConsoleQueries.QRY_GET_FILE_UPLOADS_BY_UPLOAD_ITEM_IDS.apply(ids),
                    arguments,
                    new FileUploadsRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::getAttachmentsListBySocialItemId() - Exception - tenantId[{}]", tenantId, e);
            return Collections.emptyList();
        }
    }

    public List<FileUploadInfo> getFileUploadsBySocialItemId(Long tenantId, String socialItemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // reply_id IS NULL keeps only uploads attached to the item itself and excludes those
            // linked to a reply.
            return dao.query("select upload_id, file_size, orig_file_name, disk_file_name from  file_uploads where socialitem_id = ? and reply_id IS NULL",
                    new Object[]{socialItemId},
                    new FileUploadsRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::getAttachmentsListBySocialItemId() - Exception - tenantId[{}]", tenantId, e);
            return Collections.emptyList();
        }
    }

    public List<FileUploadInfo> getFileUploadsByReplyId(Long tenantId, String replyId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query("select upload_id, file_size, orig_file_name, disk_file_name from  file_uploads where reply_id = ?",
                    new Object[]{replyId},
                    new FileUploadsRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::getAttachmentsListByReplyId() - Exception - tenantId[{}]", tenantId, e);
            return Collections.emptyList();
        }
    }

    public List<FileUploadInfo> getFileUploadsById(Long tenantId, String uploadId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // Returns a list although one row is expected; insertFilesUploads uses only the first
            // entry.
            return dao.query("select orig_file_name, disk_file_name, file_size from  file_uploads where upload_id = ?",
                    new Object[]{uploadId},
                    (row, rowNum) -> {
                        FileUploadInfo fileUploadInfo = new FileUploadInfo();
                        fileUploadInfo.setOrigFileName(row.getString("orig_file_name"));
                        fileUploadInfo.setDiskFileName(row.getString("disk_file_name"));
                        fileUploadInfo.setFileSize(row.getLong("file_size"));
                        return fileUploadInfo;
                    });
        } catch (Exception e) {
            log.error("SCCDataService::getAttachmentsListByReplyId() - Exception - tenantId[{}]", tenantId, e);
            return Collections.emptyList();
        }
    }

    public boolean insertFileUploads(Long tenantId, FileUploadInfo fileUploadInfo, Long userId, String socialItemId, String replyId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            // Each insert gets a new IdGenerator id, so the same stored file can back several
            // rows. upload_millisec records the current time in milliseconds.
            dao.update("INSERT INTO file_uploads (upload_id, tenant_id, user_id, orig_file_name, disk_file_name, file_size, upload_millisec, socialitem_id, reply_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{IdGenerator.generate(), tenantId, userId,
                    fileUploadInfo.getOrigFileName(),
                    fileUploadInfo.getDiskFileName(),
                    fileUploadInfo.getFileSize(),
                    System.currentTimeMillis(),
                    socialItemId,
                    replyId});
            return true;
        } catch (Exception e) {
            log.error("Failed to insert to file uploads", e);
            return false;
        }
    }

    /**
     * Creates an upload row with no user, item or reply, and returns its new id, or null on
     * failure. updateFileUploads can link the row later by that id.
     */
    public String addAttachmentToFileUpload(Long tenantId, String originalName, String diskFileName, long fileSize) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            String uploadId = IdGenerator.generate();

            dao.update("INSERT INTO file_uploads  (upload_id, tenant_id, orig_file_name, disk_file_name, file_size, upload_millisec) VALUES (?, ?, ?, ?, ?,?)",
                    new Object[]{uploadId, tenantId, originalName, diskFileName, fileSize, System.currentTimeMillis()});

            return uploadId;
        } catch (Exception e) {
            log.error("Failed to insert to file uploads", e);
            return null;
        }
    }

    /**
     * Matches fieldName exactly and reads the first column. Unlike getSocialItemOptionalProperty,
     * numbered fragments are not joined.
     */
    public String getInteractionFieldValue(Long tenantId, String interactionId, String fieldName) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT fieldValue FROM socialitems_sparse_ext WHERE tenantId = ? AND interactionId = ? AND fieldName = ?",
                    new Object[]{tenantId, interactionId, fieldName},
                    (row, rowNum) -> row.getString(1));
        } catch (Exception e) {
            log.error("SCCDataService::getInteractionFieldValue() - Exception - tenantId[{}], interactionId[{}]", tenantId, interactionId, e);
        }
        return null;
    }

    /**
     * Uses the same parsing rules as splitIdList: trim, strip one matching pair of quotes, drop
     * empties.
     */
    private static List<String> splitInteractionIds(String interactionIds) {
        List<String> result = new ArrayList<>();
        if (interactionIds == null) {
            return result;
        }
        for (String part : interactionIds.split(",")) {
            String id = part.trim();
            if (id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\"")))) {
                id = id.substring(1, id.length() - 1);
            }
            if (!id.isEmpty()) {
                result.add(id);
            }
        }
        return result;
    }

    public Map<String, String> getInteractionFieldValueBatch(Long tenantId, String interactionIds, String fieldName) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            List<String> idList = splitInteractionIds(interactionIds);
            if (idList.isEmpty()) {
                return new HashMap<>();
            }
            // Parameters are ordered tenantId, fieldName, then the ids for the placeholders. The
            // result maps interactionId to value, and a repeated id keeps the last row. An empty
            // id list gives an empty map; a failure gives null.
            List<Object> params = new ArrayList<>(idList.size() + 2);
            params.add(tenantId);
            params.add(fieldName);
            params.addAll(idList);
            return dao.query("SELECT interactionId, fieldValue FROM socialitems_sparse_ext WHERE tenantId = ? AND fieldName = ? AND interactionId IN (" + String.join(",", Collections.nCopies(idList.size(), "?")) + ")",
                    params.toArray(),
                    (ResultSetExtractor<Map<String, String>>) rs -> {
                        Map<String, String> mapRet = new HashMap<>();

                        while (rs.next()) {
                            mapRet.put(rs.getString(1), rs.getString(2));
                        }

                        return mapRet;
                    });
        } catch (Exception e) {
            log.error("DataService::getInteractionFieldValueBatch() - Exception - tenantId[{}], interactionId[{}]", tenantId, interactionIds, e);
        }
        return null;
    }

    public void setInteractionFieldValue( Long tenantId, String interactionId, String fieldName, String fieldValue ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            // REPLACE writes or overwrites the field, while a null value deletes it instead, so
            // null is never stored.
            if ( fieldValue != null ) {
                dao.update( "REPLACE INTO socialitems_sparse_ext(tenantId, interactionId, fieldName, fieldValue) VALUES(?, ?, ?, ?)",
                    new Object[]{ tenantId, interactionId, fieldName, fieldValue } );
            } else {
                dao.update( "DELETE FROM socialitems_sparse_ext WHERE tenantId = ? AND interactionId = ? AND fieldName = ?",
                    new Object[]{ tenantId, interactionId, fieldName } );
            }
        } catch ( Exception e ) {
            log.error( "SCCDataService::setInteractionFieldValue() - Exception - tenantId[{}], interactionId[{}]", tenantId, interactionId, e );
        }
    }

    /**
     * Runs the prepared upsert over the tenant's open interactions. Errors are only logged.
     */
    public void updateOpenInteractionsStartTime( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            dao.update( AgentConsoleQueries.QRY_UPSERT_OPEN_INTERACTIONS_START_TIME, new Object[]{ tenantId } );
        } catch ( Exception e ) {
            log.error( "SCCDataService::updateOpenInteractionsStartTime() - Exception", e );
        }
    }

    /**
     * Streams each open item of the tenant into the consumer, one row at a time. There is no catch
     * here, so database errors and exceptions from the consumer propagate to the caller.
     */
    public void sendReconcileEvents( Long tenantId, Consumer<ACDInteractionInfo> interactionsConsumer ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            dao.execute( connection -> {
                // A forward-only, read-only statement with fetch size Integer.MIN_VALUE is the
                // MySQL driver's setting for row-by-row streaming. The consumer runs while the
                // result set is still open.
                try ( PreparedStatement statement = connection.prepareStatement( AgentConsoleQueries.QRY_LIST_OF_OPEN_ITEMS, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY ) ) {
                    // stream the rows instead of loading the whole result into memory
                    statement.setFetchSize( Integer.MIN_VALUE );
                    statement.setLong( 1, tenantId );
                    try ( ResultSet r = statement.executeQuery() ) {
                        mapAndSendInteractionsToConsumer( r, interactionsConsumer );
                    }
                }
                return null;
            } );
        }
    }

    public List<OrphanedInteraction> loadOrphanedInteractions( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            // Returns unanswered items whose profile or group has been deleted, at most 1000 per
            // call. The inner join on groups leaves out items whose group row is missing.
            return dao.query( "select s.id, s.tenantId, s.mediatype from socialitems s join profiles p on s.profileId = p.id join `groups` g on s.groupId = g.id where s.tenantId = ? and s.wasResponded = 0 and (p.deletionTime != 0 or g.deletionTime != 0) limit 1000",
                new Object[]{ tenantId }, ( rs, rowNum ) ->
                    new OrphanedInteraction( rs.getLong("tenantId"), rs.getString("id"), rs.getInt("mediatype") )
            );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadOrphanedInteractions() - Exception - tenantId[{}]", tenantId, e );
        }
        return Collections.emptyList();
    }

    /**
     * The mapper is given 0 as rowNum for every row, and each mapped interaction is passed to the
     * consumer before the next row is read.
     */
    private void mapAndSendInteractionsToConsumer(ResultSet resultSet, Consumer<ACDInteractionInfo> consumer) throws SQLException {
        final ACDInteractionInfoRowMapper mapper = new ACDInteractionInfoRowMapper();
        while (resultSet.next()) {
            final ACDInteractionInfo interaction = mapper.mapRow(resultSet, 0);
            consumer.accept(interaction);
        }
    }

    /**
     * Moves ownership from one user to another only while from still owns the item. Errors are
     * only logged, and no result is returned.
     */
    public void updateSIWorkedById( Long tenantId, Interaction lvInteraction, long from, long to ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            final String qry = "UPDATE socialitems SET workedById=? WHERE tenantId=? AND id=? AND workedById=?";
            dao.update( qry, new Object[]{ to, tenantId, lvInteraction.getId(), from } );
        } catch ( Exception e ) {
            log.error( "error during updating worked by id tenantId[{}], interactionId[{}]", tenantId, lvInteraction.getId(), e );
        }
    }

    /**
     * Lists the external skill ids of the tenant's undeleted groups. Returns an empty list on
     * failure.
     */
    public List<Long> loadVCCSkillIds( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            return dao.query( "SELECT five9Id  FROM `groups` WHERE tenantId = ? AND deletiontime = 0", new Object[]{ tenantId }, ( rs, rowNum ) -> rs.getLong( "five9Id" ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadVCCSkillIds() - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    /**
     * Lists the external user ids of the tenant's undeleted users. Returns an empty list on
     * failure.
     */
    public List<Long> loadVCCUserIds( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            return dao.query( "SELECT five9userid  FROM users WHERE tenantId = ? AND deletiontime = 0", new Object[]{ tenantId }, ( rs, rowNum ) -> rs.getLong( "five9userid" ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadVCCUserIds() - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    /**
     * Selects unanswered items that have a group and started before retentionLimit, highest id
     * first, up to noOfRecords, through the report connection.
     */
    public List<Interaction> disposableInteractionsByTenantId( Long tenantId, Long retentionLimit, int noOfRecords ) {
        final String query = "SELECT si.id, si.tenantId FROM socialitems si WHERE si.tenantId = ? and wasResponded=0 and groupId != 0 and startTime < ? ORDER BY si.id desc limit ?";
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.query( query, new Object[]{ tenantId, retentionLimit, noOfRecords } , ( rs, rowNum ) -> InteractionBuilder.createSocialItemOnly( rs ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::disposableInteractionsByTenantId() - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    /**
     * Reads the tenant's vccDispositionOnly flag, true only when exactly 1. Unlike
     * checkUnifiedDisposition, it ignores profile settings.
     */
    public boolean getTenantUnifiedDisposition( Long tenantId ) {
        final String query = "SELECT vccDispositionOnly  FROM tenants WHERE id = ? AND deletiontime = 0";
        try ( F9JdbcDao dao = dbAccessSvc.getSccMainDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.queryForObject( query, new Object[]{ tenantId }, ( rs, rowNum ) -> rs.getInt( "vccDispositionOnly" ) == 1 );
        } catch ( Exception e ) {
            log.error( "SCCDataService::getTenantUnifiedDisposition() - Exception - tenantId[{}]", tenantId, e );
        }
        return false;
    }

    /**
     * Returns null on failure. A NULL profileId reads as 0.
     */
    public Long loadProfileId( Long tenantId, String interactionId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            return dao.queryForObject( "SELECT profileId FROM socialitems WHERE id = ? AND tenantId = ?", new Object[]{ interactionId, tenantId }, ( rs, rowNum ) -> rs.getLong( "profileId" ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadProfileId() - Exception - tenantId[{}] itemId[{}]", tenantId, interactionId, e );
        }
        return null;
    }

    /**
     * Deletes authorization states whose expiry is more than one day in the past, measured by
     * database time.
     */
    public void cleanupExpiredAuthorizationStates( long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccMainDao( tenantId, DBConnType.WRITE_CONN ) ) {
            dao.update( "DELETE FROM oauth_authorization_states WHERE tenant_id = ? AND expires < TIMESTAMPADD(DAY, -1, NOW())", new Object[]{ tenantId } );
        } catch ( Exception e ) {
            log.error( "SCCDataService::cleanupExpiredAuthorizationStates() - Exception", e );
        }
    }

    public String getInteractionReplyData( Long tenantId, String interactionId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            // Joins socialitemsdata on socialItemId and profileid rather than on the item id, and
            // reads the reply data by position.
            return dao.queryForObject( "SELECT sidata.replydata FROM socialitems si LEFT JOIN socialitemsdata sidata ON si.socialItemId = sidata.socialitemId AND si.profileid=sidata.profileid WHERE si.id=? AND si.tenantId=?",
                new Object[]{ interactionId, tenantId }, ( rs, rowNum ) -> rs.getString( 1 ) );
        } catch ( Exception e ) {
            log.error( "Exception - interactionId[{}]", interactionId, e );
        }
        return null;
    }

    /**
     * Maps disposition id to name. The failure result is an immutable empty map.
     */
    public Map<Long, String> getSccDispositionNames( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            return dao.query( "SELECT id, disposition FROM dispositions where tenantid = ?", new Object[]{ tenantId }, rs -> {
                Map<Long, String> map = new HashMap<>();
                while ( rs.next() ) {
                    map.put( rs.getLong( "id" ), rs.getString( "disposition" ) );
                }
                return map;
            } );
        } catch ( Exception e ) {
            log.error( "getSccDispositionNames() - Exception[{}]", e.getMessage(), e );
        }
        return Collections.emptyMap();
    }

    /**
     * Looks InteractionSvcService up from the application context on each call and delegates to
     * it. No DAO is opened here.
     */
    public Long getWorkedByIdForContact( Long tenantId, Long stickinessMaxAge, Long profileId, String personId ) {
        return ( SccAppContextUtil.getService(InteractionSvcService.class) ).getWorkedByIdForContact( tenantId, stickinessMaxAge, profileId, personId );
    }

    /**
     * Returns both the profile's rows and the tenant-wide rows. Here a row counts as global when
     * getLong reads 0, which covers NULL and a stored 0 alike.
     */
    public List<BusinessHoursSettingsInfo> getBusinessHoursSettings( Long tenantId, Long profileId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.query( "SELECT useGlobalWeekdayMessage, useGlobalSpecialMessage, useGlobalWeekdaySettings, useGlobalSpecialSettings, allDay, timeZone, profileId FROM businesshourssettings WHERE tenantId = ? AND (profileId = ? OR profileId IS NULL)",
                new Object[]{ tenantId, profileId }, ( rs, rowNum ) -> {
                BusinessHoursSettingsInfo businessHoursSettingsInfo = new BusinessHoursSettingsInfo();
                businessHoursSettingsInfo.setGlobal( rs.getLong( "profileId" ) == 0);
                businessHoursSettingsInfo.setUseGlobalWeekdayMessage( rs.getBoolean( "useGlobalWeekdayMessage" ) );
                businessHoursSettingsInfo.setUseGlobalSpecialMessage( rs.getBoolean( "useGlobalSpecialMessage" ) );
                businessHoursSettingsInfo.setUseGlobalWeekdaySettings( rs.getBoolean( "useGlobalWeekdaySettings" ) );
                businessHoursSettingsInfo.setUseGlobalSpecialSettings( rs.getBoolean( "useGlobalSpecialSettings" ) );
                businessHoursSettingsInfo.setAllDay( rs.getBoolean( "allDay" ) );
                businessHoursSettingsInfo.setTimeZone( rs.getString( "timeZone" ) );
                return businessHoursSettingsInfo;
            } );
        } catch ( Exception e ) {
            log.error( "Loading business hours settings - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    /**
     * A NULL profileId marks a row as global, and dayOfWeek and scheduleType stay null rather than
     * 0 when NULL. fromTime and toTime must be hh:mm:ss text, otherwise Time.valueOf throws and
     * the whole call returns an empty list.
     */
    public List<BusinessHoursScheduleInfo> getBusinessHoursSchedules( Long tenantId, Long profileId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.query( "SELECT profileId, scheduleType, dayOfWeek, fromDate, toDate, fromTime, toTime, timeZone FROM businesshoursschedules where tenantId = ? AND (profileId = ? OR profileId IS NULL)",
                new Object[]{ tenantId, profileId }, ( rs, rowNum ) -> {
                BusinessHoursScheduleInfo businessHoursScheduleInfo = new BusinessHoursScheduleInfo();
                businessHoursScheduleInfo.setGlobal( rs.getObject( "profileId" ) == null );
                businessHoursScheduleInfo.setDayOfWeek( rs.getObject( "dayOfWeek" ) == null ? null : rs.getInt( "dayOfWeek" ) );
                businessHoursScheduleInfo.setScheduleType( rs.getObject( "scheduleType" ) == null ? null : rs.getInt( "scheduleType" ) );
                businessHoursScheduleInfo.setFromDate( rs.getDate( "fromDate" ) );
                businessHoursScheduleInfo.setToDate( rs.getDate( "toDate" ) );
                businessHoursScheduleInfo.setFromTime( Time.valueOf( rs.getString( "fromTime" ) ) );
                businessHoursScheduleInfo.setToTime( Time.valueOf( rs.getString( "toTime" ) ) );
                businessHoursScheduleInfo.setTimeZone( rs.getString( "timeZone" ) );
                return businessHoursScheduleInfo;
            } );
        } catch ( Exception e ) {
            log.error( "Loading business hours schedules - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    /**
     * Uses the same global rule as the schedules: a NULL profileId marks the tenant-wide messages.
     */
    public List<BusinessHoursMessagesInfo> getBusinessHoursMessages( Long tenantId, Long profileId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.query( "SELECT profileId, weekdayAfterHoursMessage, weekdayEnableAfterHoursEmail, specialAfterHoursMessage, specialEnableAfterHoursEmail FROM businesshoursmessages WHERE tenantId = ? AND (profileId = ? OR profileId IS NULL)",
                new Object[]{ tenantId, profileId }, ( rs, rowNum ) -> {
                BusinessHoursMessagesInfo businessHoursMessagesInfo = new BusinessHoursMessagesInfo();
                businessHoursMessagesInfo.setGlobal( rs.getObject( "profileId" ) == null );
                businessHoursMessagesInfo.setWeekdayAfterHoursMessage( rs.getString( "weekdayAfterHoursMessage" ) );
                businessHoursMessagesInfo.setSpecialAfterHoursMessage( rs.getString( "specialAfterHoursMessage" ) );
                businessHoursMessagesInfo.setWeekdayEnableAfterHoursEmail( rs.getBoolean( "weekdayEnableAfterHoursEmail" ) );
                businessHoursMessagesInfo.setSpecialEnableAfterHoursEmail( rs.getBoolean( "specialEnableAfterHoursEmail" ) );
                return businessHoursMessagesInfo;
            } );
        } catch ( Exception e ) {
            log.error( "Loading business hours messages - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

}
