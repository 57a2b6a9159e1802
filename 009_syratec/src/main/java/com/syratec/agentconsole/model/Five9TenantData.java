/*
 * Reads and writes per-account reporting data through VCCDataService, fetched from
 * SccAppContextUtil on every call rather than held in a field. Connector and worksheet loads
 * filter or add to what the service returns. The item-summary save builds a REPLACE statement for
 * account_<id>_multi_channel_data, packs report bits into a long with FlagsUtil, maps media,
 * source and submedia codes to numeric ids, and then stores the disposition name.
 * saveActionDataSummaryIntoVCC first closes open predecessor rows in
 * account_<id>_multi_channel_action and then inserts the new action row.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.handler.VCCAnalyticEventType;
import com.syratec.agentconsole.service.VCCDataService;
import com.syratec.agentconsole.type.AgentAssignmentVccData;
import com.syratec.agentconsole.type.Input4VccInteractionActionData;
import com.syratec.agentconsole.type.VccReportData;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.DispositionType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.SubMediaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the account id and the UTF-8 switch are kept between calls. The two save methods catch any
 * exception, log it and return the status reached so far; the other methods let exceptions
 * propagate.
 */
public class Five9TenantData {

    private static final Logger LOGGER = LoggerFactory.getLogger(Five9TenantData.class);

    private static final String MSG_SUCCESS = "SUCCESS";
    private static final String MSG_ERROR = "ERROR";

    private static final String EMAIL_AUTOREPLY_STATUS_FAILED = "FAILED";
    private static final String EMAIL_AUTOREPLY_STATUS_SUCCESS = "SUCCESS";

    private static final String WORKSHEET_STATUS = "WORKSHEET STATUS";
    private static final String WORKSHEET_STATUS_COMPLETED = "Completed";
    private static final String WORKSHEET_STATUS_NOT_COMPLETED = "Not Completed";

    /**
     * Media codes written to media_type_fk; getVccChatMediaType picks one of these from the
     * incoming MediaType and starts from MEDIA_UNKNOWN.
     */
    private static int MEDIA_UNKNOWN       = 0;
    private static int MEDIA_EMAIL         = 3;
    private static int MEDIA_CHAT          = 4;
    private static int MEDIA_SOCIAL        = 5;
    private static int MEDIA_CASE          = 6;
    private static int MEDIA_INTERNAL_CHAT = 7;
    private static int MEDIA_SMS           = 8;

    // === [in] Customer Sentiment ===
    public static final int SENTIMENT_POSITIVE = 1;
    public static final int SENTIMENT_NEUTRAL  = 2;
    public static final int SENTIMENT_NEGATIVE = 3;

    /**
     * Formatted into both table names and passed to both worksheet lookups, so all writes of one
     * instance go to a single account's tables.
     */
    private Long accountId;
    private Boolean isUTF8Storage;

    public Five9TenantData(Long domainId, Long accountId, Boolean isUTF8Storage) {
        this.accountId = accountId;
        this.isUTF8Storage = isUTF8Storage;
    }

    /**
     * Builds a new list of only the service's connectors whose task id is non-null, keeping the
     * service's order; e.g. connectors with task ids 5, null and 9 give a list of two.
     */
    Collection<ConnectorData> loadVCCConnectors(Long tenantId, String interactionId, Long campaignId, int type) {
        LOGGER.debug("Loading connectors - tenantId[{}] profile/campaign[{}] type[{}]", tenantId, campaignId, type);
        ArrayList<ConnectorData> connectors = new ArrayList<>();
        Collection<ConnectorData> items = SccAppContextUtil.getService(VCCDataService.class).loadVCCConnectors(tenantId, interactionId, campaignId, type);
        // Skip connectors without a task id
        for (ConnectorData item : items) {
            if (item.getTaskId() != null) {
                connectors.add(item);
            }
        }
        return connectors;
    }

    /**
     * Returns the service's answer map with one extra WORKSHEET STATUS entry when
     * isWorksheetFinished reports a value: Completed for true, Not Completed for false. The entry
     * is put into the map that getWorksheetAnswers returned, so that map must accept put.
     */
    Map<String, String> getWorksheetAnswersForConnector(Long tenantId, String interactionId, Long campaignId) {
        LOGGER.debug("Loading worksheet - tenantId[{}] accountId[{}] profile/campaign[{}]", tenantId, accountId, campaignId);
        VCCDataService dataService = SccAppContextUtil.getService(VCCDataService.class);

        Map<String, String> result = dataService.getWorksheetAnswers(tenantId, accountId, interactionId);
        Optional<Boolean> isFinished = dataService.isWorksheetFinished(tenantId, accountId, interactionId, campaignId);

        // An empty Optional adds no status entry, and the answers are returned as the service gave
        // them.
        if (isFinished.isPresent()) {
            result.put(WORKSHEET_STATUS, isFinished.get() ? WORKSHEET_STATUS_COMPLETED : WORKSHEET_STATUS_NOT_COMPLETED);
        }

        return result;
    }

