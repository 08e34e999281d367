/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.sal.api.pluginsettings;

/** Holds Strings, Lists of Strings and Maps of Strings under String keys. */
public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
