/*
 * Creates contact rows and their field values in a tenant's customer database, and picks a
 * placeholder phone number per tenant. insertContactByDatabase adds the contact row, stores the
 * generated id on the Author, then writes first name, last name, email and number1 over the same
 * DAO connection through insertContactFields and upsertContactField. Each field write needs the
 * field's type id, taken from a name-to-type lookup over crm_field_info and crm_number_info for
 * the domain's partition. The placeholder number's format comes from a per-tenant cache that reads
 * a flag from the main database and keeps each answer for a day. Each public method logs database
 * failures inside a try block and falls back to a default result.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.mapper.IntlDomainRowMapper;
import com.syratec.agentconsole.model.Author;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

@Service
public class ContactService
{
    /**
     * Placeholder written when a contact has no number1 and the tenant is not flagged for E.164
     * format.
     */
    public static final String DEFAULT_PHONE_NUMBER = "5555550100";
    /**
     * The same placeholder in E.164 form, chosen by getDefaultPhoneNumber for flagged tenants.
     */
    public static final String DEFAULT_E164_PHONE_NUMBER = "+15555550100";

    @Autowired
    TenantsService tenantsService;

    /**
     * 24*60*60 = 86400 seconds, so a tenant's flag is re-read at most once a day.
     */
    private static final int E164_CACHE_EXPIRATION_IN_SECONDS = 24*60*60;
    /**
     * Caches tenant id to E.164 flag; a false returned by the loader after an error is cached like
     * a real answer until it expires.
     */
    private LoadingCache<Long, Boolean> tenantIsE164Enabled = CacheBuilder.newBuilder()
                    .expireAfterWrite(E164_CACHE_EXPIRATION_IN_SECONDS, TimeUnit.SECONDS)
                .build(new CacheLoader<Long, Boolean>()
                {
                    @Override
                    public Boolean load(Long tenantId) throws Exception
                    {
                        // The main-database DAO is closed by try-with-resources even when the
                        // query throws.
                        try (F9JdbcDao vccMainDao = dbSvc.getVccMainDao(tenantId))
                        {
                            // The flag is stored per domain, so the tenant id is first mapped to
                            // its domain id.
                            long domainId = tenantsService.getDomainId(tenantId);

                            // Tests bit 61 of extents.flags and yields 1 or 0, joining extents to
                            // tenant by account and tenant to partition_domains by partition id.
                            String sql = "select if(ex.flags & 1 << 61, 1, 0) as enabled, ex.account_fk , t.id , pd.domain_fk, pd.partition_fk " +
                                    "FROM `extents` ex " +
                                    "         JOIN `tenant` t ON t.account_fk = ex.account_fk " +
                                    "         JOIN `partition_domains` pd ON pd.partition_fk = t.id " +
                                    "WHERE pd.domain_fk = ?;";


                            Boolean  isEnabled = (Boolean)vccMainDao.queryForObject( sql,
                                                    new Object[]{domainId},
                                                    new IntlDomainRowMapper());
                            LOGGER.info("found E164 number format for domainId [{}] is [{}]", domainId, isEnabled);

                            return isEnabled;
                        }
                        catch(Exception e)
                        {
                            LOGGER.error("Error while looking up E164 configuration for tenant [{}]", tenantId, e);

                            // Any failure, including the domain lookup, reads as "not enabled", so
                            // the caller gets the plain ten-digit placeholder.
                            return false;
                        }
                    }
                });


    private static final Logger LOGGER = LoggerFactory.getLogger(ContactService.class);

    IDBAccessService dbSvc;


    public ContactService(IDBAccessService dbSvc)
    {
        this.dbSvc = dbSvc;
    }

    /**
     * Inserts the contact row with created and modified times set to now, then its field rows; on
     * any failure the Author's contact id is set to -1 instead of throwing.
     */
    public void insertContactByDatabase(Long domainId, Long tenantId, String emailFieldName,Author author)
    {
        Long time = System.currentTimeMillis();
        try(F9JdbcDao f9JdbcDao = dbSvc.getVccCustomerDao(tenantId))
        {
                // The first placeholder takes domainId to select the partition table, so the
                // parameter array has one more value than the column list.
                KeyHolder keyHolder = f9JdbcDao.insert(
                        "insert into partition_?_crm (created_time, modified) values (?, ?)",
                        new Object[]{domainId, time, time});
                Long contactId = ((Number)keyHolder.getKey()).longValue();
                // insertContactFields reads the contact id back from the Author, so it must be set
                // before that call.
                author.setVccContactId(contactId);

                insertContactFields(tenantId, domainId, emailFieldName,author,f9JdbcDao);
        }
        catch(Exception e)
        {
            LOGGER.error("Error while inserting contact for tenantId [{}]", tenantId, e);
            // The -1 is also set when a field write fails after the contact row was already
            // inserted.
            author.setVccContactId((long) -1);
        }

    }

    /**
     * Runs the given statement with parameters in the order domainId, value, contactId, field type
     * id, so the SQL must place its placeholders in that order; both the insert and update
     * statements used here do.
     */
    private int upsertContactField( String sql, Long domainId, String value,
                                    Long contactId, String field,
                                    Map<String, String> vccFieldIds,
                                    F9JdbcDao f9JdbcDao)
    {

        if (value != null)
        {
            // If the field name has no entry in the map, get returns null and parseLong throws
            // NumberFormatException, which reaches the caller's catch.
            Long fieldId = Long.parseLong(vccFieldIds.get(field));
            return f9JdbcDao.update(sql, new Object[]{domainId, value, contactId, fieldId});
        }

        // A null value writes nothing and reports 0 rows.
        return 0;
    }

    private void insertContactFields(Long tenantId, Long domainId, String emailFieldName, Author author, F9JdbcDao f9JdbcDao)

    {
        Long contactId = author.getVccContactId();

        // Builds a field name to type id map; if a name appears in both tables, the last row read
        // overwrites the earlier one.
        String q = "select type, name from crm_field_info where partition_fk = ? union select type, name from crm_number_info where partition_fk = ?";
        Map<String, String> vccFieldIds = f9JdbcDao.query(q, new Object[]{domainId, domainId}, rs -> {
            Map<String, String> r = new HashMap<>();
            while (rs.next())
                r.put(rs.getString("name"), rs.getString("type"));
            return r;
        });


        upsertContactField( "insert into partition_?_crm_data (data, crm_fk, type) values (?, ?, ?)", domainId, author.getFname(),
                            contactId, Author.fieldsNames.first_name.toString(), vccFieldIds, f9JdbcDao);


        upsertContactField( "insert into partition_?_crm_data (data, crm_fk, type) values (?, ?, ?)", domainId, author.getLname(),
                            contactId, Author.fieldsNames.last_name.toString(), vccFieldIds, f9JdbcDao);


        upsertContactField( "insert into partition_?_crm_data (data, crm_fk, type) values (?, ?, ?)", domainId, author.getEmail(),
                            contactId, emailFieldName, vccFieldIds, f9JdbcDao);

        // A missing number1 is replaced by the tenant's placeholder, so this row is always
        // written.
        upsertContactField( "insert into partition_?_crm_numbers (number, crm_fk, type) values (?, ?, ?)", domainId,
                            author.getNumber1() == null ? getDefaultPhoneNumber(tenantId) : author.getNumber1(),
                            contactId, Author.fieldsNames.number1.toString(), vccFieldIds, f9JdbcDao);

    }


    /**
     * Same name-to-type lookup as insertContactFields, on its own connection; returns an empty map
     * on error, which makes a later upsertContactField call throw for any field.
     */
    public Map<String, String> getVCCFieldIds(Long domainId,Long tenantId)
    {
        LOGGER.debug("Querying SCC vcc contacts ids");

        try(F9JdbcDao f9JdbcDao = dbSvc.getVccCustomerDao(tenantId))
        {
            return f9JdbcDao.query(
                    "select type, name from crm_field_info where partition_fk = ? union select type, name from crm_number_info where partition_fk = ?",
                    new Object[]{domainId, domainId}, rs ->
                    {
                        Map<String, String> r = new HashMap<>();
                        while (rs.next())
                            r.put(rs.getString("name"), rs.getString("type"));
                        return r;
                    });
        }
        catch(Exception e)
        {
            LOGGER.error("Error while querying VCC Contacts Field IDs for tenantId[{}]", tenantId, e);
            return Collections.emptyMap();
        }
    }

    /**
     * Reads the tenant's configured email field name over a read connection; returns null when the
     * query fails.
     */
    public String getTenantEmailField( Long tenantId)
    {
        LOGGER.debug("Querying SCC tenant's emailCustomField");

        try(F9JdbcDao f9JdbcDao = dbSvc.getSccMainDao(tenantId, DBConnType.READ_CONN))
        {
            return (String) f9JdbcDao.queryForObject("SELECT emailCustomField FROM tenants WHERE id = ?",
                    new Object[]{tenantId},
                    new RowMapper<String>()
            {
                @Override
                public String mapRow(ResultSet rs, int paramInt) throws SQLException
                {
                    return rs.getString("emailCustomField");
                }
            });
        }
        catch(Exception e)
        {
            LOGGER.error("Error while querying emailCustomField", e);
        }

        return null;
    }

    /**
     * Writes only the email value, using the contact id already on the Author; a null email writes
     * nothing.
     */
    public void updateVCCContactEmail(Long domainId, Long tenantId, String emailFieldName, Author author)
    {
        Long contactId = author.getVccContactId();

        try(F9JdbcDao f9JdbcDao = dbSvc.getVccCustomerDao(tenantId))
        {
            final String q = "select type, name from crm_field_info where partition_fk = ? union select type, name from crm_number_info where partition_fk = ?";
            Map<String, String> vccFieldIds = f9JdbcDao.query(q, new Object[]{domainId, domainId}, rs -> {
                Map<String, String> r = new HashMap<>();
                while (rs.next())
                    r.put(rs.getString("name"), rs.getString("type"));
                return r;
            });

            // The statement is an insert, so it adds an email row for the contact rather than
            // changing an existing one.
            upsertContactField( "insert into partition_?_crm_data (data, crm_fk, type) values (?, ?, ?)", domainId, author.getEmail(),
                    contactId, emailFieldName, vccFieldIds, f9JdbcDao);
        }
        catch(Exception e)
        {
            LOGGER.error("Error while querying VCC Contacts Field IDs for tenantId[{}]", tenantId,e);
        }
    }


    /**
     * Field ids are fetched first on a separate connection, then the number is written on a second
     * one.
     */
    public void updateVCCContactNumber1(Long domainId, Long tenantId, Long contactId, String number)
    {
        Map<String, String> vccFieldIds = getVCCFieldIds( domainId, tenantId);

        try(F9JdbcDao f9JdbcDao = dbSvc.getVccCustomerDao(tenantId))
        {

            // An update, so it changes only an existing number1 row for this contact; with no such
            // row it touches 0 rows.
            String sql = "UPDATE partition_?_crm_numbers SET number = ? WHERE crm_fk = ? AND type = ?";

            upsertContactField( sql, domainId,
                            number == null ? getDefaultPhoneNumber(tenantId) : number,
                            contactId, Author.fieldsNames.number1.toString(), vccFieldIds, f9JdbcDao);
        }
        catch(Exception e)
        {
            LOGGER.error("Error while inserting missing fields for contactId [{}]", contactId,e);
        }
    }
    
    public String getDefaultPhoneNumber(Long tenantId)
    {
        try
        {
             // Example: a tenant whose bit 61 is set gets "+15555550100", others "5555550100"; a
             // cache get that throws also yields the plain form.
             return tenantIsE164Enabled.get(tenantId) ? DEFAULT_E164_PHONE_NUMBER : DEFAULT_PHONE_NUMBER;
        }
        catch(Exception e)
        {
            //Default to non-E.164 phone number on error
            LOGGER.error("Error while attempting to determine default phone number  for tenant [{}]", tenantId, e);
            return  DEFAULT_PHONE_NUMBER;
        }

    }

}
