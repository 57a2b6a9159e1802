/*
 * Holds one agent's work-queue filter settings and applies them in two ways: getSearchClause turns
 * them into an SQL condition fragment for the open-items query, and validateSetting tests a single
 * Interaction against the same rules in memory. Callers fill the fields through setters.
 * setDispositions splits the chosen disposition ids using the current tenantId, and
 * buildProfilesArray turns the profiles array into profileIds, so each must run after the inputs
 * it reads. Most filter sections in both methods run in their own try block, so a failure there is
 * logged and that filter is left out. toJSON serialises the settings, and two static helpers mark
 * items as worked or abandoned through SCCDataService.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.handler.DispositionHandler;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.TextUtil;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.MediaType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentSettings
{
    private static final Logger LOGGER = LoggerFactory.getLogger( AgentSettings.class );

    /**
     * Upper length given to TextUtil.reduceStringLength by setSignature: 5 * 1024 = 5120.
     */
    private static final int MAXSIGNATURESIZE = 5 * 1024;

    /**
     * Text written into debug logs for the found flag while matching list entries.
     */
    private static final String TRUE = "TRUE";
    private static final String FALSE = "FALSE";

    /**
     * Routing mode values stored in the per-media ACD type fields below.
     */
    public static int ACD_CHERRY_PICKING = 1;
    public static int ACD_ACD_QUEUE = 2;

    /**
     * Not private, unlike the other fields, so classes in this package can read it directly.
     */
    boolean isFIFO = true;
    /**
     * A -1 here and in the other numeric filters below marks the filter as unset. The date checks
     * test "> 0", so zero also counts as unset. Dates are compared with System.currentTimeMillis()
     * / 1000, so they are in seconds.
     */
    private Long dateRangeStart = -1L;
    private Long dateRangeEnd = -1L;
    private Long profileId = -1L;
    private Long dispositionId = -1L;
    private int isSpam = -1;
    private int isSentiment = -1;
    private long clusterId = -1L;
    private int priority = -1;
    private int refreshRate = 0;
    private int includeMine = 1;
    private Long lockByUserId = -1L;
    private Long lockByDate = -1L;
    private String username = "";
    private Long userId = -1L;
    private int autoLock = 1;
    private int sortInfluence = 0;
    private boolean filtered = false;
    /**
     * Raw disposition ids as chosen. setDispositions also sorts them into the two lists below, and
     * those lists are what validateSetting and getSearchClause read.
     */
    private JSONArray dispositions = new JSONArray();
    /**
     * Filled only by setDispositions, split by DispositionHandler.isSCCDispositionId for whatever
     * tenantId is set at that moment.
     */
    private List<Long> sccDispositions = new LinkedList<>();
    private List<Long> vccDispositions = new LinkedList<>();
    private JSONArray clusters = new JSONArray();
    private JSONArray profiles = new JSONArray();
    private String profilesString = "";
    private Long tenantId = -1L;
    /**
     * Like priorities and sentiments, this is a list of accepted values; an empty array means no
     * restriction in both matching methods.
     */
    private JSONArray spams = new JSONArray();
    private JSONArray priorities = new JSONArray();
    private JSONArray sentiments = new JSONArray();
    /**
     * Every media type starts in cherry-picking mode (1).
     */
    private int chatACDtype = ACD_CHERRY_PICKING;
    private int emailACDtype = ACD_CHERRY_PICKING;
    private int socialACDtype = ACD_CHERRY_PICKING;
    private int onlineWorkitemACDtype = ACD_CHERRY_PICKING;
    private int offlineWorkitemACDtype = ACD_CHERRY_PICKING;
    private int caseACDtype = ACD_CHERRY_PICKING;
    private int smsACDtype = ACD_CHERRY_PICKING;
    private int signatureEnabled = 0;
    private String signature = "";

    /**
     * Derived from profiles by buildProfilesArray. Until that runs it is empty, so no profile
     * filter applies whatever profiles holds.
     */
    private List< Long > profileIds = new LinkedList<>();

    /**
     * Builds a JSON snapshot of the filter and ACD fields. profilesString, tenantId, profileIds,
     * filtered and the signature fields are not included. The ACD keys end in "ACDType" with a
     * capital T, while the fields use "ACDtype". Any exception is logged and null is returned, so
     * callers must handle a null result.
     */
    public JSONObject toJSON()
    {
        try
        {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put( "isFIFO", isFIFO );
            lvJSON.put( "dateRangeStart", dateRangeStart );
            lvJSON.put( "dateRangeEnd", dateRangeEnd );
            lvJSON.put( "profileId", profileId );
            lvJSON.put( "refreshRate", refreshRate );
            lvJSON.put( "dispositionId", dispositionId );
            lvJSON.put( "isSpam", isSpam );
            lvJSON.put( "isSentiment", isSentiment );
            lvJSON.put( "clusterId", clusterId );
            lvJSON.put( "priority", priority );
            lvJSON.put( "includeMine", includeMine );
            lvJSON.put( "lockByUserId", lockByUserId );
            lvJSON.put( "lockByDate", lockByDate );
            lvJSON.put( "username", username );
            lvJSON.put( "userId", userId );
            lvJSON.put( "autoLock", autoLock );
            lvJSON.put( "sortInfluence", sortInfluence );

            // Null arrays are left out of the JSON rather than written as null values.
            if( dispositions != null )
            {
                lvJSON.put( "dispositions", dispositions );
            }

            if( clusters != null )
            {
                lvJSON.put( "clusters", clusters );
            }

            if( spams != null )
            {
                lvJSON.put( "spams", spams );
            }

            if( profiles != null )
            {
                lvJSON.put( "profiles", profiles );
            }

            if( priorities != null )
            {
                lvJSON.put( "priorities", priorities );
            }

            if( sentiments != null )
            {
                lvJSON.put( "sentiments", sentiments );
            }

            lvJSON.put( "chatACDType", chatACDtype );
            lvJSON.put( "emailACDType", emailACDtype );
            lvJSON.put( "socialACDType", socialACDtype );
            lvJSON.put( "onlineWorkitemACDType", onlineWorkitemACDtype );
            lvJSON.put( "offlineWorkitemACDType", offlineWorkitemACDtype );
            lvJSON.put( "caseACDType", caseACDtype );
            lvJSON.put( "smsACDType", smsACDtype );

            return lvJSON;
        }
        catch( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return null;
    }

    /**
     * Reports whether the last getSearchClause call added any filter beyond the responded check
     * and the default open-items time window. It is reset at the start of every getSearchClause
     * call, so it only reflects the most recent clause built.
     */
    public boolean wasFiltered()
    {
        return filtered;
    }

    public JSONArray getDispositions()
    {
        return dispositions;
    }

    /**
     * Stores the array and rebuilds both split lists from scratch, so a repeat call replaces
     * rather than adds. Each id is classed with the tenantId field, so setTenantId must be called
     * first; a later tenant change does not reclassify. A null or empty array leaves both lists
     * empty.
     */
    public void setDispositions( JSONArray dispositions )
    {
        this.dispositions = dispositions;

        sccDispositions.clear();
        vccDispositions.clear();

        if( dispositions != null && dispositions.length() > 0 )
        {
            for( int i = 0; i < dispositions.length(); i++ )
            {
                // Entries are read with getLong, so a non-numeric entry throws out of this method
                // and leaves the split lists only partly filled.
                Long id = dispositions.getLong( i );
                // Any id not recognised as SCC for this tenant goes to the VCC list, including ids
                // that belong to neither kind.
                if( DispositionHandler.isSCCDispositionId( tenantId, id ) )
                {
                    sccDispositions.add( id );
                }
                else
                {
                    vccDispositions.add( id );
                }
            }
        }
    }

    public JSONArray getClusters()
    {
        return clusters;
    }

    public void setClusters( JSONArray clusters )
    {
        this.clusters = clusters;
    }

    public JSONArray getProfiles()
    {
        return profiles;
    }

    public void setProfiles( JSONArray profiles )
    {
        this.profiles = profiles;
    }

    public String getProfilesString()
    {
        return profilesString;
    }

    /**
     * Only stored and returned here; no filter method in this class reads it.
     */
    public void setProfilesString( String profilesString )
    {
        this.profilesString = profilesString;
    }

    public Long getTenantId()
    {
        return tenantId;
    }

    public void setTenantId( Long tenantId )
    {
        this.tenantId = tenantId;
    }

    public JSONArray getSpams()
    {
        return spams;
    }

    public void setSpams( JSONArray pSpams )
    {
        spams = pSpams;
    }

    public JSONArray getPriorities()
    {
        return priorities;
    }

    public void setPriorities( JSONArray pPriorities )
    {
        this.priorities = pPriorities;
    }

    public JSONArray getSentiments()
    {
        return sentiments;
    }

    public void setSentiments( JSONArray pSentiments )
    {
        this.sentiments = pSentiments;
    }

    public int getChatACDtype()
    {
        return chatACDtype;
    }

    public void setChatACDtype( int chatACDtype )
    {
        this.chatACDtype = chatACDtype;
    }

    public int getEmailACDtype()
    {
        return emailACDtype;
    }

    public void setEmailACDtype( int emailACDtype )
    {
        this.emailACDtype = emailACDtype;
    }

    public int getSocialACDtype()
    {
        return socialACDtype;
    }

    public void setSocialACDtype( int socialACDtype )
    {
        this.socialACDtype = socialACDtype;
    }

    public int getOnlineWorkitemACDtype()
    {
        return onlineWorkitemACDtype;
    }

    public void setOnlineWorkitemACDtype( int onlineWorkitemACDtype )
    {
        this.onlineWorkitemACDtype = onlineWorkitemACDtype;
    }

    public int getOfflineWorkitemACDtype()
    {
        return offlineWorkitemACDtype;
    }

    public void setOfflineWorkitemACDtype( int offlineWorkitemACDtype )
    {
        this.offlineWorkitemACDtype = offlineWorkitemACDtype;
    }

    public int getCaseACDtype()
    {
        return caseACDtype;
    }

    public void setCaseACDtype( int caseACDtype )
    {
        this.caseACDtype = caseACDtype;
    }

    public int getSMSACDtype()
    {
        return smsACDtype;
    }

    public void setSMSACDtype( int smsACDtype )
    {
        this.smsACDtype = smsACDtype;
    }

    public int getSortInfluence()
    {
        return sortInfluence;
    }

    public void setSortInfluence( int sortInfluence )
    {
        this.sortInfluence = sortInfluence;
    }

    public int getAutoLock()
    {
        return autoLock;
    }

    public void setAutoLock( int autoLock )
    {
        this.autoLock = autoLock;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId( Long userId )
    {
        this.userId = userId;
    }

    public Long getLockByUserId()
    {
        return lockByUserId;
    }

    public void setLockByUserId( Long lockByUserId )
    {
        this.lockByUserId = lockByUserId;
    }

    public Long getLockByDate()
    {
        return lockByDate;
    }

    public void setLockByDate( Long lockByDate )
    {
        this.lockByDate = lockByDate;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername( String username )
    {
        this.username = username;
    }

    public int getIncludeMine()
    {
        return includeMine;
    }

    public void setIncludeMine( int includeMine )
    {
        this.includeMine = includeMine;
    }

    public Long getDispositionId()
    {
        return dispositionId;
    }

    public void setDispositionId( Long dispositionId )
    {
        this.dispositionId = dispositionId;
    }

    public int getIsSpam()
    {
        return isSpam;
    }

    public void setIsSpam( int isSpam )
    {
        this.isSpam = isSpam;
    }

    public int getIsSentiment()
    {
        return isSentiment;
    }

    public void setIsSentiment( int isSentiment )
    {
        this.isSentiment = isSentiment;
    }

    public long getClusterId()
    {
        return clusterId;
    }

    public void setClusterId( long clusterId )
    {
        this.clusterId = clusterId;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority( int priority )
    {
        this.priority = priority;
    }

    public int getRefreshRate()
    {
        return refreshRate;
    }

    public void setRefreshRate( int refreshRate )
    {
        this.refreshRate = refreshRate;
    }

    public boolean isFIFO()
    {
        return isFIFO;
    }

    public void setFIFO( boolean isFIFO )
    {
        this.isFIFO = isFIFO;
    }

    public Long getDateRangeStart()
    {
        return dateRangeStart;
    }

    public void setDateRangeStart( Long dateRangeStart )
    {
        this.dateRangeStart = dateRangeStart;
    }

    public Long getDateRangeEnd()
    {
        return dateRangeEnd;
    }

    public void setDateRangeEnd( Long dateRangeEnd )
    {
        this.dateRangeEnd = dateRangeEnd;
    }

    public Long getProfileId()
    {
        return profileId;
    }

    public void setProfileId( Long profileId )
    {
        this.profileId = profileId;
    }

    /**
     * Rebuilds profileIds from profiles. For a tenant that TenantsService reports as VCC, each id
     * is mapped through Tenants.getSCCProfileId, so the list holds SCC profile ids.
     * validateSetting compares those against getSCCProfileId, and getSearchClause writes them into
     * si.profileId. The tenant used is the argument, not the tenantId field. Call this after
     * setProfiles and before either matching method, or the profile filter has no effect.
     */
    public void buildProfilesArray( Long tenantId )
    {
        // A fresh list replaces the old one, so ids from an earlier call never remain. If an
        // exception occurs partway through, the list keeps only the ids added before it.
        profileIds = new LinkedList<>();

        try
        {
            if( profiles != null && profiles.length() > 0 )
            {
                if( SccAppContextUtil.getService( TenantsService.class ).tenantIsVCC( tenantId ) )
                {
                    // The first entry is added before the loop, which starts at index 1, so the
                    // result keeps the order of the profiles array.
                    profileIds.add( Tenants.getSCCProfileId( tenantId, profiles.getLong( 0 ) ) );
                    for( int i = 1; i < profiles.length(); i++ )
                    {
                        profileIds.add( Tenants.getSCCProfileId( tenantId, profiles.getLong( i ) ) );
                    }
                }
                else
                {
                    profileIds.add( profiles.getLong( 0 ) );
                    for( int i = 1; i < profiles.length(); i++ )
                    {
                        profileIds.add( profiles.getLong( i ) );
                    }
                }
            }

            LOGGER.debug( "Number of profiles selected [{}:{}]", profileIds.size(), profileIds );
        }
        catch( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Make sure the item matches the agent settings
     */
    public boolean validateSetting( Interaction pItem )
    {
        // Never changes after this line, so reaching the end means every check passed. Each failed
        // check returns false immediately.
        boolean passed = true;

        try
        {
            // In each try section below, an exception is caught and logged and the method moves on
            // to the next check, so a section that threw does not reject the item.
            LOGGER.debug( "validateSetting:  checking dispositions" );

            // When dispositions are chosen, the item must be unresponded and its disposition id
            // must be in either split list. Example: with dispositions [5, 7], an item with
            // wasResponded 0 and disposition "7" passes, and one with disposition "9" fails.
            if( dispositions != null && dispositions.length() > 0 )
            {
                if( pItem.getWasResponded() != 0 )
                {
                    return false;
                }

                // The item's disposition id is a string that Long.valueOf parses for each
                // comparison. A non-numeric id throws, and the catch then skips this check.
                if( sccDispositions.stream().noneMatch( id -> id.equals( Long.valueOf( pItem.getDispositionId() ) ) )
                        && vccDispositions.stream().noneMatch( id -> id.equals( Long.valueOf( pItem.getDispositionId() ) ) ) )
                {
                    return false;
                }
            }
            else if( Long.parseLong( pItem.getDispositionId() ) <= -2 || pItem.getWasResponded() != 0 )
            {
                // Without a disposition filter, the item must still be unresponded and must not
                // have a disposition id of -2 or below; -1 passes.
                return false;
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "validateSetting() Exception", e );
        }

        try
        {
            LOGGER.debug( "validateSetting:  checking dateRangeStart" );

            // Compares the item's published date, in seconds, with the range. With only a start
            // set, the end is the current time, so future-dated items fail. Example: with start
            // 1000 and end -1, published 900 fails, and published 1500 passes once the clock is
            // past 1500.
            if( dateRangeStart > 0L )
            {
                if( dateRangeEnd <= 0 )
                {
                    if( pItem.getDatePublishedAsLong() < dateRangeStart
                            || pItem.getDatePublishedAsLong() > ( System.currentTimeMillis() / 1000 ) )
                    {
                        return false;
                    }
                }
                else
                {
                    if( pItem.getDatePublishedAsLong() < dateRangeStart || pItem.getDatePublishedAsLong() > dateRangeEnd )
                    {
                        return false;
                    }
                }
            }
            else if( dateRangeEnd > 0L )
            {
                // With only an end set there is no lower bound here. getSearchClause, by contrast,
                // still applies the open-items timestamp as a lower bound.
                if( pItem.getDatePublishedAsLong() > dateRangeEnd )
                {
                    return false;
                }
            }
            else if( pItem.getDatePublishedAsLong() < 0 )
            {
                // With no range set at all, only a negative published date is rejected.
                return false;
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Error while search by Date Range from / to", e );
        }

        try
        {
            LOGGER.debug( "checking profileIds with VCC profileId[{}], SCC profileId:{}", pItem.getProfileId(),
                    pItem.getSCCProfileId() );

            // Matches the item's SCC profile id against profileIds, which buildProfilesArray fills
            // with SCC ids; the loop stops at the first hit.
            if( profileIds != null && !profileIds.isEmpty() )
            {
                LOGGER.debug( "validateSetting: checking profileIds[{}:{}]", profileIds.size(), profileIds );

                boolean found = false;

                for( int i = 0; i < profileIds.size() && !found; i++ )
                {
                    if( Long.valueOf( pItem.getSCCProfileId() ).equals( profileIds.get( i ) ) )
                    {
                        found = true;
                    }
                    LOGGER.debug( "validateSetting: checking profileId[{}], found[{}]", profileIds.get( i ),
                            ( found ? TRUE : FALSE ) );
                }

                if( !found )
                {
                    return false;
                }
            }
            else if( Long.parseLong( pItem.getProfileId() ) < 0 )
            {
                // Without a profile filter, the item is rejected only when its own profile id,
                // parsed from a string, is negative.
                return false;
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by profiles", e );
        }

        LOGGER.debug( "validateSetting:  checking start time" );
        // This check sits outside any try block. The item's start time must be positive and not
        // later than now in seconds, whatever the filters, and an exception here leaves the
        // method.
        if( pItem.getStartTime() <= 0 || pItem.getStartTime() > ( System.currentTimeMillis() / 1000 ) )
        {
            return false;
        }

        try
        {
            LOGGER.debug( "validateSetting:  checking clusters with clusterId[{}]", pItem.getClusterId() );

            // Requires an exact match of the item's cluster id against one entry; an empty array
            // lets any cluster pass.
            if( clusters != null && clusters.length() > 0 )
            {
                LOGGER.debug( "validateSetting: checking clusters, size[{}]: {}", clusters.length(),
                        clusters.toString() );

                boolean found = false;
                // The loop stops as soon as a match is found, so later entries are not read or
                // logged.
                for( int i = 0; i < clusters.length() && !found; i++ )
                {
                    if( pItem.getClusterId() == clusters.getLong( i ) )
                    {
                        found = true;
                    }
                    LOGGER.debug( "validateSetting:  checking clusterId[{}], found[{}]", clusters.getLong( i ),
                            ( found ? TRUE : FALSE ) );
                }

                if( !found )
                {
                    return false;
                }
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by clusters", e );
        }

        try
        {
            if( spams != null && spams.length() > 0 )
            {

                LOGGER.debug( "Checking spams [{}] with spam[{}]", spams.length(), pItem.getSpam() );

                // chat items always count as not spam
                double reverse = 1;
                // Maps the item onto the value stored in spams: 1 for not spam and 0 for spam,
                // matching getSearchClause, where a 0 selects spam. Chat and agent-chat items
                // always map to 1. Example: an email item with getSpam() 1 maps to 0, so with
                // spams [1] it is rejected.
                if( pItem.getMediatype() != MediaType.CHAT.getId()
                        && pItem.getMediatype() != MediaType.AGENTCHAT.getId() )
                {
                    reverse = ( pItem.getSpam() == 1 ? 0 : 1 );
                }

                boolean found = false;
                for( int i = 0; i < spams.length() && !found; i++ )
                {
                    // Compared as doubles, so entries stored as 1 or 1.0 both match.
                    if( reverse == spams.getDouble( i ) )
                    {
                        found = true;
                    }

                    LOGGER.debug( "{} spam[{}]", ( found ? TRUE : FALSE ), spams.getDouble( i ) );
                }

                if( !found )
                {
                    return false;
                }
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by spams", e );
        }

        try
        {
            LOGGER.debug( "validateSetting:  checking sentiments with sentiment[{}]", pItem.getSentiment() );

            if( sentiments != null && sentiments.length() > 0 )
            {
                LOGGER.debug( "validateSetting: checking sentiments[{}]:  {}", sentiments.length(),
                        sentiments.toString() );

                boolean found = false;
                for( int i = 0; i < sentiments.length() && !found; i++ )
                {
                    // The item's sentiment must equal one list entry exactly, compared as doubles.
                    // Unlike getSearchClause, lists of any length are checked here.
                    if( pItem.getSentiment() == sentiments.getDouble( i ) )
                    {
                        found = true;
                    }
                    LOGGER.debug( "validateSetting:  checking sentiment[%s] found[%s]", sentiments.getDouble( i ),
                            ( found ? TRUE : FALSE ) );
                }

                if( !found )
                {
                    return false;
                }
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by sentiments", e );
        }

        try
        {
            if( priorities != null && priorities.length() > 0 )
            {
                boolean found = false;

                // Every entry is checked, and the item passes if it fits any chosen band. Band 1
                // is relevancy above 60 or exactly 1; band 2 is 31–60 plus 0 and 2; band 3 is
                // 3–30. Example: relevancy 45 with priorities [1, 3] fails, and relevancy 2 with
                // [2] passes. getSearchClause uses the same bands in SQL.
                for( int i = 0; i < priorities.length(); i++ )
                {
                    if( priorities.getInt( i ) == 1 )
                    {
                        // The int casts mean a fractional relevancy such as 1.5 counts as 1 here,
                        // while the 60 boundary uses the raw value.
                        if( pItem.getRelevancy() > 60 || (int)pItem.getRelevancy() == 1 )
                        {
                            found = true;
                        }
                    }

                    // Medium (31 - 60, 0, 2)
                    if( priorities.getInt( i ) == 2 )
                    {
                        if( ( pItem.getRelevancy() > 30 && pItem.getRelevancy() < 61 )
                                || ( (int)pItem.getRelevancy() == 0 || (int)pItem.getRelevancy() == 2 ) )
                        {
                            found = true;
                        }
                    }

                    if( priorities.getInt( i ) == 3 )
                    {
                        if( pItem.getRelevancy() < 31 && pItem.getRelevancy() > 2 )
                        {
                            found = true;
                        }
                    }
                }

                if( !found )
                {
                    return false;
                }
            }
            else
            {
                // With no priority filter, only a negative relevancy is rejected.
                if( pItem.getRelevancy() < 0 )
                {
                    return false;
                }
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by priorities", e );
        }

        return passed;
    }

    private static final String AND = " AND ";

    /**
     * Sentiment conditions used when exactly two sentiments are chosen. A manual sentiment wins;
     * otherwise the sign of sentimentScore decides, and a missing score counts as neutral.
     */
    private static String sentiment_negative = " (sitags.manualSentiment = -1 OR ( sitags.manualSentiment is null AND sitags.sentimentScore < 0) ) ";
    private static String sentiment_neutral = " (sitags.manualSentiment = 0 OR ( sitags.manualSentiment is null AND (sitags.sentimentScore = 0 OR sitags.sentimentScore is null))  ) ";
    private static String sentiment_positive = " (sitags.manualSentiment = 1 OR ( sitags.manualSentiment is null AND sitags.sentimentScore > 0)  ) ";

    /**
     * returns a where clause for use in OpenItems search
     */
    public String getSearchClause()
    {
        // Builds an SQL fragment that starts with " AND ", so it is appended to an existing WHERE
        // condition. The enclosing query must provide the aliases si, ext, sitags and tst. Ids and
        // numbers are concatenated directly into the text. Each section sets filtered when it adds
        // a restriction.
        String lvSearchClause = AND;
        filtered = false;

        try
        {
            StringBuilder sccDispositionsClause = null;
            StringBuilder vccDispositionsClause = null;
            StringBuilder dispositionsClause = null;

            // Each split list becomes "(ext.is_unified_disposition != 1 AND (si.dispositionId in
            // (...) OR ext.dispositionId in (...)))", with "= 1" for the VCC list. An id therefore
            // only matches rows of its own disposition kind.
            if( !sccDispositions.isEmpty() )
            {
                sccDispositionsClause = new StringBuilder( 3000 );

                sccDispositionsClause.append( "(ext.is_unified_disposition != 1 AND (" );

                //build statement for dispositionId
                //@formatter:off
                sccDispositionsClause.append( "si.dispositionId in (" )
                        .append( sccDispositions.stream().map( Object::toString ).collect( Collectors.joining( "," ) ) )
                        .append( ") OR " )
                        .append( "ext.dispositionId in (" )
                        .append( sccDispositions.stream().map( Object::toString ).collect( Collectors.joining( "," ) ) )
                        .append( ")" );
                //@formatter:on

                sccDispositionsClause.append( "))" );
            }

            if( !vccDispositions.isEmpty() )
            {
                vccDispositionsClause = new StringBuilder( 3000 );
                vccDispositionsClause.append( "(ext.is_unified_disposition = 1 AND (" );

                //build statement for dispositionId
                //@formatter:off
                vccDispositionsClause.append( "si.dispositionId in (" )
                        .append( vccDispositions.stream().map( Object::toString ).collect( Collectors.joining( "," ) ) )
                        .append( ") OR " )
                        .append( "ext.dispositionId in (" )
                        .append( vccDispositions.stream().map( Object::toString ).collect( Collectors.joining( "," ) ) )
                        .append( ")" );
                //@formatter:on
                vccDispositionsClause.append( "))" );
            }

            // With no disposition chosen, only unresponded items are kept and filtered stays
            // false. Example with SCC ids 5 and 7 only: " AND  si.wasResponded = 0 AND
            // (ext.is_unified_disposition != 1 AND (si.dispositionId in (5,7) OR ext.dispositionId
            // in (5,7)))".
            if( sccDispositionsClause == null && vccDispositionsClause == null )
            {
                lvSearchClause += " si.wasResponded = 0  ";
            }
            else
            {
                filtered = true;

                dispositionsClause = new StringBuilder( 3000 );
                dispositionsClause.append( " si.wasResponded = 0" );

                // When both kinds are chosen, they are joined by OR inside parentheses so that the
                // responded check applies to both.
                if( sccDispositionsClause != null && vccDispositionsClause != null )
                {
                    dispositionsClause.append( " AND (" ).append( sccDispositionsClause.toString() ).append( " OR " )
                            .append( vccDispositionsClause ).append( ")" );
                }
                else if( sccDispositionsClause != null )
                {
                    dispositionsClause.append( AND ).append( sccDispositionsClause.toString() );
                }
                else
                {
                    dispositionsClause.append( AND ).append( vccDispositionsClause.toString() );
                }

                LOGGER.debug( "SEARCH:  dispositions clause: {}", dispositionsClause );
                lvSearchClause += dispositionsClause.toString();
            }
            LOGGER.debug( "SEARCH: After Dispositions - lvSearchClause: {}", lvSearchClause );
        }
        catch( Exception e )
        {
            LOGGER.error( "getSearchClause() Exception - setting dispositions in searc", e );
        }

        // have to always get open items for today, but search for anything after dateRangeStart
        if( dateRangeStart > 0 )
        {
            // A start date replaces the open-items lower bound. Without an end, the upper bound is
            // the current time in seconds when the clause is built. This filters on si.starttime,
            // while validateSetting checks the published date.
            filtered = true;

            if( dateRangeEnd <= 0 )
            {
                // if dateRangeStart is set, it overrides open items and
                // sets end date to be the current date
                lvSearchClause += " AND si.starttime >= " + dateRangeStart + " AND si.starttime <= "
                        + ( System.currentTimeMillis() / 1000 );
            }
            else
            {
                lvSearchClause += " AND si.starttime >= " + dateRangeStart + " AND si.starttime <= " + dateRangeEnd;
            }
        }
        else if( dateRangeEnd > 0 )
        {
            // With only an end set, the lower bound stays the open-items timestamp, or 0 when that
            // is null.
            filtered = true;

            lvSearchClause += " AND si.starttime >= COALESCE(tst.open_items_timestamp, 0) AND si.starttime <= "
                    + dateRangeEnd;
        }
        else
        {
            // otherwise just search based on open items
            lvSearchClause += " AND si.starttime >= COALESCE(tst.open_items_timestamp, 0) ";
        }

        try
        {
            // Reads profileIds, not profiles, so buildProfilesArray must have run. Example: [3, 8]
            // gives " AND si.profileId in ( 3, 8 )".
            if( profileIds != null && !profileIds.isEmpty() )
            {
                filtered = true;

                // if profilesId is set, it has to match one of the profileIds
                lvSearchClause += " AND si.profileId in ( ";
                lvSearchClause += profileIds.get( 0 );

                for( int i = 1; i < profileIds.size(); i++ )
                {
                    lvSearchClause += ", " + profileIds.get( i );
                }

                lvSearchClause += " )";
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }

        try
        {
            // A manually set issue takes precedence, and the automatic issue is used only when the
            // manual one is null. Example: clusters [4] gives "(sitags.manualIssue in ( 4 ) OR (
            // sitags.manualIssue is null AND sitags.autoIssue in ( 4 )))".
            if( clusters != null && clusters.length() > 0 )
            {
                filtered = true;

                String lvListOfClusters = " ( ";
                lvListOfClusters += clusters.getLong( 0 );
                for( int i = 1; i < clusters.length(); i++ )
                {
                    lvListOfClusters += ", " + clusters.getLong( i );
                }
                lvListOfClusters = lvListOfClusters + " ) ";

                lvSearchClause = lvSearchClause + " AND (sitags.manualIssue in " + lvListOfClusters
                        + " OR ( sitags.manualIssue is null AND sitags.autoIssue in " + lvListOfClusters
                        + ")) ";
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }

        try
        {
            // Only a single spam value restricts the query. 0 selects spam: a manual flag of 1, or
            // a score above 0.5 with no manual flag. Any other value selects non-spam, including
            // rows with no score. Two values select both, so nothing is added and filtered is not
            // set.
            if( spams != null && spams.length() == 1 )
            {
                filtered = true;

                if( spams.getInt( 0 ) == 0 )
                {
                    lvSearchClause += " AND (sitags.manualSpam = 1 OR ( sitags.manualSpam is null AND sitags.spamScore > 0.5) ) ";
                }
                else
                {
                    lvSearchClause += " AND (sitags.manualSpam = 0 OR ( sitags.manualSpam is null AND sitags.spamScore <= 0.5) OR (sitags.manualSpam is null AND sitags.spamScore is null) ) ";
                }
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by spams", e );
        }

        try
        {
            // A single value adds its condition; a value other than -1, 0 or 1 adds nothing but
            // still sets filtered. Two values are OR-ed, and any value other than -1 or 0 is
            // treated as positive. Three or more values add nothing, since no branch handles that
            // length.
            if( sentiments != null && sentiments.length() == 1 )
            {
                filtered = true;

                int lvSentiment = sentiments.getInt( 0 );
                if( lvSentiment == -1 )
                {
                    lvSearchClause += " AND (sitags.manualSentiment = -1 OR ( sitags.manualSentiment is null AND sitags.sentimentScore < 0) ) ";
                }
                else if( lvSentiment == 0 )
                {
                    lvSearchClause += " AND (sitags.manualSentiment = 0 OR ( sitags.manualSentiment is null AND (sitags.sentimentScore = 0 OR sitags.sentimentScore is null)) ) ";
                }
                else if( lvSentiment == 1 )
                {
                    lvSearchClause += " AND (sitags.manualSentiment = 1 OR ( sitags.manualSentiment is null AND sitags.sentimentScore > 0) ) ";
                }
            }
            else if( sentiments != null && sentiments.length() == 2 )
            {
                filtered = true;

                int lvSentiment1 = sentiments.getInt( 0 );
                int lvSentiment2 = sentiments.getInt( 1 );

                lvSearchClause += " AND ( ";

                if( lvSentiment1 == -1 )
                {
                    lvSearchClause += sentiment_negative;
                }
                else if( lvSentiment1 == 0 )
                {
                    lvSearchClause += sentiment_neutral;
                }
                else
                {
                    lvSearchClause += sentiment_positive;
                }

                lvSearchClause += " OR ";

                if( lvSentiment2 == -1 )
                {
                    lvSearchClause += sentiment_negative;
                }
                else if( lvSentiment2 == 0 )
                {
                    lvSearchClause += sentiment_neutral;
                }
                else
                {
                    lvSearchClause += sentiment_positive;
                }

                lvSearchClause += " ) ";
            }
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by sentiments", e );
        }

        try
        {
            if( priorities != null && priorities.length() > 0 )
            {
                filtered = true;
                LOGGER.debug( "SEARCH:  priorities [{}]", priorities );

                List< String > conditions = new ArrayList<>();
                // Each chosen band adds one parenthesised condition, and the conditions are OR-ed
                // together. Example: [1, 3] gives " AND ((si.relevancy > 60 OR si.relevancy = 1)
                // OR (si.relevancy < 31 AND si.relevancy > 2) )".
                for( int i = 0; i < priorities.length(); i++ )
                {
                    if( priorities.getInt( i ) == 1 )
                    {
                        conditions.add( "(si.relevancy > 60 OR si.relevancy = 1)" );
                    }
                    if( priorities.getInt( i ) == 2 )
                    {
                        conditions.add(
                                "((si.relevancy > 30 AND si.relevancy < 61) OR si.relevancy = 0 OR si.relevancy = 2)" );
                    }
                    if( priorities.getInt( i ) == 3 )
                    {
                        conditions.add( "(si.relevancy < 31 AND si.relevancy > 2)" );
                    }
                }

                lvSearchClause += " AND (";
                lvSearchClause += conditions.stream().collect( Collectors.joining( " OR " ) );
                lvSearchClause += " )";
            }
            LOGGER.debug( "After priority - lvSearchClause[{}]", lvSearchClause );
        }
        catch( Exception e )
        {
            LOGGER.error( "Search by priorities", e );
        }

        return lvSearchClause;
    }

    /**
     * Claims an item for a user. SCCDataService.setWorkedById runs first, and only if it succeeds
     * is the assigned time set to now in seconds, together with the group when groupId is
     * positive. Returns 1 only when both steps succeed, otherwise 0. forceWorkById is passed
     * straight through to setWorkedById.
     */
    public static int setWorkBy( Long tenantId, Long pUserId, String pItemId, boolean forceWorkById, Long groupId )
    {
        // Taken once before the service calls, so the assigned time is the second at which the
        // claim started.
        Long now = System.currentTimeMillis() / 1000;
        boolean status = SccAppContextUtil.getService( SCCDataService.class )
                .setWorkedById( tenantId, forceWorkById, pUserId, pItemId );

        if( status )
        {
            if( groupId > 0 )
            {
                status = SccAppContextUtil.getService( SCCDataService.class )
                        .setGroupAndAssignedTime( tenantId, now, groupId, pItemId );
            }
            else
            {
                status = SccAppContextUtil.getService( SCCDataService.class )
                        .setAssignedTimeOnly( tenantId, now, pItemId );
            }
        }

        return status ? 1 : 0;
    }

    /**
     * Releases an item from a user through SCCDataService, using the group-aware call when groupId
     * is positive. Returns 1 on success and 0 otherwise. The username is used only in the log
     * line.
     */
    public static int setWorkByAbandon( String pUsername, Long tenantId, Long pUserId, String pItemId,
            Boolean withDefaultDisposition, Long groupId )
    {
        LOGGER.debug( "Agent[{}]:  setWorkByAbandon Item[{}]", pUsername, pItemId );

        boolean status = false;
        if( groupId > 0 )
        {
            status = SccAppContextUtil.getService( SCCDataService.class )
                    .removeWorkedByIdWithGroup( tenantId, pUserId, groupId, pItemId );
        }
        else
        {
            status = SccAppContextUtil.getService( SCCDataService.class )
                    .removeWorkedByIdWithoutGroup( tenantId, pUserId, pItemId );
        }
        return status ? 1 : 0;
    }

    public int getSignatureEnabled()
    {
        return signatureEnabled;
    }

    public void setSignatureEnabled( int signatureEnabled )
    {
        this.signatureEnabled = signatureEnabled;
    }

    public String getSignature()
    {
        return signature;
    }

    /**
     * The text goes through TextUtil.reduceStringLength with the 5120 limit before it is stored;
     * "Signature" is the label passed to that call.
     */
    public void setSignature( String signature )
    {
        this.signature = TextUtil.reduceStringLength( signature, MAXSIGNATURESIZE, "Signature" );
    }
}
