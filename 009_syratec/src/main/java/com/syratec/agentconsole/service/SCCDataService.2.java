package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.AgentConsoleQueries;
import com.syratec.agentconsole.email.MailAccountSendData;
import com.syratec.agentconsole.email.MailAccountSendDataBuilder;
import com.syratec.agentconsole.model.AttributeValue;
import com.syratec.agentconsole.model.WallboardTotals;
import com.syratec.agentconsole.util.GroupData;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Every method opens its own DAO for the tenant and closes it before returning. No method throws.
 * On any exception it logs, then reads return an empty collection, -1, EMPTY_GROUP_DATA or null,
 * and writes return false.
 */
@Service
@PerformanceLogger
public class SCCDataService {

	private static final Logger log = LoggerFactory.getLogger(SCCDataService.class);

	/**
	 * This one shared instance is returned for every profile with no group row and for every
	 * failed lookup.
	 */
	public static final GroupData EMPTY_GROUP_DATA = new GroupData(-1L, -1L);
	@Autowired
	IDBAccessService dbAccessSvc;

    public List<AttributeValue> getItemAttributes(Long tenantId, String id) {
    	List <AttributeValue> result;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			result = dao.query("SELECT attributeId,attributeValue FROM itemsAttributes WHERE itemId = ?", new Object[] { id },
					(RowMapper<AttributeValue>) (rs, rowNum) -> {
						return new AttributeValue(rs.getString("attributeValue"), rs.getString("attributeId"),
								tenantId, -1L, "", id);
					});
		} catch (Exception ex) {
			result = Collections.emptyList();
			log.error("SCCDataService::loadAttribute() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * The statement runs as given, with no bind parameters. It must return attributeId,
	 * attributeValue and itemId columns.
	 */
	public List<AttributeValue> getItemAttributesByIds(Long tenantId, String query) {
		List <AttributeValue> result;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			result = dao.query(query, new Object[] {},
					(RowMapper<AttributeValue>) (rs, rowNum) -> {
						return new AttributeValue(rs.getString("attributeValue"), rs.getString("attributeId"),
								tenantId, -1L, "", rs.getString("itemId"));
					});
		} catch (Exception ex) {
			result = Collections.emptyList();
			log.error("SCCDataService::getItemAttributesByIds() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * One entry is produced per result row. Rows with no usable group are kept but carry id -1 and
	 * zero counters.
	 */
	public List<WallboardTotals> loadGroupTotals(Long tenantId, boolean isVCC) {
    	List <WallboardTotals> result;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			result = dao.query((isVCC) ? AgentConsoleQueries.QRY_GROUPS_TOTALS_VCC : AgentConsoleQueries.QRY_GROUPS_TOTALS_SCC, new Object[] {tenantId},
				(RowMapper<WallboardTotals>) (rs, rowNum) -> {
					Long five9Id = rs.getLong("gid");
					// The labels "g.name" and "si.mediatype" must match the column labels returned
					// by both VCC and SCC queries.
					String five9Name = rs.getString("g.name");
					WallboardTotals total = new WallboardTotals(five9Id, five9Name);
					// A null name, the text "null" in any case, or a gid of 0 or below marks a row
					// as having no group.
					if (five9Name != null && five9Name.compareToIgnoreCase("null") != 0 && five9Id > 0) {
						int type = rs.getInt("si.mediatype");
						total.addInProgress(type, rs.getInt("inProgress"));
						total.addAssigned(type, rs.getInt("assigned"));
						total.addInQueue(type, rs.getInt("inQueue"));
					}
					else {
						total.setId(-1L);
					}
					return total;
				});
		} catch (Exception ex) {
			result = Collections.emptyList();
			log.error("SCCDataService::loadGroupTotals() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
    }

    /**
     * True means the statement ran, not that an item with itemId existed.
     */
    public boolean updateSocialItemGroupId(Long tenantId, Long groupId, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET groupId = ? WHERE id = ?", new Object[] { groupId, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::updateSocialItemGroupId() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
    }

	/**
	 * The caller-supplied query must take exactly three parameters, bound in order as dispTime,
	 * dispTime, itemId.
	 */
	public boolean setDisposition(String query, Long tenantId, Long id, Long dispTime, String itemId,
			boolean isUnifiedDisposition) {
		// Store the flag as an int.
		int isUnifiedDispositionInt = isUnifiedDisposition ? 1 : 0;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update(query, new Object[] { dispTime, dispTime, itemId });
			// The disposition is upserted after the item update. Positional parameters mean the
			// UPDATE branch repeats the flag and disposition id.
			String savingSql = "INSERT INTO socialitems_ext (socialitems_id, tenantId, is_unified_disposition, dispositionId)"
							+ " VALUES (?, ?, ?, ?)"
							+ " ON DUPLICATE KEY UPDATE is_unified_disposition = ?, dispositionId = ?";
			dao.update(savingSql, new Object[] { itemId, tenantId, isUnifiedDispositionInt, id,
					isUnifiedDispositionInt, id });
			return true;
		} catch (Exception ex) {
			log.error("Failed while updating socialitems", ex);
		}
		return false;
	}

	public boolean setUnifiedDisposition(Long tenantId, String itemId, boolean isUnifiedDisposition, Long dispositionId) {
		// Store the flag as an int.
		int isUnifiedDispositionInt = isUnifiedDisposition ? 1 : 0;
		boolean result = false;

		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			// Same upsert as in setDisposition: the flag is stored as 1 or 0, and an existing row
			// gets both values replaced.
			String savingSql = "INSERT INTO socialitems_ext (socialitems_id, tenantId, is_unified_disposition, dispositionId)"
					+ " VALUES (?, ?, ?, ?)"
					+ " ON DUPLICATE KEY UPDATE is_unified_disposition = ?, dispositionId = ?";
			dao.update(savingSql, new Object[] { itemId, tenantId, isUnifiedDispositionInt, dispositionId,
					isUnifiedDispositionInt, dispositionId });
			result = true;
		} catch (Exception ex) {
			log.error("SCCDataService::setUnifiedDisposition() - Exception[{}] ", ex.getMessage(), ex);
		}
		return result;
	}

	public boolean insertDispositionHistory(Long tenantId, Long id, Long dispTime, String itemId, Long workedById) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("INSERT INTO itemsdispositions (id,tenantId,dispositionId,userId,updateTime) VALUES (?, ?, ?, ?, ?)",
					new Object[] { itemId, tenantId, id, workedById, dispTime });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::insertDispositionHistory() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Returns true whenever the statement runs, even if no row matched, so a claim lost to another
	 * agent still reports success.
	 */
	public boolean setWorkedById(Long tenantId, boolean force, Long workedById, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			// unless force is set, set workedById only if workedById is 0.
			final String query = (force) ? "UPDATE socialitems SET workedById = ? WHERE id = ?"
					: "UPDATE socialitems SET workedById = ? WHERE id = ? AND workedById = 0";
			dao.update(query, new Object[] { workedById, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::setWorkedById() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	public boolean setGroupAndAssignedTime(Long tenantId, Long dispTime, Long groupId, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET assignedTime = ?, groupId = ?  WHERE id = ?",
					new Object[] { dispTime, groupId, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::setGroupAndAssignedTime() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	public boolean setAssignedTimeOnly(Long tenantId, Long dispTime, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET assignedTime = ?  WHERE id = ?", new Object[] { dispTime, itemId });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::setAssignedTimeOnly() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Clears ownership only while the item is still held by id. If another agent has taken it,
	 * nothing changes, yet the method still returns true.
	 */
	public boolean removeWorkedByIdWithGroup(Long tenantId, Long id, Long groupId, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET workedById = 0, groupId = ? WHERE id = ? AND workedById = ?", new Object[] { groupId, itemId, id});
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::removeWorkedByIdWithGroup() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Same owner guard as removeWorkedByIdWithGroup, but groupId is left as it was.
	 */
	public boolean removeWorkedByIdWithoutGroup(Long tenantId, Long id, String itemId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			dao.update("UPDATE socialitems SET workedById = 0 WHERE id = ? AND workedById = ?", new Object[] { itemId, id });
			return true;
		} catch (Exception ex) {
			log.error("SCCDataService::removeWorkedByIdWithoutGroup() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * The HashSet collapses repeat responses by the same agent, so three rows for user 7 give {7}.
	 */
	public Set<Long> getFirstAgentsResponses(Long tenantId, String id) {
		Set<Long> result = new HashSet<>();
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			List<Long> queryResult = dao.query("SELECT userid FROM firstagentresponse WHERE socialitemid = ? AND tenantId = ? ", new Object[] {id, tenantId}, (RowMapper<Long>) (rs, rowNum) -> {
				Long userId = rs.getLong("userid");
				return userId;
			});
			if(queryResult != null && !queryResult.isEmpty()) {
				result.addAll(queryResult);
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getFirstResponseCount() - Exception - tenantId[{}] id[{}]", tenantId, id, ex);
		}
		return result;
	}

	/**
	 * The result reflects only the firstagentresponse insert.
	 */
	public boolean insertFirstResponse(Long tenantId, String itemId, Long replyTime, Long agent, Long profileId) {
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);) {
			//ignore duplicate
			dao.update("INSERT IGNORE INTO firstresponse (id, tenantId, replyTime, userid, profileId) VALUES (?, ?, ?, ?, ?)", new Object[] { itemId, tenantId, replyTime, agent, profileId });
			int rowcount = dao.update("INSERT INTO firstagentresponse (socialitemid,tenantId,replyTime,userId,profileId) VALUES (?, ?, ?, ?, ?)", new Object[] { itemId, tenantId, replyTime, agent, profileId });
			return rowcount > 0;
		} catch (Exception ex) {
			log.error("SCCDataService::insertFirstResponse() - Exception[{}] ", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Returns null when the query fails or the builder throws. Only non-deleted accounts for this
	 * tenant and profile are read.
	 */
	public MailAccountSendData loadMailAccount(Long tenantId, Long profileId) {
		MailAccountSendData data = null;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			MailAccountSendDataBuilder dataBuilder = dao.queryForObject("SELECT id, accountType, host, usernameVaultId, passwordVaultId, smtpHost, smtpPort," +
							" smtpusernameVaultId, smtppasswordVaultId, replyEmailAddress, host, timeout, connectiontimeout, smtpOutbound, emailAddressOutbound, outgoingTokenId " +
							"FROM mailaccounts WHERE tenantId = ?  AND profileId = ? AND deletionTime = 0",
						new Object[] { tenantId, profileId },
				(RowMapper<MailAccountSendDataBuilder>) (rs, rowNum) -> MailAccountSendDataBuilder.create(tenantId, profileId, rs));
			data = dataBuilder.build();
		} catch (Exception ex) {
			log.error("SCCDataService::loadMailAccount() - Exception - tenantId[{}] profileId[{}]", tenantId, profileId, ex);
		}
		return data;
	}

	public Long getGroupIdOfProfile(Long tenantId, Long profileId) {
		Long groupId = -1L;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			// JDBC getLong returns 0 for a SQL NULL, so a profile with no group yields 0, not -1.
			// The null check only guards a null from the DAO.
			groupId = dao.queryForObject("SELECT groupId FROM profiles WHERE id = ? AND deletiontime = 0", new Object[] { profileId },
					(RowMapper<Long>) (rs, rowNum) -> rs.getLong("groupId"));
			if(groupId == null) {
				groupId = -1L;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getGroupIdOfProfile() - Exception - tenantId[{}] id[{}]", tenantId, profileId, ex);
			groupId = -1L;
		}
		return groupId;
	}

	public GroupData getGroupIdAndVccIdOfProfile(Long tenantId, Long profileId) {
		GroupData data = EMPTY_GROUP_DATA;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			// The inner join drops deleted profiles and profiles whose group row is missing. Those
			// fall back to EMPTY_GROUP_DATA.
			data = dao.queryForObject("select g.id as id, g.five9id as five9id from `groups` g "
							+ "inner join profiles p on p.groupId = g.id and p.deletiontime=0 "
							+ "where p.id = ?",
					new Object[] { profileId }, (RowMapper<GroupData>) (rs, rowNum) -> {
						long id = rs.getLong("id");
						long five9id = rs.getLong("five9id");
						return new GroupData(id, five9id);
					});
			if(data == null) {
				data = EMPTY_GROUP_DATA;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getGroupIdOfProfile() - Exception - tenantId[{}] id[{}]", tenantId, profileId, ex);
			data = EMPTY_GROUP_DATA;
		}
		return data;
	}

	public Long getGroupIdOfProfileName(Long tenantId, String profileName) {
		Long groupId = -1L;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			// Matches by name within the tenant and ignores deleted profiles. As above, a NULL
			// groupId comes back as 0.
			groupId = dao.queryForObject("SELECT groupId FROM profiles  WHERE tenantId = ? AND name = ? AND deletiontime = 0",
					new Object[] { tenantId, profileName }, (RowMapper<Long>) (rs, rowNum) -> rs.getLong("groupId"));
			if(groupId == null) {
				groupId = -1L;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getGroupIdOfProfileName() - Exception - tenantId[{}] id[{}]", tenantId, profileName, ex);
			groupId = -1L;
		}
		return groupId;
	}

	public Long getCampaignIdOfProfile(Long tenantId, Long profileId) {
		Long campaignId = -1L;
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN);) {
			// The stored five9profileid is returned as the campaign id. It is -1 on a null result
			// or failure, and 0 for a SQL NULL.
			campaignId = dao.queryForObject("SELECT five9profileid FROM  profiles  WHERE id = ?",
					new Object[] { profileId }, (RowMapper<Long>) (rs, rowNum) -> rs.getLong("five9profileid"));
			if(campaignId == null) {
				campaignId = -1L;
			}
		} catch (Exception ex) {
			log.error("SCCDataService::getCampaignIdOfProfile() - Exception - tenantId[{}] id[{}]", tenantId, profileId, ex);
			campaignId = -1L;
		}
		return campaignId;
	}
}
