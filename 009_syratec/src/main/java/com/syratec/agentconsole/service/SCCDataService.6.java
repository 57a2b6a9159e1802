package com.syratec.agentconsole.service;
import com.syratec.agentconsole.db.mapper.AgentRowMapper;
import com.syratec.agentconsole.db.mapper.AgentSettingsRowMapper;
import com.syratec.agentconsole.db.mapper.AgentTenantSettingsRowMapper;
import com.syratec.agentconsole.db.model.ItemReplyTime;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.AgentSettings;
import com.syratec.agentconsole.model.AgentTenantSettings;
import com.syratec.agentconsole.model.AutoPushItem;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.text.common.MediaType;
import java.util.Collections;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Database query helpers that load and update tenant, agent, and item data
 * through the customer and main DAOs.
 */
@Service
@PerformanceLogger
public class SCCDataService {

    private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

    @Autowired
    IDBAccessService dbAccessSvc;

    public List<DateTime> loadTenantHolidays(Long tenantId, DateTimeZone dtz) {
        final String query = "SELECT holidayTime FROM tenantholidays WHERE tenantId = ?";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // holidayTime holds epoch seconds, so it is scaled to milliseconds in long arithmetic
            // and cut to midnight in dtz. For example, 86400 seconds becomes 86,400,000 ms, which
            // is midnight of the day that instant falls on in that zone.
            return dao.query(query, new Object[]{tenantId}, (resultSet, rowNum) ->
                    new DateTime(resultSet.getLong("holidayTime") * 1000, dtz).withTimeAtStartOfDay());
        } catch (Exception e) {
            log.error("SCCDataService::loadTenantHolidays() - Exception[{}] ", e.getMessage(), e);
        }
        // Reached only when the query throws, so callers cannot tell a failed load from a tenant
        // with no holidays.
        return Collections.emptyList();
    }

    public boolean updateSCCWithQuery(Long tenantId, String query, Object... args) {
        // The args are written to the trace log as given.
        log.trace("SCCDataService::updateSCCWithQuery() - tenantId[{}] query[{}] - args[{}]", tenantId, query, args);
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            int updatedRows = dao.update(query, args);
            // Success means at least one row changed. An update that matches nothing returns
            // false, the same as a failure.
            return updatedRows > 0;
        } catch (Exception e) {
            log.error("SCCDataService::updateSCCWithQuery() - Exception[{}] ", e.getMessage(), e);
        }
        return false;
    }

    public String loadAgentActiveGroups(Long tenantId, Long userId) {
        // Backticks make groups read as a column name, not a keyword.
        final String listGroupQuery = "SELECT `groups` FROM activelogins  WHERE tenantId = ? AND userId = ?";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(listGroupQuery, new Object[]{tenantId, userId}, (resultSet, i) -> resultSet.getString("groups"));
        } catch (Exception e) {
            log.error("SCCDataService::loadAgentActiveGroups() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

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
            // The inner join on activelogins keeps only users with a login row, and the left join
            // keeps users without a telligentusers row. The mapper flag is true here, where
            // activelogins.groups is selected, and false in loadAgent, where it is not.
            agents = dao.query(query, new Object[]{tenantId}, new AgentRowMapper(true));
        } catch (Exception e) {
            log.error("SCCDataService::loadAllLoggedInAgents() - Exception[{}] ", e.getMessage(), e);
            return Collections.emptyList();
        }
        AgentTenantSettings tenantSettings = loadTenantSettingsForAgent(tenantId);
        // If tenant settings cannot be loaded, the whole list is dropped rather than returning
        // agents without tenant fields.
        if (tenantSettings == null) {
            return Collections.emptyList();
        }

        for (Agent agent : agents) {
            applyTenantSettings(tenantSettings, agent);
        }
        return agents;

    }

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
        final String query = "SELECT tenants.id, tenants.telligentVersion, " +
                "tenants.withReplyAuthorCheck,tenants.showContentSearch, " +
                "tenants.rnEndPoint, tenants.rnUsername, tenants.rnPassword," +
                "tenants.rnPasswordVaultId, tenants.name " +
                "FROM tenants " +
                "WHERE id = ?";

        // Tenant rows come from the main DAO, unlike the per-customer tables used elsewhere. Null
        // means the lookup threw, and both agent loaders treat it as a failure.
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{tenantId}, new AgentTenantSettingsRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::loadTenantSettingsForAgent() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }


    public Agent loadAgent(Long tenantId, Long userId) {
        final Agent agent;
        final String agentQuery = " SELECT users.id,users.email,users.fname,users.lname,users.role,users.tenantId, " +
                " users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, users.chatName, " +
                "users.accessTokenTTL,users.chatWelcomeMessage,users.chatTerminateMessage,users.five9userId, " +
                "users.maxChat,users.maxEmail, users.maxSocial, users.maxOnlineWorkitem, users.maxOfflineWorkitem, " +
                "users.maxCase, users.maxSMS, users.externalUserId, users.rightNowChatId, users.externalId, " +
                "telligentusers.username  FROM users left join  telligentusers ON telligentusers.userid = users.id WHERE users.id = ?";
        // The query filters on users.id alone; tenantId only chooses which customer DAO is used.
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            agent = dao.queryForObject(agentQuery, new Object[]{userId}, new AgentRowMapper(false));
        } catch (Exception e) {
            log.error("SCCDataService::loadAgent() - Exception[{}] ", e.getMessage(), e);
            return null;
        }
        // A missing agent skips the tenant lookup. A missing tenant row turns a found agent into
        // null.
        if (agent != null) {
            AgentTenantSettings tenantSettings = loadTenantSettingsForAgent(tenantId);
            if (tenantSettings == null) {
                return null;
            }
            applyTenantSettings(tenantSettings, agent);
        }
        return agent;
    }

    private void applyTenantSettings(AgentTenantSettings tenantSettings, Agent agent) {
        // Values from the tenant row overwrite whatever the agent mapper set for the same fields.
        agent.setTenantId(tenantSettings.getTenantId());
        agent.setTelligentVersion(tenantSettings.getTelligentVersion());
        agent.setWithReplyAuthorCheck(tenantSettings.getWithReplyAuthorCheck());
        agent.setShowContentSearch(tenantSettings.getShowContentSearch());
        agent.setRnEndPoint(tenantSettings.getRnEndPoint());
        agent.setRnUsername(tenantSettings.getRnUsername());
        agent.setRnPassword(tenantSettings.getRnPassword());
        agent.setRnPasswordVaultId(tenantSettings.getRnPasswordValutId());
        agent.setTenantName(tenantSettings.getTenantName());
    }

    public AgentSettings loadAgentSetting(Long tenantId, Long userId) {
        final String agentQuery
                = "SELECT lockByUserId,lockByDate,isFIFO,daterangeStart,daterangeEnd,profileId,refreshRate,dispositionId,"
                + "clusterId,isSpam,isSentiment,priority,includeMine,autoLock,sortInfluence,dispositions,clusters,"
                + "profiles,spams,priorities,sentiments,chatACDtype,emailACDtype,socialACDtype,onlineWorkitemACDtype,"
                + "offlineWorkitemACDtype,smsACDtype,caseACDtype FROM usersfilter WHERE id = ? AND deletionTime = 0";
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // This query selects no tenantId column, so it is passed to the mapper. The list
            // variant selects activelogins.tenantId instead.
            return dao.queryForObject(agentQuery, new Object[]{userId}, new AgentSettingsRowMapper(false, tenantId));
        } catch (Exception e) {
            log.error("SCCDataService::loadAgentSetting() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    public String itemActiveWithAgent(Long tenantId, String query, String itemId, Long userId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The caller's query must bind itemId and then userId, and must return an id column.
            return dao.queryForObject(query,
                    new Object[]{itemId, userId}, (resultSet, rowNum) -> resultSet.getString("id"));
        } catch (Exception e) {
            log.error("SCCDataService::itemActiveWithAgent() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    public Long itemReplyTime(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The query binds only itemId and must return rt. JDBC getLong gives 0 for SQL NULL,
            // so null from this method means the query failed.
            return dao.queryForObject(query,
                    new Object[]{itemId}, (resultSet, rowNum) -> resultSet.getLong("rt"));
        } catch (Exception e) {
            log.error("SCCDataService::itemReplyTime() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    public Integer countRecords(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The query takes no parameters and must return a column named count.
            Integer result = dao.queryForObject(query,
                    new Object[]{}, (resultSet, rowNum) -> resultSet.getInt("count"));
            return result != null ? result.intValue() : 0;
        } catch (Exception e) {
            log.error("SCCDataService::countRecords() - Exception[{}] ", e.getMessage(), e);
        }
        // A failed count returns 0, which is indistinguishable from an empty result.
        return 0;
    }

    public boolean isMediaEnabledById(Long tenantId, String query, int mediaType, Long userId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The query binds tenantId and then userId.
            Integer result = dao.queryForObject(query, new Object[]{tenantId, userId}, (resultSet, rowNum) -> {
                if (mediaType == MediaType.CHAT.getId()) {
                    // For CHAT, EMAIL and SOCIAL, both the enabled flag and the per-agent maximum
                    // must be positive. For example, chatEnabled=1 with maxChat=0 yields 0. Only
                    // the columns for the requested type are read, so the query must select them
                    // or the lookup throws and the method returns false.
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
                    // CASE has no enabled flag and depends on maxCase alone.
                    if (resultSet.getLong("maxCase") > 0) {
                        log.debug(" Case enabled");
                        return 1;
                    }
                }
                // Any other media type, or a failed check, maps to 0 and so to false.
                return 0;
            });
            return result != null && result > 0;
        } catch (Exception e) {
            log.error("SCCDataService::isMediaEnabledById() - Exception - tenantId[{}]", tenantId, e);
        }
        return false;
    }

    public boolean areInteractionsAllowedOnCall(long tenantId, int mediaType) {
        String query = " SELECT allowEmailsOnCall, allowChatsOnCall FROM tenants WHERE id = ? AND deletionTime = 0";
        // This uses the main DAO and skips tenants with a nonzero deletionTime. Only CHAT and
        // EMAIL can be allowed on a call.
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

    public List<AutoPushItem> getAutoPushItem(Long tenantId, String query, Long userId, boolean addAutoPushback4LoggedinUsers) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The query binds tenantId and then userId.
            return dao.query(query, new Object[]{tenantId, userId}, (resultSet, rowNum) -> {
                AutoPushItem autoPushItem = new AutoPushItem(
                        resultSet.getString("id"),
                        resultSet.getString("title"),
                        resultSet.getLong("profileid"),
                        resultSet.getLong("assignedTime"),
                        null,
                        resultSet.getInt("autoPushbackInterval") * 60);
                // The column is read only when the flag is set, so queries that do not select
                // autoPushback4LoggedinUsers must pass false.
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


    public List<ItemReplyTime> getItemReplyTime(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The query takes no parameters and must return parentId and rt.
            return dao.query(query, new Object[]{}, (resultSet, rowNum) -> {
                return new ItemReplyTime(resultSet.getString("parentId"),
                        resultSet.getLong("rt"));
            });
        } catch (Exception e) {
            log.error("SCCDataService::getItemReplyTime() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public List<String> getOpenItems(Long tenantId, String query, Long userId, int mediaType) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(query,
                    new Object[]{tenantId, userId, mediaType}, (resultSet, rowNum) -> resultSet.getString("id"));

        } catch (Exception e) {
            log.error("SCCDataService::getOpenItems() - Exception[{}] ", e.getMessage(), e);
        }
        return Collections.emptyList();
    }
}
