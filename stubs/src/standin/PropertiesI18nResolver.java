/* Stand-in for Bamboo's i18n resolver (SAL): reads the add-on's own i18n file. */
package standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertiesI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    /** location: the i18n resource's location in the add-on's descriptor, such as "bamboo-crowd-sso". */
    public PropertiesI18nResolver(String location) {
        try (InputStream in = PropertiesI18nResolver.class.getResourceAsStream("/" + location.replace('.', '/') + ".properties")) {
            if (in == null) {
                throw new IllegalStateException("No i18n file at " + location);
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text, or the key itself when the file has none. */
    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }
}
