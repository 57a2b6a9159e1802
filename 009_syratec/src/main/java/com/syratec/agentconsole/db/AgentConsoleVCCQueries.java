/*
 * Holds the SQL text used by the agent console's database code as constants: campaign connectors,
 * worksheet answers and finished state, dispositions, account and domain lookups, per-partition
 * contact rows, and audit events for changes in an agent's interactions. Most statements take JDBC
 * ? placeholders that are bound in order. The two worksheet statements must first go through
 * String.format with an account number, because %1$d names the account's tables and is filled from
 * that one argument in both places. The class holds only static constants and cannot be
 * instantiated.
 */
package com.syratec.agentconsole.db;

public class AgentConsoleVCCQueries {

    /**
     * The LEFT JOIN gives one row per disposition of each connector, with disp_id null when a
     * connector has none, so callers must merge rows that share an id. Only connectors linked to
     * the bound campaign are returned.
     */
    public static final String QRY_LOAD_VCC_CONNECTORS =
            "SELECT c.id AS id, c.name AS name, c.flags AS flags, c.class_name AS class_name, " +
            "c.description AS description, c.domain_fk AS domain_fk, c.post_query AS post_query, " +
            "c.starting_connector_msg AS starting_connector_msg, c.url AS url, " +
            "c.dispositions AS dispositions, cd.disposition_fk AS disp_id " +
            "FROM connector c " +
            "INNER JOIN pd_campaign_connectors p " +
            "ON c.id = p.connector_fk " +
            "LEFT JOIN connector_disposition cd " +
            "ON c.id = cd.connector_fk " +
            "WHERE p.pd_campaign_fk = ?";

    /**
     * ISNULL returns 0 for a value and 1 for null, so within each question a row with a
     * restriction sorts before the row without one. For example, a question with restriction 'x'
     * and one unmatched join returns the 'x' row first.
     */
    public static final String QRY_WORKSHEET_ANSWERS = "SELECT DISTINCT q.name AS question_name, wa.answer AS question_answer, cfr.value as restriction " +
                                                            "FROM account_%1$d_multi_channel_worksheet_items wa " +
                                                            "JOIN pd_question q ON q.id = wa.pd_question_fk " +
                                                            "JOIN account_%1$d_multi_channel_worksheet w ON w.id = wa.worksheet_fk " +
                                                            "LEFT JOIN pd_question_restrictions qr on qr.pd_question_fk = q.id " +
                                                            "LEFT JOIN crm_field_restriction cfr on qr.crm_field_restriction_fk = cfr.id AND (cfr.restriction_type = 4 OR cfr.restriction_type = 5) " +
                                                            "WHERE w.session_guid = ? ORDER BY q.id, ISNULL(cfr.value)";

    // Flags:
    // CLOSE_ON_DISPOSE 0 SST_MULTI_CHANNEL_ACTIVITY_CLOSE_ON_DISPOSE = 1<<0, //(1)
    // IS_FINISHED 1 SST_MULTI_CHANNEL_ACTIVITY_IS_FINISHED = 1<<1 //(2)
    public static final String QRY_WORKSHEET_IS_FINISHED = " SELECT flags & (1 << 1) AS finished " +
                                                            "FROM account_%1$d_multi_channel_worksheet " +
                                                            "WHERE session_guid = ? AND campaign_fk = ?";

    /**
     * REPLACE deletes any row that clashes on id or another unique key and then inserts, so a
     * second call with the same id overwrites name and domain_fk.
     */
    public static final String UPDATE_TEXT_DISPOSITION =
        "REPLACE INTO text_disposition (id, name, domain_fk) VALUES (?,?,?)";
    /**
     * utf8storage is 0 or 1, taken from a single bit of extents.flags. An account with several
     * extents rows returns several rows for one domain name.
     */
    public static final String QRY_ACCOUNT_DOMAIN = "SELECT t.account_fk, d.name AS domain_name, d.id AS domain_fk, if(e.flags & 1<<50,1,0) as utf8storage " +
        " FROM tenant t " +
        "INNER JOIN partition_domains pd ON pd.partition_fk = t.id " +
        "INNER JOIN domain d ON d.id = pd.domain_fk " +
        " INNER JOIN extents e on e.account_fk = t.account_fk " +
        " WHERE d.name = ?";

