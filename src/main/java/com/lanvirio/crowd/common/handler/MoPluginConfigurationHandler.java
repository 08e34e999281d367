/*
 * Reads and writes the plugin's SSO settings through a shared MoPluginConfigurationManager,
 * serving admin-form saves, a sync of IdPs from a Crowd server, and a JSON export and import.
 * Per-IdP connector settings are kept as a map from IdP id to a JSON string of
 * MoCrowdConnectorSSOConfig. fetchUpdatedCrowdIDPConfig pulls the IdP list from Crowd, adds or
 * renames entries, then drops the ones Crowd no longer reports. generateConfigurationsJson writes
 * settings under display-name keys that importConfigurations reads back, so the two must change
 * together. All collaborators are static fields set by the constructor, so the static methods work
 * only after an instance has been built.
 */
package com.lanvirio.crowd.common.handler;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.config.MoCrowdSAMLIDPConfig;
import com.lanvirio.crowd.common.scheduler.MoGetCrowdSSOConfigurationService;
import com.lanvirio.crowd.common.servlet.utils.MoHttpUtils;
import com.lanvirio.crowd.common.servlet.utils.MoJSONUtils;
import com.lanvirio.crowd.common.servlet.utils.MoPlatformUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds no per-instance state: every field is static, and the instance methods read the same
 * static fields as the static ones.
 */
public class MoPluginConfigurationHandler {
    private static Log LOGGER = LogFactory.getLog(MoPluginConfigurationHandler.class);
    /**
     * Shared store for every setting; each save method writes through it, and the sync methods
     * read the current connector map from it before changing it.
     */
    private static MoPluginConfigurationManager pluginConfigurationManager;
    /**
     * Schedules or cancels the periodic Crowd IdP sync, as chosen by toggleSchedulerService.
     */
    private static MoGetCrowdSSOConfigurationService crowdSSOConfigurationService;
    /**
     * Resolves the platform key that picks the MoPlatformUtils implementation used when saving
     * connector mappings.
     */
    private static I18nResolver i18nResolver;
    /**
     * Used only to turn a directory id into its display name when building rule expressions.
     */
    private static DirectoryManager directoryManager;
    /**
     * Name and id given to the placeholder IdP entry that is added when Crowd returns an empty
     * reply.
     */
    private static String DEFAULT_IDP_NAME = "Default IDP";
    private static String DEFAULT_IDP_ID = "default_idp_id";

    /**
     * Writes the collaborators into static fields, so every instance and every static caller
     * shares the ones from the most recently constructed instance.
     */
    public MoPluginConfigurationHandler(MoPluginConfigurationManager pluginConfigurationManager,
                                        MoGetCrowdSSOConfigurationService crowdSSOConfigurationService, I18nResolver i18nResolver, DirectoryManager directoryManager) {
        this.pluginConfigurationManager = pluginConfigurationManager;
        this.crowdSSOConfigurationService = crowdSSOConfigurationService;
        this.i18nResolver = i18nResolver;
        this.directoryManager = directoryManager;
    }

    /**
     * Stores the account-level settings and then starts or stops the Crowd sync. The connector map
     * passed in replaces the stored one as a whole.
     */
    public static void saveConfiguration(final Boolean enableSSO, final String crowdDomainURL,
                                         final Boolean enableJSDSSO, final Boolean enableConfluenceSSO, final String redirectionParameter,
                                         final HashMap<String,String> SsoConfigObj )  {
        pluginConfigurationManager.setEnableSSO(enableSSO);
        pluginConfigurationManager.setEnableJSDSSO(enableJSDSSO);
        pluginConfigurationManager.setCrowdDomainURL(crowdDomainURL);
        pluginConfigurationManager.setEnableConfluenceSSO(enableConfluenceSSO);
        pluginConfigurationManager.setRedirectionParameter(redirectionParameter);
        pluginConfigurationManager.setConnectorSSOConfig(SsoConfigObj);
        // The decision uses the URL argument rather than a value read back from the store, so an
        // empty URL here cancels the sync.
        toggleSchedulerService(crowdDomainURL);

    }

    /**
     * A non-empty URL reschedules the sync job; a null or empty URL cancels it.
     */
    public static void toggleSchedulerService(String crowdDomainURL) {

        if (StringUtils.isNotEmpty(crowdDomainURL)) {
            LOGGER.debug("Schedule the event ");
            crowdSSOConfigurationService.reschedule();
        } else {
            LOGGER.debug("Unschedule the event ");
            crowdSSOConfigurationService.unschedule();
        }
    }

