package com.teldatro.kernel.shared;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Map;

/**
 * JSON reading and writing over Jackson, shared by the whole library. Fields are read and written
 * without getters, unknown properties are ignored, and failures come out unchecked.
 */
public final class JSONAccessor {

    private static final JSONAccessor IMPL = new JSONAccessor();

    private final ObjectMapper objectMapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>> MAP =
            new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {
            };

    private JSONAccessor() {
    }

    public static JSONAccessor impl() {
        return IMPL;
    }

    public String format(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    public byte[] formatAsBytes(Object value) {
        try {
            return objectMapper.writeValueAsBytes(value);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    public Map<String, Object> read(String json) {
        return read(json, MAP);
    }

    public Map<String, Object> read(byte[] json) {
        try {
            return objectMapper.readValue(json, MAP);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    public <T> T read(String json, Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    public <T> T read(byte[] json, Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    public <T> T read(String json, TypeReference<T> typeReference) {
        return read(json, (com.fasterxml.jackson.core.type.TypeReference<T>) typeReference);
    }

    private <T> T read(String json, com.fasterxml.jackson.core.type.TypeReference<T> typeReference) {
        try {
            return objectMapper.readValue(json, typeReference);
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * Captures a generic type for read: {@code new TypeReference<List<Foo>>() {}}.
     */
    public abstract static class TypeReference<T> extends com.fasterxml.jackson.core.type.TypeReference<T> {
    }
}
