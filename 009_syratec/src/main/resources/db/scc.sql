-- SCC database: the tables and columns that the agent console's SQL reads and writes.
-- Ids of interactions, replies and authors are strings.

CREATE TABLE tenants (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    five9domainId BIGINT,
    five9partitionid BIGINT,
    five9accountid BIGINT,
    deletionTime BIGINT NOT NULL DEFAULT 0,
    freedomEnabled INT,
    emailCustomField VARCHAR(255),
    emailEnabled INT,
    chatEnabled INT,
    externalRoutingEnabled INT,
    vccDispositionOnly INT,
    contactsZooKeeperHosts VARCHAR(255),
    ignoreAgentInteractionLimit INT,
    allowEmailsOnCall INT,
    allowChatsOnCall INT,
    allowCallsOnChat INT,
    enableFreedomGetItems INT,
    telligentVersion INT,
    withReplyAuthorCheck INT,
    showContentSearch INT,
    rnEndPoint VARCHAR(255),
    rnUsername VARCHAR(255),
    rnPassword VARCHAR(255),
    rnPasswordVaultId BIGINT
);

CREATE TABLE tenant_resources (
    tenantId BIGINT NOT NULL,
    resource_type INT NOT NULL,
    current_server BIGINT,
    PRIMARY KEY (tenantId, resource_type)
);

CREATE TABLE system_resources (
    id BIGINT NOT NULL,
    resource_type INT NOT NULL,
    vcc_dc_id BIGINT,
    PRIMARY KEY (id, resource_type)
);

CREATE TABLE tenants_db_connections (
    tenant_id BIGINT PRIMARY KEY
);

CREATE TABLE tenants_socialitems_timestamps (
    id BIGINT PRIMARY KEY,
    open_items_timestamp BIGINT
);

CREATE TABLE tenantholidays (
    tenantId BIGINT NOT NULL,
    holidayTime BIGINT
);

CREATE TABLE tenantworkinghours (
    tenantId BIGINT NOT NULL,
    day INT,
    startHour INT,
    startMin INT,
    endHour INT,
    endMin INT
);

