/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.sal.api.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Finds, by type, a component that the host registered. */
public class ComponentLocator {
    private static final List<Object> COMPONENTS = new CopyOnWriteArrayList<Object>();

    public static void register(Object component) {
        COMPONENTS.add(0, component);
    }

    public static <T> T getComponent(Class<T> type) {
        for (Object component : COMPONENTS) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }
}
