/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenValidator {
    /** Whether the request's atl_token parameter is the session's XSRF token. */
    boolean validateFormEncodedToken(HttpServletRequest request);
}
