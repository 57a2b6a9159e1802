-- VCC main database: the tables and columns that the agent console's SQL reads.
-- A VCC domain is an SCC tenant (domain.name = tenants.name); its partition (tenant) names the
-- customer database (db_name) and, through data_source, the server that holds it.

CREATE TABLE account (
    id BIGINT PRIMARY KEY,
    contact_fk BIGINT
);

CREATE TABLE contact (
    id BIGINT PRIMARY KEY
);

-- flags bits: 41/42 IVR chat/email, 50 utf8 storage, 58 data services events, 61 E.164 numbers.
CREATE TABLE extents (
    account_fk BIGINT PRIMARY KEY,
    flags BIGINT NOT NULL DEFAULT 0
);

-- A partition: its customer database and data source.
CREATE TABLE tenant (
    id BIGINT PRIMARY KEY,
    account_fk BIGINT NOT NULL,
    db_name VARCHAR(64),
    ds_name VARCHAR(64)
);

CREATE TABLE domain (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    flags BIGINT NOT NULL DEFAULT 0,
    domain_host_fk BIGINT,
    bkp_domain_host_fk BIGINT,
    txt_channel_data_retention BIGINT
);

CREATE TABLE partition_domains (
    partition_fk BIGINT NOT NULL,
    domain_fk BIGINT NOT NULL,
    PRIMARY KEY (partition_fk, domain_fk)
);

CREATE TABLE domain_host (
    id BIGINT PRIMARY KEY,
    host_fk BIGINT
);

CREATE TABLE host (
    id BIGINT PRIMARY KEY,
    provider_fk BIGINT
);

CREATE TABLE provider (
    id BIGINT PRIMARY KEY,
    data_center_fk BIGINT
);

CREATE TABLE ha_operation_types (
    ordinal INT PRIMARY KEY,
    name VARCHAR(64)
);

CREATE TABLE ha_operations (
    id BIGINT PRIMARY KEY,
    ha_operation_type_fk INT,
    timestamp_ms BIGINT
);

CREATE TABLE ha_operation_domains (
    operation_fk BIGINT NOT NULL,
    domain_fk BIGINT NOT NULL,
    PRIMARY KEY (operation_fk, domain_fk)
);

CREATE TABLE data_source (
    name VARCHAR(64) PRIMARY KEY,
    primary_db_server_fk BIGINT
);

CREATE TABLE primary_db_server (
    db_server_fk BIGINT PRIMARY KEY,
    backup_db_server_fk BIGINT,
    high_availability INT NOT NULL DEFAULT 0
);

CREATE TABLE db_server (
    id BIGINT PRIMARY KEY,
    host VARCHAR(255),
    port VARCHAR(8),
    data_center_fk BIGINT
);

-- Kafka clusters (role 70: data services events), their members and settings.
CREATE TABLE cluster (
    id BIGINT PRIMARY KEY,
    cluster_role_fk BIGINT
);

CREATE TABLE provider_clusters (
    provider_fk BIGINT NOT NULL,
    cluster_fk BIGINT NOT NULL,
    PRIMARY KEY (provider_fk, cluster_fk)
);

CREATE TABLE provider_partitions (
    provider_fk BIGINT NOT NULL,
    partition_fk BIGINT NOT NULL,
    PRIMARY KEY (provider_fk, partition_fk)
);

CREATE TABLE cluster_member (
    cluster_fk BIGINT NOT NULL,
    data_center_fk BIGINT NOT NULL,
    host VARCHAR(255),
    port VARCHAR(8),
    state VARCHAR(16)
);

CREATE TABLE cluster_properties (
    cluster_fk BIGINT NOT NULL,
    data_center_fk BIGINT NOT NULL,
    grp VARCHAR(128) NOT NULL,
    name VARCHAR(128) NOT NULL,
    value TEXT,
    PRIMARY KEY (cluster_fk, data_center_fk, grp, name)
);