    /**
     * Stores the login-redirection and logout settings. When auto-redirect is true, the default
     * app IdP and the default JSD IdP are both reset to "loginPage", overriding any earlier
     * default. The delay flag comes from the argument only when auto-redirect is given, and a null
     * delay is stored as false through BooleanUtils.toBoolean.
     */
    public static void saveRedirectionConfiguration(final Boolean enableGlobalSSO, final String ssoButtonText,
                                                    final Boolean autoRedirectToIDP, final Boolean backdoorEnabled, final Boolean enableAutoRedirectDelay,
                                                    final String logoutUrl,final Boolean useLogoutTemplate, final String logoutTemplate,final Boolean enableSingleLogoutURL,
                                                    final Boolean allowAnonymousAccess)  {

        pluginConfigurationManager.setEnableGlobalSSO(enableGlobalSSO);
        pluginConfigurationManager.setSsoButtonText(ssoButtonText);
        pluginConfigurationManager.setAutoRedirectToIDP(autoRedirectToIDP);
        // A null auto-redirect leaves the default IdPs untouched.
        if(autoRedirectToIDP!=null){
            if(autoRedirectToIDP){
                pluginConfigurationManager.setDefaultAppIDP("loginPage");
                pluginConfigurationManager.setDefaultJSDIDP("loginPage");
            }
            pluginConfigurationManager.setEnableAutoRedirectDelay(BooleanUtils.toBoolean(enableAutoRedirectDelay));

        }
        else{
            // With auto-redirect null, the delay is stored as false whatever value was passed for
            // it.
            pluginConfigurationManager.setEnableAutoRedirectDelay(Boolean.FALSE);
        }
        pluginConfigurationManager.setBackdoorEnabled(backdoorEnabled);
        pluginConfigurationManager.setLogoutUrl(logoutUrl);
        pluginConfigurationManager.setUseLogoutTemplate(useLogoutTemplate);
        pluginConfigurationManager.setLogoutTemplate(logoutTemplate);
        LOGGER.debug("SLO ==== " + enableSingleLogoutURL);
        pluginConfigurationManager.setEnableSingleLogoutURL(enableSingleLogoutURL);
        pluginConfigurationManager.setAllowAnonymousAccess(allowAnonymousAccess);
        // Reads the value back from the manager to log what was actually stored.
        LOGGER.debug("SLO from db==" + pluginConfigurationManager.getEnableSingleLogoutURL());

    }

    /************ Save LookandFeel settings *******/

    public static void saveLookAndFeelConfiguration(final Boolean useErrorTemplate, final String errorTemplate,
                                                    final Boolean useLoginTemplate, final String loginTemplate) {

        // Each flag and its template are stored independently, so a template is saved even when
        // its use flag is false.
        pluginConfigurationManager.setUseErrorTemplate(useErrorTemplate);
        pluginConfigurationManager.setErrorTemplate(errorTemplate);
        pluginConfigurationManager.setUseLoginTemplate(useLoginTemplate);
        pluginConfigurationManager.setLoginTemplate(loginTemplate);

    }

