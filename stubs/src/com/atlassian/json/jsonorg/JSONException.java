/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.json.jsonorg;

/** Unchecked: thrown for text that does not parse. */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }
}
