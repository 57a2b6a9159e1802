/*
 * Builds the lists of interactions an agent console shows and enriches each loaded interaction
 * with related data. Public entry points load items through SCCDataService: assigned items, a
 * single item, an explicit id list, or pages of unassigned items in the agent's groups, one query
 * per media type. Nearly every load then passes through completeSearchEX, which edits the
 * interactions in place. It adds attributes, authors (from Solr, the SQL database or VCC
 * contacts), rules, replies, next best actions and topic cluster names, each fetched in one batch
 * for the whole list. Free-text values placed into SQL are wrapped by quoteSqlLiteral, and
 * isNumeric decides which author ids are treated as VCC contact ids.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.AuthorManagerService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.MediaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only helper; each method gets its services from SccAppContextUtil on every call and keeps
 * no state between calls.
 */
public class InteractionSearch {

    private static final Logger LOGGER = LoggerFactory.getLogger(InteractionSearch.class);
    /**
     * SQL fragment that adds a single media-type equality filter; the caller appends the numeric
     * id and a trailing space.
     */
    private static final String AND_SI_MEDIA_TYPE = " AND si.mediaType = ";
    /**
     * Prefix of the page clause; getItemsFromSettings appends either "n" or "start,n" to it.
     */
    private static final String LIMIT = " LIMIT ";
    /**
     * JOIN and JOIN_ITEMS_LIST wrap the paged id sub-select, so the outer query fetches detail
     * columns only for the ids picked by the inner ORDER BY and LIMIT.
     */
    private static final String JOIN = " JOIN (";
    private static final String JOIN_ITEMS_LIST = ") items ON si.id IN (items.id)";
    
    /**
     * Private so the class is never instantiated.
     */
    private InteractionSearch() {
    }
    
    /**
     * Returns the service's list of assigned item strings for the tenant and user as is, with no
     * enrichment step.
     */
    public static List<String> getAssignedItems(Long tenantId, Long userId) {
    	return SccAppContextUtil.getService(SCCDataService.class).loadAssignedSFDCItems(tenantId, userId);
    }
    
    /**
     * Loads the user's assigned interactions and enriches them; if enrichment throws, the error is
     * logged and the list is returned as the service loaded it.
     */
    public static List<Interaction> getMyItems(Long tenantId, Long userId, boolean minimalData) {
        List<Interaction> lvOrderListOfItems;

        // The VCC flag is looked up per tenant and passed through to the loader, the same way the
        // other loaders in this class do it.
        lvOrderListOfItems = SccAppContextUtil.getService(SCCDataService.class).loadAssignedItems(tenantId, userId, false,
                SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId), false, minimalData);
        try {
            lvOrderListOfItems = completeSearch(tenantId, lvOrderListOfItems);
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        return lvOrderListOfItems;
    }

