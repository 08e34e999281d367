/*
 * Ends the user's local session and then sends the browser on to the next logout step. doGet
 * invalidates the session and then takes one of two routes. It either calls handleSAMLLogout
 * directly, or it redirects to the Crowd domain's SAML logout endpoint with a return URL that
 * points back to this servlet with slo_con set. That return visit then falls through to
 * handleSAMLLogout. handleSAMLLogout clears the samlsso_idp.key cookie and finishes with a
 * configured URL, a rendered template or the application base URL. Every setting is read from the
 * configuration manager on each request.
 */
package com.lanvirio.crowd.bamboo.logout;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoLogoutServlet extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoLogoutServlet.class);
    private MoPluginConfigurationManager pluginConfigurationManager;
    private final TemplateRenderer renderer;

    MoLogoutServlet(MoPluginConfigurationManager pluginConfigurationManager, TemplateRenderer renderer) {
        super();
        this.pluginConfigurationManager = pluginConfigurationManager;
        this.renderer = renderer;


    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Request received in Logout servlet");
        // getSession() creates a session when none exists, so invalidate always has one to act on;
        // because this runs before the try, every branch below runs after the session is gone.
        HttpSession session = request.getSession();
        session.invalidate();
        try {
            // A non-blank slo_con marks the return trip from the Crowd logout, so the servlet
            // finishes locally instead of redirecting to Crowd again.
            if (StringUtils.isNotBlank(request.getParameter("slo_con"))){
                handleSAMLLogout(request,response);
                return ;
            }
            if(this.pluginConfigurationManager.getEnableSingleLogoutURL()){
                // With Crowd domain C and base URL B this yields
                // C/plugins/servlet/saml/logout?Conn_redirect_url=B/plugins/servlet/samlsso/logout?slo_con=confluence,
                // and the inner query string is appended as is.
                String redirectLogoutURL = this.pluginConfigurationManager.getCrowdDomainURL()+"/plugins/servlet/saml/logout?Conn_redirect_url="+this.pluginConfigurationManager.getBaseUrl()+"/plugins/servlet/samlsso/logout?slo_con=confluence";
                httpRedirect(response,redirectLogoutURL);
                return ;
            }
            else {
                handleSAMLLogout(request, response);
                return;
            }
        } catch (IOException ie) {
            LOGGER.error("Exception while logout :" + ie.getMessage());
            LOGGER.debug("session invalidated");
            // handleSAMLLogout catches its own IOException, so this catch runs only when the
            // single-logout redirect fails; the user is then sent to the application base URL.
            response.sendRedirect(this.pluginConfigurationManager.getApplicationBaseUrl());
            return;
        }
    }
    //logout SAML
    public void handleSAMLLogout(HttpServletRequest request, HttpServletResponse response) {

        // A configured logout URL takes priority over the template, which takes priority over a
        // plain redirect. Each branch adds the cookie deletion before redirecting or writing,
        // because headers can no longer be added once the response is committed.
        try {
            if (StringUtils.isNotEmpty(this.pluginConfigurationManager.getLogoutUrl())) { // if logout url is configured
                LOGGER.debug("Logout url configured. Rediredting to : "+this.pluginConfigurationManager.getLogoutUrl());
                clearCookie(request,response,"samlsso_idp.key");
                httpRedirect(response, this.pluginConfigurationManager.getLogoutUrl());
            }
            else if (this.pluginConfigurationManager.getUseLogoutTemplate()) {
                LOGGER.debug("Using servlet template");
                clearCookie(request,response,"samlsso_idp.key");
                String baseURL = this.pluginConfigurationManager.getApplicationBaseUrl();
                Map < String, Object > context = new HashMap<String, Object>();
                context.put("baseUrl", baseURL);
                // The template's context holds only baseUrl, and the output is written as UTF-8
                // HTML.
                String result = renderer.renderFragment(pluginConfigurationManager.getLogoutTemplate(), context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                LOGGER.debug("Simple Logout");
                clearCookie(request,response,"samlsso_idp.key");
                httpRedirect(response, this.pluginConfigurationManager.getApplicationBaseUrl());
            }
            return;
        } catch (IOException ie) {
            // The error is logged and swallowed, so doGet's catch never sees it and the response
            // may be left partly written.
            LOGGER.error("Exception while logout :" + ie.getMessage());
            return;
        }
    }

    public void clearCookie(HttpServletRequest request,HttpServletResponse response,String cookieName){
        Cookie cookie = getCookie(request,cookieName);
        if(cookie!=null){
            LOGGER.debug("Cookie found. Deleting the samlsso idp key cookie");
            // Path "/" with max age 0 turns the matched cookie into a deletion, which the browser
            // applies to a cookie stored under path "/".
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Returns the first cookie whose name matches exactly, case-sensitively, or null when the
     * request carries no cookies or no match.
     */
    private Cookie getCookie(HttpServletRequest request,String cookieName){
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    public static void httpRedirect(HttpServletResponse response, String redirectUrl) throws IOException {
        response.sendRedirect(redirectUrl);
    }


    public MoPluginConfigurationManager getPluginConfigurationManager() {
        return pluginConfigurationManager;
    }

    /**
     * Replaces the manager that later requests read their logout settings from.
     */
    public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
        this.pluginConfigurationManager = pluginConfigurationManager;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }
}
