/*
 * Supplies the Confluence-specific parts of the SSO connector: backdoor and admin login URLs, the
 * default logout, error and login page templates, a per-IdP "SSO for Confluence" flag, and a check
 * of the current request's user. Saved IdP settings arrive as a map from IdP id to a JSON string.
 * initializeConfig only reads that JSON to build the front-end config, while
 * saveOrUpdateCrowdSSOConfig rewrites each JSON value in place with the new Confluence flag. The
 * base URL comes from Confluence's global settings, and the access check is passed over HTTP to a
 * servlet path under a given URL.
 */
package com.lanvirio.crowd.common.servlet.utils;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.spring.container.ContainerManager;
import com.lanvirio.crowd.common.config.MoConnectorConfigAjax;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform specific class for Confluence
 */
public class MoConfluenceUtils implements MoPlatformUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoConfluenceUtils.class);
    /**
     * Classpath location of the login template read by getDefaultLoginTemplate; the leading slash
     * makes it resolve from the classpath root rather than from the loading class's package.
     */
    private static final String DEFAULT_LOGIN_TEMPLATE_PATH_FOR_CONFLUENCE = "/templates/defaultLoginTemplateConfluence.vm";

    @Override
    public String getBaseUrl() {
        // Looks up the settings manager by bean name from the container on every call instead of
        // holding a reference, so the URL reflects the current global settings.
        SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        return settingsManager.getGlobalSettings().getBaseUrl();
    }

    @Override
    public String getBackDoorUrl(String baseUrl) {
        // Plain string append with no separator handling, so a baseUrl ending in "/" yields a
        // double slash before login.action.
        return baseUrl.concat("/login.action");
    }

    @Override
    public String getAdminBackDoorUrl(String baseUrl) throws UnsupportedEncodingException {
        // Appends the URL-encoded form of this platform's own base URL plus "/authenticate.action"
        // directly after the caller's baseUrl, with no separator added. Encoding turns ":" into
        // %3A and "/" into %2F so the whole target travels as one value, and the caller's baseUrl
        // supplies everything that precedes it.
        return baseUrl.concat((URLEncoder.encode(getBaseUrl().concat("/authenticate.action"), "UTF-8")));
    }

    @Override
    public MoConnectorConfigAjax initializeConfig(MoPluginConfigurationManager pluginConfigurationManager, HashMap<String, String> savedConfiguration, String platform, Boolean autoRedirectToIDP, String crowdDomainURL, String ssoButtonText, Boolean backdoorEnabled, Boolean enableAutoRedirectDelay, Boolean configured, Boolean useLoginTemplate, String loginTemplate, Boolean useErrorTemplate, String errorTemplate,
                                                  String defaultRedirectRule, String defaultRedirectURL, Boolean showSSOButton, Boolean showLoginPage, String backdoorKey, String backdoorValue, Boolean enableGlobalSSO, String ssoPath) {
        try {
            LOGGER.debug("Initializing confluence specific config");
            // Becomes true once any IdP enabled for Confluence is seen while the app redirection
            // rules map is non-empty. For example, two rules and IdPs A (off) and B (on) give
            // true, while an empty rules map gives false whatever the IdPs.
            Boolean domainMappingForConfluence = Boolean.FALSE;
            // Maps IdP id to display name and holds only IdPs whose Confluence SSO flag is set.
            HashMap<String, String> idpsForConfluence = new HashMap<>();

            /*Populating idp names for Confluence*/
            for (String idpId : savedConfiguration.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                // Each value is the JSON form of one IdP's settings; a value that fails to parse
                // sends the whole method to the catch, which returns null rather than a partial
                // result.
                MoCrowdConnectorSSOConfig config = mapper.readValue(savedConfiguration.get(idpId), MoCrowdConnectorSSOConfig.class);
                if (config.getSsoForConfluence()) {
                    idpsForConfluence.put(idpId, config.getIdpName());
                }
                // The negated flag only skips setting a value that is already true, so the result
                // does not depend on iteration order.
                if ((pluginConfigurationManager.getAppRedirectionRulesMap().size() > 0) && config.getSsoForConfluence() && !domainMappingForConfluence) {
                    domainMappingForConfluence = Boolean.TRUE;
                }
            }

            // The four nulls after the redirection parameter fill the slots where the Jira
            // implementation passes its Jira Software and JSD IdP maps and domain-mapping flags.
            // The six nulls after the Confluence map and flag stand for settings this platform
            // does not supply.
            return new MoConnectorConfigAjax(configured, autoRedirectToIDP, crowdDomainURL, pluginConfigurationManager.getBaseUrl(), pluginConfigurationManager.getJSDBaseUrl(), ssoButtonText, backdoorEnabled, enableAutoRedirectDelay,
                    pluginConfigurationManager.getRedirectionParameter(), null, null, null, null, idpsForConfluence, domainMappingForConfluence, null, null, null, null, null, null,platform, useLoginTemplate, loginTemplate, useErrorTemplate, errorTemplate, defaultRedirectRule, defaultRedirectURL, showSSOButton, showLoginPage, backdoorKey, backdoorValue, enableGlobalSSO, ssoPath);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error in ConfluenceUtils initializeConfig : " + e.toString());
            // Any failure gives the caller null, so the result must be checked before use.
            return null;
        }
    }

    @Override
    public HashMap<String, String> saveOrUpdateCrowdSSOConfig(HashMap<String, String> connectorsSSOConfig, String[] redirectDomainMapping, String[] redirectGroupMapping, ArrayList<Boolean> ssoForJIRASoftware, ArrayList<Boolean> ssoForJSD, ArrayList<Boolean> ssoForConfluence, ArrayList<Boolean> ssoForfisheye, ArrayList<Boolean> ssoForbitbucket, ArrayList<Boolean> ssoForbamboo) {
        try {
            // Position counter that pairs the n-th key visited in the map with the n-th Boolean in
            // ssoForConfluence. The list has to follow that key order and hold at least as many
            // entries as the map has keys; otherwise get throws and the method returns null.
            int index = 0;
            for (String idpId : connectorsSSOConfig.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                MoCrowdConnectorSSOConfig ssoConfig = mapper.readValue(connectorsSSOConfig.get(idpId), MoCrowdConnectorSSOConfig.class);
                LOGGER.debug("saved Crowd Connector SSO Config  : " + ssoConfig.toString());
                // Only the Confluence flag is replaced; every other field keeps the value read
                // from the JSON, and the other lists and mapping arrays are not read here.
                ssoConfig.setSsoForConfluence(ssoForConfluence.get(index));
                String jsonString = mapper.writeValueAsString(ssoConfig);
                // Replacing the value of a key that already exists is not a structural change to a
                // HashMap, so writing into the map while iterating its key set does not throw
                // ConcurrentModificationException.
                connectorsSSOConfig.put(idpId, jsonString);
                index++;
            }
            // Returns the same map instance that was passed in, now updated in place. If a later
            // entry fails, entries already rewritten stay changed even though null is returned.
            return connectorsSSOConfig;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error in ConfluenceUtils saveOrUpdateCrowdSSOConfig : " + e.toString());
            return null;
        }

    }

    @Override
    public String getDefaultLogoutTemplate() {
        // Template variables such as $webResourceManager and $baseUrl stay literal text here and
        // are filled in only when the string is rendered, with $baseUrl becoming the target of the
        // log-in-again link.
        String template = "<html>\n" +
                "    <head>\n" +
                "        $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                "        <meta name=\"decorator\" content=\"atl.general\">\n" +
                "        <style>\n" +
                "            #main.aui-page-panel {\n" +
                "                border: 1px solid #ccc;\n" +
                "                border-radius: 5px;\n" +
                "                margin: 50px auto 0 auto;\n" +
                "                min-height: 190px;\n" +
                "                overflow: auto;\n" +
                "                max-width: 500px;\n" +
                "            }\n" +
                "        </style>\n" +
                "    </head>\n" +
                "    <body id=\"com-atlassian-confluence\" class=\"theme-default login aui-layout aui-theme-default\">\n" +
                "    <div id=\"stp-licenseStatus-banner\"></div>\n" +
                "    <div id=\"page\">\n" +
                "        <div id=\"full-height-container\">\n" +
                "            <div id=\"login-container\">\n" +
                "                <div class=\"login-section \">\n" +
                "                    <div class=\"aui-message aui-message-success shadowed\">\n" +
                "                        <p class=\"title\">You have been successfully logged out. Any automatic login has also been\n" +
                "                            stopped.</p>\n" +
                "                        <p>Didn't mean to log out?<a href=\"$baseUrl\"> Log in again.</a>\n" +
                "                        <p>\n" +
                "                    </div>\n" +
                "                </div>\n" +
                "            </div>\n" +
                "        </div>\n" +
                "    </div>\n" +
                "    </div>\n" +
                "    </body>\n" +
                "</html>";
        return template;
    }

    @Override
    public String getDefaultErrorTemplate() {
        // Same page frame as the logout template, but with an error message box and a link back to
        // $baseUrl resolved at render time.
        String errorTemplate = "<html>\n" +
                " <head>\n" +
                "  <title>SSO Error</title>\n" +
                "  \t $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                " \t <meta name=\"decorator\" content=\"atl.general\">\n" +
                "\t <style>\n" +
                "\t\t #main.aui-page-panel {\n" +
                "\t\t\t border: 1px solid #ccc;\n" +
                "\t\t\t border-radius: 5px;\n" +
                "\t\t\t margin: 50px auto 0 auto;\n" +
                "\t\t\t min-height: 200px;\n" +
                "\t\t\t overflow: auto;\n" +
                "\t\t\t max-width: 500px;\n" +
                "\t\t }\n" +
                "\t </style>\n" +
                " </head>\n" +
                "  <body id =\"com-atlassian-confluence\" class=\"theme-default login aui-layout aui-theme-default\" >\n" +
                "  <hr/>\n" +
                "  <div id = \"stp-licenseStatus-banner\" ></div>\n" +
                "\t\t<div id=\"page\">\n" +
                "\t\t\t<div id=\"full-height-container\">\n" +
                "\t\t\t\t<div id=\"login-container\">\n" +
                "\t\t\t\t\t<div class=\"login-section \">\n" +
                "\t\t\t\t\t\t<div class=\"aui-message aui-message-error\">\n" +
                "\t\t\t\t\t\t\t<p class=\"title\">Single Sign-on failed.</p>\n" +
                "\t\t\t\t\t\t\t<p>Please contact administrator for more information.<p>\n" +
                "\t\t\t\t\t\t\t<p>Click <a href=\"$baseUrl\">here</a> to go to the login page.</p>\n" +
                "\t\t\t\t\t\t</div>\n" +
                "\t\t\t\t\t</div>\n" +
                "\t\t\t\t</div>\n" +
                "\t\t\t</div>\n" +
                "\t\t</div>\n" +
                "\t</div>\n" +
                " </body>\n" +
                "</html>\n";
        return errorTemplate;
    }

    @Override
    public String getDefaultLoginTemplate() {
        // Starts empty so that an IOException while reading yields an empty template instead of
        // null.
        String loginTemplate = "";
        try {
            // Reads the bundled resource through MoPluginConfigurationManager's class and decodes
            // it as UTF-8.
            loginTemplate = IOUtils.toString(MoPluginConfigurationManager.class.getResource(DEFAULT_LOGIN_TEMPLATE_PATH_FOR_CONFLUENCE), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginTemplate;
    }

    @Override
    public String doesUserHaveAccess(String username, String pwd, String url) {
        try {
            // Form fields for the remote check; the password is sent as a plain form value in the
            // request body next to the username.
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("action", "doesUserHaveAccess"));
            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("pwd", pwd));
            // Appends the servlet path to the caller's URL, so url is expected to be the base of
            // the instance to query, without a trailing slash.
            url = url + "/plugins/servlet//confluenceUtil";
            // The response body from MoHttpUtils is returned as is. Any exception instead yields
            // the string "FALSE", so callers compare strings rather than receive an error.
            String response = MoHttpUtils.sendPostRequest(url, postParameters, "application/x-www-form-urlencoded", null);
            return response;
        } catch (Exception e) {
            LOGGER.debug("\nException occured :- " + e);
            return "FALSE";
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        // Reads the user that Confluence's authentication bound to the current thread; null means
        // the request is anonymous.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return confluenceUser != null;
    }
}
