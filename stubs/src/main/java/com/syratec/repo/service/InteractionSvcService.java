// Stand-in for the interaction repository service: reads interaction data from the SCC database.
package com.syratec.repo.service;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class InteractionSvcService {

    private final JdbcTemplate sccJdbcTemplate;

    public InteractionSvcService(JdbcTemplate sccJdbcTemplate) {
        this.sccJdbcTemplate = sccJdbcTemplate;
    }

    /** The interaction's reply data (JSON array text of {key, value} attributes), or null when it has none. */
    public String getSocialItemsData(Long tenantId, String interactionId) {
        List<String> rows = sccJdbcTemplate.queryForList(
                "SELECT replyData FROM socialitemsdata WHERE tenantId = ? AND id = ?", String.class, tenantId, interactionId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The agent who worked the contact's newest interaction on this profile that started after the
     * cut-off (epoch seconds), or null when there is none.
     */
    public Long getWorkedByIdForContact(Long tenantId, Long stickinessMaxAgeEpochSec, Long profileId, String personId) {
        List<Long> rows = sccJdbcTemplate.queryForList(
                "SELECT workedById FROM socialitems WHERE tenantId = ? and startTime > ? and workedById > 10 and profileid = ? and personid = ? "
                        + "order by startTime DESC limit 1", Long.class, tenantId, stickinessMaxAgeEpochSec, profileId, personId);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
