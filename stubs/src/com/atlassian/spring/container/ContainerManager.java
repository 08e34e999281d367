/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Finds, by name, a component that the host registered. */
public class ContainerManager {
    private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<String, Object>();

    public static void registerComponent(String name, Object component) {
        COMPONENTS.put(name, component);
    }

    public static Object getComponent(String name) {
        return COMPONENTS.get(name);
    }
}
