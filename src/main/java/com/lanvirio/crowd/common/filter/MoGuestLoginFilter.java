/*
 * Redirects anonymous requests to the login page when at least one SSO connector is configured and
 * anonymous access is turned off, and passes every other request down the chain. doFilter reads
 * the current user through getCurrentLoggedInUser, which returns an empty string when no user is
 * bound to the thread. It asks skipUrl which resources must stay reachable before login, such as
 * static assets, REST calls and password-reset pages. The login, index and dologin actions also
 * pass through. The redirect carries the requested path and query string in os_destination, so
 * login can send the user back there.
 */
package com.lanvirio.crowd.common.filter;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.lanvirio.crowd.common.config.MoConnectorConfigAjax;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to redirect a user to the login page when they are required to log in.
 *
 */
public class MoGuestLoginFilter implements Filter {

    private static Log LOGGER = LogFactory.getLog(MoGuestLoginFilter.class);
    /**
     * Supplies the SSO connector list, the anonymous-access flag and the base URL that the
     * redirect is built from.
     */
    private MoPluginConfigurationManager settings;
    private I18nResolver i18nResolver;
    private MoConnectorConfigAjax connectorConfigAjax;

    public MoGuestLoginFilter(MoPluginConfigurationManager settings, I18nResolver i18nResolver, MoConnectorConfigAjax connectorConfigAjax) {
        this.settings = settings;
        this.i18nResolver = i18nResolver;
        this.connectorConfigAjax = connectorConfigAjax;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * If a user is not logged-in and anonymous access is not allowed, the filter redirects them to the login page,
     * keeping the requested page as the destination.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {

        LOGGER.debug("doFilter called...");

        // The casts assume an HTTP request and response.
        HttpServletResponse res = (HttpServletResponse) response;
        HttpServletRequest req = (HttpServletRequest) request;
        // Only anonymous requests outside the skip list enter this block; a logged-in user or a
        // skipped URL goes to the final chain call instead.
        if (StringUtils.isBlank(getCurrentLoggedInUser())
                && !skipUrl(req)) {
            String url  = req.getRequestURL().toString();
            // Without this pass-through, a request for the login page itself would be redirected
            // to the login page again.
            if (url.matches("(.*)/login.action(.*)") || url.matches("(.*)/index.action(.*)") ||
                    url.matches("(.*)/dologin.action(.*)")) {
                LOGGER.debug("Skipping url...either login.action or index.action");
                chain.doFilter(request, response);
                return;
            }

            // An anonymous request continues unchanged when no SSO connector exists or anonymous
            // access is allowed.
            if (settings.getConnectorSSOConfig().size() > 0 && !settings.getAllowAnonymousAccess()) {
                String contextPath = req.getContextPath();
                LOGGER.debug("context path = "+contextPath);
                String requestUri = null;
                // When the base URL does not contain the context path, the full URI is kept;
                // otherwise the context path is cut off because the base URL already ends with it.
                // With context path /wiki and URI /wiki/display/X, requestUri becomes /display/X.
                // An empty context path is found at index 0, and substring(0) keeps the whole URI.
                if(settings.getBaseUrl().indexOf(contextPath)<0) {
                    requestUri = req.getRequestURI();
                }
                else
                    requestUri = req.getRequestURI().substring(contextPath.length());

                LOGGER.debug("Request URI: " + requestUri);
                // Path and query are encoded as one value, so /display/X?a=1 becomes
                // os_destination=%2Fdisplay%2FX%3Fa%3D1.
                url = settings.getBaseUrl()
                        + "/login.action?os_destination="
                        + URLEncoder.encode(requestUri + ((req.getQueryString() != null) ? "?"+req.getQueryString() : ""), "UTF-8");
                res.sendRedirect(url);
                return;
            }
            chain.doFilter(request, response);
            return;
        }
        // Reached by logged-in users and by URLs that skipUrl accepts.
        LOGGER.debug("Skipping url...either login.action or index.action");
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }

    /**
     * Gives the name of the thread's authenticated user, or an empty string when there is none, so
     * doFilter can test both cases with isBlank.
     */
    private String getCurrentLoggedInUser() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        LOGGER.debug("confluence user = "+confluenceUser);

        if (confluenceUser == null) {
            return "";
        }
        LOGGER.debug(" returning name = "+confluenceUser.getName());
        return confluenceUser.getName();
    }

    /**
     * Returns true if the url matches one of the urls that are passed through without redirection.
     */
    private Boolean skipUrl(HttpServletRequest req) {
        String url = req.getRequestURL().toString();

        // String.matches must match the whole URL, so the (.*) on each side lets the fragment
        // appear anywhere. Unescaped dots, as in batch.css, match any character.
        return url.matches("(.*)plugins/servlet/samlsso/logout(.*)") ||
                url.matches("(.*)batch.css(.*)") ||
                url.matches("(.*)batch.js(.*)") ||
                url.matches("(.*)login.js(.*)") ||
                url.matches("(.*)adgs-icons.ttf(.*)") ||
                url.matches("(.*)plugins/servlet/samlsso/moapi(.*)") ||
                url.matches("(.*)/rest/(.*)") ||
                url.matches("(.*)forgotuserpassword.action(.*)") ||
                url.matches("(.*)doforgotuserpassword.action(.*)") ||
                url.matches("(.*)resetuserpassword.action(.*)") ||
                url.matches("(.*)signup.action(.*)") ||
                url.matches("(.*)/plugins/servlet/secureshare/accesslink(.*)") ||
                url.matches("(.*)/images/logo/(.*)") ||
                url.matches("(.*)/oauth/consumer-info(.*)") ||
                url.matches("(.*)/plugins/servlet/capabilities(.*)") ||
                url.matches("(.*)/plugins/servlet/samlsso/getconfig(.*)") ||
                url.matches("(.*)/jcaptcha(.*)")||
                url.matches("(.*)/images/(.*)");
    }

}