    /**
     * Stores the Crowd base URL and the redirection parameter, then rebuilds the per-IdP connector
     * map from the form arrays through the platform's saveOrUpdateCrowdSSOConfig. Any exception is
     * logged and swallowed. If it happens after the first two setters, the URL and parameter stay
     * saved while the connector map stays as it was.
     */
    public static void saveCrowdConnectorSSOConfiguration(final String crowdBaseURL, final String redirectionParameter,
                                                          final String[] redirectDomainMapping, final String[] redirectGroupMapping,
                                                          final  ArrayList<Boolean> ssoForJIRASoftware, final  ArrayList<Boolean> ssoForJSD,
                                                          final ArrayList<Boolean> ssoForConfluence, final  ArrayList<Boolean> ssoForfisheye,
                                                          final  ArrayList<Boolean> ssoForBitbucket, final  ArrayList<Boolean> ssoForbamboo)  {

        LOGGER.debug("Saving plugin's SSO configuration");
        // The platform key comes from the i18n bundle, so the bundle, not a stored setting,
        // decides which MoPlatformUtils does the merge.
        String platform = i18nResolver.getText("my.plugin.platform");
        try {
            HashMap<String,String> connectorsSSOConfig = pluginConfigurationManager.getConnectorSSOConfig();
            LOGGER.debug("Saved plugin configuration : "+connectorsSSOConfig.toString());
            LOGGER.debug("Form Data : ");
            LOGGER.debug("Crowd Base URL : "+crowdBaseURL
                    +" redirectionParameter : "+redirectionParameter
                    +" redirectDomainMapping : "+Arrays.toString(redirectDomainMapping)
                    +" redirectGroupMapping : "+Arrays.toString(redirectGroupMapping)
                    +" ssoForJIRASoftware : "+ssoForJIRASoftware
                    +" ssoForJSD : "+ssoForJSD
                    +" ssoForConfluence : "+ssoForConfluence
                    +" ssoForfisheye : "+ssoForfisheye);

            pluginConfigurationManager.setCrowdDomainURL(crowdBaseURL);
            pluginConfigurationManager.setRedirectionParameter(redirectionParameter);
            //Save Crowd SSO Configuration for Crowd Connectors
            MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform );
            connectorsSSOConfig = platformUtils.saveOrUpdateCrowdSSOConfig(connectorsSSOConfig,redirectDomainMapping,redirectGroupMapping,ssoForJIRASoftware,ssoForJSD,ssoForConfluence,ssoForfisheye,ssoForBitbucket, ssoForbamboo);
            pluginConfigurationManager.setConnectorSSOConfig(connectorsSSOConfig);
        }
        catch(Exception e){

            LOGGER.error("An error occured while saving the Crowd SAML IDP config.");
            e.printStackTrace();
        }
    }

    /**
     * Pulls the IdP list from the Crowd server at the stored domain URL and brings the local
     * connector map in line with it. With a non-empty reply it stores the SSO path, adds or
     * renames one entry per IdP, and then deletes the entries Crowd does not list. With an empty
     * reply it adds the placeholder IdP instead. Exceptions are logged, and whatever was stored
     * before the failure stays stored.
     */
    public static void fetchUpdatedCrowdIDPConfig(){

        LOGGER.debug("Fetching Crowd IDP Config" );

        try {
            //Fetch updated crowd IDP configs
            String crowdSSOGetConfEndpoint = pluginConfigurationManager.getCrowdDomainURL()+ "/plugins/servlet/saml/getidpconfig";

            LOGGER.debug("Crowd IDP Fetch Endpoint : "+crowdSSOGetConfEndpoint);
            String response = MoHttpUtils.sendGetRequest(crowdSSOGetConfEndpoint);
            LOGGER.debug("Response from Crowd : "+response);
            if(StringUtils.isNotEmpty(response)){
                ObjectMapper mapper = new ObjectMapper();
                // Jackson maps the reply onto MoCrowdSAMLIDPConfig. A reply that does not fit
                // throws into the catch below before anything has been stored.
                MoCrowdSAMLIDPConfig config = mapper.readValue(response, MoCrowdSAMLIDPConfig.class);
                LOGGER.debug("Currently configured SAML IDPs in Crowd: "+config.toString());
                StringBuilder ssoPath = new StringBuilder("/plugins/servlet");
                // OAuth in Crowd gives "/plugins/servlet/oauth/auth", otherwise
                // "/plugins/servlet/saml/auth". The path is stored before the connector map is
                // touched.
                if (config.getIsOAuth()) {
                    ssoPath.append("/oauth/auth");
                } else {
                    ssoPath.append("/saml/auth");
                }
                pluginConfigurationManager.setSSOPath(ssoPath.toString());

                // Each call reads the stored map afresh and writes it back, so entries added for
                // earlier ids are still present when later ids are handled.
                for(String idpId : config.getConfiguredIdps().keySet()){
                    LOGGER.debug("Updating Connector's SSO config");
                    AddOrUpdateCrowdConnectorSSOConfig(idpId,config);
                }
                // Removes every stored entry whose id is not in this reply. This includes a
                // placeholder added after an earlier empty reply, unless Crowd lists that id.
                deleteCrowdConnectorSSOConfig(config);
            }else{
                LOGGER.debug("No response from Crowd SAML. Adding temp default IDP");
                // The placeholder is added only when its key is absent, so repeated empty replies
                // still leave a single entry.
                AddDefaultIdp(DEFAULT_IDP_ID);
            }


        } catch (Exception e) {
            LOGGER.error("An error occured while fetching the Crowd SAML IDP config.");
            e.printStackTrace();
        }

    }

    /**
     * Acts only when no entry exists for idpId. The entry is added to the stored connector map, so
     * the IdPs already stored keep their mappings and flags.
     */
    public static void AddDefaultIdp(String idpId){
        // The stored strings are parsed into config objects only to test whether the key exists;
        // the string map is what gets updated and stored.
        try{
            HashMap<String,String> connectorsSSOConfig = pluginConfigurationManager.getConnectorSSOConfig();
            HashMap<String,MoCrowdConnectorSSOConfig> crowdSsoConfig =initializeCrowdConnectorSSOConfig(connectorsSSOConfig);
            if(crowdSsoConfig.get(idpId)==null){
                //IdP configuration doesn't exist, add idp with basic config.
                MoCrowdConnectorSSOConfig ssoConfig = new MoCrowdConnectorSSOConfig();
                // The placeholder always carries DEFAULT_IDP_ID and DEFAULT_IDP_NAME, whatever key
                // it is stored under.
                ssoConfig.setIdpId(DEFAULT_IDP_ID);
                ssoConfig.setIdpName(DEFAULT_IDP_NAME);
                ssoConfig.setIdpRedirectDomains(new ArrayList<String>());
                ssoConfig.setIdpRedirectGroups(new ArrayList<String>());
                // All of these product flags start true, so the placeholder applies SSO broadly
                // until edited. Bitbucket is not set here and keeps whatever default
                // MoCrowdConnectorSSOConfig gives it.
                ssoConfig.setSsoForJIRASoftware(true);
                ssoConfig.setSsoForJSD(true);
                ssoConfig.setSsoForConfluence(true);
                ssoConfig.setSsoForFisheye(true);
                ssoConfig.setSsoForbamboo(true);
                ObjectMapper mapper = new ObjectMapper();
                String jsonString = mapper.writeValueAsString(ssoConfig);
                connectorsSSOConfig.put(idpId, jsonString);
                LOGGER.debug("\n\n\n Adding default idp  "+jsonString+"\n\n\n");
                pluginConfigurationManager.setConnectorSSOConfig(connectorsSSOConfig);
            }

        } catch (Exception e) {
            LOGGER.error("An error occured while fetching the Crowd SAML IDP config.");
            e.printStackTrace();
        }

    }


    /**
     * Prunes the stored connector map to the IdP ids in the Crowd reply and stores the result. The
     * iterator's remove is used because removing through the map during iteration would throw
     * ConcurrentModificationException. With a null reply the map is left as it was but is still
     * written back.
     */
    public static void deleteCrowdConnectorSSOConfig(MoCrowdSAMLIDPConfig config){
        HashMap<String,String> connectorsSSOConfig = pluginConfigurationManager.getConnectorSSOConfig();
        if(config != null && connectorsSSOConfig != null){
            Iterator<Map.Entry<String, String>> iterator = connectorsSSOConfig.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (!config.getConfiguredIdps().keySet().contains(entry.getKey())) {
                    LOGGER.debug("Deleting IdP configuration :  "+entry.getValue());
                    iterator.remove();
                }
            }
        }
        LOGGER.debug("Crowd Connector Config  : "+connectorsSSOConfig.toString());
        pluginConfigurationManager.setConnectorSSOConfig(connectorsSSOConfig);
    }


    /**
     * Creates an entry for an IdP id not yet stored, or refreshes the name of an entry already
     * stored, and writes the whole map back. A new entry starts with empty redirect-domain and
     * redirect-group lists and with SSO on for all six products. An existing entry keeps its
     * mappings and flags. Exceptions are printed and otherwise ignored, leaving the map as last
     * stored.
     */
    public static void AddOrUpdateCrowdConnectorSSOConfig(String idpId, MoCrowdSAMLIDPConfig crowdSAMLConfig){
        try{
            LOGGER.debug("Refreshing Crowd Connector SSO Config : IDPID :"+idpId);
            HashMap<String,String> connectorsSSOConfig = pluginConfigurationManager.getConnectorSSOConfig();

            LOGGER.debug("connectorsSSOConfig.containsKey(idpId) "+connectorsSSOConfig.containsKey(idpId));
            if(connectorsSSOConfig!=null && !connectorsSSOConfig.containsKey(idpId)){
                //IdP configuration doesn't exist
                MoCrowdConnectorSSOConfig ssoConfig = new MoCrowdConnectorSSOConfig();
                LOGGER.debug("New IDP configuration found idpID: "+idpId);
                ssoConfig.setIdpId(idpId);
                // The display name is the value Crowd reports for this id; for example, id "idp1"
                // mapped to "Corp SSO" gives idpName "Corp SSO".
                ssoConfig.setIdpName(crowdSAMLConfig.getConfiguredIdps().get(idpId));
                ssoConfig.setIdpRedirectDomains(new ArrayList<String>());
                ssoConfig.setIdpRedirectGroups(new ArrayList<String>());
                ssoConfig.setSsoForJIRASoftware(true);
                ssoConfig.setSsoForJSD(true);
                ssoConfig.setSsoForConfluence(true);
                ssoConfig.setSsoForFisheye(true);
                ssoConfig.setSsoForBitbucket(true);
                ssoConfig.setSsoForbamboo(true);
                LOGGER.debug("New IDP configuration object"+ssoConfig.toString());
                ObjectMapper mapper = new ObjectMapper();
                String jsonString = mapper.writeValueAsString(ssoConfig);
                LOGGER.debug("New IDP configuration JSON String"+jsonString);
                connectorsSSOConfig.put(idpId, jsonString);

                pluginConfigurationManager.setConnectorSSOConfig(connectorsSSOConfig);

            }else if(connectorsSSOConfig!=null&&(connectorsSSOConfig.containsKey(idpId))){
                //IdP configuration already exists

                LOGGER.debug("Updating Crowd Connector SSO Config" );
                ObjectMapper mapper = new ObjectMapper();
                // Only the name set below differs from what was saved.
                MoCrowdConnectorSSOConfig ssoConfig =mapper.readValue(connectorsSSOConfig.get(idpId), MoCrowdConnectorSSOConfig.class );
                LOGGER.debug("saved Crowd Connector SSO Config  : "+ssoConfig.toString());
                ssoConfig.setIdpName(crowdSAMLConfig.getConfiguredIdps().get(idpId));
                String jsonString = mapper.writeValueAsString(ssoConfig);
                connectorsSSOConfig.put(idpId, jsonString);
                pluginConfigurationManager.setConnectorSSOConfig(connectorsSSOConfig);

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Parses one stored JSON string into a config object. An empty string, or text that fails to
     * parse, yields a fresh default MoCrowdConnectorSSOConfig instead of an exception.
     */
    public static MoCrowdConnectorSSOConfig constructCrowdConnectorSSOConfig(String idpId,String savedJsonStringConfig){
        LOGGER.debug("Constructing the JIRA Crowd Connector config object");
        MoCrowdConnectorSSOConfig config = new MoCrowdConnectorSSOConfig();
        try{

            if(StringUtils.isNotEmpty(savedJsonStringConfig)){
                LOGGER.debug("saved configuraion  : "+savedJsonStringConfig);
                ObjectMapper mapper = new ObjectMapper();
                config = mapper.readValue(savedJsonStringConfig, MoCrowdConnectorSSOConfig.class);
                LOGGER.debug("saved Crowd Connector SSO Config  : "+config.toString());
                LOGGER.debug("saved Domain Mapping info  : "+config.getIdpRedirectDomains());


            }
        }catch(Exception e){
            LOGGER.error("An error occured while fetching the Crowd SAML IDP config.");
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Builds a parsed copy of the stored connector map with one entry per IdP id. An entry whose
     * JSON fails to parse appears with a default config instead of being dropped, so key-presence
     * checks still see it.
     */
    public static HashMap<String, MoCrowdConnectorSSOConfig> initializeCrowdConnectorSSOConfig(HashMap<String,String> savedConnectorConfig){

        LOGGER.debug("Initializing JIRA Crowd Connector config object");
        HashMap<String,MoCrowdConnectorSSOConfig> crowdConnectorConfigMap = new HashMap<String,MoCrowdConnectorSSOConfig>();
        for(String idpId : savedConnectorConfig.keySet()){
            crowdConnectorConfigMap.put(idpId, constructCrowdConnectorSSOConfig(idpId,savedConnectorConfig.get(idpId)));
        }
        return crowdConnectorConfigMap;
    }
    /**
     * Lists up to maxResults group names from the Crowd service that start with search, trimming
     * each name. "*" becomes an empty prefix so it matches every group, still capped at
     * maxResults. For example, search "dev" with maxResults 10 returns at most ten names, such as
     * "developers".
     */
    public static List<String> retrieveGroups(String search,int maxResults) {
        CrowdService crowdService = ComponentAccessor.getCrowdService();
        String startWith = search;
        if (StringUtils.equalsIgnoreCase(search, "*")) {
            startWith = "";
        }
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(startWith)).returningAtMost(maxResults);
        List<String> existingGroups = new ArrayList<String>();
        Iterable<Group> groups = crowdService.search(query);
        for (Group groupObject : groups) {
            LOGGER.debug("groups from JIRA Server = " + groupObject.getName());
            existingGroups.add(StringUtils.trim(groupObject.getName()));
        }
        LOGGER.debug("groups from Confluence Server = " + existingGroups.toString());
        return existingGroups;
    }

    /**
     * Exports the stored settings as JSON indented by four spaces, keyed by the display names that
     * importConfigurations reads back. putOpt leaves out keys whose value is null. An exception
     * stops the export at that point, but the keys gathered so far are still returned.
     */
    public String generateConfigurationsJson() {
        LOGGER.debug("Generating configurations JSON string ");
        JSONObject config = new JSONObject();
        try {
            config.putOpt("Global SSO", pluginConfigurationManager.getEnableGlobalSSO());
            config.putOpt("Crowd Domain Url", pluginConfigurationManager.getCrowdDomainURL());
            config.putOpt("Auto Redirect To IDP", pluginConfigurationManager.getAutoRedirectToIDP());
            config.putOpt("SSO Button Text", pluginConfigurationManager.getSsoButtonText());
            config.putOpt("Show SSO Button", pluginConfigurationManager.getShowSSOButton());
            config.putOpt("Enable SSO", pluginConfigurationManager.getEnableSSO());
            config.putOpt("JSD SSO Enable", pluginConfigurationManager.getEnableJSDSSO());
            config.putOpt("Enable Backdoor", pluginConfigurationManager.getBackdoorEnabled());
            config.putOpt("Backdoor Key", pluginConfigurationManager.getBackdoorKey());
            config.putOpt("Backdoor Value", pluginConfigurationManager.getBackdoorValue());
            config.putOpt("Enable Auto Redirect Delay", pluginConfigurationManager.getEnableAutoRedirectDelay());
            config.putOpt("Logout URL", pluginConfigurationManager.getLogoutUrl());
            config.putOpt("Use Error Template", pluginConfigurationManager.getUseErrorTemplate());
            config.putOpt("Error Template", pluginConfigurationManager.getErrorTemplate());
            config.putOpt("Use Login Template", pluginConfigurationManager.getUseLoginTemplate());
            config.putOpt("Login Template", pluginConfigurationManager.getLoginTemplate());
            config.putOpt("Use Logout Template", pluginConfigurationManager.getUseLogoutTemplate());
            config.putOpt("Logout Template", pluginConfigurationManager.getLogoutTemplate());
            config.putOpt("Confluence SSO Enable", pluginConfigurationManager.getEnableConfluenceSSO());
            config.putOpt("Crowd IDP Config", pluginConfigurationManager.getCrowdIDPConfig());
            config.putOpt("Configured SAML IDPS", pluginConfigurationManager.getCrowdConfiguredSAMLIdps());
            config.putOpt("Redirection Parameter", pluginConfigurationManager.getRedirectionParameter());
            // The connector map as a nested object; import reads this key and passes it to
            // saveConfiguration.
            config.putOpt("Connector SSO Config", pluginConfigurationManager.getConnectorSSOConfig());
            // The key spelling matches the one importConfigurations reads, so changing it here
            // alone would drop this setting on import.
            config.putOpt("Enanble Single Logout Url", pluginConfigurationManager.getEnableSingleLogoutURL());
            config.putOpt("Use Login Template For JSD", pluginConfigurationManager.getUseLoginTemplateJSD());
            config.putOpt("Login Template For JSD", pluginConfigurationManager.getLoginTemplateJSD());

            String appRedirectionRule = pluginConfigurationManager.getAppRedirectionRuleJson();
            String JSDRedirectionRule = pluginConfigurationManager.getJSDRedirectionRuleJson();
            // Rule maps are stored as JSON text and parsed here so they export as nested objects
            // rather than quoted strings. Text that is not a JSON object throws and ends the
            // export.
            JSONObject appRedirectionRuleJSON = new JSONObject(appRedirectionRule);
            JSONObject JSDRedirectionRuleJSON = new JSONObject(JSDRedirectionRule);
            config.putOpt("App Redirection Rules", appRedirectionRuleJSON);
            config.putOpt("JSD Redirection Rules", JSDRedirectionRuleJSON);

            config.putOpt("Show Default Login Page", pluginConfigurationManager.getShowLoginPage());
            config.putOpt("Default App IDP", pluginConfigurationManager.getDefaultAppIDP());
            config.putOpt("Default JSD IDP", pluginConfigurationManager.getDefaultJsdIDP());

            config.putOpt("Default App Redirect URL", pluginConfigurationManager.getAppDefaultRedirectURL());
            config.putOpt("Default JSD Redirect URL", pluginConfigurationManager.getJsdDefaultRedirectURL());
            config.putOpt("JSD Logout URL", pluginConfigurationManager.getLogoutUrlJSD());
            config.putOpt("Use Logout Template JSD", pluginConfigurationManager.getUseLogoutTemplateJSD());
            config.putOpt("Logout Template JSD", pluginConfigurationManager.getLogoutTemplateJSD());
            config.putOpt("Allow Local Authentication", pluginConfigurationManager.getAllowLocalAuthentication());
            // The same map again, in its HashMap.toString form such as "{idp1={...}}". Import
            // reads this key with convertToHashmap, and the result replaces the connector map
            // saved from the key above.
            config.putOpt("Connectors SSO Config", pluginConfigurationManager.getConnectorSSOConfig().toString());
            config.putOpt("Enable Debug Logs", pluginConfigurationManager.getEnableDebugLogs());
            config.putOpt("SSO Path", pluginConfigurationManager.getSSOPath());
            config.putOpt("Allow Anonymous Access", pluginConfigurationManager.getAllowAnonymousAccess());


        } catch (Exception e) {
            LOGGER.error("Error Occurred while generating json file for plugin Configuration " + e);
        }
        return config.toString(4);
    }

    /**
     * Settings are stored one after another. A JSONException partway leaves earlier settings
     * applied and later ones unchanged; it is logged and, like other exceptions, reaches the
     * caller, so that a file that is not a configuration is reported as not restored.
     */
    public static void importConfigurations(String pluginConfigurations) throws IOException,Exception{

        LOGGER.debug("Importing plugin's configuration from config file");

        try {
            // Text that is not a JSON object throws JSONException here, before any setting is
            // stored.
            JSONObject pluginConfigObj = new JSONObject(pluginConfigurations);

            //Saving Account Configuration
            String crowdDomainURL = pluginConfigObj.optString("Crowd Domain Url", "");
            // Missing keys fall back to defaults: SSO flags on and strings empty.
            Boolean enableSSO = pluginConfigObj.optBoolean("Enable SSO", true);
            Boolean enableJSDSSO = pluginConfigObj.optBoolean("JSD SSO Enable", true);
            Boolean enableConfluenceSSO = pluginConfigObj.optBoolean("Confluence SSO Enable", true);
            String redirectionParameter = pluginConfigObj.optString("Redirection Parameter", "");
            JSONObject connectorSsoConfig = pluginConfigObj.optJSONObject("Connector SSO Config");
            Iterator<String> keys = connectorSsoConfig.keys();
            HashMap<String,String>SsoConfigObj = new HashMap<String, String>();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is expected to be JSON text held as a string.
                Object value = connectorSsoConfig.get(key);
                ObjectMapper mapper = new ObjectMapper();
                // Jackson re-quotes the string, so the text {"a":"b"} becomes "{\"a\":\"b\"}".
                // Cutting off the outer quotes and removing every backslash gives {"a":"b"} again.
                String jsonString = mapper.writeValueAsString(value);
                jsonString = jsonString.substring(1,jsonString.length()-1);
                jsonString = jsonString.replaceAll("\\\\","");
                // Parsing here only checks that the text is a JSON object. A bad entry throws
                // JSONException and stops the import before anything is stored.
                JSONObject json = new JSONObject(jsonString);
                LOGGER.debug("json string :- "+jsonString +"\n"+"json object"+json);
                SsoConfigObj.put(key,jsonString);

            }
            // Also reschedules or cancels the Crowd sync, based on the imported domain URL.
            saveConfiguration(enableSSO,crowdDomainURL,enableJSDSSO,enableConfluenceSSO,redirectionParameter,SsoConfigObj);



            // Save Redirection Configuration
            Boolean enableGlobalSSO = pluginConfigObj.optBoolean("Global SSO", true);
            String ssoButtonText = pluginConfigObj.optString("SSO Button Text", "");
            // Redirect settings default to off and empty; the backdoor key and value default to
            // "saml_sso" and "false".
            Boolean autoRedirectToIDP = pluginConfigObj.optBoolean("Auto Redirect To IDP", false);
            Boolean backdoorEnabled = pluginConfigObj.optBoolean("Enable Backdoor", false);
            Boolean enableAutoRedirectDelay = pluginConfigObj.optBoolean("Enable Auto Redirect Delay", false);
            String logoutURL = pluginConfigObj.optString("Logout URL", "");
            Boolean useErrorTemplate = pluginConfigObj.optBoolean("Use Error Template", false);
            String errorTemplate = pluginConfigObj.optString("Error Template", "");
            Boolean useLoginTemplate = pluginConfigObj.optBoolean("Use Login Template", false);
            String loginTemplate = pluginConfigObj.optString("Login Template", "");
            Boolean useLogoutTemplate = pluginConfigObj.optBoolean("Use Logout Template", false);
            String logoutTemplate = pluginConfigObj.optString("Logout Template", "");
            Boolean enableSingleLogoutURL = pluginConfigObj.optBoolean("Enanble Single Logout Url", false);
            Boolean showLoginPage  = pluginConfigObj.optBoolean("Show Default Login Page", false);
            String backdoorKey = pluginConfigObj.optString("Backdoor Key", "saml_sso");
            String backdoorValue = pluginConfigObj.optString("Backdoor Value", "false");
            Boolean allowAnonymousAccess = pluginConfigObj.optBoolean("Allow Anonymous Access", false);


            // optBoolean never yields null, so the delay flag is always taken from the file. A
            // true auto-redirect also resets the default IdPs, which the imported defaults
            // overwrite further down.
            saveRedirectionConfiguration(enableGlobalSSO,ssoButtonText,autoRedirectToIDP, backdoorEnabled, enableAutoRedirectDelay, logoutURL, useLogoutTemplate, logoutTemplate,enableSingleLogoutURL,allowAnonymousAccess);
            saveLookAndFeelConfiguration(useErrorTemplate, errorTemplate, useLoginTemplate, loginTemplate);
            // Keys read without a default give false or "" when absent.
            Boolean useLoginTemplateJSD = pluginConfigObj.optBoolean("Use Login Template For JSD");
            String loginTemplateJSD = pluginConfigObj.optString("Login Template For JSD");

            LOGGER.debug("\n\n\n\nUse Login Template for JSD" + useLoginTemplateJSD);
            LOGGER.debug("\n\n\n\nLoginTemplateFOr JSD " + loginTemplateJSD);

            pluginConfigurationManager.setBackdoorKey(backdoorKey);
            pluginConfigurationManager.setBackdoorValue(backdoorValue);
            pluginConfigurationManager.setLoginTemplateJSD(loginTemplateJSD);
            pluginConfigurationManager.setUseLoginTemplateJSD(useLoginTemplateJSD);
            pluginConfigurationManager.setShowLoginPage(showLoginPage);

            JSONObject appRedirectionRuleJSON = pluginConfigObj.optJSONObject("App Redirection Rules");
            JSONObject JSDRedirectionRuleJSON = pluginConfigObj.optJSONObject("JSD Redirection Rules");

            // The rule objects are stored back as JSON text, the form generateConfigurationsJson
            // parses on export.
            pluginConfigurationManager.setJSDRedirectionRulesMap(JSDRedirectionRuleJSON.toString());
            pluginConfigurationManager.setAppRedirectionRulesMap(appRedirectionRuleJSON.toString());

            String defaultAppIDP = pluginConfigObj.optString("Default App IDP");
            String defaultJSDIDP = pluginConfigObj.optString("Default JSD IDP");
            String defaultAppRedirectURL = pluginConfigObj.optString("Default App Redirect URL");
            String defaultJSDRedirectURL = pluginConfigObj.optString("Default JSD Redirect URL");
            String logoutUrlJSD = pluginConfigObj.optString("JSD Logout URL");
            Boolean useLogoutTemplateJSD = pluginConfigObj.optBoolean("Use Logout Template JSD");
            String logoutTemplateJSD = pluginConfigObj.optString("Logout Template JSD");
            Boolean allowLocalAuthentication = pluginConfigObj.optBoolean("Allow Local Authentication");
            Boolean enableDebugLogs = pluginConfigObj.optBoolean("Enable Debug Logs");
            HashMap<String,String>connectorsSSOConfig = convertToHashmap(pluginConfigObj.optString("Connectors SSO Config"));
            String ssoPath = pluginConfigObj.optString("SSO Path", "");

            // These are set after saveRedirectionConfiguration, so the file's default IdPs win
            // over the "loginPage" it may have written.
            pluginConfigurationManager.setDefaultAppIDP(defaultAppIDP);
            pluginConfigurationManager.setDefaultJSDIDP(defaultJSDIDP);
            pluginConfigurationManager.setAppDefaultRedirectURL(defaultAppRedirectURL);
            pluginConfigurationManager.setJsdDefaultRedirectURL(defaultJSDRedirectURL);
            pluginConfigurationManager.setLogoutUrlJSD(logoutUrlJSD);
            pluginConfigurationManager.setUseLogoutTemplateJSD(useLogoutTemplateJSD);
            pluginConfigurationManager.setLogoutTemplateJSD(logoutTemplateJSD);
            pluginConfigurationManager.setAllowLocalAuthentication(allowLocalAuthentication);
            // Overwrites the connector map stored by saveConfiguration above with the one rebuilt
            // from the string form, so this key decides the result when both keys are present.
            pluginConfigurationManager.setConnectorSSOConfig(connectorsSSOConfig);
            pluginConfigurationManager.setEnableDebugLogs(enableDebugLogs);
            pluginConfigurationManager.setSSOPath(ssoPath);

        } catch (JSONException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }

    }
    /**
     * Rebuilds a map from its HashMap.toString form by stripping the braces, splitting entries at
     * ", " and loading them as Properties lines. For "{idp1=x, idp2=y}" the reader sees "idp1=x"
     * and "idp2=y" on separate lines, giving {idp1=x, idp2=y}. Properties takes the first = or :
     * as the key separator and treats backslashes as escapes.
     */
    public static HashMap<String, String> convertToHashmap(String connectorsSSOConfigString) throws IOException
    {
        Properties props = new Properties();
        props.load(new StringReader(connectorsSSOConfigString.substring(1, connectorsSSOConfigString.length() - 1).replace(", ", "\n")));
        HashMap<String, String> connectorsSSOConfig = new HashMap<String,String>();
        for (Map.Entry<Object, Object> e : props.entrySet()) {

            connectorsSSOConfig.put((String) e.getKey(),(String) e.getValue() );
        }
        return connectorsSSOConfig;
    }

    /**
     * This method stores the redirection rules provided by the admin
     * @param platform "jsd" for JSD redirection rules, anything else for application redirection rules
     * @param ruleName Name of the rule given by the admin
     * @param decisionFactor Name of the decision factor for the condition
     * @param conditionOperation Operation to be used on the decision factor
     * @param conditionValue Value to be matched with the decision factor attribute
     * @param idp IdP to redirect to, or "loginpage" for the login page
     */
    public static void saveRedirectionRules(String platform, String ruleName, String decisionFactor, String conditionOperation, String conditionValue, String idp) {
        JSONObject rule = new JSONObject();

        //put rule name and redirection idp for the rule
        rule.put("name", ruleName);
        rule.put("idp", idp);
        JSONObject condition = new JSONObject();
        JSONObject value = new JSONObject();
        value.put("conditionOperation", conditionOperation);
        // The operation name doubles as the key of the value, so the condition looks like
        // {"decisionFactor":"group","group":{"conditionOperation":"equals","equals":"admins"}}.
        value.put(conditionOperation, conditionValue);
        condition.put("decisionFactor", decisionFactor);
        condition.put(decisionFactor, value);
        rule.put("condition", condition);
        // The structured rule is stored under its name; the HTML sentence built next is kept
        // separately in a rule map.
        pluginConfigurationManager.setRedirectionRule(rule.toString(), ruleName);

        //store the expression representation of the rule in the JSD or application redirection rules map
        String ruleExpression = createExpression(decisionFactor, conditionOperation, conditionValue, idp);
        // Only "jsd", in any letter case, selects the JSD map; every other platform value,
        // including null, goes to the application map.
        if(StringUtils.equalsIgnoreCase(platform, "jsd")){
            String jsdRedirectionRules = pluginConfigurationManager.getJSDRedirectionRuleJson();
            jsdRedirectionRules = MoJSONUtils.addKeyValue(jsdRedirectionRules, ruleName, ruleExpression);
            pluginConfigurationManager.setJSDRedirectionRulesMap(jsdRedirectionRules);
        }else {
            String appRedirectionRules = pluginConfigurationManager.getAppRedirectionRuleJson();
            appRedirectionRules = MoJSONUtils.addKeyValue(appRedirectionRules, ruleName, ruleExpression);
            pluginConfigurationManager.setAppRedirectionRulesMap(appRedirectionRules);
        }

    }

    /**
     * Builds the HTML sentence for a rule, escaping each admin-supplied part with escapeHtml4. For
     * factor "group", operation "equals", value "admins" and idp "loginpage" it gives
     * "<label><b>If user's</b></label> <em>group</em> <label><b>equals</b></label> <em>admins</em>
     * <label><b>then redirect to</b></label> <em>Login Page</em>".
     */
    private static String createExpression(String decisionFactor, String conditionOperation, String conditionValue, String idp) {
        StringBuilder expression = new StringBuilder("<label><b>If user's</b></label> ");
        expression.append("<em>"+StringEscapeUtils.escapeHtml4(decisionFactor)+"</em>");
        expression.append(" <label><b>"+StringEscapeUtils.escapeHtml4(conditionOperation)+"</b></label> ");
        // For the "directory" factor the value is a directory id and is shown as that directory's
        // name. If no directory has that id, the error is logged and the raw id is shown.
        if(StringUtils.equals(decisionFactor, "directory")) {
            try {
                conditionValue = directoryManager.findDirectoryById(Long.valueOf(conditionValue)).getName();
            } catch (DirectoryNotFoundException e) {
                LOGGER.error("Error Occurred while creating Rue Expression ",e);
            }
        }
        expression.append("<em>"+StringEscapeUtils.escapeHtml4(conditionValue)+"</em> ");
        expression.append("<label><b>then redirect to</b></label> ");
        if (StringUtils.equalsIgnoreCase(idp, "loginpage")) {
            expression.append("<em>Login Page</em>");
        } else {
            // Any other idp is looked up in the parsed connector map and shown by its stored IdP
            // name.
            expression.append("<em>"+StringEscapeUtils.escapeHtml4(pluginConfigurationManager.getCrowdConnectorSSOConfigMap().get(idp).getIdpName())+"</em>");
        }

        return expression.toString();
    }

    /**
     * Stores the given map, serialized to JSON, as the whole application rule map, so rules not in
     * the map no longer appear in the stored JSON.
     */
    public void saveAppRedirectionRules(Map<String, String> appRedirectionRulesMap) {
        String appRedirectionRules = MoJSONUtils.convertMapToJSON(appRedirectionRulesMap);
        pluginConfigurationManager.setAppRedirectionRulesMap(appRedirectionRules);
    }

    /**
     * Same as the application variant, but for the JSD rule map.
     */
    public void saveJSDRedirectionRules(Map<String, String> jsdRedirectionRulesMap) {
        String jsdRedirectionRules = MoJSONUtils.convertMapToJSON(jsdRedirectionRulesMap);
        pluginConfigurationManager.setJSDRedirectionRulesMap(jsdRedirectionRules);
    }


    public MoPluginConfigurationManager getPluginConfigurationManager() {
        return pluginConfigurationManager;
    }

    /**
     * Writes the shared static field, so the change applies to every instance and to the static
     * methods as well.
     */
    public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
        this.pluginConfigurationManager = pluginConfigurationManager;
    }

    public static MoGetCrowdSSOConfigurationService getCrowdSSOConfigurationService() {
        return crowdSSOConfigurationService;
    }

    public static void setCrowdSSOConfigurationService(MoGetCrowdSSOConfigurationService crowdSSOConfigurationService) {
        MoPluginConfigurationHandler.crowdSSOConfigurationService = crowdSSOConfigurationService;
    }

    public static I18nResolver getI18nResolver() {
        return i18nResolver;
    }

    public static void setI18nResolver(I18nResolver i18nResolver) {
        MoPluginConfigurationHandler.i18nResolver = i18nResolver;
    }
}
