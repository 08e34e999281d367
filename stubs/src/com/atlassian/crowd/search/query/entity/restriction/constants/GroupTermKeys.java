/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

public class GroupTermKeys {
    public static final String NAME = "name";
}
