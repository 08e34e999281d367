/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getLogDirectory();
}
