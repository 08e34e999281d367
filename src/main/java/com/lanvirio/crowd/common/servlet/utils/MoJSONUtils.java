package com.lanvirio.crowd.common.servlet.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Converts between JSON object text and maps of Strings, keeping the keys in order: the order of
 * the redirection rules is their priority.
 */
public class MoJSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<LinkedHashMap<String, String>> STRING_MAP = new TypeReference<LinkedHashMap<String, String>>() {
    };

    public static String convertMapToJSON(Map<String, String> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Adds the pairs of the JSON text to the map, in the text's order, and returns the map.
     */
    public static Map<String, String> convertJsonToMap(String json, Map<String, String> map) {
        try {
            Map<String, String> read = MAPPER.readValue(json, STRING_MAP);
            map.putAll(read);
            return map;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The JSON text with the pair added at the end, or its value replaced where the key is there.
     */
    public static String addKeyValue(String json, String key, String value) {
        Map<String, String> map = convertJsonToMap(json, new LinkedHashMap<String, String>());
        map.put(key, value);
        return convertMapToJSON(map);
    }
}
