/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.bitbucket.server;

import java.net.URI;

public interface ApplicationPropertiesService {
    URI getBaseUrl();
}
