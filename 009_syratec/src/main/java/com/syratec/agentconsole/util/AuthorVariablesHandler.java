/*
 * Copies an author's contact details into a variables map under fixed Contact.* keys. A static
 * table of eleven handlers pairs a value getter with a key; addAuthorDataToVariables runs each
 * handler in table order, and each writes its key only when the value is present and non-empty.
 * Fields read from the nested chat contact go through a null-safe getter, so a missing contact
 * skips them rather than failing.
 */
package com.syratec.agentconsole.util;

import com.syratec.agentconsole.model.AuthorContact;
import com.syratec.agentconsole.model.ChatAuthorContact;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class AuthorVariablesHandler {

    /**
     * Email and names are read straight from AuthorContact; the other fields come from its
     * ChatAuthorContact through createAuthorValueGetter. Adding a variable means adding one entry
     * here.
     */
    private static final VariableHandler[] VARIABLE_HANDLERS = {
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getCity), "Contact.city"),
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getCompany), "Contact.company"),
            new VariableHandler(AuthorContact::getEmail, "Contact.email"),
            new VariableHandler(AuthorContact::getFirstname, "Contact.first_name"),
            new VariableHandler(AuthorContact::getLastname, "Contact.last_name"),
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getNumber1), "Contact.number1"),
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getNumber2), "Contact.number2"),
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getNumber3), "Contact.number3"),
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getState), "Contact.state"),
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getStreet), "Contact.street"),
            new VariableHandler(createAuthorValueGetter(ChatAuthorContact::getZip), "Contact.zip")
    };

    /**
     * Wraps a chat-contact getter so it yields null when the author or its contact is null, which
     * addAuthorDataToVariable then treats as nothing to write.
     */
    private static Function<AuthorContact, String> createAuthorValueGetter(Function<ChatAuthorContact, String> chatContactValueGetter) {
        return author -> {
            if (author != null && author.getContact() != null) {
                return chatContactValueGetter.apply(author.getContact());
            }
            return null;
        };
    }


    private static final class VariableHandler {
        private final Function<AuthorContact, String> authorValueGetter;
        private final BiConsumer<Map<String, Object>, String> variableValueSetter;

        /**
         * The returned setter captures the key once, so each handler always writes to the same map
         * entry.
         */
        private static BiConsumer<Map<String, Object>, String> createVariableValueSetter(String name) {
            return (map, value) -> map.put(name, value);
        }

        public VariableHandler(Function<AuthorContact, String> authorValueGetter, String variableName) {
            this.authorValueGetter = authorValueGetter;
            this.variableValueSetter = createVariableValueSetter(variableName);
        }

        /**
         * Null or empty values are skipped, so an existing entry under that key is left unchanged
         * rather than cleared or overwritten.
         */
        public void addAuthorDataToVariable(AuthorContact author, Map<String, Object> variables) {
            String attributeValue = authorValueGetter.apply(author);
            if (attributeValue != null && !attributeValue.isEmpty()) {
                variableValueSetter.accept(variables, attributeValue);
            }
        }
    }

    private AuthorVariablesHandler(){
    }

    /**
     * Does nothing when either argument is null; otherwise the map must accept put, and an
     * existing key receiving a non-empty new value is overwritten.
     */
    public static void addAuthorDataToVariables(AuthorContact author, Map<String, Object> variables) {
        if (author != null && variables != null) {
            for (VariableHandler variableHandler : VARIABLE_HANDLERS) {
                variableHandler.addAuthorDataToVariable(author, variables);
            }
        }
    }

}
