/*
 * Supplies the Bitbucket side of MoPlatformUtils, with the same duties as the other platform
 * helpers. It resolves the instance base URL, builds a MoConnectorConfigAjax from the stored
 * per-IdP JSON, and writes the Bitbucket SSO checkbox values back into that JSON. It also returns
 * default logout, error and login markup, and asks a servlet at a given URL whether a user has
 * access. The two config methods share the data shape of a HashMap from IdP id to a JSON string
 * mapped by Jackson to MoCrowdConnectorSSOConfig; only the Bitbucket flag is touched. Most
 * failures are logged and become null, "" or "FALSE". getBaseUrl is the exception: it throws
 * instead.
 */
package com.lanvirio.crowd.common.servlet.utils;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.lanvirio.crowd.common.config.MoConnectorConfigAjax;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoBitbucketUtils implements MoPlatformUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoBitbucketUtils.class);
    /**
     * Absolute classpath path to a Velocity (.vm) template, read in getDefaultLoginTemplate.
     */
    private static final String DEFAULT_LOGIN_TEMPLATE_PATH_FOR_BITBUCKET = "/templates/defaultLoginTemplateBitbucket.vm";

    @Override
    public String getBaseUrl() {
        // The service is looked up through ComponentLocator on every call rather than held in a
        // field.
        ApplicationPropertiesService propertiesService = ComponentLocator.getComponent(ApplicationPropertiesService.class);
        URI baseUrl = propertiesService.getBaseUrl();
        // If no base URL is configured, requireNonNull throws a NullPointerException instead of
        // returning null.
        return Objects.requireNonNull(baseUrl).toString();
    }

    /**
     * The result depends on savedConfiguration and the redirection rules held by
     * pluginConfigurationManager; the other arguments are passed through unchanged. Any exception
     * while decoding JSON or building the object yields null.
     */
    @Override
    public MoConnectorConfigAjax initializeConfig(MoPluginConfigurationManager pluginConfigurationManager, HashMap<String, String> savedConfiguration, String platform, Boolean autoRedirectToIDP, String crowdDomainURL, String ssoButtonText, Boolean backdoorEnabled, Boolean enableAutoRedirectDelay, Boolean configured, Boolean useLoginTemplate, String loginTemplate, Boolean useErrorTemplate, String errorTemplate, String defaultRedirectRule, String defaultRedirectURL, Boolean showSSOButton, Boolean showLoginPage, String backdoorKey, String backdoorValue, Boolean enableGlobalSSO, String ssoPath){
        LOGGER.debug("\n\n In the bitbucket initializeconfig");
        try {
            MoCrowdConnectorSSOConfig config;
            LOGGER.debug("Initializing Bitbucket specific config");
            Boolean domainMappingForBitbucket = false;
            HashMap<String, String> idpsForBitbucket = new HashMap<>();


            // Each value is one IdP's JSON. Example: {A: ssoForBitbucket=true, name "IdP-A"; B:
            // false} gives idpsForBitbucket = {A: "IdP-A"}.
            for(String idpId : savedConfiguration.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                LOGGER.debug("\n\nuseLoginTemplate "+useLoginTemplate);

                config = mapper.readValue(savedConfiguration.get(idpId), MoCrowdConnectorSSOConfig.class);

                if(config.getSsoForBitbucket()) {
                    idpsForBitbucket.put(idpId, config.getIdpName());
                }
                // The flag is set only when at least one redirection rule exists and at least one
                // IdP has Bitbucket SSO on; after that the check is skipped. In the example above
                // with one rule, it ends true. With no rules, it stays false even though A is
                // enabled.
                if(pluginConfigurationManager.getAppRedirectionRulesMap().size() > 0
                        && config.getSsoForBitbucket() && !domainMappingForBitbucket){
                    domainMappingForBitbucket = true;
                }
            }
            // The constructor is positional. After the eight nulls, idpsForBitbucket and
            // domainMappingForBitbucket fill the Bitbucket slots, and the two following nulls fill
            // slots after them. Reordering these shifts values into another platform's fields.
            // This platform passes getBaseUrl, not getApplicationBaseUrl, as the fourth argument.
            return new MoConnectorConfigAjax(configured,
                    autoRedirectToIDP,
                    crowdDomainURL,
                    pluginConfigurationManager.getBaseUrl(),
                    pluginConfigurationManager.getJSDBaseUrl(),
                    ssoButtonText,
                    backdoorEnabled,
                    enableAutoRedirectDelay,
                    pluginConfigurationManager.getRedirectionParameter(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    idpsForBitbucket, domainMappingForBitbucket, null,
                    null,
                    platform, useLoginTemplate, loginTemplate, useErrorTemplate, errorTemplate,defaultRedirectRule,defaultRedirectURL, showSSOButton, showLoginPage, backdoorKey, backdoorValue, enableGlobalSSO, ssoPath
            );
        }catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error in BitbucketUtils initializeConfig : "+ e.toString());
            return null;
        }

    }

    /**
     * Only ssoForBitbucket is read. Entry i is applied to the i-th key in the HashMap's iteration
     * order, so the list must follow that order. For keys iterated as A then B and the list
     * [false, true], A becomes false and B becomes true. Too short a list throws an index error,
     * which is caught and makes the method return null.
     */
    @Override
    public HashMap<String, String> saveOrUpdateCrowdSSOConfig(HashMap<String, String> connectorsSSOConfig, String[] redirectDomainMapping, String[] redirectGroupMapping, ArrayList<Boolean> ssoForJIRASoftware, ArrayList<Boolean> ssoForJSD, ArrayList<Boolean> ssoForConfluence, ArrayList<Boolean> ssoForfisheye, ArrayList<Boolean> ssoForBitbucket, ArrayList<Boolean> ssoForBamboo){
        LOGGER.debug("saveOrUpdateCrowdSSOConfig Called");
        try{

            int index = 0;

            for (String idpId : connectorsSSOConfig.keySet()) {
                ObjectMapper mapper = new ObjectMapper();

                MoCrowdConnectorSSOConfig ssoConfig = mapper.readValue(connectorsSSOConfig.get(idpId), MoCrowdConnectorSSOConfig.class);
                LOGGER.debug("saved Crowd Connector SSO Config  : " +ssoConfig.toString());

                // Only the Bitbucket flag changes. Every other field survives the decode and
                // re-encode as far as MoCrowdConnectorSSOConfig maps it.
                ssoConfig.setSsoForBitbucket(ssoForBitbucket.get(index));

                String jsonString = mapper.writeValueAsString(ssoConfig);
                // Overwriting an existing key during keySet iteration is not a structural change.
                // The caller's map is therefore updated in place and the same instance is
                // returned.
                connectorsSSOConfig.put(idpId, jsonString);

                index++;
            }
            return connectorsSSOConfig;
        }
        catch (Exception e){
            // Unlike the initializeConfig handler, this one only logs; the caller gets null.
            LOGGER.error("Error in BitbucketUtils saveOrUpdateCrowdSSOConfig : "+ e);
            return null;
        }
    }

    @Override
    public String getDefaultLogoutTemplate(){
        // The markup contains Velocity-style references, $webResourceManager,
        // $pluginproperties.pluginkey and $baseUrl. They are returned as literal text and are not
        // resolved by this method.
        String logoutTemplate =   "<html>\n" +
                " <head><title>Logout</title>\n" +
                "     $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                "     <meta name=\"decorator\" content=\"atl.general\">\n" +
                "     <style>\n" +
                "       .vr {\n" +
                "               width: 3px;\n" +
                "               background: lightgray;\n" +
                "               position: absolute;\n" +
                "               top: 0;\n" +
                "               bottom: 0;\n" +
                "               margin-left: 12px;\n" +
                "       }\n" +
                "       #main.aui-message {\n" +
                "               border: 1px solid #ccc;\n" +
                "               border-radius: 5px;\n" +
                "               margin: 50px auto 0 auto;\n" +
                "               overflow: auto;\n" +
                "               max-width: 1000px !important;\n" +
                "               width: fit-content;\n" +
                "       }\n" +
                "       .bitbucket-theme {\n" +
                "           background: #F4F5F7;\n" +
                "       }\n" +
                "   </style>\n" +
                " </head>\n" +
                "  <body class=\"theme-default login aui-layout aui-theme-default\" >\n" +
                "   <div id = \"stp-licenseStatus-banner\" ></div>\n" +
                "       <div id=\"page\">\n" +
                "           <div id=\"full-height-container\">\n" +
                "               <div id=\"login-container\">\n" +
                "                   <div class=\"login-section \">\n" +
                "                       <div id=\"main\" class=\"aui-message\" style=\"width:400px\">\n" +
                "                           <p class=\"title\">You are now logged out. Any automatic login has also been stopped.</p>\n" +
                "                           <p>Didn't mean to log out?<a href=\"$baseUrl\"> Log in again.</a><p>\n" +
                "                       </div>\n" +
                "                   </div>\n" +
                "               </div>\n" +
                "           </div>\n" +
                "       </div>\n" +
                "   </div>\n" +
                " </body>\n" +
                "</html>";

        return logoutTemplate;
    }

    @Override
    public String getDefaultErrorTemplate(){
        // The "here" link targets the literal $baseUrl placeholder; the string is returned without
        // substitution.
        String errorTemplate =  "<html>\n" +
                " <head>\n" +
                "  <title>SSO Error</title>\n" +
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
        // Starts empty, so an IOException while reading the template returns "" rather than
        // partial content.
        String loginTemplate = "";
        try {
            // The resource is read as UTF-8 through MoPluginConfigurationManager's class loader,
            // so the .vm file must be on that loader's classpath at the given path.
            loginTemplate = IOUtils.toString(MoPluginConfigurationManager.class.getResource(DEFAULT_LOGIN_TEMPLATE_PATH_FOR_BITBUCKET),"UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginTemplate;
    }

    @Override
    public String getBackDoorUrl(String baseUrl) {
        return null;
    }

    @Override
    public String getAdminBackDoorUrl(String baseUrl) throws UnsupportedEncodingException {
        return null;
    }

    /**
     * Posts a form-encoded request with action, username and pwd to url plus the Bitbucket servlet
     * path. It returns the body produced by MoHttpUtils.sendPostRequest; the reassigned url is
     * local to this call.
     */
    @Override
    public String doesUserHaveAccess(String username, String pwd, String url) {
        try {
            ArrayList<NameValuePair> postParameters = new ArrayList<>();

            postParameters.add(new BasicNameValuePair("action", "doesUserHaveAccess"));
            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("pwd", pwd));
            url = url + "/plugins/servlet/bitbucketUtil";
            String response = MoHttpUtils.sendPostRequest(url, postParameters, "application/x-www-form-urlencoded", null);
            return response;

        } catch (Exception e) {
            LOGGER.debug("\nException occured :- " + e);
            // Any failure, such as an unreachable host, is reported as the string "FALSE" instead
            // of an exception.
            return "FALSE";
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        // Always returns false on this platform.
        return false;
    }
}
