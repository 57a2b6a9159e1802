package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.AgentConsoleQueries;
import com.syratec.agentconsole.db.InteractionBuilder;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.google.common.base.Splitter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Every method opens a tenant-scoped DAO per call and closes it through try-with-resources.
 * Exceptions are logged and never rethrown. Callers see a fallback instead: null, an empty
 * collection, -1 or false, depending on the method.
 */
@Service
@PerformanceLogger
public class SCCDataService {
    private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

    @Autowired
    IDBAccessService dbAccessSvc;

    /**
     * The query must take exactly two placeholders, bound in the order tenantId then profileId. It
     * must return columns named "id" and "workedById".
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
        // Null here means the query failed, while an empty map means no rows matched. Callers can
        // tell the two apart.
        return null;
    }

    /**
     * Returns only the "id" column of each assigned row. Failure and no rows both give an empty
     * list.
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
     * Returns at most 200 unresponded items worked by this user, newest datePublished first. The
     * inner join on profiles drops items whose profileId has no profile row.
     */
    public List<Interaction> loadAssignedItems(Long tenantId, Long userId, boolean isFIFO, boolean usingVCC, boolean basicQuery, boolean minimalData) {

        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {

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
        // An empty list is returned both on failure and when nothing is assigned.
        return Collections.emptyList();

    }


    /**
     * The caller's query must have exactly one placeholder, which receives tenantId. Its columns
     * must match what InteractionBuilder.createItemFromResultSet reads for the given flags.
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
     * The query must take one placeholder, bound to tenantId, and return a single row with a
     * column aliased "total".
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

        // -1 marks a failure so it is not mistaken for a real count of zero.
        return -1;
    }

    /**
     * This has the same contract as loadItemsUsingQuery: one placeholder for tenantId. Failures
     * and empty results both return an empty list.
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
     * tenantId only selects the tenant DAO; the row is matched by id alone. Any failure, including
     * the row lookup, ends in null.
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

    public Interaction findActiveSMSInteraction(Long tenantId, Long profileId, String number) {
        Interaction interaction = null;
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // Only unresponded items whose sparse-ext entry holds this number as the SMS client
            // contact qualify. When several match, the highest ext.id wins.
            interaction =  dao.queryForObject("SELECT si.id, si.tenantId, si.profileId, si.workedById " +
                            "FROM socialitems si inner join socialitems_sparse_ext ex on si.id = ex.interactionid " +
                            "WHERE si.tenantId = ? and si.profileId = ? and si.wasResponded = 0 and ex.fieldName='SMS_CHAT_CLIENT_CONTACT' and ex.fieldValue=? " +
                            "ORDER BY ex.id desc limit 1",
                    new Object[]{tenantId, profileId, number},
                    (RowMapper<Interaction>) (rs, rowNum) -> InteractionBuilder.createSocialItemOnly(rs));
        } catch (Exception e) {
            log.error("SCCDataService::findActiveSMSInteraction() - Exception - tenantId[{}]",tenantId, e);
            // A failed lookup returns null immediately, skipping the full reload.
            return null;
        }
        if (interaction != null){
            // The first query only finds the id of the newest open conversation for this number.
            // The full row is then loaded on a fresh connection with fixed flags: isFIFO false,
            // usingVCC true, basicQuery false, minimalData false. If that second load fails, the
            // result is null even though a match existed.
            interaction = loadInteractionWithData(tenantId, interaction.getId(), false, true, false, false);
        }
        return interaction;
    }

    /**
     * The URL is read through the prefix lookup, so a value stored in fragments comes back whole.
     */
    public String getConversationWebhookURL(Long tenantId, String interactionId){
        return getSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_WEBHOOK_URL_PART");
    }

    /**
     * URLs longer than 512 characters are split into numbered fragments by
     * insertSocialItemOptionalProperty.
     */
    public boolean insertConversationWebhookURL(Long tenantId, String interactionId, String conversationWebhookUrl){
        return insertSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_WEBHOOK_URL_PART", conversationWebhookUrl);
    }

    public boolean getAfterBusinessHoursFlag(Long tenantId, String interactionId){
        String res = getSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED");
        // A missing value (empty string) or a failed read (null) both give false. Only strings
        // that BooleanUtils accepts as true, such as "true" or "yes" in any case, give true.
        return BooleanUtils.toBoolean(res);
    }

    public boolean insertAfterBusinessHoursFlag(Long tenantId, String interactionId, Boolean isAfterBusinessHours){
        // A null flag is stored as "false", so a later read cannot tell it apart from an explicit
        // false.
        return insertSocialItemOptionalProperty(tenantId, interactionId, "CONVERSATION_AFTER_BUSINESS_HOURS_ENABLED",  BooleanUtils.isTrue(isAfterBusinessHours)? Boolean.TRUE.toString(): Boolean.FALSE.toString());
    }

    /**
     * The name is matched as a prefix, so the numbered fragments written by
     * insertSocialItemOptionalProperty are found along with the plain name. Any other name that
     * starts with this one is also appended.
     */
    public String getSocialItemOptionalProperty(Long tenantId, String interactionId, String property){
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // values longer than one column are stored as numbered fragments, joined back in id order
            return dao.query("SELECT ex.fieldValue as fieldValue FROM socialitems_sparse_ext ex " +
                            "  WHERE ex.tenantId = ? and ex.interactionId = ? and ex.fieldName like ? order by id asc",
                    new Object[]{tenantId, interactionId, property + "%"},
                    (ResultSetExtractor<String>) resultSet -> {
                        // With no matching rows the result is the empty string, not null. Null is
                        // returned only when the query fails.
                        StringBuilder sb = new StringBuilder("");
                        while (resultSet.next())
                            sb.append(resultSet.getString("fieldValue"));
                        return sb.toString();
                    });
        } catch (Exception e) {
            log.error("DataService::getSocialItemOptionalProperty() - Exception - tenantId[{}]",tenantId, e);
            // Null here means a failed read, distinct from the empty string returned when no rows
            // matched.
            return null;
        }
    }

