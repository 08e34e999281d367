/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.bamboo.user;

public interface LoginInformationManager {
    /** Counts a failed login of the user; true when the user has now reached the limit. */
    boolean incrementFailedCountAndCheckThreshold(String username);
}
