/*
 * Singleton that caches one Five9TenantData per tenant id and hands most calls to it. The cache is
 * filled lazily through VCCDataService under a shared lock. The report path works in four steps:
 * it loads item data from SCCDataService, looks up the disposition name, turns raw timestamps into
 * SLA-based durations and saves the result. Cluster, property and server lookups run fixed SQL
 * through VCCDataService. Tenant-based methods log failures and return null, an empty value or
 * nothing instead of throwing; the cluster lookups and urlEncode let exceptions propagate.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.db.model.FDSClusterProperties;
import com.syratec.agentconsole.handler.DispositionHandler;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.service.VCCDataService;
import com.syratec.agentconsole.type.AgentAssignmentVccData;
import com.syratec.agentconsole.type.Input4VccInteractionActionData;
import com.syratec.agentconsole.type.Input4VccReportData;
import com.syratec.agentconsole.type.VccReportData;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.cache.SystemDispositionsCache;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.SubMediaType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Five9DataManager {
	
  private static final Logger LOGGER = LoggerFactory.getLogger(Five9DataManager.class);
  
  /**
   * Text that replaces the whole value when the Latin-1 conversion in
   * applyUTF8AndLengthCorrections throws.
   */
  public static final String LATIN1_REPLACEMENT_STUB = "????";
  
  /**
   * Character limits used only when the tenant's VCC storage is not UTF-8 enabled.
   */
  private static final int CHAT_QUESTION_LENGTH = 255;
  private static final int EMAIL_SUBJECT_LENGTH = 255;
  private static final int CUSTOMER_NAME_LENGTH = 250;
  
  /**
   * Tenant id to tenant data; this class only ever adds entries, so a loaded tenant stays cached
   * for the life of the singleton.
   */
  private Map<Long, Five9TenantData> mMapOfConnection = new ConcurrentHashMap<Long, Five9TenantData>();
  /**
   * Static lock, so loads for all tenants are done one at a time, not in parallel per tenant.
   */
  private static final Object VCCDB_LOCK = new Object();
  	
  /**
   * Holder idiom: the instance is created on the first getInstance call, and JVM class
   * initialization makes that creation happen once, thread-safely.
   */
  private static class SingletonHolder {
    public static final Five9DataManager INSTANCE = new Five9DataManager();
  }
   
  public static Five9DataManager getInstance() {
    return SingletonHolder.INSTANCE;
  }
  
  private Five9DataManager() {
  }
  
  
  /**
   * Overwrites any existing entry. A null result from the service makes ConcurrentHashMap.put
   * throw NullPointerException, which getFive9TenantData catches and logs, and it then returns
   * null.
   */
  private void loadFive9TenantDatasourceInformation(Long theTenantId, String theTenantName){
    mMapOfConnection.put(theTenantId,SccAppContextUtil.getService(VCCDataService.class)
    		.getFive9TenantData(theTenantId,theTenantName));
    
  }
  

	  /**
	   * Double-checked load: an unlocked get first, then a containsKey re-check under the lock, so
	   * concurrent first calls for one tenant trigger a single load. Note the argument order is
	   * name, then id. Returns null when the tenant cannot be loaded or any exception occurs.
	   */
	  private Five9TenantData getFive9TenantData(String pvFive9TenantName,Long lvFive9TenantId){	    
	       
	      Five9TenantData lvFive9TenantData = null;
	      try{
	        
		      	lvFive9TenantData = mMapOfConnection.get(lvFive9TenantId);
	        
		      	
		        if (lvFive9TenantData==null){
		           synchronized (VCCDB_LOCK) {
			           if (!mMapOfConnection.containsKey(lvFive9TenantId)){
			              loadFive9TenantDatasourceInformation(lvFive9TenantId, pvFive9TenantName);
			           }
		           }
		        } 
		        // Read again after the locked section, because the fast-path variable is still
		        // null whether this thread or another one did the load.
		        lvFive9TenantData = mMapOfConnection.get(lvFive9TenantId);
		        if (lvFive9TenantData==null) {
		           LOGGER.error("Tenant Datasource not found");
		        }
	        
	      }catch(Exception e){
	        LOGGER.error("Unexpected error", e);
	      }
	      return lvFive9TenantData;
	      
	   }
	  
	  /**
	   * Always returns a collection: an empty list when tenant data is missing or the delegate
	   * throws.
	   */
	  public Collection<ConnectorData> loadVCCConnectors( String pvFive9TenantName,Long lvFive9TenantId,  String interactionId, Long campaignId,int pvMediaType ){    
        LOGGER.debug("Loading connectors - tenantId[{}] tenantName[{}] profile/campaign[{}]]", lvFive9TenantId, pvFive9TenantName, campaignId);
        ArrayList<ConnectorData> empty = new ArrayList<>(); 
        try{        
            Five9TenantData lvFive9TenantData = getFive9TenantData(pvFive9TenantName,lvFive9TenantId);
            if (lvFive9TenantData == null) {
              LOGGER.debug("Retrieve tenant data failed");
              return empty;
            }
            return lvFive9TenantData.loadVCCConnectors(lvFive9TenantId, interactionId, campaignId, pvMediaType);
        }catch(Exception e){
          LOGGER.error("Exception[{}]", e.getMessage(), e);
        }
        return empty;
    }
	  
	/**
	 * Builds a URL query string from the worksheet answers and drops null or empty values. For
	 * example, {a="x y", b="", c=null} gives "a=x+y". Pair order follows the map's iteration
	 * order; missing tenant data or an error gives "".
	 */
	public String getWorksheetAnswersForConnectors(String pvFive9TenantName, Long lvFive9TenantId, String interactionId, Long campaignId) {
		LOGGER.debug("Loading worksheet - tenantId[{}] tenantName[{}] profile/campaign[{}]", lvFive9TenantId, pvFive9TenantName, campaignId);
		try {
			Five9TenantData lvFive9TenantData = getFive9TenantData(pvFive9TenantName, lvFive9TenantId);
			if (lvFive9TenantData == null) {
				LOGGER.debug("Retrieve tenant data failed");
				return "";
			}
			return  lvFive9TenantData.getWorksheetAnswersForConnector(lvFive9TenantId, interactionId, campaignId).entrySet().stream()
					.filter(e -> ((e.getValue() != null) && !e.getValue().isEmpty()))
					.map(e -> String.join("=", urlEncode(e.getKey()), urlEncode(e.getValue())))
					.collect(Collectors.joining("&"));
		} catch (Exception e) {
			LOGGER.error("Exception[{}]", e.getMessage(), e);
		}
		return "";
	}
	  
	  /**
	   * UTF-8 is a required charset, so the checked exception is only rewrapped as a
	   * RuntimeException.
	   */
	  public static String urlEncode(final String string) {
		  try {
			  return URLEncoder.encode(string, "UTF-8");
		  } catch (UnsupportedEncodingException e) {
			  throw new RuntimeException(e);
		  }
		}
	
    /**
     * Unpacks the input object into the private overload's arguments.
     */
    public void five9ItemSummaryDumpFreedom(Input4VccReportData theInput4VccReportData) {
      this.five9ItemSummaryDumpFreedom(
          theInput4VccReportData.getTenantId()
        , theInput4VccReportData.getItemId()
        , theInput4VccReportData.getToEmail()
        , theInput4VccReportData.isNewEmail()
      );
    }
  
	/**
	 * Enriches one item's report record and saves it to the tenant's VCC store. Returns silently
	 * if tenant data or report data is missing, and logs all exceptions.
	 */
	private void five9ItemSummaryDumpFreedom(final Long theTenantId, final String theItemId,final String theToEmail,
                                          final boolean theNewEmail) {
		try {
			// Every DateTime below is built in UTC, and the same zone is passed to SLADuration.
			final DateTimeZone dtz = DateTimeZone.forID("UTC");
			Five9TenantData lvFive9TenantData = getFive9TenantData(Tenants.getTenantName(theTenantId), theTenantId);
			if (lvFive9TenantData == null) {
				return;
			}
			SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
			VccReportData theReportData = sccDataService.getItemForVCCReport(theTenantId, theItemId, theNewEmail, theToEmail);
			if(theReportData == null){
			  LOGGER.warn("VCC report data not found");
			  return;
			}
			
			String dispositionName = null;
			// System dispositions come from the shared cache; all others are looked up per tenant.
			if(DispositionHandler.isSystemDisposition(theReportData.dispositionId)){
			  dispositionName = SystemDispositionsCache.getInstance().getDispositionName(theReportData.dispositionId);
			}else{
			  dispositionName = sccDataService.getTenantDispositionName(theTenantId, theReportData.dispositionId);
			}
			theReportData.dispositionName = dispositionName;
			theReportData.domain_id = Tenants.getVCCDomainId(theTenantId);
			// email statuses
			if (theReportData.mediaType == MediaType.EMAIL.getId())
				theReportData.emailAutoReplyStatuses = sccDataService
						.getOutboundEmailAutoreplyResults(theTenantId, theItemId);
			// proactive chat offers
			if (theReportData.mediaType == MediaType.CHAT.getId() && 
			    ((theReportData.submediaType == SubMediaType.PROACTIVE_CHAT.getId()) ||
			     (theReportData.submediaType == SubMediaType.PREVIEW_CHAT.getId()))){
				// Offers are counted only for chat items whose submedia type is proactive or
				// preview.
				theReportData.proactiveOfferNum = sccDataService
						.getNumberOfProactiveChatOffers(theTenantId, theItemId);
			}
          
			// Tenant and item ids are overwritten with the values the caller supplied.
			theReportData.tenantId = theTenantId;
			theReportData.itemId = theItemId;

			// For storage that is not UTF-8, the false flag selects the Latin-1 branch, which
			// replaces unmappable characters and truncates to the limits above.
			if (!lvFive9TenantData.isVCCStorageUTF8Enabled()) {
				theReportData.customer_name = applyUTF8AndLengthCorrections(theReportData.customer_name,
						CUSTOMER_NAME_LENGTH, false);
				theReportData.chatQuestion = applyUTF8AndLengthCorrections(theReportData.chatQuestion,
						CHAT_QUESTION_LENGTH, false);
				theReportData.emailSubject = applyUTF8AndLengthCorrections(theReportData.emailSubject,
						EMAIL_SUBJECT_LENGTH, false);
			}

			// Each duration stays 0 unless its timestamps are in the expected order.
			long lvCalculatedHandleTime = 0;
			long lvCalculatedProgressTime = 0;
			long lvCalculatedQueueTime = 0;
			long lvCalculatedFCRTime = 0;
			final long lvDispositionTime = theReportData.dispositionTime;
			
			// SLA-based elapsed time in whole seconds is multiplied by 1000 to give milliseconds;
			// a result of 330 becomes 330000.
			final SLADuration sla = new SLADuration(theTenantId);

			// Handle, queue and FCR times are measured this way only for items that were assigned
			// to an agent.
			if (theReportData.assignedTime > 0) {
				// Handle Time
				if (lvDispositionTime > theReportData.assignedTime) {
					DateTime fromDate = new DateTime(theReportData.assignedTime, dtz);
					DateTime toDate = new DateTime(lvDispositionTime, dtz);
				
					lvCalculatedHandleTime = sla.calculateElapsedTimeInWholeSeconds(fromDate, toDate, dtz) * 1000;
				}
				// Queue Time
				if (theReportData.assignedTime > theReportData.startTime) {
					DateTime fromDate = new DateTime(theReportData.startTime, dtz);
					DateTime toDate = new DateTime(theReportData.assignedTime, dtz);
					
					lvCalculatedQueueTime = sla.calculateElapsedTimeInWholeSeconds(fromDate, toDate, dtz) * 1000;
				}
				// FCR Time
				if (theReportData.fcrTime > theReportData.startTime) {
					DateTime fromDate = new DateTime(theReportData.startTime, dtz);
					DateTime toDate = new DateTime(theReportData.fcrTime, dtz);
				
					lvCalculatedFCRTime = sla.calculateElapsedTimeInWholeSeconds(fromDate, toDate, dtz) * 1000;
				}
			} else {
				// If an item wasn't assigned, queue time will be the interval between disposition and start time
				if (lvDispositionTime > theReportData.startTime) {
					DateTime fromDate = new DateTime(theReportData.startTime, dtz);
					DateTime toDate = new DateTime(lvDispositionTime, dtz);
				
					lvCalculatedQueueTime = sla.calculateElapsedTimeInWholeSeconds(fromDate, toDate, dtz) * 1000;
				}
			}
			// Progress time
			if (theReportData.progressTime > theReportData.assignedTime) {
				DateTime fromDate = new DateTime(theReportData.assignedTime, dtz);
				DateTime toDate = new DateTime(theReportData.progressTime, dtz);

				lvCalculatedProgressTime = sla.calculateElapsedTimeInWholeSeconds(fromDate, toDate, dtz) * 1000;
			}
			LOGGER.debug("itemId[{}] lvCalculatedProgressTime[{}] lvCalculatedHandleTime[{}] lvCalculatedQueueTime[{}] lvCalculatedFCRTime[{}]", 
			    theItemId, lvCalculatedProgressTime, lvCalculatedHandleTime, lvCalculatedQueueTime, lvCalculatedFCRTime);

			// Resolution time is handle time minus queue time, clamped at zero. For example,
			// handle 300000 and queue 420000 give -120000, which becomes 0.
			long lvCalculatedResolutionTime = lvCalculatedHandleTime - lvCalculatedQueueTime;
			if (lvCalculatedResolutionTime < 0) {
				lvCalculatedResolutionTime = 0;
			}
			// After-work time is a raw millisecond difference and does not go through SLADuration.
			// It is left as loaded unless a response exists before disposition.
			if (theReportData.responseTime > 0
					&& lvDispositionTime > theReportData.responseTime) {
				theReportData.after_work_time = lvDispositionTime - theReportData.responseTime;
			}

			// progressTime and fcrTime are overwritten here, going from timestamps to durations,
			// so the following debug log prints durations for those two fields.
			theReportData.handleTime = lvCalculatedHandleTime;
			theReportData.progressTime = lvCalculatedProgressTime;
			theReportData.resolutionTime = lvCalculatedResolutionTime;
			theReportData.queueTime = lvCalculatedQueueTime;
			theReportData.fcrTime = lvCalculatedFCRTime;


			LOGGER.debug("Timestamp to upload to VCC DB: lvResponseTime[{}] lvStartTime[{}] lvAssignTime[{}] lvProgressTime[{}] lvDispositionTime[{}] lvFirstReponseTime[{}]", 
					theReportData.responseTime, 
					theReportData.startTime, 
					theReportData.assignedTime, 
					theReportData.progressTime, 
					lvDispositionTime,
					theReportData.fcrTime);
			// Persists the enriched record through the tenant's data object.
			lvFive9TenantData.saveItemDataSummaryInFive9FreedomV1(theReportData);
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
	}
	
	
	/**
	 * Looks up the tenant data and hands the action data to it. A missing tenant is skipped
	 * silently and exceptions are logged.
	 */
	public void saveActionDataSummaryIntoVCC(Input4VccInteractionActionData theActionData) {
	  
		try {
			
			Five9TenantData lvFive9TenantData = getFive9TenantData(Tenants.getTenantName(theActionData.getTenantId()), theActionData.getTenantId());
			
			if (lvFive9TenantData == null) {
			  return;
			}

			lvFive9TenantData.saveActionDataSummaryIntoVCC(theActionData);

		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
		
		
	}
    /**
     * Direct delegate with no exception handling, so failures reach the caller.
     */
    public long loadFive9TExtentsFlags( Long lvFive9TenantId, Long lvFive9DomainId){
		return SccAppContextUtil.getService(VCCDataService.class)
				.loadFive9TExtentsFlags(lvFive9TenantId,lvFive9DomainId);
	}


    /**
     * Finds a cluster with the given role that is linked to the domain through provider, partition
     * and domain tables. Returns 0 when the service returns null.
     */
    public long findProviderClusterByRoleAndDomain( Long domainId, Long clusterRoleId ){
        String query =
                "SELECT c.id as cluster_id " +
                        "FROM cluster c "+
                        "INNER JOIN provider_clusters pc ON pc.cluster_fk=c.id "+
                        "INNER JOIN provider_partitions pp ON pp.provider_fk=pc.provider_fk "+
                        "INNER JOIN partition_domains pd ON pd.partition_fk=pp.partition_fk "+
                        "WHERE pd.domain_fk=? AND c.cluster_role_fk=?";
        Long clusterId = SccAppContextUtil.getService(VCCDataService.class)
        				.findClusterByRoleAndDomain(-1L, query, domainId, clusterRoleId);
        return clusterId != null? clusterId.longValue() : 0;
    }

    /**
     * Later rows with the same name overwrite earlier ones. Properties rejects null names or
     * values with NullPointerException, and nothing here catches it.
     */
    public Properties loadClusterProperties(Long clusterId, Long dataCenterId, String clusterGroup ){
        Properties props = new Properties();
        String query = "SELECT cp.name as name, cp.value as value FROM cluster_properties cp WHERE cp.cluster_fk=? AND cp.data_center_fk=? AND cp.grp=?";
        List<FDSClusterProperties> items = SccAppContextUtil.getService(VCCDataService.class)
        								.getFDSClusterProperties(-1L, query, clusterId, dataCenterId, clusterGroup);
        for (FDSClusterProperties item : items) {
          props.setProperty(item.getName(), item.getValue());
        }
        return props;
    }
  
    /**
     * The query joins host:port of the enabled members with commas, for example "h1:9092,h2:9092".
     * A null result becomes "".
     */
    public String getBootstrapServers( long clusterId, long dataCenterId ){
      String defaultReturnValue = "";
      String query =
              "SELECT group_concat(concat_ws(':', cm.host, cm.port) SEPARATOR ',') as bootstrap_servers "+
                      "FROM cluster_member cm WHERE cm.cluster_fk=? AND cm.data_center_fk=? AND cm.state='enabled'";
      String bootstrapServers =  SccAppContextUtil.getService(VCCDataService.class)
      		.getBootstrapServers(-1L, query, clusterId, dataCenterId);
      return bootstrapServers != null? bootstrapServers : defaultReturnValue;
    }
    
    
    /**
     * Reads the schema.registry.url property from the COMMON group; returns "" if the row is
     * missing or null.
     */
    public String getSchemaRegistryUrl( long clusterId, long dataCenterId ){
      String defaultReturnValue = "";
      String query =
                "SELECT cp.value FROM cluster_properties cp "+ 
                        "WHERE cp.cluster_fk = ? AND cp.data_center_fk = ? "+
                        "AND cp.grp = 'COMMON' AND cp.name = 'schema.registry.url'";
      String schemaRegistryUrl =  SccAppContextUtil.getService(VCCDataService.class)
      		.getSchemaRegistryUrl(-1L, query, clusterId, dataCenterId);
      return schemaRegistryUrl != null? schemaRegistryUrl : defaultReturnValue;
    }
    
    /**
     * Tenant info is fetched before the tenant data. If it is null, the getFive9partitionid call
     * throws, and that exception is caught and logged.
     */
    public void saveAgentAssignmentDataToVcc( long tenantId, AgentAssignmentVccData data ){
    	try {
    		Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);
			Five9TenantData lvFive9TenantData = getFive9TenantData(Tenants.getTenantName(tenantId), tenantId);
			
			if (lvFive9TenantData == null) {
			  return;
			}

			lvFive9TenantData.saveAgentAssignmentChangesToVcc(tenantId, five9TenantInfo.getFive9partitionid(), data);

		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}
    }
     
    public static String applyUTF8AndLengthCorrections( String value, int len, boolean utf8EnabledStorage ){
      if (StringUtils.isBlank(value)){
        return value;
      }
      
      if (utf8EnabledStorage) { 
        StringBuilder sb = new StringBuilder(Math.min(value.length(), len));
        for (int i = 0; i < value.length(); i++) {
          if (Character.isSurrogate(value.charAt(i))) {
            if (Character.isHighSurrogate(value.charAt(i))) {
              sb.append("\uFFFD");
            }
          } else {
            sb.append(value.charAt(i));
          }
          // The check runs after each append, so the builder never grows past len characters.
          if (sb.length()==len){
            break;
          }
        }
        value = sb.toString();
      } else {
        try {
          value = (new String(value.getBytes("ISO-8859-1"), "ISO-8859-1"));
          // Truncation happens after conversion, so the limit counts converted characters.
          value = value.substring(0, Math.min(value.length(), len));
        } catch (Exception e){
          LOGGER.error(
            "Can't convert text [{}] from UTF-16 to Latin1|ISO_8859_1 charset due to exception. "+
            "It will be replaced with [{}]. See exception details",
            value, LATIN1_REPLACEMENT_STUB, e);
          // On failure the original text is dropped entirely, not partly kept.
          value = LATIN1_REPLACEMENT_STUB;
        }
      }
      return value;
    }
    
}
