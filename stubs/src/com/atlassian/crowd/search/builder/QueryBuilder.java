/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/** Builds the queries that a CrowdService answers, keeping all that it is asked. */
public class QueryBuilder {

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<T>(returnType, entity, null);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final Restriction restriction;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity, Restriction restriction) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
        }

        public PartialEntityQuery<T> with(Restriction restriction) {
            return new PartialEntityQuery<T>(returnType, entity, restriction);
        }

        /**
         * Any maxResults is kept here, zero and negative ones included, whereas Crowd's own query
         * classes reject a limit that is neither positive nor their ALL_RESULTS value.
         */
        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<T>(returnType, entity, restriction, maxResults);
        }

        public PartialMembershipQuery<T> parentsOf(EntityDescriptor child) {
            return new PartialMembershipQuery<T>(returnType, entity, child, null);
        }
    }

    public static class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entityToReturn;
        private final EntityDescriptor entityToMatch;
        private final String name;

        PartialMembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch, String name) {
            this.returnType = returnType;
            this.entityToReturn = entityToReturn;
            this.entityToMatch = entityToMatch;
            this.name = name;
        }

        public PartialMembershipQuery<T> withName(String name) {
            return new PartialMembershipQuery<T>(returnType, entityToReturn, entityToMatch, name);
        }

        /**
         * Same as above: no check on maxResults here, unlike Crowd.
         */
        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<T>(returnType, entityToReturn, entityToMatch, name, maxResults);
        }
    }
}
