/*
 * Serves the Bamboo admin page that sets the Crowd base URL and a per-connector flag for Bamboo
 * SSO. execute checks for a signed-in admin, then a valid license, then calls doValidation on the
 * bound form fields. A first visit or a rejected submit only reloads the stored settings through
 * initializeSAMLConfig. An accepted submit reads one ssoForbamboo_i checkbox per stored connector
 * and saves through MoPluginConfigurationHandler, then reloads the settings so the page shows what
 * is stored. Non-admins are redirected to login with a return URL built by getUri.
 */
package com.lanvirio.crowd.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.crowd.common.config.MoCrowdConnectorSSOConfig;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationHandler;
import com.lanvirio.crowd.common.handler.MoPluginConfigurationManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoCrowdConfigurationAction extends BambooActionSupport {

	private static Log LOGGER = LogFactory.getLog(MoCrowdConfigurationAction.class);


	private String xsrfToken;
	private UserManager userManager;
	private LoginUriProvider loginUriProvider;

	private Boolean submitted;
	private Boolean error = Boolean.FALSE;
	private MoPluginConfigurationManager pluginConfigurationManager;
	private I18nResolver i18nResolver;

	/**
	 * The raw connector settings as returned by the manager; connectorssSSOConfigMap holds the
	 * per-connector objects built from it for the view.
	 */
	private HashMap<String, String> connectorssSSOConfig;
	private HashMap<String, MoCrowdConnectorSSOConfig> connectorssSSOConfigMap;

	private String crowdDomainURL;
	/**
	 * One flag per connector index, in order from 0 upward, filled only on an accepted submit.
	 */
	private ArrayList<Boolean> ssoForbamboo;
	private String platform;
	

	public MoCrowdConfigurationAction(final I18nResolver i18nResolver,final MoPluginConfigurationManager pluginConfigurationManager,
			final UserManager userManager, final LoginUriProvider loginUriProvider)
	{
		this.pluginConfigurationManager = pluginConfigurationManager;
		this.i18nResolver = i18nResolver;
		this.loginUriProvider = loginUriProvider;
		this.userManager = userManager;
	}



	/**
	 * Sets error for execute to read. It resets error on every call and checks nothing unless
	 * submitted is true; a null submitted counts as false.
	 */
	public void doValidation()
	{
		error=Boolean.FALSE;

		if(!BooleanUtils.toBoolean(submitted))
			return;

		// isBlank rejects null, the empty string and whitespace-only input.
		if (StringUtils.isBlank(crowdDomainURL)) {
			LOGGER.error("Crowd Domain URL is empty");
			addActionError(i18nResolver.getText("crowdsso.error.config.crowdDomainURL.empty"));
			error = Boolean.TRUE;
		} else {

			try {
				new URL(crowdDomainURL); 
			} catch(MalformedURLException e) {
				LOGGER.error("Invalid Crowd Base URL");
				addActionError(i18nResolver.getText("crowdsso.error.config.crowdDomainURL.malformed"));
				error = Boolean.TRUE;
			}


		}

	}

	public String execute() throws Exception {

		LOGGER.debug("CrowdConfigurationAction execute called");

		UserProfile user = userManager.getRemoteUser();
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		xsrfToken = XsrfTokenUtils.getXsrfToken(request);
		if (user != null && userManager.isAdmin(user.getUserKey())) {

			try {

				if (!pluginConfigurationManager.isLicenseValid()) {
					LOGGER.error("Invalid license");
					return "upm";
				}

				doValidation();
				// On a rejected submit, initializeSAMLConfig replaces the typed crowdDomainURL
				// with the stored one, so the form shows the saved value next to the error.
				if (BooleanUtils.toBoolean(error) || !BooleanUtils.toBoolean(submitted)) {
					initializeSAMLConfig();
					return "success";
				}
				
				LOGGER.debug("CrowdConfigurationAction: configuration submited");

				

				ssoForbamboo = new ArrayList<Boolean>();

				// The bound is the number of keys in the stored connector map, so each existing
				// connector has a slot. An unchecked box sends no parameter and becomes FALSE. A
				// present value goes through BooleanUtils.toBoolean, so "true", "on" or "yes" give
				// TRUE. For three connectors where only ssoForbamboo_1=on is sent, the list is
				// [false, true, false].
				for(int i =0; i < pluginConfigurationManager.getConnectorSSOConfig().keySet().size(); i++) {
					String enableSSOforbamboo = request.getParameter("ssoForbamboo_" + i);
					if(enableSSOforbamboo == null) {
						ssoForbamboo.add(Boolean.FALSE);
					} else {
						ssoForbamboo.add(BooleanUtils.toBoolean(enableSSOforbamboo));
					}
				}

				// Only the domain URL and the SSO flags come from this form; every other argument
				// is passed as an empty string, null or an empty list.
				MoPluginConfigurationHandler.saveCrowdConnectorSSOConfiguration(crowdDomainURL, "", null, null, new ArrayList<Boolean>(), new ArrayList<Boolean>(), new ArrayList<Boolean>(), new ArrayList<Boolean>(), new ArrayList<Boolean>(), ssoForbamboo);


				// Reloading after the save makes the page show the stored values rather than the
				// submitted ones.
				initializeSAMLConfig();
				addActionMessage(i18nResolver.getText("crowdsso.success.config"));
				return "success";
			} catch (Exception e) {
				e.printStackTrace();
				addActionError(i18nResolver.getText("crowdsso.error.saving.redirection.settings"));
				return "input";
			}
		} else {
			LOGGER.error("User does not have permission to access Crowd Configuration page");
			response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
			return null;
		}
	}
	private URI getUri(HttpServletRequest request)
	{
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null)
		{
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * Fills the fields the view reads from stored state, and overwrites crowdDomainURL with the
	 * stored value.
	 */
	private void initializeSAMLConfig() {
		platform=i18nResolver.getText("my.plugin.platform");

		// The IDP details are fetched only once a Crowd URL is stored, and before the connector
		// map is read.
		if(StringUtils.isNotEmpty(pluginConfigurationManager.getCrowdDomainURL())) {
			MoPluginConfigurationHandler.fetchUpdatedCrowdIDPConfig();
		}

		connectorssSSOConfig = pluginConfigurationManager.getConnectorSSOConfig();
		LOGGER.debug("Current Crowd SSO Config : " + connectorssSSOConfig.toString());
		connectorssSSOConfigMap = MoPluginConfigurationHandler.initializeCrowdConnectorSSOConfig(connectorssSSOConfig);
		crowdDomainURL = pluginConfigurationManager.getCrowdDomainURL();

	}

	public String getCrowdDomainURL() {
		return crowdDomainURL;
	}

	public void setCrowdDomainURL(String crowdDomainURL) {
		this.crowdDomainURL = crowdDomainURL;
	}



	public Boolean getSubmitted() {
		return submitted;
	}

	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	public Boolean getError() {
		return error;
	}

	public void setError(Boolean error) {
		this.error = error;
	}


	public MoPluginConfigurationManager getPluginConfigurationManager() {
		return pluginConfigurationManager;
	}

	public void setPluginConfigurationManager(MoPluginConfigurationManager pluginConfigurationManager) {
		this.pluginConfigurationManager = pluginConfigurationManager;
	}

	public I18nResolver getI18nResolver() {
		return i18nResolver;
	}

	public void setI18nResolver(I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
	}

	public HashMap<String, String> getConnectorssSSOConfig() {
		return connectorssSSOConfig;
	}

	public void setConnectorssSSOConfig(HashMap<String, String> connectorssSSOConfig) {
		this.connectorssSSOConfig = connectorssSSOConfig;
	}

	public  HashMap<String, MoCrowdConnectorSSOConfig> getConnectorssSSOConfigMap() {
		return connectorssSSOConfigMap;
	}

	public void setConnectorssSSOConfigMap(HashMap<String, MoCrowdConnectorSSOConfig> connectorssSSOConfigMap) {
		this.connectorssSSOConfigMap = connectorssSSOConfigMap;
	}

	public ArrayList<Boolean> getSsoForbamboo() {
		return ssoForbamboo;
	}

	public void setSsoForbamboo(ArrayList<Boolean> ssoForbamboo) {
		this.ssoForbamboo = ssoForbamboo;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}



	
	public String getXsrfToken() {
		return xsrfToken;
	}



	public void setXsrfToken(String xsrfToken) {
		this.xsrfToken = xsrfToken;
	}



	public UserManager getUserManager() {
		return userManager;
	}



	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}



	public LoginUriProvider getLoginUriProvider() {
		return loginUriProvider;
	}



	public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
		this.loginUriProvider = loginUriProvider;
	}







}
