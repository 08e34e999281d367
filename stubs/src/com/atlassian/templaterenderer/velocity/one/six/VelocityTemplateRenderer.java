/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.templaterenderer.velocity.one.six;

import java.util.Map;

public interface VelocityTemplateRenderer {
    /** Renders the Velocity template text with the context's values. */
    String renderFragment(String fragment, Map<String, Object> context);
}
