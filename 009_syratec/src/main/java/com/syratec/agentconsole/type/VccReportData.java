/*
 * Flat report record with public mutable fields and no methods, so callers write and read the
 * fields directly. The static int constants are the codes defined alongside it, and each field
 * holds Java's default unless given an explicit starting value here.
 */
package com.syratec.agentconsole.type;

import java.util.Collections;
import java.util.Set;

public class VccReportData {
    
    public static final int CHAT_ABANDONED = 1;
    public static final int ACCEPTED_BY_AGENT = 11;
    public static final int REJECTED_BY_AGENT = 12;
    public static final int ENGAGED_BY_AGENT = 21;
    public static final int WITHDRAWN_BY_AGENT = 22;
    public static final int ACCEPTED_BY_USER = 31;
    public static final int REJECTED_BY_USER = 32;
    public static final int ITEM_AUTOREPLY_SUCCESS = 34;
    public static final int ITEM_AUTOREPLY_FAILED  = 35;
    public static final int IS_UNIFIED_DISPOSITION  = 36;
    
    public long   profileId;
    public long   dispositionTime = 0L;
    public String tenantName;
    public long   tenantId;
    public String itemId;
    public String toEmail;
    public boolean bNewEmail;
    public long   userId;
    public long   skillId;
    public long   campaignId;
    public String parentId;
    public long   startTime;
    public long   endTime;
    public int    mediaType;

    /**
     * Both preview fields start at -1 instead of the default 0, and mediaVendor starts at 1, so a
     * record nobody has filled in holds those values here rather than 0.
     */
    public int previewEngaged = -1;
    public int previewOffer = -1;

    public int    submediaType;
    public int    mediaSource;
    public int    mediaVendor = 1;
    public int    proactiveOfferNum;
    // disposition info
    public long   dispositionId;
    public String dispositionName;
    // timer info
    public long   decisionTime;
    public long   handleTime;
    public long   progressTime;
    public long   resolutionTime;
    public long   queueTime;
    public long   fcrTime;
    
    public String authorId;
    public int sentiment;
    public String source;
    public long after_work_time;
    public String to_address;
    public String from_address;
    public String customer_name;
    public long responseTime;
    public long assignedTime;
    public String external_id;
    public long domain_id;
    public boolean isUnifiedDisposition = false;
    public String emailSubject;
    public String chatQuestion;
    /**
     * Starts as Collections.emptySet(), which is immutable: adding to it throws
     * UnsupportedOperationException, so callers must assign a new mutable set before adding
     * statuses.
     */
    public Set<String> emailAutoReplyStatuses = Collections.emptySet();
}
