/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.embedded.api;

public interface Directory {
    Long getId();

    String getName();
}
