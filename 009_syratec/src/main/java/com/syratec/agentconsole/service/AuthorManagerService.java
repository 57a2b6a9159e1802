/*
 * Builds contact records (Author objects) from a tenant's VCC contact tables and from the SCC
 * author store, and writes author documents back to SCC. VCC rows arrive as (contact id, type,
 * field name, value) pairs from a union of a text-field table and a phone-number table. These are
 * folded into an Author that gets default scores, typed setters for recognised field names and
 * every pair through AddField. The single-contact lookups (by id, by numeric string, by matching
 * phones or email) all finish in getContactByIdInVcc, while getContactByIdsInVcc groups one batch
 * query by contact id. The partition id from the tenant info picks which partition_N tables are
 * read.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.model.VCCContactData;
import com.syratec.agentconsole.db.model.VccDBQuery;
import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.SOLRAuthorRequests;
import com.syratec.agentconsole.model.Tenant;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.profiling.DbProfilerInfo;
import com.syratec.db.profiling.DbProfilerSvc;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.model.IdGenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public final class AuthorManagerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorManagerService.class);

    /**
     * Read once at class load; only formatETTime uses it, to set the width of elapsed-time fields
     * in debug logs.
     */
    private static DbProfilerInfo dbProfilerInfo = DbProfilerSvc.getInstance().getProfilerInfo();

    /**
     * Requires one or more digits and nothing else, so "", "-5" and "12a" all fail.
     */
    private final static Pattern NUMBER = Pattern.compile("^\\d+$");
    /**
     * Every row comes out as (contact id, type, name, value), with text fields from crm_data and
     * phone numbers from crm_numbers, each named through its info table. The placeholders take the
     * partition number for the table names and the contact id, both passed to VCCDataService by
     * getContactByIdInVcc.
     */
    private final static String VCC_CONTACT_QUERY =
        "select d.crm_fk, d.type, i.name, d.data from crm_field_info i "
            + "inner join partition_?_crm_data d ON i.type = d.type where d.crm_fk = ? "
            + "union select d.crm_fk, d.type, i.name, d.number as data from crm_number_info i "
            + "inner join partition_?_crm_numbers d ON i.type = d.type where d.crm_fk = ? ";

    @PostConstruct
    public void init() {
        LOGGER.debug("Initializing AuthorManagerService...");
    }

    /**
     * Looks up a VCC contact by its VCC id, or by a numeric contactId when no VCC id is given.
     * @param tenantId
     * @param contactId
     * @param vccContactId
     * @return the contact, or null if contactId is not numeric
     */
    public Author getVCCContact(long tenantId, String contactId, long vccContactId) {
        LOGGER.debug("contactId[{}] vccContactId[{}]", contactId, vccContactId);

        // A positive vccContactId takes precedence; with 0 or less, contactId is used. For
        // example, (0, "1234") looks up 1234, and (0, "abc") returns null without querying.
        if (vccContactId > 0) {
            return this.getContactByIdInVcc(tenantId, vccContactId);
        } else {
            if (NUMBER.matcher(contactId).matches()) {
                // A digit string above Long.MAX_VALUE, such as one of 20 digits, passes the
                // pattern but makes Long.valueOf throw NumberFormatException.
                return this.getContactByIdInVcc(tenantId, Long.valueOf(contactId));
            } else {
                return null;
            }
        }
    }

    /**
     * Loads several contacts with one query and returns one Author per contact id that has at
     * least one row. Ids without rows are absent, and the order follows the HashMap, not
     * contactIds.
     */
    public static Collection<Author> getContactByIdsInVcc(
            long tenantId,
            List<Long> contactIds,
            Map<String, String> mapOfVCCFieldIds,
            String emailCustomField,
            String emailCustomFieldId) {
        Map<Long, Author> authors = new HashMap<>();
        // Returning early avoids building an "in ()" clause with nothing in it.
        if (contactIds.isEmpty()) {
            return authors.values();
        }

        // For example, [3, 7, 9] becomes "3,7,9" for both IN clauses below.
        String ids = contactIds.stream().map(Object::toString).collect(Collectors.joining(","));

        LOGGER.debug("VCC Contact Ids [{}]", ids);

        Tenant tenant = SccAppContextUtil.getService(TenantsService.class).getTenant(tenantId);

        // Same union as VCC_CONTACT_QUERY, but the partition id is written into the table names
        // and a join to the partition's crm table adds its modified column as modificationTime.
        StringBuilder query = new StringBuilder("select d.crm_fk, d.type, i.name, d.data, pc.modified as modificationTime ")
            .append("from crm_field_info i ")
            .append(" inner join partition_").append(tenant.getFive9partitionid()).append("_crm_data d ON i.type = d.type ")
            .append("inner join partition_").append(tenant.getFive9partitionid()).append("_crm pc on d.crm_fk = pc.id ")
            .append("where d.crm_fk in (").append(ids).append(") ")

            .append("union ").append("select d.crm_fk, d.type, i.name, d.number as data, pc.modified as modificationTime ")
            .append("from crm_number_info i ")
            .append(" inner join partition_").append(tenant.getFive9partitionid()).append("_crm_numbers d ON i.type = d.type ")
            .append("inner join partition_").append(tenant.getFive9partitionid()).append("_crm pc on d.crm_fk = pc.id ")
            .append("where d.crm_fk in (").append(ids).append(")") ;

        Collection<VCCContactData> items = SccAppContextUtil.getService(VCCDataService.class).getVCCContactDataByIds(tenantId, query.toString());
        for (VCCContactData item : items) {
            Long id = item.getContactId();
            // Rows for one contact may arrive in any order. The first row seen creates the Author,
            // and later rows for the same id add fields to it.
            Author author = authors.get(id);
            if (author == null) {
                // The Author id comes from IdGenerator.generate(), not from the VCC contact id,
                // which is kept separately through setVccContactId.
                author = new Author(
                    String.valueOf(tenant.getId()),
                    IdGenerator.generate(),
                    String.valueOf(tenant.getFive9domainId()),
                    mapOfVCCFieldIds,
                    emailCustomField,
                    emailCustomFieldId
                );
                // Taken from the first row only; every row of one contact joins the same crm row,
                // so all of them carry the same modified value.
                author.setModificationTime(item.getModificationTime());
                author.setVccContactId(id);
                // default values for the SCC Author object
                author.setInfluenceScore("0");
                author.setSpamScore("0");
                author.setEnterpriseScore("0");
                author.setGender("0");
                author.setBirthDate("0");
                author.setTimezone("");
                author.setLocale("");
                author.setLocationName("");
                author.setBio("");

                authors.put(id, author);
            }

            // A row name that matches one of these constant names also fills the typed property.
            // Every row, matched or not, still goes into the generic fields through AddField. No
            // email setter is applied here.
            if (Author.fieldsNames.first_name.name().equals(item.getName())) {
                author.setFname(item.getData());
            }
            if (Author.fieldsNames.last_name.name().equals(item.getName())) {
                author.setLname(item.getData());
            }
            if (Author.fieldsNames.number1.name().equals(item.getName())) {
                author.setNumber1(item.getData());
            }
            if (Author.fieldsNames.number2.name().equals(item.getName())) {
                author.setNumber2(item.getData());
            }
            if (Author.fieldsNames.number3.name().equals(item.getName())) {
                author.setNumber3(item.getData());
            }
            author.AddField(item.getName(), item.getData());
        }

        return authors.values();
    }


    /**
     * getContactByIdInVcc method retrieves a single VCC Contact Data Item
     * @param tenantId
     * @param contactId
     * @return
     */
    public static Author getContactByIdInVcc(long tenantId, long contactId) {
        // Stays null when the query returns no rows.
        Author author = null;
        long startTS = System.currentTimeMillis();

        // Supplies the partition id for the query and the domain id for the new Author.
        Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);

        Collection<VCCContactData> items = SccAppContextUtil.getService(VCCDataService.class)
            .getVCCContactData(tenantId, VCC_CONTACT_QUERY, contactId, five9TenantInfo.getFive9partitionid());
        // -1 marks "not yet set". It takes the crm_fk of the first row, which the query's where
        // clause ties to contactId.
        long lvContactId = -1L;
        Map<String, String> vccContactMap = new HashMap<>();
        // The tenant-specific field name whose value becomes the Author's email in the loop below.
        String emailFieldName = SOLRAuthorRequests.getEmailField(String.valueOf(tenantId));
        for (VCCContactData item : items) {
            if (lvContactId < 0) {
                lvContactId = item.getContactId();
            }
            // Keyed by field name, so when two rows share a name (for example, in both the text
            // and the number table), the later row's value wins.
            vccContactMap.put(item.getName(), item.getData());
        }

        if (vccContactMap.size() > 0) {
            author = createAuthor(tenantId, five9TenantInfo.getFive9domainid());
            author.setVccContactId(lvContactId);
            for (Map.Entry<String, String> entry : vccContactMap.entrySet()) {
                if (VccDBQuery.FIELDNAMES.first_name.name().equals(entry.getKey())) {
                    author.setFname(entry.getValue());
                }
                if (VccDBQuery.FIELDNAMES.last_name.name().equals(entry.getKey())) {
                    author.setLname(entry.getValue());
                }
                if (VccDBQuery.FIELDNAMES.number1.name().equals(entry.getKey())) {
                    author.setNumber1(entry.getValue());
                }
                if (VccDBQuery.FIELDNAMES.number2.name().equals(entry.getKey())) {
                    author.setNumber2(entry.getValue());
                }
                if (VccDBQuery.FIELDNAMES.number3.name().equals(entry.getKey())) {
                    author.setNumber3(entry.getValue());
                }
                if (emailFieldName.equals(entry.getKey())) {
                    author.setEmail(entry.getValue());
                }
                author.AddField(entry.getKey(), entry.getValue());
            }
            // Called after the loop, once first and last name and all other fields have been set.
            author.setAuthorName();

            LOGGER.debug("contactId[{}], author[{}], elapsedTime[{}] - FOUND in VCC DB",
                contactId, author.getId(), formatETTime(System.currentTimeMillis() - startTS));
        } else {
            LOGGER.debug("contactId[{}], elapsedTime[{}] - NOT FOUND in VCC DB",
                contactId, formatETTime(System.currentTimeMillis() - startTS));
        }
        return author;
    }

    /**
     * Two steps: VCCDataService turns the phones and email into one contact id, then
     * getContactByIdInVcc loads the full contact. Returns null when no id is found. The logged
     * elapsed time covers both steps.
     */
    public Author findMatchingVCCContact(long tenantId, String phone1, String phone2, String phone3, String email) {
        Author author = null;
        long startTS = System.currentTimeMillis();
        Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);

        Long contactId = SccAppContextUtil.getService(VCCDataService.class).
            getMatchingVCCContactId(tenantId,
                five9TenantInfo.getFive9partitionid(), phone1, phone2, phone3, email);

        if (contactId != null) {
            LOGGER.debug("phones[{}, {}, {}], email[{}] - contact found in VCC DB", phone1, phone2, phone3, email);
            author = this.getContactByIdInVcc(tenantId, contactId);
        } else {
            LOGGER.debug("phones[{}, {}, {}], email[{}] - NOT FOUND in VCC DB", phone1, phone2, phone3, email);
        }

        LOGGER.debug("elapsedTime: {}, phones[{}, {}, {}], email[{}]",
            formatETTime(System.currentTimeMillis() - startTS), phone1, phone2, phone3, email);

        return author;
    }

    /**
     * getContactByEmail method retrieves a single Author object whose email
     * matches the specified email from the VCC customer database of the
     * provided tenantId.
     *
     * @param tenantId
     * @param domainId
     * @param email
     * @return Initialized Author object, or null if no object exists for specified
     * tenantId and email.
     */
    public Author getContactByEmailInVcc(long tenantId, long domainId, String email) {
        // The domain used for the result comes from the tenant info inside
        // getAuthorByEmailInVccCustDB.
        Author rv = getAuthorByEmailInVccCustDB(tenantId, email);
        return rv;
    }

    /**
     * Loads a non-deleted SCC author by email.
     */
    public Author getContactByEmailInScc(long tenantId, long domainId, String email) {
        long startTS = System.currentTimeMillis();

        // deletionTime=0 keeps only non-deleted authors. The left join still returns an author
        // that has no contacts row.
        String lvQuery = "SELECT a.*, c.* " +
            "FROM author a " +
            "left join contacts c on a.personId=c.personId " +
            "WHERE a.tenantid = ? AND a.email = ? AND a.deletionTime=0";

        Author author = SccAppContextUtil.getService(SCCDataService.class).loadAuthorByEmail(tenantId, lvQuery, domainId, email);

        if (author != null) {
            LOGGER.debug("Found authorId[{}], elapsedTime: {}",
                author.getId(), formatETTime(System.currentTimeMillis() - startTS));
        }

        return author;
    }

    /**
     * Finds the SCC author owning the social account with the given handle and type.
     */
    public Author getContactBySocialInScc(long tenantId, long domainId, String handle, String type) {
        long startTS = System.currentTimeMillis();

        Author author = null;
        // Resolves the social account to an author id first. The author is loaded only when that
        // lookup returns an id, otherwise the result is null.
        String authorId = SccAppContextUtil.getService(SCCDataService.class)
            .getAuthorIdFromAccountByHandleAndType(tenantId, handle, type);

        if (authorId != null) {
            author = SccAppContextUtil.getService(SCCDataService.class).loadAuthorById(tenantId, domainId, authorId);
        }

        LOGGER.debug("elapsedTime[{}], handle[{}], type[{}]",
            formatETTime(System.currentTimeMillis() - startTS), handle, type);

        return author;
    }

    /**
     * Used by the single-contact VCC path. getContactByIdsInVcc sets the same defaults on Authors
     * it builds with its other constructor.
     */
    public static Author createAuthor(long tenantId, long domainId) {
        // New Author to hold Contact from VCC
        Author author = new Author(tenantId + "", domainId + "");
        // default values for the SCC Author object
        author.setInfluenceScore("0");
        author.setSpamScore("0");
        author.setEnterpriseScore("0");
        author.setGender("0");
        author.setBirthDate("0");
        author.setTimezone("");
        author.setLocale("");
        author.setLocationName("");
        author.setBio("");

        return author;
    }

    /**
     * Get author contact from customer's VCC DB by email address
     * @param tenantId
     * @param email
     * @return Author
     */
    private Author getAuthorByEmailInVccCustDB(long tenantId, String email) {

        Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);

        // Matches text rows whose value equals the email, restricted to fields of data_type 9, and
        // adds fname and lname from type 1 and type 2 rows through left joins. The inner join to
        // crm_numbers drops contacts that have no number and repeats a contact once per number.
        // The ORDER BY puts a field named exactly 'email' first, and LIMIT 1 keeps a single row.
        // Four partition placeholders come first, then the email.
        String query =
            "SELECT i.crm_fk, i.data as email, n.number, d1.data AS fname, d2.data AS lname " +
                "FROM crm_field_info cfii " +
                "  INNER JOIN partition_?_crm_data i ON cfii.type = i.type AND cfii.data_type = 9 " +
                "  JOIN partition_?_crm_numbers n ON n.crm_fk = i.crm_fk " +
                "  LEFT JOIN partition_?_crm_data d1 ON d1.crm_fk = i.crm_fk AND d1.type = 1 " +
                "  LEFT JOIN partition_?_crm_data d2 ON d2.crm_fk = i.crm_fk AND d2.type = 2 " +
                "WHERE i.data = ? " +
                "ORDER BY cfii.name = 'email' DESC " +
                "LIMIT 1";

        return SccAppContextUtil.getService(VCCDataService.class).
            getVCCContactByEmail(tenantId, query, email, five9TenantInfo.getFive9partitionid(), five9TenantInfo.getFive9domainid());
    }

    public void upsertAuthorDocument(Author _author) {
        if (_author == null) {
            LOGGER.error("Author cannot be null!");
            return;
        }
        // getTenantId is a string here, so a non-numeric value throws NumberFormatException before
        // any query runs.
        long tenantId = Long.parseLong(_author.getTenantId());
        LOGGER.debug("contactId[{}]", _author.getId());

        // Both times are epoch milliseconds (unix_timestamp(now(3)) * 1000). On a duplicate key,
        // only author_doc and modification_time are overwritten, so creation_time and
        // deletion_time keep their stored values.
        final String upsertQuery =
            "insert into author_docs " +
                " (author_id, tenant_id, author_doc, creation_time, modification_time, deletion_time) " +
                " values(?, ?, ?, unix_timestamp(now(3))*1000, unix_timestamp(now(3))*1000, 0) " +
                " on duplicate key update author_doc = values(author_doc), modification_time = values(modification_time)";

        String author_doc = _author.toContactJSON().toString();

        SccAppContextUtil.getService(SCCDataService.class)
            .updateSCCWithQuery(tenantId, upsertQuery, _author.getId(), tenantId, author_doc);
    }

    public String getSccContactIdByVccId(String vccContactId, long domainId, long tenantId) {
        LOGGER.debug("Getting SCC contact mapping for tenantId[{}], contactId[{}]",
            tenantId, vccContactId);

        // Maps a VCC contact id, scoped by domain, to the personId of a non-deleted SCC author.
        final String sccContactQuery = "SELECT a.personId FROM author a " +
            "left join contacts c on a.personId = c.personId " +
            "WHERE c.five9Id = ? AND c.five9domainId = ? AND a.deletionTime=0";

        return SccAppContextUtil.getService(SCCDataService.class)
            .getSccContactIdByVccId(tenantId, sccContactQuery, domainId, vccContactId);
    }

    private static String formatETTime(long ts) {
        // Left-justifies the value in a field of the configured width; with a width of 6, 42
        // becomes "42    ".
        return String.format("%-" + dbProfilerInfo.getETFormatSpaceCount() + "d", ts);
    }
}
