package com.lanvirio.crowd.common.servlet.utils;

import com.lanvirio.crowd.common.config.MoConnectorConfigAjax;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One implementation per host product, and it holds all product-specific URLs, templates and
 * config handling.
 */
public interface MoPlatformUtils {

    /**
     * Returns base url of the platform
     */
    String getBaseUrl();

    /**
     * Initializes platform specific configuration
     */
    MoConnectorConfigAjax initializeConfig(MoPluginConfigurationManager pluginConfigurationManager, HashMap<String, String> connectorsSSOConfig, String platform, Boolean autoRedirectToIDP, String crowdDomainURL, String ssoButtonText, Boolean backdoorEnabled, Boolean enableAutoRedirectDelay, Boolean configured, Boolean useLoginTemplate, String loginTemplate, Boolean useErrorTemplate, String errorTemplate, String defaultRedirectRule, String defaultRedirectURL, Boolean showSSOButton, Boolean showLoginPage, String backdoorKey, String backdoorValue, Boolean enableGlobalSSO, String ssoPath);

    /**
     * Adds or Updates a value in connector sso config on the basis of platform
     */
    HashMap<String, String> saveOrUpdateCrowdSSOConfig(HashMap<String, String> connectorsSSOConfig, String[] redirectDomainMapping, String[] redirectGroupMapping, ArrayList<Boolean> ssoForJIRASoftware, ArrayList<Boolean> ssoForJSD, ArrayList<Boolean> ssoForConfluence, ArrayList<Boolean> ssoForfisheye, ArrayList<Boolean> ssoForbitbucket, ArrayList<Boolean> ssoForbamboo);

    /**
     * Returns default logout template on the basis of the platform
     */
    String getDefaultLogoutTemplate();

    /**
     * Returns default error template on the basis of the platform
     */
    String getDefaultErrorTemplate();

    /**
     * Returns default login template on the basis of the platform
     */
    String getDefaultLoginTemplate();

    /**
     * Returns backdoor url on the basis of the platform
     */
    String getBackDoorUrl(String baseUrl);

    /**
     * Returns admin backdoor url on the basis of the platform
     */
    String getAdminBackDoorUrl(String baseUrl) throws UnsupportedEncodingException;

    /**
     * Posts the credentials to the product's util servlet under the given URL and returns the
     * response body. Implementations return "FALSE" on any failure.
     */
    String doesUserHaveAccess(String username, String pwd, String url);

    /**
     * Checks whether the current request thread has an authenticated product user.
     */
    boolean isUserLoggedIn();

}
