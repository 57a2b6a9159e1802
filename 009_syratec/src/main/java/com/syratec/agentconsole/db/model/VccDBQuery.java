/*
 * Holds two SQL query strings and an enum of five field names as constants; the class is final and
 * has no instance state.
 */
package com.syratec.agentconsole.db.model;

public final class VccDBQuery {
    public enum FIELDNAMES {
        first_name,
        last_name,
        number1,
        number2,
        number3
    }

    /**
     * Matches the bound value against data of fields whose data_type is 9, joining a number and
     * optional type 1 and type 2 data; rows from the field named 'email' sort first and LIMIT 1
     * keeps one. Every "?" must be filled, table-name prefixes included.
     */
    public static final String VCC_CONTACT_BY_EMAIL_QUERY =
            "SELECT i.crm_fk, i.data as email, "
                    + "n.number, "
                    + "d1.data AS fname, "
                    + "d2.data AS lname"
                    + " FROM crm_field_info cfii "
                    + "  INNER JOIN partition_?_crm_data i ON cfii.type = i.type AND cfii.data_type = 9 "
                    + "  JOIN partition_?_crm_numbers n ON n.crm_fk = i.crm_fk "
                    + "  LEFT JOIN partition_?_crm_data d1 ON d1.crm_fk = i.crm_fk AND d1.type = 1 "
                    + "  LEFT JOIN partition_?_crm_data d2 ON d2.crm_fk = i.crm_fk AND d2.type = 2"
                    + " WHERE i.data = ? ORDER BY cfii.name = 'email' DESC LIMIT 1";

    /**
     * Counts matches of the three numbers and the data value per crm_fk and returns the highest
     * count, lowest id winning ties: if contact 7 matches two values and contact 3 one, 7 is
     * returned with count 2.
     */
    public static final String VCC_MATCHING_CONTACT_QUERY = "SELECT count(*), matches.`crm_fk` AS `id` "
            + "FROM (  "
            + "SELECT n.`crm_fk`, n.`number` AS `data` "
            + "FROM      partition_?_crm_numbers n  "
            + "WHERE      n.`number` in (?, ?, ?)   "
            + "UNION   "
            + "SELECT d.`crm_fk`, LOWER(d.`data`) AS `data` "
            + "FROM      partition_?_crm_data d  "
            + "WHERE  (      d.`type` IN (SELECT `type` FROM crm_field_info "
            + "WHERE `partition_fk` = ? AND `data_type` = 9)  "
            + "AND      d.`data`= ?  ) ) as matches "
            + "GROUP BY matches.`crm_fk` "
            + "ORDER BY 1 DESC, 2 ASC LIMIT 1";
}
