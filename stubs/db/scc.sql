-- Stand-in data: one local tenant (id 1, VCC domain 100) served by server 1 (app.services.agentconsole.serverId),
-- with one profile (VCC campaign 601), one skill (VCC skill 501) and two agents (11, and 12 a supervisor; SCC user
-- ids 0 and 1 mean no owner).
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
VALUES (11, 1, 1001, 'agent@localhost', 'Local', 'Agent', 1, 'Agent', 1, 1, 1, 3, 3, 3, 3, 3, 3, 3),
       (12, 1, 1002, 'supervisor@localhost', 'Local', 'Supervisor', 2, 'Supervisor', 1, 1, 1, 3, 3, 3, 3, 3, 3, 3);

-- The agents' work filters: FIFO, every ACD type 2 (ACD queue), nothing filtered (-1 and empty lists).
INSERT INTO usersfilter (id, lockByUserId, lockByDate, isFIFO, daterangeStart, daterangeEnd, profileId, refreshRate,
                         dispositionId, clusterId, isSpam, isSentiment, priority, includeMine, modificationTime, autoLock,
                         sortInfluence, dispositions, clusters, profiles, spams, priorities, sentiments, chatACDtype,
                         emailACDtype, socialACDtype, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype,
                         signatureEnabled, signature)
VALUES (11, 0, 0, 1, 0, 0, -1, 30, -1, -1, -1, -1, -1, 1, 0, 0, 0, '[]', '[]', '[]', '[]', '[]', '[]', 2, 2, 2, 2, 2, 2, 2, 0, ''),
       (12, 0, 0, 1, 0, 0, -1, 30, -1, -1, -1, -1, -1, 1, 0, 0, 0, '[]', '[]', '[]', '[]', '[]', '[]', 2, 2, 2, 2, 2, 2, 2, 0, '');

-- The profile's chat texts and timers (seconds; auto-abandon of unanswered chats in minutes); chats are queued
-- with no agent logged in, and their transcripts go to the customer.
INSERT INTO chatprofiles (id, waitMessage, noServiceMessage, terminateMessage, transferMessage, welcomeMessage,
                          enableChatRequeue, chatRequeueIdleTime, previewContactEditAllowed, sendChatToCustomer,
                          sendChatEmailAddresses, enableComfortMessage, comfortMessageTimeout, comfortMessage,
                          enableAutoClose, customerIdleTimeout, autoCloseWarnMessage, autoCloseMessage,
                          enableCustomerRequestChatTranscript, enableRoutingAfterBusinessHours,
                          enableRoutingWhenNoAgentsAreLoggedIn, enableRoutingABHAsyncMessages, enableRoutingNoAgentsAsyncMessages,
                          autoAbandonTimeout, asynchronousMessagesAutoAbandonTimeout)
VALUES (1, 'Please wait, an agent will be with you shortly.', 'No agents are currently available.',
        'Thank you for chatting with us.', 'You are being transferred.', 'Hello, how can I help you?',
        0, 120, 0, 1, '', 1, 120, 'I am currently working on your request. Please wait.',
        1, 180, 'I have not heard from you in a while, are you still there?', 'Chat closed due to customer inactivity.',
        0, 1, 1, 1, 1, 60, 60);

-- The profile's mail account: SMTP (implicit SSL) on the local mail host; user and password from the vault
-- (app.vault.1.1 and app.vault.1.2); timeouts in milliseconds.
INSERT INTO mailaccounts (id, tenantId, profileId, accountType, host, smtpHost, smtpPort, smtpusernameVaultId,
                          smtppasswordVaultId, replyEmailAddress, timeout, connectiontimeout, smtpOutbound,
                          emailAddressOutbound, outgoingTokenId, enableAutoPushback, autoPushback4LoggedinUsers,
                          autoPushbackInterval)
VALUES (1, 1, 1, 1, 'localhost', 'localhost', 3465, 1, 2, 'agent@localhost', 30000, 30000, 0, 'agent@localhost', 0, 0, 0, 30);

INSERT INTO dispositions (id, tenantId, disposition) VALUES (1, 1, 'Open - Follow up'), (2, 1, 'Closed - Resolved');
