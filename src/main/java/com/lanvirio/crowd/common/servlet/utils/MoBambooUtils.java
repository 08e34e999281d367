/*
 * Supplies the Bamboo side of MoPlatformUtils. It reads the stored per-IdP settings into a
 * MoConnectorConfigAjax and writes the Bamboo SSO checkbox values back into those settings. It
 * also returns default logout, error and login page markup, and asks a servlet at a given base URL
 * whether a user has access. Both config methods work on one shape of data: a HashMap from IdP id
 * to a JSON string that Jackson maps to MoCrowdConnectorSSOConfig. Only the Bamboo flag of that
 * object is read or written here. Failures are logged and turned into return values (null, a
 * single space, or "FALSE") rather than thrown.
 */
package com.lanvirio.crowd.common.servlet.utils;

import com.lanvirio.crowd.common.config.MoConnectorConfigAjax;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoBambooUtils implements MoPlatformUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoBambooUtils.class);
    /**
     * Absolute classpath path, resolved through the class loader of MoPluginConfigurationManager
     * in getDefaultLoginTemplate.
     */
    private static final String DEFAULT_LOGIN_TEMPLATE_PATH_FOR_BAMBOO = "/templates/defaultLoginTemplateBamboo.ftl";

    @Override
    public String getBaseUrl() {
        // No base URL is computed for this platform; callers receive null.
        return null;
    }

    /**
     * Only pluginConfigurationManager, savedConfiguration and the passed-through settings shape
     * the result; every IdP-specific value comes from decoding savedConfiguration. Any exception
     * during decoding or construction makes the method return null instead of a config object.
     */
    @Override
    public MoConnectorConfigAjax initializeConfig(MoPluginConfigurationManager pluginConfigurationManager, HashMap<String, String> savedConfiguration, String platform, Boolean autoRedirectToIDP, String crowdDomainURL, String ssoButtonText, Boolean backdoorEnabled, Boolean enableAutoRedirectDelay, Boolean configured, Boolean useLoginTemplate, String loginTemplate, Boolean useErrorTemplate, String errorTemplate, String defaultRedirectRule, String defaultRedirectURL, Boolean showSSOButton, Boolean showLoginPage, String backdoorKey, String backdoorValue, Boolean enableGlobalSSO, String ssoPath){
        try {
            MoCrowdConnectorSSOConfig config;
            LOGGER.debug("Initializing bamboo specific config");
            Boolean domainMappingForbamboo = false;
            HashMap<String, String> idpsForbamboo = new HashMap<>();

            // Each value is one IdP's JSON. Example: {A: ssoForbamboo=false, B: ssoForbamboo=true,
            // name "Okta-B"} gives idpsForbamboo = {B: "Okta-B"}.
            for(String idpId : savedConfiguration.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                config = mapper.readValue(savedConfiguration.get(idpId), MoCrowdConnectorSSOConfig.class);
                if(config.getSsoForbamboo()) {
                    idpsForbamboo.put(idpId, config.getIdpName());
                }
                // The flag only turns on when at least one redirection rule exists and at least
                // one IdP has Bamboo SSO enabled, and once true it stays true. With the example
                // above and two rules, it ends true. With an empty rules map, it stays false
                // whatever the IdPs say.
                if(pluginConfigurationManager.getAppRedirectionRulesMap().size() > 0 && config.getSsoForbamboo() && !domainMappingForbamboo){
                    domainMappingForbamboo = true;
                }
            }

            // The constructor is positional. The ten nulls fill slots used by other platforms, and
            // idpsForbamboo and domainMappingForbamboo must sit right after them. Moving either
            // one shifts the values into another platform's fields. The base URL here comes from
            // getApplicationBaseUrl.
            return new MoConnectorConfigAjax(configured,
                    autoRedirectToIDP,
                    crowdDomainURL,
                    pluginConfigurationManager.getApplicationBaseUrl(),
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
                    null,
                    null, idpsForbamboo, domainMappingForbamboo, platform, useLoginTemplate, loginTemplate, useErrorTemplate, errorTemplate,defaultRedirectRule,defaultRedirectURL, showSSOButton, showLoginPage, backdoorKey, backdoorValue, enableGlobalSSO, ssoPath
            );
        }catch (Exception e) {
            // Returning null means callers must handle a missing config object.
            e.printStackTrace();
            LOGGER.error("Error in bamboo initializeConfig : "+ e.toString());
            return null;
        }

    }

    /**
     * Only ssoForbamboo is used; the other lists and arrays are ignored. The i-th list entry goes
     * to the i-th key in the HashMap's iteration order, so the list must be built in that same
     * order. With keys iterated as A then B and the list [true, false], A is enabled and B
     * disabled. A list shorter than the key set throws, which is caught, so null is returned. The
     * map passed in is updated in place and returned.
     */
    @Override
    public HashMap<String, String> saveOrUpdateCrowdSSOConfig(HashMap<String, String> connectorsSSOConfig, String[] redirectDomainMapping, String[] redirectGroupMapping, ArrayList<Boolean> ssoForJIRASoftware, ArrayList<Boolean> ssoForJSD, ArrayList<Boolean> ssoForConfluence, ArrayList<Boolean> ssoForfisheye, ArrayList<Boolean> ssoForbitbucket, ArrayList<Boolean> ssoForbamboo) {
        try{

            int index = 0;

            for (String idpId : connectorsSSOConfig.keySet()) {
                ObjectMapper mapper = new ObjectMapper();

                MoCrowdConnectorSSOConfig ssoConfig = mapper.readValue(connectorsSSOConfig.get(idpId), MoCrowdConnectorSSOConfig.class);
                LOGGER.debug("saved Crowd Connector SSO Config  : " +ssoConfig.toString());

                ssoConfig.setSsoForbamboo(ssoForbamboo.get(index));

                String jsonString = mapper.writeValueAsString(ssoConfig);
                // Replacing the value of an existing key is not a structural change, so this does
                // not break the keySet iteration.
                connectorsSSOConfig.put(idpId, jsonString);

                index++;
            }
            return connectorsSSOConfig;
        }
        catch (Exception e){
            e.printStackTrace();
            LOGGER.error("Error in JiraUtils saveOrUpdateCrowdSSOConfig : " + e.toString());
            return null;
        }
    }

    @Override
    public String getDefaultLogoutTemplate(){
        // The "Log in again" link targets the literal $baseUrl placeholder; this method does not
        // substitute it.
        String logoutTemplate =   "<html>\n"+
                " <head>\n"+
                "     <title>Logout</title>\n"+
                "     <meta name='decorator' content='atl.general'>\n"+
                "     <style> .aui-page-panel { margin-left: auto; margin-right: auto; max-width: 600px; } </style>\n"+
                "</head>\n"+
                "<body class='aui-layout aui-theme-default page-type-login' >\n"+
                "     <div class='aui-page-panel-inner'>\n"+
                "         <section class='aui-page-panel-content'>\n"+
                "             <div class=\"aui-message info\">\n"+
                "                 <p class=\"title\">You are now logged out. Any automatic login has also been stopped.</p>\n"+
                "                 <p>Didn't mean to log out?<a href=\"$baseUrl\"> Log in again.</a><p>\n"+
                "             </div>\n"+
                "         </section>\n"+
                "     </div>\n"+
                "</body>\n"+
                "</html>\n";

        return logoutTemplate;
    }

    @Override
    public String getDefaultErrorTemplate(){
        String errorTemplate =  "<html> \n" +
                "<head> \n" +
                " <title>SSO Error</title> \n" +
                " <meta name='decorator' content='atl.general'> \n" +
                "<style> .aui-page-panel { margin-left: auto; margin-right: auto; max-width: 600px; } </style>\n" +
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
                " <p> Click <a href=\"$baseUrl\">here</a> to go to the login page</p> \n" +
                " </section> \n" +
                " </div> \n" +
                " </div> \n" +
                "</body> \n" +
                "</html> \n";
        return errorTemplate;
    }

    @Override
    public String getDefaultLoginTemplate() {
        // The template starts as one space, so a successful read returns the file content with a
        // leading space. An IOException returns just " ".
        String loginTemplate = " ";
        try {
            loginTemplate = loginTemplate + IOUtils.toString(MoPluginConfigurationManager.class.getResource(DEFAULT_LOGIN_TEMPLATE_PATH_FOR_BAMBOO),"UTF-8");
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
     * Posts a form-encoded request with action, username and pwd to url plus the Bamboo servlet
     * path. It returns whatever MoHttpUtils.sendPostRequest yields as the body; reassigning url
     * does not affect the caller.
     */
    @Override
    public String doesUserHaveAccess(String username, String pwd, String url) {
        try {
            ArrayList<NameValuePair> postParameters = new ArrayList<>();

            postParameters.add(new BasicNameValuePair("action", "doesUserHaveAccess"));
            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("pwd", pwd));
            url = url + "/plugins/servlet/bambooUtils";
            String response = MoHttpUtils.sendPostRequest(url, postParameters, "application/x-www-form-urlencoded", null);
            return response;

        } catch (Exception e) {
            LOGGER.debug("\nException occured :- " + e);
            // Any failure, including a network error, yields the string "FALSE" rather than an
            // exception.
            return "FALSE";
        }
    }

    @Override
    public boolean isUserLoggedIn(){
        // Always reports false on this platform.
        return false;
    }

}