    /**
     * Passes the change straight to the service, which stores the change event together with its
     * data; there is no filtering or catch here.
     */
    void saveAgentAssignmentChangesToVcc(Long tenantId, Long partitionId, AgentAssignmentVccData data) {
        SccAppContextUtil.getService(VCCDataService.class).insertAgentAssignmentChangeEventAndData(tenantId, partitionId, data);
    }

    /**
     * Writes one summary row and, unless the item uses a unified disposition, stores its
     * disposition name. Returns the status of the last write made, or false when the name is empty
     * or domain_id is 0. dispositionName on the passed object may be overwritten along the way.
     */
    boolean saveItemDataSummaryInFive9FreedomV1(VccReportData data) {
        boolean status = false;
        // FlagsUtil.set returns a new long, so each result must be assigned back to flags or the
        // bit is lost.
        long flags = 0;

        if (data.isUnifiedDisposition) {
            flags = FlagsUtil.set(flags, 36);
        }

        // Both autoreply bits are set when the status collection holds FAILED as well as SUCCESS.
        if (data.emailAutoReplyStatuses.contains(EMAIL_AUTOREPLY_STATUS_FAILED)) {
            flags = FlagsUtil.set(flags, 35);
        }

        if (data.emailAutoReplyStatuses.contains(EMAIL_AUTOREPLY_STATUS_SUCCESS)) {
            flags = FlagsUtil.set(flags, 34);
        }

        try {
            // With %d, accountId 42 gives account_42_multi_channel_data.
            String lvTableName = String.format("account_%d_multi_channel_data", accountId);

            // REPLACE INTO replaces any existing row with the same key instead of failing. There
            // are 29 base columns, plus 5 more for chat, and the placeholder counts below must
            // stay equal to them.
            StringBuilder qryBuilder = new StringBuilder("REPLACE INTO ");
            qryBuilder.append(lvTableName).append(" (user_fk, user_group_fk, campaign_fk, parent_session_guid, ");
            qryBuilder.append("session_guid, session_start_time, session_end_time, media_type_fk, disposition_fk, ");
            qryBuilder.append("work_item_status_fk, handle_time, progress_time, resolution_time, queue_time, ");
            qryBuilder.append("fcr_time, interaction_type_fk, outreach_ind_fk, customer_id, after_work_time, ");
            qryBuilder.append("to_address, from_address, customer_name, customer_account, response_time, ");
            qryBuilder.append("accept_time, source, external_id, email_subject, chat_question ");

            long workItemStatusId = 1;
            // Resolution time is taken from handleTime as well, not from a separate field.
            long calculatedRealHandleTime = data.handleTime;
            long calculatedRealResolutionTime = data.handleTime;
            int vccMediaType = getVccChatMediaType(data.mediaType);
            int interactionTypeId = getVccInteractionTypeId(data);
            // Response time is fcrTime minus queueTime only when fcrTime is the larger value; e.g.
            // queueTime 40 and fcrTime 100 give 60, while fcrTime 30 leaves 0.
            long calculatedResponseTime = 0;
            if (data.queueTime < data.fcrTime) {
                calculatedResponseTime = data.fcrTime - data.queueTime;
            }

            // Chat items get five extra columns, including flags and preview_duration, and use the
            // chat insert. Every other media type adds only the flags column and uses the non-chat
            // insert.
            if (data.mediaType == MediaType.CHAT.getId()) {
                qryBuilder.append(", media_source_fk, media_vendor_fk, flags, offers_count, preview_duration");
                qryBuilder.append(" )");
                qryBuilder.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
                qryBuilder.append(",?,?,?,?,?,?,?) ");

                // Preview chats record engagement and the offer outcome as bits. A previewEngaged
                // value other than 0 or 1 sets neither engagement bit.
                if (data.submediaType == SubMediaType.PREVIEW_CHAT.getId()) {
                    if (data.previewEngaged == 1) {
                        flags = FlagsUtil.set(flags, 21);
                    } else if (data.previewEngaged == 0) {
                        flags = FlagsUtil.set(flags, 22);
                    }

                    // Accepted and contact-edited offers share one bit. Proactive chats set that
                    // same bit below, whatever the offer state.
                    if (data.previewOffer == PreviewOfferStates.OfferAccepted || data.previewOffer == PreviewOfferStates.ContactEdited) {
                        flags = FlagsUtil.set(flags, 31);
                    } else if (data.previewOffer == PreviewOfferStates.OfferRejected) {
                        flags = FlagsUtil.set(flags, 32);
                    }
                }

                if (data.submediaType == SubMediaType.PROACTIVE_CHAT.getId()) {
                    flags = FlagsUtil.set(flags, 31);
                }
                // Stays null for chats that are not preview chats. For preview chats it is
                // decisionTime minus assignedTime, clamped at 0; e.g. assigned 500 and decided 420
                // gives 0 instead of -80.
                Long previewDuration = null;
                if (data.submediaType == SubMediaType.PREVIEW_CHAT.getId()) {
                    previewDuration = data.decisionTime - data.assignedTime;
                    if (previewDuration < 0) {
                        previewDuration = 0L;
                    }
                }
                // The service binds the values in its own order, so the column text above and the
                // service's bindings must be changed together.
                status = SccAppContextUtil.getService(VCCDataService.class).insertItemDataSummaryIntoVCC(qryBuilder.toString(), data.tenantId, data,
                        vccMediaType, workItemStatusId, calculatedRealHandleTime, calculatedRealResolutionTime, interactionTypeId, calculatedResponseTime,
                        previewDuration, flags);
            } else {
                qryBuilder.append(", flags");
                qryBuilder.append(") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                status = SccAppContextUtil.getService(VCCDataService.class).insertNoChatItemDataSummaryIntoVCC(qryBuilder.toString(), data.tenantId, data,
                        vccMediaType, workItemStatusId, calculatedRealHandleTime, calculatedRealResolutionTime, interactionTypeId, calculatedResponseTime,
                        flags);
            }

            LOGGER.debug("Exporting to VCC CustDB multi_channel_data - {} for dispositionId[{}] dispositionsName[{}] tenantId[{}] domain_id[{}] accountId[{}] " +
                            "itemId[{}]", getStatusAsText(status), data.dispositionId, data.dispositionName, data.tenantId, data.domain_id, accountId,
                    data.itemId);

            // Unified dispositions stop here with the row-write status, so the disposition-name
            // steps below run only for items without a unified disposition.
            if (data.isUnifiedDisposition) {
                return status;
            }

            // For the not-defined, no-disposition, outbound-email and dropped types, a fixed name
            // replaces whatever name the item carried. The new name is written onto the passed
            // data object.
            if (data.dispositionId == DispositionType.DISPOSITION_NOT_DEFINED.getId()) {
                data.dispositionName = "[Not Defined]";
            }

            if (data.dispositionId == DispositionType.DISPOSITION_NO_DISPOSITION.getId() || data.dispositionId == DispositionType.DISPOSITION_OUTBOUND_EMAIL.getId()) {
                data.dispositionName = "No Disposition";
            }

            if (data.dispositionId == DispositionType.DISPOSITION_DROPPED.getId()) {
                data.dispositionName = "Close - Dropped";
            }

            // Returns false even when the summary row was already written, so the caller sees a
            // failure whenever no name is available.
            if (data.dispositionName == null || data.dispositionName.isEmpty()) {
                LOGGER.debug("Invalid SCC disposition.");
                return false;
            }

            // With domain_id 0 the name is not stored, and the method reports false whatever the
            // earlier write returned.
            if (data.domain_id != 0) {
                status = SccAppContextUtil.getService(VCCDataService.class).updateTextDisposition(data.tenantId, data.dispositionId, data.dispositionName, data.domain_id);
                LOGGER.debug("Exporting to VCC CustDB text_disposition - {} for dispositionId[{}] dispositionName[{}] tenantId[{}] domain_id[{}] accountId[{}] " +
                                "itemId[{}]", getStatusAsText(status), data.dispositionId, data.dispositionName, data.tenantId, data.domain_id, accountId,
                        data.itemId);
            } else {
                LOGGER.debug("Invalid SCC disposition.");
                return false;
            }
        } catch (Exception e) {
            // status keeps its last value, so if updateTextDisposition throws after a successful
            // insert, the method still returns true.
            LOGGER.error("EXCEPTION in exporting to VCC CustDB account tables for dispositionId[{}] dispositionName[{}] tenantId[{}] domain_id[{}] " +
                            "accountId[{}]", data.dispositionId, data.dispositionName, data.tenantId, data.domain_id, accountId, e);
        }
        return status;
    }

