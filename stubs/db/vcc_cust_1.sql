-- Stand-in data: the per-partition (200) and per-account (300) tables of the local tenant's VCC customer database,
-- and its rows.
CREATE TABLE partition_200_crm (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    created_time BIGINT,
    modified BIGINT
);

CREATE TABLE partition_200_crm_data (
    crm_fk BIGINT NOT NULL,
    type INT NOT NULL,
    data VARCHAR(255)
);

CREATE TABLE partition_200_crm_numbers (
    crm_fk BIGINT NOT NULL,
    type INT NOT NULL,
    number VARCHAR(64)
);

CREATE TABLE partition_200_audit_event (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ts BIGINT,
    end_ts BIGINT,
    event_type INT,
    user_fk BIGINT
);

CREATE TABLE partition_200_audit_scc (
    audit_event_fk BIGINT NOT NULL,
    active_interactions INT,
    added_interactions INT,
    removed_interactions INT
);

CREATE TABLE account_300_multi_channel_data (
    session_guid VARCHAR(64) PRIMARY KEY,
    parent_session_guid VARCHAR(64),
    user_fk BIGINT,
    user_group_fk BIGINT,
    campaign_fk BIGINT,
    session_start_time BIGINT,
    session_end_time BIGINT,
    media_type_fk BIGINT,
    media_source_fk BIGINT,
    media_vendor_fk BIGINT,
    disposition_fk BIGINT,
    work_item_status_fk BIGINT,
    interaction_type_fk BIGINT,
    outreach_ind_fk BIGINT,
    handle_time BIGINT,
    progress_time BIGINT,
    resolution_time BIGINT,
    queue_time BIGINT,
    fcr_time BIGINT,
    after_work_time BIGINT,
    response_time BIGINT,
    accept_time BIGINT,
    preview_duration BIGINT,
    offers_count INT,
    flags BIGINT,
    customer_id VARCHAR(255),
    customer_name VARCHAR(255),
    customer_account VARCHAR(255),
    to_address VARCHAR(255),
    from_address VARCHAR(255),
    source VARCHAR(255),
    external_id VARCHAR(255),
    email_subject TEXT,
    chat_question TEXT
);

CREATE TABLE account_300_multi_channel_action (
    session_guid VARCHAR(64) NOT NULL,
    action_type INT,
    start_time BIGINT,
    end_time BIGINT,
    from_user_fk BIGINT,
    to_user_fk BIGINT,
    to_user_group_fk BIGINT,
    to_campaign_fk BIGINT,
    supervisor_fk BIGINT,
    value_fk BIGINT,
    is_unified_disposition INT,
    flags BIGINT
);

CREATE TABLE account_300_multi_channel_worksheet (
    id BIGINT PRIMARY KEY,
    session_guid VARCHAR(64),
    campaign_fk BIGINT,
    flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE account_300_multi_channel_worksheet_items (
    worksheet_fk BIGINT NOT NULL,
    pd_question_fk BIGINT NOT NULL,
    answer TEXT
);

-- Partition 200's contact fields (data_type 9: email) and numbers, by the names the program writes.
INSERT INTO crm_field_info (partition_fk, type, name, data_type)
VALUES (200, 1, 'first_name', 1), (200, 2, 'last_name', 1), (200, 3, 'email', 9);
INSERT INTO crm_number_info (partition_fk, type, name) VALUES (200, 1, 'number1');

-- Campaign 601 of the profile: inbound (flags bit 19).
INSERT INTO pd_campaign (id, flags) VALUES (601, 1 << 19);
