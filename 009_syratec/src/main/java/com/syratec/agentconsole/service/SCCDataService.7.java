package com.syratec.agentconsole.service;
import com.syratec.agentconsole.db.model.AssignedEmail;
import com.syratec.agentconsole.db.model.ItemTerminated;
import com.syratec.agentconsole.db.model.LoggedOutUser;
import com.syratec.agentconsole.db.model.VCCContactField;
import com.syratec.agentconsole.email.EmailTranscriptInfo;
import com.syratec.agentconsole.model.InteractionDraft;
import com.syratec.agentconsole.model.IvrProfile;
import com.syratec.agentconsole.model.TranscriptFulldata;
import com.syratec.agentconsole.util.MessageUtil;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import java.util.Collections;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Each method opens its DAO in try-with-resources, so the connection is closed on every path. Any
 * exception is logged and replaced by a fallback value (null, an empty list, FALSE or false), so
 * callers cannot tell "no result" from "query failed".
 */
@Service
@PerformanceLogger
public class SCCDataService {
    private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

    @Autowired
    IDBAccessService dbAccessSvc;

    /**
     * The caller's query must take tenantId first and ivrProfileId second, matching the bind order
     * below.
     */
    public IvrProfile getIvrProfile(Long tenantId, String query, Long ivrProfileId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[] {tenantId, ivrProfileId}, (rs, rowNum) -> {
                IvrProfile ivrProfile = new IvrProfile();
                // Any positive value counts as enabled. A SQL NULL reads as 0 through getInt, so
                // it counts as disabled.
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
     * The row is matched on upload_id alone; tenantId only chooses which customer database is
     * written.
     */
    public void updateDiskFileName(Long tenantId, String uploadId, String diskFileName) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            dao.update("UPDATE file_uploads SET disk_file_name = ? WHERE upload_id = ?", diskFileName, uploadId);
        } catch (Exception e) {
            log.error("DataService::updateDiskFileName() - Exception[{}] ", e.getMessage(), e);
        }
    }

    public String getEmailField(Long tenantId, String query) {
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{tenantId}, (rs, rowNum) -> rs.getString("emailCustomField"));
        } catch (Exception e) {
            log.error("SCCDataService::getEmailField() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    /**
     * This lookup is keyed by domain, not tenant, so it uses the main DAO with UNKNOWN_TENANT.
     */
    public String getEmailFieldId(String query, String domainId, String emailField) {
        try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{domainId, emailField}, (rs, rowNum) -> rs.getString("fieldId"));
        } catch (Exception e) {
            log.error("SCCDataService::getEmailFieldId() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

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
     * Bind order is vccContactId then domainId, the reverse of the argument order. The query's
     * placeholders must follow the bind order.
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
     * The query must take itemId first and tenantId second.
     */
    public EmailTranscriptInfo getEmailTranscriptInfo(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[] {itemId, tenantId}, (rs, rowNum) -> {
                EmailTranscriptInfo data = new EmailTranscriptInfo();
                // A single-row transcript is always marked as the first thread.
                data.setFirstThread(true);
                data.setSubject(rs.getString("title"));
                data.setFullData(MessageUtil.replaceHtmlSrcUrlForEmailTranscript(rs.getString("fullData"), itemId));
                data.setStartTime(rs.getLong("startTime"));

                String url = rs.getString("url");
                data.setToEmail(rs.getString("toAddress"));
                // "From" is set only when url is non-blank after trimming. Otherwise it keeps the
                // EmailTranscriptInfo default.
                if (url != null && url.trim().length() > 0) {
                    data.setFrom(url);
                }
                String videoURL = rs.getString("videoURL");
                // cc and bcc are checked for emptiness without trimming, so a value of only spaces
                // is still copied.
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
     * Returns one entry per reply row. Unlike the single-row variant, cc and bcc are copied even
     * when null, and firstThread is not set.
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
     * Returns FALSE both when no user qualifies and when the query fails. A SQL NULL in "result"
     * also reads as false.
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

    public ItemTerminated getItemTerminated(Long tenantId, String query, String itemId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject(query, new Object[]{itemId}, (rs, rowNum) -> {
                // NULL dispositionId or workedById read as 0 and NULL wasTerminated as 0,
                // following JDBC getLong and getInt.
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
     * No parameters are bound, so the query must contain no placeholders.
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

    /**
     * No parameters are bound, so the query must be complete. Each row carries its own tenantId,
     * so one result may hold several tenants.
     */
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

    /**
     * The query is run without bound parameters. Any filter must already be written into it.
     */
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
     * Removes the drafts of every agent for this item. A failure is only logged, and the caller
     * gets no signal.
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
     * Returns true only if at least one row was deleted. It returns false both when no draft
     * existed and when the delete failed.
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
            // UNIX_TIMESTAMP turns both times into seconds since the epoch. The key columns are
            // not selected; tenantId, itemId and agentId are handed to the row mapper directly.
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

    /**
     * Reads the single sparse-extension value stored under fieldName "customerEmail" for this
     * interaction.
     */
    public String getCustomerProvidedEmail(Long tenantId, String emailtId) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT fieldValue FROM socialitems_sparse_ext WHERE " +
                            "tenantId = ? AND interactionId = ? AND fieldName = \"customerEmail\"",
                    new Object[]{tenantId, emailtId},
                    (rs, rowNum) -> rs.getString("fieldValue"));
        } catch (Exception e) {
            log.error("SCCDataService::getCustomerProvidedEmail() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }
}
