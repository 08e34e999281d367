/* Stand-in for Atlassian's API, which no registry here serves: only what the add-on calls. */
package com.atlassian.templaterenderer;

import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template text with the context's values. */
    String renderFragment(String fragment, Map<String, Object> context);
}
