/*
 * Turns objects into JSON text or bytes and reads JSON back into maps or typed objects, all
 * through one ObjectMapper held by the single instance that impl returns. Each public method hands
 * its Jackson call to unchecked, so an IOException reaches the caller as a RuntimeException from
 * Util.convert2RuntimeException.
 */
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

    /**
     * Jackson's ObjectMapper may be shared across threads once configured, so this one instance
     * serves every caller; with FAIL_ON_EMPTY_BEANS off, an object with no properties comes out as
     * {} instead of failing.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * Reused for every untyped read; a JSON array or scalar cannot become this map and fails as a
     * RuntimeException.
     */
    private static final com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>> MAP =
            new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {
            };

    private JSONAccessor() {
    }

    public static JSONAccessor impl() {
        return IMPL;
    }

    public String format(Object value) {
        return unchecked(() -> objectMapper.writeValueAsString(value));
    }

    public byte[] formatAsBytes(Object value) {
        return unchecked(() -> objectMapper.writeValueAsBytes(value));
    }

    public Map<String, Object> read(String json) {
        return unchecked(() -> objectMapper.readValue(json, MAP));
    }

    public Map<String, Object> read(byte[] json) {
        return unchecked(() -> objectMapper.readValue(json, MAP));
    }

    public <T> T read(String json, Class<T> clazz) {
        return unchecked(() -> objectMapper.readValue(json, clazz));
    }

    public <T> T read(byte[] json, Class<T> clazz) {
        return unchecked(() -> objectMapper.readValue(json, clazz));
    }

    public <T> T read(String json, TypeReference<T> typeReference) {
        return unchecked(() -> objectMapper.readValue(json, typeReference));
    }

    private interface JsonCall<T> {
        T call() throws IOException;
    }

    /**
     * RuntimeExceptions from Jackson pass through untouched; only the checked IOException is
     * wrapped.
     */
    private static <T> T unchecked(JsonCall<T> call) {
        try {
            return call.call();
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
