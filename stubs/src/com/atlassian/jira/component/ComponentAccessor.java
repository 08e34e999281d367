/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.jira.component;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.component.ComponentLocator;

/** Jira's static way to the components that the host registered (with ComponentLocator here). */
public class ComponentAccessor {

    public static <T> T getComponent(Class<T> type) {
        return ComponentLocator.getComponent(type);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return ComponentLocator.getComponent(type);
    }

    public static CrowdService getCrowdService() {
        return getComponent(CrowdService.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }
}
