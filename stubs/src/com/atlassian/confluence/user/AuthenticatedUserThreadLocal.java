/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.confluence.user;

/** The Confluence user of the current request thread. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<ConfluenceUser>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
