/*
 * Reads and writes tenant data through DAOs from the injected IDBAccessService: getVccCustomerDao
 * for per-tenant customer tables and getVccMainDao for shared main tables such as tenant, domain
 * and extents. Most public methods open a DAO in try-with-resources, run one query or update
 * (often SQL supplied by the caller, with positional parameters that must match its placeholders),
 * map rows into model objects, and on any exception log it and return an empty collection or map,
 * null, 0L, false or an empty Optional instead of throwing. The only state is the injected
 * dbAccessSvc. The agent-assignment methods share one DAO across a fixed sequence: insert an audit
 * event, insert its detail row, then close older open events.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.model.FDSClusterProperties;
import com.syratec.agentconsole.db.model.VCCContactData;
import com.syratec.agentconsole.handler.ConnectorProcessor;
import com.syratec.agentconsole.handler.VCCAnalyticEventType;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.ConnectorData;
import com.syratec.agentconsole.model.Five9TenantData;
import com.syratec.agentconsole.model.FlagsUtil;
import com.syratec.agentconsole.model.IvrSetting4Tenant;
import com.syratec.agentconsole.type.AgentAssignmentVccData;
import com.syratec.agentconsole.type.Input4VccInteractionActionData;
import com.syratec.agentconsole.type.VccReportData;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

@Service
@PerformanceLogger
public class VCCDataService {
    /**
     * Position of the restriction id after a restriction string is split on backslashes; the
     * middle part (index 1) is never read.
     */
    private static final int RESTRICTION_ID_INDEX = 0;
    /**
     * Position of the display value in the split restriction; a split limit of 3 keeps any further
     * backslashes inside this part.
     */
    private static final int RESTRICTION_VALUE_INDEX = 2;
    /**
     * The Java literal is the regex \\, which matches one literal backslash, so "7\2\Red" splits
     * into "7", "2" and "Red".
     */
    private static final String MULTISELECT_IN_SEPARATOR = "\\\\";
    /**
     * Joins several decoded multiselect values for one question, as in "Red;Blue".
     */
    private static final String MULTISELECT_OUT_SEPARATOR = ";";
    private static final Logger LOGGER = LoggerFactory.getLogger(VCCDataService.class);

    /**
     * Source of every DAO used here; each method closes the DAO it opens, except the helpers that
     * take a DAO from their caller.
     */
    @Autowired
    IDBAccessService dbAccessSvc;

    /**
     * Maps connector rows into ConnectorData, keeping only rows whose flags pass FlagsUtil.isSet
     * for the requested type; rows for which createConnectorData returns null are dropped. Because
     * the calling query LEFT JOINs dispositions, a connector with several dispositions arrives as
     * several rows and each is passed on separately; with no disposition, disp_id is SQL NULL and
     * getLong yields 0.
     */
    Collection<ConnectorData> buildConnectorList(String interactionId, int type, ResultSet rs){
        Collection<ConnectorData> connectors = new LinkedList<>();
        try {
            while (rs.next()) {
                long flags = rs.getLong("flags");
                // The type filter is applied here in Java rather than in SQL, so every campaign
                // connector row is read from the database.
                if(!FlagsUtil.isSet(flags, type)) {
                    continue;
                }
                ConnectorData connector = ConnectorProcessor.createConnectorData(interactionId,
                        rs.getLong("id"),
                        rs.getString("name"),
                        flags,
                        rs.getString("url"),
                        rs.getString("post_query"),
                        rs.getLong("disp_id"));
                if(connector != null){
                    connectors.add(connector);
                }
            }
        } catch (Exception e){
            // Any failure part-way discards the connectors built so far and returns an empty list
            // instead of a partial one.
            LOGGER.error("buildConnectorList() - Exception[{}]", e.getMessage(), e);
            return Collections.emptyList();
        }
        return  connectors;
    }

    /**
     * Loads the connectors attached to a campaign through pd_campaign_connectors and hands the
     * result set to buildConnectorList for type filtering; an empty list stands both for no
     * connectors and for a failure.
     */
    public Collection<ConnectorData> loadVCCConnectors(Long tenantId, String interactionId, Long campaignId, int type){
        try ( F9JdbcDao dao = dbAccessSvc.getVccCustomerDao(tenantId)){
            return dao.query("SELECT " +
                    "c.id AS id, " +
                    "c.name AS name, " +
                    "c.flags AS flags, " +
                    "c.class_name AS class_name, " +
                    "c.description AS description, " +
                    "c.domain_fk AS domain_fk, " +
                    "c.post_query AS post_query, " +
                    "c.starting_connector_msg AS starting_connector_msg, " +
                    "c.url AS url, " +
                    "c.dispositions AS dispositions, " +
                    "cd.disposition_fk AS disp_id " +
                    "FROM connector c " +
                    "INNER JOIN pd_campaign_connectors p " +
                    "ON c.id = p.connector_fk " +
                    "LEFT JOIN connector_disposition cd " +
                    "ON c.id = cd.connector_fk " +
                    "WHERE p.pd_campaign_fk = ?",
                    new Object[]{campaignId},
                (ResultSetExtractor<Collection<ConnectorData>>) resultSet -> buildConnectorList(interactionId, type, resultSet));
        } catch (Exception e){
            LOGGER.error("loadVCCConnectors() - Exception[{}]", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds question name to answer for the worksheet whose session_guid equals interactionId;
     * accountId is formatted into both worksheet table names through the reused %1$d. Restriction
     * rows sort before unrestricted rows for each question (ISNULL gives 0 before 1), so decoded
     * multiselect values are collected before any raw answer is considered.
     */
    public Map<String, String> getWorksheetAnswers(Long tenantId, Long accountId, String interactionId) {
        try (F9JdbcDao dao = dbAccessSvc.getVccCustomerDao(tenantId)) {
            return dao.query(String.format(
                            "SELECT DISTINCT " +
                                    "q.name AS question_name, " +
                                    "wa.answer AS question_answer, " +
                                    "cfr.value as restriction " +
                                    "FROM account_%1$d_multi_channel_worksheet_items wa " +
                                    "JOIN pd_question q ON q.id = wa.pd_question_fk " +
                                    "JOIN account_%1$d_multi_channel_worksheet w ON w.id = wa.worksheet_fk " +
                                    "LEFT JOIN pd_question_restrictions qr " +
                                    "on qr.pd_question_fk = q.id " +
                                    "LEFT JOIN crm_field_restriction cfr " +
                                    "on qr.crm_field_restriction_fk = cfr.id AND (cfr.restriction_type = 4 OR cfr.restriction_type = 5) " +
                                    "WHERE w.session_guid = ? " +
                                    "ORDER BY q.id, ISNULL(cfr.value)",
                            accountId),
                    new Object[]{interactionId},
                    rs -> {
                        Map<String, String> map = new HashMap<>();
                        while (rs.next()) {
                            String questionName = rs.getString("question_name");
                            String restriction = rs.getString("restriction");
                            String answer = rs.getString("question_answer");
                            // Only restrictions of type 4 or 5 survive the LEFT JOIN condition;
                            // other questions, and joined restrictions of other types, come
                            // through with a null restriction.
                            if (restriction != null) {
                                // restriction is "id\seq\value"; multiselect answers hold the selected ids
                                String[] idSeqValue = restriction.split(MULTISELECT_IN_SEPARATOR, 3);
                                String id = idSeqValue[RESTRICTION_ID_INDEX];
                                // The stored answer holds backslash-separated selected ids; e.g.
                                // answer "3\7" gives {"3","7"}, so restriction "7\2\Red" matches
                                // and contributes "Red".
                                Set<String> answers = Sets.newHashSet(answer.split(MULTISELECT_IN_SEPARATOR));
                                if (answers.contains(id)) {
                                    String answerValue = idSeqValue[RESTRICTION_VALUE_INDEX];
                                    // Appends to a value already collected for this question, e.g.
                                    // "Red" then "Blue" becomes "Red;Blue"; the order follows row
                                    // order, which the query fixes only by question id and
                                    // null-ness.
                                    String prev = map.get(questionName);
                                    map.put(questionName,
                                            prev == null ? answerValue : prev + MULTISELECT_OUT_SEPARATOR + answerValue);
                                }
                            } else if (!map.containsKey(questionName)) {
                                map.put(questionName, answer);
                            }
                        }
                        return map;
                    });
        } catch (Exception e) {
            // Any failure returns an empty map, the same result as a worksheet with no answers.
            LOGGER.error("Exception[{}]", e.getMessage(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * Reports whether bit 1 (value 2) of the worksheet flags is set for the session and campaign;
     * e.g. flags 6 gives 6 & 2 = 2, read as true, and flags 5 gives 0, read as false. An empty
     * Optional means the lookup failed rather than that the worksheet is unfinished.
     */
    public Optional<Boolean> isWorksheetFinished(Long tenantId, Long accountId, String interactionId, Long campaignId) {
        try (F9JdbcDao dao = dbAccessSvc.getVccCustomerDao(tenantId)){
            return Optional.ofNullable(dao.queryForObject(String.format(
                    " SELECT flags & (1 << 1) AS finished " +
                            "FROM account_%1$d_multi_channel_worksheet " +
                            "WHERE session_guid = ? " +
                            "AND campaign_fk = ?", accountId),
                    new Object[]{interactionId, campaignId},
                    (rs, rowNum) -> rs.getBoolean("finished")));
        } catch (Exception e) {
            LOGGER.error("Exception[{}]", e.getMessage(), e);
            return Optional.empty();
        }


    }

    /**
     * Runs a caller-supplied insert whose placeholders must take exactly these 30 values in this
     * order; customer_name is bound twice, so the SQL needs two slots for it. Returns true
     * whenever the update raises no exception; the affected row count is not checked.
     */
    public boolean insertNoChatItemDataSummaryIntoVCC(String query,
                                                      Long tenantId,
                                                      VccReportData data,
                                                      int vccMediaType,
                                                      Long workItemStatusId,
                                                      Long calculatedRealHandleTime,
                                                      Long calculatedRealResolutionTime,
                                                      int interactionTypeId,
                                                      Long calculatedResponseTime,
                                                      Long flags) {
        try (F9JdbcDao vccdao = dbAccessSvc.getVccCustomerDao(tenantId)){
            vccdao.update(query, new Object[] { data.userId, data.skillId, data.campaignId, data.parentId, data.itemId,
                    data.startTime, data.endTime, vccMediaType, data.dispositionId, workItemStatusId,
                    calculatedRealHandleTime, data.progressTime, calculatedRealResolutionTime, data.queueTime, data.fcrTime,
                    interactionTypeId, data.sentiment, data.authorId, data.after_work_time, data.to_address,
                    data.from_address, data.customer_name, data.customer_name, calculatedResponseTime,
                        data.assignedTime, data.source, data.external_id, data.emailSubject, data.chatQuestion,
                        flags
                    } );
        } catch (Exception e) {
            LOGGER.error("DataService::insertNoChatItemDataSummaryIntoVCC() - Exception[{}] ", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Same binding as the no-chat variant up to chatQuestion, then adds mediaSource, mediaVendor,
     * flags, proactiveOfferNum and previewDuration, 34 values in all, so the two variants cannot
     * share one query string.
     */
    public boolean insertItemDataSummaryIntoVCC(String query,
                                                                          Long tenantId,
                                                                          VccReportData data,
                                                                          int vccMediaType,
                                                                          Long workItemStatusId,
                                                                          Long calculatedRealHandleTime,
                                                                          Long calculatedRealResolutionTime,
                                                                          int interactionTypeId,
                                                                          Long calculatedResponseTime,
                                                                          Long previewDuration,
                                                                          Long flags) {
        try (F9JdbcDao vccdao = dbAccessSvc.getVccCustomerDao(tenantId)){
            vccdao.update(query, new Object[] { data.userId, data.skillId, data.campaignId, data.parentId, data.itemId,
                    data.startTime, data.endTime, vccMediaType, data.dispositionId, workItemStatusId,
                    calculatedRealHandleTime, data.progressTime, calculatedRealResolutionTime, data.queueTime, data.fcrTime,
                    interactionTypeId, data.sentiment, data.authorId, data.after_work_time, data.to_address,
                    data.from_address, data.customer_name, data.customer_name, calculatedResponseTime,
                    data.assignedTime, data.source, data.external_id, data.emailSubject, data.chatQuestion,
                    data.mediaSource, data.mediaVendor, flags, data.proactiveOfferNum, previewDuration
                } );
        } catch (Exception e) {
            LOGGER.error("DataService::insertItemDataSummaryIntoVCC() - Exception[{}] ", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * REPLACE INTO inserts the row or, when one with the same key already exists, deletes and
     * re-inserts it, so calling this again with the same id overwrites the name and domain.
     */
    public boolean updateTextDisposition(Long tenantId, Long dispositionId, String dispositionName, Long domainId){
        try (F9JdbcDao vccdao = dbAccessSvc.getVccCustomerDao(tenantId)){
            vccdao.update("REPLACE INTO text_disposition (id, name, domain_fk) VALUES (?,?,?)",
                    new Object[] {dispositionId, dispositionName, domainId});
        } catch (Exception e) {
            LOGGER.error("DataService::updateTextDisposition() - Exception[{}] ", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Binds 12 values into a caller-supplied insert, including the event type id of the action and
     * a fixed -1L in eighth position; the tenant for the DAO comes from the data object itself.
     */
    public boolean insertActionData(String query, Input4VccInteractionActionData data){
        try (F9JdbcDao vccdao = dbAccessSvc.getVccCustomerDao(data.getTenantId())){
            vccdao.update(query,
                    new Object[] {data.getItemId(),
                            data.getActionType().getEventTypeId(),
                            data.getStartTime(),
                            data.getEndTime(),
                            data.getFromUser(),
                            data.getToUserId(),
                            data.getToGroupId(),
                            -1L,
                            data.getSupervisorId(),
                            data.getDispositionId(),
                            data.isUnifiedDisposition(),
                            data.getFlags() });
        } catch (Exception e){
            LOGGER.error("DataService::insertActionData() - Exception[{}] ", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Builds the parameters as startTime, flags and itemId followed by one event type id for each
     * predecessor of the action type, so the caller's SQL must end with exactly that many
     * placeholders; e.g. two predecessors give five parameters in all.
     */
    public boolean updateActionData(String query, Input4VccInteractionActionData data){
        try (F9JdbcDao vccdao = dbAccessSvc.getVccCustomerDao(data.getTenantId())){
            Object[] params = Stream.concat(
                    Stream.of(data.getStartTime(),
                            data.getFlags(),
                            data.getItemId()),
                    VCCAnalyticEventType.getAllPredecessors(data.getActionType()).stream()
                            .map(VCCAnalyticEventType::getEventTypeId))
                    .toArray();
            vccdao.update(query, params);
        } catch (Exception e){
            LOGGER.error("DataService::updateActionData() - Exception[{}] ", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Looks up a tenant by domain name in the main database; tenantId only picks the DAO and
     * appears in the log. utf8storage is 1 when bit 50 of the account's extents flags is set and
     * becomes the boolean given to Five9TenantData after the domain id and account id. Returns
     * null on any failure.
     */
    public Five9TenantData getFive9TenantData(Long tenantId, String tenantName) {
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(tenantId)){
            return dao.queryForObject("SELECT " +
                            "t.account_fk, " +
                            "d.name AS domain_name, " +
                            "d.id AS domain_fk, " +
                            "if(e.flags & 1<<50,1,0) as utf8storage " +
                            " FROM tenant t " +
                            "INNER JOIN partition_domains pd " +
                            "ON pd.partition_fk = t.id " +
                            "INNER JOIN domain d " +
                            "ON d.id = pd.domain_fk " +
                            " INNER JOIN extents e on e.account_fk = t.account_fk " +
                            " WHERE d.name = ?",
                    new Object[] { tenantName},
                    (resultSet, i) -> new Five9TenantData(resultSet.getLong("domain_fk"),
                            resultSet.getLong("account_fk"),
                            resultSet.getBoolean("utf8storage"))
            );
        } catch (Exception e) {
            LOGGER.error("DataService::getFive9TenantData() - Exception - tenantId[{}]", tenantId, e);
            return null;
        }
    }

    /**
     * Reads the extents flags of the account that owns the given domain, going through tenant and
     * partition_domains; a null column value and a failure both come back as 0L, so callers see
     * every flag as clear in either case.
     */
    public Long loadFive9TExtentsFlags(Long tenantId, Long vccDomainId) {
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(tenantId)){
            Long result = dao.queryForObject(
                    "SELECT ex.flags FROM `extents` ex " +
                            " JOIN `tenant` t ON t.account_fk=ex.account_fk " +
                            " JOIN `partition_domains` pd ON pd.partition_fk=t.id WHERE pd.domain_fk=?",
                    new Object[] { vccDomainId},
                    (resultSet, i) -> resultSet.getLong("flags"));
            return  result != null ? result : 0L;
        } catch (Exception e) {
            LOGGER.error("DataService::loadFive9TExtentsFlags() - Exception - tenantId[{}]", tenantId, e);
            return 0L;
        }
    }

    /**
     * The caller's query takes domainId as its only parameter and must return integer columns
     * ivrChatEnabled and ivrEmailEnabled; any value above zero enables the matching channel.
     * Returns null on failure.
     */
    public IvrSetting4Tenant getIvrSetting4Tenant(Long tenantId, String query, Long domainId) {
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(tenantId)){
            return dao.queryForObject(query,
                    new Object[] { domainId},
                    (resultSet, i) -> {
                            IvrSetting4Tenant ivrSetting4Tenant = new IvrSetting4Tenant();
                            ivrSetting4Tenant.setChatEnabled(resultSet.getInt("ivrChatEnabled") > 0);
                            ivrSetting4Tenant.setEmailEnabled(resultSet.getInt("ivrEmailEnabled") > 0);
                            return ivrSetting4Tenant;
                });
        } catch (Exception e) {
            LOGGER.error("DataService::getIvrSetting4Tenant() - Exception - tenantId[{}]", tenantId, e);
            return null;
        }
    }

    /**
     * The caller's query takes four placeholders, alternating partitionId and contactId, and must
     * return crm_fk, name and data; the data column is passed as both of the last two constructor
     * arguments.
     */
    public Collection<VCCContactData> getVCCContactData(Long tenantId, String query, Long contactId, Long partitionId) {
        try (F9JdbcDao vccdao = dbAccessSvc.getVccCustomerDao(tenantId)){
            return vccdao.query(query,
                    new Object[] { partitionId, contactId, partitionId, contactId},
                    (resultSet, i) -> new VCCContactData(resultSet.getLong("crm_fk"),
                            resultSet.getString("name"),
                            resultSet.getString("data"),
                            resultSet.getString("data")));
        } catch (Exception e) {
            LOGGER.error("DataService::getVCCContactData() - Exception[{}] ", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Runs the caller's query with no bound parameters, so the wanted ids must already be in the
     * SQL text; each row also needs a modificationTime column, read as a long after the object is
     * built.
     */
    public Collection<VCCContactData> getVCCContactDataByIds(Long tenantId, String query) {
        try (F9JdbcDao vccdao = dbAccessSvc.getVccCustomerDao(tenantId)){
            return vccdao.query(query, new Object[] {},
                    (resultSet, i) -> {
                        VCCContactData data = new VCCContactData(resultSet.getLong("crm_fk"),
                                resultSet.getString("name"),
                                resultSet.getString("data"),
                                resultSet.getString("data"));
                        data.setModificationTime(resultSet.getLong("modificationTime"));
                        return data;
                    });
        } catch (Exception e) {
            LOGGER.error("Exception[{}] ", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * The caller's query takes partitionId in its first four placeholders and the email in the
     * fifth. The Author comes from AuthorManagerService.createAuthor for the tenant and domain and
     * is filled from crm_fk, number, fname and lname; the email is copied from the argument, not
     * from the row. setAuthorName runs last, once the other fields are set. Returns null on
     * failure.
     */
    public Author getVCCContactByEmail(Long tenantId, String query, String email, Long partitionId, Long domainId) {
        try (F9JdbcDao dao = dbAccessSvc.getVccCustomerDao(tenantId)){
            return dao.queryForObject(query,
                    new Object[] { partitionId, partitionId, partitionId, partitionId, email},
                    (resultSet, i) -> {
                        Author author = AuthorManagerService.createAuthor(tenantId, domainId);
                        author.setVccContactId(resultSet.getLong("crm_fk"));
                        author.setNumber1(resultSet.getString("number"));
                        author.setFname(resultSet.getString("fname"));
                        author.setLname(resultSet.getString("lname"));
                        author.setEmail(email);
                        author.setAuthorName();
                        return author;
                    });
        } catch (Exception e) {
            LOGGER.error("Loading contact from VCC using email - Exception", e);
            return null;
        }

    }

    /**
     * Runs the caller's query with cluster id, data center id and cluster group, and maps each row
     * into an FDSClusterProperties from its name and value columns; an empty list stands both for
     * no properties and for a failure.
     */
    public List<FDSClusterProperties> getFDSClusterProperties(Long tenantId, String query, Long clusterId, Long dataCenterId, String clusterGroup) {
        LOGGER.debug("Querying Kafka cluster properties for tenantId[{}]), clusterId[{}], dataCenterId[{}], clusterGroup[{}]", tenantId, clusterId, dataCenterId, clusterGroup);
        try (F9JdbcDao vccdao = dbAccessSvc.getVccMainDao(tenantId)){
            return vccdao.query(query,
                    new Object[] { clusterId, dataCenterId, clusterGroup},
                    (resultSet, i) -> new FDSClusterProperties(resultSet.getString("name"),
                            resultSet.getString("value")));
        } catch (Exception e) {
            LOGGER.error("VCCDataService::getFDSClusterProperties() - Exception[{}] ", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the first column of the single row the caller's query yields for the cluster and
     * data center, or null on failure.
     */
    public String getBootstrapServers(Long tenantId, String query, Long clusterId, Long dataCenterId) {
        LOGGER.debug("Querying Kafka bootstrap servers for tenantId[{}]), clusterId[{}], dataCenterId[{}]", tenantId, clusterId, dataCenterId);
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(tenantId)){
            return dao.queryForObject(query,
                    new Object[] { clusterId, dataCenterId},
                    (resultSet, i) -> resultSet.getString(1));
        } catch (Exception e) {
            LOGGER.error("DataService::getBootstrapServers() - Exception - tenantId[{}]", tenantId, e);
            return null;
        }
    }

    /**
     * Same lookup shape as getBootstrapServers: two parameters, first column of one row, null on
     * failure.
     */
    public String getSchemaRegistryUrl(Long tenantId, String query, Long clusterId, Long dataCenterId) {
        LOGGER.debug("Querying schema registry url for tenantId[{}]), clusterId[{}], dataCenterId[{}]", tenantId, clusterId, dataCenterId);
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(tenantId)){
            return dao.queryForObject(query,
                    new Object[] { clusterId, dataCenterId},
                    (resultSet, i) -> resultSet.getString(1));
        } catch (Exception e) {
            LOGGER.error("DataService::getSchemaRegistryUrl() - Exception - tenantId[{}]", tenantId, e);
            return null;
        }
    }

    /**
     * The caller's query binds domainId then clusterRoleId and must return a cluster_id column;
     * null means the lookup failed.
     */
    public Long findClusterByRoleAndDomain(Long tenantId, String query, Long domainId, Long clusterRoleId) {
        LOGGER.debug("Querying Kafka cluster by roleId[{}] and domainId[{}] for tenantId[{}])", clusterRoleId, domainId, tenantId);
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(tenantId)){
            return dao.queryForObject(query,
                    new Object[] { domainId, clusterRoleId},
                    (resultSet, i) -> resultSet.getLong("cluster_id"));
        } catch (Exception e) {
            LOGGER.error("DataService::findClusterByRoleAndDomain() - Exception - tenantId[{}]", tenantId, e);
            return null;
        }
    }


    /**
     * Finds the contact that matches the most of the given phones and email. Phone matches come
     * from the numbers table and email matches from data fields whose crm_field_info data_type is
     * 9; UNION drops duplicate (crm_fk, data) pairs, so one number passed twice counts once. Rows
     * are grouped by contact, sorted by match count descending and id ascending, and the first is
     * kept: e.g. contact 12 matching phone1 and email (2) beats contact 5 matching phone2 (1), and
     * a tie picks the lower id.
     */
    public Long getMatchingVCCContactId(Long tenantId, Long partitionId, String phone1, String phone2, String phone3, String email) {
        try ( F9JdbcDao dao = dbAccessSvc.getVccCustomerDao(tenantId)) {
            // Only the id column is mapped; the count(*) column serves solely for ordering.
            RowMapper<Long> contactDataMapper = (resultSet, rowNumber) -> resultSet.getLong("id");
            // Parameter order follows the placeholders: partitionId, three phones, partitionId,
            // partitionId for crm_field_info, then email.
            return dao.queryForObject("SELECT count(*), matches.`crm_fk` AS `id` FROM (" +
                            "  SELECT n.`crm_fk`, n.`number` AS `data` FROM " +
                            "     partition_?_crm_numbers n " +
                            " WHERE " +
                            "     n.`number` in (?, ?, ?) " +
                            "  UNION " +
                            "  SELECT d.`crm_fk`, LOWER(d.`data`) AS `data` FROM " +
                            "     partition_?_crm_data d " +
                            " WHERE  " +
                            " (     d.`type` IN (SELECT `type` FROM crm_field_info WHERE `partition_fk` = ? AND `data_type` = 9) " +
                            " AND     d.`data`= ? " +
                            " ) " +
                            ") as matches GROUP BY matches.`crm_fk` ORDER BY 1 DESC, 2 ASC LIMIT 1",
                    new Object[]{partitionId, phone1, phone2, phone3, partitionId, partitionId, email},
                    contactDataMapper);
        } catch (Exception e) {
            LOGGER.error("DataService::getMatchingVCCContactId() - Exception finding contact - [{}]", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Records a change in an agent's assignment. With active interactions it inserts an audit
     * event, links an audit_scc detail row to the new id, then closes every other open event of
     * the same user and type; with none it only closes the open events. Either way no other open
     * event of that user and type is left afterwards. Failures are logged and not rethrown, so
     * callers cannot tell whether anything was written.
     */
    public void insertAgentAssignmentChangeEventAndData(Long tenantId, Long partitionId, AgentAssignmentVccData data) {
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getVccCustomerDao(tenantId)) {
            if (data.getActiveInteractions() != 0) {
                KeyHolder keyHolder = f9JdbcDao.insert("INSERT into partition_?_audit_event (ts, event_type, user_fk) " +
                        "value (?, ?, ?)", new Object[]{partitionId, data.getTimestamp(), data.getEventType().getId(), data.getFive9userId()});
                Number generatedKey = keyHolder.getKey();
                // If the insert returns no generated key, neither the detail row nor the closing
                // update runs.
                Long auditEventId = generatedKey != null ? generatedKey.longValue() : null;
                if (auditEventId != null) {
                    // The detail row must follow the event insert because it needs the generated
                    // audit event id as its foreign key.
                    insertAgentAssignmentChangeData(f9JdbcDao, partitionId, auditEventId, data);
                    updateEndTimestampForAgentAssignmentChangeRecord(f9JdbcDao, partitionId, data.getFive9userId(),
                            data.getTimestamp(), data.getEventType().getId(), auditEventId);
                }
            } else {
                // With no active interactions no new event is opened; the current open one is
                // simply ended at this timestamp.
                updateEndTimestampForAgentAssignmentChangeRecord(f9JdbcDao, partitionId, data.getFive9userId(),
                        data.getTimestamp(), data.getEventType().getId());
            }
        } catch (Exception e) {
            LOGGER.error("Error while inserting contact for tenantId [{}]", tenantId, e);
        }

    }

    /**
     * Writes the active, added and removed interaction counts for one audit event; it has no
     * catch, so a failure propagates to the caller, which in the shown flow is the catch of
     * insertAgentAssignmentChangeEventAndData.
     */
    public void insertAgentAssignmentChangeData(F9JdbcDao f9JdbcDao, Long partitionId, Long auditEventId, AgentAssignmentVccData data) {
        f9JdbcDao.insert("INSERT into partition_?_audit_scc (audit_event_fk, active_interactions, added_interactions, removed_interactions) " +
                "value (?, ?, ?, ?)", new Object[]{partitionId, auditEventId,
                data.getActiveInteractions(), data.getAddedInteractions(), data.getRemovedInteractions()});
    }

    /**
     * Sets end_ts on every open event of the user and type except eventId, so the record just
     * inserted stays open while earlier ones are closed.
     */
    public void updateEndTimestampForAgentAssignmentChangeRecord(F9JdbcDao f9JdbcDao, Long partitionId, long userId, long timestamp, int eventType, long eventId) {
        f9JdbcDao.insert("UPDATE partition_?_audit_event SET end_ts=? where user_fk = ? and event_type = ? " +
                        "and end_ts is null and id != ?",
                new Object[]{partitionId, timestamp, userId, eventType, eventId});
    }

    /**
     * Sets end_ts on every open event of the user and type, with no exclusion.
     */
    public void updateEndTimestampForAgentAssignmentChangeRecord(F9JdbcDao f9JdbcDao, Long partitionId, long userId, long timestamp, int eventType) {
        f9JdbcDao.insert("UPDATE partition_?_audit_event SET end_ts=? where user_fk = ? and event_type = ? " +
                        "and end_ts is null",
                new Object[]{partitionId, timestamp, userId, eventType});
    }

    /**
     * Returns the text-channel data retention value of a domain only when bit 51 of the domain
     * flags is set; with the bit clear the query matches no row, and that case, a null value and
     * any failure all come back as 0L.
     */
    public Long getDomainRetentionTime(Long tenantId, Long vccDomainId) {
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(tenantId)){
            Long result = dao.queryForObject(
                    "SELECT txt_channel_data_retention FROM domain WHERE ID=? AND if(flags & (1<<51), 1, 0)=1 ",
                    new Object[] { vccDomainId},
                    (resultSet, i) -> resultSet.getLong("txt_channel_data_retention"));
            return  result != null ? result : 0L;
        } catch (Exception e) {
            LOGGER.error("VCCDataService::getDomainRetentionTime() - Exception - tenantId[{}]", tenantId, e);
            return 0L;
        }
    }

    /**
     * Loads every disposition as id to name from pd_disposition; on failure an empty map is
     * returned, the same as for a tenant with no dispositions.
     */
    public Map<Long, String> getDispositionNames(Long tenantId) {
        try (F9JdbcDao dao = dbAccessSvc.getVccCustomerDao(tenantId)) {
            return dao.query("SELECT id, name FROM pd_disposition", new Object[] {},
                    rs -> {
                        Map<Long, String> map = new HashMap<>();
                        while (rs.next()) {
                            map.put(rs.getLong("id"), rs.getString("name"));
                        }
                        return map;
                    });
        } catch (Exception e) {
            LOGGER.error("getDispositionNames() - Exception[{}]", e.getMessage(), e);
            return Collections.emptyMap();
        }
    }
}
