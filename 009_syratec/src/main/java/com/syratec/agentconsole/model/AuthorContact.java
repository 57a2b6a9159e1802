/*
 * Holds contact details for a message author, with fluent setters that return this so that calls
 * can be chained. parseAuthor builds an instance from an author JSON object, taking names from a
 * nested contact object when one is present and otherwise from the plain fields. toJSON writes the
 * fields back out and leaves out nulls. useEmailLookup decides, from a preference flag, the nested
 * contact and the email address, whether a lookup should go by email.
 */
package com.syratec.agentconsole.model;

import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.utility.JSONUtil;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTO
 */
public class AuthorContact {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorContact.class);
    /**
     * Emails ending with this suffix count as anonymous and block email lookup when a contact is
     * present.
     */
    private static final String ANONYMOUS_EMAIL_SUFFIX = "@anonymous.com";
    String id;
    String firstname;
    String lastname;
    String name;
    String accountNumber;
    String email;
    String location;
    String timezone;
    ChatAuthorContact contact;
    /**
     * Starts true; disableEmailLookupPreference is the only code that changes it, and nothing here
     * sets it back.
     */
    boolean emailLookupPreferred = true;

    public AuthorContact() {
        // Each contact built without an id gets a fresh one from IdGenerator.
        this(IdGenerator.generate());
    }

    public AuthorContact(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public AuthorContact setFirstname(String firstname) {
        this.firstname = firstname;
        return this;
    }

    public String getLastname() {
        return lastname;
    }

    public AuthorContact setLastname(String lastname) {
        this.lastname = lastname;
        return this;
    }

    public String getName() {
        return name;
    }

    public AuthorContact setName(String name) {
        this.name = name;
        return this;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public AuthorContact setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public AuthorContact setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public AuthorContact setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public AuthorContact setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public ChatAuthorContact getContact() {
        return contact;
    }

    public AuthorContact setContact(ChatAuthorContact contact) {
        this.contact = contact;
        return this;
    }

    public boolean useEmailLookup() {
        // With the flag on, having no contact means email lookup even if the email is empty; with
        // a contact, the email must be non-empty and must not end with the anonymous suffix.
        // Example: a contact with an empty email gives false, a null contact gives true, and a
        // cleared flag always gives false.
        return emailLookupPreferred &&
                (contact == null ||
                        (!StringUtils.isEmpty(email) &&
                                !isAnonymousEmail(email)));
    }

    public void disableEmailLookupPreference() {
        // Turning the flag off requires a contact first; without one an IllegalStateException is
        // thrown and the flag stays unchanged.
        if (contact == null) {
            throw new IllegalStateException("Contact is required");
        }
        emailLookupPreferred = false;
    }

    public static boolean isAnonymousEmail(final String email) {
        // The suffix test is case-sensitive, and the email must not be null or endsWith throws.
        return email.endsWith(ANONYMOUS_EMAIL_SUFFIX);
    }

    private static Optional<ChatAuthorContact> parseChatAuthorContact(JSONObject authorJSON) {
        return Optional.ofNullable(authorJSON).map(ChatAuthorContact::parseContact);
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        // putOpt skips null values, so unset fields are left out; the id is never written.
        result.putOpt("name", getName());
        result.putOpt("email", getEmail());
        result.putOpt("lastName", getLastname());
        result.putOpt("firstName", getFirstname());
        result.putOpt("accountNumber", getAccountNumber());
        result.putOpt("location", getLocation());
        result.putOpt("timezone", getTimezone());
        result.putOpt("contact", Optional.ofNullable(getContact()).map(ChatAuthorContact::toJSON).orElse(null));
        return result;
    }

    public static AuthorContact parseAuthor(JSONObject authorJSON) {
        if (authorJSON == null) {
            return null;
        }
        try {
            // Every parsed author gets a newly generated id, and no id is read from the JSON.
            final String lvId = IdGenerator.generate();
            String lvFirstname = "Unknown";
            String lvLastname = "";
            String lvName = "Unknown";
            String lvAccountNumber = "";
            String lvEmail = "";
            String lvLocation = "";
            String lvTimezone = "";

            lvName = JSONUtil.getString(authorJSON, "name", "");
            lvEmail = JSONUtil.getString(authorJSON, "email", "");
            lvAccountNumber = JSONUtil.getString(authorJSON, "accountNumber", "");
            lvLocation = JSONUtil.getString(authorJSON, "location", "");
            lvTimezone = JSONUtil.getString(authorJSON, "timezone", "");
            Optional<ChatAuthorContact> chatAuthorContact = parseChatAuthorContact(JSONUtil.getJSONObject(authorJSON, "contact"));

            // A nested contact supplies the first and last name; otherwise they come from
            // firstName and lastName in the author JSON, defaulting to empty.
            if (chatAuthorContact.isPresent()) {
                lvFirstname = chatAuthorContact.map(ChatAuthorContact::getFirstName).orElse("");
                lvLastname = chatAuthorContact.map(ChatAuthorContact::getLastName).orElse("");
            } else {
                lvLastname = JSONUtil.getString(authorJSON, "lastName", "");
                lvFirstname = JSONUtil.getString(authorJSON, "firstName", "");
            }

            // First-name fallback chain: the contact or JSON first name, then name, then the
            // contact's social account name. Example: with no contact, an empty firstName and name
            // "guest", the first name becomes guest.
            if (lvFirstname.length() <= 0) {
                lvFirstname = lvName;
            }
            if (lvFirstname.length() <= 0) {
                lvFirstname = chatAuthorContact.map(ChatAuthorContact::getSocialAccountName).orElse("");
            }

            AuthorContact chatAuthor = new AuthorContact(lvId).
                    setFirstname(lvFirstname).
                    setLastname(lvLastname).
                    setName(lvName).
                    setAccountNumber(lvAccountNumber).
                    setEmail(lvEmail).
                    setLocation(lvLocation).
                    setTimezone(lvTimezone);

            // The contact is attached only when one was parsed and stays null otherwise.
            chatAuthorContact.ifPresent(chatAuthor::setContact);

            return chatAuthor;
        } catch (Exception ex) {
            // Any exception while parsing is logged and the method returns null, the same result
            // as for null input.
            LOGGER.error("Unexpected error", ex);
        }
        return null;
    }
}