    /**
     * Closes the open predecessor actions of the session, then inserts the new action row.
     */
    boolean saveActionDataSummaryIntoVCC(Input4VccInteractionActionData data) {
        boolean status = false;
        try {
            // Table name follows the same account_<id> pattern, with the _multi_channel_action
            // suffix.
            String lvTableName = String.format("account_%s_multi_channel_action", accountId);
            StringBuilder updateQuery = new StringBuilder("update ");
            updateQuery.append(lvTableName);
            // flags is 1 for transfer action types and 0 otherwise. It is written onto data before
            // either service call, and both calls receive data.
            data.setFlags(VCCAnalyticEventType.isTransferEventType(data.getActionType()) ? 1L: 0L);
            // The close step runs only when the action type has predecessors; otherwise only the
            // insert below happens.
            if (!VCCAnalyticEventType.getAllPredecessors(data.getActionType()).isEmpty()) {
                // coalesce keeps an end_time that is already set and fills in only missing ones.
                // The case expression sets flags to 0 on matched rows when the bound value is 1,
                // and leaves flags alone otherwise.
                updateQuery.append(" set end_time = coalesce(end_time, ?), flags = (case when ? = 1 then 0 else flags end) where session_guid = ? ");
                if (!VCCAnalyticEventType.getAllPredecessors(data.getActionType()).isEmpty()) {
                    updateQuery.append(" and action_type in (");
                    // One placeholder per predecessor type; e.g. three predecessors give in
                    // (?,?,?).
                    updateQuery.append(String.join(",", Collections.nCopies(VCCAnalyticEventType.getAllPredecessors(data.getActionType()).size(),
                            "?")));
                    updateQuery.append(" ) ");
                    // Matches rows that are still open, and also closed rows whose flags is 1. The
                    // closed rows keep their end_time through coalesce, but their flags can be
                    // cleared.
                    updateQuery.append(" and (end_time is null or (flags = 1  and end_time is not null)) ");
                }
                status = SccAppContextUtil.getService(VCCDataService.class).updateActionData(updateQuery.toString(), data);
                // A failed update is only logged. The insert still runs, and its result replaces
                // status.
                if (!status) {
                    LOGGER.error("Failed to update interaction transfer in VCC customer db table[{}] with {}", lvTableName, data);
                }
            }
            StringBuilder insertQuery = new StringBuilder("INSERT INTO ");
            insertQuery.append(lvTableName).append(" ( session_guid, action_type, start_time, end_time, from_user_fk, to_user_fk, to_user_group_fk, to_campaign_fk, supervisor_fk, value_fk, is_unified_disposition, flags) ");
            insertQuery.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            // The method's return value is the insert's result alone.
            status = SccAppContextUtil.getService(VCCDataService.class).insertActionData(insertQuery.toString(), data);
            if (!status) {
                LOGGER.debug("Save interaction transfer info to VCC customer db table[{}] - ERROR INSERTING for {}", lvTableName, data);
            }
        } catch (Exception e) {
            LOGGER.error("Five9DataManager::saveActionDataSummaryIntoVCC - Excedption", e);
        }
        return status;
    }

