package com.syratec.agentconsole.service;
import com.syratec.agentconsole.db.mapper.TenantRowMapper;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.InteractionDraft;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.agentconsole.util.GroupData;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * public methods of this class have a PerformanceLogger annotation
 */
@Service
@PerformanceLogger
public class SCCDataService {
    /**
     * The main DAO reads the shared tenants tables and the customer DAO is opened per tenant.
     * Every method opens its DAO in try-with-resources, so the connection is closed on both the
     * normal and the exception path.
     */
    @Autowired
    IDBAccessService dbAccessSvc;

    /**
     * Shared sentinel whose two ids are both -1, the same "not found" value the lookup methods
     * below return.
     */
    public static final GroupData EMPTY_GROUP_DATA = new GroupData(-1L, -1L);

    private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

    private static final String INTERACTION_ID = "interactionId";
    private static final String TOTAL = "total";

    private static final String CREATION_TIME = "creationTime";
    private static final String CONVERSATION_WEBHOOK_URL_PART = "CONVERSATION_WEBHOOK_URL_PART";
    private static final String CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED = "CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED";
    private static final String TIME_ZONE = "timeZone";

    private static final int EXT_FIELDVALUE_MAXLEN = 512;

    /**
     * Tenant, interaction and agent ids come from the constructor, not from the row, so the draft
     * query does not have to select them.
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
            long profileId = rs.getLong("profileId");
            // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing profile
            // from id 0. On NULL the setter is skipped and the draft keeps its default.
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
     * The vccDomainId of -1 set by the tenant-only constructor chooses which column set mapRow
     * reads. The query has to select five9Id in one case and influenceScore, birthday and
     * locationName in the other.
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
         * The override here is non-null, so authors mapped with this constructor never read the
         * email column.
         */
        private AuthorRowMapper(Long tenantId) {
            super();
            this.tenantId = tenantId;
            this.vccDomainId = -1L;
            this.emailOverride = "";
        }

        @Override
        public Author mapRow(ResultSet rs, int paramInt) throws SQLException {
            // tenantId and vccDomainId are dereferenced here, so a null for either throws before
            // any column is read.
            Author author = new Author(tenantId.toString(), rs.getString("id"), vccDomainId.toString());

            // Only a null override falls back to the row's email. Any non-null value, including
            // the empty one set by the tenant-only constructor, replaces it.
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

            // Long compared with a long literal is unboxed, so this is a value comparison rather
            // than an identity check.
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
     * Builds bind arguments with one leading value. For example, concat(7L, [a, b]) gives [7L, a,
     * b]. An empty collection gives a one-element array.
     */
    private static Object[] concat(Object first, Collection<?> remaining) {
        List<Object> result = new ArrayList<>();
        result.add(first);
        result.addAll(remaining);
        return result.toArray(EMPTY_OBJECT_ARRAY);
    }

    /**
     * Initialized during class loading, before concat can be called, even though it is declared
     * after it.
     */
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Returns null, not an empty list, when the query fails, so callers must check for null.
     * isSharded is true exactly when a tenants_db_connections row exists for the tenant.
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

        // The query is not scoped to a single tenant, so the DAO is requested for UNKNOWN_TENANT.
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {

            return dao.query(query, new Object[]{currentServer}, new TenantRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::getTenants() - Exception[{}] ", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Connectivity probe against the tenant's customer database. The row value is ignored, and a
     * failure is only logged, never reported to the caller.
     */
    public void pollCustomerDB(long tenantId){
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            dao.queryForObject("SELECT 1", (resultSet, paramInt) -> -1L);
        } catch (Exception e) {
            log.error("SCCDataService::pollCustomerDB() - Exception[{}] ", e.getMessage(), e);
        }
    }

    /**
     * Soft-deleted tenants (deletionTime not 0) are excluded. Any exception is logged and turned
     * into a null return.
     */
    public Tenant loadTenant(Long tenantId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT id, name, contactsZooKeeperHosts, five9domainId, five9partitionid, five9accountid, ignoreAgentInteractionLimit, " +
                            " allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, enableFreedomGetItems, externalRoutingEnabled " +
                            "FROM tenants WHERE id = ? and deletionTime = 0",
                    new Object[]{tenantId},
                    (tenantMapRS, paramInt) -> {
                        // Flag columns count as true only when they equal 1. Any other value,
                        // including 2, reads as false.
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

    public Long getWorkedByIdId(Long tenantId, String interactionId) {
        String query = "SELECT workedById " +
                "FROM socialitems " +
                " WHERE tenantId = ? AND id = ?";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            Long workedById = dao.queryForObject(query, new Object[]{tenantId, interactionId},
                    (rs, paramInt) -> rs.getLong("workedById"));

            // A NULL workedById column reads as 0 through getLong, not as -1. -1 is returned only
            // when the DAO returns null or the query throws.
            return workedById != null ? workedById : -1L;
        } catch (Exception e) {
            log.error("SCCDataService::getWorkedByIdId() - Exception - tenantId[{}] id[{}]", tenantId, interactionId, e);
        }
        return -1L;
    }

    public boolean isExternalRoutingEnabled(Long tenantId) {
        final String query = "SELECT externalRoutingEnabled FROM tenants WHERE id = ?";

        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            // The result is unboxed into an int, so a null from the DAO throws here and the method
            // returns false.
            int externalRoutingEnabled = dao.queryForObject(query, new Object[]{tenantId},
                    (rs, paramInt) -> rs.getInt("externalRoutingEnabled"));

            // Unlike loadTenant, any non-zero value counts as enabled here.
            return externalRoutingEnabled != 0;
        } catch (Exception e) {
            log.error("SCCDataService::isExternalRoutingEnabled() - Exception - tenantId[{}]", tenantId, e);
        }
        return false;
    }

    /**
     * All id lookups below share one contract. They skip soft-deleted rows, return -1 when the DAO
     * yields null, and return -1 after logging on any exception. A NULL id column comes back as 0.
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
     * Overload that matches on the profile name instead of the five9 profile id.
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

    public Long getVCCGroupId(Long tenantId, Long groupId) {
        // The table name is backquoted because GROUPS is a reserved word in MySQL.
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

    public String getGroupName(Long tenantId, Long groupId) {
        String query = "SELECT name FROM `groups` WHERE id = ?";

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            String name = dao.queryForObject(query, new Object[]{groupId},
                    (rs, paramInt) -> rs.getString("name"));

            // An empty string stands for both a null result and a failed query, so callers cannot
            // tell the two apart.
            return name != null ? name : "";
        } catch (Exception e) {
            log.error("SCCDataService::getGroupName() - Exception - tenantId[{}] id[{}]", tenantId, groupId, e);
        }

        return "";
    }

}