CREATE TABLE users (
    id BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    five9userId BIGINT,
    email VARCHAR(255),
    fname VARCHAR(255),
    lname VARCHAR(255),
    role INT,
    URLimage VARCHAR(255),
    loginStatus INT,
    showProfiles INT,
    accessToken VARCHAR(255),
    accessTokenTTL INT,
    chatName VARCHAR(255),
    chatWelcomeMessage TEXT,
    chatTerminateMessage TEXT,
    chatEnabled INT,
    emailEnabled INT,
    socialEnabled INT,
    maxChat BIGINT,
    maxEmail BIGINT,
    maxSocial BIGINT,
    maxCase BIGINT,
    maxSMS INT,
    maxOnlineWorkitem INT,
    maxOfflineWorkitem INT,
    currentStatusId BIGINT,
    onVideo INT,
    externalUserId VARCHAR(255),
    externalId VARCHAR(255),
    rightNowChatId BIGINT,
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE telligentusers (
    userid BIGINT PRIMARY KEY,
    username VARCHAR(255)
);

CREATE TABLE activelogins (
    userId BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    `groups` TEXT,
    creationTime BIGINT
);

CREATE TABLE usersfilter (
    id BIGINT PRIMARY KEY,
    lockByUserId BIGINT,
    lockByDate BIGINT,
    isFIFO TINYINT(1),
    daterangeStart BIGINT,
    daterangeEnd BIGINT,
    profileId BIGINT,
    refreshRate INT,
    dispositionId BIGINT,
    clusterId BIGINT,
    isSpam INT,
    isSentiment INT,
    priority INT,
    includeMine INT,
    modificationTime BIGINT,
    autoLock INT,
    sortInfluence INT,
    dispositions TEXT,
    clusters TEXT,
    profiles TEXT,
    spams TEXT,
    priorities TEXT,
    sentiments TEXT,
    chatACDtype INT,
    emailACDtype INT,
    socialACDtype INT,
    onlineWorkitemACDtype INT,
    offlineWorkitemACDtype INT,
    caseACDtype INT,
    smsACDtype INT,
    signatureEnabled INT,
    signature TEXT,
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE profiles (
    id BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    name VARCHAR(255),
    five9ProfileId BIGINT,
    groupId BIGINT,
    vccDispositionOnly INT,
    enableEW4Email INT,
    enableEW4Chat INT,
    chatAutoAccept INT,
    chatTimeToAccept INT,
    emailAutoAccept INT,
    emailTimeToAccept INT,
    socialAutoAccept INT,
    socialTimeToAccept INT,
    ASenable INT,
    AShistoricalAgeForAgentMatchInDays INT,
    twitterAccesstoken VARCHAR(255),
    twitterAccessTokenSecrect VARCHAR(255),
    facebookAccesstoken VARCHAR(255),
    fbFanPageAccessToken VARCHAR(255),
    fbHandleName VARCHAR(255),
    fbLastCheck BIGINT,
    customSource VARCHAR(255),
    fbUserId VARCHAR(255),
    fbLastComment BIGINT,
    fbLastDirectMessage BIGINT,
    fanpageEnabled INT,
    facebookDirectMessages INT,
    facebookFanPageDirectMessages INT,
    facebookDirectMessagesLastMsgTime BIGINT,
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE `groups` (
    id BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    five9Id BIGINT,
    name VARCHAR(255),
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE chatprofiles (
    id BIGINT PRIMARY KEY,
    waitMessage TEXT,
    dynamicWaitMessage TEXT,
    noServiceMessage TEXT,
    terminateMessage TEXT,
    transferMessage TEXT,
    welcomeMessage TEXT,
    enableChatRequeue INT,
    chatRequeueIdleTime INT,
    previewContactEditAllowed INT,
    sendChatToCustomer INT,
    sendChatEmailAddresses TEXT,
    enableComfortMessage INT,
    comfortMessageTimeout INT,
    comfortMessage TEXT,
    enableAutoClose INT,
    customerIdleTimeout INT,
    autoCloseWarnMessage TEXT,
    autoCloseMessage TEXT,
    enableCustomerRequestChatTranscript TINYINT(1),
    chatbotTimeoutMessage TEXT,
    enableRoutingAfterBusinessHours INT,
    enableRoutingWhenNoAgentsAreLoggedIn INT,
    enableRoutingABHAsyncMessages INT,
    enableRoutingNoAgentsAsyncMessages INT,
    autoAbandonTimeout INT,
    asynchronousMessagesAutoAbandonTimeout INT
);

CREATE TABLE mailaccounts (
    id BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    accountType INT,
    host VARCHAR(255),
    usernameVaultId BIGINT,
    passwordVaultId BIGINT,
    smtpHost VARCHAR(255),
    smtpPort INT,
    smtpusernameVaultId BIGINT,
    smtppasswordVaultId BIGINT,
    replyEmailAddress VARCHAR(255),
    timeout BIGINT,
    connectiontimeout BIGINT,
    smtpOutbound INT,
    emailAddressOutbound VARCHAR(255),
    outgoingTokenId BIGINT,
    enableAutoPushback INT,
    autoPushback4LoggedinUsers INT,
    autoPushbackInterval BIGINT,
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE businesshourssettings (
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    useGlobalWeekdayMessage TINYINT(1),
    useGlobalSpecialMessage TINYINT(1),
    useGlobalWeekdaySettings TINYINT(1),
    useGlobalSpecialSettings TINYINT(1),
    allDay TINYINT(1),
    timeZone VARCHAR(64)
);

CREATE TABLE businesshoursschedules (
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    scheduleType INT,
    dayOfWeek INT,
    fromDate DATE,
    toDate DATE,
    fromTime VARCHAR(16),
    toTime VARCHAR(16),
    timeZone VARCHAR(64)
);

CREATE TABLE businesshoursmessages (
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    weekdayAfterHoursMessage TEXT,
    weekdayEnableAfterHoursEmail TINYINT(1),
    specialAfterHoursMessage TEXT,
    specialEnableAfterHoursEmail TINYINT(1)
);

CREATE TABLE dispositions (
    id BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    disposition VARCHAR(255)
);

CREATE TABLE socialitems (
    id VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    groupId BIGINT,
    socialItemId VARCHAR(255),
    url TEXT,
    title TEXT,
    publicationId VARCHAR(255),
    authorAccount VARCHAR(255),
    datePublished VARCHAR(64),
    mediaType INT,
    submediaType INT,
    author VARCHAR(255),
    authorId VARCHAR(255),
    personId VARCHAR(255),
    influenceScore VARCHAR(64),
    relevancy BIGINT,
    sentiment VARCHAR(64),
    source VARCHAR(255),
    startTime BIGINT,
    assignedTime BIGINT,
    decisionTime BIGINT,
    resDate BIGINT,
    workedById BIGINT,
    wasResponded INT,
    dispositionId BIGINT,
    dispositionTime BIGINT,
    lastDispositionId BIGINT,
    gotAuthor INT,
    NLUTask INT,
    NLUTime BIGINT,
    rulesTask INT,
    rulesTime BIGINT,
    NBATask INT,
    NBATime BIGINT,
    topicThreadId VARCHAR(255),
    lang VARCHAR(64),
    pictureURL TEXT,
    linkURL TEXT,
    linkCaption TEXT,
    iconURL TEXT,
    likeCount BIGINT,
    description TEXT,
    place VARCHAR(255),
    videoURL TEXT,
    parentId VARCHAR(255),
    retweet INT,
    favorite INT,
    contentid VARCHAR(255),
    previewChat INT,
    previewEngaged INT,
    previewOffer INT,
    analyticsProvider INT,
    initialVideo INT
);

CREATE TABLE socialitems_ext (
    socialitems_id VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    direction INT,
    lastAgentId BIGINT,
    is_unified_disposition TINYINT(1),
    dispositionId BIGINT
);

CREATE TABLE socialitems_sparse_ext (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    interactionId VARCHAR(255) NOT NULL,
    fieldName VARCHAR(128) NOT NULL,
    fieldType VARCHAR(32),
    fieldValue VARCHAR(512),
    UNIQUE KEY (tenantId, interactionId, fieldName)
);

CREATE TABLE socialitemsdata (
    id VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    socialItemId VARCHAR(255),
    profileId BIGINT,
    creationtime BIGINT,
    fullData MEDIUMTEXT,
    replyData MEDIUMTEXT,
    telligentKnowledged VARCHAR(8),
    telligentContainerId VARCHAR(255)
);

CREATE TABLE socialitemsreplies (
    id VARCHAR(255) PRIMARY KEY,
    parentId VARCHAR(255),
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    replyTime BIGINT,
    userId BIGINT,
    replyText MEDIUMTEXT,
    title TEXT,
    toAddresses TEXT,
    ccAddresses TEXT,
    bccAddresses TEXT,
    attachments TEXT
);

CREATE TABLE socialitemsdrafts (
    tenantId BIGINT NOT NULL,
    parentId VARCHAR(255) NOT NULL,
    userId BIGINT NOT NULL,
    profileId BIGINT,
    creationTime DATETIME,
    updateTime DATETIME,
    title TEXT,
    toAddresses TEXT,
    ccAddresses TEXT,
    bccAddresses TEXT,
    attachments TEXT,
    includeOriginalAttachments TINYINT(1),
    dispositionId BIGINT,
    PRIMARY KEY (tenantId, parentId, userId)
);

CREATE TABLE socialitemstags (
    socialitemId VARCHAR(255) PRIMARY KEY,
    manualSentiment INT,
    manualSpam INT,
    manualIssue BIGINT,
    sentimentScore DOUBLE,
    spamScore DOUBLE,
    autoIssue BIGINT,
    autoTopic BIGINT
);

CREATE TABLE chatitems (
    id VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    wasTerminated INT,
    usernames TEXT
);

CREATE TABLE chatwebhistory (
    tenantId BIGINT NOT NULL,
    socialitemid VARCHAR(255),
    offerNumber INT
);

CREATE TABLE itemsAttributes (
    itemId VARCHAR(255) NOT NULL,
    attributeId VARCHAR(255),
    attributeValue TEXT
);

CREATE TABLE itemsConferences (
    tenantId BIGINT NOT NULL,
    interactionId VARCHAR(255) NOT NULL,
    userId BIGINT NOT NULL,
    userRole VARCHAR(32) NOT NULL,
    assignedTime BIGINT,
    PRIMARY KEY (tenantId, interactionId, userId, userRole)
);

CREATE TABLE itemsdispositions (
    id VARCHAR(255) NOT NULL,
    tenantId BIGINT NOT NULL,
    dispositionId BIGINT,
    userId BIGINT,
    updateTime BIGINT
);

-- Written by a positional INSERT: the column order is the order of its values.
CREATE TABLE itemstransferences (
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    interactionId VARCHAR(255) NOT NULL,
    mediatype INT,
    groupId BIGINT,
    fromUserId BIGINT,
    toUserId BIGINT,
    toGroupId BIGINT,
    transferTime BIGINT
);

CREATE TABLE itemrequeue (
    tenantId BIGINT NOT NULL,
    itemId VARCHAR(255) NOT NULL,
    userId BIGINT,
    groupId BIGINT,
    mediaType INT,
    profileId BIGINT,
    creationTime BIGINT
);

CREATE TABLE firstresponse (
    id VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    replyTime BIGINT,
    userid BIGINT,
    profileId BIGINT
);

CREATE TABLE firstagentresponse (
    socialitemid VARCHAR(255) NOT NULL,
    tenantId BIGINT NOT NULL,
    replyTime BIGINT,
    userId BIGINT,
    profileId BIGINT
);

CREATE TABLE outboundemail_status (
    socialItemId VARCHAR(255) NOT NULL,
    status VARCHAR(64)
);

CREATE TABLE file_uploads (
    upload_id VARCHAR(255) PRIMARY KEY,
    tenant_id BIGINT NOT NULL,
    user_id BIGINT,
    orig_file_name VARCHAR(255),
    disk_file_name VARCHAR(255),
    file_size BIGINT,
    upload_millisec BIGINT,
    socialitem_id VARCHAR(255),
    reply_id VARCHAR(255)
);

CREATE TABLE action_locks (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT NOT NULL,
    interaction_id VARCHAR(255) NOT NULL,
    user_id BIGINT,
    creation_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY (tenant_id, interaction_id)
);

CREATE TABLE system_actions (
    id BIGINT PRIMARY KEY,
    tenant_id BIGINT NOT NULL,
    complete INT
);

CREATE TABLE system_actions_status_events (
    system_action_id BIGINT NOT NULL,
    tenant_id BIGINT NOT NULL,
    event_type VARCHAR(64),
    event_data TEXT
);

CREATE TABLE oauth_authorization_states (
    tenant_id BIGINT NOT NULL,
    expires DATETIME
);

CREATE TABLE author (
    id VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    personId VARCHAR(255),
    name VARCHAR(255),
    firstName VARCHAR(255),
    middleName VARCHAR(255),
    lastName VARCHAR(255),
    email VARCHAR(255),
    influenceScore VARCHAR(64),
    SpamScore VARCHAR(64),
    enterpriseScore VARCHAR(64),
    gender VARCHAR(32),
    birthday VARCHAR(64),
    timeZone VARCHAR(64),
    locale VARCHAR(64),
    locationName VARCHAR(255),
    bio TEXT,
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE author_docs (
    author_id VARCHAR(255) NOT NULL,
    tenant_id BIGINT NOT NULL,
    author_doc MEDIUMTEXT,
    creation_time BIGINT,
    modification_time BIGINT,
    deletion_time BIGINT NOT NULL DEFAULT 0,
    UNIQUE KEY (author_id, tenant_id)
);

CREATE TABLE authoraccounts (
    id VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    personid VARCHAR(255),
    user VARCHAR(255),
    type VARCHAR(64),
    imageurl TEXT
);

CREATE TABLE contacts (
    personId VARCHAR(255) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    five9domainId BIGINT,
    five9Id BIGINT
);

CREATE TABLE vcccontactsids (
    domainId BIGINT NOT NULL,
    fieldName VARCHAR(128) NOT NULL,
    fieldId VARCHAR(64),
    PRIMARY KEY (domainId, fieldName)
);

CREATE TABLE detectedclusters (
    id BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    clusterName VARCHAR(255),
    topPhrases TEXT
);

CREATE TABLE automatedrules (
    itemId VARCHAR(255) NOT NULL,
    priority INT,
    posttag VARCHAR(255)
);

CREATE TABLE agentnextaction (
    itemId VARCHAR(255) NOT NULL,
    action VARCHAR(255)
);

CREATE TABLE topics (
    topicId VARCHAR(255) PRIMARY KEY,
    topicName VARCHAR(255)
);