    /**
     * Compares source names case-insensitively in the order written. null, unknown names, and any
     * name containing the first branch's word (other than the exact PM name) return 7; e.g.
     * SOCIAL_EMAIL returns 6.
     */
    public static int getSourceId(String source) {
        if (source == null) {
            return 7;
        }
        if (source.equalsIgnoreCase("facebook")) {
            return 7;
        } else if (source.equalsIgnoreCase("Facebook PM")) {
            return 47; // Facebook PM
        } else if (source.toLowerCase().contains("facebook")) {
            return 7;
        } else if (source.equalsIgnoreCase("twitter")) {
            return 24;
        } else if (source.equalsIgnoreCase("twitter direct")) {
            return 31;
        } else if (source.equalsIgnoreCase("googleplus")) {
            return 10; // "googleplus"
        } else if (source.equalsIgnoreCase("google")) {
            return 11; // "google"
        } else if (source.equalsIgnoreCase("linkedin")) {
            return 13; // "linkedin"
        } else if (source.equalsIgnoreCase("bebo")) {
            return 1; // "Bebo"
        } else if (source.equalsIgnoreCase("blogger")) {
            return 2; // "Blogger"
        } else if (source.equalsIgnoreCase("delicious")) {
            return 3; // "Delicious"
        } else if (source.equalsIgnoreCase("devianart")) {
            return 4; // "deviantART"
        } else if (source.equalsIgnoreCase("digg")) {
            return 5; // "digg"
        } else if (source.equalsIgnoreCase("Social_email")) {
            return 6; // "E-mail"
        } else if (source.equalsIgnoreCase("flickr")) {
            return 8; // "flickr"
        } else if (source.equalsIgnoreCase("friendfee")) {
            return 9; // "friendfee"
        } else if (source.equalsIgnoreCase("last.fm")) {
            return 12; // "last.fm"
        } else if (source.equalsIgnoreCase("myspace")) {
            return 14; // "myspace"
        } else if (source.equalsIgnoreCase("newsvine")) {
            return 15; // "newsvine"
        } else if (source.equalsIgnoreCase("ning")) {
            return 16; // "ning"
        } else if (source.equalsIgnoreCase("Telligent Blog")) {
            return 43; // "Telligent Blog"
        } else if (source.equalsIgnoreCase("Telligent Forum")) {
            return 44; // "Telligent Forum"
        } else if (source.equalsIgnoreCase("Telligent Wiki")) {
            return 45; // "Telligent Wiki"
        } else if (source.equalsIgnoreCase("Telligent Status")) {
            return 46; // "Telligent Status"
        }
        return 7;
    }