    /**
     * Returns one page of interactions that nobody is working on yet, taken from the agent's
     * groups, together with a total count for each media type it pulled. mediaType 0 pulls every
     * type the agent's settings allow, and any other value pulls one type. pageStart -1 means the
     * page has no offset. Any exception is logged and the result is returned as filled so far, so
     * the item list can be missing even when some totals are set.
     */
    public static InteractionListWithTotals getItemsFromSettings(Long tenantId, Agent agent,
            JSONArray excludedInteractionIds, int mediaType, boolean minimalData, int pageSize, int pageStart) {
        boolean pullchats = false;
        boolean pullemails = false;
        boolean pullsocials = false;
        boolean pullCases = false;
        List<Long> listOfGroupIds = agent.getListOfGroupsId();
        InteractionListWithTotals interactionListWithTotals = new InteractionListWithTotals();

        // An agent with no groups gets an empty result object, with no list and no totals, and no
        // query runs.
        if (listOfGroupIds.isEmpty()) {
            LOGGER.debug("Agent[{}] does not have a group assigned", agent.getEmail());
            return interactionListWithTotals;
        }

        StringBuilder excludedIdClause = new StringBuilder();
        List<Interaction> lvOrderListOfItems = new LinkedList<>();

        try {
            StringBuilder lvParam = new StringBuilder(200);

            // Only rows with workedById 0 are selected; this filter is shared by every data query
            // and count query below.
            lvParam.append(" AND si.workedById = ").append(0L);

            StringBuilder groupsInClause = new StringBuilder(30);

            groupsInClause.append(" AND si.groupId > 0 ");
            // Turns the group ids into an IN list, for example groups [3, 7] give " AND si.groupId
            // in (3,7)"; the first flag stops a comma from being written before the first id.
            if (!listOfGroupIds.isEmpty()) {
                groupsInClause = new StringBuilder(100);
                groupsInClause.append(" AND si.groupId in (");

                Iterator<Long> itr = listOfGroupIds.iterator();
                boolean first = true;
                while (itr.hasNext()) {
                    if (first) {
                        groupsInClause.append(itr.next());
                    } else {
                        groupsInClause.append(",").append(itr.next());
                    }

                    first = false;
                }
                groupsInClause.append(")");
            }
            lvParam.append(groupsInClause.toString());

            String conditionFromSetting;
            // The search clause from the agent settings is appended as raw SQL to every data and
            // count query, so it must be a valid fragment that starts with AND or is empty, and it
            // may refer to the si, p, ext, tst and sitags aliases.
            conditionFromSetting = agent.getAgentSettings().getSearchClause();

            // FIFO agents see the oldest start time first (ASC); all others see the newest first.
            // The same clause orders both the inner id page and the outer result.
            String lvSettingParam = " ORDER BY si.starttime " + (agent.getAgentSettings().isFIFO ? "ASC " : "DESC ");

            boolean lvUsingVCC = SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId);
            // Builds the exclusion list, for example ["a1", "b'2"] gives " AND si.id not in ('a1',
            // 'b''2') "; a null or empty array adds nothing. Only the data queries use it, not the
            // count queries.
            if (excludedInteractionIds != null && excludedInteractionIds.length() > 0) {
                excludedIdClause.append(" AND si.id not in (");

                for (int i = 0; i < excludedInteractionIds.length(); i++) {
                    if (i > 0) {
                        excludedIdClause.append(", ");
                    }
                    // escape the id so it cannot leave the quoted SQL literal
                    excludedIdClause.append("'").append(excludedInteractionIds.getString(i).replace("\\", "\\\\").replace("'", "''")).append("'");
                }
                excludedIdClause.append(") ");
            }

            // With mediaType 0, a type is pulled only when the agent's ACD type for it is cherry
            // picking and the agent's capacity for it is above zero, for example chat cherry
            // picking with maxChats 2 turns pullchats on.
            if (mediaType == 0) {
                pullchats = agent.getAgentSettings().getChatACDtype() == AgentSettings.ACD_CHERRY_PICKING && agent.getMaxChats() > 0;
                pullemails = agent.getAgentSettings().getEmailACDtype() == AgentSettings.ACD_CHERRY_PICKING && agent.getMaxEmails() > 0;
                pullsocials = agent.getAgentSettings().getSocialACDtype() == AgentSettings.ACD_CHERRY_PICKING && agent.getMaxSocial() > 0;
                pullCases = agent.getAgentSettings().getCaseACDtype() == AgentSettings.ACD_CHERRY_PICKING && agent.getMaxCases() > 0;
            } else {
                // An explicit media type turns on exactly one flag; any type other than CHAT,
                // EMAIL or CASE falls to the social branch.
                switch (MediaType.getMediaTypeFromInt(mediaType)) {
                case CHAT:
                    pullchats = true;
                    break;
                case EMAIL:
                    pullemails = true;
                    break;
                case CASE:
                    pullCases = true;
                    break;
                default:
                    pullsocials = true;
                }
            }

            // agentId is only logged; the query filters use workedById 0 and the group list rather
            // than this id.
            long agentId = agent.getId();   LOGGER.debug("agentId: {}", agentId);
            StringBuilder queryLimit = new StringBuilder(LIMIT);
            // Example: pageStart -1 with pageSize 10 gives " LIMIT 10", and pageStart 20 with
            // pageSize 10 gives " LIMIT 20,10", which is offset 20 and 10 rows.
            if (pageStart == -1) {
                queryLimit.append(pageSize);
            } else {
                queryLimit.append(pageStart).append(",").append(pageSize);
            }

            
            //new query to load the items
            String countSelect = conditionFromSetting.contains("sitags.")
                ? "SELECT count(*) AS total FROM socialitems si JOIN profiles p ON si.profileId = p.id left join socialitems_ext ext ON si.id = ext.socialitems_id left join tenants_socialitems_timestamps tst on tst.id = si.tenantId left join socialitemstags sitags ON sitags.socialitemid =  si.id WHERE si.tenantId = ? "
                : "SELECT count(*) AS total FROM socialitems si JOIN profiles p ON si.profileId = p.id left join socialitems_ext ext ON si.id = ext.socialitems_id left join tenants_socialitems_timestamps tst on tst.id = si.tenantId WHERE si.tenantId = ? ";
            
            // The id sub-select, like the count select above it, joins socialitemstags only when
            // the setting clause mentions the sitags alias, so that the clause can be resolved.
            // The full data queries always join that table.
            String itemsSelect = conditionFromSetting.contains("sitags.")
                ? "SELECT si.id FROM socialitems si JOIN profiles p ON si.profileId = p.id LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id LEFT JOIN tenants_socialitems_timestamps tst on tst.id = si.tenantId LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id WHERE si.tenantId = ? "
                : "SELECT si.id FROM socialitems si JOIN profiles p ON si.profileId = p.id LEFT JOIN socialitems_ext ext on si.id = ext.socialitems_id LEFT JOIN tenants_socialitems_timestamps tst on tst.id = si.tenantId WHERE si.tenantId = ? ";
            
            // Reused by each media-type block; each result is copied into its own total setter
            // right away, so overwriting it later does no harm.
            int totalCount = 0;
            
            // Chats cover both CHAT and AGENTCHAT media types. The inner select filters, orders
            // and limits the ids, and the outer query joins the detail tables to those ids and
            // orders the rows again.
            if (pullchats) {
                StringBuilder lvQuery = new StringBuilder(3000);

                lvQuery.append("SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, ")
                    .append("si.authorAccount, si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, ")
                    .append("si.analyticsProvider, si.submediaType, si.initialVideo, si.previewOffer, si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, ")
                    .append("si.NLUTask, si.NLUTime, si.rulesTask, si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, ") 
                    .append(" si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, ")
                    .append("si.videoURL, si.parentId, si.lang, si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata, ")
                    .append("sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, ")
                    .append("c.personId AS contactsPersonId, c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, ")
                    .append("g.name as skill_name, ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name, ")
                    .append("topics.topicName, u.five9userid, u.fname, u.lname ")
                    .append("FROM socialitems si ")
                    .append("JOIN profiles p ON si.profileId = p.id ")
                    .append("LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id")
                    .append(" LEFT JOIN `groups` g ON  si.groupId = g.id ")
                    .append("LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id ")
                    .append("LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id ")
                    .append("LEFT JOIN users u ON u.id = si.workedById ")
                    .append("LEFT JOIN topics on topics.topicId = si.topicThreadId ")
                    .append("LEFT JOIN chatitems ci ON si.Id = ci.Id ")
                    .append("LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId ")
                    .append("LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId ")
                    .append("LEFT JOIN contacts c ON si.personid = c.personid ")
                    .append(JOIN).append(itemsSelect).append(lvParam.toString())
                    .append(excludedIdClause.toString())
                    .append(" AND (si.mediaType = " + MediaType.CHAT.getId() + " OR si.mediaType = " + MediaType.AGENTCHAT.getId() + ") ")
                    .append(conditionFromSetting)
                    .append(lvSettingParam)
                    .append(queryLimit.toString())
                    .append(JOIN_ITEMS_LIST)
                    .append(lvSettingParam);

                // Results are appended, so the final list holds one page per pulled type in this
                // order: chats, emails, cases, socials.
                lvOrderListOfItems.addAll(SccAppContextUtil.getService(SCCDataService.class).loadItemsUsingQuery(lvQuery.toString(), tenantId, false, lvUsingVCC, false, minimalData));
                
                // The count uses the same group, unassigned, media-type and setting filters but
                // neither the exclusion list nor the LIMIT, so the total covers every matching
                // item and not just this page.
                StringBuilder countQuery = new StringBuilder(countSelect);
                countQuery.append(lvParam.toString())
                    .append(" AND (si.mediaType = ").append(MediaType.CHAT.getId())
                    .append(" OR si.mediaType = ").append(MediaType.AGENTCHAT.getId()).append(") ")
                    .append(conditionFromSetting);
                
                totalCount = SccAppContextUtil.getService(SCCDataService.class).countItemsUsingQuery(countQuery.toString(), tenantId);
                interactionListWithTotals.setTotalChats(totalCount);
                
                LOGGER.debug("chats items on list: {}", lvOrderListOfItems.size());
            }
            
            // Email block: same query shape as chats, with a single equality filter on the EMAIL
            // media type.
            if (pullemails) {
                StringBuilder lvQuery = new StringBuilder(3000);

                lvQuery.append("SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, ")
                    .append("si.authorAccount, si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, ")
                    .append("si.analyticsProvider, si.submediaType, si.initialVideo, si.previewOffer, si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, ")
                    .append("si.NLUTask, si.NLUTime, si.rulesTask, si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, ") 
                    .append(" si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, ")
                    .append("si.videoURL, si.parentId, si.lang, si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata, ")
                    .append("sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, ")
                    .append("c.personId AS contactsPersonId, c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, ")
                    .append("g.name as skill_name, ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name, ")
                    .append("topics.topicName, u.five9userid, u.fname, u.lname ")
                    .append("FROM socialitems si ")
                    .append("JOIN profiles p ON si.profileId = p.id ")
                    .append("LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id")
                    .append(" LEFT JOIN `groups` g ON  si.groupId = g.id ")
                    .append("LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id ")
                    .append("LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id ")
                    .append("LEFT JOIN users u ON u.id = si.workedById ")
                    .append("LEFT JOIN topics on topics.topicId = si.topicThreadId ")
                    .append("LEFT JOIN chatitems ci ON si.Id = ci.Id ")
                    .append("LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId ")
                    .append("LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId ")
                    .append("LEFT JOIN contacts c ON si.personid = c.personid ")
                    .append(JOIN).append(itemsSelect).append(lvParam.toString())
                    .append(excludedIdClause.toString())
                    .append(AND_SI_MEDIA_TYPE).append(MediaType.EMAIL.getId()).append(" ")
                    .append(conditionFromSetting)
                    .append(lvSettingParam)
                    .append(queryLimit.toString())
                    .append(JOIN_ITEMS_LIST)
                    .append(lvSettingParam);

                // Adds the email page after any chat rows already in the list.
                lvOrderListOfItems.addAll(SccAppContextUtil.getService(SCCDataService.class).loadItemsUsingQuery(lvQuery.toString(), tenantId, false, lvUsingVCC, false, minimalData));
                
                // Email total: same filters as the data query, without exclusions or paging.
                StringBuilder countQuery = new StringBuilder(countSelect);
                countQuery.append(lvParam.toString())
                    .append(AND_SI_MEDIA_TYPE).append(MediaType.EMAIL.getId()).append(" ")
                    .append(conditionFromSetting);
                
                totalCount = SccAppContextUtil.getService(SCCDataService.class).countItemsUsingQuery(countQuery.toString(), tenantId);
                interactionListWithTotals.setTotalEmails(totalCount);
                
                LOGGER.debug("chats and emails items on list: {}", lvOrderListOfItems.size());
            }

            // Case block: same query shape, filtered to the CASE media type.
            if (pullCases) {
                StringBuilder lvQuery = new StringBuilder(3000);

                lvQuery.append("SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, ")
                    .append("si.authorAccount, si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, ")
                    .append("si.analyticsProvider, si.submediaType, si.initialVideo, si.previewOffer, si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, ")
                    .append("si.NLUTask, si.NLUTime, si.rulesTask, si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, ") 
                    .append(" si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, ")
                    .append("si.videoURL, si.parentId, si.lang, si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata, ")
                    .append("sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, ")
                    .append("c.personId AS contactsPersonId, c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, ")
                    .append("g.name as skill_name, ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name, ")
                    .append("topics.topicName, u.five9userid, u.fname, u.lname ")
                    .append("FROM socialitems si ")
                    .append("JOIN profiles p ON si.profileId = p.id ")
                    .append("LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id")
                    .append(" LEFT JOIN `groups` g ON  si.groupId = g.id ")
                    .append("LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id ")
                    .append("LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id ")
                    .append("LEFT JOIN users u ON u.id = si.workedById ")
                    .append("LEFT JOIN topics on topics.topicId = si.topicThreadId ")
                    .append("LEFT JOIN chatitems ci ON si.Id = ci.Id ")
                    .append("LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId ")
                    .append("LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId ")
                    .append("LEFT JOIN contacts c ON si.personid = c.personid ")
                    .append(JOIN).append(itemsSelect).append(lvParam.toString())
                    .append(excludedIdClause.toString())
                    .append(AND_SI_MEDIA_TYPE).append(MediaType.CASE.getId()).append(" ")
                    .append(conditionFromSetting)
                    .append(lvSettingParam)
                    .append(queryLimit.toString())
                    .append(JOIN_ITEMS_LIST)
                    .append(lvSettingParam);

                // Adds the case page after any chat and email rows.
                lvOrderListOfItems.addAll(SccAppContextUtil.getService(SCCDataService.class).loadItemsUsingQuery(lvQuery.toString(), tenantId, false, lvUsingVCC, false, minimalData));
                
                // Case total: same filters as the data query, without exclusions or paging.
                StringBuilder countQuery = new StringBuilder(countSelect);
                countQuery.append(lvParam.toString())
                    .append(AND_SI_MEDIA_TYPE).append(MediaType.CASE.getId()).append(" ")
                    .append(conditionFromSetting);
                
                totalCount = SccAppContextUtil.getService(SCCDataService.class).countItemsUsingQuery(countQuery.toString(), tenantId);
                interactionListWithTotals.setTotalCases(totalCount);
                
                LOGGER.debug("chats, emails, and Cases items on list: {}", lvOrderListOfItems.size());
            }
            
            // Social items are selected as every media type whose id is lower than the CHAT id, so
            // this branch depends on the numbering of the MediaType ids.
            if (pullsocials) {
                StringBuilder lvQuery = new StringBuilder(3000);

                lvQuery.append("SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, ")
                    .append("si.authorAccount, si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, ")
                    .append("si.analyticsProvider, si.submediaType, si.initialVideo, si.previewOffer, si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, ")
                    .append("si.NLUTask, si.NLUTime, si.rulesTask, si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, ") 
                    .append(" si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, ")
                    .append("si.videoURL, si.parentId, si.lang, si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata, ")
                    .append("sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, ")
                    .append("c.personId AS contactsPersonId, c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, ")
                    .append("g.name as skill_name, ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name, ")
                    .append("topics.topicName, u.five9userid, u.fname, u.lname ")
                    .append("FROM socialitems si ")
                    .append("JOIN profiles p ON si.profileId = p.id ")
                    .append("LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id")
                    .append(" LEFT JOIN `groups` g ON  si.groupId = g.id ")
                    .append("LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id ")
                    .append("LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id ")
                    .append("LEFT JOIN users u ON u.id = si.workedById ")
                    .append("LEFT JOIN topics on topics.topicId = si.topicThreadId ")
                    .append("LEFT JOIN chatitems ci ON si.Id = ci.Id ")
                    .append("LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId ")
                    .append("LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId ")
                    .append("LEFT JOIN contacts c ON si.personid = c.personid ")
                    .append(JOIN).append(itemsSelect).append(lvParam.toString())
                    .append(excludedIdClause.toString())
                    .append(" AND si.mediaType < ").append(MediaType.CHAT.getId()).append(" ")
                    .append(conditionFromSetting)
                    .append(lvSettingParam)
                    .append(queryLimit.toString())
                    .append(JOIN_ITEMS_LIST)
                    .append(lvSettingParam);

                // Adds the social page at the end of the combined list.
                lvOrderListOfItems.addAll(SccAppContextUtil.getService(SCCDataService.class).loadItemsUsingQuery(lvQuery.toString(), tenantId, false, lvUsingVCC, false, minimalData));
                
                // Social total: same filters as the data query, without exclusions or paging.
                StringBuilder countQuery = new StringBuilder(countSelect);
                countQuery.append(lvParam.toString())
                    .append(" AND si.mediaType < ").append(MediaType.CHAT.getId()).append(" ")
                    .append(conditionFromSetting);
                
                totalCount = SccAppContextUtil.getService(SCCDataService.class).countItemsUsingQuery(countQuery.toString(), tenantId);
                interactionListWithTotals.setTotalSocials(totalCount);
            }
            
            LOGGER.debug("total items on list: {}", lvOrderListOfItems.size());
            // Enrichment runs once over the combined list, so attributes, authors and the other
            // related data are fetched in one batch per kind for every pulled type.
            lvOrderListOfItems = completeSearch(tenantId, lvOrderListOfItems);
            
            interactionListWithTotals.setInteractionList(lvOrderListOfItems);
       
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        return interactionListWithTotals;
    }

