/*
 * Serves a GET that wipes the plugin's stored settings and then redirects to the URL from
 * getManageAddOnURL; doGet uses the three injected collaborators in order: identify the remote
 * user, check admin rights and the form token, then clear the settings through the configuration
 * manager.
 */
package com.lanvirio.crowd.common.config;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoResetSettingsServlet extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoResetSettingsServlet.class);

    @ComponentImport
    private UserManager userManager;
    private MoPluginConfigurationManager pluginConfigurationManager;
    @ComponentImport
    private XsrfTokenValidator xsrfTokenValidator;

    public MoResetSettingsServlet(UserManager userManager,MoPluginConfigurationManager pluginConfigurationManager,XsrfTokenValidator xsrfTokenValidator) {
        this.userManager=userManager;
        this.pluginConfigurationManager=pluginConfigurationManager;
        this.xsrfTokenValidator=xsrfTokenValidator;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


        // A request that fails the admin or token check changes nothing, yet still falls through
        // to the same redirect as a successful reset.
        try {
            UserProfile user = userManager.getRemoteUser();

            // Only an authenticated admin may reset the settings, through a link that carries the
            // session's XSRF token (atl_token)
            if (user != null && userManager.isAdmin(user.getUserKey()) && xsrfTokenValidator.validateFormEncodedToken(request)) {

                // Clear the plugin settings
                pluginConfigurationManager.clearPluginSettings();
                LOGGER.debug("Plugin setting is clear. Redirecting to the configure action");
            }

               } catch (Exception e) {
            LOGGER.error("An error occurred while resetting to old plugin configuration ",e);
            // Any exception from the user lookup, the checks or the clearing ends with a 500 and
            // returns early, so no redirect is sent after the error status.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // This sits outside the try, so a failure while building this URL propagates from doGet
        // rather than producing the 500 above.
        response.sendRedirect(pluginConfigurationManager.getManageAddOnURL());
    }
}
