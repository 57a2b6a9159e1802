/*
 * Re-registers a tenant's already logged-in agents in memory and then does follow-up work.
 * checkAndLoginAgents loads the agents and decrypts their credentials. Only agents that
 * addAgent2TenantMap accepts get a login message. Those accepted agents then have their settings
 * loaded and their state requested in batches. Last, the tenant's email items held by agents with
 * no active login are scheduled for requeue timers and Kafka events.
 */
package com.syratec.agentconsole.tasks;

import com.syratec.agentconsole.converters.ClientMessage;
import com.syratec.agentconsole.converters.ToClientConverter;
import com.syratec.agentconsole.db.model.AssignedEmail;
import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.agentconsole.handler.KafkaEventGenerator;
import com.syratec.agentconsole.model.Agent;
import com.syratec.agentconsole.model.Agents;
import com.syratec.agentconsole.model.InteractionSearch;
import com.syratec.agentconsole.model.task.Five9InteractionRequeueTask;
import com.syratec.agentconsole.model.task.Five9Task;
import com.syratec.agentconsole.model.task.Five9Timer;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TenantAgentsReloginUtils {

  private static final Logger LOG = LoggerFactory.getLogger(TenantAgentsReloginUtils.class);

  /**
   * Maximum number of agent ids sent in a single requestAgentsVccState call.
   */
  private static final int STATE_REQUEST_AGENTS_LIMIT = 100;

  private TenantAgentsReloginUtils() {
  }

  /**
   * Registers the tenant's logged-in agents and sends each newly added agent a login message.
   * @param tenantId the tenant id
   */
  public static void checkAndLoginAgents(@NotNull Long tenantId) {
    List<Agent> agents = SccAppContextUtil.getService(SCCDataService.class)
        .loadAllLoggedInAgents(tenantId);
    Set<Long> loggedInAgents = new HashSet<>();
    for (Agent agent : agents) {
      Utilities.decryptAgentCredentials(agent);
      // Only agents for which addAgent2TenantMap returns true are collected and messaged; the rest
      // are skipped silently.
      if (Agents.getInstance().addAgent2TenantMap(tenantId, agent, false)) {
        loggedInAgents.add(agent.getId());
        // A failure to build or send the login message is logged and the loop continues, and the
        // agent still counts as logged in.
        try {
          JSONObject message = new JSONObject();
          message.put("context", AgentEventsHandler.getHeader(agent.getTenantId(), EventType.AGENT_EVENTS, MessageType.MSG_AGENT_LOGIN.getMsgId(), agent.getId(), agent.getEmail(), false, 1, ""));
          ClientMessage payLoad = ToClientConverter.login();
          message.put("payLoad", payLoad.toJSON());
          AgentEventsHandler.sendMessageToAgent(agent.getTenantId(), agent.getId(), message.toString());
        } catch (Exception e) {
          LOG.error("Unexpected error", e);
        }
      }
    }
    LOG.debug("Count of agents automatically logged in: {}", loggedInAgents.size());

    // The follow-ups run in this order and only when at least one agent was accepted.
    if (!loggedInAgents.isEmpty()) {
      Agents.getInstance().loadLoggedInUsersSettingsFromDatabase(tenantId, loggedInAgents);
      requestAgentsState(tenantId, loggedInAgents);
      checkAssignedEmailInteractions4Requeue(tenantId);
    }
  }

  private static void requestAgentsState(Long tenantId, Collection<Long> loggedInAgents) {
    if(loggedInAgents == null || loggedInAgents.isEmpty()) {
      return;
    }
    List<Long> agentsIdsList = loggedInAgents.stream().collect(Collectors.toCollection(ArrayList::new));
    // partition needs a List, hence the copy; for example 250 ids become batches of 100, 100 and
    // 50, one state request each.
    Iterable<List<Long>> parts = Iterables.partition(agentsIdsList, STATE_REQUEST_AGENTS_LIMIT);
    for (Iterator<List<Long>> partsIterator = parts.iterator(); partsIterator.hasNext(); ) {
      AgentEventsHandler.requestAgentsVccState(tenantId, partsIterator.next());
    }
  }


  private static void checkAssignedEmailInteractions4Requeue(@NotNull Long tenantId) {
    // The query selects the tenant's email items whose mail account has auto pushback enabled,
    // that have not been responded to, and whose assigned worker has no activelogins row. MAX over
    // replies grouped by item gives each item's latest reply time. The tenant id is concatenated
    // into the SQL text.
    final String query = "SELECT MAX(sr.replyTime) AS replyTime, s.assignedTime, s.profileid, e.autoPushbackInterval, s.tenantId, s.workedById, s.id" +
        " FROM socialitems s INNER JOIN mailaccounts e ON s.profileid = e.profileid" +
        " LEFT JOIN socialitemsreplies sr ON s.id = sr.parentId" +
        " LEFT JOIN activelogins al ON s.workedById = al.userId" +
        " WHERE s.tenantId = " + tenantId + " AND s.mediatype = " + MediaType.EMAIL.getId() + " AND e.enableAutoPushback = 1 AND " +
        "s.wasResponded = 0 AND s.workedById > " + 0L + " AND isnull(al.userId) GROUP BY s.id";
    int count = 0;
    int count2queue = 0;
    List<AssignedEmail> assignedEmails = SccAppContextUtil.getService(SCCDataService.class)
        .getAssignedEmails(tenantId, query);
    for (AssignedEmail assignedEmail : assignedEmails) {
      // An item qualifies when it has no reply or was assigned after its latest reply, and it also
      // needs a positive pushback interval and a positive profile id.
      if ((assignedEmail.getReplyTime() == null || (assignedEmail.getAssignedTime() > assignedEmail.getReplyTime())) &&
          (assignedEmail.getAutoPushbackInterval() > 0) && (assignedEmail.getProfileid() > 0L)) {
        String interactionId = assignedEmail.getItemId();

        JSONObject parameters = new JSONObject();
        JSONObject header = new JSONObject();
        header.put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId());
        parameters.put("header", header);
        parameters.put("action", 1);
        parameters.put("interactionId", interactionId);
        parameters.put("userId", assignedEmail.getWorkedById());
        parameters.put("tenantId", tenantId);
        parameters.put("groupId", -1);
        parameters.put("mediaType", MediaType.EMAIL.getId());
        parameters.put("profileId", assignedEmail.getProfileid());

        // The interval is raised to at least 10: an interval of 5 becomes 10, and 30 stays 30.
        Long timeout = Math.max(assignedEmail.getAutoPushbackInterval(), 10L);
        Five9Task task = new Five9InteractionRequeueTask(tenantId, parameters, interactionId);
        // The timer key joins the interaction id and the worker id, for example "abc_42".
        Five9Timer.getInstance().startTimer(interactionId + '_' + assignedEmail.getWorkedById(), task, (int) (long) timeout, true);
        //generate timer event
        KafkaEventGenerator.getInstance().sendInteractionStartedRequeueTimerEvent(tenantId,
            InteractionSearch.getItemAlone(tenantId, interactionId, false), timeout.intValue());
        count2queue++;
      }
      // count covers every row returned, while count2queue covers only the rows given a timer.
      count++;
    }
    LOG.debug("Count set to Requeue Email Items: {} - {}", count, count2queue);
  }

}
