/*
 * Maps a chat author's contact between its JSON form and Java fields. parseContact reads each key
 * named by the constants into the field of the same name, and toJSON writes every field back under
 * that same key. Because both directions use these constants, changing one key changes reading and
 * writing together. The fields are package-private, so code in this package can set them directly;
 * from outside, number1 is the only field with a setter.
 */
package com.syratec.agentconsole.model;

import org.json.JSONObject;

/**
 * The "contact" object of a chat author: name, phone numbers, address, company, gender and the
 * social account the customer writes from. The JSON keys are the field names; a missing key
 * leaves the field null.
 */
public class ChatAuthorContact {
    /**
     * Each value is both the key parseContact reads and the key toJSON writes, so a round trip
     * keeps the same names.
     */
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String NUMBER1 = "number1";
    private static final String NUMBER2 = "number2";
    private static final String NUMBER3 = "number3";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String STREET = "street";
    private static final String ZIP = "zip";
    private static final String COMPANY = "company";
    private static final String GENDER = "gender";
    private static final String TYPE = "type";
    private static final String SOCIAL_ACCOUNT_HANDLE = "socialAccountHandle";
    private static final String SOCIAL_ACCOUNT_NAME = "socialAccountName";
    private static final String SOCIAL_ACCOUNT_IMAGE_URL = "socialAccountImageUrl";
    private static final String SOCIAL_ACCOUNT_PROFILE_URL = "socialAccountProfileUrl";

    String firstName;
    String lastName;
    String number1;
    String number2;
    String number3;
    String city;
    String state;
    String street;
    String zip;
    String company;
    String gender;
    /**
     * Social account type, as read by AuthorAccount.getTypeFromString.
     */
    String type;
    String socialAccountHandle;
    String socialAccountName;
    String socialAccountImageUrl;
    String socialAccountProfileUrl;

    /**
     * contactJSON must not be null. Values are taken as strings, so a number 5 becomes "5".
     */
    public static ChatAuthorContact parseContact(JSONObject contactJSON) {
        // The implicit no-argument constructor leaves every field null, so any key that is not
        // read below stays null.
        ChatAuthorContact contact = new ChatAuthorContact();
        // optString also returns the null default for an explicit JSON null, and it turns a nested
        // object or array into its JSON text rather than rejecting it.
        contact.firstName = contactJSON.optString(FIRST_NAME, null);
        contact.lastName = contactJSON.optString(LAST_NAME, null);
        contact.number1 = contactJSON.optString(NUMBER1, null);
        contact.number2 = contactJSON.optString(NUMBER2, null);
        contact.number3 = contactJSON.optString(NUMBER3, null);
        contact.city = contactJSON.optString(CITY, null);
        contact.state = contactJSON.optString(STATE, null);
        contact.street = contactJSON.optString(STREET, null);
        contact.zip = contactJSON.optString(ZIP, null);
        contact.company = contactJSON.optString(COMPANY, null);
        contact.gender = contactJSON.optString(GENDER, null);
        contact.type = contactJSON.optString(TYPE, null);
        contact.socialAccountHandle = contactJSON.optString(SOCIAL_ACCOUNT_HANDLE, null);
        contact.socialAccountName = contactJSON.optString(SOCIAL_ACCOUNT_NAME, null);
        contact.socialAccountImageUrl = contactJSON.optString(SOCIAL_ACCOUNT_IMAGE_URL, null);
        contact.socialAccountProfileUrl = contactJSON.optString(SOCIAL_ACCOUNT_PROFILE_URL, null);
        return contact;
    }

    /**
     * The inverse of parseContact; null fields are left out.
     */
    public JSONObject toJSON() {
        // After a round trip, a missing key is still missing and an empty string is kept as "",
        // but a number read as "5" comes back as the string "5", not the number 5.
        final JSONObject result = new JSONObject();
        result.putOpt(FIRST_NAME, firstName);
        result.putOpt(LAST_NAME, lastName);
        result.putOpt(NUMBER1, number1);
        result.putOpt(NUMBER2, number2);
        result.putOpt(NUMBER3, number3);
        result.putOpt(CITY, city);
        result.putOpt(STATE, state);
        result.putOpt(STREET, street);
        result.putOpt(ZIP, zip);
        result.putOpt(COMPANY, company);
        result.putOpt(GENDER, gender);
        result.putOpt(TYPE, type);
        result.putOpt(SOCIAL_ACCOUNT_HANDLE, socialAccountHandle);
        result.putOpt(SOCIAL_ACCOUNT_NAME, socialAccountName);
        result.putOpt(SOCIAL_ACCOUNT_IMAGE_URL, socialAccountImageUrl);
        result.putOpt(SOCIAL_ACCOUNT_PROFILE_URL, socialAccountProfileUrl);
        return result;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNumber1() {
        return number1;
    }

    /**
     * A value set here is written by the next toJSON call under the number1 key.
     */
    public void setNumber1(String number1) {
        this.number1 = number1;
    }

    public String getNumber2() {
        return number2;
    }

    public String getNumber3() {
        return number3;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCompany() {
        return company;
    }

    public String getGender() {
        return gender;
    }

    public String getType() {
        return type;
    }

    public String getSocialAccountHandle() {
        return socialAccountHandle;
    }

    public String getSocialAccountName() {
        return socialAccountName;
    }

    public String getSocialAccountImageUrl() {
        return socialAccountImageUrl;
    }

    public String getSocialAccountProfileUrl() {
        return socialAccountProfileUrl;
    }
}
