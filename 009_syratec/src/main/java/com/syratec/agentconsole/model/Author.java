/*
 * Holds one contact record and turns it into the JSON shapes the console sends out. Objects built
 * by the tenant-aware constructors keep every value as a string in mapOfFields and pair each field
 * name with an external field id in mapOfFieldsId. init fills those ids from mapOfVCCFieldIds or
 * from fixed fallbacks. The no-argument constructor leaves both maps null, and the accessors then
 * read and write the plain fields instead. Social accounts and notes sit in their own lists.
 * toContactJSON joins the value map with the id map to emit fields keyed by id, while the
 * deprecated toJSON emits named properties.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.util.TextUtil;
import com.syratec.foundation.model.IdGenerator;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Author {

    private static final Logger LOGGER = LoggerFactory.getLogger(Author.class);

    /**
     * Prefix of every key in mapOfFieldsId. The id for a value stored under "city" in mapOfFields
     * is looked up as "FIELD_NAME_ID_city" in init, toContactJSON and printContactInfo.
     */
    private static final String FIELD_PREFIX = "FIELD_NAME_ID_";

    /**
     * Length limit handed to TextUtil.reduceStringLength by the first, middle, last and display
     * name setters.
     */
    public static final int MAXNAMESIZE = 64;

    /**
     * Values keyed by fieldsNames constant names, plus extra keys such as "objtype" or anything
     * given to AddField. It is null under the no-argument constructor. Each dual-storage accessor
     * tests it to choose between map storage and the plain fields. ConcurrentHashMap rejects null
     * keys and values, which is why setters skip or catch null.
     */
    Map<String, String>mapOfFields;
    /**
     * Maps FIELD_PREFIX plus a field name to the external field id. toContactJSON drops any value
     * whose name has no entry here.
     */
    Map<String, String>mapOfFieldsId;
    /**
     * Accounts serialized by toContactJSON and toJSON. This list is separate from listOfAccounts,
     * which neither of those methods reads.
     */
    List <SOLRAuthorAccount>accounts;
    List <SOLRNote>notes;
    /**
     * Field-name-to-id lookup read only by init, so it must be set before init runs. Replacing it
     * later leaves mapOfFieldsId unchanged.
     */
    Map<String, String>mapOfVCCFieldIds;
    /**
     * Stored and returned only; nothing else in this class reads it.
     */
    String zkHosts;
    String five9DomainId;

    public String getZkHosts() { return zkHosts; }
    public void setZkHosts(String string) { zkHosts = string; }

    /**
     * Each constant's name() is the literal key in mapOfFields and the suffix after FIELD_PREFIX.
     * Renaming a constant therefore changes both the stored key and the id looked up for it.
     */
    public enum fieldsNames{
        tenant_Id,id,spam_score,enterprise_score,name,first_name,last_name,email,gender,locale,
        influence_score,timezone,location_name,birthday,
    bio,accounts,topics,modification_time,creation_time,
        number1,number2,number3,company,
        street,street2,city,state,zip,country,avatar
    }

    /**
     * Emitted as the "topics" property by toJSON only.
     */
    JSONArray mListOfTopics;
    /**
     * These plain fields back the accessors only while mapOfFields is null. When a String setter
     * succeeds in map mode it writes only to the map, so these fields keep their constructor
     * values. toContactJSON still reads id and email directly.
     */
    private Long tenantId ;
    private String id;
    private int spamScore = 0;
    private int enterpriseScore = 0;
    /**
     * name and mname never go into the map. setName, getName, setMname and getMname use these
     * fields in both modes.
     */
    private String name ="";
    private String fname ="";
    private String lname ="";
    private String mname ="";
    private String email = "";

    private String gender = "";
    private String locale = "";
    private Double influenceScore = 0.0;
    private String timezone = "";
    private String locationName = "";
    private Long birthDate = 0l;
    private String bio ="";
    /**
     * Filled by addAccount. Neither JSON builder reads it.
     */
    private List <AuthorAccount>listOfAccounts;
    private String itemId;
    /**
     * Name of the email custom field. It is also a key in mapOfFields that getEmail falls back to,
     * and the name toContactJSON uses to find the email's field id.
     */
    private String emailCustomField = "email";
    private String emailCustomFieldId = "113"; // These will be set properly in the ctor
    /**
     * Stays -1 until setVccContactId is called; no other code here changes it.
     */
    private long vccContactId = -1;

    public Author ( String pTenantID, String pAuthorID, String pDomainID,  Map<String, String> pMapOfVCCFieldIds,
                    String pEmailCustomField, String pEmailCustomFieldId)
    {
        // The lookup map and the email field settings are assigned before init because init reads
        // all three when it builds the email id entry. Calling init first would use a null lookup
        // and the initializer defaults.
        mapOfVCCFieldIds = pMapOfVCCFieldIds;
        emailCustomField = pEmailCustomField;
        emailCustomFieldId = pEmailCustomFieldId;
        init(pTenantID, pAuthorID, pDomainID);
    }

    public Author(final String tenantId, final String pDomainID) {
        // Generates a fresh id with IdGenerator.generate() and delegates to the three-argument
        // constructor.
        this(tenantId, IdGenerator.generate(), pDomainID);
    }

    public Author(final String tenantId, final String id, final String pDomainID) {

        // The lookup map, the email field name and its id are fetched from SOLRAuthorRequests
        // before init reads them. The email id lookup takes the name fetched on the line before,
        // so those two steps must stay in this order.
        mapOfVCCFieldIds = SOLRAuthorRequests.getVCCfieldIds(tenantId, pDomainID);
        emailCustomField = SOLRAuthorRequests.getEmailField(tenantId);
        emailCustomFieldId = SOLRAuthorRequests.getEmailFieldId(tenantId, emailCustomField);
        init(tenantId, id, pDomainID);
    }

    /**
     * Takes milliseconds and stores whole seconds as a string; for example, 5500 becomes "5". A
     * null argument or a null map leaves everything unchanged.
     */
    public void setModificationTime ( Long pModificationTime )
    {
        if (pModificationTime != null && mapOfFields != null)
        {
            Long inSeconds = pModificationTime/1000L;
            mapOfFields.put(fieldsNames.modification_time.name(), inSeconds.toString());
        }
    }

    /**
     * Returns the stored seconds, falling back to the current time in seconds. A missing or blank
     * entry logs a warning, an unparsable one logs an error, and a null map logs nothing.
     */
    public long getModificationTime()
    {
        long modificationTime = System.currentTimeMillis()/1000L;
        if(mapOfFields != null)
        {
            String modificationTimeString = mapOfFields.get(fieldsNames.modification_time.name());
            if(modificationTimeString != null && modificationTimeString.trim().length() > 0)
            {
                try
                {
                    modificationTime = Long.parseLong(modificationTimeString);
                }
                catch (NumberFormatException e)
                {
                    LOGGER.error( "Unable to parse modification time for contactID[{}], email[{}]",
                            id, email );
                }
            }
            else
            {
                LOGGER.warn( "Missing modification time for contactID[{}], email[{}]", id, email );
            }
        }
        return modificationTime;
    }

    /**
     * Builds both maps and the lists, seeds the identity and timestamp entries, then adds one id
     * entry per mapped field. Any exception is logged and swallowed, so a failure partway leaves
     * the object with only the steps completed so far.
     */
    private void init(final String tenantId, final String id, final String five9DomainId) {

        LOGGER.debug("Creating new Author for authorId[{}]", id);
        try {
            this.listOfAccounts = new LinkedList<>() ;
            mapOfFields = new ConcurrentHashMap<>() ;
            mapOfFieldsId = new ConcurrentHashMap<>() ;
            accounts = new LinkedList<>() ;
            notes = new LinkedList<>() ;
            mListOfTopics = new JSONArray() ;
            try
            {
                // A non-numeric tenant id is logged and leaves the Long field null. The string
                // still goes into the map below, and getTenantId returns it from there.
                this.tenantId = Long.parseLong(tenantId);
            }
            catch (NumberFormatException e)
            {
                LOGGER.error( "Unexpected error", e );
            }
            // The field copy matters because toContactJSON reads id directly. setId writes only
            // the map once it exists, so later id changes show in getId but not in toContactJSON's
            // top-level "id".
            this.id = id ;
            setId(id);
           // A null domain id falls back to the tenant id string.
           if(five9DomainId != null) {
                    this.five9DomainId = five9DomainId;
            }
            else {
                    this.five9DomainId = tenantId;
            }
            // Creation and modification times are kept in whole seconds, matching
            // setModificationTime and getModificationTime.
            Long now = System.currentTimeMillis()/1000;

            // "objtype", tenant_Id, id and creation_time get no id entry below. toContactJSON
            // therefore leaves them out of its "fields" object unless AddFieldId supplies one.
            this.mapOfFields.put("objtype", "author");
            this.mapOfFields.put(fieldsNames.tenant_Id.name(), tenantId );
            this.mapOfFields.put(fieldsNames.id.name(), id);
            this.mapOfFields.put(fieldsNames.creation_time.name(),now.toString());
            this.mapOfFields.put(fieldsNames.modification_time.name(),now.toString());


            // Each block below stores, under FIELD_PREFIX plus the field name, the id from
            // mapOfVCCFieldIds when present and otherwise a fixed fallback. For example, with no
            // lookup entry for number1, the key "FIELD_NAME_ID_number1" gets "101". locale and
            // location_name are not listed, so they get no id.
            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.number1.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.number1.name(), mapOfVCCFieldIds.get(fieldsNames.number1.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.number1.name(), "101" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.number2.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.number2.name(), mapOfVCCFieldIds.get(fieldsNames.number2.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.number2.name(), "102" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.number3.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.number3.name(), mapOfVCCFieldIds.get(fieldsNames.number3.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.number3.name(), "103" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.first_name.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.first_name.name(), mapOfVCCFieldIds.get(fieldsNames.first_name.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.first_name.name(), "104" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.last_name.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.last_name.name(), mapOfVCCFieldIds.get(fieldsNames.last_name.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.last_name.name(), "105" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.company.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.company.name(), mapOfVCCFieldIds.get(fieldsNames.company.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.company.name(), "106" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.street.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.street.name(), mapOfVCCFieldIds.get(fieldsNames.street.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.street.name(), "107" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.street2.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.street2.name(), mapOfVCCFieldIds.get(fieldsNames.street2.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.street2.name(), "108" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.city.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.city.name(), mapOfVCCFieldIds.get(fieldsNames.city.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.city.name(), "109" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.state.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.state.name(), mapOfVCCFieldIds.get(fieldsNames.state.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.state.name(), "110" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.zip.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.zip.name(), mapOfVCCFieldIds.get(fieldsNames.zip.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.zip.name(), "111" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.country.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.country.name(), mapOfVCCFieldIds.get(fieldsNames.country.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.country.name(), "112" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.influence_score.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.influence_score.name(), mapOfVCCFieldIds.get(fieldsNames.influence_score.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.influence_score.name(), "114" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.spam_score.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.spam_score.name(), mapOfVCCFieldIds.get(fieldsNames.spam_score.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.spam_score.name(), "115" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.enterprise_score.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.enterprise_score.name(), mapOfVCCFieldIds.get(fieldsNames.enterprise_score.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.enterprise_score.name(), "116" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.gender.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.gender.name(), mapOfVCCFieldIds.get(fieldsNames.gender.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.gender.name(), "117" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.birthday.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.birthday.name(), mapOfVCCFieldIds.get(fieldsNames.birthday.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.birthday.name(), "118" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.timezone.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.timezone.name(), mapOfVCCFieldIds.get(fieldsNames.timezone.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.timezone.name(), "119" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.bio.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.bio.name(), mapOfVCCFieldIds.get(fieldsNames.bio.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.bio.name(), "120" );

            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(fieldsNames.avatar.name()) != null)
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.avatar.name(), mapOfVCCFieldIds.get(fieldsNames.avatar.name()));
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + fieldsNames.avatar.name(), "121" );

            // The email id is stored under FIELD_PREFIX plus emailCustomField rather than under
            // "email". This is because toContactJSON renames the "email" key to emailCustomField
            // before its id lookup. Without a lookup entry, the configured emailCustomFieldId is
            // used.
            if (mapOfVCCFieldIds != null && mapOfVCCFieldIds.get(emailCustomField) != null) {
                String ecfId = mapOfVCCFieldIds.get(emailCustomField);
                // the default email field id is replaced by the configured one
                if(ecfId.equalsIgnoreCase("113")) {
                    ecfId = emailCustomFieldId;
                    LOGGER.debug("ecfId [{}]", ecfId);
                }
                this.mapOfFieldsId.put( FIELD_PREFIX + emailCustomField, ecfId);
            }
            else
                this.mapOfFieldsId.put( FIELD_PREFIX + emailCustomField, emailCustomFieldId);

            // Needs both maps already built, which is why it runs last.
            printContactInfo();
        }
        catch(Exception e) {
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Leaves both maps and the accounts and notes lists null, so the accessors fall back to plain
     * fields. The address and number setters throw IllegalStateException in this state. addNote
     * and addAccounts need setNotes and setAccounts to supply lists first. fname and gender start
     * null here, unlike their empty-string initializers.
     */
    public Author ()
    {
        tenantId = -1L;
        id = "";
        name = "";
        fname = null;
        lname = "";
        mname = "";
        email = "";
        gender = null;
        locale = "";
        influenceScore = 0.0;
        timezone = "";
        locationName = "";
        listOfAccounts = new LinkedList<AuthorAccount>();
        itemId = "";
        birthDate = 0L;
        bio = "";
        spamScore = 0;
        enterpriseScore = 0;
        imageURL = null;
        mListOfTopics = new JSONArray() ;

    }

    public String getFive9DomainId() { return five9DomainId; }

    public List <SOLRNote> getNotes() {
        return notes;
    }

    public void setNotes( List <SOLRNote> notes) {
        this.notes = notes;
    }

    public void addNote( SOLRNote note) {
        // Appends to the live list that toContactJSON serializes.
        notes.add(note);
    }

    public List <SOLRAuthorAccount> getAccounts() {
        return accounts;
    }

    public void addAccounts( SOLRAuthorAccount account) {
        // Overwrites the account's id field with a freshly generated one before appending, so any
        // id the caller set is replaced. toContactJSON emits this id as "accountId".
        account.putField(SOLRAuthorAccount.fieldsNames.id.name(), IdGenerator.generate());
        accounts.add(account);
    }

    public void addAccount (AuthorAccount account)
    {
        // Null accounts are ignored. This list is separate from the one the JSON builders
        // serialize.
        if (account == null)
            return;
        this.listOfAccounts.add(account);
    }

    public void setAccounts( List <SOLRAuthorAccount> accounts) {
        this.accounts = accounts;
    }

    public void AddField (String field, String value)
    {
        try
        {
            // A null key or value is skipped. With a null map (no-argument constructor), the put
            // raises an exception that is logged, not thrown.
            if (field == null || value == null)
                return;
            this.mapOfFields.put(field, value);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
    }

    public void AddFieldId (String field, String value)
    {
        try
        {
            // Same contract as AddField. Keys must include FIELD_PREFIX for toContactJSON to find
            // them.
            if (field == null || value == null)
                return;
            this.mapOfFieldsId.put(field, value);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Logs each value at trace level beside its id, looked up as FIELD_PREFIX plus the key.
     * Expects both maps to be non-null.
     */
    public void printContactInfo() {
        LOGGER.trace("--------------  CONTACT {}\n Total Fields {}\nTotal ids {}\n--------------------------------------",
                getId(),
                mapOfFields.size(),
                mapOfFieldsId.size());

        for (Map.Entry<String, String> entry : mapOfFields.entrySet()) {
            LOGGER.trace("{} {} {}",
                    entry.getKey(),
                    entry.getValue(),
                    this.getFieldId(FIELD_PREFIX + entry.getKey()));
        }

    }

    public Object getField(String name)
    {
        // Returns the raw map value, or null when absent. The declared type is Object even though
        // the values are strings.
        return this.mapOfFields.get(name);
    }

    public String getFieldId(String name)
    {
        return this.mapOfFieldsId.get(name);
    }

    /**
     * With a map, returns its tenant_Id entry even when that entry is null. Only without a map
     * does it format the Long field, which gives "-1" after the no-argument constructor.
     */
    public String getTenantId() {
        try{
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.tenant_Id.name());
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return String.valueOf(tenantId);
    }

    /**
     * Null is ignored. In map mode the string is stored unparsed; otherwise it is parsed to Long.
     */
    public void setTenantId(String TenantID) {
        if (TenantID == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.tenant_Id.name(), TenantID);
            else
                tenantId = Long.valueOf(TenantID);
        }
        catch ( Exception e )
        {
            tenantId = Long.valueOf(TenantID);
            LOGGER.error( "Unexpected error", e );
        }

    }

    public long getVccContactId() {
        return vccContactId;
    }

    public void setVccContactId(long vccContactId) {
        this.vccContactId = vccContactId;
    }

    public String getId() {
        try{
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.id.name());
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return id;
    }

    /**
     * Null is ignored. In map mode only the map entry changes, and the id field that toContactJSON
     * reads keeps its old value.
     */
    public void setId(String id) {
        if (id == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.id.name(), id);
            else
                this.id = id;
        }
        catch ( Exception e )
        {
            this.id = id;
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Reads the map only; avatar has no plain-field fallback.
     */
    public String getAvatar(){
       return this.mapOfFields.get(fieldsNames.avatar.name());
    }

    public void setAvatar(String avatar){
        if (avatar != null)
            this.mapOfFields.put(fieldsNames.avatar.name(), avatar);
    }

    /**
     * In map mode, returns the stored string, which is null if no score was ever set. In field
     * mode, formats the int, giving "0" by default.
     */
    public String getSpamScore() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.spam_score.name());
            else
                return String.valueOf(spamScore);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return String.valueOf(spamScore);
    }

    /**
     * Null or blank input becomes "0". In map mode the string is kept without any numeric check,
     * so "abc" is stored as is; in field mode it is parsed to int.
     */
    public void setSpamScore(String spamScore) {
        if (spamScore == null)
            spamScore = "0";
        if (spamScore.trim().isEmpty())
            spamScore = "0";
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.spam_score.name(), spamScore);
            else
                this.spamScore = Integer.parseInt(spamScore);
        }
        catch ( Exception e )
        {
            this.spamScore = Integer.parseInt(spamScore);
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Same scheme as getSpamScore: the stored string in map mode, otherwise the int field
     * formatted.
     */
    public String getEnterpriseScore() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.enterprise_score.name());
            else
                return String.valueOf(enterpriseScore);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return String.valueOf(enterpriseScore);
    }

    /**
     * Same handling as setSpamScore: null or blank becomes "0", kept raw in map mode and parsed to
     * int otherwise.
     */
    public void setEnterpriseScore(String enterpriseScore) {
        if (enterpriseScore == null)
            enterpriseScore = "0";
        if (enterpriseScore.trim().isEmpty())
            enterpriseScore = "0";
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.enterprise_score.name(), enterpriseScore);
            else
                this.enterpriseScore = Integer.parseInt(enterpriseScore);
        }
        catch ( Exception e )
        {
            this.enterpriseScore = Integer.parseInt(enterpriseScore);
            LOGGER.error( "Unexpected error", e );
        }
    }

    public String getFname() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.first_name.name());
            else
                return fname;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return fname;
    }

    /**
     * The length limit is applied before trimming. Only the map copy is trimmed; field mode keeps
     * the reduced string with any surrounding spaces.
     */
    public void setFname(String fname) {
        if (fname == null)
            return;
        fname = TextUtil.reduceStringLength(fname, MAXNAMESIZE, "FirstName");
        try
        {
            if (this.mapOfFields != null) {
                this.mapOfFields.put(fieldsNames.first_name.name(), fname.trim());
            }
            else
                this.fname = fname;
        }
        catch ( Exception e )
        {
            this.fname = fname;
            LOGGER.error( "Unexpected error", e );
        }
    }

    public String getLname() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.last_name.name());
            else
                return lname;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return lname;
    }

    /**
     * Same steps as setFname, with "LastName" passed to the length reducer.
     */
    public void setLname(String lname) {
        if (lname == null)
            return;
        lname = TextUtil.reduceStringLength(lname, MAXNAMESIZE, "LastName");
        try
        {
            if (this.mapOfFields != null) {
                this.mapOfFields.put(fieldsNames.last_name.name(), lname.trim());
            }
            else
                this.lname = lname;
        }
        catch ( Exception e )
        {
            this.lname = lname;
            LOGGER.error( "Unexpected error", e );
        }
    }

    public String getEmail() {
        try
        {
            if (this.mapOfFields != null)
            {
                String emailVal = this.mapOfFields.get(fieldsNames.email.name());
                if(emailVal != null && !emailVal.isEmpty()) {
                    return emailVal;
                }
                else
                {
                    emailVal = this.mapOfFields.get(emailCustomField);
                    return emailVal;
                }
            }
            else
                return email;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return email;
    }

    /**
     * In map mode this writes the "email" key, not emailCustomField. toContactJSON later sends the
     * value under the custom field's id.
     */
    public void setEmail(String email) {
        if (email == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.email.name(), email);
            else
                this.email = email;
        }
        catch ( Exception e )
        {
            this.email = email;
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Maps the gender text case-insensitively: "Female" gives 2, "MALE" gives 1, and null or any
     * other text gives 0.
     */
    public int getGender() {

        String genderString = getGenderString();

        if(genderString == null) {
            return 0;
        }

        if(genderString.equalsIgnoreCase("female")) {
            return 2;
        }
        else if(genderString.equalsIgnoreCase("male")) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public String getGenderString() {
        try {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.gender.name());
            else
                return gender;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return gender;
    }

    /**
     * Null is ignored, and the text is stored as given.
     */
    public void setGender(String gender) {
        if (gender == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.gender.name(), gender);
            else
                this.gender = gender;
        }
        catch ( Exception e )
        {
            this.gender = gender;
            LOGGER.error( "Unexpected error", e );
        }
    }

    public String getCity() {
        // The address and number getters return null without a map instead of reading a field.
        // Their setters ignore null and throw IllegalStateException without a map, since these
        // values have no plain field.
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.city.name());
    }

    public void setCity(String city) {
        if (city == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.city.name(), city);
        else
            throw new IllegalStateException();
    }

    public String getState() {
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.state.name());
    }

    public void setState(String state) {
        if (state == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.state.name(), state);
        else
            throw new IllegalStateException();
    }

    public String getStreet() {
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.street.name());
    }

    public void setStreet(String street) {
        if (street == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.street.name(), street);
        else
            throw new IllegalStateException();
    }

    public String getZip() {
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.zip.name());
    }

    public void setZip(String zip) {
        if (zip == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.zip.name(), zip);
        else
            throw new IllegalStateException();
    }

    public String getCompany() {
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.company.name());
    }

    public void setCompany(String company) {
        if (company == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.company.name(), company);
        else
            throw new IllegalStateException();
    }

    public String getNumber1() {
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.number1.name());
    }

    public void setNumber1(String number1) {
        if (number1 == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.number1.name(), number1);
        else
            throw new IllegalStateException();
    }

    public String getNumber2() {
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.number2.name());
    }

    public void setNumber2(String number2) {
        if (number2 == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.number2.name(), number2);
        else
            throw new IllegalStateException();
    }

    public String getNumber3() {
        return mapOfFields == null ? null : this.mapOfFields.get(fieldsNames.number3.name());
    }

    public void setNumber3(String number3) {
        if (number3 == null)
            return;
        if (this.mapOfFields != null)
            this.mapOfFields.put(fieldsNames.number3.name(), number3);
        else
            throw new IllegalStateException();
    }

    /**
     * Stores the number's decimal text; for example, 2 becomes "2". getGender compares against
     * "female" and "male", so such text reads back as 0.
     */
    public void setGender(Integer gender) {
        if (gender == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.gender.name(), String.valueOf(gender));
            else
                this.gender = String.valueOf(gender);
        }
        catch ( Exception e )
        {
            this.gender = String.valueOf(gender);
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Returns the locale entry in map mode, otherwise the plain field, which starts as "".
     */
    public String getLocale() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.locale.name());
            else
                return locale;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return locale;
    }

    public void setLocale(String locale) {
        if (locale == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.locale.name(), locale);
            else
                this.locale = locale;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
            this.locale = locale;
        }
    }

    /**
     * Prefers the map entry, then the Double field as text. With no map entry and the default
     * field, the result is "0.0".
     */
    public String getInfluenceScore() {
        String value = null;
        try {
            if (this.mapOfFields != null)
                value = this.mapOfFields.get(fieldsNames.influence_score.name());
            if(value == null)
                value = String.valueOf(influenceScore);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        if(value == null)
            value = "0.0";
        return  value;
    }

    /**
     * In map mode the text is stored without checks. A null value makes the ConcurrentHashMap put
     * throw; that is caught, the Double field is reset to 0.0, and the map is unchanged. In field
     * mode, unparsable text such as "abc" also yields 0.0.
     */
    public void setInfluenceScore(String influenceScore) {
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.influence_score.name(), influenceScore);
            else
                this.influenceScore = Double.parseDouble(influenceScore);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
            this.influenceScore = 0.0;
        }
    }

    /**
     * Returns the timezone entry in map mode, otherwise the plain field.
     */
    public String getTimezone() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.timezone.name());
            else
                return timezone;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return timezone;
    }

    public void setTimezone(String timezone) {
        if (timezone == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.timezone.name(), timezone);
            else
                this.timezone = timezone;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
            this.timezone = timezone;
        }
    }

    /**
     * Returns the location_name entry in map mode, otherwise the plain field. init assigns this
     * name no field id.
     */
    public String getLocationName() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.location_name.name());
            else
                return locationName;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return locationName;
    }

    public void setLocationName(String locationName) {
        if (locationName == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.location_name.name(), locationName);
            else
                this.locationName = locationName;
        }
        catch ( Exception e )
        {
            this.locationName = locationName;
            LOGGER.error( "Unexpected error", e );
        }
    }

    /**
     * Returns the birthday entry in map mode, otherwise the Long field formatted, "0" by default.
     */
    public String getBirthDate() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.birthday.name());
            else
                return String.valueOf(birthDate);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return String.valueOf(birthDate);
    }

    /**
     * Unlike setBio or setTimezone, this has no null check. Map mode stores the text as given, and
     * field mode parses it to long.
     */
    public void setBirthDate(String birthDate) {

        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.birthday.name(), birthDate);
            else
                this.birthDate = Long.parseLong(birthDate);
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
            this.birthDate = Long.parseLong(birthDate);
        }

    }

    /**
     * Returns the bio entry in map mode, otherwise the plain field.
     */
    public String getBio() {
        try
        {
            if (this.mapOfFields != null)
                return this.mapOfFields.get(fieldsNames.bio.name());
            else
                return bio;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
        }
        return bio;
    }

    public void setBio(String bio) {
        if (bio == null)
            return;
        try
        {
            if (this.mapOfFields != null)
                this.mapOfFields.put(fieldsNames.bio.name(), bio);
            else
                this.bio = bio;
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unexpected error", e );
            this.bio = bio;
        }
    }

    /**
     * Last fallback for toJSON's "imageURL" when no account image or avatar exists.
     */
    String imageURL;

    /**
     * Returns the live map, so changes made by the caller alter this contact directly.
     */
    public Map<String, String> getMapOfFields() {
        return mapOfFields;
    }

    public Map<String, String> getMapOfFieldsIds() {
        return mapOfFieldsId;
    }

    /**
     * Passing null switches every dual-storage accessor to field mode. A replacement map is read
     * with the same string keys.
     */
    public void setMapOfFields(Map<String, String> mapOfFields) {
        this.mapOfFields = mapOfFields;
    }

    /**
     * Returns the same map as getMapOfFieldsIds.
     */
    public Map<String, String> getMapOfFieldsId() {
        return mapOfFieldsId;
    }

    public void setMapOfFieldsId(Map<String, String> mapOfFieldsId) {
        this.mapOfFieldsId = mapOfFieldsId;
    }


    public Map<String, String> getMapOfVCCFieldIds() {
        return mapOfVCCFieldIds;
    }

    /**
     * Only init reads this map, so changing it afterwards does not affect ids already built.
     */
    public void setMapOfVCCFieldIds(Map<String, String> mapOfVCCFieldIds) {
        this.mapOfVCCFieldIds = mapOfVCCFieldIds;
    }

    public JSONArray getmListOfTopics() {
        return mListOfTopics;
    }

    public void setmListOfTopics(JSONArray mListOfTopics) {
        this.mListOfTopics = mListOfTopics;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // name is never kept in the map. It comes either from setAuthorName or from this call, and
        // it is limited by the same rule as the first and last names.
        this.name = TextUtil.reduceStringLength(name, MAXNAMESIZE, "Name");
    }

    public String getMname() {
        return mname;
    }

    /**
     * Derives the display name. When both the first and last names are empty, the first name is
     * filled from the first non-empty of email, number1, number2 and number3. name then becomes
     * the first name alone, the last name alone, or both joined by a space. For example, "Ann" and
     * "Lee" are joined as "Ann Lee" before setName applies the length limit.
     */
    public void setAuthorName ()
    {
        if (StringUtils.isEmpty(getFname()) && StringUtils.isEmpty(getLname()))
        {
            if (StringUtils.isNotEmpty(getEmail()))
                setFname(getEmail());
            else if (StringUtils.isNotEmpty(getNumber1()))
                setFname(getNumber1());
            else if (StringUtils.isNotEmpty(getNumber2()))
                setFname(getNumber2());
            else if (StringUtils.isNotEmpty(getNumber3()))
                setFname(getNumber3());
        }

        // Reads back through the getters, so a first name filled in just above is used here.
        if (StringUtils.isEmpty(getLname()))
            setName(getFname());
        else if (StringUtils.isEmpty(getFname()))
            setName(getLname());
        else
            setName(getFname() + " " + getLname());
    }

    public void setMname(String mname) {
        this.mname = TextUtil.reduceStringLength(mname, MAXNAMESIZE, "MiddleName");
    }

    public List<AuthorAccount> getListOfAccounts() {
        return listOfAccounts;
    }

    public void setListOfAccounts(List<AuthorAccount> listOfAccounts) {
        this.listOfAccounts = listOfAccounts;
    }

    public void setFive9DomainId(String five9DomainId) {
        this.five9DomainId = five9DomainId;
    }

    /**
     * Writes only the Long field, which getTenantId ignores while a map exists.
     */
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Writes only the int field, which getSpamScore reads only when there is no map.
     */
    public void setSpamScore(int spamScore) {
        this.spamScore = spamScore;
    }

    public void setEnterpriseScore(int enterpriseScore) {
        this.enterpriseScore = enterpriseScore;
    }

    /**
     * Writes only the Double field, which getInfluenceScore uses only when the map has no
     * influence_score entry.
     */
    public void setInfluenceScore(Double influenceScore) {
        this.influenceScore = influenceScore;
    }

    /**
     * Writes only the Long field, which getBirthDate reads only when there is no map.
     */
    public void setBirthDate(Long birthDate) {
        this.birthDate = birthDate;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Builds the outbound contact: a top-level id, modificationTime parsed to a long, a "fields"
     * object keyed by external field id, and arrays of accounts and notes. A JSONException stops
     * the build, and whatever was filled so far is returned.
     */
    public JSONObject toContactJSON()
    {
        JSONObject contact = new JSONObject();

        try
        {
            // Reads the field, not getId(), so id changes made only in the map do not appear here.
            contact.put("id",id);
            if(mapOfFields != null)
            {
                String modificationTime = mapOfFields.get(fieldsNames.modification_time.name());
                if(modificationTime != null && modificationTime.trim().length() > 0)
                {
                    try
                    {
                        contact.put("modificationTime",Long.parseLong(modificationTime));
                    }
                    catch (NumberFormatException e)
                    {
                        LOGGER.error( "Unable to parse modification time for contactID[{}], email[{}]",
                                id, email );
                    }
                }
                else
                {
                    LOGGER.warn( "Missing modification time for contactID[{}], email[{}]", id, email );
                }

                JSONObject fieldsObject = new JSONObject();
                if(mapOfFields != null)
                {
                    for (String fieldName : mapOfFields.keySet())
                    {
                        // Drops "_version_", empty keys, blank values and keys with no id entry.
                        // For example, city "Springfield" with id entry "109" ends up as
                        // "109":"Springfield".
                        if (fieldName == null || fieldName.length() == 0 || "_version_".equalsIgnoreCase(fieldName))
                            continue;

                        String fieldValue = mapOfFields.get(fieldName);

                        if (fieldValue == null || fieldValue.trim().length() == 0)
                            continue;

                        // The email value is sent under the custom email field's id. If the map
                        // also holds a value under emailCustomField itself, both share that id,
                        // and the map's iteration order decides which value remains.
                        if (fieldsNames.email.name().equals(fieldName))
                            fieldName = emailCustomField;
                        String fieldId = mapOfFieldsId.get( FIELD_PREFIX + fieldName );
                        if(fieldId == null)
                            continue;

                        fieldsObject.put(fieldId,fieldValue);
                    }
                }
                contact.put("fields",fieldsObject);
            }


            JSONArray accountArray = new JSONArray();
            if(accounts != null)
            {
                for (SOLRAuthorAccount account : accounts)
                {
                    JSONObject accountObject = new JSONObject();
                    Map<String, String> accountFields = account.getMapOfFields();
                    if(accountFields == null)
                        continue;

                    // org.json's put removes the key for a null value, so account fields absent
                    // from the map are omitted rather than written as null. authorId comes from
                    // the id field.
                    accountObject.put("accountId",accountFields.get(SOLRAuthorAccount.fieldsNames.id.name()));
                    accountObject.put("authorId",id);
                    accountObject.put("type",accountFields.get(SOLRAuthorAccount.fieldsNames.type.name()));
                    accountObject.put("handleName",accountFields.get(SOLRAuthorAccount.fieldsNames.handle_name.name()));
                    accountObject.put("handleId",accountFields.get(SOLRAuthorAccount.fieldsNames.handle_id.name()));
                    accountObject.put("imageURL",accountFields.get(SOLRAuthorAccount.fieldsNames.image_url.name()));
                    accountObject.put("updateTime",accountFields.get(SOLRAuthorAccount.fieldsNames.update_time.name()));
                    accountObject.put("relation",accountFields.get(SOLRAuthorAccount.fieldsNames.relation.name()));
                    accountObject.put("profileURL",accountFields.get(SOLRAuthorAccount.fieldsNames.profile_url.name()));

                    accountArray.put(accountObject);
                }
            }
            contact.put("accounts",accountArray);


            JSONArray noteArray = new JSONArray();
            if(notes != null)
            {
                for (SOLRNote note : notes)
                {
                    JSONObject noteObject = new JSONObject();
                    Map<String, String> noteFields = note.getMapOfFields();
                    if(noteFields == null)
                        continue;
                    // Same null handling as the accounts: missing note fields are left out.
                    noteObject.put("id",noteFields.get(SOLRNote.fieldsNames.id.name()));
                    noteObject.put("socialItemId",noteFields.get(SOLRNote.fieldsNames.social_item_id.name()));
                    noteObject.put("note",noteFields.get(SOLRNote.fieldsNames.note.name()));
                    noteObject.put("creationTime",noteFields.get(SOLRNote.fieldsNames.creation_time.name()));
                    noteObject.put("modificationTime",noteFields.get(SOLRNote.fieldsNames.modification_time.name()));
                    noteObject.put("authorId",noteFields.get(SOLRNote.fieldsNames.author_id.name()));
                    noteObject.put("name",noteFields.get(SOLRNote.fieldsNames.name.name()));
                    noteObject.put("author",noteFields.get(SOLRNote.fieldsNames.author.name()));
                    noteObject.put("agentId",noteFields.get(SOLRNote.fieldsNames.agent_id.name()));

                    noteArray.put(noteObject);
                }
            }
            contact.put("notes",noteArray);
        }
        catch (JSONException e)
        {
            LOGGER.error("Unexpected error", e);
        }
        return contact;
    }

    /**
     * Builds the older flat format with named properties. The image comes from the first account
     * whose image_url is longer than five characters, otherwise from the avatar entry, otherwise
     * from imageURL. All map entries are then copied on top. Any exception outside that copy loop
     * makes the method return null.
     */
    @Deprecated
    public JSONObject toJSON()
    {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id", getId() );
            lvJSON.put("name", getFname() + " " + getLname());
            lvJSON.put("firstName", getFname());
            lvJSON.put("lastName", getLname());
            lvJSON.put("email", getEmail() );
            lvJSON.put("influenceScore", getInfluenceScore() );
            lvJSON.put("spamScore", getSpamScore() );
            lvJSON.put("enterpriseScore", getEnterpriseScore() );
            // Emits the numeric code from getGender, not the stored text.
            lvJSON.put("gender", getGender() );
            lvJSON.put("birthday", getBirthDate() );
            lvJSON.put("timezone", getTimezone() );
            lvJSON.put("locale", getLocale() );
            lvJSON.put("locationName", getLocationName() );
            lvJSON.put("bio", getBio() );
            lvJSON.put("authorId", getId());
            lvJSON.put("personId",getId());
            lvJSON.put("enterpriseInfluence", getEnterpriseScore());
            lvJSON.put("authorSpam", getSpamScore());

            // ECF
            lvJSON.put(emailCustomField, getEmail() );

            boolean gotImage = false;
            JSONArray lvAccounts = new JSONArray();
            if (accounts != null)
                for (SOLRAuthorAccount iAccount: accounts)
                {
                    lvAccounts.put(iAccount.toJSON());
                    if (!gotImage)
                    {
                        String lvImageURL = iAccount.getField(SOLRAuthorAccount.fieldsNames.image_url.name());
                        if ( lvImageURL != null && lvImageURL.length() > 5 ) {
                            lvJSON.put("imageURL", lvImageURL);
                            gotImage = true;
                        }
                    }
                }
            if (!gotImage) {
                String avatar = getAvatar();
                if ( avatar != null )
                    lvJSON.put("imageURL", avatar);
                else
                    lvJSON.put("imageURL", imageURL);
            }

            lvJSON.put("topics", mListOfTopics);

            // Field mode and an empty map stop here, returning only the named properties set
            // above.
            if (mapOfFields == null || mapOfFields.isEmpty())
                return lvJSON;

            LOGGER.debug( "ADDING SOLR FIELDS TO AUTHOR OBJ" );
            try
            {
                for (Map.Entry<String, String> entry : mapOfFields.entrySet())
                {
                    // Removing and then putting replaces earlier values. For example, a map
                    // "email" entry replaces the getEmail() value, which may have come from the
                    // custom field key.
                    lvJSON.remove(entry.getKey());
                    lvJSON.put(entry.getKey(), entry.getValue());
                }
            }
            catch ( Exception e )
            {
                LOGGER.error( "Unexpected error", e );
            }
            return lvJSON;
        }
        catch(Exception e) {
            LOGGER.error( "Unexpected error", e );
        }
        return null;
    }

    public String getEmailCustomField() {
        return emailCustomField;
    }

    public String getEmailCustomFieldId() {
        return emailCustomFieldId;
    }
}
