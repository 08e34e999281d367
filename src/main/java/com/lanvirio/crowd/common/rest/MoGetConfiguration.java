/*
 * Serves the plugin's stored SSO settings as a JSON document for a GET request. doGet reads the
 * settings from the shared MoPluginConfigurationManager and swaps in the JSD-specific redirect and
 * login-template values when the application parameter is "jsd". It then passes them all to a
 * platform-specific MoPlatformUtils, chosen from a resolved message text, whose
 * MoConnectorConfigAjax result is serialized with Jackson. Nothing is written unless the license
 * check passes, and any exception sets a 500 status.
 */
package com.lanvirio.crowd.common.rest;

import com.atlassian.sal.api.message.I18nResolver;
import com.lanvirio.crowd.common.config.MoConnectorConfigAjax;
import com.lanvirio.crowd.common.handler.MoPlatformDecisionHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;
import com.lanvirio.crowd.common.servlet.utils.MoPlatformUtils;

import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoGetConfiguration extends HttpServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoGetConfiguration.class);

	private MoPluginConfigurationManager pluginConfigurationManager;
	private I18nResolver i18nResolver;

	/**
	 * Both collaborators are stored as given; the configuration manager can later be replaced
	 * through the setter.
	 */
	public MoGetConfiguration(MoPluginConfigurationManager pluginConfigurationManager, I18nResolver i18nResolver) {
		this.pluginConfigurationManager = pluginConfigurationManager;
		this.i18nResolver=i18nResolver;
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		LOGGER.debug("getting plugin configurtion");
		// The platform name is read from a message-bundle key, not from the request, and later
		// selects which MoPlatformUtils implementation builds the config.
		String platform = i18nResolver.getText("my.plugin.platform");
		String application = request.getParameter("application");
		
		try {
			// Passes when a license exists and either it is not an evaluation or subscription
			// license, or it is one and is valid; in effect defined && (not
			// evaluation/subscription || valid). If it fails, the method returns without writing a
			// body or setting a status.
			if (pluginConfigurationManager.isLicenseDefined()
					&& (!pluginConfigurationManager.isEvaluationOrSubscriptionLicense()
							|| (pluginConfigurationManager.isEvaluationOrSubscriptionLicense()
									&& pluginConfigurationManager.isLicenseValid()))) {
				
				// Marks the connector as configured only when a Crowd domain URL is stored; a null
				// or empty URL leaves it false.
				Boolean configured = Boolean.FALSE;
						
				if(StringUtils.isNotEmpty(pluginConfigurationManager.getCrowdDomainURL()))
				{
					configured = Boolean.TRUE;
				}
				String ssoPath = pluginConfigurationManager.getSSOPath();
				Boolean autoRedirectToIDP = pluginConfigurationManager.getAutoRedirectToIDP();
				String crowdDomainURL = pluginConfigurationManager.getCrowdDomainURL();
				String ssoButtonText = pluginConfigurationManager.getSsoButtonText();
				Boolean backdoorEnabled = pluginConfigurationManager.getBackdoorEnabled();
				Boolean enableAutoRedirectDelay = pluginConfigurationManager.getEnableAutoRedirectDelay();
				Boolean useLoginTemplate = pluginConfigurationManager.getUseLoginTemplate();
				String loginTemplate = pluginConfigurationManager.getLoginTemplate();
				Boolean useErrorTemplate = pluginConfigurationManager.getUseErrorTemplate();
				String errorTemplate = pluginConfigurationManager.getErrorTemplate();
				String defaultRedirectRule = pluginConfigurationManager.getDefaultAppIDP();
				String defaultRedirectURL = pluginConfigurationManager.getAppDefaultRedirectURL();
				String backdoorKey = pluginConfigurationManager.getBackdoorKey();
				String backdoorValue = pluginConfigurationManager.getBackdoorValue();
				Boolean enableGlobalSSO = pluginConfigurationManager.getEnableGlobalSSO();
				// For application=jsd, the default redirect rule, the redirect URL and the
				// login-template settings come from the JSD set; any other value, or a missing
				// parameter, keeps the app values read above. The null check comes first, so a
				// missing parameter does not throw here.
				if(application!=null && application.equals("jsd")){
					 defaultRedirectRule = pluginConfigurationManager.getDefaultJsdIDP();
					 defaultRedirectURL = pluginConfigurationManager.getJsdDefaultRedirectURL();
					 useLoginTemplate = pluginConfigurationManager.getUseLoginTemplateJSD();
					 loginTemplate = pluginConfigurationManager.getLoginTemplateJSD();
				}
				Boolean showSSOButton = pluginConfigurationManager.getShowSSOButton();
				Boolean showLoginPage = pluginConfigurationManager.getShowLoginPage();
				HashMap<String, String> savedConfiguration = pluginConfigurationManager.getConnectorSSOConfig();
				MoPlatformUtils platformUtils = MoPlatformDecisionHandler.getPlatFormUtils(platform);
				// Argument order must follow initializeConfig's parameter list exactly; many
				// neighbouring arguments share the String or Boolean type, so a swap would still
				// compile but put settings under the wrong fields.
				MoConnectorConfigAjax ajaxConfig = platformUtils.initializeConfig(pluginConfigurationManager,
						savedConfiguration, platform, autoRedirectToIDP, crowdDomainURL, ssoButtonText, backdoorEnabled,
						enableAutoRedirectDelay, configured,useLoginTemplate,loginTemplate,useErrorTemplate,errorTemplate,defaultRedirectRule,defaultRedirectURL,showSSOButton,showLoginPage,backdoorKey,backdoorValue,enableGlobalSSO,ssoPath);
	
				ObjectMapper mapper = new ObjectMapper();
				// Jackson turns the config object's bean properties into the JSON body.
				String jsonString = mapper.writeValueAsString(ajaxConfig);
				LOGGER.debug("\nJSON String :" + jsonString);
				
				response.setContentType("application/json");
				response.getOutputStream().write(jsonString.getBytes());
				// Closing the output stream ends the response once the JSON is written.
				response.getOutputStream().close();
			}
		} catch (Exception e) {
			// Any failure in reading settings, building the config or writing the body ends here
			// with status 500; the stack trace is printed to standard error.
			LOGGER.error("An error occurred while getting plugin configuration");
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public MoPluginConfigurationManager getPluginConfigurationManager() {
		return pluginConfigurationManager;
	}

	/**
	 * Replaces the manager that later doGet calls read from.
	 */
	public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
		this.pluginConfigurationManager = pluginConfigurationManager;
	}
}
