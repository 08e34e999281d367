/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {
    Object TARGET_APPLICATION = "TARGET_APPLICATION";

    boolean hasPermission(ConfluenceUser user, Permission permission, Object target);
}
