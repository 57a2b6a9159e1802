-- VCC customer database (the schema named by VCC main tenant.db_name): the tables that the agent
-- console's SQL reads and writes. Each partition P also has partition_<P>_crm, _crm_data,
-- _crm_numbers, _audit_event and _audit_scc, and each account A has account_<A>_multi_channel_data,
-- _action, _worksheet and _worksheet_items; they are created with the partition and account.

CREATE TABLE crm_field_info (
    partition_fk BIGINT NOT NULL,
    type INT NOT NULL,
    name VARCHAR(128),
    data_type INT,
    PRIMARY KEY (partition_fk, type)
);

CREATE TABLE crm_number_info (
    partition_fk BIGINT NOT NULL,
    type INT NOT NULL,
    name VARCHAR(128),
    PRIMARY KEY (partition_fk, type)
);

CREATE TABLE crm_field_restriction (
    id BIGINT PRIMARY KEY,
    restriction_type INT,
    value VARCHAR(255)
);

CREATE TABLE connector (
    id BIGINT PRIMARY KEY,
    domain_fk BIGINT,
    name VARCHAR(255),
    description VARCHAR(255),
    class_name VARCHAR(255),
    flags BIGINT NOT NULL DEFAULT 0,
    url TEXT,
    post_query TEXT,
    starting_connector_msg TEXT,
    dispositions TEXT
);

CREATE TABLE connector_disposition (
    connector_fk BIGINT NOT NULL,
    disposition_fk BIGINT NOT NULL,
    PRIMARY KEY (connector_fk, disposition_fk)
);

CREATE TABLE pd_campaign (
    id BIGINT PRIMARY KEY,
    flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE pd_campaign_connectors (
    pd_campaign_fk BIGINT NOT NULL,
    connector_fk BIGINT NOT NULL,
    PRIMARY KEY (pd_campaign_fk, connector_fk)
);

CREATE TABLE pd_disposition (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE pd_question (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE pd_question_restrictions (
    pd_question_fk BIGINT NOT NULL,
    crm_field_restriction_fk BIGINT NOT NULL,
    PRIMARY KEY (pd_question_fk, crm_field_restriction_fk)
);

CREATE TABLE text_disposition (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    domain_fk BIGINT
);