    /**
     * Media type 1 takes its id from the source name and 1000 from the chat submedia mapping. 2
     * and 3 get fixed ids, and any other media type gives -1.
     */
    private int getVccInteractionTypeId(VccReportData data) {
        int interactionTypeId = -1;
        switch (data.mediaType) {
            case 1:
                interactionTypeId = getSourceId(data.source);
                break;
            case 2:
                interactionTypeId = 34;
                break;
            case 3:
                interactionTypeId = 33;
                break;
            case 1000:
                interactionTypeId = getVccChatSubmediaTypeId(data);
                break;
            default:
                interactionTypeId = -1;
                break;
        }
        return interactionTypeId;
    }

    /**
     * Returns 5000 plus the conversation type's offset when ConversationType recognises the
     * media/submedia pair. Otherwise submedia 1, 2 and 3 map to 4000, 4001 and 4002, and any other
     * value maps to 4000; e.g. an unmatched pair with submedia 3 gives 4002.
     */
    private int getVccChatSubmediaTypeId(VccReportData data) {
        int vccSubmediaType;
        /* Converting ConversationType to Submedia ID.
         * If no ConversationType matches the MediaType and Submedia ID, the Submedia ID is mapped to the old range. */
        ConversationType conversationType = ConversationType.getConversationType(data.mediaType, data.submediaType);
        if (conversationType != null) {
            return 5000 + conversationType.getSubmediaTypeOffset();
        }
        switch (data.submediaType) {
            case 1:
                vccSubmediaType = 4000;
                break;
            case 2:
                vccSubmediaType = 4001;
                break;
            case 3:
                vccSubmediaType = 4002;
                break;
            default:
                vccSubmediaType = 4000;
                break;
        }
        return vccSubmediaType;
    }

    /**
     * Ids that are none of the five listed types become MEDIA_SOCIAL when below CHAT's id, and
     * stay MEDIA_UNKNOWN otherwise.
     */
    private int getVccChatMediaType(int sccMediaTypeId) {
        int vccMediaType = MEDIA_UNKNOWN;
        switch (MediaType.getMediaTypeFromInt(sccMediaTypeId)) {
            case CHAT:
                vccMediaType = MEDIA_CHAT;
                break;
            case AGENTCHAT:
                vccMediaType = MEDIA_INTERNAL_CHAT;
                break;
            case EMAIL:
                vccMediaType = MEDIA_EMAIL;
                break;
            case CASE:
                vccMediaType = MEDIA_CASE;
                break;
            case SMS:
                vccMediaType = MEDIA_SMS;
                break;
            default:
                if (sccMediaTypeId < MediaType.CHAT.getId()) {
                    vccMediaType = MEDIA_SOCIAL;
                }
                break;
        }
        return vccMediaType;
    }

    private String getStatusAsText(boolean status) {
        return status ? MSG_SUCCESS : MSG_ERROR;
    }

    public boolean isVCCStorageUTF8Enabled() {
        return isUTF8Storage;
    }
}
