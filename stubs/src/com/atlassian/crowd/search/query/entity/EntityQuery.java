/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Restriction;

/** Asks for entities of one kind that meet a restriction, at most maxResults of them. */
public final class EntityQuery<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final Restriction restriction;
    private final int maxResults;

    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, Restriction restriction, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.restriction = restriction;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public Restriction getSearchRestriction() {
        return restriction;
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return entityDescriptor + " where " + restriction + ", at most " + maxResults;
    }
}
