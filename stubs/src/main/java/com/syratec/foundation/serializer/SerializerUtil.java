// Stand-in for the foundation's object serializer: JSON text through Jackson.
package com.syratec.foundation.serializer;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class SerializerUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SerializerUtil() {
    }

    public static String serialize(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
