/* Stand-in for Bamboo's template renderer: hands the work to Apache Velocity. */
package standin;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityRenderer implements TemplateRenderer, VelocityTemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityRenderer() {
        engine.init();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.evaluate(new VelocityContext(context), out, "fragment", fragment);
        return out.toString();
    }
}
