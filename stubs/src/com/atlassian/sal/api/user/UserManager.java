/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.sal.api.user;

public interface UserManager {
    /** The user logged in on the current request, or null. */
    UserProfile getRemoteUser();

    boolean isAdmin(UserKey userKey);
}
