/*
 * Supplies the Fisheye platform hooks for the connector: it builds the admin configuration view
 * from saved per-IdP settings, writes each IdP's Fisheye SSO flag back into those settings, serves
 * default HTML templates and checks a user's access by posting to a servlet. The saved
 * configuration maps an IdP id to a JSON string of MoCrowdConnectorSSOConfig. Both configuration
 * methods parse every entry with a fresh Jackson ObjectMapper, and on any exception they log it
 * and return null. Several hooks do no work and return null or false.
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

public class MofisheyeUtils implements MoPlatformUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MofisheyeUtils.class);
    /**
     * The leading slash makes this path resolve from the classpath root, even though it is looked
     * up through MoPluginConfigurationManager's class.
     */
    private static final String DEFAULT_LOGIN_TEMPLATE_PATH_FOR_FISHEYE = "/templates/defaultLoginTemplateFisheye.vm";


    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public MoConnectorConfigAjax initializeConfig(MoPluginConfigurationManager pluginConfigurationManager, HashMap<String, String> savedConfiguration, String platform, Boolean autoRedirectToIDP, String crowdDomainURL, String ssoButtonText, Boolean backdoorEnabled, Boolean enableAutoRedirectDelay, Boolean configured, Boolean useLoginTemplate, String loginTemplate, Boolean useErrorTemplate, String errorTemplate, String defaultRedirectRule, String defaultRedirectURL, Boolean showSSOButton, Boolean showLoginPage, String backdoorKey, String backdoorValue,Boolean enableGlobalSSO,String ssoPath) {
        LOGGER.debug("initializeConfig called");
        try {
            LOGGER.debug("Initializing fisheye specific config");
            // This becomes true only when the manager has at least one app redirection rule and at
            // least one IdP has its Fisheye flag set, and once true it stays true for the rest of
            // the loop.
            Boolean domainMappingForfisheye = Boolean.FALSE;
            HashMap<String, String> idpsForfisheye = new HashMap<>();
            // A single malformed JSON value throws, which abandons the whole loop, and the catch
            // then makes the method return null.
            for (String idpId:savedConfiguration.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                MoCrowdConnectorSSOConfig config = mapper.readValue(savedConfiguration.get(idpId), MoCrowdConnectorSSOConfig.class);
                // Only flagged IdPs are collected, each mapped from its id to its display name.
                if (config.getSsoForFisheye()){
                    idpsForfisheye.put(idpId, config.getIdpName());
                }
                if ((pluginConfigurationManager.getAppRedirectionRulesMap().size() > 0) && config.getSsoForFisheye() && !domainMappingForfisheye){
                    domainMappingForfisheye = Boolean.TRUE;
                }
            }
            // Every argument passes straight through except idpsForfisheye and
            // domainMappingForfisheye, which come from the loop above; the nulls fill slots this
            // method does not set.
            return new MoConnectorConfigAjax(configured, autoRedirectToIDP, crowdDomainURL, pluginConfigurationManager.getApplicationBaseUrl(), pluginConfigurationManager.getJSDBaseUrl(), ssoButtonText, backdoorEnabled, enableAutoRedirectDelay, pluginConfigurationManager.getRedirectionParameter(),
                    null,null,null,null,null,null,idpsForfisheye,domainMappingForfisheye,null,null,null,null,platform,useLoginTemplate,loginTemplate,useErrorTemplate,errorTemplate,defaultRedirectRule,defaultRedirectURL,showSSOButton,showLoginPage,backdoorKey,backdoorValue,enableGlobalSSO,ssoPath);
        } catch (Exception e) {
            LOGGER.error("Error in FisheyeUtils initializeConfig : " + e);
        }
        // This line is reached only after an exception was logged.
        return null;
    }

    @Override
    public HashMap<String,String> saveOrUpdateCrowdSSOConfig(HashMap<String,String> connectorsSSOConfig, String[] redirectDomainMapping, String[] redirectGroupMapping,
                                                             ArrayList<Boolean> ssoForJIRASoftware, ArrayList<Boolean> ssoForJSD, ArrayList<Boolean> ssoForConfluence, ArrayList<Boolean> ssoForfisheye, ArrayList<Boolean> ssoForbitbucket,ArrayList<Boolean> ssoForbamboo) {
        LOGGER.debug("saveOrUpdateCrowdSSOConfig Called");
        try {
            // ssoForfisheye is read by position in the map's key iteration order, so it needs at
            // least as many entries as the map has keys. A shorter list throws
            // IndexOutOfBoundsException, which is caught below and turned into a null result.
            int index = 0;
            for (String idpId : connectorsSSOConfig.keySet()) {
                ObjectMapper mapper = new ObjectMapper();
                MoCrowdConnectorSSOConfig ssoConfig = mapper.readValue(connectorsSSOConfig.get(idpId), MoCrowdConnectorSSOConfig.class);
                LOGGER.debug("saved Crowd Connector SSO Config  : " + ssoConfig.toString());
                // Only the Fisheye flag is changed; the other platforms' flag lists and the
                // mapping arrays are not read here.
                ssoConfig.setSsoForFisheye(ssoForfisheye.get(index));
                String jsonString = mapper.writeValueAsString(ssoConfig);
                // Replacing the value of a key that already exists is not a structural change, so
                // iterating over keySet does not throw ConcurrentModificationException; the
                // caller's map is updated in place and is also returned.
                connectorsSSOConfig.put(idpId, jsonString);
                index++;
            }
            return connectorsSSOConfig;
        } catch (Exception e) {
            LOGGER.error("Error in FisheyeUtils saveOrUpdateCrowdSSOConfig : " + e);
        }
        return null;
    }

    @Override
    public String getDefaultLogoutTemplate() {
        // The $-prefixed names are left unresolved for the template engine that renders this page;
        // $baseUrl becomes the "Log in again" target.
        String logoutTemplate = " <html>\n"
                + "    <head><title>Logout</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')\n"
                + "        <meta name='decorator' content='atl.general'>\n"
                + "    </head>\n"
                + "    <body class='aui-layout aui-theme-default page-type-login'>\n"
                + "    <div class='aui-page-panel' style='margin-left:30%; width:39%;border:none'>\n"
                + "        <div class='aui-page-panel-inner'>\n"
                + "            <section class='aui-page-panel-content'>\n"
                + "                <header><h2>You have logged out successfully</h2></header>\n"
                + "                <div class='aui-message info' style='background:#deebff'><span class='aui-icon icon-info'></span>\n"
                + "                    <p class='title'>You are now logged out. Any automatic login has also been stopped.</p>\n"
                + "                    <p>Didn't mean to log out?<a href='$baseUrl'> Log in again.</a>\n"
                + "                    <p></div>\n"
                + "            </section>\n"
                + "        </div>\n"
                + "    </div>\n"
                + "    </body>\n"
                + "   </html>";
        return logoutTemplate;
    }

    @Override
    public String getDefaultErrorTemplate() {
        // Only $baseUrl is substituted here, and it becomes the link back to the login page.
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
        String loginTemplate = "";
        try {
            // The whole resource is read as UTF-8 text. If an IOException occurs, its stack trace
            // is printed and the empty string set above is returned.
            loginTemplate = IOUtils.toString(MoPluginConfigurationManager.class.getResource(DEFAULT_LOGIN_TEMPLATE_PATH_FOR_FISHEYE), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginTemplate;
    }

    @Override
    public String getBackDoorUrl(String baseUrl) {
        // No backdoor URL is built for this platform, and baseUrl is ignored.
        return null;
    }

    @Override
    public String getAdminBackDoorUrl(String baseUrl) throws UnsupportedEncodingException {
        // This also returns null, so the declared encoding exception is never thrown.
        return null;
    }

    @Override
    public String doesUserHaveAccess(String username, String pwd, String url) {
        try {

            ArrayList<NameValuePair> postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair("action", "doesUserHaveAccess"));
            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("pwd", pwd));

            // The servlet path is appended as is, so a url that already ends in a slash produces a
            // double slash.
            url=url+"/plugins/servlet/fisheyeUtils";

            // The parameters are sent form-encoded, and the body of the servlet's response is
            // returned verbatim as the answer.
            String response = MoHttpUtils.sendPostRequest(url, postParameters, "application/x-www-form-urlencoded",null);
            return response;
        } catch (Exception e) {
            // A failure is logged only at debug level, so the caller sees only the "FALSE" string
            // below.
            LOGGER.debug("\nException occured :- " + e);
        }
        return "FALSE";
    }

    @Override
    public boolean isUserLoggedIn() {
        // This always returns false, whatever the session state.
        return false;
    }
}
