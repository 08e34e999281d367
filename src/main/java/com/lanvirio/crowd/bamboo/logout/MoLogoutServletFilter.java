/*
 * Intercepts the requests it is mapped to and redirects each one to the samlsso logout servlet
 * path under the application's context path. MoLogoutServlet then performs the actual logout
 * there. init and destroy hold no setup or teardown. The configuration manager and renderer are
 * stored by the constructor and exposed through accessors.
 */
package com.lanvirio.crowd.bamboo.logout;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoLogoutServletFilter implements Filter{
    private static Log LOGGER = LogFactory.getLog(MoLogoutServletFilter.class);
    private MoPluginConfigurationManager pluginConfigurationManager;
    private final TemplateRenderer renderer;




    public MoLogoutServletFilter(MoPluginConfigurationManager pluginConfigurationManager, TemplateRenderer renderer) {
        this.pluginConfigurationManager = pluginConfigurationManager;
        this.renderer = renderer;
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Failures are logged and not rethrown, so the response is left as it stood when the error
     * occurred.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        LOGGER.debug("Inside Logout Servlet filter");

        try {
            // The casts assume an HTTP container; a non-HTTP request would raise
            // ClassCastException, which the catch below does not cover.
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            // The context path keeps the redirect inside the web application.
            resp.sendRedirect(req.getContextPath() + "/plugins/servlet/samlsso/logout");
            // The redirect commits the response, so the rest of the chain does not run.
            if (!resp.isCommitted()) {
                chain.doFilter(req,resp);
            }


        } catch (IOException | ServletException e) {
            LOGGER.error("Exception while redirecting user to logout.",e);
        }
    }

    public void destroy() {

    }

    public MoPluginConfigurationManager getPluginConfigurationManager() {
        return pluginConfigurationManager;
    }

    /**
     * Swaps the stored manager; doFilter itself builds its redirect from the context path alone.
     */
    public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
        this.pluginConfigurationManager = pluginConfigurationManager;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }
}
