/*
 * Stores and reads the settings of an SSO plugin in one shared SAL global PluginSettings store,
 * using keys that all start with "lanvirio.saml.". Most getters turn a stored string into a typed
 * value with a default, and most setters write booleans as "true"/"false" text. Template getters
 * fall back to per-platform defaults chosen from the platform name returned by the i18n key
 * "my.plugin.platform". Redirection rules are kept as one JSON body per rule plus a JSON index map
 * for each application. getIDPFromRedirectionRules joins those rules with the connector SSO
 * config, the user's Crowd groups and directory lookups to pick an identity provider or a default
 * action. License checks, WebSudo session marking and URL building use the injected platform
 * services.
 */
package com.lanvirio.crowd.common.handler;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.servlet.utils.MoJSONUtils;
import com.lanvirio.crowd.common.servlet.utils.MoPlatformUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoPluginConfigurationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoPluginConfigurationManager.class);
    /**
     * One settings object is read and written by every getter and setter. It comes from the
     * factory in the constructor and can later be replaced through setPluginSettingsFactory or
     * setPluginSettings.
     */
    private PluginSettings pluginSettings;
    private PluginSettingsFactory pluginSettingsFactory;
    private PluginLicenseManager pluginLicenseManager;
    private I18nResolver i18nResolver;
    private CrowdService crowdService;
    private DirectoryManager directoryManager;
    private ApplicationProperties applicationProperties;
    /**
     * Used only by getErrorTemplate, to fill "$baseUrl" into the platform's default error
     * template.
     */
    private VelocityTemplateRenderer renderer;

    private static final String DEFAULT_LOGOUT_TEMPLATE_PATH = "/templates/logoutTemplate.vm";
    /**
     * Read once, when the class loads, from the classpath resource above. It stays empty if that
     * read throws an IOException.
     */
    public static String DEFAULT_LOGOUT_TEMPLATE = "";

    /**
     * Static, so every instance of this class and every thread shares a single value, and any
     * caller can change it.
     */
    public static Boolean fileUploaded = Boolean.FALSE;
    public static Boolean configurationUpdated = Boolean.FALSE;

    static {
        try {
            DEFAULT_LOGOUT_TEMPLATE = IOUtils.toString(MoPluginConfigurationManager.class.getResourceAsStream(DEFAULT_LOGOUT_TEMPLATE_PATH), "UTF-8");
        } catch (IOException e) {
            // Only the stack trace is printed, so class loading still succeeds and
            // DEFAULT_LOGOUT_TEMPLATE keeps its empty value.
            e.printStackTrace();
        }
    }

    public MoPluginConfigurationManager(PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager pluginLicenseManager,
                                  I18nResolver i18nResolver, ApplicationProperties applicationProperties, DirectoryManager directoryManager, CrowdService crowdService, VelocityTemplateRenderer renderer) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // Global settings are fetched once here. The factory itself is also kept, so
        // getPluginSettingsFactory can return it.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager =pluginLicenseManager;
        this.i18nResolver = i18nResolver;
        this.directoryManager = directoryManager;
        this.crowdService = crowdService;
        this.renderer = renderer;
    }

    /**
     * Removes a fixed set of keys, after which their getters return defaults. Keys not listed here
     * stay stored, for example SHOW_SSO_BUTTON, BACKDOOR_KEY, the JSD template keys, the
     * redirection rule keys and CONFIGURED_SAML_IDPS. Because ENABLE_GLOBAL_SSO is removed,
     * getEnableGlobalSSO reads true afterwards.
     */
    public void clearPluginSettings() {
        pluginSettings.remove("lanvirio.saml.AUTO_REDIRECT_TO_IDP");
        pluginSettings.remove("lanvirio.saml.CONFLUENCE_SSO_ENABLE");
        pluginSettings.remove("lanvirio.saml.CONNECTORS_SSO_CONFIG");
        pluginSettings.remove("lanvirio.saml.CROWD_DOMAIN_URL");
        pluginSettings.remove("lanvirio.saml.CROWD_IDP_CONFIG");
        pluginSettings.remove("lanvirio.saml.ENABLE_AUTO_REDIRECT_DELAY");
        pluginSettings.remove("lanvirio.saml.ENABLE_BACKDOOR");
        pluginSettings.remove("lanvirio.saml.ERROR_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.LOGIN_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.LOGOUT_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.LOGOUT_URL");
        pluginSettings.remove("lanvirio.saml.SSO_BUTTON_TEXT");
        pluginSettings.remove("lanvirio.saml.SSO_ENABLE");
        pluginSettings.remove("lanvirio.saml.USE_LOGIN_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.USE_ERROR_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.USE_LOGOUT_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.JSD_SSO_ENABLE");
        pluginSettings.remove("lanvirio.saml.DISABLE_LOCAL_AUTHENTICATION");
        pluginSettings.remove("lanvirio.saml.ENABLE_GLOBAL_SSO");
    }

    public String getApplicationBaseUrl(){
        // Always the SAL absolute base URL. getBaseUrl can give a different value, because it
        // branches on the platform.
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory){
        // Only the settings object is replaced. The pluginSettingsFactory field is not reassigned,
        // so getPluginSettingsFactory still returns the factory passed to the constructor.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    //useLogoutTemplate
    public Boolean getUseLogoutTemplate() {
        // BooleanUtils.toBoolean(String) yields true only for "true", "on" or "yes" in any case. A
        // missing key, which gives null, or any other text yields false.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.USE_LOGOUT_TEMPLATE")), false);
    }

    public void setUseLogoutTemplate(Boolean useLogoutTemplate) {
        // The four-argument toString writes "true" or "false", and a null argument is stored as
        // "false". Stored values therefore always parse back through the getter.
        pluginSettings.put("lanvirio.saml.USE_LOGOUT_TEMPLATE", BooleanUtils.toString(useLogoutTemplate, "true", "false", "false"));
    }

    public Boolean getUseLogoutTemplateJSD() {
        // Stored under a separate key from the non-JSD flag, so the two are set independently.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.USE_JSD_LOGOUT_TEMPLATE")), false);
    }

    public void setUseLogoutTemplateJSD(Boolean useLogoutTemplateJSD) {
        pluginSettings.put("lanvirio.saml.USE_JSD_LOGOUT_TEMPLATE", BooleanUtils.toString(useLogoutTemplateJSD, "true", "false", "false"));
    }

    public Boolean getUseErrorTemplate() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.USE_ERROR_TEMPLATE")), false);
    }

    public void setUseErrorTemplate(Boolean useErrorTemplate) {
        pluginSettings.put("lanvirio.saml.USE_ERROR_TEMPLATE", BooleanUtils.toString(useErrorTemplate, "true", "false", "false"));
    }

    public Boolean getUseLoginTemplate() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.USE_LOGIN_TEMPLATE")), false);
    }

    public void setUseLoginTemplate(Boolean useLoginTemplate) {
        pluginSettings.put("lanvirio.saml.USE_LOGIN_TEMPLATE", BooleanUtils.toString(useLoginTemplate, "true", "false", "false"));
    }

    public Boolean getUseLoginTemplateJSD() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.USE_JSD_LOGIN_TEMPLATE")), false);
    }

    public void setUseLoginTemplateJSD(Boolean useLoginTemplate) {
        pluginSettings.put("lanvirio.saml.USE_JSD_LOGIN_TEMPLATE", BooleanUtils.toString(useLoginTemplate, "true", "false", "false"));
    }

    public String getLogoutUrl() {
        // A missing, empty or whitespace-only value comes back as "".
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.LOGOUT_URL"), "");
    }

    public void setLogoutUrl(String logoutUrl) {
        // defaultIfEmpty only replaces null or "". Whitespace-only text is stored as is, and
        // getLogoutUrl then returns "" for it.
        pluginSettings.put("lanvirio.saml.LOGOUT_URL", StringUtils.defaultIfEmpty(logoutUrl, ""));
    }

    public String getLogoutUrlJSD() {
        // Same rules as getLogoutUrl, but reads the separate JSD key.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.LOGOUT_URL_JSD"), "");
    }

    public void setLogoutUrlJSD(String logoutUrlJSD) {
        pluginSettings.put("lanvirio.saml.LOGOUT_URL_JSD", StringUtils.defaultIfEmpty(logoutUrlJSD, ""));
    }

    public Boolean getEnableSingleLogoutURL() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_SINGLE_LOGOUT_URL")), false);
    }

    public void setEnableSingleLogoutURL(Boolean enableSingleLogoutURL) {
        pluginSettings.put("lanvirio.saml.ENABLE_SINGLE_LOGOUT_URL", BooleanUtils.toString(enableSingleLogoutURL, "true", "false", "false"));
    }

    public String getErrorTemplate() {
        // The platform name picks the MoPlatformUtils instance that supplies the default template.
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        String defaultTemplate = platformUtils.getDefaultErrorTemplate();
        // A default that contains the Velocity reference "$baseUrl" is rendered with
        // getApplicationBaseUrl as baseUrl, so the fallback holds a real URL. A non-empty stored
        // template is returned as stored and is never rendered.
        if(defaultTemplate.contains("$baseUrl")){
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("baseUrl", getApplicationBaseUrl());
            defaultTemplate = renderer.renderFragment(defaultTemplate, context);
            return StringUtils.defaultIfEmpty((String) pluginSettings.get("lanvirio.saml.ERROR_TEMPLATE"), defaultTemplate);
        }else{
            return StringUtils.defaultIfEmpty((String) pluginSettings.get("lanvirio.saml.ERROR_TEMPLATE"), defaultTemplate);
        }
    }

    public void setErrorTemplate(String errorTemplate) {
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        String defaultTemplate = platformUtils.getDefaultErrorTemplate();
        // An empty argument stores the raw platform default. That stored copy is non-empty, so
        // getErrorTemplate later returns it unrendered instead of rendering the default.
        pluginSettings.put("lanvirio.saml.ERROR_TEMPLATE", StringUtils.defaultIfEmpty(errorTemplate, defaultTemplate));
    }

    public String getLoginTemplate() {
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        String defaultTemplate = platformUtils.getDefaultLoginTemplate();
        // A stored template wins when it is non-empty. Otherwise the platform default is returned.
        return StringUtils.defaultIfEmpty((String) pluginSettings.get("lanvirio.saml.LOGIN_TEMPLATE"), defaultTemplate);
    }

    public void setLoginTemplate(String loginTemplate) {
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        String defaultTemplate = platformUtils.getDefaultLoginTemplate();
        // null or "" stores the platform default, so the key never holds an empty template after
        // this call.
        pluginSettings.put("lanvirio.saml.LOGIN_TEMPLATE", StringUtils.defaultIfEmpty(loginTemplate, defaultTemplate));
    }

    public String getLoginTemplateJSD() {
        // The JSD default comes from a bundled classpath resource, not from the platform
        // utilities.
        String defaultTemplate = getDefaultLoginTemplateJSD();
        return StringUtils.defaultIfEmpty((String) pluginSettings.get("lanvirio.saml.JSD_LOGIN_TEMPLATE"), defaultTemplate);
    }

    public void setLoginTemplateJSD(String loginTemplate) {
        // An empty argument stores the bundled JSD default.
        String defaultTemplate = getDefaultLoginTemplateJSD();
        pluginSettings.put("lanvirio.saml.JSD_LOGIN_TEMPLATE", StringUtils.defaultIfEmpty(loginTemplate, defaultTemplate));
    }

    /**
     * Reads the resource again on every call. It returns "" when reading throws an IOException,
     * and then the JSD getter and setter fall back to "".
     */
    public String getDefaultLoginTemplateJSD() {
        String loginTemplate	= "";
        try {
            loginTemplate = IOUtils.toString(MoPluginConfigurationManager.class.getResource(
                    "/templates/defaultLoginTemplateJSD.vm"), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginTemplate;
    }

    public String getLogoutTemplate() {
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        // Each platform supplies its own default logout template through its MoPlatformUtils.
        String defaultTemplate = platformUtils.getDefaultLogoutTemplate();
        return StringUtils.defaultIfEmpty((String) pluginSettings.get("lanvirio.saml.LOGOUT_TEMPLATE"), defaultTemplate);
    }

    public void setLogoutTemplate(String logoutTemplate) {
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        String defaultTemplate = platformUtils.getDefaultLogoutTemplate();
        pluginSettings.put("lanvirio.saml.LOGOUT_TEMPLATE", StringUtils.defaultIfEmpty(logoutTemplate, defaultTemplate));
    }

    public String getLogoutTemplateJSD() {
        // Uses the same platform logout default as getLogoutTemplate, but its own JSD key, so the
        // two templates can differ once stored.
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        String defaultTemplate = platformUtils.getDefaultLogoutTemplate();
        return StringUtils.defaultIfEmpty((String) pluginSettings.get("lanvirio.saml.JSD_LOGOUT_TEMPLATE"), defaultTemplate);
    }

    public void setLogoutTemplateJSD(String logoutTemplateJSD) {
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        String defaultTemplate = platformUtils.getDefaultLogoutTemplate();
        pluginSettings.put("lanvirio.saml.JSD_LOGOUT_TEMPLATE", StringUtils.defaultIfEmpty(logoutTemplateJSD, defaultTemplate));
    }

    public String getCrowdDomainURL() {
        // A missing key gives "", never null.
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.CROWD_DOMAIN_URL"));
    }

    public void setCrowdDomainURL(String crowdDomainURL) {
        // Surrounding whitespace is trimmed, and null is stored as "".
        pluginSettings.put("lanvirio.saml.CROWD_DOMAIN_URL", StringUtils.trimToEmpty(crowdDomainURL));
    }

    public String getSsoButtonText() {
        // Blank stored text shows as "SSO Login". Because the setter trims, saving whitespace-only
        // text also restores this label.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.SSO_BUTTON_TEXT"), "SSO Login");
    }

    public void setSsoButtonText(String ssoButtonText) {
        pluginSettings.put("lanvirio.saml.SSO_BUTTON_TEXT", StringUtils.trimToEmpty(ssoButtonText));
    }

    public Boolean getAutoRedirectToIDP() {
        // Off unless the stored text parses as true. getDefaultAppIDP and getDefaultJsdIDP read
        // this flag when they choose their fallback.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.AUTO_REDIRECT_TO_IDP")), false);
    }

    public void setAutoRedirectToIDP(Boolean autoRedirectToIDP) {
        pluginSettings.put("lanvirio.saml.AUTO_REDIRECT_TO_IDP", BooleanUtils.toString(autoRedirectToIDP, "true", "false", "false"));
    }

    public Boolean getShowSSOButton(){
        // A missing or blank value means the button is shown. Stored text is then parsed, so
        // "false" or unrecognised text hides it.
        String showSSOButtonStr = (String) pluginSettings.get("lanvirio.saml.SHOW_SSO_BUTTON");

        if (StringUtils.isBlank(showSSOButtonStr)) {
            return Boolean.TRUE;

        } else {
            return BooleanUtils.toBoolean(showSSOButtonStr);
        }
    }

    public void setShowSSOButton(Boolean showSSOLoginButton) {
        pluginSettings.put("lanvirio.saml.SHOW_SSO_BUTTON", BooleanUtils.toString(showSSOLoginButton, "true", "false", "false"));
    }

    public void setEnableGlobalSSO(Boolean enableGlobalSSO) {
        // null is stored as "false". Only a missing key makes getEnableGlobalSSO return true.
        pluginSettings.put("lanvirio.saml.ENABLE_GLOBAL_SSO", BooleanUtils.toString(enableGlobalSSO, "true", "false", "false"));
    }

    public Boolean getEnableGlobalSSO(){
        // A missing or blank value counts as enabled. A stored "false" or any unrecognised text
        // disables it.
        String enableGlobalSSOStr = (String) pluginSettings.get("lanvirio.saml.ENABLE_GLOBAL_SSO");

        if (StringUtils.isBlank(enableGlobalSSOStr)) {
            return Boolean.TRUE;

        } else {
            return BooleanUtils.toBoolean(enableGlobalSSOStr);
        }
    }

    public void setAllowAnonymousAccess (Boolean allowAnonymousAccess) {
        pluginSettings.put("lanvirio.saml.ALLOW_ANONYMOUS_ACCESS", BooleanUtils.toString(allowAnonymousAccess, "true", "false", "false"));
    }

    public Boolean getAllowAnonymousAccess () {
        // A missing key is read as "false", so anonymous access is off by default.
        return BooleanUtils.toBoolean( StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.ALLOW_ANONYMOUS_ACCESS"), "false"));
    }

    /**
     * Static, with no dependency on this instance's fields. It looks up the permission manager
     * from the container by name. It is true when a null user, which stands for anonymous, has
     * VIEW permission on the whole application.
     */
    public static boolean isGlobalAnonymousAccessEnabled() {
        final PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
        return permissionManager.hasPermission(null, Permission.VIEW, PermissionManager.TARGET_APPLICATION);
    }

    public Boolean getEnableSSO(){
        // toBooleanObject returns null for missing or unrecognised text, so the default true
        // applies to those cases. SSO is enabled by default.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBooleanObject((String) pluginSettings.get("lanvirio.saml.SSO_ENABLE")), true);
    }
    public void setEnableSSO(Boolean enableSSO) {
        // Here a null argument is stored as "true", which matches the getter's default of enabled.
        pluginSettings.put("lanvirio.saml.SSO_ENABLE", BooleanUtils.toString(enableSSO, "true", "false", "true"));
    }

    public Boolean getEnableJSDSSO(){
        // Same default-true rules as getEnableSSO, for the JSD flag.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBooleanObject((String) pluginSettings.get("lanvirio.saml.JSD_SSO_ENABLE")), true);
    }
    public void setEnableJSDSSO(Boolean enableJSDSSO) {
        pluginSettings.put("lanvirio.saml.JSD_SSO_ENABLE", BooleanUtils.toString(enableJSDSSO, "true", "false", "true"));
    }

    public Boolean getEnableConfluenceSSO(){
        // Same default-true rules as getEnableSSO, for the Confluence flag.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBooleanObject((String) pluginSettings.get("lanvirio.saml.CONFLUENCE_SSO_ENABLE")), true);
    }
    public void setEnableConfluenceSSO(Boolean enableConfluenceSSO) {
        pluginSettings.put("lanvirio.saml.CONFLUENCE_SSO_ENABLE", BooleanUtils.toString(enableConfluenceSSO, "true", "false", "true"));
    }

    public Boolean getBackdoorEnabled() {
        // Off unless the stored text parses as true.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_BACKDOOR")), false);
    }

    public void setBackdoorEnabled(Boolean backdoorEnabled) {
        pluginSettings.put("lanvirio.saml.ENABLE_BACKDOOR", BooleanUtils.toString(backdoorEnabled, "true", "false", "false"));
    }

    public void setBackdoorKey(String backdoorKey) {
        // A blank key is stored as "saml_sso", and the getter applies the same default.
        // getJIRAAdminLoginPageUrl puts this key into the admin login URL.
        pluginSettings.put("lanvirio.saml.BACKDOOR_KEY", StringUtils.defaultIfBlank(backdoorKey, "saml_sso"));
    }

    public String getBackdoorKey() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.BACKDOOR_KEY"), "saml_sso");
    }

    public void setBackdoorValue(String backdoorValue) {
        // A blank value is stored as the text "false". Together with getBackdoorKey it forms the
        // key=value pair in the admin login URL.
        pluginSettings.put("lanvirio.saml.BACKDOOR_VALUE", StringUtils.defaultIfBlank(backdoorValue, "false"));
    }

    public String getBackdoorValue() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.BACKDOOR_VALUE"), "false");
    }

    public Boolean getEnableAutoRedirectDelay(){
        // Off unless the stored text parses as true.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_AUTO_REDIRECT_DELAY")), false);
    }
    public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
        pluginSettings.put("lanvirio.saml.ENABLE_AUTO_REDIRECT_DELAY", BooleanUtils.toString(enableAutoRedirectDelay, "true", "false", "false"));
    }

    public Boolean getAllowLocalAuthentication() {
        // The setter below writes the allow flag under this key, so a stored "true" means local
        // authentication is allowed. A missing key also means allowed.
        if (pluginSettings.get("lanvirio.saml.DISABLE_LOCAL_AUTHENTICATION") == null) {
            return Boolean.TRUE;
        } else {
            return BooleanUtils.toBooleanDefaultIfNull(
                    BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.DISABLE_LOCAL_AUTHENTICATION")), Boolean.TRUE);
        }
    }
    public void setAllowLocalAuthentication(Boolean allowLocalAuthentication) {
        // null is stored as "true", which keeps local authentication allowed.
        pluginSettings.put("lanvirio.saml.DISABLE_LOCAL_AUTHENTICATION", BooleanUtils.toString(allowLocalAuthentication, "true", "false", "true"));
    }

    public Boolean getShowLoginPage(){
        // Off unless the stored text parses as true.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.SHOW_LOGIN_PAGE")), false);
    }
    public void setShowLoginPage(Boolean showLoginPage) {
        pluginSettings.put("lanvirio.saml.SHOW_LOGIN_PAGE", BooleanUtils.toString(showLoginPage, "true", "false", "false"));
    }

    public String getCrowdIDPConfig() {
        // A missing key gives "".
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.CROWD_IDP_CONFIG"), "");
    }
    public void setCrowdIDPConfig(String crowdIDPConfig) {
        // Trimmed, and null is stored as "".
        pluginSettings.put("lanvirio.saml.CROWD_IDP_CONFIG", StringUtils.trimToEmpty(crowdIDPConfig));
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, String> getCrowdConfiguredSAMLIdps() {
        // The stored object is cast to a map of strings without checking. When nothing is stored,
        // a new empty map is returned, and changes to it are not saved unless it is passed to the
        // setter.
        Object configuredIDPs = pluginSettings.get("lanvirio.saml.CONFIGURED_SAML_IDPS");
        if (configuredIDPs != null) {
            return (HashMap<String, String>) configuredIDPs;
        } else {
            return new HashMap<String, String>();
        }
    }
    public void setCrowdConfiguredSAMLIdps(HashMap<String, String> configuredSAMLIdps) {
        // The map object is handed to PluginSettings as is, not serialised to text here.
        pluginSettings.put("lanvirio.saml.CONFIGURED_SAML_IDPS", configuredSAMLIdps);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, String> getConnectorSSOConfig() {
        // Same cast-or-empty rule as getCrowdConfiguredSAMLIdps. getCrowdConnectorSSOConfigMap
        // builds typed connector configs from this map.
        Object connectorSSOConfig = pluginSettings.get("lanvirio.saml.CONNECTORS_SSO_CONFIG");
        if (connectorSSOConfig != null) {
            return (HashMap<String, String>) connectorSSOConfig;
        } else {
            return new HashMap<String, String>();
        }
    }
    public void setConnectorSSOConfig(HashMap<String, String> connectorsSSOConfig) {
        pluginSettings.put("lanvirio.saml.CONNECTORS_SSO_CONFIG", connectorsSSOConfig);
    }
    public String getRedirectionParameter() {
        // A blank stored value reads as "Domains".
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.REDIRECTION_PARAMETER"), "Domains");
    }

    public void setRedirectionParameter(String redirectionParameter) {
        // Trimmed, and null is stored as "". The getter then maps that "" back to "Domains".
        pluginSettings.put("lanvirio.saml.REDIRECTION_PARAMETER", StringUtils.trimToEmpty(redirectionParameter));
    }
    public void createWebSudoSession(final HttpServletRequest request, final HttpServletResponse response, String websudoSessionKey) {
        LOGGER.debug("createWebSudoSession  called");

        // getSession(true) creates a session when none exists, so a null here is unexpected and is
        // turned into a SecurityException.
        final HttpSession session = request.getSession(true);

        if (null == session) {
            throw new SecurityException("Unable to create a WebSudo session.");
        }

        // The Jira WebSudo timestamp goes on the session and the marker goes on the request. The
        // caller's own key gets a separate time reading, which can differ by a millisecond or
        // more.
        session.setAttribute("jira.websudo.timestamp", this.currentTimeMillis());
        request.setAttribute("jira.websudo.request", Boolean.TRUE);
        session.setAttribute(websudoSessionKey, this.currentTimeMillis());
        // This header tells the client that the response carries WebSudo authentication.
        response.setHeader("X-Atlassian-WebSudo", "Has-Authentication");
    }

    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    public void httpRedirect(HttpServletResponse response, String redirectUrl) throws IOException {
        // Thin wrapper over sendRedirect. The usual servlet rule applies: it throws
        // IllegalStateException if the response is already committed.
        response.sendRedirect(redirectUrl);
    }

    /**
     * Jira reads the "jira.baseurl" application property, Fisheye and Bamboo use the SAL absolute
     * base URL, and every other platform asks its platform utilities. Platform names compare
     * case-insensitively here.
     */
    public String getBaseUrl(){
        // The resolved text must not be null, because equalsIgnoreCase is called on it.
        String platform = i18nResolver.getText("my.plugin.platform");

        if(platform.equalsIgnoreCase("jira")){
            return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        }
        else if(platform.equalsIgnoreCase("fisheye") || platform.equalsIgnoreCase("bamboo")){
            return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        }else{
            MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
            return platformUtils.getBaseUrl();
        }
    }

    public String getDefaultLogoutPageUrl(){
        // Appends to getBaseUrl. For a base URL ending in "/wiki", the result ends in
        // "/wiki/login.action?servlet=true".
        return getBaseUrl().concat("/login.action?servlet=true");
    }

    public String getJSDBaseUrl() {
        // Appends the customer portal path to getBaseUrl, so the platform rules of getBaseUrl
        // apply.
        return (getBaseUrl() + "/servicedesk/customer/portal");
    }

    public String getJIRALoginPageUrl() {
        String platform = i18nResolver.getText("my.plugin.platform");
        MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
        // The platform's MoPlatformUtils builds the final login URL from the platform-aware base
        // URL.
        return platformUtils.getBackDoorUrl(getBaseUrl());
    }

    public String getJIRAAdminLoginPageUrl() {
        // Builds a login path that carries the backdoor key=value pair and an empty
        // os_destination, then lets the platform utilities finish the URL.
        try {
            String platform = i18nResolver.getText("my.plugin.platform");
            MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
            String baseURL = getBaseUrl();
            String backdoorKey = getBackdoorKey();
            String backdoorValue = getBackdoorValue();
            if (StringUtils.equalsIgnoreCase("jira", platform)) {
                // With the defaults, Jira gets base + "/login.jsp?saml_sso=false&os_destination=".
                // Key and value are joined without URL encoding in this method.
                baseURL += "/login.jsp?" + backdoorKey + "=" + backdoorValue + "&os_destination=";
            } else {
                // Every other platform uses "/login.action", for example base +
                // "/login.action?saml_sso=false&os_destination=".
                baseURL += "/login.action?" + backdoorKey + "=" + backdoorValue + "&os_destination=";
            }
            return platformUtils.getAdminBackDoorUrl(baseURL);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // "" signals that getAdminBackDoorUrl threw UnsupportedEncodingException.
            return "";
        }
    }

    public Boolean isEvaluationOrSubscriptionLicense(){
        try{
            // Any exception raised while the license is fetched or read leads to FALSE.
            PluginLicense pluginLicense = (PluginLicense) pluginLicenseManager.getLicense().get();
            // TRUE for an evaluation license or a subscription license.
            if(pluginLicense.isEvaluation() || pluginLicense.isSubscription()){
                return Boolean.TRUE;
            }
        }catch (Exception e){
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    public Boolean isLicenseValid(){
        // With no license defined the method returns TRUE. Only a defined license that is invalid
        // or carries an error gives FALSE.
        if(pluginLicenseManager.getLicense().isDefined()){
            LOGGER.debug(" pluginLicenseManager.getLicense().isDefined() : " +  pluginLicenseManager.getLicense().isDefined());
            // getLicense is called again for each check rather than being cached in a local
            // variable.
            if(!((PluginLicense)pluginLicenseManager.getLicense().get()).isValid() || ((PluginLicense)pluginLicenseManager.getLicense().get()).getError().isDefined()) {
                LOGGER.error("Invalid License");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    public int getMaxUsers(){
        // Stays 0 when no license is defined.
        int t = 0;
        try{
            if(pluginLicenseManager.getLicense().isDefined()){
                // The license edition is cast to Integer. Any exception on the way, including a
                // failed cast, makes the method return -1.
                t = (Integer) ((PluginLicense) pluginLicenseManager.getLicense().get()).getEdition().get();
            }
            return t;
        }catch (Exception e) {
            e.printStackTrace();
            // -1 signals a lookup failure, while 0 means no license.
            return -1;
        }
    }

    public boolean isLicenseDefined(){
        try {
            // An exception during the lookup is logged, and the method then returns false, the
            // same as for no license.
            if(pluginLicenseManager.getLicense().isDefined()) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.error("An exception occurs while verifying the license");
        }
        return Boolean.FALSE;
    }

    public String getConfigurationPageUrl(){
        // Built from getBaseUrl, unlike getManageAddOnURL below, which uses the SAL base URL.
        return getBaseUrl().concat("/secure/admin/configure.jspa");
    }
    public String getManageAddOnURL(){
        return getApplicationBaseUrl().concat("/plugins/servlet/upm");
    }

    public PluginSettings getPluginSettings() {
        // Returns the live shared object, so writes through it are seen by every getter here.
        return pluginSettings;
    }

    public void setPluginSettings(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public I18nResolver getI18nResolver() {
        return i18nResolver;
    }

    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    public boolean getIsMigrated() {
        // Off unless the stored text parses as true.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.IS_CONNECTOR_MIGRATED")), false);
    }

    public void setIsMigrated(boolean migrated) {
        // The boolean primitive is boxed first, so this always stores "true" or "false".
        pluginSettings.put("lanvirio.saml.IS_CONNECTOR_MIGRATED", BooleanUtils.toString(Boolean.valueOf(migrated), "true", "false", "false"));
    }

    public HashMap<String, MoCrowdConnectorSSOConfig> getCrowdConnectorSSOConfigMap() {
        // Rebuilt from the stored map on every call. getDefaultIDP and getIDPFromRedirectionRules
        // therefore work on fresh copies, and changes to those copies are never saved.
        return MoPluginConfigurationHandler.initializeCrowdConnectorSSOConfig(getConnectorSSOConfig());
    }
    /**
     * Each rule body lives under its own key: the prefix followed directly by the rule name, so
     * "r1" is stored as "lanvirio.saml.REDIRECTION_RULEr1". The id must also be added to the app
     * or JSD index map, or getRedirectionRules will not list it.
     */
    public void setRedirectionRule(String rule, String ruleName) {
        pluginSettings.put("lanvirio.saml.REDIRECTION_RULE" + ruleName, rule);
    }
    public JSONObject getRedirectionRule(String ruleName) {
        // Looks up the key formed by joining the prefix and the id.
        String rule = (String) pluginSettings.get("lanvirio.saml.REDIRECTION_RULE" + ruleName);
        JSONObject redirectionRule ;
        try {
            redirectionRule = new JSONObject(rule);
        } catch (JSONException e) {
            LOGGER.error("An error occurred while getting Redirection Rule", e);
            // Text that cannot be parsed is logged and returned as null. getRedirectionRules puts
            // that null into its array as it is.
            redirectionRule = null;
        }
        return redirectionRule;
    }

    public String getAppRedirectionRuleJson() {
        // A blank or missing index reads as an empty JSON object, "{}".
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.APP_REDIRECTION_RULES"), new JSONObject().toString());
    }
    public void setAppRedirectionRulesMap(String appRedirectionRules) {
        // The JSON text is stored as given, without validation. deleteRedirectionRule rewrites it
        // after removing an id.
        pluginSettings.put("lanvirio.saml.APP_REDIRECTION_RULES", appRedirectionRules);
    }

    public Map<String, String> getAppRedirectionRulesMap() {
        // The map keys are the rule ids that getRedirectionRules turns into rule bodies.
        String appRedirectionRules = getAppRedirectionRuleJson();
        LOGGER.debug("DB rules in Json " + appRedirectionRules);
        // The LinkedHashMap keeps the order in which entries are inserted. getRedirectionRules
        // walks that order, and rules are then tried in that order.
        Map<String, String> appRedirectionRulesMap = new LinkedHashMap<String, String>();

        if (StringUtils.isBlank(appRedirectionRules)) {
            return appRedirectionRulesMap;
        }

        appRedirectionRulesMap = MoJSONUtils.convertJsonToMap(appRedirectionRules, appRedirectionRulesMap);
        return appRedirectionRulesMap;
    }

    public String getJSDRedirectionRuleJson() {
        // Same "{}" default as the app index, but for the JSD index key.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.JSD_REDIRECTION_RULES"), new JSONObject().toString());
    }
    public void setJSDRedirectionRulesMap(String jsdRedirectionRules) {
        pluginSettings.put("lanvirio.saml.JSD_REDIRECTION_RULES", jsdRedirectionRules);
    }

    public Map<String, String> getJSDRedirectionRulesMap() {
        // Same conversion as getAppRedirectionRulesMap, for the JSD index.
        String jsdRedirectionRules = getJSDRedirectionRuleJson();
        Map<String, String> jsdRedirectionRulesMap = new LinkedHashMap<String, String>();

        if (StringUtils.isBlank(jsdRedirectionRules)) {
            return jsdRedirectionRulesMap;
        }

        jsdRedirectionRulesMap = MoJSONUtils.convertJsonToMap(jsdRedirectionRules, jsdRedirectionRulesMap);
        return jsdRedirectionRulesMap;
    }
    public void setAppDefaultRedirectURL(String appDefaultRedirectURL) {
        // Blank input is stored as "".
        pluginSettings.put("lanvirio.saml.APP_DEFAULT_REDIRECT_URL", StringUtils.defaultIfBlank(appDefaultRedirectURL, ""));
    }

    public String getAppDefaultRedirectURL() {
        // Returned in the "RedirectURL" field when the app default rule is "redirectUrl".
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.APP_DEFAULT_REDIRECT_URL"), "");
    }

    public void setJsdDefaultRedirectURL(String jsdDefaultRedirectURL) {
        // Blank input is stored as "".
        pluginSettings.put("lanvirio.saml.JSD_DEFAULT_REDIRECT_URL", StringUtils.defaultIfBlank(jsdDefaultRedirectURL, ""));
    }

    public String getJsdDefaultRedirectURL() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.JSD_DEFAULT_REDIRECT_URL"), "");
    }

    public void setDefaultAppIDP(String defaultAppIDP) {
        // Blank input is stored as "loginPage", so once anything has been set, the key is never
        // blank.
        pluginSettings.put("lanvirio.saml.DEFAULT_APP_IDP", StringUtils.defaultIfBlank(defaultAppIDP, "loginPage"));
    }

    public String getDefaultAppIDP() {
        // A non-blank stored value always wins. The computed fallback is used only when nothing
        // has been stored. That fallback is the first matching connector when connectors exist and
        // auto-redirect is on, and "loginPage" otherwise.
        String defaultAppIDP = "";
        if (!getCrowdConnectorSSOConfigMap().isEmpty() && getAutoRedirectToIDP()) {
            defaultAppIDP = getDefaultIDP();
        } else {
            defaultAppIDP = "loginPage";
        }
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.DEFAULT_APP_IDP"), defaultAppIDP);
    }

    public String getDefaultIDP() {
        // "loginPage" is also the result when the connector map is empty.
        String idp = "loginPage";
        // Walks the connectors in the map's iteration order and stops at the first one enabled for
        // the current platform. Platform names are compared case-sensitively in lowercase here,
        // unlike getBaseUrl.
        for (String idpID : getCrowdConnectorSSOConfigMap().keySet()) {
            if (getCrowdConnectorSSOConfigMap().get(idpID).getSsoForJIRASoftware() && getPlatform().equals("jira")) {
                idp = idpID;
                break;
            } else if (getCrowdConnectorSSOConfigMap().get(idpID).getSsoForConfluence() && getPlatform().equals("confluence")) {
                idp = idpID;
                break;
            } else if (getCrowdConnectorSSOConfigMap().get(idpID).getSsoForBitbucket() && getPlatform().equals("bitbucket")) {
                idp = idpID;
                break;
            } else if (getCrowdConnectorSSOConfigMap().get(idpID).getSsoForbamboo() && getPlatform().equals("bamboo")) {
                idp = idpID;
                break;
            } else if (getCrowdConnectorSSOConfigMap().get(idpID).getSsoForFisheye() && getPlatform().equals("fisheye")) {
                idp = idpID;
                break;
            } else {
                // A connector that does not match sets "loginPage", and a later match still
                // overwrites it. The break keeps a match from being reset.
                idp = "loginPage";
            }
        }
        return idp;
    }

    public void setDefaultJSDIDP(String defaultJSDIDP) {
        // Blank input is stored as "loginPage".
        pluginSettings.put("lanvirio.saml.DEFAULT_JSD_IDP", StringUtils.defaultIfBlank(defaultJSDIDP, "loginPage"));
    }

    public String getDefaultJsdIDP() {
        String defaultJSDIDP = "";
        // JSD connectors are only considered when the platform is exactly "jira". Otherwise the
        // fallback is "loginPage" even if a connector has JSD enabled.
        if (!getCrowdConnectorSSOConfigMap().isEmpty() && getAutoRedirectToIDP()) {
            for (String idpID : getCrowdConnectorSSOConfigMap().keySet()) {
                if (getCrowdConnectorSSOConfigMap().get(idpID).getSsoForJSD() && getPlatform().equals("jira")) {
                    defaultJSDIDP = idpID;
                    break;
                } else {
                    defaultJSDIDP = "loginPage";
                }
            }
        } else {
            defaultJSDIDP = "loginPage";
        }
        // A non-blank stored value overrides the computed fallback.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.DEFAULT_JSD_IDP"), defaultJSDIDP);
    }

    public String getPlatform() {
        // This is the same i18n lookup that getBaseUrl and the template methods use to choose
        // platform behaviour.
        return i18nResolver.getText("my.plugin.platform");
    }
    public void deleteRedirectionRule(String ruleId, String application) {
        // The rule body goes first, then the rule's id is taken out of the chosen index, and the
        // index is written back.
        pluginSettings.remove("lanvirio.saml.REDIRECTION_RULE" + ruleId);
        // "jsd" is matched ignoring case here, but getRedirectionRules and getRedirectionRulesMap
        // compare case-sensitively. Passing lowercase "jsd" keeps all three on the same index.
        Map<String, String> rulesMap = StringUtils.equalsIgnoreCase(application, "jsd") ? getJSDRedirectionRulesMap() : getAppRedirectionRulesMap();
        rulesMap.remove(ruleId);
        // The index is serialised again after the removal. Deleting an id that is not present
        // still rewrites an unchanged index.
        String redirectionRules = MoJSONUtils.convertMapToJSON(rulesMap);

        if (StringUtils.equalsIgnoreCase(application, "jsd")) {
            setJSDRedirectionRulesMap(redirectionRules);
        } else {
            setAppRedirectionRulesMap(redirectionRules);
        }

    }

    public JSONArray getRedirectionRules(String application) {
        JSONArray rules = new JSONArray();
        // Exactly "jsd" selects the JSD index. Any other value, including "JSD" or null, selects
        // the app index.
        Map<String, String> rulesMap = StringUtils.equals(application, "jsd") ? getJSDRedirectionRulesMap() : getAppRedirectionRulesMap();
        for (String key : rulesMap.keySet()) {
            // Each id in the index is loaded through its own settings key. An unparsable body is
            // added as null.
            JSONObject rule = getRedirectionRule(key);
            rules.put(rule);
        }
        return rules;
    }

    public Map<String, String> getRedirectionRulesMap(String application) {
        // Same index selection as getRedirectionRules, without loading the rule bodies.
        return StringUtils.equals(application, "jsd") ? getJSDRedirectionRulesMap() : getAppRedirectionRulesMap();
    }

    public ArrayList<String> getAllGroupsOfUser(String username) {

        //get groups of user
        MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user())
                .withName(username)
                .returningAtMost(Integer.MAX_VALUE);

        LOGGER.debug("query =  " + query);

        // The number of results is unbounded because of Integer.MAX_VALUE.
        // getIDPFromRedirectionRules passes the email here as the username, so group rules only
        // match when the email is the user's name.
        Iterable<Group> groups = crowdService.search(query);
        ArrayList<String> existingGroups = new ArrayList<String>();

        for (Group groupObject : groups) {
            existingGroups.add(groupObject.getName());
        }
        return existingGroups;
    }

    private Boolean checkRedirection(String decisionFactor, String conditionValue, String email, ArrayList<String> userGroups) {
        //matches when the email domain, a group of the user or the user's directory equals the condition value
        String domain = email.substring(email.indexOf("@") + 1);
        if (decisionFactor.equals("domain") && domain.equalsIgnoreCase(conditionValue)) {
            return true;
        } else if (decisionFactor.equals("group") && userGroups.contains(conditionValue)) {
            LOGGER.debug("Group Matched:" + userGroups.contains(conditionValue));
            return true;
        } else if (decisionFactor.equals("directory")) {

            User user;
            try {
                // The condition value is read as a numeric directory id, and the email is looked
                // up as a username in it. A non-number or a missing user ends up in the catch
                // block and gives false.
                user = directoryManager.findUserByName(Long.valueOf(conditionValue), email);
                if (user != null) {
                    return true;
                }
            } catch (Exception e) {
                LOGGER.error("User Not found in this directory:", e);

            }
        }

        return false;
    }

    public JSONObject getIDPFromRedirectionRules(String application, String email) {
        // Groups are fetched once, before the loop, and shared by every rule check.
        ArrayList<String> userGroups = getAllGroupsOfUser(email);
        JSONArray rules = getRedirectionRules(application);
        List<String> ssoEnabledIdpList = new ArrayList<String>();

        HashMap<String, MoCrowdConnectorSSOConfig> configMap = getCrowdConnectorSSOConfigMap();
        // Collects the connectors that are enabled for the requested application. The else-if
        // chain and continue add each connector at most once.
        for (String idpID : configMap.keySet()) {
            if (application.equals("jira") && configMap.get(idpID).getSsoForJIRASoftware()) {
                ssoEnabledIdpList.add(idpID);
                LOGGER.debug("Adding to list:" + idpID);
                continue;

            } else if (application.equals("jsd") && configMap.get(idpID).getSsoForJSD()) {
                ssoEnabledIdpList.add(idpID);
                continue;

            } else if (application.equals("confluence") && configMap.get(idpID).getSsoForConfluence()) {
                ssoEnabledIdpList.add(idpID);
                continue;

            } else if (application.equals("bitbucket") && configMap.get(idpID).getSsoForBitbucket()) {
                ssoEnabledIdpList.add(idpID);
                continue;

            } else if (application.equals("bamboo") && configMap.get(idpID).getSsoForbamboo()) {
                ssoEnabledIdpList.add(idpID);
                continue;

            } else if (application.equals("fisheye") && configMap.get(idpID).getSsoForFisheye()) {
                ssoEnabledIdpList.add(idpID);

            }
        }

        LOGGER.info("RulesLength:" + rules.length() + " Rules:" + rules.toString());
        // Holds the IdP of the matching rule. It is "" when no rule matched.
        String idpName = "";
        try {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                // A rule has this shape:
                // {"idp":"X","condition":{"decisionFactor":"group","group":{"equals":"admins"}}}.
                // The decision factor also names the object that holds "equals".
                idpName = (String) rule.get("idp");

                // A rule pointing at a connector not enabled for this application is skipped,
                // unless its target is "loginPage".
                if (ssoEnabledIdpList.contains(idpName) || idpName.equals("loginPage")) {

                    String decisionFactor = (String) rule.getJSONObject("condition").get("decisionFactor");
                    String conditionValue = (String) rule.getJSONObject("condition").getJSONObject(decisionFactor).get("equals");
                    // The first matching rule ends the loop with idpName still set.
                    if (this.checkRedirection(decisionFactor, conditionValue, email, userGroups))
                        break;
                }
                // Cleared after every rule that does not match, so finishing the loop without a
                // match leaves "".
                idpName = "";
            }
        } catch (Exception e) {
            // A malformed rule, such as one without "idp" or "condition", ends the whole loop
            // here, and rules after it are not tried; no rule has matched then.
            LOGGER.error("An error occurred while checking redirection rules:", e);
            idpName = "";
        }
        JSONObject jsonResponse = new JSONObject();

        if (idpName.isEmpty()) {
            //CHECK for Default Case
            String value = application.equals("jsd") ? getDefaultJsdIDP() : getDefaultAppIDP();

            // There are four outcomes. "redirectUrl" gives that rule plus the application's
            // default redirect URL. "loginPage" gives "loginPage". An IdP id not enabled here
            // gives "". An enabled id is returned as the default rule.
            if (value.equals("redirectUrl") || value.equals("loginPage") || !ssoEnabledIdpList.contains(value)) {
                if (value.equals("redirectUrl") || value.equals("loginPage")) {
                    jsonResponse.put("defaultRule", value);
                    if (value.equals("redirectUrl"))
                        jsonResponse.put("RedirectURL", application.equals("jsd") ? this.getJsdDefaultRedirectURL() : this.getAppDefaultRedirectURL());
                } else
                    jsonResponse.put("defaultRule", "");

            } else {
                jsonResponse.put("defaultRule", value);
            }
        }

        // When a rule matched, the response has no "defaultRule" field and idpId names the IdP.
        // When none matched, idpId is "".
        jsonResponse.put("idpId", idpName);
        jsonResponse.put("baseUrl", getApplicationBaseUrl());
        // Only this field uses the platform-aware getBaseUrl. The other base URL fields use the
        // SAL absolute base URL.
        jsonResponse.put("confluenceBaseUrl", getBaseUrl());
        jsonResponse.put("fisheyeBaseUrl", getApplicationBaseUrl());
        jsonResponse.put("bambooBaseUrl", getApplicationBaseUrl());
        jsonResponse.put("jsdBaseUrl", getJSDBaseUrl());
        jsonResponse.put("crowdDomainURL",getCrowdDomainURL());

        LOGGER.debug("FINAL Redirection Rules RESPONSE:" + jsonResponse.toString());
        return jsonResponse;
    }

    public Boolean getDisableLicenseExpiringWarning(){
        // Off unless the stored text parses as true.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.DISABLE_LICENSE_EXPIRING_WARNING")), false);
    }

    public void setDisableLicenseExpiringWarning(Boolean disableLicenseWarning) {
        // The argument is unboxed, so it must not be null. The three-argument toString stores
        // "true" or "false".
        pluginSettings.put("lanvirio.saml.DISABLE_LICENSE_EXPIRING_WARNING", BooleanUtils.toString(disableLicenseWarning.booleanValue(), "true", "false"));
    }

    public Boolean getDisableLicenseExpiredWarning(){
        // Off unless the stored text parses as true.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.DISABLE_LICENSE_EXPIRED_WARNING")), false);
    }

    public void setDisableLicenseExpiredWarning(Boolean disableLicenseExpiredWarning) {
        // Must not be null, for the same unboxing reason as the expiring-warning setter.
        pluginSettings.put("lanvirio.saml.DISABLE_LICENSE_EXPIRED_WARNING", BooleanUtils.toString(disableLicenseExpiredWarning.booleanValue(), "true", "false"));
    }

    public Boolean getEnableDebugLogs() {
        // Off unless the stored text parses as true.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_DEBUG_LOGS")), false);
    }

    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        pluginSettings.put("lanvirio.saml.ENABLE_DEBUG_LOGS", BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));
    }

    public String getSSOPath() {
        // A blank or missing value reads as "/plugins/servlet/saml/auth".
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.SSO_PATH"), "/plugins/servlet/saml/auth");
    }

    public void setSSOPath(String ssoPath) {
        // Stored without any default. A null or blank path therefore reads back as the default
        // path.
        pluginSettings.put("lanvirio.saml.SSO_PATH", ssoPath);
    }

}
