/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
