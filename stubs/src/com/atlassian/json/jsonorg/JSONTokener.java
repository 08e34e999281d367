/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.json.jsonorg;

/** org.json's tokenizer, giving this package's objects and arrays for nested values. */
class JSONTokener extends org.json.JSONTokener {

    JSONTokener(String source) {
        super(source);
    }

    @Override
    public Object nextValue() {
        char c = nextClean();
        back();
        if (c == '{') {
            return new JSONObject(this);
        }
        if (c == '[') {
            return new JSONArray(this);
        }
        return super.nextValue();
    }
}
