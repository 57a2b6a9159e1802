package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.AgentConsoleQueries;
import com.syratec.agentconsole.db.InteractionBuilder;
import com.syratec.agentconsole.db.mapper.ACDInteractionInfoRowMapper;
import com.syratec.agentconsole.db.model.ACDInteractionInfo;
import com.syratec.agentconsole.db.model.OrphanedInteraction;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.util.BusinessHoursMessagesInfo;
import com.syratec.agentconsole.util.BusinessHoursScheduleInfo;
import com.syratec.agentconsole.util.BusinessHoursSettingsInfo;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.repo.service.InteractionSvcService;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tenant-scoped database reads and writes. Each call opens and closes its own DAO. Most methods
 * log failures and return an empty list, false, or null, so callers cannot tell an error from no
 * data.
 */
@Service
@PerformanceLogger
public class SCCDataService {

    private static final Logger log = LoggerFactory.getLogger( SCCDataService.class);

    @Autowired
    IDBAccessService dbAccessSvc;

    public void setInteractionFieldValue( Long tenantId, String interactionId, String fieldName, String fieldValue ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            // A null value removes the field instead of storing NULL. REPLACE overwrites a row
            // that clashes on a unique key rather than failing.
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

    public void updateOpenInteractionsStartTime( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            dao.update( AgentConsoleQueries.QRY_UPSERT_OPEN_INTERACTIONS_START_TIME, new Object[]{ tenantId } );
        } catch ( Exception e ) {
            log.error( "SCCDataService::updateOpenInteractionsStartTime() - Exception", e );
        }
    }

