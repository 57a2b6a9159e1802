package com.syratec.agentconsole.service;
import com.syratec.agentconsole.db.mapper.ProfileInformationRowMapper;
import com.syratec.agentconsole.db.model.ProfileInformation;
import com.syratec.agentconsole.db.model.UserInformation;
import com.syratec.agentconsole.model.ClusterConversation;
import com.syratec.agentconsole.model.ClusterWord;
import com.syratec.agentconsole.model.ClustersManager;
import com.syratec.agentconsole.model.ConferenceParticipant;
import com.syratec.agentconsole.model.ConferenceParticipantRole;
import com.syratec.agentconsole.model.InteractionReply;
import com.syratec.agentconsole.model.NextBestAction;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.model.Rule;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Each method opens its own dao in try-with-resources, so the connection is closed on every path.
 * Failures are logged and never rethrown. They come back as an empty list, -1, null or false, so a
 * caller cannot tell a database failure from "no data".
 */
@Service
@PerformanceLogger
public class SCCDataService {

	private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

	@Autowired
	IDBAccessService dbAccessSvc;

	/**
	 * Turns a comma-separated id string into bind values. Surrounding single or double quotes are
	 * stripped and blank entries are dropped. Example: "'a', \"b\" ,,c" gives [a, b, c]. A lone
	 * quote such as "'" is shorter than 2 characters, so it is kept as is. Null input gives an
	 * empty, mutable list.
	 */
	private static List<String> splitIdList(String ids) {
		List<String> values = new ArrayList<>();
		if (ids == null) {
			return values;
		}
		for (String part : ids.split(",")) {
			String value = part.trim();
			// The length check stops a single quote character from counting as both the opening
			// and the closing quote.
			if (value.length() >= 2 && ((value.startsWith("'") && value.endsWith("'"))
					|| (value.startsWith("\"") && value.endsWith("\"")))) {
				value = value.substring(1, value.length() - 1);
			}
			if (!value.isEmpty()) {
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Builds the bind markers for an IN list, e.g. 3 gives "?,?,?". A count of 0 gives "", which
	 * would leave "in (  )" in the SQL. That is why every caller returns early on an empty id
	 * list.
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Insert a note into the socialitemsreplies table.
	 * <p>
	 *
	 * @param replyId The reply id
	 * @param tenantId The tenant id
	 * @param pItemId The interaction id
	 * @param profileId The profile id
	 * @param now The time of this note
	 * @param userId The user writing this note
	 * @param pReplyMsg The reply message
	 * @param title The title or subject of the note
	 * @param toAddresses People this message is directed to
	 * @param ccAddresses People cc'd on this message
	 * @param bccAddresses People bcc'd on this message
	 * @param attachments List of any attachments
	 * @return boolean true if success
	 */
	public boolean insertInteractionReply(String replyId, Long tenantId, String pItemId, Long profileId,
	                                      Long now, Long userId, String pReplyMsg, String title, String toAddresses, String ccAddresses,
	                                      String bccAddresses, String attachments) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
			dao.update("INSERT INTO socialitemsreplies (id,parentId,tenantId,profileId,replyTime,userId, " +
					"replyText,title, toAddresses, ccAddresses, bccAddresses, attachments) " +
					"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					replyId, pItemId, tenantId, profileId, now, userId, pReplyMsg, title, toAddresses,
					ccAddresses, bccAddresses, attachments);
			return true;
		} catch (Exception e) {
			log.error("SCCDataService::insertInteractionReply() - Exception[{}] ", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * For a list of cluster topic ids, retrieve the topics as an object.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param autoTopics The list of topic ids
	 * @return List of ClusterConversation objects representing the topics
	 */
	public List<ClusterConversation> loadDetectedClusters(Long tenantId, String autoTopics) {
		// Collections.emptyList() is immutable. Callers get this same list for blank input and for
		// a failed query, so they must not add to it.
		List<ClusterConversation> returnList = Collections.emptyList();
		List<String> ids = splitIdList(autoTopics);
		if (ids.isEmpty()) {
			return returnList;
		}
		// Bind order must match the SQL: tenantId fills the first "?", and the ids fill the IN
		// list after it.
		List<Object> params = new ArrayList<>();
		params.add(tenantId);
		params.addAll(ids);
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			returnList = dao.query("SELECT id,topPhrases,clusterName " +
							"FROM detectedclusters " +
							"WHERE tenantId = ? " +
							"AND  id in ( " + placeholders(ids.size()) + " )",
					params.toArray(),
					(rs, paramInt) -> {
						ClusterConversation clusterConversation = new ClusterConversation();
						clusterConversation.setTopicId(rs.getLong("id"));
						List<ClusterWord> istOfWords =
								ClustersManager.createCluster(rs.getString("topPhrases"));
						clusterConversation.setListOfWords(istOfWords);
						clusterConversation.setCluserName(rs.getString("clusterName"));
						return clusterConversation;
					});
		} catch (Exception e) {
			log.error("SCCDataService::loadDetectedClusters() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * For a list of rule ids, retrieve the rules as objects.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param listOfItems The list of rule ids
	 * @return List of rule objects
	 */
	public List<Rule> loadAutomatedRules(Long tenantId, String listOfItems) {
		// Unlike loadDetectedClusters, this query binds only the ids. The tenant shows up only in
		// which customer connection is opened.
		List<Rule> returnList = Collections.emptyList();
		List<String> ids = splitIdList(listOfItems);
		if (ids.isEmpty()) {
			return returnList;
		}
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			returnList = dao.query("SELECT itemId,priority,posttag " +
							"FROM automatedrules " +
							" WHERE itemId in ( " + placeholders(ids.size()) + " )",
					ids.toArray(),
					(rs, paramInt) -> {
						Rule rule = new Rule();
						rule.setId(rs.getString("itemId"));
						rule.setPriority(rs.getInt("priority"));
						rule.setTag(rs.getString("posttag"));
						return rule;
					});
		} catch (Exception e) {
			log.error("SCCDataService::loadAutomatesRules() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Query socialitemsreplies table for a list of ids, return as objects.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param listOfItems The interaction ids
	 * @return List of InteractionReply objects
	 */
	public List<InteractionReply> getReplyData(Long tenantId, String listOfItems, boolean withAttachments) {
		// withAttachments only controls whether the attachments column is copied to the result.
		// The column is selected either way.
		List<InteractionReply> returnList = Collections.emptyList();
		List<String> ids = splitIdList(listOfItems);
		if (ids.isEmpty()) {
			return returnList;
		}
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// This is an inner join on users, so a reply whose userId has no users row is left out
			// of the result.
			returnList = dao.query("SELECT socialitemsreplies.id, socialitemsreplies.parentId, " +
							"socialitemsreplies.tenantId, socialitemsreplies.profileId,  socialitemsreplies.replyTime, " +
							"socialitemsreplies.userId, socialitemsreplies.replyText, socialitemsreplies.title, " +
							"socialitemsreplies.toAddresses, socialitemsreplies.ccAddresses, " +
							"socialitemsreplies.bccAddresses, users.fname, users.lname, socialitemsreplies.attachments " +
							" FROM socialitemsreplies JOIN users on users.id = socialitemsreplies.userid " +
							" WHERE socialitemsreplies.parentId in ( " + placeholders(ids.size()) + " )",
					ids.toArray(),
					(rs, paramInt) -> {
						InteractionReply interactionReply = InteractionReply.createInteractionReplyFromDb(
								rs.getString("id"),
								rs.getString("parentId"),
								rs.getLong("profileId"),
								rs.getLong("replyTime"),
								rs.getLong("userId"),
								rs.getString("replyText"));
						interactionReply.setName(rs.getString("fname") + " " + rs.getString("lname"));
						interactionReply.setTitle(rs.getString("title"));
						interactionReply.setToAddresses(rs.getString("toAddresses"));
						interactionReply.setCcAddresses(rs.getString("ccAddresses"));
						interactionReply.setBccAddresses(rs.getString("bccAddresses"));
						interactionReply.setTenantId(rs.getLong("tenantId"));
						if (withAttachments) {
							interactionReply.setAttachments(rs.getString("attachments"));
						}

						return interactionReply;
					});
		} catch (Exception e) {
			log.error("SCCDataService::getReplyData() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Query agentnextaction table for a list of ids, return as objects.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param listOfItems The interaction ids
	 * @return List of NextBestAction objects
	 */
	public List<NextBestAction> getNextBestActions(Long tenantId, String listOfItems) {
		List<NextBestAction> returnList = Collections.emptyList();
		List<String> ids = splitIdList(listOfItems);
		if (ids.isEmpty()) {
			return returnList;
		}
		// As in loadAutomatedRules, only the ids are bound here. The tenant comes in only through
		// the connection choice.
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			returnList = dao.query("SELECT itemId,action FROM agentnextaction " +
					" WHERE itemId in ( " + placeholders(ids.size()) + " )",
					ids.toArray(),
					(rs, paramInt) -> {
						NextBestAction nextBestAction = new NextBestAction();
						nextBestAction.setId(rs.getString("itemId"));
						nextBestAction.setAction(rs.getString("action"));
						return nextBestAction;
					});
		} catch (Exception e) {
			log.error("SCCDataService::getNextBestActions() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Retrieve the UserInformation for a user id.
	 * <p>
	 *
	 * @param tenantId The tenant id of this user
	 * @param userId The user id
	 * @return List of matching UserInformation objects
	 */
	public List<UserInformation> getUserInformation(Long tenantId, Long userId) {
		List<UserInformation> returnList = Collections.emptyList();
		// deletionTime = 0 leaves out deleted users, so a deleted user gives an empty list.
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			returnList = dao.query("SELECT id, tenantId, email, externalId, chatWelcomeMessage, " +
					"chatTerminateMessage " +
					"  FROM users WHERE tenantId = ? AND id = ? AND deletionTime = 0 ",
					new Object[]{tenantId, userId},
					(rs, paramInt) -> {
						UserInformation userInformation = new UserInformation(
								rs.getLong("id"),
								rs.getLong("tenantId"),
								rs.getString("email"));
						userInformation.setExternalId(rs.getString("externalId"));
						userInformation.setChatWelcomeMessage(rs.getString("chatWelcomeMessage"));
						userInformation.setChatTerminateMessage(rs.getString("chatTerminateMessage"));
						return userInformation;
					});
		} catch (Exception e) {
			log.error("SCCDataService::getUserInformation() - Exception[{}] ", e.getMessage(), e);
		}
		return returnList;
	}

	/**
	 * Get the agent user id for this external user id.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param externalId The external user id
	 * @return The user id corresponding to this external user id, or -1
	 */
	public long getUserFromExternalUserId(Long tenantId, String externalId) {
		// -1 is the "not found" value. It stays when the query throws for any reason.
		long userId = -1;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// This matches the externalUserId column. getUserFromExternalId matches the separate
			// externalId column.
			userId = dao.queryForObject("SELECT id FROM users " +
					"WHERE tenantId = ? AND externalUserId = ?",
					new Object[]{tenantId, externalId},
					(rs, paramInt) -> rs.getLong("id"));
		} catch (Exception e) {
			log.error("SCCDataService::getUserFromExternalUserId() - Exception[{}] ", e.getMessage(), e);
		}
		return userId;
	}

	/**
	 * Given an external id, find the user in the users database table.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param externalId The external id of the user
	 * @return The user id in our users table corresponding to externalId, or -1
	 */
	public long getUserFromExternalId(Long tenantId, String externalId) {
		// -1 is returned both for no match and for any failure.
		long userId = -1;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			userId = dao.queryForObject("SELECT id FROM users " +
					"WHERE tenantId = ? AND externalId = ?",
					new Object[]{tenantId, externalId},
					(rs, paramInt) -> rs.getLong("id"));
		} catch (Exception e) {
			log.error("SCCDataService::getUserFromExternalId() - Exception[{}] ", e.getMessage(), e);
		}
		return userId;
	}

	/**
	 * Retrieve the ProfileInformation object for a profile id.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param profileId The profile id
	 * @return The ProfileInformation object
	 */
	public ProfileInformation getProfileInformationById(Long tenantId, Long profileId) {
		// Returns null on any failure. Only profiles with deletionTime = 0 in this tenant are
		// read.
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			return dao.queryForObject("SELECT id, name, twitterAccesstoken, twitterAccessTokenSecrect, " +
					"facebookAccesstoken, fbFanPageAccessToken,  facebookAccesstoken," +
					"fbHandleName,fbLastCheck,customSource, fbUserId," +
					"fbLastComment,fbLastDirectMessage,fbFanPageAccessToken,fanpageEnabled,  " +
					"ASenable,AShistoricalAgeForAgentMatchInDays, facebookDirectMessages," +
					"facebookFanPageDirectMessages,facebookDirectMessagesLastMsgTime " +
					" FROM profiles WHERE tenantId = ? AND deletionTime = 0 AND id = ?",
					new Object[]{tenantId, profileId},
					new ProfileInformationRowMapper());
		} catch (Exception e) {
			log.error("SCCDataService::getProfileInformationById() - Exception[{}] ", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Is this tenant, or else this profile, using VCC disposition codes.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param profileId The profile id
	 * @return if this tenant or profile is using VCC vs 5Nine dispositions
	 */
	public boolean checkUnifiedDisposition(Long tenantId, Long profileId) {
		// The tenant flag is read from the main database, and the profile flag from the tenant's
		// customer database.
		Boolean tenantValue = false;
		Boolean profileValue = false;
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
			tenantValue = dao.queryForObject(
					"SELECT t.vccDispositionOnly as tenantVCCDispositionOnly " +
							"FROM tenants t " +
							"WHERE t.id = ? ",
					new Object[]{tenantId},
					(rs, paramInt) -> (rs.getInt("tenantVCCDispositionOnly") == 1));
		} catch (Exception e) {
			// A failure on the tenant lookup returns false straight away, and the profile is never
			// checked.
			log.error("SCCDataService::checkUnifiedDisposition() - Exception in tenant - tenantId[{}]", tenantId, e);
			return false;
		}
		// The tenant setting wins. The profile query runs only when the tenant flag is not 1.
		// Boolean.TRUE.equals also treats a null result as false.
		if (Boolean.TRUE.equals(tenantValue)) {
			return true;
		}

		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			profileValue = dao.queryForObject(
					"SELECT p.vccDispositionOnly as profileVCCDispositionOnly " +
							"FROM profiles p " +
							"WHERE p.tenantId = ? and p.id = ?",
					new Object[]{tenantId, profileId},
					(rs, paramInt) -> (rs.getInt("profileVCCDispositionOnly") == 1));
		} catch (Exception e) {
			// A failure here also yields false, even though the tenant lookup succeeded.
			log.error("SCCDataService::checkUnifiedDisposition() - Exception in profile - tenantId[{}]", tenantId, e);
			return false;
		}
		return Boolean.TRUE.equals(profileValue);
	}

	/**
	 * Load profile information given an id.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param profileId The profile id
	 * @param options The ProfileOptions to initialize
	 * @return The ProfileOptions initialized with the profile information
	 */
	public ProfileOptions loadProfileOptions(Long tenantId, Long profileId, ProfileOptions options) {

		// The SQL filters only on profiles.id. tenantId picks the customer connection and is used
		// in logging. The LEFT JOINs let a profile with no chatprofiles or mailaccounts row still
		// load, with nulls in those columns.
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			// The IF(...) columns turn auto-accept into a time-to-accept of -1, so initOptions
			// sees -1 where auto-accept is on.
			return dao.queryForObject(
					"SELECT ASenable, " +
							"    AShistoricalAgeForAgentMatchInDays, " +
							"    groupid, " +
							"    chatprofiles.waitMessage, " +
							"    chatprofiles.dynamicWaitMessage, " +
							"    chatprofiles.noServiceMessage, " +
							"    chatprofiles.terminateMessage, " +
							"    chatprofiles.transferMessage, " +
							"    chatprofiles.welcomeMessage, " +
							"    chatprofiles.enableChatRequeue, " +
							"    chatprofiles.chatRequeueIdleTime, " +
							"    chatprofiles.previewContactEditAllowed, " +
							"    mailaccounts.enableAutoPushback, " +
							"    mailaccounts.autoPushback4LoggedinUsers, " +
							"    mailaccounts.autoPushbackInterval, " +
							"    mailaccounts.replyEmailAddress, " +
							"    chatprofiles.sendChatToCustomer, " +
							"    chatprofiles.sendChatEmailAddresses, " +
							"    chatprofiles.enableComfortMessage, " +
							"    chatprofiles.comfortMessageTimeout, " +
							"    chatprofiles.comfortMessage, " +
							"    chatprofiles.enableAutoClose, " +
							"    chatprofiles.customerIdleTimeout, " +
							"    chatprofiles.autoCloseWarnMessage, " +
							"    chatprofiles.autoCloseMessage, " +
							"    chatprofiles.enableCustomerRequestChatTranscript," +
							"    chatprofiles.chatbotTimeoutMessage," +
							"    chatprofiles.enableRoutingAfterBusinessHours," +
							"    chatprofiles.enableRoutingWhenNoAgentsAreLoggedIn," +
							"    chatprofiles.enableRoutingABHAsyncMessages, " +
							"    chatprofiles.enableRoutingNoAgentsAsyncMessages, " +
							"    IF(profiles.chatAutoAccept, -1, profiles.chatTimeToAccept) AS chatTimeToAccept, " +
							"    IF(profiles.emailAutoAccept, -1, profiles.emailTimeToAccept) AS emailTimeToAccept, " +
							"    IF(profiles.socialAutoAccept, -1, profiles.socialTimeToAccept) AS socialTimeToAccept, " +
							" profiles.vccDispositionOnly as profileVCCDispositionOnly, " +
							" profiles.five9ProfileId as campaignId " +
							" FROM profiles " +
							"LEFT JOIN chatprofiles ON chatprofiles.id = profiles.id " +
							"LEFT JOIN mailaccounts ON mailaccounts.profileid = profiles.id " +
							" WHERE profiles.id = ? ",
					new Object[]{profileId},
					(rs, paramInt) -> {
						// The caller's options object is filled in place and returned. On failure
						// the method returns null, and options may already be partly filled.
						options.initOptions(rs);
						return options;
					});
		} catch (Exception e) {
			log.error("SCCDataService::loadProfileOptions() - Exception - tenantId[{}] profileId[{}]",
					tenantId, profileId, e);
			return null;
		}
	}

	/**
	 * Get the time item was responded to by user.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param interactionId The interaction id
	 * @return The time the interaction was responded to
	 */
	public Long getRespondedDate(Long tenantId, String interactionId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			Long result = dao.queryForObject("SELECT resDate FROM socialitems WHERE id = ?", new Object[]{interactionId},
					(rs, paramInt) -> rs.getLong("resDate"));
			// -1 stands for both a null result and, in the catch below, any failure.
			return (result != null ? result : -1L);
		} catch (Exception e) {
			log.error("SCCDataService::getRespondedDate() - Exception - tenantId[{}] id[{}]", tenantId, interactionId, e);
			return -1L;
		}
	}

	/**
	 * Add a user to itemsConferences table.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param itemId The item id
	 * @param userId The user id
	 * @param participantRole The user's role in the conference
	 * @return True if successful
	 */
	public boolean insertItemsConferences(Long tenantId, String itemId, Long userId, ConferenceParticipantRole participantRole) {

		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
			// INSERT IGNORE skips a row that clashes with an existing key instead of throwing.
			// That gives 0 affected rows, so a repeated add returns false, not an error.
			int affectedRows = dao.update("INSERT IGNORE INTO itemsConferences " +
							"(tenantId, interactionId, userId, userRole, assignedTime) VALUES (?, ?, ?, ?, ?)",
					tenantId, itemId, userId, participantRole.toString(), System.currentTimeMillis() / 1000);
			log.debug("tenantId[{}] itemId[{}] userId[{}] participantRole[{}] affected rows [{}]", tenantId, itemId,
					userId, participantRole, affectedRows);
			return affectedRows == 1;
		} catch (Exception e) {
			log.error("SCCDataService::upsertItemsConferences() - Exception[{}] ", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Query itemsConferences for an interaction and participant role, and return a list of users (ie, participants)
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param interactionId The interaction id
	 * @param role What role to look for
	 * @return List of ConferenceParticipant objects
	 */
	public List<ConferenceParticipant> loadUsersConferencesByItem(Long tenantId, String interactionId,
																  ConferenceParticipantRole role) {
		// COALESCE(?, userRole) makes the role filter optional. A NULL role bind compares userRole
		// with itself, which matches every row whose role is not null.
		return loadUsersConferencesByItemCommon(tenantId, interactionId, role, "SELECT userId, userRole FROM itemsConferences " +
				"WHERE tenantId = ? AND interactionId = ? AND userRole = COALESCE(?, userRole)");
	}

	/**
	 * Get the participants of an interaction in a role, identified by their VCC user ids.
	 * <p>
	 *
	 * @param tenantId The tenant id
	 * @param interactionId The interaction id
	 * @param role The role the user is playing
	 * @return List of ConferenceParticipant objects
	 */
	public List<ConferenceParticipant> loadUsersConferencesWithVccIdByItem(Long tenantId, String interactionId,
																		   ConferenceParticipantRole role) {
		// five9userId is aliased to userId, and the role to userRole, so both queries give the
		// same column names. Deleted users are left out, and the same optional role filter
		// applies.
		return loadUsersConferencesByItemCommon(tenantId, interactionId, role, "SELECT u.five9userId as userId, ic" +
				".userRole as userRole FROM users u, itemsConferences ic WHERE u.tenantId = ? AND ic.interactionId = ? " +
				"AND u.tenantId = ic.tenantId AND u.deletionTime = 0 AND u.id = ic.userId AND ic.userRole = COALESCE(?, userRole);");
	}
}
