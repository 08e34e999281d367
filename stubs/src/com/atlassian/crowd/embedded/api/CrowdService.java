/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public interface CrowdService {
    /** The entities that the query asks for, at most its limit. */
    <T> Iterable<T> search(EntityQuery<T> query);

    /** The parents (or children) of the named entity that the query asks for, at most its limit. */
    <T> Iterable<T> search(MembershipQuery<T> query);
}