    /**
     * Unlike the other methods, this one catches nothing, so SQL and consumer failures reach the
     * caller, and rows already sent stay sent.
     */
    public void sendReconcileEvents( Long tenantId, Consumer<ACDInteractionInfo> interactionsConsumer ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            dao.execute( connection -> {
                // Streaming with a fetch size of Integer.MIN_VALUE in the MySQL driver needs a
                // forward-only, read-only statement, so keep these two flags if the fetch size
                // stays.
                try ( PreparedStatement statement = connection.prepareStatement( AgentConsoleQueries.QRY_LIST_OF_OPEN_ITEMS, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY ) ) {
                    // stream the rows instead of loading the whole result into memory
                    statement.setFetchSize( Integer.MIN_VALUE );
                    statement.setLong( 1, tenantId );
                    try ( ResultSet r = statement.executeQuery() ) {
                        // Each row goes to the consumer while the result set is still open, so a
                        // slow consumer holds the read connection for the whole scan.
                        mapAndSendInteractionsToConsumer( r, interactionsConsumer );
                    }
                }
                return null;
            } );
        }
    }

    public List<OrphanedInteraction> loadOrphanedInteractions( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            // Orphaned means unanswered and tied to a deleted profile or group. At most 1000 rows
            // come back per call.
            return dao.query( "select s.id, s.tenantId, s.mediatype from socialitems s join profiles p on s.profileId = p.id join `groups` g on s.groupId = g.id where s.tenantId = ? and s.wasResponded = 0 and (p.deletionTime != 0 or g.deletionTime != 0) limit 1000",
                new Object[]{ tenantId }, ( rs, rowNum ) ->
                    new OrphanedInteraction( rs.getLong("tenantId"), rs.getString("id"), rs.getInt("mediatype") )
            );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadOrphanedInteractions() - Exception - tenantId[{}]", tenantId, e );
        }
        return Collections.emptyList();
    }

    private void mapAndSendInteractionsToConsumer(ResultSet resultSet, Consumer<ACDInteractionInfo> consumer) throws SQLException {
        final ACDInteractionInfoRowMapper mapper = new ACDInteractionInfoRowMapper();
        while (resultSet.next()) {
            // The row number is always 0 here, so the mapper must not depend on it.
            final ACDInteractionInfo interaction = mapper.mapRow(resultSet, 0);
            consumer.accept(interaction);
        }
    }

    /**
     * This is a compare-and-set: the row changes only while workedById still equals from. If
     * another writer got there first, no row is updated and nothing signals it.
     */
    public void updateSIWorkedById( Long tenantId, Interaction lvInteraction, long from, long to ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            final String qry = "UPDATE socialitems SET workedById=? WHERE tenantId=? AND id=? AND workedById=?";
            dao.update( qry, new Object[]{ to, tenantId, lvInteraction.getId(), from } );
        } catch ( Exception e ) {
            log.error( "error during updating worked by id tenantId[{}], interactionId[{}]", tenantId, lvInteraction.getId(), e );
        }
    }

    public List<Long> loadVCCSkillIds( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            return dao.query( "SELECT five9Id  FROM `groups` WHERE tenantId = ? AND deletiontime = 0", new Object[]{ tenantId }, ( rs, rowNum ) -> rs.getLong( "five9Id" ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadVCCSkillIds() - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    public List<Long> loadVCCUserIds( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            return dao.query( "SELECT five9userid  FROM users WHERE tenantId = ? AND deletiontime = 0", new Object[]{ tenantId }, ( rs, rowNum ) -> rs.getLong( "five9userid" ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadVCCUserIds() - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    public List<Interaction> disposableInteractionsByTenantId( Long tenantId, Long retentionLimit, int noOfRecords ) {
        // retentionLimit is compared with startTime, so it must use the same units. Rows come
        // newest id first, capped at noOfRecords.
        final String query = "SELECT si.id, si.tenantId FROM socialitems si WHERE si.tenantId = ? and wasResponded=0 and groupId != 0 and startTime < ? ORDER BY si.id desc limit ?";
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.query( query, new Object[]{ tenantId, retentionLimit, noOfRecords } , ( rs, rowNum ) -> InteractionBuilder.createSocialItemOnly( rs ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::disposableInteractionsByTenantId() - Exception[{}] ", e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    public boolean getTenantUnifiedDisposition( Long tenantId ) {
        final String query = "SELECT vccDispositionOnly  FROM tenants WHERE id = ? AND deletiontime = 0";
        // This reads the main database, not the customer one. A missing or deleted tenant reads as
        // false, as does any error.
        try ( F9JdbcDao dao = dbAccessSvc.getSccMainDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.queryForObject( query, new Object[]{ tenantId }, ( rs, rowNum ) -> rs.getInt( "vccDispositionOnly" ) == 1 );
        } catch ( Exception e ) {
            log.error( "SCCDataService::getTenantUnifiedDisposition() - Exception - tenantId[{}]", tenantId, e );
        }
        return false;
    }

    public Long loadProfileId( Long tenantId, String interactionId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            // getLong turns a NULL profileId into 0. Null is returned only when the query fails,
            // including when no row matches.
            return dao.queryForObject( "SELECT profileId FROM socialitems WHERE id = ? AND tenantId = ?", new Object[]{ interactionId, tenantId }, ( rs, rowNum ) -> rs.getLong( "profileId" ) );
        } catch ( Exception e ) {
            log.error( "SCCDataService::loadProfileId() - Exception - tenantId[{}] itemId[{}]", tenantId, interactionId, e );
        }
        return null;
    }

    public void cleanupExpiredAuthorizationStates( long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccMainDao( tenantId, DBConnType.WRITE_CONN ) ) {
            // Rows are kept for one extra day past expiry before deletion.
            dao.update( "DELETE FROM oauth_authorization_states WHERE tenant_id = ? AND expires < TIMESTAMPADD(DAY, -1, NOW())", new Object[]{ tenantId } );
        } catch ( Exception e ) {
            log.error( "SCCDataService::cleanupExpiredAuthorizationStates() - Exception", e );
        }
    }

    public String getInteractionReplyData( Long tenantId, String interactionId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            // The LEFT JOIN keeps an interaction with no data row and yields a null replydata. A
            // missing interaction falls into the catch and also gives null.
            return dao.queryForObject( "SELECT sidata.replydata FROM socialitems si LEFT JOIN socialitemsdata sidata ON si.socialItemId = sidata.socialitemId AND si.profileid=sidata.profileid WHERE si.id=? AND si.tenantId=?",
                new Object[]{ interactionId, tenantId }, ( rs, rowNum ) -> rs.getString( 1 ) );
        } catch ( Exception e ) {
            log.error( "Exception - interactionId[{}]", interactionId, e );
        }
        return null;
    }

    public Map<Long, String> getSccDispositionNames( Long tenantId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            return dao.query( "SELECT id, disposition FROM dispositions where tenantid = ?", new Object[]{ tenantId }, rs -> {
                Map<Long, String> map = new HashMap<>();
                while ( rs.next() ) {
                    // If ids repeat, the last row wins. On error the returned empty map is
                    // immutable.
                    map.put( rs.getLong( "id" ), rs.getString( "disposition" ) );
                }
                return map;
            } );
        } catch ( Exception e ) {
            log.error( "getSccDispositionNames() - Exception[{}]", e.getMessage(), e );
        }
        return Collections.emptyMap();
    }

    public Long getWorkedByIdForContact( Long tenantId, Long stickinessMaxAge, Long profileId, String personId ) {
        // The service is fetched from the application context on every call instead of being
        // injected.
        return ( (InteractionSvcService) SccAppContextUtil.getService( InteractionSvcService.class ) ).getWorkedByIdForContact( tenantId, stickinessMaxAge, profileId, personId );
    }

    public List<BusinessHoursSettingsInfo> getBusinessHoursSettings( Long tenantId, Long profileId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.query( "SELECT useGlobalWeekdayMessage, useGlobalSpecialMessage, useGlobalWeekdaySettings, useGlobalSpecialSettings, allDay, timeZone, profileId FROM businesshourssettings WHERE tenantId = ? AND (profileId = ? OR profileId IS NULL)",
                new Object[]{ tenantId, profileId }, ( rs, rowNum ) -> {
                BusinessHoursSettingsInfo businessHoursSettingsInfo = new BusinessHoursSettingsInfo();
                // getLong returns 0 for SQL NULL, so rows matched by "profileId IS NULL" count as
                // global here, as do rows stored with profileId 0.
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

    public List<BusinessHoursScheduleInfo> getBusinessHoursSchedules( Long tenantId, Long profileId ) {
        try ( F9JdbcDao dao = dbAccessSvc.getSccCustomerDao( tenantId, DBConnType.REPORT_CONN ) ) {
            return dao.query( "SELECT profileId, scheduleType, dayOfWeek, fromDate, toDate, fromTime, toTime, timeZone FROM businesshoursschedules where tenantId = ? AND (profileId = ? OR profileId IS NULL)",
                new Object[]{ tenantId, profileId }, ( rs, rowNum ) -> {
                BusinessHoursScheduleInfo businessHoursScheduleInfo = new BusinessHoursScheduleInfo();
                // This checks for NULL, unlike the settings mapper, so a stored profileId of 0 is
                // not global here.
                businessHoursScheduleInfo.setGlobal( rs.getObject( "profileId" ) == null );
                // Going through getObject keeps a NULL column as null instead of getInt's 0.
                businessHoursScheduleInfo.setDayOfWeek( rs.getObject( "dayOfWeek" ) == null ? null : rs.getInt( "dayOfWeek" ) );
                businessHoursScheduleInfo.setScheduleType( rs.getObject( "scheduleType" ) == null ? null : rs.getInt( "scheduleType" ) );
                businessHoursScheduleInfo.setFromDate( rs.getDate( "fromDate" ) );
                businessHoursScheduleInfo.setToDate( rs.getDate( "toDate" ) );
                // Time.valueOf needs hh:mm:ss text. A NULL or other value throws, and one bad row
                // makes the whole load return an empty list.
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
