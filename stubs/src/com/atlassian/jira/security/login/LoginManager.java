/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.jira.security.login;

import javax.servlet.http.HttpServletRequest;

public interface LoginManager {
    void onLoginAttempt(HttpServletRequest request, String userName, boolean loginSuccessful);
}
