/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.json.jsonorg;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

/**
 * org.json's object, parsing and writing as it does, but keeping its keys in the order they were
 * read or put.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
        try {
            Field map = org.json.JSONObject.class.getDeclaredField("map");
            map.setAccessible(true);
            map.set(this, new LinkedHashMap<String, Object>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject(String source) {
        this();
        try {
            parse(new JSONTokener(source));
        } catch (org.json.JSONException | NullPointerException e) {
            throw new JSONException(e.getMessage());
        }
    }

    JSONObject(JSONTokener tokener) {
        this();
        parse(tokener);
    }

    private void parse(JSONTokener x) {
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSONObject text must begin with '{'");
        }
        while (true) {
            char c = x.nextClean();
            if (c == '}') {
                return;
            }
            if (c == 0) {
                throw x.syntaxError("A JSONObject text must end with '}'");
            }
            x.back();
            String key = x.nextValue().toString();
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected a ':' after a key");
            }
            putOnce(key, x.nextValue());
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',') {
                throw x.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return (JSONObject) super.getJSONObject(key);
    }

    @Override
    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
