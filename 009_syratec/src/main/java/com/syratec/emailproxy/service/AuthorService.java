/*
 * Looks up, creates and stores author records for email senders, backed by several databases
 * reached through dbSvc. Lookups search the SCC author table by email or id, or search a VCC
 * partition's CRM data for the tenant's configured email field and build a fresh Author from the
 * first match. A new author is saved by first upserting a JSON document into author_docs, whose
 * field ids come from vcccontactsids with built-in defaults, and then inserting the author row. A
 * separate contacts table links SCC person ids to VCC contact ids. Per-tenant email field names
 * are held in a 60-second Guava cache shared by lookups and document building.
 */
package com.syratec.emailproxy.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.db.mapper.AuthorRowMapper;
import com.syratec.emailproxy.db.mapper.VccContactRowMapper;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.VccContact;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class AuthorService
{

    private static final Logger LOGGER = LoggerFactory.getLogger( AuthorService.class );
    /**
     * Prepended to each Author.FieldName's toString() to form the keys of the field-id map passed
     * to Author.toJson.
     */
    private static final String FIELD_PREFIX           = "FIELD_NAME_ID_";
    /**
     * Sender addresses longer than this are stored as an empty email by createAuthor rather than
     * truncated.
     */
    private static final int    MAX_EMAIL_LENGTH       = 128;

    public static final int     MAXNAMESIZE                    = 255;
    /**
     * Upper bound on the full display name, which keeps the whole personal name from the header
     * while first and last names are held to MAXNAMESIZE.
     */
    private static final int    STR_AUTHOR_EMAIL_HEADER        = 510;
    /**
     * Expiry counted from when a value was loaded, so a changed emailCustomField can take up to
     * this long to show up.
     */
    public static final int     EMAIL_CUSTOM_FIELD_CACHE_SECONDS = 60;

    public AuthorService( IDBAccessService dbSvc )
    {
        this.dbSvc = dbSvc;
    }

    IDBAccessService dbSvc;

    /**
     * Returns null for a null email, when no live (deletionTime=0) row matches, or when the query
     * fails; failures are only logged, so callers cannot tell an error from "not found".
     */
    public Author getSccContactByEmail( Long tenantId, String email )
    {

        if ( email == null ) {
            return null;
        }
        LOGGER.debug( "Querying contact by email sender [*******]" );
        Author authorFound = null;
        // try-with-resources closes the DAO on every path, including when the query throws.
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            authorFound = (Author) f9JdbcDao.queryForObject(
                "SELECT a.*, c.* FROM author a left join contacts c on a.personId = c.personId WHERE a.tenantid = ? AND a.email = ? AND a.deletionTime=0",
                new Object[]{ tenantId, email }, new AuthorRowMapper() );
        }
        catch ( Exception e ) {
            LOGGER.error( "Error while retrieving SCC contact by email sender", e );
        }
        return authorFound;
    }

    /**
     * Same lookup as getSccContactByEmail but keyed on the author id, with the same
     * null-on-failure behaviour.
     */
    public Author getSccContactById( Long tenantId, String id )
    {
        if ( id == null ) {
            return null;
        }
        LOGGER.debug( "Querying contact by id" );
        Author authorFound = null;
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            authorFound = (Author) f9JdbcDao.queryForObject(
                "SELECT a.*, c.* FROM author a left join contacts c on a.personId = c.personId WHERE a.tenantid = ? AND a.id = ? AND a.deletionTime=0",
                new Object[]{ tenantId, id }, new AuthorRowMapper() );
        }
        catch ( Exception e ) {
            LOGGER.error( "Error while retrieving SCC contact by email sender", e );
        }
        return authorFound;
    }

    /**
     * Uses only the first matching CRM row and always assigns a newly generated id, so the
     * returned Author is not yet in the SCC database and two calls for one email give different
     * ids. Returns null when nothing matches or the query fails.
     */
    public Author getVccContactByEmail( long tenantId, Long partitionId, String email )
    {
        LOGGER.debug( "Querying VCC contact by email sender [******]" );

        Author author = null;
        List<VccContact> vccContacts = null;
        // Resolved before the try block, so a cache load failure propagates to the caller instead
        // of being logged and turned into null.
        final String customEmailFieldName = getTenantEmailField( tenantId );

        try ( F9JdbcDao f9JdbcDao = dbSvc.getVccCustomerDao( tenantId ) ) {
            vccContacts = f9JdbcDao.query(
                "SELECT i.crm_fk, d1.data AS fname, d2.data AS lname, i.data as email  FROM crm_field_info cfii          INNER JOIN partition_?_crm_data i                     ON cfii.type = i.type AND cfii.partition_fk = ? and cfii.data_type = 9          LEFT JOIN partition_?_crm_data d1 ON d1.crm_fk = i.crm_fk AND d1.type = 1          LEFT JOIN partition_?_crm_data d2 ON d2.crm_fk = i.crm_fk AND d2.type = 2  WHERE i.data = ?   and cfii.name = ?",
                new Object[]{ partitionId, partitionId, partitionId, partitionId, email, customEmailFieldName },
                new VccContactRowMapper() );
        }
        catch ( Exception e ) {
            LOGGER.error( "Exception in querying for tenantId [{}] email", tenantId, e );
        }

        // vccContacts stays null when the query threw, which is handled like an empty result.
        if ( vccContacts != null && !vccContacts.isEmpty() ) {
            VccContact vcc = vccContacts.get( 0 );
            author = createAuthor( tenantId, IdGenerator.generate() );
            author.setTenantId( tenantId );
            author.setEmail( email );
            author.setLastName( vcc.getLastName() );
            author.setFirstName( vcc.getFirstName() );
            author.setVccContactId( vcc.getContactId() );
            if ( ( author.getFirstName() == null || author.getFirstName().isEmpty() ) &&
                ( author.getLastName() == null || author.getLastName().isEmpty() ) ) {

                author.setFirstName( email );
                LOGGER.debug( "Replaced empty first name with email [*******]" );
            }
            author.setAuthorName();
        }
        else {
            LOGGER.debug( "VCC contact not found for email sender [******]" );
        }

        return author;
    }

    // Caches each tenant's emailCustomField for a short time.
    private final LoadingCache<Long, String> emailCustomFieldCache =
        CacheBuilder.newBuilder().expireAfterWrite( EMAIL_CUSTOM_FIELD_CACHE_SECONDS, TimeUnit.SECONDS )
            .build( new CacheLoader<Long, String>()
            {
                // Runs on a cache miss or after expiry; because the exception is rethrown, a
                // failed load stores nothing and the next get for that tenant queries again.
                @Override
                public String load( Long tenantId ) throws Exception
                {
                    LOGGER.debug( "Querying SCC tenant's emailCustomField" );
                    try ( F9JdbcDao f9JdbcDao = dbSvc.getSccMainDao( tenantId, DBConnType.READ_CONN ) ) {
                        String query = "SELECT emailCustomField FROM tenants WHERE id = ?";
                        return f9JdbcDao.queryForObject( query, new Object[]{ tenantId },
                            (rs, paramInt) -> rs.getString( "emailCustomField" ) );
                    }
                    catch ( Exception e ) {
                        LOGGER.error( "Error while querying emailCustomField", e );
                        throw e;
                    }
                }
            } );

    @SneakyThrows
    public String getTenantEmailField( Long tenantId )
    {
        return emailCustomFieldCache.get( tenantId );
    }

    /**
     * Builds a fieldName to fieldId map for the domain; if names repeat, the last row read wins.
     * On any error an empty map is returned, so callers receive a map rather than null.
     */
    public Map<String, String> getVCCFieldIds( Long domainId )
    {
        LOGGER.debug( "Querying SCC vcc contacts ids" );

        ResultSetExtractor<Map<String, String>> rseVccContactIds = rs -> {

            Map<String, String> results = new HashMap<>();
            while ( rs.next() ) {
                results.put( rs.getString( "fieldName" ), rs.getString( "fieldId" ) );
            }
            return results;

        };

        // Read from the main database with UNKNOWN_TENANT, since the domain id alone selects the
        // rows.
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccMainDao( F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN ) ) {
            String query = "SELECT fieldName, fieldId FROM vcccontactsids WHERE domainId = ?";
            return f9JdbcDao.query( query, new Object[]{ domainId }, rseVccContactIds );
        }
        catch ( Exception e ) {
            LOGGER.error( "Error while querying VCC Contacts Field IDs for domainId[{}]", domainId, e );
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the configured id for a field, or defaultVal when the map is null or holds no entry
     * (or a null value) for that field's name.
     */
    private String getVccFieldIdValue( Map<String, String> mapOfVCCFieldIds, Author.FieldName field,
                                       String defaultVal )
    {
        if ( mapOfVCCFieldIds != null && mapOfVCCFieldIds.get( field.toString() ) != null ) {
            return mapOfVCCFieldIds.get( field.toString() );
        }
        return defaultVal;
    }

    /**
     * Produces one id per author field, taking the configured value or a fixed default; for
     * example a map without FIRST_NAME yields the key FIELD_PREFIX plus FIRST_NAME's name mapped
     * to "104".
     */
    private Map<String, String> populateFieldIds( Map<String, String> mapOfVCCFieldIds, String emailCustomField,
                                                  String emailCustomFieldId )
    {
        Map<String, String> mapOfFieldId = new HashMap<>();
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.FIRST_NAME.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.FIRST_NAME, "104" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.LAST_NAME.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.LAST_NAME, "105" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.INFLUENCE_SCORE.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.INFLUENCE_SCORE, "114" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.SPAM_SCORE.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.SPAM_SCORE, "115" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.ENTERPRISE_SCORE.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.ENTERPRISE_SCORE, "116" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.GENDER.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.GENDER, "117" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.BIRTHDAY.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.BIRTHDAY, "118" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.TIMEZONE.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.TIMEZONE, "119" ) );
        mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.BIO.toString(),
            getVccFieldIdValue( mapOfVCCFieldIds, Author.FieldName.BIO, "120" ) );

        // The email id is looked up by the tenant's custom field name rather than by an
        // Author.FieldName; a stored value equal to "113" (ignoring case) is swapped for
        // emailCustomFieldId, and a missing entry falls back to emailCustomFieldId.
        if ( mapOfVCCFieldIds != null && mapOfVCCFieldIds.get( emailCustomField ) != null ) {
            String val = mapOfVCCFieldIds.get( emailCustomField );
            if ( "113".equalsIgnoreCase( val ) ) {
                val = emailCustomFieldId;
                LOGGER.debug( "Author::emailCustomFieldId [******]" );
            }
            mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.EMAIL.toString(), val );
        }
        else {
            mapOfFieldId.put( FIELD_PREFIX + Author.FieldName.EMAIL.toString(), emailCustomFieldId );
        }
        return mapOfFieldId;
    }

    /**
     * Wraps the author's fields in an envelope with id, modificationTime and empty accounts and
     * notes arrays; if a put fails the error is logged and the partly filled object is still
     * returned.
     */
    private String toAuthorDocString( Author obj, Map<String, String> mapOfFieldId )
    {
        JSONObject jsonParent = new JSONObject();
        try {
            jsonParent.put( "id", obj.getId() );
            // Integer division gives whole seconds, e.g. 1700000000999 ms becomes "1700000000",
            // while the author_docs table columns are written in milliseconds.
            Long now = System.currentTimeMillis() / 1000;
            jsonParent.put( "modificationTime", now.toString() );
            jsonParent.put( "fields", obj.toJson( mapOfFieldId ) );
            jsonParent.put( "accounts", new JSONArray() );
            jsonParent.put( "notes", new JSONArray() );
        }
        catch ( JSONException e ) {
            LOGGER.error( "Unable to create contact JSON for ID: {}", obj.getId(), e );
        }
        return jsonParent.toString();
    }

    /**
     * Combines the domain's field ids and the tenant's email field name into the id map used for
     * the document. Calling get on the result of getVCCFieldIds is fine because that method
     * returns an empty map on error.
     */
    private String createAuthorDoc( long domainId, long tenantId, Author author )
    {
        Map<String, String> mapOfVCCFieldIds = getVCCFieldIds( domainId );

        final String emailCustomField = getTenantEmailField( tenantId );
        // Default email field id, replaced when the domain maps the tenant's custom email field
        // name to an id.
        String emailCustomFieldId = "113";
        if ( mapOfVCCFieldIds.get( emailCustomField ) != null ) {
            emailCustomFieldId = mapOfVCCFieldIds.get( emailCustomField );
        }

        Map<String, String> mapOfFieldId = populateFieldIds( mapOfVCCFieldIds, emailCustomField, emailCustomFieldId );
        return toAuthorDocString( author, mapOfFieldId );
    }

    /**
     * Gives every optional attribute a neutral value (zeros and empty strings) so that saving and
     * JSON building receive defined values; the id is freshly generated and may be replaced by
     * callers.
     */
    public Author createAuthor()
    {
        Author author = new Author();
        author.setId( IdGenerator.generate() );
        author.setInfluenceScore( 0.00 );
        author.setSpamScore( 0 );
        author.setEnterpriseScore( 0 );
        author.setGender( 0 );
        author.setBirthday( 0L );
        author.setTimezone( "" );
        author.setLocale( "" );
        author.setLocationName( "" );
        author.setBio( "" );
        author.setEmail( "" );
        return author;
    }

    /**
     * Overwrites the generated id with the given one, so the result carries the caller's id and
     * tenant.
     */
    private Author createAuthor( long tenantId, String id )
    {
        Author account = createAuthor();
        account.setTenantId( tenantId );
        account.setId( id );
        return account;
    }

    /*
     * @description create account for email
     *
     * @params from @returns Author
     */
    public Author createAuthor( long tenantId, String id, String from, String fromName )
    {
        // A null sender passes the length check and is stored as a null email, while one over
        // MAX_EMAIL_LENGTH characters becomes "".
        Author account = createAuthor( tenantId, id );
        if ( from != null && from.length() > MAX_EMAIL_LENGTH ) {
            account.setEmail( "" );
            LOGGER.warn( "e-mail is more than [{}] characters. tenantId[{}] interactionId[{}]", MAX_EMAIL_LENGTH,
                tenantId, id );
        }
        else {
            account.setEmail( from );
        }
        parseEmailPersonalName( account, fromName );
        return account;
    }

    /**
     * Splits the personal name at its first space: "John Smith" gives first "John" and last
     * "Smith", and "Smith, John" first yields "Smith," so the comma branch turns it into first
     * "John" and last "Smith". A name with no space, or whose first space is at index 0, stays
     * whole in the first name with an empty last name.
     */
    public void parseEmailPersonalName( Author account, String fromName )
    {
        String fName = fromName;
        String lName = "";
        int splitPoint = 0;
        try {
            if ( fName == null ) {
                fName = "";
                // personal name was null so nothing to do
            }
            else if ( ( splitPoint = fName.indexOf( ' ' ) ) > 0 ) {
                // Let's search on well formed words first delimited with ' ' space
                fName = fromName.substring( 0, splitPoint );
                lName = fromName.substring( splitPoint + 1 );
                // Search on last name, first name
                if ( fName.endsWith( "," ) ) {
                    // splitPoint - 1 drops the trailing comma; with "Smith, John" the split point
                    // is 6, so the last name becomes characters 0 to 5, "Smith".
                    lName = fromName.substring( 0, splitPoint - 1 );
                    fName = fromName.substring( splitPoint + 1 );
                }
            }
        }
        catch ( Exception e ) {
            LOGGER.error( "Error while separating into first and last", e );
        }
        // Names are capped after splitting so a failure in the split still leaves whatever fName
        // and lName held.
        account.setFirstName( MessageUtils.reduceStringLength( fName, MAXNAMESIZE, "FirstName" ) );
        account.setLastName( MessageUtils.reduceStringLength( lName, MAXNAMESIZE, "LastName" ) );
        // The unsplit fromName is kept as the full name, capped at STR_AUTHOR_EMAIL_HEADER.
        account.setName( MessageUtils.reduceStringLength( fromName, STR_AUTHOR_EMAIL_HEADER, "Name" ) );
    }

    /**
     * Writes the author document before the author row, so if the document upsert throws, no
     * author row is inserted; either failure is rethrown to the caller.
     */
    public void saveNewAuthorInDatabase( Author contact, long domainId )
    {
        upsertAuthorDoc( contact, domainId );
        LOGGER.debug( "Saving new SCC contact with id [{}]", contact.getId() );
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( contact.getTenantId(), DBConnType.WRITE_CONN ) ) {
            // personId is set to the author's own id, which is the key the contacts mapping and
            // the joins in the lookups use; middleName is always stored empty and influenceScore
            // as a string.
            f9JdbcDao.update(
                "INSERT INTO author (id, tenantId, name, firstName, middleName, lastName, email, influenceScore, birthday, gender, timezone, locale, locationName, personId, bio) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)",
                new Object[]{ contact.getId(), contact.getTenantId(), contact.getName(), contact.getFirstName(), "",
                              contact.getLastName(), contact.getEmail(), String.valueOf( contact.getInfluenceScore() ),
                              contact.getBirthday(), contact.getGender(), contact.getTimezone(), contact.getLocale(),
                              contact.getLocationName(), contact.getId(), contact.getBio() } );
        }
        catch ( Exception e ) {
            LOGGER.error( "Error while saving new author [{}] in SCC DB", contact.getId(), e );
            throw e;
        }
    }

    /**
     * Adds a contacts mapping only when getSccContactIdByVccId returns null, which also happens
     * when that lookup fails and logs an error.
     */
    public void updateSccToVccMapping( Author author, long vccContactId, long domainId )
    {
        long tenantId = author.getTenantId();
        LOGGER.debug( "inside mapping {} {} {}", vccContactId, domainId, tenantId );
        // vccContactId + "" turns the long into the string that the lookup binds as five9Id.
        String sccContactId = getSccContactIdByVccId( vccContactId + "", domainId, tenantId );
        if ( null == sccContactId ) {
            insertSccToVccIdMapping( author.getId(), vccContactId, domainId, tenantId );
        }
    }

    /**
     * Resolves the person id linked to a VCC contact in a domain, returning null when nothing is
     * found or the query throws.
     */
    public String getSccContactIdByVccId( String vccContactId, Long domainId, Long tenantId )
    {
        LOGGER.debug( "Getting SCC contact ID for vccContactId [{}]", vccContactId );
        String sccContactId = null;
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            sccContactId =
                f9JdbcDao.queryForObject(
                    "SELECT a.personId FROM author a left join contacts c on a.personId = c.personId WHERE c.five9Id = ? AND c.five9domainId = ? AND a.deletionTime=0",
                    new Object[]{ vccContactId, domainId }, new RowMapper<String>()
                    {
                        @Override
                        public String mapRow( ResultSet rs, int paramInt ) throws SQLException
                        {
                            return rs.getString( "personId" );
                        }
                    } );
        }
        catch ( Exception e ) {
            LOGGER.error( "Exception in querying an SCC contact for vccContactId [{}]", vccContactId, e );
            return null;
        }
        return sccContactId;
    }

    private void insertSccToVccIdMapping( String sccContactId, Long vccContactId, Long domainId, long tenantId )
    {
        LOGGER.debug( "Inserting into SCC DB the contact mapping for SCC contactId [{}] VCC contactId[{}]", sccContactId,
            vccContactId );
        // The ON DUPLICATE KEY UPDATE clause makes a repeat insert for the same key overwrite
        // tenant, domain and VCC id instead of failing.
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            f9JdbcDao.update(
                "INSERT into contacts set personId=?, tenantId=?, five9domainId=?, five9Id=? ON DUPLICATE KEY UPDATE tenantId=?, five9domainId=?, five9Id=?",
                new Object[]{ sccContactId, tenantId, domainId, vccContactId, tenantId, domainId, vccContactId } );
        }
        catch ( Exception e ) {
            LOGGER.error( "Exception in querying an SCC contact for vccContactId [{}]", vccContactId, e );
            throw e;
        }

    }

    /**
     * Removes every contacts row for the person id; unlike the lookups, failures are rethrown.
     */
    public void deleteSccToVccIdMapping( String sccContactId, long tenantId )
    {

        LOGGER.debug( "Deleting the contact mapping for SCC contactId [{}]", sccContactId );
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( tenantId, DBConnType.WRITE_CONN ) ) {
            f9JdbcDao.update( "DELETE from contacts where personId=?",
                new Object[]{ sccContactId } );
        }
        catch ( Exception e ) {
            LOGGER.error( "Exception in deleting an SCC-VCC contact Mapping for sccContactId [{}]", sccContactId, e );
            throw e;
        }
    }

    /**
     * Counts live rows with this id and tenant; any exception is logged and reported as false, the
     * same as a missing author.
     */
    public boolean authorExistsInScc( Long tenantId, String authorId )
    {
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( tenantId, DBConnType.READ_CONN ) ) {
            long count = f9JdbcDao.queryForObject(
                "SELECT COUNT(*) AS COUNT FROM author WHERE id = ? AND tenantId=? and deletionTime = 0",
                new Object[]{ authorId, tenantId }, new RowMapper<Long>()
                {
                    @Override
                    public Long mapRow( ResultSet rs, int paramInt ) throws SQLException
                    {
                        return rs.getLong( "count" );
                    }
                } );
            return count > 0;
        }
        catch ( Exception e ) {
            LOGGER.error( "Error while querying SCC author by id [{}]", authorId, e );
        }
        return false;
    }

    /**
     * Builds the document first, which may query vcccontactsids and the email field cache, then
     * inserts it or, on a duplicate key, replaces the document and modification time while
     * creation_time keeps its first value.
     */
    private void upsertAuthorDoc( Author contact, long domainId )
    {
        LOGGER.debug( "Upserting author doc for authorId [{}]", contact.getId() );
        String authorDoc = createAuthorDoc( domainId, contact.getTenantId(), contact );
        try ( F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao( contact.getTenantId(), DBConnType.WRITE_CONN ) ) {
            // Timestamps come from the database clock in milliseconds via
            // unix_timestamp(now(3))*1000, so they do not match the seconds-based modificationTime
            // inside the JSON.
            f9JdbcDao.update(
                "INSERT into author_docs (author_id, tenant_id, author_doc, creation_time, modification_time, deletion_time)  VALUES (?, ?, ?, unix_timestamp(now(3))*1000, unix_timestamp(now(3))*1000, 0) on duplicate key update author_doc = values(author_doc),  modification_time = values(modification_time)",
                new Object[]{ contact.getId(), contact.getTenantId(), authorDoc } );
        }
        catch ( Exception e ) {
            LOGGER.error( "Error while updating author_docs for authorId [{}]", contact.getId(), e );
            throw e;
        }
    }
}
