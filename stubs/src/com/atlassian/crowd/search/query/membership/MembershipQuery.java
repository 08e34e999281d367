/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Asks for the entities to return (such as groups) that are parents of the named entity (such as
 * a user), at most maxResults of them.
 */
public final class MembershipQuery<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final String entityNameToMatch;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch,
                           String entityNameToMatch, int maxResults) {
        this.returnType = returnType;
        this.entityToReturn = entityToReturn;
        this.entityToMatch = entityToMatch;
        this.entityNameToMatch = entityNameToMatch;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return entityToReturn + " that are parents of " + entityToMatch + " " + entityNameToMatch + ", at most " + maxResults;
    }
}
