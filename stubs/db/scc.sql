-- Stand-in data: one local tenant (id 1, VCC domain 100) served by server 1 (app.services.agentconsole.serverId),
-- with one profile (VCC campaign 601), one skill (VCC skill 501) and two agents, the second a supervisor.
INSERT INTO tenants (id, name, five9domainId, five9partitionid, five9accountid, deletionTime, freedomEnabled,
                     emailEnabled, chatEnabled, externalRoutingEnabled, vccDispositionOnly, emailCustomField)
VALUES (1, 'local_domain', 100, 200, 300, 0, 1, 1, 1, 0, 0, 'email');
INSERT INTO system_resources (id, resource_type, vcc_dc_id) VALUES (1, 2, 1);
INSERT INTO tenant_resources (tenantId, resource_type, current_server) VALUES (1, 2, 1);

INSERT INTO `groups` (id, tenantId, five9Id, name) VALUES (1, 1, 501, 'Local skill');
INSERT INTO profiles (id, tenantId, name, five9ProfileId, groupId, vccDispositionOnly)
VALUES (1, 1, 'Local profile', 601, 1, 0);

INSERT INTO users (id, tenantId, five9userId, email, fname, lname, role, chatName, chatEnabled, emailEnabled,
                   socialEnabled, maxChat, maxEmail, maxSocial, maxCase, maxSMS, maxOnlineWorkitem, maxOfflineWorkitem)
VALUES (1, 1, 1001, 'agent@localhost', 'Local', 'Agent', 1, 'Agent', 1, 1, 1, 3, 3, 3, 3, 3, 3, 3),
       (2, 1, 1002, 'supervisor@localhost', 'Local', 'Supervisor', 2, 'Supervisor', 1, 1, 1, 3, 3, 3, 3, 3, 3, 3);