    /**
     * Loads one interaction with the VCC flag and returns it without the enrichment step; the
     * result may be null.
     */
    public static Interaction getItemAlone(Long tenantId, String itemId, boolean minimalData) {
        LOGGER.debug("getItemAlone item[{}]", itemId);
        
        Interaction interaction = SccAppContextUtil.getService(SCCDataService.class).loadInteraction(tenantId, itemId, false,
                SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId), true, minimalData);

        return interaction;
    }

    /**
     * Loads one interaction with its data and enriches it through completeSearchEX with default
     * options. It returns null when nothing is found or when enrichment returns null or an empty
     * list, for example when the tenant cannot be loaded.
     */
    public static Interaction getItem(Long tenantId, String itemId, boolean minimalData) {
        LOGGER.debug("getItem item[{}]", itemId);
        
        Interaction interaction = SccAppContextUtil.getService(SCCDataService.class).loadInteractionWithData(tenantId, itemId, false,
                SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId), false, minimalData); 
        
        List<Interaction> lvOrderListOfItems = new LinkedList<>();
        
        if (interaction != null) {
            lvOrderListOfItems.add(interaction);
            lvOrderListOfItems = completeSearchEX(tenantId, lvOrderListOfItems, new SearchOptions());
        }

        // completeSearchEX can return null, so the list is checked for null as well as for
        // emptiness before the first element is taken.
        return (lvOrderListOfItems != null && !lvOrderListOfItems.isEmpty() ? lvOrderListOfItems.get(0) : null);
    }
    
    /**
     * Loads interactions whose ids appear in listOfItems and enriches them. The string is appended
     * directly after "si.id in", so it must already be a parenthesised list of quoted ids, for
     * example "('a','b')".
     */
    public static List<Interaction> getItemFromListOfItems(Long tenantId, String listOfItems, boolean minimalData) {
        LOGGER.debug("getItemFromListOfItems: {}", listOfItems);
        
        String lvQuery = "SELECT si.id, si.source, si.tenantId, si.profileId, si.socialItemId, si.url, si.title, si.publicationId, "
            + "si.authorAccount, si.datePublished, si.mediatype, si.author, si.relevancy, si.previewChat, si.previewEngaged, "
            + "si.analyticsProvider, si.submediaType, si.initialVideo, si.previewOffer, si.startTime, si.workedById, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId, si.wasResponded, "
            + "si.NLUTask, si.NLUTime, si.rulesTask, si.rulesTime, si.NBATask, si.assignedTime, si.NBATime, sidata.fullData, "
            + " si.personId, si.authorId, si.linkCaption, si.iconURL, si.likeCount, si.pictureURL, si.description, si.place, "
            + "si.videoURL, si.parentId, si.lang, si.linkURL, si.resDate, si.topicThreadId, sidata.telligentContainerId, sidata.replydata, "
            + "sitags.manualSentiment, sitags.manualSpam, sitags.spamScore, sitags.sentimentScore, sitags.manualIssue, sitags.autoIssue, sitags.autoTopic, "
            + "c.personId AS contactsPersonId, c.five9Id as contactsFive9id, ci.wasTerminated, ci.usernames, ext.is_unified_disposition as unifiedDisposition, ext.lastAgentId, g.five9id as five9GroupId, "
            + "g.name as skill_name, ma.replyEmailAddress as toAddress, ma.enableAutoPushback as enableAutoPushback, ma.autoPushbackInterval as autoPushbackInterval, si.groupId, p.five9ProfileId, p.name as campaign_name, "
            + "topics.topicName, u.five9userid, u.fname, u.lname "
            + "FROM socialitems si "
            + "JOIN profiles p ON si.profileId = p.id "
            + "LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id"
            + " LEFT JOIN `groups` g ON  si.groupId = g.id "
            + "LEFT JOIN socialitemsdata sidata ON si.Id = sidata.Id "
            + "LEFT JOIN socialitemstags sitags ON sitags.socialitemid =  si.id "
            + "LEFT JOIN users u ON u.id = si.workedById "
            + "LEFT JOIN topics on topics.topicId = si.topicThreadId "
            + "LEFT JOIN chatitems ci ON si.Id = ci.Id "
            + "LEFT JOIN mailaccounts ma ON si.profileId = ma.profileId "
            + "LEFT JOIN tenants_socialitems_timestamps  tst on tst.id = si.tenantId "
            + "LEFT JOIN contacts c ON si.personid = c.personid "
            + " WHERE si.tenantId = ? AND si.id in " + listOfItems;
        
        // The tenant id fills the single ? placeholder of the query.
        List<Interaction> lvOrderListOfItems = SccAppContextUtil.getService(SCCDataService.class).loadItemsUsingQueryNoUserId(lvQuery, tenantId, false,
                SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId), false, minimalData);
        
        lvOrderListOfItems = completeSearch(tenantId, lvOrderListOfItems);

        return lvOrderListOfItems;
    }

    /**
     * Fetches attribute rows for every given interaction in one query and groups them by item id
     * into JSON arrays. Ids are quoted with quoteSqlLiteral, so item a'1 is written as 'a''1'.
     * Callers pass a non-empty collection, since completeSearchEX returns early on an empty list.
     */
    private static Map<String, JSONArray> getAttributes(Long tenantId, Collection<Interaction> interactions) {
        Map<String, JSONArray> attributesMap = new HashMap<>();
        StringBuilder query = new StringBuilder("SELECT itemId, attributeId, attributeValue FROM itemsAttributes");
        query.append(" WHERE itemId in (").append(interactions.stream().map(Interaction::getId).map(InteractionSearch::quoteSqlLiteral).collect(Collectors.joining(","))).append(")");
        
        List<AttributeValue> itemAttributes = SccAppContextUtil.getService(SCCDataService.class).getItemAttributesByIds(tenantId, query.toString());

        for (AttributeValue attribute : itemAttributes) {
            String itemId = attribute.getItemId();
            
            // Makes the per-item array on first sight of an item id; later rows for the same id
            // are added to it, so the arrays keep the row order of the result.
            JSONArray lvListOfAttributes = attributesMap.get(itemId);
            if (lvListOfAttributes == null) {
                lvListOfAttributes = new JSONArray();
                attributesMap.put(itemId, lvListOfAttributes);
            }
            
            lvListOfAttributes.put(attribute.toJSONId_Id());
        }

        return attributesMap;
    }

    /**
     * Sets the attribute array on each interaction that has attribute rows; interactions with no
     * rows keep whatever attributes they had.
     */
    private static void buildAttributes(Long tenantId, Map<String, Interaction> items) {
        Map<String, JSONArray> lvListAttributesForAllItems = getAttributes(tenantId, items.values());
        for (Map.Entry<String, JSONArray> entry : lvListAttributesForAllItems.entrySet()) {
            Interaction item = items.get(entry.getKey());
            
            if (item != null) {
                item.setAttributes(entry.getValue());
            }
        }
    }

    /**
     * Enriches the given interactions in place and returns the same list. It returns null only
     * when the tenant cannot be loaded, and that happens after attributes are already set. A null
     * or empty list is returned unchanged. A first pass indexes items by id, groups them by auto
     * topic and collects distinct person ids. Batched lookups then run for each kind of data that
     * pSearchOption turns on. Any exception is logged, and the list is returned with whatever
     * enrichment finished before it.
     */
    private static List<Interaction> completeSearchEX(Long tenantId, List<Interaction> listItems, SearchOptions pSearchOption) {
        Interaction lvItem;
        CloudSolrClient cloudSolrClient = null;

        try {
            if (listItems == null || listItems.isEmpty()) {
                LOGGER.debug("List of items is null or empty");
                return listItems;
            }

            LOGGER.debug("Complete search START for item count [{}]", listItems.size());
            // Both SQL lists start with a fixed entry, so each id can be appended with a leading
            // comma and the IN list is never empty. For example, items a and b give
            // "'-100','a','b'".
            String lvListOfAutoTopics = "'-100'";
            String lvListOfItemsIds = "'-100'";
            List<String> listOfPersonIds = new LinkedList<>();
            Map<String, Interaction> personIdMap = new HashMap<>();
            Map<String, Interaction> lvItemsMap = new HashMap<>();
            Map<Long, List<Interaction>> lvAutoTopicIdMap = new HashMap<>();
            for (Interaction lvItem1 : listItems) {
                lvItem = lvItem1;

                lvListOfItemsIds += "," + quoteSqlLiteral(lvItem.getId());

                // Map used later to route rules, replies and next best actions back to their
                // interaction by id; a duplicate id keeps only the last interaction.
                lvItemsMap.put(lvItem.getId(), lvItem);

                Long autoTopic = lvItem.getAutoTopic();
                // Only positive topic ids are grouped. Each topic is added to the topic list once,
                // on its first item, and later items with the same topic just join its list.
                if (autoTopic > 0) {
                    LOGGER.debug("FOUND:  autoTopic: {}", autoTopic);
                    List<Interaction> lvListAutoTopic = lvAutoTopicIdMap.get(autoTopic);
                    if (lvListAutoTopic == null) {
                        lvListAutoTopic = new ArrayList<>();
                        lvListAutoTopic.add(lvItem);

                        LOGGER.debug("FOUND:  autoTopic [{}] ad items[{}]", autoTopic, lvItem.getId());
                        lvAutoTopicIdMap.put(autoTopic, lvListAutoTopic);

                        lvListOfAutoTopics += ",'" + autoTopic + "'";
                    } else {
                        lvListAutoTopic.add(lvItem);
                    }
                }

                //Avoid sending SOLR Query with duplicated ID's
                Interaction lvTmpInteraction = personIdMap.get(lvItem.getPersonId());

                // The first interaction seen for each person id decides entry into
                // listOfPersonIds, so each person is requested only once.
                if (lvTmpInteraction == null) {
                    personIdMap.put(lvItem.getPersonId(), lvItem);
                    listOfPersonIds.add(lvItem.getPersonId());

                    LOGGER.debug("Use only 1 person [{}]", lvItem.getPersonId());
                }
            }

            // Attributes are attached before the tenant check, so they are present even on the
            // path that returns null.
            buildAttributes(tenantId, lvItemsMap);

            Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);

            if (tenant == null) {
                return null;
            }

            // Authors are resolved from Solr first, when the options allow it and the tenant has a
            // connection. Items without a Solr match fall back to the database.
            if (pSearchOption.isGetAuthors()) {
                if (!pSearchOption.isSOLRAuthors()) {
                    cloudSolrClient = null;
                } else {
                    cloudSolrClient = tenant.getSOLRConnection();
                }

                Map<String, Author> mapOfSOLRAuthors = null;

                if (cloudSolrClient != null) {
                    mapOfSOLRAuthors = SOLRAuthorRequests.getContacts(cloudSolrClient, tenantId.toString(),
                            listOfPersonIds);
                }

                ArrayList<String> listOfAuthorsIds = new ArrayList<>();
                // When Solr returned nothing, or was not used, every item's person id goes to the
                // database lookup. Otherwise only the ids Solr missed go there. The list can hold
                // the same person id more than once.
                if (mapOfSOLRAuthors != null && mapOfSOLRAuthors.size() > 0) {

                    LOGGER.debug("authors list size [{}], requested size [{}]", mapOfSOLRAuthors.size(),
                            listOfPersonIds.size());

                    for (Interaction lvItem1 : listItems) {
                        lvItem = lvItem1;

                        Author author = mapOfSOLRAuthors.get(lvItem.getPersonId());

                        LOGGER.debug("personID: {}", lvItem.getPersonId());

                        if (author != null) {
                            LOGGER.debug("Adding author [{}] to Interaction[{}] - authorID[{}]", author.getFname(),
                                    lvItem.getId(), author.getId());
                            lvItem.setmAuthor(author);
                        } else {
                            listOfAuthorsIds.add(lvItem.getPersonId());
                        }
                    }
                } else {
                    for (Interaction lvItem1 : listItems) {
                        listOfAuthorsIds.add(lvItem1.getPersonId());
                    }
                }

                if (!listOfAuthorsIds.isEmpty()) {
                    HashMap<String, Author> mapOfDBAuthors = getAuthorsFromDB(tenantId, listOfAuthorsIds);

                    LOGGER.debug("mapOfDBAuthors: {}", mapOfDBAuthors);

                    // Only items whose person id went to the database lookup are updated here, so
                    // authors already set from Solr are kept.
                    for (Interaction lvItem1 : listItems) {
                        if (!listOfAuthorsIds.contains(lvItem1.getPersonId())) {
                            continue;
                        }
                        Author author = mapOfDBAuthors.get(lvItem1.getPersonId());

                        // An id the database did not return gets a placeholder author named
                        // "Unknown" for the item's tenant, so every item in the lookup ends up
                        // with an author.
                        if (author == null) {
                            LOGGER.debug("Could not get author from DB item.personId: {}", lvItem1.getPersonId());
                            author = new Author(lvItem1.getTenantId(), null);
                            author.setFname("Unknown");
                        }

                        lvItem1.setAuthorEmail(author.getEmail());
                        lvItem1.setmAuthor(author);
                    }
                }
            }
            LOGGER.debug("Got [{}] items ", lvItemsMap.size());

            // Rules come back grouped by id, and each rule is attached to the interaction whose id
            // equals the rule id; rules with no matching interaction are dropped.
            if (pSearchOption.isGetRules()) {
                Collection<List<Rule>> lvListRulesForAllItems = getRules(tenantId, lvListOfItemsIds);
                for (List<Rule> lvListRules : lvListRulesForAllItems) {
                    for (Rule lvRule : lvListRules) {
                        lvItem = lvItemsMap.get(lvRule.getId());
                        if (lvItem != null) {
                            lvItem.AddRule(lvRule);
                        }
                    }
                }
            }

            // Replies are matched to interactions by their parent id; the null check guards the
            // grouped collection before it is walked.
            if (pSearchOption.isGetReplies()) {
                Collection<List<InteractionReply>> lvMapReplyItems = getReplyData(tenantId, lvListOfItemsIds);

                if (lvMapReplyItems != null) {
                    for (List<InteractionReply> lvListReplies : lvMapReplyItems) {
                        for (InteractionReply lvItemReply : lvListReplies) {
                            lvItem = lvItemsMap.get(lvItemReply.getParentId());
                            if (lvItem != null) {
                                lvItem.AddReply(lvItemReply);
                            }
                        }
                    }
                }
            }

            // Next best actions are attached by the same id matching as the rules; unmatched ones
            // are dropped.
            if (pSearchOption.isGetNBA()) {
                Collection<List<NextBestAction>> lvListNBAForAllItems = getNextBestActions(tenantId, lvListOfItemsIds);
                for (List<NextBestAction> lvListNBA : lvListNBAForAllItems) {
                    for (NextBestAction lvNBA : lvListNBA) {
                        lvItem = lvItemsMap.get(lvNBA.getId());
                        if (lvItem != null) {
                            lvItem.AddNBA(lvNBA);
                        }
                    }
                }
            }

            // Topic names come from one cluster lookup for the whole topic list. Every item in a
            // topic group gets that cluster's name and word cloud, and topics with no cluster
            // leave their items unchanged.
            if (pSearchOption.isGetClusters()) {

                LOGGER.debug("Searching for topics: {}", lvListOfAutoTopics);
                //We have topic, get Name
                Map<Long, ClusterConversation> lvMapClusters = ClustersManager.getClusters("", tenantId, lvListOfAutoTopics);
                
                if (lvMapClusters != null) {
                    LOGGER.debug("Found conversation topics, checking items count[{}]: {}", lvAutoTopicIdMap.size(), lvListOfAutoTopics);

                    for (Map.Entry<Long, List<Interaction>> lvMapEntry : lvAutoTopicIdMap.entrySet()) {
                        Long lvTopicIdOfITems = lvMapEntry.getKey();
                        ClusterConversation lvClusterConversation = lvMapClusters.get(lvTopicIdOfITems);
                        if (lvClusterConversation == null) {
                            continue;
                        }

                        for (Interaction lvTopicItem : lvMapEntry.getValue()) {
                            lvTopicItem.setConversationName(lvClusterConversation.getClusterName());
                            lvTopicItem.setConversationWordCloud(lvClusterConversation.getCloud());
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        } finally {
            // Shuts down the client taken from the tenant; it is non-null only when Solr author
            // lookup ran.
            if (cloudSolrClient != null) {
                cloudSolrClient.shutdown();
            }
        }
        return (listItems);

    }

    /**
     * Enrichment with default SearchOptions; which lookups run depends on the defaults of that
     * class.
     */
    private static List<Interaction> completeSearch(Long tenantId, List<Interaction> listItems) {
        return completeSearchEX(tenantId, listItems, new SearchOptions());
    }

    /**
     * Loads the automated rules for the quoted id list and groups them by rule id; only the
     * grouped lists are returned, so callers match each rule again by its own id.
     */
    private static Collection<List<Rule>> getRules(Long tenantId, String listOfItems) {
        Map<String, List<Rule>> lvAccountIdMap = new HashMap<>();

        List<Rule> items = SccAppContextUtil.getService(SCCDataService.class).loadAutomatedRules(tenantId, listOfItems);

        for (Rule item : items) {
            List<Rule> lvListRules = lvAccountIdMap.get(item.getId());
            if (lvListRules == null) {
                lvListRules = new ArrayList<>();
                lvListRules.add(item);

                lvAccountIdMap.put(item.getId(), lvListRules);
            } else {
                lvListRules.add(item);
            }
        }
        LOGGER.debug("rules size[{}]", lvAccountIdMap.size());

        return lvAccountIdMap.values();

    }

    /**
     * Loads reply data for the quoted id list and groups it by parent id; callers read the parent
     * id from each reply to attach it.
     */
    private static Collection<List<InteractionReply>> getReplyData(Long tenantId, String listOfItems) {
        Map<String, List<InteractionReply>> lvAccountIdMap = new HashMap<>();

        List<InteractionReply> items = SccAppContextUtil.getService(SCCDataService.class).getReplyData(tenantId, listOfItems, true);

        for (InteractionReply item : items) {
            List<InteractionReply> lvListReplies = lvAccountIdMap.get(item.getParentId());
            if (lvListReplies == null) {
                lvListReplies = new ArrayList<>();
                lvListReplies.add(item);

                lvAccountIdMap.put(item.getParentId(), lvListReplies);
            } else {
                lvListReplies.add(item);
            }
        }
        LOGGER.debug("getReplyData size[{}]", lvAccountIdMap.size());

        return lvAccountIdMap.values();

    }

    /**
     * Loads next best actions for the quoted id list and groups them by id, following the same
     * pattern as getRules.
     */
    private static Collection<List<NextBestAction>> getNextBestActions(long tenantId, String listOfItems) {
        Map<String, List<NextBestAction>> lvAccountIdMap = new HashMap<>();

        List<NextBestAction> items = SccAppContextUtil.getService(SCCDataService.class).getNextBestActions(tenantId, listOfItems);

        for (NextBestAction item : items) {
            List<NextBestAction> lvListNBA = lvAccountIdMap.get(item.getId());
            if (lvListNBA == null) {
                lvListNBA = new ArrayList<>();
                lvListNBA.add(item);
                lvAccountIdMap.put(item.getId(), lvListNBA);
            } else {
                lvListNBA.add(item);
            }
        }
        LOGGER.debug("list of NextBestActions size[{}]", lvAccountIdMap.size());

        return lvAccountIdMap.values();

    }

    /**
     * Looks up authors for the given ids and returns them keyed by id, or null for a null or empty
     * list. Ids that parse as a long are looked up as VCC contacts, and all other ids go to one
     * SQL query on the author table. A failure partway through is logged and the authors found so
     * far are returned.
     */
    private static HashMap<String, Author> getAuthorsFromDB(Long tenantId, ArrayList<String> authorsId) {
        LOGGER.debug("authorIds[{}]", authorsId);

        if (authorsId == null || authorsId.isEmpty()) {
            return null;
        }

        long lvETime;
        HashMap<String, Author> lvRes = new HashMap<>();

        String lvListOfSCCAuthors = "";
        ArrayList<Long> contactIds = new ArrayList<>();
        
        try {
            // isNumeric accepts any value Double can parse, so Long.valueOf can still fail. "42"
            // becomes contact id 42, while "1.5", "1e3" or a value beyond the long range throw,
            // get logged, and fall through to the SQL list as quoted strings.
            for (String lvAuthorId : authorsId) {
                if (isNumeric(lvAuthorId)) {
                    try {
                        contactIds.add(Long.valueOf(lvAuthorId));
                        continue;
                    } catch (NumberFormatException e) {
                        LOGGER.debug("Author id [{}] is not a contact id", lvAuthorId);
                    }
                }
                
                // Builds a comma-separated list of quoted ids, for example a and b'c give
                // "'a','b''c'".
                if (lvListOfSCCAuthors.isEmpty()) {
                    lvListOfSCCAuthors = quoteSqlLiteral(lvAuthorId);
                } else {
                    lvListOfSCCAuthors += "," + quoteSqlLiteral(lvAuthorId);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        // The domain id defaults to the tenant id as text, and VCC tenants use the tenant's own
        // domain id instead.
        String vccDomainId = tenantId.toString();     
        try {
            lvETime = System.currentTimeMillis();
            
            Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);
            if (tenant != null && SccAppContextUtil.getService(TenantsService.class).tenantIsVCC(tenantId)) {
                // in case of vcc - we should retrieve vccDomainId from tenant
                vccDomainId = String.valueOf(tenant.getFive9domainId());
            }
            
            // Field ids and the email custom field are resolved once and passed to both the SQL
            // loader and the VCC contact lookup.
            Map<String, String> mapOfVCCFieldIds = SOLRAuthorRequests.getVCCfieldIds(tenantId.toString(), vccDomainId);
            String emailCustomField = SOLRAuthorRequests.getEmailField(tenantId.toString());
            String emailCustomFieldId = SOLRAuthorRequests.getEmailFieldId(tenantId.toString(), emailCustomField);
            // The SQL query runs only when at least one id was not numeric; authors are keyed by
            // the id each returned author carries.
            if (lvListOfSCCAuthors != null && lvListOfSCCAuthors.length() > 0) {

                LOGGER.debug("SCC query list: {}", lvListOfSCCAuthors);

                String lvQuery = "SELECT a.id, a.firstName, a.lastName, a.email, aa.imageurl  FROM author a " 
                    + " LEFT JOIN authoraccounts aa ON a.id=aa.personid AND a.tenantid=aa.tenantid AND aa.imageurl<>''"
                    + "  WHERE a.tenantId = ?  AND a.personId IN ("
                    + lvListOfSCCAuthors + ") ";

                LOGGER.debug(" Get author from SCC DB query SCC IDs for tenantId[{}] domainId[{}] emailCustomField[{}] emailCustomFieldId[{}]: {}",tenantId, vccDomainId, emailCustomField, emailCustomFieldId, lvQuery);

                List<Author> authors = SccAppContextUtil.getService(SCCDataService.class).loadAuthorsFromDB(tenantId, lvQuery, vccDomainId, mapOfVCCFieldIds, emailCustomField, emailCustomFieldId);
                for (Author author : authors) {
                    lvRes.put(author.getId(), author);
                }

                LOGGER.debug("SCC query time in mills: {}", (System.currentTimeMillis() - lvETime));
            }
            
            // Contact authors are re-keyed by their VCC contact id as text, for example contact 42
            // under key "42", which matches the numeric person id the caller looks up.
            if (!contactIds.isEmpty()) {
                lvETime = System.currentTimeMillis();
                
                Collection<Author> authors = AuthorManagerService.getContactByIdsInVcc(tenantId, contactIds, mapOfVCCFieldIds, emailCustomField, emailCustomFieldId);
                for (Author author : authors) {
                    author.setAuthorName();
                    author.setId(String.valueOf(author.getVccContactId()));
                    lvRes.put(author.getId(), author);
                }

                LOGGER.debug("VCC query time in mills: {}", (System.currentTimeMillis() - lvETime));
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        return lvRes;
    }

    /**
     * Doubles backslashes and single quotes, then wraps the value in single quotes: O'Brien gives
     * 'O''Brien' and a\b gives 'a\\b'. A null value becomes 'null' through String.valueOf.
     */
    private static String quoteSqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * True for any non-null, non-empty string that Double.parseDouble accepts, which includes
     * "1.5", "1e3", "NaN", "Infinity" and values with surrounding whitespace such as " 5 ".
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        
        try {
            Double.parseDouble(str);
        } catch (Exception nfe) {
            return false;
        }
        
        return true;
    }
}
