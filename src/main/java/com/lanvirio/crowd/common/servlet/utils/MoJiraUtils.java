/*
 * Supplies the Jira-specific parts of the SSO connector for both Jira Software and JSD, which
 * share one instance but keep separate IdP lists, flags and redirection rule maps. Saved IdP
 * settings arrive as a map from IdP id to JSON. initializeConfig reads them into two IdP maps and
 * two domain-mapping flags for the front-end config, and saveOrUpdateCrowdSSOConfig writes the two
 * per-IdP flags back into the same map. Backdoor URLs are built on /login.jsp, templates are
 * returned as strings or read from the classpath, and access checks are posted to a servlet under
 * a given URL.
 */
package com.lanvirio.crowd.common.servlet.utils;

import com.atlassian.confluence.security.websudo.DefaultWebSudoManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.lanvirio.crowd.common.config.MoConnectorConfigAjax;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform specific class for Jira
 */
public class MoJiraUtils implements MoPlatformUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoJiraUtils.class);
    /**
     * Classpath path of the Jira login template, resolved from the classpath root because of the
     * leading slash.
     */
    private static final String DEFAULT_LOGIN_TEMPLATE_PATH_FOR_JIRA = "/templates/defaultLoginTemplateJira.vm";
    private MoPluginConfigurationManager moPluginConfigurationManager;

    @Override
    public String getBaseUrl() {
        // Returns null on Jira; initializeConfig reads the base URLs it needs from the
        // configuration manager instead.
        return null;
    }


    @Override
    public String getBackDoorUrl(String baseUrl) {
        // Login page used as the backdoor; getAdminBackDoorUrl builds on this same path.
        return baseUrl.concat("/login.jsp");

    }

    /**
     * For a baseUrl B the result is B/login.jsp?os_destination= followed by the encoded form of
     * B/secure/admin/WebSudoAuthenticate!default.jspa?saml_sso=false, which carries the admin
     * authentication page as the login destination.
     */
    @Override
    public String getAdminBackDoorUrl(String baseUrl) throws UnsupportedEncodingException {
        // The backdoor login page, with the encoded return target as its os_destination. Encoding
        // turns "?" into %3F and "=" into %3D, so saml_sso=false stays inside the target instead of
        // becoming a parameter of the outer URL.
        return getBackDoorUrl(baseUrl).concat("?os_destination=").concat(URLEncoder.encode(baseUrl.concat("/secure/admin/WebSudoAuthenticate!default.jspa?saml_sso=false"), "UTF-8"));
    }

    @Override
    public MoConnectorConfigAjax initializeConfig(MoPluginConfigurationManager pluginConfigurationManager, HashMap<String, String> savedConfiguration, String platform, Boolean autoRedirectToIDP, String crowdDomainURL, String ssoButtonText, Boolean backdoorEnabled, Boolean enableAutoRedirectDelay, Boolean configured, Boolean useLoginTemplate, String loginTemplate, Boolean useErrorTemplate, String errorTemplate,
                                                  String defaultRedirectRule, String defaultRedirectURL, Boolean showSSOButton, Boolean showLoginPage, String backdoorKey, String backdoorValue, Boolean enableGlobalSSO, String ssoPath) {
        try {
            /*getting list of idps on which sso is enabled for jira */

            Boolean domainMappingForJIRASoftware = Boolean.FALSE;
            // Set independently of the Jira Software flag: it becomes true once an IdP with JSD
            // SSO enabled is seen while the JSD redirection rules map is non-empty.
            Boolean domainMappinForJSD = Boolean.FALSE;
            // Maps IdP id to display name for IdPs with Jira Software SSO on; idpsForJSD holds the
            // same for JSD, and one IdP may appear in both.
            HashMap<String, String> idpsForJIRASoftware = new HashMap<>();
            HashMap<String, String> idpsForJSD = new HashMap<>();
            LOGGER.debug("Initializing jira specific config");

            for (String idpId : savedConfiguration.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                // A value that cannot be read as the config class aborts the whole loop through
                // the catch, which returns null rather than partial maps.
                MoCrowdConnectorSSOConfig config = mapper.readValue(savedConfiguration.get(idpId), MoCrowdConnectorSSOConfig.class);
                if (config.getSsoForJIRASoftware()) {
                    idpsForJIRASoftware.put(idpId, config.getIdpName());
                }
                if (config.getSsoForJSD()) {
                    idpsForJSD.put(idpId, config.getIdpName());
                }
                // The two flags check different rule maps: app rules for Jira Software and JSD
                // rules for JSD. For example, app rules present, no JSD rules and one IdP enabled
                // for both give true for Jira Software and false for JSD.
                if ((pluginConfigurationManager.getAppRedirectionRulesMap().size() > 0) && config.getSsoForJIRASoftware() && !domainMappingForJIRASoftware) {
                    domainMappingForJIRASoftware = Boolean.TRUE;

                }
                if ((pluginConfigurationManager.getJSDRedirectionRulesMap().size() > 0) && config.getSsoForJSD() && !domainMappinForJSD) {
                    domainMappinForJSD = Boolean.TRUE;
                }

            }
            LOGGER.debug("Is domain mapping enabled :"+ domainMappingForJIRASoftware);

            // Fills the Jira Software and JSD slots with the maps and flags built above. The eight
            // nulls that follow cover the slots where Confluence passes its IdP map and flag,
            // along with other settings not supplied on Jira.
            return new MoConnectorConfigAjax(configured, autoRedirectToIDP, crowdDomainURL, pluginConfigurationManager.getBaseUrl(), pluginConfigurationManager.getJSDBaseUrl(), ssoButtonText, backdoorEnabled, enableAutoRedirectDelay,
                    pluginConfigurationManager.getRedirectionParameter(), idpsForJIRASoftware, idpsForJSD, domainMappingForJIRASoftware, domainMappinForJSD, null, null, null, null, null, null, null, null,platform, useLoginTemplate, loginTemplate, useErrorTemplate, errorTemplate, defaultRedirectRule, defaultRedirectURL, showSSOButton, showLoginPage, backdoorKey, backdoorValue,enableGlobalSSO,ssoPath);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error in JiraUtils initializeConfig : " + e.toString());
            return null;
        }
    }

    @Override
    public HashMap<String, String> saveOrUpdateCrowdSSOConfig(HashMap<String, String> connectorsSSOConfig, String[] redirectDomainMapping, String[] redirectGroupMapping, ArrayList<Boolean> ssoForJIRASoftware, ArrayList<Boolean> ssoForJSD, ArrayList<Boolean> ssoForConfluence, ArrayList<Boolean> ssoForfisheye, ArrayList<Boolean> ssoForbitbucket, ArrayList<Boolean> ssoForbamboo) {
        try {
            // Pairs the n-th key in the map's iteration order with the n-th element of both
            // ssoForJIRASoftware and ssoForJSD. Both lists must follow that order and be at least
            // as long as the map; a shorter list makes get throw and the method return null.
            int index = 0;
            for (String idpId : connectorsSSOConfig.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                MoCrowdConnectorSSOConfig ssoConfig = mapper.readValue(connectorsSSOConfig.get(idpId), MoCrowdConnectorSSOConfig.class);
                LOGGER.debug("saved Crowd Connector SSO Config  : " + ssoConfig.toString());
                ssoConfig.setSsoForJIRASoftware(ssoForJIRASoftware.get(index));
                // Both Jira flags are replaced together. Other fields keep what was read from the
                // JSON, and the mapping arrays and other platform lists are not read.
                ssoConfig.setSsoForJSD(ssoForJSD.get(index));
                String jsonString = mapper.writeValueAsString(ssoConfig);
                // Only an existing key is overwritten, which does not structurally modify the
                // HashMap, so the key-set iteration continues without
                // ConcurrentModificationException.
                connectorsSSOConfig.put(idpId, jsonString);
                index++;

            }
            // Returns the caller's own map after in-place updates. On failure null is returned,
            // but entries handled before the failure remain rewritten.
            return connectorsSSOConfig;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error in JiraUtils saveOrUpdateCrowdSSOConfig : " + e.toString());
            return null;
        }
    }

    @Override
    public String getDefaultLogoutTemplate() {
        // Template variables stay literal until rendering: $baseUrl becomes the log-in-again link
        // target, and the $webResourceManager line requests the plugin's resources.
        String template = " <html>\n" +
                "    <head><title>Logout</title>" +
                "$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')\n" +
                "        <meta name='decorator' content='atl.general'>\n" +
                "    </head>\n" +
                "    <body class='aui-layout aui-theme-default page-type-login'>\n" +
                "    <div class='aui-page-panel'>\n" +
                "        <div class='aui-page-panel-inner'>\n" +
                "            <section class='aui-page-panel-content'>\n" +
                "                <header><h1>You have logged out successfully</h1></header>\n" +
                "                <div class='aui-message info'><span class='aui-icon icon-info'></span>\n" +
                "                    <p class='title'>You are now logged out. Any automatic login has also been stopped.</p>\n" +
                "                    <p>Didn't mean to log out?<a href='$baseUrl'> Log in again.</a>\n" +
                "                    <p></div>\n" +
                "            </section>\n" +
                "        </div>\n" +
                "    </div>\n" +
                "    </body>\n" +
                "   </html>";
        return template;
    }

    @Override
    public String getDefaultErrorTemplate() {
        // Unlike the logout page, this error page requests no plugin web resources and styles its
        // panel inline; $baseUrl is resolved at render time for the login link.
        String errorTemplate = "<html> \n" +
                "<head> \n" +
                " <title>SSO Error</title> \n" +
                " <meta name='decorator' content='atl.general'> \n" +
                " <style>.aui-page-panel{width:400px; margin:auto; height:250px; margin-top:50px;}#page, #footer-logo{background-color:#F4F5F7 !important;}</style>\n" +
                " </head> \n" +
                " <body class='aui-layout aui-theme-default page-type-error'> \n" +
                " <div class='aui-page-panel' style=''> \n" +
                " <div class='aui-page-panel-inner'> \n" +
                " <section class='aui-page-panel-content'> \n" +
                " <header style='margin-top:20px;'> \n" +
                " <h1>Single Sign On Failed</h1> \n" +
                " </header> \n" +
                " <div class='aui-message aui-message-error'> \n" +
                " <p>Please contact your administrator for more information</p> \n" +
                " </div> \n" +
                " <p> Click <a href='$baseUrl'>here</a> to go to the login page</p> \n" +
                " </section> \n" +
                " </div> \n" +
                " </div> \n" +
                "</body> \n" +
                "</html> \n";
        return errorTemplate;
    }

    @Override
    public String getDefaultLoginTemplate() {
        // Defaults to empty so that a read failure returns an empty template rather than null.
        String loginTemplate = "";
        try {
            loginTemplate = IOUtils.toString(MoPluginConfigurationManager.class.getResource(DEFAULT_LOGIN_TEMPLATE_PATH_FOR_JIRA), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginTemplate;
    }


    @Override
    public String doesUserHaveAccess(String username, String pwd, String url) {
        try {
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            // The password goes into the form body next to the username and the action field that
            // names the requested operation.
            postParameters.add(new BasicNameValuePair("action", "doesUserHaveAccess"));
            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("pwd", pwd));
            // The servlet path is appended to the caller's URL, so url is expected to be an
            // instance base URL without a trailing slash.
            url = url + "/plugins/servlet/jiraUtil";
            // Returns whatever body MoHttpUtils gives back; on any exception the caller receives
            // the string "FALSE" instead.
            String response = MoHttpUtils.sendPostRequest(url, postParameters, "application/x-www-form-urlencoded", null);
            return response;
        } catch (Exception e) {
            LOGGER.debug("\nException occured :- " + e);
            return "FALSE";
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        // Jira's authentication context reports the user for the current request; null means
        // nobody is logged in.
        JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        return loggedInUser != null;
    }


    public void platformSpecificAdminSession(HttpServletRequest request, HttpServletResponse response, String returnTo, MoPluginConfigurationManager pluginConfigurationManager, String websudoSessionKey, UserAccessor userAccessor, DefaultWebSudoManager defaultWebSudoSessionManager) {

    }

}