    /**
     * Each fragment is a separate insert, and nothing here removes earlier rows for the same name.
     * The reader concatenates every row whose name starts with the given name.
     */
    public boolean insertSocialItemOptionalProperty(Long tenantId, String interactionId, String fieldName, String fieldValue){
        // A blank name or value writes nothing and returns false, the same result as a database
        // failure.
        if(StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldValue)) {
            try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
                int index = 0;
                // Splitter.fixedLength cuts by UTF-16 char count, not by bytes. The last fragment
                // may be shorter than 512.
                for (String fragment : Splitter.fixedLength(512).split(fieldValue)) {
                    // A value longer than 512 characters is stored under numbered keys, while one
                    // of 512 or fewer keeps the plain name. For example, 1100 characters become
                    // "name0", "name1" and "name2" holding 512, 512 and 76 characters, and exactly
                    // 512 characters give one row keyed "name".
                    String key = fieldValue.length() > 512 ? fieldName + index : fieldName;
                    dao.insert("INSERT socialitems_sparse_ext (tenantId, interactionId, fieldName, fieldValue, fieldType ) " +
                                    "values " +
                                    " (? , ? , ?, ? , 'varchar' )",
                            new Object[]{tenantId, interactionId, key, fragment});
                    index ++;
                }
                // True means every fragment insert returned without an exception.
                return true;
            } catch (Exception e) {
                log.error("DataService::insertSocialItemOptionalProperty() - Exception - tenantId[{}]", tenantId, e);
                return false;
            }
        }
        return false;
    }

    /**
     * Only id and tenantId are selected, which is enough to check that the item exists for this
     * tenant. Null covers both not found and failure.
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
     * Creates a bare item row with only id and tenantId set. A duplicate id or any other insert
     * failure is logged and returns false.
     */
    public boolean createSocialItemWithId(Long tenantId, String itemId) {
        try (final F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            dao.insert(" INSERT INTO socialitems (id, tenantId) VALUE (?, ?) ", new Object[]{itemId, tenantId});
            return true;
        } catch (Exception e) {
            log.error("SCCDataService::createSocialItemOnly() - Exception - tenantId[{}] itemId[{}]",tenantId, itemId, e);
        }

        return false;
    }

    /**
     * This uses the same column list as loadAssignedItems, so the same InteractionBuilder mapping
     * applies. The lookup is restricted to both tenant and id. An item with no matching profile
     * row yields no result and therefore null.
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

}
