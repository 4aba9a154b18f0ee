/*
 * Converts between JSON text and Java objects with one shared Jackson ObjectMapper, which is
 * thread-safe once configured; read and write failures surface as IOException.
 */
package kd.scm.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static String toJson(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
