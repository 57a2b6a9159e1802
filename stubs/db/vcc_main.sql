-- Stand-in data: the VCC main rows of the local tenant: domain 100 ('local_domain', the SCC tenant's name),
-- partition 200 of account 300 with its customer database vcc_cust_1 on the db server 127.0.0.1:3306,
-- reached through data source ds1 in data center 1. Its events are on (extents.flags bit 58) and go to the local
-- Kafka broker of stubs/hosts: cluster 1 (role 70, data services events) of provider 1.
INSERT INTO account (id) VALUES (300);
INSERT INTO extents (account_fk, flags) VALUES (300, (1 << 41) | (1 << 58));
INSERT INTO tenant (id, account_fk, db_name, ds_name) VALUES (200, 300, 'vcc_cust_1', 'ds1');
INSERT INTO domain (id, name, domain_host_fk) VALUES (100, 'local_domain', 1);
INSERT INTO partition_domains (partition_fk, domain_fk) VALUES (200, 100);
INSERT INTO domain_host (id, host_fk) VALUES (1, 1);
INSERT INTO host (id, provider_fk) VALUES (1, 1);
INSERT INTO provider (id, data_center_fk) VALUES (1, 1);
INSERT INTO data_source (name, primary_db_server_fk) VALUES ('ds1', 1);
INSERT INTO primary_db_server (db_server_fk, high_availability) VALUES (1, 0);
INSERT INTO db_server (id, host, port, data_center_fk) VALUES (1, '127.0.0.1', '3306', 1);
INSERT INTO cluster (id, cluster_role_fk) VALUES (1, 70);
INSERT INTO provider_clusters (provider_fk, cluster_fk) VALUES (1, 1);
INSERT INTO provider_partitions (provider_fk, partition_fk) VALUES (1, 200);
INSERT INTO cluster_member (cluster_fk, data_center_fk, host, port, state) VALUES (1, 1, '127.0.0.1', '9092', 'enabled');
INSERT INTO cluster_properties (cluster_fk, data_center_fk, grp, name, value)
VALUES (1, 1, 'message_publisher.create.SCC_ACD_PROTOBUF', 'bootstrap.servers', '{bootstrap.servers}'),
       (1, 1, 'message_publisher.send.SCC_ACD_PROTOBUF', 'topic.name', 'scc-acd-events'),
       (1, 1, 'message_publisher.create.SCC_ACD_AVRO_INTERACTION', 'bootstrap.servers', '{bootstrap.servers}'),
       (1, 1, 'message_publisher.send.SCC_ACD_AVRO_INTERACTION', 'topic.name', 'scc-acd-interaction-events'),
       (1, 1, 'message_publisher.create.SCC_ACD_AVRO_AGENT_STATE', 'bootstrap.servers', '{bootstrap.servers}'),
       (1, 1, 'message_publisher.send.SCC_ACD_AVRO_AGENT_STATE', 'topic.name', 'scc-acd-agent-state-events');
