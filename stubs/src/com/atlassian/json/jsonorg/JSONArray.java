/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.json.jsonorg;

/** org.json's array, holding this package's objects. */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    JSONArray(JSONTokener tokener) {
        super(tokener);
    }

    @Override
    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
