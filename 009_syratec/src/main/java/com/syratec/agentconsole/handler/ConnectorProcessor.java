package com.syratec.agentconsole.handler;

import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.ConnectorData;
import com.syratec.agentconsole.model.ConnectorDisplayMode;
import com.syratec.agentconsole.model.ConnectorHttpMethod;
import com.syratec.agentconsole.model.ConnectorInfo;
import com.syratec.agentconsole.model.Five9DataManager;
import com.syratec.agentconsole.model.FlagsUtil;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.service.AuthorManagerService;
import com.syratec.agentconsole.service.TenantsService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.cache.SystemDispositionsCache;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process URL Integration connectors on specific events
 *
 */
public class ConnectorProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorProcessor.class);
	
	private static final String EXCEPTION_MSG = "Unexpected error";

	// Variables are between "@"
    private static final Pattern interactionVariablesPattern = Pattern.compile("@(.*?)@");
	
	/**
	 * Holds only static methods, so no instances are made.
	 */
	private ConnectorProcessor() {
		
	}
	
	/**
	 * Process connector OnChatAccepted event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4AcceptedChat(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		// Catches everything so a connector failure never reaches the code handling the chat
		// event; the other wrappers below do the same.
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 34, "CHAT", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnChatTransferred event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4TransferedChat(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 35, "CHAT", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnChatEnded event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4TerminatedChat(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 36, "CHAT", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnChatClosed event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4ClosedChat(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 37, "CHAT", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnChatDispositioned event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param dispositionId Disposition ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4DispositionedChat(Long tenantId, Agent agent, String interactionId, Long dispositionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 48, "CHAT", dispositionId);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnEmailAccepted event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4AcceptedEmail(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 38, "EMAIL", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnEmailTransferred event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4TransferedEmail(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 39, "EMAIL", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnEmailEnded event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4TerminatedEmail(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 40, "EMAIL", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnEmailClosed event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4ClosedEmail(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 41, "EMAIL", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnEmailDispositioned event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param dispositionId Disposition ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4DispositionedEmail(Long tenantId, Agent agent, String interactionId, Long dispositionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 49, "EMAIL", dispositionId);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnSocialAccepted event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4AcceptedSocial(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 42, "SOCIAL", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnSocialTransferred event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4TransferedSocial(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 43, "SOCIAL", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector OnSocialClosed event
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 */
	public static void processConnectors4ClosedSocial(Long tenantId, Agent agent, String interactionId, Interaction lvInteraction) {
		try {
			processConnectors(tenantId, agent, interactionId, lvInteraction, 44, "SOCIAL", null);
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}

	/**
	 * Process connector for chat, email and social dispositioned event
	 * @param tenantId Tenant ID 
	 * @param agent Agent data
	 * @param interactionId Interaction ID 
	 * @param isClosed Close status
	 * @param isUnifiedDisposition Disposition from unified center
	 * @param dispositionId Disposition ID
	 * @param lvMediaType Type of interaction from MediaType
	 */
	public static void processConnectors4DispositionedInteraction(
			Long tenantId, Agent agent, String interactionId, int isClosed, boolean isUnifiedDisposition, Long dispositionId, int lvMediaType) {
		// Closed is processed before Dispositioned. Passing null makes each handler look the
		// interaction up again.
		if (lvMediaType == MediaType.CHAT.getId()) {
			if (isClosed == 1) {
				processConnectors4ClosedChat(tenantId, agent, interactionId, null);
			}
			if (isUnifiedDisposition) {
				processConnectors4DispositionedChat(tenantId, agent, interactionId, dispositionId, null);
			}
		} else if (lvMediaType == MediaType.EMAIL.getId()) {
			if (isClosed == 1) {
				processConnectors4ClosedEmail(tenantId, agent, interactionId, null);
			}
			if (isUnifiedDisposition) {
				processConnectors4DispositionedEmail(tenantId, agent, interactionId, dispositionId, null);
			}
		} else if (lvMediaType != MediaType.OFFLINEWORKITEM.getId() &&
				lvMediaType != MediaType.ONLINEWORKITEM.getId() &&
				(isClosed == 1)) {
			// Reached for any media type other than chat, email or work items. Social has only a
			// closed event here, and work items trigger nothing.
			processConnectors4ClosedSocial(tenantId, agent, interactionId, null);
		}
	}

	/**
	 * Process interaction event for existing connectors
	 * @param tenantId Tenant ID
	 * @param agent Agent data
	 * @param interactionId Interaction ID
	 * @param lvInteraction Interaction object
	 * @param type Connector field event type
	 * @param channel Connector channel CHAT|EMAIL|SOCIAL
	 * @param dispositionId Disposition ID
	 */
	public static void processConnectors(Long tenantId, Agent agent, String interactionId,
			Interaction lvInteraction, int type, String channel, Long dispositionId) {
		
		// These calls run before the try, so a null agent throws out of this method; the event
		// wrappers catch it.
		LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);
		LoggingContext.setLogContext(LoggingContext.Field.USER_ID, agent.getId());
		
		try {
			
			Interaction interaction = null;
			
			if (lvInteraction == null) {
				interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
			} else {
				interaction = lvInteraction;
			}
			// Check if lvInteraction is null, then interaction must be too
			if(interaction == null) {
				return;
			}
			
			// Verify interaction five9CamID
			Long lvFive9CampId = IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.parseLong(interaction.getSCCProfileId()));
			//no five9 camp ID no connector...
			if (lvFive9CampId == null) {
				// Reached when no VCC campaign maps to the profile. A null or non-numeric SCC
				// profile ID instead throws NumberFormatException above, the outer catch logs it,
				// and nothing is sent.
				return;
			}
			
			//Load connector data
			Collection<ConnectorData> connectors = Five9DataManager.getInstance().loadVCCConnectors(
					agent.getTenantName(), tenantId, interaction.getId(), lvFive9CampId, type);
			// If we haven't connectors to process, just exit...skip the rest
			if (connectors == null || connectors.isEmpty()) {
				return;
			}
			
			// There is some connectors to process, get interaction details and process it.
			interaction = (lvInteraction == null ? InteractionSearch.getItem(tenantId, interaction.getId(), false) : lvInteraction);
			
		    // interaction now holds the full lookup, made only once connectors are known to exist,
		    // or the passed-in interaction as is.
		    Map<String, String> variables = getItemVariables(tenantId, interaction);
		    variables.put("Agent.full_name", agent.getName());
		    variables.put("Agent.id", String.valueOf(agent.getFive9UserId()));
		    variables.put("Agent.user_name", agent.getExternalId());
		    
		    String worksheetAnswersEncoded = Five9DataManager.getInstance().getWorksheetAnswersForConnectors(
					agent.getTenantName(), tenantId, interaction.getId(), lvFive9CampId);
		    
		    LOGGER.trace("Variables: {}", variables.keySet());
		    LOGGER.trace("Worksheet answers [{}]", worksheetAnswersEncoded);
		    LOGGER.debug("Number of connectors loaded [{}]", connectors.size());
	
		    for (ConnectorData connector : connectors) {
		    	
		    	LOGGER.debug("Processing Connector: {}", connector);
		    	// Connectors carrying flag 48 or 49 fire only when the event's disposition is in
		    	// their set. For non-disposition events dispositionId is null, so such connectors
		    	// are skipped unless their set holds null.
		    	if (hasDispositionedFlag(connector)) {
					if (!hasDisposition(connector, dispositionId)) {
						continue;
					}
				}
		    	
		    	String url = connector.getUrl();
		    	
		    	if (url != null) {
		    		// Values are URL-encoded in both the URL and the payload.
		    		url = replaceVariables(url, variables, true);
		    		LOGGER.trace("url: {}", url);
		    		// The loaded connector objects are changed in place before being sent.
		    		connector.setUrl(url);
		    	}
		    	
		    	String postQuery = connector.getPayload();
		    	if (postQuery != null) {
		    		postQuery = replaceVariables(postQuery, variables, true);
		    	}
		    	
		    	// Worksheet answers are appended as given, without variable substitution or
		    	// encoding. With no payload they become the whole payload. For example, "a=1" plus
		    	// "q1=x" gives "a=1&q1=x".
		    	if (shouldAddWorksheet(connector, worksheetAnswersEncoded)) {
		    		postQuery = mergePostParams(postQuery, worksheetAnswersEncoded);
		    	}
		    	
		    	if (postQuery != null) { // keep the original payload when there is no post part
		    		connector.setPayload(postQuery);
		    	}
		    	
		    	// sendConnector2Agent logs its own failures, so one failing connector does not
		    	// stop the rest.
		    	sendConnector2Agent(tenantId, agent.getId(), agent.getEmail(), connector, channel, interaction.getId());
		    }
			
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}
	
	private static boolean shouldAddWorksheet(ConnectorData connector, String worksheetAnswers) {
		return FlagsUtil.isSet(connector.getFlags(), 29) && (worksheetAnswers != null) && !worksheetAnswers.isEmpty();
	}
	
	/**
	 * Null and empty parts are dropped so no stray "&" appears; all-empty input gives "".
	 */
	private static String mergePostParams(String... postParams) {
		return Stream.of(postParams)
				.filter(s -> (s != null) && !s.isEmpty())
      			.collect(Collectors.joining("&"));
	}
	
	private static String replaceVariables(String string, Map<String, String> substitutionMap, boolean encode) {
        Matcher matcher = interactionVariablesPattern.matcher(string);
        
        while (matcher.find()) {
            try {
                String variable = matcher.group(1);
                if (substitutionMap.containsKey(variable)) {
                	String variableValue = substitutionMap.get(variable);
                	// A variable that is present with a null value becomes an empty string rather
                	// than staying as the raw token.
                	if (variableValue == null) {
                		variableValue = "";
                    	LOGGER.debug("variable[{}]: value is null", variable);
                	}
                    string = string.replace(matcher.group(0), encode ? Five9DataManager.urlEncode(variableValue) : variableValue);
                }
                else {
                	LOGGER.debug("URL contain unsupported variable[{}]", variable);
                }
            }
            catch (Exception e) {
            	LOGGER.error(EXCEPTION_MSG, e);
            }
        }
        
        return string;
	}
	
	private static boolean hasDispositionedFlag(ConnectorData connector) {
        // These are the same values the dispositioned chat and email handlers pass as event type.
        boolean result = FlagsUtil.isSetAny(connector.getFlags(), 48, 49);
        LOGGER.trace("Has disposition flag [{}]", result);
        return result;
    }
	
	private static boolean hasDisposition(ConnectorData connector, Long dispositionId) {
        boolean result = connector.getDispositionIds().contains(dispositionId);
        LOGGER.trace("Connector has dispositionId [{}]: {}", dispositionId, result);
        return result;
    }
	
	/**
	 * Create list of variables for the current interaction to replace 
	 * attributed in the payloads
	 * @param tenantId Tenant ID
	 * @param lvInteraction Interaction object
	 * @return Map of the variables
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> getItemVariables(Long tenantId, Interaction lvInteraction) {
		LOGGER.debug("Creating item variables");
		
	    Map<String, String> variables = new HashMap<>();
	    // Everything below shares this one try, so a failure part way returns the map built up to
	    // that point. For example, a null group ID stops before Call.skill_id, and every later
	    // variable is missing.
	    try {
	        variables.put("five9ProfileId", lvInteraction.getProfileId());
	        variables.put("Call.campaign_id", lvInteraction.getProfileId());

	        variables.put("Call.campaign_name", lvInteraction.getCampaignName());
	        
	        variables.put("Call.disposition_id", lvInteraction.getDispositionId());
	        
	        String dispositionName = null;
	        // Unified dispositions are named from the VCC side, system dispositions from the
	        // cache, and all others from the SCC side. A non-numeric ID throws and truncates the
	        // map.
	        if (!Utilities.isEmpty(lvInteraction.getDispositionId())) {
	            long dispositionId = Long.parseLong(lvInteraction.getDispositionId());
	            if (lvInteraction.isUnifiedDisposition()) {
	            	dispositionName = SccAppContextUtil.getService(TenantsService.class).getVCCDispositionName(tenantId, dispositionId);
	            } else if (DispositionHandler.isSystemDisposition(dispositionId)) {
	            	dispositionName = SystemDispositionsCache.getInstance().getDispositionName(dispositionId);
	            } else{
	            	dispositionName = SccAppContextUtil.getService(TenantsService.class).getSCCDispositionName(tenantId, dispositionId);
	            }
	        }
	        variables.put("Call.disposition_name", dispositionName);
	
	        variables.put("Call.session_id", lvInteraction.getId());
	
	        // Any media type other than chat or email is labelled SOCIAL.
	        int mediatype = lvInteraction.getMediatype();
	        if (mediatype == MediaType.CHAT.getId()) {
	        	variables.put("Call.mediatype", "CHAT");
	        } else if (mediatype == MediaType.EMAIL.getId()) {
	        	variables.put("Call.mediatype", "EMAIL");
	        } else {
	        	variables.put("Call.mediatype", "SOCIAL");
	        }
	        
	        variables.put("Call.skill_id", lvInteraction.getGroupId().toString());
	        variables.put("Call.skill_name", lvInteraction.getSkillName());
	        
	        Long startTimestamp = lvInteraction.getStartTime();
	        Long assignedtime = lvInteraction.getAssignedTime();
	        Long endTimestamp = lvInteraction.getDispositionTime();
	        // Timestamps here are in seconds. Without a positive disposition time the current time
	        // is used, so an open interaction gets a running length and handle time.
	        endTimestamp = (((endTimestamp != null) && (endTimestamp > 0)) ? endTimestamp : System.currentTimeMillis() / 1000);
	
	        Long queuetime = assignedtime - startTimestamp;
	        // Durations format as hours:minutes:seconds with no day rollover. For example, 3725
	        // seconds gives "1:02:05" and 90000 gives "25:00:00".
	        variables.put("Call.queue_time", String.format("%d:%02d:%02d", queuetime / 3600, queuetime % 3600 / 60, queuetime % 60));
	
	        Long calllengh = endTimestamp - startTimestamp;
	        variables.put("Call.length", String.format("%d:%02d:%02d", calllengh / 3600, calllengh % 3600 / 60, calllengh % 60));
	
	        Long handletime = endTimestamp - assignedtime;
	        variables.put("Call.handle_time", String.format("%d:%02d:%02d", handletime / 3600, handletime % 3600 / 60, handletime % 60));
	
	        if (startTimestamp > 0) {
	            // Formatted in the JVM default time zone.
	            variables.put("Call.start_timestamp", new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date(startTimestamp * 1000)));
	        }
	        if (endTimestamp > 0) {
	            variables.put("Call.end_timestamp", new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date(endTimestamp * 1000)));
	        }
	
	        variables.put("Omni.source", lvInteraction.getSource());
	
	        Author author = lvInteraction.getmAuthor();
	        if (author != null) {
	            // Fields of the matching VCC contact take precedence. The interaction's own author
	            // is used only when none is found.
	            Author vccAuthor = SccAppContextUtil.getService(AuthorManagerService.class)
	            		.getVCCContact(tenantId, author.getId(), author.getVccContactId());
	            //if no vcc author found, use the interaction author
	            author = (vccAuthor != null ? vccAuthor : author);
	            Map<String, String> fields = author.getMapOfFields();
	            variables.put("Customer._record_id", lvInteraction.getPersonId());
	
	            for (Map.Entry<String, String> entry : fields.entrySet()) {
	                variables.put("Customer." + entry.getKey(), entry.getValue());
	            }
	
	            // A missing first or last name shows up as the text "null" in the combined name.
	            variables.put("Omni.Name", fields.get("first_name") + " " + fields.get("last_name"));
	            variables.put("Omni.name", fields.get("first_name") + " " + fields.get("last_name"));
	            variables.put("Omni.contact_id", fields.get("id"));
	        }
	        
          if (mediatype == MediaType.CHAT.getId()) {
        	  		try {
	        	  	  JSONArray customFields = lvInteraction.getChatCustomFields();
				      if (customFields != null && customFields.length() > 0) {
				        for (int i = 0; i < customFields.length(); i++) {
				        	JSONObject obj = customFields.getJSONObject(i);
				        	String key = obj.getString("key");
		        	        String value = obj.getString("value");
		        	        // Only these six keys are exposed with the Omni prefix, both as given
		        	        // and lowercased, so "Subject" yields Omni.Subject and Omni.subject.
		        	        if (("Name".equalsIgnoreCase(key)) ||
		        	        	("ShortId".equalsIgnoreCase(key)) ||
		        	        	("Subject".equalsIgnoreCase(key)) ||
		        	        	("Email".equalsIgnoreCase(key)) ||
		        	        	("Question".equalsIgnoreCase(key)) ||
		        	        	("Content".equalsIgnoreCase(key))) {
		        	        	
		        	        	variables.put("Omni."+key, value);
		        	        	variables.put("Omni."+key.toLowerCase(), value);
		        	        }
				        }
				      }
        	    } catch (Exception e) {
        	        LOGGER.error("Error while reading chat custom fields", e);
        	    }
        	  
          } else if (mediatype == MediaType.EMAIL.getId()) {
        	  		try {
        	        variables.put("Omni.Content", lvInteraction.getItemStartData());
        	        variables.put("Omni.Subject", lvInteraction.getTitle());
        	        variables.put("Omni.Email", lvInteraction.getUrl());
        	        
        	        variables.put("Omni.content", lvInteraction.getItemStartData());
        	        variables.put("Omni.subject", lvInteraction.getTitle());
        	        variables.put("Omni.email", lvInteraction.getUrl());
        	        
        	        variables.put("Omni.question", lvInteraction.getTitle());
        	        variables.put("Omni.to", lvInteraction.getVideoURL());
        	        variables.put("Omni.main_recipient", lvInteraction.getToAddress());
        	        
		    } catch (Exception e) {
		        LOGGER.error("Error while reading chat custom fields", e);
		    }
        	  
          }else {
        	  variables.put("Omni.subject", lvInteraction.getTitle());
        	  variables.put("Omni.question", lvInteraction.getTitle());
          }
          
          variables.put("Omni.interaction_id", lvInteraction.getId());
          variables.put("Omni.published_time", lvInteraction.getDatePublished());
          variables.put("Omni.start_time", String.valueOf(lvInteraction.getStartTime()));
          // Relevancy is cast to int, so any fractional part is dropped.
          variables.put("Omni.email_priority", String.valueOf((int) lvInteraction.getRelevancy()));
          variables.put("Omni.external_id", lvInteraction.getSocialItemId());
          
  	      // Runs for every media type and adds each custom field under its raw key. A key that is
  	      // already taken, such as a built-in or Omni name, keeps its earlier value. A field
  	      // without "key" or "value" makes getString throw, which ends variable building through
  	      // the outer catch.
  	      JSONArray customFields = lvInteraction.getChatCustomFields();
	      	      
	      if (customFields != null && customFields.length() > 0) {
	        for (int i = 0; i < customFields.length(); i++) {
	        		JSONObject obj = customFields.getJSONObject(i);
	        		String key = obj.getString("key");
	        	    String value = obj.getString("value");
	        	    if (!variables.containsKey(key)) {
	        	    		variables.put(key, value);
	        	    }
	        }
	      }
	    } catch (Exception e) {
	      LOGGER.error(EXCEPTION_MSG, e);
	    }
	    
	    return variables;
	}

	/**
	 * Convert packed connector data into ConnectorInfo to be sent to UX
	 * @param data Packed connector data from message queue
	 * @param channel Connector channel CHAT|EMAIL|SOCIAL
	 * @return Connector information structure
	 */
	public static ConnectorInfo convertConnectorData(ConnectorData data, String channel) {
		
		// Task ID, flags, disposition IDs and timestamp are not carried into the info sent to the
		// UX.
		ConnectorInfo info = new ConnectorInfo();
		
		//id
		info.setId(data.getId());
		// A null connector ID becomes the text "null".
		info.setConnectorId(String.valueOf(data.getConnectorId()));

		//URL
		info.setUrl(data.getUrl());
		
		info.setHttpMethod(data.getHttpMethod());
		
		//Post query
		info.setPayload(data.getPayload());
		
		//Display mode
		info.setDisplayMode(data.getDisplayMode()); //from flags
		
		info.setCtiDisplayMode(data.getCtiDisplayMode());
		
		info.setChannel(channel);
		
		info.setReusedSingleTab(data.isReusedSingleTab());
		
		return info;
	}
	
	/**
	 * Send connector data to the Agent through message queue
	 * @param tenantId Tenant ID
	 * @param userId Agent ID
	 * @param userName Agent name
	 * @param connector ConnectorData to be sent (debug info)
	 * @param channel Connector channel CHAT|EMAIL|SOCIAL
	 * @param interactionId Interaction ID
	 */
	public static void sendConnector2Agent(Long tenantId, Long userId, String userName, ConnectorData connector, String channel, String interactionId) {
		try {
			JSONObject message = new JSONObject();
			EventType eventId = EventType.EVENT_PENDING_CONNECTOR_CREATED;
			String eventReason = "CREATED";
			int messageId = 101;
			boolean broadcast = false;
			// Sent as a non-broadcast CREATED event to this agent only, with the header under
			// "context" and the connector under "payLoad".
			message.put("context", AgentEventsHandler.getHeader(tenantId, eventId, messageId, userId, userName, broadcast, eventReason, interactionId));
			message.put("payLoad", convertConnectorData(connector, channel).toJSON());
			
			AgentEventsHandler.sendMessageToAgent(tenantId, userId, message.toString());
		} catch (Exception e) {
			LOGGER.error(EXCEPTION_MSG, e);
		}
	}
	
	/**
	 * Create connector data instance to be send to the Agent UX
	 * @param taskId Task Id
	 * @param id Connector ID - Long
	 * @param name Connector name, used for logging
	 * @param flags Connector flags
	 * @param url Connector URL
	 * @param postQuery Connector payload
	 * @param dispId Disposition ID, may be null
	 * @return Connector data, or null if it could not be built
	 */
	public static ConnectorData createConnectorData(String taskId, Long id, String name, Long flags, String url, String postQuery, Long dispId) {
		try {
	        ConnectorData connector = new ConnectorData();
	        // Each built instance gets a new random ID, separate from the connector ID.
	        connector.setId(UUID.randomUUID().toString());
	        connector.setConnectorId(id);
	        connector.setTaskId(taskId);
	        connector.setFlags(flags);
	        // Flag 28 selects POST, otherwise GET.
	        boolean usePostMethod = FlagsUtil.isSet(flags, 28);
	        connector.setHttpMethod(usePostMethod ? ConnectorHttpMethod.POST : ConnectorHttpMethod.GET);
	        // When flag 20 is clear, both display modes are DO_NOT_DISPLAY whatever flags 32 and
	        // 26 say.
	        if (FlagsUtil.isSet(flags, 20)) {
	            connector.setDisplayMode(FlagsUtil.isSet(flags, 32) ? ConnectorDisplayMode.NEW_WINDOW : ConnectorDisplayMode.CURRENT_WINDOW);
	            connector.setCtiDisplayMode(FlagsUtil.isSet(flags, 26) ? ConnectorDisplayMode.NEW_WINDOW : ConnectorDisplayMode.CURRENT_WINDOW);
	        } else {
	            connector.setDisplayMode(ConnectorDisplayMode.DO_NOT_DISPLAY);
	            connector.setCtiDisplayMode(ConnectorDisplayMode.DO_NOT_DISPLAY);
	        }
	        connector.setReusedSingleTab(FlagsUtil.isSet(flags, 45));
	        // An invalid or null URL throws here, so the method returns null; callers must handle
	        // a null result.
	        connector.setUrl(new URL(url).toExternalForm());
	        // Always a fresh mutable set. Only a non-null dispId is added, so this method never
	        // puts null in it.
	        connector.setDispositionIds(new HashSet<Long>());
	        connector.setPayload(postQuery);
	        connector.setTimestamp(System.currentTimeMillis());
	        if (dispId != null) {
	            connector.getDispositionIds().add(dispId);
	        }
	        return connector;
	    } catch (Exception e) {
	    	LOGGER.warn("Failed to build connector[{}] - url[{}] error[{}]", name, url, e.getMessage());
	    }
		return null;
	}


}
