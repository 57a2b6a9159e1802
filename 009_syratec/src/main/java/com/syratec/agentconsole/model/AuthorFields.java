/*
 * Wraps a map from field names to field ids and an optional email field name, then resolves the
 * email field's id by looking that name up in the map, with a fixed default at each step.
 */
package com.syratec.agentconsole.model;

import java.util.Map;

public class AuthorFields {

    private final Map<String, String> fields;
    private final String emailField;

    public String getEmailField() {
        return emailField != null ? emailField : "email";
    }

    // Falls back to the default field id when the email field is not mapped
    public String getEmailFieldId() {
        // The lookup key is never null, because a null emailField falls back to "email" first.
        final String emailFieldId = fields.get(getEmailField());
        return emailFieldId != null ? emailFieldId : "113";
    }

    public AuthorFields(final Map<String, String> fields,
                        final String emailField) {
        this.fields = fields;
        this.emailField = emailField;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
