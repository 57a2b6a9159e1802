/*
 * Bridges author contacts between a Solr index, where each author is a parent document with
 * account and note child documents, and SQL tables reached through SCCDataService and
 * AuthorManagerService. The public search methods build a query string and pass it to
 * searchContact, which runs a block-join query; parseDocument then turns each returned
 * SolrDocument into an Author. createSolrInputDocumentFromContact goes the other way, building a
 * parent document with child documents from an Author. The remaining methods run parameterised SQL
 * through services fetched from SccAppContextUtil on each call. No state is held beyond the logger
 * and constants, so the methods can be called in any order.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.db.model.VCCContactField;
import com.syratec.agentconsole.service.AuthorManagerService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class SOLRAuthorRequests 
{
    private SOLRAuthorRequests() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(SOLRAuthorRequests.class);
    /**
     * Fields whose names start with this prefix hold field ids, not values, and parseDocument
     * routes them to AddFieldId instead of AddField.
     */
    private final static String FIELD_ID_PREFIX = "FIELD_NAME_ID_";
    
    public static CloudSolrClient getSOLRConnection(String zkHosts, String tenantId)
    {
        return null;
    }
    
    
    /**
     * Accepts null, so callers can pass a client that was never created; a failing shutdown is
     * logged and not rethrown.
     */
    public static void close(CloudSolrClient cloudSolrClient)
    {
        try
        {
            if(cloudSolrClient!=null)
            {
                cloudSolrClient.shutdown();
            }
        }
        catch(Exception e)
        {
            LOGGER.error("SOLRAuthorRequests::close() - Exception[{}] ",e.getMessage(),e);
        }
    }
    
    /**
     * Creates a core whose name and instance directory are both the given collection name; any
     * failure is logged and swallowed, so the caller gets no signal that creation failed.
     */
    public static void createCollection(String zkHosts, String collectionName)
    {
        CloudSolrClient cloudSolrClient = null;
        try
        {
            cloudSolrClient = new CloudSolrClient(zkHosts);
            CoreAdminRequest.Create aCreateRequest = new CoreAdminRequest.Create();
            aCreateRequest.setCoreName(collectionName);
            aCreateRequest.setInstanceDir(collectionName);
            
            aCreateRequest.process(cloudSolrClient);
        }
        catch(Exception e)
        {
            LOGGER.error("SOLRAuthorRequests::createCollection() - Exception[{}] ",e.getMessage(),e);
        }
        finally
        {
            // Runs on success and on failure, so the client built above is always shut down.
            close(cloudSolrClient);
        }
    }
    
    /**
     * Parses the tenant and domain ids as longs with no catch, so a non-numeric id throws
     * NumberFormatException to the caller. A mapping is added only when none exists yet for this
     * VCC id, using the author's own id as the SCC contact id.
     */
    public static void sccToVccMapping(Author contact) 
    {
        long tenantId = Long.parseLong(contact.getTenantId());
        long domainId = Long.parseLong(contact.getFive9DomainId());
        long vccContactId = contact.getVccContactId();
        
        String sccContactId = getAuthorManagerService().getSccContactIdByVccId("" + vccContactId, domainId, tenantId);
        if (sccContactId == null) {
            SOLRAuthorRequests.insertSccToVccIdMapping(contact.getId(), vccContactId, domainId, tenantId);
        }
        
    }
  
   
    
     /**
      * regEx is passed to Solr unescaped, so it is read as query syntax; for example "john*"
      * becomes "allFields:john*". A null regEx, a failed search or an exception gives null, while
      * no matches give an empty list. Documents that parseDocument rejects are dropped silently.
      */
     public static List<Author> searchContacts(CloudSolrClient cloudSolrClient, String tenantId, String regEx, int size) 
     {
        try 
        {
            if(regEx == null)
                return null;
            
            String searchQuery = "allFields:"+regEx;  
            LOGGER.debug("searchContacts tenantId[{}] regEx[{}]",tenantId,searchQuery);
                    
            SolrDocumentList solrList = searchContact(cloudSolrClient, searchQuery, size);
            if(solrList==null)
            {
                return null;
            }   
            List<Author> listOfauthors = new LinkedList<>();
            for(SolrDocument currentDoc:solrList)
            {
                Author currentAuthor = parseDocument(tenantId, currentDoc);
                if(currentAuthor==null)
                {
                    continue;
                }
                listOfauthors.add(currentAuthor);
            }
            return listOfauthors;
        } 
        catch (Exception e) 
        {
            LOGGER.error("SOLRAuthorRequests::searchContacts() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }

    
    public static Author getContact(CloudSolrClient cloudSolrClient, String tenantId, String authorId) {
        try {
            if(authorId == null)
                return null;
            
            // Escaping keeps ids containing Solr syntax characters such as ':' or '-' from being
            // read as operators.
            String searchQuery = "id:"+ClientUtils.escapeQueryChars(authorId); 
            LOGGER.debug(String.format("SOLRAuthorRequests: getContact tenantId[%s] searchQuery[%s]",tenantId,searchQuery));
                    
            // Asks for one row, so only the first matching author is parsed.
            SolrDocumentList solrList = searchContact(cloudSolrClient, searchQuery,1);
            if(solrList==null || solrList.isEmpty() || solrList.get(0)==null )
            {
                return null;
            }
            return parseDocument(tenantId, solrList.get(0));
            
        } 
        catch (Exception e) 
        {
            LOGGER.error("SOLRAuthorRequests::getContact() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }
    

    /**
     * Returns a map keyed by author id, so duplicate ids in the input collapse into a single
     * entry. Null ids are skipped.
     */
    public static Map<String,Author> getContacts(CloudSolrClient cloudSolrClient, String tenantId, List<String> contactsIds) 
    {
        try 
        {
            if(contactsIds == null)
                return null;
              
            // starts with a dummy id so every real id can be appended with " OR "
            String searchQuery = "id:(-44444444444444444444444446556";
            for(String currentContactId:contactsIds)
            {
                if(currentContactId == null)
                    continue;
                // For ids "a" and "b" the query ends in " OR a OR b )"; each id is escaped, as in
                // getContact.
                searchQuery+= (" OR "+ClientUtils.escapeQueryChars(currentContactId)+"");
            }
            searchQuery+=" )";
            
            LOGGER.debug(String.format("SOLRAuthorRequests: getContacts tenantId[%s] searchQuery[%s]",tenantId,searchQuery));
                    
            // Caps the result at 200 rows, so at most 200 authors come back even when more ids are
            // passed.
            SolrDocumentList solrList = searchContact(cloudSolrClient, searchQuery, 200);
            if(solrList==null)
            {
                return null;
            }   
            Map<String,Author> mapOfauthors = new ConcurrentHashMap<>();
            for(SolrDocument currentDoc:solrList)
            {
                Author currentAuthor = parseDocument(tenantId, currentDoc);
                if(currentAuthor==null)
                {
                    continue;
                }
                mapOfauthors.put(currentAuthor.getId(),currentAuthor);
            }
            return mapOfauthors;
            
        } 
        catch (Exception e) {
            LOGGER.error("SOLRAuthorRequests::getContacts() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }
    
    
    /**
     * A tenant id of "-1" returns null before any database lookup. A null tenant id throws inside
     * the try and also yields null.
     */
    public static Author getAuthorByEmail(CloudSolrClient cloudSolrClient, String tenantId, String email)
    {
        try 
        {
            if(email == null)
                return null;
            
            if(tenantId.equalsIgnoreCase("-1"))
            {
                return null;
            }
            // Looks up the tenant's configured email field name, falling back to "email", so with
            // no custom field the query is "email:" followed by the escaped value.
            String emailField = getEmailField(tenantId);
            String searchQuery = emailField+":"+ClientUtils.escapeQueryChars(email);
            LOGGER.debug(String.format("SOLRAuthorRequests: getAuthorByEmail  tenantId[%s] searchQuery[%s]",tenantId,searchQuery));
                    
            SolrDocumentList solrList = searchContact(cloudSolrClient, searchQuery,1);
            if(solrList==null || solrList.isEmpty() )
            {
                return null;
            }
            LOGGER.debug(String.format("RES FOUND %s",solrList));
            LOGGER.debug(String.format("  item 0 %s",solrList.get(0)));
            return parseDocument(tenantId, solrList.get(0));
            
        } 
        catch (Exception e) 
        {
            LOGGER.error("SOLRAuthorRequests::getAuthorByEmail() - Exception[{}] ", e.getMessage(), e);
        }
        return null;
    }
        
    // Block-join query: matches parent author documents and returns their account children.
    private static SolrDocumentList searchContact(CloudSolrClient cloudSolrClient, String searchQuery, int size)
    {
        try
        {
            // The parent parser takes its parent filter from the parentq parameter set below, so
            // the caller's query only has to select author documents.
            String query = "{!parent which=$parentq}";
            String parentQuery = new StringBuilder().append(searchQuery).append(" AND objtype:author").toString();
            // The [child] transformer attaches to each author only the children that are accounts
            // and do not have type none. Documents from this query therefore carry no note
            // children.
            String fieldList = "*,[child parentFilter=objtype:author childFilter=\"objtype:account AND NOT type:none\"]";
           
            LOGGER.debug(  "searchContact:: Query [{}] parentq [{}]", query, parentQuery );
            LOGGER.debug(  "searchContact:: fieldList [{}]", fieldList );

            SolrQuery solrQuery = new SolrQuery();
            solrQuery.setQuery( query );
            solrQuery.set( "parentq", parentQuery );
            // The filter query restricts results to author documents, so no child document is
            // returned as a top-level hit.
            solrQuery.addFilterQuery( "objtype:author" );
            solrQuery.set( "defType", new String[] { "edismax" } );
            solrQuery.setParam( "fl", new String[] { fieldList } );

            solrQuery.setStart( 0 );
            // The caller's size becomes the row limit, starting from the first hit.
            solrQuery.setRows(size);
                
            QueryResponse response = cloudSolrClient.query( solrQuery );
            if ( response != null && response.getResults()!= null)
            {
                LOGGER.debug(String.format("searchContact:: we found [%s] results.",response.getResults().getNumFound()));
                return response.getResults();
            }
            else
                LOGGER.debug(String.format("searchContact:: ATTENTION: the response from the server is null."));
        }
        catch (SolrServerException ex)
        {
            LOGGER.error("SOLRAuthorRequests::searchContact() - Exception[{}] ", ex.getMessage(), ex);
        }
        return null;
    }
    
    
    
    /**
     * Returns null for a null document, a document without field names, or a document whose fields
     * leave the tenant id or the id at the "-1" placeholder. Any unexpected exception is also
     * logged and returns null.
     */
    public static Author parseDocument(String tenantId,SolrDocument contactsList) 
    {
        try
        {
            if(contactsList==null)
            {
                return null;
            }
            Collection<String> fieldNames = contactsList.getFieldNames();
            if (fieldNames == null) {
                return null;
            }
            String defaultId = "-1";
            // A tenant with no tenant info gives a null domain id, which is passed to the Author
            // constructor unchanged.
            String domainId = getDomainIdFromTenantId(tenantId);

            Author solrauthor = new Author(tenantId,defaultId,domainId); 
            for (String fieldName : fieldNames) {
                // Errors are caught per field, so one bad field is logged and skipped while the
                // remaining fields are still copied.
                try {
                    Collection<Object> fieldValueCollection = contactsList.getFieldValues(fieldName);
                    // Multi-valued fields are added once per value, each converted with
                    // String.valueOf.
                    for (Object fieldValue : fieldValueCollection) 
                    {
                        LOGGER.debug(String.format("  --> fieldName %s fieldValue %s" , fieldName ,fieldValue));
                        if(!fieldName.startsWith(FIELD_ID_PREFIX))
                            solrauthor.AddField(fieldName, String.valueOf(fieldValue));
                        else
                        {
                            String fieldId = String.valueOf(fieldValue);
                            solrauthor.AddFieldId(fieldName, fieldId);
                        }
                    }
                } 
                catch (Exception e) 
                {
                    LOGGER.error("SOLRAuthorRequests::parseDocument() - Exception[{}] ", e.getMessage(), e);
                }
            }

            //check is mandatory field set.
            if (solrauthor.getTenantId().equalsIgnoreCase(defaultId)) {
                return null;
            }
            //check is mandatory field set.
            if (solrauthor.getId().equalsIgnoreCase(defaultId)) {
                return null;
            }

            // handle child documents.
            List<SolrDocument> childDocs = contactsList.getChildDocuments();
            if(childDocs!=null)
            {    
                for(SolrDocument childDoc:childDocs)
                {
                    // The casts assume these child fields are stored as strings; a non-string
                    // value throws, and the outer catch then drops the whole author.
                    String objtype = (String)childDoc.getFieldValue("objtype");
                    String childId = (String)childDoc.getFieldValue("id");
                    if( "account".equalsIgnoreCase(objtype))
                    {
                        String type = (String)childDoc.getFieldValue("type");
                        // Skips the placeholder account that createSolrInputDocumentFromContact
                        // writes for authors without accounts.
                        if("None".equals(type))
                            continue;
                        
                        SOLRAuthorAccount account = new SOLRAuthorAccount();
                        account.putField(SOLRAuthorAccount.fieldsNames.id.name(), childId);
                        account.putField(SOLRAuthorAccount.fieldsNames.type.name(), type);
                        account.putField(SOLRAuthorAccount.fieldsNames.handle_name.name(), (String)childDoc.getFieldValue("handle_name"));
                        account.putField(SOLRAuthorAccount.fieldsNames.handle_id.name(), (String)childDoc.getFieldValue("handle_id"));
                        account.putField(SOLRAuthorAccount.fieldsNames.image_url.name(), (String)childDoc.getFieldValue("image_url"));
                        // These two fields have their own catch, so a non-string update_time or
                        // relation leaves only that field unset and the account is still added.
                        try
                        {
                            account.putField(SOLRAuthorAccount.fieldsNames.update_time.name(), (String)childDoc.getFieldValue("update_time"));
                        }
                        catch(Exception e)
                        {
                            
                        }
                        try
                        {
                            account.putField(SOLRAuthorAccount.fieldsNames.relation.name(), (String)childDoc.getFieldValue("relation"));
                        }
                        catch(Exception e)
                        {
                            
                        }
                        
                        account.putField(SOLRAuthorAccount.fieldsNames.profile_url.name(), (String)childDoc.getFieldValue("profile_url"));
                    
                        solrauthor.addAccounts(account);
                    }
                    else if( "note".equalsIgnoreCase(objtype))
                    {
                        SOLRNote note = new SOLRNote();
                        note.putField(SOLRNote.fieldsNames.id.name(), childId);
                        note.putField(SOLRNote.fieldsNames.social_item_id.name(), (String)childDoc.getFieldValue("social_item_id"));
                        note.putField(SOLRNote.fieldsNames.note.name(), (String)childDoc.getFieldValue("note"));
                        // As for accounts, a cast failure on either timestamp leaves only that
                        // field unset and does not drop the note.
                        try
                        {
                            note.putField(SOLRNote.fieldsNames.creation_time.name(), (String)childDoc.getFieldValue("creation_time"));
                        }
                        catch(Exception e)                                    
                        {
                            
                        }
                        try
                        {
                            note.putField(SOLRNote.fieldsNames.modification_time.name(), (String)childDoc.getFieldValue("modification_time"));
                        }
                        catch(Exception e)                                    
                        {
                            
                        }
                        note.putField(SOLRNote.fieldsNames.author_id.name(), (String)childDoc.getFieldValue("author_id"));
                        note.putField(SOLRNote.fieldsNames.author.name(), (String)childDoc.getFieldValue("author"));
                        note.putField(SOLRNote.fieldsNames.name.name(), (String)childDoc.getFieldValue("name"));
                        note.putField(SOLRNote.fieldsNames.agent_id.name(), (String)childDoc.getFieldValue("agent_id"));
                        
                        solrauthor.addNote(note);
                    }
                }
            }

            LOGGER.debug("Returning solrauthor [{}]",solrauthor);
            
            return solrauthor;
        }
        catch(Exception e)
        {
            LOGGER.error("SOLRAuthorRequests::parseDocument() - Exception[{}] ",e.getMessage(),e);
        }
        return null;
        
    }

            
    
    /**
     * Returns null for a null contact or on any exception, which is logged.
     */
    public static SolrInputDocument createSolrInputDocumentFromContact(Author contact)
    {
        try
        {
            SolrInputDocument contactDoc = new SolrInputDocument();
            
            if(contact==null)
            {
                return null;
            }
            

            LOGGER.debug(String.format("createSolrInputDocumentFromContact: Author[%s]  Fields[%d]",
                                                contact.getId(),contact.getMapOfFields().size()));

            Map<String, String> mapOfFields = contact.getMapOfFields();
            for (Map.Entry<String, String> fields : mapOfFields.entrySet()) 
            {
                String key = fields.getKey();
                Object value = fields.getValue();
                // The generic "email" key is stored under the tenant's custom email field name, so
                // the index uses the same field that getAuthorByEmail searches.
                if( key.equalsIgnoreCase("email"))
                {
                    key = contact.getEmailCustomField();
                }
                contactDoc.setField(key, value);
            }

            Map<String, String> mapOfFieldsIds = contact.getMapOfFieldsIds();
            for (Map.Entry<String, String> fieldsId : mapOfFieldsIds.entrySet())
            {
                String key = fieldsId.getKey();
                String id = fieldsId.getValue();
                // Any id key containing "email" or the custom field name gets the custom email
                // field id instead of its stored id.
                if( key.contains("email") || key.contains(contact.getEmailCustomField()))
                {
                    id = contact.getEmailCustomFieldId();
                }
                contactDoc.setField(key, id);
            }

            // Each account becomes a child document with objtype account. If there are no
            // accounts, a single placeholder child is added instead.
            if(contact.getAccounts()!=null && contact.getAccounts().isEmpty()==false)
            {
                for(SOLRAuthorAccount account:contact.getAccounts())
                {
                    SolrInputDocument contactSocialAccounts = new SolrInputDocument();
                    contactSocialAccounts.setField("id", account.getField(SOLRAuthorAccount.fieldsNames.id.name()));
                    contactSocialAccounts.setField("objtype", "account");
                    contactSocialAccounts.setField("type", account.getField(SOLRAuthorAccount.fieldsNames.type.name()));
                    contactSocialAccounts.setField("handle_name", account.getField(SOLRAuthorAccount.fieldsNames.handle_name.name()));
                    contactSocialAccounts.setField("handle_id", account.getField(SOLRAuthorAccount.fieldsNames.handle_id.name()));
                    contactSocialAccounts.setField("image_url", account.getField(SOLRAuthorAccount.fieldsNames.image_url.name()));
                    contactSocialAccounts.setField("update_time", account.getField(SOLRAuthorAccount.fieldsNames.update_time.name()));
                    contactSocialAccounts.setField("relation", account.getField(SOLRAuthorAccount.fieldsNames.relation.name()));
                    contactSocialAccounts.setField("profile_url", account.getField(SOLRAuthorAccount.fieldsNames.profile_url.name()));
                    contactDoc.addChildDocument(contactSocialAccounts);
                }
            }
            else
            {
                SolrInputDocument contactSocialAccounts = new SolrInputDocument();
                // The placeholder's id is the author id plus ".0", for example "abc.0", and its
                // type "None" lets parseDocument skip it and the search child filter exclude it.
                contactSocialAccounts.setField("id", contact.getId()+".0");
                contactSocialAccounts.setField("objtype", "account");
                contactSocialAccounts.setField("type", "None");
                contactDoc.addChildDocument(contactSocialAccounts);
            }
            
            // Notes with a null, empty or "-1" id are skipped, so notes that were never given an
            // id are not indexed.
            for(SOLRNote note:contact.getNotes())
            {
                SolrInputDocument noteDoc = new SolrInputDocument();
                String noteId = note.getField(SOLRNote.fieldsNames.id.name());
                if(noteId == null || noteId.length()==0 || "-1".equals(noteId))
                    continue;
                noteDoc.setField("id", noteId);
                noteDoc.setField("objtype", "note");
                String creationTime = note.getField(SOLRNote.fieldsNames.creation_time.name());
                // An existing creation time is kept; otherwise the current time in whole seconds
                // is used, for example 12345678 ms gives 12345.
                noteDoc.setField("creation_time", creationTime != null && creationTime.length() > 0 ? creationTime : System.currentTimeMillis()/1000);
                // The modification time is always reset to now, in seconds, whenever the document
                // is rebuilt.
                noteDoc.setField("modification_time", System.currentTimeMillis()/1000);
                noteDoc.setField("note", note.getField(SOLRNote.fieldsNames.note.name()));
                noteDoc.setField("social_item_id", note.getField(SOLRNote.fieldsNames.social_item_id.name()));
                // author_id comes from the contact, not from the note, so each note child points
                // to the parent it is written under.
                noteDoc.setField("author_id", contact.getId());
                noteDoc.setField("name", note.getField(SOLRNote.fieldsNames.name.name()));
                noteDoc.setField("agent_id", note.getField(SOLRNote.fieldsNames.agent_id.name()));
                contactDoc.addChildDocument(noteDoc);
            }
            
            return contactDoc;
        }
        catch(Exception e)
        {
            LOGGER.error("SOLRAuthorRequests::createSolrInputDocumentFromContact() - Exception[{}] ",e.getMessage(),e);
        }
        return null;
    }

    
    
    /**
     * Reads the tenant's custom email field from the tenants table, falling back to "email" when
     * the lookup returns null. A non-numeric tenant id throws NumberFormatException from
     * Long.valueOf.
     */
    public static String getEmailField(String tenantId)
    {
        LOGGER.debug(String.format("getEmailField:  tenantId[%s] ",tenantId));
        
        String lvRes = SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).getEmailField(Long.valueOf(tenantId), 
                "SELECT emailCustomField FROM tenants WHERE id = ?");
        
        if(lvRes!= null)
            return lvRes;
        
        return "email";
    }
    
    /**
     * Looks up the field id recorded for the email field name in the tenant's domain and falls
     * back to a fixed id when none is found. The domain id may be null when the tenant has no
     * tenant info.
     */
    public static String getEmailFieldId(String tenantId, String emailCustomField)
    {
        LOGGER.debug(String.format("getEmailFieldId: tenantId[%s] emailCustomField[%s]",tenantId,emailCustomField));
        String domainId = getDomainIdFromTenantId(tenantId);
       
        String query = "SELECT fieldId FROM vcccontactsids WHERE domainid = ? AND fieldName = ?";
        
        String lvRes = SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).getEmailFieldId(query, domainId, emailCustomField);
        if(lvRes!= null)
            return lvRes;
        
        return "113";
    }
    
    public static int saveNewAuthorInDatabase(Author contact)
    {
        // The author document is upserted before the SQL insert and is not rolled back if the
        // insert fails.
        getAuthorManagerService().upsertAuthorDocument(contact);
        
        String lvQuery = "INSERT INTO author (id,tenantId, name, firstName, middleName, lastName, email, influenceScore, birthday, "
                        + "gender,timezone,locale,locationName,personId,bio) VALUES "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        LOGGER.debug( String.format ("saveNewAuthorInDatabase:  with author Id[%s] query[%s] " , contact.getId(), lvQuery));
                
        // The arguments follow the column order of the INSERT: middleName is always an empty
        // string, birthday goes through checkIntValue, and personId takes the author id.
        boolean status = SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).updateSCCWithQuery(Long.parseLong(contact.getTenantId()),
                lvQuery, contact.getId(),contact.getTenantId(), contact.getName(), contact.getFname(), "", 
                contact.getLname(), contact.getEmail(), contact.getInfluenceScore(), checkIntValue(contact.getBirthDate()),contact.getGender(),
                contact.getTimezone(), contact.getLocale(), contact.getLocationName(), contact.getId(), contact.getBio());
        // Maps the service's boolean result to 1 on success and -1 on failure.
        return status ? 1 : -1;
    }
    
    private static AuthorManagerService getAuthorManagerService()
    {
        return SccAppContextUtil.getService(AuthorManagerService.class);
    }

    /**
     * Returns the parsed integer, or 0 for null or non-numeric input, for example "abc" gives 0.
     */
    private static int checkIntValue(String birthDate)
    {
        try
        {
            return Integer.parseInt(birthDate);
        }
        catch(Exception e)
        {
            return 0;
        }
    }
    
    public static boolean authorExists(Long tenantId, String authorId)
    {
        LOGGER.debug(String.format ("authorExist for tenant %s authorId %s", tenantId, authorId));
        Long lvTenantId = SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).authorExists(tenantId,
                "SELECT tenantId FROM author WHERE tenantId = ? AND id = ?", authorId);
        // True only when the query returns a tenant id equal to the one requested; a null result
        // means the author row does not exist.
        return lvTenantId != null && lvTenantId.equals(tenantId);
    }
    
    
    /**
     * Builds a map from field name to field id for the domain; if a name appears twice, the later
     * row overwrites the earlier one.
     */
    public static Map<String,String> getVCCfieldIds(String tenantId, String domainId)
    {
        LOGGER.debug( String.format ("getVCCfieldIds:  tenantId[%s] domainId[%s]" , tenantId,domainId));
        List<VCCContactField> fields = SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).getVCCContactField("SELECT fieldName, fieldId FROM vcccontactsids WHERE domainId = ?",
                domainId);
        Map<String,String> mapOfFieldIds = new HashMap<>();
        for(VCCContactField field:fields){
            mapOfFieldIds.put(field.getFieldName(), field.getFieldId());
        }
        return mapOfFieldIds;
    }
    
    public static String getDomainIdFromTenantId(String tenantId)
    {
        Five9TenantInfo five9TenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(Long.valueOf(tenantId));
        // Returns null when the tenant has no tenant info. A non-numeric tenant id throws from
        // Long.valueOf.
        return five9TenantInfo != null ? String.valueOf(five9TenantInfo.getFive9domainid()) : null;
    }
    
    public static Author getAuthorByEmailFromDB(String tenantId, String email, String vccDomainId)
    {
        LOGGER.debug(String.format("getAuthorByEmailFromDB:  tenantid[%s] email[%s]  ",tenantId,email));
        
        // The left join keeps authors that have no contacts row, and deletionTime=0 excludes
        // deleted authors.
        String lvQuery = "SELECT a.*, c.* FROM author a left join contacts c on a.personId=c.personId "
                    + "WHERE a.tenantid = ? AND a.email = ? AND a.deletionTime=0";
        return SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).loadAuthorByEmail(Long.valueOf(tenantId),
                lvQuery, Long.valueOf(vccDomainId), email);
    }

    
    public static void insertSccToVccIdMapping(String sccContactId, long vccContactId, long domainId, long tenantId)
    {
        LOGGER.debug(String.format("Inserting SCC contact mapping for tenantId[%s] SCC contactId[%s] VCC contactId[%s]", tenantId, sccContactId, vccContactId));
        // Upserts on the table's key; the three update values are passed a second time because the
        // UPDATE clause has its own placeholders.
        String CONTACTID_INSERT_QUERY = "INSERT into contacts set personId=?, tenantId=?, five9domainId=?, five9Id=? ON DUPLICATE KEY UPDATE tenantId=?, five9domainId=?, five9Id=?";
        SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).updateSCCWithQuery(tenantId,CONTACTID_INSERT_QUERY,sccContactId, tenantId, domainId, vccContactId, tenantId, domainId, vccContactId);
       
        
    }
    
    public static void deleteSccToVccIdMapping(String sccContactId, long tenantId)
    {
        LOGGER.debug(String.format("Deleting SCC contact mapping for tenantId[%s] SCC contactId[%s] ", tenantId, sccContactId));
        // The row is matched on personId alone; tenantId is only passed to the service call and is
        // not part of the WHERE clause.
        String CONTACTID_DELETE_QUERY = "DELETE from contacts where personId=?";
        SccAppContextUtil.<SCCDataService>getService(SCCDataService.class).updateSCCWithQuery(tenantId,CONTACTID_DELETE_QUERY,sccContactId);
       
        
    }
}
