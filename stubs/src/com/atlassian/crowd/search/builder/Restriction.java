/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.crowd.search.builder;

/** A restriction on one property of an entity: its value starts with a prefix. */
public final class Restriction {
    private final String property;
    private final String prefix;

    private Restriction(String property, String prefix) {
        this.property = property;
        this.prefix = prefix;
    }

    public static Restriction on(String property) {
        return new Restriction(property, null);
    }

    public Restriction startingWith(String value) {
        return new Restriction(property, value);
    }

    public String getProperty() {
        return property;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return property + " starts with " + prefix;
    }
}
