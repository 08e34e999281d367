/* Stand-in for Bamboo's plugin settings store (SAL), kept in memory for the stand-in host. */
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One global settings store. Maps and lists are stored and handed back as copies, as a store that
 * writes them out would, so a change to a map read from here counts only once it is put back.
 */
public class InMemoryPluginSettings implements PluginSettingsFactory, PluginSettings {
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return copy(values.get(key));
    }

    @Override
    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, copy(value));
    }

    @Override
    public Object remove(String key) {
        return values.remove(key);
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            return new LinkedHashMap<Object, Object>((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return new ArrayList<Object>((List<?>) value);
        }
        return value;
    }
}
