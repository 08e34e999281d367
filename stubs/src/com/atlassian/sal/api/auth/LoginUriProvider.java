/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    /** The login page, which sends the user on to returnUri once logged in. */
    URI getLoginUri(URI returnUri);
}
