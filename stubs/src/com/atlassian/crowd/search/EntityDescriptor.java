/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.search;

/** The kind of entity a query is about. */
public final class EntityDescriptor {
    public enum Type { USER, GROUP }

    private final Type entityType;

    private EntityDescriptor(Type entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return new EntityDescriptor(Type.USER);
    }

    public static EntityDescriptor group() {
        return new EntityDescriptor(Type.GROUP);
    }

    public Type getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        return entityType.toString();
    }
}