    // We want to select text extent flags from text extents
    public static final String QRY_FIVE9_TEXTENTS_FLAGS = "SELECT ex.flags FROM `extents` ex " +
            " JOIN `tenant` t ON t.account_fk=ex.account_fk " +
            " JOIN `partition_domains` pd ON pd.partition_fk=t.id WHERE pd.domain_fk=?";

    //noinspection SqlNoDataSourceInspection
    public static final String QRY_VCC_INSERT_CONTACT = "insert into partition_?_crm " +
            "(created_time, modified) values (?, ?)";
    public static final String QRY_VCC_INSERT_CONTACT_DATA = "insert into partition_?_crm_data " +
            "(data, crm_fk, type) values (?, ?, ?)";
    public static final String QRY_VCC_INSERT_CONTACT_NUMBERS = "insert into partition_?_crm_numbers " +
            "(number, crm_fk, type) values (?, ?, ?)";
    /**
     * Changes every number row of the given type for the contact, and inserts nothing when no row
     * matches.
     */
    public static final String QRY_VCC_UPDATE_CONTACT_NUMBERS = "UPDATE partition_?_crm_numbers " +
            "SET number = ? WHERE crm_fk = ? AND type = ?";
    /**
     * UNION drops type and name pairs that appear in both tables. The partition id is bound twice,
     * once for each half.
     */
    public static final String QRY_VCC_CONTACT_FIELDS = "select type, name from crm_field_info " +
            "where partition_fk = ? union select type, name from crm_number_info where partition_fk = ?";

    //get value of emailCustomField for tenant
    public static final String QRY_SCC_TENANT_EMAILCUSTOMFIELD = "SELECT emailCustomField FROM tenants WHERE id = ?";
    public static final String QRY_VCC_INSERT_AGENT_INTERACTION_CHANGE_EVENT = "INSERT into " +
            "partition_?_audit_event (ts, event_type, user_fk) value (?, ?, ?)";
    public static final String QRY_VCC_INSERT_AGENT_INTERACTION_CHANGE_DATA = "INSERT into " +
            "partition_?_audit_scc (audit_event_fk, active_interactions, added_interactions, removed_interactions) " +
            "value (?, ?, ?, ?)";
    /**
     * Closes every open event of this type for the user by setting end_ts where it is still null.
     */
    public static final String QRY_VCC_INSERT_END_TIMESTAMP_AGENT_LAST_INTERACTION_CHANGE_EVENT = "UPDATE " +
            "partition_?_audit_event SET end_ts=? where user_fk = ? and event_type = ? and end_ts is null";
    /**
     * Same as above, but the last parameter excludes one event id so that row stays open.
     */
    public static final String QRY_VCC_INSERT_END_TIMESTAMP_AGENT_INTERACTION_CHANGE_EVENT = "UPDATE " +
            "partition_?_audit_event SET end_ts=? where user_fk = ? and event_type = ? and end_ts is null and id != ?";


    /**
     * Returns no row when bit 51 of the domain's flags is clear, so callers get an empty result
     * rather than a retention value.
     */
    public static final String QRY_VCC_GET_RETENTION_TIME = "SELECT txt_channel_data_retention FROM domain " +
            "WHERE ID=? AND if(flags & (1<<51), 1, 0)=1 ";

    public static final String QRY_DISPOSITION_NAMES = "SELECT id, name FROM pd_disposition";

    /**
     * Returns one row per partition linked to the domain, with enabled set to 0 or 1 from a single
     * bit of the account's extents flags.
     */
    public static final String QRY_DOMAIN_E164_BY_DOMAIN_ID = "select if(ex.flags & 1 << 61, 1, 0) as enabled, ex.account_fk " +
            ", t.id , pd.domain_fk, pd.partition_fk " +
            "FROM `extents` ex " +
            "         JOIN `tenant` t ON t.account_fk = ex.account_fk " +
            "         JOIN `partition_domains` pd ON pd.partition_fk = t.id " +
            "WHERE pd.domain_fk = ?;";

    private AgentConsoleVCCQueries() {
        // private constructor
    }
}
