package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.AgentConsoleQueries;
import com.syratec.agentconsole.db.mapper.VccReportDataRowMapper;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.ConferenceParticipant;
import com.syratec.agentconsole.model.ConferenceParticipantRole;
import com.syratec.agentconsole.model.WorkingDay;
import com.syratec.agentconsole.type.VccReportData;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Every method opens its own DAO in try-with-resources, so the connection is released per call.
 * Every method catches Exception, logs it and returns an empty collection, null, false or -1
 * instead of throwing.
 */
@Service
@PerformanceLogger
public class SCCDataService {
    
    private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);
    
    @Autowired
	IDBAccessService dbAccessSvc;
    
        /**
     * Loads users which are currently in the conference by item.
     * 
     * @param tenantId tenant identifier
     * @param itemId item identifier
     * @param querySql user's conferences query for specific tenant
     * @return collection of users in the conference
     */
    private List<ConferenceParticipant> loadUsersConferencesByItemCommon(final Long tenantId, final String itemId, final ConferenceParticipantRole role, final String querySql) {
    	try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
    		// A null role is bound as a SQL null instead of failing. Values are bound in the order
    		// tenantId, itemId, role, so querySql must use its placeholders in that order.
    		return dao.query(querySql, new Object[] { tenantId, itemId, role != null ? role.toString() : null}, SCCDataService::createConferenceParticipant);
    	} catch (Exception exc) {
            log.error("SCCDataService::loadUsersConferencesByItem() - Exception[{}] ", exc.getMessage(), exc);
    		// An empty list here cannot be told apart from a conference with no participants.
    		return Collections.emptyList();
    	}
    }
        
    /**
     * A null participantRole throws on toString(), which is caught and returns an empty list.
     * GROUP BY returns each userId only once, and the inner joins keep only conferences whose
     * interaction has socialitems and chatitems rows in the same tenant with a chat that is not
     * terminated.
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
    
    public  boolean deleteItemsConferencesByUser(final Long tenantId, final String itemId, final Long userId, final ConferenceParticipantRole participantRole) {
        // The delete goes over WRITE_CONN, while the lookups use READ_CONN or REPORT_CONN.
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
        	// Only the row matching tenant, item, user and role is removed, so the same user's
        	// rows under other roles stay.
        	final int affectedRows = dao.update("DELETE FROM itemsConferences WHERE tenantId = ? AND interactionId = ? AND userId = ? AND userRole = ?", new Object[] {tenantId, itemId, userId, participantRole.toString()});
        	log.debug("tenantId[{}] itemId[{}] userId[{}] participantRole[{}] affected rows [{}]", tenantId, itemId, userId, participantRole, affectedRows);
        	// True only when at least one row was deleted. False covers both "nothing matched" and
        	// a failure, including a null participantRole.
        	return affectedRows > 0;
        } catch(Exception exc) {
            log.error("SCCDataService::deleteItemsConferencesByUser() - Exception[{}] ", exc.getMessage(), exc);
            return false;
        }
    }    
    
    public  boolean deleteItemsConferences(final Long tenantId, final String itemId, final ConferenceParticipantRole participantRole) {
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
        	final int affectedRows = dao.update("DELETE FROM itemsConferences WHERE tenantId = ? AND interactionId = ? AND userRole = ?", new Object[] {tenantId, itemId, participantRole.toString()});
        	log.debug("tenantId[{}] itemId[{}] affected rows [{}]", tenantId, itemId, affectedRows);
        	// Removes every participant of the given role from the item. False means no row
        	// matched or the delete failed.
        	return affectedRows > 0;
        } catch(Exception exc) {
            log.error("SCCDataService::deleteItemsConferences() - Exception[{}] ", exc.getMessage(), exc);
            return false;
        }
    }
    
    public Set<Long> getConferenceParticipants(final Long tenantId, final String itemId) {
    	// No role filter is applied, so a user held under several roles appears in several rows.
    	// The HashSet reduces them to one entry per userId.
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
        // The query text is logged before the connection is opened, so it appears in the log even
        // if the connection fails.
        log.trace("- Query[{}]", AgentConsoleQueries.QRY_ORPHANED_CHATS);

        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.REPORT_CONN)) {
            // The HashSet drops repeated ids the query may return.
            final List<String> socialItems = dao.query(AgentConsoleQueries.QRY_ORPHANED_CHATS, new Object[] { tenantId }, (rs, rowNum) -> rs.getString("id"));
            return new HashSet<>(socialItems);
        } catch (Exception exc) {
            log.error("Failed to query orphaned chats to abandon", exc);
            return Collections.emptySet();
        }
    }
    
    public Set<String> getOrphanedIVRChatInteractionsToReroute(Long tenantId, Long expiredChatInteractionInIVRTime) {
    	try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.REPORT_CONN)) {
    		// The bind order is tenantId then expiredChatInteractionInIVRTime, so the query's
    		// placeholders must follow that order.
    		final List<String> socialItems = dao.query(AgentConsoleQueries.QRY_ORPHANED_CHAT_INTERACTIONS_FROM_IVR, new Object[] { tenantId, expiredChatInteractionInIVRTime }, (rs, rowNum) -> rs.getString("id"));
    		return new HashSet<>(socialItems);
    	} catch (Exception exc) {
    		log.error("Failed to query orphaned IVR interactions to reroute", exc);
    		return Collections.emptySet();
    	}
    }

    public String getAuthorIdFromAccountByHandleAndType(Long tenantId, String handleId, String type ){
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // Null is returned both when the lookup fails and when it yields no value.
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
        // valueOf needs userRole to match a ConferenceParticipantRole constant name exactly. An
        // unknown value throws IllegalArgumentException and a null value throws
        // NullPointerException, and if either reaches the caller's catch, the whole list comes
        // back empty.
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
        try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The supplied query must take tenantId as its only placeholder and select id,
            // firstName, lastName, email and imageURL, because the mapper reads those columns by
            // name.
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
        final String query="SELECT a.*, c.* FROM author a " +
                           "left join contacts c on a.personId=c.personId " +
                           "WHERE a.tenantid = ? AND a.id = ? AND a.deletionTime=0";
        try(F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)){
           // The third argument is null because the lookup is by id, not email. Rows with a
           // non-zero deletionTime are excluded.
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
            // The supplied query must bind tenantId first and authorId second.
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
            // The supplied query must bind tenantId first and email second, and the email is also
            // passed on to the row mapper.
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
            // getLong returns 0 for a SQL NULL tenantId, so 0 can come back as a found value. -1
            // means no result or a failure.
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
        // The query filters only by socialitems.id, so tenantId only selects the customer database
        // and tags the error log. When socialitems_ext has a dispositionId it overrides
        // socialitems.dispositionId. In the sentiment flags, manualSentiment, when not null,
        // overrides sentimentScore, and exactly one of positive, neutral and negative is 1. For
        // example, manualSentiment -2 with sentimentScore 5 gives negative 1, and a null
        // manualSentiment with a null sentimentScore gives neutral 1.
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
                    "LEFT JOIN socialitemsdata  ON socialitems.id = socialitemsdata.socialItemId " +
                    "LEFT JOIN socialitems_ext ext ON  socialitems.id = ext.socialitems_id " +
                    "WHERE socialitems.id = ? "; 

            // Only itemId is bound, since the query has a single placeholder.
            return dao.queryForObject(query, new Object[] { itemId }, new VccReportDataRowMapper(bNewEmail, toEmail));
    	} catch (Exception exc) {
            log.error("SCCDataService::getItemForVCCReport() - Exception - tenantId[{}]", tenantId, exc);
            return null;    		
    	}
	}

    public String getTenantDispositionName(Long tenantId, Long dispositionId) {
        try(F9JdbcDao dao=dbAccessSvc.getSccCustomerDao(tenantId,DBConnType.READ_CONN)) {
            // The bind order is dispositionId then tenantId, which matches the placeholders id
            // then tenantId.
            String result=dao.queryForObject("select disposition from dispositions where id = ? AND tenantId = ?",
                    new Object[]{dispositionId, tenantId},
                    (rs,rowNum)->rs.getString("disposition"));
            // An empty string comes back when the lookup yields null, while null comes back only
            // on failure, so callers can tell the two apart.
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
           return dao.query("SELECT day,startHour,startMin,endHour,endMin FROM tenantworkinghours WHERE tenantId = ?",
                   new Object[] { tenantId },
                   (rs, rowNum) -> new WorkingDay(rs.getInt("day"), rs.getInt("startHour"), rs.getInt("startMin"),
                           rs.getInt("endHour"), rs.getInt("endMin")));
       } catch (Exception exc) {
           log.error("SCCDataService::loadTenantWorkingHours() - Exception[{}] ", exc.getMessage(), exc);
           return Collections.emptyList();
       }
   }
}
