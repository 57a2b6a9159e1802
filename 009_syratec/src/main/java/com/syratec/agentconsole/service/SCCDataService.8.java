package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.AgentConsoleQueries;
import com.syratec.agentconsole.db.mapper.FileUploadsRowMapper;
import com.syratec.agentconsole.db.model.LatestAgentTransfer;
import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * Every method opens its own tenant-scoped DAO in try-with-resources and logs and swallows
 * failures, returning a fallback value instead of throwing.
 */
@Service
@PerformanceLogger
public class SCCDataService  {

    private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

    @Autowired
    IDBAccessService dbAccessSvc;

    public List<LatestAgentTransfer> getLastTransferItems(final Long tenantId, final String interactionIds) {
        List<String> idList = splitInteractionIds(interactionIds);
        StringBuilder sqlQueryBuilder = new StringBuilder("SELECT interactionId, fieldValue FROM socialitems_sparse_ext WHERE tenantId = ? AND fieldName = 'transferInfo'");
        // The placeholder count must equal idList.size(). For example, three ids give "IN
        // (?,?,?)", bound after tenantId in the same order as params.
        sqlQueryBuilder.append(" AND interactionId IN (").append(String.join(",", Collections.nCopies(idList.size(), "?"))).append(")");

        List<Object> params = new ArrayList<>(idList.size() + 1);
        params.add(tenantId);
        params.addAll(idList);

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // A row whose fieldValue is not valid JSON, or lacks one of the three keys, throws
            // inside the mapper. That discards the whole result and returns an empty list.
            return dao.query(sqlQueryBuilder.toString(), params.toArray(), (rs, rowNum) -> {
                JSONObject transferInfo = new JSONObject(rs.getString("fieldValue"));
                return new LatestAgentTransfer(rs.getString("interactionId"), transferInfo.getLong("fromUserId"), transferInfo.getLong("toUserId"), transferInfo.getLong("toGroupId"));
            });
        } catch (Exception e) {
            log.error("Error retrieving last transfer items for tenant", e);
            return Collections.emptyList();
        }
    }

    public boolean isSCCDispositionId(Long tenantId, Long dispositionId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return Boolean.TRUE.equals(dao.queryForObject("SELECT id from dispositions WHERE tenantId = ? AND id = ?", new Object[]{tenantId, dispositionId}, (rs, rowNum) -> Boolean.TRUE));
        } catch (Exception e) {
            log.error("SCCDataService::isSCCDispositionId() - Exception - tenantId[{}]", tenantId, e);

            return false;
        }
    }

    /**
     * The timeout is in minutes and bound as a parameter. With 5, rows created more than five
     * minutes before NOW() are deleted.
     */
    private void deleteExpiredActionLock(final F9JdbcDao dao, final Long tenantId, final String interactionId, final int lockTimeoutInMinutes) {
        int affectedRow = dao.update("DELETE FROM action_locks WHERE tenant_id = ? AND interaction_id = ? AND creation_time < DATE_SUB(NOW(), INTERVAL ? MINUTE)", new Object[]{tenantId, interactionId, lockTimeoutInMinutes});
        log.debug("Deleted {} expired action locks for tenantId[{}] interactionId[{}]", affectedRow, tenantId, interactionId);
    }

    /**
     * Returns the generated lock id, or -1 when no key came back or the call failed.
     */
    public int createActionLock(final Long tenantId, final String interactionId, final Long userId, final int lockTimeoutInMinutes) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            // Expired rows are removed first, on the same connection, so an expired lock for this
            // interaction no longer stands in the way of the insert.
            deleteExpiredActionLock(dao, tenantId, interactionId, lockTimeoutInMinutes);

            // With INSERT IGNORE, a row the database skips as a duplicate produces no generated
            // key, so lockId is null and the method returns -1.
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
     * A lock holds only if id, tenant, interaction and user all match and it is younger than the
     * timeout. This is the same window deleteExpiredActionLock uses.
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
     * Returns true only when a row was removed. A lock that is already gone and a failed call both
     * give false.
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

    /**
     * SUM over no matching rows is SQL NULL, and getInt maps NULL to 0. So "no history" and errors
     * both yield 0.
     */
    public Integer getNumberOfProactiveChatOffers(final Long tenantId, final String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT sum(offerNumber) AS proactiveOfferNum FROM chatwebhistory WHERE tenantId = ? AND socialitemid = ?",
                    new Object[]{tenantId, itemId},
                    (row, rowNum) -> row.getInt("proactiveOfferNum"));
        } catch (Exception e) {
            log.error("SCCDataService::getProactiveChatOffers() - Exception - tenantId[{}], itemId[{}] ", tenantId, itemId, e);
            return 0;
        }
    }

    /**
     * Returns an empty string on error. A successful lookup can still return null when the
     * author's timezone column is null.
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
     * Each listed upload is copied into a new row with a fresh upload id, using only the first
     * match. Unknown ids are skipped. Every insert runs on its own connection, and a false result
     * from insertFileUploads does not stop the loop. The list must not be null.
     */
    public void insertFilesUploads(Long tenantId, String socialItemId, String replyId, List<String> listFileUploadId, Long userId) {
        for (String element : listFileUploadId) {
            List<FileUploadInfo> fileUploadInfo = getFileUploadsById(tenantId, element);
            if (fileUploadInfo != null && !fileUploadInfo.isEmpty())
                insertFileUploads(tenantId, fileUploadInfo.get(0), userId, socialItemId, replyId);
        }
    }

    /**
     * Attaches previously stored uploads to an interaction and reply. A null or empty id list does
     * nothing.
     */
    public void updateFileUploads(Long tenantId, String socialItemId, String replyId, List<String> listFileUploadId) {
        log.debug("update file_uploads table for socialItemId {} and file_upload Ids {}", socialItemId, listFileUploadId);
        if (listFileUploadId == null || listFileUploadId.isEmpty()) {
            log.debug("file_upload Ids {} are empty or null", listFileUploadId);
            return;
        }
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            // Parameter order must follow the SQL: socialItemId, replyId, then the ids in list
            // order.
            List<Object> parametersList = new ArrayList<Object>(listFileUploadId.size() + 2);
            parametersList.add(socialItemId);
            parametersList.add(replyId);
            StringBuilder strBld = new StringBuilder("update file_uploads set socialitem_id = ?, reply_id = ? where upload_id IN");
            parametersList.addAll(listFileUploadId);
            strBld.append("(");
            for (String element : listFileUploadId) {
                strBld.append("?,");
            }
            // The trailing comma left by the loop is turned into the closing parenthesis. Three
            // ids give "IN(?,?,?)".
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
            // The SQL and the arguments are both built from the same ids collection, so their
            // order has to agree.
            Object[] arguments = concat(tenantId, ids);
            return dao.query(AgentConsoleQueries.QRY_GET_FILE_UPLOADS_BY_UPLOAD_ITEM_IDS.apply(ids),
                    arguments,
                    new FileUploadsRowMapper());
        } catch (Exception e) {
            log.error("SCCDataService::getAttachmentsListBySocialItemId() - Exception - tenantId[{}]", tenantId, e);
            return Collections.emptyList();
        }
    }

    /**
     * reply_id IS NULL limits the result to uploads tied to the interaction itself, not to one of
     * its replies.
     */
    public List<FileUploadInfo> getFileUploadsBySocialItemId(Long tenantId, String socialItemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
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

    /**
     * A new upload id is generated on every call, so calling twice with the same info stores two
     * rows. Returns false on failure instead of throwing.
     */
    public boolean insertFileUploads(Long tenantId, FileUploadInfo fileUploadInfo, Long userId, String socialItemId, String replyId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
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
     * Stores an upload with no user, interaction or reply. Those columns are set later by
     * updateFileUploads using the returned id, which is null on failure.
     */
    public String addAttachmentToFileUpload(Long tenantId, String orignalName, String diskFileName, long fileSize) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            String uploadId = IdGenerator.generate();

            dao.update("INSERT INTO file_uploads  (upload_id, tenant_id, orig_file_name, disk_file_name, file_size, upload_millisec) VALUES (?, ?, ?, ?, ?,?)",
                    new Object[]{uploadId, tenantId, orignalName, diskFileName, fileSize, System.currentTimeMillis()});

            return uploadId;
        } catch (Exception e) {
            log.error("Failed to insert to file uploads", e);
            return null;
        }
    }

    /**
     * Returns null on error. Callers cannot tell an error apart from an absent field by the result
     * alone.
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
     * Splits a comma list and strips one matching pair of single or double quotes per entry. For
     * example, " 'a1', \"b2\" ,," gives [a1, b2]. Blank entries are dropped, and null input gives
     * an empty list.
     */
    private static List<String> splitInteractionIds(String interactionIds) {
        List<String> result = new ArrayList<>();
        if (interactionIds == null) {
            return result;
        }
        for (String part : interactionIds.split(",")) {
            String id = part.trim();
            // Only a matching pair is stripped, so an entry like 'a1" or a lone quote is kept as
            // it is.
            if (id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\"")))) {
                id = id.substring(1, id.length() - 1);
            }
            if (!id.isEmpty()) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Parameter order must match the SQL: tenantId, fieldName, then the ids in split order.
     */
    public Map<String, String> getInteractionFieldValueBatch(Long tenantId, String interactionIds, String fieldName) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            List<String> idList = splitInteractionIds(interactionIds);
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
        // Returns null on error, unlike the list methods here, which return an empty collection.
        return null;
    }
}
