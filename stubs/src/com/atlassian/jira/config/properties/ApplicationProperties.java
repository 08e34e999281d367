/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
